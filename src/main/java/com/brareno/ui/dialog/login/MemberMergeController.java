/*
 * Runs the member-merge flow as a chain of screens launched for result. It opens the merge screen
 * first, then routes each returned result code to the next screen, back to the merge screen, or to
 * the end of the flow. onActivityResult decodes the request code into a FlowStep and picks a
 * handler for that screen through a lazily cached code table. memberName and etc are read from the
 * launching intent in onCreate and forwarded to the merge screen; etc also decides how the flow
 * completes.
 */
package com.brareno.ui.dialog.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.brareno.ui.activity.BrareNoMain;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;

public class MemberMergeController extends MembershipProcessController {

	public static final int REQUEST_MERGE_CONFIRM = 777;
	public static final int REQUEST_LOGIN = 8820;
    
    private static int[] screenCodes;

    String memberName;
    /**
     * Read with Bundle.getInt, so it is 0 when the launching intent has no ETC extra.
     */
    int etc;
    
    // Only read when etc is 1123924
    BrareNoMain.TabId tabId;

    /**
     * Ends the flow. When etc is 1123924 the main screen is opened on tabId instead of returning
     * RESULT_OK to the caller. Either way, finish() then clears the shared login data.
     */
    private void completeFlow() {
        if( etc == 1123924 ) {
            UIHelper.openMainTab(getApplicationContext(), tabId);
        }else{
            setResult(RESULT_OK);
        }
        finish();
    }

    /**
     * Used for the adult-approval screen. Success completes the flow and cancel returns to the
     * merge screen; any other code is ignored, leaving the controller waiting.
     */
    private void handleResultCode(int resultCode) {
		switch (resultCode) {
		case Activity.RESULT_OK:
			completeFlow();
			break;
		case Activity.RESULT_CANCELED:
			startMemberMerge();
			break;
		}
    }

	/**
	 * Handles results from the login screens. REQUEST_MERGE_CONFIRM opens merge confirmation,
	 * RESULT_RESET_PASSWORD opens password reset and RESULT_APPROVE_ADULT/_LOGIN open adult
	 * approval, each forwarding the returned extras except the last; RESULT_ADULT_CERT_FAILED
	 * (failed portal adult certification) ends the flow cancelled.
	 */
	private void handleFlowResult(int resultCode, final Intent data) {
		switch (resultCode) {
		case Activity.RESULT_OK:
			completeFlow();
			break;
		case Activity.RESULT_CANCELED:
			startMemberMerge();
			break;
		case REQUEST_MERGE_CONFIRM:
			launchStepWithIntent(new FlowStep(LoginFlow.Merge, MembershipScreen.MergeConfirmFromLogin), data);
			break;		
		case LoginController.RESULT_RESET_PASSWORD:
			launchStepWithIntent(new FlowStep(LoginFlow.Merge, MembershipScreen.ResetPassword), data);
			break;
		case LoginController.RESULT_APPROVE_ADULT:
		case LoginController.RESULT_APPROVE_ADULT_LOGIN:
			launchStep(new FlowStep(LoginFlow.Merge, MembershipScreen.ApproveAdultFromLogin));
			break;
		case LoginController.RESULT_ADULT_CERT_FAILED:
			setResult(Activity.RESULT_CANCELED);
			finish();
			break;
		}
	}

	/**
	 * Handles both merge-confirmation screens. Cancelling the one reached from login reopens the
	 * login screen with the returned extras, while cancelling the other goes back to the merge
	 * screen.
	 */
	private void handleStepResult(FlowStep step, int resultCode, final Intent data) {
		switch (resultCode) {
		case Activity.RESULT_OK:
			completeFlow();
			break;
		case Activity.RESULT_CANCELED:
			if( step.screen == MembershipScreen.MergeConfirmFromLogin ) {
				launchStepWithIntent(new FlowStep(LoginFlow.Merge, MembershipScreen.Login), data);
			}else{
				startMemberMerge();
			}
			break;
		case LoginController.RESULT_APPROVE_ADULT_LOGIN:
			launchStep(new FlowStep(LoginFlow.Merge, MembershipScreen.ApproveAdultFromLogin));
			break;
		}
	}

	/**
	 * Opens the merge screen with the member name. etc is forwarded only for the five listed
	 * values, so for 0 or 1123924 the screen gets no ETC extra.
	 */
	private void startMemberMerge() {
		final Intent intent = new Intent();
		intent.putExtra("MEMBER_NAME", memberName);
		if ( etc == 1123922 
			 || etc == 1123928 
			 || etc == 1123923 
			 || etc == 1123925 
			 || etc == 1123927) {
			intent.putExtra("ETC", etc);
		}
		launchStepWithIntent(new FlowStep(LoginFlow.Merge, MembershipScreen.MemberMerge), intent);		
	}

