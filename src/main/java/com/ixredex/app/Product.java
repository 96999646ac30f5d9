/*
 * Wraps the billing library's ProductDetails so the shop can hand products out by id and read
 * their one-time price. getProducts builds that map from a query result, and the kept details are
 * what a purchase needs again.
 */
package com.ixredex.app;

import com.android.billingclient.api.ProductDetails;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A product as the store offers it, wrapping the store's details.
 */
public final class Product {

	/**
	 * What the store told about the product; it is needed again to sell it.
	 */
	final ProductDetails details;

	private Product(final ProductDetails details) {
		this.details = details;
	}

	/**
	 * Wraps the store's details, keyed by product id, in the order given.
	 */
	static Map<String, Product> getProducts(final List<ProductDetails> list) {
		final Map<String, Product> products = new LinkedHashMap<String, Product>();
		// An empty list gives an empty map; a repeated id replaces the earlier product but keeps
		// its place in the order.
		for (final ProductDetails d : list)
			products.put(d.getProductId(), new Product(d));
		return products;
	}

	/**
	 * @return The price as the store formats it, e.g. "1,99 €", or null if it has none for a
	 *         one-time purchase.
	 */
	public String getPrice() {
		final ProductDetails.OneTimePurchaseOfferDetails offer = details.getOneTimePurchaseOfferDetails();
		// A product without a one-time offer, such as a subscription, has no such details, hence
		// null.
		return offer != null ? offer.getFormattedPrice() : null;
	}
}
