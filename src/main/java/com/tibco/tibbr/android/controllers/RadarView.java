/*
 * Draws the radar overlay of the AR screen. On the first onDraw, while the shared
 * NearbySubjectsView is not yet expanded, it builds an icon-and-label row for each place and adds
 * it to the container. It also starts the image download and fills the subjects view's distance,
 * range, bearing and camera-geometry fields, then marks the view expanded so this setup runs once.
 * Every frame it copies the activity's static heading, pitch and roll, then draws the rotated
 * radar points, the camera view lines and a heading label. Shared state lives on the activity's
 * painter and subjectsView, not on this view.
 */
package com.tibco.tibbr.android.controllers;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.Location;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.request.BitmapDownloadTask;
import com.tibco.tibbr.nearby.CoordinatePoint;
import com.tibco.tibbr.nearby.NearbySubjectsView;
import com.tibco.tibbr.nearby.NearbySubjectsViewIconClickListener;
import com.tibco.tibbr.nearby.NearbySubjectsViewIconLayoutClickListener;
import com.tibco.tibbr.nearby.NearbySubjectsViewLabelClickListener;
import com.tibco.tibbr.nearby.RadarCanvasPainter;
import com.tibco.tibbr.nearby.RadarOverlay;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class handle the radar features */
final class RadarView extends View{
	UIARView arView;
	RelativeLayout container = null;
	/**
	 * Each map needs "lat" and "long" as Double, "subname" and "imageURL" as String, and "id" as
	 * Integer; other types throw during setup.
	 */
	private ArrayList<HashMap<String, Object>> places;
	DisplayMetrics metrics;
	double latitude;
	double longitude;

