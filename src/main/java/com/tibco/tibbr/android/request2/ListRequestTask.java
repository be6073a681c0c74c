/*
 * Fetches one page of people for a discovery list: most active people, new members, or users with
 * most followers. It turns each returned row into a User with post and follower counts and hands
 * the users to a PeopleListAdapter. doInBackground builds and runs a GET UrlRequest with this task
 * as its IRequestModel. onRequestFinished and onRequestFailed fill the shared members list and
 * lastError, which onPostExecute reads. When fewer than five people or none come back,
 * onPostExecute widens the period held in PeopleListAdapter's static fields, updates the panel
 * header through a Handler and asks the adapter to load again; once the widest period is reached,
 * it shows an empty message instead.
 */
package com.tibco.tibbr.android.request2;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.raweng.async.AsyncTaskBase;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters2.PeopleListAdapter;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.IMessageDataSource;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.TitleViewProvider;
import com.tibco.tibbr.android.controllers.helpers.tablet.NetworkPagerAdapter;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.NetworkState;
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

/**
 * doInBackground always returns null, so results reach onPostExecute through the members and
 * lastError fields rather than through the task result.
 */
public class ListRequestTask extends AsyncTaskBase<Object, Integer, Object> implements IRequestModel {

	private final int pageIndex = 1;
	public String baseUrl;
	/**
	 * Fixed at construction from listDelegate.isRefreshing(), or false when there is no delegate;
	 * when true, onPostExecute clears messageSource before new users are shown, so a refresh
	 * replaces rather than appends.
	 */
	private boolean clearOnLoad = false;
	private IMessageDataSource messageSource;
	private IListDelegate listDelegate;
	private IRequestDelegate failureDelegate;
	private Context context;
	/**
	 * Overwritten for each parsed row, so after parsing it holds the last row's post count, or 0
	 * when that slot was null.
	 */
	public int postCount;
	public int followerCount;
	private Object lastFailure;
	/**
	 * Reset to null at the start of doInBackground and set by a non-2xx response or a transport
	 * failure; onPostExecute looks for "No peer certificate" in its message to skip all widening
	 * and empty-message handling.
	 */
	private StatusInfo lastError;
	/**
	 * Compared case-insensitively against three list names; null or any other value means
	 * onPostExecute only adds users, with no widening and no empty message.
	 */
	private String listType;
	private TitleViewProvider panel;
	private String requestUrl;
	private IRequestDelegate requestDelegate;
	private TibbrUtils logger;
	private PeopleListAdapter adapter;
	private Handler messageHandler;
	/**
	 * Filled by onRequestFinished and read by onPostExecute, which adds every entry to the
	 * adapter.
	 */
	private ArrayList<User> members = new ArrayList<User>();
	public boolean useCache;
	private UrlRequest httpRequest;
	private int mode;

	public ListRequestTask(Context context, IMessageDataSource messageSource, PeopleListAdapter adapter, IListDelegate listDelegate, IRequestDelegate requestDelegate, TitleViewProvider panel, String listType) {

		this.context = context;
		this.messageSource = messageSource;
		this.listDelegate = listDelegate;
		this.requestDelegate = requestDelegate;
		this.listType = listType;
		this.panel = panel;
		this.adapter = adapter;

		if (this.listDelegate != null) {
			this.clearOnLoad = this.listDelegate.isRefreshing();
		}

		logger = new TibbrUtils(context);

		// The no-argument Handler binds to the Looper of the thread running the constructor, so
		// header text changes run there; only what == 1 with a non-null obj changes the header,
		// and any other message is ignored.
		messageHandler = new Handler() {
			@Override
			public final void handleMessage(Message message) {

				if (message.what == 1) {
					if (message.obj != null) {
						panel.getHeaderView().setText(message.obj.toString());
					}
				}
			}
		};
	}

