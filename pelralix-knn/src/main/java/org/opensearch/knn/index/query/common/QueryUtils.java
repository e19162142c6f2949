/*
 * Builds a Lucene query that returns a fixed set of documents, each with a fixed score.
 * createDocAndScoreQuery sorts the hits by global doc id into two parallel arrays. The weight then
 * uses lowerBound with each leaf's docBase to find that leaf's slice of the arrays. LeafScorer
 * walks the slice and turns global ids into leaf-local ones, matching a repeated doc id only once.
 */
package org.opensearch.knn.index.query.common;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryVisitor;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.ScorerSupplier;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.Weight;

/**
 * Query helpers shared by the k-NN queries.
 */
public class QueryUtils {

    public QueryUtils() {}

    /**
     * A query that matches exactly the global doc ids of {@code topDocs}, each scoring its given
     * score times the boost; an empty {@code topDocs} matches nothing. The ids are split per leaf by
     * {@code docBase}.
     */
    public Query createDocAndScoreQuery(final IndexReader reader, final TopDocs topDocs) {
        // Cloning keeps the caller's scoreDocs in their original order. Arrays.sort on objects is
        // stable, so hits with the same doc id keep their order from topDocs.
        final ScoreDoc[] sorted = topDocs.scoreDocs.clone();
        Arrays.sort(sorted, Comparator.comparingInt(scoreDoc -> scoreDoc.doc));
        final int[] docs = new int[sorted.length];
        final float[] scores = new float[sorted.length];
        for (int i = 0; i < sorted.length; i++) {
            docs[i] = sorted[i].doc;
            scores[i] = sorted[i].score;
        }
        // scores[i] belongs to docs[i], and docs is ascending; binary search and per-leaf slicing
        // both rely on that order.
        return new DocAndScoreQuery(docs, scores);
    }

    /** Matches fixed global doc ids, sorted ascending, with fixed scores. */
    private static final class DocAndScoreQuery extends Query {
        private final int[] docs;
        private final float[] scores;

        DocAndScoreQuery(final int[] docs, final float[] scores) {
            this.docs = docs;
            this.scores = scores;
        }

        @Override
        public Weight createWeight(final IndexSearcher searcher, final ScoreMode scoreMode, final float boost) {
            return new Weight(this) {
                @Override
                public Explanation explain(final LeafReaderContext context, final int doc) {
                    // Adding context.docBase turns the leaf-local doc back into a global id before
                    // searching the sorted array.
                    final int at = Arrays.binarySearch(docs, doc + context.docBase);
                    return at < 0 ? Explanation.noMatch("not a given doc")
                        : Explanation.match(scores[at] * boost, "given score times boost");
                }

                @Override
                public ScorerSupplier scorerSupplier(final LeafReaderContext context) {
                    // A leaf owns the entries with docBase <= id < docBase + maxDoc. For docs {3,
                    // 5, 12} and a leaf with docBase 4 and maxDoc 8, start is 1 and end is 2. Only
                    // doc 5 matches, as leaf doc 1.
                    final int start = lowerBound(context.docBase);
                    final int end = lowerBound(context.docBase + context.reader().maxDoc());
                    if (start == end) {
                        // A null supplier means the leaf has no matches, so no scorer is built for
                        // it.
                        return null;
                    }
                    return new DefaultScorerSupplier(new LeafScorer(start, end, context.docBase, boost));
                }

                @Override
                public boolean isCacheable(final LeafReaderContext context) {
                    // Results depend only on the fixed arrays and the leaf's docBase.
                    return true;
                }
            };
        }

        /**
         * Returns the index of the first entry >= doc. A miss from binarySearch returns
         * -(insertion point) - 1, which is undone here. A hit may land anywhere in a run of equal
         * ids, so the loop walks back to the run's first entry.
         */
        private int lowerBound(final int doc) {
            final int at = Arrays.binarySearch(docs, doc);
            if (at < 0) {
                return -at - 1;
            }
            int first = at;
            while (first > 0 && docs[first - 1] == doc) {
                first--;
            }
            return first;
        }

        /** Walks the entries {@code [start, end)} of one leaf. */
        private final class LeafScorer extends Scorer {
            private final int start;
            private final int end;
            private final int docBase;
            private final float boost;
            private int at;

            LeafScorer(final int start, final int end, final int docBase, final float boost) {
                this.start = start;
                this.end = end;
                this.docBase = docBase;
                this.boost = boost;
                // at starts just before the slice, so docID reports -1 until the first nextDoc.
                this.at = start - 1;
            }

            @Override
            public int docID() {
                // Past the slice this returns NO_MORE_DOCS; otherwise it subtracts docBase from
                // the global id to give the leaf-local doc.
                return at < start ? -1 : at >= end ? DocIdSetIterator.NO_MORE_DOCS : docs[at] - docBase;
            }

            @Override
            public float score() {
                // Valid only while positioned on a doc; it returns the current entry's score times
                // the boost.
                return scores[at] * boost;
            }

            @Override
            public float getMaxScore(final int upTo) {
                float max = 0;
                // Scans from the current position, or from the slice start before iteration, over
                // entries whose local id is <= upTo. If there are none it returns 0.
                for (int i = Math.max(at, start); i < end && docs[i] - docBase <= upTo; i++) {
                    max = Math.max(max, scores[i] * boost);
                }
                return max;
            }

            @Override
            public DocIdSetIterator iterator() {
                return new DocIdSetIterator() {
                    @Override
                    public int docID() {
                        return LeafScorer.this.docID();
                    }

                    @Override
                    public int nextDoc() {
                        // Repeated doc ids are matched once.
                        do {
                            // at lands on the first entry of each run of equal ids, so a repeated
                            // doc is scored with its first entry after the stable sort.
                            at++;
                        } while (at > start && at < end && docs[at] == docs[at - 1]);
                        return docID();
                    }

                    @Override
                    public int advance(final int target) {
                        int doc;
                        // Steps one entry at a time until the doc reaches target or beyond.
                        // NO_MORE_DOCS is Integer.MAX_VALUE, so the loop ends once the slice is
                        // used up.
                        while ((doc = nextDoc()) < target) {
                        }
                        return doc;
                    }

                    @Override
                    public long cost() {
                        // Counts every slice entry, duplicates included, so it can exceed the
                        // number of docs matched.
                        return end - start;
                    }
                };
            }
        }

        @Override
        public void visit(final QueryVisitor visitor) {
            visitor.visitLeaf(this);
        }

        @Override
        public String toString(final String field) {
            return "DocAndScoreQuery(" + docs.length + " docs)";
        }

        @Override
        public boolean equals(final Object obj) {
            // Equality and hash cover both arrays but not boost, which is applied only when the
            // weight is created.
            return sameClassAs(obj)
                && Arrays.equals(docs, ((DocAndScoreQuery) obj).docs)
                && Arrays.equals(scores, ((DocAndScoreQuery) obj).scores);
        }

        @Override
        public int hashCode() {
            return 31 * (31 * classHash() + Arrays.hashCode(docs)) + Arrays.hashCode(scores);
        }
    }
}
