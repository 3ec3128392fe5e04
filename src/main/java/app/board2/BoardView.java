/*
 * Renders a chess board onto a SurfaceHolder canvas and turns touches into square events for an
 * app.board.BoardListener. A Board is attached with setGame, and its events are posted through the
 * Handler and applied as MovingPiece changes. Callers push overlays through the setters: the
 * selected square, threat values, move indicators and target highlights. setLayout must run before
 * anything draws, since it fixes the geometry, loads theme bitmaps and sets ready. The
 * surfaceHolder monitor guards shared state, with pieceLock and targetLock taken inside it, and
 * after release drawing and animation stop.
 */
package app.board2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.SurfaceHolder;

import app.engine.MatchMode;

import board.Arrow;
import app.move.Move;
import app.board.Orientation;

import com.calvelix.chess.preferences.ColorSchemePreference;

import app.chess.AnalyticsTracker;
import app.chess.DimenIds;
import app.chess.FrameListener;
import app.chess.Prefs;
import app.chess.StringIds;

import app.overlay.BorderStyle;
import app.overlay.ColoredMoveIndicator;
import app.overlay.HintMoveIndicator;
import app.overlay.InsetBorderMarker;
import app.overlay.InsetFlatMarker;
import app.overlay.MoveIndicator;

import fenvitra.BitmapLoader;
import fenvitra.BoardTexture;
import fenvitra.PieceSet;

import chess.Board;
import chess.BoardChange;
import chess.BoardEvent;
import chess.BoardListener;
import chess.Piece;

import geometry.Vector2;

import colors.ColorScheme;

import java.util.ArrayList;
import java.util.List;

public class BoardView implements BoardListener {

	private static final String TAG = "b";
	private static final String[] columnLabels = new String[] {
		"A", "B", "C", "D", "E", "F", "G", "H"
	};
	private static final String[] rowLabels = new String[] {
		"1", "2", "3", "4", "5", "6", "7", "8"
	};

	private final Paint	darkSquarePaint = new Paint();
	private final Paint	lightSquarePaint = new Paint();
	private final Paint	selectedPaint = new Paint();
	private final Paint	dragHighlightPaint = new Paint();
	private final Paint	redPaint = new Paint();
	private final Paint	yellowPaint = new Paint();
	private final Paint greenPaint = new Paint();

	private final Paint leftLabelPaint = new Paint();
	private final Paint rightLabelPaint = new Paint();

	/**
	 * One value per square in drawing order; null draws nothing, and any other value draws a
	 * colored mark over the inset piece rectangle of that square.
	 */
	private final Integer[] threatenedSquares = new Integer[64];
	private Bitmap darkBoardBitmap;
	private Bitmap lightBoardBitmap;
	/**
	 * Cell width the board bitmaps were last decoded at; loadBoardBitmaps skips decoding while it
	 * still equals cellWidth and both bitmaps exist.
	 */
	private int boardBitmapSize;

	private final SurfaceHolder surfaceHolder;
	private final Handler handler;
	private final FrameListener redrawer;
	/**
	 * Set at the end of release; draw and setAnimationFraction return at once when it is true.
	 */
	private boolean released;
	private final Context context;

	/**
	 * Held as a display index, already mirrored when flipped, so draw can compare it directly with
	 * its loop index; -1 means no selection.
	 */
	private int selectedSquare;

	private MoveIndicator lastMoveArrow;
	private MoveIndicator nextMoveArrow;
	private MoveIndicator hintArrow;
	private final List<MoveIndicator> analysisCells = new ArrayList<MoveIndicator>();
	private final List<MoveIndicator> thinkingCells = new ArrayList<MoveIndicator>();
	private final List<MoveIndicator> openingBookCells = new ArrayList<MoveIndicator>();

	private List<MovingPiece> pieces;
	/**
	 * Piece bitmap arrays cached per cell width, each array indexed by Piece.getValue().
	 */
	private SparseArray<Bitmap[]> pieceBitmaps = new SparseArray<Bitmap[]>();
	private final Object pieceLock = new Object();

	private final Object targetLock = new Object();
	/**
	 * Guarded by targetLock; release sets it to null, after which every null check below skips it.
	 */
	private List<CellHighlight> targets;

	/**
	 * Both arrays are indexed by display position as filled by layoutSquares: 56..63 is the top
	 * row and 0..7 the bottom row, whatever the value of flipped.
	 */
	private final Rect[] squareRects = new Rect[64];
	private final Rect[] pieceRects = new Rect[64];
	private final Rect dragColumnRect = new Rect();
	private final Rect dragRowRect = new Rect();

	private Orientation orientation;
	private int offsetX;
	private int offsetY;
	private int margin;
	private int cellWidth;
	private int cellHeight;
	private boolean flipped;

	/**
	 * Last accepted touch point, relative to the board's left and top edges, stored by
	 * handleTouch.
	 */
	private int dragX;
	private int dragY;
	private boolean dragging = false;

	private boolean interactive = false;
	private boolean showLabels = false;

	/**
	 * False while setLayout runs and until its first completion; draw paints nothing while it is
	 * false.
	 */
	private boolean ready;
	private Board game;
	private app.board.BoardListener listener;

	private BoardTexture boardTheme;
	private PieceSet pieceTheme;

