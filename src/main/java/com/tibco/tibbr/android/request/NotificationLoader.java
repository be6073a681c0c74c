/*
 * Loads either the plain notification feed or a set of pending invitations and requests with a
 * GET, then fills a list adapter and drives the list, footer and see-more button from the result.
 * execute(url) runs onPreExecute, which checks connectivity and prepares the views. fetch then
 * builds a UrlRequest with this object as its IRequestModel and runs it. onRequestFinished and
 * onRequestFailed store their outcome in communityList, error and currentRequest. onPostExecute
 * reads only those fields, so it relies on the callbacks having run before it. A 401 on either
 * callback path is posted to handler, which logs the user out.
 */
package com.tibco.tibbr.android.request;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.raweng.async.AsyncTaskBase;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters.NotificationAdapter;
import com.tibco.tibbr.android.contracts.IDataSource;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.Retryable;
import com.tibco.tibbr.android.model.Notification2;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.StatusInfo;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.http.ResponseParser;
import com.tibco.tibbr.http.UrlRequest;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationLoader extends AsyncTaskBase implements
		IRequestModel {

	private IRequestDelegate delegate;
	private ArrayList<Notification2> communityList;
	private Context context;
	/**
	 * Cleared at the start of every fetch and set by either callback; when non-null, onPostExecute
	 * takes its error branch instead of adding items.
	 */
	private StatusInfo error = null;
	private TibbrUtils helper;
	public IRequestDelegate requestDelegate;
	public boolean showProgress;
	private IDataSource dataSource;
	private String url = null;
	Object lastException = null;
	/**
	 * Not reassigned in this class, so onPostExecute always passes -1 to setTotalCount.
	 */
	private int pageIndex = -1;
	/**
	 * title, detail, titleColor and clickable only shape the see-more button after a successful
	 * load; with these defaults the button ends up non-clickable.
	 */
	private String detail = "";
	private String title = "";
	private boolean clickable = false;
	private String titleColor = "#313131";
	String lastUrl = null;
	/**
	 * True when the list delegate reported a refresh at construction. In that mode the list and
	 * message views are hidden while loading; otherwise the footer switcher advances before the
	 * load and steps back after it.
	 */
	private boolean listMode = false;
	private Retryable completionListener;
	private IListDelegate listDelegate;
	private int statusCode;
	private String errorText = null;
	/**
	 * Handed to the request as its resultText.
	 */
	public String requestHeader = "";
	/**
	 * When set, the adapter is emptied at the start of onPostExecute on both the success and the
	 * error path.
	 */
	public boolean clearExisting = false;
	private final int unauthorizedCode = 401;
	/**
	 * Set only for notification-action requests; on success it is forwarded to the public
	 * requestDelegate.
	 */
	private IURLRequest currentRequest;
	
	
	// Logs the user out when the server answered with 401
	Handler handler = new Handler() {

        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only the 401 message is acted on; sendEmptyMessage from the request callbacks runs
            // this on the looper of the thread that constructed the loader.
            if (msg.what == unauthorizedCode) {
                TibbrUtils.logout(context);
            }
        }
    };
    
	
	/**
	 * The adapter passed here is also cast back to NotificationAdapter in parseNotifications.
	 * requestDelegate is stored as delegate and gets failures only, while successes go to the
	 * separate public requestDelegate field.
	 */
	public NotificationLoader(Context mContext, NotificationAdapter pDataSource,
			IListDelegate listDelegate, IRequestDelegate requestDelegate,
			Retryable completionListener) {
		this.context = mContext;
		helper = new TibbrUtils(context);
		this.dataSource = pDataSource;
		this.listDelegate = listDelegate;
		this.completionListener = completionListener;
		this.delegate = requestDelegate;
		if (this.listDelegate != null) {
			// Read once here, so a refresh that starts after construction does not change the
			// loader's mode.
			listMode = this.listDelegate.isRefreshing();
		}
	}

	// Adds the parsed entries to communityList; the returned list stays empty
	private ArrayList<Notification2> parseCommunities(JSONArray communityArr,
			String type) {
		ArrayList<Notification2> list = new ArrayList<Notification2>();
		try {
			for (int i = 0; i < communityArr.length(); i++) {

				JSONObject notf = communityArr.getJSONObject(i);
				// Each element must hold a "community" object; a JSONException ends the loop but
				// keeps the entries already added. communityList must already exist, which
				// onRequestFinished ensures before parsing.
				communityList.add(new Notification2(context, notf
						.getJSONObject("community"), type));

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Builds a fresh list from the "notifications" array. Every element is also cached, and the
	 * adapter's pageIndex ends up holding the id of the last element parsed.
	 */
	private ArrayList<Notification2> parseNotifications(JSONObject obj) {
		ArrayList<Notification2> notifications = new ArrayList<Notification2>();
		try {

			JSONArray array = obj.getJSONArray("notifications");
			for (int i = 0; i < array.length(); i++) {
				notifications
						.add(new Notification2(context, array.getJSONObject(i), null));
				// Cache names combine the adapter's current count with the element index; for
				// example, with 20 items already shown, the third element is stored as "page20_2".
				TibbrUtils.cacheResponse(array.getJSONObject(i),
						AppConstants.cacheDirectory + "/" + ".notification",
						"page" + dataSource.getItemCount() + "_" + i);
				((NotificationAdapter) dataSource).pageIndex = array
						.getJSONObject(i).getString("id");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return notifications;
	}

	// Adds the parsed entries to communityList; the returned list stays empty
	private ArrayList<Notification2> parseItems(JSONObject obj,
			String type) {
		ArrayList<Notification2> list = new ArrayList<Notification2>();
		try {
			// obj must hold an "items" array; each entry is tagged with the given type so the
			// adapter can tell the sources apart.
			JSONArray array = obj.getJSONArray("items");
			for (int i = 0; i < array.length(); i++) {
				communityList.add(new Notification2(context, array
						.getJSONObject(i), type));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	private Void fetch(Object... params) {
		try {

			this.error = null;
			// params[0] must be the URL string; anything else throws and is logged by the outer
			// catch, leaving the task to finish with no result.
			this.url = (String) params[0];


			ResponseParser parser = new ResponseParser();
			UrlRequest request = new UrlRequest(this.url, this, context);

			// With SSL validation on, keep-alive follows showProgress; with it off, keep-alive is
			// always forced on.
			if (AppSettings.isValidateSslCert()) {
				request.keepAlive = showProgress;
			} else {
				request.keepAlive = true;
			}

			try {

				request.resultText = requestHeader;
				request.headers = TibbrUtils.getDefaultHeaders();
				request.method = "GET";
				request.response = parser;
				// Marked non-cacheable, unlike the people-nearby request.
				request.cacheable = false;
				// The UrlRequest was given this object as its model, which is how
				// onRequestFinished and onRequestFailed receive the outcome.
				request.execute();

			} catch (Exception ex) {
				Logger.getLogger(NotificationLoader.class.getName()).log(
						Level.SEVERE, null, ex);
			}

		} catch (Exception ex) {
			Logger.getLogger(NotificationLoader.class.getName()).log(
					Level.SEVERE, null, ex);
		}

		// Always null; onPostExecute works from fields rather than from this return value.
		return null;
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		return fetch(params);
	}

	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
		ConnectivityManager conMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeInfo = conMgr.getActiveNetworkInfo();
		// With no active network, the task asks to cancel and none of the view preparation below
		// is done.
		if (activeInfo == null) {
			cancel(true);
		} else {
			if (listDelegate != null) {
				// Disabled while loading; the error branch re-enables it, and the success branch
				// sets it to the clickable field.
				listDelegate.getSeeMoreButton().setClickable(false);
				if (listMode) {
					if (this.dataSource.getItemCount() == 0) {
						listDelegate.getListView().setVisibility(View.GONE);
						listDelegate.getCustomMessageContainer().setVisibility(
								View.GONE);
					}
				} else {
					// Outside refresh mode, an empty adapter hides the footer, and the switcher
					// moves to its next child so the matching showPrevious in onPostExecute can
					// restore it.
					if (dataSource.getItemCount() == 0) {
						listDelegate.getFooterSwitcher().setVisibility(
								View.GONE);
					}
					listDelegate.getFooterSwitcher().showNext();
				}
			}
		}
	}

	@Override
	public final void setStatus(int statusCode) {
		// Stored so onPostExecute can give 500 and 503 responses a fixed service-unavailable
		// message instead of the raw error text.
		this.statusCode = statusCode;
	}

	@Override
	protected final void onPostExecute(Object result) {
		// Runs before the error check, so a failed load with clearExisting set leaves the list
		// empty.
		if(this.clearExisting){
			dataSource.clearItems();
		}
		if (error != null) {

			if (error.message != null) {

				if (statusCode == 500 || statusCode == 503) {
					String message = context.getResources().getString(
							R.string.tibbr_server_service_unavailable_error_message);

					Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
				} else {
					// Certificate failures are kept out of the toast; every other message is shown
					// as is.
					if(!error.message.contains("No peer certificate")){
						Toast.makeText(context, error.message, Toast.LENGTH_SHORT)
							.show();
						}
				}
				if (lastException != null) {
					// Network failures are recognised by substrings of the exception text; a match
					// hides the list and its empty view but shows the see-more button.
					if (lastException.toString().contains("Connection timed out")
							|| lastException.toString().contains(
									"Network unreachable")
							|| lastException.toString().contains(
									"The operation timed out")
							|| lastException.toString().contains(
									"UnknownHostException")) {
						listDelegate.getListView().getEmptyView().setVisibility(
								View.GONE);
						listDelegate.getListView().setVisibility(
								View.GONE);
						listDelegate.getSeeMoreButton().setVisibility(
								View.VISIBLE);
					}
					if (listDelegate != null) {
						if(!error.message.contains("No peer certificate")){
							// For any non-certificate error, the list is replaced by the generic
							// something-went-wrong message. The footer is stepped back and the
							// button re-enabled in every case.
							listDelegate.getListView().setVisibility(View.GONE);
							TextView tv = (TextView) listDelegate
									.getCustomMessageContainer().findViewById(
											R.id.customMessageTextView);
							tv.setText(context
									.getResources()
									.getString(
											R.string.something_went_wrong_error_text));
							listDelegate.getCustomMessageContainer().setVisibility(
									View.VISIBLE);
						}
						if (!listMode) {
							listDelegate.getFooterSwitcher().showPrevious();
						}
						listDelegate.getSeeMoreButton()
								.setClickable(true);
					}

				}
			}
		} else {
			// Items are added only when parsing produced at least one entry; an empty result still
			// runs the rest of the success path.
			if (communityList != null && communityList.size() > 0
					&& dataSource != null)
				dataSource.addItems(communityList);
			if (currentRequest != null) {
				requestDelegate.onRequestFinished(currentRequest);
			}
			if (dataSource != null) {
				dataSource.setTotalCount(pageIndex);
			}
			if (completionListener != null) {
				// The completion listener is called on success only.
				completionListener.onRetry();
			}
			if (listDelegate != null) {
				listDelegate.getCustomMessageContainer().setVisibility(View.GONE);
				listDelegate.getListView().setVisibility(
						View.VISIBLE);
				if (dataSource != null) {
					// The footer is shown only when the adapter has items after the merge; an
					// empty result keeps it in whatever state onPreExecute left it.
					if (dataSource.getItemCount() > 0) {
						listDelegate.getFooterSwitcher().setVisibility(
								View.VISIBLE);
					}
				}
				if (!listMode) {
					listDelegate.getFooterSwitcher().showPrevious();
				}

				if (listDelegate.getSeeMoreButton() != null) {
					Button bottomButton = listDelegate
							.getSeeMoreButton();
					// Title part of the text is drawn in titleColor
					Spannable coloredText = new SpannableString(title
							+ "\n" + detail);
					// With the default empty title and detail, the text is just "\n" and the span
					// covers 0 to 0. titleColor must be a format Color.parseColor accepts, such as
					// "#313131".
					coloredText.setSpan(new ForegroundColorSpan(Color.parseColor(titleColor)),
							0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					bottomButton.setText(coloredText);
					listDelegate.getSeeMoreButton().setVisibility(
							View.VISIBLE);
					listDelegate.getSeeMoreButton().bringToFront();
					listDelegate.getSeeMoreButton()
							.setClickable(clickable);
				}
			}
		}

	}

	@Override
	public void onRequestFailed(Object error, IURLRequest request) {

		try {
			StatusInfo status = new StatusInfo();
			status.statusCode = -1;
			// error is cast to Exception. If it is anything else, the empty catch swallows the
			// failure and this.error keeps its earlier value, so onPostExecute may take the
			// success path.
			status.message = ((Exception) error).getLocalizedMessage();
			this.error = status;
			this.errorText = this.error.message;
			this.helper.sendDebugReport(error.toString());
		} catch (Exception e) {
		}
		if(delegate != null){
			// Failures go to the constructor's requestDelegate, not to the public requestDelegate
			// field.
			delegate.onRequestFailed(error, request);
		}
		if(request.getResponse() != null){
			// A failed request that still carries a 401 response triggers logout through handler.
			if(request.getResponse().getStatusCode() == unauthorizedCode){
				handler.sendEmptyMessage(unauthorizedCode);
			}
		}
	}

	@Override
	public void onRequestFinished(IURLRequest request) {
		try {
			IResponse response = request.getResponse();
			// Reset on every finished request, so the parse helpers always append to a list for
			// this response only.
			this.communityList = new ArrayList<Notification2>();
			JSONObject obj = (JSONObject) response.getBody();
			if (obj != null) {
				// For a non-2xx reply, the message comes from "error" or from "errors" → "error".
				// For example, a 403 with {"error":"x"} makes onPostExecute toast "x". If neither
				// key is present, the message stays null and nothing is shown.
				if (response.getStatusCode() != 200 && response.getStatusCode() !=201) {
					try {
						if (obj != null && !obj.isNull("error")) {
							this.errorText = obj.getString("error");
							helper.sendDebugReport(this.errorText);
						} else if (!obj.isNull("errors")) {
							JSONObject errorObj = obj.getJSONObject("errors");
							this.errorText = errorObj.getString("error");
							helper.sendDebugReport(this.errorText);
						}
						StatusInfo status = new StatusInfo();
						status.statusCode = -1;
						status.message = this.errorText;
						this.error = status;

					} catch (Exception e) {
						helper.sendDebugReport(e.toString());
					}
				} else {
					
					if(request != null){
						// Matching is case-insensitive; a null tag throws and is caught by the
						// outer catch, leaving no items and no error.
						if(request.getRequestTag().equalsIgnoreCase("com.tibco.tibbr.android.NOTIFICATION_ACTION")){
							
					
							currentRequest = request;
							if(!obj.isNull("community_invitations")){
								// Each section is parsed in its own try, so a malformed section
								// does not stop the ones after it.
								try {
									parseCommunities(
											obj.getJSONArray("community_invitations"), "user_community_invitations");
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							if(!obj.isNull("subject_invitations")){
								try {
									parseItems(
											obj.getJSONObject("subject_invitations"), "subject_invitations");
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							if(!obj.isNull("subscription_requests")){
								try {
									parseItems(
											obj.getJSONObject("subscription_requests"), "subscription_requests");
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							if(!obj.isNull("follower_requests")){
								try {
									parseItems(
											obj.getJSONObject("follower_requests"), "follower_requests");
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						
						}else{
							// Any other tag is treated as the regular feed, whose parsed list
							// replaces communityList.
							communityList = parseNotifications(obj);
						}
					}

				}
			}

			// Reached even when the body is null, so a 401 with an empty body still logs the user
			// out.
			if (request.getResponse() != null) {
				if (request.getResponse().getStatusCode() == unauthorizedCode) {
					handler.sendEmptyMessage(unauthorizedCode);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
