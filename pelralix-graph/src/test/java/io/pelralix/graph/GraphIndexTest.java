/*
 * Tests the graph module from end to end. Edges stored as Lucene documents through GraphEdgeField
 * are built into graph segments, read back with GraphSegmentReader, and layered under an in-memory
 * MemGraph in GraphIndex. Segments are also merged, queried with the two edge queries, and scored
 * by concept similarity. Segment lists are passed oldest first, so a deletion in a later segment
 * or in the buffer hides the same edge in an earlier one. Each test works in its own
 * ByteBuffersDirectory.
 */
package io.pelralix.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.LRUQueryCache;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryCachingPolicy;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.apache.lucene.store.Directory;
import org.junit.jupiter.api.Test;

class GraphIndexTest {

  /**
   * Name of the edge field. It is also reused as the segment name "g" when the whole index is
   * built.
   */
  static final String FIELD = "g";

  /** Indexes one document per edge, a new segment every {@code perSegment} edges. */
  static Directory index(long[][] edges, int perSegment) throws IOException {
    Directory dir = new ByteBuffersDirectory();
    try (IndexWriter writer = new IndexWriter(dir, new IndexWriterConfig())) {
      for (int i = 0; i < edges.length; i++) {
        Document doc = new Document();
        GraphEdgeField.newEdge(FIELD, edges[i][0], edges[i][1]).forEach(doc::add);
        doc.add(new StringField("id", String.valueOf(i), Field.Store.NO));
        writer.addDocument(doc);
        // With perSegment 2 this commits after the second and fourth edges. The final commit
        // writes the rest, so five edges make three segments.
        if ((i + 1) % perSegment == 0) writer.commit();
      }
      writer.commit();
    }
    return dir;
  }

  @Test
  void neighborsAndReachableFromIndexedEdges() throws IOException {
    // A tree rooted at 1: 1 to 2 and 3, 2 to 4, 4 to 5, 3 to 6.
    long[][] edges = {{1, 2}, {1, 3}, {2, 4}, {4, 5}, {3, 6}};
    try (Directory dir = index(edges, 2);
        DirectoryReader reader = DirectoryReader.open(dir);
        GraphIndex graph = GraphSegmentBuilder.buildIndex(reader, FIELD, new ByteBuffersDirectory(), "g")) {
      assertEquals(3, graph.segmentCount());
      assertEquals(Set.of(2L, 3L), Set.copyOf(graph.neighbors(1)));
      // Two hops from 1 reach 2, 3, 4 and 6 but not 5, which is three hops away; the start node is
      // included.
      assertEquals(Set.of(1L, 2L, 3L, 4L, 6L), graph.reachable(1, 2));
      assertEquals(Set.of(1L), graph.reachable(1, 0));
      boolean[] truncated = {false};
      // The result is capped at three nodes and the flag records that more were reachable.
      assertEquals(3, graph.reachable(1, 5, 3, truncated).size());
      assertTrue(truncated[0]);
      boolean[] leaf = {false};
      assertEquals(Set.of(5L), graph.reachable(5, 3, 1, leaf));
      // Node 5 has no outgoing edge, so a result of exactly the cap with nothing left does not set
      // the flag.
      assertFalse(leaf[0], "a leaf at the bound is complete");
    }
  }

  @Test
  void tombstonesHideOlderEdgesAndCompactionDropsThem() throws IOException {
    Directory dir = new ByteBuffersDirectory();
    MemGraph first = new MemGraph();
    first.addEdge(1, 2);
    first.addEdge(1, 3);
    first.flush(dir, "s0");
    MemGraph second = new MemGraph();
    second.deleteEdge(1, 2);
    second.addEdge(3, 4);
    second.flush(dir, "s1");
    MemGraph buffer = new MemGraph();
    buffer.deleteEdge(3, 4);
    buffer.addEdge(1, 5);
    try (GraphIndex graph = new GraphIndex(buffer, open(dir, "s0", "s1"))) {
      // Edge 1 to 2 is hidden by the tombstone in s1, 1 to 3 comes from s0 and 1 to 5 from the
      // buffer.
      assertEquals(List.of(3L, 5L), graph.neighbors(1));
      // The buffer's deletion hides 3 to 4, which s1 added.
      assertEquals(List.of(), graph.neighbors(3));
    }
    List<GraphSegmentReader> sources = open(dir, "s0", "s1");
    // The sources include the oldest segment and the flag is true. The check at the end expects
    // the merged segment to hold no deletions.
    GraphSegmentMerger.merge(dir, "m", sources, true);
    for (GraphSegmentReader source : sources) source.close();
    try (GraphSegmentReader merged = new GraphSegmentReader(dir, "m");
        GraphIndex graph = GraphIndex.borrowing(new MemGraph(), List.of(merged))) {
      // The merge applied s1's tombstone for 1 to 2. The buffer's deletion of 3 to 4 was never
      // flushed, so that edge survives.
      assertEquals(List.of(3L), graph.neighbors(1));
      assertEquals(List.of(4L), graph.neighbors(3));
      assertEquals(0, merged.numDeleted(), "a merge over the oldest segment carries no tombstone");
    }
  }

