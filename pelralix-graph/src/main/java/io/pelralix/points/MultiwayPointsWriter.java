package io.pelralix.points;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.LongAdder;

import org.apache.lucene.codecs.CodecUtil;
import org.apache.lucene.codecs.PointsReader;
import org.apache.lucene.codecs.PointsWriter;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.IndexFileNames;
import org.apache.lucene.index.MergeState;
import org.apache.lucene.index.PointValues;
import org.apache.lucene.index.SegmentWriteState;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.util.ArrayUtil;
import org.apache.lucene.util.IOUtils;

/**
 * Writes {@link PointValues} as a multiway KD-tree, one {@link MultiwayTreeWriter} per field.
 *
 * <p>Each segment gets three output files: {@code .mkdm} (metadata), {@code .mkdi} (index)
 * and {@code .mkdd} (data blocks).
 */
final class MultiwayPointsWriter extends PointsWriter {

  private final SegmentWriteState writeState;
  private final int maxPointsInLeafNode;
  private final int fanout;
  private final double maxMBSortInHeap;

  private final IndexOutput metaOut;
  private final IndexOutput indexOut;
  private final IndexOutput dataOut;

  private boolean finished;

  /**
   * Counts how many fields took the sorted-stream merge path, and the last reason a
   * field was routed to the slow rebuild instead.
   */
  static final LongAdder SORTED_MERGES = new LongAdder();
  /**
   * Shared by every writer in the process, overwritten by whichever merge skips last, and never
   * cleared when the fast path is taken.
   */
  static volatile String LAST_SKIP_REASON = "";

  MultiwayPointsWriter(SegmentWriteState writeState, int maxPointsInLeafNode,
                       int fanout, double maxMBSortInHeap) throws IOException {
    this.writeState = writeState;
    this.maxPointsInLeafNode = maxPointsInLeafNode;
    this.fanout = fanout;
    this.maxMBSortInHeap = maxMBSortInHeap;

    boolean success = false;
    IndexOutput meta = null, index = null, data = null;
    try {
      data = createOutput("mkdd", "PelralixMkdData");
      meta = createOutput("mkdm", "PelralixMkdMeta");
      index = createOutput("mkdi", "PelralixMkdIndex");
      success = true;
    } finally {
      // If any header write fails, the outputs already opened are closed here; createOutput has
      // already closed the one that failed.
      if (!success) {
        IOUtils.closeWhileHandlingException(meta, index, data);
      }
    }
    this.dataOut = data;
    this.metaOut = meta;
    this.indexOut = index;
  }

  private IndexOutput createOutput(String extension, String codecName) throws IOException {
    String fileName = IndexFileNames.segmentFileName(
        writeState.segmentInfo.name, writeState.segmentSuffix, extension);
    IndexOutput out = writeState.directory.createOutput(fileName, writeState.context);
    boolean success = false;
    try {
      CodecUtil.writeIndexHeader(out, codecName, 0,
                                 writeState.segmentInfo.getId(), writeState.segmentSuffix);
      success = true;
    } finally {
      if (!success) {
        IOUtils.closeWhileHandlingException(out);
      }
    }
    return out;
  }

