package com.tibco.tibbr.android.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A zoomable image view (PhotoView library) that also remembers the address of the image it shows.
 */
public class PhotoView extends uk.co.senab.photoview.PhotoView {

	private String imageUrl;

	public PhotoView(Context context) {
		super(context);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PhotoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}
}
