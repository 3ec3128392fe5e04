/*
 * Shows the comment text held by a CommentModel and passes edit-button taps to that model's
 * editComment. The model is injected with setModel. While the fragment is resumed it is registered
 * as the model's message listener, and on each "comment" message it rereads the text. Views are
 * looked up in onCreateView and cleared in onDestroyView, so every update first checks that the
 * fragment is added and still has its view.
 */
package app.chess.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import activity.MessageListener;

import app.chess.ViewIds;
import app.chess.LayoutIds;
import app.ui.panels.CommentModel;

public class CommentFragment extends Fragment implements MessageListener {
	private CommentModel model;
	private TextView commentView;
	private ImageButton editButton;

	/**
	 * Full redraw used on resume, because messages sent while the fragment was paused were not
	 * received.
	 */
	private void refresh() {
		updateComment();
	}

	private void updateComment() {
		// Each check is needed: a message can arrive before the view exists or after onDestroyView
		// has nulled commentView, and setModel may never have been called.
		if (isAdded() && model != null && commentView != null) {
			commentView.setText(model.getComment());
		}
	}

	private final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			onEditClicked(view);
		}
	};

	private void onEditClicked(final View view) {
		if (model != null) {
			model.editComment();
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(LayoutIds.commentFragment, container, false);

		commentView = view.findViewById(ViewIds.commentText);
		editButton = view.findViewById(ViewIds.editCommentButton);
		editButton.setOnClickListener(clickListener);

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		editButton.setOnClickListener(null);

		commentView = null;
		editButton = null;
	}

	@Override
	public void onPause() {
		if (model != null) {
			model.removeMessageListener(this);
		}

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Listening only between onResume and onPause keeps the model from updating a hidden
		// fragment; the refresh then picks up anything changed in between.
		if (model != null) {
			model.addMessageListener(this);
			refresh();
		}
	}

	/**
	 * Takes effect at the next onResume, which is when the fragment registers with the model and
	 * redraws.
	 */
	public void setModel(final CommentModel model) {
		this.model = model;
	}

	@Override
	public void onMessage(final String message) {
		if (!isAdded()) {
			return;
		}

		if ("comment".equals(message)) {
			updateComment();
		}
	}
}
