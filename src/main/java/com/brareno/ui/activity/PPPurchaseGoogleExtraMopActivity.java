/*
 * Drives a carrier billing purchase screen built on MopPayment. onCreate checks the carrier and
 * phone number, then buildFullPaymentView sends one composite request; $4 validates the response
 * before a background payment check chooses between the ssn form and a shorter form. The pay
 * button starts mopPayThread, which calls startPayment or startSmsPayment and, on "0000", checks
 * the purchase out through PPCore. The fields busy, needsSsn and resultCode, plus the static
 * UIHelper.counter, carry state between listeners, threads and handler posts. finish turns
 * resultCode into a result string for the caller, and managed dialogs are re-shown after a pause
 * so their text survives.
 */
package com.brareno.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.PPConfig;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.App;
import com.brareno.core.internal.model.PaymentRequestInfo;
import com.brareno.core.internal.request.CompositeReqItem;
import com.brareno.core.internal.request.CompositeUrlRequest;
import com.brareno.core.internal.request.HttpMethod;
import com.brareno.core.internal.request.RequestFactory;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.Member;
import com.brareno.core.model.purchase.AppProduct;
import com.brareno.core.model.purchase.ProductBase;
import com.brareno.core.model.purchase.VaProduct;
import com.brareno.ui.PPImpl;
import com.brareno.ui.R;
import com.brareno.ui.internal.UIHelper;

import java.util.HashMap;
import java.util.Map;

import kr.co.sysavex.MopLib.MopPayment;

/**
 * The listeners call the inherited startPayment, startSmsPayment, checkPayment and
 * getResultMessage; onPaymentResult, onPaymentError, getCarrierCode and getPhoneNumber are
 * overridden below.
 */
public class PPPurchaseGoogleExtraMopActivity extends MopPayment {

	// AppProduct or VaProduct
	AppProduct appProduct;
	/**
	 * Together with appProduct, only one of the two is filled by $4, chosen by getProductUseType.
	 */
	VaProduct vaProduct;
	/**
	 * Filled from the appinfo response; mopPayThread and the checkout error path read its title.
	 */
	App app;

	// mop 관련
	String mopAppId = "";
	/**
	 * Set by isCarrierAvailable in onCreate and passed unchanged to checkPayment and to the
	 * payment calls.
	 */
	String phoneNumber = "";
	String carrier = "";
	/**
	 * Built by the pay button: 13 characters in the ssn form, 7 in the other.
	 */
	String ssn = "";

	/**
	 * After $4 runs, this holds only the integer part of the price; it is sent to the payment
	 * calls.
	 */
	String price = "";
	String productName = "";
	/**
	 * Stored by onPaymentResult, then trimmed and sent in the checkout request.
	 */
	private String trxId = "";
	private String inappId = "";

	private PaymentRequestInfo paymentRequestInfo;

	private Button payButton;
	private Button cancelButton;
	private Button closeButton;
	EditText ssnFrontEdit;
	EditText ssnBackEdit;
	LinearLayout contentLayout;

	private static ProductBase productFromMap(HashMap<String, String> extras) {
		return AppProduct.generateFromMap(extras);
	}

	/**
	 * Inserts dashes by length. 10 digits become 3-3-4, e.g. "0123456789" gives "012-345-6789",
	 * and 11 digits become 3-4-4. Any other length is returned unchanged.
	 */
	protected static String formatPhoneNumber(String phoneNum) {
		if (phoneNum.length() == 10) {
			phoneNum = String.format("%1$s-%2$s-%3$s", phoneNum.substring(0, 3), phoneNum.substring(3, 6),
			        phoneNum.substring(6, 10));
		} else if (phoneNum.length() == 11) {
			phoneNum = String.format("%1$s-%2$s-%3$s", phoneNum.substring(0, 3), phoneNum.substring(3, 7),
			        phoneNum.substring(7, 11));
		}
		return phoneNum;
	}

	/**
	 * Id of the message or error dialog to re-show after a pause; 0 means none.
	 */
	int currentDialogId;
	/**
	 * The dialog ids must stay distinct, because onCreateDialog and onPrepareDialog tell dialogs
	 * apart only by them.
	 */
	private final int messageDialogId = 890;
	private final int errorDialogId = 891;
	final int progressDialogId = 888;
	final int loadingDialogId = 918;

