// Stand-in for the Google Play licensing library's AESObfuscator (LVL); with no licence ever stored, it has nothing to obfuscate.
package com.google.android.vending.licensing;

public class AESObfuscator {
    /**
     * Keeps nothing; the library derives an AES key from the salt, application id and device id.
     */
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
