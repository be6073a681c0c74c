package com.tibco.tibbr.android.controllers;

import com.androidquery.util.AQUtility;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.AQuery;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.dafruits.android.library.widgets.ExtendedListView;
import com.tibco.tibbr.android.adapters.MessageDataSource;
import com.tibco.tibbr.android.apps.files.UIFileActivityNew;
import com.tibco.tibbr.android.contracts.IActions;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.controllers.helpers.EmptyListHelper;
import com.tibco.tibbr.android.controllers.tablet.UIMyWallTabletScreen;
import com.tibco.tibbr.android.controllers.tablet.UIQuestionTabletScreen;
import com.tibco.tibbr.android.controllers.tablet.UISubjectWallTabletScreenNew;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.Subject2;
import com.tibco.tibbr.android.request.MessagePostTask;
import com.tibco.tibbr.android.request.NotificationReplyTask;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.views.MessageViewHolder;
import com.tibco.tibbr.android.views.ReplyViewHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import com.tibco.tibbr.android.utilities.AppConstants;

/**
 *This is Fragment that displays Question message and the Answer or Reply messages
 *This screen is also reused to show the Answer and Reply display 
 * functionality
 * 
 */
public class UIQueryQuestionDetailFragment extends ListFragment  implements ExtendedListView.OnPositionChangedListener,IActions,IListDelegate,INetChecker,IRequestDelegate{

	private Context context = null;
	
	AQuery avatarLoader;
	
	
	private RelativeLayout addCommentBar;
	
	
	private Button addCommentButton;
	
	
	public RelativeLayout loadingContainer;
	
	/**
	 * Loading text shown in the loading container.
	 */
	public TextView loadingText;
	
	/**
	 * Replies text of the message row.
	 */
	private TextView repliesText; 
	
	/**
	 * Message object whose details are retrieved
	 */
	public Message2 message;
	
	private int modelId = -1;
	
	/**
	 * Position of the selected list item passed in the intent.
	 */
	private int position;
	/**
	 * Reference to the drawable view used by the reply bar.
	 */
	private View replyBar;
	
	
	/**
	 * Reference to the drawable view used by the reply bar.
	 */
	public View replyPostBar;
	/**
	 * ListView reference for updating the ListView UI contents.
	 */
	public ListView listView;
	/**
	 * ListAdapter for populating the ListView contents.
	 */
	MessageDataSource replyAdapter;
	/**
	 * Keep track of the pending reply item in the list.
	 */
	int pendingPosition = -1;
	/**
	 * Reference to the file attachment button
	 */
	Button attachButton;
	/**
	 * String that contains the screen name
	 */
	String screenName;
	/**
	 * Bitmap object for transforming image 
	 */
	Bitmap rotatedBitmap;
	/**
	 * Bitmap object for transforming image
	 */
	Bitmap originalBitmap;
	/**
	 * File object for transforming image
	 */
	File rotatedFile;
	/**
	 * Hold the total count of the number of replies
	 */
	public int replyCount = -1;
	/**
	 * <p>
	 * A set of reply models that are used to hold all replies currently loaded
	 * for the list view.
	 * </p>
	 */
	ArrayList<Message2> replies;
	/**
	 * Image shown while the reply bar is hidden.
	 */
	public ImageView toggleImageView;
	
	/**
	 * FileOutputStream for transforming image
	 */
	FileOutputStream outputStream;
	/** 
	 * ExifInterface for transforming image 
	 */
	ExifInterface exif;
	/**
	 * Helper reference for generating a list empty view.
	 */
	EmptyListHelper helper;
	
	/*
	 * A flag marking the first load of the screen.
	 */
	private boolean isFirstLoad = true;
	
	/*
	 *A reference to the main post action bar 
	 */
	RelativeLayout postBar;
	
	/*
	 *A reference to the main  link container 
	 */
	private RelativeLayout linkContainer;
	/*
	 * A reference to the arrow down icon for the "View previous" container.
	 */
	private ImageView arrowDown;
	
	/*
	 * A reference to the drawer widget for automated reply control including its containers
	 */
	public SlidingDrawer replyDrawer;
	
	/*
	 * Reply layout of the detail screen.
	 */
	private RelativeLayout replyLayout;
	
	/*
	 * List container handed to the bundle helper.
	 */
	RelativeLayout listContainer;
	
	/*
	 * A flag to keep track if the screen is still loading some files
	 */
	boolean hasPendingAttachment = false;
	
	/*
	 * Message id of the selected message so that we can reference the current reply
	 */
	int messageId = -1;
	
	/*
	 * A flag set when an activity result is received.
	 */
	public boolean activityResultReceived = false;
	/*
	 * Holds the messageitem model id that uniquely identifies the select reply item.
	 */
	private int selectedMessageId;
	
	/*
	 * Holds the user login of the selected reply item.
	 */
	private String selectedMessageText;
	
	/*
	 * flag usually set to true if we want to automatically open the reply container.
	 */
	public boolean openReplyOnLoad = false;
	
	/*
	 * A flag used to keep track if we are replying to a reply.
	 */
	private boolean isReplyToReply;
		
	public final int refreshMessageWhat = 34;
	
	public final int refreshDataWhat = 35;
	
	public ProgressBar progressBar;
	
	private View messageRow;
	
	/**
	 * The file utilties
	 */
	private TibbrUtils fileUtils;
	
	/*
	 * User can attach files and only one file can be attached at a time. The
	 * value is in MB.
	 */
	int maxFileSizeMb = 10; 
	
