/*
 * Hands out one CchRouter per reader, graph field and weight field, building each at most once for
 * a reader that has a cache key. routerFor first looks in a concurrent map without locking, then
 * looks again under this cache's lock, tries a persisted structure through the locator, and
 * otherwise customizes: it gets the shared hierarchy shape, reserves memory, customizes a metric
 * and writes it either into the store, through begin, commit, end and collectGarbage, or under a
 * numbered name in its own directory. Each keyed entry is dropped by its reader's close listener,
 * which closes the CchReader and either returns the hold to the store or deletes the files. close
 * releases everything still held.
 */
package io.pelralix.graph.cch;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.store.Directory;
import org.apache.lucene.util.IOUtils;

/**
 * Caches routers over a reader, so that a router for a graph field and weight field is built once
 * per reader and reused by every later request.
 *
 * <p>Routers are keyed by the reader's cache key and released when the reader closes. Readers
 * without a cache helper get a router that is kept until this cache is closed.
 *
 * <p>When a {@link CchPersistentStore} is available for a reader, customized metrics are written to
 * it and reused from it, so a later searcher can open them instead of customizing again.
 */
public final class CchRouterCache implements Closeable {

    /** Identifies a router by reader, graph field and weight field. */
    private record MetricKey(IndexReader.CacheKey reader, String graphField, String weightField) {
    }

    /** A router with the reader backing it, its file name, and the store it came from, if any. */
    private record Entry(CchRouter router, CchReader reader, String name, CchPersistentStore store) {
    }

    private final CchHierarchyCache hierarchies;
    private final Directory directory;
    /**
     * Concurrent so the fast path can read without the lock; every put and clear happens under
     * this cache's lock.
     */
    private final Map<MetricKey, Entry> routers = new ConcurrentHashMap<>();
    /**
     * Guarded by this cache's lock; entries stay until close.
     */
    private final List<Entry> unkeyed = new ArrayList<>();

    /** How many customizations were run. */
    private final LongAdder customizations = new LongAdder();
    /** How many routers were opened from a persistent store. */
    private final LongAdder reused = new LongAdder();
    /** Numbers the names of structures that are not persisted. */
    private final AtomicLong names = new AtomicLong();
    /** Prefix of every structure name this cache writes. */
    private final String namePrefix;
    /** Whether these routers let a caller trace a path, which a persisted metric remembers. */
    private final boolean withMiddles;
    private final LongAdder hits = new LongAdder();
    private final CchMemoryAccountant accountant;
    /** Part of the key a reused structure is checked against. */
    private final ContractionOrder order;
    /**
     * Locator.NONE returns no store, which turns off every persisted path.
     */
    private final CchPersistentStore.Locator locator;

    public CchRouterCache(ContractionOrder order, Directory directory, String namePrefix, boolean withMiddles) {
        this(order, directory, namePrefix, withMiddles, CchMemoryAccountant.NONE);
    }

    public CchRouterCache(ContractionOrder order, Directory directory, String namePrefix, boolean withMiddles,
            CchMemoryAccountant accountant) {
        this(order, directory, namePrefix, withMiddles, accountant, CchPersistentStore.Locator.NONE);
    }

    public CchRouterCache(ContractionOrder order, Directory directory, String namePrefix, boolean withMiddles,
            CchMemoryAccountant accountant, CchPersistentStore.Locator locator) {
        // The shapes get a distinct prefix so their names cannot collide with this cache's metric
        // names in the same directory.
        this.hierarchies = new CchHierarchyCache(order, directory, namePrefix + "_shape", accountant, locator);
        this.directory = directory;
        this.namePrefix = namePrefix;
        this.withMiddles = withMiddles;
        this.accountant = accountant;
        this.order = order;
        this.locator = locator;
    }

    /** A router over the graph stored under {@code graphField}, with {@link CchCancellation#NONE}. */
    public CchRouter routerFor(IndexReader reader, String graphField, String weightField) throws IOException {
        return routerFor(reader, graphField, weightField, CchCancellation.NONE);
    }

