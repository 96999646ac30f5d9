/*
 * Callback through which a Shop announces that its data was refreshed.
 */
package com.ixredex.app;

public interface ShopListener {

	public void shopRefresh(Shop shop);
	
}
