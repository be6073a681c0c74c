/*
 * Sends a new post, reply or edit with form parameters and optional file attachments in a
 * background task, then tells the screen that started it about the resulting message.
 * doInBackground builds and runs a UrlRequest. Its callbacks either turn a 200 or 201 reply into
 * responseModel, notify the delegate and trigger a wall-refresh broadcast, or record errorInfo.
 * onPostExecute then toasts the error or, on success, picks a reaction from the concrete type of
 * the context: broadcasts, adapter updates or entries in the static sharedData map. File
 * attachments only take effect if setParams is called before the task runs.
 */
package com.tibco.tibbr.android.request2;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.raweng.async.AsyncTaskBase;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.apps.event.UIEventAddEventActivity;
import com.tibco.tibbr.android.adapters2.MessageListAdapter;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.controllers.UIGroupScreen;
import com.tibco.tibbr.android.controllers.UIUserWallScreenPager;
import com.tibco.tibbr.android.controllers.tablet.UIEmbeddedMessageScreen;
import com.tibco.tibbr.android.controllers.tablet.UIMessageDetailScreen;
import com.tibco.tibbr.android.controllers.tablet.UIQueryMessageDetailTabletScreen;
import com.tibco.tibbr.android.controllers.tablet.UISharePostingTabletScreen;
import com.tibco.tibbr.android.controllers.tablet.UITabletMessageEditPost;
import com.tibco.tibbr.android.controllers.tablet.UITabletMessagePost;
import com.tibco.tibbr.android.controllers.tablet.UITabletQueryMessagePost;
import com.tibco.tibbr.http.ResponseParser;
import com.tibco.tibbr.http.UrlRequest;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.StatusInfo;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/*
 * Posts a message and notifies the owner screen of the result.
 */
public class MessagePostRequest extends AsyncTaskBase<Object, Integer, Object> implements IRequestModel {

    /**
     * Holds the context of the owner controller of the request.
     */
    private final Context context;
    /**
     * Holds the status information of a failed request.
     */
    private StatusInfo errorInfo = null;
    /**
     * Holds the model which shares data between classes.
     */
    public static HashMap sharedData = new HashMap<>();
    /**
     * Holds the message
     */
    public Message2 messageModel;
    /**
     * http method.
     */
    public String httpMethod;
    /**
     * Holds the request code.
     */
    private int requestCode;
    /**
     * Whether the response replaces messageModel in the adapter.
     */
    public boolean replaceExisting = false;
    /**
     * Flag passed to the request when certificates are validated.
     */
    public boolean cacheEnabled;
    /**
     * Holds the delegate object.
     */
    public IRequestDelegate delegate;
    /**
     * Handler that broadcasts a wall refresh.
     */
    private Handler broadcastHandler = new Handler() {

        @Override
        public final void handleMessage(Message message) {
            Intent intent = new Intent("com.tibco.tibbr.android.controllers.natives.four.MyWallFragment");
            context.sendBroadcast(intent);
        }
    };
    
    /**
     * List adapter of the owner screen, updated directly only for group screens and for
     * replacements from a query post.
     */
    private MessageListAdapter adapter;
    
    /**
     * Holds TibbrUtils reference for error report.
     */
    private TibbrUtils errorReporter;
    /**
     * Message built from a 200 or 201 reply body; onPostExecute passes it on to the screen.
     */
    private Message2 responseModel;
    /**
     * Form key under which the paramMap files are attached.
     */
    private String paramKey;
    /**
     * File entries keyed by integer, each a map of string attributes, passed as-is to
     * UrlRequest.addFiles.
     */
    private HashMap<Integer, HashMap<String, String>> paramMap;
    
    private List<NameValuePair> postParams;
    
    private String requestUrl;
    
    /**
     * Constructor for Tablet MessageRequest.
     */
    public MessagePostRequest(Context context, MessageListAdapter adapter) {
        // Also creates the reporter used to send debug reports on failures.
        this.context = context;
        this.adapter = adapter;
        errorReporter = new TibbrUtils(this.context);
    }

