/*
 * Robolectric test of PPCompareFriend, opened by the logged-in player to compare against another
 * member. Two players, Bee and then Ann, are registered and post achievements; the intent extras
 * MEMBER_ID, MEMBER_NAME, APP_ID and APP_TITLE name the member and the game. The test checks both
 * names and both done counts, then the achievement list before and after a second load. Last, it
 * checks that the message button starts PPMessageList with prefilled text.
 */
package com.brareno.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.brareno.core.model.Achievement;
import com.brareno.core.model.Member;
import com.brareno.ui.R;
import com.brareno.ui.SdkTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.ApiStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CompareFriendScreenTest {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // texts measured as drawn
    public void showsBothSidesAndAReloadKeepsOneRowPerAchievement() {
        // Runs before any ApiStandIn call, since the members and achievements below are created
        // through the SDK it starts.
        SdkTestSupport.start(null, null);
        ApiStandIn api = ApiStandIn.shared();
        long firstClear = api.addAchievement(SdkTestSupport.APP_ID, "First clear", "Clear any song", 10);
        long fullCombo = api.addAchievement(SdkTestSupport.APP_ID, "Full combo", "Miss no note", 30);
        // Bee is kept for her member id, which goes into the intent. Registering also logs her in,
        // so the next post counts for her, and the logout hands the session to Ann.
        Member bee = Screens.register("bee@player.example", "Bee");
        Screens.postAchievement(firstClear, Achievement.Status.DONE);
        Screens.logout();
        // Ann is logged in when the screen opens, so she is the side compared against Bee: two
        // achievements done against Bee's one.
        Screens.register("ann@player.example", "Ann");
        Screens.postAchievement(firstClear, Achievement.Status.DONE);
        Screens.postAchievement(fullCombo, Achievement.Status.DONE);

        Intent intent = new Intent(SdkTestSupport.context(), PPCompareFriend.class);
        intent.putExtra("MEMBER_ID", bee.getMemberId());
        intent.putExtra("MEMBER_NAME", "Bee");
        intent.putExtra("APP_ID", SdkTestSupport.APP_ID);
        intent.putExtra("APP_TITLE", "Ray");
        PPCompareFriend screen;
        // The block ends only after open returns, so the screen's load is answered after its
        // layout instead of during onCreate.
        synchronized (api) { // answered once the screen is laid out, as on a device
            screen = Screens.open(PPCompareFriend.class, intent);
        }
        // Waits for the compared member's name to appear, which marks the load as answered;
        // without it the reads below could see an empty layout.
        Screens.awaitText(screen, R.id.aP);
        assertEquals("Ann", Screens.text(screen, R.id.bb));
        assertEquals("Bee", Screens.text(screen, R.id.aP));
        assertEquals("Message Bee", Screens.text(screen, R.id.bf));
        // These counts follow the posts above: Ann marked two achievements DONE and Bee one.
        assertEquals("2", Screens.text(screen, R.id.aZ));
        assertEquals("1", Screens.text(screen, R.id.aN));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.aW).getVisibility());
        ListView achvs = (ListView) screen.findViewById(R.id.aK);
        // Header rows are subtracted so only achievement rows count: two achievements were added,
        // so two rows.
        assertEquals(2, achvs.getAdapter().getCount() - achvs.getHeaderViewsCount());

        // A second load on the same screen must replace the rows, not add to them: the count stays
        // 2 and does not become 4.
        screen.loadData();
        Screens.settle();
        assertEquals(2, achvs.getAdapter().getCount() - achvs.getHeaderViewsCount());

        screen.findViewById(R.id.bf).performClick();
        Intent message = shadowOf(screen).getNextStartedActivity();
        assertEquals(PPMessageList.class.getName(), message.getComponent().getClassName());
        // The message screen gets its prefilled text through the ETC extra.
        assertTrue(message.getStringExtra("ETC").endsWith("I win!"));
    }
}