	private final int finishDialogId = 906;

	String dialogMessage = "";
	String errorMessage = "";

	/**
	 * The text is kept in a field because managed dialogs are built once and onPrepareDialog
	 * copies it in on each show. Dismissing this dialog finishes the activity.
	 */
	void showMessageDialog(String msg) {
		dialogMessage = msg;
		showDialog(messageDialogId);
	}

	/**
	 * Like showMessageDialog, but the error dialog leaves the activity open for another attempt.
	 */
	void showErrorDialog(String msg) {
		errorMessage = msg;
		showDialog(errorDialogId);
	}

	/**
	 * Maps a numeric result code to a resource message. An unlisted code gives msg followed by the
	 * code, e.g. msg "X" and code "1234" give "X(1234).". A non-numeric code makes parseInt throw
	 * NumberFormatException.
	 */
	String getErrorMessage(String code, String msg) {
		String resultMsg = "";
		switch (Integer.parseInt(code)) {
		case 1011:
			resultMsg = getString(R.string.dB);
			break;
		case 1012:
			resultMsg = getString(R.string.dC);
			break;
		case 1013:
			resultMsg = getString(R.string.dD);
			break;
		case 1014:
			resultMsg = getString(R.string.dE);
			break;
		case 1015:
			resultMsg = getString(R.string.dF);
			break;
		case 1016:
			resultMsg = getString(R.string.dG);
			break;
		case 1017:
			resultMsg = getString(R.string.dH);
			break;
		case 1018:
			resultMsg = getString(R.string.dI);
			break;
		case 1023:
			resultMsg = getString(R.string.dJ);
			break;
		case 1031:
			resultMsg = getString(R.string.dK);
			break;
		case 1032:
			resultMsg = getString(R.string.dL);
			break;
		case 1033:
			resultMsg = getString(R.string.dM);
			break;
		case 1034:
			resultMsg = getString(R.string.dN);
			break;
		case 1036:
			resultMsg = getString(R.string.dO);
			break;
		case 1037:
			resultMsg = getString(R.string.dP);
			break;
		case 1038:
			resultMsg = getString(R.string.dQ);
			break;
		case 1039:
			resultMsg = getString(R.string.dR);
			break;
		case 1041:
			resultMsg = getString(R.string.dS);
			break;
		case 1048:
			resultMsg = getString(R.string.dT);
			break;
		case 1051:
			resultMsg = getString(R.string.dU);
			break;
		case 1052:
			resultMsg = getString(R.string.dV);
			break;
		case 1054:
			resultMsg = getString(R.string.dW);
			break;
		case 1058:
			resultMsg = getString(R.string.dX);
			break;
		case 1059:
			resultMsg = getString(R.string.dY);
			break;
		case 1099:
			resultMsg = getString(R.string.dZ);
			break;
		case 9005:
			resultMsg = getString(R.string.ea);
			break;
		case 9103:
			resultMsg = getString(R.string.eb);
			break;
		case 9201:
			resultMsg = getString(R.string.ec);
			break;
		case 9300:
			resultMsg = getString(R.string.ed);
			break;
		case 9991:
			resultMsg = getString(R.string.ee);
			break;
		case 9992:
			resultMsg = getString(R.string.ef);
			break;
		case 9993:
			resultMsg = getString(R.string.eg);
			break;
		case 9994:
			resultMsg = getString(R.string.eh);
			break;
		case 9998:
			resultMsg = getString(R.string.ei);
			break;
		case 9999:
			resultMsg = getString(R.string.ej);
			break;
		default:
			resultMsg = String.format("%1$s(%2$s).", msg, code);
			break;
		}
		return resultMsg;
	}

	/**
	 * These keys tie each composite request item to its response entry; buildFullPaymentView and
	 * $4 must use the same ones.
	 */
	final String appInfoKey = "appinfo";
	final String productInfoKey = "productinfo";
	final String vaProductInfoKey = "vaproductinfo";
	final String checkPaymentKey = "checkpayment";
	final String nonconsumableKey = "nonconsumable";

