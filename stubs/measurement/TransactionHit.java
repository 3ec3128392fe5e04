package measurement;

/**
 * Stand-in for Google Analytics' HitBuilders.TransactionBuilder.
 */
public class TransactionHit extends HitBuilder<TransactionHit> {
	public TransactionHit() {
		super("transaction");
	}

	public TransactionHit setTransactionId(String transactionId) {
		return set("&ti", transactionId);
	}

	public TransactionHit setAffiliation(String affiliation) {
		return set("&ta", affiliation);
	}

	public TransactionHit setRevenue(double revenue) {
		return set("&tr", Double.toString(revenue));
	}

	public TransactionHit setTax(double tax) {
		return set("&tt", Double.toString(tax));
	}

	public TransactionHit setShipping(double shipping) {
		return set("&ts", Double.toString(shipping));
	}

	public TransactionHit setCurrencyCode(String currencyCode) {
		return set("&cu", currencyCode);
	}
}
