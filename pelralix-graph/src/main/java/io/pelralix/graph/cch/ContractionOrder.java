package io.pelralix.graph.cch;

/**
 * Strategy that ranks the nodes of a {@link CchGraph edge set} for
 * {@link ContractionHierarchy#build contraction}.
 *
 * <p>
 * Eliminating low-degree nodes first keeps the introduced fill-in edges few, and the hierarchy
 * small.
 */
public interface ContractionOrder {

  /**
   * Computes a rank for every node.
   *
   * @param graph the topology network to contract
   * @return {@code rank[node]}: distinct values from {@code 0} to {@code nodeCount - 1}, with
   *         {@code 0} contracted first
   */
  int[] rank(CchGraph graph);

  /**
   * By default the cancellation token is ignored; an ordering that can run long overrides this to
   * poll it.
   */
  default int[] rank(CchGraph graph, CchCancellation cancellation) {
    return rank(graph);
  }
}
