package io.pelralix.graph.cch;

import io.pelralix.graph.GraphEdgeField;

import java.io.IOException;
import java.util.Arrays;

import org.apache.lucene.index.DocValues;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.SortedNumericDocValues;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.util.Bits;

/**
 * Reads edges straight out of a Lucene index and builds the structures the CCH searcher consumes.
 *
 * <p>Edges come from the graph field's source and target doc values.
 */
public final class CchIndexBuilder {

    private CchIndexBuilder() {}

    /** The index's edges as (source, target, weight) node id triples. */
    public record Edges(long[] sources, long[] targets, long[] weights) {
        public int size() {
            return sources.length;
        }
    }

    public static Edges readEdges(IndexReader reader, String graphField, String weightField)
            throws IOException {
        final String sourceField = GraphEdgeField.sourceField(graphField);
        final String targetField = GraphEdgeField.targetField(graphField);
        // At least 16, so doubling at count * 2 always grows the arrays, even when maxDoc is 0.
        long[] sources = new long[Math.max(16, reader.maxDoc())];
        long[] targets = new long[sources.length];
        long[] weights = new long[sources.length];
        int count = 0;
        for (final LeafReaderContext context : reader.leaves()) {
            final LeafReader leaf = context.reader();
            final SortedNumericDocValues sourceValues = DocValues.getSortedNumeric(leaf, sourceField);
            final SortedNumericDocValues targetValues = DocValues.getSortedNumeric(leaf, targetField);
            final SortedNumericDocValues weightValues = DocValues.getSortedNumeric(leaf, weightField);
            final Bits live = leaf.getLiveDocs();
            // Iteration is driven by the source field. Documents that lack a target or a weight
            // are skipped.
            for (int doc = sourceValues.nextDoc(); doc != DocIdSetIterator.NO_MORE_DOCS; doc = sourceValues.nextDoc()) {
                // Deleted documents are always skipped here, unlike buildHierarchy with
                // includeDeleted.
                if (live != null && !live.get(doc)) continue;
                if (!targetValues.advanceExact(doc) || !weightValues.advanceExact(doc)) continue;
                if (count == sources.length) {
                    sources = Arrays.copyOf(sources, count * 2);
                    targets = Arrays.copyOf(targets, count * 2);
                    weights = Arrays.copyOf(weights, count * 2);
                }
                // Only the first value, which is the smallest in sorted numeric doc values, is
                // used as the endpoint.
                sources[count] = sourceValues.nextValue();
                targets[count] = targetValues.nextValue();
                weights[count] = cheapest(weightValues);
                count++;
            }
        }
        return new Edges(Arrays.copyOf(sources, count), Arrays.copyOf(targets, count), Arrays.copyOf(weights, count));
    }

    /**
     * A document may carry several weights; the cheapest is kept, since no other can be on a shortest
     * route.
     */
    private static long cheapest(SortedNumericDocValues dv) throws IOException {
        // advanceExact returned true for this doc, so at least one value is present.
        long cheapest = dv.nextValue();
        for (int i = 1; i < dv.docValueCount(); i++) cheapest = Math.min(cheapest, dv.nextValue());
        return cheapest;
    }

    /** Builds the topology + hierarchy structure, without weights. */
    public static ContractionHierarchy buildHierarchy(
            IndexReader reader, String graphField, ContractionOrder order) throws IOException {
        // Defaults to leaving out deleted documents.
        return buildHierarchy(reader, graphField, order, false);
    }

    /** {@code includeDeleted} also keeps edges whose documents are deleted. */
    public static ContractionHierarchy buildHierarchy(
            IndexReader reader, String graphField, ContractionOrder order, boolean includeDeleted)
            throws IOException {
        return buildHierarchy(reader, graphField, order, includeDeleted, CchCancellation.NONE);
    }

    /** Like {@link #buildHierarchy(IndexReader, String, ContractionOrder, boolean)}, but passes
     * {@code cancellation} on to the contraction. */
    public static ContractionHierarchy buildHierarchy(
            IndexReader reader,
            String graphField,
            ContractionOrder order,
            boolean includeDeleted,
            CchCancellation cancellation)
            throws IOException {
        final String sourceField = GraphEdgeField.sourceField(graphField);
        final String targetField = GraphEdgeField.targetField(graphField);
        long[] sources = new long[Math.max(16, reader.maxDoc())];
        long[] targets = new long[sources.length];
        int count = 0;
        for (final LeafReaderContext context : reader.leaves()) {
            final LeafReader leaf = context.reader();
            final SortedNumericDocValues sourceValues = DocValues.getSortedNumeric(leaf, sourceField);
            final SortedNumericDocValues targetValues = DocValues.getSortedNumeric(leaf, targetField);
            // With includeDeleted every document is kept. Deletes leave a segment's core cache key
            // unchanged, so a cache keyed by cores needs this to stay valid across them.
            final Bits live = includeDeleted ? null : leaf.getLiveDocs();
            for (int doc = sourceValues.nextDoc(); doc != DocIdSetIterator.NO_MORE_DOCS; doc = sourceValues.nextDoc()) {
                if (live != null && !live.get(doc)) continue;
                if (!targetValues.advanceExact(doc)) continue;
                if (count == sources.length) {
                    sources = Arrays.copyOf(sources, count * 2);
                    targets = Arrays.copyOf(targets, count * 2);
                }
                sources[count] = sourceValues.nextValue();
                targets[count] = targetValues.nextValue();
                count++;
            }
        }
        // Self loops and duplicate edges are dropped inside CchGraph.of.
        final CchGraph cchGraph = CchGraph.of(Arrays.copyOf(sources, count), Arrays.copyOf(targets, count));
        return ContractionHierarchy.build(cchGraph, order, cancellation);
    }

    /**
     * Builds a {@link CchRouter} over the edges in the {@code reader}'s snapshot.
     *
     * @param graphField  the graph whose source and target fields are read.
     * @param weightField each edge's cost as long doc value. When multiple values, the cheapest is kept.
     */
    public static CchRouter buildRouter(
            final IndexReader reader,
            final String graphField,
            final String weightField,
            final ContractionOrder order)
            throws IOException {
        final Edges edges = readEdges(reader, graphField, weightField);
        final CchGraph cchGraph = CchGraph.of(edges.sources(), edges.targets());
        final ContractionHierarchy hierarchy = ContractionHierarchy.build(cchGraph, order);
        // Index i of sources, targets and weights describes one edge, which keeps the weights
        // aligned with their endpoints.
        final CchMetric metric = CchMetric.customize(hierarchy, edges.sources(), edges.targets(), edges.weights());
        return new CchRouter(metric);
    }
}
