// Stand-in for the Google Play licensing library's LicenseChecker (LVL): it stands for the licence server, which always refuses.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
    private final ServerManagedPolicy policy;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
        // The key and context are ignored; the library verifies Play's signed answer with the key.
        this.policy = policy;
    }

    /**
     * The answer comes later on the main thread, as a server's would: the refusal.
     */
    public void checkAccess(final LicenseCheckerCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (policy.allowAccess()) {
                    callback.a();
                } else {
                    callback.a(ServerManagedPolicy.NOT_LICENSED);
                }
            }
        });
    }
}
