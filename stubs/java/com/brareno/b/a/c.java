// Stand-in for the old Facebook Android SDK's DialogError.
package com.brareno.b.a;

/**
 * Carries only a message, while the SDK's DialogError also holds an error code and a failing URL.
 */
public class c extends Throwable {
    public c(String message) {
        super(message);
    }
}
