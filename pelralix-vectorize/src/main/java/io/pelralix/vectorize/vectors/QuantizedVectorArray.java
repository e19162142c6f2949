package io.pelralix.vectorize.vectors;

import io.pelralix.vectorize.quantize.MultiBitScalarQuantizationState;
import io.pelralix.vectorize.quantize.OneBitScalarQuantizationState;
import io.pelralix.vectorize.quantize.QuantizationState;
import io.pelralix.vectorize.quantize.ScalarQuantizationParams;

import java.util.Arrays;
import java.util.Objects;

/**
 * Vectors are packed at bitsPerCoordinate bits per coordinate. Each vector takes bytesPerVector
 * bytes and starts at i * bytesPerVector.
 */
public class QuantizedVectorArray extends VectorArray {

    /**
     * A packed representation of the quantized vectors
     */
    private byte[] data;
    private final QuantizationState state;

    /**
     * The number of bits used to represent each number. If this is 1, it means
     * the vector numbers are stored in binary, if it is 8 it means they are
     * stored in a full byte, and so on
     */
    private final int bitsPerCoordinate;

    /**
     * The number of bytes used to represent each vector, which is (ceil(numDimensions * bitsPerCoordinate / 8))
     */
    private final int bytesPerVector;

    /**
     * Create a quantized vector array from a packed byte representation.
     */
    public QuantizedVectorArray(byte[] data, int numDimensions, int numVectors, QuantizationState state) {
        super(numVectors, numDimensions);
        this.data = data;
        this.state = state;

        bitsPerCoordinate = getBitsPerCoordinate(state);
        // Rounds up to whole bytes. For example, 10 dimensions at 2 bits is 20 bits, and (20 + 7)
        // >> 3 gives 3 bytes.
        bytesPerVector = (numDimensions * bitsPerCoordinate + 7) >> 3;

        // This check runs only when assertions are enabled, and extra trailing bytes are allowed.
        assert data.length >= bytesPerVector * numVectors : "Invalid parameters; got " + data.length + " bytes to represent " + (numVectors * numDimensions) + " values in format " + state;
    }

    public QuantizedVectorArray(int numDimensions, int numVectors, QuantizationState state) {
        super(numVectors, numDimensions);
        this.state = state;

        bitsPerCoordinate = getBitsPerCoordinate(state);
        bytesPerVector = (numDimensions * bitsPerCoordinate + 7) >> 3;
        this.data = new byte[bytesPerVector * numVectors];
    }

    /**
     * Get the number of bits each coordinate takes under the given quantization state.
     */
    private static int getBitsPerCoordinate(QuantizationState state) {
        // Scalar params are checked first and give the id of their type as the bit count.
        // Otherwise a one-bit state uses 1 bit and anything else uses 8.
        if (state.getQuantizationParams() instanceof ScalarQuantizationParams scalarParams) {
            return scalarParams.getSqType().getId();
        } else if (state instanceof OneBitScalarQuantizationState) {
            return 1;
        } else {
            return 8;
        }
    }

    @Override
    public float[] getFloatVector(int i) {
        float[] vector = new float[numDimensions];
        int vectorOffset = i * bytesPerVector;

        if (state instanceof OneBitScalarQuantizationState oneBit) {
            float[] thresholds = oneBit.getMeanThresholds();

            // For each coordinate, place the value just above the mean threshold if the bit is set, just below otherwise
            for (int j = 0; j < numDimensions; j++) {
                int bitPosition = j;
                // Bits are read most significant first. Coordinate 0 is bit 7 of the first byte,
                // and coordinate 9 is bit 6 of the second byte.
                int byteIndex = vectorOffset + (bitPosition >> 3); // Equivalent to bitPosition / 8
                int bitIndex = 7 - (bitPosition & 7); // Equivalent to 7 - (bitPosition % 8)

                boolean isSet = (data[byteIndex] & (1 << bitIndex)) != 0;
                // The decoded value sits 0.01 above or below the threshold, so only which side of
                // it the value fell on survives.
                // Sign quantization has no thresholds: it splits at 0.
                vector[j] = (thresholds == null ? 0f : thresholds[j]) + (isSet ? 0.01f : -0.01f);
            }
        }
        else if (state instanceof MultiBitScalarQuantizationState multiBit) {
            float[][] thresholds = multiBit.getThresholds();

            // For each coordinate, count up the number of bits that are set, and set the coordinate to the midpoint
            // between the neighbouring thresholds
            for (int j = 0; j < numDimensions; j++) {
                int count = 0;
                for (int b = 0; b < bitsPerCoordinate; b++) {
                    // The layout is bit planes: bit b of every coordinate is stored together,
                    // starting at bit b * numDimensions. With 10 dimensions, bit 1 of coordinate 2
                    // is at position 12.
                    int bitPosition = b * numDimensions + j;
                    int byteIndex = vectorOffset + (bitPosition >> 3);
                    int bitIndex = 7 - (bitPosition & 7); // Equivalent to 7 - (bitPosition % 8)

                    boolean isSet = (data[byteIndex] & (1 << bitIndex)) != 0;
                    if (isSet) {
                        count++;
                    }
                }

                // Only how many bits are set matters, not which ones. A count of 0 maps below the
                // first threshold and a full count above the last. For example, 2 of 3 bits maps
                // to the midpoint of thresholds[1] and thresholds[2].
                if (count == 0) {
                    vector[j] = thresholds[0][j] - .01f;
                } else if (count == bitsPerCoordinate) {
                    vector[j] = thresholds[bitsPerCoordinate - 1][j] + .01f;
                } else {
                    vector[j] = (thresholds[count-1][j] + thresholds[count][j]) / 2f;
                }
            }
        }
        else {
            // Scalar quantizer, just read the quantized vector as-is
            for (int j = 0; j < numDimensions; j++) {
                // Reads one signed byte per coordinate, so 0xFF reads as -1.
                vector[j] = data[vectorOffset + j];
            }
        }

        return vector;
    }