	@Override
	protected final Object doInBackground(Object... urlData) {

		try {
			// Cleared first so an error from an earlier run cannot block the widening logic in
			// onPostExecute.
			lastError = null;

			// Extract URL string
			requestUrl = (String) urlData[0];
			ResponseParser parser = new ResponseParser();

			this.httpRequest = new UrlRequest(requestUrl, this, context);

			// keepAlive follows useCache only when SSL certificate validation is on; otherwise it
			// is forced to true.
			if (AppSettings.isValidateSslCert()) {
				this.httpRequest.keepAlive = this.useCache;
			}
			else {
				this.httpRequest.keepAlive = true;

			}
			// Any failure while setting up or executing the request is logged at SEVERE and
			// swallowed, so onPostExecute still runs with whatever members and lastError hold.
			try {
				this.httpRequest.resultText = baseUrl;
				this.httpRequest.headers = TibbrUtils.getDefaultHeaders();
				this.httpRequest.method = "GET";
				this.httpRequest.response = parser;
				this.httpRequest.cacheable = true;
				this.httpRequest.execute();
			}
			catch (Exception exception) {
				Logger.getLogger(ListRequestTask.class.getName()).log(Level.SEVERE, null, exception);
			}

		}
		catch (Exception exception) {
			Logger.getLogger(ListRequestTask.class.getName()).log(Level.SEVERE, null, exception);
		}
		return null;
	}

	@Override
	protected final void onPreExecute() {
		super.onPreExecute();

	}

