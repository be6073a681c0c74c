/*
 * Drives the four action buttons of a person's detail view for one User: follow or unfollow, chat,
 * send post and view profile. The constructor finds the buttons in rootView and sets their
 * visibility and the follow button's label from user.actions; bindClickListeners must then be
 * called to attach the listeners. A follow or unfollow click sends a ParamPutRequestTask with this
 * helper as delegate; success posts a toggle message to actionHandler, which swaps the follow
 * state in user.actions and relabels the button, and a "No peer certificate" failure posts a retry
 * code that opens a dialog offering to resend or log out.
 */
package com.tibco.tibbr.android.controllers.helpers.tablet;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.controllers.UIChatScreen;
import com.tibco.tibbr.android.controllers.tablet.UIPeopleWallScreen;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.request.ParamPutRequestTask;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

/**
 * Helper class for the people actions displayed in the people details screen of mobile/tablet.
 * 
 *
 */

public final class PeopleActionsHelper implements IRequestDelegate {
	
	/**
	 * Custom click listener for follow button in people details screen.
	 */
	View.OnClickListener followClickListener = new View.OnClickListener() {
		
		// The action follows the button's current label, not user.actions; a label matching
		// neither string, such as the waiting-for-approval text, makes the click do nothing.
		@Override
		public void onClick(View v) {        	
    		// followUser and unfollowUser read the userId field, so it is set before either runs.
    		userId = user.id;            		
    		if (unfollowButton.getText().equals(context.getString(R.string.follow_button))) {    				
    			followUser(false);
    		}
    		
    		else if (unfollowButton.getText().equals(context.getString(R.string.unfollow_button))) {    				
    			unfollowUser(false);
    		}				
	}
	};
	/**
	 * Custom click listener for chat button in people details screen.
	 */
	View.OnClickListener chatClickListener = new View.OnClickListener() {
		
		// Opens chat as offline with an empty roster type; the actions extra is false when
		// user.actions contains "unfollow" and true otherwise, including when actions is null.
		@Override
		public void onClick(View v) {
			Intent chatScreen = new Intent(context, UIChatScreen.class);
			chatScreen.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			
			displayName = user.fullName;		
			userName = user.login;
			chatScreen.putExtra("rosterName", displayName);
			chatScreen.putExtra("rosterLoginName", userName);
			chatScreen.putExtra("rosterPType", "");
			chatScreen.putExtra("pMode", "offline");
		    String rosterImageUrl = user.profileImageUrl;
		    chatScreen.putExtra("rosterImage", rosterImageUrl);
		    if (user.actions != null && user.actions.contains("unfollow"))
		    	chatScreen.putExtra("actions", false);
		    else
		    	chatScreen.putExtra("actions", true);
	        
	        context.startActivity(chatScreen);			
		}
	};
	/**
	 * Custom click listener for send post button in people details screen.
	 */
	View.OnClickListener sendPostClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// openMessagePost reads these fields, so they are copied from user first.
			displayName = user.fullName;		
			userName = user.login;		    
		    openMessagePost();
		}
	};

	
	/**
	 * Custom click listener for viewProfile button in people details screen.
	 */
	View.OnClickListener viewProfileClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
	    	// Opens the person's wall with the user id and both names, with
	    	// isFromSubjectPeopleSpecializedScreen set to true.
	    	Intent peopleWallScreen = new Intent(context, UIPeopleWallScreen.class);
	    	int id = user.id;
	    	displayName = user.fullName;		
			userName = user.login;
			
            peopleWallScreen.putExtra("userId", id);           
            peopleWallScreen.putExtra("displayName", displayName);           
            peopleWallScreen.putExtra("userName", userName);
            peopleWallScreen.putExtra("isFromSubjectPeopleSpecializedScreen", true);
	        
            context.startActivity(peopleWallScreen);    		    
		}
	};		
	
	/**
	 * Filled by the click listeners, not the constructor; calling openMessagePost or followUser
	 * directly before any click passes null names or user id 0.
	 */
	protected String userName;
	protected int userId;	
	protected String displayName;
	
	private Context context;						
	
	private User user;
	
	/**
	 * Message codes for actionHandler; the two retry codes also tell showCertificateErrorDialog
	 * which request to resend, so all three must stay distinct.
	 */
	private int followRetryCode = 101;	 
	private int unfollowRetryCode = 102;
	private int followToggledCode = 103;
	private com.androidquery.AQuery imageCache;
	
	
	private View rootView;
	
	private Button chatButton;
	private Button unfollowButton;	
	private Button viewProfileButton;	
	private Button sendPostButton;
	
	private TibbrUtils appUtils;
	private ParamPutRequestTask followRequest;
	/**
	 * Handler that informs the UI after UI actions.
	 */
	private Handler actionHandler = new Handler() {
	    	
	    	
		    public void handleMessage(Message msg) {
		        super.handleMessage(msg);
		    	    
		    	
				if(msg.what == followRetryCode) {
					showCertificateErrorDialog(followRetryCode);
				}
				else if(msg.what == unfollowRetryCode) {
					showCertificateErrorDialog(unfollowRetryCode);
				}
				
				else if(msg.what == followToggledCode) {
					// A user or actions of null leaves the label unchanged.
					if(user == null || user.actions == null)
						return;
					
					// The swap reads user.actions, not which request finished: actions holding
					// "follow" switch to "unfollow" with the Unfollow label, and the reverse; with
					// neither, as with "pending", nothing changes.
					if (user.actions.contains("follow")) {
		            	user.actions.remove("follow");
		            	user.actions.add("unfollow");
		            	unfollowButton.setText(R.string.unfollow_button);		            	
		            }
					
					else if (user.actions.contains("unfollow")) {
	            		user.actions.remove("unfollow");
	            		user.actions.add("follow");	            		
	            		unfollowButton.setText(R.string.follow_button);	        		            		
	            	}
												
				}
		    }
	};	 
	
	/**
	 * Looks up the action buttons in the given view and sets them up for the given user.
	 */
	public PeopleActionsHelper(Context context, User user, View rootView) {
		super();
		this.context = context;
		this.user = user;
		this.imageCache = new com.androidquery.AQuery(context);
		
		this.rootView = rootView;
		
		// Each of the four ids must exist in rootView's layout; a missing one leaves its button
		// null and the next call on it throws NullPointerException.
		this.unfollowButton = (Button) this.rootView.findViewById(R.id.buttonUnfollow);		
		this.chatButton = (Button) this.rootView.findViewById(R.id.buttonChat);		
		this.sendPostButton = (Button) this.rootView.findViewById(R.id.buttonSendPost);
		this.viewProfileButton = (Button) this.rootView.findViewById(R.id.buttonViewProfile);
		
		this.appUtils = new TibbrUtils(this.context);
    	
    	// On the logged-in user's own details chat and follow are hidden; send post and view
    	// profile keep the layout's visibility.
    	if(this.user.id != AppSettings.getLoggedInUserId()) {    		    		
    		this.chatButton.setVisibility(View.VISIBLE);
    		this.unfollowButton.setVisibility(View.VISIBLE);    		
    	}
    	else
    	{
    		this.chatButton.setVisibility(View.GONE);
    		this.unfollowButton.setVisibility(View.GONE);
    	}		
				
		// The first of follow, unfollow and pending found sets the label; with none of them the
		// layout's text stays, and null actions hides the follow button even for another user.
		if (this.user.actions != null) {				
			if (user.actions.contains("follow"))
				this.unfollowButton.setText(context.getString(R.string.follow_button));
			else if (user.actions.contains("unfollow"))
				this.unfollowButton.setText(context.getString(R.string.unfollow_button));
			else if (user.actions.contains("pending"))
				this.unfollowButton.setText(context.getString(R.string.waiting_for_approval_text));  	
				
		}
		else {
			this.unfollowButton.setVisibility(View.GONE);			
		}
	}
	
	/**
	 * Bind click listeners.
	 */
	public void bindClickListeners() {
		unfollowButton.setOnClickListener(followClickListener);
		chatButton.setOnClickListener(chatClickListener);
		sendPostButton.setOnClickListener(sendPostClickListener);
		viewProfileButton.setOnClickListener(viewProfileClickListener);
	}
	

	/**
	 * @param errorCode code of the request to retry when the user confirms
	 */
	public void showCertificateErrorDialog(final int errorCode) {
		
		// Not cancelable, so the user must pick: yes resends with useCache true, no logs out.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);	
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setTitle(context.getString(R.string.server_certificate_error_dialog_title));
 
		// set dialog message
		alertDialogBuilder.setMessage(context.getString(R.string.server_certificate_error_dialog_message));
			  
		alertDialogBuilder.setPositiveButton(context.getString(R.string.yes_button),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {								
				
				if(errorCode == followRetryCode) {
					followUser(true);
				}
				else if(errorCode == unfollowRetryCode) {					
					unfollowUser(true);		            				    			    			    	
			    }				
				
				dialog.dismiss();
			}
		});
			  
		alertDialogBuilder.setNegativeButton(context.getString(R.string.no_text_button),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {		    									    	
		    	TibbrUtils.logout(context);				
				dialog.dismiss();
			}
		});
		
		AlertDialog alertDialog = alertDialogBuilder.create();			 
		alertDialog.show();
	}		
	
	/**
	 * Sends the follow request for the current user id.
	 */
	public void followUser(boolean useCache) {		
		// The URL pairs the logged-in user's id with the userId field.
		String followURL = TibbrUtils.buildFullUrl(ApiUrls.buildFollowUrl(AppSettings.getLoggedInUserId(), userId));        		    		         	
    	followRequest = new ParamPutRequestTask(context, this);
    	// false from a button click, true when resent from the certificate dialog.
    	followRequest.useCache = useCache;
    	followRequest.delegate = this;    	
    	// The tag "followUser" is what onRequestFailed and onRequestFinished match on.
    	followRequest.execute("followUser", followURL);        	
	}	
	
	/** 
	 * Opens the tablet message post screen addressed to this user.
	 */
	public void openMessagePost() {
		TibbrUtils.openTabletMessagePost(context, 3, displayName, userName, "public", "u", false);
	}	
	
	/**
	 * Sends the unfollow request for the current user id.
	 */
	public void unfollowUser(boolean useCache) {
			
		String unfollowURL = TibbrUtils.buildFullUrl(ApiUrls.buildUnfollowUrl(AppSettings.getLoggedInUserId(), userId));        		    		         	
    	followRequest = new ParamPutRequestTask(context, this);
    	followRequest.useCache = useCache;
    	followRequest.delegate = this;        	    	
    	followRequest.execute("unFollowUser", unfollowURL);        
        
	}	
	
	
	@Override
	public void onRequestFailed(Object error, IURLRequest request) {
				
		if (error != null && request != null && request.getRequestTag() != null) {
			// An error that is not an Exception throws ClassCastException here.
			Exception ex = (Exception) error;
			
			// Tags match case-sensitively: "unFollowUser" does not contain "followUser" because of
			// its capital F, so each tag reaches only its own branch. Failures without the
			// certificate message post nothing.
			if (ex != null && ex.getMessage() != null && ex.getMessage().contains("No peer certificate") && request.getRequestTag().contains("followUser")) {
			    	
				actionHandler.sendEmptyMessage(followRetryCode);				
			}		
			else if (ex != null && ex.getMessage() != null && ex.getMessage().contains("No peer certificate") && request.getRequestTag().contains("unFollowUser")) {				    
					actionHandler.sendEmptyMessage(unfollowRetryCode);		     			
			}
		}
			
	}

	@Override
	public void onRequestFinished(IURLRequest request) {		
		// Both tags post the same toggle message, since the handler decides the direction from
		// user.actions.
		if (request != null && request.getRequestTag() != null && (request.getRequestTag().contains("unFollowUser") || request.getRequestTag().contains("followUser") ) ) {
				actionHandler.sendEmptyMessage(followToggledCode);						
		}				
	}
	
	
}
