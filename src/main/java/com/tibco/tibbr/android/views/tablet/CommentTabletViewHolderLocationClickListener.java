/*
 * On a tap, shows a please-wait message over the attachment area when a loading layout exists. It
 * then starts a ReverseGeocodeTask on holder.outerHolder's latitude and longitude, with
 * outerHolder set as the task's delegate.
 */
package com.tibco.tibbr.android.views.tablet;

import android.view.View;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.request.ReverseGeocodeTask;

/** Shows the wait message and starts the location lookup **/
public final class CommentTabletViewHolderLocationClickListener implements View.OnClickListener {

	final CommentTabletViewHolder holder;

	public CommentTabletViewHolderLocationClickListener(CommentTabletViewHolder commentTabletViewHolder) {
		holder = commentTabletViewHolder;
	}

	@Override
	public final void onClick(View view) {
		// Without a loading layout the task still runs; only the wait message and overlay are
		// skipped.
		if (holder.loadingLayout != null) {
			holder.attachmentTitle.setText(holder.context.getResources()
					.getString(R.string.please_wait_text));
			// bringToFront draws the loading layout above its sibling views.
			holder.loadingLayout.bringToFront();
			holder.loadingLayout.setVisibility(View.VISIBLE);
		}

		// Each tap creates a new task and stores it in holder.location, replacing any earlier
		// reference.
		holder.location = new ReverseGeocodeTask(holder.context, null);
		holder.location.delegate = holder.outerHolder;
		/** Parameters (latitude, longitude) as a double **/
		holder.location.execute(Double.valueOf(holder.outerHolder.latitude), Double.valueOf(holder.outerHolder.longitude));
	}
}
