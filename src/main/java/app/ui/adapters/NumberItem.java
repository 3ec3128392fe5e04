/*
 * Holds an integer with its display text, either given directly or built with a range marker.
 */
package app.ui.adapters;

import android.content.Context;

import app.chess.StringIds;

public class NumberItem {

    private final String label;
    private final int value;

    /**
     * The minimum check comes first, so when minimum equals maximum the single value gets the
     * minimum label; for a range of 1 to 5, 1 gets the minimum string in parentheses and 3 stays
     * plain.
     */
    public NumberItem(Context context, int value, int minimum, int maximum) {
        String assemblyLabel;

        if (value == minimum) {
            assemblyLabel = String.format("%d (%s)",value, context.getString(StringIds.minimumLabel));
        } else if (value == maximum) {
            assemblyLabel = String.format("%d (%s)",value, context.getString(StringIds.maximumLabel));
        } else {
            assemblyLabel = Integer.toString(value);
        }

        this.label = assemblyLabel;
        this.value = value;
    }

    public NumberItem(int value, String label) {
        this.value = value;
        this.label = label;
    }

    public String getLabel() {
        return this.label;
    }

    public int getValue() {
        return this.value;
    }
}
