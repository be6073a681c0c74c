/*
 * Shows one message in full, fetched by id from the message-by-id API, in a screen wrapped in a
 * gesture overlay. onCreate reads the message id and a mentions flag from the launching URI, then
 * calls loadMessage, which runs a GetRequestTask with this activity as its delegate.
 * onRequestFinished and onRequestFailed only store longPost or errorInfo and post a code to the
 * handler. The handler then renders the text with showMessage or showTabletMessage, shows an error
 * toast, or asks how to proceed after a certificate error. A swipe gesture, the back button or a
 * logout broadcast closes the activity.
 */
package com.tibco.tibbr.android.controllers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.controllers.helpers.ListItemTagHandler;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.request.GetRequestTask;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.StatusInfo;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import com.tibco.tibbr.android.utilities.AppConstants;

/**
 * It is responsible for displaying the LongPost view Activity
 */
@SuppressLint("NewApi")
public class UIOpenLongPost extends Activity implements GestureOverlayView.OnGesturePerformedListener, IRequestDelegate{
	
	/**
	 * Root view set by setContentView; it wraps the inflated openlongpost layout so swipe gestures
	 * drawn over the content reach onGesturePerformed.
	 */
	private GestureOverlayView gestureOverlay;
	private GestureLibrary gestureLibrary;
	/**
	 * Parsed from the launching URI in onCreate; if the URI has no messageDetail segment it keeps
	 * its default of 0 and that id is still requested.
	 */
	private int messageId;
	TibbrUtils sessionUtils;
	
	Context context;
	private RelativeLayout loadingLayout;
	private TextView messageView;
	/**
	 * Written by onRequestFinished only for a 200 or 201 JSON body and read by the handler; while
	 * null, the handler shows the error toast instead of the message.
	 */
	private Message2 longPost;
	/**
	 * Rebuilt by every showMessage or showTabletMessage call and started from the long-click
	 * listener those methods install.
	 */
	private ActionMode.Callback actionModeCallback;
	
	/**
	 * True when the launching URI contains the text true anywhere; it decides whether
	 * @[type:id|name] mentions become links in addition to URLs.
	 */
	private boolean mentionsEnabled;
	/**
	 * Set by the failure paths of both request callbacks and read by the handler for the toast
	 * text when longPost is null.
	 */
	private StatusInfo errorInfo;
	
	/**
	 * Used as a handler message code, distinct from the code 0 that means show the result or the
	 * error.
	 */
	private final int certificateErrorCode = 101;
	
