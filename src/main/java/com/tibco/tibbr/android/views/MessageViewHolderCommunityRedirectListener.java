package com.tibco.tibbr.android.views;

import android.content.DialogInterface;
import android.content.Intent;

import com.tibco.tibbr.android.controllers.UICommunitiesRedirectScreen;

/**
 * The Class MessageViewHolderCommunityRedirectListener.
 *
 *<p><b>Description:</b></p>
 *
 * <p>Opens the communities redirect screen for the given guid and name.</p>
 */
final class MessageViewHolderCommunityRedirectListener implements DialogInterface.OnClickListener {

    /** The holder. */
    final MessageViewHolder holder;

    /** The guid. */
    final String guid;

    /** The name. */
    final String name;

    /**
     * Instantiates a new message view holder community redirect listener.
     *
     * @param holder the holder
     * @param guid the guid
     * @param name the name
     */
    MessageViewHolderCommunityRedirectListener(MessageViewHolder holder, String guid, String name) {
        this.holder = holder;
        this.guid = guid;
        this.name = name;
    }

    /* (non-Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public final void onClick(DialogInterface dialog,
                        int which) {
        // The target screen receives the values under the keys "guid" and "name". The dialog is
        // dismissed only after the activity has been started.
        Intent addIntent = new Intent(holder.context, UICommunitiesRedirectScreen.class);
        addIntent.putExtra("guid", guid);
        addIntent.putExtra("name", name);
        holder.context.startActivity(addIntent);
        dialog.dismiss();
    }
}
