package io.pelralix.graph.cch;

import java.util.Arrays;

/**
 * Greedy minimum-degree ordering: repeatedly eliminate the node with the fewest live neighbours,
 * wiring its neighbours to a clique.
 */
public final class MinimumDegreeOrder implements ContractionOrder {

  @Override
  public int[] rank(CchGraph graph) {
    return rank(graph, CchCancellation.NONE);
  }

  @Override
  public int[] rank(CchGraph graph, CchCancellation cancellation) {
    final int n = graph.nodeCount();
    final int[] rank = new int[n];

    // fill-in grows the adjacency beyond the initial degrees
    final int[][] neighbours = new int[n][];
    final int[] degree = new int[n];
    for (int v = 0; v < n; v++) {
      final int from = graph.begin(v);
      final int to = graph.end(v);
      // At least 4 slots leave room for fill-in neighbours before the first reallocation.
      neighbours[v] = new int[Math.max(4, to - from)];
      for (int i = from; i < to; i++) {
        neighbours[v][i - from] = graph.neighbour(i);
      }
      degree[v] = to - from;
    }

    final boolean[] eliminated = new boolean[n];
    final DegreeQueue queue = new DegreeQueue();
    for (int v = 0; v < n; v++) {
      queue.push(degree[v], v);
    }
    // This scratch buffer holds the live neighbourhood of the node being eliminated; it never
    // holds more than n entries.
    final int[] live = new int[n];
    for (int next = 0; next < n; next++) {
      cancellation.check();
      // lazy deletion: skip stale entries whose degree changed since they were pushed
      int v = -1;
      while (!queue.isEmpty()) {
        final long candidate = queue.pop();
        if (eliminated[DegreeQueue.nodeOf(candidate)]) {
          continue;
        }
        // An entry counts only if its packed degree still equals the current degree. Older entries
        // for the same node are skipped.
        if (DegreeQueue.degreeOf(candidate) != degree[DegreeQueue.nodeOf(candidate)]) {
          continue;
        }
        v = DegreeQueue.nodeOf(candidate);
        break;
      }
      if (v < 0) {
        // queue exhausted: the remaining nodes take the next ranks in ordinal order
        for (int u = 0, r = next; u < n; u++) {
          if (!eliminated[u]) {
            eliminated[u] = true;
            rank[u] = r++;
          }
        }
        break;
      }
      rank[v] = next;
      eliminated[v] = true;
      // wire the neighbourhood into a clique: this is the fill-in elimination causes
      int liveCount = 0;
      for (int i = 0; i < degree[v]; i++) {
        final int u = neighbours[v][i];
        if (!eliminated[u]) {
          live[liveCount++] = u;
        }
      }
      // The eliminated node's row is never read again.
      neighbours[v] = null;
      for (int i = 0; i < liveCount; i++) {
        final int a = live[i];
        for (int j = 0; j < liveCount; j++) {
          if (i == j) {
            continue;
          }
          // Each live neighbour gains all the other live neighbours. Already-present entries are
          // not duplicated.
          addNeighbour(neighbours, degree, a, live[j]);
        }
        // Drops eliminated entries, including v, and re-pushes with the new degree. The previous
        // entry for a becomes stale.
        degree[a] = countLive(neighbours[a], degree[a], eliminated);
        queue.push(degree[a], a);
      }
    }
    return rank;
  }

  /**
   * Compacts the first {@code size} entries of {@code list} to the non-eliminated ones, keeping
   * their order, and returns how many remain.
   */
  private static int countLive(int[] list, int size, boolean[] eliminated) {
    // The compaction keeps the relative order, so a sorted row stays sorted for later binary
    // searches.
    int write = 0;
    for (int i = 0; i < size; i++) {
      if (!eliminated[list[i]]) {
        list[write++] = list[i];
      }
    }
    return write;
  }

  private static boolean addNeighbour(int[][] neighbours, int[] degree, int node, int neighbour) {
    int size = degree[node];
    int at = Arrays.binarySearch(neighbours[node], 0, size, neighbour);
    if (at >= 0) {
      return false;
    }
    at = -at - 1;
    if (size == neighbours[node].length) {
      neighbours[node] = Arrays.copyOf(neighbours[node], size * 2);
    }
    System.arraycopy(neighbours[node], at, neighbours[node], at + 1, size - at);
    neighbours[node][at] = neighbour;
    degree[node] = size + 1;
    return true;
  }

  /**
   * Min-heap of {@code (degree, node)} entries packed into a long: degree in the high bits so
   * comparing entries orders by degree first, then node id.
   */
  private static final class DegreeQueue {

    private long[] entries = new long[64];
    private int size;

    private static long pack(int degree, int node) {
      // The node is masked to its low 32 bits so that a negative int cannot spill into the degree
      // bits. Degree 2 with node 5 packs to 0x0000000200000005. Non-negative degrees therefore
      // order by degree first, then by node.
      return ((long) degree << 32) | (node & 0xFFFFFFFFL);
    }

    static int degreeOf(long entry) {
      return (int) (entry >>> 32);
    }

    static int nodeOf(long entry) {
      return (int) entry;
    }

    boolean isEmpty() {
      return size == 0;
    }

    void push(int degree, int node) {
      if (size == entries.length) {
        entries = Arrays.copyOf(entries, size * 2);
      }
      int at = size++;
      entries[at] = pack(degree, node);
      while (at > 0) {
        final int parent = (at - 1) >>> 1;
        if (entries[parent] <= entries[at]) {
          break;
        }
        swap(parent, at);
        at = parent;
      }
    }

    /**
     * The caller must check isEmpty first, because this reads entries[0] unconditionally.
     */
    long pop() {
      final long top = entries[0];
      size--;
      if (size > 0) {
        entries[0] = entries[size];
        int at = 0;
        for (;;) {
          final int left = 2 * at + 1;
          if (left >= size) {
            break;
          }
          final int right = left + 1;
          final int smaller = right < size && entries[right] < entries[left] ? right : left;
          if (entries[at] <= entries[smaller]) {
            break;
          }
          swap(at, smaller);
          at = smaller;
        }
      }
      return top;
    }

    private void swap(int a, int b) {
      final long value = entries[a];
      entries[a] = entries[b];
      entries[b] = value;
    }
  }
}
