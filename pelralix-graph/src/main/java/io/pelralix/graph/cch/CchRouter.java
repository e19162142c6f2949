package io.pelralix.graph.cch;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

/**
 * Queries over a customized contraction hierarchy: bidirectional upward searches for distances and routes,
 * with shortcuts unpacked through their recorded middle nodes, an elimination-tree distance query, and a
 * one-to-all distance query.
 */
public final class CchRouter {

    /**
     * Picks which of the metric's weight and middle arrays an upward edge is read with.
     */
    private enum Direction {
        FORWARD,
        BACKWARD
    }

    private final CchMetric metric;
    private final ContractionHierarchy hierarchy;

    /**
     * The hierarchy comes from the metric, so queries and weights always share one edge numbering.
     */
    public CchRouter(CchMetric metric) {
        this.metric = metric;
        this.hierarchy = metric.hierarchy();
    }

    public ContractionHierarchy hierarchy() {
        return hierarchy;
    }

    /** Creates a reusable query state for this router. */
    public Searcher newSearcher() {
        return new Searcher();
    }

    /** A routed path: whether one was found, its total cost, and the node identifiers it runs through, in order. */
    public record Route(boolean found, long cost, List<Long> nodes) {}

    /**
     * The query's search state, reused across queries. A query counter marks which array slots belong to the
     * current query, so the arrays are never cleared between queries.
     */
    public final class Searcher {
        /**
         * All per-node arrays are indexed by rank, not ordinal. A slot belongs to the current
         * query only while its stamp equals the counter.
         */
        private final long[] distanceForward;
        private final long[] distanceBackward;
        private final int[] stampForward;
        private final int[] stampBackward;
        private final int[] parentEdgeForward;
        private final int[] parentEdgeBackward;
        private final MinHeap heapForward = new MinHeap();
        private final MinHeap heapBackward = new MinHeap();

        /**
         * Incremented before every search, so the first query uses 1 and the zeroed stamp arrays
         * start out marking no slot as current.
         */
        private int stamp;
        /**
         * Rank where the last bidirectional search found its best total, or -1. Only search() sets
         * it and the parent edges, so findRoute must unpack straight after its own search; the
         * elimination-tree and one-to-all queries leave it as it was.
         */
        private int meeting = -1;

        private Searcher() {
            int n = hierarchy.nodeCount();
            this.distanceForward = new long[n];
            this.distanceBackward = new long[n];
            this.stampForward = new int[n];
            this.stampBackward = new int[n];
            this.parentEdgeForward = new int[n];
            this.parentEdgeBackward = new int[n];
        }

        /**
         * Shortest-path cost between two nodes by stable identifier, or {@link CchMetric#UNREACHABLE} when either is
         * off the graph or one cannot reach the other.
         */
        public long distance(long sourceId, long targetId) {
            int from = hierarchy.graph().ordinal(sourceId);
            int to = hierarchy.graph().ordinal(targetId);
            // A negative ordinal means the identifier is not on the graph.
            if (from < 0 || to < 0) return CchMetric.UNREACHABLE;
            // The search works in rank space; unpacking maps ranks back to identifiers.
            return search(hierarchy.rankOf(from), hierarchy.rankOf(to));
        }

        /**
         * The identifiers of the nodes a shortest path runs through, both ends included, or an empty list
         * when none exists.
         */
        public List<Long> route(long sourceId, long targetId) {
            return findRoute(sourceId, targetId).nodes();
        }

        /** The same route as {@link #route} together with the shortest-path cost. */
        public Route findRoute(long sourceId, long targetId) {
            long cost = distance(sourceId, targetId);
            // The unreachable value means no path exists; the route is then empty with cost 0.
            if (cost >= CchMetric.UNREACHABLE) return new Route(false, 0, List.of());
            // Reads the meeting node and parent edges the distance call just left behind.
            return new Route(true, cost, unpackFromLastSearch());
        }

