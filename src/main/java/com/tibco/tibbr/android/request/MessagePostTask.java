/*
 * Sends a new or edited message to the server on a background thread and then updates whichever
 * screen started it. Callers set the public fields (httpMethod, delegate, editMode, messageModel,
 * useCache), optionally attach files through setRequestData, and execute with a URL and a
 * parameter list. onPreExecute cancels the task when no network is active, and doInBackground
 * builds a UrlRequest that reports back through onRequestFinished or onRequestFailed. Those
 * callbacks either parse the returned message into currentMessage or record errorInfo.
 * onPostExecute reads that state: an error only shows a toast, while a success is dispatched on
 * the concrete screen type of the context.
 */
package com.tibco.tibbr.android.request;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.raweng.async.AsyncTaskBase;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters.MessageDataSource;
import com.tibco.tibbr.android.apps.event.EventDetailActivity;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.controllers.EmbeddedMessageScreen;
import com.tibco.tibbr.android.controllers.MainActivity;
import com.tibco.tibbr.android.controllers.UIGroupScreen;
import com.tibco.tibbr.android.controllers.UIMessageEditPost;
import com.tibco.tibbr.android.controllers.UIMessagePost;
import com.tibco.tibbr.android.controllers.UIQueryMessageDetailScreen;
import com.tibco.tibbr.android.controllers.UIQueryMessagePost;
import com.tibco.tibbr.android.controllers.UIReplyScreen;
import com.tibco.tibbr.android.controllers.UISharePostingScreen;
import com.tibco.tibbr.android.controllers.UISubjectWallScreen;
import com.tibco.tibbr.android.controllers.UIUserWallScreenPager;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.request2.MessagePostRequest;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.StatusInfo;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.http.ResponseParser;
import com.tibco.tibbr.http.UrlRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
*
* MessagePostTask posts new or edited messages and updates
* the calling screen with the result.
*
*/

public class MessagePostTask extends AsyncTaskBase<Object, Integer, Object> implements IRequestModel{
	/**
	 * Static, so it is shared by every task; each branch that writes it clears it first and then
	 * puts one message, leaving exactly one entry.
	 */
	public static HashMap messageCache = new HashMap();
	private String url;
	private List<NameValuePair> params;
	private final Context context;
	/**
	 * Receives the failure and success callbacks; onRequestFinished and onPreExecute call it
	 * without a null check, so it must be set before execute.
	 */
	public IRequestDelegate delegate;
	private TibbrUtils errorReporter;
	/**
	 * Only used on the wall screens, to relabel the list's see-more button after the new post is
	 * inserted.
	 */
	private IListDelegate listDelegate;
	private int index;
	private Message2 currentMessage;
	private MessageDataSource adapter;
	/**
	 * Working reference to the parent message's replies list, which holds at most the two latest
	 * replies.
	 */
	private ArrayList<Message2> recentReplies;
	/**
	 * File field name and file descriptions; the files are attached only when the key is non-null
	 * and the map has at least one entry.
	 */
	private String dataKey;
	private HashMap<Integer, HashMap<String, String>> dataMap;
	/**
	 * Null means the request succeeded; onPostExecute stops at the error branch whenever this is
	 * set.
	 */
	private StatusInfo errorInfo = null;
	/**
	 * HTTP verb for the request; when left null, doInBackground falls back to POST.
	 */
	public String httpMethod;
	/**
	 * Only read for UIQueryMessagePost, where true makes the result replace messageModel instead
	 * of being added as a new post.
	 */
	public boolean editMode = false;
	public Message2 messageModel;
	/**
	 * Becomes the request's keepAlive flag, but only while SSL certificate validation is enabled;
	 * otherwise keepAlive is forced to true.
	 */
	public boolean useCache;

	/**
	 * The context's runtime type later decides how onPostExecute updates the UI, so it must be the
	 * screen that started the post.
	 */
	public MessagePostTask(Context context,MessageDataSource adapter,IListDelegate listDelegate){
		this.context = context;
		this.adapter = adapter;
		this.errorReporter = new TibbrUtils(this.context);
		this.listDelegate = listDelegate;
	}	

