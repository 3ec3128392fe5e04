/*
 * Displays the move-list text built by a MoveListView model and scrolls so that the current move,
 * marked by an underline span, sits in the middle of the view. onResume registers the fragment
 * with the model and redraws, and onPause unregisters it. While registered, onMessage sends the
 * "moves" and "movesVisible" messages to their update methods, and each of those returns early
 * when the fragment is detached or has no model.
 */
package app.chess.ui;

import android.os.Bundle;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.chess.LayoutIds;
import app.chess.ViewIds;
import app.ui.panels.MoveListView;

import activity.MessageListener;
import activity.ActivityBase;

public class MovesFragment extends Fragment implements MessageListener {
    private MoveListView movesModel;
    private TextView movesTextView;
    private ScrollView scrollView;
    
    /**
     * Refresh the entire moves display
     */
    private void refresh() {
        updateMoves();
        updateMovesVisibility();
    }

    private void updateMoves() {
        if (!isAdded()) return;
        if (movesModel == null) return;
        if (movesTextView != null) {
            movesTextView.setText(movesModel.buildText());
            // Once the new text is laid out, centre the line of the current (underlined) move
            final ScrollView sv = scrollView;
            // Local copies let the posted callback keep working even if onDestroyView clears the
            // fields before it runs.
            final TextView tv = movesTextView;
            sv.post(() -> {
                Spanned text = (Spanned) tv.getText();
                UnderlineSpan[] current = text.getSpans(0, text.length(), UnderlineSpan.class);
                // Only the first underline span counts, and the scroll is skipped if there is none
                // or the text has no layout yet.
                if (tv.getLayout() != null && current.length > 0) {
                    int top = (int)((tv.getLayout().getLineForOffset(text.getSpanStart(current[0])) + 0.5) * tv.getLineHeight());
                    sv.smoothScrollTo(0, top - (sv.getHeight() / 2));
                }
            });
        }
    }

    private void updateMovesVisibility() {
        if (!isAdded()) return;
        if (movesModel == null) return;
        if (movesTextView != null) {
            movesTextView.setVisibility(movesModel.isMoveListVisible() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.moveList, container, false);
        
        // Initialize view references
        scrollView = view.findViewById(ViewIds.moveListScroll);
        movesTextView = view.findViewById(ViewIds.moveListText);
        // LinkMovementMethod lets clickable spans inside the move text react to taps.
        movesTextView.setMovementMethod(LinkMovementMethod.getInstance());
        return view;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the view references lets the old hierarchy be released; an already-posted
        // scroll callback still holds its own copies.
        scrollView = null;
        movesTextView = null;
    }
    
    @Override
    public void onPause() {
        // Unregistering here pairs with the registration in onResume, so no update runs while the
        // fragment is paused.
        ActivityBase model = this.movesModel;
        if (model != null) {
            model.removeMessageListener(this);
        }
        super.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        ActivityBase model = this.movesModel;
        if (model != null) {
            model.addMessageListener(this);
            refresh();
        }
    }
    
    /**
     * Set the model for this view.
     */
    public void setMovesModel(MoveListView model) {
        // Only stores the model. Registration and the first refresh happen in onResume().
        this.movesModel = model;
    }
    
    // MessageListener implementation
    @Override
    public void onMessage(String message) {
        if (!isAdded()) {
            return;
        }
        
        // Messages other than these two are ignored.
        switch (message) {
            case "moves":
                updateMoves();
                break;
            case "movesVisible":
                updateMovesVisibility();
                break;
        }
    }
}
