/*
 * Drives the follow/unfollow, subscribe/unsubscribe, play/pause, block/unblock, invite, edit and
 * delete controls on a person, subject or group wall. A screen first calls one of the bind
 * methods. It stores the server's action list and the wall's details, looks up the buttons, shows
 * only those the list allows, and routes every click to one shared listener. A click records
 * pendingAction and opens a confirmation dialog. Confirming picks the request URL from the dialog
 * title and pendingAction, shows the hosting screen's loading overlay, and calls sendRequest,
 * which runs a ParamPutRequestTask with this object as its delegate. The delegate callbacks
 * rewrite the shared actions list to the new state and post messages to uiHandler, which redraws
 * buttons, adjusts follower counts, tells the hosting screen, or closes the wall after a delete.
 */
package com.tibco.tibbr.android.controllers.helpers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.controllers.UICreateSubject;
import com.tibco.tibbr.android.controllers.UIGroupScreen;
import com.tibco.tibbr.android.controllers.UISubjectWallScreen;
import com.tibco.tibbr.android.controllers.UIUserWallScreen;
import com.tibco.tibbr.android.controllers.tablet.SubjectWallActivity;
import com.tibco.tibbr.android.request.ParamPutRequestTask;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Helper to add functionality to specific actions for follow/unfollow, 
 * subscribe/unsubscribe, delete, play, pause actions on the wall screen
 */
public final class WallActionHelper implements IRequestDelegate
{
	/**
	 * Set to this in the constructor. The anonymous listener, dialog and handler classes reach the
	 * outer fields through it.
	 */
	final WallActionHelper wallController;

	/**
	 * the list delegate passed in by the calling screen
	 */
    private IListDelegate   listDelegate;
	/**
	 * isSubjectWall and isGroupWall are set by the matching bind method and are not cleared, so
	 * they choose branches in every later refresh. isDeleted is set once a delete succeeds.
	 */
	private boolean isSubjectWall = false;
	private boolean isGroupWall = false;
	private boolean isDeleted = false;
	/**
	 * Action names the server allows on the bound person, subject or group. The bind methods set
	 * it, onRequestFinished edits it after each success, the click listener and handler read it,
	 * and the handler passes the same list object to the hosting screen.
	 */
	private ArrayList<String> actions;
	/**
	 * Target person for the follow, unfollow, block and unblock URLs. bindPersonBlock sets it, and
	 * it stays -1 until then.
	 */
	int userId = -1;
	/**
	 * Parsed from the subject details in bindSubjectWall. It is used in the subscribe, play,
	 * pause, delete and edit URLs.
	 */
	int subjectId = -1;
    private TextView ownerHeaderBar;
    private TextView headerTitle = null;
    private String subjectName = null;
    private String subjectDisplayName = null;
    private String subjectDescription = null;
    private boolean subjectAllowChildren = false;
    /**
     * Scope string of the subject. It is compared with "private", "protected" and "broadcast" to
     * decide button visibility and which actions a subscribe or unsubscribe adds.
     */
    private String subjectScope = null;
    private String subjectImageUrl = null;
    private View playButton;
    private View pauseButton;
    private Button deleteSubjectButton;
    private Button editSubjectButton;
    private Button blockButton;
    private View subscribeButton;
    private View unsubscribeButton;
    private Button unsubscribeActionButton;
    private TextView followerCountView;
    private TextView subjectFollowersCount;
    private TextView groupFollowersCount;
    private boolean hideFollowButtons = false;
    /**
     * When true, a successful "follow" adds "pending" to actions instead of "unfollow".
     */
    private boolean pendingApproval = false;
    
    /**
     * Task of the latest request. Each sendRequest replaces it with a new ParamPutRequestTask.
     */
    ParamPutRequestTask activeRequest;
    private View groupFollowButton;
    private View groupUnfollowButton;
    /**
     * Copied from bindSubjectWall. After an unsubscribe it keeps "invite" in the action list
     * whatever the scope.
     */
    private boolean allowInvite;
    private Button inviteButton;
    
    /**
     * Raw details maps passed to the bind methods. Values are read with toString, so each expected
     * key must be present.
     */
    private HashMap groupParams;
    private HashMap subjectParams;
    
    private View headerView;
	private Dialog dialog;
	private SlidingDrawer actionDrawer = null;
    final Context context;
    /**
     * Fixed at -1 by the constructor.
     */
    private final int invalidId;
    private TextView waitingForApprovalText;
    private Button followButton;
    private Button unfollowButton;
    private TextView pendingText;
    private FrameLayout pendingLayout;
    private View groupDeleteButton;
    /**
     * Taken from the hosting screen when an action is confirmed. It is shown before the request
     * and hidden on no network, on refresh and on failure. It keeps its last value if the context
     * is none of the known screen types.
     */
    RelativeLayout loadingOverlay = null;
    Button retryButton = null;
    
    
    /**
     * tibbr utility class for creating urls and logout 
     */
    TibbrUtils urlBuilder;
    
    /**
     * Url of the request to be sent for the pending action
     */
    protected String requestUrl;
    
    /**
     * handler message to refresh the action buttons on the wall
     */
    final int refreshMessage = 1;
    
    /**
     * handler message id that is not handled
     */
    final int idleMessage   = 2;
    
    /**
     * handler message to close the wall after a delete
     */
    final int finishMessage = 3;
    
    /**
     * handler message to ask about a server certificate error
     */
    int certErrorMessage    = 234;
    
    /**
     * handler message to hide the overlay and tell the user after any other failure
     */
    final int failedMessage = 4;
    
    /**
     * the action on subject/ group that is being confirmed or sent
     */
    String pendingAction = null;
    
    /**
     * Constructor for initializing resources
     * 
     * @param context 
     * context of the screen
     * @param listControllerDelegate 
     * list delegate of the calling screen
     * 
     */
    public WallActionHelper(Context context, IListDelegate listControllerDelegate)
    {
        // Keeps the context for dialogs, toasts, resources, screen casts and the request task. The
        // helper binds no views until a bind method is called.
        this.context        = context;
        this.invalidId      = -1;
        this.wallController = this;
        this.listDelegate   = listControllerDelegate;
        // Also used to log the user out when a certificate error is declined.
        this.urlBuilder     = new TibbrUtils(context);
    }
    
