package io.pelralix.vectorize.quantize;

import io.pelralix.core.common.io.stream.Writeable;

import java.io.IOException;

/**
 * State produced by a quantizer, with the params it was built from and the bytes each vector
 * takes.
 */
public interface QuantizationState extends Writeable {
      QuantizationParams getQuantizationParams();
      byte[] toByteArray() throws IOException;
      int getBytesPerVector();
      int getDimensions();

      /**
       * Returns the number of bytes a quantization state requires in memory
       */
      long ramBytesUsed();
}
