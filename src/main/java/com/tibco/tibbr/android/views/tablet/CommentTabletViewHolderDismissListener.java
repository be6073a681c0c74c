/*
 * Dialog button listener that only dismisses its dialog; onClick does not read the stored holder.
 */
package com.tibco.tibbr.android.views.tablet;

import android.content.DialogInterface;

final class CommentTabletViewHolderDismissListener implements DialogInterface.OnClickListener
{
    final CommentTabletViewHolder holder;

    CommentTabletViewHolderDismissListener(CommentTabletViewHolder commenttabletviewholder)
    {
        holder = commenttabletviewholder;
    }

    public final void onClick(DialogInterface dialogInterface, int i)
    {
        dialogInterface.dismiss();
    }
}
