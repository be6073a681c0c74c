/*
 * Turns touch events into scroll, fling and pinch-scale callbacks on a single GestureListener. The
 * nested trackers stack by inheritance: ScaleGestureTracker extends MultiPointerTracker, which
 * extends DragFlingTracker, which extends GestureTracker, and each one's onTouchEvent does its own
 * work before passing the event up to the next. MultiPointerTracker chooses which pointer to
 * follow and stores its index, and DragFlingTracker reads that index through the overridden
 * getEventX and getEventY. The listener field is shared by all of them and is read without a null
 * check, so it must be assigned before the first scroll, fling or scale is reported.
 */
package com.tibco.tibbr.android.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

public abstract class GestureTracker {
    /**
     * onScroll receives the movement since the last reported position, onFling receives the lift
     * position and negated velocities in pixels per second, and onScale2 receives the detector's
     * scale factor and focus point.
     */
    public interface GestureListener {
        void onFling(float x, float y, float velocityX, float velocityY);
        void onScroll(float dx, float dy);
        void onScale2(float scale, float focusX, float focusY);
    }

    GestureListener listener;
    /** @return true if a gesture is currently in progress */
    public abstract boolean isInProgress();
    /** @return true if the event was consumed */
    public abstract boolean onTouchEvent(MotionEvent ev);

    /**
     * Pinch scaling on top of single-pointer dragging: the scale detector and the drag/fling logic
     * both see every event.
     */
    @TargetApi(8)
    private static final class ScaleGestureTracker extends MultiPointerTracker {
        private final ScaleGestureDetector scaleDetector;
        private final ScaleGestureDetector.OnScaleGestureListener scaleListener =
            new ScaleGestureDetector.OnScaleGestureListener() {
            // Returning true marks the event as handled, so the detector's scale factor is
            // measured from the previous onScale call rather than from the start of the pinch.
            @Override public final boolean onScale(ScaleGestureDetector detector) {
                listener.onScale2(detector.getScaleFactor(),
                    detector.getFocusX(), detector.getFocusY());
                return true;
            }

            // Returning true is what lets the detector go on to report onScale for this gesture.
            @Override public final boolean onScaleBegin(ScaleGestureDetector detector) {
                return true;
            }

            @Override public final void onScaleEnd(ScaleGestureDetector detector) {}
        };

        @SuppressWarnings("deprecation")
        public ScaleGestureTracker(Context context) {
            super(context);
            scaleDetector = new ScaleGestureDetector(context, scaleListener);
        }

        @Override public final boolean isInProgress() {
            return scaleDetector.isInProgress();
        }

        /**
         * The scale detector sees the event first; the result of the drag/fling chain is returned,
         * and that chain always returns true.
         */
        @Override public final boolean onTouchEvent(MotionEvent ev) {
            scaleDetector.onTouchEvent(ev);
            return super.onTouchEvent(ev);
        }
    }

    /**
     * Reports a scroll once movement passes the touch slop, and a fling on lift when the drag was
     * fast enough; it follows one pointer through getEventX and getEventY.
     */
    private static class DragFlingTracker extends GestureTracker {
        /**
         * Both thresholds come from ViewConfiguration already scaled to screen density, so they
         * are in pixels.
         */
        final float min_fling_velocity;
        final float touch_slop;
        private VelocityTracker velocity_tracker;
        private boolean dragging;
        /**
         * Hold the down position until a drag starts, and after that the position of the last
         * reported scroll.
         */
        float lastX, lastY;

        public DragFlingTracker(Context context) {
            ViewConfiguration config = ViewConfiguration.get(context);
            min_fling_velocity = config.getScaledMinimumFlingVelocity();
            touch_slop = config.getScaledTouchSlop();
        }

        @Override public boolean isInProgress() { return false; }