        private List<Long> unpackFromLastSearch() {
            // The forward search reached the meeting node from the source over upward edges; replaying them
            // bottom to top, then descending the backward search's upward edges from there, visits every node
            // of the answer in order.
            ArrayDeque<Integer> upward = new ArrayDeque<>();
            // Walks from the meeting node down to the source, stopping at the -1 parent set only
            // on the search root. Pushing reverses the edges into bottom-to-top order.
            for (int node = meeting; parentEdgeForward[node] >= 0; node = lowerEndpointOf(parentEdgeForward[node])) {
                upward.push(parentEdgeForward[node]);
            }
            List<Integer> ranks = new ArrayList<>();
            while (!upward.isEmpty()) {
                append(ranks, unpacked(upward.pop(), Direction.FORWARD));
            }
            // When the source is the meeting node there are no forward edges, so the meeting node
            // starts the list. A query from a node to itself yields just that node.
            if (ranks.isEmpty()) ranks.add(meeting);
            // Backward parent edges, taken from the meeting node downward, already run in travel
            // order toward the target.
            for (int node = meeting; parentEdgeBackward[node] >= 0; node = lowerEndpointOf(parentEdgeBackward[node])) {
                append(ranks, unpacked(parentEdgeBackward[node], Direction.BACKWARD));
            }
            List<Long> route = new ArrayList<>(ranks.size());
            for (int rank : ranks) {
                route.add(hierarchy.graph().nodeId(hierarchy.nodeAtRank(rank)));
            }
            return route;
        }

        private void append(List<Integer> ranks, List<Integer> segment) {
            // A segment's first node is the previous one's last; skipping it keeps every node exactly once.
            for (int i = ranks.isEmpty() ? 0 : 1; i < segment.size(); i++) ranks.add(segment.get(i));
        }

        /** The ranks of the nodes the given upward edge stands for, in travel order. */
        private List<Integer> unpacked(int upEdge, Direction direction) {
            List<Integer> segment = new ArrayList<>();
            CchRouter.this.unpack(upEdge, direction, segment);
            return segment;
        }

        /**
         * The distance found by relaxing the upward edges along the elimination-tree ancestors of the source
         * and of the target, then minimising over the ancestors both sides reached.
         */
        public long distanceByEliminationTree(long sourceId, long targetId) {
            int from = hierarchy.graph().ordinal(sourceId);
            int to = hierarchy.graph().ordinal(targetId);
            if (from < 0 || to < 0) return CchMetric.UNREACHABLE;
            int sourceRank = hierarchy.rankOf(from);
            int targetRank = hierarchy.rankOf(to);
            // A fresh stamp invalidates every slot left by earlier queries without clearing the
            // arrays.
            stamp++;
            stampForward[sourceRank] = stamp;
            distanceForward[sourceRank] = 0;
            stampBackward[targetRank] = stamp;
            distanceBackward[targetRank] = 0;
            // Upward searches only ever reach elimination-tree ancestors, so the meeting node lies among them.
            relaxAncestors(sourceRank, true);
            relaxAncestors(targetRank, false);
            long best = CchMetric.UNREACHABLE;
            // A node counts only when both sides reached it in this query.
            for (int node = sourceRank; node != -1; node = hierarchy.parentOf(node)) {
                if (stampForward[node] == stamp && stampBackward[node] == stamp) {
                    long total = distanceForward[node] + distanceBackward[node];
                    if (total < best) best = total;
                }
            }
            for (int node = targetRank; node != -1; node = hierarchy.parentOf(node)) {
                if (stampForward[node] == stamp && stampBackward[node] == stamp) {
                    long total = distanceForward[node] + distanceBackward[node];
                    if (total < best) best = total;
                }
            }
            return best;
        }

        private void relaxAncestors(int rank, boolean forward) {
            long[] distance = forward ? distanceForward : distanceBackward;
            int[] stamps = forward ? stampForward : stampBackward;
            // Walking from the start toward the root visits the chain in rising rank. Every upward
            // edge into a node comes from a lower node on the same chain, so a node's distance is
            // final before its own edges are relaxed.
            for (int node = rank; node != -1; node = hierarchy.parentOf(node)) {
                // Ancestors this side never reached have no distance to pass on.
                if (stamps[node] != stamp) continue;
                long base = distance[node];
                for (int edge = hierarchy.upBegin(node); edge < hierarchy.upEnd(node); edge++) {
                    long weight = forward ? metric.forward(edge) : metric.backward(edge);
                    if (weight >= CchMetric.UNREACHABLE) continue;
                    int neighbour = hierarchy.upTarget(edge);
                    long best = base + weight;
                    if (stamps[neighbour] != stamp || best < distance[neighbour]) {
                        stamps[neighbour] = stamp;
                        distance[neighbour] = best;
                    }
                }
            }
        }

