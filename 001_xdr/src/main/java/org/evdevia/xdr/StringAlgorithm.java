/*
 * Negative int codes passed to setStringAlgorithm; XdrEncoderImpl and XdrDecoderImpl both start
 * with LENGTH_PREFIXED.
 */
package org.evdevia.xdr;

public class StringAlgorithm {
	
    public static final int ZERO_TERMINATED = -1;
    public static final int LENGTH_PREFIXED = -2;
}