	public RadarView(Context context, DisplayMetrics metrics, 
			ArrayList<HashMap<String, Object>> places, double latitude, double longitude, RelativeLayout container) {
		super(context);

		// The context must be the UIARView activity; its painter, subjectsView and camera are read
		// on every draw.
		arView = (UIARView)context;
		this.metrics = metrics;
		this.places = places;
		this.latitude = latitude;
		this.longitude = longitude;
		this.container = container;
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The painter's size and target canvas are refreshed each frame so its draw calls use the
		// canvas currently being drawn.
		arView.painter.cursorX = canvas.getWidth();
		arView.painter.cursorY = canvas.getHeight();
		arView.painter.canvas = canvas;

		// expanded is the only guard that keeps setup to a single run.
		if(arView.subjectsView.expanded == false){

			NearbySubjectsView radar = arView.subjectsView;

			final int width = arView.painter.cursorX;
			final int height = arView.painter.cursorY;
			final Camera cam = arView.camera;

			DisplayMetrics metrics = this.metrics;

			//update location
			final ArrayList<HashMap<String, Object>> places = this.places;
			final double latitude = this.latitude;
			final double longitude = this.longitude;
			final RelativeLayout container = this.container;

			//create arrays  
			radar.iconLayouts = new RelativeLayout[places.size()];
			radar.iconParams = new RelativeLayout.LayoutParams[places.size()];
			radar.rowParams = new RelativeLayout.LayoutParams[places.size()];
			radar.labelParams = new RelativeLayout.LayoutParams[places.size()];
			radar.iconImages = new ImageView[places.size()];
			radar.labelViews = new TextView[places.size()];
			// Each array is indexed by place position i, which also becomes every view id of that
			// row.
			radar.iconX = new int[places.size()];
			// The icon is 35 dp square.
			radar.viewCenterX = radar.dpToPx(35);
			radar.viewCenterY = radar.dpToPx(35);
			int labelHeight = radar.dpToPx(55);

			//Iterate the places and plot each on the radar
			for(int i = 0; i < places.size(); i++){
				// A missing key fails here, because unboxing a null Double throws.
				double lat = (Double) places.get(i).get("lat");
				double lon = (Double) places.get(i).get("long");
				String name = (String) places.get(i).get("subname");


				// angles receives the latitude and latitudes the longitude; the distance and
				// bearing loops read them in that order.
				radar.angles.add(lat);
				radar.latitudes.add(lon);
				radar.subjectNames.add(name);
				radar.subjectIds.add(((Integer)places.get(i).get("id")));
				radar.subjectTitles.add((String) places.get(i).get("imageURL"));
				// A placeholder bitmap stands for each place until the download replaces it.
				radar.subjectImages.add((BitmapFactory.decodeResource(radar.context.getResources(), R.drawable.ic_subject_missing_medium)));

				//create icon and label params
				radar.iconParams[i] = new RelativeLayout.LayoutParams(0, 0);

				// The label fills the row width and is 55 dp tall. Its 45 dp left margin leaves
				// room for the 35 dp icon placed at 5 dp.
				radar.labelParams[i] = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT,
						labelHeight);

				//create imageview and textviews
				radar.iconImages[i] = new ImageView(radar.context);
				radar.iconLayouts[i] = new RelativeLayout(radar.context);

				radar.labelViews[i] = new TextView(radar.context);

				//set the label properties
				radar.labelViews[i].setText(NearbySubjectsView.truncateTitle(name));
				radar.labelViews[i].setTextColor(Color.WHITE);
				radar.labelViews[i].setTextSize(10);
				radar.labelViews[i].setMaxLines(3);

				//set the icon properties
				radar.iconImages[i].setBackgroundResource(R.drawable.icon);

				//assign ids
				radar.iconLayouts[i].setId(i);
				radar.iconImages[i].setId(i);
				radar.labelViews[i].setId(i);

				//create icon params
				radar.rowParams[i] = new RelativeLayout.LayoutParams(radar.viewCenterY, radar.viewCenterX);
				radar.rowParams[i].topMargin = radar.dpToPx(15);
				radar.rowParams[i].leftMargin = radar.dpToPx(5);

				// -1 is RelativeLayout.TRUE, which turns the alignment rule on.
				radar.rowParams[i].addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);

				radar.iconParams[i].setMargins(metrics.widthPixels / 2, metrics.heightPixels / 2, 0, 0);
				radar.iconImages[i].setLayoutParams(radar.rowParams[i]);

				//set the background of the icon
				radar.iconLayouts[i].setBackgroundResource(R.drawable.thoughtbubble); 

				radar.labelParams[i].addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
				radar.labelParams[i].topMargin = radar.dpToPx(15);
				radar.labelParams[i].leftMargin = radar.dpToPx(45);

				radar.iconLayouts[i].setLayoutParams(radar.iconParams[i]);
				radar.labelViews[i].setLayoutParams(radar.labelParams[i]);

				radar.iconLayouts[i].addView(radar.iconImages[i]);
				radar.iconLayouts[i].addView(radar.labelViews[i], radar.labelParams[i]);

				container.addView(radar.iconLayouts[i], radar.iconParams[i]);

				radar.iconImages[i].setClickable(false);
				radar.labelViews[i].setClickable(false);

				// Each listener gets the subjects view, so one listener class serves every row.
				radar.iconImages[i].setOnClickListener(new NearbySubjectsViewIconClickListener(radar));

				radar.labelViews[i].setOnClickListener(new NearbySubjectsViewLabelClickListener(radar));

				radar.iconLayouts[i].setOnClickListener(new NearbySubjectsViewIconLayoutClickListener(radar));
			}

			// subjectTitles holds the imageURL values, so the download starts only when there is
			// at least one URL.
			if(places.size() > 0){
				BitmapDownloadTask task = new BitmapDownloadTask(radar.context);
				task.execute(radar.subjectTitles);
				task.subjectModel = radar;
			}

			radar.userLatitude = latitude;
			radar.userLongitude = longitude;
			radar.iconX = new int[radar.angles.size()];    

