/*
 * Payment page controller that builds a form body from the access token and purchase data. It then
 * posts the body in a WebView to an /mbill (in-app) or /mcash page on the API host for the
 * configured server. The body depends on the product type, and the second-service flag comes from
 * PPImpl's params. getPaymentUrl computes the same URL as loadPage without loading it.
 */
package com.brareno.ui.activity;

import static com.brareno.core.internal.request.RequestProcessor.ApiHost.QA;
import static com.brareno.core.internal.request.RequestProcessor.ApiHost.REAL;
import static com.brareno.core.internal.request.RequestProcessor.ApiHost.REAL_GLOBAL;
import static com.brareno.core.internal.request.RequestProcessor.ApiHost.TQ;

import android.net.Uri;
import android.webkit.WebView;

import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.PaymentRequestInfo;
import com.brareno.core.internal.request.RequestProcessor.ApiHost;
import com.brareno.core.internal.request.RequestScheme;
import com.brareno.core.model.purchase.ProductBase.ProductType;
import com.brareno.ui.PPImpl;

import java.util.Map;

import org.apache.http.util.EncodingUtils;

class MobiliancePayController implements PayController {

	ProductType productType;
	PaymentRequestInfo paymentRequestInfo;
	
	MobiliancePayController(ProductType productType, PaymentRequestInfo paymentRequestInfo) {
		this.productType = productType;
		this.paymentRequestInfo = paymentRequestInfo;
	}

	@Override
	public final void loadPage(WebView webView) {
		// isSecondService 가져오기 위한...
		Map<String, Object> params =  ((PPImpl)PPImpl.getInstance()).getParams();
		String is2ndtemp = null;
		boolean is2ndService = false;
        // Only the exact string "true" under isSecondService sets the flag. A missing params map,
        // a missing key or any other value leaves it false, and a non-String value would throw
        // ClassCastException.
        if (params != null && (is2ndtemp = (String)params.get("isSecondService")) != null) {
        	if (is2ndtemp.equals("true")) { 
        		is2ndService = true;
        	}
        }
        
		// create postData(for in-app, vcash)
		StringBuffer sb = new StringBuffer();
		switch (productType) {
		// In-app purchases send the transaction id and, when present, gameAuth; both values go
		// through Uri.encode.
		case APP:
			sb.append("access_token=" + Uri.encode(PPCore.getInstance().getAccessToken()) + 
					"&urlScheme=brareno&tid=" + Uri.encode(paymentRequestInfo.getTransactionId()) + 
					"&is_second_service=" + (is2ndService?"true":"false"));
			if(paymentRequestInfo.getGameAuth() != null) {
				sb.append("&gameAuth=" + Uri.encode(paymentRequestInfo.getGameAuth()));
			}
			break;
		case VCASH:
			sb.append("access_token=" + Uri.encode(PPCore.getInstance().getAccessToken()) + 
					"&urlScheme=brareno&is_second_service=" + (is2ndService?"true":"false"));
			// The recipient is sent only when its id is positive, so zero or negative ids are
			// omitted.
			if(paymentRequestInfo.getToMemberId()>0) {
				sb.append("&toMemberId=" + paymentRequestInfo.getToMemberId());
			}
			break;
		// Any other product type leaves the body empty, and loadPage then posts that empty body to
		// the /mcash URL.
		default:
			break;
		}

		// create post url
		ApiHost apiHost = ApiHost.getHostByApiServer(PPCore.getInstance().getConfig().targetServer);
		// REAL_GLOBAL is folded into REAL, so both post to the REAL host.
		if (apiHost == REAL_GLOBAL) {
			apiHost = REAL;
		}
		RequestScheme scheme;
		// QA and TQ use HTTP; every other host uses HTTPS.
		if(apiHost == QA || apiHost == TQ) {
			scheme = RequestScheme.HTTP;
		} else {
			scheme = RequestScheme.HTTPS;
		}
		
		long appId = PPCore.getInstance().getConfig().appId;
		
		if (productType == ProductType.APP) {
			// For example, appId 100 and product 7 give the base URL followed by
			// /mbill/100/product/7/pay#home.
			webView.postUrl(apiHost.getBaseUrl(scheme) + "/mbill/" + appId + "/product/" + paymentRequestInfo.getProductId() + "/pay#home", EncodingUtils.getBytes(sb.toString(), "utf-8"));
		}  else {
			webView.postUrl(apiHost.getBaseUrl(scheme) + "/mcash/" + appId + "/product/" + paymentRequestInfo.getProductId() + "/pay#home", EncodingUtils.getBytes(sb.toString(), "utf-8"));
		} 
	
	}
	
	private String getPaymentUrl() {
		
		ApiHost apiHost = ApiHost.getHostByApiServer(PPCore.getInstance().getConfig().targetServer);
		if (apiHost == REAL_GLOBAL) {
			apiHost = REAL;
		}
		RequestScheme scheme;
		if(apiHost == QA || apiHost == TQ) {
			scheme = RequestScheme.HTTP;
		} else {
			scheme = RequestScheme.HTTPS;
		}
		
		long appId = PPCore.getInstance().getConfig().appId;
		String url = "";
		if (productType == ProductType.APP) {
			url = apiHost.getBaseUrl(scheme) + "/mbill/" + appId + "/product/" + paymentRequestInfo.getProductId() + "/pay#home";
		}  else {
			url = apiHost.getBaseUrl(scheme) + "/mcash/" + appId + "/product/" + paymentRequestInfo.getProductId() + "/pay#home";
		} 
		
		return url;
	}

	
}
