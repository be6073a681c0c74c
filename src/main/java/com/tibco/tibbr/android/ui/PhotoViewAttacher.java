package com.tibco.tibbr.android.ui;

import android.widget.ImageView;

/**
 * Zoom and pan for an ImageView: the work is done by the PhotoView library's attacher, whose
 * listener types (OnPhotoTapListener...) this class passes on.
 */
public class PhotoViewAttacher extends uk.co.senab.photoview.PhotoViewAttacher {

	public PhotoViewAttacher(ImageView imageView) {
		super(imageView);
	}
}
