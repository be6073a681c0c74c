/*
 * Handles in-app links whose URI contains "/openExternalBroweser/". The text after that marker is
 * compared with two localized strings: one opens the login screen in try mode, the other opens a
 * sign-up page in the browser. The activity always finishes afterwards, matched or not.
 */
package com.tibco.tibbr.android.controllers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.tibco.tibbr.android.R;

public class UIOpenBrowser extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			if (getIntent().getData() != null) {

				String url = getIntent().getData().toString();
				if (url.contains("/openExternalBroweser/")) {
					// The offset 21 is the length of "openExternalBroweser/", so clickedText is
					// everything after it, compared exactly.
					String clickedText = url.substring(url.indexOf("openExternalBroweser/") + 21, url.length());
					if (clickedText.equals(getResources().getString(R.string.click_here_text))) {
						// Login opens with the try flag set, and with CLEAR_TOP so an existing
						// login instance in the task is brought forward.
						Intent intent = new Intent(UIOpenBrowser.this, UILoginScreen.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("isTryTibbr", true);
						startActivity(intent);
					} else if (clickedText.equals(getResources().getString(R.string.click_here_to_sign_up_text))) {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://signup.example/web/signup"));
						startActivity(i);
					}
				}
			}
		} catch (Exception e) {
			// Any exception is printed, and the finish call below still runs.
			e.printStackTrace();
		}
		finish();
	}
}
