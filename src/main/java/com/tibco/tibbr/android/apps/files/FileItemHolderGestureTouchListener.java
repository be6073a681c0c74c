/*
 * Forwards every touch on a file row's content layout to that holder's gesture detector and
 * returns its result, which decides whether the rest of the gesture keeps arriving.
 */
package com.tibco.tibbr.android.apps.files;

import android.view.MotionEvent;
import android.view.View;

final class FileItemHolderGestureTouchListener implements View.OnTouchListener {
	final FileItemHolder holder;

	FileItemHolderGestureTouchListener(FileItemHolder fileitemholder) {
		holder = fileitemholder;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return holder.gestureDetector.onTouchEvent(event);
	}
}
