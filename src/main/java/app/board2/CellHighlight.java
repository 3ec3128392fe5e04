/*
 * Draws a filled circle over one board square, optionally with a centered text symbol, and fades
 * it in. updateLayout takes position and size from the BoardView's square origin and cell size,
 * and updatePaint rebuilds colors from the Marker and the current opacity. animate advances the
 * fade each frame and asks the FrameListener for another frame while the fade runs. After release,
 * each method that checks the flag returns without doing anything.
 */
package app.board2;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;

import app.chess.FrameListener;
import geometry.Vector2;

public class CellHighlight {
    private final Paint fillPaint = new Paint();
    private final Paint textPaint = new Paint();
    private final FrameListener listener;

    private boolean fadingIn = false;
    private boolean fadingOut = false;

    private BoardView board;
    private Vector2 center;
    private Marker marker;
    private boolean released;
    private float opacity;
    private int radius;

    /**
     * Layout runs first so center and radius exist before any draw; the highlight then starts
     * fully transparent.
     */
    public CellHighlight(BoardView board, FrameListener listener, Marker marker) {
        this.board = board;
        this.listener = listener;
        this.marker = marker;

        updateLayout();
        startFadeIn();
    }

    private void invalidate() {
        this.listener.requestFrame();
    }

    private void updatePaint() {
        // Opacity from 0 to 1 maps to alpha 0 to 255, so 0.5 gives 127; markers without a color
        // fall back to light gray.
        if (marker.getColor() == null)
            fillPaint.setColor(Color.argb((int) (opacity * 255),
                    200, 200, 200));
        else
            fillPaint.setColor(Color.argb((int) (opacity * 255),
                    Color.red(marker.getColor()),
                    Color.green(marker.getColor()),
                    Color.blue(marker.getColor())));

        if (marker.getColor() != null && marker.getSymbol() != null) {
            // Text paint is set only when the marker has both a color and a symbol: red markers
            // get white text, others black. Sizes use integer division of the cell width, so a 135
            // px cell gives 45 for one or two characters and 33 for longer symbols.
            textPaint.setColor(marker.getColor() == Color.RED ? Color.WHITE : Color.BLACK);
            textPaint.setTextAlign(Paint.Align.CENTER);
            if (marker.getSymbol().length() == 1) {
                textPaint.setTextSize(board.getCellWidth() / 3);
            } else if (marker.getSymbol().length() == 2) {
                textPaint.setTextSize(board.getCellWidth() / 3);
            } else {
                textPaint.setTextSize(board.getCellWidth() / 4);
            }
        }
    }

    public void release() {
        released = true;
        board = null;
        marker = null;
    }

    public void startFadeIn() {
        if (released)
            return;

        invalidate();
        opacity = 0;
        fadingIn = true;
        fadingOut = false;
        updatePaint();
    }

    public Bundle saveState() {
        Bundle bundle = new Bundle();
        bundle.putBundle("target", marker.toBundle());
        bundle.putFloat("x", center.x);
        bundle.putFloat("y", center.y);
        bundle.putInt("radius", radius);
        bundle.putFloat("opacity", opacity);
        bundle.putBoolean("fadeIn", fadingIn);
        bundle.putBoolean("fadeOut", fadingOut);
        return bundle;
    }

    public void draw(Canvas canvas) {
        if (released)
            return;

        canvas.drawCircle(center.x, center.y, radius, fillPaint);
        if (marker.getSymbol() != null) {
            String text = marker.getSymbol();
            float xPos = center.x;
            // ascent is negative, so subtracting half of descent plus ascent moves the baseline
            // down far enough to center the glyphs vertically on center.y.
            float yPos = (center.y - ((textPaint.descent() + textPaint.ascent()) / 2));
            canvas.drawText(text, xPos, yPos, textPaint);
        }
    }

    public void animate(float delta) {
        if (released)
            return;

        if (fadingIn) {
            invalidate();
            // The fade runs at 3 per second, about a third of a second end to end; at 60 fps a
            // delta of 0.0167 adds 0.05 per frame.
            opacity += delta * 3;
            if (opacity > 1) {
                opacity = 1;
                fadingIn = false;
            }

            updatePaint();
        }

        if (fadingOut) {
            invalidate();
            opacity -= delta * 3;
            if (opacity < 0) {
                opacity = 0;
                fadingOut = false;
            }

            updatePaint();
        }
    }

    public void updateLayout() {
        if (released)
            return;

        invalidate();
        Vector2 squareOrigin = board.getSquareOrigin(marker.getIndex());
        center = new Vector2(squareOrigin.x + board.getCellWidth() / 2,
                squareOrigin.y + board.getCellHeight() / 2);
        // Plain markers get a circle a sixth of the cell width, symbol markers a third, so 22 or
        // 45 px for a 135 px cell.
        if (marker.getSymbol() == null)
            radius = board.getCellWidth() / 6;
        else
            radius = board.getCellWidth() / 3;
    }
}
