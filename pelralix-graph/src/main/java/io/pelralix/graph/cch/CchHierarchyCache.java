/*
 * Caches contraction hierarchies built over the segments of a reader that carry a graph field's
 * source edges, so repeated queries on an unchanged reader reuse one hierarchy. hierarchyFor
 * derives a key from those segments' core cache keys. Under the cache's lock it either returns a
 * cached entry or gets one from persistedOrBuilt. persistedOrBuilt reopens a hierarchy already
 * saved in a persistent store, builds and commits one there, or writes a scratch copy. Every build
 * goes through buildCovering, which reserves memory with the accountant around the contraction.
 * Entries leave through LRU eviction, a segment-core close listener, or close, and all three paths
 * run release to close the reader and hand back or delete its files.
 */
package io.pelralix.graph.cch;

import io.pelralix.graph.GraphEdgeField;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.store.Directory;
import org.apache.lucene.util.IOUtils;

/**
 * A small LRU of contraction hierarchies, keyed by the segment cores of the reader they were built
 * from and the graph field.
 *
 * <p>Each entry keeps the hierarchy together with the {@link CchReader} it was opened from, so
 * evicting an entry closes that reader and either hands its files back to the persistent store or
 * deletes them. Entries are also dropped when any of the segment cores they were built over closes.
 *
 * <p>Builds are budgeted through a {@link CchMemoryAccountant}.
 */
public final class CchHierarchyCache implements Closeable {

  /**
   * At most two hierarchies stay open; a third insertion evicts the least recently used one.
   */
  private static final int MAX_ENTRIES = 2;
  /**
   * Multiplier from estimated edges to estimated hierarchy edges in the up-front reservation; 500
   * estimated edges give 2000 shortcuts.
   */
  private static final double FILL_IN_ALLOWANCE = 4.0;

  /**
   * Record equality compares the core keys in leaf order plus the field, so any merged, added or
   * dropped segment yields a different key.
   */
  private record Key(List<IndexReader.CacheKey> cores, String graphField) {}

  /**
   * The hierarchy, the reader that owns it, its file name, and the persistent store it belongs to
   * ({@code null} for a scratch build).
   */
  private record Entry(
      ContractionHierarchy hierarchy, CchReader reader, String name, CchPersistentStore store) {}

  private final ContractionOrder order;
  private final Directory directory;
  private final String namePrefix;
  private final CchMemoryAccountant accountant;
  /**
   * Access-ordered (third argument true), so get moves an entry to the tail and the first key in
   * iteration is the least recently used one; it is only mutated while holding this object's
   * monitor.
   */
  private final LinkedHashMap<Key, Entry> cached = new LinkedHashMap<>(8, 0.75f, true);
  /**
   * Supplies the persistent store for a reader; a null store from it means the build is scratch.
   */
  private final CchPersistentStore.Locator locator;
  /**
   * LongAdder lets the uncached path count a build outside the lock.
   */
  private final LongAdder builds = new LongAdder();
  private final LongAdder hits = new LongAdder();
  private final LongAdder reused = new LongAdder();
  /**
   * Sequence for scratch file names, so successive scratch builds are named prefix_1, prefix_2 and
   * so on.
   */
  private final AtomicLong names = new AtomicLong();

  /** No memory budget and no persistent store. */
  public CchHierarchyCache(ContractionOrder order, Directory directory, String namePrefix) {
    this(order, directory, namePrefix, CchMemoryAccountant.NONE);
  }

  public CchHierarchyCache(
      ContractionOrder order,
      Directory directory,
      String namePrefix,
      CchMemoryAccountant accountant) {
    this(order, directory, namePrefix, accountant, CchPersistentStore.Locator.NONE);
  }

  /**
   * @param directory where scratch hierarchy files are written and re-opened
   * @param namePrefix prefix for the hierarchy file names
   */
  public CchHierarchyCache(
      ContractionOrder order,
      Directory directory,
      String namePrefix,
      CchMemoryAccountant accountant,
      CchPersistentStore.Locator locator) {
    this.order = order;
    this.directory = directory;
    this.namePrefix = namePrefix;
    this.accountant = accountant;
    this.locator = locator;
  }

  /** The covering hierarchy for the field, building it over the reader the first time. */
  public ContractionHierarchy hierarchyFor(IndexReader reader, String graphField) throws IOException {
    return hierarchyFor(reader, graphField, CchCancellation.NONE);
  }

