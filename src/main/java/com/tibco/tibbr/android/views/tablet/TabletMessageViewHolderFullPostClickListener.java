/*
 * Opens the message detail screen for a tapped post. The holder's static messageCache is cleared
 * and then holds only this message, keyed by its id; the id and embeddedMessage's
 * embeddedMessageId go into the extras, and the screen is started for a result with request code
 * 11 from holder.context, which must be an Activity for the cast to succeed.
 */
package com.tibco.tibbr.android.views.tablet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.tibco.tibbr.android.controllers.tablet.UIMessageDetailScreen;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.utilities.AppSettings;

import java.util.HashMap;

public final class TabletMessageViewHolderFullPostClickListener implements View.OnClickListener {

    final TabletMessageViewHolder holder;
    
    final Message2 message;
    
    final Message2 embeddedMessage;
    
    public TabletMessageViewHolderFullPostClickListener(TabletMessageViewHolder holer, Message2 message, Message2 embeddedMessage) {
        this.holder = holer;
        this.message = message;
        this.embeddedMessage = embeddedMessage;
    }
    
    @Override
    public final void onClick(View view) {

        // With a null message the tap does nothing.
        if (message != null) {
            // Clearing first leaves exactly one cached entry after each tap.
            TabletMessageViewHolder.messageCache.clear();
            TabletMessageViewHolder.messageCache.put(message.id, message);
            Intent intent = new Intent(holder.context,
                    UIMessageDetailScreen.class);
            Bundle extras = new Bundle();

            extras.putInt("position", 1);
            extras.putInt("messageId", message.id);
            extras.putBoolean("isReplyClick", false);
            extras.putString("screen", "MESSAGEVIEWHOLDER");
            // embeddedMessage is dereferenced here, so it must be non-null whenever message is.
            extras.putInt("embedded_message_id", embeddedMessage.embeddedMessageId);
            intent.putExtras(extras);
            
            ((Activity)holder.context).startActivityForResult(intent, 11);

            // analytics parameters for the opened thread
            final HashMap<String, String> parameterMap = new HashMap<String, String>();
            // parent_id holds the logged-in user's id as a string, not the message id.
            parameterMap.put("parent_id",
                    String.valueOf(AppSettings.getLoggedInUserId()));
            AppSettings.getInstance();
        }
    }
}
