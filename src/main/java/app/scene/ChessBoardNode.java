/*
 * Shows a chess board and its pieces as a 3D scene group, mirrors a Board's state into child
 * BoardPiece nodes, and turns picking rays into square indices. onAttach loads the board, plane
 * and piece meshes, draws the 2D overlay bitmap, adds the hover gizmo, marks the node ready and
 * builds pieces from the board; onTick drops those resources again. Once ready, each Board event
 * either rebuilds every piece or applies a list of BoardChange steps. Overlay changes (highlights,
 * piece values, move markers) redraw an offscreen bitmap under renderLock and set dirty, and the
 * render pass uploads that bitmap to the overlay texture under the same lock.
 */
package app.scene;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import app.board2.Marker;
import app.chess.EndgameType;
import app.chess.FrameListener;
import app.chess.Prefs;
import app.chess.StringIds;
import app.engine.MatchMode;
import app.gl.scene.Mesh;
import app.gl.scene.RenderItem;
import app.gl.scene.RenderPass;
import app.gl.scene.RenderScene;
import app.gl.scene.SceneGroup;
import app.gl.scene.Texture;
import app.overlay.BorderStyle;
import app.overlay.HintMoveIndicator;
import app.overlay.InsetBorderMarker;
import app.overlay.InsetFlatMarker;
import app.overlay.MoveIndicator;

import app.move.Move;

import chess.Board;
import chess.BoardChange;
import chess.BoardEvent;
import chess.BoardListener;
import chess.Piece;

import geometry.Vector3;

