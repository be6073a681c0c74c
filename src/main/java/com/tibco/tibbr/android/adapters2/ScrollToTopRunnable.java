/*
 * Scrolls the tablet wall's message grid to its top and selects position 1; the adapter's context
 * must be a TabletMainActivity or the cast throws.
 */
package com.tibco.tibbr.android.adapters2;

import com.tibco.tibbr.android.controllers.tablet.TabletMainActivity;

final class ScrollToTopRunnable implements Runnable {
    final MessageListAdapter adapter;

    ScrollToTopRunnable(MessageListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void run() {
        ((TabletMainActivity) adapter.context).myWallScreen.messageGrid.scrollTo(0, 0);
        ((TabletMainActivity) adapter.context).myWallScreen.messageGrid.setSelection(1);
    }
}
