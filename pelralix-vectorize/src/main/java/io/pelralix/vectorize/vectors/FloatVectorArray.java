package io.pelralix.vectorize.vectors;

import java.util.Arrays;
import java.util.Objects;

public class FloatVectorArray extends VectorArray {
    // Store float vectors as a single packed float array
    public final float[] data;

    /**
     * Create a vector of the specified memory layout.
     *
     * @param data The data to store
     * @param numDimensions The number of dimensions per vector
     */
    public FloatVectorArray(float[] data, int numDimensions) {
        // The vector count uses integer division, so leftover floats that do not fill a whole
        // vector are ignored.
        this(data, numDimensions, data.length / numDimensions);
    }

    /**
     * Create a vector of the specified memory layout.
     *
     * @param data The data to store
     * @param numDimensions The number of dimensions per vector
     * @param numVectors The number of vectors in the vector array
     */
    public FloatVectorArray(float[] data, int numDimensions, int numVectors) {
        super(numVectors, numDimensions);
        this.data = data;
    }



    @Override
    public float[] getFloatVector(int i) {
        float[] vector = new float[numDimensions];
        System.arraycopy(data, i * numDimensions, vector, 0, numDimensions);
        return vector;
    }

    @Override
    public byte[] getByteVector(int i) {
        byte[] vector = new byte[numDimensions];
        int offset = i * numDimensions;
        for (int j = 0; j < numDimensions; j++) {
            vector[j] = (byte) data[offset + j];
        }
        return vector;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FloatVectorArray that = (FloatVectorArray) o;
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
        // Copies only the first numVectors * numDimensions floats, so a copy of a truncated array
        // holds nothing past its last vector.
        return new FloatVectorArray(Arrays.copyOf(data, numDimensions * numVectors), numDimensions, numVectors);
    }

    /**
     * Compute the dot product between each vector in this array and the respective
     * vector in the other.
     * @param other A vector array with the same number of dimensions as this one.
     * @return A new vector array holding a single vector with one coordinate per vector of this array.
     */
    public FloatVectorArray dot(FloatVectorArray other) {
        // The other array must hold at least as many vectors. The result is one vector of
        // numVectors coordinates. For example, 3 input vectors give a single 3-dimensional vector.
        float[] result = new float[numVectors];
        for (int i = 0; i < numVectors; i++) {
            float dotProduct = 0;
            for (int j = 0; j < numDimensions; j++) {
                dotProduct += data[i * numDimensions + j] * other.data[i * numDimensions + j];
            }
            result[i] = dotProduct;
        }
        return new FloatVectorArray(result, numVectors, 1);
    }

    /**
     * Compute the magnitude of each vector in a vector array.
     * @return A new vector array holding a single vector with one coordinate per vector, containing the magnitude of each vector
     */
    public FloatVectorArray magnitudes() {
        float[] magnitudes = new float[numVectors];
        for (int i = 0; i < numVectors; i++) {
            // Squares are summed in double to limit rounding over many dimensions. For example,
            // (3, 4) gives 5.
            double sum = 0;
            for (int j = 0; j < numDimensions; j++) {
                sum += (double)data[i * numDimensions + j] * data[i * numDimensions + j];
            }
            magnitudes[i] = (float) Math.sqrt(sum);
        }
        return new FloatVectorArray(magnitudes, numVectors, 1);
    }

    /**
     * Multiplies element by element in place and returns this. The other array must hold at least
     * as many values.
     */
    public FloatVectorArray mul(FloatVectorArray other) {
        for (int i = 0; i < numVectors * numDimensions; i++) {
            data[i] *= other.data[i];
        }
        return this;
    }

    /**
     * Divides in place. Under float rules, a zero divisor gives infinity or NaN.
     */
    public FloatVectorArray div(FloatVectorArray other) {
        for (int i = 0; i < numVectors * numDimensions; i++) {
            data[i] /= other.data[i];
        }
        return this;
    }

    public FloatVectorArray div(FloatVectorArray other, float defaultValue) {
        int n = numVectors * numDimensions;
        for (int i = 0; i < n; i++) {
            float d = other.data[i];
            // A zero divisor gives defaultValue instead of infinity or NaN. For example, 6 / 0
            // with a default of 1 gives 1.
            data[i] = d != 0 ? data[i] / d : defaultValue;
        }
        return this;
    }

    public FloatVectorArray sum() {
        // Sums each dimension across all vectors into a single vector. No division is done.
        float[] sums = new float[numDimensions];
        for (int i = 0; i < numVectors; i++) {
            int offset = i * numDimensions;
            for (int d = 0; d < numDimensions; d++) {
                sums[d] += data[offset + d];
            }
        }
        return new FloatVectorArray(sums, numDimensions, 1);
    }

    public FloatVectorArray normalize() {
        // All magnitudes are computed before any vector is scaled.
        float[] magnitudes = this.magnitudes().data;
        for (int i = 0; i < numVectors; i++) {
            float mag = magnitudes[i];
            // Vectors with zero magnitude are left unchanged rather than divided by zero.
            if (mag != 0) {
                for (int d = 0; d < numDimensions; d++) {
                    data[i * numDimensions + d] /= mag;
                }
            }
        }
        return this;
    }

    /**
     * Add the vector at `srcIdx` in `src` to the vector at `dstIdx` in `this`
     */
    public FloatVectorArray add(int dstIdx, FloatVectorArray src, int srcIdx) {
        int dstOffset = dstIdx * numDimensions;
        int srcOffset = srcIdx * numDimensions;

        for (int d = 0; d < numDimensions; d++) {
            this.data[dstOffset + d] += src.data[srcOffset + d];
        }
        return this;
    }

    /**
     * Truncate the vector array to prevent accessing any vectors beyond
     * `newLength`.
     */
    public FloatVectorArray truncate(int newLength) {
        // Only the count shrinks. The backing array keeps its size and old values, and a larger
        // newLength changes nothing.
        if (newLength >= numVectors) {
            return this;
        }
        numVectors = newLength;
        return this;
    }
}
