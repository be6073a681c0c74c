/*
 * Keeps the attachment gallery's dot indicators in step with the selected item, using
 * holder.fileIcons as one dot per gallery position and holder.iconCount as how many dots are in
 * use.
 */
package com.tibco.tibbr.android.apps.event;

import android.view.View;
import android.widget.AdapterView;

import com.tibco.tibbr.android.R;

final class EventReplyViewHolderGalleryItemSelectedListener implements AdapterView.OnItemSelectedListener {
    final EventReplyViewHolder holder;

    EventReplyViewHolderGalleryItemSelectedListener(EventReplyViewHolder holder) {
        this.holder = holder;
    }

    /**
     * Resets every dot, then highlights the selected one.
     */
    @Override
    public final void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        int i = 0;
        // iconCount must not exceed fileIcons.length.
        while (i < this.holder.iconCount) {
            this.holder.fileIcons[i].setImageResource(R.drawable.ic_image_nav_dot);
            i++;
        }
        // position must be below fileIcons.length.
        this.holder.fileIcons[position].setImageResource(R.drawable.ic_image_nav_dot_sel);
    }

    /**
     * When nothing is selected, the dots keep whatever state they last had.
     */
    @Override
    public final void onNothingSelected(AdapterView<?> adapterView) {
    }
}
