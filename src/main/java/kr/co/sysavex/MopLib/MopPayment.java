/*
 * Runs a phone-bill payment from an Android activity. Public entry points copy order and device
 * details into the static PaymentConfig fields and pad or cut each one to a fixed width. They then
 * call request methods that each open a PaymentSession, send one encrypted message tagged with
 * messagePrefix plus a two-digit suffix, and parse the fixed-width reply back into PaymentConfig.
 * Outcomes reach the subclass through the abstract onPaymentResult and onPaymentError. The dialog
 * builders read the same PaymentConfig values to show the product, amount and phone number and to
 * collect resident-number digits. onCreate must run before any payment call, since it creates the
 * context, receiver and filter that executePayment uses.
 */
package kr.co.sysavex.MopLib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.Properties;

/**
 * Subclasses supply only the two result callbacks; networking, layouts and dialogs all live here,
 * and the listener, watcher and task objects are each constructed with a reference to this
 * activity.
 */
public abstract class MopPayment extends Activity {
	/**
	 * Created by startPaymentThread and startDefaultPayment just before their worker thread
	 * starts; this class only creates it.
	 */
	ProgressDialog progressDialog;

	/**
	 * Holds whichever PaymentSession was created last; every request method assigns a new
	 * connection here, so a close() after a nested request call acts on the newest one.
	 */
	PaymentSession session;

	// SMS 수신부
	PaymentReceiver smsReceiver;
	/**
	 * Built in onCreate for the SMS_RECEIVED broadcast action and registered with smsReceiver in
	 * executePayment; both stay null until onCreate runs.
	 */
	IntentFilter intentFilter;
	/**
	 * Reassigned every time a payment view or dialog is built, so it refers to the most recent
	 * input; the SMS-only layouts never assign residentFrontInput.
	 */
	EditText residentFrontInput;
	EditText residentBackInput;

	/**
	 * Created only by the full layouts (buildFullPaymentView and showPaymentDialog), never by the
	 * SMS layouts.
	 */
	CheckBox agreeCheckBox;

	/**
	 * Set to this activity in onCreate; used to register and unregister the SMS receiver and to
	 * own the progress dialog.
	 */
	Context context;

	/**
	 * Built when the activity instance is constructed, with a back-reference to this activity.
	 */
	Handler handler = new ResultHandler(this);

	/**
	 * Wall-clock milliseconds taken just before executePayment enters its timeout loop; zero until
	 * the first successful type 1 or 2 request.
	 */
	long startTime;

	/**
	 * In this class it is called only from requestQuickPayment, with "0000" and the 15-character
	 * authKey parsed from the last reply.
	 */
	protected abstract void onPaymentResult(String resultCode,
			String authKey);

	/**
	 * Receives the failing code, which is also stored in PaymentConfig.resultCode, and the
	 * 100-character message from the last reply; an empty code means reading the reply threw
	 * before the code field.
	 */
	protected abstract void onPaymentError(String resultCode,
			String resultMessage);

	/**
	 * Shared body of startPayment (type 1), startSmsPayment (type 2) and requestSimplePayment
	 * (type 3). It fills PaymentConfig and registers the SMS receiver for types 1 and 2. It then
	 * sends through requestCardPayment (type 1) or requestSmsCardPayment (types 2 and 3). On
	 * success type 3 returns at once, while types 1 and 2 block in a message loop. Any other type
	 * sends nothing and ends with "" as an error.
	 */
	private String executePayment(int requestType, String appId,
			String phoneNumber, String carrier, String amount,
			String smsResidentId, String smsFlag, String residentId,
			String productName, String orderId, String userId,
			String extra1, String extra2, String extra3, boolean realServer) {
		// Reset before every attempt, as the start methods and onCreate also do.
		PaymentConfig.resultHandled = false;

		// 필수정보 셋팅
		PaymentConfig.amount = PaymentSession.padRight(amount, 8, " ");
		// Text fields are limited by byte length as PaymentSession.byteLength measures it, and
		// cutByBytes trims the over-long ones. Shorter values are padded with spaces to the full
		// width, so every field has a fixed width in the concatenated message. Example: amount
		// "5000" becomes "5000" plus four spaces.
		if (PaymentSession.byteLength(productName) > 30)
			PaymentConfig.productName = PaymentSession.cutByBytes(productName, 30);
		else
			PaymentConfig.productName = PaymentSession.padRight(productName, 30, " ");
		// orderId is limited by character count instead: a 45-character id keeps its first 40
		// characters, and a 12-character id gets 28 trailing spaces.
		if (orderId.length() > 40)
			PaymentConfig.orderId = orderId.substring(0, 40);
		else
			PaymentConfig.orderId = PaymentSession.padRight(orderId, 40, " ");
		if (PaymentSession.byteLength(userId) > 30)
			PaymentConfig.userId = PaymentSession.cutByBytes(userId, 30);
		else
			PaymentConfig.userId = PaymentSession.padRight(userId, 30, " ");

		// 부가정보 셋팅
		if (PaymentSession.byteLength(extra1) > 32)
			PaymentConfig.extra1 = PaymentSession.cutByBytes(extra1, 32);
		else
			PaymentConfig.extra1 = PaymentSession.padRight(extra1, 32, " ");
		if (PaymentSession.byteLength(extra2) > 32)
			PaymentConfig.extra2 = PaymentSession.cutByBytes(extra2, 32);
		else
			PaymentConfig.extra2 = PaymentSession.padRight(extra2, 32, " ");
		if (PaymentSession.byteLength(extra3) > 32)
			PaymentConfig.extra3 = PaymentSession.cutByBytes(extra3, 32);
		else
			PaymentConfig.extra3 = PaymentSession.padRight(extra3, 32, " ");

		// The phone number is padded to 16 without a length check. carrier, appId, smsFlag and
		// both resident ids are stored exactly as given, so their widths are up to the caller.
		PaymentConfig.phoneNumber = PaymentSession.padRight(phoneNumber, 16, " ");
		PaymentConfig.carrier = carrier;
		PaymentConfig.appId = appId;
		PaymentConfig.smsFlag = smsFlag;
		PaymentConfig.smsResidentId = smsResidentId;
		PaymentConfig.residentId = residentId;
		// realServer picks one of the two hosts held in PaymentConfig and sets testMode to match.
		if (realServer) {
			PaymentConfig.serverHost = PaymentConfig.realServerHost;
			PaymentConfig.testMode = false;
		} else {
			PaymentConfig.serverHost = PaymentConfig.testServerHost;
			PaymentConfig.testMode = true;
		}
		// The receiver is registered only for the two types that wait afterwards. The error branch
		// below unregisters it again; the success branch for types 1 and 2 does not unregister it
		// here.
		if (requestType != 3)
			context.registerReceiver(smsReceiver, intentFilter);
		// The request method called next assigns its own new PaymentSession to this field,
		// replacing this one.
		session = new PaymentSession();
		session.connect(PaymentConfig.serverHost, PaymentConfig.serverPort);
		String result = "";
		if (requestType == 1) {
			result = requestCardPayment();
		} else if (requestType == 2) {
			result = requestSmsCardPayment();
		} else if (requestType == 3) {
			result = requestSmsCardPayment();
		}
		// Any code other than "0000" counts as failure, including "" when the reply could not be
		// parsed.
		if (!result.equals("0000")) {
			PaymentConfig.resultCode = result;
			onPaymentError(PaymentConfig.resultCode, PaymentConfig.resultMessage);
			if (requestType != 3)
				context.unregisterReceiver(smsReceiver);
		} else if (requestType == 3) {
			session.close();
		} else {
			// Success for types 1 and 2: record the start time, turn this thread into a Looper
			// thread and post TimeoutTask 2500 ms later. Looper.loop() blocks until the loop is
			// quit, and only then is the session closed and the code returned. Looper.prepare
			// throws on a thread that already has a Looper, which includes the main thread.
			startTime = System.currentTimeMillis();
			Looper.prepare();
			new Handler().postDelayed(new TimeoutTask(this), 2500L);
			Looper.loop();
			session.close();
		}
		return result;
	}

