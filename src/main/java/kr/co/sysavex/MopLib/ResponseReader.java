/*
 * Holds a reply body and a cursor. Each read returns the next n bytes decoded in
 * PaymentSession.CHARSET and advances the cursor, so fields must be read in the order the reply
 * has them.
 */
package kr.co.sysavex.MopLib;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Reads a server reply field by field; every field has a fixed width in bytes.
 */
final class ResponseReader {
	private final byte[] data;
	private int position;

	ResponseReader(byte[] data) {
		// A null body, from a failed receive, becomes empty, so the first read throws IOException
		// rather than NullPointerException.
		this.data = data == null ? new byte[0] : data;
	}

	/** The next n bytes as text. Throws when fewer than n bytes are left. */
	String read(int n) throws IOException {
		// Example: with a 10-byte body and position 8, read(4) throws because 12 > 10, and
		// position stays at 8.
		if (position + n > data.length) {
			throw new IOException("response too short: " + data.length + " bytes, wanted " + (position + n));
		}
		String field;
		try {
			field = new String(data, position, n, PaymentSession.CHARSET);
		} catch (UnsupportedEncodingException e) {
			throw new IOException(e);
		}
		position += n;
		return field;
	}
}