  @Test
  void mergeOfNewerSegmentsKeepsTombstonesForOlderOnes() throws IOException {
    Directory dir = new ByteBuffersDirectory();
    MemGraph old = new MemGraph();
    old.addEdge(1, 2);
    old.flush(dir, "s0");
    MemGraph newer = new MemGraph();
    newer.deleteEdge(1, 2);
    newer.flush(dir, "s1");
    List<GraphSegmentReader> sources = open(dir, "s1");
    // Only the newer segment is merged, with the two-argument overload. Its tombstone for 1 to 2
    // must survive, because s0 still holds that edge.
    GraphSegmentMerger.merge(dir, "m", sources);
    sources.get(0).close();
    try (GraphIndex graph = new GraphIndex(new MemGraph(), open(dir, "s0", "m"))) {
      assertEquals(List.of(), graph.neighbors(1));
    }
  }

  @Test
  void mergeKeepsTheDocIdsTheBuilderWrote() throws IOException {
    Directory graphDir = new ByteBuffersDirectory();
    try (Directory dir = index(new long[][] {{1, 2}, {1, 3}}, 10);
        DirectoryReader reader = DirectoryReader.open(dir)) {
      // With ten edges per segment, both edges sit in the single leaf used here.
      GraphSegmentBuilder.build(reader.leaves().get(0).reader(), FIELD, graphDir, "s0");
    }
    List<GraphSegmentReader> sources = open(graphDir, "s0");
    GraphSegmentMerger.merge(graphDir, "m", sources, true);
    sources.get(0).close();
    try (GraphSegmentReader merged = new GraphSegmentReader(graphDir, "m")) {
      // The merged segment keeps the Lucene doc ids 0 and 1 that the builder recorded.
      assertEquals(List.of(0, 1), List.of(merged.docId(0), merged.docId(1)));
    }
  }

  @Test
  void reachableEdgesQueryCountsEdgeDocumentsAndSeesDocValuesUpdates() throws IOException {
    long[][] edges = {{1, 2}, {1, 3}, {2, 4}, {4, 5}};
    try (Directory dir = index(edges, 10);
        IndexWriter writer = new IndexWriter(dir, new IndexWriterConfig())) {
      // Caches every leaf (ctx -> true), up to 100 queries and 1 MiB (1 << 20 bytes). An infinite
      // skip factor means no query is skipped for cost.
      LRUQueryCache cache = new LRUQueryCache(100, 1 << 20, ctx -> true, Float.POSITIVE_INFINITY);
      ReachableEdgesQuery query = new ReachableEdgesQuery(FIELD, List.of(1L));
      try (DirectoryReader reader = DirectoryReader.open(writer)) {
        // Starts {4, 1, 1} match the two edges leaving 1 and the edge 4 to 5. The repeated 1 adds
        // nothing.
        assertEquals(3, new IndexSearcher(reader).count(new ReachableEdgesQuery(FIELD, List.of(4L, 1L, 1L))));
        // From 1 only 1 to 2 and 1 to 3 match, although 4 and 5 can be reached from 1.
        assertEquals(2, cachingSearcher(reader, cache).count(query));
      }
      // Moves the edge 2 -> 4 to start at 1; the segment keeps its core key.
      writer.updateNumericDocValue(new Term("id", "2"), GraphEdgeField.sourceField(FIELD), 1);
      try (DirectoryReader reader = DirectoryReader.open(writer)) {
        // The count rises to 3 only if the cached result from before the doc-values update is not
        // reused.
        assertEquals(3, cachingSearcher(reader, cache).count(query));
      }
    }
  }

