package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for Google Mobile Ads' MobileAds, which cannot be had here: initialising contacts no
 * ad network and shows nothing.
 */
public class MobileAds {
	private static boolean initialized;

	private MobileAds() {}

	public static synchronized void initialize(Context context) {
		initialized = true;
	}
}
