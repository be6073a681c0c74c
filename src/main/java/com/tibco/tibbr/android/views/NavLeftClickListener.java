/*
 * Scrolls the strip's scroll view left by store.dpToPx(91) pixels per tap, keeping the vertical
 * offset, then refreshes the arrows.
 */
package com.tibco.tibbr.android.views;

import android.view.View;

public final class NavLeftClickListener implements View.OnClickListener {

    final DraggableMenuStrip strip;

    public NavLeftClickListener(DraggableMenuStrip draggableMenuStrip) {
        strip = draggableMenuStrip;
    }

    @Override
    public final void onClick(View view) {

        // HorizontalScrollView clamps the target, so a tap near the start stops at 0, which lets
        // updateArrowVisibility hide the left arrow.
        strip.scrollView
                .scrollTo(strip.scrollView
                                .getScrollX() -
                                strip.store
                                        .dpToPx(91),
                        strip.scrollView.getScrollY());

        // Update the arrow visibility
        strip.updateArrowVisibility();

    }
}