	@Override
	protected final Object doInBackground(Object... params) {
		try{
			// Starts with no error recorded, so onPostExecute reads only the outcome of this
			// request.
			errorInfo = null;
			// Expects params[0] to be the URL string and params[1] a List of NameValuePair; other
			// types make the casts throw, which the outer catch only logs.
			url = (String)params[0];
			this.params = (List<NameValuePair>) params[1];
			ResponseParser response = new ResponseParser();
			// Passing this as the model routes the request's outcome to onRequestFinished or
			// onRequestFailed below.
			UrlRequest req = new UrlRequest(url, this, this.context);
			if(AppSettings.isValidateSslCert()){
				req.keepAlive = useCache;
			}
			else{
				req.keepAlive = true;
			}
			try {
				req.resultText = httpMethod;
				req.headers = TibbrUtils.getDefaultHeaders();				
				if (httpMethod != null)
					req.method = httpMethod;

				else
					req.method = "POST";

				req.params = this.params;
				req.response = response;
				req.cacheable = false;

				//Sets data 
				if(dataKey!=null && dataMap!=null && dataMap.size()>0){
					// Sent only when both the key and a non-empty map were given through
					// setRequestData.
					req.addFiles(dataKey, dataMap);
				}			
				req.execute();

			} catch (Exception e) {
				Logger.getLogger(MessagePostTask.class.getName()).log(Level.SEVERE, null, e);
				// Keeps an error that a callback may already have recorded and only fills in a
				// generic one with status -1.
				if (errorInfo == null) {
					StatusInfo failInfo = new StatusInfo();
					failInfo.statusCode = -1;
					failInfo.message = e.getLocalizedMessage();
					errorInfo = failInfo;
				}
			}

		}
		catch(Exception e){
			Logger.getLogger(MessagePostTask.class.getName()).log(Level.SEVERE, null, e);
		}
		return null;
	}

	/**
	 * When there is no active network, shows a toast, reports the failure to the delegate with an
	 * empty message and cancels, so doInBackground does not make the request.
	 */
	@Override
	protected final void onPreExecute() {
		ConnectivityManager mConnectivityManager = (ConnectivityManager) this.context.getSystemService(this.context.CONNECTIVITY_SERVICE);
		NetworkInfo mLocalNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		if (mLocalNetworkInfo == null) {
			Toast.makeText(this.context, this.context.getString(R.string.no_internet_connection_error_text), Toast.LENGTH_SHORT).show();
			delegate.onRequestFailed("", null);
			cancel(true);
		}
	}

	//Sets the index to adapter
	@Override
	public final void setStatus(int mindex){
		index = mindex;
	}

