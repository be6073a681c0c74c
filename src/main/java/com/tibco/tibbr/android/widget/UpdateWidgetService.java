/*
 * Keeps the home-screen widgets current. On start or configuration change it redraws every widget,
 * either as a refreshing list with a refresh button or as a login prompt, and when signed in runs
 * FetchNotificationsTask, which fetches notifications into the static list and unread count and
 * then rebinds each widget's list to WidgetService. onCreate schedules a repeating alarm to
 * UpdateWidgetBadgeAlarmReceiver and registers three receivers that draw the count badge,
 * reschedule the alarm, or cancel it. A failed request whose message mentions a missing peer
 * certificate is posted to a Handler that asks whether to retry or log out.
 */
package com.tibco.tibbr.android.widget;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.controllers.UILoginScreen;
import com.tibco.tibbr.android.controllers.helpers.AlarmReceiver;
import com.tibco.tibbr.android.model.Notification2;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.http.ResponseParser;
import com.tibco.tibbr.http.UrlRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.message.BasicHeader;
import org.apache.http.message.HeaderGroup;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.tibco.tibbr.android.utilities.AppConstants;

/**
 * The main orchestration object for the widget.  This is an Android Service 
 * that keeps the widget views and the badge count updated.
 */

@SuppressLint("NewApi")
public class UpdateWidgetService extends Service implements IRequestDelegate{

    /**
     * Public statics written by the fetch task's callbacks; onPreExecute resets totalUnread to 0
     * before each fetch, and onRequestFinished replaces the list.
     */
    public static ArrayList<Notification2> notifications;
    public static int                       totalUnread;
    /**
     * Overwritten with the current widget ids by every redraw path before it loops over them.
     */
    int[]                                   appWidgetIds;
    /**
     * Set at the top of onStart; the fetch task, the error dialog's logout and its fallback toast
     * all read it.
     */
    Context                                 context;
    /**
     * In milliseconds, chosen by scheduleAlarm and used both as the first delay and as the repeat
     * period.
     */
    private long                            refreshInterval;

    private TibbrUtils                      helper;

    /**
     * Fetches the latest notifications and refreshes the widget list
     */
    private final class FetchNotificationsTask extends AsyncTask<Object, Integer, Object> implements IRequestModel {

        private String url;
        private IRequestDelegate delegate;
        /**
         * Copied onto the request's keepAlive flag in performRequest.
         */
        public boolean forceRefresh;

        private TibbrUtils helper;
        private Context context;
        private int widgetId;

        /**
         * Constructor which stores the passed in context and delegate
         */
        public FetchNotificationsTask(Context context, IRequestDelegate delegate) {
            this.context = context;
            this.helper = new TibbrUtils(context);
            this.delegate = delegate;
        }

