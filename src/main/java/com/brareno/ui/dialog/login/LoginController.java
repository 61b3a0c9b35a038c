/*
 * Runs the login, sign-up and adult-verification process as one activity. It launches each
 * membership screen for a result and picks the next screen from the result code that comes back.
 * startFlow chooses the first screen for the requested LoginFlow. onActivityResult rebuilds the
 * FlowStep from the request code and passes it to the handler for that step's flow, which either
 * launches another step (sometimes tagged with a different flow) or finishes the activity. The
 * handlers are inner classes that share this controller's action and adultApproved fields and its
 * finish helpers. A result that a handler reports as not handled ends the activity with an
 * ApiFailException and a failure callback to the delegate.
 */
package com.brareno.ui.dialog.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brareno.core.exception.ApiFailException;
import com.brareno.core.exception.TaskCanceledException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.SnsPostingParams;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.YN;
import com.brareno.ui.PPImpl;
import com.brareno.ui.activity.BrareNoMain;
import com.brareno.ui.internal.UIHelper;

import java.io.Serializable;
import java.util.WeakHashMap;

public class LoginController extends MembershipProcessController {
    public static final String ACTION_OPTION_KEY = "ACTION_OPTION";

    public static final String ACTION_KEY = "ACTION";

    /**
     * Result codes sent back by the membership screens. All are above 1, so none collides with
     * Activity.RESULT_OK (-1) or RESULT_CANCELED (0), which the handlers also switch on.
     */
    public static final int RESULT_LOGIN = 12;
    public static final int RESULT_APPROVE_ADULT = 13;
    public static final int RESULT_OPTIONAL_INFO = 14;
    public static final int RESULT_CODE_15 = 15;
    public static final int RESULT_RESET_PASSWORD = 16;
    public static final int RESULT_APPROVE_ADULT_LOGIN = 17;
    public static final int RESULT_COMPLETE = 18;
    public static final int RESULT_GO_LOGIN = 19;
    public static final int RESULT_SIGNUP_LOGIN = 20;
    public static final int RESULT_APPROVE_ADULT_SIGNUP = 22;
    public static final int RESULT_LOGIN_FB = 23;
    public static final int RESULT_LOGIN_TWT = 24;
    public static final int RESULT_LOGIN_PMANG = 25;
    public static final int RESULT_CODE_26 = 26;

    /**
     * In the sign-up flow this ends the activity through finishWithError, so the delegate's
     * onLoginFailed is not called. The first-run and auto-login adult handlers don't list it, so
     * there it counts as unhandled and fails with ApiFailException.
     */
    public static final int RESULT_ADULT_CERT_FAILED = 400;

    // action id passed in the ACTION extra; 1122000 means no follow-up screen
    private int action = 1122000;

    /**
     * Set true when a login or merge-confirm screen reports adult approval and read by
     * handleSignUpResult to skip OptionalInfo. Nothing in this class resets it, so it stays true
     * for the rest of this activity instance.
     */
    private boolean adultApproved = false;

