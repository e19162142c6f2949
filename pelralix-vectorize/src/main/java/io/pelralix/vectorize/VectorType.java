package io.pelralix.vectorize;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Vector value encoding used by a multi-vector field:
 *
 * <ul>
 *   <li>{@link #FLOAT} — dense float embeddings.</li>
 *   <li>{@link #BYTE} — signed-byte embeddings.</li>
 *   <li>{@link #QUANTIZED} — binary quantization with bit-packed values.</li>
 * </ul>
 */
public enum VectorType {
	/**
	 * These wire values differ from VectorExternalType, which says binary where this says
	 * quantized.
	 */
	QUANTIZED("quantized"),
	BYTE("byte"),
	FLOAT("float");

	public static final VectorType DEFAULT = FLOAT;

	/**
	 * Built in declaration order, giving "quantized,byte,float" with no spaces.
	 */
	public static final String SUPPORTED_VECTOR_DATA_TYPES = Arrays.stream(VectorType.values())
			.map(VectorType::getValue)
			.collect(Collectors.joining(","));
	private final String value;

	VectorType(final String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
