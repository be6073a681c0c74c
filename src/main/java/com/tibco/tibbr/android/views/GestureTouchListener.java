/*
 * Forwards every touch on a view to the holder's gestureDetector and returns its result as whether
 * the event was consumed.
 */
package com.tibco.tibbr.android.views;

import android.view.MotionEvent;
import android.view.View;

public final class GestureTouchListener implements View.OnTouchListener {

	final NotificationViewHolder holder;

	public GestureTouchListener(NotificationViewHolder holder) {
		this.holder = holder;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		return holder.gestureDetector.onTouchEvent(event);
	}

}
