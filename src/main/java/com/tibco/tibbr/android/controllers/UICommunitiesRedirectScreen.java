/*
 * Switches the app's session to the home server or to a community, then opens the main screen.
 * onCreate takes the subject name from the "name" extra or a deep link. For the home subject it
 * logs in with the stored auth token (tag AuthTokenLogin). Otherwise it resolves the community
 * URL, checks its host with isKnownHost and requests an access token (GetAccessToken).
 * onRequestFinished chains that into a second request (AccessTokenLogin). A successful login
 * writes the user's profile and connection settings into AppSettings, clears the chat database,
 * broadcasts a close action and starts the main or login screen. Errors go through handler, which
 * shows a toast and finishes.
 */
package com.tibco.tibbr.android.controllers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.chat.ChatDatabaseAdapter;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.controllers.tablet.TabletMainActivity;
import com.tibco.tibbr.android.model.MenuModel;
import com.tibco.tibbr.android.request.AccessTokenRequest;
import com.tibco.tibbr.android.request.CommunitiesRequestTask;
import com.tibco.tibbr.android.request.RequestTask2;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.SslSocketFactory;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class UICommunitiesRedirectScreen extends Activity implements IRequestDelegate{

	/**
	 * Reused for both community steps: first fetching the token, then logging in with it.
	 */
	AccessTokenRequest tokenRequest;
	/**
	 * host and protocolPrefix are set in onCreate and only saved to AppSettings once a login
	 * response succeeds.
	 */
	String host = "";
	String protocolPrefix = "";
	TibbrUtils utils = null;
	String subjectName = "";
	String communityUrl = "";
	/**
	 * Set only when the activity is opened with data containing "/GoToUserCommunity".
	 */
	String deepLinkUrl;
	String accessToken = "";
	RequestTask2 loginRequest;
	/**
	 * Message codes for handler: errorWhat shows a toast and finishes; closeWhat broadcasts the
	 * close-main action.
	 */
	public final int errorWhat = 1;
	public final int closeWhat = 2;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == errorWhat) {

				// The error text includes subjectName, so it names the server or community that
				// failed.
				String message = getResources().getString(R.string.tibbr_cannot_connect_to_server_error_message, subjectName);
				Toast.makeText(UICommunitiesRedirectScreen.this, message, Toast.LENGTH_LONG).show();
				finish();
			} else if (msg.what == closeWhat) {
				Intent closeIntent = new Intent("com.tibco.tibbr.android.CLOSEMAIN");
				sendBroadcast(closeIntent);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Initialize members
		setContentView(R.layout.view_loading_container);

		utils = new TibbrUtils(this);
		try {
			subjectName = getIntent().getStringExtra("name");

			if (subjectName == null) {

				// With neither a "name" extra nor a matching deep link, subjectName stays null,
				// and the equalsIgnoreCase call below throws; the outer catch then finishes the
				// activity.
				if (getIntent().getData() != null && getIntent().getData().toString().contains("/GoToUserCommunity")) {
					deepLinkUrl = getIntent().getData().toString();

					String lowerValue = "com.tibco.tibbr.android://tibbr/GoToUserCommunity/";
					int i = deepLinkUrl.indexOf(lowerValue);

					String higherValue = "https://";

					int j = deepLinkUrl.indexOf(higherValue);

					subjectName = deepLinkUrl.substring(i + lowerValue.length(), j - 1);

				}
			}

			// Case-insensitive match against the home subject resource picks the home-server path.
			if (subjectName.equalsIgnoreCase(getResources().getString(R.string.SubjectHome))) {
				host = AppSettings.getHomeServer();

				// The home server is always reached over https.
				protocolPrefix = "https://";
				String baseRestRequestUrl = protocolPrefix + host + AppSettings.getRestPrefix();
				String loginPath = baseRestRequestUrl
						+ ApiUrls.getAuthTokenLoginPath();

				loginRequest = new RequestTask2(this);
				loginRequest.delegate = this;
				// Arguments are the login URL, the stored auth token and the tag that
				// onRequestFinished branches on.
				loginRequest.execute(loginPath, AppSettings.getAuthToken(),
						"AuthTokenLogin");
			} else {

				// The "guid" extra carries the community's URL.
				communityUrl = getIntent().getStringExtra("guid");

				// Handle deep linking for community scenario
				if (communityUrl == null && deepLinkUrl != null) {
					communityUrl = deepLinkUrl.substring(deepLinkUrl.indexOf("https://"), deepLinkUrl.length());
				}

				// A malformed or missing URL throws here, and the outer catch finishes the
				// activity.
				URL urlTmp = new URL(communityUrl);
				host = urlTmp.getHost();

				// the access token goes only to the signed-in server or to one of the user's communities
				if (!isKnownHost(host)) {
					// Returning here means no token request is sent; the handler shows the error
					// and finishes.
					handler.sendEmptyMessage(errorWhat);
					return;
				}

				// Taken from the URL, so a community may use a scheme other than https.
				protocolPrefix = urlTmp.getProtocol() + "://";

				String path = TibbrUtils.buildFullUrl(ApiUrls.buildCommunityAccessTokenUrl(communityUrl));

				tokenRequest = new AccessTokenRequest(this);
				tokenRequest.useCache = false;
				tokenRequest.delegate = this;
				// The "GetAccessToken" tag sends the reply to the first branch of
				// onRequestFinished.
				tokenRequest.execute(path, "GetAccessToken");
			}
		}

		catch (Exception e) {
			e.printStackTrace();
			finish();

		}
	}

	/** Whether the host is the signed-in server's or that of a community the app has from it. */
	private static boolean isKnownHost(String host) {
		String homeServer = AppSettings.getHomeServer();
		try {
			if (homeServer != null && host.equalsIgnoreCase(new URL("https://" + homeServer).getHost())) {
				return true;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		// Each cached community's guid is parsed as a URL. One that fails to parse is printed and
		// skipped.
		for (MenuModel community : CommunitiesRequestTask.cachedCommunities) {
			try {
				if (community.guid != null && host.equalsIgnoreCase(new URL(community.guid).getHost())) {
					return true;
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		// Falls back to the stored set of community host names.
		return AppSettings.getUserCommunitiesSet().contains(host);
	}

	@Override
	public void onRequestFailed(Object pErr, IURLRequest pRequestObject) {
		// A no-connection error is also logged; it still goes on to the error message below.
		if (getString(R.string.no_internet_connection_error_text).equals(pErr)) {
			Log.i("Communities", "No internet connection");
		}

		// Any non-null error shows the toast and finishes. A null error does nothing.
		if (pErr != null) {
				handler.sendEmptyMessage(errorWhat);
		}
	}

	@Override
	public void onRequestFinished(IURLRequest pRequestObject) {
		try {
			// First community step: read access_token from the reply, then log in to the community
			// with it under the tag "AccessTokenLogin".
			if (pRequestObject.getRequestTag().equalsIgnoreCase("GetAccessToken")) {
				IResponse responseTmp = pRequestObject.getResponse();
				JSONObject responseJSON = (JSONObject) responseTmp.getBody();
				accessToken = (String) responseJSON.get("access_token");

				// Relies on communityUrl having been set in onCreate.
				String communityLoginUrl = communityUrl + "/users/login_by_access_token.json";

				tokenRequest = new AccessTokenRequest(this);
				tokenRequest.useCache = false;
				tokenRequest.delegate = this;
				tokenRequest.execute(communityLoginUrl, "AccessTokenLogin",
						accessToken);

			} else {
				try {

					IResponse response = pRequestObject.getResponse();
					JSONObject userInfoObject = (JSONObject) response.getBody();

					if (userInfoObject != null) {
						// Only 200 and 201 count as success. Any other status sends errorWhat.
						if (response.getStatusCode() == 200 || response.getStatusCode() == 201) {

							AppSettings.setDomainName(host);
							AppSettings.setUrlScheme(protocolPrefix);

							if (pRequestObject.getRequestTag().equalsIgnoreCase("AuthTokenLogin")) {

								// Keeps the current auth token when the reply's auth_token is
								// null.
								AppSettings.setAuthToken(userInfoObject.isNull("auth_token") ? AppSettings.getAuthToken() : userInfoObject.getString("auth_token"));

								AppSettings.setHomeServerFlag(true);
							} else if (pRequestObject.getRequestTag().equalsIgnoreCase("AccessTokenLogin")) {

								// Falls back to the access token from the first step when the
								// reply has no auth_token.
								AppSettings.setAccessToken(userInfoObject.isNull("auth_token") ? accessToken : userInfoObject.getString("auth_token").toString());

								AppSettings.setHomeServerFlag(false);

								// Saves the current user id as the home id before it is
								// overwritten with the community user's id a few lines below; the
								// order matters.
								AppSettings.setHomeLoggedInUserId(AppSettings.getLoggedInUserId());
							}
							String title = userInfoObject.isNull("title") ? "" : userInfoObject.getString("title").toString().trim();
							AppSettings.setLoggedInUserTitle(title);
							String dept = userInfoObject.isNull("department") ? "" : userInfoObject.getString("department").toString().trim();
							AppSettings.setLoggedInUserDept(dept);
							AppSettings.setLoggedInUserId(userInfoObject.getInt("id"));

							String displayName = (userInfoObject.isNull("display_name") ? "" : userInfoObject.getString("display_name"));

							// A blank or missing display_name falls back to first and last name
							// joined by a space.
							if (displayName == null || displayName.trim().length() <= 0) {
								AppSettings.setUserFullName(userInfoObject.getString("first_name").toString() + " " + userInfoObject.getString("last_name").toString());
							} else {
								AppSettings.setUserFullName(displayName);
							}

							String profileUrl = userInfoObject.isNull("profile_image_url") ? ""
									: userInfoObject.getString("profile_image_url");

							String login = userInfoObject.isNull("login") ? "" : userInfoObject.getString("login");
							AppSettings.setLoggedInUserProfileImage(profileUrl);
							AppSettings.setLoggedInUserLoginName(login);
							AppSettings.setUserFirstName(userInfoObject.getString("first_name").toString());
							// The last name is stored with a leading space.
							AppSettings.setUserLastName(" " + userInfoObject.getString("last_name").toString());

							// Mark that we've authenticated
							AppSettings.markAuthenticated();
							AppSettings.setUserName(userInfoObject.getString("login").toString());

							String chatSubjectName = userInfoObject.isNull("chat_subject_name") ? "" : userInfoObject.getString("chat_subject_name").toString().trim();
							AppSettings.setChatSubjectName(chatSubjectName);

							boolean termsAccepted = userInfoObject.isNull("terms_accepted") ? false : userInfoObject.getBoolean("terms_accepted");

							AppSettings.setTermsAccepted(termsAccepted);

							// Sets the SSL socket factory for AjaxCallback only when the saved
							// scheme is https.
							if (AppSettings.getUrlScheme().contentEquals("https://")) {
								com.androidquery.callback.AjaxCallback.setSSF(SslSocketFactory.getInstance());
							}

							AppSettings.setChatUserName(userInfoObject.getString("login").toString());
							AppSettings.setChatPort(5222);

							// Default setup to the regular chat server
							AppSettings.setConnectionServer(AppSettings.getDomainName());

							// Clears the chat message and roster tables. Failures are printed and
							// ignored, so login still finishes.
							try {
								// clear the chat database
								ChatDatabaseAdapter mDbHelper = new ChatDatabaseAdapter(this);
								mDbHelper.open(false);
								mDbHelper.deleteChatMessageTable();
								mDbHelper.deleteRosterTable();
								mDbHelper.close();
							} catch (Exception ex) {
								ex.printStackTrace();
							}

							// initialize the notification interval
							AppSettings.setNotificationInterval(15 * 60 * 1000);

							AppSettings.setNotificationActiveInactive(true);

							TibbrUtils.storeVersionInfo(response.getHeaders());

							// A missing "tenant" object throws JSONException. The catch below
							// turns that into errorWhat.
							JSONObject tenantObject = userInfoObject.getJSONObject("tenant");
							// set chat server name
							AppSettings.setChatDomainName(tenantObject.isNull("name") ? "tibbr" : tenantObject.getString("name"));

							AppSettings.setCommunityName(subjectName);
                             // Tells the running main screen to close before the new one is
                             // started.
                             handler.sendEmptyMessage(closeWhat);
							
							if (AppSettings.isAuthenticated()) {
								// Display Home if we're authenticated
								Intent intent = null;
								// Tablets open TabletMainActivity, phones open MainActivity. Both
								// branches finish this activity.
								boolean resultTmp1 = TibbrUtils.isTablet(this);
								if (resultTmp1) {
									intent = new Intent(this, TabletMainActivity.class);
									startActivity(intent);
									finish();

								} else {
									intent = new Intent(this, MainActivity.class);
									startActivity(intent);
									finish();

								}
							} else {

								final Intent intent = new Intent(UICommunitiesRedirectScreen.this,
										UILoginScreen.class);
								startActivity(intent);
								finish();
							}

						}

						else {
							handler.sendEmptyMessage(errorWhat);
						}
					} else {
						handler.sendEmptyMessage(errorWhat);
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(errorWhat);
				}
			}
		}

		catch (JSONException e) {
			e.printStackTrace();
			finish();
		}
	}
}
