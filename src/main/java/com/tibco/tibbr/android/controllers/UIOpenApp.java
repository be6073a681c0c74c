/*
 * Routes an incoming link URI to the matching screen. onCreate stores the URI as a string, resets
 * the open-app setting and calls handleDeepLink. That method sends unauthenticated "external"
 * links to external login; otherwise it reads the message, subject, user or group id from the
 * URI's trailing path text and opens the tablet or phone activity for it. A result for request
 * code 777 re-runs routing on OK or finishes on cancel. Parse errors show a toast, and the
 * activity closes itself after routing.
 */
package com.tibco.tibbr.android.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.controllers.tablet.SubjectWallActivity;
import com.tibco.tibbr.android.controllers.tablet.TabletUINotificationPostLoadingScreen;
import com.tibco.tibbr.android.controllers.tablet.UIGroupTabletScreen;
import com.tibco.tibbr.android.controllers.tablet.UIPeopleWallScreen;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

public class UIOpenApp extends Activity {
	/**
	 * Holds the whole data URI as text; every match below is a substring test, so a keyword
	 * anywhere in the URI counts.
	 */
	private String url = "";
	private Context context = this;

	private void handleDeepLink() {
		try {
			if (getIntent().getData() != null) {
				// Passes the URI on to external login and returns early, skipping the finish at
				// the end, which this branch already calls itself.
				if (!AppSettings.isAuthenticated() && url.contains("external")) {
					Intent intent = new Intent(this, UIExternalLoginScreen.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.setData(getIntent().getData());
					startActivity(intent);
					finish();
					return;
				}
				// Keywords are tested in the order messages, subjects, users, groups, and the
				// first match wins.
				if (url.contains("/messages")) {

					if (TibbrUtils.isTablet(context)) {
						Intent intent = new Intent(context, TabletUINotificationPostLoadingScreen.class);
						// The id is the text after the last "/", ending before the last "?" if
						// there is one. For example, ".../messages/123?a=1" gives "123". Message
						// ids stay strings; the other branches parse theirs to int.
						intent.putExtra(
								"Id",
								url.contains("?") ? url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf("?"))
										: url.substring(url.lastIndexOf("/") + 1, url.length()));
						intent.putExtra("isReply", false);

						startActivity(intent);
					} else {
						Intent intent = new Intent(context, UINotificationPostLoadingScreen.class);
						intent.putExtra(
								"Id",
								url.contains("?") ? url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf("?"))
										: url.substring(url.lastIndexOf("/") + 1, url.length()));
						intent.putExtra("isReply", false);
						startActivity(intent);
					}
				} else if (url.contains("/subjects")) {
					if (TibbrUtils.isTablet(context)) {
						Intent intent = new Intent(context, SubjectWallActivity.class);
						// The subject id is parsed as an int; a non-numeric segment throws
						// NumberFormatException, which the catch below turns into a toast.
						intent.putExtra(
								"subjectId",
								url.contains("?") ? Integer.parseInt(url.substring(url.lastIndexOf("/") + 1,
										url.lastIndexOf("?"))) : Integer.parseInt(url.substring(
										url.lastIndexOf("/") + 1, url.length())));
						startActivity(intent);
					} else {
						Intent intent = new Intent(context, UISubjectWallScreen.class);
						intent.putExtra(
								"subjectId",
								url.contains("?") ? Integer.parseInt(url.substring(url.lastIndexOf("/") + 1,
										url.lastIndexOf("?"))) : Integer.parseInt(url.substring(
										url.lastIndexOf("/") + 1, url.length())));
						startActivity(intent);
					}
				} else if (url.contains("/users")) {
					if (TibbrUtils.isTablet(context)) {
						Intent intent = new Intent(context, UIPeopleWallScreen.class);
						// For "/profile" links, the id is the text between "/users/" (7
						// characters) and the last "/". For example, ".../users/42/profile" gives
						// 42. Other user links use the last-segment rule.
						intent.putExtra(
								"userId",
								Integer.parseInt(url.contains("/profile") ? url.substring(url.indexOf("/users/") + 7,
										url.lastIndexOf("/")) : url.contains("?") ? url.substring(
										url.lastIndexOf("/") + 1, url.lastIndexOf("?")) : url.substring(
										url.lastIndexOf("/") + 1, url.length())));
						startActivity(intent);
					} else {
						Intent intent = new Intent(context, UIUserWallScreenPager.class);
						intent.putExtra(
								"userId",
								Integer.parseInt(url.contains("/profile") ? url.substring(url.indexOf("/users/") + 7,
										url.lastIndexOf("/")) : url.contains("?") ? url.substring(
										url.lastIndexOf("/") + 1, url.lastIndexOf("?")) : url.substring(
										url.lastIndexOf("/") + 1, url.length())));
						startActivity(intent);
					}
				} else if (url.contains("/groups")) {
					if (TibbrUtils.isTablet(context)) {
						Intent intent = new Intent(context, UIGroupTabletScreen.class);
						intent.putExtra(
								"groupId",
								url.contains("?") ? Integer.parseInt(url.substring(url.lastIndexOf("/") + 1,
										url.lastIndexOf("?"))) : Integer.parseInt(url.substring(
										url.lastIndexOf("/") + 1, url.length())));
						startActivity(intent);

					} else {
						Intent intent = new Intent(context, UIGroupScreen.class);
						intent.putExtra(
								"groupId",
								url.contains("?") ? Integer.parseInt(url.substring(url.lastIndexOf("/") + 1,
										url.lastIndexOf("?"))) : Integer.parseInt(url.substring(
										url.lastIndexOf("/") + 1, url.length())));
						startActivity(intent);
					}

				}
			}
		} catch (Exception e) {
			// Any failure is printed and reported with a toast, and the activity still finishes
			// below.
			e.printStackTrace();
			Toast.makeText(context, context.getResources().getString(R.string.error_message_error_text),
					Toast.LENGTH_SHORT).show();

		}
		// Reached on every path except the early return for external login.
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 777 re-runs routing with the url kept from onCreate when the result is OK, and
		// finishes when cancelled; other results are ignored.
		if (resultCode == Activity.RESULT_OK && requestCode == 777) {
			handleDeepLink();
		} else if (resultCode == Activity.RESULT_CANCELED && requestCode == 777) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		url = getIntent().getData().toString();
		// Reset before routing starts.
		AppSettings.resetOpenApp();
		handleDeepLink();
	}
}
