/*
 * Member settings screen. Once the user is confirmed logged in, it fetches the member record, and
 * PPMemberSettingMemberCallback then fills the editable profile list, the SNS link list and the
 * logout button; the EULA links and notice text are filled directly. Tapping a profile row opens
 * an input screen for that field, and a successful return from any launched screen reruns
 * initContent to rebuild everything. SNS toggles either start an SNS login or unregister a token.
 * The adapter, onActivityResult and the unregister callback share snsBusy, so only one such
 * request runs at a time. Logout, error and progress prompts are managed dialogs built in
 * onCreateDialog.
 */
package com.brareno.ui.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.widget.Button;
import android.widget.TextView;

import com.brareno.core.exception.TokenExpiredException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.model.Member;
import com.brareno.core.model.SnsService;
import com.brareno.ui.PPImpl;
import com.brareno.ui.R;
import com.brareno.ui.internal.EulaLinkItem;
import com.brareno.ui.internal.SnsLoginHelper;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;
import com.brareno.ui.widget.PPLabelLinkAdapter;
import com.brareno.ui.widget.PPLabelValueAdapter;
import com.brareno.ui.widget.PPLabelValueItem;
import com.brareno.ui.widget.PPStatusButtonAdapter;
import com.brareno.ui.widget.PPStatusButtonItem;
import com.brareno.ui.widget.RoundedRectListView;

import java.util.concurrent.atomic.AtomicBoolean;

public class PPMemberSetting extends PPTitleActivity {

	/**
	 * Profile row codes. Each is stored on its MemberEditItem and is sent both as the ATTR_CODE
	 * extra and as the request code for the input screen.
	 */
	private static final int REQ_MEMBER_EMAIL = 1123200;
	private static final int REQ_MEMBER_PASSWORD = 1123202;
	private static final int REQ_MEMBER_NICK = 1123204;

	/**
	 * Request code passed to SnsLoginHelper for an SNS connect. onActivityResult matches it to
	 * release snsBusy and to choose a failure dialog.
	 */
	private static final int REQ_SNS_ACCOUNT_CHANGE = 1123403;

	/**
	 * Ids for the managed dialogs that onCreateDialog builds; the logout classes read
	 * progressDialogId and errorDialogId directly.
	 */
	final int logoutConfirmDialogId = 931;
	final int errorDialogId = 932;
	final int progressDialogId = 933;
	final int weiboDialogId = 934;
	final int kaixinDialogId = 935;

	/**
	 * true when the member registered through an SNS service.
	 */
	boolean snsRegistered = false;

	/**
	 * guards against concurrent SNS connect/disconnect requests.
	 */
	AtomicBoolean snsBusy = new AtomicBoolean(false);

	/**
	 * Created in PPMemberSettingSnsUnregisterCallback.onPrepare and dismissed by its success or
	 * error handler.
	 */
	ProgressDialog progressDialog;

	private final int snsRequestCode = 1123403;

	/**
	 * Row model for the profile list; code tells which field the row edits.
	 */
	class MemberEditItem implements PPLabelValueItem {

		String label;
		String value;
		int code;

		public MemberEditItem(String label, String value, int code) {
			super();
			this.label = label;
			this.value = value;
			this.code = code;
		}

		@Override
		public String getLabel() {
			return label;
		}

		@Override
		public String getValue() {
			return value;
		}

	}

	/**
	 * Adapter for the SNS rows, where a button click toggles that row's connection.
	 */
	final class SnSEditItemAdapter extends PPStatusButtonAdapter {

		private SnSEditItemAdapter(Context context) {
			super(context);
		}

		/**
		 * A connected row unregisters its token, and the callback updates the row. A disconnected
		 * row starts the SNS login, whose result comes back to onActivityResult, which clears
		 * snsBusy.
		 */
		private void toggleSnsConnection(final SnsEditItem item) {
			// Only the call that flips snsBusy from false to true goes on, so a second tap while a
			// request is pending is dropped.
			if (!snsBusy.getAndSet(true)) {
				if (item.connected) {
					// Sns Disconnect
					PPCore.getInstance().unregisterSnsToken(
							new PPMemberSettingSnsUnregisterCallback(PPMemberSetting.this, this, item),
							item.service);
				} else {
					// Sns Connect
					SnsLoginHelper.startSnsLogin(PPMemberSetting.this, item.service,
							REQ_SNS_ACCOUNT_CHANGE);
				}
			}
		}

