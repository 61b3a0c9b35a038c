/*
 * Dialog button handler that finishes the download activity, so declining the download warning
 * ends the screen before any file is queued.
 */
package com.zalvenix.ray.support;

import android.content.DialogInterface;

final class DownloadCancelListener implements DialogInterface.OnClickListener {

	final DownloadFileserverActivity downloadActivity;

	DownloadCancelListener(DownloadFileserverActivity activity) {
		this.downloadActivity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		downloadActivity.finish();
	}
}
