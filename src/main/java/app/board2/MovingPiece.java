/*
 * Moves a piece's drawing position toward a target square at a fixed speed and draws its bitmap
 * there. Positions are square origins from the BoardView, in surface pixels. startMoving or moveTo
 * set a new target and heading, update advances the position by elapsed seconds, and reset snaps
 * it to the current square. Each change and each moving step calls requestFrame on the
 * FrameListener, so the render loop keeps drawing until the piece arrives. After release, later
 * calls return early.
 */
package app.board2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;

import app.chess.FrameListener;
import chess.Piece;
import fenvitra.PieceSet;
import geometry.Vector2;

/**
 * Represents a chess piece that is animating.
 */
public class MovingPiece {
    private final FrameListener listener;
    /**
     * target and lastPosition are replaced by startMoving, while currentPosition is only ever
     * changed in place.
     */
    private Vector2 target = new Vector2();
    private Vector2 lastPosition = new Vector2();
    private final Vector2 currentPosition = new Vector2();
    private Vector2 velocity = new Vector2();
    private boolean released = false;
    private BoardView board;
    private boolean moving;
    private Piece piece;
    private int index;

    /**
     * reset runs here, so the board must already be able to give the square origin for index.
     */
    public MovingPiece(BoardView board, FrameListener listener, Piece piece, int index) {
        this.board = board;
        this.listener = listener;
        this.piece = piece;
        this.index = index;
        reset();
    }

    private void invalidate() {
        this.listener.requestFrame();
    }

    public void moveTo(Piece piece, int index) {
        if (released)
            return;

        invalidate();
        this.piece = piece;
        startMoving(index);
    }

    public void release() {
        released = true;
        board = null;
    }

    public Bundle saveState() {
        Bundle bundle = new Bundle();
        bundle.putInt("pieceType", piece.getValue());
        bundle.putInt("index", index);
        bundle.putFloat("targetX", target.x);
        bundle.putFloat("targetY", target.y);
        bundle.putFloat("lastX", lastPosition.x);
        bundle.putFloat("lastY", lastPosition.y);
        bundle.putFloat("currentX", currentPosition.x);
        bundle.putFloat("currentY", currentPosition.y);
        bundle.putFloat("velocityX", velocity.x);
        bundle.putFloat("velocityY", velocity.y);
        bundle.putBoolean("moving", moving);
        return bundle;
    }

    public int getIndex() {
        return this.index;
    }

    public Piece getPiece() {
        return this.piece;
    }

    public void startMoving(int index) {
        if (released)
            return;

        invalidate();
        this.index = index;

        // Store the previous target as the new last position.
        lastPosition = target;

        // Determine the new target position on the board.
        target = board.getSquareOrigin(index);

        // Determine the new velocity vector based on the current position and target.
        float deltaY = target.y - currentPosition.y;
        float deltaX = target.x - currentPosition.x;
        // The heading points from the current position to the new target at 1000 px per second,
        // whatever the distance. Because the old target becomes lastPosition, a piece already
        // farther from the new target than the old target was gets snapped there on the next
        // update.
        double angle = Math.atan2(deltaY, deltaX);
        velocity = new Vector2((float) (1000 * Math.cos(angle)),
                (float) (1000 * Math.sin(angle)));

        // Set flags to indicate that this piece is moving.
        moving = true;
    }

    public void draw(Canvas canvas, PieceSet pieces) {
        if (released)
            return;

        // Draw the piece bitmap.
        Bitmap bitmap = board.getPieceBitmap(this.piece);

        // Shift the Y position to account for the default Y offset specified in the piece set.
        float x = currentPosition.x;
        // Canvas y grows downward, so a positive default offset draws the bitmap lower by that
        // fraction of its height; 0.1 on a 135 px bitmap shifts it 13.5 px.
        float y = currentPosition.y + bitmap.getHeight() * pieces.getDefaultOffset();
        canvas.drawBitmap(bitmap, x, y, null);
    }

    public void update(float delta) {
        if (released)
            return;

        if (moving) {
            invalidate();
            float distanceToTarget = Vector2.subtract(
                    this.currentPosition, this.target).length();
            // Check if we've reached (or overshot) our target.
            float distanceFromOrigin = Vector2.subtract(
                    this.lastPosition, this.target).length();
            // Steps only while more than 5 px away and no farther than the previous position was,
            // which catches overshoot; otherwise it snaps to the target and stops. At a delta of
            // 0.016 a step is 16 px, so a 135 px move takes about nine frames.
            if (distanceToTarget > 5 && distanceToTarget <= distanceFromOrigin) {
                // lastPosition keeps the position before this step for the overshoot check on the
                // next call.
                this.lastPosition.copyFrom(this.currentPosition);
                this.currentPosition.x += this.velocity.x * delta;
                this.currentPosition.y += this.velocity.y * delta;

                // The per-axis clamp stops a coordinate that passed the target in the direction of
                // travel.
                if (this.velocity.x > 0 && this.currentPosition.x > this.target.x
                        || this.velocity.x < 0 && this.currentPosition.x < this.target.x)
                    this.currentPosition.x = this.target.x;
                if (this.velocity.y > 0 && this.currentPosition.y > this.target.y
                        || this.velocity.y < 0 && this.currentPosition.y < this.target.y)
                    this.currentPosition.y = this.target.y;
            } else {
                this.currentPosition.copyFrom(this.target);
                this.lastPosition.copyFrom(this.currentPosition);
                this.velocity.set(0, 0);
                this.moving = false;
            }
        }
    }

    /**
     * Also run by the constructor; puts all three positions on the square origin with zero
     * velocity.
     */
    public void reset() {
        if (released)
            return;

        invalidate();
        currentPosition.copyFrom(board.getSquareOrigin(index));
        target.copyFrom(this.currentPosition);
        lastPosition.copyFrom(this.currentPosition);
        velocity.set(0, 0);
        this.moving = false;
    }
}
