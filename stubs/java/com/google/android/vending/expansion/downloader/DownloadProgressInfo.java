// Stand-in for the APK expansion downloader library's DownloadProgressInfo, under the field names the game reads.
package com.google.android.vending.expansion.downloader;

/**
 * Not Parcelable like the library's class; marshallers send its fields.
 */
public class DownloadProgressInfo {
    /** overall total bytes */
    public long a;
    /** overall bytes so far */
    public long b;
    /** time remaining in milliseconds */
    public long c;
    /** current speed in bytes per millisecond */
    public float d;

    public DownloadProgressInfo(long overallTotal, long overallProgress, long timeRemaining, float currentSpeed) {
        a = overallTotal;
        b = overallProgress;
        c = timeRemaining;
        d = currentSpeed;
    }
}