		@Override
		public final void onBtnClicked(PPStatusButtonItem i) {
			// Every row in this adapter is a SnsEditItem built by showSnsList, so the cast holds.
			toggleSnsConnection((SnsEditItem) i);
		}

	}

	/**
	 * Row model for one SNS service. The unregister callback sets connected to false, and the
	 * button text and selection state follow it.
	 */
	class SnsEditItem implements PPStatusButtonItem {

		String title;
		String connectedText;
		String disconnectedText;
		boolean connected;
		SnsService service;

		public SnsEditItem(String title, boolean connected, String connectedText, String disconnectedText, SnsService service) {
			this.title = title;
			this.connected = connected;
			this.connectedText = connectedText;
			this.disconnectedText = disconnectedText;
			this.service = service;
		}

		@Override
		public String getButtonText() {
			// Returns disconnectedText while connected and connectedText otherwise, so the text
			// flips once a disconnect is applied and the adapter is notified.
			return connected ? disconnectedText : connectedText;
		}

		@Override
		public String getTitle() {
			return title;
		}

		@Override
		public boolean isSelected() {
			// A row counts as selected exactly when it is not connected.
			return !connected;
		}
	}

	/**
	 * Builds the same logout confirmation as onCreateDialog does for logoutConfirmDialogId, with
	 * the member's nickname formatted into the message; it dereferences getLoginMember, so a
	 * logged-in member is required.
	 */
	private Dialog setupViews() {

		PPMemberSettingLogoutDialogListener logoutListener = new PPMemberSettingLogoutDialogListener(this);
		return UIHelper.createConfirmDialog(PPMemberSetting.this, getString(R.string.cQ, PPCore.getInstance().getLoginMember().getNickname()), true,
				logoutListener, R.string.cP);
	}

	/**
	 * Called from the member callback after the load succeeds or fails, so the button is bound
	 * only after the lists are built.
	 */
	void bindLogoutButton() {
		((Button) findViewById(R.id.fW)).setOnClickListener(new PPMemberSettingLogoutClickListener(this));
	}

	/**
	 * Rebuilds the profile list from the login member with a fresh adapter on every call. Rows
	 * come in the order email, nickname, password; an SNS-registered member gets only the nickname
	 * row.
	 */
	void showMemberEditList() {

		RoundedRectListView memberListView = (RoundedRectListView) findViewById(R.id.fZ);
		PPLabelValueAdapter memberInfolistAdapter = new PPLabelValueAdapter<MemberEditItem>(this.getApplicationContext());
		final Member currentMember = PPCore.getInstance().getLoginMember();

		memberListView.setAdapter(memberInfolistAdapter);
		memberInfolistAdapter.setListViewHeightAutoChange(memberListView);

		if (!snsRegistered) {
			memberInfolistAdapter.add(new MemberEditItem(getResources().getString(R.string.aA), currentMember.getEmail()
					, REQ_MEMBER_EMAIL));
		}

		memberInfolistAdapter.add(new MemberEditItem(getResources().getString(R.string.eq), currentMember.getNickname()
				, REQ_MEMBER_NICK));

		if (!snsRegistered) {
			// The real password is not shown; the row carries a fixed mask as its value.
			memberInfolistAdapter.add(new MemberEditItem(getResources().getString(R.string.fa), "*********"
					, REQ_MEMBER_PASSWORD));
		}

		memberInfolistAdapter.notifyDataSetChanged();

		// A tap starts PPMemberSettingInput for the tapped row's field.
		memberListView.setOnItemClickListener(new PPMemberSettingItemClickListener(this, memberInfolistAdapter));
	}

