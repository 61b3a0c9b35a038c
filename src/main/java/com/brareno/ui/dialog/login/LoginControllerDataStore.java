/*
 * Holds login-flow data in static fields shared by the whole process: the player's app list and
 * the first-run member details. Values stay until clear() runs, and
 * MembershipProcessController.finish calls it, so every controller that finishes wipes them.
 */
package com.brareno.ui.dialog.login;

import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.brareno.core.internal.model.App;
import com.brareno.core.internal.util.Util;

import java.util.ArrayList;
import java.util.List;

public class LoginControllerDataStore {
    private static ArrayList<App> apps = null;
    private static FirstRunMemberInfo firstRunInfo = null;

    private LoginControllerDataStore() {
        // no instance
    }

    public static void clear() {
        apps = null;
        firstRunInfo = null;
    }

    /**
     * A null string leaves the current list untouched. A parse failure is only logged and also
     * leaves the list untouched.
     */
    public static void loadAppsFromJson(String appsJson) {
        if (appsJson != null) {
            try {
                apps = Util.getGson().fromJson(appsJson, new TypeToken<ArrayList<App>>(){}.getType());
            } catch (Throwable e) {
                Log.w("pplus", "parse json string of player's app failed", e);
            }
        }
    }

    public static void setFirstRunMemberInfo(String email, String regPath, String regNo) {
        firstRunInfo = new FirstRunMemberInfo(email, regPath, regNo);
    }

    public static void setApps(List<App> apps) {
        // Stores a copy, so later changes to the caller's list don't reach it; getApps, however,
        // hands out the stored list itself.
        LoginControllerDataStore.apps = apps == null ? null : new ArrayList<App>(apps);
    }

    public static ArrayList<App> getApps() {
        return apps;
    }

    public static FirstRunMemberInfo getFirstRunMemberInfo() {
        return firstRunInfo;
    }
}
