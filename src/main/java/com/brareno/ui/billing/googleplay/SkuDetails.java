/*
 * Wraps one item's details, read once from a JSON string in the constructor. Malformed JSON throws
 * JSONException there. The raw text is kept so that toString can show it unchanged.
 */
package com.brareno.ui.billing.googleplay;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
	String itemType;
    String json;

    String productId;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
    	this.itemType = itemType;
    	json = jsonSkuDetails;
    	JSONObject o = new JSONObject(json);
    	// optString gives an empty string for an absent key, so these fields are never null, even
    	// when the JSON lacks them.
    	productId = o.optString("productId");
    	type = o.optString("type");
    	price = o.optString("price");
    	title = o.optString("title");
    	description = o.optString("description");
    }

	private String getType() {
		return type;
	}

	private String getPrice() {
		return price;
	}

	private String getTitle() {
		return title;
	}

	private String getDescription() {
		return description;
	}

	/**
	 * Variant for callers that have only the JSON; it fixes itemType to "inapp".
	 */
	private SkuDetails(String jsonSkuDetails) throws JSONException {
    	this("inapp", jsonSkuDetails);
    }


	public final String getProductId() {
		return productId;
	}
    
    String type;
    String price;
    String title;
    String description;


    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
