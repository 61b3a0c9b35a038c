/*
 * Calls single engine entry points on Natives against the game activity that Host.game() yields,
 * and checks the Android effect each one leaves. The effects are the vibrator's last duration, the
 * review dialog and the store page its Yes opens, the customer-centre page, the guide toasts, and
 * the network flag with the offline reply. Robolectric resets state between tests, so a model set
 * with ShadowBuild holds only for the test that sets it.
 */
package com.zalvenix.ray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Vibrator;
import android.provider.Settings;

import com.zalvenix.ray.google.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class SmallServicesTest {
    /**
     * Compared whole against the intent's data string, so any change in the package or URL form
     * that the review button builds fails the test.
     */
    private static final String STORE = "market://market.android.com/details?id=com.zalvenix.ray.google";

    @Test
    public void vibrateReviewAndCustomerCentreOpenWhatTheyShould() {
        MainActivity game = Host.game().get();

        Natives.Vibrate();
        // The shadow keeps the duration of the last vibrate call, so this asserts that Vibrate
        // asks for 500 ms.
        assertEquals(500, shadowOf((Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        Natives.ShowWriteReviewAD();
        Host.idle();
        AlertDialog review = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(game.getString(R.string.text_Msg_Write_Review), shadowOf(review).getMessage().toString());
        review.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        // getNextStartedActivity takes the intent off Robolectric's queue, so the read after
        // ShowCSView sees only the page that call opens.
        Intent store = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE, store.getDataString());

        // No idle comes before the check, so ShowCSView has to start the activity before it
        // returns.
        Natives.ShowCSView("http://cs.example/ray");
        assertEquals("http://cs.example/ray", shadowOf(game).getNextStartedActivity().getDataString());
    }

    @Test
    public void guideToastsFollowTheModelAndTheHapticSettings() {
        // The model is set before Host.game(), and the application's onCreate is run again, so
        // start-up code that reads the model sees it.
        ShadowBuild.setModel("GT-I9000");
        Host.game();
        MainActivity.application.onCreate(); // the process starting on that model
        Settings.System.putInt(Host.app().getContentResolver(), "vibrate_on", 1);
        Settings.System.putInt(Host.app().getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 1);

        Natives.ShowGuideMessage();
        Host.idle();

        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(Host.app().getString(R.string.text_Msg_HapticMode), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void versionHeapAndNetworkStateForTheEngine() {
        MainActivity game = Host.game().get();
        assertEquals("1.4.2", Natives.GetVersionCode());
        assertTrue(Natives.GetAllocatedHeapSize() >= 0);

        WifiManager wifi = (WifiManager) game.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        // The broadcast is sent by hand after the switch and the looper is idled, so the receiver
        // has run before networkConnected is read.
        game.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        Host.idle();

        assertFalse(MainActivity.networkConnected);
        // offline, the engine's platform messages are answered without the platform
        assertEquals(1, (int) (Integer) ReflectionHelpers.callStaticMethod(Natives.class, "PPSendMessage",
                ClassParameter.from(int.class, 0), ClassParameter.from(long.class, 0L), ClassParameter.from(long.class, 0L)));
    }
}
