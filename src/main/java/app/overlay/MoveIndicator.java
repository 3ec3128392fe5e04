package app.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.TypedValue;

import app.engine.MatchMode;

import app.move.CellCorners;
import app.move.GaugePaths;
import app.move.Move;

/**
 * Base for board overlays marking a move's from and to squares. Fields stay unset until init runs,
 * so subclasses must call init from their constructor and from layout.
 */
public abstract class MoveIndicator {

    /** The paint objects for the border, the arrow outline and the arrow fill. */
    private Paint borderPaint, strokePaint, fillPaint;

    /** The rectangle if the border is desired. */
    private Rect fromRect, toRect;

    /** Flag to indicate if the from/to border rectangles should be filled. */
    private boolean fillRect;

    /** Flag to indicate the board is flipped. */
    protected boolean flipped;

    /** The move. */
    protected Move fromTo;

    /** The gauge path. */
    protected Path path;

    /** The context. */
    protected Context context;

    /** The left coordinate of the chess board. */
    protected int left;

    /** The top coordinate of the chess board. */
    protected int top;

    /** The width of a cell. */
    private int cellWidth;

    /** The height of a cell. */
    private int cellHeight;

    /** The width of the stroke's or rectangle's line (pixel). */
    private float strokeWidth;

    /** The arrow border style. */
    protected BorderStyle style;

    protected MoveIndicator() { }

    /**
     * Initializes the move indicator.
     *
     * @param context     The application context.
     * @param style       The border style.
     * @param left        The left coordinate of the chess board.
     * @param top         The top coordinate of the chess board.
     * @param cellWidth   The width of a cell.
     * @param cellHeight  The height of a cell.
     * @param flipped     {@code true} if the board is flipped, {@code false} otherwise.
     * @param fromTo      The square the piece is moving from to.
     * @param fromRect    The from rectangle.
     * @param toRect      The to rectangle.
     * @param rectColor   The border paint color.
     * @param fillRect    {@code true} if gauge rectangles should be filled, {@code false} otherwise.
     * @param strokeColor The stroke paint color.
     * @param fillColor   The fill paint color.
     */
    protected void init(Context context, BorderStyle style, int left, int top, int cellWidth, int cellHeight, boolean flipped,
                        Move fromTo, Rect fromRect, Rect toRect, int rectColor, boolean fillRect, int strokeColor, int fillColor) {
        this.context = context;
        // Must come before the paint factories below, which read strokeWidth.
        this.strokeWidth = toPixels(context);
        this.style = style;
        this.left = left;
        this.top = top;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;

        this.borderPaint = createBorderPaint(rectColor, fillRect);
        this.strokePaint = createStrokePaint(strokeColor);
        this.fillPaint = createFillPaint(fillColor);

        this.fromRect = fromRect;
        this.toRect = toRect;
        this.fillRect = fillRect;

        this.flipped = flipped;
        this.fromTo = fromTo;

        // GaugePaths takes top before left, unlike this method's own parameter order.
        this.path = GaugePaths.createPath(top, left, cellWidth, cellHeight, flipped, fromTo);
    }

    /**
     * Computes the moves's corner points with respect to the board's orientation.
     *
     * @param left        The left side of the chess board.
     * @param top         The top side of the chess board.
     * @param cellWidth   The width of a cell.
     * @param cellHeight  The height of a cell.
     * @param flipped     {@code true} if the board is flipped, {@code false} if not.
     * @param fromTo      The square the piece is moving from to.
     * @return The corner points of the from and to squares.
     */
    protected CellCorners computeCorners(int left, int top, int cellWidth, int cellHeight, boolean flipped, Move fromTo) {
        // Squares are expected in 0..63; other values yield coordinates off the board.
        int fromSquare = fromTo.getFromSquare();
        int toSquare = fromTo.getToSquare();

        // If the board's flipped, the square must be flipped too
        fromSquare = !flipped ? fromSquare : (63 - fromSquare);
        toSquare = !flipped ? toSquare : (63 - toSquare);

        // Example: left 10, cellWidth 50, square 9 gives column 1, so fromX = 60.
        int fromX = (left + getColumn(fromSquare) * cellWidth);
        int fromY = (top + getRow(fromSquare) * cellHeight);
        int toX = (left + getColumn(toSquare) * cellWidth);
        int toY = (top + getRow(toSquare) * cellHeight);

        return new CellCorners(fromX, fromY, toX, toY);
    }

    public Move getFromTo() {
        return fromTo;
    }

    // ----------------------------------------------------------------------
    // Helper functions
    // ----------------------------------------------------------------------

    /**
     * Returns the column for the given square.
     *
     * @param square The id of a chess field (square).
     * @return The id of the column the square sits on.
     */
    private static int getColumn(int square) {
        return square % 8;
    }

    /**
     * Returns the display row (0 = top) for the given square.
     *
     * @param square The id of the chess field.
     * @return The id of the row the square sits on.
     */
    private static int getRow(int square) {
        // Squares 0..7 map to display row 7, so the first rank is drawn at the bottom when not
        // flipped.
        return 7 - (square / 8);
    }

