/*
 * Requests a ranked list of subjects and feeds it to a SubjectListAdapter, widening the reporting
 * period when too few come back. doInBackground sends a GET UrlRequest that calls back into this
 * object, and onRequestFinished parses the rows into SubjectSummary objects in subjects or records
 * an error. onPostExecute adds the results. For the two category strings it knows, it steps the
 * static period on SubjectListAdapter from this_week to this_month to this_year, updates the
 * header through the handler and calls loadData again. When no period is left, it broadcasts
 * ACTION_ADJUST_DISCOVERY_PANEL2 and shows an empty-state message; the static period fields are
 * shared by every instance, so a widened period stays in effect for later loads.
 */
package com.tibco.tibbr.android.request2;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.raweng.async.AsyncTaskBase;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters2.SubjectListAdapter;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.IMessageDataSource;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.TitleViewProvider;
import com.tibco.tibbr.android.controllers.helpers.tablet.NetworkPagerAdapter;
import com.tibco.tibbr.android.feed.SubjectSummary;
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
 * <h3>Description</h3>
 * <p>
 * The class is used to request subject discovery data and parse the response in a background task.
 * </p>
 * 
 */

public class SubjectDiscoveryModel extends AsyncTaskBase<Object, Integer, Object>
		implements IRequestModel {

	private StatusInfo error;
	private String url;
	private UrlRequest httpRequest;
	private int loadState;
	public boolean useCache;

	private Context context;

	private TibbrUtils errorReporter;

	private IRequestDelegate primaryDelegate;
	private IRequestDelegate secondaryDelegate;

	private Fragment fragment;
	private SubjectListAdapter adapter;
	private IMessageDataSource dataSource;
	/**
	 * Captured once in the constructor from listDelegate.isRefreshing(). When true, onPostExecute
	 * asks the data source to refresh, provided the fragment is still attached.
	 */
	private boolean showEmptyState = false;
	/**
	 * Starts empty and is only appended to, by onRequestFinished, so onPostExecute sees every row
	 * parsed.
	 */
	private ArrayList<SubjectSummary> subjects = new ArrayList<SubjectSummary>();
	private IListDelegate listDelegate;
	private Object failure;
	private TitleViewProvider statusViewHolder;
	public String requestFilter;
	/**
	 * Public, but these hold only the counts of the last row parsed; each row resets both to 0
	 * before reading its slots.
	 */
	public int followerCount;
	public int activityCount;
	/**
	 * The message code the handler acts on; onPostExecute sends messages with what set to 1, which
	 * equals it.
	 */
	private final int mode = 1;
	/**
	 * Created in the constructor, so it binds to the Looper of the constructing thread, and header
	 * updates run there.
	 */
	private Handler handler;
	/**
	 * The fragment identifier. Compared ignoring case, only SUBJECT_WITH_MOST_FOLLOWERS_THIS_WEEK
	 * and MOST_ACTIVE_SUBJECT_THIS_WEEK trigger period widening or the empty-state steps.
	 */
	private String category;

	public SubjectDiscoveryModel(Context context,
			IMessageDataSource dataSource, SubjectListAdapter adapter2,
			IListDelegate listDelegate, Fragment fragment,
			IRequestDelegate secondaryDelegate,
			TitleViewProvider statusViewHolder,
			String fragmentIdentifier) {
		// Updates the header title when the listed period changes
		this.handler = new Handler() {
			@Override
			public final void handleMessage(Message paramMsg) {
				// Messages with any other code, or with a null obj, leave the header unchanged.
				switch (paramMsg.what) {

				case mode:
					if (null != paramMsg.obj) {
						SubjectDiscoveryModel.this.statusViewHolder
								.getHeaderView().setText(
										paramMsg.obj.toString());
					}
					break;
				}
			}
		};
		this.context = context;
		this.dataSource = dataSource;
		this.listDelegate = listDelegate;
		this.adapter = adapter2;
		this.statusViewHolder = statusViewHolder;
		this.secondaryDelegate = secondaryDelegate;
		// Without a list delegate, showEmptyState stays false, so onPostExecute never refreshes
		// the data source.
		if (this.listDelegate != null) {
			this.showEmptyState = this.listDelegate.isRefreshing();
		}
		this.errorReporter = new TibbrUtils(this.context);
		this.fragment = fragment;
		this.category = fragmentIdentifier;
	}

	@Override
	protected final Object doInBackground(Object... params) {
		try {

			this.error = null;
			// The first argument must be the URL string; if it is not, the failure is logged and
			// no request is sent.
			this.url = (String) params[0];
			ResponseParser responseParser = new ResponseParser();
			httpRequest = new UrlRequest(this.url, this, this.context);

			if (AppSettings.isValidateSslCert()) {
				// keepAlive follows useCache only when certificate validation is on; otherwise it
				// is true.
				httpRequest.keepAlive = useCache;
			} else {
				httpRequest.keepAlive = Boolean.valueOf(true);
			}

			try {
				// The public requestFilter becomes the request's resultText, and it is null unless
				// a caller sets it.
				httpRequest.resultText = this.requestFilter;
				httpRequest.headers = TibbrUtils.getDefaultHeaders();
				httpRequest.method = "GET";
				httpRequest.response = responseParser;
				httpRequest.cacheable = true;

				httpRequest.execute();
			} catch (Exception e) {
				Logger.getLogger(SubjectDiscoveryModel.class.getName()).log(
						Level.SEVERE, null, e);
			}

		} catch (Exception ex) {
			Logger.getLogger(SubjectDiscoveryModel.class.getName()).log(
					Level.SEVERE, null, ex);
		}
		return null;
	}

	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	public final void setStatus(int value) {
		this.loadState = value;
	}

	@Override
	protected final void onPostExecute(Object data) {
		super.onPostExecute(data);

		// Refreshes the data source only while the fragment is still added.
		if (this.showEmptyState && fragment.isAdded()) {
			dataSource.notifyDataSetChanged();
		}
		// The message view is looked up only when a list delegate exists, and every later use sits
		// inside a listDelegate null check.
		final TextView messageView = this.listDelegate == null ? null
				: (TextView) this.listDelegate.getCustomMessageContainer()
				.findViewById(R.id.customMessageTextView);

		if (listDelegate != null) {
			// The empty-state container is hidden first and shown again only when every period has
			// been tried without results.
			listDelegate.getCustomMessageContainer().setVisibility(View.GONE);
		}

		// With too few results the period is widened (week, month, year) and the list reloaded
		if (this.subjects != null) {
			if (this.subjects.size() > 0) {
				adapter.addItems(this.subjects);
				// Any non-empty result marks the shared NetworkState as connected.
				NetworkState.isConnected = true;
				// A "No peer certificate" error suppresses all widening, and the results already
				// added stay.
				if (!(this.error != null && this.error.message != null && this.error.message
						.contains("No peer certificate"))) {
					// Example: 3 followers results for this_week switch the period to this_month,
					// queue the new header text, clear the adapter and reload. If that load again
					// returns 3, the period moves to this_year. At this_year no branch matches, so
					// those 3 results stay. Clearing is needed here because the current results
					// were just added.
					if (subjects.size() < 5) {
						if (this.category != null
								&& this.category
										.equalsIgnoreCase("SUBJECT_WITH_MOST_FOLLOWERS_THIS_WEEK")) {

							if (SubjectListAdapter.followersPeriod
									.equalsIgnoreCase("this_week")) {
								SubjectListAdapter.followersPeriod = "this_month";
								Message msg = new Message();
								msg.what = 1;
								msg.obj = context
										.getResources()
										.getString(
												R.string.subject_with_most_followers_this_month_text);
								// sendMessage only queues the header update; it runs later on the
								// handler's thread.
								handler.sendMessage(msg);
								adapter.clear();
								adapter.loadData(false);

							} else if (SubjectListAdapter.followersPeriod
									.equalsIgnoreCase("this_month")) {
								SubjectListAdapter.followersPeriod = "this_year";
								Message msg = new Message();
								msg.what = 1;
								msg.obj = context
										.getResources()
										.getString(
												R.string.subject_with_most_followers_this_year_text);
								handler.sendMessage(msg);
								adapter.clear();
								adapter.loadData(false);

							}
						} else if (this.category != null
								&& this.category
										.equalsIgnoreCase("MOST_ACTIVE_SUBJECT_THIS_WEEK")) {

							if (SubjectListAdapter.activePeriod
									.equalsIgnoreCase("this_week")) {
								SubjectListAdapter.activePeriod = "this_month";
								Message msg = new Message();
								msg.what = 1;
								msg.obj = context
										.getResources()
										.getString(
												R.string.most_active_subjects_this_month_text);
								handler.sendMessage(msg);
								adapter.clear();
								adapter.loadData(false);

							} else if (SubjectListAdapter.activePeriod
									.equalsIgnoreCase("this_month")) {
								SubjectListAdapter.activePeriod = "this_year";
								Message msg = new Message();
								msg.what = 1;
								msg.obj = context
										.getResources()
										.getString(
												R.string.most_active_subjects_this_year_text);
								handler.sendMessage(msg);
								adapter.clear();
								adapter.loadData(false);

							}

						}
					}
				}

			} else {

				// For an empty list, the same widening runs without clearing the adapter, because
				// nothing was added.
				if (!(this.error != null && this.error.message != null && this.error.message
						.contains("No peer certificate"))) {
					if (this.category != null
							&& this.category
									.equalsIgnoreCase("SUBJECT_WITH_MOST_FOLLOWERS_THIS_WEEK")) {

						if (SubjectListAdapter.followersPeriod
								.equalsIgnoreCase("this_week")) {
							SubjectListAdapter.followersPeriod = "this_month";
							Message msg = new Message();
							msg.what = 1;
							msg.obj = context
									.getResources()
									.getString(
											R.string.subject_with_most_followers_this_month_text);
							handler.sendMessage(msg);
							adapter.loadData(false);

						} else if (SubjectListAdapter.followersPeriod
								.equalsIgnoreCase("this_month")) {
							SubjectListAdapter.followersPeriod = "this_year";
							Message msg = new Message();
							msg.what = 1;
							msg.obj = context
									.getResources()
									.getString(
											R.string.subject_with_most_followers_this_year_text);
							handler.sendMessage(msg);
							adapter.loadData(false);

						} else {
							// At this_year, or any period other than this_week or this_month, the
							// broadcast reporting this list as empty is sent only when
							// NetworkPagerAdapter.subjectFollowersSelected is false. The
							// empty-state message is shown either way.
							if (!NetworkPagerAdapter.subjectFollowersSelected) {
								Intent intent = new Intent(
										"ACTION_ADJUST_DISCOVERY_PANEL2");
								intent.putExtra("whichFragmentEmpty",
										this.category);
								context.sendBroadcast(intent);
							}
							if (listDelegate != null) {
								messageView
										.setText(context
												.getResources()
												.getString(
														R.string.no_subjects_with_most_active_followers_this_week_text));
								listDelegate.getCustomMessageContainer()
										.setVisibility(View.VISIBLE);
							}

						}
					} else if (this.category != null
							&& this.category
									.equalsIgnoreCase("MOST_ACTIVE_SUBJECT_THIS_WEEK")) {

						if (SubjectListAdapter.activePeriod
								.equalsIgnoreCase("this_week")) {
							SubjectListAdapter.activePeriod = "this_month";
							Message msg = new Message();
							msg.what = 1;
							msg.obj = context
									.getResources()
									.getString(
											R.string.most_active_subjects_this_month_text);
							handler.sendMessage(msg);
							adapter.loadData(false);

						} else if (SubjectListAdapter.activePeriod
								.equalsIgnoreCase("this_month")) {
							SubjectListAdapter.activePeriod = "this_year";
							Message msg = new Message();
							msg.what = 1;
							msg.obj = context
									.getResources()
									.getString(
											R.string.most_active_subjects_this_year_text);
							handler.sendMessage(msg);
							adapter.loadData(false);

						} else {
							// Unlike the followers branch, the activity branch broadcasts without
							// checking which tab is selected.
							Intent intent = new Intent(
									"ACTION_ADJUST_DISCOVERY_PANEL2");
							intent.putExtra("whichFragmentEmpty",
									this.category);
							context.sendBroadcast(intent);
							if (listDelegate != null) {
								messageView
										.setText(context
												.getResources()
												.getString(
														R.string.no_most_active_subjects_this_week_text));
								listDelegate.getCustomMessageContainer()
										.setVisibility(View.VISIBLE);
							}

						}

					}
				}

			}

		} else {

			// Mirrors the empty-list handling: it widens the period and reloads, or at the last
			// period it broadcasts and shows the message.
			if (!(this.error != null && this.error.message != null && this.error.message
					.contains("No peer certificate"))) {
				if (this.category != null
						&& this.category
								.equalsIgnoreCase("SUBJECT_WITH_MOST_FOLLOWERS_THIS_WEEK")) {

					if (SubjectListAdapter.followersPeriod
							.equalsIgnoreCase("this_week")) {
						SubjectListAdapter.followersPeriod = "this_month";
						Message msg = new Message();
						msg.what = 1;
						msg.obj = context
								.getResources()
								.getString(
										R.string.subject_with_most_followers_this_month_text);
						handler.sendMessage(msg);
						adapter.loadData(false);

					} else if (SubjectListAdapter.followersPeriod
							.equalsIgnoreCase("this_month")) {
						SubjectListAdapter.followersPeriod = "this_year";
						Message msg = new Message();
						msg.what = 1;
						msg.obj = context
								.getResources()
								.getString(
										R.string.subject_with_most_followers_this_year_text);
						handler.sendMessage(msg);
						adapter.loadData(false);

					} else {
						if (!NetworkPagerAdapter.subjectFollowersSelected) {
							Intent intent = new Intent(
									"ACTION_ADJUST_DISCOVERY_PANEL2");
							intent.putExtra("whichFragmentEmpty",
									this.category);
							context.sendBroadcast(intent);
						}
						if (listDelegate != null) {
							messageView
									.setText(context
											.getResources()
											.getString(
													R.string.no_subjects_with_most_active_followers_this_week_text));
							listDelegate.getCustomMessageContainer()
									.setVisibility(View.VISIBLE);
						}

					}
				} else if (this.category != null
						&& this.category
								.equalsIgnoreCase("MOST_ACTIVE_SUBJECT_THIS_WEEK")) {

					if (SubjectListAdapter.activePeriod
							.equalsIgnoreCase("this_week")) {
						SubjectListAdapter.activePeriod = "this_month";
						Message msg = new Message();
						msg.what = 1;
						msg.obj = context
								.getResources()
								.getString(
										R.string.most_active_subjects_this_month_text);
						handler.sendMessage(msg);
						adapter.loadData(false);

					} else if (SubjectListAdapter.activePeriod
							.equalsIgnoreCase("this_month")) {
						SubjectListAdapter.activePeriod = "this_year";
						Message msg = new Message();
						msg.what = 1;
						msg.obj = context
								.getResources()
								.getString(
										R.string.most_active_subjects_this_year_text);
						handler.sendMessage(msg);
						adapter.loadData(false);

					} else {
						Intent intent = new Intent(
								"ACTION_ADJUST_DISCOVERY_PANEL2");
						intent.putExtra("whichFragmentEmpty", this.category);
						context.sendBroadcast(intent);
						if (listDelegate != null) {
							messageView
									.setText(context
											.getResources()
											.getString(
													R.string.no_most_active_subjects_this_week_text));
							listDelegate.getCustomMessageContainer()
									.setVisibility(View.VISIBLE);
						}

					}

				}
			}
		}
	}

	/*
	 * ################ IRequestModel ################
	 */

	@Override
	public void onRequestFailed(Object failure, IURLRequest request) {
		// Cast to Exception, so the failure object must be one. It is stored, forwarded to each
		// delegate that is set, and then sent as a debug report.
		StatusInfo statusInfo = new StatusInfo();
		statusInfo.statusCode = -1;
		statusInfo.message = ((Exception) failure).getLocalizedMessage();

		this.failure = failure;
		this.error = statusInfo;

		if (this.primaryDelegate != null) {
			this.primaryDelegate.onRequestFailed(failure, request);
		}

		if (this.secondaryDelegate != null) {
			this.secondaryDelegate.onRequestFailed(failure, request);
		}

		this.errorReporter.sendDebugReport(failure.toString());
	}

	@Override
	public void onRequestFinished(IURLRequest request) {

		IResponse response = request.getResponse();
		JSONArray responseArray = null;
		JSONObject jsonResponse = (JSONObject) response.getBody();

		// A null body records nothing, so onPostExecute sees whatever subjects already holds; with
		// an empty list it widens the period as for zero results.
		if (jsonResponse != null) {

			try {

				if (response.getStatusCode() == 200 || response.getStatusCode() == 201) {

					// Each element of rows is itself an array, with the subject object at slot 0
					// followed by up to two counts.
					responseArray = jsonResponse.getJSONArray("rows");
					int count = responseArray.length();
					for (int i = 0; i < count; ++i) {
						// Each row holds the subject followed by the counts its chart asks for:
						// messages and likes, or followers
						JSONArray subject = (JSONArray) responseArray.get(i);
						JSONObject row = (JSONObject) subject.get(0);
						String countValue;
						// Resetting on every row makes a null slot count as 0 instead of
						// inheriting the previous row's value.
						this.followerCount = 0;
						this.activityCount = 0;
						if (!subject.isNull(1)) {
							// The slot must hold an Integer. The string round trip keeps the same
							// number; for example, 12 becomes "12" and then 12.
							countValue = (Integer) subject.get(1) + "";
							this.followerCount = Integer.parseInt(countValue);
						}
						if (!subject.isNull(2)) {
							countValue = (Integer) subject.get(2) + "";
							this.activityCount = Integer.parseInt(countValue);
						}
						SubjectSummary summary = new SubjectSummary(row, context);
						// Slot 1 goes to totalCount and slot 2 to itemCount.
						summary.totalCount = followerCount;
						summary.itemCount = activityCount;
						this.subjects.add(summary);

					}

				} else {
					// The message comes from error or errors.error, and only primaryDelegate is
					// told here. If neither key is present the message stays null, yet the status
					// code is still recorded.
					String err = null;
					try {
						if (!jsonResponse.isNull("error")) {
							err = jsonResponse.getString("error");
							if (this.primaryDelegate != null) {
								this.primaryDelegate.onRequestFailed(err,
										request);
							}
							this.errorReporter.sendDebugReport(err);
						} else if (!jsonResponse.isNull("errors")) {
							err = jsonResponse.getJSONObject("errors")
									.getString("error");
							if (this.primaryDelegate != null) {
								this.primaryDelegate.onRequestFailed(err,
										request);
							}
							this.errorReporter.sendDebugReport(err);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					StatusInfo statusInfo = new StatusInfo();
					statusInfo.statusCode = response.getStatusCode();
					statusInfo.message = err;

					this.error = statusInfo;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}
}
