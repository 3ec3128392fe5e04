/*
 * Shows piece sets with an icon and a label, both in the collapsed spinner and in its drop-down
 * list. Both view methods run the same steps on the same layout. Each reuses a recycled row whose
 * tag is a ViewHolder or inflates a new one, then sets the label from the piece set's string
 * resource id and the icon from its drawable resource id.
 */
package app.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.chess.LayoutIds;
import app.chess.ViewIds;
import fenvitra.PieceSet;

/**
 * Adapter to replace the default ArrayAdapter to support an icon in the dropdown list.
 */
public class IconTextAdapter2 extends ArrayAdapter<PieceSet> {
    /**
     * Create an IconTextAdapter2.
     */
    public IconTextAdapter2(
        Context context,
        PieceSet[] objects)
    {
        // ArrayAdapter wraps the array as a fixed-size list, so calling add, remove or clear on
        // this adapter throws UnsupportedOperationException.
        super(context, LayoutIds.list_item_icon, objects);
    }

    @Override
    public View getDropDownView(
        int position,
        View convertView,
        ViewGroup parent)
    {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        PieceSet item = getItem(position);
        if (item == null) {
            // A null item returns the recycled view unchanged, which may be null.
            return convertView;
        }

        View view = convertView;
        ViewHolder holder;

        // Both methods inflate the same layout with the same holder type, so a row recycled from
        // either path can be reused by the other.
        if (view == null || view.getTag() == null || !(view.getTag() instanceof ViewHolder)) {
            view = inflater.inflate(LayoutIds.list_item_icon, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // setText(int) treats the value as a string resource id and throws
        // Resources.NotFoundException if no such resource exists. setImageResource likewise
        // expects a drawable id.
        holder.labelText.setText(item.getLabelResId());
        holder.iconView.setImageResource(item.getIconResId());

        return view;
    }

    @Override
    public View getView(
        int position,
        View convertView,
        ViewGroup parent)
    {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        PieceSet item = getItem(position);
        if (item == null) {
            return convertView;
        }

        View view = convertView;
        ViewHolder holder;

        if (view == null || view.getTag() == null || !(view.getTag() instanceof ViewHolder)) {
            view = inflater.inflate(LayoutIds.list_item_icon, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.labelText.setText(item.getLabelResId());
        holder.iconView.setImageResource(item.getIconResId());

        return view;
    }

    /**
     * Rendering pattern for the view in the spinner.
     */
    private static class ViewHolder {
        /**
         * The holder is private and static, so only this adapter creates or reads it.
         */
        public TextView labelText;
        public ImageView iconView;

        /**
         * Create a ViewHolder.
         */
        public ViewHolder(
            View view)
        {
            // Each view is looked up once per inflated row, so a reused row skips findViewById.
            labelText = view.findViewById(ViewIds.icon_label);
            iconView = view.findViewById(ViewIds.icon_image);
        }
    }
}
