/*
 * Confirms before deleting a reply: each click builds and shows an alert dialog titled with the
 * delete question, whose OK button hands the holder to EventReplyViewHolder.deleteReply and whose
 * cancel button only dismisses the dialog. The dialog and all its texts are taken from
 * holder.context.
 */
package com.tibco.tibbr.android.apps.event;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.tibco.tibbr.android.R;

final class EventReplyViewHolderDeleteClickListener implements View.OnClickListener {
    final EventReplyViewHolder holder;

    EventReplyViewHolderDeleteClickListener(EventReplyViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.holder.context);
        builder.setTitle(this.holder.context.getResources().getString(R.string.are_you_sure_to_delete_reply_message));
        // Confirmation is on the neutral button, which calls deleteReply(holder, false).
        builder.setNeutralButton(this.holder.context.getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // The qualified this reaches the enclosing listener's holder from inside the
                // anonymous dialog listener.
                EventReplyViewHolder.deleteReply(EventReplyViewHolderDeleteClickListener.this.holder, false);
            }
        });
        builder.setNegativeButton(this.holder.context.getResources().getString(R.string.cancel_text_capital_button), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // Cancel closes the dialog without deleting anything.
                dialog.dismiss();
            }
        });
        builder.show();
    }
}
