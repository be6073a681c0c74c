/*
 * Suspends the reply screen's gesture overlay while a finger is on the view: on press the overlay
 * is disabled, and on release or cancel it is enabled again. Contexts other than UIReplyScreen are
 * left alone.
 */
package com.tibco.tibbr.android.apps.event;

import android.view.MotionEvent;
import android.view.View;

import com.tibco.tibbr.android.controllers.UIReplyScreen;

final class EventReplyViewHolderGestureToggleTouchListener implements View.OnTouchListener {
    final EventReplyViewHolder holder;

    EventReplyViewHolderGestureToggleTouchListener(EventReplyViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // 0 is ACTION_DOWN and 1 is ACTION_UP. Other actions, such as moves, change nothing.
        if (motionEvent.getAction() == 0) {
            if (this.holder.context instanceof UIReplyScreen) {
                ((UIReplyScreen) this.holder.context).gestureOverlay.setEnabled(false);
            }
        } else if ((motionEvent.getAction() == 1 || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) && (this.holder.context instanceof UIReplyScreen)) {
            ((UIReplyScreen) this.holder.context).gestureOverlay.setEnabled(true);
        }
        // Returning false lets the view still handle the touch.
        return false;
    }
}
