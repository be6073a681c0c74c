package com.tibco.tibbr.android.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.tibco.tibbr.android.R;

/**
 * Custom implementation of the onClick listener
 * to ask for confirmation before deleting the reply.
 *
 */
public final class CommentViewHolderDeleteClickListener implements View.OnClickListener {

    /**
     * The outer view holder
     */
    final CommentViewHolder holder;

    /**
     * Used for binding this class
     * @param holder the outer view holder
     */
    public CommentViewHolderDeleteClickListener(CommentViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onClick(View v) {

        // Nothing is deleted until OK is pressed. Cancel, or the back key on this cancelable
        // dialog, only closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(holder.context);
        builder.setTitle(holder.context.getResources().getString(R.string.are_you_sure_to_delete_reply_message));
        // OK is placed as the neutral button, not the positive one, so it shows in that position.
        builder.setNeutralButton(holder.context.getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                holder.deleteComment(false);
            }
        });

        // Cancel only dismisses and leaves the reply untouched.
        builder.setNegativeButton(holder.context.getResources().getString(R.string.cancel_text_capital_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