    /**
     * A router over the graph stored under {@code graphField}, built on the first request for that
     * field, metric and reader, and reused by every request after it. {@code cancellation} bounds
     * how long building it may take.
     */
    public CchRouter routerFor(IndexReader reader, String graphField, String weightField, CchCancellation cancellation)
            throws IOException {
        IndexReader.CacheHelper held = reader.getReaderCacheHelper();

        // A reader without a cache helper cannot be keyed, so its router is kept until close.
        if (held == null) {
            CchRouter router;
            // Nothing can look this entry up again, so every call for such a reader builds a new
            // router and adds it to the list.
            synchronized (this) {
                Entry entry = customize(reader, graphField, weightField, cancellation);
                unkeyed.add(entry);
                router = entry.router();
            }
            return router;
        }

        MetricKey key = new MetricKey(held.getKey(), graphField, weightField);
        // Fast path without the lock; most requests end here once the router exists.
        Entry entry = routers.get(key);
        if (entry != null) {
            hits.increment();
            return entry.router();
        }
        synchronized (this) {
            // Checked again under the lock, because another thread may have built it after the
            // first check.
            entry = routers.get(key);
            if (entry != null) {
                hits.increment();
                return entry.router();
            }
            // A persisted structure is reused only when its manifest matches the key.
            entry = persisted(reader, graphField, weightField);
            if (entry == null) {
                // Building happens while the lock is held, so builds for different keys run one at
                // a time.
                entry = customize(reader, graphField, weightField, cancellation);
            }
            routers.put(key, entry);
            // If close has already cleared the map, remove returns null and release does nothing,
            // so an entry is never released twice.
            held.addClosedListener(closed -> release(routers.remove(key)));
            return entry.router();
        }
    }

    /**
     * A router over the reader, if one has been built or persisted already for this field and
     * metric, or null.
     *
     * <p>Never builds anything: this is what should happen when a request is not allowed to wait.
     */
    public CchRouter routerIfPresent(IndexReader reader, String graphField, String weightField) {
        IndexReader.CacheHelper held = reader.getReaderCacheHelper();
        if (held == null) {
            return null;
        }
        MetricKey key = new MetricKey(held.getKey(), graphField, weightField);
        Entry entry = routers.get(key);
        if (entry != null) {
            hits.increment();
            return entry.router();
        }
        synchronized (this) {
            entry = routers.get(key);
            if (entry != null) {
                hits.increment();
                return entry.router();
            }
            // Only what is on disk already: this must not build anything, because this is the call a
            // caller makes when it will not wait for one to be built.
            try {
                // An IOException from the locator or key means no router rather than a failed
                // request.
                entry = persisted(reader, graphField, weightField);
            } catch (IOException e) {
                return null;
            }
            if (entry == null) {
                return null;
            }
            routers.put(key, entry);
            held.addClosedListener(closed -> release(routers.remove(key)));
            return entry.router();
        }
    }

    /** The structure persisted for this metric, if the reader's store has one that matches, or null. */
    private Entry persisted(IndexReader reader, String graphField, String weightField) throws IOException {
        // A null store means this reader's structures are not persisted.
        CchPersistentStore store = locator.storeFor(reader);
        if (store == null) {
            return null;
        }
        CchPersistentKey key = CchPersistentKey.metric(reader, graphField, weightField, order, withMiddles);
        if (key == null) {
            return null;
        }
        String name = key.name(namePrefix);
        // Null also while the name is being written or checked; routerFor then customizes, and
        // begin refuses the same name, so the result is written under a numbered name instead.
        CchReader opened = store.open(key, name, true);
        if (opened == null) {
            return null;
        }
        reused.increment();
        // Carrying the store makes release return the hold instead of deleting shared files.
        return new Entry(opened.router(), opened, name, store);
    }

    /** Closes an entry's reader and either hands it back to its store or deletes its files. */
    private void release(Entry entry) {
        if (entry == null) {
            return;
        }
        // The reader is closed before its files are handed back or deleted.
        IOUtils.closeWhileHandlingException(entry.reader());
        if (entry.store() != null) {
            // A persisted one stays: what is dropped here is the caller's reference to it, and it is
            // still what the next searcher reuses instead of rebuilding.
            entry.store().closed(entry.name());
            return;
        }
        // Unpersisted files belong to this cache alone, so they are deleted with the router.
        IOUtils.deleteFilesIgnoringExceptions(directory, CchFormat.fileNames(entry.name()));
    }

