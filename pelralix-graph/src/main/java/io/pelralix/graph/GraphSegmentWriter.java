package io.pelralix.graph;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;

import org.apache.lucene.codecs.CodecUtil;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.util.ArrayUtil;
import org.apache.lucene.util.IOUtils;

/**
 * Writes one immutable graph segment from a collection of {@code (source, target)} forward edges
 * plus tombstones, into CSR form across a small family of index files:
 *
 * <pre>
 *   &lt;segment&gt;.sgm   header, numNodes, numEdges, numDeleted
 *   &lt;segment&gt;.sgi   sorted real node ids (id -> ordinal is a binary search)
 *   &lt;segment&gt;.sga   presence byte, int[numNodes+1] offsets, int[numEdges] target ordinals,
 *                   then int[numEdges] doc ids if any edge has one
 *   &lt;segment&gt;.sgt   sorted long pairs (source, target) of tombstoned forward edges
 * </pre>
 *
 * <p>{@link #finish()} assigns dense ordinals, builds the CSR arrays and serialises them to the
 * directory. Segments are write-once; every file ends with a {@link CodecUtil} footer.
 */
public final class GraphSegmentWriter implements Closeable {

  /**
   * Extensions and codec names are part of the on-disk format and shared with the reader. Changing
   * them makes existing segments unreadable.
   */
  static final String META_EXTENSION = "sgm";
  static final String IDS_EXTENSION = "sgi";
  static final String ADJ_EXTENSION = "sga";
  static final String TOMB_EXTENSION = "sgt";

  static final String META_CODEC = "PelralixGraphMeta";
  static final String IDS_CODEC = "PelralixGraphIds";
  static final String ADJ_CODEC = "PelralixGraphAdjacency";
  static final String TOMB_CODEC = "PelralixGraphTombstones";

  /**
   * The reader accepts any version in [VERSION_START, VERSION_CURRENT].
   */
  static final int VERSION_START = 0;
  /** v1 adjacency file carries a presence byte and an optional per-edge doc-id array. */
  static final int VERSION_CURRENT = 1;

  /** Sentinel doc id for an edge with no provenance. */
  public static final int NO_DOC = -1;

  private final Directory directory;
  private final String segmentName;

  private long[] sources = new long[16];
  private long[] targets = new long[16];
  private int[] docIds = new int[16]; // parallel to sources/targets: producing doc id, or NO_DOC
  private int edgeCount;
  private boolean anyDocIds; // serialise the doc-id array only when provenance is present

  private long[] deletedSources = new long[16];
  private long[] deletedTargets = new long[16];
  private int deletedCount;

  private boolean finished;

  public GraphSegmentWriter(Directory directory, String segmentName) {
    this.directory = directory;
    this.segmentName = segmentName;
  }

  /** Adds a live forward edge with no provenance. {@code source} and {@code target} are real (application) ids. */
  public void addEdge(long source, long target) {
    addEdge(source, target, NO_DOC);
  }

  /**
   * Adds a live forward edge carrying the doc id that produced it. {@code NO_DOC} = no provenance.
   */
  public void addEdge(long source, long target, int docId) {
    if (finished) {
      throw new IllegalStateException("already finished");
    }
    if (edgeCount == sources.length) {
      // All three parallel arrays grow together, so index i still names the same edge in each.
      int newCap = ArrayUtil.oversize(edgeCount + 1, Long.BYTES);
      sources = Arrays.copyOf(sources, newCap);
      targets = Arrays.copyOf(targets, newCap);
      docIds = Arrays.copyOf(docIds, newCap);
    }
    sources[edgeCount] = source;
    targets[edgeCount] = target;
    docIds[edgeCount] = docId;
    // Once set it stays set: a single edge with provenance makes the whole doc-id array be
    // written.
    anyDocIds |= (docId != NO_DOC);
    edgeCount++;
  }

  /** Tombstones the forward edge {@code (source, target)} so a match on this segment is suppressed. */
  public void deleteEdge(long source, long target) {
    if (finished) {
      throw new IllegalStateException("already finished");
    }
    if (deletedCount == deletedSources.length) {
      int newCap = ArrayUtil.oversize(deletedCount + 1, Long.BYTES);
      deletedSources = Arrays.copyOf(deletedSources, newCap);
      deletedTargets = Arrays.copyOf(deletedTargets, newCap);
    }
    deletedSources[deletedCount] = source;
    deletedTargets[deletedCount] = target;
    deletedCount++;
  }

  public int deletedCount() {
    return deletedCount;
  }

  public int edgeCount() {
    return edgeCount;
  }

