/*
 * Writes one Lucene document per edge line into an in-memory directory, each with the edge fields
 * for graph "g" and a numeric weight. The writer is closed before DirectoryReader.open, and
 * IndexWriter commits on close, so every edge is visible to the reader. That reader then feeds
 * three consumers: a GraphIndex built into its own in-memory directory, a ReachableEdgesQuery
 * counted by a searcher, and a contraction-hierarchy router built over the weight field with a
 * FlowCutterOrder.
 */
package io.pelralix.examples;

import io.pelralix.graph.GraphEdgeField;
import io.pelralix.graph.GraphIndex;
import io.pelralix.graph.GraphSegmentBuilder;
import io.pelralix.graph.ReachableEdgesQuery;
import io.pelralix.graph.cch.CchIndexBuilder;
import io.pelralix.graph.cch.CchRouter;
import io.pelralix.graph.cch.FlowCutterOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.TreeSet;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.apache.lucene.store.Directory;

/**
 * Indexes an edge list (source, target, weight per line), then asks the graph index, the edge query
 * and the contraction-hierarchy router about a start and a target node.
 *
 * <p>Arguments: {@code <edges file> <start node> <target node>}.
 */
public final class GraphExample {

    public static void main(String[] args) throws Exception {
        long start = Long.parseLong(args[1]);
        long target = Long.parseLong(args[2]);
        try (Directory dir = new ByteBuffersDirectory()) {
            try (IndexWriter writer = new IndexWriter(dir, new IndexWriterConfig())) {
                for (String line : Files.readAllLines(Path.of(args[0]))) {
                    // Fields are split on commas or whitespace; only lines that pass the blank and
                    // # check below use them, and that check reads the untrimmed line.
                    String[] f = line.trim().split("[,\\s]+");
                    if (line.isBlank() || line.startsWith("#")) continue;
                    Document doc = new Document();
                    GraphEdgeField.newEdge("g", Long.parseLong(f[0]), Long.parseLong(f[1])).forEach(doc::add);
                    // A missing third column gives weight 1, so every edge in an unweighted list
                    // gets the same weight.
                    doc.add(new NumericDocValuesField("weight", f.length > 2 ? Long.parseLong(f[2]) : 1));
                    writer.addDocument(doc);
                }
            }
            try (DirectoryReader reader = DirectoryReader.open(dir);
                    GraphIndex graph = GraphSegmentBuilder.buildIndex(reader, "g", new ByteBuffersDirectory(), "g")) {
                // A TreeSet sorts the node ids and drops duplicates, so the output order stays the
                // same between runs.
                System.out.println("neighbours of " + start + ": " + new TreeSet<>(graph.neighbors(start)));
                System.out.println("reachable within 2 hops: " + new TreeSet<>(graph.reachable(start, 2)));
                // Counts the documents the query matches for the start node, not distinct
                // neighbour nodes.
                int edges = new IndexSearcher(reader).count(new ReachableEdgesQuery("g", List.of(start)));
                System.out.println("edge documents from " + start + ": " + edges);
                CchRouter.Searcher router =
                        CchIndexBuilder.buildRouter(reader, "g", "weight", new FlowCutterOrder()).newSearcher();
                CchRouter.Route route = router.findRoute(start, target);
                // When no route is found, the cost and nodes are not printed.
                System.out.println(route.found()
                        ? "distance " + start + " -> " + target + ": " + route.cost() + ", route " + route.nodes()
                        : "no route from " + start + " to " + target);
            }
        }
    }
}