	//This updates after finished doInBackground    			
	@Override
	protected final void onPostExecute(Object result) {
		// Any recorded error ends the update here; a message containing the text "No peer
		// certificate" is not shown, and an error with a null message is not shown either.
		if (errorInfo != null) {
			if (errorInfo.message != null){
				if (!errorInfo.message.contains("No peer certificate"))
					Toast.makeText(context, errorInfo.message, Toast.LENGTH_SHORT).show();
			}				
			return;
		}

		// Reply thread: appends the reply, scrolls to the end, bumps both counters and updates the
		// parent's recent replies preview.
		if(context instanceof UIReplyScreen){
			this.adapter.add(this.currentMessage);
			((UIReplyScreen) this.context).replyCount++;
			((UIReplyScreen) this.context).getListView().setSelection(this.adapter.getCount());
			recentReplies=((UIReplyScreen) this.context).message.replies;
			((UIReplyScreen) this.context).message.repliesCount++;

			// The count was already incremented, so it includes this reply; for example, going
			// from 1 to 2 replies with a preview of [a] gives [a, b].
			if((((UIReplyScreen) this.context).message.repliesCount<=2) && (recentReplies.size()<2))
				recentReplies.add(currentMessage);

			// Past two replies, the oldest preview entry is dropped first, so going from 2 to 3
			// with [a, b] gives [b, c] and the preview stays at two.
			if((((UIReplyScreen) this.context).message.repliesCount>2) && (recentReplies.size()<=2)){
				if (!recentReplies.isEmpty()) {
					recentReplies.remove(0);
				}
				recentReplies.add(currentMessage);
			}

			((UIReplyScreen) this.context).message.replies = recentReplies;
			// Tells listeners the parent's new reply count under the "replycount" extra.
			Intent mintent = new Intent();
			mintent.putExtra("replycount", ((UIReplyScreen) this.context).message.repliesCount);
			mintent.setAction("com.tibco.tibbr.android.controllers.natives.4.notifyReplyCount");
			this.context.sendBroadcast(mintent);

			// A filter type of -1 makes the new message's sort id and id the stored last-seen
			// position.
			if(this.adapter.filterType == -1){
				AppSettings.setMywallId(currentMessage.sortId);
				AppSettings.setMessageId(currentMessage.id);
			}
		}else if(context instanceof UIQueryMessageDetailScreen){
			// A question detail screen caches the new message, then handles it as a reply or as an
			// answer depending on the static current page.
			messageCache.clear();
			messageCache.put(currentMessage.id, currentMessage);
			this.adapter.add(this.currentMessage);

			// Page 0 is the question tab and uses the same two-entry preview logic as the reply
			// screen.
			if(UIQueryMessageDetailScreen.currentPage == 0){
				((UIQueryMessageDetailScreen) this.context).questionFragment.replyCount++;
				((UIQueryMessageDetailScreen) this.context).questionFragment.getListView().setSelection(this.adapter.getCount());
				recentReplies=((UIQueryMessageDetailScreen) this.context).questionFragment.message.replies;
				((UIQueryMessageDetailScreen) this.context).questionFragment.message.repliesCount++;

				if((((UIQueryMessageDetailScreen) this.context).questionFragment.message.repliesCount<=2) && (recentReplies.size()<2))
					recentReplies.add(currentMessage);

				if((((UIQueryMessageDetailScreen) this.context).questionFragment.message.repliesCount>2) && (recentReplies.size()<=2)){
					if (!recentReplies.isEmpty()) {
						recentReplies.remove(0);
					}
					recentReplies.add(currentMessage);
				}

				((UIQueryMessageDetailScreen) this.context).questionFragment.message.replies = recentReplies;
				Intent mintent = new Intent();
				mintent.putExtra("replycount", ((UIQueryMessageDetailScreen) this.context).questionFragment.message.repliesCount);
				mintent.setAction("com.tibco.tibbr.android.controllers.natives.4.notifyReplyCount");
				this.context.sendBroadcast(mintent);

				if(this.adapter.filterType == -1){
					AppSettings.setMywallId(currentMessage.sortId);
					AppSettings.setMessageId(currentMessage.id);
				}
			}else if(UIQueryMessageDetailScreen.currentPage == 1){
				((UIQueryMessageDetailScreen) this.context).answerFragment.answerCount++;
				((UIQueryMessageDetailScreen) this.context).questionFragment.message.query.answersCount++;
				((UIQueryMessageDetailScreen) this.context).questionFragment.message.query.answers.add(this.currentMessage);
				// Page 1 is the answer tab: after the answer counters and the answers list are
				// updated, the new answer count is broadcast under "answercount".
				Intent mintent = new Intent();
				mintent.putExtra("answercount",((UIQueryMessageDetailScreen) context).questionFragment.message.query.answersCount);			
				mintent.setAction("NOTIFANSWERCOUNT");
				this.context.sendBroadcast(mintent);
			}
		}else if(this.context instanceof EventDetailActivity){
			// Event detail screens get the same reply handling as the reply screen.
			this.adapter.add(this.currentMessage);
			((EventDetailActivity) this.context).replyCount++;
			((EventDetailActivity) this.context).getListView().setSelection(this.adapter.getCount());
			recentReplies=((EventDetailActivity) this.context).message.replies;
			((EventDetailActivity) this.context).message.repliesCount++;

			if((((EventDetailActivity) this.context).message.repliesCount<=2) && (recentReplies.size()<2))
				recentReplies.add(currentMessage);

			if((((EventDetailActivity) this.context).message.repliesCount>2) && (recentReplies.size()<=2)){
				if (!recentReplies.isEmpty()) {
					recentReplies.remove(0);
				}
				recentReplies.add(currentMessage);
			}

			((EventDetailActivity) this.context).message.replies = recentReplies;
			Intent mintent = new Intent();
			mintent.putExtra("replycount", ((EventDetailActivity) this.context).message.repliesCount);
			mintent.setAction("com.tibco.tibbr.android.controllers.natives.4.notifyReplyCount");
			this.context.sendBroadcast(mintent);

			if(this.adapter.filterType == -1){
				AppSettings.setMywallId(currentMessage.sortId);
				AppSettings.setMessageId(currentMessage.id);
			}
		}else if((this.context instanceof MainActivity) || (this.context instanceof UIUserWallScreenPager) || (this.context instanceof UISubjectWallScreen) || (this.context instanceof UIGroupScreen)){         	
			if(this.adapter.filterType == -1){
				AppSettings.setMywallId(currentMessage.sortId);
				AppSettings.setMessageId(currentMessage.id);
			}

			this.adapter.insertItem(currentMessage,0);
			this.adapter.lastSortId = this.adapter.lastSortId;
			// Relabels the see-more button with the no-more-messages text after the insert.
			listDelegate.getSeeMoreButton().setText(R.string.no_more_messages_text);
			if(context instanceof UIUserWallScreenPager){

			}else if(context instanceof UISubjectWallScreen){

			}         	         		
		}
		else if(this.context instanceof UISharePostingScreen)
			((UISharePostingScreen) this.context).cancel();

		else if(this.context instanceof UIMessagePost){
			// A plain new post goes back to listeners as a whole Message2 under "messageModel".
			Intent mintent = new Intent();
			mintent.putExtra("messageModel",currentMessage);
			mintent.setAction("com.tibco.tibbr.android.addPostMessageModel");
			this.context.sendBroadcast(mintent);
		}else if(this.context instanceof UIQueryMessagePost){
			// An edited question is broadcast together with the id of the model it replaces, so
			// receivers can swap the old entry for the new one.
			if(editMode){
				messageCache.clear();
				// Caches the pre-edit model under its own id, not the server's response.
				messageCache.put(messageModel.id, messageModel);
				Intent mintent = new Intent();
				mintent.putExtra("messageModel", currentMessage);
				mintent.putExtra("oldMessageModelId",messageModel.id);
				mintent.setAction("com.tibco.tibbr.android.controllers.UIMyWallMessagesScreen.CTQ");
				this.context.sendBroadcast(mintent);
			}else{
				Intent mintent = new Intent();
				mintent.putExtra("messageModel",currentMessage);
				mintent.setAction("com.tibco.tibbr.android.addPostMessageModel");
				this.context.sendBroadcast(mintent);
			}
		}else if(this.context instanceof UIMessageEditPost){
			// An edited message only refreshes the cache; no broadcast is sent.
			messageCache.clear();
			messageCache.put(currentMessage.id, currentMessage);
		}else if(this.context instanceof EmbeddedMessageScreen){
			((EmbeddedMessageScreen) this.context).finish();
			// The embedded screen is finished first, then the message is stored in both caches and
			// only its id is broadcast, so receivers must look the post up by that id.
			messageCache.clear();		
			messageCache.put(currentMessage.id, currentMessage);
			// On a tablet, whose lists open a question in the phone screens, the lists look the post up there.
			MessagePostRequest.sharedData.put(currentMessage.id, currentMessage);
			Intent mintent = new Intent();
			mintent.putExtra("messageId",currentMessage.id);
			mintent.setAction("com.tibco.tibbr.android.sharePostMessageModel");
			this.context.sendBroadcast(mintent);
		}
	}

