package app.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.chess.LayoutIds;
import app.chess.ViewIds;
import app.search.BookMove;

/**
 * An adapter to populate a ListView with book moves along
 * with a bar that indicates the relative weight of each move.
 */
public class PercentageBarAdapter extends ArrayAdapter<BookMove> {
    /**
     * Create a PercentageBarAdapter.
     */
    public PercentageBarAdapter(
        Context context)
    {
        // The same row layout that getView inflates.
        super(context, LayoutIds.list_item_usage_bar, new ArrayList<>());
    }

    /**
     * Compare two options based on percentage, highest first.
     */
    private static int compareByPercent(
        BookMove move1,
        BookMove move2)
    {
        // The arguments are reversed so the heaviest move comes first. Double.compare treats NaN
        // as the largest value, so after the reversal a NaN weight sorts ahead of all others.
        return Double.compare(move2.getWeight(), move1.getWeight());
    }

    /**
     * Specify the list of options to be shown.
     */
    public void setItems(
        Iterable<BookMove> moves)
    {
        // The list is cleared before the null check, so a null argument leaves the list empty.
        clear();

        List<BookMove> moveList = new ArrayList<>();
        if (moves != null) {
            // Sort the moves based on percentage.
            for (BookMove move : moves) {
                moveList.add(move);
            }

            // Collections.sort is stable, so moves with equal weight keep their input order.
            Collections.sort(moveList, PercentageBarAdapter::compareByPercent);
        }

        for (BookMove move : moveList) {
            add(move);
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

        BookMove move = getItem(position);
        if (move == null) {
            return convertView;
        }

        View view = convertView;
        UsageHolder holder;
        if (view == null || view.getTag() == null || !(view.getTag() instanceof UsageHolder)) {
            // Create a new view.
            view = inflater.inflate(LayoutIds.list_item_usage_bar, parent, false);
            holder = new UsageHolder(view);
            view.setTag(holder);
        } else {
            // Reuse an existing view.
            holder = (UsageHolder) view.getTag();
        }

        holder.titleText.setText(move.getMove().getSan());
        // The weight is a fraction and is shown as a percentage with at most one decimal. For
        // example, 0.4567 becomes "45.7%" and 0.5 becomes "50%". The "%%" produces a literal
        // percent sign.
        holder.percentText.setText(String.format("%s%%", new DecimalFormat("0.#")
            .format(move.getWeight() * 100)));

        // A zero width lets the layout weights split the row. A weight of 0.3 gives the left bar
        // 0.3 and the right bar 0.7, so the left bar fills 30%. This assumes the weight lies
        // between 0 and 1.
        holder.barLeft.setLayoutParams(new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.MATCH_PARENT, (float) move.getWeight()));
        holder.barRight.setLayoutParams(new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.MATCH_PARENT, (float) (1 - move.getWeight())));

        return view;
    }

    /**
     * Rendering pattern for the view in the usage list.
     */
    public static class UsageHolder {
        public TextView titleText;

        public TextView percentText;

        public View barLeft;

        public View barRight;

        /**
         * Create a UsageHolder.
         */
        public UsageHolder(
            View view)
        {
            titleText = view.findViewById(ViewIds.usage_title);
            percentText = view.findViewById(ViewIds.usage_percent);
            barLeft = view.findViewById(ViewIds.usage_bar_left);
            barRight = view.findViewById(ViewIds.usage_bar_right);
        }
    }
}
