/*
 * Turns lists of per-token embeddings into row-major vector arrays and renders those arrays as
 * query values. The truncate methods copy the leading columns of each row into one flat array. The
 * quantize methods derive byte or one-bit rows from a float array. The query methods read back
 * only the live prefix of an array, which liveLength computes, and write byte data as signed ints.
 */
package io.pelralix.vectorize;

import io.pelralix.vectorize.quantize.OneBitScalarQuantizationState;
import io.pelralix.vectorize.vectors.ByteVectorArray;
import io.pelralix.vectorize.vectors.FloatVectorArray;
import io.pelralix.vectorize.vectors.QuantizedVectorArray;
import io.pelralix.vectorize.vectors.VectorArray;

import java.util.Arrays;
import java.util.List;

/**
 * Convert parsed or JSON float vectors into typed vector arrays for storage.
 */
public class VectorConversions {
	/**
	 * Slice each row to {@code vectorDimensions} and pack as row-major {@link FloatVectorArray}.
	 */
	public static FloatVectorArray truncateToFloatVectors(List<float[]> embeddings, int vectorDimensions) {
		// A null or empty list yields an array with zero vectors that keeps the requested
		// dimension, rather than an error.
		if (embeddings == null || embeddings.isEmpty()) {
			return new FloatVectorArray(new float[0], vectorDimensions, 0);
		}
		int numVectors = embeddings.size();
		// One flat row-major buffer in which row i starts at i * vectorDimensions.
		float[] flattened = new float[numVectors * vectorDimensions];
		for (int vectorIndex = 0; vectorIndex < numVectors; vectorIndex++) {
			float[] embedding = embeddings.get(vectorIndex);
			if (embedding == null) {
				throw new IllegalArgumentException("vector must not be null");
			}
			// Rows longer than vectorDimensions are cut to their leading values and shorter rows
			// are rejected, so every row fills its slot. With vectorDimensions 3, a 5-value row
			// copies values 0..2 to offset vectorIndex * 3.
			if (embedding.length < vectorDimensions) {
				throw new IllegalArgumentException("embedding length ["
						+ embedding.length + "] is less than configured dimensions [" + vectorDimensions + "]");
			}
			System.arraycopy(embedding, 0, flattened, vectorIndex * vectorDimensions, vectorDimensions);
		}
		return new FloatVectorArray(flattened, vectorDimensions, numVectors);
	}

	/**
	 * Slice each row to {@code vectorDimensions} and pack as row-major {@link ByteVectorArray}.
	 */
	public static ByteVectorArray truncateToByteVectors(List<byte[]> embeddings, int vectorDimensions) {
		// Same contract as the float variant: empty input gives zero vectors, short rows throw and
		// long rows are cut.
		if (embeddings == null || embeddings.isEmpty()) {
			return new ByteVectorArray(new byte[0], vectorDimensions, 0);
		}
		int numVectors = embeddings.size();
		byte[] flattened = new byte[numVectors * vectorDimensions];
		for (int vectorIndex = 0; vectorIndex < numVectors; vectorIndex++) {
			byte[] embedding = embeddings.get(vectorIndex);
			if (embedding == null) {
				throw new IllegalArgumentException("vector must not be null");
			}
			if (embedding.length < vectorDimensions) {
				throw new IllegalArgumentException("embedding length ["
						+ embedding.length + "] is less than configured dimensions [" + vectorDimensions + "]");
			}
			System.arraycopy(embedding, 0, flattened, vectorIndex * vectorDimensions, vectorDimensions);
		}
		return new ByteVectorArray(flattened, vectorDimensions, numVectors);
	}

	/**
	 * Slice each packed byte row to {@code bytesPerBinaryVector} and pack as
	 * row-major {@link QuantizedVectorArray} (one-bit).
	 */
	public static QuantizedVectorArray truncateToBinaryVectors(List<byte[]> embeddings, int vectorDimensions) {
		if (embeddings == null || embeddings.isEmpty()) {
			// Empty input gives a zero-vector quantized array that still carries the dimension and
			// a fresh one-bit state.
			return new QuantizedVectorArray(vectorDimensions, 0, new OneBitScalarQuantizationState());
		}
		// Rows arrive already bit-packed, so length is checked in bytes. For example, 10
		// dimensions round up to (10 + 7) / 8 = 2 bytes per row, and only those 2 leading bytes of
		// each row are copied.
		int bytesPerBinaryVector = (vectorDimensions + 7) / 8;
		int numVectors = embeddings.size();
		byte[] flattened = new byte[numVectors * bytesPerBinaryVector];
		for (int vectorIndex = 0; vectorIndex < numVectors; vectorIndex++) {
			byte[] embedding = embeddings.get(vectorIndex);
			if (embedding == null) {
				throw new IllegalArgumentException("vector must not be null");
			}
			if (embedding.length < bytesPerBinaryVector) {
				throw new IllegalArgumentException("embedding length ["
						+ embedding.length + "] is less than configured bytes per binary vector [" + bytesPerBinaryVector
						+ "] for dimensions [" + vectorDimensions + "]");
			}
			System.arraycopy(embedding, 0, flattened, vectorIndex * bytesPerBinaryVector, bytesPerBinaryVector);
		}
		return new QuantizedVectorArray(flattened, vectorDimensions, numVectors,
				new OneBitScalarQuantizationState());
	}

