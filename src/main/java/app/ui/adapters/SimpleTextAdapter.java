package app.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import app.chess.LayoutIds;
import app.engine.options.EngineConfig;

/**
 * Custom adapter class to populate a ListView with engine types.
 */
public class SimpleTextAdapter extends ArrayAdapter<EngineConfig> {
    /**
     * Create a SimpleTextAdapter.
     */
    public SimpleTextAdapter(
        Context context)
    {
        // The empty list becomes the backing list, which setItems refills.
        super(context, LayoutIds.list_item_text, new ArrayList<>());
    }

    /**
     * Specify the set of items to be presented.
     */
    public void setItems(
        Iterable<EngineConfig> items)
    {
        // Clears before iterating, so a null argument throws with the list already emptied.
        clear();

        for (EngineConfig item : items) {
            add(item);
        }

        notifyDataSetChanged();
    }

    /**
     * Inflate a view to render a row in the list.
     */
    private View inflateRow(
        int resource,
        int position,
        View convertView,
        ViewGroup parent)
    {
        // Shared by both view methods, which differ only in the layout resource passed in.
        LayoutInflater inflater = LayoutInflater.from(getContext());

        EngineConfig item = getItem(position);
        if (item == null) {
            return convertView;
        }

        View view = convertView;
        TextHolder holder;
        // Both layouts produce a TextHolder, so this check cannot tell them apart. A recycled view
        // keeps whichever layout it was first inflated with.
        if (view == null || view.getTag() == null || !(view.getTag() instanceof TextHolder)) {
            // Create a new view.
            view = inflater.inflate(resource, parent, false);
            holder = new TextHolder(view);
            view.setTag(holder);
        } else {
            // Reuse an existing view.
            holder = (TextHolder) view.getTag();
        }

        holder.textView.setText(item.getDisplayName());

        return view;
    }

    @Override
    public View getDropDownView(
        int position,
        View convertView,
        ViewGroup parent)
    {
        // The drop-down rows use their own layout, which must also contain android.R.id.text1.
        return inflateRow(LayoutIds.list_item_text_dropdown, position, convertView, parent);
    }

    @Override
    public View getView(
        int position,
        View convertView,
        ViewGroup parent)
    {
        return inflateRow(LayoutIds.list_item_text, position, convertView, parent);
    }

    /**
     * Rendering pattern for the view in the list.
     */
    public static class TextHolder {
        public TextView textView;

        /**
         * Create a TextHolder.
         */
        public TextHolder(
            View view)
        {
            // Both row layouts must contain this platform id, or the text view is null.
            textView = view.findViewById(android.R.id.text1);
        }
    }
}
