package io.pelralix.graph;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.store.Directory;

/**
 * Rewrites several immutable {@link GraphSegmentReader}s into one clean {@link
 * GraphSegmentWriter} segment, so the adjacency arrays stay large and contiguous.
 *
 * <p>Semantics when folding segments {@code [0 .. n-1]} (oldest first):
 * <ul>
 *   <li>An edge survives unless any <em>later</em> segment has a tombstone for the same
 *       {@code (source, target)} pair.
 *   <li>Tombstones of all folded segments are carried forward unless the merge includes the
 *       oldest segment.
 *   <li>A node with no surviving edges is dropped from the node list and gets a new,
 *       denser ordinal.
 * </ul>
 */
public final class GraphSegmentMerger {

  private GraphSegmentMerger() {}

  /**
   * Merges {@code sources} (oldest first) into a new segment {@code segmentName}.
   *
   * @param directory where to write the merged segment
   * @param segmentName name for the merged segment
   * @param sources the segments to fold, oldest first
   * @return the number of nodes in the merged segment
   */
  public static int merge(Directory directory, String segmentName, List<GraphSegmentReader> sources)
      throws IOException {
    return merge(directory, segmentName, sources, false);
  }

  /**
   * Overload for merges that may include the oldest segment: when {@code includesOldestSegment} is
   * true there is no older segment a tombstone could still mask, so tombstones are not carried.
   */
  public static int merge(
      Directory directory,
      String segmentName,
      List<GraphSegmentReader> sources,
      boolean includesOldestSegment)
      throws IOException {
    try (GraphSegmentWriter writer = new GraphSegmentWriter(directory, segmentName)) {
      for (int i = 0; i < sources.size(); i++) {
        GraphSegmentReader src = sources.get(i);
        for (int node = 0; node < src.numNodes(); node++) {
          long sourceId = src.nodeId(node);
          int end = src.end(node);
          for (int e = src.begin(node); e < end; e++) {
            // Neighbors are per-segment ordinals. They are mapped back to real ids because the
            // ordinals of different segments do not line up.
            long targetId = src.nodeId(src.neighbor(e));
            // Only later segments are checked, so the newest segment's edges are always kept. With
            // sources [A, B, C], an edge of A is dropped if B or C tombstones it.
            if (deletedLater(sources, i, sourceId, targetId) == false) {
              writer.addEdge(sourceId, targetId, src.docId(e));
            }
          }
        }
      }
      if (includesOldestSegment == false) {
        // every tombstone is carried forward so it still masks edges in older, unmerged segments
        for (GraphSegmentReader src : sources) {
          for (int i = 0; i < src.numDeleted(); i++) {
            writer.deleteEdge(src.deletedSource(i), src.deletedTarget(i));
          }
        }
      }
      // If finish throws, the writer deletes its partial files and this returns nothing.
      return writer.finish();
    }
  }

  private static boolean deletedLater(
      List<GraphSegmentReader> sources, int index, long source, long target) {
    // The scan starts past index, so a tombstone never masks edges of its own segment or an older
    // folded one.
    for (int j = index + 1; j < sources.size(); j++) {
      if (sources.get(j).isDeleted(source, target)) {
        return true;
      }
    }
    return false;
  }
}
