package com.tibco.tibbr.android.request2;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.raweng.async.AsyncTaskBase;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters2.EventListAdapter;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.IMessageDataSource;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.controllers.tablet.UpcomingEventsFragment;
import com.tibco.tibbr.android.model.CalendarEvent;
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
 * This model class is used to fetch upcoming events
 * 
 * 
 */
public class UpcomingEventsModel extends AsyncTaskBase<Object, Integer, Object> implements IRequestModel {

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

	/** page for events */
	private int page;

	/** list of received events */
	private ArrayList<CalendarEvent> events;

	/** instance of message Data source */
	private IMessageDataSource dataSource;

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

	/** Event list Adapter */
	private EventListAdapter adapter;

	/**
	 * Constructor of UpcomingEventsModel class
	 * 
	 * @param context
	 *            : current activities context
	 * @param dataSource
	 *            : message data source
	 * @param adapter
	 *            : events adapter
	 * @param listDelegate
	 * @param delegate
	 */
	public UpcomingEventsModel(Context context, IMessageDataSource dataSource, EventListAdapter adapter,
			IListDelegate listDelegate, IRequestDelegate delegate) {
		super();
		this.context = context;
		this.dataSource = dataSource;
		this.listDelegate = listDelegate;
		requestDelegate = delegate;
		this.adapter = adapter;
		if (this.listDelegate != null) {
			// refresh is read once here. When it is true, the adapter is cleared before results
			// are applied.
			refresh = this.listDelegate.isRefreshing();
		}
		this.logger = new TibbrUtils(this.context);
	}

	/**
	 * parse list of events
	 */
	private static ArrayList<CalendarEvent> parseEvents(JSONObject message) {
		ArrayList<CalendarEvent> events = new ArrayList<CalendarEvent>();

		try {
			// getJSONArray throws rather than returning null when "items" is missing, so a missing
			// key gives an empty list. A bad entry keeps only the events parsed before it.
			JSONArray entries = message.getJSONArray("items");

			if (entries != null) {

				for (int i = 0; i < entries.length(); i++) {
					events.add(new CalendarEvent(entries.getJSONObject(i)));
				}
			}

		}

		catch (JSONException e) {
			e.printStackTrace();
		}

		return events;
	}

	/**
	 * async method to call in background
	 */
	@Override
	protected final Object doInBackground(Object... resultobject) {

		try {
			result = null;

			/**
			 * store url for make call, taken from the first argument
			 */
			url = (String) resultobject[0];

			ResponseParser response = new ResponseParser();

			request = new UrlRequest(url, this, context);

			// / validate device level settings
			if (AppSettings.isValidateSslCert()) {
				// Keep-alive follows useCache only while certificate validation is on. Otherwise
				// it is always set.
				request.keepAlive = this.useCache;
			} else {
				request.keepAlive = true;
			}

			try {
				request.resultText = query;
				request.headers = TibbrUtils.getDefaultHeaders();
				request.method = "GET";
				request.response = response;
				request.cacheable = false;
				request.execute();
			} catch (Exception e) {
				Logger.getLogger(UpcomingEventsModel.class.getName()).log(Level.SEVERE, null, e);

			}

		} catch (Exception e) {
			Logger.getLogger(UpcomingEventsModel.class.getName()).log(Level.SEVERE, null, e);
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
			 * clear events list if refreshed
			 * 
			 */
			if (refresh) {
				adapter.clear();
			}

			// events stays null when the body was null, the status was not 200 or 201, or no
			// callback ran. A peer certificate message ends silently. Otherwise the empty
			// broadcast goes out, but the message container is not shown.
			if (this.events == null) {
				if (result != null && result.message != null && result.message.contains("No peer certificate")) {
					return;
				}

				// notify the discovery panel that this fragment is empty
				Intent upcomingEventsDSIntent = new Intent("ACTION_ADJUST_DISCOVERY_PANEL1");
				upcomingEventsDSIntent.putExtra("whichFragmentEmpty", "UPCOMING_EVENT_FRAGMENT");
				context.sendBroadcast(upcomingEventsDSIntent);

				return;
			}

			if (this.events.size() > 0) {

				adapter.addItems(this.events);

				try {
					// The adapter already holds the events, so a failure here, such as a null
					// upcomingTextView, is ignored.
					TextView messageTextView = (TextView) listDelegate.getCustomMessageContainer().findViewById(
							R.id.customMessageTextView);
					messageTextView.setText(context.getResources().getString(R.string.no_upcoming_event_text));
					UpcomingEventsFragment.upcomingTextView.setVisibility(View.GONE);
				} catch (Exception e) {
					// do nothing
				}

				return;
			}

			else {
				// notify the discovery panel that this fragment is empty
				if (result != null && result.message != null && result.message.contains("No peer certificate")) {

				} else {
					Intent upcomingEventsDSIntent = new Intent("ACTION_ADJUST_DISCOVERY_PANEL1");
					upcomingEventsDSIntent.putExtra("whichFragmentEmpty", "UPCOMING_EVENT_FRAGMENT");
					context.sendBroadcast(upcomingEventsDSIntent);
				}
			}

			listDelegate.getCustomMessageContainer().setVisibility(View.VISIBLE);

			try {
				TextView messageTextView = (TextView) listDelegate.getCustomMessageContainer().findViewById(
						R.id.customMessageTextView);

				messageTextView.setText(context.getResources().getString(R.string.no_upcoming_event_text));

				// Raised within its parent so the empty-state text is drawn above sibling views.
				UpcomingEventsFragment.upcomingTextView.bringToFront();
				UpcomingEventsFragment.upcomingTextView.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				// do nothing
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
		// -1 marks a failure with no HTTP status. failure must be a non-null Exception.
		statusInfo.statusCode = -1;
		statusInfo.message = ((Exception) failure).getLocalizedMessage();
		error = failure;

		result = statusInfo;
		if (listener != null) {
			listener.onRequestFailed(failure, urlRequest);
		}

		if (requestDelegate != null) {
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

		JSONObject filteredObject = null;
		filteredObject = (JSONObject) data.getBody();

		try {
			// A null body leaves both events and result null. onPostExecute then broadcasts the
			// fragment as empty.
			if (filteredObject != null) {
				if (data.getStatusCode() == 200 || data.getStatusCode() == 201) {
					this.events = parseEvents(filteredObject);
				} else {

					String errorMessage = null;

					try {
						// A top-level "error" string wins over errors.error. With neither, no one
						// is notified and the message stays null.
						if (!filteredObject.isNull("error")) {

							errorMessage = filteredObject.getString("error");
							if (listener != null) {
								// The listener gets the error text as a String, not an Exception,
								// and requestDelegate is not told of this failure.
								listener.onRequestFailed(errorMessage, urlRequest);
							}
							this.logger.sendDebugReport(errorMessage);
						}

						else if (!filteredObject.isNull("errors")) {
							JSONObject errorjson = filteredObject.getJSONObject("errors");
							errorMessage = errorjson.getString("error");
							if (listener != null) {
								listener.onRequestFailed(errorMessage, urlRequest);
							}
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
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
