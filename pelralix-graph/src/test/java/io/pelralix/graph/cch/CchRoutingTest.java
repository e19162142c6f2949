/*
 * Tests customizable contraction hierarchy routing built from Lucene edge documents. Each test
 * builds a small grid index with grid and edge. One test queries routers built under two
 * contraction orders. Another round-trips a customized hierarchy through CchWriter and CchReader,
 * then through two router caches that share one persistent store. The last checks VertexCut
 * directly on a hand-made graph. Expected distances follow from the grid weights, where a
 * horizontal step costs 1 and a vertical step costs 3.
 */
package io.pelralix.graph.cch;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.pelralix.graph.GraphEdgeField;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.apache.lucene.store.Directory;
import org.junit.jupiter.api.Test;

class CchRoutingTest {

    /** A grid of {@code side * side} nodes, numbered row by row from 1, with unit horizontal and
     * weight-3 vertical edges, both ways. */
    private static Directory grid(final int side) throws IOException {
        // The index lives in memory and is returned to the caller, who closes it; the tests do
        // this with try-with-resources.
        final Directory dir = new ByteBuffersDirectory();
        try (IndexWriter writer = new IndexWriter(dir, new IndexWriterConfig())) {
            for (int r = 0; r < side; r++) {
                for (int c = 0; c < side; c++) {
                    // Nodes are numbered 1 to side*side, so with side 8 the cell at row 2, column
                    // 3 is 2*8+3+1 = 20. Its right neighbour is node+1 and the one below is
                    // node+side.
                    final long node = r * side + c + 1;
                    // Only cells left of the last column get a horizontal pair, and only rows
                    // above the last get a vertical pair, so no edge points outside the grid.
                    if (c + 1 < side) {
                        edge(writer, node, node + 1, 1);
                        edge(writer, node + 1, node, 1);
                    }
                    if (r + 1 < side) {
                        edge(writer, node, node + side, 3);
                        edge(writer, node + side, node, 3);
                    }
                }
                // Committing once per row writes the edges in several batches, so the builder
                // reads its edges from an index that can hold more than one segment.
                writer.commit();
            }
        }
        return dir;
    }

    /**
     * Adds one document per directed edge. It holds the graph fields under "road" and the weight
     * as the "cost" doc value, the two field names the tests pass to the builder.
     */
    private static void edge(final IndexWriter writer, final long from, final long to, final long weight)
            throws IOException {
        final Document doc = new Document();
        GraphEdgeField.newEdge("road", from, to).forEach(doc::add);
        doc.add(new NumericDocValuesField("cost", weight));
        writer.addDocument(doc);
    }

    @Test
    void shortestRoutesWithBothOrders() throws IOException {
        try (Directory dir = grid(8); DirectoryReader reader = DirectoryReader.open(dir)) {
            // The assertions are shared, so both orders must give the same shortest distances and
            // route lengths.
            for (final ContractionOrder order : List.of(new MinimumDegreeOrder(), new FlowCutterOrder())) {
                final CchRouter.Searcher searcher =
                        CchIndexBuilder.buildRouter(reader, "road", "cost", order).newSearcher();
                // From the top-left corner (1) to the bottom-right one (64): 7 across, 7 down.
                assertEquals(7 + 21, searcher.distance(1, 64));
                // A shortest route here takes 14 steps and so lists 15 nodes, both ends included.
                final List<Long> route = searcher.route(1, 64);
                assertEquals(15, route.size());
                assertEquals(1L, route.get(0));
                assertEquals(64L, route.get(14));
                // Nodes 2 and 10 sit in the same column one row apart, so the single vertical edge
                // costing 3 is the cheapest path.
                assertEquals(3, searcher.distance(2, 10));
                // Node 999 is not in the 64-node grid, so the distance is the fixed value asserted
                // here and the route is empty.
                assertEquals(2305843009213693951L, searcher.distance(1, 999));
                assertTrue(searcher.route(1, 999).isEmpty());
            }
        }
    }

