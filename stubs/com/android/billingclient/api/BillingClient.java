package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Google Play Billing's BillingClient (billing 4.x API names), which cannot be had
 * here. There is no store behind it: it connects, lists no products and owns no purchases, so
 * the app stays unpaid. Only a test's own call to setOwnedPurchases makes it report a purchase.
 * Answers arrive on the main thread, later, as with the real client.
 */
public class BillingClient {
	/**
	 * Only three of the library's response codes are defined here, at the library's values. The
	 * library's class has more codes, such as USER_CANCELED (1) and ITEM_ALREADY_OWNED (7).
	 */
	public static final class BillingResponseCode {
		public static final int OK = 0;
		public static final int BILLING_UNAVAILABLE = 3;
		public static final int ITEM_NOT_OWNED = 8;

		private BillingResponseCode() {}
	}

	public static final class SkuType {
		/**
		 * The library also defines SUBS for subscriptions, which this stub lacks.
		 */
		public static final String INAPP = "inapp";

		private SkuType() {}
	}

	private static List<Purchase> ownedPurchases = Collections.emptyList();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final PurchasesUpdatedListener purchasesUpdatedListener;
	private boolean ready;

	private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
		this.purchasesUpdatedListener = purchasesUpdatedListener;
	}

	/** For tests only: the purchases this stand-in reports as owned from now on. */
	public static synchronized void setOwnedPurchases(List<Purchase> purchases) {
		ownedPurchases = new ArrayList<>(purchases);
	}

	private static synchronized List<Purchase> getOwnedPurchases() {
		return new ArrayList<>(ownedPurchases);
	}

	private static BillingResult result(int code, String message) {
		return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public void startConnection(BillingClientStateListener listener) {
		// In this stub isReady turns true at once, before setup is reported and with no service
		// bound. The library's client is ready only after setup has finished, and it can later
		// call onBillingServiceDisconnected, which this stub never does.
		ready = true;
		handler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
	}

	public boolean isReady() {
		return ready;
	}

	public void endConnection() {
		ready = false;
	}

	public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
		List<Purchase> purchases = SkuType.INAPP.equals(skuType) ? getOwnedPurchases() : new ArrayList<>();
		handler.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), purchases));
	}

	/** The stand-in store lists no products, so the answer is always an empty list. */
	public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
		handler.post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), new ArrayList<>()));
	}

	/** No purchase flow exists without a store: nothing is bought and no purchase is reported. */
	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		return result(BillingResponseCode.BILLING_UNAVAILABLE, "No store in this build");
	}

	public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
		int code = BillingResponseCode.ITEM_NOT_OWNED;
		for (Purchase purchase : getOwnedPurchases()) {
			if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
				code = BillingResponseCode.OK;
			}
		}
		final int responseCode = code;
		handler.post(() -> listener.onAcknowledgePurchaseResponse(result(responseCode, "")));
	}

	public static final class Builder {
		private PurchasesUpdatedListener listener;
		private boolean pendingPurchases;

		public Builder enablePendingPurchases() {
			pendingPurchases = true;
			return this;
		}

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public BillingClient build() {
			if (listener == null) {
				throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
			}
			if (!pendingPurchases) {
				throw new IllegalArgumentException("Support for pending purchases must be enabled.");
			}
			return new BillingClient(listener);
		}
	}
}
