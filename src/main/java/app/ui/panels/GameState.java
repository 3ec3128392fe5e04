/*
 * Keeps a board view in step with one attached BaseGame and sends board touches back to it.
 * setGame moves the listener registration to the new game and calls refresh, which passes every
 * property name to notifyMessage. After that, onGameEvent turns each game event into the single
 * name whose getter must be read again. The getters read the game live, wrap its moves into Arrow
 * objects with fixed styles and colours, and return empty or default values while no game is
 * attached. The touch methods form a press, drag, release sequence: the press selects the pressed
 * cell, and a release over a different cell selects that cell too, so a drag acts like two taps.
 */
package app.ui.panels;

import android.app.Activity;
import android.graphics.Color;

import activity.ActivityBase;

import app.chess.game.AnalysisChessGame;
import app.chess.game.BaseGame;
import app.chess.game.GameEvent;
import app.chess.game.GameListener;
import app.board2.Marker;
import app.display.AppMode;
import app.display.Preferences;
import app.engine.EngineRole;
import app.engine.MatchMode;
import app.move.Move;
import app.overlay.BorderStyle;
import app.search.BookMove;

import board.Arrow;

import chess.Board;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The board side of the game screen: what the board view shows of the attached game, and the
 * board touches that go back to it. Changes reach the message listeners as property names.
 */
public class GameState extends ActivityBase implements GameListener
{
	/**
	 * The only game whose events are handled; null while detached.
	 */
	private BaseGame game;
	/** The cell a touch started on, and the last cell it was dragged over (-1: none). */
	private int pressedCell = -1;
	private int draggedCell = -1;

	public GameState(Activity activity) {
		super(activity);
	}

	public void setGame(BaseGame game) {
		// Setting the same game again returns at once, so the listener is never registered twice
		// and no refresh is sent.
		if (this.game == game) {
			return;
		}
		if (this.game != null) {
			// The old game is detached first so its events stop arriving; onGameEvent also ignores
			// any game other than the current one.
			this.game.removeListener(this);
		}
		this.game = game;
		if (game != null) {
			game.addListener(this);
			// Setting null sends no notifications at all.
			refresh();
		}
	}

	/**
	 * A tap selects a piece or plays to a target square of the selected one.
	 */
	public void onCellPressed(int cell) {
		pressedCell = cell;
		// Clearing the drag cell here means a release that follows a press with no drag selects
		// nothing more.
		draggedCell = -1;
		if (game != null) {
			// The game decides whether this picks a piece or plays a move to the cell.
			game.selectSquare(cell);
		}
	}

	public void onCellDragged(int cell) {
		draggedCell = cell;
	}

	/**
	 * A piece dragged to another square is played there, as if that square was tapped.
	 */
	public void onCellReleased() {
		// The press has already selected the starting cell, so only a different, real drag target
		// is sent. Example: press 12, drag to 28, release calls selectSquare(12) and then
		// selectSquare(28); a release back on 12 sends nothing more.
		if (game != null && draggedCell >= 0 && draggedCell != pressedCell) {
			game.selectSquare(draggedCell);
		}
		pressedCell = -1;
		draggedCell = -1;
	}

	/** Every property may have changed. */
	public void refresh() {
		if (game == null) {
			return;
		}
		// This covers every name that onGameEvent emits. scalingFactor is sent only here, because
		// no game event maps to it.
		for (String name : new String[] {"board", "flipped", "scalingFactor", "canApplyMove", "selectedCell", "targets",
				"lastMoveCells", "nextMoveCells", "hintCells", "analysisArrows", "thinkingArrows", "openingBookArrows",
				"threatenedCells"}) {
			notifyMessage(name);
		}
	}

	public Board getBoard() {
		return game != null ? game.getGame() : null;
	}

	public boolean isFlipped() {
		return game != null && game.isBoardFlipped();
	}

	/**
	 * The board size stored for the screen the game shows: playing, finished (with the navigator)
	 * or analysis.
	 */
	public float getScalingFactor() {
		// An analysis game takes precedence over game over. With no game the mode stays ACTIVE.
		AppMode mode = AppMode.ACTIVE;
		if (game instanceof AnalysisChessGame) {
			mode = AppMode.ANALYSIS;
		} else if (game != null && game.isGameOver()) {
			mode = AppMode.COMPLETE;
		}
		return Preferences.getOpacity(activity, mode);
	}

	public boolean canApplyMove() {
		return game != null && game.canSelectCell();
	}

	/** The hint move, its kind and its style, as the board view plays them. */
	public Move getHintFrom() {
		return game != null ? game.getHintCells() : null;
	}

