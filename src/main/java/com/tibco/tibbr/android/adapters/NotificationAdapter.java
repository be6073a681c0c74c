/*
 * Shows notification rows, loads them page by page through NotificationLoader, and marks unread
 * ones as read on the server. Each batch passed to addItems is appended and its unread ids are
 * joined into one mark-read request. The adapter is the delegate for its own requests. A failure
 * whose message contains "No peer certificate" is posted to a Handler, which shows a dialog. In
 * that dialog, Yes repeats the failed mark-read (code 101) or page load (retryAction), and No logs
 * out. getView binds each row's text, accept and reject buttons, avatar, unread highlight and
 * relative time.
 */
package com.tibco.tibbr.android.adapters;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.androidquery.callback.BitmapAjaxCallback;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IDataSource;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.Retryable;
import com.tibco.tibbr.android.controllers.UINotificationScreen;
import com.tibco.tibbr.android.controllers.helpers.CrossFadeDrawable;
import com.tibco.tibbr.android.model.Notification2;
import com.tibco.tibbr.android.request.NotificationLoader;
import com.tibco.tibbr.android.request.NotificationMarkReadRequest;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.NetworkState;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.views.GestureTouchListener;
import com.tibco.tibbr.android.views.NotificationViewHolder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public final class NotificationAdapter extends ArrayAdapter<Notification2> implements IDataSource, IRequestDelegate
{
	final Context context;
		
	/**
	 * Default number of items on the notification screen.
	 */
	int pageSize = 10;
	/**
	 * Passed to the notifications-before URL when appending. Nothing in this class changes it.
	 */
	public String pageIndex = "1";
	
	final int rowLayoutId;
	
	private AQuery imageLoader;
		
	/**
	 * The same list is given to the ArrayAdapter constructor, so items added through add() are the
	 * ones getView reads by position.
	 */
	ArrayList<Notification2> notifications;
	
	public IListDelegate listDelegate; 
	IRequestDelegate requestDelegate;

	TibbrUtils utils;

	/**
	 * Comma-joined ids of the unread items in the last addItems batch, or null when there were
	 * none.
	 */
	private String unreadIds;
	/**
	 * Records whether the last loadPage call was appending, so a retry can undo that call's
	 * pageSize growth and repeat it the same way.
	 */
	private boolean isLoadMore;
	
	/**
	 * Set only by the retry dialog. It tells the next loadPage call to show progress.
	 */
	public boolean isReloadPending;
	
	private Retryable dataStore;
	
	/**
	 * Message and dialog code for a failed page load. Code 101 is used for a failed mark-read.
	 */
	private int retryAction = 102;


	/**
	 * Creates the adapter for the notification rows.
	 * 
	 */
	public NotificationAdapter(Context context, ArrayList<Notification2> notifications, IRequestDelegate requestDelegate, IListDelegate listDelegate, Retryable dataStore) 
	{
		// The notifications list becomes the adapter's backing list.
		super(context, R.layout.list_row_screen_notification, notifications);

		this.context = context;

		this.rowLayoutId = R.layout.list_row_screen_notification;

		this.notifications = notifications;

		this.utils = new TibbrUtils(context);

		this.requestDelegate = requestDelegate;
		this.listDelegate = listDelegate;

		this.dataStore = dataStore;

		// Shared loader that getView recycles per row.
		this.imageLoader = new AQuery(context);
	}
	
	/**
	 * Requests that the collected unread notifications be marked as read
	 * on the server.
	 * 
	 */
	private void markRead(boolean override)
	{
		// Passing the adapter as delegate sends a failure of this request back to onRequestFailed.
		NotificationMarkReadRequest markReadRequest = new NotificationMarkReadRequest(context, this);		
		// addItems passes false. The retry dialog passes true.
		markReadRequest.cacheEnabled = override;
		// onRequestFailed compares against this tag to tell a failed mark-read apart from a failed
		// page load.
		markReadRequest.tag = "com.tibco.tibbr.android.notificationReadRequest";
		// Sends the ids collected by addItems, for example "5,8".
		markReadRequest.execute(this.unreadIds);
	}
	
	/**
	 * Remove all items from the existing data.
	 * 
	 * @see com.tibco.tibbr.android.contracts.IDataSource#clearItems()
	 */
	@Override
	public final void clearItems() 
	{
		this.clear();
	}

	/**
	 * Used to set the selected row index within a list control. Does not
	 * apply to this adapter.
	 * 
	 * @param selectedIndex
	 * 
	 * @see com.tibco.tibbr.android.contracts.IDataSource#setTotalCount(int)
	 */
	@Override
	public final void setTotalCount(int selectedIndex)
	{
		
	}

	/**
	 * Adds the items to the adapter and requests that the unread ones be
	 * marked as read.
	 * 
	 * @see com.tibco.tibbr.android.contracts.IDataSource#addItems(java.util.ArrayList)
	 */
	@Override
	public final void addItems(ArrayList<?> items) 
	{
		// Reset so that ids from an earlier batch are not sent again.
		this.unreadIds = null;
		this.isReloadPending = false;
		
		// cast to Notification items
		ArrayList<Notification2> newItems = (ArrayList<Notification2>) items;

		for(Notification2 note : newItems)
		{
			this.add(note);

			// Status is compared ignoring case. A null status counts as read.
			if (note.status != null && note.status.equalsIgnoreCase("unread"))
			{
				if(this.unreadIds == null)
				{
					this.unreadIds = note.id;
				}
				else
				{
					// Ids are joined in arrival order: unread ids 5 then 8 give "5" and then
					// "5,8".
					this.unreadIds = this.unreadIds+","+note.id;
				}
			}

		}


		// At most one mark-read request is sent per batch, and only if the batch held at least one
		// unread item.
		if(this.unreadIds != null)
		{
			this.markRead(false);
		}

	}
	
	/**
	 * Loads the first page, or a larger page when appending.
	 * 
	 * @param append
	 */
	public final void loadPage(final boolean append)
	{
		this.isLoadMore = append;
				
		NotificationLoader notificationLoader = new NotificationLoader(this.context, this, this.listDelegate, this, this.dataStore);
		// The requestDelegate given to this adapter's constructor is passed on to the loader.
		notificationLoader.requestDelegate = this.requestDelegate;
		// isReloadPending is true only after the retry dialog and is cleared once passed on, so
		// progress shows only for retries.
		notificationLoader.showProgress = this.isReloadPending;
		this.isReloadPending = false;
		
		String url = null;

		if(this.isLoadMore)
		{
			// Each append asks for 10 more items with the same pageIndex instead of a further
			// page, so successive appends request 20, 30, 40.
			this.pageSize = this.pageSize+10;
			url = TibbrUtils.buildFullUrl(ApiUrls.buildNotificationsBeforeUrl(this.pageSize, this.pageIndex));
		}
		else if(!this.isLoadMore)
		{
			// A fresh load always goes back to a size of 10.
			this.pageSize = 10;
			url = TibbrUtils.buildFullUrl(ApiUrls.buildNotificationsUrl(this.pageSize));			
		}
		
	    notificationLoader.execute(url);
	}
	
	/**
	 * Builds a non-cancelable dialog, so the user has to pick Yes or No. The code decides what Yes
	 * repeats.
	 */
	public final void showCertificateError(final int code)
	{
		try
		{
			AlertDialog.Builder dialog = new AlertDialog.Builder(this.context);
			
			dialog.setCancelable(false);
	
			dialog.setTitle(this.context.getResources().getString(R.string.server_certificate_error_dialog_title));
			dialog.setMessage(this.context.getResources().getString(R.string.server_certificate_error_dialog_message));
										
			dialog.setPositiveButton(this.context.getResources().getString(R.string.yes_button), new DialogInterface.OnClickListener() 
			{
				public final void onClick(DialogInterface dialog, int whichButton) 
				{
					if(code == 101)
					{
						// Repeats the mark-read with the same unreadIds, passing true for
						// cacheEnabled.
						markRead(true);
					}
					else if(code == retryAction)
					{						
						if(isLoadMore)
						{
							// loadPage adds 10 again when appending, so 10 is taken off first. For
							// example, a failed append at 20 goes back to 10 here and then reloads
							// at 20.
							pageSize = pageSize-10;
						}
						
						// loadPage passes this flag to the loader's progress display and then
						// clears it.
						isReloadPending = true;
						loadPage(isLoadMore);
					}
					dialog.dismiss();
				}
	
			});
			 dialog.setNegativeButton(this.context.getResources().getString(R.string.no_text_button), new DialogInterface.OnClickListener() 
			 {
		           public final void onClick(DialogInterface dialog, int whichButton) 
		           {	       
		        	  // Declining logs the user out.
		        	  TibbrUtils.logout(context);
		           	  dialog.dismiss();
		           }
		
		     });
			
			dialog.show();
		}
		catch(Exception ex)
		{
			// A failure while building or showing the dialog is only printed.
			ex.printStackTrace();
		}
		
	}

	/**
	 * Return the count of all items in the adapter.
	 * 
	 * @see com.tibco.tibbr.android.contracts.IDataSource#getItemCount()
	 */
	@Override
	public final int getItemCount() 
	{
		return getCount();
	}

	/**
	 * Builds a row for the given position, reusing row views through the
	 * ViewHolder pattern.
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 *      android.view.ViewGroup)
	 */
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) 
	{ 
		View v = convertView;  
		NotificationViewHolder holder;

		if(v == null)
		{      
			LayoutInflater vi = LayoutInflater.from(this.context);
			v = vi.inflate(this.rowLayoutId, parent, false); 
			holder = new NotificationViewHolder();
			holder.titleText = (TextView) v.findViewById(R.id.notificationMessage4);
			holder.avatarImage = (ImageView) v.findViewById(R.id.notificationImage4);
			holder.itemLayout = (RelativeLayout) v.findViewById(R.id.notificationContainer);
			holder.unreadIndicator = (TextView) v.findViewById(R.id.notificationTime4);
			holder.acceptButton = (Button) v.findViewById(R.id.acceptAction);
			holder.rejectButton = (Button) v.findViewById(R.id.rejectAction);
			holder.readButton = (Button) v.findViewById(R.id.readButton);
			
	        v.setTag(holder);
	    }
	    else
	    {
	    	holder = (NotificationViewHolder) v.getTag();
	    	// A recycled row is blanked and given the placeholder avatar, so the previous row's
	    	// text and image do not show while the new data is bound.
	    	holder.titleText.setText("");				
			holder.avatarImage.setImageResource(R.drawable.ic_missing_people_image_medium);
			holder.unreadIndicator.setText("");
		}

		// associate notification with specific call type and number
		Notification2 n = this.notifications.get(position);
		
		Context c = this.context;

		String accessToken = AppSettings.getActiveAccessToken();
		
        AQuery imageLoader = this.imageLoader;
		TibbrUtils utils = this.utils;

		int localPage = AppSettings.getLoggedInUserId();

		if(n != null)
		{
			try 
			{
				holder.context = c;        
				holder.utils = new TibbrUtils(holder.context);
	
				// Every button starts hidden. Accept and reject become visible again only for
				// notifications with a non-null type.
				holder.acceptButton.setVisibility(View.GONE);
		        holder.rejectButton.setVisibility(View.GONE);
				holder.readButton.setVisibility(View.GONE);
			        
				holder.readButton.setOnClickListener(holder.clickListener);
				// The read button is tagged with the row container, and the same click listener is
				// attached on each bind.
				holder.readButton.setTag(holder.itemLayout);
		        
				// Swipe gestures on the row container go through the holder's
				// SwipeGestureListener.
				holder.gestureDetector = new GestureDetector(holder.new SwipeGestureListener());
				holder.itemLayout.setOnTouchListener(new GestureTouchListener(holder));
	
				holder.notification = n;
		        holder.listAdapter = this;
	
		        if(n.formattedText != null)
		        {
		        	holder.titleText.setText(Html.fromHtml(n.formattedText));
			        holder.titleText.setMovementMethod(LinkMovementMethod.getInstance());
	
			        holder.replaceUrlSpans(holder.titleText);
		        	// setMovementMethod makes the text view focusable, so focus is turned off
		        	// again afterwards.
		        	holder.titleText.setFocusable(false);
		        	holder.titleText.setFocusableInTouchMode(false);
		        }
		        
	
				if(c instanceof UINotificationScreen)
	 	 		{
	 	 			// The loading view is only available when the host is a UINotificationScreen;
	 	 			// otherwise the holder keeps whatever it had.
	 	 			holder.loadingView =  ((UINotificationScreen) holder.context).loadingContainer;
	 	 		}
	
		        // assign each message type and number
		        if(n.type != null)
		        {
		        	
		        	holder.notificationType = n.type;
		        	holder.rejectButton.setVisibility(View.VISIBLE);
		        	holder.acceptButton.setVisibility(View.VISIBLE);
			        
			        // Button labels depend on the type. subject_invitations gets Follow and
			        // Ignore, user_community_invitations gets Join and Ignore, and any other
			        // non-null type gets Approve and Reject.
			        if(n.type.equalsIgnoreCase("subject_invitations"))
			        {
			        	holder.acceptButton.setText(c.getResources().getString(R.string.follow_button));
			        	holder.rejectButton.setText(c.getResources().getString(R.string.ignore_button));
			        }
			        else if(n.type.equalsIgnoreCase("user_community_invitations"))
			        {
			        	holder.acceptButton.setText(c.getResources().getString(R.string.join_button));		        	
			        	holder.rejectButton.setText(c.getResources().getString(R.string.ignore_button));
			        }
			        else
			        {
			        	holder.acceptButton.setText(c.getResources().getString(R.string.approve_button));		        	
			        	holder.rejectButton.setText(c.getResources().getString(R.string.reject_button));
			        }
	
			       
			        holder.rejectButton.setOnClickListener(holder.clickListener);
			        holder.acceptButton.setOnClickListener(holder.clickListener);
			        
	
		        }

		        // An explicit imageUrl is loaded from the field that extractUrlField picks out.
		        // Without one, the profile image is built from userId, and a userId of -1 keeps
		        // the placeholder set above.
		        if(n.imageUrl != null)
		        {
		        	// recycle(v) ties the shared AQuery to this row view before it is pointed at
		        	// the avatar.
		        	AQuery imageLoader3 = imageLoader.recycle(v);
		        	
		        	ImageOptions imageOptions = new ImageOptions();
		        	
		        	imageOptions.fileCache = false;
		        	
		        	imageOptions.memCache = true;
		        	
		              // A bitmap already in memory is shown at once as the preset. Otherwise the
		              // decoded placeholder is shown until loading finishes.
		              Bitmap in = imageLoader3.getCachedImage(TibbrUtils.extractUrlField(n.imageUrl, 3));
		            
		              if(in == null)
		              {
		            	  in = BitmapFactory.decodeResource(c.getResources(), R.drawable.ic_missing_people_image_medium);
		              }
		              
		  			imageOptions.preset = in;
		  			
		  			 AQuery imageLoader5 = imageLoader3.id(holder.avatarImage);

		        	imageLoader5.image(TibbrUtils.extractUrlField(n.imageUrl, 3), imageOptions);
		        }
		        else 
		        {	        			
		        	AQuery imageLoader3 = imageLoader.recycle(v);
				
					if(n.userId != -1)
					{
						Bitmap in = imageLoader3.getCachedImage(TibbrUtils.buildFullUrl(ApiUrls.buildProfileImageUrl(n.userId, "medium")));
				        
				        if(in == null)
				        {
				        	in = BitmapFactory.decodeResource(c.getResources(), R.drawable.ic_missing_people_image_medium);
				        }
				        
						// The profile image request carries auth_token and client_key headers,
						// which the plain image() call above does not send.
						BitmapAjaxCallback imageRequest = new BitmapAjaxCallback();
						
						// auth token and client key for the image request
						imageRequest.header("auth_token", AppSettings.getActiveAccessToken());
						imageRequest.header("client_key", AppSettings.getClientKey());
						
						imageRequest.url(TibbrUtils.buildFullUrl(ApiUrls.buildProfileImageUrl(n.userId, "medium")));
				        
				        // image shown until the profile image is loaded
						imageRequest.preset(in);
				        // specify default image id if return is null
						imageRequest.fallback(R.drawable.ic_missing_people_image_medium);
						
						// The image is cached in memory only, not in files.
						imageRequest.memCache(true).fileCache(false);
				        AQuery imageLoader4 = new AQuery(holder.avatarImage);
				        imageLoader4.image(imageRequest);
					}
		        }	
		        
		        
	
				// Expects a value such as 2015-03-02T10:15:30+0000. A parse failure leaves
				// convertedDate null, so no time text is set.
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
				Date convertedDate = null;
				try {
					convertedDate = simpleDateFormat.parse(n.createdTime);
				} catch (ParseException e) {
					e.printStackTrace();
				}
	
	
				if(n.status != null && n.status.equalsIgnoreCase("unread"))
				{
					if(NetworkState.isConnected)
					{
						// The status is changed locally as the row is shown, so later binds of
						// this item draw it as read.
						n.status = "read";						
														
						ColorDrawable[] color = {
								new ColorDrawable(c.getResources().getColor(R.color.chat_unread_bg_color)),
						        new ColorDrawable(c.getResources().getColor(R.color.chat_unread_bg_color))
								};
						
						holder.compoundDrawable = c.getResources().getDrawable(R.drawable.background_round_orange);
						// setCompoundDrawables uses the drawable's existing bounds, so the 15 by
						// 15 dot size has to be set first.
						holder.compoundDrawable.setBounds(0,0,15,15);
						
						
						holder.unreadIndicator.setCompoundDrawables(holder.compoundDrawable, null, null, null);
						
					
						// The cross-fade built from the two unread-colour layers becomes the row
						// background.
						holder.helper = new CrossFadeDrawable(color);
						holder.helper.startCrossFade();
	
					    holder.itemLayout.setBackgroundDrawable(holder.helper);		    
					}
					else
					{
						// When offline, the status stays unread, so the highlight is drawn on a
						// later bind once connected.
						holder.unreadIndicator.setCompoundDrawables(null, null , null, null);
			    		holder.itemLayout.setBackgroundColor(android.graphics.Color.TRANSPARENT);
					}
				}
				else
				{
					holder.unreadIndicator.setCompoundDrawables(null, null , null, null);
		    		holder.itemLayout.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		    	}
	
	
	 			if(convertedDate != null)
	 			{
		 			// set time
	 			    holder.unreadIndicator.setText(NotificationViewHolder.formatTimeAgo(convertedDate, c));
	 			}
			} 
			catch(Exception ex) 
			{
				// Any failure while binding is logged and the host is finished, which requires the
				// context to be an Activity.
				utils.logExceptionReport(holder.tag, ex);
				Log.e(holder.tag, ex.toString());
				((Activity) c).finish();
			}
		}

		return v;
	}
	

	/**
	 * Provides a notification to the delegate that a network or another
	 * failure took place on the ongoing request.
	 * 
	 * @see com.tibco.tibbr.android.contracts.IRequestDelegate#onRequestFailed(java.lang.Object,
	 *      com.tibco.tibbr.android.contracts.IURLRequest)
	 */
	@Override
	public final void onRequestFailed(Object object,
			IURLRequest request) 
	{
		// Only failures whose exception message contains "No peer certificate" lead to a dialog.
		// All other failures are ignored here.
		if(object != null)
		{
			Exception ex = (Exception) object;
			if(ex != null && ex.getMessage() != null)
			{
				// A matching tag means the failed request was the mark-read, so code 101 is
				// posted. Any other request uses retryAction.
				if((ex.getMessage().contains("No peer certificate")) && request != null && request.getRequestTag() != null
						&& request.getRequestTag().equals("com.tibco.tibbr.android.notificationReadRequest"))
				{
					// Posting through the handler shows the dialog on the looper of the thread
					// that created the adapter, not on the thread that reported the failure.
					this.handler.sendEmptyMessage(101);
				}
				else if((ex.getMessage().contains("No peer certificate")))
				{
					this.handler.sendEmptyMessage(this.retryAction);
				}
				
			}
		}
	}

	/**
	 * Called when a request has finished; nothing to do here.
	 * 
	 * @see com.tibco.tibbr.android.contracts.IRequestDelegate#onRequestFinished(com.tibco.tibbr.android.contracts.IURLRequest)
	 */
	@Override
	public final void onRequestFinished(IURLRequest request) 
	{

	}

	/**
	 * Not used by this adapter.
	 * 
	 * @see com.tibco.tibbr.android.contracts.IDataSource#getPageSize()
	 */
	@Override
	public final int getPageSize() 
	{
		// leave unimplemented here
		return 0;
	}

	/**
	 * Shows the certificate error dialog for failed requests.
	 */
	private Handler handler = new Handler()
	{
		/**
		 * Shows the certificate error dialog for the failed action.
		 * 
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */
		@Override
		public void handleMessage(Message msg) 
		{
			// Codes other than 101 and retryAction fall through with no dialog.
			super.handleMessage(msg);
			
			// check custom tag type to determine type of action
			if(msg.what == 101)
			{
				showCertificateError(101);
			}
			else if(msg.what == retryAction)
			{
				// A failed page load, which the dialog's Yes button repeats through loadPage.
				showCertificateError(retryAction);				
			}				
		}
	};
}