    /**
     * Checks whether the user has none of the actions of a member on this subject/ group
     * 
     * @return true if the action list is missing or holds none of those actions
     */
    private boolean isWaitingForApproval(){
    	
    	// A missing action list counts as waiting, so the waiting-for-approval notice path is
    	// taken.
    	if (actions == null){
    		return true;
    	}
    	else if ((!actions.contains("edit"))
    		 && (!actions.contains("subscribe"))
    		 && (!actions.contains("unsubscribe"))
    		 && (!actions.contains("play")) 
    		 && (!actions.contains("pause")) 
    		 && (!actions.contains("broadcast"))){
	
    		// For example, ["invite", "delete"] gives true, while ["subscribe"] gives false
    		// because it holds a member action.
    		return true;
    	}	
    	else{
    		return false;
    	}
    }
    /**
     * Hides the action buttons of the subject wall
     */
    private void hideActionButtons()
    {
		// Needs bindSubjectWall to have found these views first. Only the delete button is
		// null-checked here.
		playButton    .setVisibility(View.GONE);
		pauseButton   .setVisibility(View.GONE);
		subscribeButton.setVisibility(View.GONE);
		unsubscribeButton.setVisibility(View.GONE);
		inviteButton.setVisibility(View.GONE);
		
		if(deleteSubjectButton != null) {
			deleteSubjectButton.setVisibility(View.GONE);
		}

    }
	
    /**
     * Binds the header and drawer controls of a subject wall and their actions
     * 
     * @param actionsList actions available on the subject
     * @param headerView header of the wall
     * @param slidingDrawer drawer holding the action buttons
     * @param headerHashMap subject details
     * @param allowInviteIn whether invites stay allowed after unsubscribing
     */
    public final void bindSubjectWall(ArrayList<String> actionsList,
    		final View headerView, 
    		SlidingDrawer slidingDrawer,
    		HashMap headerHashMap,
    		boolean allowInviteIn){
    	
    	// The action list and details map are kept by reference. Later request results change this
    	// same list.
    	actions = actionsList;
    	this.subjectParams = headerHashMap;
    	isSubjectWall = true;
    	this.actionDrawer    = slidingDrawer;
    	allowInvite = allowInviteIn;
    	// The drawer holds invite, play, pause, delete and edit. The header holds follow,
    	// unfollow, the owner bar and the follower count.
    	inviteButton = (Button) actionDrawer.findViewById(R.id.inviteButtom);
		playButton    = (Button) actionDrawer.findViewById(R.id.playAction);
		pauseButton   = (Button) actionDrawer.findViewById(R.id.pauseAction);
		deleteSubjectButton = (Button) actionDrawer.findViewById(R.id.deleteAction);
		editSubjectButton = (Button) actionDrawer.findViewById(R.id.editAction);
		subscribeButton = (Button) headerView.findViewById(R.id.follow);
		waitingForApprovalText = (TextView) headerView.findViewById(R.id.waitingforapprovalTextView);
		unsubscribeButton = (Button) headerView.findViewById(R.id.unfollow);
		ownerHeaderBar    = (TextView) headerView.findViewById(R.id.ownerHeaderBar);
		subjectFollowersCount    = (TextView) headerView.findViewById(R.id.followersCount);
		

		// Set the owner tag; a subject without an owner user has no userId and gets none
		if (subjectParams.get("userId") != null)
		ownerHeaderBar.setTag(subjectParams.get("userId").toString());

		// A missing key throws NullPointerException on toString. A non-numeric id throws
		// NumberFormatException.
		subjectId = Integer.parseInt(subjectParams.get("subjectId").toString());
		
		subjectName = subjectParams.get("subjectName").toString();
		subjectDisplayName = subjectParams.get("subjectDisplayName").toString();
		subjectDescription = subjectParams.get("subjectDescription").toString();
		// Boolean.valueOf yields true only for the text "true", in any case. Anything else gives
		// false.
		subjectAllowChildren = Boolean.valueOf(subjectParams.get("subjectAllowChildren").toString());
		subjectScope = subjectParams.get("subjectScope").toString();
		// These details are kept for later requests. The subject model for editing is read from
		// subjectParams again at click time.
		subjectImageUrl = subjectParams.get("subjectImageUrl").toString();

    	// Everything starts hidden, so after the loop only buttons named in actions are visible.
    	hideActionButtons();
		// All buttons share one listener, which tells them apart by comparing the clicked view
		// with these fields.
		playButton    .setOnClickListener(actionClickListener);
		pauseButton   .setOnClickListener(actionClickListener);
		subscribeButton.setOnClickListener(actionClickListener);
		unsubscribeButton.setOnClickListener(actionClickListener);
		
		if (this.headerView != null) {
			this.headerView.setOnClickListener(actionClickListener);
		}
		
		if (deleteSubjectButton != null) {
			deleteSubjectButton.setOnClickListener(actionClickListener);
		}
		if (editSubjectButton != null) {
			editSubjectButton.setOnClickListener(actionClickListener);
		}
		
	    // Names are lower-cased before comparing, so "Subscribe" and "subscribe" both match. Each
	    // action shows its own button independently.
	    if(actions!=null) 
	    {
	    	for(Object action : actions)
	    	{
		    	if (action.toString().toLowerCase().equals("subscribe") ) {
		    		
		    		// A private subject keeps subscribe hidden even when the server allows it. Any
		    		// privacy notice then says the subject is private.
		    		if ( subjectScope.contentEquals("private") ) {
		    			
		    			if (privacyNotice != null) {
		    				privacyNotice.setText(context.getString(R.string.this_is_a_private_subject_text));
		    				privacyNotice.setVisibility(View.VISIBLE);
		    			}

		    			subscribeButton.setVisibility(View.GONE);
		    		}
		    		else {
		    			subscribeButton.setVisibility(View.VISIBLE);
		    			if (privacyNotice != null) {
		    				privacyNotice.setVisibility(View.GONE);
		    			}
		    		}	
		    	}
		    	if (action.toString().toLowerCase().equals("unsubscribe")) unsubscribeButton.setVisibility(View.VISIBLE);
		    	if (action.toString().toLowerCase().equals("play")) playButton.setVisibility(View.VISIBLE);
		    	if (action.toString().toLowerCase().equals("pause")) pauseButton.setVisibility(View.VISIBLE);
		    	if (action.toString().toLowerCase().equals("delete") && deleteSubjectButton != null) deleteSubjectButton.setVisibility(View.VISIBLE);
		    	if (action.toString().toLowerCase().equals("invite")) inviteButton.setVisibility(View.VISIBLE);
		    	if (action.toString().toLowerCase().equals("edit") && editSubjectButton != null) editSubjectButton.setVisibility(View.VISIBLE);
	    	}
	    }	

	    // Runs after the loop. It can replace the private-subject text with the
	    // waiting-for-approval text when no member action is listed.
	    if (isWaitingForApproval()) {

	    	if (privacyNotice != null) {
		    	privacyNotice.setText(context.getString(R.string.waiting_for_approval_text));
		    	privacyNotice.setVisibility(View.VISIBLE);
	    	}
	    } 
	    else {
	    	if (privacyNotice != null) {
		    	privacyNotice.setVisibility(View.GONE);
	    	}
	    }
	

	    if (inviteButton.getVisibility() == View.GONE 
	    		&& subscribeButton.getVisibility() == View.GONE
	    		&& (deleteSubjectButton == null || deleteSubjectButton.getVisibility() == View.GONE)
	    		&& pauseButton.getVisibility() == View.GONE
	    		&& playButton.getVisibility() == View.GONE) {
	    	unsubscribeButton.getVisibility();
	    }

    }
    /**
     * Binds the header controls of a group wall and their actions
     * 
     * @param actionsList actions available on the group
     * @param headerView header of the wall
     * @param headerHashMap group details
     */
    public final void bindGroupWall(ArrayList<String> actionsList,
    		final View headerView, 
    		HashMap headerHashMap){
    	
    	// Same pattern as bindSubjectWall but with the group's header buttons. There is no drawer,
    	// and no invite or edit button.
    	actions = actionsList;
    	groupParams = headerHashMap;
    	isGroupWall = true;
		playButton    = (Button) headerView.findViewById(R.id.play);
		pauseButton   = (Button) headerView.findViewById(R.id.pause);
		groupFollowButton = (Button) headerView.findViewById(R.id.follow);
		groupUnfollowButton = (Button) headerView.findViewById(R.id.unfollow);
		groupDeleteButton = (Button) headerView.findViewById(R.id.delete);
		groupFollowersCount = (TextView) headerView.findViewById(R.id.followersCount);
		

		// A missing key or non-numeric groupId throws here, before any button is hidden or wired.
		groupId = Integer.parseInt(groupParams.get("groupId").toString());
		
		groupName = groupParams.get("groupName").toString();
		groupDisplayName = groupParams.get("groupDisplayName").toString();
		groupDescription = groupParams.get("groupDescription").toString();
		groupAllowChildren = Boolean.valueOf(groupParams.get("groupAllowChildren").toString());
		groupScope = groupParams.get("groupScope").toString();
		groupImageUrl = groupParams.get("groupImageUrl").toString();

		// All group buttons start hidden. Follow, unfollow, play, pause and delete can be shown
		// again by the loop below.
		playButton    .setVisibility(View.GONE);
		pauseButton   .setVisibility(View.GONE);
		groupFollowButton.setVisibility(View.GONE);
		groupUnfollowButton.setVisibility(View.GONE);
		groupDeleteButton.setVisibility(View.GONE);

		// The follow, unfollow and delete clicks map to followGroup, unfollowGroup and deleteGroup
		// in the listener. Play and pause are not wired here.
		groupFollowButton.setOnClickListener(actionClickListener);
		groupUnfollowButton.setOnClickListener(actionClickListener);
		groupDeleteButton.setOnClickListener(actionClickListener);
		
		if (this.headerView != null) {
			this.headerView.setOnClickListener(actionClickListener);
		}
		
	    	// Unlike bindSubjectWall, there is no null check, so actionsList must not be null.
	    	for(Object action : actions)
	    	{
		    	if (action.toString().toLowerCase().equals("follow") ) {

		    		// As on subjects, a private group keeps its follow button hidden even when
		    		// "follow" is allowed.
		    		if ( groupScope.contentEquals("private") ) {
		    			
		    			if (privacyNotice != null) {
		    				privacyNotice.setText(context.getString(R.string.this_is_a_private_subject_text));
		    				privacyNotice.setVisibility(View.VISIBLE);
		    			}

		    			groupFollowButton.setVisibility(View.GONE);
		    		}
		    		else {
		    			groupFollowButton.setVisibility(View.VISIBLE);
		    			if (privacyNotice != null) {
		    				privacyNotice.setVisibility(View.GONE);
		    			}
		    		}	
		    	}
		    	if (action.toString().toLowerCase().equals("unfollow")) groupUnfollowButton.setVisibility(View.VISIBLE);
		    	if (action.toString().toLowerCase().equals("play")) playButton.setVisibility(View.VISIBLE);
		    	if (action.toString().toLowerCase().equals("pause")) pauseButton.setVisibility(View.VISIBLE);
		    	if (action.toString().toLowerCase().equals("delete")) groupDeleteButton.setVisibility(View.VISIBLE);
	    	}
	    

	    if (isWaitingForApproval()) {

	    	if (privacyNotice != null) {
		    	privacyNotice.setText(context.getString(R.string.waiting_for_approval_text));
		    	privacyNotice.setVisibility(View.VISIBLE);
	    	}
	    } 
	    else {
	    	if (privacyNotice != null) {
		    	privacyNotice.setVisibility(View.GONE);
	    	}
	    }
	
    }
    
