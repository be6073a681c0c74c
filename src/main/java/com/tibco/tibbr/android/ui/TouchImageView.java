/*
 * Extends the PhotoView zoomable image view so a caller can receive single taps through a
 * no-argument listener, without the coordinates the view reports.
 */
package com.tibco.tibbr.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A zoomable image view (PhotoView library) that reports single taps.
 */
public class TouchImageView extends uk.co.senab.photoview.PhotoView {

	public interface OnSingleTapListener {
		void onSingleTap();
	}

	public TouchImageView(Context context) {
		super(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSingleTapListener(final OnSingleTapListener listener) {
		// Passing null removes any earlier tap callback rather than wrapping null.
		setOnViewTapListener(listener == null ? null : new PhotoViewAttacher.OnViewTapListener() {
			@Override
			public void onViewTap(View view, float x, float y) {
				listener.onSingleTap();
			}
		});
	}
}
