package com.tibco.tibbr.android.adapters2;

import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import com.tibco.tibbr.android.controllers.helpers.CrossFadeDrawable;
import com.tibco.tibbr.android.feed.Notification2;
import com.tibco.tibbr.android.request.NotificationMarkReadRequest;
import com.tibco.tibbr.android.request2.InvitationListRequest;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.NetworkState;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.views.tablet.TabletNotificationViewHolder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * ArrayAdapter implementation used for the notification listing to power the
 * listing view for the visual display. It also loads the user profile images
 * asynchronously.
 * 
 */
public final class NotificationListAdapter extends
		ArrayAdapter<Notification2> implements IDataSource, IRequestDelegate {

	// ----------------------------------------------------------------
	// MEMBERS
	// ----------------------------------------------------------------

	/**
	 * The list of notifications that this <code>NotificationListAdapter</code>
	 * is backing.
	 */
	ArrayList<Notification2> items;

	/** The <code>Context</code> within which to operate in. */
	final Context context;

	/**
	 * The layout resource ID used for every row of this adapter.
	 */
	final int itemLayoutId;

	/**
	 * Comma separated IDs of the unread notifications of the last added page.
	 */
	public String unreadIds;

	/** The helper class for particular generic logic for this adapter. */
	com.tibco.tibbr.android.utilities.TibbrUtils utilities;

	/**
	 * A <code>IRequestDelegate</code> object that is notified of the request
	 * results.
	 */
	IRequestDelegate requestDelegate;

	/**
	 * Delegate for the list loading callbacks.
	 */
	public IListDelegate listDelegate;

	/**
	 * The identifier passed when loading further pages.
	 */
	public String sinceId = "1";

	/**
	 * Whether the list request is being repeated after the certificate
	 * warning was accepted.
	 */
	public boolean reloading;

	/**
	 * The limit value used to track the number of results to return in a page.
	 */
	private final int pageSize = 10;

	private boolean paging;

	private Retryable dataDelegate;

	/**
	 * The offset value used to track the pagination for the results returned
	 * against the original query. Start at the number of results received for
	 * the first call.
	 */
	int offset = pageSize;

	private AQuery imageLoader;

	// ----------------------------------------------------------------
	// CONSTRUCTORS
	// ----------------------------------------------------------------

	/**
	 * Creates the adapter with the built-in notification row layout.
	 * 
	 * @param context
	 *            The <code>Context</code> within which this adapter will be
	 *            operating in.
	 * @param items
	 *            The list of elements that this adapter will be backing.
	 */
	public NotificationListAdapter(Context context,
			ArrayList<Notification2> items, IRequestDelegate del,
			IListDelegate listDelegate, Retryable dataDelegate) {

		super(context, R.layout.list_row_screen_notification, items);

		this.context = context;
		itemLayoutId = R.layout.list_row_screen_notification;
		this.items = items;
		this.utilities = new TibbrUtils(this.context);

		this.requestDelegate = del;
		this.listDelegate = listDelegate;
		this.dataDelegate = dataDelegate;

		this.imageLoader = new AQuery(context);

	}

	// ----------------------------------------------------------------
	// METHODS
	// ----------------------------------------------------------------

	/*
	 * @see com.tibco.tibbr.android.contracts.IDataSource#clearItems()
	 */
	@Override
	public void clearItems() {
		this.clear();
	}

	/*
	 * @see com.tibco.tibbr.android.contracts.IDataSource#setTotalCount(int)
	 */
	@Override
	public void setTotalCount(int index) {
		// Do nothing.
	}

	/*
	 * @see
	 * com.tibco.tibbr.android.contracts.IDataSource#addItems(java.util
	 * .ArrayList)
	 */
	@Override
	public void addItems(ArrayList<?> data) {

		this.reloading = false;
		this.unreadIds = null;

		for (final Notification2 nitem : (ArrayList<Notification2>) data) {

			this.add(nitem);

			if (nitem.status != null
					&& nitem.status.equalsIgnoreCase("unread")) {
				if (unreadIds == null) {
					unreadIds = nitem.notificationId;
				} else {
					unreadIds = unreadIds + "," + nitem.notificationId;
				}
			}
		}
		
		if(unreadIds != null)
		{
		sendReadRequest(false);
		}
		
	}
	
	/**
	 * Perform a new query on the backing data object to load a new set of
	 * notifications, one page each time. This reloads the entire set of data
	 * from the initial offset position.
	 * 
	 * @param isLoadMoreAction
	 *            whether the next page is loaded instead of the first one
	 */
	public void loadNotifications(boolean isLoadMoreAction) {
		// Create the request for the notification list.
		final InvitationListRequest apiConnector2 = new InvitationListRequest(
				this.context, this, this.listDelegate, this,
				this.dataDelegate);

		apiConnector2.secureRequest = reloading;

		this.paging = isLoadMoreAction;
		// Assign the delegate object for any asynchronous response.
		apiConnector2.requestDelegate = requestDelegate;

		// If this is a reload call, then simply use the default URL without any
		// changes.
		String requestUrl = null;
		if (isLoadMoreAction) {
			offset = offset + pageSize;
			requestUrl = TibbrUtils.buildFullUrl(ApiUrls
					.buildNotificationsBeforeUrl(offset, sinceId));

		} else if (!isLoadMoreAction) {
			offset = pageSize;
			requestUrl = TibbrUtils.buildFullUrl(ApiUrls.buildNotificationsUrl(offset));
		}

		apiConnector2.forceRefresh = false;

		apiConnector2.execute(requestUrl);

	}
	
	private void sendReadRequest(boolean reloading) {
		
		NotificationMarkReadRequest nmrRequest = new NotificationMarkReadRequest(this.context, this);
		
		nmrRequest.cacheEnabled = reloading;
		
		nmrRequest.tag = "com.tibco.tibbr.android.notificationReadRequest";
		
		nmrRequest.execute(unreadIds);
		
	}

	/**
	 * Handler for the alert request to whether user want to accept certificate
	 * or not.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 101)
				showCertificateErrorDialog(101);

			else if (msg.what == 102) {
				showCertificateErrorDialog(102);
			}
		}
	};

	/**
	 * Shows the certificate error dialog information.
	 * 
	 * @param orientation
	 *            the message code of the request that failed
	 */
	public void showCertificateErrorDialog(final int orientation) {
		try {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					context);
			alertDialogBuilder.setCancelable(false);
			alertDialogBuilder.setTitle(context.getResources().getString(
					R.string.server_certificate_error_dialog_title));
			alertDialogBuilder.setMessage(context.getResources().getString(
					R.string.server_certificate_error_dialog_message));

			alertDialogBuilder.setPositiveButton(context.getResources()
					.getString(R.string.yes_button),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							if (orientation == 101) {
								sendReadRequest(true);
							}
							else if (orientation == 102) {
								if(paging) {
									offset = offset - pageSize;
								}
								reloading = true;
								loadNotifications(paging);
							}
							dialog.dismiss();
						}
					});
			alertDialogBuilder.setNegativeButton(context.getResources()
					.getString(R.string.no_text_button),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							TibbrUtils.logout(context);
							dialog.dismiss();
						}
					});

			alertDialogBuilder.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * @see com.tibco.tibbr.android.contracts.IDataSource#getItemCount()
	 */
	@Override
	public int getItemCount() {
		return this.getCount();
	}

	/*
	 * @see com.tibco.tibbr.android.contracts.IDataSource#getPageSize()
	 */
	@Override
	public int getPageSize() {
		return 0;
	}

	/*
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final TabletNotificationViewHolder viewHolder;

		// Create a new view into the list.
		View rowView = convertView;

		if (rowView == null) {

			final LayoutInflater inflater = LayoutInflater.from(this.context);
			rowView = inflater.inflate(itemLayoutId, parent, false);

			viewHolder = new TabletNotificationViewHolder();

			viewHolder.titleView = (TextView) rowView
					.findViewById(R.id.notificationMessage4);
			viewHolder.avatarView = (ImageView) rowView
					.findViewById(R.id.notificationImage4);
			viewHolder.rowLayout = (RelativeLayout) rowView
					.findViewById(R.id.notificationContainer);
			viewHolder.messageView = (TextView) rowView
					.findViewById(R.id.notificationTime4);

			viewHolder.acceptButton = (Button) rowView
					.findViewById(R.id.acceptAction);
			viewHolder.rejectButton = (Button) rowView
					.findViewById(R.id.rejectAction);
			viewHolder.readButton = (Button) rowView.findViewById(R.id.readButton);

			// Store the holder with the view.
			rowView.setTag(viewHolder);


		} else {
			viewHolder = (TabletNotificationViewHolder) rowView.getTag();
			viewHolder.titleView.setText("");
			viewHolder.avatarView
					.setImageResource(R.drawable.ic_missing_people_image_medium);
			viewHolder.messageView.setText("");
		}

		final Notification2 notification = items.get(position);

		final Context context = this.context;

		// Re-fetch the last known server access token.
		final String authToken = AppSettings.getActiveAccessToken();

		final AQuery loader = this.imageLoader;

		final TibbrUtils utilities = this.utilities;

		final int loggedInUserId = AppSettings.getLoggedInUserId();

		// If we have the actual object, populate the user interface with the
		// loaded properties from the data source.
		if (notification != null) {

			try {

				viewHolder.hostContext = context;

				viewHolder.notificationUtils = new TibbrUtils(context);

				viewHolder.acceptButton.setVisibility(View.GONE);
				viewHolder.rejectButton.setVisibility(View.GONE);
				viewHolder.readButton.setVisibility(View.GONE);
				viewHolder.readButton.setOnClickListener(viewHolder.clickListener);

				viewHolder.readButton.setTag(viewHolder.rowLayout);

				viewHolder.gestureDetector = new GestureDetector(viewHolder.new SwipeGestureListener());

				viewHolder.rowLayout.setOnTouchListener(new View.OnTouchListener() {

					public boolean onTouch(View v, MotionEvent event) {

						if (viewHolder.gestureDetector.onTouchEvent(event)) {
							v.findViewById(R.id.readButton).setVisibility(View.VISIBLE);
							return true;

						}
						return false;
					}
				});


				viewHolder.notification = notification;

				viewHolder.adapter = NotificationListAdapter.this;

				// Setup progress dialog box.
				viewHolder.progressDialog = new ProgressDialog(context);

				viewHolder.progressDialog.setMessage(context.getResources()
						.getString(R.string.loading_text));

				if (notification.listType != null) {

					viewHolder.notificationType = notification.listType;

					viewHolder.rejectButton.setVisibility(View.VISIBLE);
					viewHolder.acceptButton.setVisibility(View.VISIBLE);

					if (notification.listType
							.equalsIgnoreCase("subject_invitations")) {
						viewHolder.acceptButton.setText(context.getResources()
								.getString(R.string.follow_button));

						viewHolder.rejectButton.setText(context.getResources()
								.getString(R.string.ignore_button));

					} else if (notification.listType
							.equalsIgnoreCase("user_community_invitations")) {

						viewHolder.acceptButton.setText(context.getResources()
								.getString(R.string.join_button));

						viewHolder.rejectButton.setText(context.getResources()
								.getString(R.string.ignore_button));
					} else {

						viewHolder.acceptButton.setText(context.getResources()
								.getString(R.string.approve_button));

						viewHolder.rejectButton.setText(context.getResources()
								.getString(R.string.reject_button));

					}

					viewHolder.rejectButton
							.setOnClickListener(viewHolder.clickListener);
					viewHolder.acceptButton
							.setOnClickListener(viewHolder.clickListener);

				}

				// Instruct the image loader to retrieve data from a particular
				// URL, which in this case is the user profile image value of
				// the API response object.
				if (notification.imageUrl != null) {

					// Specify the URL to display from the user profile
					// property.
					AQuery rowLoader = loader.recycle(rowView);

					Bitmap placeholder = rowLoader
							.getCachedImage(R.drawable.ic_missing_people_image_medium);

					rowLoader
							.id(viewHolder.avatarView)
							.image(
									TibbrUtils
											.extractUrlField(
													notification.imageUrl, 3),
									true,
									false,
									0,
									R.drawable.ic_missing_people_image_medium,
									placeholder, 0);

				} else {

					AQuery loader2 = loader.recycle(rowView);

					if (notification.mentionedId != null) {

						Bitmap userImage = loader2
								.getCachedImage(TibbrUtils.buildFullUrl(ApiUrls.buildProfileImageUrl(
										notification.mentionedId,
										"medium")));

						if (userImage == null) {
							userImage = BitmapFactory.decodeResource(
									context.getResources(),
									R.drawable.ic_missing_people_image_medium);
						}

						//
						// Construct a new request with the authentication
						// headers; the image is cached in memory only.
						//
						BitmapAjaxCallback req = new BitmapAjaxCallback();
						req.header("auth_token", AppSettings.getActiveAccessToken());
						req.header("client_key", AppSettings.getClientKey());
						req.url(TibbrUtils.buildFullUrl(ApiUrls
								.buildProfileImageUrl(
										notification.mentionedId,
										"medium")));
						req.preset(userImage);
						req.fallback(R.drawable.ic_missing_people_image_medium);
						req.memCache(true).fileCache(false);

						// Make asynchronous request !
						AQuery loader1 = new AQuery(
								viewHolder.avatarView);
						loader1.image(req);

					}

				}


				// Set up the NotificationViewHolder parameters.
				viewHolder.viewContext = context;

				// Set up the text with html.
				if (notification.htmlText != null) {
					viewHolder.titleView
							.setText(Html.fromHtml(notification.htmlText));
					// Enable the links. This will turn on movement
					// and click
					// based behaviors for all detected links and URLs found
					// for the text.
					viewHolder.titleView
							.setMovementMethod(LinkMovementMethod.getInstance());
					// Replace the link spans of the text.
					viewHolder.replaceUrlSpans(viewHolder.titleView);
					viewHolder.titleView.setFocusable(false);
					viewHolder.titleView.setFocusableInTouchMode(false);
				}

				// Handle the relative date conversion
				final SimpleDateFormat inputFormat = new SimpleDateFormat(
						"yyyy-MM-dd'T'HH:mm:ssZ");
				Date createdDate = null;

				// Make sure we can actually parse the date properly by catching
				// any of the possible parse
				// exceptions.
				try {
					// If the input value is null, then it has not been set
					// properly.

					if (notification.time != null) {
						createdDate = inputFormat.parse(notification.time);
					}
				} catch (ParseException e) {

					// Print the stack trace and don't interfere with the user
					// if this
					// occurred.
					e.printStackTrace();

				}


				// Set the status of notification to READ and update the
				// background of the unread Notification
				if (notification.status != null
						&& notification.status.equalsIgnoreCase("unread")
						&& NetworkState.isConnected) {
					notification.status = "read";

					ColorDrawable colors[] = new ColorDrawable[2];

					colors[0] = new ColorDrawable(context.getResources()
							.getColor(R.color.chat_unread_bg_color));
					colors[1] = new ColorDrawable(context.getResources()
							.getColor(R.color.chat_unread_bg_color));

					viewHolder.unreadIcon = context.getResources().getDrawable(R.drawable.background_round_orange);

					viewHolder.unreadIcon.setBounds(0, 0, 15, 15);

					viewHolder.messageView.setCompoundDrawables(viewHolder.unreadIcon, null, null, null);

					viewHolder.screenHelper = new CrossFadeDrawable(colors);

					viewHolder.screenHelper.startCrossFade();

					viewHolder.rowLayout
							.setBackgroundDrawable(viewHolder.screenHelper);

				} else {
					viewHolder.messageView.setCompoundDrawables(null, null,
							null, null);
					viewHolder.rowLayout.setBackgroundColor(Color.TRANSPARENT);
				}
				
				if (createdDate != null) {
					viewHolder.messageView.setText(TabletNotificationViewHolder
							.formatTimeAgo(createdDate, viewHolder.viewContext));
				}

			} catch (Exception e) {

				// Report the crash information.
				utilities.logExceptionReport(viewHolder.logTag, e);

				// Log the error.
				Log.e(viewHolder.logTag, e.toString());

				// Finish the hosting activity.
				((Activity) context).finish();
			}
		}

		return rowView;
	}

	@Override
	public void onRequestFailed(Object failed, IURLRequest source) {

		if (failed != null && source != null && source.getRequestTag() != null) {


			Exception ex = (Exception) failed;

			if (ex != null && ex.getMessage() != null
					&& ex.getMessage().contains("No peer certificate")
					&& source.getRequestTag().equals("com.tibco.tibbr.android.notificationReadRequest")) {

				handler.sendEmptyMessage(101);

			} else if (ex != null && ex.getMessage() != null
					&& ex.getMessage().contains("No peer certificate")) {

				handler.sendEmptyMessage(102);

			}

		}

	}

	@Override
	public void onRequestFinished(IURLRequest result) {

	}

}
