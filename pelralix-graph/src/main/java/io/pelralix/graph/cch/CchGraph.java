package io.pelralix.graph.cch;

import java.util.Arrays;

/**
 * An undirected graph in Compressed Sparse Row (CSR) form: the neighbours of ordinal {@code v} sit at
 * indices {@code begin(v)} until {@code end(v)}, sorted ascending.
 *
 * <p>Node ids are kept sorted; a node's ordinal is its position among them, 0 .. n-1.
 */
public final class CchGraph {
  private final CchArrays.Longs nodeIds;
  private final CchArrays.Ints offsets;
  private final CchArrays.Ints neighbours;

  private CchGraph(long[] nodeIds, int[] offsets, int[] neighbours) {
    this(CchArrays.of(nodeIds), CchArrays.of(offsets), CchArrays.of(neighbours));
  }

  CchGraph(CchArrays.Longs nodeIds, CchArrays.Ints offsets, CchArrays.Ints neighbours) {
    this.nodeIds = nodeIds;
    this.offsets = offsets;
    this.neighbours = neighbours;
  }

  /** Builds the graph from undirected edges {@code (sources[i], targets[i])}. */
  public static CchGraph of(long[] sources, long[] targets) {
    if (sources.length != targets.length) {
      throw new IllegalArgumentException(
          "sources and targets must match: "
              + sources.length
              + " != "
              + targets.length);
    }

    // Sorted, distinct node ids of all endpoints.
    final long[] ids = new long[sources.length * 2];
    System.arraycopy(sources, 0, ids, 0, sources.length);
    System.arraycopy(targets, 0, ids, sources.length, targets.length);
    // Every endpoint is copied once per edge, then sorted and deduplicated in place. Edges (5,2)
    // and (2,9) give [2,2,5,9], then node ids [2,5,9].
    Arrays.sort(ids);
    int nodes = 0;
    for (int i = 0; i < ids.length; i++) {
      // In-place compaction is safe because the write index never passes the read index.
      if (i == 0 || ids[i] != ids[i - 1]) ids[nodes++] = ids[i];
    }

    final long[] nodeIds = Arrays.copyOf(ids, nodes);

    // a) degree of each ordinal, counted at v + 1
    final int[] offsets = new int[nodes + 1];
    // Degrees are counted at v + 1 so the prefix sum below leaves each node's begin offset at v.
    // Degrees [1,2,1] become offsets [0,1,3,4].
    for (int e = 0; e < sources.length; e++) {
      // Always found, since every endpoint was added to nodeIds above.
      int u = Arrays.binarySearch(nodeIds, sources[e]);
      int v = Arrays.binarySearch(nodeIds, targets[e]);
      if (u == v) continue; // self loop
      offsets[u + 1]++;
      offsets[v + 1]++;
    }
    // b) prefix sums turn degrees into begin offsets
    for (int i = 0; i < nodes; i++) offsets[i + 1] += offsets[i];

    // Write each edge in both directions.
    final int[] neighbours = new int[offsets[nodes]];
    // Write cursors start at each node's begin offset and advance as entries are written.
    final int[] cursors = Arrays.copyOf(offsets, nodes);
    for (int e = 0; e < sources.length; e++) {
      int u = Arrays.binarySearch(nodeIds, sources[e]);
      int v = Arrays.binarySearch(nodeIds, targets[e]);
      if (u == v) continue; // self loop
      neighbours[cursors[u]++] = v;
      neighbours[cursors[v]++] = u;
    }

    // Sort each neighbour list and collapse duplicate multi-edges.
    int write = 0;
    // Lists are compacted leftward in the same array. Write never exceeds the begin of the list
    // being read, so no unread entries are overwritten.
    final int[] cleanedOffsets = new int[nodes + 1];
    for (int v = 0; v < nodes; v++) {
      int begin = offsets[v], end = offsets[v + 1];
      Arrays.sort(neighbours, begin, end);
      cleanedOffsets[v] = write;
      for (int i = begin; i < end; i++)
        if (i == begin || neighbours[i] != neighbours[i - 1]) neighbours[write++] = neighbours[i];
    }
    cleanedOffsets[nodes] = write;
    // Each kept edge sits once in each endpoint's list, which is what edgeCount's halving relies
    // on.
    return new CchGraph(nodeIds, cleanedOffsets, Arrays.copyOf(neighbours, write));
  }

  public int nodeCount() {
    return nodeIds.length();
  }

  public int edgeCount() {
    return neighbours.length() / 2;
  }

  /** The node id of ordinal {@code v}. */
  public long nodeId(int v) {
    return nodeIds.get(v);
  }

  /** Ordinal of a node id, or -(insertion point + 1) if absent. */
  public int ordinal(long docId) {
    int lo = 0, hi = nodeIds.length() - 1;
    while (lo <= hi) {
      // The unsigned shift keeps the midpoint correct even when lo + hi overflows int.
      int middle = (lo + hi) >>> 1;
      long middleId = nodeIds.get(middle);
      if (middleId < docId) lo = middle + 1;
      else if (middleId > docId) hi = middle - 1;
      else return middle;
    }
    // An empty graph returns -1, the same convention as Arrays.binarySearch.
    return -(lo + 1);
  }

  /**
   * {@code begin(v)} until {@code end(v)} are the indices of {@code v}'s neighbours, sorted
   * ascending.
   */
  public int begin(int v) {
    return offsets.get(v);
  }

  public int end(int v) {
    return offsets.get(v + 1);
  }

  /** The neighbour ordinal stored at index {@code i}. */
  public int neighbour(int i) {
    return neighbours.get(i);
  }

  public int degree(int v) {
    return offsets.get(v + 1) - offsets.get(v);
  }
}
