package io.pelralix.graph.cch;

/**
 * Accounts for the heap a CCH build needs: it is reserved before the work is done and released
 * afterwards. A reservation may throw to refuse a build.
 */
public interface CchMemoryAccountant {

  /** Makes the reservation, or throws. */
  void reserve(long bytes, String what);

  /** Gives back what {@link #reserve} took on. */
  void release(long bytes);

  /**
   * Never refuses a reservation and tracks nothing.
   */
  CchMemoryAccountant NONE =
      new CchMemoryAccountant() {
        @Override
        public void reserve(long bytes, String what) {}

        @Override
        public void release(long bytes) {}
      };

  /**
   * Estimated sizes of the structures, in bytes.
   */
  final class Sizes {
    private Sizes() {}

    /** Three long values per document. */
    public static long edgeArrays(int edges) {
      // Source, target and weight at 8 bytes each: 1,000 documents give 24,000 bytes.
      return (long) edges * (8 + 8 + 8);
    }

    /**
     * 10 nodes and 15 undirected edges give 80 + 44 + 120 = 244 bytes.
     */
    public static long topology(int nodes, int undirectedEdges) {
      // long node ids, int offsets, two int neighbour entries per edge
      return (long) nodes * 8 + 4L * (nodes + 1) + 8L * undirectedEdges;
    }

    public static long hierarchy(int nodes, int upwardEdges) {
      // 16 bytes per node plus one int per upward edge, and one more int.
      return (long) nodes * (4 + 4 + 8) + 4L * (upwardEdges + 1);
    }

    public static long metric(int upwardEdges, boolean withShortcutExpansion) {
      // Two ints per upward edge, doubled when shortcut expansion is stored.
      long bytes = 4L * upwardEdges * 2;
      if (withShortcutExpansion) bytes += 4L * upwardEdges * 2;
      return bytes;
    }
  }
}
