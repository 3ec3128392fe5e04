package com.android.billingclient.api;

/** Stand-in for Google Play Billing's BillingClientStateListener (billing 4.x). */
public interface BillingClientStateListener {
	void onBillingSetupFinished(BillingResult billingResult);

	void onBillingServiceDisconnected();
}
