/*
 * Lists game libraries in a spinner, grouped by source. setItems buckets the libraries by source,
 * then refills the adapter in the declaration order of the LibrarySource enum, with each bucket
 * sorted by name. getDropDownView puts a header on the first row of each group, found by comparing
 * a row's source with the row above, and shows a delete button on every row. The DropDownHolder
 * click handler unregisters the library at the tagged position, and getView shows only the library
 * name in the collapsed spinner.
 */
package app.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.chess.LabelText;
import app.chess.LayoutIds;
import app.chess.ViewIds;
import app.library.GameLibrary;
import app.library.GameLibraryManager;
import app.library.LibrarySource;

/**
 * An adapter to populate a spinner with game libraries
 * where each choice is grouped by source.
 */
public class GroupedSpinnerAdapter extends ArrayAdapter<GameLibrary> {
    /**
     * Create a GroupedSpinnerAdapter.  The argument specifies the current
     * activity.
     */
    public GroupedSpinnerAdapter(
        Context context)
    {
        // Starts with an empty list owned by the adapter, so setItems can clear and refill it.
        super(context, android.R.layout.simple_spinner_item, new ArrayList<>());
    }

    /**
     * Compare two libraries based on name.
     */
    private static int compareByName(
        GameLibrary tour1,
        GameLibrary tour2)
    {
        // Case-sensitive comparison by character code, so "Zebra" comes before "apple". A null
        // name throws NullPointerException.
        return tour1.getName().compareTo(tour2.getName());
    }

    /**
     * Specify the list of libraries to be shown.
     */
    public void setItems(
        Iterable<GameLibrary> gameLibraries)
    {
        // Group the libraries based on source.
        Map<LibrarySource, List<GameLibrary>> gameLibraryMap = new HashMap<>();

        for (GameLibrary gameLibrary : gameLibraries) {
            LibrarySource source = gameLibrary.getSource();
            // The first library seen from a source creates that source's bucket. Later ones append
            // in input order.
            if (!gameLibraryMap.containsKey(source)) {
                gameLibraryMap.put(source, new ArrayList<>());
            }

            List<GameLibrary> gameLibraryList = gameLibraryMap.get(source);
            if (gameLibraryList != null) {
                gameLibraryList.add(gameLibrary);
            }
        }

        // Clearing waits until grouping is complete, so a failure while reading the iterable
        // leaves the old entries showing.
        clear();

        // Group order follows the enum declaration, not the map. Libraries whose source is null go
        // under a null key that this loop skips, so they are not shown.
        for (LibrarySource source : LibrarySource.values()) {
            if (gameLibraryMap.containsKey(source)) {
                List<GameLibrary> gameLibraryList = gameLibraryMap.get(source);
                // Collections.sort is stable: libraries with identical names stay in input order.
                if (gameLibraryList != null) {
                    // Sort the libraries based on name.
                    Collections.sort(gameLibraryList, GroupedSpinnerAdapter::compareByName);

                    for (GameLibrary gameLibrary : gameLibraryList) {
                        add(gameLibrary);
                    }
                }
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public View getDropDownView(
        int position,
        View convertView,
        ViewGroup parent)
    {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        GameLibrary tour = getItem(position);
        if (tour == null) {
            return convertView;
        }

        LibrarySource source = tour.getSource();
        // Row 0 always shows a header, and later rows show one only when their source changes. For
        // sources A, B, B, rows 0 and 1 get headers and row 2 does not.
        boolean showHeader = (position == 0);
        if (position > 0) {
            GameLibrary previous = getItem(position - 1);
            // A null item above also forces a header. Enum values compare correctly by reference.
            showHeader = (previous == null) || (source != previous.getSource());
        }

        View view = convertView;
        DropDownHolder holder;
        // Only a DropDownHolder-tagged view is reused; any other view is replaced by a new
        // inflation.
        if (view == null || view.getTag() == null || !(view.getTag() instanceof DropDownHolder)) {
            // Create a new view.
            view = inflater.inflate(LayoutIds.list_item_deletable, parent, false);
            holder = new DropDownHolder(view);
            view.setTag(holder);
        } else {
            // Reuse an existing view.
            holder = (DropDownHolder) view.getTag();
        }

        // Visibility is set in both branches, so a reused row never keeps a stale header.
        if (showHeader) {
            holder.headerText.setText(LabelText.getEngineTypeName(getContext(), source));
            holder.header.setVisibility(View.VISIBLE);
        } else {
            holder.header.setVisibility(View.GONE);
        }

        holder.nameText.setText(tour.getName());
        // The delete handler reads this position to pick the library. It is refreshed on every
        // bind because rows are recycled.
        holder.deleteButton.setTag(position);
        // Every library row shows the delete button, and it is set on each bind.
        holder.deleteButton.setVisibility(View.VISIBLE);

        return view;
    }

    @Override
    public View getView(
        int position,
        View convertView,
        ViewGroup parent)
    {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        GameLibrary tour = getItem(position);
        if (tour == null) {
            return convertView;
        }

        View view = convertView;
        ItemHolder holder;
        // Only an ItemHolder-tagged view is reused for the collapsed row.
        if (view == null || view.getTag() == null || !(view.getTag() instanceof ItemHolder)) {
            // Create a new view.
            view = inflater.inflate(LayoutIds.list_item_single_wide, parent, false);
            holder = new ItemHolder(view);
            view.setTag(holder);
        } else {
            // Reuse an existing view.
            holder = (ItemHolder) view.getTag();
        }

        holder.label.setText(tour.getName());

        return view;
    }

    /**
     * Rendering pattern for the drop-down view.
     */
    public class DropDownHolder {
        public LinearLayout header;

        public TextView headerText;

        public TextView nameText;

        public ImageButton deleteButton;

        /**
         * Create a DropDownHolder.
         */
        public DropDownHolder(
            View view)
        {
            header = view.findViewById(ViewIds.library_header);
            headerText = view.findViewById(ViewIds.library_header_text);
            nameText = view.findViewById(ViewIds.library_name);
            deleteButton = view.findViewById(ViewIds.library_delete);
            // DropDownHolder is an inner, non-static class, so the handler can call the adapter's
            // getCount, getItem and getContext.
            deleteButton.setOnClickListener(this::onDeleteClick);
        }

        /**
         * Delete the displayed item.
         */
        private void onDeleteClick(
            View view)
        {
            // A click on a button with no Integer tag does nothing.
            if ((view.getTag() == null) || !(view.getTag() instanceof Integer)) {
                return;
            }

            int position = (int) view.getTag();
            // Guards against a position tagged before the list shrank, for example 5 when only 2
            // libraries remain.
            if ((position < 0) || (position >= getCount())) {
                return;
            }

            GameLibrary tour = getItem(position);

            // Passes the library to the manager. The adapter's list is not touched here.
            GameLibraryManager.unregisterLibrary(getContext(), tour);
        }
    }

    /**
     * Rendering pattern for the collapsed spinner view.
     */
    public static class ItemHolder {
        public TextView label;

        /**
         * Create an ItemHolder.
         */
        public ItemHolder(
            View view)
        {
            // Binds the collapsed layout's library_label view.
            label = view.findViewById(ViewIds.library_label);
        }
    }
}
