/*
 * Base activity for invisible controllers that drive the membership screens. On the first resume
 * it reads a LoginFlow from the FLOW extra and calls the subclass's startFlow. Each screen is then
 * launched for result with a request code that packs the flow and the screen together. FlowStep
 * encodes and decodes that code, and MembershipScreen ties each screen code to its activity class.
 * A saved flag keeps the flow from restarting after the activity is recreated, and finish() clears
 * LoginControllerDataStore.
 */
package com.brareno.ui.dialog.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.brareno.ui.activity.PPBaseActivity;
import com.brareno.ui.dialog.PPFbLogin;
import com.brareno.ui.dialog.PPPmangLogin;
import com.brareno.ui.dialog.PPTwtLogin;

public abstract class MembershipProcessController extends PPBaseActivity {

	public static final String FLOW_KEY = "FLOW";

	public static enum LoginFlow {
		SignUp,
		AutoLoginFirstRunPassword,		
		AutoLoginAdultAuth,
		Merge,	
	}
 
	static class FlowStep {
		final LoginFlow flow;
		final MembershipScreen screen;
		
		FlowStep(LoginFlow flow, MembershipScreen screen) {
			this.flow = flow;
			this.screen = screen;
		}
		
		FlowStep(int requestCode) {
			// Reverses getRequestCode's packing: the ten-thousands give the flow ordinal and the
			// remainder the screen code. A remainder matching no screen yields a null screen.
			flow = LoginFlow.values()[requestCode / 10000];
			screen = MembershipScreen.fromCode(requestCode % 10000);
		}

		final int getRequestCode() {
			// Example: Merge (ordinal 3) with MemberMerge (7113) gives 37113. Every screen code
			// stays below 10000, which keeps the split exact.
			return flow.ordinal() * 10000 + screen.code;
		}
	}

	public static final int REQUEST_CONFIRM = 777;
	
	protected enum MembershipScreen {
		SignUp(7102, PPSignup.class),
		Login(7103, PPLogin.class),
		FirstPassword(7104, PPFirstrunCheckPasswd.class),
		ResetPassword(7105, PPResetPasswd.class),
		ApproveAdultFromAutologin(7106, PPAdultApprove.class),
		ApproveAdultFromLogin(7107, PPAdultApprove.class),
		ApproveAdultFromSignup(7108, PPAdultApprove.class),
		OptionalInfo(7109, PPOptionalInfo.class),
		Complete(7110, PPMemberMergeOk.class),
		
		MergeConfirmFromMemberMerge(7111, PPMemberMergeConfirm.class),
		MergeConfirmFromLogin(7112, PPMemberMergeConfirm.class),
		MemberMerge(7113, PPMemberMerge.class),

		LoginFB(7114, PPFbLogin.class),
		LoginTWT(7115, PPTwtLogin.class),
		LoginPMANG(7116, PPPmangLogin.class),
		ApproveAdultFromAnonymous(7117, PPAdultApproveAnonymous.class),
		;

		int code;
		Class<? extends PPBaseActivity> activityClass;
		
		private MembershipScreen(int code, Class<? extends PPBaseActivity> activityClass) {
			this.code = code;
			this.activityClass = activityClass;
		}
		
		static MembershipScreen fromCode(int code) {
			MembershipScreen[] map = values();
			for (MembershipScreen e : map ) {
				if( e.code == code ) return e;
			}
			return null;
		}
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consume every key event, including BACK
        return true;
    }

    @Override
    public void onContentChanged() {
        // Do nothing.
    }

	/**
	 * Starts true so that the first onResume starts the flow. It is saved and restored so that a
	 * recreated activity doesn't start the flow again.
	 */
	boolean showDiag = true;
	private final String showDiagKey = "show_diag_flag";
	
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	if (savedInstanceState != null) {
    		showDiag = (savedInstanceState.getBoolean(showDiagKey));
    	}
    }

    protected abstract void startFlow(LoginFlow flow);
    
    @Override
    protected void onResume() {
    	super.onResume();
    	if (showDiag) {
    		showDiag = false;
    		startFlow((LoginFlow)getIntent().getSerializableExtra(FLOW_KEY));
    	}
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(showDiagKey, showDiag);
        super.onSaveInstanceState(outState);
    }
    
    protected final void launchStep(FlowStep step) {
    	launchStepWithIntent(step, null);
    }
    
    protected final void launchStepWithIntent(FlowStep step, Intent intent) {
        Intent launchIntent = new Intent(this, step.screen.activityClass);
        // CLEAR_TOP brings an existing instance of the screen forward and removes the activities
        // above it, instead of stacking another copy.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launchIntent.putExtra(FLOW_KEY, step.flow);
        // Extras from the given intent are added after FLOW, so a FLOW key among them would
        // replace it.
        if (intent != null) launchIntent.putExtras(intent);
        this.startActivityForResult(launchIntent, step.getRequestCode());
    }

    @Override
    public void finish() {
        // Clear the shared login data
        LoginControllerDataStore.clear();
        super.finish();
    }

}
