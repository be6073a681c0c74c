package com.tibco.tibbr.android.request2;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.raweng.async.AsyncTaskBase;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters2.TrendingPostListAdapter;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.controllers.helpers.tablet.DashboardPagerAdapter;
import com.tibco.tibbr.android.feed.FeedItem;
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

/**
 * 
 * This model class is used to fetch trending posts from server based on parameters
 * 
 * 
 */
public class TrendingPostsModel extends AsyncTaskBase<Object, Integer, Object> implements IRequestModel {

	/** store url request */
	private UrlRequest request;

	/** url to make call */
	private String url;

	/** result of server call */
	private StatusInfo result;

	/** query to process */
	public String query;

	/** request listener instance */
	public IRequestDelegate listener;

	/** is to indicate cache usage or not */
	public boolean useCache;

	/** page number */
	private int page;

	/** list of received posts */
	private ArrayList<FeedItem> posts;

	/** error object */
	private Object error;

	/** list delegate */
	private IListDelegate listDelegate;

	/** activity context */
	private Context context;

	/** request deleagte */
	private IRequestDelegate requestDelegate;

	/** is to indicate refresh */
	private boolean refresh = false;

	/** Log Utility Class */
	private TibbrUtils logger;

	/** Post list Adapter */
	private TrendingPostListAdapter adapter;

	/**
	 * Constructor of TrendingPostsModel class
	 * 
	 * @param context
	 *            : current activities context
	 * @param adapter
	 *            : posts adapter
	 * @param listDelegate
	 * @param delegate
	 */
	public TrendingPostsModel(Context context, TrendingPostListAdapter adapter, IListDelegate listDelegate,
			IRequestDelegate delegate) {
		super();
		this.context = context;

		this.adapter = adapter;
		logger = new TibbrUtils(this.context);

		this.listDelegate = listDelegate;
		this.requestDelegate = delegate;

		if (this.listDelegate != null) {
			// The refresh flag is read once here, so a list that was loading when the model was
			// built has its posts cleared when the result is applied.
			this.refresh = this.listDelegate.isRefreshing();
		}
	}

	@Override
	protected final Object doInBackground(Object... resultobject) {

		try {
			result = null;

			// The first argument must be the URL string; any other type throws, is logged below,
			// and leaves posts null.
			url = (String) resultobject[0];

			ResponseParser response = new ResponseParser();

			request = new UrlRequest(url, this, context);

			// / validate device level settings
			if (AppSettings.isValidateSslCert()) {
				// With certificate validation on, keep-alive follows useCache; with it off,
				// keep-alive is always set.
				request.keepAlive = useCache;
			} else {
				request.keepAlive = true;
			}

			try {
				request.resultText = query;
				request.headers = TibbrUtils.getDefaultHeaders();
				request.method = "GET";
				request.response = response;
				request.cacheable = true;
				// This model is the request's callback, so onRequestFinished and onRequestFailed
				// fill posts and result for onPostExecute.
				request.execute();
			} catch (Exception e) {
				Logger.getLogger(TrendingPostsModel.class.getName()).log(Level.SEVERE, null, e);
			}

		} catch (Exception e) {
			Logger.getLogger(TrendingPostsModel.class.getName()).log(Level.SEVERE, null, e);
		}
		return null;
	}

	/**
	 * any operation when async-task is killed in between
	 */
	@Override
	protected final void onCancelled() {
		super.onCancelled();
	}

	/**
	 * set page
	 */
	@Override
	public final void setStatus(int page) {
		this.page = page;
	}

