// Stands for the Google Play billing service: it answers unpaid (nothing owned, no order completes) until the caller's own confirm() completes an order.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class InAppBillingStandIn extends IInAppBillingService.Stub {
    public static final String ACTION_CHECKOUT = "com.android.vending.billing.PURCHASE";

    private final Context context;
    /** Orders waiting at the checkout, by sku. */
    private final Map<String, JSONObject> pending = new LinkedHashMap<String, JSONObject>();
    /** Owned items, by sku: the purchase data json. */
    private final Map<String, String> owned = new LinkedHashMap<String, String>();
    private int orderCount;

    public InAppBillingStandIn(Context context) {
        this.context = context;
    }

    @Override
    public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only inapp at version 3 or above gives 0, and subs gives 3 here; Google Play's v3
        // service answers 0 for subscriptions where the device supports them.
        return (apiVersion >= 3 && "inapp".equals(type)) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle reply = new Bundle();
        if (!"inapp".equals(type)) {
            reply.putInt("RESPONSE_CODE", 3);
            return reply;
        }
        if (owned.containsKey(sku)) {
            reply.putInt("RESPONSE_CODE", 7);
            return reply;
        }
        try {
            JSONObject order = new JSONObject();
            order.put("orderId", "GPA.0000-" + (++orderCount) + "-" + System.currentTimeMillis());
            order.put("packageName", packageName);
            order.put("productId", sku);
            order.put("developerPayload", developerPayload == null ? "" : developerPayload);
            pending.put(sku, order);
        } catch (JSONException e) {
            reply.putInt("RESPONSE_CODE", 6);
            return reply;
        }
        Intent checkout = new Intent(ACTION_CHECKOUT).setPackage("com.android.vending").putExtra("sku", sku);
        reply.putInt("RESPONSE_CODE", 0);
        reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, orderCount, checkout, PendingIntent.FLAG_IMMUTABLE));
        return reply;
    }

    /**
     * The buyer's confirmation at the checkout: the pending order for sku becomes owned, and the
     * checkout's result data is returned. Null when no order for sku is pending.
     */
    public synchronized Intent confirm(String sku) {
        JSONObject order = pending.remove(sku);
        if (order == null) {
            return null;
        }
        try {
            long now = System.currentTimeMillis();
            order.put("purchaseTime", now);
            order.put("purchaseState", 0);
            order.put("purchaseToken", "token." + order.getString("orderId") + "." + now);
        } catch (JSONException e) {
            return null;
        }
        String data = order.toString();
        owned.put(sku, data);
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", sign(data));
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // Every owned item returns in one reply, whatever the type, and continuationToken is
        // ignored; Google Play lists only the asked type and pages long lists with
        // INAPP_CONTINUATION_TOKEN.
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (Map.Entry<String, String> e : owned.entrySet()) {
            skus.add(e.getKey());
            data.add(e.getValue());
            signatures.add(sign(e.getValue()));
        }
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", 0);
        reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return reply;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String> e : owned.entrySet()) {
            if (purchaseToken != null && purchaseToken.equals(tokenOf(e.getValue()))) {
                owned.remove(e.getKey());
                return 0;
            }
        }
        return 8;
    }

    private static String tokenOf(String data) {
        try {
            return new JSONObject(data).optString("purchaseToken");
        } catch (JSONException e) {
            return null;
        }
    }

    /** The store's key pair, new in each run: its private half signs, servers check with storeKey(). */
    private static final KeyPair KEYS = newKeys();

    private static KeyPair newKeys() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            return g.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The store's public key, as the developer console hands it to the app's server. */
    public static PublicKey storeKey() {
        return KEYS.getPublic();
    }

    /** The store's signature of the purchase data: SHA1withRSA with the store's key, Base64-encoded. */
    public static String sign(String signedData) {
        try {
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initSign(KEYS.getPrivate());
            s.update(signedData.getBytes("UTF-8"));
            return Base64.encodeToString(s.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }
}
