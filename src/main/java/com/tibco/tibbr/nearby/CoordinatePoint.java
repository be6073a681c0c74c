package com.tibco.tibbr.nearby;

/**
 * Represents a Cartesian coordinate with an origin and an offset
 */
public final class CoordinatePoint
{
	public int originX;
	public int originY;
	
	/**
	 * Forty-five degrees held in radians, about 0.785, the unit Math.sin and Math.cos take.
	 */
	public static float DEFAULT_ROTATION_ANGLE = (float)Math.toRadians(45);
	
	public float offsetX;
	public float offsetY;
	
	public CoordinatePoint(int x, int y)
	{
		this.originX = x;
		this.originY = y;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public final String toString()
	{
		StringBuilder output = new StringBuilder(" ");
		
		return output.toString();
	}
}
