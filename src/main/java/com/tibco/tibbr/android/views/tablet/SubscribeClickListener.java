package com.tibco.tibbr.android.views.tablet;

import android.view.View;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters2.PopularSubjectAdapter;
import com.tibco.tibbr.android.feed.SubjectDetail;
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
			params.put("%entity", se);
			request.a(params);
			
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		request.a(this, "callback");
		request.o = 3;
		Header[] headers = com.tibco.tibbr.android.utilities.TibbrUtils.getDefaultHeaders();
		if (headers != null && headers.length > 0) {
			for (Header header : headers) {
				request.a(header.getName().toString(), header.getValue().toString());
			}
		}
		request.a("Content-Type", "application/x-www-form-urlencoded");
		request.c_3 = TibbrUtils.buildFullUrl(ApiUrls
				.buildSubscribeUrl(AppSettings.getLoggedInUserId(), holder.position));
		
		((AjaxCallback) request).b_3 = java.lang.String.class;
		aq.a(request);
		
		holder.followIcon.setImageResource(R.drawable.ic_follow_subject);
		((SubjectDetail) PopularSubjectAdapter.lastInstance.getItem(position)).actionList.remove("subscribe");
		((SubjectDetail) PopularSubjectAdapter.lastInstance.getItem(position)).actionList.remove("unsubscribe");
		
	}

}
