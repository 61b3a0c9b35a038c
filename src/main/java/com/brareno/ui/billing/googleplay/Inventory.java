/*
 * Collects owned purchases keyed by product id; package code fills it through addPurchase, and
 * callers read one product or all of them.
 */
package com.brareno.ui.billing.googleplay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The items the user owns, as returned by the billing service.
 */
public class Inventory {
	Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

	Inventory() {
	}

	/** The owned purchase of sku, or null when it is not owned. */
	public Purchase getPurchase(String sku) {
		return purchaseMap.get(sku);
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(purchaseMap.values());
	}

	void addPurchase(Purchase p) {
		// A later purchase with the same product id replaces the earlier one.
		purchaseMap.put(p.getInappId(), p);
	}
}