	public MatchMode getHintTo() {
		return game != null ? game.getHintType() : null;
	}

	public BorderStyle getHintType() {
		return BorderStyle.BORDER_AND_ARROW;
	}

	/** The last move and its style. */
	public Move getLastMoveFrom() {
		return game != null ? game.getLastMoveCells() : null;
	}

	public BorderStyle getLastMoveTo() {
		return BorderStyle.BORDER;
	}

	/** The next move and its style. */
	public Move getNextMoveFrom() {
		return game != null ? game.getNextMoveCells() : null;
	}

	public BorderStyle getNextMoveTo() {
		return BorderStyle.ARROW;
	}

	/** The best move of each analyser of an analysis game, in the analyser's colour. */
	public Iterable<Arrow> getAnalysisArrows() {
		// A new list is built on each call. Analysers with no move yet are skipped, and the arrow
		// order follows the map's entry order.
		List<Arrow> arrows = new ArrayList<>();
		if (game instanceof AnalysisChessGame) {
			for (Map.Entry<EngineRole, Move> entry : ((AnalysisChessGame) game).getAnalysisCells().entrySet()) {
				if (entry.getValue() != null) {
					// Each arrow's colour comes from the engine role that produced the move.
					arrows.add(new Arrow(entry.getValue(), BorderStyle.ARROW, entry.getKey().getColor()));
				}
			}
		}
		return arrows;
	}

	public Iterable<Arrow> getThinkingArrows() {
		return game != null ? game.getThinkingArrows() : Collections.<Arrow>emptyList();
	}

	/** The book moves of the position, yellow, as opaque as their weight. */
	public Iterable<Arrow> getOpeningBookArrows() {
		List<Arrow> arrows = new ArrayList<>();
		if (game != null) {
			for (BookMove bookMove : game.getOpeningBookMoves()) {
				// The arrow gets a Move built from the book move's origin and target squares only.
				Move move = new Move(bookMove.getMove().getFrom(), bookMove.getMove().getTo());
				// Alpha is the weight times 255, truncated, so a weight of 0.5 gives 127. Red 255,
				// green 255 and blue 0 make the yellow.
				arrows.add(new Arrow(move, BorderStyle.ARROW, Color.argb((int) (bookMove.getWeight() * 255.0), 255, 255, 0)));
			}
		}
		return arrows;
	}

	public Iterable<Marker> getTargets() {
		// Returns an empty list with no game, never null.
		return game != null ? game.getTargetsCopy() : Collections.<Marker>emptyList();
	}

	public Integer[] getThreatenedCells() {
		// With no game, this returns a 64-element array whose entries are all null.
		return game != null ? game.getThreatScores() : new Integer[64];
	}

	public int getSelectedCell() {
		// -1 means that no cell is selected.
		return game != null ? game.getSelectedCell() : -1;
	}

	@Override
	public void onGameEvent(BaseGame game, GameEvent e, Object arg1, Object arg2) {
		// Events from a game that is no longer attached are dropped.
		if (game != this.game) {
			return;
		}
		switch (e) {
			case SELECTED_CELL_CHANGED:
				notifyMessage("selectedCell");
				break;
			case TARGETS_CHANGED:
				notifyMessage("targets");
				break;
			case LAST_MOVE_CELLS_CHANGED:
				notifyMessage("lastMoveCells");
				break;
			case NEXT_MOVE_CELLS_CHANGED:
				notifyMessage("nextMoveCells");
				break;
			case HINT_CELLS_CHANGED:
				notifyMessage("hintCells");
				break;
			case BOARD_FLIPPED_CHANGED:
				notifyMessage("flipped");
				break;
			// All three board events map to one name, so the view reads the whole board again for
			// any of them.
			case BOARD_RESET:
			case BOARD_CHANGED:
			case BOARD_INVALIDATED:
				notifyMessage("board");
				break;
			// A change of turn, game state or actions can change whether a move may be made, so
			// these events share one name.
			case CURRENT_PLAYER_CHANGED:
			case GAME_STATE_CHANGED:
			case ACTIONS_CHANGED:
				notifyMessage("canApplyMove");
				break;
			case ANALYSIS_CELLS_CHANGED:
				notifyMessage("analysisArrows");
				break;
			case THINKING_CELLS_CHANGED:
				notifyMessage("thinkingArrows");
				break;
			case THREATENED_CELLS_CHANGED:
				notifyMessage("threatenedCells");
				break;
			case OPENING_BOOK_MOVES_CHANGED:
				notifyMessage("openingBookArrows");
				break;
			// Other events notify nothing.
			default:
				break;
		}
	}
}