	/**
	 * any operation when async task finished
	 */
	@Override
	protected final void onPostExecute(Object resultObject) {
		super.onPostExecute(resultObject);
		try {

			/**
			 * clear posts list if refreshed
			 * 
			 */
			if (refresh) {
				adapter.posts.clear();
			}

			// The message container is hidden first and shown again only when nothing usable came
			// back and the limit is already at least 30. A null listDelegate throws here, and the
			// outer catch skips all rendering.
			TextView messageTextView = (TextView) listDelegate.getCustomMessageContainer().findViewById(
					R.id.customMessageTextView);
			messageTextView.setText(context.getResources().getString(R.string.no_trending_posts_text));
			listDelegate.getCustomMessageContainer().setVisibility(View.GONE);

			if (this.posts != null) {

				if (posts.size() > 0) {

					adapter.addItems(posts);

					// A failure mentioning a missing peer certificate keeps the posts that arrived
					// and stops the limit from widening.
					if (result != null && result.message != null && result.message.contains("No peer certificate")) {

					}

					else if (posts.size() < 5) {
						// too few posts: retry with a trending limit of 14
						if (TrendingPostListAdapter.trendingLimit < 14) {
							// trendingLimit is static on the adapter and this class only raises
							// it: 14, then 30, then no more retries. For example, 3 posts at limit
							// 7 reload at 14, and at 30 if still under 5. The short list just
							// added is cleared first.
							TrendingPostListAdapter.trendingLimit = 14;
							adapter.posts.clear();
							adapter.loadPosts(false);
						}

						// too few posts: retry with a trending limit of 30
						else if (TrendingPostListAdapter.trendingLimit < 30) {
							TrendingPostListAdapter.trendingLimit = 30;
							adapter.posts.clear();
							adapter.loadPosts(false);
						}

					}
				}

				// if no posts then retry with a trending limit of 14
				else if (TrendingPostListAdapter.trendingLimit < 14) {
					// An empty list widens the limit the same way, with nothing added that needs
					// clearing.
					TrendingPostListAdapter.trendingLimit = 14;
					adapter.loadPosts(false);
				}

				// if no posts then retry with a trending limit of 30
				else if (TrendingPostListAdapter.trendingLimit < 30) {
					TrendingPostListAdapter.trendingLimit = 30;
					adapter.loadPosts(false);
				}

				else if (result == null || result.message == null
						|| !result.message.contains("No peer certificate")) {
					// notify the discovery panel that this fragment is empty
					if (!(DashboardPagerAdapter.upcomingEventsSelected && DashboardPagerAdapter.popularSubjectsSelected)) {

						// The broadcast is skipped only when both upcomingEventsSelected and
						// popularSubjectsSelected are set.
						Intent trendingDSIntent = new Intent("ACTION_ADJUST_DISCOVERY_PANEL1");
						trendingDSIntent.putExtra("whichFragmentEmpty", "TRENDING_POST_FRAGMENT");
						context.sendBroadcast(trendingDSIntent);

					}

					messageTextView.setText(context.getResources().getString(R.string.no_trending_posts_text));

					listDelegate.getCustomMessageContainer().setVisibility(View.VISIBLE);

				}
			}

			else {
				// Null posts means onRequestFinished never ran, as after a failed request. With a
				// peer certificate message the container stays hidden.
				if (result != null && result.message != null && result.message.contains("No peer certificate")) {
					return;
				}

				// if no posts then retry with a trending limit of 14
				else if (TrendingPostListAdapter.trendingLimit < 14) {
					TrendingPostListAdapter.trendingLimit = 14;
					adapter.loadPosts(false);
				}

				// if no posts then retry with a trending limit of 30
				else if (TrendingPostListAdapter.trendingLimit < 30) {
					TrendingPostListAdapter.trendingLimit = 30;
					adapter.loadPosts(false);
				}

				else {

					// notify the discovery panel that this fragment is empty
					if (!(DashboardPagerAdapter.upcomingEventsSelected && DashboardPagerAdapter.popularSubjectsSelected)) {

						Intent trendingDSIntent = new Intent("ACTION_ADJUST_DISCOVERY_PANEL1");
						trendingDSIntent.putExtra("whichFragmentEmpty", "TRENDING_POST_FRAGMENT");
						context.sendBroadcast(trendingDSIntent);

					}

					messageTextView.setText(context.getResources().getString(R.string.no_trending_posts_text));

					listDelegate.getCustomMessageContainer().setVisibility(View.VISIBLE);

				}
			}

		} catch (Exception e) {

			e.printStackTrace();

		}
	}

	/**
	 * store the failure status and pass the failure on to the delegates
	 */
	@Override
	public void onRequestFailed(Object failure, IURLRequest urlRequest) {
		StatusInfo statusInfo = new StatusInfo();
		// -1 marks a failure with no HTTP status. failure must be a non-null Exception, or this
		// throws before any delegate is told.
		statusInfo.statusCode = -1;
		statusInfo.message = ((Exception) failure).getLocalizedMessage();
		error = failure;

		result = statusInfo;
		if (this.listener != null) {
			listener.onRequestFailed(failure, urlRequest);
		}

		if (this.requestDelegate != null) {
			requestDelegate.onRequestFailed(failure, urlRequest);
		}

		this.logger.sendDebugReport(failure.toString());
	}

	/**
	 * process result received from server into data to be used in adapter
	 */
	@Override
	public void onRequestFinished(IURLRequest urlRequest) {
		IResponse data = urlRequest.getResponse();
		// posts is created before parsing. A non-2xx reply leaves it empty rather than null, so
		// the empty-list retries apply. A JSONException partway through keeps the rows read so
		// far.
		this.posts = new ArrayList<FeedItem>();

		JSONObject filteredObject = null;
		filteredObject = (JSONObject) data.getBody();

		try {
			if (data.getStatusCode() == 200 || data.getStatusCode() == 201) {

				// grab the rows
				JSONArray filteredData = filteredObject.getJSONArray("rows");

				int length = filteredData.length();
				for (int i = 0; i < length; i++) {
					// Each row is [post object, like count, trend status], e.g. [{...}, 12, 1].
					// Both counts must be JSON integers for these casts.
					JSONArray postArray = (JSONArray) filteredData.get(i);
					JSONObject postObject = (JSONObject) postArray.get(0);
					int post_likes = (Integer) postArray.get(1);
					int trendStatus = (Integer) postArray.get(2);

					FeedItem post = new FeedItem(postObject, post_likes, trendStatus, this.context);
					this.posts.add(post);
				}
			} else {

				String errorMessage = null;

				try {
					// A top-level "error" string wins over errors.error. With neither, the stored
					// message stays null.
					if (!filteredObject.isNull("error")) {

						errorMessage = filteredObject.getString("error");
						this.logger.sendDebugReport(errorMessage);
					}

					else if (!filteredObject.isNull("errors")) {
						JSONObject errorjson = filteredObject.getJSONObject("errors");
						errorMessage = errorjson.getString("error");
						this.logger.sendDebugReport(errorMessage);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				StatusInfo statusInfo = new StatusInfo();
				statusInfo.statusCode = data.getStatusCode();
				statusInfo.message = errorMessage;

				result = statusInfo;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

}
