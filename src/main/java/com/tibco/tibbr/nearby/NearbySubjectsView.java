package com.tibco.tibbr.nearby;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.Location;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.controllers.UISubjectWallScreen;
import com.tibco.tibbr.android.controllers.tablet.SubjectWallActivity;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Subject data sits in parallel lists and per-icon arrays that share one index.
 */
public final class NearbySubjectsView {
	public Location userLocation = new Location("provider");
	public Location lastLocation = new Location("provider");
	
	public double userLatitude;
	public double userLongitude;
	public double userBearing;

	/**
	 * Filled by the icon click handlers with the indices of icons overlapping the tapped one; list
	 * positions map through it to subjects.
	 */
	ArrayList<Integer> nearbyIndices = new ArrayList();
	
	public CoordinatePoint origin;
	public Camera camera;
	
	public ArrayList<Double> angles = new ArrayList();
	public ArrayList<Double> latitudes = new ArrayList();
	public ArrayList<Double> bearings = new ArrayList();
	public ArrayList<String> subjectNames = new ArrayList();
	public ArrayList<Bitmap> subjectImages = new ArrayList();
	public ArrayList<String> subjectTitles = new ArrayList();
	public ArrayList<Double> distances = new ArrayList();
	public ArrayList<Integer> subjectIds = new ArrayList();
	public ArrayList<String> subjectLabels = new ArrayList();

	public RadarOverlay radar;
	
	public int viewCenterX;
	public int viewCenterY;
	/** Top-left corner of the radar on the camera view, in pixels. */
	public float centerX;
	public float centerY;
	public float labelOffsetDp;
	public int viewWidth;
	public int viewHeight;
	
	public DecimalFormat distanceFormat;

	public int [] iconX;
	public int [][] iconBounds;
	public int [][] savedBounds;
	
	public TextView [] labelViews;
	public ImageView [] iconImages;
	public RelativeLayout [] iconLayouts;	
	public RelativeLayout.LayoutParams [] labelParams;
	public RelativeLayout.LayoutParams [] iconParams;
	public RelativeLayout.LayoutParams [] rowParams;

	public float referenceBearing = 0.0f;
	float savedBearing;
	public float pixelsPerDegree;
	public float degreeScale;
	public float bearingOffset = 10.0f;
	
	public float pitch = 0.0f;
	public float roll = 0.0f;
	
	public Vector2D cameraVector = new Vector2D();
	public Vector2D deviceVector = new Vector2D();
	
	/**
	 * Distances are kept in meters; 1609.34 m times this factor is about 1.0 mile.
	 */
	public double metersToMiles = 0.000621371;

	float labelX;
	
	public float labelSpacing;
	public float maxRange = 20.0f;
	public static int iconSize = 0;
	
	float tempOffset;
	public DisplayMetrics displayMetrics;
	
	public float touchX = 0.0f;
	public float touchY = 0.0f;
	
	public boolean expanded = false;
	
	public static int baseIconSize = 0; 
	
	public Context context;
	public TibbrUtils deviceUtils;
	
	public NearbySubjectsView(Context context)
	{
		this.context = context;	
		this.deviceUtils = new TibbrUtils(this.context);
		
		// iconSize is static, so each new view resets it for all; 40 dp at density 2.0 is 80 px.
		iconSize = deviceUtils.dpToPx(40);
	}
	
	
	public float [] resultBuffer = new float[1];
	
	//lists the subjects whose icons overlap the tapped one
	public final class NearbySubjectAdapter extends BaseAdapter
	{
		ArrayList<Integer> indices = new ArrayList();
		private LayoutInflater inflater;
		
		//layoutinflater
		public NearbySubjectAdapter(ArrayList<Integer> list, Context context)
		{
			// The list is held by reference, so clearing or refilling nearbyIndices changes what
			// this adapter shows.
			this.indices = list;
			inflater = LayoutInflater.from(context);
		}
		
