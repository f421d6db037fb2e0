/*
 * Declares a decoder for XDR values that is also a java.io.DataInput, so callers can use either
 * the xdrDecode* methods or the standard read methods on the same object. Configuration setters
 * sit beside the decode methods: a StringAlgorithm code, a DynamicVectorSize code, padding and
 * character encoding. Decoding is bracketed by beginDecoding and endDecoding, and getByteCount
 * reports a count kept by the implementation.
 */
package org.evdevia.xdr;

import java.io.DataInput;
import java.io.IOException;

public interface XdrDecoder extends DataInput {

    /**
     * Takes one of the StringAlgorithm codes; XdrDecoderImpl starts with LENGTH_PREFIXED.
     */
    public abstract void setStringAlgorithm(int stringAlgorithm);

    public abstract int getStringAlgorithm();

    /**
     * XdrDecoderImpl passes this straight to its stream decoder; its two-argument constructor sets
     * the initial value.
     */
    public abstract void setDoPadding(boolean doPadding);

    public abstract long getByteCount();

    public abstract UnsignedInt xdrDecodeUnsignedInt() throws IOException;

    public abstract UnsignedShort xdrDecodeUnsignedShort() throws IOException;

    public abstract UnsignedByte xdrDecodeUnsignedByte() throws IOException;

    /**
     * Paired with endDecoding; XdrDecoderImpl also resets its input stream here, so that stream
     * must support reset.
     */
    public abstract void beginDecoding() throws IOException;

    /**
     * XdrDecoderImpl closes its input stream here, so no reads can follow.
     */
    public abstract void endDecoding() throws IOException;

    public abstract void close() throws IOException;

    public abstract int xdrDecodeInt() throws IOException;

    /**
     * The caller supplies the byte count here, unlike xdrDecodeDynamicOpaque, which takes no
     * length argument.
     */
    public abstract byte[] xdrDecodeOpaque(int dataLength) throws IOException;

    public abstract void xdrDecodeOpaque(byte buf[], int offset, int dataLength) throws IOException;

    public abstract void xdrDecodeOpaque(byte opaque[]) throws IOException;

    public abstract byte[] xdrDecodeDynamicOpaque() throws IOException;

    public abstract byte[] xdrDecodeByteVector() throws IOException;

    public abstract byte[] xdrDecodeByteFixedVector(int dataLength) throws IOException;

    public abstract byte xdrDecodeByte() throws IOException;

    public abstract short xdrDecodeShort() throws IOException;

    public abstract long xdrDecodeLong() throws IOException;

    public abstract float xdrDecodeFloat() throws IOException;

    public abstract double xdrDecodeDouble() throws IOException;

    public abstract boolean xdrDecodeBoolean() throws IOException;

    public abstract String xdrDecodeString() throws IOException;

    /**
     * Each *Vector method has a *FixedVector twin that takes the element count from the caller
     * instead.
     */
    public abstract short[] xdrDecodeShortVector() throws IOException;

    public abstract short[] xdrDecodeShortFixedVector(int length) throws IOException;

    public abstract int[] xdrDecodeIntVector() throws IOException;

    public abstract int[] xdrDecodeIntFixedVector(int length) throws IOException;

    public abstract long[] xdrDecodeLongVector() throws IOException;

    public abstract long[] xdrDecodeLongFixedVector(int length) throws IOException;

    public abstract float[] xdrDecodeFloatVector() throws IOException;

    public abstract float[] xdrDecodeFloatFixedVector(int length) throws IOException;

    public abstract double[] xdrDecodeDoubleVector() throws IOException;

    public abstract double[] xdrDecodeDoubleFixedVector(int length) throws IOException;

    public abstract boolean[] xdrDecodeBooleanVector() throws IOException;

    public abstract boolean[] xdrDecodeBooleanFixedVector(int length) throws IOException;

    public abstract String[] xdrDecodeStringVector() throws IOException;

    public abstract String[] xdrDecodeStringFixedVector(int length) throws IOException;

    public abstract void setCharacterEncoding(String characterEncoding);

    public abstract String getCharacterEncoding();

    public abstract int xdrDecodeDynamicVectorSize() throws IOException;

    /**
     * Takes one of the DynamicVectorSize codes; XdrDecoderImpl starts with INT.
     */
    public abstract void setDynamicVectorSize(int dynamicVectorSize);

    public abstract int getDynamicVectorSize();

}
