package com.brareno.ui.dialog.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.ErrorCode;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.MemberAttribute;
import com.brareno.core.internal.model.MemberValidator;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.SnsService;
import com.brareno.ui.R;
import com.brareno.ui.dialog.PPDialog;
import com.brareno.ui.internal.NonSpaceInputFilter;
import com.brareno.ui.internal.Utility;
import com.brareno.ui.widget.PPDialogEditItem;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Email/password or Facebook/Twitter sign-in dialog. Result codes tell the caller how it ended:
 * RESULT_OK on success, 777 when an account merge is needed, 8820 on skip, 23/24 for the SNS
 * buttons.
 */
public class PPMemberMerge extends PPDialog {
    PPDialogEditItem emailInput;
    PPDialogEditItem passwordInput;
    TextView emailError;
    TextView passwordError;
    TextView titleText;
    Button confirmButton;
    Button cancelButton;
    LinearLayout unusedLayout;
    Button skipButton;
    TextView termsLink;
    TextView privacyLink;
    TextView thirdPartyLink;
    LinearLayout facebookLoginButton;
    LinearLayout twitterLoginButton;
    String memberName;
    /**
     * One-shot click guards. The first tap sets the flag, so later taps do nothing until
     * onActivityResult clears it for that service.
     */
    AtomicBoolean facebookClicked = new AtomicBoolean(false);
    AtomicBoolean twitterClicked = new AtomicBoolean(false);
    AtomicBoolean otherSnsClicked = new AtomicBoolean(false);

    int etcValue;

    /**
     * This id gets its own message in getMessageResId; every other id goes to the base class.
     */
    final int memberExistsDialogId = 931;
    private final int snsRequestCode = 1123404;

    @Override
    protected final int getMessageResId(int dialogId) {
        int resId;
        switch (dialogId) {
            case memberExistsDialogId:
                resId = R.string.cK;
                break;
            default:
                resId = super.getMessageResId(dialogId);
        }
        return resId;
    }

    @Override
    protected final int getExtraLayoutId() {
        return R.layout.w;
    }

    @Override
    protected final String getDialogTitle() {
        return getString(R.string.gQ);
    }