    /**
     * Binds the block/unblock button of a person's header to the block or unblock that the
     * person's actions offer
     * 
     * @param personId the person shown
     * @param personActions actions available on the person
     * @param button the header's block/unblock button
     */
    public final void bindPersonBlock(int personId, ArrayList<String> personActions, Button button) {
    	// Replaces actions with a fresh list that holds only the block and unblock entries. The
    	// click listener and the refresh read it to choose the label and action.
    	userId = personId;
    	actions = new ArrayList<String>();
    	blockButton = button;
    	blockButton.setVisibility(View.GONE);
    	// The button starts hidden and appears if either entry exists. If both are present, the
    	// later one in the list sets the label.
    	for (String action : personActions) {
    		if (action.equals("block") || action.equals("unblock")) {
    			actions.add(action);
    			blockButton.setVisibility(View.VISIBLE);
    			blockButton.setText(context.getString(action.equals("block") ? R.string.phoneA_block_button : R.string.phoneA_unblock_button));
    		}
    	}
    	blockButton.setOnClickListener(actionClickListener);
    }

    /**
     * Sends request to server to perform the pending action, e.g.
     * follow/ unfollow, block/ unblock, subscribe/ unsubscribe,
     * play/ pause or delete of a subject/ group
     * 
     * @param useCache
     *      : flag passed on to the request task
     */
   public final void sendRequest(boolean useCache) {
	   
	   // Without an active network, nothing is sent. The user sees a toast and the overlay set up
	   // by the confirm dialog is hidden.
	   ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
       NetworkInfo netInfo = cm.getActiveNetworkInfo();
       if(netInfo == null) {
    	   Toast.makeText(context, 
          	   	   		context.getString(R.string.no_internet_connection_error_text), 
          	   	   		Toast.LENGTH_SHORT).show();
           loadingOverlay.setVisibility(View.GONE);
       }
       else {
   	   	
			// Each send builds a new task. useCache is false from the confirm dialog and true from
			// the certificate-error retry.
			wallController.activeRequest = new ParamPutRequestTask(wallController.context, wallController);
			wallController.activeRequest.useCache = useCache;
			// a group is deleted with DELETE on its URL (ParamPutRequestTask's method defaults to PUT)
			if (pendingAction.equals("deleteGroup")) wallController.activeRequest.method = "DELETE";
			wallController.activeRequest.delegate = this;
			// The action name is passed first and the URL second. The callbacks below match
			// request tags against these same action names.
			wallController.activeRequest.execute(pendingAction, requestUrl);
       }
	}
      
