/*
 * Lists opening books in a spinner, grouped by where each book came from. setItems buckets the
 * books by source, then refills the adapter group by group in the declaration order of the
 * BookSource enum, with each bucket sorted by name. getDropDownView draws a header above the first
 * book of each group by comparing each row's source with the row above, and shows a delete button
 * on every book that is not BUILT_IN. The DropDownHolder click handler unregisters the book at the
 * tagged position, and getView shows only the book name in the collapsed spinner.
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
import app.search.BookSource;
import app.search.OpeningBook;
import app.search.OpeningBookManager;

/**
 * An adapter to populate a spinner with descriptions of
 * opening books grouped by source.
 */
public class GroupedDeletableAdapter extends ArrayAdapter<OpeningBook> {
    /**
     * Create a GroupedDeletableAdapter.  The argument specifies
     * the current activity.
     */
    public GroupedDeletableAdapter(
        Context context)
    {
        // The adapter starts with its own empty mutable list, which setItems clears and refills.
        super(context, android.R.layout.simple_spinner_item, new ArrayList<>());
    }

    /**
     * Compare two books based on name.
     */
    private static int compareByName(
        OpeningBook book1,
        OpeningBook book2)
    {
        // String.compareTo is case-sensitive and compares character codes, so "Zeta" sorts before
        // "alpha". A null name throws NullPointerException.
        return book1.getName().compareTo(book2.getName());
    }

    /**
     * Specify the list of books to be shown.
     */
    public void setItems(
        Iterable<OpeningBook> books)
    {
        // Group the books based on source.
        Map<BookSource, List<OpeningBook>> bookMap = new HashMap<>();

        for (OpeningBook book : books) {
            BookSource source = book.getSource();
            // A bucket is created the first time a source is seen. Books keep their input order
            // inside a bucket until the sort below.
            if (!bookMap.containsKey(source)) {
                bookMap.put(source, new ArrayList<>());
            }

            List<OpeningBook> bookList = bookMap.get(source);
            if (bookList != null) {
                bookList.add(book);
            }
        }

        // Clearing happens only after grouping finishes, so an exception while reading the
        // iterable leaves the previous list in place.
        clear();

        // Walking the enum rather than the map gives a fixed group order. A book whose source is
        // null sits under a null map key, which this loop never visits, so it is not added.
        for (BookSource source : BookSource.values()) {
            if (bookMap.containsKey(source)) {
                List<OpeningBook> bookList = bookMap.get(source);
                // Collections.sort is stable, so books with equal names keep their input order.
                if (bookList != null) {
                    // Sort the books based on name.
                    Collections.sort(bookList, GroupedDeletableAdapter::compareByName);

                    for (OpeningBook book : bookList) {
                        add(book);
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

        OpeningBook book = getItem(position);
        if (book == null) {
            return convertView;
        }

        BookSource source = book.getSource();
        // Row 0 always gets a header, and any later row gets one when its source differs from the
        // row above. For sources A, A, B, headers appear on rows 0 and 2 only.
        boolean showHeader = (position == 0);
        if (position > 0) {
            OpeningBook previous = getItem(position - 1);
            // Reference comparison is exact for enum constants. A null previous item also forces a
            // header.
            showHeader = (previous == null) || (source != previous.getSource());
        }

        View view = convertView;
        DropDownHolder holder;
        // Only a view tagged with a DropDownHolder is reused; a collapsed-row view is never reused
        // here.
        if (view == null || view.getTag() == null || !(view.getTag() instanceof DropDownHolder)) {
            // Create a new view.
            view = inflater.inflate(LayoutIds.list_item_deletable_book, parent, false);
            holder = new DropDownHolder(view);
            view.setTag(holder);
        } else {
            // Reuse an existing view.
            holder = (DropDownHolder) view.getTag();
        }

        // Both branches set visibility, so a recycled row that had a header loses it when the
        // header is not needed.
        if (showHeader) {
            holder.headerText.setText(LabelText.getSourceName(getContext(), source));
            holder.header.setVisibility(View.VISIBLE);
        } else {
            holder.header.setVisibility(View.GONE);
        }

        holder.nameText.setText(book.getName());
        // The row position stored here is what the delete handler reads to find the book.
        holder.deleteButton.setTag(position);
        // BUILT_IN books never get a delete button. Visibility is reset on every bind because rows
        // are reused.
        holder.deleteButton.setVisibility((book.getSource() == BookSource.BUILT_IN) ?
            View.GONE : View.VISIBLE);

        return view;
    }

    @Override
    public View getView(
        int position,
        View convertView,
        ViewGroup parent)
    {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        OpeningBook book = getItem(position);
        if (book == null) {
            return convertView;
        }

        View view = convertView;
        ItemHolder holder;
        if (view == null || view.getTag() == null || !(view.getTag() instanceof ItemHolder)) {
            // Create a new view.
            view = inflater.inflate(LayoutIds.list_item_single_book, parent, false);
            holder = new ItemHolder(view);
            view.setTag(holder);
        } else {
            // Reuse an existing view.
            holder = (ItemHolder) view.getTag();
        }

        holder.label.setText(book.getName());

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
            header = view.findViewById(ViewIds.book_header);
            headerText = view.findViewById(ViewIds.book_header_text);
            nameText = view.findViewById(ViewIds.book_name);
            deleteButton = view.findViewById(ViewIds.book_delete);
            // DropDownHolder is a non-static inner class, so the handler can use the adapter's
            // getCount, getItem and getContext.
            deleteButton.setOnClickListener(this::onDeleteClick);
        }

        /**
         * Delete the displayed item.
         */
        private void onDeleteClick(
            View view)
        {
            // Ignores a click when no Integer position has been tagged.
            if ((view.getTag() == null) || !(view.getTag() instanceof Integer)) {
                return;
            }

            int position = (int) view.getTag();
            // Rejects a stale tag from a row drawn before the list shrank, for example position 4
            // when getCount() is 3.
            if ((position < 0) || (position >= getCount())) {
                return;
            }

            OpeningBook book = getItem(position);

            // Hands the book to the manager with false as the last argument. This method itself
            // does not change the adapter's list.
            OpeningBookManager.unregisterBook(getContext(), book, false);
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
            // Binds the collapsed layout's book_label view.
            label = view.findViewById(ViewIds.book_label);
        }
    }
}
