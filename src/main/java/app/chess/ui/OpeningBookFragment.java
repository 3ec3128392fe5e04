/*
 * Lists the opening-book moves from an OpeningBookView model as rows produced by a
 * PercentageBarAdapter inside a plain LinearLayout. The adapter is created alongside the view in
 * onCreateView and released in onDestroyView. onResume registers the fragment with the model and
 * rebuilds the rows, and each "openingBookMoves" message rebuilds them again while the fragment is
 * registered.
 */
package app.chess.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import app.chess.LayoutIds;
import app.chess.ViewIds;
import app.search.BookMove;
import app.ui.adapters.PercentageBarAdapter;
import app.ui.panels.OpeningBookView;

import activity.MessageListener;
import activity.ActivityBase;

public class OpeningBookFragment extends Fragment implements MessageListener {
    private OpeningBookView bookModel;
    private PercentageBarAdapter bookAdapter;
    private LinearLayout bookContainer;
    
    /**
     * Refresh the entire opening book display
     */
    private void refresh() {
        updateBookMoves();
    }

    private void updateBookMoves() {
        if (!isAdded()) return;
        if (bookModel == null) return;
        // This check also covers the adapter, because both fields are set in onCreateView and
        // cleared together in onDestroyView.
        if (bookContainer == null) return;
        Iterable<BookMove> bookMoves = bookModel.getOpeningBookMoves();
        bookAdapter.setItems(bookMoves);
        bookAdapter.notifyDataSetChanged();
        // Every row is discarded and rebuilt on each update; with an adapter count of 5 the
        // container ends up with exactly 5 children, whatever it held before.
        bookContainer.removeAllViews();
        int count = bookAdapter.getCount();
        for (int i = 0; i < count; i++) {
            // Passing null as the convertView gives the adapter no old row to reuse, so each row
            // is newly built.
            View view = bookAdapter.getView(i, null, bookContainer);
            bookContainer.addView(view);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.openingBook, container, false);
        
        // Initialize view references
        bookContainer = view.findViewById(ViewIds.bookMoves);
        
        // Create the adapter
        bookAdapter = new PercentageBarAdapter(getContext());
        return view;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        bookContainer = null;
        bookAdapter = null;
    }
    
    @Override
    public void onPause() {
        ActivityBase model = this.bookModel;
        if (model != null) {
            model.removeMessageListener(this);
        }
        super.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        ActivityBase model = this.bookModel;
        if (model != null) {
            model.addMessageListener(this);
            refresh();
        }
    }
    
    /**
     * Set the model for this view.
     */
    public void setBookModel(OpeningBookView model) {
        // Only stores the model; it takes effect at the next onResume.
        this.bookModel = model;
    }
    
    // MessageListener implementation
    @Override
    public void onMessage(String message) {
        if (!isAdded()) {
            return;
        }
        
        // Any other message is ignored.
        if ("openingBookMoves".equals(message)) {
            updateBookMoves();
        }
    }
}
