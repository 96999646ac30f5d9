package com.ixredex.app;

import android.app.Activity;

import java.util.Map;

/**
 * Store abstraction. Callers register products with add and learn of changes through ShopListener.
 */
public interface Shop {
	
	public void add(boolean inapp, String id, String title, String details, String price);

	boolean available();

	boolean available(String id);

	void addShopListener(ShopListener l);

	/**
	 * Returns the number of times the item was sold.
	 */
	int sold(String id);

	void removeShopListener(ShopListener l);

	/**
	 * Starts the purchase flow for an item.
	 */
	void sell(Activity activity, String id);
	
	/**
	 * Returns the products (e.g. with their price) keyed by product id,
	 * or null if they have not been loaded yet.
	 */
	Map<String, Product> getItems();

}