    private Entry customize(IndexReader reader, String graphField, String weightField, CchCancellation cancellation)
            throws IOException {
        customizations.increment();
        ContractionHierarchy shape = hierarchies.hierarchyFor(reader, graphField, cancellation);
        // The reservation is the edge arrays for maxDoc documents plus the metric for the shape's
        // edge count, which is larger when middles are kept.
        long bytes = CchMemoryAccountant.Sizes.edgeArrays(reader.maxDoc())
                + CchMemoryAccountant.Sizes.metric(shape.edgeCount(), withMiddles);
        accountant.reserve(bytes, "edge weights for [" + graphField + "] by [" + weightField + "]");
        try {
            return writeCustomized(reader, graphField, weightField, shape, cancellation);
        } finally {
            // What this reserves is held while it is written and nowhere afterwards.
            accountant.release(bytes);
        }
    }

    private Entry writeCustomized(IndexReader reader, String graphField, String weightField,
            ContractionHierarchy shape, CchCancellation cancellation) throws IOException {
        CchIndexBuilder.Edges edges = CchIndexBuilder.readEdges(reader, graphField, weightField);
        CchMetric metric = CchMetric.customize(shape, edges.sources(), edges.targets(), edges.weights(),
                withMiddles, cancellation);

        // Persisted only over a reader it can be keyed on.
        CchPersistentStore store = reader.getReaderCacheHelper() == null ? null : locator.storeFor(reader);
        CchPersistentKey key = store == null ? null : CchPersistentKey.metric(reader, graphField, weightField, order,
                withMiddles);
        if (key != null) {
            String name = key.name(namePrefix);
            // begin is false while another thread writes or checks this name or holds it open; the
            // request then falls through to a private copy and still gets a router.
            if (store.begin(name)) {
                return writePersisted(reader, store, key, name, metric);
            }
        }

        // Not persisted: written under a fresh name in this cache's own directory.
        String name = namePrefix + "_" + names.incrementAndGet();
        CchWriter.write(directory, name, metric, withMiddles);
        boolean success = false;
        CchReader files = null;
        try {
            // If opening fails, the reader is closed and the fresh files are deleted, so a failed
            // build leaves nothing in the directory.
            files = CchReader.open(directory, name);
            Entry entry = new Entry(files.router(), files, name, null);
            success = true;
            return entry;
        } finally {
            if (success == false) {
                IOUtils.closeWhileHandlingException(files);
                IOUtils.deleteFilesIgnoringExceptions(directory, CchFormat.fileNames(name));
            }
        }
    }

    /**
     * Writes the metric to the store, commits it and opens it, then lets the store drop what it no
     * longer needs.
     */
    private Entry writePersisted(IndexReader reader, CchPersistentStore store, CchPersistentKey key, String name,
            CchMetric metric) throws IOException {
        boolean committed = false;
        CchReader files = null;
        try {
            // The order is write, commit, open: if writing or committing throws, end sees
            // committed false and deletes the files; if only opening throws, the committed
            // structure stays for a later open.
            CchWriter.write(store.directory(), name, metric, withMiddles);
            store.commit(key, name, true);
            committed = true;
            files = CchReader.open(store.directory(), name);
        } finally {
            // Releases the name, recording the reader as open if there is one.
            store.end(name, files != null, committed);
        }
        // The one just written is kept, so a reader waiting for it finds it.
        store.collectGarbage(CchPersistentKey.segmentsOf(reader), key.group(), name);
        // files is not null here, because a failed open would have thrown before this point.
        return new Entry(files.router(), files, name, store);
    }

    @Override
    public void close() throws IOException {
        List<Entry> entries;
        synchronized (this) {
            // The map is snapshotted and cleared under the lock, and entries are released outside
            // it; close listeners that fire later find nothing to remove.
            entries = new ArrayList<>(routers.values());
            entries.addAll(unkeyed);
            routers.clear();
            unkeyed.clear();
        }
        for (Entry entry : entries) {
            release(entry);
        }
        // Hierarchies are closed only after every router built on them has been released.
        hierarchies.close();
    }

    /** How many routers were opened from a persistent store instead of customized. */
    public long customizationReusedCount() {
        return reused.sum();
    }

    /** How many times a router over a reader was built, by customization. */
    public long customizationCount() {
        return customizations.sum();
    }

    /** How many times a router built on an earlier query was reused instead of rebuilt. */
    public long hitCount() {
        return hits.sum();
    }

    /** How many keyed routers are cached. */
    public int size() {
        return routers.size();
    }

    /** How many hierarchies have been contracted from scratch. */
    public long hierarchyBuildCount() {
        return hierarchies.buildCount();
    }

    /** How many hierarchies have been reused instead of contracted. */
    public long hierarchyReusedCount() {
        return hierarchies.reusedCount();
    }
}
