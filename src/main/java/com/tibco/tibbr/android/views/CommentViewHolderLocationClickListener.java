package com.tibco.tibbr.android.views;

import android.view.View;

import com.tibco.tibbr.android.request.ReverseGeocodeTask;

/**
 * Custom implementation of the onClick listener
 * to show the loading layout and start the reverse geocoding
 * of the location's coordinates.
 *
 */
public final class CommentViewHolderLocationClickListener implements View.OnClickListener {

    /**
     * The outer view holder
     */
    final CommentViewHolder holder;

    /**
     * Used for binding this class
     * @param holder the outer view holder
     */
    public CommentViewHolderLocationClickListener(CommentViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onClick(View v) {

        // The loading layout is optional. Without it, geocoding still starts but no progress is
        // shown.
        if (holder.loadingLayout != null) {

            // Brought to the front before it is shown, so it draws above its sibling views.
            holder.loadingLayout.bringToFront();
            holder.loadingLayout.setVisibility(View.VISIBLE);
        }

        // Each click creates a new task and replaces the previous holder.locationInfo.
        holder.locationInfo = new ReverseGeocodeTask(holder.context, null);
        // The delegate is set before the fetch starts so the result reaches holder.self.
        holder.locationInfo.delegate = holder.self;
        holder.locationInfo.execute(holder.self.latitude, holder.self.longitude);
    }
}
