// Stand-in for the APK expansion downloader library's IStub, under the method names the game calls.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub {
    Messenger getMessenger();

    /** connect */
    void a(Context c);

    /** disconnect */
    void b(Context c);
}
