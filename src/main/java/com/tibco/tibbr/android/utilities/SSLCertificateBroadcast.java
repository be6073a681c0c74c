package com.tibco.tibbr.android.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.tibco.tibbr.android.request.SslCheckTask;

/**
 * SSLCertificateBroadcast listens for network connectivity changes and, once
 * connected, starts the SSL certificate check.
 * 
 * 
 */
public class SSLCertificateBroadcast extends BroadcastReceiver {

    private String certificateData;
    private TibbrUtils requestHelper;

    /**
     * Runs the SSL check against the features URL when the network becomes
     * connected and the check is pending.
     * 
     * @param context
     *            , Intent
     *            {@link BroadcastReceiver#onReceive(Context, Intent)}
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.d("app", "Network connectivity change");
        /**
         * Instansiate the Request helper.
         */
        requestHelper = new TibbrUtils(context);
        // Broadcasts without extras are ignored.
        if (intent.getExtras() != null) {
            // "networkInfo" is the key of ConnectivityManager.EXTRA_NETWORK_INFO.
            final NetworkInfo ni = (NetworkInfo) intent.getExtras().get("networkInfo");
            // Only the CONNECTED state starts a check; connecting or disconnected states fall
            // through to the no-connectivity log.
            if ((ni != null) && (ni.getState() == NetworkInfo.State.CONNECTED)) {
                /**
                 * Checks for user authentication and ssl validation.
                 **/
                if (AppSettings.isAuthenticated() && AppSettings.isValidateSslCert()
                        && AppSettings.isOnPostExecute()) {
                    // The flag is cleared before the task starts, so further connectivity
                    // broadcasts do not start a second check.
                    AppSettings.setOnPostExecute(false);
                    certificateData = TibbrUtils.buildFullUrl(ApiUrls.getFeaturesPath());
                    final SslCheckTask sslCheck = new SslCheckTask(context);
                    sslCheck.execute(certificateData, "ssl");
                }
                Log.i("app", "Network " + ni.getTypeName() + " connected");
            } else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
                Log.d("app", "There's no network connectivity");
            }
        }
    }
}
