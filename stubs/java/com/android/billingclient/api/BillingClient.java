// Stand-in for Google Play Billing: answers unpaid. It connects, finds no purchases, has details for the four products of this game, and every purchase flow ends cancelled unless a test queued a purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BillingClient {

	public static final class BillingResponseCode {
		public static final int OK = 0;
		public static final int USER_CANCELED = 1;
		public static final int DEVELOPER_ERROR = 5;

		private BillingResponseCode() {
		}
	}

	public static final class ProductType {
		public static final String INAPP = "inapp";

		private ProductType() {
		}
	}

	private static final String TAG = "BillingStandIn";

	/** The answer of the next purchase flow; null means the user cancels. */
	private static Purchase nextPurchase;

	private final PurchasesUpdatedListener listener;
	private final Handler main = new Handler(Looper.getMainLooper());

	private BillingClient(final PurchasesUpdatedListener listener) {
		this.listener = listener;
	}

	/**
	 * For tests only: the next launchBillingFlow, of any client, reports this purchase as bought
	 * instead of the user's cancel. Null clears it.
	 */
	public static void setNextPurchaseForTest(final Purchase purchase) {
		nextPurchase = purchase;
	}

	/**
	 * The context is ignored and no service is bound, unlike Play Billing.
	 */
	public static Builder newBuilder(final Context context) {
		return new Builder();
	}

	public static final class Builder {
		private PurchasesUpdatedListener listener;

		private Builder() {
		}

		/**
		 * Changes nothing here; in Play Billing it switches on support for pending purchases.
		 */
		public Builder enablePendingPurchases() {
			return this;
		}

		public Builder setListener(final PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public BillingClient build() {
			return new BillingClient(listener);
		}
	}

	/**
	 * Always reports OK on the next main-looper turn and never calls onBillingServiceDisconnected,
	 * whereas Play Billing binds to the Play Store service and can fail.
	 */
	public void startConnection(final BillingClientStateListener stateListener) {
		main.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
	}

	/**
	 * The parameters are ignored and the list is always empty, so even a purchase reported through
	 * setNextPurchaseForTest is never found owned later.
	 */
	public void queryPurchasesAsync(final QueryPurchasesParams params, final PurchasesResponseListener responseListener) {
		main.post(() -> responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), new ArrayList<Purchase>()));
	}

	public void queryProductDetailsAsync(final QueryProductDetailsParams params, final ProductDetailsResponseListener responseListener) {
		final List<ProductDetails> details = new ArrayList<ProductDetails>();
		// Products are matched by id alone; the product type set on each one is not looked at.
		for (final QueryProductDetailsParams.Product product : params.productList) {
			final ProductDetails d = ProductDetails.of(product.productId);
			if (d != null) {
				details.add(d);
			}
		}
		// Play refuses a query without products.
		final int code = params.productList.isEmpty() ? BillingResponseCode.DEVELOPER_ERROR : BillingResponseCode.OK;
		main.post(() -> responseListener.onProductDetailsResponse(new BillingResult(code), details));
	}

	/**
	 * Returns OK without showing any purchase screen, where Play Billing first shows its own
	 * screen. The queued purchase is cleared before the post, so a second flow reports a cancel.
	 */
	public BillingResult launchBillingFlow(final Activity activity, final BillingFlowParams params) {
		final Purchase purchase = nextPurchase;
		nextPurchase = null;
		final StringBuilder ids = new StringBuilder();
		for (final BillingFlowParams.ProductDetailsParams p : params.productDetailsParamsList) {
			ids.append(p.productDetails == null ? "?" : p.productDetails.getProductId()).append(' ');
		}
		Log.i(TAG, "purchase flow for " + ids + (purchase == null ? "cancelled" : "bought: " + purchase));
		main.post(() -> {
			if (listener == null) {
				return;
			}
			if (purchase == null) {
				listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
			} else {
				listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase));
			}
		});
		return new BillingResult(BillingResponseCode.OK);
	}

	public void acknowledgePurchase(final AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
		// Ignores the token and answers OK; nothing is marked acknowledged.
		main.post(() -> responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK)));
	}
}
