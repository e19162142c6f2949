package io.pelralix.graph;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.lucene.store.Directory;
import org.apache.lucene.util.IOUtils;

/**
 * One logical graph over its buffered edges, its segments, and their tombstones.
 *
 * <p>An edge read from a segment survives only when no newer segment and not the
 * buffer marks it deleted; an edge added again in a segment newer than the deletion
 * is reported from that newer segment.
 */
public final class GraphIndex implements Closeable {

  private final MemGraph buffer;
  /**
   * Order matters: deletedAfter lets only later segments and the buffer hide an edge.
   */
  private final List<GraphSegmentReader> segments; // oldest first
  private final boolean ownsSegments;

  public GraphIndex(MemGraph buffer, List<GraphSegmentReader> segments) {
    this(buffer, segments, true);
  }

  /**
   * Wraps segments the caller opened and keeps owning: {@link #close} leaves them open.
   */
  public static GraphIndex borrowing(MemGraph buffer, List<GraphSegmentReader> segments) {
    return new GraphIndex(buffer, segments, false);
  }

  private GraphIndex(MemGraph buffer, List<GraphSegmentReader> segments, boolean ownsSegments) {
    this.buffer = buffer;
    // Only the list is copied; the readers are shared. A null element is rejected by List.copyOf.
    this.segments = List.copyOf(segments);
    this.ownsSegments = ownsSegments;
  }

  /**
   * Live neighbors of a node: the union of buffer and segments, minus anything
   * deleted by a newer source. Order is segments oldest-to-newest, then the buffer.
   */
  public List<Long> neighbors(long source) throws IOException {
    List<Long> out = new ArrayList<>();
    for (int i = 0; i < segments.size(); i++) {
      GraphSegmentReader seg = segments.get(i);
      int node = seg.ordinal(source);
      if (node < 0) continue;
      int end = seg.end(node);
      for (int e = seg.begin(node); e < end; e++) {
        long target = seg.nodeId(seg.neighbor(e));
        // Example: an edge in segment 0 with a tombstone in segment 1 is hidden. If segment 2 adds
        // it again, segment 2 reports it.
        if (!deletedAfter(i, source, target)) out.add(target);
      }
    }
    // Buffer edges are appended unfiltered. An edge found in several sources, none deleting it,
    // appears once per source.
    out.addAll(buffer.neighbors(source));
    return out;
  }

  private boolean deletedAfter(int segmentIndex, long source, long target) {
    for (int j = segmentIndex + 1; j < segments.size(); j++) {
      if (segments.get(j).isDeleted(source, target)) return true;
    }
    return buffer.isDeleted(source, target);
  }

  /** Breadth-first reachability within {@code hops}, the start included. */
  public Set<Long> reachable(long start, int hops) throws IOException {
    Set<Long> seen = new HashSet<>();
    seen.add(start);
    Deque<Long> frontier = new ArrayDeque<>();
    frontier.add(start);
    // hops of 0 returns only the start.
    for (int hop = 0; hop < hops && !frontier.isEmpty(); hop++) {
      Deque<Long> next = new ArrayDeque<>();
      for (long node : frontier) {
        for (long neighbor : neighbors(node)) {
          if (seen.add(neighbor)) next.add(neighbor);
        }
      }
      frontier = next;
    }
    return seen;
  }

  /**
   * As {@link #reachable(long, int)}, but gathering at most {@code maxNodes} nodes.
   *
   * @param truncated set to whether the bound was the reason the walk stopped
   */
  public Set<Long> reachable(long start, int hops, int maxNodes, boolean[] truncated)
      throws IOException {
    Set<Long> seen = new HashSet<>();
    seen.add(start);
    // Covers maxNodes of 0 or 1. truncated is only ever set to true on these paths and never
    // cleared, so the caller must pass it false.
    if (seen.size() >= maxNodes) {
      // Only a start with neighbours within reach counts as cut short; a leaf at the bound, or a
      // walk of zero hops, is complete.
      truncated[0] = hops > 0 && !neighbors(start).isEmpty();
      return seen;
    }
    Deque<Long> frontier = new ArrayDeque<>();
    frontier.add(start);
    for (int hop = 0; hop < hops && !frontier.isEmpty(); hop++) {
      Deque<Long> next = new ArrayDeque<>();
      for (long node : frontier) {
        for (long neighbor : neighbors(node)) {
          if (seen.add(neighbor)) {
            if (seen.size() > maxNodes) {
              // Over the bound: drop the node just added and report the truncation.
              seen.remove(neighbor);
              truncated[0] = true;
              return seen;
            }
            next.add(neighbor);
          }
        }
      }
      frontier = next;
    }
    return seen;
  }

  public int segmentCount() {
    return segments.size();
  }

  @Override
  public void close() throws IOException {
    // Lucene's IOUtils.close closes every reader, then rethrows the first failure.
    if (ownsSegments) IOUtils.close(segments);
  }

  /** Opens every named segment over an empty buffer. */
  public static GraphIndex open(Directory directory, List<String> segmentNames) throws IOException {
    List<GraphSegmentReader> readers = new ArrayList<>(segmentNames.size());
    // If a later segment fails to open, the readers already opened are closed before the exception
    // leaves.
    boolean ok = false;
    try {
      for (String name : segmentNames) {
        readers.add(new GraphSegmentReader(directory, name));
      }
      ok = true;
      return new GraphIndex(new MemGraph(), readers);
    } finally {
      if (!ok) IOUtils.closeWhileHandlingException(readers);
    }
  }
}
