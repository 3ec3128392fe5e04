/*
 * Plots one bar per position from an array of scores around a horizontal centre line, draws a
 * dashed crosshair at the current position, and reports taps as selected positions through
 * ScoreGraphListener. updateLayout derives every scale value, the gradients and the crosshair path
 * from the fields and the view size. Each setter and onSizeChanged runs it before invalidating, so
 * onDraw only reads cached values. onDraw indexes scores directly for every column below count, so
 * count must not exceed the array length, and scores must be non-null once count is positive.
 */
package com.calvelix.chess.canvas;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class CanvasChessScoreGraphView extends View {
    private float[] scores;
    private float maxScore;
    private float pixels;
    private float intervalX;
    private float intervalY;
    private float offsetX;
    private float currentX;
    private float currentY;
    private int count;
    private int currentPosition;
    /**
     * Half the vertical range in whole score units: the ceiling of the largest absolute score,
     * clamped to 1..8.
     */
    private int maxFullScore;
    private int pressedIndex;
    private ScoreGraphListener listener;
    private final Paint gridPaint = new Paint();
    private final Paint curvePaint = new Paint();
    private final Paint barPaint = new Paint();
    private final Paint highlightPaint = new Paint();
    private final Path curvePath = new Path();

    public CanvasChessScoreGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.currentPosition = 0;
        this.count = 0;
        this.updateLayout();
    }

    /**
     * intervalX divides the width minus a 16 dp margin on each side by count. intervalY divides
     * the height minus 8 dp by twice maxFullScore, so ±maxFullScore nearly fills the height.
     * Example: at density 1, height 200 and maxFullScore 3 give intervalY 32, so a score of 2
     * reaches y 36.
     */
    private void updateLayout() {
        this.pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, this.getResources().getDisplayMetrics());
        this.offsetX = this.pixels * 16f;
        this.maxScore = this.getMaxScore();
        // Examples: a largest absolute score of 2.3 gives 3, 12 gives 8, and all zeros give 1.
        this.maxFullScore = (int) Math.ceil(this.maxScore);
        if (this.maxFullScore > 8) {
            this.maxFullScore = 8;
        }
        if (this.maxFullScore < 1) {
            this.maxFullScore = 1;
        }
        this.gridPaint.setColor(Color.GRAY);
        this.gridPaint.setStyle(Paint.Style.STROKE);
        this.curvePaint.setColor(Color.GRAY);
        this.curvePaint.setStyle(Paint.Style.STROKE);
        this.barPaint.setStyle(Paint.Style.FILL);
        this.highlightPaint.setStyle(Paint.Style.FILL);
        // With a zero count nothing below is recomputed, so intervals, gradients and the path keep
        // their earlier values (0 and empty at first).
        if (this.count > 0) {
            this.intervalX = ((float) this.getWidth() - 32f * this.pixels) / (float) this.count;
            this.intervalY = ((float) this.getHeight() - 8f * this.pixels) / (float) (this.maxFullScore * 2);
            // Places the vertical crosshair at the right edge of the current column, which is
            // currentPosition + 1 column widths from the left margin.
            this.currentX = this.pixels * 16f + this.intervalX * (float) (this.currentPosition + 1);
            // A value of -1 means no horizontal crosshair line is drawn; it stays -1 when scores
            // are missing or too short for currentPosition. Otherwise the value is clamped to
            // 0..height.
            this.currentY = -1;
            if (this.scores != null && this.currentPosition < this.scores.length) {
                this.currentY = ((float) this.getHeight() / 2) - (this.scores[this.currentPosition] * this.intervalY);
                if (this.currentY < 0) {
                    this.currentY = 0;
                }
                if (this.currentY >= this.getHeight()) {
                    this.currentY = this.getHeight();
                }
            }
            // Dash and gap lengths are each one seventeenth of the height.
            float gap = (float) this.getHeight() / 17f;
            this.curvePaint.setPathEffect(new DashPathEffect(new float[]{gap, gap}, 0));
            // Both gradients span one column width starting at the margin, and REPEAT tiling
            // restarts them every column, so each bar gets the same shading.
            barPaint.setShader(new LinearGradient(this.offsetX, 0, this.offsetX + this.intervalX, 0, Color.GRAY, Color.LTGRAY, Shader.TileMode.REPEAT));
            highlightPaint.setShader(new LinearGradient(this.offsetX, 0, this.offsetX + this.intervalX, 0, Color.rgb(0x88, 0, 0), Color.rgb(0xCC, 0, 0), Shader.TileMode.REPEAT));
            this.curvePath.reset();
            this.curvePath.moveTo(this.currentX, 0);
            this.curvePath.lineTo(this.currentX, this.getHeight());
            if (this.currentY != -1) {
                this.curvePath.moveTo(0, this.currentY);
                this.curvePath.lineTo(this.currentX, this.currentY);
            }
        }
    }

    private void notifyPositionSelected(int position) {
        if (this.listener != null) {
            this.listener.onPositionSelected(position);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawLine(this.pixels * 16f, 0, this.pixels * 16f, this.getHeight(), this.gridPaint);
        canvas.drawLine(0, this.getHeight() / 2, this.getWidth(), this.getHeight() / 2, this.gridPaint);
        canvas.drawPath(this.curvePath, this.curvePaint);
        // Draws short ticks between 12 and 16 dp at each whole score unit from -maxFullScore to
        // +maxFullScore.
        for (int row = -this.maxFullScore; row <= this.maxFullScore; ++row) {
            final float y = ((float) this.getHeight() / 2) + (this.intervalY * row);
            final float x1 = this.pixels * 12f;
            final float x2 = this.pixels * 16f;
            canvas.drawLine(x1, y, x2, y, this.gridPaint);
        }
        for (int column = 0; column < this.count; column++) {
            final float offset = column * this.intervalX;
            final float left = this.pixels * 16f + offset;
            final float middle = (float) this.getHeight() / 2;
            // The score gives one edge and the centre line gives the other. Swapping them leaves
            // the smaller y in bottom, which is passed to RectF as its top, so bars above and
            // below the centre are both well ordered.
            float top = ((float) this.getHeight() / 2) - (this.scores[column] * this.intervalY);
            float bottom = middle;
            if (top < bottom) {
                float temp = top;
                top = bottom;
                bottom = temp;
            }
            if (bottom < 0) {
                bottom = 0;
            }
            if (top > this.getHeight()) {
                top = this.getHeight();
            }
            // Adds a short vertical tick on the centre line at the right edge of columns 8, 18, 28
            // and so on.
            if ((column % 10) == 8) {
                final float markerLeft = left + this.intervalX;
                final float markerTop = (this.getHeight() / 2) - (4 * this.pixels);
                final float markerRight = left + this.intervalX;
                final float markerBottom = (this.getHeight() / 2) + (4 * this.pixels);
                canvas.drawLine(markerLeft, markerTop, markerRight, markerBottom, this.gridPaint);
            }
            // Leaves a 2 dp gap at each bar's left side, but drops it when a column is narrower
            // than 4 dp, so the bar's left edge never passes its right edge.
            float shift = this.pixels * 2;
            if (this.intervalX - shift < shift) {
                shift = 0;
            }
            RectF rect = new RectF(left + shift, bottom, left + this.intervalX, top);
            canvas.drawRect(rect, (column == this.currentPosition) ? this.highlightPaint : this.barPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Recomputes every scale value for the new size; getWidth and getHeight already return the
        // new values at this point.
        this.updateLayout();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        // Maps x, measured from the 16 dp margin, to a column index clamped to 0..count, so count
        // itself is possible. Example: intervalX 20, offsetX 16 and x 75 give 59/20, which is 2.
        // With no columns laid out intervalX is 0, and the infinite or NaN quotient casts to an
        // extreme value or to 0, which the clamps bring into range.
        int index = (int) ((event.getX() - offsetX) / intervalX);
        if (index < 0) {
            index = 0;
        }
        if (index > this.count) {
            index = this.count;
        }
        // Returning true on DOWN makes the framework deliver the following MOVE and UP events;
        // only UP reports a selection, using the index under the finger at that moment.
        if (action == MotionEvent.ACTION_DOWN) {
            this.pressedIndex = index;
            return true;
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (index != this.pressedIndex) {
                this.pressedIndex = index;
            }
            return true;
        } else if (action == MotionEvent.ACTION_UP) {
            this.notifyPositionSelected(index);
            return true;
        }
        return false;
    }

    public void setCurrentPosition(int position) {
        this.currentPosition = position;
        this.updateLayout();
        this.invalidate();
    }

    public void setListener(ScoreGraphListener listener) {
        this.listener = listener;
    }

    public void setScoreCount(int count) {
        this.count = count;
        this.updateLayout();
        this.invalidate();
    }

    public void setScores(float[] scores) {
        this.scores = scores;
        this.updateLayout();
        this.invalidate();
    }

    private float getMaxScore() {
        float s = 0;
        if (this.scores != null) {
            for (float f : this.scores) {
                if (Math.abs(f) > s) {
                    s = Math.abs(f);
                }
            }
        }
        return s;
    }

    /**
     * Stores the raw and derived values under their field names; scores may be null here.
     */
    public Bundle getState() {
        Bundle b = new Bundle();
        b.putFloatArray("scores", this.scores);
        b.putInt("count", this.count);
        b.putInt("currentPosition", this.currentPosition);
        b.putFloat("pixels", this.pixels);
        b.putFloat("maxScore", this.maxScore);
        b.putInt("maxFullScore", this.maxFullScore);
        b.putFloat("intervalX", this.intervalX);
        b.putFloat("intervalY", this.intervalY);
        b.putFloat("currentX", this.currentX);
        return b;
    }

    /**
     * Receives the clamped column index from a lifted touch, which can equal the score count.
     */
    public interface ScoreGraphListener {
        void onPositionSelected(int position);
    }
}
