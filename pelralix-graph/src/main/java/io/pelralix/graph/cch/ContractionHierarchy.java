package io.pelralix.graph.cch;

import java.util.Arrays;

/**
 * A customizable contraction hierarchy: the {@link CchGraph} re-expressed in {@link #rank ranks},
 * together with its fill-in edge set. An edge from the lower rank to the higher rank lives in the
 * upward graph.
 *
 * <p>
 * In-memory core backed by {@link CchArrays} primitive arrays.
 */
public final class ContractionHierarchy {

  /**
   * Parent marker for the rank-order root.
   */
  public static final int NO_PARENT = -1;

  private final CchGraph graph;
  /**
   * node ordinal -> rank
   */
  private final CchArrays.Ints rank;
  /**
   * rank -> node ordinal
   */
  private final CchArrays.Ints order;
  /**
   * elimination-tree parent rank of rank r, {@link #NO_PARENT} for the root. Scanning all ranks in
   * ascending order visits a node before its parent.
   */
  private final CchArrays.Ints parent;
  /**
   * CSR over rank: upTargets[upOffsets[r] .. upOffsets[r + 1]) are the ranks with neighbour rank
   * greater than r, sorted ascending.
   */
  private final CchArrays.Ints upOffsets;
  private final CchArrays.Ints upTargets;

  private ContractionHierarchy(CchGraph graph,
                               int[] rank,
                               int[] order,
                               int[] parent,
                               int[] upOffsets,
                               int[] upTargets) {
    this(graph, CchArrays.of(rank), CchArrays.of(order), CchArrays.of(parent), CchArrays.of(upOffsets),
        CchArrays.of(upTargets));
  }

  ContractionHierarchy(CchGraph graph,
                              CchArrays.Ints rank,
                              CchArrays.Ints order,
                              CchArrays.Ints parent,
                              CchArrays.Ints upOffsets,
                              CchArrays.Ints upTargets) {
    this.graph = graph;
    this.rank = rank;
    this.order = order;
    this.parent = parent;
    this.upOffsets = upOffsets;
    this.upTargets = upTargets;
  }

  /**
   * Contracts {@code graph} along {@code order}.
   *
   * @param graph the topology network
   * @param order vertex order to contract by
   * @return the hierarchy
   * @throws IllegalArgumentException if the order is not a permutation of the node ordinals
   */
  public static ContractionHierarchy build(CchGraph graph, ContractionOrder order) {
    return build(graph, order, CchCancellation.NONE);
  }

  public static ContractionHierarchy build(CchGraph graph,
                                           ContractionOrder order,
                                           CchCancellation cancellation) {
    // Validation runs before anything indexes by rank, because a rank outside 0..n-1 or a repeated
    // rank would make the inverse table below index out of bounds or silently overwrite a node.
    final int n = graph.nodeCount();
    final int[] rank = order.rank(graph, cancellation);
    validate(rank, n);

    // Inverse of the rank permutation: byRank[rank[v]] == v for every node.
    final int[] byRank = new int[n];
    for (int v = 0; v < n; v++) {
      byRank[rank[v]] = v;
    }

    // up-star per rank: every rank > r that it shares an edge with
    final int[][] upward = new int[n][];
    final int[] upSize = new int[n];
    for (int r = 0; r < n; r++) {
      cancellation.check();
      final int v = byRank[r];
      int count = 0;
      for (int i = graph.begin(v); i < graph.end(v); i++) {
        if (rank[graph.neighbour(i)] > r) {
          count++;
        }
      }
      // The spare capacity, at least 4 slots, lets fill-in from lower ranks be inserted later
      // without copying the row at once.
      upward[r] = new int[Math.max(4, count)];
      int write = 0;
      for (int i = graph.begin(v); i < graph.end(v); i++) {
        final int neighbourRank = rank[graph.neighbour(i)];
        if (neighbourRank > r) {
          upward[r][write++] = neighbourRank;
        }
      }
      // Rows must be sorted: the parent lookup reads element 0 as the minimum, the insertion below
      // binary-searches them, and findUpEdge relies on the sorted CSR rows.
      Arrays.sort(upward[r], 0, write);
      upSize[r] = write;
    }

    // the elimination tree parent of r is the lowest-ranked node of its up-star, and eliminating
    // r fills in edges among the whole up-star - transferred to the parent, they re-create that
    // up-star exactly, so no fixpoint is needed
    final int[] parentByRank = new int[n];
    // A rank whose up-star stays empty keeps NO_PARENT, so a graph with several components yields
    // several roots.
    Arrays.fill(parentByRank, NO_PARENT);
    // Ascending order is required: r only ever adds to its parent p > r, so every row is complete
    // before it is itself read and propagated.
    for (int r = 0; r < n; r++) {
      cancellation.check();
      if (upSize[r] == 0) {
        continue;
      }
      final int p = upward[r][0];
      parentByRank[r] = p;
      // Starts at 1 because element 0 is the parent itself. All later entries rank above p, so
      // they belong in p's up-star.
      for (int i = 1; i < upSize[r]; i++) {
        final int target = upward[r][i];
        final int at = Arrays.binarySearch(upward[p], 0, upSize[p], target);
        if (at < 0) {
          final int insert = -at - 1;
          // The row grows by doubling, to at least 8 slots, only when it is full.
          if (upSize[p] == upward[p].length) {
            upward[p] = Arrays.copyOf(upward[p], Math.max(8, upSize[p] * 2));
          }
          // Shifts the tail right by one so the row stays sorted after the insertion at the
          // binary-search insertion point.
          System.arraycopy(upward[p], insert, upward[p], insert + 1, upSize[p] - insert);
          upward[p][insert] = target;
          upSize[p]++;
        }
      }
    }

    // every up-star is a full CSR row already sorted ascending
    final int[] upOffsets = new int[n + 1];
    for (int r = 0; r < n; r++) {
      upOffsets[r + 1] = upOffsets[r] + upSize[r];
    }
    final int[] upTargets = new int[upOffsets[n]];
    for (int r = 0; r < n; r++) {
      System.arraycopy(upward[r], 0, upTargets, upOffsets[r], upSize[r]);
      // The staging row is dropped once it has been copied, so the whole per-rank table is not
      // kept alive alongside the CSR arrays.
      upward[r] = null;
    }
    final int[] parent = new int[n];
    for (int r = 0; r < n; r++) {
      parent[r] = parentByRank[r];
    }
    return new ContractionHierarchy(graph, rank, byRank, parent, upOffsets, upTargets);
  }

