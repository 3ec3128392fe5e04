/*
 * Shows plain strings, with one layout for drop-down rows and another for the closed view. Each
 * row view is treated as a TextView and given the string at its position. A recycled view is
 * reused as it is, with no tag check.
 */
package app.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.chess.LayoutIds;

import java.util.List;

public class StringArrayAdapter
extends ArrayAdapter<String> {
    public StringArrayAdapter(Context context, List<String> list) {
        super(context, LayoutIds.STRING_DROPDOWN_ITEM, list);
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup viewGroup) {
        LayoutInflater layoutInflater = LayoutInflater.from(this.getContext());
        String string = this.getItem(position);
        if (view == null) {
            view = layoutInflater.inflate(LayoutIds.STRING_DROPDOWN_ITEM, viewGroup, false);
        }
        ((TextView)view).setText(string);
        return view;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        LayoutInflater layoutInflater = LayoutInflater.from(this.getContext());
        String string = this.getItem(position);
        if (view == null) {
            view = layoutInflater.inflate(LayoutIds.STRING_ITEM, viewGroup, false);
        }
        if (view instanceof TextView) {
            ((TextView)view).setText(string);
        }
        return view;
    }
}
