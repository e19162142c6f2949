/*
 * Tests the multitenancy plug-in both end to end and piece by piece. load builds the plug-in as
 * the server would and publishes a TenantAdmissionControl through MultitenancyGuiceHolder. filter
 * then drives one request through the returned ActionFilter and reports whether it was refused or
 * passed on. The other tests call TenantIndexRewriter, TenantRewriters and TenantResponseRewriter
 * directly with a namespace for tenant acme, whose physical names carry the org-acme- prefix. The
 * published control lives in a static field, so every test closes its holder when done. Within a
 * test, headers and user attributes put on the thread context stay in place for every later call.
 */
package io.obronor.multitenancy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.obronor.indexmanagement.common.model.rest.SearchParams;
import io.obronor.indexmanagement.indexstatemanagement.model.ChangePolicy;
import io.obronor.indexmanagement.indexstatemanagement.model.ISMTemplate;
import io.obronor.indexmanagement.indexstatemanagement.model.Policy;
import io.obronor.indexmanagement.indexstatemanagement.transport.action.changepolicy.ChangePolicyRequest;
import io.obronor.indexmanagement.indexstatemanagement.transport.action.getpolicy.GetPoliciesRequest;
import io.obronor.indexmanagement.indexstatemanagement.transport.action.indexpolicy.IndexPolicyRequest;
import io.obronor.script.mustache.MultiSearchTemplateRequest;
import io.obronor.script.mustache.SearchTemplateRequest;
import io.pelralix.PelralixSecurityException;
import io.pelralix.common.rest.RestHeaderDefinition;
import io.pelralix.core.action.ActionFilter;
import io.pelralix.core.action.ActionListener;
import io.pelralix.core.action.admin.cluster.snapshots.create.CreateSnapshotRequest;
import io.pelralix.core.action.admin.cluster.snapshots.restore.RestoreSnapshotRequest;
import io.pelralix.core.action.admin.indices.alias.Alias;
import io.pelralix.core.action.admin.indices.alias.IndicesAliasesRequest;
import io.pelralix.core.action.admin.indices.alias.get.GetAliasesRequest;
import io.pelralix.core.action.admin.indices.create.CreateIndexRequest;
import io.pelralix.core.action.admin.indices.mapping.put.PutMappingRequest;
import io.pelralix.core.action.bulk.BulkRequest;
import io.pelralix.core.action.delete.DeleteRequest;
import io.pelralix.core.action.get.GetRequest;
import io.pelralix.core.action.get.MultiGetRequest;
import io.pelralix.core.action.index.IndexRequest;
import io.pelralix.core.action.search.MultiSearchRequest;
import io.pelralix.core.action.termvectors.MultiTermVectorsRequest;
import io.pelralix.core.action.termvectors.TermVectorsRequest;
import io.pelralix.core.action.update.UpdateRequest;
import io.pelralix.core.env.Environment;
import io.pelralix.core.search.PointInTimeBuilder;
import io.pelralix.core.search.SearchRequest;
import io.pelralix.core.search.SearchSourceBuilder;
import io.pelralix.core.settings.Settings;
import io.pelralix.core.tenancy.TenantRewriters;
import io.pelralix.core.threadpool.ThreadPool;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.opensearch.index.reindex.ReindexRequest;

class MultitenancyTest {

    /**
     * A new pool comes with each test instance, so each test starts with an empty thread context;
     * what it puts there persists across its filter calls.
     */
    private final ThreadPool threadPool = new ThreadPool();
    /**
     * The holder from the latest load; a second load replaces it, and only the last one is closed
     * after the test.
     */
    private MultitenancyGuiceHolder holder;

    /** Loads the plug-in as the server does and returns its admission filter. */
    private ActionFilter load(Settings settings) {
        MultitenancyModulePlugin plugin = new MultitenancyModulePlugin();
        // The test expects no filter until createComponents has run with a thread pool.
        assertTrue(plugin.getActionFilters().isEmpty(), "no filter before createComponents");
        Environment environment = new Environment(settings, Path.of("."));
        // Only the thread pool and environment are supplied; the tests rely on the filter reading
        // this pool's thread context.
        plugin.createComponents(null, null, threadPool, null, null, null, environment, null, null, null, null);
        // Built from the environment's settings, as the injector would build it. Once start
        // publishes the control, the filter stops passing every request straight on.
        holder = new MultitenancyGuiceHolder(new TenantAdmissionControl(environment.settings()));
        holder.start();
        return plugin.getActionFilters().get(0);
    }

