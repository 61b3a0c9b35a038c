// Stand-in for the APK expansion downloader library's DownloaderService (the Google Play download service): it finds the files delivered or asks the licence server for their URLs, which refuses.
package com.google.android.vending.expansion.downloader.impl;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Messenger;
import android.provider.Settings;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

import java.io.File;

public abstract class DownloaderService extends Service implements IDownloaderService {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int DOWNLOAD_REQUIRED = 2;
    public static final String EXTRA_PENDING_INTENT = "EPI";

    private Messenger serviceMessenger;
    private Messenger client;
    private int state = IDownloaderClient.STATE_IDLE;
    private int flags;

    /** getPublicKey */
    public abstract String h();

    /** getSALT */
    public abstract byte[] i();

    /** getAlarmReceiverClassName */
    public abstract String j();

    /** The main and patch files named after the package's version code. */
    private static File[] expansionFiles(Context context) throws PackageManager.NameNotFoundException {
        int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        return new File[] {
                new File(Helpers.generateSaveFileName(context, Helpers.getExpansionAPKFileName(context, true, versionCode))),
                new File(Helpers.generateSaveFileName(context, Helpers.getExpansionAPKFileName(context, false, versionCode)))
        };
    }

    private static boolean delivered(Context context) throws PackageManager.NameNotFoundException {
        for (File f : expansionFiles(context)) {
            if (!f.exists()) {
                return false;
            }
        }
        return true;
    }

    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient, Class<?> serviceClass)
            throws PackageManager.NameNotFoundException {
        // Only checks that both files exist, while the library also checks its download records
        // and the files' expected sizes.
        if (delivered(context)) {
            return NO_DOWNLOAD_REQUIRED;
        }
        Intent intent = new Intent(context, serviceClass);
        intent.putExtra(EXTRA_PENDING_INTENT, notificationClient);
        context.startService(intent);
        return DOWNLOAD_REQUIRED;
    }

    public static int startDownloadServiceIfRequired(Context context, Intent notificationClient, Class<?> serviceClass)
            throws PackageManager.NameNotFoundException {
        PendingIntent pending = (PendingIntent) notificationClient.getParcelableExtra(EXTRA_PENDING_INTENT);
        return startDownloadServiceIfRequired(context, pending, serviceClass);
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (serviceMessenger == null) {
            serviceMessenger = DownloaderServiceMarshaller.CreateStub(this);
        }
        return serviceMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        run();
        return START_NOT_STICKY;
    }

    private void setState(int newState) {
        state = newState;
        if (client != null) {
            DownloaderClientMarshaller.sendState(client, state);
        }
    }

    /**
     * Delivered files complete at once. Otherwise the file URLs come from the licence server,
     * which answers with its refusal.
     */
    private void run() {
        try {
            if (delivered(this)) {
                long total = 0;
                for (File f : expansionFiles(this)) {
                    total += f.length();
                }
                if (client != null) {
                    DownloaderClientMarshaller.sendProgress(client, new DownloadProgressInfo(total, total, 0, 0));
                }
                setState(IDownloaderClient.STATE_COMPLETED);
                return;
            }
        } catch (PackageManager.NameNotFoundException e) {
            setState(IDownloaderClient.STATE_FAILED);
            return;
        }
        // Nothing is ever downloaded here: the library would get the file URLs from the licence
        // server and fetch them over HTTP.
        setState(IDownloaderClient.STATE_FETCHING_URL);
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        LicenseChecker checker = new LicenseChecker(this,
                new ServerManagedPolicy(this, new AESObfuscator(i(), getPackageName(), deviceId)), h());
        checker.checkAccess(new LicenseCheckerCallback() {
            @Override
            public void a() {
                // Even an allowed answer ends in failure here, while the library would go on to
                // download the files.
                setState(IDownloaderClient.STATE_FAILED_FETCHING_URL);
            }

            @Override
            public void a(int reason) {
                setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
            }

            @Override
            public void b() {
                setState(IDownloaderClient.STATE_FAILED);
            }
        });
    }

    @Override
    public void b() {
        // Only reports the pause, as there is no transfer to stop.
        setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
    }

    @Override
    public void c() {
        run();
    }

    @Override
    public void setDownloadFlags(int flags) {
        // Stored but never read, while the library uses these flags to allow downloads over
        // cellular.
        this.flags = flags;
    }

    @Override
    public void onClientUpdated(Messenger clientMessenger) {
        client = clientMessenger;
        DownloaderClientMarshaller.sendState(client, state);
    }
}
