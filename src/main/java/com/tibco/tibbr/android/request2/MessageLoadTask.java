/*
 * Loads one message with its replies and shows the result on a UITabletImagePreview screen and,
 * when given, a list delegate's views. execute takes a URL and a request type; the GET issued in
 * doInBackground calls back onRequestFinished or onRequestFailed. Those callbacks parse the JSON
 * body into a single Message2 in messages or record a StatusInfo in errorInfo, and forward the
 * outcome to the delegates. onPostExecute then reads those two fields: an error produces a toast
 * and the list's error view, and for TIBBR_MESSAGE_DETAILS a success replaces the data source's
 * items with the message's replies.
 */
package com.tibco.tibbr.android.request2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dafruits.android.library.widgets.ExtendedListView;
import com.raweng.async.AsyncTaskBase;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.IMessageDataSource;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.controllers.UIQueryMessageDetailScreen;
import com.tibco.tibbr.android.controllers.UIReplyScreen;
import com.tibco.tibbr.android.controllers.tablet.UITabletImagePreview;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.StatusInfo;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.http.ResponseParser;
import com.tibco.tibbr.http.UrlRequest;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MessageLoadTask extends AsyncTaskBase<Object, Integer, Object> implements IRequestModel {
	
	
	private Context context;
	
	private TibbrUtils errorReporter;
	
	private IMessageDataSource dataSource;
	
	public IRequestDelegate delegate;
	
	final MessageLoadTask self;
	
	private StatusInfo errorInfo = null;
	
	private ArrayList<Message2> messages;
	
	private String requestUrl = null;
	
	private String requestType = null;
	
	private UrlRequest request;
	
	private String userId;
	
	private int selectedIndex = -1;
	
	private String title = "";
	
	/**
	 * subtitle and visible are applied to the see-more button after a success; with these defaults
	 * its text is empty and it is not clickable.
	 */
	private String subtitle = "";
	
	private boolean visible = false;
	
	private String textColor = "#313131";
	
	/**
	 * Copied from listDelegate.isRefreshing() at construction; when true, the data source is
	 * cleared after the load and the pull-to-refresh list is told the refresh completed, otherwise
	 * the footer switcher steps back.
	 */
	private boolean hasMore = false;
	
	public boolean cacheEnabled;
	
	private String pageSize = "0";
	
	private int scrollOffset = 0;

	private int progress;
	
	private IListDelegate listDelegate;
	
	public IRequestDelegate requestDelegate;

	public MessageLoadTask(Context context, IMessageDataSource dataSource, IListDelegate listDelegate, IRequestDelegate requestDelegate) {
		this.context = context;
		this.dataSource = dataSource;
		this.self = this;
		
		errorReporter = new TibbrUtils(this.context);
		
		this.listDelegate = listDelegate;
		this.requestDelegate = requestDelegate;
		
		if(this.listDelegate != null) {
			hasMore = listDelegate.isRefreshing();
		}
				
		// The context must be a UITabletImagePreview; its progress container stays visible until
		// onPreExecute cancels or onPostExecute runs.
		if(((UITabletImagePreview)this.context).progressBarContainer != null) {
			((UITabletImagePreview)this.context).progressBarContainer.setVisibility(View.VISIBLE);
		}
		
	}

	@Override
	protected final Object doInBackground(Object... data) {
		
        try {
            errorInfo = null;
            requestUrl = (String) data[0];
            // Compared against "TIBBR_MESSAGE_DETAILS" in onPostExecute, so data[1] must not be
            // null.
            requestType = (String) data[1];
            
            ResponseParser dataParser = new ResponseParser();
            
            request = new UrlRequest(requestUrl, this, context);
            
            if(AppSettings.isValidateSslCert()){    
                request.keepAlive = cacheEnabled;
            } else {
                request.keepAlive = true;
            }

            try {
            	
                request.resultText = userId;
                request.headers = TibbrUtils.getDefaultHeaders();
                request.method = "GET";
                request.response = dataParser;
                request.cacheable = false;
            	// Submits the request.
                
            	request.execute();
                
            } catch (Exception ex) {
               Logger.getLogger(MessageLoadTask.class.getName()).log(Level.SEVERE, null, ex);
               // The exception's string form becomes the toast text shown in onPostExecute.
               errorInfo = buildErrorInfo(String.valueOf(ex));
            }
        } catch (Exception e) {
            Logger.getLogger(MessageLoadTask.class.getName()).log(Level.SEVERE, null, e);
            errorInfo = buildErrorInfo(String.valueOf(e));
        }
        return null;
    }

	@Override
	protected final void onPreExecute() {
		
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
		
		// Without a network connection the load is cancelled before it starts.
		if(info == null) {
			
			// The load is cancelled, so the progress container shown by the constructor is hidden
			// here directly.
			cancel(true);
			
			if(((UITabletImagePreview)context).progressBarContainer != null) {
				((UITabletImagePreview)context).progressBarContainer.setVisibility(View.GONE);
			}
		
			if(context instanceof UIReplyScreen || context instanceof UIQueryMessageDetailScreen) {
				
				View showAllCommentContainer = ((UIReplyScreen) context).showAllCommentContainer;
				
				((UIReplyScreen) context).listView.removeHeaderView(showAllCommentContainer);
			}
		}
	}

	private StatusInfo buildErrorInfo(String message) {
		StatusInfo statusInfo = new StatusInfo();
		statusInfo.message = message;
		return statusInfo;
	}

	@Override
	public final void setStatus(int percent) {
		progress = percent;
	}

	@Override
	protected final void onPostExecute(Object result) {
		
		// The clear happens before the error check, so a failed refresh also leaves the data
		// source empty.
		if(hasMore) {
			dataSource.clearItems();
		}
		
		if(((UITabletImagePreview)context).progressBarContainer != null) {
			((UITabletImagePreview)context).progressBarContainer.setVisibility(View.GONE);
		}
		
		if (errorInfo != null) {
			if (errorInfo.message != null) {
				
				// Messages containing "No peer certificate" are neither toasted nor allowed to
				// replace the list with the error view.
				if(!errorInfo.message.contains("No peer certificate")) {
					Toast.makeText(context, errorInfo.message, Toast.LENGTH_SHORT).show();
				}
				
				// A message-details load only gets the toast; other types also update the list
				// views.
				if (!requestType.equals("TIBBR_MESSAGE_DETAILS")) {
					
					if(listDelegate != null) {
						
						if(errorInfo != null && !errorInfo.message.contains("No peer certificate")) {
							
							listDelegate.getListView().setVisibility(View.GONE);
							
							TextView customMessageTextView = (TextView)listDelegate.getCustomMessageContainer().findViewById(R.id.customMessageTextView);
							customMessageTextView.setText(context.getResources().getString(R.string.error_message_error_text));
							
							listDelegate.getCustomMessageContainer().setVisibility(View.VISIBLE);
						}

		               if(hasMore) {
		            	  ((ExtendedListView)listDelegate.getListView()).onRefreshComplete();
		               } else {
		            	 listDelegate.getFooterSwitcher().showPrevious();
		               }
		                			               
		               listDelegate.getSeeMoreButton().setClickable(true);
					}
					
				} 
			}
		} else {
			if(requestType.equals("TIBBR_MESSAGE_DETAILS")) {
				// A successful parse leaves exactly one Message2 here; its replies fill the data
				// source and set the total count, so three replies give a count of 3 and hide the
				// no-comments view.
				if (messages != null && messages.size() > 0) {
					Message2 message2 = messages.get(0);
					ArrayList<Message2> messageList = message2.replies;
					new ArrayList<Message2>();
					dataSource.clearItems();
					dataSource.addItems(messageList);
					dataSource.setExtraMessages(messageList);
					dataSource.setTotalCount(messageList.size());
					if(messageList.size() > 0){
						((UITabletImagePreview) context).noCommentsContainer.setVisibility(View.GONE);
					} else {
						((UITabletImagePreview) context).noCommentsContainer.setVisibility(View.VISIBLE);
					}
				}
			}
			
			// A success hides the error view and shows the list again, undoing what an earlier
			// failed load displayed.
			if(listDelegate != null) {
				listDelegate.getCustomMessageContainer().setVisibility(View.GONE);
				
				listDelegate.getListView().setVisibility(View.VISIBLE);
				
				if(hasMore) {
					((ExtendedListView)listDelegate.getListView()).onRefreshComplete();
	            } else {
	            	listDelegate.getFooterSwitcher().showPrevious();
	            }
				
				listDelegate.getSeeMoreButton().setText(subtitle);
				listDelegate.getSeeMoreButton().setClickable(visible);
			}
		}
	}
	
	@Override
	public void onRequestFailed(Object error, IURLRequest urlRequest) {
		// Non-exception errors, or exceptions without a localized message, fall back to
		// String.valueOf, so errorInfo.message is non-null and onPostExecute reaches the toast.
		String errorText = (error instanceof Exception) ? ((Exception) error).getLocalizedMessage() : null;
		errorInfo = buildErrorInfo(errorText != null ? errorText : String.valueOf(error));
		if(delegate != null) {
			delegate.onRequestFailed(error, urlRequest);
		} 
		if(requestDelegate != null) {
			requestDelegate.onRequestFailed(error, urlRequest);
		}
		
		errorReporter.sendDebugReport(error.toString());
	}


	@Override
	public void onRequestFinished(IURLRequest urlRequest) {
		final IResponse response = urlRequest.getResponse();

		// A null body leaves messages and errorInfo unchanged, so onPostExecute takes the success
		// branch without replacing any items.
		final JSONObject jsonObj = (JSONObject) response.getBody();

		if (jsonObj != null) {

			if (response.getStatusCode() == 200 || response.getStatusCode() == 201 ) {

				try {
					ArrayList<Message2> messageList = new ArrayList<Message2>();
					messageList.add(new Message2(jsonObj, context));
					messages = messageList;

				} catch (Exception e) {
					// A parse failure sets errorInfo so onPostExecute shows an error, yet
					// delegate.onRequestFinished is still called below.
					e.printStackTrace();
					errorInfo = buildErrorInfo(String.valueOf(e));
				}
				
				if(delegate != null) {
					delegate.onRequestFinished(urlRequest);
				} 

			} else {

				String errMessage = null;

				try {
					// The text comes from a top-level "error" string, else from "error" inside an
					// "errors" object; with neither, errMessage stays null.
					if (!jsonObj.isNull("error")) {
						errMessage = jsonObj.getString("error");
						
						if(delegate != null) {
							delegate.onRequestFailed(new Exception(errMessage), urlRequest);
						}
						
						errorReporter.sendDebugReport(errMessage);
						
					} else if (!jsonObj.isNull("errors")) {
						JSONObject errMsgObj = jsonObj.getJSONObject("errors");
						errMessage = errMsgObj.getString("error");
						
						if(delegate != null) {
							delegate.onRequestFailed(new Exception(errMessage), urlRequest);
						}
						
						errorReporter.sendDebugReport(errMessage);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				// A null errMessage still sets errorInfo, which skips the success branch, but
				// onPostExecute shows no error UI because it needs a message.
				final StatusInfo statusInfo = new StatusInfo();
				statusInfo.statusCode = response.getStatusCode();
				statusInfo.message = errMessage;

				errorInfo = statusInfo;

			}
		}
	}

}
