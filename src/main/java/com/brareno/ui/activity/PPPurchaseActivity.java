/*
 * Routes a purchase for the in-app item id in the launching intent to the input screen for the
 * configured payment gateway, then finishes. For Google Play it checks the pg codes from PPCore:
 * no codes or a single "MARKET" code opens the Google Play input screen directly, and any other
 * list first asks the delegate for a game auth, with a listener opening the Google chooser screen
 * once the matching result arrives. Screen classes are loaded by name, so a missing payment jar is
 * logged and the activity cancels. onDestroy always reports the UI as closed to the delegate.
 */
package com.brareno.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.brareno.core.internal.PPCore;
import com.brareno.ui.PPImpl;
import com.brareno.ui.internal.Utility;

import java.util.List;

/**
 * Opens the purchase screen of the configured payment gateway and closes itself.
 */
public class PPPurchaseActivity extends Activity {
	/**
	 * Set from the intent in onCreate and forwarded to every screen this activity opens, including
	 * later from the auth listener.
	 */
	private String inAppId = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utility.Log.info("pplus", "ppurchaseActivity!!");
		
		// getStringExtra returns null when the extra is absent, and that null is forwarded
		// unchanged.
		inAppId = getIntent().getStringExtra("INAPP_ID");
		Class<?> purchaseClass = null;
		try {
			// A gateway outside the four cases leaves purchaseClass null, so the activity just
			// finishes.
			switch(PPCore.getInstance().getConfig().optionalConfig.pg) {
				case GOOGLEPLAY:
					List<String> pgList = PPCore.getInstance().getPgCodes();
					// The code match is case-insensitive. For example, ["MARKET","X"] takes the
					// auth flow, ["market"] opens Google Play input directly, and [] falls back to
					// Google Play input with a warning.
					if(pgList.size() > 1) {
						startGoogleAuthFlow();
					} else if(pgList.size() == 1){
						String pg = pgList.get(0);
						if(pg.equalsIgnoreCase("MARKET")) {
							purchaseClass = Class.forName("com.brareno.ui.activity.PPPaymentGoogleplayInputActivity");
						} else {
							startGoogleAuthFlow();
						}
					} else { // pgList.size() == 0
						purchaseClass = Class.forName("com.brareno.ui.activity.PPPaymentGoogleplayInputActivity");
						Utility.Log.warn("pplus", "there isn't pg_code. default, googleplay will" +
								"be start. check to pm.");
					}
					break;
				case OLLEHMARKET:
					purchaseClass = Class.forName("com.brareno.ui.activity.PPPurchaseOllehInputActivity");
					break;
				case OZSTORE:
					purchaseClass = Class.forName("com.brareno.ui.activity.PPPurchaseOzStoreInputActivity");
					break;
				case TSTORE:
					purchaseClass = Class.forName("com.brareno.ui.activity.PPPurchaseTstoreInputActivity");
					break;
				default:
					break;
			}	
		} catch (ClassNotFoundException e) {
			// The gateway switch runs again here only to name the expected jar in the log message.
			String msg = "Purchase jar";
			switch(PPCore.getInstance().getConfig().optionalConfig.pg) {
				case GOOGLEPLAY:
					msg = "pp_googlePayment.jar";
					break;
				case OLLEHMARKET:
					msg = "pp_ollehPayment.jar";
					break;
				case OZSTORE:
					msg = "pp_ozPayment.jar";
					break;
				case TSTORE:
					msg = "pp_tstorePayment.jar";
					break;
				default:
					break;
			}
			msg = "Failed to load " + msg +" file.";
			msg += " Do you include this file to the project classpath?";
			Log.e("pplus", msg);
			// The return skips the finish at the end of the method, and the caller receives
			// RESULT_CANCELED.
			setResult(Activity.RESULT_CANCELED);
			finish();
			return;
		} catch (IllegalStateException ie) {
			Log.w("pplus", "onCreate_ISE! in Unity, there is a starnge phenomenon, when memory leak..");
			// This path returns without calling finish, so the activity stays open.
			return;
		}
		
