/*
 * Marks a move with squares tinted by how it matched. getHintColor turns the match mode into a
 * half-transparent green, red or magenta for the filled squares, while the arrow always fills
 * opaque green with a black outline. The mode is kept so layout can recompute the squares and
 * arrow for a new board size, and so toBundle can save its name.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;

import app.engine.MatchMode;

import app.move.CellCorners;
import app.move.Move;

public class HintMoveIndicator extends MoveIndicator {

    /** The match mode. */
    private final MatchMode hint;

    public HintMoveIndicator(Context context, BorderStyle style, int left, int top, int cellWidth, int cellHeight,
                             boolean flipped, Move fromTo, MatchMode hint) {
        // hint must be non-null, since both getHintColor's switch and hint.name() dereference it.
        this.hint = hint;

        applyHintLayout(context, style, left, top, cellWidth, cellHeight, flipped, fromTo, hint);
    }

    /** Performs indicator layout. */
    private void applyHintLayout(Context context, BorderStyle style, int left, int top, int cellWidth, int cellHeight,
                                 boolean flipped, Move fromTo, MatchMode hint) {
        // Unflipped, square 0 sits at column 0, row 7 (bottom-left); flipped, it maps to 63, which
        // is column 7, row 0 (top-right).
        CellCorners gauge = computeCorners(left, top, cellWidth, cellHeight, flipped, fromTo);
        super.init(context, style, left, top, cellWidth, cellHeight, flipped, fromTo,
                createInsetRect(gauge.getFromX(), gauge.getFromY(), cellWidth, cellHeight, 1f / 16),
                createInsetRect(gauge.getToX(), gauge.getToY(), cellWidth, cellHeight, 1f / 16),
                getHintColor(hint), // rectColor
                true, // fillRect
                Color.BLACK, // strokeColor
                Color.GREEN // fillColor
        );
    }

    /** Serializes the indicator state. */
    @Override
    public Bundle toBundle() {
        Bundle bundle = super.toBundle();
        bundle.putString("hintType", hint.name());
        return bundle;
    }

    @Override
    public void layout(int left, int top, int cellWidth, int cellHeight) {
        applyHintLayout(context, style, left, top, cellWidth, cellHeight, flipped, fromTo, hint);
    }
}