	/**
	 * Convert each float, clamped to [-1, 1], to a signed byte in [-127, 127].
	 */
	public static ByteVectorArray quantizeByte(FloatVectorArray vectors) {
		int numDimensions = vectors.numDimensions();
		int numVectors = vectors.numVectors();
		byte[] data = new byte[numVectors * numDimensions];
		float[] values = vectors.data;
		// Bounded by both arrays, so a backing float array longer than numVectors * numDimensions
		// is not read past the live rows.
		for (int elementIndex = 0; elementIndex < values.length && elementIndex < data.length; elementIndex++) {
			float value = values[elementIndex];
			// Clamping before scaling keeps the product within a byte, so 1.7 becomes 1.0 and maps
			// to 127. Math.round rounds halves upward: 0.5 gives 63.5 and then 64, while -0.5
			// gives -63.5 and then -63.
			if (value > 1.0f) {
				value = 1.0f;
			} else if (value < -1.0f) {
				value = -1.0f;
			}
			data[elementIndex] = (byte) Math.round(value * 127f);
		}
		return new ByteVectorArray(data, numDimensions, numVectors);
	}

	/**
	 * Pack each row into a {@link QuantizedVectorArray}, setting one bit per positive element.
	 */
	public static QuantizedVectorArray quantizeBinarySign(FloatVectorArray vectors) {
		int numDimensions = vectors.numDimensions();
		int numVectors = vectors.numVectors();
		// Bits are only ORed into the packed rows. An element at or below zero, including negative
		// zero and NaN, sets nothing.
		QuantizedVectorArray out = new QuantizedVectorArray(numDimensions, numVectors, new OneBitScalarQuantizationState());
		byte[] packed = out.getPackedData();
		int bytesPerVec = (numDimensions + 7) / 8;
		float[] values = vectors.data;
		for (int vectorIndex = 0; vectorIndex < numVectors; vectorIndex++) {
			// Row-major layout: element (vectorIndex, dimensionIndex) lives at
			// values[vectorIndex * numDimensions + dimensionIndex]; bit dimensionIndex lives at
			// packed[vectorIndex * bytesPerVec + (dimensionIndex >> 3)], MSB-first within that byte.
			int vectorElementOffset = vectorIndex * numDimensions;
			int vectorPackedOffset = vectorIndex * bytesPerVec;
			for (int dimIndex = 0; dimIndex < numDimensions; dimIndex++) {
				if (values[vectorElementOffset + dimIndex] > 0f) {
					// For example, dimIndex 10 falls in byte 1 of its row (10 >> 3) with mask 1 <<
					// (7 - 2), the third-highest bit.
					packed[vectorPackedOffset + (dimIndex >> 3)] |= (byte) (1 << (7 - (dimIndex & 7)));
				}
			}
		}
		return out;
	}

	/**
	 * Query-time JSON-array literal: packed binary and byte data are written as signed ints,
	 * float data as-is.
	 */
	public static String toQueryJsonArray(VectorArray source) {
		// Capacity is an estimate of about five characters per dimension plus the brackets; the
		// builder grows if the values are longer.
		StringBuilder json = new StringBuilder(source.numDimensions() * 5 + 2);
		json.append('[');
		switch (source) {
			// Packed bytes are appended as signed decimals, so a byte with its top four bits set
			// prints as -16, not 240.
			case QuantizedVectorArray binary -> {
				byte[] data = binary.getPackedData();
				for (int i = 0, length = liveLength(binary); i < length; i++) {
					if (i > 0) json.append(',');
					json.append(data[i]);
				}
			}
			case ByteVectorArray bytes -> {
				byte[] data = bytes.data;
				for (int i = 0, length = liveLength(bytes); i < length; i++) {
					if (i > 0) json.append(',');
					json.append(data[i]);
				}
			}
			// Floats use Java's float-to-string form, so whole values print as 1.0 and tiny ones
			// may use exponent notation such as 1.0E-5.
			case FloatVectorArray floats -> {
				float[] data = floats.data;
				for (int i = 0, length = liveLength(floats); i < length; i++) {
					if (i > 0) json.append(',');
					json.append(data[i]);
				}
			}
			// Reached only by a VectorArray subtype not matched above. With assertions off, it
			// writes only the first vector's floats.
			default -> {
				assert false;
				float[] data = source.getFloatVector(0);
				for (int i = 0; i < data.length; i++) {
					if (i > 0) json.append(',');
					json.append(data[i]);
				}
			}
		}
		json.append(']');
		return json.toString();
	}

	/**
	 * Query-time array value: binary and byte data widen to signed ints (same as JSON path).
	 */
	public static Object toQueryArray(VectorArray source) {
		return switch (source) {
			// The result is an int[] for byte-backed arrays and a float[] for float arrays, so
			// callers must check the runtime type.
			case QuantizedVectorArray binary -> bytesToSignedInts(binary.getPackedData(), liveLength(binary));
			case ByteVectorArray bytes -> bytesToSignedInts(bytes.data, liveLength(bytes));
			// Only the live prefix is copied, so the returned float[] holds no trailing backing
			// values.
			case FloatVectorArray floats -> Arrays.copyOf(floats.data, liveLength(floats));
			default -> {
				assert false;
				yield source.getFloatVector(0);
			}
		};
	}

	/**
	 * Widening keeps the sign, so each byte becomes a value in [-128, 127]. length must not exceed
	 * packed.length.
	 */
	private static int[] bytesToSignedInts(byte[] packed, int length) {
		int[] out = new int[length];
		for (int i = 0; i < length; i++) {
			out[i] = packed[i];
		}
		return out;
	}

	/**
	 * Values held by the live vectors; the backing array may be longer.
	 */
	private static int liveLength(VectorArray source) {
		// A quantized row's width is its packed byte count, and any other row's width is its
		// dimension count. The result is rows times width, or 0 when there are no rows. For
		// example, 3 quantized rows at 10 dimensions give 3 * 2 = 6.
		int perVector = source instanceof QuantizedVectorArray binary ? binary.getPackedVector(0).length : source.numDimensions();
		return source.numVectors() == 0 ? 0 : source.numVectors() * perVector;
	}
}
