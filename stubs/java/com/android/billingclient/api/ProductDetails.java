// Stand-in for Google Play Billing: the store's details of one product, taken from a small table of this game's products.
package com.android.billingclient.api;

public final class ProductDetails {

	/** Product id, name, description and price of the products the store stand-in sells. */
	private static final String[][] TABLE = {
		{"23100117", "Full version", "All levels, the tutor and no ads.", "€4.99"},
		{"23100118", "Ad removal", "Play without ads.", "€1.99"},
		{"23100119", "Expert level", "The strongest computer player.", "€2.99"},
		{"23100120", "Tutor", "Hints on every move.", "€2.99"},
	};

	private static final String APP = " (Backgammon Gold)";

	private final String productId;
	private final String name;
	private final String description;
	private final OneTimePurchaseOfferDetails offer;

	private ProductDetails(final String productId, final String name, final String description, final String price) {
		this.productId = productId;
		this.name = name;
		this.description = description;
		this.offer = new OneTimePurchaseOfferDetails(price);
	}

	/** The details the stand-in holds for a product id; null for an id the store does not sell, which Play leaves out of its answer. */
	static ProductDetails of(final String productId) {
		for (final String[] row : TABLE) {
			if (row[0].equals(productId)) {
				return new ProductDetails(productId, row[1], row[2], row[3]);
			}
		}
		return null;
	}

	public String getProductId() {
		return productId;
	}

	/** The name followed by the app's name, as the store shows it. */
	public String getTitle() {
		return name + APP;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
		return offer;
	}

	@Override
	public String toString() {
		return "ProductDetails " + productId + " " + name + " " + offer.getFormattedPrice();
	}

	public static final class OneTimePurchaseOfferDetails {

		private final String formattedPrice;

		private OneTimePurchaseOfferDetails(final String formattedPrice) {
			this.formattedPrice = formattedPrice;
		}

		/**
		 * A fixed string from the table, whatever the device's locale; Play formats the price for
		 * the user's currency.
		 */
		public String getFormattedPrice() {
			return formattedPrice;
		}
	}
}
