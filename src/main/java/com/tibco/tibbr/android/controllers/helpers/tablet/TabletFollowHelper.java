/*
 * Drives follow, subscribe, play, pause, invite and delete actions on tablet people, subject and
 * group walls. A screen calls bindPeopleWall or bindGroupWall to hand over its views and its
 * current action list. When a button is clicked, clickListener records action and opens a
 * confirmation dialog; that dialog's FollowConfirmListener builds requestUrl and calls
 * sendRequest. The ParamPutRequestTask reports back through onRequestFinished or onRequestFailed,
 * which edit actionList and post codes to handler, where all view changes happen. The fields
 * action, requestUrl, progressLayout and actionList are mutable state shared between this helper
 * and its listeners.
 */
package com.tibco.tibbr.android.controllers.helpers.tablet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.controllers.UIGroupScreen;
import com.tibco.tibbr.android.controllers.UIRecommendSubject;
import com.tibco.tibbr.android.controllers.UIUserWallScreen;
import com.tibco.tibbr.android.controllers.tablet.SubjectWallActivity;
import com.tibco.tibbr.android.controllers.tablet.UIGroupTabletScreen;
import com.tibco.tibbr.android.controllers.tablet.UIPeopleWallScreen;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.request.ParamPutRequestTask;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class TabletFollowHelper implements IRequestDelegate {
  /**
   * self always refers to this instance; the anonymous listener and handler pass it on to
   * FollowConfirmListener. userStore is built from the same context the helper was given.
   */
  public TabletFollowHelper(Context context) {
    this.context = context;
    this.self = this;
    this.userStore = new TibbrUtils(context);
  }

  /** The Constant MSG_UPDATE. */
  final int MSG_UPDATE = 1;

  /** The Constant MSG_ERROR. */
  final int MSG_ERROR = 3;
  
  /** The Constant MSG_FINISH. */
  final int MSG_FINISH = 2;

  /** The Constant MSG_FAILED. */
  final int MSG_FAILED = 4;
  
  /**
   * Handler message code for the certificate retry dialog. RetryListener compares against this
   * field, so it must differ from MSG_UPDATE, MSG_ERROR, MSG_FINISH and MSG_FAILED.
   */
  int CERT_ERROR_WHAT = 777;

  /** The dialog. */
  private Dialog dialog;

  private TibbrUtils userStore;
  
  /**
   * Written by FollowConfirmListener before each send. sendRequest reuses it unchanged, so a
   * certificate retry resends the same URL.
   */
  String requestUrl;
  
  /**
   * Holds the pending action name. It is set by clickListener, or restored from a failed request's
   * tag before a certificate retry. The handler clears it after a follow or unfollow update.
   */
  String action;
  
  /** The progress layout. */
  RelativeLayout progressLayout;
  
  /** The running server request. */
  ParamPutRequestTask serverRequest;
  
  /** The current context. */
  Context context;

  /**
   * clickListener tells buttons apart by calling equals against these fields. A null field never
   * equals a real view, so branches for buttons that were never bound simply never match.
   */
  private Button followButton,playPauseButton, inviteButton, hiddenButton, deleteButton, peopleFollowButton;

  private TextView actionsTextView;

  /**
   * Subject id used in subscribe, play, pause, delete and edit URLs, and passed to the recommend
   * screen on invite.
   */
  int subjectId;
  
  /**
   * Id of the user whose wall is shown. It is set by bindPeopleWall and used in people follow and
   * unfollow URLs.
   */
  int peopleId;
  
  /**
   * Compared with protected, private and broadcast to decide which actions a subscribe or
   * unsubscribe adds and which buttons the handler shows. It must be non-null whenever those
   * branches run.
   */
  private String subjectScope;
  
  /**
   * When true, a successful unsubscribe keeps invite in actionList whatever the subject's scope.
   */
  private boolean inviteAllowed;
  
  private ImageView lockIcon;
  
  /**
   * Shown with the waiting-for-approval text when a protected subject lists unsubscribe but
   * neither play nor pause.
   */
  private TextView approvalTextView;
  
  /**
   * When true, the handler works with followButton and first hides all subject wall buttons before
   * revealing the ones actionList allows.
   */
  private boolean useMainFollowButton;
  
  /**
   * Set by bindPeopleWall. It makes the handler restyle peopleFollowButton for follow and unfollow
   * states.
   */
  private boolean peopleWallMode;
  
  /**
   * Passed to the recommend screen along with subjectId when invite is clicked.
   */
  private int userId;
  
  /**
   * Set once a subject or group delete succeeds.
   */
  private boolean deleted;
  
  /**
   * Bound by bindPeopleWall. It is shown in place of the follow button while a follow request is
   * pending.
   */
  private TextView pendingStatusTextView;
  
  /**
   * After a successful people follow, true makes the list record pending instead of unfollow. It
   * also lets a follow state hide overlayLayout.
   */
  private boolean showOverlay;
  
  /** The available actions. */
  private ArrayList<String> actionList;

  /** The overlay layout. */
  private FrameLayout overlayLayout;

  //instance of own class 
  TabletFollowHelper self;
  
  
  
  /**
   * Set by bindGroupWall. It makes the handler update the group buttons and the followers count.
   */
  private boolean groupMode = false;
  /**
   * Raw group map. bindGroupWall calls toString on every key it reads, so each key must be present
   * and non-null.
   */
  private HashMap groupData;
  /**
   * Parsed from the map's groupId entry and used in the group follow, unfollow and delete URLs.
   */
  int groupId;
  private String groupName;
  private String groupDisplayName;
  private String groupDescription;
  private Boolean groupAllowChildren;
  private String groupScope;
  private String groupImageUrl;
  private String followersCount;
  private View groupDetailsView;
  /**
   * Its text must look like Followers(n); the handler parses n from between the parentheses.
   */
  private TextView followersTextView;

  /**
   * The group buttons are bound by bindGroupWall from the options view. The handler also toggles
   * follow and unfollow after updates.
   */
  private Button followGroupButton;

  private Button unfollowGroupButton;

  private Button playButton;

  private Button pauseButton;

  private Button deleteGroupButton;

  private Button privateNoticeButton= null;
  
  /**
   * Binds the needed online views
   * 
   * @param optionsList
   * @param peopleWallOptionsContainer
   * @param layout
   * @param peopleId
   * @param showOverlay
   */
  public final void bindPeopleWall(final ArrayList<String> optionsList, final View peopleWallOptionsContainer, 
      final FrameLayout layout, int peopleId, boolean showOverlay) {
    
    //initialize state variables
    this.actionList = optionsList;
    // actionList now refers to the caller's own list. onRequestFinished edits it in place and
    // hands it back to the screen, so the caller sees every change.
    this.peopleId = peopleId;
    self.peopleWallMode = true;
    
    // Both views must exist inside the container. findViewById returns null for a missing id, and
    // the setOnClickListener call below would then throw.
    peopleFollowButton = (Button)peopleWallOptionsContainer.findViewById(R.id.peopleUnfollowButton);
    pendingStatusTextView =(TextView)peopleWallOptionsContainer.findViewById(R.id.requestApprovalStatus);
    //linked with the main view variable
    this.overlayLayout = layout;
    // This helper only ever hides overlayLayout, never shows it, and only when showOverlay is true
    // or a pending state appears.
    this.showOverlay = showOverlay;

    
    //bind click listener
    peopleFollowButton.setOnClickListener(clickListener);
   
    // Entries are matched ignoring case. follow shows a blue Follow button, unfollow shows a gray
    // Following button, and pending hides the button behind the status text. Later entries
    // overwrite earlier ones. For example, [pending, follow] first hides the button, then makes it
    // visible again as Follow.
    if(actionList != null) {
      Iterator i = actionList.iterator();
      while(i.hasNext()){
        Object curr = i.next();
        if(curr.toString().toLowerCase().equals("follow")){
          peopleFollowButton.setVisibility(View.VISIBLE);
          peopleFollowButton.setText(context.getResources().getString(R.string.follow_button));
        peopleFollowButton.setCompoundDrawablesWithIntrinsicBounds(null, null, context.getResources().getDrawable(R.drawable.ic_follow_profile
            ), null);
        peopleFollowButton.setBackgroundColor(context.getResources().getColor(
            R.color.blue_public));
        peopleFollowButton.setTextColor(context.getResources().getColor(R.color.white));
              
        }else if(curr.toString().toLowerCase().equals("unfollow")){
          peopleFollowButton.setVisibility(View.VISIBLE);
        peopleFollowButton.setText(context
            .getResources().getString(R.string.following_button));
    peopleFollowButton
        .setCompoundDrawablesWithIntrinsicBounds(
            null,
            null,
            context.getResources().getDrawable(
                R.drawable.ic_following_tick_profile), null);
    peopleFollowButton.setBackgroundColor(context.getResources()
        .getColor(R.color.lightest_gray));
    peopleFollowButton.setTextColor(context.getResources().getColor(
        R.color.following_button_text_color));
      
          // following status
        }else if(curr.toString().toLowerCase().equals("pending")){
          pendingStatusTextView.setVisibility(View.VISIBLE);
          peopleFollowButton.setVisibility(View.GONE);

        }
        
      }
      
    }
    
  }
  
  
  
  
  /**
   * Binds the needed online views
   * 
   * @param optionsList
   * @param options
   * @param g
   */
  public final void bindGroupWall(final ArrayList<String> optionsList, final View options, 
      final HashMap g) {
    //initialize state variables
    this.actionList = optionsList;
    // actionList refers to the caller's list here just as in bindPeopleWall. Every value read
    // below comes from g.
    groupData = g;
    groupMode = true;
    
    playButton = (Button)options.findViewById(R.id.play);
    pauseButton = (Button)options.findViewById(R.id.pause);
    followGroupButton = (Button)options.findViewById(R.id.follow);
    unfollowGroupButton = (Button)options.findViewById(R.id.unfollow);
    deleteGroupButton = (Button)options.findViewById(R.id.delete);
    
    followersTextView =(TextView)options.findViewById(R.id.groupWallFollowersTextView);
    actionsTextView=(TextView)options.findViewById(R.id.actionstext);
    
    // Integer.parseInt throws NumberFormatException if the groupId text is not an integer. Any
    // absent key throws NullPointerException at toString.
    groupId  = Integer.parseInt(groupData.get("groupId").toString());
    groupName  =groupData.get("groupName").toString();
    groupDisplayName =groupData.get("groupDisplayName").toString();
    groupDescription =groupData.get("groupDescription").toString();
    // Boolean.valueOf gives true only for the text true, ignoring case; any other text gives
    // false.
    groupAllowChildren =  Boolean.valueOf(groupData.get("groupAllowChildren").toString());
    groupScope =groupData.get("groupScope").toString();
    groupImageUrl =groupData.get("groupImageUrl").toString();
    followersCount =groupData.get("followerscount").toString(); 
    
    // Every action button starts hidden, so only the actions present in the list are shown. This
    // also clears any visibility left over from an earlier bind.
    playButton.setVisibility(View.GONE);
    pauseButton.setVisibility(View.GONE);
    followGroupButton.setVisibility(View.GONE);
    unfollowGroupButton.setVisibility(View.GONE);
    deleteGroupButton.setVisibility(View.GONE);

    
    // play and pause get no click listener here, so from this view only follow, unfollow and
    // delete start a request.
    followGroupButton.setOnClickListener(clickListener);
    unfollowGroupButton.setOnClickListener(clickListener);
    deleteGroupButton.setOnClickListener(clickListener);
    if(groupDetailsView != null){
      groupDetailsView.setOnClickListener(clickListener);
    }

   
    
    // Unlike bindPeopleWall, this loop requires a non-null actionList. delete hides the follow
    // button and shows delete, but a follow entry later in the list shows follow again for a
    // non-private group. For example, [delete, follow] on a public group ends with both buttons
    // visible.
    Iterator i = actionList.iterator();
    while(i.hasNext()){
      Object curr = i.next();
      if(curr.toString().toLowerCase().equals("follow")){
        // contentEquals is case-sensitive, so only the exact scope text private counts as private.
        if(groupScope.contentEquals("private")) {
          if(privateNoticeButton != null){
            privateNoticeButton.setText(context.getString(R.string.this_is_a_private_subject_text));
            privateNoticeButton.setVisibility(View.VISIBLE);
          }
          followGroupButton.setVisibility(View.GONE);
        }else
        {
          followGroupButton.setVisibility(View.VISIBLE);
          if(privateNoticeButton != null){
            privateNoticeButton.setVisibility(View.GONE);
          }
          
        }
      }
      if(curr.toString().toLowerCase().equals("unfollow")){
        unfollowGroupButton.setVisibility(View.VISIBLE);
      }
        
      if(curr.toString().toLowerCase().equals("play")){
        playButton.setVisibility(View.VISIBLE);
      }
      if(curr.toString().toLowerCase().equals("pause")){
        pauseButton.setVisibility(View.VISIBLE);
      }       
      if(curr.toString().toLowerCase().equals("delete")){
        followGroupButton.setVisibility(View.GONE);
        deleteGroupButton.setVisibility(View.VISIBLE);
      }
    }
    
    
    // The approval notice is shown only when none of these six actions is listed. These contains
    // checks are case-sensitive, unlike the lowercased loop above.
    if(!actionList.contains("edit")
        && !actionList.contains("subscribe")
        && !actionList.contains("unsubscribe")
        && !actionList.contains("play")
        && !actionList.contains("pause")
         &&  !actionList.contains("broadcast") ){
      if(privateNoticeButton != null){
        privateNoticeButton.setText(context.getString(R.string.waiting_for_approval_text));
        privateNoticeButton.setVisibility(View.VISIBLE);
      }

    } else{

      if(privateNoticeButton != null){
        privateNoticeButton.setVisibility(View.GONE);
      }
    }
    
    // If no action button ended up visible, the actions heading is hidden as well.
    if(playButton.getVisibility() == View.GONE 
        && pauseButton.getVisibility() == View.GONE 
        && followGroupButton.getVisibility() == View.GONE 
        && unfollowGroupButton.getVisibility() == View.GONE 
        && deleteGroupButton.getVisibility() == View.GONE 
       ){
      actionsTextView.setVisibility(View.GONE);
    }

  }


  
  
  /**
   * Click listener.
   * 
   */
  private View.OnClickListener clickListener = new View.OnClickListener() {
  
    // Each branch records action before showing a confirmation dialog. The confirm button's
    // FollowConfirmListener reads action and the dialog title to build the URL; cancel does
    // nothing. The subject and people buttons choose between two actions from their current label
    // text, so those labels must match the string resources, ignoring case.
    @Override
    public void onClick(View v) {
      if(v.equals(followButton)){  
        if(followButton.getText().toString().equalsIgnoreCase(context.getString(R.string.follow_button))){
          action = "subscribe";
          new AlertDialog.Builder(context)
              .setTitle(context.getResources().getString(R.string.follow_title))
              .setMessage(context.getResources().getString(R.string.are_you_sure_text))
              .setPositiveButton(context.getResources().getString(R.string.confirm_button),
                  new FollowConfirmListener(self,context.getResources().getString(R.string.follow_title))).
                  setNegativeButton(context.getResources().getString(R.string.cancel_text_capital_button), null).show();
          if(self.dialog != null){
            dialog.dismiss();
          }
          
        }else {
          action = "unsubscribe";
          new AlertDialog.Builder(context)
              .setTitle(context.getResources().getString(R.string.unfollow_title))
              .setMessage(context.getResources().getString(R.string.are_you_sure_text))
              .setPositiveButton(context.getResources().getString(R.string.confirm_button), 
                  new FollowConfirmListener(self,context.getResources().getString(R.string.unfollow_title))).
                  setNegativeButton(context.getResources().getString(R.string.cancel_text_capital_button), null).show();
          if(self.dialog != null){
            dialog.dismiss();
          }
          
        }
      }
      
      else if(v.equals(self.followGroupButton)) {  
        action = "followGroup";
        new AlertDialog.Builder(context)
            .setTitle(context.getResources().getString(R.string.follow_title))
            .setMessage(context.getResources().getString(R.string.are_you_sure_text))
            .setPositiveButton(context.getResources().getString(R.string.confirm_button),
                new FollowConfirmListener(self,context.getResources().getString(R.string.follow_title))).
            setNegativeButton(context.getResources().getString(R.string.cancel_text_capital_button), null).show();
        if(self.dialog != null){
          dialog.dismiss();
        }
      }
      
     
      
      else if(v.equals(self.unfollowGroupButton )){
        action = "unfollowGroup";
        new AlertDialog.Builder(context)
            .setTitle(context.getResources().getString(R.string.unfollow_title))
            .setMessage(context.getResources().getString(R.string.are_you_sure_text))
            .setPositiveButton(context.getResources().getString(R.string.confirm_button), 
                new FollowConfirmListener(self,context.getResources().getString(R.string.unfollow_title))).
            setNegativeButton(context.getResources().getString(R.string.cancel_text_capital_button), null).show();
        if(self.dialog != null){
          dialog.dismiss();
        }
      }
      
      else if(v.equals(playPauseButton)){

        // A label reading play alerts means alerts are paused, so the click asks to play. Any
        // other label asks to pause.
        if(playPauseButton.getText().toString().equalsIgnoreCase(context.getString(R.string.play_alerts_button))){  
          action = "play";
          new AlertDialog.Builder(context).
              setTitle(context.getResources().getString(R.string.play_button)).setMessage(context.getResources().getString(R.string.are_you_sure_text)).
              setPositiveButton(context.getResources().getString(R.string.confirm_button),
                  new FollowConfirmListener(self,context.getResources().getString(R.string.play_button))).
              setNegativeButton(context.getResources().getString(R.string.cancel_text_capital_button), null).show();
                if(self.dialog != null){
                  dialog.dismiss();
                }
        }else{ 
          action = "pause";
          new AlertDialog.Builder(context).
            setTitle(context.getResources().getString(R.string.pause_button)).
            setMessage(context.getResources().getString(R.string.are_you_sure_text)).
            setPositiveButton(context.getResources().getString(R.string.confirm_button),
                new FollowConfirmListener(self,context.getResources().getString(R.string.pause_button))).
            setNegativeButton(context.getResources().getString(R.string.cancel_text_capital_button), null).show();
          if(self.dialog != null){
            dialog.dismiss();
          }
        }
      } 
      
      
      else if(v.equals(inviteButton)){ 
        
            // Invite needs no confirmation and sends no request; it opens the recommend screen
            // directly. FLAG_ACTIVITY_NEW_TASK allows starting an activity from a context that is
            // not an Activity.
            Intent intent = new Intent(context, UIRecommendSubject.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("userId", userId);
            intent.putExtra("subjectId", subjectId);
            
            context.startActivity(intent);
          
        
      } else if(v.equals(deleteButton)){

        
          // deleteSubject shares the delete title with deleteGroup, so FollowConfirmListener tells
          // the two apart by action.
          action = "deleteSubject";
          new AlertDialog.Builder(context)
              .setTitle(context.getResources().getString(R.string.delete_message_button))
              .setMessage(context.getResources().getString(R.string.are_you_sure_text))
              .setPositiveButton(context.getResources().getString(R.string.confirm_button),
                  new FollowConfirmListener(self,context.getResources().getString(R.string.delete_message_button))).
              setNegativeButton(context.getResources().getString(R.string.cancel_text_capital_button), null).show();
          if(self.dialog != null){
            dialog.dismiss();
          }

        
      } 
      else if (v.equals(peopleFollowButton) ){
        // Any label other than Follow, including Following, is treated as a request to unfollow.
        if(peopleFollowButton.getText().toString().equalsIgnoreCase(context.getString(R.string.follow_button))){  
          
          action = "follow";
          new AlertDialog.Builder(context)
              .setTitle(context.getResources().getString(R.string.follow_title))
              .setMessage(context.getResources().getString(R.string.are_you_sure_text))
              .setPositiveButton(context.getResources().getString(R.string.confirm_button), 
                  new FollowConfirmListener(self,context.getResources().getString(R.string.follow_title))).
              setNegativeButton(context.getResources().getString(R.string.cancel_text_capital_button), null).show();
                if(self.dialog != null){
                  dialog.dismiss();
                }

          
        }else{
         
          action = "unfollow";
          new AlertDialog.Builder(context)
              .setTitle(context.getResources().getString(R.string.unfollow_title))
              .setMessage(context.getResources().getString(R.string.are_you_sure_text))
              .setPositiveButton(context.getResources().getString(R.string.confirm_button), 
                  new FollowConfirmListener(self,context.getResources().getString(R.string.unfollow_title))).
              setNegativeButton(context.getResources().getString(R.string.cancel_text_capital_button), null).show();
                if(self.dialog != null){
                  dialog.dismiss();
                }

          
        }
        
      } else if(v.equals(self.deleteGroupButton)){
        
        // deleteGroup is the only action that sendRequest sends with the DELETE method.
        action = "deleteGroup";
        new AlertDialog.Builder(context)
            .setTitle(context.getResources().getString(R.string.delete_message_button))
            .setMessage(context.getResources().getString(R.string.are_you_sure_text))
            .setPositiveButton(context.getResources().getString(R.string.confirm_button),
                new FollowConfirmListener(self,context.getResources().getString(R.string.delete_message_button))).
            setNegativeButton(context.getResources().getString(R.string.cancel_text_capital_button), null).show();
        if(self.dialog != null){
          dialog.dismiss();
        }
        
      }
    }
  
  };

  /**
   * Sends the pending action to the server using the stored request url.
   */
  public void sendRequest(boolean useCache) {
    // A new task is created on every call, replacing serverRequest. The helper is passed both as
    // the constructor's second argument and as the delegate.
    serverRequest = new ParamPutRequestTask(self.context,self);
    // This is true only for a certificate retry from RetryListener; FollowConfirmListener passes
    // false.
    serverRequest.useCache = useCache;
    serverRequest.delegate = this;
    // Only group deletion overrides the method. Every other action, deleteSubject included, keeps
    // the task's default.
    if ("deleteGroup".equals(action)) {
      serverRequest.method = "DELETE";
    }
    // action is passed first and requestUrl second. The callbacks then branch on the finished
    // request's tag.
    serverRequest.execute(action,requestUrl);
  }



  @Override
  public void onRequestFailed(
      Object error,
      IURLRequest request) {
    // The error is cast to Exception, so any other type throws here. Failures whose message
    // contains "No peer certificate" raise the retry dialog; every other failure sends MSG_FAILED.
    if (error != null && request != null && request.getRequestTag() != null) {
      Exception e = (Exception) error;

      if (e != null && e.getMessage() != null) {
        //If certificate error message is returned from server, show the retry message. 
        if (e.getMessage().contains("No peer certificate")) {
          // action is restored from the tag, so RetryListener's sendRequest(true) resends the
          // failed action. requestUrl still holds the last URL that was built.
          action = request.getRequestTag();
          handler.sendEmptyMessage(CERT_ERROR_WHAT);
          return;
        }
      }
    }
    // Without a request the task has already told of the missing connection.
    handler.obtainMessage(MSG_FAILED, request).sendToTarget();
  }


  /**
   * Only status 200 or 201 changes anything. Any other status edits nothing and posts no message,
   * so the handler never runs for it.
   */
  @Override
  public void onRequestFinished(IURLRequest request) {
    // getStatusCode is called on the response directly, so the task must always attach one before
    // reporting completion.
    IResponse response = request.getResponse();

    // This single Message is sent at most once, because the delete send and the final update send
    // never happen for the same tag.
    Message msg = new Message();

    if (response.getStatusCode() == 200 || response.getStatusCode() == 201) {

      // A successful people follow with showOverlay records pending (awaiting approval) instead of
      // unfollow. For example, [follow, block] without the overlay becomes [block, unfollow].
      if (request.getRequestTag().equals("follow")) {
        actionList.remove("subscribe");
        actionList.remove("unsubscribe");
        actionList.remove("follow");
        if (showOverlay){
          actionList.add("pending");  
        }else {
          actionList.add("unfollow");
        }
      } else if (request.getRequestTag().equals("unfollow")) {
        // Unfollow replaces the whole list with just follow, which also drops entries such as
        // block.
        actionList.clear();
        actionList.add("follow");
        
      } else if (request.getRequestTag().equals("block")) {
        actionList.remove("block");
        actionList.add("unblock");
        
      }else if (request.getRequestTag().equals("unblock")) {
        actionList.remove("unblock");
        actionList.add("block");
        
      } else if (request.getRequestTag().equals("subscribe")) {
        // For any scope other than protected, the full member set is added; a protected subject
        // only gains unsubscribe. For example, [subscribe] on a public subject becomes
        // [unsubscribe, pause, msg_create, msg_reply, invite].
        actionList.remove("subscribe");    
        if(!subjectScope.contentEquals("protected")){
          actionList.add("unsubscribe");
          actionList.add("pause");
          actionList.add("msg_create");
          actionList.add("msg_reply");   
          actionList.add("invite");   
        }else if(subjectScope.contentEquals("protected")){
          actionList.add("unsubscribe");
        }

      } else if (request.getRequestTag().equals("unsubscribe")) {
        // Unsubscribe resets the list to subscribe, plus invite when inviteAllowed is true or the
        // scope is neither protected nor broadcast. For example, a protected subject with
        // inviteAllowed false ends with just [subscribe].
        actionList.clear(); 
        actionList.add("subscribe");
        if(inviteAllowed)
        {
          
          actionList.add("invite");
          
        }else if(!subjectScope.contentEquals("protected")&& !subjectScope.contentEquals("broadcast")){
          actionList.add("invite");         
        }
        
      } else if (request.getRequestTag().equals("play")) {
        // Play restores the posting actions. Pause only swaps back to play and leaves msg_create
        // and msg_reply in the list.
        actionList.remove("play");
        actionList.add("pause");
        actionList.add("msg_create");
        actionList.add("msg_reply");
      
      } else if (request.getRequestTag().equals("pause") ) {
        actionList.remove("pause");
        actionList.add("play");
      } else if (request.getRequestTag().equals("deleteGroup")
          || request.getRequestTag().equals("deleteSubject") ) {
        
        // Deletes clear the list, mark the helper deleted and send MSG_ERROR, which closes a
        // subject wall. The MSG_UPDATE send at the end is skipped for both delete tags.
        actionList.clear();
        deleted = true;
        msg.what = MSG_ERROR;
        handler.sendMessage(msg);
      } else if (request.getRequestTag().equals("edit") ) {
        
       
      } else if (request.getRequestTag().equals("followGroup")) {
        // Group follow and unfollow swap the plain follow and unfollow entries that bindGroupWall
        // and the handler read.
        actionList.remove("follow");    
        actionList.add("unfollow");
        
      } else if (request.getRequestTag().equals("unfollowGroup")) {
        actionList.remove("unfollow");    
        actionList.add("follow");
        
      } 
      
      String event = request.getRequestTag();
      if (event.equals("follow")
          || event.equals("unfollow")
          || event.equals("block")
          || event.equals("unblock")) {

      }else if (event.equals("subscribe")) {

        AppSettings.getInstance();
        new HashMap<String, Object>();
      }else if (event.equals("unsubscribe")) {

        AppSettings.getInstance();
        new HashMap<String, Object>();
      } else if (event.equals("play")) {

        AppSettings.getInstance();
        new HashMap<String, Object>();
      } else if (event.equals("pause")) {

        AppSettings.getInstance();
        new HashMap<String, Object>();
      } else if (event.equals("deleteSubject")) {

        AppSettings.getInstance();
        new HashMap<String, Object>();
      } else if (event.equals("edit")) {

        
      } else if (event.equals("followGroup")) {

        AppSettings.getInstance();
        new HashMap<String, Object>();
      }else if (event.equals("unfollowGroup")) {

        AppSettings.getInstance();
        new HashMap<String, Object>();
      }else if (event.equals("deleteSubject")) {

        AppSettings.getInstance();
        new HashMap<String, Object>();
      }else if (event.equals("deleteGroup")) {

        AppSettings.getInstance();
        new HashMap<String, Object>();
      }
      
      // Every other successful tag, including edit and tags with no branch above, triggers a full
      // refresh of the buttons.
      if(!request.getRequestTag().equals("deleteGroup") && !request.getRequestTag().equals("deleteSubject")){
        msg.what = MSG_UPDATE;
        handler.sendMessage(msg);
      }
    }
  }

  /** The handler. */
  private Handler handler = new Handler() {
    // Built with the no-argument Handler constructor, it runs on the looper of the thread that
    // created the helper. The request callbacks post here rather than touching views themselves.
    @Override
    public void handleMessage(Message msg) {

      // MSG_UPDATE redraws the buttons from actionList. Each contains check is independent, so
      // several can apply in turn, and later checks overwrite a shared button's state.
      if (msg.what == MSG_UPDATE) {
        if (progressLayout != null) {
          progressLayout.setVisibility(View.GONE);
        }

        // In this mode all four subject wall buttons are hidden first, so the checks below reveal
        // only the allowed ones. They must all be bound whenever this flag is true.
        if(useMainFollowButton){
          playPauseButton.setVisibility(View.GONE);
          followButton.setVisibility(View.GONE);
          inviteButton.setVisibility(View.GONE);
          hiddenButton.setVisibility(View.GONE);

        }
        // follow in the list means the user does not follow yet, so each mode shows its Follow
        // state.
        if (self.actionList.contains("follow")) {
          if(useMainFollowButton){
            followButton.setVisibility(View.VISIBLE);
            followButton.setText(
                context.getString(R.string.follow_button));
            
          }else if(peopleWallMode ){
            peopleFollowButton.setText(
                context.getResources().getString(R.string.follow_button));
            peopleFollowButton
                .setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    null,
                    context.getResources().getDrawable(
                        R.drawable.ic_follow_profile), null);
            peopleFollowButton.setBackgroundColor(context.getResources()
                .getColor(R.color.blue_public));
            peopleFollowButton.setTextColor(context.getResources().getColor(R.color.white));
            if(showOverlay ){
              if(overlayLayout != null){
                overlayLayout.setVisibility(View.GONE);
              }
            }
          }else if(groupMode ){
            // After a group unfollow the list holds follow, so the count drops by one; for
            // example, Followers(12) becomes Followers(11). The text must contain both parentheses
            // with an integer between them, or substring or parseInt throws.
            followGroupButton.setVisibility(View.VISIBLE);
            unfollowGroupButton.setVisibility(View.GONE);
            String t = followersTextView.getText().toString();
            String countString = t.substring(t.indexOf("(") + 1,t.indexOf(")"));
            followersTextView.setText("Followers(" + ((Integer.parseInt(countString)-1)) + ")");
          }
        }

        // unfollow in the list means the user now follows, so each mode shows its following state.
        if (self.actionList.contains("unfollow")) {
          if(useMainFollowButton){
            followButton.setVisibility(View.VISIBLE);
            followButton.setText(
                context.getString(R.string.unfollow_button));
            
            
          }else if(peopleWallMode ){
            peopleFollowButton.setText(context
                .getResources().getString(R.string.following_button));
        peopleFollowButton
            .setCompoundDrawablesWithIntrinsicBounds(
                null,
                null,
                context.getResources().getDrawable(
                    R.drawable.ic_following_tick_profile), null);
        peopleFollowButton.setBackgroundColor(context.getResources()
            .getColor(R.color.lightest_gray));
        peopleFollowButton.setTextColor(context.getResources().getColor(
            R.color.following_button_text_color));
          }if(groupMode ){
            // This group check is a separate if rather than part of the else chain, so it runs
            // even when another mode matched. For example, Followers(11) becomes Followers(12).
            unfollowGroupButton.setVisibility(View.VISIBLE);
            followGroupButton.setVisibility(View.GONE);
            String t = followersTextView.getText().toString();
            String countString = t.substring(t.indexOf("(") + 1,t.indexOf(")"));
            followersTextView.setText("Followers(" + ((Integer.parseInt(countString)+1)) + ")");
          }
          
        }//endif follow

       
        // Only the subject delete button is shown again here. The group delete button's visibility
        // is set only by bindGroupWall.
        if (self.actionList.contains("delete")) {

          if (deleteButton != null)
            deleteButton.setVisibility(View.VISIBLE);
        }
        
        if (self.actionList.contains("block")) {
         
        }//endif block
        
        if (self.actionList.contains("unblock")) {
       
        }//endif un block
        
        // play and pause both drive playPauseButton, so when both are listed the pause check below
        // wins.
        if (self.actionList.contains("play") && playPauseButton != null) {
          playPauseButton.setVisibility(View.VISIBLE);
          playPauseButton.setText(
              context.getString(R.string.play_alerts_button));
          
        }
     
        
        if (self.actionList.contains("pause") && playPauseButton != null) {
          // This check hides the button for a protected subject. The unsubscribe check below can
          // show it again when pause is listed.
          if(subjectScope.contentEquals("protected")){
            playPauseButton.setVisibility(View.GONE);
            
          }else {
            playPauseButton.setVisibility(View.VISIBLE);
            playPauseButton.setText(
                context.getString(R.string.pause_alerts_button));
            
          }
          
        }
        if (self.actionList.contains("followGroup")) {
          
          followGroupButton.setVisibility(View.VISIBLE);
        }
        if (self.actionList.contains("unfollowGroup")) {
          
          unfollowGroupButton.setVisibility(View.VISIBLE);
        }
       
        if (self.toString().toLowerCase().equals("invite")) {
          
          inviteButton.setVisibility(View.VISIBLE);
        }
        // On a subject wall, private hides both the follow button and the lock icon, while
        // protected and any other scope show Follow. On other screens, private and protected hide
        // the button and any other scope shows it.
        if (self.actionList.contains("subscribe")) {
          
          if ((self.context instanceof SubjectWallActivity)){
            if(subjectScope.contentEquals("private") || subjectScope.contentEquals("protected") ){
              if(subjectScope.contentEquals("protected")){
                lockIcon.setVisibility(View.GONE);
                followButton.setVisibility(View.VISIBLE);
                followButton.setText(context.getString(R.string.follow_button));
              
              }else{
                lockIcon.setVisibility(View.GONE);
                followButton.setVisibility(View.GONE);
                }             
            }else {  
              
              followButton.setVisibility(View.VISIBLE);
              followButton.setText(context.getString(R.string.follow_button));
            } 
          }else{
            if(subjectScope.contentEquals("private") || subjectScope.contentEquals("protected") ){
              followButton.setVisibility(View.GONE);
            }else followButton.setVisibility(View.VISIBLE);
          }
        
        }
        // For a protected subject on a subject wall, play shows Unfollow, and pause shows Unfollow
        // plus Pause. If neither is listed, the join is still awaiting approval and both the
        // button and the approval text say so. On other screens nothing changes here.
        if (self.actionList.contains("unsubscribe")) {
          if ((self.context instanceof SubjectWallActivity)) {
            
            if(subjectScope.contentEquals("protected") ){
              if(self.actionList.contains("play")){
                followButton.setVisibility(View.VISIBLE);
                followButton.setText(context.getString(R.string.unfollow_button)); 
              
              } else if(self.actionList.contains("pause")){
                followButton.setVisibility(View.VISIBLE);
                playPauseButton.setVisibility(View.VISIBLE);
                followButton.setText(context.getString(R.string.unfollow_button)); 
                playPauseButton.setText(context.getString(R.string.pause_alerts_button)); 
               
              }else {
                followButton.setText(context.getString(R.string.waiting_for_approval_text)); 
                approvalTextView.setVisibility(View.VISIBLE);
                approvalTextView.setText(context.getResources().getString(R.string.waiting_for_approval_text));
                approvalTextView.setTextColor(context.getResources().getColor(R.color.black_text));
                
              } 
              
            }else if(subjectScope.contentEquals("private")){
              followButton.setVisibility(View.VISIBLE);
              followButton.setText(context.getString(R.string.unfollow_button));
              lockIcon.setVisibility(View.GONE);
              
            }else{
              followButton.setVisibility(View.VISIBLE);
              followButton.setText(context.getString(R.string.unfollow_button));
              
            }
          } else {
            if(subjectScope.contentEquals("protected")){
              
            }else if(subjectScope.contentEquals("protected")){
             
            }
          }
        }//endif subscribe
        
        // pending comes from a people follow with showOverlay set. The status text replaces the
        // follow button, and the overlay is hidden.
        if (self.actionList.contains("pending")) {
       
          pendingStatusTextView.setVisibility(View.VISIBLE);
          if(overlayLayout != null){
          overlayLayout.setVisibility(View.GONE);
          }
          peopleFollowButton.setVisibility(View.GONE);
          
        }
        
        if (self.actionList.contains("invite")) {
          inviteButton.setVisibility(View.VISIBLE);
        }

        
        // Finally the hosting screen receives the updated list. People and user walls get it only
        // for follow or unfollow, subject walls only for subscribe or unsubscribe, and group
        // screens on every update. The order of the instanceof checks decides which one applies.
        if(self.context instanceof UIPeopleWallScreen){
          
          
          // action is null until a click or a certificate failure sets it, and again after a
          // follow or unfollow update clears it, so it is checked before use.
          if(action!=null){
            if (action.equalsIgnoreCase("follow")
                ||action.equalsIgnoreCase("unfollow")){
              ( (UIPeopleWallScreen) self.context).updateFollowState(self.actionList);
            }
            
          }
        }else if((self.context instanceof SubjectWallActivity)){
         

          if(action!=null){
            if (action.equalsIgnoreCase("unsubscribe")
               || action.equalsIgnoreCase("subscribe")) {

              ((SubjectWallActivity) self.context).handleSubscribeState(self.actionList);
            }
          }
        
        
      }
        else if((self.context instanceof UIGroupTabletScreen)){
          
          ((UIGroupTabletScreen) self.context).updateFollowers(self.actionList);
          
        }
        else if(self.context instanceof UIUserWallScreen){
         
          if(action!=null){
            if (action.equalsIgnoreCase("follow")
                || action.equalsIgnoreCase("unfollow")) {

              ((UIUserWallScreen) self.context).setSelectedFiles(self.actionList);
            }}
          
        }
        
      }else if (msg.what == MSG_ERROR) {

        // In this class MSG_ERROR is sent only after a successful delete. A subject wall then
        // finishes and broadcasts a refresh so the subject list reloads; other screens only lose
        // the progress layout.
        if (progressLayout != null) {
          progressLayout.setVisibility(View.GONE);
          
        } 

        if ((self.context instanceof SubjectWallActivity)) {  
  
          ((SubjectWallActivity) self.context).finish();
          Intent i = new Intent();
          i.setAction("com.tibco.tibbr.android.REFRESHSUBJECTSLIST");
          context.sendBroadcast(i);  

        }
      }else if (msg.what == MSG_FAILED) {

        if (progressLayout != null) {
          progressLayout.setVisibility(View.GONE);
        }
        // msg.obj holds the request that onRequestFailed passed along, and the error toast appears
        // only when it is non-null.
        if (msg.obj != null) {
          Toast.makeText(context, context.getString(R.string.error_message_error_text), Toast.LENGTH_SHORT).show();
        }
      }else if (msg.what == CERT_ERROR_WHAT){
        // setCancelable(false) keeps back presses and outside touches from closing the dialog. Yes
        // passes this same code to RetryListener, so its equality check passes and the request is
        // resent; No logs out through CertCancelListener.
        int what = CERT_ERROR_WHAT;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setTitle(context.getString(R.string.server_certificate_error_dialog_title));
        builder.setMessage(context.getString(R.string.server_certificate_error_dialog_message));
        builder.setPositiveButton(context.getString(R.string.yes_button),
            new RetryListener(TabletFollowHelper.this, what));
        builder.setNegativeButton(context.getString(R.string.no_text_button),
            new CertCancelListener(TabletFollowHelper.this));
        builder.show();
      }
   
      // This runs only for update messages. A people follow or unfollow adjusts the stored following
      // count by one and broadcasts the change. Clearing action afterwards keeps the next message
      // from counting it again.
      if (msg.what == MSG_UPDATE && action != null && action.equalsIgnoreCase("follow")) {
        AppSettings.setFollowingCount(AppSettings.getFollowingCount()+1);
        Intent intent = new Intent("com.tibco.tibbr.android.FOLLOW");
        intent.putExtra("selfUserId", -1);
        context.sendBroadcast(intent);
        action= null;
      }
      // The follow block above clears action, so at most one of these two count adjustments runs
      // for a given message.
      if (msg.what == MSG_UPDATE && action != null && action.equalsIgnoreCase("unfollow")) {
        AppSettings.setFollowingCount(AppSettings.getFollowingCount()-1);
        Intent intent = new Intent("com.tibco.tibbr.android.UNFOLLOW");
        intent.putExtra("selfUserId", -1);
        context.sendBroadcast(intent);
        action= null;
      
      }
      
    }
  
  
  };


  


}
