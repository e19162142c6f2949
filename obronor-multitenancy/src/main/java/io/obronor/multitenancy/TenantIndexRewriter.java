/*
 * Maps the index, alias, snapshot and policy names carried by a transport request onto one
 * tenant's physical names by mutating the request objects in place. rewrite first lets
 * TenantIsmRewriter handle ISM requests, then walks a fixed chain of instanceof checks. One
 * request can match several of those checks, so their order matters: by-scroll requests and
 * put-mapping requests that already name a concrete index return before the generic Replaceable
 * handler. Every name goes through TenantNamespace.toPhysical, and the class holds no state.
 * Point-in-time detection covers parsed search sources and, for search template requests
 * recognised by class name and read reflectively, a small scanner over the raw template JSON.
 */
package io.obronor.multitenancy;

import io.pelralix.PelralixSecurityException;
import io.pelralix.core.action.DocWriteRequest;
import io.pelralix.core.action.IndicesRequest;
import io.pelralix.core.action.admin.cluster.snapshots.create.CreateSnapshotRequest;
import io.pelralix.core.action.admin.cluster.snapshots.delete.DeleteSnapshotRequest;
import io.pelralix.core.action.admin.cluster.snapshots.get.GetSnapshotsRequest;
import io.pelralix.core.action.admin.cluster.snapshots.restore.RestoreSnapshotRequest;
import io.pelralix.core.action.admin.cluster.snapshots.status.SnapshotsStatusRequest;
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
import io.pelralix.core.action.support.single.shard.SingleShardRequest;
import io.pelralix.core.action.termvectors.MultiTermVectorsRequest;
import io.pelralix.core.action.termvectors.TermVectorsRequest;
import io.pelralix.core.action.update.UpdateRequest;
import io.pelralix.core.search.SearchRequest;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.opensearch.index.reindex.AbstractBulkByScrollRequest;
import org.opensearch.index.reindex.ReindexRequest;

/**
 * The request-scope tenant rewriter, installed into {@code TenantRewriters} by
 * {@link MultitenancyModulePlugin#createComponents}. It rewrites the index,
 * alias, snapshot and ISM policy names a transport request carries from the
 * caller's logical names to the tenant's physical names, in place:
 *
 * <ul>
 *   <li>snapshot create, get, delete, status and restore requests;
 *   <li>bulk, multi-get, multi-term-vectors and multi-search items;
 *   <li>the by-scroll {@link AbstractBulkByScrollRequest} source search,
 *       including the reindex destination;
 *   <li>{@link SingleShardRequest}s, {@link DocWriteRequest}s and every
 *       {@link IndicesRequest.Replaceable};
 *   <li>{@link IndicesAliasesRequest} indices and alias names,
 *       {@link GetAliasesRequest} alias names;
 *   <li>{@link CreateIndexRequest}, its index and each embedded alias.
 * </ul>
 *
 * Point-in-time searches, including ones inside search templates, are refused.
 * Returns whether it rewrote anything.
 */
public final class TenantIndexRewriter {

    /**
     * No instances; the class only groups static helpers.
     */
    private TenantIndexRewriter() {}

