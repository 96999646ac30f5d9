// Stand-in for Google Play Billing: the outcome of a billing call, as a response code.
package com.android.billingclient.api;

public final class BillingResult {

	private final int responseCode;

	/**
	 * Holds only the code; Play Billing's result also carries a debug message.
	 */
	BillingResult(final int responseCode) {
		this.responseCode = responseCode;
	}

	public int getResponseCode() {
		return responseCode;
	}

	@Override
	public String toString() {
		return "BillingResult " + responseCode;
	}
}
