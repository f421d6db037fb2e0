/*
 * Decodes big-endian XDR values from an InputStream and builds every composite value from a few
 * primitives. Ints come from four bytes, longs and doubles from two ints, and floats from one int.
 * Booleans, bytes and shorts use either a full four-byte int (padding on) or their own one or two
 * bytes (padding off). Opaque data, strings and vectors allocate at most 8192 elements up front
 * and grow as data arrives. Bytes consumed are tallied only after setCountBytes(true), and the
 * zero-terminated string buffer is kept between calls on the same instance.
 */
package org.evdevia.xdr;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.evdevia.util.io.IOUtil;
import org.evdevia.util.lang.Util;

/**
 * A class containing functions that can decode XDR-types from an InputStream.
 */
public class XdrStreamDecoderImpl implements XdrStreamDecoder {

	/**
	 * When true, byte, short and boolean values each take a full four-byte int, and opaque lengths
	 * are rounded up to a multiple of four.
	 */
	private boolean doPadding;
	/**
	 * Running total of bytes consumed. It changes only while countBytes is true, and beginDecoding
	 * and endDecoding reset it.
	 */
	private long byteCount;
	private String characterEncoding;
	/**
	 * Selects how xdrDecodeString finds the end of a string. setStringAlgorithm accepts only
	 * LENGTH_PREFIXED and ZERO_TERMINATED.
	 */
	private int stringAlgorithm = StringAlgorithm.LENGTH_PREFIXED;
	/**
	 * Scratch buffer for zero-terminated strings. It is created at 64 bytes on first use, grows in
	 * steps of 64, and is zeroed at the start of each later call.
	 */
	private byte[] stringBuffer;
	/**
	 * Encoded width of the element count read before variable-length vectors, held as a
	 * DynamicVectorSize constant.
	 */
	private int dynamicVectorSize = DynamicVectorSize.INT;
	/**
	 * Off by default, so getByteCount stays at zero unless setCountBytes(true) is called.
	 */
	private boolean countBytes;
	// initial size of opaque buffers and vector arrays, grown as data arrives
	private static final int READ_CHUNK_SIZE = 8192;

	/** Constructs an <code>XdrStreamDecoder</code> with padding enabled. */
	public XdrStreamDecoderImpl() {
		// Padding defaults to on, which aligns every value to XDR's four-byte units.
		this(true);
	}

	/**
	 * Constructs an <code>XdrStreamDecoder</code> either with or without padding (depending on <code>doPadding</code>).
	 */
	public XdrStreamDecoderImpl(final boolean doPadding) {
		this.doPadding = doPadding;
		byteCount = 0;
		countBytes = false;
	}

	public synchronized void beginDecoding() throws IOException {
		byteCount = 0;
	}

	/**
	 * Locks this instance, as do getByteCount, beginDecoding and endDecoding, so updates to the
	 * count and reads of it never interleave.
	 */
	private synchronized void addByteCount(final int val) {
		byteCount += val;
	}

	public int xdrDecodeInt(final InputStream is) throws IOException {
		// Operands are evaluated left to right, so the bytes are consumed in stream order. Masking
		// with 0xFF stops each byte's sign from spreading before the shift: 00 00 01 02 gives 258.
		final int value = ((IOUtil.readByte(is) & 0xFF) << 24) | ((IOUtil.readByte(is) & 0xFF) << 16)
				| ((IOUtil.readByte(is) & 0xFF) << 8) | (IOUtil.readByte(is) & 0xFF);
		if (countBytes)
			addByteCount(4);
		return value;
	}

	public UnsignedInt xdrDecodeUnsignedInt(final InputStream is) throws IOException {
		// Masking the first byte with 0xFFL widens the whole expression to long, so a high byte of
		// 0xFF stays positive: FF FF FF FF gives 4294967295 rather than -1.
		final long value = ((IOUtil.readByte(is) & 0xFFL) << 24) | ((IOUtil.readByte(is) & 0xFF) << 16)
				| ((IOUtil.readByte(is) & 0xFF) << 8) | (IOUtil.readByte(is) & 0xFF);
		if (countBytes)
			addByteCount(4);
		return new UnsignedInt(value);
	}

