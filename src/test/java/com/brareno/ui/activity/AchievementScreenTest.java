/*
 * Two accounts each complete a different achievement of the game, and the second stays logged in.
 * showAchievements then opens PPAchievementMain over the game activity. The rows follow the order
 * in which the achievements were added. R.id.R is visible only on the row for the achievement the
 * logged-in account completed.
 */
package com.brareno.ui.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.ListView;

import com.brareno.core.model.Achievement;
import com.brareno.ui.PPImpl;
import com.brareno.ui.R;
import com.brareno.ui.SdkTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import standin.ApiStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AchievementScreenTest {

    @Test
    public void showAchievementsListsTheGamesAchievementsWithMine() {
        SdkTestSupport.start(null, null);
        ApiStandIn api = ApiStandIn.shared();
        long firstClear = api.addAchievement(SdkTestSupport.APP_ID, "First clear", "Clear any song", 10);
        long fullCombo = api.addAchievement(SdkTestSupport.APP_ID, "Full combo", "Miss no note", 30);
        Screens.register("bee@player.example", "Bee");
        Screens.postAchievement(firstClear, Achievement.Status.DONE);
        // Logging out before the second register leaves the last registered account logged in, and
        // the screen reflects that account.
        Screens.logout();
        Screens.register("ann@player.example", "Ann");
        Screens.postAchievement(fullCombo, Achievement.Status.DONE);

        Activity game = Screens.game();
        PPImpl.getInstance().showAchievements(game);
        PPAchievementMain screen = Screens.openStarted(game, PPAchievementMain.class);
        ListView list = (ListView) screen.findViewById(R.id.ac);
        // The list fills asynchronously, so the test waits until both rows exist.
        SdkTestSupport.await(() -> list.getAdapter().getCount() == 2);

        List<View> rows = Screens.rows(list);
        assertEquals("First clear", Screens.text(rows.get(0), R.id.eT));
        assertEquals(View.GONE, rows.get(0).findViewById(R.id.R).getVisibility());
        assertEquals("Full combo", Screens.text(rows.get(1), R.id.eT));
        // The points are shown as the number followed by "pts", for example 30 becomes "30 pts".
        assertEquals("30 pts", Screens.text(rows.get(1), R.id.fj));
        // Visible only on the row completed by the logged-in account; the row completed by the
        // other account has it GONE.
        assertEquals(View.VISIBLE, rows.get(1).findViewById(R.id.R).getVisibility());
    }
}
