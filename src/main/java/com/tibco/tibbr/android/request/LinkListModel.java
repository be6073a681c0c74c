package com.tibco.tibbr.android.request;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.raweng.async.AsyncTaskBase;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IDataSource;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.Retryable;
import com.tibco.tibbr.android.controllers.UIShowLinksList;
import com.tibco.tibbr.android.model.Link;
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
 * This class is responsible for handling API call for getting list of Links for
 * authenticated users
 */

public class LinkListModel extends AsyncTaskBase<Object, Integer, Object> implements IRequestModel {

	public boolean forceRefresh;
	private StatusInfo error = null;
	Object failure = null;
	private String url = null;

	/**
	 * datasource : Datasource Object
	 */
	private IDataSource dataSource;

	private Context context = null;
	
	/**
	 * totalEntries : Total number of entries reported by the server
	 */
	private int totalEntries = -1;

	/**
	 * items : Links that will be displayed
	 */
	private ArrayList<Link> items;

	/**
	 * listDelegate : delegate giving access to the list views
	 */
	private IListDelegate listDelegate;

	/**
	 * subtitle : Subtitle for no more data message
	 */
	private String subtitle = "";

	/**
	 * message : message for no more data message
	 */
	private String message = "";

	/**
	 * buttonEnabled : no more data button enable or disable
	 */
	private boolean buttonEnabled = false;

	/**
	 * textColor : no more data text color
	 */
	private String textColor = "#313131";

	/**
	 * tag : result tag of the request
	 */
	String tag = null;

	/**
	 * callback : callback after completion of API response
	 */
	private Retryable callback;

	/**
	 * isFirstPage : if first page
	 */
	private boolean isFirstPage = false;

	/**
	 * self : Self object for getting instance
	 */
	final LinkListModel self;

	/**
	 * delegate : receives the response of the API call
	 */
	public IRequestDelegate delegate;

	/**
	 * fallbackDelegate : additionally notified when the request fails
	 */
	private IRequestDelegate fallbackDelegate;

	private TibbrUtils utils;

	@Override
	public final void setStatus(int statusCode) {
		this.statusCode = statusCode;
	}

	private int statusCode;

	/**
	 * this is the constructor with the context, dataSource, list delegate,
	 * fallback delegate and callback
	 * 
	 * @param context
	 *            : The context
	 * @param dataSource
	 *            : DataSource Object
	 * @param listDelegate
	 *            : delegate giving access to the list views
	 * @param fallbackDelegate
	 *            : delegate notified when the request fails
	 * @param callback
	 *            : called after the data has been handed to the data source
	 */
	public LinkListModel(final Context context, IDataSource dataSource,
			IListDelegate listDelegate, IRequestDelegate fallbackDelegate, Retryable callback) {
		this.context = context;
		this.dataSource = dataSource;
		this.self = this;
		this.listDelegate = listDelegate;
		this.callback = callback;
		this.fallbackDelegate = fallbackDelegate;
		utils = new TibbrUtils(this.context);
		if (listDelegate != null) {
			isFirstPage = listDelegate.isRefreshing();
		}
	}

	/**
	 * Parses the response object, stores the total entry count and creates
	 * the list of Links.
	 * 
	 * @param data
	 *            JSONObject to parse
	 * @return final ArrayList<Object> returns Received Items from Server
	 */
	@SuppressWarnings("rawtypes")
	private ArrayList<?> parseItems(JSONObject data) {
		final ArrayList<Link> rItems = new ArrayList<Link>();
		try {
			this.totalEntries = data.getInt("total_entries");
			JSONArray items = data.getJSONArray("items");
			for (int itemIndex = 0; itemIndex < items.length(); itemIndex++) {
				JSONObject itemJSONObject = items.getJSONObject(itemIndex);
				final Link link = new Link(itemJSONObject);
				rItems.add(link);
			}
		} catch (final JSONException e) {
			e.printStackTrace();
		}
		return rItems;
	}


	/**
	 * Performs the request in background.
	 * 
	 * @param params
	 *            params[0] is the request URL, params[1] the result tag
	 */
	@Override
	protected final Object doInBackground(Object... params) {
		try {
			error = null;
			url = (String) params[0];
			this.tag = (String) params[1];
			final ResponseParser responseParser = new ResponseParser();
			UrlRequest request = new UrlRequest(url, this, this.context);
			if (AppSettings.isValidateSslCert()) {
				request.keepAlive = this.forceRefresh;
			} else {
				request.keepAlive = true;
			}
			try {
				request.headers = TibbrUtils.getAuthHeaders();
				request.method = "GET";
				request.response = responseParser;
				request.resultText = this.tag;
				request.cacheable = true;
				request.execute();
			} catch (Exception ex) {
				Logger.getLogger(LinkListModel.class.getName()).log(
						Level.SEVERE, null, ex);
			}
			if (isCancelled()) {
			}
		} catch (Exception ex) {
			Logger.getLogger(LinkListModel.class.getName()).log(Level.SEVERE,
					null, ex);
		}
		return null;
	}

