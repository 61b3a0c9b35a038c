/*
 * Callback for the composite request from buildFullPaymentView. onSuccess reads the product,
 * purchasability, app and payment-info entries by the activity's key fields; when price and state
 * pass, it fills the status area and starts the $4$1 payment check. onError and every rejected
 * case show the message dialog, whose dismissal finishes the activity.
 */
package com.brareno.ui.activity;

import android.widget.TextView;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.internal.model.App;
import com.brareno.core.internal.request.dto.CompositeRespItem;
import com.brareno.core.model.purchase.AppProduct;
import com.brareno.core.model.purchase.VaProduct;
import com.brareno.ui.R;

import java.util.Map;

class PPPurchaseGoogleExtraMopActivity$4 extends ApiCallbackAdapter {
    final PPPurchaseGoogleExtraMopActivity activity;

    PPPurchaseGoogleExtraMopActivity$4(PPPurchaseGoogleExtraMopActivity activity) {
        super();
        this.activity = activity;
    }

    /**
     * The keys read here must match those that buildFullPaymentView added for the same
     * getProductUseType result, or get returns null.
     */
    private void applyProductInfo(Map<String, CompositeRespItem> respMap) {
        // In the virtual cash branch this stays true, so only app products can be rejected as
        // already owned.
        Boolean result = true;
        String currency;
        if ("APP".equals(activity.getProductUseType())) {
            activity.appProduct = (AppProduct) respMap.get(activity.productInfoKey).getResultObject();
            activity.price = activity.appProduct.getPriceVat();
            currency = activity.appProduct.getCurrency();
            activity.productName = activity.appProduct.getProductName();

            result = (Boolean) respMap.get(activity.nonconsumableKey).getResultObject();
        } else {// VCASH
            activity.vaProduct = (VaProduct) respMap.get(activity.vaProductInfoKey).getResultObject();
            activity.price = activity.vaProduct.getPriceVat();
            currency = activity.vaProduct.getCurrency();
            activity.productName = activity.vaProduct.getProductName();
        }

        // Keeps the integer part of the price, e.g. "1200.50" becomes "1200". A non-numeric price
        // makes parseInt throw.
        int pos = activity.price.indexOf('.');
        if (pos >= 0) {
            activity.price = activity.price.substring(0, pos);
        }

        int priceNumber = Integer.parseInt(activity.price);
        // Only KRW at 100 or more continues; for example a price of "99", or any other currency,
        // shows the rejection message.
        if (currency.compareToIgnoreCase("KRW") == 0 && priceNumber >= 100) {
            // A false value from the nonconsumable entry sets RESULT_GOOGLE_ALREADY, which finish
            // reports as "already".
            if (!(Boolean) result) {
                activity.resultCode = PPPurchaseGoogleExtraMopActivity.RESULT_GOOGLE_ALREADY;
                activity.showMessageDialog(activity.getString(R.string.fj));
            } else {
                activity.app = (App) respMap.get(activity.appInfoKey).getResultObject();
                respMap.get(activity.checkPaymentKey).getResultObject();

                // loadMopConfig guarantees a String but not a non-empty one, so an empty id is
                // caught here.
                if ((activity.mopAppId == null || activity.mopAppId.length() == 0)) {

                    String missingMopAppId = String.format(activity.getString(R.string.dz), activity.app.getAppTitle());
                    activity.showMessageDialog(missingMopAppId);
                    return;
                }

                // The status shows the product name above the price, followed by the suffix in the
                // format string.
                String purchaseDesc = String.format("%1$s\n%2$s원", activity.productName, activity.price);
                activity.setStatusText(purchaseDesc);
                ((TextView) activity.findViewById(R.id.bX))
                        .setText(PPPurchaseGoogleExtraMopActivity.formatPhoneNumber(activity.phoneNumber));

                // The payment check runs on its own thread; its result comes back through $4$1$1.
                new Thread(new PPPurchaseGoogleExtraMopActivity$4$1(this)).start();
            }
        } else {
            String msg = activity.getString(R.string.dA);
            activity.showMessageDialog(msg);
        }
    }

    @Override
    public void onError(Throwable e) {
        // Clears loading and busy before the message dialog, whose dismissal finishes the
        // activity.
        activity.dismissDialog(activity.loadingDialogId);
        activity.busy = false;

        activity.showMessageDialog(activity.getString(R.string.fi));
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onSuccess(Object result) {
        Map<String, CompositeRespItem> respMap = (Map<String, CompositeRespItem>) result;
        applyProductInfo(respMap);
    }
}
