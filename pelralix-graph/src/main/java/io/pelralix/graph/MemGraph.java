package io.pelralix.graph;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.store.Directory;

/**
 * Heap-backed in-memory overlay of pending graph mutations, drained into one disk segment by
 * {@link #flush}.
 *
 * <p>Not thread-safe. Edges here are <em>real-id</em> pairs, exactly the units {@link
 * GraphSegmentWriter} consumes, so {@link #flush} maps 1:1 onto one segment.
 */
public final class MemGraph {

  /** source real id -> live targets (in insert order) */
  private final Map<Long, List<Long>> adjacency = new HashMap<>();

  /** source real id -> tombstoned targets, in insertion order (deterministic flush). */
  private final Map<Long, Set<Long>> deleted = new LinkedHashMap<>();

  private int deletedCount;
  private int edgeCount;

  /** Adds a live forward edge and registers both endpoints as nodes. */
  public void addEdge(long source, long target) {
    // Targets are kept in a list, so a repeated add keeps both copies and both are flushed.
    adjacency.computeIfAbsent(source, n -> new ArrayList<>()).add(target);
    // ensure the target is also a known node even if it has no out-edges of its own
    adjacency.computeIfAbsent(target, n -> new ArrayList<>());
    edgeCount++;
  }

  /** Tombstones {@code (source, target)} here AND drops any matching pending add, so the newest
   * state is "edge is gone". */
  public void deleteEdge(long source, long target) {
    List<Long> targets = adjacency.get(source);
    if (targets != null) {
      int before = targets.size();
      // Removes every copy of the pair and lowers edgeCount by the number removed.
      targets.removeIf(t -> t == target);
      edgeCount -= (before - targets.size());
    }
    // Tombstones are kept in a set, so a repeated tombstone for the same pair is counted once.
    if (deleted.computeIfAbsent(source, s -> new LinkedHashSet<>()).add(target)) {
      deletedCount++;
    }
  }

  public int edgeCount() {
    return edgeCount;
  }

  public int deletedCount() {
    return deletedCount;
  }

  public boolean isEmpty() {
    // Nodes with empty lists may still exist. Empty here means there is nothing to flush.
    return edgeCount == 0 && deletedCount == 0;
  }

  /** Live out-neighbours of {@code nodeId}. Empty if unknown. */
  public List<Long> neighbors(long nodeId) {
    return adjacency.getOrDefault(nodeId, List.of());
  }

  /** {@code true} iff the forward edge {@code (source, target)} is tombstoned in the memgraph. */
  public boolean isDeleted(long source, long target) {
    Set<Long> d = deleted.get(source);
    return d != null && d.contains(target);
  }

  /**
   * Drains the memgraph into one immutable {@link GraphSegmentWriter} segment and clears it. A
   * forward edge added then deleted within this batch was already removed by {@link #deleteEdge},
   * and its tombstone is written. Duplicate edges are written as-is.
   *
   * @return the flushed segment's node count.
   */
  public int flush(Directory directory, String segmentName) throws IOException {
    try (GraphSegmentWriter writer = new GraphSegmentWriter(directory, segmentName)) {
      // HashMap iteration order decides the order edges reach the writer. The writer sorts node
      // ids, and each source's edges keep their list order.
      for (Map.Entry<Long, List<Long>> e : adjacency.entrySet()) {
        for (long target : e.getValue()) {
          writer.addEdge(e.getKey(), target);
        }
      }
      for (Map.Entry<Long, Set<Long>> e : deleted.entrySet()) {
        for (long target : e.getValue()) {
          writer.deleteEdge(e.getKey(), target);
        }
      }
      int nodes = writer.finish();
      // State is cleared only after finish succeeded. If finish throws, pending mutations stay for
      // another attempt.
      adjacency.clear();
      deleted.clear();
      edgeCount = 0;
      deletedCount = 0;
      return nodes;
    }
  }

  /** All distinct node ids the memgraph has seen. */
  public Set<Long> nodes() {
    // Returns a copy, so callers cannot change the key set. It includes targets, and sources whose
    // edges were all deleted.
    return new HashSet<>(adjacency.keySet());
  }
}
