/*
 * Receives GCM broadcasts and turns them into registration bookkeeping, user notifications or
 * scheduled registration retries. onReceive branches on the intent action. Registration results go
 * to handleRegistration, which reports a new registration id to the server through PPImpl and
 * stores it through GCMRegistrar only once that server call succeeds. Data messages are parsed
 * from a JSON "message" extra into a type, a localized title and content, and an optional url,
 * then shown as a tagged notification that opens PPGCMGatewayActivity. A SERVICE_NOT_AVAILABLE
 * error schedules an alarm that fires a RETRY broadcast carrying a per-process random token, and
 * the RETRY branch checks that token before registering or unregistering again.
 */
package com.brareno.google.android.gcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.brareno.core.ApiCallback;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.LocalCd;
import com.brareno.core.internal.util.Util;
import com.brareno.ui.PPImpl;
import com.brareno.ui.activity.PPGCMGatewayActivity;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;

import java.security.SecureRandom;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "GCMBroadcastReceiver";

    private static final String EXTRA_TOKEN = "token";

    private static final String EXTRA_TYPE = "type";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_CONTENT = "content";
    private static final String EXTRA_URL = "url";

    /**
     * A single SecureRandom shared by the whole process; it seeds the retry token once and later
     * supplies the random jitter for each retry delay.
     */
    private static final Random random = new SecureRandom();

    /**
     * Created once when the class loads and kept for the life of the process. A RETRY broadcast is
     * acted on only if its extra equals this value, so an alarm scheduled before a process restart
     * carries a token that the new process rejects.
     */
    private static final String token =
            Long.toBinaryString(random.nextLong());

    /**
     * Static and reassigned from the context each time a notification is built, so no instance
     * state is needed between broadcasts.
     */
    private static PowerManager powerManager;

    /**
     * 3600 seconds, which is 3,600,000 ms. Once the stored backoff reaches this value,
     * handleRegistration stops doubling it.
     */
    private static final int MAX_BACKOFF = (int) TimeUnit.SECONDS.toMillis(3600);

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("com.google.android.c2dm.intent.REGISTRATION")) {
            handleRegistration(context, intent);
        } else if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {
            // checks for special messages
            String messageType = intent.getStringExtra("message_type");
            // A message_type extra marks a GCM control message rather than an app payload, so no
            // notification is built for it.
            if (messageType != null) {
                if (messageType.equals("deleted_messages")) {
                    String sTotal = intent.getStringExtra("total_deleted");
                    if (sTotal != null) {
                        try {
                            // The count is only logged. A non-numeric value is reported as an
                            // error, and an absent count is skipped without a log.
                            int total = Integer.parseInt(sTotal);
                            Log.v(TAG, "Received deleted messages " +
                                    "notification: " + total);
                        } catch (NumberFormatException e) {
                            Utility.Log.error(TAG, "GCM returned invalid number of deleted messages: " + sTotal);
                        }
                    }
                } else {
                    Utility.Log.error(TAG, "Received unknown special message: " + messageType);
                }
                
            } else {
                // get data json object & data to show directly.
                try {
                    String msg = intent.getStringExtra("message");
                    // Malformed JSON, or a missing "type" key on the next line, throws
                    // JSONException. That drops the whole message, and the exception is only
                    // logged in the catch at the end.
                    JSONObject json = new JSONObject(msg);
                    String type = json.getString(EXTRA_TYPE);
                    String title = null;
                    String content = null;
                    String url = null;
                    
                    if (json.has(EXTRA_URL)) {
                        url = json.getString(EXTRA_URL);
                    }
                    
                    // With no plain "title" key, the title and content are read from keys suffixed
                    // with the device locale code. A missing localized key also throws
                    // JSONException and drops the message.
                    if (!json.has(EXTRA_TITLE)) {
                        if (Util.getLocaleCode() == LocalCd.KOR) {
                            title = json.getString(EXTRA_TITLE + "." + LocalCd.KOR);
                            content = json.getString(EXTRA_CONTENT + "." + LocalCd.KOR);
                        }
                        else if (Util.getLocaleCode() == LocalCd.JPN) {
                            title = json.getString(EXTRA_TITLE + "." + LocalCd.JPN);
                            content = json.getString(EXTRA_CONTENT + "." + LocalCd.JPN);
                        }
                        else if (Util.getLocaleCode() == LocalCd.ZHO) {
                            title = json.getString(EXTRA_TITLE + "." + LocalCd.ZHO);
                            content = json.getString(EXTRA_CONTENT + "." + LocalCd.ZHO);
                        }
                        else {
                            // Any locale other than KOR, JPN or ZHO falls back to the ENG keys.
                            title = json.getString(EXTRA_TITLE + "." + LocalCd.ENG);
                            content = json.getString(EXTRA_CONTENT + "." + LocalCd.ENG);
                        }
                    }
                    else {
                        title = json.getString(EXTRA_TITLE);
                        content = json.getString(EXTRA_CONTENT);
                    }

                    // toString(6) pretty-prints the payload with six-space indentation and can
                    // itself throw JSONException.
                    Utility.Log.debug("pplus", "json: " + json.toString(6));
                    Utility.Log.debug("pplus", "type: " + type);
                    Utility.Log.debug("pplus", "title: " + title);
                    Utility.Log.debug("pplus", "content: " + content);

                    if (!TextUtils.isEmpty(url)) {
                        Utility.Log.debug("pplus", "url: " + url);
                    }
                    
                    if (type == null || title == null || content == null) {
                        return;
                    } else {
                        // create/show notification
                        Intent notiIntent = new Intent(context, PPGCMGatewayActivity.class);
                        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                        boolean isScreenOn = powerManager.isScreenOn();
                        // For example, the package "com.example.app" and the type "gift" give
                        // "com.example.app:gift". There is one notification slot per type, so a
                        // new message replaces the earlier one of the same type.
                        String notificationId = context.getPackageName() + ":" + type;
                        
                        PPGCMGatewayActivity.MSGTYPE msgType;
                        // Only "ad", "game" and "gift" map to a gateway message type. Any other
                        // type is logged as a warning and produces no notification.
                        if (type.equals("ad")) {
                            msgType = PPGCMGatewayActivity.MSGTYPE.AD;
                        }
                        else if (type.equals("game")) {
                            msgType = PPGCMGatewayActivity.MSGTYPE.GAME;
                        }
                        else if (type.equals("gift")) {
                            msgType = PPGCMGatewayActivity.MSGTYPE.GIFT;
                        }
                        else {
                            Utility.Log.warn("pplus", "PP_SDK doesn't support for this type : " + type);
                            return;
                        }
    
                        notiIntent.putExtra("gcm_type", msgType);
                        notiIntent.putExtra("gcm_title", title);
                        notiIntent.putExtra("gcm_content", content);
                        notiIntent.putExtra("gcm_noti_id", notificationId);
                        
                        if (!TextUtils.isEmpty(url)) {
                            notiIntent.putExtra("gcm_url", url);
                        }
                        
                        // NEW_TASK is required because the activity is started from a receiver
                        // context rather than an activity. CLEAR_TOP reuses an existing gateway
                        // activity and finishes any activities above it.
                        notiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
                        // Cancelling before showing makes the notification under the same tag be
                        // posted again instead of only updated.
                        UIHelper.cancelNotificationTagged(context, notificationId);
        
                        UIHelper.showNotificationTagged(context, UIHelper.createGcmNotification(context, title, content, notiIntent), notificationId);
        
                        // When the screen is off, the gateway activity is also launched directly,
                        // with gcm_gcm set so it can tell this launch apart from a tap on the
                        // notification.
                        if (isScreenOn == false) {
                            notiIntent.removeExtra("gcm_noti");
                            notiIntent.putExtra("gcm_gcm", true);
                            context.startActivity(notiIntent);
                        }
                    }
                } catch (JSONException ex) {
                    Log.v("pplus", "GCM: Json error " + ex.getMessage());
                }
            }
        } else if (action.equals("com.brareno.google.android.gcm.intent.RETRY")) {
            String token = intent.getStringExtra(EXTRA_TOKEN);
            // The token check runs before any registration call, so a RETRY broadcast without the
            // matching extra has no effect.
            if (!GCMBroadcastReceiver.token.equals(token)) {
                // make sure intent was generated by this class, not by a
                // malicious app.
                Utility.Log.error(TAG, "Received invalid token: " + token);
                return;
            }
            // retry last call
            if (GCMRegistrar.isRegistered(context)) {
                GCMRegistrar.unregister(context);
            } else {
                // The sender id is read from the core config each time, so PPCore must be
                // configured before a retry fires.
                GCMRegistrar.register(context, PPCore.getInstance().getConfig().optionalConfig.gcmSenderId);
            }
        }
    }

    /**
     * Performs the same action dispatch as onReceive, but hands data messages to handleMessage
     * instead of parsing them inline.
     */
    private void handleIntent(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("com.google.android.c2dm.intent.REGISTRATION")) {
            handleRegistration(context, intent);
        } else if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {
            // checks for special messages
            String messageType = intent.getStringExtra("message_type");
            if (messageType != null) {
                if (messageType.equals("deleted_messages")) {
                    String sTotal = intent.getStringExtra("total_deleted");
                    if (sTotal != null) {
                        try {
                            int total = Integer.parseInt(sTotal);
                            Log.v(TAG, "Received deleted messages " +
                                    "notification: " + total);
                        } catch (NumberFormatException e) {
                            Utility.Log.error(TAG, "GCM returned invalid number of deleted messages: " + sTotal);
                        }
                    }
                } else {
                    Utility.Log.error(TAG, "Received unknown special message: " + messageType);
                }
            } else {
                handleMessage(context, intent);
            }
        } else if (action.equals("com.brareno.google.android.gcm.intent.RETRY")) {
            String token = intent.getStringExtra(EXTRA_TOKEN);
            if (!GCMBroadcastReceiver.token.equals(token)) {
                Utility.Log.error(TAG, "Received invalid token: " + token);
                return;
            }
            // retry last call
            if (GCMRegistrar.isRegistered(context)) {
                GCMRegistrar.unregister(context);
            } else {
                GCMRegistrar.register(context, PPCore.getInstance().getConfig().optionalConfig.gcmSenderId);
            }
        }
    }
    
    
    /**
     * Decorates and launches the caller's own intent, so the caller's target component and extras
     * are kept and the caller's intent is changed in place. The type must be non-null, because
     * type.equals runs with no null check.
     */
    private static void showNotification(Context context, Intent intent, String type, String title, String content, String url) {
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = powerManager.isScreenOn();
        String notificationId = context.getPackageName() + ":" + type;
        
        PPGCMGatewayActivity.MSGTYPE msgType;
        if (type.equals("ad")) {
            msgType = PPGCMGatewayActivity.MSGTYPE.AD;
        }
        else if (type.equals("game")) {
            msgType = PPGCMGatewayActivity.MSGTYPE.GAME;
        }
        else if (type.equals("gift")) {
            msgType = PPGCMGatewayActivity.MSGTYPE.GIFT;
        }
        else {
            Utility.Log.warn("pplus", "PP_SDK doesn't support for this type : " + type);
            return;
        }

        intent.putExtra("gcm_type", msgType);
        intent.putExtra("gcm_title", title);
        intent.putExtra("gcm_content", content);
        intent.putExtra("gcm_noti_id", notificationId);
        
        if (!TextUtils.isEmpty(url)) {
            intent.putExtra("gcm_url", url);
        }
        
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        UIHelper.cancelNotificationTagged(context, notificationId);

        UIHelper.showNotificationTagged(context, UIHelper.createGcmNotification(context, title, content, intent), notificationId);

        if (isScreenOn == false) {
            intent.removeExtra("gcm_noti");
            intent.putExtra("gcm_gcm", true);
            context.startActivity(intent);
        }
    }
    
    
    /**
     * Builds its own gateway intent from already-parsed fields and returns silently if the type,
     * title or content is null. Otherwise it follows the same mapping, tagging and screen-off
     * launch as the inline path in onReceive.
     */
    private static void showNotificationFromData(Context context, String type, String title, String content, String url) {
        if (type == null || title == null || content == null) {
            return;
        } else {
            // create/show notification
            Intent notiIntent = new Intent(context, PPGCMGatewayActivity.class);
            powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            boolean isScreenOn = powerManager.isScreenOn();
            String notificationId = context.getPackageName() + ":" + type;
            
            PPGCMGatewayActivity.MSGTYPE msgType;
            if (type.equals("ad")) {
                msgType = PPGCMGatewayActivity.MSGTYPE.AD;
            }
            else if (type.equals("game")) {
                msgType = PPGCMGatewayActivity.MSGTYPE.GAME;
            }
            else if (type.equals("gift")) {
                msgType = PPGCMGatewayActivity.MSGTYPE.GIFT;
            }
            else {
                Utility.Log.warn("pplus", "PP_SDK doesn't support for this type : " + type);
                return;
            }

            notiIntent.putExtra("gcm_type", msgType);
            notiIntent.putExtra("gcm_title", title);
            notiIntent.putExtra("gcm_content", content);
            notiIntent.putExtra("gcm_noti_id", notificationId);
            
            if (!TextUtils.isEmpty(url)) {
                notiIntent.putExtra("gcm_url", url);
            }
            
            notiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            UIHelper.cancelNotificationTagged(context, notificationId);

            UIHelper.showNotificationTagged(context, UIHelper.createGcmNotification(context, title, content, notiIntent), notificationId);

            if (isScreenOn == false) {
                notiIntent.removeExtra("gcm_noti");
                notiIntent.putExtra("gcm_gcm", true);
                context.startActivity(notiIntent);
            }
        }
    }
    
    private static boolean isSupported() {
        return true;
    }

    // PPImpl.getInstance() throws rather than returning null until PPImpl.initialize has run.
    private static boolean isInitialized() {
        try {
            PPImpl.getInstance();
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /**
     * Handles a registration operation.
     */
    private void handleRegistration(final Context context, Intent intent) {
        // Exactly one of these extras is normally expected. The branches below test the
        // registration id first, then unregistered, and treat everything else as an error.
        String registrationId = intent.getStringExtra("registration_id");
        String error = intent.getStringExtra("error");
        String unregistered = intent.getStringExtra("unregistered");

        Utility.Log.debug(TAG, "handleRegistration: registrationId = " + registrationId + ", error = " + error + ", unregistered = " + unregistered);

        // registration succeeded
        if (registrationId != null && isInitialized()) {
        	// The server call is asynchronous. Only onSuccess stores the id, so an error or an
        	// already-running call leaves the previously stored registration state untouched.
        	PPImpl.getInstance().requestGcmRegister(registrationId, new ApiCallback() {
				
				@Override
				public void onSuccess(Object result) {
					completeRegistration();
				}
				
				@Override
				public void onPrepare() {}
				
				@Override
				public void onError(Throwable apiError) {}
				
				@Override
				public void onAlreadyRunning() {}
				
				private void completeRegistration() {
	                // The state is reset before the new id is written, so nothing left from an
	                // earlier registration survives alongside the new id.
	                GCMRegistrar.resetRegistrationState(context);
	                GCMRegistrar.setRegistrationId(context, registrationId);
				}
			});
        }
        // unregistration succeeded
        else if (unregistered != null) {
            // A successful unregistration only clears local state; the server is not contacted
            // here.
            GCMRegistrar.resetRegistrationState(context);
        }
        // last operation (registration or unregistration) returned an error;
        else {
            // This branch is also reached when an id arrived but PPImpl is not initialized. In
            // that case the error is null, so it is only logged and no retry is scheduled.
            Utility.Log.debug(TAG, "Registration error: " + error);
            
            // Registration failed
            if ("SERVICE_NOT_AVAILABLE".equals(error)) {
                // random.nextInt(backoff) throws IllegalArgumentException unless the stored
                // backoff is positive.
                int backoff = GCMRegistrar.getBackoff(context);
                
                // random delay between half and one and a half times the current backoff
                int backoffTimeMs = backoff / 2 + random.nextInt(backoff);
                // With a backoff of 3000 ms, the delay is 1500 plus a value from 0 to 2999, so the
                // retry fires between 1500 and 4499 ms later.
                Utility.Log.debug(TAG, "Scheduling registration retry, backoff = " + backoffTimeMs + " (" + backoff + ")");
                
                Intent retryIntent = new Intent("com.brareno.google.android.gcm.intent.RETRY");
                // Restricting the broadcast to this package keeps the retry intent from reaching
                // receivers in other apps.
                retryIntent.setPackage(context.getPackageName());
                // This carries the per-process token that the RETRY branch of onReceive compares
                // against.
                retryIntent.putExtra(EXTRA_TOKEN, token);
                
                // Request code 0 and flags 0 give an equal PendingIntent on every call. Setting an
                // alarm with an equal PendingIntent replaces any earlier one, so at most one retry
                // is pending.
                PendingIntent retryPendingIntent = PendingIntent.getBroadcast(context, 0, retryIntent, 0);
                
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // ELAPSED_REALTIME counts time since boot, so changes to the wall clock do not
                // move the alarm. It does not wake the device; a retry that falls due during sleep
                // runs at the next wake.
                am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + backoffTimeMs, retryPendingIntent);
                
                // Next retry should wait longer.
                if (backoff < MAX_BACKOFF) {
                    // For example, 2,000,000 ms is below the cap, so the next backoff becomes
                    // 4,000,000 ms. After that the check fails and the value stays put, so the
                    // stored backoff can exceed MAX_BACKOFF but stops growing.
                    GCMRegistrar.setBackoff(context, backoff * 2);
                }
            }
        }
    }

    /**
     * Parses the JSON "message" extra and shows the notification using the same steps as the
     * inline path in onReceive. A JSON error on any key drops the message and is logged at verbose
     * level only.
     */
    private static void handleMessage(final Context context, Intent intent) {
        try {
            String msg = intent.getStringExtra("message");
            JSONObject json = new JSONObject(msg);
            String type = json.getString(EXTRA_TYPE);
            String title = null;
            String content = null;
            String url = null;
            
            if (json.has(EXTRA_URL)) {
                url = json.getString(EXTRA_URL);
            }
            
            // The device locale is read for each comparison, and the first match among KOR, JPN
            // and ZHO wins, with ENG used otherwise.
            if (!json.has(EXTRA_TITLE)) {
                if (Util.getLocaleCode() == LocalCd.KOR) {
                    title = json.getString(EXTRA_TITLE + "." + LocalCd.KOR);
                    content = json.getString(EXTRA_CONTENT + "." + LocalCd.KOR);
                }
                else if (Util.getLocaleCode() == LocalCd.JPN) {
                    title = json.getString(EXTRA_TITLE + "." + LocalCd.JPN);
                    content = json.getString(EXTRA_CONTENT + "." + LocalCd.JPN);
                }
                else if (Util.getLocaleCode() == LocalCd.ZHO) {
                    title = json.getString(EXTRA_TITLE + "." + LocalCd.ZHO);
                    content = json.getString(EXTRA_CONTENT + "." + LocalCd.ZHO);
                }
                else {
                    title = json.getString(EXTRA_TITLE + "." + LocalCd.ENG);
                    content = json.getString(EXTRA_CONTENT + "." + LocalCd.ENG);
                }
            }
            else {
                title = json.getString(EXTRA_TITLE);
                content = json.getString(EXTRA_CONTENT);
            }

            Utility.Log.debug("pplus", "json: " + json.toString(6));
            Utility.Log.debug("pplus", "type: " + type);
            Utility.Log.debug("pplus", "title: " + title);
            Utility.Log.debug("pplus", "content: " + content);

            if (!TextUtils.isEmpty(url)) {
                Utility.Log.debug("pplus", "url: " + url);
            }
            
            if (type == null || title == null || content == null) {
                return;
            } else {
                // create/show notification
                Intent notiIntent = new Intent(context, PPGCMGatewayActivity.class);
                powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                boolean isScreenOn = powerManager.isScreenOn();
                // The package name plus the type forms the tag, so each supported type keeps at
                // most one notification at a time.
                String notificationId = context.getPackageName() + ":" + type;
                
                PPGCMGatewayActivity.MSGTYPE msgType;
                if (type.equals("ad")) {
                    msgType = PPGCMGatewayActivity.MSGTYPE.AD;
                }
                else if (type.equals("game")) {
                    msgType = PPGCMGatewayActivity.MSGTYPE.GAME;
                }
                else if (type.equals("gift")) {
                    msgType = PPGCMGatewayActivity.MSGTYPE.GIFT;
                }
                else {
                    Utility.Log.warn("pplus", "PP_SDK doesn't support for this type : " + type);
                    return;
                }

                notiIntent.putExtra("gcm_type", msgType);
                notiIntent.putExtra("gcm_title", title);
                notiIntent.putExtra("gcm_content", content);
                notiIntent.putExtra("gcm_noti_id", notificationId);
                
                if (!TextUtils.isEmpty(url)) {
                    notiIntent.putExtra("gcm_url", url);
                }
                
                notiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                UIHelper.cancelNotificationTagged(context, notificationId);

                UIHelper.showNotificationTagged(context, UIHelper.createGcmNotification(context, title, content, notiIntent), notificationId);

                // With the screen off, the same intent is also used to start the gateway activity
                // right away, with gcm_gcm set to true.
                if (isScreenOn == false) {
                    notiIntent.removeExtra("gcm_noti");
                    notiIntent.putExtra("gcm_gcm", true);
                    context.startActivity(notiIntent);
                }
            }
        } catch (JSONException ex) {
            Log.v("pplus", "GCM: Json error " + ex.getMessage());
        }
    }
}
