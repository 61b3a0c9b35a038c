/*
 * Wraps one TCP socket: connect, then send one length-prefixed request, then receive the
 * length-prefixed reply into a ResponseReader, then close. Every failure is logged and leaves the
 * socket null. After that, send does nothing and receive returns an empty reader, so the error
 * shows up when ResponseReader.read throws. Lengths and padding are counted in CHARSET bytes, so
 * multi-byte characters fill fixed-width fields correctly.
 */
package kr.co.sysavex.MopLib;

import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * One TCP connection to the carrier-billing server. A message is a 6-digit length then the body:
 * the message type (6), the merchant id (20, space-padded) and the encrypted data; a reply is a
 * 6-digit length then the fixed-width fields. The system property "sysavex.mop.server"
 * ("host:port") points the connection at another server.
 */
final class PaymentSession {
	static final String CHARSET = "EUC-KR";
	static final String SERVER_PROPERTY = "sysavex.mop.server";
	private static final String TAG = "MopLib";

	private Socket socket;

	void connect(String host, int port) {
		String override = System.getProperty(SERVER_PROPERTY);
		// lastIndexOf keeps any earlier colons in the host part. The index must be above 0, so a
		// value with an empty host is ignored. A non-numeric port throws NumberFormatException,
		// which is not caught here.
		if (override != null && override.lastIndexOf(':') > 0) {
			host = override.substring(0, override.lastIndexOf(':'));
			port = Integer.parseInt(override.substring(override.lastIndexOf(':') + 1));
		}
		try {
			socket = new Socket();
			// The connect timeout is 10 seconds. After that, reads give up after 30 seconds, and
			// receive treats that as no reply.
			socket.connect(new InetSocketAddress(host, port), 10000);
			socket.setSoTimeout(30000);
		} catch (IOException e) {
			Log.w(TAG, "connect failed: " + host + ":" + port, e);
			close();
		}
	}

	void send(String messageType, String appId, String encrypted) {
		if (socket == null) {
			return;
		}
		try {
			// Example: type MP01 and appId APP1 give MP01 plus 2 spaces, then APP1 plus 16 spaces,
			// then the ciphertext. A value longer than its width is not cut, so the later fields
			// shift.
			byte[] body = (padRight(messageType, 6, " ") + padRight(appId, 20, " ") + encrypted).getBytes(CHARSET);
			OutputStream out = socket.getOutputStream();
			// The header is the body length as six zero-padded decimal digits; a 600-byte body
			// gets 000600. A body over 999999 bytes produces a longer header.
			out.write(String.format("%06d", body.length).getBytes(CHARSET));
			out.write(body);
			out.flush();
		} catch (IOException e) {
			Log.w(TAG, "send failed", e);
			close();
		}
	}

	/** The reply; empty (every read fails) when there was none. */
	ResponseReader receive() {
		if (socket == null) {
			return new ResponseReader(null);
		}
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] header = new byte[6];
			in.readFully(header);
			// The header is decimal text, and trim allows space padding. A non-numeric header
			// throws and is caught below, which gives an empty reader.
			byte[] body = new byte[Integer.parseInt(new String(header, CHARSET).trim())];
			in.readFully(body);
			return new ResponseReader(body);
		} catch (Exception e) {
			Log.w(TAG, "receive failed", e);
			return new ResponseReader(null);
		}
	}

	void close() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				/* do nothing */
			}
			// Nulling the socket turns later send and receive calls into no-ops and makes a second
			// close do nothing.
			socket = null;
		}
	}

	/** value padded with pad until it is n bytes long; a longer value is returned unchanged. */
	static String padRight(String value, int n, String pad) {
		StringBuilder sb = new StringBuilder(value == null ? "" : value);
		// Appends pad until the byte length reaches n. With a one-byte pad such as a space, a
		// shorter value ends at exactly n bytes.
		while (byteLength(sb.toString()) < n) {
			sb.append(pad);
		}
		return sb.toString();
	}

	static int byteLength(String value) {
		try {
			return value == null ? 0 : value.getBytes(CHARSET).length;
		} catch (UnsupportedEncodingException e) {
			// If the charset is missing, characters are counted instead of bytes.
			return value.length();
		}
	}

	/** value cut to at most n bytes without splitting a character, then padded to n bytes. */
	static String cutByBytes(String value, int n) {
		StringBuilder sb = new StringBuilder();
		// value must not be null. Example with n = 5: A (1 byte) and B (2 bytes) are kept, then a
		// two-byte Hangul syllable (4 bytes). The next such syllable would make 6, so the loop
		// stops and one space pads the result to 5.
		for (int i = 0; i < value.length(); i++) {
			if (byteLength(sb.toString() + value.charAt(i)) > n) {
				break;
			}
			sb.append(value.charAt(i));
		}
		return padRight(sb.toString(), n, " ");
	}
}
