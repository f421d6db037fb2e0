/*
 * Binds a per-call stream encoder to one OutputStream: each write method hands the stored stream
 * and the value to XdrStreamEncoderImpl, which holds the settings and the byte count. The
 * DataOutput methods are mapped onto the XDR encodes, so code written against DataOutput produces
 * XDR output; write, writeChar and writeUTF mirror readFully, readChar and readUTF in
 * XdrDecoderImpl. endEncoding only flushes, while close flushes and then closes the stream.
 */
package org.evdevia.xdr;

import java.io.IOException;
import java.io.OutputStream;

public class XdrEncoderImpl implements XdrEncoder {
	
	/**
	 * Passed to every stream encoder call; only endEncoding and close touch it directly.
	 */
	private OutputStream os;
	/**
	 * Holds padding, string algorithm, character encoding, vector size and byte count; the setters
	 * and getters here delegate straight to it.
	 */
	private XdrStreamEncoder streamEncoder;

	public XdrEncoderImpl(OutputStream os) {
		// Passes true as doPadding, as XdrDecoderImpl's one-argument constructor does.
		this(os,true);
	}
	
	public XdrEncoderImpl(OutputStream os, boolean doPadding) {	
		this.os = os;
		streamEncoder = new XdrStreamEncoderImpl(doPadding);
        // Same INT and LENGTH_PREFIXED defaults as XdrDecoderImpl's constructor.
        streamEncoder.setDynamicVectorSize(DynamicVectorSize.INT);
        streamEncoder.setStringAlgorithm(StringAlgorithm.LENGTH_PREFIXED);
	}

	public void xdrEncodeInt(int value) throws IOException {
        streamEncoder.xdrEncodeInt(os,value);
	}

	/**
	 * The xdrEncode overloads exist only on this class, not on XdrEncoder, so they need a
	 * reference typed as XdrEncoderImpl; the int one forwards to xdrEncodeInt.
	 */
	public void xdrEncode(int value) throws IOException {
		xdrEncodeInt(value);
	}

	public void xdrEncodeUnsignedInt(UnsignedInt v) throws IOException {
        streamEncoder.xdrEncodeUnsignedInt(os,v);
	}

	/**
	 * Routes to the stream encoder's xdrEncode, a different call from the xdrEncodeShort used by
	 * xdrEncodeShort and writeShort.
	 */
	public void xdrEncode(short value) throws IOException {
        streamEncoder.xdrEncode(os,value);
	}

	public void xdrEncodeUnsignedShort(UnsignedShort v) throws IOException {
        streamEncoder.xdrEncodeUnsignedShort(os,v);
	}

	public void xdrEncode(byte value) throws IOException {
        streamEncoder.xdrEncode(os,value);
	}

	public void xdrEncodeUnsignedByte(UnsignedByte v) throws IOException{
        streamEncoder.xdrEncodeUnsignedByte(os,v);
	}

	public void xdrEncodeBoolean(boolean v) throws IOException {
        streamEncoder.xdrEncodeBoolean(os,v);
	}

	public void xdrEncodeOpaque(byte[] value, int offset, int length) throws IOException {
        streamEncoder.xdrEncodeOpaque(os,value,offset,length);
	}

	public void endEncoding() throws IOException {
		// Flushes without closing, so the stream stays usable for more output after the call.
		os.flush();
	}

	public void close() throws IOException {
		// Flushing first pushes out any buffered bytes before the stream is closed; no writes can
		// follow.
		os.flush();
		os.close();
	}

	public long getByteCount() {
		return streamEncoder.getByteCount();
	}

	public String getCharacterEncoding() {
		return streamEncoder.getCharacterEncoding();
	}

	public void setCharacterEncoding(String characterEncoding) {
		streamEncoder.setCharacterEncoding(characterEncoding);
	}

	public void xdrEncodeBooleanFixedVector(boolean[] value, int length) throws IOException {
        streamEncoder.xdrEncodeBooleanFixedVector(os,value,length);
	}

	public void xdrEncodeBooleanVector(boolean[] value) throws IOException {
        streamEncoder.xdrEncodeBooleanVector(os,value);
	}

	public void xdrEncodeByte(byte value) throws IOException {
        streamEncoder.xdrEncodeByte(os,value);
	}

	public void xdrEncodeByteFixedVector(byte[] value, int length) throws IOException {
        streamEncoder.xdrEncodeByteFixedVector(os,value,length);
	}

	public void xdrEncodeByteVector(byte[] value) throws IOException {
        streamEncoder.xdrEncodeByteVector(os,value);
	}

	public void xdrEncodeDouble(double value) throws IOException {
        streamEncoder.xdrEncodeDouble(os,value);
	}

	public void xdrEncodeDoubleFixedVector(double[] value, int length) throws IOException {
        streamEncoder.xdrEncodeDoubleFixedVector(os,value,length);
	}

	public void xdrEncodeDoubleVector(double[] value) throws IOException {
        streamEncoder.xdrEncodeDoubleVector(os,value);
	}

	public void xdrEncodeDynamicOpaque(byte[] value) throws IOException {
        streamEncoder.xdrEncodeDynamicOpaque(os,value);
	}

	public void xdrEncodeFloat(float value) throws IOException {
        streamEncoder.xdrEncodeFloat(os,value);
	}

	public void xdrEncodeFloatFixedVector(float[] value, int length) throws IOException {
        streamEncoder.xdrEncodeFloatFixedVector(os,value,length);
	}

	public void xdrEncodeFloatVector(float[] value) throws IOException {
        streamEncoder.xdrEncodeFloatVector(os,value);
	}

