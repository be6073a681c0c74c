/*
 * Fetches the logged-in user's message filters over HTTP in the background, turns each returned
 * item into a menu entry, and announces the result by broadcast. doInBackground issues a GET
 * through UrlRequest, which reports back through onRequestFinished or onRequestFailed. Those
 * callbacks store the parsed list in filterItems and post a message to the handler, which
 * publishes it as the static sharedFilters and sends a "FILTER_REQUEST" broadcast. When a
 * non-paging load reports more entries than pageThreshold, onPostExecute has the handler start a
 * second loader sized to fetch the whole total in one request. A missing peer certificate instead
 * opens a dialog that either retries or logs out.
 */
package com.tibco.tibbr.android.request;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.model.MenuModel;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.StatusInfo;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.http.ResponseParser;
import com.tibco.tibbr.http.UrlRequest;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterLoader extends AsyncTask<Object, Integer, Object> implements
		IRequestDelegate, IRequestModel {

	/**
	 * Items parsed from the latest response; they become sharedFilters when msgDone is handled.
	 */
	private ArrayList<MenuModel> filterItems;
	/**
	 * Shared across loaders; each msgDone clears the old list object and then points this field at
	 * the new loader's filterItems, so holders of the old reference see an empty list.
	 */
	public static ArrayList<MenuModel> sharedFilters = new ArrayList<MenuModel>();
	/**
	 * total_entries from the last successful response, or -1 when the field is null; compared with
	 * pageThreshold to decide on paging.
	 */
	int totalEntries;
	String lastUrl = null;
	private final int msgDone = 1;
	private final int msgMore = 201;
	/**
	 * A non-paging load starts a follow-up fetch only when totalEntries is strictly greater than
	 * this.
	 */
	int pageThreshold = 5;
	Context context;
	/**
	 * Set on follow-up loaders so that their onPostExecute never starts yet another fetch.
	 */
	public boolean isPaging;
	/**
	 * Every filter item takes the icon at this position from both icon lists, so each list needs
	 * at least 16 entries.
	 */
	final int iconIndex = 15;
	TibbrUtils storage;
	private ArrayList<Drawable> iconDrawables;
	private ArrayList<Drawable> selectedDrawables;	
	/**
	 * Becomes the request's keepAlive flag when SSL validation is on; otherwise keepAlive is
	 * forced true.
	 */
	public boolean cacheEnabled;
	private int msgCertError = 101;
	private int statusCode;

	@Override
	public final void setStatus(int statusCode) {
		this.statusCode = statusCode;
	}

	/**
	 * Built with no looper argument, so messages are handled on the thread that constructed this
	 * loader.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == msgDone) {
				Intent intent = new Intent();
				if (sharedFilters != null && sharedFilters.size() > 0)
					sharedFilters.clear();
				sharedFilters = filterItems;
				intent.setAction("FILTER_REQUEST");
				context.sendBroadcast(intent);
			} else if (msg.what == msgMore) {
				// A total of -1 (field absent) becomes 999; a total of 37 yields a URL asking for
				// 37 entries, fetched in one request.
				if (totalEntries < 0)
					totalEntries = 999;
				String filterUrl = TibbrUtils
						.buildFullUrl(ApiUrls.buildMessageFiltersUrl(
								AppSettings.getLoggedInUserId(), totalEntries));
				// The new loader keeps its own default threshold, but isPaging = true stops it
				// from paging again.
				pageThreshold = 999;
				FilterLoader loader = new FilterLoader(context, delegate);
				loader.isPaging = true;
				loader.cacheEnabled = false;
				loader.execute(filterUrl);
			} else if (msg.what == msgCertError) {
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
						context);
				dialogBuilder.setCancelable(false);
				dialogBuilder.setTitle(context
						.getString(R.string.server_certificate_error_dialog_title));
				dialogBuilder.setMessage(context
						.getString(R.string.server_certificate_error_dialog_message));
				dialogBuilder.setPositiveButton(
						context.getString(R.string.yes_button),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								// A paging loader retries with the full-size URL; a first-page
								// loader repeats lastUrl with cacheEnabled set.
								if (isPaging) {
									if (totalEntries < 0)
										totalEntries = 999;
									String filterUrl = TibbrUtils
											.buildFullUrl(ApiUrls
													.buildMessageFiltersUrl(
															AppSettings
																	.getLoggedInUserId(),
															totalEntries));
									pageThreshold = 999;
									FilterLoader loader = new FilterLoader(
											context, delegate);
									loader.isPaging = true;
									loader.cacheEnabled = false;
									loader.execute(filterUrl);
								} else {
									FilterLoader loader = new FilterLoader(
											context, delegate);
									loader.cacheEnabled = true;
									loader.execute(lastUrl);
								}
								arg0.dismiss();
							}
						});
				dialogBuilder.setNegativeButton(
						context.getString(R.string.no_text_button),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								// Declining the certificate prompt ends the session instead of
								// retrying.
								TibbrUtils.logout(context);
								arg0.dismiss();
							}
						});
				dialogBuilder.show();
			}
		}
	};

	IRequestDelegate delegate;

	/**
	 * Icon lists are loaded once per loader and reused for every parsed item.
	 */
	public FilterLoader(Context ctx, IRequestDelegate del) {
		context = ctx;
		storage = new TibbrUtils(context);
		iconDrawables = storage.getMenuIcons();
		delegate = del;
		selectedDrawables = storage.getSelectedMenuIcons();
	}

	/**
	 * A null object or a missing "items" array yields an empty list; a malformed entry is skipped
	 * while the rest are kept, each disabled and given the shared filter icon and subtitle.
	 */
	private ArrayList<?> parseFilters(JSONObject filters) {

		ArrayList<MenuModel> items = new ArrayList<MenuModel>();

		if (filters != null) {
			try {
				JSONArray filterItems = filters.getJSONArray("items");

				for (int i = 0, len = filterItems.length(); i < len; i++) {
					try {

						JSONObject item = filterItems.getJSONObject(i);
						MenuModel menuModel = new MenuModel(item);
						menuModel.iconDrawable = iconDrawables.get(iconIndex);
						menuModel.placeholderDrawable = selectedDrawables.get(iconIndex);
						menuModel.enabled = false;
						menuModel.subtitle = context.getString(R.string.filters_menu);
						items.add(menuModel);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return items;
	}

	@Override
	protected Object doInBackground(Object... params) {

		UrlRequest client = null;

		try {
			// Kept so the certificate dialog can repeat the same request.
			lastUrl = (String) params[0];
			ResponseParser response = new ResponseParser();
			client = new UrlRequest(lastUrl, this, context);

			boolean isKeepAlive = AppSettings.isValidateSslCert();
			if (isKeepAlive) {
				client.keepAlive = this.cacheEnabled;
			} else {
				client.keepAlive = true;
			}

			try {
				client.headers = TibbrUtils.getDefaultHeaders();
				client.method = "GET";
				client.response = response;
				client.cacheable = true;
				// Results arrive through onRequestFinished or onRequestFailed, not through this
				// method's return value.
				client.execute();
			} catch (Exception ex) {
				Logger.getLogger(FilterMenuTask.class.getName()).log(
						Level.SEVERE, null, ex);
			}
		} catch (Exception ex) {
			Logger.getLogger(FilterMenuTask.class.getName()).log(Level.SEVERE,
					null, ex);
		}

		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		// Example: total_entries 12 on a first-page loader exceeds 5, so msgMore starts the full
		// fetch.
		if (totalEntries > pageThreshold && isPaging == false) {
			handler.sendEmptyMessage(msgMore);
		}
	}

	@Override
	public void onRequestFailed(Object result, IURLRequest request) {


		StatusInfo info = new StatusInfo();
		info.statusCode = -1;
		info.message = ((Exception) result).getLocalizedMessage();
		// A failed request publishes an empty filter list.
		filterItems = (ArrayList<MenuModel>) parseFilters(null);
		// Certificate failures go to the dialog; any other failure publishes the empty list at
		// once.
		if (result != null && ((Exception) result) != null
				&& ((Exception) result).getMessage() != null
				&& ((Exception) result).getMessage().contains("No peer certificate"))
			handler.sendEmptyMessage(msgCertError);
		else 
			handler.sendEmptyMessage(msgDone);
		
		// This home-screen broadcast is sent on every failure, whichever message was posted.
		Intent intent = new Intent();
		intent.setAction("com.tibco.tibbr.android.controllers.UIHomeScreen.Broadcast");
		context.sendBroadcast(intent);
		if (delegate != null) {
			delegate.onRequestFailed(result, request);
		}
		storage.logExceptionReport(FilterLoader.class.getSimpleName(), (Exception) result);
	}

	@Override
	public void onRequestFinished(IURLRequest request) {
		JSONObject result = null;
		IResponse response = request.getResponse();
		result = (JSONObject) response.getBody();
		String errorMessage = null;
		// A null body skips parsing but still ends with msgDone, publishing filterItems as it
		// stands.
		if (result != null) {
			// For non-2xx replies the body is parsed anyway, usually giving no items, and the
			// message from "error" or "errors.error" is logged.
			if ((response.getStatusCode() != HttpStatus.SC_OK &&
					response.getStatusCode() != HttpStatus.SC_CREATED)) {
				filterItems = (ArrayList<MenuModel>) parseFilters(result);
				try {

					if (result != null && !result.isNull("error")) {
						errorMessage = result.getString("error");
						storage.logErrorMessage(FilterLoader.class.getSimpleName(), errorMessage);
					} else if (result != null && !result.isNull("errors")) {
						JSONObject errors = result.getJSONObject("errors");
						errorMessage = errors.getString("error");
						storage.logErrorMessage(FilterLoader.class.getSimpleName(), errorMessage);
					}
				} catch (Exception e) {
					storage.logExceptionReport(FilterLoader.class.getSimpleName(), e);
					e.printStackTrace();
				}
				StatusInfo info = new StatusInfo();
				info.statusCode = response.getStatusCode();
				info.message = errorMessage;

			} else {
				// Parsing the total is isolated so that a bad value still lets the items be parsed
				// and cached.
				try {
					if (result.isNull("total_entries"))
						totalEntries = -1;
					else
						totalEntries = result.getInt("total_entries");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				filterItems = (ArrayList<MenuModel>) parseFilters(result);
				// Only successful bodies are cached.
				TibbrUtils.cacheResponse(result, AppConstants.cacheDirectory
						+ "/.filterobject", "filtersInfo");
			}
		}
		handler.sendEmptyMessage(msgDone);
	}
}
