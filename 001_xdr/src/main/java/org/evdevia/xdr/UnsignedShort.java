package org.evdevia.xdr;

/**
 * An XDR unsigned short, held in an int so that values up to 65535 stay positive.
 */
public class UnsignedShort {

	private final int value;

	/**
	 * The value is stored as given; nothing limits it to 0 through 65535.
	 */
	public UnsignedShort(int value) {
		this.value = value;
	}

	public static UnsignedShort valueOf(int value) {
		return new UnsignedShort(value);
	}

	public int getValue() {
		return value;
	}

	public int intValue() {
		return value;
	}
}
