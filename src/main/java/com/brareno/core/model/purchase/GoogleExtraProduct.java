/*
 * Adds only storeId to ProductBase; toString wraps the parent's output, so both sets of fields are
 * shown.
 */
package com.brareno.core.model.purchase;

/**
 * The product behind a Google Play in-app id.
 */
public class GoogleExtraProduct extends ProductBase {
    /**
     * Kept apart from ProductBase's value, since serialization checks each class on its own.
     */
    private static final long serialVersionUID = 1L;
    private String storeId;

    public String getStoreId() {
        return storeId;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    @Override
    public String toString() {
        return "GoogleExtraProduct [storeId=" + storeId + ", " + super.toString() + "]";
    }
}