import model.SceneModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ChessBoardNode extends SceneGroup implements BoardListener {
    /**
     * Offscreen image of the overlay, sized by getBoardSize; it is created lazily by ensureBitmap
     * and set to null by releaseBitmap and onTick.
     */
    private Bitmap boardBitmap;
    private Canvas boardCanvas;
    private Board board;
    private MoveIndicator markedLayer;
    private app.board.BoardListener squareListener;
    private Texture overlay;
    /**
     * Set only at the end of onAttach; until then resetPieces and onBoardEvent do nothing, so no
     * pieces are built before the piece meshes exist.
     */
    private boolean ready = false;
    private boolean flipped = false;

    private Mesh kingNode;
    private Mesh queenNode;
    private Mesh bishopNode;
    private Mesh rookNode;
    private Mesh pawnNode;
    private Mesh knightNode;
    private Mesh planeNode;
    private SceneModel pieceModel;
    private SceneModel boardModel;
    private SceneModel planeModel;
    private AxisGizmo wrapper;
    private MoveIndicator plainLayer;
    private MoveIndicator overlayLayer;
    /**
     * Square index counted from the bottom rank, as in drawBoard; -1 means no square is
     * highlighted.
     */
    private int highlightIndex = -1;
    private List<Marker> highlights = new ArrayList();
    /**
     * Indexed row by row from the top canvas row (row * 8 + col); a null entry draws no value box
     * on that cell.
     */
    private Integer[] pieceValues = new Integer[64];
    private final Paint selectionPaint = new Paint();
    private final Paint circlePaint = new Paint();
    private final Paint positivePaint = new Paint();
    private final Paint neutralPaint = new Paint();
    private final Paint negativePaint = new Paint();
    private final Lock renderLock = new ReentrantLock();
    private List<BoardPiece> pieces = new ArrayList();
    private final Object piecesLock = new Object();
    private final Object modelLock = new Object();
    /**
     * Last square reported as dragged; -1 forces the next drag report even on the same square.
     */
    private int hoverIndex = -1;
    private boolean interactive = false;
    /**
     * Handed to every BoardPiece this node creates, and routes to removePiece, the one path that
     * drops a piece from the list and from the children.
     */
    private PieceListener removeCallback = boardPiece -> ChessBoardNode.this.removePiece(boardPiece);
    /**
     * Set after each bitmap redraw and cleared only once the bitmap has been uploaded to the
     * overlay texture; both happen under renderLock.
     */
    private boolean dirty = false;

    public ChessBoardNode(RenderScene scene, FrameListener resources) {
        super(scene, resources, null);
        this.selectionPaint.setColor(Color.argb(128, 0, 255, 0));
        this.circlePaint.setColor(Color.argb(128, 255, 255, 255));
        this.positivePaint.setColor(Color.argb(128, 255, 0, 0));
        this.neutralPaint.setColor(Color.argb(128, 255, 255, 0));
        this.negativePaint.setColor(Color.argb(128, 0, 255, 0));
    }

    /**
     * Holds piecesLock so that findPiece and removePieceAt never see a half-cleared list.
     */
    private void clearPieces() {
        synchronized (this.piecesLock) {
            for (BoardPiece boardPiece : this.pieces) {
                removeChild(boardPiece);
            }
            this.pieces.clear();
        }
    }

    /**
     * Builds the piece named by getOtherPiece at the change's target square; ADD_PIECE and
     * CHANGE_PIECE both use this.
     */
    private BoardPiece createPiece(BoardChange boardChange) {
        return new BoardPiece(this.scene, this.resources, getPieceNode(boardChange.getOtherPiece()), boardChange.getOtherPiece(), boardChange.getTarget(), true, this.removeCallback);
    }

    /**
     * Draws in this order: cleared background, selection square, value boxes, layer borders,
     * highlight circles, layer arrows. With a 512 pixel canvas each cell is 64 pixels and the
     * value boxes are inset by 4.
     */
    private void drawBoard(Canvas canvas) {
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        int cellWidth = canvas.getWidth() / 8;
        int cellHeight = canvas.getHeight() / 8;
        int inset = cellWidth / 16;
        int top = 0;
        for (int row = 0; row < 8; row++) {
            int left = 0;
            for (int col = 0; col < 8; col++) {
                // square indices count from the bottom rank, canvas rows from the top
                int square = ((7 - row) * 8) + col;
                if (square == this.highlightIndex) {
                    canvas.drawRect(new Rect(left, top, left + cellWidth, top + cellHeight), this.selectionPaint);
                }
                // Value boxes use the raw canvas cell order, so pieceValues[0] lands in the
                // top-left cell. A value above zero uses positivePaint, below zero negativePaint,
                // and zero neutralPaint.
                Integer value = this.pieceValues[(row * 8) + col];
                if (value != null) {
                    Paint paint = this.neutralPaint;
                    if (value.intValue() > 0) {
                        paint = this.positivePaint;
                    } else if (value.intValue() < 0) {
                        paint = this.negativePaint;
                    }
                    canvas.drawRect(new Rect(left + inset, top + inset, (left + cellWidth) - inset, (top + cellHeight) - inset), paint);
                }
                left += cellWidth;
            }
            top += cellHeight;
        }
        // Each layer covers the whole board, so it is drawn once, not once per cell. Borders of
        // all three layers go under the highlight circles, and arrows go over them.
        if (this.plainLayer != null) {
            this.plainLayer.drawBorder(canvas);
        }
        if (this.overlayLayer != null) {
            this.overlayLayer.drawBorder(canvas);
        }
        if (this.markedLayer != null) {
            this.markedLayer.drawBorder(canvas);
        }
        for (int square = 0; square < 64; square++) {
            if (hasHighlight(square)) {
                // Turns the square back into canvas pixels with rank 0 at the bottom. For square 0
                // on a 512 canvas the circle is centered at (32, 480) with radius 16.
                canvas.drawCircle(((square % 8) * cellWidth) + (cellWidth / 2), ((7 - (square / 8)) * cellHeight) + (cellHeight / 2), cellWidth / 4, this.circlePaint);
            }
        }
        if (this.plainLayer != null) {
            this.plainLayer.drawArrow(canvas);
        }
        if (this.overlayLayer != null) {
            this.overlayLayer.drawArrow(canvas);
        }
        if (this.markedLayer != null) {
            this.markedLayer.drawArrow(canvas);
        }
    }

    /**
     * The bitmap size is read only when the bitmap is created, so a later change of the quality
     * setting takes effect only after the bitmap has been released.
     */
    private void ensureBitmap() {
        if (this.boardBitmap == null) {
            this.boardBitmap = Bitmap.createBitmap(getBoardSize(), getBoardSize(), Bitmap.Config.ARGB_8888);
        }
        if (this.boardCanvas == null) {
            this.boardCanvas = new Canvas(this.boardBitmap);
        }
    }

    private int getBoardSize() {
        // The preference must name a Quality constant, or valueOf throws IllegalArgumentException.
        // ULTRA gives 1024, HIGH and MEDIUM give 512, and any other value gives 256 pixels.
        switch (Quality.valueOf(Prefs.getString(this.scene.getContext(), StringIds.boardQuality, "HIGH"))) {
            case ULTRA:
                return 1024;
            case HIGH:
            case MEDIUM:
                return 512;
            default:
                return 256;
        }
    }

    /**
     * Linear scan over the markers; drawBoard calls it once for each of the 64 squares.
     */
    private boolean hasHighlight(int square) {
        Iterator<Marker> it = this.highlights.iterator();
        while (it.hasNext()) {
            if (it.next().getIndex() == square) {
                return true;
            }
        }
        return false;
    }

    private void removePiece(BoardPiece boardPiece) {
        synchronized (this.piecesLock) {
            this.pieces.remove(boardPiece);
            removeChild(boardPiece);
        }
        String.format("Remove piece. Count = %d", Integer.valueOf(this.childMap.size()));
    }

    /**
     * Drawing under renderLock keeps notifyListener from uploading a half-drawn bitmap. Setting
     * dirty makes the next render pass upload it.
     */
    private void rebuildBoard() {
        this.renderLock.lock();
        try {
            ensureBitmap();
            drawBoard(this.boardCanvas);
            this.dirty = true;
        } finally {
            this.renderLock.unlock();
        }
    }

    @Override
    public Texture getOverrideTexture(RenderItem renderItem) {
        // The inherited listener field holds the board mesh that onAttach creates; it is null
        // before onAttach and again after onTick.
        Mesh boardMesh = this.listener;
        RenderItem checkerPart;
        if (boardMesh != null) {
            checkerPart = boardMesh.getPart("chessboard_checker_marble");
        } else {
            checkerPart = null;
        }
        // Only the checker surface of the board mesh takes the generated overlay texture; every
        // other part keeps its default texture.
        if (checkerPart != null && checkerPart.equals(renderItem)) {
            return this.overlay;
        }
        return super.getOverrideTexture(renderItem);
    }

    @Override
    protected void notifyListener(float[] fArr, float[] fArr2, float[] fArr3, RenderPass renderPass) {
        this.renderLock.lock();
        try {
            // dirty stays set while the overlay texture or the bitmap is missing, so the upload is
            // retried on a later pass rather than lost.
            if (this.dirty) {
                if (this.overlay != null) {
                    Bitmap bitmap = this.boardBitmap;
                    if (bitmap != null) {
                        this.overlay.loadBitmap(bitmap, false);
                        this.dirty = false;
                    }
                }
            }
            super.notifyListener(fArr, fArr2, fArr3, renderPass);
        } finally {
            this.renderLock.unlock();
        }
    }

    /**
     * The list and the child set are changed together under piecesLock so that they stay in step.
     */
    protected void addPiece(BoardPiece boardPiece) {
        synchronized (this.piecesLock) {
            this.pieces.add(boardPiece);
            addChild(boardPiece);
        }
        String.format("Added piece. Count = %d", Integer.valueOf(this.childMap.size()));
    }

    /**
     * Changes are applied in list order. The piece named by getOtherPiece is the one added or
     * moved, and getPiece is the one removed.
     */
    protected void applyMoves(List<BoardChange> list) {
        for (BoardChange boardChange : list) {
            switch (boardChange.getType()) {
                case ADD_PIECE:
                    addPiece(createPiece(boardChange));
                    continue;
                case MOVE_PIECE: {
                    // Matches the piece at either its current square or the square it is already
                    // moving to, so a move that starts mid-animation still finds it.
                    BoardPiece foundPiece = findPiece(boardChange.getOtherPiece(), boardChange.getSquare());
                    if (foundPiece == null) {
                        new StringBuilder().append("Unable to find piece ").append(boardChange.getOtherPiece()).append(" at index ").append(boardChange.getSquare());
                        // Rebuilds every piece from the board and drops the rest of the list; the
                        // remaining changes are already part of the board state that resetPieces
                        // reads.
                        resetPieces();
                        return;
                    }
                    foundPiece.moveTo(boardChange.getTarget());
                    continue;
                }
                case CHANGE_PIECE:
                    // Removes the old piece and adds the new one at the target square, for example
                    // when a pawn changes into another piece.
                    removePieceAt(boardChange.getPiece(), boardChange.getSquare());
                    addPiece(createPiece(boardChange));
                    continue;
                case REMOVE_PIECE:
                    removePieceAt(boardChange.getPiece(), boardChange.getSquare());
                    continue;
                default:
                    continue;
            }
        }
    }

    /**
     * Only drops the references; ensureBitmap allocates a new bitmap and canvas on the next
     * redraw.
     */
    public void releaseBitmap() {
        this.boardBitmap = null;
        this.boardCanvas = null;
    }

    /**
     * Returns the first piece of this type on that square or heading there, or null if there is
     * none.
     */
    protected BoardPiece findPiece(Piece piece, int square) {
        synchronized (this.piecesLock) {
            for (BoardPiece boardPiece : this.pieces) {
                if (boardPiece.getOwner() == piece && (boardPiece.getSquare() == square || boardPiece.getTargetSquare() == square)) {
                    return boardPiece;
                }
            }
            return null;
        }
    }

    /**
     * White and black pieces share one mesh per type; Piece.NONE and any other value give null.
     */
    protected Mesh getPieceNode(Piece piece) {
        switch (piece) {
            case WHITE_PAWN:
            case BLACK_PAWN:
                return this.pawnNode;
            case WHITE_KNIGHT:
            case BLACK_KNIGHT:
                return this.knightNode;
            case WHITE_BISHOP:
            case BLACK_BISHOP:
                return this.bishopNode;
            case WHITE_ROOK:
            case BLACK_ROOK:
                return this.rookNode;
            case WHITE_QUEEN:
            case BLACK_QUEEN:
                return this.queenNode;
            case WHITE_KING:
            case BLACK_KING:
                return this.kingNode;
            default:
                return null;
        }
    }

    /**
     * A press reports the square and resets hoverIndex, so the next drag is reported even on the
     * same square. A drag is reported only when the square differs from the last one: dragging
     * across 12, 12, 13 sends 12 and then 13.
     */
    protected void reportSquare(boolean selected, int square) {
        if (this.squareListener == null) {
            return;
        }
        if (selected) {
            this.squareListener.onCellPressed(this, square);
            this.hoverIndex = -1;
        } else if (square != this.hoverIndex) {
            this.squareListener.onCellDragged(this, square);
            this.hoverIndex = square;
        }
    }

    /**
     * Does nothing until ready. The board is locked while its 64 squares are read, so the pieces
     * come from a single consistent position.
     */
    protected void resetPieces() {
        Piece piece;
        if (this.ready) {
            clearPieces();
            Board board = this.board;
            if (board != null) {
                synchronized (board) {
                    for (int i = 0; i < 64; i++) {
                        piece = this.board.getPieceAt(i);
                        if (piece != Piece.NONE) {
                            addPiece(new BoardPiece(this.scene, this.resources, getPieceNode(piece), piece, i, false, this.removeCallback));
                        }
                    }
                }
            }
        }
    }

    /**
     * When several pieces match, the last one in the list is taken. It is handed to leaveBoard;
     * the list entry goes only through removeCallback.
     */
    protected void removePieceAt(Piece piece, int square) {
        BoardPiece found;
        synchronized (this.piecesLock) {
            found = null;
            for (BoardPiece boardPiece : this.pieces) {
                if (boardPiece.getOwner() == piece && (boardPiece.getSquare() == square || boardPiece.getTargetSquare() == square)) {
                    found = boardPiece;
                }
            }
        }
        if (found != null) {
            found.leaveBoard();
        }
    }

    /**
     * Returns true and reports a square only when the node is interactive, and either the ray
     * comes from a press or hover tracking is enabled in the preferences. Every other case hides
     * the hover gizmo and returns false.
     */
    public boolean pickSquare(Vector3 rayStart, Vector3 rayEnd, boolean pressed) {
        boolean hoverEnabled = Prefs.getBoolean(this.scene.getContext(), StringIds.hoverTracking, false);
        if (this.interactive && (pressed || hoverEnabled)) {
            Vector3 boardPosition = new Vector3(this.position);
            Vector3 start = new Vector3(rayStart);
            Vector3 end = new Vector3(rayEnd);
            Vector3 up = new Vector3(0.0f, 1.0f, 0.0f);
            Vector3 direction = new Vector3(end).subtractInPlace(start).normalize();
            // Height of the board plane above the ray start, measured along world up; alignment is
            // the ray's own up component. Zero for either (ray starting on the plane, or parallel
            // to it) gives no hit.
            float distance = Vector3.dot(Vector3.subtract(boardPosition, start), up);
            float alignment = Vector3.dot(direction, up);
            if (distance != 0.0f && alignment != 0.0f) {
                // point where the ray meets the board plane
                Vector3 hit = Vector3.add(Vector3.scale(direction, distance / alignment), start);
                float x = hit.x;
                // The board spans -4 to 4 on both x and z, one world unit per square.
                if (x > -4.0f && x < 4.0f) {
                    float z = hit.z;
                    if (z > -4.0f && z < 4.0f) {
                        // A flipped board is turned a half turn, so the hit point is mirrored
                        // through the centre to get back into board coordinates.
                        if (this.flipped) {
                            hit.x = -x;
                            hit.z = -z;
                        }
                        if (this.wrapper != null) {
                            this.wrapper.setTint(hit.x, hit.z);
                        }
                        // Column is floor(x + 4) and row is 7 - floor(z + 4). For example x = 0.2,
                        // z = -0.5 gives column 4, row 7 - 3 = 4, square 36; x = -3.5, z = 3.5
                        // gives square 0.
                        reportSquare(pressed, ((7 - ((int) Math.floor(hit.z + 4.0f))) * 8) + ((int) Math.floor(hit.x + 4.0f)));
                        updateHover(true);
                        return true;
                    }
                }
            }
        }
        updateHover(false);
        return false;
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    /**
     * The old board loses this listener before the new board gains it, so events from a replaced
     * board stop arriving. Pieces are rebuilt only when reload is set, and only once the node is
     * ready.
     */
    public void setBoard(Board board, boolean flip, boolean reload) {
        setFlipped(flip);
        Board previous = this.board;
        if (previous != null) {
            previous.removeListener(this);
        }
        this.board = board;
        if (board != null) {
            this.board.addListener(this);
            if (reload) {
                resetPieces();
            }
        }
    }

    /**
     * Gizmo visibility changes only while the node is interactive; otherwise it keeps its last
     * state.
     */
    public void updateHover(boolean visible) {
        AxisGizmo axisGizmo = this.wrapper;
        if (axisGizmo != null) {
            if (this.interactive) {
                axisGizmo.setVisible(visible);
            }
        }
    }

    @Override
    public void onBoardEvent(Board board, BoardEvent boardEvent, Object payload, Object extra) {
        releaseResources();
        if (this.ready) {
            // renderLock keeps piece changes from running while notifyListener renders the group.
            this.renderLock.lock();
            try {
                switch (boardEvent) {
                    case BOARD_INVALIDATED:
                    case BOARD_RESET:
                        resetPieces();
                        break;
                    case BOARD_CHANGED:
                        // For BOARD_CHANGED the payload is taken to be the list of BoardChange
                        // steps for that change.
                        applyMoves((List) payload);
                        break;
                    default:
                        break;
                }
            } finally {
                this.renderLock.unlock();
            }
        }
    }

    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
        if (flipped) {
            // A half turn on the middle rotation component; pickSquare mirrors hit points to
            // match.
            setRotation(0.0f, 180.0f, 0.0f);
        } else {
            setRotation(0.0f, 0.0f, 0.0f);
        }
    }

    public void setMarkedLayer(Move move, MatchMode matchMode, BorderStyle borderStyle) {
        // Each layer marker is built with a cell size of one eighth of the board size. A null move
        // clears the layer, and the board is redrawn in both cases.
        this.markedLayer = move != null ? new HintMoveIndicator(this.scene.getContext(), borderStyle, 0, 0, getBoardSize() / 8, getBoardSize() / 8, false, move, matchMode) : null;
        rebuildBoard();
    }

    public void setPlainLayer(Move move, BorderStyle borderStyle) {
        this.plainLayer = move != null ? new InsetBorderMarker(this.scene.getContext(), borderStyle, 0, 0, getBoardSize() / 8, getBoardSize() / 8, false, move) : null;
        rebuildBoard();
    }

    public void setListener(app.board.BoardListener squareListener) {
        if (this.squareListener != squareListener) {
            this.squareListener = squareListener;
        }
    }

    public void setOverlayLayer(Move move, BorderStyle borderStyle) {
        this.overlayLayer = move != null ? new InsetFlatMarker(this.scene.getContext(), borderStyle, 0, 0, getBoardSize() / 8, getBoardSize() / 8, false, move) : null;
        rebuildBoard();
    }

    /**
     * Redraws only when the index actually changes.
     */
    public void setHighlightIndex(int index) {
        if (this.highlightIndex != index) {
            this.highlightIndex = index;
            rebuildBoard();
        }
    }

    /**
     * Copies the markers, so later changes to the caller's iterable have no effect; null just
     * clears the highlights.
     */
    public void setHighlights(Iterable<Marker> iterable) {
        this.highlights.clear();
        if (iterable != null) {
            Iterator<Marker> it = iterable.iterator();
            while (it.hasNext()) {
                this.highlights.add(it.next());
            }
        }
        rebuildBoard();
    }

    @Override
    protected void onTick() {
        // Drops the loaded models, meshes, bitmap and overlay texture, so they are created again
        // on the next onAttach. planeModel is kept and reused then.
        this.boardModel = null;
        synchronized (this.modelLock) {
            this.pieceModel = null;
        }
        this.renderLock.lock();
        try {
            this.listener = null;
            this.planeNode = null;
            this.pawnNode = null;
            this.bishopNode = null;
            this.rookNode = null;
            this.queenNode = null;
            this.kingNode = null;
            this.knightNode = null;
            this.wrapper = null;
            this.boardBitmap = null;
            this.boardCanvas = null;
            this.overlay = null;
        } finally {
            this.renderLock.unlock();
        }
    }

    /**
     * Copies exactly 64 entries, so a shorter array throws ArrayIndexOutOfBoundsException. A null
     * array keeps the previous values but still redraws.
     */
    public void setPieceValues(Integer[] values) {
        if (values != null) {
            for (int i = 0; i < 64; i++) {
                this.pieceValues[i] = values[i];
            }
        }
        rebuildBoard();
    }

    @Override
    protected void onAttach(Context context) {
        // Removes old children first, because the gizmo and the pieces are added again below.
        clearChildren();
        SceneModel existingBoardModel = this.boardModel;
        // Models are loaded only when missing, so a second attach without an onTick between them
        // reuses them.
        if (existingBoardModel == null) {
            this.boardModel = this.scene.createBuffer(EndgameType.chessBoardModel, EndgameType.chessBoardMaterial, true);
        }
        this.listener = Mesh.create(this.scene, this.boardModel.getObject("ChessBoard"));
        SceneModel existingPlaneModel = this.planeModel;
        if (existingPlaneModel == null) {
            this.planeModel = this.scene.createBuffer(EndgameType.planeModel, EndgameType.planeMaterial, true);
        }
        this.planeNode = Mesh.create(this.scene, this.planeModel.getObject("Plane"));
        SceneModel existingPieceModel = this.pieceModel;
        if (existingPieceModel == null) {
            this.pieceModel = this.scene.createBuffer(EndgameType.piecesModel, EndgameType.piecesMaterial, true);
        }
        synchronized (this.modelLock) {
            SceneModel model = this.pieceModel;
            if (model != null) {
                this.pawnNode = Mesh.create(this.scene, model.getObject("Piece1_PawnMesh"));
            }
        }
        synchronized (this.modelLock) {
            SceneModel model = this.pieceModel;
            if (model != null) {
                this.bishopNode = Mesh.create(this.scene, model.getObject("Piece2_BishopMesh"));
            }
        }
        synchronized (this.modelLock) {
            SceneModel model = this.pieceModel;
            if (model != null) {
                this.rookNode = Mesh.create(this.scene, model.getObject("Piece3_CastleMesh"));
            }
        }
        synchronized (this.modelLock) {
            SceneModel model = this.pieceModel;
            if (model != null) {
                this.queenNode = Mesh.create(this.scene, model.getObject("Piece4_QueenMesh"));
            }
        }
        synchronized (this.modelLock) {
            SceneModel model = this.pieceModel;
            if (model != null) {
                this.kingNode = Mesh.create(this.scene, model.getObject("Piece5_KingMesh"));
            }
        }
        synchronized (this.modelLock) {
            SceneModel model = this.pieceModel;
            if (model != null) {
                this.knightNode = Mesh.create(this.scene, model.getObject("Piece6_KnightMesh"));
            }
        }
        this.overlay = this.scene.getTexture("chessboard_overlay");
        // Runs after the overlay texture is fetched, so the first upload can happen on the next
        // render pass.
        rebuildBoard();
        this.wrapper = new AxisGizmo(this.scene, this.resources, this.planeNode);
        addChild(this.wrapper);
        // ready is set before resetPieces, which does nothing while it is false; the piece meshes
        // above must already exist, because getPieceNode reads them.
        this.ready = true;
        resetPieces();
        releaseResources();
    }
}