	@Override
	protected final void onPostExecute(Object param) {

		super.onPostExecute(param);

		// Runs before the empty-message container is hidden and before users are added, so stale
		// items never mix with the new page.
		if (this.clearOnLoad) {
			this.messageSource.clearItems();
		}

		TextView emptyMessage = null;
		emptyMessage = (TextView) listDelegate.getCustomMessageContainer().findViewById(R.id.customMessageTextView);

		// Hidden up front and shown again only in the branches where no wider period is left to
		// try.
		listDelegate.getCustomMessageContainer().setVisibility(View.GONE);

		// Widen the period (week, month, year / 14 and 30 days) when too few people were returned

		if (members != null) {
			if (members.size() > 0) {
				// Users are added before the size check, so a short list stays visible when the
				// period is already at its widest.
				adapter.addItems(members);
				// Set networkState flag to true
				NetworkState.isConnected = true;
				
				if ((lastError == null || lastError.message == null || !lastError.message.contains("No peer certificate"))) {
					
					// Example: three users come back for this_week. They are added, the period
					// moves to this_month, the header is updated, and the adapter is cleared so
					// those three do not sit beside the wider result. loadData(false) then fetches
					// again. If this_year also gives fewer than five, nothing further happens.
					if (members.size() < 5) {
						if (listType != null && listType.equalsIgnoreCase("MOST_ACTIVE_PEOPLE_THIS_WEEK")) {
							if (PeopleListAdapter.activePeriod.equalsIgnoreCase("this_week")) {
								PeopleListAdapter.activePeriod = "this_month";
								// Update header as per week's selection
								Message message = new Message();
								message.what = 1;
								message.obj = context.getResources().getString(R.string.most_active_people_this_month_text);

								messageHandler.sendMessage(message);
								adapter.clear();
								adapter.loadData(false);
							}
							else if (PeopleListAdapter.activePeriod.equalsIgnoreCase("this_month")) {

								PeopleListAdapter.activePeriod = "this_year";
								// Update header as per week's selection
								Message message = new Message();
								message.what = 1;
								message.obj = context.getResources().getString(R.string.most_active_people_this_year_text);

								messageHandler.sendMessage(message);
								adapter.clear();
								adapter.loadData(false);
							}
						}
						else if (listType != null && listType.equalsIgnoreCase("NEW_MEMBER_FRAGMENT")) {
							// A value below 14, such as 7, becomes 14; the next short result
							// raises it to 30, and at 30 or more the short list is kept.
							if (PeopleListAdapter.weekDays < 14) {
								PeopleListAdapter.weekDays = 14;
								adapter.clear();
								adapter.loadData(false);
							}
							else if (PeopleListAdapter.weekDays < 30) {
								PeopleListAdapter.weekDays = 30;
								adapter.clear();
								adapter.loadData(false);
							}
						}
						else if (listType != null && listType.equalsIgnoreCase("USER_WITH_MOST_FOLLOWERS_THIS_WEEK")) {
							if (PeopleListAdapter.followersPeriod.equalsIgnoreCase("this_week")) {
								PeopleListAdapter.followersPeriod = "this_month";
								// Update header as per week's selection
								Message message = new Message();
								message.what = 1;
								message.obj = context.getResources().getString(R.string.user_with_most_followers_this_month_text);

								messageHandler.sendMessage(message);
								adapter.clear();
								adapter.loadData(false);
							}
							else if (PeopleListAdapter.followersPeriod.equalsIgnoreCase("this_month")) {

								PeopleListAdapter.followersPeriod = "this_year";
								// Update header as per week's selection
								Message message = new Message();
								message.what = 1;
								message.obj = context.getResources().getString(R.string.user_with_most_followers_this_year_text);

								messageHandler.sendMessage(message);
								adapter.clear();
								adapter.loadData(false);
							}
						}
					}
				}
			}

			else {

				// An empty list steps through the same periods as a short one, but without
				// adapter.clear since nothing was added; only when the widest period is reached is
				// the empty message shown.
				if ((lastError == null || lastError.message == null || !lastError.message.contains("No peer certificate"))) {
					if (listType != null && listType.equalsIgnoreCase("MOST_ACTIVE_PEOPLE_THIS_WEEK")) {
						if (PeopleListAdapter.activePeriod.equalsIgnoreCase("this_week")) {
							PeopleListAdapter.activePeriod = "this_month";
							// Update header as per week's selection
							Message message = new Message();
							message.what = 1;
							message.obj = context.getResources().getString(R.string.most_active_people_this_month_text);

							messageHandler.sendMessage(message);
							adapter.loadData(false);
						}
						else if (PeopleListAdapter.activePeriod.equalsIgnoreCase("this_month")) {

							PeopleListAdapter.activePeriod = "this_year";
							// Update header as per week's selection
							Message message = new Message();
							message.what = 1;
							message.obj = context.getResources().getString(R.string.most_active_people_this_year_text);

							messageHandler.sendMessage(message);
							adapter.loadData(false);
						}
						else {

							// Reached once activePeriod is neither this_week nor this_month, for
							// example this_year.
							emptyMessage.setText(context.getResources().getString(R.string.no_most_active_people_this_week_text));

							// The broadcast is skipped only when both pager flags are true; the
							// extra carries listType so the receiver knows which list came back
							// empty.
							if (!NetworkPagerAdapter.recentActivitySelected || !NetworkPagerAdapter.mostActiveSubjectsSelected) {

								// Tell the discovery panel which fragment is empty
								Intent adjustPanelIntent2 = new Intent("ACTION_ADJUST_DISCOVERY_PANEL2");
								adjustPanelIntent2.putExtra("whichFragmentEmpty", listType);
								this.context.sendBroadcast(adjustPanelIntent2);
							}
							listDelegate.getCustomMessageContainer().setVisibility(View.VISIBLE);
						}
					}
					else if (listType != null && listType.equalsIgnoreCase("NEW_MEMBER_FRAGMENT")) {
						if (PeopleListAdapter.weekDays < 14) {
							PeopleListAdapter.weekDays = 14;
							adapter.loadData(false);
						}
						else if (PeopleListAdapter.weekDays < 30) {
							PeopleListAdapter.weekDays = 30;
							adapter.loadData(false);
						}
						else {

							// Reached when weekDays is already 30 or more, so no wider range is
							// tried.
							emptyMessage.setText(context.getResources().getString(R.string.no_new_member_text));
							listDelegate.getCustomMessageContainer().setVisibility(View.VISIBLE);
						}
					}
					else if (listType != null && listType.equalsIgnoreCase("USER_WITH_MOST_FOLLOWERS_THIS_WEEK")) {
						if (PeopleListAdapter.followersPeriod.equalsIgnoreCase("this_week")) {
							PeopleListAdapter.followersPeriod = "this_month";
							// Update header as per week's selection
							Message message = new Message();
							message.what = 1;
							message.obj = context.getResources().getString(R.string.user_with_most_followers_this_month_text);

							messageHandler.sendMessage(message);
							adapter.loadData(false);
						}
						else if (PeopleListAdapter.followersPeriod.equalsIgnoreCase("this_month")) {

							PeopleListAdapter.followersPeriod = "this_year";
							// Update header as per week's selection
							Message message = new Message();
							message.what = 1;
							message.obj = context.getResources().getString(R.string.user_with_most_followers_this_year_text);

							messageHandler.sendMessage(message);
							adapter.loadData(false);
						}
						else {

							// Reached once followersPeriod is neither this_week nor this_month.
							emptyMessage.setText(context.getResources().getString(R.string.no_users_with_most_active_followers_this_week_text));
							listDelegate.getCustomMessageContainer().setVisibility(View.VISIBLE);
						}

					}
				}
			}
		}
		else {

			// A null members list is handled exactly like an empty one.
			if ((lastError == null || lastError.message == null || !lastError.message.contains("No peer certificate"))) {
				if (listType != null && listType.equalsIgnoreCase("MOST_ACTIVE_PEOPLE_THIS_WEEK")) {
					if (PeopleListAdapter.activePeriod.equalsIgnoreCase("this_week")) {
						PeopleListAdapter.activePeriod = "this_month";
						// Update header as per week's selection
						Message message = new Message();
						message.what = 1;
						message.obj = context.getResources().getString(R.string.most_active_people_this_month_text);

						messageHandler.sendMessage(message);
						adapter.loadData(false);
					}
					else if (PeopleListAdapter.activePeriod.equalsIgnoreCase("this_month")) {

						PeopleListAdapter.activePeriod = "this_year";
						// Update header as per week's selection
						Message message = new Message();
						message.what = 1;
						message.obj = context.getResources().getString(R.string.most_active_people_this_year_text);

						messageHandler.sendMessage(message);
						adapter.loadData(false);
					}
					else {

						emptyMessage.setText(context.getResources().getString(R.string.no_most_active_people_this_week_text));

						if (!NetworkPagerAdapter.recentActivitySelected || !NetworkPagerAdapter.mostActiveSubjectsSelected) {

							// Tell the discovery panel which fragment is empty
							Intent adjustPanelIntent2 = new Intent("ACTION_ADJUST_DISCOVERY_PANEL2");
							adjustPanelIntent2.putExtra("whichFragmentEmpty", listType);
							this.context.sendBroadcast(adjustPanelIntent2);
						}
						listDelegate.getCustomMessageContainer().setVisibility(View.VISIBLE);
					}
				}
				else if (listType != null && listType.equalsIgnoreCase("NEW_MEMBER_FRAGMENT")) {
					if (PeopleListAdapter.weekDays < 14) {
						PeopleListAdapter.weekDays = 14;
						adapter.loadData(false);
					}
					else if (PeopleListAdapter.weekDays < 30) {
						PeopleListAdapter.weekDays = 30;
						adapter.loadData(false);
					}
					else {

						emptyMessage.setText(context.getResources().getString(R.string.no_new_member_text));
						listDelegate.getCustomMessageContainer().setVisibility(View.VISIBLE);
					}
				}
				else if (listType != null && listType.equalsIgnoreCase("USER_WITH_MOST_FOLLOWERS_THIS_WEEK")) {
					if (PeopleListAdapter.followersPeriod.equalsIgnoreCase("this_week")) {
						PeopleListAdapter.followersPeriod = "this_month";
						// Update header as per week's selection
						Message message = new Message();
						message.what = 1;
						message.obj = context.getResources().getString(R.string.user_with_most_followers_this_month_text);

						messageHandler.sendMessage(message);
						adapter.loadData(false);
					}
					else if (PeopleListAdapter.followersPeriod.equalsIgnoreCase("this_month")) {

						PeopleListAdapter.followersPeriod = "this_year";
						// Update header as per week's selection
						Message message = new Message();
						message.what = 1;
						message.obj = context.getResources().getString(R.string.user_with_most_followers_this_year_text);

						messageHandler.sendMessage(message);
						adapter.loadData(false);
					}
					else {

						emptyMessage.setText(context.getResources().getString(R.string.no_users_with_most_active_followers_this_week_text));
						listDelegate.getCustomMessageContainer().setVisibility(View.VISIBLE);
					}

				}
			}
		}

	}

