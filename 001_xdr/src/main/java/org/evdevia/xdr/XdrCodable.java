package org.evdevia.xdr;

import java.io.IOException;

/**
 * Interface for XdrSerializable entities to decode/encode them with simple
 * types. For efficient I/O see also XdrStreamCodable
 *
 * @see XdrEncoder
 * @see XdrDecoder
 * @see XdrEncoderImpl
 * @see XdrDecoderImpl
 */
public interface XdrCodable {

	/**
	 * decode type
	 * 
	 * @param b the decoder
	 */
	void xdrDecode(XdrDecoder b) throws IOException;

	/**
	 * encode object
	 * 
	 * @param b the encoder
	 */
	void xdrEncode(XdrEncoder b) throws IOException;

}
