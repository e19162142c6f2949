/*
 * Tests k-NN queries over a fixed index of 6000 random 8-dimensional vectors, split into three
 * leaves of 2000. The index is built once for all tests, and perLeaf maps hits back to their
 * leaves by doc id. The tests check three things. LeafCandidatesKnnFloatVectorQuery returns k hits
 * from every leaf. Its stalling variant visits fewer nodes yet still collects k per leaf.
 * LuceneEngineRescoreKnnVectorQuery ranks by exact Euclidean score.
 */
package org.opensearch.knn.index.query.lucene;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Random;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.KnnFloatVectorField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.NoMergePolicy;
import org.apache.lucene.index.VectorSimilarityFunction;
import org.apache.lucene.search.AcceptDocs;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.KnnCollector;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.knn.KnnSearchStrategy;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.apache.lucene.store.Directory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.opensearch.knn.index.query.common.QueryUtils;

class KnnQueriesTest {

    private static final int LEAVES = 3;
    private static final int PER_LEAF = 2000;
    /**
     * Holds one vector per document, indexed by global doc id; the rescore test recomputes exact
     * scores from it.
     */
    private static final float[][] VECTORS = new float[LEAVES * PER_LEAF][];
    private static final float[] QUERY = {0.3f, -0.2f, 0.9f, 0.1f, 0.5f, -0.7f, 0.2f, 0.4f};
    private static Directory dir;
    private static DirectoryReader reader;

    @BeforeAll
    static void index() throws IOException {
        // A fixed seed keeps the vectors, and so the expected hits, the same on every run. Each
        // component lies in [-1, 1).
        final Random random = new Random(2);
        dir = new ByteBuffersDirectory();
        // With merging off, each commit stays its own segment, so the index has exactly LEAVES
        // leaves of PER_LEAF documents each, in order.
        final IndexWriterConfig config = new IndexWriterConfig().setMergePolicy(NoMergePolicy.INSTANCE);
        try (IndexWriter writer = new IndexWriter(dir, config)) {
            for (int i = 0; i < VECTORS.length; i++) {
                VECTORS[i] = new float[QUERY.length];
                for (int j = 0; j < QUERY.length; j++) {
                    VECTORS[i][j] = random.nextFloat() * 2 - 1;
                }
                final Document doc = new Document();
                doc.add(new KnnFloatVectorField("v", VECTORS[i], VectorSimilarityFunction.EUCLIDEAN));
                writer.addDocument(doc);
                // Commits after every 2000th document to close a leaf, that is after doc ids 1999,
                // 3999 and 5999.
                if ((i + 1) % PER_LEAF == 0) {
                    writer.commit();
                }
            }
        }
        reader = DirectoryReader.open(dir);
    }

    @AfterAll
    static void close() throws IOException {
        reader.close();
        dir.close();
    }

    /** How many hits fall in each leaf. */
    private static int[] perLeaf(final TopDocs topDocs) {
        final int[] counts = new int[LEAVES];
        for (final ScoreDoc hit : topDocs.scoreDocs) {
            // Each leaf holds a consecutive range of PER_LEAF docs, so integer division finds the
            // leaf: doc 2500 lies in leaf 1.
            counts[hit.doc / PER_LEAF]++;
        }
        return counts;
    }

    @Test
    void leafCandidatesReturnsKFromEveryLeaf() throws IOException {
        assertEquals(LEAVES, reader.leaves().size());
        final IndexSearcher searcher = new IndexSearcher(reader);
        // Asking for up to 1000 hits lets all 30 candidates through, so the counts show 10 from
        // each of the three leaves rather than 10 overall.
        final TopDocs hits = searcher.search(new LeafCandidatesKnnFloatVectorQuery("v", QUERY, 10, null), 1000);
        assertArrayEquals(new int[] {10, 10, 10}, perLeaf(hits));
    }

    @Test
    void stallCollectorStopsEarlyAndStillReturnsK() throws IOException {
        final IndexSearcher searcher = new IndexSearcher(reader);
        final LeafCandidatesKnnFloatVectorQuery plain = new LeafCandidatesKnnFloatVectorQuery("v", QUERY, 10, null);
        final LeafCandidatesKnnFloatVectorQuery stalling = new LeafCandidatesKnnFloatVectorQuery("v", QUERY, 10, null, 1);
        final TopDocs stalled = searcher.search(stalling, 1000);
        assertArrayEquals(new int[] {10, 10, 10}, perLeaf(stalled));
        assertTrue(visited(searcher, stalling) < visited(searcher, plain), "the stalled search visits fewer nodes");
        // Pins the patience chosen for given sizes: it steps from 2 to 4 between 349 and 350, and
        // is 8 at 600.
        assertEquals(2, KthScoreStallCollector.patienceFor(349));
        assertEquals(4, KthScoreStallCollector.patienceFor(350));
        assertEquals(8, KthScoreStallCollector.patienceFor(600));
    }

    /** Nodes visited by the leaves' searches, each of which still collects k. */
    private static long visited(final IndexSearcher searcher, final LeafCandidatesKnnFloatVectorQuery query)
            throws IOException {
        long visited = 0;
        for (final LeafReaderContext leaf : reader.leaves()) {
            // Builds the query's own collector for each leaf with no visit limit and runs the
            // leaf's vector search directly. The visited count therefore reflects only the
            // collector's stopping rule.
            final KnnCollector collector = query.getKnnCollectorManager(10, searcher)
                    .newCollector(Integer.MAX_VALUE, KnnSearchStrategy.Hnsw.DEFAULT, leaf);
            leaf.reader().searchNearestVectors("v", QUERY, collector,
                    AcceptDocs.fromLiveDocs(null, leaf.reader().maxDoc()));
            assertEquals(10, collector.topDocs().scoreDocs.length);
            visited += collector.visitedCount();
        }
        return visited;
    }

    @Test
    void rescoreReturnsTopKByExactScore() throws IOException {
        final IndexSearcher searcher = new IndexSearcher(reader);
        // Every document scores alike in the inner query, so only the rescore ranks them.
        final LuceneEngineRescoreKnnVectorQuery query = new LuceneEngineRescoreKnnVectorQuery(
                new MatchAllDocsQuery(), "v", QUERY, 5, PER_LEAF, new QueryUtils());
        final TopDocs top = searcher.search(query, 10);
        final Integer[] exact = new Integer[VECTORS.length];
        for (int i = 0; i < exact.length; i++) {
            exact[i] = i;
        }
        // Negating the similarity sorts by descending score, the same order a top-k search
        // returns.
        Arrays.sort(exact, Comparator.comparingDouble(i -> -VectorSimilarityFunction.EUCLIDEAN.compare(QUERY, VECTORS[i])));
        assertEquals(5, top.scoreDocs.length);
        for (int i = 0; i < 5; i++) {
            assertEquals(exact[i], top.scoreDocs[i].doc);
            // Scores must equal the exact similarity within 1e-6, not just rank the docs in the
            // same order.
            assertEquals(VectorSimilarityFunction.EUCLIDEAN.compare(QUERY, VECTORS[exact[i]]), top.scoreDocs[i].score, 1e-6);
        }
    }
}
