/*
 * Runs one Google Play in-app purchase for the item id passed in the launching intent and reports
 * the outcome to the delegate held by PPImpl. onCreate checks the SDK singletons and login, shows
 * a centered spinner, then initExtraAndGoogleIAP chains asynchronous steps: IabHelper setup, an
 * inventory query, a server request for the purchase payload, and the purchase flow itself. A
 * billing failure at any step becomes an ApiFailException and goes through handleApiFailure, which
 * may show a blocking dialog before reporting failure and finishing. The purchase flow's result
 * comes back through onActivityResult, which must forward it to the same IabHelper instance.
 */
package com.brareno.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.ErrorCode;
import com.brareno.core.LogLevel;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.model.purchase.GoogleIAPRequest;
import com.brareno.ui.PPImpl;
import com.brareno.ui.R;
import com.brareno.ui.billing.googleplay.IabHelper;
import com.brareno.ui.billing.googleplay.IabResult;
import com.brareno.ui.billing.googleplay.Inventory;
import com.brareno.ui.billing.googleplay.Purchase;
import com.brareno.ui.internal.Utility;

public class PPPaymentGoogleplayInputActivity extends PPBaseActivity {
    private final String logTag = "pplus_gg_payment";

    /**
     * Request code given to launchPurchaseFlow; onActivityResult forwards results to the helper
     * only for this code.
     */
    private final int purchaseRequestCode = 100;
    /**
     * A result carrying this code just finishes the activity.
     */
    private final int finishRequestCode = 101;

    /**
     * Set from the INAPP_ID extra before setup starts and read by every success and failure
     * callback below.
     */
    String storeInAppId;

    private ProgressBar progressBar;
    /**
     * Created in initExtraAndGoogleIAP; stays null when onCreate exits early, which
     * onActivityResult checks for.
     */
    IabHelper iabHelper;

    /**
     * Replaces the whole content view with a frame holding only a centered spinner, which stays
     * until the activity finishes.
     */
    private void showLoadingView() {
        FrameLayout layout = new FrameLayout(this);

        progressBar = new ProgressBar(this);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        layout.addView(progressBar, params);

        setContentView(layout);
    }