	/**
	 * This method is called before calling the doInBackground method.
	 */
	@Override
	protected final void onPreExecute() {
		final ConnectivityManager conMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conMgr.getActiveNetworkInfo() == null) {
			if (context instanceof UIShowLinksList) {
				delegate.onRequestFailed(context
						.getString(R.string.no_internet_connection_error_text),
						null);
			}
			cancel(true);
		} else if (listDelegate != null) {
			if (listDelegate.getSeeMoreButton() != null) {
				listDelegate.getSeeMoreButton().setClickable(false);
			}
			if (isFirstPage) {
				if (dataSource.getItemCount() == 0) {
					listDelegate.getListView().setVisibility(View.GONE);
					listDelegate.getCustomMessageContainer().setVisibility(View.GONE);
				}
			} else {
				if (listDelegate.getFooterSwitcher() != null) {
					listDelegate.getFooterSwitcher().showNext();
				}
			}
		}
	}

	/**
	 * This method will be called at the end of the background work. It hands
	 * the received Links to the data source and updates the list views, or
	 * shows the error.
	 */
	@Override
	protected final void onPostExecute(final Object obj) {
		if (isFirstPage && dataSource != null) {
			dataSource.clearItems();
		}
		if (error != null) {

			
			if (error != null && error.message != null) {
				if (error.message.contains("No peer certificate")) {
					
				} else {
					Toast.makeText(context, error.message, Toast.LENGTH_SHORT)
					.show();
				}
				
				
				if (failure != null) {
					if (failure.toString().contains("Connection timed out")
							|| failure.toString().contains(
									"Network unreachable")
									|| failure.toString().contains(
											"The operation timed out")
											|| failure.toString().contains("UnknownHostException")) {
						listDelegate.getListView().getEmptyView().setVisibility(
								View.GONE);

					}
				}
				if (listDelegate != null) {
					if (error != null && !error.message.contains("No peer certificate")) {
						
						listDelegate.getListView().setVisibility(View.GONE);
						listDelegate.getCustomMessageContainer().setVisibility(
								View.VISIBLE);
					}
					if (!isFirstPage) {
						if (listDelegate.getFooterSwitcher() != null) {
							listDelegate.getFooterSwitcher().showPrevious();
						}
					}
					if (listDelegate.getSeeMoreButton() != null) {
						listDelegate.getSeeMoreButton().setClickable(true);
					}
				}
			}
		} else {
			if (items != null && items.size() > 0) {
				if (dataSource != null) {
					dataSource.addItems(items);
				}
			}
			if (dataSource != null) {

				dataSource.setTotalCount(this.totalEntries);
				if ((this.totalEntries != 0) && (dataSource.getItemCount() != 0)) {
					if (dataSource.getItemCount() == this.totalEntries) {
						message = context
								.getString(R.string.no_more_link_error_text);
						buttonEnabled = false;
					} else {
						message = context
								.getString(R.string.no_more_link_error_text);
						buttonEnabled = true;
						textColor = "#00568d";
					}
				} else {
					message = context.getString(R.string.no_link_error_text);
					listDelegate.getListView().getEmptyView().setVisibility(
							View.GONE);
					buttonEnabled = false;
				}
			}
			if (callback != null) {
				callback.onRetry();
			}

			if (isCancelled()) {
			} else {
				if (listDelegate != null) {
					listDelegate.getCustomMessageContainer().setVisibility(
							View.GONE);
					listDelegate.getListView().setVisibility(
							View.VISIBLE);
					if (!isFirstPage) {
						if (listDelegate.getFooterSwitcher() != null) {
							listDelegate.getFooterSwitcher().showPrevious();
						}
					}
					if (listDelegate.getSeeMoreButton() != null) {
						Button noMorbutton = listDelegate.getSeeMoreButton();
						String totalText = message
								+ "\n" + subtitle;
						String firstTextColor = textColor;
						SpannableString spannableString = new SpannableString(
								totalText);
						ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(
								Color.parseColor(firstTextColor));
						spannableString.setSpan(foregroundColorSpan, 0,
								message.length(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						noMorbutton.setText(spannableString);
						listDelegate.getSeeMoreButton().setClickable(buttonEnabled);
					}
				}
			}
		}
	}

	@Override
	protected final void onCancelled() {
		super.onCancelled();
	}


	/**
	 * Called when the request fails; records the error and notifies the
	 * delegates.
	 * 
	 * @param object
	 *            the exception
	 * @param parameters
	 *            the failed request
	 */
	@Override
	public void onRequestFailed(Object object, IURLRequest parameters) {
		StatusInfo tempError = new StatusInfo();
		tempError.statusCode = -1;
		tempError.message = ((Exception) object).getLocalizedMessage();
		failure = object;
		error = tempError;
		if (delegate != null) {
			delegate.onRequestFailed(object, parameters);
		}
		if (fallbackDelegate != null) {
			fallbackDelegate.onRequestFailed(object, parameters);
		}
		utils.sendDebugReport(object.toString());
	}

	/**
	 * This is to successfully handle the response of the Api call.
	 * 
	 * @param request
	 *            the finished request holding the response
	 * 
	 */

	@Override
	public void onRequestFinished(IURLRequest request) {
		IResponse response = request.getResponse();
		JSONObject data = (JSONObject) response.getBody();
		if (data != null) {
			if ((response.getStatusCode() != 200) && (response.getStatusCode() != 201)) {
				String message = null;
				try {
					if (!data.isNull("error")) {
						message = data.getString("error");
						if (delegate != null) {
							delegate.onRequestFailed(message, request);
						}
						utils.sendDebugReport(message);
					} else if (!data.isNull("errors")) {
						JSONObject errorMsgs = data.getJSONObject("errors");
						message = errorMsgs.getString("error");
						if (delegate != null) {
							delegate.onRequestFailed(request, request);
						}
						utils.sendDebugReport(message);
					}
				} catch (Exception e) {
					utils.sendDebugReport(e.toString());
					e.printStackTrace();
				}
				StatusInfo tempError = new StatusInfo();
				tempError.statusCode = response.getStatusCode();
				tempError.message = message;
				error = tempError;
				
			} else {
				items = (ArrayList<Link>) parseItems(data);
				delegate.onRequestFinished(request);
			}
		}
	}
}
