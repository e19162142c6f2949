package io.pelralix.graph.cch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shared machinery of the partition-based orderings: peripheral node search, extraction of a
 * connected node subset with a fresh topology and separation by a single BFS level.
 */
final class LevelSeparator {

    private LevelSeparator() {
    }

    /**
     * Smallest BFS level from a peripheral node that leaves at least {@code minBalance} of the nodes
     * on either side; the middle level if none does, and empty if there are fewer than three levels.
     * Heuristic - no optimality guarantee on the cut size.
     */
    static int[] of(final CchGraph graph, final int[] nodes, final boolean[] inside, final double minBalance) {
        final int start = peripheralNode(graph, nodes, inside, 0);
        final List<int[]> levels = levelsFrom(graph, start, inside);
        // With fewer than three levels there is no inner level that leaves nodes on both sides.
        if (levels.size() < 3) {
            return new int[0];
        }
        int before = levels.get(0).length;
        int bestLevel = -1;
        int bestSize = Integer.MAX_VALUE;
        // The first and last levels are never chosen, so both sides stay non-empty.
        for (int i = 1; i < levels.size() - 1; i++) {
            final int after = nodes.length - before - levels.get(i).length;
            // With 100 nodes and minBalance 0.2, a level qualifies only if at least 20 nodes lie
            // before it and at least 20 after it.
            final boolean balanced = before >= nodes.length * minBalance && after >= nodes.length * minBalance;
            // Strict less-than keeps the earliest of equally small levels.
            if (balanced && levels.get(i).length < bestSize) {
                bestSize = levels.get(i).length;
                bestLevel = i;
            }
            before += levels.get(i).length;
        }
        // If no level is balanced, the middle level of the BFS is used regardless of its size.
        return bestLevel < 0 ? levels.get(levels.size() / 2) : levels.get(bestLevel);
    }

    /**
     * Approximate peripheral node of {@code nodes}: double BFS sweep, varied by {@code attempt}.
     */
    static int peripheralNode(final CchGraph graph, final int[] nodes, final boolean[] inside, final int attempt) {
        // The index is clamped, so attempts beyond the node count reuse the last node.
        int start = nodes[Math.min(attempt, nodes.length - 1)];
        for (int sweep = 0; sweep < 2; sweep++) {
            final List<int[]> levels = levelsFrom(graph, start, inside);
            final int[] last = levels.get(levels.size() - 1);
            // Each sweep jumps to a node in the deepest level. The attempt picks a different node
            // of that level, wrapping modulo the level size.
            start = last[attempt % last.length];
        }
        return start;
    }

    /**
     * A node of the last BFS level from {@code from}.
     */
    static int farthestFrom(final CchGraph graph, final int from, final boolean[] inside) {
        // The list always holds at least the start level. For an isolated start, the result is the
        // start node itself.
        final List<int[]> levels = levelsFrom(graph, from, inside);
        final int[] last = levels.get(levels.size() - 1);
        return last[0];
    }

    /**
     * BFS levels from {@code start} over the edges between marked nodes.
     */
    static List<int[]> levelsFrom(final CchGraph graph, final int start, final boolean[] inside) {
        final boolean[] seen = new boolean[graph.nodeCount()];
        final List<int[]> levels = new ArrayList<>();
        int[] frontier = { start };
        // The start node is seeded whether or not it is marked. Only its neighbours must be marked
        // to be reached.
        seen[start] = true;
        while (frontier.length > 0) {
            levels.add(frontier);
            final List<Integer> nextLevel = new ArrayList<>();
            for (final int node : frontier) {
                for (int i = graph.begin(node); i < graph.end(node); i++) {
                    final int other = graph.neighbour(i);
                    if (inside[other] && !seen[other]) {
                        seen[other] = true;
                        nextLevel.add(other);
                    }
                }
            }
            frontier = new int[nextLevel.size()];
            for (int i = 0; i < frontier.length; i++) {
                frontier[i] = nextLevel.get(i);
            }
            // Sorting each level makes the level contents, and the choices that index into them,
            // deterministic.
            Arrays.sort(frontier);
        }
        return levels;
    }

    /**
     * Self-contained topology over the given nodes; local ordinals are the positions in
     * {@code nodes}.
     */
    static CchGraph inducedSubgraph(final CchGraph graph, final int[] nodes, final boolean[] inside) {
        final java.util.List<Long> sources = new java.util.ArrayList<>();
        final java.util.List<Long> targets = new java.util.ArrayList<>();
        // Every node is first paired with itself, so isolated nodes also occur in the input to
        // CchGraph.of.
        for (final int node : nodes) {
            sources.add((long) node);
            targets.add((long) node);
        }
        for (final int node : nodes) {
            for (int i = graph.begin(node); i < graph.end(node); i++) {
                final int other = graph.neighbour(i);
                // Keeps each edge between marked nodes once, taken from its lower endpoint.
                if (inside[other] && node < other) {
                    sources.add((long) node);
                    targets.add((long) other);
                }
            }
        }
        final long[] s = new long[sources.size()];
        final long[] t = new long[targets.size()];
        for (int i = 0; i < s.length; i++) {
            s[i] = sources.get(i);
            t[i] = targets.get(i);
        }
        return CchGraph.of(s, t);
    }
}
