/*
 * Keeps a camera preview bound to a surface hosted by the AR activity. surfaceCreated opens the
 * camera, hands it to the activity and attaches the surface. surfaceChanged picks the supported
 * preview size with the largest width plus height and restarts the preview. surfaceDestroyed stops
 * and releases the camera. Android calls these callbacks in that order, and the camera field is
 * the state they share.
 */
package com.tibco.tibbr.android.controllers;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.tibco.tibbr.nearby.CameraDisplayCompat;

import java.util.Collections;
import java.util.List;

/**
 * This class wraps the camera's preview surface for the AR view */
final class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	SurfaceHolder holder;
	UIARView arView;
	Camera camera;

	@SuppressWarnings("static-access")
	public CameraPreview(Context context) {
		super(context);
		
		// The context must be the UIARView activity; any other Context makes this cast throw
		// ClassCastException.
		arView = (UIARView)context;
		
		// Install a SurfaceHolder.Callback so we get notified when the
		// underlying surface is created and destroyed.
		holder = getHolder();
		holder.addCallback(this);
		// Older Android versions need the push-buffers type for a camera preview surface; newer
		// ones set it themselves and ignore this call.
		holder.setType(holder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public void surfaceChanged(SurfaceHolder ho, int format, int width, int height) {

		// A null camera means surfaceCreated could not open one, so there is nothing to configure.
		if (camera == null){
			return;
		}

		try{
			Camera.Parameters parameters = camera.getParameters();

			try{
				List<Camera.Size> builtInSizes = CameraDisplayCompat.getSupportedPreviewSizes(parameters); 
				for(final Camera.Size size : builtInSizes){
					// Subtracting the same surface size from every entry shifts each sum equally,
					// so the sort order is unchanged. Example: with a 800x480 surface, 640x480
					// becomes -160x0 and 1280x720 becomes 480x240.
					size.width -= width;
					size.height -= height;
				}

				Collections.sort(builtInSizes, new CameraSizeComparator());


				// Adding the surface size back turns the last sorted entry into a real size;
				// 480x240 becomes 1280x720.
				parameters.setPreviewSize(width + builtInSizes.get(builtInSizes.size()-1).width,
						builtInSizes.get(builtInSizes.size()-1).height + height);

			}
			catch(Exception e){
				// This runs on any failure, such as an empty list making get(-1) throw.
				parameters.setPreviewSize(arView.previewWidth, arView.previewHeight);
			}
			
			// The camera API expects the preview to be stopped before its preview size changes.
			camera.stopPreview();
			camera.setParameters(parameters);
			camera.startPreview();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	public void surfaceCreated(SurfaceHolder ho) {
		try{
			// Any earlier camera is released first, because Camera.open fails while the device is
			// still held.
			if (camera != null){
				try{
					camera.stopPreview();
				}
				catch(Exception ce){}
				
				try{
					camera.release();
				}
				catch(Exception ce){}
				
				camera = null;
			}

			camera = Camera.open();
			
			// RadarView reads this reference for the camera's view angles.
			arView.camera = camera;
			camera.setPreviewDisplay(ho);
		}
		catch (Exception exception){
			exception.printStackTrace();
			// The activity's reference is cleared so it never holds a half-set-up camera.
			arView.camera = null;
			try{
				if (camera != null){
					try{
						camera.stopPreview();
					}
					catch(Exception ce){}
					
					try{
						camera.release();
					}
					catch(Exception ce){}
					
					camera = null;
				}
			}
			catch(Exception ex){}
		}
	}

	public void surfaceDestroyed(SurfaceHolder ho) {
		try{
		if (camera != null){
			try{
				camera.stopPreview();
			}
			catch(Exception e){}
			
			try{
				camera.release();
			}
			catch(Exception e){}
			
			// Nulling the field lets the next surfaceCreated open a fresh camera.
			camera = null;
		}
		}
		catch(Exception exception){
			exception.printStackTrace();
		}
	}
}