    /**
     * Returns a square's corresponding match status color.
     *
     * @param matchMode The move's mode.
     * @return The assigned color.
     */
    protected int getHintColor(MatchMode matchMode) {
        // Alpha 128 of 255 leaves the piece beneath visible. Every mode other than MATCH and
        // NOT_MATCH falls to magenta.
        switch (matchMode) {
            case MATCH:     return Color.argb(128,   0, 0xff,   0); // green
            case NOT_MATCH: return Color.argb(128, 0xff,   0,   0); // red
            default:        return Color.argb(128, 0xff,   0, 0xff); // magenta
        }
    }

    /**
     * Converts the given value from dp to pixel.
     *
     * @param context The application context.
     * @return The pixel equivalent.
     */
    private float toPixels(Context context) {
        // One dp in pixels, used as the outline width for border and arrow strokes.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Creates a fill paint.
     *
     * @param color The rectangle's fill color.
     * @return The paint object.
     */
    private Paint createFillPaint(int color) {
        Paint fillPaint = new Paint();
        fillPaint.setColor(color);
        fillPaint.setStyle(Paint.Style.FILL);
        return fillPaint;
    }

    /**
     * Creates a rectangular outline.
     *
     * @param color  The border's color.
     * @param filled true to fill the rectangle, false otherwise
     * @return The paint object.
     */
    private Paint createBorderPaint(int color, boolean filled) {
        Paint paint = new Paint();
        paint.setColor(color);

        // A filled border keeps the default FILL style, so no stroke width is needed.
        if (!filled) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth * 1f);
        }
        return paint;
    }

    /**
     * Creates the paint object.
     *
     * @param color The stroke paint color.
     * @return The paint object.
     */
    private Paint createStrokePaint(int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth * 1f);
        paint.setAntiAlias(true);

        return paint;
    }

    /**
     * Creates the from/to rectangle if the borderStyle is set.
     *
     * @param left       The left coordinate of the cell.
     * @param top        The top coordinate of the cell.
     * @param cellWidth  The width of a cell.
     * @param cellHeight The height of a cell.
     * @param inset      The size of the inset.
     * @return The rectangle with size.
     */
    protected Rect createInsetRect(int left, int top, int cellWidth, int cellHeight, float inset) {
        // Casts truncate toward zero. Example: cellWidth 64, inset 1/16 gives x = 4, spanning
        // left+4 to left+60. An inset of 0.5 or more yields an empty or inverted rectangle.
        int x = (int) (cellWidth * inset);
        int y = (int) (cellHeight * inset);
        return new Rect(left + x, top + y, left + cellWidth - x, top + cellHeight - y);
    }

    // ----------------------------------------------------------------------
    // Serialization
    // ----------------------------------------------------------------------

    /** Serializes the MoveIndicator state. */
    public Bundle toBundle() {
        // Only valid after init; before it the paints are null and getColor throws. The style is
        // stored under "type".
        Bundle bundle = new Bundle();
        bundle.putString("type", style.name());
        bundle.putInt("left", left);
        bundle.putInt("top", top);
        bundle.putInt("cellWidth", cellWidth);
        bundle.putInt("cellHeight", cellHeight);
        bundle.putInt("rectColor", borderPaint.getColor());
        bundle.putInt("strokeColor", strokePaint.getColor());
        bundle.putInt("fillColor", fillPaint.getColor());
        bundle.putParcelable("fromRect", fromRect);
        bundle.putParcelable("toRect", toRect);
        bundle.putBoolean("fillRect", fillRect);

        bundle.putBoolean("flipped", flipped);
        // fromTo must be non-null; its own bundle is nested under "fromTo".
        bundle.putBundle("fromTo", fromTo.toBundle());

        return bundle;
    }

    // ----------------------------------------------------------------------
    // Public Interface
    // ----------------------------------------------------------------------

    /** Draws the move indicator. */
    public void drawArrow(Canvas canvas) {
        // Fill first, then stroke, so the outline stays visible on top of the fill.
        if (style == BorderStyle.ARROW || style == BorderStyle.BORDER_AND_ARROW) {
            canvas.drawPath(path, fillPaint);
            canvas.drawPath(path, strokePaint);
        }
    }

    /** Draws the border of the from and to square. */
    public void drawBorder(Canvas canvas) {
        if (style == BorderStyle.BORDER || style == BorderStyle.BORDER_AND_ARROW) {
            // Both rectangles are in board pixels from the last layout; they are not recomputed
            // here.
            canvas.drawRect(fromRect, borderPaint);
            canvas.drawRect(toRect, borderPaint);
        }
    }

    /**
     * Layouts the move indicator.
     *
     * @param left       The left coordinate of the chess board.
     * @param top        The top coordinate of the chess board.
     * @param cellWidth  The width of a cell.
     * @param cellHeight The height of a cell.
     */
    public abstract void layout(int left, int top, int cellWidth, int cellHeight);
}
