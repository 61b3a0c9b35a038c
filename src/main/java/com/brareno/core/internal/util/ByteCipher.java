/*
 * Turns strings into AES ciphertext and back; both directions derive the key from the pass phrase
 * in the same way, so decrypt only recovers text that was encrypted under the same phrase.
 */
package com.brareno.core.internal.util;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of strings with a key derived from a pass phrase (the first 16 bytes of its
 * SHA-256).
 */
public final class ByteCipher {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    private ByteCipher() {
    }

    private static SecretKeySpec keyOf(String key) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(UTF8));
        // Keeping 16 of the digest's 32 bytes gives a 128-bit AES key, whatever the length of the
        // phrase.
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }

    public static byte[] encrypt(String key, String plain) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, keyOf(key));
        // The text is encoded as UTF-8 and padded by PKCS5 to whole 16-byte blocks, so 5 bytes of
        // input give 16 bytes of output, and 16 bytes give 32.
        return cipher.doFinal(plain.getBytes(UTF8));
    }

    public static String decrypt(String key, byte[] encrypted) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, keyOf(key));
        return new String(cipher.doFinal(encrypted), UTF8);
    }
}