    /**
     * Each handler is an inner-class instance bound to this controller, so every controller keeps
     * its own factory and cache.
     */
    FlowHandlerFactory flowHandlerFactory = new FlowHandlerFactory(); 

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the extra is missing, the default matches no case in finishWithAction, so a
        // successful login just returns RESULT_OK.
        action = getIntent().getIntExtra(ACTION_KEY, 1122000);
    }

    private Serializable getActionOption() {
        return getIntent().getSerializableExtra(ACTION_OPTION_KEY);
    }

    /**
     * Unlike finishWithError, this also reports the failure to the delegate through
     * onLoginFailed.
     */
    private void notifyAndFinishWithError(Throwable e) {
        Intent data = new Intent();
        data.putExtra("exception", e);
        setResult(Activity.RESULT_CANCELED, data);
        PPImpl.getInstance().getDelegate().onLoginFailed(false, e);
        finish();
    }

    /**
     * Sets RESULT_OK, opens the follow-up screen chosen by the ACTION extra, then reports success
     * and closes. Actions 1122004, 1122001 and 1122005 cast ACTION_OPTION to Long,
     * BrareNoMain.TabId and SnsPostingParams, so another type there throws ClassCastException.
     * Any other action opens nothing.
     */
    private void finishWithAction() {
        // The result is set before any follow-up screen is started and before finish, so the
        // caller sees RESULT_OK even though this activity opens another screen on its way out.
        setResult(Activity.RESULT_OK);
        switch (action) {
            case 1122002:
                PPImpl.getInstance().showAchievements(this);
                break;
            case 1122003:
                PPImpl.getInstance().showLeaderboardList(this);
                break;
            case 1122004:
                PPImpl.getInstance().showMemberProfile(this, (Long) getActionOption());
                break;
            case 1122001:
                UIHelper.openMainTab(this, (BrareNoMain.TabId) getActionOption());
                break;
            case 1122005:
                SnsPostingParams params = (SnsPostingParams) getActionOption();
                PPImpl.getInstance().connectSns(this, params.getSvc(), params.getBundle(), params.getReqCode());
                break;
        }
        // The delegate hears of the login only after the follow-up screen, if any, has been
        // started.
        PPImpl.getInstance().getDelegate().onLoggedIn(PPImpl.getInstance().getLoginMember());
        finish();
    }

    /**
     * Ends with RESULT_CANCELED and the exception extra, but does not call the delegate's
     * onLoginFailed.
     */
    private void finishWithError(Throwable e) {
        Intent data = new Intent();
        data.putExtra("exception", e);
        setResult(Activity.RESULT_CANCELED, data);
        finish();
    }

    @Override
    protected final void startFlow(LoginFlow loginFlow) {
        showDiag = false;
        // A flow not listed below leaves targetScreen null, so nothing is launched from here.
        MembershipScreen targetScreen = null;
        switch (loginFlow) {
            case AutoLoginAdultAuth:
                // An anonymous logged-in member gets the anonymous approval screen; any other
                // member gets the auto-login one. Both are handled by
                // AutoLoginAdultAuthFlowHandler.
                if (PPCore.getInstance().getLoginMember().getAnonymousYn() == YN.Y) {
                    targetScreen = MembershipScreen.ApproveAdultFromAnonymous;
                } else {
                    targetScreen = MembershipScreen.ApproveAdultFromAutologin;
                }
                break;
            case AutoLoginFirstRunPassword:
                targetScreen = MembershipScreen.FirstPassword;
                break;
            case SignUp:
                targetScreen = MembershipScreen.SignUp;
                break;
        }
        if (targetScreen != null) {
            // The first screen of a flow receives no extra Intent data.
            launchStepWithIntent(new FlowStep(loginFlow, targetScreen), null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The step that was launched is rebuilt from the request code; its flow selects the
        // handler below, and its screen selects the branch inside that handler.
        FlowStep step = new FlowStep(requestCode);
        // This only launches the login screen; the result goes to no handler.
        if (resultCode == RESULT_SIGNUP_LOGIN) {
            // Checked before any handler, so in every flow RESULT_SIGNUP_LOGIN (20) moves to the
            // Login screen tagged with the SignUp flow.
            launchStepWithIntent(new FlowStep(LoginFlow.SignUp, MembershipScreen.Login), null);
            return;
        }
        // A false return means the handler doesn't know this screen or this result code; the login
        // then fails with ApiFailException and the delegate is told through onLoginFailed.
        if(!flowHandlerFactory.getHandler(step.flow).handle(step, resultCode, data)) {
            notifyAndFinishWithError(new ApiFailException(null));
        }
    }

    // handlers

    interface FlowHandler {
        /**
         * Returns true when the step was consumed, even if no new screen opens, and false to make
         * onActivityResult fail the login.
         */
        boolean handle(FlowStep step, int resultCode, Intent data);
    }

    class FlowHandlerFactory {

        WeakHashMap<LoginFlow, FlowHandler> handlerCache = new WeakHashMap<LoginController.LoginFlow, LoginController.FlowHandler>();

        /**
         * Builds the handler for a flow on first request and returns the cached one afterwards. It
         * is synchronized, so two callers can't both create a handler for the same flow.
         */
        final synchronized FlowHandler getHandler(LoginFlow flow) {
            FlowHandler handler = handlerCache.get(flow);
            if (handler == null) {
                switch (flow) {
                    case SignUp:
                        handler = new SignUpFlowHandler();
                        break;
                    case AutoLoginAdultAuth:
                        handler = new AutoLoginAdultAuthFlowHandler();
                        break;
                    case AutoLoginFirstRunPassword:
                        handler = new FirstRunPasswodFlowHandler();
                        break;
                }
                handlerCache.put(flow, handler);
            }
            return handler;
        }

    }

    /**
     * Handles the main graph of Login, social login, ResetPassword, SignUp, adult approval,
     * OptionalInfo, Complete and MergeConfirmFromLogin. The other two handlers reach it by
     * launching steps tagged with LoginFlow.SignUp.
     */
    class SignUpFlowHandler implements FlowHandler {

        private void handleCompleteResult(int resultCode) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    finishWithAction();
                    break;
                case RESULT_COMPLETE:
                    PPImpl.getInstance().getDelegate().onLoggedIn(PPImpl.getInstance().getLoginMember());
                    setResult(RESULT_OK);
                    finish();
                    break;
            }
        }

        /**
         * Runs after an adult-approval screen. If approval was reached from the SignUp screen's
         * RESULT_APPROVE_ADULT, adultApproved is still false, so OK goes on to OptionalInfo. After
         * a login that returned RESULT_APPROVE_ADULT (13), the flag is true and OK finishes at
         * once. Cancel returns to SignUp.
         */
        private void handleSignUpResult(FlowStep step, int resultCode) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    if (!adultApproved) {
                        launchStep(new FlowStep(step.flow, MembershipScreen.OptionalInfo));
                    } else {
                        finishWithAction();
                    }
                    break;
                case Activity.RESULT_CANCELED:
                    launchStep(new FlowStep(step.flow, MembershipScreen.SignUp));
                    break;
            }
        }

        private void handleAdultResult(FlowStep step, int resultCode) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    launchStep(new FlowStep(step.flow, MembershipScreen.Complete));
                    break;
                case Activity.RESULT_CANCELED:
                    if (Util.isSpecialCase(PPCore.getInstance().getConfig().appId)) {
                        launchStep(new FlowStep(LoginFlow.AutoLoginAdultAuth, MembershipScreen.ApproveAdultFromAnonymous));
                    } else {
                        launchStep(new FlowStep(step.flow, MembershipScreen.SignUp));
                    }
                    break;
                case RESULT_APPROVE_ADULT_LOGIN:
                    adultApproved = true;
                    launchStep(new FlowStep(step.flow, MembershipScreen.ApproveAdultFromLogin));
                    break;
                case RESULT_ADULT_CERT_FAILED:
                    finishWithError(new TaskCanceledException("FailedToCertifyAdultPmang"));
                    break;
            }
        }

        /**
         * Shared by the Login and social-login screens and by handleScreenResult. The Intent data
         * is forwarded only in the merge-confirm case.
         */
        private void handleLoginResult(FlowStep step, int resultCode, Intent data) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    finishWithAction();
                    break;
                case Activity.RESULT_CANCELED:
                    // A logged-in anonymous member of an app that requires adult auth goes to
                    // anonymous approval in the AutoLoginAdultAuth flow. Every other cancel,
                    // logged in or not, goes to SignUp.
                    if (PPCore.getInstance().isLoggedIn()) {
                        if (PPCore.getInstance().getLoginMember().getAnonymousYn() == YN.Y && PPCore.getInstance().getConfig().adultAuthRequired) {
                            launchStep(new FlowStep(LoginFlow.AutoLoginAdultAuth, MembershipScreen.ApproveAdultFromAnonymous));
                        } else {
                            launchStep(new FlowStep(LoginFlow.SignUp, MembershipScreen.SignUp));
                        }
                    } else {
                        launchStep(new FlowStep(LoginFlow.SignUp, MembershipScreen.SignUp));
                    }
                    break;
                case RESULT_RESET_PASSWORD:
                    launchStep(new FlowStep(step.flow, MembershipScreen.ResetPassword));
                    break;
                case RESULT_APPROVE_ADULT:
                    // Only RESULT_APPROVE_ADULT sets the flag here. RESULT_APPROVE_ADULT_LOGIN
                    // (17) below opens the same screen without setting it, so OK from that screen
                    // then leads to OptionalInfo unless the flag was set earlier.
                    adultApproved = true;
                    launchStep(new FlowStep(step.flow, MembershipScreen.ApproveAdultFromLogin));
                    break;
                case RESULT_ADULT_CERT_FAILED:
                    finishWithError(new TaskCanceledException("FailedToCertifyAdultPmang"));
                    break;
                case RESULT_APPROVE_ADULT_LOGIN:
                    launchStep(new FlowStep(step.flow, MembershipScreen.ApproveAdultFromLogin));
                    break;
                case MemberMergeController.REQUEST_MERGE_CONFIRM:
                    // The merge screen receives the Intent returned by the login screen, unlike
                    // the other steps launched here.
                    launchStepWithIntent(new FlowStep(step.flow, MembershipScreen.MergeConfirmFromLogin), data);
                    break;
            }
        }

        /**
         * Routes results of the SignUp screen. Login, adult approval and optional info start
         * without the returned data, while social login and merge confirm receive it. Any unlisted
         * code, including RESULT_CANCELED (0), ends as a user cancel with the delegate notified.
         */
        private void handleScreenResult(FlowStep step, int resultCode, Intent data) {
            MembershipScreen screen = null;
            switch (resultCode) {
                case RESULT_LOGIN:
                    screen = MembershipScreen.Login;
                    data = null;
                    break;
                case RESULT_APPROVE_ADULT:
                    screen = MembershipScreen.ApproveAdultFromSignup;
                    data = null;
                    break;
                case RESULT_OPTIONAL_INFO:
                    screen = MembershipScreen.OptionalInfo;
                    data = null;
                    break;
                case RESULT_LOGIN_FB:
                    screen = MembershipScreen.LoginFB;
                    break;
                case RESULT_LOGIN_TWT:
                    screen = MembershipScreen.LoginTWT;
                    break;
                case RESULT_LOGIN_PMANG:
                    screen = MembershipScreen.LoginPMANG;
                    break;
                case MemberMergeController.REQUEST_MERGE_CONFIRM:
                    screen = MembershipScreen.MergeConfirmFromLogin;
                    break;
                // A duplicate account logged in from the sign-up screen ends like a login.
                case Activity.RESULT_OK:
                case RESULT_APPROVE_ADULT_LOGIN:
                case RESULT_ADULT_CERT_FAILED:
                    handleLoginResult(step, resultCode, data);
                    return;
                default:
                    notifyAndFinishWithError(new TaskCanceledException("user canceled login"));
                    return;
            }
            launchStepWithIntent(new FlowStep(step.flow, screen), data);
        }

        @Override
        public final boolean handle(FlowStep step, int resultCode,
                Intent preStepData) {
            // handled stays true for a listed screen even when its inner switch ignores the result
            // code, so such results neither launch a step nor fail the login.
            boolean handled = true;
            switch (step.screen) {
                case Login:
                    handleLoginResult(step, resultCode, preStepData);
                    break;
                case LoginFB:
                case LoginTWT:
                case LoginPMANG:
                    handleLoginResult(step, resultCode, preStepData);
                    break;
                case ResetPassword:
                    // Any result from ResetPassword, cancel included, returns to Login.
                    launchStep(new FlowStep(step.flow, MembershipScreen.Login));
                    break;
                case SignUp:
                    handleScreenResult(step, resultCode, preStepData);
                    break;
                case ApproveAdultFromLogin:
                case ApproveAdultFromSignup:
                    handleSignUpResult(step, resultCode);
                    break;
                case OptionalInfo:
                    // When isIntentionalLogout is true, the Complete screen is skipped and the
                    // follow-up action runs straight away.
                    if (PPCore.getInstance().isIntentionalLogout()) {
                        finishWithAction();
                    } else {
                        launchStep(new FlowStep(step.flow, MembershipScreen.Complete));
                    }
                    break;
                case Complete:
                    switch (resultCode) {
                        case RESULT_OK:
                            finishWithAction();
                            break;
                        // RESULT_COMPLETE, and the cancel button, report success but skip the
                        // follow-up action screen that RESULT_OK opens.
                        case RESULT_CANCELED:
                        case RESULT_COMPLETE:
                            PPImpl.getInstance().getDelegate().onLoggedIn(PPImpl.getInstance().getLoginMember());
                            setResult(RESULT_OK);
                            finish();
                            break;
                    }
                    break;
                case MergeConfirmFromLogin:
                    // Follows the same rules as a result after adult approval: OK goes to
                    // Complete. Cancel goes to SignUp, or, for apps where Util.isSpecialCase
                    // holds, to anonymous approval in the AutoLoginAdultAuth flow.
                    switch (resultCode) {
                        case Activity.RESULT_OK:
                            launchStep(new FlowStep(step.flow, MembershipScreen.Complete));
                            break;
                        case Activity.RESULT_CANCELED:
                            if (Util.isSpecialCase(PPCore.getInstance().getConfig().appId)) {
                                launchStep(new FlowStep(LoginFlow.AutoLoginAdultAuth, MembershipScreen.ApproveAdultFromAnonymous));
                            } else {
                                launchStep(new FlowStep(step.flow, MembershipScreen.SignUp));
                            }
                            break;
                        case RESULT_APPROVE_ADULT_LOGIN:
                            adultApproved = true;
                            launchStep(new FlowStep(step.flow, MembershipScreen.ApproveAdultFromLogin));
                            break;
                        case RESULT_ADULT_CERT_FAILED:
                            finishWithError(new TaskCanceledException("FailedToCertifyAdultPmang"));
                            break;
                    }
                    break;
                default:
                    handled = false;
                    break;
            }
            return handled;
        }

    }

    /**
     * Handles the first-run password flow. Adult approval and merge confirmation are launched as
     * steps tagged with LoginFlow.SignUp, so their results go to SignUpFlowHandler.
     */
    class FirstRunPasswodFlowHandler implements FlowHandler {

        @Override
        public final boolean handle(FlowStep step, int resultCode,
                Intent preStepData) {
            boolean handled = true;
            switch (step.screen) {
                case FirstPassword:
                    switch (resultCode) {
                        case Activity.RESULT_OK:
                            finishWithAction();
                            break;
                        case RESULT_GO_LOGIN:
                            launchStep(new FlowStep(step.flow, MembershipScreen.Login));
                            break;
                        case RESULT_APPROVE_ADULT_SIGNUP:
                            launchStep(new FlowStep(LoginFlow.SignUp, MembershipScreen.ApproveAdultFromSignup));
                            break;
                        // Unlisted codes, including RESULT_CANCELED, are reported as unhandled, so
                        // cancelling the first password screen fails the login.
                        default: {
                            handled = false;
                        }
                    }
                    break;
                case Login:
                    switch (resultCode) {
                        case RESULT_OK:
                            finishWithAction();
                            break;
                        case RESULT_RESET_PASSWORD:
                            launchStep(new FlowStep(step.flow, MembershipScreen.ResetPassword));
                            break;
                        case RESULT_APPROVE_ADULT_LOGIN:
                            launchStep(new FlowStep(LoginFlow.SignUp, MembershipScreen.ApproveAdultFromLogin));
                            break;
                        case Activity.RESULT_CANCELED:
                            // Cancelling Login returns to FirstPassword, not to SignUp as in the
                            // sign-up flow.
                            launchStep(new FlowStep(step.flow, MembershipScreen.FirstPassword));
                            break;
                        case MemberMergeController.REQUEST_MERGE_CONFIRM:
                            launchStepWithIntent(new FlowStep(LoginFlow.SignUp, MembershipScreen.MergeConfirmFromLogin), preStepData);
                            break;
                        default:
                            handled = false;
                            break;
                    }
                    break;
                case ResetPassword:
                    // Any result from ResetPassword goes back to this flow's Login screen.
                    launchStep(new FlowStep(step.flow, MembershipScreen.Login));
                    break;
                default:
                    handled = false;
                    break;
            }
            return handled;
        }

    }

    /**
     * Covers the two adult-approval screens that startFlow opens for AutoLoginAdultAuth.
     */
    class AutoLoginAdultAuthFlowHandler implements FlowHandler {

        @Override
        public final boolean handle(FlowStep step, int resultCode,
                Intent preStepData) {
            boolean handled = true;
            switch (step.screen) {
                case ApproveAdultFromAutologin:
                case ApproveAdultFromAnonymous:
                    switch (resultCode) {
                        case Activity.RESULT_OK:
                            finishWithAction();
                            break;
                        case Activity.RESULT_CANCELED:
                            // Cancel sends an anonymous member to Login and any other member to
                            // SignUp, both tagged with the SignUp flow. Any other result code is
                            // unhandled and fails the login.
                            if (PPCore.getInstance().getLoginMember().getAnonymousYn() == YN.Y) {
                                launchStep(new FlowStep(LoginFlow.SignUp, MembershipScreen.Login));
                            } else {
                                launchStep(new FlowStep(LoginFlow.SignUp, MembershipScreen.SignUp));
                            }
                            break;
                        default:
                            handled = false;
                            break;
                    }
                    break;
                default:
                    handled = false;
                    break;
            }
            return handled;
        }

    }

}
