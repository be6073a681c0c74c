/*
 * Handles the positive button of the certificate-error dialog by sending the same profile
 * description update that the edit screen's save button sends. The screen is the delegate, so its
 * onRequestFinished and onRequestFailed handle the outcome; the dialog is dismissed right after
 * the request starts.
 */
package com.tibco.tibbr.android;

import android.content.DialogInterface;
import android.view.View;

import com.tibco.tibbr.android.request.ProfileUpdateRequest;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

final class CertificateRetryListener implements DialogInterface.OnClickListener {

	final UITabletAboutEditScreen activity;

	CertificateRetryListener(UITabletAboutEditScreen activity) {
		this.activity = activity;
	}
	
	@Override
    public final void onClick(final DialogInterface dialog, final int id) {
		// Shows the loading overlay above the form; the screen's message handler hides it again on
		// success or failure.
		activity.loadingContainer.setVisibility(View.VISIBLE);
		activity.loadingContainer.bringToFront();
		String url = TibbrUtils
				.buildFullUrl(ApiUrls.buildLoggedInUserUrl(AppSettings
						.getLoggedInUserId()));
		ProfileUpdateRequest req = new ProfileUpdateRequest(activity.context);
		// Unlike the save button, which sets useCache to false, this resend sets it to true.
		req.useCache = true;
		req.delegate = activity;

		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("user[description]",
				activity.aboutEditText.getText().toString().trim()));

		// The EDITPROFILEREQUEST tag lets onRequestFailed recognise another certificate failure
		// and show the dialog again.
		req.execute(url, parameters, "EDITPROFILEREQUEST");
        dialog.dismiss();
    }
}
