package org.evdevia.xdr;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Interface for XdrSerializable entities to decode/encode them from an input
 * stream into an object or write them to an output stream
 * 
 * @see XdrEncoder, XdrDecoder
 */
public interface XdrStreamCodable {

	/**
	 * decode type
	 * 
	 * @param b the decoder
	 */
	void xdrDecode(XdrStreamDecoder b, InputStream is) throws IOException;

	/**
	 * encode object
	 * 
	 * @param b the encoder
	 */
	void xdrEncode(XdrStreamEncoder b, OutputStream os) throws IOException;

}
