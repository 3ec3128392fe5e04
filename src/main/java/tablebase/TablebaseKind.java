/*
 * Names the two tablebase kinds, each carrying a display label returned by getLabel.
 */
package tablebase;

public enum TablebaseKind {
	/**
	 * Log messages format the constant itself, so they show its name, not the label.
	 */
	GAVIOTA("Gaviota"), SYZYGY("Syzygy");

	private final String label;

	private TablebaseKind(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