        /**
         * Does the actual work of the request.
         * 
         * @return always null, the result is delivered to the request callbacks
         */
        private Void performRequest() {
            try
            {
                ResponseParser parser = new ResponseParser();

                // The task passes itself as the request model, so the response comes back through
                // this task's onRequestFinished and onRequestFailed.
                UrlRequest request = new UrlRequest(this.url, this, this.context);
                request.keepAlive = forceRefresh;
                try {
                    HeaderGroup headers = new HeaderGroup();

                    headers.addHeader(new BasicHeader("Content-Type", "application/xml"));
                    // Client key and access token are read from AppSettings at request time, so a
                    // fetch always uses the current session values.
                    headers.addHeader(new BasicHeader("client_key", AppSettings.getClientKey()));
                    headers.addHeader(new BasicHeader("Accept-Encoding", "gzip"));
                    headers.addHeader(new BasicHeader("User-Agent", AppSettings.getUserAgent()));
                    headers.addHeader(new BasicHeader("auth_token", AppSettings.getActiveAccessToken()));
                    
                    request.headers = headers.getAllHeaders();
                    request.method = "GET";
                    request.response = parser;

                    request.cacheable = false;

                    request.execute();
                } catch (Exception ex) {
                    // Failures while building or executing the request are logged at SEVERE and
                    // the method still returns null, so onPostExecute redraws the widgets
                    // regardless.
                    Logger.getLogger(AlarmReceiver.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            catch(Exception e)
            {
            }

            return null;
        }

        /**
         * Parses the notifications array of the response to repopulate 
         * the internal notifications data.
         * 
         * @param jsonResponse
         *          The JSONObject returned from the notifications endpoint
         * 
         * @return The ArrayList of notifications
         */
        private ArrayList<Notification2> parseNotifications(JSONObject jsonResponse){

            // On a JSONException the items parsed so far are kept: with three entries where the
            // second is malformed, the result holds only the first; a missing notifications array
            // gives an empty list.
            ArrayList<Notification2>    result= new ArrayList<Notification2>();

            try {

                JSONArray jsonNotifications = jsonResponse.getJSONArray("notifications");

                for (int i = 0; i < jsonNotifications.length();i++){
                    result.add(new Notification2(context, jsonNotifications.getJSONObject(i),null));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();                       

            // Asks for ten notifications; the URL is built here on the main thread before
            // doInBackground runs.
            this.url = TibbrUtils.buildFullUrl(ApiUrls.buildNotificationsUrl(10));
            // Reset first so that a response without total_unread, or a failed one, leaves the
            // count at 0 rather than the previous value.
            UpdateWidgetService.totalUnread = 0;

        }

        @Override
        protected final Object doInBackground(Object... arg0) {
            return performRequest();
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread and draws whatever the static list holds at this moment.
            super.onPostExecute((Void) result);

            
            // Widgets are redrawn after every fetch. A failed fetch that never produced a list
            // is drawn as an empty list.
            if (UpdateWidgetService.notifications == null) {
                // A null list becomes empty so the widgets are still redrawn; after this the
                // following check always passes.
                UpdateWidgetService.notifications = new ArrayList<Notification2>();
            }
            if (UpdateWidgetService.notifications != null){

                // Get the app widget ids
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
                ComponentName appWidgetComponentName = new ComponentName(getApplicationContext(), WidgetProvider.class);
                appWidgetIds = appWidgetManager.getAppWidgetIds(appWidgetComponentName);

                for (int i=0; i< appWidgetIds.length;i++){

                    // Intent for the listview
                    final Intent serviceIntent = new Intent(context, WidgetService.class);
                    serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
                    // Setting the data URI to the intent's own URI form makes each widget's
                    // service intent differ, since intents that differ only in extras compare
                    // equal and would share one adapter.
                    serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));

                    // Get the layout for the App Widget
                    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);


                    // Shows the refresh time, for example 3:07 PM, replacing the refreshing text
                    // drawn by onStart.
                    views.setTextViewText(R.id.widgetTimeStamp, DateFormat.format("h:mm aa", new Date()).toString());
                    // The count badge is hidden on every list redraw; only badgeReceiver makes it
                    // visible again.
                    views.setViewVisibility(R.id.widgetNotificationNumber, View.GONE);
                    // More than nine items shows the see-more link, so a full page of ten shows it
                    // while nine or fewer hides it.
                    if (notifications.size() > 9){
                        views.setViewVisibility(R.id.widgetSeeMore, View.VISIBLE);
                    } else{
                        views.setViewVisibility(R.id.widgetSeeMore, View.GONE);
                    }


                    // Tell the AppWidgetManager to perform an update on the current app widget
                    views.setRemoteAdapter(appWidgetIds[i],R.id.widgetListView, serviceIntent);


                    final Intent fillInIntent = new Intent(getApplicationContext(), WidgetProvider.class);
                    fillInIntent.setAction("OPEN_ACTION");
                    fillInIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
                    // Uses the service intent's URI so each widget gets a distinct template
                    // PendingIntent; FLAG_UPDATE_CURRENT refreshes the widget id extra on reuse.
                    fillInIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));

                    final PendingIntent fillInPendingIntent = PendingIntent.getBroadcast(context, 0, fillInIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    views.setPendingIntentTemplate(R.id.widgetListView, fillInPendingIntent);

                    
                    // Passes the whole id array, telling the list adapters of all widgets to
                    // reload their data.
                    appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widgetListView);
                    appWidgetManager.updateAppWidget(appWidgetIds[i], views);
                    
                }
            }
        }

        @Override
        public void onRequestFailed(Object failed, IURLRequest request) {
            // Forwarded to the service, whose onRequestFailed checks for the certificate error.
            delegate.onRequestFailed(failed, request);
        }

