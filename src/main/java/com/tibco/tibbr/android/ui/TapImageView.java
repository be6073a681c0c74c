/*
 * Extends the PhotoView zoomable image view so a caller can receive taps through a no-argument
 * listener, with the tap position dropped.
 */
package com.tibco.tibbr.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A zoomable image view (PhotoView library) that reports taps.
 */
public class TapImageView extends uk.co.senab.photoview.PhotoView {

	public interface OnTapListener {
		void onTap();
	}

	public TapImageView(Context context) {
		super(context);
	}

	public TapImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnTapListener(final OnTapListener listener) {
		// A null listener clears the tap callback instead of wrapping null, so no tap reaches a
		// listener afterwards.
		setOnViewTapListener(listener == null ? null : new PhotoViewAttacher.OnViewTapListener() {
			@Override
			public void onViewTap(View view, float x, float y) {
				listener.onTap();
			}
		});
	}
}
