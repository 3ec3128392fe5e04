/*
 * Displays the current move comment of an EvaluationView and keeps it current through messages.
 * The model is set with setCommentModel, but the fragment subscribes only while resumed: onResume
 * registers and refreshes, and onPause unregisters. The message "moves" redraws the text and
 * scroll position, while "movesVisible" only toggles visibility. The view references exist from
 * onCreateView to onDestroyView, and each update method checks isAdded, the model and the views
 * first, so messages outside that window are ignored.
 */
package app.chess.ui;

import app.ui.panels.EvaluationView;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.chess.LayoutIds;
import app.chess.ViewIds;

import chess.MoveComment;

import activity.MessageListener;
import activity.ActivityBase;

/**
 * Shows the move comment from an EvaluationView as HTML, scrolled to the comment's position, and
 * reacts to the "moves" and "movesVisible" messages.
 */
public class EvaluationFragment extends Fragment implements MessageListener {
    /**
     * Null until setCommentModel; the same object is also used as an ActivityBase for listener
     * registration.
     */
    private EvaluationView commentModel;
    private TextView commentTextView;
    private ScrollView scrollView;
    
    /**
     * Refresh the entire move comment display
     */
    private void refresh() {
        // Text first, then visibility, covering both things that onMessage updates separately.
        updateComment();
        updateCommentVisibility();
    }

    private void updateComment() {
        if (!isAdded()) return;
        if (commentModel == null) return;
        // Without a text view or an evaluation, the old text and scroll position stay as they are.
        if ((commentTextView == null) || (commentModel.getEvaluation() == null)) return;

        MoveComment moveComment = commentModel.getEvaluation();
        // Html.fromHtml parses the text, so tags render as formatting rather than showing as
        // literal text.
        commentTextView.setText(Html.fromHtml(moveComment.getText()));

        // Center the line holding the comment's text offset, or scroll to the bottom without a layout
        TextView child = commentTextView;
        // getLayout is null before the text view has been laid out, so the line cannot be found
        // and the view scrolls to the bottom instead.
        if (child.getLayout() != null) {
            // Targets the middle of the line holding getPosition(). For example, line 3 with a 40
            // px line height gives (3 + 0.5) * 40 = 140. In a 200 px tall scroll view the target
            // is 140 - 100 = 40, which puts that line at the centre.
            int top = (int)((child.getLayout().getLineForOffset(moveComment.getPosition()) + 0.5) * child.getLineHeight());
            // A negative target, as for an early line, is clamped to the top by the scroll view.
            scrollView.smoothScrollTo(0, top - (scrollView.getHeight() / 2));
        }
        else {
            scrollView.fullScroll(View.FOCUS_DOWN);
        }
    }

    private void updateCommentVisibility() {
        if (!isAdded()) return;
        if (commentModel == null) return;
        if (commentTextView != null) {
            // GONE hides the comment and frees its space in the layout.
            commentTextView.setVisibility(commentModel.shouldShowEvaluation() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.comment, container, false);
        
        // Initialize view references
        scrollView = view.findViewById(ViewIds.commentScroll);
        commentTextView = view.findViewById(ViewIds.commentText);
        return view;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With these cleared, the update methods do nothing until onCreateView() runs again.
        scrollView = null;
        commentTextView = null;
    }
    
    @Override
    public void onPause() {
        ActivityBase model = this.commentModel;
        if (model != null) {
            // Pairs with addMessageListener in onResume, so no message reaches a paused fragment.
            model.removeMessageListener(this);
        }
        super.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        ActivityBase model = this.commentModel;
        if (model != null) {
            // Registers the listener and then refreshes, so the comment is current without waiting
            // for a message.
            model.addMessageListener(this);
            refresh();
        }
    }
    
    /**
     * Set the model for this view.
     */
    public void setCommentModel(EvaluationView model) {
        // Only stores the model. Registration and the first refresh happen in onResume().
        this.commentModel = model;
    }
    
    // MessageListener implementation
    @Override
    public void onMessage(String message) {
        if (!isAdded()) {
            return;
        }
        
        // Any other message is ignored.
        switch (message) {
            case "moves":
                updateComment();
                break;
            case "movesVisible":
                updateCommentVisibility();
                break;
        }
    }
}