	/**
	 * Rebuilds the SNS rows with a fresh adapter: WEIBO and KAIXIN when the core reports Chinese
	 * SNS use, FB and TWT otherwise. Each row's connection state is read from the core.
	 */
	void showSnsList() {

		RoundedRectListView snsListView = (RoundedRectListView) findViewById(R.id.ga);

		// Both texts are shared by every row; SnsEditItem picks one by state.
		String connectedText = getString(R.string.cD);
		String disconnectedText = getString(R.string.cP);
		final SnSEditItemAdapter snSEditItemAdapter = new SnSEditItemAdapter(this.getApplicationContext());

		snsListView.setAdapter(snSEditItemAdapter);
		snSEditItemAdapter.setListViewHeightAutoChange(snsListView);

		if (PPCore.getInstance().isUsingChineseSNS()) {
			SnsEditItem weibo = new SnsEditItem(getString(R.string.hg)
					, PPCore.getInstance().isSnsConnected(SnsService.WEIBO)
					, connectedText
					, disconnectedText
					, SnsService.WEIBO);
			SnsEditItem kaixin = new SnsEditItem(getString(R.string.he)
					, PPCore.getInstance().isSnsConnected(SnsService.KAIXIN)
					, connectedText
					, disconnectedText
					, SnsService.KAIXIN);

			snSEditItemAdapter.add(weibo);
			snSEditItemAdapter.add(kaixin);
		} else {
			SnsEditItem facebook = new SnsEditItem(getString(R.string.hc)
					, PPCore.getInstance().isSnsConnected(SnsService.FB)
					, connectedText
					, disconnectedText
					, SnsService.FB);
			SnsEditItem twitter = new SnsEditItem(getString(R.string.hf)
					, PPCore.getInstance().isSnsConnected(SnsService.TWT)
					, connectedText
					, disconnectedText
					, SnsService.TWT);

			snSEditItemAdapter.add(facebook);
			snSEditItemAdapter.add(twitter);
		}

		snSEditItemAdapter.notifyDataSetChanged();
	}

	/**
	 * Makes the same request as loadData, without its login check or setResult.
	 */
	private void requestMemberInfo() {
		PPCore.getInstance().getMember(new PPMemberSettingMemberCallback(this), 0L);
	}

	@Override
	final int getContentLayoutId() {
		return R.layout.ar;
	}

