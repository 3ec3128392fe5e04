/*
 * Outlines the from and to squares of a move in a fixed color, which also fills the arrow under a
 * black outline. layout rebuilds the rectangles and arrow path from the stored move, orientation
 * and style.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Color;

import app.move.CellCorners;
import app.move.Move;

public class InsetBorderMarker extends MoveIndicator {

    public InsetBorderMarker(Context context, BorderStyle style, int left, int top, int cellWidth, int cellHeight,
                             boolean flipped, Move fromTo) {
        applyInsetLayout(context, style, left, top, cellWidth, cellHeight, flipped, fromTo);
    }

    /** Performs indicator layout. */
    private void applyInsetLayout(Context context, BorderStyle style, int left, int top, int cellWidth, int cellHeight,
                                  boolean flipped, Move fromTo) {
        CellCorners gauge = computeCorners(left, top, cellWidth, cellHeight, flipped, fromTo);
        // The inset is a thirty-second of the cell, so a 64 px cell gives a 60 px square 2 px in
        // from each edge; fillRect false turns the border paint into a 1 dp stroke.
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
        applyInsetLayout(context, style, left, top, cellWidth, cellHeight, flipped, fromTo);
    }
}
