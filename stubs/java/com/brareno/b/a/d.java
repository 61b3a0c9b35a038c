// Stand-in for the old Facebook Android SDK's session object (Facebook): sign-in and dialogs answered locally.
package com.brareno.b.a;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class d {

    /** Listener of the sign-in and dialog outcomes (DialogListener). */
    public interface a_2 {
        void a();

        void a(Bundle values);

        void a(c error);

        void a(e error);
    }

    private final String appId;
    private String accessToken;

    public d(String appId) {
        this.appId = appId;
    }

    public void a(String token) {
        accessToken = token;
    }

    /**
     * Only checks that a token is set, while the SDK also checks that the token has not expired.
     */
    public boolean d() {
        return accessToken != null;
    }

    /** Signs in: the granted token is made from the app id and the permissions asked for. */
    public void a(Activity activity, String[] permissions, int requestCode, final a_2 listener) {
        StringBuilder scope = new StringBuilder();
        for (String p : permissions) {
            if (scope.length() > 0) scope.append(',');
            scope.append(p);
        }
        // No login screen or server takes part, unlike the SDK; the token is built locally.
        accessToken = "fb." + appId + "." + scope;
        final Bundle values = new Bundle();
        values.putString("access_token", accessToken);
        values.putString("expires_in", "0");
        post(new Runnable() {
            public void run() {
                listener.a(values);
            }
        });
    }

    /** Opens a dialog such as "feed": a post needs a signed-in token and gets an id made from it. */
    public void a(Context context, String action, Bundle params, final a_2 listener) {
        final Bundle values = new Bundle();
        if (accessToken == null) {
            post(new Runnable() {
                public void run() {
                    listener.a(new e("no access token", 190));
                }
            });
            return;
        }
        values.putString("post_id", accessToken + "_" + action + "_"
                + Integer.toHexString(String.valueOf(params.getString("message")).hashCode()));
        post(new Runnable() {
            public void run() {
                listener.a(values);
            }
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
