/*
 * Handles a reply's reply button according to the kind of screen holder.context is. On a
 * UIReplyScreen it selects this message, marks a reply as pending and shows the reply box in
 * place. On a UIScreenSingleReply it opens the post loading screen for that screen's parentId as a
 * reply and finishes the current screen. Any other context ignores the click.
 */
package com.tibco.tibbr.android.apps.event;

import android.content.Intent;
import android.view.View;

import com.tibco.tibbr.android.controllers.UINotificationPostLoadingScreen;
import com.tibco.tibbr.android.controllers.UIReplyScreen;
import com.tibco.tibbr.android.controllers.UIScreenSingleReply;
import com.tibco.tibbr.android.model.Message2;

final class EventReplyViewHolderReplyClickListener implements View.OnClickListener {
    final EventReplyViewHolder holder;
    final Message2 message;

    EventReplyViewHolderReplyClickListener(EventReplyViewHolder holder, Message2 message) {
        this.holder = holder;
        this.message = message;
    }

    @Override
    public final void onClick(View view) {
        if (this.holder.context instanceof UIReplyScreen) {
            ((UIReplyScreen) this.holder.context).setSelectedMessage(this.message);
            ((UIReplyScreen) this.holder.context).pendingReplyOpen = true;
            ((UIReplyScreen) this.holder.context).showReplyBox(true);
            return;
        }
        if (this.holder.context instanceof UIScreenSingleReply) {
            Intent intent = new Intent(this.holder.context, UINotificationPostLoadingScreen.class);
            intent.putExtra("Id", ((UIScreenSingleReply) this.holder.context).parentId);
            intent.putExtra("screen", "com.tibco.tibbr.android.TABLETREPLYTOREPLYSCREEN");
            intent.putExtra("isReply", true);
            // The loading screen is started before finish() closes the single-reply screen, which
            // is still the context used to launch it.
            this.holder.context.startActivity(intent);
            ((UIScreenSingleReply) this.holder.context).finish();
        }
    }
}
