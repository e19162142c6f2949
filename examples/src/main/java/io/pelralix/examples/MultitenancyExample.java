/*
 * Builds node settings from setting=value arguments, hands them to the plug-in through
 * createComponents, and starts a MultitenancyGuiceHolder around a TenantAdmissionControl built
 * from the same settings. The tenant header is placed in the context of the same thread pool given
 * to the plug-in, before any request is filtered. Each request then goes through the plug-in's
 * first action filter via run, which prints the index names before and, if the chain is reached,
 * after. Finally the response body is rewritten for the tenant's namespace, and an
 * IllegalArgumentException is printed as a refusal.
 */
package io.pelralix.examples;

import io.obronor.multitenancy.MultitenancyGuiceHolder;
import io.obronor.multitenancy.MultitenancyModulePlugin;
import io.obronor.multitenancy.TenantAdmissionControl;
import io.obronor.multitenancy.TenantAdmissionFilter;
import io.obronor.multitenancy.TenantResponseRewriter;
import io.pelralix.core.action.ActionFilter;
import io.pelralix.core.action.ActionListener;
import io.pelralix.core.action.admin.indices.create.CreateIndexRequest;
import io.pelralix.core.action.bulk.BulkRequest;
import io.pelralix.core.action.index.IndexRequest;
import io.pelralix.core.action.search.MultiSearchRequest;
import io.pelralix.core.env.Environment;
import io.pelralix.core.search.SearchRequest;
import io.pelralix.core.settings.Settings;
import io.pelralix.core.threadpool.ThreadPool;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

/**
 * Does the server's part for the multitenancy plug-in: loads it with node settings, plays the
 * injector, and passes a search, a bulk, a create-index and a multi-search request of a tenant
 * through its admission filter, then rewrites a response body for that tenant.
 *
 * <p>Arguments: {@code <tenant> <response body JSON> [setting=value ...]}, a list setting's values
 * separated by commas.
 */
public final class MultitenancyExample {

    public static void main(String[] args) {
        Settings.Builder builder = Settings.builder();
        for (String setting : Arrays.copyOfRange(args, 2, args.length)) {
            // The split happens at the first = only, so a value may itself contain =. An argument
            // with no = has no kv[1] and throws.
            String[] kv = setting.split("=", 2);
            // Every setting is stored as a list, so a single value becomes a one-element list.
            builder.putList(kv[0], List.of(kv[1].split(",")));
        }
        Environment environment = new Environment(builder.build(), Path.of("."));
        ThreadPool threadPool = new ThreadPool();
        MultitenancyModulePlugin plugin = new MultitenancyModulePlugin();
        // Only the thread pool and the environment are supplied; all other arguments are null.
        plugin.createComponents(null, null, threadPool, null, null, null, environment, null, null, null, null);
        // The injector creates the Guice services the plug-in names, then starts them.
        new MultitenancyGuiceHolder(new TenantAdmissionControl(environment.settings())).start();
        // Takes the first filter the plug-in returns.
        ActionFilter filter = plugin.getActionFilters().get(0);
        threadPool.getThreadContext().putHeader(TenantAdmissionFilter.TENANT_HEADER, args[0]);

        SearchRequest search = new SearchRequest("logs", "metrics-*");
        BulkRequest bulk = new BulkRequest().add(new IndexRequest("logs")).add(new IndexRequest("audit"));
        CreateIndexRequest create = new CreateIndexRequest("reports");
        // The supplier is read once before filtering and again in the chain callback, so the arrow
        // shows any index names the filter changed in place on the request.
        run(filter, "search", search, () -> Arrays.toString(search.indices()));
        run(filter, "bulk", bulk, () -> bulk.requests().stream().map(r -> r.index()).toList().toString());
        run(filter, "create index", create, create::index);
        MultiSearchRequest msearch = new MultiSearchRequest().add(new SearchRequest("logs")).add(new SearchRequest("audit"));
        run(filter, "multi-search", msearch, () -> msearch.requests().stream().map(r -> Arrays.toString(r.indices())).toList().toString());

        System.out.println("response: " + args[1]);
        try {
            // The tenant is mapped to its namespace first, and that namespace is what the rewrite
            // receives.
            System.out.println("  for " + args[0] + ": "
                    + TenantResponseRewriter.rewrite(args[1], MultitenancyModulePlugin.namespaceFor(args[0])));
        } catch (IllegalArgumentException e) {
            System.out.println("  for " + args[0] + " refused: " + e.getMessage());
        }
    }

    /**
     * Captures the names before the call. The chain lambda prints them before and after, and
     * onFailure prints the refusal. onResponse is empty because the chain lambda never calls the
     * listener.
     */
    private static void run(ActionFilter filter, String name, Object request, Supplier<String> names) {
        String before = names.get();
        filter.apply(name, request, new ActionListener<Object>() {
            @Override
            public void onResponse(Object response) {
            }

            @Override
            public void onFailure(Exception e) {
                System.out.println(name + ": " + before + " refused: " + e.getMessage());
            }
        }, (action, r, listener) -> System.out.println(name + ": " + before + " -> " + names.get()));
    }
}
