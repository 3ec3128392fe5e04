/*
 * Renders open seeks, each paired with the server that listed it, as list rows. getView reuses a
 * recycled row whose tag is an EntryHolder, or inflates a new one. It then fills seven text fields
 * from the server name and from the seek's rating, color, rated flag, speed, time control and
 * creation time. Creation times under a day old show as a time and older ones as a date, using two
 * static formatters shared by all instances.
 */
package app.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.chess.KeyValuePair;
import app.chess.LabelText;
import app.chess.LayoutIds;
import app.chess.ViewIds;
import app.chess.server.ChessServer;
import model.Seek;

import java.util.List;

/**
 * An adapter for populating view entries for detailed seek entries.
 */
public class DetailedEntryAdapter extends ArrayAdapter<KeyValuePair<ChessServer, Seek>> {
    private static final java.text.DateFormat timeFormat =
        java.text.SimpleDateFormat.getTimeInstance();
    private static final java.text.DateFormat dateFormat =
        java.text.SimpleDateFormat.getDateInstance(
            java.text.DateFormat.MEDIUM);

    /**
     * Create a DetailedEntryAdapter.
     */
    public DetailedEntryAdapter(
        Context context,
        List<KeyValuePair<ChessServer, Seek>> seeks)
    {
        // The caller's list becomes the backing store, so changes to it appear after
        // notifyDataSetChanged.
        super(context, LayoutIds.list_item_detailed_seek, seeks);
    }

    @Override
    public View getView(
        int position,
        View convertView,
        ViewGroup parent)
    {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        KeyValuePair<ChessServer, Seek> instance = getItem(position);
        if (instance == null) {
            // A null item returns the recycled view unchanged, which may be null.
            return convertView;
        }

        ChessServer server = instance.getKey();
        Seek seek = instance.getValue();

        View view = convertView;
        EntryHolder holder;
        // Only a view tagged with an EntryHolder is reused; any other view is replaced by a new
        // inflation.
        if (view == null || view.getTag() == null || !(view.getTag() instanceof EntryHolder)) {
            // Create a new view.
            view = inflater.inflate(LayoutIds.list_item_detailed_seek, parent, false);
            holder = new EntryHolder(view);
            view.setTag(holder);
        } else {
            // Reuse an existing view.
            holder = (EntryHolder) view.getTag();
        }

        holder.nameText.setText(server.getServerName());
        // The rating is wrapped in parentheses only when it is present. A null rating sets an
        // empty string, which also clears a reused row.
        holder.codeText.setText((seek.getRating() != null) ? "(" +
            LabelText.formatOptionalInt(getContext(), seek.getRating()) + ")" :
            "");
        holder.typeText.setText(LabelText.getColorName(getContext(), seek.getColor(), false));
        holder.statusText.setText(LabelText.getBooleanLabel(getContext(), seek.isRated()));
        // The speed name is shown only for timed seeks. Untimed seeks get an empty string, so a
        // recycled row never keeps an old speed.
        holder.noteText.setText(seek.isTimed() ?
            LabelText.getSpeedName(getContext(), seek.getTimeControl()) : "");
        // The timed flag is passed along with minutes and increment, so the formatter receives
        // both timed and untimed seeks.
        holder.summaryText.setText(LabelText.formatTimeControl(getContext(),
            seek.isTimed(), seek.getMinutes(), seek.getIncrement()));

        if (seek.getCreated() != null) {
            // Show the date for entries older than a day, else the time.
            if ((System.currentTimeMillis() - seek.getCreated().getTime()) > (long) 24 * 3600 * 1000) {
                holder.timestampText.setText(dateFormat.format(seek.getCreated()));
            } else {
                holder.timestampText.setText(timeFormat.format(seek.getCreated()));
            }
        } else {
            // Cleared when the creation time is null, so a reused row loses its previous
            // timestamp.
            holder.timestampText.setText("");
        }

        return view;
    }

    /**
     * Rendering pattern for a view in the list.
     */
    public static class EntryHolder {
        public TextView nameText;

        public TextView codeText;

        public TextView typeText;

        public TextView statusText;

        public TextView noteText;

        public TextView summaryText;

        public TextView timestampText;

        /**
         * Create an EntryHolder.
         */
        public EntryHolder(
            View view)
        {
            nameText = view.findViewById(ViewIds.seek_name);
            // Bound to the seek_rating view; holds the bracketed rating text.
            codeText = view.findViewById(ViewIds.seek_rating);
            typeText = view.findViewById(ViewIds.seek_color);
            statusText = view.findViewById(ViewIds.seek_status);
            noteText = view.findViewById(ViewIds.seek_speed);
            summaryText = view.findViewById(ViewIds.seek_time_control);
            timestampText = view.findViewById(ViewIds.seek_timestamp);
        }
    }
}
