/*
 * Turns a latitude and longitude into a readable address and writes it into a TextView.
 * doInBackground builds a geocode URL using the device language and issues a GET.
 * onRequestFinished takes formatted_address from the first entry of "results", and onPostExecute
 * puts that address into the TextView and toasts any error message except a
 * missing-peer-certificate one. The optional public delegate hears success or failure from inside
 * the request callbacks.
 */
package com.tibco.tibbr.android.request;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.raweng.async.AsyncTaskBase;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.StatusInfo;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.http.ResponseParser;
import com.tibco.tibbr.http.UrlRequest;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReverseGeocodeTask extends AsyncTaskBase<Object, Object, Object>
		implements IRequestModel {

	/**
	 * Stays null when the lookup fails, and the TextView is still set to it.
	 */
	public String address = null;
	Context context;
	TextView textView;

	public double latitude;
	private double longitude;
	private StatusInfo error = null;
	public IRequestDelegate delegate;
	private String errorMessage = null;
	private TibbrUtils storage;
	public boolean cacheEnabled;
	private int statusCode;

	@Override
	public final void setStatus(int statusCode) {
		this.statusCode = statusCode;
	}

	public ReverseGeocodeTask(Context ctx, TextView textview) {
		context = ctx;
		textView = textview;
		storage = new TibbrUtils(context);
	}

	@Override
	protected final Object doInBackground(Object... params) {

		UrlRequest client = null;

		try {
			
			// Expects two Doubles, latitude then longitude; anything else throws here, which is
			// logged, and no request is made.
			latitude = (Double) params[0];
			longitude = (Double) params[1];
			ResponseParser response = new ResponseParser();
			String reverseGeoCodeUrl = ApiUrls.buildGeocodeUrl(latitude,
					longitude, Locale.getDefault().getLanguage());
			client = new UrlRequest(reverseGeoCodeUrl, this, context);

			boolean isKeepAlive = AppSettings.isValidateSslCert();
			if (isKeepAlive) {
				client.keepAlive = cacheEnabled;
			} else {
				client.keepAlive = true;
			}

			try {
				client.headers = TibbrUtils.getDefaultHeaders();
				client.method = "GET";
				client.response = response;
				client.resultText = "googlereversegeocoder";
				client.execute();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} catch (Exception ex) {
			Logger.getLogger(ReverseGeocodeTask.class.getName()).log(
					Level.SEVERE, null, ex);
		}
		return null;
	}

	@Override
	protected final void onPreExecute() {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = manager.getActiveNetworkInfo();
		// Without an active network the task is cancelled before the request.
		if (netInfo == null) {
			cancel(true);
		}
		super.onPreExecute();
	}

	@Override
	protected final void onPostExecute(Object result) {
		super.onPostExecute(result);
		if (textView != null) {
			textView.setText(address);
		}
		// Blank messages and certificate failures produce no toast.
		if (errorMessage != null
				&& errorMessage.toString().trim().length() > 0 && !errorMessage.contains("No peer certificate"))
			Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onRequestFailed(Object result, IURLRequest request) {
		
		// The delegate hears of the failure before the debug report and the error fields are
		// filled in.
		if (delegate != null) {
			delegate.onRequestFailed(result, request);
		}
		storage.sendDebugReport(result.toString());
		try {
			StatusInfo info = new StatusInfo();
			info.statusCode = -1;
			info.message = ((Exception) result).getLocalizedMessage();

			error = info;
			// The field copy is what onPostExecute toasts.
			errorMessage = error.message;
		} catch (Exception ex) {

		}

		Log.e("GetGeoLocationAddress", result.toString());
	}

	@Override
	public void onRequestFinished(IURLRequest request) {
		
		JSONObject result = null;
		IResponse response = request.getResponse();
		result = (JSONObject) response.getBody();
		// This local shadows the field, so only the "error" key read at the end of this method
		// reaches the toast.
		String errorMessage = null;

		try {
			// A non-2xx reply passes the message from "error" or "errors.error" to the delegate
			// and the debug report.
			if (response.getStatusCode() != HttpStatus.SC_OK &&
					response.getStatusCode() != HttpStatus.SC_CREATED) {

				try {

					if (!result.isNull("error")) {
						errorMessage = result.getString("error");
						if (delegate != null) {
							delegate.onRequestFailed(errorMessage, request);
						}
						storage.sendDebugReport(errorMessage);
					} else if (!result.isNull("errors")) {
						JSONObject errors = result.getJSONObject("errors");
						errorMessage = errors.getString("error");
						if (delegate != null) {
							delegate.onRequestFailed(errorMessage, request);
						}
						storage.sendDebugReport(errorMessage);
					}
				} catch (Exception e) {
					storage.sendDebugReport(e.toString());
					e.printStackTrace();
				}

				StatusInfo info = new StatusInfo();
				info.statusCode = response.getStatusCode();
				info.message = errorMessage;
				error = info;
			} else {

				JSONArray jArray = null;
				// Without "results", address is left unchanged; an empty array makes
				// getJSONObject(0) throw, handled below by passing "error" to the delegate.
				if (!result.isNull("results")) {
					jArray = result.getJSONArray("results");
				}
				if (jArray != null && jArray.getJSONObject(0) != null) {
					address = jArray.getJSONObject(0).getString(
							"formatted_address");
				}

				if (delegate != null) {
					delegate.onRequestFinished(request);
				}
			}
		}

		catch (JSONException e) {
			e.printStackTrace();
			if (delegate != null) {
				delegate.onRequestFailed("error", request);
			}
			storage.sendDebugReport(e.toString());
		}

		// Runs on every reply, so a success body that still carries "error" gets toasted too.
		try {
			if (result != null && !result.isNull("error")) {
				this.errorMessage = result.getString("error");
			}
		} catch (Exception ex) {

		}
	}

}
