/*
 * Shows the back-side detail panel for one message on the tablet link, asset and resource screens,
 * and carries out its like, reply, full-post and preview actions. The constructor inflates the
 * panel into the host view and fetches the message by id through AQuery. callbackAction then fills
 * in the author and passes the message to updateLikeAndReplyViews, which sets the counters and the
 * click handlers. Like and unlike run through RequestTask3 with this helper as delegate; their
 * results are posted as message codes to uiHandler, which updates currentMessage or opens the
 * certificate dialog. File previews run PreviewFileTask, which saves the file with downloadFile
 * and opens it with ACTION_VIEW. The host must set the listener fields and the selected link,
 * asset or resource before the user taps, and must call release to unregister the receiver the
 * constructor registers.
 */
package com.tibco.tibbr.android.controllers.helpers.tablet;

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
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.model.Attachment;
import com.tibco.tibbr.android.model.FileResource;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.controllers.helpers.showDownlodedFile;
import com.tibco.tibbr.android.controllers.AudioPlayerActivity;
import com.tibco.tibbr.android.controllers.UIOpenWebLink;
import com.tibco.tibbr.android.controllers.tablet.SubjectWallActivity;
import com.tibco.tibbr.android.controllers.tablet.UIAssetsResourcesSpecializedScreen;
import com.tibco.tibbr.android.controllers.tablet.UIAssetsSpecializedScreen;
import com.tibco.tibbr.android.controllers.tablet.UILinkSpecializedScreen;
import com.tibco.tibbr.android.controllers.tablet.UITabletImagePreview;
import com.tibco.tibbr.android.request.RequestTask3;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.ViewChangeListener;
import com.tibco.tibbr.android.contracts.ViewEventListener;
import com.tibco.tibbr.android.contracts.ViewSelectListener;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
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

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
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
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

/**
 * Implements IRequestDelegate so that the RequestTask3 instances created by like and unlike report
 * back through onRequestFinished and onRequestFailed.
 */
public final class SpecializedMessageHelper implements IRequestDelegate {