    /**
     * Expects params[0] to be the URL and params[1] a List<NameValuePair> of form fields; returns
     * null, with results delivered through the callbacks.
     */
    @Override
    protected final Object doInBackground(Object... params) {

        try {
            errorInfo = null;

            // The url at which to make the request.
            final String url = (String) params[0];
            this.requestUrl = url;
            
            // post parameters
            @SuppressWarnings("unchecked")
            final List<NameValuePair> p = (List<NameValuePair>) params[1];
            this.postParams = p;
            
            // Parse the response and populate the object returned
            // with the required values.
            ResponseParser parser = new ResponseParser();
            UrlRequest request = new UrlRequest(url, this, context);
            
            // With SSL validation on, keepAlive follows cacheEnabled; otherwise it is always true.
            if(AppSettings.isValidateSslCert()) {
            	request.keepAlive = cacheEnabled;
            } else {
            	request.keepAlive = true;
            }

            try {

                // Executing request with the above created parser.
                request.resultText = httpMethod;
                request.headers = TibbrUtils.getDefaultHeaders();
                    
                // The method defaults to POST when httpMethod is null.
                if(httpMethod != null) {
                    request.method = httpMethod;
                } else {
                    request.method = "POST";
                }
                
                request.params = p;
                request.response = parser;
                // Posts are never cached, whatever the method.
                request.cacheable = false;
                
                // Files are attached only when a key was set and the map holds at least one entry.
                if(paramKey != null &&paramMap!=null && paramMap.size()>0) {
                    request.addFiles(paramKey, paramMap);
                }
                request.execute();

            } catch (Exception exp) {
                // Failures here are logged and recorded in errorInfo unless a callback already
                // set it.
                Logger.getLogger(MessagePostRequest.class.getName()).log(Level.SEVERE, null, exp);
                if (errorInfo == null) {
                    errorInfo = new StatusInfo();
                    errorInfo.statusCode = -1;
                    errorInfo.message = exp.getLocalizedMessage();
                }
            }

        } catch (Exception exception) {
            Logger.getLogger(MessagePostRequest.class.getName()).log(Level.SEVERE, null, exception);
        }

        return null;
    }

    /**
     * With no active network it toasts, reports an empty-string failure with a null request to the
     * delegate and cancels the task, so delegate must be set before execute.
     */
    @Override
    protected final void onPreExecute() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

