/*
 * Application subclass that, when the process starts, reads per-device defaults, records the
 * expected expansion file paths and deletes every other file under the expansion save directory.
 * User options are kept as ints in one private SharedPreferences file. Each setter commits a value
 * and each getter reads it back, falling back to a fixed default or to the per-model default from
 * the raw env resource. A handler shows power-saving and haptic toasts when it receives message 0.
 */
package com.zalvenix.ray;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.google.android.vending.expansion.downloader.Helpers;
import com.zalvenix.ray.google.R;
import com.brareno.core.LogLevel;
import com.brareno.core.PPConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;

public class DMRApplication extends Application {
    /**
     * Name of the private SharedPreferences file; the constants after it are int keys inside that
     * file.
     */
    public static final String PREF_USER_OPTION = "UserOption";
    public static final String PREF_USER_RESOLUTION = "UserResolution";
    public static final String PREF_USER_SYNC_VALUE = "UserSyncValue";
    public static final String PREF_USER_LIVE_MODE = "UserLiveMode";
    public static final String PREF_USER_VIBRATION = "UserVibration";
    public static final String PREF_USER_KEY_VOLUME = "UserKeyVolume";
    public static final String PREF_USER_KEY_FULL_SCREEN = "UserKeyFullScreen";
    
    // brareno infomation.
    public static final String APP_CODE = "YOUR_PPLUS_APP_CODE";
    public static final int MAIN_CODE = 142;
    public static final int SUB_CODE = 142;
    /**
     * Set in onCreate to "/Android/data/" plus the package name and a trailing slash; it stays
     * empty until then.
     */
    public static String obbDirectory = "";
    
    /**
     * Fixed at GOOGLEPLAY, so getStoreUrl always takes its first branch.
     */
    public static final PPConfig.PG store = PPConfig.PG.GOOGLEPLAY;
    public static final LogLevel logLevel = LogLevel.ERROR;
    public static final PPConfig.ApiServer apiServer = PPConfig.ApiServer.REAL;
    
    /**
     * Per-model defaults; loadEnvironment overwrites all three when an env entry names this model,
     * otherwise they stay true, 0 and 0.
     */
    private boolean highResolutionDefault = true;
    private int syncValueDefault = 0;
    private int powerSaving = 0;
    
    /**
     * Walks strPath recursively and deletes every file except those whose absolute path equals
     * MainActivity.mainObbPath or MainActivity.patchObbPath, or either with ".tmp" appended.
     * Directories are kept. Those two fields must hold full paths; any other form lets the file be
     * deleted.
     */
    private void removeOtherObbFiles(String strPath)
    {
    	Log.e("RemoveOtherObbFiles", strPath);
    	File f = new File(strPath);
    	if(!f.exists())
	    {
    		Log.e("RemoveOtherObbFiles", "Folder no exist");
    		return;
	    }
    	
    	// remove old obb file
    	File[] fs = f.listFiles();
    	// An empty folder logs and returns, leaving nothing to delete.
    	if(fs.length<=0)
    	{
    		Log.e("RemoveOtherObbFiles", "fs.length <= 0");
    		return;
    	}
    	
    	for(int index=0; index<fs.length;index++)
    	{
    		if(fs[index].isDirectory())
    		{
    			removeOtherObbFiles(fs[index].getPath());
    		}
    		else
    		{
    			// This is an exact string comparison, so a file survives only if its absolute path
    			// equals one of the four kept paths; subfolders are walked but never deleted
    			// themselves.
    			if(fs[index].getAbsolutePath().equals(MainActivity.mainObbPath) || fs[index].getAbsolutePath().equals(MainActivity.mainObbPath+".tmp") || fs[index].getAbsolutePath().equals(MainActivity.patchObbPath) || fs[index].getAbsolutePath().equals(MainActivity.patchObbPath+".tmp"))
				{
    				Log.e("RemoveOtherObbFiles", "List = " + fs[index].getName());
				}
    			else
    			{
	        		if(fs[index].delete())
	        			Log.e("RemoveOtherObbFiles", "Remove Success= " + fs[index].getName());
	        		else
	        			Log.e("RemoveOtherObbFiles", "Remove Fail = " + fs[index].getName());
    			}
    		}
    	}
    }
    
