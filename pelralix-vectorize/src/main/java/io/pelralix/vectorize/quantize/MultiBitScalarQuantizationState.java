/*
 * Holds the thresholds of multi-bit scalar quantization, one plane of floats for each bit,
 * together with the params that name the bit count. writeTo emits the params, then the plane
 * count, then each plane through OneBitScalarQuantizationState.writeFloats. The stream constructor
 * reads them back in exactly that order, so the two must change together.
 */
package io.pelralix.vectorize.quantize;

import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;
import org.apache.lucene.util.RamUsageEstimator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Two or four bits per coordinate: bit {@code b} of a coordinate is set for a value above
 * {@code thresholds[b][dimension]}.
 */
public final class MultiBitScalarQuantizationState implements QuantizationState {

    /**
     * The type id of these params, not the number of threshold planes, sets the bits per
     * coordinate used by getBytesPerVector.
     */
    private final ScalarQuantizationParams params;
    /** Indexed [bit][dimension]. */
    private final float[][] thresholds;

    public MultiBitScalarQuantizationState(ScalarQuantizationParams params, float[][] thresholds) {
        this.params = params;
        this.thresholds = thresholds;
    }

    public MultiBitScalarQuantizationState(StreamInput in) throws IOException {
        this.params = new ScalarQuantizationParams(in);
        // Only the plane count is read here; each plane's length comes from its own prefix, so
        // planes are restored at whatever lengths were written.
        this.thresholds = new float[in.readVInt()][];
        for (int bit = 0; bit < thresholds.length; bit++) {
            thresholds[bit] = OneBitScalarQuantizationState.readFloats(in);
        }
    }

    /**
     * Returns the array held by this state, so changes made by a caller alter it, its equality and
     * its hash.
     */
    public float[][] getThresholds() {
        return thresholds;
    }

    @Override
    public ScalarQuantizationParams getQuantizationParams() {
        return params;
    }

    @Override
    public byte[] toByteArray() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        writeTo(new StreamOutput(bytes));
        return bytes.toByteArray();
    }

    @Override
    public int getBytesPerVector() {
        // Bits are packed across the whole vector and rounded up to whole bytes: 3 dimensions at 2
        // bits are 6 bits, (6 + 7) / 8 = 1 byte, and 5 dimensions at 4 bits are 20 bits, giving 3
        // bytes.
        return (getDimensions() * params.getSqType().getId() + 7) / 8;
    }

    @Override
    public int getDimensions() {
        // The dimension count is taken from the first plane; with no planes it is 0.
        return thresholds.length == 0 ? 0 : thresholds[0].length;
    }

    @Override
    public long ramBytesUsed() {
        // The object shell, plus the outer array of plane references, plus each plane's float
        // array.
        long size = RamUsageEstimator.shallowSizeOfInstance(MultiBitScalarQuantizationState.class)
                + RamUsageEstimator.shallowSizeOf(thresholds);
        for (float[] bit : thresholds) {
            size += RamUsageEstimator.sizeOf(bit);
        }
        return size;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        params.writeTo(out);
        out.writeVInt(thresholds.length);
        for (float[] bit : thresholds) {
            OneBitScalarQuantizationState.writeFloats(out, bit);
        }
    }

    @Override
    public boolean equals(Object o) {
        // deepEquals compares the contents of the planes, not their references.
        return o instanceof MultiBitScalarQuantizationState that
                && params.equals(that.params) && Arrays.deepEquals(thresholds, that.thresholds);
    }

    @Override
    public int hashCode() {
        return 31 * params.hashCode() + Arrays.deepHashCode(thresholds);
    }

    @Override
    public String toString() {
        return "MultiBit(" + params + ", " + getDimensions() + " dimensions)";
    }
}
