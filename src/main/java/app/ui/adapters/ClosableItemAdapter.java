/*
 * Feeds a spinner with tournaments, each shown by its settings name. setItems replaces the
 * adapter's own backing list. getView draws the collapsed row from one layout, and getDropDownView
 * draws each open-list row from another layout that adds a close button. Each drop-down row tags
 * its button with the row position, and the inner DismissHolder reads that tag on click to run the
 * CLOSE action on the tournament at that position.
 */
package app.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

import app.chess.LayoutIds;
import app.chess.ViewIds;
import app.match.Tournament;
import app.match.TournamentAction;

/**
 * An adapter to populate a spinner with descriptions of
 * tournaments where each item can be closed.
 */
public class ClosableItemAdapter extends ArrayAdapter<Tournament> {
    /**
     * Create a ClosableItemAdapter.  The argument specifies
     * the current activity.
     */
    public ClosableItemAdapter(
        Context context)
    {
        // The adapter starts with an empty mutable list of its own, so setItems can clear and
        // refill it. Both overridden view methods inflate their own layouts instead of the
        // resource passed here.
        super(context, android.R.layout.simple_spinner_item, new ArrayList<>());
    }

    /**
     * Specify the list of items to be shown.
     */
    public void setItems(
        Iterable<Tournament> tournaments)
    {
        // Clearing first makes the list match the iterable exactly, in its iteration order. A null
        // iterable throws NullPointerException in the loop after the list is already empty.
        clear();

        for (Tournament tournament : tournaments) {
            add(tournament);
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

        Tournament tournament = getItem(position);
        // A null item returns the recycled view unchanged, which may itself be null.
        if (tournament == null) {
            return convertView;
        }

        View view = convertView;
        DismissHolder holder;
        // A recycled view is reused only when its tag is a DismissHolder. Untagged views and views
        // tagged by the collapsed row's ItemHolder get a fresh inflation instead.
        if (view == null || view.getTag() == null || !(view.getTag() instanceof DismissHolder)) {
            // Create a new view.
            view = inflater.inflate(LayoutIds.list_item_dismissable, parent, false);
            holder = new DismissHolder(view);
            view.setTag(holder);
        } else {
            // Reuse an existing view.
            holder = (DismissHolder) view.getTag();
        }

        holder.messageText.setText(tournament.getSettings().getName());
        // The click handler uses this stored position to find the tournament to close. It is
        // rewritten on every bind because a recycled row may have shown another position.
        holder.closeButton.setTag(position);
        // Visibility is set both ways on every bind, so a reused row does not keep the button
        // state of the tournament it showed before.
        holder.closeButton.setVisibility(
            tournament.isAllowed(TournamentAction.CLOSE) ? View.VISIBLE : View.GONE);

        return view;
    }

    @Override
    public View getView(
        int position,
        View convertView,
        ViewGroup parent)
    {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        Tournament tournament = getItem(position);
        if (tournament == null) {
            return convertView;
        }

        View view = convertView;
        ItemHolder holder;
        // Same reuse rule as the drop-down, keyed on ItemHolder, so a DismissHolder row is never
        // reused as a collapsed row.
        if (view == null || view.getTag() == null || !(view.getTag() instanceof ItemHolder)) {
            // Create a new view.
            view = inflater.inflate(LayoutIds.list_item_single, parent, false);
            holder = new ItemHolder(view);
            view.setTag(holder);
        } else {
            // Reuse an existing view.
            holder = (ItemHolder) view.getTag();
        }

        holder.label.setText(tournament.getSettings().getName());

        return view;
    }

    /**
     * Rendering pattern for the drop-down view.
     */
    public class DismissHolder {
        public TextView messageText;

        /**
         * Its tag holds the Integer position of the row it currently shows.
         */
        public ImageButton closeButton;

        /**
         * Create a DismissHolder.
         */
        public DismissHolder(
            View view)
        {
            messageText = view.findViewById(ViewIds.dismissable_text);
            closeButton = view.findViewById(ViewIds.dismissable_close);
            // DismissHolder is a non-static inner class, so the handler can reach the adapter's
            // getCount and getItem. The listener is attached once per inflated view and serves
            // every later rebind.
            closeButton.setOnClickListener(this::onCloseClick);
        }

        /**
         * Close the displayed item.
         */
        private void onCloseClick(
            View view)
        {
            // Ignores a click when no position has been tagged or the tag is not an Integer.
            if ((view.getTag() == null) || !(view.getTag() instanceof Integer)) {
                return;
            }

            int position = (int) view.getTag();
            // The tag may be stale. If setItems shrinks the list to 2 items, a tagged position of
            // 3 fails this check and the click does nothing.
            if ((position < 0) || (position >= getCount())) {
                return;
            }

            Tournament tournament = getItem(position);
            if (tournament == null) {
                return;
            }

            // This method does not remove the row from the adapter. It only asks the tournament to
            // perform CLOSE.
            tournament.execute(TournamentAction.CLOSE);
        }
    }

    /**
     * Rendering pattern for the view in the spinner.
     */
    public static class ItemHolder {
        public TextView label;

        /**
         * Create an ItemHolder.
         */
        public ItemHolder(
            View view)
        {
            // Looks up the dismissable_text id, here in the collapsed layout.
            label = view.findViewById(ViewIds.dismissable_text);
        }
    }
}
