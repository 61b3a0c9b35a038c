/*
 * Registers and unregisters the app with the push service by starting the service in the gsf
 * package with explicit intents. register and unregister both attach an app PendingIntent that
 * identifies the caller, and the answers come back later as broadcasts. The registration id and
 * the retry back-off are kept in one private SharedPreferences file, and every write is committed
 * synchronously. checkManifest verifies up front that the app declares the permission and the
 * guarded receivers those answers need.
 */
package com.brareno.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Registration with the push service (GCM). The requests go to the service in the gsf package, and
 * its answers come back to GCMBroadcastReceiver as REGISTRATION broadcasts. The registration id and
 * the retry back-off are kept in this app's SharedPreferences.
 */
public final class GCMRegistrar {

    /**
     * Back-off before the first retry, in ms. GCMBroadcastReceiver doubles it after each
     * SERVICE_NOT_AVAILABLE.
     */
    public static final int DEFAULT_BACKOFF_MS = 3000;

    /**
     * Name of the private preferences file that holds only the regId and backoff entries.
     */
    private static final String PREFERENCES = "com.brareno.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_BACKOFF = "backoff";

    /**
     * Every outgoing request is pinned to this package with setPackage, so no other app's service
     * can take it.
     */
    private static final String GSF_PACKAGE = "com.google.android.gsf";
    private static final String INTENT_TO_GCM_REGISTRATION = "com.google.android.c2dm.intent.REGISTER";
    private static final String INTENT_TO_GCM_UNREGISTRATION = "com.google.android.c2dm.intent.UNREGISTER";
    private static final String INTENT_FROM_GCM_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
    /**
     * checkManifest only counts receivers that are declared with exactly this permission.
     */
    private static final String PERMISSION_GCM_INTENTS = "com.google.android.c2dm.permission.SEND";
    private static final String EXTRA_APPLICATION_PENDING_INTENT = "app";
    private static final String EXTRA_SENDER = "sender";

    private GCMRegistrar() {
    }

