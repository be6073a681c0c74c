/*
 * Opens and downloads message attachments for the tablet views. A click listener fills url,
 * mimeType and fileName and then runs AssetOpenTask. Its onPreExecute derives viewUrl and authUrl,
 * and doInBackground either opens viewUrl in a web view or calls downloadFile with authUrl and
 * hands the saved file to an ACTION_VIEW intent. downloadFile stores a server error text in
 * serverError, and on a missing peer certificate it sets certificateError and posts to
 * messageHandler, whose dialog can rerun the task with the flag true. Separately, downloadReceiver
 * reacts to DownloadManager completion for downloadId by opening downloadedFile or posting a
 * notification.
 */
package com.tibco.tibbr.android.views.tablet;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.ViewSelectListener;
import com.tibco.tibbr.android.model.Attachment;
import com.tibco.tibbr.android.model.FileResource;
import com.tibco.tibbr.android.controllers.helpers.showDownlodedFile;
import com.tibco.tibbr.android.utilities.NotificationHelper;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.utilities.TlsSocketFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.json.JSONObject;

public class AssetDownloadView {

    public final String simpleName = AssetDownloadView.class.getSimpleName();

    public TextView titleView;
    public TextView dateView;
    public TextView senderView;

    public RelativeLayout containerLayout;
    public RelativeLayout progressOverlay;

    public ImageView iconView;
    public ImageView thumbnailView;

    public Context context;
    ProgressDialog progressDialog;
    public TibbrUtils serverUtils;

    ViewSelectListener listener;

    /**
     * Keeps the context used later for resources, activities, toasts and dialogs, and the listener
     * that OpenClickListener calls with an anchor view and an attachment.
     */
    public AssetDownloadView(Context context, ViewSelectListener listener) {
        this.context = context;
        this.listener = listener;
        this.serverUtils = new TibbrUtils(this.context);
    }

    /**
     * The division is done in float, so the fraction is kept: 1536 gives 1.5 and 1023 gives about
     * 0.999.
     */
    public static float toKilobytes(int size) {
        return (size / 1024f);
    }

    /**
     * Set by FrontClickListener from the clicked attachment before AssetOpenTask runs;
     * onPreExecute builds both full URLs from url, and fileName supplies the extension for the
     * temp file and for the no-viewer message.
     */
    String url;
    String mimeType;
    String fileName;
    /**
     * Cleared in onPreExecute, then set in doInBackground from serverError or from a no-viewer
     * message, and returned as the text to toast.
     */
    String resultMessage;

    /**
     * The entity and its stream are fields so that the finally block in downloadFile can release
     * them whichever branch ran.
     */
    private HttpEntity entity;
    private String serverError;
    private String errorText;
    private InputStream responseStream;
    final int pageSize = 34;
    private HttpGet request;
    private File downloadedFile;
    /**
     * Chooses, in downloadReceiver, between opening the finished file at once and posting a
     * notification for it.
     */
    private boolean showNotification;
    /**
     * Static, so all instances share it; it cycles through 1 to 100 and also serves as the
     * PendingIntent request code.
     */
    static int notificationId = 0;
    /**
     * Identifies the download that downloadReceiver looks up and that cancelling the progress
     * dialog removes.
     */
    long downloadId;
    DownloadManager downloadManager = null;
    /**
     * FrontClickListener appends each clicked attachment here and passes the whole list to the
     * image preview.
     */
    public ArrayList<Attachment> assetModels = new ArrayList<Attachment>();
    public ArrayList<FileResource> attachmentModels = new ArrayList<FileResource>();