    /**
     * Rewrite a transport request's index references in place. Returns
     * {@code true} if anything was rewritten; {@code false} for a null request
     * or namespace.
     */
    public static boolean rewrite(Object request, TenantNamespace ns) {
        // In this case nothing is mutated and the caller learns only that no rewrite took place.
        if (request == null || ns == null) {
            return false;
        }
        boolean handled = false;
        // The ISM step does not short-circuit. A request it handled still goes through every check
        // below, and it simply reports false when the ISM classes are absent.
        if (TenantIsmRewriter.rewrite(request, ns)) {
            handled = true;
        }
        // Restore: the requested indices, the snapshot name and any rename
        // replacement are mapped to the tenant's physical names, and global state
        // is never restored.
        if (request instanceof RestoreSnapshotRequest restore) {
            // indices(...) takes an array and snapshot(...) a single name; toPhysical is applied
            // to both shapes.
            restore.indices(ns.toPhysical(restore.indices()));
            restore.snapshot(ns.toPhysical(restore.snapshot()));
            // Only a replacement the caller set is mapped; an unset one stays null.
            if (restore.renameReplacement() != null) {
                restore.renameReplacement(ns.toPhysical(restore.renameReplacement()));
            }
            restore.includeGlobalState(false);
            handled = true;
        }
        // Snapshots live in a cluster-global repository, so the snapshot names and
        // index targets are namespaced.
        if (request instanceof CreateSnapshotRequest snap) {
            snap.indices(ns.toPhysical(snap.indices()));
            snap.snapshot(ns.toPhysical(snap.snapshot()));
            // Never include cluster-global state in a tenant's snapshot.
            snap.includeGlobalState(false);
            handled = true;
        }
        // Get, delete and status requests have only their snapshot names mapped. The repository
        // name is left exactly as the caller gave it.
        if (request instanceof GetSnapshotsRequest getSnap) {
            getSnap.snapshots(ns.toPhysical(getSnap.snapshots()));
            handled = true;
        }
        if (request instanceof DeleteSnapshotRequest delSnap) {
            delSnap.snapshots(ns.toPhysical(delSnap.snapshots()));
            handled = true;
        }
        if (request instanceof SnapshotsStatusRequest statusSnap) {
            statusSnap.snapshots(ns.toPhysical(statusSnap.snapshots()));
            handled = true;
        }
        // A point-in-time search carries its target in the PIT id, which cannot be
        // rewritten here, so it is refused outright.
        if (request instanceof SearchRequest pitSearch) {
            // Only the refusal check runs here, and it either throws or leaves the request
            // unchanged, so handled is not set in this step.
            refusePit(pitSearch);
        }
        // Multi actions carry a list of per-item targets the single-index
        // Replaceable handler does not reach.
        if (request instanceof BulkRequest bulk) {
            // Only the four item types known to rewriteDocWrite are mapped. handled becomes true
            // if at least one item was rewritten, so an empty bulk, or one holding only other item
            // types, reports false unless another branch matched.
            for (DocWriteRequest<?> item : bulk.requests()) {
                handled |= rewriteDocWrite(item, ns);
            }
        } else if (request instanceof MultiGetRequest mget) {
            // Each item's index is mapped on its own, so items may target different indices. An
            // empty item list leaves handled unchanged.
            for (MultiGetRequest.Item item : mget.getItems()) {
                item.index(ns.toPhysical(item.index()));
                handled = true;
            }
        } else if (request instanceof MultiTermVectorsRequest mtv) {
            for (TermVectorsRequest item : mtv.getRequests()) {
                item.index(ns.toPhysical(item.index()));
                handled = true;
            }
        } else if (request instanceof MultiSearchRequest msearch) {
            // Each sub-search targets its own indices: refuse a per-sub PIT, then
            // rewrite each sub to its physical names.
            for (SearchRequest sub : msearch.requests()) {
                // The PIT check runs before each sub is rewritten. If a later sub is refused, the
                // exception is thrown after the earlier subs have already been rewritten in place.
                refusePit(sub);
                sub.indices(ns.toPhysical(sub.indices()));
                handled = true;
            }
        }
        // Search template requests may also carry a PIT.
        refuseMustachePit(request);
        // By-scroll bulk actions (delete-by-query, update-by-query, reindex) carry
        // their target indices in a child SearchRequest.
        if (request instanceof AbstractBulkByScrollRequest<?> byQuery) {
            // A null child search skips both the PIT check and the index mapping.
            SearchRequest childSearch = byQuery.getSearchRequest();
            if (childSearch != null) {
                refusePit(childSearch);
                childSearch.indices(ns.toPhysical(childSearch.indices()));
                handled = true;
            }
            // The reindex destination may not be set yet.
            if (request instanceof ReindexRequest reindex) {
                IndexRequest destination = reindex.getDestination();
                if (destination != null) {
                    // Only the destination IndexRequest's index is mapped here. The by-scroll
                    // branch returns before the DocWriteRequest handler, so this is the only place
                    // the destination is rewritten.
                    destination.index(ns.toPhysical(destination.index()));
                    handled = true;
                }
            }
            // By-scroll requests are complete here; they skip the handlers below.
            return handled;
        }
        // Single-shard requests (get, term-vectors, explain, ...) carry one index
        // field, which is rewritten directly.
        if (request instanceof SingleShardRequest<?> single) {
            // handled is set whether or not toPhysical changed the name.
            single.index(ns.toPhysical(single.index()));
            handled = true;
        }
        // Alias actions carry their own index sets and alias names; both are
        // mapped to physical names.
        if (request instanceof IndicesAliasesRequest aliasesRequest) {
            // Each alias action is mapped independently. An action with null or empty aliases
            // keeps them as they are rather than receiving a mapped empty array.
            for (IndicesAliasesRequest.AliasActions action : aliasesRequest.getAliasActions()) {
                action.indices(ns.toPhysical(action.indices()));
                if (action.aliases() != null && action.aliases().length > 0) {
                    action.aliases(ns.toPhysical(action.aliases()));
                }
            }
            // Set to true even when the request holds no actions.
            handled = true;
        }
        // GET _alias: map requested alias names into the tenant's namespace.
        if (request instanceof GetAliasesRequest getAliases) {
            // Unlike the alias branch above, this branch never sets handled. A get-aliases request
            // reports true only if another branch rewrote part of it.
            if (getAliases.aliases() != null && getAliases.aliases().length > 0) {
                getAliases.aliases(ns.toPhysical(getAliases.aliases()));
            }
        }
        if (request instanceof DocWriteRequest<?> docWrite) {
            // Uses |=, so a DocWriteRequest of an unrecognised subtype does not clear a true value
            // set earlier.
            handled |= rewriteDocWrite(docWrite, ns);
        }
        if (request instanceof CreateIndexRequest create) {
            create.index(ns.toPhysical(create.index()));
            // Replace each embedded alias with a copy under its physical name,
            // carrying its filter, routing, write-index and hidden flags over.
            Set<Alias> aliases = create.aliases();
            if (aliases != null && !aliases.isEmpty()) {
                // The renamed copies are collected first and swapped in afterward, so the loop
                // never modifies the set it is iterating over.
                List<Alias> namespaced = new ArrayList<>(aliases.size());
                for (Alias alias : aliases) {
                    Alias renamed = new Alias(ns.toPhysical(alias.name()));
                    if (alias.filter() != null) renamed.filter(alias.filter());
                    if (alias.indexRouting() != null) renamed.indexRouting(alias.indexRouting());
                    if (alias.searchRouting() != null) renamed.searchRouting(alias.searchRouting());
                    // writeIndex and isHidden are copied unconditionally, unset values included,
                    // while filter and routing are copied only when present.
                    renamed.writeIndex(alias.writeIndex());
                    renamed.isHidden(alias.isHidden());
                    namespaced.add(renamed);
                }
                // The set returned by aliases() is cleared and refilled rather than replaced, so
                // the request keeps the same set object.
                aliases.clear();
                aliases.addAll(namespaced);
            }
            handled = true;
        }
        // A put-mapping already aimed at a concrete index is left untouched by the
        // Replaceable handler.
        if (request instanceof PutMappingRequest putMapping && putMapping.getConcreteIndex() != null) {
            // handled still reports whatever the earlier branches did; only the Replaceable
            // mapping is skipped.
            return handled;
        }
        // Generic handler for any request whose indices can be replaced. It covers single-target
        // types that the explicit branches above do not name.
        if (request instanceof IndicesRequest.Replaceable replaceable) {
            replaceable.indices(ns.toPhysical(replaceable.indices()));
            handled = true;
        }
        return handled;
    }

