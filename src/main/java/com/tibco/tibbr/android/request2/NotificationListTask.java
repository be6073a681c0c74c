/*
 * Fetches a list of notifications, fills a RecentActivityAdapter with NotificationSummary objects
 * and drives the owner's list, footer switcher, see-more button and message container around the
 * request. onPreExecute cancels the task when no active network is found; otherwise it locks the
 * see-more button and either hides an empty list in refresh mode or flips the footer to its next
 * view. doInBackground starts a cacheable GET whose outcome arrives in onRequestFinished, which
 * parses notifications or records an HTTP error, or in onRequestFailed, which also keeps the raw
 * failure. onPostExecute reads error, failure and notifications to show a toast or error text, or
 * to add the results, then restores the footer and button.
 */
package com.tibco.tibbr.android.request2;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.raweng.async.AsyncTaskBase;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.IMessageDataSource;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.Retryable;
import com.tibco.tibbr.android.feed.NotificationSummary;
import com.tibco.tibbr.android.adapters2.RecentActivityAdapter;
import com.tibco.tibbr.http.ResponseParser;
import com.tibco.tibbr.http.UrlRequest;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.StatusInfo;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationListTask extends AsyncTaskBase<Object, Integer, Object> implements IRequestModel {

    private Context context = null;
    private TibbrUtils utilities;
    /**
     * Receives onRetry() after each load that finishes without an error.
     */
    private Retryable panel = null;
    /**
     * Used as the request's keepAlive flag only when SSL certificate validation is on.
     */
    public boolean forceRefresh;
    private StatusInfo error = null;
    /**
     * The raw object passed to onRequestFailed; it is non-null only after a transport-level
     * failure, which lets onPostExecute tell those apart from HTTP error statuses.
     */
    private Object failure = null;
    private UrlRequest request;
    private ArrayList<NotificationSummary> notifications;
    private RecentActivityAdapter adapter;
    private IListDelegate listDelegate = null;
    private int page;
    private boolean hasMore;
    /**
     * Copied once from listDelegate.isRefreshing() in the constructor. When true the adapter is
     * cleared before results are added and the footer switcher is left alone; when false
     * onPreExecute calls showNext and onPostExecute the matching showPrevious.
     */
    private boolean pagingEnabled = false;
    private int totalCount = -1;
    private String emptyMessage;
    private IMessageDataSource dataSource;

    private String url, buttonColor = "#00568d";
    /**
     * Passed to the request as its resultText.
     */
    public String baseUrl;
    /**
     * Both this and listener receive transport failures from onRequestFailed; only listener is
     * told about HTTP error statuses in onRequestFinished.
     */
    private IRequestDelegate requestDelegate;
    public IRequestDelegate listener;

    /**
     * Notifications request task.
     * 
     * @param context
     *            task context
     * @param dataSource
     *            message data source
     * @param adapter
     *            adapter receiving the notifications
     * @param listDelegate
     *            list views owner
     * @param requestDelegate
     *            request delegate
     * @param panel
     *            panel notified after a successful load
     */
    public NotificationListTask(Context context, IMessageDataSource dataSource, RecentActivityAdapter adapter,
            IListDelegate listDelegate, IRequestDelegate requestDelegate, Retryable panel) {
        this.context = context;
        this.dataSource = dataSource;
        this.listDelegate = listDelegate;
        this.requestDelegate = requestDelegate;
        this.panel = panel;
        this.adapter = adapter;
        // Without a list delegate pagingEnabled stays false, so the adapter is never cleared
        // before new results are added.
        if (this.listDelegate != null) {
            this.pagingEnabled = this.listDelegate.isRefreshing();
        }
        utilities = new TibbrUtils(context);
    }

    /**
     * Builds a NotificationSummary for each element of the notifications array and sets
     * adapter.feedType to each element's id in turn, so it ends holding the last one: for ids a,
     * b, c it is c. A JSONException stops the loop; a summary added just before its id lookup
     * fails stays in the list.
     */
    private ArrayList<NotificationSummary> parseNotifications(final JSONObject response) {
        ArrayList<NotificationSummary> temp = new ArrayList<NotificationSummary>();
        try {
            JSONArray items = response.getJSONArray("notifications");
            if (items != null) {
                for (int i = 0; i < items.length(); i++) {
                    temp.add(new NotificationSummary(items.getJSONObject(i),context));
                    adapter.feedType = items.getJSONObject(i).getString("id");
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return temp;
    }

    @Override
    protected final Object doInBackground(Object... params) {
        try {
            error = null;
            // Only params[0], the URL, is read; no query is taken.
            url = (String) params[0];
            ResponseParser response = new ResponseParser();
            request = new UrlRequest(url, this, context);
            // With certificate validation on, keepAlive follows forceRefresh; with it off, the
            // connection is always kept alive.
            if (AppSettings.isValidateSslCert()) {
                request.keepAlive = this.forceRefresh;
            }
            else {
                request.keepAlive = true;
            }
            try {
                request.resultText = baseUrl;
                request.headers = TibbrUtils.getDefaultHeaders();
                request.method = "GET";
                request.response = response;
                // This GET is marked cacheable and carries baseUrl as its result text; this task
                // was passed to the UrlRequest constructor for the callbacks.
                request.cacheable = true;
                request.execute();
            }
            catch (Exception ex) {
                // A failure to configure or start the request is only logged; error stays null, so
                // onPostExecute follows its success path with no notifications to add.
                Logger.getLogger(NotificationListTask.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        catch (Exception ex) {
            Logger.getLogger(NotificationListTask.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * Called before the task is executed. Can be used to display a 'progress'
     * indicator.
     */
    @Override
    protected final void onPreExecute() {
        // Retrieve network connectivity state
        Context serviceContext = context;
        final ConnectivityManager cMgr = (ConnectivityManager) serviceContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // A null active network means no connection, and cancel(true) stops the task before any
        // request is built.
        final NetworkInfo netInfo = cMgr.getActiveNetworkInfo();

        // If not connected, cancel the task
        if (netInfo == null) {
            cancel(true);
        }
        else {
            if (this.listDelegate != null) {
                // The see-more button stays unclickable while the load runs; onPostExecute later
                // makes it clickable again or, on success, sets it to hasMore.
                this.listDelegate.getSeeMoreButton().setClickable(false);

                if (this.pagingEnabled) {
                    // On a refresh with nothing yet in the adapter, the list and message container
                    // are hidden until results arrive; the success path of onPostExecute makes the
                    // list visible again.
                    if (this.adapter.activities.size() == 0) {
                        this.listDelegate.getListView().setVisibility(View.GONE);
                        this.listDelegate.getCustomMessageContainer().setVisibility(View.GONE);
                    }
                }
                else {
                    // Outside refresh mode the footer switcher moves to its next view;
                    // onPostExecute calls showPrevious to move it back.
                    this.listDelegate.getFooterSwitcher().showNext();
                }
            }
        }
    }

    @Override
    public final void setStatus(int page) {
        this.page = page;
    }

    @Override
    protected final void onPostExecute(Object result) {
        super.onPostExecute(result);

        // On a successful refresh the old activities are dropped before the new notifications are
        // added, so the list shows only this load's results.
        if (this.pagingEnabled && error == null) {
            this.adapter.clear();
        }
        // If error.message is null, no toast or message is shown. This
        // happens, for example, with an error status whose body has neither "error" nor "errors".
        if (error != null) {
            if (error.message != null) {
                if (error.message.contains("No peer certificate") == false) {
                    Toast.makeText(context, error.message, Toast.LENGTH_SHORT).show();
                }
                // Only onRequestFailed sets failure. A non-success HTTP status sets error alone
                // and leads only to the toast and the footer reset below.
                if (failure != null) {
                    // Network-level failures hide the list and show the footer
                    if (listDelegate != null && (failure.toString().contains("Connection timed out") == true
                            || failure.toString().contains("Network unreachable") == true
                            || failure.toString().contains("The operation timed out") == true
                            || failure.toString().contains("UnknownHostException") == true)) {
                        // First hide emptyView and then list
                        this.listDelegate.getListView().getEmptyView().setVisibility(View.GONE);
                        this.listDelegate.getListView().setVisibility(View.GONE);
                        this.listDelegate.getSeeMoreButton().setVisibility(View.VISIBLE);
                    }
                    // Any transport failure other than the peer-certificate case then hides the
                    // list and puts the generic something-went-wrong text into the custom message
                    // container, whatever the failure text was.
                    if (listDelegate != null) {
                        if (error != null) {
                            if (error.message.contains("No peer certificate") == false) {
                                this.listDelegate.getListView().setVisibility(View.GONE);
                                TextView errMsg = (TextView) this.listDelegate.getCustomMessageContainer().findViewById(R.id.customMessageTextView);
                                errMsg.setText(context.getResources().getString(R.string.something_went_wrong_error_text));
                                this.listDelegate.getCustomMessageContainer().setVisibility(View.VISIBLE);
                            }
                        }

                        // Outside refresh mode showPrevious undoes the showNext done in
                        // onPreExecute.
                        if (this.pagingEnabled == false) {
                            this.listDelegate.getFooterSwitcher().showPrevious();
                        }
                        this.listDelegate.getSeeMoreButton().setClickable(true);
                    }
                }
            }
            // HTTP error statuses leave failure null and only restore the footer and the button
            // here. When failure is set but its message is null, neither this block nor the one
            // above runs.
            if (failure == null && listDelegate != null) {
                if (this.pagingEnabled == false) {
                    this.listDelegate.getFooterSwitcher().showPrevious();
                }
                this.listDelegate.getSeeMoreButton().setClickable(true);
            }
        }
        else {
            // Notifications are added only when the parse produced at least one; a null list, as
            // after a missing body, or an empty one adds nothing.
            if (notifications != null && notifications.size() > 0) {
                if (adapter != null) {
                    adapter.addItems(notifications);
                }
            }
            if (adapter != null) {
                if ((totalCount >= 0)) {
                    if (totalCount < 0 && adapter.activities.size() != 0) {
                        if (adapter.activities.size() == totalCount) {
                            emptyMessage = context.getString(R.string.no_notification_text);
                            hasMore = false;
                        }
                        else {
                            emptyMessage = context.getString(R.string.no_more_Notification_text);
                            hasMore = true;
                            buttonColor = "#00568d";
                        }

                    }
                    else {
                        emptyMessage = context.getString(R.string.no_notification_text);
                        this.listDelegate.getListView().getEmptyView().setVisibility(View.GONE);
                        hasMore = false;
                    }
                }
                else {

                    // With no messages in the data source and a parsed list that is present but
                    // empty, an ACTION_ADJUST_DISCOVERY_PANEL2 broadcast is sent with
                    // whichFragmentEmpty set; a null list sends nothing.
                    if ((error == null || error.message == null || error.message.contains("No peer certificate") == false)
                            && dataSource.getMessageCount() == 0) {
                        if (notifications != null) {
                            if (notifications.size() > 0) {
                                // Do nothing
                            }
                            else {
                                Intent i = new Intent("ACTION_ADJUST_DISCOVERY_PANEL2");
                                i.putExtra("whichFragmentEmpty",
                                        "RECENT_ACTIVITY_IN_YOUR_NETWORK_FRAGMENT");
                                context.sendBroadcast(i);
                            }

                        }
                    }
                    emptyMessage = context.getString(R.string.no_more_Notification_text);
                    if (listDelegate != null) {
                        this.listDelegate.getListView().getEmptyView().setVisibility(View.GONE);
                    }
                    // hasMore is false here, so the see-more button below ends up unclickable.
                    hasMore = false;
                }
            }
            // onRetry() runs after every load that reaches this branch, whether or not any
            // notifications were returned.
            if (panel != null) {
                this.panel.onRetry();
            }
            // The list is shown and the message container hidden, undoing what onPreExecute or an
            // earlier failure hid.
            if (listDelegate != null) {
                this.listDelegate.getCustomMessageContainer().setVisibility(View.GONE);
                this.listDelegate.getListView().setVisibility(View.VISIBLE);

                if (this.pagingEnabled == false) {
                    this.listDelegate.getFooterSwitcher().showPrevious();
                }
                if (this.listDelegate.getSeeMoreButton() != null) {
                    this.listDelegate.getSeeMoreButton().setClickable(hasMore);
                }
            }
        }
    }

    @Override
    public void onRequestFailed(Object exception, IURLRequest request) {
        // A transport failure records both failure, whose text onPostExecute scans for network
        // errors, and a -1 StatusInfo carrying the localized message; both delegates are told and
        // a debug report is sent.
        StatusInfo errorInfo = new StatusInfo();
        errorInfo.statusCode = -1;
        errorInfo.message = ((Exception) exception).getLocalizedMessage();
        failure = exception;
        error = errorInfo;
        if (listener != null) {
            listener.onRequestFailed(exception, request);
        }
        if (requestDelegate != null) {
            requestDelegate.onRequestFailed(exception, request);
        }
        utilities.sendDebugReport(exception.toString());
    }

    @Override
    public void onRequestFinished(IURLRequest request) {
        // A null body leaves error null and notifications unset, so onPostExecute runs its success
        // path with nothing to add.
        IResponse response = request.getResponse();
        JSONObject json = (JSONObject) response.getBody();
        if (json != null) {
            try {
                // Success is 200 or 201 only; the parsed notifications are applied later in
                // onPostExecute, and no delegate is called for success.
                if (response.getStatusCode() == 200 || response.getStatusCode() == 201) {
                    notifications = parseNotifications(json);
                }
                else {
                    String errValue = null;
                    try {
                        // The message comes from a top-level "error" string or an "errors"
                        // object's "error" field; listener receives the String itself rather than
                        // an Exception, and requestDelegate is not told.
                        if (!json.isNull("error")) {
                            errValue = json.getString("error");
                            if (this.listener != null) {
                                this.listener.onRequestFailed(errValue, request);
                            }
                            utilities.sendDebugReport(errValue);
                        }
                        else if (!json.isNull("errors")) {
                            JSONObject jerrors = json.getJSONObject("errors");
                            errValue = jerrors.getString("error");
                            if (this.listener != null) {
                                this.listener.onRequestFailed(errValue, request);
                            }
                            utilities.sendDebugReport(errValue);
                        }
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // error keeps the HTTP status and possibly a null message; failure stays null,
                    // so onPostExecute treats this as an HTTP error rather than a network one.
                    StatusInfo errorInfo = new StatusInfo();
                    errorInfo.statusCode = response.getStatusCode();
                    errorInfo.message = errValue;
                    error = errorInfo;
                }

            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
