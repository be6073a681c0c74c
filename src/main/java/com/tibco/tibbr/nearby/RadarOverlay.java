package com.tibco.tibbr.nearby;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.util.TypedValue;

import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;

/**
 * Draws the nearby subjects as dots on a circular radar
 */
public final class RadarOverlay {
	public NearbySubjectsView view;
	float scale;
	
	Location userLocation = new Location("provider");
	Location markerLocation = new Location("provider");
	
	ArrayList<Double> latitudes = new ArrayList();
	ArrayList<Double> longitudes = new ArrayList();
	float heading = 0.0f;

	public float eastOffset = 0;
	public float verticalOffset = 0;
	public float northOffset = 0;
	
	/**
	 * Static and shared by all overlays; both size getters return 2 * radius, 300 by default.
	 */
	public static float radius = 150;
	static float originX = 0;
	static float originY = 0;
	
	double maxRange;
	public float screenX;
	public float screenY;

	static int circleColor = Color.argb(100, 220, 0, 0);
	
	TibbrUtils deviceUtils;
	double userLatitude;
	double userLongitude;
	Context context;
	
	public RadarOverlay()
	{
	    
	}
	
	public RadarOverlay(ArrayList<Double> latitudes, ArrayList<Double> longitudes, double maxRange, Context context, double userLatitude, double userLongitude)
	{
		this.latitudes = latitudes;
		this.longitudes = longitudes;
		this.context = context;
		this.maxRange = maxRange;
		this.deviceUtils = new TibbrUtils(this.context);
		this.userLatitude = userLatitude;
		this.userLongitude = userLongitude;
	}
	
	/**
	 * @return The diameter of the radar
	 */
	public static float getRadarWidth()
	{
		return RadarOverlay.radius * 2;
	}
	
	/**
	 * @return The size of the radar circle
	 */
	public static float getRadarHeight()
	{
		return RadarOverlay.radius * 2;
	}
	
	/**
	 * @return 10dp in pixels
	 */
	private int getOffsetPx()
	{
	    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
	}

	/**
	 * Draws the radar circle and a dot for every marker inside it
	 * @param canvas Painter to draw on
	 * @param bearing Current heading
	 */
	final public void drawPoints(RadarCanvasPainter canvas, float bearing)
	{
		this.screenX = RadarOverlay.originX + RadarOverlay.radius;
		this.screenY = RadarOverlay.originY + RadarOverlay.radius;
		this.heading = bearing;

		//scale is the 'range'
		scale = getOffsetPx() * 1000;
		
		//draw the new radar width
		canvas.setFill(true);
		canvas.setColor(RadarOverlay.circleColor);
		canvas.canvas.drawCircle(RadarOverlay.originX + radius, RadarOverlay.originY + radius, RadarOverlay.radius, canvas.paint);

		//compute meters per pixel
		float metersPerPixel = scale / getOffsetPx();
		userLocation.setLatitude(userLatitude);
		userLocation.setLongitude(userLongitude);
		
		for(int index = 0; index < latitudes.size(); index++)
		{
			markerLocation.setLatitude(latitudes.get(index));
			markerLocation.setLongitude(longitudes.get(index));
			
			findOffsets(userLocation, markerLocation);
			
			//if it fits in the new radar, draw it
			if(((eastOffset / metersPerPixel) * (eastOffset / metersPerPixel)) + ((northOffset / metersPerPixel) * (northOffset / metersPerPixel)) < (RadarOverlay.radius * RadarOverlay.radius))	
			{
				//set color and draw it
				canvas.setFill(true);
				canvas.setColor(Color.rgb(255, 255, 255));
				// Positions use radius alone, matching the circle center only while originX and
				// originY are 0.
				canvas.drawRect(RadarOverlay.radius + (eastOffset / metersPerPixel), RadarOverlay.radius + (northOffset / metersPerPixel), 2, 2);				
			}
		}
	}
	
	/**
	 * Stores the signed east and north distances in meters from origin to point
	 * @param origin Start location
	 * @param point Target location
	 */
	private void findOffsets(Location origin, Location point)
	{
		float[] northingResult = {0};
		float[] eastingResult = new float[1];
		
		// Northing is measured along the user's meridian and easting along the user's parallel;
		// distanceBetween gives unsigned meters, signed below.
		Location.distanceBetween(origin.getLatitude(), origin.getLongitude(), point.getLatitude(), origin.getLongitude(), northingResult);
		Location.distanceBetween(origin.getLatitude(), origin.getLongitude(), origin.getLatitude(), point.getLongitude(), eastingResult);
	
		//determine direction
		if(origin.getLatitude() < point.getLatitude())
		{
			// Points to the north get a negative offset so they plot above center, as screen y
			// grows downward.
			northingResult[0] *= -1;
		}
		
		if(origin.getLongitude() > point.getLongitude())
		{
			eastingResult[0] *= -1;
		}
		
		eastOffset = eastingResult[0];
		verticalOffset = 0; 
		northOffset = northingResult[0];
	}
}
