/*
 * Serializes Java primitives, unsigned wrappers, strings and arrays into big-endian XDR bytes
 * written straight to a caller's OutputStream. Three settings shape the output. doPadding widens
 * bytes, shorts and booleans to four-byte ints and zero-fills opaque data to a four-byte boundary.
 * stringAlgorithm picks length-prefixed or zero-terminated strings, and dynamicVectorSize picks
 * the width of array length prefixes. Composite encoders build on xdrEncodeInt: longs and doubles
 * become two ints, vectors become a size prefix followed by one call per element, and
 * length-prefixed strings become dynamic opaque. Settings are plain fields read on every call, so
 * changing one mid-stream changes the format of everything written after it.
 */
package org.evdevia.xdr;

import java.io.IOException;
import java.io.OutputStream;

import org.evdevia.util.lang.Util;

/**
 * Encodes data types in XDR format onto output streams. The features are:
 * <ul>
 * <li>By default strings are written as opaque data preceded by an integer
 * length field. Optionally a <code>characterEncoding</code> may be specified
 * for converting strings to bytes; otherwise the platform default is
 * used.</li>
 * <li>In the alternative string algorithm strings are written as
 * zero-terminated byte sequences without a length field.</li>
 * </ul>
 */
public class XdrStreamEncoderImpl implements XdrStreamEncoder {

	/**
	 * When true, sub-word values take a full four bytes and opaque data is zero-filled to a
	 * multiple of four; when false, bytes and shorts take their natural one or two bytes and
	 * opaque data is written unpadded.
	 */
	private boolean doPadding;

	/**
	 * Running total of bytes written while countBytes is on. It is changed only in addByteCount
	 * and read in getByteCount, both synchronized on this encoder, and nothing in this class
	 * resets it.
	 */
	private long byteCount;

	/**
	 * When null, length-prefixed strings use String.getBytes() with the platform default charset.
	 * An unknown name is not checked here; in the length-prefixed form it surfaces as
	 * UnsupportedEncodingException, an IOException, when a string is encoded.
	 */
	private String characterEncoding;

	private int stringAlgorithm = StringAlgorithm.LENGTH_PREFIXED;

	private int dynamicVectorSize = DynamicVectorSize.INT;

	/**
	 * Off by default, so bytes written before setCountBytes(true) are never added to the total.
	 */
	private boolean countBytes;

	public XdrStreamEncoderImpl() {
		// The default constructor pads, giving four-byte alignment for every item.
		this(true);
	}

	public XdrStreamEncoderImpl(boolean doPadding) {
		super();
		this.doPadding = doPadding;
		byteCount = 0l;
		countBytes = false;
	}

	public void xdrEncodeInt(OutputStream os, int value) throws IOException {
		// Big-endian order, so 0x01020304 becomes 01 02 03 04. The sign extension from >> on the
		// top byte is dropped by the byte cast, so -1 becomes ff ff ff ff.
		byte buf[] = new byte[] { (byte) ((value & 0xff000000) >> 24),
				(byte) ((value & 0x00ff0000) >> 16),
				(byte) ((value & 0x0000ff00) >> 8),
				(byte) ((value & 0x000000ff)), };
		os.write(buf);
		// The count is added only after write returns, so a write that throws leaves the total
		// unchanged.
		if (countBytes)
			addByteCount(4);
	}

	private synchronized void addByteCount(int val) {
		byteCount += val;
	}

	public void xdrEncode(OutputStream os, int value) throws IOException {
		xdrEncodeInt(os, value);
	}

	// Same wire format as xdrEncodeInt, taken from the unsigned value.
	public void xdrEncodeUnsignedInt(OutputStream os, UnsignedInt v)
			throws IOException {
		long value = v.getValue();
		// The long masks keep only the low 32 bits. For example, 4294967295 becomes ff ff ff ff,
		// the same bytes as int -1.
		byte buf[] = new byte[] {
				(byte) ((value & 0xff000000l) >> 24),
				(byte) ((value & 0x00ff0000l) >> 16),
				(byte) ((value & 0x0000ff00l) >> 8),
				(byte) ((value & 0x000000ffl)), };
		os.write(buf);
		if (countBytes)
			addByteCount(4);
	}

	public void xdrEncode(OutputStream os, short value) throws IOException {
		if (doPadding) {
			// The short is widened with sign extension, so a padded -2 becomes ff ff ff fe rather
			// than 00 00 ff fe.
			xdrEncodeInt(os, value);
		} else {
			byte buf[] = new byte[] { (byte) ((value & 0x0000ff00) >> 8),
					(byte) (value & 0x000000ff), };
			os.write(buf, 0, 2);
			if (countBytes)
				addByteCount(2);
		}
	}

