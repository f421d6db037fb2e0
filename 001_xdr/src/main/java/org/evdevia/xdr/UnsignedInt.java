package org.evdevia.xdr;

/**
 * An XDR unsigned int, held in a long so that values up to 2^32 - 1 stay positive.
 */
public class UnsignedInt {

	private final long value;

	/**
	 * The value is stored as given; nothing limits it to 32 bits.
	 */
	public UnsignedInt(long value) {
		this.value = value;
	}

	public long getValue() {
		return value;
	}
}