	/**
	 * Styles the root layout, sets the title and attaches the pay, cancel and close listeners; the
	 * buttons do nothing until this has run.
	 */
	private void loadAppIdFromProperties() {
		// Load component
		LinearLayout root = (LinearLayout) findViewById(R.id.bw);
		// Only the bottom padding is read before the background is set. Left, top and right are
		// read afterwards, so they keep whatever setBackgroundResource left.
		int bottomPadding = root.getPaddingBottom();
		root.setBackgroundResource(R.drawable.aM);
		root.setPadding(root.getPaddingLeft(), root.getPaddingTop(), root.getPaddingRight(), bottomPadding);

		setTitle(getString(R.string.dx));

		payButton = (Button) findViewById(R.id.bV);
		cancelButton = (Button) findViewById(R.id.bU);
		closeButton = (Button) findViewById(R.id.bW);

		// attach event
		payButton.setOnClickListener(new PPPurchaseGoogleExtraMopActivity$1(this));

		cancelButton.setOnClickListener(new PPPurchaseGoogleExtraMopActivity$2(this));

		closeButton.setOnClickListener(new PPPurchaseGoogleExtraMopActivity$3(this));

	}

	/**
	 * Builds one GET composite request. It holds the app info; then either the product info and
	 * purchasability for app products or the virtual cash product; and always the MOP payment info
	 * in the configured currency.
	 */
	private void buildFullPaymentView() {
		PPCore core = PPCore.getInstance();
		PPPurchaseGoogleExtraMopActivity$4 callback = new PPPurchaseGoogleExtraMopActivity$4(this);

		CompositeUrlRequest compositeUrlRequest = new CompositeUrlRequest(HttpMethod.GET);

		compositeUrlRequest.addReqItem(new CompositeReqItem(appInfoKey, RequestFactory.APP_INFO, Util
		        .newMap("app_id", PPCore.getInstance().getConfig().appId)));
		// This branch must agree with the getProductUseType branch in $4, which reads the keys
		// added here.
		if ("APP".equals(getProductUseType())) {
			compositeUrlRequest.addReqItem(new CompositeReqItem(productInfoKey, RequestFactory.GET_PRODUCT,
			        Util.newMap("app_id", PPCore.getInstance().getConfig().appId, "product_id",
			                paymentRequestInfo.getProductId())));

			compositeUrlRequest.addReqItem(new CompositeReqItem(nonconsumableKey, RequestFactory.PURCHASABLE_PRODUCT,
			        Util.newMap("access_token", PPCore.getInstance().getAccessToken(),
			                "productId", paymentRequestInfo.getProductId())));
		} else { // VCASH
			compositeUrlRequest.addReqItem(new CompositeReqItem(vaProductInfoKey, RequestFactory.VA_PRODUCT_GET,
			        Util.newMap("app_id", PPCore.getInstance().getConfig().appId, "product_id",
			                paymentRequestInfo.getProductId())));
		}
		compositeUrlRequest.addReqItem(new CompositeReqItem(checkPaymentKey, RequestFactory.INAPP_MEMBER_PAYINFO,
		        Util.newMap("pay_type", "MOP", "currency",
		                PPCore.getInstance().getConfig().targetCountry.currency)));

		// $4 receives either the response map keyed as above or the error.
		core.executeCompositeReq(callback, compositeUrlRequest, null);
	}
    private CompositeUrlRequest buildSmsPaymentView() {
        CompositeUrlRequest compositeUrlRequest = new CompositeUrlRequest(HttpMethod.GET);
        compositeUrlRequest.addReqItem(new CompositeReqItem(appInfoKey, RequestFactory.APP_INFO, Util
                .newMap("app_id", PPCore.getInstance().getConfig().appId)));
        if ("APP".equals(getProductUseType())) {
            compositeUrlRequest.addReqItem(new CompositeReqItem(productInfoKey, RequestFactory.GET_PRODUCT,
                    Util.newMap("app_id", PPCore.getInstance().getConfig().appId, "product_id",
                            paymentRequestInfo.getProductId())));

            compositeUrlRequest.addReqItem(new CompositeReqItem(nonconsumableKey, RequestFactory.PURCHASABLE_PRODUCT,
                    Util.newMap("access_token", PPCore.getInstance().getAccessToken(),
                            "productId", paymentRequestInfo.getProductId())));
        } else { // VCASH
            compositeUrlRequest.addReqItem(new CompositeReqItem(vaProductInfoKey, RequestFactory.VA_PRODUCT_GET,
                    Util.newMap("app_id", PPCore.getInstance().getConfig().appId, "product_id",
                            paymentRequestInfo.getProductId())));
        }
        compositeUrlRequest.addReqItem(new CompositeReqItem(checkPaymentKey, RequestFactory.INAPP_MEMBER_PAYINFO,
                Util.newMap("pay_type", "MOP", "currency",
                        PPCore.getInstance().getConfig().targetCountry.currency)));

        return compositeUrlRequest;
    }