	// Same wire format as xdrEncodeShort, taken from the unsigned value.
	public void xdrEncodeUnsignedShort(OutputStream os, UnsignedShort v)
			throws IOException {
		if (doPadding) {
			xdrEncodeInt(os, v.getValue());
		} else {
			int value = v.getValue();
			byte buf[] = new byte[] { (byte) ((value & 0x0000ff00) >> 8),
					(byte) (value & 0x000000ff), };
			os.write(buf, 0, 2);
			if (countBytes)
				addByteCount(2);
		}
	}

	public void xdrEncode(OutputStream os, byte value) throws IOException {
		if (doPadding) {
			// A padded byte is sign-extended like a short, so -128 becomes ff ff ff 80.
			xdrEncodeInt(os, value);
		} else {
			os.write(value & 0x000000ff);
			if (countBytes)
				addByteCount(1);
		}
	}

	// Same wire format as xdrEncodeByte, taken from the unsigned value.
	public void xdrEncodeUnsignedByte(OutputStream os, UnsignedByte v)
			throws IOException {
		if (doPadding) {
			xdrEncodeInt(os, v.getValue());
		} else {
			short value = v.getValue();
			os.write(value & 0x000000ff);
			if (countBytes)
				addByteCount(1);
		}
	}

	public void xdrEncodeBoolean(OutputStream os, boolean v) throws IOException {
		byte value = 0;
		if (v)
			value = 1;
		// This goes through xdrEncodeByte, so true is 00 00 00 01 with padding and a single 01
		// without.
		xdrEncodeByte(os, value);
	}

	public void xdrEncodeOpaque(OutputStream os, byte[] value, int offset,
			int length) throws IOException {
		// Exactly length bytes from offset are written; bounds checking is left to
		// OutputStream.write.
		os.write(value, offset, length);
		if (countBytes)
			addByteCount(length);
		if (doPadding) {
			// Computes the bytes needed to reach the next multiple of four. For length 5, 5&3=1
			// and (4-1)&3=3 pad bytes. For length 8, (4-0)&3=0, so nothing is added.
			int padding = (4 - (length & 3)) & 3;
			if (padding > 0) {
				// A new byte array is zero-initialized, which supplies the zero pad bytes.
				os.write(new byte[padding]);
				if (countBytes)
					addByteCount(padding);
			}
		}
	}

	/**
	 * No buffering happens in this class; every encoder writes directly to the stream, so there is
	 * nothing to flush here.
	 */
	public void endEncoding() throws IOException {
	}

	public synchronized long getByteCount() {
		return byteCount;
	}

	public String getCharacterEncoding() {
		return characterEncoding;
	}

	public void setCharacterEncoding(String characterEncoding) {
		this.characterEncoding = characterEncoding;
	}

	public void xdrEncodeBooleanFixedVector(OutputStream os, boolean[] value,
			int length) throws IOException {
		// A mismatch is rejected before any byte is written, so no partial vector reaches the
		// stream.
		if (value.length != length)
			throw new IllegalArgumentException(
					"array size does not match protocol specification");
		for (int i = 0; i < length; i++)
			xdrEncodeBoolean(os, value[i]);
	}

	public void xdrEncodeBooleanVector(OutputStream os, boolean[] value)
			throws IOException {
		int size = value.length;
		// The prefix width follows dynamicVectorSize, and the element count is the array length.
		xdrEncodeDynamicVectorSize(os, size);
		xdrEncodeBooleanFixedVector(os, value, size);
	}

	public void xdrEncodeByte(OutputStream os, byte value) throws IOException {
		if (doPadding) {
			xdrEncodeInt(os, value);
		} else {
			os.write(value);
			if (countBytes)
				addByteCount(1);
		}
	}

	public void xdrEncodeByteFixedVector(OutputStream os, byte[] value,
			int length) throws IOException {
		if (value.length != length)
			throw new IllegalArgumentException(
					"array size does not match protocol specification");
		if (length != 0) {
			// Each element goes through xdrEncodeByte, so with padding every byte costs four.
			// Three bytes take 12 here, against 4 through xdrEncodeOpaque, which packs them and
			// pads only the end.
			for (int i = 0; i < length; i++)
				xdrEncodeByte(os, value[i]);
		}
	}

	public void xdrEncodeByteVector(OutputStream os, byte[] value)
			throws IOException {
		int length = value.length;
		xdrEncodeDynamicVectorSize(os, length);
		xdrEncodeByteFixedVector(os, value, length);
	}

	public void xdrEncodeDouble(OutputStream os, double value)
			throws IOException {
		// The IEEE 754 bit pattern is written as a high int, then a low int, for eight bytes in
		// all.
		xdrEncodeLong(os, Double.doubleToLongBits(value));
	}

