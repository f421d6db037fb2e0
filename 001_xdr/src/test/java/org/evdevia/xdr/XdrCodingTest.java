/*
 * Round-trip tests for the XDR coders. Each test writes through an encoder into the shared out
 * buffer, checks the exact bytes where the layout matters, and then reads them back with a decoder
 * built on a snapshot of that buffer. The encoder and decoder must get the same padding flag,
 * string algorithm, character encoding and vector count size at the same points in the data, or
 * the bytes are read with the wrong layout. The tests cover scalars, opaque data, strings,
 * vectors, byte counting in the stream coders, the DataInput and DataOutput methods, refused
 * settings and input that ends early. They also cover a user class that codes itself through both
 * coder families.
 */
package org.evdevia.xdr;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Test;

public class XdrCodingTest {

	/**
	 * Shared by every test. decoder() copies its contents at the moment it is called, so bytes
	 * written after that call are not seen by that decoder, and out.reset() starts a fresh layout.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	/**
	 * Keeps the low 8 bits of each value, so 0xff becomes the byte -1. Unsigned wire bytes can be
	 * written as they appear on the wire.
	 */
	private static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			b[i] = (byte) values[i];
		return b;
	}

	/**
	 * The padding flag must match the one the encoder used. Otherwise the same bytes split into
	 * different fields.
	 */
	private XdrDecoderImpl decoder(boolean doPadding) {
		return new XdrDecoderImpl(new ByteArrayInputStream(out.toByteArray()), doPadding);
	}

	private void writeScalars(XdrEncoder e) throws IOException {
		e.xdrEncodeInt(1);
		e.xdrEncodeUnsignedInt(new UnsignedInt(0xfffffffeL));
		e.xdrEncodeShort((short) -2);
		e.xdrEncodeUnsignedShort(new UnsignedShort(65535));
		e.xdrEncodeByte((byte) -3);
		e.xdrEncodeUnsignedByte(new UnsignedByte((short) 255));
		e.xdrEncodeBoolean(true);
		e.xdrEncodeLong(-2L);
		e.xdrEncodeFloat(1.5f);
		e.xdrEncodeDouble(-0.25);
	}

	/**
	 * Reads in the same order that writeScalars writes. Each decode consumes exactly what its
	 * encoding produced.
	 */
	private void readScalars(XdrDecoder d) throws IOException {
		assertEquals(1, d.xdrDecodeInt());
		assertEquals(0xfffffffeL, d.xdrDecodeUnsignedInt().getValue());
		assertEquals(-2, d.xdrDecodeShort());
		assertEquals(65535, d.xdrDecodeUnsignedShort().getValue());
		assertEquals(-3, d.xdrDecodeByte());
		assertEquals(255, d.xdrDecodeUnsignedByte().getValue());
		assertTrue(d.xdrDecodeBoolean());
		assertEquals(-2L, d.xdrDecodeLong());
		assertEquals(1.5f, d.xdrDecodeFloat(), 0f);
		assertEquals(-0.25, d.xdrDecodeDouble(), 0.0);
	}

	@Test
	public void scalarsTakeFourBytesEachWithPaddingAndArePackedWithout() throws IOException {
		writeScalars(new XdrEncoderImpl(out));
		byte[] padded = out.toByteArray();
		// 48 bytes: int, unsigned int, short, unsigned short, byte, unsigned byte and boolean take
		// four bytes each (28), then long 8, float 4 and double 8.
		assertEquals(7 * 4 + 8 + 4 + 8, padded.length);
		// With padding, short -2 is sign-extended to ff ff ff fe, and unsigned short 65535 is
		// zero-extended to 00 00 ff ff.
		assertArrayEquals(bytes(0, 0, 0, 1, 0xff, 0xff, 0xff, 0xfe, 0xff, 0xff, 0xff, 0xfe, 0, 0, 0xff, 0xff),
				java.util.Arrays.copyOf(padded, 16));
		readScalars(decoder(true));

		out.reset();
		writeScalars(new XdrEncoderImpl(out, false));
		// 35 packed bytes: 4 + 4 for the ints, 2 + 2 for the shorts, one each for byte fd,
		// unsigned byte ff and boolean 01, 8 for long -2, 3f c0 00 00 for 1.5f, and bf d0 plus six
		// zeros for -0.25.
		assertArrayEquals(bytes(0, 0, 0, 1, 0xff, 0xff, 0xff, 0xfe, 0xff, 0xfe, 0xff, 0xff, 0xfd, 0xff, 1,
				0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xfe, 0x3f, 0xc0, 0, 0, 0xbf, 0xd0, 0, 0, 0, 0, 0, 0),
				out.toByteArray());
		readScalars(decoder(false));
	}

	@Test
	public void opaqueIsPaddedToFourBytesAndDynamicOpaqueIsLengthPrefixed() throws IOException {
		XdrEncoderImpl e = new XdrEncoderImpl(out);
		e.xdrEncodeOpaque(bytes(1, 2, 3, 4, 5));
		// Offset 1 and length 2 write only the bytes 1 and 2, followed by two zeros of padding.
		e.xdrEncodeOpaque(bytes(9, 1, 2, 9), 1, 2);
		e.xdrEncodeDynamicOpaque(bytes(7));
		// 20 bytes: five data bytes plus 3 zeros, two bytes plus 2 zeros, then the count 0 0 0 1
		// and byte 7 plus 3 zeros.
		assertArrayEquals(bytes(1, 2, 3, 4, 5, 0, 0, 0, 1, 2, 0, 0, 0, 0, 0, 1, 7, 0, 0, 0), out.toByteArray());
		XdrDecoderImpl d = decoder(true);
		byte[] five = new byte[5];
		d.xdrDecodeOpaque(five);
		assertArrayEquals(bytes(1, 2, 3, 4, 5), five);
		byte[] slice = new byte[4];
		// Fills two bytes starting at index 1 and skips their padding. The slice's first and last
		// bytes stay 0.
		d.xdrDecodeOpaque(slice, 1, 2);
		assertArrayEquals(bytes(0, 1, 2, 0), slice);
		assertArrayEquals(bytes(7), d.xdrDecodeDynamicOpaque());

		out.reset();
		// Without padding, exactly the five bytes appear and no zeros follow.
		new XdrEncoderImpl(out, false).xdrEncodeOpaque(bytes(1, 2, 3, 4, 5), 5);
		assertArrayEquals(bytes(1, 2, 3, 4, 5), out.toByteArray());
	}

	@Test
	public void stringsAreLengthPrefixedOrZeroTerminatedInTheChosenEncoding() throws IOException {
		XdrEncoderImpl e = new XdrEncoderImpl(out);
		e.xdrEncodeString("abc");
		e.setCharacterEncoding("UTF-8");
		e.xdrEncodeString("\u00e9");
		e.setStringAlgorithm(StringAlgorithm.ZERO_TERMINATED);
		e.setCharacterEncoding("ISO-8859-1");
		e.xdrEncodeStringVector(new String[] { "\u00e9", "" });
		// 23 bytes. "abc" takes count 3 plus one pad byte. "é" in UTF-8 is c3 a9, with count 2 and
		// two pad bytes. The zero-terminated vector writes count 2, then e9 0 for "é" and a lone 0
		// for "", with no padding after the terminators.
		assertArrayEquals(bytes(0, 0, 0, 3, 0x61, 0x62, 0x63, 0, 0, 0, 0, 2, 0xc3, 0xa9, 0, 0, 0, 0, 0, 2, 0xe9, 0, 0),
				out.toByteArray());
		XdrDecoderImpl d = decoder(true);
		assertEquals("abc", d.xdrDecodeString());
		d.setCharacterEncoding("UTF-8");
		assertEquals("\u00e9", d.xdrDecodeString());
		d.setStringAlgorithm(StringAlgorithm.ZERO_TERMINATED);
		d.setCharacterEncoding("ISO-8859-1");
		assertArrayEquals(new String[] { "\u00e9", "" }, d.xdrDecodeStringVector());
	}

	@Test
	public void vectorsOfEveryTypeRoundTripWithByteShortOrIntCounts() throws IOException {
		XdrEncoderImpl e = new XdrEncoderImpl(out, false);
		e.setDynamicVectorSize(DynamicVectorSize.BYTE);
		e.xdrEncodeIntVector(new int[] { 5 });
		e.setDynamicVectorSize(DynamicVectorSize.SHORT);
		e.xdrEncodeShortVector(new short[] { 6 });
		e.setDynamicVectorSize(DynamicVectorSize.INT);
		e.xdrEncodeByteVector(bytes(7));
		// 14 bytes: a one-byte count 1 and int 5, a two-byte count 0 1 and short 6, then a
		// four-byte count and byte 7. Padding is off, so nothing pads the lone byte.
		assertArrayEquals(bytes(1, 0, 0, 0, 5, 0, 1, 0, 6, 0, 0, 0, 1, 7), out.toByteArray());
		e.xdrEncodeLongVector(new long[] { 1L << 40 });
		e.xdrEncodeFloatVector(new float[] { 2f });
		e.xdrEncodeDoubleVector(new double[] { 3.0 });
		e.xdrEncodeBooleanVector(new boolean[] { true, false });
		e.xdrEncodeIntFixedVector(new int[] { 1, 2 }, 2);
		e.xdrEncodeShortFixedVector(new short[] { 3 }, 1);
		e.xdrEncodeByteFixedVector(bytes(4), 1);
		e.xdrEncodeLongFixedVector(new long[] { 5 }, 1);
		e.xdrEncodeFloatFixedVector(new float[] { 6f }, 1);
		e.xdrEncodeDoubleFixedVector(new double[] { 7.0 }, 1);
		e.xdrEncodeBooleanFixedVector(new boolean[] { true }, 1);
		e.xdrEncodeStringFixedVector(new String[] { "x" }, 1);
		// The decoder switches count sizes at the same points as the encoder. The remaining
		// vectors are read with INT counts.
		XdrDecoderImpl d = decoder(false);
		d.setDynamicVectorSize(DynamicVectorSize.BYTE);
		assertArrayEquals(new int[] { 5 }, d.xdrDecodeIntVector());
		d.setDynamicVectorSize(DynamicVectorSize.SHORT);
		assertArrayEquals(new short[] { 6 }, d.xdrDecodeShortVector());
		d.setDynamicVectorSize(DynamicVectorSize.INT);
		assertArrayEquals(bytes(7), d.xdrDecodeByteVector());
		assertArrayEquals(new long[] { 1L << 40 }, d.xdrDecodeLongVector());
		assertArrayEquals(new float[] { 2f }, d.xdrDecodeFloatVector(), 0f);
		assertArrayEquals(new double[] { 3.0 }, d.xdrDecodeDoubleVector(), 0.0);
		assertArrayEquals(new boolean[] { true, false }, d.xdrDecodeBooleanVector());
		assertArrayEquals(new int[] { 1, 2 }, d.xdrDecodeIntFixedVector(2));
		assertArrayEquals(new short[] { 3 }, d.xdrDecodeShortFixedVector(1));
		assertArrayEquals(bytes(4), d.xdrDecodeByteFixedVector(1));
		assertArrayEquals(new long[] { 5 }, d.xdrDecodeLongFixedVector(1));
		assertArrayEquals(new float[] { 6f }, d.xdrDecodeFloatFixedVector(1), 0f);
		assertArrayEquals(new double[] { 7.0 }, d.xdrDecodeDoubleFixedVector(1), 0.0);
		assertArrayEquals(new boolean[] { true }, d.xdrDecodeBooleanFixedVector(1));
		assertArrayEquals(new String[] { "x" }, d.xdrDecodeStringFixedVector(1));
	}

	@Test
	public void streamCodersCountBytesUntilDecodingBeginsOrEnds() throws IOException {
		XdrStreamEncoderImpl e = new XdrStreamEncoderImpl();
		e.setCountBytes(true);
		e.xdrEncodeInt(out, 42);
		e.xdrEncodeString(out, "abcde");
		// 16 = 4 for the int, plus 4 for the string's length, 5 characters and 3 pad bytes.
		assertEquals(16, e.getByteCount());
		XdrStreamDecoderImpl d = new XdrStreamDecoderImpl();
		d.setCountBytes(true);
		InputStream is = new ByteArrayInputStream(out.toByteArray());
		assertEquals(42, d.xdrDecodeInt(is));
		assertEquals("abcde", d.xdrDecodeString(is));
		assertEquals(16, d.getByteCount());
		// Both beginDecoding and endDecoding leave the count at zero. The int decoded between them
		// is not reported afterwards.
		d.beginDecoding();
		assertEquals(0, d.getByteCount());
		d.xdrDecodeInt(new ByteArrayInputStream(bytes(0, 0, 0, 0)));
		d.endDecoding();
		assertEquals(0, d.getByteCount());
	}

	private void dataRoundTrip(boolean doPadding) throws IOException {
		out.reset();
		XdrEncoderImpl e = new XdrEncoderImpl(out, doPadding);
		e.writeInt(-7);
		e.writeShort(0x1234);
		e.writeChar('\u20ac');
		// Only the low byte 0xff is kept, so readByte returns -1.
		e.writeByte(0x1ff);
		e.writeBoolean(true);
		e.writeLong(Long.MIN_VALUE);
		e.writeFloat(0.5f);
		e.writeDouble(2.5);
		e.writeUTF("utf");
		e.write(bytes(1, 2, 3));
		XdrDecoderImpl d = decoder(doPadding);
		assertEquals(-7, d.readInt());
		assertEquals(0x1234, d.readShort());
		assertEquals('\u20ac', d.readChar());
		assertEquals(-1, d.readByte());
		assertTrue(d.readBoolean());
		assertEquals(Long.MIN_VALUE, d.readLong());
		assertEquals(0.5f, d.readFloat(), 0f);
		assertEquals(2.5, d.readDouble(), 0.0);
		assertEquals("utf", d.readUTF());
		byte[] three = new byte[3];
		d.readFully(three);
		assertArrayEquals(bytes(1, 2, 3), three);
		// readLine is expected to be refused with an unchecked exception.
		try {
			d.readLine();
			fail();
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void dataOutputWritesAndDataInputReadsRoundTrip() throws IOException {
		dataRoundTrip(true);
		dataRoundTrip(false);
	}

	@Test
	public void undefinedSettingsWrongLengthsAndTruncatedInputAreRefused() throws IOException {
		// Each setter here takes a numeric code. A value that matches no defined setting must
		// throw instead of being stored.
		for (Runnable r : new Runnable[] { () -> new XdrEncoderImpl(out).setStringAlgorithm(0),
				() -> new XdrEncoderImpl(out).setDynamicVectorSize(-4),
				() -> decoder(true).setStringAlgorithm(-3), () -> decoder(true).setDynamicVectorSize(1) })
			assertThrows(IllegalArgumentException.class, r::run);
		XdrEncoderImpl e = new XdrEncoderImpl(out);
		assertThrows(IllegalArgumentException.class, () -> e.xdrEncodeIntFixedVector(new int[2], 3));
		assertThrows(IllegalArgumentException.class, () -> e.xdrEncodeOpaque(new byte[2], 3));
		// Both length checks fail before any byte is written, so out stays empty.
		assertEquals(0, out.size());

		// Three bytes are one short of an int. Decoding must end with EOFException rather than a
		// partial value.
		out.write(bytes(0, 0, 1));
		assertThrows(EOFException.class, () -> decoder(true).xdrDecodeInt());
		assertThrows(IOException.class, () -> decoder(true).xdrDecodeOpaque(4));
		out.reset();
		// A length prefix that does not fit a non-negative int. Both the dynamic opaque and the
		// int vector must refuse it with an IOException.
		out.write(bytes(0xff, 0xff, 0xff, 0xfe));
		assertThrows(IOException.class, () -> decoder(true).xdrDecodeDynamicOpaque());
		assertThrows(IOException.class, () -> decoder(true).xdrDecodeIntVector());
		out.reset();
		// A count of Integer.MAX_VALUE with only one element present. Reading must end with
		// EOFException when the data runs out, not fail on the count itself.
		out.write(bytes(0x7f, 0xff, 0xff, 0xff, 0, 0, 0, 1));
		assertThrows(EOFException.class, () -> decoder(true).xdrDecodeIntVector());
	}

	/**
	 * Implements both codable interfaces with the same field order. Either coder family yields the
	 * same bytes for it.
	 */
	static class Point implements XdrCodable, XdrStreamCodable {
		int x;
		String label;

		public void xdrEncode(XdrEncoder b) throws IOException {
			b.xdrEncodeInt(x);
			b.xdrEncodeString(label);
		}

		public void xdrDecode(XdrDecoder b) throws IOException {
			x = b.xdrDecodeInt();
			label = b.xdrDecodeString();
		}

		public void xdrEncode(XdrStreamEncoder b, OutputStream os) throws IOException {
			b.xdrEncodeInt(os, x);
			b.xdrEncodeString(os, label);
		}

		public void xdrDecode(XdrStreamDecoder b, InputStream is) throws IOException {
			x = b.xdrDecodeInt(is);
			label = b.xdrDecodeString(is);
		}
	}

	@Test
	public void userClassesEncodeAndDecodeThemselves() throws IOException {
		Point p = new Point();
		p.x = 3;
		p.label = "p";
		p.xdrEncode(new XdrEncoderImpl(out));
		p.xdrEncode(new XdrStreamEncoderImpl(), out);
		// The first 12 bytes come from the buffered encoder: int 3, then "p" with count 1 and
		// three pad bytes. The stream encoder's copy follows them.
		assertArrayEquals(bytes(0, 0, 0, 3, 0, 0, 0, 1, 0x70, 0, 0, 0), java.util.Arrays.copyOf(out.toByteArray(), 12));
		XdrDecoderImpl d = decoder(true);
		Point q = new Point();
		q.xdrDecode(d);
		assertEquals(3, q.x);
		assertEquals("p", q.label);
		Point r = new Point();
		// Reads from d's own stream after q took the first 12 bytes. This passes only if d
		// consumed no more than those bytes.
		r.xdrDecode(new XdrStreamDecoderImpl(), d.is);
		assertEquals(3, r.x);
		assertEquals("p", r.label);
	}
}
