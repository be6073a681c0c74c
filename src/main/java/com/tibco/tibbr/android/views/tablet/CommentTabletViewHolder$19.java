package com.tibco.tibbr.android.views.tablet;

import android.content.DialogInterface;

final class CommentTabletViewHolder$19 implements DialogInterface.OnClickListener
{
    final CommentTabletViewHolder holder;

    CommentTabletViewHolder$19(CommentTabletViewHolder commenttabletviewholder)
    {
        holder = commenttabletviewholder;
    }

    /**
     * This button only closes the dialog and takes no other action.
     */
    public final void onClick(DialogInterface dialogInterface, int i)
    {
        dialogInterface.dismiss();
    }
}
