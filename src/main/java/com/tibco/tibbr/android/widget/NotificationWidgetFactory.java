/*
 * Supplies the rows of the notification list widget and reacts to each data refresh. onCreate and
 * onDataSetChanged take UpdateWidgetService's static notification list. onDataSetChanged also
 * gathers the unread ids, rewires the header, see-more and refresh buttons, and posts message 102
 * so the handler sends a mark-read request. getViewAt builds each row in turn: the message text, a
 * profile image fetched synchronously with AQuery, a relative time, and a fill-in intent whose
 * extras use the keys WidgetProvider reads. If the tagged mark-read request fails with "No peer
 * certificate", message 101 shows a dialog whose buttons retry the request or log out.
 */
package com.tibco.tibbr.android.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.controllers.UINotificationScreen;
import com.tibco.tibbr.android.controllers.tablet.TabletMainActivity;
import com.tibco.tibbr.android.model.Notification2;
import com.tibco.tibbr.android.request.NotificationMarkReadRequest;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

@SuppressLint("NewApi")
public final class NotificationWidgetFactory implements RemoteViewsService.RemoteViewsFactory, IRequestDelegate
{
	/**
	 * Holds the same list object as UpdateWidgetService.notifications, not a copy, and may become
	 * null. getCount and getViewAt guard against that.
	 */
	private ArrayList<Notification2> notifications = new ArrayList<Notification2>();
    
    private AQuery requestManager;
    
    private TibbrUtils uiHelper;
    
    private int appWidgetId;
    
    Context context = null;
    
    /**
     * Comma-joined ids of the unread notifications, rebuilt by each onDataSetChanged and null when
     * none are unread. The handler and RetryDialogListener both send it as the mark-read payload.
     */
    String unreadIds;
    
