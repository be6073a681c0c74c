package com.tibco.tibbr.android.views.tablet;

import android.content.DialogInterface;
import android.content.Intent;

import com.tibco.tibbr.android.controllers.UICommunitiesRedirectScreen;

final class AnswerTabletMessageViewHolder$14 implements DialogInterface.OnClickListener {
    final /* synthetic */ AnswerTabletMessageViewHolder this$0;
    final /* synthetic */ String            val$guid;
    final /* synthetic */ String            val$name;
    
    AnswerTabletMessageViewHolder$14(final AnswerTabletMessageViewHolder answerTabletMessageViewHolder, final String val$guid, final String val$name) {
        this.this$0 = answerTabletMessageViewHolder;
        this.val$guid = val$guid;
        this.val$name = val$name;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        // Builds the intent from the holder's context, so the screen is launched from whatever
        // context the holder was created with.
        final Intent intent = new Intent(this.this$0.context, UICommunitiesRedirectScreen.class);
        // The receiving screen must read these same "guid" and "name" extra keys.
        intent.putExtra("guid", this.val$guid);
        intent.putExtra("name", this.val$name);
        this.this$0.context.startActivity(intent);
        // Dismisses only after startActivity returns; if the launch throws, the dialog stays open.
        dialogInterface.dismiss();
    }
}
