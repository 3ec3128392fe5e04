package measurement;

/**
 * Stand-in for Google Analytics' HitBuilders.ItemBuilder.
 */
public class ItemHit extends HitBuilder<ItemHit> {
	public ItemHit() {
		super("item");
	}

	public ItemHit setTransactionId(String transactionId) {
		return set("&ti", transactionId);
	}

	public ItemHit setSku(String sku) {
		return set("&ic", sku);
	}

	public ItemHit setItemName(String name) {
		return set("&in", name);
	}

	public ItemHit setCategory(String category) {
		return set("&iv", category);
	}

	public ItemHit setPrice(double price) {
		return set("&ip", Double.toString(price));
	}

	public ItemHit setQuantity(long quantity) {
		return set("&iq", Long.toString(quantity));
	}

	public ItemHit setCurrencyCode(String currencyCode) {
		return set("&cu", currencyCode);
	}
}
