/*
 * Marks a move with filled squares and an arrow in one chosen color. computeCorners gives each
 * square's top-left pixel, and init stores the inset rectangles, paints and arrow path. The color
 * field lets layout rebuild everything for a new board size and lets toBundle save it.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;

import app.move.CellCorners;
import app.move.Move;

public class ColoredMoveIndicator extends MoveIndicator {

    /** The border and fill paint color. */
    private final int color;

    public ColoredMoveIndicator(Context context, BorderStyle style, int left, int top, int cellWidth, int cellHeight,
                                boolean flipped, Move fromTo, int color) {
        this.color = color;

        // Layout runs only after color is set, because init fills every inherited field that
        // layout later reads back.
        applyColoredLayout(context, style, left, top, cellWidth, cellHeight, flipped, fromTo, color);
    }

    /** Performs indicator layout. */
    private void applyColoredLayout(Context context, BorderStyle style, int left, int top, int cellWidth, int cellHeight,
                                    boolean flipped, Move fromTo, int color) {
        CellCorners gauge = computeCorners(left, top, cellWidth, cellHeight, flipped, fromTo);
        // fillRect true leaves the border paint in fill style, so drawBorder paints solid squares;
        // a 64 px cell gives a 56 px square inset 4 px per side.
        super.init(context, style, left, top, cellWidth, cellHeight, flipped, fromTo,
                createInsetRect(gauge.getFromX(), gauge.getFromY(), cellWidth, cellHeight, 1f / 16),
                createInsetRect(gauge.getToX(), gauge.getToY(), cellWidth, cellHeight, 1f / 16),
                color, // rectColor
                true, // fillRect
                Color.BLACK, // strokeColor
                color);
    }

    /** Serializes the indicator state. */
    @Override
    public Bundle toBundle() {
        Bundle bundle = super.toBundle();
        bundle.putInt("color", color);
        return bundle;
    }

    @Override
    public void layout(int left, int top, int cellWidth, int cellHeight) {
        applyColoredLayout(context, style, left, top, cellWidth, cellHeight, flipped, fromTo, color);
    }
}
