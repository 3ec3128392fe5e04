/*
 * Draws one dot per ViewPager page and redraws when the selected page changes.
 */
package app.chess.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * A row of dots under a ViewPager, one per page, the current page's dot drawn solid.
 */
public class PagerIndicator extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ViewPager pager;

	public PagerIndicator(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public void setViewPager(final ViewPager pager) {
		this.pager = pager;
		if (pager != null) {
			pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageSelected(final int position) {
					invalidate();
				}
			});
		}
		invalidate();
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		// Nothing is drawn until a pager with an adapter has been set.
		if (pager == null || pager.getAdapter() == null) {
			return;
		}
		final int count = pager.getAdapter().getCount();
		final float radius = getHeight() / 2f;
		// Each dot is 2r wide with gaps of r, so the row spans (3·count − 1)·r and is centred; for
		// example, a height of 20 gives r = 10, and 3 dots in a 200 px view give left = (200 − 80)
		// / 2 = 60, with centres at 70, 100 and 130.
		final float left = (getWidth() - (count * 3 - 1) * radius) / 2f;
		for (int i = 0; i < count; i++) {
			paint.setColor(i == pager.getCurrentItem() ? Color.DKGRAY : Color.LTGRAY);
			canvas.drawCircle(left + radius + i * 3 * radius, radius, radius, paint);
		}
	}
}
