/*
 * Loads one page of subjects from a URL and applies it to a list screen. The constructor copies
 * the list delegate's isRefreshing into paginated, which picks the UI path. When paginated,
 * onPreExecute hides the list and message area if the data source is empty, and onPostExecute
 * refreshes the data source. When not paginated, a footer switcher is moved forward before the
 * request and back afterwards. onRequestFinished either parses a 200 or 201 body into subjects and
 * totalEntries or records an error. onPostExecute then shows an error view, or appends the
 * subjects, broadcasts the total and sets the see-more button's text, colour and clickability.
 */
package com.tibco.tibbr.android.request;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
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
import com.tibco.tibbr.android.model.Subject2;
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

public class SubjectListRequest extends AsyncTaskBase<Object, Integer, Object> 
														implements IRequestModel 
{
	private IListDelegate listDelegate;
	
	private IRequestDelegate listener;
	
	/**
	 * Subjects parsed from the last successful reply; null until one arrives, and added to the
	 * data source only when non-empty.
	 */
	private ArrayList<Subject2> subjects;
	
	private int statusCode;
	private StatusInfo error = null;
	
	private String url = null;
	
	/**
	 * Stays -1 until a reply's "total_entries" is parsed; onPostExecute passes it to setTotalCount
	 * even when it is still -1.
	 */
	private int totalEntries = -1;
	
	/**
	 * Button label chosen in onPostExecute from the item count and the total.
	 */
	private String buttonText = "";
	
	private TibbrUtils errorReporter;
	
	private boolean hasMore = false;	
	
	/**
	 * Colour string for the button label; it is replaced only when more subjects remain to load.
	 */
	private String buttonColor = "#313131";
	
	private IDataSource dataSource;
	
	/**
	 * Set only by onPreExecute's counterpart onRequestFailed; onPostExecute searches its text for
	 * connection failures.
	 */
	Object lastException = null;
	
	/**
	 * check whether use pagination
	 */
	private boolean paginated = false;
	
	/**
	 * Used only when SSL validation is on, and then becomes the request's keepAlive flag.
	 */
	public boolean useCache;
	
	/**
	 * Called through onRetry after every successful load, when one is supplied.
	 */
	private Retryable finishListener;
	
	private Context context;
	
	final SubjectListRequest self;
	
	public SubjectListRequest(final Context context, final IDataSource dataSource, final IListDelegate listDelegate, final IRequestDelegate requestDelegate, final Retryable finishListener) 
	{	
		this.context = context;
		
		this.dataSource = dataSource;
		
		this.self = this;
		
		this.listDelegate = listDelegate;
		
		this.finishListener = finishListener;
		
		this.listener = requestDelegate;
		
		if ( listDelegate != null )
		{
			// The value is read once here, so a later change to isRefreshing does not affect this
			// request.
			paginated = listDelegate.isRefreshing();
		}
		
		errorReporter = new TibbrUtils(this.context);
	}
	
	@Override
	protected final Object doInBackground(final Object... params) 
	{			
		try 
		{
			error = null;
			
			url = (String) params[0];
					
			ResponseParser parser = new ResponseParser();
			
			UrlRequest request = new UrlRequest(url, this, context);
			
			// With SSL validation on, keepAlive follows useCache; with it off, keepAlive is always
			// true.
			if ( AppSettings.isValidateSslCert() )
			{
				request.keepAlive = useCache;
			}
			else {
				request.keepAlive = true;
			}
			
			try 
			{
				request.headers = TibbrUtils.getDefaultHeaders();
				request.method = "GET";
				request.response = parser;
				request.cacheable = true;
				
				/**
				 * execute the subject list request
				 */
				request.execute();
			} 
			catch (Exception e) 
			{
				Logger.getLogger(SubjectListRequest.class.getName()).log(Level.SEVERE, null, e);
			}
		} 
		catch (Exception e) 
		{
			Logger.getLogger(SubjectListRequest.class.getName()).log(Level.SEVERE, null, e);
		}	

		return null;
	}
	
	@Override
	protected final void onPreExecute() 
	{
		/**
		 * check for network connectivity
		 */
		ConnectivityManager conMan = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
						
		NetworkInfo netInfo = conMan.getActiveNetworkInfo();
		
		if ( netInfo == null )
		{			
			Toast.makeText(context, context.getString(R.string.no_internet_connection_error_text), Toast.LENGTH_SHORT).show();
			
			cancel(true);
		}
		else 
		{
			if ( listDelegate != null )
			{
				if ( listDelegate.getSeeMoreButton() != null )
				{
					// The see-more button is disabled while loading. onPostExecute enables it
					// again on the error path, and on the success path sets it from hasMore.
					listDelegate.getSeeMoreButton().setClickable(false);
				}
				
				if ( paginated )
				{
					if ( dataSource.getItemCount() == 0 )
					{							
						listDelegate.getListView().setVisibility(View.GONE);
						
						listDelegate.getCustomMessageContainer().setVisibility(View.GONE);
					}
				}
				else 
				{
					if ( listDelegate.getFooterSwitcher() != null )
					{
						// showNext here is paired with showPrevious in both branches of
						// onPostExecute, so each non-paginated load returns the footer to its
						// earlier view.
						listDelegate.getFooterSwitcher().showNext();
					}
				}
			}
		}
	}

	@Override
	public final void setStatus(final int statusCode) 
	{
		this.statusCode = statusCode;
	}
	
	@Override
	protected final void onPostExecute(final Object result) 
	{
		if ( paginated )
		{
			dataSource.notifyDataSetChanged();
		}
		
		if ( error != null )
		{
			// For timeouts, unreachable networks and unknown hosts, the list's empty view is
			// hidden; only exceptions saved in lastException can match these texts.
			if ( listDelegate != null && error != null && (error.message != null) )
			{
				if ( (lastException != null) && ((lastException.toString().contains("Connection timed out")) || lastException.toString().contains("Network unreachable") 
						|| (lastException.toString().contains("The operation timed out")) || (lastException.toString().contains("UnknownHostException"))) )
				{
					listDelegate.getListView().getEmptyView().setVisibility(View.GONE);
				}
			}
			
			if ( listDelegate != null )
			{
				// Errors whose message contains "No peer certificate" leave the list as it is. Any
				// other error, including an HTTP error with a null message, hides the list and
				// shows the custom message container.
				if ( error != null && (error.message == null || !error.message.contains("No peer certificate")) )
				{
					listDelegate.getListView().setVisibility(View.GONE);
					
					/**
					 * if the server is unavailable, show appropriate message
					 */
					if ( statusCode == 500 || statusCode == 503 )
					{
						String customMessage = context.getResources().getString(R.string.tibbr_server_service_unavailable_error_message);
						
						TextView customMessageText = ((TextView) listDelegate.getCustomMessageContainer().findViewById(R.id.customMessageTextView));
						
						customMessageText.setText(customMessage);
					}
					
					listDelegate.getCustomMessageContainer().setVisibility(View.VISIBLE);
				}
				
				if ( !paginated )
				{
					if ( listDelegate.getFooterSwitcher() != null )
					{
						listDelegate.getFooterSwitcher().showPrevious();
					}
				}
				
				if ( listDelegate.getSeeMoreButton() != null )
				{
					listDelegate.getSeeMoreButton().setClickable(true);
				}
			}		
		}
		else
		{			
			// The total is broadcast only when it is positive, so an empty result or an unparsed
			// total sends nothing.
			if ( totalEntries > 0 )
			{
				Intent intent = new Intent();
				
				intent.setAction("following_count");
				
				intent.putExtra("count", totalEntries);
				
				context.sendBroadcast(intent);
			}			
			
			if ( subjects != null && subjects.size() > 0 )
			{
				dataSource.addItems(subjects);
			}
			
			dataSource.setTotalCount(totalEntries);
			
			// With 45 total entries and 20 items after adding, the label is "see more", hasMore is
			// true and the colour changes; with all 45 loaded, the label is "no more subjects".
			// Zero entries, or an empty data source, gives the no-subjects label.
			if ( totalEntries == 0 || dataSource.getItemCount() == 0 )
			{		
				this.buttonText = context.getString(R.string.no_subjects_text);
				
				if ( listDelegate != null )
				{
					listDelegate.getListView().getEmptyView().setVisibility(View.GONE);
				}
				
				hasMore = false;
			}
			else
			{
				if ( dataSource.getItemCount() == totalEntries )
				{		
					this.buttonText = context.getString(R.string.no_more_subjects_text);
					
					hasMore = false;
				}
				else
				{		
					this.buttonText = context.getString(R.string.see_more_text);
					
					hasMore = true;
					
					this.buttonColor = "#00568d";
				}
			}			
			
			// The Retryable runs before the list is made visible and the button is updated.
			if ( finishListener != null )
			{
				finishListener.onRetry();
			}
			
			if ( listDelegate != null )
			{
				listDelegate.getCustomMessageContainer().setVisibility(View.GONE);
				
				listDelegate.getListView().setVisibility(View.VISIBLE);
				
				if ( !paginated )
				{
					if ( listDelegate.getFooterSwitcher() != null )
					{
						listDelegate.getFooterSwitcher().showPrevious();
					}
				}
				
				if ( listDelegate.getSeeMoreButton() != null )
				{	
					Button button = listDelegate.getSeeMoreButton();				
					 
					String text = buttonText;							
					
					String colorTemp = buttonColor;
					
					Spannable spannable = new SpannableString(text);
					
					// The colour span covers the whole label, from 0 to its length;
					// Color.parseColor parses the hex string held in buttonColor.
					spannable.setSpan(new ForegroundColorSpan(Color.parseColor(colorTemp)), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					
					button.setText(spannable);
					
					// The button is clickable only when more subjects remain, so the last page
					// leaves it disabled.
					listDelegate.getSeeMoreButton().setClickable(hasMore);
				}
			}			
		}		
	}

	@Override
	public void onRequestFailed(final Object resultText, final IURLRequest request) 
	{
		StatusInfo statusInfo = new StatusInfo();
		
		statusInfo.statusCode = -1;
		statusInfo.message = ((Exception) resultText).getLocalizedMessage();
		
		// Kept so that onPostExecute can tell connection failures apart by their text.
		lastException = resultText;
		
		error = statusInfo;
		
		errorReporter.sendDebugReport(resultText.toString());
		
		if ( listener != null )
		{
			listener.onRequestFailed(resultText, request);
		}
	}

	@Override
	public void onRequestFinished(final IURLRequest request) 
	{
		IResponse response = request.getResponse();
		
		JSONObject responseObject = (JSONObject) response.getBody();
						
		if (responseObject != null)
		{	
			if ( (response.getStatusCode() == 200) || (response.getStatusCode() == 201) )
			{					
				// On success error stays null, as doInBackground cleared it, so onPostExecute
				// takes the success path.
				subjects = (ArrayList<Subject2>) parseSubjects(responseObject);
			} 
			else 
			{				
				StatusInfo statusInfo = null;
				
				String errorMessage = null;
				
				try 
				{
					if ( !responseObject.isNull("error") ) 
					{
						errorMessage = responseObject.getString("error");
												
						errorReporter.sendDebugReport(errorMessage);
					}					
					else if ( !responseObject.isNull("errors") )
					{
						JSONObject errorObject = responseObject.getJSONObject("errors");
						
						errorMessage = errorObject.getString("error");
						
						errorReporter.sendDebugReport(errorMessage);
					}
				} 
				catch (JSONException ex) 
				{
					errorReporter.sendDebugReport(ex.toString());
					
					ex.printStackTrace();
				}
				
				statusInfo = new StatusInfo();
				
				statusInfo.statusCode = response.getStatusCode();
				statusInfo.message = errorMessage;
				
				// A recorded error sends onPostExecute down the error path; its message is null
				// when the body had neither key or parsing failed.
				this.error = statusInfo;
			}
		}
	}
	
	/**
	 * Reads the total entry count and parses the subject items of the response.
	 */
	private ArrayList<?> parseSubjects(final JSONObject responseObject) 
	{	
		ArrayList<Subject2> searchSubjectsList = new ArrayList<Subject2>();
		Subject2 subjectObject = null;
		try 
		{
			// A missing "total_entries" throws before any items are read, so an empty list is
			// returned and totalEntries keeps its previous value. A bad item stops the loop with
			// the earlier items kept; a failure at index 2 of 10 returns 2 subjects.
			totalEntries = responseObject.getInt("total_entries");

			JSONArray subjects = responseObject.getJSONArray("items");

			int subjectCount = subjects.length();

			for (int i = 0; i < subjectCount; i++) 
			{
				subjectObject = new Subject2(subjects.getJSONObject(i));

				searchSubjectsList.add(subjectObject);
			}
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		return searchSubjectsList;
	}
}
