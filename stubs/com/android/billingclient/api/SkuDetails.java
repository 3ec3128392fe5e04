package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play Billing's SkuDetails, which cannot be had here: a product's store
 * listing read from its JSON.
 */
public class SkuDetails {
	private final String originalJson;
	private final JSONObject parsedJson;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		this.originalJson = jsonSkuDetails;
		this.parsedJson = new JSONObject(jsonSkuDetails);
	}

	public String getSku() {
		return parsedJson.optString("productId");
	}

	public String getTitle() {
		return parsedJson.optString("title");
	}

	public long getPriceAmountMicros() {
		return parsedJson.optLong("price_amount_micros");
	}

	public String getPriceCurrencyCode() {
		return parsedJson.optString("price_currency_code");
	}
}
