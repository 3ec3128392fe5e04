/*
 * Adapts a list of LabelledOption for a spinner-like view. The closed view shows "label:
 * description" on one row, while each drop-down row shows the description under a header that
 * appears only where an item's label differs from the previous item's. Header decisions compare
 * neighbours only, so the list must already be ordered by label for each label to get a single
 * header. Both views reuse a recycled row only when its tag holds the matching holder type, and
 * inflate a fresh row otherwise.
 */
package app.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.category.LabelledOption;
import app.chess.LayoutIds;
import app.chess.ViewIds;

import java.util.List;

public class GroupedItemAdapter
extends ArrayAdapter<LabelledOption> {
    public GroupedItemAdapter(Context context, List<LabelledOption> list) {
        // The base adapter is given the simple list item layout, and getView inflates that same
        // layout itself.
        super(context, LayoutIds.SIMPLE_LIST_ITEM, list);
    }

    /**
     * Returns true for position 0 and wherever the previous label differs. Example with labels X,
     * X, Y: positions 0 and 2 get headers and position 1 does not. A null item yields false, and a
     * null previous item yields true.
     */
    private boolean shouldShowHeader(int position) {
        LabelledOption labelledOption = this.getItem(position);
        if (labelledOption == null) {
            return false;
        }
        if (position > 0) {
            LabelledOption labelledOption2 = this.getItem(position - 1);
            if (labelledOption2 == null) {
                return true;
            }
            return !labelledOption.getLabel(this.getContext()).equals(labelledOption2.getLabel(this.getContext()));
        }
        return true;
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup viewGroup) {
        LayoutInflater layoutInflater = LayoutInflater.from(this.getContext());
        LabelledOption labelledOption = this.getItem(position);
        if (labelledOption == null) {
            // For a null item the recycled view is handed back unchanged, and it may be null.
            return view;
        }
        boolean showHeader = this.shouldShowHeader(position);
        DropDownViewHolder dropDownViewHolder;
        // The instanceof test keeps a row built by getView, whose tag is an ItemViewHolder, from
        // being reused as a drop-down row.
        if (view != null && view.getTag() != null && view.getTag() instanceof DropDownViewHolder) {
            dropDownViewHolder = (DropDownViewHolder)view.getTag();
        } else {
            view = layoutInflater.inflate(LayoutIds.GROUPED_DROPDOWN_ITEM, viewGroup, false);
            dropDownViewHolder = new DropDownViewHolder(view);
            view.setTag(dropDownViewHolder);
        }
        // Both branches set the visibility, since a recycled row keeps its earlier state. GONE also
        // removes the header from the layout.
        if (showHeader) {
            dropDownViewHolder.headerView.setText(labelledOption.getLabel(this.getContext()));
            dropDownViewHolder.headerView.setVisibility(View.VISIBLE);
        } else {
            dropDownViewHolder.headerView.setVisibility(View.GONE);
        }
        dropDownViewHolder.textView.setText(labelledOption.getDescription(this.getContext()));
        return view;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        LayoutInflater layoutInflater = LayoutInflater.from(this.getContext());
        LabelledOption labelledOption = this.getItem(position);
        if (labelledOption == null) {
            return view;
        }
        ItemViewHolder itemViewHolder;
        if (view != null && view.getTag() != null && view.getTag() instanceof ItemViewHolder) {
            itemViewHolder = (ItemViewHolder)view.getTag();
        } else {
            view = layoutInflater.inflate(LayoutIds.SIMPLE_LIST_ITEM, viewGroup, false);
            itemViewHolder = new ItemViewHolder(view);
            view.setTag(itemViewHolder);
        }
        // Example: label "Speed" and description "Fast" give the text "Speed: Fast".
        itemViewHolder.textView.setText(String.format("%s: %s", labelledOption.getLabel(this.getContext()), labelledOption.getDescription(this.getContext())));
        return view;
    }

    /**
     * Caches the header and description views of one drop-down row, so a recycled row skips the
     * lookups.
     */
    public static class DropDownViewHolder {
        public TextView headerView;
        public TextView textView;

        public DropDownViewHolder(View view) {
            this.headerView = view.findViewById(ViewIds.HEADER_TEXT);
            this.textView = view.findViewById(ViewIds.DESCRIPTION_TEXT);
        }
    }

    public static class ItemViewHolder {
        public TextView textView;

        public ItemViewHolder(View view) {
            this.textView = view.findViewById(16908308);
        }
    }
}
