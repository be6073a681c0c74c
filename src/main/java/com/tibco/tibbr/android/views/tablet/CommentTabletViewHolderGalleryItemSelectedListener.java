/*
 * Marks the selected gallery image in the row of navigation dots held in holder.thumbnails.
 */
package com.tibco.tibbr.android.views.tablet;

import android.view.View;
import android.widget.AdapterView;

import com.tibco.tibbr.android.R;

/** Highlights the navigation dot of the selected image **/
public final class CommentTabletViewHolderGalleryItemSelectedListener implements AdapterView.OnItemSelectedListener
{
    final CommentTabletViewHolder holder;

    public CommentTabletViewHolderGalleryItemSelectedListener(CommentTabletViewHolder commentTabletViewHolder)
    {
        holder = commentTabletViewHolder;
    }

    public final void onItemSelected(AdapterView<?> adapterview, View view, int i, long l)
    {
        // Dots from 0 up to holder.selectedIndex (not included) are reset to the plain dot, then
        // dot i is set to the selected dot. For example, with selectedIndex 3 and i = 1, dots 0 to
        // 2 are reset and dot 1 is marked. i must be below thumbnails.length.
        for (int j = 0; j < holder.selectedIndex; j++)
        {
            holder.thumbnails[j].setImageResource(R.drawable.ic_image_nav_dot);
        }

        holder.thumbnails[i].setImageResource(R.drawable.ic_image_nav_dot_sel);
    }

    public final void onNothingSelected(AdapterView<?> adapterview)
    {
    }
}
