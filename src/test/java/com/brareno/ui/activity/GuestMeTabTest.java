/*
 * Checks the Me tab for a logged-in guest: view ex is shown and ev hidden, the member number line
 * is set, and tapping aj starts MemberMergeController with 1122000 in ETC.
 */
package com.brareno.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.brareno.core.PPConfig;
import com.brareno.core.internal.PPCore;
import com.brareno.ui.R;
import com.brareno.ui.SdkTestSupport;
import com.brareno.ui.dialog.login.FlowTestSupport;
import com.brareno.ui.dialog.login.MemberMergeController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuestMeTabTest {

    /** J3: a guest sees the guest view, with the join button leading to the account merge. */
    @Test
    public void guestMeTabOffersJoining() {
        SdkTestSupport.startLoggedIn(new FlowTestSupport.Recorder(), new PPConfig.OptionalConfig());
        // A plain host activity only supplies the context for the explicit intent to PPMainMe,
        // which Robolectric builds and sets up directly.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PPMainMe me = Robolectric.buildActivity(PPMainMe.class, new Intent(host, PPMainMe.class)).setup().get();

        assertEquals(View.VISIBLE, me.findViewById(R.id.ex).getVisibility());
        assertEquals(View.GONE, me.findViewById(R.id.ev).getVisibility());
        assertEquals("Member number : " + PPCore.getInstance().getMemerId(),
                SocialTestSupport.text(me, R.id.ah));

        me.findViewById(R.id.aj).performClick();
        // The join button starts the merge screen from the Me activity itself, so its queue holds
        // the intent.
        Intent join = shadowOf(me).getNextStartedActivity();
        assertEquals(MemberMergeController.class.getName(), join.getComponent().getClassName());
        assertEquals(1122000, join.getIntExtra("ETC", 0));
    }
}
