/*
 * Opens the paygate payment page in a WebView by posting the access token, the transaction id, a
 * lang code from the configured country and an optional gameAuth. The page path depends on whether
 * the product currency is KRW and on the purchase mode derived from the product use type.
 */
package com.brareno.ui.activity;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import com.brareno.core.PPConfig;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.PaymentRequestInfo;
import com.brareno.core.internal.request.RequestProcessor;
import com.brareno.core.internal.request.RequestScheme;

import org.apache.http.util.EncodingUtils;

public class PPPurchaseGoogleExtraPaygateController implements PayController {

	String token;
	PaymentRequestInfo paymentRequest;
	
	public PPPurchaseGoogleExtraPaygateController(String token, PaymentRequestInfo paymentRequest) {
		this.paymentRequest = paymentRequest;
		this.token = token;
	}

	/**
	 * JPN maps to "jp" and KOR maps to "kr". Any other country, including null, falls back to
	 * "us".
	 */
	private static String getCountryCode() {
		if(PPCore.getInstance().getConfig().targetCountry == PPConfig.Country.JPN){
			return "jp";
		} else if(PPCore.getInstance().getConfig().targetCountry == PPConfig.Country.KOR){
			return "kr";
		}
		return "us";
	}
	
	private String buildPaymentUrl() {
		RequestProcessor.ApiHost host = RequestProcessor.ApiHost.getHostByApiServer(PPCore.getInstance().getConfig().targetServer);
		// Unlike the mobile controller, REAL_GLOBAL is used as returned, without remapping. QA and
		// TQ use HTTP and every other host uses HTTPS.
		RequestScheme scheme = host == RequestProcessor.ApiHost.QA || host == RequestProcessor.ApiHost.TQ ? RequestScheme.HTTP : RequestScheme.HTTPS;
		
		String paymentUrl;
		// The currency check is exact and case-sensitive. For example, "KRW" in app mode for
		// product "p1" gives base + "/paygate/kr/app/p1/pay#home", while "USD" in virtual cash
		// mode gives "/paygate/vcash/p1/pay#home".
		if( paymentRequest.getProduct().getCurrency().equals("KRW") ) {
			if( getPurchaseMode().equalsIgnoreCase("APP") )
				paymentUrl = host.getBaseUrl(scheme) + "/paygate/kr/app/"+paymentRequest.getProductId() + "/pay#home";
			else
				paymentUrl = host.getBaseUrl(scheme) + "/paygate/kr/vcash/"+paymentRequest.getProductId() + "/pay#home";
		} else {
			if( getPurchaseMode().equalsIgnoreCase("APP") )
				paymentUrl = host.getBaseUrl(scheme) + "/paygate/app/"+paymentRequest.getProductId() + "/pay#home";
			else
				paymentUrl = host.getBaseUrl(scheme) + "/paygate/vcash/"+paymentRequest.getProductId() + "/pay#home";
		}
		return paymentUrl;
	}
	
	// Item use types are billed as app purchases, everything else as virtual cash.
	private String getPurchaseMode() {
		// A null or empty use type keeps the default "VCASH".
		String purchaseMode = "VCASH";
		
		String useType = paymentRequest.getProduct().getUseType();
		if(TextUtils.isEmpty(useType) == false) {
			if(useType.equalsIgnoreCase("CONSUMABLE") ||  useType.equalsIgnoreCase("NONCONSUMABLE") || useType.equalsIgnoreCase("SUBSCRIPTION")) {
				purchaseMode = "APP";
			} else {
				purchaseMode = "VCASH";
			}
		}
		return purchaseMode;
	}

	@Override
	public void loadPage(final WebView webView) {
		StringBuffer params = new StringBuffer();
		// Each value is percent-encoded so it stays within its own form field, and lang takes the
		// country code from getCountryCode.
		params.append("access_token="+Uri.encode(PPCore.getInstance().getAccessToken()) + "&tid="+Uri.encode(paymentRequest.getTransactionId()) + "&lang="+getCountryCode() );
		if(paymentRequest.getGameAuth() != null) {
			params.append("&gameAuth=" + Uri.encode(paymentRequest.getGameAuth()));
		}
		String paymentUrl = buildPaymentUrl();
		// The page is requested with a POST whose body is the UTF-8 encoding of the form string.
		webView.postUrl(paymentUrl, EncodingUtils.getBytes(params.toString(), "utf-8"));
	}

}
