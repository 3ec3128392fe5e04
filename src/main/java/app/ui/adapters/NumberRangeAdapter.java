/*
 * Lists NumberItem values for a spinner, filled by setRange. The closed view shows the bare
 * number, or the noValue string for -1, while the drop-down list shows each item's label with its
 * minimum or maximum marker.
 */
package app.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.chess.LayoutIds;
import app.chess.StringIds;

import java.util.List;

public class NumberRangeAdapter extends ArrayAdapter<NumberItem> {
    private boolean compact;

    public NumberRangeAdapter(Context context, boolean compact) {
        super(context,-1, -1);
        this.compact = compact;
    }

    public NumberRangeAdapter(Context context, boolean compact, List<NumberItem> objects) {
        super(context, LayoutIds.numberItemCompact, objects);
        this.compact = compact;
    }

    /**
     * Replaces the contents with every value from minimum to maximum inclusive and returns the
     * index of selected, or -1 if it lies outside; setRange(2, 6, 4) adds 2 through 6 and returns
     * 2. A negative bound, or minimum above maximum, leaves the adapter empty and returns -1.
     */
    public int setRange(int minimum, int maximum, int selected) {
        int index = -1;

        clear();

        if (minimum >= 0 && maximum >= 0) {
            for (int value = minimum; value <= maximum; ++value) {
                add(new NumberItem(getContext(), value, minimum, maximum));
                if (value == selected) {
                    index = getCount() - 1;
                }
            }
        }

        return index;
    }

    /**
     * A recycled view is reused as is, and every view is cast to TextView, so the layout root must
     * be one.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        NumberItem numberItem = getItem(position);

        if (numberItem == null) {
            return convertView;
        } else if (convertView == null) {
            convertView = inflater.inflate(LayoutIds.numberItemCompact, parent, false);
        }

        ((TextView) convertView).setText(numberItem.getLabel());

        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        NumberItem numberItem = getItem(position);

        if (convertView == null) {
            convertView = inflater.inflate(compact ? LayoutIds.numberItemCompact : LayoutIds.numberItem, parent, false);
        }

        if (numberItem == null) {
            return convertView;
        }

        // -1 marks no value and shows the noValue string instead of a number.
        if (numberItem.getValue() != -1) {
            ((TextView) convertView).setText(Integer.toString(numberItem.getValue()));
        } else {
            ((TextView) convertView).setText(getContext().getString(StringIds.noValue));
        }

        return convertView;
    }
}