      /**
     * A callback called when a http request fails
     * 
     *  @param taskError callback Object
     *  @param request for which callback was raised
     *  
     */
    @Override
    public final void onRequestFailed(Object taskError, IURLRequest request) {
    	
    	// The certificate check needs the error, the request and its tag. Otherwise the failure
    	// goes straight to failedMessage.
    	if(taskError != null && request != null && request.getRequestTag() != null) {
	    	
	    	Exception ex = (Exception)taskError;
	    	if (ex != null && ex.getMessage() != null) {
		    	// Only a message containing "No peer certificate" leads to the alert. Other
		    	// failures send failedMessage below.
		    	if (ex.getMessage().contains("No peer certificate")) {
		    		// Restores the failed action so that a retry from the certificate alert
		    		// resends it with the same requestUrl.
		    		pendingAction = request.getRequestTag();
		    		uiHandler.sendEmptyMessage(certErrorMessage);
		    		return;
		    	}
	    	}
    	}
    	// Any other failure hides the overlay and tells the user.
    	uiHandler.obtainMessage(failedMessage, request).sendToTarget();
	}
    
    /**
     * A callback called when a http request was successfully finished
     * 
     *  @param request for which callback was raised
     *  
     */
    @Override
    public final void onRequestFinished(IURLRequest request) {
	
		// Only 200 and 201 count as success. Other status codes post no message from here.
		int statusCode = -1;
		IResponse response = request.getResponse();
    	
    	// A single Message is created. It is sent at most once, as finishMessage for deletes or
    	// refreshMessage for everything else, because a Message cannot be queued twice.
    	Message message = new Message();
    	
    	statusCode = response.getStatusCode();
		
    	if (statusCode == 200 || statusCode == 201) {

            // Person follow: ["follow"] becomes ["unfollow"], or ["pending"] while pendingApproval
            // is true.
            if (request.getRequestTag().equals("follow")) {

    			actions.remove("subscribe");
    			actions.remove("unsubscribe");
    			actions.remove("follow");
    			
    			if (pendingApproval){
    				actions.add("pending");
    			} else{
    				actions.add("unfollow");
    			}
    		}
    		else if (request.getRequestTag().equals("unfollow")){

    			// After an unfollow, the list becomes exactly ["follow"], dropping any other
    			// entries.
    			actions.clear();
    			actions.add("follow");
    		}
            else if (request.getRequestTag().equals("block")) {

             actions.remove("block");
             actions.add("unblock");
            } 
            else if (request.getRequestTag().equals("unblock")) {

             actions.remove("unblock");
             actions.add("block");
            } 
            else if (request.getRequestTag().equals("subscribe")) {

    			// For a non-protected scope, ["subscribe"] becomes ["unsubscribe", "pause",
    			// "msg_create", "msg_reply", "invite"]. A protected subject gets only
    			// "unsubscribe", which the refresh shows as waiting for approval.
    			actions.remove("subscribe");
    			if(!subjectScope.contentEquals("protected")){
    				actions.add("unsubscribe");
    				actions.add("pause");
    				actions.add("msg_create");
    				actions.add("msg_reply");
    				actions.add("invite");
    			}
    			else if(subjectScope.contentEquals("protected")){
    				actions.add("unsubscribe");
    			}
    		}
            else if (request.getRequestTag().equals("unsubscribe")){

    			// Reset to subscribe. Invite is kept when allowInvite is set or the scope is
    			// neither protected nor broadcast. For example, "public" with allowInvite false
    			// gives ["subscribe", "invite"], while "broadcast" gives ["subscribe"].
    			actions.clear();
    			actions.add("subscribe");

    			if(allowInvite) {
    				actions.add("invite");
    			}
    			else if ((!subjectScope.contentEquals("protected")) && (!subjectScope.contentEquals("broadcast")))
    			{
    				actions.add("invite");
    			}
    			
    		}
            else if (request.getRequestTag().equals("play")) {

    			// Playing re-enables posting, so the message actions come back with pause.
    			actions.remove("play");
    			actions.add("pause");
    			actions.add("msg_create");
    			actions.add("msg_reply");
    		}
            else if (request.getRequestTag().equals("pause")) {

    			actions.remove("pause");
    			actions.add("play");
    		}
            else if (request.getRequestTag().equals("deleteGroup") ||
            		  request.getRequestTag().equals("deleteSubject")) {
    			
    			// A delete leaves no actions, marks the wall deleted and asks the handler to
    			// finish the screen. The refresh below is skipped for deletes.
    			actions.clear();
				isDeleted = true;
				message.what = finishMessage;
				uiHandler.sendMessage(message);      				
    		}
            else if (request.getRequestTag().equals("edit")) {

    		}
            else if (request.getRequestTag().equals("followGroup")){ 

    			// Group follow only toggles the follow and unfollow entries. Other group actions
    			// stay as they were.
    			actions.remove("follow");
    			actions.add("unfollow");
    		}
            else if (request.getRequestTag().equals("unfollowGroup")){

    			actions.remove("unfollow");
    			actions.add("follow");
    		}
			
	    	String eventName = request.getRequestTag();
	    	
	    	if (eventName.equals("follow")) {
	    		
	    		HashMap<String, String> params = new HashMap<String, String>();
	    		AppSettings appSettings = AppSettings.getInstance();    		
	    		
	    	} else if (eventName.equals("unfollow")) {
	    		
	    		HashMap<String, String> params = new HashMap<String, String>();
	    		AppSettings appSettings = AppSettings.getInstance();    		
	    		
	    	} else if (eventName.equals("block")) {

	    	} else if (eventName.equals("unblock")) {
	    		
	    	} else if (eventName.equals("subscribe")) {
	    		
	    		HashMap<String, String> params = new HashMap<String, String>();
	    		AppSettings appSettings = AppSettings.getInstance();    		
	    	} else if (eventName.equals("unsubscribe")) {
	    		
	    		HashMap<String, String> params = new HashMap<String, String>();
	    		AppSettings appSettings = AppSettings.getInstance();    		
	    	} else if (eventName.equals("play")) {
	    		
	    		HashMap<String, String> params = new HashMap<String, String>();
	    		AppSettings appSettings = AppSettings.getInstance();    		
	    	} else if (eventName.equals("pause")) {
	    		
	    		HashMap<String, String> params = new HashMap<String, String>();
	    		AppSettings appSettings = AppSettings.getInstance();
	    	} else if (eventName.equals("deleteSubject")) {
	    		
	    		HashMap<String, String> params = new HashMap<String, String>();
	    		AppSettings appSettings = AppSettings.getInstance();    		
	    	} else if (eventName.equals("edit")) {
	    		
	    	} else if (eventName.equals("followGroup")) {
	    		
	    		HashMap<String, String> params = new HashMap<String, String>();
	    		AppSettings appSettings = AppSettings.getInstance();    		
	    	} else if (eventName.equals("unfollowGroup")) {
	    		
	    		HashMap<String, String> params = new HashMap<String, String>();
	    		AppSettings appSettings = AppSettings.getInstance();    		
	    	} else if (eventName.equals("deleteSubject")) {
	    		
	    	} else if (eventName.equals("deleteGroup")) {
	    		
	    		HashMap<String, String> params = new HashMap<String, String>();
	    		AppSettings appSettings = AppSettings.getInstance();    		
	    	}
	    	
	    	// show refresh on the wall, if successfully finished
	    	
	    	if (!request.getRequestTag().equals("deleteGroup") && !request.getRequestTag().equals("deleteSubject")) {
	    		
	    		// The action name travels in obj. The handler uses it so the subject follower
	    		// count changes only on the refresh of the subscribe or unsubscribe itself.
	    		message.what = refreshMessage;
	    		message.obj = request.getRequestTag();
	    		uiHandler.sendMessage(message);
	    	}
    	}
        
	}

