package com.tibco.tibbr.android.controllers;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters.MessageActionAdapter;
import com.tibco.tibbr.android.apps.event.EventDetailActivity;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.controllers.helpers.ImageGalleryAdapter;
import com.tibco.tibbr.android.controllers.helpers.ListItemTagHandler;
import com.tibco.tibbr.android.model.Attachment;
import com.tibco.tibbr.android.model.FileResource;
import com.tibco.tibbr.android.model.GeoLocation;
import com.tibco.tibbr.android.model.KeyValue;
import com.tibco.tibbr.android.model.Link;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.Subject2;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.request.ImageLoadTask;
import com.tibco.tibbr.android.request.RequestTask;
import com.tibco.tibbr.android.ui.FlowLayout;
import com.tibco.tibbr.android.ui.LinkEnabledTextView;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ActionMode, used for the text-copy menu on the body text, needs API level 11.
 */
@TargetApi(11)
public final class MessageBundleHelper implements IRequestDelegate {

	/**
	 * Shared by every instance. Before a detail or preview screen opens, it is cleared and
	 * refilled with just the one message being opened, keyed by message id.
	 */
	public static HashMap cache = new HashMap<>();
	/**
	 * Static as well, so it lives as long as the class, not as long as any one helper.
	 */
	public static HashMap bundleCache = new HashMap<>();
	RequestTask requestTask;
	private ActionMode.Callback actionCallback;
	private TextView attendingCountView;
	private TextView mayBeAttendingCountView;
	private TextView notAttendingCountView;
	private ArrayList<User> attendingUsers;
	private ArrayList<User> mayBeAttendingUsers;
	private ArrayList<User> notAttendingUsers;
	private TextView replyCountView;
	private String[] assetUrls;
	private LinearLayout attachmentLayout;
	private int imageCount;
	private ImageView[] dotIndicators;
	private ImageView leftImage;
	private ImageView likeIcon;
	private TextView countView;
	private ImageView avatarView;
	private ArrayList<String> assetIds;
	private ArrayList<String> assetTypes;
	private ArrayList<String> assetNames;
	private TextView countLabelView;
	private LinkEnabledTextView likeSecondUserNameView;
	private LinkEnabledTextView bodyView;
	private LinkEnabledTextView likeSecondNameView;
	private TextView andTextView;
	private ProgressDialog downloadDialog;
	private SlidingDrawer actionDrawer;
	private TextView subPeopleMoreView;
	private ArrayList<Subject2> items;
	private ImageView peopleSubIcon;
	private ImageView iconView;
	private TextView peopleSubName;
	TextView statusText;
	private String androidVersionText;
	private float androidVersion;
	private String[] assetPaths;
	private int messageLength;
	private GridView actionsGrid;
	private ImageView coverView;
	private RelativeLayout actionTitleContainer;
	private RelativeLayout bottomBar;
	private ImageView closeImage;
	private TextView actionTitleText;
	private TextView likeThisTextView;
	private ArrayList<User> likeUsers;
	private TextView commentCountView;
	private TextView commentLabelView;
	private Button attendingButton;
	private Button mayBeAttendingButton;
	private Button cantMakeItButton;
	private Button addToCalendarButton;
	private SlidingDrawer rsvpDrawer;
	private RelativeLayout attendingContainer;
	private RelativeLayout footerBar;
	private RelativeLayout notAttendingContainer;
	Message2 currentMessage;
	private TextView footnoteView;
	private RelativeLayout loadingPanel;
	private TextView expirePollDetails;
	private boolean isBroadcast;
	private long downloadId;
	private ImageView commentIcon;
	private String mimeType;
	private LinearLayout backgroundLayout;
	private Gallery gallery;
	private String bodyText;
	private String fileName;
	private String downloadUrl;
	private String bundleId;
	private String description;
	private String category;
	private String toastMessage;
	private ArrayList<User> participants;
	private ArrayList<GeoLocation> locations;
	double latitude;
	double longitude;
	private ImageView logoView;
	private LinearLayout checkBoxContainer;
	private LinearLayout radioButtonContainer;
	private String body = "";
	private String messageText = "";
	private String errorMessage = null;
	Message2 message = null;
	ConcurrentHashMap voteResults = new ConcurrentHashMap<>();
	private ArrayList<CheckBox> checkBoxes = new ArrayList<>();
	private boolean isVisible = false;
	int count = 0;
	private final int attendingMessage;
	private final int maybeAttendingMessage;
	private final int notAttendingMessage;
	private final int onDeleteMessage;
	private final int onLikeMessage;
	private final int onUnLikeMessage;
	private final int onUsersMessage;
	private final int updateCount;
	private final int hideProgressMessage;
	private final int onDownloadMessage;
	private final int onDeleteFailedMessage;
	private final int refreshMessage;
	private final int openMapMessage;
	private final int voteMessage;
	int attendingCount;
	int mayAttendingCount;
	int notAttendingCount;
	int eventId;
	int questionId;
	private AppSettings appUtils;
	private boolean enabled;
	ConcurrentHashMap<Integer, View> progressBarViews;
	private ArrayList<Attachment> assetModels;
	private ArrayList<FileResource> folders;
	private DownloadManager downloadManager;
	private String currentUserId;
	private View.OnClickListener rsvpClickListener;
	private View.OnClickListener attendeeClickListener;
	private BroadcastReceiver replyCountReceiver;
	private BroadcastReceiver downloadReceiver;
	private View.OnClickListener actionClickListener;
	private View.OnClickListener onDeleteClick;
	private View.OnClickListener authorClickListener;
	final Context context;
	final MessageBundleHelper owner;
	private TibbrUtils dateFormatter;
	private Activity activity;
	private int itemPosition;
	private String screenName;
	RelativeLayout container;
	private com.a.a_2 imageLoader;
	private IRequestDelegate requestDelegate;

	/**
	 * Runs fetchFile off the main thread. params[0] must be a Boolean forPreview. Any other type
	 * makes the cast throw.
	 */
	final class DownloadTask extends AsyncTask {

		private DownloadTask() {
		}

		@Override
		protected final void onPreExecute() {
			// Runs on the main thread before the fetch starts.
			Toast.makeText(
					context,
					context.getResources().getString(R.string.downloading_text),
					Toast.LENGTH_SHORT).show();
		}
		
		@Override
		protected final Object doInBackground(final Object... params) {
			Boolean forPreview = (Boolean) params[0];
			fetchFile(forPreview);
			return null;
		}

		@Override
		protected final void onPostExecute(final Object result) {
			// Shows toastMessage, which the fetch is expected to have set, unless the helper was
			// cancelled in the meantime.
			if (!MessageBundleHelper.this.isCancelled) {
				// On the main UI thread
				Toast.makeText(context,
						toastMessage, Toast.LENGTH_SHORT).show();
			}
		}		
	}

