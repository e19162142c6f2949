/*
 * Runs an inner query to gather every matching document with its score, trims that list to a
 * per-leaf-scaled candidate limit, and recomputes each remaining candidate's score from the leaf's
 * full-precision float vectors. It then keeps the best k and hands them to a fixed doc-and-score
 * query, whose weight is returned. All of this search work runs inside createWeight. The fields
 * are set once in the constructor and never change. CandidateCollectorManager, topByScore, rescore
 * and SortedDocs form one pipeline: collect, trim, bulk-rescore, select.
 */
package org.opensearch.knn.index.query.lucene;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.apache.lucene.index.FloatVectorValues;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.CollectorManager;
import org.apache.lucene.search.DocAndFloatFeatureBuffer;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.LeafCollector;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryVisitor;
import org.apache.lucene.search.Scorable;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TotalHits;
import org.apache.lucene.search.VectorScorer;
import org.apache.lucene.search.Weight;
import org.apache.lucene.util.NumericUtils;
import org.opensearch.knn.index.query.common.QueryUtils;

/**
 * Runs an oversampled inner query to collect candidate documents, rescores every candidate at
 * full float precision against the original query vector, then returns the top K by recomputed
 * score via {@link QueryUtils#createDocAndScoreQuery}.
 *
 * <ul>
 *   <li>Candidates are capped at {@code max(oversampledK, k)} times the number of leaves,
 *       keeping the highest-scoring ones.</li>
 *   <li>The rescore pass sorts the candidate doc ids ascending, walks every leaf, and uses
 *       {@link FloatVectorValues#rescorer} + {@link VectorScorer.Bulk} to score each leaf's
 *       candidates in one bulk pass.</li>
 * </ul>
 */
public class LuceneEngineRescoreKnnVectorQuery extends Query {

    /**
     * Its matches become the candidates; their inner scores are used only for trimming, then
     * replaced by rescored values where a vector scorer exists.
     */
    private final Query oversampledQuery;
    private final String field;
    private final float[] queryVector;
    private final int k;
    /**
     * Used with k as a floor when sizing the candidate limit.
     */
    private final int oversampledK;
    private final QueryUtils queryUtils;

    public LuceneEngineRescoreKnnVectorQuery(
        final Query oversampledQuery,
        final String field,
        final float[] queryVector,
        final int k,
        final int oversampledK,
        final QueryUtils queryUtils
    ) {
        this.oversampledQuery = oversampledQuery;
        this.field = field;
        this.queryVector = queryVector;
        this.k = k;
        this.oversampledK = oversampledK;
        this.queryUtils = queryUtils;
    }

    @Override
    public Query rewrite(final IndexSearcher indexSearcher) {
        // Returning this leaves the query as is through rewriting, so the inner query only runs
        // when createWeight executes it.
        return this;
    }

    @Override
    public Weight createWeight(final IndexSearcher searcher, final ScoreMode scoreMode, final float boost) throws IOException {
        // Every createWeight call repeats the full inner search and rescore pass; nothing is
        // cached between calls.
        final ScoreDoc[] candidatePairs = searcher.search(oversampledQuery, new CandidateCollectorManager());
        final int candidateLimit = candidateLimit(searcher);
        // Trimming happens only when over the limit, keeping the highest inner scores with earlier
        // entries winning ties.
        final ScoreDoc[] limitedCandidates = candidatePairs.length > candidateLimit ? topByScore(candidatePairs, candidateLimit) : candidatePairs;
        final ScoreDoc[] rescored = rescore(searcher, limitedCandidates);
        // Candidates in leaves without vectors or a rescorer keep their inner score and compete
        // with rescored ones here.
        final ScoreDoc[] topK = topByScore(rescored, k);
        // Hit count equals the number returned, at most k, and is exact.
        final TopDocs topDocs = new TopDocs(new TotalHits(topK.length, TotalHits.Relation.EQUAL_TO), topK);
        final Query query = queryUtils.createDocAndScoreQuery(searcher.getIndexReader(), topDocs);
        return query.createWeight(searcher, scoreMode, boost);
    }

    /**
     * Example: oversampledK 100, k 10 and 4 leaves give 100 * 4 = 400; with one or zero leaves the
     * limit is 100. Long math clamps huge products at Integer.MAX_VALUE.
     */
    private int candidateLimit(final IndexSearcher searcher) {
        final int base = Math.max(oversampledK, this.k);
        final int leaves = searcher.getIndexReader().leaves().size();
        if (leaves <= 1) {
            return base;
        }
        final long scaled = (long) base * leaves;
        return (int) Math.min(scaled, Integer.MAX_VALUE);
    }

