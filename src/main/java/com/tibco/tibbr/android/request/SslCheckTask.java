/*
 * Probes a server with one direct Apache HttpClient GET to detect a missing peer certificate and
 * broadcasts an SSL alert when one is found. doInBackground clears the show-alert setting and
 * builds a client with http on port 80 and https on port 443, using a browser-compatible hostname
 * verifier. The GET sends the user agent, the client key and any active access token. Only an
 * IOException whose message contains No peer certificate sets the alert flag again and broadcasts
 * com.tibco.tibbr.android.SSLALERT. onPostExecute then starts a two-second SslAlertTimer, and its
 * finish sets the post-execute flag in AppSettings.
 */
package com.tibco.tibbr.android.request;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;

import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.raweng.async.AsyncTaskBase;

import java.io.IOException;
import java.net.URI;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.HeaderGroup;

public final class SslCheckTask extends AsyncTaskBase<Object, Object, Object>
                                implements IRequestModel {

    private Context context;
    private String url, token;
    private int priority;
    private SslAlertTimer alertTimer;
    /**
     * 2000 ms in total with 1000 ms ticks, so onFinish comes about two seconds after
     * onPostExecute.
     */
    final long totalTimeMillis = 2000;
    final long tickIntervalMillis = 1000;
    private HttpResponse response;
    private TibbrUtils logger;
    public SslCheckTask(Context context) {
        this.context = context;
        logger = new TibbrUtils(context);
    }

    @Override
    protected final Object doInBackground(Object... params) {
        try {
            // params[0] is the URL and params[1] the token. The auth_token header below is taken
            // from AppSettings' active access token instead.
            url = (String) params[0];
            token = (String) params[1];
            SingleClientConnManager singleClientConnManager = null;
            try {
                
                // Cleared first, so the flag ends true only if this run hits the
                // missing-certificate case.
                AppSettings.setShowAlert(false);
                
                X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
                AbstractHttpClient client = new DefaultHttpClient();

                SchemeRegistry sslScheme = new SchemeRegistry();

                SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
                socketFactory.setHostnameVerifier(hostnameVerifier);

                sslScheme.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
               
                sslScheme.register(new Scheme("https", socketFactory, 443));

                singleClientConnManager = new SingleClientConnManager(client.getParams(), sslScheme);
                // The first client only supplies its default params. The GET goes through this
                // second client, which is bound to the single-connection manager.
                client = new DefaultHttpClient(singleClientConnManager, client.getParams());
                // This static call sets the default verifier for every HttpsURLConnection opened
                // afterwards, not just for this request.
                HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
                HttpGet get = new HttpGet(new URI(url));
                HeaderGroup headers = new HeaderGroup();
                headers.addHeader(
                        new BasicHeader("User-Agent", AppSettings.getUserAgent()));
                headers.addHeader(
                        new BasicHeader("client_key", AppSettings.getClientKey()));
                if (AppSettings.getActiveAccessToken()!= null) {
                    headers.addHeader(
                                new BasicHeader("auth_token", AppSettings.getActiveAccessToken()));
                }
                get.setHeaders(headers.getAllHeaders());
                response = client.execute(get);
            } catch (ClientProtocolException ex) {
                ex.printStackTrace();
                logger.sendDebugReport(ex.toString());
            } catch (IOException ex) {
                // An IOException with a null message skips the alert but is still reported.
                if(ex.getMessage() != null && ex.getMessage().contains("No peer certificate")) {
                    AppSettings.setShowAlert(true);
                    Intent intent = new Intent();
                    intent.setAction("com.tibco.tibbr.android.SSLALERT");
                    context.sendBroadcast(intent);
                }
                logger.sendDebugReport(ex.toString());
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
                logger.sendDebugReport(ex.toString());
            } finally {
                // Shutting the manager down in finally releases its connection whether the GET
                // returned or threw.
                if (singleClientConnManager != null) {
                    singleClientConnManager.shutdown();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    
    @Override
    public final void setStatus(int priority) {
        this.priority = priority;
    }
    
    @Override
    protected final void onPostExecute(Object result) {
        super.onPostExecute(result);
        // A new timer is started on every completed run.
        alertTimer = new SslAlertTimer();
        alertTimer.start();
    }
    
    public final class SslAlertTimer extends CountDownTimer {

        public SslAlertTimer() {
            super(totalTimeMillis, tickIntervalMillis);
        }

        @Override
        public final void onTick(long millisUntilFinished) {
        }

        @Override
        public final void onFinish() {
            Context ctx = context;
            AppSettings.setOnPostExecute(true);
        }

    }
    @Override
    public final void onRequestFailed(Object response, IURLRequest request) {
        
    }

    @Override
    public final void onRequestFinished(IURLRequest request) {
    }
}
