package com.brareno.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.brareno.core.model.SnsService;
import com.brareno.ui.R;
import com.brareno.ui.SdkTestSupport;
import com.brareno.ui.widget.PPTitle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import standin.TwitterStandIn;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PostOnSnsScreenTest {

    /**
     * Builds the launch intent that both tests share: "SNS" carries the service and "ETC" carries
     * the text that starts in the editor.
     */
    private static Intent post(SnsService sns, String text) {
        Intent intent = new Intent(SdkTestSupport.context(), PPPostOnSns.class);
        intent.putExtra("SNS", sns);
        intent.putExtra("ETC", text);
        return intent;
    }

    /**
     * The post action is the button held by the PPTitle widget with id gl, not a view of its own.
     */
    private static Button postButton(Activity screen) {
        return ((PPTitle) screen.findViewById(R.id.gl)).getButton();
    }

    @Test
    public void openPostingTweetsTheTextAndABadTokenKeepsItWithItsMessage() throws Exception {
        SdkTestSupport.start(null, null);
        TwitterStandIn twitter = TwitterStandIn.install();
        Twitter client = new TwitterFactory().getInstance();
        client.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
        AccessToken token = client.getOAuthAccessToken("ann_plays", "secret1");

        Intent intent = post(SnsService.TWT, "I am ranked 2 in Ray");
        intent.putExtra("SNS_OPEN_POSTING", "Y");
        intent.putExtra("SNS_LOGIN_TOKEN", token.getToken());
        intent.putExtra("SNS_LOGIN_TOKEN_SECRET", token.getTokenSecret());
        PPPostOnSns screen = Screens.open(PPPostOnSns.class, intent);
        EditText text = (EditText) screen.findViewById(R.id.fk);
        // 121 repeated 'x' characters: the test expects the post button off and the fl counter at
        // -1 for this length.
        text.setText(new String(new char[121]).replace('\0', 'x'));
        assertFalse(postButton(screen).isEnabled());
        assertEquals("-1", ((Button) screen.findViewById(R.id.fl)).getText().toString());
        // Shortening the text must enable the button again, or the click below would do nothing.
        text.setText("I am ranked 2 in Ray");
        postButton(screen).performClick();
        // The test waits for the screen to finish, so the result code and statuses are read only
        // after the post is done.
        SdkTestSupport.await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(Arrays.asList("I am ranked 2 in Ray"), twitter.statusesOf("ann_plays"));

        // The same intent is reused, so the open-posting flag, token secret and text stay the same
        // and only the token changes.
        intent.putExtra("SNS_LOGIN_TOKEN", "twt-nobody");
        PPPostOnSns refused = Screens.open(PPPostOnSns.class, intent);
        postButton(refused).performClick();
        assertEquals("Posting failed.", Screens.alertText());
        assertFalse(refused.isFinishing());
        assertEquals("I am ranked 2 in Ray", ((EditText) refused.findViewById(R.id.fk)).getText().toString());
    }

    @Test
    public void postingToAnUnlinkedFacebookGivesItsMessageAndKeepsTheText() {
        SdkTestSupport.start(null, null);
        // The player is registered but has no Facebook link, so the post below has no account to
        // use.
        Screens.register("ann@player.example", "Ann");
        PPPostOnSns screen = Screens.open(PPPostOnSns.class, post(SnsService.FB, "I am ranked 2 in Ray"));
        postButton(screen).performClick();
        assertEquals("Posting failed.", Screens.alertText());
        assertFalse(screen.isFinishing());
        assertEquals("I am ranked 2 in Ray", ((EditText) screen.findViewById(R.id.fk)).getText().toString());
    }
}
