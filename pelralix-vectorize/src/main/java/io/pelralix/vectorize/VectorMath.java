package io.pelralix.vectorize;

import io.pelralix.vectorize.vectors.FloatVectorArray;

public final class VectorMath {
	private VectorMath() {
	}

	/**
	 * Pairs row i of vector1 only with row i of vector2, giving one similarity per row.
	 */
	public static FloatVectorArray eachCosineSimilarity(FloatVectorArray vector1, FloatVectorArray vector2) {
		if (vector1 == null || vector2 == null || vector1.numVectors() < 1 || vector2.numVectors() < 1) {
			throw new IllegalArgumentException("vectors must not be null and must contain at least one vector");
		}
		if (vector1.numDimensions() != vector2.numDimensions()) {
			throw new IllegalArgumentException("vectors must have equal length");
		}
		if (vector1.numVectors() != vector2.numVectors()) {
			throw new IllegalArgumentException("vector arrays must have equal length");
		}

		FloatVectorArray dotProduct = vector1.dot(vector2);

		FloatVectorArray magnitude1 = vector1.magnitudes();
		FloatVectorArray magnitude2 = vector2.magnitudes();

		FloatVectorArray magnitudeProduct = magnitude1.mul(magnitude2);

		// Zero magnitude yields a similarity of 0.
		return dotProduct.div(magnitudeProduct, 0.0f);
	}

	/**
	 * Cosine similarity between two individual vectors without stripe allocation.
	 */
	public static float oneCosineSimilarity(FloatVectorArray vector1, int index1, FloatVectorArray vector2, int index2) {
		if (vector1 == null || vector2 == null || vector1.numVectors() < 1 || vector2.numVectors() < 1) {
			throw new IllegalArgumentException("vectors must not be null and must contain at least one vector");
		}
		if (index1 < 0 || index1 >= vector1.numVectors() || index2 < 0 || index2 >= vector2.numVectors()) {
			throw new IllegalArgumentException("index must be within vector bounds");
		}
		if (vector1.numDimensions() != vector2.numDimensions()) {
			throw new IllegalArgumentException("vectors must have equal length");
		}

		int dimensions = vector1.numDimensions();
		float[] data1 = vector1.data;
		float[] data2 = vector2.data;
		int offset1 = index1 * dimensions;
		int offset2 = index2 * dimensions;

		// Sums are kept in double so rounding stays small over many dimensions; the result is
		// narrowed to float once.
		double dotProduct = 0.0;
		double norm1 = 0.0;
		double norm2 = 0.0;

		for (int i = 0; i < dimensions; i++) {
			float value1 = data1[offset1 + i];
			float value2 = data2[offset2 + i];
			dotProduct += (double) value1 * value2;
			norm1 += (double) value1 * value1;
			norm2 += (double) value2 * value2;
		}

		// An all-zero vector gives 0 instead of a division by zero yielding NaN.
		if (norm1 == 0.0d || norm2 == 0.0d) {
			return 0.0f;
		}

		return (float) (dotProduct / (Math.sqrt(norm1) * Math.sqrt(norm2)));
	}

	/**
	 * Deduplicate vectors using cosine similarity: merges vectors with similarity higher
	 * than the threshold. Group sums are accumulated in a preallocated array, then
	 * normalized into a single output vector per group.
	 *
	 * <p>
	 * A vector joins a group only when its similarity to that group is strictly greater
	 * than the threshold. {@code 0.0} therefore collapses every vector into a single summed
	 * and normalized output, and {@code 1.0} or above keeps every input as its own output.
	 * Vectors that tie or fall below the threshold against every existing group seed a new
	 * group; otherwise the most similar group wins, the lowest group slot on exact ties.
	 *
	 * @param duplicateThreshold cosine similarity in {@code [0, 1]}
	 */
	public static FloatVectorArray dedupeByCosine(FloatVectorArray vectors, float duplicateThreshold) {
		if (vectors == null) {
			return new FloatVectorArray(new float[0], 0, 0);
		}
		// A NaN threshold passes every check below, and no similarity exceeds it, so each vector
		// then forms its own group.
		if (duplicateThreshold < 0f) {
			throw new IllegalArgumentException("duplicate_threshold must be >= 0");
		}
		// Returns the same instance, not a copy, when no merging can happen.
		if (duplicateThreshold >= 1f || vectors.numVectors() <= 1) {
			return vectors;
		}

		int dimension = vectors.numDimensions();
		int inputCount = vectors.numVectors();

		// Degenerate threshold: every vector joins one group, so dedupe collapses to a
		// single summed + normalized output. Equivalently: sum then normalize.
		if (duplicateThreshold == 0.0f) {
			return vectors.sum().normalize();
		}

		// Preallocate room for one group accumulator per input vector; only the first
		// groupCount slots end up in use.
		float[] groupData = new float[inputCount * dimension];
		FloatVectorArray groups = new FloatVectorArray(groupData, dimension, inputCount);

		int groupCount = 0;
		for (int inputIndex = 0; inputIndex < inputCount; inputIndex++) {
			int bestGroup = -1;
			// Starting at the threshold means joining needs strictly greater similarity, and the
			// strict test keeps the lowest slot on ties.
			float bestSim = duplicateThreshold;
			for (int g = 0; g < groupCount; g++) {
				// Compared with the group's running sum. Cosine ignores length, so the sum's
				// direction stands for the group, and the grouping depends on input order.
				float sim = oneCosineSimilarity(vectors, inputIndex, groups, g);
				if (sim > bestSim) {
					bestSim = sim;
					bestGroup = g;
				}
			}
			if (bestGroup == -1) {
				bestGroup = groupCount++;
			}
			groups.add(bestGroup, vectors, inputIndex);
		}

		// Only the first groupCount slots survive, after normalizing.
		return groups.normalize().truncate(groupCount);
	}

}
