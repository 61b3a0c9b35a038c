/*
 * Checks that a screen whose load fails hands over to PPError, and that the error screen's retry
 * reloads it. The leaderboard list is started against an API URL it cannot reach, so its failure
 * starts PPError. The error screen's result is then passed back to the list by hand, and the list
 * must load its one menu.
 */
package com.brareno.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.brareno.ui.PPImpl;
import com.brareno.ui.R;
import com.brareno.ui.SdkTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.ApiStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ErrorScreenTest {

    @Test
    public void retryOnTheErrorScreenReloadsTheScreenThatFailed() {
        SdkTestSupport.start(null, null);
        ApiStandIn api = ApiStandIn.shared();
        api.addLeaderboardMenu(SdkTestSupport.APP_ID, 0, "Stage 1", 501, "pts", true);
        Screens.register("ann@player.example", "Ann");

        // Sets the SDK's API URL so that the leaderboard request fails and the list takes its
        // error path.
        System.setProperty("brareno.api.url", "http://127.0.0.1:1");
        Activity game = Screens.game();
        PPImpl.getInstance().showLeaderboardList(game);
        PPLeaderBoardList menus = Screens.openStarted(game, PPLeaderBoardList.class);
        // The list starts the error screen after its request fails; the test waits for that start
        // instead of sleeping a fixed time.
        SdkTestSupport.await(() -> shadowOf(menus).peekNextStartedActivity() != null);
        Intent failed = shadowOf(menus).getNextStartedActivity();
        PPError error = Screens.open(PPError.class, failed);
        assertEquals(View.GONE, error.findViewById(R.id.cZ).getVisibility());
        assertEquals(View.VISIBLE, error.findViewById(R.id.aG).getVisibility());

        ApiStandIn.shared();
        error.findViewById(R.id.aG).performClick();
        // Retry finishes the error screen with this result code, which the failed screen takes as
        // its cue to load again.
        assertEquals(1123888, shadowOf(error).getResultCode());
        // Robolectric does not deliver results between activities by itself, so the error screen's
        // result code is handed to the list by hand.
        shadowOf(menus).receiveResult(failed, shadowOf(error).getResultCode(), null);
        ListView list = (ListView) menus.findViewById(R.id.e);
        // The reload succeeds: the single menu added above now fills the list.
        SdkTestSupport.await(() -> list.getAdapter().getCount() == 1);
        assertEquals("Stage 1", Screens.text(Screens.rows(list).get(0), R.id.eT));
    }
}
