package io.pelralix.vectorize;

import io.pelralix.vectorize.quantize.OneBitScalarQuantizationState;
import io.pelralix.vectorize.vectors.ByteVectorArray;
import io.pelralix.vectorize.vectors.FloatVectorArray;
import io.pelralix.vectorize.vectors.QuantizedVectorArray;
import io.pelralix.vectorize.vectors.VectorArray;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import org.apache.lucene.util.BytesRef;

/**
 * Shared serializer for per-vector multi-vector payloads: a two-int header
 * followed by encoded vectors. Used for index-time storage ({@link #serializeFloat})
 * and capability-negotiated wire bodies ({@link #serialize}).
 *
 * <p>Layout: {@code [num_vectors: int][num_dimensions: int][vectors...]}
 */
public final class MultiVectorSerializer {

	/** Two big-endian {@code int} fields: vector count and dimension count. */
	public static final int HEADER_BYTES = Integer.BYTES * 2;

	private static final int BYTES_IN_FLOAT = Float.BYTES;

	private MultiVectorSerializer() {}

	/** Exact encoded payload size for {@code numVectors} vectors at {@code numDimensions}. */
	public static int serializedSize(int numVectors, int numDimensions, VectorType vectorType) {
		// Int arithmetic: 3 vectors of 10 quantized dimensions give 8 + 3 * 2 = 14 bytes. The
		// product must fit in an int.
		return HEADER_BYTES + numVectors * bytesPerVector(numDimensions, vectorType);
	}

	/** Serialize float vectors for index storage using raw IEEE bytes and a two-int header. */
	public static byte[] serializeFloat(List<float[]> vectors, int numDimensions) {
		// Every row must hold exactly numDimensions values; only the first row is asserted.
		assert vectors.isEmpty() || numDimensions == vectors.get(0).length;
		assert numDimensions > 0;
		int numVectors = vectors.size();
		ByteBuffer buffer = ByteBuffer.allocate(HEADER_BYTES + numVectors * numDimensions * BYTES_IN_FLOAT)
				.order(ByteOrder.BIG_ENDIAN);
		buffer.putInt(numVectors);
		buffer.putInt(numDimensions);
		// The view takes the byte order in force when it is created, so big-endian must be set
		// first. It starts after the 8 header bytes and shares the backing array, so its writes
		// reach array() even though this buffer's position stays at 8.
		FloatBuffer floatBuffer = buffer.asFloatBuffer();
		for (float[] vector : vectors) {
			floatBuffer.put(vector);
		}
		return buffer.array();
	}

	/** Serialize byte-quantized vectors for index storage (one byte per dimension). */
	public static byte[] serializeByte(List<byte[]> vectors, int numDimensions) {
		assert vectors.isEmpty() || numDimensions == vectors.get(0).length;
		assert numDimensions > 0;
		int numVectors = vectors.size();
		ByteBuffer buffer = ByteBuffer.allocate(HEADER_BYTES + numVectors * numDimensions).order(ByteOrder.BIG_ENDIAN);
		buffer.putInt(numVectors);
		buffer.putInt(numDimensions);
		for (byte[] vector : vectors) {
			buffer.put(vector);
		}
		return buffer.array();
	}

	/** Serialize binary-quantized vectors for index storage (bit-packed). */
	public static byte[] serializeBinary(List<byte[]> vectors, int numDimensions) {
		// Rows are bit-packed: 10 dimensions take (10 + 7) / 8 = 2 bytes, while the header still
		// records 10, not 2.
		assert vectors.isEmpty() || (numDimensions + 7) / 8 == vectors.get(0).length;
		assert numDimensions > 0;
		int numVectors = vectors.size();
		int bytesPerVector = (numDimensions + 7) / 8;
		ByteBuffer buffer = ByteBuffer.allocate(HEADER_BYTES + numVectors * bytesPerVector).order(ByteOrder.BIG_ENDIAN);
		buffer.putInt(numVectors);
		buffer.putInt(numDimensions);
		for (byte[] vector : vectors) {
			buffer.put(vector);
		}
		return buffer.array();
	}

	/** Serialize typed vectors for capability-negotiated transport. */
	public static byte[] serialize(final VectorArray vectors) {
		return switch (vectors) {
			case FloatVectorArray floats -> serialize(floats);
			case ByteVectorArray bytes -> serialize(bytes);
			case QuantizedVectorArray quantized -> serializeBinary(quantized);
			// case null sends a null argument to this IllegalArgumentException instead of a
			// NullPointerException from the switch.
			case null, default -> throw new IllegalArgumentException("Unsupported VectorArray type for multi-vector wire encoding: " + (vectors == null ? "null" : vectors.getClass().getName()));
		};
	}

