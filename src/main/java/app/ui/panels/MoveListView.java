/*
 * Renders the game's move tree as clickable styled text, and applies a position when one of its
 * moves is tapped. buildText starts at the head position and calls appendVariation, which recurses
 * into every child and wraps side lines in parentheses. The chain from the current position back
 * to the root decides the styling: nodes off that chain are tinted with the primary color, and the
 * current node is bold and underlined. Each move carries a MoveSpan that applies its position to
 * the game. The moves property fires on APPLIED_MOVES_CHANGED and on detach.
 */
package app.ui.panels;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;

import app.chess.ColorIds;
import app.chess.game.BaseGame;
import app.chess.game.GameEvent;

import chess.Position;
import chess.Move;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MoveListView extends PanelView
{
	private final int textColor;

	public MoveListView(Activity context) {
		super(context);
		this.textColor = context.getResources().getColor(ColorIds.colorPrimary);
	}

	private void appendCloseParen(SpannableStringBuilder sb, Position current, List<Position> moves) {
		final int i = sb.length();
		sb.append(")"); //$NON-NLS-1$
		// Brackets take the tint of the line they enclose, decided by the child position passed
		// in.
		if (!moves.contains(current)) {
			sb.setSpan(new ForegroundColorSpan(this.textColor), i, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	private void appendMove(SpannableStringBuilder sb, BaseGame game, Position current, List<Position> moves, Position activeNode, Move move) {
		final int i = sb.length();
		sb.append(move.getSan());
		// The clickable span covers exactly the SAN text just appended; the color and highlight
		// spans below share the same range.
		sb.setSpan(new MoveSpan(game, current), i, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		if (!moves.contains(current)) {
			sb.setSpan(new ForegroundColorSpan(this.textColor), i, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		// This is an identity comparison, so only the exact node the game is on is highlighted.
		if (current == activeNode) {
			sb.setSpan(new UnderlineSpan(), i, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			sb.setSpan(new StyleSpan(Typeface.BOLD), i, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	private void appendMoveNumber(SpannableStringBuilder sb, Position current, List<Position> moves) {
		final int i = sb.length();
		// The full-move number comes from the ply: ply 1 gives 1, and ply 3 gives (2 / 2) + 1 = 2.
		sb.append(String.format(Locale.getDefault(), "%d. ", ((current.getPly() - 1) / 2) + 1)); //$NON-NLS-1$
		if (!moves.contains(current)) {
			sb.setSpan(new ForegroundColorSpan(this.textColor), i, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	private void appendVariation(SpannableStringBuilder sb, BaseGame game, Position current, List<Position> moves, Position activeNode) {
		Move lastMove = current.getLastMove();
		boolean isBranch = false;
		// A parentless head at an even positive ply starts the text with " ..." instead of a move
		// number.
		if (current.getParent() == null && current.getPly() > 0 && current.getPly() % 2 == 0) {
			sb.append(" ..."); //$NON-NLS-1$
		}
		// Only odd plies get a number, so each pair of moves shares one.
		if (current.getPly() % 2 != 0) {
			this.appendMoveNumber(sb, current, moves);
		}
		if (lastMove != null) {
			this.appendMove(sb, game, current, moves, activeNode, lastMove);
		}
		List<Position> children = current.getChildren();
		if (children != null && children.size() > 0) {
			if (children.size() > 1) {
				// Side lines are written before the main continuation. For children a, b, c the
				// output order is (b …), (c …), then a …, because the first child is skipped here
				// and appended after the loop.
				for (Position child : children) {
					sb.append(" "); //$NON-NLS-1$
					if (!isBranch) {
						isBranch = true; // first branch (the main line move) is separate below
						continue;
					}
					this.appendOpenParen(sb, child, moves);
					this.appendVariation(sb, game, child, moves, activeNode);
					this.appendCloseParen(sb, child, moves);
				}
			}
			sb.append(" "); //$NON-NLS-1$
			this.appendVariation(sb, game, children.get(0), moves, activeNode);
		}
	}

	private void appendOpenParen(SpannableStringBuilder sb, Position current, List<Position> moves) {
		final int i = sb.length();
		sb.append("("); //$NON-NLS-1$
		if (!moves.contains(current)) {
			sb.setSpan(new ForegroundColorSpan(this.textColor), i, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	/**
	 * Returns the current position followed by each ancestor up to the root. The append methods
	 * test membership with contains to choose the tint.
	 */
	private List<Position> buildMoveChain(Position current) {
		List<Position> moves = new ArrayList<Position>();
		while (current != null) {
			moves.add(current);
			current = current.getParent();
		}
		return moves;
	}

	public CharSequence buildText() {
		SpannableStringBuilder sb = new SpannableStringBuilder();
		// With no game, the empty builder is returned.
		if (this.game != null) {
			Position head = this.game.getGameBoard();
			Position current = this.game.getBoard();
			List<Position> moves = this.buildMoveChain(current);
			this.appendVariation(sb, this.game, head, moves, current);
		}
		return sb;
	}

	@Override
	public boolean isVisible() {
		return this.isMoveListVisible();
	}

	public boolean isMoveListVisible() {
		return true;
	}

	@Override
	public Bundle saveState()
	{
		Bundle state = super.saveState();
		return state;
	}

	@Override
	public void restoreState(Bundle state)
	{
		super.restoreState(state);
	}

	@Override
	protected void onDetach()
	{
		super.onDetach();
		this.notifyPropertyChanged("movesVisible");
		this.notifyPropertyChanged("visible");
		this.notifyPropertyChanged("moves");
	}

	@Override
	protected void onGameEvent(GameEvent id, Object data1, Object data2)
	{
		if (id == GameEvent.APPLIED_MOVES_CHANGED) {
			this.notifyPropertyChanged("moves");
		}
	}

	private static class MoveSpan extends ClickableSpan
	{
		private final BaseGame game;
		private final Position move;

		public MoveSpan(BaseGame game, Position move) {
			this.game = game;
			this.move = move;
		}

		/**
		 * Left empty so ClickableSpan's default link color and underline are not applied; the
		 * spans set in appendMove alone decide the look.
		 */
		@Override
		public void updateDrawState(TextPaint ds) {
		}

		@Override
		public void onClick(View widget) {
			// Tapping applies the stored position to the game the span was built with.
			this.game.applyMove(this.move);
		}
	}
}
