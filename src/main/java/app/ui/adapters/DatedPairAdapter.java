/*
 * Renders challenges, each paired with the server it came from, as list rows. getView reuses a
 * recycled row whose tag holds a PairHolder, or inflates a new one, and then fills the row's text
 * fields from the challenge. The server's username decides whether the user appears as the
 * challenger or the challenged side. The challenge date shows as a date or a time depending on its
 * age, and two static formatters are shared by every instance.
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
import app.chess.StringIds;
import app.chess.ViewIds;
import app.chess.server.ChessServer;
import model.Challenge;

import java.util.List;

/**
 * An adapter for populating view entries for challenges.
 */
public class DatedPairAdapter extends ArrayAdapter<KeyValuePair<ChessServer, Challenge>> {
    /**
     * Default-locale time style, used for entries less than a day old.
     */
    private static final java.text.DateFormat timeFormat =
        java.text.SimpleDateFormat.getTimeInstance();
    /**
     * Medium-length date in the default locale, used for entries older than a day.
     */
    private static final java.text.DateFormat dateFormat =
        java.text.SimpleDateFormat.getDateInstance(
            java.text.DateFormat.MEDIUM);

    /**
     * Create a DatedPairAdapter.
     */
    public DatedPairAdapter(
        Context context,
        List<KeyValuePair<ChessServer, Challenge>> challenges)
    {
        // ArrayAdapter keeps the caller's list as its backing store, so later changes to that list
        // show once notifyDataSetChanged is called.
        super(context, LayoutIds.list_item_detailed_challenge, challenges);
    }

    @Override
    public View getView(
        int position,
        View convertView,
        ViewGroup parent)
    {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        KeyValuePair<ChessServer, Challenge> instance = getItem(position);
        if (instance == null) {
            // A null item returns the recycled view unchanged, which may be null.
            return convertView;
        }

        ChessServer server = instance.getKey();
        Challenge challenge = instance.getValue();

        View view = convertView;
        PairHolder holder;
        if (view == null || view.getTag() == null || !(view.getTag() instanceof PairHolder)) {
            // Create a new view.
            view = inflater.inflate(LayoutIds.list_item_detailed_challenge, parent, false);
            holder = new PairHolder(view);
            view.setTag(holder);
        } else {
            // Reuse an existing view.
            holder = (PairHolder) view.getTag();
        }

        // Set to an empty string when there are no details, so a reused row does not keep the
        // previous challenge's description.
        holder.statusText.setText(
            challenge.hasDetails() ? LabelText.describeGame(getContext(), challenge) : "");

        // The match ignores case, so a username of "Player1" matches a challenger stored as
        // "player1". When it matches, the row reads You against the opponent, with the sent
        // summary.
        if (server.getUsername().equalsIgnoreCase(challenge.getChallenger())) {
            holder.firstText.setText(StringIds.you);
            holder.secondText.setText(challenge.getChallenged());
            holder.summaryText.setText(StringIds.challenge_sent);
        } else if (server.getUsername().equalsIgnoreCase(challenge.getChallenged())) {
            holder.firstText.setText(challenge.getChallenger());
            holder.secondText.setText(StringIds.you);
            holder.summaryText.setText(StringIds.challenge_received);
        } else {
            holder.firstText.setText(challenge.getChallenger());
            holder.secondText.setText(challenge.getChallenged());
            holder.summaryText.setText(StringIds.challenge_received);
        }

        holder.amountText.setText(
            LabelText.getColorName(getContext(), challenge.getColor(), false));

        if (challenge.getDate() != null) {
            // Show the date for entries older than a day, else the time.
            if ((System.currentTimeMillis() - challenge.getDate().getTime()) > (long) 24 * 3600 * 1000) {
                holder.timestampText.setText(dateFormat.format(challenge.getDate()));
            } else {
                holder.timestampText.setText(timeFormat.format(challenge.getDate()));
            }
        } else {
            // Cleared when there is no date, so a reused row drops its old timestamp.
            holder.timestampText.setText("");
        }

        return view;
    }

    /**
     * Rendering pattern for a view in the list.
     */
    public static class PairHolder {
        public TextView firstText;

        public TextView secondText;

        public TextView summaryText;

        /**
         * Shows the challenge's color name, bound to the challenge_color view.
         */
        public TextView amountText;

        public TextView statusText;

        public TextView timestampText;

        /**
         * Create a PairHolder.
         */
        public PairHolder(
            View view)
        {
            // Each view is looked up once per inflated row, so rebinding a reused row skips
            // findViewById.
            firstText = view.findViewById(ViewIds.challenge_first);
            secondText = view.findViewById(ViewIds.challenge_second);
            summaryText = view.findViewById(ViewIds.challenge_summary);
            amountText = view.findViewById(ViewIds.challenge_color);
            statusText = view.findViewById(ViewIds.challenge_status);
            timestampText = view.findViewById(ViewIds.challenge_timestamp);
        }
    }
}