	/** Serialize float vectors for capability-negotiated transport. */
	public static byte[] serialize(final FloatVectorArray vectors) {
		assert vectors != null;
		int numVectors = vectors.numVectors();
		int numDimensions = vectors.numDimensions();
		assert numDimensions > 0;
		final ByteBuffer buffer = ByteBuffer.allocate(HEADER_BYTES + numVectors * numDimensions * BYTES_IN_FLOAT).order(ByteOrder.BIG_ENDIAN);
		buffer.putInt(numVectors);
		buffer.putInt(numDimensions);
		if (numVectors > 0) {
			// Copies exactly numVectors * numDimensions values, so data may be longer than the
			// live rows. With no vectors the result is the 8-byte header alone.
			buffer.asFloatBuffer().put(vectors.data, 0, numVectors * numDimensions);
		}
		return buffer.array();
	}

	/** Serialize byte-quantized vectors for capability-negotiated transport. */
	public static byte[] serialize(final ByteVectorArray vectors) {
		assert vectors != null;
		int numVectors = vectors.numVectors();
		int numDimensions = vectors.numDimensions();
		assert numDimensions > 0;
		final ByteBuffer buffer = ByteBuffer.allocate(HEADER_BYTES + numVectors * numDimensions).order(ByteOrder.BIG_ENDIAN);
		buffer.putInt(numVectors);
		buffer.putInt(numDimensions);
		if (numVectors > 0) {
			buffer.put(vectors.data, 0, numVectors * numDimensions);
		}
		return buffer.array();
	}

	/** Serialize bit-packed binary quantized vectors for capability-negotiated transport. */
	public static byte[] serializeBinary(final QuantizedVectorArray vectors) {
		assert vectors != null;
		int numVectors = vectors.numVectors();
		int numDimensions = vectors.numDimensions();
		assert numDimensions > 0;
		int bytesPerVector = (numDimensions + 7) / 8;
		final ByteBuffer buffer = ByteBuffer.allocate(HEADER_BYTES + numVectors * bytesPerVector).order(ByteOrder.BIG_ENDIAN);
		buffer.putInt(numVectors);
		buffer.putInt(numDimensions);
		if (numVectors > 0) {
			buffer.put(vectors.getPackedData(), 0, numVectors * bytesPerVector);
		}
		return buffer.array();
	}

	/** Deserialize float vectors stored in serialized binary format. */
	public static FloatVectorArray deserializeFloat(BytesRef bytesRef) {
		ByteBuffer buffer = ByteBuffer.wrap(bytesRef.bytes, bytesRef.offset, bytesRef.length)
				.order(ByteOrder.BIG_ENDIAN);
		int numVectors = buffer.getInt();
		int numDimensions = buffer.getInt();
		// A negative count or dimension from a corrupt header makes this allocation throw.
		float[] flattened = new float[numVectors * numDimensions];
		// Reads from the position after the header; a body shorter than the header declares throws
		// BufferUnderflowException.
		buffer.asFloatBuffer().get(flattened);
		assert numDimensions > 0;
		return new FloatVectorArray(flattened, numDimensions);
	}

	/** Deserialize byte-quantized vectors stored in serialized binary format. */
	public static ByteVectorArray deserializeByte(BytesRef bytesRef) {
		ByteBuffer buffer = ByteBuffer.wrap(bytesRef.bytes, bytesRef.offset, bytesRef.length)
				.order(ByteOrder.BIG_ENDIAN);
		int numVectors = buffer.getInt();
		int numDimensions = buffer.getInt();
		byte[] flattened = new byte[numVectors * numDimensions];
		buffer.get(flattened);
		assert numDimensions > 0;
		return new ByteVectorArray(flattened, numDimensions);
	}

	/** Deserialize binary-quantized vectors stored in serialized binary format. */
	public static QuantizedVectorArray deserializeBinary(BytesRef bytesRef) {
		ByteBuffer buffer = ByteBuffer.wrap(bytesRef.bytes, bytesRef.offset, bytesRef.length)
				.order(ByteOrder.BIG_ENDIAN);
		int numVectors = buffer.getInt();
		int numDimensions = buffer.getInt();
		int bytesPerVector = (numDimensions + 7) / 8;
		byte[] flattened = new byte[numVectors * bytesPerVector];
		buffer.get(flattened);
		assert numDimensions > 0;
		// Correction-factor metadata is not carried in the payload; a fresh one-bit state is used.
		return new QuantizedVectorArray(flattened, numDimensions, numVectors, new OneBitScalarQuantizationState());
	}

