/*
 * Sends a password reset for an entered email. The reset button is enabled only while the field is
 * non-empty, and pressing Done or Enter clicks it. A click first checks the email format locally
 * and shows an inline error without any request. Otherwise it calls PPCore.resetPassword with
 * progress shown. Success shows a confirm dialog whose OK finishes with RESULT_OK. Errors are
 * sorted into the exit confirmation, dialog 911, errorDialogId or dialog 912. Back also finishes
 * with RESULT_OK, so the caller gets the same code whether or not a reset was sent.
 */
package com.brareno.ui.dialog.login;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.ErrorCode;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.exception.RequestFailException;
import com.brareno.core.exception.TimeoutException;
import com.brareno.core.exception.TokenExpiredException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.MemberAttribute;
import com.brareno.core.internal.model.MemberValidator;
import com.brareno.ui.R;
import com.brareno.ui.dialog.PPDialog;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.widget.PPDialogEditItem;

/**
 * Reset password dialog<br>
 * Show confirm dialog with entered email<br>
 * Show error dialog with wrong email<br>
 *
 */
public class PPResetPasswd extends PPDialog {
    Button resetButton;
    PPDialogEditItem emailEdit;
    TextView errorText;

    /**
     * Mapped by getMessageResId to R.string.aR, shown when the server rejects the request as
     * wrong.
     */
    final int errorDialogId = 933;

    @Override
    protected final int getContentLayoutId() {
        return R.layout.M;
    }

    /**
     * Chooses the message text for a dialog id; ids other than errorDialogId use PPDialog's
     * mapping.
     */
    @Override
    protected final int getMessageResId(int id) {
        switch (id) {
            case errorDialogId:
                return R.string.aR;
            default:
                return super.getMessageResId(id);
        }
    }

    @Override
    protected final int getExtraLayoutId() {
        return R.layout.N;
    }

    @Override
    protected final String getDialogTitle() {
        return getString(R.string.gz);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        emailEdit = (PPDialogEditItem) findViewById(R.id.cp);
        emailEdit.getEdit().setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);

        resetButton = (Button) findViewById(R.id.cq);
        // Stays disabled until the text watcher sees at least one character.
        resetButton.setEnabled(false);

        errorText = (TextView) findViewById(R.id.cr);

        emailEdit.getEdit().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Either the IME Done action or a hardware Enter key triggers the click; returning
                // false leaves the event unconsumed, so the editor's default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                    resetButton.performClick();
                }
                return false;
            }
        });

        emailEdit.getEdit().addTextChangedListener(new TextWatcher() {

            // Every edit hides a previous format error; clearing the field (length 0) disables the
            // button again.
            public void afterTextChanged(Editable s) {
                errorText.setVisibility(View.GONE);

                resetButton.setEnabled(s.length() > 0);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View resetBtn) {
                // An invalid format only shows the inline error, and no request is made.
                if (!MemberValidator.isValidMemberAttrFormat(MemberAttribute.EMAIL, emailEdit.getEditVal())) {
                    errorText.setVisibility(View.VISIBLE);
                }
                else {
                    showProgress(PPCore.getInstance().resetPassword(
                            new ApiCallbackAdapter() {
                                private void showSuccessDialog() {
                                    UIHelper.showConfirmDialog(PPResetPasswd.this,
                                            getString(R.string.gD), false,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    setResult(RESULT_OK);
                                                    finish();
                                                }
                                            });
                                }

                                @Override
                                public void onError(Throwable t) {
                                    // Progress is dismissed before any dialog is shown.
                                    dismissProgress();

                                    // Checked in order: an expired token asks to exit, and
                                    // timeouts and request failures share dialog 911.
                                    if (t instanceof TokenExpiredException) {
                                        showExitConfirm();
                                    }
                                    else if (t instanceof TimeoutException
                                            || t instanceof RequestFailException) {
                                        showDialog(911);
                                    }
                                    else if (t instanceof ApiFailException &&
                                            ((ApiFailException) t).resultCode == ErrorCode.API_ERR_REQ_WRONG) {
                                        showDialog(errorDialogId);
                                    }
                                    else {
                                        showDialog(912);
                                    }
                                }

                                @Override
                                public void onSuccess(Object result) {
                                    showSuccessDialog();
                                }
                            }, emailEdit.getEditVal()
                    ));
                }
            }
        });
    }

}
