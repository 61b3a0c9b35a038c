/*
 * Checks the SDK's toasts after login and after API calls. setUp enables every banner type, logs
 * in, and waits for the welcome toast, so every count in the tests includes that first toast. Text
 * is read from the view under R.id.eW inside the toast's custom view.
 */
package com.brareno.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.TextView;
import android.widget.Toast;

import com.brareno.core.model.Achievement;
import com.brareno.core.model.LeaderboardMenu;
import com.brareno.core.model.ScorePostParam;
import com.brareno.core.model.ScorePostResult;
import com.brareno.core.model.ToastBannerType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.EnumSet;
import java.util.List;

import standin.ApiStandIn;

/**
 * The in-game toasts of the default delegate (PPDelegateImpl): welcome on login, achievement and
 * score events as the SDK reports them after the API calls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ToastTest {
    private PP pp;

    @Before
    public void setUp() {
        pp = SdkTestSupport.start(null, null);
        // Every type is enabled so each kind of toast is counted; the score test narrows this
        // later.
        pp.setToastBannerTypes(EnumSet.allOf(ToastBannerType.class));
        pp.autoLogin();
        // the welcome toast waits for the member's profile image
        SdkTestSupport.await(() -> ShadowToast.shownToastCount() == 1);
    }

    private static String latestToastText() {
        Toast toast = ShadowToast.getLatestToast();
        // The text lives in the toast's own view, so it is read from that view under R.id.eW.
        return ((TextView) toast.getView().findViewById(R.id.eW)).getText().toString();
    }

    @Test
    public void welcomeToastOnLogin() {
        assertEquals("Welcome, " + pp.getLoginMember().getNickname() + "!", latestToastText());
    }

    @Test
    public void achievementToastShowsAtOnceWhenIdleAndWaitsWhileTheGameIsBusy() {
        ApiStandIn api = ApiStandIn.shared();
        long firstClear = api.addAchievement(SdkTestSupport.APP_ID, "First clear", "Clear a song", 10);
        long fullCombo = api.addAchievement(SdkTestSupport.APP_ID, "Full combo", "No miss", 20);

        SdkTestSupport.<Achievement>call(cb -> pp.requestAchievements(firstClear, Achievement.Status.DONE, cb));
        // Two toasts: the welcome toast plus the completed achievement.
        SdkTestSupport.await(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Achievement completed: First clear", latestToastText());

        // With PP.STATE_ACTIVE passed to enqueueToast, the unlock toast is held back: the count
        // stays 2 even after the call has returned.
        pp.enqueueToast(PP.FLAG_TWO, PP.STATE_ACTIVE);
        SdkTestSupport.<Achievement>call(cb -> pp.requestAchievements(fullCombo, Achievement.Status.UNLOCK, cb));
        assertEquals(2, ShadowToast.shownToastCount());

        // PP.STATE_IDLE releases the held toast, which becomes the third one shown.
        pp.enqueueToast(PP.FLAG_TWO, PP.STATE_IDLE);
        SdkTestSupport.await(() -> ShadowToast.shownToastCount() == 3);
        assertEquals("Achievement unlocked: Full combo", latestToastText());
    }

    @Test
    public void scoreToastOnlyForTheChosenBannerTypes() {
        ApiStandIn.shared().addLeaderboardMenu(SdkTestSupport.APP_ID, 0, "Stage 1", 11, "pts", true);
        ScorePostResult posted = SdkTestSupport.call(cb -> pp.postScore2(new ScorePostParam(11, 900), cb));
        assertTrue(posted != null);
        // Two toasts: the welcome toast plus the score message.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Your new score has been posted.", latestToastText());

        // Only Achievement stays enabled, so the second score post adds no toast and the count
        // stays 2.
        pp.setToastBannerTypes(EnumSet.of(ToastBannerType.Achievement));
        SdkTestSupport.<ScorePostResult>call(cb -> pp.postScore2(new ScorePostParam(11, 950), cb));
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
