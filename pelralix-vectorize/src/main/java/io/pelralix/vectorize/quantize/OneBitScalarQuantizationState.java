/*
 * One-bit scalar quantization state: either a mean threshold for each dimension, or none at all
 * for sign quantization. The params are a single shared constant, so equality, hashing, size and
 * toString depend on the thresholds alone. writeTo emits the params, a presence flag and, when
 * thresholds exist, their length-prefixed floats; the stream constructor reads them back in that
 * order. The package-visible writeFloats and readFloats also carry each bit plane of
 * MultiBitScalarQuantizationState, so changing their layout changes that class's format too.
 */
package io.pelralix.vectorize.quantize;

import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;
import org.apache.lucene.util.RamUsageEstimator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * One bit per coordinate: the bit is set for a value above the coordinate's mean threshold. The
 * no-argument state is sign quantization, which has no thresholds (a bit is set for a value above 0).
 */
public final class OneBitScalarQuantizationState implements QuantizationState {

    /**
     * Shared by every instance, since one-bit states differ only in their thresholds.
     */
    private static final ScalarQuantizationParams PARAMS =
            new ScalarQuantizationParams(ScalarQuantizationParams.ScalarQuantizationType.ONE_BIT);

    /** Per dimension, or null for sign quantization. */
    private final float[] meanThresholds;

    public OneBitScalarQuantizationState() {
        // The cast is needed because a bare null would match both the float[] and the StreamInput
        // constructors.
        this((float[]) null);
    }

    public OneBitScalarQuantizationState(float[] meanThresholds) {
        this.meanThresholds = meanThresholds;
    }

    public OneBitScalarQuantizationState(StreamInput in) throws IOException {
        // The params are read only to move the stream past them and are then dropped; an unknown
        // type id still throws from fromId.
        new ScalarQuantizationParams(in);
        this.meanThresholds = in.readBoolean() ? readFloats(in) : null;
    }

    /**
     * The threshold of each dimension, or null for sign quantization.
     */
    public float[] getMeanThresholds() {
        return meanThresholds;
    }

    @Override
    public QuantizationParams getQuantizationParams() {
        return PARAMS;
    }

    @Override
    public byte[] toByteArray() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        writeTo(new StreamOutput(bytes));
        return bytes.toByteArray();
    }

    @Override
    public int getBytesPerVector() {
        // One bit per coordinate, rounded up to whole bytes: 5 dimensions need 1 byte and 9 need
        // 2. A sign state reports 0 dimensions and so 0 bytes.
        return (getDimensions() + 7) / 8;
    }

    @Override
    public int getDimensions() {
        return meanThresholds == null ? 0 : meanThresholds.length;
    }

    @Override
    public long ramBytesUsed() {
        return RamUsageEstimator.shallowSizeOfInstance(OneBitScalarQuantizationState.class)
                + (meanThresholds == null ? 0 : RamUsageEstimator.sizeOf(meanThresholds));
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        PARAMS.writeTo(out);
        // The flag tells the reader whether a float array follows, which is how null thresholds
        // survive a round trip.
        out.writeBoolean(meanThresholds != null);
        if (meanThresholds != null) {
            writeFloats(out, meanThresholds);
        }
    }

    static void writeFloats(StreamOutput out, float[] values) throws IOException {
        // Written as a VInt length followed by one float for each value; readFloats expects
        // exactly this layout.
        out.writeVInt(values.length);
        for (float value : values) {
            out.writeFloat(value);
        }
    }

    static float[] readFloats(StreamInput in) throws IOException {
        float[] values = new float[in.readVInt()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readFloat();
        }
        return values;
    }

    @Override
    public boolean equals(Object o) {
        // Arrays.equals counts two nulls as equal and a null against an array as unequal, so a
        // sign state never equals a thresholded one.
        return o instanceof OneBitScalarQuantizationState that && Arrays.equals(meanThresholds, that.meanThresholds);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode gives 0 for null, which keeps this consistent with equals for sign
        // states.
        return Arrays.hashCode(meanThresholds);
    }

    @Override
    public String toString() {
        return meanThresholds == null ? "OneBit(sign)" : "OneBit(" + meanThresholds.length + " thresholds)";
    }
}