	public BoardView(SurfaceHolder surfaceHolder, Context context,
			Handler handler, FrameListener redrawer,
			boolean skipResources) {

		this.ready	= false;
		this.surfaceHolder = surfaceHolder;
		this.context = context;
		this.handler = handler;
		this.redrawer = redrawer;
		// With skipResources true, init skips the label paints and refreshTheme, which read
		// context resources and preferences.
		init(skipResources);
	}

	/**
	 * Decodes the two square textures at cellWidth by cellWidth, only when the board theme has a
	 * texture and the cached size or bitmaps are stale; e.g. after a resize from 80 to 96 pixels
	 * both are recycled, decoded again, and boardBitmapSize becomes 96.
	 */
	private void loadBoardBitmaps() {


		if (boardTheme.hasTexture() &&
			(cellWidth != boardBitmapSize || darkBoardBitmap == null || lightBoardBitmap == null)) {
			String.format(
				"Loading board bitmaps. Width: %d Height: %d",
				cellWidth, cellWidth);


			// Analytics failures are caught here so they cannot stop the bitmap load.
			try {
				AnalyticsTracker.getInstance(context).trackEvent(
					"board_event",
					String.format("load_board_bitmap_size_%s", cellWidth));
			}
			catch (Exception e) {
				new StringBuilder().append("Unable to send event: ").append(e.getMessage());
			}

			long startTime = System.currentTimeMillis();

			try {

				// Old bitmaps are recycled before the new ones replace the fields, freeing their
				// pixel memory before the new decode.
				if (darkBoardBitmap != null) {
					darkBoardBitmap.recycle();
				}

				if (lightBoardBitmap != null) {
					lightBoardBitmap.recycle();
				}

				darkBoardBitmap = BitmapLoader.decodeScaledBitmap(
					context.getResources(),
					boardTheme.getAccentResId(), cellWidth, cellWidth);

				lightBoardBitmap = BitmapLoader.decodeScaledBitmap(
					context.getResources(),
					boardTheme.getPrimaryResId(), cellWidth, cellWidth);

			}
			catch (Exception e) {
				// Any decode failure is rethrown as IllegalArgumentException carrying the size;
				// boardBitmapSize is then left unchanged, so the next call tries again.
				throw new IllegalArgumentException(
					String.format(
						"Unable to create board bitmaps. Size=%s", cellWidth),
						e);
			}
			finally {

				String.format(
					"Loaded board bitmaps in %d ms",
					System.currentTimeMillis() - startTime);

			}

			// Recorded only after both decodes succeed.
			boardBitmapSize = cellWidth;
		}
	}

	/**
	 * Fills the cache entry for the current cell width once; later calls at the same width return
	 * immediately, and refreshTheme clears the cache when the piece set changes.
	 */
	private void loadPieceBitmaps() {

		int cellWidth = getCellWidth();
		if (pieceBitmaps.get(cellWidth) == null) {

			Bitmap[] bitmaps = new Bitmap[13];
			pieceBitmaps.append(cellWidth, bitmaps);
			String.format(
				"Loading piece bitmaps. Width: %d Height: %d",
				cellWidth, cellWidth);

			try {
				AnalyticsTracker.getInstance(context).trackEvent(
					"board_event",
					String.format("load_piece_bitmap_size_%s", cellWidth));
			}
			catch (Exception e) {
				new StringBuilder().append("Unable to send event: ").append(e.getMessage());
			}

			long startTime = System.currentTimeMillis();

			try {
				for (Piece piece : Piece.values()) {

					// Bitmap height is the width divided by the set's default scale, truncated to
					// int; e.g. width 80 with scale 0.8 gives height 100.
					int cellHeight = (int)(cellWidth / pieceTheme.getDefaultScale());

					// NONE gets no bitmap, so its slot stays null.
					if (piece != Piece.NONE) {
						bitmaps[piece.getValue()] = BitmapLoader.decodeScaledBitmap(
							context.getResources(),
							pieceTheme.getPieceResId(piece, cellWidth), cellWidth, cellHeight);
					}
				}
			}
			catch (Exception e) {
				throw new IllegalArgumentException(
					String.format(
						"Unable to create piece bitmaps. Size=%s", cellWidth),
						e);
			}
			finally {

				String.format(
					"Loaded piece bitmaps in %d ms",
					System.currentTimeMillis() - startTime);

			}
		}
	}

	/**
	 * Builds the rectangles row by row from the top: the first row takes indices 56..63, after
	 * which squareIndex has reached 64 and drops by 16 to 48 for the next row, ending with 0..7
	 * for the bottom row.
	 */
	private void layoutSquares() {

		int squareOffsetX = getBoardLeft();
		int squareOffsetY = getBoardTop();

		// Inset for pieceRects on every side, one sixteenth of the cell width; e.g. an 80 by 80
		// cell gives a 5-pixel inset and a 70 by 70 inner rectangle.
		int cellOffset = cellWidth / 16;

		int squareIndex = 56;
		for (int j = 0; j < 8; j++) {
			for (int i = 0; i < 8; i++) {

				squareRects[squareIndex] = new Rect(
					squareOffsetX, squareOffsetY,
					cellWidth + squareOffsetX, cellHeight + squareOffsetY);

				pieceRects[squareIndex] = new Rect(
					squareOffsetX + cellOffset, squareOffsetY + cellOffset,
					cellWidth + squareOffsetX - cellOffset, cellHeight + squareOffsetY - cellOffset);

				squareOffsetX += cellWidth;
				squareIndex++;
			}

			// Back to the board's left edge, the same value getBoardLeft returns.
			squareOffsetX = offsetX + margin;
			squareOffsetY += cellHeight;

			squareIndex -= 16;
		}
	}

