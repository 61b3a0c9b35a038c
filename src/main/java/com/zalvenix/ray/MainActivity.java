/*
 * Hosts the game: onCreate builds a RelativeLayout holding a centred GameView, covers it with a
 * white overlay, starts the native game through Natives and prepares the dialogs, wait popup and
 * progress bar. Other threads, including callers through Natives.SetMain, change the UI only by
 * sending messages to the Handler fields, which act on the thread each handler was created on.
 * Much state is static (gameView, overlayView, touchTracker, waitPopup, progressBar) and is set in
 * onCreate, so the static methods and handlers assume onCreate has already run. Lifecycle, Back
 * key and incoming-call events are passed to the native side as pause, show and calling-state
 * flags, and a network listener keeps networkConnected current.
 */
package com.zalvenix.ray;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewManager;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.zalvenix.ray.google.R;

public class MainActivity extends Activity  {
	public static final String TAG		= "Djmax Ray";
	
	private LicenseCheckerCallback licenseCheckerCallback;
    private LicenseChecker licenseChecker;
    private Handler licenseHandler;
    private Vibrator vibrator;
    /**
     * Static and created in onCreate, so resetTouchTracker and onTouchEvent need onCreate to have
     * run first.
     */
    private static TouchTracker touchTracker;
    
    AlertDialog exitDialog=null;
    AlertDialog joinMemberDialog=null;
    AlertDialog extraDialog=null;
    AlertDialog reviewDialog=null;
       
	public static String versionName;			// Version
	
