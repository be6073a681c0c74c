/*
 * When the holder's context is a UIReplyScreen, touching the view turns off that screen's gesture
 * overlay.
 */
package com.tibco.tibbr.android.apps.event;

import android.view.MotionEvent;
import android.view.View;

import com.tibco.tibbr.android.controllers.UIReplyScreen;

final class EventReplyViewHolderGestureDisableTouchListener implements View.OnTouchListener {
    final EventReplyViewHolder holder;

    EventReplyViewHolderGestureDisableTouchListener(EventReplyViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        if (this.holder.context instanceof UIReplyScreen) {
            ((UIReplyScreen) this.holder.context).gestureOverlay.setEnabled(false);
        }
        // Returning false leaves the touch unconsumed, so the view's own handling of the event
        // still runs after the overlay is disabled.
        return false;
    }
}