	/**
	 * Sets the order fields used by the authorization messages, connects, then tries
	 * sendAuthRequest (suffix "35"). If that does not return "0000", it falls back to
	 * submitAuthCode (suffix "40") with only the session key and auth code. smsFlag is forced to
	 * "N". productName and the extras are not touched, so earlier values stay in PaymentConfig.
	 */
	private String requestQuickPayment(String appId, String phoneNumber,
			String carrier, String amount, String orderId, String userId,
			String sessionKey, String authNumber, String authCode,
			String smsResidentId, boolean realServer) {

		PaymentConfig.amount = PaymentSession.padRight(amount, 8, " ");
		if (orderId.length() > 40)
			PaymentConfig.orderId = orderId.substring(0, 40);
		else
			PaymentConfig.orderId = PaymentSession.padRight(orderId, 40, " ");
		if (PaymentSession.byteLength(userId) > 30)
			PaymentConfig.userId = PaymentSession.cutByBytes(userId, 30);
		else
			PaymentConfig.userId = PaymentSession.padRight(userId, 30, " ");
		PaymentConfig.phoneNumber = PaymentSession.padRight(phoneNumber, 16, " ");
		PaymentConfig.carrier = carrier;
		PaymentConfig.appId = appId;
		PaymentConfig.smsResidentId = smsResidentId;
		PaymentConfig.smsFlag = "N";
		if (realServer) {
			PaymentConfig.serverHost = PaymentConfig.realServerHost;
			PaymentConfig.testMode = false;
		} else {
			PaymentConfig.serverHost = PaymentConfig.testServerHost;
			PaymentConfig.testMode = true;
		}

		// sendAuthRequest and submitAuthCode each replace this session with their own, so the
		// close() calls below act on the session of the last request made.
		session = new PaymentSession();
		session.connect(PaymentConfig.serverHost, PaymentConfig.serverPort);

		// A failing first code is overwritten by the fallback's code, so only the second code
		// reaches onPaymentError and the return value.
		String result = sendAuthRequest(sessionKey, authNumber, authCode);
		if (result.equals("0000")) {
			onPaymentResult(result, PaymentConfig.authKey);
			session.close();
		} else {
			result = submitAuthCode(sessionKey, authCode);
			if (result.equals("0000")) {
				onPaymentResult(result, PaymentConfig.authKey);
				session.close();
			} else {
				PaymentConfig.resultCode = result;
				onPaymentError(PaymentConfig.resultCode, PaymentConfig.resultMessage);
				session.close();
			}
		}
		return result;
	}

	/**
	 * 
	 * @param productName 상품명(최대 30자)
	 * @param paymentAmount 결제금액(8자리)
	 * @param merchantId 가맹점 아이디
	 * @param transactionId 거래번호(최대 40자)
	 * @param extra1 부가정보1(최대 32자)
	 * @param extra2 부가정보2(최대 32자)
	 * @param extra3 부가정보3(최대 32자)
	 * @param Run true is Operator, false is Test Server
	 */
	private void startPaymentThread(String productName, String paymentAmount,
			String merchantId, String transactionId, String extra1, String extra2,
			String extra3, boolean Run) {
		// Prepares the same fields as executePayment, but measures every text field in characters
		// rather than bytes, so a product name of 30 characters or fewer is kept whole even when
		// its byte length is larger. On a device whose model string is "sdk", fixed phone, carrier
		// and smsFlag values replace the telephony lookups. It ends by showing a non-cancelable
		// progress dialog and starting PaymentRequestTask on a new thread, returning without
		// waiting.
		if (Build.MODEL.equals("sdk")) {
			PaymentConfig.phoneNumber = "01023456789     ";
			PaymentConfig.carrier = "SKT";
			PaymentConfig.smsFlag = "Y";
		} else {
			// getPhoneNumber runs before padding and also sets smsFlag as a side effect, depending
			// on whether the device reported a number.
			PaymentConfig.phoneNumber = PaymentSession.padRight(getPhoneNumber(), 16, " ");
			// getCarrierCode returns null for unrecognised operators, and that null is stored as
			// the carrier.
			PaymentConfig.carrier = getCarrierCode();
		}

		PaymentConfig.resultHandled = false;
		PaymentConfig.amount = PaymentSession.padRight(paymentAmount, 8, " ");
		if (productName.length() > 30)
			PaymentConfig.productName = productName.substring(0, 30);
		else
			PaymentConfig.productName = PaymentSession.padRight(productName, 30, " ");
		if (transactionId.length() > 40)
			PaymentConfig.orderId = transactionId.substring(0, 40);
		else
			PaymentConfig.orderId = PaymentSession.padRight(transactionId, 40, " ");
		if (extra1.length() > 32)
			PaymentConfig.extra1 = extra1.substring(0, 32);
		else
			PaymentConfig.extra1 = PaymentSession.padRight(extra1, 32, " ");
		if (extra2.length() > 32)
			PaymentConfig.extra2 = extra2.substring(0, 32);
		else 
			PaymentConfig.extra2 = PaymentSession.padRight(extra2, 32, " ");
		if (extra3.length() > 32)
			PaymentConfig.extra3 = extra3.substring(0, 32);
		else
			PaymentConfig.extra3 = PaymentSession.padRight(extra3, 32, " ");
		
		PaymentConfig.appId = merchantId;
		if (Run) {
			PaymentConfig.serverHost = PaymentConfig.realServerHost;
			PaymentConfig.testMode = false;
		} else {
			PaymentConfig.serverHost = PaymentConfig.testServerHost;
			PaymentConfig.testMode = true;
		}
		// The spinner is shown before the worker starts, so it is on screen for the whole request.
		progressDialog = ProgressDialog.show(context, "", "로딩중...", true);
		new Thread(new PaymentRequestTask(this)).start();// 별도의 스레드로 결제요청 수행하기 위해 스레드 생성 및 실행
	}

	/**
	 * 
	 * @param productName 상품명(최대 30자)
	 * @param paymentAmount 결제금액(8자리)
	 * @param merchantId 가맹점 아이디
	 * @param transactionId 거래번호(최대 40자)
	 * @param Run true is Operator, false is Test Server
	 */
	private void startDefaultPayment(String productName, String paymentAmount,
			String merchantId, String transactionId, boolean Run) {
		// Identical to startPaymentThread, except that the three extra fields are fixed to empty
		// strings.
		if (Build.MODEL.equals("sdk")) {
			PaymentConfig.phoneNumber = "01023456789     ";
			PaymentConfig.carrier = "SKT";
			PaymentConfig.smsFlag = "Y";
		} else {
			PaymentConfig.phoneNumber = PaymentSession.padRight(getPhoneNumber(), 16, " ");
			PaymentConfig.carrier = getCarrierCode();
		}

		PaymentConfig.resultHandled = false;
		PaymentConfig.amount = PaymentSession.padRight(paymentAmount, 8, " ");
		if (productName.length() > 30)
			PaymentConfig.productName = productName.substring(0, 30);
		else
			PaymentConfig.productName = PaymentSession.padRight(productName, 30, " ");
		if (transactionId.length() > 40)
			PaymentConfig.orderId = transactionId.substring(0, 40);
		else
			PaymentConfig.orderId = PaymentSession.padRight(transactionId, 40, " ");
		// extra1, extra2 and extra3 are always "", so the length test never passes and each one
		// becomes 32 spaces.
		String extra1 = "";
		if (extra1.length() > 32)
			PaymentConfig.extra1 = extra1.substring(0, 32);
		else
			PaymentConfig.extra1 = PaymentSession.padRight(extra1, 32, " ");
		String extra2 = "";
		if (extra2.length() > 32)
			PaymentConfig.extra2 = extra2.substring(0, 32);
		else 
			PaymentConfig.extra2 = PaymentSession.padRight(extra2, 32, " ");
		String extra3 = "";
		if (extra3.length() > 32)
			PaymentConfig.extra3 = extra3.substring(0, 32);
		else
			PaymentConfig.extra3 = PaymentSession.padRight(extra3, 32, " ");
		
		PaymentConfig.appId = merchantId;
		if (Run) {
			PaymentConfig.serverHost = PaymentConfig.realServerHost;
			PaymentConfig.testMode = false;
		} else {
			PaymentConfig.serverHost = PaymentConfig.testServerHost;
			PaymentConfig.testMode = true;
		}
		progressDialog = ProgressDialog.show(context, "", "로딩중...", true);
		new Thread(new PaymentRequestTask(this)).start();
	}