    /**
     * Collects every hit with its score, with no top-k cut, so trimming is left to topByScore.
     */
    private static final class CandidateCollectorManager
        implements
            CollectorManager<CandidateCollectorManager.Appending, ScoreDoc[]> {

        private static final class Appending implements Collector {
            private final List<ScoreDoc> docs = new ArrayList<>();

            @Override
            public LeafCollector getLeafCollector(final LeafReaderContext ctx) {
                // Adding docBase makes ids global, which rescore relies on to map candidates back
                // to leaf ranges.
                final int docBase = ctx.docBase;
                return new LeafCollector() {
                    private Scorable scorer;

                    @Override
                    public void setScorer(final Scorable scorer) {
                        this.scorer = scorer;
                    }

                    @Override
                    public void collect(final int doc) throws IOException {
                        docs.add(new ScoreDoc(doc + docBase, scorer.score()));
                    }
                };
            }

            @Override
            public ScoreMode scoreMode() {
                // COMPLETE means every matching doc is scored and collected, with no skipping of
                // non-competitive hits.
                return ScoreMode.COMPLETE;
            }
        }

        @Override
        public Appending newCollector() {
            return new Appending();
        }

        @Override
        public ScoreDoc[] reduce(final Collection<Appending> collectors) {
            // First pass sizes the output exactly; the second concatenates in collector iteration
            // order.
            int n = 0;
            for (final Appending c : collectors) {
                n += c.docs.size();
            }
            final ScoreDoc[] out = new ScoreDoc[n];
            int i = 0;
            for (final Appending c : collectors) {
                for (final ScoreDoc sd : c.docs) {
                    out[i++] = sd;
                }
            }
            return out;
        }
    }

    /** Trivial DocIdSetIterator over a pre-sorted int[] of (leaf-local) doc ids. */
    private static final class SortedDocs extends DocIdSetIterator {
        private final int[] docs;
        /**
         * At -1 the iterator is unpositioned and docID reports -1; past the last entry it reports
         * NO_MORE_DOCS.
         */
        private int idx = -1;

        SortedDocs(final int[] docs) {
            this.docs = docs;
        }

        @Override
        public int docID() {
            return idx < 0 ? -1 : (idx >= docs.length ? NO_MORE_DOCS : docs[idx]);
        }

        @Override
        public int nextDoc() {
            idx++;
            return docID();
        }

        @Override
        public int advance(final int target) {
            // From the unpositioned state the scan starts at the first entry; e.g. docs {3,7,9},
            // advance(5) returns 7.
            if (idx < 0) {
                idx = 0;
            }
            while (idx < docs.length && docs[idx] < target) {
                idx++;
            }
            return docID();
        }

        @Override
        public long cost() {
            return docs.length;
        }
    }

    /**
     * Returns the top-{@code keepK} entries of {@code scoreDocs} by score (largest first). Ties broken
     * by lower incoming position so the order is deterministic. Uses an
     * {@link NumericUtils#floatToSortableInt} long sort: pack the float-as-int score in the high
     * 32 bits and the inverted source index in the low 32 bits, then {@link Arrays#sort} those
     * longs ascending. NaN scores are ordered ABOVE +INF by {@code floatToSortableInt}, so the
     * LAST {@code keepK} entries are the highest-scoring docs anyway.
     */
    private static ScoreDoc[] topByScore(final ScoreDoc[] scoreDocs, final int keepK) {
        final long[] packed = new long[scoreDocs.length];
        for (int i = 0; i < scoreDocs.length; i++) {
            // The mask keeps only the 32 key bits, so after shifting, the long's high half orders
            // exactly as the sortable int does.
            final long sortKey = NumericUtils.floatToSortableInt(scoreDocs[i].score) & 0xFFFFFFFFL;
            // Earlier entries get larger values: i=0 gives 2147483647, i=1 gives 2147483646, so
            // among equal scores the earlier entry sorts last and is read out first.
            final long tieBreak = Integer.MAX_VALUE - i;
            packed[i] = (sortKey << 32) | tieBreak;
        }
        Arrays.sort(packed);
        // If keepK exceeds the input length, every entry is returned, still in descending score
        // order.
        final int outLen = Math.min(keepK, scoreDocs.length);
        final ScoreDoc[] out = new ScoreDoc[outLen];
        for (int i = 0; i < outLen; i++) {
            // Reading from the end of the ascending sort gives descending score; subtracting from
            // Integer.MAX_VALUE undoes the tie-break to recover the source index.
            final int originalIdx = Integer.MAX_VALUE - (int) (packed[packed.length - 1 - i] & 0xFFFFFFFFL);
            out[i] = scoreDocs[originalIdx];
        }
        return out;
    }

