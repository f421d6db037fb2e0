/*
 * Binds a per-call stream decoder to one InputStream: each read method hands the stored stream to
 * XdrStreamDecoderImpl and returns its result unchanged. The stream decoder holds the settings and
 * the byte count, while this class holds only the stream, so configuration calls and reads share
 * state through that one object. The DataInput read methods map onto the matching XDR decodes, so
 * code written against DataInput can read XDR data. Call beginDecoding before reading, since it
 * resets the stream, and endDecoding when done, since it closes the stream.
 */
package org.evdevia.xdr;

import java.io.IOException;
import java.io.InputStream;

public class XdrDecoderImpl implements XdrDecoder {
	
    /**
     * Protected, so subclasses can reach the raw stream; every decode passes it to streamDecoder
     * instead of streamDecoder owning it.
     */
    protected InputStream is;
    /**
     * Holds padding, string algorithm, character encoding, vector size and byte count for this
     * decoder; created once per instance and never replaced.
     */
    private XdrStreamDecoder streamDecoder;

    /**
     * Passes true as doPadding.
     */
    public XdrDecoderImpl(InputStream is) {
        this(is, true);
    }

    public XdrDecoderImpl(InputStream is, boolean doPadding) {
        this.is = is;
        streamDecoder = new XdrStreamDecoderImpl(doPadding);
        // These two defaults match XdrEncoderImpl's constructor, so a default encoder and decoder
        // start with the same string algorithm and vector size codes.
        streamDecoder.setStringAlgorithm(StringAlgorithm.LENGTH_PREFIXED);
        streamDecoder.setDynamicVectorSize(DynamicVectorSize.INT);
    }

    public void beginDecoding() throws IOException {
        // The stream decoder begins first, then the stream is reset; InputStream.reset throws
        // IOException when the stream lacks mark/reset support, so a plain FileInputStream fails
        // here.
        streamDecoder.beginDecoding();
        is.reset();
    }

    public int xdrDecodeInt() throws IOException {
        return streamDecoder.xdrDecodeInt(is);
    }

    public UnsignedInt xdrDecodeUnsignedInt() throws IOException {
        return streamDecoder.xdrDecodeUnsignedInt(is);
    }

    public short xdrDecodeShort() throws IOException {
        return streamDecoder.xdrDecodeShort(is);
    }

    public UnsignedShort xdrDecodeUnsignedShort() throws IOException {
        return streamDecoder.xdrDecodeUnsignedShort(is);
    }

    public byte xdrDecodeByte() throws IOException {
        return streamDecoder.xdrDecodeByte(is);
    }

    public UnsignedByte xdrDecodeUnsignedByte() throws IOException {
        return streamDecoder.xdrDecodeUnsignedByte(is);
    }

    public boolean xdrDecodeBoolean() throws IOException {
        return streamDecoder.xdrDecodeBoolean(is);
    }

    public byte[] xdrDecodeOpaque(int dataLength) throws IOException {
        return streamDecoder.xdrDecodeOpaque(is, dataLength);
    }

    public void xdrDecodeOpaque(byte[] buf, int offset, int dataLength) throws IOException {
        streamDecoder.xdrDecodeOpaque(is, buf, offset, dataLength);
    }

    public long getByteCount() {
        return streamDecoder.getByteCount();
    }

    /**
     * Closes only the stream; unlike endDecoding it does not call streamDecoder.endDecoding.
     */
    public void close() throws IOException {
        is.close();
    }

    public void endDecoding() throws IOException {
        // The stream is closed before the stream decoder ends, so a failing close throws and skips
        // streamDecoder.endDecoding.
        close();
        streamDecoder.endDecoding();
    }

    public String getCharacterEncoding() {
        return streamDecoder.getCharacterEncoding();
    }

    public void setCharacterEncoding(String characterEncoding) {
        streamDecoder.setCharacterEncoding(characterEncoding);
    }

    public boolean[] xdrDecodeBooleanFixedVector(int length) throws IOException {
        return streamDecoder.xdrDecodeBooleanFixedVector(is, length);
    }

    public boolean[] xdrDecodeBooleanVector() throws IOException {
        return streamDecoder.xdrDecodeBooleanVector(is);
    }

    public byte[] xdrDecodeByteFixedVector(int length) throws IOException {
        return streamDecoder.xdrDecodeByteFixedVector(is, length);
    }

    public byte[] xdrDecodeByteVector() throws IOException {
        return streamDecoder.xdrDecodeByteVector(is);
    }

    public double xdrDecodeDouble() throws IOException {
        return streamDecoder.xdrDecodeDouble(is);
    }

    public double[] xdrDecodeDoubleFixedVector(int length) throws IOException {
        return streamDecoder.xdrDecodeDoubleFixedVector(is, length);
    }

    public double[] xdrDecodeDoubleVector() throws IOException {
        return streamDecoder.xdrDecodeDoubleVector(is);
    }

    public byte[] xdrDecodeDynamicOpaque() throws IOException {
        return streamDecoder.xdrDecodeDynamicOpaque(is);
    }

    public float xdrDecodeFloat() throws IOException {
        return streamDecoder.xdrDecodeFloat(is);
    }