    /**
     * Closing clears the static control, so a holder from one test cannot leak into the next.
     */
    @AfterEach
    void stop() {
        if (holder != null) {
            holder.close();
        }
    }

    /** Runs a request through the filter; the failure it was refused with, or null when it went on. */
    private static Exception filter(ActionFilter filter, Object request) {
        // Only the first failure is returned; a refused request is expected to reach onFailure and
        // never the chain.
        List<Exception> failures = new ArrayList<>();
        // An array, so that the chain lambda can set the flag.
        boolean[] proceeded = {false};
        filter.apply("action", request, new ActionListener<Object>() {
            @Override
            public void onResponse(Object response) {
            }

            @Override
            public void onFailure(Exception e) {
                failures.add(e);
            }
        }, (action, r, listener) -> proceeded[0] = true);
        // Passing on and failing are exclusive: the request must have gone down the chain exactly
        // when no failure was reported.
        assertEquals(failures.isEmpty(), proceeded[0]);
        return failures.isEmpty() ? null : failures.get(0);
    }

    /**
     * Turns multitenancy on, requires break glass and shares the given index patterns; the tenant
     * attribute keeps its default.
     */
    private static Settings enabled(String... shared) {
        return Settings.builder().put("multitenancy.enabled", true).putList("multitenancy.shared_indices", List.of(shared))
                .put("multitenancy.break_glass.required", true).build();
    }

    @Test
    void pluginWiresSettingsHeadersFilterAndRewriter() {
        MultitenancyModulePlugin plugin = new MultitenancyModulePlugin();
        // All four settings must be registered, in this order.
        assertEquals(List.of("multitenancy.enabled", "multitenancy.tenant_attribute", "multitenancy.shared_indices",
                "multitenancy.break_glass.required"), plugin.getSettings().stream().map(s -> s.getKey()).toList());
        assertEquals(List.of("X-Obronor-Break-Glass"),
                plugin.getRestHeaders().stream().map(RestHeaderDefinition::getName).toList());
        // The tenant header is registered as a task header, so tasks created for a request keep
        // its tenant.
        assertEquals(List.of("_obronor_tenant_id"), List.copyOf(plugin.getTaskHeaders()));
        // The holder is the one service class, so the injector creates and starts it.
        assertEquals(List.of(MultitenancyGuiceHolder.class), List.copyOf(plugin.getGuiceServiceClasses()));

        ActionFilter filter = load(enabled());
        SearchRequest search = new SearchRequest("logs");
        // Rewrites directly, with no filter: the plain name gains the tenant prefix and the call
        // returns true.
        assertTrue(TenantRewriters.rewriteRequest(search, TenantNamespace.forTenant("acme")));
        assertArrayEquals(new String[] {"org-acme-logs"}, search.indices());

        // The tenant comes from the user's attribute and is stamped for tasks.
        threadPool.getThreadContext().putUserAttribute("org_id", "acme");
        // Each form is confined differently. logs becomes org-acme-logs, and the exclusion -old
        // keeps its minus ahead of the prefix. The date-math name gets the prefix inside its angle
        // brackets, and _all widens to the tenant's wildcard org-acme-*.
        SearchRequest viaFilter = new SearchRequest("logs", "-old", "<logs-{now/d}>", "_all");
        assertNull(filter(filter, viaFilter));
        assertArrayEquals(new String[] {"org-acme-logs", "-org-acme-old", "<org-acme-logs-{now/d}>", "org-acme-*"},
                viaFilter.indices());
        // No tenant header was set, so the filter read the org_id user attribute, which the
        // default settings name, and stamped it as the header.
        assertEquals("acme", threadPool.getThreadContext().getHeader("_obronor_tenant_id"));
        // This pass takes the tenant from the stamped header and does not prefix names that
        // already carry the prefix.
        assertNull(filter(filter, viaFilter));
        assertEquals("org-acme-logs", viaFilter.indices()[0], "a second pass changes nothing");
    }

