/*
 * Routes a click on a link in a reply to a matching in-app screen by testing the link's URL for
 * paths under AppSettings.getDomainName(). Message links open the post loading screen with the
 * trailing id as a string. Subject, user and group links, in both the "/tibbr/#!/" and "/m/#/"
 * forms, open their wall or group screen with the id parsed as an int. A URL that matches none of
 * these patterns does nothing.
 */
package com.tibco.tibbr.android.apps.event;

import android.content.Intent;
import android.view.View;

import com.tibco.tibbr.android.controllers.UIGroupScreen;
import com.tibco.tibbr.android.controllers.UINotificationPostLoadingScreen;
import com.tibco.tibbr.android.controllers.UISubjectWallScreen;
import com.tibco.tibbr.android.controllers.UIUserWallScreenPager;
import com.tibco.tibbr.android.model.Link;
import com.tibco.tibbr.android.utilities.AppSettings;

final class EventReplyViewHolderLinkClickListener implements View.OnClickListener {
    final EventReplyViewHolder holder;
    final Link link;

    EventReplyViewHolderLinkClickListener(EventReplyViewHolder holder, Link link) {
        this.holder = holder;
        this.link = link;
    }

    @Override
    public final void onClick(View view) {
        Intent intent;
        // Message links in either form skip the parsing branch and go to the else branch; the
        // domain prefix is rebuilt for every test, so a changed domain name takes effect on the
        // next click.
        if (!this.link.url.toString().contains(new StringBuilder().append(AppSettings.getDomainName()).append("/tibbr/#!/messages/").toString()) && !this.link.url.toString().contains(new StringBuilder().append(AppSettings.getDomainName()).append("/m/#/message-id/").toString())) {
            // For example, a subject link ending in "/subjects/" yields an empty id, parseInt
            // throws and no screen opens.
            try {
            if (this.link.url.toString().contains(new StringBuilder().append(AppSettings.getDomainName()).append("/tibbr/#!/subjects/").toString())) {
                // The id is everything after the last slash of the trimmed URL, e.g.
                // ".../tibbr/#!/subjects/57" gives "57" and subjectId 57.
                String id2 = this.link.url.trim().toString().substring(this.link.url.trim().toString().lastIndexOf("/") + 1, this.link.url.trim().toString().length());
                intent = new Intent(this.holder.context, UISubjectWallScreen.class);
                intent.putExtra("subjectId", Integer.parseInt(id2));
                this.holder.context.startActivity(intent);
            } else if (this.link.url.toString().contains(new StringBuilder().append(AppSettings.getDomainName()).append("/m/#/subjects/").toString())) {
                String id3 = this.link.url.trim().toString().substring(this.link.url.trim().toString().lastIndexOf("/") + 1, this.link.url.trim().toString().length());
                Intent intent2 = new Intent(this.holder.context, UISubjectWallScreen.class);
                intent2.putExtra("subjectId", Integer.parseInt(id3));
                this.holder.context.startActivity(intent2);
            } else if (this.link.url.toString().contains(new StringBuilder().append(AppSettings.getDomainName()).append("/m/#/users/").toString())) {
                // A URL containing "/profile" takes the text between "/users/" (7 characters,
                // hence + 7) and the last slash, e.g. ".../m/#/users/42/profile" gives "42";
                // otherwise the text after the last slash is used.
                String id4 = this.link.url.toString().contains("/profile") ? this.link.url.toString().substring(this.link.url.toString().indexOf("/users/") + 7, this.link.url.toString().lastIndexOf("/")) : this.link.url.toString().substring(this.link.url.toString().lastIndexOf("/") + 1, this.link.url.toString().length());
                Intent intent3 = new Intent(this.holder.context, UIUserWallScreenPager.class);
                intent3.putExtra("userId", Integer.parseInt(id4));
                this.holder.context.startActivity(intent3);
            } else if (this.link.url.toString().contains(new StringBuilder().append(AppSettings.getDomainName()).append("/tibbr/#!/users/").toString())) {
                String id5 = this.link.url.toString().contains("/profile") ? this.link.url.toString().substring(this.link.url.toString().indexOf("/users/") + 7, this.link.url.toString().lastIndexOf("/")) : this.link.url.toString().substring(this.link.url.toString().lastIndexOf("/") + 1, this.link.url.toString().length());
                Intent intent4 = new Intent(this.holder.context, UIUserWallScreenPager.class);
                intent4.putExtra("userId", Integer.parseInt(id5));
                this.holder.context.startActivity(intent4);
            } else if (this.link.url.toString().contains(new StringBuilder().append(AppSettings.getDomainName()).append("/m/#/groups/").toString())) {
                // Group links use the same after-last-slash rule, e.g. ".../m/#/groups/9" gives
                // groupId 9.
                String id6 = this.link.url.toString().substring(this.link.url.toString().lastIndexOf("/") + 1, this.link.url.toString().length());
                Intent intent5 = new Intent(this.holder.context, UIGroupScreen.class);
                intent5.putExtra("groupId", Integer.parseInt(id6));
                this.holder.context.startActivity(intent5);
            } else if (this.link.url.toString().contains(new StringBuilder().append(AppSettings.getDomainName()).append("/tibbr/#!/groups/").toString())) {
                String id7 = this.link.url.toString().substring(this.link.url.toString().lastIndexOf("/") + 1, this.link.url.toString().length());
                Intent intent6 = new Intent(this.holder.context, UIGroupScreen.class);
                intent6.putExtra("groupId", Integer.parseInt(id7));
                this.holder.context.startActivity(intent6);
            }
            } catch (NumberFormatException e) {
                // A link whose id is not numeric is ignored.
            }
        } else {
            // The trailing id is sent unparsed as the "Id" string with isReply false, so a
            // non-numeric id still opens the loading screen.
            String id8 = this.link.url.trim().toString().substring(this.link.url.toString().lastIndexOf("/") + 1, this.link.url.toString().trim().length());
            intent = new Intent(this.holder.context, UINotificationPostLoadingScreen.class);
            intent.putExtra("Id", id8);
            intent.putExtra("isReply", false);
            this.holder.context.startActivity(intent);
        }
    }
}