	/**
	 * Must be called before execute, because doInBackground reads both values when it builds the
	 * request.
	 */
	public final void setRequestData(String data, HashMap<Integer, HashMap<String, String>> dataStr) {
		this.dataKey = data;
		this.dataMap = dataStr;
	}


	/**
	 * The failure object must be an Exception, since its localized message is read through a cast;
	 * the error is recorded with status -1, forwarded to the delegate and sent as a debug report.
	 */
	@Override
	public void onRequestFailed(Object object, IURLRequest request) {
		StatusInfo errorInfo = new StatusInfo();
		errorInfo.statusCode = -1;
		errorInfo.message = ((Exception) object).getLocalizedMessage();
		this.errorInfo = errorInfo;

		if (delegate != null)
			delegate.onRequestFailed(object, request);
		this.errorReporter.sendDebugReport(object.toString());			    		  	         		        	 	     
	}


	/**
	 * Only status 200 or 201 with a JSON body counts as success and sets currentMessage; every
	 * other outcome leaves errorInfo set, so onPostExecute shows at most a toast.
	 */
	@Override
	public void onRequestFinished(IURLRequest request) {

		// A null JSON body is recorded as an error with no message.
		IResponse theFbResonse = request.getResponse();
		JSONObject jsonResponse = (JSONObject)theFbResonse.getBody();
		if(jsonResponse != null) {					
			if (theFbResonse.getStatusCode() == 200 || theFbResonse.getStatusCode() == 201) {
				this.currentMessage = new Message2(jsonResponse, context);
				this.delegate.onRequestFinished(request);
			} else {
				// The error text is taken from a top-level "error" key, or else from "error"
				// inside an "errors" object; with neither key it stays null.
				String errorMessage = null;

				try {

					if (!jsonResponse.isNull("error")) {
						errorMessage = jsonResponse.getString("error");
						System.out.println("------errorMessage|"+ errorMessage);

						if (delegate != null)
							delegate.onRequestFailed(new Exception(errorMessage), request);

						errorReporter.sendDebugReport(errorMessage);
					} else if (!jsonResponse.isNull("errors")) {
						// For example, a 422 reply with errors.error set to "x" ends as an error
						// with status 422 and message "x".
						JSONObject errObj = jsonResponse.getJSONObject("errors");
						errorMessage = errObj.getString("error");

						if (delegate != null)
							delegate.onRequestFailed(new Exception(errorMessage), request);

						errorReporter.sendDebugReport(errorMessage);
					}

				} catch (Exception e) {
					errorReporter.sendDebugReport(e.toString());
					e.printStackTrace();
				}
				// Recorded even when no error text was found or the parsing threw, so a failed
				// status still stops onPostExecute.
				StatusInfo statusInfo = new StatusInfo();
				statusInfo.statusCode = theFbResonse.getStatusCode();
				statusInfo.message = errorMessage;	    				    		
				errorInfo = statusInfo;
			}
		} else {
			StatusInfo statusInfo = new StatusInfo();
			statusInfo.statusCode = theFbResonse.getStatusCode();
			errorInfo = statusInfo;
		}
	}
}