        /**
         * The shortest distance from one node to every other, indexed by ordinal; {@link CchMetric#UNREACHABLE} where
         * none exists and an empty array for an unknown source. An upward search from the source is followed
         * by one downward sweep over all ranks.
         */
        public long[] distancesFrom(long sourceId) {
            int n = hierarchy.nodeCount();
            int source = hierarchy.graph().ordinal(sourceId);
            // An unknown source gives an empty array, not one filled with the unreachable value.
            if (source < 0) return new long[0];
            long[] byRank = new long[n];
            Arrays.fill(byRank, CchMetric.UNREACHABLE);
            // Distances are kept by rank until the final remap.
            byRank[hierarchy.rankOf(source)] = 0;
            heapForward.clear();
            heapForward.push(0, hierarchy.rankOf(source));
            while (!heapForward.isEmpty()) {
                long distance = heapForward.peekKey();
                int node = heapForward.pop();
                // A node may sit in the heap several times. Only the entry matching its current
                // best distance is expanded; older ones are skipped.
                if (distance > byRank[node]) continue;
                for (int edge = hierarchy.upBegin(node); edge < hierarchy.upEnd(node); edge++) {
                    long weight = metric.forward(edge);
                    if (weight >= CchMetric.UNREACHABLE) continue;
                    int next = hierarchy.upTarget(edge);
                    if (distance + weight < byRank[next]) {
                        byRank[next] = distance + weight;
                        heapForward.push(byRank[next], next);
                    }
                }
            }
            // Sweeping from the highest rank down extends each distance over the downward edges; a node only
            // reads higher-ranked neighbours, whose distances are already final.
            for (int node = n - 1; node >= 0; node--) {
                long distance = byRank[node];
                for (int edge = hierarchy.upBegin(node); edge < hierarchy.upEnd(node); edge++) {
                    long higher = byRank[hierarchy.upTarget(edge)];
                    // Travelling down from the higher node to this one uses the edge's backward
                    // weight.
                    long weight = metric.backward(edge);
                    // Both parts must be reachable before adding, so unreachable nodes keep the
                    // unreachable value.
                    if (higher < CchMetric.UNREACHABLE && weight < CchMetric.UNREACHABLE
                            && higher + weight < distance) {
                        distance = higher + weight;
                    }
                }
                byRank[node] = distance;
            }
            long[] byNode = new long[n];
            // Converts rank order to ordinal order. If nodeAtRank(0) is 5, byNode[5] takes
            // byRank[0].
            for (int node = 0; node < n; node++) byNode[hierarchy.nodeAtRank(node)] = byRank[node];
            return byNode;
        }

        private long search(int from, int to) {
            // A new stamp makes every slot from earlier queries count as unvisited.
            stamp++;
            heapForward.clear();
            heapBackward.clear();
            meeting = -1;
            stampForward[from] = stamp;
            distanceForward[from] = 0;
            // A -1 parent marks a search root; route unpacking stops there.
            parentEdgeForward[from] = -1;
            heapForward.push(0, from);
            stampBackward[to] = stamp;
            distanceBackward[to] = 0;
            parentEdgeBackward[to] = -1;
            heapBackward.push(0, to);

            long best = CchMetric.UNREACHABLE;
            while (true) {
                // A side stays live only while its smallest key is below the best total. Once
                // neither is, no unsettled node can give a shorter path.
                boolean forwardLive = !heapForward.isEmpty() && heapForward.peekKey() < best;
                boolean backwardLive = !heapBackward.isEmpty() && heapBackward.peekKey() < best;
                if (!forwardLive && !backwardLive) break;
                // Expands the side with the smaller key, the forward side on ties.
                boolean forward = forwardLive && (!backwardLive || heapForward.peekKey() <= heapBackward.peekKey());

                long[] distance = forward ? distanceForward : distanceBackward;
                long[] otherDistance = forward ? distanceBackward : distanceForward;
                int[] stamps = forward ? stampForward : stampBackward;
                int[] otherStamps = forward ? stampBackward : stampForward;
                int[] parentEdges = forward ? parentEdgeForward : parentEdgeBackward;
                MinHeap heap = forward ? heapForward : heapBackward;

                long popped = heap.peekKey();
                int node = heap.pop();
                // Skips stale heap entries superseded by a shorter distance.
                if (popped > distance[node]) continue;
                // Checks for a meeting when a node is settled on this side, whatever the other
                // side's state.
                if (otherStamps[node] == stamp && popped + otherDistance[node] < best) {
                    best = popped + otherDistance[node];
                    meeting = node;
                }
                for (int edge = hierarchy.upBegin(node); edge < hierarchy.upEnd(node); edge++) {
                    long weight = forward ? metric.forward(edge) : metric.backward(edge);
                    if (weight >= CchMetric.UNREACHABLE) continue;
                    int neighbour = hierarchy.upTarget(edge);
                    long candidate = popped + weight;
                    // Either the first visit in this query or a strict improvement. The parent
                    // edge is recorded alongside so the route can be unpacked.
                    if (stamps[neighbour] != stamp || candidate < distance[neighbour]) {
                        stamps[neighbour] = stamp;
                        distance[neighbour] = candidate;
                        parentEdges[neighbour] = edge;
                        heap.push(candidate, neighbour);
                    }
                }
            }
            return best;
        }
    }

