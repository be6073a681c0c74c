package com.tibco.tibbr.android.views;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters.MessageDataSource;
import com.tibco.tibbr.android.apps.event.EventDetailActivity;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.controllers.UIAddToMessageSubject;
import com.tibco.tibbr.android.controllers.UIAnnounceScreen;
import com.tibco.tibbr.android.controllers.UIPostEmail;
import com.tibco.tibbr.android.controllers.UIQueryMessageDetailScreen;
import com.tibco.tibbr.android.controllers.UIReplyScreen;
import com.tibco.tibbr.android.controllers.UIScreenSingleReply;
import com.tibco.tibbr.android.controllers.helpers.showDownlodedFile;
import com.tibco.tibbr.android.model.Attachment;
import com.tibco.tibbr.android.model.FileResource;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.request.ReverseGeocodeTask;
import com.tibco.tibbr.android.request.RequestTask3;
import com.tibco.tibbr.android.ui.LinkEnabledTextView;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.NotificationHelper;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * View holder for one reply row. It also receives request results as an IRequestDelegate, and its
 * handler applies those results to the row and to the screen that hosts it.
 */
@TargetApi(11)
public class ReplyViewHolder implements IRequestDelegate {

	/**
	 * Hands a message to the next screen, keyed by its id. Callers clear the map before putting,
	 * so it holds at most one entry at a time.
	 */
	public static HashMap messageMap = new HashMap();
	/**
	 * Shared by all holders. It is the id of the last download notification and cycles from 1 to
	 * 100.
	 */
	static int notificationId = 0;

	/* layouts */
	public RelativeLayout container2;
	public RelativeLayout footerLayout2;
	public RelativeLayout contentLayout2;
	public RelativeLayout headerLayout;
	public RelativeLayout progressLayout2;

	/* views */

	public ImageView avatar;
	public TextView nameView;
	public TextView descriptionView;

	public TextView bodyView2;
	public ImageView badgeView;
	public TextView dateView;
	public TextView timestampView;
	public TextView countLabel;
	public TextView subjectView;
	
	public ImageView likeButton;
	public ImageView unlikeButton;
	public TextView likeCountText;
	public TextView likesLabel;
	public LinkEnabledTextView secondLikerView;
				
	private SlidingDrawer actionDrawer;
	
	int messageId;
	private boolean expanded; 
	private RelativeLayout bottomLayout;
	Message2 currentMessage;
	Message2 message;
	private MessageDataSource adapter;
	
	public ImageView iconView;
	public String text;
	
	/* util class for common functions */
	private TibbrUtils helper;
	ReplyViewHolder owner;
	public Context context;
	private final String logTag = ReplyViewHolder.class.getSimpleName();
	
	/* operation codes */
	final int itemWidth = 1;
	final int itemHeight = 2;	
	final int mediaRequestCode = 3;
	final int msgUnlike = 4;
	final int bottomInset = 5;
	final int msgRemove = 6;
	
	/* defaults */
	AppSettings defaultImages = AppSettings.getInstance();
	
	/* assets */
	public ArrayList<Attachment> assetModels = new ArrayList<Attachment>();
	public ArrayList<FileResource> recipients = new ArrayList<FileResource>();
	
	/* Maintain pending requests */	
	public RequestTask3 requestTask;
	AtomicInteger counter;
	
	/*** android os version */
	private float osVersion;
	
	/*** download manager */			 
	private DownloadManager downloadManager = null;
	private long downloadId;
	
	/*** download file */
	private File downloadFile;		
	
	String fileName;
	String mimeType;
	String fileUrl;
	
	private ReverseGeocodeTask conversation;
	private double latitude;
	private double longitude;
	
	public ProgressDialog progressDialog;
	
	public TextView progressText;
	
	private String errorMessage = null;
	
	private String currentUserLikeKey = "unlike";
	
	/* tag filter for message view holder */
	public String filterTag = null;
	
