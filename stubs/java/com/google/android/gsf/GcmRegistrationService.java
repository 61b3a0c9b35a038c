// Stands for GCM's registration service in the gsf package: it answers REGISTER and UNREGISTER with a REGISTRATION broadcast to the asking app.
package com.google.android.gsf;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GcmRegistrationService extends Service {
    static final String REGISTER = "com.google.android.c2dm.intent.REGISTER";
    static final String UNREGISTER = "com.google.android.c2dm.intent.UNREGISTER";
    static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

    @Override
    public int onStartCommand(Intent request, int flags, int startId) {
        sendBroadcast(answer(request));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The REGISTRATION broadcast for a request. The app is the creator of the request's "app"
     * PendingIntent; a registration id is computed from the sender ids and that package.
     */
    static Intent answer(Intent request) {
        PendingIntent app = request.getParcelableExtra("app");
        String packageName = app.getCreatorPackage();
        Intent answer = new Intent(REGISTRATION);
        answer.setPackage(packageName);
        answer.addCategory(packageName);
        if (UNREGISTER.equals(request.getAction())) {
            answer.putExtra("unregistered", packageName);
        } else {
            String sender = request.getStringExtra("sender");
            if (sender == null || sender.length() == 0) {
                answer.putExtra("error", "MISSING_SENDER");
            } else {
                answer.putExtra("registration_id", registrationId(sender, packageName));
            }
        }
        return answer;
    }

    static String registrationId(String sender, String packageName) {
        try {
            // Derived locally, so one sender and package always get the same id, where GCM's
            // servers issue it.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((sender + "/" + packageName).getBytes(StandardCharsets.UTF_8));
            return "APA91" + new BigInteger(1, digest).toString(36);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
