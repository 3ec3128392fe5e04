/*
 * Draws a horizontal rainbow with a marker and turns touches into a hue in degrees. A touch maps
 * its x position onto 0..360, redraws, and passes the hue to the listener, flagging the finger's
 * lift as finished. setHue moves the marker from code and can report the value as a finished
 * change.
 */
package com.calvelix.chess.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal hue bar (0..360). Dragging reports the hue; finished is true when the finger
 * lifts.
 */
public class ColorHueSelector extends View {
	public interface HueListener {
		void onHueChanged(float value, boolean finished);
	}

	private final Paint barPaint = new Paint();
	private final Paint markerPaint = new Paint();
	private HueListener listener;
	/**
	 * In degrees. Touches keep it within 0..360, while setHue stores whatever it is given.
	 */
	private float hue;

	public ColorHueSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		markerPaint.setColor(Color.BLACK);
		markerPaint.setStyle(Paint.Style.STROKE);
		markerPaint.setStrokeWidth(2);
	}

	public void setListener(HueListener listener) {
		this.listener = listener;
	}

	/**
	 * Moves the marker; notify passes the value on to the listener as a finished change.
	 */
	public void setHue(float hue, boolean notify) {
		this.hue = hue;
		invalidate();
		if (notify && listener != null) {
			listener.onHueChanged(hue, true);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Seven stops sit at 0, 60, ..., 360 degrees and are spread evenly because the positions
		// are null, so red appears at both ends as on the hue circle.
		int[] colors = new int[7];
		for (int i = 0; i < colors.length; i++) {
			colors[i] = Color.HSVToColor(new float[]{i * 60f, 1f, 1f});
		}
		barPaint.setShader(new LinearGradient(0, 0, w, 0, colors, null, Shader.TileMode.CLAMP));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawRect(0, 0, getWidth(), getHeight(), barPaint);
		// Hue 90 on a 400 px bar puts the marker at x = 100.
		float x = hue / 360f * getWidth();
		canvas.drawRect(x - 2, 0, x + 2, getHeight(), markerPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP) {
			return false;
		}
		if (getWidth() > 0) {
			// A touch at x = 150 on a 300 px bar gives 180; touches left of the bar or past its
			// end clamp to 0 or 360.
			hue = Math.max(0f, Math.min(360f, event.getX() / getWidth() * 360f));
			invalidate();
			if (listener != null) {
				listener.onHueChanged(hue, action == MotionEvent.ACTION_UP);
			}
		}
		// Returning true for ACTION_DOWN keeps the MOVE and UP events of the same gesture coming
		// to this view.
		return true;
	}
}