			radar.iconBounds = new int[radar.angles.size()][2];
			radar.savedBounds = new int[radar.angles.size()][4];
			// Distances are shown with at most two decimals; for example, 3.456 becomes "3.46".
			radar.distanceFormat = new DecimalFormat("###.##"); 

			//find the farthest distance  
			for(int i = 0; i < radar.angles.size(); i++){
				// distanceBetween writes metres into resultBuffer[0], so the buffer needs at least
				// one slot.
				Location.distanceBetween(latitude, longitude, radar.angles.get(i), radar.latitudes.get(i), radar.resultBuffer);
				radar.distances.add((double)radar.resultBuffer[0]);
			}

			if(radar.distances.size() > 0){

				//set user bearing
				radar.userBearing = radar.distances.get(0);

				for(int i = 1; i < radar.distances.size(); i++){
					if(radar.distances.get(i) > radar.userBearing){
						radar.userBearing = radar.distances.get(i);
					}
				}

				// The radar range is the farthest distance in kilometres; for example, distances
				// of 1200 m and 3500 m give 3.5.
				radar.userBearing = (radar.userBearing / 1000);
			}
			else{
				radar.userBearing = 10; // default range in km when no distance is known
			}

			try{
				radar.userLocation.setLatitude(radar.userLatitude);
				radar.userLocation.setLongitude(radar.userLongitude);

				radar.displayMetrics = metrics;
				// This gives pixels per degree of horizontal view; for example, 1080 px over a 54°
				// angle gives 20. A null camera throws here, which skips the rest of this block.
				radar.pixelsPerDegree = radar.displayMetrics.widthPixels / cam.getParameters().getHorizontalViewAngle();
				radar.degreeScale = radar.displayMetrics.widthPixels / cam.getParameters().getVerticalViewAngle();
				// The overlay scales point positions by the range computed above.
				radar.radar = new RadarOverlay(radar.angles, radar.latitudes, radar.userBearing, radar.context, latitude, longitude);

				if(radar.bearingOffset < 0){
					radar.bearingOffset = 360 + radar.bearingOffset;
				}

				for(int i = 0; i < radar.angles.size(); i++){
					radar.lastLocation.setLatitude(radar.angles.get(i));
					radar.lastLocation.setLongitude(radar.latitudes.get(i));

					// bearingTo returns degrees from true north in -180 to 180; a result of -30 is
					// normalised to 330.
					radar.bearingOffset = radar.userLocation.bearingTo(radar.lastLocation);

					if(radar.bearingOffset < 0){
						radar.bearingOffset = 360 + radar.bearingOffset;
					}

					radar.bearings.add((double)radar.bearingOffset);
				}

				radar.camera = cam;
				radar.viewWidth = width;
				radar.viewHeight = height;

				radar.origin = new CoordinatePoint(radar.viewWidth, radar.viewHeight);

				CoordinatePoint point = radar.origin;
				point.offsetX = CoordinatePoint.DEFAULT_ROTATION_ANGLE;
				// offsetY is half of originX divided by the tangent of half the rotation angle,
				// the focal-length relation between a view width and its field of view.
				point.offsetY = (float)(point.originX / 2) / (float)Math.tan(point.offsetX / 2);


				//update the vectors from the current location
				radar.cameraVector.setLength(-RadarOverlay.radius);
				radar.cameraVector.rotate((double)(CoordinatePoint.DEFAULT_ROTATION_ANGLE / 2));

				radar.cameraVector.translate(radar.centerX + RadarOverlay.radius, radar.centerY + RadarOverlay.radius);

				radar.deviceVector.setLength(-RadarOverlay.radius);
				radar.deviceVector.rotate((double)(-CoordinatePoint.DEFAULT_ROTATION_ANGLE / 2));
				radar.deviceVector.translate(radar.centerX + RadarOverlay.radius, radar.centerY + RadarOverlay.radius);
			}
			catch(Exception e){
				e.printStackTrace();
			}

