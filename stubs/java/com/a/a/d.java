// Stand-in for the Kaixin SDK's cookie helper: prepares the web cookie store.
package com.a.a;

import android.content.Context;
import android.webkit.CookieSyncManager;

public class d {
    public static void a(Context context) {
        CookieSyncManager.createInstance(context);
    }
}
