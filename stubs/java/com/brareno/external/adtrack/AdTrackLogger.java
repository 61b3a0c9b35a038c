// Stands for the ad network's install tracker: it notes the install of an ad app id once on this device and sends nothing.
package com.brareno.external.adtrack;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

public class AdTrackLogger {
    private static final String PREFS_NAME = "adtrack";

    private final String appId;

    public AdTrackLogger(String appId) {
        this.appId = appId;
    }

    /**
     * Returns true the first time an install is logged for this app id, false after that.
     */
    public boolean logInstall(Context context) throws IOException {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String key = "install_" + appId;
        if (prefs.getBoolean(key, false)) {
            return false;
        }
        prefs.edit().putBoolean(key, true).commit();
        return true;
    }
}
