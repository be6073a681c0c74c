package com.tibco.tibbr.android.request;

import android.annotation.SuppressLint;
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
 * {@link AsyncTask CommunitiesRequestTask} fetches the list of communities
 * from the URL passed to its execute method and broadcasts the result.
 */

public final class CommunitiesRequestTask extends
		AsyncTask<Object, Integer, Object> implements IRequestDelegate,
		IRequestModel {

	/**
	 * The response code "Created", treated as success.
	 */
	private final int createdCode = 201;

	/**
	 * Index of the communities icon in the menu icon lists.
	 */
	final int iconSize = 16;

	/**
	 * Count of total no of entries.
	 */
	private int totalEntries;

	/**
	 * Page Number of current data required by wrapper.
	 */
	private int page;

	/**
	 * Context used for resources, dialogs and broadcasts.
	 */
	Context context;

	/**
	 * Error description.
	 */
	private StatusInfo error = null;

	/**
	 * URL of the request.
	 */
	String url = null;

	/**
	 * Identifier to signal that request has finished or failed.
	 */
	IRequestDelegate delegate;

	/**
	 * Message code for publishing the communities.
	 */
	private final int refreshWhat = 1;

	/**
	 * Icons which are shown along with the menu.
	 */
	private ArrayList<Drawable> defaultIcons;

	/**
	 * Communities parsed from the last response.
	 */
	private ArrayList<MenuModel> communities;

	/**
	 * Helper used for icons, request headers and debug reports.
	 */
	TibbrUtils helper;

	/**
	 * Icons which are shown along with the selected menu.
	 */
	private ArrayList<Drawable> avatarIcons;

	/**
	 * Identifier to check forceReload.
	 */
	public boolean forceReload;

	/**
	 * Message code for showing the certificate error dialog.
	 */
	private int certErrorWhat = 101;

	/**
	 * Shared by all tasks. Each refresh replaces it with this task's list rather than copying into
	 * it.
	 */
	public static ArrayList<MenuModel> cachedCommunities = new ArrayList<MenuModel>();

	/**
	 * To initialize context, callback and the icon lists.
	 * 
	 * @param c
	 *            activity from where data have called.
	 * @param d
	 *            interface to handle call-backs.
	 */
	public CommunitiesRequestTask(Context c, IRequestDelegate d) {
		super();

		this.context = c;
		this.helper = new TibbrUtils(this.context);
		defaultIcons = helper.getMenuIcons();
		this.delegate = d;
		this.avatarIcons = helper.getSelectedMenuIcons();
	}

	/**
	 * Used to set the parsed JSONObject to MenuModel list.
	 * 
	 * @param json
	 *            refers the JSONObject.
	 * @return ArrayList
	 */
	@SuppressWarnings("unchecked")
	private ArrayList<?> parseCommunities(JSONObject json) {
		// Always returns a list. It is empty for null JSON or a missing items array, and malformed
		// entries are skipped one by one.
		ArrayList<MenuModel> list = new ArrayList<MenuModel>();
		if (json != null) {
			try {
				JSONArray items = json.getJSONArray("items");

				for (int i = 0; i < items.length(); i++) {
					try {
						MenuModel model = new MenuModel(items.getJSONObject(i));
						model.iconUrl = null;
						// Both icon lists must have an entry at index 16.
						model.iconDrawable = defaultIcons.get(iconSize);
						model.placeholderDrawable = avatarIcons.get(iconSize);
						// Entries are disabled and get a fixed subtitle. The icon URL is dropped
						// in favour of the local icon.
						model.enabled = false;
						model.subtitle = context
								.getString(R.string.communities_menu);
						list.add(model);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return list;
	}

	/**
	 * Set the page number of current data required by wrapper
	 * 
	 * @param i
	 *            Page number of current data.
	 */
	@Override
	public final void setStatus(int i) {
		page = i;
	}

	/**
	 * Used to fetch for the URL to process data.
	 * 
	 * @param params
	 *            the URL to request.
	 */
	@Override
	protected final Object doInBackground(Object... params) {

		try {
			// invalidate error
			error = null;

			url = (String) params[0];

			ResponseParser response = new ResponseParser();
			UrlRequest urlRequest = new UrlRequest(url, this, context);

			if (AppSettings.isValidateSslCert()) {
				urlRequest.keepAlive = forceReload;
			} else {
				urlRequest.keepAlive = true;
			}

			try {
				urlRequest.headers = TibbrUtils.getDefaultHeaders();
				urlRequest.method = "GET";
				urlRequest.response = response;
				urlRequest.cacheable = true;
				urlRequest.execute();

			} catch (Exception e) {
				Logger.getLogger(FilterMenuTask.class.getName()).log(
						Level.SEVERE, null, e);
			}

		} catch (Exception e) {
			Logger.getLogger(FilterMenuTask.class.getName())
					.log(Level.SEVERE, null, e);
		}
		// The result is unused. onPostExecute only broadcasts.
		return null;
	}

	/**
	 * Used to signal UI to update data.
	 * 
	 * @param a
	 *            The result of the operation.
	 */
	@Override
	protected final void onPostExecute(Object a) {

		// Sent whether or not the request succeeded.
		Intent intent = new Intent();
		intent.setAction("com.tibco.tibbr.android.controllers.UIHomeScreen.Broadcast");
		context.sendBroadcast(intent);
	}

	/**
	 * Response handler called when retrieval of the communities failed.
	 * 
	 * @param a
	 *            exception object.
	 * @param b
	 *            instance of IURLRequest class.
	 */
	@Override
	public final void onRequestFailed(Object a, IURLRequest b) {
		// a must be a non-null Exception, because getLocalizedMessage is called before the null
		// check below.
		StatusInfo error = new StatusInfo();
		error.statusCode = -1;
		error.message = ((Exception) a).getLocalizedMessage();
		this.error = error;

		// Reset to an empty list so a publish carries no stale communities.
		communities = (ArrayList<MenuModel>) parseCommunities(null);

		if (a != null) {
			Exception exception = (Exception) a;
			if (exception != null && exception.getMessage() != null
					&& exception.getMessage().contains("No peer certificate")) {
				// Certificate failures show the dialog instead of publishing. Other failures
				// publish.
				handler.sendEmptyMessage(certErrorWhat);
			} else {
				handler.sendEmptyMessage(refreshWhat);
			}
		}

		Intent intent = new Intent();
		intent.setAction("com.tibco.tibbr.android.controllers.UIHomeScreen.Broadcast");
		context.sendBroadcast(intent);

		if (delegate != null) {
			delegate.onRequestFailed(a, b);
		}

		this.helper.sendDebugReport(a.toString());
	}

	/**
	 * Publishes the communities or shows the certificate error dialog.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// Handler() binds to the thread that created this task, so publishing and the dialog
			// run there.
			if (msg.what == refreshWhat) {
				Intent intent = new Intent();

				// cachedCommunities is only replaced when a list was parsed.
				if (communities != null && cachedCommunities != null && cachedCommunities.size() > 0) {
					// Clearing also empties the old list for anyone still holding it.
					cachedCommunities.clear();
				}

				if (communities != null) {
					cachedCommunities = communities;
				}
				intent.setAction("COMMUNITIES_REQUEST");
				context.sendBroadcast(intent);
			} else if (msg.what == certErrorWhat) {

				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
						context);
				// Not cancelable, so the user must choose between retrying and logging out.
				dialogBuilder.setCancelable(false);
				dialogBuilder.setTitle(context
						.getString(R.string.server_certificate_error_dialog_title));
				dialogBuilder.setMessage(context
						.getString(R.string.server_certificate_error_dialog_message));
				dialogBuilder.setPositiveButton(
						context.getString(R.string.yes_button),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// A new task is needed because an AsyncTask executes only once.
								// forceReload sets keepAlive when certificates are validated.
								CommunitiesRequestTask task = new CommunitiesRequestTask(
										context, delegate);
								task.forceReload = true;
								task.execute(url);
								dialog.dismiss();
							}
						});

				dialogBuilder.setNegativeButton(
						context.getString(R.string.no_text_button),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								helper.logout(context);
								dialog.dismiss();
							}
						});

				dialogBuilder.show();
			}
		};
	};

	/**
	 * After parsing finished and its response get this method called.
	 * 
	 * @param a
	 *            instance of IURLRequest class.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public final void onRequestFinished(IURLRequest a) {
		IResponse arg = a.getResponse();
		JSONObject response = (JSONObject) arg.getBody();
		if (response != null) {
			// Created or 200 response code represents success.
			if (arg.getStatusCode() == 200 || arg.getStatusCode() == createdCode) {

				try {
					// -1 when total_entries is absent. totalEntries keeps its value if reading it
					// fails.
					totalEntries = response.isNull("total_entries") ? -1
							: response.getInt("total_entries");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				communities = (ArrayList<MenuModel>) parseCommunities(response);
			} else {
				// Error
				String status = null;

				try {
					if (!response.isNull("error")) {

						status = response.getString("error");
						this.helper.sendDebugReport(status);
					} else if (!response.isNull("errors")) {
						JSONObject errors = response.getJSONObject("errors");
						status = errors.getString("error");
						this.helper.sendDebugReport(status);
					}
				} catch (Exception e) {
					this.helper.sendDebugReport(e.toString());
					e.printStackTrace();
				}

				// status is null when neither "error" nor "errors" is present.
				StatusInfo error = new StatusInfo();
				error.statusCode = arg.getStatusCode();
				error.message = status;
				this.error = error;
			}
		}

		// Posted for success, error and a null body alike. After a non-success response
		// communities is not reassigned, so the cache keeps its previous list.
		handler.sendEmptyMessage(refreshWhat);
	}

}
