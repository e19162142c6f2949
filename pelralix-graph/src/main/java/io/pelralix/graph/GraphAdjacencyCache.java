package io.pelralix.graph;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.store.Directory;
import org.apache.lucene.util.IOUtils;

/**
 * A cache of {@link GraphSegmentBuilder#build} output keyed by
 * {@link IndexReader.CacheKey}, so a per-leaf adjacency build only pays its cost once.
 *
 * <p><b>Lifecycle.</b> {@link #adjacencyFor} registers a closed listener on each
 * newly-built leaf's {@link IndexReader.CacheHelper}. When the leaf closes, the listener
 * evicts and closes the cached reader and deletes its segment files from the backing
 * directory.
 *
 * <p><b>Reverse direction.</b> {@link #reverseAdjacencyFor} builds the reversed
 * adjacency. The cache holds forward and reverse readers for the same
 * {@code (leaf, graphField)} under separate keys.
 *
 * <p><b>Thread safety.</b> Reads are lock-free on a {@link ConcurrentHashMap}; builds
 * serialize on the cache's monitor, and a thread that waited re-checks the map and
 * reuses a reader another thread just built.
 *
 * <p><b>Lifetime.</b> The cache owns the readers it materialises and closes them on
 * {@link #close}.
 */
public final class GraphAdjacencyCache implements Closeable {

  /** Composite cache key: leaf identity, graph field name, and which direction was built. */
  private record Key(IndexReader.CacheKey reader, String graphField, boolean reversed) {}

  private final Directory directory;
  private final String namePrefix;
  private final Map<Key, Entry> cached = new ConcurrentHashMap<>();
  /**
   * Plain list, touched only under the monitor, both here and in close.
   */
  private final List<Entry> unkeyed = new ArrayList<>();
  private final LongAdder builds = new LongAdder();
  private final LongAdder hits = new LongAdder();
  private final AtomicLong names = new AtomicLong();

  /**
   * Bundles a {@link GraphSegmentReader} with the segment name it was opened from so
   * {@link #release} can delete the on-disk files alongside the reader.
   */
  private record Entry(GraphSegmentReader adjacency, String segmentName) {}

  public GraphAdjacencyCache(Directory directory, String namePrefix) {
    this.directory = directory;
    this.namePrefix = namePrefix;
  }

  /**
   * The forward adjacency for {@code leaf}'s edges on {@code graphField}, building it
   * on first acquire and hitting the cache thereafter. The edge fields are whatever
   * {@link GraphEdgeField} derived for {@code graphField}. The returned
   * {@link GraphSegmentReader} is cache-owned.
   */
  public GraphSegmentReader adjacencyFor(LeafReader leaf, String graphField) throws IOException {
    return adjacencyFor(leaf, graphField, false);
  }

  /**
   * The reverse adjacency for {@code leaf}'s edges on {@code graphField}, stored in the
   * same cache as {@link #adjacencyFor} but under a different key.
   */
  public GraphSegmentReader reverseAdjacencyFor(LeafReader leaf, String graphField)
      throws IOException {
    return adjacencyFor(leaf, graphField, true);
  }

  private GraphSegmentReader adjacencyFor(LeafReader leaf, String graphField, boolean reversed)
      throws IOException {
    IndexReader.CacheHelper helper = leaf.getReaderCacheHelper();
    if (helper == null) {
      // No CacheHelper - the leaf doesn't expose a stable cache key. Fall back to a
      // one-shot build (no caching) so callers still get correct adjacency; the
      // resulting reader is tracked by the cache and closed with it.
      builds.increment();
      // Every call without a cache key builds again. The counter gives each build its own name so
      // their files never collide.
      synchronized (this) {
        Entry entry = build(leaf, graphField,
            namePrefix + (reversed ? "_rev" : "") + "_unkeyed_" + names.incrementAndGet(), reversed);
        unkeyed.add(entry);
        return entry.adjacency();
      }
    }
    Key key = new Key(helper.getKey(), graphField, reversed);
    // Lock-free fast path. Only a miss takes the monitor.
    Entry existing = cached.get(key);
    if (existing != null) {
      hits.increment();
      return existing.adjacency();
    }
    synchronized (this) {
      // Re-check under the monitor in case another thread just built it.
      existing = cached.get(key);
      if (existing != null) {
        hits.increment();
        return existing.adjacency();
      }
      builds.increment();
      // The counter keeps names unique even when hash codes collide, or when a key is rebuilt
      // after its entry was released.
      String segName = namePrefix + (reversed ? "_rev" : "") + "_" + key.reader().hashCode() + "_"
          + names.incrementAndGet();
      Entry built = build(leaf, graphField, segName, reversed);
      cached.put(key, built);
      // The listener rebuilds the key from the closed reader's cache key. If close already cleared
      // the map, remove yields null and release does nothing.
      helper.addClosedListener(closed -> release(cached.remove(new Key(closed, graphField, reversed))));
      return built.adjacency();
    }
  }

  private Entry build(LeafReader leaf, String graphField, String segmentName, boolean reversed)
      throws IOException {
    GraphSegmentBuilder.build(leaf, graphField, directory, segmentName, reversed);
    return new Entry(new GraphSegmentReader(directory, segmentName), segmentName);
  }

  private void release(Entry entry) {
    if (entry == null) return;
    // The reader closes before its files are deleted. Failures are swallowed so one bad entry
    // cannot stop the rest of close.
    IOUtils.closeWhileHandlingException(entry.adjacency());
    IOUtils.deleteFilesIgnoringExceptions(directory,
        GraphSegmentFormat.fileNames(entry.segmentName()));
  }

  /** Forward adjacency for every leaf in {@code reader}. */
  public List<GraphSegmentReader> adjacencyFor(IndexReader reader, String graphField)
      throws IOException {
    List<GraphSegmentReader> result = new ArrayList<>(reader.leaves().size());
    for (LeafReaderContext ctx : reader.leaves()) {
      result.add(adjacencyFor(ctx.reader(), graphField));
    }
    return result;
  }

  /** Reverse adjacency for every leaf in {@code reader}. */
  public List<GraphSegmentReader> reverseAdjacencyFor(IndexReader reader, String graphField)
      throws IOException {
    List<GraphSegmentReader> all = new ArrayList<>();
    for (LeafReaderContext ctx : reader.leaves()) {
      all.add(reverseAdjacencyFor(ctx.reader(), graphField));
    }
    return all;
  }

  /** Builds started since construction, for load signals. */
  public long buildCount() {
    return builds.sum();
  }

  /** Cache hits, for load signals. */
  public long hitCount() {
    return hits.sum();
  }

  /** Number of keyed entries, for memory pressure signals. */
  public int size() {
    return cached.size();
  }

  @Override
  public void close() throws IOException {
    List<Entry> all;
    // The map and list are emptied under the monitor. The files are released afterwards, outside
    // it.
    synchronized (this) {
      all = new ArrayList<>(cached.values());
      all.addAll(unkeyed);
      cached.clear();
      unkeyed.clear();
    }
    for (Entry entry : all) {
      release(entry);
    }
  }
}
