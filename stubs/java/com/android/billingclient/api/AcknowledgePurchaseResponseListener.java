// Stand-in for Google Play Billing: receives the outcome of an acknowledgement.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
	void onAcknowledgePurchaseResponse(BillingResult result);
}
