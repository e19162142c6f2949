/*
 * Matches, in each index leaf, exactly the doc ids listed at that leaf's ord in docsByLeaf, all
 * with the same constant score. createWeight returns a weight whose scorerSupplier picks the
 * leaf's array and wraps it in an iterator that steps through it by position. The arrays are
 * shared rather than copied, so changing them later changes both what the query matches and its
 * equality and hash, which compare contents deeply.
 */
package io.pelralix.graph;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.ConstantScoreScorer;
import org.apache.lucene.search.ConstantScoreWeight;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryVisitor;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.ScorerSupplier;
import org.apache.lucene.search.Weight;

/**
 * Matches a fixed set of documents, given per leaf as sorted doc ids, with a constant score.
 */
public final class ReachedDocsQuery extends Query {

    private final String field;
    /** Leaf ord → reached doc ids, sorted ascending. */
    final int[][] docsByLeaf;

    /** Captures {@code docsByLeaf} without copying. */
    public ReachedDocsQuery(String graphField, int[][] docsByLeaf) {
        this.field = Objects.requireNonNull(graphField, "graphField");
        this.docsByLeaf = Objects.requireNonNull(docsByLeaf, "docsByLeaf");
    }

    /** Number of reached documents across all leaves. */
    public int size() {
        int n = 0;
        for (int[] docs : docsByLeaf) {
            // A null entry counts as zero documents, just as scorerSupplier treats it as a leaf
            // with no matches.
            n += docs == null ? 0 : docs.length;
        }
        return n;
    }

    @Override
    public String toString(String ignored) {
        return "ReachedDocs(" + field + ", " + size() + " docs)";
    }

    @Override
    public void visit(QueryVisitor visitor) {
        if (visitor.acceptField(field)) {
            visitor.visitLeaf(this);
        }
    }

    @Override
    public boolean equals(Object other) {
        return sameClassAs(other)
            && field.equals(((ReachedDocsQuery) other).field)
            && Arrays.deepEquals(docsByLeaf, ((ReachedDocsQuery) other).docsByLeaf);
    }

    @Override
    public int hashCode() {
        // Uses deepHashCode so the hash agrees with the deepEquals comparison of array contents.
        return 31 * (31 * classHash() + field.hashCode()) + Arrays.deepHashCode(docsByLeaf);
    }

    @Override
    public Weight createWeight(IndexSearcher searcher, ScoreMode scoreMode, float boost) throws IOException {
        return new ConstantScoreWeight(this, boost) {

            /** Never cached. */
            @Override
            public boolean isCacheable(LeafReaderContext context) {
                // Returning false keeps the query cache from storing this weight's per-leaf
                // results.
                return false;
            }

            @Override
            public ScorerSupplier scorerSupplier(LeafReaderContext context) {
                // A leaf whose ord lies beyond the array, or whose entry is null or empty, gets no
                // scorer, so nothing matches there.
                if (context.ord >= docsByLeaf.length) {
                    return null;
                }
                int[] docs = docsByLeaf[context.ord];
                if (docs == null || docs.length == 0) {
                    return null;
                }
                return new ScorerSupplier() {

                    @Override
                    public Scorer get(long leadCost) {
                        return new ConstantScoreScorer(score(), scoreMode, new DocIdSetIterator() {

                            // at is the position in docs, starting at -1 before the first nextDoc,
                            // and doc is docs[at] or NO_MORE_DOCS.
                            private int at = -1;
                            private int doc = -1;

                            @Override
                            public int docID() {
                                return doc;
                            }

                            @Override
                            public int nextDoc() {
                                at++;
                                // Once at passes the last position, the iterator stays exhausted
                                // at NO_MORE_DOCS.
                                doc = at < docs.length ? docs[at] : NO_MORE_DOCS;
                                return doc;
                            }

                            @Override
                            public int advance(int target) {
                                // This needs docs sorted ascending, and it searches from the
                                // current position, clamped to 0 before the first call. With docs
                                // {3, 7, 12}, at 0 and target 8, binarySearch returns -3.
                                int found = Arrays.binarySearch(docs, Math.max(at, 0), docs.length, target);
                                // A miss becomes its insertion point: -1 - (-3) = 2, so doc
                                // becomes 12, the first id not below the target.
                                at = found >= 0 ? found : -1 - found;
                                doc = at < docs.length ? docs[at] : NO_MORE_DOCS;
                                return doc;
                            }

                            @Override
                            public long cost() {
                                return docs.length;
                            }
                        });
                    }

                    @Override
                    public long cost() {
                        return docs.length;
                    }
                };
            }
        };
    }
}