	/**
	 * Defaults to true. $4$1$1 sets it from checkPayment, and mopPayThread turns it on after
	 * repeated failures. It selects the layout, the view ids and which payment call is used.
	 */
	boolean needsSsn = true;

	/**
	 * Wires the inputs of the form inflated last. needsSsn must already match that layout, since
	 * the two forms use different view ids.
	 */
	void buildCompletionView() {
		if (needsSsn) {
			ssnBackEdit = (EditText) findViewById(R.id.cd);
		} else {
			ssnBackEdit = (EditText) findViewById(R.id.ce);
		}
		if (needsSsn) {
			TextView ssnHelpLink = (TextView) findViewById(R.id.bY);
			// Only the help link is null-checked; the other lookups here assume their views exist
			// in the inflated layout.
			if (null != ssnHelpLink) {
				ssnHelpLink.setText(Html.fromHtml(String.format("<u>%s</u>", getString(R.string.ds))));
				ssnHelpLink.setOnClickListener(new PPPurchaseGoogleExtraMopActivity$5(this));
			}

			ssnFrontEdit = (EditText) findViewById(R.id.cc);
			// The next focus points at the back field found above, which is why ssnBackEdit is
			// assigned first.
			ssnFrontEdit.setNextFocusDownId(ssnBackEdit.getId());
			ssnFrontEdit.addTextChangedListener(new PPPurchaseGoogleExtraMopActivity$6(this));

		}

		TextView eulaLink = null;
		if (needsSsn) {
			eulaLink = (TextView) findViewById(R.id.bZ);
		} else {
			eulaLink = (TextView) findViewById(R.id.ca);
		}
		eulaLink.setText(Html.fromHtml(String.format("<u>%s</u>", getString(R.string.dr))));
		eulaLink.setOnClickListener(new PPPurchaseGoogleExtraMopActivity$7(this));
	}

	/**
	 * Sets RESULT_FIRST_USER with no data. finish keeps it only when resultCode is
	 * RESULT_NO_CARRIER and otherwise overwrites it.
	 */
	final void showCompletionDialog() {
		setResult(RESULT_FIRST_USER);
		finish();
	}

