/*
 * Ranks every node for contraction by recursive nested dissection. rank splits the graph into
 * connected components and hands each to dissect. dissect looks for a balanced vertex cut, falls
 * back to a BFS level separator, recurses into the parts left after removing the separator, and
 * only then gives the separator nodes the next ranks. Small or unsplittable components go to the
 * leaf order through an induced subgraph. The recursion shares the rank array, a one-element rank
 * counter and the inside flags, which mark the current working set; each step sets them before a
 * helper call and clears them afterwards.
 */
package io.pelralix.graph.cch;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;

/**
 * Contraction order by recursive nested dissection.
 *
 * <p>
 * The nodes are split at a balanced minimum vertex cut between two terminals (see {@link VertexCut}),
 * falling back to a {@linkplain LevelSeparator level separator}; the separator is ranked after the
 * remaining components, which recurse. Heuristic - no optimality guarantee. Components up to
 * {@code LEAF_SIZE} nodes are delegated to the leaf order, by default a {@link MinimumDegreeOrder}.
 */
public final class FlowCutterOrder implements ContractionOrder {

    /**
     * Components of at most this many nodes skip dissection and go straight to the leaf order.
     */
    private static final int LEAF_SIZE = 24;
    /**
     * Passed to the level-separator fallback as the least share of nodes each side of the level
     * must keep; with 100 nodes, both sides need at least 20.
     */
    private static final double MIN_BALANCE = 0.2;
    /**
     * Number of source-sink terminal pairs tried per component; the attempt index also varies the
     * peripheral start node.
     */
    private static final int ATTEMPTS = 3;

    private final ContractionOrder leafOrder;

    public FlowCutterOrder() {
        this(new MinimumDegreeOrder());
    }

    public FlowCutterOrder(final ContractionOrder leafOrder) {
        this.leafOrder = leafOrder;
    }

    @Override
    public int[] rank(final CchGraph graph) {
        return rank(graph, CchCancellation.NONE);
    }

    @Override
    public int[] rank(final CchGraph graph, final CchCancellation cancellation) {
        final int n = graph.nodeCount();
        final int[] rank = new int[n];
        // -1 marks a node that is not yet ranked; each node is later ranked once, as the
        // components and their separators partition the node set.
        Arrays.fill(rank, -1);
        final boolean[] inside = new boolean[n];
        final int[] all = new int[n];
        for (int v = 0; v < n; v++) {
            all[v] = v;
        }
        // One-element array so that all recursive calls share and advance a single counter; ranks
        // are handed out consecutively from 0.
        final int[] next = { 0 };
        // inside is all false here, so componentsOf marks every node itself and clears the marks
        // again.
        for (final int[] component : componentsOf(graph, all, inside)) {
            dissect(graph, component, rank, next, inside, cancellation);
        }
        return rank;
    }

    /**
     * Ranks the component over {@code nodes}: ids from {@code next} upward, separators last.
     */
    private void dissect(final CchGraph graph,
                                final int[] nodes,
                                final int[] rank,
                                final int[] next,
                                final boolean[] inside,
                                final CchCancellation cancellation) {
        cancellation.check();
        if (nodes.length <= LEAF_SIZE) {
            rankLeaf(graph, nodes, rank, next, inside);
            return;
        }
        // The cut search follows only edges between marked nodes, so marking confines it to this
        // component; clearing afterwards restores the all-false state the next step relies on.
        mark(inside, nodes, true);
        int[] separator = bestBalancedCut(graph, nodes, inside);
        mark(inside, nodes, false);
        // An empty separator means no balanced cut was found; a separator covering every node
        // would leave nothing to recurse into, so both cases fall back.
        if (separator.length == 0 || separator.length >= nodes.length) {
            mark(inside, nodes, true);
            separator = LevelSeparator.of(graph, nodes, inside, MIN_BALANCE);
            mark(inside, nodes, false);
        }
        // Neither method split the component, so it is ranked as a leaf whatever its size.
        if (separator.length == 0 || separator.length >= nodes.length) {
            rankLeaf(graph, nodes, rank, next, inside);
            return;
        }
        final boolean[] isSeparator = new boolean[graph.nodeCount()];
        mark(isSeparator, separator, true);
        final int[] rest = new int[nodes.length - separator.length];
        int at = 0;
        for (final int node : nodes) {
            if (!isSeparator[node]) {
                rest[at++] = node;
            }
        }
        mark(inside, rest, true);
        final List<int[]> components = componentsOf(graph, rest, inside);
        mark(inside, rest, false);
        for (final int[] component : components) {
            dissect(graph, component, rank, next, inside, cancellation);
        }
        // Separators are ranked only after every component below them, so each separator node
        // outranks the nodes it separates; sorting puts separator nodes in ordinal order.
        Arrays.sort(separator);
        for (final int node : separator) {
            rank[node] = next[0]++;
        }
    }

