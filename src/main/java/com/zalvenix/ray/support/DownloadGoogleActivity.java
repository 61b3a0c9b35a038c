/*
 * Shows the progress of an expansion file download and moves on to MainActivity when it ends.
 * onCreate builds the views and a downloader stub, then asks DownloaderService to start
 * ExpansionFileDownloaderService with a PendingIntent that reopens this activity. onStart and
 * onStop hand the activity to the stub. Once onServiceConnected stores the service proxy, the
 * buttons can drive it, and the IDownloaderClient callbacks update the bar, the texts and the
 * panels. State 5 runs a short AsyncTask that opens MainActivity and finishes, unless onDestroy
 * has set destroyed first.
 */
package com.zalvenix.ray.support;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.zalvenix.ray.DMRApplication;
import com.zalvenix.ray.MainActivity;
import com.zalvenix.ray.google.R;

public class DownloadGoogleActivity extends Activity implements IDownloaderClient{
	/**
	 * Stays null until onServiceConnected runs.
	 */
	private com.google.android.vending.expansion.downloader.IDownloaderService downloaderClient;
	/**
	 * Replaced each time setupViews runs, so onStart, onStop and onServiceConnected use whichever
	 * stub is current.
	 */
	private com.google.android.vending.expansion.downloader.IStub downloaderStub;
	/**
	 * Set only in onDestroy, and read on the main thread by the post-download task.
	 */
	private boolean destroyed;

	private static final String TAG = "DownloadGoogleActivity";
	DMRApplication app = null;

    private ProgressBar progressBar;
    private TextView statusText,fractionText,percentageText,averageSpeedText,timeRemainingText;
    private View dashboardView,cellularApprovalView;
    private Button pauseButton,wifiSettingsButton;
    
    String text;
    boolean active = true;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.e(TAG,"onCreate()");
		super.onCreate(savedInstanceState);
		// Kept so the post-download task can read isHighResolution. onDestroy clears it, and that
		// task does nothing once the activity is destroyed.
		app  = (DMRApplication)getApplication();
		setupViews();

		try{
        Intent launchIntent = this.getIntent();
        Intent intentToLaunchThisActivityFromNotification = new Intent(this, this.getClass());

        // NEW_TASK lets the intent start from a notification, outside any activity; CLEAR_TOP
        // clears activities above an existing instance of this activity in its task.
        intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Copying the action and categories makes the reopening intent match the intent that
        // launched this activity.
        intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());

        if (launchIntent.getCategories() != null) {
            for (String category : launchIntent.getCategories()) {
                intentToLaunchThisActivityFromNotification.addCategory(category);
            }
        }

