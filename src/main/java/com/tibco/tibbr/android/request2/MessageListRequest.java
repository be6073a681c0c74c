/*
 * Fetches a list of messages with a GET request in a background task, turns the JSON reply into
 * Message2 models and loads them into the owner screen's list adapter on the UI thread.
 * onPreExecute checks connectivity and may show the loading container. doInBackground configures
 * and runs a UrlRequest whose callbacks, onRequestFinished and onRequestFailed, store either the
 * parsed messages or an errorInfo. onPostExecute reads those fields to toast errors, fill or trim
 * the adapter and clear busy and refresh indicators. A 401 status from the server is routed
 * through a Handler that logs the user out.
 */
package com.tibco.tibbr.android.request2;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.raweng.async.AsyncTaskBase;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters2.MessageListAdapter;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.LayoutHolder;
import com.tibco.tibbr.android.contracts.MessageSource;
import com.tibco.tibbr.android.controllers.tablet.TabletMainActivity;
import com.tibco.tibbr.android.controllers.tablet.UIMessageDetailScreen;
import com.tibco.tibbr.android.controllers.tablet.UIPeopleWallScreen;
import com.tibco.tibbr.android.controllers.tablet.UIQueryMessageDetailTabletScreen;
import com.tibco.tibbr.http.ResponseParser;
import com.tibco.tibbr.http.UrlRequest;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.NetworkState;
import com.tibco.tibbr.android.utilities.StatusInfo;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * MessageListRequest.
 */
public class MessageListRequest extends AsyncTaskBase<Object, Integer, Object> implements IRequestModel {

    /**
     * Object that holds the response.
     */
    private JSONObject responseJSON;
    /**
     * Error information returned by server.
     */
    private StatusInfo errorInfo = null;
    /**
     * Holds the request instance
     */
    private UrlRequest request;
    /**
     * Holds the request code.
     */
    private int requestCode;
    /**
     * Holds the request endPoint
     */
    private String endPoint = null;
    /**
     * Holds the request key
     */
    private String requestKey = null;
    /**
     * represents the total number of messages to be fetched.
     */
    private int totalEntries = -1;
    /**
     * represents the total number of pages to be fetched.
     */
    private int totalPages;
    private String filterText = "";
    private String sortOrder = "";
    private boolean dismissed = false;
    /**
     * Holds the parsed messages.
     */
    private ArrayList<Message2> messages;
    /**
     * The context of the owner controller of the request
     */
    private Context context;
    /**
     * Adapter instance of owner controller.
     */
    private MessageSource listAdapter;
    /**
     * Holds the controller that shows the loading state.
     */
    private LayoutHolder loadingController;
    /**
     * Holds the reference of listener delegate.
     */
    private IRequestDelegate listenerDelegate;
    /**
     * A reference of MessageListRequest class.
     */
    final MessageListRequest self;
    /**
     * Holds TibbrUtils reference for error report.
     */
    private TibbrUtils errorReporter;
    /**
     * Holds the screen name.
     */
    private String screenName;
    /**
     * Holds the string color value.
     */
    private String textColor = "#313131";
    /**
     * Holds the count passed to the constructor.
     */
    private int pageLimit;
    /**
     * Delegate notified of the request results.
     */
    public IRequestDelegate callback;
    /**
     * Holds last message ID from the current message request.
     */
    public String lastMessageId = "0";
    /**
     * Holds the object of the last failure.
     */
    Object lastFailure;
    /**
     * Set once a response has been parsed.
     */
    private boolean hasLoaded;
    /**
     * Holds the loading count.
     */
    public int loadCount = 0;
    /**
     * Holds the version string used for feature checks.
     */
    private String androidVersion;
    /**
     * Float value of the version.
     */
    private Float androidVersionNumber;
    /**
     * HTTP 401 status, used both to test the response status and as the Handler message code that
     * triggers logout.
     */
    private final int unauthorizedCode = 401;
    /**
     * Flag passed to the request when certificates are validated.
     */
    public boolean useCache;
    /**
     * Copied into the request's resultText before it executes.
     */
    public String baseUrl;
    