	// Products with a store use type are paid as app products, everything else as virtual cash
	final String getProductUseType() {
		// TextUtils.isEmpty covers both null and empty, which give "VCASH". The match ignores
		// case, so "consumable" gives "APP".
		String useType = paymentRequestInfo.getProduct().getUseType();
		if (!TextUtils.isEmpty(useType)
		        && (useType.equalsIgnoreCase("CONSUMABLE") || useType.equalsIgnoreCase("NONCONSUMABLE")
		                || useType.equalsIgnoreCase("SUBSCRIPTION"))) {
			return "APP";
		}
		return "VCASH";
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Called once per id by the managed dialog mechanism; later showDialog calls reuse the
		// dialog, and only onPrepareDialog runs again.
		Dialog dialog = null;
		if (id == loadingDialogId) {
			dialog = UIHelper.createProgressDialog(this, R.string.fc);
		} else if (id == progressDialogId) {
			dialog = UIHelper.createProgressDialog(this, R.string.cB);
		} else if (id == messageDialogId) {
			// The confirm button clears currentDialogId so onResume will not bring the dialog
			// back; the dismissal then finishes the activity.
			dialog = UIHelper.createConfirmDialog(this, getString(R.string.bm), false, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					currentDialogId = 0;
				}
			}, R.string.aj);

			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					finish();
				}
			});
		} else if (id == errorDialogId) {
			// The error dialog has no dismiss listener, so the activity stays open.
			dialog = UIHelper.createConfirmDialog(this, getString(R.string.cB), false, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					currentDialogId = 0;
				}
			}, R.string.aj);
		} else if (id == finishDialogId) {
			// Shown after a checkout result; dismissing it finishes with the resultCode set at
			// that point.
			dialog = UIHelper.createSimpleDialog(this, getString(R.string.fs));
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					finish();
				}
			});
		}
		return dialog;
	}

	/**
	 * Together with currentDialogId, lets onResume restore a message or error dialog that was
	 * showing.
	 */
	boolean paused = false;
	/**
	 * True while loading or paying; it blocks both the pay button and the back press.
	 */
	boolean busy = false;

	@Override
	public void onPause() {
		super.onPause();
		paused = true;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// The case labels need constant values, which the final id fields with constant
		// initializers provide.
		switch (id) {
		case messageDialogId:
			// Both dialogs put their text into the view with id 888, filled from the stored
			// message.
			TextView txtMeg = (TextView) dialog.findViewById(888);
			txtMeg.setText(dialogMessage);
			// The id is recorded here, so only a dialog that was actually shown can be restored
			// after a pause.
			currentDialogId = id;
			break;
		case errorDialogId:
			TextView txtError = (TextView) dialog.findViewById(888);
			txtError.setText(errorMessage);
			currentDialogId = id;
			break;
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Dismissing and showing again makes onPrepareDialog rewrite the stored text.
		if (paused) {
			paused = false;
			if (currentDialogId > 0) {
				dismissDialog(currentDialogId);
				showDialog(currentDialogId);
			}
		}
	}

	@Override
	public void setTitle(CharSequence title) {
		((TextView) findViewById(R.id.bR)).setText(title);
	}

	/**
	 * Defaults to RESULT_CANCELED, so finishing without an outcome reports "cancel".
	 */
	int resultCode = RESULT_CANCELED;

	/**
	 * Clears counts of 1 to 4 when the screen opens, while a count of 5 or more is kept. For
	 * example, 3 becomes 0, but 5 stays 5 and still forces the ssn form in $4$1$1.
	 */
	private static void resetRetryCounter() {
		if (UIHelper.counter > 0 && UIHelper.counter < 5) {
			UIHelper.counter = 0;
		}
	}

	@Override
	public void finish() {
		// Except for RESULT_NO_CARRIER, the caller receives RESULT_OK with the outcome in
		// google_extra_result; RESULT_GOOGLE_EXIST falls to "error".
		if (resultCode != RESULT_NO_CARRIER) {
			Intent data = new Intent();
			String result = "";
			switch (resultCode) {
				case RESULT_OK:
					result = "success";
					break;
				case RESULT_CANCELED:
					result = "cancel";
					break;
				case RESULT_GOOGLE_ALREADY:
					result = "already";
					break;
				default:
					result = "error";
					break;
			}
			data.putExtra("google_extra_result", result);
			setResult(RESULT_OK, data);
		}
		super.finish();
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while busy, e.g. during loading or while a payment is in progress.
		if (busy) {
			return;
		}
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Forces the reported orientation to the value from UIHelper.getOrientation, the same
		// value onCreate locks.
		int orientation = UIHelper.getOrientation(this);
		if (newConfig.orientation != orientation) {
			newConfig.orientation = orientation;
		}
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Only the QA server clears the flag; every other target counts as live. The flag goes to
	 * checkPayment and to both payment calls.
	 */
	private void updateLiveServerFlag() {
		if (PPCore.getInstance().getConfig().targetServer == PPConfig.ApiServer.QA) {
			isLiveServer = false;
		} else {
			isLiveServer = true;
		}
	}

	boolean isLiveServer = false;

	private void readIntentExtras() {
		paymentRequestInfo = (PaymentRequestInfo) getIntent().getParcelableExtra("PAYMENT_REQUEST_INFO");
		inappId = getIntent().getStringExtra("INAPP_ID");
	}

	/**
	 * Reads the phone number before the carrier. A null carrier, or the placeholder number from
	 * getPhoneNumber, closes the loading dialog and sets RESULT_NO_CARRIER.
	 */
	private boolean isCarrierAvailable() {
		phoneNumber = getPhoneNumber();
		carrier = getCarrierCode();

		if (carrier == null || phoneNumber.equals("01000000000")) {
			dismissDialog(loadingDialogId);
			resultCode = RESULT_NO_CARRIER;
			return false;
		}

		return true;
	}

	/**
	 * Requires PPImpl params holding a String under "mopAppId"; otherwise it logs and throws
	 * IllegalArgumentException out of onCreate. "isSecondService" is cast directly, so a
	 * non-String value there throws ClassCastException.
	 */
	private void loadMopConfig() {
		PPImpl config = (PPImpl) PPImpl.getInstance();
		Map<String, Object> extraInfo = config.getParams();
		if (extraInfo == null) {
			Log.e("pplus_ui", "need PurchaseExtraInfoConsts.MOP_APP_ID! "
			        + "you must call initializePurchase api and put the PurchaseExtraInfoConsts.MOP_APP_ID");
			throw new IllegalArgumentException("need PurchaseExtraInfoConsts.MOP_APP_ID! "
			        + "you must call initializePurchase api and put the PurchaseExtraInfoConsts.MOP_APP_ID");
		}

		Object param = extraInfo.get("mopAppId");
		if (param == null || (param instanceof String) == false) {
			Log.e("pplus_ui", "PurchaseExtraInfoConsts.MOP_APP_ID is null or not String type");
			throw new IllegalArgumentException("PurchaseExtraInfoConsts.MOP_APP_ID is null or not String type");
		}

		mopAppId = (String) param;

		String szSecondServeiceYN = (String) extraInfo.get("isSecondService");
		// Only the exact string "true" turns it on; secondService is passed to mopCheckOut.
		if (szSecondServeiceYN != null && szSecondServeiceYN.equals("true")) {
			secondService = "true";
		}
	}

	private String secondService = "false";

	@Override
	protected final void onPaymentResult(String resultCode, String id) {
		Log.d("pplus_temp", "onPaymentSuccessMop: code:" + resultCode + ", trxId:" + id);
		// mopPayThread trims this id and sends it in the checkout request after a "0000" result.
		trxId = id;
	}

	@Override
	protected final void onPaymentError(String errorCode, String errorMessage) {
		// Only logs; no field changes here.
		Log.d("pplus_temp", "onPaymentFailMop: code:" + errorCode + ", msg:" + errorMessage);
	}

	// Carrier of the SIM, or null when it is not a supported Korean carrier
	@Override
	public final String getCarrierCode() {
		// Maps the SIM operator code to one of three carrier codes. An unknown code, or any
		// exception while reading it, gives null, which isCarrierAvailable rejects.
		TelephonyManager phoneMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		try {
			String simOperator = phoneMgr.getSimOperator().trim();
			if (simOperator.equals("45005") || simOperator.equals("45003")) {
				return "SKT";
			} else if (simOperator.equals("45008") || simOperator.equals("45002") || simOperator.equals("45004")) {
				return "KTF";
			} else if (simOperator.equals("45006") || simOperator.equals("450006")) {
				return "LGT";
			} else {
				return null;
			}
		} catch (Exception e) {
			return null;
		}
	}

	// Device phone number in local form, or a placeholder number when none is known
	@Override
	public final String getPhoneNumber() {
		TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A number starting with "01" is kept. One starting with "+" loses three characters and
		// gains a leading 0. Otherwise two characters are dropped and 0 is added, e.g. "551234"
		// gives "01234". A null or a number shorter than 3 characters gives the placeholder.
		String useNumber = mgr.getLine1Number();
		String mdn = "";
		if (useNumber != null && useNumber.length() >= 3) {
			String first = useNumber.substring(0, 2);
			if (first.equals("01")) {
				mdn = useNumber;
			} else {
				String first2 = useNumber.substring(0, 1);
				if (first2.equals("+")) {
					mdn = "0" + useNumber.substring(3, useNumber.length());
				} else {
					mdn = "0" + useNumber.substring(2, useNumber.length());
				}
			}
		} else {
			// isCarrierAvailable treats this exact value as no number.
			mdn = "01000000000";
		}
		return mdn;
	}

    /**
     * These codes only steer finish: ALREADY reports "already", NO_CARRIER skips the result, and
     * EXIST falls to "error".
     */
    static final int RESULT_GOOGLE_ALREADY = 1123899;
    static final int RESULT_NO_CARRIER = 1123898;
    private static final int RESULT_GOOGLE_EXIST = 1123901;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Locks the orientation; onConfigurationChanged keeps reporting the same value.
        UIHelper.setOrientation(this, UIHelper.getOrientation(this));
        this.paymentRequestInfo = (PaymentRequestInfo) this.getIntent().getParcelableExtra(
                "PAYMENT_REQUEST_INFO");
        this.inappId = this.getIntent().getStringExtra("INAPP_ID");

        // Must run before $4$1$1 checks UIHelper.counter.
        PPPurchaseGoogleExtraMopActivity.resetRetryCounter();

        setContentView(R.layout.k);
        // The layout goes into bO, which setStatusText later adjusts. ssnArea stays invisible
        // until $4$1$1 shows it.
        getLayoutInflater().inflate(R.layout.B, (ViewGroup) findViewById(R.id.bO));

        contentLayout = (LinearLayout) findViewById(R.id.bO);
        LinearLayout ssnArea = (LinearLayout) findViewById(R.id.bt);
        ssnArea.setVisibility(View.INVISIBLE);

        // The loading dialog is closed by $4$1$1, by $4.onError, or by isCarrierAvailable on the
        // no-carrier path.
        showDialog(loadingDialogId);
        busy = true;

        // Throws when the MOP app id is missing, before any request is sent.
        loadMopConfig();
        updateLiveServerFlag();

        // Without a carrier or a number the screen closes at once with RESULT_FIRST_USER;
        // otherwise the buttons are wired and the composite request is sent.
        if (isCarrierAvailable()) {
            loadAppIdFromProperties();
            buildFullPaymentView();
        } else {
            showCompletionDialog();
        }
    }

	/**
	 * Sets the status text, then moves the container's left padding into the left and right
	 * margins of every child except the margin panel, so that panel spans the full width. E.g.
	 * with padding 10, every other child's margins grow by 10; a second call reads padding 0 and
	 * adds nothing. The children must use LinearLayout.LayoutParams.
	 */
	public final void setStatusText(String text) {
		View marginPanel = findViewById(R.id.ch);
		TextView textView = (TextView) findViewById(R.id.cg);
		textView.setText(text);

		ViewGroup vglist = (ViewGroup) findViewById(R.id.bO);
		int pad = vglist.getPaddingLeft();
		vglist.setPadding(0, 0, 0, 3);

		for (int i = 0; i < vglist.getChildCount(); i++) {
			View v = vglist.getChildAt(i);
			if (v == marginPanel)
				continue;
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
			params.leftMargin += pad;
			params.rightMargin += pad;
			v.setLayoutParams(params);
		}
	}

	/**
	 * Runs the payment call on its own thread. "0000" leads to a checkout posted to PPCore's
	 * handler, and any other result to an error post that clears busy; all view work happens
	 * inside those posts.
	 */
	class mopPayThread extends Thread {
		@Override
		public void run() {
			Member loginMember = PPCore.getInstance().getLoginMember();
			// The description is the app title in brackets followed by the product name, e.g.
			// "[Title] Name".
			String productNameOrInappId = String.format("[%1$s] %2$s", app.getAppTitle(), productName);
			String result;
			// The ssn form calls startPayment and the shorter form startSmsPayment, with the same
			// arguments.
			if (needsSsn) {
			    result = startPayment(mopAppId, phoneNumber, carrier, price, ssn, 
                        productNameOrInappId, "", loginMember.getEmail(), "", "", "", isLiveServer);
            } else {
			    result = startSmsPayment(mopAppId, phoneNumber, carrier, price, ssn, 
                        productNameOrInappId, "", loginMember.getEmail(), "", "", "", isLiveServer);
            }
			if (result.equals("0000")) {
				// A success resets the retry count.
				UIHelper.counter = 0;
				trxId = trxId.trim();
				PPCore.getInstance().getHandler().post(new Runnable() {
					@Override
					public void run() {
						// The checkout uses the stored request info and trxId. Each callback path
						// sets resultCode and then shows a dialog whose dismissal finishes the
						// activity.
						PPCore.getInstance().mopCheckOut(paymentRequestInfo.getProductId(), 
								paymentRequestInfo.getProduct().getPayType().toLowerCase(), 
								paymentRequestInfo.getTransactionId(), trxId, secondService,
								paymentRequestInfo.getGameAuth(), new ApiCallbackAdapter() {
							@Override
							public void onSuccess(Object result) {
								// true shows the finish dialog with RESULT_OK, reported as
								// "success"; false shows "error" in the message dialog and reports
								// "cancel".
								Boolean isSuccess = (Boolean) result;
								dismissDialog(progressDialogId);
								busy = false;
								if (isSuccess.booleanValue()) {
								    resultCode = RESULT_OK;
									showDialog(finishDialogId);
								} else {
									dismissDialog(progressDialogId);
									resultCode = RESULT_CANCELED;
									showMessageDialog("error");
								}
							}

							@Override
							public void onError(Throwable e) {
								dismissDialog(progressDialogId);
								busy = false;
								resultCode = RESULT_CANCELED;
								// Only ApiFailException carries a code, and each code picks a
								// message; any other failure gets the generic one.
								if (e instanceof ApiFailException) {
									ApiFailException ape = (ApiFailException) e;
									switch (ape.resultCode) {
									case API_ERR_NOT_EXIST_PRODUCT:
										showMessageDialog(getString(R.string.fi));
										break;
									case API_ERR_ALREADY_HAVE_PRODUCT:
										resultCode = RESULT_GOOGLE_ALREADY;
										showMessageDialog(getString(R.string.fj));
										break;
									case API_ERR_MOBILE_GAMEAUTH:
									    // Unlike the other codes, this shows the finish dialog;
									    // finish reports RESULT_GOOGLE_EXIST as "error".
									    resultCode = RESULT_GOOGLE_EXIST;
									    showDialog(finishDialogId);
									    break;
									case API_ERR_NOT_EXIST_MEMBER_PAY_INFO:
										showMessageDialog(getString(R.string.fi));
										break;
									case API_ERR_EXCEED_PAY_AMOUNT_APP:
										String appPayUnavailable = String.format(getString(R.string.fl), app.getAppTitle());
										showMessageDialog(appPayUnavailable);
										break;
									case API_ERR_EXCEED_PAY_AMOUNT_PG:
										showMessageDialog(getString(R.string.fk));
										break;
									case API_ERR_EXCEED_PAY_AMOUNT_MEMBER:
										String memberPayUnavaliable = String.format(getString(R.string.fm),
												PPCore.getInstance().getLoginMember().getNickname());
										showMessageDialog(memberPayUnavaliable);
										break;
									default:
										showMessageDialog(getString(R.string.fn));
										break;
									}
								} else {
									showMessageDialog(getString(R.string.fn));
								}
							}
						});
					}
				});
			} else {
				String msg = getErrorMessage(result, PPPurchaseGoogleExtraMopActivity.getResultMessage());
				Log.d("pplus_temp", "sendPayMop Fail:" + msg);

				final String payResult = result;
				final String fMsg = msg;
				PPCore.getInstance().getHandler().post(new Runnable() {
					@Override
					public void run() {
						dismissDialog(progressDialogId);
						busy = false;

						// Only "9005" counts toward the limit of five.
						if (payResult.equals("9005")) {
							UIHelper.counter++;
						}

						// These two codes keep the activity open through the error dialog, so the
						// user can retry; any other code cancels through the message dialog.
						if (payResult.equals("1012") || payResult.equals("9005")) {
							showErrorDialog(fMsg);

							// In the shorter form, the fifth counted failure (counter 4 to 5)
							// replaces the form. The frame is hidden, the ssn layout is added, and
							// needsSsn is set before buildCompletionView so that it finds the new
							// views.
							if (needsSsn == false && UIHelper.counter >= 5) {
								View topLayout = (FrameLayout) findViewById(R.id.D);
								topLayout.setVisibility(View.GONE);

								getLayoutInflater().inflate(R.layout.D, (ViewGroup) findViewById(R.id.cb));
								needsSsn = true;

								buildCompletionView();
							}
						} else {
							resultCode = RESULT_CANCELED;
							showMessageDialog(fMsg);
						}
					}
				});
			}
		}
	};

}
