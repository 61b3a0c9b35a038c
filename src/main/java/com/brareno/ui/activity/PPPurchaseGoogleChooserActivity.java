/*
 * Lets the signed-in user choose how to pay for one in-app item, starts the chosen payment
 * activity, and reports the outcome to the PPImpl delegate. onCreate reads the item id and the
 * allowed payment codes. It then either loads the app and item info with one composite request or
 * opens the Google Play input screen. Once the item arrives, a single payment code starts payment
 * at once; otherwise setupView shows a row for each allowed method. startPayment creates a
 * transaction id, fills the shared PaymentRequestInfo and saves a signed transaction record before
 * launching a child activity. onActivityResult and handleResult turn each child's result into a
 * delegate success or failure and close the screen.
 */
package com.brareno.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.ErrorCode;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.App;
import com.brareno.core.internal.model.PaymentRequestInfo;
import com.brareno.core.internal.request.CompositeReqItem;
import com.brareno.core.internal.request.CompositeUrlRequest;
import com.brareno.core.internal.request.HttpMethod;
import com.brareno.core.internal.request.RequestFactory;
import com.brareno.core.internal.request.dto.CompositeRespItem;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.YN;
import com.brareno.core.model.purchase.ProductBase;
import com.brareno.ui.PPDelegate;
import com.brareno.ui.PPImpl;
import com.brareno.ui.R;
import com.brareno.ui.dialog.PasswordDiagFactory;
import com.brareno.ui.dialog.PasswordInputDiag;
import com.brareno.ui.internal.EulaLinkItem;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class PPPurchaseGoogleChooserActivity extends PPBaseActivity {

	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult. The
	 * web activity also receives REQUEST_EXTRA_WEB or REQUEST_PAYMENT_CHECK as its PG_TYPE extra.
	 */
	public static final int	REQUEST_GOOGLEPLAY_INPUT = 55;
	public static final int	REQUEST_EXTRA_MOP = 155;
	public static final int	REQUEST_EXTRA_WEB = 205;
	public static final int	REQUEST_PAYMENT_CHECK = 255;

	/**
	 * Key that handleResult reads from the child's result intent; its value is compared with the
	 * RESULT_ strings below.
	 */
	public static final String EXTRA_GOOGLE_RESULT = "google_extra_result";

	public static final String RESULT_SUCCESS	= "success";
	public static final String RESULT_CANCEL	= "cancel";
	public static final String RESULT_ALREADY = "already";
	public static final String RESULT_ERROR	= "error";

	public static final int DIALOG_RESERVED_873 = 873;
	public static final int DIALOG_RESERVED_874 = 874;
	public static final int DIALOG_RESERVED_875 = 875;
	public static final int DIALOG_RESERVED_876 = 876;
	public static final int DIALOG_RESERVED_877 = 877;
	
	/**
	 * Set by showErrorDialog just before the exit dialog is shown; the failed first-payment check
	 * passes -1.
	 */
	int errorMessageResId;

	String inAppId;		// 스토어 아이디.

	/**
	 * Shared payment state, created on first use by startPayment or fillPaymentInfo and parceled
	 * to each child activity. getProductCategory and handleResult read it, so they must run only
	 * after startPayment has filled it.
	 */
	PaymentRequestInfo paymentInfo;

	/**
	 * Set in purchaseWithPassword's onError; the retry dialog takes its message and its button
	 * wiring from it.
	 */
	private Throwable lastError;			// 최종 발생한 오류가 무엇이었는지에 대한 메시지 정보.

	/**
	 * Payment method codes from PPCore, checked for "MOP", "PAYGATE" and "MARKET". Exactly one
	 * code skips the chooser and pays directly, while an empty list shows all three rows.
	 */
	private List<String> pgCodes;

	/**
	 * Null until loadProductInfo succeeds; startPayment dereferences it, so no payment can start
	 * before the load has finished.
	 */
	ProductBase product = null;
	private String appTitle = "";

	String gameAuth = "";
	/**
	 * Replaced by each startPayment call; it is the key of the saved transaction record and is
	 * copied into paymentInfo.
	 */
	String transactionId = "";

	/**
	 * Both stay null when the single-code path skips setContentView, and setContentVisible then
	 * does nothing.
	 */
	private View bodyView;
	private View bodyScrollView;

    /**
     * Matched case-insensitively by getProductCategory; any of these makes the product an APP
     * product.
     */
    public static final String USE_TYPE_CONSUMABLE = "CONSUMABLE";
    public static final String USE_TYPE_SUBSCRIPTION = "SUBSCRIPTION";
    public static final String USE_TYPE_NONCONSUMABLE = "NONCONSUMABLE";

    /**
     * Ids for the managed dialogs that showDialog passes to onCreateDialog.
     */
    private final int DIALOG_CHECKING_PAYMENT = 918; 
	private final int DIALOG_PASSWORD_INPUT = 890;
	private final int DIALOG_INVALID_PAYMENT = 908;
	private final int DIALOG_ALERT = 888;
	private final int DIALOG_PASSWORD_CHECK = 894;
	private final int DIALOG_PROGRESS = 892;
	private final int DIALOG_WARNING = 904;
	private final int DIALOG_ERROR_EXIT = 898;
	private final int DIALOG_ERROR_RETRY = 902;
	private final int DIALOG_CONFIRM = 896;
	private final int DIALOG_SUCCESS = 906;
	/**
	 * True from processIdPayment's onPrepare until its success or error callback runs.
	 */
	private final AtomicBoolean isPurchasing = new AtomicBoolean(false);

	/**
	 * Shows or hides the body, but only once bodyScrollView has been found. Hiding scrolls to the
	 * top first, so the body starts at the top when it is shown again.
	 */
	private void setContentVisible(boolean visible) {
		if (bodyScrollView != null) {
			if (visible) {
				bodyView.setVisibility(View.VISIBLE);
			} else {
				ScrollView scrollView = (ScrollView) this.findViewById(R.id.ec);
				if (scrollView != null) {
					scrollView.fullScroll(ScrollView.FOCUS_UP);
				}

				bodyView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both extras may be absent; an empty item id sends the user to Google Play input below.
		inAppId = getIntent().getStringExtra("INAPP_ID");
		gameAuth = getIntent().getStringExtra("GAMEAUTH");

		pgCodes = PPCore.getInstance().getPgCodes();

		// With exactly one payment code no layout is set; loadProductInfo later starts payment
		// directly, or opens Google Play input if the load fails.
		if (pgCodes.size() == 1) {
			loadProductInfo();
		} else {
			this.setContentView(R.layout.az);

			String title = PPImpl.getInstance().getLoginMember().getNickname();
			TextView titleText = (TextView) this.findViewById(R.id.gs);
			titleText.setText(title);

			ImageButton backBtn = (ImageButton) this.findViewById(R.id.gt);

			backBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			setContentVisible(true);

			// The scroll body is looked up inside bodyView. Only when both are found does
			// setContentVisible take effect, so the call below is the first one that can change
			// anything.
			bodyView = (View) findViewById(R.id.ed);

			bodyScrollView = (bodyView != null) ? (View) bodyView.findViewById(R.id.ee) : null;

			if (bodyScrollView != null) {
				setContentVisible(true);
			}

			// Without an item id there is nothing to look up, so the Google Play input screen is
			// opened instead.
			if (!TextUtils.isEmpty(inAppId)) {
				loadProductInfo();
			} else {
				startGoogleplayInput();
			}
		}
	}

	/**
	 * Fills the header from the loaded app and product and wires one click handler per payment
	 * row. It is called only after loadProductInfo has set product.
	 */
	private void setupView() {
		TextView title = (TextView) findViewById(R.id.gv);
		TextView name = (TextView) findViewById(R.id.gw);
		TextView money = (TextView) findViewById(R.id.gx);

		if (product != null) {
			title.setText(appTitle);
			name.setText(product.getProductName());
			// Keeps the text before the first dot, so a price of "1200.00" is shown as "1200"
			// followed by the currency string. The price text must contain a dot.
			String result = product.getPriceVat();
			String point = result.substring(0, result.indexOf("."));

			money.setText(point + getString(R.string.bZ) + " ");
		}

		// M O P
		RelativeLayout mop = (RelativeLayout) findViewById(R.id.ay);
		mop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The MOP row; startPayment saves the transaction record before the MOP activity
				// opens.
				startPayment(REQUEST_EXTRA_MOP);
			}
		});
		
		// P A Y G A T E
		RelativeLayout pg = (RelativeLayout) findViewById(R.id.an);
		pg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The PAYGATE row goes through the payment-check path, which may stop at a
				// password dialog for members.
				startPayment(REQUEST_PAYMENT_CHECK);
			}
		});
		// M A R K E T
		RelativeLayout market = (RelativeLayout) findViewById(R.id.aE);
		market.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The market row opens Google Play input; its result closes this screen whatever
				// it returns.
				startGoogleplayInput();
			}
		});
		
		if(pgCodes.size() != 0) { //0개가 내려오면 모두 활성화 시킨다.
			// Each row is hidden when its code is missing, so the codes [MOP, MARKET] hide only
			// the PAYGATE row.
			if(!pgCodes.contains("MOP")) {
				mop.setVisibility(View.GONE);
			}	
			if(!pgCodes.contains("PAYGATE")) {
				pg.setVisibility(View.GONE);
			}		
			if(!pgCodes.contains("MARKET")) {
				market.setVisibility(View.GONE);
			}
		}	
		setContentVisible(true);
	}
	
	/**
	 * Launches the MOP activity the same way as startPayment's MOP branch, but without creating a
	 * transaction id or saving a record.
	 */
	private void startMopActivity() {
		Intent intent = new Intent(this, PPPurchaseGoogleExtraMopActivity.class);
		intent.putExtra("PAYMENT_REQUEST_INFO", (Parcelable) paymentInfo);
		intent.putExtra("INAPP_ID", inAppId);

		startActivityForResult(intent, REQUEST_EXTRA_MOP);
	}

	/**
	 * Asks PPCore whether the member already has stored payment info for this product, passing the
	 * APP flag and "CREDIT". An EXIST result opens the password dialog and INVALID opens the
	 * invalid-payment dialog. Any other result, including null, goes straight to web payment, and
	 * an error shows the exit error dialog. It relies on paymentInfo, which startPayment fills
	 * before calling it.
	 */
	private void checkFirstPayment2() {
		PPCore.getInstance().checkFirstPayment(new ApiCallbackAdapter() {

			private void handlePaymentResult(PaymentRequestInfo info) {
				// removeDialog, not dismissDialog, so the managed progress dialog is discarded and
				// built anew the next time it is shown.
				removeDialog(DIALOG_CHECKING_PAYMENT);
				if (info.getResult() != null) {
					if (info.getResult().equals("EXIST")) {
						showDialog(DIALOG_PASSWORD_INPUT);
						return;

					} else if (info.getResult().equals("INVALID")) {
						showDialog(DIALOG_INVALID_PAYMENT);
						return;
					}
				}
				startWebPayment(REQUEST_PAYMENT_CHECK);
			}

			@Override
			public void onError(Throwable e) {
				removeDialog(DIALOG_CHECKING_PAYMENT);
				showErrorDialog(-1);
			}

			@Override
			public void onPrepare() {
				showDialog(DIALOG_CHECKING_PAYMENT);
			}

			@Override
			public void onSuccess(Object data) {
				handlePaymentResult((PaymentRequestInfo) data);
			}
		}, product.getProductId(), getProductCategory().equals("APP"), "CREDIT");

	}

	/**
	 * Resolves the input activity by class name; if the class cannot be found, nothing is launched
	 * and this screen stays open.
	 */
	final void startGoogleplayInput() {
		try {
			Class googleInAppActivity = Class.forName("com.brareno.ui.activity.PPPaymentGoogleplayInputActivity");
			Intent gia = new Intent(this, googleInAppActivity);
			gia.putExtra("INAPP_ID", inAppId);
			startActivityForResult(gia, REQUEST_GOOGLEPLAY_INPUT);
		} catch (ClassNotFoundException e) {
		}
	}

	/**
	 * Builds and saves the same signed transaction record that startPayment saves, keyed by the
	 * current transactionId.
	 */
	private void reportTransaction() {		
		// TreeMap keeps its keys sorted, so signParams always receives them in the order
		// application_id, current_time, inapp_id, tid.
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("application_id", "" + PPCore.getInstance().getConfig().appId);
		params.put("inapp_id", inAppId);
		params.put("tid", transactionId);
		params.put("current_time", "" + System.currentTimeMillis());
		final TreeMap<String, String> signedParams = Utility.signParams(params);
		Utility.saveTransaction(transactionId, signedParams);
	}

	/**
	 * Drops the saved record for the current transactionId; handleResult calls this on every
	 * failure.
	 */
	private void releaseTransaction() {
		Utility.removeTransaction(transactionId);
	}

	/**
	 * Performs the same fill as startPayment and reuses an existing paymentInfo; product must
	 * already be loaded.
	 */
	private void fillPaymentInfo(String gameAuth) {
		if (paymentInfo == null) {
			paymentInfo = new PaymentRequestInfo();
		}

		paymentInfo.setProduct(product);
		paymentInfo.setGameAuth(gameAuth);
		paymentInfo.setProductId(product.getProductId());
		paymentInfo.setTransactionId(transactionId);
	}

	private void handleResult(Intent data) {
		// A null intent counts as a missing result and ends up in the unknown-error branch.
		String result = (data == null) ? null : data.getStringExtra(EXTRA_GOOGLE_RESULT);
		PPDelegate delegate = PPImpl.getInstance().getDelegate();
		// One timestamp is taken and used for whichever delegate call follows.
		long currentTs = System.currentTimeMillis();

		// "already" still reports success, with the last argument true. Cancel and any unrecognised
		// or missing value release the saved transaction and report failure.
		if (RESULT_SUCCESS.equals(result)) {
			delegate.notifyPurchaseSuccess(inAppId, paymentInfo.getTransactionId(), currentTs, false);
		} else if (RESULT_ALREADY.equals(result)) {
			delegate.notifyPurchaseSuccess(inAppId, paymentInfo.getTransactionId(), currentTs, true);
		} else {
			releaseTransaction();

			if (RESULT_CANCEL.equals(result)) {
				delegate.notifyPurchaseFailure(inAppId, currentTs, new ApiFailException(ErrorCode.API_ERR_PAY_USER_CANCEL, null));
			} else {
				delegate.notifyPurchaseFailure(inAppId, currentTs, new ApiFailException(ErrorCode.API_ERR_UNKNOWN, null));
			}
		}

		// Every branch closes the activity, so each child result is reported only once.
		finish();
	}

	/**
	 * Ends the screen with RESULT_CANCELED and notifies no delegate.
	 */
	protected final void cancelPurchase() {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	/**
	 * The request code doubles as the PG_TYPE extra, so the result returns through
	 * onActivityResult's web/payment-check branch. A missing class only prints the stack trace.
	 */
	private void startWebPayment(int request) {
		try {
			Class<?> webClass = Class.forName("com.brareno.ui.activity.PPPurchaseGoogleExtraWebActivity");
			Intent intent = new Intent(this, webClass);
			intent.putExtra("PG_TYPE", request);
			intent.putExtra("PAYMENT_REQUEST_INFO", (Parcelable) paymentInfo);
			intent.putExtra("INAPP_ID", inAppId);

			startActivityForResult(intent, request);

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

    /**
     * Order matters: a new id, then the paymentInfo fill, then the saved signed record, all before
     * any child starts. This makes sure a record exists whenever a child result is handled.
     */
    private void startPayment(int inRequest) {
		// The transaction id is a fresh id for this purchase. It is what saveTransaction and
		// removeTransaction key on.
		transactionId = PPImpl.getInstance().createTransactionId();
		String gameAuth = this.gameAuth;
		
		if (paymentInfo == null) {
			paymentInfo = new PaymentRequestInfo();
		}

		paymentInfo.setProduct(product);
		paymentInfo.setGameAuth(gameAuth);
		paymentInfo.setProductId(product.getProductId());
		paymentInfo.setTransactionId(transactionId);

		// Same signed record as reportTransaction; the sorted keys give signParams a fixed order.
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("application_id", "" + PPCore.getInstance().getConfig().appId);
		params.put("inapp_id", inAppId);
		params.put("tid", transactionId);
		params.put("current_time", "" + System.currentTimeMillis());
		final TreeMap<String, String> signedParams = Utility.signParams(params);
		Utility.saveTransaction(transactionId, signedParams);

		// A request code not listed here still saves the record but launches nothing.
		switch (inRequest) {
		case REQUEST_EXTRA_MOP:
			Intent intent = new Intent(this, PPPurchaseGoogleExtraMopActivity.class);
			intent.putExtra("PAYMENT_REQUEST_INFO", (Parcelable) paymentInfo);
			intent.putExtra("INAPP_ID", inAppId);

			startActivityForResult(intent, REQUEST_EXTRA_MOP);
			break;

		case REQUEST_EXTRA_WEB:
			startWebPayment(inRequest);
			break;

		case REQUEST_PAYMENT_CHECK:
			final PPImpl imp = (PPImpl) PPImpl.getInstance();

			boolean isAnonymous = false;
			// A member is treated as anonymous only when getAnonymousYn returns Y.
			if (imp.getLoginMember().getAnonymousYn() == YN.Y) {
				isAnonymous = true;
			}

			if (isAnonymous) {
				// 비회원은 체크 없이..
				startWebPayment(inRequest);
			} else {
				// 회원은 결제 정보 존재 여부 체크한다.
				checkFirstPayment2();
			}
			break;
		}
	}

	/**
	 * Classifies the product for the payment APIs; for example "subscription" gives APP, while
	 * null or "ITEM" gives VCASH. It reads paymentInfo, so startPayment must have filled it.
	 */
	final String getProductCategory() {
		String useType = paymentInfo.getProduct().getUseType();

		// Store use types belong to the APP category, everything else is VCASH
		return !TextUtils.isEmpty(useType) && (useType.equalsIgnoreCase(USE_TYPE_CONSUMABLE) || useType.equalsIgnoreCase(USE_TYPE_NONCONSUMABLE) || useType.equalsIgnoreCase(USE_TYPE_SUBSCRIPTION)) ? "APP" : "VCASH";
	}

	/**
	 * Pays with the member's stored payment info, sending the lowercased category ("app" or
	 * "vcash"), product id, password, transactionId and gameAuth. Success sets RESULT_OK with the
	 * shown product and opens the success dialog, whose dismissal finishes the screen.
	 */
	protected final void purchaseWithPassword(String password) {
		PPCore.getInstance().processIdPayment(new ApiCallbackAdapter() {

			private void showPurchaseResult(ProductBase data) {
				dismissDialog(DIALOG_PROGRESS);
				dismissDialog(DIALOG_PASSWORD_INPUT);
				isPurchasing.set(false);
				setResult(Activity.RESULT_OK, new Intent().putExtra("data", data));
				showDialog(DIALOG_SUCCESS);
			}

			@Override
			public void onError(Throwable e) {
				dismissDialog(DIALOG_PROGRESS);
				isPurchasing.set(false);
				lastError = e;

				// Most API codes close the password dialog and show the exit error.
				// API_ERR_AUTH_MEMBER keeps the password dialog open behind a warning so the user
				// can try again. API_ERR_MOBILE_GAMEAUTH sets a numeric result code instead of
				// RESULT_OK and still shows the success dialog.
				if (e instanceof ApiFailException) {
					ApiFailException apiErr = (ApiFailException) e;
					switch (apiErr.resultCode) {
					case API_ERR_NOT_EXIST_MEMBER_PAY_INFO:
						dismissDialog(DIALOG_PASSWORD_INPUT);
						showErrorDialog(R.string.fi);
						break;
					case API_ERR_EXCEED_PAY_AMOUNT_MEMBER:
						dismissDialog(DIALOG_PASSWORD_INPUT);
						showErrorDialog(R.string.fm);
						break;
					case API_ERR_EXCEED_PAY_AMOUNT_APP:
						dismissDialog(DIALOG_PASSWORD_INPUT);
						showErrorDialog(R.string.fl);
						break;
					case API_ERR_EXCEED_PAY_AMOUNT_PG:
						dismissDialog(DIALOG_PASSWORD_INPUT);
						showErrorDialog(R.string.fk);
						break;
					case API_ERR_AUTH_MEMBER:
						showDialog(DIALOG_WARNING);
						break;
					case API_ERR_ALREADY_HAVE_PRODUCT:
						dismissDialog(DIALOG_PASSWORD_INPUT);
						showErrorDialog(R.string.fj);
						break;
					case API_ERR_NOT_EXIST_PRODUCT:
						dismissDialog(DIALOG_PASSWORD_INPUT);
						showErrorDialog(R.string.fi);
						break;
					case API_ERR_MOBILE_GAMEAUTH:
						dismissDialog(DIALOG_PASSWORD_INPUT);
						setResult(1123901);
						showDialog(DIALOG_SUCCESS);
						break;

					default:
						showErrorDialog(R.string.fn);
						break;
					}
				}
				else {
					showErrorDialog(R.string.fn);
				}
			}

			@Override
			public void onPrepare() {
				showDialog(DIALOG_PROGRESS);
				isPurchasing.set(true);
			}

			@Override
			public void onSuccess(Object data) {
				// The payment call answers a Boolean; the product paid is the one shown.
				showPurchaseResult(product);
			}
		}, getProductCategory().toLowerCase(), product.getProductId(), password, transactionId, gameAuth, 0L);
	}

	/**
	 * Tags that name the two sub-requests; loadProductInfo uses the same tags to pick their
	 * responses out of the result map.
	 */
	String appKey = "app";
	String productKey = "product";

	/**
	 * Both sub-requests share one params map (app_id as a Long and store_id from inAppId) and are
	 * sent together as a single GET composite request.
	 */
	private CompositeUrlRequest buildCompositeRequest() {
		Map<String, Object> params = Util.newMap("app_id", Long.valueOf(PPCore.getInstance().getConfig().appId), "store_id", inAppId);

		CompositeUrlRequest compositeReq = new CompositeUrlRequest(HttpMethod.GET);
		compositeReq.addReqItem(new CompositeReqItem(appKey, RequestFactory.APP_INFO, params));
		compositeReq.addReqItem(new CompositeReqItem(productKey, RequestFactory.GET_PRODUCT_FROM_GOOGLEAID, params));
		return compositeReq;
	}

	private void loadProductInfo() {
		final PPCore core = PPCore.getInstance();

		ApiCallbackAdapter callback = new ApiCallbackAdapter() {

			// Stores the app title and the product; the product must be stored before startPayment
			// or setupView runs, because both use it.
			private void applyCompositeResult(Map<String, CompositeRespItem> map) {
				CompositeRespItem itemResult = map.get(appKey);
				appTitle = ((App) itemResult.getResultObject()).getAppTitle();

				itemResult = map.get(productKey);
				product = (ProductBase) itemResult.getResultObject();

				if (pgCodes.size() == 1) { //사용 가능한 결제가 한개면 바로 주입을 시도한다.
					// Any single code other than MOP, compared case-insensitively, takes the
					// PAYGATE path; for example ["MARKET"] also calls
					// startPayment(REQUEST_PAYMENT_CHECK).
					if(pgCodes.get(0).equalsIgnoreCase("MOP")){
						startPayment(REQUEST_EXTRA_MOP);
					}else{
						startPayment(REQUEST_PAYMENT_CHECK);
					}
				} else {
					setupView();
				}
			}

			@Override
			public void onAlreadyRunning() {
				super.onAlreadyRunning();
			}

			@Override
			public void onError(Throwable e) {
				// A failed load hides the body and falls back to Google Play input.
				setContentVisible(false);
				startGoogleplayInput();
			}

			@Override
			public void onPrepare() {
				super.onPrepare();
			}

			@Override
			public void onSuccess(Object data) {
				Map<String, CompositeRespItem> map = (Map<String, CompositeRespItem>) data;
				applyCompositeResult(map);
			}
		};

		core.executeCompositeReq(callback, buildCompositeRequest(), null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_GOOGLEPLAY_INPUT:
			// The Google Play input result closes this screen whatever its resultCode.
			finish();
			break;

		case REQUEST_EXTRA_MOP:
			// For resultCode 1, the MOP record is dropped and web payment starts under
			// REQUEST_EXTRA_WEB; paymentInfo still carries the same transaction id.
			if (resultCode == 1) {
				Utility.removeTransaction(transactionId);
				startWebPayment(REQUEST_EXTRA_WEB);

			} else {
				handleResult(data);
			}
			break;
		case REQUEST_EXTRA_WEB:
		case REQUEST_PAYMENT_CHECK:
			// resultCode 1 ("select" on the web page) only discards the saved transaction. The activity stays open and
			// reports nothing to the delegate.
			if (resultCode == 1) {
				Utility.removeTransaction(transactionId);
			}
			else {
				handleResult(data);
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		setResult(Activity.RESULT_CANCELED);
		this.finish();
		super.onBackPressed();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		final Dialog errorDialog;

		switch (id) {
		case DIALOG_CHECKING_PAYMENT:
			dialog = UIHelper.createProgressDialog(this, R.string.fc);
			break;

		case DIALOG_ALERT:
			dialog = UIHelper.createProgressDialog(this, R.string.cy);
			break;

		case DIALOG_PASSWORD_INPUT:
			// Submitting the password starts purchaseWithPassword, and cancelling ends the
			// purchase. The extra button switches to web payment and the underlined link opens the
			// terms.
			PasswordInputDiag diag = PasswordDiagFactory.createPasswordInputDialog(this, DIALOG_PASSWORD_CHECK, PPCore.getInstance().getLoginMember().getEmail(), true, new PasswordDiagFactory.OnPasswordCheckListener() {
				@Override
				public final void onPasswordEntered(String password) {
					purchaseWithPassword(password);
				}
			}, new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					dismissDialog(DIALOG_PASSWORD_INPUT);
					cancelPurchase();
				}
			});

			diag.showUnderlinedLink(R.string.ft, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UIHelper.startEula(PPPurchaseGoogleChooserActivity.this, new EulaLinkItem(R.string.ft, R.string.bz));					
				}
			});

			diag.showExtraButton(getString(R.string.fq), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissDialog(DIALOG_PASSWORD_INPUT);
					startWebPayment(REQUEST_PAYMENT_CHECK);
				}
			});

			diag.setTitle(R.string.fd);
			diag.getSubmitButton().setText(R.string.fe);
			dialog = diag;

			break;

		case DIALOG_PROGRESS:
			dialog = UIHelper.createProgressDialog(this, R.string.cB);
			break;

		case DIALOG_PASSWORD_CHECK:
			dialog = PasswordDiagFactory.createPasswordResetDialog(this);
			break;

		case DIALOG_CONFIRM:
			dialog = UIHelper.createSimpleDialog(this, getString(R.string.aQ));
			break;

		case DIALOG_WARNING:
			dialog = UIHelper.createSimpleDialog(this, getString(R.string.W));
			break;

		case DIALOG_SUCCESS:
			dialog = UIHelper.createSimpleDialog(this, getString(R.string.fs));
			// Both the paid path and the API_ERR_MOBILE_GAMEAUTH path leave the screen when this
			// dialog is dismissed.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface onDialog) {
					finish();
				}
			});

			break;

		case DIALOG_ERROR_EXIT:
			// The message string is fixed here; the single button closes the screen with
			// RESULT_CANCELED.
			dialog = UIHelper.createConfirmDialog(this, getString(R.string.fi), false, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					setResult(Activity.RESULT_CANCELED);
					finish();
				}
			}, R.string.aj);
			break;

		case DIALOG_INVALID_PAYMENT:
			dialog = UIHelper.createConfirmDialog(this, getString(R.string.fr), true, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The positive button continues to web payment. Any other button cancels the
					// dialog, which runs the cancel listener below and ends the purchase.
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						startWebPayment(REQUEST_PAYMENT_CHECK);
						dialog.dismiss();
						break;
					default:
						dialog.cancel();
						break;
					}
				}
			}, R.string.aj);

			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					Log.d("pplus_temp","finish?");
					// Removed rather than dismissed, so a later INVALID result builds a fresh
					// dialog.
					removeDialog(DIALOG_INVALID_PAYMENT);
					cancelPurchase();
				}
			});

			break;

		case DIALOG_ERROR_RETRY:
			// Retry dialog. It shows lastError's message, or a fallback string when no error is
			// set. API_ERR_MOBILE_SERVER leaves a single button that closes the screen; other API
			// errors get a continue-to-web button and a close button.
			errorDialog = new Dialog(this, R.style.J);
			errorDialog.setContentView(R.layout.k);

			TextView titleView = (TextView) errorDialog.findViewById(R.id.bR);
			titleView.setText(R.string.fo);

			LinearLayout messageContainer = (LinearLayout) errorDialog.findViewById(R.id.bO);
			final TextView message = new TextView(errorDialog.getContext());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			int margin = Utility.dpToPx(12.0F, getResources());
			params.setMargins(margin, 0, margin, 0);
			params.gravity = Gravity.CENTER;
			message.setLayoutParams(params);
			messageContainer.addView(message);

			final View.OnClickListener onEnd = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cancelling, rather than dismissing, triggers the cancel listener, which ends
					// the purchase.
					errorDialog.cancel();
				}
			};
			final View.OnClickListener onContinue = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissDialog(DIALOG_ERROR_RETRY);
					startWebPayment(REQUEST_PAYMENT_CHECK);
				}
			};

			// Replace the buttons
			LinearLayout buttonContainer = (LinearLayout) errorDialog.findViewById(R.id.bw);
			buttonContainer.setOrientation(LinearLayout.HORIZONTAL);
			buttonContainer.setGravity(Gravity.LEFT);
			LayoutInflater.from(getApplicationContext()).inflate(R.layout.K, buttonContainer);

			Button confirm = (Button) errorDialog.findViewById(R.id.cn);
			Button cancel = (Button) errorDialog.findViewById(R.id.cm);
			if (lastError != null) {
				message.setText(lastError.getMessage());
			}
			else {
				message.setText(getString(R.string.fi));
			}
			if (lastError != null && lastError instanceof ApiFailException) {
				if (((ApiFailException)lastError).resultCode == ErrorCode.API_ERR_MOBILE_SERVER) {
					cancel.setVisibility(View.GONE);
					confirm.setOnClickListener(onEnd);
				}
				else {
					confirm.setOnClickListener(onContinue);
					cancel.setOnClickListener(onEnd);
				}				
			}

			errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dismissDialog(DIALOG_ERROR_RETRY);
					cancelPurchase();
				}
			});
			dialog = errorDialog;
			break;
		}
		return dialog;
	}

	/**
	 * Remembers the message id and opens the exit dialog.
	 */
	private void showErrorDialog(int messageResId) {
		this.errorMessageResId = messageResId;
		showDialog(DIALOG_ERROR_EXIT);
	}

	/**
	 * Builds the same retry dialog as the DIALOG_ERROR_RETRY case but returns it directly. Its
	 * continue and cancel handlers still dismiss the managed DIALOG_ERROR_RETRY id.
	 */
	private Dialog buildErrorDialog() {
		final Dialog errorDialog;

		errorDialog = new Dialog(this, R.style.J);
		errorDialog.setContentView(R.layout.k);

		TextView titleView = (TextView) errorDialog.findViewById(R.id.bR);
		titleView.setText(R.string.fo);

		LinearLayout messageContainer = (LinearLayout) errorDialog.findViewById(R.id.bO);
		final TextView message = new TextView(errorDialog.getContext());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		int margin = Utility.dpToPx(12.0F, getResources());
		params.setMargins(margin, 0, margin, 0);
		params.gravity = Gravity.CENTER;
		message.setLayoutParams(params);
		messageContainer.addView(message);

		final View.OnClickListener onEnd = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				errorDialog.cancel();
			}
		};
		final View.OnClickListener onContinue = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissDialog(DIALOG_ERROR_RETRY);
				startWebPayment(REQUEST_PAYMENT_CHECK);
			}
		};

		// Replace the buttons
		LinearLayout buttonContainer = (LinearLayout) errorDialog.findViewById(R.id.bw);
		buttonContainer.setOrientation(LinearLayout.HORIZONTAL);
		buttonContainer.setGravity(Gravity.LEFT);
		LayoutInflater.from(getApplicationContext()).inflate(R.layout.K, buttonContainer);

		Button confirm = (Button) errorDialog.findViewById(R.id.cn);
		Button cancel = (Button) errorDialog.findViewById(R.id.cm);
		if (lastError != null) {
			message.setText(lastError.getMessage());
		}
		else {
			message.setText(getString(R.string.fi));
		}
		if (lastError != null && lastError instanceof ApiFailException) {
			if (((ApiFailException)lastError).resultCode == ErrorCode.API_ERR_MOBILE_SERVER) {
				cancel.setVisibility(View.GONE);
				confirm.setOnClickListener(onEnd);
			}
			else {
				confirm.setOnClickListener(onContinue);
				cancel.setOnClickListener(onEnd);
			}				
		}

		errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dismissDialog(DIALOG_ERROR_RETRY);
				cancelPurchase();
			}
		});
		return errorDialog;
	}
	
	/**
	 * Sets the header title and makes the back button finish the screen, as onCreate does for the
	 * chooser layout.
	 */
	private void setHeaderTitle(String title) {
		TextView titleText = (TextView) this.findViewById(R.id.gs);
		titleText.setText(title);

		ImageButton backBtn = (ImageButton) this.findViewById(R.id.gt);

		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
