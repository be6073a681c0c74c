/*
 * Finishes a login started from an external link. The auth token from the launching URI is sent to
 * the server's token-login path, and the user profile that comes back is stored in AppSettings
 * before the main screen opens. onCreate starts the request with this activity as its delegate, so
 * control returns through onRequestFailed or onRequestFinished. A failed request, or a profile
 * that leaves the app unauthenticated, sends the user back to UILoginScreen. Each branch that
 * starts another screen also finishes this activity.
 */
package com.tibco.tibbr.android.controllers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.tibco.tibbr.android.controllers.tablet.TabletMainActivity;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.request.RequestTask2;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.SslSocketFactory;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity produces a screen which facillitates
 * external schema-based login.
 */
public class UIExternalLoginScreen extends Activity implements IRequestDelegate {
    TibbrUtils authHelper;
    /**
     * userName holds the external host and tenantId the external scheme; onRequestFinished saves
     * them as the domain name and URL scheme, so the stored settings match the URL built in
     * onCreate.
     */
    public String userName = "";
    public String tenantId = "";
    public String authToken = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tenantId = AppSettings.getExternalScheme();
        userName = AppSettings.getExternalHost();
        // The launching URI must carry an auth_token query parameter; that token is both sent to
        // the server and saved when login succeeds.
        authToken = getIntent().getData().getQueryParameter("auth_token");

        authHelper = new TibbrUtils(UIExternalLoginScreen.this);
        // Broadcasts the "finishactivity" action before the login request starts.
        this.sendBroadcast(new Intent("finishactivity"));
        RequestTask2 request_task = new RequestTask2(getApplicationContext());
        String url = tenantId+userName+AppSettings.getRestPrefix()+ApiUrls.getAuthTokenLoginPath();
        RequestTask2 rtask = new RequestTask2(UIExternalLoginScreen.this);
        rtask.enabled = false;
        rtask.delegate = UIExternalLoginScreen.this;
        // Passes the URL, the token and the label "AuthTokenLogin"; the outcome comes back through
        // the delegate callbacks below.
        rtask.execute(url,authToken,"AuthTokenLogin");
    }

    @Override
    public void onRequestFailed(Object result, IURLRequest request) {
        runOnUiThread(new Runnable() { // the request calls back on its background thread
            public void run() {
        Toast.makeText(UIExternalLoginScreen.this, "Authentication failed, please retry", Toast.LENGTH_LONG).show();
        startActivity(new Intent(UIExternalLoginScreen.this,UILoginScreen.class));
        finish();
            }
        });
    }

    @Override
    public void onRequestFinished(IURLRequest request) {
        IResponse response = request.getResponse();
        JSONObject result = (JSONObject) response.getBody();
        // A null body leaves this activity open with no navigation; only a non-null JSON body
        // stores the profile and moves on.
        if(result != null) {
            try {
                AppSettings.setDomainName(userName);
                AppSettings.setUrlScheme(tenantId);
                AppSettings.setAuthToken(authToken);
                AppSettings.setHomeServerFlag(true);
                AppSettings.setHomeServer(userName);
                AppSettings.setLoggedInUserTitle(result.isNull("title") ? "" : result.getString("title").toString().trim());
                AppSettings.setLoggedInUserDept(result.isNull("department") ? "" : result.getString("department").toString().trim());
                AppSettings.setLoggedInUserId(result.getInt("id"));

                String displayName = result.isNull("display_name") ? "" : result.getString("display_name");
                // A non-blank display_name is used as is; otherwise first and last names are
                // joined with a space, e.g. "first" and "last" give "first last".
                if(displayName != null && displayName.trim().length() > 0)
                    AppSettings.setUserFullName(displayName);
                else
                    AppSettings.setUserFullName(result.getString("first_name").toString() + " " + result.getString("last_name").toString());
                AppSettings.setLoggedInUserProfileImage(result.isNull("profile_image_url") ? "" : result.getString("profile_image_url"));
                AppSettings.setLoggedInUserLoginName(result.isNull("login") ? "" : result.getString("login"));
                AppSettings.setUserFirstName(result.getString("first_name").toString());
                // The last name is stored with a leading space, unlike the full name above.
                AppSettings.setUserLastName(" " + result.getString("last_name").toString());
                AppSettings.setUserName(result.getString("login").toString());

                AppSettings.setChatSubjectName(result.isNull("chat_subject_name") ? "" : result.getString("chat_subject_name").toString().trim());
                AppSettings.setTermsAccepted(result.isNull("terms_accepted") ? false : result.getBoolean("terms_accepted"));

                // With an https scheme, the AjaxCallback library is given the app's
                // SslSocketFactory instance.
                if(AppSettings.getUrlScheme().contentEquals("https://")) {
                    com.androidquery.callback.AjaxCallback.setSSF(SslSocketFactory.getInstance());
                }
                //Setting the Chat Server Parameters

                AppSettings.setChatUserName(result.getString("login").toString());
                AppSettings.setChatPort(5222);
                AppSettings.setConnectionServer(AppSettings.getDomainName());
                AppSettings.setNotificationInterval(900000);
                AppSettings.setNotificationActiveInactive(true);
                TibbrUtils.storeVersionInfo(response.getHeaders());

                //Chat Tennant Name
                JSONObject tenentObject = result.getJSONObject("tenant");
                // The chat domain falls back to "tibbr" when the tenant has no name; a missing
                // tenant object throws JSONException instead.
                AppSettings.setChatDomainName(tenentObject.isNull("name") ? "tibbr" :tenentObject.getString("name"));
                AppSettings.markAuthenticated();


            } catch(JSONException e){
                // Any JSONException, e.g. a missing first_name, skips markAuthenticated but keeps
                // the settings already written, so the check below decides on whatever AppSettings
                // holds.
                e.printStackTrace();
            }
            // When authenticated, tablets open TabletMainActivity and phones open MainActivity;
            // otherwise the user goes back to the login screen.
            if(AppSettings.isAuthenticated()) {
                if(com.tibco.tibbr.android.utilities.TibbrUtils.isTablet(this)){
                    Intent landingScreen = new Intent(this, TabletMainActivity.class);
                    startActivity(landingScreen);
                    finish();
                }
                else{
                    Intent landingScreen = new Intent(this, MainActivity.class);
                    startActivity(landingScreen);
                    finish();
                }
            } else {
                startActivity(new Intent(this, UILoginScreen.class));
                finish();
            }
        }
    }
}