  @Override
  public void writeField(FieldInfo fieldInfo, PointsReader reader) throws IOException {
    PointValues values = reader.getValues(fieldInfo.name);
    PointValues.PointTree tree = values.getPointTree();

    // Per-field fanout / leaf-size / dim-weight overrides via FieldInfo attributes.
    MultiwayConfig config = configFor(fieldInfo);

    try (MultiwayTreeWriter bufferedWriter = new MultiwayTreeWriter(
        writeState.segmentInfo.maxDoc(), writeState.directory, writeState.segmentInfo.name,
        config, maxMBSortInHeap, tree.size(), dimWeightsFor(fieldInfo, config))) {

      // Collect all points via visitDocValues, which gives docID + packedValue for each
      // leaf point.
      tree.visitDocValues(new PointValues.IntersectVisitor() {
        @Override
        public void visit(int docID) {
          throw new IllegalStateException("docID-only visit is not expected while rewriting points");
        }

        @Override
        public void visit(int docID, byte[] packedValue) throws IOException {
          bufferedWriter.add(packedValue, docID);
        }

        @Override
        public PointValues.Relation compare(byte[] minPackedValue, byte[] maxPackedValue) {
          // Reporting every cell as crossing makes the tree visit each point with its packed
          // value; an inside-query answer would allow docID-only visits, which throw above.
          return PointValues.Relation.CELL_CROSSES_QUERY;
        }
      });

      FieldMeta fieldMeta = bufferedWriter.finish(indexOut, dataOut);
      // A null meta writes nothing for the field, not even its number, so the reader sees no entry
      // for it.
      if (fieldMeta != null) {
        // The field number precedes each meta record; finish ends the sequence with -1.
        metaOut.writeInt(fieldInfo.number);
        fieldMeta.write(metaOut);
      }
    }
  }

  // ---------- merge fast path --------------------------------------------------

  @Override
  protected void mergeOneField(MergeState mergeState, FieldInfo fieldInfo) throws IOException {
    mergeField(mergeState, fieldInfo);
  }

  /**
   * When every source carrying the field is one of our own {@link MultiwayPointValues}
   * with a single dimension, the field is built from a sorted stream over the sources.
   * Anything else falls back to Lucene's rebuild via {@link PointsWriter#mergeOneField}.
   */
  void mergeField(MergeState mergeState, FieldInfo fieldInfo) throws IOException {
    if (canMergeSorted(mergeState, fieldInfo) == false) {
      super.mergeOneField(mergeState, fieldInfo);
      return;
    }
    SORTED_MERGES.increment();

    MultiwayConfig config = configFor(fieldInfo);

    // Upper-bound the point count for sizing; deleted docs make the real total smaller.
    long pointCount = 0;
    for (int i = 0; i < mergeState.pointsReaders.length; i++) {
      if (mergeState.pointsReaders[i] == null) {
        continue;
      }
      FieldInfo fi = mergeState.fieldInfos[i].fieldInfo(fieldInfo.name);
      if (fi == null || fi.getPointDimensionCount() == 0) {
        continue;
      }
      PointValues pv = mergeState.pointsReaders[i].getValues(fieldInfo.name);
      if (pv != null) {
        pointCount += pv.size();
      }
    }

    try (MultiwayTreeWriter bufferedWriter = new MultiwayTreeWriter(
        writeState.segmentInfo.maxDoc(), writeState.directory, writeState.segmentInfo.name,
        config, maxMBSortInHeap, pointCount, dimWeightsFor(fieldInfo, config))) {

      MkdSortedMergeStream stream = new MkdSortedMergeStream(
          mergeState, fieldInfo.name,
          ArrayUtil.getUnsignedComparator(config.bytesPerDim()),
          config.packedBytesLength());

      FieldMeta fieldMeta = bufferedWriter.finishFromSortedStream(indexOut, dataOut, stream);
      if (fieldMeta != null) {
        metaOut.writeInt(fieldInfo.number);
        fieldMeta.write(metaOut);
      }
    }
  }

