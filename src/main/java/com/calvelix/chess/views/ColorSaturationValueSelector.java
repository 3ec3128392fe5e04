/*
 * Draws a field of one hue whose saturation rises to the right and whose value rises to the top,
 * and edits an HSV float array shared with the caller. setColor hands in the array, and touches
 * write hue, saturation and value into it and report it. setHue from the hue bar redraws at once
 * but writes the hue into the array only on a finished change.
 */
package com.calvelix.chess.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A saturation (left to right) by value (bottom to top) field for one hue. It edits the HSV
 * triple given to setColor in place and reports it after each change.
 */
public class ColorSaturationValueSelector extends View {
	/**
	 * Receives the very array given to setColor on every change, not a copy.
	 */
	public interface ColorListener {
		void onColorChanged(float[] color);
	}

	private final Paint fieldPaint = new Paint();
	private final Paint markerPaint = new Paint();
	private ColorListener listener;
	private float[] color = new float[]{0f, 0f, 1f};
	/**
	 * These are what is drawn. setSaturation, setValue and an unfinished setHue change them
	 * without touching the array.
	 */
	private float hue;
	private float saturation;
	private float value = 1f;

	public ColorSaturationValueSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		markerPaint.setColor(Color.BLACK);
		markerPaint.setStyle(Paint.Style.STROKE);
		markerPaint.setStrokeWidth(2);
	}

	public void setListener(ColorListener listener) {
		this.listener = listener;
	}

	public void setColor(float[] color) {
		// Stores the reference, so later edits show up in the caller's array; it must have at
		// least three entries.
		this.color = color;
		this.hue = color[0];
		this.saturation = color[1];
		this.value = color[2];
		updateShader();
		invalidate();
	}

	public void setSaturation(float saturation) {
		this.saturation = saturation;
		invalidate();
	}

	public void setValue(float value) {
		this.value = value;
		invalidate();
	}

	/**
	 * A new hue from the hue bar; once the change is finished it is written to the colour and
	 * reported.
	 */
	public void setHue(float hue, boolean finished) {
		this.hue = hue;
		updateShader();
		invalidate();
		if (finished) {
			color[0] = hue;
			notifyListener();
		}
	}

	private void notifyListener() {
		if (listener != null) {
			listener.onColorChanged(color);
		}
	}

	private void updateShader() {
		// Skipped while the view has no size; onSizeChanged runs it again once the view is laid
		// out, so an early hue still shows.
		if (getWidth() > 0 && getHeight() > 0) {
			Shader saturationShader = new LinearGradient(0, 0, getWidth(), 0, Color.WHITE,
					Color.HSVToColor(new float[]{hue, 1f, 1f}), Shader.TileMode.CLAMP);
			Shader valueShader = new LinearGradient(0, 0, 0, getHeight(), Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
			// Multiplying the white-to-black vertical gradient by the white-to-hue horizontal one
			// gives white top-left, the pure hue top-right and black along the bottom.
			fieldPaint.setShader(new ComposeShader(valueShader, saturationShader, PorterDuff.Mode.MULTIPLY));
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		updateShader();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawRect(0, 0, getWidth(), getHeight(), fieldPaint);
		// Saturation 0.5 and value 0.25 on a 200 by 100 field put the marker at (100, 75), because
		// value 1 is the top edge.
		canvas.drawCircle(saturation * getWidth(), (1f - value) * getHeight(), 6, markerPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP) {
			return false;
		}
		if (getWidth() > 0 && getHeight() > 0) {
			saturation = Math.max(0f, Math.min(1f, event.getX() / getWidth()));
			value = Math.max(0f, Math.min(1f, 1f - event.getY() / getHeight()));
			// The hue is written too, so a hue still being dragged on the bar becomes part of the
			// colour once the field is touched.
			color[0] = hue;
			color[1] = saturation;
			color[2] = value;
			invalidate();
			notifyListener();
		}
		return true;
	}
}
