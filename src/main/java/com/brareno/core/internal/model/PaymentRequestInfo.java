/*
 * Holds the server's answer to a payment request and moves it through a Parcel by writing the
 * whole object as one JSON string and reading it back. Both directions go through Util.getGson(),
 * so the product, quota flags, result and fingerprint map travel in the same JSON. Reading builds
 * a fresh object, so the instance that comes out is never the one that was written.
 */
package com.brareno.core.internal.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.brareno.core.internal.util.Util;
import com.brareno.core.model.YN;
import com.brareno.core.model.purchase.ProductBase;
import java.util.Map;

/**
 * What the server prepared for a payment: the transaction, the product and the quotas.
 */
public class PaymentRequestInfo implements Parcelable {
    /**
     * Parcelled as its JSON form.
     */
    public static final Parcelable.Creator<PaymentRequestInfo> CREATOR = new Parcelable.Creator<PaymentRequestInfo>() {
        @Override
        public PaymentRequestInfo createFromParcel(Parcel in) {
            // Reads exactly the one string that writeToParcel wrote. Anything else written to the
            // same Parcel must be read back in the same order, or this reads the wrong value.
            return Util.getGson().fromJson(in.readString(), PaymentRequestInfo.class);
        }

        @Override
        public PaymentRequestInfo[] newArray(int size) {
            return new PaymentRequestInfo[size];
        }
    };

    private String transactionId;
    private String gameAuth;
    private long productId;
    private long toMemberId;
    private String appName;
    /**
     * Read back as the declared type ProductBase, because the JSON names no subclass.
     */
    private ProductBase product;
    private YN quotaApp;
    private YN quotaMember;
    private String result;
    private Map<String, String> paymentRequestFingerprint;

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getGameAuth() {
        return gameAuth;
    }

    public void setGameAuth(String gameAuth) {
        this.gameAuth = gameAuth;
    }

    public long getProductId() {
        return productId;
    }

    public void setProductId(long productId) {
        this.productId = productId;
    }

    public long getToMemberId() {
        return toMemberId;
    }

    public void setToMemeberId(long toMemberId) {
        this.toMemberId = toMemberId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public ProductBase getProduct() {
        return product;
    }

    public void setProduct(ProductBase product) {
        this.product = product;
    }

    public YN getQuotaApp() {
        return quotaApp;
    }

    public void setQuotaApp(YN quotaApp) {
        this.quotaApp = quotaApp;
    }

    public YN getQuotaMember() {
        return quotaMember;
    }

    public void setQuotaMember(YN quotaMember) {
        this.quotaMember = quotaMember;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public Map<String, String> getPaymentRequestFingerprint() {
        return paymentRequestFingerprint;
    }

    public void setPaymentRequestFingerprint(Map<String, String> paymentRequestFingerprint) {
        this.paymentRequestFingerprint = paymentRequestFingerprint;
    }

    @Override
    public int describeContents() {
        // Always 0, because only a string is written and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // flags are ignored, so the same JSON is written whatever the caller asks for.
        dest.writeString(Util.getGson().toJson(this));
    }

    @Override
    public String toString() {
        return "PaymentRequestInfo [transactionId=" + transactionId + ", gameAuth=" + gameAuth + ", productId=" + productId + ", toMemberId=" + toMemberId + ", appName=" + appName + ", product=" + product + ", quotaApp=" + quotaApp + ", quotaMember=" + quotaMember + ", result=" + result + ", paymentRequestFingerprint=" + paymentRequestFingerprint + "]";
    }
}