	MessagePostComponent postComponent;
	
	private LinearLayout showActionContainer;
	
	public View showAllCommentContainer;
	
	private boolean isAnswerDetailScreen = false;
	
	private ImageView rsvpImage;
	
	private LinearLayout contentLayout;
	
	private Button showAllCommentButton;
	
	public TextView repliesCountText;
	
	private Float osVersion;
	
	private String versionText;
	
	private ImageView hideReplyButton;
	
	private EditText replyEditText;
	
	public TextView answerTabButton; 
	
	public SlidingDrawer messageDrawer;
	
	String answerTabTitle;
	
	MessageBundleHelper bundleHelper;
	
	
	private void showKeyboard(final EditText target) {
		
		InputMethodManager inputMethodManager = (InputMethodManager)context.getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.showSoftInput(target, InputMethodManager.SHOW_IMPLICIT);
	}
	
	 private static boolean deleteRecursively(File dir) {
	        if (dir.exists()) {
	            File[] foundFiles = dir.listFiles();
	            if (foundFiles == null) {
	                // Not a directory or cannot be listed.
	                return true;
	            }
	            for (int i = 0; i < foundFiles.length; i++) {
	                if (foundFiles[i].isDirectory()) {
	                    deleteRecursively(foundFiles[i]);
	                } else {
	                    foundFiles[i].delete();
	                }
	            }
	            
	        }
	        return dir.delete();
	    }
	
	public final RelativeLayout getLoadingContainer(){
		return this.loadingContainer;
	}
	
	/*
	 * Method to perform a request to show all replies for the current message.
	 */
	public final void showAllReplies() {
		
		progressBar.setVisibility(View.VISIBLE);
		arrowDown.setVisibility(View.GONE);
		
		// Mark the adapter as having reached the end.
		replyAdapter.reachedEnd = true;
		
		// Request all replies.
		replyAdapter.loadMessages(true);
		
		// Update changes to the list.
		replyAdapter.notifyDataSetChanged();
	}
	
