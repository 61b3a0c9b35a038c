/*
 * Exchanges the entered Twitter id and password for an access token off the main thread, then
 * routes the token by mode. In normal mode the token is registered with the core, and
 * RegisterTokenCallback finishes the screen. In posting mode the token goes straight back as the
 * result. In register mode it also starts an external login, with a callback from
 * PPSNSExternLogin. Twitter errors are posted to the core handler as a TwitterErrorHandler, and
 * the task then yields null, so onPostExecute does nothing.
 */
package com.brareno.ui.dialog;

import android.app.Activity;
import android.os.AsyncTask;

import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.SnsServiceToken;
import com.brareno.core.model.SnsService;
import com.brareno.ui.widget.PPDialogEditItem;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

class TokenFetchTask extends AsyncTask {
		final LoginClickListener listener;
		private final PPDialogEditItem idItem;
		private final PPDialogEditItem passwordItem;
		
		TokenFetchTask(LoginClickListener listener, PPDialogEditItem idItem, PPDialogEditItem passwordItem) {
			this.listener = listener;
			this.idItem = idItem;
			this.passwordItem = passwordItem;
		}

	@Override
	protected Object doInBackground(Object... arg) {
		final TwitterFactory twitterInstance = new TwitterFactory();
		final Twitter tUtil = twitterInstance.getInstance();
		final String[] key = { "YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET" };
		tUtil.setOAuthConsumer(key[0], key[1]);
		
		AccessToken accessToken = null;
		try {
			accessToken = tUtil.getOAuthAccessToken(idItem.getEditVal(), passwordItem.getEditVal());
		} catch (final TwitterException e) {
			// The error UI runs through the core handler, and the null return that follows makes
			// onPostExecute skip every branch.
			PPCore.getInstance().getHandler().post(new TwitterErrorHandler(this, e));
		}

		return accessToken;
	}
	
	@Override
	protected void onPostExecute(final Object arg) {
		final AccessToken accessToken = (AccessToken) arg;
		super.onPostExecute(accessToken);
		if (accessToken != null) {
			// In normal mode the token is registered with the core, and the screen stays open
			// until RegisterTokenCallback answers.
			if (!listener.login.registerMode && !listener.login.postingMode) { 
				PPCore.getInstance().registerSnsToken(new RegisterTokenCallback(this, accessToken),
						new SnsServiceToken(SnsService.TWT, accessToken.getToken(), accessToken.getTokenSecret()));
			} else {
				// The token is stored before setResultWithToken so that the result Intent includes
				// both token extras.
				listener.login.loginToken = accessToken.getToken(); 
				listener.login.loginTokenSecret = accessToken.getTokenSecret();
				
				listener.login.setResultWithToken(Activity.RESULT_OK);
				
				if (listener.login.postingMode) {
					
					listener.login.finish();
					
				} else {
					// In register mode dialog 914 is shown and the value returned by externLogin
					// goes to showProgress. The callback gets the login screen as its PPDialog
					// host.
					listener.login.showDialog(914);
					listener.login.showProgress(PPCore.getInstance().externLogin(PPSNSExternLogin.newRegisterCallback(
							SnsService.TWT.name(), listener.login.loginToken, listener.login.loginTokenSecret, listener.login),
							SnsService.TWT.name(), listener.login.loginToken, listener.login.loginTokenSecret, false));
				}
			}
		}
	}
}
