/*
 * Builds an augmented-reality screen and keeps the device's orientation current while it runs.
 * onCreate reads a location and a list of nearby subjects from the intent extras, then stacks a
 * camera preview and a radar view in the camera container. onResume registers this activity for
 * accelerometer and magnetometer events, and onPause unregisters it. onSensorChanged keeps the
 * latest reading of each sensor and, once both have arrived, converts them into bearing, pitch and
 * roll, which are stored in the static fields.
 */
package com.tibco.tibbr.android.controllers;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.nearby.NearbySubjectsView;
import com.tibco.tibbr.nearby.RadarCanvasPainter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Augmented-reality view of nearby subjects: the camera preview (CameraPreview) under the radar
 * and labels (RadarView), turned with the device's orientation. Extras: currentLat, currentLong
 * and subjectNearList (the nearby subjects).
 */
public class UIARView extends Activity implements SensorEventListener {

	/** Device orientation in degrees, read by RadarView on every frame. */
	static float bearing;
	/**
	 * Pitch and roll are in degrees and are written only by onSensorChanged; they keep their last
	 * value when no new orientation can be computed.
	 */
	static float pitch;
	static float roll;

	/** Preview size used when the camera offers no size close to the surface's. */
	static int previewWidth = 640;
	static int previewHeight = 480;

	RadarCanvasPainter painter;
	NearbySubjectsView subjectsView;
	Camera camera;

	private SensorManager sensorManager;
	/**
	 * Latest three-axis readings, copied out of each event because the framework may reuse its
	 * values array.
	 */
	private final float[] gravity = new float[3];
	private final float[] geomagnetic = new float[3];
	/**
	 * Both flags stay false until each sensor has reported once, so no orientation is computed
	 * from a half-filled pair.
	 */
	private boolean hasGravity;
	private boolean hasGeomagnetic;

	@Override
	@SuppressWarnings("unchecked")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ui_ar_view);
		painter = new RadarCanvasPainter();
		subjectsView = new NearbySubjectsView(this);
		// A missing extra falls back to 0, so the location becomes latitude 0, longitude 0.
		double latitude = getIntent().getDoubleExtra("currentLat", 0);
		double longitude = getIntent().getDoubleExtra("currentLong", 0);
		ArrayList<HashMap<String, Object>> places = (ArrayList<HashMap<String, Object>>) getIntent()
				.getSerializableExtra("subjectNearList");
		// A missing list becomes an empty one, so RadarView never receives null.
		if (places == null) {
			places = new ArrayList<HashMap<String, Object>>();
		}
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		FrameLayout cameraContainer = (FrameLayout) findViewById(R.id.arCameraContainer);
		RelativeLayout radarContainer = (RelativeLayout) findViewById(R.id.arRadarContainer);
		// The preview is added first; FrameLayout draws children in the order they were added, so
		// the radar view is drawn over the camera image.
		cameraContainer.addView(new CameraPreview(this));
		cameraContainer.addView(new RadarView(this, metrics, places, latitude, longitude, radarContainer));
		// Obtained here because onResume, which always runs after onCreate, registers listeners
		// through it.
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		// getDefaultSensor returns null on devices without that sensor. If either sensor is
		// missing, its flag never turns true and bearing, pitch and roll keep their last values.
		if (accelerometer != null) {
			sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
		}
		if (magnetometer != null) {
			sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
		}
	}

	@Override
	protected void onPause() {
		sensorManager.unregisterListener(this);
		super.onPause();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			System.arraycopy(event.values, 0, gravity, 0, 3);
			hasGravity = true;
		} else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			System.arraycopy(event.values, 0, geomagnetic, 0, 3);
			hasGeomagnetic = true;
		}
		if (hasGravity && hasGeomagnetic) {
			float[] rotation = new float[9];
			// getRotationMatrix returns false when the readings cannot give a rotation, for
			// example in free fall; the previous orientation is then kept.
			if (SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
				float[] orientation = new float[3];
				SensorManager.getOrientation(rotation, orientation);
				float azimuth = (float) Math.toDegrees(orientation[0]);
				// Azimuth arrives in the range -180 to 180 and is shifted into 0 to 360. For
				// example, -90 becomes 270.
				bearing = azimuth < 0 ? azimuth + 360 : azimuth;
				pitch = (float) Math.toDegrees(orientation[1]);
				roll = (float) Math.toDegrees(orientation[2]);
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
