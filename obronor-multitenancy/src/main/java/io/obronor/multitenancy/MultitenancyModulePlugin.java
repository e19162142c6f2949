/*
 * Wires the multitenancy package into the node's plugin lifecycle. createComponents builds the
 * admission filter from the thread context and a lookup into MultitenancyGuiceHolder, and
 * registers TenantIndexRewriter::rewrite as the request rewriter in TenantRewriters.
 * getActionFilters later hands that filter to the action pipeline, so it yields a filter only
 * after createComponents has run. The plugin also declares four node-scope settings, a REST header
 * copied into the thread context and a header stamped onto tasks. The static namespaceFor helpers
 * and resolver() turn a tenant id into a TenantNamespace, giving null for a missing id, which
 * TenantIndexRewriter.rewrite treats as nothing to rewrite.
 */
package io.obronor.multitenancy;

import io.obronor.plugins.ActionPlugin;
import io.obronor.plugins.Plugin;
import io.obronor.watcher.ResourceWatcherService;
import io.pelralix.common.lifecycle.LifecycleComponent;
import io.pelralix.common.rest.RestHeaderDefinition;
import io.pelralix.core.action.ActionFilter;
import io.pelralix.core.client.Client;
import io.pelralix.core.cluster.metadata.IndexNameExpressionResolver;
import io.pelralix.core.cluster.service.ClusterService;
import io.pelralix.core.common.io.stream.NamedWriteableRegistry;
import io.pelralix.core.env.Environment;
import io.pelralix.core.env.NodeEnvironment;
import io.pelralix.core.repositories.RepositoriesService;
import io.pelralix.core.script.ScriptService;
import io.pelralix.core.settings.Setting;
import io.pelralix.core.tenancy.TenantRewriters;
import io.pelralix.core.threadpool.ThreadPool;
import io.pelralix.core.xcontent.NamedXContentRegistry;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Entry point for the multi-tenant package. It registers the multitenancy
 * settings, installs the {@link TenantAdmissionFilter} on the action pipeline,
 * and hands {@link TenantIndexRewriter} to {@link TenantRewriters} as the
 * request rewriter. {@link #resolver()} translates a tenant id into a
 * {@link TenantNamespace}, or {@code null} when there is no tenant.
 */
public class MultitenancyModulePlugin extends Plugin implements ActionPlugin {

    /** Admission filter, set once createComponents has a ThreadPool. */
    private volatile TenantAdmissionFilter admissionFilter;

    @Override
    public Collection<RestHeaderDefinition> getRestHeaders() {
        // The break-glass flag arriving on a REST request must survive into the
        // transport ThreadContext, or no shared-index guard could ever honor it.
        return List.of(new RestHeaderDefinition(
                TenantAdmissionControl.BREAK_GLASS_HEADER, false));
    }

    @Override
    public Collection<String> getTaskHeaders() {
        // The user does not carry a tenant header, but a task created on their behalf
        // must still be owned by their tenant: the task manager only stamps the task
        // with the headers listed here.
        return List.of(TenantAdmissionFilter.TENANT_HEADER);
    }

    /**
     * Contributes no components of its own; its work is the two side effects below. The first
     * fills the volatile field that getActionFilters reads. The second registers the rewriter for
     * every request handled on this node.
     */
    @Override
    public Collection<Object> createComponents(Client client,
                                                 ClusterService clusterService,
                                                 ThreadPool threadPool,
                                                 ResourceWatcherService resourceWatcherService,
                                                 ScriptService scriptService,
                                                 NamedXContentRegistry xContentRegistry,
                                                 Environment environment,
                                                 NodeEnvironment nodeEnvironment,
                                                 NamedWriteableRegistry namedWriteableRegistry,
                                                 IndexNameExpressionResolver indexNameExpressionResolver,
                                                 Supplier<RepositoriesService> repositoriesServiceSupplier) {
        // Build the admission filter with a deferred lookup of the
        // TenantAdmissionControl held by MultitenancyGuiceHolder.
        this.admissionFilter = new TenantAdmissionFilter(
                threadPool.getThreadContext(),
                MultitenancyGuiceHolder::getTenantAdmissionControl);
        // Request-scope rewrite. The rewriter returns false without touching the
        // request when there is no tenant namespace.
        TenantRewriters.setRequestRewriter(TenantIndexRewriter::rewrite);
        // An empty list, so nothing from this plugin is bound for injection through this path.
        return List.of();
    }

    /**
     * Returns an empty list rather than a null entry if the framework asks before createComponents
     * has stored the filter.
     */
    @Override
    public List<ActionFilter> getActionFilters() {
        // Reads the volatile field once into a local, so the null check and the returned list see
        // the same value even if another thread sets the field in between.
        TenantAdmissionFilter filter = admissionFilter;
        return filter == null ? List.of() : List.of(filter);
    }

    @Override
    public Collection<Class<? extends LifecycleComponent>> getGuiceServiceClasses() {
        // MultitenancyGuiceHolder publishes the TenantAdmissionControl that the
        // TenantAdmissionFilter above looks up.
        return List.of(MultitenancyGuiceHolder.class);
    }

    /**
     * A setting the plugin reads is accepted in node configuration only if it is listed here. All
     * four are node-scope, and none is marked dynamic.
     */
    @Override
    public List<Setting<?>> getSettings() {
        return List.of(
                MULTITENANCY_ENABLED,
                MULTITENANCY_TENANT_ATTRIBUTE,
                MULTITENANCY_SHARED_INDICES,
                MULTITENANCY_BREAK_GLASS_REQUIRED
        );
    }

    /**
     * Master switch for the multi-tenant package. Default off.
     */
    public static final Setting<Boolean> MULTITENANCY_ENABLED =
            Setting.boolSetting("multitenancy.enabled", false,
                    Setting.Property.NodeScope);

    /**
     * Name of the attribute that carries the user's tenant id. Defaults to
     * {@code org_id}.
     */
    public static final Setting<String> MULTITENANCY_TENANT_ATTRIBUTE =
            Setting.simpleString("multitenancy.tenant_attribute", "org_id",
                    Setting.Property.NodeScope);

    /**
     * Globally-shared indices that no tenant owns. Empty by default.
     */
    public static final Setting<List<String>> MULTITENANCY_SHARED_INDICES =
            Setting.listSetting("multitenancy.shared_indices", List.of(),
                    Function.identity(), Setting.Property.NodeScope);

    /**
     * Whether calls must carry an {@code X-Obronor-Break-Glass} justification.
     * Default false.
     */
    public static final Setting<Boolean> MULTITENANCY_BREAK_GLASS_REQUIRED =
            Setting.boolSetting("multitenancy.break_glass.required", false,
                    Setting.Property.NodeScope);

    /**
     * Build a {@link TenantNamespace} for the given tenant id with no shared
     * indices. Returns {@code null} for a null or blank tenant id.
     */
    public static TenantNamespace namespaceFor(String tenantId) {
        // Delegates with an empty shared-index list. A null or blank id still yields null through
        // the two-argument overload.
        return namespaceFor(tenantId, List.of());
    }

    /**
     * Blank covers whitespace-only ids: "  " returns null rather than a namespace keyed on spaces.
     * Any other id is passed unchanged, together with the given shared indices, to
     * TenantNamespace.forTenant.
     */
    public static TenantNamespace namespaceFor(String tenantId, List<String> sharedIndices) {
        if (tenantId == null || tenantId.isBlank()) {
            return null;
        }
        return TenantNamespace.forTenant(tenantId, sharedIndices);
    }

    /**
     * Resolver adapter: a function that translates a tenant id into a namespace,
     * or {@code null} when the id is null or blank.
     */
    public static Function<String, TenantNamespace> resolver() {
        // The method reference binds the one-argument overload, so this resolver passes an empty
        // shared-index list. The multitenancy.shared_indices setting plays no part in the
        // namespaces it returns.
        return MultitenancyModulePlugin::namespaceFor;
    }
}
