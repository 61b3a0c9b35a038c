/*
 * Opens a paygate payment page by POSTing form parameters to a URL built from the configured API
 * host. The parameters depend on the product type: APP sends the access token, transaction id,
 * language and optional gameAuth, while VCASH sends the access token, language and optional
 * toMemberId. Product type and payment info are fixed at construction.
 */
package com.brareno.ui.activity;

import android.net.Uri;
import android.webkit.WebView;

import com.brareno.core.PPConfig;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.PaymentRequestInfo;
import com.brareno.core.internal.request.RequestProcessor;
import com.brareno.core.internal.request.RequestScheme;
import com.brareno.core.model.purchase.ProductBase;

import org.apache.http.util.EncodingUtils;

public class PaygateController implements PayController {
    ProductBase.ProductType productType;
    PaymentRequestInfo paymentInfo;

    public PaygateController(ProductBase.ProductType type, PaymentRequestInfo paymentInfo) {
        this.productType = type;
        this.paymentInfo = paymentInfo;
    }

    @Override
    public final void loadPage(WebView webView) {
        StringBuffer params = new StringBuffer();


        // Token, transaction id and gameAuth are escaped with Uri.encode, while the language code
        // and member id are appended as they are. Any other product type leaves the body empty.
        switch (productType) {
        case APP:
            params.append("access_token=" + Uri.encode(PPCore.getInstance().getAccessToken()) + "&tid=" + Uri.encode(paymentInfo.getTransactionId()) + "&lang=" + getLanguageCode());
            if (paymentInfo.getGameAuth() != null) {
                params.append("&gameAuth=" + Uri.encode(paymentInfo.getGameAuth()));
            }
            break;
        case VCASH:
            params.append("access_token=" + Uri.encode(PPCore.getInstance().getAccessToken()) + "&lang=" + getLanguageCode());
            // Only a positive member id is sent; zero or a negative value is omitted.
            if (paymentInfo.getToMemberId() > 0) {
                params.append("&toMemberId=" + paymentInfo.getToMemberId());
            }
            break;
        }

        RequestProcessor.ApiHost apiHost = RequestProcessor.ApiHost.getHostByApiServer(PPCore.getInstance().getConfig().targetServer);

        // QA and TQ hosts are reached over HTTP; every other host uses HTTPS.
        RequestScheme protocol = (apiHost == RequestProcessor.ApiHost.QA || apiHost == RequestProcessor.ApiHost.TQ) ? RequestScheme.HTTP : RequestScheme.HTTPS;


        // The URL takes the form base + "/paygate/" + pay type + "/" + product id + "/pay#home",
        // and the "#home" fragment is passed to the WebView unchanged.
        String url = (productType == ProductBase.ProductType.APP)
            ? (apiHost.getBaseUrl(protocol) + "/paygate/" + productType.productPayType + "/" + paymentInfo.getProductId() + "/pay#home")
            : (apiHost.getBaseUrl(protocol) + "/paygate/" + productType.productPayType + "/" + paymentInfo.getProductId() + "/pay#home");

        // The parameter string is sent as the UTF-8 body of a POST.
        webView.postUrl(url, EncodingUtils.getBytes(params.toString(), "utf-8"));
    }

    /**
     * Returns "jp" only for the JPN target country and "us" otherwise.
     */
    private static String getLanguageCode() {
        return PPCore.getInstance().getConfig().targetCountry == PPConfig.Country.JPN ? "jp" : "us";
    }

    private String buildPayUrl() {
        RequestProcessor.ApiHost apiHost = RequestProcessor.ApiHost.getHostByApiServer(PPCore.getInstance().getConfig().targetServer);

        RequestScheme protocol = (apiHost == RequestProcessor.ApiHost.QA || apiHost == RequestProcessor.ApiHost.TQ) ? RequestScheme.HTTP : RequestScheme.HTTPS;


        String url = (productType == ProductBase.ProductType.APP)
            ? (apiHost.getBaseUrl(protocol) + "/paygate/" + productType.productPayType + "/" + paymentInfo.getProductId() + "/pay#home")
            : (apiHost.getBaseUrl(protocol) + "/paygate/" + productType.productPayType + "/" + paymentInfo.getProductId() + "/pay#home");

        return url;
    }

}