    @Test
    void requestsWithoutTenantOrBeforePublishingPassUntouched() {
        ActionFilter filter = load(enabled());
        SearchRequest search = new SearchRequest("logs");
        // With no header and no attribute there is no namespace, so the request goes on unchanged.
        assertNull(filter(filter, search));
        assertArrayEquals(new String[] {"logs"}, search.indices());

        // With the control withdrawn, even a request carrying a tenant header passes untouched.
        holder.stop();
        threadPool.getThreadContext().putHeader("_obronor_tenant_id", "acme");
        assertNull(filter(filter, search));
        assertArrayEquals(new String[] {"logs"}, search.indices());

        // The acme header from above is still set, so this checks that multitenancy is off when
        // nothing is configured.
        ActionFilter off = load(Settings.EMPTY);
        assertNull(filter(off, search));
        assertArrayEquals(new String[] {"logs"}, search.indices());
    }

    @Test
    void invalidTenantAndUnjustifiedSharedIndexAreRefused() {
        ActionFilter filter = load(enabled("geo-*"));
        // The test expects this tenant id to be rejected as invalid. The IllegalArgumentException
        // reaches the listener rather than escaping apply.
        threadPool.getThreadContext().putHeader("_obronor_tenant_id", "Acme-1");
        assertInstanceOf(IllegalArgumentException.class, filter(filter, new SearchRequest("logs")));

        threadPool.getThreadContext().putHeader("_obronor_tenant_id", "acme");
        // geo-cities matches the shared pattern geo-* and no break-glass header is set, so the
        // whole request is refused before any name is rewritten.
        SearchRequest shared = new SearchRequest("geo-cities", "logs");
        assertInstanceOf(PelralixSecurityException.class, filter(filter, shared));
        // Each supplier builds a fresh request of a kind whose index names indicesOf gathers its
        // own way. geo-cities sits in a sub-search, a get item, a term-vectors item, an alias
        // action, a reindex source or a restore list.
        List<Supplier<Object>> kinds = List.of(
                () -> new MultiSearchRequest().add(new SearchRequest("logs")).add(new SearchRequest("geo-cities")),
                () -> new MultiGetRequest().add(new MultiGetRequest.Item("geo-cities")),
                () -> new GetRequest("geo-cities"),
                () -> new MultiTermVectorsRequest().add(new TermVectorsRequest("geo-cities")),
                () -> new IndicesAliasesRequest().addAliasAction(new IndicesAliasesRequest.AliasActions().indices("geo-cities").aliases("cur")),
                () -> new ReindexRequest(new SearchRequest("geo-cities"), new IndexRequest("copy")),
                () -> new RestoreSnapshotRequest("repo", "nightly").indices("geo-cities"));
        for (Supplier<Object> kind : kinds) {
            assertInstanceOf(PelralixSecurityException.class, filter(filter, kind.get()));
        }
        // Any non-blank justification lifts the check, so the same kinds now go on down the chain.
        threadPool.getThreadContext().putHeader("X-Obronor-Break-Glass", "incident 42");
        for (Supplier<Object> kind : kinds) {
            assertNull(filter(filter, kind.get()));
        }
        // shared was refused earlier, so it still holds logical names. Now geo-cities stays as it
        // is while logs is prefixed.
        assertNull(filter(filter, shared));
        assertArrayEquals(new String[] {"geo-cities", "org-acme-logs"}, shared.indices(), "shared indices pass unchanged");
    }

