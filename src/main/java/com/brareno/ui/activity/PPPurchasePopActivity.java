/*
 * Verifies an in-app purchase with the configured store's server and reports the outcome to the
 * delegate held by PPImpl. onCreate reads the purchase details from the intent extras, shows a
 * confirmation dialog and starts verifyPurchase. verifyPurchase picks a server call by the
 * configured PG and re-runs itself every 3 seconds after a request failure or timeout. The done
 * flag is shared by the verification callbacks and the cancel dialog, so only the first of
 * success, failure or cancel reaches the delegate. finish dismisses both dialogs and clears the
 * static activeInstance.
 */
package com.brareno.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.ErrorCode;
import com.brareno.core.PPConfig;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.exception.RequestFailException;
import com.brareno.core.exception.TimeoutException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.model.purchase.GoogleIAPResult;
import com.brareno.ui.PPImpl;
import com.brareno.ui.R;
import com.brareno.ui.internal.Utility;

import java.util.List;

/**
 *
 * 인앱결제를 처리하기 위한 활동.
 *
 */
public class PPPurchasePopActivity extends Activity {

  PPConfig.PG pg;
  private String gameAuth;
  private Bundle extras;
  private AlertDialog wannaExitDialog;
  /**
   * Set by whichever of success, failure or cancel reports first; every later callback checks it
   * and returns, so the delegate hears one outcome per purchase.
   */
  boolean done = false;
  String inappId;
  private String transactionId;
  private long time;
  /**
   * onCreate skips all setup while this is non-null, and finish resets it, so only one instance
   * runs a verification at a time.
   */
  public static PPPurchasePopActivity activeInstance = null;
  private String applicationId;
  private String txid;
  private String receipt;
  private String gameAuthData;

  @Override
  public void finish() {
    // Both dialogs are dismissed before finishing so neither is left attached to a finished
    // activity's window.
    if (wannaExitDialog != null) {
      wannaExitDialog.dismiss();
    }
    if (exitDialog != null) {
      exitDialog.dismiss();
    }
    activeInstance = null;
    super.finish();
  }

