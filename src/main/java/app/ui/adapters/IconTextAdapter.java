/*
 * Shows an array of BoardTexture values as rows with a title and an image. The closed view and the
 * drop-down list use the same row layout and holder. Each BoardTexture supplies two integer ids:
 * the one from getThumbnailResId becomes the title text and the one from getPrimaryResId becomes
 * the image. The drop-down view sets an image only when the image id is positive, while the closed
 * view always sets it.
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
import fenvitra.BoardTexture;

public class IconTextAdapter
extends ArrayAdapter<BoardTexture> {
    public IconTextAdapter(Context context, BoardTexture[] boardTextureArray) {
        super(context, LayoutIds.ICON_TEXT_ITEM, boardTextureArray);
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup viewGroup) {
        LayoutInflater layoutInflater = LayoutInflater.from(this.getContext());
        BoardTexture boardTexture = this.getItem(position);
        if (boardTexture == null) {
            return view;
        }
        IconViewHolder iconViewHolder;
        // A recycled row is reused only when its tag is an IconViewHolder; any other view is
        // replaced by a freshly inflated row.
        if (view != null && view.getTag() != null && view.getTag() instanceof IconViewHolder) {
            iconViewHolder = (IconViewHolder)view.getTag();
        } else {
            view = layoutInflater.inflate(LayoutIds.ICON_TEXT_ITEM, viewGroup, false);
            iconViewHolder = new IconViewHolder(view);
            view.setTag(iconViewHolder);
        }
        iconViewHolder.titleView.setText(boardTexture.getThumbnailResId());
        int iconResId = boardTexture.getPrimaryResId();
        // The visibility flag is chosen by the sign of the id, one value for zero or below and
        // another for positive ids, and the image is loaded only in the positive case.
        iconViewHolder.iconView.setVisibility(iconResId <= 0 ? 8 : 0);
        if (iconResId > 0) {
            iconViewHolder.iconView.setImageResource(boardTexture.getPrimaryResId());
        }
        return view;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        LayoutInflater layoutInflater = LayoutInflater.from(this.getContext());
        BoardTexture boardTexture = this.getItem(position);
        if (boardTexture == null) {
            return view;
        }
        IconViewHolder iconViewHolder;
        if (view != null && view.getTag() != null && view.getTag() instanceof IconViewHolder) {
            iconViewHolder = (IconViewHolder)view.getTag();
        } else {
            view = layoutInflater.inflate(LayoutIds.ICON_TEXT_ITEM, viewGroup, false);
            iconViewHolder = new IconViewHolder(view);
            view.setTag(iconViewHolder);
        }
        iconViewHolder.titleView.setText(boardTexture.getThumbnailResId());
        iconViewHolder.iconView.setImageResource(boardTexture.getPrimaryResId());
        return view;
    }

    /**
     * Holds the title and image views, looked up once for each inflated row.
     */
    private static class IconViewHolder {
        public TextView titleView;
        public ImageView iconView;

        public IconViewHolder(View view) {
            this.titleView = view.findViewById(ViewIds.ICON_TITLE_TEXT);
            this.iconView = view.findViewById(ViewIds.ICON_IMAGE);
        }
    }
}