    @Test
    void everyRequestFamilyIsConfined() {
        TenantNamespace ns = TenantNamespace.forTenant("acme");
        // Every bulk item is confined, whether it indexes, deletes or updates.
        BulkRequest bulk = new BulkRequest().add(new IndexRequest("a")).add(new DeleteRequest("b")).add(new UpdateRequest("c"));
        assertTrue(TenantIndexRewriter.rewrite(bulk, ns));
        assertEquals(List.of("org-acme-a", "org-acme-b", "org-acme-c"), bulk.requests().stream().map(r -> r.index()).toList());

        MultiGetRequest mget = new MultiGetRequest().add(new MultiGetRequest.Item("a"));
        MultiTermVectorsRequest mtv = new MultiTermVectorsRequest().add(new TermVectorsRequest("b"));
        GetRequest get = new GetRequest("c");
        TenantIndexRewriter.rewrite(mget, ns);
        TenantIndexRewriter.rewrite(mtv, ns);
        TenantIndexRewriter.rewrite(get, ns);
        assertEquals("org-acme-a", mget.getItems().get(0).index());
        assertEquals("org-acme-b", mtv.getRequests().get(0).index());
        assertEquals("org-acme-c", get.index());

        IndicesAliasesRequest aliases = new IndicesAliasesRequest()
                .addAliasAction(new IndicesAliasesRequest.AliasActions().indices("a").aliases("current"));
        GetAliasesRequest getAliases = new GetAliasesRequest("current");
        // Alias names are confined along with index names, so an alias action and an alias lookup
        // both reach org-acme-current.
        TenantIndexRewriter.rewrite(aliases, ns);
        TenantIndexRewriter.rewrite(getAliases, ns);
        assertArrayEquals(new String[] {"org-acme-current"}, aliases.getAliasActions().get(0).aliases());
        assertArrayEquals(new String[] {"org-acme-current"}, getAliases.aliases());

        CreateIndexRequest create = new CreateIndexRequest("a").alias(new Alias("cur").writeIndex(true).filter("{}"));
        // The alias set is taken before the rewrite and read after it, so the rename must land in
        // that same collection. It must also keep the alias's write-index flag and filter.
        var liveAliases = create.aliases();
        TenantIndexRewriter.rewrite(create, ns);
        assertEquals("org-acme-a", create.index());
        Alias renamed = liveAliases.iterator().next();
        assertEquals("org-acme-cur", renamed.name());
        assertTrue(renamed.writeIndex());
        assertEquals("{}", renamed.filter());

        PutMappingRequest mapping = new PutMappingRequest("a");
        PutMappingRequest concrete = new PutMappingRequest("b");
        // A put-mapping whose concrete index is already set is left alone, while the plain one is
        // confined.
        concrete.setConcreteIndex("b");
        TenantIndexRewriter.rewrite(mapping, ns);
        TenantIndexRewriter.rewrite(concrete, ns);
        assertArrayEquals(new String[] {"org-acme-a"}, mapping.indices());
        assertArrayEquals(new String[] {"b"}, concrete.indices());

        // The snapshot name is prefixed and global state is turned off, leaving no cluster-wide
        // state in a tenant's snapshot.
        CreateSnapshotRequest snapshot = new CreateSnapshotRequest("repo", "nightly").indices("a");
        // A restore that names no indices is narrowed to the tenant's wildcard, and its global
        // state is turned off too.
        RestoreSnapshotRequest restore = new RestoreSnapshotRequest("repo", "nightly").includeGlobalState(true);
        TenantIndexRewriter.rewrite(snapshot, ns);
        TenantIndexRewriter.rewrite(restore, ns);
        assertEquals("org-acme-nightly", snapshot.snapshot());
        assertFalse(snapshot.includeGlobalState());
        assertArrayEquals(new String[] {"org-acme-*"}, restore.indices());
        assertFalse(restore.includeGlobalState());

        ReindexRequest reindex = new ReindexRequest(new SearchRequest("a"), new IndexRequest("b"));
        // Both ends of a reindex are confined: the source search and the destination index.
        assertTrue(TenantIndexRewriter.rewrite(reindex, ns));
        assertArrayEquals(new String[] {"org-acme-a"}, reindex.getSearchRequest().indices());
        assertEquals("org-acme-b", reindex.getDestination().index());

        // A null namespace changes nothing, so the call returns false.
        assertFalse(TenantIndexRewriter.rewrite(new SearchRequest("a"), null));
    }

    @Test
    void pointInTimeSearchesAreRefused() {
        ActionFilter filter = load(enabled());
        threadPool.getThreadContext().putHeader("_obronor_tenant_id", "acme");
        // A point-in-time search names no indices to rewrite, and the test expects it to be
        // refused. That holds alone, inside a multi-search, as a template whose source has a pit
        // object, or inside a multi search template.
        SearchRequest pit = new SearchRequest().source(new SearchSourceBuilder().pointInTimeBuilder(new PointInTimeBuilder("x")));
        assertInstanceOf(PelralixSecurityException.class, filter(filter, pit));
        assertInstanceOf(PelralixSecurityException.class,
                filter(filter, new MultiSearchRequest().add(new SearchRequest("a")).add(pit)));
        assertInstanceOf(PelralixSecurityException.class, filter(filter,
                new SearchTemplateRequest(new SearchRequest("a"), "{\"pit\": {\"id\": \"{{p}}\", \"keep_alive\": \"1m\"}}")));
        assertInstanceOf(PelralixSecurityException.class, filter(filter,
                new MultiSearchTemplateRequest().add(new SearchTemplateRequest(pit, null))));
        // Here pit is only a field name inside a term query, so the template is expected to pass.
        assertNull(filter(filter, new SearchTemplateRequest(new SearchRequest("a"), "{\"query\":{\"term\":{\"pit\":{\"id\":1,\"x\":2}}}}")));
    }