    /**
     * Refuse a point-in-time search.
     *
     * <p>A {@code PointInTimeBuilder} names its target inside the PIT id, not in the
     * request's {@code indices}, so the index rewrite cannot confine it to the tenant.
     */
    private static void refusePit(SearchRequest request) {
        // A null source means there is no search body and so no PIT to check.
        if (request.source() != null && request.source().pointInTimeBuilder() != null) {
            // The same message is used by the template-script check, so both refusal paths read
            // alike to the caller.
            throw new PelralixSecurityException(
                    "point-in-time search is not available to a tenant on a shared cluster: the "
                    + "target is carried in the pit id rather than in the request, so it cannot be "
                    + "confined to this tenant");
        }
    }

    // The search template classes are not on this compile classpath, so they are
    // matched by class name and read reflectively.
    private static final String SEARCH_TEMPLATE_REQUEST =
            "io.obronor.script.mustache.SearchTemplateRequest";
    private static final String MULTI_SEARCH_TEMPLATE_REQUEST =
            "io.obronor.script.mustache.MultiSearchTemplateRequest";

    /**
     * Refuse a point-in-time search inside a search template or multi search
     * template request.
     *
     * <p>A template defers its search body, so a {@code "pit"} block can ride inside
     * the raw template script. Each template's parsed search request and its script
     * are inspected.
     */
    private static void refuseMustachePit(Object request) {
        String cls = request.getClass().getName();
        // The runtime class name is compared exactly, so a subclass of either template type does
        // not match and is not inspected here.
        if (SEARCH_TEMPLATE_REQUEST.equals(cls)) {
            refuseOneSearchTemplate(request);
            return;
        }
        if (MULTI_SEARCH_TEMPLATE_REQUEST.equals(cls)) {
            try {
                // requests() is looked up on the runtime class. If the method is missing, a
                // ReflectiveOperationException is raised and turned into a security exception, so
                // a request that cannot be inspected is refused rather than passed on.
                List<?> subs = (List<?>) request.getClass()
                        .getMethod("requests").invoke(request);
                // A null sub-request list counts as nothing to check, and null entries inside the
                // list are skipped.
                if (subs == null) {
                    return;
                }
                for (Object o : subs) {
                    if (o != null) {
                        // A refusal thrown from here is not raised through invoke, so it passes
                        // both catch blocks below unchanged.
                        refuseOneSearchTemplate(o);
                    }
                }
            } catch (InvocationTargetException e) {
                // InvocationTargetException is a subtype of ReflectiveOperationException, so it
                // must be caught first. It is unwrapped so that an exception thrown by requests()
                // itself keeps its own type.
                throw unwrapTemplateInspection(e);
            } catch (ReflectiveOperationException e) {
                throw new PelralixSecurityException(
                        "failed to inspect search template request for point-in-time", e);
            }
        }
    }

