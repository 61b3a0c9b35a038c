/*
 * Starts ExpansionFileDownloaderService when a broadcast arrives, passing the received intent
 * where the activity passes its PendingIntent. ExpansionFileDownloaderService returns this class's
 * name from j.
 */
package com.zalvenix.ray.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class ExpansionFileAlarmReceiver extends BroadcastReceiver {
	
	/**
	 * BroadcastReceiver 를 재정의하는 Method
	 */
	@Override
    public void onReceive(Context context, Intent intent) {
        try {
        	//OBB 파일 다운로드 서비스 시작
            DownloaderService.startDownloadServiceIfRequired(context, intent, ExpansionFileDownloaderService.class);
        } catch ( PackageManager.NameNotFoundException e) {
            // A failed package lookup is only printed, so the broadcast ends quietly.
            e.printStackTrace();
        }
    }
}
