/*
 * Runnable posted by the adapter that smoothly scrolls the MainActivity my-wall list view back to
 * its first row.
 */
package com.tibco.tibbr.android.adapters;

import com.tibco.tibbr.android.controllers.MainActivity;

final class ScrollToTopTask implements Runnable
{
    final MessageDetailAdapter adapter;

    ScrollToTopTask(MessageDetailAdapter adapter)
    {
        this.adapter = adapter;
    }
    public final void run()
    {
        ((MainActivity)adapter.context).myWallScreen.getListView().smoothScrollToPosition(0);
    }
}
