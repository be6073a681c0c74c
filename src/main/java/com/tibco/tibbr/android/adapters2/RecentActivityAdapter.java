/*
 * Shows recent network activity notifications as list rows and starts the paged request that
 * fetches them. loadActivities builds the URL from a limit that grows by 10 on each refresh and
 * returns to 10 on a plain load. It creates the AQuery that getView uses, so it must run before
 * rows are bound. getView renders each notification's HTML with links that have no underline and
 * loads the profile image for its mentionedId with auth headers. On a "No peer certificate"
 * failure, a dialog offers a retry that repeats the same request size, or a logout.
 */
package com.tibco.tibbr.android.adapters2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IDataSource;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.IMessageDataSource;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.Retryable;
import com.tibco.tibbr.android.feed.NotificationSummary;
import com.tibco.tibbr.android.request2.NotificationListTask;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.NetworkState;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.views.tablet.RecentActivityInYourNetworkViewHolder;
import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;

import java.util.ArrayList;

/**
 * This list reports its page size from the growing limit field, unlike the subject list, which
 * returns 0.
 */
public final class RecentActivityAdapter extends ArrayAdapter<NotificationSummary> implements IDataSource, IMessageDataSource,
	IRequestDelegate {

	/** List view dynamic loading integers */
	int limit = 10;

	private TibbrUtils helper;
	private int layoutId;

	private AQuery imageLoader;
	/**
	 * Passed unchanged to every NotificationListTask that loadActivities creates.
	 */
	private Retryable dataSource;

	Context context;

	public IListDelegate listDelegate;

	private final IMessageDataSource messageSource;
	/**
	 * loaded is true only after the certificate dialog's yes button and is reset by addItems; it
	 * feeds task.forceRefresh. refresh keeps the last argument given to loadActivities so that a
	 * retry can undo the limit growth.
	 */
	boolean loaded, refresh;

	/**
	 * Used only in the paged URL on a refresh; it is public, so callers can change it before
	 * loading.
	 */
	public String feedType = "1";

	/**
	 * This is the list wrapped by the ArrayAdapter superclass, so getView and getItemCount see the
	 * items that add and clear change.
	 */
	public ArrayList<NotificationSummary> activities;

	public RecentActivityAdapter(Context context, 
			ArrayList<NotificationSummary> activities, IListDelegate delegate,
			Retryable dataSource) {
		super(context, R.layout.tablet_slidingdrawer_recent_activity_list_item,
				activities);

		this.context= context;
		layoutId = R.layout.tablet_slidingdrawer_recent_activity_list_item;
		this.activities = activities;
		this.listDelegate = delegate;

		this.messageSource = this;

		this.dataSource = dataSource;
		helper = new TibbrUtils(context);
	}

	/**
	 * @category IDatasource
	 */
	@Override
	public void clearItems() {
		clear();
	}

	/**
	 * @category IDatasource
	 */
	@Override
	public int getPageSize() {
		// This is the current request size: 10 after a plain load, 20 after one refresh, 30 after
		// two.
		return limit;
	}

	/**
	 * @category IDatasource
	 */
	@Override
	public int getMessageCount() {
		return 0;
	}

	/**
	 * @category IDatasource
	 */
	@Override
	public int getFilterType() {

		return 0;
	}

	/**
	 * @category IDatasource
	 */
	@Override
	public void setTotalCount(int position) {

	}

	/**
	 * @category IDatasource
	 */
	@Override
	public int getItemCount() {
		return activities.size();
	}

	/**
	 * @category IDatasource
	 */
	@Override
	public int getPageNumber() {
		return 0;
	}

	/**
	 * @category IDatasource
	 */
	@Override
	public String getListType() {
		return null;
	}

	/**
	 * @category IMessageDataSource
	 */
	@Override
	public void addItems(ArrayList<?> aItems) {
		// Clearing loaded means the next loadActivities call sets forceRefresh to false.
		loaded = false;
		// Every element must be a NotificationSummary, or the loop throws a ClassCastException
		// after adding the earlier items.
		@SuppressWarnings("unchecked")
		ArrayList<NotificationSummary> items = (ArrayList<NotificationSummary>) aItems;
		for (NotificationSummary item : items)
			add(item);
	}

	/**
	 * @category IMessageDataSource
	 */
	@Override
	public void insertItem(Object aItem, int i) {
	}

	/**
	 * @category IMessageDataSource
	 */
	@Override
	public void setExtraMessages(ArrayList<?> items) {

	}

	/**
	 * <p>
	 * Starts the request for the recent activity. A refresh asks for ten more
	 * items than before.
	 * </p>
	 */
	public void loadActivities(boolean refresh_) {

		// getView reads this loader; if no load has run yet, it is null, the bind fails inside the
		// try, and the hosting screen is finished.
		imageLoader = new AQuery(this.context);

		this.refresh = refresh_;

		NotificationListTask task = new NotificationListTask(context,
				this, this, this.listDelegate, this, dataSource);
		task.forceRefresh=loaded;

		String url;
		if (refresh_) {
			// A refresh marks the shared static network flag as connected before it sends the
			// request.
			NetworkState.isConnected = true;
			// Each refresh asks for 10 more items than the last request. For example, 10 becomes
			// 20, and the paged URL then requests 20.
			limit = limit + 10;
			url = TibbrUtils.buildFullUrl(ApiUrls
					.buildNotificationsPagedUrl(limit, feedType));

		} else {
			limit = 10; // a fresh load starts again at 10
			url = TibbrUtils.buildFullUrl(ApiUrls
					.buildNotificationsUrl(limit));
		}
		task.listener = this;
		task.execute(url);

	}

	/**
	 * 
	 * <p>
	 * GetView method which will return the view based on cached data for each
	 * list item or will reuse convert view.
	 * </p>
	 * 
	 * @param int, View, ViewGroup
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		NotificationSummary notifications = activities.get(position);

		RecentActivityInYourNetworkViewHolder holder = null;
		if (convertView == null) {

			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(layoutId, parent, false);

			// Create new holder to hold ui elements
			holder = new RecentActivityInYourNetworkViewHolder(context);
			holder.primaryText = (TextView) convertView
					.findViewById(R.id.notification);
			holder.secondaryText = (TextView) convertView
					.findViewById(R.id.time);
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.image);
			// store this view holder in the row

			convertView.setTag(holder);

		}
		// data binding
		holder = (RecentActivityInYourNetworkViewHolder) convertView.getTag();
		// This is the AQuery made by the latest loadActivities call.
		AQuery loader = this.imageLoader;
		try {
			// A fresh helper is set on every bind so that the catch block below has one to log
			// with.
			holder.helper = new TibbrUtils(holder.context);
			// If htmlText is null, the primary text keeps whatever a recycled row last showed.
			if (notifications.htmlText != null) {
				holder.primaryText.setText(Html.fromHtml(notifications.htmlText));
				holder.primaryText.setMovementMethod(LinkMovementMethod.getInstance());
				TextView textView = holder.primaryText;
				// Setting LinkMovementMethod first makes the TextView store its text as Spannable,
				// which this cast depends on.
				Spannable text = (Spannable) textView.getText();
				// swap every link span for one drawn without underline
				URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);
				// Each URLSpan is replaced over the same start and end range by a holder span that
				// keeps the URL, so the link still opens.
				for (URLSpan span : spans) {
					int spanStart = text.getSpanStart(span);
					int spanEnd = text.getSpanEnd(span);
					text.removeSpan(span);
					text.setSpan(holder.new URLSpanNoUnderline(span.getURL()), spanStart, spanEnd, 0);
				}
				textView.setText(text);
				holder.primaryText.setFocusable(false);
				holder.primaryText.setFocusableInTouchMode(false);
			}
			holder.secondaryText.setText(notifications.relativeTime);
			// The recycled row is passed to the loader. The cached fallback image fetched here is
			// not used, because the callback below does the real load.
			loader.recycle(convertView).getCachedImage(R.drawable.ic_missing_people_image_medium);
			BitmapAjaxCallback callback = new BitmapAjaxCallback();
			// The profile image request carries the auth token and client key as headers, and it
			// falls back to the missing-person drawable.
			callback.header("auth_token", AppSettings.getAuthToken());
			callback.header("client_key", AppSettings.getClientKey());
			callback.url(TibbrUtils.buildFullUrl(ApiUrls.buildProfileImageUrl(notifications.mentionedId, "medium")));
			callback.fallback(R.drawable.ic_missing_people_image_medium);
			// With memory and file caching both off, each bind fetches the image again.
			callback.memCache(false).fileCache(false);
			new AQuery(holder.imageView).image(callback);
		} catch (Exception e) {
			// Any failure while binding is logged and then ends the hosting screen. This requires
			// holder.context to be an Activity.
			holder.helper.logExceptionReport(holder.logTag, e);
			Log.e(holder.logTag, e.toString());
			((Activity) holder.context).finish();
		}

		return convertView;
	}

	/**
	 * @category IRequestDelegate
	 */
	int certificateErrorCode=101;
	/**
	 * A successful request needs no action here.
	 */
	@Override
	public void onRequestFinished(IURLRequest aRequest) {

	}

	/**
	 * @category IRequestDelegate
	 */
	@Override
	public void onRequestFailed(Object aData, IURLRequest aRequest) {

		if (aData != null) {
			// A non-null aData must be an Exception, or this cast throws. Only a message
			// containing "No peer certificate" shows the dialog.
			Exception e = (Exception) aData;
			if (e != null && e.getMessage() != null
					&& e.getMessage().contains("No peer certificate")) {
				
				// The handler was built with the adapter, so the dialog runs on that thread's
				// Looper.
				errorHandler.sendEmptyMessage(certificateErrorCode);
			}

		}
		
	}
	
	/**
	 * Handler for showing the server certificate error dialog.
	 */
	private Handler errorHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);

			if (msg.what == certificateErrorCode) {
				// Ask the user how to go on when a server certificate error is detected
				final int errorCode = certificateErrorCode;
				try {
					 
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					// The dialog cannot be cancelled, so the user must either retry or log out.
					builder.setCancelable(false);	
					builder.setTitle(context.getResources().getString(R.string.server_certificate_error_dialog_title));
					builder.setMessage(context.getResources().getString(R.string.server_certificate_error_dialog_message));
					builder.setPositiveButton(context.getResources().getString(R.string.yes_button), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							 
								if(errorCode == certificateErrorCode){
									// This undoes the +10 that the failed refresh added, because
									// loadActivities adds it again. For example, 20 goes back to
									// 10, and the retry asks for 20 once more.
									if (refresh) {
										limit = limit - 10;
									}
									// Setting loaded makes the retried task run with forceRefresh
									// set to true.
									loaded = true;
									RecentActivityAdapter.this.loadActivities(
											refresh);
									
								}
							

							dialog.dismiss();
						}	
					});
					
					builder.setNegativeButton(context.getResources().getString(R.string.no_text_button), new DialogInterface.OnClickListener() {				
						@Override
						public void onClick(DialogInterface dialog, int which) {									
							// Declining to go on despite the certificate error ends the session.
							TibbrUtils.logout(context);
							dialog.dismiss();
							
						}
					});

					builder.show();
				
				} catch (Exception e) {
					// If building or showing the dialog fails, the stack trace is printed and
					// nothing else happens.
					e.printStackTrace();
				}
			}

		}

	};
	
}