    private ScoreDoc[] rescore(final IndexSearcher searcher, final ScoreDoc[] candidatePairs) throws IOException {
        final ScoreDoc[] rescored = new ScoreDoc[candidatePairs.length];
        // The new array holds the same ScoreDoc objects, so the score updates below are also seen
        // through candidatePairs.
        System.arraycopy(candidatePairs, 0, rescored, 0, candidatePairs.length);
        // Encode (doc, originalIdx) longs and sort ascending by global doc id so each leaf's slice is contiguous.
        final long[] docAndIndex = new long[rescored.length];
        for (int i = 0; i < rescored.length; i++) {
            // Doc ids are non-negative, so ascending long order is ascending doc id, with equal
            // doc ids ordered by original index.
            docAndIndex[i] = ((long) rescored[i].doc << 32) | i; // high = doc id, low = original index
        }
        Arrays.sort(docAndIndex);

        int cursor = 0;
        final DocAndFloatFeatureBuffer batch = new DocAndFloatFeatureBuffer();
        for (final LeafReaderContext ctx : searcher.getIndexReader().leaves()) {
            final int leafBase = ctx.docBase;
            final int leafMaxDoc = ctx.reader().maxDoc();
            final int leafEnd = leafBase + leafMaxDoc;
            // cursor marks the first unassigned candidate; if it already lies at or past this
            // leaf's end, the leaf has no candidates. This relies on leaves arriving in ascending
            // docBase order.
            if (cursor >= docAndIndex.length || (int) (docAndIndex[cursor] >>> 32) >= leafEnd) {
                continue;
            }
            final FloatVectorValues fvv = ctx.reader().getFloatVectorValues(field);
            // With no vectors for the field, this leaf's candidates are skipped and keep their
            // inner scores.
            if (fvv == null) {
                while (cursor < docAndIndex.length && (int) (docAndIndex[cursor] >>> 32) < leafEnd) {
                    cursor++;
                }
                continue;
            }
            final VectorScorer scorer = fvv.rescorer(queryVector);
            if (scorer == null) {
                while (cursor < docAndIndex.length && (int) (docAndIndex[cursor] >>> 32) < leafEnd) {
                    cursor++;
                }
                continue;
            }
            final int leafStart = cursor;
            // Advances cursor to the first candidate beyond this leaf, marking the slice
            // [leafStart, cursor).
            while (cursor < docAndIndex.length && (int) (docAndIndex[cursor] >>> 32) < leafEnd) {
                cursor++;
            }
            final int leafN = cursor - leafStart;
            final int[] leafDocs = new int[leafN];
            for (int i = 0; i < leafN; i++) {
                // Leaf-local ids stay ascending, as SortedDocs requires.
                leafDocs[i] = (int) (docAndIndex[leafStart + i] >>> 32) - leafBase;
            }
            final VectorScorer.Bulk bulk = scorer.bulk(new SortedDocs(leafDocs));
            int next = leafStart;
            while (next < cursor) {
                // Fills batch with the next run of scored docs from the iterator; an empty batch
                // means the leaf is exhausted.
                bulk.nextDocsAndScores(leafMaxDoc, null, batch);
                if (batch.size == 0) {
                    break;
                }
                for (int i = 0; i < batch.size; i++) {
                    final int globalDoc = batch.docs[i] + leafBase;
                    // Merge-walk: candidates the bulk scorer did not return are passed over and
                    // keep their inner score.
                    while (next < cursor && (int) (docAndIndex[next] >>> 32) < globalDoc) {
                        next++;
                    }
                    if (next >= cursor) {
                        break;
                    }
                    if ((int) (docAndIndex[next] >>> 32) == globalDoc) {
                        // The low 32 bits of the long are the candidate's position in rescored.
                        rescored[(int) docAndIndex[next]].score = batch.features[i];
                        next++;
                    }
                }
            }
        }
        return rescored;
    }

    @Override
    public void visit(final QueryVisitor queryVisitor) {
        // Only this query is reported, as a leaf; the inner query is not passed to the visitor.
        queryVisitor.visitLeaf(this);
    }

    @Override
    public String toString(final String field) {
        return "LuceneEngineRescoreKnnVectorQuery(field=" + this.field + ", k=" + k + ", inner=" + oversampledQuery + ")";
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        final LuceneEngineRescoreKnnVectorQuery other = (LuceneEngineRescoreKnnVectorQuery) obj;
        // Compares every constructor value except queryUtils, and compares the query vector by
        // content.
        return k == other.k
            && oversampledK == other.oversampledK
            && Objects.equals(field, other.field)
            && Arrays.equals(queryVector, other.queryVector)
            && Objects.equals(oversampledQuery, other.oversampledQuery);
    }

    @Override
    public int hashCode() {
        // Uses the same values as equals, with the array hashed by content, so equal queries hash
        // alike.
        return 31 * Objects.hash(field, k, oversampledK, oversampledQuery) + Arrays.hashCode(queryVector);
    }
}