  private static IndexSearcher cachingSearcher(DirectoryReader reader, LRUQueryCache cache) {
    IndexSearcher searcher = new IndexSearcher(reader);
    searcher.setQueryCache(cache);
    // Caches every query on first use, so a stale cache entry would show up in the very next
    // count.
    searcher.setQueryCachingPolicy(new QueryCachingPolicy() {
      @Override
      public void onUse(Query query) {}

      @Override
      public boolean shouldCache(Query query) {
        return true;
      }
    });
    return searcher;
  }

  @Test
  void reachedDocsQueryMatchesTheGivenDocsPerLeaf() throws IOException {
    try (Directory dir = index(new long[][] {{1, 2}, {2, 3}, {3, 4}, {4, 5}}, 2);
        DirectoryReader reader = DirectoryReader.open(dir)) {
      IndexSearcher searcher = new IndexSearcher(reader);
      // Two docs per segment give two leaves. Leaf 0 is given doc {1} and leaf 1 docs {0, 1},
      // three in all.
      ReachedDocsQuery query = new ReachedDocsQuery(FIELD, new int[][] {{1}, {0, 1}});
      assertEquals(3, query.size());
      assertEquals(3, searcher.count(query));
      // A null or empty array for a leaf matches nothing there.
      assertEquals(0, searcher.count(new ReachedDocsQuery(FIELD, new int[][] {null, {}})));
    }
  }

  @Test
  void conceptSimilarityOverChildToParentGraph() throws IOException {
    // 1 is the root; 2 and 3 under it; 4 and 5 under 2; 6 under 3.
    MemGraph up = new MemGraph();
    MemGraph down = new MemGraph();
    for (long[] e : new long[][] {{2, 1}, {3, 1}, {4, 2}, {5, 2}, {6, 3}}) {
      up.addEdge(e[0], e[1]);
      down.addEdge(e[1], e[0]);
    }
    GraphIndex graph = new GraphIndex(up, List.of());
    // Counts are 1 for 4 and 5 and 2 for 6, a total of 4. The root covers everything, so its
    // content is -log(4/4) = 0, and node 2 covers 2 of 4, giving log 2.
    InformationContent ic = InformationContent.from(graph, Map.of(4L, 1L, 5L, 1L, 6L, 2L));
    assertEquals(4, ic.total());
    assertEquals(0.0, ic.of(1), 1e-9);
    assertEquals(Math.log(2), ic.of(2), 1e-9);
    ConceptSimilarity similarity = new ConceptSimilarity(graph, new GraphIndex(down, List.of()), 100, ic);
    // The common ancestor 2 has depth 1, and 4 and 5 have depth 2, so 2 × 1 / (2 + 2) = 0.5. For 4
    // and 6 the ancestor is the root, at depth 0.
    assertEquals(0.5, similarity.wuPalmer(4, 5), 1e-9);
    assertEquals(0.0, similarity.wuPalmer(4, 6), 1e-9);
    // The path from 4 through 2 to 5 has two edges: 1 / (1 + 2).
    assertEquals(1.0 / 3, similarity.pathSimilarity(4, 5), 1e-9);
    assertEquals(Math.log(2), similarity.resnik(4, 5), 1e-9);
    // The content of 4 and of 5 is -log(1/4) = log 4, so Lin gives 2 log 2 / (log 4 + log 4).
    assertEquals(2 * Math.log(2) / (2 * Math.log(4)), similarity.lin(4, 5), 1e-9);
    assertTrue(similarity.jiangConrath(4, 5) > similarity.jiangConrath(4, 6));
    ConceptSimilarity.Scored scored = similarity.scoreAgainst(4, ConceptSimilarity.Measure.WU_PALMER, 0.5, 10);
    List<Long> concepts = new ArrayList<>();
    for (long c : scored.concepts()) concepts.add(c);
    assertTrue(concepts.contains(5L));
    // Node 5, scoring exactly 0.5, is kept, while 6, scoring 0, is not.
    assertFalse(concepts.contains(6L));
    assertFalse(scored.truncated());
  }

  /**
   * Opens the readers in the given order, oldest first; the caller must close them.
   */
  private static List<GraphSegmentReader> open(Directory dir, String... names) throws IOException {
    List<GraphSegmentReader> readers = new ArrayList<>();
    for (String name : names) readers.add(new GraphSegmentReader(dir, name));
    return readers;
  }
}
