/*
 * Tests conversions between float, byte and bit-packed vector arrays, decoding through
 * quantization states, and cosine similarity and deduplication. Query literals and the
 * multi-vector wire format are covered too. Several tests share the two five-dimensional ROWS, and
 * the expected bytes, bits and JSON are worked by hand from them, so changing ROWS means reworking
 * those expectations.
 */
package io.pelralix.vectorize;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;
import io.pelralix.vectorize.quantize.MultiBitScalarQuantizationState;
import io.pelralix.vectorize.quantize.OneBitScalarQuantizationState;
import io.pelralix.vectorize.quantize.QuantizationParams;
import io.pelralix.vectorize.quantize.QuantizationState;
import io.pelralix.vectorize.quantize.ScalarQuantizationParams;
import io.pelralix.vectorize.quantize.ScalarQuantizationParams.ScalarQuantizationType;
import io.pelralix.vectorize.vectors.ByteVectorArray;
import io.pelralix.vectorize.vectors.FloatVectorArray;
import io.pelralix.vectorize.vectors.QuantizedVectorArray;
import io.pelralix.vectorize.vectors.VectorArray;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.List;
import org.apache.lucene.util.BytesRef;
import org.junit.jupiter.api.Test;

class VectorizeTest {

	/**
	 * The trailing 9 is dropped wherever the rows are truncated to 4 dimensions and kept in the
	 * wire-format test, which uses all 5.
	 */
	private static final List<float[]> ROWS = List.of(
			new float[] {0.5f, -2f, 0f, 1f, 9f},
			new float[] {-0.25f, 0.75f, 3f, -1f, 9f});

	@Test
	void convertsQuantizesAndDecodes() {
		FloatVectorArray floats = VectorConversions.truncateToFloatVectors(ROWS, 4);
		assertArrayEquals(new float[] {-0.25f, 0.75f, 3f, -1f}, floats.getFloatVector(1));
		// The JSON literal flattens both rows, row by row.
		assertEquals("[0.5,-2.0,0.0,1.0,-0.25,0.75,3.0,-1.0]", VectorConversions.toQueryJsonArray(floats));

		ByteVectorArray bytes = VectorConversions.quantizeByte(floats);
		// The expectations match scaling by 127, rounding and clamping to ±127: 0.5 gives 63.5 and
		// then 64, while -2 and 1 clamp to -127 and 127.
		assertArrayEquals(new byte[] {64, -127, 0, 127}, bytes.getByteVector(0));
		// For bytes, the query array is an int[] holding both rows flattened: -0.25 gives -32 and
		// 0.75 gives 95.
		assertArrayEquals(new int[] {64, -127, 0, 127, -32, 95, 127, -127}, (int[]) VectorConversions.toQueryArray(bytes));

		// A bit is set only for a value above 0, so the 0f in row 0 gives a clear bit.
		QuantizedVectorArray binary = VectorConversions.quantizeBinarySign(floats);
		// 1001 and 0110, most significant bit first.
		assertArrayEquals(new byte[] {(byte) 0b1001_0000}, binary.getPackedVector(0));
		assertArrayEquals(new byte[] {(byte) 0b0110_0000}, binary.getPackedVector(1));
		// As signed bytes, 1001_0000 is -112 and 0110_0000 is 96.
		assertEquals("[-112,96]", VectorConversions.toQueryJsonArray(binary));
		// Sign quantization splits at 0, so a decoded coordinate lands just above or below it.
		assertArrayEquals(new float[] {0.01f, -0.01f, -0.01f, 0.01f}, binary.getFloatVector(0));

		// With 8 dimensions each vector keeps only its first byte, so the second bytes 1 and 2 are
		// dropped.
		QuantizedVectorArray cut = VectorConversions.truncateToBinaryVectors(
				List.of(new byte[] {(byte) 0xFF, 1}, new byte[] {0x0F, 2}), 8);
		assertEquals(2, cut.numVectors());
		assertArrayEquals(new byte[] {0x0F}, cut.getPackedVector(1));
		assertArrayEquals(new byte[] {1, 2}, VectorConversions.truncateToByteVectors(
				List.of(new byte[] {1, 2, 3}), 2).getByteVector(0));

		// A one-dimensional row cannot be truncated to 4 dimensions.
		assertThrows(IllegalArgumentException.class,
				() -> VectorConversions.truncateToFloatVectors(List.of(new float[] {1f}), 4));
	}