			// expanded is set even after a caught failure, so incomplete setup is not retried.
			radar.expanded = true;
		}

		// Runs on every frame. Any exception skips the rest of the frame and is printed.
		try{
			//update annotations
			NearbySubjectsView radar = arView.subjectsView;
			RadarCanvasPainter xCanvas = arView.painter;

			final float bearing = UIARView.bearing;
			final float pitch = UIARView.pitch;
			final float roll = UIARView.roll;

			radar.referenceBearing = bearing;
			radar.pitch = pitch;
			radar.roll = roll;

			// The azimuth label shows the heading truncated to whole degrees.
			int azimuth = (int)radar.referenceBearing;
			// Dividing by 22.5 splits the circle into 16 bins of two each per direction; for
			// example, 100° gives 4 ("E") and 350° gives 15 ("N"). A result outside 0 to 15 leaves
			// dir empty.
			int angledBearing = (int)(radar.referenceBearing / 22.5f);
			String dir = "";
			if(angledBearing == 15 || angledBearing == 0){
				dir = "N";
			}
			else if(angledBearing == 1 || angledBearing == 2){
				dir = "NE";
			}
			else if(angledBearing == 3 || angledBearing == 4){
				dir = "E";
			}
			else if(angledBearing == 7 || angledBearing == 8){
				dir = "S";
			}
			else if(angledBearing == 5 || angledBearing == 6){
				dir = "SE";
			}
			else if(angledBearing == 9 || angledBearing == 10){
				dir = "SW";
			}
			else if(angledBearing == 11 || angledBearing == 12){
				dir = "W";
			}
			else if(angledBearing == 13 || angledBearing == 14){
				dir = "NW";
			}

			try{
				// If setup never built the overlay, this fails silently, and the later drawPoints
				// call throws and skips the frame.
				radar.radar.view = radar;
			}
			catch(Exception e){
			}

			//draw radar points, rotated by the current bearing
			RadarOverlay overlay = radar.radar;
			float x = radar.centerX + RadarCanvasPainter.offsetX;
			float y = radar.centerY + RadarCanvasPainter.offsetY;
			// Saving the canvas keeps the rotation local to the radar points.
			xCanvas.canvas.save();
			try{
				// The radar is rotated about its own centre by the negative heading, so the points
				// turn against the device's bearing.
				xCanvas.canvas.translate(x + RadarOverlay.getRadarWidth() / 2.0F, y + RadarOverlay.getRadarHeight() / 2.0F);
				xCanvas.canvas.rotate(-radar.referenceBearing);
				xCanvas.canvas.scale(1.0F, 1.0F);
				xCanvas.canvas.translate(-(RadarOverlay.getRadarWidth() / 2.0F), -(RadarOverlay.getRadarHeight() / 2.0F));
				overlay.drawPoints(xCanvas, radar.referenceBearing);
			}
			finally{
				// Restoring in finally leaves the lines and labels unrotated even when drawPoints
				// throws.
				xCanvas.canvas.restore();
			}

			//draw the camera view lines
			xCanvas.setFill(false);
			// The view lines are red with alpha 100, so they are drawn translucent.
			xCanvas.setColor(Color.argb(100, 220, 0, 0));
			xCanvas.drawLine(radar.cameraVector.x, radar.cameraVector.y, radar.centerX + RadarOverlay.radius, radar.centerY + RadarOverlay.radius);
			xCanvas.drawLine(radar.deviceVector.x, radar.deviceVector.y, radar.centerX + RadarOverlay.radius, radar.centerY + RadarOverlay.radius);

			xCanvas.setColor(Color.rgb(255, 255, 255));
			xCanvas.paint.setTextSize(12.0F);

			// The heading label sits 5 px above the radar's centre line.
			radar.drawLabel(xCanvas, azimuth + "° " + dir, radar.centerX + RadarOverlay.radius, radar.centerY - 5, false, Color.WHITE);

			radar.drawRadar(xCanvas);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
