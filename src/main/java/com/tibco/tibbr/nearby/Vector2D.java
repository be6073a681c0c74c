package com.tibco.tibbr.nearby;

/**
 * 2D Vector
 */
public final class Vector2D
{
	public float x;
	public float y;

	/**
	 * Initialization
	 */
	public Vector2D()
	{
		// setLength also clears x, so a new vector is (0, 0).
		this.setLength(0);
	}

	/**
	 * Rotates a 2D vector by the specified angle
	 * @param angle Rotation amount
	 */
	public final void rotate(double angle)
	{
		// Rotates by radians; temporaries keep newY on the old x, e.g. (1, 0) by π/2 gives about
		// (0, 1).
		final float newX = (float)Math.cos(angle) * this.x - (float)Math.sin(angle) * this.y;
		final float newY = (float)Math.sin(angle) * this.x + (float)Math.cos(angle) * this.y;

		this.x = newX;
		this.y = newY;
	}
	
	/**
	 * Resets x and sets the y position
	 * @param y The new position to set
	 */
	public final void setLength(float y)
	{
		this.x = 0;
		this.y = y;
	}
	
	/**
	 * Translates a coordinate
	 * @param x move x
	 * @param y move y
	 */
	public final void translate(float x, float y)
	{
		this.x += x;
		this.y += y;
	}
}