	public short xdrDecodeShort(final InputStream is) throws IOException {
		// Without padding a short takes exactly two bytes. With padding a whole int is read and
		// only its low 16 bits are kept: 00 00 FF FE gives -2.
		if (!doPadding) {
			final short value = (short) (((IOUtil.readByte(is) & 0xFF) << 8) | (IOUtil.readByte(is) & 0xFF));
			if (countBytes)
				addByteCount(2);
			return value;
		}
		return (short) xdrDecodeInt(is);
	}

	public UnsignedShort xdrDecodeUnsignedShort(final InputStream is) throws IOException {
		// Padding off reads two bytes as a value from 0 to 65535; padding on reads a four-byte int
		// instead.
		if (!doPadding) {
			final int value = ((IOUtil.readByte(is) & 0xFF) << 8) | (IOUtil.readByte(is) & 0xFF);
			if (countBytes)
				addByteCount(2);
			return new UnsignedShort(value);
		}
		return new UnsignedShort(xdrDecodeInt(is));
	}

	public byte xdrDecodeByte(final InputStream is) throws IOException {
		// Padding off consumes one byte; padding on consumes a four-byte int and keeps its low
		// eight bits.
		if (!doPadding) {
			final byte value = (byte) (IOUtil.readByte(is) & 0xFF);
			if (countBytes)
				addByteCount(1);
			return value;
		}
		return (byte) xdrDecodeInt(is);
	}

	public UnsignedByte xdrDecodeUnsignedByte(final InputStream is) throws IOException {
		if (!doPadding) {
			// The mask yields 0 to 255, which is held in a short because Java's byte is signed.
			final short value = (short) (IOUtil.readByte(is) & 0xFF);
			if (countBytes)
				addByteCount(1);
			return new UnsignedByte(value);
		}
		return new UnsignedByte((short) xdrDecodeInt(is));
	}

	public boolean xdrDecodeBoolean(final InputStream is) throws IOException {
		// Any nonzero value is true. The number of bytes read follows doPadding through
		// xdrDecodeByte.
		return xdrDecodeByte(is) != 0;
	}

	/**
	 * Returns alignedLength bytes, so with padding the result includes the fill bytes; callers
	 * that need exactly dataLength must trim or copy.
	 */
	public byte[] xdrDecodeOpaque(final InputStream is, final int dataLength) throws IOException {
		if (dataLength < 0)
			throw new IOException("invalid data length [" + dataLength + "]"); //$NON-NLS-1$ //$NON-NLS-2$
		int alignedLength = dataLength;
		if (doPadding) {
			// Rounds up to the next multiple of four: 5 becomes 8, and 8 stays 8.
			if ((dataLength & 0x3) != 0)
				alignedLength = (dataLength & ~0x3) + 4;
		}
		// Rounding a length within three of Integer.MAX_VALUE overflows to a negative number,
		// which is rejected here.
		if (alignedLength < 0)
			throw new IOException("invalid data length [" + dataLength + "]"); //$NON-NLS-1$ //$NON-NLS-2$
		// The first allocation is capped at READ_CHUNK_SIZE, so a large declared length costs
		// memory only as bytes actually arrive.
		byte[] data = new byte[Math.min(alignedLength, READ_CHUNK_SIZE)];
		int len, nread, readLen = 0;
		if ((len = alignedLength) > 0) {
			do {
				try {
					// When the buffer is full it doubles, capped at the total length. For 20000
					// bytes the sizes go 8192, 16384, 20000.
					if (readLen == data.length)
						data = Arrays.copyOf(data, (int) Math.min((long) len, 2L * data.length));
					nread = is.read(data, readLen, data.length - readLen);
					// End of stream (-1) before len bytes have arrived aborts the decode instead
					// of returning a partly filled array.
					if (nread <= 0)
						throw new IOException("can't get required data (" + "required=[" + len //$NON-NLS-1$
								+ "] nread=[" + nread //$NON-NLS-1$
								+ "])"); //$NON-NLS-1$
					readLen += nread;
					// Bytes are counted as they are read, so a failure partway through leaves the
					// bytes already consumed in the tally.
					if (countBytes)
						addByteCount(nread);
				} catch (IndexOutOfBoundsException e) {
					// Converting the exception means callers handle only IOException from this
					// method.
					throw new IOException("IndexOutOfBoundsException: " //$NON-NLS-1$
							+ e.getMessage());
				}
			} while (readLen < len);
		}
		// For a dataLength of 0 the loop is skipped and an empty array is returned.
		return data;
	}