		/* (non-Javadoc)
		 * @see android.widget.Adapter#getCount()
		 */
		@Override
		public final int getCount()
		{
			return this.indices.size();
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getItem(int)
		 */
		@Override
		public final Object getItem(int position)
		{
			return null;
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getItemId(int)
		 */
		@Override
		public final long getItemId(int position)
		{
			return position;
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public final View getView(final int position, View convertView, ViewGroup parent)
		{
			SubjectViewHolder holder;
			
			if(convertView == null)
			{
				convertView = inflater.inflate(R.layout.arpoplist, null);
				
				holder = new SubjectViewHolder();
				holder.title = (TextView)convertView.findViewById(R.id.titleTextView);
				holder.distance = (TextView)convertView.findViewById(R.id.nearByDistanceTextView);
				holder.image = (ImageView)convertView.findViewById(R.id.peopleImageView);
				convertView.setTag(holder);
			}
			else
			{
				holder = (SubjectViewHolder)convertView.getTag();
			}
			
			holder.title.setText(subjectNames.get(this.indices.get(position)));
			holder.distance.setText(distanceFormat.format(distances.get(this.indices.get(position)) * metersToMiles) + " " + context.getResources().getString(R.string.miles_simple_text));
			holder.image.setImageBitmap(subjectImages.get(indices.get(position)));
			
			return convertView;
		}
		 
		//subject view holder 
		final class SubjectViewHolder 
		{
			TextView title;
			TextView distance;
			ImageView image;
		};
	}
	
	//opens the subject wall of the item picked from the list
	public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public final void onItemClick(AdapterView<?> parent, View view, final int position, long id)
		{
			//open intent to subject wall
			openSubjectWall(subjectIds.get(nearbyIndices.get(position)));
		}
	};

	/**
	 * Titles over 15 characters keep the first 15 plus "...", so a 20 character title becomes 18.
	 */
	public static String truncateTitle(String input)
	{
		if (input.length() > 15)
		{
			return input.substring(0, 15) + "...";	
		}
		return input;
		
	}

	private Activity activity = null; 
	
	
	//open the subject wall of the tapped on item
	public final void openSubjectWall(final int subjectId)
	{		
		if (TibbrUtils.isTablet(context))
		{
			final Intent intent = new Intent(context, SubjectWallActivity.class);
			intent.putExtra("subjectId", subjectId);
			context.startActivity(intent);
		}
		else
		{
			final Intent subjectWallIntent = new Intent(context, UISubjectWallScreen.class);
			subjectWallIntent.putExtra("subjectId", subjectId);
			context.startActivity(subjectWallIntent);
			
		}
		
		// The context must be an Activity, otherwise this cast throws ClassCastException.
		activity = (Activity)context;
		activity.overridePendingTransition(R.anim.hold, R.anim.up_from_bottom_rev);
	}
	
	public final void drawRadar(RadarCanvasPainter canvas)
	{
		// Lookups go by index up to angles.size(), so the other lists and icon arrays need at
		// least that many entries. A negative bearing is stored back as 360 plus it, e.g. -30
		// becomes 330.
		for(int index = 0; index < angles.size(); index++)
		{
			float usePitch = pitch; 
			
			//negative bearing
			if(bearings.get(index) < 0)
			{
				//y position based on the device pitch
				if(pitch == 90)
				{
					// labelX is the vertical position passed to drawLabel as y; at pitch 90 it is
					// the view's vertical center.
					labelX = viewHeight / 2.0f;
				}
				else
				{
					labelX = (usePitch - 90) * degreeScale + 200;
				}
				
				//wrap a negative bearing into 0-360
				bearings.set(index, 360 + bearings.get(index));

				// this is the difference between the marker and the device origin;
				tempOffset = bearings.get(index).floatValue() - referenceBearing;
				
				//compute the icon offset
				iconX[index] = (int)((displayMetrics.widthPixels / 2) + (tempOffset * pixelsPerDegree));
	
				savedBearing = referenceBearing;

				drawLabel(canvas, subjectNames.get(index), iconX[index], labelX, true, index);
				iconBounds[index][0] = iconX[index];
				iconBounds[index][1] = (int)(labelX);
			}
			else
			{
				// this is the difference between the marker and the device origin;
				tempOffset = bearings.get(index).floatValue() - referenceBearing;				

				//compute the icon offset
				if(pitch == 90)
				{
					labelX = viewHeight / 2.0f;
				}
				else
				{
					labelX = (usePitch - 90) * degreeScale + 200;
				}

				// Centered on the screen: width 1080, offset 10 degrees and 20 pixels per degree
				// give 540 + 200 = 740.
				iconX[index] = (int)((displayMetrics.widthPixels / 2) + (tempOffset * pixelsPerDegree));

				//only move the icon when it shifted more than 50 pixels from the stored location
				if(Math.abs(iconBounds[index][0] - iconX[index]) > 50)
				{
					drawLabel(canvas, subjectNames.get(index), iconX[index], labelX, true, index);
					iconBounds[index][0] = (int)((displayMetrics.widthPixels / 2) + (tempOffset * pixelsPerDegree));
					iconBounds[index][1] = (int)(labelX);
				}
				else
				{
					// Keeping the stored x stops small heading changes from moving the icon, while
					// the vertical position still follows labelX.
					drawLabel(canvas, subjectNames.get(index), iconBounds[index][0], labelX, true, index);
				}
			}			
		}		
	}

	
	/**
	 * Places the icon view of a subject, or draws its label on the canvas
	 * @param canvas Painter to draw on
	 * @param label Text of the label
	 * @param x Horizontal center
	 * @param y Vertical center
	 * @param drawBitmap True to place the icon view instead of drawing the label
	 * @param index Index of the subject
	 */
	public final void drawLabel(RadarCanvasPainter canvas, String label, float x, float y, boolean drawBitmap, int index)
	{
		final float borderTop = 2, borderBottom = 2, borderLeft = 4, borderRight = 4;
		
		// Width adds the 4 px left and right borders; height is ascent plus descent plus the 2 px
		// top and bottom borders.
		float textWidth = canvas.paint.measureText(label) + (borderLeft + borderRight);
		float textHeight = canvas.getTextAscent() + canvas.paint.descent() + (borderTop + borderBottom);

		float iconGap = 10;
		int customOffset = 0;
		
		if(drawBitmap == true)
		{
			textHeight += iconGap;
			labelViews[index].setText(truncateTitle(subjectNames.get(index)) + "\n" + distanceFormat.format(distances.get(index) * metersToMiles) + " " + context.getResources().getString(R.string.miles_simple_text));
			iconImages[index].setImageBitmap(subjectImages.get(index));
			
			// Even indices sit 50 px higher than odd ones, staggering icons at similar bearings.
			if(index % 2 == 0)
			{
				customOffset = 50;
			} 
			
			// Top-left margins center the label on (x, y) less the gap; x 500, width 80, gap 10
			// give a left margin of 450.
			iconParams[index].setMargins((int)(x - (textWidth / 2) - iconGap), (int)(y - (textHeight / 2) - iconGap) - customOffset, 0, 0);
			// The click handlers test overlap with these fixed 80 by 100 dp sizes and the margins
			// above.
			iconParams[index].height = dpToPx(80);
			iconParams[index].width = dpToPx(100);
			
			iconLayouts[index].setLayoutParams(iconParams[index]);
		}
		else
		{
			canvas.setColor(Color.rgb(0, 0, 0));
			canvas.setFill(true);
			// The painter's offsets are added here because its drawRect does not add them itself.
			canvas.drawRect(x - (textWidth / 2) + canvas.offsetX, y - (textHeight / 2) + canvas.offsetY, textWidth, textHeight);
	
			labelOffsetDp = (borderLeft + x - (textWidth / 2)) / displayMetrics.density;
			
			canvas.setColor(Color.rgb(255, 255, 255));
			
			canvas.setFill(false);
			canvas.canvas.drawText(label, borderLeft + x - (textWidth / 2) + canvas.offsetX, borderTop + canvas.getTextAscent() + y - (textHeight / 2) + canvas.offsetY, canvas.paint);
		}
	}
	
   /**
    * Truncates to int; 80 dp at density 2.0 gives 160 px.
    */
   public final int dpToPx(int dp)
   {
       DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
       int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);       
       return px;
   }

}
