// Stand-in for the Google Play licensing library's ServerManagedPolicy (LVL): with no licence response ever received, it allows nothing.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {
    /** The licence server's answer for an unlicensed application. */
    public static final int NOT_LICENSED = 0x0231;

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }

    public boolean allowAccess() {
        return false;
    }
}