    /**
     * Minimum vertex cut from a few terminal pairs spread inside the component, keeping the smallest
     * balanced one.
     */
    private static int[] bestBalancedCut(final CchGraph graph, final int[] nodes, final boolean[] inside) {
        // Sorting the copy makes the terminal choice depend only on the node set, since
        // peripheralNode starts from a position in this array.
        final int[] sorted = nodes.clone();
        Arrays.sort(sorted);
        int[] best = new int[0];
        for (int attempt = 0; attempt < ATTEMPTS; attempt++) {
            final int source = LevelSeparator.peripheralNode(graph, sorted, inside, attempt);
            final int sink = LevelSeparator.farthestFrom(graph, source, inside);
            // Terminals must differ for a cut to exist, so this attempt is skipped.
            if (source == sink) {
                continue;
            }
            final int[] cut = new VertexCut(graph, sorted, inside, source, sink).minimumCut();
            if (cut.length == 0 || !isBalanced(graph, sorted, inside, cut)) {
                continue;
            }
            // Strict less-than keeps the earliest attempt among equally small cuts.
            if (best.length == 0 || cut.length < best.length) {
                best = cut;
            }
        }
        return best;
    }

    private static boolean isBalanced(final CchGraph graph,
                                      final int[] nodes,
                                      final boolean[] inside,
                                      final int[] cut) {
        // Expects inside to mark all of nodes, the cut included.
        final boolean[] removed = new boolean[graph.nodeCount()];
        mark(removed, cut, true);
        final int[] rest = new int[nodes.length - cut.length];
        int at = 0;
        for (final int node : nodes) {
            if (!removed[node]) {
                rest[at++] = node;
            }
        }
        // A cut that covers every node leaves no part and counts as unbalanced.
        if (rest.length == 0) {
            return false;
        }
        // Clearing the cut marks stops the component search from walking through cut nodes;
        // rest[0] is still marked, so componentsOf leaves the marks alone, and the cut is marked
        // again for the caller.
        mark(inside, cut, false);
        int largest = 0;
        for (final int[] component : componentsOf(graph, rest, inside)) {
            largest = Math.max(largest, component.length);
        }
        mark(inside, cut, true);
        // The bound uses the full node count, cut included: with 100 nodes and a cut of 4, parts
        // of 70 and 26 pass because 70 <= 80, but parts of 85 and 11 fail.
        return largest <= nodes.length * 0.8;
    }

    private void rankLeaf(final CchGraph graph,
                          final int[] nodes,
                          final int[] rank,
                          final int[] next,
                          final boolean[] inside) {
        // Sorting in place fixes the positions that inducedSubgraph uses as local ordinals, so
        // local[i] is the leaf order's rank for nodes[i].
        Arrays.sort(nodes);
        // A single node needs no subgraph and simply takes the next rank.
        if (nodes.length == 1) {
            rank[nodes[0]] = next[0]++;
            return;
        }
        mark(inside, nodes, true);
        final int[] local = leafOrder.rank(LevelSeparator.inducedSubgraph(graph, nodes, inside));
        mark(inside, nodes, false);
        final Integer[] byLocalRank = new Integer[nodes.length];
        for (int i = 0; i < nodes.length; i++) {
            byLocalRank[i] = i;
        }
        // Positions are sorted by local rank and then given consecutive global ranks. For example,
        // local {2,0,1} for nodes {5,7,9} with next at 10 ranks node 7 as 10, node 9 as 11 and
        // node 5 as 12.
        Arrays.sort(byLocalRank, Comparator.comparingInt(i -> local[i]));
        for (final int i : byLocalRank) {
            rank[nodes[i]] = next[0]++;
        }
    }

    /**
     * Connected components of {@code nodes} over the edges between marked nodes. If {@code nodes}
     * are not marked yet, they are marked for the duration of the call.
     */
    private static List<int[]> componentsOf(final CchGraph graph, final int[] nodes, final boolean[] inside) {
        // Only the first node is checked, so the set is taken to be either all marked or all
        // unmarked; an empty set counts as unmarked and yields no components.
        final boolean alreadyMarked = nodes.length > 0 && inside[nodes[0]];
        if (!alreadyMarked) {
            mark(inside, nodes, true);
        }
        final boolean[] seen = new boolean[graph.nodeCount()];
        final List<int[]> components = new ArrayList<>();
        final int[] sorted = nodes.clone();
        Arrays.sort(sorted);
        // Roots are tried in ascending order, so each component is discovered from its smallest
        // node.
        for (final int root : sorted) {
            if (seen[root]) {
                continue;
            }
            final List<Integer> component = new ArrayList<>();
            // Depth-first search with an explicit stack; a node is flagged seen when it is pushed,
            // so it is pushed at most once and never leaves the marked set.
            final Deque<Integer> pending = new ArrayDeque<>();
            pending.push(root);
            seen[root] = true;
            while (!pending.isEmpty()) {
                final int node = pending.pop();
                component.add(node);
                for (int i = graph.begin(node); i < graph.end(node); i++) {
                    final int other = graph.neighbour(i);
                    if (inside[other] && !seen[other]) {
                        seen[other] = true;
                        pending.push(other);
                    }
                }
            }
            final int[] result = new int[component.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = component.get(i);
            }
            Arrays.sort(result);
            components.add(result);
        }
        if (!alreadyMarked) {
            mark(inside, nodes, false);
        }
        // Each component is already sorted, so c[0] is its smallest node and the list is ordered
        // by smallest member.
        components.sort(Comparator.comparingInt(c -> c[0]));
        return components;
    }

    private static void mark(final boolean[] flags, final int[] nodes, final boolean value) {
        for (final int node : nodes) {
            flags[node] = value;
        }
    }
}
