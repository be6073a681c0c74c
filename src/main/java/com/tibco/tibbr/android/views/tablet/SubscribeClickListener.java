/*
 * Sends an AQuery PUT to the subscribe URL for the logged-in user and holder.subjectId, with an
 * empty JSON object as body, the default headers and a form content type. When the request
 * finishes, AQuery calls callback by name through a weak handler. A non-null result sets the
 * follow icon and removes both "subscribe" and "unsubscribe" from the adapter item at position.
 * Holder and position are fixed when the listener is made.
 */
package com.tibco.tibbr.android.views.tablet;

import android.view.View;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters2.PopularSubjectAdapter;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Click listener for subscribe button 
 * 
 */
public final class SubscribeClickListener implements View.OnClickListener {
	

	final SubjectItemHolder holder;
	final int position;
	
	public SubscribeClickListener(SubjectItemHolder holder, int position) {
		this.holder = holder;
		this.position = position; 
	}

	@Override
	public final void onClick(View v) {
		
		AQuery aq = new AQuery(holder.context);
		AjaxCallback request = new AjaxCallback<String>();
		
		// Create JSONObject here
		JSONObject jMain = new JSONObject();

		try {
			StringEntity se = new StringEntity(jMain.toString());
			
			HashMap<String, StringEntity> params = new HashMap<String, StringEntity>();
			// AQuery's "%entity" key sends this StringEntity as the raw request body instead of
			// form fields.
			params.put("%entity", se);
			request.params(params);
			
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		// The method is found by the name "callback", so renaming it stops delivery; the weak
		// reference means a collected listener gets no call.
		request.weakHandler(this, "callback");
		request.method(com.androidquery.util.Constants.METHOD_PUT);
		Header[] headers = com.tibco.tibbr.android.utilities.TibbrUtils.getDefaultHeaders();
		if (headers != null && headers.length > 0) {
			for (Header header : headers) {
				request.header(header.getName(), header.getValue());
			}
		}
		request.header("Content-Type", "application/x-www-form-urlencoded");
		request.url(TibbrUtils.buildFullUrl(ApiUrls
				.buildSubscribeUrl(AppSettings.getLoggedInUserId(), holder.subjectId)));
		
		request.type(java.lang.String.class);
		aq.ajax(request);
		
	}

	public void callback(String url, String result, AjaxStatus status) {
		// A null result leaves the icon and actions unchanged; the status is not checked.
		if (result == null) {
			return;
		}
		holder.followIcon.setImageResource(R.drawable.ic_follow_subject);
		// Depends on PopularSubjectAdapter.lastInstance being the adapter whose item at position
		// is this row.
		PopularSubjectAdapter.lastInstance.getItem(position).actionList.remove("subscribe");
		PopularSubjectAdapter.lastInstance.getItem(position).actionList.remove("unsubscribe");
	}

}