    /**
     * Both branches end the same way: the delegate gets notifyPurchaseFailure with a zero amount
     * and the activity finishes. With a dialog, this waits until the user taps its button. User
     * cancellation never shows a dialog, even when showDialog is true.
     */
    private void handleApiFailure(final ApiFailException e, boolean showDialog) {
        if (showDialog && e.resultCode != ErrorCode.API_ERR_PAY_USER_CANCEL) {
            String message = null;
            // Two codes get their own messages. The not-supported and generic messages embed the
            // numeric result code, e.g. getString(R.string.cd, e.resultCode).
            if (e.resultCode == ErrorCode.API_ERR_PAY_GOOGLE_NOT_SUPPORTED) {
                message = getString(R.string.cf, e.resultCode);
            } else if (e.resultCode == ErrorCode.API_ERR_PAY_NEED_VERIFY) {
                message = getString(R.string.ce);
            } else {
                message = getString(R.string.cd, e.resultCode);
            }

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    PPImpl.getInstance().getDelegate().notifyPurchaseFailure(storeInAppId, 0L, e);
                    finish();
                }
            };
            showDialog(message, listener);
        } else {
            PPImpl.getInstance().getDelegate().notifyPurchaseFailure(storeInAppId, 0L, e);
            finish();
        }
    }

    /**
     * Not cancelable, so the positive button is the only way out and its listener always runs.
     */
    private void showDialog(final String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(PPPaymentGoogleplayInputActivity.this)
                .setMessage(message)
                .setTitle(R.string.B)
                .setCancelable(false)
                .setPositiveButton(R.string.aj, listener)
                .show();
    }

    // Maps a billing response code to the matching API failure.
    private static ApiFailException toApiFailException(int responseCode) {
        // Example: a response of 1 or -1005 becomes API_ERR_PAY_USER_CANCEL, which
        // handleApiFailure reports without a dialog. A code not listed, such as 2, becomes
        // API_ERR_PAY_GOOGLE_UNKNOWN.
        ApiFailException apiFailException = null;
        switch (responseCode) {
            case -1005:
            case 1:
                apiFailException = new ApiFailException(ErrorCode.API_ERR_PAY_USER_CANCEL, null);
                break;
            case 3:
                apiFailException = new ApiFailException(ErrorCode.API_ERR_PAY_GOOGLE_NOT_SUPPORTED, null);
                break;
            case 4:
                apiFailException = new ApiFailException(ErrorCode.API_ERR_PAY_ITEM_UNAVAILABLE, null);
                break;
            case 5:
                apiFailException = new ApiFailException(ErrorCode.API_ERR_PAY_GOOGLE_DEVELOPER, null);
                break;
            case 6:
                apiFailException = new ApiFailException(ErrorCode.API_ERR_PAY_GOOGLE_ERROR, null);
                break;
            case 7:
                apiFailException = new ApiFailException(ErrorCode.API_ERR_PAY_GOOGLEITEM_ALREADY_OWNED, null);
                break;
            case 8:
                apiFailException = new ApiFailException(ErrorCode.API_ERR_PAY_GOOGLE_ITEM_NOT_OWNED, null);
                break;
            default:
                apiFailException = new ApiFailException(ErrorCode.API_ERR_PAY_GOOGLE_UNKNOWN, null);
        }
        return apiFailException;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.Log.debug(logTag, "onCreate");

        // If either singleton lookup throws, the activity closes without notifying any delegate.
        try {
            PPImpl.getInstance();
            PPCore.getInstance();
        } catch (Exception e) {
            finish();
            return;
        }

        // When isLoggedIn2 returns false, the activity also ends quietly, before any loading view
        // or billing work.
        if (!PPImpl.getInstance().isLoggedIn2()) {
            finish();
            return;
        }

        showLoadingView();

        initExtraAndGoogleIAP();
    }

    /**
     * Each nested callback moves on only on success. The purchase flow starts only after setup and
     * the inventory query succeed and the server returns a payload.
     */
    private void initExtraAndGoogleIAP() {
        Bundle bundle = getIntent().getExtras();
        PPImpl impl = (PPImpl) PPImpl.getInstance();
        // Missing extras or instance end the activity without calling the delegate.
        if (bundle == null || impl == null) {
            finish();
            return;
        }

        storeInAppId = bundle.getString("INAPP_ID");
        // One transaction id per launch, captured by the server request below.
        final String transactionId = PPImpl.generateTransactionId();

        // An absent or empty INAPP_ID finishes quietly, with no failure reported.
        if (storeInAppId == null || storeInAppId.length() == 0) {
            Utility.Log.debug(logTag, "[initExtraAndGoogleIAP] storeInAppId is invalid");
            finish();
            return;
        }

        Utility.Log.debug(logTag, "[initExtraAndGoogleIAP] storeInAppId:" + storeInAppId);

        iabHelper = new IabHelper(this);
        // Helper debug logging follows whether the SDK logs at DEBUG level.
        iabHelper.setDebugLogging(PPCore.isLoggable(LogLevel.DEBUG));

        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public final void onIabSetupFinished(IabResult result) {
                Utility.Log.debug(logTag, "startSetup onIabSetupFinished : " + result);

                if (result.isSuccess() == true) {
                    iabHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public final void onQueryInventoryFinished(IabResult result,
                                Inventory inventory) {
                            if (result.isSuccess() == false) {
                                Utility.Log.error(logTag, "queryInventoryAsync error : " + result);
                                ApiFailException e = toApiFailException(result.getResponse());
                                handleApiFailure(e, true);
                                return;
                            }

                            // A non-null result means the inventory still holds a purchase of this
                            // item.
                            Purchase consumedPurchase = inventory.getPurchase(storeInAppId);

                            // The item is already owned, so it has to be verified first
                            if (consumedPurchase != null) {
                                // Shows the R.string.ce message without a code and does not start
                                // a new purchase.
                                ApiFailException e = new ApiFailException(ErrorCode.API_ERR_PAY_NEED_VERIFY, null);
                                handleApiFailure(e, true);
                                return;
                            } else {
                                // The server returns the developer payload for this item and
                                // transactionId. The purchase flow is launched only from
                                // onSuccess.
                                PPCore.getInstance().getGoogleIAPRequestInfo(storeInAppId, transactionId, new ApiCallbackAdapter() {
                                    @Override
                                    public void onSuccess(Object obj) {
                                        // The adapter delivers an Object, which is cast to
                                        // GoogleIAPRequest before use.
                                        GoogleIAPRequest request = (GoogleIAPRequest) obj;
                                        super.onSuccess(request);

                                        final String payload = request.getDeveloperPayload();
                                        Utility.Log.debug(logTag, "payload : " + payload);

                                        // The payload goes as the last argument. The result
                                        // returns via onActivityResult with purchaseRequestCode,
                                        // then reaches this listener.
                                        iabHelper.launchPurchaseFlow(PPPaymentGoogleplayInputActivity.this,
                                                storeInAppId, purchaseRequestCode, new IabHelper.OnIabPurchaseFinishedListener() {
                                            @Override
                                            public final void onPurchaseFinished(IabResult result,
                                                    Purchase info) {
                                                if (result.isSuccess() == false) {
                                                    Utility.Log.error(logTag, "launchPurchaseFlow error : " + result);
                                                    ApiFailException e = toApiFailException(result.getResponse());
                                                    handleApiFailure(e, true);
                                                } else {
                                                    Utility.Log.debug(logTag, "launchPurchaseFlow success.");
                                                    // The delegate receives the purchase's own
                                                    // transaction id, not the locally generated
                                                    // transactionId.
                                                    PPImpl.getInstance().getDelegate().onPaymentSuccess(info.getTransactionId());
                                                    finish();
                                                }
                                            }
                                        }, payload);
                                    };

                                    @Override
                                    public void onError(Throwable e) {
                                        super.onError(e);

                                        Utility.Log.error(logTag, "pp payload error : " + e.toString());

                                        // Server errors skip the dialog and pass the raw throwable
                                        // rather than a mapped ApiFailException.
                                        PPImpl.getInstance().getDelegate().notifyPurchaseFailure(storeInAppId, 0L, e);
                                        finish();
                                    }
                                });
                            }
                        }
                    });
                } else {
                    Utility.Log.error(logTag, "startSetup error : " + result);
                    ApiFailException e = toApiFailException(result.getResponse());
                    handleApiFailure(e, true);
                }
            }
        });
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // No helper exists to take the result, so the activity closes.
        if (iabHelper == null) {
            Utility.Log.error(logTag, "onActivityResult : helper is null.");
            finish();
            return;
        }

        // Pass on the activity result to the helper for handling
        switch (requestCode) {
            case purchaseRequestCode:
                // Results the helper declines go to the superclass unchanged.
                if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
                    // not handled by the helper, so pass it to the superclass
                    super.onActivityResult(requestCode, resultCode, data);
                } else {
                    Utility.Log.debug(logTag, "onActivityResult handled by IABUtil.");
                }
                break;
            case finishRequestCode:
                finish();
                return;
            // Other request codes are ignored and the activity stays open.
            default: break;
        }
    }

    /**
     * Back presses do nothing, so the flow cannot be left midway. The activity ends only through
     * the finish calls in callbacks and dialogs.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Utility.Log.debug(logTag, "onDestroy");
    }
}