	@Test
	void multiBitStateDecodesBitPlanesAndStatesRoundTrip() throws IOException {
		ScalarQuantizationParams twoBits = new ScalarQuantizationParams(ScalarQuantizationType.TWO_BIT);
		MultiBitScalarQuantizationState state = new MultiBitScalarQuantizationState(twoBits,
				new float[][] {{0f, 0f, 0f}, {1f, 1f, 1f}});
		// 3 dimensions at 2 bits are 6 bits, which fits in one byte.
		assertEquals(1, state.getBytesPerVector());
		// Bit plane 0 is 110, bit plane 1 is 100: coordinate 0 has both bits, 1 one bit, 2 none.
		QuantizedVectorArray array = new QuantizedVectorArray(new byte[] {(byte) 0b1101_0000}, 3, 1, state);
		// Above both thresholds decodes just over 1, between them to 0.5, and below 0 just under
		// it; the byte form counts the set bits, giving 2, 1 and 0.
		assertArrayEquals(new float[] {1.01f, 0.5f, -0.01f}, array.getFloatVector(0));
		assertArrayEquals(new byte[] {2, 1, 0}, array.getByteVector(0));
		// A state without scalar params stores one byte a coordinate, read back as stored.
		QuantizationState bytePerCoordinate = new QuantizationState() {
			public QuantizationParams getQuantizationParams() { return null; }
			public byte[] toByteArray() { return new byte[0]; }
			public int getBytesPerVector() { return 3; }
			public int getDimensions() { return 3; }
			public long ramBytesUsed() { return 0; }
			public void writeTo(StreamOutput out) {}
		};
		assertArrayEquals(new byte[] {5, -1, 0},
				new QuantizedVectorArray(new byte[] {5, -1, 0}, 3, 1, bytePerCoordinate).getByteVector(0));

		assertEquals(state, new MultiBitScalarQuantizationState(read(state.toByteArray())));
		OneBitScalarQuantizationState thresholds = new OneBitScalarQuantizationState(new float[] {0.5f, 2f});
		assertEquals(thresholds, new OneBitScalarQuantizationState(read(thresholds.toByteArray())));
		assertEquals(new OneBitScalarQuantizationState(),
				new OneBitScalarQuantizationState(read(new OneBitScalarQuantizationState().toByteArray())));
		// A thresholded state must differ from a sign state, null thresholds against an array.
		assertNotEquals(thresholds, new OneBitScalarQuantizationState());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		twoBits.writeTo(new StreamOutput(out));
		assertEquals(twoBits, new ScalarQuantizationParams(read(out.toByteArray())));
	}

	/**
	 * Reads back bytes written by toByteArray or writeTo.
	 */
	private static StreamInput read(byte[] bytes) {
		return new StreamInput(new ByteArrayInputStream(bytes));
	}

	@Test
	void cosineMathsAndDedupe() {
		// Row 1 of a is the zero vector.
		FloatVectorArray a = VectorArray.fromFloatList(List.of(new float[] {1, 0}, new float[] {0, 0}), 2);
		FloatVectorArray b = VectorArray.fromFloatList(List.of(new float[] {1, 1}, new float[] {1, 0}), 2);
		// Rows are paired by index into a single vector with one similarity for each row pair:
		// entry 0 is cos((1,0),(1,1)) = √0.5, and entry 1 pairs the zero row with (1,0).
		FloatVectorArray each = VectorMath.eachCosineSimilarity(a, b);
		assertEquals((float) Math.sqrt(0.5), each.getFloatVector(0)[0], 1e-6);
		assertEquals(2, each.numDimensions(), "one similarity a row");
		assertEquals(0f, each.getFloatVector(0)[1], "a zero vector scores 0");
		// Row 0 of a and row 1 of b are both (1,0).
		assertEquals(1f, VectorMath.oneCosineSimilarity(a, 0, b, 1), 1e-6);
		// a has only rows 0 and 1.
		assertThrows(IllegalArgumentException.class, () -> VectorMath.oneCosineSimilarity(a, 2, b, 0));

		FloatVectorArray rows = VectorArray.fromFloatList(List.of(
				new float[] {1, 0}, new float[] {0, 1}, new float[] {0.99f, 0.05f}), 2);
		// Rows 0 and 2 have a cosine of about 0.9987, above 0.9, so they fall into one group; row
		// 1 stays alone.
		FloatVectorArray groups = VectorMath.dedupeByCosine(rows, 0.9f);
		assertEquals(2, groups.numVectors());
		assertEquals(1f, VectorMath.oneCosineSimilarity(groups, 1, rows, 1), 1e-6);
		// At threshold 0 even the orthogonal rows, with cosine 0, fall into a single group.
		assertEquals(1, VectorMath.dedupeByCosine(rows, 0f).numVectors());
		// At threshold 1 no pair is close enough, since 0.9987 is below it.
		assertEquals(3, VectorMath.dedupeByCosine(rows, 1f).numVectors());
		assertThrows(IllegalArgumentException.class, () -> VectorMath.dedupeByCosine(rows, -0.1f));
	}