    /** Refuse one search template's PIT, in its parsed search request and in its
     *  raw script. */
    private static void refuseOneSearchTemplate(Object templateRequest) {
        try {
            // getRequest may return null or a non-SearchRequest; either way only the script check
            // below applies.
            Object request = templateRequest.getClass().getMethod("getRequest")
                    .invoke(templateRequest);
            if (request instanceof SearchRequest search) {
                refusePit(search);
            }
            // And the raw template script.
            Object script = templateRequest.getClass().getMethod("getScript").invoke(templateRequest);
            // A non-String script, null included, is skipped.
            if (script instanceof String template) {
                refusePitInTemplateScript(template);
            }
        } catch (InvocationTargetException e) {
            throw unwrapTemplateInspection(e);
        } catch (ReflectiveOperationException e) {
            throw new PelralixSecurityException(
                    "failed to inspect search template request for point-in-time", e);
        }
    }

    // Rethrow a runtime exception raised inside the reflective call (such as the
    // PIT refusal itself) as-is, rather than wrapping it.
    private static RuntimeException unwrapTemplateInspection(InvocationTargetException e) {
        // For example, an IllegalStateException thrown by getRequest is rethrown unchanged. A
        // checked cause such as an IOException is instead wrapped in a security exception that
        // keeps e as its cause.
        Throwable cause = e.getCause();
        if (cause instanceof RuntimeException) {
            return (RuntimeException) cause;
        }
        return new PelralixSecurityException(
                "failed to inspect search template request for point-in-time", e);
    }

    /**
     * Refuse a template script that carries a point-in-time block.
     */
    private static void refusePitInTemplateScript(String script) {
        if (script != null && scriptContainsSearchSourcePit(script)) {
            throw new PelralixSecurityException(
                    "point-in-time search is not available to a tenant on a shared cluster: the "
                    + "target is carried in the pit id rather than in the request, so it cannot be "
                    + "confined to this tenant");
        }
    }

    /**
     * Whether the script has a {@code "pit"} key whose value is an object that
     * {@link #isSearchSourcePitObject} accepts.
     */
    private static boolean scriptContainsSearchSourcePit(String json) {
        // For the script {"pit":{"id":"{{p}}"}}, the key is found at index 1 and k + 5 = 6 holds
        // the ':'. Position 7 holds '{', so the object check runs and the script is refused.
        int i = 0;
        while (i < json.length()) {
            // Every occurrence of the quoted key is examined, not just the first, so an earlier
            // "pit" that fails the checks does not hide a later one.
            int k = json.indexOf("\"pit\"", i);
            if (k < 0) return false;
            // 5 is the length of the quoted key "pit", so j starts right after its closing quote.
            int j = skipJsonWhitespace(json, k + 5);
            if (j < json.length() && json.charAt(j) == ':') {
                j = skipJsonWhitespace(json, j + 1);
                if (j < json.length() && json.charAt(j) == '{'
                        && isSearchSourcePitObject(json, j)) {
                    return true;
                }
            }
            // Resumes just past this match, so the loop always advances and visits each occurrence
            // once.
            i = k + 5;
        }
        return false;
    }