	/** First header field: number of per-token vectors in {@code serialized}. */
	public static int readNumVectors(byte[] serialized) {
		requireHeader(serialized);
		return ByteBuffer.wrap(serialized).order(ByteOrder.BIG_ENDIAN).getInt(0);
	}

	/**
	 * Reads the count from the slice bytesRef.offset to offset + length of a possibly shared
	 * array.
	 */
	public static int readNumVectors(BytesRef bytesRef) {
		if (bytesRef.length < HEADER_BYTES) {
			throw new IllegalArgumentException(
					String.format(Locale.ROOT, "Invalid multi-vector payload: length [%d] is smaller than header", bytesRef.length));
		}
		// wrap keeps indices relative to the whole array, not the slice, so the absolute read must
		// start at bytesRef.offset.
		return ByteBuffer.wrap(bytesRef.bytes, bytesRef.offset, bytesRef.length).order(ByteOrder.BIG_ENDIAN).getInt(bytesRef.offset);
	}

	/** Second header field: embedding dimension per token vector in {@code serialized}. */
	public static int readNumDimensions(byte[] serialized) {
		requireHeader(serialized);
		// The dimension field follows the 4-byte count, at absolute index 4.
		return ByteBuffer.wrap(serialized).order(ByteOrder.BIG_ENDIAN).getInt(Integer.BYTES);
	}

	/** Bytes occupied by one token vector at the given dimension for {@code vectorType}. */
	public static int bytesPerVector(int numDimensions, VectorType vectorType) {
		// For 10 dimensions: FLOAT 40 bytes, BYTE 10, QUANTIZED 2, rounded up to whole bytes.
		return switch (vectorType) {
			case FLOAT -> numDimensions * BYTES_IN_FLOAT;
			case BYTE -> numDimensions;
			case QUANTIZED -> (numDimensions + 7) / 8;
			default -> throw new IllegalArgumentException(
					String.format(Locale.ROOT, "Unsupported vector data type [%s] for multi-vector wire encoding", vectorType));
		};
	}

	/**
	 * Validate a serialized multi-vector payload against vector-type encoding rules.
	 *
	 * @param serialized serialized binary payload
	 * @param expectedDimensions dimension declared by the field mapping
	 * @param vectorType encoding type declared by the field mapping
	 */
	public static void validateSerialized(byte[] serialized, int expectedDimensions, VectorType vectorType) {
		requireHeader(serialized);
		int numVectors = readNumVectors(serialized);
		int numDimensions = readNumDimensions(serialized);
		// Rejected first so the error names the count, not a size mismatch.
		if (numVectors < 0) {
			throw new IllegalArgumentException(String.format(Locale.ROOT,
					"Invalid multi-vector payload: negative vector count [%d]", numVectors));
		}
		// The header's dimension must equal the mapping's; the size below is then computed from
		// the mapping's value.
		if (numDimensions != expectedDimensions) {
			throw new IllegalArgumentException(String.format(Locale.ROOT,
					"Invalid multi-vector payload: expected dimension [%d] but payload declares [%d]",
					expectedDimensions, numDimensions));
		}
		int expectedPayloadBytes = numVectors * bytesPerVector(expectedDimensions, vectorType);
		int actualPayloadBytes = serialized.length - HEADER_BYTES;
		// Exact match, so trailing bytes fail as well as missing ones. 3 vectors of 10 float
		// dimensions need 120 bytes after the header, 128 in total.
		if (actualPayloadBytes != expectedPayloadBytes) {
			throw new IllegalArgumentException(String.format(Locale.ROOT,
					"Invalid multi-vector payload: expected [%d] payload bytes for [%d] vectors but found [%d]",
					expectedPayloadBytes, numVectors, actualPayloadBytes));
		}
	}

	/** Base64 of the typed wire encoding produced by {@link #serialize(VectorArray)}. */
	public static String encodeWireBase64(VectorArray vectors) {
		// Standard Base64 alphabet with padding, not the URL-safe variant.
		return Base64.getEncoder().encodeToString(serialize(vectors));
	}

	private static void requireHeader(byte[] serialized) {
		// Null and anything under 8 bytes fail alike, before any header field is read.
		if (serialized == null || serialized.length < HEADER_BYTES) {
			throw new IllegalArgumentException("Invalid multi-vector payload: too short");
		}
	}
}