	public void xdrEncodeDoubleFixedVector(OutputStream os, double[] value,
			int length) throws IOException {
		if (value.length != length)
			throw new IllegalArgumentException(
					"array size does not match protocol specification");
		for (int i = 0; i < length; i++)
			xdrEncodeDouble(os, value[i]);
	}

	public void xdrEncodeDoubleVector(OutputStream os, double[] value)
			throws IOException {
		int size = value.length;
		xdrEncodeDynamicVectorSize(os, size);
		xdrEncodeDoubleFixedVector(os, value, size);
	}

	public void xdrEncodeDynamicOpaque(OutputStream os, byte[] value)
			throws IOException {
		// The length prefix here is always a four-byte int, whatever dynamicVectorSize says,
		// because it calls xdrEncodeInt directly.
		xdrEncodeInt(os, value.length);
		xdrEncodeOpaque(os, value);
	}

	public void xdrEncodeFloat(OutputStream os, float value) throws IOException {
		// The float's IEEE 754 bits go out as an int, so 1.0f becomes 3f 80 00 00.
		xdrEncodeInt(os, Float.floatToIntBits(value));
	}

	public void xdrEncodeFloatFixedVector(OutputStream os, float[] value,
			int length) throws IOException {
		if (value.length != length)
			throw new IllegalArgumentException(
					"array size does not match protocol specification");
		for (int i = 0; i < length; i++)
			xdrEncodeFloat(os, value[i]);
	}

	public void xdrEncodeFloatVector(OutputStream os, float[] value)
			throws IOException {
		int size = value.length;
		xdrEncodeDynamicVectorSize(os, size);
		xdrEncodeFloatFixedVector(os, value, size);
	}

	public void xdrEncodeIntFixedVector(OutputStream os, int[] value,
			int length) throws IOException {
		if (value.length != length)
			throw new IllegalArgumentException(
					"array size does not match protocol specification");
		for (int i = 0; i < length; i++)
			xdrEncodeInt(os, value[i]);
	}

	public void xdrEncodeIntVector(OutputStream os, int[] value)
			throws IOException {
		int size = value.length;
		xdrEncodeDynamicVectorSize(os, size);
		xdrEncodeIntFixedVector(os, value, size);
	}

	// both halves are already counted by xdrEncodeInt
	public void xdrEncodeLong(OutputStream os, long value) throws IOException {
		// The unsigned shift and the int casts split the value into two 32-bit words, high word
		// first. For example, 0x0000000100000002 becomes 00 00 00 01 00 00 00 02.
		xdrEncodeInt(os, (int) (value >>> 32));
		xdrEncodeInt(os, (int) (value & 0xffffffffL));
	}

	public void xdrEncodeLongFixedVector(OutputStream os, long[] value,
			int length) throws IOException {
		if (value.length != length)
			throw new IllegalArgumentException(
					"array size does not match protocol specification");
		for (int i = 0; i < length; i++)
			xdrEncodeLong(os, value[i]);
	}

	public void xdrEncodeLongVector(OutputStream os, long[] value)
			throws IOException {
		int size = value.length;
		xdrEncodeDynamicVectorSize(os, size);
		xdrEncodeLongFixedVector(os, value, size);
	}

	public void xdrEncodeOpaque(OutputStream os, byte[] value)
			throws IOException {
		xdrEncodeOpaque(os, value, 0, value.length);
	}

	public void xdrEncodeOpaque(OutputStream os, byte[] value, int length)
			throws IOException {
		if (value.length != length)
			throw new IllegalArgumentException(
					"array size does not match protocol specification");
		// Because length was checked equal to value.length, this writes the whole array and then
		// pads it.
		xdrEncodeOpaque(os, value, 0, value.length);
	}

	public void xdrEncodeShort(OutputStream os, short value) throws IOException {
		if (doPadding) {
			xdrEncodeInt(os, value);
		} else {
			byte buf[] = new byte[] { (byte) ((value & 0xff00) >> 8),
					(byte) (value & 0x00ff), };
			os.write(buf, 0, 2);
			if (countBytes)
				addByteCount(2);
		}
	}

	public void xdrEncodeShortFixedVector(OutputStream os, short[] value,
			int length) throws IOException {
		if (value.length != length)
			throw new IllegalArgumentException(
					"array size does not match protocol specification");
		for (int i = 0; i < length; i++)
			xdrEncodeShort(os, value[i]);
	}

	public void xdrEncodeShortVector(OutputStream os, short[] value)
			throws IOException {
		int size = value.length;
		xdrEncodeDynamicVectorSize(os, size);
		xdrEncodeShortFixedVector(os, value, size);
	}