    public float[] xdrDecodeFloatFixedVector(int length) throws IOException {
        return streamDecoder.xdrDecodeFloatFixedVector(is, length);
    }

    public float[] xdrDecodeFloatVector() throws IOException {
        return streamDecoder.xdrDecodeFloatVector(is);
    }

    public int[] xdrDecodeIntFixedVector(int length) throws IOException {
        return streamDecoder.xdrDecodeIntFixedVector(is, length);
    }

    public int[] xdrDecodeIntVector() throws IOException {
        return streamDecoder.xdrDecodeIntVector(is);
    }

    public long xdrDecodeLong() throws IOException {
        return streamDecoder.xdrDecodeLong(is);
    }

    public long[] xdrDecodeLongFixedVector(int length) throws IOException {
        return streamDecoder.xdrDecodeLongFixedVector(is, length);
    }

    public long[] xdrDecodeLongVector() throws IOException {
        return streamDecoder.xdrDecodeLongVector(is);
    }

    public void xdrDecodeOpaque(byte[] opaque) throws IOException {
        streamDecoder.xdrDecodeOpaque(is, opaque);
    }

    public short[] xdrDecodeShortFixedVector(int length) throws IOException {
        return streamDecoder.xdrDecodeShortFixedVector(is, length);
    }

    public short[] xdrDecodeShortVector() throws IOException {
        return streamDecoder.xdrDecodeShortVector(is);
    }

    public String xdrDecodeString() throws IOException {
        return streamDecoder.xdrDecodeString(is);
    }

    public String[] xdrDecodeStringFixedVector(int length) throws IOException {
        return streamDecoder.xdrDecodeStringFixedVector(is, length);
    }

    public String[] xdrDecodeStringVector() throws IOException {
        return streamDecoder.xdrDecodeStringVector(is);
    }

    public void setDoPadding(boolean doPadding) {
        streamDecoder.setDoPadding(doPadding);
    }

    public void setStringAlgorithm(int stringAlgorithm) {
        streamDecoder.setStringAlgorithm(stringAlgorithm);
    }

    public int xdrDecodeDynamicVectorSize() throws IOException {
        return streamDecoder.xdrDecodeDynamicVectorSize(is);
    }

    public int getDynamicVectorSize() {
        return streamDecoder.getDynamicVectorSize();
    }

    public void setDynamicVectorSize(int dynamicVectorSize) {
        streamDecoder.setDynamicVectorSize(dynamicVectorSize);
    }

    public int getStringAlgorithm() {
        return streamDecoder.getStringAlgorithm();
    }

    /**
     * The DataInput methods below reach the same stream decoder calls as the xdrDecode* methods,
     * so they share its byte count and settings.
     */
    public boolean readBoolean() throws IOException {
        return streamDecoder.xdrDecodeBoolean(is);
    }

    public byte readByte() throws IOException {
        return streamDecoder.xdrDecodeByte(is);
    }

    public char readChar() throws IOException {
        // Java evaluates left to right, so the first byte read becomes the high byte; the & 255
        // stops the low byte's sign from filling the upper bits, e.g. bytes 0x00, 0xC3 give 0x00C3
        // rather than 0xFFC3.
        return (char) (streamDecoder.xdrDecodeByte(is) << 8 | streamDecoder.xdrDecodeByte(is) & 255);
    }

    public double readDouble() throws IOException {
        return streamDecoder.xdrDecodeDouble(is);
    }

    public float readFloat() throws IOException {
        return streamDecoder.xdrDecodeFloat(is);
    }

    public void readFully(byte[] b, int off, int len) throws IOException {
        // Uses xdrDecodeOpaque, the counterpart of the xdrEncodeOpaque call behind
        // XdrEncoderImpl.write.
        streamDecoder.xdrDecodeOpaque(is, b, off, len);
    }

    public void readFully(byte[] b) throws IOException {
        streamDecoder.xdrDecodeOpaque(is, b);
    }

    public int readInt() throws IOException {
        return streamDecoder.xdrDecodeInt(is);
    }

    public String readLine() throws IOException {
        throw new RuntimeException("readLine not implemented.");
    }

    public long readLong() throws IOException {
        return streamDecoder.xdrDecodeLong(is);
    }

    public short readShort() throws IOException {
        return streamDecoder.xdrDecodeShort(is);
    }

    public int readUnsignedByte() throws IOException {
        // The UnsignedByte result is widened through intValue to fit DataInput's int return.
        return streamDecoder.xdrDecodeUnsignedByte(is).intValue();
    }

    public int readUnsignedShort() throws IOException {
        return streamDecoder.xdrDecodeUnsignedShort(is).intValue();
    }

    public String readUTF() throws IOException {
        // Reads with xdrDecodeString, the counterpart of the xdrEncodeString call behind
        // XdrEncoderImpl.writeUTF.
        return streamDecoder.xdrDecodeString(is);
    }

    public int skipBytes(int n) throws IOException {
        // Skips on the raw stream without going through streamDecoder; InputStream.skip returns at
        // most n, so the cast to int cannot overflow.
        return (int) is.skip(n);
    }
}
