/*
 * Custom view that draws a circle, twelve tick points and an hour and a minute hand at angles
 * taken from its public fields. Setting the fields does not redraw the view. onDraw turns hours
 * and minutes into angles only while changed is set, so new values without changed keep the old
 * hands. Its default size is 32dp square.
 */
package com.tibco.tibbr.android.controllers.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A small analog clock face whose hands show the time set in its fields (not the current time).
 * Set minutes (0-60) and hours (0-24, fractions allowed), then changed = true.
 */
public class AnalogClockTibbr extends View {

	public float hours;
	public float minutes;
	/** Set when hours or minutes were changed; the next draw picks them up. */
	public boolean changed;

	private float hourAngle;
	private float minuteAngle;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public AnalogClockTibbr(Context context) {
		super(context);
	}

	public AnalogClockTibbr(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AnalogClockTibbr(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// At density 2 this asks for 64 px; exact or at-most parent specs can override it through
		// resolveSize.
		int size = (int) (32 * getResources().getDisplayMetrics().density);
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (changed) {
			changed = false;
			// For example, hours 3.5 gives 105° and minutes 15 gives 90°; hours 15 gives 450°,
			// which points the same way as 3 o'clock.
			hourAngle = hours / 12.0f * 360.0f;
			minuteAngle = minutes / 60.0f * 360.0f;
		}
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// The 2 px margin keeps the stroke inside the bounds; a view 4 px or smaller gets r <= 0
		// and draws nothing.
		float r = Math.min(cx, cy) - 2;
		if (r <= 0) {
			return;
		}
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.DKGRAY);
		paint.setStrokeWidth(Math.max(1f, r / 12f));
		canvas.drawCircle(cx, cy, r, paint);
		for (int i = 0; i < 12; i++) {
			// Ticks are every 30°, at 85% of the radius. Sine for x and minus cosine for y put 0°
			// at twelve o'clock and turn clockwise.
			double a = Math.toRadians(i * 30);
			canvas.drawPoint(cx + (float) Math.sin(a) * r * 0.85f, cy - (float) Math.cos(a) * r * 0.85f, paint);
		}
		// The hour hand is half the radius long and thicker; the minute hand is 0.8 of the radius
		// long and thinner.
		drawHand(canvas, cx, cy, hourAngle, r * 0.5f, r / 7f);
		drawHand(canvas, cx, cy, minuteAngle, r * 0.8f, r / 10f);
	}

	private void drawHand(Canvas canvas, float cx, float cy, float angle, float length, float width) {
		double a = Math.toRadians(angle);
		paint.setStrokeWidth(Math.max(1f, width));
		canvas.drawLine(cx, cy, cx + (float) Math.sin(a) * length, cy - (float) Math.cos(a) * length, paint);
	}
}
