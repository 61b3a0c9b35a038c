/*
 * Lets the user write a message and post it to the social network service passed in the "SNS"
 * intent extra. initContent reads the intent extras, sets up the title and its post button, and
 * adds text watchers that keep a remaining-character counter and the post button's enabled state
 * current. A post click shows a progress dialog and then either posts straight to Twitter on a
 * background thread using tokens from the extras (open posting mode) or hands the trimmed text to
 * PPCore.writeOnSns with a callback. Open posting mode also makes back navigation return
 * RESULT_CANCELED to the caller.
 */
package com.brareno.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.model.SnsService;
import com.brareno.ui.PPDelegate;
import com.brareno.ui.R;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;
import com.brareno.ui.widget.PPTitle;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

public class PPPostOnSns extends PPWhiteLabelSupportingActivity{

	/**
	 * Character limit for every service except FB; it is also the counter's starting value.
	 */
	private final int maxLength = 120;
	/**
	 * Set only when the "SNS_OPEN_POSTING" extra is non-empty; it selects the direct Twitter path
	 * and the result-returning back behaviour.
	 */
	private boolean openPostingMode = false;
	SnsService snsService;
	EditText messageInput;
	private ProgressDialog progressDialog;

	/**
	 * Access token pair read from the extras and used only by PostOnTwitterTask; both stay null
	 * when no extras are present.
	 */
	private String loginToken = null;
	private String loginTokenSecret = null;

	@Override
	final int getContentLayoutId() {
		return R.layout.aC;
	}

	/**
	 * For FB this returns a fixed 100, so every "remaining >= 0" check passes; otherwise it counts
	 * the trimmed text, e.g. 125 characters plus trailing spaces gives 120 - 125 = -5, which
	 * blocks posting.
	 */
	private int getRemainingChars(){
        if (snsService == SnsService.FB)
            return 100;
		String msg = messageInput.getText().toString().trim();
		return maxLength - msg.length();
	}

