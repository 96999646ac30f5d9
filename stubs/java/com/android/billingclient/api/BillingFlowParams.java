// Stand-in for Google Play Billing: the products a purchase flow offers.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class BillingFlowParams {

	final List<ProductDetailsParams> productDetailsParamsList;

	private BillingFlowParams(final List<ProductDetailsParams> productDetailsParamsList) {
		this.productDetailsParamsList = productDetailsParamsList;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private List<ProductDetailsParams> productDetailsParamsList = new ArrayList<ProductDetailsParams>();

		private Builder() {
		}

		public Builder setProductDetailsParamsList(final List<ProductDetailsParams> productDetailsParamsList) {
			this.productDetailsParamsList = new ArrayList<ProductDetailsParams>(productDetailsParamsList);
			return this;
		}

		public BillingFlowParams build() {
			return new BillingFlowParams(productDetailsParamsList);
		}
	}

	public static final class ProductDetailsParams {

		final ProductDetails productDetails;

		private ProductDetailsParams(final ProductDetails productDetails) {
			this.productDetails = productDetails;
		}

		public static Builder newBuilder() {
			return new Builder();
		}

		public static final class Builder {
			private ProductDetails productDetails;

			private Builder() {
			}

			public Builder setProductDetails(final ProductDetails productDetails) {
				this.productDetails = productDetails;
				return this;
			}

			public ProductDetailsParams build() {
				// Null details are accepted here; Play Billing's builder refuses to build without
				// them.
				return new ProductDetailsParams(productDetails);
			}
		}
	}
}
