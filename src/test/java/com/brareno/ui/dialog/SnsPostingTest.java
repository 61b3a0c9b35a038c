/*
 * Follows connectSns through SnsPostingController, which opens a login screen for the service and
 * then a posting step. It finishes with RESULT_OK after the post, and the last calls the delegate
 * records are onSnsPostingStart and onSnsPostingSuccess. The Twitter test reads posts back from
 * the object installed at its start and repeats the flow after a fresh login. The Facebook test
 * stores a token in one session and posts in the next, where PPFbLogin is opened twice.
 */
package com.brareno.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.SnsServiceToken;
import com.brareno.core.model.SnsBundle;
import com.brareno.core.model.SnsService;
import com.brareno.ui.PPImpl;
import com.brareno.ui.R;
import com.brareno.ui.activity.PPPostOnSns;
import com.brareno.ui.dialog.login.FlowTestSupport;
import com.brareno.ui.widget.PPTitle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import standin.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
public class SnsPostingTest extends FlowTestSupport {

    @Test
    public void connectSnsSignsInToTwitterThenPosts() {
        TwitterStandIn twitter = TwitterStandIn.install();
        call(cb -> PPCore.getInstance().register(cb, "amy@ray.example", "amy", "secret1"));
        SnsBundle bundle = new SnsBundle();
        bundle.setMessage("New record: 1000 pt");

        PPImpl.getInstance().connectSns(host, SnsService.TWT, bundle, 9);
        SnsPostingController controller = open(host, SnsPostingController.class);
        PPTwtLogin twt = open(controller, PPTwtLogin.class);
        type(twt, R.id.cK, "bobby");
        // With no password typed, the tap must show the view checked next instead of signing in.
        tap(twt, R.id.cJ); // no password
        assertEquals(android.view.View.VISIBLE, twt.findViewById(R.id.cN).getVisibility());
        type(twt, R.id.cL, "tw-pass");
        tap(twt, R.id.cJ);
        // close hands the finished login back to the controller, which is then expected to open
        // PPPostOnSns.
        close(twt, controller);

        PPPostOnSns post = open(controller, PPPostOnSns.class);
        ((PPTitle) post.findViewById(R.id.gl)).getButton().performClick();
        close(post, controller);

        await(controller::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(controller).getResultCode());
        // Only the last two delegate calls are compared, so anything recorded earlier in the test
        // does not matter.
        assertEquals(Arrays.asList("onSnsPostingStart", "onSnsPostingSuccess"),
                delegate.calls.subList(delegate.calls.size() - 2, delegate.calls.size()));
        assertEquals(Arrays.asList("New record: 1000 pt"), twitter.statusesOf("bobby"));

        // after a new login the link is known, its tokens are not: Twitter's sign-in comes first
        call(cb -> PPCore.getInstance().logout(cb));
        call(cb -> PPCore.getInstance().login(cb, "amy@ray.example", "secret1", false, null));
        bundle.setMessage("New record: 1200 pt");
        PPImpl.getInstance().connectSns(host, SnsService.TWT, bundle, 9);
        SnsPostingController again = open(host, SnsPostingController.class);
        PPTwtLogin twtAgain = open(again, PPTwtLogin.class);
        type(twtAgain, R.id.cK, "bobby");
        type(twtAgain, R.id.cL, "tw-pass");
        tap(twtAgain, R.id.cJ);
        close(twtAgain, again);
        PPPostOnSns second = open(again, PPPostOnSns.class);
        ((PPTitle) second.findViewById(R.id.gl)).getButton().performClick();
        close(second, again);
        await(again::isFinishing);
        // Both messages sit under the same account in order, so the second post went through the
        // sign-in typed again in this session.
        assertEquals(Arrays.asList("New record: 1000 pt", "New record: 1200 pt"), twitter.statusesOf("bobby"));
    }

    @Test
    public void facebookLinkedInAnEarlierSessionPostsAfterANewLogin() {
        call(cb -> PPCore.getInstance().register(cb, "amy@ray.example", "amy", "secret1"));
        // The token is stored while signed in, and the session is then replaced by logout and
        // login before connectSns.
        call(cb -> PPCore.getInstance().registerSnsToken(cb, new SnsServiceToken(SnsService.FB, "fb-amy", "")));
        call(cb -> PPCore.getInstance().logout(cb));
        call(cb -> PPCore.getInstance().login(cb, "amy@ray.example", "secret1", false, null));
        SnsBundle bundle = new SnsBundle();
        bundle.setMessage("Stage 9 cleared");

        PPImpl.getInstance().connectSns(host, SnsService.FB, bundle, 9);
        SnsPostingController controller = open(host, SnsPostingController.class);
        PPFbLogin fbLogin = open(controller, PPFbLogin.class);
        close(fbLogin, controller);
        // After the first PPFbLogin closes, the controller opens PPFbLogin a second time, and
        // closing this one ends the flow.
        PPFbLogin feed = open(controller, PPFbLogin.class);
        close(feed, controller);
        await(controller::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(controller).getResultCode());
        assertEquals("onSnsPostingSuccess", delegate.calls.get(delegate.calls.size() - 1));
    }
}