  public ContractionHierarchy hierarchyFor(
      IndexReader reader, String graphField, CchCancellation cancellation) throws IOException {
    // Only segments that carry the source edge field contribute; segments without it are left out
    // of the key.
    String sourceField = GraphEdgeField.sourceField(graphField);
    List<IndexReader.CacheKey> cores = new ArrayList<>();
    List<IndexReader.CacheHelper> helpers = new ArrayList<>();
    for (LeafReaderContext context : reader.leaves()) {
      LeafReader leaf = context.reader();
      if (leaf.getFieldInfos().fieldInfo(sourceField) == null) {
        continue;
      }
      IndexReader.CacheHelper helper = leaf.getCoreCacheHelper();
      if (helper == null) {
        // Nothing to key on, so build without caching.
        builds.increment();
        // The built instance is returned directly, with no entry, reader or files behind it and
        // nothing to release later.
        return buildCovering(reader, graphField, cancellation);
      }
      cores.add(helper.getKey());
      helpers.add(helper);
    }
    // With no contributing segments the key holds an empty list and is still cached per field.
    Key key = new Key(List.copyOf(cores), graphField);
    // The lookup and any build run inside the lock, so concurrent callers wait instead of building
    // the same hierarchy twice, and a hit also refreshes the entry's LRU position.
    synchronized (this) {
      Entry existing = cached.get(key);
      if (existing != null) {
        hits.increment();
        return existing.hierarchy();
      }
      Entry built = persistedOrBuilt(reader, graphField, cancellation);
      cached.put(key, built);
      // Eviction runs after insertion, so the new entry, sitting at the tail, is never the one
      // removed.
      evictWhileOverLimit();
      // Drop the entry as soon as any of the segment cores it was built over closes.
      for (IndexReader.CacheHelper helper : helpers) {
        // Listeners are added only after the entry is stored; if it was already evicted, forget
        // finds nothing and release returns early.
        helper.addClosedListener(closed -> forget(key));
      }
      return built.hierarchy();
    }
  }

  /**
   * A hierarchy already saved in the persistent store for this shape, else a fresh build committed
   * to the store. Without a store or a shape key, falls back to a scratch build under a name this
   * cache deletes on release.
   */
  private Entry persistedOrBuilt(IndexReader reader, String graphField, CchCancellation cancellation)
      throws IOException {
    CchPersistentStore persistent = locator.storeFor(reader);
    // The shape key is computed only when a store exists; it is null when a contributing leaf has
    // no identified segment.
    CchPersistentKey key = persistent == null ? null : CchPersistentKey.shape(reader, graphField, order);
    if (key == null) {
      builds.increment();
      return store(reader, graphField, cancellation);
    }
    // The name comes from the digest, so the same shape always maps to the same store name and a
    // later lookup can find it.
    String name = key.name(namePrefix);
    CchReader found = persistent.open(key, name, false);
    if (found != null) {
      reused.increment();
      return new Entry(found.hierarchy(), found, name, persistent);
    }
    if (!persistent.begin(name)) {
      // The store declined the build; fall back to a scratch build.
      builds.increment();
      return store(reader, graphField, cancellation);
    }
    builds.increment();
    // committed and opened are passed to end, so the store learns how far the build got, on
    // success and on failure alike.
    boolean committed = false;
    CchReader opened = null;
    boolean ok;
    try {
      ContractionHierarchy built = buildCovering(reader, graphField, cancellation);
      CchWriter.writeStructure(persistent.directory(), name, built);
      persistent.commit(key, name, false);
      committed = true;
      // The served hierarchy is the one reopened from the store's files, not the built instance.
      opened = CchReader.openStructure(persistent.directory(), name);
      ok = opened != null;
    } catch (Throwable e) {
      persistent.end(name, opened != null, committed);
      // The exception is rethrown only after end, so a begun name is always reported back to the
      // store.
      throw e;
    }
    persistent.end(name, ok, committed);
    // Reached only when nothing threw; the reader's segment IDs, the key's group and the new name
    // go to collectGarbage.
    persistent.collectGarbage(CchPersistentKey.segmentsOf(reader), key.group(), name);
    return new Entry(opened.hierarchy(), opened, name, persistent);
  }

  /** Evicts least recently used entries beyond {@link #MAX_ENTRIES}. */
  private void evictWhileOverLimit() {
    while (cached.size() > MAX_ENTRIES) {
      // The head of the access-ordered map is the least recently used key.
      Key oldest = cached.keySet().iterator().next();
      release(cached.remove(oldest));
    }
  }

  /**
   * Synchronized because it runs from a segment-core close listener, outside hierarchyFor's lock.
   */
  private synchronized void forget(Key key) {
    release(cached.remove(key));
  }

  private void release(Entry entry) {
    if (entry == null) {
      return;
    }
    // The reader is closed first, so its files are no longer open when they are handed back or
    // deleted.
    IOUtils.closeWhileHandlingException(entry.reader());
    if (entry.store() != null) {
      // Store-backed files belong to the store; just tell it this name is no longer open here.
      entry.store().closed(entry.name());
    } else {
      // A scratch build owns two files, for example prefix_3.cct and prefix_3.cch.
      IOUtils.deleteFilesIgnoringExceptions(directory, entry.name() + ".cct", entry.name() + ".cch");
    }
  }

