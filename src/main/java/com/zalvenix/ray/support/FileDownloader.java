package com.zalvenix.ray.support;

import java.io.File;

public interface FileDownloader {
	
	void download( String url, String path);

	void setCompletionListener(CompletionListener listener);
	void setProgressListener(ProgressListener listener);
	
	public interface CompletionListener {
		public void onDownloadCompleted(DownloadResult result);
	}

	interface ProgressListener {
		void onProgress(long fileSize, long total);
	}

	class ErrorHolder {
		public Throwable error;
	}

	/**
	 * completed is true only for a finished, still-current download; file is null when it failed.
	 * error holds the last IOException seen, if any.
	 */
	final class DownloadResult extends ErrorHolder {
		public File file;
		public boolean completed = false;
	}


}