	// Handler for this thread
	Handler handler = new Handler() {
        // The request callbacks post here instead of touching views directly, so rendering and
        // dialogs run on the looper of the thread that built this field during activity
        // construction. Code 0 renders the message or a toast, and code 101 opens the certificate
        // dialog.
        @Override
        public void handleMessage(Message msg) {
            // Process incoming messages here
        	if(msg.what == 0){
        		// Hide loading indicator
        		loadingLayout.setVisibility(View.GONE);
        		
        		// A null longPost means the request failed or returned no JSON body, so the toast
        		// branch below runs.
        		if(longPost != null){
        			// Tablets build mention links under the tibbrtablet host; both layouts prefer
        			// richContent and fall back to plain content when it is null.
        			if(TibbrUtils.isTablet(context)){
        				if(longPost.richContent != null)
        					showTabletMessage(longPost.richContent);
        				else
        					showTabletMessage(longPost.content);
        			}
        			else{
        				if(longPost.richContent != null) 
        					showMessage(longPost.richContent);
        				else 
        					showMessage(longPost.content);
        			}
        		}
        		else {
        			// Concatenating with an empty string turns a null message into text, so Toast
        			// receives a String either way.
        			Toast.makeText(UIOpenLongPost.this, ""+(errorInfo != null ? errorInfo.message : null), Toast.LENGTH_LONG).show();
        		}
        	}
            // Certificate error
            else if(msg.what == certificateErrorCode){

                // Ask the user how to proceed after the certificate error
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // The dialog cannot be dismissed without a choice, so one of the two buttons
                // always runs.
                builder.setCancelable(false);
                builder.setTitle(context.getString(R.string.server_certificate_error_dialog_title));
                builder.setMessage(context.getString(R.string.server_certificate_error_dialog_message));

                // Add a Yes button if the user wants to retry the request
                builder.setPositiveButton(context.getString(R.string.yes_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Yes repeats the request with forceWebServiceRequest set to true; the
                        // result comes back through the same delegate callbacks and the handler.
                        if(certificateErrorCode == 101){
                            // Resend current messageById request
                            loadMessage(true);
                        }
                        dialog.dismiss();
                    }
                });
                // Add a No button if the user wants to cancel and log out
                builder.setNegativeButton(context.getString(R.string.no_text_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Log out
                        sessionUtils.logout(context);
                        // No logs the session out through sessionUtils; this activity is then
                        // closed by logoutReceiver if the logout sends the LOGOUTACTION broadcast.
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        }
    };


    /**
     * Fix design issue with underlined links
     * This implementation is used to correct the underline issue found in link elements.
     * @param textView
     */
    private void removeUrlUnderlines(TextView textView) {
	    // The cast holds because setMovementMethod is called before this method, and TextView
	    // keeps its text as a Spannable once a movement method is set.
	    Spannable s = (Spannable)textView.getText();

	    URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);

	    for (URLSpan span: spans) {

	        int start = s.getSpanStart(span);
	        int end = s.getSpanEnd(span);

	        s.removeSpan(span);
	        // The new span keeps the old URL and the same start and end, so clicks still open the
	        // link and only the drawing changes.
	        span = new URLSpanNoUnderline(span.getURL());
	        s.setSpan(span, start, end, 0);

	    }

	    // Setting the text again makes the view redraw with the replaced spans.
	    textView.setText(s);
	}


    // Override URLSpan here so we can change the underline property of the spans to false
    public class URLSpanNoUnderline extends URLSpan {

		/**
		 * Click handling comes unchanged from URLSpan; only updateDrawState differs.
		 */
		public URLSpanNoUnderline(String url) {
			super(url);
		}

		@Override
		public void onClick(View widget) {
			super.onClick(widget);
		}

		@Override
		public void updateDrawState (TextPaint ds){
		    // The base call applies the normal link paint first; turning off the underline and
		    // recolouring afterwards overrides it.
		    super.updateDrawState(ds);
		    ds.setUnderlineText(false);
		    ds.setColor(getResources().getColor(R.color.mentionColor)); 

		}
	}

	/**
	 * Load full messages using the message detail api and the messageById parameter
	 * 
	 * This method will call the api to load full message details based on the message id passed in from a calling activity
	 * 
	 * @param forceWebServiceRequest
	 */
    private void loadMessage(boolean forceWebServiceRequest){

        // messageId must already be parsed, because the request URL is built from it here.
        String callString = TibbrUtils.buildFullUrl(ApiUrls.buildMessageByIdUrl(messageId));

    	// The delegate receives onRequestFinished or onRequestFailed; the empty list is the second
    	// task argument.
    	GetRequestTask task = new GetRequestTask(this);
        // useCache sets keepAlive: trust the server's certificate once the user has accepted it.
        task.useCache = forceWebServiceRequest;
        task.delegate = this;
        task.execute(callString, new ArrayList());
    }
	
	/**
	 * Turns the message text into HTML links and sets it on messageView, then installs a
	 * long-press copy action. With mentions on, URLs are wrapped first and mentions second, and
	 * the second pass runs on the HTML from the first.
	 */
	public void showMessage(String messageText){
		
		// Check for mentions and turn those parts of the message into clickable links
		if (this.mentionsEnabled) {

			Pattern URLPattern = Pattern.compile("((?i)\\b((((http|https|HTTPS?|ftp|file):\\/\\/)|www[.])|WWW[.])[-a-zA-Z0-9+&@#\\/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#\\/%=~_|])");
			Matcher matcher = URLPattern.matcher(messageText);
			StringBuffer buffer = new StringBuffer();
			
			// The URL character class contains neither $ nor backslash, so the unquoted
			// replacement string is read literally here.
			while(matcher.find()){
				matcher.appendReplacement(buffer, "<a href=" + "'" + "com.tibco.tibbr.android://tibbr/url/" + matcher.group() + "'" + ">" + matcher.group() + "</a>");

			}
			matcher.appendTail(buffer);
			
			StringBuffer newBuffer = new StringBuffer();
			// Matches mentions written as @[type:id|name], where id is digits; the lazy groups
			// stop at the first colon and the first closing bracket.
			matcher = Pattern.compile("@\\[(.*?):(\\d+)\\|(.*?)\\]").matcher(buffer.toString());
			while (matcher.find())
			{
				matcher.appendReplacement(newBuffer, Matcher.quoteReplacement("<a href=" + "'" + "com.tibco.tibbr.android://tibbr/" + matcher.group(1) + "/" + matcher.group(2) + "/" + matcher.group(3) + "'" + "> " + matcher.group(3) + " </a>"));

			}
			matcher.appendTail(newBuffer);
		
			
            // Use Html.fromHtml() to parse links in textview.setText()
            messageView.setText(Html.fromHtml(newBuffer.toString(), null, new ListItemTagHandler()));
            
            // Must come before removeUrlUnderlines, which relies on the text being Spannable, and
            // it makes the links clickable.
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
            removeUrlUnderlines(messageView);

        }
		else {
            
            // Find all urls and change them into clickable links
            Pattern URLPattern = Pattern.compile("((?i)\\b((((http|https|HTTPS?|ftp|file):\\/\\/)|www[.])|WWW[.])[-a-zA-Z0-9+&@#\\/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#\\/%=~_|])");
            // Without mentions only URLs are converted; any @[...] markup stays as literal text.
            StringBuffer buffer = new StringBuffer();

            Matcher matcher = URLPattern.matcher(messageText);
            while(matcher.find()){
                matcher.appendReplacement(buffer, "<a href=" + "'" + "com.tibco.tibbr.android://tibbr/url/" + matcher.group() + "'" + ">" + matcher.group() + "</a>");
            }
            matcher.appendTail(buffer);

            // Set text into a text view
            if(messageView != null) {

                messageView.setText(Html.fromHtml(buffer.toString(), null, new ListItemTagHandler()));

                messageView.setMovementMethod(LinkMovementMethod.getInstance());
                removeUrlUnderlines(messageView);
            }
        }
		
		// The copy item puts the whole text of messageView on the clipboard, not just a selection,
		// and then closes the action mode.
		actionModeCallback = new ActionMode.Callback() {

	        @Override
	        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

	            MenuInflater mi = mode.getMenuInflater();
	            mode.setTitle(context.getResources().getString(R.string.text_selection_title));
	            mi.inflate(R.menu.activity_main, menu);
	            return true;
	        }

	        @Override
	        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
	        	
	            // Returning false tells the framework the menu needs no update after creation.
	            return false;
	        }

	        @Override
	        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
	        	
	        	boolean result = true;
	        	boolean isActionFinished = false;
	            switch (item.getItemId()) {
	                case R.id.menu_copy:
	                	// Copy the selected text to the clipboard
	                	android.content.ClipboardManager manager = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
	                    // Uses the setText method of ClipboardManager, which takes the view text
	                    // as a plain CharSequence.
	                    manager.setText(messageView.getText());
	                    isActionFinished = true;
	                    break;
	                default:
	                	result = false;
	                    break;
	            }
	            
	            if (isActionFinished) {
	            	
	            	mode.finish(); // Action picked, so close the CAB
	            }
	            
	            return result;
	        }

