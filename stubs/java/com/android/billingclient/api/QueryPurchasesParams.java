// Stand-in for Google Play Billing: names the product type whose purchases are queried.
package com.android.billingclient.api;

public final class QueryPurchasesParams {

	final String productType;

	private QueryPurchasesParams(final String productType) {
		this.productType = productType;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private String productType;

		private Builder() {
		}

		public Builder setProductType(final String productType) {
			this.productType = productType;
			return this;
		}

		public QueryPurchasesParams build() {
			// The type is only stored; queryPurchasesAsync here never reads it.
			return new QueryPurchasesParams(productType);
		}
	}
}
