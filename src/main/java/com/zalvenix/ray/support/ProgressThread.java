/*
 * Background loop that copies the activity's percentage and file counts into the notification once
 * a second. It stops when the download completes or when a newer session raises sessionCounter
 * above this activity's sessionId.
 */
package com.zalvenix.ray.support;

final class ProgressThread extends Thread {
	final DownloadFileserverActivity downloadActivity;

	ProgressThread(DownloadFileserverActivity activity) {
		this.downloadActivity = activity;
	}

	@Override
	public void run() {
		while (!downloadActivity.downloadComplete
				&& downloadActivity.sessionId == DownloadFileserverActivity.sessionCounter) {
			NotificationHelper
					.getInstance()
					.updateProgress(
							downloadActivity.progressPercent,
							100,
							String.format("%d%% (%d/%dfiles)",
									downloadActivity.progressPercent,
									downloadActivity.completedFiles,
									downloadActivity.totalFiles));

			try {
				// An interrupt is only logged; the loop keeps going until one of its conditions
				// ends it.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
