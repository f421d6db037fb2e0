/*
 * Declares an encoder for XDR values that is also a java.io.DataOutput, so both the xdrEncode*
 * methods and the standard write methods are available on one object. Configuration setters for
 * string algorithm, padding, character encoding and dynamic vector size sit beside the encode
 * methods, and endEncoding and close finish the output.
 */
package org.evdevia.xdr;

import java.io.DataOutput;
import java.io.IOException;

public interface XdrEncoder extends DataOutput {

	/**
	 * Set the algorithm used for encoding strings.
	 * The default is length prefixing.
	 */
	public abstract void setStringAlgorithm(int stringAlgorithm);

	/**
	 * Set to false in order to avoid padding.
	 * The default is true.
	 */
	public abstract void setDoPadding(boolean doPadding);

	/**
	 * Reports a count kept by the implementation; XdrEncoderImpl reads it from its stream encoder.
	 */
	public abstract long getByteCount();

	/**
	 * XdrEncoderImpl only flushes here and leaves the stream open, while close also closes it.
	 */
	public abstract void endEncoding() throws IOException;

	public abstract void close() throws IOException;

	public abstract void xdrEncodeUnsignedByte(UnsignedByte v) throws IOException;

	public abstract void xdrEncodeUnsignedShort(UnsignedShort v) throws IOException;

	public abstract void xdrEncodeUnsignedInt(UnsignedInt v) throws IOException;

	public abstract void xdrEncodeInt(int value) throws IOException;

	/**
	 * Unlike xdrEncodeDynamicOpaque, each xdrEncodeOpaque overload leaves the extent to the
	 * caller's offset and length, a length alone, or the array.
	 */
	public abstract void xdrEncodeOpaque(byte value[], int offset, int length) throws IOException;

	public abstract void xdrEncodeDynamicOpaque(byte value[]) throws IOException;
	
	public abstract void xdrEncodeOpaque(byte value[]) throws IOException;

	public abstract void xdrEncodeOpaque(byte value[], int length) throws IOException;

	public abstract void xdrEncodeByteVector(byte v[]) throws IOException;

	/**
	 * Each *Vector method has a *FixedVector twin that takes an explicit length argument.
	 */
	public abstract void xdrEncodeByteFixedVector(byte v[], int length) throws IOException;

	public abstract void xdrEncodeByte(byte value) throws IOException;

	public abstract void xdrEncodeShort(short value) throws IOException;

	public abstract void xdrEncodeLong(long value) throws IOException;

	public abstract void xdrEncodeFloat(float value) throws IOException;

	public abstract void xdrEncodeDouble(double value) throws IOException;

	public abstract void xdrEncodeBoolean(boolean value) throws IOException;

	public abstract void xdrEncodeString(String value) throws IOException;

	public abstract void xdrEncodeShortVector(short v[]) throws IOException;

	public abstract void xdrEncodeShortFixedVector(short v[], int length) throws IOException;

	public abstract void xdrEncodeIntVector(int v[]) throws IOException;

	public abstract void xdrEncodeIntFixedVector(int v[], int length) throws IOException;

	public abstract void xdrEncodeLongVector(long v[]) throws IOException;

	public abstract void xdrEncodeLongFixedVector(long v[], int length) throws IOException;

	public abstract void xdrEncodeFloatVector(float v[]) throws IOException;

	public abstract void xdrEncodeFloatFixedVector(float v[], int length) throws IOException;

	public abstract void xdrEncodeDoubleVector(double v[]) throws IOException;

	public abstract void xdrEncodeDoubleFixedVector(double v[], int length) throws IOException;

	public abstract void xdrEncodeBooleanVector(boolean v[]) throws IOException;

	public abstract void xdrEncodeBooleanFixedVector(boolean v[], int length) throws IOException;

	public abstract void xdrEncodeStringVector(String v[]) throws IOException;

	public abstract void xdrEncodeStringFixedVector(String v[], int length) throws IOException;

	/**
	 * XdrEncoderImpl passes this value to its stream encoder unchanged.
	 */
	public abstract void setCharacterEncoding(String characterEncoding);

	public abstract String getCharacterEncoding();

	/**
	 * Counterpart of XdrDecoder.xdrDecodeDynamicVectorSize.
	 */
	public abstract void xdrEncodeDynamicVectorSize(int size) throws IOException;

	/**
	 * Takes one of the DynamicVectorSize codes; XdrEncoderImpl starts with INT.
	 */
	public abstract void setDynamicVectorSize(int dynamicVectorSize);

}
