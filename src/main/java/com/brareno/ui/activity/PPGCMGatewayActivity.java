/*
 * Handles a push message passed in as intent extras: a message type, title, content and an
 * optional URL or package name. Started from a notification tap (gcm_noti), it runs the type's
 * action at once and finishes; started with gcm_gcm, it shows a portrait popup, wakes the screen,
 * disables the keyguard and waits for a button. Any other start, or an intent without extras,
 * finishes right away. releaseAndFinish is the shared exit that drops the wake lock and re-enables
 * the keyguard, while onStart and onStop switch the keyguard off and on as the popup comes and
 * goes.
 */
package com.brareno.ui.activity;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brareno.core.LogLevel;
import com.brareno.core.internal.PPCore;
import com.brareno.ui.R;
import com.brareno.ui.internal.ResourceUtil;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;

/* GCM Message 처리를 위한 Activity */
public class PPGCMGatewayActivity extends Activity {

	/**
	 * Set only by wakeUpDevice, so it stays null on notification-tap runs, which releaseAndFinish
	 * checks for.
	 */
	private PowerManager.WakeLock mWakeLock = null;
	private final static String WAKE_LOCK_TAG = "PPLUS_GCM";
	private KeyguardManager.KeyguardLock mKeyguardLock = null;
	private String strTitle = null;
	private String strContent = null;
	private String strUrl = null;
	private MSGTYPE msgType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ResourceUtil is initialised here on demand when it has no resources yet.
		if(ResourceUtil.getResources() == null) {
			ResourceUtil.init(getApplicationContext());
		}
		// Window features must be requested before setContentView in setupView, so the no-title
		// and fullscreen flags are set first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		Intent i = this.getIntent();
		Bundle b = i.getExtras();
		if (b == null) {
			Utility.Log.error("pplus", "message is malformed.");
			releaseAndFinish();
			return;
		}
		// gcm_type holds the MSGTYPE value itself, read back by a cast.
		msgType = (MSGTYPE) b.get("gcm_type");
		strTitle = this.getIntent().getExtras().getString("gcm_title");
		strContent = this.getIntent().getExtras().getString("gcm_content");
		// strUrl stays null unless gcm_url is non-empty, so later checks only need
		// TextUtils.isEmpty.
		if (!TextUtils.isEmpty(this.getIntent().getExtras().getString("gcm_url"))) {
			strUrl = this.getIntent().getExtras().getString("gcm_url");
		}

		if (PPCore.isLoggable(LogLevel.DEBUG)) {
			Log.d("pplus", "msgType: " + msgType.name());
			Log.d("pplus", "strTitle: " + strTitle);
			Log.d("pplus", "strContent: " + strContent);
			if (!TextUtils.isEmpty(strUrl)) Log.d("pplus", "strUrl: " + strUrl);
		}

		// A tap on the notification (gcm_noti) runs the action and finishes. A message that came
		// with the screen off (gcm_gcm) shows the popup, which finishes on its own buttons.
		final boolean hasNotiTag = i.getBooleanExtra("gcm_noti", false);
		if (hasNotiTag) {
			handleMessageAction();
		} else if (i.getBooleanExtra("gcm_gcm", false)) {
			setupView(this);
			return;
		}

