/*
 * Receives the notification widget's broadcasts and drives its updates. When the user is
 * authenticated, an "OPEN_ACTION" broadcast carrying a row's ids opens the matching post, subject,
 * group or user screen, choosing the tablet or phone activity. When not authenticated, any
 * broadcast switches the widgets to an empty or please-login state and shows a toast. In both
 * cases super.onReceive then dispatches the standard widget broadcasts, so onUpdate can rewire
 * each refresh button and start UpdateWidgetService with all widget ids, and onDeleted stops that
 * service.
 */
package com.tibco.tibbr.android.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.controllers.UIGroupScreen;
import com.tibco.tibbr.android.controllers.UINotificationPostLoadingScreen;
import com.tibco.tibbr.android.controllers.UISubjectWallScreen;
import com.tibco.tibbr.android.controllers.UIUserWallScreenPager;
import com.tibco.tibbr.android.controllers.tablet.SubjectWallActivity;
import com.tibco.tibbr.android.controllers.tablet.TabletUINotificationPostLoadingScreen;
import com.tibco.tibbr.android.controllers.tablet.UIGroupTabletScreen;
import com.tibco.tibbr.android.controllers.tablet.UIPeopleWallScreen;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

public class WidgetProvider extends AppWidgetProvider {

	private Intent serviceIntent;
	/**
	 * A static shared by all receiver instances. The first unauthenticated broadcast shows the
	 * empty view and clears it, so every later one shows the please-login view for as long as the
	 * process keeps the value.
	 */
	public static boolean emptyStateShown = true;
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		
		try {
		// The service is stopped whenever any widget is deleted, even if other widgets of this
		// provider remain.
		context.getApplicationContext().stopService(new Intent(context.getApplicationContext(), UpdateWidgetService.class));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (AppSettings.isAuthenticated()) {
			AppWidgetManager gm = AppWidgetManager.getInstance(context);
						
			if (intent.getAction().equals("OPEN_ACTION")) {
		        int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

				int messageID = intent.getIntExtra("MESSAGE_ID", -1);
				boolean isReply = intent.getBooleanExtra("IS_REPLY", false);
				int subjectID = intent.getIntExtra("SUBJECT_ID", -1);
				int groupID = intent.getIntExtra("GROUP_ID", -1);
				int userID = intent.getIntExtra("USER_ID", -1);
				
				System.out.println("messageID: " +messageID);
				System.out.println("subjectID: " + subjectID);
				System.out.println("groupID: " + groupID);
				
				// The first id above zero wins, checked in the order message, subject, group,
				// user. The -1 defaults make a missing extra count as absent. Example: MESSAGE_ID
				// 0 and SUBJECT_ID 12 open the subject wall.
				if (messageID > 0) {
					if (TibbrUtils.isTablet(context)) {
						Intent i = new Intent(context, TabletUINotificationPostLoadingScreen.class);
						i.putExtra("Id", messageID);
						i.putExtra("isReply", isReply);
						// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
						// receiver context rather than an Activity.
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(i);
					}
					else {
						Intent i = new Intent(context, UINotificationPostLoadingScreen.class);
						i.putExtra("Id", messageID);
						// The tablet screen always receives isReply, while the phone screen gets
						// it only when it is true.
						if (isReply) {
							i.putExtra("isReply", true);
						}
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(i);
					}
				}
				else if (subjectID > 0) {
					if (TibbrUtils.isTablet(context)) {
						Intent i = new Intent(context, SubjectWallActivity.class);
						i.putExtra("subjectId", subjectID);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(i);
					}
					else {
						Intent i = new Intent(context, UISubjectWallScreen.class);
						i.putExtra("subjectId", subjectID);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(i);
					}
				}
				else if (groupID > 0) {
					if (TibbrUtils.isTablet(context)) {
						Intent i = new Intent(context, UIGroupTabletScreen.class);
						i.putExtra("groupId", groupID);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(i);
					}
					else {
						Intent i = new Intent(context, UIGroupScreen.class);
						// The phone group screen receives the group id under the "subjectId" key,
						// whereas the tablet screen gets "groupId".
						i.putExtra("subjectId", groupID);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(i);
					}
				}
				else if (userID > 0) {
					if (TibbrUtils.isTablet(context)) {
						Intent i = new Intent(context, UIPeopleWallScreen.class);
						i.putExtra("userId", userID);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(i);
					}
					else {
						Intent i = new Intent(context, UIUserWallScreenPager.class);
						i.putExtra("userId", userID);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(i);
					}
				}
			}
		}
		else {
			// This branch runs for every broadcast while logged out, including refresh clicks.
			// super.onReceive still runs afterwards, so update broadcasts also reach onUpdate.
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			// This provider's widgets: the update broadcast names them in EXTRA_APPWIDGET_IDS, the enable broadcast names none.
			int[] widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class));

			RemoteViews updateViews = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.widget_layout);
			
			updateViews.setViewVisibility(R.id.widgetListView, View.GONE);
			
			if (emptyStateShown) {
				updateViews.setViewVisibility(R.id.empty_view, View.VISIBLE);
				updateViews.setViewVisibility(R.id.widgetPleaseLogin, View.GONE);
				emptyStateShown = !emptyStateShown;
			}	
			else {
				updateViews.setViewVisibility(R.id.empty_view, View.GONE);
				updateViews.setViewVisibility(R.id.widgetPleaseLogin, View.VISIBLE);
			}
						
			appWidgetManager.updateAppWidget(widgetIds, updateViews);	
			Toast.makeText(context, context.getResources().getString(R.string.please_login_text), Toast.LENGTH_LONG).show();
		}
		
		// AppWidgetProvider's onReceive routes the update and delete broadcasts to onUpdate and
		// onDeleted.
		super.onReceive(context, intent);
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {  
        
        Log.w("com.tibco.tibbr.android.widget.WidgetProvider", "onUpdate method called");
        
        // Each widget gets a fresh layout, but its refresh intent names every id in this batch.
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras.
        for (int i = 0; i < appWidgetIds.length; ++i) {
	         RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
	                   
	         Intent refresh = new Intent(context, WidgetProvider.class);
	         refresh.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
	         refresh.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
	         PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, refresh, PendingIntent.FLAG_UPDATE_CURRENT);
	         remoteViews.setOnClickPendingIntent(R.id.widgetRefreshButton, pendingIntent);
	      
	         appWidgetManager.updateAppWidget(appWidgetIds[i], remoteViews); 
        }
         
        ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
		// The service is given every id the manager knows for this provider, not only the ids
		// passed to this call.
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        serviceIntent = new Intent(context.getApplicationContext(), UpdateWidgetService.class);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
        context.startService(serviceIntent);
    }
}
