/*
 * Abstract base activity that builds a titled frame and fills its main area, and optionally an
 * extra area, from layout IDs supplied by subclasses. It also maps numbered error dialogs to
 * message strings. It keeps one AsyncTask in runningTask: runTask stores it and shows the progress
 * dialog, and cancelling that dialog cancels and clears it. onPrepareDialog sizes and places the
 * progress window to match the title area, using the same dimension offsets as onCreate.
 */
package com.brareno.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brareno.core.ErrorCode;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.exception.RequestFailException;
import com.brareno.core.exception.TimeoutException;
import com.brareno.core.internal.util.Util;
import com.brareno.ui.R;
import com.brareno.ui.activity.PPBaseActivity;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;

/**
 *
 * An advanced dialog class.
 * Base class of many dialog. Includes some convenient functionalities.
 *
 * @hide
 */
public abstract class PPNoScrollDialog extends PPBaseActivity {

	protected RelativeLayout rootLayout;
	protected LinearLayout mainContent;
	protected LinearLayout extraContent;

	protected abstract int getContentLayoutId();
	protected abstract int getExtraLayoutId();
	protected abstract String getDialogTitle();

	private static boolean hasNavigationBackButton() {
		return true;
	}

	private static boolean hasCloseButton() {
		return true;
	}

	@Override
	protected void onCreate(Bundle bundle) {
		// The theme is applied before super.onCreate and setContentView, so the inflated views
		// pick it up.
		Utility.applyActivityTheme(this);
		super.onCreate(bundle);

		setContentView(R.layout.av);

		ViewGroup rootTitleView = (ViewGroup) findViewById(R.id.bt);
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) rootTitleView.getLayoutParams();
		// The top margin is dimen y, plus dimen z when Util.isGalaxyS() is true. onPrepareDialog
		// adds the same offsets so the progress window lines up with this view.
		lp.topMargin = getResources().getDimensionPixelSize(R.dimen.y);
		if (Util.isGalaxyS()) {
			lp.topMargin += getResources().getDimensionPixelSize(R.dimen.z);
		}
		rootTitleView.setLayoutParams(lp);
		((TextView) findViewById(R.id.bR)).setText(getDialogTitle());

		mainContent = (LinearLayout) findViewById(R.id.bO);
		LayoutInflater.from(getApplicationContext()).inflate(getContentLayoutId(), mainContent);

		extraContent = (LinearLayout) findViewById(R.id.bw);
		int extraLayoutId = getExtraLayoutId();
		// A subclass returns zero or a negative ID to leave the extra area empty.
		if (extraLayoutId > 0) {
			LayoutInflater.from(getApplicationContext()).inflate(extraLayoutId, extraContent);
		}
	}

	private void showExitConfirm() {
		UIHelper.showConfirmDialog(this, getString(R.string.bc), false, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setResult(20);
				finish();
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		if (id == PROGRESS_DIALOG) {
			dialog = new Dialog(this, R.style.L);
			dialog.setContentView(R.layout.s);
			// Cancelling cancels the task with interruption allowed and nulls runningTask, so
			// isTaskRunning then reads false.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (runningTask != null) {
						runningTask.cancel(true);
						runningTask = null;
					}
				}
			});

		} else {
			// Every ID other than PROGRESS_DIALOG becomes a simple message dialog.
			int messageRes = getErrorMessageRes(id);

			String message = getString(messageRes);
			dialog = UIHelper.createSimpleDialog(this, message);
		}

		return dialog;
	}

	private static int getErrorMessageRes(int id) {
		int messageRes;
		switch (id) {
		case 911: // network error
			messageRes = R.string.bm;
			break;
		case 912: // general error
			messageRes = R.string.aQ;
			break;
		case 913: // duplicate e-mail
			messageRes = R.string.gS;
			break;
		// Unknown IDs get the same general text as 912.
		default:
			messageRes = R.string.aQ;
			break;
		}
		return messageRes;
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		if (id == PROGRESS_DIALOG) {
			View refView = findViewById(R.id.bt);
			// The window takes the measured size of the title root view, which reads zero before
			// layout. Its y is the activity window's y plus dimen y, with z and x added on the
			// matching devices. For example, y=0 with 10px and 5px offsets gives 15. Gravity comes
			// from the theme's layout_gravity, or NO_GRAVITY if it is unset.
			dialog.getWindow().setLayout(refView.getMeasuredWidth(), refView.getMeasuredHeight());

			WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
			TypedArray a = getTheme().obtainStyledAttributes(new int[] { android.R.attr.layout_gravity });
			params.gravity = a.getInt(0, Gravity.NO_GRAVITY);
			a.recycle();

			params.y = getWindow().getAttributes().y + getResources().getDimensionPixelSize(R.dimen.y);
			if (Util.isGalaxyS()) {
				params.y += getResources().getDimensionPixelSize(R.dimen.z);
			}

			if (Util.isGalaxyS2()) {
				params.y += getResources().getDimensionPixelSize(R.dimen.x);
			}

			dialog.getWindow().setAttributes(params);

			UIHelper.hideKeyboard(getApplicationContext(), mainContent.getWindowToken());
		} else
			super.onPrepareDialog(id, dialog);
	}

	/**
	 * True only while a task is stored and not FINISHED; a cancelled task that was cleared to null
	 * reads false.
	 */
	private synchronized boolean isTaskRunning() {
		return runningTask != null && runningTask.getStatus() != AsyncTask.Status.FINISHED;
	}


	/**
	 * These IDs match the cases in getErrorMessageRes, and PROGRESS_DIALOG selects the progress
	 * branch in both dialog callbacks.
	 */
	final protected int NETWORK_ERROR_DIALOG = 911;
	final protected int GENERAL_ERROR_DIALOG = 912;
	final protected int DUPLICATE_EMAIL_DIALOG = 913;
	final protected int PROGRESS_DIALOG = 914;

	AsyncTask<?, Integer, ?> runningTask;

	/**
	 * Timeout and request failures map to the network dialog. An ApiFailException maps to the
	 * duplicate-email dialog only for API_ERR_REQ_DUP_EMAIL, and everything else maps to the
	 * general dialog.
	 */
	private void showErrorDialog(Throwable t) {
		if (t instanceof TimeoutException || t instanceof RequestFailException) {
			showDialog(NETWORK_ERROR_DIALOG);
		} else if (t instanceof ApiFailException) {
			if (((ApiFailException) t).resultCode == ErrorCode.API_ERR_REQ_DUP_EMAIL) {
				showDialog(DUPLICATE_EMAIL_DIALOG);
			} else {
				showDialog(GENERAL_ERROR_DIALOG);
			}
		} else {
			showDialog(GENERAL_ERROR_DIALOG);
		}
	}

	private void dismissProgressDialog() {
		dismissDialog(PROGRESS_DIALOG);
	}

	private void runTask(AsyncTask<?, Integer, ?> task) {
		// The task is stored before the dialog is shown, so the dialog's cancel listener can reach
		// it.
		runningTask = task;
		showDialog(PROGRESS_DIALOG);
	}
}
