/*
 * Builds the filter side menu: on a background thread it issues a cacheable GET for the URL passed
 * to execute, with this task as the request's delegate, so the outcome arrives in
 * onRequestFinished or onRequestFailed. Both callbacks rebuild menuItems through buildMenuItems
 * and record failures in the shared error field. Only a 200 or 201 JSON reply adds server filters;
 * an error reply adds them only if its JSON still holds a readable "items" array, and a failed
 * request adds none. The reply's total_entries count is kept, and onPostExecute compares it with
 * loadedCount and complete to decide which message to post to handler and whether to send the
 * home-screen reset broadcast.
 */
package com.tibco.tibbr.android.request;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.model.MenuModel;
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

/**
 * Fetch Filter Menu Task
 */
public class FilterMenuTask extends AsyncTask<Object, Integer, Object>
		implements IRequestDelegate, IRequestModel {
	/**
	 * Cleared at the start of each background run and set by either callback; onPostExecute reads
	 * it to pick the error path.
	 */
	private StatusInfo error;
	private String url;
	public boolean complete;
	/**
	 * Only consulted when SSL certificate validation is on, where it becomes the request's
	 * keepAlive flag; otherwise keepAlive is forced true.
	 */
	public boolean useCache;
	private int requestMode;
	private Context context;
	private TibbrUtils errorLogger;
	/**
	 * Menu list rebuilt by every callback; it holds the built-in entries and, after a successful
	 * reply, the server filters.
	 */
	private ArrayList<MenuModel> menuItems;
	private IRequestDelegate delegate;

	/**
	 * Icon lists are indexed by position: entries use 0 to 9, 15 and 16, and server filters all
	 * share index 12, so both lists need at least 17 drawables.
	 */
	private ArrayList<Drawable> icons;
	private ArrayList<Drawable> activeIcons;
	/**
	 * Taken from total_entries; stays -1 when the reply has that key as null, which makes the
	 * more-to-load test in onPostExecute false.
	 */
	private int totalEntries;
	private int loadedCount;
	Handler handler;

	/**
	 * Icons are loaded once here, so every later buildMenuItems call reuses the same drawable
	 * lists.
	 */
	public FilterMenuTask(Context ctx, IRequestDelegate del) {
		context = ctx;
		errorLogger = new TibbrUtils(context);
		icons = errorLogger.getMenuIcons();
		activeIcons = errorLogger.getSelectedMenuIcons();
		delegate = del;
	}

	@Override
	protected Object doInBackground(Object... args) {
		try {

			error = null;
			// The first execute argument must be a String URL; a wrong type throws
			// ClassCastException, which the outer catch only logs.
			url = (String) args[0];

			ResponseParser response = new ResponseParser();
			UrlRequest request = new UrlRequest(url, this, this.context);

			if (AppSettings.isValidateSslCert()) {
				request.keepAlive = this.useCache;
			} else {
				request.keepAlive = true;
			}

			try {
				request.headers = TibbrUtils.getDefaultHeaders();
				request.method = "GET";
				request.response = response;
				// Unlike message actions, this GET is marked cacheable, and a successful reply is
				// also written to disk in onRequestFinished.
				request.cacheable = true;
				request.execute();

			} catch (Exception e) {
				Logger.getLogger(FilterMenuTask.class.getName()).log(
						Level.SEVERE, null, e);
			}

		} catch (Exception e) {

			Logger.getLogger(FilterMenuTask.class.getName()).log(Level.SEVERE,
					null, e);

		}

		// The result is unused; all outcome state lives in the fields written by the callbacks.
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {

		// When more entries remain than were loaded and complete is false, only message 201 is
		// posted and the reset broadcast is skipped; e.g. totalEntries 40 with loadedCount 20
		// takes this branch, while totalEntries -1 never does.
		if ((totalEntries > loadedCount) && !complete) {
			handler.sendEmptyMessage(201);
		} else {

			// An error with a null message shows no toast, but the handler message and the reset
			// broadcast below are still sent.
			if (error != null) {
				{
					// Rebuilding with null drops any server filters, leaving only the built-in
					// entries with settings last.
					menuItems = (ArrayList<MenuModel>) buildMenuItems(null);
					// Messages containing "No peer certificate" are not toasted, though message 1
					// is still posted.
					if (error.message != null
							&& !error.message.contains("No peer certificate")) {
						Toast.makeText(this.context, error.message,
								Toast.LENGTH_SHORT).show();
					}
					Message msg = new Message();
					msg.what = 1;
					handler.sendMessage(msg);
				}
			} else {
				Message msg = new Message();
				msg.what = 1;
				handler.sendMessage(msg);
			}

			// Sent on both the success and error paths once no further page is pending.
			Intent resetBtn = new Intent();
			resetBtn.setAction("com.tibco.tibbr.android.controllers.UIHomeScreen.Broadcast");
			this.context.sendBroadcast(resetBtn);

		}
	}

	@Override
	public void onRequestFailed(Object result, IURLRequest request) {
		StatusInfo aError = new StatusInfo();
		aError.statusCode = -1;
		// The failure object is assumed to be an Exception; anything else throws
		// ClassCastException here.
		aError.message = ((Exception) result).getLocalizedMessage();
		error = aError;

		// The reset broadcast goes out immediately on failure as well as from onPostExecute.
		Intent resetBtn = new Intent();
		resetBtn.setAction("com.tibco.tibbr.android.controllers.UIHomeScreen.Broadcast");
		this.context.sendBroadcast(resetBtn);

		if (delegate != null) {
			delegate.onRequestFailed(result, request);
		}

		// Built after the delegate is told of the failure, so the delegate cannot see this rebuilt
		// list yet.
		menuItems = (ArrayList<MenuModel>) buildMenuItems(null);
		errorLogger.sendDebugReport(result.toString());
	}

	@Override
	public void onRequestFinished(IURLRequest request) {
		IResponse response = request.getResponse();

		JSONObject json = (JSONObject) response.getBody();

		// Only a JSON body with status 200 or 201 is parsed. Anything else is stored as an error.
		if (null != json
				&& (response.getStatusCode() == 200 || response.getStatusCode() == 201)) {
				try {
					// A present but non-integer total_entries is only printed; totalEntries then
					// keeps its earlier value.
					totalEntries = json.isNull("total_entries") ? -1 : json
							.getInt("total_entries");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				menuItems = (ArrayList<MenuModel>) buildMenuItems(json);

				// The JSON is cached under the .filterobject path in the app cache directory with
				// the key filtersInfo.
				TibbrUtils.cacheResponse(json, AppConstants.cacheDirectory
						+ "/.filterobject",
						"filtersInfo");
		} else {
			// Non-2xx replies still pass their JSON here, so a server error body that happens to
			// contain "items" would add filters; a null body adds none.
			menuItems = (ArrayList<MenuModel>) buildMenuItems(json);
			String errorStr = null;
			try {
				// The message comes from a top-level "error" string, or else from "error" inside
				// an "errors" object; if neither exists it stays null and no toast is shown.
				if (json != null && !json.isNull("error")) {
					errorStr = json.getString("error");
					errorLogger.sendDebugReport(errorStr);
				} else if (json != null && !json.isNull("errors")) {
					JSONObject errorsObject = json.getJSONObject("errors");
					errorStr = errorsObject.getString("error");
					errorLogger.sendDebugReport(errorStr);
				}
			} catch (Exception e) {
				errorLogger.sendDebugReport(e.toString());
				e.printStackTrace();
			}
			// The stored status code is the HTTP one, unlike the -1 set for transport failures.
			StatusInfo aError = new StatusInfo();
			aError.statusCode = response.getStatusCode();
			aError.message = errorStr;
			error = aError;
		}
	}

	
	/**
	 * Sets the request mode.
	 * @param mode in int
	 * 
	 */
	@Override
	public final void setStatus(int mode) {
		this.requestMode = mode;
	}
	
	/**
	 * create menu items into Array(ArrayList<MenuModel>)
	 * @param json filters response, may be null
	 * 
	 */
	private ArrayList<?> buildMenuItems(JSONObject json) {

		// Api Version
		String apiVersion = AppSettings.getApiVersion();

		// Get the major/minor version of tibbr
		float tibbrVsersion = Float.valueOf(((apiVersion.length() > 3) ? apiVersion
				.substring(0, 3) : apiVersion));

		// Entries are appended in a fixed display order: wall, company stream, private, starred,
		// optional chat, optional mentions, announcements, optional groups, subjects, people, app
		// center, server filters, settings.
		ArrayList<MenuModel> items = new ArrayList<MenuModel>();

		// Built-in entries all share id -63 and start disabled.
		MenuModel model = new MenuModel();
		model.id = -63;
		model.iconDrawable = icons.get(0);
		model.placeholderDrawable = activeIcons.get(0);
		model.enabled = false;
		model.name = context.getResources().getString(
				R.string.filter_my_wall_menu_title);
		items.add(model);

		model = new MenuModel();
		model.id = -63;
		model.iconDrawable = icons.get(1);
		model.placeholderDrawable = activeIcons.get(1);
		model.enabled = false;
		model.name = context.getResources().getString(
				R.string.company_stream_menu_title);
		items.add(model);

		model = new MenuModel();
		model.id = -63;
		model.iconDrawable = icons.get(2);
		model.placeholderDrawable = activeIcons.get(2);
		model.enabled = false;
		model.name = context.getResources().getString(
				R.string.private_post_menu_title);
		items.add(model);

		model = new MenuModel();
		model.id = -63;
		model.iconDrawable = icons.get(3);
		model.placeholderDrawable = activeIcons.get(3);
		model.enabled = false;
		model.name = context.getResources().getString(
				R.string.starred_post_menu_title);
		items.add(model);

		// The version is the first three characters of the API version parsed as a float, e.g.
		// "3.2.1" becomes 3.2, which passes; "3.1.4" becomes 3.1 and hides chat.
		if ((tibbrVsersion >= 3.2)
				&& AppSettings.isChatFeature()) {
			model = new MenuModel();
			model.id = -63;
			model.iconDrawable = icons.get(4);
			model.placeholderDrawable = activeIcons.get(4);
			model.enabled = false;
			model.name = context.getResources().getString(
					R.string.chat_history_menu_title);
			items.add(model);
		}

		// The mentions entry is labelled with the user's full name rather than a string resource.
		if (AppSettings.isMentions()) {
			model = new MenuModel();
			model.id = -63;
			model.iconDrawable = icons.get(5);
			model.placeholderDrawable = activeIcons.get(5);
			model.enabled = false;
			model.name = AppSettings.getUserFullName();
			items.add(model);
		}

		model = new MenuModel();
		model.id = -63;
		model.iconDrawable = icons.get(6);
		model.placeholderDrawable = activeIcons.get(6);
		model.enabled = false;
		model.name = context.getResources().getString(
				R.string.announcement_post_menu_title);
		items.add(model);

		if (AppSettings.isGroupFeature()) {
			model = new MenuModel();
			model.id = -63;
			model.iconDrawable = icons.get(7);
			model.placeholderDrawable = activeIcons.get(7);
			model.enabled = false;
			model.name = context.getResources().getString(
					R.string.group_list_menu_title);
			items.add(model);
		}

		model = new MenuModel();
		model.id = -63;
		model.iconDrawable = icons.get(8);
		model.placeholderDrawable = activeIcons.get(8);
		model.enabled = false;
		model.name = context.getResources().getString(
				R.string.subject_list_menu_title);
		items.add(model);

		model = new MenuModel();
		model.id = -63;
		model.iconDrawable = icons.get(9);
		model.placeholderDrawable = activeIcons.get(9);
		model.enabled = false;
		model.name = context.getResources().getString(
				R.string.people_list_menu_title);
		items.add(model);

		model = new MenuModel();
		model.id = -63;
		model.iconDrawable = icons.get(16);
		model.placeholderDrawable = activeIcons.get(16);
		model.enabled = false;
		model.name = context.getResources().getString(
				R.string.my_app_center_menu_title);
		items.add(model);

		// Server filters sit between the app center entry and settings.
		if (null != json) {
			try {

				JSONArray filterArray = null;
				filterArray = json.getJSONArray("items");

				Intent intent = new Intent();
				// The count is broadcast before parsing, so it includes filters that later fail to
				// parse.
				intent.putExtra("filtersCount", filterArray.length());
				intent.setAction("filterCountBroadcast");
				context.sendBroadcast(intent);

				// A malformed filter is skipped on its own; a missing "items" array skips all
				// filters.
				for (int i = 0; i < filterArray.length(); i++) {
					try {

						MenuModel menu = new MenuModel(
								filterArray.getJSONObject(i));
						menu.iconDrawable = icons.get(12);
						menu.placeholderDrawable = activeIcons.get(12);
						menu.enabled = false;
						items.add(menu);

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Settings is always appended last, even when filter parsing fails.
		model = new MenuModel();
		model.id = -63;
		model.iconDrawable = icons.get(15);
		model.placeholderDrawable = activeIcons.get(15);
		model.enabled = false;
		model.name = context.getResources().getString(
				R.string.setting_tibbr_menu_title);
		items.add(model);

		return items;
	}
}