    /**
     * Runs on the AsyncTask background thread. Fetches url with a new client and returns the
     * absolute path of the saved temp file, or null on a non-200 status, a missing entity or any
     * exception. serverError and certificateError are cleared first so a previous call's outcome
     * does not carry into this one.
     */
    final String downloadFile(boolean isVerified, String url) {

        String filepath = null;
        certificateError = false;
        serverError = null;
        FileOutputStream fileOut = null;
        ThreadSafeClientConnManager tccm = null;

        try {
            // Temp files go into a tibbrTemp folder on external storage, created only when absent;
            // if the folder can't be used, createTempFile throws and the catch below returns null.
            File basePath = new File(Environment.getExternalStorageDirectory().getPath(), "tibbrTemp");
            if (!basePath.exists()) {

                basePath.mkdir();
            }

            DefaultHttpClient mHttpClient = new DefaultHttpClient();
            SchemeRegistry schemaRegistry = new SchemeRegistry();
            schemaRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            // true registers TlsSocketFactory for https on port 443; false registers the library's
            // default SSLSocketFactory with the browser-compatible hostname verifier.
            if (isVerified)
                schemaRegistry.register(new Scheme("https", new TlsSocketFactory(), 443));

            else {
                X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
                SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
                sslSocketFactory.setHostnameVerifier(hostnameVerifier);
                schemaRegistry.register(new Scheme("https", sslSocketFactory, 443));

            }

            // Limits the connection manager to one connection in total and per route, which is
            // enough for the single GET this method sends.
            HttpParams connectionParmams = new BasicHttpParams();
            connectionParmams.setParameter("http.conn-manager.max-total", new Integer(1));
            connectionParmams.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(1));
            connectionParmams.setParameter("http.protocol.expect-continue", false);
            HttpProtocolParams.setVersion(connectionParmams, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(connectionParmams, "utf8");

            // set authentication
            CredentialsProvider credProvider = new BasicCredentialsProvider();
            credProvider.setCredentials(new AuthScope("yourServerHere.com", AuthScope.ANY_PORT), new UsernamePasswordCredentials("YourUserNameHere", "UserPasswordHere"));

            // The manager built from the registry and params is shut down in finally, closing its
            // connection.
            tccm = new ThreadSafeClientConnManager(connectionParmams, schemaRegistry);
            BasicHttpContext localcontext = new BasicHttpContext();
            localcontext.setAttribute("http.auth.credentials-provider", credProvider);

            mHttpClient = new DefaultHttpClient(tccm, connectionParmams);

            request = new HttpGet(url);
            // If the auth headers can't be built, the exception is dropped and the request is sent
            // without them.
            try {
                request.setHeaders(TibbrUtils.getAuthHeaders());
            } catch (Exception e) {
            }
            HttpResponse response = mHttpClient.execute(request);

            int httpStatus = response.getStatusLine().getStatusCode();

            entity = response.getEntity();

            // A null entity skips both branches, so filepath stays null.
            if (entity != null) {
                responseStream = null;
                responseStream = entity.getContent();
                if (httpStatus == HttpStatus.SC_OK) {
                    // The temp file keeps the attachment's extension so a viewer can infer the
                    // type, e.g. "report.pdf" becomes "TempFile123.pdf". A name without "." gets
                    // the default ".tmp".
                    File tempfilepath = File.createTempFile("TempFile", fileName.lastIndexOf(".") >= 0 ? fileName.substring(fileName.lastIndexOf("."), fileName.length()) : null, basePath);
                    filepath = tempfilepath.getAbsolutePath();
                    fileOut = new FileOutputStream(tempfilepath);
                    // Copies in 1024-byte chunks until read returns -1.
                    byte buf[] = new byte[1024];
                    int len;
                    while ((len = responseStream.read(buf)) != -1)
                        fileOut.write(buf, 0, len);
                    fileOut.close();
                } else if (httpStatus != HttpStatus.SC_OK) {

                    // For any other status the body is read as text and parsed as JSON, and its
                    // "error" field becomes serverError, which AssetOpenTask shows as the toast. A
                    // body that is not JSON throws, and the catch below returns a null path.
                    BufferedReader reader = null;
                    String responseString = null;
                    InputStream responseStream = this.responseStream;
                    reader = new BufferedReader(new InputStreamReader(responseStream));
                    StringBuilder out = new StringBuilder();
                    String line;

                    while ((line = reader.readLine()) != null) {
                        out.append(line);
                    }
                    responseString = out.toString();

                    JSONObject eventObjectResponse = new JSONObject(responseString);
                    if (!eventObjectResponse.isNull("error")) {
                        serverError = eventObjectResponse.getString("error");
                    } else {
                        Log.w("ImageDownloader", "Error " + httpStatus + " while retriving bitmap from " + url);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure aborts the request so its connection is released, and the method returns
            // null.
            filepath = null;
            if (request != null) {
                request.abort();
            }
            e.printStackTrace();
            // A message containing "No peer certificate" marks a TLS failure: certificateError
            // suppresses the toast in onPostExecute, and the posted message makes messageHandler
            // ask whether to retry.
            if (e.getMessage() != null && (e.getMessage().contains("No peer certificate"))) {
                certificateError = true;
                messageHandler.sendEmptyMessage(certificateErrorCode);
            }
        } finally {
            // Each cleanup step has its own try, so one failing close does not skip the later
            // ones.
            if (responseStream != null) {
                try {

                    responseStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                entity.consumeContent();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // On success fileOut was already closed; closing here covers a copy that threw
                // partway.
                if (fileOut != null) {
                    fileOut.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (tccm != null) {
                tccm.shutdown();
            }
        }
        return filepath;
    }

    /**
     * Runs one open action for the current url, mimeType and fileName. Its single parameter is the
     * Boolean isVerified, which is passed to downloadFile and read only for types that download.
     * The String result is the message to toast, or null.
     */
    final class AssetOpenTask extends AsyncTask<Object, Integer, String> {

        @Override
        protected String doInBackground(Object... params) {

            // Chooses by substring of the lower-cased MIME type, checking "text" first:
            // "text/html" or "application/vnd.text" opens viewUrl in a web view, "application/pdf"
            // or "image/PNG" is downloaded, and other types such as "message/rfc822" also open the
            // web view. A null mimeType does nothing and returns null.
            if (mimeType != null) {
                if (mimeType.toLowerCase().contains("text")) {
                    TibbrUtils.openWebView(viewUrl, AssetDownloadView.this.context);
                } else if (mimeType.toLowerCase().contains("application") || mimeType.toLowerCase().contains("image") || mimeType.toLowerCase().contains("audio") || mimeType.toLowerCase().contains("video")) {
                    Boolean isVerified = (Boolean) params[0];
                    // Downloads from authUrl, the full URL without the inline disposition.
                    String path = downloadFile(isVerified, authUrl);
                    // A null path reports serverError, which stays null unless the server sent a
                    // JSON error body, and then no toast appears.
                    if (path == null)
                        resultMessage = serverError;
                    if (path != null) {
                        ExifInterface exif = null;
                        Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW);
                        // A type containing "png" is set to exactly "image/png"; every other type
                        // is passed on as received.
                        if (mimeType.toLowerCase().contains("png"))
                            myIntent.setDataAndType(Uri.parse("file://" + path), "image/png");
                        else
                            myIntent.setDataAndType(Uri.parse("file://" + path), mimeType);
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        try {
                            AssetDownloadView.this.context.startActivity(myIntent);

                            try {
                                exif = new ExifInterface(path);
                                exif.setAttribute(ExifInterface.TAG_ORIENTATION, "90");
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } catch (ActivityNotFoundException e) {
                            // The no-viewer message names the file's extension: "report.pdf" gives
                            // ".pdf", while a name without a dot gives lastIndexOf -1, which
                            // Math.max raises to 0, so the whole name is used.
                            resultMessage = AssetDownloadView.this.context.getResources().getString(R.string.no_application_available_to_view_text) + " " + fileName.substring(Math.max(fileName.lastIndexOf("."), 0), fileName.length()) + " " + AssetDownloadView.this.context.getResources().getString(R.string.file_text);
                        }
                    }
                } else {
                    TibbrUtils.openWebView(viewUrl, AssetDownloadView.this.context);
                }
            }

            return resultMessage;
        }

        @Override
        protected void onPostExecute(String resultMessage) {
            // progressOverlay may be null; when present it is hidden whether or not the task
            // succeeded.
            if (progressOverlay != null)
                progressOverlay.setVisibility(View.GONE);

            if (resultMessage != null) {
                // A certificate failure is answered by the dialog from messageHandler instead of a
                // toast.
                if (!certificateError) {
                    Toast.makeText(AssetDownloadView.this.context, resultMessage, Toast.LENGTH_SHORT).show();

                }
            }

            // Clears both URLs so a later run uses only the values its own onPreExecute derives.
            viewUrl = "";
            authUrl = "";
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground. viewUrl gets a disposition=inline
            // parameter, joined with "&" when url already has a query: "/f/1" gives
            // "/f/1?disposition=inline" and "/f/1?v=2" gives "/f/1?v=2&disposition=inline", each
            // then passed through buildFullUrl.
            resultMessage = null;
            viewUrl = TibbrUtils.buildFullUrl(url + (url != null && url.contains("?") ? "&" : "?") + "disposition=inline");
            authUrl = TibbrUtils.buildFullUrl(url);
            if (progressOverlay != null) {
                progressOverlay.bringToFront();
                progressOverlay.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Handles DownloadManager completion broadcasts, for which FrontClickListener registers it. It
     * looks up downloadId; if no row is found or the status is not successful, it only dismisses
     * the progress dialog. On success it opens downloadedFile, or, when showNotification is set,
     * posts a notification and asks the media scanner to index the file.
     */
    BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context ctxt, Intent intent) {
            Log.i("uiTabsubjvwhldr", "+++inside on receive ++++++");
            try {
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                Cursor c = downloadManager.query(query);
                if (progressDialog != null)
                    progressDialog.dismiss();
                if (c.moveToFirst()) {
                    int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {

                        if (!showNotification) {

                            Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW);
                            myIntent.setDataAndType(Uri.parse("file://" + downloadedFile), mimeType);
                            myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            try {
                                context.startActivity(myIntent);
                            } catch (Exception e) {
                                errorText = context.getResources().getString(R.string.no_application_available_to_view_text) + " " + fileName.substring(Math.max(fileName.lastIndexOf("."), 0), fileName.length()) + " " + context.getResources().getString(R.string.file_text);
                                Toast.makeText(context, errorText, Toast.LENGTH_LONG).show();
                            }

                        } else {

                            // Keeps notificationId within 1 to 100: 99 becomes 100, and 100 wraps
                            // to 0 and then increments to 1, so ids repeat after 100
                            // notifications.
                            if (notificationId == 100)
                                notificationId = 0;
                            notificationId++;

                            Intent intent1 = new Intent(context, showDownlodedFile.class);
                            intent1.putExtra("filetype", mimeType);
                            // The notification's target is the file named fileName under the tibbr
                            // folder on external storage.
                            intent1.putExtra("filepath", Environment.getExternalStorageDirectory().getPath() + "/tibbr/" + fileName);
                            // Using notificationId as the request code gives each notification its
                            // own PendingIntent instead of updating a shared one.
                            PendingIntent pIntent = PendingIntent.getActivity(context, notificationId, intent1, 0);
                            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                            Notification notification = NotificationHelper.buildDownloadNotification(context, fileName, pIntent);
                            nm.notify(notificationId, notification);
                            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            mediaScanIntent.setData(Uri.fromFile(downloadedFile));
                            context.sendBroadcast(mediaScanIntent);
                        }
                    }

                }

                c.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Message code that downloadFile posts and messageHandler matches.
     */
    private final int certificateErrorCode = 89977;
    /**
     * Set by downloadFile on a missing peer certificate and read in onPostExecute; it is cleared
     * at the start of each download.
     */
    private boolean certificateError;

    /**
     * Created without an explicit Looper, so it is bound to the thread that constructs this
     * object, and the dialog is built there rather than on the background thread that posts the
     * message.
     */
    public Handler messageHandler = new Handler() {

        public final void handleMessage(Message msg) {
            // alert dialog
            if (msg.what == certificateErrorCode) {
                // create alert dialog builder
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // The dialog can't be cancelled, so the user must choose: Yes reruns AssetOpenTask
                // with true, which switches https to TlsSocketFactory, and No logs out.
                builder.setCancelable(false);
                builder.setTitle(context.getString(R.string.server_certificate_error_dialog_title));
                builder.setMessage(context.getString(R.string.server_certificate_error_dialog_message));
                builder.setPositiveButton(context.getString(R.string.yes_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (certificateErrorCode == 89977)
                            new AssetOpenTask().execute(true);

                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(context.getString(R.string.no_text_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TibbrUtils.logout(context);
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        }
    };
    /**
     * Both are set in onPreExecute and reset to empty in onPostExecute; viewUrl carries
     * disposition=inline for web viewing, and authUrl is the plain full URL used for downloads.
     */
    private String viewUrl = "";
    String authUrl = "";
}
