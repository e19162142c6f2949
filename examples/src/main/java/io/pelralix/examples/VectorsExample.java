/*
 * Reads the rows, takes the first row's length as the dimension, and builds one FloatVectorArray
 * that every later step reads. It prints byte and sign-bit quantizations, with each vector decoded
 * back from its bits, then the cosine for each pair and the groups dedupeByCosine keeps at the
 * threshold. Last, it serializes the array, validates the bytes for that dimension and float type,
 * and checks that deserializing gives an equal array. readVectors is package-visible, and
 * KnnExample uses it as well.
 */
package io.pelralix.examples;

import io.pelralix.vectorize.MultiVectorSerializer;
import io.pelralix.vectorize.VectorConversions;
import io.pelralix.vectorize.VectorMath;
import io.pelralix.vectorize.VectorType;
import io.pelralix.vectorize.vectors.FloatVectorArray;
import io.pelralix.vectorize.vectors.QuantizedVectorArray;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.apache.lucene.util.BytesRef;

/**
 * Reads vectors (one a line, comma separated) and prints their quantizations, their pairwise cosine
 * similarities, the dedupe groups at a threshold, and the serialized size with a round-trip check.
 *
 * <p>Arguments: {@code <vectors file> <dedupe threshold>}.
 */
public final class VectorsExample {

    public static void main(String[] args) throws Exception {
        List<float[]> rows = readVectors(Path.of(args[0]));
        // An empty file makes get(0) throw; the first row's length is the dimension every row is
        // converted with.
        int dimensions = rows.get(0).length;
        FloatVectorArray vectors = VectorConversions.truncateToFloatVectors(rows, dimensions);
        System.out.println("byte quantization:   " + VectorConversions.toQueryJsonArray(VectorConversions.quantizeByte(vectors)));
        QuantizedVectorArray binary = VectorConversions.quantizeBinarySign(vectors);
        System.out.println("binary quantization: " + VectorConversions.toQueryJsonArray(binary));
        for (int i = 0; i < vectors.numVectors(); i++) {
            System.out.println("  vector " + i + " decoded from bits: " + Arrays.toString(binary.getFloatVector(i)));
        }
        System.out.println("cosine similarities:");
        for (int i = 0; i < vectors.numVectors(); i++) {
            // j starts at i + 1, so each unordered pair prints once and no vector is compared with
            // itself; 4 vectors give 6 lines.
            for (int j = i + 1; j < vectors.numVectors(); j++) {
                System.out.printf("  %d ~ %d: %.4f%n", i, j, VectorMath.oneCosineSimilarity(vectors, i, vectors, j));
            }
        }
        FloatVectorArray groups = VectorMath.dedupeByCosine(vectors, Float.parseFloat(args[1]));
        System.out.println("dedupe groups at " + args[1] + ": " + groups.numVectors());
        for (int g = 0; g < groups.numVectors(); g++) {
            System.out.println("  group " + g + ": " + Arrays.toString(groups.getFloatVector(g)));
        }
        byte[] serialized = MultiVectorSerializer.serialize(vectors);
        // Validation checks the bytes just written before the round-trip comparison.
        MultiVectorSerializer.validateSerialized(serialized, dimensions, VectorType.FLOAT);
        boolean same = MultiVectorSerializer.deserializeFloat(new BytesRef(serialized)).equals(vectors);
        // A mismatch is reported as DIFFERENT rather than thrown.
        System.out.println("serialized: " + serialized.length + " bytes, round trip " + (same ? "equal" : "DIFFERENT"));
    }

    /**
     * Blank lines are skipped, and fields split at commas with optional spaces around them, so "1,
     * 2,3" gives [1.0, 2.0, 3.0]. Row lengths are not checked against each other, and a
     * non-numeric field throws NumberFormatException.
     */
    static List<float[]> readVectors(Path file) throws Exception {
        List<float[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file)) {
            if (line.isBlank()) continue;
            String[] fields = line.trim().split("\\s*,\\s*");
            float[] row = new float[fields.length];
            for (int i = 0; i < fields.length; i++) row[i] = Float.parseFloat(fields[i]);
            rows.add(row);
        }
        return rows;
    }
}
