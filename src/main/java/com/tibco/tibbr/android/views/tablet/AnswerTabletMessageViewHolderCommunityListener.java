/*
 * Handles a dialog button of AnswerTabletMessageViewHolder by opening UICommunitiesRedirectScreen
 * from the holder's context. The guid and name given at construction go into the intent under the
 * extras "guid" and "name", and the dialog is then dismissed. The button index is not read.
 */
package com.tibco.tibbr.android.views.tablet;

import android.content.DialogInterface;
import android.content.Intent;

import com.tibco.tibbr.android.controllers.UICommunitiesRedirectScreen;

final class AnswerTabletMessageViewHolderCommunityListener implements DialogInterface.OnClickListener {
    final AnswerTabletMessageViewHolder holder;
    final String            guid;
    final String            name;
    
    AnswerTabletMessageViewHolderCommunityListener(final AnswerTabletMessageViewHolder answerTabletMessageViewHolder, final String guid, final String name) {
        this.holder = answerTabletMessageViewHolder;
        this.guid = guid;
        this.name = name;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        final Intent intent = new Intent(this.holder.context, UICommunitiesRedirectScreen.class);
        intent.putExtra("guid", this.guid);
        intent.putExtra("name", this.name);
        this.holder.context.startActivity(intent);
        dialogInterface.dismiss();
    }
}
