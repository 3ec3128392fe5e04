/*
 * Adapts a list of color schemes for a spinner, showing each as a row with a label, a light and
 * dark swatch and an edit button, and reporting button taps through ItemClickListener. When
 * dropDown is set the closed spinner also uses the full row; otherwise it shows only the label in
 * a plain spinner item. Each button is tagged with its row position so the row's click handler can
 * look up the scheme at tap time.
 */
package app.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import app.chess.LayoutIds;
import app.chess.ViewIds;

import com.calvelix.chess.views.ColorCheckerViewer;

import java.util.List;

import colors.ColorScheme;

public class ColorPairSpinnerAdapter extends ArrayAdapter<ColorScheme> {

    public interface ItemClickListener {
        void onItemClick(ColorScheme colorScheme);
    }

    /**
     * Caches the row's child views and is stored as the row view's tag so a recycled row skips the
     * lookups.
     */
    private class ViewHolder {
        public TextView  label;
        public ImageButton button;
        public ColorCheckerViewer swatch;

        public ViewHolder(View view) {
            label  = view.findViewById(ViewIds.labelView);
            button = view.findViewById(ViewIds.buttonView);
            swatch = view.findViewById(ViewIds.swatchView);

            ViewHolder holder = this;

            button.setOnClickListener((v) -> { holder.onButtonClick(v); });
        }

        /**
         * Uses the position stored on the button when the row was last bound and ignores a tag
         * that is missing or out of range, for example after the list shrinks.
         */
        private void onButtonClick(View view) {

            if (view.getTag() != null && view.getTag() instanceof Integer) {
                int position = (Integer) view.getTag();

                if (position >= 0 && position < getCount()) {
                    ColorScheme colorPair = getItem(position);

                    if (listener != null) {
                        listener.onItemClick(colorPair);
                    }
                }
            }
        }
    }

    private final ItemClickListener listener;
    private final boolean dropDown;


    public  ColorPairSpinnerAdapter(Context instance, List<ColorScheme> colorPairs, ItemClickListener listener, boolean dropDown) {
        super(instance,
                dropDown
                ? LayoutIds.colorPairItem
                : android.R.layout.simple_spinner_dropdown_item, colorPairs);
        this.listener = listener;
        this.dropDown = dropDown;
    }

    /**
     * createDropDown is true for the open list; the dropDown flag from the constructor sends the
     * closed view down the same full-row path. A null item returns the supplied view unchanged.
     */
    private View bindView(int position, View view, ViewGroup parent, boolean createDropDown) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        ColorScheme colorPair = getItem(position);

        if (colorPair == null) {
            return view;
        }

        if (dropDown || createDropDown) {

            // Reuse the supplied view, if possible. Otherwise, inflate a new view.

            ViewHolder holder;

            if ((view != null) && (view.getTag() != null) && (view.getTag() instanceof ViewHolder)) {
                holder = (ViewHolder) view.getTag();
            } else {
                view   = inflater.inflate(LayoutIds.colorPairItem, parent, false);
                holder = new ViewHolder(view);
                view.setTag(holder);
            }

            holder.label.setText(colorPair.getLabel());
            holder.button.setTag(position);
            // The edit button shows only for editable schemes and only when a listener exists to
            // receive the tap.
            holder.button.setVisibility(colorPair.isEditable() && listener != null ? View.VISIBLE : View.GONE);

            holder.swatch.setLightColor(colorPair.getLightColor());
            holder.swatch.setDarkColor(colorPair.getDarkColor());

        } else {
            // This branch always inflates a fresh view, so a recycled full row is never reused as
            // a plain label.
            view = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
            ((TextView) view).setText(colorPair.getLabel());
        }

        return view;
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup parent) {
        return bindView(position, view, parent, true);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        return bindView(position, view, parent, false);
    }
}