	public void xdrEncodeIntFixedVector(int[] value, int length) throws IOException {
        streamEncoder.xdrEncodeIntFixedVector(os,value,length);
	}

	public void xdrEncodeIntVector(int[] value) throws IOException {
        streamEncoder.xdrEncodeIntVector(os,value);
	}

	public void xdrEncodeLong(long value) throws IOException {
        streamEncoder.xdrEncodeLong(os,value);
	}

	public void xdrEncodeLongFixedVector(long[] value, int length) throws IOException {
        streamEncoder.xdrEncodeLongFixedVector(os,value,length);
	}

	public void xdrEncodeLongVector(long[] value) throws IOException {
        streamEncoder.xdrEncodeLongVector(os,value);
	}

	public void xdrEncodeOpaque(byte[] value) throws IOException {
        streamEncoder.xdrEncodeOpaque(os,value);
	}

	public void xdrEncodeOpaque(byte[] value, int length) throws IOException {
        streamEncoder.xdrEncodeOpaque(os,value,length);
	}

	public void xdrEncodeShort(short value) throws IOException {
        streamEncoder.xdrEncodeShort(os,value);
	}

	public void xdrEncodeShortFixedVector(short[] value, int length) throws IOException {
        streamEncoder.xdrEncodeShortFixedVector(os,value,length);
	}

	public void xdrEncodeShortVector(short[] value) throws IOException {
        streamEncoder.xdrEncodeShortVector(os,value);
	}

	public void xdrEncodeString(String value) throws IOException {
        streamEncoder.xdrEncodeString(os,value);
	}

	public void xdrEncodeStringFixedVector(String[] value, int length) throws IOException {
        streamEncoder.xdrEncodeStringFixedVector(os,value,length);
	}

	public void xdrEncodeStringVector(String[] value) throws IOException {
        streamEncoder.xdrEncodeStringVector(os,value);
	}

	public void setDoPadding(boolean doPadding) {
		streamEncoder.setDoPadding(doPadding);
	}

	public void setStringAlgorithm(int stringAlgorithm) {
		streamEncoder.setStringAlgorithm(stringAlgorithm);
	}

	/**
	 * getStringAlgorithm and getDynamicVectorSize are public here but not declared on XdrEncoder.
	 */
	public int getStringAlgorithm() {
		return streamEncoder.getStringAlgorithm();
	}

	public void xdrEncodeDynamicVectorSize(int value) throws IOException {
        streamEncoder.xdrEncodeDynamicVectorSize(os,value);
	}

	public int getDynamicVectorSize() {
		return streamEncoder.getDynamicVectorSize();
	}

	public void setDynamicVectorSize(int dynamicVectorSize) {
		streamEncoder.setDynamicVectorSize(dynamicVectorSize);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		// Uses xdrEncodeOpaque, the counterpart of the xdrDecodeOpaque call behind
		// XdrDecoderImpl.readFully.
		streamEncoder.xdrEncodeOpaque(os,b,off,len);
	}

	public void write(byte[] b) throws IOException {
		streamEncoder.xdrEncodeOpaque(os,b);		
	}

	public void write(int b) throws IOException {
		// Keeps only the low 8 bits, as DataOutput.write(int) requires: 0x1FF becomes 0xFF,
		// written as byte -1.
		streamEncoder.xdrEncodeByte(os, (byte) ( b & 0xff ));	
	}

	public void writeBoolean(boolean v) throws IOException {
		streamEncoder.xdrEncodeBoolean(os,v);
	}

	public void writeByte(int v) throws IOException {
		streamEncoder.xdrEncodeByte(os, (byte) ( v & 0xff ));	
	}

	public void writeBytes(String s) throws IOException {
		// String.getBytes() with no argument uses the JVM default charset, so the encoder's
		// character encoding is not consulted; the bytes go out as opaque data.
		streamEncoder.xdrEncodeOpaque(os,s.getBytes());
	}

	public void writeChar(int v) throws IOException {
		// High byte first, then low: 'A' (0x0041) goes out as 0x00 then 0x41, the order
		// XdrDecoderImpl.readChar rebuilds.
		streamEncoder.xdrEncodeByte(os, (byte) ( 0xff & (v >> 8) ));
		streamEncoder.xdrEncodeByte(os, (byte) ( 0xff & v ));
	}

	public void writeChars(String s) throws IOException {
		// Each char becomes two xdrEncodeByte calls through writeChar; an empty string writes
		// nothing.
		int n = s.length();
		for ( int i = 0; i < n; i++ ) {
			writeChar(s.charAt(i));
		}
	}

	public void writeDouble(double v) throws IOException {
		streamEncoder.xdrEncodeDouble(os,v);
	}

	public void writeFloat(float v) throws IOException {
		streamEncoder.xdrEncodeFloat(os,v);
	}

	public void writeInt(int v) throws IOException {
		streamEncoder.xdrEncodeInt(os,v);
	}

	public void writeLong(long v) throws IOException {
		streamEncoder.xdrEncodeLong(os,v);		
	}

	/**
	 * Written through xdrEncodeShort, so readShort and readUnsignedShort read it back.
	 */
	public void writeShort(int v) throws IOException {
		streamEncoder.xdrEncodeShort(os, (short) v);
	}

	public void writeUTF(String s) throws IOException {
		// Writes through xdrEncodeString, the same call xdrEncodeString makes, matching the
		// xdrDecodeString call behind XdrDecoderImpl.readUTF.
		streamEncoder.xdrEncodeString(os,s);
    }
}
