// Stand-in for the Kaixin SDK client: sign-in answered locally with a token made from the permissions asked for.
package com.a.a;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class b_2 {
    private static final b_2 instance = new b_2();

    private String accessToken;

    public static b_2 a() {
        return instance;
    }

    /** Loads the stored session of the given context; the stand-in keeps it in memory only. */
    public static void a(Context context) {
    }

    public void a(Activity activity, String[] permissions, final com.a.a.b.b_2 listener) {
        StringBuilder scope = new StringBuilder();
        for (String p : permissions) {
            if (scope.length() > 0) scope.append('+');
            scope.append(p);
        }
        accessToken = "kx." + Integer.toHexString(scope.toString().hashCode());
        final Bundle values = new Bundle();
        values.putString("access_token", accessToken);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.a(values);
            }
        });
    }
}