	/**
	 * Each use checks it for null before setting text or visibility.
	 */
	private Button privacyNotice = null;
	/**
	 * A click listener on the buttons on wall
	 */
	private View.OnClickListener actionClickListener = new View.OnClickListener()
    {
		// An open drawer is closed first, so the confirm dialog is not hidden behind it.
		public void onClick(View src) 
		{
			if(actionDrawer!=null && actionDrawer.isOpened()) 
			{
				actionDrawer.animateClose();
			}
			
			// Matching is by view identity. Fields not set by the current bind method are null,
			// and src.equals(null) is false, so those branches do not match.
			if (src.equals(wallController.followButton)) {
				pendingAction = "follow";
				showConfirmDialog(context.getResources().getString(R.string.follow_title));
			} else if (src.equals(wallController.unfollowButton)) {
				pendingAction = "unfollow";
				showConfirmDialog(context.getResources().getString(R.string.unfollow_title));
			} else if (src.equals(wallController.playButton)) {
				pendingAction = "play";
				showConfirmDialog(context.getResources().getString(R.string.play_button));
			} else if (src.equals(wallController.pauseButton)) {
				pendingAction = "pause";
				showConfirmDialog(context.getResources().getString(R.string.pause_button));
			} else if (src.equals(wallController.subscribeButton)) {
				pendingAction = "subscribe";
				showConfirmDialog(context.getResources().getString(R.string.follow_title));
			} else if (src.equals(wallController.unsubscribeButton)) {
				pendingAction = "unsubscribe";
				showConfirmDialog(context.getResources().getString(R.string.unfollow_title));
			} else if (src.equals(wallController.groupFollowButton)) {
				pendingAction = "followGroup";
				showConfirmDialog(context.getResources().getString(R.string.follow_title));
			} else if (src.equals(wallController.groupUnfollowButton)) {
				pendingAction = "unfollowGroup";
				showConfirmDialog(context.getResources().getString(R.string.unfollow_title));
			} else if (src.equals(wallController.unsubscribeActionButton)) {
				pendingAction = "unsubscribe";
				showConfirmDialog(context.getResources().getString(R.string.unfollow_title));
			} else if (src.equals(wallController.deleteSubjectButton)) {
				pendingAction = "deleteSubject";
				showConfirmDialog(context.getResources().getString(R.string.delete_message_button));
			} else if (src.equals(wallController.groupDeleteButton)) {
				pendingAction = "deleteGroup";
				showConfirmDialog(context.getResources().getString(R.string.delete_message_button));
			} else if (src.equals(wallController.blockButton)) {
				// The action is derived from the block list stored by bindPersonBlock. The literal
				// titles "Block" and "Unblock" must match the comparisons in the confirm dialog.
				pendingAction = actions.contains("unblock") ? "unblock" : "block";
				showConfirmDialog(pendingAction.equals("block") ? "Block" : "Unblock");
			} else if (src.equals(wallController.editSubjectButton)) {
				// UICreateSubject edits the subject stored under "edit"
				sharedCache.put("edit", subjectParams.get("subjectModel"));
				// Edit skips confirmation and sends no request. It hands the subject model to
				// UICreateSubject through the static sharedCache and opens that screen.
				context.startActivity(new Intent(context, UICreateSubject.class).putExtra("screen", AppConstants.editSubjectAction));
			}
		} 
    };
    
