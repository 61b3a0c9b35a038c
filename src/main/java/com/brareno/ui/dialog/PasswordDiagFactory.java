/*
 * Builds two password dialogs for an activity that manages its dialogs through showDialog ids. The
 * reset dialog shows the logged-in member's email and, on confirm, calls PPCore.resetPassword. It
 * then switches between a progress dialog and a success or error dialog that the hosting activity
 * must create for ids 888, 890 and 896. The input dialog checks the typed password's length, hands
 * it to an OnPasswordCheckListener, and its forgot button swaps itself for the activity dialog
 * whose id the caller passes in.
 */
package com.brareno.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.internal.PPCore;
import com.brareno.ui.R;
import com.brareno.ui.internal.UIHelper;

public class PasswordDiagFactory {

	/**
	 * The returned dialog is not shown here; the caller shows it, and the confirm listener reaches
	 * back into the same activity for the follow-up dialogs.
	 */
	public static Dialog createPasswordResetDialog(final Activity activity) {

		// The email is read once, so the dialog text and the reset request both use the member
		// logged in when the dialog is built.
		final String email = PPCore.getInstance().getLoginMember().getEmail();

		final int progressDialogId = 888;
		final int successDialogId = 890;
		final int errorDialogId = 896;
		
	
		final SendPasswdDiag diag = new SendPasswdDiag(activity, email);

		final View.OnClickListener pwResetClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.showDialog(progressDialogId);
				PPCore.getInstance().resetPassword(new ApiCallbackAdapter() {
					
					// Order matters: the progress dialog is dismissed first, then the reset
					// dialog, and only then is the success dialog shown on top of the activity.
					private void onResetDone() {
						activity.dismissDialog(progressDialogId);
						diag.dismiss();
						activity.showDialog(successDialogId);
					};
					
					// On failure the reset dialog stays open underneath the error dialog, so the
					// user can press confirm again.
					@Override
					public void onError(Throwable tr) {
						activity.dismissDialog(progressDialogId);
						activity.showDialog(errorDialogId);
					}
					
					@Override
					public void onSuccess(Object result) {
						onResetDone();
					}
					
				}, email);
				
				
			}
		};

		diag.getConfirmButton().setOnClickListener(pwResetClickListener);
		diag.setOnKeyListener(new DialogInterface.OnKeyListener() {

			// Back and delete pass through; every other key is consumed.
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK
						|| keyCode == KeyEvent.KEYCODE_DEL) {
					return false;
				}
				return true;
			}
		});
		
		return diag;
	}

	static class SendPasswdDiag extends Dialog {
		
	
		/**
		 * Fills the shared dialog layout: the title, the body layout inflated into the body
		 * container, the button row inflated into the button container, and the email text.
		 */
		public SendPasswdDiag(final Activity activity, String mailAddr) {
			super(activity, R.style.J);
			setContentView(R.layout.k);
			((TextView) findViewById(R.id.bR)).setText(getContext().getString(R.string.gz));
			
			getLayoutInflater().inflate(R.layout.O,
					(ViewGroup) findViewById(R.id.bO));
			LinearLayout buttons = (LinearLayout) findViewById(R.id.bw);
			getLayoutInflater().inflate(R.layout.N, buttons);
			final Button btn = (Button) findViewById(R.id.cq);
			this.confirmButton = btn;
			btn.setText(R.string.aj);
			TextView mailAddrView = (TextView)findViewById(R.id.eD);
			mailAddrView.setText(mailAddr);

			// Cancelling shows id 890, the same id the factory uses for the success dialog.
			final int noopDialogId = 890;
			setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					SendPasswdDiag.this.dismiss();
					activity.showDialog(noopDialogId);
					
				}
			});
		
		}
		
		Button confirmButton;

		final Button getConfirmButton() {
			return confirmButton;
		}
	}
	
	
	/**
	 * The forgot button shows pwdDiagId, and cancelListener runs when the dialog is cancelled, for
	 * example by back or by the dialog's own cancel button.
	 */
	public static PasswordInputDiag createPasswordInputDialog(final Activity activity, final int pwdDiagId,
			String message,	boolean hideIcon, final OnPasswordCheckListener pwdEnteredListener,
			DialogInterface.OnCancelListener cancelListener) {
		final PasswordInputDiag pwdDiag = new PasswordInputDiag(activity);
		

		View.OnClickListener buttonClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String password = pwdDiag.getInputField().getText().toString();
				// Passwords shorter than six characters only show a toast and never reach the
				// listener; for example "abc12" has length 5 and is rejected, while "abc123" is
				// passed on.
				if (password.length() < 6) {
					Toast.makeText(activity, R.string.gZ, Toast.LENGTH_SHORT).show();
				} else {
					// The keyboard is hidden before the listener runs, using the input field's
					// window token.
					UIHelper.hideKeyboard(activity, pwdDiag.getInputField().getWindowToken());
					pwdEnteredListener.onPasswordEntered(password);
				}
			}
		};

		pwdDiag.getSubmitButton().setOnClickListener(buttonClickListener);
		pwdDiag.getForgotButton().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pwdDiag.dismiss();
				activity.showDialog(pwdDiagId);
				
			}
		});
		pwdDiag.setOnCancelListener(cancelListener);
		pwdDiag.setOnKeyListener(new DialogInterface.OnKeyListener() {

			// Back and delete pass through; every other key is consumed.
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK
						|| keyCode == KeyEvent.KEYCODE_DEL) {
					return false;
				}
				return true;
			}
		});
		TextView messageView = pwdDiag.getMessageView();
		messageView.setText(message);
		
		// With the icon shown, the message is left-aligned; with hideIcon true, the layout's own
		// gravity is kept.
		if (!hideIcon) {
			
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) messageView.getLayoutParams();
			layoutParams.gravity = Gravity.LEFT;
			messageView.setLayoutParams(layoutParams);
		}


		return pwdDiag;
	}
	

	public interface OnPasswordCheckListener {
		void onPasswordEntered(String password);
	}

}