	/**
	 * This method is invoked when creating the view for the fragment data and returns the view
	 */
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		
        View v = inflater.inflate(com.tibco.tibbr.android.R.layout.screen_query_reply_detail, container, false);
        context = getActivity();  
        fileUtils = new TibbrUtils(context);
        return v;
	}
	
	/**
	 * This method is invoked after the view for the fragment data has been successfully created
	 */
	@Override
	public final void onActivityCreated(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		versionText = AppSettings.getApiVersion();
		//since version number has different length
		if(versionText.length()>3){
			versionText = versionText.substring(0,3 );
		}
		
		  osVersion=Float.valueOf(versionText );
		
		//initialize the library to generate the Tibbr avatar
		avatarLoader = new AQuery(context);
		//get the listview instance
		this.listView = getListView();
		
		// Reference the loading container and loading
		// text for activating the loading view.
		this.loadingContainer=(RelativeLayout)getView().findViewById(com.tibco.tibbr.android.R.id.loadingContainer);
		this.loadingText = (TextView) getView().findViewById(com.tibco.tibbr.android.R.id.loadingText);
		loadingContainer.setVisibility(View.GONE);
		
		
		hideReplyButton = ((UIQueryMessageDetailScreen)context).cancelButton;
		messageDrawer = ((UIQueryMessageDetailScreen)context).messageActionDrawer;
		
		
		helper = new EmptyListHelper(context);
		
		//get the details of the selected list item from the bundle
		try{
			if(getActivity().getIntent().getExtras() != null)
			{
				position = getActivity().getIntent().getExtras().getInt("position");
				screenName = getActivity().getIntent().getStringExtra("screen").toString();
				messageId  =  getActivity().getIntent().getExtras().getInt("messageId");
				isReplyToReply = getActivity().getIntent().getExtras().getBoolean("isReplyToReplyFromSingleReplyScreen");
				if(screenName.contentEquals("UIQUERYANSWERDETAILSCREEN")){
					message = (Message2)getActivity().getIntent().getExtras().getSerializable("selectedMessageItemModel");
				}
				
				isAnswerDetailScreen = getActivity().getIntent().getExtras().getBoolean("isAnswerDeatilscreen");
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();}
			
			if(screenName.contentEquals("UIUserWallScreenNew")){
				message = (Message2)UIUserWallScreenNew.messageModelMap.get(messageId);
			}
			
			else if(screenName.contentEquals("UISubjectWallScreen")){
				message = (Message2)UIShowSubjectPostListNew2.selectedMessageMap.get((messageId));
				if(message == null ){
					message = (Message2)UISubjectWallTabletScreenNew.cache.get(messageId);
				}
				
			}
			else if(screenName.contentEquals("TIBBR_SUBJECT_ANNOUNCEMENT")){
				message = (Message2)UIAnnouncementScreen.selectedMessages.get((messageId));
			}
			else if(screenName.contentEquals("UIGroupWallScreen")){
				message = UIGroupScreen.messageCache.get((messageId));
			}
			else if(screenName.contentEquals("UINotificationScreen")){
				message = (Message2)NotificationReplyTask.messageCache.get(messageId);
			}
			
			else if(screenName.contentEquals("SearchScreen4")){
				message = (Message2)UIMessagesSearchTab.selectedMessages.get(messageId);
			}
			else if(screenName.contentEquals("UIMYWALLMESSAGES")){
				 
				message = (Message2)UIMyWallMessagesScreen.selectedMessagesById.get((messageId));
				if(message == null ){
					message = UIMyWallTabletScreen.messageModelsById.get((messageId));
				}
			}
			else if(screenName.contentEquals("UIMYPROFILESCREEN")){
				message = (Message2)UIMyProfileScreen.selectedMessages.get((messageId));
			}
			else if(screenName.contentEquals("UIPRIVATEMESSAGESSCREEN")){
				message = (Message2)UIPrivateMessagesScreen.openMessages.get((messageId));
			}
			else if(screenName.contentEquals("UIANNOUNCEMENTMESSAGESSCREEN")){
				message = (Message2)UIAnnouncementMessagesScreen.selectedMessages.get((messageId));
			}
			else if(screenName.contentEquals("UISTARREDMESSAGESSCREEN")){
				message = (Message2)UIStarredMessagesScreen.selectedMessages.get((messageId));
			}
			else if(screenName.contentEquals("UIMENTIONMESSAGESCREEN")){
				message = UIMentionsMessagesScreen.messagesById.get((messageId));
			}
			else if(screenName.contentEquals("UIFILTERMESSAGESCREEN")){
				message = (Message2)UIFilterMessagesScreen.selectedMessages.get((messageId));
			}
			else if(screenName.contentEquals("UIMESSAGENEARMESCREEN")){
				message = (Message2)UIMessagesNearByMeScreen.selectedMessages.get((messageId));
			}
			else if(screenName.contentEquals("UIIMAGEPREVIEW")){
				message = (Message2)UIImagePreview.cache.get((messageId));
			}
			else if(screenName.contentEquals("UICOMPANYSTREAM")){
				message = (Message2)UICompanyStream.messagesById.get((messageId));
			}
			else if(screenName.contentEquals("UICHATHISTORY")){
				message = (Message2)UIChatHistory.selectedMessages.get((messageId));
			}
			else if(screenName.contentEquals("SHAREPOSTSCONTAINER")){
				message = (Message2)MessageBundleHelper.cache.get((messageId));
			}
			else if(screenName.contentEquals("MESSAGEVIEWHOLDER")){
				message = MessageViewHolder.messageCache.get((messageId));
			}
			else if(screenName.contentEquals("TIBBR_MESSAGES_SEARCH")){
				message = (Message2)UIMessageSearch.selectedMessageMap.get((messageId));
			}
			else if(screenName.contentEquals("UIVIPMESSAGES")){
				message = (Message2)UIVIPMessagesScreen.messagesById.get((messageId));
			}
			else if(screenName.contentEquals("UIQUESTIONSCREEN")){
				message = (Message2)UIQuestionScreen.messageMap.get((messageId));
			}
			else if(screenName.contentEquals("UIFilesApp")){
				message = UIFileActivityNew.messageCache.get((messageId));
			}
			else if(screenName.contentEquals("UIQUERYMESSAGESPOST")){
				message = (Message2)MessagePostComponent.messageCache.get((messageId));
			}
			else if(screenName.contentEquals("UIQUESTIONTABLETSCREEN")){
				message = (Message2)UIQuestionTabletScreen.messagesById.get((messageId));
			}
			
			answerTabButton = (TextView)getActivity().findViewById(com.tibco.tibbr.android.R.id.AnswerTabButton);
			answerTabButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					 
					UIQueryMessageDetailScreen screen = ((UIQueryMessageDetailScreen)UIQueryQuestionDetailFragment.this.context);
					screen.viewPager.setCurrentItem(1);
				}
			});
			updateAnswerTabTitle();
			
			if (message != null){
				replyCount = message.repliesCount;
				modelId = message.id;
				replies = new ArrayList<Message2>();	
				
				replyAdapter = new MessageDataSource(context, com.tibco.tibbr.android.R.layout.query_list_row_reply_detail_new, replies,modelId,-1, -1, null);
				replyAdapter.requestDelegate = this;			
				replyAdapter.setNotifyOnChange(true);
				replyAdapter.templateMessage  = message;
				replyDrawer = ((UIQueryMessageDetailScreen)context).replyDrawer;
				showActionContainer = (LinearLayout)getView().findViewById(com.tibco.tibbr.android.R.id.showactionContainer);
				replyLayout = ((UIQueryMessageDetailScreen)context).slidingContainer;
				showActionContainer.setVisibility(View.GONE);
				if(osVersion >=Float.valueOf("4.2")){
					showAllCommentContainer = getActivity().getLayoutInflater().inflate(com.tibco.tibbr.android.R.layout.view_show_all_comment_container_new_server42, null);
				}else{
					showAllCommentContainer = getActivity().getLayoutInflater().inflate(com.tibco.tibbr.android.R.layout.view_show_all_comment_container_new, null);
				}
		    	replyPostBar   = getActivity().getLayoutInflater().inflate(com.tibco.tibbr.android.R.layout.view_reply_post_bar, null);
		    	messageRow = getActivity().getLayoutInflater().inflate(com.tibco.tibbr.android.R.layout.list_row_messages_new, null);
		    	repliesText = (TextView)messageRow.findViewById(com.tibco.tibbr.android.R.id.replies);
		    	bundleHelper = new MessageBundleHelper(context, message, screenName, messageRow, listContainer,this,getActivity());
				listView.addHeaderView(messageRow);
				listView.addHeaderView(showAllCommentContainer, null, false);
				
				progressBar = (ProgressBar)showAllCommentContainer.findViewById(com.tibco.tibbr.android.R.id.progressbarSearch);
				arrowDown = (ImageView)showAllCommentContainer.findViewById(com.tibco.tibbr.android.R.id.arrowDown );
				showAllCommentButton = (Button)showAllCommentContainer.findViewById(com.tibco.tibbr.android.R.id.showAllCommentButton);
				repliesCountText = (TextView)showAllCommentContainer.findViewById(com.tibco.tibbr.android.R.id.showRepliesCountTextView);
				replyAdapter.reachedEnd = false;
				if(osVersion >= Float.valueOf("4.2")){
					showAllCommentButton.setText(context.getResources().getString(com.tibco.tibbr.android.R.string.view_previous_text));
				}
				
				else{
					showAllCommentButton.setText(context.getResources().getString(com.tibco.tibbr.android.R.string.show_all_text));
				}
			
				
				showAllCommentButton.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) {
						showAllReplies();
					}
				});
				
				
				postBar  =(RelativeLayout)replyPostBar.findViewById(com.tibco.tibbr.android.R.id.listRowMessageList_post_bar);
				linkContainer = (RelativeLayout)replyPostBar.findViewById(com.tibco.tibbr.android.R.id.layoutForLinkContainer);
				addCommentBar= (RelativeLayout)replyPostBar.findViewById(com.tibco.tibbr.android.R.id.addCommentBar);
				addCommentButton= (Button)replyPostBar.findViewById(com.tibco.tibbr.android.R.id.addCommentButton);
				
				postComponent = new MessagePostComponent(context, repliesText);
				postComponent.dataHelper = message;
				
				replyBar = postComponent.inflatePostComponentView(replyPostBar, avatarLoader, attachButton,hideReplyButton, replyLayout,replyDrawer,showActionContainer, null,"UIReplyScreen4", "");
				
				postComponent.initialize(replyAdapter, -1,message.user.login,message.user.id, "u", "public", getActivity());
				setListAdapter(replyAdapter);
				
				// Perform the setup for a initial reply request and notify of the update.
				replyAdapter.reachedEnd = false;
				replyAdapter.loadMessages(false);
				// Update the dataset and refresh the list view.
				replyAdapter.notifyDataSetChanged();
				
				replyEditText = (EditText)replyBar.findViewById(com.tibco.tibbr.android.R.id.reply_tibMsg);
				
				addCommentButton.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(final View v) {
						showReplyBar(false);
					}
				});
				
				hideReplyButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(final View v) {
						InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
							      Activity.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(replyEditText.getWindowToken(), 0);
					
						postBar.setVisibility(View.GONE);
						
						linkContainer.setVisibility(View.GONE);
						addCommentBar.setVisibility(View.VISIBLE);
						if(attachButton != null){
							attachButton.setVisibility(View.GONE);
						}
						hideReplyButton.setVisibility(View.GONE);
						if(toggleImageView != null){
							toggleImageView.setVisibility(View.VISIBLE);
						}
						showActionContainer.setVisibility(View.GONE);

						if(replyDrawer.isOpened()){
							replyDrawer.animateClose();
						}
						replyDrawer.clearAnimation();
						postComponent.reset();
					}
				});
				
				replyDrawer = ((UIQueryMessageDetailScreen)context).replyDrawer;
				rsvpImage= (ImageView)getView().findViewById(com.tibco.tibbr.android.R.id.tibUserRsvpImageView);
				
				
			 	contentLayout = (LinearLayout)getView().findViewById(com.tibco.tibbr.android.R.id.contentLayout);
				
				// Open the post bar.... if appropriate, after loading the bundle contents..
				if (getActivity().getIntent().getExtras() != null && getActivity().getIntent().getBooleanExtra("isOpenReplyContainer", false) || openReplyOnLoad){
					showReplyBar(false);
					openReplyOnLoad = false;
				}
				
				// This is a Reply To Reply so automatically open.
				if(isReplyToReply==true){
						if(UIScreenSingleReply.currentMessage!=null){
						setSelectedMessage(UIScreenSingleReply.currentMessage);
						openReplyOnLoad = true;
						showReplyBar(true);
					}
				}
				
				// Registered this fragment to receive broadcast events
				// that many init new content for the MyWallscreen
				
				IntentFilter myWallFilter = new IntentFilter("com.tibco.tibbr.android.controllers.natives.4.notifyReplyCount");
				getActivity().registerReceiver(replyCountReceiver, myWallFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
				
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction("com.tibco.tibbr.android.controllers.natives.four.MyWallFragment");
				getActivity().registerReceiver(myWallReceiver, intentFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
				
				IntentFilter intentFilter1 = new IntentFilter();
				intentFilter1.addAction("com.tibco.tibbr.android.controllers.UIReplyScreen.REFRESHREPLY");
				getActivity().registerReceiver(refreshReplyReceiver, intentFilter1, AppConstants.APP_BROADCAST_PERMISSION, null);
				
				IntentFilter intentFilter2 = new IntentFilter();
				intentFilter2.addAction("com.tibco.tibbr.android.LOGOUTACTION");
				getActivity().registerReceiver(logoutReceiver, intentFilter2, AppConstants.APP_BROADCAST_PERMISSION, null);
				
				IntentFilter intentFilter3 = new IntentFilter("lNc_videoSelectedAction");
				getActivity().registerReceiver(videoSelectedReceiver, intentFilter3, AppConstants.APP_BROADCAST_PERMISSION, null);
				
				IntentFilter intentFilter4 = new IntentFilter("lNc_imageSelectedAction");
				getActivity().registerReceiver(imageSelectedReceiver, intentFilter4, AppConstants.APP_BROADCAST_PERMISSION, null);
				
				IntentFilter intentfiter5  = new IntentFilter();
				intentfiter5.addAction("NOTIFYREPLYEDITDATASETCHANGE");
				context.registerReceiver(editReplyReceiver, intentfiter5, AppConstants.APP_BROADCAST_PERMISSION, null);
				
				 bundleHelper.registerReceivers();
			}
			else{
				getActivity().finish();
			}
   	}
	
	
	/**
	 * Method to show the post bar and give the reply editor keyboard focus.
	 * 
	 * @param isReplyToReply whether this is a reply to another reply.
	 */
	public final void showReplyBar(boolean isReplyToReply) {
		
		this.linkContainer.setVisibility(View.GONE);
		this.postBar.setVisibility(View.VISIBLE);
		this.addCommentBar.setVisibility(View.GONE);
		((UIQueryMessageDetailScreen)context).hideReplyButtons();
		if(this.attachButton != null){
			this.attachButton.setVisibility(View.VISIBLE);
		}
		hideReplyButton.setVisibility(View.VISIBLE);
		if(toggleImageView!= null){
			toggleImageView.setVisibility(View.GONE);
		}
		this.showActionContainer.setVisibility(View.VISIBLE);
		
		replyEditText.requestFocus();
		
		if (openReplyOnLoad == false) {
			// Show the keyboard input for the reply bar.
			showKeyboard(replyEditText);
		} else {						
			// Automatically scroll the list view contents to display the small
			// editor bar when loading this screen.................
        	listView.post(new Runnable() {
            	@Override
            	public void run() {
            		// Note. we need to add 3 to the adapter end to account for the
            		// top header elements 1 = message 2 = footer (show all comments ) 3= addcomment bar
            		try{
					listView.setSelection(replyAdapter.getCount()+3);//offsetting for the header footers
            		}catch(Exception ex){
            			//we ignore this 
            		}
            	}
        	});
			
			showKeyboard(replyEditText);
			
		}
		
		postComponent.isReply = false;
		postComponent.setReplyTo(null);
		
		if (isReplyToReply == true) {
			postComponent.replyToId = selectedMessageId;
			postComponent.isReply = true;
			postComponent.setReplyTo(selectedMessageText);
		}
	 
					
		for (int i = 0; i < message.subjects.size(); i++) {
			
			Subject2 subject = message.subjects.get(i);
			
			subject.getDisplayOrName();
			
			postComponent.addRecipient(subject.name);
		}
	}
	
	/**
	 * Callback of the extended list view; nothing to do here.
	 */
	@Override
	public final void onPositionChanged(ExtendedListView extendedListView, int position, View view)
	{
		
	}
	
	
	
	@Override
	public final void onResume()
	{
		super.onResume();
		
		// Cleanup the attachments generated from copying remote 
		// assets to the sdcard (this prevents too many temporary
		// files from being stored that may incur out of memory 
		// errors for low spec devices).
		File temp = new File("/sdcard/Temp");
		
		if (temp.exists())
		{
			File files[] = temp.listFiles();
			
			if (files.length != 0)
			{
				for (int i = 0; i < files.length; i++)
				{
					files[i].delete();
				}
			}
		}
		
		// Check and verify for incoming external intents.
		if (getActivity().getIntent().getData() != null)
		{
			String data = getActivity().getIntent().getData().toString();
			
			String entityType = data.substring(data.indexOf("tibbr.com/") + 8, data.indexOf(","));
			String entityId   = data.substring(data.indexOf(",") + 1, data.lastIndexOf(","));
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(com.tibco.tibbr.android.R.menu.activity_main, menu);
	}
	
	@Override
	public final boolean onContextItemSelected(MenuItem item)
	{
		item.getMenuInfo();
		
		switch(item.getItemId()) 
		{
			case com.tibco.tibbr.android.R.id.menu_copy:
				
				    getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
				 
				   return true;
				 
		    default:
		    	return super.onContextItemSelected(item);
		}
	}
	
	@Override
	public void onLowMemory()
	{
		// Clear image request caches if any.
		BitmapAjaxCallback.clearCache();
		
		super.onLowMemory();
	}
	
	@Override
	public final void onPause()
	{
		super.onPause();
		
		if(loadingContainer.getVisibility() == View.VISIBLE){
			loadingContainer.setVisibility(View.VISIBLE);
		}
		
		System.gc();
		
		// Hide the soft keyboard if present.
		if(this.postComponent != null)
			this.postComponent.hideKeyboard();
	}
	
	@Override
	public final void onNetworkChecked(Object sender)
	{
	}
	
	
	 
	@Override
	public void onRequestFailed(Object sender, final IURLRequest request)
	{
		 
	}
	
	
	/**
	 * Called when a request finishes; hides the loading indicators on the handler.
	 * 
	 * @param request the finished request object.
	 */
	@Override
	public void onRequestFinished(final IURLRequest request)
	{
		Message msg = new Message();
		msg.what = 1;
		handler.sendMessage(msg);
		 
	}
	
	
	/**
	 * This function is used to destroy resources, cache, tmp files.
	 */
	@Override
	public final void onDestroyView() {
		
		try {
			/*
			 * Deletes all side effects
			 */
			File photo = new File(Environment.getExternalStorageDirectory().getPath(),"tibbrTemp");
			if (photo.exists()) {
				deleteRecursively(photo);
			}

		} catch (Exception exception) {
			exception.printStackTrace();
		}
			
		//Unregister this fragment from receiving broadcast events that many init new content for the MyWallscreen
	
		try {
			getActivity().unregisterReceiver(replyCountReceiver);
			getActivity().unregisterReceiver(myWallReceiver);
			getActivity().unregisterReceiver(refreshReplyReceiver);
			getActivity().unregisterReceiver(imageSelectedReceiver);
			getActivity().unregisterReceiver(videoSelectedReceiver);
			getActivity().unregisterReceiver(logoutReceiver);
			getActivity().unregisterReceiver(editReplyReceiver);
			bundleHelper.unregisterReceivers();
		} catch (Exception e) {
		}
				
				
		// Detect if this is the root activity.
		if (getActivity().isTaskRoot())
		{	
			// Clear the default uri cache.
			 AQUtility.cleanCacheAsync(getActivity());
			
		}
		if(loadingContainer.getVisibility() == View.VISIBLE){
			loadingContainer.setVisibility(View.GONE);
		}
		
		try {
			getActivity().unregisterReceiver(logoutReceiver);
		} catch (Exception e) {
		}
		
		System.runFinalization();
		System.gc();
		super.onDestroyView();
	}
	
	
	
	private BroadcastReceiver editReplyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctxt, Intent intent) {
			// Ignore intents without extras
			Message msg = new Message();
			msg.what = editReplyWhat;
			if (intent.getExtras() != null) 
			{
				msg.obj = intent;
				handler.sendMessage(msg);
			}
		}
	};
	
	final int editReplyWhat = 151;
	
	private Handler handler = new Handler (){
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 1){
				if(osVersion >= Float.valueOf("4.2")){
					progressBar.setVisibility(View.GONE);
					arrowDown.setVisibility(View.GONE);
					
				}
				else{
					progressBar.setVisibility(View.GONE);
					arrowDown.setVisibility(View.GONE);
					listView.removeHeaderView(UIQueryQuestionDetailFragment.this.showAllCommentContainer);
					//so you do not see the listview header or show all header container of version 4.2
					replyAdapter.notifyDataSetChanged();
				}
			}
			else if(msg.what == refreshMessageWhat){
				 messageRow.invalidate();
				 replyAdapter.notifyDataSetChanged();
				 listView.invalidate();
			 }else if(msg.what == refreshDataWhat)
			 {
				 replyAdapter.reachedEnd  = true;
				 replyAdapter.loadMessages(true);
				 messageRow.invalidate();
				 replyAdapter.notifyDataSetChanged();
				 listView.invalidate();
			 }
			//when the user edits a reply in the reply singlar screen activity
			else if( msg.what == editReplyWhat){
				Intent intent = (Intent) msg.obj; 
				int oldMessageModelId  = (Integer)intent.getExtras().get("oldMessageModelId");
				int newMessageModelId = (Integer)intent.getExtras().get("newMessageModelId");
				Message2 newMessage = (Message2)MessagePostTask.messageCache.get( newMessageModelId); 
				Message2 oldMessage = (Message2)ReplyViewHolder.editedMessages.get(oldMessageModelId);
				
				int position = replyAdapter.getPosition((Message2)ReplyViewHolder.editedMessages.get(oldMessageModelId));
				if(position >= 0){
					replyAdapter.remove((Message2)ReplyViewHolder.editedMessages.get(oldMessageModelId));
					replyAdapter.insertItem(newMessage, position);
					
					message.replies = replyAdapter.messages;
					
					System.out.println("reply item edited");
					
					 for(int i=0; i< message.replies.size(); i++){
							if(message.replies.get(i).id == ( oldMessage.id )){
								Intent refresh = new Intent();
								refresh.putExtra("oldMessageModelId",message.id);
								refresh.putExtra("newMessageModelId",message.id);
								message.replies.remove(i);
								message.replies.add(i,newMessage);
								refresh.setAction("NOTIFYEDITDATASETCHANGE");
								context.sendBroadcast(refresh);
							}
						}
				}
			}
		}
	};
	
	private android.view.View.OnClickListener emptyClickListener = new android.view.View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Do nothing
		}
	};
	
	BroadcastReceiver replyCountReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context ctxt, Intent i) {
			if(osVersion >= Float.valueOf("4.2")){
				showAllCommentButton.setText(ctxt.getResources().getString(com.tibco.tibbr.android.R.string.view_previous_text));
				repliesCountText.setText(replyAdapter.getCount()+" "+ctxt.getResources().getString(com.tibco.tibbr.android.R.string.of_text)+" "+String.valueOf(message.repliesCount));
			}
			else{
				showAllCommentButton.setText(ctxt.getResources().getString(com.tibco.tibbr.android.R.string.show_all_text));
			}
			
		}
	};
	
	
	private BroadcastReceiver myWallReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context ctxt, Intent i) {
			// Refresh the message row and the list.
			Message msg = new Message();
			msg.what = refreshMessageWhat;
			handler.sendMessage(msg);
			
		}
	};
	
	private BroadcastReceiver refreshReplyReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context ctxt, Intent i) {
			// Reload the replies.
			Message msg = new Message();
			msg.what = refreshDataWhat;
			handler.sendMessage(msg);
			
		}
	};
	@Override
	public final ViewSwitcher getFooterSwitcher() {
		return null;
	}

	@Override
	public final Button getSeeMoreButton() {
		return null;
	}

	
	/**
	 * Code for handle the logout functionality
	 */
	private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context ctxt, Intent i) {
		
		// Finish the page that uses this fragment
		UIQueryQuestionDetailFragment.this.getActivity().finish();
		}
	};
	
	private BroadcastReceiver videoSelectedReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context ctxt, Intent i) {
					
					ArrayList<String> videos = i.getStringArrayListExtra("list");
					
					for( int index = 0; index < videos.size(); index++)
					{			
			                if (postComponent != null)
			                {
			                    postComponent.setFileName(videos.get(index).substring(videos.get(index).lastIndexOf("/")));
			                    postComponent.setMessageNote(videos.get(index));
			                    postComponent.offlineMode = false;
			                    postComponent.attachFile(false);
			                }
			            
					}
				
		}
	};
	
	
	private BroadcastReceiver imageSelectedReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context ctxt, Intent i) {
					
					ArrayList<String> videos = i.getStringArrayListExtra("list");
					
					for( int index = 0; index < videos.size(); index++)
					{			
			                if (postComponent != null)
			                {
			                	//Method to rotate the image before saving it
			        			rotateImageFile(videos.get(index));
			        			if (rotatedFile != null) videos.set(index, rotatedFile.getAbsolutePath());
			                    postComponent.setFileName(videos.get(index).substring(videos.get(index).lastIndexOf("/")));
			                    postComponent.setMessageNote(videos.get(index));
			                    postComponent.offlineMode = false;
			                    postComponent.attachFile(false);
			                }
			            
					}
				
		}
	};
	@Override
	public final boolean isRefreshing() {
		return false;
	}

	@Override
	public final void clearRefreshing() {
		
	}
	/**
	 *  Method to set the selected message item model id for the selected reply.
	 *  @param selectedMessage the message item model that uniquely identifies the reply.
	 */
	public final void setSelectedMessage(Message2 selectedMessage){
		
		this.selectedMessageId   = selectedMessage.id;
		this.selectedMessageText=  selectedMessage.user.login;
	}

	@Override
	public final RelativeLayout getCustomMessageContainer() {
		return null;
	}
	
	/**
	 *  Method to rotate an image file according to its EXIF orientation.
	 */
	public final void rotateImageFile(String path) {
		   rotatedFile = null;
		   try {
		            exif = new ExifInterface(path.toString());

		            if((Integer.parseInt(exif.getAttribute(ExifInterface.TAG_ORIENTATION)) ==3) ||
		            (Integer.parseInt(exif.getAttribute(ExifInterface.TAG_ORIENTATION))==8)||
		            (Integer.parseInt(exif.getAttribute(ExifInterface.TAG_ORIENTATION)) == 6)){
		            int orientation = ( Integer.parseInt(exif.getAttribute(ExifInterface.TAG_ORIENTATION)) );
		            int rotate = 0;
		            switch (orientation) {
		            case 6:
		            rotate = 90;
		            break;
		            case 3:
		            rotate = 180;
		            break;
		            case 8:
		            rotate = 270;
		            break;
		            }

		           final BitmapFactory.Options opts = new BitmapFactory.Options();
		           opts.inSampleSize = 8;
		           opts.inScaled=true;
				  originalBitmap = BitmapFactory.decodeFile(path,opts);
		              Matrix matrix = new Matrix();
		              matrix.postRotate(rotate);
		              rotatedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(),
		              originalBitmap.getHeight(), matrix, true);
		              File target = new File(getActivity().getCacheDir(), new File(path).getName());
		              outputStream = new FileOutputStream(target);
		              rotatedBitmap.compress(Bitmap.CompressFormat.PNG,100,outputStream);
		              outputStream.flush();
		              outputStream.close();
		              rotatedFile = target;
		              MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), rotatedFile.getAbsolutePath(), rotatedFile.getName(), rotatedFile.getName());
	        

		            }
		           
		   } catch (IOException e) {
		            e.printStackTrace();
		   } catch (NumberFormatException e) {
		            // The image has no orientation tag.
		            e.printStackTrace();
		   }
		   }


	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	 
	    super.onActivityResult(requestCode, resultCode, data);
	    activityResultReceived = true;
	    
		if (resultCode == Activity.RESULT_OK && requestCode == 3) 
		{
			// Check if a file was selected.
			if(data.hasExtra("fileName") && data.hasExtra("filePath"))
			{				
				String fileName = data.getStringExtra("fileName");
				String filePath = data.getStringExtra("filePath");
				
				if(fileName.contains("jpg") || fileName.contains("png") || fileName.contains("jpeg") 
		       			|| fileName.contains("gif") ){
		       			rotateImageFile(filePath);
		       			if (rotatedFile != null) filePath = rotatedFile.getAbsolutePath();
		       		}
				if(Integer.parseInt(String.valueOf((new File(filePath)).length() / (1024*1024))) > maxFileSizeMb)
				{            
					Toast.makeText(context,com.tibco.tibbr.android.R.string.exception_raised_attaching_file_error_text,Toast.LENGTH_SHORT).show();
				}
				else
				{
					postComponent.setFileName(fileName);
					postComponent.setMessageNote(filePath);
					
					postComponent.offlineMode = true;
					postComponent.attachFile(false);
				}
			}
		}
		
		if (resultCode == Activity.RESULT_OK && requestCode == 1) 
	    {
		        Uri uri = data.getData();

		        if(uri != null)
		        {
		        	String[] projection = { MediaStore.Images.Media.DATA };
		        	
		        	Cursor cursor = getActivity().managedQuery(uri,	projection, null, null, null);
		        	
		        	if(cursor != null)
		        	{
			        	int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);	

			        	cursor.moveToNext();
			        	
			        	if (!cursor.isNull(column_index))
			        	{
			        		String filePath  = cursor.getString(column_index);
			        		String fileName  = filePath.substring(filePath.lastIndexOf("/"), filePath.length());
			        		
			       			//Method to rotate bitmap if portrait then save the rotated file
			       			rotateImageFile(filePath);
			       			if (rotatedFile != null) filePath = rotatedFile.getAbsolutePath();
			        		
			        		if(Integer.parseInt(String.valueOf((new File(filePath)).length() / (1024*1024))) > maxFileSizeMb)
			        		{   
			        			Toast.makeText(context,com.tibco.tibbr.android.R.string.exception_raised_attaching_file_error_text,Toast.LENGTH_SHORT).show();
			        		}
				        	else
				        	{
				        		postComponent.setFileName(fileName);
				        		postComponent.setMessageNote(filePath);
			
				        		postComponent.offlineMode = false;
				        		postComponent.attachFile(false);
				        	}
			        	}
		        	}
		        	else
		        	{
		        		Toast.makeText(context, context.getString(com.tibco.tibbr.android.R.string.an_error_occurred_while_reading_a_file_error_text), Toast.LENGTH_SHORT).show();
		        	}
		        }
	    }
		
		if(requestCode == 2)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				   try
				   {
					   if (MessagePostComponent.attachmentUri != null)
					   {
				          String filePath = TibbrUtils.getPathFromUri(MessagePostComponent.attachmentUri, getActivity());
				          String fileName = filePath.substring(filePath.lastIndexOf("/"), filePath.length());
				          
		       				//Method to rotate bitmap if portrait then save the rotated file
		       				rotateImageFile(filePath);
		       				if (rotatedFile != null) filePath = rotatedFile.getAbsolutePath();
				          
				          if(Integer.parseInt(String.valueOf((new File(filePath)).length() / (1024*1024))) > maxFileSizeMb)
				          {
				        	  Toast.makeText(context,com.tibco.tibbr.android.R.string.exception_raised_attaching_file_error_text,Toast.LENGTH_SHORT).show();
				          }
				          else
				          {
				        	  postComponent.setFileName(fileName);
				        	  postComponent.setMessageNote(filePath);
				          
				        	  postComponent.offlineMode = false;
				        	  postComponent.attachFile(false);
				          }
					   }
				   	}
				   	catch(Exception e)
				   	{
				   		e.printStackTrace();
				   	}
			}
			else if (resultCode == Activity.RESULT_CANCELED) 
			{			
				// User cancelled the image capture
				if (MessagePostComponent.attachmentUri != null)
					getActivity().getContentResolver().delete(MessagePostComponent.attachmentUri, null, null);
				Toast.makeText(getActivity(), getString(com.tibco.tibbr.android.R.string.picture_not_taken_error_text),Toast.LENGTH_SHORT).show();
			}
			else
			{			
				// Image capture failed, advise user
				getActivity().getContentResolver().delete(MessagePostComponent.attachmentUri, null, null);
				Toast.makeText(getActivity(), getString(com.tibco.tibbr.android.R.string.picture_not_taken_error_text),Toast.LENGTH_SHORT).show();
			}
			
			getActivity().finishActivity(2);			
		}
		
		if (requestCode == 4)
		{
			if (resultCode == Activity.RESULT_OK)
			{				

				//Data holder for video attachment
				String mediaPath = TibbrUtils.getRealPathFromUri(data.getData(), getActivity());
				String fileName = mediaPath.substring(mediaPath.lastIndexOf("/"), mediaPath.length());
				
				if(Integer.parseInt(String.valueOf((new File(mediaPath)).length() / (1024*1024))) > maxFileSizeMb)
				{					
					Toast.makeText(context,com.tibco.tibbr.android.R.string.exception_raised_attaching_file_error_text,Toast.LENGTH_SHORT).show();
				}
				else
				{
					postComponent.setFileName(fileName);
					postComponent.setMessageNote(mediaPath);
					postComponent.attachFile(false);
				}
			}
			else
			{			
				// Image capture failed, advise user
				Toast.makeText(getActivity(), getString(com.tibco.tibbr.android.R.string.picture_not_taken_error_text),Toast.LENGTH_SHORT).show();
			}
			
			getActivity().finishActivity(4);			
		}

		// Receive the results from the user selection list of the mention select screen activity, prepend in the mention in the message
    	if (resultCode == Activity.RESULT_OK && requestCode == 64 && data != null) 
    	{    		
    		if(data.getBooleanExtra("isHashTag", false))
    		{
    			postComponent.insertHashTag(data.getStringExtra("username"));
    			((InputMethodManager)context.getSystemService(Activity.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    		}
    		else
    		{
    			postComponent.insertMention(data.getIntExtra("id", 0), data.getStringExtra("username"), data.getStringExtra("type"), data.getBooleanExtra("isScopePrivate", false));
    			((InputMethodManager)context.getSystemService(Activity.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    		}
    	}
	    
    	// Speech to text capabilities
    	if (resultCode == Activity.RESULT_OK && requestCode == 5 && data != null) 
    	{
            // Put the first recognized result into the editor
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

            postComponent.messageEditor.setText(matches.get(0));
    	}
	}
	
	/**
	 * Updates the answer tab title with the answer count of the detail screen.
	 */
	public final void updateAnswerTabTitle() {
		answerTabTitle = getResources().getString(com.tibco.tibbr.android.R.string.answer_Tab_Title,
				Integer.valueOf(((UIQueryMessageDetailScreen)context).answerCount));
		answerTabButton.setText(answerTabTitle);
	}
	
}