	/**
	 * Opens its own session, sends one "35" message and closes the connection before parsing. The
	 * plaintext joins the session key, 16-character phone, carrier, 8-character amount, authNumber
	 * padded to 10, authCode, smsResidentId, smsFlag, 40-character orderId and 30-character userId
	 * with no separators, so each field must already have its fixed width.
	 */
	private String sendAuthRequest(String sessionKey, String authNumber,
			String authCode) {
		session = new PaymentSession();
		session.connect(PaymentConfig.serverHost, PaymentConfig.serverPort);
		String paddedAuthNumber = PaymentSession.padRight(authNumber, 10, " ");

		// 암호화 데이터 설정
		String message = sessionKey + PaymentConfig.phoneNumber + PaymentConfig.carrier
				+ PaymentConfig.amount + paddedAuthNumber + authCode + PaymentConfig.smsResidentId
				+ PaymentConfig.smsFlag + PaymentConfig.orderId + PaymentConfig.userId;
		// The appId bytes are the key given to Encryptor, and appId is also passed to send
		// alongside the ciphertext.
		String encrypted = Encryptor.encrypt(message, PaymentConfig.appId.getBytes());

		// 데이터 전송
		session.send(PaymentConfig.messagePrefix + "35", PaymentConfig.appId, encrypted);

		// 결제결과 수신
		ResponseReader reader = session.receive();
		// Parsing happens after close, working only on the ResponseReader that receive() returned.
		session.close();
		String result = "";
		// Reply layout: 10-character session id, 4-character result code, 100-character message,
		// then 16 and 8 characters that are skipped, then a 15-character authKey. Exceptions are
		// swallowed, so a short reply leaves result as "" and leaves the later PaymentConfig
		// fields holding values from earlier replies.
		try {
			PaymentConfig.sessionId = reader.read(10);
			result = reader.read(4);
			PaymentConfig.resultMessage = reader.read(100);
			reader.read(16);
			reader.read(8);
			PaymentConfig.authKey = reader.read(15);
		} catch (Exception e) {
			/* do nothing */
		}
		return result;
	}

	/**
	 * Type 3 path: smsFlag "N" and an empty residentId. It registers no receiver and returns as
	 * soon as the reply is read.
	 */
	private String requestSimplePayment(String appId, String phoneNumber,
			String carrier, String amount, String smsResidentId,
			String productName, String orderId, String userId,
			String extra1, String extra2, String extra3, boolean realServer) {
		return executePayment(3, appId, phoneNumber, carrier,
				amount, smsResidentId, "N", "", productName,
				orderId, userId, extra1, extra2, extra3,
				realServer);
	}

	/**
	 * Exposes the message from the most recent reply; the value is static and shared by every
	 * instance.
	 */
	public static String getResultMessage() {
		return PaymentConfig.resultMessage;
	}

	/**
	 * Reads the appId key from a properties resource on the classpath. A missing resource makes
	 * load throw; that is swallowed and appId stays unchanged. A missing key sets appId to null,
	 * which makes appId.getBytes() throw in every later request.
	 */
	private void loadAppIdFromProperties() {
		try {
			InputStream inputStream = getClass().getResourceAsStream(
					"/mop_res/mop.properties");
			Properties properties = new Properties();
			properties.load(inputStream);
			PaymentConfig.appId = properties.getProperty("appId");
		} catch (Exception e) {
			/* do nothing */
		}
	}

