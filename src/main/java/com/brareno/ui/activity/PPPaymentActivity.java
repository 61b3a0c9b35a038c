/*
 * Runs one purchase from start to result. onCreate copies the product, transaction and toMemberId
 * extras into fields, then startPayment picks a flow by the configured payment gateway. A flow may
 * open a gateway-specific input screen for a result, or send anonymous members to the member-merge
 * screen first. In the PAYGATE flow it queries a first-payment check, whose answer leads to a
 * password purchase, an invalid-payment prompt, a quota error or the generic input screen. Input
 * screens answer under request code 1124001, and their result is relayed to this activity's caller
 * before it finishes. Dialogs go through the framework's managed
 * showDialog/onCreateDialog/onPrepareDialog calls keyed by the int ids below, and requestInfo is
 * the state they share.
 */
package com.brareno.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.ErrorCode;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.PaymentRequestInfo;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.YN;
import com.brareno.core.model.purchase.ProductBase;
import com.brareno.ui.PPImpl;
import com.brareno.ui.PurchaseExtraInfoConsts;
import com.brareno.ui.R;
import com.brareno.ui.dialog.PasswordDiagFactory;
import com.brareno.ui.dialog.PasswordInputDiag;
import com.brareno.ui.internal.EulaLinkItem;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The launch fields below are not written to the saved state; only requestInfo is, so every other
 * field is refilled from the intent when onCreate runs again after recreation.
 */
public class PPPaymentActivity extends Activity implements PurchaseExtraInfoConsts {


    private static Map<String, Object> sessionData;


    /**
     * Ids for managed dialogs, passed to showDialog, dismissDialog and removeDialog and switched
     * on in onCreateDialog and onPrepareDialog, so every value must stay distinct.
     */
    private final int confirmDialogId = 888;
    private final int progressDialogId = 892;
    private final int passwordDialogId = 890;

    /**
     * Passed to the password dialog factory as an id, and built in onCreateDialog as the password
     * reset dialog.
     */
    private final int passwordDiagDialogId = 894;
    private final int noticeDialogId = 896;
    private final int invalidPaymentDialogId = 908;
    private final int errorDialogId = 898;

    private final int successDialogId = 906;
    private final int errorDetailDialogId = 902;
    private final int failureDialogId = 904;
    private final int firstCheckDialogId = 918;

    /**
     * True from PurchaseCallback.onPrepare until its onError or onSuccess clears it; while true,
     * onBackPressed does nothing, so the activity cannot be closed by back with a password
     * purchase outstanding.
     */
    private final AtomicBoolean processing = new AtomicBoolean(false);

    private String transactionId;
    private String inAppId;
    ProductBase.ProductType productType;
    private String gameAuth;
    private long productId;

    /**
     * Message resource for the error dialog, set by showErrorDialog just before the show so
     * onPrepareDialog can read it; a negative value, such as the -1 from a failed first-payment
     * check, falls back to R.string.fi.
     */
    private int messageResId;
    long toMemberId;

    /**
     * Null until fillRequestInfo or the first-payment check sets it; onPrepareDialog and
     * PurchaseCallback.onSuccess read its product and app name, so they rely on it being set
     * first.
     */
    PaymentRequestInfo requestInfo;
    /**
     * Set by PurchaseCallback.onError; createPaymentErrorDialog takes its message and chooses its
     * buttons from it.
     */
    private Throwable lastError;

    /**
     * Saved-state keys: the boolean records whether requestInfo was null, so restore knows whether
     * a parcelable was written under the second key.
     */
    private final String reqInfoNullKey = "is_req_info_null";
    private final String reqInfoKey =  "req_info";

