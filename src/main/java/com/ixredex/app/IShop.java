/*
 * Keeps a local record of in-app purchases made through the Play Billing library and serves it
 * through the Shop interface. The constructor restores the record from the private file .b and
 * then connects the BillingClient. A successful setup queries owned purchases, and that callback
 * rebuilds soldItems, saves it and asks for product details for every id registered through add.
 * The details callback fills products and posts shopRefresh to each listener, while
 * onPurchasesUpdated merges new purchases into the same map. soldItems stays null until a restore
 * or a successful purchase query, and available and sell depend on that.
 */
package com.ixredex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class IShop implements Shop, BillingClientStateListener, PurchasesResponseListener, ProductDetailsResponseListener, PurchasesUpdatedListener {
	/**
	 * First string of the saved file; loadInternal rejects any file that does not start with it,
	 * which sends the constructor to the legacy reader.
	 */
	private static final String HEADER = "googleshop";
	
	private static final String TAG = "GoogleShop";
	
	private final Application app;
	private final BillingClient billingClient;
	/**
	 * Passed to app.verify with each purchase's original JSON and signature; a purchase that fails
	 * the check is never counted.
	 */
	private final byte[] publisherKey;
	
	/**
	 * Maps a product id to the set of order ids counted as bought for it; null means nothing is
	 * known yet, so available() is false and sell does nothing.
	 */
	private Map<String,Collection<String>> soldItems = null;
	/**
	 * Filled from the product-details response and null until then; sell takes the ProductDetails
	 * for the chosen id from here.
	 */
	private Map<String, Product> products;
	
	private Map<String,String> licenses = new HashMap<String,String>();
	
	/**
	 * Product ids registered through add, kept free of duplicates; these are exactly the ids the
	 * product-details query asks for.
	 */
	private ArrayList<String> ids = new ArrayList<String>();
	
	IShop(Application app, Object key, byte[] publisherKey) {
		this.app = app;
		this.billingClient = BillingClient.newBuilder(app).enablePendingPurchases().setListener(this).build();
		this.publisherKey = publisherKey;
		
		// The file is read through app.unlock first and, if that throws, through app.unlockLegacy.
		try {
			loadInternal(new DataInputStream(app.unlock(app.openFileInput(".b"))));
		} catch (Exception e) {
			// Try old file format.
			try {
				loadInternal(new DataInputStream(app.unlockLegacy(app.openFileInput(".b"))));
			} catch (Exception e2) {
				Log.i(TAG, "Could not restore.", e2);
				// When neither reader succeeds the file is moved aside to .ba, so the next start
				// does not trip over it again and soldItems stays null.
				File f = app.getFileStreamPath(".b");
				f.renameTo(app.getFileStreamPath(".ba"));
			}
		}	
		// The restored map answers sold() until the purchase query that follows a successful
		// connection replaces it.
		start();
	}
	
	@Override
	public void add(boolean inapp, String id, String price, String title, String desc) {
		if (!ids.contains(id)) {
			ids.add(id);
		}
	}
	
	@Override
	public boolean available() {
		return soldItems != null;
	}
	
	@Override
	public boolean available(String id) {
		return soldItems != null;
	}

	@Override
	public int sold(final String id) {
		if (soldItems != null) {
			final Collection<String> c = soldItems.get(id);
			if (c != null)
				return c.size();
		}
		return 0;
	}
	
	@Override
	public void sell(Activity activity, final String id) {
		// Requires that products was loaded and holds the id; requireNonNull throws on a null id.
		if (soldItems == null)
			return;
		billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setProductDetailsParamsList(
				Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(
							products.get(Objects.requireNonNull(id)).details
						).build())).build());
	}

	@Override
	public Map<String, Product> getItems() {
		return products;
	}

	/***********************************************************************/
	
	@Override
	public void onQueryPurchasesResponse(@NonNull final BillingResult result, final List<Purchase> billingPurchases) {
		// A failed query leaves the previous soldItems and licenses as they were.
		if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) return;

		final String pkg = app.getPackageName();
		
		// Rebuilt from scratch, so a purchase the service no longer reports drops out of the
		// count.
		soldItems = new HashMap<String,Collection<String>>();
		licenses.clear();
		
		for (final Purchase purchase : billingPurchases) {
			{
				final List<String> skuarr = purchase.getProducts();
				for (int i = skuarr.size(); i-- > 0;) {
					final String sku = skuarr.get(i);
					
					// A purchase whose signature does not verify, or that belongs to another
					// package, ends the callback before anything is saved or product details are
					// requested.
					if (!app.verify(publisherKey, purchase.getOriginalJson(), purchase.getSignature()))
						return;

					if (!purchase.getPackageName().equals(pkg))
						return;
					
					Collection<String> items = soldItems.get(sku);
					if (items == null) {
						items = new HashSet<String>(1);
						soldItems.put(sku, items);
					}
					String orderId = purchase.getOrderId();
					// Purchases without an order id share one placeholder entry, so they count
					// once per product.
					if (orderId == null)
						orderId = "";
					// Only a completed purchase of quantity one is counted; any other state, such
					// as pending, removes that order id from the set.
					if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && purchase.getQuantity() == 1) {
						if (!items.contains(orderId)) {
							items.add(orderId);

							// Purchases must be acknowledged through the billing library; the
							// result of the call is ignored.
							if (!purchase.isAcknowledged()) {
								AcknowledgePurchaseParams acknowledgePurchaseParams =
										AcknowledgePurchaseParams.newBuilder()
												.setPurchaseToken(purchase.getPurchaseToken())
												.build();
								billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> { });
							}

							if (licenses.put(sku, purchase.getPurchaseToken()) != null)
								return;
						}
					} else
						items.remove(orderId);
				}
			}
		}

		try {
			saveInternal();
		} catch (IOException e) {
			Log.w(TAG, "Could not save.", e);
		}

		// Product details are requested only after purchases are processed, so listeners are
		// notified once both are loaded.
		final List<QueryProductDetailsParams.Product> queryProducts = new ArrayList<>();
		for (final String sku : ids)
			queryProducts.add(QueryProductDetailsParams.Product.newBuilder().setProductType(BillingClient.ProductType.INAPP).setProductId(sku).build());

		billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(queryProducts).build(), this);
	}
			
	/***********************************************************************/
	
	@Override
	public void onProductDetailsResponse(@NonNull BillingResult result, @NonNull List<ProductDetails> productDetails) {
		if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) return;

		try {
			products = Product.getProducts(productDetails);
		} catch (Exception e) { }
		// Listeners are called through a Handler on the current thread's looper rather than inside
		// the billing callback.
		new Handler().post(() -> {
			for (final ShopListener l : listeners)
				l.shopRefresh(IShop.this);
		});
	}

	/***********************************************************************/

	@Override
	public void onBillingSetupFinished(@NonNull BillingResult result) {
		if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
			return;
		// Only in-app products are queried, matching the INAPP type of the detail query.
		billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), this);
	}

	/***********************************************************************/

	@Override
	public void onBillingServiceDisconnected() {
	}

	/**
	 * The result of GoogleShopActivity's purchase flow: the purchases are asked for again, and the
	 * listeners hear the outcome.
	 */
	void onActivityResult(int requestCode, int resultCode, Intent data) {
		start();
	}

	/***********************************************************************/

	@Override
	public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
		// Without a purchase list there is nothing to record.
		if (purchases == null)
			return;

		if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
			return;

		for (final Purchase purchase : purchases) {

			if (!app.verify(publisherKey, purchase.getOriginalJson(), purchase.getSignature()))
				return;

			if (!purchase.getPackageName().equals(app.getPackageName()))
				return;

			// Unlike the full query, this merges into the existing soldItems without clearing it,
			// and every newly counted purchase is acknowledged without checking isAcknowledged.
			for (final String sku : purchase.getProducts()) {
				Collection<String> items = soldItems.get(sku);
				if (items == null) {
					items = new HashSet<String>(1);
					soldItems.put(sku, items);
				}
				String orderId = purchase.getOrderId();
				if (orderId == null)
					orderId = "";
				if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && purchase.getQuantity() == 1) {
					if (!items.contains(orderId)) {
						items.add(orderId);
						AcknowledgePurchaseParams acknowledgePurchaseParams =
								AcknowledgePurchaseParams.newBuilder()
										.setPurchaseToken(purchase.getPurchaseToken())
										.build();
						billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> { });

						if (licenses.put(sku, purchase.getPurchaseToken()) != null)
							return;
					}
				} else
					items.remove(orderId);
			}
		}

		try {
			saveInternal();
		} catch (IOException e) {
			Log.w(TAG, "Could not save.", e);
		}

		new Handler().post(() -> {
			for (final ShopListener l : listeners)
				l.shopRefresh(IShop.this);
		});
	}
	
	/***********************************************************************/
	
	private void loadInternal(final DataInputStream f) throws IOException {
		// Layout: header, entry count, then per entry the order-id count, the order ids and
		// finally the product id; one product with two orders reads header, 1, 2, order1, order2,
		// product.
		try {
			if (!f.readUTF().equals(HEADER))
				throw new IOException("old version");
			int i = f.readInt();
			soldItems = new HashMap<String,Collection<String>>(i);
			while (i-- > 0) {
				Collection<String> sc;
				final int j = f.readInt();
				sc = new HashSet<String>(j);
				for (int k = j; k-- > 0;) {
					sc.add(f.readUTF());
				}
				soldItems.put(f.readUTF(), sc);
			}
		} finally {
			f.close();
		}
	}
	
	private void saveInternal() throws IOException {
		// Written to ._b and moved onto .b only after the stream closes without error, so a failed
		// write leaves the previous .b in place.
		final DataOutputStream f = new DataOutputStream(app.lock(app.openFileOutput("._b", Context.MODE_PRIVATE)));
		try {
			f.writeUTF(HEADER);
			f.writeInt(soldItems.size());
			for (Map.Entry<String,Collection<String>> e : soldItems.entrySet()) {
				Collection<String> sc = e.getValue();
				f.writeInt(sc.size());
				for (String o : sc) {
					f.writeUTF(o);
				}
				f.writeUTF(e.getKey());
			}
		} finally {
			f.close();
		}
		app.deleteFile(".b");
		app.getFileStreamPath("._b").renameTo(app.getFileStreamPath(".b"));
	}

	/***********************************************************************/
	
	private Collection<ShopListener> listeners =
		new LinkedList<ShopListener>();
	
	@Override
	public void addShopListener(final ShopListener l) {
		// Each new listener restarts the connection and gets one immediate shopRefresh, possibly
		// before any data arrived, so it must cope with available() false and getItems() null.
		start();
		if (l != null) {
			listeners.add(l);
			l.shopRefresh(this);
		}
	}
	
	@Override
	public void removeShopListener(final ShopListener l) {
		listeners.remove(l);
	}
	
	@Override
	public String toString() {
		return "Google";
	}

	/***********************************************************************/
	
	private void start() {
		// The outcome arrives in onBillingSetupFinished; called from the constructor,
		// addShopListener and onActivityResult.
		billingClient.startConnection(this);
	}
}