	/**
	 * Returns WOOD_01 when the stored name matches no BoardTexture constant, because valueOf
	 * throws and the catch keeps the default.
	 */
	private BoardTexture readBoardTheme() {
		BoardTexture boardTheme = BoardTexture.WOOD_01;
		try {
			boardTheme = BoardTexture.valueOf(
				Prefs.getString(context,
						StringIds.BOARD_THEME,
						BoardTexture.WOOD_01.name()));
		}
		catch (Exception e) {
			new StringBuilder().append("Unable to parse preferred board theme: ")
				.append(Prefs.getString(context, StringIds.BOARD_THEME, BoardTexture.WOOD_01.name()));
		}

		return boardTheme;
	}

	/**
	 * Returns the first piece whose type and current index both match, or null when none matches
	 * or the list has been released; applyChanges calls it once while already holding pieceLock,
	 * and re-entering the monitor does not block.
	 */
	private MovingPiece findPiece(Piece piece, int index) {


		synchronized (pieceLock) {

			if (pieces != null) {
				for (MovingPiece p : pieces) {
					if (p.getPiece() == piece && p.getIndex() == index) {
						return p;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Same fallback pattern as readBoardTheme, with PieceSet.WOOD_01 as the default.
	 */
	private PieceSet readPieceTheme() {

		PieceSet pieceTheme = PieceSet.WOOD_01;
		try {
			pieceTheme = PieceSet.valueOf(
				Prefs.getString(context,
					StringIds.PIECE_THEME, PieceSet.WOOD_01.name()));
		}
		catch (Exception e) {
			new StringBuilder().append("Unable to parse preferred piece theme: ")
				.append(Prefs.getString(context, StringIds.PIECE_THEME, PieceSet.WOOD_01.name()));
		}

		return pieceTheme;
	}

	/**
	 * Resets paints, selection, move indicators and the piece and target lists, all under the
	 * surface lock.
	 */
	private void init(boolean skipResources) {

		synchronized (surfaceHolder) {

			this.darkSquarePaint.setColor(Color.DKGRAY);
			this.lightSquarePaint.setColor(Color.LTGRAY);
			this.selectedPaint.setColor(Color.rgb(0,200,0));
			this.dragHighlightPaint.setColor(Color.argb(128, 200, 200, 200));
			this.redPaint.setColor(Color.rgb(255,0,0));
			this.yellowPaint.setColor(Color.rgb(255,255,0));
			this.greenPaint.setColor(Color.rgb(0,255,0));

			if (!skipResources) {

				this.leftLabelPaint.setTextSize(context.getResources().getDimensionPixelSize(DimenIds.dimenOne));
				this.leftLabelPaint.setColor(Color.rgb(255,255,255));
				this.leftLabelPaint.setTextAlign(Paint.Align.LEFT);

				this.rightLabelPaint.setTextSize(context.getResources().getDimensionPixelSize(DimenIds.dimenOne));
				this.rightLabelPaint.setColor(Color.rgb(255,255,255));
				this.rightLabelPaint.setTextAlign(Paint.Align.RIGHT);
			}

			this.selectedSquare = -1;

			this.lastMoveArrow = null;
			this.nextMoveArrow = null;
			this.hintArrow = null;

			synchronized (pieceLock) {
				this.pieces = new ArrayList<MovingPiece>();
			}

			synchronized (targetLock) {
				this.targets = new ArrayList<CellHighlight>();
			}

			if (!skipResources) {
				refreshTheme();
			}
		}
	}

	/**
	 * Only asks the FrameListener for a new frame; the painting itself happens later in draw.
	 */
	private void invalidateView() {
		redrawer.requestFrame();
	}

	/**
	 * Runs on the handler's thread; events from a board other than the one attached now are
	 * dropped, including events posted before setGame switched boards.
	 */
	private void onGameEvent(Board game, BoardEvent event, Object payload) {

		if (game != this.game) {
			return;
		}

		switch (event) {
			case BOARD_INVALIDATED:
			case BOARD_RESET:
				rebuildPieces();
				break;
			case BOARD_CHANGED:
				// For BOARD_CHANGED the payload is cast to the list of BoardChange entries.
				applyChanges((List<BoardChange>)payload);
				break;
		}
	}

	/**
	 * pressed selects onCellPressed; any other accepted touch is reported as a drag.
	 */
	private void notifySquareTapped(boolean pressed, int index) {

		if (listener != null) {
			if (pressed) {
				listener.onCellPressed(this, index);
			}
			else {
				listener.onCellDragged(this, index);
			}
		}
	}

	public void notifyReleased() {

		if (listener != null) {
			listener.onCellReleased(this);
		}
	}

	/**
	 * row and column are display positions with row 0 at the top. Unflipped, ranks are printed in
	 * the left column and files along the bottom row. Flipped, the left column still gets ranks
	 * but the top row shows "1", and the bottom row gets files in reverse, so its leftmost cell
	 * shows "H".
	 */
	private void drawCoordinates(Canvas canvas, int row, int column, Rect rect) {

		if (!flipped) {
			// White on bottom
			int actualRow = 7 - row;
			int actualColumn = column;

			if (actualColumn == 0) {
				// Subtracting the paint's ascent, which is negative, puts the baseline one ascent
				// below the cell top, so the rank sits inside the cell's top-left corner.
				canvas.drawText (
					rowLabels[actualRow],
					rect.left, (int) (rect.top - this.leftLabelPaint.ascent()),
					this.leftLabelPaint);
			}

			if (actualRow == 0) {
				// rightLabelPaint is right-aligned, so the file letter ends at the cell's
				// bottom-right corner.
				canvas.drawText (
					columnLabels[actualColumn],
					rect.right, rect.bottom, this.rightLabelPaint);
			}
		}
		else {
			// Black on bottom
			int actualRow = 7 - column;
			int actualColumn = row;

			if (actualRow == 7) {
				canvas.drawText (
					rowLabels[actualColumn],
					rect.left, (int) (rect.top - this.leftLabelPaint.ascent()),
					this.leftLabelPaint);
			}

			if (actualColumn == 7) {
				canvas.drawText (
					columnLabels[actualRow],
					rect.right, rect.bottom, this.rightLabelPaint);
			}
		}
	}

	/**
	 * Returns true only when the view is interactive and the point falls on the board; a touch
	 * with pressed false is accepted only if the ALLOW_ANY_TOUCH preference is set. Any rejected
	 * touch clears dragging.
	 */
	public boolean handleTouch(int x, int y, boolean pressed) {

		invalidateView();

		boolean anyTouch = Prefs.getBoolean(context, StringIds.ALLOW_ANY_TOUCH, false);

		if (interactive && x >= getBoardLeft() && x < getBoardRight() &&
			y >= getBoardTop() && y < getBoardBottom() &&
			(pressed || anyTouch)) {

			dragX = x - getBoardLeft();
			dragY = y - getBoardTop();

			// The bounds check above keeps a zero cell size from reaching these divisions, since
			// the board then has no width or height to hit.
			int columnIndex = dragX / cellWidth;
			int rowIndex = dragY / cellHeight;

			if (columnIndex >= 0 && columnIndex < 8 &&
				rowIndex >= 0 && rowIndex < 8) {

				// Converts the display row to a board index with rank 1 at the bottom; e.g. the
				// top-left cell (row 0, column 0) gives 56, reported as 7 when flipped.
				int index = ((7 - rowIndex) * 8) + columnIndex;
				notifySquareTapped(pressed, flipped ? 63 - index : index);

				setDragging(true);

				return true;

			}
		}

		setDragging(false);
		return false;
	}

	/**
	 * Rebuilds the whole list from the given arrows with the current geometry and orientation;
	 * null leaves it empty. A failure is reported and stops the loop, keeping the indicators built
	 * before it.
	 */
	public void setAnalysisCells(
		Iterable<Arrow> arrows) {

		invalidateView();

		synchronized (surfaceHolder) {
			try {
				analysisCells.clear();

				if (arrows != null) {
					for (Arrow a : arrows) {
						analysisCells.add(new ColoredMoveIndicator(
							context,
							a.getStyle(),
							this.getBoardLeft(), this.getBoardTop(),
							cellWidth, cellHeight,
							flipped, a.getMove(), a.getColor()));
					}
				}
			}
			catch (Exception e) {
				AnalyticsTracker.reportError(TAG, "Unable to update analysis cells", e);
			}
		}
	}

	public void setInteractive(boolean interactive) {

		invalidateView();

		synchronized (surfaceHolder) {

			this.interactive = interactive;
		}
	}

	/**
	 * Moves this view's listener from the previous board to the new one; with refresh false the
	 * pieces keep their current list until a rebuild or a board event changes it.
	 */
	public void setGame(Board game, boolean flipped, boolean refresh) {
		synchronized (surfaceHolder) {
			if (this.game != null) {
				this.game.removeListener(this);
			}

			this.game = game;
			this.flipped = flipped;

			if (this.game != null) {
				this.game.addListener(this);
			}

			if (refresh) {
				rebuildPieces();
			}
		}
	}

	/**
	 * Dragging can only turn on while the view is interactive.
	 */
	public void setDragging(boolean dragging) {

		invalidateView();

		this.dragging = interactive && dragging;
	}

	/**
	 * Does nothing when flipped is unchanged; otherwise the selected display index is mirrored,
	 * e.g. 56 becomes 7, and pieces are rebuilt.
	 */
	public void setFlipped(boolean flipped) {

		invalidateView();

		synchronized (surfaceHolder) {
			if (this.flipped != flipped) {
				this.flipped = flipped;
				if (selectedSquare >= 0 && selectedSquare < 64) {
					selectedSquare = 63 - selectedSquare;
				}
				rebuildPieces();
			}
		}
	}

	/**
	 * A null move clears the hint; on failure the previous hint stays and the error is reported.
	 */
	public void setHintArrow(Move a, MatchMode mode, BorderStyle style) {

		invalidateView();

		synchronized (surfaceHolder) {
			try {
				hintArrow = (a != null) ?
					new HintMoveIndicator(
						context,
						style,
						getBoardLeft(), getBoardTop(),
						cellWidth, cellHeight,
						flipped, a, mode) : null;
			}
			catch (Exception e) {
				AnalyticsTracker.reportError(TAG, "Unable to update hint cells", e);
			}
		}
	}

	/**
	 * Builds an InsetBorderMarker for the move at the current geometry; null clears it, and a
	 * failure keeps the previous marker.
	 */
	public void setLastMoveArrow(Move a, BorderStyle style) {

		invalidateView();

		synchronized (surfaceHolder) {
			try {
				lastMoveArrow = (a != null) ?
					new InsetBorderMarker(
						context,
						style,
						getBoardLeft(), getBoardTop(),
						cellWidth, cellHeight,
						flipped, a) : null;
			}
			catch (Exception e) {
				AnalyticsTracker.reportError(TAG, "Unable to update last moves", e);
			}
		}
	}

	public void setListener(
		app.board.BoardListener listener) {

		if (this.listener != listener) {
			this.listener = listener;
		}
	}

	/**
	 * Same pattern as setLastMoveArrow, but with an InsetFlatMarker.
	 */
	public void setNextMoveArrow(Move a, BorderStyle style) {
		invalidateView();

		synchronized (surfaceHolder) {
			try {
				nextMoveArrow = (a != null) ?
					new InsetFlatMarker(
						context,
						style,
						getBoardLeft(), getBoardTop(),
						cellWidth, cellHeight,
						flipped, a) : null;
			}
			catch (Exception e) {
				AnalyticsTracker.reportError(TAG, "Unable to update next moves", e);
			}
		}
	}

	public void setOpeningBookCells (Iterable<Arrow> arrows) {

		invalidateView();

		synchronized (surfaceHolder) {
			try {
				openingBookCells.clear();

				if (arrows != null) {
					for (Arrow a : arrows) {
						openingBookCells.add(new ColoredMoveIndicator(
							context,
							a.getStyle(),
							getBoardLeft(), getBoardTop(),
							cellWidth, cellHeight,
							flipped, a.getMove(), a.getColor()));
					}
				}
			}
			catch (Exception e) {
				AnalyticsTracker.reportError(TAG, "Unable to update opening-book cells", e);
			}
		}
	}

	/**
	 * Takes a board index and stores the display index that draw compares against; e.g. board
	 * index 0 is stored as 63 when flipped.
	 */
	public void setSelectedSquare(int index) {
		invalidateView();

		synchronized (surfaceHolder) {
			selectedSquare = flipped ? 63 - index : index;
		}
	}

	/**
	 * Order matters: geometry fields first, then layoutSquares and the bitmap loads that read
	 * them, then every piece, target and indicator is laid out again with the new values. ready is
	 * cleared before the lock is taken and set only after all of this succeeds.
	 */
	public void setLayout(
		Orientation orientation,
		int offsetX, int offsetY, int margin,
		int cellWidth, int cellHeight) {

		this.ready = false;

		synchronized (surfaceHolder) {

			this.orientation = orientation;
			this.offsetX = offsetX;
			this.offsetY = offsetY;
			this.margin = margin;
			this.cellWidth = cellWidth;
			this.cellHeight = cellHeight;

			// When the preferences are unset the defaults here are COLORMAP and ALPHA_EAD_01;
			// there is no catch, so a stored name that matches no constant makes valueOf throw out
			// of setLayout with ready still false.
			this.boardTheme = BoardTexture.valueOf(
				Prefs.getString(context,
					StringIds.BOARD_THEME, "COLORMAP"));

			this.pieceTheme = PieceSet.valueOf(
				Prefs.getString(context,
					StringIds.PIECE_THEME, "ALPHA_EAD_01"));

			this.showLabels = Prefs.getBoolean(context, StringIds.SHOW_LABELS, false);

			layoutSquares();

			loadBoardBitmaps();
			loadPieceBitmaps();

			synchronized (pieceLock) {
				if (pieces != null) {
					for (MovingPiece p : pieces) {
						p.reset();
					}
				}
			}

			synchronized (targetLock) {
				if (targets != null) {
					for (CellHighlight t : targets) {
						t.updateLayout();
					}
				}
			}

			if (lastMoveArrow != null) {
				lastMoveArrow.layout(
					this.getBoardLeft(), this.getBoardTop(),
					this.getCellWidth(), this.getCellHeight());
			}

			if (nextMoveArrow != null) {
				nextMoveArrow.layout(
					this.getBoardLeft(), this.getBoardTop(),
					this.getCellWidth(), this.getCellHeight());
			}

			if (hintArrow != null) {
				hintArrow.layout(
					this.getBoardLeft(), this.getBoardTop(),
					this.getCellWidth(), this.getCellHeight());
			}

			for (MoveIndicator indicator : analysisCells) {

				new StringBuilder().append("Refreshing arrow: ").append(indicator.getFromTo());

				indicator.layout(
					this.getBoardLeft(), this.getBoardTop(),
					this.getCellWidth(), this.getCellHeight());
			}

			for (MoveIndicator indicator : thinkingCells) {
				indicator.layout(
					this.getBoardLeft(), this.getBoardTop(),
					this.getCellWidth(), this.getCellHeight());
			}

			for (MoveIndicator indicator : openingBookCells) {
				indicator.layout(
					this.getBoardLeft(), this.getBoardTop(),
					this.getCellWidth(), this.getCellHeight());
			}

			this.ready = true;
		}

		this.redrawer.requestFrame();
	}

	/**
	 * Replaces all highlights with new CellHighlight objects; after release targets is null and
	 * the call does nothing.
	 */
	public void setTargets(Iterable<Marker> markers) {

		invalidateView();

		synchronized (surfaceHolder) {

			try {
				synchronized (targetLock) {

					if (targets != null) {
						targets.clear();

						if (markers != null) {
							for (Marker marker : markers) {
								targets.add(new CellHighlight(
									this, redrawer, marker));
							}
						}
					}
				}
			}
			catch (Exception e) {
				AnalyticsTracker.reportError(TAG, "Unable to update targets", e);
			}
		}
	}

	public void setThinkingCells (Iterable<Arrow> arrows) {

		invalidateView();

		synchronized (surfaceHolder) {
			try {
				thinkingCells.clear();

				if (arrows != null) {
					for (Arrow a : arrows) {
						thinkingCells.add(new ColoredMoveIndicator(
							context,
							a.getStyle(),
							this.getBoardLeft(), this.getBoardTop(),
							cellWidth, cellHeight,
							flipped, a.getMove(), a.getColor()));
					}
				}
			}
			catch (Exception e) {
				AnalyticsTracker.reportError(TAG, "Unable to update thinking cells", e);
			}
		}
	}

	/**
	 * Copies exactly 64 entries; null keeps the previous values. An array shorter than 64 throws
	 * partway through, the error is reported, and the entries copied before that point remain.
	 */
	public void setThreatenedSquares(Integer[] threats) {

		invalidateView();

		synchronized (surfaceHolder) {

			try {
				if (threats != null) {
					for (int i = 0; i < 64; i++) {
						this.threatenedSquares[i] = threats[i];
					}
				}
			}
			catch (Exception e) {
				AnalyticsTracker.reportError(TAG, "Unable to update threatened cells", e);
			}
		}
	}

	/**
	 * Advances every piece and target highlight to the given animation fraction.
	 */
	public void setAnimationFraction (float fraction) {

		if (released) {
			return;
		}

		synchronized (surfaceHolder) {

			synchronized (pieceLock) {

				if (pieces != null) {
					for (MovingPiece p : pieces) {
						p.update(fraction);
					}
				}
			}

			synchronized (targetLock) {

				if (targets != null) {
					for (CellHighlight t : targets) {
						t.animate(fraction);
					}
				}
			}
		}
	}

	/**
	 * Re-reads colors, the label flag and both themes from preferences. Bitmaps reload only when a
	 * theme actually changed and a layout has set a cell width; before setLayout they are left for
	 * it to load.
	 */
	public void refreshTheme () {

		synchronized (surfaceHolder) {

			ColorScheme colorScheme = ColorSchemePreference.getSelectedScheme(context, StringIds.COLOR_SCHEME);

			this.showLabels = Prefs.getBoolean(context, StringIds.SHOW_LABELS, false);

			darkSquarePaint.setColor(colorScheme.getDarkColor());
			lightSquarePaint.setColor(colorScheme.getLightColor());

			BoardTexture boardTexture = readBoardTheme();
			PieceSet pieceSet = readPieceTheme();

			if (boardTexture != boardTheme) {
				this.boardTheme = boardTexture;

				if (getCellWidth() > 0) {
					// Nulling both forces loadBoardBitmaps to decode even though boardBitmapSize
					// still equals cellWidth.
					darkBoardBitmap = null;
					lightBoardBitmap = null;
					loadBoardBitmaps();
				}
			}

			if (pieceSet != pieceTheme) {
				this.pieceTheme = pieceSet;

				if (getCellWidth() > 0) {
					// Clears the entries for every width, then decodes only the current one.
					pieceBitmaps.clear();
					loadPieceBitmaps();
				}
			}
		}
	}

	public void applyChanges(List<BoardChange> changes) {

		invalidateView();

		synchronized (surfaceHolder) {

			for (BoardChange change : changes) {

				switch (change.getType()) {
					// Creates the piece given by getOtherPiece at the target square.
					case ADD_PIECE: {
						synchronized (pieceLock) {

							if (pieces != null) {
								pieces.add(new MovingPiece(
									this,
									redrawer,
									change.getOtherPiece(),
									change.getTarget()));
							}
						}
						break;
					}

					// Finds getPiece at getSquare and changes it to getOtherPiece at the target; a
					// missing piece is ignored.
					case CHANGE_PIECE: {

						MovingPiece piece = findPiece(change.getPiece(), change.getSquare());

						if (piece != null) {
							piece.moveTo(change.getOtherPiece(), change.getTarget());
						}
						break;
					}

					// Looks the piece up by getOtherPiece; when none is found the piece list is
					// rebuilt from the game's current squares instead of moving anything.
					case MOVE_PIECE: {

						MovingPiece piece = findPiece(change.getOtherPiece(), change.getSquare());

						if (piece == null) {
							new StringBuilder().append("Unable to find piece ").append(change.getOtherPiece())
								.append(" at index ").append(change.getSquare());
							rebuildPieces();
						}
						else {
							piece.startMoving(change.getTarget());
						}
						break;
					}

					// Drops the matching piece; nothing happens if none matches.
					case REMOVE_PIECE: {
						synchronized (pieceLock) {

							if (pieces != null) {
								MovingPiece oldPiece =
									findPiece(change.getPiece(), change.getSquare());

								if (oldPiece != null) {
									pieces.remove(oldPiece);
								}
							}
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * Detaches from the board, releases and drops pieces and targets, and recycles every cached
	 * piece bitmap at every width plus both board textures. released is set last, after the
	 * surface lock is let go.
	 */
	public void release () {

		synchronized (surfaceHolder) {
			if (this.game != null) {
				this.game.removeListener(this);
			}

			this.game = null;

			synchronized (pieceLock) {
				if (pieces != null) {
					for (MovingPiece p : pieces) {
						p.release();
					}

					pieces.clear();
					pieces = null;
				}
			}

			synchronized (targetLock) {
				if (targets != null) {
					for (CellHighlight t : targets) {
						t.release();
					}

					targets.clear();
					targets = null;
				}
			}

			for (int i = 0; i < pieceBitmaps.size(); i++) {
				for (Bitmap bitmap: pieceBitmaps.valueAt(i)) {
					if (bitmap != null) {
						bitmap.recycle();
					}
				}
			}

			pieceBitmaps = null;

			if (darkBoardBitmap != null) {
				darkBoardBitmap.recycle();
				darkBoardBitmap = null;
			}

			if (lightBoardBitmap != null) {
				lightBoardBitmap.recycle();
				lightBoardBitmap = null;
			}
		}

		this.released = true;
	}

	/**
	 * Called by the Board; the work is posted to handler so onGameEvent runs on the handler's
	 * thread.
	 */
	@Override
	public void onBoardEvent(final Board game, final BoardEvent event, final Object payload, final Object userState) {

		handler.post(
			() -> onGameEvent(game, event, payload));
	}

	public int getBoardBottom() {
		return getBoardTop() + (cellHeight * 8);
	}

	/**
	 * Writes pieceCount and piece0..pieceN-1, targetCount and target0..targetN-1, selectedCell,
	 * each arrow that is set, and flipped; e.g. three pieces give piece0, piece1 and piece2.
	 * selectedCell is the display index. Analysis, thinking and opening-book cells and threats are
	 * not written.
	 */
	public Bundle saveState() {

		Bundle savedState;
		synchronized (surfaceHolder) {

			savedState = new Bundle();

			synchronized (pieceLock) {

				int pieceCount = 0;
				if (pieces != null) {
					pieceCount = pieces.size();
				}

				savedState.putInt("pieceCount", pieceCount);

				if (pieces != null) {
					int pieceIndex = 0;
					for (MovingPiece p : pieces) {
						savedState.putBundle("piece" + pieceIndex, p.saveState());
						pieceIndex++;
					}
				}
			}

			synchronized (targetLock) {
				int targetCount = 0;
				if (targets != null) {
					targetCount = targets.size();
				}

				savedState.putInt("targetCount", targetCount);

				if (targets != null) {
					int targetIndex = 0;
					for (CellHighlight t : targets) {
						savedState.putBundle("target" + targetIndex, t.saveState());
						targetIndex++;
					}
				}
			}

			savedState.putInt("selectedCell", selectedSquare);

			if (lastMoveArrow != null) {
				savedState.putBundle("lastMoveArrow", lastMoveArrow.toBundle());
			}
			if (nextMoveArrow != null) {
				savedState.putBundle("nextMoveArrow", nextMoveArrow.toBundle());
			}
			if (hintArrow != null) {
				savedState.putBundle("hintArrow", hintArrow.toBundle());
			}

			savedState.putBoolean("flipped", flipped);
		}

		return savedState;
	}

	public int getCellHeight() {
		return cellHeight;
	}

	/**
	 * Returns the top-left pixel of a board square; e.g. index 0 unflipped is column 0, row 7, so
	 * its origin is at the board's left edge, seven cells below its top; flipped, it maps to 63
	 * and lands in the top-right cell.
	 */
	public Vector2 getSquareOrigin(int index) {

		int squareIndex = this.flipped ? 63 - index : index;

		int column = squareIndex % 8;
		int row = 7 - (squareIndex / 8);

		int offsetX = this.margin;
		// The vertical margin applies only in landscape, matching getBoardTop.
		int offsetY = this.orientation == Orientation.LANDSCAPE ? this.margin : 0;

		return new Vector2(
			this.offsetX + offsetX + (column * this.cellWidth),
			this.offsetY + offsetY + (row * this.cellHeight));
	}

	public int getCellWidth() {
		return cellWidth;
	}

	public int getBoardLeft() {
		return offsetX + margin;
	}

	/**
	 * Expects loadPieceBitmaps to have filled the cache for the current width; otherwise the
	 * lookup returns null and the indexing throws.
	 */
	public Bitmap getPieceBitmap(Piece piece) {

		synchronized (surfaceHolder) {

			Bitmap[] bitmaps = this.pieceBitmaps.get(getCellWidth());
			return bitmaps[piece.getValue()];
		}
	}

	public int getBoardRight() {
		return getBoardLeft() + (cellWidth * 8);
	}

	/**
	 * The margin is added vertically only in landscape, while getBoardLeft always adds it
	 * horizontally.
	 */
	public int getBoardTop() {
		return offsetY + (this.orientation == Orientation.LANDSCAPE ? this.margin : 0);
	}

	/**
	 * Clears the list and creates one MovingPiece per occupied square, holding the game's monitor
	 * while the 64 squares are read; the lock order is surfaceHolder, then pieceLock, then game.
	 */
	public void rebuildPieces() {
		invalidateView();

		synchronized (surfaceHolder) {

			synchronized (pieceLock) {

				if (pieces != null) {
					pieces.clear();

					if (game != null) {
						synchronized (game) {
							for (int cellIndex = 0; cellIndex < 64; cellIndex++) {
								if (game.getPieceAt(cellIndex) != Piece.NONE) {
									pieces.add(new MovingPiece(
										this, redrawer, game.getPieceAt(cellIndex), cellIndex));
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Paints in layers: squares with selection and threat marks, the drag crosshair,
	 * move-indicator borders, pieces, then analysis, thinking and opening-book arrows, then the
	 * last, next and hint arrows, with target highlights on top.
	 */
	public void draw(Canvas canvas) {

		synchronized (surfaceHolder) {

			if (released || canvas == null || !ready) {
				return;
			}

			Paint squarePaint;
			boolean darkSquare;

			boolean useTexture = boardTheme.hasTexture();

			// The flag flips after each cell and again after each row, giving the checker pattern;
			// the top-left cell (index 56) starts with it true and so takes the light paint or
			// light bitmap.
			darkSquare = true;

			int squareIndex = 56;
			for (int j = 0; j < 8; j++) {

				for (int i = 0; i < 8; i++) {
					Rect curRect = squareRects[squareIndex];
					squarePaint = null;

					if (!useTexture) {
						squarePaint = darkSquare ? lightSquarePaint : darkSquarePaint;
					}

					// The selection paint replaces the square color, and with textures it is drawn
					// over the bitmap.
					if (squareIndex == selectedSquare) {
						squarePaint = selectedPaint;
					}

					if (curRect != null) {

						if (useTexture) {

							Bitmap bitmap = darkSquare ? lightBoardBitmap : darkBoardBitmap;
							canvas.drawBitmap(bitmap, curRect.left, curRect.top, null);
						}

						if (squarePaint != null) {
							canvas.drawRect(curRect, squarePaint);
						}
					}

					if (this.showLabels) {
						drawCoordinates(canvas, j, i, curRect);
					}

					// Threat values are indexed by drawing order, mirrored when the board is flipped
					int actualIndex = (j * 8) + i;
					if (flipped) {
						actualIndex = 63 - actualIndex;
					}

					Integer value = threatenedSquares[actualIndex];
					if (value != null) {
						// Positive values draw red, negative values green and zero yellow.
						Paint circlePaint = value > 0 ? redPaint : (value < 0 ? greenPaint : yellowPaint);
						canvas.drawRect(pieceRects[squareIndex], circlePaint);
					}

					darkSquare = !darkSquare;
					squareIndex++;
				}

				darkSquare = !darkSquare;
				squareIndex -= 16;
			}

			if (dragging) {
				// Each band reaches one eighth of a cell on either side of the touch point, so it
				// is a quarter cell wide and spans the whole board.
				int squareWidth = cellWidth / 8;
				int squareHeight = cellHeight / 8;

				dragColumnRect.set(
					dragX - squareWidth, getBoardTop(),
					dragX + squareWidth, getBoardBottom());

				dragRowRect.set(
					getBoardLeft(), dragY - squareHeight,
					getBoardRight(), dragY + squareHeight);

				canvas.drawRect(dragColumnRect, dragHighlightPaint);
				canvas.drawRect(dragRowRect, dragHighlightPaint);
			}

			// Borders go under the pieces, while the drawArrow calls below go over them.
			if (lastMoveArrow != null) {
				lastMoveArrow.drawBorder(canvas);
			}

			if (nextMoveArrow != null) {
				nextMoveArrow.drawBorder(canvas);
			}

			if (hintArrow != null) {
				hintArrow.drawBorder(canvas);
			}

			synchronized (pieceLock) {

				if (pieces != null) {
					for (MovingPiece p : pieces) {
						p.draw(canvas, pieceTheme);
					}
				}
			}

			for (MoveIndicator indicator : analysisCells) {
				indicator.drawArrow(canvas);
			}

			for (MoveIndicator indicator : thinkingCells) {
				indicator.drawArrow(canvas);
			}

			for (MoveIndicator indicator : openingBookCells) {
				indicator.drawArrow(canvas);
			}

			if (lastMoveArrow != null) {
				lastMoveArrow.drawArrow(canvas);
			}

			if (nextMoveArrow != null) {
				nextMoveArrow.drawArrow(canvas);
			}

			if (hintArrow != null) {
				hintArrow.drawArrow(canvas);
			}

			synchronized (targetLock) {

				if (targets != null) {
					for (CellHighlight t : targets) {
						t.draw(canvas);
					}
				}
			}
		}
	}
}
