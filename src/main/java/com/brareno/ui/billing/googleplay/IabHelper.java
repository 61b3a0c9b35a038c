/*
 * Talks to the Play Store in-app billing service over AIDL, for one-time "inapp" items only.
 * startSetup must succeed first: it binds the service and sets setupDone. Every later call checks
 * setupDone and the live service reference, and reports IABHELPER_UNKNOWN_ERROR if either is
 * missing. A purchase starts with launchPurchaseFlow, which saves the request code and listener,
 * and ends when the activity passes the checkout result to handleActivityResult.
 * queryInventoryAsync and consumeAsync make their remote calls on a new thread and post the
 * listener call to the main looper.
 */
package com.brareno.ui.billing.googleplay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * Talks to the Google Play billing service (in-app billing v3): setup, the purchase flow, the
 * owned-item query and consumption. Queries and consumption run on a worker thread; every listener
 * is called on the main thread.
 */
public class IabHelper {
	/**
	 * Response codes returned by the billing service. getResponseDesc maps 0 to 8 to text.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	/**
	 * Codes that this helper creates for its own failures. All are at or below -1001, so they
	 * never clash with service codes, and getResponseDesc finds their text at index -1000 - code.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_MISSING_TOKEN = -1007;
	public static final int IABHELPER_UNKNOWN_ERROR = -1008;

	/**
	 * Keys read from the service's reply bundles and from the checkout result intent.
	 */
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	public static final String ITEM_TYPE_INAPP = "inapp";

