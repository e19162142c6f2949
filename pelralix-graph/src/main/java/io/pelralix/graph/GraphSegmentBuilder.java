package io.pelralix.graph;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.NumericDocValues;
import org.apache.lucene.store.Directory;
import org.apache.lucene.util.Bits;

/**
 * Translates a leaf's edge doc values into a {@link GraphSegmentFormat} segment, in
 * either the forward or the reversed direction.
 *
 * <p>{@link GraphSegmentWriter} answers how one segment gets written; this answers where
 * the edges come from: the two doc values fields {@link GraphEdgeField} derives for a
 * graph field, read in lockstep.
 */
public final class GraphSegmentBuilder {

  private GraphSegmentBuilder() {}

  /**
   * Builds a segment for {@code graphField} on the given leaf, forward direction.
   *
   * <p>Equivalent to {@link #build(LeafReader, String, Directory, String, boolean) build(...)}
   * with {@code reversed = false}: {@code source -> target}.
   */
  public static int build(LeafReader leaf, String graphField, Directory directory, String segmentName)
      throws IOException {
    return build(leaf, graphField, directory, segmentName, false);
  }

  /**
   * Builds a segment for {@code graphField} on the given leaf, in one pass.
   *
   * <p>The {@link GraphEdgeField#sourceField(String) .src} side drives the iteration; every
   * document carrying it must also carry {@code .tgt}.
   *
   * <p>When {@code reversed} is {@code false}, the writer sees {@code (source, target)};
   * when {@code true}, it sees {@code (target, source)}.
   *
   * <p>Deleted documents' edges are left out.
   *
   * @return what {@link GraphSegmentWriter#finish} returns
   */
  public static int build(
      LeafReader leaf, String graphField, Directory directory, String segmentName, boolean reversed)
      throws IOException {
    // Lucene returns null for a field absent from this leaf.
    NumericDocValues sourceValues = leaf.getNumericDocValues(GraphEdgeField.sourceField(graphField));
    NumericDocValues targetValues = leaf.getNumericDocValues(GraphEdgeField.targetField(graphField));

    try (GraphSegmentWriter writer = new GraphSegmentWriter(directory, segmentName)) {
      if (sourceValues == null || targetValues == null) {
        // A leaf with no edges of this field still gets an empty segment.
        return writer.finish();
      }

      Bits liveDocs = leaf.getLiveDocs();
      // Iteration follows .src alone. A document with only .tgt is never read.
      for (int doc = sourceValues.nextDoc(); doc != NumericDocValues.NO_MORE_DOCS; doc = sourceValues.nextDoc()) {
        // Null live docs means the leaf has no deletions.
        if (liveDocs != null && !liveDocs.get(doc)) continue;
        // advanceExact needs non-decreasing doc ids, which the ascending .src iteration provides.
        if (!targetValues.advanceExact(doc)) {
          throw new IOException(
              "edge document " + doc + " has a source but no target for field [" + graphField + "]");
        }
        long from = sourceValues.longValue();
        long to = targetValues.longValue();
        if (reversed) {
          // The edge keeps its document id in either direction.
          writer.addEdge(to, from, doc);
        } else {
          writer.addEdge(from, to, doc);
        }
      }
      return writer.finish();
    }
  }

  /**
   * Builds a forward segment for each leaf in {@code reader}, opens them all as a {@link
   * GraphIndex}, and returns it. The caller owns the index and must close it.
   *
   * <p>Segment names are {@code namePrefix_ord}, one per leaf.
   */
  public static GraphIndex buildIndex(
      IndexReader reader, String graphField, Directory directory, String namePrefix) throws IOException {
    List<String> names = new ArrayList<>();
    for (LeafReaderContext ctx : reader.leaves()) {
      // Example: prefix "g" and leaf ord 2 give "g_2".
      String name = namePrefix + '_' + ctx.ord;
      build(ctx.reader(), graphField, directory, name);
      names.add(name);
    }
    // Names follow leaf order, which GraphIndex takes as oldest first when applying tombstones.
    return GraphIndex.open(directory, names);
  }
}