    /**
     * Asks the user to confirm the pending action and sends its request when confirmed
     * 
     * @param alertTitle title of the confirmation dialog
     */
    private void showConfirmDialog(final String alertTitle)
    {
		// The URL is chosen only on confirm. Cancel leaves pendingAction set but sends nothing.
		new AlertDialog.Builder(context)
		.setTitle(alertTitle)
		.setMessage(context.getResources().getString(R.string.are_you_sure_text))
  		.setPositiveButton(context.getResources().getString(R.string.confirm_button), 
  			
  			new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				TextView progressText = null;
				// The overlay and progress text belong to the hosting screen. The context's
				// concrete type decides which fields are used.
				if (context instanceof UIUserWallScreen) {
					wallController.loadingOverlay = ((UIUserWallScreen)context).loadingContainer;
					progressText = ((UIUserWallScreen)context).loadingText;
				} else if (context instanceof UIGroupScreen) {
					wallController.loadingOverlay = ((UIGroupScreen)context).loadingContainer;
					progressText = ((UIGroupScreen)context).loadingText;
				} else if (context instanceof UISubjectWallScreen) {
					wallController.loadingOverlay = ((UISubjectWallScreen)context).loadingContainer;
					progressText = ((UISubjectWallScreen)context).loadingTextView;
				} else if (context instanceof SubjectWallActivity) {
					wallController.loadingOverlay = ((SubjectWallActivity)context).loadingContainer;
					progressText = ((SubjectWallActivity)context).loadingText;
				}
				
				
				if (progressText != null) {
					progressText.setText(context.getResources().getString(R.string.please_wait_text));
				}
				
				// Each URL needs both the dialog title and pendingAction to match. Subscribe, for
				// example, reuses the follow title but pairs it with "subscribe". If no pair
				// matches, requestUrl keeps its previous value.
				if (alertTitle.equals(context.getResources().getString(R.string.follow_title)) 
						&& wallController.pendingAction.equalsIgnoreCase("follow")){

					// Person actions build URLs from the logged-in user and userId. Subject
					// actions use subjectId, and group actions use groupId alone.
					requestUrl = TibbrUtils.buildFullUrl(ApiUrls.buildFollowUrl(AppSettings.getLoggedInUserId(), 
		    				wallController.userId));
				}
				else if (alertTitle.equals(context.getResources().getString(R.string.unfollow_title)) 
						&& wallController.pendingAction.equalsIgnoreCase("unfollow")){
						requestUrl = TibbrUtils.buildFullUrl(ApiUrls.buildUnfollowUrl(AppSettings.getLoggedInUserId(), 
	    				wallController.userId));
				} 
				else if (alertTitle.equals("Block") 
						&& wallController.pendingAction.equalsIgnoreCase("block")){
						requestUrl = TibbrUtils.buildFullUrl(ApiUrls.buildBlockUrl(AppSettings.getLoggedInUserId(), 
	    				wallController.userId));
				}
				else if (alertTitle.equals("Unblock") 
						&& wallController.pendingAction.equalsIgnoreCase("unblock")){
						requestUrl = TibbrUtils.buildFullUrl(ApiUrls.buildUnblockUrl(AppSettings.getLoggedInUserId(), 
	    				wallController.userId));
				}
				else if (alertTitle.equals(context.getResources().getString(R.string.follow_title))  
						&& wallController.pendingAction.equalsIgnoreCase("subscribe")){
					
				    requestUrl = TibbrUtils.buildFullUrl(ApiUrls.buildSubscribeUrl(AppSettings.getLoggedInUserId(),wallController.subjectId));
				}
				else if (alertTitle.equals(context.getResources().getString(R.string.unfollow_title)) 
						&& wallController.pendingAction.equalsIgnoreCase("unsubscribe")){
					requestUrl = TibbrUtils.buildFullUrl(ApiUrls.buildUnsubscribeUrl(AppSettings.getLoggedInUserId(),wallController.subjectId));

				}
				else if (alertTitle.equals(context.getResources().getString(R.string.play_button)) 
						&& wallController.pendingAction.equalsIgnoreCase("play")){
					
					requestUrl = TibbrUtils.buildFullUrl(ApiUrls.buildPlayUrl(AppSettings.getLoggedInUserId(),wallController.subjectId));
				}
				else if (alertTitle.equals(context.getResources().getString(R.string.pause_button)) 
						&& wallController.pendingAction.equalsIgnoreCase("pause")){
					requestUrl=TibbrUtils.buildFullUrl(ApiUrls.buildPauseUrl(AppSettings.getLoggedInUserId(),wallController.subjectId));
				}
				else if (alertTitle.equals(context.getResources().getString(R.string.delete_message_button)) 
	    					 && wallController.pendingAction.equalsIgnoreCase("deleteSubject")) {
	    					 
	    					 requestUrl = TibbrUtils.buildFullUrl(ApiUrls.buildDeleteSubjectUrl(AppSettings.getLoggedInUserId(), wallController.subjectId));    		    							 
	    	    	} 
				else if (alertTitle.equals("Edit") 
	    				&& wallController.pendingAction.equalsIgnoreCase("edit")){
						requestUrl = TibbrUtils.buildFullUrl(ApiUrls.buildSubjectUrl(wallController.subjectId));
					}
				else if (alertTitle.equals(context.getResources().getString(R.string.follow_title)) 
						&& wallController.pendingAction.equalsIgnoreCase("followGroup")){
				    requestUrl = TibbrUtils.buildFullUrl(ApiUrls.buildGroupFollowUrl(wallController.groupId));
				}
				else if (alertTitle.equals(context.getResources().getString(R.string.unfollow_title)) 
						&& wallController.pendingAction.equalsIgnoreCase("unfollowGroup")){
					requestUrl = TibbrUtils.buildFullUrl(ApiUrls.buildGroupUnfollowUrl(wallController.groupId));
				}
				else if (alertTitle.equals(context.getResources().getString(R.string.delete_message_button)) 
	    					 && wallController.pendingAction.equalsIgnoreCase("deleteSubject")) {
					 requestUrl = TibbrUtils.buildFullUrl(ApiUrls.buildDeleteSubjectUrl(AppSettings.getLoggedInUserId(), wallController.subjectId));    					

					 if (progressText != null) {
						 progressText.setText(context.getResources().getString(R.string.deleting_message));
					 }
	    		} 
				else if (alertTitle.equals(context.getResources().getString(R.string.delete_message_button)) 
	    					 && wallController.pendingAction.equalsIgnoreCase("deleteGroup")) {
					 // A group is deleted through its plain group URL. sendRequest switches the
					 // method to DELETE for this action.
					 requestUrl = TibbrUtils.buildFullUrl(ApiUrls.buildGroupUrl(wallController.groupId));			
	    		}
				

				// The overlay is brought to the front and shown before the request starts.
				// sendRequest hides it when there is no network, the refresh message hides it
				// after success, and the failed message after any other failure.
				if(wallController.loadingOverlay != null){
					// bringToFront keeps the overlay above the wall's other views while the
					// request runs.
					wallController.loadingOverlay.bringToFront();
					wallController.loadingOverlay.setVisibility(View.VISIBLE);
				}
				
				// Confirmed actions never use the cache. Only the certificate retry passes true.
				sendRequest(false);
			}
  		})
		.setNegativeButton(context.getResources().getString(R.string.cancel_text_capital_button), null)
		.show();
		
		if (wallController.dialog != null) {
			dialog.dismiss();
		}
    }
    
    /**
     * Group details are parsed in bindGroupWall. groupScope also decides the pause visibility on
     * group refreshes.
     */
    int groupId;
    private String groupName;
    private String groupDisplayName;
    private String groupDescription;
    private Boolean groupAllowChildren;
    private String groupScope;
    private String groupImageUrl;
	/**
	 * Static, so every helper instance and screen shares it. The edit click stores the subject
	 * model under "edit".
	 */
	public static HashMap sharedCache = new HashMap();
    
   /**
    * Handler that updates the wall's views after a request
    */
    private Handler  uiHandler = new Handler() 
    {
        @Override
        public void handleMessage(Message msg)
        {
            // The refresh hides the overlay and, on subject walls, hides all action buttons. It
            // then shows buttons again from the updated actions list.
            if (msg.what == refreshMessage) {
        	
				if (loadingOverlay != null) {
					loadingOverlay.setVisibility(View.GONE);
				}
				
        		if ( wallController.hideFollowButtons ) {
        			wallController.followButton.setVisibility( View.GONE );
        			wallController.unfollowButton.setVisibility( View.GONE );
            		wallController.pendingText.setVisibility( View.GONE );

        		} else if ( wallController.isSubjectWall ) {
        			hideActionButtons();
        		}
        		
        		// "follow" now means not following, so the follow button shows and the count text
        		// drops by one, for example "12" becomes "11". The count text must parse as an
        		// integer.
        		if ( wallController.actions.contains("follow") )
        		{
        			if ( isGroupWall ) {
        				wallController.groupFollowButton .setVisibility( View.VISIBLE );
        				wallController.groupUnfollowButton .setVisibility( View.GONE );
        				String currentCount = groupFollowersCount.getText().toString().trim();
        				int newCount = Integer.parseInt(currentCount);
        				newCount = newCount - 1;
        				wallController.groupFollowersCount .setText("" + newCount);
        				
        			} else {
						wallController.followButton      .setVisibility( View.VISIBLE );
						String currentCount = followerCountView.getText().toString().trim();
						int newCount = Integer.parseInt(currentCount);
						newCount = newCount - 1;
						wallController.followerCountView      .setText("" + newCount);
						if (pendingApproval) {
				        	if (pendingLayout != null) {
				        		pendingLayout.setVisibility(View.GONE);
				        	}
						}
        			}
        		}
        		// "unfollow" now means following, so the unfollow button shows and the count rises
        		// by one, for example "12" becomes "13".
        		if ( wallController.actions.contains("unfollow") )
        		{
					if ( isGroupWall ) {
						wallController.groupUnfollowButton .setVisibility( View.VISIBLE );
						wallController.groupFollowButton .setVisibility( View.GONE );
        				String currentCount = groupFollowersCount.getText().toString().trim();
        				int newCount = Integer.parseInt(currentCount);
        				newCount = newCount + 1;
        				wallController.groupFollowersCount .setText("" + newCount);
					} else {
        				wallController.unfollowButton      .setVisibility( View.VISIBLE );
        				String currentCount = followerCountView.getText().toString().trim();
        				int newCount = Integer.parseInt(currentCount);
        				newCount = newCount + 1;
        				wallController.followerCountView      .setText("" + newCount);
        			}
        		}
        		if ( wallController.actions.contains("delete") )
        		{
        			if ( deleteSubjectButton    != null ) {
        				deleteSubjectButton     .setVisibility(View.VISIBLE);
        			}
        		}
        		
        		// The block button stays visible and only its label changes to the action the next
        		// click will perform.
        		if ( wallController.actions.contains("block") )
        		{
        			blockButton.setText(context.getString(R.string.phoneA_block_button));
        		}
        		if ( wallController.actions.contains("unblock") )
        		{
        			blockButton.setText(context.getString(R.string.phoneA_unblock_button));
        		}
        		if ( wallController.actions.contains("play") ) {
        			wallController.playButton            .setVisibility( View.VISIBLE );
        		}
        		if ( wallController.actions.contains("pause") ) {
        			// Protected subjects (and groups) never show the pause button from this check,
        			// even when "pause" is present.
        			if( (isGroupWall ? groupScope : subjectScope).contentEquals("protected") ){
        				wallController.pauseButton            .setVisibility( View.GONE );
        			}else{
        				wallController.pauseButton            .setVisibility( View.VISIBLE );
        			}
        		}
        		if ( wallController.actions.contains("followGroup") ) {
        			wallController.groupFollowButton      .setVisibility( View.VISIBLE );
        		}
        		if ( wallController.actions.contains("unfollowGroup") ) {
        			wallController.groupUnfollowButton    .setVisibility( View.VISIBLE );
        		}
        		if ( wallController.actions.contains("subscribe") ) {
        			
        			// Phone and tablet subject screens share this logic. Protected shows subscribe
        			// and lets the screen hide its own subscribe views. Private hides it, and any
        			// other scope shows it.
        			if (wallController.context instanceof UISubjectWallScreen){

        				if (subjectScope.contentEquals("private") || subjectScope.contentEquals("protected")) {

    						if(subjectScope.contentEquals("protected")) {
    							wallController.subscribeButton   .setVisibility( View.VISIBLE );
    							UISubjectWallScreen subjectWallScreen = (UISubjectWallScreen)wallController.context;
    							subjectWallScreen.hideSubscribeViews(wallController.actions);
    						}
    						else {
    							wallController.subscribeButton   .setVisibility( View.GONE );
    						}
            			}
            			else {
            				wallController.subscribeButton.setVisibility( View.VISIBLE );
            			}
        			}
        			else if (wallController.context instanceof SubjectWallActivity){
        				
        				if (subjectScope.contentEquals("private") || subjectScope.contentEquals("protected")) {
        					
    						if(subjectScope.contentEquals("protected")) {
    							wallController.subscribeButton   .setVisibility( View.VISIBLE );
    							SubjectWallActivity wallActivity = (SubjectWallActivity)wallController.context;
    							wallActivity.handleSubscribeState(wallController.actions);
    						}
    						else {
    							wallController.subscribeButton   .setVisibility( View.GONE );
    						}
        				}
            			else {
            				wallController.subscribeButton.setVisibility( View.VISIBLE );
            			}
        			} else {
		            	
		            	// On other screens, private and protected scopes both hide subscribe.
		            	if (subjectScope.contentEquals("private") || subjectScope.contentEquals("protected")) {
		            		wallController.subscribeButton     .setVisibility( View.GONE );
		            	} else {
			        		wallController.subscribeButton     .setVisibility( View.VISIBLE );
		            	}
		        	}
        			
	            	
	            	// After the refresh of an unsubscribe (not of a later action) the subject
	            	// follower count drops by one: "5" becomes "4".
	            	if (subjectFollowersCount != null && "unsubscribe".equals(msg.obj)) {
						String currentCount = subjectFollowersCount.getText().toString().trim();
						int newCount = Integer.parseInt(currentCount);
						newCount = newCount - 1;
						wallController.subjectFollowersCount      .setText("" + newCount);
	            	} 
        		}
        		if ( wallController.actions.contains("unsubscribe") ) 
        		{
		            // On subject screens, a protected subject shows unsubscribe only when play or
		            // pause is listed. Otherwise it shows the waiting-for-approval text, which is
		            // the state a protected subscribe leaves, since onRequestFinished adds only
		            // "unsubscribe".
		            if (context instanceof UISubjectWallScreen
		            		||
		            	context instanceof SubjectWallActivity
		            	) {
			            if (subjectScope.contentEquals("protected")) {
		            		if(wallController.actions.contains("play")){
		            			wallController.unsubscribeButton   .setVisibility( View.VISIBLE );
		            		}
		            		else if(wallController.actions.contains("pause")){
		            			wallController.unsubscribeButton   .setVisibility( View.VISIBLE );
		            			wallController.pauseButton   .setVisibility( View.VISIBLE );
		            		}
		            		else{
		            			wallController.unsubscribeButton   .setVisibility( View.GONE );
		            			wallController.waitingForApprovalText.setVisibility( View.VISIBLE );
		            			wallController.waitingForApprovalText.setText(context.getResources().getString(R.string.waiting_for_approval_text));
		            			wallController.waitingForApprovalText.setTextColor(context.getResources().getColor(R.color.black_text));
		            		}
		            	} else if (subjectScope.contentEquals("private")) {
		            		wallController.unsubscribeButton   .setVisibility( View.VISIBLE );
		            	} else {
	        				wallController.unsubscribeButton  .setVisibility( View.VISIBLE );
			            }
		            } else {
		            	subjectScope.contentEquals("protected");
		        	}
		            
		            // Protected subjects do not add to the follower count on subscribe, which
		            // matches the waiting-for-approval state above. Only the refresh of the
		            // subscribe itself counts up, not those of later actions (pause, play).
		            if (!subjectScope.contentEquals("protected") ) {
		            	
		            	if (subjectFollowersCount != null && "subscribe".equals(msg.obj)) {
							String currentCount = subjectFollowersCount.getText().toString().trim();
							int newCount = Integer.parseInt(currentCount);
							newCount = newCount + 1;
							wallController.subjectFollowersCount.setText("" + newCount);
		            	}
		            }
        		}
        		
        		// A pending follow shows the pending text in place of the pending layout.
        		if ( wallController.actions.contains("pending") ) {
        			wallController.pendingText.setVisibility( View.VISIBLE );
        			wallController.pendingLayout.setVisibility( View.GONE );
        		}
        		
        		if ( wallController.actions.contains("invite") ) {
        			wallController.inviteButton.setVisibility( View.VISIBLE );
        		}
        		
        		
        		if (isDeleted) {

        			if ( isSubjectWall ) {
        				
        			}
        		}
  				// The hosting screen gets the same actions list object, so it can update its own
  				// views from the new state.
  				if(wallController.context instanceof UIUserWallScreen){
  					((UIUserWallScreen)wallController.context).setSelectedFiles(wallController.actions);
  				}
				else if(wallController.context instanceof UISubjectWallScreen ){
					((UISubjectWallScreen)wallController.context).hideSubscribeViews(wallController.actions);
				}
				else if(wallController.context instanceof UISubjectWallScreen ){
					((UISubjectWallScreen)wallController.context).hideSubscribeViews(wallController.actions);
				}
				else if(wallController.context instanceof SubjectWallActivity ){
					((SubjectWallActivity)wallController.context).handleSubscribeState(wallController.actions);
				}				
				else if(wallController.context instanceof UIGroupScreen ){
					((UIGroupScreen)wallController.context).updateFollowList(wallController.actions);
				}
            
            }
            
            
            else if ( msg.what == finishMessage ) {
          						
	            // Only subject wall screens are closed after a delete. Other contexts stay open.
	            if ( context instanceof UISubjectWallScreen) {
		            	((UISubjectWallScreen) context).finish();
		        }
	            if ( context instanceof SubjectWallActivity) {
	                    (((SubjectWallActivity)context)).finish();
	            }	
            }
            else if (msg.what == failedMessage) {

				// obj holds the failed request. It is null when the task had none, and then no
				// error toast is shown.
				if (loadingOverlay != null) {
					loadingOverlay.setVisibility(View.GONE);
				}
            	// without a request the task has already told of the missing connection
            	if (msg.obj != null) {
            		Toast.makeText(context, context.getString(R.string.error_message_error_text), Toast.LENGTH_SHORT).show();
            	}
            }
            else if (msg.what == certErrorMessage) {
        		
            	// Passes the message id so the alert's retry button knows this came from a
            	// certificate failure.
            	showCertAlert(certErrorMessage);
            }
        }
    };
    
    /**
     * Asks the user whether to retry the request after a server certificate error;
     * declining logs the user out
     * 
     * @param code
     *      message id the alert was raised for
     */
    private void showCertAlert(final int code) 
	{
		
		// The dialog cannot be cancelled, so the user must pick retry or logout.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		builder.setCancelable(false);
		builder.setTitle(context.getString(R.string.server_certificate_error_dialog_title));

		builder.setMessage(context.getString(R.string.server_certificate_error_dialog_message));
		builder.setPositiveButton(context.getString(R.string.yes_button), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int whichButton) {
				
				// The handler passes certErrorMessage. Retry resends pendingAction with the
				// current requestUrl and useCache set to true.
				if (code == certErrorMessage) {
					sendRequest(true);
				}
				dialog.dismiss();
			}
		});
		
		builder.setNegativeButton(context.getString(R.string.no_text_button), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int whichButton) {
				// Declining the certificate logs the user out through TibbrUtils, using the
				// helper's context.
				urlBuilder.logout(context);						
				dialog.dismiss();
			}
		});
		
		builder.show();
		
	}


}