	/**
	 * Runs on first setup and again after any RESULT_OK return. It sets snsRegistered and the
	 * title, starts the member load, and fills the EULA list and notice text directly.
	 */
	@Override
	final void initContent() {

		Member currentMember = PPImpl.getInstance().getLoginMember();

		// snsRegistered becomes true when the registration path equals the string form of any
		// SnsService value. Nothing sets it back to false, so it stays true across reruns.
		if (currentMember != null && currentMember.getRegPath() != null) {
			for (SnsService snsService : SnsService.values()) {
				if (snsService.toString().equals(currentMember.getRegPath())) {
					snsRegistered = true;
					break;
				}
			}
		}

		setTitleText(getString(R.string.gN));

		// The member lists and logout button are filled later by the callback, not here.
		loadData();

		RoundedRectListView eulaListView = (RoundedRectListView) findViewById(R.id.eb);
		PPLabelLinkAdapter eulaAdapter = new PPLabelLinkAdapter<EulaLinkItem>(this.getApplicationContext());
		eulaListView.setAdapter(eulaAdapter);
		eulaAdapter.setListViewHeightAutoChange(eulaListView);
		eulaAdapter.add(new EulaLinkItem(R.string.bs, R.string.bG));
		// For Korean only, a third EULA link is added between the other two.
		if (Utility.isKorean()) {
			eulaAdapter.add(new EulaLinkItem(R.string.bx, R.string.by));
		}
		eulaAdapter.add(new EulaLinkItem(R.string.bD, R.string.bE));
		eulaAdapter.notifyDataSetChanged();

		eulaListView.setOnItemClickListener(new PPMemberSettingEulaItemClickListener(this, eulaAdapter));

		// the text between the '!' markers is drawn in white, the markers themselves are removed
		TextView noticeText = (TextView)findViewById(R.id.gS);
		String source = getString(R.string.ak);
		// Expects exactly two '!' markers. Removing them shifts the marked text left by one, so
		// the first marker's index starts the span and the last marker's index minus one ends it.
		// For "ab!cd!e": start is 2, end is 5 - 1 = 4, and "abcde" gets white on [2,4), which is
		// "cd".
		int start = source.indexOf("!");
		int end = source.lastIndexOf("!")-1;
		source = source.replace("!", "");
		SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(source);
		spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.WHITE),start, end,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		noticeText.setText(spannableStringBuilder);
	}

	@Override
	protected final void loadData() {
		// Only a logged-in member triggers the fetch; otherwise a token-expired error is passed to
		// handleError.
		if (PPImpl.getInstance().isLoggedIn2()) {
			PPCore.getInstance().getMember(new PPMemberSettingMemberCallback(this), 0L);
			// The result code is set as soon as the fetch starts, whatever its outcome.
			setResult(1123888);
		} else {
			handleError(new TokenExpiredException(null));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQ_SNS_ACCOUNT_CHANGE) {
			// Released before the result is checked, so a cancelled or failed SNS login also frees
			// the toggle.
			snsBusy.set(false);
		}

		// Any successful return, from a profile edit or an SNS login, rebuilds the whole screen.
		if (resultCode == RESULT_OK) {
			initContent();
		} else if (requestCode == REQ_SNS_ACCOUNT_CHANGE && data != null) {
			// For a failed SNS login that returns data, the "SNS" extra picks a dedicated dialog
			// for KAIXIN or WEIBO; any other service falls through to the superclass.
			SnsService snsService = (SnsService)data.getExtras().getSerializable("SNS");
			if(snsService == SnsService.KAIXIN){
				showDialog(kaixinDialogId);

			}else if(snsService == SnsService.WEIBO){
				showDialog(weiboDialogId);
			}else{
				super.onActivityResult(requestCode, resultCode, data);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == logoutConfirmDialogId) {
			PPMemberSettingLogoutDialogListener logoutListener = new PPMemberSettingLogoutDialogListener(this);
			dialog = UIHelper.createConfirmDialog(PPMemberSetting.this, getString(R.string.cQ, PPCore.getInstance().getLoginMember().getNickname()), true,
					logoutListener, R.string.cP);
		} else if (id == errorDialogId) {
			dialog = UIHelper.createSimpleDialog(this, getString(R.string.aP));
		} else if (id == progressDialogId) {
			dialog = UIHelper.createProgressDialog(this, R.string.fY);
		} else if(id ==  weiboDialogId){
			dialog = UIHelper.createSimpleDialog(this, getString(R.string.ba));
		} else if(id == kaixinDialogId){
			dialog = UIHelper.createSimpleDialog(this, getString(R.string.aY));
		}else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;

	}
	/**
	 * Does the same EULA list and notice text setup as the tail of initContent.
	 */
	private void showEulaListWithNotice() {
		RoundedRectListView eulaListView = (RoundedRectListView) findViewById(R.id.eb);
		PPLabelLinkAdapter eulaAdapter = new PPLabelLinkAdapter<EulaLinkItem>(this.getApplicationContext());
		eulaListView.setAdapter(eulaAdapter);
		eulaAdapter.setListViewHeightAutoChange(eulaListView);
		eulaAdapter.add(new EulaLinkItem(R.string.bs, R.string.bG));
		if (Utility.isKorean()) {
			eulaAdapter.add(new EulaLinkItem(R.string.bx, R.string.by));
		}
		eulaAdapter.add(new EulaLinkItem(R.string.bD, R.string.bE));
		eulaAdapter.notifyDataSetChanged();

		eulaListView.setOnItemClickListener(new PPMemberSettingEulaItemClickListener(this, eulaAdapter));

		TextView noticeText = (TextView)findViewById(R.id.gS);
		String source = getString(R.string.ak);
		int start = source.indexOf("!");
		int end = source.lastIndexOf("!")-1;
		source = source.replace("!", "");
		SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(source);
		spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.WHITE),start, end,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		noticeText.setText(spannableStringBuilder);
	}
	/**
	 * Does only the EULA list part of showEulaListWithNotice.
	 */
	private void showEulaList(){
		RoundedRectListView eulaListView = (RoundedRectListView) findViewById(R.id.eb);
		PPLabelLinkAdapter eulaAdapter = new PPLabelLinkAdapter<EulaLinkItem>(this.getApplicationContext());
		eulaListView.setAdapter(eulaAdapter);
		eulaAdapter.setListViewHeightAutoChange(eulaListView);
		eulaAdapter.add(new EulaLinkItem(R.string.bs, R.string.bG));
		if (Utility.isKorean()) {
			eulaAdapter.add(new EulaLinkItem(R.string.bx, R.string.by));
		}
		eulaAdapter.add(new EulaLinkItem(R.string.bD, R.string.bE));
		eulaAdapter.notifyDataSetChanged();

		eulaListView.setOnItemClickListener(new PPMemberSettingEulaItemClickListener(this, eulaAdapter));
	}
	/**
	 * Does only the notice text part, with the same two-marker rule and span math as in
	 * initContent.
	 */
	private void showNoticeText(){
		TextView noticeText = (TextView)findViewById(R.id.gS);
		String source = getString(R.string.ak);
		int start = source.indexOf("!");
		int end = source.lastIndexOf("!")-1;
		source = source.replace("!", "");
		SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(source);
		spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.WHITE),start, end,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		noticeText.setText(spannableStringBuilder);
	}
}
