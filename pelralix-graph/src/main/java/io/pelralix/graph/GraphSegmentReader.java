package io.pelralix.graph;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;

import org.apache.lucene.codecs.CodecUtil;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.RandomAccessInput;
import org.apache.lucene.util.IOUtils;

/**
 * Immutable, read-only view of one graph segment. Opening loads the node id array and tombstones
 * into memory; offsets, edges and doc ids are read through random-access slices of the adjacency
 * file.
 *
 * <p>Ordinals form the contiguous range {@code [0, numNodes)}; id to ordinal translation is a
 * binary search over the sorted ids.
 */
public final class GraphSegmentReader implements Closeable {

  private final IndexInput metaIn;
  private final IndexInput idsIn;
  private final IndexInput adjacencyIn;
  private final IndexInput tombstonesIn;

  private final long[] nodeIds;
  private final RandomAccessInput offsets;
  private final RandomAccessInput edges;
  private final RandomAccessInput docIds; // parallel to edges; null when the segment has no doc ids
  private final int numNodes;
  private final int numEdges;

  private final long[] tombstones; // sorted (source,target) long pairs

  public GraphSegmentReader(Directory directory, String segmentName) throws IOException {
    IndexInput meta = null;
    IndexInput ids = null;
    IndexInput adjacency = null;
    IndexInput tombs = null;
    boolean ok = false;
    try {
      meta = open(directory, segmentName, GraphSegmentWriter.META_EXTENSION, GraphSegmentWriter.META_CODEC);
      ids = open(directory, segmentName, GraphSegmentWriter.IDS_EXTENSION, GraphSegmentWriter.IDS_CODEC);
      int[] adjVersion = new int[1];
      adjacency =
          open(
              directory,
              segmentName,
              GraphSegmentWriter.ADJ_EXTENSION,
              GraphSegmentWriter.ADJ_CODEC,
              adjVersion);
      tombs =
          open(
              directory,
              segmentName,
              GraphSegmentWriter.TOMB_EXTENSION,
              GraphSegmentWriter.TOMB_CODEC);

      // Counts are read in the order the writer wrote them: nodes, edges, then tombstones.
      this.numNodes = meta.readVInt();
      this.numEdges = meta.readVInt();
      int numDeleted = meta.readVInt();
      if (numDeleted < 0) {
        throw new IOException("corrupt graph segment: numDeleted=" + numDeleted + " in " + meta);
      }
      // cheap structural sanity now (full data integrity = checkIntegrity via CodecUtil.checksumEntireFile)
      if (numNodes < 0 || numEdges < 0) {
        throw new IOException(
            "corrupt graph segment: numNodes=" + numNodes + " numEdges=" + numEdges + " in " + meta);
      }
      this.nodeIds = new long[numNodes];
      long idsStart = ids.getFilePointer();
      for (int i = 0; i < numNodes; i++) {
        nodeIds[i] = ids.readLong();
        // binary search relies on strict ascent; a corrupt array would silently mis-resolve ids
        if (i > 0 && nodeIds[i] <= nodeIds[i - 1]) {
          throw new IOException(
              "corrupt graph segment: node ids are not ascending at ordinal " + i + " in " + ids);
        }
      }
      assert ids.getFilePointer() == idsStart + (long) numNodes * Long.BYTES;

      // version 1 carries a presence byte + a parallel doc-id array; version 0 is adjacency only
      boolean hasDocIds = adjVersion[0] >= 1 && adjacency.readByte() != 0;
      long adjStart = adjacency.getFilePointer();
      // Slices lie back to back: offsets, target ordinals, then doc ids. With 3 nodes and 5 edges,
      // offsets take 16 bytes at adjStart, targets take 20 bytes from adjStart + 16, and doc ids
      // start at adjStart + 36.
      long offsetsBytes = (numNodes + 1) * (long) Integer.BYTES;
      this.offsets = adjacency.randomAccessSlice(adjStart, offsetsBytes);
      this.edges =
          adjacency.randomAccessSlice(adjStart + offsetsBytes, (long) numEdges * Integer.BYTES);
      this.docIds =
          hasDocIds
              ? adjacency.randomAccessSlice(
                  adjStart + offsetsBytes + (long) numEdges * Integer.BYTES,
                  (long) numEdges * Integer.BYTES)
              : null;

      // Pair i is flattened to slots 2i (source) and 2i + 1 (target). isDeleted relies on the
      // pairs staying in the writer's sorted order.
      this.tombstones = new long[numDeleted * 2];
      for (int i = 0; i < numDeleted; i++) {
        tombstones[i * 2] = tombs.readLong();
        tombstones[i * 2 + 1] = tombs.readLong();
      }
      // Fields are set only after every read succeeded. Until ok is true, the finally block closes
      // all four inputs and skips those never opened.
      this.metaIn = meta;
      this.idsIn = ids;
      this.adjacencyIn = adjacency;
      this.tombstonesIn = tombs;
      ok = true;
    } finally {
      if (ok == false) {
        IOUtils.closeWhileHandlingException(meta, ids, adjacency, tombs);
      }
    }
  }

