package org.evdevia.util.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers for the XDR decoders.
 */
public class IOUtil {

	/**
	 * Reads the next byte; the end of the stream is an EOFException rather than -1.
	 */
	public static int readByte(InputStream is) throws IOException {
		int b = is.read();
		// InputStream.read returns -1 only at the end of the stream; a read byte is always 0 to
		// 255.
		if (b < 0)
			throw new EOFException("unexpected end of stream");
		return b;
	}
}
