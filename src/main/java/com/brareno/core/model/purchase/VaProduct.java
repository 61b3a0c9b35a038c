/*
 * Holds one vcash product for an account: the owning account id and the vcash amount, on top of
 * the fields it inherits from ProductBase. generateFromMap builds an instance from a map of string
 * values taken from a payment result.
 */
package com.brareno.core.model.purchase;

import com.brareno.core.internal.util.Util;
import java.util.HashMap;

/**
 * An item of virtual currency (vcash).
 */
public class VaProduct extends ProductBase {
    private long accountId;
    private long vcashAmount;

    /**
     * The product that a payment result (snake_case keys) describes.
     */
    public static VaProduct generateFromMap(HashMap<String, String> map) {
        // The map goes to a JSON tree first and is then bound to VaProduct by the shared Gson, so
        // string values are converted into the long fields. Keys that match no field of VaProduct
        // or ProductBase are skipped, and fields with no key keep their defaults.
        return Util.getGson().fromJson(Util.getGson().toJsonTree(map), VaProduct.class);
    }

    public long getAccountId() {
        return accountId;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public long getVcashAmount() {
        return vcashAmount;
    }

    public void setVcashAmount(long vcashAmount) {
        this.vcashAmount = vcashAmount;
    }

    @Override
    public String toString() {
        return "VaProduct [accountId=" + accountId + ", vcashAmount=" + vcashAmount + "]";
    }
}
