/*
 * Delegates a tap to TabletMessageViewHolder.showCommunityRedirectDialog, passing the holder, an
 * empty string and the communityUrl of the message captured at construction.
 */
package com.tibco.tibbr.android.views.tablet;

import android.view.View;

import com.tibco.tibbr.android.model.Message2;

public final class TabletMessageViewHolderCommunityDialogClickListener implements android.view.View.OnClickListener {

    final TabletMessageViewHolder holder;
    
    final Message2 message;
    
    public TabletMessageViewHolderCommunityDialogClickListener(TabletMessageViewHolder holder, Message2 message) {
        this.holder = holder;
        this.message = message;
    }
    
    @Override
    public final void onClick(View view) {

        TabletMessageViewHolder.showCommunityRedirectDialog(holder, "", message.communityUrl);
    }
}
