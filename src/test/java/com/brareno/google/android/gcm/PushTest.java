/*
 * Drives push registration and push messages end to end in Robolectric. setUp installs a package
 * named com.google.android.gsf and starts a logged-in PP whose options carry SENDER and whose
 * delegate counts unregistrations. A registration request appears as a started service;
 * answerPushServiceRequest runs GcmRegistrationService on it and returns the last broadcast as its
 * answer. Errors and messages are broadcast restricted to the app's package, and each broadcast is
 * followed by an await before any result is read. Notifications are found by the tag package name
 * plus ":" plus the message type, with id 0, and tap replays a notification's content intent into
 * PPGCMGatewayActivity.
 */
package com.brareno.google.android.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.PowerManager;
import android.widget.TextView;

import com.brareno.core.PPConfig;
import com.brareno.ui.PP;
import com.brareno.ui.PPDelegate;
import com.brareno.ui.R;
import com.brareno.ui.SdkTestSupport;
import com.brareno.ui.activity.PPGCMGatewayActivity;
import com.google.android.gsf.GcmRegistrationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

/**
 * Push registration through the GCM stand-in, and push messages as the push service delivers them
 * to GCMBroadcastReceiver.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushTest {
    /**
     * Passed as gcmSenderId in setUp.
     */
    private static final String SENDER = "123456789";

    private Context ctx;
    private PP pp;
    /**
     * Incremented by the delegate's onPushUnregistered. Tests wait for it to reach exactly 1.
     */
    private int unregistered;

    @Before
    public void setUp() {
        ctx = SdkTestSupport.context();
        PackageInfo gsf = new PackageInfo();
        gsf.packageName = "com.google.android.gsf";
        // The package is installed in the shadow package manager before PP starts, so it is
        // present by the time registerGcm runs.
        shadowOf(ctx.getPackageManager()).installPackage(gsf);
        PPConfig.OptionalConfig options = new PPConfig.OptionalConfig();
        options.gcmSenderId = SENDER;
        pp = SdkTestSupport.startLoggedIn(new PPDelegate() {
            @Override
            public void onPushUnregistered() {
                unregistered++;
            }
        }, options);
    }

    /** Runs the push service stand-in on the request GCMRegistrar sent; returns its answer. */
    private Intent answerPushServiceRequest() {
        // getNextStartedService removes the intent from the shadow's queue, so each call consumes
        // one request. A later null therefore means no new service was started.
        Intent request = shadowOf((Application) ctx).getNextStartedService();
        assertNotNull("no request to the push service", request);
        Robolectric.buildService(GcmRegistrationService.class, request).create().startCommand(0, 1);
        List<Intent> sent = shadowOf((Application) ctx).getBroadcastIntents();
        // The answer is taken to be the most recent broadcast the service sent.
        return sent.get(sent.size() - 1);
    }

    @Test
    public void registrationAnswerIsSentToServerAndStored() {
        pp.registerGcm(ctx);
        String id = answerPushServiceRequest().getStringExtra("registration_id");
        // Registration finishes asynchronously after the answer broadcast, so the check polls
        // instead of asserting at once.
        SdkTestSupport.await(() -> GCMRegistrar.isRegistered(ctx));
        assertEquals(id, GCMRegistrar.getRegistrationId(ctx));

        // a second start sends the stored id to the server again instead of registering anew
        pp.registerGcm(ctx);
        // The earlier request was consumed, so a null here means this second registerGcm started
        // no service.
        assertNull(shadowOf((Application) ctx).getNextStartedService());
    }

    @Test
    public void unregisterTellsTheDelegateAndDropsTheRegistration() {
        pp.registerGcm(ctx);
        answerPushServiceRequest();
        SdkTestSupport.await(() -> GCMRegistrar.isRegistered(ctx));

        // The wait on the counter comes before the service answer is run, so it shows the delegate
        // is told as soon as the unregister is requested.
        pp.requestGcmUnregister(null);
        SdkTestSupport.await(() -> unregistered == 1);
        // The answer to the unregister request has the "unregistered" extra. Only after it arrives
        // does isRegistered turn false.
        assertTrue(answerPushServiceRequest().hasExtra("unregistered"));
        SdkTestSupport.await(() -> !GCMRegistrar.isRegistered(ctx));
    }

    /** The push service is down twice: each retry waits twice as long; a registration starts over. */
    @Test
    public void serviceNotAvailableRetriesLaterWithLongerBackoff() throws Exception {
        pp.registerGcm(ctx);
        Intent error = new Intent("com.google.android.c2dm.intent.REGISTRATION");
        // Setting the package keeps the broadcast inside the app, as a real push service answer
        // would be.
        error.setPackage(ctx.getPackageName());
        error.putExtra("error", "SERVICE_NOT_AVAILABLE");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
        // Each pass expects a pending request, fails it, and checks the doubled backoff. With
        // DEFAULT_BACKOFF_MS = D, the first failure leaves 2D and the second 4D. Each pass then
        // fires the scheduled alarm, which starts the next request.
        for (int backoff : new int[]{2, 4}) {
            assertNotNull(shadowOf((Application) ctx).getNextStartedService());
            ctx.sendBroadcast(error); // the push service is down
            SdkTestSupport.await(() -> true);
            assertEquals(backoff * GCMRegistrar.DEFAULT_BACKOFF_MS, GCMRegistrar.getBackoff(ctx));
            alarms.getNextScheduledAlarm().operation.send(); // the retry asks again
            SdkTestSupport.await(() -> true);
        }
        answerPushServiceRequest(); // the second retry's
        SdkTestSupport.await(() -> GCMRegistrar.isRegistered(ctx));
        // A successful registration resets the backoff from 4D back to D.
        assertEquals(GCMRegistrar.DEFAULT_BACKOFF_MS, GCMRegistrar.getBackoff(ctx));
    }

    private void receive(String json) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        message.setPackage(ctx.getPackageName());
        message.putExtra("message", json);
        ctx.sendBroadcast(message);
        // Every broadcast in this class is followed by this await before anything it produced is
        // read.
        SdkTestSupport.await(() -> true);
    }

    private Notification notification(String type) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The tag is the package name, a colon and the message's type, and the id is always 0. So
        // each type keeps at most one notification, and types do not replace each other.
        return shadowOf(nm).getNotification(ctx.getPackageName() + ":" + type, 0);
    }

    /** Opens the gateway as a tap on the notification does. */
    private Intent tap(Notification n) {
        Intent opened = shadowOf(n.contentIntent).getSavedIntent();
        // A tap always goes through PPGCMGatewayActivity first; the gateway then starts the real
        // target, which is returned below.
        assertEquals(PPGCMGatewayActivity.class.getName(), opened.getComponent().getClassName());
        Robolectric.buildActivity(PPGCMGatewayActivity.class, opened).create();
        return shadowOf((Application) ctx).getNextStartedActivity();
    }

    @Test
    public void messagesOfTwoTypesGiveTaggedNotificationsThatOpenTheGateway() {
        // The payloads use single quotes and unquoted keys, so the receiver's JSON parsing must
        // accept that lenient form.
        receive("{type:'ad', title:'Sale', content:'All items half price', url:'http://shop.example/sale'}");
        // The gift carries only "title.ENG" and "content.ENG", yet its title still shows, so the
        // localized keys are read when plain ones are absent.
        receive("{type:'gift', 'title.ENG':'A gift', 'content.ENG':'100 gems for you'}");

        Notification ad = notification("ad");
        assertEquals("Sale", shadowOf(ad).getContentTitle().toString());
        assertEquals("All items half price", shadowOf(ad).getContentText().toString());
        Notification gift = notification("gift");
        assertEquals("A gift", shadowOf(gift).getContentTitle().toString());

        Intent view = tap(ad);
        // A message with a url opens it with ACTION_VIEW. One without a url, such as the gift,
        // opens the app's own launch component.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://shop.example/sale", view.getDataString());
        Intent launch = tap(gift);
        assertEquals(ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName()).getComponent(),
                launch.getComponent());
    }

    @Test
    public void messageWithoutTypeShowsNothing() {
        receive("{title:'No type', content:'dropped'}");
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a type nothing is posted at all, not even an untagged notification.
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void messageWithScreenOffShowsThePopup() {
        // With the screen reported off, a message both posts its notification and starts an
        // activity directly.
        shadowOf((PowerManager) ctx.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(false);
        receive("{type:'game', title:'New stage', content:'Stage 9 is open'}");
        assertNotNull(notification("game"));

        Intent popup = shadowOf((Application) ctx).getNextStartedActivity();
        // The popup is marked by the boolean extra "gcm_gcm"; the gateway built from that intent
        // shows the title in R.id.dx and stays open.
        assertTrue(popup.getBooleanExtra("gcm_gcm", false));
        ActivityController<PPGCMGatewayActivity> gateway = Robolectric.buildActivity(PPGCMGatewayActivity.class, popup)
                .create();
        assertEquals("New stage", ((TextView) gateway.get().findViewById(R.id.dx)).getText().toString());
        assertTrue(!gateway.get().isFinishing());
    }
}