	@Test
	void queryLiteralsHoldOnlyLiveVectors() {
		// The first two rows merge at 0.9, so the literals hold 2 groups of 2 floats, 4 values in
		// all.
		FloatVectorArray groups = VectorMath.dedupeByCosine(VectorArray.fromFloatList(List.of(
				new float[] {1, 0}, new float[] {0.99f, 0.1f}, new float[] {0, 1}), 2), 0.9f);
		assertEquals(4, ((float[]) VectorConversions.toQueryArray(groups)).length);
		assertEquals(4, VectorConversions.toQueryJsonArray(groups).split(",").length);

		QuantizedVectorArray binary = VectorConversions.quantizeBinarySign(VectorConversions.truncateToFloatVectors(ROWS, 4));
		binary.reset(1);
		// After reset(1) the literal holds one packed byte, 0, so neither earlier row (-112, 96)
		// shows.
		assertEquals("[0]", VectorConversions.toQueryJsonArray(binary));
		assertArrayEquals(new int[] {0}, (int[]) VectorConversions.toQueryArray(binary));

		// Only the first two of the four bytes count, as both literals below expect.
		ByteVectorArray bytes = new ByteVectorArray(new byte[] {1, -2, 3, 4}, 2, 1);
		assertEquals("[1,-2]", VectorConversions.toQueryJsonArray(bytes));
		assertArrayEquals(new int[] {1, -2}, (int[]) VectorConversions.toQueryArray(bytes));
	}

	@Test
	void multiVectorWireFormatRoundTrips() {
		FloatVectorArray floats = VectorConversions.truncateToFloatVectors(ROWS, 5);
		byte[] serialized = MultiVectorSerializer.serialize((VectorArray) floats);
		// The length must equal the size computed for 2 vectors of 5 float dimensions.
		assertEquals(MultiVectorSerializer.serializedSize(2, 5, VectorType.FLOAT), serialized.length);
		assertEquals(floats, MultiVectorSerializer.deserializeFloat(new BytesRef(serialized)));
		MultiVectorSerializer.validateSerialized(serialized, 5, VectorType.FLOAT);
		// The same bytes must be rejected when validated as another vector type or dimension
		// count.
		assertThrows(IllegalArgumentException.class,
				() -> MultiVectorSerializer.validateSerialized(serialized, 5, VectorType.BYTE));
		assertThrows(IllegalArgumentException.class,
				() -> MultiVectorSerializer.validateSerialized(serialized, 4, VectorType.FLOAT));
		// Four zero bytes are not a valid serialization for 4 float dimensions.
		assertThrows(IllegalArgumentException.class,
				() -> MultiVectorSerializer.validateSerialized(new byte[4], 4, VectorType.FLOAT));

		ByteVectorArray bytes = VectorConversions.quantizeByte(floats);
		assertEquals(bytes, MultiVectorSerializer.deserializeByte(new BytesRef(MultiVectorSerializer.serialize(bytes))));

		QuantizedVectorArray binary = VectorConversions.quantizeBinarySign(floats);
		byte[] packed = MultiVectorSerializer.serializeBinary(binary);
		MultiVectorSerializer.validateSerialized(packed, 5, VectorType.QUANTIZED);
		assertEquals(binary, MultiVectorSerializer.deserializeBinary(new BytesRef(packed)));
		// Copying the packed bytes in at offset 3 checks that readNumVectors honours the BytesRef
		// offset rather than reading from index 0.
		byte[] shifted = new byte[packed.length + 3];
		System.arraycopy(packed, 0, shifted, 3, packed.length);
		assertEquals(2, MultiVectorSerializer.readNumVectors(new BytesRef(shifted, 3, packed.length)));
		// The Base64 wire form must decode to exactly the packed serialization.
		assertArrayEquals(packed, Base64.getDecoder().decode(MultiVectorSerializer.encodeWireBase64(binary)));
	}
}
