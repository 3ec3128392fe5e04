/*
 * Operations a game screen calls on its board, whichever implementation backs it. setGame loads a
 * board with its orientation and scale, and the setters each push one overlay: arrows, targets,
 * selection, threats, flip, move permission or scale. setListener takes the receiver of board
 * events. The move-marking methods each take a BorderStyle, so the caller chooses a border, an
 * arrow or both.
 */
package board;

import app.board.BoardListener;
import app.board2.Marker;
import app.engine.MatchMode;
import app.move.Move;
import app.overlay.BorderStyle;

import chess.Board;

/**
 * A board view a game screen holds: the 2D canvas or the 3D scene.
 */
public interface BoardView {
	void setGame(Board board, boolean flipped, boolean refresh, float factor);

	void reset();

	/** Marks the next move. */
	void animateMove(Move move, BorderStyle style);

	/** Marks the last move. */
	void highlightMove(Move move, BorderStyle style);

	/** Clears the analysis, opening-book and thinking arrows. */
	void clearAnimation();

	/** Shows the hint move. */
	void playMove(Move move, MatchMode mode, BorderStyle style);

	void applyTheme();

	void setAnalysisArrows(Iterable<Arrow> arrows);

	void setOpeningBookArrows(Iterable<Arrow> arrows);

	void setThinkingArrows(Iterable<Arrow> arrows);

	void setTargets(Iterable<Marker> targets);

	void setSelectedCell(int selectedCell);

	void setThreatenedCells(Integer[] threatenedCells);

	void setBoardFlipped(boolean flipped);

	void setCanApplyMove(boolean canApplyMove);

	void setFactor(float factor);

	void setListener(BoardListener listener);

	int getHeight();
}