    /**
     * Codes sent to uiHandler as Message.what after a successful like or unlike. They must stay
     * different from downloadCode, from the three error codes below and from 0, because
     * handleMessage picks its work from this value alone.
     */
    final int    likeCode            = 1;
    final int    unlikeCode          = 2;
    /**
     * Set by the host screen. The go-to-link handler returns without doing anything while this is
     * null on the link screens, and otherwise passes it as the "url" extra to UIOpenWebLink.
     */
    public String linkUrl            = null;
    /**
     * Passed as the "title" extra next to linkUrl when a web link is opened.
     */
    String       linkTitle           = null;
    /**
     * Code posted by refreshReceiver. handleMessage has no case for it, so it only hides the
     * progress layout.
     */
    final int    downloadCode        = 34;
    /**
     * Looked up from the system service on each go-to-link tap in the asset and resource branches.
     * The cancel listeners and downloadCompleteReceiver use it, so it stays null until the first
     * such tap.
     */
    DownloadManager downloadManager      = null;
    // ArrayList for Asset Library
    public ArrayList<Attachment> assetList = new ArrayList<Attachment>();
    /**
     * Created by the asset and resource branches of the go-to-link handler.
     * downloadCompleteReceiver dismisses it when any download-complete broadcast arrives.
     */
    ProgressDialog               progressDialog;
    private TextView             personName, personTitle, likeCountView, replyCountView, dateView, fullPostView, moreTextView;
    private ImageView            personImage;
    private TextView             goToLinkView;
    private RequestTask3         likeRequest;
    /**
     * Null until callbackAction parses the fetched JSON. like, unlike and the likeCode/unlikeCode
     * cases read it directly, so they depend on the message fetch having succeeded.
     */
    private Message2             currentMessage;
    Context                      context;
    /**
     * Alias of this, assigned in the constructor. Inner classes use it to reach the file fields
     * and the context.
     */
    SpecializedMessageHelper     self;
    /**
     * Turns any broadcast it receives into a downloadCode message, so the handling runs on
     * uiHandler's thread and not in the receiver.
     */
    private BroadcastReceiver    refreshReceiver       = new BroadcastReceiver() {

                                                           @Override
                                                           public void onReceive(
                                                                   Context context,
                                                                   Intent intent) {
                                                               Message message = new Message();
                                                               message.what = downloadCode;
                                                               uiHandler
                                                                       .sendMessage(message);

                                                           }
                                                       };
    /**
     * Used only to format the message's creation date as relative text.
     */
    private TibbrUtils            networkUtils;
    /**
     * This field, responseEntity and httpGet belong to one run of downloadFile. They are fields so
     * the finally block can close them and the catch block can abort the request.
     */
    private InputStream responseStream;
    private HttpEntity responseEntity;
    private HttpGet httpGet;
    /**
     * The file that downloadCompleteReceiver opens or hands to the media scanner.
     */
    private File downloadedFile;
    /**
     * Picks what downloadCompleteReceiver does when a download succeeds: false opens the file in a
     * viewer; true posts a notification and asks the media scanner to index it.
     */
    private boolean showInNotification;
    /**
     * Filled from the "error" field of a non-200 JSON reply in downloadFile. It is cleared in
     * onPreExecute and shown as a toast in onPostExecute.
     */
    private String serverErrorMessage;
    private String openError;
    /**
     * Grows by one entry each time a resource preview is tapped, and is passed to the image
     * preview as "resourceModel". Tapping the same resource again adds it again.
     */
    public ArrayList<FileResource> resourceList = new ArrayList<FileResource>();
    public FileResource          selectedResource;
    /**
     * Reset at the start of each downloadFile call and set when the failure message mentions "No
     * peer certificate". While it is true, onPostExecute shows no toasts, because the certificate
     * dialog reports the problem instead.
     */
    private boolean certificateError;
    /**
     * Borrowed from the host screen's loading container. It stays null when the context is none of
     * the three specialized screens, for example SubjectWallActivity, which is why every use
     * checks it for null.
     */
    RelativeLayout               progressLayout;
    /**
     * Host callbacks that close the specialized view before another screen opens. They are called
     * without null checks, so the one that matches the host screen has to be set before the first
     * tap.
     */
    public ViewChangeListener    linkAction;
    public ViewSelectListener    assetAction;
    public ViewEventListener     resourceAction;
    public Attachment            selectedAsset;
    /**
     * Static, so all helper instances share it. It serves as both the notification id and the
     * PendingIntent request code, and it cycles through 1 to 100.
     */
    static int                   notificationId        = 0;
    /**
     * Copied from the selected asset or resource on each go-to-link tap. PreviewFileTask,
     * downloadFile and downloadCompleteReceiver read them afterwards, so the tap has to happen
     * before any of those run.
     */
    String fileUrl, fileMimeType, fileName;
    /**
     * Read by downloadCompleteReceiver to look up the download's status, and passed to
     * downloadManager.remove when a progress dialog is cancelled.
     */
    long downloadId;
    /**
     * Registered in the constructor for ACTION_DOWNLOAD_COMPLETE. Once downloadId has finished
     * successfully, it either opens the file or posts a notification that opens it.
     */
    BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {

                                                          @Override
                                                          public void onReceive(
                                                                  Context receiverContext,
                                                                  Intent intent) {
                                                              try {
                                                                  android.app.DownloadManager.Query query = null;
                                                                  query = new android.app.DownloadManager.Query();
                                                                  // The broadcast fires when any download completes,
                                                                  // so the status is read for the stored downloadId
                                                                  // and not taken from the intent.
                                                                  query.setFilterById(downloadId);
                                                                  Cursor c = downloadManager.query(query);
                                                                  // The dialog is dismissed as soon as a completion
                                                                  // broadcast arrives, whether the download succeeded
                                                                  // or not.
                                                                  if (progressDialog != null) {
                                                                      progressDialog.dismiss();
                                                                  }
                                                                  // An empty cursor, meaning the id is unknown or the
                                                                  // download was removed by a cancel listener, skips
                                                                  // straight to close.
                                                                  if (c.moveToFirst()) {
                                                                      int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                                                                      if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                                                                          // With notifications off, the file is opened right
                                                                          // away using the MIME type of the selected item.
                                                                          if (!showInNotification) {
                                                                              Intent i = new Intent(
                                                                                      android.content.Intent.ACTION_VIEW);
                                                                              i.setDataAndType(
                                                                                      Uri.parse("file://" + downloadedFile),
                                                                                      self.fileMimeType);
                                                                              i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                              try {
                                                                                  self.context.startActivity(i);
                                                                              } catch (Exception e) {
                                                                                  openError = context
                                                                                          .getResources()
                                                                                          .getString(
                                                                                                  R.string.no_application_available_to_view_text)
                                                                                          + " "
                                                                                          + self.fileName
                                                                                          .substring(
                                                                                                  self.fileName
                                                                                                          .lastIndexOf("."),
                                                                                                  self.fileName
                                                                                                          .length())
                                                                                          + " "
                                                                                          + context
                                                                                          .getResources()
                                                                                          .getString(R.string.file_text);
                                                                                  Toast.makeText(
                                                                                          context,
                                                                                          openError,
                                                                                          Toast.LENGTH_LONG)
                                                                                          .show();
                                                                              }
                                                                          } else {
                                                                              // Wrap-around example: once the counter reaches 100
                                                                              // it drops to 0 and is incremented to 1. Posted ids
                                                                              // therefore run from 1 to 100, and the 101st
                                                                              // notification replaces the one with id 1.
                                                                              if (notificationId == 100) {
                                                                                  notificationId = 0;
                                                                              }
                                                                              notificationId++;
                                                                              Intent intent_upload = new Intent(
                                                                                      context,
                                                                                      showDownlodedFile.class);
                                                                              intent_upload
                                                                                      .putExtra(
                                                                                              "filetype",
                                                                                              self.fileMimeType);
                                                                              // showDownlodedFile gets the MIME type and a path
                                                                              // made of the external storage root, "tibbr" and the
                                                                              // file name.
                                                                              intent_upload
                                                                                      .putExtra(
                                                                                              "filepath",
                                                                                              Environment
                                                                                                      .getExternalStorageDirectory()
                                                                                                      .getPath()
                                                                                                      + "/"
                                                                                                      + "tibbr"
                                                                                                      + "/"
                                                                                                      + self.fileName);

                                                                              // The notification id is also used as the request
                                                                              // code, so PendingIntents for notifications with
                                                                              // different ids are kept apart instead of being
                                                                              // merged.
                                                                              PendingIntent pIntent = PendingIntent
                                                                                      .getActivity(
                                                                                              context,
                                                                                              notificationId,
                                                                                              intent_upload, 0);
                                                                              NotificationManager notificationManager = (NotificationManager) context
                                                                                      .getSystemService(Context.NOTIFICATION_SERVICE);
                                                                              Notification n = NotificationHelper
                                                                                      .buildDownloadNotification(
                                                                                              context,
                                                                                              self.fileName,
                                                                                              pIntent);
                                                                              notificationManager
                                                                                      .notify(notificationId, n);
                                                                              // Asks the media scanner to index the downloaded
                                                                              // file so other apps can find it.
                                                                              Intent intent1 = new Intent(
                                                                                      Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                                                              intent1.setData(Uri
                                                                                      .fromFile(downloadedFile));
                                                                              self.context
                                                                                      .sendBroadcast(intent1);
                                                                          }
                                                                      }
                                                                  }
                                                                  c.close();
                                                              } catch (Exception e) {
                                                                  // Any failure in this receiver, including a null
                                                                  // downloadManager before the first tap, is logged
                                                                  // and otherwise ignored.
                                                                  e.printStackTrace();
                                                              }
                                                          }

                                                      };
    /**
     * Certificate-error codes for unlike, like and preview. Each one is both a Message.what for
     * uiHandler and the functionCode that showServerErrorDialog uses to choose what to retry.
     */
    private final int            unlikeErrorCode       = 99;
    private final int             likeErrorCode       = 90;
    /**
     * Set to the "?disposition=inline" form of fileUrl in onPreExecute and cleared again in
     * onPostExecute.
     */
    private String pendingPreviewUrl = "";
    /**
     * The URL that openDownloadedFile passes to downloadFile. onPreExecute sets it on the UI
     * thread before doInBackground reads it, and onPostExecute clears it.
     */
    String downloadUrl = "";
    /**
     * AQuery bound to the context. It runs the message fetch that calls back into callbackAction
     * and loads the author's profile image.
     */
    private AQuery requestQueue;
    private final int previewErrorCode = 908;

