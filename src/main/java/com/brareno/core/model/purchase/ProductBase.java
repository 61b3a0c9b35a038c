/*
 * Shared fields for AppProduct and GoogleExtraProduct: an id, a name, priceVat as a String, a
 * currency and two type Strings. Because the price is kept as text, any arithmetic means parsing
 * priceVat first. Being Serializable lets subclasses be stored or passed whole. ProductType pairs
 * each constant with a lowercase string, so comparisons should use productPayType rather than
 * name().
 */
package com.brareno.core.model.purchase;

import java.io.Serializable;

/**
 * A product as the catalog and the payment screens see it.
 */
public class ProductBase implements Serializable {
    private static final long serialVersionUID = 1L;
    private long productId;
    private String productName;
    private String priceVat;
    private String currency;
    private String useType;
    private String payType;

    /**
     * productPayType is the product type as the payment paths write it.
     */
    public enum ProductType {
        /**
         * For example, APP.productPayType is "app" while APP.name() is "APP".
         */
        APP("app"), VCASH("vcash");

        /**
         * It is public final and set once per constant in the constructor, so it cannot change at
         * runtime.
         */
        public final String productPayType;

        ProductType(String productPayType) {
            this.productPayType = productPayType;
        }
    }

    public long getProductId() {
        return productId;
    }

    public void setProductId(long productId) {
        this.productId = productId;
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

    public String getUseType() {
        return useType;
    }

    public void setUseType(String useType) {
        this.useType = useType;
    }

    public String getPayType() {
        return payType;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    @Override
    public String toString() {
        return "ProductBase [productId=" + productId + ", productName=" + productName + ", priceVat=" + priceVat + ", currency=" + currency + ", useType=" + useType + ", payType=" + payType + "]";
    }
}