  /**
   * The sorted-stream path is valid when (a) the field is 1-D and (b) every source
   * carrying the field has the same shape and is ours. A source that doesn't carry the
   * field contributes nothing, so it doesn't block the fast path.
   */
  private boolean canMergeSorted(MergeState mergeState, FieldInfo fieldInfo) throws IOException {
    if (fieldInfo.getPointDimensionCount() != 1 || fieldInfo.getPointIndexDimensionCount() != 1) {
      LAST_SKIP_REASON = "dims=" + fieldInfo.getPointDimensionCount() + "/" + fieldInfo.getPointIndexDimensionCount();
      return false;
    }
    boolean anySource = false;
    for (int i = 0; i < mergeState.pointsReaders.length; i++) {
      if (mergeState.pointsReaders[i] == null) {
        continue;
      }
      FieldInfo fi = mergeState.fieldInfos[i].fieldInfo(fieldInfo.name);
      if (fi == null || fi.getPointDimensionCount() == 0) {
        continue; // source doesn't carry the field
      }
      // All carrying sources must share the target's shape.
      if (fi.getPointDimensionCount() != 1
          || fi.getPointIndexDimensionCount() != 1
          || fi.getPointNumBytes() != fieldInfo.getPointNumBytes()) {
        // A shape mismatch falls back without updating LAST_SKIP_REASON.
        return false;
      }
      PointValues pv = mergeState.pointsReaders[i].getValues(fieldInfo.name);
      // A source whose field info has dimensions but returns no values contributes nothing and
      // does not block the fast path.
      if (pv == null) {
        continue;
      }
      if ((pv instanceof MultiwayPointValues) == false) {
        LAST_SKIP_REASON = "not MultiwayPointValues: " + pv.getClass().getName();
        return false;
      }
      anySource = true;
    }
    // With no carrying source the field falls back to the rebuild path instead of writing an empty
    // tree.
    if (anySource == false) {
      LAST_SKIP_REASON = "no sources carried the field";
    }
    return anySource;
  }

  private MultiwayConfig configFor(FieldInfo fieldInfo) {
    int leafSize = maxPointsInLeafNode;
    int fanoutToUse = fanout;

    String lp = fieldInfo.getAttribute("pelralix.points.maxPointsInLeaf");
    if (lp != null) {
      leafSize = Integer.parseInt(lp);
    }
    String fp = fieldInfo.getAttribute("pelralix.points.fanout");
    if (fp != null) {
      fanoutToUse = Integer.parseInt(fp);
    } else if (fanout == 16) {
      // Per-field default: only when no override at either level.
      fanoutToUse = MultiwayConfig.defaultFanoutFor(fieldInfo.getPointIndexDimensionCount());
    }

    return new MultiwayConfig(
        fieldInfo.getPointDimensionCount(), fieldInfo.getPointIndexDimensionCount(),
        fieldInfo.getPointNumBytes(), leafSize, fanoutToUse);
  }

  /** Parse "pelralix.points.dimWeights" attribute (comma-separated floats per index dim).
   *  Returns null when unset or empty. Non-positive or non-finite values keep the
   *  weight 1.0. */
  private static double[] dimWeightsFor(FieldInfo fieldInfo, MultiwayConfig config) {
    String w = fieldInfo.getAttribute("pelralix.points.dimWeights");
    if (w == null || w.isEmpty()) {
      return null;
    }
    String[] parts = w.split(",");
    double[] weights = new double[config.numIndexDims()];
    Arrays.fill(weights, 1.0);
    // Extra entries beyond the index dimension count are ignored, and missing ones keep 1.0. For
    // example, "2.5, -1" with three index dims gives [2.5, 1.0, 1.0]. An empty entry makes
    // parseDouble throw.
    for (int i = 0; i < Math.min(parts.length, weights.length); i++) {
      double v = Double.parseDouble(parts[i].trim());
      // NaN fails v > 0, and infinities fail isFinite, so both keep the default weight.
      if (v > 0 && Double.isFinite(v)) {
        weights[i] = v;
      }
    }
    return weights;
  }

  @Override
  public void finish() throws IOException {
    if (finished) {
      // A second finish would append another sentinel and footers after the first ones.
      throw new IllegalStateException("already finished");
    }
    finished = true;
    // Sentinel field number = -1 terminates the per-field stream in the reader.
    metaOut.writeInt(-1);
    CodecUtil.writeFooter(metaOut);
    CodecUtil.writeFooter(indexOut);
    CodecUtil.writeFooter(dataOut);
  }

  @Override
  public void close() throws IOException {
    // Closes all three outputs even if one close throws, then rethrows the first failure.
    IOUtils.close(metaOut, indexOut, dataOut);
  }
}