  private static IndexInput open(
      Directory directory, String segmentName, String extension, String codec) throws IOException {
    return open(directory, segmentName, extension, codec, new int[1]);
  }

  /** Opens an index file and checks its header, reporting the version found in {@code version[0]}. */
  private static IndexInput open(
      Directory directory, String segmentName, String extension, String codec, int[] version)
      throws IOException {
    IndexInput in = directory.openInput(segmentName + "." + extension, IOContext.DEFAULT);
    boolean ok = false;
    try {
      // Throws if the codec name differs or the version lies outside [VERSION_START,
      // VERSION_CURRENT]. The version found is handed back to the caller.
      version[0] = CodecUtil.checkHeader(in, codec, GraphSegmentWriter.VERSION_START, GraphSegmentWriter.VERSION_CURRENT);
      ok = true;
    } finally {
      if (ok == false) {
        IOUtils.closeWhileHandlingException(in);
      }
    }
    return in;
  }

  /** {@code true} iff this segment carries edge provenance (doc ids). */
  public boolean hasDocIds() {
    return docIds != null;
  }

  /**
   * The doc id that produced physical edge {@code edgeIndex}, or -1 if this segment has no
   * provenance or the edge has none.
   */
  public int docId(int edgeIndex) throws IOException {
    // A segment without the array and an edge stored with NO_DOC both yield -1.
    return docIds == null ? -1 : docIds.readInt((long) edgeIndex * Integer.BYTES);
  }

  public int numNodes() {
    return numNodes;
  }

  public int numEdges() {
    return numEdges;
  }

  /** The real id of the node at this ordinal. */
  public long nodeId(int ordinal) {
    return nodeIds[ordinal];
  }

  /** The ordinal of {@code nodeId}, or -1 if it is not in this segment. Binary search over the sorted ids. */
  public int ordinal(long nodeId) {
    int pos = Arrays.binarySearch(nodeIds, nodeId);
    // binarySearch returns a negative insertion point when the id is absent; every such value
    // collapses to -1.
    return pos < 0 ? -1 : pos;
  }

  /** Start (inclusive) of the forward-edge range for the node at this ordinal. */
  public int begin(int ordinal) throws IOException {
    // Node o owns edges [offsets[o], offsets[o+1]), and equal values mean no out-edges. ordinal
    // must lie in [0, numNodes).
    return offsets.readInt((long) ordinal * Integer.BYTES);
  }

  /** End (exclusive) of the forward-edge range for the node at this ordinal. */
  public int end(int ordinal) throws IOException {
    return offsets.readInt((long) (ordinal + 1) * Integer.BYTES);
  }

  /** The target ordinal of the forward edge at physical index {@code edgeIndex}. */
  public int neighbor(int edgeIndex) throws IOException {
    return edges.readInt((long) edgeIndex * Integer.BYTES);
  }

  public int numDeleted() {
    return tombstones.length / 2;
  }

  /** True iff the forward edge {@code (source, target)} has been retracted in this segment. */
  public boolean isDeleted(long source, long target) {
    int lo = 0;
    // hi counts pairs, not longs. With no tombstones it is -1 and the loop never runs.
    int hi = tombstones.length / 2 - 1;
    while (lo <= hi) {
      // The unsigned shift keeps the midpoint correct even if lo + hi exceeds Integer.MAX_VALUE.
      int mid = (lo + hi) >>> 1;
      long ms = tombstones[mid * 2];
      long mt = tombstones[mid * 2 + 1];
      // Compares source first, then target, the same order the writer sorted by.
      int cmp = (ms != source) ? Long.compare(ms, source) : Long.compare(mt, target);
      if (cmp < 0) {
        lo = mid + 1;
      } else if (cmp > 0) {
        hi = mid - 1;
      } else {
        return true;
      }
    }
    return false;
  }

  public long deletedSource(int index) {
    return tombstones[index * 2];
  }

  public long deletedTarget(int index) {
    return tombstones[index * 2 + 1];
  }

  /**
   * Full-file checksum of every sub-file (catches corruption in the adjacency arrays, not just
   * structure).
   */
  public void checkIntegrity() throws IOException {
    // Reads each file end to end, so the cost grows with segment size. Throws on a checksum
    // mismatch.
    CodecUtil.checksumEntireFile(metaIn);
    CodecUtil.checksumEntireFile(idsIn);
    CodecUtil.checksumEntireFile(adjacencyIn);
    CodecUtil.checksumEntireFile(tombstonesIn);
  }

  @Override
  public void close() throws IOException {
    IOUtils.close(metaIn, idsIn, adjacencyIn, tombstonesIn);
  }
}
