// Stand-in for Google Play Billing: receives the details of the queried products.
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
	void onProductDetailsResponse(BillingResult result, List<ProductDetails> productDetails);
}