    /**
     * With no Looper argument the Handler binds to the Looper of the thread that constructs the
     * factory. Its messages run there, not on the thread that calls onDataSetChanged or
     * onRequestFailed.
     */
    private Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 101) { // invalid cert
	            	try {
	        	    	// Any exception from building or showing the dialog is printed and
	        	    	// swallowed.
	        	    	AlertDialog.Builder dialog = new AlertDialog.Builder(context);
	        		 	dialog.setCancelable(false);
	        		 	
	        			 dialog.setTitle(context.getResources().getString(R.string.server_certificate_error_dialog_title));
	        			 dialog.setMessage(context.getResources().getString(R.string.server_certificate_error_dialog_message));
				
	        			 dialog.setPositiveButton(context.getResources().getString(R.string.yes_button), new RetryDialogListener(NotificationWidgetFactory.this));
	        			 
	        			 dialog.setNegativeButton(context.getResources().getString(R.string.no_text_button), new DismissDialogListener(NotificationWidgetFactory.this));
	        			 
	        			 dialog.show();
	        		 }
	        		 catch (Exception e) {
	        			 e.printStackTrace();
	        		 }
            }
            else if (msg.what == 102) {
            	NotificationMarkReadRequest request = new NotificationMarkReadRequest(context, NotificationWidgetFactory.this);
            	request.cacheEnabled = true;
            	// onRequestFailed matches this tag to decide whether a failure reopens the
            	// certificate dialog. RetryDialogListener uses the same string.
            	request.tag = "com.tibco.tibbr.android.notificationReadRequest";
            	request.execute(unreadIds);
            }
        }
    };
    
	public NotificationWidgetFactory(Context context, Intent intent) {
		this.context = context;
		requestManager = new AQuery(context);
		uiHelper = new TibbrUtils(context);
		// Defaults to INVALID_APPWIDGET_ID when the intent carries no id. It is only put into the
		// header and see-more intents.
		appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	}
	
	@Override
	public int getCount() {
		return notifications != null ? notifications.size() : 0;
	}
	
	@Override
	public long getItemId(int position) {
		// The position doubles as the id, which fits hasStableIds returning true only as long as
		// the list order stays the same between refreshes.
		return position;
	}

	@Override
	public RemoteViews getLoadingView() {
		// Returning null lets the widget host show its default loading view.
		return null;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public RemoteViews getViewAt(int position) {
		
		final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_layout);
		
		try {
			// A position past the end of the list throws. The outer catch prints it and returns
			// the bare row layout.
			if (notifications != null && notifications.size() > 0) {	
				if (notifications.get(position).boldText != null) {
					remoteViews.setTextViewText(R.id.notificationMessage, Html.fromHtml(notifications.get(position).boldText));
				}	
				
				String url = TibbrUtils.buildFullUrl(ApiUrls.buildProfileImageUrl(notifications.get(position).mentionId, "medium"));
				
				// The callback writes the bitmap into remoteViews. requestManager.sync waits for
				// the request to finish, so the image is set before the row is returned. The
				// memory cache is switched off for these image requests.
				AjaxCallback<Bitmap> request = new AjaxCallback<Bitmap>() {
					@Override
					public void callback(String url, Bitmap result, AjaxStatus info) {
						
						Bitmap icon = result;
						remoteViews.setImageViewBitmap(R.id.notificationImage, icon);
						
						} };
					request.url(url);
					request.type(Bitmap.class);
					request.header("auth_token", AppSettings.getActiveAccessToken());
					request.header("client_key", AppSettings.getClientKey());
					request.memCache(false);
					requestManager.sync(request);
				
				Date date = null;
				
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	
				 // A createdTime that doesn't match the pattern, or a null one, is caught and
				 // leaves date null, so no time text is set for the row.
				 try {
					 date = dateFormat.parse(notifications.get(position).createdTime);
				 }
				 catch (ParseException e) {
					 e.printStackTrace();
				 }
				 catch (Exception e) {
					 e.printStackTrace();
				 }
				
				 if (date != null) {
					 Calendar now = Calendar.getInstance();
					 now.setTimeZone(TimeZone.getDefault());
					 Calendar posted = Calendar.getInstance();
					 posted.setTimeZone(TimeZone.getDefault());
					 now.setTime(new Date());
					 posted.setTime(date);
					 
					 // Only the millisecond difference is used, so the time-zone settings above
					 // don't change the result. Integer division truncates; for example, 90
					 // minutes ago gives minutes 90, hours 1, days 0, which selects the singular
					 // hour text with 1.
					 long minutes = (now.getTimeInMillis() - posted.getTimeInMillis()) / 1000L / 60L;
					 long hours = minutes / 60L;
					 long days = hours / 24L;
					 long months = days / 30L;
					 
					 // relative "time ago" text; empty when the date lies in the future
					 String currentTime;
					 if (minutes < 0L || hours < 0L || days < 0L || months < 0L) {
						 currentTime = "";
					 }
					 else if (minutes < 60L) {
						 // Only exactly 1 uses the singular string; 0 minutes uses the plural one.
						 currentTime = minutes == 1L
								 ? context.getResources().getString(R.string.minute_ago_text, minutes)
								 : context.getResources().getString(R.string.minutes_ago_text, minutes);
					 }
					 else if (hours < 24L) {
						 currentTime = hours == 1L
								 ? context.getResources().getString(R.string.hour_ago_text, hours)
								 : context.getResources().getString(R.string.hours_ago_text, hours);
					 }
					 else if (days < 30L) {
						 // The day bands work out as follows: 1 gives yesterday, 2 to 6 gives days
						 // ago, 7 to 13 gives last week, 14 to 20 gives two weeks, and 21 to 29
						 // gives three weeks.
						 if (days == 1L) {
							 currentTime = context.getResources().getString(R.string.yesterday_text);
						 }
						 else if (days < 7L) {
							 currentTime = context.getResources().getString(R.string.days_ago_text, days);
						 }
						 else if (days >= 7L && days < 14L) {
							 currentTime = context.getResources().getString(R.string.last_week_text);
						 }
						 else if (days >= 14L && days < 21L) {
							 currentTime = context.getResources().getString(R.string.weeks_ago_text, 2);
						 }
						 else {
							 currentTime = context.getResources().getString(R.string.weeks_ago_text, 3);
						 }
					 }
					 else if (months < 12L) {
						 // Months count 30-day blocks, so 45 days gives last month and 400 days
						 // gives months 13, which selects the "long time ago" text. 360 to 364
						 // days also gives months 12 and falls to that text.
						 currentTime = months == 1L
								 ? context.getResources().getString(R.string.last_month_text)
								 : context.getResources().getString(R.string.months_ago_text, months);
					 }
					 else {
						 currentTime = context.getResources().getString(R.string.along_time_ago_text);
					 }
					 remoteViews.setTextViewText(R.id.notificationTime, currentTime);
				 }
				 
				 Bundle extras = new Bundle();
				 extras.putInt("MESSAGE_ID", notifications.get(position).getMessageId());
				 // A null formattedText throws here. The outer catch then returns the row without
				 // its click intent.
				 if (notifications.get(position).formattedText.contains("Reply")) {
					 extras.putBoolean("IS_REPLY", true);
				 }
				 extras.putInt("SUBJECT_ID", notifications.get(position).getSubjectId());
				 extras.putInt("GROUP_ID", notifications.get(position).getGroupId());
				 extras.putInt("USER_ID", notifications.get(position).getMentionId());
				 		 	
				 Intent fillInIntent = new Intent();
				 fillInIntent.putExtras(extras);
				 // The extras use the keys that WidgetProvider's OPEN_ACTION branch reads, checked
				 // in order: message, then subject, then group, then user.
				 remoteViews.setOnClickFillInIntent(R.id.notification, fillInIntent);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		return (remoteViews);
	}

	@Override
	public int getViewTypeCount() {
		return (1);
	}

	@Override
	public boolean hasStableIds() {
		return (true);
	}

	@Override
	public void onCreate() {
		notifications = UpdateWidgetService.notifications;
	}

	@Override
	public void onDataSetChanged() {
		notifications = UpdateWidgetService.notifications;
		
		// The reset stops a refresh with no unread items from resending earlier ids. Example:
		// statuses unread, read and UNREAD with ids 4, 5 and 6 give "4,6".
		unreadIds = null;
		if (notifications != null) {
			for (Notification2 notification : notifications) {
				if (notification.status != null && notification.status.equalsIgnoreCase("unread")) {
					if (unreadIds == null) {
						unreadIds = notification.id;
					}
					else {
						unreadIds = unreadIds + "," + notification.id;
					}
				}
			}
		}
		

		// Only the header wiring depends on authentication; the mark-read step at the end runs
		// either way.
		if (AppSettings.isAuthenticated()) {
			ComponentName componentName = new ComponentName(context, WidgetProvider.class);
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			int[] allWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout); // behaviour when clicking on widget header
			
			if (notifications != null && notifications.size() > 0) {
				if (TibbrUtils.isTablet(context)) {
					Intent i = new Intent(context, TabletMainActivity.class);
					i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.putExtra("showNotification", true);
					PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
					views.setOnClickPendingIntent(R.id.widgetNotificationImage, pendingIntent);
				}
				else {
					Intent i = new Intent(context, UINotificationScreen.class);
					i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, i, 0);
					views.setOnClickPendingIntent(R.id.widgetNotificationImage, pendingIntent);
				}
			}
			// See more when there are more than 9 notifications
			if (notifications != null && notifications.size() > 0) {
				if (TibbrUtils.isTablet(context)) {
					Intent i = new Intent(context, TabletMainActivity.class);
					i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.putExtra("showNotification", true);
					PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
					views.setOnClickPendingIntent(R.id.widgetSeeMore, pendingIntent);
				}
				else {
					Intent i = new Intent(context, UINotificationScreen.class);
					i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, i, 0);
					views.setOnClickPendingIntent(R.id.widgetSeeMore, pendingIntent);
				}
				
				// Example: 10 notifications make See more visible, while 9 or fewer hide it.
				if (notifications.size() > 9) {
					views.setViewVisibility(R.id.widgetSeeMore, View.VISIBLE);
				}
				else {
					views.setViewVisibility(R.id.widgetSeeMore, View.GONE);
				}
			}
			
			// The refresh button broadcasts ACTION_APPWIDGET_UPDATE with every widget id to
			// WidgetProvider. Its onUpdate rewires the widgets and restarts UpdateWidgetService.
			Intent refresh = new Intent(context, WidgetProvider.class);
			refresh.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			refresh.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
	        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, refresh, PendingIntent.FLAG_UPDATE_CURRENT);
	        views.setOnClickPendingIntent(R.id.widgetRefreshButton, pendingIntent); // refresh button
	        
	        views.setViewVisibility(R.id.widgetListView, View.VISIBLE);
	        // Updating by component applies this layout to every instance of the provider, not
	        // just appWidgetId.
	        appWidgetManager.updateAppWidget(componentName, views);
		}
        
        if (unreadIds != null) {
        	// The request is sent through the handler so it runs on the handler's thread.
        	handler.sendEmptyMessage(102);
        }
	}

	@Override
	public void onDestroy() {
		
	}

	@Override
	public void onRequestFailed(Object results, IURLRequest request) {
		if (results != null && request != null && request.getRequestTag() != null) {
			
			Exception ex = (Exception)results;
			
			// Only a certificate failure of the tagged mark-read request opens the dialog. Other
			// failures are ignored.
			if (ex != null && ex.getMessage() != null && ex.getMessage().contains("No peer certificate") &&
					request.getRequestTag().equals("com.tibco.tibbr.android.notificationReadRequest")) {
				
				handler.sendEmptyMessage(101);
			}
		}
	}

	@Override
	public void onRequestFinished(IURLRequest request) {		
	}
}
