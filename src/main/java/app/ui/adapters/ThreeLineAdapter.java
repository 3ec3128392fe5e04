/*
 * Shows engine configurations as three-line list rows: the name, the protocol's display name, and
 * the protocol author placed into a string resource format. setItems replaces the contents of the
 * list passed to the constructor. getView reuses a recycled row whose tag is a LineHolder, or
 * inflates a new one, and then fills the three lines.
 */
package app.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import app.chess.LayoutIds;
import app.chess.StringIds;
import app.chess.ViewIds;
import app.match.EngineConfig;

/**
 * Custom adapter class to populate a ListView with engines.
 */
public class ThreeLineAdapter extends ArrayAdapter<EngineConfig> {
    /**
     * Create a ThreeLineAdapter.
     */
    public ThreeLineAdapter(
        Context context,
        List<EngineConfig> objects)
    {
        // The caller's list becomes the backing store, so setItems clears and refills that same
        // list object.
        super(context, LayoutIds.list_item_three_rows, objects);
    }

    /**
     * Specify the set of engine to be presented.
     */
    public void setItems(
        Iterable<EngineConfig> engineList)
    {
        // The contents are cleared before iterating, so a null iterable throws
        // NullPointerException after the list is already empty.
        clear();

        for (EngineConfig config : engineList) {
            add(config);
        }

        notifyDataSetChanged();
    }

    @Override
    public View getView(
        int position,
        View convertView,
        ViewGroup parent)
    {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        EngineConfig config = getItem(position);
        if (config == null) {
            // A null item returns the recycled view unchanged, which may be null.
            return convertView;
        }

        View view = convertView;
        LineHolder holder;
        // Only a view tagged with a LineHolder is reused; anything else is replaced with a freshly
        // inflated row.
        if (view == null || view.getTag() == null || !(view.getTag() instanceof LineHolder)) {
            // Create a new view.
            view = inflater.inflate(LayoutIds.list_item_three_rows, parent, false);
            holder = new LineHolder(view);
            view.setTag(holder);
        } else {
            // Reuse an existing view.
            holder = (LineHolder) view.getTag();
        }

        holder.firstLine.setText(config.getName());
        holder.secondLine.setText(config.getProtocol().getDisplayName());
        // The author is passed as the format argument of engine_detail_format through
        // Context.getString(int, Object...).
        holder.thirdLine.setText(getContext().getString(StringIds.engine_detail_format,
            config.getProtocol().getAuthor()));

        return view;
    }

    /**
     * Rendering pattern for the view in the list.
     */
    public static class LineHolder {
        public TextView firstLine;

        public TextView secondLine;

        public TextView thirdLine;

        /**
         * Create a LineHolder.
         */
        public LineHolder(
            View view)
        {
            // Views are looked up once per inflated row and kept for later rebinds.
            firstLine = view.findViewById(ViewIds.three_rows_first);
            secondLine = view.findViewById(ViewIds.three_rows_second);
            thirdLine = view.findViewById(ViewIds.three_rows_third);
        }
    }
}