    /**
     * Expands an upward edge into the ranks of the original path it stands for, splitting each shortcut at its
     * recorded middle node until only original edges remain.
     */
    private void unpack(int upEdge, Direction direction, List<Integer> into) {
        record Segment(int edge, Direction direction) {}
        Deque<Segment> pending = new ArrayDeque<>();
        pending.push(new Segment(upEdge, direction));
        List<Integer> nodes = new ArrayList<>();
        while (!pending.isEmpty()) {
            Segment segment = pending.pop();
            int lower = lowerEndpointOf(segment.edge());
            int upper = hierarchy.upTarget(segment.edge());
            int middle = segment.direction() == Direction.FORWARD
                ? metric.forwardMiddle(segment.edge()) : metric.backwardMiddle(segment.edge());
            // A middle of -1 marks an original edge. Only the very first one contributes its start
            // node, because each later edge starts where the previous one ended.
            if (middle == -1) {
                int from = segment.direction() == Direction.FORWARD ? lower : upper;
                if (nodes.isEmpty()) nodes.add(from);
                nodes.add(segment.direction() == Direction.FORWARD ? upper : lower);
            } else {
                // A forward shortcut runs lower -> middle -> upper, a backward one upper -> middle -> lower;
                // both halves are upward edges out of the middle node.
                int side = segment.direction() == Direction.FORWARD ? lower : upper;
                int other = segment.direction() == Direction.FORWARD ? upper : lower;
                int firstHalf = hierarchy.findUpEdge(middle, side);
                int secondHalf = hierarchy.findUpEdge(middle, other);
                assert firstHalf >= 0 && secondHalf >= 0 : "a shortcut names a middle it is not joined to";
                // The second half is pushed first so the first half pops first. The first half is
                // travelled down into the middle (backward), the second up out of it (forward).
                pending.push(new Segment(secondHalf, Direction.FORWARD));
                pending.push(new Segment(firstHalf, Direction.BACKWARD));
            }
        }
        // Nothing is added until the whole edge is expanded.
        into.addAll(nodes);
    }

    /** The rank owning the given upward edge, found through the CSR offsets. */
    private int lowerEndpointOf(int upEdge) {
        // Finds the largest rank whose upBegin is at most the edge. With upBegin [0, 2, 2, 5],
        // edge 3 belongs to rank 2, not to rank 1, which owns no edges.
        int low = 0;
        int high = hierarchy.nodeCount() - 1;
        while (low < high) {
            // Rounding mid up guarantees that low = mid always moves the range forward.
            int mid = (low + high + 1) >>> 1;
            if (hierarchy.upBegin(mid) <= upEdge) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }
        return low;
    }

    /** A growable binary min-heap of (key, value) pairs. */
    private static final class MinHeap {
        /**
         * Starts at 16 slots and doubles whenever it fills.
         */
        private long[] keys = new long[16];
        private int[] values = new int[16];
        private int size;

        void clear() {
            size = 0;
        }

        boolean isEmpty() {
            return size == 0;
        }

        long peekKey() {
            // Only meaningful while the heap is non-empty.
            return keys[0];
        }

        void push(long key, int value) {
            if (size == keys.length) {
                keys = Arrays.copyOf(keys, size * 2);
                values = Arrays.copyOf(values, size * 2);
            }
            int at = size++;
            keys[at] = key;
            values[at] = value;
            while (at > 0) {
                int parent = (at - 1) >>> 1;
                // Equal keys stop the sift-up.
                if (keys[parent] <= keys[at]) break;
                swap(parent, at);
                at = parent;
            }
        }

        /**
         * The heap must be non-empty. The last entry moves to the root and sinks to its place.
         */
        int pop() {
            int result = values[0];
            size--;
            if (size > 0) {
                keys[0] = keys[size];
                values[0] = values[size];
                int at = 0;
                while (true) {
                    int left = at * 2 + 1;
                    if (left >= size) break;
                    int right = left + 1;
                    int smaller = right < size && keys[right] < keys[left] ? right : left;
                    if (keys[at] <= keys[smaller]) break;
                    swap(at, smaller);
                    at = smaller;
                }
            }
            return result;
        }

        private void swap(int a, int b) {
            long key = keys[a];
            keys[a] = keys[b];
            keys[b] = key;
            int value = values[a];
            values[a] = values[b];
            values[b] = value;
        }
    }
}
