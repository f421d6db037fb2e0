/*
 * Declares a decoder that reads XDR-style values (signed and unsigned integers, booleans, floating
 * point, opaque bytes, strings and arrays of these) from an InputStream passed to each call, so
 * one decoder can serve several streams. Setters configure reading: padding, string layout,
 * character encoding and the width of the length that precedes a variable array. beginDecoding,
 * getByteCount and endDecoding expose a running count of the bytes consumed.
 */
package org.evdevia.xdr;

import java.io.IOException;
import java.io.InputStream;

public interface XdrStreamDecoder {
	/**
	 * Together with endDecoding this brackets a message. The implementation zeroes the byte count
	 * at both points, so read getByteCount before calling endDecoding.
	 */
	public void beginDecoding() throws IOException;

	public int xdrDecodeInt(final InputStream is) throws IOException;

	public UnsignedInt xdrDecodeUnsignedInt(final InputStream is) throws IOException;

	public short xdrDecodeShort(final InputStream is) throws IOException;

	public UnsignedShort xdrDecodeUnsignedShort(final InputStream is) throws IOException;

	public byte xdrDecodeByte(final InputStream is) throws IOException;

	public UnsignedByte xdrDecodeUnsignedByte(final InputStream is) throws IOException;

	public boolean xdrDecodeBoolean(final InputStream is) throws IOException;

	/**
	 * The returned array can be longer than dataLength, because padding rounds the length up to a
	 * multiple of four. The overloads that take a buffer copy out only the requested bytes.
	 */
	public byte[] xdrDecodeOpaque(final InputStream is, final int dataLength) throws IOException;

	public void xdrDecodeOpaque(final InputStream is, byte[] buf, final int offset, final int dataLength)
			throws IOException;

	public long getByteCount();

	public void endDecoding() throws IOException;

	public String getCharacterEncoding();

	public void setCharacterEncoding(String characterEncoding);

	/**
	 * Fixed-vector methods take the element count from the caller. Each matching Vector method
	 * first reads the count from the stream through xdrDecodeDynamicVectorSize.
	 */
	public boolean[] xdrDecodeBooleanFixedVector(final InputStream is, final int length) throws IOException;

	public boolean[] xdrDecodeBooleanVector(final InputStream is) throws IOException;

	public byte[] xdrDecodeByteFixedVector(final InputStream is, final int length) throws IOException;

	public byte[] xdrDecodeByteVector(final InputStream is) throws IOException;

	public double xdrDecodeDouble(final InputStream is) throws IOException;

	public double[] xdrDecodeDoubleFixedVector(final InputStream is, final int length) throws IOException;

	public double[] xdrDecodeDoubleVector(final InputStream is) throws IOException;

	public byte[] xdrDecodeDynamicOpaque(final InputStream is) throws IOException;

	public float xdrDecodeFloat(final InputStream is) throws IOException;

	public float[] xdrDecodeFloatFixedVector(final InputStream is, final int length) throws IOException;

	public float[] xdrDecodeFloatVector(final InputStream is) throws IOException;

	public int[] xdrDecodeIntFixedVector(final InputStream is, final int length) throws IOException;

	public int[] xdrDecodeIntVector(final InputStream is) throws IOException;

	public long xdrDecodeLong(final InputStream is) throws IOException;

	public long[] xdrDecodeLongFixedVector(final InputStream is, final int length) throws IOException;

	public long[] xdrDecodeLongVector(final InputStream is) throws IOException;

	public void xdrDecodeOpaque(final InputStream is, final byte[] opaque) throws IOException;

	public short[] xdrDecodeShortFixedVector(final InputStream is, final int length) throws IOException;

	public short[] xdrDecodeShortVector(final InputStream is) throws IOException;

	public String xdrDecodeString(final InputStream is) throws IOException;

	public String[] xdrDecodeStringFixedVector(final InputStream is, final int length) throws IOException;

	public String[] xdrDecodeStringVector(final InputStream is) throws IOException;

	public void setDoPadding(final boolean doPadding);

	public void setStringAlgorithm(int stringAlgorithm);

	/**
	 * Reads a vector length in the encoded width chosen by setDynamicVectorSize.
	 */
	public int xdrDecodeDynamicVectorSize(InputStream is) throws IOException;

	public int getDynamicVectorSize();

	public void setDynamicVectorSize(int dynamicVectorSize);

	public int getStringAlgorithm();
}
