// Stand-in for the APK expansion downloader library's IDownloaderService, under the method names the game calls.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * Lacks the library's abort and download-status requests.
 */
public interface IDownloaderService {
    int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

    /** requestPauseDownload */
    void b();

    /** requestContinueDownload */
    void c();

    void setDownloadFlags(int flags);

    void onClientUpdated(Messenger clientMessenger);
}