    @Test
    void ismPoliciesAndListingsArePrefixed() {
        TenantNamespace ns = TenantNamespace.forTenant("acme");
        // The policy id and each ISM template pattern are prefixed, * becoming org-acme-*.
        // Afterwards the request's id and the policy object agree.
        Policy policy = new Policy("hot-warm", List.of(new ISMTemplate(List.of("logs-*", "*"))));
        IndexPolicyRequest index = new IndexPolicyRequest("hot-warm", policy);
        assertTrue(TenantIndexRewriter.rewrite(index, ns));
        assertEquals("org-acme-hot-warm", index.getPolicyID());
        assertEquals("org-acme-hot-warm", policy.getId());
        assertEquals(List.of("org-acme-logs-*", "org-acme-*"), policy.getISMTemplate().get(0).getIndexPatterns());
        Policy excluding = new Policy("p", List.of(new ISMTemplate(List.of("audit", "-audit"))));
        // Even with audit listed as shared, ISM template patterns are prefixed, and the exclusion
        // keeps its minus ahead of the prefix.
        TenantIndexRewriter.rewrite(new IndexPolicyRequest("p", excluding), TenantNamespace.forTenant("acme", List.of("audit")));
        assertEquals(List.of("org-acme-audit", "-org-acme-audit"), excluding.getISMTemplate().get(0).getIndexPatterns());

        ChangePolicyRequest change = new ChangePolicyRequest(new ChangePolicy("p"));
        TenantIndexRewriter.rewrite(change, ns);
        assertEquals("org-acme-p", change.getChangePolicy().getPolicyID());

        // With a null query string, the listing becomes the tenant scope alone, with its hyphens
        // escaped for query-string syntax.
        SearchParams params = new SearchParams(null);
        GetPoliciesRequest list = new GetPoliciesRequest(params);
        TenantIndexRewriter.rewrite(list, ns);
        assertEquals("org\\-acme\\-*", params.getQueryString());
        // A user query has each term prefixed, exclusions and trailing wildcards kept, and is then
        // ANDed with the tenant scope.
        params.setQueryString("hot OR (-cold*)");
        TenantIndexRewriter.rewrite(list, ns);
        assertEquals("(org\\-acme\\-hot OR (-org\\-acme\\-cold*)) AND (org\\-acme\\-*)", params.getQueryString());
        // Rewriting a query that is already scoped leaves it as it is.
        TenantIndexRewriter.rewrite(list, ns);
        assertEquals("(org\\-acme\\-hot OR (-org\\-acme\\-cold*)) AND (org\\-acme\\-*)", params.getQueryString(),
                "scoping twice does not nest");
    }

    @Test
    void responseRewriterStripsPrefixOutsideCustomerContent() {
        TenantNamespace ns = TenantNamespace.forTenant("acme");
        // The prefix is stripped from _index and from other values, but the note inside _source is
        // left alone.
        assertEquals("{\"_index\":\"logs\",\"_source\":{\"fields\":{\"a\":1},\"note\":\"org-acme-keep\"},\"x\":\"logs\"}",
                TenantResponseRewriter.rewrite(
                        "{\"_index\":\"org-acme-logs\",\"_source\":{\"fields\":{\"a\":1},\"note\":\"org-acme-keep\"},"
                                + "\"x\":\"org-acme-logs\"}", ns));
        // Bucket keys keep the prefix unless the third argument asks for them to be stripped too.
        String buckets = "{\"buckets\":[{\"key\":\"org-acme-a\"}]}";
        assertEquals(buckets, TenantResponseRewriter.rewrite(buckets, ns));
        assertEquals("{\"buckets\":[{\"key\":\"a\"}]}", TenantResponseRewriter.rewrite(buckets, ns, true));
    }
}
