/*
 * Loads a list of specialities with a GET request and hands them to a PeopleSpecialitiesAdapter,
 * showing the edit view's progress bar meanwhile. onPreExecute shows the bar, and doInBackground
 * sends a UrlRequest that calls back into this object. onRequestFinished turns the JSON array body
 * into NameHolder items stored in specialities, and onPostExecute adds them and hides the bar.
 * Failures are recorded in error and failure and forwarded to whichever of the two delegates is
 * set.
 */
package com.tibco.tibbr.android.request2;

import android.content.Context;
import android.view.View;

import com.raweng.async.AsyncTaskBase;
import com.tibco.tibbr.android.adapters2.PeopleSpecialitiesAdapter;
import com.tibco.tibbr.android.controllers.tablet.UIPeopleWallEditSpecialities;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.feed.NameHolder;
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
 * <h3>Description</h3>
 *<p>
 * This class is used to make the server request and load the people's specialities data.
 * <p>
 */

public class SpecialitiesRequestModel extends AsyncTaskBase<Object, Integer, Object>
implements IRequestModel{

	private StatusInfo error; 
	private String requestUrl;
	private UrlRequest httpRequest;
	private int loadState;
	public boolean useCache;
	private Context context;
	
	private TibbrUtils errorReporter;
	private IListDelegate listDelegate;
	/**
	 * Public and not set by the constructor, so a caller must assign it for it to hear about
	 * failures.
	 */
	public IRequestDelegate primaryDelegate;
	private IRequestDelegate secondaryDelegate;
	private Object failure;
	/**
	 * Read as the request's resultText when doInBackground builds the request, so a caller sets it
	 * before execute.
	 */
	public String url;
	UIPeopleWallEditSpecialities editView;
	private PeopleSpecialitiesAdapter specialitiesAdapter;
	/**
	 * Null until a response arrives; onRequestFinished replaces it with a new list on every
	 * response.
	 */
	private ArrayList<NameHolder> specialities;
	private boolean hasResult = false ;
	
	public SpecialitiesRequestModel(Context context, PeopleSpecialitiesAdapter adapter2, 
			IListDelegate listDelegate, UIPeopleWallEditSpecialities editProfile,IRequestDelegate secondaryDelegate){
		this.context = context;
		specialitiesAdapter = adapter2;
		this.errorReporter = new TibbrUtils(this.context);
		this.listDelegate = listDelegate;
		this.secondaryDelegate = secondaryDelegate;
		editView = editProfile;
	}
	
	@Override
	protected final Object doInBackground(Object... params) {
		try{
			
			this.error = null;
			requestUrl = (String)params[0];
			ResponseParser responseParser = new ResponseParser();
			httpRequest = new UrlRequest(requestUrl,this,this.context);
			
			if (AppSettings.isValidateSslCert()) {
				// keepAlive follows useCache only when certificate validation is on; otherwise it
				// is true.
				httpRequest.keepAlive = useCache;
			} else {
				httpRequest.keepAlive = Boolean.valueOf(true);
			}

			try {
				httpRequest.resultText = url;
				httpRequest.headers = TibbrUtils.getDefaultHeaders();
				httpRequest.method = "GET";
				httpRequest.response = responseParser;
				// Marked cacheable, unlike the followers request.
				httpRequest.cacheable = true;

				httpRequest.execute();
			} catch (Exception e) {
				Logger.getLogger(SpecialitiesRequestModel.class.getName()).log(
						Level.SEVERE, null, e);
			}
			
		} catch (Exception ex) {
			Logger.getLogger(TrendingPostsModel.class.getName()).log(
					Level.SEVERE, null, ex);
		}
		return null;
	}
	
	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
		// Requires editView and its progressBar to be non-null, or onPreExecute throws before the
		// request starts.
		editView.progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public final void setStatus(int value) {
		loadState =  value;
	}

	@Override
	protected final void onPostExecute(Object data) {
		super.onPostExecute(data);
		
		try{
			// All three branches hide the bar, but only a non-empty list reaches the adapter. If
			// addItems throws, the exception is printed and the bar stays visible, because the
			// hide on the next line is skipped.
			if(this.specialities != null){
				if (specialities.size() > 0) {
					this.specialitiesAdapter.addItems(specialities);
					editView.progressBar.setVisibility(View.INVISIBLE);
				}else{
					editView.progressBar.setVisibility(View.INVISIBLE);
				}
			}else {
				editView.progressBar.setVisibility(View.INVISIBLE);
			}
		}catch(Exception e){
			e.printStackTrace();
		}

	}
	
	/*==================
	   IRequestModel
	============================*/

	@Override
	public void onRequestFailed(Object failure, IURLRequest request) {
		// Cast to Exception, so the failure object must be one; the error gets status -1 and the
		// exception's localized message.
		StatusInfo statusInfo = new StatusInfo();
		statusInfo.statusCode = -1;
		statusInfo.message = ((Exception) failure).getLocalizedMessage();

		this.failure = failure;
		this.error = statusInfo;

		// Each delegate that is set is told in turn, primary first, before the debug report is
		// sent.
		if (this.primaryDelegate != null) {
			this.primaryDelegate.onRequestFailed(failure, request);
		}

		if (this.secondaryDelegate != null) {
			this.secondaryDelegate.onRequestFailed(failure, request);
		}

		this.errorReporter.sendDebugReport(failure.toString());
	}
	
	@Override
	public void onRequestFinished(IURLRequest request){
		IResponse response = request.getResponse();
		// The list is replaced before parsing, and the status code is not checked. The body is
		// read as a JSON array whose elements are objects, each becoming one NameHolder.
		specialities = new ArrayList<NameHolder>();
		JSONArray jarray = (JSONArray)response.getBody();

		try {
			int count = jarray.length();
				for (int i = 0 ; i <count; i++){
					JSONObject jsonObject = (JSONObject)jarray.get(i);
					NameHolder holder = new NameHolder(jsonObject);
					specialities.add(holder);
				}

		} catch (JSONException e) {
			// A JSONException stops parsing and keeps the items already added, which onPostExecute
			// still shows.
			e.printStackTrace();
		}
		
	}
}