        @Override
        public void onRequestFinished(IURLRequest request) {
            IResponse response = request.getResponse();
            // The parsed body is expected to be a JSONObject; a null body leaves both statics
            // untouched.
            JSONObject jsonResponse = (JSONObject) response.getBody();
            if(jsonResponse != null){
                // Only a 200 or 201 status updates the data; any other status keeps the previous
                // list and the unread count of 0 set in onPreExecute.
                if ((response.getStatusCode() == 200)
                        || (response.getStatusCode() == 201)) {

                    // A missing or JSON-null total_unread keeps the count at 0.
                    if (!jsonResponse.isNull("total_unread")){
                        try {
                            UpdateWidgetService.totalUnread = jsonResponse.getInt("total_unread");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    if (notifications != null) {
                        // The old list object is emptied before being replaced, so any holder of
                        // the previous reference also sees it empty.
                        notifications.clear();
                    }                    
                    notifications = parseNotifications(jsonResponse);
                }
            }
        }

        @Override
        public final void setStatus(int id){
            widgetId = id;
        }
    }


    /**
     * Private helper that's called to schedule an alarm to run at a pre-defined 
     * interval (based on whether the user is authenticated or not, unless a 
     * notification interval is configured):
     * 
     *  - authenticated = 5 minutes (300000)
     *  - unauthenticated = 15 minutes (900000)
     * 
     */
    private void scheduleAlarm() {

        // The badges URL is built for the currently logged-in user at scheduling time.
        helper = new TibbrUtils(this);

        // builds the URL and sets it up for the request
        String url = TibbrUtils.buildFullUrl(ApiUrls
                .buildBadgesUrl(AppSettings.getLoggedInUserId()));

        Intent alarmIntent = new Intent(this,
                UpdateWidgetBadgeAlarmReceiver.class);

        // add the url and authentication fields to the extras
        Bundle extras = new Bundle();
        // The URL and credentials are frozen into the alarm intent; a later settings-change
        // broadcast reschedules and so refreshes them.
        extras.putString("url", url);
        extras.putString("clientKey", AppSettings.getClientKey());
        extras.putString("authToken", AppSettings.getActiveAccessToken());
        alarmIntent.putExtras(extras);
        
        // Request code 192837 and the receiver class identify this alarm; cancelAlarm rebuilds an
        // equal PendingIntent to find it, and FLAG_UPDATE_CURRENT swaps in the new extras on
        // reuse.
        PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(this,
                192837, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // When the configured notification interval is inactive, a fixed interval is chosen by
        // sign-in state; otherwise the configured value is used directly as milliseconds.
        if (AppSettings.isNotificationActiveInactive() == false) {
            if (AppSettings.isAuthenticated()) {
                refreshInterval = 5 * 60000;
            } else {
                refreshInterval = 15 * 60000;
            }
        } else {
            refreshInterval = AppSettings.getNotificationInterval();
        }

        // the alarm first fires one interval from now and then repeats
        // inexactly at that interval
        long firstTime = SystemClock.elapsedRealtime();
        // For example, 1,000,000 ms since boot with a 300,000 ms interval gives a first firing at
        // 1,300,000 ms.
        firstTime += refreshInterval;

        // schedule the alarm to wake up the device and set up a repeating task 
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Elapsed-realtime time counts from boot and ignores wall-clock changes, and the WAKEUP
        // type wakes the device when the alarm fires.
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime,
                refreshInterval, pendingAlarmIntent);

        return;
    }


    /**
     * A private helper which cancels any pending alarms
     */
    private void cancelAlarm() {
        try 
        {
            Intent alarmIntent = new Intent(this,UpdateWidgetBadgeAlarmReceiver.class);
            // Matches the scheduled alarm by receiver class and request code, since extras and
            // flags do not affect PendingIntent equality.
            PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(this,192837, alarmIntent, 0);
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // Any exception while cancelling is swallowed, so callers such as onDestroy always
            // continue.
            am.cancel(pendingAlarmIntent);
        } 
        catch (Exception e) 
        {
        }
    }

    /**
     * Helper which fetches a list of notifications
     */
    final void fetchNotifications() {
        // The service passes itself as delegate so request failures reach its onRequestFailed.
        FetchNotificationsTask  notificationsTask = new FetchNotificationsTask(this, this);
        notificationsTask.forceRefresh = true;
        notificationsTask.execute();        
    }

    private BroadcastReceiver badgeReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
            ComponentName appWidgetComponentName = new ComponentName(getApplicationContext(), WidgetProvider.class);
            appWidgetIds = appWidgetManager.getAppWidgetIds(appWidgetComponentName);

            for (int i = 0; i < appWidgetIds.length; i++) {
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

                // A missing extra defaults to -1, so the badge shows only for positive counts: 3
                // makes it visible with text 3, while 0 or -1 hides it.
                if (intent.getIntExtra("newNotification", -1) > 0){
                    views.setViewVisibility(R.id.widgetNotificationNumber, View.VISIBLE);
                }
                else{
                    views.setViewVisibility(R.id.widgetNotificationNumber, View.GONE);
                }	
                // The text is set even when hidden, so a hidden badge may hold 0 or -1.
                views.setTextViewText(R.id.widgetNotificationNumber, "" + intent.getIntExtra("newNotification", -1));		
                appWidgetManager.updateAppWidget(appWidgetIds[i], views);
            }
        }
    };    


