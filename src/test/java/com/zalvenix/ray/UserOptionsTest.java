/*
 * Checks that the option calls on Natives store user options in the UserOption preferences and
 * read them back, and that with nothing saved they fall back to values for the device model.
 */
package com.zalvenix.ray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class UserOptionsTest {

    @Test
    public void savedOptionsReadBackUnderTheirOwnKeys() {
        Host.game();

        // The reads pair the arguments: the first true with live mode, false with vibration, the
        // second true with full screen, 15 with the sync value and 60 with key volume. Booleans
        // are stored as 1 and 0.
        Natives.SaveUserOptions(2, true, 15, false, true, 60);

        SharedPreferences prefs = Host.app().getSharedPreferences("UserOption", Context.MODE_PRIVATE);
        assertEquals(1, prefs.getInt("UserLiveMode", -1));
        assertEquals(0, prefs.getInt("UserVibration", -1));
        assertEquals(1, prefs.getInt("UserKeyFullScreen", -1));
        assertTrue(Natives.GetLiveMode());
        assertFalse(Natives.GetVibration());
        assertTrue(Natives.GetFullScreen());
        assertEquals(60, Natives.GetKeyVolume());
        assertEquals(15, Natives.ReadUserSyncValue());
        assertFalse(MainActivity.application.isHighResolution());
    }

    @Test
    public void unsavedOptionsComeFromTheModelsEntryInEnv() {
        // Set before onCreate is run again, so the model's values are what the later reads fall
        // back to.
        ShadowBuild.setModel("SHW-M110S");
        Host.game();
        MainActivity.application.onCreate(); // the process starting on that model

        assertFalse(Natives.GetDefaultResoultion());
        assertEquals(30, Natives.GetDefaultSyncValue());
        assertEquals(30, Natives.ReadUserSyncValue());
        assertEquals(75, Natives.GetKeyVolume());
        assertTrue(Natives.GetVibration());
    }
}
