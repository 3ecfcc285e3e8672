/*
 * A drawable that draws a count in a red circle at the top-right corner of its bounds. setCount
 * stores the text and requests a redraw, and draw returns early when there is nothing to show.
 */
package com.mellelia.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Number of products in the cart, drawn in a red circle on the cart icon; nothing when 0.
 */
public class BadgeDrawable extends Drawable {

	private Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String count = "";
	private boolean willDraw = false;

	public BadgeDrawable(Context context) {
		badgePaint.setColor(Color.RED);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		// 10 scaled pixels, so the text follows the user's font size setting.
		textPaint.setTextSize(10 * context.getResources().getDisplayMetrics().scaledDensity);
	}

	public void setCount(int count) {
		this.count = Integer.toString(count);
		// A count of zero or less hides the badge, although the string is still updated.
		willDraw = count > 0;
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas) {
		if (!willDraw)
			return;
		Rect bounds = getBounds();
		// Example: 48 by 48 bounds give a radius of 12 and a centre 12 in from the right and top
		// edges, so the circle touches the top-right corner.
		float radius = Math.min(bounds.width(), bounds.height()) / 4f;
		float centerX = bounds.right - radius;
		float centerY = bounds.top + radius;
		canvas.drawCircle(centerX, centerY, radius, badgePaint);
		// Moving the baseline by half of descent plus ascent centres the digits vertically in the
		// circle.
		canvas.drawText(count, centerX, centerY - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
	}

	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}
}
