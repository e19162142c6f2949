package io.pelralix.graph.cch;

import java.util.Arrays;

/**
 * Customisation: the costs bound onto a built hierarchy.
 *
 * <p>Customising never changes the topology. Triangle relaxation propagates
 * every cost to the upward edge between the higher-ranked neighbours of each
 * node, and records middles on the way. Costs are stored in four bytes a
 * direction: an input weight that does not fit in that width is rejected
 * rather than truncated.
 */
public final class CchMetric {

    /**
     * Input weights at or above this mean no edge; they are stored as
     * [#UNREACHABLE_NARROW].
     */
    public static final long UNREACHABLE = Long.MAX_VALUE / 4;

    /** The narrow unreachable sentinel; finite weights must not exceed it. */
    public static final int UNREACHABLE_NARROW = 0x1FFFFFFF;

    /** A middle of -1 means the edge was never relaxed through a lower node. */
    public static final int NO_MIDDLE = -1;

    private final ContractionHierarchy hierarchy;
    private final CchArrays.Longs forward;
    /**
     * Both cost arrays hold one entry per upward edge. The middle arrays are either that length or
     * empty for a distance-only metric.
     */
    private final CchArrays.Longs backward;
    private final CchArrays.Ints forwardMiddle;
    private final CchArrays.Ints backwardMiddle;

    /**
     * Narrows a weight to four bytes: unreachable weights become
     * [#UNREACHABLE_NARROW], and weights too wide to store fail naming the edge.
     */
    private static int narrow(long weight, int edge) {
        // Every weight from UNREACHABLE up becomes the one sentinel, so very large no-edge weights
        // never reach the width check below.
        if (weight >= CchMetric.UNREACHABLE) {
            return UNREACHABLE_NARROW;
        }
        // Weights between the narrow sentinel and UNREACHABLE are rejected rather than wrapped. A
        // weight exactly equal to the sentinel passes and afterwards reads as unreachable.
        if (weight > UNREACHABLE_NARROW) {
            throw new IllegalArgumentException("the weight on edge " + edge + " is " + weight + ", which does not fit in four bytes;"
                    + " costs must stay below " + UNREACHABLE_NARROW);
        }
        // The value is at most 0x1FFFFFFF here, so the cast keeps it exactly.
        return (int) weight;
    }

    CchMetric(ContractionHierarchy hierarchy, CchArrays.Longs forward, CchArrays.Longs backward, CchArrays.Ints forwardMiddle, CchArrays.Ints backwardMiddle) {
        this.hierarchy = hierarchy;
        this.forward = forward;
        this.backward = backward;
        this.forwardMiddle = forwardMiddle;
        this.backwardMiddle = backwardMiddle;
    }

    /** Whether this metric carries a middle per edge. */
    boolean hasMiddles() {
        // Middles are either full length or empty, so the length tells them apart. A hierarchy
        // with no edges reports no middles even when they were requested.
        return forwardMiddle.length() > 0;
    }

    /**
     * Customises the hierarchy against a single edge array, recording middles.
     * Costs stay at or below [#UNREACHABLE_NARROW].
     *
     * @param hierarchy the built hierarchy
     * @param sources the source nodes, as node IDs
     * @param targets the target nodes, as node IDs
     * @param weights the costs bound to them
     * @return the customised metric, with middles for unpacking
     * @throws IllegalArgumentException if an edge is not in the topology
     */
    public static CchMetric customize(ContractionHierarchy hierarchy, long[] sources, long[] targets, long[] weights) {
        return customize(hierarchy, sources, targets, weights, true);
    }

    /**
     * Customises the hierarchy against a single edge array.
     *
     * @param hierarchy the built hierarchy
     * @param sources the source nodes, as node IDs
     * @param targets the target nodes, as node IDs
     * @param weights the costs bound to them
     * @param withMiddles record a middle per customised edge for path unpacking; when false the metric is distance-only (#hasMiddles() is false)
     * @return the customised metric, with middles when requested
     * @throws IllegalArgumentException if an edge is not in the topology
     */
    public static CchMetric customize(ContractionHierarchy hierarchy, long[] sources, long[] targets, long[] weights, boolean withMiddles) {
        return customize(hierarchy, sources, targets, weights, withMiddles, CchCancellation.NONE);
    }