    /**
     * Stores the owner objects and parses the API version from AppSettings into a float that later
     * selects version-specific list handling.
     */
    public MessageListRequest(Context context, MessageSource adapter, LayoutHolder controller, String _screenName, int count, IRequestDelegate delegate) {
        this.context = context;
        listAdapter = adapter;
        this.self = this;
        this.errorReporter = new TibbrUtils(this.context);
        pageLimit = count;
        this.listenerDelegate = delegate;
        screenName = _screenName;
        loadingController = controller;
        androidVersion = AppSettings.getApiVersion();

        // Only the first three characters are kept so the value parses as a float, e.g. "4.2.1"
        // becomes "4.2" and then 4.2f. A prefix that is not numeric makes Float.valueOf throw
        // here.
        if (androidVersion.length() > 3) {
            androidVersion = androidVersion.substring(0, 3);
        }
         androidVersionNumber = Float.valueOf(androidVersion);

    }
    
    /**
     * function to parse the json.
     * 
     * @param responseJSON
     * {@link JSONObject}
     * @return {@link ArrayList}
     */
    private ArrayList<Message2> parseResponse(JSONObject responseJSON) {

        // Builds a new list on every call, so a JSON error part-way through returns only the
        // messages added before it.
        final ArrayList<Message2> result = new ArrayList<Message2>();

        try {
            // Set before any parsing, so it is true even when the reply turns out to be malformed.
            hasLoaded = true;

            // The totals are read in their own try so that a missing or non-numeric total only
            // prints a trace, leaving totalEntries at its previous value (initially -1).
            try {
                // A total of -1 from the server leaves the stored total unchanged.
                if (responseJSON.getInt("total_entries") != -1) {
                    totalEntries = responseJSON.getInt("total_entries");
                }

                if (!responseJSON.isNull("total_pages")) {
                    totalPages = responseJSON.getInt("total_pages");
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            // The total selects the reply format: a positive total means a paged "items" array,
            // while 0 or -1 means a "rows" array whose elements are arrays holding the message at
            // index 0.
            if (totalEntries > 0) {

                JSONArray jsonArray = responseJSON.getJSONArray("items");

                for (int index = 0; index < jsonArray.length(); index++) {

                    Message2 messageModel = new Message2(jsonArray.getJSONObject(index), context);
                    ((MessageListAdapter) listAdapter).lastMessageId = messageModel.sortId;
                    result.add(messageModel);

                    // Keeps the highest sortId seen in AppSettings, e.g. with 100 stored and items
                    // sorted 105 then 98, it stores 105 and that item's id.
                    if (messageModel.sortId >= AppSettings.getMywallId()) {
                        AppSettings.setMywallId(messageModel.sortId);
                        AppSettings.setMessageId(messageModel.id);
                    }

                }

            } else {

                // getJSONArray throws when "rows" is absent, so that case ends in the outer catch
                // with an empty result.
                if (responseJSON.getJSONArray("rows") != null) {

                    JSONArray jsonArray = responseJSON.getJSONArray("rows");

                    for (int index = 0; index < jsonArray.length(); index++) {
                        JSONArray childJsonArray = jsonArray.getJSONArray(index);
                        result.add(new Message2(childJsonArray.getJSONObject(0), context));
                    }
                }
            }

        } catch (JSONException exception) {
            exception.printStackTrace();
        }

        return result;
    }

    /**
     * Expects params[0] to be the URL and params[1] the request key. It always returns null;
     * results reach onPostExecute only through the fields set by the callbacks.
     */
    @Override
    protected final Object doInBackground(Object... params) {

        try {
            errorInfo = null;

            // The url at which make a GET request.
            final String URL = (String) params[0];
            endPoint = URL;
            requestKey = (String) params[1];
            
            // Parse the response and populate the object returned
            // with the required values.
            ResponseParser parser = new ResponseParser();
            request = new UrlRequest(URL, this, context);
            
            // With SSL validation on, keepAlive follows useCache; otherwise it is always true.
            if(AppSettings.isValidateSslCert()) {
            	request.keepAlive = useCache;
            } else {
            	request.keepAlive = true;
            }
            

            try {

                // Executing request with the above created parser.
                request.resultText = baseUrl;
                request.headers = TibbrUtils.getDefaultHeaders();

                request.method = "GET";

                request.response = parser;

                
                
                // Message-detail requests skip the cache and all other keys use it; a null key
                // throws here and is only logged by the inner catch.
                if (requestKey.equals("TIBBR_MESSAGE_DETAILS")) {
                    request.cacheable = false;

                } else {
                    request.cacheable = true;
                }

                request.execute();

            } catch (Exception exp) {
                Logger.getLogger(MessageListRequest.class.getName()).log(Level.SEVERE, null, exp);
            }

        } catch (Exception exception) {
            Logger.getLogger(MessageListRequest.class.getName()).log(Level.SEVERE, null, exception);
        }

        return null;
    }

    /**
     * Runs on the UI thread before the fetch. With no active network it cancels the task and
     * toasts; below API version 4.2 it also drops the show-all-comments header from a detail
     * screen.
     */
    @Override
    protected final void onPreExecute() {

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

        // If no Internet connection is found, updating accordingly.
        if (activeNetInfo == null) {
            cancel(true);

            Toast.makeText(context, context.getString(R.string.no_internet_connection_error_text), Toast.LENGTH_SHORT).show();

            if (!(androidVersionNumber >= Float.valueOf("4.2"))) {

                if (context instanceof UIMessageDetailScreen) {

                    UIMessageDetailScreen uIMessageDetailScreen = ((UIMessageDetailScreen) context);
                    View footerView = uIMessageDetailScreen.showAllCommentView;
                    ((UIMessageDetailScreen) context).detailsListView.removeHeaderView(footerView);
                }

            }
        } else {

            if (context instanceof UIMessageDetailScreen) {
                listAdapter.size();
            } else {

                // The loading container is shown only when the adapter's total is exactly 1, the
                // same condition onPostExecute uses to hide it again.
                if (listAdapter.getTotal() == 1) {

                    if (loadingController != null && loadingController.getContainer() != null) {
                        loadingController.getContainer().setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Stores the HTTP status so onPostExecute can choose between a generic service message and the
     * server's text.
     */
    @Override
    public final void setStatus(int requestCode) {
        this.requestCode = requestCode;
    }

    /**
     * Runs on the UI thread after the fetch; the whole body is inside a try, so any exception,
     * including a failed cast of the context, is printed and the rest of the update is skipped.
     */
    @Override
    protected final void onPostExecute(Object result) {

        try {

            if (listAdapter.getTotal() == 1) {
                if (loadingController != null && loadingController.getContainer() != null) {
                    loadingController.getContainer().setVisibility(View.GONE);
                }
            }

            if (errorInfo != null) {

                {

                    // Certificate failures whose message contains "No peer certificate" are not
                    // toasted; status 500 or 503 shows a fixed service-unavailable string instead
                    // of the server text.
                    if (errorInfo.message != null && !errorInfo.message.contains("No peer certificate")) {
                        if (requestCode == 500 || requestCode == 503) {
                            String errorMessgae;
                            Resources resource = context.getResources();
                            errorMessgae = resource.getString(R.string.tibbr_server_service_unavailable_error_message);
                            Toast.makeText(context, errorMessgae, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, errorInfo.message, Toast.LENGTH_SHORT).show();
                        }
                    }

                    // Only non-detail requests release the busy state here; detail requests below
                    // 4.2 remove the show-all-comments header instead, which requires the context
                    // to be a UIMessageDetailScreen.
                    if (!requestKey.equals("TIBBR_MESSAGE_DETAILS")) {

                        loadingController.setBusy(false);

                    } else if (requestKey.equals("TIBBR_MESSAGE_DETAILS")) {
                        if (!(androidVersionNumber >= Float.valueOf("4.2"))) {
                            UIMessageDetailScreen uIMessageDetailScreen = ((UIMessageDetailScreen) context);
                            View footerView = uIMessageDetailScreen.showAllCommentView;
                            ((UIMessageDetailScreen) context).detailsListView.removeHeaderView(footerView);
                        }

                    }
                }

            } else {

                // The success path branches on the adapter's own key, not on the requestKey passed
                // to doInBackground.
                if (listAdapter.getKey().equals("TIBBR_MESSAGE_DETAILS")) {

                    // From API version 4.2 up, each parsed message is handed to setAt with
                    // position 0 and the reply counter text is rebuilt as "<adapter size> of
                    // <repliesCount>".
                    if (androidVersionNumber >= Float.valueOf("4.2")) {
                        if (messages != null && messages.size() > 0) {
                            for (int i = 0; i < messages.size(); i++) {
                                listAdapter.setAt(messages.get(i), 0);
                            }

                            if (context instanceof UIMessageDetailScreen) {
                                ((UIMessageDetailScreen) context).replyCountText.setText(listAdapter.size() + " " + context.getResources().getString(R.string.of_text) + " " + ((UIMessageDetailScreen) context).messageModel.repliesCount);
                            }

                        }

                        // The header is removed once the page count equals the adapter total minus
                        // one, e.g. 3 pages with a total of 4.
                        if (totalPages == listAdapter.getTotal() - 1) {
                            if (context instanceof UIMessageDetailScreen) {
                                UIMessageDetailScreen uIMessageDetailScreen = ((UIMessageDetailScreen) context);
                                View footerView = uIMessageDetailScreen.showAllCommentView;
                                ((UIMessageDetailScreen) context).detailsListView.removeHeaderView(footerView);
                            }
                        }

                        // For the Android version below 4.2.
                    } else {
                        // Below 4.2 the reply shows the first message's replies: the adapter is
                        // cleared, and unless the adapter is reply-only, only the last two of more
                        // than two replies are added, e.g. with 5 replies only indices 3 and 4
                        // appear. The full list is still saved on the screen's message model.
                        if (messages != null && messages.size() > 0) {

                            ArrayList<Message2> allComments = messages.get(0).replies;
                            ArrayList<Message2> finalcomments = new ArrayList<Message2>();

                            listAdapter.clearItems();

                            if (!((MessageListAdapter) listAdapter).replyOnly && allComments.size() > 2) {
                                finalcomments.add(allComments.get(allComments.size() - 2));
                                finalcomments.add(allComments.get(allComments.size() - 1));
                                listAdapter.addMessages(finalcomments);

                            } else {
                                listAdapter.addMessages(allComments);
                            }
                            listAdapter.removeAll(allComments);

                            UIMessageDetailScreen uIMessageDetailScreen = ((UIMessageDetailScreen) context);
                            View footerView = uIMessageDetailScreen.showAllCommentView;

                            ((UIMessageDetailScreen) context).detailsListView.removeHeaderView(footerView);                        

                            ((UIMessageDetailScreen) context).messageModel.replies = allComments;
                        }
                    }

                } else {

                    // The adapter is cleared before adding only when the loading controller is
                    // empty, the context is neither a people wall nor a query detail screen, and
                    // the screen name is null or anything other than "PEOPLEWALLSCREEN" (ignoring
                    // case).
                    if (loadingController.isEmpty() && !((context instanceof UIPeopleWallScreen) || (context instanceof UIQueryMessageDetailTabletScreen))) {
                        if (screenName != null && !screenName.equalsIgnoreCase("PEOPLEWALLSCREEN")) {
                            listAdapter.clearItems();

                        } else if (screenName == null) {
                            listAdapter.clearItems();
                        }
                    }

                    // Empty or null results leave the adapter untouched and skip the refresh.
                    if (messages != null && messages.size() > 0) {
                        listAdapter.addMessages(messages);
                        listAdapter.refresh();
                    }

                    // A successful list fetch marks the shared network state as connected before
                    // releasing the busy state.
                    NetworkState.isConnected = true;
                    loadingController.setBusy(false);
                }

                if (loadingController.isEmpty()) {

                    // Requires context to be a TabletMainActivity. From 5.2 up, on the my-wall
                    // URL, the wall grid is moved to position 1.
                    if ((androidVersionNumber >= 5.2F) && AppSettings.getCurrentUrl().equalsIgnoreCase(context.getResources().getString(R.string.filter_my_wall_menu_title))) {
                        ((TabletMainActivity) context).myWallScreen.messageGrid.setSelection(1);
                    }

                    // Stops the pull-to-refresh spinner only when the host is a TabletMainActivity
                    // that has one.
                    if (context instanceof TabletMainActivity && ((TabletMainActivity) context).swipeRefreshLayout != null) {
                        ((TabletMainActivity) context).swipeRefreshLayout.setRefreshing(false);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects the error to be an Exception, since it is cast for its message. It records a status
     * of -1, keeps the raw error, notifies both delegates and sends a debug report.
     */
    @Override
    public void onRequestFailed(Object error, IURLRequest request) {
        StatusInfo errorInfo = new StatusInfo();
        errorInfo.statusCode = -1;
        errorInfo.message = ((Exception) error).getLocalizedMessage();
        this.lastFailure = error;
        this.errorInfo = errorInfo;

        if (this.callback != null) {
            this.callback.onRequestFailed(error, request);
        }

        if (this.listenerDelegate != null) {
            this.listenerDelegate.onRequestFailed(error, request);
        }

        // Logout is posted to the Handler rather than called directly, so it runs on the Looper of
        // the thread that built this request.
        if (request.getResponse() != null && request.getResponse().getStatusCode() == unauthorizedCode) {
            this.unauthorizedHandler.sendEmptyMessage(this.unauthorizedCode);
        }

        this.errorReporter.sendDebugReport(error.toString());

    }

    /**
     * Casts the body to a JSONObject. Status 200 or 201 is parsed into messages, and only the
     * callback delegate is notified of success. Any other status takes its text from "error" or
     * from "errors" → "error", notifies the callback and files a StatusInfo with that status.
     */
    @Override
    public void onRequestFinished(IURLRequest request) {

        try {

            IResponse response = request.getResponse();
            this.responseJSON = (JSONObject) response.getBody();
            if (this.responseJSON != null) {
                if ((response.getStatusCode() == 200) || (response.getStatusCode() == 201)) {


                    try {
                        this.messages = parseResponse(this.responseJSON);
                        // Message 0 reaches the Handler but does nothing there, because it reacts
                        // only to 401.
                        this.unauthorizedHandler.sendEmptyMessage(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (this.callback != null) {
                        this.callback.onRequestFinished(request);
                    }
                } else {
                    StatusInfo errorInfo;
                    String errorString = null;
                    try {
                        if (!this.responseJSON.isNull("error")) {
                            errorString = this.responseJSON.getString("error");


                            if (this.callback != null) {
                                this.callback.onRequestFailed(errorString, request);
                            }

                            this.errorReporter.sendDebugReport(errorString);
                        } else if (!this.responseJSON.isNull("errors")) {

                            JSONObject errorsObj = this.responseJSON.getJSONObject("errors");

                            errorString = errorsObj.getString("error");


                            if (this.callback != null) {
                                this.callback.onRequestFailed(errorString, request);
                            }

                            this.errorReporter.sendDebugReport(errorString);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // When neither error key is present, the message stays null, so onPostExecute
                    // shows no toast for this failure.
                    errorInfo = new StatusInfo();
                    errorInfo.statusCode = response.getStatusCode();
                    errorInfo.message = errorString;
                    this.errorInfo = errorInfo;
                }

            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        // Checked after all parsing, so a 401 triggers logout even when the body was null or
        // parsing threw.
        if (request.getResponse() != null && request.getResponse().getStatusCode() == unauthorizedCode) {
            this.unauthorizedHandler.sendEmptyMessage(this.unauthorizedCode);
        }
    }

    /**
     * Logs the user out when the server answers 401.
     */
    private Handler unauthorizedHandler = new Handler() {

        // Only a message whose what equals 401 logs the user out; any other code is ignored.
        @Override
        public final void handleMessage(Message msg) {

            if (msg.what == unauthorizedCode) {
                TibbrUtils.logout(context);
            }
        }
    } ;
}
