/*
 * Subclasses DownloaderService with three overrides that return MainActivity.licenseKey,
 * MainActivity.SALT and the alarm receiver's class name.
 */
package com.zalvenix.ray.support;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.zalvenix.ray.MainActivity;

/**
 * DownLod Manager를 위해 상속받아서 구현함...
 */
public class ExpansionFileDownloaderService extends DownloaderService {
    @Override
    public final String h() {
        return MainActivity.licenseKey;
    }

    @Override
    public final byte[] i() {
        return MainActivity.SALT;
    }

    @Override
    public final String j() {
        return ExpansionFileAlarmReceiver.class.getName();
    }
}
