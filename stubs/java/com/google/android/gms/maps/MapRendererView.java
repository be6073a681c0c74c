/*
 * STAND-IN: the view of the stand-in SupportMapFragment (no such class in Play services). Draws a
 * plain background, the markers projected (Web Mercator) around the camera, and the open info
 * window; taps reach the marker, info-window and map listeners, drags pan the camera.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

final class MapRendererView extends View {

	private final GoogleMap map;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final SparseArray<Bitmap> icons = new SparseArray<Bitmap>();
	private final float density;
	private final int touchSlop;
	private final RectF infoWindowRect = new RectF();
	private float downX, downY, lastX, lastY;
	private boolean dragging;

	/**
	 * The options argument is never read, so no zoom controls or compass are drawn, whereas the
	 * Google Maps view shows them as GoogleMapOptions asks.
	 */
	MapRendererView(Context context, GoogleMap map, GoogleMapOptions options) {
		super(context);
		this.map = map;
		this.density = context.getResources().getDisplayMetrics().density;
		this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setClickable(true);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		map.onViewLaidOut();
	}

	private static double worldSize(float zoom) {
		return 256.0 * Math.pow(2.0, zoom);
	}

	private static double[] project(LatLng p, double size) {
		double x = (p.longitude + 180.0) / 360.0 * size;
		double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, p.latitude))));
		double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
		return new double[] { x, y };
	}

	private static LatLng unproject(double x, double y, double size) {
		double lng = x / size * 360.0 - 180.0;
		double n = Math.PI - 2.0 * Math.PI * y / size;
		double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
		return new LatLng(lat, lng);
	}

	private PointF toScreen(LatLng p) {
		CameraPosition camera = map.getCameraPosition();
		double size = worldSize(camera.zoom) * density;
		double[] c = project(camera.target, size);
		double[] q = project(p, size);
		return new PointF((float) (getWidth() / 2.0 + q[0] - c[0]), (float) (getHeight() / 2.0 + q[1] - c[1]));
	}

	private LatLng fromScreen(float x, float y) {
		CameraPosition camera = map.getCameraPosition();
		double size = worldSize(camera.zoom) * density;
		double[] c = project(camera.target, size);
		return unproject(c[0] + x - getWidth() / 2.0, c[1] + y - getHeight() / 2.0, size);
	}

	private Bitmap icon(int resourceId) {
		Bitmap bitmap = icons.get(resourceId);
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(getResources(), resourceId);
			if (bitmap != null) {
				icons.put(resourceId, bitmap);
			}
		}
		return bitmap;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Only a plain fill is drawn here, where the Google Maps view draws map tiles.
		canvas.drawColor(Color.rgb(0xE5, 0xE3, 0xDF));
		float radius = 8 * density;
		for (Marker marker : map.getMarkers()) {
			if (!marker.isVisible()) {
				continue;
			}
			PointF p = toScreen(marker.getPosition());
			Bitmap bitmap = marker.getIcon() != null && marker.getIcon().getResourceId() != 0
					? icon(marker.getIcon().getResourceId()) : null;
			if (bitmap != null) {
				canvas.drawBitmap(bitmap, p.x - bitmap.getWidth() / 2f, p.y - bitmap.getHeight(), null);
			} else {
				float hue = marker.getIcon() != null ? marker.getIcon().getHue() : 0f;
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(Color.HSVToColor(new float[] { hue, 1f, 1f }));
				// A default marker is drawn as a plain circle in its hue, where Google Maps draws
				// its pin shape.
				canvas.drawCircle(p.x, p.y - radius, radius, paint);
			}
		}
		drawInfoWindow(canvas, radius);
	}

	private void drawInfoWindow(Canvas canvas, float radius) {
		infoWindowRect.setEmpty();
		Marker marker = map.getInfoWindowMarker();
		if (marker == null) {
			return;
		}
		PointF p = toScreen(marker.getPosition());
		float bottom = p.y - 2 * radius - 4 * density;
		GoogleMap.InfoWindowAdapter adapter = map.getInfoWindowAdapter();
		View content = null;
		if (adapter != null) {
			content = adapter.getInfoWindow(marker);
			if (content == null) {
				content = adapter.getInfoContents(marker);
			}
		}
		if (content != null) {
			content.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
			int w = content.getMeasuredWidth();
			int h = content.getMeasuredHeight();
			content.layout(0, 0, w, h);
			infoWindowRect.set(p.x - w / 2f, bottom - h, p.x + w / 2f, bottom);
			canvas.save();
			canvas.translate(infoWindowRect.left, infoWindowRect.top);
			content.draw(canvas);
			canvas.restore();
			return;
		}
		String title = marker.getTitle();
		if (title == null || title.length() == 0) {
			return;
		}
		String snippet = marker.getSnippet();
		paint.setTextSize(14 * density);
		float pad = 6 * density;
		float lineHeight = paint.getFontSpacing();
		float w = Math.max(paint.measureText(title), snippet != null ? paint.measureText(snippet) : 0) + 2 * pad;
		float h = lineHeight * (snippet != null ? 2 : 1) + 2 * pad;
		infoWindowRect.set(p.x - w / 2f, bottom - h, p.x + w / 2f, bottom);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		canvas.drawRect(infoWindowRect, paint);
		paint.setColor(Color.BLACK);
		canvas.drawText(title, infoWindowRect.left + pad, infoWindowRect.top + pad - paint.ascent(), paint);
		if (snippet != null) {
			canvas.drawText(snippet, infoWindowRect.left + pad, infoWindowRect.top + pad + lineHeight - paint.ascent(), paint);
		}
	}

	/**
	 * Only a one-finger drag is handled, and it pans the camera. Pinch and double-tap zoom, which
	 * the Google Maps view supports by default, are not handled, so the zoom never changes here.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = event.getX();
			downY = lastY = event.getY();
			dragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
				dragging = true;
			}
			if (dragging) {
				LatLng target = fromScreen(getWidth() / 2f - (event.getX() - lastX), getHeight() / 2f - (event.getY() - lastY));
				map.moveCamera(CameraUpdateFactory.newLatLng(target));
				lastX = event.getX();
				lastY = event.getY();
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (!dragging) {
				tap(event.getX(), event.getY());
				performClick();
			}
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}

	private void tap(float x, float y) {
		Marker open = map.getInfoWindowMarker();
		if (open != null && infoWindowRect.contains(x, y)) {
			map.onInfoWindowTapped(open);
			return;
		}
		float hit = 24 * density;
		Marker nearest = null;
		double best = Double.MAX_VALUE;
		for (Marker marker : map.getMarkers()) {
			if (!marker.isVisible()) {
				continue;
			}
			PointF p = toScreen(marker.getPosition());
			double d = Math.hypot(p.x - x, p.y - hit / 2 - y);
			if (d < hit && d < best) {
				best = d;
				nearest = marker;
			}
		}
		if (nearest != null) {
			map.onMarkerTapped(nearest);
		} else {
			map.onMapTapped(fromScreen(x, y));
		}
	}
}
