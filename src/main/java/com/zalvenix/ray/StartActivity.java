/*
 * Acts as the launch gate. onCreate checks external storage and the working folder, then starts
 * MainActivity when both expansion files are present, or otherwise opens the file-server download
 * screen. The activity finishes itself on every path. The expansion list holds one main entry and
 * one patch entry with the same version. A license-check path also exists, and each of its
 * callbacks leads to the file-server download screen.
 */
package com.zalvenix.ray;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.google.android.vending.expansion.downloader.Helpers;
import com.zalvenix.ray.support.DownloadFileserverActivity;
import com.zalvenix.ray.support.DownloadGoogleActivity;

import java.io.File;

public class StartActivity extends Activity {
	
	private static final String TAG = "StartActivity";
	
	/**
	 * Set in onCreate and used to read the high-resolution setting passed on to MainActivity.
	 */
	DMRApplication app = null;
	
	private boolean licenseAllowed = false;
	private LicenseChecker licenseChecker;
	private LicenseCheckerCallback licenseCallback;
	
	static void logError( String msg) {
		Log.e(TAG, msg);
	}
	
	/**
	 * expansionFilesExist stops at the first missing file, so the main entry is checked and logged
	 * before the patch entry.
	 */
	public static final ExpansionFileInfo[] expansionFiles = new ExpansionFileInfo[]{
        new ExpansionFileInfo(true),
        new ExpansionFileInfo(false)
    };
	public static final class ExpansionFileInfo{
		public final boolean isMainFile;
		public int fileVersion;
	
		ExpansionFileInfo(boolean is){
		    isMainFile = is;
		    fileVersion = 142;
		}
    }    

	private boolean expansionFilesExist(){
	    for (ExpansionFileInfo xf : expansionFiles) {
	        String fileName = Helpers.getExpansionAPKFileName(this, xf.isMainFile, xf.fileVersion);
	        if (!Helpers.doesFileExist(this, fileName, false)) {
	            Log.e(TAG, Helpers.generateSaveFileName(this, fileName)+" not found!");
	            return false;
	        }
	    }
		return true;
	}
	
	private void openFileserverAndFinish(){		
		Intent openFileserverIntent = new Intent(this, DownloadFileserverActivity.class);
		// CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target in the task instead
		// of stacking a new one.
		openFileserverIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(openFileserverIntent);
		// Finishing removes this activity, so it is not left beneath the download screen.
		finish();
	}
	
	private void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        app = (DMRApplication) getApplication();
        
        // On failure the toast has already been shown, and the activity simply closes without
        // starting anything.
        boolean ok = ensureWorkingFolder();
        if ( !ok ){
        	finish();
        }else{
        	if (expansionFilesExist()) {
	        	boolean highResolution = app.isHighResolution();
	        	runLaunchTask(highResolution);
	        	// finish runs right after the task is scheduled; onPostExecute still uses
	        	// StartActivity.this as the Context for launching MainActivity.
	        	finish();
	        	logError("expansionFilesDelivered() rungame");
        	} else {
        		openFileserverAndFinish();
	        }
        }
    }        
	
	private void startGoogleDownload(){		
        Intent downloadIntent = new Intent(this,  DownloadGoogleActivity.class);
        downloadIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(downloadIntent);
	}
	
	private void startFileserverDownload(){        
        Intent downloadIntent = new Intent(this,  DownloadFileserverActivity.class);
        downloadIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(downloadIntent);
	}
		
	
	private boolean ensureWorkingFolder() {
		boolean ok = true;
		if( Environment.getExternalStorageDirectory() == null ){
			showToast("Sorry DMRay Application Need SDCard!");
			ok = false;
		}else{
			// mkdir creates only the last path component, so the parent directory of the data path
			// must already exist.
			File dir = new File(MainActivity.getExternalDataPath());
			if (!dir.exists()) {		
				if( !dir.mkdir() ){
					showToast("Sorry Make Working Folder Error!");
					ok = false;
				}
			}
		}
		return ok;	
	}
	
	private void initLicenseCheck(){
		String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		licenseCallback = new LicenseResultListener();
		licenseChecker = new LicenseChecker(this, new ServerManagedPolicy(this, new AESObfuscator(MainActivity.SALT, getPackageName(), deviceId)), MainActivity.licenseKey);
		licenseChecker.checkAccess(licenseCallback);
	}
	private final class LicenseResultListener implements LicenseCheckerCallback {
		
		@Override
		public void a() {
			// Each of the three callbacks records an outcome in licenseAllowed and then continues
			// to the same download screen.
			licenseAllowed = true;			
			logError("allow");
			openFileserverAndFinish();
		}

		@Override
		public void a(int reason) {
			licenseAllowed = false;
			logError("dontAllow");
			openFileserverAndFinish();
		}

		@Override
		public void b() {
			licenseAllowed = false;
			logError("applicationError");
			openFileserverAndFinish();
		}
	}

	private void runLaunchTask(boolean highResolution)
	{
	    // The background step only returns its argument. The flag then reaches onPostExecute on
	    // the main thread, which adds it as the "isHighResolution" extra. For example,
	    // app.isHighResolution() true gives MainActivity an extra of true.
	    new AsyncTask<Boolean, Void, Boolean>() {
	        private Boolean firstArgument(Boolean... bs) {
				return bs[0];
	        }

			@Override
			protected final Boolean doInBackground(Boolean... params) {
				return firstArgument(params);
			}

			@Override
	        protected final void onPostExecute(final Boolean b)
	        {   
	    		Intent launchIntent = new Intent(StartActivity.this, MainActivity.class);
	    		launchIntent.putExtra("isHighResolution", b);
	    		launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
	                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    		startActivity(launchIntent);
	            super.onPostExecute(b);
	        }
	    }.execute(new Boolean[]{ Boolean.valueOf(highResolution)});
	}	
}