    /**
     * As {@link #customize(ContractionHierarchy, long[], long[], long[], boolean)}; observes {@code cancellation} at each node of the triangle relaxation.
     */
    public static CchMetric customize(ContractionHierarchy hierarchy, long[] sources, long[] targets, long[] weights, boolean withMiddles, CchCancellation cancellation) {
        if (sources.length != targets.length || sources.length != weights.length) {
            throw new IllegalArgumentException("sources, targets and weights must match: " + sources.length + ", " + targets.length + ", " + weights.length);
        }
        CchGraph graph = hierarchy.graph();
        int edgeCount = hierarchy.edgeCount();

        int[] forward = new int[edgeCount];
        int[] backward = new int[edgeCount];
        // Every edge starts unreachable, so both the min() below and the triangle relaxation can
        // only lower a cost.
        Arrays.fill(forward, UNREACHABLE_NARROW);
        Arrays.fill(backward, UNREACHABLE_NARROW);
        int[] forwardMiddle = withMiddles ? new int[edgeCount] : null;
        int[] backwardMiddle = withMiddles ? new int[edgeCount] : null;
        if (withMiddles) {
            Arrays.fill(forwardMiddle, NO_MIDDLE);
            Arrays.fill(backwardMiddle, NO_MIDDLE);
        }

        // store each input edge on the upward edge between its endpoints' ranks,
        // in the direction it climbs
        for (int i = 0; i < sources.length; i++) {
            // Zero is allowed; only strictly negative weights are refused.
            if (weights[i] < 0) {
                // shortest paths are undefined once a cost can be negative
                throw new IllegalArgumentException("a negative weight has no shortest path: " + weights[i] + " on edge " + i);
            }
            int u = graph.ordinal(sources[i]);
            int v = graph.ordinal(targets[i]);
            // A negative ordinal is how an unknown node ID shows up here.
            if (u < 0 || v < 0) {
                throw new IllegalArgumentException("edge " + i + " names a node the hierarchy does not contain");
            }
            // Self-loops are dropped: they have no upward edge, and with nonnegative costs they
            // never shorten a path.
            if (u == v) {
                continue;
            }
            int ru = hierarchy.rankOf(u);
            int rv = hierarchy.rankOf(v);
            int lower = Math.min(ru, rv);
            int higher = Math.max(ru, rv);
            int edge = hierarchy.findUpEdge(lower, higher);
            if (edge < 0) {
                throw new IllegalArgumentException("edge " + i + " is not in the hierarchy's topology");
            }
            // The edge named in a width error is the position in the input arrays, not the
            // hierarchy edge.
            int narrow = narrow(weights[i], i);
            // An input edge climbing from the lower-ranked end is a forward cost; one descending
            // from the higher end is a backward cost.
            if (ru < rv) {
                // Duplicate input edges between the same pair keep the cheapest weight.
                forward[edge] = Math.min(forward[edge], narrow);
            } else {
                backward[edge] = Math.min(backward[edge], narrow);
            }
        }

        // every vertex relaxes each pair of its up-edges into the edge closing
        // the triangle above it; the first strictly cheaper path wins
        for (int v = 0; v < hierarchy.nodeCount(); v++) {
            // Cancellation is seen once per node, so the delay before it takes effect grows with
            // the square of that node's up-degree.
            cancellation.check();
            int from = hierarchy.upBegin(v);
            int to = hierarchy.upEnd(v);
            for (int i = from; i < to; i++) {
                int a = hierarchy.upTarget(i);
                // Starting j after i visits each unordered pair once; both directions of the
                // closing edge are handled in the same pass.
                for (int j = i + 1; j < to; j++) {
                    int b = hierarchy.upTarget(j);
                    int ab = hierarchy.findUpEdge(a, b);
                    if (ab < 0) {
                        // the build must have added every triangle closure, so
                        // this is a corrupt hierarchy rather than an absent edge
                        throw new IllegalStateException("the hierarchy is missing the edge " + a + "->" + b + " closing a triangle at " + v);
                    }

                    // the path a -> v -> b through the lower node v, with v as its middle
                    int throughForward = backward[i] + forward[j];
                    // Two sentinels sum to 0x3FFFFFFE, still below Integer.MAX_VALUE, so the int
                    // addition cannot overflow. A sum containing a sentinel is never below the
                    // current cost, so stored costs stay at or below the sentinel. The strict
                    // comparison keeps the middle from the earliest v on ties.
                    if (throughForward < forward[ab]) {
                        forward[ab] = throughForward;
                        if (forwardMiddle != null) {
                            forwardMiddle[ab] = v;
                        }
                    }

                    // This is the mirror path: b down to v, then up to a.
                    int throughBackward = backward[j] + forward[i];
                    if (throughBackward < backward[ab]) {
                        backward[ab] = throughBackward;
                        if (backwardMiddle != null) {
                            backwardMiddle[ab] = v;
                        }
                    }
                }
            }
        }

        // Narrow costs are widened to Longs. A distance-only metric gets empty middle arrays.
        return new CchMetric(hierarchy, CchArrays.widened(forward), CchArrays.widened(backward),
                forwardMiddle != null ? CchArrays.of(forwardMiddle) : CchArrays.empty(),
                backwardMiddle != null ? CchArrays.of(backwardMiddle) : CchArrays.empty());
    }

    public ContractionHierarchy hierarchy() {
        return hierarchy;
    }

    /** The cost of climbing the given upward edge; [#UNREACHABLE_NARROW] or more means no finite cost. */
    public long forward(int edge) {
        // An unreachable edge reads back as UNREACHABLE_NARROW, not UNREACHABLE.
        return forward.get(edge);
    }

    public long backward(int edge) {
        return backward.get(edge);
    }

    /** The middle node of forward climb, or [#NO_MIDDLE]. */
    public int forwardMiddle(int edge) {
        // This only has meaning when hasMiddles() is true; otherwise the backing array is empty.
        return forwardMiddle.get(edge);
    }

    public int backwardMiddle(int edge) {
        return backwardMiddle.get(edge);
    }
}
