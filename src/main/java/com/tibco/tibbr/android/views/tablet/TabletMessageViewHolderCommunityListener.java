/*
 * Dialog click handler that opens UICommunitiesRedirectScreen with the guid and name captured at
 * construction as the "guid" and "name" extras, then closes the dialog.
 */
package com.tibco.tibbr.android.views.tablet;

import android.content.DialogInterface;
import android.content.Intent;

import com.tibco.tibbr.android.controllers.UICommunitiesRedirectScreen;

final class TabletMessageViewHolderCommunityListener implements DialogInterface.OnClickListener {

    final TabletMessageViewHolder holder;
    
    final String guid;
    
    final String name;
    
    TabletMessageViewHolderCommunityListener(final TabletMessageViewHolder hol, final String guid,
            final String name) {
        this.holder = hol;
        this.guid = guid;
        this.name = name;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int item) {

        Intent radioIntent = new Intent(holder.context, UICommunitiesRedirectScreen.class);
        radioIntent.putExtra("guid", guid);
        radioIntent.putExtra("name", name);
        // The activity is launched from the holder's context before dismissing, and the item index
        // is ignored, so any choice that triggers this listener leads to the same screen.
        holder.context.startActivity(radioIntent);
        dialog.dismiss();
    }
}