	/**
	 * Handles results from the merge screen itself. Cancelling there ends the whole controller
	 * with RESULT_CANCELED, and REQUEST_LOGIN opens the login screen.
	 */
	private void handleRequestResult(int resultCode, final Intent data) {
		switch (resultCode) {
		case Activity.RESULT_OK:
			completeFlow();
			break;
		case Activity.RESULT_CANCELED:
			setResult(Activity.RESULT_CANCELED);
			finish();
			break;
		case REQUEST_MERGE_CONFIRM:
			launchStepWithIntent(new FlowStep(LoginFlow.Merge, MembershipScreen.MergeConfirmFromMemberMerge), data);
			break;
		case LoginController.RESULT_LOGIN_FB:
			launchStepWithIntent(new FlowStep(LoginFlow.Merge, MembershipScreen.LoginFB), data);
			break;
		case LoginController.RESULT_LOGIN_TWT:
			launchStepWithIntent(new FlowStep(LoginFlow.Merge, MembershipScreen.LoginTWT), data);
			break;
		case LoginController.RESULT_LOGIN_PMANG:
			launchStepWithIntent(new FlowStep(LoginFlow.Merge, MembershipScreen.LoginPMANG), data);
			break;		
		case REQUEST_LOGIN:
			launchStepWithIntent(new FlowStep(LoginFlow.Merge, MembershipScreen.Login), data);
			break;
		}
	}

    // Maps each screen to the case number used in onActivityResult
    private static int[] getScreenCodeMap() {
        int[] map = screenCodes;
		if ( map == null) {
			// Built once and kept in screenCodes. Any slot left unset, for example when a catch
			// fires, stays 0 and falls to the default branch of onActivityResult.
			map  = new int[MembershipScreen.values().length];
			try { map[MembershipScreen.ApproveAdultFromAnonymous.ordinal()] = 16; } catch (NoSuchFieldError e) {}
			try { map[MembershipScreen.ApproveAdultFromAutologin.ordinal()] = 5; } catch (NoSuchFieldError e) {}
			try { map[MembershipScreen.ApproveAdultFromLogin.ordinal()] = 6; } catch (NoSuchFieldError e) {}
			try { map[MembershipScreen.ApproveAdultFromSignup.ordinal()] = 7; } catch (NoSuchFieldError e) {}
			try { map[MembershipScreen.Complete.ordinal()] = 9; } catch (NoSuchFieldError e) {}
			try { map[MembershipScreen.FirstPassword.ordinal()] = 3; } catch (NoSuchFieldError e) {}
			try { map[MembershipScreen.Login.ordinal()] = 2; } catch (NoSuchFieldError e) {}
			try { map[MembershipScreen.LoginFB.ordinal()] = 13; } catch (NoSuchFieldError e) {}
			try { map[MembershipScreen.LoginPMANG.ordinal()] = 15; } catch (NoSuchFieldError e) {}
			try { map[MembershipScreen.LoginTWT.ordinal()] = 14; } catch (NoSuchFieldError e) {}
			try { map[MembershipScreen.MemberMerge.ordinal()] = 12; } catch (NoSuchFieldError e) {}
			try { map[MembershipScreen.MergeConfirmFromLogin.ordinal()] = 11; } catch (NoSuchFieldError e) {}
			try { map[MembershipScreen.MergeConfirmFromMemberMerge.ordinal()] = 10; } catch (NoSuchFieldError e) {}
			try { map[MembershipScreen.OptionalInfo.ordinal()] = 8; } catch (NoSuchFieldError e) {}
			try { map[MembershipScreen.ResetPassword.ordinal()] = 4; } catch (NoSuchFieldError e) {}
			try { map[MembershipScreen.SignUp.ordinal()] = 1; } catch (NoSuchFieldError e) {}
			screenCodes = map;
		}
		return map;
    }
    
    @Override
    protected final void startFlow(LoginFlow flow) {
    	// The flow argument is ignored; this controller always starts at the merge screen.
    	startMemberMerge();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("pplus_temp", "memberMergeControl:onActivityResult," + requestCode + ":" + resultCode);
        // Example: request code 37113 splits into flow index 3 (Merge) and screen code 7113
        // (MemberMerge), which maps to case 12.
        FlowStep step = new FlowStep(requestCode);
        switch (getScreenCodeMap()[step.screen.ordinal()]) {
		case 10: // MergeConfirmFromMemberMerge:
			handleStepResult(step, resultCode, data);
			break;
		case 2: // Login:
		case 13: // LoginFB:
		case 14: // LoginTWT:
		case 15: // LoginPMANG:
			handleFlowResult(resultCode, data);
			break;
		case 12: // MemberMerge:
			handleRequestResult(resultCode, data);
			break;
		case 6: // ApproveAdultFromLogin:
			handleResultCode(resultCode);
			break;
		case 11: // MergeConfirmFromLogin:
			handleStepResult(step, resultCode, data);
			break;
		case 4: // ResetPassword:
			// Whatever the reset screen returns, the login screen is reopened with its extras.
			launchStepWithIntent(new FlowStep(LoginFlow.Merge, MembershipScreen.Login), data);
			break;
		case 9: // Complete:
			completeFlow();
			break;
		// Screens with no case here, such as SignUp (1) or OptionalInfo (8), end the controller as
		// cancelled.
		default:
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
        // getExtras() is read without a null check, so the launching intent must carry extras.
        memberName = intent.getExtras().getString("MEMBER_NAME");
        etc = intent.getExtras().getInt("ETC");
        // tabId is used only by completeFlow in this case; otherwise it stays null.
        if( etc == 1123924 ) {
            tabId = (BrareNoMain.TabId) intent.getExtras().getSerializable("DASHBOARD_TAPID");
        }
        
        if( etc == 1123924 ) {
            Utility.applyActivityTheme(this);
        }

    }

}