	/**
	 * Binds the current message to a row view: views, listeners, body text, attachments, links and
	 * event details. Needs context and activity to be set. When message is null, only the
	 * receivers, the download dialog and the date formatter are set up.
	 */
	private void bindMessageView(View convertView) {	    
		// Listens for reply-count updates sent under this action string.
		IntentFilter intentFilter = new IntentFilter(
				"com.tibco.tibbr.android.controllers.natives.4.notifyReplyCount");
		// This runs on every bind, so each bind adds another registration.
		context.registerReceiver(replyCountReceiver, intentFilter);
		
		// Download completions are reported through this receiver.
		context.registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		downloadDialog = new ProgressDialog(context);
		
		downloadDialog.setMessage(context.getResources().getString(R.string.loading_text));
		downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		downloadDialog.setProgress(0);
		downloadDialog.setIndeterminate(true);
		// Cancelling the progress dialog also removes the pending download. It runs only on
		// cancel, after downloadManager has been assigned further down.
		downloadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            @Override
	            public final void onCancel(DialogInterface dialog) {
	                dialog.dismiss();
	                downloadManager.remove(downloadId);
	            }
	    });

		downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		
		// object initialization
		dateFormatter = new TibbrUtils(context);

		if (message != null) {
			// The loading container and status text come from whichever host screen is showing
			// this message. For other hosts, both keep their earlier values.
			if (context instanceof UIReplyScreen) {
				container = ((UIReplyScreen) context).getLoadingContainer();
				statusText = ((UIReplyScreen) context).loadingText;
			} else if (context instanceof UIQueryMessageDetailScreen) {
				container = ((UIQueryMessageDetailScreen) context).getDetailFragment().getLoadingContainer();
				statusText = ((UIQueryMessageDetailScreen) context).getDetailFragment().loadingText;
			}
			
			// The RSVP drawer and its buttons live in the activity layout, not in the row view.
			rsvpDrawer = (SlidingDrawer) activity.findViewById(R.id.rsvpSlidingDrawer);
			
			attendingButton = (Button) activity.findViewById(R.id.attendingButton4);
			mayBeAttendingButton = (Button) activity.findViewById(R.id.maybeButton4);
			cantMakeItButton = (Button) activity.findViewById(R.id.cantMakeItButton4);
			addToCalendarButton = (Button) activity.findViewById(R.id.addToCalendarButton4);
			
			final ImageView optionsImg = (ImageView) convertView
					.findViewById(R.id.messageActionsImageView);
			optionsImg.setVisibility(View.VISIBLE);
			
			ImageView cancelRsvpButton = (ImageView) activity.findViewById(R.id.cancelRsvpButton);
			ImageView closeRsvpButton = (ImageView) activity.findViewById(R.id.closeRsvpImageView);
			backgroundLayout = (LinearLayout) activity.findViewById(R.id.contentLayout);
			
			// The cancel and close buttons both clear the content background and call animateOpen
			// on the RSVP drawer.
			cancelRsvpButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public final void onClick(View v) {
					backgroundLayout.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
					rsvpDrawer.animateOpen();

				}
			});
			
			closeRsvpButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public final void onClick(View v) {
					backgroundLayout.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
					rsvpDrawer.animateOpen();

				}
			});
			
			// Only these host screens and EventDetailActivity give the options button a click
			// listener. Other hosts show the button, but it does nothing.
			if (context instanceof UIReplyScreen || context instanceof UIQueryMessageDetailScreen) {
				if (context instanceof UIReplyScreen) {
					actionDrawer = ((UIReplyScreen) context).messageActionDrawer;	
				} else if (context instanceof UIQueryMessageDetailScreen) {
					actionDrawer = ((UIQueryMessageDetailScreen) context).messageActionDrawer;	
				}
				
				// Every control of the action sheet is looked up inside the host's drawer.
				ImageView cancelImageView = (ImageView) actionDrawer.findViewById(R.id.cancelButton);
				actionsGrid = (GridView) actionDrawer.findViewById(R.id.actionsGridView);
				coverView = (ImageView) actionDrawer.findViewById(R.id.tibUserImageView);
				actionTitleContainer = (RelativeLayout) actionDrawer.findViewById(R.id.actionTitleContainer);
				bottomBar = (RelativeLayout) actionDrawer.findViewById(R.id.gridContainer);
				closeImage = (ImageView) actionDrawer.findViewById(R.id.closeImageView);
				
				// Both cancel and close go through the shared actionClickListener.
				cancelImageView.setOnClickListener(actionClickListener);
				closeImage.setOnClickListener(actionClickListener);
						

				actionTitleText = (TextView) actionDrawer.findViewById(R.id.actionTitleTextView);

				optionsImg.setOnClickListener(new View.OnClickListener() {

					@Override
					public final void onClick(View v) {
						

						// The bar is tinted while the sheet is open. Picking an item clears the
						// tint again.
						bottomBar.setBackgroundColor(context.getResources().getColor(R.color.white_transparent));
						// Actions are worked out when the button is clicked, so they reflect the
						// message bound at that moment.
						currentMessage = message;
						String scopeType = "";
						
						// Private takes priority over event, and event over public. scopeType is
						// passed to each action item so the adapter can style it.
						if (currentMessage.privateMessage)
						{
							actionTitleContainer.setBackgroundResource(R.drawable.private_action_bar_new);
							closeImage.setImageResource(R.drawable.close_white);
							actionTitleText.setTextColor(context.getResources().getColor(R.color.white));
							scopeType = "private";
						} else if(currentMessage.calendar != null) {
							actionTitleContainer.setBackgroundResource(R.drawable.event_action_bar_new);
							closeImage.setImageResource(R.drawable.close_green);
							actionTitleText.setTextColor(context.getResources().getColor(R.color.green_event));
							scopeType = "event";
						} else {
							actionTitleContainer.setBackgroundResource(R.drawable.public_action_bar_new);
							closeImage.setImageResource(R.drawable.close_blue);
							actionTitleText.setTextColor(context.getResources().getColor(R.color.blue_public));
							scopeType = "public";
						}
						
						ArrayList<KeyValue> actionsList = new ArrayList<KeyValue>();
						
						imageLoader.b(coverView).a(TibbrUtils.getImageUrl(category, 3), false);
						
						// Sharing is offered only for non-private messages, and only when the
						// version from AppSettings.getApiVersion() is 4.1 or higher.
						if(!currentMessage.privateMessage && !(androidVersion < Float.valueOf("4.1")))
							actionsList.add(new KeyValue(context.getResources().getString(R.string.share_post_tib_message_button),scopeType));
						
						actionsList.add(new KeyValue(context.getResources().getString(R.string.email_link_button),scopeType));
						
						actionsList.add(new KeyValue(context.getResources().getString(R.string.copy_link_button),scopeType));
						
						// This uses the isBroadcast field set by the previous bind. It is not the
						// local variable computed further down.
						if (!isBroadcast) {
							actionsList.add(new KeyValue(context.getResources().getString(R.string.message_reply_text),scopeType));
						}
						
		   				//For showing / Hide Button
		    			if(currentMessage.actions != null && currentMessage.actions.contains("unmute") && !currentMessage.kind.equalsIgnoreCase("chat")){
			    				actionsList.add(new KeyValue(context.getResources().getString(R.string.show_button),scopeType));
			    		} else if(currentMessage.actions != null && currentMessage.actions.contains("mute") && !currentMessage.kind.equalsIgnoreCase("chat")){
		    					// Hide is offered only on the UIMYWALLMESSAGES screen.
		    					if(screenName!=null && screenName.equalsIgnoreCase("UIMYWALLMESSAGES"))
		    						actionsList.add(new KeyValue(context.getResources().getString(R.string.hide_button),scopeType));
		    			}
						
						if(currentMessage.actions != null && currentMessage.actions.contains("global_announcement")){
							actionsList.add(new KeyValue(context.getResources().getString(R.string.announce_text_button),scopeType));
			    		}

		    			// Outside the query detail screen every message gets the people and like
		    			// actions. On the query detail screen only query-type messages get them.
		    			if (!(context instanceof UIQueryMessageDetailScreen))
		    		    { 
		    				if(!currentMessage.kind.equalsIgnoreCase("chat")){
		    					actionsList.add(new KeyValue(context.getResources().getString(R.string.add_people_button),scopeType));
		    				}
		    				
		    				// Remove people is left out when the message has exactly one
		    				// recipient.
		    				if (currentMessage.actions.contains("remove_subject") && !currentMessage.kind.equalsIgnoreCase("chat")) {
		    					if(currentMessage.recipients == null || currentMessage.recipients.size() != 1)
		    						actionsList.add(new KeyValue(context.getResources().getString(R.string.remove_people_button),scopeType));
			    	        }
		    				
		    				// The actions list holding the current user's id marks the message as
		    				// liked by that user, so Unlike is offered.
		    				if (currentMessage.actions.contains(currentUserId)) {
		    					actionsList.add(new KeyValue(context.getResources().getString(R.string.unlike_message_text),scopeType));
		    	            } else {
		    	           	 	actionsList.add(new KeyValue(context.getResources().getString(R.string.like_message_text),scopeType));
		    	            }
		    			} else if (currentMessage.type.equalsIgnoreCase("query")) {
							actionsList.add(new KeyValue(context.getResources().getString(R.string.add_people_button),scopeType));

							if (currentMessage.actions.contains("remove_subject") && !currentMessage.kind.equalsIgnoreCase("chat")) {
			    				if(currentMessage.recipients == null || currentMessage.recipients.size() != 1)
		    					actionsList.add(new KeyValue(context.getResources().getString(R.string.remove_people_button),scopeType));
			    	        }
							if (currentMessage.actions.contains(currentUserId)) {
								actionsList.add(new KeyValue(context.getResources().getString(R.string.unlike_message_text),scopeType));
							} else {
								actionsList.add(new KeyValue(context.getResources().getString(R.string.like_message_text),scopeType));
							}
						}
		    			
		    			// This local shadows the field. The reply action for this sheet was
		    			// already decided from the field above.
		    			boolean isBroadcast = false;
		    			for(int i=0;i<currentMessage.recipients.size();i++){
		    				if(currentMessage.recipients.get(i).scope.equalsIgnoreCase("broadcast")){
		    					isBroadcast = true;
		    					break;
		    				}
		    			}
		    			
		    			if(currentMessage.actions.contains("convert_to_query")){
		    				actionsList.add(new KeyValue(context.getResources().getString(R.string.convert_toQuery_action),scopeType));
		    			}

		    			if(currentMessage.actions.contains("edit")){
		    				actionsList.add(new KeyValue(context.getResources().getString(R.string.edit_content_text),scopeType));
		    			}
		    			
		    			if(currentMessage.edited){
		    				actionsList.add(new KeyValue(context.getResources().getString(R.string.edit_history_text),scopeType));
		    			}
		   				
		    			
		    		    // A new adapter is built on every click, so the grid always shows the
		    		    // actions for the current message.
		    		    actionAdapter = new MessageActionAdapter(context, actionsList);
		    		    actionsGrid.setAdapter(actionAdapter);
		    		    
		    			actionsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		    				@Override
		    				public final void onItemClick(AdapterView< ? > parent, View v, int position, long id) {
		    						bottomBar.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
		    						// The drawer is closed before the action runs, so whatever the
		    						// action opens is not covered by the sheet.
		    						if (actionDrawer != null && actionDrawer.isOpened()) 
		    						{
		    							actionDrawer.animateClose();
		    						}		    						
		    						// The action is dispatched by the key of the tapped KeyValue.
		    						KeyValue actionName = (KeyValue) parent.getAdapter().getItem(position);
		    						if (actionName != null) {
		    							actionInvoked(actionName.key);
		    			  			}
		    				        
		    				}
		    			});

							actionDrawer.animateOpen();
						

					}
					
			        // Holds the adapter from the most recent click on this button.
			        private MessageActionAdapter actionAdapter;
				});

			} else if (context instanceof EventDetailActivity) {
				// Event screens use their own action drawer, with a smaller set of actions in a
				// different order.
				actionDrawer = ((EventDetailActivity) context).messageActionDrawer;
				ImageView cancelImageView = (ImageView) actionDrawer.findViewById(R.id.cancelButton);
				actionsGrid = (GridView) actionDrawer.findViewById(R.id.actionsGridView);
				coverView = (ImageView) actionDrawer.findViewById(R.id.tibUserImageView);
				actionTitleContainer = (RelativeLayout) actionDrawer.findViewById(R.id.actionTitleContainer);
				bottomBar = (RelativeLayout) actionDrawer.findViewById(R.id.gridContainer);
				closeImage = (ImageView) actionDrawer.findViewById(R.id.closeImageView);

				cancelImageView.setOnClickListener(actionClickListener);
				closeImage.setOnClickListener(actionClickListener);
				
				optionsImg.setOnClickListener(new View.OnClickListener() {

					@Override
					public final void onClick(View v) {

						bottomBar.setBackgroundColor(context.getResources().getColor(R.color.white_transparent));
						currentMessage = message;
						
						String scopeType = "";
						if (currentMessage.privateMessage)
						{
							// Here the title bar gets a plain colour, not the drawables used on
							// the reply and query screens.
							actionTitleContainer.setBackgroundColor(context.getResources().getColor(R.color.orange_private));
							scopeType = "private";
						} else if(currentMessage.calendar != null) {
							actionTitleContainer.setBackgroundColor(context.getResources().getColor(R.color.green_event));
							scopeType = "event";
						} else {
							actionTitleContainer.setBackgroundColor(context.getResources().getColor(R.color.blue_public));
							scopeType = "public";
						}

						ArrayList<KeyValue> actionsList = new ArrayList<KeyValue>();
						// Copy link always comes first in this sheet.
						actionsList.add(new KeyValue(context.getResources().getString(R.string.copy_link_button),scopeType));
						
						imageLoader.b(coverView).a(TibbrUtils.getImageUrl(category, 3), false);
		    			if (!currentMessage.kind.equalsIgnoreCase("chat"))
		    				actionsList.add(new KeyValue(context.getResources().getString(R.string.add_people_button),scopeType));
		    			
		    			actionsList.add(new KeyValue(context.getResources().getString(R.string.email_link_button),scopeType));
		    			
		    			// The actions list is used without a null check here. The later checks
		    			// test it for null.
		    			if (currentMessage.actions.contains("remove_subject") && !currentMessage.kind.equalsIgnoreCase("chat")) {	
		    				if(currentMessage.recipients == null || currentMessage.recipients.size() != 1)
		    				actionsList.add(new KeyValue(context.getResources().getString(R.string.remove_people_button),scopeType));
		    			}
		    			
		    			if(currentMessage.actions != null && currentMessage.actions.contains("unmute") && !currentMessage.kind.equalsIgnoreCase("chat")){
		    				actionsList.add(new KeyValue(context.getResources().getString(R.string.show_button),scopeType));
		    			} else if(currentMessage.actions != null && currentMessage.actions.contains("mute") && !currentMessage.kind.equalsIgnoreCase("chat")){
		    				if(screenName!=null && screenName.equalsIgnoreCase("UIMYWALLMESSAGES"))
		    				actionsList.add(new KeyValue(context.getResources().getString(R.string.hide_button),scopeType));
		    			}
		    			
		    			if(currentMessage.actions != null && currentMessage.actions.contains("global_announcement")){
		    				actionsList.add(new KeyValue(context.getResources().getString(R.string.announce_text_button),scopeType));
		    			}
		    			

		    			if (!currentMessage.privateMessage && (!(androidVersion < Float.valueOf("4.1"))))
		    			{
		    				actionsList.add(new KeyValue(context.getResources().getString(R.string.share_post_tib_message_button),scopeType));
		    			}

		    			if (currentMessage.actions.contains(currentUserId)) {
		    				actionsList.add(new KeyValue(context.getResources().getString(R.string.unlike_message_text),scopeType));
		    	        } else {
		    	        	actionsList.add(new KeyValue(context.getResources().getString(R.string.like_message_text),scopeType));
		    	        }
		    			
		    			// Reply is offered only when no recipient has broadcast scope. recipients
		    			// must be non-null at this point.
		    			boolean isBroadcast = false;
		    			for(int i=0;i<currentMessage.recipients.size();i++){
		    				if(currentMessage.recipients.get(i).scope.equalsIgnoreCase("broadcast")){
		    					isBroadcast = true;
		    					break;
		    				}
		    			}
		    			
		    			if(!isBroadcast) {
		    				actionsList.add(new KeyValue(context.getResources().getString(R.string.message_reply_text),scopeType));
		    			}
		    			
		   				actionAdapter = new MessageActionAdapter(context, actionsList);
		    		    actionsGrid.setAdapter(actionAdapter);
		    		    
		    			actionsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		    				@Override
		    				public final void onItemClick(AdapterView< ? > parent, View v, int position, long id) {
		    						bottomBar.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
		    						if (actionDrawer != null && actionDrawer.isOpened()) 
		    						{
		    							actionDrawer.animateClose();
		    						}		    						
		    						KeyValue actionName = (KeyValue) parent.getAdapter().getItem(position);
		    						if (actionName != null) {
		    							actionInvoked(actionName.key);
		    			  			}
		    				}
		    			});
							actionDrawer.animateOpen();
					}
					
			        private MessageActionAdapter actionAdapter;
				});
			}
			
			// Row views are recycled. Every part below is reset to shown or hidden on each bind,
			// so nothing stays over from an earlier message.
			LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.table);
			layout.setVisibility(View.VISIBLE);

			footnoteView = (TextView) convertView.findViewById(R.id.tv_tib);
			ImageView profileImage = (ImageView) convertView.findViewById(R.id.profileImage);
			ImageView vipIcon = (ImageView) convertView.findViewById(R.id.vipIcon);
			LinkEnabledTextView messageAuthorName = (LinkEnabledTextView) convertView.findViewById(R.id.byUserName);
			subPeopleMoreView = (TextView) convertView.findViewById(R.id.sub_people_more);
			peopleSubName = (TextView) convertView.findViewById(R.id.people_sub_name);
			peopleSubIcon = (ImageView) convertView.findViewById(R.id.people_sub_icon);
			iconView = (ImageView) convertView.findViewById(R.id.people_sub_vip_icon);
			TextView createdTimeLbl = (TextView) convertView.findViewById(R.id.createdAt);
			TextView postShareCount = (TextView) convertView.findViewById(R.id.sharedPostCount);
			TextView sharePostLink = (TextView) convertView.findViewById(R.id.shareALinkOrCommentTextView);
			commentCountView = (TextView) convertView.findViewById(R.id.replies);
			commentIcon = (ImageView) convertView.findViewById(R.id.replyIcon);
			commentLabelView = (TextView) convertView.findViewById(R.id.dotReply);		
			ImageView privateIcon = (ImageView) convertView.findViewById(R.id.privateMessageLock);

			countView = (TextView) convertView.findViewById(R.id.likesCount);
			countLabelView = (TextView) convertView.findViewById(R.id.dot);
			logoView = (ImageView) convertView.findViewById(R.id.starImageView);
			avatarView = (ImageView) convertView.findViewById(R.id.unStarImageView);
			ImageView showMapButton = (ImageView) convertView.findViewById(R.id.showMapButton);
			TextView eventLocation = (TextView) convertView.findViewById(R.id.userLocationText);
			TextView eventMonth = (TextView) convertView.findViewById(R.id.calendarMonthTextView);
			TextView eventDate = (TextView) convertView.findViewById(R.id.calendarDateTextView);
			TextView eventTime = (TextView) convertView.findViewById(R.id.calendarStartDateTimeTextView);
			TextView eventDuration = (TextView) convertView.findViewById(R.id.calendarEventDurationTextView);
			ImageView eventTimeIcon = (ImageView) convertView.findViewById(R.id.calendarEventDurationIcon);
			TextView eventSubTitle = (TextView) convertView.findViewById(R.id.calendarEventLocationTextView);
			ImageView eventSubTitleIcon = (ImageView) convertView.findViewById(R.id.locationCalIcon);
			TextView eventDescription = (TextView) convertView.findViewById(R.id.calendarMoreInfoTextView);
			
			final RelativeLayout showRsvpPrompt = (RelativeLayout) convertView.findViewById(R.id.rsvpContainer);
			replyCountView = (TextView) convertView.findViewById(R.id.showRSVPStatusTextView);
			
			LinearLayout peopleStatusLayout = (LinearLayout) convertView
					.findViewById(R.id.attendingPeoplelayout);
			attendingContainer = (RelativeLayout) peopleStatusLayout.findViewById(R.id.attendingcontainer);
			footerBar = (RelativeLayout) peopleStatusLayout.findViewById(R.id.maybecontainer);
			notAttendingContainer = (RelativeLayout) peopleStatusLayout.findViewById(R.id.notattendingcontainer);

			attendingCountView = (TextView) attendingContainer.findViewById(R.id.attendingCount);
			mayBeAttendingCountView = (TextView) footerBar.findViewById(R.id.maybeCount);
			notAttendingCountView = (TextView) notAttendingContainer.findViewById(R.id.notattendingCount);
			
			RelativeLayout calenderContainer = (RelativeLayout) convertView.findViewById(R.id.calenderContainer);
			loadingPanel = (RelativeLayout) convertView.findViewById(R.id.questionsContainer);
			expirePollDetails = (TextView) convertView.findViewById(R.id.expirePollDetails);
			gallery = (Gallery) convertView.findViewById(R.id.gallery);
			attachmentLayout = (LinearLayout) convertView.findViewById(R.id.fileAssetContainer);
			
			checkBoxContainer = (LinearLayout) convertView.findViewById(R.id.checkBoxesContainer);
			radioButtonContainer = (LinearLayout) convertView.findViewById(R.id.radioButtonContainer);
			ViewGroup galleryContainer = (ViewGroup) convertView.findViewById(R.id.paggingContainer);
			leftImage = (ImageView) convertView.findViewById(R.id.likes_count_icon_sel);
			likeIcon = (ImageView) convertView.findViewById(R.id.likes_count_icon);
			attachmentLayout = (LinearLayout) convertView.findViewById(R.id.fileAssetContainer);
			
			final RelativeLayout likeContainer = (RelativeLayout) convertView.findViewById(R.id.likeunlikecontainer);
			
			final RelativeLayout shareContainer = (RelativeLayout) convertView.findViewById(R.id.starunstarcontainer);
			
			final RelativeLayout commentContainer = (RelativeLayout) convertView.findViewById(R.id.replycontainer);
		
			final RelativeLayout deleteContainer = (RelativeLayout) convertView.findViewById(R.id.deletecontainer);
			final LinearLayout linkContainer = (LinearLayout) convertView.findViewById(R.id.linkContainer);
			
			likeSecondUserNameView = (LinkEnabledTextView) convertView.findViewById(R.id.likeFirstNameTextView);
			likeSecondNameView = (LinkEnabledTextView) convertView.findViewById(R.id.likeSecondNameTextView);
			bodyView = (LinkEnabledTextView) convertView.findViewById(R.id.likeSecondUserNameTextView);
			andTextView = (TextView) convertView.findViewById(R.id.andTextView);
			likeThisTextView = (TextView) convertView.findViewById(R.id.likeThisTextView);
			
			//Add or Hide Actions Buttons

			if(!message.getActions().contains("like") && !message.getActions().contains("unlike")){
				likeSecondUserNameView.setVisibility(View.GONE);
				likeSecondNameView.setVisibility(View.GONE);
				bodyView.setVisibility(View.GONE);
				andTextView.setVisibility(View.GONE);
				likeThisTextView.setVisibility(View.GONE);
				likeContainer.setVisibility(View.GONE);
			} else {
				likeSecondUserNameView.setVisibility(View.VISIBLE);
				likeSecondNameView.setVisibility(View.VISIBLE);
				bodyView.setVisibility(View.VISIBLE);
				andTextView.setVisibility(View.VISIBLE);
				likeThisTextView.setVisibility(View.VISIBLE);
				likeContainer.setVisibility(View.VISIBLE);
			}
			
			final TextView votedCount = (TextView) convertView.findViewById(R.id.voteCount);	
			
			// This view is optional in some layouts, so a missing view is tolerated.
			View bottomTransparentView = convertView.findViewById(R.id.bottomTransparentView);
			if(bottomTransparentView!=null)
				bottomTransparentView.setVisibility(View.GONE);
			
			// Initialization End
			final User user = message.getUser();
			items = message.getSubjects();
			final ArrayList<Link> links = message.getLinks();
			
			//***************************File Resources ***********************
			androidVersionText =  AppSettings.getApiVersion();
        	if(androidVersionText.length()>3)
        		androidVersionText=androidVersionText.substring(0, 3);
        	
    		androidVersion = Float.valueOf(androidVersionText);    		
    		// Below 4.1 the old asset list is used. From 4.1 on, attachments come from
    		// fileResources, so this stays null and is only read in the below-4.1 branch.
    		ArrayList<Attachment> messageAttachments = (androidVersion < Float.valueOf("4.1")) ? message.getAssets() : null;

			likeUsers = message.getLikers();        
			final ArrayList<GeoLocation> geoLocations = message.getGeoLocations();		
			
			 final RelativeLayout eogContainer = (RelativeLayout) convertView.findViewById(R.id.eogContainer);
			 // The shared-item container starts hidden and is shown again only if the message has
			 // an eogAction.
			 eogContainer.setVisibility(View.GONE);
			 final HorizontalScrollView resourcesScrollView = (HorizontalScrollView) convertView.findViewById(R.id.resourcesContainer);
			 final HorizontalScrollView meetingScrollView = (HorizontalScrollView) convertView.findViewById(R.id.meetingContainer);
						
			 resourcesScrollView.setVisibility(View.GONE);
			 if (message.resources != null
					&& message.resources.size() > 0) {
				
				// HorizontalScrollView accepts only one direct child, so the previous content must
				// be removed before subRes2 is added.
				if(resourcesScrollView.getChildCount()>0)
					resourcesScrollView.removeAllViews();
				
				final LinearLayout subRes2 = new LinearLayout(context);
				LinearLayout.LayoutParams params66 = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params66.rightMargin = 2;
				subRes2.setBackgroundColor(context.getResources().getColor(
						R.color.lighter_gray));
				subRes2.setPadding(TibbrUtils.dpToPx(context.getResources(), 2), TibbrUtils.dpToPx(
						context.getResources(), 2),
						TibbrUtils.dpToPx(context.getResources(), 2), TibbrUtils.dpToPx(
								context.getResources(), 2));
				subRes2.setLayoutParams(params66);
				// Every resource card gets the width from TibbrUtils.getResourceWidth, plus a 2 px
				// right margin.
				int length= message.resources.size();
				resourcesScrollView.setVisibility(View.VISIBLE);
				

				
				if(subRes2.getChildCount()>0)
					subRes2.removeAllViews();
				for (int m = 0; m < length; m++) {
					resourcesScrollView.setVisibility(View.VISIBLE);
					float width=TibbrUtils.getResourceWidth(context);
					View resVIew = LayoutInflater.from(context).inflate(
							R.layout.view_tibbr_resources, null);
			        RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams((int) width,RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.rightMargin = 2;
			        resVIew.setLayoutParams(params);						
					ImageView resourceImage = (ImageView) resVIew
							.findViewById(R.id.resourceImage);
					ImageView resTypeImage = (ImageView) resVIew
							.findViewById(R.id.resourceTypeImage);
					TextView resourceDescription = (TextView) resVIew
							.findViewById(R.id.resourceDescription);
					FlowLayout resourcesActionContainer = (FlowLayout) resVIew
							.findViewById(R.id.resourcesActionContainer);
					
					resourcesActionContainer.setVisibility(View.GONE);
					
					// actionLinks must be non-null for every resource. An empty list leaves the
					// button bar hidden.
					if (message.resources.get(m).actionLinks.size() > 0) {
						resourcesActionContainer.setVisibility(View.VISIBLE);
						
						if(resourcesActionContainer.getChildCount()>0)
							resourcesActionContainer.removeAllViews();
						
						for(int g=0; g<message.resources.get(m).actionLinks.size();g++){
							
							View buttonView = LayoutInflater.from(context).inflate(
									R.layout.view_button, null);
							Button btn = (Button)buttonView.findViewById(R.id.res);
							btn.setVisibility(View.VISIBLE);
							btn.setText("  "+message.resources.get(m).actionLinks.get(g).label+"  ");
							// The loop indices are copied to finals so the click listener can read
							// the resource and link when clicked.
							final int min=m, h=g;
							btn.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									// Internal links with a non-negative id open through
									// TibbrUtils.openUrl. All others go to an external ACTION_VIEW
									// intent.
									if(message.resources.get(min).actionLinks.get(h).internal&& message.resources.get(min).actionLinks.get(h).id>=0){
										TibbrUtils.openUrl(TibbrUtils.getAbsoluteUrl(message.resources.get(min).actionLinks.get(h).url), context);
									}			
									else
									{
										Intent intent = new Intent(Intent.ACTION_VIEW);
										intent.setData(Uri.parse(TibbrUtils.getAbsoluteUrl(message.resources.get(min).actionLinks.get(h).url)));
										context.startActivity(intent);
									}
								}
							});
							resourcesActionContainer.addView(buttonView);
						}
					}
					
					// Only "og:file" resources get a card. Other types are skipped, so subRes2 may
					// stay empty.
					if (message.resources.get(m).type.equalsIgnoreCase("og:file")) {
						if (message.resources.get(m).appIconUrl != null) {
							imageLoader.b(resourceImage)
								.a(TibbrUtils.getAbsoluteUrl(TibbrUtils.getImageUrl(message.resources.get(m).appIconUrl, 1)));
						}	
						// The type icon is chosen from fileName if non-blank, else from title,
						// else the unknown icon.
						if (message.resources.get(m).fileName != null&& message.resources.get(m).fileName.trim().length() > 0)
							setFileIcon(resTypeImage, message.resources.get(m).fileName, message.resources.get(m).fileContentType);
						else if (message.resources.get(m).title != null
								&& message.resources.get(m).title.trim().length() > 0)
							setFileIcon(resTypeImage, message.resources.get(m).title, message.resources.get(m).fileContentType);
						else {
							 imageLoader.b(resTypeImage).b(R.drawable.ic_icon_unknown);
						}
						
						// The description follows the same order, fileName then title. When both
						// are blank, the text is left as inflated.
						if (message.resources.get(m).fileName != null
								&& message.resources.get(m).fileName.trim()
										.length() > 0) {
							resourceDescription.setText(message.resources
									.get(m).fileName);
						} else if (message.resources.get(m).title != null
								&& message.resources.get(m).title.trim()
										.length() > 0) {
							resourceDescription
									.setText(message.resources.get(m).title);
						}
						subRes2.addView(resVIew);
					}
				
				}
				
				  resourcesScrollView.setFocusable(false);
				  resourcesScrollView.setFocusableInTouchMode(false);
				  // An empty strip is not attached, so the scroll view shows with no content.
				  if(subRes2.getChildCount()>0)
					  resourcesScrollView.addView(subRes2);
				  
				  // Touching the strip turns off the reply screen's swipe layout, so a horizontal
				  // drag is not taken as a swipe. Returning false lets the scroll view still
				  // handle the touch.
				  resourcesScrollView.setOnTouchListener(new View.OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (context instanceof UIReplyScreen) {
								((UIReplyScreen) context).swipeLayout.setEnabled(false);
							}
							return false;
						}
					});

			} else {
				resourcesScrollView.setVisibility(View.GONE);
			}
			 
			 // Cleared before the check, so a message without meetings also drops an earlier
			 // message's meeting cards.
			 if(meetingScrollView.getChildCount()>0)
				 meetingScrollView.removeAllViews();
			 
			 if (message.meetingResources!=null && message.meetingResources.size() > 0) {
			
					final LinearLayout subRes21 = new LinearLayout(context);
					LinearLayout.LayoutParams params63 = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					params63.rightMargin = 2;
					subRes21.setBackgroundColor(context.getResources().getColor(
							R.color.lighter_gray));
					subRes21.setPadding(TibbrUtils.dpToPx(context.getResources(), 2), TibbrUtils.dpToPx(
							context.getResources(), 2),
							TibbrUtils.dpToPx(context.getResources(), 2), TibbrUtils.dpToPx(
									context.getResources(), 2));
					subRes21.setLayoutParams(params63);
					int length= message.meetingResources.size();
					meetingScrollView.setVisibility(View.VISIBLE);
					subRes21.removeAllViews();
					
					for (int m = 0; m < length; m++) {
						meetingScrollView.setVisibility(View.VISIBLE);
						float width=TibbrUtils.getResourceWidth(context);
						meetingScrollView.setVisibility(View.VISIBLE);
						View resVIew = LayoutInflater.from(context).inflate(
								R.layout.view_tibbr_resources, null);
				        RelativeLayout.LayoutParams params2=new RelativeLayout.LayoutParams((int) width,RelativeLayout.LayoutParams.WRAP_CONTENT);
						params2.rightMargin = 2;
				        resVIew.setLayoutParams(params2);
						ImageView resTypeImage = (ImageView) resVIew
								.findViewById(R.id.resourceTypeImage);
						TextView resourcesActionView = (TextView) resVIew
								.findViewById(R.id.resourcesActionView);
						TextView joinMeetingTextView = (TextView) resVIew
								.findViewById(R.id.joinMeetingTextView);
						
						joinMeetingTextView.setVisibility(View.GONE);
						
						// Only resources whose type contains "meeting" get a card and a Join
						// action.
						if (message.meetingResources.get(m).type.contains("meeting")) {
							joinMeetingTextView.setVisibility(View.VISIBLE);
							
							if (message.meetingResources.get(m).iconUrl != null) {
								imageLoader.b(resTypeImage)
								.a(TibbrUtils.getImageUrl(message.meetingResources.get(m).iconUrl, 3));
							}

							final int min=m;
							joinMeetingTextView.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									// The meeting id and key are read when Join is clicked, using
									// the index captured in min.
									int meetingId = message.meetingResources.get(min).id;
									String meetingKey = message.meetingResources.get(min).key;
									Context meetingContext = context;
									AppSettings.refreshSettings();
									TibbrUtils.openUrl(TibbrUtils.getAbsoluteUrl(ApiUrls.getMeetingUrl(meetingId,
											meetingKey)), context);
								}
							});
							
							resourcesActionView.setText(message.meetingResources.get(m).description);
							subRes21.addView(resVIew);
						}
					}
					meetingScrollView.setFocusable(false);
					meetingScrollView.setFocusableInTouchMode(false);
					if(subRes21.getChildCount()>0)
							meetingScrollView.addView(subRes21);
					
					meetingScrollView.setOnTouchListener(new View.OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (context instanceof UIReplyScreen) {
								((UIReplyScreen) context).swipeLayout.setEnabled(false);
							}
							return false;
						}
					});

				} else {
					meetingScrollView.setVisibility(View.GONE);
				}
			 
			// Shared link or comment action
			if (message.eogAction != null) {
				sharePostLink.setVisibility(View.VISIBLE);
				// eventType must be non-null. Both eventType and resource type are only checked by
				// substring.
				String eventType = message.eogAction.actionType;
				String appName = "";
				if(message.eogAction.resource!=null)
					appName = message.eogAction.resource.type;
				String linkName = null;
				// Drops the first three characters of the type. For example, "og:link" gives
				// "link". If the type is shorter than three characters, substring throws and
				// linkName stays null.
				try {
					linkName = appName.substring(3);
				} catch (Exception e) {
				}
				
				if(eventType.contains("share")){
					// A trailing full stop is added to the formatted share or comment sentence.
					sharePostLink.setText(context.getResources().getString(R.string.share_a_link_text, linkName) + ".");
				}
				else if(eventType.contains("comment")){
					sharePostLink.setText(context.getResources().getString(R.string.comment_a_link_text, linkName) + ".");
				}
				
				eogContainer.setVisibility(View.VISIBLE);
				// The container is cleared first so recycled rows show only this message's shared
				// item.
				eogContainer.removeAllViews();				
				View sharedPost = LayoutInflater.from(context).inflate(
						R.layout.view_eog_action_shared, null);
				ImageView eogImageView = (ImageView) sharedPost
						.findViewById(R.id.eogTypeImage);
				ImageView tibuserImage = (ImageView) sharedPost
						.findViewById(R.id.eogImage);
				
				// File resources show a file-type icon plus the app icon. Other resources show
				// their thumbnail if one is given.
				if(message.eogAction.resource!=null && message.eogAction.resource.type!=null && message.eogAction.resource.type.contains("file")){
					setFileIcon(eogImageView, message.eogAction.resource.fileName, message.eogAction.resource.fileContentType);
				
					if (message.eogAction.resource.appIconUrl != null) {
						imageLoader.b(tibuserImage)
							.a(TibbrUtils.getImageUrl(message.eogAction.resource.appIconUrl, 1), true);
					}
				
				} else if(message.eogAction.resource!=null && message.eogAction.resource.thumbnailUrl !=null && message.eogAction.resource.thumbnailUrl.length()>0){

					imageLoader.b(eogImageView)
						.a(TibbrUtils.getAbsoluteUrl(message.eogAction.resource.thumbnailUrl), true);
				}
				
				TextView eogTitle = (TextView) sharedPost
						.findViewById(R.id.eogTitle);
				eogTitle.setText(message.eogAction.title);
				
				TextView eogDescription = (TextView) sharedPost
						.findViewById(R.id.eogDescription);
				eogDescription.setText(message.eogAction.description);
				
				sharedPost.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public final void onClick(final View arg0) {
						
						// mimeType is reassigned only when a resource exists. Otherwise it keeps
						// the value from an earlier click.
						if(message.eogAction.resource!=null)
							mimeType = message.eogAction.resource.type;
						
						// Links open the URL stored in the description, with "&disposition=inline"
						// added.
						if(mimeType!=null && mimeType.contains("og:link")){
							
							if(message.eogAction.description!=null){
								TibbrUtils.openUrl(message.eogAction.description + "&disposition=inline",context);
							} 
						}
						else if(mimeType!=null && mimeType.contains("og:file"))
						{
							if(message.eogAction.resource!=null ){
								// Native files go to the audio player or to a preview/download
								// choice. Other file sources open the first non-empty url,
								// downloadPath or linkUrl.
								if(message.eogAction.resource.source!=null && message.eogAction.resource.source.equalsIgnoreCase("tibbr_native_files"))
								{ 
									FileResource filesModel = message.eogAction.resource;
									// For native files, bundleId holds the resource url, and
									// downloadUrl holds its content type.
									bundleId = filesModel.url;
									downloadUrl = filesModel.fileContentType;
									fileName = filesModel.fileName;
									
									// An ".mp3" in either the file name or the content type sends
									// the file to the audio player.
									if((fileName.contains(".mp3")||downloadUrl.contains(".mp3")))
									{
									    Intent intent = new Intent(context, AudioPlayerActivity.class);
									    intent.putExtra("resourcesModel", filesModel);
									    context.startActivity(intent);
									} else {																
										// This local dialog shadows the progress dialog field.
										// Each button dismisses it before starting its own action.
										final Dialog downloadDialog = new Dialog(context);
											downloadDialog
													.setTitle(context.getResources().getString(
															R.string.select_a_action_title));
											downloadDialog
													.setContentView(R.layout.dialog_box_preview_download_asset);
											Button previewBtn = (Button) downloadDialog
													.findViewById(R.id.preview);
											Button downloadBtn = (Button) downloadDialog
													.findViewById(R.id.download);

											downloadDialog.show();
											previewBtn
													.setOnClickListener(new View.OnClickListener() {
														@Override
														public final void onClick(View arg0) {
															downloadDialog.dismiss();
															previewFile();
														}
													});
							
											downloadBtn
													.setOnClickListener(new View.OnClickListener() {
														@Override
														public final void onClick(View arg0) {
															downloadDialog.dismiss();
															downloadFile();
														}
													});
									}
								
								} else {
									Intent intent = new Intent(Intent.ACTION_VIEW);
									// If url, downloadPath and linkUrl are all empty, the intent
									// is started with no data.
									if(message.eogAction.resource.url!=null && message.eogAction.resource.url.trim().length()>0){
										
										intent.setData(Uri.parse(TibbrUtils.getAbsoluteUrl(message.eogAction.resource.url)));
										
									} else if(message.eogAction.resource.downloadPath!=null && message.eogAction.resource.downloadPath.length()>0)
										intent.setData(Uri.parse(TibbrUtils.getAbsoluteUrl(message.eogAction.resource.downloadPath)));
									else if(message.eogAction.resource.linkUrl!=null && message.eogAction.resource.linkUrl.length()>0)
										intent.setData(Uri.parse(TibbrUtils.getAbsoluteUrl(message.eogAction.resource.linkUrl)));
									
									context.startActivity(intent);
								}
							}
						}
						else if(message.eogAction.resource!=null)
						{ 
							if(message.eogAction.resource.actionLinks!=null && message.eogAction.resource.actionLinks.size()>0){
								for(int p=0; p<message.eogAction.resource.actionLinks.size();p++){
									// Every action link with a non-blank name and a positive id is
									// opened, not just the first one.
									if(message.eogAction.resource.actionLinks.get(p).name!=null && message.eogAction.resource.actionLinks.get(p).name.trim().length()>0 && message.eogAction.resource.actionLinks.get(p).id>0){
										TibbrUtils.openUrl(TibbrUtils.getAbsoluteUrl(ApiUrls.getActionLinkUrl(message.eogAction.resource.actionLinks.get(p).id)),context);
									}
								}
							}															
						}
					}
				});
				eogContainer.addView(sharedPost);
			} else {
				eogContainer.setVisibility(View.GONE);
				sharePostLink.setVisibility(View.GONE);
			}
			
			//Embedded Json Screen
			if (message.embeddedMessageJson != null) {
				
	        	// The embedded post is parsed again on every bind.
	        	final Message2 embeddedMessage = new Message2(message.embeddedMessageJson, context);
	        	//Embedded Json container
	        	final RelativeLayout sharePostContainer = (RelativeLayout) convertView.findViewById(R.id.sharePostsContainer);
	        	sharePostContainer.setVisibility(View.VISIBLE);
	        	
				// The recycled container is cleared so only one embedded post shows.
				if(sharePostContainer.getChildCount()>0)
					sharePostContainer.removeAllViews();
				
				View eogActionSharedPost = LayoutInflater.from(context).inflate(
				R.layout.view_sharepost_container, null);
				
				TextView sharedMessage = (TextView) eogActionSharedPost
				.findViewById(R.id.sharedMessage);
				
				sharedMessage.setText(message.bodyText);

				 TextView sharedPostedToPersonName = (TextView) eogActionSharedPost
				 .findViewById(R.id.sharedPersonName);
				 TextView sharePostedToTextView = (TextView) eogActionSharedPost
				 .findViewById(R.id.shareMorePostedToPersonName);
				
				sharedPostedToPersonName.setSingleLine();
		        sharedPostedToPersonName.setText(message.displayName);
		        
		        
		        if(message.embeddedSubjects != null && message.embeddedSubjects.size() > 1){
		        	sharePostedToTextView.setVisibility(View.VISIBLE);
		        	// One subject is named directly. The rest are counted, e.g. 4 subjects show "
		        	// . 3 more".
		        	sharePostedToTextView.setText(" . " + (message.embeddedSubjects.size()-1) + " " + context.getResources().getString(R.string.more_small_text));
								
		        	sharePostedToTextView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							
							Intent intent = new Intent(context, UIShowCustomList.class);
							intent.putExtra("subjectPeopleList", message.embeddedSubjects);
							context.startActivity(intent);
						}
					});
				} else {
					sharePostedToTextView.setVisibility(View.GONE);
				}
				
				sharedPostedToPersonName.setOnClickListener(authorClickListener);
			
				
				ImageView shareProfileImage = (ImageView) eogActionSharedPost
				.findViewById(R.id.sharedPersonProfileImage);	
				
						
				String image = TibbrUtils.getImageUrl(message.profileImageUrl, 1);
				// Asks for the full-size avatar. For example, ".../p_small.png" becomes
				// ".../p_original.png".
				image = image.replace("_small", "_original");
				imageLoader.b(shareProfileImage).a(image, false, 0, R.drawable.ic_missing_people_image_medium);
						
				
				shareProfileImage.setOnClickListener(authorClickListener);
				
				TextView messageDateTime = (TextView) eogActionSharedPost
				.findViewById(R.id.sharedTimeText);
				
				messageDateTime.setText(dateFormatter.formatRelativeTime(message.createdAtText));
				
				TextView sharePostedToTextView1 = (TextView) eogActionSharedPost
				.findViewById(R.id.sharelikeCountView);
				
				sharePostedToTextView1.setText(" . " + message.likesText);
				TextView sharePostedToPerson = (TextView) eogActionSharedPost
				.findViewById(R.id.sharePostedToPersonName);
				
				sharePostedToPerson.setSingleLine();
				sharePostedToPerson.setText(message.embeddedUserName);
				sharePostedToPerson.setOnClickListener(onDeleteClick);
				
				TextView sharereplyCountView = (TextView) eogActionSharedPost
				.findViewById(R.id.sharereplyCountView);
				
				sharereplyCountView.setText(" . " + message.repliesText);
				
				TextView eogViewFullPost = (TextView) eogActionSharedPost
				.findViewById(R.id.shareViewFullPost);
				
				sharePostContainer.addView(eogActionSharedPost);
				
				 //View Full Post Click Listener
			    eogViewFullPost.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public final void onClick(final View arg0) {
						if(embeddedMessage!=null){
							
							// The cache is left holding only the embedded message, under its id.
							// That id is also passed in the bundle. Results come back under
							// request code 11.
							cache.clear();
							cache.put(embeddedMessage.id, embeddedMessage);
							
							Intent intent = new Intent(context,UIReplyScreen.class);					
							Bundle bundle = new Bundle();
							
							bundle.putInt("position", 1);
							bundle.putInt("messageId", embeddedMessage.id);
							bundle.putBoolean("isReplyClick", false);
							bundle.putString("screen","SHAREPOSTSCONTAINER");
							intent.putExtras(bundle);
							((Activity) context).startActivityForResult(intent, 11);
							
							HashMap eventParams = new HashMap<>();
							Context eventContext = context;
	    					eventParams.put("parent_id",
	    							String.valueOf(AppSettings.getLoggedInUserId()));
	    					AppSettings.logEvent();
						}
					}
				});
			}
		
			//Embedded Community
			if (message.embeddedCommunityJson != null) {
	        	
	        	//Embedded Json container
	        	final RelativeLayout sharePostContainer = (RelativeLayout) convertView.findViewById(R.id.sharePostsContainer);
	        	// Communities use the same container and layout as embedded posts, with the "to"
	        	// labels hidden.
	        	sharePostContainer.setVisibility(View.VISIBLE);

				View eogActionSharedPost = LayoutInflater.from(context).inflate(
				R.layout.view_sharepost_container, null);
				
				TextView sharedMessage = (TextView) eogActionSharedPost
				.findViewById(R.id.sharedMessage);
				
				sharedMessage.setText(message.bodyText);

				 TextView sharedPostedToPersonName = (TextView) eogActionSharedPost
				 .findViewById(R.id.sharedPersonName);				
				
				sharedPostedToPersonName.setSingleLine();
		        sharedPostedToPersonName.setText(message.displayName);
		        
		        TextView toText = (TextView) eogActionSharedPost
		        		.findViewById(R.id.sharePostedToTextView);
		        toText.setVisibility(View.GONE);
				
				TextView sharePostedToPerson = (TextView) eogActionSharedPost
				.findViewById(R.id.sharePostedToPersonName);	
				sharePostedToPerson.setVisibility(View.GONE);
				
				ImageView shareProfileImage = (ImageView) eogActionSharedPost
				.findViewById(R.id.sharedPersonProfileImage);					
				
				String image = TibbrUtils.getImageUrl(message.profileImageUrl, 1);
				image = image.replace("_small", "_original");
				imageLoader.b(shareProfileImage).a(image, false, 0, R.drawable.ic_missing_people_image_medium);
						
				
				TextView messageDateTime = (TextView) eogActionSharedPost
				.findViewById(R.id.sharedTimeText);
				
				messageDateTime.setText(dateFormatter.formatRelativeTime(message.createdAtText));
				
				TextView sharePostedToTextView1 = (TextView) eogActionSharedPost
				.findViewById(R.id.sharelikeCountView);
				
				sharePostedToTextView1.setText(" . " + message.likesText);
				// The label was hidden above. Its text is still set, but it stays hidden.
				sharePostedToPerson = (TextView) eogActionSharedPost
				.findViewById(R.id.sharePostedToPersonName);				
				
				sharePostedToPerson.setSingleLine();
				sharePostedToPerson.setText(message.embeddedUserName);
				
				TextView sharereplyCountView = (TextView) eogActionSharedPost
				.findViewById(R.id.sharereplyCountView);
				
				sharereplyCountView.setText(" . " + message.repliesText);
				
				TextView eogViewFullPost = (TextView) eogActionSharedPost
				.findViewById(R.id.shareViewFullPost);
				
				sharePostContainer.addView(eogActionSharedPost);
				
				
				 //View Full Post Click Listener
			    eogViewFullPost.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public final void onClick(final View arg0) {
								
					   	// Opens the community with an empty first argument and the message's
					   	// community URL.
					   	communityAction("", message.communityUrl);
					}
				 });
			}
			
			
			footnoteView.clearFocus();
			footnoteView.setFocusable(true);
			
			
			//URL LINKS
			
				// Mentions
				if (AppSettings.isMentionsEnabled()) {	
					
					// With mentions on, three passes build the HTML: hashtags, then URLs, then
					// @[Type:id|name] mentions. Each pass reads the previous pass's output.
					String text;
					// Plain content is used when it matches the rich content, ignoring case.
					// Otherwise the rich content is used, because it carries the mention markup.
					if (message.getContent().trim().equalsIgnoreCase(
							message.getRichContent().trim().toLowerCase())) {
						
						if (message.getContent().contains("http://")|| message.getContent().contains("https://")) {
							message.getContent().replaceAll("&nbsp"," ");
							// Padding each <br> with spaces gives the hashtag pattern the
							// whitespace it needs before a "#", and gives the truncation a space
							// to cut at.
							text = message.getContent().replaceAll("<br>", "  <br>  ");
						} else {
							text = message.getContent();
							
							if(text.contains("<br>"))
								text = message.getContent().replaceAll("<br>", "  <br>  ");
						}
						
					}  else { 
						text = message.getRichContent();
						
						// A space is put in front of every user mention so it never runs into the
						// word before it.
						if(text.contains("@[User:"))
							text = text.replace("@[User:", " @[User:");						
					}
					
					text = TibbrUtils.prepareMentions(text);	
					
					// This is the length before any link markup is added. The copy action compares
					// it with 1500.
					messageLength = text.length();
		            
					Pattern pattern = Pattern.compile("^#\\w+|\\s#\\w+");			
				    Matcher matcher = pattern.matcher(text); 
				    
				    StringBuffer sb = new StringBuffer();			   
				    while (matcher.find()) {
				    	matcher.appendReplacement(sb, "<a href='com.tibco.tibbr.android://tibbr/messages/" + matcher.group() + "'>" + matcher.group() + "</a>");
				    }
				    
				    matcher.appendTail(sb);
				    
					Pattern p = Pattern.compile("((?i)\\b((((http|https|HTTPS?|ftp|file):\\/\\/)|www[.])|WWW[.])[-a-zA-Z0-9+&@#\\/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#\\/%=~_|])");
					Matcher m = p.matcher(sb.toString());

					StringBuffer sb1 = new StringBuffer();			   
					while (m.find()) {
						m.appendReplacement(sb1, "<a href='com.tibco.tibbr.android://tibbr/url/" + m.group() + "'>" + m.group() + "</a>");
					}
					
					m.appendTail(sb1);
					
					final StringBuffer sb2 = new StringBuffer();
					Pattern p1 = Pattern.compile("@\\[(.*?):(\\d+)\\|(.*?)\\]");
				    Matcher m1 = p1.matcher(sb1.toString());
	            	while (m1.find()) {
				    	if(m1.group(1).equalsIgnoreCase("User")||m1.group(1).equalsIgnoreCase("Subject")||m1.group(1).equalsIgnoreCase("Message")||m1.group(1).equalsIgnoreCase("Group")){
				    		m1.appendReplacement(sb2, "<a href='com.tibco.tibbr.android://tibbr/"+m1.group(1) + "/" + m1.group(2) + "/" + m1.group(3) +"'> " + m1.group(3) +" </a>");
				    	} else {
				    		 m1.appendReplacement(sb2, "<b>" + m1.group(3) + "</b>");
				    	}
				    }
				    
	              	m1.appendTail(sb2);
	              	
	              	try{
	              		
	              		// Long bodies are cut to 1500 characters, markup included, then back to
	              		// the last space. For example, a 1900-character string with its last space
	              		// at index 1496 keeps 1496 characters. With no space, substring throws and
	              		// the catch below shows the raw content.
	              		if(sb2.toString().length()>1500)
	              		{
	              			String shortString = sb2.toString().substring(0,1500);
	              			shortString= shortString.substring(0,shortString.lastIndexOf(" "));
						    	              		    
		             		// Query messages show the query title and " -- " before the body.
		             		// getQuery() must be non-null for this type.
		             		if (message.getMessageType().equalsIgnoreCase("query")) {	
		     		    		footnoteView
		     					.setText(message.getQuery().getTitle()
		     					+ " -- "
		     							+ Html.fromHtml(
		     									shortString, null,
		     									new ListItemTagHandler()));
		     					
		     				} else {
		     					footnoteView
		     					.setText((Html.fromHtml(shortString, null,
		     							new ListItemTagHandler())));
		     				}
							// LinkMovementMethod makes the generated <a> links clickable.
							footnoteView.setMovementMethod(LinkMovementMethod.getInstance());
							// Truncated bodies end with a link to the full message detail for this
							// id.
							footnoteView.append(Html.fromHtml("<a href='com.tibco.tibbr.android://tibbr/messageDetail/" + message.getId() + "/true'> (" + context.getResources().getString(R.string.continue_text) + ")</a>",null,new ListItemTagHandler()));
							removeLinkUnderlines(footnoteView);
						
	              		} else {
	              			
	              			if (message.getMessageType().equalsIgnoreCase("query")) {	
		     					footnoteView
		     					.setText(message.getQuery().getTitle()
		     					+ " -- "
		     							+ Html.fromHtml(
		     									sb2.toString(), null,
		     									new ListItemTagHandler()));
		     					
		     				} else {
		     					footnoteView
		     					.setText((Html.fromHtml(sb2.toString(), null,
		     							new ListItemTagHandler())));
		     				}
							footnoteView.setMovementMethod(LinkMovementMethod.getInstance());
							removeLinkUnderlines(footnoteView);
						}	
	              		 	              		
	              	}catch(Exception e){
	              		 // If formatting fails at any point, the unformatted content is shown
	              		 // instead, markup included.
	              		 footnoteView.setText(message.getContent());
	              	}

				} else {
					String text;
					// With mentions off, only URLs are linked. Hashtags and mention markup are
					// left as they are.
					if (message.getContent().contains("http://")|| message.getContent().contains("https://")) {
						message.getContent().replaceAll("&nbsp"," ");
						text = message.getContent().replaceAll("<br>", "  <br>  ");
					}else{
						text = message.getContent();
						if(text.contains("<br>"))
							text = message.getContent().replaceAll("<br>", "  <br>  ");
					}	
					
					messageLength = text.length();
					
					Pattern p = Pattern.compile("((?i)\\b((((http|https|HTTPS?|ftp|file):\\/\\/)|www[.])|WWW[.])[-a-zA-Z0-9+&@#\\/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#\\/%=~_|])");
					Matcher m = p.matcher(text);

					StringBuffer sb = new StringBuffer();			   
					while (m.find()) {
						m.appendReplacement(sb, "<a href='com.tibco.tibbr.android://tibbr/url/" + m.group() + "'>" + m.group() + "</a>");
					}
					
					m.appendTail(sb);
					
					try{
	              		
	              		// Same 1500-character cut as above, but with no query-title prefix.
	              		if(sb.toString().length()>1500)
	              		{
	              			String shortString = sb.toString().substring(0,1500);
	              			shortString= shortString.substring(0,shortString.lastIndexOf(" "));
						    	              		    
	              			footnoteView.setText(Html
								.fromHtml((shortString), null,
										new ListItemTagHandler()));
							footnoteView.setMovementMethod(LinkMovementMethod.getInstance());
							footnoteView.append(Html.fromHtml("<a href='com.tibco.tibbr.android://tibbr/messageDetail/" + message.getId() + "/true'> (" + context.getResources().getString(R.string.continue_text) + ")</a>",null,new ListItemTagHandler()));
							removeLinkUnderlines(footnoteView);
						
	              		} else {
	              			if (footnoteView != null) {
								footnoteView.setText(Html
										.fromHtml((sb.toString()), null,
												new ListItemTagHandler()));
								footnoteView
										.setMovementMethod(LinkMovementMethod
												.getInstance());
								removeLinkUnderlines(footnoteView);
								
							}
	              		 	              		
	              		}
	              	}catch(Exception e){
	              		 footnoteView.setText(message.getContent());
	              	}
				}

			// long press listener			
			actionCallback = new ActionMode.Callback() {
					// Action mode for the long-pressed body text, with a single Copy item.
					@Override
					public boolean onCreateActionMode(ActionMode mode,
							Menu menu) {
						MenuInflater inflater = mode.getMenuInflater();
						mode.setTitle(context.getResources().getString(
								R.string.text_selection_title));
						inflater.inflate(R.menu.activity_main, menu);
						return true;
					}

					@Override
					public void onDestroyActionMode(ActionMode mode) {

					}

					@Override
					public boolean onPrepareActionMode(ActionMode mode,
							Menu menu) {
						// Returning false tells the framework the menu was not changed here.
						return false;
					}

					@Override
					public boolean onActionItemClicked(ActionMode mode,
							MenuItem item) {
						switch (item.getItemId()) {
						case R.id.menu_copy:
							android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context
									.getSystemService(Context.CLIPBOARD_SERVICE);
							String copiedText = footnoteView
									.getText().toString();
							
							// The appended "(continue)" link text is removed from the copy, but
							// only when the source text was over 1500 characters.
							if(copiedText.contains("("+context.getResources().getString(R.string.continue_text)+")")
								 && messageLength>1500){
							int index = copiedText.lastIndexOf("("+context.getResources().getString(R.string.continue_text)+")");
									 	 	if(index!=-1){
									 	 		copiedText=copiedText.substring(0, index);
								 	 		}
										 }
							clipboard.setText(copiedText);
							mode.finish();
							return true;
						default:
							return false;
						}
					}
					
				};
				footnoteView
						.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(
									final View paramView) {
								// The copy reads from the view that was long-pressed.
								footnoteView = (TextView) paramView;
								((Activity) context).startActionMode(actionCallback);
								// The long press is not consumed, so other handling on the view
								// still runs.
								return false;
							}
						});

			
			// When isVisible is false the author name gets linked text. Otherwise it gets plain
			// text.
			if (!isVisible) {
				messageAuthorName.setLinkedText(description);
				
			} else {
				messageAuthorName.setText(description);
			}
			
			messageAuthorName.setOnClickListener(new View.OnClickListener() {				
				@Override
				public final void onClick(final View v) {					
					// Only id, login and the two name fields are copied into the User passed to
					// the wall screen.
					User userModel = new User();
					userModel.id = user.id;
					userModel.login = user.login;
					userModel.firstName = user.firstName;			
					userModel.lastName = user.lastName;
					Intent intent = new Intent(context, UIUserWallScreenPager.class);
					intent.putExtra("userModel", userModel);				
					context.startActivity(intent);
				}
			});
			 
			// Action icon and lock by message scope
			if (message.isPrivate()) {
				// The options icon follows the same priority as the action sheet: private, then
				// event, then public. The lock is shown only for private messages.
				optionsImg
						.setImageResource(R.drawable.ic_more_action_private);
				privateIcon.setVisibility(View.VISIBLE);
			} else {
				if (message.getCalendar() != null) {
					optionsImg
							.setImageResource(R.drawable.ic_more_action_event);
					privateIcon.setVisibility(View.GONE);
				} else {
					optionsImg
							.setImageResource(R.drawable.ic_more_action_public);
					privateIcon.setVisibility(View.GONE);
				}				
			}
			
			try {
				// A placeholder bitmap goes in before the loader request below. A failure here is
				// printed and ignored.
				profileImage.setImageBitmap(appUtils.getSecondBitmap());  
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			
			com.a.b.e options = new com.a.b.e();
	    	options.i = 0;  	
	    	imageLoader.b(profileImage).a(TibbrUtils.getImageUrl(category, 3), options);
			
			profileImage.setOnClickListener(new View.OnClickListener() {				
				@Override
				public final void onClick(final View v) {					
					User userModel = new User();
					userModel.id = user.id;
					userModel.login = user.login;
					userModel.firstName = user.firstName;			
					userModel.lastName = user.lastName;
					Intent intent = new Intent(context, UIUserWallScreenPager.class);
					intent.putExtra("userModel", userModel);				
					context.startActivity(intent);
				}
			});
			
			// Date
			if (createdTimeLbl != null)
				createdTimeLbl.setText(dateFormatter.formatRelativeTime(message.getCreatedAt()));
			
			// Count for shared posts
			if(message.sharesCount != -1 && message.sharesCount != 0){
				postShareCount.setVisibility(View.VISIBLE);
				
				if(message.sharesCount == 1) {
					postShareCount.setText(message.sharesCount  + " " + context.getResources().getString(R.string.share_text));
				} else {
					postShareCount.setText(message.sharesCount  + " " + context.getResources().getString(R.string.shares_text));
				}
					
			} else {
				// INVISIBLE rather than GONE, so the label keeps its space in the layout.
				postShareCount.setVisibility(View.INVISIBLE);
			}
    		 
    		if(user.getActions()!=null && user.getActions().contains("remove_vip")){
    			vipIcon.setVisibility(View.VISIBLE);
    		} else {
    			vipIcon.setVisibility(View.GONE);
    		}
    		
			
			// Reply count
			updateCommentCount();
			
			if(message.getActions()!=null){
				// "unstar" in the actions means the message is starred, so the unstar view is
				// shown instead of the star.
				if (message.getActions().contains("unstar")) {
					logoView.setVisibility(View.GONE);
					avatarView.setVisibility(View.VISIBLE);
				} else {
					logoView.setVisibility(View.VISIBLE);
					avatarView.setVisibility(View.GONE);
				}
			}
			
			shareContainer.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {					
					toggleStar(false);
				}
			});
			
	    	if(message.getActions().contains("delete")){
    			deleteContainer.setVisibility(View.VISIBLE);
    		}else{
    			deleteContainer.setVisibility(View.GONE);
    		}
    		
    		if(message.getActions().contains("star") || message.getActions().contains("unstar")){
    			shareContainer.setVisibility(View.VISIBLE);
    		}else{
    			shareContainer.setVisibility(View.GONE);
    		}
    		
    		// The preview check runs after the delete-action check, so previews never show delete,
    		// whatever the actions list says.
    		if(context instanceof UIReplyScreen){
    			if(((UIReplyScreen)context).isPreview()){
    				deleteContainer.setVisibility(View.GONE);
    			}
    		}
    		
			if (votedCount != null) {
				// When the layout has a vote count view, getAnswer() must be non-null.
				votedCount.setText("" + message.getAnswer().getVoteCount());
			}
			
			deleteContainer.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					AlertDialog.Builder alert_box = new AlertDialog.Builder(context);
					alert_box.setTitle(context.getResources().getString(R.string.are_you_sure_to_delete_message));
					alert_box.setNeutralButton(context.getResources().getString(R.string.ok_button),
							new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(final DialogInterface dialog,final int which) {
									// OK deletes at once. Cancel only dismisses.
									deleteMessage(false);
								}
							});

					alert_box.setNegativeButton(context.getResources().getString(
							R.string.cancel_text_capital_button),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										final DialogInterface dialog,
										final int which) {
									dialog.dismiss();
								}
							});

					alert_box.show();
				 

				}
				
			});
			
			// click listeners for comment
			commentContainer.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Touching the reply area opens the host's reply box if it is hidden.
					// Returning false lets the touch carry on as usual.
					if (context instanceof UIReplyScreen) {
						if(((UIReplyScreen) context).replyBox.getVisibility() == View.GONE)
						{
							((UIReplyScreen) context).replyRequested = true;
							((UIReplyScreen) context).showReplyBox(false);
						}
					} else if (context instanceof UIQueryMessageDetailScreen) {
						if(((UIQueryMessageDetailScreen) context).detailFragment.replyBox.getVisibility() == View.GONE)
						{
							((UIQueryMessageDetailScreen) context).detailFragment.replyRequested = true;
							((UIQueryMessageDetailScreen) context).detailFragment.showReplyBox(false);
						}
					}

					return false;
				}

			});
			

			// click listeners for like or unlike
			if (likeUsers.size() > 0) {
				
				// Below 4.1 the count comes from the likers list, from 4.1 on from likesCount. The
				// number is shown only with more than one liker. A single liker shows an empty
				// label.
				int likesCount = (androidVersion < Float.valueOf("4.1")) ? likeUsers.size() : message.likesCount;
								
				countView.setVisibility(View.VISIBLE);					
				countLabelView.setVisibility(View.VISIBLE);					
				
				if (likeUsers.size() > 1) {
					countView.setText(String.valueOf(likesCount));
				} else {
					countView.setText("");
				}
			}

			else {
				countLabelView.setVisibility(View.GONE);
				countView.setVisibility(View.GONE);
			}

			// The current user's id in the actions marks the message as liked by that user.
			if (message.getActions().contains(currentUserId)) {
				likeIcon.setVisibility(View.VISIBLE);
				leftImage.setVisibility(View.GONE);
			} else {
				likeIcon.setVisibility(View.GONE);
				leftImage.setVisibility(View.VISIBLE);
			}
			
			//Refresh Like Bundle Views
	        if(androidVersion < Float.valueOf("4.1")) {
	        	refreshBundleViews();
	        } else {
	        	refreshLikeViews();
	        }
	        
		    likeContainer.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					toggleLike(false);
				}
			});
	    
		    
			// Cleared first because rows are recycled. The for-each below needs links to be
			// non-null.
			if (linkContainer.getChildCount() > 0)
				linkContainer.removeAllViews();
			for (final Link link : links) {
				
				linkContainer.setVisibility(View.VISIBLE);

				View linkView = LayoutInflater.from(context).inflate(
						R.layout.view_asset_link_container, null);
				ImageView ivLinkIcon = (ImageView) linkView
						.findViewById(R.id.linkIcon);
				ImageView ivLinkIconPlay = (ImageView) linkView
						.findViewById(R.id.linkIconPlay);
				TextView tvLinkTitle = (TextView) linkView
						.findViewById(R.id.linkTitle);
				TextView tvLinkUrl = (TextView) linkView
						.findViewById(R.id.tv_link);
				TextView tvLinkDesc = (TextView) linkView
						.findViewById(R.id.linkDescription);
				tvLinkTitle.setVisibility(View.VISIBLE);
				tvLinkUrl.setVisibility(View.VISIBLE);
				final String url = link.getUrl();
				tvLinkUrl.setText(link.getUrl());
				tvLinkUrl.setBackgroundColor(Color.TRANSPARENT);
				tvLinkTitle.setText(link.getTitle());

				// Video links get a thumbnail with a play overlay. Title, URL and thumbnail all
				// open the in-app web view.
				if (url.contains("vimeo") || url.contains("youtube")) {

					ivLinkIcon.setVisibility(View.VISIBLE);
					ivLinkIconPlay.setVisibility(View.VISIBLE);
					tvLinkDesc.setVisibility(View.VISIBLE);

					tvLinkDesc.setText(link.getDescription());

					if (url.contains("vimeo")) {

						try {
							// The video id is taken from the last "/", slash included. For
							// example, ".../vimeo.com/123" gives scheme +
							// "vimeo.com/api/v2/video/123.json".
							String vimeoIcon = url.substring(
									url.lastIndexOf("/"), url.length());
							String videoUrl = AppSettings.getUrlScheme()
									+ "vimeo.com/api/v2/video" + vimeoIcon
									+ ".json";

							ivLinkIcon.setVisibility(View.VISIBLE);
							try {
								ivLinkIcon.setImageBitmap(appUtils.getFirstBitmap());
							} catch (OutOfMemoryError e) {
								e.printStackTrace();
							} catch (Exception e) {
								e.printStackTrace();
							}
				
							if (vimeoIcon != null) {
								new ImageLoadTask(context).load(videoUrl,
										ivLinkIcon);
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
						
					} else if(url.contains("youtube")) {
						
						try {
							// YouTube thumbnails go through a loader bound to convertView, with
							// the missing-video image as the fallback. Errors are ignored.
							com.a.a_2 videoLoader = imageLoader.a(convertView);							
							Bitmap defaultBitmap = videoLoader.c(R.drawable.ic_missing_video);
							videoLoader.b(ivLinkIcon).a(link.getThumbnailUrl(), false, true, 0, R.drawable.ic_missing_video, defaultBitmap);
						} catch (Exception e) { }
						
						
						try {
							if(url.contains("v=")){
								String videoId = url.split("v=")[1];
								int ampIndex = videoId.indexOf("&");
								if(ampIndex!=-1){
									videoId.substring(0, ampIndex);
								}

								ivLinkIcon.setVisibility(View.VISIBLE);
								try{
									ivLinkIcon.setImageBitmap(appUtils.getFirstBitmap());
								}catch (OutOfMemoryError e) {
									e.printStackTrace();
								} catch (Exception e) {
									e.printStackTrace();
								}								
							} 														
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					tvLinkUrl.setLinkTextColor(context.getResources().getColor(R.color.link_blue_color));
					tvLinkUrl.setBackgroundResource(R.drawable.selector_background_asset);
					tvLinkUrl.setText(TibbrUtils.formatLinkText(url));

					tvLinkUrl.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public final void onClick(final View v) {
							// show browser
							Intent openWebLinkScreen = new Intent(context,
									UIOpenWebLink.class);	
							openWebLinkScreen.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							openWebLinkScreen.putExtra("title", link.title);
							openWebLinkScreen.putExtra("url", link.url);
							context.startActivity(openWebLinkScreen);
						}
					});
					
					ivLinkIcon.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public final void onClick(View v) {
							// show browser
							Intent openWebLinkScreen = new Intent(context,
									UIOpenWebLink.class);
							openWebLinkScreen.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							openWebLinkScreen.putExtra("title", link.title);
							openWebLinkScreen.putExtra("url", link.url);
							context.startActivity(openWebLinkScreen);
						}
					});
					tvLinkTitle.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public final void onClick(View v) {
							// show browser
							Intent openWebLinkScreen = new Intent(context,
									UIOpenWebLink.class);
							openWebLinkScreen.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							openWebLinkScreen.putExtra("title", link.title);
							openWebLinkScreen.putExtra("url", link.url);
							context.startActivity(openWebLinkScreen);
						}
					});
					
					tvLinkUrl.setFocusable(false);
					tvLinkUrl.setFocusableInTouchMode(false);

				} else {

					ivLinkIconPlay.setVisibility(View.GONE);
					ivLinkIcon.setVisibility(View.GONE);
					tvLinkDesc.setVisibility(View.VISIBLE);

					tvLinkDesc.setText(link.getDescription());
					tvLinkUrl.setTextColor(context.getResources().getColor(R.color.link_blue_color));
					tvLinkUrl.setBackgroundResource(R.drawable.selector_background_asset);
					tvLinkUrl.setFocusable(false);
					tvLinkUrl.setFocusableInTouchMode(false);
					
					// Links to this domain's message, subject, user or group pages, in either the
					// "/tibbr/#!/" or the "/m/#/" form, are opened inside the app by openLink.
					if (link.getUrl().trim().contains(AppSettings.getDomainName()+"/tibbr/#!/messages/")||link.getUrl().trim().contains(AppSettings.getDomainName()+"/m/#/message-id/")||link.getUrl().contains(AppSettings.getDomainName()+"/tibbr/#!/subjects/")||link.getUrl().contains(AppSettings.getDomainName()+"/m/#/subjects/")||link.getUrl().contains(AppSettings.getDomainName()+"/m/#/users/")||link.getUrl().contains(AppSettings.getDomainName()+"/tibbr/#!/users/")||link.getUrl().contains(AppSettings.getDomainName()+"/m/#/groups/")||link.getUrl().contains(AppSettings.getDomainName()+"/tibbr/#!/groups/")) {
		
						tvLinkUrl.setText(TibbrUtils.formatLinkText(url));
						tvLinkUrl.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								openLink(link);

							}
						});

						tvLinkTitle.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								openLink(link);
							}
						});
					} else {
						tvLinkUrl.setLinkTextColor(context.getResources().getColor(R.color.link_blue_color));					
						tvLinkUrl.setText(TibbrUtils.formatLinkText(url));
	
						tvLinkUrl.setOnClickListener(new View.OnClickListener() {
	
							@Override
							public final void onClick(final View v) {
								Intent openWebLinkScreen = new Intent(context,
										UIOpenWebLink.class);
								openWebLinkScreen.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
								openWebLinkScreen.putExtra("title", link.title);
								openWebLinkScreen.putExtra("url", link.url);
	
								context.startActivity(openWebLinkScreen);
							}
						});
						
						tvLinkTitle.setOnClickListener(new View.OnClickListener() {							
							@Override
							public void onClick(View v) {
								// show browser
								Intent openWebLinkScreen = new Intent(context,
										UIOpenWebLink.class);
								openWebLinkScreen.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
								openWebLinkScreen.putExtra("title", link.title);
								openWebLinkScreen.putExtra("url", link.url);
								context.startActivity(openWebLinkScreen);
							}
						});
					}
				}
				linkContainer.addView(linkView);
			}
			
			// location click listeners
			if (geoLocations != null) {
				for (int k = 0; k < geoLocations.size(); k++) {
					GeoLocation geoLocation = geoLocations.get(k);
					// A location at exactly 0.0, 0.0 is taken as having no position and turns the
					// map off. Other locations show their address.
					if ((geoLocation.getLatitude() == 0.0 && geoLocation.getLongitude() == 0.0)
							|| (geoLocation.getLatitude() == 0.0 && geoLocation
									.getLongitude() == 0.0)) {
						enabled = false;
					} else {
						eventLocation.setVisibility(View.VISIBLE);
						eventLocation.setText(geoLocation.getAddress());
					}
				}

				// The map button shows only with at least one location and enabled still true.
				if (geoLocations.size() > 0 && enabled) {
					showMapButton.setVisibility(View.VISIBLE);
					eventLocation.setOnClickListener(new View.OnClickListener() {	
						@Override
						public final void onClick(final View v) {
							openMap(false);		
						}
					});
				} else {
					
					eventLocation.setVisibility(View.GONE);
					showMapButton.setVisibility(View.GONE);
				}
			}
			
			showMapButton.setFocusable(false);
					
			gallery.setVisibility(View.GONE);
		    galleryContainer.setVisibility(View.GONE);
		    attachmentLayout.setVisibility(View.GONE);
		    
			if (attachmentLayout.getChildCount() > 0)
				attachmentLayout.removeAllViews();

			if (message.getImageTitles().size() > 0) {
				// Image size defaults to 600 by 800 unless the first asset or file resource gives
				// one.
				int height = 600;
				int width = 800;
				
				if (androidVersion < Float.valueOf("4.1")) {
					assetModels = message.getAssets();
					 
					if(assetModels!=null && assetModels.size()>0) {
						height = assetModels.get(0).getHeight();
						width = assetModels.get(0).getWidth();
					}
				} else {
					folders = message.fileResources;
					
					if(folders!=null && folders.size()>0) {
						height = folders.get(0).height;
						width = folders.get(0).width;
					}
				}
				
				try {
					ArrayList<String> imageUrls = message.getImageUrls();
					assetIds = message.getImageTitles();
					assetTypes = message.getImageTypes();
					assetNames = message.getImageFiles();
					
					// Show photos inline
					assetUrls = new String[imageUrls.size()];
		            
					for (int i = 0; i < imageUrls.size(); i++) {
						// Each image URL is made absolute and asks for inline disposition.
						assetUrls[i] = TibbrUtils.getAbsoluteUrl(imageUrls.get(i) + "?disposition=inline");
					}
					
		            ImageGalleryAdapter adapter = new ImageGalleryAdapter(context, imageLoader, assetUrls, height, width);
		            
		            gallery.setSpacing(dateFormatter.dpToPx(5));
		            gallery.setAdapter(adapter);
		            gallery.setVisibility(View.VISIBLE);
		            gallery.setFocusable(false);
		            gallery.setFocusableInTouchMode(false);
		            
				    imageCount = gallery.getAdapter().getCount();
				    // There is one dot per gallery item, all reset on every bind.
				    dotIndicators = new ImageView[imageCount];
		            
				    if(galleryContainer.getChildCount()>0)
				    	galleryContainer.removeAllViews();
				    
				    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					params.setMargins(7, 0, 7, 0);
					
				   galleryContainer.setVisibility(View.VISIBLE);
					for (int i = 0; i < imageCount; i++) {
						
						dotIndicators[i] = new ImageView(context);
						dotIndicators[i].setLayoutParams(params);
						dotIndicators[i].setImageResource(R.drawable.ic_image_nav_dot);
						galleryContainer.addView(dotIndicators[i]);
					}
					
					gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						
						@Override
						public void onItemSelected(AdapterView< ? > arg0, View arg1, int arg2, long arg3) {
							// Every dot is reset, then the one at the selected index is
							// highlighted.
							for(int k=0;k<imageCount;k++) {
								dotIndicators[k].setImageResource(R.drawable.ic_image_nav_dot);
							}
							dotIndicators[arg2].setImageResource(R.drawable.ic_image_nav_dot_sel);
						}
						
						@Override
						public void onNothingSelected(AdapterView< ? > arg0) {	
						}
					});
					
					// Only multi-image galleries turn off the reply screen's swipe. It goes off on
					// ACTION_DOWN and back on with ACTION_UP.
					if(imageUrls.size()>1){
					gallery.setOnTouchListener(new View.OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							 
							if (event.getAction() == MotionEvent.ACTION_DOWN){
								if (context instanceof UIReplyScreen) {
									((UIReplyScreen) context).swipeLayout.setEnabled(false);
								} 
							}else if (event.getAction() == MotionEvent.ACTION_UP) {
								if (context instanceof UIReplyScreen) {
									((UIReplyScreen) context).swipeLayout.setEnabled(true);
								} 
							}	
							return false;
						}
					});
					}
					
					gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						
						@Override
						public final void onItemClick(final AdapterView< ? > parent, final View view,
								final int position, final long id) {
							
							dateFormatter.disableViewTemporarily(gallery, AppConstants.maxTimeout ,AppConstants.pollInterval);
							// assetIds, assetTypes and assetNames must line up with assetUrls by
							// index.
							for (int i = 0; i < assetUrls.length; i++) {
								if (position == i) {
									bundleId = assetIds.get(i);
									downloadUrl = assetTypes.get(i);
									fileName = assetNames.get(i);
								}
							}
							
							// The preview paths are built from assetIds, each with
							// "?disposition=inline".
							assetPaths = new String[assetIds.size()];
							for (int j = 0; j < assetIds.size(); j++) {
								assetPaths[j] = TibbrUtils.getAbsoluteUrl(assetIds.get(j) + "?disposition=inline");
							}
								
							Intent intent = new Intent(context, UIImagePreview.class);
							intent.putExtra("currentPosition", position);
							intent.putExtra("path", assetPaths);	
							
							// Below 4.1 the old asset models are passed, from 4.1 on the file
							// resources. Either way the cache holds just this message, and the
							// result comes back under request code 4275.
							if(androidVersion < Float.valueOf("4.1")) {
								intent.putExtra("assetModel", assetModels);
								cache.clear();
									cache.put(message.id, message);
								intent.putExtra("messageId", message.id);
								intent.putExtra("from", "MESSAGEBUNDLEHELPER");
								((Activity)context).startActivityForResult(intent, 4275);
							} else {
								intent.putExtra("resourceModel", folders);
									cache.clear();
									cache.put(message.id, message);
								intent.putExtra("messageId", message.id);
								intent.putExtra("from", "MESSAGEBUNDLEHELPER");
								((Activity)context).startActivityForResult(intent, 4275);
							}
						}
					});
				} catch (Exception e) {
				}
			}
			
			//Attachments
			if(androidVersion < Float.valueOf("4.1")) 
			{
				// Non-image attachments become rows, since images are shown in the gallery. An
				// attachment with no content type is skipped.
				for(Attachment attachment : messageAttachments) {
					
					if(attachment.getContentType()!=null && !attachment.getContentType().contains("image")) {				
						addAttachmentView(context, attachment);
					}
				}
			} else {
				
				for(FileResource resource : message.fileResources) {
					
					// From 4.1 on, only non-image files from "tibbr_native_files" with a known
					// content type get a row.
					if(resource.source!=null && resource.source.equalsIgnoreCase("tibbr_native_files") && resource.fileContentType!=null && !resource.fileContentType.contains("image")) {				
						addAttachmentView(context, resource);
					}
				}
			}
		   
			 // The field ends true if any subject has broadcast scope. With no subjects, it keeps
			 // its previous value.
			 for(int i=0;i<items.size();i++){
				 	isBroadcast = false;
    				if(items.get(i).getScope().equalsIgnoreCase("broadcast")){
    					isBroadcast = true;
    					break;
    				}
    			}
    		
			// Broadcast messages take no replies, so the reply area and the host's reply controls
			// are hidden.
			if(isBroadcast)
			{
				commentContainer.setVisibility(View.GONE);
				if (context instanceof UIReplyScreen) {
				 	((UIReplyScreen) context).replyButton.setVisibility(View.GONE);
		    		((UIReplyScreen) context).replyBar.setVisibility(View.GONE);
				} else if (context instanceof UIQueryMessageDetailScreen) {
					((UIQueryMessageDetailScreen) context).getDetailFragment().replyButton.setVisibility(View.GONE);
			    	((UIQueryMessageDetailScreen) context).getDetailFragment().replyBar.setVisibility(View.GONE);
				}
			} else {
				commentContainer.setVisibility(View.VISIBLE);
				if (context instanceof UIReplyScreen) {
				 	((UIReplyScreen) context).replyButton.setVisibility(View.VISIBLE);
		    		((UIReplyScreen) context).replyBar.setVisibility(View.VISIBLE);
				} else if (context instanceof UIQueryMessageDetailScreen) {
					((UIQueryMessageDetailScreen) context).getDetailFragment().replyButton.setVisibility(View.VISIBLE);
			    	((UIQueryMessageDetailScreen) context).getDetailFragment().replyBar.setVisibility(View.VISIBLE);
				}
			}
			
			// These run after the rest of the row is bound.
			updatePollView();
		    updateRsvpCounts(); 	
			
			    //calendar event view implementation
			    calenderContainer.setVisibility(View.GONE);
				if (message.getCalendar() != null)
				{	
					calenderContainer.setVisibility(View.VISIBLE);
					footnoteView.setVisibility(View.VISIBLE);
					eventMonth.setText(TibbrUtils.getMonthText(message.getCalendar().getStartDate()));
					eventDate.setText(TibbrUtils.getDayText(message.getCalendar().getStartDate()));
					eventTime.setText(dateFormatter.formatStartTime(message.getCalendar().getStartDate()));
					eventDuration.setVisibility(View.GONE);
					eventSubTitle.setVisibility(View.GONE);
					eventSubTitleIcon.setVisibility(View.GONE);
					eventTimeIcon.setVisibility(View.GONE);
					eventDescription.setVisibility(View.GONE);
					
					// Duration, location and description must be non-null. An empty string leaves
					// its row hidden.
					if (message.getCalendar().getDuration().length() > 0) {						
						eventDuration.setVisibility(View.VISIBLE);
						eventTimeIcon.setVisibility(View.VISIBLE);
						eventDuration.setText(dateFormatter.formatDuration(message.getCalendar().getDuration()));
					}
					
					if (message.getCalendar().getLocation().length() > 0) {
						eventSubTitle.setVisibility(View.VISIBLE);
						eventSubTitleIcon.setVisibility(View.VISIBLE);
						eventSubTitle.setText(message.getCalendar().getLocation());
					}
					if (message.getCalendar().getDescription().length() > 0) {
						eventDescription.setVisibility(View.VISIBLE);
						eventDescription.setSingleLine(false);
						eventDescription.setText(message.getCalendar().getDescription());
					}
					// With no status yet, "not responded" is shown. An unknown status leaves the
					// earlier text in place.
					String status = message.getCalendar().getRsvpStatus();
					if(status==null){
						replyCountView.setText(context.getResources().getString(R.string.rsvp_not_responded_yet_text));
					}else if(status.equalsIgnoreCase("attending")){
						replyCountView.setText(context.getResources().getString(R.string.rsvp_responded_as_attending_text));
					}else if(status.equalsIgnoreCase("may_be_attending")){
						replyCountView.setText(context.getResources().getString(R.string.rsvp_responded_as_may_be_attending_text));
					}else if(status.equalsIgnoreCase("not_attending")){
						replyCountView.setText(context.getResources().getString(R.string.rsvp_responded_as_not_attending_text));
					}		
					
					replyCountView.setVisibility(View.VISIBLE);
					showRsvpPrompt.setVisibility(View.VISIBLE);		
					
					if(message.getCalendar().isShowAttendees())
						peopleStatusLayout.setVisibility(View.VISIBLE);
					else 
						peopleStatusLayout.setVisibility(View.GONE);
					
					count = message.getCalendar().getAttendeeCount();
					
					showRsvpPrompt.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							try {
								rsvpDrawer.animateOpen();
								
							} catch (Exception e) {
								e.printStackTrace();
							}
							
						}
					});
					
					// All four RSVP buttons share one listener, and the three attendee groups
					// share another.
					attendingButton.setOnClickListener(rsvpClickListener);
					mayBeAttendingButton.setOnClickListener(rsvpClickListener);
					cantMakeItButton.setOnClickListener(rsvpClickListener);
					addToCalendarButton.setOnClickListener(rsvpClickListener);
					
					attendingContainer.setOnClickListener(attendeeClickListener);
					footerBar.setOnClickListener(attendeeClickListener);
					notAttendingContainer.setOnClickListener(attendeeClickListener);
					
					// Runs after the listeners are attached, once per bind of an event message.
					refreshRsvpViews();
				}
		}
	}
}
