/*
 * Password entry dialog that builds its content into a shared dialog frame and exposes its views
 * to the factory, which wires up the submit and forgot actions. The input field is cached once,
 * while the other views are looked up on each access. Optional helpers reveal an underlined link,
 * an error panel or an extra button that start out hidden in the layout.
 */
package com.brareno.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brareno.ui.R;

public class PasswordInputDiag extends Dialog {

	public PasswordInputDiag(Context context) {
		super(context, R.style.J);
		setContentView(R.layout.k);
		// Dialog.setTitle(int) resolves the string and calls the setTitle(CharSequence) override
		// below, so the title goes into the custom title view.
		setTitle(R.string.fp);
		getLayoutInflater()
				.inflate(R.layout.n, (ViewGroup) findViewById(R.id.bO));
		LinearLayout buttons = (LinearLayout) findViewById(R.id.bw);
		buttons.setBackgroundResource(R.drawable.aK);
		getLayoutInflater().inflate(R.layout.o, buttons);
		// Only the input field is cached; the factory and the editor listener both read it.
		this.inputField = (EditText) findViewById(R.id.bK);
		inputField.setHint(R.string.V);
		
		// cancel() is used rather than dismiss() so that any OnCancelListener set by the factory
		// also runs.
		findViewById(R.id.bD).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PasswordInputDiag.this.cancel();
			}
		});

		inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// The Done key acts like tapping submit. Returning false leaves the event
				// unconsumed, so the keyboard's default Done handling still runs.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					PasswordInputDiag.this.getSubmitButton().performClick();
				}
				return false;
			}
		});


		// The keyboard starts hidden until the user taps the field.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	EditText inputField;

	final EditText getInputField() {
		return inputField;
	}

	/**
	 * Looked up by id on each call; the factory attaches the click listener once.
	 */
	public final Button getSubmitButton() {
		return (Button) findViewById(R.id.bE);
	}

	final Button getForgotButton() {
		return (Button) findViewById(R.id.bG);
	}

	public final TextView getMessageView() {
		return (TextView) findViewById(R.id.bF);
	}

	/* ************************* Dialog Util ************************* */

	public final void showUnderlinedLink(int underlineTextId,
			View.OnClickListener listener) {
		TextView btn = (TextView) findViewById(R.id.bJ);
		btn.setVisibility(View.VISIBLE);
		// The string is wrapped in <u> tags and parsed as HTML, so any markup inside the resource
		// text is interpreted as well.
		btn.setText(Html.fromHtml(String.format("<u>%s</u>", getContext()
				.getString(underlineTextId))));
		btn.setOnClickListener(listener);
	}

	public final void showErrorMessage(String message) {
		View errMsgPanel = findViewById(R.id.bM);
		errMsgPanel.setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.bN)).setText(message);
		// The body's left padding moves into the left and right margins of every child except the
		// error panel, so that panel spans the full width. With a padding of 12, each other child
		// gains 12 on both sides. A second call reads a padding of 0 and adds nothing.
		ViewGroup wholeBody = ((ViewGroup) findViewById(R.id.bO));
		int paddingLeft = wholeBody.getPaddingLeft();
		wholeBody.setPadding(0, 0, 0, 3);

		for (int i = 0; i < wholeBody.getChildCount(); i++) {
			View c = wholeBody.getChildAt(i);
			if (c != errMsgPanel) {
				LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) c
						.getLayoutParams();
				p.leftMargin += paddingLeft;
				p.rightMargin += paddingLeft;
				c.setLayoutParams(p);
			}
		}
	}

	public final void showExtraButton(String buttonName, View.OnClickListener listener) {
		Button btn = (Button) findViewById(R.id.bI);
		btn.setVisibility(View.VISIBLE);
		btn.setOnClickListener(listener);
		btn.setText(buttonName);
	}

	@Override
	public void setTitle(CharSequence title) {
		((TextView) findViewById(R.id.bR)).setText(title);
	}

}