        @Override public boolean onTouchEvent(MotionEvent ev) {
            // The raw action is compared without masking, so pointer-down and pointer-up events,
            // whose pointer index sits in the high bits, match no case and are ignored here.
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    velocity_tracker = VelocityTracker.obtain();
                    velocity_tracker.addMovement(ev);
                    lastX = getEventX(ev);
                    lastY = getEventY(ev);
                    dragging = false;
                break;
                case MotionEvent.ACTION_MOVE:
                    {
                        final float x = getEventX(ev);
                        final float y = getEventY(ev);
                        float dx = x - lastX;
                        float dy = y - lastY;
                        // Because lastX and lastY are not moved before the drag starts, the slop
                        // is measured from the down point. With touch_slop 16, a move of (10,12)
                        // gives about 15.6 and is not a drag, while (12,12) gives about 17.0 and
                        // starts one; that first onScroll then receives the whole (12,12).
                        if (!dragging) {
                            // Only if slop pixels away from down do we consider a drag.
                            dragging = (float) Math.sqrt(dx * dx + dy * dy) >= touch_slop;
                        }
                        if (dragging) {
                            listener.onScroll(dx, dy);
                            lastX = x;
                            lastY = y;
                            // Only movements made while dragging go into the tracker. The null
                            // check covers moves that arrive after a cancel has already recycled
                            // it.
                            if (velocity_tracker != null) {
                                velocity_tracker.addMovement(ev);
                            }
                        }
                    }
                break;
                case MotionEvent.ACTION_CANCEL:
                    if (velocity_tracker != null) {
                        velocity_tracker.recycle();
                        velocity_tracker = null;
                    }
                break;
                case MotionEvent.ACTION_UP:
                    // A fling needs a started drag and a larger-axis speed at or above the
                    // minimum. With a minimum of 50, velocities (-300, 50) pass because 300 ≥ 50,
                    // and onFling receives (300, -50).
                    if (dragging && velocity_tracker != null) {
                        lastX = getEventX(ev);
                        lastY = getEventY(ev);
                        velocity_tracker.addMovement(ev);
                        velocity_tracker.computeCurrentVelocity(1000);
                        float velocityX = velocity_tracker.getXVelocity();
                        float velocityY = velocity_tracker.getYVelocity();
                        if (Math.max(Math.abs(velocityX), Math.abs(velocityY)) >= min_fling_velocity) {
                            listener.onFling(lastX, lastY, -velocityX, -velocityY);
                        }
                    }
                    // The tracker is recycled on every lift, whether or not a fling was reported.
                    if (velocity_tracker != null) {
                        velocity_tracker.recycle();
                        velocity_tracker = null;
                    }
                break;
            }
            return true;
        }

        /**
         * The base version reads the first pointer; MultiPointerTracker overrides it to read the
         * active pointer.
         */
        float getEventX(MotionEvent ev) {
            return ev.getX();
        }

        float getEventY(MotionEvent ev) {
            return ev.getY();
        }
    }

    /**
     * Follows one pointer among several and hands its index to the drag logic before that logic
     * runs.
     */
    @TargetApi(5)
    private static class MultiPointerTracker extends DragFlingTracker {
        /**
         * -1 means no pointer is being followed; it is set by a lift or a cancel.
         */
        private int activePointerId = -1;
        private int activePointerIndex = 0;

        public MultiPointerTracker(Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // The action is masked here so that pointer-up events with any index reach the case
            // below.
            switch (ev.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    activePointerId = ev.getPointerId(0);
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    final int pointerIndex = (ev.getAction() &
                            MotionEvent.ACTION_POINTER_INDEX_MASK) >>
                            MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    final int pointerId = ev.getPointerId(pointerIndex);
                    if (pointerId == activePointerId) {
                        // This was our active pointer going up. Choose a new
                        // active pointer and adjust accordingly.
                        final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                        activePointerId = ev.getPointerId(newPointerIndex);
                        lastX = ev.getX(newPointerIndex);
                        lastY = ev.getY(newPointerIndex);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    activePointerId = -1;
                    break;
            }
            // Recomputed on every event because pointer indices shift as fingers lift; with no
            // active id it looks up id 0, and findPointerIndex gives -1 when that id is absent.
            activePointerIndex = ev.findPointerIndex(
                activePointerId != -1 ? activePointerId : 0);
            return super.onTouchEvent(ev);
        }

        /**
         * An index that cannot be read, such as -1, throws and falls back to the first pointer's
         * coordinates.
         */
        @Override final float getEventX(MotionEvent ev) {
            try {
                return ev.getX(activePointerIndex);
            } catch (Exception ignored) {
                return ev.getX();
            }
        }

        @Override final float getEventY(MotionEvent ev) {
            try {
                return ev.getY(activePointerIndex);
            } catch (Exception ignored) {
                return ev.getY();
            }
        }
    }
}