    /**
     * Throws IllegalStateException unless the manifest declares the permission
     * "&lt;package&gt;.permission.C2D_MESSAGE" and a receiver, guarded by the GCM send permission, for
     * both the REGISTRATION and the RECEIVE action in the package's category.
     */
    public static void checkManifest(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        String permissionName = packageName + ".permission.C2D_MESSAGE";
        try {
            // getPermissionInfo throws NameNotFoundException when the app does not declare the
            // permission, and that is turned into an IllegalStateException.
            packageManager.getPermissionInfo(permissionName, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permissionName);
        }
        PackageInfo receiversInfo;
        try {
            receiversInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_RECEIVERS);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Could not get receivers for package " + packageName);
        }
        Set<String> allowedReceivers = new HashSet<String>();
        // receivers is null when the package declares no receivers at all. The set then stays
        // empty and the check below throws.
        if (receiversInfo.receivers != null) {
            for (ActivityInfo receiver : receiversInfo.receivers) {
                if (PERMISSION_GCM_INTENTS.equals(receiver.permission)) {
                    allowedReceivers.add(receiver.name);
                }
            }
        }
        if (allowedReceivers.isEmpty()) {
            throw new IllegalStateException("No receiver allowed to receive " + PERMISSION_GCM_INTENTS);
        }
        // Both actions must resolve to a guarded receiver. For example, if the only guarded
        // receiver handles REGISTRATION but not RECEIVE, the second call throws "No receivers for
        // action com.google.android.c2dm.intent.RECEIVE".
        checkReceiver(context, allowedReceivers, INTENT_FROM_GCM_REGISTRATION);
        checkReceiver(context, allowedReceivers, INTENT_FROM_GCM_MESSAGE);
    }

    /**
     * Builds a test intent shaped like the service's broadcasts: limited to this package, with the
     * package name as category. It passes as soon as one matching receiver is in the allowed set
     * and throws if none is.
     */
    private static void checkReceiver(Context context, Set<String> allowedReceivers, String action) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        intent.addCategory(context.getPackageName());
        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        for (ResolveInfo receiver : receivers) {
            if (allowedReceivers.contains(receiver.activityInfo.name)) {
                return;
            }
        }
        throw new IllegalStateException("No receivers for action " + action);
    }

    /**
     * Asks the push service for a registration id. The answer arrives later as a REGISTRATION
     * broadcast. The back-off is left as it is (a retry calls this too); a registration that
     * succeeds starts it over.
     */
    public static void register(Context context, String... senderIds) {
        // Joins the sender ids with commas, for example ("12", "34") gives "12,34". With no ids
        // the sender extra is the empty string.
        StringBuilder senders = new StringBuilder();
        for (String senderId : senderIds) {
            if (senders.length() > 0) {
                senders.append(',');
            }
            senders.append(senderId);
        }
        Intent intent = new Intent(INTENT_TO_GCM_REGISTRATION);
        intent.setPackage(GSF_PACKAGE);
        intent.putExtra(EXTRA_APPLICATION_PENDING_INTENT, appPendingIntent(context));
        intent.putExtra(EXTRA_SENDER, senders.toString());
        // Returns at once. The outcome arrives only as a later REGISTRATION broadcast, so the id
        // cannot be read here.
        context.startService(intent);
    }

    /**
     * Asks the push service to drop this app's registration. The answer arrives later as a
     * REGISTRATION broadcast with the "unregistered" extra.
     */
    public static void unregister(Context context) {
        // The back-off is set back to the default before the request is sent, so a later register
        // retry starts from 3000 ms.
        setBackoff(context, DEFAULT_BACKOFF_MS);
        Intent intent = new Intent(INTENT_TO_GCM_UNREGISTRATION);
        intent.setPackage(GSF_PACKAGE);
        intent.putExtra(EXTRA_APPLICATION_PENDING_INTENT, appPendingIntent(context));
        context.startService(intent);
    }

    // tells the push service which app is asking
    private static PendingIntent appPendingIntent(Context context) {
        // A broadcast PendingIntent with an empty intent and request code 0, flagged immutable so
        // the receiving service cannot change it.
        return PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * "" when this app holds no registration id.
     */
    public static String getRegistrationId(Context context) {
        // Returns the empty string, never null, when nothing is stored, so callers test the length
        // rather than checking for null.
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    public static boolean isRegistered(Context context) {
        // True only for a non-empty stored id. An id stored as the empty string counts as not
        // registered.
        return getRegistrationId(context).length() > 0;
    }

    /**
     * Stores the id and returns the one stored before.
     */
    public static String setRegistrationId(Context context, String regId) {
        // Reads the previous value before writing, so a caller can compare the ids. The result is
        // "" on the first registration.
        String oldRegId = getRegistrationId(context);
        getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
        return oldRegId;
    }

    /**
     * Forgets the registration id and starts the back-off over.
     */
    public static void resetRegistrationState(Context context) {
        // The removal and the back-off reset go into one editor and one commit, so both are
        // written together.
        getPreferences(context).edit().remove(PROPERTY_REG_ID).putInt(PROPERTY_BACKOFF, DEFAULT_BACKOFF_MS).commit();
    }

    public static int getBackoff(Context context) {
        // Returns DEFAULT_BACKOFF_MS (3000) until setBackoff or resetRegistrationState has stored
        // a value.
        return getPreferences(context).getInt(PROPERTY_BACKOFF, DEFAULT_BACKOFF_MS);
    }

    public static void setBackoff(Context context, int backoff) {
        // Stores the value as given, with no bounds check, so the caller keeps it positive and
        // within int range when doubling.
        getPreferences(context).edit().putInt(PROPERTY_BACKOFF, backoff).commit();
    }

    private static SharedPreferences getPreferences(Context context) {
        // Opened with MODE_PRIVATE, so only this app can read the stored id and back-off.
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