    @Test
    void savedHierarchyReopensAndCacheReusesPersistedOne() throws IOException {
        try (Directory dir = grid(6); DirectoryReader reader = DirectoryReader.open(dir)) {
            final CchRouter router = CchIndexBuilder.buildRouter(reader, "road", "cost", new FlowCutterOrder());
            final Directory saved = new ByteBuffersDirectory();
            // Customizes the hierarchy with weights read back from the same reader. The edges are
            // read three times, once per array, so sources, targets and weights stay in matching
            // order.
            CchWriter.write(saved, "r", CchMetric.customize(router.hierarchy(),
                    CchIndexBuilder.readEdges(reader, "road", "cost").sources(),
                    CchIndexBuilder.readEdges(reader, "road", "cost").targets(),
                    CchIndexBuilder.readEdges(reader, "road", "cost").weights(), true), true);
            try (CchReader opened = CchReader.open(saved, "r")) {
                // The reopened router must give the same distance and the same node list as the
                // router held in memory.
                opened.checkIntegrity();
                assertEquals(router.newSearcher().distance(1, 36), opened.router().newSearcher().distance(1, 36));
                assertEquals(router.newSearcher().route(1, 36), opened.router().newSearcher().route(1, 36));
            }

            // Both caches share one store through a locator that ignores its argument, so whatever
            // the first cache persists is what the second one finds.
            final CchPersistentStore store = new CchPersistentStore(new ByteBuffersDirectory(), true);
            final CchPersistentStore.Locator locator = r -> store;
            try (CchRouterCache first = new CchRouterCache(new FlowCutterOrder(), new ByteBuffersDirectory(), "c",
                    true, CchMemoryAccountant.NONE, locator)) {
                // On a 6 by 6 grid, node 1 to node 36 takes 5 horizontal and 5 vertical steps: 5 +
                // 15 = 20. The store starts empty, so this cache must build the hierarchy once.
                assertEquals(5 + 15, first.routerFor(reader, "road", "cost").newSearcher().distance(1, 36));
                assertEquals(1, first.hierarchyBuildCount());
            }
            try (CchRouterCache second = new CchRouterCache(new FlowCutterOrder(), new ByteBuffersDirectory(), "c",
                    true, CchMemoryAccountant.NONE, locator)) {
                // routerIfPresent finds the hierarchy the first cache left in the store, so the
                // build count stays zero.
                final CchRouter reused = second.routerIfPresent(reader, "road", "cost");
                assertNotNull(reused, "the persisted structure is found without building");
                assertEquals(5 + 15, reused.newSearcher().distance(1, 36));
                assertEquals(0, second.hierarchyBuildCount());
            }
            // The store is closed only after both caches that read from it are closed.
            store.close();
        }
    }

    @Test
    void vertexCutSeparatesTerminalsMinimally() {
        // Two squares 0-1-2-3 and 5-6-7-8 joined through node 4 and through the edge 3-7.
        final long[][] edges = {{0, 1}, {1, 2}, {2, 3}, {3, 0}, {2, 4}, {4, 6}, {3, 7},
            {5, 6}, {6, 7}, {7, 8}, {8, 5}};
        final List<Long> sources = new ArrayList<>();
        final List<Long> targets = new ArrayList<>();
        for (final long[] e : edges) {
            sources.add(e[0]);
            targets.add(e[1]);
        }
        final CchGraph graph = CchGraph.of(sources.stream().mapToLong(Long::longValue).toArray(),
                targets.stream().mapToLong(Long::longValue).toArray());
        final int[] nodes = {0, 1, 2, 3, 4, 5, 6, 7, 8};
        final boolean[] inside = new boolean[9];
        java.util.Arrays.fill(inside, true);
        // With 0 and 8 as terminals, both the path through node 4 and the edge 3-7 must lose a
        // vertex, so the minimum cut has two nodes.
        final int[] cut = new VertexCut(graph, nodes, inside, 0, 8).minimumCut();
        assertEquals(2, cut.length);
        // The cut must leave nodes and inside unchanged, and a second run must return the same
        // array.
        assertArrayEquals(nodes, new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8}, "nodes unchanged");
        assertTrue(allTrue(inside), "inside unchanged");
        assertArrayEquals(cut, new VertexCut(graph, nodes, inside, 0, 8).minimumCut(), "deterministic");
        // Removing the cut leaves 8 unreachable from 0.
        final boolean[] without = inside.clone();
        for (final int v : cut) without[v] = false;
        // Confirms the cut separates the terminals: no level reached from 0 over nodes still
        // inside contains 8.
        assertTrue(!LevelSeparator.levelsFrom(graph, 0, without).stream()
                .anyMatch(level -> java.util.Arrays.stream(level).anyMatch(v -> v == 8)));
        // Adjacent terminals have no vertex cut; only edges between inside nodes count.
        assertEquals(0, new VertexCut(graph, nodes, inside, 2, 3).minimumCut().length);
        // Dropping node 4 from inside and from the node list leaves only the route through the
        // edge 3-7, and the single node 3 separates 0 from 8.
        inside[4] = false;
        assertArrayEquals(new int[] {3}, new VertexCut(graph, new int[] {0, 1, 2, 3, 5, 6, 7, 8}, inside, 0, 8)
                .minimumCut());
    }

    private static boolean allTrue(final boolean[] values) {
        for (final boolean v : values) {
            if (!v) return false;
        }
        return true;
    }
}