    private void savePreference(String key, int value) 
    {
        SharedPreferences pref = getSharedPreferences(PREF_USER_OPTION,MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(key, value);
        // commit writes to disk before returning; its success result is ignored.
        edit.commit();
    }

    private int loadPreference(String key, int defValue) 
    {
        SharedPreferences pref = getSharedPreferences(PREF_USER_OPTION,MODE_PRIVATE);
        // Returns defValue when the key was never saved.
        return pref.getInt(key, defValue);
    }
    
    private void showPowerSavingMessage() 
    {
        if (powerSaving != 0)
            Toast.makeText(getApplicationContext(), R.string.text_Msg_PowerSavingMsg, Toast.LENGTH_LONG).show();
    }
    
    private void showHapticMessage() 
    {
        // A missing setting reads as 0, so the toast shows only when both vibration and haptic
        // feedback are set to a nonzero value.
        int mode = Settings.System.getInt(getContentResolver(), "vibrate_on", 0);
        int feedback = Settings.System.getInt(getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 0);

        if (mode != 0 && feedback != 0)
            Toast.makeText(getApplicationContext(), R.string.text_Msg_HapticMode, Toast.LENGTH_LONG).show();
    }
    
    private int loadResolution() 
    {
        // A stored 1 means high and 2 means low; with nothing saved, the per-model default picks
        // between them.
        return loadPreference(PREF_USER_RESOLUTION, highResolutionDefault ? 1 : 2);
    }
    
    // Reads the per-device defaults for the current model from the raw env resource.
    private void loadEnvironment() 
    {
        String name = Build.MODEL.toString();
        InputStream is = getResources().openRawResource(R.raw.env);
        String json = null;
        try 
        {
            // The buffer is sized by available(), and the bytes are turned into a string using the
            // platform default charset.
            int size = is.available();
            byte[] buffer = new byte[size];
            while( is.read(buffer) != -1);
            is.close();
            json = new String(buffer);
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
        }
        
        try 
        {
            // Expects an array of arrays shaped [model, highRes, sync, powerSaving], and the first
            // entry whose model equals Build.MODEL wins. For example, ["X",1,3,0] on model X gives
            // high resolution, a sync default of 3 and no power-saving toast.
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) 
            {
                JSONArray iter = array.getJSONArray(i);
                if (name.equals(iter.getString(0)))
                {
                    highResolutionDefault = (iter.getInt(1) == 1);
                    syncValueDefault = iter.getInt(2);
                    powerSaving = iter.getInt(3);
                    break;
                }
            }
        } 
        catch (JSONException e) 
        { 
            e.printStackTrace();
        }
    }
    
    public final int getSyncValue()
    {
        // A saved value wins; otherwise the per-model sync default applies.
        return loadPreference(PREF_USER_SYNC_VALUE, syncValueDefault);
    }
    
    /**
     * Each value goes through its own commit; the parameter order differs from the order of the
     * writes, but each value maps to its own key.
     */
    public final void saveUserOptions(int resolution, int fullScreen, int syncValue, int liveMode, int vibration, int defaultVolume)
    {
        savePreference(PREF_USER_RESOLUTION, resolution);
        savePreference(PREF_USER_SYNC_VALUE, syncValue);
        savePreference(PREF_USER_LIVE_MODE, liveMode);
        savePreference(PREF_USER_VIBRATION, vibration);
        savePreference(PREF_USER_KEY_VOLUME, defaultVolume);
        savePreference(PREF_USER_KEY_FULL_SCREEN, fullScreen);
    }

    public final boolean isLiveMode()
    {
        // Defaults to on, and any stored value other than 1 counts as off; vibration and full
        // screen behave the same way.
        return loadPreference(PREF_USER_LIVE_MODE, 1) == 1;
    }
        
    public final boolean isVibrationEnabled()
    {
        return loadPreference(PREF_USER_VIBRATION, 1) == 1;
    }

    public final int getKeyVolume()
    {
        // Key volume defaults to 75 when it was never saved.
        return loadPreference(PREF_USER_KEY_VOLUME, 75);
    }
    
    public final boolean isKeyFullScreen()
    {
        return loadPreference(PREF_USER_KEY_FULL_SCREEN, 1) == 1;
    }
    
    public final boolean isHighResolution() 
    {
        return loadResolution() == 1;
    }
        
    public final boolean getHighResolutionDefault()
    {
        return highResolutionDefault;
    }

    public final int getSyncValueDefault()
    {
        return syncValueDefault;
    }
    
    public final String getStoreUrl() {
        if (store == PPConfig.PG.GOOGLEPLAY) {
            return "market://market.android.com/details?id=" + getPackageName();
        } else if (store == PPConfig.PG.TSTORE) {
            return "http://shortlink.example/tstore";
        } else {
            return "";
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();


        obbDirectory = "/Android/data/" + getPackageName()+"/"; 
        
        // Runs in Application.onCreate, before any activity is created, so the per-model defaults
        // are in place before options are read.
        loadEnvironment();
        
        // The main file's path goes into MainActivity.mainObbPath and the other into patchObbPath.
        // These form the keep list for removeOtherObbFiles, so this loop must run first.
        for (StartActivity.ExpansionFileInfo xf : StartActivity.expansionFiles)
        {
        	// Builds the expansion file name from the main flag and version, then
        	// generateSaveFileName turns it into a full path in the save directory.
        	String fileName = Helpers.getExpansionAPKFileName(this, xf.isMainFile, xf.fileVersion);
            fileName = Helpers.generateSaveFileName(this, fileName);

            if(xf.isMainFile)
            	MainActivity.mainObbPath = fileName;
            else
            	MainActivity.patchObbPath = fileName;
        }
        // Deletes everything in the save directory except the main and patch files and their .tmp
        // versions.
        removeOtherObbFiles(Helpers.getSaveFilePath(this));
    }

    public Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
            // Message 0 shows both toasts; any other message is ignored.
            case 0:
                showPowerSavingMessage();
                showHapticMessage();
                break;
            default:
                break;
            }
        }
    };
}