    /**
     * A result from any input screen is passed to this activity's caller unchanged, except the
     * restart code, which opens the generic input screen again with the current requestInfo even
     * if a gateway-specific screen was shown first. Other request codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1124001: 결제 입력 화면, 1123898: 입력 화면 재시작 요청, 1123927: 회원 전환 화면
        if (requestCode == 1124001) {
            if (resultCode == 1123898) {
                openInputActivity();
            } else {
                // The data intent is forwarded as it came, null included.
                setResult(resultCode, data);
                finish();
            }
        } else if (requestCode == 1123927) {
            // Re-entering startPayment runs the gateway switch again; if the member is still
            // anonymous and the app has no anonymous-purchase allowance, the merge screen opens
            // once more.
            if (resultCode == RESULT_OK) {
                startPayment();
            } else {
                cancelPayment();
            }
        }
    }

    /**
     * The two dialogs are removed rather than dismissed, so onCreateDialog builds new instances if
     * they are ever shown again.
     */
    @Override
    public void onBackPressed() {
        if (!processing.get()) {
            removeDialog(confirmDialogId);
            removeDialog(passwordDialogId);
            cancelPayment();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Missing numeric extras default to -1; a toMemberId of -1 is later skipped, because
        // openInputActivity and startTenpayInput only copy positive ids.
        productId = intent.getLongExtra("PRODUCT_ID", -1);
        transactionId = intent.getStringExtra("TID");
        inAppId = intent.getStringExtra("INAPP_ID");
        productType = (ProductBase.ProductType) intent.getSerializableExtra("PRODUCT_TYPE");
        gameAuth = intent.getStringExtra("GAMEAUTH");
        toMemberId = intent.getLongExtra("TO_MEMBER_ID", -1);
        sessionData = ((PPImpl) PPImpl.getInstance()).getParams();

        // Runs on every creation, recreation included; requestInfo from saved state is only
        // restored after onCreate returns, so this first pass starts from the null or freshly
        // filled object.
        startPayment();
    }

    /**
     * The framework calls this once per id and caches the dialog until removeDialog, so text that
     * changes between shows is set in onPrepareDialog; an unknown id gets null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // Finishing on dismiss makes this dialog the last step: whatever setResult was called
            // before showDialog(successDialogId) is what the caller receives.
            case successDialogId:
                dialog = UIHelper.createSimpleDialog(PPPaymentActivity.this, getString(R.string.fs));
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
                break;
            case progressDialogId:
                dialog = UIHelper.createProgressDialog(PPPaymentActivity.this, R.string.cB);
                break;
            // The positive button opens the generic input screen; any other button cancels the
            // dialog, which fires the cancel listener below and ends the payment with
            // RESULT_CANCELED.
            case invalidPaymentDialogId:
                dialog = UIHelper.createConfirmDialog(PPPaymentActivity.this,
                        getString(R.string.fr), true, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        openInputActivity();
                                        d.dismiss();
                                        break;
                                    }
                                    default: {
                                        d.cancel();
                                        break;
                                    }
                                }
                            }
                        }, R.string.aj);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Log.d("pplus_temp", "finish?");
                        // Removing the cached instance means a later show builds a new dialog.
                        removeDialog(invalidPaymentDialogId);
                        cancelPayment();
                    }
                });
                break;
            case confirmDialogId:
                dialog = UIHelper.createProgressDialog(this, R.string.cy);
                break;
            // Built with the logged-in member's email. A submitted password goes to
            // purchaseWithPassword; cancelling only dismisses, which keeps the cached instance,
            // and then cancels the payment.
            case passwordDialogId:
                final PasswordInputDiag diag =
                        PasswordDiagFactory.createPasswordInputDialog(this, passwordDiagDialogId, PPCore
                                .getInstance().getLoginMember().getEmail(), true,
                                new PasswordDiagFactory.OnPasswordCheckListener() {

                                    @Override
                                    public void onPasswordEntered(String pwd) {
                                        purchaseWithPassword(pwd);
                                    }
                                }, new DialogInterface.OnCancelListener() {

                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        dismissDialog(passwordDialogId);
                                        cancelPayment();
                                    }
                                });

                // The underlined link opens a EULA screen built from two string resources; the
                // extra button below opens the generic input screen.
                diag.showUnderlinedLink(R.string.ft, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        UIHelper.startEula(PPPaymentActivity.this, new EulaLinkItem(
                                R.string.ft, R.string.bz));
                    }
                });

                diag.showExtraButton(getString(R.string.fq), new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        openInputActivity();
                    }
                });
                diag.setTitle(R.string.fd);
                diag.getSubmitButton().setText(R.string.fe);

                dialog = diag;
                break;
            case passwordDiagDialogId:
                dialog = PasswordDiagFactory.createPasswordResetDialog(this);
                break;
            case errorDetailDialogId:
                dialog = createPaymentErrorDialog();
                break;
            case noticeDialogId:
                dialog = UIHelper.createSimpleDialog(PPPaymentActivity.this, getString(R.string.aQ));
                break;
            case failureDialogId:
                dialog = UIHelper.createSimpleDialog(PPPaymentActivity.this, getString(R.string.W));
                break;
            // The single button ends the activity with RESULT_CANCELED; its message is filled per
            // show in onPrepareDialog.
            case errorDialogId:
                dialog = UIHelper.createConfirmDialog(PPPaymentActivity.this,
                        getString(R.string.fi), false, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                d.dismiss();
                                setResult(RESULT_CANCELED);
                                finish();
                            }
                        }, R.string.aj);
                break;
            // Shown by FirstPaymentCheckCallback.onPrepare and removed as soon as the check
            // answers, either way.
            case firstCheckDialogId:
                dialog = UIHelper.createProgressDialog(PPPaymentActivity.this, R.string.fc);
                break;
        }

        return dialog;
    }

    @Override
    protected void onDestroy() {
        // onDestroy also runs when the activity is recreated, so the delegate hears of a close on
        // each destroy, not only the last one.
        PPImpl.getInstance().getDelegate().onPaymentUiClosed();
        super.onDestroy();
    }

    /**
     * Runs before every show of a managed dialog, after onCreateDialog has built or reused it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        switch (id) {
            case passwordDialogId: {
                // The password dialog is only shown from FirstPaymentCheckCallback after
                // requestInfo holds the check result, so its product is read here. For example, a
                // price of 1100 with currency KRW shows the product name over the line "1100 KRW".
                PasswordInputDiag diag = (PasswordInputDiag) dlg;
                ProductBase product = requestInfo.getProduct();
                diag.showErrorMessage(product.getProductName() + "\n" +
                        product.getPriceVat() + " " + product.getCurrency());
                break;
            }
            case errorDialogId: {
                // Two messages take a format argument: R.string.fm gets the member's nickname and
                // R.string.fl gets the app name from requestInfo; any other id is set as plain
                // text.
                if (messageResId < 0) {
                    messageResId = R.string.fi;
                }

                if (messageResId == R.string.fm) {
                    ((TextView) dlg.findViewById(confirmDialogId)).setText(getString(messageResId,
                            PPCore.getInstance().getLoginMember().getNickname()));
                } else if (messageResId == R.string.fl) {
                    ((TextView) dlg.findViewById(confirmDialogId)).setText(getString(messageResId,
                            requestInfo.getAppName()));
                } else {
                    ((TextView) dlg.findViewById(confirmDialogId)).setText(messageResId);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * requestInfo is assigned before super, because the framework restores managed dialogs inside
     * super.onRestoreInstanceState and prepares them, and the password and error dialogs read
     * requestInfo while being prepared.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        boolean isRequestInfoNull = savedInstanceState.getBoolean(reqInfoNullKey);
        if (!isRequestInfoNull) {
            requestInfo = savedInstanceState.getParcelable(reqInfoKey);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(reqInfoNullKey, requestInfo == null);
        if (requestInfo != null) {
            outState.putParcelable(reqInfoKey, requestInfo);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * showDialog calls onPrepareDialog during the call, so the id has to be stored before it.
     */
    private void showErrorDialog(int messageId) {
        messageResId = messageId;
        showDialog(errorDialogId);
    }

    /**
     * The boolean tells the check whether the product type is APP, and the last argument is passed
     * as null; progress, failure and the answer are all handled by FirstPaymentCheckCallback.
     */
    private void requestFirstPaymentCheck() {
        PPCore.getInstance().checkFirstPayment(new FirstPaymentCheckCallback(), productId,
                productType == ProductBase.ProductType.APP, null);
    }

    /**
     * 시작
     */
    private void startPayment() {
        // PG에 따라 다른 흐름을 가져야 한다.
        switch (PPCore.getInstance().getConfig().optionalConfig.pg) {
        // If the app allows anonymous purchase, the generic input screen opens at once; otherwise
        // an anonymous member goes to the member-merge screen, whose answer comes back through
        // onActivityResult to start over or cancel.
        case MOBILI: {
            if (Util.isCanAnonymousPurchase(PPCore.getInstance().getConfig().appId)) {
                openInputActivity();
            } else {
                if (PPCore.getInstance().getLoginMember().getAnonymousYn() == YN.Y) {
                    showAnonymousPurchaseNotice();
                } else {
                    openInputActivity();
                }
            }
            break;
        }
        // The only flow that runs the first-payment check, and so the only one that can reach the
        // password purchase; the theme is applied before the check's progress dialog appears.
        case PAYGATE: {
            Utility.applyActivityTheme(PPPaymentActivity.this);
            requestFirstPaymentCheck();

            break;
        }
        // Same anonymous rule as the first case, but the next screen is the MOP input screen.
        case MOP: {
            if (Util.isCanAnonymousPurchase(PPCore.getInstance().getConfig().appId)) {
                startMopInput();
            } else {
                if (PPCore.getInstance().getLoginMember().getAnonymousYn() == YN.Y) {
                    showAnonymousPurchaseNotice();
                } else {
                    startMopInput();
                }
            }
            break;
        }
        // No anonymous-purchase allowance is checked here: an anonymous member always goes to the
        // merge screen first, and others choose among three payment methods.
        case CHINAPAYMENT: {
            if (PPCore.getInstance().getLoginMember().getAnonymousYn() == YN.Y) {
                showAnonymousPurchaseNotice();
            } else {
                showPaymentMethodChoice();
            }
            break;
        }
        // googleplay 는 openPurchase() 를 지원하지 않는다. purchase() 를 사용해야 한다
        case GOOGLEPLAY: {
            Log.e("pplus", "openPurchase() not supported for googleplay. you must use purchase()");
            break;
        }
        // The input screen is loaded by name, so this code builds without that gateway's library;
        // if the class is missing, the activity logs, returns RESULT_CANCELED and finishes.
        case TSTORE: {
            try {
                Class<?> clazz = Class.forName("com.brareno.ui.activity.PPPaymentTstoreInputActivity");

                // Filled only after the class lookup succeeds, and sent to the screen along with
                // the raw product and in-app ids.
                fillRequestInfo();

                Intent intent = new Intent(getApplicationContext(), clazz);
                intent.putExtra("PRODUCT_ID", productId);
                intent.putExtra("PRODUCT_TYPE", productType);
                intent.putExtra("PAYMENT_REQUEST_INFO", (Parcelable) requestInfo);
                intent.putExtra("INAPP_ID", inAppId);

                startActivityForResult(intent, 1124001);
            } catch (ClassNotFoundException e) {
                Log.e("pplus",
                        "Failed to load Tstore payment classes: do you include Tstore jar to the project classpath?");
                setResult(RESULT_CANCELED);
                finish();
            }

            break;
        }
        // Unlike the branch above, no requestInfo is built; the screen gets the transaction id,
        // auth value and ids as separate extras.
        case OLLEHMARKET: {
            try {
                Class<?> clazz = Class.forName("com.brareno.ui.activity.PPPaymentOllehInputActivity");
                Intent intent = new Intent(getApplicationContext(), clazz);
                intent.putExtra("PRODUCT_ID", productId);
                intent.putExtra("TID", transactionId);
                intent.putExtra("GAMEAUTH", gameAuth);
                intent.putExtra("INAPP_ID", inAppId);

                startActivityForResult(intent, 1124001);
            } catch (ClassNotFoundException e) {
                Log.e("pplus",
                        "Failed to load olleh payment classes: do you include pp_ollehPayment.jar to the project classpath?");
                setResult(RESULT_CANCELED);
                finish();
            }
            break;
        }
        // Same pattern as the branch above, with a different screen class.
        case OZSTORE: {
            try {
                Class<?> clazz = Class.forName("com.brareno.ui.activity.PPPaymentOzStoreInputActivity");
                Intent intent = new Intent(getApplicationContext(), clazz);
                intent.putExtra("PRODUCT_ID", productId);
                intent.putExtra("TID", transactionId);
                intent.putExtra("GAMEAUTH", gameAuth);
                intent.putExtra("INAPP_ID", inAppId);

                startActivityForResult(intent, 1124001);
            } catch (ClassNotFoundException e) {
                Log.e("pplus",
                        "Failed to load oz payment classes: do you include pp_ozPayment.jar to the project classpath?");
                setResult(RESULT_CANCELED);
                finish();
            }

            break;
        }
        default:
            break;
        }
    }

    /**
     * 결제테이블 초회 쿼리 콜백 오브젝트
     */
    class FirstPaymentCheckCallback extends ApiCallbackAdapter {

        /**
         * Shows the progress dialog before the request is sent.
         */
        @Override public void onPrepare() {
            showDialog(firstCheckDialogId);
        }

        /**
         * Any failure of the check ends in the error dialog with -1, which onPrepareDialog turns
         * into R.string.fi.
         */
        @Override
        public void onError(Throwable e) {
            removeDialog(firstCheckDialogId);
            showErrorDialog(-1);
        }

        @Override
        public void onSuccess(Object data) {
            applyFirstPaymentResult((PaymentRequestInfo) data);
        }

        /**
         * The checks run in order: anonymous member, member quota, app quota, then the result
         * string. For example, a logged-in member with both quota flags N and result "EXIST" gets
         * the password dialog, "INVALID" gets the invalid-payment prompt, and null or any other
         * string opens the generic input screen.
         */
        private void applyFirstPaymentResult(PaymentRequestInfo info) {
            removeDialog(firstCheckDialogId);
            // Stored before any dialog is shown, because onPrepareDialog reads the product and app
            // name from it.
            requestInfo = info;

            if (PPCore.getInstance().getLoginMember().getAnonymousYn() == YN.Y) {
                showAnonymousPurchaseNotice();
            } else if (info.getQuotaMember() == YN.Y) {
                showErrorDialog(R.string.fm);
            } else if (info.getQuotaApp() == YN.Y) {
                showErrorDialog(R.string.fl);
            } else {
                if (info.getResult() != null) {
                    if (info.getResult().equals("EXIST")) {
                        showDialog(passwordDialogId);
                    } else if (info.getResult().equals("INVALID")) {
                        showDialog(invalidPaymentDialogId);
                    } else {
                        // openInputActivity keeps this object, so the server's fields survive
                        // while fillRequestInfo rewrites only the three launch fields.
                        openInputActivity();
                    }
                } else {
                    openInputActivity();
                }
            }
        }
    }
    private void showAnonymousPurchaseNotice() {
        // Request code 1123927 routes the merge screen's answer to onActivityResult.
        UIHelper.startMemberMerge(this,
                1123927,
                PPCore.getInstance().getLoginMember().getNickname());
    }

    private static Class<? extends Activity> getInputActivityClass() {
        return PPPaymentInputActivity.class;
    }

    /**
     * Reuses the current requestInfo, so values from the first-payment check carry over. A
     * positive toMemberId is copied in: 1234 is set, while -1 from a missing extra is skipped.
     */
    final void openInputActivity() {
        Intent intent = new Intent(this, getInputActivityClass());

        fillRequestInfo();
        if (toMemberId > 0) requestInfo.setToMemeberId(toMemberId);
        intent.putExtra("PRODUCT_TYPE", productType);
        intent.putExtra("PAYMENT_REQUEST_INFO", (Parcelable) requestInfo);
        startActivityForResult(intent, 1124001);
    }

    /**
     * Catches Throwable, so a failure in fillRequestInfo or the class lookup also logs and
     * finishes with RESULT_CANCELED; like openInputActivity, it copies a positive toMemberId into
     * requestInfo.
     */
    private void startTenpayInput() {
        try {
            fillRequestInfo();
            if (toMemberId > 0) requestInfo.setToMemeberId(toMemberId);

            Class<?> clazz = Class.forName("com.brareno.ui.activity.PPPaymentTenpayInputActivity");
            Intent intent = new Intent(getApplicationContext(), clazz);
            intent.putExtra("PRODUCT_TYPE", productType);
            intent.putExtra("PAYMENT_REQUEST_INFO", (Parcelable) requestInfo);

            startActivityForResult(intent, 1124001);
        } catch (Throwable t) {
            Log.e("pplus",
                    "Failed to load TenPay payment classes: do you include tenpay jar to the project classpath?",
                    t);
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Loaded by name for the same reason as the other gateway screens; any Throwable logs and
     * finishes with RESULT_CANCELED.
     */
    private void startAlipayInput() {
        try {
            fillRequestInfo();

            Class<?> clazz = Class.forName("com.brareno.ui.activity.PPPaymentAlipayInputActivity");
            Intent intent = new Intent(getApplicationContext(), clazz);
            intent.putExtra("PRODUCT_TYPE", productType);
            intent.putExtra("PAYMENT_REQUEST_INFO", (Parcelable) requestInfo);

            startActivityForResult(intent, 1124001);
        } catch (Throwable t) {
            Log.e("pplus",
                    "Failed to load AliPay payment classes: do you include alipay jar to the project classpath?",
                    t);
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Same pattern as the method above, with a different screen class.
     */
    private void startYeepayInput() {
        try {
            fillRequestInfo();

            Class<?> clazz = Class.forName("com.brareno.ui.activity.PPPaymentYeepayInputActivity");
            Intent intent = new Intent(getApplicationContext(), clazz);
            intent.putExtra("PRODUCT_TYPE", productType);
            intent.putExtra("PAYMENT_REQUEST_INFO", (Parcelable) requestInfo);

            startActivityForResult(intent, 1124001);
        } catch (Throwable t) {
            Log.e("pplus",
                    "Failed to load YeePay payment classes: do you include yeepay jar to the project classpath?",
                    t);
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * fillRequestInfo runs only after the class is found; a missing class logs and finishes with
     * RESULT_CANCELED.
     */
    private void startMopInput() {
        try {
            Class<?> clazz = Class.forName("com.brareno.ui.activity.PPPaymentMopInputActivity");
            fillRequestInfo();

            Intent intent = new Intent(getApplicationContext(), clazz);
            intent.putExtra("PRODUCT_TYPE", productType);
            intent.putExtra("PAYMENT_REQUEST_INFO", (Parcelable) requestInfo);
            startActivityForResult(intent, 1124001);
        } catch (ClassNotFoundException e) {
            Log.e("pplus",
                    "Failed to load MOP payment classes: do you include pp_mopPayment.jar to the project classpath?");
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void startTstoreInput() {
        try {
            Class<?> clazz = Class.forName("com.brareno.ui.activity.PPPaymentTstoreInputActivity");
            fillRequestInfo();

            Intent intent = new Intent(getApplicationContext(), clazz);
            intent.putExtra("PRODUCT_ID", productId);
            intent.putExtra("PRODUCT_TYPE", productType);
            intent.putExtra("PAYMENT_REQUEST_INFO", (Parcelable) requestInfo);
            intent.putExtra("INAPP_ID", inAppId);

            startActivityForResult(intent, 1124001);
        } catch (ClassNotFoundException e) {
            Log.e("pplus",
                    "Failed to load Tstore payment classes: do you include Tstore jar to the project classpath?");
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void startOllehInput() {
        try {
            Class<?> clazz = Class.forName("com.brareno.ui.activity.PPPaymentOllehInputActivity");
            Intent intent = new Intent(getApplicationContext(), clazz);
            intent.putExtra("PRODUCT_ID", productId);
            intent.putExtra("TID", transactionId);
            intent.putExtra("GAMEAUTH", gameAuth);
            intent.putExtra("INAPP_ID", inAppId);

            startActivityForResult(intent, 1124001);
        } catch (ClassNotFoundException e) {
            Log.e("pplus",
                    "Failed to load olleh payment classes: do you include pp_ollehPayment.jar to the project classpath?");
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void startOzStoreInput() {
        try {
            Class<?> clazz = Class.forName("com.brareno.ui.activity.PPPaymentOzStoreInputActivity");
            Intent intent = new Intent(getApplicationContext(), clazz);
            intent.putExtra("PRODUCT_ID", productId);
            intent.putExtra("TID", transactionId);
            intent.putExtra("GAMEAUTH", gameAuth);
            intent.putExtra("INAPP_ID", inAppId);

            startActivityForResult(intent, 1124001);
        } catch (ClassNotFoundException e) {
            Log.e("pplus",
                    "Failed to load oz payment classes: do you include pp_ozPayment.jar to the project classpath?");
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * PaymentRequestInfo 에 값을 채워넣음
     */
    final void fillRequestInfo() {
        // Creates the object only once, so fields set elsewhere, such as the check result or
        // toMemberId, are kept; each call rewrites gameAuth, productId and transactionId from the
        // launch extras.
        if (requestInfo == null) {
            requestInfo = new PaymentRequestInfo();
        }

        requestInfo.setGameAuth(gameAuth);
        requestInfo.setProductId(productId);
        requestInfo.setTransactionId(transactionId);
    }

    private void showPaymentMethodChoice() {
        // Not cancelable and without buttons; item 0 is only preselected, so nothing starts until
        // an item is tapped.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.Y))
                .setCancelable(false)
                .setSingleChoiceItems(
                        new String[] {
                                getString(R.string.X),
                                getString(R.string.Z),
                                getString(R.string.aa) }, 0,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Indices follow the array order above: 0 opens the first method's
                                // screen, 1 the second and 2 the third; any other index does
                                // nothing.
                                switch (which) {
                                    case 0:
                                        startAlipayInput();
                                        break;
                                    case 1:
                                        startTenpayInput();
                                        break;
                                    case 2:
                                        startYeepayInput();
                                        break;
                                }
                            }
                        }).create().show();
    }

    /**
     * Builds a custom dialog: the R.string.fo title, one centered text view with equal side
     * margins added to the content area, and the R.layout.K buttons inflated into the button row.
     */
    private Dialog createPaymentErrorDialog() {
        final Dialog dialog = new Dialog(PPPaymentActivity.this, R.style.J);
        dialog.setContentView(R.layout.k);

        TextView titleView = (TextView) dialog.findViewById(R.id.bR);
        titleView.setText(R.string.fo);

        LinearLayout contentWrap = (LinearLayout) dialog.findViewById(R.id.bO);
        TextView textView = new TextView(dialog.getContext());
        LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int margin = Utility.dpToPx(12, getResources());
        lllp.setMargins(margin, 0, margin, 0);
        lllp.gravity = Gravity.CENTER;
        textView.setLayoutParams(lllp);
        contentWrap.addView(textView);

        LinearLayout buttonWrap = (LinearLayout) dialog.findViewById(R.id.bw);
        buttonWrap.setOrientation(LinearLayout.HORIZONTAL);
        buttonWrap.setGravity(Gravity.LEFT);
        LayoutInflater.from(getApplicationContext()).inflate(
                R.layout.K, buttonWrap);

        final Button gnbBota = (Button) dialog.findViewById(R.id.cn);
        final Button gnbBotaCancel = (Button) dialog.findViewById(R.id.cm);

        final View.OnClickListener gnbBotaHandler = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog(errorDetailDialogId);
                openInputActivity();
            }
        };

        final View.OnClickListener gnbBotaCancelHandler =
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                };

        // The text is fixed when the dialog is built; because the framework caches managed
        // dialogs, a later show reuses this text unless the dialog is removed first.
        if (lastError != null) {
            textView.setText((lastError).getMessage());
        } else {
            textView.setText(getString(R.string.fi));
        }

        // For a mobile-server API failure the cancel button is hidden and the remaining button
        // cancels; any other API failure gives a button that opens the generic input screen plus
        // one that cancels.
        if (lastError != null && lastError instanceof ApiFailException) {
            if (((ApiFailException) lastError).resultCode == ErrorCode.API_ERR_MOBILE_SERVER) {
                gnbBotaCancel.setVisibility(View.GONE);
                gnbBota.setOnClickListener(gnbBotaCancelHandler);
            } else {
                gnbBota.setOnClickListener(gnbBotaHandler);
                gnbBotaCancel.setOnClickListener(gnbBotaCancelHandler);
            }
        }

        // Cancelling dismisses the dialog and ends the payment with RESULT_CANCELED.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismissDialog(errorDetailDialogId);
                cancelPayment();
            }
        });

        return dialog;
    }

    /**
     * 패스워드 결제 요청 콜백 오브젝트
     */
    class PurchaseCallback extends ApiCallbackAdapter {

        @Override
        public void onPrepare() {
            // processing is set after the progress dialog is shown, so back presses are ignored
            // from here until onError or onSuccess clears it.
            showDialog(progressDialogId);

            processing.set(true);
        }

        @Override
        public void onError(Throwable e) {
            // The flag is cleared first, so back works again once an error is showing. The limit,
            // missing-product, owned-product and missing-pay-info codes close the password dialog
            // before the error dialog; an auth-member failure and unknown codes leave it showing
            // underneath.
            dismissDialog(progressDialogId);
            processing.set(false);
            lastError = e;
            if (e instanceof ApiFailException) {
                ApiFailException ex = (ApiFailException) e;
                switch (ex.resultCode) {
                    case API_ERR_AUTH_MEMBER:
                        showDialog(failureDialogId);
                        break;
                    case API_ERR_EXCEED_PAY_AMOUNT_PG:
                        dismissDialog(passwordDialogId);
                        showErrorDialog(R.string.fk);
                        break;
                    case API_ERR_EXCEED_PAY_AMOUNT_APP:
                        dismissDialog(passwordDialogId);
                        showErrorDialog(R.string.fl);
                        break;
                    case API_ERR_EXCEED_PAY_AMOUNT_MEMBER:
                        dismissDialog(passwordDialogId);
                        showErrorDialog(R.string.fm);
                        break;
                    case API_ERR_NOT_EXIST_PRODUCT:
                        dismissDialog(passwordDialogId);
                        showErrorDialog(R.string.fi);
                        break;
                    case API_ERR_ALREADY_HAVE_PRODUCT:
                        dismissDialog(passwordDialogId);
                        showErrorDialog(R.string.fj);
                        break;
                    // Treated as an end state: result code 1123901 is set and the success dialog
                    // is shown, whose dismissal finishes the activity.
                    case API_ERR_MOBILE_GAMEAUTH:
                        dismissDialog(passwordDialogId);
                        setResult(1123901);
                        showDialog(successDialogId);
                        break;
                    case API_ERR_NOT_EXIST_MEMBER_PAY_INFO:
                        dismissDialog(passwordDialogId);
                        showErrorDialog(R.string.fi);
                        break;
                    default:
                        showErrorDialog(R.string.fn);
                        break;
                }
            } else {
                showErrorDialog(R.string.fn);
            }
        }

        @Override
        public void onSuccess(Object data) {
            // The payment call answers a Boolean; the product paid is the one the payment check returned.
            ProductBase product = requestInfo.getProduct();
            dismissDialog(progressDialogId);
            dismissDialog(passwordDialogId);

            processing.set(false);
            // The caller gets RESULT_OK with the product under "data"; the activity finishes only
            // when the success dialog is dismissed.
            setResult(RESULT_OK, new Intent().putExtra("data", product));
            showDialog(successDialogId);
        }
    }

    /**
     * 입력된 패스워드로 결제 요청
     * @param password 입력된 패스워드
     */
    protected final void purchaseWithPassword(String password) {
        // Sends the password with the launch fields rather than requestInfo; productType must be
        // non-null here, since its productPayType is read, and the callback drives the dialogs and
        // the processing flag.
        PPCore.getInstance().processIdPayment(
                new PurchaseCallback(), productType.productPayType, productId,
                password, transactionId, gameAuth, toMemberId);
    }

    /**
     * 결제 취소
     */
    protected final void cancelPayment() {
        // Used by back presses, dialog cancels and a declined member merge; the caller receives
        // RESULT_CANCELED with no data.
        setResult(RESULT_CANCELED);
        finish();
    }
}
