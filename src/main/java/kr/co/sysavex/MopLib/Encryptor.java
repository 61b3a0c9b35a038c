/*
 * Turns a message body into Base64 ciphertext for PaymentSession.send. keyOf normalises the key to
 * 16 bytes, and the text is encoded in PaymentSession.CHARSET before it is encrypted. The result
 * is Base64 without line breaks.
 */
package kr.co.sysavex.MopLib;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a message body with the merchant key (AES-128/ECB/PKCS5, the key bytes cut or zero-padded
 * to 16), Base64 text on the wire.
 */
final class Encryptor {
	private Encryptor() {
	}

	static byte[] keyOf(byte[] key) {
		// Copies at most 16 bytes of key into a fresh 16-byte array. A 10-byte key leaves bytes 10
		// to 15 zero, and a 20-byte key loses its last 4 bytes.
		byte[] k = new byte[16];
		System.arraycopy(key, 0, k, 0, Math.min(key.length, k.length));
		return k;
	}

	static String encrypt(String plain, byte[] key) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyOf(key), "AES"));
			return Base64.encodeToString(cipher.doFinal(plain.getBytes(PaymentSession.CHARSET)), Base64.NO_WRAP);
		} catch (Exception e) {
			// Any failure, including an unknown charset or cipher, yields an empty string instead
			// of an exception.
			return "";
		}
	}
}