		// Null after the auth flow has started or for an unknown gateway, so no screen opens here.
		if(purchaseClass != null) {
			Intent intent = new Intent(PPPurchaseActivity.this, purchaseClass);
			intent.putExtra("INAPP_ID", inAppId);
			startActivity(intent);
		}
		// Runs on every path that reaches this point, including after startGoogleAuthFlow, so in
		// that case the chooser is opened later by the listener and not by this method.
		finish();
	}
	
	private void startPurchase() {
		Class<?> purchaseClass = null;
		try {
			switch(PPCore.getInstance().getConfig().optionalConfig.pg) {
				case GOOGLEPLAY:
					List<String> pgList = PPCore.getInstance().getPgCodes();
					if(pgList.size() > 1) {
						startGoogleAuthFlow();
					} else if(pgList.size() == 1){
						String pg = pgList.get(0);
						if(pg.equalsIgnoreCase("MARKET")) {
							purchaseClass = Class.forName("com.brareno.ui.activity.PPPaymentGoogleplayInputActivity");
						} else {
							startGoogleAuthFlow();
						}
					} else { // pgList.size() == 0
						purchaseClass = Class.forName("com.brareno.ui.activity.PPPaymentGoogleplayInputActivity");
						Utility.Log.warn("pplus", "there isn't pg_code. default, googleplay will" +
								"be start. check to pm.");
					}
					break;
				case OLLEHMARKET:
					purchaseClass = Class.forName("com.brareno.ui.activity.PPPurchaseOllehInputActivity");
					break;
				case OZSTORE:
					purchaseClass = Class.forName("com.brareno.ui.activity.PPPurchaseOzStoreInputActivity");
					break;
				case TSTORE:
					purchaseClass = Class.forName("com.brareno.ui.activity.PPPurchaseTstoreInputActivity");
					break;
				default:
					break;
			}	
		} catch (ClassNotFoundException e) {
			String msg = "Purchase jar";
			switch(PPCore.getInstance().getConfig().optionalConfig.pg) {
				case GOOGLEPLAY:
					msg = "pp_googlePayment.jar";
					break;
				case OLLEHMARKET:
					msg = "pp_ollehPayment.jar";
					break;
				case OZSTORE:
					msg = "pp_ozPayment.jar";
					break;
				case TSTORE:
					msg = "pp_tstorePayment.jar";
					break;
				default:
					break;
			}
			msg = "Failed to load " + msg +" file.";
			msg += " Do you include this file to the project classpath?";
			Log.e("pplus", msg);
			setResult(Activity.RESULT_CANCELED);
			finish();
			return;
		} catch (IllegalStateException ie) {
			Log.w("pplus", "onCreate_ISE! in Unity, there is a starnge phenomenon, when memory leak..");
			return;
		}
		
		if(purchaseClass != null) {
			Intent intent = new Intent(PPPurchaseActivity.this, purchaseClass);
			intent.putExtra("INAPP_ID", inAppId);
			startActivity(intent);
		}
		finish();
	}
	
	// Requests the game auth and opens the Google payment chooser once it is set for the current user.
	private void startGoogleAuthFlow() {
		// Captured so that only an auth result for this same request opens the chooser; results
		// for other ids are ignored.
		final String userId = PPImpl.getInstance().createTransactionId();
		final PPImpl.OnGameAuthSetListener authSetListener = new PPImpl.OnGameAuthSetListener() {
			@Override
			public final void onGameAuthSet(String uId) {
				// A callback carrying any other id leaves this activity untouched.
				if(userId.equals(uId)) {
					try {
						Class<?> cls = Class.forName("com.brareno.ui.activity.PPPurchaseGoogleChooserActivity");
						final Intent i = new Intent(PPPurchaseActivity.this, cls);
						i.putExtra("INAPP_ID", inAppId);
						// The cast picks the String overload of putExtra, because a bare null
						// would be ambiguous among the overloads.
						i.putExtra("GAMEAUTH", (String)null);
						startActivity(i);
						finish();
					} catch (ClassNotFoundException e) {
						// On failure this only logs; it neither finishes the activity nor sets a
						// result.
						Utility.Log.error("pplus", "Failed to load pp_googlePayment.jar file. Do you " +
								"include this file to the project classpath?");
					}
				}
			}
		};
		((PPImpl) PPImpl.getInstance()).setAuthSetListener(authSetListener);
		// The listener is registered before this call, so it is already in place even if the
		// delegate answers during the request.
		PPImpl.getInstance().getDelegate().requestGameAuth(userId);
	}
	
	@Override
	protected void onDestroy() {
		try {
			// Called on every destroy, including after the cancel path in onCreate.
			PPImpl.getInstance().getDelegate().onUiClosed();
		} catch (IllegalStateException ie) {
			// The exception is swallowed so that super.onDestroy, which Android requires, still
			// runs.
			Log.w("pplus", "onDestory_ ISE! in Unity, there is a starnge phenomenon, when memory leak..");
		}
		super.onDestroy();
	}
}