    private BroadcastReceiver   settingChangeReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {           
            // Cancel then reschedule so the new interval, URL and credentials take effect.
            cancelAlarm();
            scheduleAlarm();
        }
    };

    private BroadcastReceiver   stopRequestReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {           
            // Only the alarm is cancelled; the receivers stay registered until onDestroy.
            cancelAlarm();
        }
    };

    /**
     * Message code that marks a certificate-error message for the handler.
     */
    private int                 certificateErrorWhat = 101;

    /**
     * Created while the service is constructed, so the handler is bound to that thread's looper
     * and the dialog is built there rather than on the request thread.
     */
    private Handler certificateErrorHandler = new Handler() {
        final UpdateWidgetService  srv = UpdateWidgetService.this;

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == certificateErrorWhat) {
                try{
                    AlertDialog.Builder builder = new AlertDialog.Builder(srv);
                    builder.setCancelable(false);
                    builder.setTitle(srv.getString(R.string.server_certificate_error_dialog_title));
                    builder.setMessage(srv.getString(R.string.server_certificate_error_dialog_message));
                    // Yes retries the notification fetch, No logs the user out; the dialog cannot
                    // be dismissed any other way.
                    builder.setPositiveButton(srv.getString(R.string.yes_button), new DialogInterface.OnClickListener() {
                        public void onClick (DialogInterface dialog,int which){
                            srv.fetchNotifications();
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton(srv.getString(R.string.no_text_button), new DialogInterface.OnClickListener() {
                        public void onClick (DialogInterface dialog, int which) {

                            try {
                                TibbrUtils.logout(srv.context);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                } catch (Exception ex){
                    // If building or showing the dialog throws, a short network-error toast is
                    // shown instead.
                    Toast.makeText(srv.context, srv.context.getResources().getString(R.string.network_error_text), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Repeats the onStart redraw and fetch, since the widget layout may be drawn from
        // different resources after a configuration change; any exception is swallowed.
        super.onConfigurationChanged(newConfig);

        try { 

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            ComponentName appWidgetComponentName = new ComponentName(getApplicationContext(), WidgetProvider.class);
            appWidgetIds = appWidgetManager.getAppWidgetIds(appWidgetComponentName);
            Log.w("com.tibco.tibbr.android.widget.UpdateWidgetService", "From Intent" + String.valueOf(appWidgetIds.length));

            for (int appWidgetId:appWidgetIds){
                // Get the layout for the App Widget and attach an on-click listener to the buttons
                RemoteViews views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_layout);
                views.setViewVisibility(R.id.widgetListView, View.VISIBLE);

                // Signed in: the list is visible with refreshing text until the fetch task's
                // onPostExecute writes the time.
                if (AppSettings.isAuthenticated()){
                    views.setTextViewText(R.id.widgetTimeStamp, getResources().getString(R.string.refreshing_text));
                    views.setViewVisibility(R.id.empty_view, View.GONE);
                    views.setViewVisibility(R.id.widgetPleaseLogin, View.GONE);
                    views.setViewVisibility(R.id.widgetListView, View.VISIBLE);


                    Intent intent = new Intent(getApplicationContext(), WidgetProvider.class);
                    // Set the action for the intent. 
                    // When the user touches a button, the correct onReceive method will get called.
                    intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    // The refresh button broadcasts an update carrying every widget id to
                    // WidgetProvider.
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
                    PendingIntent pendingIntent =PendingIntent.getBroadcast(getApplicationContext(),0, intent,PendingIntent.FLAG_UPDATE_CURRENT);
                    views.setOnClickPendingIntent(R.id.widgetRefreshButton, pendingIntent);                    

                }else{
                    // Signed out: the list is hidden and tapping the prompt opens the login screen
                    // on top of any existing instance.
                    Intent configIntent = new Intent(getApplicationContext(), UILoginScreen.class);
                    configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    configIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    PendingIntent configPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, configIntent, 0);
                    views.setOnClickPendingIntent(R.id.widgetPleaseLogin, configPendingIntent);
                    views.setViewVisibility(R.id.widgetPleaseLogin, View.VISIBLE);
                    views.setViewVisibility(R.id.empty_view, View.GONE);
                    views.setViewVisibility(R.id.widgetListView, View.GONE);

                }

                views.setViewVisibility(R.id.widgetSeeMore, View.GONE);

                appWidgetManager.updateAppWidget(appWidgetId, views);

            } 

            // Notifications are fetched only after the widgets have been drawn, and only when
            // signed in.
            if (AppSettings.isAuthenticated()){
                fetchNotifications();
            }
        }catch(Exception e){


        }
    }


    @Override
    public void onCreate() {     
        super.onCreate();
        // The alarm is scheduled once per service creation, before the receivers are registered.
        this.scheduleAlarm();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.tibco.tibbr.android.UPDATE_WIDGET_BADGE");  
        // Each receiver requires senders to hold the app broadcast permission.
        registerReceiver(badgeReceiver, filter, AppConstants.APP_BROADCAST_PERMISSION, null); 

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.tibco.tibbr.android.SETTING_CHANGE");
        registerReceiver(settingChangeReceiver, intentFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

        IntentFilter filterStop = new IntentFilter();
        filterStop.addAction("STOP_BADGE_COUNT_REQUEST");  
        registerReceiver(stopRequestReceiver, filterStop, AppConstants.APP_BROADCAST_PERMISSION, null); 
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Exceptions from unregistering are ignored so that cancelAlarm still runs afterwards.
        try{
            unregisterReceiver(badgeReceiver);
            unregisterReceiver(settingChangeReceiver);
            unregisterReceiver(stopRequestReceiver);
        }
        catch (Exception ex){};
        this.cancelAlarm();
        return;
    }

    @Override
    public void onRequestFailed(Object failed, IURLRequest request) {      

        if (failed != null){
            // The failure object is cast to Exception; only a message containing the
            // peer-certificate text triggers the dialog, and other failures are ignored.
            Exception ex = (Exception)failed;

            if ((ex != null) && (ex.getMessage() != null) && (ex.getMessage().contains("No peer certificate"))){
                Message certificateErrorMessage = new Message();
                certificateErrorMessage.what = certificateErrorWhat;
                // Sending through the handler moves the dialog work off the callback's thread and
                // onto the handler's looper.
                certificateErrorHandler.sendMessage(certificateErrorMessage);            
            }
        }

    }

    @Override
    public void onRequestFinished(IURLRequest request) {

    }

    @Override
    public void onStart(Intent intent, int startId) {


        // Set first because the fetch task and the error handler read this context.
        this.context = this;
        Log.i("com.tibco.tibbr.android.widget.UpdateWidgetService", "Called");


        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        ComponentName appWidgetComponentName = new ComponentName(getApplicationContext(), WidgetProvider.class);
        // Every widget instance of the provider is redrawn, not just ones named in the start
        // intent.
        appWidgetIds = appWidgetManager.getAppWidgetIds(appWidgetComponentName);
        Log.w("com.tibco.tibbr.android.widget.UpdateWidgetService", "From Intent" + String.valueOf(appWidgetIds.length));

        for (int appWidgetId:appWidgetIds){
            // Get the layout for the App Widget and attach an on-click listener to the buttons
            RemoteViews views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_layout);
            views.setViewVisibility(R.id.widgetListView, View.VISIBLE);

            if (AppSettings.isAuthenticated()){
                views.setTextViewText(R.id.widgetTimeStamp, getResources().getString(R.string.refreshing_text));
                views.setViewVisibility(R.id.empty_view, View.GONE);
                views.setViewVisibility(R.id.widgetPleaseLogin, View.GONE);
                views.setViewVisibility(R.id.widgetListView, View.VISIBLE);


                Intent refreshintent = new Intent(getApplicationContext(), WidgetProvider.class);
                // Set the action for the intent. 
                // When the user touches a button, the correct onReceive method will get called.
                refreshintent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                refreshintent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
                PendingIntent pendingIntent =PendingIntent.getBroadcast(getApplicationContext(),0, refreshintent,PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.widgetRefreshButton, pendingIntent);                    

            }else{
                Intent configIntent = new Intent(getApplicationContext(), UILoginScreen.class);
                configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                configIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent configPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, configIntent, 0);
                views.setOnClickPendingIntent(R.id.widgetPleaseLogin, configPendingIntent);
                views.setViewVisibility(R.id.widgetPleaseLogin, View.VISIBLE);
                views.setViewVisibility(R.id.empty_view, View.GONE);
                views.setViewVisibility(R.id.widgetListView, View.GONE);

            }

            views.setViewVisibility(R.id.widgetSeeMore, View.GONE);

            appWidgetManager.updateAppWidget(appWidgetId, views);

        } 

        // The fetch runs after the redraw so the refreshing state is visible until the list
        // arrives.
        if (AppSettings.isAuthenticated()){
            fetchNotifications();
        }

        super.onStart(intent, startId);
    }
}