	public void xdrDecodeOpaque(final InputStream is, byte[] buf, final int offset, final int dataLength)
			throws IOException {
		// Reads the padded block, then copies only dataLength bytes so that padding never reaches
		// buf. buf must have room for dataLength bytes from offset.
		byte[] data = xdrDecodeOpaque(is, dataLength);
		System.arraycopy(data, 0, buf, offset, dataLength);
	}

	public synchronized long getByteCount() {
		return byteCount;
	}

	public synchronized void endDecoding() throws IOException {
		byteCount = 0;
	}

	public String getCharacterEncoding() {
		return characterEncoding;
	}

	public void setCharacterEncoding(String characterEncoding) {
		this.characterEncoding = characterEncoding;
	}

	public boolean[] xdrDecodeBooleanFixedVector(final InputStream is, final int length) throws IOException {
		// Starts with at most READ_CHUNK_SIZE slots. When i reaches the array's length it grows to
		// min(length, 2*i), so the result ends exactly length long: for 10000 it grows once, from
		// 8192 to 10000.
		boolean[] value = new boolean[Math.min(length, READ_CHUNK_SIZE)];
		for (int i = 0; i < length; i++) {
			if (i == value.length)
				value = Arrays.copyOf(value, (int) Math.min((long) length, 2L * i));
			// Each element goes through xdrDecodeBoolean, so with padding each one takes four
			// bytes.
			value[i] = xdrDecodeBoolean(is);
		}
		return value;
	}

	public boolean[] xdrDecodeBooleanVector(final InputStream is) throws IOException {
		// The element count comes from the stream, in the width set by dynamicVectorSize.
		final int length = xdrDecodeDynamicVectorSize(is);
		return xdrDecodeBooleanFixedVector(is, length);
	}

	public byte[] xdrDecodeByteFixedVector(final InputStream is, final int length) throws IOException {
		// A zero or negative length returns an empty array without reading.
		if (length > 0) {
			byte[] bytes = new byte[Math.min(length, READ_CHUNK_SIZE)];
			for (int i = 0; i < length; i++) {
				if (i == bytes.length)
					bytes = Arrays.copyOf(bytes, (int) Math.min((long) length, 2L * i));
				// Each element goes through xdrDecodeByte. With padding every byte therefore takes
				// four bytes of stream, unlike xdrDecodeOpaque, which packs them.
				bytes[i] = xdrDecodeByte(is);
			}
			return bytes;
		}
		return new byte[0];
	}

	public byte[] xdrDecodeByteVector(final InputStream is) throws IOException {
		final int length = xdrDecodeDynamicVectorSize(is);
		return xdrDecodeByteFixedVector(is, length);
	}

	public double xdrDecodeDouble(final InputStream is) throws IOException {
		// Reinterprets the 64 bits as an IEEE 754 double: 0x3FF0000000000000 gives 1.0.
		return Double.longBitsToDouble(xdrDecodeLong(is));
	}

	public double[] xdrDecodeDoubleFixedVector(final InputStream is, final int length) throws IOException {
		double[] value = new double[Math.min(length, READ_CHUNK_SIZE)];
		for (int i = 0; i < length; i++) {
			if (i == value.length)
				value = Arrays.copyOf(value, (int) Math.min((long) length, 2L * i));
			value[i] = xdrDecodeDouble(is);
		}
		return value;
	}

	public double[] xdrDecodeDoubleVector(final InputStream is) throws IOException {
		final int length = xdrDecodeDynamicVectorSize(is);
		return xdrDecodeDoubleFixedVector(is, length);
	}

	public byte[] xdrDecodeDynamicOpaque(final InputStream is) throws IOException {
		// The prefix here is always a plain four-byte int, whatever dynamicVectorSize is set to.
		final int length = xdrDecodeInt(is);
		if (length == 0) {
			return new byte[0];
		}
		final byte[] opaque = xdrDecodeOpaque(is, length);
		// Trims the padding that xdrDecodeOpaque includes: a length of 5 reads 8 bytes and returns
		// the first 5.
		return opaque.length == length ? opaque : Arrays.copyOf(opaque, length);
	}

