package org.evdevia.xdr;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes XDR values to a stream passed to each call. XdrStreamDecoderImpl reads padding, string
 * format and vector size width from its own settings, so a reader needs the same setDoPadding,
 * setStringAlgorithm and setDynamicVectorSize values as the writer.
 */
public interface XdrStreamEncoder {

	/** Encodes an integer value. */
	public void xdrEncodeInt(final OutputStream os, final int value) throws IOException;

	public void xdrEncode(final OutputStream os, final int value) throws IOException;

	/**
	 * Encodes an unsigned integer value.
	 * 
	 * @param os the OutputStream
	 * @param value the UnsignedInt
	 */
	public void xdrEncodeUnsignedInt(final OutputStream os, final UnsignedInt value) throws IOException;

	/** Encodes a short value. */
	public void xdrEncode(final OutputStream os, final short value) throws IOException;

	/**
	 * Encodes an unsigned short value.
	 */
	public void xdrEncodeUnsignedShort(final OutputStream os, final UnsignedShort value) throws IOException;

	/**
	 * Encodes a byte value.
	 */
	public void xdrEncode(final OutputStream os, final byte value) throws IOException;

	public void xdrEncodeUnsignedByte(final OutputStream os, final UnsignedByte value) throws IOException;

	/**
	 * Encodes a <code>boolean</code> value.
	 */
	public void xdrEncodeBoolean(final OutputStream os, final boolean value) throws IOException;

	/** Encodes <code>opaque</code> value. */
	public void xdrEncodeOpaque(final OutputStream os, final byte[] data, final int offset, final int dataLength)
			throws IOException;

	/** End the current encoding. */
	public void endEncoding() throws IOException;

	public long getByteCount();

	public String getCharacterEncoding();

	public void setCharacterEncoding(String characterEncoding);

	/**
	 * Encodes a <code>boolean</code> fixed-length vector.
	 */
	public void xdrEncodeBooleanFixedVector(final OutputStream os, final boolean values[], final int length)
			throws IOException;

	/** Encodes a <code>boolean</code> variable-length vector. */
	public void xdrEncodeBooleanVector(final OutputStream os, final boolean[] values) throws IOException;

	/**
	 * XdrStreamDecoderImpl reads a byte, and a boolean, as one byte without padding and four with
	 * it.
	 */
	public void xdrEncodeByte(final OutputStream os, final byte value) throws IOException;

	/**
	 * Fixed vectors carry no size on the wire, so the reader must pass the same length to its
	 * FixedVector method.
	 */
	public void xdrEncodeByteFixedVector(final OutputStream os, final byte[] values, final int length)
			throws IOException;

	public void xdrEncodeByteVector(final OutputStream os, final byte[] values) throws IOException;

	public void xdrEncodeDouble(final OutputStream os, final double value) throws IOException;

	public void xdrEncodeDoubleFixedVector(final OutputStream os, final double values[], final int length)
			throws IOException;

	public void xdrEncodeDoubleVector(final OutputStream os, final double[] values) throws IOException;

	/**
	 * XdrStreamDecoderImpl reads a dynamic opaque length as a 4-byte int, regardless of
	 * setDynamicVectorSize.
	 */
	public void xdrEncodeDynamicOpaque(final OutputStream os, final byte[] data) throws IOException;

	public void xdrEncodeFloat(final OutputStream os, final float value) throws IOException;

	/** Encodes a <code>float</code> fixed vector. */
	public void xdrEncodeFloatFixedVector(final OutputStream os, final float values[], final int length)
			throws IOException;

	/** Encodes a <code>float</code> variable-length vector. */
	public void xdrEncodeFloatVector(final OutputStream os, final float values[]) throws IOException;

	/** Encodes a <code>int</code> fixed vector. */
	public void xdrEncodeIntFixedVector(final OutputStream os, final int values[], final int length)
			throws IOException;

	/** Encodes a <code>int</code> variable-length vector. */
	public void xdrEncodeIntVector(final OutputStream os, final int values[]) throws IOException;

	/**
	 * XdrStreamDecoderImpl reads a long, and a double through its bits, as two 4-byte ints, high
	 * word first.
	 */
	public void xdrEncodeLong(final OutputStream os, final long value) throws IOException;

	/** Encodes a <code>long</code> fixed vector. */
	public void xdrEncodeLongFixedVector(final OutputStream os, final long values[], final int length)
			throws IOException;

	/** Encodes a <code>long</code> variable-length vector. */
	public void xdrEncodeLongVector(final OutputStream os, final long values[]) throws IOException;

	public void xdrEncodeOpaque(final OutputStream os, final byte[] data) throws IOException;

	public void xdrEncodeOpaque(final OutputStream os, final byte[] data, final int dataLength) throws IOException;

	public void xdrEncodeShort(final OutputStream os, final short value) throws IOException;

	/** Encodes a <code>short</code> fixed vector. */
	public void xdrEncodeShortFixedVector(final OutputStream os, final short values[], final int length)
			throws IOException;

	/** Encodes a <code>short</code> variable-length vector. */
	public void xdrEncodeShortVector(final OutputStream os, final short values[]) throws IOException;

	/**
	 * Under the zero-terminated algorithm the decoder stops at the first zero byte, so a string
	 * containing one does not read back whole.
	 */
	public void xdrEncodeString(final OutputStream os, final String value) throws IOException;

	/** Encodes a <code>String</code> fixed-length vector. */
	public void xdrEncodeStringFixedVector(final OutputStream os, final String values[], final int length)
			throws IOException;

	public void xdrEncodeStringVector(final OutputStream os, final String[] values) throws IOException;

	public void setDoPadding(boolean val);

	public void setStringAlgorithm(int stringAlgorithm);

	public int getStringAlgorithm();

	/**
	 * XdrStreamDecoderImpl rejects a negative size when the width is INT.
	 */
	public void xdrEncodeDynamicVectorSize(OutputStream os, int size) throws IOException;

	public int getDynamicVectorSize();

	public void setDynamicVectorSize(int dynamicVectorSize);
}
