/*
 * Holds a named light and dark square colour pair as two HSV float triples, with the light side in
 * alternateColors and the dark side in normalColors. getLightColor and getDarkColor convert these
 * to packed int colours on every call. The getters return the arrays themselves, so edits made
 * through them show up in later int colours without any setter. The editable, checked and matches
 * queries all just report the custom flag.
 */
package colors;

import android.graphics.Color;

/**
 * A light/dark pair of square colours. Both sides are kept as HSV triples, which the colour
 * selectors edit in place; the int colours are computed from them.
 */
public class ColorScheme {
	private String id;
	private String label;
	private final boolean custom;
	/** The light squares' colour (the alternate side in the dialog). */
	private final float[] alternateColors;
	/** The dark squares' colour (the normal side in the dialog). */
	private final float[] normalColors;

	public ColorScheme(String id, String label, boolean custom, float[] lightColor, float[] darkColor) {
		this.id = id;
		this.label = label;
		this.custom = custom;
		// Cloned so that the caller's arrays and this scheme's arrays can change without affecting
		// each other.
		this.alternateColors = lightColor.clone();
		this.normalColors = darkColor.clone();
	}

	public ColorScheme(String id, String label, boolean custom, int lightColor, int darkColor) {
		this.id = id;
		this.label = label;
		this.custom = custom;
		// colorToHSV writes hue, saturation and value into the array it is given, so both
		// three-element arrays are allocated first.
		this.alternateColors = new float[3];
		this.normalColors = new float[3];
		Color.colorToHSV(lightColor, alternateColors);
		Color.colorToHSV(darkColor, normalColors);
	}

	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public boolean isCustom() {
		return custom;
	}

	/** Only custom schemes can be edited. */
	public boolean isEditable() {
		return custom;
	}

	/** The dialog's custom check box is ticked for custom schemes. */
	public boolean isChecked() {
		return custom;
	}

	/** Whether edits of the given side (alternate = light) apply to this scheme. */
	public boolean matches(boolean alternate) {
		// The side argument is not read, so both sides give the same answer.
		return custom;
	}

	public float[] getNormalColors() {
		return normalColors;
	}

	public float[] getAlternateColors() {
		return alternateColors;
	}

	public int getLightColor() {
		return Color.HSVToColor(alternateColors);
	}

	public int getDarkColor() {
		return Color.HSVToColor(normalColors);
	}

	/** Renumbers a custom scheme: CUSTOM_n, "Custom n". */
	public void setIndex(int index) {
		// For example, index 3 gives id CUSTOM_3 and label "Custom 3"; id and label are the only
		// fields that can change after construction.
		this.id = "CUSTOM_" + index;
		this.label = "Custom " + index;
	}

	@Override
	public String toString() {
		return label;
	}
}
