/*
 * Finishes one file download: on success it renames the downloaded file to drop its trailing
 * ".tmp" and asks the activity to start the next queued file.
 */
package com.zalvenix.ray.support;

import com.zalvenix.ray.google.R;

import java.io.File;

final class DownloadCompletionHandler implements FileDownloader.CompletionListener {

	final DownloadFileserverActivity downloadActivity;
	DownloadCompletionHandler(DownloadFileserverActivity activity) {
		this.downloadActivity = activity;
	}
	
	@Override
	public void onDownloadCompleted(FileDownloader.DownloadResult result) {
	
		if (null != result.file) {
			
			// Cuts the path at the last ".tmp", so "dir/a.obb.tmp" becomes "dir/a.obb", the name
			// the activity checks for existence.
			String changeFilePath = result.file.getAbsolutePath().substring(0, result.file.getAbsolutePath().lastIndexOf(".tmp"));
			
			downloadActivity.logStatus(result.file.getAbsolutePath()
					+ " ///  chage to = ///  " + changeFilePath);
			
			result.file.renameTo(new File(changeFilePath));
		} else {
			// A failed download stops the queue: the screen says so and the game is not opened.
			downloadActivity.statusText.setText(R.string.state_failed_fetching_url);
			return;
		}
		// Only reached after a success, so each finished download chains to the next.
		downloadActivity.downloadNext();
	}
}
