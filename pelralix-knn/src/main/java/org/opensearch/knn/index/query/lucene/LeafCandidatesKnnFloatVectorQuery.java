package org.opensearch.knn.index.query.lucene;

import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.KnnCollector;
import org.apache.lucene.search.KnnFloatVectorQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TotalHits;
import org.apache.lucene.search.knn.KnnCollectorManager;

/**
 * Lucene KNN float vector query that can wrap each per-leaf collector in a
 * {@link KthScoreStallCollector}, and that merges per-leaf results by concatenating all of
 * their hits instead of trimming them to a global top-k.
 */
public class LeafCandidatesKnnFloatVectorQuery extends KnnFloatVectorQuery {

    private final int stallPatience;

    public LeafCandidatesKnnFloatVectorQuery(String field, float[] target, int k, Query filter) {
        // A stall patience of 0 disables wrapping, so this behaves like a plain
        // KnnFloatVectorQuery apart from the merge.
        this(field, target, k, filter, 0);
    }

    /**
     * @param field          KNN vector field name.
     * @param target         query vector.
     * @param k              number of nearest neighbours searched per leaf.
     * @param filter         optional pre-filter for the leaf search.
     * @param stallPatience  patience for the per-leaf
     *                       {@link org.opensearch.knn.index.query.lucene.KthScoreStallCollector};
     *                       {@code 0} or less leaves the collector chain identical to
     *                       {@link KnnFloatVectorQuery}'s default.
     */
    public LeafCandidatesKnnFloatVectorQuery(String field, float[] target, int k, Query filter, int stallPatience) {
        super(field, target, k, filter);
        this.stallPatience = stallPatience;
    }

    public int stallPatience() {
        return stallPatience;
    }

    @Override
    protected KnnCollectorManager getKnnCollectorManager(int k, IndexSearcher searcher) {
        final KnnCollectorManager delegate = super.getKnnCollectorManager(k, searcher);
        // The superclass manager may be optimistic: it collects fewer than k hits in a leaf and
        // re-searches against a global k-th score, which this query's concatenating merge does
        // not have. A plain method reference is never optimistic, so every leaf collects k.
        if (stallPatience <= 0) {
            // Stall-strategy off: the same collectors as KnnFloatVectorQuery, k per leaf.
            return delegate::newCollector;
        }
        // Wrap the per-leaf collector in KthScoreStallCollector so each leaf halts
        // the traversal once its k-th candidate has stopped improving for `patience`
        // consecutive candidate expansions.
        return (visitLimit, strategy, ctx) -> {
            KnnCollector collector = delegate.newCollector(visitLimit, strategy, ctx);
            // A null leaf collector is passed through instead of being wrapped. The wrapper uses
            // this query's stallPatience rather than patienceFor(k), with the default epsilon.
            return collector == null ? null : new KthScoreStallCollector(collector, stallPatience);
        };
    }

    /**
     * Merges per-leaf results by copying every leaf's score docs into one array, without sorting
     * or trimming. Total hits are summed; the relation becomes
     * {@code GREATER_THAN_OR_EQUAL_TO} if any leaf reports a lower bound.
     */
    @Override
    protected TopDocs mergeLeafResults(final TopDocs[] perLeafResults) {
        // The result can hold up to k hits per leaf, in leaf order and unsorted. For example, 3
        // leaves with k = 10 can give 30 docs. Any global ranking or trimming is left to the
        // caller.
        int total = 0;
        for (final TopDocs leafTopDocs : perLeafResults) {
            total += leafTopDocs.scoreDocs.length;
        }
        final ScoreDoc[] merged = new ScoreDoc[total];
        int offset = 0;
        long hits = 0L;
        TotalHits.Relation relation = TotalHits.Relation.EQUAL_TO;
        for (final TopDocs leafTopDocs : perLeafResults) {
            System.arraycopy(leafTopDocs.scoreDocs, 0, merged, offset, leafTopDocs.scoreDocs.length);
            offset += leafTopDocs.scoreDocs.length;
            hits += leafTopDocs.totalHits.value();
            // If any leaf count is only a lower bound, the summed total is a lower bound as well.
            if (leafTopDocs.totalHits.relation() != TotalHits.Relation.EQUAL_TO) {
                relation = TotalHits.Relation.GREATER_THAN_OR_EQUAL_TO;
            }
        }
        return new TopDocs(new TotalHits(hits, relation), merged);
    }

}
