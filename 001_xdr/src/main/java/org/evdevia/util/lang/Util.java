package org.evdevia.util.lang;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Conversions between strings and zero-terminated byte sequences.
 */
public class Util {

	/**
	 * The text's bytes in the platform default encoding, followed by one 0 byte.
	 */
	public static byte[] createZeroTerminatedString(String value) {
		return terminate(value.getBytes());
	}

	/**
	 * The encoding is a charset name; an unknown name throws UnsupportedEncodingException.
	 */
	public static byte[] createZeroTerminatedString(String value, String encoding)
			throws UnsupportedEncodingException {
		return terminate(value.getBytes(encoding));
	}

	/**
	 * The text before the first 0 byte (all of it when there is none), in the platform default
	 * encoding.
	 */
	public static String parseZeroTerminatedString(byte[] bytes) {
		return new String(bytes, 0, terminator(bytes));
	}

	public static String parseZeroTerminatedString(byte[] bytes, String encoding)
			throws UnsupportedEncodingException {
		return new String(bytes, 0, terminator(bytes), encoding);
	}

	private static byte[] terminate(byte[] bytes) {
		// copyOf fills the added last slot with 0, which is the terminator; an empty string gives
		// a single 0 byte.
		return Arrays.copyOf(bytes, bytes.length + 1);
	}

	private static int terminator(byte[] bytes) {
		int i = 0;
		// Stops at the first 0 and drops anything after it; an array without a 0 is taken whole.
		while (i < bytes.length && bytes[i] != 0)
			i++;
		return i;
	}
}