	private static final String TAG = "pplus_iab";
	/**
	 * Passed in every service call. Setup fails unless the service supports this version for inapp
	 * items.
	 */
	private static final int API_VERSION = 3;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onPurchaseFinished(IabResult result, Purchase info);
	}

	Context context;
	/**
	 * Set when the service connects and cleared when it disconnects. Calls check this as well as
	 * setupDone, because a disconnect leaves setupDone true.
	 */
	IInAppBillingService service;
	ServiceConnection serviceConn;
	boolean debugLog = false;
	boolean setupDone = false;

	/**
	 * Written by launchPurchaseFlow and read, then cleared, by handleActivityResult. Only one
	 * purchase can be pending, so a second launch replaces the first one's listener.
	 */
	int requestCode;
	OnIabPurchaseFinishedListener purchaseListener;

	/**
	 * Worker threads post listener calls through this handler so that listeners always run on the
	 * main thread.
	 */
	final Handler mainHandler = new Handler(Looper.getMainLooper());

	public IabHelper(Context ctx) {
		// Keeps the application context, so the helper never holds on to an activity.
		context = ctx.getApplicationContext();
	}

	public void setDebugLogging(boolean enable) {
		debugLog = enable;
	}

	/**
	 * Binds the billing service and checks in-app billing v3 support. The listener gets
	 * BILLING_UNAVAILABLE when no service answers.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// A second call after a successful setup throws. After a failed setup setupDone is still
		// false, so startSetup may be called again.
		if (setupDone) {
			throw new IllegalStateException("IAB helper is already set up.");
		}
		logDebug("Starting in-app billing setup.");
		serviceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				service = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// asInterface returns null for a null binder. That case is reported as billing
				// unavailable.
				service = IInAppBillingService.Stub.asInterface(binder);
				if (service == null) {
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
							"Billing service unavailable on device."));
					return;
				}
				try {
					int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
					if (response != BILLING_RESPONSE_RESULT_OK) {
						listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
						return;
					}
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
							"RemoteException while setting up in-app billing."));
					return;
				}
				// Set only after the service is bound and v3 support for inapp items is confirmed,
				// so any failure above leaves the helper unusable.
				setupDone = true;
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// The bind intent names the Play Store package explicitly, so no other app can answer it.
		serviceIntent.setPackage("com.android.vending");
		boolean bound = false;
		try {
			// A refused bind (false or SecurityException) calls the listener synchronously, before
			// startSetup returns. A successful bind reports later, through onServiceConnected on
			// the main thread.
			bound = context.bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			Log.w(TAG, "billing service bind refused", e);
		}
		if (!bound) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	/**
	 * Starts the store's checkout for sku with the developer payload. The result comes back through
	 * the activity's onActivityResult under requestCode, which must pass it to handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
			String extraData) {
		if (!setupDone || service == null) {
			listener.onPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB helper is not set up."), null);
			return;
		}
		try {
			logDebug("Constructing buy intent for " + sku);
			// extraData is sent as the developer payload of the purchase.
			Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP,
					extraData);
			// A bundle with no response code counts as OK. See getResponseCodeFromBundle.
			int response = getResponseCodeFromBundle(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			// Saved before checkout starts, so that handleActivityResult can match the reply to
			// this flow.
			this.requestCode = requestCode;
			purchaseListener = listener;
			// The checkout result reaches the activity's onActivityResult with this requestCode.
			// The fill-in intent is empty and all flags are 0.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (SendIntentException e) {
			listener.onPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			listener.onPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
					"Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * Hands a checkout result to the purchase listener. Returns false when requestCode is not the
	 * purchase flow's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false for a foreign request code or when no flow is pending. For example, a flow
		// started with 10001 ignores a result for 10002, and the activity then handles that result
		// itself.
		if (requestCode != this.requestCode || purchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener;
		// The listener is cleared before it is called, so a second delivery of the same result, or
		// a call made from inside the listener, returns false.
		purchaseListener = null;

		if (data == null) {
			listener.onPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}
		// A result intent with no extras counts as service code OK. The activity result code then
		// decides the outcome.
		int responseCode = getResponseCodeFromIntent(data);
		String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

		// Success needs both an OK activity result and an OK service code.
		if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
			if (purchaseData == null || dataSignature == null) {
				listener.onPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR,
						"IAB returned null purchaseData or dataSignature"), null);
				return true;
			}
			Purchase purchase;
			try {
				purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
			} catch (JSONException e) {
				listener.onPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
				return true;
			}
			listener.onPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		} else if (resultCode == Activity.RESULT_OK) {
			// The activity returned OK but the service did not. The service code is passed through
			// unchanged, for example 7 for an item that is already owned.
			listener.onPurchaseFinished(new IabResult(responseCode, "Problem purchashing item."), null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			// A canceled activity is always reported as -1005, whatever service code came with it.
			listener.onPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		} else {
			listener.onPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."),
					null);
		}
		return true;
	}

	/** Reads the owned items on a worker thread. */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				IabResult result;
				// Filled only by queryPurchases. If an exception stops it partway, the partly
				// filled inventory is dropped.
				Inventory inv = new Inventory();
				try {
					result = queryPurchases(inv);
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				final IabResult fResult = result;
				// The listener gets a null inventory on every failure, so it must check the result
				// before reading inv, as BillingService does.
				final Inventory fInv = fResult.isSuccess() ? inv : null;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(fResult, fInv);
					}
				});
			}
		}, "iab-query").start();
	}

	private IabResult queryPurchases(Inventory inv) throws RemoteException, JSONException {
		if (!setupDone || service == null) {
			return new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB helper is not set up.");
		}
		// A null token asks for the first page. Each later call passes the token from the page
		// before.
		String continueToken = null;
		do {
			Bundle ownedItems = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			int response = getResponseCodeFromBundle(ownedItems);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error refreshing inventory (querying owned items).");
			}
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
			// Either list missing fails the whole query, even when earlier pages were already
			// added.
			if (purchaseDataList == null || signatureList == null) {
				return new IabResult(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
			}
			for (int i = 0; i < purchaseDataList.size(); ++i) {
				// Purchase data and signatures are paired by index. A JSONException from Purchase
				// ends the query and becomes IABHELPER_BAD_RESPONSE in queryInventoryAsync.
				inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, purchaseDataList.get(i), signatureList.get(i)));
			}
			// A null or empty token ends the loop. For example, a first page that returns token
			// "t" leads to a second call with "t"; if that page returns no token, the loop stops
			// after two calls.
			continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
		} while (continueToken != null && continueToken.length() > 0);
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	/** Consumes an owned purchase on a worker thread, so that it can be bought again. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				IabResult result;
				// The token is checked before setup, so a purchase without a token reports
				// IABHELPER_MISSING_TOKEN even on a helper that is not set up.
				String token = purchase.getPurchaseToken();
				if (token == null || token.length() == 0) {
					result = new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getInappId());
				} else if (!setupDone || service == null) {
					result = new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB helper is not set up.");
				} else {
					try {
						// Sends only the purchase token. Once consumed, the item is no longer
						// returned by queryPurchases.
						int response = service.consumePurchase(API_VERSION, context.getPackageName(), token);
						result = (response == BILLING_RESPONSE_RESULT_OK)
								? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getInappId())
								: new IabResult(response, "Error consuming sku " + purchase.getInappId());
					} catch (RemoteException e) {
						result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
					}
				}
				final IabResult fResult = result;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFinished(fResult);
					}
				});
			}
		}, "iab-consume").start();
	}

	/**
	 * Service codes index iabMsgs directly. Helper codes index helperMsgs at -1000 - code, so
	 * -1004 gives index 4, "-1004:Send intent failed". Codes out of range give "9:Unknown" or
	 * "-1020:Unknown IAB Helper Error", and codes from -1 to -999 give, for example, "-1:Unknown".
	 */
	static String getResponseDesc(int code) {
		String[] iabMsgs = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/"
				+ "5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
		String[] helperMsgs = ("0:OK/-1001:Remote exception during initialization/-1002:Bad response received/"
				+ "-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/"
				+ "-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error").split("/");
		if (code <= -1000) {
			int index = -1000 - code;
			return (index >= 0 && index < helperMsgs.length) ? helperMsgs[index] : code + ":Unknown IAB Helper Error";
		}
		return (code >= 0 && code < iabMsgs.length) ? iabMsgs[code] : code + ":Unknown";
	}

	static int getResponseCodeFromBundle(Bundle b) {
		// A missing key counts as OK. An Integer or a Long is accepted, with the Long narrowed to
		// int. Any other type gives IABHELPER_BAD_RESPONSE.
		Object o = b.get(RESPONSE_CODE);
		if (o == null) {
			return BILLING_RESPONSE_RESULT_OK;
		} else if (o instanceof Integer) {
			return ((Integer) o).intValue();
		} else if (o instanceof Long) {
			return (int) ((Long) o).longValue();
		}
		return IABHELPER_BAD_RESPONSE;
	}

	static int getResponseCodeFromIntent(Intent i) {
		Bundle extras = i.getExtras();
		// An intent with no extras counts as OK, like a bundle with no code.
		return extras == null ? BILLING_RESPONSE_RESULT_OK : getResponseCodeFromBundle(extras);
	}

	void logDebug(String msg) {
		// Logs only after setDebugLogging(true). Logging is off by default.
		if (debugLog) {
			Log.d(TAG, msg);
		}
	}
}
