/*
 * Fetches missing expansion files from a file server one after another, then opens MainActivity.
 * onCreate builds the screen, initialises the notification helper and shows a warning dialog whose
 * yes and no buttons go to DownloadConfirmListener and DownloadCancelListener. queueFiles queues
 * whichever of the two expansion files is absent; downloadNext takes the head of the queue and
 * downloads it to a ".tmp" file, and DownloadCompletionHandler renames that file and calls
 * downloadNext again. When the queue runs empty, MainActivity is launched and this activity
 * finishes. The views and counters are package-visible for the handlers and ProgressThread created
 * here.
 */
package com.zalvenix.ray.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.Helpers;
import com.zalvenix.ray.DMRApplication;
import com.zalvenix.ray.MainActivity;
import com.zalvenix.ray.google.R;
import com.brareno.core.LogLevel;

import java.io.File;
import java.util.LinkedList;
import java.util.Queue;

public class DownloadFileserverActivity extends Activity {

	ProgressBar progressBar;
	TextView statusText;
	TextView fractionText;
	TextView percentageText;
	private TextView averageSpeedText;
	TextView timeRemainingText;
	private View dashboardView;
	private View cellularApprovalView;
	private Button wifiSettingsButton;

	/**
	 * Holds bare file names, not paths, in the order queued (main, then patch); each name is
	 * removed when its download starts.
	 */
	Queue<String> pendingFiles = new LinkedList<String>();
	int totalFiles = 0;
	/**
	 * Counts downloads started, not finished: it is raised before polling, so during the first of
	 * two files it is already 1.
	 */
	int completedFiles = 0;

	int progressPercent = 0;

	boolean downloadComplete = false;
	/**
	 * Copied from the static counter on each startProgressThread call, so the first thread gets 1
	 * and the second 2.
	 */
	int sessionId = 0;

	AlertDialog warningDialog = null;

	static int sessionCounter = 0;
	
	/**
	 * Skipped when the log level is WARN or ERROR; otherwise the message is written at error
	 * priority under a fixed tag.
	 */
	static void logStatus(String log) {
		if (DMRApplication.logLevel == LogLevel.WARN
				|| DMRApplication.logLevel == LogLevel.ERROR)
			return;

		Log.e("DownloadFileServerActivity", log);
	}

	private void startMainActivity(boolean isHighResolution) {
		Intent mainActivity = new Intent(DownloadFileserverActivity.this,
				MainActivity.class);
		mainActivity.putExtra("isHighResolution", isHighResolution);
		mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(mainActivity);
	}

	/**
	 * Files already on disk are not queued, and only the name is kept because downloads are saved
	 * under the save-file directory.
	 */
	private void queueFile(String filename) {

		File checkFile = new File(filename);
		boolean exists = checkFile.exists();
		if (!exists) {
			pendingFiles.offer(checkFile.getName());
		}
	}
	
	private void startDownload(String downloadFileName) {
		logStatus(downloadFileName);
		HttpFileDownloader downloader = new HttpFileDownloader();
		downloader.setCompletionListener(new DownloadCompletionHandler(this));
		downloader.setProgressListener(new DownloadProgressHandler(this));
		String directory = Helpers.getSaveFilePath(DownloadFileserverActivity.this);
		File folder = new File(directory);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		// For directory "dir" and name "a.obb" this gives "dir/a.obb.tmp"; the completion handler
		// later strips the ".tmp".
		String tempFilePath = directory + '/' + downloadFileName + ".tmp";
		logStatus(tempFilePath);
		// The name is appended directly to the base URL from the "ray.fileserver.url" system
		// property, so the base needs a trailing slash.
		downloader.download(System.getProperty("ray.fileserver.url", "http://fileserver.example/ray/") + downloadFileName,
				tempFilePath);
	}
	
	void startProgressThread() {
		sessionId = ++sessionCounter;
		new ProgressThread(this).start();
	}
	
	private void registerNotifier() {
		NotificationHelper.getInstance().init(this);
	}

	private void initViews() {
		setContentView(R.layout.startmain);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		statusText = (TextView) findViewById(R.id.statusText);
		fractionText = (TextView) findViewById(R.id.progressAsFraction);
		percentageText = (TextView) findViewById(R.id.progressAsPercentage);
		averageSpeedText = (TextView) findViewById(R.id.progressAverageSpeed);
		timeRemainingText = (TextView) findViewById(R.id.progressTimeRemaining);
		dashboardView = findViewById(R.id.downloaderDashboard);
		cellularApprovalView = findViewById(R.id.approveCellular);
		wifiSettingsButton = (Button) findViewById(R.id.wifiSettingsButton);

		wifiSettingsButton.setOnClickListener(new SettingsClickListener(this));

		cellularApprovalView.setVisibility(View.GONE);
		findViewById(R.id.pauseButton).setVisibility(View.GONE);
	}

	final void queueFiles() {
		queueFile(MainActivity.mainObbPath);
		queueFile(MainActivity.patchObbPath);

		// Fixed once here; queueFile does not check the queue, so a second call would queue the
		// same names again.
		totalFiles = pendingFiles.size();
	}

	final void downloadNext() {

		// A null head means nothing is left to fetch, which takes the else branch.
		String downloadFileName = pendingFiles.peek();
		if (downloadFileName != null) {
			completedFiles++;
			downloadFileName = pendingFiles.poll();
			logStatus(downloadFileName);
			HttpFileDownloader downloader = new HttpFileDownloader();
			downloader.setCompletionListener(new DownloadCompletionHandler(
					this));
			downloader.setProgressListener(new DownloadProgressHandler(this));
			String directory = Helpers.getSaveFilePath(DownloadFileserverActivity.this);
			File folder = new File(directory);
			if (!folder.exists()) {
				folder.mkdirs();
			}
			String tempFilePath = directory + '/' + downloadFileName + ".tmp";
			logStatus(tempFilePath);
			downloader.download(System.getProperty("ray.fileserver.url", "http://fileserver.example/ray/") + downloadFileName,
					tempFilePath);
		} else {
			// Reached also when nothing was queued, so MainActivity opens straight away.
			downloadComplete = true;
			NotificationHelper.getInstance().updateProgress(0, 0,
					"Download Complete!");

			boolean isHighResolution = ((DMRApplication) getApplication())
					.isHighResolution();

			Intent mainActivity = new Intent(DownloadFileserverActivity.this,
					MainActivity.class);
			mainActivity.putExtra("isHighResolution", isHighResolution);
			// An existing MainActivity in the task is brought forward and the activities above it
			// are cleared, rather than a new copy being stacked.
			mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(mainActivity);
			// Removes this screen so going back does not return to the downloader.
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		initViews();
		registerNotifier();

		warningDialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.ic_launcher)
				.setTitle(R.string.text_Msg_Data_Down_Waring_Head)
				.setMessage(R.string.text_Msg_Data_Down_Waring_Body)
				.setPositiveButton(android.R.string.yes,
						new DownloadConfirmListener(this))
				.setNegativeButton(android.R.string.no,
						new DownloadCancelListener(this)).create();
		// Nothing here starts a download; that waits until the dialog is answered.
		warningDialog.show();
	}
}
