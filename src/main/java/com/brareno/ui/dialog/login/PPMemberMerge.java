/*
 * Shows a sign-in form that registers an email and password under the member name passed in, falls
 * back to a password login when the account already exists, and reports the outcome to the
 * launching activity through result codes and intent extras. onCreate reads the launch extras,
 * binds the views and attaches static listener classes that each keep a reference to the dialog.
 * The confirm listener validates both fields and calls PPCore register with RegisterCallback,
 * which on a duplicate-account error chains into PPCore login through PasswordLoginCallback. A
 * merge-required error from register, from login or from the SNS login in onActivityResult stores
 * the server's apps list in LoginControllerDataStore and finishes with REQUEST_MERGE_CONFIRM and
 * an intent built by DialogUtil. The Facebook and Twitter click flags are shared between the click
 * listeners, which set them, and onActivityResult, which clears them.
 */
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
import com.brareno.ui.PPImpl;
import com.brareno.ui.R;
import com.brareno.ui.dialog.PPDialog;
import com.brareno.ui.internal.EulaLinkItem;
import com.brareno.ui.internal.NonSpaceInputFilter;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;
import com.brareno.ui.widget.PPDialogEditItem;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Email/password or Facebook/Twitter sign-in dialog. Result codes tell the caller how it ended:
 * RESULT_OK on success, REQUEST_MERGE_CONFIRM when an account merge is needed, REQUEST_LOGIN on
 * skip, RESULT_LOGIN_FB/TWT for the SNS buttons.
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
    /**
     * Name sent with the register call, and used to build the result intent on the SNS and
     * password-login merge paths.
     */
    String memberName;
    /**
     * Set by FacebookLoginListener on its first tap and cleared in onActivityResult when an FB
     * result arrives, so repeat taps before then do nothing.
     */
    AtomicBoolean facebookClicked = new AtomicBoolean(false);
    /**
     * Same guard as facebookClicked, for TwitterLoginListener and TWT results.
     */
    AtomicBoolean twitterClicked = new AtomicBoolean(false);
    AtomicBoolean otherSnsClicked = new AtomicBoolean(false);

    int etcValue;

    /**
     * Must stay a final int with a constant initializer: that makes it a compile-time constant,
     * which getMessageResId needs for its case label. PasswordLoginCallback shows this id when
     * login fails with API_ERR_AUTH_MEMBER.
     */
    final int memberExistsDialogId = 931;
    /**
     * onActivityResult only acts on results that come back with this request code.
     */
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
        if (requestCode == snsRequestCode && data != null) {
            // A missing "SNS" extra yields null, which matches neither branch, so no flag is
            // cleared.
            SnsService sns = (SnsService) data.getSerializableExtra("SNS");

            if (sns == SnsService.FB) {
                facebookClicked.set(false);
            } else if (sns == SnsService.TWT) {
                twitterClicked.set(false);
            }
        }

        if (resultCode == Activity.RESULT_OK && requestCode == snsRequestCode && data != null) {
            // The API takes the service as its enum constant name, for example FB becomes "FB".
            final String sns = ((SnsService) data.getSerializableExtra("SNS")).name();
            final String loginToken = data.getStringExtra("SNS_LOGIN_TOKEN");
            final String loginTokenSecret = data.getStringExtra("SNS_LOGIN_TOKEN_SECRET");

            // Result handling for the external login: success finishes with RESULT_OK, and errors
            // hide the progress and re-enable confirm before they branch.
            ApiCallbackAdapter callback = new ApiCallbackAdapter() {
                private void finishWithSuccess() {
                    setResult(Activity.RESULT_OK);
                    dismissProgress();
                    finish();
                }

                @Override
                public void onSuccess(Object result) {
                    // The result is set before finish so that the caller receives RESULT_OK.
                    setResult(Activity.RESULT_OK);
                    dismissProgress();
                    finish();
                }

                @Override
                public void onAlreadyRunning() {
                    // Another login is still in flight, so only this call's progress indicator is
                    // removed.
                    dismissProgress();
                }

                @Override
                public void onError(Throwable error) {
                    if (error instanceof ApiFailException) {
                        ApiFailException ex = (ApiFailException) error;
                        dismissProgress();
                        confirmButton.setEnabled(true);
                        // The apps list is stored before finishing, so the caller can read it
                        // along with the SNS credentials sent under REQUEST_MERGE_CONFIRM.
                        if (ex.resultCode == ErrorCode.API_ERR_AUTH_ACCOUNT_MERGE_REQUIRE) {
                            // LoginControllerDataStore stores the apps list before finish, and the
                            // SNS credentials go in the result intent.
                            LoginControllerDataStore.loadAppsFromJson(ex.errorParams.get("apps"));
                            setResult(MemberMergeController.REQUEST_MERGE_CONFIRM, DialogUtil.buildSnsIntent(memberName, sns, loginToken, loginTokenSecret));
                            finish();
                        } else {
                            // Any other API failure keeps the dialog open and shows the error.
                            showErrorDialog(error);
                        }
                    } else {
                        // Errors that are not ApiFailException, for example a network failure, are
                        // shown the same way.
                        dismissProgress();
                        showErrorDialog(error);
                        confirmButton.setEnabled(true);
                    }
                }

            };
            // showProgress receives whatever externLogin returns, the same pattern
            // validateAndSubmit uses with register.
            showProgress(PPCore.getInstance().externLogin(callback, sns, loginToken, loginTokenSecret, false));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent must carry extras: getExtras() returns null otherwise and this line
        // throws. MEMBER_NAME may itself be absent, leaving memberName null.
        memberName = getIntent().getExtras().getString("MEMBER_NAME");
        // ETC defaults to 0 when the extra is missing.
        etcValue = getIntent().getExtras().getInt("ETC", 0);
        emailInput = (PPDialogEditItem) findViewById(R.id.cv);
        // Asks the keyboard for an email layout; the NonSpaceInputFilter attached below also keeps
        // spaces out.
        emailInput.getEdit().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        passwordInput = (PPDialogEditItem) findViewById(R.id.cF);
        // Masks the typed characters; the input type on the next line sets the password variation
        // and turns off suggestions.
        passwordInput.getEdit().setTransformationMethod(new PasswordTransformationMethod());
        passwordInput.getEdit().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Setting a password input type switches the field to a monospace typeface on Android;
        // this resets it so it matches the email field.
        passwordInput.getEdit().setTypeface(Typeface.DEFAULT);
        termsLink = (TextView) findViewById(R.id.cx);
        // Html.fromHtml with a <u> wrapper draws the link text underlined.
        termsLink.setText(Html.fromHtml(String.format("<u>%s</u>", Utility.getStringOrEntryName(getResources(), R.string.bq))));
        thirdPartyLink = (TextView) findViewById(R.id.cy);
        // The third-party link and the view R.id.cH appear only when Utility.isKorean() is true;
        // otherwise both are set GONE and take no space.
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

        // When PPCore reports Chinese SNS in use, the view R.id.G is hidden.
        if (PPCore.getInstance().isUsingChineseSNS()) {
            findViewById(R.id.G).setVisibility(View.GONE);
        }

        // For app ids that Util.isSpecialCase accepts, the skip button gets a different label; its
        // action stays the same.
        if (Util.isSpecialCase(PPCore.getInstance().getConfig().appId)) {
            skipButton.setText(R.string.o);
        }
        termsLink.setOnClickListener(new TermsLinkListener(this));
        privacyLink.setOnClickListener(new PrivacyLinkListener(this));
        thirdPartyLink.setOnClickListener(new ThirdPartyLinkListener(this));

        confirmButton.setOnClickListener(new ConfirmListener(this));

        cancelButton.setOnClickListener(new CancelListener(this));

        // setFilters replaces the field's whole filter array, so NonSpaceInputFilter becomes its
        // only filter.
        emailInput.getEdit().setFilters(new InputFilter[]{new NonSpaceInputFilter()});
        // The watcher controls emailError, and validateAndSubmit treats a visible emailError as
        // invalid, so the watcher's verdict blocks submission.
        emailInput.getEdit().addTextChangedListener(new PPSignup.EamilTextWatcher(emailError));
        // One PasswordListener instance is both the text watcher and the editor action listener,
        // and it is given the password error label and the confirm button.
        PPSignup.PasswordListener pwListener = new PPSignup.PasswordListener(passwordError, confirmButton);
        passwordInput.getEdit().addTextChangedListener(pwListener);
        passwordInput.getEdit().setOnEditorActionListener(pwListener);
        skipButton.setOnClickListener(new SkipListener(this));
        facebookLoginButton.setOnClickListener(new FacebookLoginListener(this));

        twitterLoginButton.setOnClickListener(new TwitterLoginListener(this));
        // Keeps the inherited left, right and bottom padding of contentLayout and sets only the
        // top to 7 pixels; extraLayout then gets top 7 and bottom 14.
        int left = contentLayout.getPaddingLeft();
        int right = contentLayout.getPaddingRight();
        int bottom = contentLayout.getPaddingBottom();
        contentLayout.setPadding(left, 7, right, bottom);
        left = extraLayout.getPaddingLeft();
        right = extraLayout.getPaddingRight();
        extraLayout.setPadding(left, 7, right, 14);
    }

    private void setListeners() {
        termsLink.setOnClickListener(new TermsLinkListener(this));
        privacyLink.setOnClickListener(new PrivacyLinkListener(this));
        thirdPartyLink.setOnClickListener(new ThirdPartyLinkListener(this));
        confirmButton.setOnClickListener(new ConfirmListener(this));
        cancelButton.setOnClickListener(new CancelListener(this));
        emailInput.getEdit().setFilters(new InputFilter[]{new NonSpaceInputFilter()});
        emailInput.getEdit().addTextChangedListener(new PPSignup.EamilTextWatcher(emailError));
        PPSignup.PasswordListener pwListener = new PPSignup.PasswordListener(passwordError, confirmButton);
        passwordInput.getEdit().addTextChangedListener(pwListener);
        passwordInput.getEdit().setOnEditorActionListener(pwListener);
        skipButton.setOnClickListener(new SkipListener(this));
        facebookLoginButton.setOnClickListener(new FacebookLoginListener(this));
        twitterLoginButton.setOnClickListener(new TwitterLoginListener(this));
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
        // Both fields are checked before anything returns, so both error labels can show at once.
        // For email, a label the watcher already made visible counts as invalid even when the
        // format check passes, and its text is kept rather than replaced with R.string.gR. For
        // password, the text is always reset to R.string.gZ. Example: email "a@b" fails the format
        // check while its label is hidden, so the label gets gR and becomes visible; a valid
        // password with a hidden label changes nothing; isValid ends false and no request is sent.
        boolean isValid = true;
        if (!MemberValidator.isValidMemberAttrFormat(MemberAttribute.EMAIL, merge.emailInput.getEditVal())
                || merge.emailError.getVisibility() == View.VISIBLE) {
            if (merge.emailError.getVisibility() != View.VISIBLE) {
                merge.emailError.setText(R.string.gR);
            }
            merge.emailError.setVisibility(View.VISIBLE);
            isValid = false;
        }
        if (!MemberValidator.isValidMemberAttrFormat(MemberAttribute.PASSWORD, merge.passwordInput.getEditVal())
                || merge.passwordError.getVisibility() == View.VISIBLE) {
            merge.passwordError.setVisibility(View.VISIBLE);
            merge.passwordError.setText(R.string.gZ);
            isValid = false;
        }
        if (isValid) {
            // Disables confirm so a second tap cannot send another register while this one runs;
            // the callbacks' error branches turn it back on.
            merge.confirmButton.setEnabled(false);
            merge.showProgress(PPCore.getInstance().register(new RegisterCallback(merge),
                    merge.emailInput.getEditVal(), merge.memberName, merge.passwordInput.getEditVal()));
        }
    }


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

            showProgress(PPCore.getInstance().register(new RegisterCallback(this),
                    emailInput.getEditVal(), memberName, passwordInput.getEditVal()));
        }
    }

    /**
     * Opens the EULA screen for the terms link using strings bq and bG.
     */
    static class TermsLinkListener implements View.OnClickListener {
        final PPMemberMerge owner;

        TermsLinkListener(PPMemberMerge owner) {
            this.owner = owner;
        }

        @Override
        public void onClick(View v) {
            UIHelper.startEula(owner, new EulaLinkItem(R.string.bq, R.string.bG));
        }

    }

    /**
     * Opens the EULA screen for the privacy link using strings bC and bF.
     */
    static class PrivacyLinkListener implements View.OnClickListener {
        final PPMemberMerge owner;

        PrivacyLinkListener(PPMemberMerge owner) {
            this.owner = owner;
        }

        @Override
        public void onClick(View v) {
            UIHelper.startEula(owner, new EulaLinkItem(R.string.bC, R.string.bF));
        }

    }

    /**
     * Opens the EULA screen for the third-party link using the three-string EulaLinkItem
     * constructor.
     */
    static class ThirdPartyLinkListener implements View.OnClickListener {
        final PPMemberMerge owner;

        ThirdPartyLinkListener(PPMemberMerge owner) {
            this.owner = owner;
        }

        @Override
        public void onClick(View v) {
            UIHelper.startEula(owner, new EulaLinkItem(R.string.bA, R.string.bA, R.string.bB));
        }

    }

    static class ConfirmListener implements View.OnClickListener {
        final PPMemberMerge owner;

        ConfirmListener(PPMemberMerge owner) {
            this.owner = owner;
        }

        @Override
        public void onClick(View v) {
            // Goes through the same static validation used for every confirm tap.
            PPMemberMerge.validateAndSubmit(owner);
        }

    }

    static class CancelListener implements View.OnClickListener {
        final PPMemberMerge owner;

        CancelListener(PPMemberMerge owner) {
            this.owner = owner;
        }

        @Override
        public void onClick(View v) {
            // Routes Cancel through onBackPressed, so it ends the same way the back key does.
            owner.onBackPressed();
        }

    }

    static class SkipListener implements View.OnClickListener {
        final PPMemberMerge owner;

        SkipListener(PPMemberMerge owner) {
            this.owner = owner;
        }

        @Override
        public void onClick(View v) {
            // REQUEST_LOGIN with no intent tells the caller the user skipped.
            owner.setResult(MemberMergeController.REQUEST_LOGIN);
            owner.finish();
        }

    }

    static class FacebookLoginListener implements View.OnClickListener {
        final PPMemberMerge owner;

        FacebookLoginListener(PPMemberMerge owner) {
            this.owner = owner;
        }

        @Override
        public void onClick(View v) {
            // getAndSet lets only the first tap finish with RESULT_LOGIN_FB and the "login" extra;
            // onActivityResult resets it.
            if (!owner.facebookClicked.getAndSet(true)) {
                Intent intent = new Intent();
                intent.putExtra("SNS_LOGIN_REGISTER", "login");
                owner.setResult(LoginController.RESULT_LOGIN_FB, intent);
                owner.finish();
            }
        }

    }

    static class TwitterLoginListener implements View.OnClickListener {
        final PPMemberMerge owner;

        TwitterLoginListener(PPMemberMerge owner) {
            this.owner = owner;
        }

        @Override
        public void onClick(View v) {
            // getAndSet lets only the first tap finish with RESULT_LOGIN_TWT and the "login" extra;
            // onActivityResult resets it.
            if (!owner.twitterClicked.getAndSet(true)) {
                Intent intent = new Intent();
                intent.putExtra("SNS_LOGIN_REGISTER", "login");
                owner.setResult(LoginController.RESULT_LOGIN_TWT, intent);
                owner.finish();
            }
        }

    }

    /**
     * Handles the register result for the dialog it holds. Success finishes with RESULT_OK, a
     * duplicate account retries as a password login, and the other errors either finish for a
     * merge or keep the dialog open.
     */
    static class RegisterCallback extends ApiCallbackAdapter {
        final PPMemberMerge owner;

        RegisterCallback(PPMemberMerge owner) {
            this.owner = owner;
        }

        private void loginWithPassword() {
            PPCore.getInstance().login(new PasswordLoginCallback(this),
                    owner.emailInput.getEditVal(),
                    owner.passwordInput.getEditVal(), false, UIHelper.getSuffixText());
        }

        private void finishRegistered() {
            owner.setResult(Activity.RESULT_OK);
            owner.dismissProgress();
            PPImpl.getInstance().getDelegate().onMemberRegistered();
            owner.finish();
        }

        @Override
        public void onSuccess(Object result) {
            // Only this register path calls the delegate's onMemberRegistered; the SNS and
            // password-login successes finish without it.
            owner.setResult(Activity.RESULT_OK);
            owner.dismissProgress();
            PPImpl.getInstance().getDelegate().onMemberRegistered();
            owner.finish();
        }

        @Override
        public void onAlreadyRunning() {
            // Only hides the progress indicator; the confirm button keeps whatever state it has.
            owner.dismissProgress();
        }

        @Override
        public void onError(Throwable error) {
            if (error instanceof ApiFailException) {
                ApiFailException ex = (ApiFailException) error;
                // On this branch the progress indicator stays visible and confirm stays disabled
                // while the login call runs; PasswordLoginCallback dismisses the progress in its
                // onSuccess and onError.
                if (ex.resultCode == ErrorCode.API_ERR_REGISTER_DUP_ACCOUNT) {
                    // if there was dupplied account, call login api with
                    // password
                    PPCore.getInstance().login(new PasswordLoginCallback(this),
                            owner.emailInput.getEditVal(),
                            owner.passwordInput.getEditVal(), false, UIHelper.getSuffixText());
                } else if (ex.resultCode == ErrorCode.API_ERR_REGISTER_DUP_EMAIL) {
                    // A duplicate email ends the attempt: the form is restored and dialog 913 is
                    // shown.
                    owner.dismissProgress();
                    owner.confirmButton.setEnabled(true);
                    owner.showDialog(913);
                } else {
                    owner.dismissProgress();
                    owner.confirmButton.setEnabled(true);
                    // Unlike PasswordLoginCallback, which passes memberName, this merge intent
                    // takes its nickname from the server's "nickname" error parameter, along with
                    // the typed email and password.
                    if (ex.resultCode == ErrorCode.API_ERR_AUTH_ACCOUNT_MERGE_REQUIRE) {
                        LoginControllerDataStore.loadAppsFromJson(ex.errorParams.get("apps"));
                        owner.setResult(MemberMergeController.REQUEST_MERGE_CONFIRM, DialogUtil.buildEmailIntent(owner.emailInput.getEditVal(), owner.passwordInput.getEditVal(), ex.errorParams.get("nickname")));
                        owner.finish();
                    } else {
                        owner.showErrorDialog(error);
                    }
                }
            } else {
                // Non-API failures re-enable confirm after showing the error, so the user can
                // retry.
                owner.dismissProgress();
                owner.showErrorDialog(error);
                owner.confirmButton.setEnabled(true);
            }
        }

        /**
         * Completes the fallback login that RegisterCallback starts after a duplicate-account
         * error, and reaches the dialog through outer.owner.
         */
        static class PasswordLoginCallback extends ApiCallbackAdapter {
            final RegisterCallback outer;
            PasswordLoginCallback(RegisterCallback outer) {
                this.outer = outer;
            }

            private void finishLoggedIn() {
                outer.owner.dismissProgress();
                outer.owner.setResult(Activity.RESULT_OK);
                outer.owner.finish();
            }

            @Override
            public void onSuccess(Object result) {
                // Finishes with RESULT_OK without calling the delegate's onMemberRegistered, since
                // this path logged in to an existing account.
                outer.owner.dismissProgress();
                outer.owner.setResult(Activity.RESULT_OK);
                outer.owner.finish();
            }

            @Override
            public void onError(Throwable error) {
                // The progress indicator is dismissed first, so every error branch below starts
                // with it hidden.
                outer.owner.dismissProgress();
                if (error instanceof ApiFailException) {
                    ApiFailException ex = (ApiFailException) error;
                    // API_ERR_AUTH_MEMBER shows dialog memberExistsDialogId, whose message
                    // getMessageResId maps to R.string.cK.
                    if (ex.resultCode == ErrorCode.API_ERR_AUTH_MEMBER) {
                        outer.owner.showDialog(outer.owner.memberExistsDialogId);
                    } else if (ex.resultCode == ErrorCode.API_ERR_AUTH_ACCOUNT_MERGE_REQUIRE) {
                        LoginControllerDataStore.loadAppsFromJson(ex.errorParams.get("apps"));
                        // This merge intent uses the typed email and password together with
                        // memberName.
                        outer.owner.setResult(MemberMergeController.REQUEST_MERGE_CONFIRM, DialogUtil.buildEmailIntent(outer.owner.emailInput.getEditVal(), outer.owner.passwordInput.getEditVal(), outer.owner.memberName));
                        outer.owner.finish();
                    } else {
                        // Any other API failure shows the error and re-enables confirm so the user
                        // can retry.
                        outer.owner.showErrorDialog(error);
                        outer.owner.confirmButton.setEnabled(true);
                    }
                } else {
                    outer.owner.showErrorDialog(error);
                    outer.owner.confirmButton.setEnabled(true);
                }
            }

        }

    }
}