    @Override
    protected final int getContentLayoutId() {
        return R.layout.v;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The guard is cleared whatever the resultCode is, so the button works again after a
        // cancelled or failed SNS login.
        if (requestCode == snsRequestCode && data != null) {
            SnsService sns = (SnsService) data.getSerializableExtra("SNS");

            if (sns == SnsService.FB) {
                facebookClicked.set(false);
            } else if (sns == SnsService.TWT) {
                twitterClicked.set(false);
            }
        }

        // Only an OK result is sent on as a login. The intent must carry the SNS extra, because
        // name() is called on it directly.
        if (resultCode == Activity.RESULT_OK && requestCode == snsRequestCode && data != null) {
            final String sns = ((SnsService) data.getSerializableExtra("SNS")).name();
            final String loginToken = data.getStringExtra("SNS_LOGIN_TOKEN");
            final String loginTokenSecret = data.getStringExtra("SNS_LOGIN_TOKEN_SECRET");

            ApiCallbackAdapter callback = new ApiCallbackAdapter() {
                private void finishWithSuccess() {
                    setResult(Activity.RESULT_OK);
                    dismissProgress();
                    finish();
                }

                @Override
                public void onSuccess(Object result) {
                    setResult(Activity.RESULT_OK);
                    dismissProgress();
                    finish();
                }

                @Override
                public void onAlreadyRunning() {
                    dismissProgress();
                }

                @Override
                public void onError(Throwable error) {
                    if (error instanceof ApiFailException) {
                        ApiFailException ex = (ApiFailException) error;
                        dismissProgress();
                        confirmButton.setEnabled(true);
                        // The apps list is stored before finishing, so the caller can read it
                        // along with the SNS credentials sent under result code 777.
                        if (ex.resultCode == ErrorCode.API_ERR_AUTH_ACCOUNT_MERGE_REQUIRE) {
                            LoginControllerDataStore.loadAppsFromJson(ex.errorParams.get("apps"));
                            setResult(777, DialogUtil.buildSnsIntent(memberName, sns, loginToken, loginTokenSecret));
                            finish();
                        } else {
                            showErrorDialog(error);
                        }
                    } else {
                        dismissProgress();
                        showErrorDialog(error);
                        confirmButton.setEnabled(true);
                    }
                }

            };
            showProgress(PPCore.getInstance().externLogin(callback, sns, loginToken, loginTokenSecret, false));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent must carry extras. MEMBER_NAME becomes the nickname passed to
        // register; ETC defaults to 0.
        memberName = getIntent().getExtras().getString("MEMBER_NAME");
        etcValue = getIntent().getExtras().getInt("ETC", 0);
        emailInput = (PPDialogEditItem) findViewById(R.id.cv);
        emailInput.getEdit().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        passwordInput = (PPDialogEditItem) findViewById(R.id.cF);
        passwordInput.getEdit().setTransformationMethod(new PasswordTransformationMethod());
        passwordInput.getEdit().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Setting a password input type switches the field to a monospace font. Resetting to
        // DEFAULT must come after setInputType, or the monospace font returns.
        passwordInput.getEdit().setTypeface(Typeface.DEFAULT);
        termsLink = (TextView) findViewById(R.id.cx);
        termsLink.setText(Html.fromHtml(String.format("<u>%s</u>", Utility.getStringOrEntryName(getResources(), R.string.bq))));
        thirdPartyLink = (TextView) findViewById(R.id.cy);
        // The third-party link and the view cH show only when Utility.isKorean() holds; otherwise
        // both are hidden.
        if (Utility.isKorean()) {
            thirdPartyLink.setText(Html.fromHtml(String.format("<u>%s</u>", Utility.getStringOrEntryName(getResources(), R.string.bA))));
        } else {
            ((TextView) findViewById(R.id.cH)).setVisibility(View.GONE);
            thirdPartyLink.setVisibility(View.GONE);
        }
        privacyLink = (TextView) findViewById(R.id.cz);
        privacyLink.setText(Html.fromHtml(String.format("<u>%s</u>", Utility.getStringOrEntryName(getResources(), R.string.bC))));
        emailError = (TextView) findViewById(R.id.cw);
        passwordError = (TextView) findViewById(R.id.cG);
        confirmButton = (Button) findViewById(R.id.ct);
        cancelButton = (Button) findViewById(R.id.cu);
        skipButton = (Button) findViewById(R.id.cA);
        titleText = (TextView) findViewById(R.id.eG);
        titleText.setText(getString(R.string.de));
        facebookLoginButton = (LinearLayout) findViewById(R.id.bP);
        twitterLoginButton = (LinearLayout) findViewById(R.id.cI);
        unusedLayout = (LinearLayout) null;

        if (PPCore.getInstance().isUsingChineseSNS()) {
            findViewById(R.id.G).setVisibility(View.GONE);
        }

        if (Util.isSpecialCase(PPCore.getInstance().getConfig().appId)) {
            skipButton.setText(R.string.o);
        }
        termsLink.setOnClickListener(new PPMemberMerge$1(this));
        privacyLink.setOnClickListener(new PPMemberMerge$2(this));
        thirdPartyLink.setOnClickListener(new PPMemberMerge$3(this));

        confirmButton.setOnClickListener(new PPMemberMerge$4(this));

        cancelButton.setOnClickListener(new PPMemberMerge$5(this));

        // Typed spaces are filtered out of the email field.
        emailInput.getEdit().setFilters(new InputFilter[]{new NonSpaceInputFilter()});
        emailInput.getEdit().addTextChangedListener(new PPSignup.EamilTextWatcher(emailError));
        // One listener instance handles both text changes and editor actions for the password, and
        // it is given the confirm button.
        PPSignup.PasswordListener pwListener = new PPSignup.PasswordListener(passwordError, confirmButton);
        passwordInput.getEdit().addTextChangedListener(pwListener);
        passwordInput.getEdit().setOnEditorActionListener(pwListener);
        skipButton.setOnClickListener(new PPMemberMerge$6(this));
        facebookLoginButton.setOnClickListener(new PPMemberMerge$7(this));

        twitterLoginButton.setOnClickListener(new PPMemberMerge$8(this));
        // Only the top padding is replaced, with 7 (pixels, as setPadding takes). The extra layout
        // also gets 14 at the bottom; left and right are kept.
        int left = contentLayout.getPaddingLeft();
        int right = contentLayout.getPaddingRight();
        int bottom = contentLayout.getPaddingBottom();
        contentLayout.setPadding(left, 7, right, bottom);
        left = extraLayout.getPaddingLeft();
        right = extraLayout.getPaddingRight();
        extraLayout.setPadding(left, 7, right, 14);
    }

    private void setListeners() {
        termsLink.setOnClickListener(new PPMemberMerge$1(this));
        privacyLink.setOnClickListener(new PPMemberMerge$2(this));
        thirdPartyLink.setOnClickListener(new PPMemberMerge$3(this));
        confirmButton.setOnClickListener(new PPMemberMerge$4(this));
        cancelButton.setOnClickListener(new PPMemberMerge$5(this));
        emailInput.getEdit().setFilters(new InputFilter[]{new NonSpaceInputFilter()});
        emailInput.getEdit().addTextChangedListener(new PPSignup.EamilTextWatcher(emailError));
        PPSignup.PasswordListener pwListener = new PPSignup.PasswordListener(passwordError, confirmButton);
        passwordInput.getEdit().addTextChangedListener(pwListener);
        passwordInput.getEdit().setOnEditorActionListener(pwListener);
        skipButton.setOnClickListener(new PPMemberMerge$6(this));
        facebookLoginButton.setOnClickListener(new PPMemberMerge$7(this));
        twitterLoginButton.setOnClickListener(new PPMemberMerge$8(this));
    }

    private void findViews() {
        emailInput = (PPDialogEditItem) findViewById(R.id.cv);
        emailInput.getEdit().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        passwordInput = (PPDialogEditItem) findViewById(R.id.cF);
        passwordInput.getEdit().setTransformationMethod(new PasswordTransformationMethod());
        passwordInput.getEdit().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        passwordInput.getEdit().setTypeface(Typeface.DEFAULT);
        termsLink = (TextView) findViewById(R.id.cx);
        termsLink.setText(Html.fromHtml(String.format("<u>%s</u>", Utility.getStringOrEntryName(getResources(), R.string.bq))));
        thirdPartyLink = (TextView) findViewById(R.id.cy);
        if (Utility.isKorean()) {
            thirdPartyLink.setText(Html.fromHtml(String.format("<u>%s</u>", Utility.getStringOrEntryName(getResources(), R.string.bA))));
        } else {
            ((TextView) findViewById(R.id.cH)).setVisibility(View.GONE);
            thirdPartyLink.setVisibility(View.GONE);
        }
        privacyLink = (TextView) findViewById(R.id.cz);
        privacyLink.setText(Html.fromHtml(String.format("<u>%s</u>", Utility.getStringOrEntryName(getResources(), R.string.bC))));
        emailError = (TextView) findViewById(R.id.cw);
        passwordError = (TextView) findViewById(R.id.cG);
        confirmButton = (Button) findViewById(R.id.ct);
        cancelButton = (Button) findViewById(R.id.cu);
        skipButton = (Button) findViewById(R.id.cA);
        titleText = (TextView) findViewById(R.id.eG);
        titleText.setText(getString(R.string.de));
        facebookLoginButton = (LinearLayout) findViewById(R.id.bP);
        twitterLoginButton = (LinearLayout) findViewById(R.id.cI);
        unusedLayout = null;
        if (PPCore.getInstance().isUsingChineseSNS()) {
            findViewById(R.id.G).setVisibility(View.GONE);
        }
        if (Util.isSpecialCase(PPCore.getInstance().getConfig().appId)) {
            skipButton.setText(R.string.o);
        }
    }

    // entry point for the confirm button listener
    static void validateAndSubmit(PPMemberMerge merge) {
        // Both fields are always checked, so both errors can show at once. An error already
        // visible from a text watcher also blocks submit.
        boolean isValid = true;
        if (!MemberValidator.isValidMemberAttrFormat(MemberAttribute.EMAIL, merge.emailInput.getEditVal())
                || merge.emailError.getVisibility() == View.VISIBLE) {
            // The generic email message is written only when no error is showing, so a watcher's
            // message stays.
            if (merge.emailError.getVisibility() != View.VISIBLE) {
                merge.emailError.setText(R.string.gR);
            }
            merge.emailError.setVisibility(View.VISIBLE);
            isValid = false;
        }
        if (!MemberValidator.isValidMemberAttrFormat(MemberAttribute.PASSWORD, merge.passwordInput.getEditVal())
                || merge.passwordError.getVisibility() == View.VISIBLE) {
            // The password message is always overwritten with the generic one.
            merge.passwordError.setVisibility(View.VISIBLE);
            merge.passwordError.setText(R.string.gZ);
            isValid = false;
        }
        if (isValid) {
            // The button stays disabled until a register or login error path enables it again.
            merge.confirmButton.setEnabled(false);
            merge.showProgress(PPCore.getInstance().register(new PPMemberMerge$9(merge),
                    merge.emailInput.getEditVal(), merge.memberName, merge.passwordInput.getEditVal()));
        }
    }


    /**
     * Same checks and registration as validateAndSubmit, run on this instance.
     */
    private void submitMerge() {
        boolean isValid = true;

        // validate email format
        if (!MemberValidator.isValidMemberAttrFormat(MemberAttribute.EMAIL, emailInput.getEditVal())
                || emailError.getVisibility() == View.VISIBLE) {
            if (emailError.getVisibility() != View.VISIBLE) {
                emailError.setText(R.string.gR);
            }

            emailError.setVisibility(View.VISIBLE);
            isValid = false;
        }

        // validate password format
        if (!MemberValidator.isValidMemberAttrFormat(MemberAttribute.PASSWORD, passwordInput.getEditVal())
                || passwordError.getVisibility() == View.VISIBLE) {

            passwordError.setVisibility(View.VISIBLE);
            passwordError.setText(R.string.gZ);
            isValid = false;
        }


        if (isValid) {
            confirmButton.setEnabled(false);

            showProgress(PPCore.getInstance().register(new PPMemberMerge$9(this),
                    emailInput.getEditVal(), memberName, passwordInput.getEditVal()));
        }
    }
}