  /**
   * Freezes and serialises the segment. After this no further edges are accepted.
   *
   * @return the number of nodes in the segment.
   */
  public int finish() throws IOException {
    if (finished) {
      throw new IllegalStateException("already finished");
    }
    // This is set before any work, so a finish that throws cannot be retried on this writer.
    finished = true;

    // distinct, sorted node ids -> dense ordinals
    long[] nodeIds = distinctSortedEndpoints();
    int numNodes = nodeIds.length;

    // CSR build: count out-degrees, then prefix-sum into offsets
    int[] offsets = new int[numNodes + 1];
    // Example: edges 10→20, 10→30 and 20→30 give ids [10, 20, 30]. Counting leaves offsets [0, 2,
    // 1, 0], and the prefix sum turns them into [0, 2, 3, 3].
    int[] srcOrd = new int[edgeCount];
    int[] dstOrd = new int[edgeCount];
    for (int e = 0; e < edgeCount; e++) {
      srcOrd[e] = ordinalOf(nodeIds, sources[e]);
      dstOrd[e] = ordinalOf(nodeIds, targets[e]);
      // Counting at srcOrd + 1 makes the prefix sum put each node's start at its own index.
      offsets[srcOrd[e] + 1]++;
    }
    for (int i = 0; i < numNodes; i++) {
      offsets[i + 1] += offsets[i];
    }
    // scatter edges into CSR slots (reuse a fill cursor per node)
    int[] edges = new int[edgeCount];
    int[] docOfEdge = new int[edgeCount]; // parallel to edges: provenance per physical slot
    // Each cursor starts at its node's range start. Filling in input order keeps a node's edges in
    // the order they were added.
    int[] cursor = Arrays.copyOf(offsets, numNodes);
    for (int e = 0; e < edgeCount; e++) {
      int slot = cursor[srcOrd[e]]++;
      edges[slot] = dstOrd[e];
      docOfEdge[slot] = docIds[e];
    }

    // tombstones sorted by (source, target) so they can be binary-searched at read time
    long[][] sorted = new long[deletedCount][];
    for (int i = 0; i < deletedCount; i++) {
      sorted[i] = new long[] {deletedSources[i], deletedTargets[i]};
    }
    // This is the same (source, target) order the reader's isDeleted binary search assumes.
    // Duplicate pairs are kept and do not affect lookups.
    Arrays.sort(sorted, (a, b) -> a[0] != b[0] ? Long.compare(a[0], b[0]) : Long.compare(a[1], b[1]));

    IndexOutput meta = null;
    IndexOutput ids = null;
    IndexOutput adj = null;
    IndexOutput tomb = null;
    boolean success = false;
    try {
      meta = create(META_EXTENSION, META_CODEC);
      ids = create(IDS_EXTENSION, IDS_CODEC);
      adj = create(ADJ_EXTENSION, ADJ_CODEC);
      tomb = create(TOMB_EXTENSION, TOMB_CODEC);

      // meta
      meta.writeVInt(numNodes);
      meta.writeVInt(edgeCount);
      meta.writeVInt(deletedCount);

      // ids
      for (long id : nodeIds) {
        ids.writeLong(id);
      }
      // adjacency: a presence byte, then offsets, edges and (if present) the parallel doc-id array
      adj.writeByte((byte) (anyDocIds ? 1 : 0));
      for (int i = 0; i <= numNodes; i++) {
        adj.writeInt(offsets[i]);
      }
      for (int e = 0; e < edgeCount; e++) {
        adj.writeInt(edges[e]);
      }
      if (anyDocIds) {
        for (int e = 0; e < edgeCount; e++) {
          adj.writeInt(docOfEdge[e]);
        }
      }
      // tombstones
      for (long[] d : sorted) {
        tomb.writeLong(d[0]);
        tomb.writeLong(d[1]);
      }

      // Footers go last, after all content, because they checksum everything written before them.
      CodecUtil.writeFooter(meta);
      CodecUtil.writeFooter(ids);
      CodecUtil.writeFooter(adj);
      CodecUtil.writeFooter(tomb);
      success = true;
    } finally {
      if (success) {
        IOUtils.close(meta, ids, adj, tomb);
      } else {
        // On any failure all four files are removed, so no partial segment is left behind.
        IOUtils.closeWhileHandlingException(meta, ids, adj, tomb);
        IOUtils.deleteFilesIgnoringExceptions(
            directory,
            fileName(META_EXTENSION),
            fileName(IDS_EXTENSION),
            fileName(ADJ_EXTENSION),
            fileName(TOMB_EXTENSION));
      }
    }
    return numNodes;
  }

  /** Distinct node ids appearing as either endpoint, sorted ascending (so id->ordinal binary-searches). */
  private long[] distinctSortedEndpoints() {
    // With no edges every array is empty, and the segment has 0 nodes and offsets [0].
    long[] all = new long[edgeCount * 2];
    System.arraycopy(sources, 0, all, 0, edgeCount);
    System.arraycopy(targets, 0, all, edgeCount, edgeCount);
    Arrays.sort(all);
    int w = 0;
    for (int r = 0; r < all.length; r++) {
      // Deduplicates in place after sorting: equal ids are adjacent, so w only advances on a new
      // value.
      if (r == 0 || all[r] != all[r - 1]) {
        all[w++] = all[r];
      }
    }
    return Arrays.copyOf(all, w);
  }

  private static int ordinalOf(long[] sortedIds, long id) {
    int pos = Arrays.binarySearch(sortedIds, id);
    if (pos < 0) {
      // cannot happen: the array was built from exactly these endpoints
      throw new IllegalStateException("endpoint " + id + " missing from the node array");
    }
    return pos;
  }

  private IndexOutput create(String extension, String codec) throws IOException {
    IndexOutput out = directory.createOutput(fileName(extension), IOContext.DEFAULT);
    boolean ok = false;
    try {
      CodecUtil.writeHeader(out, codec, VERSION_CURRENT);
      ok = true;
    } finally {
      if (ok == false) {
        IOUtils.closeWhileHandlingException(out);
      }
    }
    return out;
  }

  private String fileName(String extension) {
    return segmentName + "." + extension;
  }

  @Override
  public void close() {
    // no resources are held open between calls; closing only blocks further use
    finished = true;
  }
}
