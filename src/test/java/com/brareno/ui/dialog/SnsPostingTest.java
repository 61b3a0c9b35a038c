package com.brareno.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.brareno.core.internal.PPCore;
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
        tap(twt, R.id.cJ); // no password
        assertEquals(android.view.View.VISIBLE, twt.findViewById(R.id.cN).getVisibility());
        type(twt, R.id.cL, "tw-pass");
        tap(twt, R.id.cJ);
        close(twt, controller);

        PPPostOnSns post = open(controller, PPPostOnSns.class);
        ((PPTitle) post.findViewById(R.id.gl)).getButton().performClick();
        close(post, controller);

        await(controller::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(controller).getResultCode());
        assertEquals(Arrays.asList("onSnsPostingStart", "onSnsPostingSuccess"),
                delegate.calls.subList(delegate.calls.size() - 2, delegate.calls.size()));
        assertEquals(Arrays.asList("New record: 1000 pt"), twitter.statusesOf("bobby"));
    }
}
