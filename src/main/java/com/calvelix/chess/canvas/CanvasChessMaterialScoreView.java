/*
 * Draws one filled light-gray needle whose direction follows a material score. updateGeometry
 * rebuilds the cached needle path whenever the score or the view size changes, and onDraw only
 * fills that path.
 */
package com.calvelix.chess.canvas;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import app.move.GaugePaths;

public class CanvasChessMaterialScoreView extends View {
    private float score;
    private float density;
    private float angle = 0.0f;
    private Path path;

    public CanvasChessMaterialScoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateGeometry();
    }

    private final Paint paint = new Paint();

    @Override
    protected void onDraw(Canvas canvas) {
        if (path != null) {
            canvas.drawPath(path, this.paint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateGeometry();
    }

    private void updateGeometry() {
        density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        // Divides the score by 10, clamps it to ±80 degrees, then adds 180 so that a zero score
        // maps to 180. Example: a score of 300 gives -30 and then 150; a score of 1000 clamps to
        // -80 and then gives 100.
        angle = -score / 10;
        if (angle < -80f) {
            angle = -80f;
        }
        if (angle > 80f) {
            angle = 80f;
        }
        angle += 180f;
        // The pivot sits at the horizontal centre, one dp above the bottom edge. The radius is the
        // height minus two dp, so the tip stays one dp below the top. Before layout, width and
        // height are 0.
        float x = (float) (getWidth() / 2);
        float y = (float) getHeight() - density * 1;
        float radius = (float) getHeight() - (density * 1 * 2);
        float bevel = density * 1;
        float depth = density * 8;
        float angleDegrees = angle;
        path = GaugePaths.createNeedlePath(x, y, radius, bevel, depth, angleDegrees);
        paint.setColor(Color.LTGRAY);
        paint.setStyle(Paint.Style.FILL);
    }

    public void setScore(float score) {
        this.score = score;
        updateGeometry();
        invalidate();
    }
}