	public void xdrEncodeString(OutputStream os, String value)
			throws IOException {
		switch (stringAlgorithm) {
		case StringAlgorithm.ZERO_TERMINATED:
			// zero-terminated string without length field
			byte[] bytes = characterEncoding != null ? Util
					.createZeroTerminatedString(value, characterEncoding) :
						Util.createZeroTerminatedString(value);
			// Bytes are written one at a time and counted one per byte. No length field or
			// four-byte padding is added, whatever doPadding says.
			for (int i = 0; i < bytes.length; i++) {
				os.write(bytes[i]);
				if (countBytes)
					addByteCount(1);
			}
			break;
		case StringAlgorithm.LENGTH_PREFIXED:
		// Any value other than ZERO_TERMINATED falls back to the length-prefixed form. The setter
		// only admits these two.
		default:
			// A string that encodes to 5 bytes becomes a prefix of 00 00 00 05, the 5 bytes, and
			// then 3 zero bytes when padding is on.
			if (characterEncoding != null)
				xdrEncodeDynamicOpaque(os, value.getBytes(characterEncoding));
			else
				// standard requests the existence of the integer length field
				xdrEncodeDynamicOpaque(os, value.getBytes());
			break;
		}
	}

	public void xdrEncodeStringFixedVector(OutputStream os, String[] value,
			int length) throws IOException {
		if (value.length != length)
			throw new IllegalArgumentException(
					"array size does not match protocol specification");
		for (int i = 0; i < length; i++)
			xdrEncodeString(os, value[i]);
	}

	public void xdrEncodeStringVector(OutputStream os, String[] value)
			throws IOException {
		int size = value.length;
		xdrEncodeDynamicVectorSize(os, size);
		xdrEncodeStringFixedVector(os, value, size);
	}

	public void setDoPadding(boolean val) {
		this.doPadding = val;
	}

	/**
	 * @param stringAlgorithm
	 *            the stringAlgorithm to set
	 */
	public void setStringAlgorithm(int stringAlgorithm) {
		// The value is validated before it is assigned, so a rejected value leaves the previous
		// algorithm in place.
		if (stringAlgorithm != StringAlgorithm.LENGTH_PREFIXED
				&& stringAlgorithm != StringAlgorithm.ZERO_TERMINATED)
			throw new IllegalArgumentException("stringAlgorithm ["
					+ stringAlgorithm
					+ "] not defined in class StringAlgorithm.");
		this.stringAlgorithm = stringAlgorithm;
	}

	/**
	 * @return the actual used string algorithm
	 */
	public int getStringAlgorithm() {
		return stringAlgorithm;
	}

	public void xdrEncodeDynamicVectorSize(OutputStream os, int value)
			throws IOException {
		switch (dynamicVectorSize) {
		case DynamicVectorSize.BYTE:
			// The cast keeps the low 16 bits of the size. With doPadding on, the unsigned-byte and
			// unsigned-short paths still write four bytes, so the BYTE and SHORT settings shrink
			// the prefix only when padding is off.
			this.xdrEncodeUnsignedByte(os, UnsignedByte.valueOf((short) value));
			break;
		case DynamicVectorSize.SHORT:
			this.xdrEncodeUnsignedShort(os, UnsignedShort.valueOf(value));
			break;
		case DynamicVectorSize.INT:
		default:
			// This reaches xdrEncodeInt through xdrEncode(int), giving a four-byte prefix.
			this.xdrEncode(os, value);
			break;
		}
	}

	/**
	 * @return The method of serialization for vectors (lists and opaques) 
	 */
	public int getDynamicVectorSize() {
		return dynamicVectorSize;
	}

	/**
	 * Use this method to set the kind of dynamic vector length represented by constants of 
	 * {@link DynamicVectorSize}.
	 * 
	 * @param dynamicVectorSize
	 */
	public void setDynamicVectorSize(int dynamicVectorSize) {
		// The field starts as INT and this setter admits only the three constants, so the default
		// branch of xdrEncodeDynamicVectorSize never sees another value.
		if (dynamicVectorSize != DynamicVectorSize.BYTE
				&& dynamicVectorSize != DynamicVectorSize.INT
				&& dynamicVectorSize != DynamicVectorSize.SHORT)
			throw new IllegalArgumentException("dynamicVectorSize ["
					+ dynamicVectorSize
					+ "] not defined in class DynamicVectorSize.");
		this.dynamicVectorSize = dynamicVectorSize;
	}

	/**
	 * @param countBytes When activated, the <code>XdrStreamEncoder</code> keeps track of the byte counts
	 * produced. 
	 */
	public void setCountBytes(boolean countBytes) {
		// The switch affects only later writes; the bytes already counted stay in the total.
		this.countBytes = countBytes;
	}

}
