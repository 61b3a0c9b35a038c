/*
 * Adds a store product id and a life type to ProductBase, and can build itself from a payment
 * result map.
 */
package com.brareno.core.model.purchase;

import com.brareno.core.internal.util.Util;
import java.util.HashMap;

/**
 * An item bought with money.
 */
public class AppProduct extends ProductBase {
    private String storeProductId;
    private ProductLifeType lifeType;

    /**
     * The product that a payment result (snake_case keys) describes.
     */
    public static AppProduct generateFromMap(HashMap<String, String> map) {
        // Round-trips through a Gson JSON tree, so String values are turned into the long
        // productId and the enum lifeType. Keys with no matching field are ignored, and missing
        // keys leave defaults of 0 or null.
        return Util.getGson().fromJson(Util.getGson().toJsonTree(map), AppProduct.class);
    }

    public String getStoreProductId() {
        return storeProductId;
    }

    public void setStoreProductId(String storeProductId) {
        this.storeProductId = storeProductId;
    }

    public ProductLifeType getLifeType() {
        return lifeType;
    }

    public void setLifeType(ProductLifeType lifeType) {
        this.lifeType = lifeType;
    }

    @Override
    public String toString() {
        return "AppProduct [storeProductId=" + storeProductId + ", lifeType=" + lifeType + "]";
    }
}