	private String acceptKey = "accept";
	private String unacceptKey = "unaccept";	
	String defaultText = "";
	String errorText = null;
	/**
	 * This and the codes below are msg.what values that each open the certificate dialog. Keep
	 * every code distinct from the others and from 1 and 3 to 6, because the handler's if-chain
	 * acts on the first code that matches.
	 */
	private final int maxRetries = 89977;
	
	private int downloadCode = 99899555;
	
	HashMap<Integer, Object> requestMap = new HashMap<Integer, Object>();
	
	private int bytesRead = 101;
	private int msgSendEmail = 102;
	private int deleteFailedWhat = 103;
	
	/**
	 * Handler() with no looper binds to the looper of the thread that builds this holder, so build
	 * the holder on the main thread. The branches below touch views.
	 */
	@SuppressWarnings("rawtypes")
	public Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public final void handleMessage(Message msg) {
			// Any result hides the host screen's loading overlay. The overlay is null when the
			// context is not one of the four screens the constructor knows.
			if (progressLayout2!= null){
				progressLayout2.setVisibility(View.GONE);
			}
    		// Stands for the signed-in user. It is added to the likers list when a like succeeds.
    		User user = new User();
    		user.id = AppSettings.getUserId();
    		user.firstName = AppSettings.getFirstName();
    		user.lastName = AppSettings.getLastName();
    		user.login = AppSettings.getLogin();

    		if (msg.what == 1) {
    			try{ 	
     	       		// With a reverse-geocoded address for the same latitude, the map is searched
     	       		// by address at zoom 14. Otherwise the raw coordinates are opened. Errors such
     	       		// as a missing map app are only printed.
     	       		if (conversation.address!=null){
     	       			if (conversation.latitude==latitude){
     	       				String geoURIString = "geo:0,0?q=" + conversation.address + "?z=14"; 
     	       				Uri lct = Uri.parse(geoURIString); 							
     	       				context.startActivity(new Intent(android.content.Intent.ACTION_VIEW, lct));
     	       			}else{
     	       				String geoURIString = "geo:" + latitude+ "," + longitude;							
     	       				context.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(geoURIString)));
     	       			}
     	       		}else{
     	       			String geoURIString = "geo:" + latitude+ "," + longitude;							
     	       			context.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(geoURIString)));
     	       		}
				}catch(Exception e){
					e.printStackTrace();
				}
    		
    		} else if (msg.what == msgRemove) {
    			
    			// This branch casts context to UIQueryMessageDetailScreen, so any other host
    			// throws ClassCastException here.
    			HashMap<String, String> c = new HashMap<String, String>();
    			c.put("parent_id", String.valueOf(message.parentId));
    			AppSettings.getInstance();
    			
				((UIQueryMessageDetailScreen)context).questionFragment.replyCount = ((UIQueryMessageDetailScreen)context).questionFragment.replyCount -1; 
				// The reply is dropped from both the adapter's list and its extraMessages so it
				// cannot reappear on the next refresh.
				adapter.remove(message);
				adapter.lastSortId = adapter.lastSortId;
				adapter.notifyDataSetChanged();
				
				adapter.extraMessages.remove(message);
				adapter.lastSortId = adapter.lastSortId;
				adapter.notifyDataSetChanged();
				
				((UIQueryMessageDetailScreen)context).questionFragment.questionMessage.repliesCount = ((UIQueryMessageDetailScreen)context).questionFragment.questionMessage.repliesCount -1;
				for (int i = 0;i<((UIQueryMessageDetailScreen)context).questionFragment.questionMessage.replies.size();i++){
    				if (((UIQueryMessageDetailScreen)context).questionFragment.questionMessage.replies.get(i).id == message.id){
    					((UIQueryMessageDetailScreen)context).questionFragment.questionMessage.replies.remove(i);
    				}
    			}
				
				// With two or fewer replies left, the full reply list is reloaded instead of being
				// trimmed locally.
				if (((UIQueryMessageDetailScreen)context).questionFragment.questionMessage.repliesCount <=2){
					((UIQueryMessageDetailScreen)context).questionFragment.refreshReplies();
				}
				
				// Tells other screens the new reply count. The action string must match what their
				// receivers register for.
				Intent intent = new Intent();
                intent.putExtra("replycount",((UIQueryMessageDetailScreen)context).questionFragment.questionMessage.repliesCount);
				intent.setAction("com.tibco.tibbr.android.controllers.natives.4.notifyReplyCount");
                context.sendBroadcast(intent);
                
                Message2 answerMessage = requestTask.message;
                ((UIQueryMessageDetailScreen)context).answerFragment.setSelectedMessage(answerMessage);

    		} else if (msg.what == 3) {
    			
    			// Code 3 marks a successful like. The like button switches to unlike, and the
    			// actions list swaps "like" for "unlike" so the next tap sends the opposite
    			// request.
    			HashMap<String, String> c = new HashMap<String, String>();
    			c.put("parent_id", String.valueOf(message.parentId));
    			AppSettings.getInstance();
    			
    			likeButton.setVisibility(View.GONE);
    			unlikeButton.setVisibility(View.VISIBLE);
    			message.likers.add(user);  		
    			        			
    			message.actions.remove("like");
    			message.actions.add("unlike");
    			
    			likeCountText.setVisibility(View.VISIBLE);
    			likesLabel.setVisibility(View.VISIBLE);
    			
    			message.likesCount = message.likesCount+ 1;
				
				// From release 4.1 on, the count comes from likesCount. Older releases use the
				// size of the likers list.
				if(osVersion>=Float.valueOf("4.1")){
					updateLikeViews();
					if (message.likesCount>0){
						likeCountText.setText(message.likesCount +"");
					}
    			}else{
    				updateLikeSummary();
    				if (message.likers.size()>0){
						likeCountText.setText(message.likers.size() +"");
					}
    			}

    		} else if (msg.what == msgUnlike) {
    			
    			HashMap<String, String> c = new HashMap<String, String>();
    			c.put("parent_id", String.valueOf(message.parentId));
    			AppSettings.getInstance();
    			
    			likeButton.setVisibility(View.VISIBLE);
    			unlikeButton.setVisibility(View.GONE);

    			for(int i=0;i<message.likers.size();i++){
	        		if(message.likers.get(i).id == AppSettings.getUserId()){
	        			message.likers.remove(i);
	        		}
	        	}
    			
    			message.actions.remove("unlike");
    			message.actions.add("like");

    			message.likesCount = message.likesCount- 1;

    			// When the count reaches zero, both the count and its label are hidden rather than
    			// showing 0.
    			if(osVersion>=Float.valueOf("4.1")){
    				updateLikeViews();
    				if (message.likesCount==0){
    					likeCountText.setVisibility(View.GONE);
    					likesLabel.setVisibility(View.GONE);
    				}else{
    					likesLabel.setVisibility(View.VISIBLE);
    					likeCountText.setVisibility(View.VISIBLE);
    					if (message.likesCount>0){
    						likeCountText.setText(message.likesCount +"");
    					}
    				}
    			}else{
    				updateLikeSummary();
    				if (message.likers.size()==0){
    					likeCountText.setVisibility(View.GONE);
    					likesLabel.setVisibility(View.GONE);
    				}else{
    					likesLabel.setVisibility(View.VISIBLE);
    					likeCountText.setVisibility(View.VISIBLE);
    					if (message.likers.size()>0){
    						likeCountText.setText(message.likers.size() +"");
    					}
    				}
    			}

    		}else if (msg.what == bottomInset) {
    			
    			// Deleting a reply updates whichever host shows it. A context has only one of
    			// these types, so at most one branch runs.
    			if (context instanceof UIReplyScreen){ 
    				HashMap<String, String> c = new HashMap<String, String>();
    				c.put("parent_id", String.valueOf(message.parentId));
    				AppSettings.getInstance();	    		
		    		
		    		((UIReplyScreen)context).replyCount = ((UIReplyScreen)context).replyCount -1;
		    		adapter.remove(message);
					adapter.lastSortId = adapter.lastSortId;
					adapter.notifyDataSetChanged();
					
					adapter.extraMessages.remove(message);
    				adapter.lastSortId = adapter.lastSortId;
    				adapter.notifyDataSetChanged();
    					
    				((UIReplyScreen)context).message.repliesCount = ((UIReplyScreen)context).message.repliesCount -1;
    				for (int i = 0;i<((UIReplyScreen)context).message.replies.size();i++){
	    				if (((UIReplyScreen)context).message.replies.get(i).id == message.id){
	    					((UIReplyScreen)context).message.replies.remove(i);
	    				}
	    			}
    					
    				if (((UIReplyScreen)context).message.repliesCount <= 2){			
    					((UIReplyScreen)context).showAllReplies();
	    			}
    					
	    			Intent intent = new Intent();
	                intent.putExtra("replycount",((UIReplyScreen)context).message.repliesCount);
					intent.setAction("com.tibco.tibbr.android.controllers.natives.4.notifyReplyCount");
	                context.sendBroadcast(intent);
    			}
    			
    			if (context instanceof EventDetailActivity){
    				HashMap<String, String> c = new HashMap<String, String>();
    				c.put("parent_id", String.valueOf(message.parentId));
    				AppSettings.getInstance();
    				
    				((EventDetailActivity)context).replyCount = ((EventDetailActivity)context).replyCount -1; 
    				adapter.remove(message);
    				adapter.lastSortId = adapter.lastSortId;
    				adapter.notifyDataSetChanged();
    				
    				adapter.extraMessages.remove(message);
    				adapter.lastSortId = adapter.lastSortId;
    				adapter.notifyDataSetChanged();
    				
    				((EventDetailActivity)context).message.repliesCount = ((EventDetailActivity)context).message.repliesCount -1;
    				for (int i = 0;i<((EventDetailActivity)context).message.replies.size();i++){
	    				if (((EventDetailActivity)context).message.replies.get(i).id == message.id){
	    					((EventDetailActivity)context).message.replies.remove(i);
	    				}
	    			}
    				if (((EventDetailActivity)context).message.repliesCount <= 2){			
    					((EventDetailActivity)context).showAllComments();
	    			}
    				
    				Intent intent = new Intent();
                    intent.putExtra("replycount",((EventDetailActivity)context).message.repliesCount);
   					intent.setAction("com.tibco.tibbr.android.controllers.natives.4.notifyReplyCount");
   	                context.sendBroadcast(intent);
   	               
    			}else if (context instanceof UIQueryMessageDetailScreen){
    				HashMap<String, String> c = new HashMap<String, String>();
    				c.put("parent_id", String.valueOf(message.parentId));
    				AppSettings.getInstance();
    				
    				((UIQueryMessageDetailScreen)context).questionFragment.replyCount = ((UIQueryMessageDetailScreen)context).questionFragment.replyCount -1; 
    				adapter.remove(message);
    				adapter.lastSortId = adapter.lastSortId;
    				adapter.notifyDataSetChanged();
    				
    				adapter.extraMessages.remove(message);
    				adapter.lastSortId = adapter.lastSortId;
    				adapter.notifyDataSetChanged();
    				
					((UIQueryMessageDetailScreen)context).questionFragment.questionMessage.repliesCount = ((UIQueryMessageDetailScreen)context).questionFragment.questionMessage.repliesCount -1;
					for (int i = 0;i<((UIQueryMessageDetailScreen)context).questionFragment.questionMessage.replies.size();i++){
	    				if (((UIQueryMessageDetailScreen)context).questionFragment.questionMessage.replies.get(i).id == message.id){
	    					((UIQueryMessageDetailScreen)context).questionFragment.questionMessage.replies.remove(i);
	    				}
	    			}
					
					if (((UIQueryMessageDetailScreen)context).questionFragment.questionMessage.repliesCount <=2){
    					((UIQueryMessageDetailScreen)context).questionFragment.refreshReplies();
    				}
    				
    				Intent intent = new Intent();
                    intent.putExtra("replycount",((UIQueryMessageDetailScreen)context).questionFragment.questionMessage.repliesCount);
   					intent.setAction("com.tibco.tibbr.android.controllers.natives.4.notifyReplyCount");
   	                context.sendBroadcast(intent);
    			}else if(context instanceof UIScreenSingleReply){
    				
    				// The single-reply screen shows only this reply, so it closes after the
    				// delete.
    				adapter.remove(message);
    				adapter.notifyDataSetChanged();
    				
    				//close the activity
    				((UIScreenSingleReply)context).finish();
    			}
    		}else if (msg.what == bytesRead) {
    			showCertificateDialog(bytesRead);
    		}else if (msg.what == maxRetries) {
    			showCertificateDialog(maxRetries);
    		}else if (msg.what == msgSendEmail) {
    			showCertificateDialog(msgSendEmail);
    		}else if (msg.what == deleteFailedWhat) {
    			showCertificateDialog(deleteFailedWhat);
    		}else if (msg.what == downloadCode) {
    			showCertificateDialog(downloadCode);
    		}
		}
	};
	
	/**
	 * When the download completes, the {@link BroadcastReceiver} either opens the
	 * downloaded file or shows a notification for it.
	 */
	public BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			// Look up the stored download
			DownloadManager.Query query = new DownloadManager.Query();
			// Only this holder's download is checked. An empty cursor, or a status other than
			// successful, does nothing.
			query.setFilterById(downloadId);
			Cursor c = downloadManager.query(query);
			if (c.moveToFirst()) {
				int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
				int status = c.getInt(columnIndex);
				if (DownloadManager.STATUS_SUCCESSFUL == status) {

					// A collapsed row opens the file at once. An expanded row posts a notification
					// and asks the media scanner to index the file.
					if(!expanded){
						 if(progressDialog!=null){
		            			progressDialog.dismiss();
		            		}
					    Intent newIntent = new Intent(Intent.ACTION_VIEW);
		                newIntent.setDataAndType(Uri.parse("file://" + downloadFile),owner.mimeType);
		                newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		                try {
		          			owner.context.startActivity(newIntent);
		          		} catch (ActivityNotFoundException e) {
		         		}
					}else{
						// Notification ids run 1 to 100 and then restart at 1, so at most 100
						// download notifications stay separate.
						if (notificationId == 100){
							notificationId = 0;
						}
				        notificationId++;
				         
				        Intent fileIntent = new Intent(ReplyViewHolder.this.context, showDownlodedFile.class);
				        fileIntent.putExtra("filetype",mimeType );
				        fileIntent.putExtra("filepath",Environment.getExternalStorageDirectory().getPath() + "/tibbr/"+fileName );
				   
				        // The notification id is also the request code. With flags 0, Android
				        // would reuse an existing PendingIntent with the same request code and its
				        // old extras, so distinct codes keep each file's own path.
				        PendingIntent pIntent = PendingIntent.getActivity(ReplyViewHolder.this.context, notificationId, fileIntent, 0);
				 
				        NotificationManager notificationManager = (NotificationManager) ReplyViewHolder.this.context.getSystemService(Context.NOTIFICATION_SERVICE);
				        Notification notification  = NotificationHelper.buildDownloadNotification(ReplyViewHolder.this.context, fileName, pIntent);
				        notificationManager.notify(notificationId, notification);
				       
				        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				        Uri contentUri = Uri.fromFile(downloadFile);
				        mediaScanIntent.setData(contentUri);
				        owner.context.sendBroadcast(mediaScanIntent);
					}					
				}
			}
		}

	};
	
	/**
	 * Every action clears the bottom bar highlight first. The drawer is closed after the action
	 * runs.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@SuppressWarnings({ "unused", "unchecked" })
		@Override
		public final void onClick(View v) {
						
			bottomLayout.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
			
			switch (v.getId()) {
			
				case R.id.announcementButton: {
						
					Intent intent = new Intent(context, UIAnnounceScreen.class);
					// The target screen looks the message up in messageMap by the id passed as an
					// extra.
					messageMap.clear();
					messageMap.put(currentMessage.id, currentMessage);
					intent.putExtra("fromview", "MESSAGEVIEWHOLDER");
				    intent.putExtra("messageId", currentMessage.id);
					context.startActivity(intent);
					
					break;
				}
				
				case R.id.hideButton: {
					
					// Hiding is confirmed first. Cancel only dismisses the dialog.
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage(context.getResources().getString(R.string.alert_hide_message_text));
					builder.setPositiveButton(context.getResources().getString(R.string.ok_text_capital_button),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									hideMessage();
								}
							});
					builder.setNegativeButton(context.getResources().getString(R.string.cancel_text_capital_button),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					builder.show();	
					
					break;
				}
				
				case R.id.addButton: {
						
					Intent intent = new Intent(context, UIAddToMessageSubject.class);
					messageMap.clear();
					messageMap.put(currentMessage.id, currentMessage);
					intent.putExtra("fromview", "MESSAGEVIEWHOLDER");
				    intent.putExtra("messageId", currentMessage.id);
					context.startActivity(intent);		
					
					break;
				}
				
				case R.id.emailButtom: {
					Intent intent = new Intent(context, UIPostEmail.class);
					intent.putExtra("messageId", currentMessage.id);
					context.startActivity(intent);
					break;
					
				}
				
				case R.id.copyLinkButton: {
						
					// For message 42 the link ends in "/tibbr/#!/messages/42", following the
					// scheme and host from AppSettings.
					String linkURL = AppSettings.getServerScheme()+ AppSettings.getServerHost()+"/tibbr/#!/messages" 
							+ "/"+ currentMessage.id;
					
					ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText(linkURL);
					
					final Dialog dialog = new Dialog(context, R.style.MyThemeDialogCustom);
					dialog.setContentView(R.layout.dialog_box_copied_link);
					// Touching outside does not dismiss the dialog. OK or the back key does.
					dialog.setCanceledOnTouchOutside(false);
					TextView headerText = (TextView) dialog.findViewById(R.id.dialogHeaderTextView);
					headerText.setText(context.getResources().getString(R.string.you_have_copied_this_link_text));
					TextView linkText = (TextView) dialog.findViewById(R.id.messagelinkText);
					linkText.setText(linkURL);
					Button okey = (Button) dialog.findViewById(R.id.okeyButton);
					okey.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					dialog.show();
					
					break;
				}
				
				case R.id.showButton: {	
					convertToAnswer();
					break;
					
				}
			}

			// Closes the drawer after any button, including ids the switch does not handle.
			if (actionDrawer!=null && actionDrawer.isOpened()) {
				actionDrawer.animateClose();
			}
		}
	};	
	
	/**
	 * Takes the loading overlay and text from the host screen. Any other context leaves both null.
	 */
	public ReplyViewHolder(Context context) {
	
    	//initialize the context
    	this.context = context;
    	
    	// Lets inner listeners reach this holder's context and mimeType.
    	owner = this;
    	
		helper = new TibbrUtils(context);

		if (context instanceof UIReplyScreen){ 
			
			progressLayout2 = ((UIReplyScreen)context).loadingContainer;
			progressText = ((UIReplyScreen)context).loadingText;
			
		}else if (context instanceof EventDetailActivity){ 
			
			progressLayout2 = ((EventDetailActivity)context).loadingContainer;
			progressText = ((EventDetailActivity)context).loadingText;
		}else if (context instanceof UIQueryMessageDetailScreen){ 

			progressLayout2 = ((UIQueryMessageDetailScreen)context).questionFragment.loadingContainer;
			progressText = ((UIQueryMessageDetailScreen)context).questionFragment.loadingText;
			
		}else if (context instanceof UIScreenSingleReply){
			
			progressLayout2 = ((UIScreenSingleReply)context).loadingContainer;
			progressText = ((UIScreenSingleReply)context).loadingText;
		} 
		
		counter = new AtomicInteger();
       	
		String sbuild = AppSettings.getOsRelease();
		// Keeps the first three characters of the release before parsing. "4.1.2" becomes 4.1 and
		// "2.3" stays 2.3. A release whose first three characters are not a number makes this
		// throw NumberFormatException.
		osVersion = Float.valueOf(sbuild.length()>3?sbuild.substring(0,3):sbuild);
				
	}
}
