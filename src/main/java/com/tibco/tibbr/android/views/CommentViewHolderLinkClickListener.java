/*
 * Opens the app screen that matches a clicked link. The URL is tested against prefixes built from
 * the configured scheme and domain, for messages, subjects, users and groups, in both the
 * "/tibbr/#!/" and "/m/#/" forms. The id is cut from the URL and passed as an extra to the
 * matching activity. Subject, user and group ids are parsed as integers, and a URL that matches no
 * prefix opens nothing.
 */
package com.tibco.tibbr.android.views;

import android.content.Intent;
import android.view.View;

import com.tibco.tibbr.android.controllers.UIGroupScreen;
import com.tibco.tibbr.android.controllers.UINotificationPostLoadingScreen;
import com.tibco.tibbr.android.controllers.UISubjectWallScreen;
import com.tibco.tibbr.android.controllers.UIUserWallScreenPager;
import com.tibco.tibbr.android.model.Link;
import com.tibco.tibbr.android.utilities.AppSettings;

/**
 * Custom implementation of the onClick listener
 * to move from the message detail screen to the other activities
 * based on the URL satisfied with our Logic.
 *
 */
public final class CommentViewHolderLinkClickListener implements View.OnClickListener {

    /**
     * The outer view holder
     */
    final CommentViewHolder holder;

    /**
     * the clicked link
     */
    final Link link;

    /**
     * Used for binding this class
     * @param holder the outer view holder
     * @param link which contains details about the URL
     */
    public CommentViewHolderLinkClickListener(CommentViewHolder holder, Link link) {
        this.holder = holder;
        this.link = link;
    }

    @Override
    public final void onClick(View v) {
        // Each branch sets this id; if no prefix matches, it stays unused and no activity starts.
        String id = "";

        // Catches the NumberFormatException from the Integer.parseInt calls below, so a link whose
        // last segment is not a number opens no screen.
        try {
        // Message ids are kept as strings, so this branch never reaches the catch below.
        if (link.url.toString().contains(AppSettings.getUrlScheme()+AppSettings.getDomainName()+ "/tibbr/#!/messages/")
                || link.url.toString().contains(AppSettings.getUrlScheme()+AppSettings.getDomainName()+"/m/#/message-id/")) {

            // Takes everything after the last slash, so ".../tibbr/#!/messages/123" gives "123".
            id = link.url.trim().toString().substring(link.url.toString().lastIndexOf("/") + 1, link.url.toString().trim().length());

            Intent intent = new Intent(holder.context, UINotificationPostLoadingScreen.class);
            intent.putExtra("Id", id);
            intent.putExtra("isReply", false);
            holder.context.startActivity(intent);

        } else if (link.url.toString().contains(AppSettings.getUrlScheme()+AppSettings.getDomainName()+"/tibbr/#!/subjects/")) {

            id = link.url.trim().toString().substring(link.url.trim().toString().lastIndexOf("/") + 1, link.url.trim().toString().length());
            Intent intent = new Intent(holder.context,UISubjectWallScreen.class);
            // Integer.parseInt("abc") would throw here, and the catch below ends the click without
            // starting the screen.
            intent.putExtra("subjectId", Integer.parseInt(id));
            holder.context.startActivity(intent);

        } else if (link.url.toString().contains(AppSettings.getUrlScheme()+AppSettings.getDomainName()+"/m/#/subjects/")) {


            id = link.url.trim().toString().substring(link.url.trim().toString().lastIndexOf("/") + 1, link.url.trim().toString().length());

            Intent intent = new Intent(holder.context,UISubjectWallScreen.class);
            intent.putExtra("subjectId", Integer.parseInt(id));
            holder.context.startActivity(intent);
        } else if (link.url.toString().contains(AppSettings.getUrlScheme()+AppSettings.getDomainName()+"/m/#/users/")) {

            if(link.url.toString().contains("/profile")){
                // Profile links end in "/profile", so the id sits between "/users/" (seven
                // characters, hence the +7) and the last slash: ".../m/#/users/57/profile" gives
                // "57".
                id = link.url.toString().substring(link.url.toString().indexOf("/users/")+7,link.url.toString().lastIndexOf("/"));
            }
            else{
                // Links without "/profile" carry the user id as their last segment:
                // ".../m/#/users/57" gives "57".
                id = link.url.toString().substring(link.url.toString().lastIndexOf("/") + 1,link.url.toString().length());
            }
            Intent intent = new Intent(holder.context,UIUserWallScreenPager.class);
            intent.putExtra("userId", Integer.parseInt(id));
            holder.context.startActivity(intent);
        } else if (link.url.toString().contains(AppSettings.getUrlScheme()+AppSettings.getDomainName()+"/tibbr/#!/users/")) {

            if(link.url.toString().contains("/profile")){
                // Same cut as the mobile form: ".../tibbr/#!/users/8/profile" gives "8".
                id = link.url.toString().substring(link.url.toString().indexOf("/users/")+7,link.url.toString().lastIndexOf("/"));
            }
            else{
                id = link.url.toString().substring(link.url.toString().lastIndexOf("/") + 1,link.url.toString().length());
            }
            Intent intent = new Intent(holder.context,UIUserWallScreenPager.class);
            intent.putExtra("userId", Integer.parseInt(id));
            holder.context.startActivity(intent);
        } else if (link.url.toString().contains(AppSettings.getUrlScheme()+AppSettings.getDomainName()+"/m/#/groups/")) {

            // Group links carry the id as the last segment: ".../m/#/groups/12" gives 12 after
            // parsing.
            id = link.url.toString().substring(link.url.toString().lastIndexOf("/") + 1,link.url.toString().length());
            Intent intent = new Intent(holder.context,UIGroupScreen.class);
            intent.putExtra("groupId", Integer.parseInt(id));
            holder.context.startActivity(intent);

        } else if (link.url.toString().contains(AppSettings.getUrlScheme()+AppSettings.getDomainName()+"/tibbr/#!/groups/")) {

            id = link.url.toString().substring(link.url.toString().lastIndexOf("/") + 1,link.url.toString().length());
            Intent intent = new Intent(holder.context,UIGroupScreen.class);
            intent.putExtra("groupId", Integer.parseInt(id));
            holder.context.startActivity(intent);
        }
        } catch (NumberFormatException e) {
            // A link whose id is not numeric is ignored.
        }
    }
}
