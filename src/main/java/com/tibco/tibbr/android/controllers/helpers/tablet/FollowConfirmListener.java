/*
 * Runs when the user confirms one of TabletFollowHelper's confirmation dialogs and turns that
 * choice into a server request. It first takes the loading container and loading text from the
 * hosting screen. It then picks a URL by matching both the dialog title it was built with and the
 * helper's current action, and writes it into helper.requestUrl. Finally it shows the progress
 * layout and calls sendRequest(false). The helper's action, subjectId, peopleId and groupId must
 * already be set when the dialog is confirmed, because this listener reads them but never sets
 * them.
 */
package com.tibco.tibbr.android.controllers.helpers.tablet;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.controllers.UIAboutPeopleScreen;
import com.tibco.tibbr.android.controllers.UIUserWallScreen;
import com.tibco.tibbr.android.controllers.tablet.SubjectWallActivity;
import com.tibco.tibbr.android.controllers.tablet.UIPeopleWallScreen;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

/**
 * Confirm listener used in the options popup for title section options
 */
final class FollowConfirmListener implements DialogInterface.OnClickListener {
  
  /** The title. */
  private final String title;

  /** The message view. */
  private TextView messageView;
  
  /**
   * This is the shared helper whose context, ids, action and request fields this listener reads
   * and writes. The helper later reads back requestUrl and progressLayout.
   */
  TabletFollowHelper helper = null;
  
  /**
   * Instantiates a new ok listener.
   * 
   * @param helper
   *          the owning helper
   * @param title
   *          the title
   */
  FollowConfirmListener(final TabletFollowHelper helper, String title) {
    this.helper = helper;
    this.title = title;
  }

  @Override
  public final void onClick(
      final DialogInterface dialog,
      final int which) {
    
    //find the correct text view to use
    if (helper.context instanceof SubjectWallActivity) {
      helper.progressLayout = ((SubjectWallActivity) helper.context).loadingContainer;
      messageView = ((SubjectWallActivity) helper.context).loadingText;
      
    } else if (helper.context instanceof UIPeopleWallScreen) {
      helper.progressLayout = ((UIPeopleWallScreen) helper.context).loadingContainer;
      messageView = ((UIPeopleWallScreen) helper.context).loadingText;
     
    } else if (helper.context instanceof UIUserWallScreen) {
      helper.progressLayout = ((UIUserWallScreen) helper.context).loadingContainer;
      messageView = ((UIUserWallScreen) helper.context).loadingText;
      
    } else if (helper.context instanceof UIAboutPeopleScreen) {
      helper.progressLayout = ((UIAboutPeopleScreen) helper.context).loadingContainer;
      messageView = ((UIAboutPeopleScreen) helper.context).loadingText;
      
    } 
    
    //change the loading text
    if (messageView != null) {
      // The waiting text is set before the URL is chosen so that the delete-subject branch below
      // can overwrite it with its own deleting text.
      messageView.setText(helper.context.getResources().getString(R.string.please_wait_text));
    }
    
    //build the request url for the confirmed action
    if (title.equals(
        helper.context.getResources().getString(R.string.follow_title)) 
        && helper.action.equalsIgnoreCase("subscribe")){
      
      // Each branch needs both the title and the action to match. For example, the follow title
      // with action subscribe gives a subject subscribe URL. The same title with follow uses
      // peopleId instead, and with followGroup it uses groupId. If no pair matches, requestUrl
      // keeps its earlier value.
      helper.requestUrl = TibbrUtils.buildFullUrl(ApiUrls.buildSubscribeUrl(AppSettings.getLoggedInUserId(), helper.subjectId));
    }else if(title.equals(helper.context.getResources().getString(R.string.unfollow_title)) && helper.action.equalsIgnoreCase("unsubscribe")){
      
      helper.requestUrl = TibbrUtils.buildFullUrl(ApiUrls.buildUnsubscribeUrl(AppSettings.getLoggedInUserId(), helper.subjectId));
                
    }else if (title.equals(
        helper.context.getResources().getString(R.string.play_button)) && helper.action.equalsIgnoreCase("play")){
      helper.requestUrl = TibbrUtils.buildFullUrl(ApiUrls.buildPlayUrl(AppSettings.getLoggedInUserId(), helper.subjectId));
      
    }else if (title.equals(helper.context.getResources().getString(
        R.string.pause_button))&& helper.action.equalsIgnoreCase("pause")) {
      
      helper.requestUrl = TibbrUtils.buildFullUrl(ApiUrls.buildPauseUrl(AppSettings.getLoggedInUserId(), helper.subjectId));
            
    }else if (title.equals(helper.context.getResources().getString(R.string.delete_message_button)) && helper.action.equalsIgnoreCase("deleteSubject")) {
      
      helper.requestUrl = TibbrUtils.buildFullUrl(ApiUrls.buildDeleteSubjectUrl(AppSettings.getLoggedInUserId(), helper.subjectId));
      if (messageView != null) {
        messageView.setText(helper.context.getResources().getString(R.string.deleting_message));
      }
      
    }else if (title.equals("Edit") && helper.action.equalsIgnoreCase("edit")) {
      
      // This branch matches the literal title Edit rather than a resource string, and it builds
      // the subject URL without a user id.
      helper.requestUrl = TibbrUtils.buildFullUrl(ApiUrls.buildSubjectUrl(helper.subjectId));
    
    }else if (title.equals(helper.context.getResources().getString(R.string.unfollow_title)) && helper.action.equalsIgnoreCase("unfollow")){
      
      // People follow and unfollow are keyed by peopleId rather than subjectId. The group actions
      // below use groupId and pass no user id.
      helper.requestUrl = TibbrUtils.buildFullUrl(ApiUrls.buildUnfollowUrl(AppSettings.getLoggedInUserId(), helper.peopleId));

    } else if (title.equals(helper.context.getResources().getString(R.string.follow_title)) && helper.action.equalsIgnoreCase("follow")){
      
      helper.requestUrl = TibbrUtils.buildFullUrl(ApiUrls.buildFollowUrl(AppSettings.getLoggedInUserId(), helper.peopleId));

    }  else if (title.equals(helper.context.getResources().getString(R.string.follow_title)) && helper.action.equalsIgnoreCase("followGroup")){
      
      helper.requestUrl = TibbrUtils.buildFullUrl(ApiUrls.buildGroupFollowUrl(helper.groupId));
      
    }else  if (title.equals(helper.context.getResources().getString(R.string.unfollow_title)) 
        && helper.action.equalsIgnoreCase("unfollowGroup")){
      
      helper.requestUrl = TibbrUtils.buildFullUrl(ApiUrls.buildGroupUnfollowUrl(helper.groupId));
      
    }else if(title.equals(helper.context.getResources().getString(R.string.delete_message_button)) 
        && helper.action.equalsIgnoreCase("deleteGroup")){
      
      // Group deletion reuses the plain group URL; sendRequest switches the HTTP method to DELETE
      // when action is deleteGroup.
      helper.requestUrl = TibbrUtils.buildFullUrl(ApiUrls.buildGroupUrl(helper.groupId));
      
    }
    
   
   // bringToFront lifts the loading overlay above its sibling views before it is made visible.
   if(helper.progressLayout != null) {
     helper.progressLayout.bringToFront();
     helper.progressLayout.setVisibility(View.VISIBLE);
    }
  
   // Passing false turns the request task's cache flag off for this first attempt. A certificate
   // retry from RetryListener resends the same URL with true.
   helper.sendRequest(false);
 }

}