  private Entry store(IndexReader reader, String graphField, CchCancellation cancellation)
      throws IOException {
    ContractionHierarchy built = buildCovering(reader, graphField, cancellation);
    String name = namePrefix + "_" + names.incrementAndGet();
    CchWriter.writeStructure(directory, name, built);
    // Serve the hierarchy re-opened from the written files, not the built instance.
    CchReader opened = null;
    boolean ok = false;
    try {
      opened = CchReader.openStructure(directory, name);
      Entry entry = new Entry(opened.hierarchy(), opened, name, null);
      ok = true;
      return entry;
    } finally {
      if (!ok) {
        IOUtils.closeWhileHandlingException(opened);
        IOUtils.deleteFilesIgnoringExceptions(directory, name + ".cct", name + ".cch");
      }
    }
  }

  /** The file name behind this cached hierarchy, or {@code null} if it is not cached. */
  synchronized String nameOf(ContractionHierarchy hierarchy) {
    // Compares by identity, so only the exact instance served by hierarchyFor matches; an uncached
    // build returns null.
    for (Entry entry : cached.values()) {
      if (entry.hierarchy() == hierarchy) {
        return entry.name();
      }
    }
    return null;
  }

  @Override
  public void close() throws IOException {
    List<Entry> all;
    synchronized (this) {
      // Entries are copied and the map cleared under the lock, then released outside it so closing
      // readers and deleting files do not hold the monitor; later close listeners find nothing to
      // forget.
      all = new ArrayList<>(cached.values());
      cached.clear();
    }
    for (Entry entry : all) {
      release(entry);
    }
  }

  /**
   * Contracts the whole field under the memory budget.
   *
   * <p>Reserves an up-front estimate before building (edge arrays, topology, and a hierarchy with
   * {@link #FILL_IN_ALLOWANCE} times the estimated edges), then reserves any excess of the measured
   * size of the result. Everything reserved is released once the build returns.
   */
  private ContractionHierarchy buildCovering(
      IndexReader reader, String graphField, CchCancellation cancellation) throws IOException {
    int nodes = reader.maxDoc();
    // One edge per two nodes, at least one: 1000 docs give 500 edges and 2000 shortcuts, while 0
    // or 1 docs give 1 edge and 4 shortcuts.
    int estimatedEdges = Math.max(1, nodes / 2);
    // Clamped to Integer.MAX_VALUE before the cast so a huge estimate does not wrap to a negative
    // int.
    int estimatedShortcuts = (int) Math.min(Integer.MAX_VALUE, estimatedEdges * FILL_IN_ALLOWANCE);
    long upFront =
        CchMemoryAccountant.Sizes.edgeArrays(nodes)
            + CchMemoryAccountant.Sizes.topology(nodes, estimatedEdges)
            + CchMemoryAccountant.Sizes.hierarchy(nodes, estimatedShortcuts);
    // If this reservation throws, the try is never entered and nothing is released.
    accountant.reserve(upFront, "contraction hierarchy for [" + graphField + "]");
    long held = upFront;
    try {
      ContractionHierarchy built =
          CchIndexBuilder.buildHierarchy(reader, graphField, order, true, cancellation);
      // The measured size uses the built hierarchy's node and edge counts, while edge arrays stay
      // sized by maxDoc.
      long actual =
          CchMemoryAccountant.Sizes.edgeArrays(nodes)
              + CchMemoryAccountant.Sizes.topology(built.nodeCount(), built.graph().edgeCount())
              + CchMemoryAccountant.Sizes.hierarchy(built.nodeCount(), built.edgeCount());
      // Only growth beyond the estimate is reserved, and held then equals what finally gets
      // released; an estimate of 10 units measured at 12 reserves 2 more and releases 12.
      if (actual > held) {
        accountant.reserve(
            actual - held, "contraction hierarchy for [" + graphField + "] beyond its allowance");
        held = actual;
      }
      return built;
    } finally {
      accountant.release(held);
    }
  }

  /** How many hierarchies this cache has built. */
  public long buildCount() {
    // Counts uncached builds and scratch fallbacks too, but not hierarchies reopened from the
    // store.
    return builds.sum();
  }

  /** How many builds were avoided because the shape's hierarchy was already on disk. */
  public long reusedCount() {
    return reused.sum();
  }

  /**
   * Lookups answered from an already open cached entry.
   */
  public long hitCount() {
    return hits.sum();
  }

  /**
   * Current number of open entries, at most MAX_ENTRIES once hierarchyFor returns.
   */
  public int size() {
    return cached.size();
  }
}
