/*
 * Names a scalar quantization type, whose id serves both as the bits per coordinate and as the
 * single VInt that writeTo puts on the stream. The stream constructor maps that VInt back to a
 * type through fromId.
 */
package io.pelralix.vectorize.quantize;

import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;

import java.io.IOException;

/**
 * Parameters of scalar quantization: how many bits each coordinate is quantized to.
 */
public final class ScalarQuantizationParams implements QuantizationParams {

    /**
     * The scalar quantization types; the id of each is its number of bits per coordinate.
     */
    public enum ScalarQuantizationType {
        /**
         * Each id is both what goes on the wire and the multiplier MultiBitScalarQuantizationState
         * applies to the dimension count, so changing one changes both.
         */
        ONE_BIT(1),
        TWO_BIT(2),
        FOUR_BIT(4);

        private final int id;

        ScalarQuantizationType(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * A linear scan over the three types; an id with no match, such as 3, throws
         * IllegalArgumentException, including when it is read from a stream.
         */
        public static ScalarQuantizationType fromId(int id) {
            for (ScalarQuantizationType type : values()) {
                if (type.id == id) {
                    return type;
                }
            }
            throw new IllegalArgumentException("no scalar quantization type with id [" + id + "]");
        }
    }

    private final ScalarQuantizationType sqType;

    public ScalarQuantizationParams(ScalarQuantizationType sqType) {
        this.sqType = sqType;
    }

    public ScalarQuantizationParams(StreamInput in) throws IOException {
        this(ScalarQuantizationType.fromId(in.readVInt()));
    }

    public ScalarQuantizationType getSqType() {
        return sqType;
    }

    @Override
    public String getTypeIdentifier() {
        // Example: TWO_BIT gives "scalar_2bit".
        return "scalar_" + sqType.getId() + "bit";
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeVInt(sqType.getId());
    }

    @Override
    public boolean equals(Object o) {
        // Equality depends on the type alone.
        return o instanceof ScalarQuantizationParams that && sqType == that.sqType;
    }

    @Override
    public int hashCode() {
        return sqType.hashCode();
    }

    @Override
    public String toString() {
        return getTypeIdentifier();
    }
}
