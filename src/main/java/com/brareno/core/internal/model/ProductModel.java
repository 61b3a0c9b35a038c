/*
 * Describes a product that a receipt was checked for: a numeric productId next to the string
 * storeProductId, plus a type and a name. All fields have plain getters and setters, and the
 * strings are null until set.
 */
package com.brareno.core.internal.model;

/**
 * A product that a store receipt was verified for.
 */
public class ProductModel {
    private long productId;
    /**
     * A free string; nothing here limits which values it can take.
     */
    private String productType;
    private String storeProductId;
    private String productName;

    public long getProductId() {
        return productId;
    }

    public void setProductId(long productId) {
        this.productId = productId;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public String getStoreProductId() {
        return storeProductId;
    }

    public void setStoreProductId(String storeProductId) {
        this.storeProductId = storeProductId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    @Override
    public String toString() {
        return "ProductModel [productId=" + productId + ", productType=" + productType + ", storeProductId=" + storeProductId + ", productName=" + productName + "]";
    }
}