		// Reached after the notification action, or when neither flag is set.
		releaseAndFinish();
	}

	private void handleMessageAction() {
		// AD opens strUrl in a viewer, GAME launches the package named by strUrl when it is
		// installed and this app otherwise, and GIFT always launches this app.
		if (msgType == MSGTYPE.AD) {

			if (TextUtils.isEmpty(strUrl)) {
				Log.v("pplus", "GCM: URL is null ");
			} else {
				openUrl(this, strUrl);
			}

		} else if (msgType == MSGTYPE.GAME) {

			PackageManager pacMgr = getApplication().getPackageManager();
			if (TextUtils.isEmpty(strUrl) || !UIHelper.isAppInstalled(this, strUrl)) {
				// For GAME messages the URL field holds a package name, passed to
				// getLaunchIntentForPackage just like this app's own package.
				startActivity(pacMgr.getLaunchIntentForPackage(getApplicationContext().getPackageName()));
			} else {
				startActivity(pacMgr.getLaunchIntentForPackage(strUrl));
			}

		} else if (msgType == MSGTYPE.GIFT) {

			PackageManager pacMgr = getApplication().getPackageManager();
			startActivity(pacMgr.getLaunchIntentForPackage(getApplicationContext().getPackageName()));
		}
	}

	private void setupView(Context context) {
		setContentView(R.layout.ad);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		((TextView)findViewById(R.id.dx)).setText(strTitle);
		((TextView)findViewById(R.id.du)).setText(strContent);

		ImageView imageView = (ImageView)findViewById(R.id.dv);
		int resourceId = context.getResources()
				.getIdentifier("gcm_game_icon", "drawable", context.getPackageName());
		// getIdentifier returns 0 when the host app has no drawable named gcm_game_icon; the miss
		// is only logged.
		if (resourceId == 0) {
			Log.v("pplus", "GCM: can't find \"gcm_game_icon\" ");
		}
		imageView.setImageResource(resourceId);
		if (context.getPackageName().contains("london2012")) {
			((ImageView)findViewById(R.id.dr)).setVisibility(View.GONE);
		}
		((Button)findViewById(R.id.ds)).setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				// The close button goes through onBackPressed, which sends the user to the home
				// screen and releases the locks.
				onBackPressed();
			}
		});

		Button button = (Button)findViewById(R.id.dt);

		if (MSGTYPE.GIFT == msgType) {
			button.setText(R.string.S);
		}

		button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				// The action button removes the notification named by gcm_noti_id, runs the same
				// action a notification tap would, then releases the locks.
				UIHelper.cancelNotificationTagged(PPGCMGatewayActivity.this, getIntent().getExtras().getString("gcm_noti_id"));
				handleMessageAction();
				releaseAndFinish();
			}
		});
		wakeUpDevice(context);
	}

	private void wakeUpDevice(Context context) {
		if (PPCore.isLoggable(LogLevel.DEBUG)) { 
			Log.v("pplus", "GCM: Wake Up Device");
		}
		// Without the WAKE_LOCK permission the popup still shows, but the screen is not woken and
		// the keyguard stays on.
		if (UIHelper.hasPermission(context, "android.permission.WAKE_LOCK")) {
			mKeyguardLock = ((KeyguardManager) context.getSystemService("keyguard")).newKeyguardLock(WAKE_LOCK_TAG);
			mKeyguardLock.disableKeyguard();
			mWakeLock = ((PowerManager) context.getSystemService("power")).newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
					WAKE_LOCK_TAG);
			// The wake lock times out after 10000 ms (10 seconds) even if releaseAndFinish never
			// runs.
			mWakeLock.acquire(10000);
		} else {
			Log.v("pplus", "GCM: check 'WAKE_LOCK' permission on AndroidManifest.xml");
		}
	}

	private void openUrl(Context context, String strUrl) {

		// Null or blank URLs are ignored; finish here runs only when a viewer was started, and
		// both callers still call releaseAndFinish afterwards.
		if (strUrl != null && strUrl.trim().length() > 0) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setData(Uri.parse(strUrl));
				context.startActivity(intent);
				finish();
			} catch (ActivityNotFoundException e) {
				// With no app able to view the URI, the exception is logged and the message is
				// dropped.
				Log.e("pplus", "Intent.ActionView can't address ... " + strUrl, e);
			}
		}
	}

	private void releaseAndFinish() {
		// A lock already let go by its 10-second timeout may throw on release, so the exception is
		// only logged.
		try {
			if (mWakeLock != null) {
				mWakeLock.release();
			}
		} catch (Exception e) {
			Log.v("pplus", "callFinish - mWakeLock already released..." + e.toString());
		}
		if (mKeyguardLock != null) {
			mKeyguardLock.reenableKeyguard();
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		startActivity(intent);
		this.releaseAndFinish();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Disables the keyguard again each time the popup returns to the foreground, matching the
		// re-enable in onStop.
		if (mKeyguardLock != null) {
			mKeyguardLock.disableKeyguard();
		}
	}

	@Override
	protected void onStop() {
		if (mKeyguardLock != null) {
			mKeyguardLock.reenableKeyguard();
		}
		super.onStop();
	}

	/**
	 * Each type selects a branch in handleMessageAction, and GIFT also changes the popup's action
	 * button text.
	 */
	public enum MSGTYPE {
		AD, GAME, GIFT
	}
}
