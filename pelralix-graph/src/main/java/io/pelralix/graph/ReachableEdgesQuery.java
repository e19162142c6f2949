package io.pelralix.graph;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

import org.apache.lucene.index.DocValues;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.NumericDocValues;
import org.apache.lucene.search.ConstantScoreScorer;
import org.apache.lucene.search.ConstantScoreWeight;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryVisitor;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.ScorerSupplier;
import org.apache.lucene.search.TwoPhaseIterator;
import org.apache.lucene.search.Weight;

/**
 * Constant-score query matching the documents whose numeric doc-value in the graph field's source
 * field is one of the given source ids. The source set is kept sorted so each candidate document
 * is checked with a binary search.
 */
public final class ReachableEdgesQuery extends Query {

  final String field; // numeric doc-values field holding each document's edge source
  final long[] sources; // sorted, distinct

  public ReachableEdgesQuery(String graphField, Collection<Long> sources) {
    this.field = GraphEdgeField.sourceField(Objects.requireNonNull(graphField, "graphField"));
    // Sorted and distinct because matches() binary-searches the array. Also, equals and hashCode
    // must see the same array for the same set, whatever the input order or duplicates. A null
    // element fails on unboxing.
    this.sources = sources.stream().mapToLong(Long::longValue).sorted().distinct().toArray();
  }

  public int sourceCount() {
    return sources.length;
  }

  @Override
  public String toString(String defaultField) {
    return "ReachableEdges(" + field + ", " + sources.length + " sources)";
  }

  @Override
  public void visit(QueryVisitor visitor) {
    if (visitor.acceptField(field)) {
      visitor.visitLeaf(this);
    }
  }

  @Override
  public boolean equals(Object obj) {
    return sameClassAs(obj)
        && field.equals(((ReachableEdgesQuery) obj).field)
        && Arrays.equals(sources, ((ReachableEdgesQuery) obj).sources);
  }

  @Override
  public int hashCode() {
    // Built from the same fields that equals compares.
    return 31 * (31 * classHash() + field.hashCode()) + Arrays.hashCode(sources);
  }

  @Override
  public Weight createWeight(IndexSearcher searcher, ScoreMode scoreMode, float boost)
      throws IOException {
    return new ConstantScoreWeight(this, boost) {
      @Override
      public boolean isCacheable(LeafReaderContext ctx) {
        // Doc-values updates change the field without changing the segment's core key.
        return DocValues.isCacheable(ctx, field);
      }

      @Override
      public ScorerSupplier scorerSupplier(LeafReaderContext ctx) throws IOException {
        // An empty source set can match nothing, so no scorer is built for any segment.
        if (sources.length == 0) {
          return null;
        }
        NumericDocValues values = ctx.reader().getNumericDocValues(field);
        if (values == null) {
          return null; // no doc in this segment carries the field — no match
        }
        return new ScorerSupplier() {
          @Override
          public Scorer get(long leadCost) {
            TwoPhaseIterator tp =
                new TwoPhaseIterator(values) {
                  @Override
                  public boolean matches() throws IOException {
                    return Arrays.binarySearch(sources, values.longValue()) >= 0;
                  }

                  // one binary search over the source set: roughly log2(k) comparisons
                  @Override
                  public float matchCost() {
                    // Log base 2 of the set size, floored at 1: 1024 sources give 10 and a single
                    // source gives 1.
                    return Math.max(1f, (float) (Math.log(sources.length) / Math.log(2)));
                  }
                };
            return new ConstantScoreScorer(score(), scoreMode, tp);
          }

          @Override
          public long cost() {
            // The segment's document count is an upper bound on candidates.
            return ctx.reader().maxDoc();
          }
        };
      }
    };
  }
}