	@Override
	public void onRequestFinished(IURLRequest requestModel) {

		IResponse response = requestModel.getResponse();

		// A null body leaves members and lastError unchanged, so onPostExecute treats the result
		// as an empty list.
		JSONObject dataContent = (JSONObject) response.getBody();

		if (dataContent != null) {

			try {
				// Only 200 and 201 are treated as success; any other status records lastError and
				// parses no rows.
				if (response.getStatusCode() != 200 && response.getStatusCode() != 201) {

					String errorMessage = null;
					try {

						// A top-level "error" wins over a nested errors.error; either one goes to
						// failureDelegate and to the debug report.
						if (!dataContent.isNull("error")) {
							errorMessage = dataContent.getString("error");
							if (this.failureDelegate != null) {
								this.failureDelegate.onRequestFailed(errorMessage, requestModel);
							}
							this.logger.sendDebugReport(errorMessage);
						}
						else if (!dataContent.isNull("errors")) {
							errorMessage = dataContent.getJSONObject("errors").getString("error");
							if (this.failureDelegate != null) {
								this.failureDelegate.onRequestFailed(errorMessage, requestModel);
							}
							this.logger.sendDebugReport(errorMessage);

						}
						else {
							errorMessage = null;
						}
					}

					catch (Exception exception) {
						// If reading the error JSON fails, the message stays as far as it got,
						// possibly null, and lastError is still recorded below.
						exception.printStackTrace();
					}

					StatusInfo errorInfo;
					errorInfo = new StatusInfo();
					errorInfo.statusCode = response.getStatusCode();
					errorInfo.message = errorMessage;
					// lastError keeps the HTTP status and message, so an error text containing "No
					// peer certificate" stops onPostExecute from widening the period.
					this.lastError = errorInfo;
				}
				else {

					// Each row is an array: slot 0 is the user object, slot 1 the post count and
					// slot 4 the follower count, both Integer when present. A null slot gives a
					// count of 0 for that row. For example, rows [u1,3,_,_,10] then
					// [u2,null,_,_,null] give u2 postsCount 0 and totalCount 0.
					JSONArray list = dataContent.getJSONArray("rows");
					int length = list.length();

					for (int listIndex = 0; listIndex < length; listIndex++) {

						// The casts require each row to be a JSONArray whose slot 0 is a
						// JSONObject and whose count slots hold Integer values.
						JSONArray listItemWrapper = (JSONArray) list.get(listIndex);
						JSONObject listItem = (JSONObject) listItemWrapper.get(0);
						postCount = 0;
						this.followerCount = 0;

						if (!listItemWrapper.isNull(1)) {
							postCount = ((Integer) listItemWrapper.get(1)).intValue();
						}

						if (!listItemWrapper.isNull(4)) {
							this.followerCount = ((Integer) listItemWrapper.get(4)).intValue();
						}

						User message = new User(listItem);
						message.postsCount = postCount;
						message.totalCount = this.followerCount;
						members.add(message);

					}

				}
			}
			catch (JSONException exception) {
				// A JSONException stops the loop, and users already added stay in members for
				// onPostExecute.
				exception.printStackTrace();
			}
		}

	}

	@Override
	public void onRequestFailed(Object result, IURLRequest request) {

		StatusInfo errorInfo;
		errorInfo = new StatusInfo();
		// A status of -1 tells a transport failure apart from an HTTP error status in lastError.
		errorInfo.statusCode = -1;
		// The result must be an Exception, since it is cast to read the localized message.
		errorInfo.message = ((Exception) result).getLocalizedMessage();

		// The raw failure object is kept in lastFailure alongside the summarized StatusInfo.
		this.lastFailure = result;
		this.lastError = errorInfo;

		// Call handlers.
		if (this.failureDelegate != null) {
			this.failureDelegate.onRequestFailed(result, request);
		}

		if (this.requestDelegate != null) {
			this.requestDelegate.onRequestFailed(result, request);
		}

		// The debug report gets result.toString() rather than the localized message stored in
		// lastError.
		this.logger.sendDebugReport(result.toString());
	}

	@Override
	public final void setStatus(int mode) {

		// Only records the mode passed in by the caller.
		this.mode = mode;
	}
}
