package com.tibco.tibbr.android.apps.files;

import android.view.MotionEvent;
import android.view.View;

final class FileItemHolder$3 implements View.OnTouchListener {
	final FileItemHolder holder;

	FileItemHolder$3(FileItemHolder fileitemholder) {
		holder = fileitemholder;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The gesture detector decides whether each touch is consumed. gestureDetector must be set
		// before the first touch.
		return holder.gestureDetector.onTouchEvent(event);
	}
}