	public float xdrDecodeFloat(final InputStream is) throws IOException {
		// Reinterprets the 32 bits as an IEEE 754 float: 0x3F800000 gives 1.0f.
		return Float.intBitsToFloat(xdrDecodeInt(is));
	}

	public float[] xdrDecodeFloatFixedVector(final InputStream is, final int length) throws IOException {
		float[] value = new float[Math.min(length, READ_CHUNK_SIZE)];
		for (int i = 0; i < length; i++) {
			if (i == value.length)
				value = Arrays.copyOf(value, (int) Math.min((long) length, 2L * i));
			value[i] = xdrDecodeFloat(is);
		}
		return value;
	}

	public float[] xdrDecodeFloatVector(final InputStream is) throws IOException {
		final int length = xdrDecodeDynamicVectorSize(is);
		return xdrDecodeFloatFixedVector(is, length);
	}

	public int[] xdrDecodeIntFixedVector(final InputStream is, final int length) throws IOException {
		int[] value = new int[Math.min(length, READ_CHUNK_SIZE)];
		for (int i = 0; i < length; i++) {
			if (i == value.length)
				value = Arrays.copyOf(value, (int) Math.min((long) length, 2L * i));
			value[i] = xdrDecodeInt(is);
		}
		return value;
	}

	public int[] xdrDecodeIntVector(final InputStream is) throws IOException {
		final int length = xdrDecodeDynamicVectorSize(is);
		return xdrDecodeIntFixedVector(is, length);
	}

	/**
	 * The high int is shifted up, and the low int is masked to unsigned so that its sign does not
	 * subtract. A high of 1 and a low of -1 give 0x1FFFFFFFF.
	 */
	public long xdrDecodeLong(final InputStream is) throws IOException {
		// both halves are already counted by xdrDecodeInt
		return (((long) xdrDecodeInt(is)) << 32) + (xdrDecodeInt(is) & 0xffffffffL);
	}

	public long[] xdrDecodeLongFixedVector(final InputStream is, final int length) throws IOException {
		long[] value = new long[Math.min(length, READ_CHUNK_SIZE)];
		for (int i = 0; i < length; i++) {
			if (i == value.length)
				value = Arrays.copyOf(value, (int) Math.min((long) length, 2L * i));
			value[i] = xdrDecodeLong(is);
		}
		return value;
	}

	public long[] xdrDecodeLongVector(final InputStream is) throws IOException {
		final int length = xdrDecodeDynamicVectorSize(is);
		return xdrDecodeLongFixedVector(is, length);
	}

	public void xdrDecodeOpaque(final InputStream is, final byte[] opaque) throws IOException {
		// Fills the whole array, so the bytes consumed are opaque.length plus any padding.
		xdrDecodeOpaque(is, opaque, 0, opaque.length);
	}

	public short[] xdrDecodeShortFixedVector(final InputStream is, final int length) throws IOException {
		short[] value = new short[Math.min(length, READ_CHUNK_SIZE)];
		for (int i = 0; i < length; i++) {
			if (i == value.length)
				value = Arrays.copyOf(value, (int) Math.min((long) length, 2L * i));
			value[i] = xdrDecodeShort(is);
		}
		return value;
	}

	public short[] xdrDecodeShortVector(final InputStream is) throws IOException {
		final int length = xdrDecodeDynamicVectorSize(is);
		return xdrDecodeShortFixedVector(is, length);
	}

