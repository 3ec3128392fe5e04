package com.android.billingclient.api;

/** Stand-in for Google Play Billing's BillingFlowParams (billing 4.x). */
public class BillingFlowParams {
	private final SkuDetails skuDetails;

	private BillingFlowParams(SkuDetails skuDetails) {
		this.skuDetails = skuDetails;
	}

	public SkuDetails getSkuDetails() {
		return skuDetails;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		private SkuDetails skuDetails;

		public Builder setSkuDetails(SkuDetails skuDetails) {
			this.skuDetails = skuDetails;
			return this;
		}

		/**
		 * Builds with no SkuDetails set; the library throws IllegalArgumentException then.
		 */
		public BillingFlowParams build() {
			return new BillingFlowParams(skuDetails);
		}
	}
}
