package io.pelralix.vectorize.quantize;

import io.pelralix.core.common.io.stream.Writeable;

/**
 * Quantization parameters.
 */
public interface QuantizationParams extends Writeable {

    /**
     * Returns the identifier of the quantization scheme these parameters belong to.
     */
    String getTypeIdentifier();

}