  private static void validate(int[] rank, int n) {
    if (rank.length != n) {
      throw new IllegalArgumentException(
          "the order ranked " + rank.length + " nodes, but the graph has " + n);
    }
    final boolean[] seen = new boolean[n];
    for (final int r : rank) {
      // Rejects out-of-range values and any rank given twice; with length n, this accepts exactly
      // the permutations of 0..n-1.
      if (r < 0 || r >= n || seen[r]) {
        throw new IllegalArgumentException("the order is not a permutation of 0.." + (n - 1));
      }
      seen[r] = true;
    }
  }

  public CchGraph graph() {
    return graph;
  }

  public int nodeCount() {
    return rank.length();
  }

  /**
   * Directed upward edges of the hierarchy, original edges included.
   */
  public int edgeCount() {
    return upTargets.length();
  }

  /**
   * Fill-in edges introduced by contraction - a quality measure of the order.
   */
  public int shortcutCount() {
    return upTargets.length() - graph.edgeCount();
  }

  public int rankOf(int ordinal) {
    return rank.get(ordinal);
  }

  public int nodeAtRank(int rank) {
    return order.get(rank);
  }

  /**
   * Elimination-tree parent rank of {@code rank}, or {@link #NO_PARENT} for the root. Always
   * greater than {@code rank}.
   */
  public int parentOf(int rank) {
    return parent.get(rank);
  }

  /**
   * CSR boundaries of the up-star of {@code rank}: {@code [upBegin(rank), upEnd(rank))} index the
   * neighbour ranks.
   */
  public int upBegin(int rank) {
    return upOffsets.get(rank);
  }

  public int upEnd(int rank) {
    return upOffsets.get(rank + 1);
  }

  public int upTarget(int edge) {
    return upTargets.get(edge);
  }

  /**
   * Edge id of the upward edge {@code lower -> higher}, or {@code -1} if the hierarchy has no
   * upward edge between them.
   */
  public int findUpEdge(int lower, int higher) {
    // Binary search over the sorted up-row of lower, with an inclusive upper bound.
    int low = upOffsets.get(lower);
    int high = upOffsets.get(lower + 1) - 1;
    while (low <= high) {
      // The unsigned shift keeps the midpoint correct even if low + high overflows int.
      final int mid = (low + high) >>> 1;
      final int value = upTargets.get(mid);
      if (value < higher) {
        low = mid + 1;
      } else if (value > higher) {
        high = mid - 1;
      } else {
        return mid;
      }
    }
    return -1;
  }
}
