// Stand-in for Google Play Billing: one purchase, read from its JSON (orderId, packageName, productId or productIds, purchaseState, purchaseToken, quantity, acknowledged).
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class Purchase {

	public static final class PurchaseState {
		public static final int UNSPECIFIED_STATE = 0;
		public static final int PURCHASED = 1;
		public static final int PENDING = 2;

		private PurchaseState() {
		}
	}

	private final String originalJson;
	private final String signature;
	private final JSONObject json;

	/**
	 * Only a test makes one (see BillingClient.setNextPurchaseForTest). In the JSON, purchaseState
	 * 0 (the default) means purchased and 4 pending; quantity defaults to 1.
	 */
	public Purchase(final String originalJson, final String signature) throws JSONException {
		this.originalJson = originalJson;
		this.signature = signature;
		this.json = new JSONObject(originalJson);
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}

	public String getOrderId() {
		return json.has("orderId") ? json.optString("orderId") : null;
	}

	public String getPackageName() {
		return json.optString("packageName");
	}

	public List<String> getProducts() {
		final List<String> products = new ArrayList<String>();
		final JSONArray ids = json.optJSONArray("productIds");
		if (ids != null) {
			for (int i = 0; i < ids.length(); i++) {
				products.add(ids.optString(i));
			}
		} else if (json.has("productId")) {
			products.add(json.optString("productId"));
		}
		return products;
	}

	/**
	 * Values other than 0 and 4 give UNSPECIFIED_STATE here, whereas Play Billing's Purchase
	 * reports every value except 4 as PURCHASED.
	 */
	public int getPurchaseState() {
		switch (json.optInt("purchaseState", 0)) {
			case 0:
				return PurchaseState.PURCHASED;
			case 4:
				return PurchaseState.PENDING;
			default:
				return PurchaseState.UNSPECIFIED_STATE;
		}
	}

	public int getQuantity() {
		return json.optInt("quantity", 1);
	}

	public boolean isAcknowledged() {
		return json.optBoolean("acknowledged", false);
	}

	public String getPurchaseToken() {
		return json.optString("purchaseToken");
	}

	@Override
	public String toString() {
		return "Purchase " + originalJson;
	}
}
