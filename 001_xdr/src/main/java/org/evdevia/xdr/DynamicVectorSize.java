/*
 * Negative int codes passed to setDynamicVectorSize on the XDR encoder and decoder.
 */
package org.evdevia.xdr;

public class DynamicVectorSize {
	
    public static final int BYTE = -1;
    public static final int SHORT = -2;
    public static final int INT = -3;
}
