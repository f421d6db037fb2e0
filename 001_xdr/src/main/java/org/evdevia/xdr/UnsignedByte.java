package org.evdevia.xdr;

/**
 * An unsigned byte, held in a short so that values up to 255 stay positive.
 */
public class UnsignedByte {

	private final short value;

	/**
	 * There is no range check: any short, including negatives or values above 255, is kept.
	 */
	public UnsignedByte(short value) {
		this.value = value;
	}

	public static UnsignedByte valueOf(short value) {
		return new UnsignedByte(value);
	}

	public short getValue() {
		return value;
	}

	public int intValue() {
		return value;
	}
}