    @Override
    public byte[] getByteVector(int i) {
        int vectorOffset = i * bytesPerVector;
        // At 8 bits a coordinate is one stored byte, returned as-is, as getFloatVector reads it.
        if (bitsPerCoordinate == 8) {
            return Arrays.copyOfRange(data, vectorOffset, vectorOffset + numDimensions);
        }
        byte[] vector = new byte[numDimensions];

        // For each coordinate, count up the number of bits that are set in the vector
        for (int j = 0; j < numDimensions; j++) {
            // Uses the bit-plane layout of the bit-packed states. The result is the number of set
            // bits, from 0 to bitsPerCoordinate, not the raw stored byte.
            int count = 0;
            for (int b = 0; b < bitsPerCoordinate; b++) {
                int bitPosition = b * numDimensions + j;
                int byteIndex = vectorOffset + (bitPosition >> 3);
                int bitIndex = 7 - (bitPosition & 7); // Equivalent to 7 - (bitPosition % 8)

                boolean isSet = (data[byteIndex] & (1 << bitIndex)) != 0;
                if (isSet) {
                    count++;
                }
            }
            vector[j] = (byte) count;
        }

        return vector;
    }

    public byte[] getPackedData() {
        return data;
    }

    /**
     * Get the packed byte representation of the vector at `i`
     */
    public byte[] getPackedVector(int i) {
        int offset = i * bytesPerVector;
        // Returns a copy, unlike getPackedData, which returns the backing array.
        return Arrays.copyOfRange(data, offset, offset + bytesPerVector);
    }

    public QuantizationState getQuantizationState() {
        return this.state;
    }

    /**
     * Reset this vector array so it can hold up to `numVectorsToReset` vectors.
     * If this number is larger than its current capacity, this method will
     * reallocate internal storage such that it can fit that many vectors.
     *
     * The first `numVectorsToReset` vectors are zeroed after a call to this function.
     */
    public void reset(int numVectorsToReset) {
        // Capacity comes from the backing array length, which can exceed numVectors. A new array
        // starts zeroed, so only reused storage is cleared, and bytes past the reset range keep
        // their old values.
        if (numVectorsToReset > (data.length / bytesPerVector)) {
            data = new byte[numVectorsToReset * bytesPerVector];
        } else {
            // Zero out each byte
            for (int i = 0; i < numVectorsToReset * bytesPerVector; i++) {
                data[i] = 0;
            }
        }

        numVectors = numVectorsToReset;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        QuantizedVectorArray that = (QuantizedVectorArray) o;
        return numVectors == that.numVectors &&
                numDimensions == that.numDimensions &&
                bitsPerCoordinate == that.bitsPerCoordinate &&
                bytesPerVector == that.bytesPerVector &&
                // Only the live vectors count; spare capacity left by reset may hold stale bytes.
                Arrays.equals(data, 0, numVectors * bytesPerVector, that.data, 0, numVectors * bytesPerVector) &&
                Objects.equals(state, that.state);
    }

    @Override
    public int hashCode() {
        int result = Objects.hash(numVectors, numDimensions, state, bitsPerCoordinate, bytesPerVector);
        result = 31 * result + Arrays.hashCode(Arrays.copyOf(data, numVectors * bytesPerVector));
        return result;
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("QuantizedVectorArray(").append(state).append(" [").append(bitsPerCoordinate).append(" bits])");
        sb.append("[").append(numVectors).append("][").append(numDimensions).append("] = {\n");

        // Arrays of more than 7 vectors print only the first three and the last three.
        if (numVectors > 7) {
            for (int i = 0; i < 3; i++) {
                printVector(sb, i);
            }

            sb.append("  ...\n");

            for (int i = numVectors - 3; i < numVectors; i++) {
                printVector(sb, i);
            }
        } else {
            for (int i = 0; i < numVectors; i++) {
                printVector(sb, i);
            }
        }

        sb.append("}");
        return sb.toString();
    }

    private void printVector(StringBuilder sb, int i) {
        sb.append("  { ");
        int offset = i * bytesPerVector;
        // Vectors longer than 12 bytes print only their first and last five bytes.
        // Integer.toBinaryString widens the signed byte, so a byte with its top bit set prints as
        // 32 digits.
        if (bytesPerVector > 12) {
            for (int j = 0; j < 5; j++) {
                sb.append(Integer.toBinaryString(data[offset + j]));
                sb.append(", ");
            }
            sb.append("... ");
            for (int j = bytesPerVector - 5; j < bytesPerVector; j++) {
                sb.append(Integer.toBinaryString(data[offset + j]));
                if (j != bytesPerVector - 1) {
                    sb.append(", ");
                }
            }
        } else {
            for (int j = 0; j < bytesPerVector; j++) {
                sb.append(Integer.toBinaryString(data[offset + j]));
                if (j != bytesPerVector - 1) {
                    sb.append(", ");
                }
            }
        }
        sb.append(" }\n");
    }

    @Override
    public VectorArray copy() {
        // Copies the whole backing array, including spare capacity left by reset. The state object
        // is shared with the copy.
        return new QuantizedVectorArray(Arrays.copyOf(data, data.length), numDimensions, numVectors, state);
    }
}
