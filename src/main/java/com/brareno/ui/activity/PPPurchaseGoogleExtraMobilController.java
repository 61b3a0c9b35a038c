/*
 * Opens the mobile billing web page in a WebView by posting a URL-encoded form. loadPage builds
 * the body from the access token and a second-service flag read from PPImpl params. App-mode
 * products also get the transaction id and an optional gameAuth. It then picks the mbill or mcash
 * path by product use type and the host and scheme from the configured target server.
 */
package com.brareno.ui.activity;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.PaymentRequestInfo;
import com.brareno.core.internal.request.RequestProcessor;
import com.brareno.core.internal.request.RequestScheme;
import com.brareno.ui.PPImpl;

import java.util.Map;

import org.apache.http.util.EncodingUtils;

class PPPurchaseGoogleExtraMobilController implements PayController {
	String token;
	PaymentRequestInfo paymentRequest;
	
	PPPurchaseGoogleExtraMobilController(String token, PaymentRequestInfo paymentRequest) {
		this.token = token;
		this.paymentRequest = paymentRequest;
	}
	
	@Override
	public void loadPage(final WebView webView) {
		// The flag becomes "true" only when params holds the exact string "true". A null map or a
		// missing key leaves it "false".
		final Map<String, Object> params = ((PPImpl)PPImpl.getInstance()).getParams();
		String isSecondService = "false";
		if(params != null) {
			String temp = (String)params.get("isSecondService");
			if(temp != null && temp.equals("true")) {
				isSecondService = "true";
			}
		}
		
		StringBuffer params_ = new StringBuffer();
		// App mode sends the tid and gameAuth. Virtual cash mode sends only the token, the
		// urlScheme and the flag.
		if(getPurchaseMode().equals("APP")) {
			// Uri.encode percent-encodes each value, so an & or = inside the token or tid cannot
			// split the form fields.
			params_.append("access_token=" + Uri.encode(PPCore.getInstance().getAccessToken()) + "&urlScheme=brareno&tid=" + Uri.encode(paymentRequest.getTransactionId()) + "&is_second_service=" + isSecondService);
			if(paymentRequest.getGameAuth() != null) {
				params_.append("&gameAuth=" + Uri.encode(paymentRequest.getGameAuth()));
			}
		} else {
			params_.append("access_token=" + Uri.encode(PPCore.getInstance().getAccessToken()) + "&urlScheme=brareno&is_second_service=" + isSecondService);
		}
		
		RequestProcessor.ApiHost host = RequestProcessor.ApiHost.getHostByApiServer(PPCore.getInstance().getConfig().targetServer);
		// A REAL_GLOBAL config posts to the same host as REAL.
		if(host == RequestProcessor.ApiHost.REAL_GLOBAL) host = RequestProcessor.ApiHost.REAL;
		
		// QA and TQ hosts use plain HTTP, and every other host uses HTTPS.
		RequestScheme scheme = host == RequestProcessor.ApiHost.QA || host == RequestProcessor.ApiHost.TQ ? RequestScheme.HTTP : RequestScheme.HTTPS;
		long appId = PPCore.getInstance().getConfig().appId;
		
		String paymentUrl;
		// For example, appId 100, product "p1" in app mode gives base +
		// "/mbill/100/product/p1/pay#home", and virtual cash mode gives
		// "/mcash/100/product/p1/pay#home".
		if( getPurchaseMode().equals("APP") )
			paymentUrl = host.getBaseUrl(scheme) + "/mbill/"+appId+"/product/"+paymentRequest.getProductId() + "/pay#home";
		else
			paymentUrl = host.getBaseUrl(scheme) + "/mcash/"+appId+"/product/"+paymentRequest.getProductId() + "/pay#home";
		// postUrl loads the page with a POST request whose body is the UTF-8 bytes of the form
		// string.
		webView.postUrl(paymentUrl, EncodingUtils.getBytes(params_.toString(), "utf-8"));
	}
	
	// Item use types are billed as app purchases, everything else as virtual cash.
	private String getPurchaseMode() {
		// A null or empty use type stays "VCASH". Matching is case-insensitive, so "consumable"
		// yields "APP".
		String purchaseMode = "VCASH";
		
		String useType = paymentRequest.getProduct().getUseType();
		if(TextUtils.isEmpty(useType) == false) {
			if(useType.equalsIgnoreCase("CONSUMABLE") ||  useType.equalsIgnoreCase("NONCONSUMABLE") || useType.equalsIgnoreCase("SUBSCRIPTION")) {
				purchaseMode = "APP";
			}
		}
		return purchaseMode;
	}
	
	private String buildPaymentUrl() {
		RequestProcessor.ApiHost host = RequestProcessor.ApiHost.getHostByApiServer(PPCore.getInstance().getConfig().targetServer);
		if(host == RequestProcessor.ApiHost.REAL_GLOBAL) host = RequestProcessor.ApiHost.REAL;
		
		RequestScheme scheme = host == RequestProcessor.ApiHost.QA || host == RequestProcessor.ApiHost.TQ ? RequestScheme.HTTP : RequestScheme.HTTPS;
		long appId = PPCore.getInstance().getConfig().appId;
		
		String paymentUrl;
		if( getPurchaseMode().equals("APP") )
			paymentUrl = host.getBaseUrl(scheme) + "/mbill/"+appId+"/product/"+paymentRequest.getProductId() + "/pay#home";
		else
			paymentUrl = host.getBaseUrl(scheme) + "/mcash/"+appId+"/product/"+paymentRequest.getProductId() + "/pay#home";
		
		return paymentUrl;
	}
}