	private void setupCharCounter() {

		final Button counterButton = (Button)findViewById(R.id.fl);
		counterButton.setVisibility(View.VISIBLE);
		// The counter shows the full limit until the first text change updates it.
		counterButton.setText(Integer.toString(maxLength));

		messageInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
                if (snsService != SnsService.FB) {
                    int remaining = getRemainingChars();

                    counterButton.setText(Integer.toString(remaining));
                    // Over the limit the counter gets one background drawable, and within the
                    // limit (zero included) it gets the other.
                    if (remaining < 0) {
                        counterButton.setBackgroundResource(R.drawable.aA);
                    } else {
                        counterButton.setBackgroundResource(R.drawable.ay);
                    }
                }
			}
		});
	}

	@Override
	protected final void navigateBack(Activity baseActivity) {
		// In open posting mode the caller waits for a result, so the screen finishes with
		// RESULT_CANCELED instead of using the base navigation.
		if(openPostingMode) {
			setResult(Activity.RESULT_CANCELED, new Intent());
		    finish();
		    return;
		}
		super.navigateBack(baseActivity);
	}

	@Override
	final void initContent() {
		// One dialog is created here and shared by both posting paths, which dismiss it when they
		// are done.
		progressDialog = UIHelper.createProgressDialog(PPPostOnSns.this, R.string.gb);
		if(getIntent()!=null) {
			if(getIntent().getExtras()!=null) {
				String openPostingModeTxt = getIntent().getExtras().getString("SNS_OPEN_POSTING");
				// Any non-empty value turns the mode on; the value itself is never read.
				if(!TextUtils.isEmpty(openPostingModeTxt)) openPostingMode = true;

				loginToken = getIntent().getExtras().getString("SNS_LOGIN_TOKEN");
				loginTokenSecret = getIntent().getExtras().getString("SNS_LOGIN_TOKEN_SECRET");
			}
		}

		messageInput = ((EditText)findViewById(R.id.fk));

		// snsService has to be set before the title, the counter and the watchers below, which all
		// read it.
		snsService = (SnsService)getIntent().getExtras().get("SNS");

		final PPTitle title = (PPTitle)findViewById(R.id.gl);
        title.setText(getString(R.string.fU,
                UIHelper.getSnsName(this, snsService)));
        title.setButtonText(getString(R.string.fR));
        title.setButtonClickListener(new PostBtnListener());

		// the character counter is only shown for services with a length limit
		if (snsService != SnsService.FB) {
			setupCharCounter();
		}

		final Button postButton = title.getButton();
		// The post button starts disabled; the setText of the "ETC" extra below fires the
		// watchers, so prefilled text enables it at once.
		postButton.setEnabled(false);
		messageInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
                if (snsService != SnsService.FB) {
                    // With the limit of 120, 120 trimmed characters leave 0 and enable posting,
                    // while 121 leave -1 and disable it; FB only needs a non-empty field,
                    // whitespace included.
                    postButton.setEnabled(getRemainingChars() >= 0);
                } else {
                    postButton.setEnabled(s.length() > 0);
                }
			}
		});

		messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// The keyboard's Done action acts as a click on the post button; returning false
				// leaves the editor's default handling in place.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					title.getButton().performClick();
				}
				return false;
			}
		});

		messageInput.setText(getIntent().getStringExtra("ETC"));
		hideLoading();
		// Posting the focus request runs it after the current layout pass rather than during
		// initContent.
		messageInput.post(new Runnable() {

            @Override
            public void run() {
            	messageInput.requestFocus();
            }
        });
	}

	@Override
	protected final void loadData() {
	}

	@Override
	final PPDelegate.UIType getUiType() {
		return PPDelegate.UIType.LEADERBOARD;
	}

	@Override
	final boolean canExit() {
		return false;
	}

	private final class PostBtnListener implements View.OnClickListener {

		@Override
		public final void onClick(View v) {
			// The limit is checked again because a click can come from the Done action as well as
			// from the button.
			if (getRemainingChars() < 0) {
				return;
			}

			//trying to write on sns
			progressDialog.show();
			if(openPostingMode) {
				// The argument is ignored; the task reads the message straight from messageInput.
				new PostOnTwitterTask().execute(new String[] { "" });
			}
			else {
				PPCore.getInstance().writeOnSns(new ApiCallbackAdapter() {

                    // On success the dialog is closed and the screen leaves through onBackPressed;
                    // on error it stays open with its text.
                    private void finishPosting() {
                        UIHelper.dismissSafely(progressDialog);
                        onBackPressed();
                    }

                    @Override
                    public void onError(Throwable e) {
                        UIHelper.dismissSafely(progressDialog);
                        UIHelper.showSimpleAlert(PPPostOnSns.this, getString(R.string.aW));
                    }

                    @Override
                    public void onSuccess(Object obj) {
                        finishPosting();
                    }
                }, snsService, messageInput.getText().toString().trim());
			}
		}
	}

	/**
	 * Raw AsyncTask whose result is always null; all of its effects happen inside postTweet.
	 */
	private class PostOnTwitterTask extends AsyncTask{

		@Override
		protected Object doInBackground(Object... params) {
			return postTweet();
		}

		private String postTweet(){
			String[] keys = new String[] { "YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET" };

			// The consumer pair and the user's access token from the extras are both set before
			// updateStatus, because the request needs both to be signed.
			AccessToken token = new AccessToken(loginToken, loginTokenSecret);

			TwitterFactory factory = new TwitterFactory();
			Twitter twitter = factory.getInstance();
			twitter.setOAuthConsumer(keys[0], keys[1]);
			twitter.setOAuthAccessToken(token);

			try {
				twitter.updateStatus(messageInput.getText().toString().trim());
				// On success the caller gets RESULT_OK; the finally block closes the dialog on
				// both success and failure.
				setResult(Activity.RESULT_OK);
				finish();
			} catch (TwitterException e) {
				Utility.Log.errorWithThrowable("pplus", "[PostOnTwitterTask] : ", e);
				// As in the other mode, a failed post keeps the screen and its text for a retry.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						UIHelper.showSimpleAlert(PPPostOnSns.this, getString(R.string.aW));
					}
				});
				return null;
			}
			finally {
				UIHelper.dismissSafely(progressDialog);
			}
			return null;
		}
	}

}
