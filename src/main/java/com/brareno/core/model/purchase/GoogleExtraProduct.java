package com.brareno.core.model.purchase;

/**
 * The product behind a Google Play in-app id.
 */
public class GoogleExtraProduct {
    private long productId;
    private String storeId;
    private String productName;
    private String priceVat;
    private String currency;

    public long getProductId() {
        return productId;
    }

    public void setProductId(long productId) {
        this.productId = productId;
    }

    public String getStoreId() {
        return storeId;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getPriceVat() {
        return priceVat;
    }

    public void setPriceVat(String priceVat) {
        this.priceVat = priceVat;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    @Override
    public String toString() {
        return "GoogleExtraProduct [productId=" + productId + ", storeId=" + storeId + ", productName=" + productName + ", priceVat=" + priceVat + ", currency=" + currency + "]";
    }
}
