/*
 * Draws a move as thin outlines on its from and to squares, plus an arrow filled in one fixed
 * color and traced in black. It keeps no state of its own, so layout just reruns the same init
 * with new board coordinates.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Color;

import app.move.CellCorners;
import app.move.Move;

public class InsetFlatMarker extends MoveIndicator {

    public InsetFlatMarker(Context context, BorderStyle style, int left, int top, int cellWidth, int cellHeight,
                           boolean flipped, Move fromTo) {
        applyFlatLayout(context, style, left, top, cellWidth, cellHeight, flipped, fromTo);
    }

    /** Performs indicator layout. */
    private void applyFlatLayout(Context context, BorderStyle style, int left, int top, int cellWidth, int cellHeight,
                                 boolean flipped, Move fromTo) {
        CellCorners gauge = computeCorners(left, top, cellWidth, cellHeight, flipped, fromTo);
        // With board left 10, cell width 40 and column 3, computeCorners gives x = 130; the 1/32
        // inset is (int) 1.25 = 1 px, so the rectangle spans 131 to 169.
        super.init(context, style, left, top, cellWidth, cellHeight, flipped, fromTo,
                createInsetRect(gauge.getFromX(), gauge.getFromY(), cellWidth, cellHeight, 1f / 32),
                createInsetRect(gauge.getToX(), gauge.getToY(), cellWidth, cellHeight, 1f / 32),
                -256, // rectColor
                false, // fillRect
                Color.BLACK, // strokeColor
                -256 // fillColor
        );
    }

    @Override
    public void layout(int left, int top, int cellWidth, int cellHeight) {
        applyFlatLayout(context, style, left, top, cellWidth, cellHeight, flipped, fromTo);
    }
}
