/*
 * Hosts the chess board on a SurfaceView and hands the drawing and board logic to a BoardThread
 * that the constructor creates and starts. Surface lifecycle callbacks turn the thread's running
 * flag on when a surface exists and off when it is destroyed, and they pass size changes through.
 * Most BoardView calls, and all touch events, are forwarded to a single presenter method. The view
 * itself keeps only the size factor that onMeasure uses to make the board square and a multiple of
 * eight pixels per side.
 */
package com.calvelix.chess.canvas;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.engine.MatchMode;

import board.BoardView;
import app.board.BoardListener;
import board.Arrow;
import app.move.Move;

import app.overlay.BorderStyle;

import chess.Board;

import app.board2.BoardThread;
import app.board2.Marker;

public class CanvasChessBoardView extends SurfaceView implements BoardView {
    private static final String LOG_TAG = CanvasChessBoardView.class.getSimpleName();
    /**
     * Fraction of the available side length that the board takes in onMeasure; setFactor only
     * accepts values in (0, 1], and the default is 1.
     */
    private float factor = 1.0f;
    /**
     * Created once per view in initialize and started straight away; it receives every forwarded
     * call and touch event and draws into the holder's surface.
     */
    private BoardThread presenter;
    private SurfaceHolder holder;
    private Handler handler;

    public CanvasChessBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    /**
     * The Handler binds to the looper of the thread running the constructor, so the presenter can
     * post back to it. The callback is registered before the thread starts, so surface events
     * reach the presenter from the first surface onward.
     */
    private void initialize(Context context) {
        holder = getHolder();
        holder.addCallback(this.surfaceCallback);
        this.handler = new Handler();
        this.presenter = new BoardThread(holder, context, this.handler, isInEditMode());
        this.presenter.start();
    }

    /**
     * Relays the three surface lifecycle events to the private notify methods below.
     */
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            CanvasChessBoardView.this.notifySurfaceChanged(holder, format, width, height);
        }

        public void surfaceCreated(SurfaceHolder holder) {
            CanvasChessBoardView.this.notifySurfaceCreated(holder);
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            CanvasChessBoardView.this.notifySurfaceDestroyed(holder);
        }
    };

    /**
     * The presenter's running flag is set here and cleared in notifySurfaceDestroyed, which ties
     * its work to the lifetime of the surface.
     */
    private void notifySurfaceCreated(SurfaceHolder holder) {
        this.presenter.setRunning(true);
    }

    private void notifySurfaceDestroyed(SurfaceHolder holder) {
        this.presenter.setRunning(false);
    }

    /**
     * Passes the new pixel size on, so that the presenter can scale its drawing to the board size
     * chosen in onMeasure.
     */
    private void notifySurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        String.format("onSurfaceChanged (width: %d, height: %d)", width, height);
        this.presenter.setSurfaceSize2(width, height);
    }

    /**
     * Hands over the position and both flags first, then applies the factor, which triggers a
     * relayout only when the value is in range.
     */
    @Override
    public void setGame(Board board, boolean flipped, boolean canApplyMove, float factor) {
        this.presenter.setState(board, flipped, canApplyMove);
        setFactor(factor);
    }

    @Override
    public void reset() {
        this.presenter.release();
    }

    @Override
    public void animateMove(Move move, BorderStyle style) {
        this.presenter.placePiece(move, style);
    }

    @Override
    public void highlightMove(Move move, BorderStyle style) {
        this.presenter.setPieceSet(move, style);
    }

    @Override
    public void clearAnimation() {
        this.presenter.clearAnimation();
    }

    @Override
    public void playMove(Move move, MatchMode mode, BorderStyle style) {
        this.presenter.setPieceData(move, mode, style);
    }

    @Override
    public void applyTheme() {
        this.presenter.refreshTheme();
    }

    public Bundle getState() {
        return this.presenter.saveState();
    }

    /**
     * Starts from a 4096 cap, uses the parent's bound for AT_MOST or its exact size for EXACTLY,
     * and keeps 4096 for UNSPECIFIED. In portrait the scaled width sets both sides; in landscape
     * the scaled height does. Example: portrait, EXACTLY 1080 wide, factor 0.9 gives 972, and
     * rounding down to a multiple of 8 makes both sides 968. Any other orientation leaves both
     * sides unscaled.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode1 = MeasureSpec.getMode(widthMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int mode2 = MeasureSpec.getMode(heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int widthSize = 4096;
        switch (mode1) {
            case MeasureSpec.AT_MOST:
                widthSize = Math.min(widthSize, width);
                break;
            case MeasureSpec.EXACTLY:
                widthSize = width;
        }
        int heightSize = 4096;
        switch (mode2) {
            case MeasureSpec.AT_MOST:
                heightSize = Math.min(heightSize, height);
                break;
            case MeasureSpec.EXACTLY:
                heightSize = height;
        }
        Configuration configuration = getContext().getResources().getConfiguration();
        switch (configuration.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                widthSize = (int) ((float) widthSize * this.factor);
                heightSize = widthSize;
                break;

            case Configuration.ORIENTATION_LANDSCAPE:
                heightSize = (int) ((float) heightSize * this.factor);
                widthSize = heightSize;
                break;
        }
        // Round both sides down to a multiple of the 8 cells per side
        int finalWidthSize = (int) (widthSize / 8.0f) * 8;
        int finalHeightSize = (int) (heightSize / 8.0f) * 8;
        String.format("onMeasure (widthMode: %d, widthSize: %d, heightMode: %d, heightSize: %d, factor: %f width: %d height: %d)", mode1, width, mode2, height, this.factor, finalWidthSize, finalHeightSize);
        setMeasuredDimension(finalWidthSize, finalHeightSize);
    }

    /**
     * Touch handling belongs to the presenter; its return value tells the framework whether the
     * gesture was consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return this.presenter.onTouchEvent(event);
    }

    @Override
    public void setAnalysisArrows(Iterable<Arrow> source) {
        this.presenter.setItems(source);
    }

    /**
     * The flipped flag is passed unchanged to the presenter's setGridVisible.
     */
    @Override
    public void setBoardFlipped(boolean value) {
        this.presenter.setGridVisible(value);
    }

    @Override
    public void setCanApplyMove(boolean value) {
        this.presenter.setHighlightEnabled(value);
    }

    /**
     * Rejects zero, negative values, values above 1 and NaN, keeping the previous factor. An
     * accepted value requests a new layout so that onMeasure resizes the board.
     */
    @Override
    public void setFactor(float factor) {
        if (factor > 0.0f && factor <= 1.0f) {
            this.factor = factor;
            requestLayout();
        }
    }

    @Override
    public void setListener(BoardListener listener) {
        this.presenter.setListener(listener);
    }

    @Override
    public void setOpeningBookArrows(Iterable<Arrow> source) {
        this.presenter.setPieceList(source);
    }

    @Override
    public void setSelectedCell(int selectedCell) {
        this.presenter.setSelected(selectedCell);
    }

    @Override
    public void setTargets(Iterable<Marker> source) {
        this.presenter.setHighlights(source);
    }

    @Override
    public void setThinkingArrows(Iterable<Arrow> source) {
        this.presenter.setMarkers(source);
    }

    @Override
    public void setThreatenedCells(Integer[] threatenedCells) {
        this.presenter.setIndices(threatenedCells);
    }
}