	public String xdrDecodeString(final InputStream is) throws IOException {
		// The algorithm is read at call time, so changing it between strings affects only later
		// calls.
		switch (stringAlgorithm) {
		case StringAlgorithm.ZERO_TERMINATED:
			if (stringBuffer == null)
				stringBuffer = new byte[64];
			else {
				// Clearing ensures no bytes from a longer earlier string remain after the
				// characters written below.
				for (int i = 0; i < stringBuffer.length; i++)
					stringBuffer[i] = 0;
			}
			int b = 0;
			for (int i = 0;;) {
				// Reads one byte at a time with no padding and stops at a zero byte or end of
				// stream; neither terminator is stored.
				b = is.read();
				if (b < 0)
					break;
				if (countBytes)
					addByteCount(1);
				if (b > 0) {
					stringBuffer[i++] = (byte) (b & 0xff);
					// The buffer grows as soon as its last slot fills, which keeps at least one
					// zero byte after the text. For example, 64 characters produce a 128-byte
					// buffer.
					if (i >= stringBuffer.length) {
						byte[] newBuffer = new byte[stringBuffer.length + 64];
						System.arraycopy(stringBuffer, 0, newBuffer, 0, stringBuffer.length);
						stringBuffer = newBuffer;
					}
				} else
					break;
			}
			return (characterEncoding != null) ? Util.parseZeroTerminatedString(stringBuffer, characterEncoding) : Util
					.parseZeroTerminatedString(stringBuffer);
		case StringAlgorithm.LENGTH_PREFIXED:
		default:
			// A zero or negative length yields an empty string without reading further.
			final int length = xdrDecodeInt(is);
			if (length > 0) {
				byte[] bytes = xdrDecodeOpaque(is, length);
				// Only the first length bytes are decoded, which leaves out padding. An unknown
				// encoding name raises UnsupportedEncodingException, and with no encoding set the
				// platform default charset is used.
				return (characterEncoding != null) ? new String(bytes, 0, length, characterEncoding) : new String(
						bytes, 0, length);
			}
			return new String();
		}
	}

	public String[] xdrDecodeStringFixedVector(final InputStream is, final int length) throws IOException {
		String[] value = new String[Math.min(length, READ_CHUNK_SIZE)];
		for (int i = 0; i < length; i++) {
			if (i == value.length)
				value = Arrays.copyOf(value, (int) Math.min((long) length, 2L * i));
			value[i] = xdrDecodeString(is);
		}
		return value;
	}

	public String[] xdrDecodeStringVector(final InputStream is) throws IOException {
		final int length = xdrDecodeDynamicVectorSize(is);
		return xdrDecodeStringFixedVector(is, length);
	}

	public void setDoPadding(boolean val) {
		this.doPadding = val;
	}

	public void setStringAlgorithm(int stringAlgorithm) {
		// Unknown constants are rejected, so the stored value is always one of the two cases
		// xdrDecodeString names.
		switch (stringAlgorithm) {
		case StringAlgorithm.LENGTH_PREFIXED:
		case StringAlgorithm.ZERO_TERMINATED:
			this.stringAlgorithm = stringAlgorithm;
			break;
		default:
			throw new IllegalArgumentException("stringAlgorithm [" + stringAlgorithm //$NON-NLS-1$
					+ "] not defined in class StringAlgorithm."); //$NON-NLS-1$
		}
	}

	public int xdrDecodeDynamicVectorSize(final InputStream is) throws IOException {
		// An unrecognized value falls through to the int case. With padding, the SHORT and BYTE
		// widths still consume four bytes each.
		switch (dynamicVectorSize) {
		default:
		case DynamicVectorSize.INT:
			final int size = xdrDecodeInt(is);
			// A negative count from the stream is rejected here rather than being passed on as an
			// array size.
			if (size < 0)
				throw new IOException("invalid vector size [" + size + "]"); //$NON-NLS-1$ //$NON-NLS-2$
			return size;
		case DynamicVectorSize.SHORT:
			return xdrDecodeUnsignedShort(is).intValue();
		case DynamicVectorSize.BYTE:
			return xdrDecodeUnsignedByte(is).intValue();
		}
	}

	public int getDynamicVectorSize() {
		return dynamicVectorSize;
	}

	public void setDynamicVectorSize(final int dynamicVectorSize) {
		switch (dynamicVectorSize) {
		case DynamicVectorSize.INT:
		case DynamicVectorSize.SHORT:
		case DynamicVectorSize.BYTE:
			this.dynamicVectorSize = dynamicVectorSize;
			break;
		default:
			throw new IllegalArgumentException("dynamicVectorSize [" + dynamicVectorSize //$NON-NLS-1$
					+ "] not defined in class DynamicVectorSize."); //$NON-NLS-1$
		}
	}

	public int getStringAlgorithm() {
		return stringAlgorithm;
	}

	/**
	 * This method is not part of XdrStreamDecoder, so callers that hold only the interface type
	 * cannot turn counting on, and getByteCount then stays at 0.
	 */
	public void setCountBytes(boolean countBytes) {
		this.countBytes = countBytes;
	}

}
