/*
 * Parses k and the query vector, then writes each row of the vectors file as a Euclidean
 * float-vector document. It commits every perSegment documents with merging turned off, so each
 * commit leaves its own segment. It runs LeafCandidatesKnnFloatVectorQuery and prints its hits,
 * then wraps that same query in LuceneEngineRescoreKnnVectorQuery and prints the top k. Both print
 * calls map each global doc id to its leaf.
 */
package io.pelralix.examples;

import java.util.List;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.KnnFloatVectorField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.NoMergePolicy;
import org.apache.lucene.index.ReaderUtil;
import org.apache.lucene.index.VectorSimilarityFunction;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.apache.lucene.store.Directory;
import org.opensearch.knn.index.query.common.QueryUtils;
import org.opensearch.knn.index.query.lucene.LeafCandidatesKnnFloatVectorQuery;
import org.opensearch.knn.index.query.lucene.LuceneEngineRescoreKnnVectorQuery;

/**
 * Indexes the vectors of a file (one a line, comma separated) into an in-memory index of a few
 * segments, then prints the per-leaf candidates for a query vector and the top k after rescoring.
 *
 * <p>Arguments: {@code <vectors file> <k> <query vector, comma separated>}.
 */
public final class KnnExample {

    public static void main(String[] args) throws Exception {
        List<float[]> rows = VectorsExample.readVectors(java.nio.file.Path.of(args[0]));
        int k = Integer.parseInt(args[1]);
        // Spaces around the commas are allowed; the query's length has to equal the indexed
        // vectors' dimension for Lucene to accept it.
        String[] fields = args[2].split("\\s*,\\s*");
        float[] query = new float[fields.length];
        for (int i = 0; i < fields.length; i++) query[i] = Float.parseFloat(fields[i]);
        try (Directory dir = new ByteBuffersDirectory()) {
            // With no merging, each committed segment stays separate, which is what gives the
            // per-leaf output several leaves.
            IndexWriterConfig config = new IndexWriterConfig().setMergePolicy(NoMergePolicy.INSTANCE);
            try (IndexWriter writer = new IndexWriter(dir, config)) {
                // About three segments.
                int perSegment = Math.max(1, (rows.size() + 2) / 3);
                for (int i = 0; i < rows.size(); i++) {
                    Document doc = new Document();
                    doc.add(new KnnFloatVectorField("v", rows.get(i), VectorSimilarityFunction.EUCLIDEAN));
                    writer.addDocument(doc);
                    // i + 1 is the number of documents written so far.
                    if ((i + 1) % perSegment == 0) writer.commit();
                }
            }
            try (DirectoryReader reader = DirectoryReader.open(dir)) {
                IndexSearcher searcher = new IndexSearcher(reader);
                LeafCandidatesKnnFloatVectorQuery candidates = new LeafCandidatesKnnFloatVectorQuery("v", query, k, null);
                System.out.println(reader.leaves().size() + " segments; per-leaf candidates (doc: score):");
                // Asks for up to rows.size() hits, so every candidate is printed and not only k of
                // them.
                print(reader, searcher.search(candidates, rows.size()));
                // k is passed for both count arguments, and the search keeps k hits of the
                // rescored result.
                TopDocs top = searcher.search(new LuceneEngineRescoreKnnVectorQuery(
                        candidates, "v", query, k, k, new QueryUtils()), k);
                System.out.println("top " + k + " after rescoring:");
                print(reader, top);
            }
        }
    }

    private static void print(DirectoryReader reader, TopDocs topDocs) {
        for (ScoreDoc hit : topDocs.scoreDocs) {
            // subIndex finds the leaf whose docBase range holds the global id; the printed doc is
            // that global id, not the id within the leaf.
            int leaf = ReaderUtil.subIndex(hit.doc, reader.leaves());
            System.out.printf("  leaf %d doc %d: %.4f%n", leaf, hit.doc, hit.score);
        }
    }
}
