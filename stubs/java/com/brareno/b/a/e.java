// Stand-in for the old Facebook Android SDK's FacebookError (error code in a()).
package com.brareno.b.a;

/**
 * Has no error type, unlike the SDK's FacebookError, only a message and a code.
 */
public class e extends RuntimeException {
    private final int code;

    public e(String message, int code) {
        super(message);
        this.code = code;
    }

    public int a() {
        return code;
    }
}