        // If no Internet connection is found, updating accordingly.
        if (activeNetInfo == null) {
            Toast.makeText(context, context.getString(R.string.no_internet_connection_error_text), Toast.LENGTH_SHORT).show();
            delegate.onRequestFailed("", null);
            cancel(true);
        }
    }

    @Override
    public final void setStatus(int requestCode) {
        this.requestCode = requestCode;
    }

    /**
     * Runs on the UI thread. An error is toasted unless it has no message or contains "No peer
     * certificate". On success the reaction depends on reply mode and on the concrete class of the
     * context.
     */
    @Override
    protected final void onPostExecute(Object result) {

        if (errorInfo != null) {

            if (errorInfo.message != null) {

                if (!errorInfo.message.contains("No peer certificate")) {
                    Toast.makeText(context, errorInfo.message, Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            
            boolean replyMode = false;

            // Reply mode is read from the posting screen; if reading it throws, posting continues
            // as a non-reply.
            try {

                if (context instanceof UITabletMessagePost) {
                    replyMode = ((UITabletMessagePost) context).isReply;

                } else if (context instanceof UIMessageDetailScreen) {
                    replyMode = ((UIMessageDetailScreen) context).isReplyMode;
                }

            } catch (Exception exception) {
                
            }

            // Replies send two broadcasts carrying the parent's reply count plus one, e.g. 4
            // becomes 5, and leave the new reply in sharedData under "model".
            if (replyMode) {

                // If the post is submitted from UITabletMessagePost and post is replied.
                if (context instanceof UITabletMessagePost) {

                    Intent intent = new Intent();
                    intent.setAction("com.tibco.tibbr.android.UPDATEREPLY");
                    // sharedData is static and shared by all instances, so it is cleared first to
                    // hold only this post's model.
                    sharedData.clear();
                    sharedData.put("model", responseModel);

                    intent.putExtra("replycount", ((UITabletMessagePost) context).message.repliesCount + 1);

                    context.sendBroadcast(intent);

                    Intent countIntent = new Intent();
                    countIntent.putExtra("replycount", ((UITabletMessagePost) context).message.repliesCount + 1);
                    countIntent.setAction("com.tibco.tibbr.android.controllers.natives.4.notifyReplyCount");
                    context.sendBroadcast(countIntent);
                    
                    // If the post is replied from UIMessageDetailScreen.
                } else if (context instanceof UIMessageDetailScreen) {

                    Intent intent = new Intent();
                    intent.setAction("com.tibco.tibbr.android.UPDATEREPLY");
                    sharedData.clear();
                    sharedData.put("model", responseModel);

                    intent.putExtra("replycount", ((UIMessageDetailScreen) context).messageModel.repliesCount + 1);

                    context.sendBroadcast(intent);

                    Intent countIntent = new Intent();
                    countIntent.putExtra("replycount", ((UIMessageDetailScreen) context).messageModel.repliesCount + 1);
                    countIntent.setAction("com.tibco.tibbr.android.controllers.natives.4.notifyReplyCount");
                    context.sendBroadcast(countIntent);
                }

            } else {

                // If the post is submitted from UIQueryMessageDetailTabletScreen.
                if (context instanceof UIQueryMessageDetailTabletScreen) {
                    // The model is always stored, but the reply-count broadcasts go out only while
                    // the screen's current tab is 0.
                    sharedData.clear();
                    sharedData.put("model", responseModel);

                    if (UIQueryMessageDetailTabletScreen.currentTab == 0) {

                        Intent intent = new Intent();
                        intent.setAction("com.tibco.tibbr.android.UPDATEREPLY");
                        intent.putExtra("replycount", ((UIQueryMessageDetailTabletScreen) context).answerFragment.selectedMessage.repliesCount + 1);

                        context.sendBroadcast(intent);

                        Intent countIntent = new Intent();
                        countIntent.putExtra("replycount", ((UIQueryMessageDetailTabletScreen) context).answerFragment.selectedMessage.repliesCount + 1);
                        countIntent.setAction("com.tibco.tibbr.android.controllers.natives.4.notifyReplyCount");
                        context.sendBroadcast(countIntent);

                    }

                    // If the post is submitted from UIGroupScreen.
                } else if (context instanceof UIGroupScreen) {
                  if (responseModel != null) {
                	// A filter type of -1 also records the new message's sortId and id as the
                	// latest wall message before it is placed at position 0.
                	if(adapter.filterType == -1) {
                		AppSettings.setMywallId(responseModel.sortId);
                		AppSettings.setMessageId(responseModel.id);
                	}
                	
                    adapter.setAt(responseModel, 0);
                  }

                    if (context instanceof UIUserWallScreenPager) {
                    }

                    // If the post is submitted from UISharePostingTabletScreen.
                } else if (context instanceof UISharePostingTabletScreen) {
                	((UISharePostingTabletScreen)context).cancelPosting();
                	
                	// If the post is submitted from UITabletMessagePost.
                } else if (context instanceof UITabletMessagePost) {

                    Intent intent = new Intent();
                    // The posted message is broadcast as an intent extra for receivers to add to
                    // their lists.
                    intent.putExtra("messageModel", responseModel);
                    intent.setAction("com.tibco.tibbr.android.addPostMessageModel");

                    context.sendBroadcast(intent);

                    // If the post is replied from UIMessageDetailScreen.
                } else if (context instanceof UIMessageDetailScreen) {

                    Intent intent = new Intent();
                    intent.putExtra("messageModel", responseModel);
                    intent.setAction("com.tibco.tibbr.android.addPostMessageModel");

                    context.sendBroadcast(intent);

                    // If the post is submitted from UIEventAddEventActivity.
                } else if (context instanceof UIEventAddEventActivity) {

                    Intent intent = new Intent();
                    intent.putExtra("messageModel", responseModel);
                    intent.setAction("com.tibco.tibbr.android.addPostMessageModel");

                    context.sendBroadcast(intent);
                    
                    // If the post is edited from UITabletMessageEditPost.
                } else if (context instanceof UITabletMessageEditPost) {
                    // Edits only leave the updated model in sharedData and send nothing.
                    sharedData.clear();
                    sharedData.put("model", responseModel);
                    
                    // If the post is submitted from UITabletQueryMessagePost.
                } else if(context instanceof UITabletQueryMessagePost) {
                    // When replacing, the new message takes the old one's list position before a
                    // wall refresh is broadcast; otherwise it is broadcast as a new post.
                    if (replaceExisting) {

                        Intent intent = new Intent();

                        int position = adapter.getPosition(messageModel);
                        adapter.remove(messageModel);
                        adapter.setAt(responseModel, position);

                        intent.setAction("com.tibco.tibbr.android.controllers.natives.four.MyWallFragment");
                        context.sendBroadcast(intent);
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("messageModel", responseModel);
                        intent.setAction("com.tibco.tibbr.android.addPostMessageModel");
                        context.sendBroadcast(intent);
                    }
                   
                } else if (context instanceof UIEmbeddedMessageScreen) {

                    ((UIEmbeddedMessageScreen) context).finish();
                    
                    sharedData.clear();
                    // Here the model is stored under its own id rather than "model", and the
                    // broadcast carries that id. Calling finish() only schedules the close, so
                    // this code still runs.
                    sharedData.put(responseModel.id, responseModel);

                    Intent intent = new Intent();
                    intent.putExtra("messageId", responseModel.id);
                    intent.setAction("com.tibco.tibbr.android.sharePostMessageModel");
                    context.sendBroadcast(intent);
                    
                }
            }
        }
    }

    /**
     * Sets the file parameters attached to the request.
     */
    public final void setParams(String key, HashMap<Integer, HashMap<String, String>> pMap) {
        // doInBackground reads these fields, so they must be set before the task executes.
        paramKey = key;
        paramMap = pMap;
    }
    
    @Override
    public void onRequestFailed(Object object, IURLRequest request) {
        StatusInfo errorInfo = new StatusInfo();
        errorInfo.statusCode = -1;
        errorInfo.message = ((Exception) object).getLocalizedMessage();
        this.errorInfo = errorInfo;
        if (delegate != null) {
            delegate.onRequestFailed(object, request);
        }
        errorReporter.sendDebugReport(object.toString());
    }

    @Override
    public void onRequestFinished(IURLRequest request) {
        // Casts the body to a JSONObject; a null body leaves both responseModel and errorInfo
        // unchanged.
        IResponse response = request.getResponse();
        JSONObject responseJSON = (JSONObject) response.getBody();

        if (responseJSON != null) {
            // On 200 or 201 the delegate must be set, since it is called without a check; the
            // empty Handler message then sends the wall-refresh broadcast.
            if ((response.getStatusCode() == 200) || (response.getStatusCode() == 201)) {
                responseModel = new Message2(responseJSON, context);
                delegate.onRequestFinished(request);

                broadcastHandler.sendEmptyMessage(0);

            } else {

                StatusInfo errorInfo;
                String errorString = null;
                try {
                    // The error text comes from "error" or from "errors" → "error" and reaches the
                    // delegate wrapped in an Exception.
                    if (!responseJSON.isNull("error")) {
                        errorString = responseJSON.getString("error");

                        errorInfo = new StatusInfo();
                        errorInfo.statusCode = response.getStatusCode();
                        errorInfo.message = errorString;

                        if (delegate != null) {
                            delegate.onRequestFailed(new Exception(errorString), request);
                        }

                        errorReporter.sendDebugReport(errorString);
                    } else if (!responseJSON.isNull("errors")) {

                        JSONObject errorsObj = responseJSON.getJSONObject("errors");

                        errorString = errorsObj.getString("error");
                        if (delegate != null) {
                            delegate.onRequestFailed(new Exception(errorString), request);
                        }

                        errorReporter.sendDebugReport(errorString);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Always recorded for non-success statuses; if neither error key was present the
                // message is null, so onPostExecute shows no toast.
                errorInfo = new StatusInfo();
                errorInfo.statusCode = response.getStatusCode();
                errorInfo.message = errorString;
                this.errorInfo = errorInfo;
            }
        }
    }
}
