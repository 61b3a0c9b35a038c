/*
 * Parses one purchase's json into fields, and keeps the exact json string and its signature for
 * later checking; the item type comes from the caller, not from the json.
 */
package com.brareno.ui.billing.googleplay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase as the billing service reports it. The signed data is the service's json
 * string, kept as received, since the server verifies it together with its signature.
 */
public class Purchase {
	String itemType;
	String orderId;
	String packageName;
	String sku;
	long purchaseTime;
	int purchaseState;
	String developerPayload;
	String token;
	String originalJson;
	String signature;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		this.itemType = itemType;
		this.originalJson = jsonPurchaseInfo;
		// Throws JSONException when the string is not a json object; a missing key gives an empty
		// string or zero, not an error.
		JSONObject o = new JSONObject(originalJson);
		orderId = o.optString("orderId");
		packageName = o.optString("packageName");
		sku = o.optString("productId");
		purchaseTime = o.optLong("purchaseTime");
		purchaseState = o.optInt("purchaseState");
		developerPayload = o.optString("developerPayload");
		// Uses "token" when present, otherwise "purchaseToken", otherwise an empty string.
		token = o.optString("token", o.optString("purchaseToken"));
		this.signature = signature;
	}

	/** The store's order id of this purchase. */
	public String getTransactionId() {
		return orderId;
	}

	/**
	 * The product id, read from "productId"; Inventory keys purchases by it.
	 */
	public String getInappId() {
		return sku;
	}

	public long getPurchaseTime() {
		return purchaseTime;
	}

	public String getPurchaseToken() {
		return token;
	}

	public String getSignedData() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}

	@Override
	public String toString() {
		return "PurchaseInfo(type:" + itemType + "):" + originalJson;
	}
}
