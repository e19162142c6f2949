/*
 * Parses the external data_type setting into one of three vector kinds and renders each kind back
 * in lower case.
 */
package io.pelralix.vectorize;

import java.util.Locale;

/**
 * External {@code data_type} values for vectors.
 */
public enum VectorExternalType {
	FLOAT,
	BYTE,
	BINARY;

	public static VectorExternalType fromString(String value) {
		// Null or empty input defaults to FLOAT. Other input is trimmed and upper-cased, so " Byte
		// " resolves to BYTE.
		if (value == null || value.isEmpty()) {
			return FLOAT;
		}

		try {
			return VectorExternalType.valueOf(value.trim().toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException(
					"unsupported vector data_type [" + value + "]; supported: [float, byte, binary]");
		}
	}

	public String wireName() {
		return name().toLowerCase(Locale.ROOT);
	}
}
