/*
 * Progress callback that scales byte counts to KiB for the progress bar, stores the percentage on
 * the activity for ProgressThread, and refreshes the fraction, percentage and file-count texts.
 */
package com.zalvenix.ray.support;

import com.google.android.vending.expansion.downloader.Helpers;

final class DownloadProgressHandler implements FileDownloader.ProgressListener {

	final DownloadFileserverActivity downloadActivity;

	DownloadProgressHandler(DownloadFileserverActivity activity) {
		this.downloadActivity = activity;
	}

	@Override
	public void onProgress(long total, long max) {

		// Converting bytes to KiB keeps large sizes inside int range, e.g. 3 MiB gives a maximum
		// of 3072.
		if (downloadActivity.progressBar.getMax() != (max / 1024)) {
			downloadActivity.progressBar.setMax((int) (max / 1024));
		}

		downloadActivity.progressBar.setProgress((int) (total / 1024));
		// Float division avoids integer truncation, e.g. 512 of 2048 bytes gives 25.
		downloadActivity.progressPercent = (int) ((total / (float) max) * 100);
		downloadActivity.percentageText.setText(""
				+ Integer.toString(downloadActivity.progressPercent) + "%");

		downloadActivity.fractionText.setText(Helpers.getDownloadProgressString(total, max));

		downloadActivity.timeRemainingText.setText(String.format("%d / %d files ",
				downloadActivity.completedFiles,
				downloadActivity.totalFiles));
	}
}
