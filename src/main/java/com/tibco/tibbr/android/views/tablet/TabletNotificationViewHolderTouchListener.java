/*
 * Forwards every touch on the row to the holder's gestureDetector and returns its result. Swipe
 * and tap handling is therefore whatever listener that detector was built with, and it must be set
 * before the first touch.
 */
package com.tibco.tibbr.android.views.tablet;

import android.view.MotionEvent;
import android.view.View;

public final class TabletNotificationViewHolderTouchListener implements View.OnTouchListener {

    public final boolean onTouch(View view, MotionEvent motionevent)
    {
        return holder.gestureDetector.onTouchEvent(motionevent);
    }

    final TabletNotificationViewHolder holder;
    public TabletNotificationViewHolderTouchListener(TabletNotificationViewHolder tabletnotificationviewholder)
    {
    	
    	holder=tabletnotificationviewholder;
    }
}
