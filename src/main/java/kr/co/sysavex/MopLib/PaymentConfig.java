/*
 * Holds process-wide mutable statics shared by every class here. The form watchers write the
 * resident-number fields, and PaymentRequestTask reads the payment fields. TimeoutTask reads and
 * writes the result fields and the SMS auth-number field. There is only one set of values, so a
 * new payment starts from whatever the previous one left.
 */
package kr.co.sysavex.MopLib;

/**
 * 결제 설정과 진행 중인 결제의 상태. Fields hold the fixed-width (byte-padded) values that go into
 * the messages to the carrier-billing server.
 */
final class PaymentConfig {
	private PaymentConfig() {
	}

	// 결제 서버
	static final String realServerHost = "mop.payment.example";
	static final String testServerHost = "test.payment.example";
	static int serverPort = 9010;
	/**
	 * serverHost starts on the test host, which matches testMode being true; PaymentRequestTask
	 * passes !testMode to the payment calls.
	 */
	static String serverHost = testServerHost;
	static boolean testMode = true;

	// 전문종별 앞부분 (뒤에 요청 종류 두 자리가 붙는다)
	static final String messagePrefix = "MP";

	// 결제 정보
	static String appId = "";
	static String phoneNumber = "";
	static String carrier = "";
	static String amount = "";
	static String productName = "";
	static String orderId = "";
	static String userId = "";
	static String extra1 = "";
	static String extra2 = "";
	static String extra3 = "";
	static String residentId = "";
	static String smsResidentId = "";
	static String smsFlag = "N";

	// 결제 결과
	static String sessionId = "";
	static String authKey = "";
	static String resultCode = "";
	static String resultMessage = "";
	/**
	 * Once this is true, the next TimeoutTask run ends polling. ErrorAlertClickListener and
	 * TimeoutTask set it.
	 */
	static boolean resultHandled = false;

	// SMS 로 받은 인증번호 (PaymentReceiver 가 채우고 TimeoutTask 가 쓴다)
	static String smsAuthNumber = "";
}
