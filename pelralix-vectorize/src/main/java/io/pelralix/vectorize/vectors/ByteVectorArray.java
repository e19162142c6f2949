package io.pelralix.vectorize.vectors;

import java.util.Arrays;
import java.util.Objects;

public class ByteVectorArray extends VectorArray {
    // Store byte vectors as a single packed byte array
    public final byte[] data;

    /**
     * Create a vector of the specified memory layout.
     *
     * @param data The data to store
     * @param numDimensions The number of dimensions per vector
     */
    public ByteVectorArray(byte[] data, int numDimensions) {
        // The vector count uses integer division, so trailing bytes that do not fill a whole
        // vector are ignored. For example, 10 bytes with 4 dimensions give 2 vectors.
        this(data, numDimensions, data.length / numDimensions);
    }

    /**
     * Create a vector of the specified memory layout.
     *
     * @param data The data to store
     * @param numDimensions The number of dimensions per vector
     * @param numVectors The number of vectors in the vector array
     */
    public ByteVectorArray(byte[] data, int numDimensions, int numVectors) {
        super(numVectors, numDimensions);
        this.data = data;
    }



    @Override
    public float[] getFloatVector(int i) {
        float[] vector = new float[numDimensions];
        // Vectors are stored back to back, so vector i starts at i * numDimensions.
        int offset = i * numDimensions;
        for (int j = 0; j < numDimensions; j++) {
            vector[j] = data[offset + j];
        }
        return vector;
    }

    @Override
    public byte[] getByteVector(int i) {
        byte[] vector = new byte[numDimensions];
        System.arraycopy(data, i * numDimensions, vector, 0, numDimensions);
        return vector;
    }

    /**
     * Returns the backing array itself, so writes to it change this vector array.
     */
    public byte[] getPackedData() {
        return data;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ByteVectorArray that = (ByteVectorArray) o;
        return numVectors == that.numVectors &&
                numDimensions == that.numDimensions &&
                Arrays.equals(data, that.data);
    }

    @Override
    public int hashCode() {
        int result = Objects.hash(numVectors, numDimensions);
        result = 31 * result + Arrays.hashCode(data);
        return result;
    }

    @Override
    public VectorArray copy() {
        // Copies the whole backing array, including any bytes past numVectors * numDimensions.
        return new ByteVectorArray(Arrays.copyOf(data, data.length), numDimensions, numVectors);
    }
}
