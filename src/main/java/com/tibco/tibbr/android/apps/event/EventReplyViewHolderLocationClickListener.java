/*
 * Starts a reverse geocode of the reply's stored coordinates on click. If the holder has a
 * loadingOverlay, the overlay is first shown in front with please-wait text. A new
 * ReverseGeocodeTask then replaces holder.locationModel, and holder.selfHolder is set as its
 * delegate before reverseGeocode runs on selfHolder's latitude and longitude.
 */
package com.tibco.tibbr.android.apps.event;

import android.view.View;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.request.ReverseGeocodeTask;

final class EventReplyViewHolderLocationClickListener implements View.OnClickListener {
    final EventReplyViewHolder holder;

    EventReplyViewHolderLocationClickListener(EventReplyViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        // A holder without loadingOverlay skips the wait display but still starts the lookup.
        if (this.holder.loadingOverlay != null) {
            this.holder.loadingLabel.setText(this.holder.context.getResources().getString(R.string.please_wait_text));
            this.holder.loadingOverlay.bringToFront();
            this.holder.loadingOverlay.setVisibility(View.VISIBLE);
        }
        this.holder.locationModel = new ReverseGeocodeTask(this.holder.context, null);
        this.holder.locationModel.delegate = this.holder.selfHolder;
        this.holder.locationModel.reverseGeocode(this.holder.selfHolder.latitude, this.holder.selfHolder.longitude);
    }
}
