/*
 * Payment page controller that form-encodes the payment request fingerprint and posts it to a
 * billing page in a WebView. getBaseUrl picks HTTP for the QA target server and HTTPS otherwise.
 */
package com.brareno.ui.activity;

import static com.brareno.core.LogLevel.DEBUG;

import android.util.Log;
import android.webkit.WebView;

import com.brareno.core.PPConfig.ApiServer;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.PaymentRequestInfo;
import com.brareno.core.internal.request.RequestScheme;
import com.brareno.core.model.purchase.ProductBase.ProductType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map.Entry;

import org.apache.http.HttpHost;
import org.apache.http.util.EncodingUtils;

class CyberpayController implements PayController {

	ProductType productType;
	PaymentRequestInfo paymentRequestInfo;

	private CyberpayController(ProductType productType, PaymentRequestInfo paymentRequestInfo) {
		this.productType = productType;
		this.paymentRequestInfo = paymentRequestInfo;
	}

	@Override
	public final void loadPage(WebView webView) {
		String url = getBaseUrl();
		
		// create postData
		StringBuilder sb = new StringBuilder();
		// Each entry becomes key=urlencoded-value&. Keys are not encoded, and an entry whose value
		// fails to encode is logged and left out.
		for (Entry<String, String> entry : paymentRequestInfo.getPaymentRequestFingerprint().entrySet()) {
			try {
				sb.append(entry.getKey() + "=")
				  .append(URLEncoder.encode(entry.getValue(), "utf-8"))
				  .append("&");
			} catch (UnsupportedEncodingException e) {
				Log.w("pplus", "encoding error:" + entry.getValue());
			}
		}
		// Drops the trailing &. The fingerprint needs at least one entry, since an empty builder
		// would make deleteCharAt(-1) throw.
		sb.deleteCharAt(sb.length() - 1);
		
		if(PPCore.isLoggable(DEBUG)) {
			Log.d("pplus_temp", "postdata:" + sb);
			Log.d("pplus_temp", "url:" + url);
		}
		webView.postUrl(url, EncodingUtils.getBytes(sb.toString(), "utf-8"));
	}
	
	private static String getBaseUrl() {
		RequestScheme scheme;
		if(PPCore.getInstance().getConfig().targetServer == ApiServer.QA) {
			scheme = RequestScheme.HTTP;
		} else {
			scheme = RequestScheme.HTTPS;
		}
		// The page path is passed as the host name, so the result is the lower-case scheme, "://"
		// and that string, with no port in the URL.
		HttpHost host = new HttpHost("billqa.pay.example/m/rds.page", scheme.port, scheme.name());
		return scheme.name().toLowerCase() + "://" + host.getHostName();
	}
}
