package com.tibco.tibbr.nearby;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Draws text, lines and rectangles on a canvas
 */
public final class RadarCanvasPainter
{
	public Canvas canvas;
	/**
	 * Static, so shared by every painter; drawLine adds these offsets but drawRect does not.
	 */
	public static int offsetX = 0;
	public static int offsetY = 75;
	
	public Paint paint = new Paint();
	Paint strokePaint = new Paint();
	public int cursorX;
	public int cursorY;

    /**
     * Sets up the default paint settings
     */
	public RadarCanvasPainter()
	{
		// Starts as 16 px blue stroke text; callers switch style with setFill.
		this.paint.setTextSize(16);
		this.paint.setAntiAlias(true);
		this.paint.setColor(Color.BLUE);
		this.paint.setStyle(Paint.Style.STROKE);
	}
	
	/**
	 * Text ascent as a positive value
	 * @return Text ascent
	 */
	public final float getTextAscent() 
	{
		// Paint.ascent is negative above the baseline, so -15 becomes a height of 15.
		return -this.paint.ascent();
	}
	
	/**
	 * Draws a line 
	 * @param x The x axis
	 * @param y The y axis
	 * @param x2 The ending x axis
	 * @param y2 The ending y axis
	 */
	public final void drawLine(float x, float y, float x2, float y2)
	{
		this.canvas.drawLine(offsetX + x, offsetY + y, offsetX + x2, offsetY + y2, this.paint);
	}

	/**
	 * Sets the color
	 * @param colour Color set by the android.graphics.Color class
	 */
	public final void setColor(int colour)
	{
		this.paint.setColor(colour);
	}
	
	/**
	 * Use fill mode when setting a background
	 * @param value True for fill mode, false for stroke mode
	 */
	public final void setFill(boolean value)
	{
		if (value)
		{
			this.paint.setStyle(Paint.Style.FILL);
		} 
		else
		{
			this.paint.setStyle(Paint.Style.STROKE);
		}
	}

	/**
	 * Draws a rectangle on the canvas
	 * @param x The X coordinate
	 * @param y The Y coordinate
	 * @param width The width
	 * @param height The height
	 */
	public final void drawRect(float x, float y, float width, float height)
	{
		// Width and height become right and bottom edges, with no offsets applied.
		this.canvas.drawRect(x, y, x + width, y + height, this.paint);
	}
}