	        @Override
	        public void onDestroyActionMode(ActionMode mode) {
	        	
	        }
	    };
	    
	    // Each call replaces the previous listener, so only the callback from the latest render is
	    // started.
	    messageView.setOnLongClickListener(new View.OnLongClickListener() {

	        @Override
	        public boolean onLongClick(View view) {
	            // Stores the pressed view, which is messageView itself, so the copy action reads
	            // the view that was long-pressed.
	            messageView = (TextView) view;
	            startActionMode(actionModeCallback);
	            // Returning false leaves the long click unconsumed, so the view's own long-click
	            // handling still runs after the action mode starts.
	            return false;
	        }
	    });
	}
	
	/**
	 * Same conversion as showMessage; the only difference is that mention links use the
	 * tibbrtablet host, while URL links keep the tibbr host.
	 */
	public void showTabletMessage(String text) {
		String messageText = text;
		// Check for mentions and turn those parts of the message into clickable links
		if (this.mentionsEnabled) {
			
			Pattern URLPattern = Pattern.compile("((?i)\\b((((http|https|HTTPS?|ftp|file):\\/\\/)|www[.])|WWW[.])[-a-zA-Z0-9+&@#\\/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#\\/%=~_|])");
			Matcher matcher = URLPattern.matcher(messageText);
			StringBuffer buffer = new StringBuffer();
			
			while(matcher.find()){
				matcher.appendReplacement(buffer, "<a href=" + "'" + "com.tibco.tibbr.android://tibbr/url/" + matcher.group() + "'" + ">" + matcher.group() + "</a>");

			}
			matcher.appendTail(buffer);
			
			StringBuffer newBuffer = new StringBuffer();
			matcher = Pattern.compile("@\\[(.*?):(\\d+)\\|(.*?)\\]").matcher(buffer.toString());
			while (matcher.find())
			{
				matcher.appendReplacement(newBuffer, Matcher.quoteReplacement("<a href=" + "'" + "com.tibco.tibbr.android://tibbrtablet/" + matcher.group(1) + "/" + matcher.group(2) + "/" + matcher.group(3) + "'" + "> " + matcher.group(3) + " </a>"));

			}
			matcher.appendTail(newBuffer);
            
			// Use Html.fromHtml() to parse links in textview.setText()
            messageView.setText(Html.fromHtml(newBuffer.toString(), null, new ListItemTagHandler()));

            messageView.setMovementMethod(LinkMovementMethod.getInstance());
            removeUrlUnderlines(messageView);
			
		}
		else {
            
            // Find all urls and change them into clickable links
            Pattern URLPattern = Pattern.compile("((?i)\\b((((http|https|HTTPS?|ftp|file):\\/\\/)|www[.])|WWW[.])[-a-zA-Z0-9+&@#\\/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#\\/%=~_|])");
            StringBuffer buffer = new StringBuffer();

            Matcher matcher = URLPattern.matcher(messageText);
            while(matcher.find()){
                matcher.appendReplacement(buffer, "<a href=" + "'" + "com.tibco.tibbr.android://tibbr/url/" + matcher.group() + "'" + ">" + matcher.group() + "</a>");
            }
            matcher.appendTail(buffer);

            // Set text into a text view
            if(messageView != null) {

                messageView.setText(Html.fromHtml(buffer.toString(), null, new ListItemTagHandler()));

                messageView.setMovementMethod(LinkMovementMethod.getInstance());
                removeUrlUnderlines(messageView);
            }
        }
		
		actionModeCallback = new ActionMode.Callback() {

	        @Override
	        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

	            MenuInflater mi = mode.getMenuInflater();
	            mode.setTitle(context.getResources().getString(R.string.text_selection_title));
	            mi.inflate(R.menu.activity_main, menu);
	            return true;
	        }

	        @Override
	        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
	        	
	            return false;
	        }

	        @Override
	        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
	        	
	        	boolean result = true;
	        	boolean isActionFinished = false;
	            switch (item.getItemId()) {
	                case R.id.menu_copy:
	                	// Copy the selected text to the clipboard
	                	android.content.ClipboardManager manager = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
	                    manager.setText(messageView.getText());
	                    isActionFinished = true;
	                    break;
	                default:
	                	result = false;
	                    break;
	            }
	            
	            if (isActionFinished) {
	            	
	            	mode.finish(); // Action picked, so close the CAB
	            }
	            
	            return result;
	        }

	        @Override
	        public void onDestroyActionMode(ActionMode mode) {
	        	
	        }
	    };
	    
	    messageView.setOnLongClickListener(new View.OnLongClickListener() {

	        @Override
	        public boolean onLongClick(View view) {
	            messageView = (TextView) view;
	            startActionMode(actionModeCallback);
	            return false;
	        }
	    });
		
	}
	

    /**
     * Order matters here: the overlay must be the content view before any findViewById call, and
     * messageId and mentionsEnabled must be set before loadMessage sends the request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Kept for the handler, the dialogs and the action mode callbacks, which need a Context
        // from inside anonymous classes.
        context = this; 
        
        // Create gestures 
        gestureOverlay = new GestureOverlayView(this);
        View inflate = getLayoutInflater().inflate(R.layout.openlongpost, null);
        gestureOverlay.addView(inflate);
        // Transparent gesture colours keep swipe strokes from being drawn over the message.
        gestureOverlay.setGestureColor(Color.TRANSPARENT);
        gestureOverlay.setUncertainGestureColor(Color.TRANSPARENT);
        gestureOverlay.addOnGesturePerformedListener(this);
        gestureLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);
        // finish() does not return, so if the gesture library fails to load the rest of onCreate
        // still runs before the activity closes.
        if(!gestureLibrary.load()){
            finish();
        }
        // findViewById searches the content view, so the lookups below work only after this call.
        setContentView(gestureOverlay);
        
        // The loading view stays visible until the handler receives code 0.
        loadingLayout = (RelativeLayout) findViewById(R.id.wallLoading);
        loadingLayout.setVisibility(View.VISIBLE);
        
        sessionUtils = new TibbrUtils(this);
        
        // Cancel the view, then go to previous
        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        // Without URI data the id stays 0 and mentions stay off, but the request is still sent.
        if(getIntent().getData() != null)
        {
        	String s = getIntent().getData().toString();
        	// A URI ending in messageDetail/42/true yields messageId 42 with mentions on.
        	if (s.contains("/messageDetail/")) {
        		
        		// Takes the text between the first l/ anywhere in the URI and the next slash, so
        		// an earlier l/ in the URI would shift the extracted id.
        		int indexOfUrlEnd = s.indexOf("l/");
        		s = s.substring(indexOfUrlEnd + 2, s.indexOf("/", indexOfUrlEnd + 2));
        		if (getIntent().getData().toString().contains("true")) {
        			mentionsEnabled = true;
        		}
        		else {
        			mentionsEnabled = false;
        		}
        		// Throws NumberFormatException if the extracted segment is not a plain integer.
        		messageId = Integer.parseInt(s);
        		
        	}
        }
        
        // Message content view
        messageView = (TextView) findViewById(R.id.messageDetailTextView);
        
        // Load the message
        loadMessage(false);
        
        // Listen for an ACTION_LOGOUT event so we can close this activity. 
        // Responsible for closing this Activity and View Controller so that memory is reclaimed
        // when a user logs out of the application. 
        IntentFilter filter = new IntentFilter();
        // Only senders holding AppConstants.APP_BROADCAST_PERMISSION can deliver this action to
        // the receiver registered below.
        filter.addAction("com.tibco.tibbr.android.LOGOUTACTION");
        // Must stay paired with unregisterReceiver in onDestroy, or the registered receiver stays
        // attached after the activity is destroyed.
        registerReceiver(logoutReceiver, filter, AppConstants.APP_BROADCAST_PERMISSION, null);
    }

    /**
     * Any matching broadcast finishes this activity, whatever state the request or dialogs are in.
     */
    private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Close this activity
            UIOpenLongPost.this.finish();

        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the receiver registered in onCreate.
        unregisterReceiver(this.logoutReceiver);
    }

    @Override
    public void onGesturePerformed(GestureOverlayView view, Gesture gesture) {
        // Each prediction has a score; a higher score means a closer match to a named stored
        // gesture.
        ArrayList<Prediction> predictions = gestureLibrary.recognize(gesture);
        for(Prediction p : predictions){
            // Only a prediction named swipe, in any letter case, scoring above 1.0 closes the
            // activity; weaker or other predictions are ignored.
            if(p.score > 1.0){
                if(p.name.toString().equalsIgnoreCase("swipe")){
                    finish();
                }
            }
        }
    }
    /**
     * Only a non-null Exception whose message contains No peer certificate leads to the
     * certificate dialog; every other failure, including a null error, stores a generic error and
     * posts code 0.
     */
    @Override
	public void onRequestFailed(Object error, IURLRequest request) {

        // Check if we have a certificate exception
        if(error != null){
            Exception ex = (Exception)error;
            // A non-Exception error object would throw ClassCastException at the cast above before
            // this check is reached.
            if (ex != null && ex.getMessage() != null && ex.getMessage().contains("No peer certificate")) {
                handler.sendEmptyMessage(certificateErrorCode);
            } else {
                // Our normal failure code
                String strMessage = this.getString(R.string.error_message_error_text);
                StatusInfo info = new StatusInfo();
                info.message = strMessage;
                // longPost is not set on this path, so when it is still null the handler shows
                // this message as a toast.
                errorInfo = info;
                
                // Show Error
                handler.sendEmptyMessage(0);
            }
        }
        else{
            // Our normal failure code
            String strMessage = this.getString(R.string.error_message_error_text);
            StatusInfo info = new StatusInfo();
            info.message = strMessage;
            errorInfo = info;

            // Show Error
            handler.sendEmptyMessage(0);
        }
	}

	@Override
	public void onRequestFinished(IURLRequest request) {
		// response.getBody() must be a JSONObject or null, or the cast below throws.
		IResponse response = request.getResponse();
		JSONObject jsonMessage = (JSONObject)response.getBody();
		
		// Retrieve and parse JSON data
    	if(response.getStatusCode() == 200 || response.getStatusCode() == 201){
    		
    		// A 200 or 201 response with a JSON body is parsed into a Message2 and stored for the
    		// handler to render.
    		if(jsonMessage != null){
    			Message2 longPost = new Message2(jsonMessage, context);
    			this.longPost = longPost;
    		}
    		else {
    			// If neither error key is read, errorMessage stays null and the toast shows no
    			// server text.
    			String errorMessage = null;
    			try {
    				if(jsonMessage != null && jsonMessage.isNull("error") == false){
    					errorMessage = jsonMessage.getString("error");
    					sessionUtils.sendDebugReport(errorMessage);
    				}
    				else if(jsonMessage != null && jsonMessage.isNull("errors") == false){
    					JSONObject errorsObject = jsonMessage.getJSONObject("errors");
    					errorMessage = errorsObject.getString("error");
    					sessionUtils.sendDebugReport(errorMessage);
    				}
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
    			
    			// Stores the HTTP status code with the message; the handler reads only the
    			// message.
    			StatusInfo info = new StatusInfo();
        		info.statusCode = response.getStatusCode();
        		info.message = errorMessage;
    			// Create error info
    			errorInfo = info;
    		}
    	}
		
    	// Posted on every path, even for status codes other than 200 or 201 that set neither
    	// longPost nor errorInfo, so the loading view always hides.
    	handler.sendEmptyMessage(0);
	}
	

}