        // Build PendingIntent used to open this activity from
        // Notification
        PendingIntent pendingIntent =
                PendingIntent.getActivity(
                        this,
                        0,
                        intentToLaunchThisActivityFromNotification,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        // Request to start the download
        int startResult;
		
		// FLAG_UPDATE_CURRENT, set above, reuses any PendingIntent with request code 0 and
		// replaces its extras with this intent's.
		startResult = DownloaderService.startDownloadServiceIfRequired(this, pendingIntent,
				ExpansionFileDownloaderService.class);
        
        // A nonzero result runs setupViews again, which resets the layout and replaces
        // downloaderStub. With 0, the screen from the first call stays and nothing here starts
        // MainActivity.
        if (startResult != 0) {
        	setupViews();
        }
		}catch( PackageManager.NameNotFoundException e) {
            // The error is only logged, and the views built above stay on screen.
            Log.e(TAG, "Cannot find own package! MAYDAY!");
            e.printStackTrace();
        }
	}

	/**
	 * The flag goes out as the isHighResolution extra. CLEAR_TOP with SINGLE_TOP delivers the
	 * intent to a MainActivity already in the task instead of creating another.
	 */
	protected final void startMainActivity(boolean b) {
		Intent i = new Intent(this, MainActivity.class); 
		i.putExtra("isHighResolution", b);
		
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i); 
	}
	
	@Override
	protected void onDestroy() {
		Log.e(TAG,"onDestroy()");
		// Both fields are set before super.onDestroy, so a pending post-download task sees
		// destroyed and never reads the cleared app.
		app = null;
		destroyed = true;
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		Log.e(TAG,"onStart()");
		// The stub comes from setupViews in onCreate, which runs before onStart.
		if (null != downloaderStub) {
            downloaderStub.a(this);
        }
		super.onStart();
	}

	@Override
	protected void onStop() {
		Log.e(TAG,"onStop()");
		// Matches onStart: b is called on the same stub whenever it exists.
		if (null != downloaderStub) {
            downloaderStub.b(this);
        }
		super.onStop();
	}

	private void startDownloadTask() {
		// doInBackground does no work. The task only defers startMainActivity and finish to
		// onPostExecute, which runs on the main thread after the current callback returns.
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// This needs app to still be set, so it does nothing once onDestroy has run.
				if (destroyed) {
					return;
				}
				startMainActivity(app.isHighResolution());
				// Finishing after startActivity takes this screen off the back stack, so Back from
				// MainActivity does not return here.
				finish();
				super.onPostExecute(result);
			}
		}.execute();
	}



	private void setupViews() {
		// Because the stub is created here, each call drops the previous stub.
		downloaderStub = com.google.android.vending.expansion.downloader.DownloaderClientMarshaller.CreateStub(this,
				ExpansionFileDownloaderService.class);

		// setContentView replaces the whole layout, so every view field below is read again and
		// its listeners are attached again.
		setContentView(R.layout.startmain);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		statusText = (TextView) findViewById(R.id.statusText);
		fractionText = (TextView) findViewById(R.id.progressAsFraction);
		percentageText = (TextView) findViewById(R.id.progressAsPercentage);
		averageSpeedText = (TextView) findViewById(R.id.progressAverageSpeed);
		timeRemainingText = (TextView) findViewById(R.id.progressTimeRemaining);
		dashboardView = findViewById(R.id.downloaderDashboard);
		cellularApprovalView = findViewById(R.id.approveCellular);
		pauseButton = (Button) findViewById(R.id.pauseButton);
		wifiSettingsButton = (Button) findViewById(R.id.wifiSettingsButton);

		pauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the button shows paused it calls c, and otherwise b. It then flips the flag
				// and the label. With no service yet, only the label changes.
				if (paused) {
					if (null != downloaderClient) {
						downloaderClient.c();
					}
				} else {
					if (null != downloaderClient) {
						downloaderClient.b();
					}
				}
				setPausedState(!paused);
			}
		});
		wifiSettingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the system Wi-Fi settings and leaves the download as it is.
				startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
			}
		});

		Button resumeOnCell = (Button) findViewById(R.id.resumeOverCellular);
		resumeOnCell.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The panel starts hidden and shows only on the cellular states, which
						// come once onServiceConnected has run.
						downloaderClient.setDownloadFlags(1);// 셀룰러
						// The panel is hidden at once. The next callback for state 8 or 9 can show
						// it again.
						downloaderClient.c(); // DownLoad
						cellularApprovalView.setVisibility(View.GONE);
					}
				});
	}

	private static final float PROGRESS_EPSILON = 0.005f;


	@Override
	public final void onDownloadProgress(DownloadProgressInfo progress) {
		Log.e(TAG,"onDownloadProgress()");
		averageSpeedText.setText(getString(R.string.kilobytes_per_second,
				Helpers.getSpeedString(progress.d)));
		timeRemainingText.setText(getString(R.string.time_remaining,
				Helpers.getTimeRemaining(progress.c)));

		// Shifting right by 8 divides by 256 so byte counts fit an int bar. For example, a =
		// 1,048,576 and b = 262,144 give a max of 4096 and a progress of 1024.
		progressBar.setMax((int) (progress.a >> 8));
		progressBar.setProgress((int) (progress.b >> 8));
		// This line uses the unshifted values and multiplies first, so integer division keeps
		// precision: 262,144 × 100 / 1,048,576 = 25%.
		percentageText.setText(Long.toString(progress.b * 100 / progress.a) + "%");
		fractionText.setText(Helpers.getDownloadProgressString(progress.b, progress.a));
	}

	/**
	 * Holds the last state written to statusText. It starts at 0, so a first state of 0 leaves the
	 * text unset.
	 */
	private int mState;

	private boolean paused;

	// 사용 안함
	private void setStatusText(int stringId) {
		if(mState!= stringId)
		{
			mState = stringId;
			statusText.setText(Helpers.getDownloaderStringResourceIDFromState(stringId));		
		}
	}

	/**
	 * Keeps the field and the label in step: paused shows the resume text, and running shows the
	 * pause text.
	 */
	private void setPausedState(boolean paused) {
		this.paused = paused;
		int stringResourceID = paused ? R.string.text_button_resume :
			R.string.text_button_pause;
		pauseButton.setText(stringResourceID);
	}

	@Override
	public final void onDownloadStateChanged(int newState) {
		Log.e(TAG,"onDownloadStateChanged()");
		// A repeated state skips the text update but still goes through the switch below.
		if(mState!= newState)
		{
			mState = newState;
			statusText.setText(Helpers.getDownloaderStringResourceIDFromState(newState));
		}
	

		boolean showDashboard = true;
		boolean showCellularMessage = false;
		// This local shadows the field. setPausedState at the end writes the field.
		boolean paused;
		boolean indeterminate;
		switch (newState) {
		case	1	:
		case	2	:
		case	3	:
			indeterminate = true;
			paused = false;
			break;
		case	4	:
			indeterminate = false;
			paused = false;
			break;
		// State 5 returns before the visibility and pause updates, so the screen keeps its last
		// look until MainActivity opens.
		case	5	:
			// download finished: go on to the main screen
			startDownloadTask();
			return;
		case	7	:
			indeterminate = false;
			paused = true;
			break;
		// Only these two states show the cellular approval panel, and they hide the dashboard.
		case	8	:
		case	9	:
			showDashboard = false;
			paused = true;
			indeterminate = false;
			showCellularMessage = true;
			break;
		case	12	:
		case	14	:
			indeterminate = false;
			paused = true;
			break;
		case	15	:
		case	16	:
		case	18	:
		case	19	:
			showDashboard = false;
			paused = true;
			indeterminate = false;
			break;
		// Any state not listed leaves the dashboard visible, with an indeterminate bar and the
		// button in its paused form.
		default:
			paused = true;
			indeterminate = true;
		}

		int newDashboardVisibility = showDashboard ? View.VISIBLE : View.GONE;
		// Visibility is set only when it changes.
		if (dashboardView.getVisibility() != newDashboardVisibility) {
			dashboardView.setVisibility(newDashboardVisibility);
		}
		int cellularMessageVisibility = showCellularMessage ? View.VISIBLE : View.GONE;
		if (cellularApprovalView.getVisibility() != cellularMessageVisibility) {
			cellularApprovalView.setVisibility(cellularMessageVisibility);
		}

		progressBar.setIndeterminate(indeterminate);
		setPausedState(paused);
	}
	
	@Override
	public final void onServiceConnected(Messenger m) {
	    Log.e(TAG,"onServiceConnected()");
		// downloaderClient is null until this line. The proxy then receives the Messenger of the
		// stub that is current at this moment.
		downloaderClient = com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller.CreateProxy(m);
		downloaderClient.onClientUpdated(downloaderStub.getMessenger());
	}

	/**
	 * Repeats the launch sequence from onCreate with the same intent, flags and handling of the
	 * start result.
	 */
	private void startDownloadService()
	{

        Intent launchIntent = this.getIntent();
        Intent intentToLaunchThisActivityFromNotification = new Intent(this, this.getClass());

        intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());

        if (launchIntent.getCategories() != null) {
            for (String category : launchIntent.getCategories()) {
                intentToLaunchThisActivityFromNotification.addCategory(category);
            }
        }

        // Build PendingIntent used to open this activity from
        // Notification
        PendingIntent pendingIntent =
                PendingIntent.getActivity(
                        this,
                        0,
                        intentToLaunchThisActivityFromNotification,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        // Request to start the download
        int startResult;
        try {
			startResult = DownloaderService.startDownloadServiceIfRequired(this, pendingIntent,
			        ExpansionFileDownloaderService.class);
            if (startResult != 0) {
            	setupViews();
            }
		} catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Cannot find own package! MAYDAY!");
            e.printStackTrace();
		}

	}
	
}
