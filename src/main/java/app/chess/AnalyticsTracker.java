/*
 * Wraps one measurement Tracker, built from AppConstants.trackingId, in a lazily created shared
 * instance and turns app activity into hits sent through it. The static reportEvent and
 * reportError do nothing until getInstance has run once. Instance methods build event, screen,
 * purchase and exception hits, and enableDispatch turns the tracker's dispatching on.
 */
package app.chess;

import android.content.Context;

import measurement.EventHit;
import measurement.ExceptionHit;
import measurement.ItemHit;
import measurement.Measurement;
import measurement.ScreenHit;
import measurement.Tracker;
import measurement.TransactionHit;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Sends tracking data and error reports.
 */
public class AnalyticsTracker {
	private final Tracker logger;
	private static AnalyticsTracker instance;
	
	private AnalyticsTracker(Tracker logger) {
		this.logger = logger;
	}
	
	public static void reportEvent(String category, String action) {
		// Goes through the exception-hit path with no exception, so only the action text is sent.
		reportError(category, action, null);
	}
	
	public static void reportError(String category, String action, Exception ex) {
		if (AnalyticsTracker.instance != null) {
			AnalyticsTracker.instance.sendException(category, action, ex);
		}
	}
	
	/**
	 * Synchronized so concurrent first calls create only one tracker; later calls ignore the
	 * Context.
	 */
	public static synchronized AnalyticsTracker getInstance(Context context) {
		if (instance == null) {
			instance = new AnalyticsTracker(Measurement.getInstance(context).getTracker(AppConstants.trackingId));
		}
		return instance;
	}
	
	private void sendException(String category, String action, Exception ex) {
		// Every exception here is swallowed, so reporting never throws into the caller. For action
		// "load failed" and no exception the description is "Message: load failed"; otherwise the
		// printed stack trace follows it.
		try {
			String stack = String.format("Message: %s", action);
			if (ex != null) {
		    	final StringWriter result = new StringWriter();
		    	final PrintWriter printWriter = new PrintWriter(result, true);
		    	ex.printStackTrace(printWriter);
		    	stack = stack + ", Exception: " + result.getBuffer().toString();
			}
	    	logger.send(new ExceptionHit().setDescription(stack).setFatal(false).build());	    	
		}
		catch (Exception iex) {}
	}
	
	public void enableDispatch() {
		logger.setDispatching(true);	
	}
	
	public void trackEvent(String category, String action) {
		String.format("Performed event: Category='%s' Action='%s'", category, action);
		logger.send(new EventHit(category, action).build());
	}
	
	public void trackEventWithLabel(String category, String action, String label) {
		String.format("Performed event: Category='%s' Action='%s' Label='%s'", category, action, label);
		logger.send(new EventHit(category, action).setLabel(label).build());
	}
	
	public void trackPurchase(Purchase purchase, SkuDetails skuInfo) {
		String.format("Purchased SKU '%s' OrderId='%s'", skuInfo.getSku(), purchase.getOrderId());
		// A transaction hit and then an item hit share the order id; price micros are divided by
		// 1,000,000, so 1990000 becomes 1.99.
		logger.send(new TransactionHit()
					.setTransactionId(purchase.getOrderId())
					.setAffiliation("Example Games Shop")
					.setRevenue(skuInfo.getPriceAmountMicros() / 1000000.0)
					.setTax(0.0)
					.setShipping(0.0)
					.setCurrencyCode(skuInfo.getPriceCurrencyCode())
					.build());
		logger.send(new ItemHit()
					.setTransactionId(purchase.getOrderId())
					.setSku(skuInfo.getSku())
					.setItemName(skuInfo.getTitle())
					.setCategory("In-App Item")
					.setPrice(skuInfo.getPriceAmountMicros() / 1000000.0)
					.setQuantity(1L)
					.setCurrencyCode(skuInfo.getPriceCurrencyCode())
					.build());
	}

	public void trackScreen(String screenName) {
		new StringBuilder().append("Opened screen: ").append(screenName);
		// Set before sending so the tracker holds this name when the ScreenHit goes out.
		logger.setScreenName(screenName);
		logger.send(new ScreenHit().build());
	}
	
	public void trackNestedScreen(String parent, String screenName) {
		// Parent "Settings" and "Engine" are tracked as "Settings/Engine".
		this.trackScreen(String.format("%s/%s", parent, screenName));
	}
}
