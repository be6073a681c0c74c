/*
 * Asks for confirmation before deleting a reply. A click builds an alert dialog with two buttons:
 * OK calls holder.deleteReply(false), and cancel only dismisses the dialog. Nothing is deleted
 * until the user picks OK.
 */
package com.tibco.tibbr.android.views.tablet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.tibco.tibbr.android.R;

/** Implementation to handle desired behavior when the delete button is clicked **/
public final class CommentTabletViewHolderDeleteClickListener implements View.OnClickListener
{
    final CommentTabletViewHolder holder;

    public CommentTabletViewHolderDeleteClickListener(CommentTabletViewHolder commentTabletViewHolder)
    {
        holder = commentTabletViewHolder;
    }

    public final void onClick(View view)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(holder.context);
        builder.setTitle(holder.context.getResources().getString(R.string.are_you_sure_to_delete_reply_message));
        // OK is set as the neutral button, and its listener is the only path from this dialog to
        // deleteReply.
        builder.setNeutralButton(holder.context.getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
           public final void onClick(DialogInterface dialoginterface, int i)
           {
               holder.deleteReply(false);
           }
       });
        builder.setNegativeButton(holder.context.getResources().getString(R.string.cancel_text_capital_button), new DialogInterface.OnClickListener() {
           public final void onClick(DialogInterface dialoginterface, int i)
           {
               dialoginterface.dismiss();
           }
       });
        // show() builds and displays the dialog right away. The delete itself runs later, from the
        // button listener, and only if the user chooses OK.
        builder.show();
    }
}