	/**
	 * Passed as the public key to LicenseChecker in startLicenseCheck.
	 */
	public static String licenseKey = ""; // 임시 LicenseKey
	public static final byte[] SALT = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }; 
	public static DMRApplication application = null;							
	
	public  static int    language = 1; // Language	
	public  static boolean   isHighResolution = false; // isHighResolution   
	
	private static GameView gameView	= null;
	
	public static View overlayView = null;
	
	private static RelativeLayout.LayoutParams progressBarParams = null;
	public static String mainObbPath;
	
	public static String patchObbPath;
	
	// 통신 체크 로직
	public  static boolean networkConnected  = true;
	
	/**
	 * This handler is bound to the looper of the thread that loads the class, so removeOverlay can
	 * be called from any thread while the view is removed there. overlayView must already be
	 * attached, because getParent() is dereferenced.
	 */
	static Handler removeOverlayHandler = new Handler()
	{
        public final void handleMessage(Message msg)
        {
           ( (ViewManager)overlayView.getParent()).removeView(overlayView);
        } 
	};

	static
	{
		System.loadLibrary("DMR");
	}
	// BrareNo Button View
	static PopupWindow waitPopup;
	static ProgressBar progressBar;
	
    /**
     * Message protocol: what 1 shows the wait popup over gameView unless it is already showing.
     * What 2 with arg1 attaches the progress bar on the first call and afterwards sets its value,
     * which is a percent because max is 100. Any other what dismisses the popup and detaches the
     * bar.
     */
    public Handler progressHandler	= new Handler()
	{
        public final void handleMessage(Message msg)
        {
        	if(msg.what == 1) // Show
        	{
        		if(waitPopup.isShowing() == false)
        			waitPopup.showAtLocation(gameView, Gravity.CENTER, 0, 0);
        	}
        	else if(msg.what == 2) // Set Value
        	{        		        	
        		// The first value message only attaches the bar and does not set arg1. Later
        		// messages update the bar that is now attached.
        		if(progressBar.getParent() == null)        			      			
        			rootLayout.addView(progressBar, progressBarParams);        		
        		else        		
        			progressBar.setProgress(msg.arg1);
        	}
        	else
        	{
        		if(waitPopup.isShowing())
        		{
        			waitPopup.dismiss();        					
        		}
        		
        		rootLayout.removeView(progressBar);        		
        	}
        }
	};

	public Handler aspectHandler = new Handler()
	{
		public final void handleMessage(Message msg)
		{
			// A what of 1 fills the screen. Any other value keeps the 3:2 aspect ratio and shows a
			// warning toast.
			if(msg.what == 1)
			{
				setFullScreen(true);
			}
			else
			{
				setFullScreen(false);
			}
		}
	};	
	
	// NetworkState
	private DMRNetworkState networkState 			= null;	
	RelativeLayout rootLayout 					= null;
	RelativeLayout.LayoutParams gameViewParams 		= null;		
	
	/**
	 * Reacts only to CALL_STATE_RINGING. Idle and off-hook states change nothing here, and the
	 * calling flag is cleared again in onResume.
	 */
	public final class CallStateListener extends PhoneStateListener
	{
	      public final void onCallStateChanged(final int state, final String incomingNumber)
	      {
	         if(state == TelephonyManager.CALL_STATE_RINGING)
	         {
	            Natives.NativeSetCallingState(true); // 수신 전화
	            Natives.NativeSetPause(true);
	         }
	      }
	}
	
	/**
	 * Does nothing unless both rootLayout and gameView exist. GameView.fullScreen is a static
	 * flag, so it is set before the layout pass that reads it.
	 */
	private void setFullScreen(final boolean fullScreen)
	{
		if(rootLayout != null)
		{
			if(gameView != null)
			{
				GameView.fullScreen = fullScreen;				
				// Re-applying the same params forces a new layout pass, so GameView is measured
				// again with the changed fullScreen flag.
				rootLayout.updateViewLayout(gameView,gameViewParams);
				if(!fullScreen)
				{
				Toast.makeText(this.getApplicationContext(),R.string.text_Msg_NormalScreenWaring,Toast.LENGTH_SHORT).show();
				}
			}
		}
	}	
	
	private static void logError(String message)
	{
		Log.e(TAG, message);
	}
	
	public static int getLanguage()
	{
		return language;	
	}
	
	
	public static void resetTouchTracker()
	{
		// Throws if called before onCreate has created touchTracker.
		touchTracker.reset();
	}
	
	public static void removeOverlay()
	{
		removeOverlayHandler.sendEmptyMessage(0);
	}

	public static String getExternalDataPath()
	{
		// obbDirectory is appended with no separator, so it must begin with one.
		return Environment.getExternalStorageDirectory().toString() + DMRApplication.obbDirectory;
	}

	private final class LicenseResultListener implements LicenseCheckerCallback
	{

		public final void a() // ALLOWED - 허용
		{
			if(MainActivity.this.isFinishing())
			{				
				return;
			}
		}

		/**
		 * When the activity is not already finishing, logs the denial and closes the activity. a()
		 * and b() only return.
		 */
		public final void a(int reason) // DENIED - 거부
		{
			if(!MainActivity.this.isFinishing())
			{
				Activity activity =MainActivity.this;
				logError("dontAllow");
				MainActivity.this.finish();				
			}
		}

		public final void b() 
		{
			if(MainActivity.this.isFinishing())
			{				
				return;
			}			
		}
	}
	
	private void checkAccounts() // 계정 여부 파악한다
	{
		// finish() only schedules the close, so the rest of onCreate still runs after this toast.
		if(AccountManager.get(this).getAccounts().length <= 0)
		{
			Toast.makeText(this.getApplicationContext(),R.string.text_Msg_Account_Error,Toast.LENGTH_LONG).show();
			finish();				
		}		
	}
	
	/**
	 * Yes closes the activity. No resumes the native game, which the Back key paused before
	 * showing this dialog.
	 */
	private void createExitDialog()
	{
		exitDialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.ic_launcher)
				.setTitle(R.string.text_Msg_ExitGame_Head)
				.setMessage(R.string.text_Msg_ExitGame_Body)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
				{
					public final void onClick(DialogInterface dialog, int which)
					{
						finish();
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
				{
					public final void onClick(DialogInterface dialog, int which)
					{
						Natives.NativeSetPause(false);
					}
				}).create();		
	}
	
	private void createJoinMemberDialog()
	{
		// Not cancelable, so the dialog closes only through OK, which asks BrareNoManager to open
		// its login screen.
		joinMemberDialog = new AlertDialog.Builder(this)
		.setIcon(R.drawable.ic_launcher)
		.setTitle(com.brareno.ui.R.string.a)
		.setMessage(R.string.text_Msg_JoinMember)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			public final void onClick(DialogInterface dialog, int which)
			{
				BrareNoManager.getInstance().sendMessage(BrareNoManager.ActionId.OPEN_LOGIN.ordinal(), 0L, 0L);
			}
		})		
		.setCancelable(false).create();
	}
	
	private void createReviewDialog()
	{
		// Uses the store URL from the application. openReviewPage instead uses the review URL from
		// BrareNoManager.
		reviewDialog = new AlertDialog.Builder(this)
		.setIcon(R.drawable.ic_launcher)
		.setTitle(com.brareno.ui.R.string.a)
		.setMessage(R.string.text_Msg_Write_Review)
		.setPositiveButton(R.string.text_Msg_Write_Review_OK, new DialogInterface.OnClickListener()
		{
			public final void onClick(DialogInterface dialog, int which)
			{
				final String url = application.getStoreUrl(); // App Link
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			}
		})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		{
			public final void onClick(DialogInterface dialog, int which)
			{
				
			}
		}).create();
	}

	private void loadVersionName()
	{
		// If the package lookup fails, versionName keeps its previous value, which is null when it
		// was never set.
		try
		{
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = info.versionName;
		}
		catch(PackageManager.NameNotFoundException localNameNotFoundException)
		{
			;
		}		
	}	
	
	private void addOverlayView()
	{
		// Added with addContentView on top of rootLayout, so the opaque white view hides the game
		// until removeOverlay takes it away.
		overlayView = getLayoutInflater().inflate(R.layout.activity_main, null);
		this.addContentView(overlayView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		overlayView.setBackgroundColor(0xFFFFFFFF);
	}
	
	private void registerNetworkState()
	{
		networkState = new DMRNetworkState(this);
		networkState.setListener(networkStateListener);
		// Only Wi-Fi state broadcasts reach networkState, so networkConnected follows Wi-Fi
		// changes alone.
		registerReceiver(networkState, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
	}
	
	private void detectLanguage()
	{
		// Maps ko to 0 and ja to 2. Any other language, for example "fr", gives 1, the field's
		// default.
		String str = this.getApplicationContext().getResources().getConfiguration().locale.getLanguage();
		if (str.equals("ko")) {
			language = 0;
		} else if (str.equals("ja")) {
			language = 2; 
		} else {
			language = 1;
		}							
	}
	
	private void startLicenseCheck()
	{
		licenseHandler = new Handler();
		// The policy data is tied to SALT, the package name and this device's ANDROID_ID. The
		// result comes back on LicenseResultListener.
		String str = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		licenseCheckerCallback = new LicenseResultListener();
		licenseChecker = new LicenseChecker(
				this,
				new ServerManagedPolicy(this, new AESObfuscator(SALT,
						getPackageName(), str)), licenseKey);
		licenseChecker.checkAccess(licenseCheckerCallback);
	}

	private CallStateListener callStateListener = null;

	private void listenCallState()
	{
		// Kept in a field so onDestroy can unregister the same instance with LISTEN_NONE.
		callStateListener = new CallStateListener();
		((TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE)).listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);		
	}
	
	/**
	 * Goes through joinMemberHandler, so callers on other threads get the dialog shown on the
	 * handler's thread.
	 */
	public final void showJoinMemberDialog()   // BrareNo popup on
	{
		this.joinMemberHandler.sendEmptyMessage(0);
	}
	public final void showReviewDialog() // Write Review Popup On
	{	
		reviewHandler.sendEmptyMessage(0);
	}

	public final void vibrate()
	{
		// Vibrates for 500 ms.
		this.vibrator.vibrate(500L);
	}
	
	public final void openReviewPage() // 게임 리뷰 작성하기
	{	
		String url = BrareNoManager.getInstance().getReviewUrl();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)); 
		startActivity(intent);
	}
	
	private Handler joinMemberHandler = new Handler()
	{
		public final void handleMessage(Message msg)
		{
			// The null check covers messages that arrive before createJoinMemberDialog runs near
			// the end of onCreate.
			if(joinMemberDialog != null)
			joinMemberDialog.show();	
		}
	};

	
	private Handler reviewHandler = new Handler()
	{
		public final void handleMessage(Message msg)
		{
			if(reviewDialog != null)
			{
				reviewDialog.show();
			}
			
		}
	};
	
	/**
	 * Setup order matters. gameView joins rootLayout before setContentView, and the overlay is
	 * added afterwards so it sits on top. touchTracker is created before native creation.
	 * waitPopup, progressBar and the vibrator exist before the wait sound plays and the dialogs
	 * are built.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.checkAccounts();
		
		application = (DMRApplication) getApplication();
		// The launching intent chooses high resolution, which is false when the extra is absent.
		isHighResolution = this.getIntent().getBooleanExtra("isHighResolution", false);
		
		rootLayout = new RelativeLayout(this);
		gameViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		gameViewParams.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);				
		gameView = new GameView(this);		
		// The full-screen choice comes from the application before the view is laid out.
		// aspectHandler can change it later.
		gameView.setRenderer(new GameRenderer(), application.isKeyFullScreen());
		
		rootLayout.addView(gameView, gameViewParams);
		this.setContentView(rootLayout);
	
		this.addOverlayView();
		this.detectLanguage();
		this.loadVersionName();
		
		touchTracker = new TouchTracker();		
		
		Natives.NativeGameCreate(getAssets());
		Handler handler = new Handler();
		BrareNoManager.getInstance().init(this, handler, this);
		
		waitPopup 			= new PopupWindow(this.getLayoutInflater().inflate(R.layout.waitdlg, null), RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, true);
		// Full width and 5 pixels high, pinned to the bottom of rootLayout. It is added only when
		// the first value message arrives.
		progressBarParams 				= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, 5);
		progressBarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
		progressBar 				= new ProgressBar(this, null,android.R.attr.progressBarStyleHorizontal);

		progressBar.setMax(100);
		// Gives the native side this activity instance, so it can call the public methods such as
		// vibrate and showReviewDialog.
		Natives.SetMain(this); // Native JNI와의 의사소통을 위해 추가
		this.vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		
		Natives.PlayWakeupSound();
		
		// Dialog
		this.createExitDialog();
		createJoinMemberDialog();
		this.createReviewDialog();
		
		listenCallState();
		registerNetworkState();
	}	

	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is ever shown.
		return false;
	}

	protected void onDestroy()
	{
		// Stops call-state callbacks before the activity goes away, then resets the shared
		// MusicPlayer.
		if(callStateListener != null)
		{
			((TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE)).listen(callStateListener, PhoneStateListener.LISTEN_NONE);
			callStateListener = null;
		}
		MusicPlayer player = MusicPlayer.getInstance();
		player.reset();
		super.onDestroy();
	}	
	
	public boolean onKeyDown(final int keyCode, final KeyEvent event)
	{
		// BACK KEY
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// If NativeSetPause returns true, Back is consumed without showing the exit dialog.
			// Otherwise the game stays paused until the dialog's No button unpauses it.
			if (Natives.NativeSetPause(true)) {
				return true;
			}
			exitDialog.show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void onLowMemory()
	{
		Log.e(TAG, "##\tonLowMemory");
	}	
	
	protected void onPause()
	{
		super.onPause();
		// The screen may turn off while the activity is paused. Native play is paused and hidden
		// before gameView itself pauses.
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Natives.NativeSetPause(true);
		Natives.NativeGameViewShow(false);
		gameView.onPause();		
	}

	protected void onResume()
	{
		super.onResume();        
		// Reverses onPause in the opposite order. It also clears the calling flag set by
		// CallStateListener when a call rang.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Natives.NativeSetPause(false);
		Natives.NativeGameViewShow(true);
		gameView.onResume();
		Natives.NativeSetCallingState(false); // 수신 전화		
	}	
	
	
	
	public boolean onTouchEvent(final MotionEvent event)
	{
		boolean handled = false;

		// Touch handling is serialised on the event object while touchTracker processes it. The
		// tracker's result is returned as the handled flag.
		synchronized (event)
		{
			handled = touchTracker.onTouchEvent(event);
		}
		return handled;
	}

	DMRNetworkState.StateListener networkStateListener = new DMRNetworkState.StateListener()
	{
		public void onStateChanged(int state)
		{
			// Only WIFI_ENABLED and NETWORK_CONNECTED count as connected. Every other value clears
			// networkConnected.
			if(state == DMRNetworkState.WIFI_ENABLED || state == DMRNetworkState.NETWORK_CONNECTED)
			{
				networkConnected = true;			
			}
			else
			{
				networkConnected = false;				
			}
		}		
	};
}