    /**
     * Takes a single Boolean parameter, which becomes downloadFile's validateSslCert. onPreExecute
     * prepares the URLs and shows progress, doInBackground downloads the file and starts a viewer,
     * and onPostExecute shows any error and hides progress.
     */
    final class PreviewFileTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object... params) {
            return openDownloadedFile(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is the "no application" text, which is non-null only when no activity
            // could open the file.
            if (result != null && !certificateError) {
                Toast.makeText(self.context, (String) result, Toast.LENGTH_SHORT).show();
            }
            // Also shows the server's error text, unless the failure was a certificate error,
            // which the dialog reports instead.
            if (serverErrorMessage != null
                    && serverErrorMessage.toString().trim().length() > 0
                    && !certificateError) {
                Toast.makeText(self.context, serverErrorMessage,
                        Toast.LENGTH_SHORT).show();
            }

            if (progressLayout != null) {
                progressLayout.setVisibility(View.GONE);
            }

            //After the preview task is finished set the variable holding the preview url to empty
            pendingPreviewUrl = "";
            downloadUrl = "";
        }

        @Override
        protected void onPreExecute() {
            serverErrorMessage = null;
            // Both URLs are built from fileUrl, so fileUrl must already hold the selected item's
            // location, as the go-to-link handler sets it.
            pendingPreviewUrl = TibbrUtils.buildFullUrl(self.fileUrl
                    + "?disposition=inline");

            downloadUrl = TibbrUtils.buildFullUrl(self.fileUrl);

            if (progressLayout != null) {
                progressLayout.bringToFront();
                progressLayout.setVisibility(View.VISIBLE);
            }
        }

        private String openDownloadedFile(Object... params) {
            String viewError = null;
            // If the MIME type is unknown, nothing is downloaded and null is returned, so the user
            // sees no toast.
            if (self.fileMimeType != null) {
                Boolean validateCert = (Boolean) params[0];
                // A null path means the download failed or the server answered with something
                // other than 200. In that case only the server message, if any, is reported.
                String downloadedFile = downloadFile(validateCert, downloadUrl);
                if (downloadedFile != null) {
                    Intent intetnt = new Intent(
                            android.content.Intent.ACTION_VIEW);
                    // Any MIME type containing "png" in either case is sent to the viewer as
                    // exactly "image/png".
                    if (fileMimeType.contains("png")
                            || fileMimeType.contains("PNG")) {
                        intetnt.setDataAndType(
                                Uri.parse("file://" + downloadedFile),
                                "image/png");
                    } else {
                        intetnt.setDataAndType(
                                Uri.parse("file://" + downloadedFile),
                                fileMimeType);
                    }
                    intetnt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    try {
                        context.startActivity(intetnt);
                        try {
                            ExifInterface exif = new ExifInterface(
                                    downloadedFile);
                            exif.setAttribute(ExifInterface.TAG_ORIENTATION, "90");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } catch (ActivityNotFoundException e) {
                        // Same extension-based text as in downloadCompleteReceiver. It is returned
                        // so that onPostExecute can show it on the UI thread.
                        viewError = context
                                .getResources()
                                .getString(
                                        R.string.no_application_available_to_view_text)
                                + " "
                                + self.fileName.substring(
                                        self.fileName.lastIndexOf("."),
                                        self.fileName.length())
                                + " "
                                + context.getResources().getString(
                                        R.string.file_text);
                    }
                }
            }
            return viewError;
        }

    }

    /**
     * Helper class constructor for specialized screens. It takes the Context, the
     * item view, the message ID and the type of the specialized screen as its parameters
     * 
     * @param context
     * @param convertView
     * @param messageId
     * @param viewType 
     */
    public SpecializedMessageHelper(final Context context, View convertView,
            final int messageId, final String viewType) {
        // Registers the download receiver before anything else, so every constructed helper is
        // registered. release undoes this.
        this.context = context;
        this.context.registerReceiver(downloadCompleteReceiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        RelativeLayout mainContainer = (RelativeLayout) convertView
                .findViewById(R.id.subjectSpecializedMessageContainer);
        View backslide = LayoutInflater.from(context).inflate(
                R.layout.view_subjectspecialized_back, null);
        // Clears the container first, so a reused convertView holds only this new panel.
        mainContainer.removeAllViews();
        // Use the loading container of the hosting screen as progress layout
        if (this.context instanceof UIAssetsResourcesSpecializedScreen) {
            progressLayout = ((UIAssetsResourcesSpecializedScreen) this.context).loadingContainer;
        } else if (this.context instanceof UIAssetsSpecializedScreen) {
            progressLayout = ((UIAssetsSpecializedScreen) this.context).loadingContainer;
        } else if (this.context instanceof UILinkSpecializedScreen) {
            progressLayout = ((UILinkSpecializedScreen) this.context).loadingContainer;
        }
        personImage = (ImageView) backslide
                .findViewById(R.id.personsSpecializedImage);
        personName = (TextView) backslide
                .findViewById(R.id.personSpecializedName);
        personTitle = (TextView) backslide
                .findViewById(R.id.personSpecializedTitle);
        likeCountView = (TextView) backslide
                .findViewById(R.id.likeSpecializedCountLink);
        replyCountView = (TextView) backslide
                .findViewById(R.id.replySpecializedCountLink);
        dateView = (TextView) backslide
                .findViewById(R.id.tibSpecializedDateTime);
        fullPostView = (TextView) backslide
                .findViewById(R.id.viewFullPostSpecializedText);
        goToLinkView = (TextView) backslide
                .findViewById(R.id.goToLinkSpecializedText);
        moreTextView = (TextView) backslide
                .findViewById(R.id.postedToMoreText);

        // self must be set before the nested classes run, since they reach the file fields and the
        // context through it.
        self = this;
        this.networkUtils = new TibbrUtils(this.context);
        requestQueue = new AQuery(this.context);
        AQUtility.setDebug(true);
        AjaxCallback<JSONObject> request = new AjaxCallback<JSONObject>();
        // AQuery finds callbackAction by name and calls it on this object, which it holds only
        // weakly. Renaming or changing the signature of callbackAction stops the panel from being
        // filled in.
        request.weakHandler(this, "callbackAction");
        // Copies each default header onto the fetch request. A null or empty array adds no
        // headers.
        Header[] defaultHeaders = TibbrUtils.getDefaultHeaders();
        if (defaultHeaders != null && defaultHeaders.length > 0) {
            for (Header h : defaultHeaders) {
                request.header(h.getName().toString(), h.getValue()
                        .toString());
            }
        }
        // fetch the message by its id
        request.url(TibbrUtils.buildFullUrl(ApiUrls
                .buildMessageByIdUrl(Integer.valueOf(messageId))));
        request.type(JSONObject.class);
        requestQueue.ajax(request);
        ImageView nextButton = (ImageView) backslide
                .findViewById(R.id.nextSpecializedButton);
        nextButton.setVisibility(View.VISIBLE);
        // The button closes the view through whichever listener matches viewType. A viewType that
        // matches none of the three strings makes the tap do nothing.
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (viewType.equalsIgnoreCase("LINK_SPECIALIZED")) {
                    linkAction.onHide();
                } else if (viewType
                        .equalsIgnoreCase("ASSETS_SPECIALIZED")) {
                    assetAction.onClear();
                } else if (viewType.equalsIgnoreCase(
                        "ASSETS_RESOURCES_SPECIALIZED")) {
                    resourceAction.onCancel();
                }
            }
        });
        // Link views label the action "go to link", and both asset view types label it "preview
        // file". Any other viewType keeps the label from the layout.
        if (viewType.equalsIgnoreCase("LINK_SPECIALIZED")) {
            goToLinkView.setText(context.getResources().getString(
                    R.string.go_link_button));
        } else if (viewType
                .equalsIgnoreCase("ASSETS_SPECIALIZED")) {
            goToLinkView.setText(context.getResources().getString(
                    R.string.preview_file_text));
        } else if (viewType.equalsIgnoreCase(
                "ASSETS_RESOURCES_SPECIALIZED")) {
            goToLinkView.setText(context.getResources().getString(
                    R.string.preview_file_text));
        }
        mainContainer.addView(backslide);
    }

    /** Unregisters the download receiver the constructor registered; the screen calls it when it drops this helper. */
    public void release() {
        // unregisterReceiver throws IllegalArgumentException if the receiver is not registered, so
        // this must be called exactly once for each helper.
        context.unregisterReceiver(downloadCompleteReceiver);
    }

    // receives the message fetched in the constructor: fills the views and wires the click handlers
    public void callbackAction(String url, JSONObject json, AjaxStatus status) {
        // A failed fetch delivers null JSON. The panel then stays blank and currentMessage stays
        // null.
        if (json == null) {
            return;
        }
        // Message2 parses the JSON. The author fields are filled only when a user object is
        // present, while the date and counters are always set.
        currentMessage = new Message2(json, context);
        if (currentMessage.user != null) {
            personName.setText(currentMessage.user.getFullName());
            personTitle.setText(currentMessage.user.title);
            requestQueue.id(personImage).image(TibbrUtils.extractUrlField(currentMessage.user.profileImageUrl, 3));
        }
        dateView.setText(networkUtils.formatRelativeDateTime(currentMessage.getCreatedAt()));
        // Sets the counters and installs all four click handlers, which capture this message.
        updateLikeAndReplyViews(currentMessage);
    }

    /**
     * Downloads the file with url as source into a temporary file
     * 
     * @param validateSslCert
     * @param url
     * @return path of the downloaded file, or null
     */
    final String downloadFile(boolean validateSslCert, String url) {
        // Reset on every call so that an earlier certificate failure does not hide the toasts of a
        // later attempt.
        certificateError = false;
        // return value
        String path = null;
        FileOutputStream fos = null;
        ThreadSafeClientConnManager cm = null;

        try {
            // Temporary files go in "tibbrTemp" under the external storage root. The folder is
            // created if it is missing.
            File baseDir = new File(Environment.getExternalStorageDirectory()
                    .getPath(), "tibbrTemp");

            if (!baseDir.exists()) {
                baseDir.mkdir();
            }


            HttpClient httpClient = new DefaultHttpClient();

            SchemeRegistry supportedSchemes = new SchemeRegistry();

            // Register the "http" protocol scheme, it is required  
            // by the default operator to look up socket factories.  
            supportedSchemes.register(new Scheme("http", 
                    PlainSocketFactory.getSocketFactory(), 80)); 
            // Register the "https" protocol scheme, and specifies its socket factory.  
            if (validateSslCert) {
                supportedSchemes.register(new Scheme("https", new TlsSocketFactory(), 443));
            } else {
                // The non-validating branch uses the default SSL socket factory with the
                // browser-compatible hostname verifier, in place of TlsSocketFactory.
                X509HostnameVerifier hostnameVerifier =
                        SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
                SSLSocketFactory sslSocketFactory = 
                        SSLSocketFactory.getSocketFactory();
                sslSocketFactory.setHostnameVerifier(hostnameVerifier);
                supportedSchemes.register(
                        new Scheme("https", sslSocketFactory, 443));
            }

            // Allows a single connection in total and per route, which is enough since each call
            // makes one GET and then shuts the manager down.
            BasicHttpParams httpParameters = new BasicHttpParams();

            // Set the Max Total value.
            httpParameters.setParameter("http.conn-manager.max-total", 1);

            // Set the Max Per Route value.
            httpParameters.setParameter("http.conn-manager.max-per-route",
                    new ConnPerRouteBean(1));
            // Disable/Enable Expect Continue.
            httpParameters.setParameter("http.protocol.expect-continue", false);

            // Set Version Protocol 1.1.
            HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);

            // Set UTF8 string as default encoding.
            HttpProtocolParams.setContentCharset(httpParameters, "utf8");


            CredentialsProvider credsProvider = new BasicCredentialsProvider();

            credsProvider.setCredentials(new AuthScope("yourServerHere.com", -1),
                    new UsernamePasswordCredentials("YourUserNameHere", "UserPasswordHere"));

            // Create an HttpClient with the ThreadSafeClientConnManager.
            // This connection manager must be used if more than one thread will
            // be using the HttpClient.
            cm = new ThreadSafeClientConnManager(
                    httpParameters, supportedSchemes);                                      

            HttpContext httpContext = new BasicHttpContext();
            httpContext.setAttribute(ClientContext.CREDS_PROVIDER, credsProvider);

            httpClient = new DefaultHttpClient(cm, httpParameters);
            httpGet = new HttpGet(url);
            try {
                // Adds the auth headers. If getting them fails, the request is sent without them
                // and the server's reply decides the outcome.
                httpGet.setHeaders(TibbrUtils.getAuthHeaders());
            } catch (Exception e) {

            }
            HttpResponse response = httpClient.execute(httpGet);
            final int statusCode = response.getStatusLine().getStatusCode();

            responseEntity = response.getEntity();
            if (null != responseEntity) {
                responseStream = null;
                responseStream = responseEntity.getContent();
                // For a non-200 status the body is read as JSON. A body that is not JSON throws
                // here, the outer catch handles it, and the method returns null.
                if (statusCode != HttpStatus.SC_OK) {
                    BufferedReader rd = new BufferedReader(
                            new InputStreamReader(responseStream));

                    String line = "";

                    StringBuilder builder = new StringBuilder();
                    while ((line = rd.readLine()) != null) {
                        builder.append(line);
                    }
                    // parse the source result
                    String result = builder.toString();
                    JSONObject errorObject = new JSONObject(result);
                    // Returns null in both cases. An "error" field becomes the toast text, and
                    // anything else is only logged.
                    if (!errorObject.isNull("error")) {
                        serverErrorMessage = (errorObject
                                .getString("error"));
                        return path;
                    } else {
                        Log.w("ImageDownloader",
                                "Error " + statusCode
                                + " while retriving bitmap from " + url);
                        return path;
                    }

                } else {

                    // The temp file keeps the extension of fileName so that viewers can recognise
                    // it. For example, "photo.jpg" gives the suffix ".jpg" and a file like
                    // TempFile123.jpg in tibbrTemp. A name with no dot passes null, which
                    // File.createTempFile turns into ".tmp".
                    File f = File.createTempFile(
                            "TempFile", fileName.lastIndexOf(".") < 0 ? null : fileName
                            .substring(fileName.lastIndexOf("."),
                                    fileName.length()),
                            baseDir);

                    path = f.getAbsolutePath();

                    fos = new FileOutputStream(f);

                    // Copies the body into the file 1024 bytes at a time until read returns -1.
                    byte[] buf = new byte[1024];
                    int len = 0;
                    while ((len = responseStream.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                    }

                    fos.close();
                }
            }
            
        } catch (Exception E) {
            // Any failure returns null and aborts the request so its connection is released.
            path = null;
            if (httpGet != null) {
                httpGet.abort();
            }
            E.printStackTrace();
            // A "No peer certificate" failure sends previewErrorCode to uiHandler. Its handler
            // then shows the dialog, whose Yes button runs PreviewFileTask again with true.
            if (E != null && E.getMessage() != null && 
                    E.getMessage().contains("No peer certificate")) {
                certificateError = true;
                uiHandler.sendEmptyMessage(previewErrorCode);
            }
        } finally {
            if (responseStream != null) {
                try {
                    responseStream.close();
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            }
            // If the request failed before a response arrived, consumeContent may throw, including
            // a NullPointerException; the catch logs it.
            try {
                responseEntity.consumeContent();
            } catch (Exception exp) {
                exp.printStackTrace();
            }
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException exp) {
                exp.printStackTrace();
            }
            // Shuts down the per-call connection manager, so no connections stay open after each
            // download.
            if (cm != null) {
                cm.shutdown();
            }
        }

        return path;
    }

    // ask whether to continue after a server certificate error
    public void showServerErrorDialog(final int functionCode) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The dialog cannot be cancelled, so the user has to choose between retrying and logging
        // out.
        builder.setCancelable(false);

        builder.setTitle(this.context.getString(R.string.server_certificate_error_dialog_title));
        builder.setMessage(this.context.getString(R.string.server_certificate_error_dialog_message));

        builder.setPositiveButton(this.context.getString(R.string.yes_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Yes repeats the operation that failed. Like and unlike run again with useCache
                // true, and the preview runs again with true as its certificate parameter.
                if (functionCode == likeErrorCode) {
                    like(true);
                } else if (functionCode == unlikeErrorCode) {
                    unlike(true);
                } else if (functionCode == previewErrorCode) {
                    new PreviewFileTask().execute(true);
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(this.context.getString(R.string.no_text_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // No logs the user out instead of continuing with the server.
                TibbrUtils.logout(SpecializedMessageHelper.this.context);
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Implement the UI thread
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every message, whatever its code, first hides the progress layout, so codes 0 and
            // downloadCode act only as "stop loading" signals.
            super.handleMessage(msg);
            // dismiss the progress layout
            if (progressLayout != null) {
                progressLayout.setVisibility(View.GONE);
            }
            User tempUser = new User();
            tempUser.id = AppSettings.getLoggedInUserId();
            tempUser.firstName = AppSettings.getUserFirstName();
            tempUser.lastName = AppSettings.getUserLastName();
            tempUser.login = AppSettings.getUserName();
            tempUser.profileImageUrl = AppSettings.getLoggedInUserProfileImage();
            switch (msg.what) {
                case unlikeErrorCode: {
                    showServerErrorDialog(unlikeErrorCode);
                    break;
                }
                case likeErrorCode: {
                    showServerErrorDialog(likeErrorCode);
                    break;
                }
                case previewErrorCode: {
                    showServerErrorDialog(previewErrorCode);
                    break;
                }
                // The like is applied locally, without fetching the message again. For example,
                // likesCount 4 becomes 5, and the "like" action is swapped for "unlike" so the
                // next tap unlikes.
                case likeCode: {
                    currentMessage.likers.add(tempUser);
                    currentMessage.actions.remove("like");
                    currentMessage.actions.add("unlike");
                    currentMessage.likesCount = currentMessage.likesCount + 1;
                    updateLikeAndReplyViews(currentMessage);
                    break;
                }
                case unlikeCode: {
                    // Removes the likers whose id matches the logged-in user, then swaps the
                    // actions back and lowers the count. For example, 5 becomes 4.
                    for (int index = 0; index < currentMessage.likers.size(); index++) {
                        if (currentMessage.likers.get(index).id == AppSettings.getLoggedInUserId()) {
                            currentMessage.likers.remove(index);
                        }
                    }
                    currentMessage.actions.remove("unlike");
                    currentMessage.actions.add("like");
                    currentMessage.likesCount = currentMessage.likesCount - 1;
                    updateLikeAndReplyViews(currentMessage);
                    break;
                }
            }
        }
    };

    // refresh the like and reply counters and their click handlers for the given message
    private void updateLikeAndReplyViews(final Message2 message) {
        // With no likers, the count is blank and the plain like icon is shown, whatever likesCount
        // says.
        if (message.likers.size() > 0) {
            // The selected icon is shown when the message's actions contain the unlike text,
            // meaning the current user already likes it.
            if (message.actions.contains(context.getResources().getString(
                    R.string.unlike_action_text))) {
                likeCountView.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_multiple_like_sel, 0, R.drawable.vert_line, 0);
            } else {
                likeCountView.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_multiple_like, 0, R.drawable.vert_line, 0);
            }
            // The server's count is preferred. For example, likesCount 0 with 2 likers shows "2",
            // and likesCount 7 shows "7".
            if (message.likesCount > 0) {
                likeCountView.setText("" + message.likesCount);
            } else {
                likeCountView.setText("" + message.likers.size());
            }
        } else {
            likeCountView.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_tib_like1x, 0, R.drawable.vert_line, 0);
            likeCountView.setText("");
        }
        // The multi-reply icon and number are shown only when repliesCount is above 0; otherwise
        // the plain icon and empty text are used.
        if (message.repliesCount > 0) {
            replyCountView.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_multiple_reply, 0, 0, 0);
            replyCountView.setText("" + message.repliesCount);
        } else {
            replyCountView.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_reply, 0, 0, 0);
            replyCountView.setText("");
        }
        // The handlers are installed again on every refresh, so each one captures the latest
        // message and its actions.
        likeCountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // throw up animation again
                if (progressLayout != null) {
                    progressLayout.bringToFront();
                    progressLayout.setVisibility(View.VISIBLE);
                }
                // The action list decides the call. After an update, uiHandler hides the progress
                // shown above when it handles the result.
                if (message.actions.contains("unlike")) {
                    unlike(false);
                } else {
                    like(false);
                }
            }
        });
        replyCountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // On SubjectWallActivity, the first non-null child screen is used, checked in the
                // order link, assets-resources, assets. The listener called before each child
                // screen opens closes the specialized view.
                if (context instanceof SubjectWallActivity) {
                    if (((SubjectWallActivity) context).getLinkScreen() != null) {
                        linkAction.onHide();
                        ((SubjectWallActivity) context).getLinkScreen()
                                .openReplyScreen(message);
                    } else if (((SubjectWallActivity) context).getAssetsResourcesScreen() != null) {
                        assetAction.onClear();
                        ((SubjectWallActivity) context).getAssetsResourcesScreen()
                                .openMessage(message);
                    } else if (((SubjectWallActivity) context).getAssetsScreen() != null) {
                        resourceAction.onCancel();
                        ((SubjectWallActivity) context).getAssetsScreen()
                                .openPostLoadingScreen(message);
                    }
                } else if (context instanceof UILinkSpecializedScreen) {
                    linkAction.onHide();
                    ((UILinkSpecializedScreen) context).openReplyScreen(message);
                } else if (context instanceof UIAssetsSpecializedScreen) {
                    assetAction.onClear();
                    ((UIAssetsSpecializedScreen) context).openPostLoadingScreen(message);
                } else if (context instanceof UIAssetsResourcesSpecializedScreen) {
                    resourceAction.onCancel();
                    ((UIAssetsResourcesSpecializedScreen) context).openMessage(message);
                }
            }
        });
        fullPostView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Same routing as the reply handler, except the standalone link screen is checked
                // first. The asset and resource branches also require a non-null message.
                if (context instanceof UILinkSpecializedScreen) {
                    linkAction.onHide();
                    ((UILinkSpecializedScreen) context).openReplyScreen(message);
                } else if (context instanceof SubjectWallActivity) {
                    if (((SubjectWallActivity) context).getLinkScreen() != null) {
                        linkAction.onHide();
                        ((SubjectWallActivity) context).getLinkScreen()
                                .openReplyScreen(message);
                    } else if (((SubjectWallActivity) context).getAssetsResourcesScreen() != null) {
                        if (message != null) {
                            resourceAction.onCancel();
                            ((SubjectWallActivity) context).getAssetsResourcesScreen()
                                    .openMessage(message);
                        }
                    } else if (((SubjectWallActivity) context).getAssetsScreen() != null) {
                        if (message != null) {
                            assetAction.onClear();
                            ((SubjectWallActivity) context).getAssetsScreen()
                                    .openPostLoadingScreen(message);
                        }
                    }
                } else if (context instanceof UIAssetsSpecializedScreen) {
                    if (message != null) {
                        assetAction.onClear();
                        ((UIAssetsSpecializedScreen) context).openPostLoadingScreen(message);
                    }
                } else if (context instanceof UIAssetsResourcesSpecializedScreen) {
                    if (message != null) {
                        resourceAction.onCancel();
                        ((UIAssetsResourcesSpecializedScreen) context).openMessage(message);
                    }
                }
            }
        });
        goToLinkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The link branches and the non-native og:file branches only build this intent and
                // reach startActivity at the end. All other branches start their own activity or
                // task and return early.
                Intent intent = null;
                if (context instanceof UILinkSpecializedScreen) {
                    if (linkUrl == null) {
                        return;
                    }
                    intent = new Intent(context, UIOpenWebLink.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.putExtra("title", linkTitle);
                    intent.putExtra("url", linkUrl);
                } else if (context instanceof SubjectWallActivity) {
                    if (((SubjectWallActivity) context).getLinkScreen() != null) {
                        if (linkUrl == null) {
                            return;
                        }
                        intent = new Intent(context, UIOpenWebLink.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        intent.putExtra("title", linkTitle);
                        intent.putExtra("url", linkUrl);
                    } else if (((SubjectWallActivity) context).getAssetsResourcesScreen() != null) {
                        // Resource branch: it needs a selected resource, and the progress dialog
                        // built here is only dismissed by downloadCompleteReceiver or by being
                        // cancelled.
                        if (selectedResource == null) {
                            return;
                        }
                        progressDialog = new ProgressDialog(context);
                        progressDialog.setMessage(context.getResources().getString(R.string.loading_text));
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progressDialog.setProgress(0);
                        progressDialog.setIndeterminate(true);
                        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                                downloadManager.remove(downloadId);
                            }
                        });
                        // Copies the file details into the shared fields that PreviewFileTask and
                        // downloadFile read.
                        fileUrl = selectedResource.fileDownloadUrl;
                        fileMimeType = selectedResource.fileContentType;
                        fileName = selectedResource.fileName;
                        resourceList.add(selectedResource);
                        downloadManager = (DownloadManager) context
                                .getSystemService(Context.DOWNLOAD_SERVICE);

                        // Link-type resources open their description as a URL with
                        // "&disposition=inline" appended. If there is no description, the tap does
                        // nothing.
                        if (selectedResource.type != null && selectedResource.type
                                .contains("og:link")) {
                            if (selectedResource.description != null) {
                                TibbrUtils.openWebView(
                                        selectedResource.description + "&disposition=inline",
                                        context);
                            }
                            return;
                        } else if (selectedResource.type != null && selectedResource.type
                                .contains("og:file")) {
                            // Files stored natively go by name: names containing .mp3 go to the
                            // audio player, .jpg/.jpeg/.png go to the image preview with one
                            // inline URL, and everything else is downloaded by PreviewFileTask.
                            if (selectedResource.key != null && selectedResource.key.equalsIgnoreCase("tibbr_native_files")) {
                                if (fileName.contains(".mp3") || fileName.contains(".mp3")) {
                                    intent = new Intent(context, AudioPlayerActivity.class);
                                    intent.putExtra("resourceModel", selectedResource);
                                    context.startActivity(intent);
                                    return;
                                } else if (fileName.contains(".jpg") || fileName.contains(".jpeg") || fileName.contains(".png")) {
                                    // The image preview gets a one-element path array, position 0,
                                    // the accumulated model list and the message id. The message
                                    // id is read from the captured message, which must therefore
                                    // be non-null.
                                    String[] fileArray = {TibbrUtils.buildFullUrl(fileUrl + "?disposition=inline")};
                                    intent = new Intent(context, UITabletImagePreview.class);
                                    intent.putExtra("currentPosition", 0);
                                    intent.putExtra("path", fileArray);
                                    intent.putExtra("resourceModel", resourceList);
                                    intent.putExtra("fromBackActionMessageView", true);
                                    intent.putExtra("messageId", message.id);
                                    intent.putExtra("from", "BACKACTIONMESSAGEVIEW");
                                    context.startActivity(intent);
                                    return;
                                } else {
                                    // The task parameter is the opposite of the saved validate
                                    // setting: true in settings runs the task with false, and
                                    // false runs it with true.
                                    if (AppSettings.isValidateSslCert()) {
                                        new PreviewFileTask().execute(false);
                                    } else {
                                        new PreviewFileTask().execute(true);
                                    }
                                    return;
                                }
                            } else {
                                // Other og:file resources open in an external viewer using the
                                // first non-empty URL out of url, downloadActionUrl and
                                // previewActionUrl. If all three are empty, nothing happens.
                                intent = new Intent(android.content.Intent.ACTION_VIEW);
                                if (selectedResource.url != null && selectedResource.url.trim().length() > 0) {
                                    intent.setData(Uri.parse(TibbrUtils.buildFullUrl(selectedResource.url.toString())));
                                } else if (selectedResource.downloadActionUrl != null && selectedResource.downloadActionUrl.length() > 0) {
                                    intent.setData(Uri.parse(TibbrUtils.buildFullUrl(selectedResource
                                            .downloadActionUrl.toString())));
                                } else if (selectedResource.previewActionUrl != null && selectedResource.previewActionUrl.length() > 0) {
                                    intent.setData(Uri.parse(TibbrUtils.buildFullUrl(selectedResource.previewActionUrl.toString())));
                                } else {
                                    return;
                                }
                            }
                        } else {
                            return;
                        }

                    } else if (((SubjectWallActivity) context).getAssetsScreen() != null) {
                        // Asset branch: assets go by file name only, without the type and key
                        // checks that resources get. Each tap also appends the asset to assetList.
                        if (selectedAsset == null) {
                            return;
                        }
                        progressDialog = new ProgressDialog(context);
                        progressDialog.setMessage(context.getResources().getString(R.string.loading_text));
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progressDialog.setProgress(0);
                        progressDialog.setIndeterminate(true);
                        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                                downloadManager.remove(downloadId);
                            }
                        });
                        fileUrl = selectedAsset.originalLocation;
                        fileMimeType = selectedAsset.contentType;
                        fileName = selectedAsset.fileName;
                        assetList.add(selectedAsset);
                        downloadManager = (DownloadManager) context
                                .getSystemService(Context.DOWNLOAD_SERVICE);

                        if (fileName.contains(".mp3") || fileName.contains(".mp3")) {
                            intent = new Intent(context, AudioPlayerActivity.class);
                            intent.putExtra("assetModel", selectedAsset);
                            context.startActivity(intent);
                            return;
                        } else if (fileName.contains(".jpg") || fileName.contains(".jpeg") || fileName.contains(".png")) {
                            String[] fileArray = {TibbrUtils.buildFullUrl(fileUrl + "?disposition=inline")};
                            intent = new Intent(context, UITabletImagePreview.class);
                            intent.putExtra("currentPosition", 0);
                            intent.putExtra("path", fileArray);
                            intent.putExtra("assetModel", assetList);
                            intent.putExtra("fromBackActionMessageView", true);
                            intent.putExtra("messageId", message.id);
                            intent.putExtra("from", "BACKACTIONMESSAGEVIEW");
                            context.startActivity(intent);
                            return;
                        } else {
                            if (AppSettings.isValidateSslCert()) {
                                new PreviewFileTask().execute(false);
                            } else {
                                new PreviewFileTask().execute(true);
                            }
                            return;
                        }
                    } else {
                        return;
                    }
                } else if (context instanceof UIAssetsSpecializedScreen) {
                    // The standalone asset screen follows the same rules as the asset branch of
                    // SubjectWallActivity.
                    if (selectedAsset == null) {
                        return;
                    }
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setMessage(context.getResources().getString(R.string.loading_text));
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setProgress(0);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                            downloadManager.remove(downloadId);
                        }
                    });
                    fileUrl = selectedAsset.originalLocation;
                    fileMimeType = selectedAsset.contentType;
                    fileName = selectedAsset.fileName;
                    assetList.add(selectedAsset);
                    downloadManager = (DownloadManager) context
                            .getSystemService(Context.DOWNLOAD_SERVICE);

                    if (fileName.contains(".mp3") || fileName.contains(".mp3")) {
                        intent = new Intent(context, AudioPlayerActivity.class);
                        intent.putExtra("assetModel", selectedAsset);
                        context.startActivity(intent);
                        return;
                    } else if (fileName.contains(".jpg") || fileName.contains(".jpeg") || fileName.contains(".png")) {
                        String[] fileArray = {TibbrUtils.buildFullUrl(fileUrl + "?disposition=inline")};
                        intent = new Intent(context, UITabletImagePreview.class);
                        intent.putExtra("currentPosition", 0);
                        intent.putExtra("path", fileArray);
                        intent.putExtra("assetModel", assetList);
                        intent.putExtra("fromBackActionMessageView", true);
                        intent.putExtra("messageId", message.id);
                        intent.putExtra("from", "BACKACTIONMESSAGEVIEW");
                        context.startActivity(intent);
                        return;
                    } else {
                        if (AppSettings.isValidateSslCert()) {
                            new PreviewFileTask().execute(false);
                        } else {
                            new PreviewFileTask().execute(true);
                        }
                        return;
                    }
                } else if (context instanceof UIAssetsResourcesSpecializedScreen) {
                    // The standalone resource screen follows the same rules as the resource branch
                    // of SubjectWallActivity.
                    if (selectedResource == null) {
                        return;
                    }
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setMessage(context.getResources().getString(R.string.loading_text));
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setProgress(0);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                            downloadManager.remove(downloadId);
                        }
                    });
                    fileUrl = selectedResource.fileDownloadUrl;
                    fileMimeType = selectedResource.fileContentType;
                    fileName = selectedResource.fileName;
                    resourceList.add(selectedResource);
                    downloadManager = (DownloadManager) context
                            .getSystemService(Context.DOWNLOAD_SERVICE);
                    if (selectedResource.type != null && selectedResource.type
                            .contains("og:link")) {
                        if (selectedResource.description != null) {
                            TibbrUtils.openWebView(
                                    selectedResource.description + "&disposition=inline",
                                    context);
                        }
                        return;
                    } else if (selectedResource.type != null && selectedResource.type
                            .contains("og:file")) {
                        if (selectedResource.key != null && selectedResource.key.equalsIgnoreCase("tibbr_native_files")) {
                            if (fileName.contains(".mp3") || fileName.contains(".mp3")) {
                                intent = new Intent(context, AudioPlayerActivity.class);
                                intent.putExtra("resourceModel", selectedResource);
                                context.startActivity(intent);
                                return;
                            } else if (fileName.contains(".jpg") || fileName.contains(".jpeg") || fileName.contains(".png")) {
                                String[] fileArray = {TibbrUtils.buildFullUrl(fileUrl + "?disposition=inline")};
                                intent = new Intent(context, UITabletImagePreview.class);
                                intent.putExtra("currentPosition", 0);
                                intent.putExtra("path", fileArray);
                                intent.putExtra("resourceModel", resourceList);
                                intent.putExtra("fromBackActionMessageView", true);
                                intent.putExtra("messageId", message.id);
                                intent.putExtra("from", "BACKACTIONMESSAGEVIEW");
                                context.startActivity(intent);
                                return;
                            } else {
                                if (AppSettings.isValidateSslCert()) {
                                    new PreviewFileTask().execute(false);
                                } else {
                                    new PreviewFileTask().execute(true);
                                }
                                return;
                            }
                        } else {
                            intent = new Intent(android.content.Intent.ACTION_VIEW);
                            if (selectedResource.url != null && selectedResource.url.trim().length() > 0) {
                                intent.setData(Uri.parse(TibbrUtils.buildFullUrl(selectedResource.url.toString())));
                            } else if (selectedResource.downloadActionUrl != null && selectedResource.downloadActionUrl.length() > 0) {
                                intent.setData(Uri.parse(TibbrUtils.buildFullUrl(selectedResource
                                        .downloadActionUrl.toString())));
                            } else if (selectedResource.previewActionUrl != null && selectedResource.previewActionUrl.length() > 0) {
                                intent.setData(Uri.parse(TibbrUtils.buildFullUrl(selectedResource.previewActionUrl.toString())));
                            } else {
                                return;
                            }
                        }
                    } else {
                        return;
                    }
                } else {
                    return;
                }

                // Reached only with an intent built by the link branches or by the non-native
                // og:file branches.
                context.startActivity(intent);
            }
        });
    }

    // like the specified message
    public void like(boolean useCache) {
        // A new task is made for each call. Its request tag is the like text, which
        // onRequestFinished and onRequestFailed compare to route the result. currentMessage must
        // already be loaded.
        likeRequest = new RequestTask3(context);
        likeRequest.useCache = useCache;
        likeRequest.delegate = this;
        // Like is sent as PUT to the message's like URL.
        likeRequest.execute(TibbrUtils.buildFullUrl(ApiUrls
                .buildLikeMessageUrl(currentMessage.id)),
                "PUT", context.getResources().getString(
                        R.string.like_message_text));
    }

    // unlike the specified message
    public void unlike(boolean useCache) {
        likeRequest = new RequestTask3(context);
        likeRequest.useCache = useCache;
        likeRequest.delegate = this;
        // Unlike is sent as DELETE. The unlike text is the tag that routes its result to
        // unlikeCode or unlikeErrorCode.
        likeRequest.execute(TibbrUtils.buildFullUrl(ApiUrls
                .buildUnlikeMessageUrl(currentMessage.id)),
                "DELETE", context.getResources().getString(
                        R.string.unlike_message_text));
    }

    @Override
    public void onRequestFailed(Object error, IURLRequest requestHandle) {
        // Nothing is posted if the error, the handle or the tag is null, so the progress layout
        // shown on the like tap stays visible.
        if (error != null && requestHandle != null
                && requestHandle.getRequestTag() != null) {
            // The error is cast to Exception, so any other error type throws a ClassCastException
            // here.
            Exception ex = (Exception) error;
            // Only failures whose message mentions "No peer certificate" lead to the retry dialog,
            // and the tag decides whether unlike or like is retried.
            if (ex != null && ex.getMessage() != null && 
                    ex.getMessage().contains("No peer certificate") 
                    && requestHandle.getRequestTag().equals(
                    context.getResources().getString(R.string.unlike_message_text))) {
                uiHandler.sendEmptyMessage(unlikeErrorCode);
            } else if (ex != null && ex.getMessage() != null && 
                    ex.getMessage().contains("No peer certificate") 
                    && requestHandle.getRequestTag().equals(
                    context.getResources().getString(R.string.like_message_text))) {
                uiHandler.sendEmptyMessage(likeErrorCode);
            } else {
                // Code 0 matches no case, so for other failures the handler only hides the
                // progress layout.
                uiHandler.sendEmptyMessage(0);
            }
        }
    }

    @Override
    public void onRequestFinished(IURLRequest requestHandle) {

        Message message = new Message();
        // Tags are compared to the string resources that like and unlike used. A result with any
        // other tag posts nothing and leaves the counters as they were.
        if (requestHandle.getRequestTag().equals(
                context.getResources().getString(R.string.like_message_text))) {
            message.what = likeCode;
            uiHandler.sendMessage(message);
        } else if (requestHandle.getRequestTag().equals(
                context.getResources().getString(R.string.unlike_message_text))) {
            message.what = unlikeCode;
            uiHandler.sendMessage(message);
        }

    }

}