	/**
	 * Builds, without showing it, the same layout that showPaymentDialog puts in its dialog. It
	 * has a logo row with product, amount and phone; masked 6- and 7-digit resident-number inputs;
	 * a notice; a terms link with an agreement checkbox; and a contact line. Layout constants: -1
	 * is MATCH_PARENT, -2 is WRAP_CONTENT, orientation 1 is vertical and 0 is horizontal.
	 */
	private RelativeLayout buildFullPaymentView() {
		RelativeLayout paymentLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams paymentLayoutParams = new RelativeLayout.LayoutParams(-2, -2);
		paymentLayout.setLayoutParams(paymentLayoutParams);

		LinearLayout outerLayout = new LinearLayout(this);
		outerLayout.setOrientation(1);
		outerLayout.setGravity(Gravity.LEFT);
		outerLayout.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));

		LinearLayout logoImageLayout = new LinearLayout(this);
		logoImageLayout.setOrientation(0);
		logoImageLayout.setGravity(Gravity.LEFT);
		logoImageLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));

		ImageView logoImageView = new ImageView(this);
		Drawable logoImageDrawable = Drawable.createFromStream(getClass()
				.getResourceAsStream("/mop_res/logo.png"), "logo");
		logoImageView.setPadding(10, 3, 10, 0);
		logoImageView.setImageDrawable(logoImageDrawable);
		logoImageLayout.addView(logoImageView);

		// A trimmed length of 10 splits 3-3-4, so "0101234567" shows as "010-123-4567"; any other
		// length splits 3-4-4, so "01012345678" shows as "010-1234-5678". It indexes the untrimmed
		// 16-wide padded value, so substring(7, 11) stays in range.
		String strPhone = (PaymentConfig.phoneNumber.trim().length() == 10) ? PaymentConfig.phoneNumber
				.substring(0, 3)
				+ "-"
				+ PaymentConfig.phoneNumber.substring(3, 6)
				+ "-"
				+ PaymentConfig.phoneNumber.substring(6, 10)
				: PaymentConfig.phoneNumber.substring(0, 3) + "-"
						+ PaymentConfig.phoneNumber.substring(3, 7) + "-"
						+ PaymentConfig.phoneNumber.substring(7, 11);
		// "15000   " is trimmed and parsed, and "#,##0" renders it as "15,000"; a non-numeric
		// amount makes new Double throw NumberFormatException, and the view is not built.
		DecimalFormat dFormat = new DecimalFormat("#,##0");
		Double doubleStr = new Double(PaymentConfig.amount.trim());
		String strAmount = dFormat.format(doubleStr);
		// The product name is shown with its padding spaces included.
		String strProduct = PaymentConfig.productName;

		String msg = "▶ 상품명 : " + strProduct + "\n" + "▶ 금액 : " + strAmount
				+ "원\n" + "▶ 휴대폰 번호 : " + strPhone;

		TextView infoTextView = new TextView(this);
		infoTextView.setText(msg);
		infoTextView.setWidth(340);
		infoTextView.setTextSize(15.0F);
		infoTextView.setTextColor(Color.WHITE);
		infoTextView.setPadding(10, 0, 10, 0);
		logoImageLayout.addView(infoTextView);
		outerLayout.addView(logoImageLayout);

		LinearLayout paymentButtonLayout = new LinearLayout(this);
		paymentButtonLayout.setOrientation(0);
		paymentButtonLayout.setGravity(Gravity.LEFT);
		paymentButtonLayout.setLayoutParams(new LinearLayout.LayoutParams(-1,
				-1));

		TextView residentIdTextView = new TextView(this);
		residentIdTextView.setText("▶ 주민등록번호 :");
		residentIdTextView.setWidth(200);
		residentIdTextView.setTextSize(15.0F);
		residentIdTextView.setTextColor(Color.WHITE);
		residentIdTextView.setPadding(10, 0, 10, 0);
		paymentButtonLayout.addView(residentIdTextView);

		// Both resident-number halves share this single 100 by 55 pixel LayoutParams.
		LinearLayout.LayoutParams residentInputParams = new LinearLayout.LayoutParams(
				100, 55);

		residentFrontInput = new EditText(this);
		residentFrontInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		residentFrontInput.setGravity(Gravity.LEFT);
		residentFrontInput.setLayoutParams(residentInputParams);
		residentFrontInput.setPadding(10, 10, 10, 10);
		residentFrontInput.setSingleLine();
		// LengthFilter caps the front half at 6 characters and the back half at 7, and
		// PasswordTransformationMethod masks the digits as they are typed.
		InputFilter[] frontFilters = new InputFilter[1];
		frontFilters[0] = new InputFilter.LengthFilter(6);
		residentFrontInput.setFilters(frontFilters);
		PasswordTransformationMethod frontPasswordMethod = new PasswordTransformationMethod();
		residentFrontInput.setTransformationMethod(frontPasswordMethod);
		paymentButtonLayout.addView(residentFrontInput);

		TextView dashTextView = new TextView(this);
		dashTextView.setText("-");
		dashTextView.setWidth(30);
		dashTextView.setTextSize(20.0F);
		dashTextView.setTextColor(Color.WHITE);
		dashTextView.setPadding(10, 0, 10, 0);
		paymentButtonLayout.addView(dashTextView);

		residentBackInput = new EditText(this);
		residentBackInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		residentBackInput.setGravity(Gravity.LEFT);
		residentBackInput.setLayoutParams(residentInputParams);
		residentBackInput.setPadding(10, 10, 10, 10);
		residentBackInput.setSingleLine();
		InputFilter[] backFilters = new InputFilter[1];
		backFilters[0] = new InputFilter.LengthFilter(7);
		residentBackInput.setFilters(backFilters);
		PasswordTransformationMethod backPasswordMethod = new PasswordTransformationMethod();
		residentBackInput.setTransformationMethod(backPasswordMethod);
		paymentButtonLayout.addView(residentBackInput);

		// The watchers are attached only after both inputs exist, and each is given this activity.
		residentFrontInput.addTextChangedListener(new ResidentFrontWatcher(this));
		residentBackInput.addTextChangedListener(new ResidentBackWatcher(this));

		outerLayout.addView(paymentButtonLayout);

		TextView completeTextView = new TextView(this);
		completeTextView.setText("주민등록번호 입력후 확인버튼을 누르시면 휴대폰 소액결제로 청구됩니다");
		completeTextView.setWidth(440);
		completeTextView.setTextSize(13.0F);
		completeTextView.setTextColor(Color.WHITE);
		completeTextView.setPadding(10, 0, 10, 0);
		outerLayout.addView(completeTextView);

		LinearLayout checkBoxLayout = new LinearLayout(this);
		checkBoxLayout.setOrientation(0);
		checkBoxLayout.setGravity(Gravity.RIGHT);

		LinearLayout.LayoutParams checkBoxLayoutParam = new LinearLayout.LayoutParams(
				-1, -1);
		// The negative top margin of 15 pulls this row up against the notice above it.
		checkBoxLayoutParam.setMargins(0, -15, 0, 0);
		checkBoxLayout.setLayoutParams(checkBoxLayoutParam);

		TextView contractTextView = new TextView(this);
		contractTextView
				.setText(Html
						.fromHtml("<font color=\"#FFFF44\""
								+ " style=\"background:000000\"><a href=\"http://test.payment.example/mop/mop_terms.html\">약관보기</a></font>"));
		// Html.fromHtml turns the anchor into a link span, and LinkMovementMethod makes taps on it
		// open the link.
		contractTextView.setMovementMethod(LinkMovementMethod.getInstance());
		contractTextView.setWidth(120);
		contractTextView.setTextSize(15.0F);
		contractTextView.setTextColor(Color.WHITE);
		contractTextView.setPadding(10, 0, 10, 0);
		checkBoxLayout.addView(contractTextView);

		agreeCheckBox = new CheckBox(this);
		agreeCheckBox.setText("약관동의");
		agreeCheckBox.setWidth(180);
		agreeCheckBox.setTextSize(15.0F);
		agreeCheckBox.setPadding(52, 0, 5, 0);
		checkBoxLayout.addView(agreeCheckBox);
		outerLayout.addView(checkBoxLayout);

		LinearLayout questionLayout = new LinearLayout(this);
		questionLayout.setOrientation(0);
		questionLayout.setGravity(Gravity.LEFT);
		LinearLayout.LayoutParams questionLayoutParam = new LinearLayout.LayoutParams(
				-1, -1);
		questionLayoutParam.setMargins(0, -15, 0, 0);
		questionLayout.setLayoutParams(questionLayoutParam);

		TextView questionTextView = new TextView(this);
		questionTextView.setText("※ 문의전화 : 1600-0000");
		questionTextView.setWidth(440);
		questionTextView.setTextSize(13.0F);
		questionTextView.setTextColor(Color.LTGRAY);
		questionTextView.setPadding(10, 0, 10, 0);
		questionLayout.addView(questionTextView);

		outerLayout.addView(questionLayout);

		paymentLayout.addView(outerLayout);
		return paymentLayout;
	}

	/**
	 * SMS variant of the layout. It has only the 7-digit back half of the resident number, with a
	 * hint in a wider 150-pixel field. There is no front half, terms link or checkbox, and
	 * SmsBackWatcher watches the input.
	 */
	private RelativeLayout buildSmsPaymentView() {
		RelativeLayout paymentLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams paymentLayoutParams = new RelativeLayout.LayoutParams(
				-2, -2);
		paymentLayout.setLayoutParams(paymentLayoutParams);

		LinearLayout outerLayout = new LinearLayout(this);
		outerLayout.setOrientation(1);
		outerLayout.setGravity(Gravity.LEFT);
		outerLayout.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));

		LinearLayout logoImageLayout = new LinearLayout(this);
		logoImageLayout.setOrientation(0);
		logoImageLayout.setGravity(Gravity.LEFT);
		logoImageLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));

		ImageView logoImageView = new ImageView(this);
		Drawable logoImageDrawable = Drawable.createFromStream(getClass()
				.getResourceAsStream("/mop_res/logo.png"), "logo");
		logoImageView.setPadding(10, 3, 10, 0);
		logoImageView.setImageDrawable(logoImageDrawable);
		logoImageLayout.addView(logoImageView);

		String strPhone = (PaymentConfig.phoneNumber.trim().length() == 10) ? PaymentConfig.phoneNumber
				.substring(0, 3)
				+ "-"
				+ PaymentConfig.phoneNumber.substring(3, 6)
				+ "-"
				+ PaymentConfig.phoneNumber.substring(6, 10)
				: PaymentConfig.phoneNumber.substring(0, 3) + "-"
						+ PaymentConfig.phoneNumber.substring(3, 7) + "-"
						+ PaymentConfig.phoneNumber.substring(7, 11);
		DecimalFormat dFormat = new DecimalFormat("#,##0");
		Double doubleStr = new Double(PaymentConfig.amount.trim());
		String strAmount = dFormat.format(doubleStr);
		String strProduct = PaymentConfig.productName;

		String msg = "▶ 상품명 : " + strProduct + "\n" + "▶ 금액 : " + strAmount
				+ "원\n" + "▶ 휴대폰 번호 : " + strPhone;

		TextView infoTextView = new TextView(this);
		infoTextView.setText(msg);
		infoTextView.setWidth(340);
		infoTextView.setTextSize(15.0F);
		infoTextView.setTextColor(Color.WHITE);
		infoTextView.setPadding(10, 0, 10, 0);
		logoImageLayout.addView(infoTextView);
		outerLayout.addView(logoImageLayout);

		LinearLayout paymentButtonLayout = new LinearLayout(this);
		paymentButtonLayout.setOrientation(0);
		paymentButtonLayout.setGravity(Gravity.LEFT);
		paymentButtonLayout.setLayoutParams(new LinearLayout.LayoutParams(-1,
				-1));

		TextView residentIdTextView = new TextView(this);
		residentIdTextView.setText("▶ 주민등록번호 :");
		residentIdTextView.setWidth(200);
		residentIdTextView.setTextSize(15.0F);
		residentIdTextView.setTextColor(Color.WHITE);
		residentIdTextView.setPadding(10, 0, 10, 0);
		paymentButtonLayout.addView(residentIdTextView);

		LinearLayout.LayoutParams residentInputParams = new LinearLayout.LayoutParams(
				150, 55);

		residentBackInput = new EditText(this);
		residentBackInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		residentBackInput.setGravity(Gravity.LEFT);
		residentBackInput.setLayoutParams(residentInputParams);
		residentBackInput.setHint("뒤 7자리");
		residentBackInput.setTextSize(15.0F);
		residentBackInput.setPadding(10, 10, 10, 10);
		residentBackInput.setSingleLine();
		InputFilter[] backFilters = new InputFilter[1];
		backFilters[0] = new InputFilter.LengthFilter(7);
		residentBackInput.setFilters(backFilters);
		PasswordTransformationMethod backPasswordMethod = new PasswordTransformationMethod();
		residentBackInput.setTransformationMethod(backPasswordMethod);
		paymentButtonLayout.addView(residentBackInput);

		residentBackInput.addTextChangedListener(new SmsBackWatcher(this));

		outerLayout.addView(paymentButtonLayout);

		TextView completeTextView = new TextView(this);
		completeTextView.setText("주민등록번호 입력후 확인버튼을 누르시면 휴대폰 소액결제로 청구됩니다");
		completeTextView.setWidth(440);
		completeTextView.setTextSize(13.0F);
		completeTextView.setTextColor(Color.WHITE);
		completeTextView.setPadding(10, 0, 10, 0);
		outerLayout.addView(completeTextView);

		TextView questionTextView = new TextView(this);
		questionTextView.setText("※ 문의전화 : 1600-0000");
		questionTextView.setWidth(440);
		questionTextView.setTextSize(13.0F);
		questionTextView.setTextColor(Color.LTGRAY);
		questionTextView.setPadding(10, 0, 10, 0);
		outerLayout.addView(questionTextView);

		paymentLayout.addView(outerLayout);
		return paymentLayout;
	}

	/**
	 * Builds the completion layout (image plus formatted amount and notice); showCompletionDialog
	 * builds the same content inline rather than calling this.
	 */
	private RelativeLayout buildCompletionView() {
		RelativeLayout completeLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams completeLayoutParams = new RelativeLayout.LayoutParams(
				-2, -2);
		completeLayout.setLayoutParams(completeLayoutParams);

		LinearLayout completeInnerLayout = new LinearLayout(this);
		completeInnerLayout.setOrientation(1);
		completeInnerLayout.setGravity(Gravity.LEFT);
		completeInnerLayout
				.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));

		ImageView mcashImageView = new ImageView(this);
		Drawable mcashImageDrawable = Drawable.createFromStream(getClass()
				.getResourceAsStream("/mop_res/mcash.png"), "mcash");
		mcashImageView.setImageDrawable(mcashImageDrawable);
		completeInnerLayout.addView(mcashImageView);

		DecimalFormat dFormat = new DecimalFormat("#,##0");
		Double doubleStr = new Double(PaymentConfig.amount.trim());
		String strAmount = dFormat.format(doubleStr);

		String msg = strAmount
				+ "원  결제 완료되었습니다. 해당금액은 익월 휴대폰 요금에 합산 청구됩니다. 감사합니다.";

		TextView completeTextView = new TextView(this);
		completeTextView.setText(msg);
		completeTextView.setWidth(500);
		completeTextView.setTextSize(15.0F);
		completeTextView.setPadding(10, 10, 10, 10);
		completeInnerLayout.addView(completeTextView);

		completeLayout.addView(completeInnerLayout);

		return completeLayout;

	}

	/**
	 * The dialog is not cancelable, so the back key does not close it; its confirm button, wired
	 * to DialogOkListener, is the way out.
	 */
	private void showCompletionDialog() {
		AlertDialog.Builder completeDialog = new AlertDialog.Builder(this);
		completeDialog.setTitle("결제완료");

		RelativeLayout completeLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams completeLayoutParams = new RelativeLayout.LayoutParams(
				-2, -2);
		completeLayout.setLayoutParams(completeLayoutParams);

		LinearLayout completeInnerLayout = new LinearLayout(this);
		completeInnerLayout.setOrientation(1);
		completeInnerLayout.setGravity(Gravity.LEFT);
		completeInnerLayout
				.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));

		ImageView mcashImageView = new ImageView(this);
		Drawable mcashImageDrawable = Drawable.createFromStream(getClass()
				.getResourceAsStream("/mop_res/mcash.png"), "mcash");
		mcashImageView.setImageDrawable(mcashImageDrawable);
		completeInnerLayout.addView(mcashImageView);

		DecimalFormat dFormat = new DecimalFormat("#,##0");
		// Like the payment views, this parses the trimmed amount and throws NumberFormatException
		// if it is not numeric.
		Double doubleStr = new Double(PaymentConfig.amount.trim());
		String strAmount = dFormat.format(doubleStr);

		String msg = strAmount
				+ "원  결제 완료되었습니다. 해당금액은 익월 휴대폰 요금에 합산 청구됩니다. 감사합니다.";

		TextView completeTextView = new TextView(this);
		completeTextView.setText(msg);
		completeTextView.setWidth(500);
		completeTextView.setTextSize(15.0F);
		completeTextView.setPadding(10, 10, 10, 10);
		completeInnerLayout.addView(completeTextView);
		completeLayout.addView(completeInnerLayout);

		completeDialog.setView(completeLayout);
		completeDialog.setCancelable(false);
		completeDialog.setPositiveButton("확인", new DialogOkListener(this));

		AlertDialog alertPaymentSelect = completeDialog.create();
		alertPaymentSelect.show();
	}

	/**
	 * Returns the session id from the latest payment or auth reply; requestStatus does not update
	 * it.
	 */
	private static String getSessionId() {
		return PaymentConfig.sessionId;
	}

	/**
	 * Returns the 15-character key from the latest payment or auth reply.
	 */
	private static String getAuthKey() {
		return PaymentConfig.authKey;
	}

	/**
	 * Reads the line number and rewrites it into a leading-zero form, setting smsFlag along the
	 * way. A value starting with "01" is kept. "+821012345678" loses three characters and becomes
	 * "01012345678". Any other value of three or more characters loses two, so "821012345678"
	 * becomes "01012345678". A null or shorter value sets smsFlag "N" and returns a fixed
	 * eleven-digit number.
	 */
	public String getPhoneNumber() {
		String strNumber;
		TelephonyManager telManager = (TelephonyManager) getSystemService("phone");
		String strPhone = telManager.getLine1Number();
		if ((strPhone != null) && (strPhone.length() >= 3)) {
			PaymentConfig.smsFlag = "Y";
			strNumber = "";
			if (strPhone.substring(0, 2).equals("01"))
				strNumber = strPhone;
			else if (strPhone.substring(0, 1).equals("+"))
				strNumber = "0"
						+ strPhone.substring(3, strPhone.length());
			else
				strNumber = "0"
						+ strPhone.substring(2, strPhone.length());
		} else {
			PaymentConfig.smsFlag = "N";
			strNumber = "01000000000";
		}
		return strNumber;
	}

	/**
	 * Public variant of sendAuthRequest that sends a "30" message; its plaintext leaves out
	 * smsResidentId and smsFlag, and the reply is parsed the same way.
	 */
	public final String submitRequest(String sessionKey, String authNumber,
			String authCode) {
		session = new PaymentSession();
		session.connect(PaymentConfig.serverHost, PaymentConfig.serverPort);
		String paddedAuthNumber = PaymentSession.padRight(authNumber, 10, " ");

		// 암호화 데이터 설정
		String message = sessionKey + PaymentConfig.phoneNumber + PaymentConfig.carrier
				+ PaymentConfig.amount + paddedAuthNumber + authCode  + PaymentConfig.orderId
				+ PaymentConfig.userId;
		String encrypted = Encryptor.encrypt(message, PaymentConfig.appId.getBytes());

		// 데이터 전송
		session.send(PaymentConfig.messagePrefix + "30", PaymentConfig.appId, encrypted);

		// 결제결과 수신
		ResponseReader reader = session.receive();
		session.close();
		String result = "";
		try {
			PaymentConfig.sessionId = reader.read(10);
			result = reader.read(4);
			PaymentConfig.resultMessage = reader.read(100);
			reader.read(16);
			reader.read(8);
			PaymentConfig.authKey = reader.read(15);
		} catch (Exception e) {
			/* do nothing */
		}
		return result;
	}

	/**
	 * Type 1 with empty smsResidentId and smsFlag, neither of which requestCardPayment puts in its
	 * message. On success it blocks until the timeout loop ends.
	 */
	public final String startPayment(String appId, String phoneNumber,
			String carrier, String amount, String residentId,
			String productName, String orderId, String userId,
			String extra1, String extra2, String extra3, boolean realServer) {
		return executePayment(1, appId, phoneNumber, carrier,
				amount, "", "", residentId, productName, orderId,
				userId, extra1, extra2, extra3, realServer);
	}

	/**
	 * Sets only phone, carrier, appId and host, then sends a status query on its own session and
	 * closes it. Both "0000" and "9200" return without onPaymentError; any other code, including
	 * "" for an unreadable reply, triggers it.
	 */
	public final String checkPayment(String appId, String phoneNumber,
			String carrier, boolean realServer) {
		String result = "";
		PaymentConfig.phoneNumber = PaymentSession.padRight(phoneNumber, 16, " ");
		PaymentConfig.carrier = carrier;
		PaymentConfig.appId = appId;
		if (realServer) {
			PaymentConfig.serverHost = PaymentConfig.realServerHost;
			PaymentConfig.testMode = false;
		} else {
			PaymentConfig.serverHost = PaymentConfig.testServerHost;
			PaymentConfig.testMode = true;
		}
		session = new PaymentSession();
		session.connect(PaymentConfig.serverHost, PaymentConfig.serverPort);
		result = requestStatus();
		session.close();
		if ((!result.equals("0000")) && (!result.equals("9200"))) {
			PaymentConfig.resultCode = result;
			onPaymentError(PaymentConfig.resultCode, PaymentConfig.resultMessage);
		}
		return result;
	}

	/**
	 * Maps the SIM operator code to one of three carrier strings. Unmatched codes return null, and
	 * so does any exception, such as trim on a null operator string.
	 */
	public String getCarrierCode() {
		String strCarrier = null;
		TelephonyManager telManager = (TelephonyManager) getSystemService("phone");
		try {
			String strMCC = telManager.getSimOperator().trim();
			if ((strMCC.equals("45005")) || (strMCC.equals("45003"))) {
				strCarrier = "SKT";
			} else if ((strMCC.equals("45008")) || (strMCC.equals("45002"))
					|| (strMCC.equals("45004"))) {
				strCarrier = "KTF";
			} else if ((strMCC.equals("45006")) || (strMCC.equals("450006"))) {
				strCarrier = "LGT";
			}
		} catch (Exception e) {
			/* do nothing */
		}
		return strCarrier;
	}

	/**
	 * Type 2 with smsFlag "Y" and no residentId; it registers the receiver and, on success, waits
	 * in the timeout loop like type 1.
	 */
	public final String startSmsPayment(String appId, String phoneNumber,
			String carrier, String amount, String smsResidentId,
			String productName, String orderId, String userId,
			String extra1, String extra2, String extra3, boolean realServer) {
		return executePayment(2, appId, phoneNumber, carrier,
				amount, smsResidentId, "Y", "", productName,
				orderId, userId, extra1, extra2, extra3,
				realServer);
	}

	/**
	 * Sends a "40" message whose plaintext is just the session key followed by the auth code, on
	 * its own session; the reply is parsed like the other requests.
	 */
	public final String submitAuthCode(String sessionKey, String authCode) {
		String result = "";
		session = new PaymentSession();
		session.connect(PaymentConfig.serverHost, PaymentConfig.serverPort);
		String authData = sessionKey + authCode;

		// 암호화 데이터 설정
		String encryptedData = Encryptor.encrypt(authData, PaymentConfig.appId.getBytes());

		// 데이터 전송
		session.send(PaymentConfig.messagePrefix + "40", PaymentConfig.appId, encryptedData);
		ResponseReader reader = session.receive();
		session.close();
		try {
			PaymentConfig.sessionId = reader.read(10);
			result = reader.read(4);
			PaymentConfig.resultMessage = reader.read(100);
			reader.read(16);
			reader.read(8);
			PaymentConfig.authKey = reader.read(15);
		} catch (Exception e) {
			/* do nothing */
		}
		return result;
	}

	/**
	 * Shows the full layout in a dialog; confirm goes to CompletionClickListener and cancel to
	 * CancelClickListener. PaymentConfig.phoneNumber and amount must already be set, since
	 * building the summary reads both.
	 */
	public final void showPaymentDialog() {
		AlertDialog.Builder paymentDialog = new AlertDialog.Builder(this);

		RelativeLayout paymentLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams paymentLayoutParams = new RelativeLayout.LayoutParams(
				-2, -2);
		paymentLayout.setLayoutParams(paymentLayoutParams);

		LinearLayout outerLayout = new LinearLayout(this);
		outerLayout.setOrientation(1);
		outerLayout.setGravity(Gravity.LEFT);
		outerLayout.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));

		LinearLayout logoImageLayout = new LinearLayout(this);
		logoImageLayout.setOrientation(0);
		logoImageLayout.setGravity(Gravity.LEFT);
		logoImageLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));

		ImageView logoImageView = new ImageView(this);
		Drawable logoImageDrawable = Drawable.createFromStream(getClass()
				.getResourceAsStream("/mop_res/logo.png"), "logo");
		logoImageView.setPadding(10, 3, 10, 0);
		logoImageView.setImageDrawable(logoImageDrawable);
		logoImageLayout.addView(logoImageView);

		String strPhone = (PaymentConfig.phoneNumber.trim().length() == 10) ? PaymentConfig.phoneNumber
				.substring(0, 3)
				+ "-"
				+ PaymentConfig.phoneNumber.substring(3, 6)
				+ "-"
				+ PaymentConfig.phoneNumber.substring(6, 10)
				: PaymentConfig.phoneNumber.substring(0, 3) + "-"
						+ PaymentConfig.phoneNumber.substring(3, 7) + "-"
						+ PaymentConfig.phoneNumber.substring(7, 11);
		DecimalFormat dFormat = new DecimalFormat("#,##0");
		Double doubleStr = new Double(PaymentConfig.amount.trim());
		String strAmount = dFormat.format(doubleStr);
		String strProduct = PaymentConfig.productName;

		String msg = "▶ 상품명 : " + strProduct + "\n" + "▶ 금액 : " + strAmount
				+ "원\n" + "▶ 휴대폰 번호 : " + strPhone;

		TextView infoTextView = new TextView(this);
		infoTextView.setText(msg);
		infoTextView.setWidth(340);
		infoTextView.setTextSize(15.0F);
		infoTextView.setTextColor(Color.WHITE);
		infoTextView.setPadding(10, 0, 10, 0);
		logoImageLayout.addView(infoTextView);
		outerLayout.addView(logoImageLayout);

		LinearLayout paymentButtonLayout = new LinearLayout(this);
		paymentButtonLayout.setOrientation(0);
		paymentButtonLayout.setGravity(Gravity.LEFT);
		paymentButtonLayout.setLayoutParams(new LinearLayout.LayoutParams(-1,
				-1));

		TextView residentIdTextView = new TextView(this);
		residentIdTextView.setText("▶ 주민등록번호 :");
		residentIdTextView.setWidth(200);
		residentIdTextView.setTextSize(15.0F);
		residentIdTextView.setTextColor(Color.WHITE);
		residentIdTextView.setPadding(10, 0, 10, 0);
		paymentButtonLayout.addView(residentIdTextView);

		LinearLayout.LayoutParams residentInputParams = new LinearLayout.LayoutParams(
				100, 55);

		residentFrontInput = new EditText(this);
		residentFrontInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		residentFrontInput.setGravity(Gravity.LEFT);
		residentFrontInput.setLayoutParams(residentInputParams);
		residentFrontInput.setPadding(10, 10, 10, 10);
		residentFrontInput.setSingleLine();
		InputFilter[] frontFilters = new InputFilter[1];
		frontFilters[0] = new InputFilter.LengthFilter(6);
		residentFrontInput.setFilters(frontFilters);
		PasswordTransformationMethod frontPasswordMethod = new PasswordTransformationMethod();
		residentFrontInput.setTransformationMethod(frontPasswordMethod);
		paymentButtonLayout.addView(residentFrontInput);

		TextView dashTextView = new TextView(this);
		dashTextView.setText("-");
		dashTextView.setWidth(30);
		dashTextView.setTextSize(20.0F);
		dashTextView.setTextColor(Color.WHITE);
		dashTextView.setPadding(10, 0, 10, 0);
		paymentButtonLayout.addView(dashTextView);

		residentBackInput = new EditText(this);
		residentBackInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		residentBackInput.setGravity(Gravity.LEFT);
		residentBackInput.setLayoutParams(residentInputParams);
		residentBackInput.setPadding(10, 10, 10, 10);
		residentBackInput.setSingleLine();
		InputFilter[] backFilters = new InputFilter[1];
		backFilters[0] = new InputFilter.LengthFilter(7);
		residentBackInput.setFilters(backFilters);
		PasswordTransformationMethod backPasswordMethod = new PasswordTransformationMethod();
		residentBackInput.setTransformationMethod(backPasswordMethod);
		paymentButtonLayout.addView(residentBackInput);

		residentFrontInput.addTextChangedListener(new ResidentFrontWatcher(this));
		residentBackInput.addTextChangedListener(new ResidentBackWatcher(this));

		outerLayout.addView(paymentButtonLayout);

		TextView completeTextView = new TextView(this);
		completeTextView.setText("주민등록번호 입력후 확인버튼을 누르시면 휴대폰 소액결제로 청구됩니다");
		completeTextView.setWidth(440);
		completeTextView.setTextSize(13.0F);
		completeTextView.setTextColor(Color.WHITE);
		completeTextView.setPadding(10, 0, 10, 0);
		outerLayout.addView(completeTextView);

		LinearLayout checkBoxLayout = new LinearLayout(this);
		checkBoxLayout.setOrientation(0);
		checkBoxLayout.setGravity(Gravity.RIGHT);
		LinearLayout.LayoutParams checkBoxLayoutParam = new LinearLayout.LayoutParams(
				-1, -1);
		checkBoxLayoutParam.setMargins(0, -15, 0, 0);
		checkBoxLayout.setLayoutParams(checkBoxLayoutParam);

		TextView contractTextView = new TextView(this);
		contractTextView
				.setText(Html
						.fromHtml("<font color=\"#FFFF44\""
								+ " style=\"background:000000\"><a href=\"http://test.payment.example/mop/mop_terms.html\">약관보기</a></font>"));
		contractTextView.setMovementMethod(LinkMovementMethod.getInstance());
		contractTextView.setWidth(120);
		contractTextView.setTextSize(15.0F);
		contractTextView.setTextColor(Color.WHITE);
		contractTextView.setPadding(10, 0, 10, 0);
		checkBoxLayout.addView(contractTextView);

		agreeCheckBox = new CheckBox(this);
		agreeCheckBox.setText("약관동의");
		agreeCheckBox.setWidth(180);
		agreeCheckBox.setTextSize(15.0F);
		agreeCheckBox.setPadding(52, 0, 5, 0);
		checkBoxLayout.addView(agreeCheckBox);
		outerLayout.addView(checkBoxLayout);

		LinearLayout questionLayout = new LinearLayout(this);
		questionLayout.setOrientation(0);
		questionLayout.setGravity(Gravity.LEFT);
		LinearLayout.LayoutParams questionLayoutParam = new LinearLayout.LayoutParams(
				-1, -1);
		questionLayoutParam.setMargins(0, -15, 0, 0);
		questionLayout.setLayoutParams(questionLayoutParam);

		TextView questionTextView = new TextView(this);
		questionTextView.setText("※ 문의전화 : 1600-0000");
		questionTextView.setWidth(440);
		questionTextView.setTextSize(13.0F);
		questionTextView.setTextColor(Color.LTGRAY);
		questionTextView.setPadding(10, 0, 10, 0);
		questionLayout.addView(questionTextView);

		outerLayout.addView(questionLayout);

		paymentLayout.addView(outerLayout);
		paymentDialog.setView(paymentLayout);
		// As it is not cancelable, only the two buttons close this dialog.
		paymentDialog.setCancelable(false);
		paymentDialog.setPositiveButton("확인", new CompletionClickListener(this));
		paymentDialog.setNegativeButton("취소", new CancelClickListener());

		AlertDialog alertPaymentSelect = paymentDialog.create();
		alertPaymentSelect.show();
	}

	/**
	 * Non-cancelable alert whose single confirm button is handled by ErrorAlertClickListener.
	 */
	public final void showAlert(String message) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setMessage(message);
		alertBuilder.setCancelable(false);
		alertBuilder.setPositiveButton("확인", new ErrorAlertClickListener(this));
		AlertDialog alertPaymentSelect = alertBuilder.create();
		alertPaymentSelect.show();
	}

	/**
	 * Puts the SMS layout in a non-cancelable dialog; confirm goes to SmsConfirmClickListener and
	 * cancel to SmsCancelClickListener.
	 */
	public final void showSmsPaymentDialog() {
		AlertDialog.Builder paymentDialog = new AlertDialog.Builder(this);

		RelativeLayout paymentLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams paymentLayoutParams = new RelativeLayout.LayoutParams(
				-2, -2);
		paymentLayout.setLayoutParams(paymentLayoutParams);

		LinearLayout outerLayout = new LinearLayout(this);
		outerLayout.setOrientation(1);
		outerLayout.setGravity(Gravity.LEFT);
		outerLayout.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));

		LinearLayout logoImageLayout = new LinearLayout(this);
		logoImageLayout.setOrientation(0);
		logoImageLayout.setGravity(Gravity.LEFT);
		logoImageLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));

		ImageView logoImageView = new ImageView(this);
		Drawable logoImageDrawable = Drawable.createFromStream(getClass()
				.getResourceAsStream("/mop_res/logo.png"), "logo");
		logoImageView.setPadding(10, 3, 10, 0);
		logoImageView.setImageDrawable(logoImageDrawable);
		logoImageLayout.addView(logoImageView);

		String strPhone = (PaymentConfig.phoneNumber.trim().length() == 10) ? PaymentConfig.phoneNumber
				.substring(0, 3)
				+ "-"
				+ PaymentConfig.phoneNumber.substring(3, 6)
				+ "-"
				+ PaymentConfig.phoneNumber.substring(6, 10)
				: PaymentConfig.phoneNumber.substring(0, 3) + "-"
						+ PaymentConfig.phoneNumber.substring(3, 7) + "-"
						+ PaymentConfig.phoneNumber.substring(7, 11);
		DecimalFormat dFormat = new DecimalFormat("#,##0");
		Double doubleStr = new Double(PaymentConfig.amount.trim());
		String strAmount = dFormat.format(doubleStr);
		String strProduct = PaymentConfig.productName;

		String msg = "▶ 상품명 : " + strProduct + "\n" + "▶ 금액 : " + strAmount
				+ "원\n" + "▶ 휴대폰 번호 : " + strPhone;

		TextView infoTextView = new TextView(this);
		infoTextView.setText(msg);
		infoTextView.setWidth(340);
		infoTextView.setTextSize(15.0F);
		infoTextView.setTextColor(Color.WHITE);
		infoTextView.setPadding(10, 0, 10, 0);
		logoImageLayout.addView(infoTextView);
		outerLayout.addView(logoImageLayout);

		LinearLayout paymentButtonLayout = new LinearLayout(this);
		paymentButtonLayout.setOrientation(0);
		paymentButtonLayout.setGravity(Gravity.LEFT);
		paymentButtonLayout.setLayoutParams(new LinearLayout.LayoutParams(-1,
				-1));

		TextView residentIdTextView = new TextView(this);
		residentIdTextView.setText("▶ 주민등록번호 :");
		residentIdTextView.setWidth(200);
		residentIdTextView.setTextSize(15.0F);
		residentIdTextView.setTextColor(Color.WHITE);
		residentIdTextView.setPadding(10, 0, 10, 0);
		paymentButtonLayout.addView(residentIdTextView);

		LinearLayout.LayoutParams residentInputParams = new LinearLayout.LayoutParams(
				150, 55);

		residentBackInput = new EditText(this);
		residentBackInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		residentBackInput.setGravity(Gravity.LEFT);
		residentBackInput.setLayoutParams(residentInputParams);
		residentBackInput.setHint("뒤 7자리");
		residentBackInput.setTextSize(15.0F);
		residentBackInput.setPadding(10, 10, 10, 10);
		residentBackInput.setSingleLine();
		InputFilter[] backFilters = new InputFilter[1];
		backFilters[0] = new InputFilter.LengthFilter(7);
		residentBackInput.setFilters(backFilters);
		PasswordTransformationMethod backPasswordMethod = new PasswordTransformationMethod();
		residentBackInput.setTransformationMethod(backPasswordMethod);
		paymentButtonLayout.addView(residentBackInput);

		residentBackInput.addTextChangedListener(new SmsBackWatcher(this));

		outerLayout.addView(paymentButtonLayout);

		TextView completeTextView = new TextView(this);
		completeTextView.setText("주민등록번호 입력후 확인버튼을 누르시면 휴대폰 소액결제로 청구됩니다");
		completeTextView.setWidth(440);
		completeTextView.setTextSize(13.0F);
		completeTextView.setTextColor(Color.WHITE);
		completeTextView.setPadding(10, 0, 10, 0);
		outerLayout.addView(completeTextView);

		TextView questionTextView = new TextView(this);
		questionTextView.setText("※ 문의전화 : 1600-0000");
		questionTextView.setWidth(440);
		questionTextView.setTextSize(13.0F);
		questionTextView.setTextColor(Color.LTGRAY);
		questionTextView.setPadding(10, 0, 10, 0);
		outerLayout.addView(questionTextView);

		paymentLayout.addView(outerLayout);
		paymentDialog.setView(paymentLayout);
		paymentDialog.setCancelable(false);
		paymentDialog.setPositiveButton("확인", new SmsConfirmClickListener(this));
		paymentDialog.setNegativeButton("취소", new SmsCancelClickListener());
		AlertDialog alertPaymentSelect = paymentDialog.create();
		alertPaymentSelect.show();
	}

	public final void showMessageDialog(String message, int buttonType) {
		AlertDialog.Builder messageBuilder = new AlertDialog.Builder(this);
		messageBuilder.setMessage(message);
		messageBuilder.setCancelable(false);
		// buttonType 1 sends confirm to ErrorDialogClickListener and 2 to
		// ReturnDialogClickListener; any other value gives a dialog with no button, which the back
		// key cannot close either.
		if (buttonType == 1)
			messageBuilder.setPositiveButton("확인", new ErrorDialogClickListener(
					this));
		else if (buttonType == 2)
			messageBuilder.setPositiveButton("확인",
					new ReturnDialogClickListener(this));

		AlertDialog alertPaymentSelect = messageBuilder.create();
		alertPaymentSelect.show();
	}

	// 이미 연결된 세션으로 상태를 조회함 (세션은 호출한 쪽에서 닫음)
	public final String requestStatus() {
		// The plaintext is the 16-character phone number followed by the carrier. This reply
		// starts directly with the 4-character code and carries no session id or authKey, so those
		// PaymentConfig fields keep their earlier values.
		String result = "";
		String msg = PaymentConfig.phoneNumber + PaymentConfig.carrier;
		String encrypted = Encryptor.encrypt(msg, PaymentConfig.appId.getBytes());
		session.send(PaymentConfig.messagePrefix + "00", PaymentConfig.appId, encrypted);
		ResponseReader reader = session.receive();
		try {
			result = reader.read(4);
			PaymentConfig.resultMessage = reader.read(100);
			reader.read(16);
		} catch (Exception e) {
			/* do nothing */
		}
		return result;
	}

	/**
	 * Opens its own session, sends a "10" message and closes the connection once the reply has
	 * been received.
	 */
	public final String requestCardPayment() {
		session = new PaymentSession();
		session.connect(PaymentConfig.serverHost, PaymentConfig.serverPort);
		// Math.random() lies in [0, 1), so randomInt runs from 0 to 999,999,999, at most nine
		// digits; padding to 10 always leaves at least one trailing space, so 42 becomes "42" plus
		// eight spaces.
		int randomInt = (int) (Math.random() * 1000000000.0D);
		String strRandom = PaymentSession.padRight(randomInt + "", 10, " ");

		// 암호화 데이터 설정
		/*
		 * <난수> <전화번호> <이용사업자코드> <금액> <주민번호> <상품명> <주문번호> <아이디> <부가정보> <부가정보> <부가정보>
		 */
		String message = strRandom + PaymentConfig.phoneNumber + PaymentConfig.carrier
				+ PaymentConfig.amount + PaymentConfig.residentId + PaymentConfig.productName
				+ PaymentConfig.orderId + PaymentConfig.userId + PaymentConfig.extra1
				+ PaymentConfig.extra2 + PaymentConfig.extra3;
		String encrypted = Encryptor.encrypt(message, PaymentConfig.appId.getBytes());

		// 데이터 전송
		/*
		 * <전문종별> <가맹점키> <암호화 데이터>
		 */
		session.send(PaymentConfig.messagePrefix + "10", PaymentConfig.appId, encrypted);

		// 결제결과 수신
		ResponseReader reader = session.receive();
		session.close();
		String result = "";
		// Same reply layout as the auth requests; if reading throws, result stays "" and callers
		// treat that as failure.
		try {
			PaymentConfig.sessionId = reader.read(10);
			result = reader.read(4);
			PaymentConfig.resultMessage = reader.read(100);
			reader.read(16);
			reader.read(8);
			PaymentConfig.authKey = reader.read(15);
		} catch (Exception e) {
			/* do nothing */
		}
		return result;
	}

	/**
	 * Same as requestCardPayment but with suffix "20", and smsResidentId and smsFlag go between
	 * the amount and the product name. Type 2 sends flag "Y", type 3 sends "N".
	 */
	public final String requestSmsCardPayment() {
		session = new PaymentSession();
		session.connect(PaymentConfig.serverHost, PaymentConfig.serverPort);
		int randomInt = (int) (Math.random() * 1000000000.0D);
		String strRandom = PaymentSession.padRight(randomInt + "", 10, " ");

		// 암호화 데이터 설정
		/*
		 * <난수> <전화번호> <이용사업자코드> <금액> <주민번호> <SMS출력여부> <상품명> <주문번호> <아이디> <부가정보> <부가정보>
		 * <부가정보>
		 */
		String plain = strRandom + PaymentConfig.phoneNumber + PaymentConfig.carrier
				+ PaymentConfig.amount + PaymentConfig.smsResidentId + PaymentConfig.smsFlag
				+ PaymentConfig.productName + PaymentConfig.orderId + PaymentConfig.userId
				+ PaymentConfig.extra1 + PaymentConfig.extra2 + PaymentConfig.extra3;
		String message = Encryptor.encrypt(plain, PaymentConfig.appId.getBytes());

		// 데이터 전송
		/*
		 * <전문종별> <가맹점키> <암호화 데이터>
		 */
		session.send(PaymentConfig.messagePrefix + "20", PaymentConfig.appId, message);
		// The reply is read only after receive(), and the connection is closed before parsing, as
		// in the other requests.
		ResponseReader reader = session.receive();
		session.close();
		String result = "";
		try {
			PaymentConfig.sessionId = reader.read(10);
			result = reader.read(4);
			PaymentConfig.resultMessage = reader.read(100);
			reader.read(16);
			reader.read(8);
			PaymentConfig.authKey = reader.read(15);
		} catch (Exception e) {
			/* do nothing */
		}
		return result;
	}

	/**
	 * Prepares the state executePayment depends on: the context, the SMS_RECEIVED filter and a
	 * fresh PaymentReceiver. A subclass that overrides onCreate must call this first, or those
	 * fields stay null.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		intentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");

		smsReceiver = new PaymentReceiver();
		PaymentConfig.resultHandled = false;
	}
}
