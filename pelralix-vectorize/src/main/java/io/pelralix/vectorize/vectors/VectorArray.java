package io.pelralix.vectorize.vectors;

import io.pelralix.vectorize.quantize.OneBitScalarQuantizationState;

import java.util.List;

/**
 * Abstract base class for vector storage.
 * Provides a unified interface for both float and byte (quantized) vectors.
 */
public abstract class VectorArray {

    protected int numVectors;
    protected final int numDimensions;

    protected VectorArray(int numVectors, int numDimensions) {
        this.numVectors = numVectors;
        this.numDimensions = numDimensions;
    }

    /** Number of vectors stored. */
    public int numVectors() {
        return numVectors;
    }

    /** Number of dimensions per vector. */
    public int numDimensions() {
        return numDimensions;
    }

    /** Get the float vector at index. */
    public abstract float[] getFloatVector(int index);

    /** Get the byte vector at index. */
    public abstract byte[] getByteVector(int index);

    // ─── Factory methods ────────────────────────────────────────────────

    /** Create a FloatVectorArray from a single float[] (1 vector). */
    public static FloatVectorArray fromFloatArray(float[] vector) {
        return new FloatVectorArray(vector, vector.length);
    }

    /** Create a FloatVectorArray from a flat float[] with known dimensions. */
    public static VectorArray fromFloatArray(float[] data, int numDimensions) {
        return new FloatVectorArray(data, numDimensions);
    }

    /** Create a FloatVectorArray from a float[][] (flattens into single array). */
    public static VectorArray fromFloatArray(float[][] vectors) {
        int numVectors = vectors.length;
        if (numVectors == 0) {
            // With no rows there is no row to read a dimension from, so both counts are zero.
            return new FloatVectorArray(new float[0], 0, 0);
        }
        int numDimensions = vectors[0].length;
        // Every row is assumed to have the first row's length. Only that many values are copied
        // from each row, so longer rows are cut short and shorter rows make System.arraycopy
        // throw.
        float[] flattened = new float[numVectors * numDimensions];
        for (int i = 0; i < numVectors; i++) {
            System.arraycopy(vectors[i], 0, flattened, i * numDimensions, numDimensions);
        }
        return new FloatVectorArray(flattened, numDimensions);
    }

    /** Create a FloatVectorArray from a List<float[]> (flattens into single array). */
    public static FloatVectorArray fromFloatList(List<float[]> vectors, int numDimensions) {
        if (vectors == null || vectors.isEmpty()) {
            // An empty or null list keeps the caller's dimension count with zero vectors, unlike
            // the empty float[][] case, which reports zero dimensions.
            return new FloatVectorArray(new float[0], numDimensions, 0);
        }

        int numVectors = vectors.size();
        // The product must fit in an int. For example, 1,000,000 vectors of 4,096 dimensions
        // overflow it.
        float[] flattened = new float[numVectors * numDimensions];
        for (int i = 0; i < numVectors; i++) {
            float[] vector = vectors.get(i);
            // Every entry is checked before copying, so a null or wrong-length embedding fails
            // with its index rather than landing misaligned in the flat array.
            if (vector == null || vector.length != numDimensions) {
                throw new IllegalArgumentException(
                    "embedding at index [" + i + "] has length ["
                        + (vector == null ? "null" : vector.length)
                        + "], expected configured dimensions [" + numDimensions + "]"
                );
            }
            System.arraycopy(vector, 0, flattened, i * numDimensions, numDimensions);
        }
        return new FloatVectorArray(flattened, numDimensions, numVectors);
    }

    /** Create a ByteVectorArray from a single byte[] (1 vector). */
    public static VectorArray fromByteArray(byte[] vector) {
        return new ByteVectorArray(vector, vector.length);
    }

    /** Create a ByteVectorArray from a flat byte[] with known dimensions. */
    public static VectorArray fromByteArray(byte[] data, int numDimensions) {
        return new ByteVectorArray(data, numDimensions);
    }

    /** Create a ByteVectorArray from a byte[][] (flattens into single array). */
    public static VectorArray fromByteArray(byte[][] vectors) {
        int numVectors = vectors.length;
        if (numVectors == 0) {
            return new ByteVectorArray(new byte[0], 0, 0);
        }
        int numDimensions = vectors[0].length;
        byte[] flattened = new byte[numVectors * numDimensions];
        for (int i = 0; i < numVectors; i++) {
            System.arraycopy(vectors[i], 0, flattened, i * numDimensions, numDimensions);
        }
        return new ByteVectorArray(flattened, numDimensions);
    }

    /** Create a packed binary QuantizedVectorArray (1 bit per dimension). */
    public static VectorArray fromBinaryArray(byte[] vector) {
        // Each byte packs eight one-bit dimensions, so 16 bytes become one vector of 128
        // dimensions.
        return new QuantizedVectorArray(
            vector,
            vector.length * Byte.SIZE,
            1,
            new OneBitScalarQuantizationState()
        );
    }

    @Override
    public abstract boolean equals(Object other);

    @Override
    public abstract int hashCode();

    /** Create a copy of this vector array. */
    public abstract VectorArray copy();
}
