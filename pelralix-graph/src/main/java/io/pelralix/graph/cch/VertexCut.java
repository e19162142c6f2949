package io.pelralix.graph.cch;

import java.util.Arrays;

/**
 * Minimum vertex cut between two terminals of a connected node subset, by unit-capacity max flow
 * over split vertices.
 *
 * <p>
 * Every node {@code v} becomes an in-node {@code 2v} and an out-node {@code 2v + 1} joined by an arc
 * of capacity one (unbounded for the terminals); every edge between two nodes marked {@code inside}
 * becomes two unbounded arcs from out-node to in-node. Augmenting paths are found by BFS, so the
 * result is deterministic. The cut is read from the source side of the final residual graph: the
 * nodes whose in-node is reachable and whose out-node is not.
 */
final class VertexCut {

    private static final int UNBOUNDED = Integer.MAX_VALUE;

    private final CchGraph graph;
    private final int[] nodes;
    private final boolean[] inside;
    private final int source;
    private final int sink;

    VertexCut(final CchGraph graph, final int[] nodes, final boolean[] inside, final int source, final int sink) {
        this.graph = graph;
        this.nodes = nodes;
        this.inside = inside;
        this.source = source;
        this.sink = sink;
    }

    /**
     * Global node numbers of a minimum set of vertices, terminals excluded, whose removal
     * disconnects source from sink; empty if the terminals are adjacent or not connected.
     */
    int[] minimumCut() {
        for (int i = graph.begin(source); i < graph.end(source); i++) {
            if (graph.neighbour(i) == sink) {
                return new int[0];
            }
        }
        // Local ordinals of the nodes, -1 for nodes outside the subset.
        final int[] local = new int[graph.nodeCount()];
        Arrays.fill(local, -1);
        for (int i = 0; i < nodes.length; i++) {
            local[nodes[i]] = i;
        }
        // Residual arcs in a flat adjacency list; arc a and a ^ 1 are each other's reverse.
        int arcCount = 2 * nodes.length;
        for (final int node : nodes) {
            for (int i = graph.begin(node); i < graph.end(node); i++) {
                if (inside[graph.neighbour(i)]) {
                    arcCount += 2;
                }
            }
        }
        final int vertices = 2 * nodes.length;
        final int[] head = new int[vertices];
        Arrays.fill(head, -1);
        final int[] next = new int[arcCount];
        final int[] to = new int[arcCount];
        final int[] capacity = new int[arcCount];
        int arcs = 0;
        for (int i = 0; i < nodes.length; i++) {
            final boolean terminal = nodes[i] == source || nodes[i] == sink;
            arcs = addArc(head, next, to, capacity, arcs, 2 * i, 2 * i + 1, terminal ? UNBOUNDED : 1);
            for (int e = graph.begin(nodes[i]); e < graph.end(nodes[i]); e++) {
                final int neighbour = graph.neighbour(e);
                if (inside[neighbour] && local[neighbour] >= 0) {
                    arcs = addArc(head, next, to, capacity, arcs, 2 * i + 1, 2 * local[neighbour], UNBOUNDED);
                }
            }
        }
        final int start = 2 * local[source];
        final int target = 2 * local[sink] + 1;
        final int[] via = new int[vertices];
        final int[] queue = new int[vertices];
        while (reach(head, next, to, capacity, start, via, queue)[target]) {
            // Every augmenting path crosses at least one unit arc, so it carries exactly one unit.
            for (int v = target; v != start; v = to[via[v] ^ 1]) {
                if (capacity[via[v]] != UNBOUNDED) {
                    capacity[via[v]]--;
                }
                if (capacity[via[v] ^ 1] != UNBOUNDED) {
                    capacity[via[v] ^ 1]++;
                }
            }
        }
        final boolean[] sourceSide = reach(head, next, to, capacity, start, via, queue);
        if (sourceSide[target]) {
            return new int[0];
        }
        int size = 0;
        final int[] cut = new int[nodes.length];
        for (int i = 0; i < nodes.length; i++) {
            if (sourceSide[2 * i] && !sourceSide[2 * i + 1]) {
                cut[size++] = nodes[i];
            }
        }
        final int[] result = Arrays.copyOf(cut, size);
        Arrays.sort(result);
        return result;
    }

    /**
     * Adds an arc and its reverse of capacity zero, returning the new arc count.
     */
    private static int addArc(final int[] head, final int[] next, final int[] to, final int[] capacity,
                              final int arcs, final int from, final int target, final int arcCapacity) {
        to[arcs] = target;
        capacity[arcs] = arcCapacity;
        next[arcs] = head[from];
        head[from] = arcs;
        to[arcs + 1] = from;
        capacity[arcs + 1] = 0;
        next[arcs + 1] = head[target];
        head[target] = arcs + 1;
        return arcs + 2;
    }

    /**
     * Vertices reachable from {@code start} over arcs with capacity left, recording in {@code via}
     * the arc each was first reached by.
     */
    private static boolean[] reach(final int[] head, final int[] next, final int[] to, final int[] capacity,
                                   final int start, final int[] via, final int[] queue) {
        final boolean[] seen = new boolean[head.length];
        seen[start] = true;
        int read = 0;
        int write = 0;
        queue[write++] = start;
        while (read < write) {
            final int v = queue[read++];
            for (int a = head[v]; a >= 0; a = next[a]) {
                if (capacity[a] > 0 && !seen[to[a]]) {
                    seen[to[a]] = true;
                    via[to[a]] = a;
                    queue[write++] = to[a];
                }
            }
        }
        return seen;
    }
}
