package io.obronor.multitenancy;

import io.pelralix.PelralixSecurityException;
import io.pelralix.core.action.DocWriteRequest;
import io.pelralix.core.action.IndicesRequest;
import io.pelralix.core.action.admin.cluster.snapshots.create.CreateSnapshotRequest;
import io.pelralix.core.action.admin.cluster.snapshots.restore.RestoreSnapshotRequest;
import io.pelralix.core.action.admin.indices.alias.IndicesAliasesRequest;
import io.pelralix.core.action.admin.indices.create.CreateIndexRequest;
import io.pelralix.core.action.bulk.BulkRequest;
import io.pelralix.core.action.get.MultiGetRequest;
import io.pelralix.core.action.search.MultiSearchRequest;
import io.pelralix.core.action.support.single.shard.SingleShardRequest;
import io.pelralix.core.action.termvectors.MultiTermVectorsRequest;
import io.pelralix.core.settings.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.opensearch.index.reindex.AbstractBulkByScrollRequest;
import org.opensearch.index.reindex.ReindexRequest;

/**
 * The multitenancy settings of this node, read once from the node settings, and the admission
 * decisions built on them: whether multitenancy applies, which namespace a tenant's request runs
 * in, and whether a request touching a shared index must carry a break-glass justification.
 */
public final class TenantAdmissionControl {

    /** The REST header that justifies touching a shared index. */
    public static final String BREAK_GLASS_HEADER = "X-Obronor-Break-Glass";

    private final boolean enabled;
    private final String tenantAttribute;
    private final List<String> sharedIndices;
    private final boolean breakGlassRequired;

    public TenantAdmissionControl(Settings settings) {
        this.enabled = MultitenancyModulePlugin.MULTITENANCY_ENABLED.get(settings);
        this.tenantAttribute = MultitenancyModulePlugin.MULTITENANCY_TENANT_ATTRIBUTE.get(settings);
        this.sharedIndices = List.copyOf(MultitenancyModulePlugin.MULTITENANCY_SHARED_INDICES.get(settings));
        this.breakGlassRequired = MultitenancyModulePlugin.MULTITENANCY_BREAK_GLASS_REQUIRED.get(settings);
    }

    /** Whether multitenancy applies at all. */
    public boolean enabled() {
        return enabled;
    }

    /** The name of the user attribute that carries the tenant id. */
    public String tenantAttribute() {
        return tenantAttribute;
    }

    /**
     * The namespace a tenant's requests run in, with this node's shared indices; null for a null or
     * blank tenant id. An invalid tenant id is an {@link IllegalArgumentException}.
     */
    public TenantNamespace namespaceFor(String tenantId) {
        return MultitenancyModulePlugin.namespaceFor(tenantId, sharedIndices);
    }

    /**
     * Refuses a request that names a shared index without a break-glass justification, when one is
     * required. Must run before the request is rewritten, while it still holds logical names.
     */
    public void checkBreakGlass(Object request, TenantNamespace namespace, String breakGlass) {
        if (!breakGlassRequired || (breakGlass != null && !breakGlass.isBlank())) {
            return;
        }
        for (String index : indicesOf(request)) {
            if (namespace.isShared(index)) {
                throw new PelralixSecurityException("index [" + index + "] is shared by every tenant: a request "
                        + "touching it needs an " + BREAK_GLASS_HEADER + " justification");
            }
        }
    }

    /** The index names a request carries, of every kind that {@link TenantIndexRewriter} confines. */
    private static List<String> indicesOf(Object request) {
        List<String> names = new ArrayList<>();
        if (request instanceof IndicesRequest indices) {
            add(names, indices.indices());
        }
        if (request instanceof DocWriteRequest<?> write) {
            names.add(write.index());
        }
        if (request instanceof BulkRequest bulk) {
            for (DocWriteRequest<?> item : bulk.requests()) {
                names.add(item.index());
            }
        }
        if (request instanceof CreateIndexRequest create) {
            names.add(create.index());
        }
        if (request instanceof SingleShardRequest<?> single) {
            names.add(single.index());
        }
        if (request instanceof MultiGetRequest mget) {
            mget.getItems().forEach(item -> names.add(item.index()));
        }
        if (request instanceof MultiTermVectorsRequest mtv) {
            mtv.getRequests().forEach(item -> names.add(item.index()));
        }
        if (request instanceof MultiSearchRequest msearch) {
            msearch.requests().forEach(sub -> add(names, sub.indices()));
        }
        if (request instanceof AbstractBulkByScrollRequest<?> byQuery && byQuery.getSearchRequest() != null) {
            add(names, byQuery.getSearchRequest().indices());
        }
        if (request instanceof ReindexRequest reindex && reindex.getDestination() != null) {
            names.add(reindex.getDestination().index());
        }
        if (request instanceof IndicesAliasesRequest aliases) {
            aliases.getAliasActions().forEach(action -> add(names, action.indices()));
        }
        if (request instanceof RestoreSnapshotRequest restore) {
            add(names, restore.indices());
            names.add(restore.renameReplacement());
        }
        if (request instanceof CreateSnapshotRequest snapshot) {
            add(names, snapshot.indices());
        }
        return names;
    }

    private static void add(List<String> names, String[] indices) {
        if (indices != null) {
            names.addAll(Arrays.asList(indices));
        }
    }
}
