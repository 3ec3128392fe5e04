/*
 * Shows captured pieces as a single strip of drawables. White pieces run left to right from the
 * left edge, and black pieces run right to left from the right edge. setPieces replaces both lists
 * and requests a redraw, onMeasure asks for one square slot per piece at the styled piece size,
 * and getState exports both lists as int arrays of piece values. Drawables are looked up by
 * Piece.getValue(), so the table built in loadDrawables has to hold an entry for every value that
 * reaches setPieces.
 */
package com.calvelix.chess.canvas;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import app.chess.DefaultStyles;
import app.chess.StyleableAttrs;
import app.chess.DimenIds;
import app.chess.DrawableIds;

import java.util.ArrayList;
import java.util.List;

import chess.Piece;

public class CanvasChessPieceCaptureView extends View {
    private static final String LOG_TAG = CanvasChessPieceCaptureView.class.getSimpleName();
    /**
     * Side of each square slot in pixels, taken from the pieceSize style attribute with the
     * dimenTwo resource as the fallback; it is fixed after construction.
     */
    private final float pieceSize;
    private final Paint fillPaint = new Paint();
    private final Paint strokePaint = new Paint();
    /**
     * Indexed by Piece.getValue(). loadDrawables fills the twelve piece entries, and only outside
     * edit mode; every other slot stays null.
     */
    private final Drawable[] pieceDrawables = new Drawable[13];
    private final List<Piece> whitePieces = new ArrayList();
    private final List<Piece> blackPieces = new ArrayList();

    public CanvasChessPieceCaptureView(Context context, AttributeSet attrs) {
        // Delegates with the default style attribute, so theme-level styling applies when the
        // layout gives no explicit style.
        this(context, attrs, DefaultStyles.pieceCaptureViewStyle);
    }

    public CanvasChessPieceCaptureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float pieceSizeDefault = getResources().getDimension(DimenIds.dimenTwo);
        TypedArray ta = context.obtainStyledAttributes(attrs, StyleableAttrs.pieceCaptureView, defStyleAttr, 0);
        this.pieceSize = ta.getDimension(StyleableAttrs.pieceCaptureView_pieceSize, pieceSizeDefault);
        loadDrawables(context);
    }

    /**
     * The slot size is truncated to whole pixels. White slot i spans i*size to (i+1)*size, and
     * black slot i ends at width - i*size. Example: with size 40 and width 400, the second white
     * piece covers 40..80 and the second black piece covers 320..360. When the two lists need more
     * than the width, their slots overlap in the middle.
     */
    private void drawPieces(Canvas canvas) {
        int pieceSize = (int) this.pieceSize;
        int width = canvas.getWidth();
        int whiteCount = 0;
        for(Piece p : this.whitePieces) {
            Rect bounds = new Rect();
            bounds.top = 0;
            bounds.bottom = pieceSize;
            bounds.left = whiteCount++ * pieceSize;
            bounds.right = bounds.left + pieceSize;
            Drawable drawable = this.pieceDrawables[p.getValue()];
            drawable.setBounds(bounds);
            drawable.draw(canvas);
        }
        int blackCount = 0;
        for(Piece p : this.blackPieces) {
            Rect bounds = new Rect();
            bounds.top = 0;
            bounds.bottom = bounds.top + pieceSize;
            bounds.right = width - (blackCount++ * pieceSize);
            bounds.left = bounds.right - pieceSize;
            Drawable drawable = this.pieceDrawables[p.getValue()];
            drawable.setBounds(bounds);
            drawable.draw(canvas);
        }
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private void loadDrawables(Context context) {
        Resources r = context.getResources();
        this.fillPaint.setAntiAlias(true);
        this.fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.strokePaint.setAntiAlias(true);
        this.strokePaint.setColor(Color.WHITE);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        // In the layout editor no drawables are loaded, so the table stays null.
        if (!this.isInEditMode()) {
            this.pieceDrawables[Piece.WHITE_PAWN.getValue()] =
                    r.getDrawable(DrawableIds.whitePawn);
            this.pieceDrawables[Piece.WHITE_KNIGHT.getValue()] =
                    r.getDrawable(DrawableIds.whiteKnight);
            this.pieceDrawables[Piece.WHITE_BISHOP.getValue()] =
                    r.getDrawable(DrawableIds.whiteBishop);
            this.pieceDrawables[Piece.WHITE_ROOK.getValue()] =
                    r.getDrawable(DrawableIds.whiteRook);
            this.pieceDrawables[Piece.WHITE_QUEEN.getValue()] =
                    r.getDrawable(DrawableIds.whiteQueen);
            this.pieceDrawables[Piece.WHITE_KING.getValue()] =
                    r.getDrawable(DrawableIds.whiteKing);
            this.pieceDrawables[Piece.BLACK_PAWN.getValue()] =
                    r.getDrawable(DrawableIds.blackPawn);
            this.pieceDrawables[Piece.BLACK_KNIGHT.getValue()] =
                    r.getDrawable(DrawableIds.blackKnight);
            this.pieceDrawables[Piece.BLACK_BISHOP.getValue()] =
                    r.getDrawable(DrawableIds.blackBishop);
            this.pieceDrawables[Piece.BLACK_ROOK.getValue()] =
                    r.getDrawable(DrawableIds.blackRook);
            this.pieceDrawables[Piece.BLACK_QUEEN.getValue()] =
                    r.getDrawable(DrawableIds.blackQueen);
            this.pieceDrawables[Piece.BLACK_KING.getValue()] =
                    r.getDrawable(DrawableIds.blackKing);
        }
    }

    /**
     * Both lists are cleared even when an argument is null, so null acts as empty. Elements are
     * copied into this view's own lists. Only a redraw is requested, so the width measured in
     * onMeasure changes only on the next layout pass.
     */
    public void setPieces(Iterable<Piece> whitePieces, Iterable<Piece> blackPieces) {
        this.whitePieces.clear();
        if (whitePieces != null) {
            for(Piece piece : whitePieces) {
                this.whitePieces.add(piece);
            }
        }
        this.blackPieces.clear();
        if (blackPieces != null) {
            for(Piece piece : blackPieces) {
                this.blackPieces.add(piece);
            }
        }
        this.invalidate();
    }

    /**
     * Under the keys whitePiecesAhead and blackPiecesAhead, piece values are stored in list order;
     * empty lists give empty arrays.
     */
    public Bundle getState() {
        Bundle bundle = new Bundle();
        int[] whiteArray = new int[this.whitePieces.size()];
        int[] blackArray = new int[this.blackPieces.size()];
        for(int i = 0; i < this.whitePieces.size(); ++i) {
            whiteArray[i] = this.whitePieces.get(i).getValue();
        }
        for(int i = 0; i < this.blackPieces.size(); ++i) {
            blackArray[i] = this.blackPieces.get(i).getValue();
        }
        bundle.putIntArray("whitePiecesAhead", whiteArray);
        bundle.putIntArray("blackPiecesAhead", blackArray);
        return bundle;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        this.drawPieces(canvas);
    }

    /**
     * The preferred width is one slot per piece across both lists, and the preferred height is one
     * slot. AT_MOST caps these by the parent's bound, EXACTLY takes the parent's size, and
     * UNSPECIFIED keeps the preferred values. Example: size 40 with three white and two black
     * pieces asks for 200x40.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = (int) this.pieceSize * (this.whitePieces.size() + this.blackPieces.size());
        int measuredHeight = (int) this.pieceSize;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        switch(widthMode) {
            case MeasureSpec.AT_MOST:
                measuredWidth = Math.min(measuredWidth, widthSize);
                break;
            case MeasureSpec.EXACTLY:
                measuredWidth = widthSize;
        }
        switch(heightMode) {
            case MeasureSpec.AT_MOST:
                measuredHeight = Math.min(measuredHeight, heightSize);
                break;
            case MeasureSpec.EXACTLY:
                measuredHeight = heightSize;
        }
        this.setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
