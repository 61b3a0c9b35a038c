package com.brareno.ui.dialog.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import com.brareno.core.internal.PPCore;
import com.brareno.core.model.ScorePostParam;
import com.brareno.core.model.YN;
import com.brareno.ui.PPImpl;
import com.brareno.ui.R;
import com.brareno.ui.internal.UIHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

@RunWith(RobolectricTestRunner.class)
public class MemberMergeTest extends FlowTestSupport {

    /** A member who signed up on another device. */
    private void memberElsewhere(String email, String nickname, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(api.baseUrl() + "/accounts/register").openConnection();
        c.setDoOutput(true);
        String form = "email=" + URLEncoder.encode(email, "UTF-8") + "&nickname=" + nickname + "&passwd=" + password
                + "&udid=other-device&app_id=" + APP_ID;
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void guestWhoPlayedIsMergedIntoTheExistingAccount() throws Exception {
        memberElsewhere("amy@ray.example", "amy", "secret1");
        api.addLeaderboardMenu(APP_ID, 0, "Main", 11L, "pt", true);
        PPImpl.getInstance().autoLogin(); // this device's guest
        await(() -> delegate.loggedIn != null);
        assertEquals(YN.Y, delegate.loggedIn.getAnonymousYn());
        call(cb -> PPCore.getInstance().postScore(new ScorePostParam(11L, 100), cb));
        String guest = delegate.loggedIn.getNickname();

        UIHelper.startMemberMerge(host, 1123922, guest);
        MemberMergeController controller = open(host, MemberMergeController.class);
        PPMemberMerge merge = open(controller, PPMemberMerge.class);
        type(merge, R.id.cv, "amy@ray.example");
        type(merge, R.id.cF, "abc");
        tap(merge, R.id.ct);
        assertEquals(merge.getString(R.string.gZ), text(merge, R.id.cG));
        type(merge, R.id.cF, "secret1");
        tap(merge, R.id.ct);
        close(merge, controller);

        PPMemberMergeConfirm confirm = open(controller, PPMemberMergeConfirm.class);
        assertEquals(guest, text(confirm, R.id.eF));
        assertEquals(1, ((ListView) confirm.findViewById(R.id.eE)).getAdapter().getCount());
        tap(confirm, R.id.by);
        close(confirm, controller);

        await(controller::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(controller).getResultCode());
        assertEquals("amy@ray.example", PPCore.getInstance().getLoginMember().getEmail());
        assertEquals("amy@ray.example", delegate.loggedIn.getEmail());
    }
}