    /**
     * Whether the object starting at {@code openBrace} looks like a point-in-time
     * value: every immediate (depth-1) key is {@code id} or {@code keep_alive}, and
     * an {@code id} key is present. Strings are skipped whole, so brackets inside
     * them do not affect the depth.
     */
    private static boolean isSearchSourcePitObject(String s, int openBrace) {
        // Trace for {"id":"abc","keep_alive":"1m"}: "id" is read at depth 1 as a key and sets
        // hasId, and its string value is skipped. The comma re-arms atKey, keep_alive is accepted,
        // and the closing brace ends the loop, giving true. With "sort" in place of keep_alive,
        // the method returns false at that key.
        boolean hasId = false;
        int depth = 1;
        boolean atKey = true;
        int i = openBrace + 1;
        while (i < s.length() && depth > 0) {
            char c = s.charAt(i);
            if (c == '"') {
                int startQuote = i;
                i = skipJsonString(s, i);
                // The length check keeps the substring bounds valid when the opening quote is the
                // last character, where skipJsonString returns just past it.
                if (depth == 1 && atKey && i > startQuote + 1) {
                    String name = s.substring(startQuote + 1, i - 1);
                    if ("id".equals(name)) {
                        hasId = true;
                    } else if (!"keep_alive".equals(name)) {
                        return false;
                    }
                    atKey = false;
                }
                // continue bypasses the i++ below, because skipJsonString has already moved i past
                // the closing quote.
                continue;
            } else if (c == '{' || c == '[') {
                depth++;
                // Inside an array no keys are expected until the next '{'. Keys at depth above 1
                // are never tested against the allowed names.
                atKey = (c == '{');
            } else if (c == '}' || c == ']') {
                depth--;
                // After a closing bracket the next depth-1 token is a comma, which re-arms atKey.
                atKey = false;
            } else if (c == ',') {
                if (depth == 1) atKey = true;
            }
            // Anything else (the ':' at depth 1, a value character) leaves atKey unchanged.
            i++;
        }
        // An empty object, or one holding only keep_alive, returns false.
        return hasId;
    }

    /** Skip a JSON string literal starting at its opening {@code "}, returning the
     *  index just past its closing {@code "}, honoring backslash escapes. Returns the
     *  input length on an unterminated string. */
    private static int skipJsonString(String s, int openQuote) {
        // For the literal "a\"b" opening at index 0, the backslash at 2 escapes the quote at 3,
        // and the quote at 5 closes the string, so the method returns 6.
        boolean escape = false;
        for (int i = openQuote + 1; i < s.length(); i++) {
            char c = s.charAt(i);
            if (escape) {
                escape = false;
            } else if (c == '\\') {
                escape = true;
            } else if (c == '"') {
                return i + 1;
            }
        }
        return s.length();
    }

    /**
     * Only space, tab, newline and carriage return count as whitespace. Returns s.length() when
     * the rest of the string is whitespace, which callers treat as no further token.
     */
    private static int skipJsonWhitespace(String s, int i) {
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c != ' ' && c != '\t' && c != '\n' && c != '\r') return i;
            i++;
        }
        return i;
    }

    /** Rewrite a single per-item index name (a {@code DocWriteRequest}). */
    private static boolean rewriteDocWrite(DocWriteRequest<?> item, TenantNamespace ns) {
        // The index is mapped once up front and then set through whichever concrete subtype
        // matches.
        String physical = ns.toPhysical(item.index());
        if (item instanceof IndexRequest indexRequest) {
            indexRequest.index(physical);
            return true;
        }
        if (item instanceof DeleteRequest deleteRequest) {
            deleteRequest.index(physical);
            return true;
        }
        if (item instanceof UpdateRequest updateRequest) {
            updateRequest.index(physical);
            return true;
        }
        if (item instanceof GetRequest getRequest) {
            getRequest.index(physical);
            return true;
        }
        // Any other DocWriteRequest subtype is left unchanged and reported as false, though
        // toPhysical has already been called on its index.
        return false;
    }
}
