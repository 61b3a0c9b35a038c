// Stand-in for the old Facebook Android SDK's cookie/session utility: prepares the web cookie store.
package com.brareno.b.a;

import android.content.Context;
import android.webkit.CookieSyncManager;

public class g {
    public static void a(Context context) {
        CookieSyncManager.createInstance(context);
    }
}
