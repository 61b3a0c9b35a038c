// Stand-in for the Google Play licensing library's callback (LVL), with the method names the game calls.
package com.google.android.vending.licensing;

/**
 * a() = allow, a(int) = dontAllow(reason), b() = applicationError.
 */
public interface LicenseCheckerCallback {
    void a();

    void a(int reason);

    void b();
}
