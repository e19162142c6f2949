package org.opensearch.knn.index.query.lucene;

import org.apache.lucene.search.HnswQueueSaturationCollector;
import org.apache.lucene.search.KnnCollector;

/**
 * KnnCollector decorator that stops an HNSW per-leaf search when the delegate's k-th score has
 * stopped improving across subsequent candidate expansions.
 *
 * <ul>
 *   <li>{@link HnswQueueSaturationCollector} provides the {@link #nextCandidate()} callback.</li>
 *   <li>On every {@code nextCandidate()}, we read {@code delegate.minCompetitiveSimilarity()} and
 *       track the best (max) k-th score seen so far plus a running total of all positive
 *       improvements. An expansion whose improvement is at most {@code epsilon * totalImprovement}
 *       counts as stalled; any larger improvement resets the stall counter. Once more than
 *       {@link #patience} consecutive expansions have stalled, the search is stopped.</li>
 *   <li>{@link #earlyTerminated()} reports {@code true} once stalled or when the base collector
 *       reports termination.</li>
 * </ul>
 *
 * <p>{@link #patienceFor(int)} picks the patience from k: {@link #DEFAULT_PATIENCE} below
 * {@link #WIDE_WALK_THRESHOLD}, {@link #WIDE_WALK_PATIENCE} from {@link #WIDE_WALK_THRESHOLD},
 * and {@link #DEEP_WALK_PATIENCE} from {@link #DEEP_WALK_THRESHOLD}.
 */
public class KthScoreStallCollector extends HnswQueueSaturationCollector {

    public static final int DEFAULT_PATIENCE = 2;
    public static final double DEFAULT_EPSILON = 0.001;

    /** At k >= 350, patience is raised to 4. */
    public static final int WIDE_WALK_THRESHOLD = 350;
    public static final int WIDE_WALK_PATIENCE = 4;

    /** At k >= 600, patience is raised to 8. */
    public static final int DEEP_WALK_THRESHOLD = 600;
    public static final int DEEP_WALK_PATIENCE = 8;

    private final KnnCollector delegate;
    private final int patience;
    private final double epsilon;

    /**
     * Returns the patience value the stall collector should use for a given collector {@code k}.
     * Defaults to {@link #DEFAULT_PATIENCE} for k < {@link #WIDE_WALK_THRESHOLD}; bumps to
     * {@link #WIDE_WALK_PATIENCE} at k >= {@link #WIDE_WALK_THRESHOLD}; bumps to
     * {@link #DEEP_WALK_PATIENCE} at k >= {@link #DEEP_WALK_THRESHOLD}.
     */
    public static int patienceFor(int k) {
        // The deep threshold is checked first; in the other order every k >= 350, including k =
        // 1000, would get 4. For example, k = 500 gives 4 and k = 600 gives 8.
        if (k >= DEEP_WALK_THRESHOLD) return DEEP_WALK_PATIENCE;
        if (k >= WIDE_WALK_THRESHOLD) return WIDE_WALK_PATIENCE;
        return DEFAULT_PATIENCE;
    }

    private float bestKthScore = Float.NEGATIVE_INFINITY;
    private double totalImprovement;
    private int stalledExpansions;
    private boolean stalled;

    /**
     * Wraps delegate with stall-detection termination. Uses
     * {@link #DEFAULT_EPSILON} for the relational gate.
     */
    public KthScoreStallCollector(KnnCollector delegate, int patience) {
        this(delegate, patience, DEFAULT_EPSILON);
    }

    /**
     * Wraps delegate with configurable patience and epsilon.
     *
     * <p>Patience = number of consecutive non-improving candidate expansions tolerated before
     * declaring a stall. Epsilon = fraction of {@code totalImprovement} at or below which an
     * observed k-th-score delta is treated as no improvement.
     */
    public KthScoreStallCollector(KnnCollector delegate, int patience, double epsilon) {
        // Saturation threshold 0 and patience 0 for the base collector; its own saturation
        // logic never runs because nextCandidate() is overridden below.
        super(delegate, 0.0, 0);
        this.delegate = delegate;
        this.patience = patience;
        this.epsilon = epsilon;
    }

    /**
     * Patience derived from {@code delegate.k()} via {@link #patienceFor(int)};
     * epsilon = {@link #DEFAULT_EPSILON}.
     */
    public KthScoreStallCollector(KnnCollector delegate) {
        this(delegate, patienceFor(delegate.k()));
    }

    @Override
    public boolean earlyTerminated() {
        // Once stalled is set it is never cleared, so every later check on this collector also
        // reports termination.
        return stalled || super.earlyTerminated();
    }

    @Override
    public void nextCandidate() {
        final float kthScore = delegate.minCompetitiveSimilarity();
        // Until the delegate reports a finite k-th score there is nothing to measure, so these
        // expansions neither count as stalled nor reset the counter.
        if (kthScore == Float.NEGATIVE_INFINITY) {
            return;
        }
        // The first finite score only seeds the baseline. No improvement is recorded for it.
        if (bestKthScore == Float.NEGATIVE_INFINITY) {
            bestKthScore = kthScore;
            return;
        }

        // A zero or negative delta leaves bestKthScore and totalImprovement unchanged.
        final double improvement = kthScore - bestKthScore;
        if (improvement > 0.0) {
            totalImprovement += improvement;
            bestKthScore = kthScore;
        }

        // The current gain is already in totalImprovement. For example, if the first gain is 0.5,
        // the total becomes 0.5 and the gate is 0.0005, so that gain resets the counter. With a
        // total of 2.0 and epsilon 0.001, gains of 0.002 or less count as stalled.
        final boolean didNotImprove = improvement <= epsilon * totalImprovement;
        if (didNotImprove) {
            stalledExpansions++;
        } else {
            stalledExpansions = 0;
        }

        // The comparison is strict, so with patience 2 the search stops on the third consecutive
        // stalled expansion. With patience 0, a single stalled expansion stops it.
        if (stalledExpansions > patience) {
            stalled = true;
        }
    }

}
