/*
 * Yes-button handler for the download warning: it builds the queue, starts the first download,
 * then starts the thread that copies progress into the notification.
 */
package com.zalvenix.ray.support;

import android.content.DialogInterface;

final class DownloadConfirmListener implements DialogInterface.OnClickListener {

	final DownloadFileserverActivity downloadActivity;
	DownloadConfirmListener(DownloadFileserverActivity activity) {
		this.downloadActivity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		downloadActivity.queueFiles();
		downloadActivity.downloadNext();
		
		downloadActivity.startProgressThread();
	}
}
