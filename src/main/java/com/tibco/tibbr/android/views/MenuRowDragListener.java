/*
 * Reacts to drag events on a menu row of the DraggableMenuStrip: it greys a row while a dragged
 * row from the same parent is over it, and passes a drop there to handleDrop.
 */
package com.tibco.tibbr.android.views;

import android.graphics.Color;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;

public final class MenuRowDragListener implements View.OnDragListener {
    final DraggableMenuStrip strip;

    public MenuRowDragListener(DraggableMenuStrip draggableMenuStrip) {
        strip = draggableMenuStrip;
    }

    @Override
    public final boolean onDrag(View containerView, DragEvent event) {

        boolean result = false;
        // The local state is the dragged view itself, as passed to startDrag by
        // MenuRowLongClickListener; the two parents are compared by reference.
        View dragView = (View) event.getLocalState();
        ViewGroup s = (ViewGroup) dragView.getParent();
        ViewGroup t = (ViewGroup) containerView.getParent();

        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                // Returning true for ACTION_DRAG_STARTED is what makes Android keep sending this
                // view the later events of the drag.
                result = true;
                break;
            case DragEvent.ACTION_DRAG_ENTERED:
                if (s == t) {
                    containerView.setBackgroundColor(Color.GRAY);
                }
                break;
            case DragEvent.ACTION_DRAG_EXITED:
                containerView.setBackgroundColor(Color.TRANSPARENT);
                break;
            case DragEvent.ACTION_DROP:
                if (s == t) {
                    containerView.setBackgroundColor(Color.TRANSPARENT);

                    // The drop reports handleDrop's result; drops from a row under another parent
                    // return false.
                    result = strip.handleDrop(containerView, event);
                }
                break;
            case DragEvent.ACTION_DRAG_ENDED:
            default:
                break;
        }
        return result;

    }

}