  private void verifyPurchase() {
    // The switch handles only OLLEHMARKET, TSTORE and GOOGLEPLAY; for any other PG this method
    // does nothing and the activity waits on its dialogs.
    switch (pg) {
      case OLLEHMARKET:
      case TSTORE:
        Utility.Log.debug("pplus", "call verifyStore");
        // One callback serves both Korean store calls below.
        ApiCallbackAdapter cb = new ApiCallbackAdapter() {
          @Override
          public void onSuccess(Object result) {
            if (!done) {
              Utility.Log.debug("pplus", "verifyStore onSuccess : " + inappId);
              PPImpl.getInstance().getDelegate()
                  .notifyPurchaseSuccess(inappId, transactionId, time, false);
              done = true;
              PPPurchasePopActivity.this.finish();
            }
          }

          @Override
          public void onError(Throwable e) {
            if (!done) {
              // Request failures and timeouts re-run the whole verification after 3000 ms on the
              // core handler, with no retry counter, until another error, a success or a cancel
              // sets done; any other error is reported as a failure at once.
              if ((e instanceof RequestFailException) || (e instanceof TimeoutException)) {
                PPCore.getInstance().getHandler().postDelayed(new Runnable() {
                  @Override
                  public void run() {
                    verifyPurchase();
                  }
                }, 3000);
              } else {
                Utility.Log.debug("pplus", "verifyStore onError : " + e.toString());
                PPImpl.getInstance().getDelegate().notifyPurchaseFailure(inappId, time, e);
                done = true;
                PPPurchasePopActivity.this.finish();
              }
            }
          }


        };

        // Both calls send the purchase time as a decimal string; only TSTORE also sends txid and
        // receipt.
        if (pg == PPConfig.PG.TSTORE) {
          PPCore.getInstance().verifyTStore(inappId, transactionId, String.valueOf(time),
              applicationId, gameAuthData, txid, receipt, cb);
        } else if (pg == PPConfig.PG.OLLEHMARKET) {
          PPCore.getInstance().verifyOllehStore(inappId, transactionId, String.valueOf(time),
              applicationId, gameAuthData, cb);
        } else {
          throw new Error("not implemented PG: " + pg.toString());
        }

        break;
      case GOOGLEPLAY:
        Utility.Log.debug("pplus", "call verifyGoogle..");
        // Google Play verification sends the signed purchase data and its signature, together with
        // gameAuth from "GAMEAUTH", which is separate from gameAuthData read from "gameauth".
        String signed_data = extras.getString("inapp_signed_data");
        String signature = extras.getString("inapp_signature");

        ApiCallbackAdapter apiCb = new ApiCallbackAdapter() {
          @Override
          public void onSuccess(Object data) {
            List<GoogleIAPResult> result = (List<GoogleIAPResult>) data;
            super.onSuccess(result);

            if (done) {
              return;
            }

            // Only the first GoogleIAPResult decides success or failure. With an empty list
            // neither is reported, yet done is still set and the activity finishes.
            if (result.size() > 0) {
              if (result.get(0).getResult()) {
                PPImpl.getInstance().getDelegate()
                    .notifyPurchaseSuccess(inappId, transactionId, time, false);
              } else {
                Utility.Log.debug("pplus", "pp verify result error");
                PPImpl.getInstance().getDelegate()
                    .notifyPurchaseFailure(inappId, time, new ApiFailException(ErrorCode.API_ERR_PAY_VERIFY, null));
              }
            }
            done = true;
            PPPurchasePopActivity.this.finish();
          }

          @Override
          public void onError(Throwable e) {
            super.onError(e);

            if (done) {
              return;
            }

            // Same retry rule as the store callback: network-level errors retry after 3000 ms,
            // anything else is reported as a failure.
            if (e instanceof RequestFailException || e instanceof TimeoutException) {
              PPCore.getInstance().getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                  verifyPurchase();
                }
              }, 3000);
            } else {
              Utility.Log.debug("pplus", "verifyStore onError : " + e.toString());
              PPImpl.getInstance().getDelegate().notifyPurchaseFailure(inappId, time, e);
              done = true;
              PPPurchasePopActivity.this.finish();
            }

          }
        };

        PPCore.getInstance().registerProductOfGooglePlayMarket(signed_data, signature, gameAuth, apiCb);

        break;
    }
  }

  /**
   * Do not change visibility to private; ReturnToConfirmListener calls it.
   */
  final void showConfirmDialog() {
    // The dialog is not cancelable, so its single button, which opens the exit dialog, is the only
    // way out. It is kept in wannaExitDialog so finish can dismiss it.
    wannaExitDialog = new AlertDialog.Builder(this)
        .setPositiveButton(R.string.ab, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            showExitDialog();
          }
        })
        .setTitle(R.string.B)
        .setMessage(R.string.fh)
        .setCancelable(false).show();
  }

  private AlertDialog exitDialog = null;

  private void showExitDialog() {
    // The positive button cancels the purchase and the negative one returns to the confirm dialog.
    // Each listener holds the activity and reads its fields when clicked.
    exitDialog = new AlertDialog.Builder(this)
        .setMessage(R.string.ff)
        .setPositiveButton(R.string.ab, new CancelPurchaseListener(this))
        .setNegativeButton(R.string.fg, new ReturnToConfirmListener(this))
        .setCancelable(false).show();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // pg is read before the extras check, so verifyPurchase and CancelPurchaseListener always see
    // the configured gateway.
    pg = PPCore.getInstance().getConfig().optionalConfig.pg;
    extras = getIntent().getExtras();
    // Setup and verification run only when extras exist and no other instance is registered;
    // otherwise nothing is shown, yet this instance still becomes activeInstance below.
    if (extras != null && activeInstance == null) {
      gameAuth = extras.getString("GAMEAUTH");
      showConfirmDialog();
      // All purchase fields are read before verifyPurchase, which sends them to the server.
      inappId = extras.getString("inapp_id");
      transactionId = extras.getString("transaction_id");
      time = extras.getLong("time");
      applicationId = extras.getString("application_id");
      txid = extras.getString("txid");
      receipt = extras.getString("receipt");
      gameAuthData = extras.getString("gameauth");
      verifyPurchase();
    }
    activeInstance = this;
  }

  /**
   * Reports a cancel only if verification has not reported yet, then finishes in every case, even
   * for a PG outside the three listed.
   */
  static class CancelPurchaseListener implements DialogInterface.OnClickListener {

    final PPPurchasePopActivity activity;

    CancelPurchaseListener(PPPurchasePopActivity activity) {
      this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
      switch (activity.pg) {
        case GOOGLEPLAY:
        case OLLEHMARKET:
        case TSTORE:
          if (!activity.done) {
            PPImpl.getInstance().getDelegate().onPurchaseCanceled(activity.inappId);
            activity.done = true;
          }
          break;
      }
      activity.finish();
    }
  }

  static class ReturnToConfirmListener implements DialogInterface.OnClickListener {

    final PPPurchasePopActivity activity;

    ReturnToConfirmListener(PPPurchasePopActivity activity) {
      this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
      // Reopens the confirm dialog, which replaces wannaExitDialog with the new dialog.
      activity.showConfirmDialog();
    }
  }

}
