package com.tibco.tibbr.android.views;

import android.view.View;
import android.widget.AdapterView;

import com.tibco.tibbr.android.R;

/**
 * Custom implementation of the onItemSelected listener
 * to show the selected image index dots when user swipes to next image.
 *
 */
public final class CommentViewHolderGalleryItemSelectedListener implements AdapterView.OnItemSelectedListener {

    /**
     * The outer view holder
     */
    final CommentViewHolder holder;

    /**
     * Used for binding this class
     * @param holder the outer view holder
     */
    public CommentViewHolderGalleryItemSelectedListener(CommentViewHolder holder) {
        this.holder = holder;
    }

    /**
     * Marks the dot of the selected image.
     */
    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // Resets the first replyIndex dots, then marks the selected one. For example, with
        // replyIndex 3 and position 1, dots 0 and 2 are plain and dot 1 is selected. Both values
        // must stay within imageViews.
        for(int i = 0;i < holder.replyIndex;i++){
            holder.imageViews[i].setImageResource(R.drawable.ic_image_nav_dot);
        }
        holder.imageViews[position].setImageResource(R.drawable.ic_image_nav_dot_sel);

    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
    }
}
