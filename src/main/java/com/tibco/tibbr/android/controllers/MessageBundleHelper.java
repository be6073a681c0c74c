/*
 * Binds one Message2 into a list row and into the host activity's action and RSVP drawers. It also
 * carries out what the user does with the message: star, like, hide, delete, poll votes, RSVP
 * answers, location lookup, and attachment preview or download. Each action starts a request task
 * whose delegate is this helper. onRequestFinished and onRequestFailed turn the request tag into a
 * Handler code, and showResult applies that code to the shared message model and binds the row
 * again. Previews run through BundleFetchTask, openAttachment and downloadToTempFile; saved
 * downloads run through DownloadTask, downloadAttachment and downloadAndOpen. Receivers built in
 * the constructor redraw the row, and registerReceivers and unregisterReceivers bracket their
 * lifetime.
 */
package com.tibco.tibbr.android.controllers;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View.OnClickListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters.MessageActionAdapter;
import com.tibco.tibbr.android.apps.event.EventDetailActivity;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.controllers.helpers.ImageGalleryAdapter;
import com.tibco.tibbr.android.controllers.helpers.ListItemTagHandler;
import com.tibco.tibbr.android.controllers.helpers.VideoPlayerInlineActivity;
import com.tibco.tibbr.android.model.Attachment;
import com.tibco.tibbr.android.model.FileResource;
import com.tibco.tibbr.android.model.GeoLocation;
import com.tibco.tibbr.android.model.KeyValue;
import com.tibco.tibbr.android.model.Link;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.Poll;
import com.tibco.tibbr.android.model.PollOption;
import com.tibco.tibbr.android.model.Subject2;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.permissions.PermissionHelper;
import com.tibco.tibbr.android.request.FormSubmitTask;
import com.tibco.tibbr.android.request.ImageLoadTask;
import com.tibco.tibbr.android.request.ParamPutRequestTask;
import com.tibco.tibbr.android.request.PutRequestModel;
import com.tibco.tibbr.android.request.RequestTask3;
import com.tibco.tibbr.android.request.RequestTask;
import com.tibco.tibbr.android.request.ReverseGeocodeTask;
import com.tibco.tibbr.android.request.RsvpRequestTask;
import com.tibco.tibbr.android.ui.FlowLayout;
import com.tibco.tibbr.android.ui.LinkEnabledTextView;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.RequestConstants;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.utilities.TlsSocketFactory;
import com.tibco.tibbr.android.views.MessageViewHolder;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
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
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

/**********************************************************************************************
* A MessageBundleHelper class that implements the IRequestDelegate interface to download/open 
* files
* 
**********************************************************************************************/
@TargetApi(11)
public final class MessageBundleHelper implements IRequestDelegate
{
    public static HashMap sharedMap = new HashMap<>();
    
    /**
     * Used both as a plain Context and, where dialogs, permission requests, action modes or
     * startActivityForResult need it, cast to Activity. Those paths therefore require the helper
     * to be built with an Activity context.
     */
    final Context context;
    /**
     * Always this instance. owner, helper and parentHelper are the same object, so owner.fileName
     * and fileName, or owner.downloadUrl and downloadUrl, read the same fields.
     */
    final MessageBundleHelper owner;

    /**
     * Binds message to rowView. container is the loading overlay, requestDelegate is told of the
     * helper's requests and activity holds the RSVP drawer.
     */
    public MessageBundleHelper(Context context, Message2 message, String screenName, View rowView,
            RelativeLayout container, IRequestDelegate requestDelegate, Activity activity)
    {
        // Every field that binding reads is assigned before bindMessageView runs as the last step.
        // Binding registers replyCountReceiver and downloadReceiver2 and reads handler, container
        // and activity, so those must exist first.
        this.context = context;
        this.owner = this;
        this.helper = this;
        this.parentHelper = this;
        this.message = message;
        this.currentMessage = message;
        this.screenName = screenName;
        this.container = container;
        this.requestDelegate = requestDelegate;
        this.activity = activity;
        // One AQuery instance per helper. bindMessageView reuses it for the avatar, resource
        // icons, gallery images and link previews.
        this.imageLoader = new com.androidquery.AQuery(context);
        this.boundView = rowView;
        // Built with the no-argument constructor, the Handler takes the Looper of the thread that
        // creates the helper, and it throws if that thread has none. The helper must therefore be
        // built on a thread with a Looper, normally the UI thread, and request callbacks then
        // reach showResult on that thread.
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // msg.what is one of the codes set by onRequestFinished, onRequestFailed, the
                // row-redraw receivers or the download failure paths.
                showResult(msg.what);
            }
        };
        // An edit saved by UIMessageEditPost comes back as NOTIFYEDITDATASETCHANGE with the new model.
        this.downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                Message2 edited = (Message2) intent.getSerializableExtra("messageModel");
                // The id check uses the constructor's message parameter, which shadows the field
                // inside this receiver, so it always compares against the message the helper was
                // created for. On a match, both message and currentMessage take the edited model
                // before the row is bound again.
                if (edited != null && edited.id == message.id) {
                    MessageBundleHelper.this.message = currentMessage = edited;
                    bindMessageView(boundView);
                }
            }
        };
        // A posted reply broadcasts the thread's new reply count.
        this.replyCountReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // When the broadcast lacks the extra, getIntExtra returns the current count, so
                // the count stays the same. updateCommentCount then redraws the reply icon and the
                // number.
                message.repliesCount = intent.getIntExtra("replycount", message.repliesCount);
                updateCommentCount();
            }
        };
        // Other screens change the shared message (likes, subjects, replies) and ask for a redraw.
        this.likeReceiver = rowRedrawReceiver();
        this.refreshReceiver = rowRedrawReceiver();
        this.messageUpdateReceiver = rowRedrawReceiver();
        // A finished DownloadManager download closes its progress dialog.
        this.downloadReceiver2 = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // getLongExtra returns -1 when the extra is missing. Only a broadcast whose
                // download id equals downloadId dismisses the dialog.
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == downloadId && downloadDialog != null) downloadDialog.dismiss();
            }
        };
        // Binds the row at once. This also registers the reply-count and download-complete
        // receivers on the first bind.
        bindMessageView(rowView);
    }

    /**
     * Each call returns a new receiver object. This lets likeReceiver, refreshReceiver and
     * messageUpdateReceiver be registered and unregistered one by one.
     */
    private BroadcastReceiver rowRedrawReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Removing a pending refreshWhat before posting a new one collapses a burst of
                // broadcasts into one rebind. For example, three broadcasts that arrive before the
                // handler runs produce a single bindMessageView call.
                handler.removeMessages(refreshWhat);
                handler.sendEmptyMessage(refreshWhat);
            }
        };
    }

    /** Handler code that only binds the row again. */
    private static final int refreshWhat = 14;

    /**
     * The row given to the constructor. Every later rebind from showResult or from the edit
     * receiver targets this same view.
     */
    private final View boundView;

    /** Applies a finished request (what codes of onRequestFinished) to the message and binds the row again. */
    final void showResult(int what) {
        // The overlay shown by toggleStar, deleteMessage, sendPollRequest and the other request
        // starters is hidden for every outcome, including failure code 8 and the certificate-error
        // codes.
        if (container != null) container.setVisibility(View.GONE);
        // Codes from 100 upward are the certificate-error codes posted by onRequestFailed. For
        // them only the dialog is shown; the model is not touched and the row is not bound again.
        if (what >= starCertErrorWhat) { showCertificateErrorDialog(this, what); return; }
        String[] swap = {"star", "unstar", "like", "unlike", "mute", "unmute"};
        // pair selects the action name to remove, and pair ^ 1 its partner to add. Star (0)
        // replaces star with unstar and unstar (1) does the reverse. Like (11) gives pair 2 and
        // replaces like with unlike; unlike (12) gives pair 3. Hide (36) gives pair 4 and replaces
        // mute with unmute; show (37) gives pair 5. Any other code gives -1 and leaves actions
        // alone.
        int pair = what <= 1 ? what : what == 11 || what == 12 ? what - 9 : what == 36 || what == 37 ? what - 32 : -1;
        if (pair >= 0) {
            message.actions.remove(swap[pair]);
            message.actions.add(swap[pair ^ 1]);
        }
        // A negative count is treated as 0 before the change. With likesCount 4 a like gives 5 and
        // an unlike gives 3; with -1 a like gives 1.
        if (what == 11 || what == 12) message.likesCount = Math.max(0, message.likesCount) + (what == 11 ? 1 : -1);
        // selectedOption is the option the poll UI stored before sending the vote. Without it, a
        // poll result changes nothing here.
        if ((what == 2 || what == 3) && selectedOption != null) {
            // For a single-select poll every option is reset to selectable before the chosen one
            // is marked, since a new vote replaces the old one. Multi-select polls keep their
            // other answers.
            if (what == 2 && !message.question.multiSelect) for (PollOption o : message.question.options) o.actions = "select";
            selectedOption.actions = what == 2 ? "unselect" : "select";
            // A count goes up by one on answer (2) and down by one on unanswer (3), never below 0.
            // For example, a count of 0 stays 0 after an unanswer.
            selectedOption.optionUsersCount = Math.max(0, selectedOption.optionUsersCount + (what == 2 ? 1 : -1));
        }
        if (what >= 5 && what <= 7) {
            // The user's old answer is removed from the lists and its count lowered before the new
            // status is set and its count raised. Switching from attending to may-be with counts
            // attending 3 and may-be 1 therefore ends at 2 and 2.
            removeCurrentUserRsvp(this);
            message.calendar.currentUserStatus = what == 5 ? "attending" : what == 6 ? "may_be_attending" : "not_attending";
            if (what == 5) message.calendar.attendingCount++;
            else if (what == 6) message.calendar.mayBeAttendingCount++;
            else message.calendar.notAttendingCount++;
        }
        // A finished delete (10) asks the wall to refresh through a broadcast and closes the reply
        // screen when the helper lives there. It returns before binding because the message is
        // gone.
        if (what == 10) {
            context.sendBroadcast(new Intent("refreshmywallaftermessagedelete"));
            if (context instanceof UIReplyScreen) ((Activity) context).finish();
            return;
        }
        // Failures (8) and unrecognised tags (13) leave the row as it is. All other codes,
        // including the redraw code 14, geocoding (9) and added poll options (4), bind the row
        // again from the updated model.
        if (what != 8 && what != 13) bindMessageView(boundView);
    }
    
    private HttpGet request; //HTTP request required to download files
    private HttpEntity responseEntity; //HTTP response entity 
    private InputStream responseStream; //HTTP response stream to download files
    /**
     * The message body text view. bindMessageView fills it, and the copy action of the long-press
     * menu reads it back.
     */
    private TextView footnoteView;
    /**
     * Attending count copied from the calendar during binding.
     */
    private int count;
    private String fileName; //Store the name of the file
    private boolean isCancelled; //Set when a download fails for lack of a peer certificate
    private String downloadTag; //Server error message from the last temporary download
    /**
     * Posted to by request callbacks, redraw receivers and the two download methods. It is created
     * in the constructor.
     */
    private Handler handler;
    /**
     * Outcome text that DownloadTask shows after downloadAndOpen returns, unless isCancelled was
     * set.
     */
    private String toastMessage;
    
    /**
     * Handler code downloadAndOpen posts when a download fails with "No peer certificate".
     */
    int errorWhat;
    /**
     * Handler code downloadToTempFile posts for the same "No peer certificate" failure.
     */
    int loadState;

    /**
     * Method for downloading and saving files to the SD Card tibbr directory
     * @param decodedURL the URL to download files from
     * @param outputPath the path location for storing files
     * @return the download path of the downloaded files
     */
    private String downloadAndOpen(boolean isEmbeddedImage, String decodedURL,
            String outputPath, boolean isOnClick) 
    {
        // Stays null unless a 200 response reaches the file-writing branch. A null result
        // therefore means nothing was saved.
        String downloadedPath = null;
        ThreadSafeClientConnManager connectionManager = null;
        
        // Reset on every call. It is set again only for the "No peer certificate" failure, which
        // makes DownloadTask skip its toast.
        isCancelled = false;
        
        try 
        {           
            // Downloads go into a "tibbr" folder under outputPath, created on first use. mkdir
            // creates only that last level, so outputPath must already exist.
            File temp = new File(outputPath, "tibbr");
            
            if(!temp.exists())
            {
                temp.mkdir();
            }
        
            //Create a new HTTP client that holds the shared state of the tibbr request connections
            DefaultHttpClient client = new DefaultHttpClient();
            
            //Create schemes with ports for HTTP and custom port for HTTPS
            SchemeRegistry supportedSchemes = new SchemeRegistry();
            
            // Plain HTTP on port 80 uses the standard socket factory in both modes.
            supportedSchemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            
            //Choose the socket factory for HTTPS
    
            if(isEmbeddedImage)
            {
                // DownloadTask passes true here when AppSettings.isValidateSslCert() is false. In
                // that case HTTPS on port 443 goes through TlsSocketFactory.
                supportedSchemes.register(new Scheme("https",  new TlsSocketFactory(), 443));
            }
            
            else
            {
                // With certificate validation on, HTTPS uses the library's default SSL socket
                // factory with the browser-compatible host name verifier.
                SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
                sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
                
                supportedSchemes.register(new Scheme("https", sslSocketFactory, 443));
            }
            
            //Create an HTTP protocol parameters for the download operation
            HttpParams parameters = new BasicHttpParams(); 
            
            // Allows one connection in total and one per route, and turns off the Expect:
            // 100-continue handshake. Each download builds and shuts down its own manager, so the
            // limit applies to one download at a time.
            parameters.setParameter("http.conn-manager.max-total", 1);
            parameters.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(1));
            parameters.setParameter("http.protocol.expect-continue", false);
            
            // Requests are sent as HTTP/1.1 with a UTF-8 content charset.
            HttpProtocolParams.setVersion(parameters, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(parameters, "utf8");
            
            CredentialsProvider credsProvider = new BasicCredentialsProvider();
            credsProvider.setCredentials(
                    new AuthScope("yourServerHere.com", AuthScope.ANY_PORT), 
                    new UsernamePasswordCredentials("YourUserNameHere", "UserPasswordHere"));
            
            // The outer finally shuts this manager down, which releases its connection however the
            // download ends.
            connectionManager = new ThreadSafeClientConnManager(parameters, supportedSchemes);
            
            HttpContext localContext = new BasicHttpContext();
            localContext.setAttribute("http.auth.credentials-provider", credsProvider);
            
            // Only this client, built on the limited connection manager and its parameters,
            // executes the request.
            client = new DefaultHttpClient(connectionManager,parameters);
            
            //Make a request to get the image.
            request = new HttpGet(decodedURL);
            
            try
            {
                // TibbrUtils.getAuthHeaders supplies the session headers. If it throws, the
                // request is sent without them.
                request.setHeaders(TibbrUtils.getAuthHeaders());
            }
            
            catch(Exception e)
            {   
                // Headers are optional
            }
         
            //Get the response
            HttpResponse response = client.execute(request);
                    
            //Try to get the response content
            int statusCode = response.getStatusLine().getStatusCode();
            // Kept in a field so the outer finally block can consume it after any exception.
            responseEntity = response.getEntity();
            
            if (responseEntity != null) 
            {                
                responseStream = null;
                
                File downloadFile;
                
                try
                {
                    responseStream = responseEntity.getContent();
                    
                    // Only a 200 response is saved. Any other status is read as a JSON error body.
                    if(statusCode == HttpStatus.SC_OK)
                    {
                        // fileName is the name the attachment click handlers stored, so the file
                        // lands at outputPath/tibbr/fileName.
                        downloadFile = new File(outputPath + "/tibbr", fileName);
                        
                        // Canonical paths stop a name containing ".." from leaving the folder.
                        // With outputPath /sdcard and fileName ../notes.txt the file resolves to
                        // /sdcard/notes.txt, which is outside /sdcard/tibbr/. An IOException is
                        // then thrown and the outer catch reports a failed download.
                        if(!isInsideFolder(temp, downloadFile))
                        {
                            throw new IOException("Invalid file name: " + fileName);
                        }
                        
                        // createNewFile returns false when the file already exists. The
                        // FileOutputStream below then truncates it, so an existing copy is
                        // overwritten; downloadBundle asks the user before that case.
                        downloadFile.createNewFile();
                        
                        String picturePath = downloadFile.getAbsolutePath();
                        // The path is recorded before writing, so the caller receives it once this
                        // branch is entered.
                        downloadedPath = picturePath;

                        FileOutputStream outputFileStream = new FileOutputStream(downloadFile);//Initialize the output stream buffer with the download file
                        try
                        {
                        
                        int byteCount = 0;
                        byte[] buffer = new byte[1024];
                        
                        //Write the downloaded file to the SD Card mount for tibbr directory
                        
                        while((byteCount = responseStream.read(buffer)) != -1)
                        { 
                            // Copies in 1024-byte chunks until read returns -1. Each write uses
                            // byteCount, so a short last chunk is not padded.
                            outputFileStream.write(buffer, 0, byteCount);
                        }
                        
                        }
                        finally
                        {
                            // Closing in finally releases the file even when reading the response
                            // throws midway.
                            outputFileStream.close();
                        }
                        
                        // The success text is set first. The no-viewer branch below may replace
                        // it.
                        toastMessage = context.getResources().getString(R.string.file_has_been_downloaded_sucessfully_text);
                        
                        // downloadUrl holds the attachment's content type, set by the click
                        // handlers, so this tests that type for media words. For example,
                        // "video/mp4" or "audio/mp3" opens the inline player, while
                        // "application/pdf" falls through to ACTION_VIEW.
                        if(owner.downloadUrl.contains("video") || (owner.downloadUrl.contains("mp4")) ||
                                (owner.downloadUrl.contains("avi")) || (owner.downloadUrl.contains("mpg"))
                                || owner.downloadUrl.contains("mov") || owner.downloadUrl.contains("mp3")
                                || owner.downloadUrl.contains("wav") || owner.downloadUrl.contains("3gp"))
                        {
                            Intent playerIntent = new Intent(context, VideoPlayerInlineActivity.class);
                            playerIntent.putExtra("fileName", "file://" + downloadFile);
                            
                            owner.context.startActivity(playerIntent);
                        }
                                            
                        else
                        {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // No MIME type is set, so the system chooses a viewer from the file
                            // URI alone.
                            intent.setData(Uri.parse("file://" + downloadFile));
                            
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            
                            try
                            {
                                //Try to view the files
                                owner.context.startActivity(intent);
                            }
                            
                            catch(ActivityNotFoundException e)
                            {
                                //If no application on Phone to view the selected file extension
                                
                                toastMessage = context.getResources().getString(R.string.no_application_available_to_view_text) +
                                        // Append the file's extension
                                        " " + owner.fileName.substring(Math.max(owner.fileName.lastIndexOf("."), 0), owner.fileName.length()) + " " +
                                        context.getResources().getString(R.string.file_text);
                            }
                        }
                    }
                    
                    else
                    {
                        try
                        {   
                            //Create a flatten buffer reader stream for any errors
                            
                            BufferedReader errorStream = new BufferedReader(new InputStreamReader(responseStream));
        
                            // The whole error body is joined without line breaks and then parsed
                            // as one JSON object.
                            StringBuilder out = new StringBuilder();
        
                            String newLine = null;
                
                            //Read the error body into a JSON string
                            while((newLine = errorStream.readLine()) != null)
                            {
                                out.append(newLine);
                            }
        
                            // A body that is not JSON throws here and is caught below, which
                            // leaves the generic failure text.
                            JSONObject jsonErrorObject = new JSONObject(out.toString());
                            
                            //We may have a specific error message
                            if (!jsonErrorObject.isNull("error"))
                            {
                                // A non-null "error" field becomes the toast text. Returning skips
                                // the generic message and the media scan, and the finally blocks
                                // still close the stream.
                                toastMessage = jsonErrorObject.getString("error");
                                
                                // Keep the server's message over the generic one
                                isOnClick = false;
                                
                                return downloadedPath;
                            }
                        }
                        
                        catch(Exception e)
                        {}
                                                
                        // Reached when the body has no "error" field or could not be parsed.
                        toastMessage = context.getResources().getString(R.string.file_has_not_been_downloaded_error_text);
                        
                        Log.w("ImageDownloader", "Error " + statusCode + " while retriving bitmap from " + decodedURL);
                        
                        // Returns null, since downloadedPath is set only on the 200 branch.
                        return downloadedPath;
                    }
                }
                
                finally
                {
                    // Closes the stream and consumes the entity as soon as the branch ends. The
                    // outer finally repeats both inside its own try blocks, where a second failure
                    // is only printed.
                    if (responseStream != null)
                    {
                        responseStream.close();
                    }
                    
                    responseEntity.consumeContent();
                }
                
                // Let the media scanner index the downloaded file
                Intent scanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                // Reached only after a 200 response, because the other branch always returns, so
                // downloadFile is always assigned here. The broadcast asks the media scanner to
                // index the new file.
                scanIntent.setData(Uri.fromFile(downloadFile));
                context.sendBroadcast(scanIntent);
            }
        }
        
        catch (Exception exception) 
        {               
            // Aborting releases the connection held by the failed request before the manager is
            // shut down.
            if (request != null)
            {
                request.abort();
            }
            
            // Only downloads started by a tap report the generic failure. Other callers keep
            // toastMessage as it was.
            if(isOnClick)
            {
                toastMessage = context.getResources().getString(R.string.file_has_not_been_downloaded_error_text);
            }
            
            exception.printStackTrace();
            
            // getMessage can be null, so it is checked before the text search.
            if(exception.getMessage() != null)
            {
                // Check for the following error: SSLException: No peer certificate
                
                if(exception.getMessage().contains("No peer certificate"))
                {
                    // isCancelled makes DownloadTask.onPostExecute skip its toast. The handler
                    // code in errorWhat is then the only feedback for this failure.
                    isCancelled = true;
                    handler.sendEmptyMessage(errorWhat);
                }
            }
        }

        finally
        {
            if (responseStream != null)
            {
                try
                {
                    responseStream.close();
                }
                
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
            
            try
            {
                // Any exception while consuming the entity, including a null entity, is only
                // printed.
                responseEntity.consumeContent();
            }
            
            catch(Exception e)
            {
                e.printStackTrace();
            }
            
            if (connectionManager != null)
            {
                // Shutting the manager down closes the connection the download used.
                connectionManager.shutdown();
            }
        }
        
        // Null unless a 200 response reached the file-writing branch.
        return downloadedPath;
    }
    
    /**
     * Checks that a file resolves to a location inside the given folder
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException
    {
        // Both paths are made canonical, so "..", "." and symbolic links are resolved before
        // comparing.
        String folderPath = folder.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        
        // The trailing separator stops a sibling folder with the same prefix from passing. For
        // example, /sdcard/tibbr2/a.txt does not start with /sdcard/tibbr/, even though it starts
        // with /sdcard/tibbr.
        if(!folderPath.endsWith(File.separator))
        {
            folderPath = folderPath + File.separator;
        }
        
        return filePath.startsWith(folderPath);
    }
    
    /**
     * Download file to a temporary file in the external storage tibbrTemp directory
     */
    private String downloadToTempFile(boolean isEmbeddedImage, String decodedURL) 
    {       
        // Null unless a 200 response was written to a temporary file. In that case openAttachment
        // opens nothing.
        String outputPathToTempFile = null;
        ThreadSafeClientConnManager connectionManager = null;
        
        // Cleared on every call. BundleFetchTask skips both of its toasts when this is set.
        isCancelled = false;
        
        try 
        {           
            // Temporary copies go to tibbrTemp at the root of external storage, not to the tibbr
            // download folder.
            File temp = new File(Environment.getExternalStorageDirectory().getPath(), "tibbrTemp");
            
            if(!temp.exists())
            {
                temp.mkdir();
            }
        
            //Create a new HTTP client that holds the shared state of the tibbr request connections
            DefaultHttpClient client = new DefaultHttpClient();
            
            //Create schemes with ports for HTTP and custom port for HTTPS
            
            SchemeRegistry supportedSchemes = new SchemeRegistry();
            
            supportedSchemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            
            //Choose the socket factory for HTTPS
    
            if(isEmbeddedImage)
            {
                // Same socket choice as downloadAndOpen: the flag is true when certificate
                // validation is off, and HTTPS then uses TlsSocketFactory.
                supportedSchemes.register(new Scheme("https",  new TlsSocketFactory(), 443));
            }
            
            else
            {
                SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
                sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
                
                supportedSchemes.register(new Scheme("https", sslSocketFactory, 443));
            }
            
            //Create an HTTP protocol parameters for the download operation
            
            HttpParams parameters = new BasicHttpParams(); 
            // One connection in total and one per route, as in downloadAndOpen.
            parameters.setParameter("http.conn-manager.max-total", new Integer(1));
            parameters.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(1));
            parameters.setParameter("http.protocol.expect-continue", false);
            
            HttpProtocolParams.setVersion(parameters, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(parameters, "utf8");
            
            CredentialsProvider credsProvider = new BasicCredentialsProvider();
            credsProvider.setCredentials(
                    new AuthScope("yourServerHere.com", AuthScope.ANY_PORT), 
                    new UsernamePasswordCredentials("YourUserNameHere", "UserPasswordHere"));
            
            // Shut down in the finally block, which releases its connection.
            connectionManager = new ThreadSafeClientConnManager(parameters, supportedSchemes);
            
            HttpContext localContext = new BasicHttpContext();
            localContext.setAttribute("http.auth.credentials-provider", credsProvider);
            
            client = new DefaultHttpClient(connectionManager,parameters);
            
            //Make a request to get the image.
            
            request = new HttpGet(decodedURL);
            
            try
            {
                // Auth headers are added when TibbrUtils can build them. Otherwise the request is
                // sent without them.
                request.setHeaders(TibbrUtils.getAuthHeaders());
            }
            
            catch(Exception e)
            {   
                // Headers are optional
            }
         
            //Get the response
            
            HttpResponse response = client.execute(request);
                    
            //Try to get the response content
            
            int statusCode = response.getStatusLine().getStatusCode();
            // Kept in a field so the finally block can consume it.
            responseEntity = response.getEntity();
            
            if (responseEntity != null) 
            {                
                responseStream = null;                
                responseStream = responseEntity.getContent();
                
                // Only a 200 response is written. Other statuses read the body for a server
                // message.
                if(statusCode == HttpStatus.SC_OK)
                {
                    // The suffix keeps the extension with its dot, e.g. "report.pdf" gives a file
                    // "TempFile<random>.pdf" in tibbrTemp; a name without a dot gets the default
                    // suffix.
                    File downloadFile = File.createTempFile("TempFile", fileName.lastIndexOf(".") >= 0 ? fileName.substring(fileName.lastIndexOf("."), fileName.length()) : null, temp);
                    
                    String picturePath = downloadFile.getAbsolutePath();
                    // Recorded before writing, so the path is returned once the temporary file
                    // exists.
                    outputPathToTempFile = picturePath;

                    FileOutputStream outputFileStream = new FileOutputStream(downloadFile);//Initialize the output stream buffer with the download file
                    try
                    {
                    
                    int byteCount = 0;
                    byte[] buffer = new byte[1024];
                    
                    //Write the downloaded file to the SD Card mount for tibbrTemp directory
                    
                    while((byteCount = responseStream.read(buffer)) != -1)
                    { 
                        // Copies in 1024-byte chunks until the end of the stream.
                        outputFileStream.write(buffer, 0, byteCount);
                    }
                    
                    }
                    finally
                    {
                        // The output file is closed even when the copy throws.
                        outputFileStream.close();
                    }
                }
                
                else
                {
                    //Create a flatten buffer reader stream for any errors
                    
                    BufferedReader errorStream = new BufferedReader(new InputStreamReader(responseStream));

                    StringBuilder out = new StringBuilder();

                    String newLine = null;
        
                    //Read the error body into a JSON string
                    
                    while((newLine = errorStream.readLine()) != null)
                    {
                        // Lines are appended without separators before the JSON parse.
                        out.append(newLine);
                    }

                    try
                    {
                        JSONObject jsonErrorObject = new JSONObject(out.toString());

                        if (!jsonErrorObject.isNull("error"))
                        {
                            // The server's text is kept in downloadTag, and
                            // BundleFetchTask.onPostExecute shows it. Returning here still runs
                            // the finally block, and the result is null.
                            downloadTag = jsonErrorObject.getString("error");
                            
                            return outputPathToTempFile;
                        }
                    }
                    
                    catch (Exception jsonException) 
                    {
                        // For a body that is not JSON, the parse error is only printed. The status
                        // is then logged below and null is returned.
                        jsonException.printStackTrace();
                    }
                                            
                    Log.w("ImageDownloader", "Error " + statusCode + " while retriving bitmap from " + decodedURL);
                }
            }
        }
        
        catch (Exception exception) 
        {               
            if (request != null)
            {
                // Aborting frees the connection before the manager shuts down.
                request.abort();
            }
            
            exception.printStackTrace();
            
            if(exception.getMessage() != null)
            {
                // Check for the following error: SSLException: No peer certificate
                
                if(exception.getMessage().contains("No peer certificate"))
                {
                    isCancelled = true;
                    // isCancelled makes BundleFetchTask skip both toasts. The handler code in
                    // loadState is then the only feedback.
                    handler.sendEmptyMessage(loadState);
                }
            }
        }

        finally
        {
            if (responseStream != null)
            {
                try
                {
                    // Failures to close the stream or consume the entity are only printed, so
                    // cleanup never replaces the result.
                    responseStream.close();
                }
                
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
            
            try
            {
                responseEntity.consumeContent();
            }
            
            catch(Exception e)
            {
                e.printStackTrace();
            }
            
            if (connectionManager != null)
            {
                connectionManager.shutdown();
            }
        }
        
        // The path of the temporary file, or null.
        return outputPathToTempFile;
    }

    /** The cache. */
    public static HashMap cache = new HashMap();

    /** The base text. */
    private String baseText = "";

    /** The body. */
    private String body = "";

    /** The bundle id. */
    private String bundleId;

    /**
     * Set from the tapped attachment's content type. downloadAndOpen and openAttachment test it
     * for media words, and downloadAttachment passes it to TibbrUtils.buildFullUrl.
     */
    private String downloadUrl;

    /**
     * API version parsed to a float in bindMessageView. Below 4.1 the Attachment model is used; at
     * 4.1 and above, the FileResource model.
     */
    private float androidVersion;

    /**
     * Container for non-image attachment rows. It is cleared and rebuilt on every bind.
     */
    private LinearLayout attachmentLayout;

    private int requestCode;

    /**
     * Maps each attachment row's number to its model, so the row's click handler can find it. Keys
     * come from pendingCount and are never reused.
     */
    private HashMap<Integer, Object> attachmentsByTag = new HashMap<Integer, Object>();

    /**
     * Always this; kept alongside owner and parentHelper.
     */
    final MessageBundleHelper helper;

    /**
     * Counter that numbers attachment rows. incrementAndGet gives the first row the number 1.
     */
    private AtomicInteger pendingCount = new AtomicInteger();

    private String errorMessage2 = null;

    /**
     * Adds one attachment row to attachmentLayout: a file icon chosen from the name, the name, the
     * size in bytes, and a click handler that offers preview or download. attachmentObj must be a
     * FileResource when androidVersion is 4.1 or more, and an Attachment below that, matching what
     * bindMessageView passes; the casts throw otherwise.
     */
    private void addAttachmentView(final Context context,
            final Object attachmentObj) {
        // Any attachment makes the container visible. bindMessageView hides it before rows are
        // added.
        attachmentLayout.setVisibility(View.VISIBLE);

        LayoutInflater layoutFactory = null;
        View v = null;
        layoutFactory = LayoutInflater.from(context);
        // Inflated with a null parent, so the layout root's layout parameters are dropped and
        // addView applies defaults.
        v = layoutFactory.inflate(R.layout.view_asset_file_attachment_container,
                null);
        final RelativeLayout attachmentContainer = (RelativeLayout) v
                .findViewById(R.id.attachmentContainer);

        ImageView tv_file_icon = new ImageView(context);
        tv_file_icon = (ImageView) v.findViewById(R.id.tv_file_icon);

        TextView tv_aFile = new TextView(context);
        tv_aFile = (TextView) v.findViewById(R.id.tv_aFile);
        tv_aFile.setTextColor(context.getResources().getColor(
                R.color.link_blue_color));
        tv_aFile.setTextSize(10);

        TextView tv_aFileSize = new TextView(context);
        tv_aFileSize = (TextView) v.findViewById(R.id.fileSize);
        tv_aFileSize.setTextColor(context.getResources().getColor(
                android.R.color.darker_gray));
        tv_aFileSize.setTextSize(8);

        tv_file_icon.setVisibility(View.VISIBLE);

        // Float.valueOf("4.1") parses to the same float that a "4.1" version string gives
        // androidVersion, so API version 4.1 takes the FileResource branch.
        if (androidVersion >= Float.valueOf("4.1")) {
            final FileResource file = (FileResource) attachmentObj;
            tv_aFile.setText(file.fileName);

            // Shown as "( <size> <bytes text> )", for example "( 2048 bytes )".
            tv_aFileSize.setText("( " + file.fileSize + " "
                    + context.getResources().getString(R.string.bytes_text)
                    + " )");

            // The first matching test wins, so order matters: "deck.pptx" meets the ppt test
            // first, and "notes.docx" matches ".doc". The tests are case-sensitive, so
            // "REPORT.PDF" gets the unknown icon.
            if (file.fileName.contains(".pptx") || file.fileContentType.contains(".ppt")
                    || file.fileName.contains(".ppt")) {

                tv_file_icon.setImageResource(R.drawable.ic_plain_ppt_file);

            } else if (file.fileName.contains(".doc") || file.fileContentType.contains(".docx")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_doc_file);
            } else if (file.fileName.contains(".txt")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_txt_file);
            } else if (file.fileName.contains(".pdf")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_pdf_file);

            } else if (file.fileName.contains(".xls") || file.fileName.contains(".xlsx")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_xls_file);

            } else if (file.fileName.contains(".mp3") || file.fileName.contains(".mp3")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_audio_file);

            } else if (file.fileName.contains(".bmp") || file.fileName.contains(".bmp")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_bmp_file);

            } else if (file.fileName.contains(".dtb") || file.fileName.contains(".dtb")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_dtb_file);

            } else if (file.fileName.contains(".dxp") || file.fileName.contains(".dxp")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_dxp_file);

            } else if (file.fileName.contains(".gif") || file.fileName.contains(".gif")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_gif_file);

            } else if (file.fileName.contains(".ics") || file.fileName.contains(".ics")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_ics_file);

            } else if (file.fileName.contains(".jpg") || file.fileName.contains(".jpg")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_jpg_file);

            } else if (file.fileName.contains(".mpp") || file.fileName.contains(".mpp")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_mpp_file);

            } else if (file.fileName.contains(".msg") || file.fileName.contains(".msg")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_msg_file);

            } else if (file.fileName.contains(".png") || file.fileName.contains(".png")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_png_file);

            } else if (file.fileContentType.contains("video") || file.fileName.contains(".m4a")
                    || file.fileName.contains(".mp4") || file.fileName.contains(".3gp")
                    || file.fileContentType.contains("vid")) {
                // Videos are recognised by a content type containing "video" or "vid", or by .m4a,
                // .mp4 or .3gp in the name.
                tv_file_icon.setImageResource(R.drawable.ic_plain_video_file);

            } else if (file.fileName.contains(".vsd") || file.fileName.contains(".vsd")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_vsd_file);

            } else if (file.fileName.contains(".zip") || file.fileName.contains(".zip")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_zip_file);

            } else {
                tv_file_icon
                        .setImageResource(R.drawable.ic_plain_unknown_file);

            }

            // Each row gets a new number, and its click handler looks the model up by that number.
            final int index = pendingCount.incrementAndGet();

            // The container's tag ends up holding the number of the last row added.
            attachmentLayout.setTag(Integer.valueOf(index));
            attachmentsByTag.put(index, file);

            attachmentContainer.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v2) {

                    // The clicked row's URL, content type and name are copied into bundleId,
                    // downloadUrl and fileName, which the preview and download paths read later.
                    // The last row tapped wins.
                    FileResource attachment = (FileResource) attachmentsByTag
                            .get(index);
                    bundleId = attachment.url;
                    downloadUrl = attachment.fileContentType;
                    fileName = attachment.fileName;

                    final Dialog dialog = new Dialog(context);
                    dialog.setTitle(context.getResources().getString(
                            R.string.select_a_action_title));
                    dialog.setContentView(R.layout.dialog_box_preview_download_asset);

                    final Button previewButton = (Button) dialog
                            .findViewById(R.id.preview);
                    final Button downloadButton = (Button) dialog
                            .findViewById(R.id.download);

                    // The dialog is shown before its buttons get listeners. Both steps run on the
                    // UI thread, so no tap can arrive in between.
                    dialog.show();

                    previewButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dialog.dismiss();

                            // Preview fetches a temporary copy and opens it, after checking the
                            // storage permission.
                            fetchBundlesWithPermission(MessageBundleHelper.this);
                        }
                    });

                    downloadButton.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {
                            dialog.dismiss();
                            // Download saves the file under the tibbr folder, after checking the
                            // storage permission.
                            downloadBundleWithPermission(MessageBundleHelper.this);
                        }
                    });
                }

            });

        } else {
            // Below API 4.1 the row is built from an Attachment, whose original location serves as
            // the download source.
            final Attachment attachment = (Attachment) attachmentObj;

            tv_aFile.setText(attachment.fileName);

            tv_aFileSize.setText("( " + attachment.fileSize + " "
                    + context.getResources().getString(R.string.bytes_text)
                    + " )");

            // Same first-match icon order as the FileResource branch. Videos are recognised only
            // by a content type containing "video".
            if (attachment.fileName.contains(".pptx")
                    || attachment.contentType.contains(".ppt")
                    || attachment.fileName.contains(".ppt")) {

                tv_file_icon.setImageResource(R.drawable.ic_plain_ppt_file);

            } else if (attachment.fileName.contains(".doc")
                    || attachment.contentType.contains(".docx")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_doc_file);
            } else if (attachment.fileName.contains(".txt")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_txt_file);
            } else if (attachment.fileName.contains(".pdf")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_pdf_file);

            } else if (attachment.fileName.contains(".xls")
                    || attachment.fileName.contains(".xlsx")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_xls_file);

            } else if (attachment.fileName.contains(".mp3")
                    || attachment.fileName.contains(".mp3")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_audio_file);

            } else if (attachment.fileName.contains(".bmp")
                    || attachment.fileName.contains(".bmp")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_bmp_file);

            } else if (attachment.fileName.contains(".dtb")
                    || attachment.fileName.contains(".dtb")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_dtb_file);

            } else if (attachment.fileName.contains(".dxp")
                    || attachment.fileName.contains(".dxp")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_dxp_file);

            } else if (attachment.fileName.contains(".gif")
                    || attachment.fileName.contains(".gif")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_gif_file);

            } else if (attachment.fileName.contains(".ics")
                    || attachment.fileName.contains(".ics")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_ics_file);

            } else if (attachment.fileName.contains(".jpg")
                    || attachment.fileName.contains(".jpg")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_jpg_file);

            } else if (attachment.fileName.contains(".mpp")
                    || attachment.fileName.contains(".mpp")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_mpp_file);

            } else if (attachment.fileName.contains(".msg")
                    || attachment.fileName.contains(".msg")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_msg_file);

            } else if (attachment.fileName.contains(".png")
                    || attachment.fileName.contains(".png")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_png_file);

            } else if (attachment.contentType.contains("video")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_video_file);

            } else if (attachment.fileName.contains(".vsd")
                    || attachment.fileName.contains(".vsd")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_vsd_file);

            } else if (attachment.fileName.contains(".zip")
                    || attachment.fileName.contains(".zip")) {
                tv_file_icon.setImageResource(R.drawable.ic_plain_zip_file);

            } else {
                tv_file_icon
                        .setImageResource(R.drawable.ic_plain_unknown_file);

            }

            // Numbered from the same counter as the FileResource rows, so numbers stay unique
            // across both kinds.
            final int index = pendingCount.incrementAndGet();

            attachmentLayout.setTag(Integer.valueOf(index));
            attachmentsByTag.put(index, attachment);

            attachmentContainer.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v2) {

                    Attachment attachment = (Attachment) attachmentsByTag
                            .get(index);
                    // originalLocation plays the role that the FileResource URL plays in the other
                    // branch.
                    bundleId = attachment.originalLocation;
                    downloadUrl = attachment.contentType;
                    fileName = attachment.fileName;

                    // Audio files open in the player instead of the preview/download dialog
                    if (fileName.contains(".mp3")
                            || downloadUrl.contains(".mp3")) {

                        // The Attachment model is passed whole under "assetModel", and no download
                        // happens here.
                        Intent attachikntent = new Intent(context,
                                AudioPlayerActivity.class);
                        attachikntent.putExtra("assetModel", attachment);
                        context.startActivity(attachikntent);

                    } else {
                        final Dialog dialog = new Dialog(context);
                        dialog.setTitle(context.getResources().getString(
                                R.string.select_a_action_title));
                        dialog.setContentView(R.layout.dialog_box_preview_download_asset);

                        final Button previewButton = (Button) dialog
                                .findViewById(R.id.preview);
                        final Button downloadButton = (Button) dialog
                                .findViewById(R.id.download);

                        dialog.show();

                        previewButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                dialog.dismiss();

                                fetchBundlesWithPermission(MessageBundleHelper.this);
                            }
                        });

                        downloadButton
                                .setOnClickListener(new View.OnClickListener() {

                                    public void onClick(View v) {
                                        dialog.dismiss();
                                        downloadBundleWithPermission(MessageBundleHelper.this);
                                    }
                                });

                    }
                }

            });

        }
        // The row is added after its listeners are set. Rows appear in the order they are added.
        attachmentLayout.addView(v);
    }
	/**
	 * Holds at most one message. handleAction clears it and stores the current message under its
	 * id before opening the add-people, remove-people, announce or share screen, which receives
	 * that id.
	 */
	public static HashMap bundleCache = new HashMap<>();
	RequestTask requestTask;
	private ActionMode.Callback actionCallback;
	private TextView attendingCountView;
	private TextView mayBeAttendingCountView;
	private TextView notAttendingCountView;
	private ArrayList<User> attendingUsers;
	private ArrayList<User> mayBeAttendingUsers;
	private ArrayList<User> notAttendingUsers;
	private TextView replyCountView;
	private String[] assetUrls;
	private int imageCount;
	private ImageView[] dotIndicators;
	private ImageView leftImage;
	private ImageView likeIcon;
	private TextView countView;
	private ImageView avatarView;
	private ArrayList<String> assetIds;
	private ArrayList<String> assetTypes;
	private ArrayList<String> assetNames;
	private TextView countLabelView;
	private LinkEnabledTextView likeSecondUserNameView;
	private LinkEnabledTextView bodyView;
	private LinkEnabledTextView likeSecondNameView;
	private TextView andTextView;
	/**
	 * Progress dialog recreated on every bind. Cancelling it removes the download with id
	 * downloadId from DownloadManager.
	 */
	private ProgressDialog downloadDialog;
	/**
	 * The host screen's message action drawer, taken from UIReplyScreen,
	 * UIQueryMessageDetailScreen or EventDetailActivity.
	 */
	private SlidingDrawer actionDrawer;
	private TextView subPeopleMoreView;
	private ArrayList<Subject2> items;
	private ImageView peopleSubIcon;
	private ImageView iconView;
	private TextView peopleSubName;
	/**
	 * Loading overlay text. It is assigned only when the host is UIReplyScreen or
	 * UIQueryMessageDetailScreen.
	 */
	TextView statusText;
	private String androidVersionText;
	private String[] assetPaths;
	/**
	 * Length of the body text before links are added. The copy action uses it to decide whether a
	 * "(continue)" suffix was appended.
	 */
	private int messageLength;
	private GridView actionsGrid;
	private ImageView coverView;
	private RelativeLayout actionTitleContainer;
	private RelativeLayout bottomBar;
	private ImageView closeImage;
	private TextView actionTitleText;
	private TextView likeThisTextView;
	private ArrayList<User> likeUsers;
	private TextView commentCountView;
	private TextView commentLabelView;
	private Button attendingButton;
	private Button mayBeAttendingButton;
	private Button cantMakeItButton;
	private Button addToCalendarButton;
	/**
	 * The RSVP drawer found in the host activity's layout.
	 */
	private SlidingDrawer rsvpDrawer;
	private RelativeLayout attendingContainer;
	/**
	 * Holds the container of the may-be-attending count in the RSVP people row.
	 */
	private RelativeLayout footerBar;
	private RelativeLayout notAttendingContainer;
	/**
	 * The message the action menu and handleAction work on. It is set to message on each options
	 * tap and by the edit receiver.
	 */
	Message2 currentMessage;
	private RelativeLayout loadingPanel;
	private TextView expirePollDetails;
	/**
	 * True when any of the message's subjects has broadcast scope. Replies are hidden for such
	 * messages.
	 */
	private boolean isBroadcast;
	/**
	 * Id compared with DownloadManager completion broadcasts, and removed from DownloadManager
	 * when the progress dialog is cancelled.
	 */
	private long downloadId;
	private ImageView commentIcon;
	/**
	 * Resource type of the shared-link card's resource, read when the card is tapped.
	 */
	private String mimeType;
	private LinearLayout backgroundLayout;
	private Gallery gallery;
	private String bodyText;
	private String description;
	private String category;
	private ArrayList<User> participants;
	private ArrayList<GeoLocation> locations;
	/**
	 * Coordinates of the last geo-location in the message. loadFields sets them and reverse
	 * geocoding sends them.
	 */
	double latitude;
	double longitude;
	private ImageView logoView;
	private LinearLayout checkBoxContainer;
	private LinearLayout radioButtonContainer;
	private String messageText = "";
	private String errorMessage = null;
	/**
	 * The bound model. showResult changes it in place after each finished request.
	 */
	Message2 message = null;
	ConcurrentHashMap voteResults = new ConcurrentHashMap<>();
	private ArrayList<CheckBox> checkBoxes = new ArrayList<>();
	/**
	 * Holds the author's deleted flag from loadFields. A deleted author's name is shown as plain
	 * text instead of a link.
	 */
	private boolean isVisible = false;
	private int attendingMessage;
	private int maybeAttendingMessage;
	private int notAttendingMessage;
	private int onDeleteMessage;
	private int onLikeMessage;
	private int onUnLikeMessage;
	private int onUsersMessage;
	private int updateCount;
	private int hideProgressMessage;
	private int onDownloadMessage;
	private int onDeleteFailedMessage;
	private int refreshMessage;
	private int openMapMessage;
	private int voteMessage;
	int attendingCount;
	int mayAttendingCount;
	int notAttendingCount;
	/**
	 * Event id of the message's calendar, set just before an RSVP request is sent.
	 */
	int eventId;
	int questionId;
	/**
	 * Settings singleton that supplies the bitmaps shown before the avatar and video previews
	 * load.
	 */
	private AppSettings appUtils = AppSettings.getInstance();
	/**
	 * True unless one of the message's locations is exactly (0, 0). The map button is shown only
	 * while it stays true.
	 */
	private boolean enabled;
	/**
	 * Progress bar per poll option id for the single-select poll, updated as selections change.
	 */
	ConcurrentHashMap<Integer, View> progressBarViews = new ConcurrentHashMap<Integer, View>();
	/**
	 * Asset models of the message below API 4.1, passed to the image preview.
	 */
	private ArrayList<Attachment> assetModels;
	/**
	 * File resources of the message from API 4.1 on, passed to the image preview.
	 */
	private ArrayList<FileResource> folders;
	private DownloadManager downloadManager;
	// The action a message offers once the current user has liked it
	private String currentUserId = "unlike";
	// The three answer buttons send the RSVP for this message's event and close the drawer.
	private View.OnClickListener rsvpClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// eventId is refreshed on every tap because the RSVP requests read it from the helper
			// rather than from the message.
			eventId = message.calendar.eventId;
			// addToCalendarButton also uses this listener but matches none of these tests. Its tap
			// therefore only stores eventId and closes the drawer.
			if (v == attendingButton) rsvpAttending(MessageBundleHelper.this);
			else if (v == mayBeAttendingButton) rsvpMaybeAttending(MessageBundleHelper.this);
			else if (v == cantMakeItButton) rsvpNotAttending(MessageBundleHelper.this);
			// The drawer is closed only if it is open.
			if (rsvpDrawer != null && rsvpDrawer.isOpened()) rsvpDrawer.animateClose();
		}
	};
	// Each attendee group opens the list of the people who answered that way.
	private View.OnClickListener attendeeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// footerBar is the may-be container, so a tap on it opens the may-be list.
			if (v == attendingContainer) showRsvpUserList(MessageBundleHelper.this, message.calendar.attendingUsers, context.getString(R.string.calender_attending_action));
			else if (v == footerBar) showRsvpUserList(MessageBundleHelper.this, message.calendar.mayBeAttendingUsers, context.getString(R.string.calender_may_be_attending_text));
			else if (v == notAttendingContainer) showRsvpUserList(MessageBundleHelper.this, message.calendar.notAttendingUsers, context.getString(R.string.calender_not_attending_text));
		}
	};
	private View.OnClickListener actionClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Closing the action drawer also clears the grid background that was set when the
			// drawer opened.
			if (bottomBar != null) bottomBar.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
			if (actionDrawer != null && actionDrawer.isOpened()) actionDrawer.animateClose();
		}
	};
	private View.OnClickListener onDeleteClick;
	private View.OnClickListener authorClickListener;
	private TibbrUtils dateFormatter;
	private Activity activity;
	private int itemPosition;
	private String screenName;
	RelativeLayout container;
	private com.androidquery.AQuery imageLoader;
	private IRequestDelegate requestDelegate;

    /**
     * Saves the tapped attachment in the background. onPreExecute announces the download,
     * doInBackground runs downloadAttachment with the Boolean passed to execute, and onPostExecute
     * shows the outcome text that downloadAndOpen left in toastMessage.
     */
    final class DownloadTask extends AsyncTask {

        private DownloadTask() {
        }

        /**
         * The byte argument only selects this constructor; callers pass (byte) 0.
         */
        DownloadTask(byte ignored) {
            this();
        }

        @Override
        protected final void onPreExecute() {
            Toast.makeText(context, context.getResources().getString(R.string.downloading_text), Toast.LENGTH_SHORT).show();

        }

        @Override
        protected final Object doInBackground(Object... params) {
            // execute always receives one Boolean, which is true when certificate validation is
            // off.
            Boolean val = (Boolean)params[0];
            MessageBundleHelper.downloadAttachment(MessageBundleHelper.this, val);
            return null;
        }

        @Override
        protected final void onPostExecute(Object result) {

            // downloadAndOpen sets isCancelled for the "No peer certificate" failure, whose
            // feedback goes through the handler instead.
            if (!MessageBundleHelper.this.isCancelled) {
                Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

	/**
	 * Binds message into convertView and wires the host activity's drawers. Nearly every step
	 * looks a view up by id and uses it without a null check, so convertView must be the message
	 * row layout. Each call clears and rebuilds the dynamic parts (resources, meetings, shared
	 * cards, links, gallery dots and attachments), so binding the same row again replaces them
	 * rather than adding more.
	 */
	private void bindMessageView(View convertView) {	    
		IntentFilter intentFilter = new IntentFilter(
				"com.tibco.tibbr.android.controllers.natives.4.notifyReplyCount");
		// Registered only once, until unregisterReceivers is called.
		if (!receiversRegistered) {
		// The reply-count receiver accepts broadcasts only from senders holding
		// AppConstants.APP_BROADCAST_PERMISSION. The download-complete receiver below is
		// registered without a permission.
		context.registerReceiver(replyCountReceiver, intentFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
		
		context.registerReceiver(downloadReceiver2, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		// The flag stays set until unregisterReceivers clears it, so later binds skip this
		// registration.
		receiversRegistered = true;
		}
		// A new dialog is built on each bind. The download-complete receiver dismisses whichever
		// dialog the field holds when the broadcast arrives.
		downloadDialog = new ProgressDialog(context);
		
		downloadDialog.setMessage(context.getResources().getString(R.string.loading_text));
		downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		downloadDialog.setProgress(0);
		downloadDialog.setIndeterminate(true);
		downloadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            @Override
	            public final void onCancel(DialogInterface dialog) {
	                dialog.dismiss();
	                // downloadManager is assigned a few lines below. The listener reads the field
	                // only when it fires, after binding, so the field is set by then.
	                downloadManager.remove(downloadId);
	            }
	    });

		downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		
		// object initialization
		dateFormatter = new TibbrUtils(context);

		// Nothing more is bound for a null message. The receivers and the dialog above are still
		// set up.
		if (message != null) {
			if (context instanceof UIReplyScreen) {
				// These two hosts supply their own loading overlay and text, replacing the
				// container passed to the constructor. Other hosts keep that container, and
				// statusText keeps its value.
				container = ((UIReplyScreen) context).getLoadingContainer();
				statusText = ((UIReplyScreen) context).loadingText;
			} else if (context instanceof UIQueryMessageDetailScreen) {
				container = ((UIQueryMessageDetailScreen) context).questionFragment.getLoadingContainer();
				statusText = ((UIQueryMessageDetailScreen) context).questionFragment.loadingText;
			}
			
			// The RSVP drawer and its buttons are looked up in the activity, not in the row.
			// findViewById returns null when the layout lacks them, and the listener calls below
			// would then throw, so the activity layout must include these views.
			rsvpDrawer = (SlidingDrawer) activity.findViewById(R.id.rsvpSlidingDrawer);
			
			attendingButton = (Button) activity.findViewById(R.id.attendingButton4);
			mayBeAttendingButton = (Button) activity.findViewById(R.id.maybeButton4);
			cantMakeItButton = (Button) activity.findViewById(R.id.cantMakeItButton4);
			addToCalendarButton = (Button) activity.findViewById(R.id.addToCalendarButton4);
			
			final ImageView optionsImg = (ImageView) convertView
					.findViewById(R.id.messageActionsImageView);
			optionsImg.setVisibility(View.VISIBLE);
			
			ImageView cancelRsvpButton = (ImageView) activity.findViewById(R.id.cancelRsvpButton);
			ImageView closeRsvpButton = (ImageView) activity.findViewById(R.id.closeRsvpImageView);
			backgroundLayout = (LinearLayout) activity.findViewById(R.id.contentLayout);
			
			// The cancel and close buttons both clear the content background and call animateClose
			// on the RSVP drawer.
			cancelRsvpButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public final void onClick(View v) {
					backgroundLayout.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
					rsvpDrawer.animateClose();

				}
			});
			
			closeRsvpButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public final void onClick(View v) {
					backgroundLayout.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
					rsvpDrawer.animateClose();

				}
			});
			
			// Only these three hosts give the options icon an action menu. On other hosts the icon
			// is shown but has no click listener.
			if (context instanceof UIReplyScreen || context instanceof UIQueryMessageDetailScreen) {
				if (context instanceof UIReplyScreen) {
					actionDrawer = ((UIReplyScreen) context).messageActionDrawer;	
				} else if (context instanceof UIQueryMessageDetailScreen) {
					actionDrawer = ((UIQueryMessageDetailScreen) context).messageActionDrawer;	
				}
				
				// The drawer's views are looked up once per bind and reused by the menu listener.
				ImageView cancelImageView = (ImageView) actionDrawer.findViewById(R.id.cancelButton);
				actionsGrid = (GridView) actionDrawer.findViewById(R.id.actionsGridView);
				coverView = (ImageView) actionDrawer.findViewById(R.id.tibUserImageView);
				actionTitleContainer = (RelativeLayout) actionDrawer.findViewById(R.id.actionTitleContainer);
				bottomBar = (RelativeLayout) actionDrawer.findViewById(R.id.gridContainer);
				closeImage = (ImageView) actionDrawer.findViewById(R.id.closeImageView);
				
				cancelImageView.setOnClickListener(actionClickListener);
				closeImage.setOnClickListener(actionClickListener);
						

				actionTitleText = (TextView) actionDrawer.findViewById(R.id.actionTitleTextView);

				// The menu is rebuilt on each tap from the message's current actions. Changes that
				// showResult applied therefore appear the next time the menu opens.
				optionsImg.setOnClickListener(new View.OnClickListener() {

					@Override
					public final void onClick(View v) {
						

						bottomBar.setBackgroundColor(context.getResources().getColor(R.color.white_transparent));
						currentMessage = message;
						String scopeType = "";
						
						// The header style follows the message scope, tested in order: private,
						// then event, then public. The same scopeType string goes with every
						// entry.
						if (currentMessage.privateMessage)
						{
							actionTitleContainer.setBackgroundResource(R.drawable.private_action_bar_new);
							closeImage.setImageResource(R.drawable.close_white);
							actionTitleText.setTextColor(context.getResources().getColor(R.color.white));
							scopeType = "private";
						} else if(currentMessage.calendar != null) {
							actionTitleContainer.setBackgroundResource(R.drawable.event_action_bar_new);
							closeImage.setImageResource(R.drawable.close_green);
							actionTitleText.setTextColor(context.getResources().getColor(R.color.green_event));
							scopeType = "event";
						} else {
							actionTitleContainer.setBackgroundResource(R.drawable.public_action_bar_new);
							closeImage.setImageResource(R.drawable.close_blue);
							actionTitleText.setTextColor(context.getResources().getColor(R.color.blue_public));
							scopeType = "public";
						}
						
						ArrayList<KeyValue> actionsList = new ArrayList<KeyValue>();
						
						// The drawer header shows the author's profile image; category holds its
						// URL after loadFields.
						imageLoader.id(coverView).image(TibbrUtils.extractUrlField(category, 3), false, false);
						
						// Sharing is offered only for non-private messages when the API version is
						// 4.1 or later.
						if(!currentMessage.privateMessage && !(androidVersion < Float.valueOf("4.1")))
							actionsList.add(new KeyValue(context.getResources().getString(R.string.share_post_tib_message_button),scopeType));
						
						actionsList.add(new KeyValue(context.getResources().getString(R.string.email_link_button),scopeType));
						
						actionsList.add(new KeyValue(context.getResources().getString(R.string.copy_link_button),scopeType));
						
						// This reads the isBroadcast field, which is set near the end of binding.
						// The menu is built on a tap after binding has finished, so the field
						// reflects the current subjects.
						if (!isBroadcast) {
							actionsList.add(new KeyValue(context.getResources().getString(R.string.message_reply_text),scopeType));
						}
						
		   				//For showing / Hide Button
		    			if(currentMessage.actions != null && currentMessage.actions.contains("unmute") && !currentMessage.messageKind.equalsIgnoreCase("chat")){
			    				actionsList.add(new KeyValue(context.getResources().getString(R.string.show_button),scopeType));
			    		} else if(currentMessage.actions != null && currentMessage.actions.contains("mute") && !currentMessage.messageKind.equalsIgnoreCase("chat")){
		    					if(screenName!=null && screenName.equalsIgnoreCase("UIMYWALLMESSAGES"))
		    						actionsList.add(new KeyValue(context.getResources().getString(R.string.hide_button),scopeType));
		    			}
						
						if(currentMessage.actions != null && currentMessage.actions.contains("global_announcement")){
							actionsList.add(new KeyValue(context.getResources().getString(R.string.announce_text_button),scopeType));
			    		}

		    			// Outside the query detail screen, every message gets add people, remove
		    			// people and like or unlike. On that screen only query messages get them.
		    			if (!(context instanceof UIQueryMessageDetailScreen))
		    		    { 
		    				if(!currentMessage.messageKind.equalsIgnoreCase("chat")){
		    					actionsList.add(new KeyValue(context.getResources().getString(R.string.add_people_button),scopeType));
		    				}
		    				
		    				if (currentMessage.actions.contains("remove_subject") && !currentMessage.messageKind.equalsIgnoreCase("chat")) {
		    					// Remove people is withheld when the message has exactly one
		    					// subject, so the menu never offers removing its only subject. A
		    					// null subject list still shows the entry.
		    					if(currentMessage.subjects == null || currentMessage.subjects.size() != 1)
		    						actionsList.add(new KeyValue(context.getResources().getString(R.string.remove_people_button),scopeType));
			    	        }
		    				
		    				// An "unlike" action marks the message as liked by the current user, so
		    				// Unlike is offered.
		    				if (currentMessage.actions.contains(currentUserId)) {
		    					actionsList.add(new KeyValue(context.getResources().getString(R.string.unlike_message_text),scopeType));
		    	            } else {
		    	           	 	actionsList.add(new KeyValue(context.getResources().getString(R.string.like_message_text),scopeType));
		    	            }
		    			} else if (currentMessage.messageType.equalsIgnoreCase("query")) {
							actionsList.add(new KeyValue(context.getResources().getString(R.string.add_people_button),scopeType));

							if (currentMessage.actions.contains("remove_subject") && !currentMessage.messageKind.equalsIgnoreCase("chat")) {
			    				if(currentMessage.subjects == null || currentMessage.subjects.size() != 1)
		    					actionsList.add(new KeyValue(context.getResources().getString(R.string.remove_people_button),scopeType));
			    	        }
							if (currentMessage.actions.contains(currentUserId)) {
								actionsList.add(new KeyValue(context.getResources().getString(R.string.unlike_message_text),scopeType));
							} else {
								actionsList.add(new KeyValue(context.getResources().getString(R.string.like_message_text),scopeType));
							}
						}
		    			
		    			boolean isBroadcast = false;
		    			for(int i=0;i<currentMessage.subjects.size();i++){
		    				if(currentMessage.subjects.get(i).scope.equalsIgnoreCase("broadcast")){
		    					isBroadcast = true;
		    					break;
		    				}
		    			}
		    			
		    			// The remaining entries depend only on the message's actions and edited
		    			// flag, so they appear in the order convert, edit, then history.
		    			if(currentMessage.actions.contains("convert_to_query")){
		    				actionsList.add(new KeyValue(context.getResources().getString(R.string.convert_toQuery_action),scopeType));
		    			}

		    			if(currentMessage.actions.contains("edit")){
		    				actionsList.add(new KeyValue(context.getResources().getString(R.string.edit_content_text),scopeType));
		    			}
		    			
		    			if(currentMessage.edited){
		    				actionsList.add(new KeyValue(context.getResources().getString(R.string.edit_history_text),scopeType));
		    			}
		   				
		    			
		    		    actionAdapter = new MessageActionAdapter(context, actionsList);
		    		    actionsGrid.setAdapter(actionAdapter);
		    		    
		    			actionsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		    				@Override
		    				public final void onItemClick(AdapterView< ? > parent, View v, int position, long id) {
		    						bottomBar.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
		    						if (actionDrawer != null && actionDrawer.isOpened()) 
		    						{
		    							actionDrawer.animateClose();
		    						}		    						
		    						// The entry's key is the localised label, and handleAction
		    						// matches it against the same string resources.
		    						KeyValue actionName = (KeyValue) parent.getAdapter().getItem(position);
		    						if (actionName != null) {
		    							handleAction(MessageBundleHelper.this, actionName.key);
		    			  			}
		    				        
		    				}
		    			});

							actionDrawer.animateOpen();
						

					}
					
			        private MessageActionAdapter actionAdapter;
				});

			} else if (context instanceof EventDetailActivity) {
				// EventDetailActivity gets a smaller menu in a different order, with the header
				// coloured by a background colour instead of a drawable.
				actionDrawer = ((EventDetailActivity) context).messageActionDrawer;
				ImageView cancelImageView = (ImageView) actionDrawer.findViewById(R.id.cancelButton);
				actionsGrid = (GridView) actionDrawer.findViewById(R.id.actionsGridView);
				coverView = (ImageView) actionDrawer.findViewById(R.id.tibUserImageView);
				actionTitleContainer = (RelativeLayout) actionDrawer.findViewById(R.id.actionTitleContainer);
				bottomBar = (RelativeLayout) actionDrawer.findViewById(R.id.gridContainer);
				closeImage = (ImageView) actionDrawer.findViewById(R.id.closeImageView);

				cancelImageView.setOnClickListener(actionClickListener);
				closeImage.setOnClickListener(actionClickListener);
				
				optionsImg.setOnClickListener(new View.OnClickListener() {

					@Override
					public final void onClick(View v) {

						bottomBar.setBackgroundColor(context.getResources().getColor(R.color.white_transparent));
						currentMessage = message;
						
						String scopeType = "";
						if (currentMessage.privateMessage)
						{
							actionTitleContainer.setBackgroundColor(context.getResources().getColor(R.color.orange_private));
							scopeType = "private";
						} else if(currentMessage.calendar != null) {
							actionTitleContainer.setBackgroundColor(context.getResources().getColor(R.color.green_event));
							scopeType = "event";
						} else {
							actionTitleContainer.setBackgroundColor(context.getResources().getColor(R.color.blue_public));
							scopeType = "public";
						}

						ArrayList<KeyValue> actionsList = new ArrayList<KeyValue>();
						actionsList.add(new KeyValue(context.getResources().getString(R.string.copy_link_button),scopeType));
						
						imageLoader.id(coverView).image(TibbrUtils.extractUrlField(category, 3), false, false);
		    			if (!currentMessage.messageKind.equalsIgnoreCase("chat"))
		    				actionsList.add(new KeyValue(context.getResources().getString(R.string.add_people_button),scopeType));
		    			
		    			actionsList.add(new KeyValue(context.getResources().getString(R.string.email_link_button),scopeType));
		    			
		    			if (currentMessage.actions.contains("remove_subject") && !currentMessage.messageKind.equalsIgnoreCase("chat")) {	
		    				if(currentMessage.subjects == null || currentMessage.subjects.size() != 1)
		    				actionsList.add(new KeyValue(context.getResources().getString(R.string.remove_people_button),scopeType));
		    			}
		    			
		    			if(currentMessage.actions != null && currentMessage.actions.contains("unmute") && !currentMessage.messageKind.equalsIgnoreCase("chat")){
		    				actionsList.add(new KeyValue(context.getResources().getString(R.string.show_button),scopeType));
		    			} else if(currentMessage.actions != null && currentMessage.actions.contains("mute") && !currentMessage.messageKind.equalsIgnoreCase("chat")){
		    				if(screenName!=null && screenName.equalsIgnoreCase("UIMYWALLMESSAGES"))
		    				actionsList.add(new KeyValue(context.getResources().getString(R.string.hide_button),scopeType));
		    			}
		    			
		    			if(currentMessage.actions != null && currentMessage.actions.contains("global_announcement")){
		    				actionsList.add(new KeyValue(context.getResources().getString(R.string.announce_text_button),scopeType));
		    			}
		    			

		    			if (!currentMessage.privateMessage && (!(androidVersion < Float.valueOf("4.1"))))
		    			{
		    				actionsList.add(new KeyValue(context.getResources().getString(R.string.share_post_tib_message_button),scopeType));
		    			}

		    			if (currentMessage.actions.contains(currentUserId)) {
		    				actionsList.add(new KeyValue(context.getResources().getString(R.string.unlike_message_text),scopeType));
		    	        } else {
		    	        	actionsList.add(new KeyValue(context.getResources().getString(R.string.like_message_text),scopeType));
		    	        }
		    			
		    			boolean isBroadcast = false;
		    			for(int i=0;i<currentMessage.subjects.size();i++){
		    				if(currentMessage.subjects.get(i).scope.equalsIgnoreCase("broadcast")){
		    					isBroadcast = true;
		    					break;
		    				}
		    			}
		    			
		    			// Here broadcast scope is computed from the subjects at tap time, and
		    			// Reply is added last when no subject is broadcast.
		    			if(!isBroadcast) {
		    				actionsList.add(new KeyValue(context.getResources().getString(R.string.message_reply_text),scopeType));
		    			}
		    			
		   				actionAdapter = new MessageActionAdapter(context, actionsList);
		    		    actionsGrid.setAdapter(actionAdapter);
		    		    
		    			actionsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		    				@Override
		    				public final void onItemClick(AdapterView< ? > parent, View v, int position, long id) {
		    						bottomBar.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
		    						if (actionDrawer != null && actionDrawer.isOpened()) 
		    						{
		    							actionDrawer.animateClose();
		    						}		    						
		    						KeyValue actionName = (KeyValue) parent.getAdapter().getItem(position);
		    						if (actionName != null) {
		    							handleAction(MessageBundleHelper.this, actionName.key);
		    			  			}
		    				}
		    			});
							actionDrawer.animateOpen();
					}
					
			        private MessageActionAdapter actionAdapter;
				});
			}
			
			LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.table);
			layout.setVisibility(View.VISIBLE);

			footnoteView = (TextView) convertView.findViewById(R.id.tv_tib);
			ImageView profileImage = (ImageView) convertView.findViewById(R.id.profileImage);
			ImageView vipIcon = (ImageView) convertView.findViewById(R.id.vipIcon);
			LinkEnabledTextView messageAuthorName = (LinkEnabledTextView) convertView.findViewById(R.id.byUserName);
			subPeopleMoreView = (TextView) convertView.findViewById(R.id.sub_people_more);
			peopleSubName = (TextView) convertView.findViewById(R.id.people_sub_name);
			peopleSubIcon = (ImageView) convertView.findViewById(R.id.people_sub_icon);
			iconView = (ImageView) convertView.findViewById(R.id.people_sub_vip_icon);
			TextView createdTimeLbl = (TextView) convertView.findViewById(R.id.createdAt);
			TextView postShareCount = (TextView) convertView.findViewById(R.id.sharedPostCount);
			TextView sharePostLink = (TextView) convertView.findViewById(R.id.shareALinkOrCommentTextView);
			commentCountView = (TextView) convertView.findViewById(R.id.replies);
			commentIcon = (ImageView) convertView.findViewById(R.id.replyIcon);
			commentLabelView = (TextView) convertView.findViewById(R.id.dotReply);		
			ImageView privateIcon = (ImageView) convertView.findViewById(R.id.privateMessageLock);

			countView = (TextView) convertView.findViewById(R.id.likesCount);
			countLabelView = (TextView) convertView.findViewById(R.id.dot);
			logoView = (ImageView) convertView.findViewById(R.id.starImageView);
			avatarView = (ImageView) convertView.findViewById(R.id.unStarImageView);
			ImageView showMapButton = (ImageView) convertView.findViewById(R.id.showMapButton);
			TextView eventLocation = (TextView) convertView.findViewById(R.id.userLocationText);
			TextView eventMonth = (TextView) convertView.findViewById(R.id.calendarMonthTextView);
			TextView eventDate = (TextView) convertView.findViewById(R.id.calendarDateTextView);
			TextView eventTime = (TextView) convertView.findViewById(R.id.calendarStartDateTimeTextView);
			TextView eventDuration = (TextView) convertView.findViewById(R.id.calendarEventDurationTextView);
			ImageView eventTimeIcon = (ImageView) convertView.findViewById(R.id.calendarEventDurationIcon);
			TextView eventSubTitle = (TextView) convertView.findViewById(R.id.calendarEventLocationTextView);
			ImageView eventSubTitleIcon = (ImageView) convertView.findViewById(R.id.locationCalIcon);
			TextView eventDescription = (TextView) convertView.findViewById(R.id.calendarMoreInfoTextView);
			
			final RelativeLayout showRsvpPrompt = (RelativeLayout) convertView.findViewById(R.id.rsvpContainer);
			// replyCountView and rsvpStatusView are the same RSVP status text view. The calendar
			// section and updateRsvpCounts both write its text.
			replyCountView = rsvpStatusView = (TextView) convertView.findViewById(R.id.showRSVPStatusTextView);
			
			LinearLayout peopleStatusLayout = (LinearLayout) convertView
					.findViewById(R.id.attendingPeoplelayout);
			// The three RSVP groups sit inside the people row; footerBar is the may-be group.
			attendingContainer = (RelativeLayout) peopleStatusLayout.findViewById(R.id.attendingcontainer);
			footerBar = (RelativeLayout) peopleStatusLayout.findViewById(R.id.maybecontainer);
			notAttendingContainer = (RelativeLayout) peopleStatusLayout.findViewById(R.id.notattendingcontainer);

			attendingCountView = (TextView) attendingContainer.findViewById(R.id.attendingCount);
			mayBeAttendingCountView = (TextView) footerBar.findViewById(R.id.maybeCount);
			notAttendingCountView = (TextView) notAttendingContainer.findViewById(R.id.notattendingCount);
			
			RelativeLayout calenderContainer = (RelativeLayout) convertView.findViewById(R.id.calenderContainer);
			pollPanel = (RelativeLayout) convertView.findViewById(R.id.questionsContainer);
			pollEndedView = (TextView) convertView.findViewById(R.id.expirePollDetails);
			gallery = (Gallery) convertView.findViewById(R.id.gallery);
			attachmentLayout = (LinearLayout) convertView.findViewById(R.id.fileAssetContainer);
			
			checkBoxContainer = (LinearLayout) convertView.findViewById(R.id.checkBoxesContainer);
			radioButtonContainer = (LinearLayout) convertView.findViewById(R.id.radioButtonContainer);
			ViewGroup galleryContainer = (ViewGroup) convertView.findViewById(R.id.paggingContainer);
			leftImage = (ImageView) convertView.findViewById(R.id.likes_count_icon_sel);
			likeIcon = (ImageView) convertView.findViewById(R.id.likes_count_icon);
			attachmentLayout = (LinearLayout) convertView.findViewById(R.id.fileAssetContainer);
			
			final RelativeLayout likeContainer = (RelativeLayout) convertView.findViewById(R.id.likeunlikecontainer);
			
			final RelativeLayout shareContainer = (RelativeLayout) convertView.findViewById(R.id.starunstarcontainer);
			
			final RelativeLayout commentContainer = (RelativeLayout) convertView.findViewById(R.id.replycontainer);
		
			final RelativeLayout deleteContainer = (RelativeLayout) convertView.findViewById(R.id.deletecontainer);
			final LinearLayout linkContainer = (LinearLayout) convertView.findViewById(R.id.linkContainer);
			
			likeSecondUserNameView = (LinkEnabledTextView) convertView.findViewById(R.id.likeFirstNameTextView);
			likeSecondNameView = (LinkEnabledTextView) convertView.findViewById(R.id.likeSecondNameTextView);
			bodyView = (LinkEnabledTextView) convertView.findViewById(R.id.likeSecondUserNameTextView);
			andTextView = (TextView) convertView.findViewById(R.id.andTextView);
			likeThisTextView = (TextView) convertView.findViewById(R.id.likeThisTextView);
			
			//Add or Hide Actions Buttons

			if(!message.getActions().contains("like") && !message.getActions().contains("unlike")){
				likeSecondUserNameView.setVisibility(View.GONE);
				likeSecondNameView.setVisibility(View.GONE);
				bodyView.setVisibility(View.GONE);
				andTextView.setVisibility(View.GONE);
				likeThisTextView.setVisibility(View.GONE);
				likeContainer.setVisibility(View.GONE);
			} else {
				likeSecondUserNameView.setVisibility(View.VISIBLE);
				likeSecondNameView.setVisibility(View.VISIBLE);
				bodyView.setVisibility(View.VISIBLE);
				andTextView.setVisibility(View.VISIBLE);
				likeThisTextView.setVisibility(View.VISIBLE);
				likeContainer.setVisibility(View.VISIBLE);
			}
			
			final TextView votedCount = (TextView) convertView.findViewById(R.id.voteCount);	
			
			View bottomTransparentView = convertView.findViewById(R.id.bottomTransparentView);
			if(bottomTransparentView!=null)
				bottomTransparentView.setVisibility(View.GONE);
			
			// Initialization End
			loadFields();
			final User user = message.getUser();
			items = message.getSubjects();
			final ArrayList<Link> links = message.getLinks();
			
			//***************************File Resources ***********************
			androidVersionText =  AppSettings.getApiVersion();
        	// Only the first three characters are kept. "4.12" becomes "4.1" and parses to 4.1,
        	// while "10.3" becomes "10." and parses to 10.0.
        	if(androidVersionText.length()>3)
        		androidVersionText=androidVersionText.substring(0, 3);
        	
    		androidVersion = Float.valueOf(androidVersionText);    		
    		// Below API 4.1 attachments come from getAssets. From 4.1 on, the fileResources list
    		// is used later and this stays null.
    		ArrayList<Attachment> messageAttachments = (androidVersion < Float.valueOf("4.1")) ? message.getAssets() : null;

			likeUsers = message.getLikers();        
			final ArrayList<GeoLocation> geoLocations = message.getGeoLocations();		
			
			 final RelativeLayout eogContainer = (RelativeLayout) convertView.findViewById(R.id.eogContainer);
			 eogContainer.setVisibility(View.GONE);
			 final HorizontalScrollView resourcesScrollView = (HorizontalScrollView) convertView.findViewById(R.id.resourcesContainer);
			 final HorizontalScrollView meetingScrollView = (HorizontalScrollView) convertView.findViewById(R.id.meetingContainer);
						
			 // The resource strip stays hidden unless a resource list is present, and it is
			 // rebuilt from scratch on each bind.
			 resourcesScrollView.setVisibility(View.GONE);
			 if (message.resources != null
					&& message.resources.size() > 0) {
				
				if(resourcesScrollView.getChildCount()>0)
					resourcesScrollView.removeAllViews();
				
				// One light grey row with 2 dp padding holds all resource cards. It is added to
				// the scroll view only if it received a card.
				final LinearLayout subRes2 = new LinearLayout(context);
				LinearLayout.LayoutParams params66 = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params66.rightMargin = 2;
				subRes2.setBackgroundColor(context.getResources().getColor(
						R.color.lighter_gray));
				subRes2.setPadding(TibbrUtils.dipToPixels(context.getResources(), 2), TibbrUtils.dipToPixels(
						context.getResources(), 2),
						TibbrUtils.dipToPixels(context.getResources(), 2), TibbrUtils.dipToPixels(
								context.getResources(), 2));
				subRes2.setLayoutParams(params66);
				// Every resource card gets the screen width (TibbrUtils.getScreenWidth), plus a 2 px
				// right margin.
				int length= message.resources.size();
				resourcesScrollView.setVisibility(View.VISIBLE);
				

				
				if(subRes2.getChildCount()>0)
					subRes2.removeAllViews();
				for (int m = 0; m < length; m++) {
					resourcesScrollView.setVisibility(View.VISIBLE);
					float width=TibbrUtils.getScreenWidth(context);
					View resVIew = LayoutInflater.from(context).inflate(
							R.layout.view_tibbr_resources, null);
			        RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams((int) width,RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.rightMargin = 2;
			        resVIew.setLayoutParams(params);						
					ImageView resourceImage = (ImageView) resVIew
							.findViewById(R.id.resourceImage);
					ImageView resTypeImage = (ImageView) resVIew
							.findViewById(R.id.resourceTypeImage);
					TextView resourceDescription = (TextView) resVIew
							.findViewById(R.id.resourceDescription);
					FlowLayout resourcesActionContainer = (FlowLayout) resVIew
							.findViewById(R.id.resourcesActionContainer);
					
					// Action buttons are built for every resource, but only og:file resources are
					// added as cards below.
					resourcesActionContainer.setVisibility(View.GONE);
					
					if (message.resources.get(m).actionLinks.size() > 0) {
						resourcesActionContainer.setVisibility(View.VISIBLE);
						
						if(resourcesActionContainer.getChildCount()>0)
							resourcesActionContainer.removeAllViews();
						
						for(int g=0; g<message.resources.get(m).actionLinks.size();g++){
							
							View buttonView = LayoutInflater.from(context).inflate(
									R.layout.view_button, null);
							Button btn = (Button)buttonView.findViewById(R.id.res);
							btn.setVisibility(View.VISIBLE);
							btn.setText("  "+message.resources.get(m).actionLinks.get(g).label+"  ");
							// Copies of the loop indexes, so the click listener reads the resource
							// and link it was built for.
							final int min=m, h=g;
							btn.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									// Links that need authorization and have a non-negative id open through
									// TibbrUtils.openWebView. All others go to an external ACTION_VIEW
									// intent.
									if(message.resources.get(min).actionLinks.get(h).authorize&& message.resources.get(min).actionLinks.get(h).id>=0){
										TibbrUtils.openWebView(TibbrUtils.buildFullUrl(message.resources.get(min).actionLinks.get(h).url), context);
									}			
									else
									{
										// Links that go to ACTION_VIEW take the full URL built by
										// TibbrUtils.buildFullUrl and leave the choice of app to
										// the system.
										Intent intent = new Intent(Intent.ACTION_VIEW);
										intent.setData(Uri.parse(TibbrUtils.buildFullUrl(message.resources.get(min).actionLinks.get(h).url)));
										context.startActivity(intent);
									}
								}
							});
							resourcesActionContainer.addView(buttonView);
						}
					}
					
					// Only og:file resources become cards. Each card shows the app icon, a type
					// icon from the file name (else the title, else a default), and the same
					// name-or-title text.
					if (message.resources.get(m).type.equalsIgnoreCase("og:file")) {
						if (message.resources.get(m).appIconUrl != null) {
							imageLoader.id(resourceImage)
								.image(TibbrUtils.buildFullUrl(TibbrUtils.extractUrlField(message.resources.get(m).appIconUrl, 1)));
						}	
						if (message.resources.get(m).fileName != null&& message.resources.get(m).fileName.trim().length() > 0)
							setFileIcon(resTypeImage, message.resources.get(m).fileName, message.resources.get(m).fileContentType);
						else if (message.resources.get(m).title != null
								&& message.resources.get(m).title.trim().length() > 0)
							setFileIcon(resTypeImage, message.resources.get(m).title, message.resources.get(m).fileContentType);
						else {
							 imageLoader.id(resTypeImage).id(R.drawable.ic_icon_unknown);
						}
						
						if (message.resources.get(m).fileName != null
								&& message.resources.get(m).fileName.trim()
										.length() > 0) {
							resourceDescription.setText(message.resources
									.get(m).fileName);
						} else if (message.resources.get(m).title != null
								&& message.resources.get(m).title.trim()
										.length() > 0) {
							resourceDescription
									.setText(message.resources.get(m).title);
						}
						subRes2.addView(resVIew);
					}
				
				}
				
				  // The strip is not focusable, so it does not take focus from the list row.
				  resourcesScrollView.setFocusable(false);
				  resourcesScrollView.setFocusableInTouchMode(false);
				  if(subRes2.getChildCount()>0)
					  resourcesScrollView.addView(subRes2);
				  
				  // On the reply screen, touching the strip turns off the gesture overlay so
				  // horizontal scrolling is not taken as a swipe. Returning false leaves the touch
				  // to the scroll view; nothing here turns the overlay back on.
				  resourcesScrollView.setOnTouchListener(new View.OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (context instanceof UIReplyScreen) {
								((UIReplyScreen) context).gestureOverlay.setEnabled(false);
							}
							return false;
						}
					});

			} else {
				resourcesScrollView.setVisibility(View.GONE);
			}
			 
			 // Meeting cards are rebuilt on each bind like the resource cards. Only resources
			 // whose type contains "meeting" get a card and a Join link.
			 if(meetingScrollView.getChildCount()>0)
				 meetingScrollView.removeAllViews();
			 
			 if (message.meetingResources!=null && message.meetingResources.size() > 0) {
			
					final LinearLayout subRes21 = new LinearLayout(context);
					LinearLayout.LayoutParams params63 = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					params63.rightMargin = 2;
					subRes21.setBackgroundColor(context.getResources().getColor(
							R.color.lighter_gray));
					subRes21.setPadding(TibbrUtils.dipToPixels(context.getResources(), 2), TibbrUtils.dipToPixels(
							context.getResources(), 2),
							TibbrUtils.dipToPixels(context.getResources(), 2), TibbrUtils.dipToPixels(
									context.getResources(), 2));
					subRes21.setLayoutParams(params63);
					int length= message.meetingResources.size();
					meetingScrollView.setVisibility(View.VISIBLE);
					subRes21.removeAllViews();
					
					for (int m = 0; m < length; m++) {
						meetingScrollView.setVisibility(View.VISIBLE);
						float width=TibbrUtils.getScreenWidth(context);
						meetingScrollView.setVisibility(View.VISIBLE);
						View resVIew = LayoutInflater.from(context).inflate(
								R.layout.view_tibbr_resources, null);
				        RelativeLayout.LayoutParams params2=new RelativeLayout.LayoutParams((int) width,RelativeLayout.LayoutParams.WRAP_CONTENT);
						params2.rightMargin = 2;
				        resVIew.setLayoutParams(params2);
						ImageView resTypeImage = (ImageView) resVIew
								.findViewById(R.id.resourceTypeImage);
						TextView resourcesActionView = (TextView) resVIew
								.findViewById(R.id.resourcesActionView);
						TextView joinMeetingTextView = (TextView) resVIew
								.findViewById(R.id.joinMeetingTextView);
						
						joinMeetingTextView.setVisibility(View.GONE);
						
						if (message.meetingResources.get(m).type.contains("meeting")) {
							joinMeetingTextView.setVisibility(View.VISIBLE);
							
							if (message.meetingResources.get(m).iconUrl != null) {
								imageLoader.id(resTypeImage)
								.image(TibbrUtils.extractUrlField(message.meetingResources.get(m).iconUrl, 3));
							}

							final int min=m;
							joinMeetingTextView.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									// The meeting id must be numeric; otherwise Integer.parseInt
									// throws when Join is tapped.
									int meetingId = Integer.parseInt(message.meetingResources.get(min).id);
									String meetingKey = message.meetingResources.get(min).key;
									Context meetingContext = context;
									TibbrUtils.openWebView(TibbrUtils.buildFullUrl(ApiUrls.getMeetingUrl(meetingId,
											meetingKey)), context);
								}
							});
							
							resourcesActionView.setText(message.meetingResources.get(m).description);
							subRes21.addView(resVIew);
						}
					}
					meetingScrollView.setFocusable(false);
					meetingScrollView.setFocusableInTouchMode(false);
					if(subRes21.getChildCount()>0)
							meetingScrollView.addView(subRes21);
					
					meetingScrollView.setOnTouchListener(new View.OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (context instanceof UIReplyScreen) {
								((UIReplyScreen) context).gestureOverlay.setEnabled(false);
							}
							return false;
						}
					});

				} else {
					meetingScrollView.setVisibility(View.GONE);
				}
			 
			// Shared link or comment action
			if (message.eogAction != null) {
				sharePostLink.setVisibility(View.VISIBLE);
				String eventType = message.eogAction.actionType;
				String appName = "";
				if(message.eogAction.eogResource!=null)
					appName = message.eogAction.eogResource.type;
				String linkName = null;
				try {
					// The resource type minus its first three characters names the link kind:
					// "og:link" gives "link" and "og:file" gives "file". A type shorter than three
					// characters throws, which is caught and leaves linkName null.
					linkName = appName.substring(3);
				} catch (Exception e) {
				}
				
				if(eventType.contains("share")){
					sharePostLink.setText(context.getResources().getString(R.string.share_a_link_text, linkName) + ".");
				}
				else if(eventType.contains("comment")){
					sharePostLink.setText(context.getResources().getString(R.string.comment_a_link_text, linkName) + ".");
				}
				
				eogContainer.setVisibility(View.VISIBLE);
				// The card container is cleared first, so a rebind shows only one card.
				eogContainer.removeAllViews();				
				View sharedPost = LayoutInflater.from(context).inflate(
						R.layout.view_eog_action_shared, null);
				ImageView eogImageView = (ImageView) sharedPost
						.findViewById(R.id.eogTypeImage);
				ImageView tibuserImage = (ImageView) sharedPost
						.findViewById(R.id.eogImage);
				
				// File resources get an icon from the file name plus the app icon. Other resources
				// that have a thumbnail show that thumbnail instead.
				if(message.eogAction.eogResource!=null && message.eogAction.eogResource.type!=null && message.eogAction.eogResource.type.contains("file")){
					setFileIcon(eogImageView, message.eogAction.eogResource.fileName, message.eogAction.eogResource.fileContentType);
				
					if (message.eogAction.eogResource.appIconUrl != null) {
						imageLoader.id(tibuserImage)
							.image(TibbrUtils.extractUrlField(message.eogAction.eogResource.appIconUrl, 1), true, true);
					}
				
				} else if(message.eogAction.eogResource!=null && message.eogAction.eogResource.fileThumbnailUrl !=null && message.eogAction.eogResource.fileThumbnailUrl.length()>0){

					imageLoader.id(eogImageView)
						.image(TibbrUtils.buildFullUrl(message.eogAction.eogResource.fileThumbnailUrl), true, true);
				}
				
				TextView eogTitle = (TextView) sharedPost
						.findViewById(R.id.eogTitle);
				eogTitle.setText(message.eogAction.title);
				
				TextView eogDescription = (TextView) sharedPost
						.findViewById(R.id.eogDescription);
				eogDescription.setText(message.eogAction.url);
				
				sharedPost.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public final void onClick(final View arg0) {
						
						if(message.eogAction.eogResource!=null)
							mimeType = message.eogAction.eogResource.type;
						
						// Links open in the web view with "&disposition=inline" appended to the
						// URL.
						if(mimeType!=null && mimeType.contains("og:link")){
							
							if(message.eogAction.url!=null){
								TibbrUtils.openWebView(message.eogAction.url + "&disposition=inline",context);
							} 
						}
						else if(mimeType!=null && mimeType.contains("og:file"))
						{
							if(message.eogAction.eogResource!=null ){
								// Files stored by tibbr itself (guid tibbr_native_files) use the
								// same mp3 player or preview/download dialog as attachments. Other
								// files open through ACTION_VIEW.
								if(message.eogAction.eogResource.guid!=null && message.eogAction.eogResource.guid.equalsIgnoreCase("tibbr_native_files"))
								{ 
									FileResource filesModel = message.eogAction.eogResource;
									bundleId = filesModel.url;
									downloadUrl = filesModel.fileContentType;
									fileName = filesModel.fileName;
									
									if((fileName.contains(".mp3")||downloadUrl.contains(".mp3")))
									{
									    Intent intent = new Intent(context, AudioPlayerActivity.class);
									    intent.putExtra("resourcesModel", filesModel);
									    context.startActivity(intent);
									} else {																
										final Dialog downloadDialog = new Dialog(context);
											downloadDialog
													.setTitle(context.getResources().getString(
															R.string.select_a_action_title));
											downloadDialog
													.setContentView(R.layout.dialog_box_preview_download_asset);
											Button previewBtn = (Button) downloadDialog
													.findViewById(R.id.preview);
											Button downloadBtn = (Button) downloadDialog
													.findViewById(R.id.download);

											downloadDialog.show();
											previewBtn
													.setOnClickListener(new View.OnClickListener() {
														@Override
														public final void onClick(View arg0) {
															downloadDialog.dismiss();
															fetchBundlesWithPermission(MessageBundleHelper.this);
														}
													});
							
											downloadBtn
													.setOnClickListener(new View.OnClickListener() {
														@Override
														public final void onClick(View arg0) {
															downloadDialog.dismiss();
															downloadBundleWithPermission(MessageBundleHelper.this);
														}
													});
									}
								
								} else {
									Intent intent = new Intent(Intent.ACTION_VIEW);
									// The resource URL is preferred, then fileDownloadUrl. With
									// neither, the intent is started without data.
									if(message.eogAction.eogResource.url!=null && message.eogAction.eogResource.url.trim().length()>0){
										
										intent.setData(Uri.parse(TibbrUtils.buildFullUrl(message.eogAction.eogResource.url)));
										
									} else if(message.eogAction.eogResource.fileDownloadUrl!=null && message.eogAction.eogResource.fileDownloadUrl.length()>0)
										intent.setData(Uri.parse(TibbrUtils.buildFullUrl(message.eogAction.eogResource.fileDownloadUrl)));
									else if(message.eogAction.eogResource.url!=null && message.eogAction.eogResource.url.length()>0)
										intent.setData(Uri.parse(TibbrUtils.buildFullUrl(message.eogAction.eogResource.url)));
									
									context.startActivity(intent);
								}
							}
						}
						else if(message.eogAction.eogResource!=null)
						{ 
							// Other resource kinds open every action link that has a label and a
							// positive id, one web view per link, in list order.
							if(message.eogAction.eogResource.actionLinks!=null && message.eogAction.eogResource.actionLinks.size()>0){
								for(int p=0; p<message.eogAction.eogResource.actionLinks.size();p++){
									if(message.eogAction.eogResource.actionLinks.get(p).label!=null && message.eogAction.eogResource.actionLinks.get(p).label.trim().length()>0 && message.eogAction.eogResource.actionLinks.get(p).id>0){
										TibbrUtils.openWebView(TibbrUtils.buildFullUrl(ApiUrls.getActionLinkUrl(message.eogAction.eogResource.actionLinks.get(p).id)),context);
									}
								}
							}															
						}
					}
				});
				eogContainer.addView(sharedPost);
			} else {
				eogContainer.setVisibility(View.GONE);
				sharePostLink.setVisibility(View.GONE);
			}
			
			//Embedded Json Screen
			if (message.embeddedMessageJson != null) {
				
	        	// The embedded post is parsed from JSON here, while the card's texts come from the
	        	// outer message's fields.
	        	final Message2 embeddedMessage = new Message2(message.embeddedMessageJson, context);
	        	//Embedded Json container
	        	final RelativeLayout sharePostContainer = (RelativeLayout) convertView.findViewById(R.id.sharePostsContainer);
	        	sharePostContainer.setVisibility(View.VISIBLE);
	        	
				// Clearing first keeps rebinding from stacking cards.
				if(sharePostContainer.getChildCount()>0)
					sharePostContainer.removeAllViews();
				
				View eogActionSharedPost = LayoutInflater.from(context).inflate(
				R.layout.view_sharepost_container, null);
				
				TextView sharedMessage = (TextView) eogActionSharedPost
				.findViewById(R.id.sharedMessage);
				
				sharedMessage.setText(message.bodyText);

				 TextView sharedPostedToPersonName = (TextView) eogActionSharedPost
				 .findViewById(R.id.sharedPersonName);
				 TextView sharePostedToTextView = (TextView) eogActionSharedPost
				 .findViewById(R.id.shareMorePostedToPersonName);
				
				sharedPostedToPersonName.setSingleLine();
		        sharedPostedToPersonName.setText(message.displayName);
		        
		        
		        // With several subjects, the card shows " . N more" for all but the first; for
		        // example, 3 subjects give " . 2 more". A tap lists them all.
		        if(message.embeddedSubjects != null && message.embeddedSubjects.size() > 1){
		        	sharePostedToTextView.setVisibility(View.VISIBLE);
		        	sharePostedToTextView.setText(" . " + (message.embeddedSubjects.size()-1) + " " + context.getResources().getString(R.string.more_small_text));
								
		        	sharePostedToTextView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							
							Intent intent = new Intent(context, UIShowCustomList.class);
							intent.putExtra("subjectPeopleList", message.embeddedSubjects);
							context.startActivity(intent);
						}
					});
				} else {
					sharePostedToTextView.setVisibility(View.GONE);
				}
				
				sharedPostedToPersonName.setOnClickListener(authorClickListener);
			
				
				ImageView shareProfileImage = (ImageView) eogActionSharedPost
				.findViewById(R.id.sharedPersonProfileImage);	
				
						
				String image = TibbrUtils.extractUrlField(message.profileImageUrl, 1);
				// Replacing "_small" with "_original" asks for the full-size profile image. URLs
				// without "_small" are unchanged.
				image = image.replace("_small", "_original");
				imageLoader.id(shareProfileImage).image(image, false, false, 0, R.drawable.ic_missing_people_image_medium);
						
				
				shareProfileImage.setOnClickListener(authorClickListener);
				
				TextView messageDateTime = (TextView) eogActionSharedPost
				.findViewById(R.id.sharedTimeText);
				
				messageDateTime.setText(dateFormatter.formatRelativeDateTime(message.createdAtText));
				
				TextView sharePostedToTextView1 = (TextView) eogActionSharedPost
				.findViewById(R.id.sharelikeCountView);
				
				sharePostedToTextView1.setText(" . " + message.likesText);
				TextView sharePostedToPerson = (TextView) eogActionSharedPost
				.findViewById(R.id.sharePostedToPersonName);
				
				sharePostedToPerson.setSingleLine();
				sharePostedToPerson.setText(message.embeddedUserName);
				sharePostedToPerson.setOnClickListener(onDeleteClick);
				
				TextView sharereplyCountView = (TextView) eogActionSharedPost
				.findViewById(R.id.sharereplyCountView);
				
				sharereplyCountView.setText(" . " + message.repliesText);
				
				TextView eogViewFullPost = (TextView) eogActionSharedPost
				.findViewById(R.id.shareViewFullPost);
				
				sharePostContainer.addView(eogActionSharedPost, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				
				 //View Full Post Click Listener
			    eogViewFullPost.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public final void onClick(final View arg0) {
						if(embeddedMessage!=null){
							
							// The cache is cleared and then holds only the embedded message, which
							// UIReplyScreen receives by id.
							cache.clear();
							cache.put(embeddedMessage.id, embeddedMessage);
							
							Intent intent = new Intent(context,UIReplyScreen.class);					
							Bundle bundle = new Bundle();
							
							bundle.putInt("position", 1);
							bundle.putInt("messageId", embeddedMessage.id);
							bundle.putBoolean("isReplyClick", false);
							bundle.putString("screen","SHAREPOSTSCONTAINER");
							intent.putExtras(bundle);
							((Activity) context).startActivityForResult(intent, 11);
							
							HashMap eventParams = new HashMap<>();
							Context eventContext = context;
	    					eventParams.put("parent_id",
	    							String.valueOf(AppSettings.getLoggedInUserId()));
						}
					}
				});
			}
		
			//Embedded Community
			if (message.communityPreviewJson != null) {
	        	
	        	//Embedded Json container
	        	final RelativeLayout sharePostContainer = (RelativeLayout) convertView.findViewById(R.id.sharePostsContainer);
	        	sharePostContainer.setVisibility(View.VISIBLE);
	        	// When an embedded post was added above, the container is not cleared, so the
	        	// community card is appended after it.
	        	if (message.embeddedMessageJson == null && sharePostContainer.getChildCount() > 0)
	        		sharePostContainer.removeAllViews();

				View eogActionSharedPost = LayoutInflater.from(context).inflate(
				R.layout.view_sharepost_container, null);
				
				TextView sharedMessage = (TextView) eogActionSharedPost
				.findViewById(R.id.sharedMessage);
				
				sharedMessage.setText(message.bodyText);

				 TextView sharedPostedToPersonName = (TextView) eogActionSharedPost
				 .findViewById(R.id.sharedPersonName);				
				
				sharedPostedToPersonName.setSingleLine();
		        sharedPostedToPersonName.setText(message.displayName);
		        
		        TextView toText = (TextView) eogActionSharedPost
		        		.findViewById(R.id.sharePostedToTextView);
		        toText.setVisibility(View.GONE);
				
				TextView sharePostedToPerson = (TextView) eogActionSharedPost
				.findViewById(R.id.sharePostedToPersonName);	
				sharePostedToPerson.setVisibility(View.GONE);
				
				ImageView shareProfileImage = (ImageView) eogActionSharedPost
				.findViewById(R.id.sharedPersonProfileImage);					
				
				String image = TibbrUtils.extractUrlField(message.profileImageUrl, 1);
				image = image.replace("_small", "_original");
				imageLoader.id(shareProfileImage).image(image, false, false, 0, R.drawable.ic_missing_people_image_medium);
						
				
				TextView messageDateTime = (TextView) eogActionSharedPost
				.findViewById(R.id.sharedTimeText);
				
				messageDateTime.setText(dateFormatter.formatRelativeDateTime(message.createdAtText));
				
				TextView sharePostedToTextView1 = (TextView) eogActionSharedPost
				.findViewById(R.id.sharelikeCountView);
				
				sharePostedToTextView1.setText(" . " + message.likesText);
				sharePostedToPerson = (TextView) eogActionSharedPost
				.findViewById(R.id.sharePostedToPersonName);				
				
				sharePostedToPerson.setSingleLine();
				sharePostedToPerson.setText(message.embeddedUserName);
				
				TextView sharereplyCountView = (TextView) eogActionSharedPost
				.findViewById(R.id.sharereplyCountView);
				
				sharereplyCountView.setText(" . " + message.repliesText);
				
				TextView eogViewFullPost = (TextView) eogActionSharedPost
				.findViewById(R.id.shareViewFullPost);
				
				sharePostContainer.addView(eogActionSharedPost, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				
				
				 //View Full Post Click Listener
			    eogViewFullPost.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public final void onClick(final View arg0) {
								
					   	// The dialog is shown with an empty community name and the message's
					   	// communityUrl.
					   	showCommunityRedirectDialog(MessageBundleHelper.this, "", message.communityUrl);
					}
				 });
			}
			
			
			footnoteView.clearFocus();
			footnoteView.setFocusable(true);
			
			
			//URL LINKS
			
				// Mentions
				if (AppSettings.isMentions()) {	
					
					String text;
					// When content and rich content match (ignoring case and outer spaces), the
					// plain content is used. For bodies holding URLs, "&nbsp;" and "&nbsp" become
					// spaces and each <br> is padded with spaces. Otherwise the rich content is
					// used, with a space put before each user mention.
					if (message.getContent().trim().equalsIgnoreCase(
							message.getRichContent().trim().toLowerCase())) {
						
						if (message.getContent().contains("http://")|| message.getContent().contains("https://")) {
							text = message.getContent().replaceAll("&nbsp;?"," ");
							text = text.replaceAll("<br>", "  <br>  ");
						} else {
							text = message.getContent();
							
							if(text.contains("<br>"))
								text = message.getContent().replaceAll("<br>", "  <br>  ");
						}
						
					}  else { 
						text = message.getRichContent();
						
						if(text.contains("@[User:"))
							text = text.replace("@[User:", " @[User:");						
					}
					
					text = TibbrUtils.stripHtmlParagraphs(text);	
					
					// Measured before any link markup is added. The copy action compares it with
					// 1500.
					messageLength = text.length();
		            
					// A hashtag is # plus word characters, at the start of the text or after a
					// whitespace character. The whitespace is part of the match, so "see #news"
					// links " #news", including the space, to the app's messages URL.
					Pattern pattern = Pattern.compile("^#\\w+|\\s#\\w+");			
				    Matcher matcher = pattern.matcher(text); 
				    
				    StringBuffer sb = new StringBuffer();			   
				    while (matcher.find()) {
				    	matcher.appendReplacement(sb, "<a href='com.tibco.tibbr.android://tibbr/messages/" + matcher.group() + "'>" + matcher.group() + "</a>");
				    }
				    
				    matcher.appendTail(sb);
				    
					Pattern p = Pattern.compile("((?i)\\b((((http|https|HTTPS?|ftp|file):\\/\\/)|www[.])|WWW[.])[-a-zA-Z0-9+&@#\\/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#\\/%=~_|])");
					Matcher m = p.matcher(sb.toString());

					StringBuffer sb1 = new StringBuffer();			   
					while (m.find()) {
						m.appendReplacement(sb1, "<a href='com.tibco.tibbr.android://tibbr/url/" + m.group() + "'>" + m.group() + "</a>");
					}
					
					m.appendTail(sb1);
					
					final StringBuffer sb2 = new StringBuffer();
					// Mention tokens have the form @[Type:id|name]. User, Subject, Message and
					// Group become app links; for example, @[User:42|Ann] becomes a link to
					// .../tibbr/User/42/Ann with the text " Ann ". Any other type becomes bold
					// text.
					Pattern p1 = Pattern.compile("@\\[(.*?):(\\d+)\\|(.*?)\\]");
				    Matcher m1 = p1.matcher(sb1.toString());
	            	while (m1.find()) {
				    	if(m1.group(1).equalsIgnoreCase("User")||m1.group(1).equalsIgnoreCase("Subject")||m1.group(1).equalsIgnoreCase("Message")||m1.group(1).equalsIgnoreCase("Group")){
				    		// quoteReplacement keeps a $ or \ in the name from being read as a
				    		// group reference.
				    		m1.appendReplacement(sb2, Matcher.quoteReplacement("<a href='com.tibco.tibbr.android://tibbr/"+m1.group(1) + "/" + m1.group(2) + "/" + m1.group(3) +"'> " + m1.group(3) +" </a>"));
				    	} else {
				    		 m1.appendReplacement(sb2, Matcher.quoteReplacement("<b>" + m1.group(3) + "</b>"));
				    	}
				    }
				    
	              	m1.appendTail(sb2);
	              	
	              	try{
	              		
	              		// Long bodies are cut to 1500 characters, markup included, then back to
	              		// the last space. For example, a 1900-character string with its last space
	              		// at index 1496 keeps 1496 characters. With no space, the 1500 characters
	              		// are kept.
	              		if(sb2.toString().length()>1500)
	              		{
	              			String shortString = sb2.toString().substring(0,1500);
	              			shortString= shortString.lastIndexOf(" ") < 0 ? shortString : shortString.substring(0,shortString.lastIndexOf(" "));
						    	              		    
		             		// Query messages show their title and " -- " before the body.
		             		if (message.getMessageType().equalsIgnoreCase("query")) {	
		     		    		footnoteView
		     					.setText(TextUtils.concat(message.getQuery().getTitle()
		     					+ " -- ",
		     							Html.fromHtml(
		     									shortString, null,
		     									new ListItemTagHandler())));
		     					
		     				} else {
		     					footnoteView
		     					.setText((Html.fromHtml(shortString, null,
		     							new ListItemTagHandler())));
		     				}
							// LinkMovementMethod makes the links tappable and makes the TextView
							// keep its text as a Spannable. removeLinkUnderlines relies on that
							// when it casts getText.
							footnoteView.setMovementMethod(LinkMovementMethod.getInstance());
							// The "(continue)" link opens the message detail for this id.
							footnoteView.append(Html.fromHtml("<a href='com.tibco.tibbr.android://tibbr/messageDetail/" + message.getId() + "/true'> (" + context.getResources().getString(R.string.continue_text) + ")</a>",null,new ListItemTagHandler()));
							removeLinkUnderlines(footnoteView);
						
	              		} else {
	              			
	              			if (message.getMessageType().equalsIgnoreCase("query")) {	
		     					footnoteView
		     					.setText(TextUtils.concat(message.getQuery().getTitle()
		     					+ " -- ",
		     							Html.fromHtml(
		     									sb2.toString(), null,
		     									new ListItemTagHandler())));
		     					
		     				} else {
		     					footnoteView
		     					.setText((Html.fromHtml(sb2.toString(), null,
		     							new ListItemTagHandler())));
		     				}
							footnoteView.setMovementMethod(LinkMovementMethod.getInstance());
							removeLinkUnderlines(footnoteView);
						}	
	              		 	              		
	              	}catch(Exception e){
	              		 // Any failure while building the HTML falls back to the raw content
	              		 // without links.
	              		 footnoteView.setText(message.getContent());
	              	}

				} else {
					String text;
					// Without mentions, only URLs are linked; hashtags and mention tokens stay as
					// typed.
					if (message.getContent().contains("http://")|| message.getContent().contains("https://")) {
						text = message.getContent().replaceAll("&nbsp;?"," ");
						text = text.replaceAll("<br>", "  <br>  ");
					}else{
						text = message.getContent();
						if(text.contains("<br>"))
							text = message.getContent().replaceAll("<br>", "  <br>  ");
					}	
					
					messageLength = text.length();
					
					Pattern p = Pattern.compile("((?i)\\b((((http|https|HTTPS?|ftp|file):\\/\\/)|www[.])|WWW[.])[-a-zA-Z0-9+&@#\\/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#\\/%=~_|])");
					Matcher m = p.matcher(text);

					StringBuffer sb = new StringBuffer();			   
					while (m.find()) {
						m.appendReplacement(sb, "<a href='com.tibco.tibbr.android://tibbr/url/" + m.group() + "'>" + m.group() + "</a>");
					}
					
					m.appendTail(sb);
					
					try{
	              		
	              		// Same 1500-character cut as the mention path, ending at the last space.
	              		if(sb.toString().length()>1500)
	              		{
	              			String shortString = sb.toString().substring(0,1500);
	              			shortString= shortString.lastIndexOf(" ") < 0 ? shortString : shortString.substring(0,shortString.lastIndexOf(" "));
						    	              		    
	              			footnoteView.setText(Html
								.fromHtml((shortString), null,
										new ListItemTagHandler()));
							footnoteView.setMovementMethod(LinkMovementMethod.getInstance());
							footnoteView.append(Html.fromHtml("<a href='com.tibco.tibbr.android://tibbr/messageDetail/" + message.getId() + "/true'> (" + context.getResources().getString(R.string.continue_text) + ")</a>",null,new ListItemTagHandler()));
							removeLinkUnderlines(footnoteView);
						
	              		} else {
	              			if (footnoteView != null) {
								footnoteView.setText(Html
										.fromHtml((sb.toString()), null,
												new ListItemTagHandler()));
								footnoteView
										.setMovementMethod(LinkMovementMethod
												.getInstance());
								removeLinkUnderlines(footnoteView);
								
							}
	              		 	              		
	              		}
	              	}catch(Exception e){
	              		 // Falls back to the raw content.
	              		 footnoteView.setText(message.getContent());
	              	}
				}

			// long press listener			
			actionCallback = new ActionMode.Callback() {
					@Override
					public boolean onCreateActionMode(ActionMode mode,
							Menu menu) {
						MenuInflater inflater = mode.getMenuInflater();
						mode.setTitle(context.getResources().getString(
								R.string.text_selection_title));
						inflater.inflate(R.menu.activity_main, menu);
						return true;
					}

					@Override
					public void onDestroyActionMode(ActionMode mode) {

					}

					@Override
					public boolean onPrepareActionMode(ActionMode mode,
							Menu menu) {
						// Returning false tells the framework the menu was not changed.
						return false;
					}

					@Override
					public boolean onActionItemClicked(ActionMode mode,
							MenuItem item) {
						switch (item.getItemId()) {
						case R.id.menu_copy:
							android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context
									.getSystemService(Context.CLIPBOARD_SERVICE);
							String copiedText = footnoteView
									.getText().toString();
							
							// The suffix is removed only for bodies over 1500 characters, which
							// are the ones that got the "(continue)" link. The cut starts at its
							// last occurrence.
							if(copiedText.contains("("+context.getResources().getString(R.string.continue_text)+")")
								 && messageLength>1500){
							int index = copiedText.lastIndexOf("("+context.getResources().getString(R.string.continue_text)+")");
									 	 	if(index!=-1){
									 	 		copiedText=copiedText.substring(0, index);
								 	 		}
										 }
							// Copies plain text through the framework clipboard, then closes the
							// menu.
							clipboard.setText(copiedText);
							mode.finish();
							return true;
						default:
							return false;
						}
					}
					
				};
				footnoteView
						.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(
									final View paramView) {
								footnoteView = (TextView) paramView;
								((Activity) context).startActionMode(actionCallback);
								// Returning false leaves the long click unconsumed, so other
								// handling of the press still runs.
								return false;
							}
						});

			
			// isVisible holds the author's deleted flag. A deleted author's name is set as plain
			// text, and other authors' names as a link.
			if (!isVisible) {
				messageAuthorName.setLinkText(description);
				
			} else {
				messageAuthorName.setText(description);
			}
			
			messageAuthorName.setOnClickListener(new View.OnClickListener() {				
				@Override
				public final void onClick(final View v) {					
					// Only the id, login and names are copied into the User passed to the wall
					// screen.
					User userModel = new User();
					userModel.id = user.id;
					userModel.login = user.login;
					userModel.firstName = user.firstName;			
					userModel.lastName = user.lastName;
					Intent intent = new Intent(context, UIUserWallScreenPager.class);
					intent.putExtra("userModel", userModel);				
					context.startActivity(intent);
				}
			});
			 
			// Action icon and lock by message scope
			if (message.isPrivate()) {
				// The options icon follows the scope, tested in order: private, then event, then
				// public. Only private messages show the lock.
				optionsImg
						.setImageResource(R.drawable.ic_more_action_private);
				privateIcon.setVisibility(View.VISIBLE);
			} else {
				if (message.getCalendar() != null) {
					optionsImg
							.setImageResource(R.drawable.ic_more_action_event);
					privateIcon.setVisibility(View.GONE);
				} else {
					optionsImg
							.setImageResource(R.drawable.ic_more_action_public);
					privateIcon.setVisibility(View.GONE);
				}				
			}
			
			try {
				// appUtils.getSecondBitmap() is shown until the image loader sets the author's
				// image. Failures are only printed.
				profileImage.setImageBitmap(appUtils.getSecondBitmap());  
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			
			com.androidquery.callback.ImageOptions options = new com.androidquery.callback.ImageOptions();
	    	options.round = 0;  	
	    	// round = 0 asks AQuery for an image with square corners.
	    	imageLoader.id(profileImage).image(TibbrUtils.extractUrlField(category, 3), options);
			
			profileImage.setOnClickListener(new View.OnClickListener() {				
				@Override
				public final void onClick(final View v) {					
					User userModel = new User();
					userModel.id = user.id;
					userModel.login = user.login;
					userModel.firstName = user.firstName;			
					userModel.lastName = user.lastName;
					Intent intent = new Intent(context, UIUserWallScreenPager.class);
					intent.putExtra("userModel", userModel);				
					context.startActivity(intent);
				}
			});
			
			// Date
			if (createdTimeLbl != null)
				createdTimeLbl.setText(dateFormatter.formatRelativeDateTime(message.getCreatedAt()));
			
			// Count for shared posts
			if(message.embeddingCount != -1 && message.embeddingCount != 0){
				// The share count shows for any value other than -1 and 0: 1 gives "1 share" and 5
				// gives "5 shares". Otherwise the view is INVISIBLE and keeps its space.
				postShareCount.setVisibility(View.VISIBLE);
				
				if(message.embeddingCount == 1) {
					postShareCount.setText(message.embeddingCount  + " " + context.getResources().getString(R.string.share_text));
				} else {
					postShareCount.setText(message.embeddingCount  + " " + context.getResources().getString(R.string.shares_text));
				}
					
			} else {
				postShareCount.setVisibility(View.INVISIBLE);
			}
    		 
    		// The VIP badge appears when the author's actions offer remove_vip.
    		if(user.getActions()!=null && user.getActions().contains("remove_vip")){
    			vipIcon.setVisibility(View.VISIBLE);
    		} else {
    			vipIcon.setVisibility(View.GONE);
    		}
    		
			
			// Reply count
			updateCommentCount();
			
			if(message.getActions()!=null){
				// A message offering "unstar" is starred, so the starred image shows; otherwise
				// the other image shows. A null actions list leaves both as they were.
				if (message.getActions().contains("unstar")) {
					logoView.setVisibility(View.GONE);
					avatarView.setVisibility(View.VISIBLE);
				} else {
					logoView.setVisibility(View.VISIBLE);
					avatarView.setVisibility(View.GONE);
				}
			}
			
			shareContainer.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {					
					// toggleStar chooses star or unstar from the message's actions.
					toggleStar(MessageBundleHelper.this, false);
				}
			});
			
	    	if(message.getActions().contains("delete")){
    			deleteContainer.setVisibility(View.VISIBLE);
    		}else{
    			deleteContainer.setVisibility(View.GONE);
    		}
    		
    		// The star control shows when either star or unstar is offered.
    		if(message.getActions().contains("star") || message.getActions().contains("unstar")){
    			shareContainer.setVisibility(View.VISIBLE);
    		}else{
    			shareContainer.setVisibility(View.GONE);
    		}
    		
    		// The answer-detail check runs after the delete-action check, so an answer detail screen
    		// never shows delete, whatever the actions list says.
    		if(context instanceof UIReplyScreen){
    			if(((UIReplyScreen)context).isAnswerDetailScreen()){
    				deleteContainer.setVisibility(View.GONE);
    			}
    		}
    		
			if (votedCount != null) {
				// getAnswer() must be non-null whenever the row layout has a vote count view.
				votedCount.setText("" + message.getAnswer().getVotesCount());
			}
			
			deleteContainer.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					AlertDialog.Builder alert_box = new AlertDialog.Builder(context);
					alert_box.setTitle(context.getResources().getString(R.string.are_you_sure_to_delete_message));
					alert_box.setNeutralButton(context.getResources().getString(R.string.ok_button),
							new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(final DialogInterface dialog,final int which) {
									// OK sends the delete; Cancel only dismisses the dialog.
									deleteMessage(MessageBundleHelper.this, false);
								}
							});

					alert_box.setNegativeButton(context.getResources().getString(
							R.string.cancel_text_capital_button),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										final DialogInterface dialog,
										final int which) {
									dialog.dismiss();
								}
							});

					alert_box.show();
				 

				}
				
			});
			
			// click listeners for comment
			commentContainer.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// On the two detail screens, touching the reply area opens the reply box when
					// it is hidden and marks it pending. Returning false lets the touch continue.
					if (context instanceof UIReplyScreen) {
						if(((UIReplyScreen) context).listRowPostBar.getVisibility() == View.GONE)
						{
							((UIReplyScreen) context).pendingReplyOpen = true;
							((UIReplyScreen) context).showReplyBox(false);
						}
					} else if (context instanceof UIQueryMessageDetailScreen) {
						if(((UIQueryMessageDetailScreen) context).questionFragment.postBar.getVisibility() == View.GONE)
						{
							((UIQueryMessageDetailScreen) context).questionFragment.openReplyOnLoad = true;
							((UIQueryMessageDetailScreen) context).questionFragment.showReplyBar(false);
						}
					}

					return false;
				}

			});
			

			// click listeners for like or unlike
			if (likeUsers.size() > 0) {
				
				// Below API 4.1 the count is the number of likers held; from 4.1 on it is the
				// server's likesCount.
				int likesCount = (androidVersion < Float.valueOf("4.1")) ? likeUsers.size() : message.likesCount;
								
				countView.setVisibility(View.VISIBLE);					
				countLabelView.setVisibility(View.VISIBLE);					
				
				// The number is shown only when more than one liker is held. With one liker the
				// text is empty.
				if (likeUsers.size() > 1) {
					countView.setText(String.valueOf(likesCount));
				} else {
					countView.setText("");
				}
			}

			else {
				countLabelView.setVisibility(View.GONE);
				countView.setVisibility(View.GONE);
			}

			// An "unlike" action marks the message as liked by the current user.
			if (message.getActions().contains(currentUserId)) {
				likeIcon.setVisibility(View.VISIBLE);
				leftImage.setVisibility(View.GONE);
			} else {
				likeIcon.setVisibility(View.GONE);
				leftImage.setVisibility(View.VISIBLE);
			}
			
			//Refresh Like Bundle Views
	        if(androidVersion < Float.valueOf("4.1")) {
	        	// Below 4.1 the likers sentence is built from the likers list; from 4.1 on, from
	        	// likesCount.
	        	refreshBundleViews();
	        } else {
	        	refreshLikeViews();
	        }
	        
		    likeContainer.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// toggleLike chooses like or unlike from the message's actions.
					toggleLike(false);
				}
			});
	    
		    
			// Link previews are rebuilt on each bind.
			if (linkContainer.getChildCount() > 0)
				linkContainer.removeAllViews();
			for (final Link link : links) {
				
				linkContainer.setVisibility(View.VISIBLE);

				View linkView = LayoutInflater.from(context).inflate(
						R.layout.view_asset_link_container, null);
				ImageView ivLinkIcon = (ImageView) linkView
						.findViewById(R.id.linkIcon);
				ImageView ivLinkIconPlay = (ImageView) linkView
						.findViewById(R.id.linkIconPlay);
				TextView tvLinkTitle = (TextView) linkView
						.findViewById(R.id.linkTitle);
				TextView tvLinkUrl = (TextView) linkView
						.findViewById(R.id.tv_link);
				TextView tvLinkDesc = (TextView) linkView
						.findViewById(R.id.linkDescription);
				tvLinkTitle.setVisibility(View.VISIBLE);
				tvLinkUrl.setVisibility(View.VISIBLE);
				final String url = link.getUrl();
				tvLinkUrl.setText(link.getUrl());
				tvLinkUrl.setBackgroundColor(Color.TRANSPARENT);
				tvLinkTitle.setText(link.getTitle());

				// Vimeo and YouTube links get a play overlay, a description and a preview image.
				if (url.contains("vimeo") || url.contains("youtube")) {

					ivLinkIcon.setVisibility(View.VISIBLE);
					ivLinkIconPlay.setVisibility(View.VISIBLE);
					tvLinkDesc.setVisibility(View.VISIBLE);

					tvLinkDesc.setText(link.getDescription());

					if (url.contains("vimeo")) {

						try {
							String vimeoIcon = url.substring(
									url.lastIndexOf("/"), url.length());
							String videoUrl = AppSettings.getUrlScheme()
									+ "vimeo.com/api/v2/video" + vimeoIcon
									+ ".json";

							ivLinkIcon.setVisibility(View.VISIBLE);
							try {
								// appUtils.getFirstBitmap() is shown first. Out-of-memory and
								// other failures are only printed.
								ivLinkIcon.setImageBitmap(appUtils.getFirstBitmap());
							} catch (OutOfMemoryError e) {
								e.printStackTrace();
							} catch (Exception e) {
								e.printStackTrace();
							}
				
							if (vimeoIcon != null) {
								new ImageLoadTask(context).execute(videoUrl,
										ivLinkIcon);
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
						
					} else if(url.contains("youtube")) {
						
						try {
							// recycle ties the loader to this row view. The cached missing-video
							// drawable is used until the preview image loads, and again if it
							// fails.
							com.androidquery.AQuery videoLoader = imageLoader.recycle(convertView);							
							Bitmap defaultBitmap = videoLoader.getCachedImage(R.drawable.ic_missing_video);
							videoLoader.id(ivLinkIcon).image(link.previewImage, false, true, 0, R.drawable.ic_missing_video, defaultBitmap, 0);
						} catch (Exception e) { }
						
						
						try {
							if(url.contains("v=")){
								String videoId = url.split("v=")[1];
								int ampIndex = videoId.indexOf("&");
								if(ampIndex!=-1){
									videoId.substring(0, ampIndex);
								}

								ivLinkIcon.setVisibility(View.VISIBLE);
								try{
									ivLinkIcon.setImageBitmap(appUtils.getFirstBitmap());
								}catch (OutOfMemoryError e) {
									e.printStackTrace();
								} catch (Exception e) {
									e.printStackTrace();
								}								
							} 														
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					tvLinkUrl.setLinkTextColor(context.getResources().getColor(R.color.link_blue_color));
					tvLinkUrl.setBackgroundResource(R.drawable.selector_background_asset);
					tvLinkUrl.setText(TibbrUtils.extractHost(url));

					// All three views open UIOpenWebLink with the link's title and URL, without an
					// animation.
					tvLinkUrl.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public final void onClick(final View v) {
							// show browser
							Intent openWebLinkScreen = new Intent(context,
									UIOpenWebLink.class);	
							openWebLinkScreen.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							openWebLinkScreen.putExtra("title", link.title);
							openWebLinkScreen.putExtra("url", link.url);
							context.startActivity(openWebLinkScreen);
						}
					});
					
					ivLinkIcon.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public final void onClick(View v) {
							// show browser
							Intent openWebLinkScreen = new Intent(context,
									UIOpenWebLink.class);
							openWebLinkScreen.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							openWebLinkScreen.putExtra("title", link.title);
							openWebLinkScreen.putExtra("url", link.url);
							context.startActivity(openWebLinkScreen);
						}
					});
					tvLinkTitle.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public final void onClick(View v) {
							// show browser
							Intent openWebLinkScreen = new Intent(context,
									UIOpenWebLink.class);
							openWebLinkScreen.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							openWebLinkScreen.putExtra("title", link.title);
							openWebLinkScreen.putExtra("url", link.url);
							context.startActivity(openWebLinkScreen);
						}
					});
					
					tvLinkUrl.setFocusable(false);
					tvLinkUrl.setFocusableInTouchMode(false);

				} else {

					ivLinkIconPlay.setVisibility(View.GONE);
					ivLinkIcon.setVisibility(View.GONE);
					tvLinkDesc.setVisibility(View.VISIBLE);

					tvLinkDesc.setText(link.getDescription());
					tvLinkUrl.setTextColor(context.getResources().getColor(R.color.link_blue_color));
					tvLinkUrl.setBackgroundResource(R.drawable.selector_background_asset);
					tvLinkUrl.setFocusable(false);
					tvLinkUrl.setFocusableInTouchMode(false);
					
					// Links to messages, subjects, users or groups on the tibbr domain open the
					// matching screen through openLink. Other links open in UIOpenWebLink.
					if (link.getUrl().trim().contains(AppSettings.getDomainName()+"/tibbr/#!/messages/")||link.getUrl().trim().contains(AppSettings.getDomainName()+"/m/#/message-id/")||link.getUrl().contains(AppSettings.getDomainName()+"/tibbr/#!/subjects/")||link.getUrl().contains(AppSettings.getDomainName()+"/m/#/subjects/")||link.getUrl().contains(AppSettings.getDomainName()+"/m/#/users/")||link.getUrl().contains(AppSettings.getDomainName()+"/tibbr/#!/users/")||link.getUrl().contains(AppSettings.getDomainName()+"/m/#/groups/")||link.getUrl().contains(AppSettings.getDomainName()+"/tibbr/#!/groups/")) {
		
						tvLinkUrl.setText(TibbrUtils.extractHost(url));
						tvLinkUrl.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								openLink(MessageBundleHelper.this, link);

							}
						});

						tvLinkTitle.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								openLink(MessageBundleHelper.this, link);
							}
						});
					} else {
						tvLinkUrl.setLinkTextColor(context.getResources().getColor(R.color.link_blue_color));					
						tvLinkUrl.setText(TibbrUtils.extractHost(url));
	
						tvLinkUrl.setOnClickListener(new View.OnClickListener() {
	
							@Override
							public final void onClick(final View v) {
								Intent openWebLinkScreen = new Intent(context,
										UIOpenWebLink.class);
								openWebLinkScreen.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
								openWebLinkScreen.putExtra("title", link.title);
								openWebLinkScreen.putExtra("url", link.url);
	
								context.startActivity(openWebLinkScreen);
							}
						});
						
						tvLinkTitle.setOnClickListener(new View.OnClickListener() {							
							@Override
							public void onClick(View v) {
								// show browser
								Intent openWebLinkScreen = new Intent(context,
										UIOpenWebLink.class);
								openWebLinkScreen.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
								openWebLinkScreen.putExtra("title", link.title);
								openWebLinkScreen.putExtra("url", link.url);
								context.startActivity(openWebLinkScreen);
							}
						});
					}
				}
				linkContainer.addView(linkView);
			}
			
			// location click listeners
			if (geoLocations != null) {
				for (int k = 0; k < geoLocations.size(); k++) {
					GeoLocation geoLocation = geoLocations.get(k);
					// A location at exactly (0, 0) counts as missing and turns the map off. Other
					// locations show their place name, and the last one wins.
					if ((geoLocation.getLatitude() == 0.0 && geoLocation.getLongitude() == 0.0)
							|| (geoLocation.getLatitude() == 0.0 && geoLocation
									.getLongitude() == 0.0)) {
						enabled = false;
					} else {
						eventLocation.setVisibility(View.VISIBLE);
						eventLocation.setText(geoLocation.getPlace());
					}
				}

				// The map button and a tappable place appear only when there is a location and
				// enabled is still true. A tap reverse-geocodes the coordinates that loadFields
				// took from the last location.
				if (geoLocations.size() > 0 && enabled) {
					showMapButton.setVisibility(View.VISIBLE);
					eventLocation.setOnClickListener(new View.OnClickListener() {	
						@Override
						public final void onClick(final View v) {
							reverseGeocode(MessageBundleHelper.this, false);		
						}
					});
				} else {
					
					eventLocation.setVisibility(View.GONE);
					showMapButton.setVisibility(View.GONE);
				}
			}
			
			showMapButton.setFocusable(false);
					
			gallery.setVisibility(View.GONE);
		    galleryContainer.setVisibility(View.GONE);
		    attachmentLayout.setVisibility(View.GONE);
		    
			// Attachment rows are removed before the image and attachment sections add new ones.
			if (attachmentLayout.getChildCount() > 0)
				attachmentLayout.removeAllViews();

			if (message.getImageTitles().size() > 0) {
				// The gallery image size defaults to 800 by 600 and is replaced by the first
				// asset's or file resource's preview size.
				int height = 600;
				int width = 800;
				
				if (androidVersion < Float.valueOf("4.1")) {
					assetModels = message.getAssets();
					 
					if(assetModels!=null && assetModels.size()>0) {
						height = assetModels.get(0).getHeight();
						width = assetModels.get(0).getWidth();
					}
				} else {
					folders = message.fileResources;
					
					if(folders!=null && folders.size()>0) {
						height = folders.get(0).previewHeight;
						width = folders.get(0).previewWidth;
					}
				}
				
				try {
					ArrayList<String> imageUrls = message.getImageUrls();
					assetIds = message.getImageTitles();
					assetTypes = message.getImageTypes();
					assetNames = message.getImageFiles();
					
					// Show photos inline
					assetUrls = new String[imageUrls.size()];
		            
					for (int i = 0; i < imageUrls.size(); i++) {
						// Each image URL gets ?disposition=inline before it is made absolute.
						assetUrls[i] = TibbrUtils.buildFullUrl(imageUrls.get(i) + "?disposition=inline");
					}
					
		            ImageGalleryAdapter adapter = new ImageGalleryAdapter(context, imageLoader, assetUrls, height, width);
		            
		            gallery.setSpacing(dateFormatter.dpToPx(5));
		            gallery.setAdapter(adapter);
		            gallery.setVisibility(View.VISIBLE);
		            gallery.setFocusable(false);
		            gallery.setFocusableInTouchMode(false);
		            
				    imageCount = gallery.getAdapter().getCount();
				    // One dot per image; the selected dot is highlighted as the gallery moves.
				    dotIndicators = new ImageView[imageCount];
		            
				    if(galleryContainer.getChildCount()>0)
				    	galleryContainer.removeAllViews();
				    
				    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					params.setMargins(7, 0, 7, 0);
					
				   galleryContainer.setVisibility(View.VISIBLE);
					for (int i = 0; i < imageCount; i++) {
						
						dotIndicators[i] = new ImageView(context);
						dotIndicators[i].setLayoutParams(params);
						dotIndicators[i].setImageResource(R.drawable.ic_image_nav_dot);
						galleryContainer.addView(dotIndicators[i]);
					}
					
					gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						
						@Override
						public void onItemSelected(AdapterView< ? > arg0, View arg1, int arg2, long arg3) {
							// All dots are reset, then the dot at the selected position is
							// highlighted.
							for(int k=0;k<imageCount;k++) {
								dotIndicators[k].setImageResource(R.drawable.ic_image_nav_dot);
							}
							dotIndicators[arg2].setImageResource(R.drawable.ic_image_nav_dot_sel);
						}
						
						@Override
						public void onNothingSelected(AdapterView< ? > arg0) {	
						}
					});
					
					// With several images, the reply screen's gesture overlay is off while a
					// finger is down on the gallery and back on when it lifts. Swiping between
					// images is therefore not taken as a screen swipe.
					if(imageUrls.size()>1){
					gallery.setOnTouchListener(new View.OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							 
							if (event.getAction() == MotionEvent.ACTION_DOWN){
								if (context instanceof UIReplyScreen) {
									((UIReplyScreen) context).gestureOverlay.setEnabled(false);
								} 
							}else if (event.getAction() == MotionEvent.ACTION_UP) {
								if (context instanceof UIReplyScreen) {
									((UIReplyScreen) context).gestureOverlay.setEnabled(true);
								} 
							}	
							return false;
						}
					});
					}
					
					gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						
						@Override
						public final void onItemClick(final AdapterView< ? > parent, final View view,
								final int position, final long id) {
							
							dateFormatter.disableViewTemporarily(gallery, AppConstants.maxTimeout ,AppConstants.pollInterval);
							// The tapped image's id, type and name become bundleId, downloadUrl
							// and fileName.
							for (int i = 0; i < assetUrls.length; i++) {
								if (position == i) {
									bundleId = assetIds.get(i);
									downloadUrl = assetTypes.get(i);
									fileName = assetNames.get(i);
								}
							}
							
							// All image paths are passed, so the preview can page through them
							// starting at the tapped position.
							assetPaths = new String[assetIds.size()];
							for (int j = 0; j < assetIds.size(); j++) {
								assetPaths[j] = TibbrUtils.buildFullUrl(assetIds.get(j) + "?disposition=inline");
							}
								
							// The preview is started for a result, so the host activity gets
							// control back when it closes.
							Intent intent = new Intent(context, UIImagePreview.class);
							intent.putExtra("currentPosition", position);
							intent.putExtra("path", assetPaths);	
							
							if(androidVersion < Float.valueOf("4.1")) {
								intent.putExtra("assetModel", assetModels);
								// cache holds only this message, which the preview finds by
								// messageId.
								cache.clear();
									cache.put(message.id, message);
								intent.putExtra("messageId", message.id);
								intent.putExtra("from", "MESSAGEBUNDLEHELPER");
								((Activity)context).startActivityForResult(intent, 4275);
							} else {
								intent.putExtra("resourceModel", folders);
									cache.clear();
									cache.put(message.id, message);
								intent.putExtra("messageId", message.id);
								intent.putExtra("from", "MESSAGEBUNDLEHELPER");
								((Activity)context).startActivityForResult(intent, 4275);
							}
						}
					});
				} catch (Exception e) {
				}
			}
			
			//Attachments
			if(androidVersion < Float.valueOf("4.1")) 
			{
				// Below API 4.1, every attachment whose content type is set and lacks "image" gets
				// a row; images are shown in the gallery instead.
				for(Attachment attachment : messageAttachments) {
					
					if(attachment.getContentType()!=null && !attachment.getContentType().contains("image")) {				
						addAttachmentView(context, attachment);
					}
				}
			} else {
				
				for(FileResource resource : message.fileResources) {
					
					// From 4.1 on, only tibbr's own files (guid tibbr_native_files) that are not
					// images get rows.
					if(resource.guid!=null && resource.guid.equalsIgnoreCase("tibbr_native_files") && resource.fileContentType!=null && !resource.fileContentType.contains("image")) {				
						addAttachmentView(context, resource);
					}
				}
			}
		   
			 // The loop ends with isBroadcast true when any subject has broadcast scope, and false
			 // when none does. With no subjects, the field keeps its value from the previous bind.
			 for(int i=0;i<items.size();i++){
				 	isBroadcast = false;
    				if(items.get(i).getScope().equalsIgnoreCase("broadcast")){
    					isBroadcast = true;
    					break;
    				}
    			}
    		
			// Broadcast messages take no replies, so the comment area and the host screen's reply
			// bar are hidden. Otherwise both are shown.
			if(isBroadcast)
			{
				commentContainer.setVisibility(View.GONE);
				if (context instanceof UIReplyScreen) {
				 	((UIReplyScreen) context).replyPostBar.findViewById(R.id.addCommentButton).setVisibility(View.GONE);
		    		((UIReplyScreen) context).replyPostBar.setVisibility(View.GONE);
				} else if (context instanceof UIQueryMessageDetailScreen) {
					((UIQueryMessageDetailScreen) context).questionFragment.replyPostBar.findViewById(R.id.addCommentButton).setVisibility(View.GONE);
			    	((UIQueryMessageDetailScreen) context).questionFragment.replyPostBar.setVisibility(View.GONE);
				}
			} else {
				commentContainer.setVisibility(View.VISIBLE);
				if (context instanceof UIReplyScreen) {
				 	((UIReplyScreen) context).replyPostBar.findViewById(R.id.addCommentButton).setVisibility(View.VISIBLE);
		    		((UIReplyScreen) context).replyPostBar.setVisibility(View.VISIBLE);
				} else if (context instanceof UIQueryMessageDetailScreen) {
					((UIQueryMessageDetailScreen) context).questionFragment.replyPostBar.findViewById(R.id.addCommentButton).setVisibility(View.VISIBLE);
			    	((UIQueryMessageDetailScreen) context).questionFragment.replyPostBar.setVisibility(View.VISIBLE);
				}
			}
			
			// The poll section is built after the rest of the row.
			updatePollView();
			
			    //calendar event view implementation
			    calenderContainer.setVisibility(View.GONE);
				if (message.getCalendar() != null)
				{	
					calenderContainer.setVisibility(View.VISIBLE);
					footnoteView.setVisibility(View.VISIBLE);
					// The calendar badge shows the month abbreviation and day of the start date,
					// followed by the formatted start time.
					eventMonth.setText(TibbrUtils.getMonthAbbrev(message.getCalendar().getStartDateTime()));
					eventDate.setText(TibbrUtils.getDayString(message.getCalendar().getStartDateTime()));
					eventTime.setText(dateFormatter.formatEventDateTime(message.getCalendar().getStartDateTime()));
					eventDuration.setVisibility(View.GONE);
					eventSubTitle.setVisibility(View.GONE);
					eventSubTitleIcon.setVisibility(View.GONE);
					eventTimeIcon.setVisibility(View.GONE);
					eventDescription.setVisibility(View.GONE);
					
					// Duration, location and more info each show only when their text is
					// non-empty.
					if (message.getCalendar().getDuration().length() > 0) {						
						eventDuration.setVisibility(View.VISIBLE);
						eventTimeIcon.setVisibility(View.VISIBLE);
						eventDuration.setText(dateFormatter.formatDuration(message.getCalendar().getDuration()));
					}
					
					if (message.getCalendar().getLocation().length() > 0) {
						eventSubTitle.setVisibility(View.VISIBLE);
						eventSubTitleIcon.setVisibility(View.VISIBLE);
						eventSubTitle.setText(message.getCalendar().getLocation());
					}
					if (message.getCalendar().getMoreInfo().length() > 0) {
						eventDescription.setVisibility(View.VISIBLE);
						eventDescription.setSingleLine(false);
						eventDescription.setText(message.getCalendar().getMoreInfo());
					}
					String status = message.getCalendar().getCurrentUserStatus();
					// A null status means no answer yet. An unknown status leaves the previous
					// text.
					if(status==null){
						replyCountView.setText(context.getResources().getString(R.string.rsvp_not_responded_yet_text));
					}else if(status.equalsIgnoreCase("attending")){
						replyCountView.setText(context.getResources().getString(R.string.rsvp_responded_as_attending_text));
					}else if(status.equalsIgnoreCase("may_be_attending")){
						replyCountView.setText(context.getResources().getString(R.string.rsvp_responded_as_may_be_attending_text));
					}else if(status.equalsIgnoreCase("not_attending")){
						replyCountView.setText(context.getResources().getString(R.string.rsvp_responded_as_not_attending_text));
					}		
					
					replyCountView.setVisibility(View.VISIBLE);
					showRsvpPrompt.setVisibility(View.VISIBLE);		
					
					// The attendee groups show only when the event lets guests be seen.
					if(message.getCalendar().getShowGuest())
						peopleStatusLayout.setVisibility(View.VISIBLE);
					else 
						peopleStatusLayout.setVisibility(View.GONE);
					
					count = message.getCalendar().attendingCount;
					
					// Tapping the prompt opens the RSVP drawer; a failure is only printed.
					showRsvpPrompt.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							try {
								rsvpDrawer.animateOpen();
								
							} catch (Exception e) {
								e.printStackTrace();
							}
							
						}
					});
					
					attendingButton.setOnClickListener(rsvpClickListener);
					mayBeAttendingButton.setOnClickListener(rsvpClickListener);
					cantMakeItButton.setOnClickListener(rsvpClickListener);
					addToCalendarButton.setOnClickListener(rsvpClickListener);
					
					attendingContainer.setOnClickListener(attendeeClickListener);
					footerBar.setOnClickListener(attendeeClickListener);
					notAttendingContainer.setOnClickListener(attendeeClickListener);
					
					// Writes the status and the three counts from the calendar.
					updateRsvpCounts();
				}
		}
	}
    /**
     * Always this.
     */
    final MessageBundleHelper parentHelper;        
    private ArrayList<Attachment> attachments;
    
    private ArrayList<GeoLocation> attachments2;

    int actionCode102;
    
    /**
     * A URL span that draws its link in the mention colour without an underline. It is an inner
     * class so it can read the helper's context.
     */
    public class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String url) { super(url); } 
        @Override 
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
            ds.setColor(MessageBundleHelper.this.context.getResources().getColor(R.color.mentionColor));
        }
        
        @Override
        public void onClick(View widget)
        {
        	super.onClick(widget);
        }
    }

    /**
     * Picks a file-type icon by testing the lower-cased name for known extensions in a fixed
     * order, where the first match wins; "Deck.PPTX" gives the ppt icon. A content type containing
     * "video" is tested only after the image and document extensions. A null name gives the
     * unknown icon.
     */
    private static void setFileIcon(ImageView messageViewThumbnail, String fileURL, String contentType)
    {
        if(fileURL != null)
        {
            if(fileURL.toLowerCase().contains(".pptx") || fileURL.toLowerCase().contains(".ppt"))
            {
                messageViewThumbnail.setImageResource(R.drawable.ic_plain_ppt_file);
            }
            else if(fileURL.toLowerCase().contains(".doc"))
            {
                messageViewThumbnail.setImageResource(R.drawable.ic_plain_doc_file);
            }
            else if(fileURL.toLowerCase().contains(".txt"))
            {
                messageViewThumbnail.setImageResource(R.drawable.ic_plain_txt_file);
            }
            else if(fileURL.toLowerCase().contains(".pdf"))
            {
                messageViewThumbnail.setImageResource(R.drawable.ic_plain_pdf_file);
            }
            else if(fileURL.toLowerCase().contains(".xls") || fileURL.toLowerCase().contains(".xlsx"))
            {
                messageViewThumbnail.setImageResource(R.drawable.ic_plain_xls_file);
            }
            else if(fileURL.toLowerCase().contains(".mp3"))
            {
                messageViewThumbnail.setImageResource(R.drawable.ic_plain_audio_file);
            }
            else if(fileURL.toLowerCase().contains(".bmp"))
            {
                messageViewThumbnail.setImageResource(R.drawable.ic_plain_bmp_file);
            }
            else if(fileURL.toLowerCase().contains(".dtb"))
            {
                messageViewThumbnail.setImageResource(R.drawable.ic_plain_dtb_file);
            }
            else if(fileURL.toLowerCase().contains(".dxp"))
            {
                messageViewThumbnail.setImageResource(R.drawable.ic_plain_dxp_file);
            }
            else if(fileURL.toLowerCase().contains(".gif"))
            {
                messageViewThumbnail.setImageResource(R.drawable.ic_plain_gif_file);
            }
            else if(fileURL.toLowerCase().contains(".ics"))
            {
                messageViewThumbnail.setImageResource(R.drawable.ic_plain_ics_file);
            }
            else if(fileURL.toLowerCase().contains(".jpg"))
            {
                messageViewThumbnail.setImageResource(R.drawable.ic_plain_jpg_file);
            }
            else if(fileURL.toLowerCase().contains(".mpp"))
            {
                messageViewThumbnail.setImageResource(R.drawable.ic_plain_mpp_file);
            }
            else if(fileURL.toLowerCase().contains(".msg"))
            {
                messageViewThumbnail.setImageResource(R.drawable.ic_plain_msg_file);
            }
            else if(fileURL.toLowerCase().contains(".png"))
            {
                messageViewThumbnail.setImageResource(R.drawable.ic_plain_png_file);
            }
            else if(contentType != null && contentType.toLowerCase().contains("video"))
            {
                messageViewThumbnail.setImageResource(R.drawable.ic_vid_file_2x);
            }
            else if(fileURL.toLowerCase().contains(".vsd"))
            {
                messageViewThumbnail.setImageResource(R.drawable.ic_plain_vsd_file);
            }
            else if(fileURL.toLowerCase().contains(".zip"))
            {
                messageViewThumbnail.setImageResource(R.drawable.ic_plain_zip_file);
            }
            else
            {
                messageViewThumbnail.setImageResource(R.drawable.ic_plain_unknown_file);
            }
        }
        else
        {
            messageViewThumbnail.setImageResource(R.drawable.ic_plain_unknown_file);
        }
    }

    /**
     * Swaps each URLSpan in the view's text for a URLSpanNoUnderline over the same range. The text
     * must already be a Spannable, which setMovementMethod arranges, and every caller sets the
     * movement method first.
     */
    private void removeLinkUnderlines(TextView selectableInfo)
    { 
        Spannable s   = (Spannable) selectableInfo.getText(); 
        URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
        for (URLSpan span: spans) { 
            int start = s.getSpanStart(span);
            int end = s.getSpanEnd(span);
            s.removeSpan(span);
            // The URL is read from the old span after it was removed; removing does not change the
            // span object.
            span = new URLSpanNoUnderline(span.getURL());
            s.setSpan(span, start, end, 0);
        } 
        // Setting the text again makes the view redraw with the new spans.
        selectableInfo.setText(s);
    } 

    // Opens the in-app screen that matches a message, subject, user or group link.
    static void openLink(MessageBundleHelper helper, Link link) {
        try {
        // Message links in either URL form open the post loading screen. The other forms are
        // tested in order, and a link matching none of them does nothing.
        if (!link.url.contains(AppSettings.getRestPrefix() + "/tibbr/#!/messages/")
                && !link.url.contains(AppSettings.getRestPrefix() + "/m/#/message-id/")) {
            if (link.url.contains(AppSettings.getRestPrefix() + "/tibbr/#!/subjects/")) {
                // Both subject link forms take the text after the last slash as the id, so
                // ".../subjects/15" opens subject 15; a trailing slash leaves an empty id and
                // the link is ignored.
                String subjectId = link.url.trim().substring(link.url.trim().lastIndexOf("/") + 1, link.url.trim().length());
                Intent intent = new Intent(helper.context, UISubjectWallScreen.class);
                intent.putExtra("subjectId", Integer.parseInt(subjectId));
                helper.context.startActivity(intent);
            } else if (link.url.contains(AppSettings.getRestPrefix() + "/m/#/subjects/")) {
                String subjectId = link.url.trim().substring(link.url.trim().lastIndexOf("/") + 1, link.url.trim().length());
                Intent intent = new Intent(helper.context, UISubjectWallScreen.class);
                intent.putExtra("subjectId", Integer.parseInt(subjectId));
                helper.context.startActivity(intent);
            } else if (link.url.contains(AppSettings.getRestPrefix() + "/m/#/users/")) {
                // A profile URL takes the text between "/users/" and the last "/", so
                // ".../users/42/profile" gives 42. Other user URLs take the text after the last
                // "/".
                String userId = link.url.contains("/profile")
                        ? link.url.substring(link.url.indexOf("/users/") + 7, link.url.lastIndexOf("/"))
                        : link.url.substring(link.url.lastIndexOf("/") + 1, link.url.length());
                Intent intent = new Intent(helper.context, UIUserWallScreenPager.class);
                intent.putExtra("userId", Integer.parseInt(userId));
                helper.context.startActivity(intent);
            } else if (link.url.contains(AppSettings.getRestPrefix() + "/tibbr/#!/users/")) {
                String userId = link.url.contains("/profile")
                        ? link.url.substring(link.url.indexOf("/users/") + 7, link.url.lastIndexOf("/"))
                        : link.url.substring(link.url.lastIndexOf("/") + 1, link.url.length());
                Intent intent = new Intent(helper.context, UIUserWallScreenPager.class);
                intent.putExtra("userId", Integer.parseInt(userId));
                helper.context.startActivity(intent);
            } else if (link.url.contains(AppSettings.getRestPrefix() + "/m/#/groups/")) {
                // The group id is the text after the last "/".
                String groupId = link.url.substring(link.url.lastIndexOf("/") + 1, link.url.length());
                Intent intent = new Intent(helper.context, UIGroupScreen.class);
                intent.putExtra("groupId", Integer.parseInt(groupId));
                helper.context.startActivity(intent);
            } else if (link.url.contains(AppSettings.getRestPrefix() + "/tibbr/#!/groups/")) {
                String groupId = link.url.substring(link.url.lastIndexOf("/") + 1, link.url.length());
                Intent intent = new Intent(helper.context, UIGroupScreen.class);
                intent.putExtra("groupId", Integer.parseInt(groupId));
                helper.context.startActivity(intent);
            }
        } else {
            // The message id is passed as text, so it is not parsed and cannot raise the
            // NumberFormatException caught below.
            String messageId = link.url.trim().substring(link.url.lastIndexOf("/") + 1, link.url.trim().length());
            Intent intent = new Intent(helper.context, UINotificationPostLoadingScreen.class);
            intent.putExtra("Id", messageId);
            intent.putExtra("isReply", false);
            helper.context.startActivity(intent);
        }
        } catch (NumberFormatException e) {
            // A link whose id is not numeric is ignored.
        }
    }

    // Copies the updated values into the matching answer of the current message's query.
    static void updateQueryAnswer(MessageBundleHelper helper, Message2 answer) {
        // Only the first answer with the same id is updated, and only its answer record (vote
        // count and vote actions). With no match nothing changes. helper.message and its query must be non-null.
        int answerId = answer.id;
        for (Message2 existing : helper.message.query.answers) {
            if (existing.id == answerId) {
                existing.answer = answer.answer;
                break;
            }
        }
    }

    // Runs the message menu action whose label was chosen.
    static void handleAction(final MessageBundleHelper helper, String action) {
        // Actions are matched against localised labels with equalsIgnoreCase, so the menu entries
        // and these tests must use the same string resources. A null or unmatched action does
        // nothing.
        if (action != null && action.equalsIgnoreCase(helper.context.getResources()
                .getString(R.string.copy_link_button))) {
            // The copied link has the form server URL + REST prefix + /tibbr/#!/messages/<id>.
            String messageLink = AppSettings.getServerUrl() + AppSettings.getRestPrefix()
                    + "/tibbr/#!/messages/" + helper.currentMessage.id;
            ((ClipboardManager) helper.context.getSystemService("clipboard")).setText(messageLink);
            final Dialog dialog = new Dialog(helper.context, R.style.MyThemeDialogCustom);
            dialog.setContentView(R.layout.dialog_box_copied_link);
            // The dialog closes only through its OK button.
            dialog.setCanceledOnTouchOutside(false);
            ((TextView) dialog.findViewById(R.id.dialogHeaderTextView))
                    .setText(helper.context.getResources()
                    .getString(R.string.you_have_copied_this_link_text));
            ((TextView) dialog.findViewById(R.id.messagelinkText)).setText(messageLink);
            ((Button) dialog.findViewById(R.id.okeyButton))
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
            dialog.show();
        } else if (action != null && action.equalsIgnoreCase(helper.context.getResources()
                .getString(R.string.email_link_button))) {
            Intent intent = new Intent(helper.context, UIPostEmail.class);
            intent.putExtra("messageId", helper.currentMessage.id);
            helper.context.startActivity(intent);
        } else if (action != null && action.equalsIgnoreCase(helper.context.getResources()
                .getString(R.string.add_people_button))) {
            Intent intent = new Intent(helper.context, UIAddToMessageSubject.class);
            // bundleCache is cleared and then holds only the current message, which the opened
            // screen finds by messageId.
            bundleCache.clear();
            bundleCache.put(helper.currentMessage.id, helper.currentMessage);
            intent.putExtra("fromview", "MESSAGEBUNDLEHELPER");
            intent.putExtra("messageId", helper.currentMessage.id);
            helper.context.startActivity(intent);
        } else if (action != null && action.equalsIgnoreCase(helper.context.getResources()
                .getString(R.string.remove_people_button))) {
            Intent intent = new Intent(helper.context, UIRemoveMessageSubject.class);
            bundleCache.clear();
            bundleCache.put(helper.currentMessage.id, helper.currentMessage);
            intent.putExtra("fromview", "MESSAGEBUNDLEHELPER");
            intent.putExtra("messageId", helper.currentMessage.id);
            helper.context.startActivity(intent);
        } else if (action != null && action.equalsIgnoreCase(helper.context.getResources()
                .getString(R.string.hide_button))) {
            AlertDialog.Builder builder = new AlertDialog.Builder(helper.context);
            builder.setMessage(helper.context.getResources()
                    .getString(R.string.alert_hide_message_text));
            builder.setPositiveButton(helper.context.getResources()
                    .getString(R.string.ok_text_capital_button),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Hiding asks for confirmation first; showing again, below, does not.
                            helper.setMessageHidden(true);
                        }
                    });
            builder.setNegativeButton(helper.context.getResources()
                    .getString(R.string.cancel_text_capital_button),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.show();
        } else if (action != null && action.equalsIgnoreCase(helper.context.getResources()
                .getString(R.string.show_button))) {
            helper.setMessageHidden(false);
        } else if (action != null && action.equalsIgnoreCase(helper.context.getResources()
                .getString(R.string.announce_text_button))) {
            Intent intent = new Intent(helper.context, UIAnnounceScreen.class);
            bundleCache.clear();
            bundleCache.put(helper.currentMessage.id, helper.currentMessage);
            intent.putExtra("fromview", "MESSAGEBUNDLEHELPER");
            intent.putExtra("messageId", helper.currentMessage.id);
            helper.context.startActivity(intent);
        } else if (action != null && action.equalsIgnoreCase(helper.context.getResources()
                .getString(R.string.share_post_tib_message_button))) {
            Intent intent = new Intent(helper.context, EmbeddedMessageScreen.class);
            bundleCache.clear();
            bundleCache.put(helper.currentMessage.id, helper.currentMessage);
            intent.putExtra("fromview", "MESSAGEBUNDLEHELPER");
            intent.putExtra("messageId", helper.currentMessage.id);
            // The id is also recorded in AppSettings before the embedded-message screen starts.
            AppSettings.setLastMessageId(helper.currentMessage.id);
            helper.context.startActivity(intent);
        } else if (action != null && action.equalsIgnoreCase(helper.context.getResources()
                .getString(R.string.unlike_message_text))) {
            if (helper.currentMessage != null) {
                helper.message = helper.currentMessage;
                // toggleLike decides the direction from the message's actions, so Like and Unlike
                // both reach the same call. message is pointed at currentMessage first because
                // toggleLike reads message.
                helper.toggleLike(false);
            }
        } else if (action != null && action.equalsIgnoreCase(helper.context.getResources()
                .getString(R.string.like_message_text))) {
            if (helper.currentMessage != null) {
                helper.message = helper.currentMessage;
                helper.toggleLike(false);
            }
        } else if (action != null && action.equalsIgnoreCase(helper.context.getResources()
                .getString(R.string.convert_toQuery_action))) {
            Intent intent = new Intent(helper.context, UIQueryMessagePost.class);
            bundleCache.clear();
            // bundleCache is cleared, but the message itself is handed over through
            // UIQueryMessagePost.pendingMessages, keyed by its id.
            UIQueryMessagePost.pendingMessages.put(helper.currentMessage.id, helper.currentMessage);
            intent.putExtra("fromView", "compose");
            intent.putExtra("actionId", 4);
            intent.putExtra("loginName", AppSettings.getLoggedInUserLoginName());
            intent.putExtra("fullName", AppSettings.getUserFullName());
            intent.putExtra("scope", "public");
            intent.putExtra("type", "u");
            intent.putExtra("isPrivate", false);
            intent.putExtra("convertToQuery", true);
            intent.putExtra("messageId", helper.currentMessage.id);
            ((Activity) helper.context).startActivityForResult(intent, 5663);
        } else if (action != null && action.equalsIgnoreCase(helper.context.getResources()
                .getString(R.string.edit_content_text))) {
            if (helper.currentMessage != null) {
                helper.message = helper.currentMessage;
                Intent intent = new Intent(helper.context, UIMessageEditPost.class);
                // The edit screen receives the message through MessageViewHolder.messageMap, which
                // holds only this message. The saved edit comes back through the
                // NOTIFYEDITDATASETCHANGE receiver.
                MessageViewHolder.messageMap.clear();
                MessageViewHolder.messageMap.put(helper.currentMessage.id, helper.currentMessage);
                intent.putExtra("fromView", "header");
                intent.putExtra("type", "u");
                intent.putExtra("messageId", helper.currentMessage.id);
                AppSettings.setLastMessageId(helper.currentMessage.id);
                helper.context.startActivity(intent);
            }
        } else if (action != null && action.equalsIgnoreCase(helper.context.getResources()
                .getString(R.string.edit_history_text))) {
            if (helper.currentMessage != null) {
                helper.message = helper.currentMessage;
                Intent intent = new Intent(helper.context, UIMessageEditHistoryActivity.class);
                intent.putExtra("messageId", helper.currentMessage.id);
                helper.context.startActivity(intent);
            }
        } else if (action != null && action.equalsIgnoreCase(helper.context.getResources()
                .getString(R.string.message_reply_text))) {
            // Reply opens the reply box of the hosting detail screen when it is hidden. On other
            // hosts nothing happens.
            if (helper.context instanceof UIReplyScreen) {
                if (((UIReplyScreen) helper.context).listRowPostBar.getVisibility() == View.GONE) {
                    ((UIReplyScreen) helper.context).pendingReplyOpen = true;
                    ((UIReplyScreen) helper.context).showReplyBox(false);
                }
            } else if (helper.context instanceof UIQueryMessageDetailScreen
                    && ((UIQueryMessageDetailScreen) helper.context).questionFragment.postBar.getVisibility() == View.GONE) {
                ((UIQueryMessageDetailScreen) helper.context).questionFragment.openReplyOnLoad = true;
                ((UIQueryMessageDetailScreen) helper.context).questionFragment.showReplyBar(false);
            }
        }
    }

    // Asks whether to switch to another community before following its link.
    static void showCommunityRedirectDialog(final MessageBundleHelper helper, String communityName,
            final String communityUrl) {
        // The dialog cannot be dismissed with back or an outside tap. Yes opens communityUrl
        // through ACTION_VIEW.
        AlertDialog.Builder builder = new AlertDialog.Builder(helper.context);
        builder.setCancelable(false);
        builder.setMessage(helper.context.getString(R.string.community_redirect_text) + " " + communityName
                + "?");
        builder.setPositiveButton(helper.context.getString(R.string.yes_button),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        helper.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(communityUrl)));
                    }
                });
        builder.setNegativeButton(helper.context.getString(R.string.no_text_button),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }
	/**
	 * Last poll request; replaced on each vote.
	 */
	RequestTask3 pollRequest;
	/**
	 * Last like, unlike or delete request.
	 */
	RequestTask3 bundleData;
	ReverseGeocodeTask geocodeTask;
	private TextView emptyView;
	ParamPutRequestTask apiClient;
	/**
	 * Text field for a new poll option, found when the poll lets others add options.
	 */
	EditText addOptionEditText;
	String pollRequestPayload;
	Poll poll;
	private boolean hasMore;
	private boolean isEditing;
	/**
	 * Passed as the first request argument by answerPoll.
	 */
	String answerPollPayload;
	String unanswerPollPayload;
	private String messageContent;
	private String profileImageUrl;
	private ArrayList<User> allUsers;
	private ArrayList<GeoLocation> geoLocations;
	private int fileLayout;
	private int maxIconSize;
	int actionCode108;
	int actionCode109;
	/**
	 * Action name meaning the current user already liked the message. toggleLike sends an unlike
	 * when it is present.
	 */
	private String unlikeAction = "unlike";
	private int messageId;
	private RelativeLayout containerLayout;

	/**
	 * Opens the people who gave one RSVP answer. When AppSettings.getOsVersion reads 4.1 or later
	 * (first three characters), the list screen loads them by event id and status, and list is not
	 * used. Before that, list is passed whole, and an empty list opens nothing.
	 */
	static void showRsvpUserList(MessageBundleHelper helper, ArrayList list, String status) {
		String osVersion = AppSettings.getOsVersion();
		// Android 4.1 and later open the people list screen, older versions the custom list
		if (Float.valueOf(osVersion.length() > 3 ? osVersion.substring(0, 3) : osVersion) >= Float.valueOf("4.1")) {
			Intent intent = new Intent(helper.context, UIShowPeopleList.class);
			intent.putExtra("controller", status);
			intent.putExtra("id", helper.message.calendar.eventId);
			helper.context.startActivity(intent);
		} else if (list.size() > 0) {
			Intent intent = new Intent(helper.context, UIShowCustomList.class);
			intent.putExtra("rsvpUserlist", list);
			intent.putExtra("rsvpStatusHeader", status);
			helper.context.startActivity(intent);
		}
	}

	/**
	 * Shows the wait overlay, then sends a PUT to star or unstar, depending on which action the
	 * message offers. The tag, star or unstar, leads to showResult codes 0 or 1, which flip the
	 * action.
	 */
	static void toggleStar(MessageBundleHelper helper, boolean useCache) {
		if (helper.container != null) {
			// statusText must be set whenever container is non-null.
			helper.statusText.setText(helper.context.getResources().getString(R.string.please_wait_text));
			helper.container.bringToFront();
			helper.container.setVisibility(View.VISIBLE);
		}
		RequestTask3 starTask = new RequestTask3(helper.context);
		starTask.useCache = useCache;
		starTask.delegate = helper;
		if (helper.message.actions.contains("unstar")) {
			starTask.execute(TibbrUtils.buildFullUrl(ApiUrls.buildUnstarMessageUrl(helper.message.id)), "PUT", "unstar");
		} else if (helper.message.actions.contains("star")) {
			starTask.execute(TibbrUtils.buildFullUrl(ApiUrls.buildStarMessageUrl(helper.message.id)), "PUT", "star");
		}
	}

	/**
	 * pollRequestUrl must be set before calling; action is the request tag.
	 */
	static void sendPollRequest(MessageBundleHelper helper, boolean useCache, String action) {
		// The tag, answerPoll or unanswerPoll, maps to showResult code 2 or 3.
		if (helper.container != null) {
			helper.statusText.setText(helper.context.getResources().getString(R.string.please_wait_text));
			helper.container.bringToFront();
			helper.container.setVisibility(View.VISIBLE);
		}
		helper.pollRequest = new RequestTask3(helper.context);
		helper.pollRequest.useCache = useCache;
		helper.pollRequest.delegate = helper;
		helper.pollRequest.execute(helper.pollRequestUrl, "PUT", action);
	}

	/**
	 * Sends answerPollPayload or unanswerPollPayload as the first request argument, with the same
	 * tags sendPollRequest uses, so results reach showResult as codes 2 and 3.
	 */
	static void answerPoll(MessageBundleHelper helper, boolean useCache, boolean answer) {
		if (helper.container != null) {
			helper.statusText.setText(helper.context.getResources().getString(R.string.please_wait_text));
			helper.container.bringToFront();
			helper.container.setVisibility(View.VISIBLE);
		}
		if (answer) {
			helper.pollRequest = new RequestTask3(helper.context);
			helper.pollRequest.useCache = useCache;
			helper.pollRequest.delegate = helper;
			helper.pollRequest.execute(helper.answerPollPayload, "PUT", "answerPoll");
		} else {
			helper.pollRequest = new RequestTask3(helper.context);
			helper.pollRequest.useCache = useCache;
			helper.pollRequest.delegate = helper;
			helper.pollRequest.execute(helper.unanswerPollPayload, "PUT", "unanswerPoll");
		}
	}

	/** Copies the option's vote count into the matching option of the message's poll. */
	static void refreshPollOption(MessageBundleHelper helper, PollOption option) {
		for (PollOption existing : helper.message.question.options) {
			if (existing.id == option.id) {
				existing.optionUsersCount = option.optionUsersCount;
				break;
			}
		}
	}

	/**
	 * Sends an unlike (DELETE) when the message offers "unlike", and a like (PUT) otherwise. The
	 * tapped icon is disabled until the row is bound again. The tag is the localised label, which
	 * onRequestFinished maps to 11 or 12.
	 */
	private void toggleLike(boolean useCache){
		if (container != null){
			statusText.setText(context.getResources().getString(R.string.please_wait_text));
			container.bringToFront();
			container.setVisibility(View.VISIBLE);
		}
		if(this.message.actions.contains(unlikeAction)) {
			bundleData = new RequestTask3(context);
			bundleData.useCache = useCache;
			this.likeIcon.setEnabled(false);
			bundleData.delegate = this;
			bundleData.execute(TibbrUtils.buildFullUrl(ApiUrls.buildUnlikeMessageUrl(this.message.id)),"DELETE",
					this.context.getResources().getString(R.string.unlike_message_text));
		}
		else {
			bundleData = new RequestTask3(context);
			bundleData.useCache = useCache;
			this.leftImage.setEnabled(false);
			bundleData.delegate = this;
			bundleData.execute(TibbrUtils.buildFullUrl(ApiUrls.buildLikeMessageUrl(this.message.id)),"PUT",
					this.context.getResources().getString(R.string.like_message_text));
		}
	}

	// Drops the current user from the RSVP lists and lowers the count of the status they had
	static void removeCurrentUserRsvp(MessageBundleHelper helper) {
		int k = 0;
		for (int i = 0; i < helper.message.calendar.attendingUsers.size(); i++) {
			if (helper.message.calendar.attendingUsers.get(i).id == AppSettings.getLoggedInUserId()) {
				helper.message.calendar.attendingUsers.remove(i);
			}
		}
		for (int i = 0; i < helper.message.calendar.mayBeAttendingUsers.size(); i++) {
			if (helper.message.calendar.mayBeAttendingUsers.get(i).id == AppSettings.getLoggedInUserId()) {
				helper.message.calendar.mayBeAttendingUsers.remove(i);
			}
		}
		for (; k < helper.message.calendar.notAttendingUsers.size(); k++) {
			if (helper.message.calendar.notAttendingUsers.get(k).id == AppSettings.getLoggedInUserId()) {
				helper.message.calendar.notAttendingUsers.remove(k);
			}
		}
		// Only the count for the status the user had is lowered, and never below 0. Status
		// attending with count 3 leaves 2; with count 0 it stays 0.
		if (helper.message.calendar.currentUserStatus != null) {
			if (helper.message.calendar.currentUserStatus.equalsIgnoreCase("attending") && helper.message.calendar.attendingCount > 0) {
				helper.message.calendar.attendingCount = helper.message.calendar.attendingCount - 1;
			}
			if (helper.message.calendar.currentUserStatus.equalsIgnoreCase("may_be_attending") && helper.message.calendar.mayBeAttendingCount > 0) {
				helper.message.calendar.mayBeAttendingCount = helper.message.calendar.mayBeAttendingCount - 1;
			}
			if (helper.message.calendar.currentUserStatus.equalsIgnoreCase("not_attending") && helper.message.calendar.notAttendingCount > 0) {
				helper.message.calendar.notAttendingCount = helper.message.calendar.notAttendingCount - 1;
			}
		}
	}

	/**
	 * Both buttons only close the dialog, and requestCode does not change its text.
	 */
	static void showCertificateErrorDialog(MessageBundleHelper helper, int requestCode) {
		AlertDialog.Builder builder = new AlertDialog.Builder(helper.context);
		builder.setCancelable(false);
		builder.setTitle(helper.context.getString(R.string.server_certificate_error_dialog_title));
		builder.setMessage(helper.context.getString(R.string.server_certificate_error_dialog_message));
		builder.setPositiveButton(helper.context.getString(R.string.yes_button),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(helper.context.getString(R.string.no_text_button),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.show();
	}

	/**
	 * The whole likers list is passed to UIShowCustomList under "likelist".
	 */
	static void showLikeList(MessageBundleHelper helper, ArrayList list) {
		Intent intent = new Intent(helper.context, UIShowCustomList.class);
		intent.putExtra("likelist", list);
		helper.context.startActivity(intent);
	}

	/**
	 * Shows the deleting overlay and sends the delete as a PUT. The tag is the localised delete
	 * label, which onRequestFinished maps to 10.
	 */
	static void deleteMessage(MessageBundleHelper helper, boolean useCache) {
		if (helper.container != null) {
			helper.statusText.setText(helper.context.getResources().getString(R.string.deleting_message));
			helper.container.bringToFront();
			helper.container.setVisibility(View.VISIBLE);
		}
		helper.bundleData = new RequestTask3(helper.context);
		helper.bundleData.useCache = useCache;
		helper.bundleData.delegate = helper;
		helper.bundleData.execute(TibbrUtils.buildFullUrl(ApiUrls.buildDeleteMessageUrl(helper.message.id)), "PUT",
				helper.context.getResources().getString(R.string.delete_message_button));
	}

	/**
	 * Sends a PUT that shows the current message again, tagged showMessageAction, which
	 * onRequestFinished maps to 37. flag decides whether the task may cache.
	 */
	final void submitRequest(boolean flag) {
		String str = TibbrUtils.buildFullUrl(ApiUrls.buildShowMessageUrl(this.currentMessage.id));
		
		FormSubmitTask localFormSubmitTask = new FormSubmitTask(this.context);
		localFormSubmitTask.cacheable = flag;
		localFormSubmitTask.httpMethod = "PUT";
		localFormSubmitTask.delegate = this;
		localFormSubmitTask.execute(str, null, AppConstants.showMessageAction);
	}

	/**
	 * Hides the current message (PUT to its hide path, tagged hideMessageAction) or shows it again
	 * through submitRequest.
	 */
	final void setMessageHidden(boolean hidden) {
		if (!hidden) {
			submitRequest(false);
			return;
		}
		FormSubmitTask task = new FormSubmitTask(this.context);
		task.cacheable = false;
		task.httpMethod = "PUT";
		task.delegate = this;
		task.execute(TibbrUtils.buildFullUrl(ApiUrls.buildHideMessageUrl(this.currentMessage.id)), null,
				AppConstants.hideMessageAction);
	}

	/**
	 * RSVP requests read helper.eventId, which rsvpClickListener sets. The tag equals the status,
	 * so results map to codes 5, 6 and 7.
	 */
	static void rsvpAttending(MessageBundleHelper helper) {
		RsvpRequestTask rsvpTask = new RsvpRequestTask(helper.context);
		rsvpTask.delegate = helper;
		rsvpTask.useCache = true;
		rsvpTask.send(TibbrUtils.buildFullUrl(ApiUrls.buildEventRsvpUrl(helper.eventId, "attending")),
				"attending");
	}

	static void rsvpMaybeAttending(MessageBundleHelper helper) {
		RsvpRequestTask rsvpTask = new RsvpRequestTask(helper.context);
		rsvpTask.delegate = helper;
		rsvpTask.useCache = true;
		rsvpTask.send(TibbrUtils.buildFullUrl(ApiUrls.buildEventRsvpUrl(helper.eventId, "may_be_attending")),
				"may_be_attending");
	}

	static void rsvpNotAttending(MessageBundleHelper helper) {
		RsvpRequestTask rsvpTask = new RsvpRequestTask(helper.context);
		rsvpTask.delegate = helper;
		rsvpTask.useCache = true;
		rsvpTask.send(TibbrUtils.buildFullUrl(ApiUrls.buildEventRsvpUrl(helper.eventId, "not_attending")),
				"not_attending");
	}

	static void likeOrUnlike(MessageBundleHelper helper, boolean useCache) {
		helper.toggleLike(useCache);
	}

	/**
	 * Sends the coordinates that loadFields took from the last location. A finished request tagged
	 * googlereversegeocoder maps to code 9.
	 */
	static void reverseGeocode(MessageBundleHelper helper, boolean useCache) {
		if (helper.container != null) {
			helper.statusText.setText(helper.context.getResources().getString(R.string.please_wait_text));
			helper.container.bringToFront();
			helper.container.setVisibility(View.VISIBLE);
		}
		helper.geocodeTask = new ReverseGeocodeTask(helper.context, null);
		helper.geocodeTask.delegate = helper.owner;
		helper.geocodeTask.cacheEnabled = useCache;
		helper.geocodeTask.execute(Double.valueOf(helper.owner.latitude), Double.valueOf(helper.owner.longitude));
	}

	/**
	 * Copies the parts of message that binding needs into fields: author name and image, location
	 * flags, RSVP lists and subject names.
	 */
	private void loadFields() {
		boolean systemFlag = true;
		this.messageId = this.message.id;
		this.messageContent = this.message.content;
		this.allUsers = this.message.likers;
		
		for(int i = 0; i < allUsers.size(); i++) {
			allUsers.get(i);
		}
		
		this.geoLocations = this.message.geoLocations;
		
		// latitude and longitude end up holding the last location in the list. enabled is set
		// true here and back to false when a location is exactly (0, 0).
		if(this.geoLocations != null) {
			this.enabled = true;
			for(int p = 0; p < geoLocations.size(); p++){
				GeoLocation geoLocation = this.geoLocations.get(p);
				this.latitude = geoLocation.latitude;
				this.longitude = geoLocation.longitude;
				
				if(geoLocation.latitude == 0.0 && geoLocation.longitude == 0.0) {
					this.enabled = false;
				}
				else if(geoLocation.latitude == 0.0 && geoLocation.longitude == 0.0) {
					this.enabled = false;
				}
			}
		}
		
		
		User user = this.message.user;
		// description and category hold the author's full name and profile image URL, which the
		// header and avatar use.
		this.description = user.fullName;
		this.profileImageUrl = this.category = user.profileImageUrl;
		this.isVisible = user.deleted;
		if (this.message.calendar != null) {
			this.attendingUsers = this.message.calendar.attendingUsers;
			this.mayBeAttendingUsers = this.message.calendar.mayBeAttendingUsers;
			this.notAttendingUsers = this.message.calendar.notAttendingUsers;
		}
		
		ArrayList<Subject2> localArrayList = this.message.subjects;
		
		ArrayList<String> actions = this.message.actions;
		if (actions != null && actions.size()> 0 && !actions.contains("msg_reply") && containerLayout != null) {
			containerLayout.setVisibility(View.GONE);
		}
		
		// On each call, the first custom subject and the first system subject restart baseText and
		// body, and later ones are appended with " | ". For example, custom subjects Sales and
		// Support give "Sales | Support".
		boolean flag = true;
		for (int i = 0; i < localArrayList.size(); i++) {
			Subject2 localSubject = localArrayList.get(i);
			if (localSubject.stype.equals("custom")) {
				
				if (flag == true) {
					this.baseText = localSubject.getDisplayOrName();
					flag = false;
				} else {
					this.baseText += " | " + localSubject.getDisplayOrName();
				}
			} else if (localSubject.stype.equals("system")) {
				
				if (systemFlag == true) {
					this.body = localSubject.getDisplayOrName();
					systemFlag = false;
				} else {
					this.body = this.body + " | " + localSubject.getDisplayOrName();
				}
			}
		}
		
	}

	/**
	 * Adds the typed option to pageData's poll; blank text only shows an error toast. The text is
	 * URL-encoded as UTF-8, so "Maybe later" is sent as "Maybe+later". The tag addPoll maps to
	 * code 4, which leads to a rebind.
	 */
	static void addPollOption(MessageBundleHelper helper, boolean useCache) {
		try {
			if (helper.addOptionEditText.getText().toString().trim().length() > 0) {
				if (helper.container != null) {
					helper.statusText.setText(helper.context.getResources().getString(R.string.please_wait_text));
					helper.container.bringToFront();
					helper.container.setVisibility(View.VISIBLE);
				}
				helper.apiClient = new ParamPutRequestTask(helper.context, helper);
				helper.apiClient.useCache = useCache;
				String url = TibbrUtils.buildFullUrl(ApiUrls.buildAddPollOptionUrl(helper.pageData.id,
						URLEncoder.encode(helper.addOptionEditText.getText().toString(), "UTF-8")));
				helper.apiClient.delegate = helper;
				helper.apiClient.execute("addPoll", url);
			} else {
				Toast.makeText(helper.context, R.string.add_poll_error_text, Toast.LENGTH_SHORT).show();
			}
			// The field is cleared here only when useCache is true, and the add button passes
			// false.
			if (useCache) {
				helper.addOptionEditText.setText("");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fills the subject line from items. The first subject decides the name and icon: a custom
	 * subject links to its wall, a group-owned one to the group screen, and others to a user wall.
	 * With more subjects, " . N more" opens the full list. Runs only when emptyView is set.
	 */
	private void bindSubjectViews(){
		if (this.emptyView != null) {
			String str1 = null;
			String str2 = "";
			ArrayList<Subject2> subjectArray = new ArrayList<Subject2>();
			boolean flag = true;
			String tempDispName = "";
			for (int i = 0; i < this.items.size(); i++) {
				
				Subject2 localSubject = this.items.get(i);
				subjectArray.add(localSubject);
				if (flag == true) {
					
					if (localSubject.stype.equals("custom")) {
						str1 = "";
						str1 = localSubject.getDisplayOrName();
						this.hasMore = true;
						this.isEditing = false;
						tempDispName += localSubject.getDisplayOrName();
					} else {
						if(localSubject.ownerType != null && (localSubject.ownerType).trim().equalsIgnoreCase("Group")){
							this.isEditing = true;
						}
						this.hasMore = false;
						str2 = "";
						str2 = localSubject.getDisplayOrName();
						tempDispName += localSubject.getDisplayOrName();
					}
					flag = false;
				} else {
					if (localSubject.stype.equals("custom")) {
						tempDispName += localSubject.getDisplayOrName();
					} else {
						
						tempDispName += localSubject.getDisplayOrName();
					}
				}
				// With a custom first subject, the icon follows its scope (private, protected,
				// other). Otherwise a group or person icon is used.
				if (str1 != null && str1 != "") {
					if(localSubject.scope.equalsIgnoreCase("private")) {
						peopleSubIcon.setImageResource(R.drawable.ic_private_subject_hover);
						
					}else if(localSubject.scope.equalsIgnoreCase("protected")){
						peopleSubIcon.setImageResource(R.drawable.ic_protected_subject_hover);
					} else {
						peopleSubIcon.setImageResource(R.drawable.ic_subject_2x);
					}
					
					this.peopleSubName.setText(str1);
				} else {
					if(localSubject.ownerType != null && (localSubject.ownerType).trim().equalsIgnoreCase("Group")){
						peopleSubIcon.setImageResource(R.drawable.ic_group_hover);
					}else {
						peopleSubIcon.setImageResource(R.drawable.ic_post_person);
					}
					this.peopleSubName.setText(str2);
					
				}
				
				// For example, 4 subjects give ". 3 more".
				if (this.items.size() > 1) {
					this.emptyView.setText(". "
				            + (this.items.size() - 1)
				            + " "
				            + this.context.getResources().getString(
				                    R.string.more_small_text));
					this.emptyView.setTextColor(this.context.getResources().getColor(R.color.link_blue_color));
					this.emptyView.setClickable(true);
					this.emptyView.setVisibility(View.VISIBLE);
					this.emptyView.setVisibility(View.VISIBLE);
				
				} else {
					this.emptyView.setText("");
					
				}
				this.peopleSubName.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public final void onClick(View view) {
						if(hasMore) {
							Intent localIntent = new Intent(MessageBundleHelper.this.context, UISubjectWallScreen.class);
							localIntent.putExtra("subjectId", MessageBundleHelper.this.items.get(0).id);
							localIntent.putExtra("subjectName", MessageBundleHelper.this.items.get(0).name);
							localIntent.putExtra("subjectDisplayName", MessageBundleHelper.this.items.get(0).getDisplayOrName());
							MessageBundleHelper.this.context.startActivity(localIntent);
						}else {
							if(isEditing){
								Intent localIntent = new Intent(MessageBundleHelper.this.context, UIGroupScreen.class);
								localIntent.putExtra("groupId", -1);
								localIntent.putExtra("groupName", MessageBundleHelper.this.items.get(0).name);
								localIntent.putExtra("subjectId", MessageBundleHelper.this.items.get(0).id);
								MessageBundleHelper.this.context.startActivity(localIntent);
							}
							else{
								User localUser = new User();
								localUser.id = MessageBundleHelper.this.items.get(0).userId;
								localUser.fullName  = MessageBundleHelper.this.items.get(0).getDisplayOrName();
								Intent localIntent = new Intent(MessageBundleHelper.this.context, UIUserWallScreenPager.class);
								localIntent.putExtra("userModel", localUser);
								MessageBundleHelper.this.context.startActivity(localIntent);
							}
							
						}
					}
				});
				
				this.emptyView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public final void onClick(View v) {
						Intent localIntent = new Intent(MessageBundleHelper.this.context, UIShowCustomList.class);
						localIntent.putExtra("subjectPeopleList", subjectArray);
						MessageBundleHelper.this.context.startActivity(localIntent);
						
					}
				});
			}
			// An empty more-text makes that view INVISIBLE, keeping its place. An empty name hides
			// the icon and name the same way.
			if (this.emptyView.getText().toString().trim().equals("")) {
				this.emptyView.setVisibility(View.INVISIBLE);
			} else {
				this.emptyView.setVisibility(View.VISIBLE);
			}
			
			if (this.peopleSubName.getText().toString().trim().equals("")) {
				this.peopleSubIcon.setVisibility(View.INVISIBLE);
				this.peopleSubName.setVisibility(View.INVISIBLE);
			} else {
				this.peopleSubIcon.setVisibility(View.VISIBLE);
				this.peopleSubName.setVisibility(View.VISIBLE);
				if(this.items != null && this.items.size() > 0 && this.items.get(0).actions != null
						&& this.items.get(0).actions.contains("remove_vip")){
					iconView.setVisibility(View.VISIBLE);
					iconView.bringToFront();
				}
				else{
					iconView.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Downloads to the tibbr folder on external storage. useCache becomes downloadAndOpen's first
	 * flag, which chooses the HTTPS socket factory, and the download counts as a tap for error
	 * reporting.
	 */
	static void downloadAttachment(MessageBundleHelper helper, boolean useCache) {
		helper.downloadAndOpen(useCache, TibbrUtils.buildFullUrl(helper.downloadUrl),
				Environment.getExternalStorageDirectory().getPath(), true);
	}
    private int layoutResId;
    private boolean pollEnded;
    ConcurrentHashMap voteCountViews = new ConcurrentHashMap();
    private String statusMessage = null;
    
    /**
     * The poll of the message being bound; addPollOption uses its id.
     */
    Poll pageData;          
    private String contentType;
    boolean isRefreshing;
    		
    // Attendance info
    private TextView rsvpStatusView;
    
    // Views relevant to the poll layout component
    private RelativeLayout pollPanel;
    private TextView pollEndedView;
    /**
     * Progress bar of the option last chosen in a single-select poll. It is redrawn when another
     * option is chosen.
     */
    View selectedProgressBar;
    private RelativeLayout addPollContainer;
    private int maxProgress;
    private Button addOptionButton;
    
    // Data specific to polling actions
    private View selectedVoteCountView = null;
    /**
     * Option of the last vote request. showResult updates its count and state when the request
     * finishes.
     */
    private PollOption selectedOption = null;
    
    // Request data
    String pollRequestUrl;
    String pollAction;
    int actionCode;

    /**
     * Builds the poll section, or hides it when the message has no question. Otherwise it shows an
     * ended note, one row per option with its vote count and a bar scaled to the total votes,
     * check boxes for multi-select or single-choice rows otherwise, and the add-option controls
     * when allowed.
     */
    private void updatePollView() {

        // Initialise default values
        pollPanel.setVisibility(View.GONE);
        checkBoxContainer.setVisibility(View.GONE);
        radioButtonContainer.setVisibility(View.GONE);
        if (message.question == null) return;

        pollPanel.setVisibility(View.VISIBLE);
        checkBoxContainer = ((LinearLayout) pollPanel.findViewById(R.id.checkBoxesContainer));
        radioButtonContainer = ((LinearLayout) pollPanel.findViewById(R.id.radioButtonContainer));
        addPollContainer = ((RelativeLayout) pollPanel.findViewById(R.id.addPollContainer));
        addOptionButton = ((Button) pollPanel.findViewById(R.id.addPollOptionButton));
        final Button cancelPoll = (Button) pollPanel.findViewById(R.id.cancelPollButton);
        // Bars are scaled to the total votes. With counts 3, 1 and 0 the maximum is 4, so the bars
        // fill 75%, 25% and 0%.
        maxProgress = 0;

        pageData = message.question;
        final String expiry = pageData.expiresAt;
        
        // pollEnded keeps its previous value when the poll has no expiry.
        if (expiry != null && expiry.length() > 0) {
            pollEnded = TibbrUtils.isPastDate(expiry);
        }

        // Show when the poll ended
        if (pollEnded) {
            pollEndedView.setVisibility(View.VISIBLE);
            pollEndedView.setText(context.getResources().getString(R.string.ended_text) + " " + dateFormatter.formatEventDateTime(expiry));
        } else
            pollEndedView.setVisibility(View.GONE);

        // Only one container is cleared per bind: the check-box one when it has rows, otherwise
        // the radio one.
        if (checkBoxContainer.getChildCount() > 0)
            checkBoxContainer.removeAllViews();
        else if (radioButtonContainer.getChildCount() > 0)
            radioButtonContainer.removeAllViews();

        // Total number of votes over all options
        for (int i = 0; i < pageData.options.size(); i++) 
            maxProgress += pageData.options.get(i).optionUsersCount;

        // Render as check boxes (multi select)
        if (pageData.multiSelect) {
            
            // Update visibility
            checkBoxContainer.setVisibility(View.VISIBLE);
            radioButtonContainer.setVisibility(View.GONE);

            // Foreach option
            for (int i = 0; i < pageData.options.size(); i++) {

                // Localise values
                final Poll questionRef = pageData;
                final int max = maxProgress;
                final int index = i;
                final PollOption optionRef = questionRef.options.get(index);

                // Inflate the view
                final LayoutInflater inflater = LayoutInflater.from(context);
                final View view = inflater.inflate(R.layout.view_poll_multiselect_container, null);
                final CheckBox optionsButton = (CheckBox) view.findViewById(R.id.optionsButton);
                final TextView voteCount = (TextView) view.findViewById(R.id.pollVoteCount);
                final EditText optionTitle = (EditText) view.findViewById(R.id.pollQuestionTitleValue);
                final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

                // Prepare the views
                optionTitle.setSingleLine(false);
                // Exactly one vote uses the singular text; 0 and 2 or more use the plural.
                if (optionRef.optionUsersCount == 1) 
                    voteCount.setText(context.getResources().getString(R.string.vote_text, optionRef.optionUsersCount));
                else 
                    voteCount.setText(context.getResources().getString(R.string.votes_text, optionRef.optionUsersCount));
                optionTitle.setText(optionRef.optionLabel);

                optionRef.actions.contains("unselect");
                progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.progress_bar_status_green));
                // Tapping the vote count lists the people who voted for the option.
                voteCount.setOnClickListener(new MessageBundleHelperPollVotersClickListener(this, optionRef, questionRef));
                progressBar.setMax(max);
                progressBar.setProgress(optionRef.optionUsersCount);
                progressBar.setTag(optionRef.optionLabel);
                checkBoxContainer.addView(view);

                // Set checked state 
                if (optionRef.actions.contains("unselect"))
                    optionsButton.setChecked(true);

                // Check if the poll has ended
                if (questionRef.expiresAt != null && questionRef.expiresAt.length() > 0)
                    pollEnded = (TibbrUtils.isPastDate(questionRef.expiresAt));

                // pollEnded is checked again for each row, and an ended poll disables the boxes.
                if (pollEnded)
                    optionsButton.setEnabled(false);
                else
                    optionsButton.setEnabled(true);

                optionsButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // isPressed is true only for a user touch, so programmatic changes to the
                        // checked state send nothing.
                        if (buttonView.isPressed()) {
                            selectedOption = optionRef;
                            if (isChecked) {
                                isRefreshing = true;

                                // Checking answers the option, and unchecking takes the answer
                                // back. selectedOption tells showResult which option to update.
                                pollRequestUrl = TibbrUtils.buildFullUrl(ApiUrls.buildAnswerQuestionUrl(questionRef.id, optionRef.id));
                                pollAction = "answerPoll";
                                MessageBundleHelper.sendPollRequest(MessageBundleHelper.this, false, pollAction);

                            } else {
                                isRefreshing = true;

                                pollRequestUrl = TibbrUtils.buildFullUrl(ApiUrls.buildUnanswerQuestionUrl(questionRef.id, optionRef.id));
                                pollAction = "unanswerPoll";
                                MessageBundleHelper.sendPollRequest(MessageBundleHelper.this, false, pollAction);
                            }
                        }
                    }
                });
            }
        }

        else {

            // Update visibility
            radioButtonContainer.setVisibility(View.GONE);
            // Single-select rows go into the radio container, which is shown once a row is added.
            // checkBoxes is rebuilt from scratch.
            checkBoxContainer.setVisibility(View.GONE);
            checkBoxes.clear();

            // Foreach poll option
            for (int i = 0; i < pageData.options.size(); i++) {

                // Localise values
                final Poll questionRef = pageData;
                final int max = maxProgress;
                final int index = i;
                final PollOption optionRef = questionRef.options.get(index);

                // Inflate the view
                final LayoutInflater inflater = LayoutInflater.from(context);
                final View view = inflater.inflate(R.layout.view_poll_single_select_container, null);
                final CheckBox optionsButton = (CheckBox) view.findViewById(R.id.optionsButton);
                // The box's id is its option index, which the click listener uses to find the
                // option and its row.
                optionsButton.setId(i);
                final TextView voteCount = (TextView) view.findViewById(R.id.pollVoteCount);
                final EditText optionTitle = (EditText) view.findViewById(R.id.pollQuestionTitleValue);
                final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
                if (optionRef.optionUsersCount == 1) 
                    voteCount.setText(context.getResources().getString(R.string.vote_text, optionRef.optionUsersCount));
                else
                    voteCount.setText(context.getResources().getString(R.string.votes_text, optionRef.optionUsersCount));
                optionTitle.setSingleLine(false);
                optionTitle.setText(optionRef.optionLabel);
                optionRef.actions.contains("unselect");

                // Should be green
                progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.progress_bar_status_green));
                progressBar.setMax(max);
                progressBar.setProgress(optionRef.optionUsersCount);
                // Tapping the vote count lists the people who voted for the option.
                voteCount.setOnClickListener(new MessageBundleHelperSingleSelectPollVotersClickListener(this, optionRef, questionRef));
                checkBoxes.add(optionsButton);

                // Remember the option the user already voted for
                if (optionRef.actions.contains("unselect")) {
                    // The option already voted for starts checked and becomes the remembered
                    // selection, so a new vote can first take one vote away from it.
                    optionsButton.setChecked(true);
                    progressBar.setTag(optionRef.optionLabel);
                    selectedVoteCountView = voteCount;
                    selectedOption = optionRef;
                    selectedProgressBar = progressBar;
                }

                radioButtonContainer.setVisibility(View.VISIBLE);
                radioButtonContainer.addView(view);
            }

            for (final CheckBox button : checkBoxes) {

                if (pageData.expiresAt != null && pageData.expiresAt.length() > 0)
                    pollEnded = (TibbrUtils.isPastDate(pageData.expiresAt));
                if (pollEnded) button.setEnabled(false);
                else button.setEnabled(true);

                // A tap first takes one vote from the remembered option on screen, then records
                // the tapped option as the selection. For a user tap it also sends the request.
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        
                        // Take the vote away from the previously selected option
                        if (selectedOption != null && selectedVoteCountView != null) {
                            PollOption lastOptionRef = selectedOption;
                            int lastOptionKey = lastOptionRef.id;

                            // Only counts above 0 are lowered. The changed count is copied into
                            // the message's poll, and the bar switches to the plain state drawable
                            // while keeping its bounds.
                            if (lastOptionRef.optionUsersCount > 0) {
                                lastOptionRef.optionUsersCount--;
                                MessageBundleHelper.refreshPollOption(MessageBundleHelper.this, lastOptionRef);
                                ((TextView) selectedVoteCountView).setText(context.getResources().getString(R.string.votes_text, lastOptionRef.optionUsersCount));
                                ProgressBar lastProgressBar = (ProgressBar) selectedProgressBar;
                                Rect bounds = lastProgressBar.getProgressDrawable().getBounds();
                                lastProgressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.progress_bar_states));
                                lastProgressBar.getProgressDrawable().setBounds(bounds);
                                lastProgressBar.setMax(maxProgress++);
                                lastProgressBar.setProgress(selectedOption.optionUsersCount);
                                progressBarViews.remove(Integer.valueOf(lastOptionKey));
                                voteCountViews.remove(Integer.valueOf(lastOptionKey));
                            }
                        }
                        // The tapped option's row is found through the index stored as the box id.
                        final int index = v.getId();
                        final PollOption optionRef = pageData.options.get(index);
                        RelativeLayout buttonView = (RelativeLayout) radioButtonContainer.getChildAt(index).findViewById(R.id.pollContainer);
                        voteCountViews.put(optionRef.id, buttonView.findViewById(R.id.pollVoteCount));
                        progressBarViews.put(optionRef.id, buttonView.findViewById(R.id.progressBar));
                        selectedVoteCountView = buttonView.findViewById(R.id.pollVoteCount);
                        selectedOption = optionRef;
                        selectedProgressBar = buttonView.findViewById(R.id.progressBar);

                        if (v.isPressed()) {
                            // Tapping the option already voted for takes the vote back and clears
                            // every box. Tapping another option answers it and leaves only that
                            // box checked.
                            if (optionRef.actions.contains("unselect")) {
                                isRefreshing = true;
                                pollRequestUrl = TibbrUtils.buildFullUrl(ApiUrls.buildUnanswerQuestionUrl(pageData.id, optionRef.id));
                                pollAction = "unanswerPoll";
                                MessageBundleHelper.sendPollRequest(MessageBundleHelper.this, false, pollAction);
                                for (int i = 0; i < checkBoxes.size(); i++)
                                    checkBoxes.get(i).setChecked(false);
                            } else {
                                isRefreshing = true;
                                pollRequestUrl = TibbrUtils.buildFullUrl(ApiUrls.buildAnswerQuestionUrl(pageData.id, optionRef.id));
                                pollAction = "answerPoll";
                                MessageBundleHelper.sendPollRequest(MessageBundleHelper.this, false, pollAction);
                                for (int i = 0; i < checkBoxes.size(); i++)
                                    checkBoxes.get(i).setChecked(false);
                                checkBoxes.get(v.getId()).setChecked(true);
                            }
                        }
                    }
                });
            }   
        }

        // Let others add options while the poll is open
        if (pageData.allowOthersToAddOptions && !pollEnded) {
            // Others can add options only while the poll is open and allows it. Add shows the
            // entry row, and Cancel clears and hides it.
            addOptionButton.setVisibility(View.VISIBLE);

            addOptionEditText = ((EditText) addPollContainer.findViewById(R.id.addAnOptionTextView));
            addOptionEditText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    addOptionEditText.setFocusable(true);
                }
            });

            final Button button = (Button) addPollContainer.findViewById(R.id.addPollButton);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The typed option is sent without clearing the field here.
                    MessageBundleHelper.addPollOption(MessageBundleHelper.this, false);
                }
            });
            addOptionButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    addOptionEditText.setFocusable(true);
                    addOptionButton.setVisibility(View.GONE);
                    addOptionEditText.requestFocus();
                    addPollContainer.setVisibility(View.VISIBLE);
                }
            });
            cancelPoll.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    addPollContainer.setVisibility(View.GONE);
                    addOptionEditText.setText("");
                    addOptionButton.setVisibility(View.VISIBLE);
                }
            });
        } else {
            addOptionButton.setVisibility(View.GONE);
            addPollContainer.setVisibility(View.GONE);
        }
    }

    // Opens the downloaded attachment, videos and audio in the inline player
    static void openAttachment(MessageBundleHelper helper, boolean refresh) {
        // When no local file path is returned, nothing is opened. The tapped attachment left its
        // URL in filePath and its content type in downloadUrl.
        helper.contentType = helper.downloadUrl;
        // Downloads into tibbrTemp. refresh chooses the HTTPS socket factory, as in fetchBundles.
        String localPath = helper.downloadToTempFile(refresh, helper.filePath);
        if (localPath != null) {
            Intent intent = new Intent("android.intent.action.VIEW");
            // Content types containing a media word (video, mp4, avi, mpg, mov, mp3, wav, 3gp)
            // open the inline player. Everything else goes to an ACTION_VIEW intent.
            if (!helper.owner.contentType.contains("video") && !helper.owner.contentType.contains("mp4")
                    && !helper.owner.contentType.contains("avi") && !helper.owner.contentType.contains("mpg")
                    && !helper.owner.contentType.contains("mov") && !helper.owner.contentType.contains("mp3")
                    && !helper.owner.contentType.contains("wav") && !helper.owner.contentType.contains("3gp")) {
                // PNG files get an explicit image/png type. Other files rely on the URI alone.
                if (!helper.contentType.contains("png") && !helper.contentType.contains("PNG")) {
                    intent.setData(Uri.parse("file://" + localPath));
                } else {
                    intent.setDataAndType(Uri.parse("file://" + localPath), "image/png");
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                try {
                    helper.owner.context.startActivity(intent);
                    try {
                        new ExifInterface(localPath).setAttribute("Orientation", "90");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } catch (ActivityNotFoundException e) {
                    // The extension runs from the last "." to the end of the name, so "report.pdf"
                    // gives ".pdf"; a name without a dot is shown whole.
                    helper.errorMessage = helper.context.getResources()
                            .getString(R.string.no_application_available_to_view_text) + " "
                            + helper.owner.fileName.substring(Math.max(helper.owner.fileName.lastIndexOf("."), 0), helper.owner.fileName.length()) + " "
                            + helper.context.getResources().getString(R.string.file_text);
                }
            } else {
                Intent playerIntent = new Intent(helper.context, VideoPlayerInlineActivity.class);
                playerIntent.putExtra("fileName", "file://" + localPath);
                playerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                helper.owner.context.startActivity(playerIntent);
            }
        }
    }

    /**
     * For 0 replies, hides the count and shows the plain icon. Any other count shows the
     * highlighted icon and the number; for example, 5 shows "5".
     */
    private void updateCommentCount() {
        if (commentCountView != null) {
            if (message.repliesCount == 0) {
                commentLabelView.setVisibility(View.GONE);
                commentIcon.setImageResource(R.drawable.ic_tib_comments);
                commentCountView.setVisibility(TextView.GONE);
            } else {
                commentIcon.setImageResource(R.drawable.ic_tib_comments_selected);
                commentLabelView.setVisibility(View.VISIBLE);
                commentCountView.setVisibility(TextView.VISIBLE);
                commentCountView.setText("" + message.repliesCount);
            }
        }
    }

    // Shows the wait overlay and sends a PUT request for the current message
    static void sendMessagePut(MessageBundleHelper helper, boolean refresh) {
        if (helper.container != null) {
            helper.statusText.setText(helper.context.getResources().getString(R.string.please_wait_text));
            helper.container.bringToFront();
            helper.container.setVisibility(View.VISIBLE);
        }
        String url = TibbrUtils.buildFullUrl(ApiUrls.buildMessageEditUrl(helper.currentMessage.id));
        RequestTask3 request = new RequestTask3(helper.context);
        request.useCache = refresh;
        request.delegate = helper;
        request.execute(url, "PUT", RequestConstants.DEFAULT_TYPE);
    }

    // Handle RSVP counts
    private void updateRsvpCounts() {

        // Writes the status text first, then the counts. Each count starts as the size of its user
        // list and is replaced by the calendar's count when that is 0 or more. With two attending
        // users listed and attendingCount 7 the view shows "7 "; with attendingCount -1 it shows
        // "2 ".
        String rsvpState = message.calendar.currentUserStatus;
        if (rsvpState == null) rsvpStatusView.setText(context.getResources().getString(R.string.rsvp_not_responded_yet_text));
        else if (rsvpState.equalsIgnoreCase("attending")) rsvpStatusView.setText(context.getResources().getString(R.string.rsvp_responded_as_attending_text));
        else if (rsvpState.equalsIgnoreCase("may_be_attending")) rsvpStatusView.setText(context.getResources().getString(R.string.rsvp_responded_as_may_be_attending_text));
        else if (rsvpState.equalsIgnoreCase("not_attending")) rsvpStatusView.setText(context.getResources().getString(R.string.rsvp_responded_as_not_attending_text));

        // Set the count text values, preferring the explicit counts when present
        attendingCountView.setText(message.calendar.attendingUsers.size() + " ");
        mayBeAttendingCountView.setText(message.calendar.mayBeAttendingUsers.size() + " ");
        notAttendingCountView.setText(message.calendar.notAttendingUsers.size() + " ");
        if (message.calendar.attendingCount >= 0) attendingCountView.setText(message.calendar.attendingCount + " ");
        if (message.calendar.mayBeAttendingCount >= 0) mayBeAttendingCountView.setText(message.calendar.mayBeAttendingCount + " ");
        if (message.calendar.notAttendingCount >= 0) notAttendingCountView.setText(message.calendar.notAttendingCount + " ");
    }
    private int fetchLimit;    
    private int columnCount;
    private String urlPath;    
    
    /**
     * Below API 4.1, builds the likers sentence from the likers list. If the user liked the
     * message, it starts with You and adds one other name for two likers, or "N more" (likers
     * minus one) for three or more. Otherwise it names the first liker, the first two, or the
     * first and "N more". Exceptions are printed.
     */
    private void refreshBundleViews()
    {
        try {
            
            bodyView.setVisibility(View.GONE);
            likeSecondUserNameView.setVisibility(View.GONE);
            andTextView.setVisibility(View.GONE);
            likeSecondNameView.setVisibility(View.GONE);
            likeThisTextView.setVisibility(View.GONE);
            if (likeUsers.size() > 0) 
            {    
                int totalLikeCount = likeUsers.size();
                countView.setVisibility(View.VISIBLE);
                countLabelView.setVisibility(View.VISIBLE);
                if(likeUsers.size() > 0)
                {
                    countView.setText(String.valueOf(totalLikeCount));
                }else 
                {
                    countView.setText("");
                }  
                bodyView.setVisibility(View.VISIBLE);
                andTextView.setVisibility(View.VISIBLE);
                likeSecondNameView.setVisibility(View.VISIBLE);
                likeThisTextView.setVisibility(View.VISIBLE);
                
                if (message.actions.contains(currentUserId)) 
                {
                    countView.setTextColor(context.getResources().getColor(R.color.gray_comment));
                    countLabelView.setTextColor(context.getResources().getColor(R.color.gray_comment));
                    bodyView.setText(context.getResources().getString(R.string.you_text)); 
                    bodyView.setTextColor(context.getResources().getColor(android.R.color.darker_gray));                   
                    andTextView.setTextColor(context.getResources().getColor(android.R.color.darker_gray));                    
                    likeThisTextView.setTextColor(context.getResources().getColor(android.R.color.darker_gray));                    
                    likeSecondNameView.setTextColor(context.getResources().getColor(R.color.link_blue_color));
                    likeThisTextView.setVisibility(View.VISIBLE); 
                    // For example, 4 likers including the user show "You" with "3 more".
                    if (likeUsers.size() >= 3 ) 
                    {
                        andTextView.setVisibility(View.VISIBLE);
                        likeSecondNameView.setText((likeUsers.size() - 1)+" "+context.getResources().getString(R.string.more_small_text));
                    }
                    else if (likeUsers.size() >= 2) 
                    {
                        andTextView.setVisibility(View.VISIBLE);
                        // With two likers, the other name is shown, found by comparing full names
                        // with the user's own.
                        if(!AppSettings.getUserFullName().equalsIgnoreCase(likeUsers.get(0).fullName))                    
                        {
                            likeSecondNameView.setText(likeUsers.get(0).fullName); 
                        }else 
                        {
                            likeSecondNameView.setText(likeUsers.get(1).fullName); 
                        }
                    }  
                    else if(likeUsers.size() > 0) 
                    {
                        andTextView.setVisibility(View.GONE);
                        likeSecondNameView.setVisibility(View.GONE);
                    }                
                }
                else 
                {
                    countView.setTextColor(Resources.getSystem().getColor(android.R.color.darker_gray));
                    countLabelView.setTextColor(Resources.getSystem().getColor(android.R.color.darker_gray));
                    bodyView.setTextColor(context.getResources().getColor(R.color.link_blue_color));
                    likeSecondNameView.setTextColor(context.getResources().getColor(R.color.link_blue_color));
                    if (likeUsers.size() >= 3) 
                    {  
                        bodyView.setText(likeUsers.get(0).fullName);
                        andTextView.setVisibility(View.VISIBLE);
                        likeSecondNameView.setText((likeUsers.size() - 1)+" "+context.getResources().getString(R.string.more_small_text));                    
                        likeThisTextView.setVisibility(View.VISIBLE);
                    }
                    else 
                    {
                        if(likeUsers.size() >= 2)
                        {                        
                            bodyView.setText(likeUsers.get(0).fullName);
                            andTextView.setVisibility(View.VISIBLE);
                            likeSecondNameView.setText(likeUsers.get(1).fullName);
                            likeThisTextView.setVisibility(View.VISIBLE);
                        } else if (likeUsers.size() > 0)
                        {
                            bodyView.setText(likeUsers.get(0).fullName);
                            andTextView.setVisibility(View.GONE);
                            likeSecondNameView.setVisibility(View.GONE);
                            likeThisTextView.setVisibility(View.VISIBLE);
                        }
                    }                
                }
                
                // Tapping the first name opens that liker's wall, unless it shows You.
                bodyView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (bodyView.getVisibility() == View.VISIBLE) 
                        {
                            if(!bodyView.getText().toString().equalsIgnoreCase(context.getResources().getString(R.string.you_text)) && 
                                    !bodyView.getText().toString().equalsIgnoreCase(context.getResources().getString(R.string.you_text)+","))
                            {
                                final int id = likeUsers.get(0).id;
                                final String login = likeUsers.get(0).login;
                                final String firstName = likeUsers.get(0).firstName;
                                final String lastName = likeUsers.get(0).lastName;
                                //Passing data to User Model so that User wall activity can use this data.
                                User user = new User();
                                user.id = id;
                                user.login = login;
                                user.firstName = firstName;
                                user.lastName = lastName;
                                user.fullName=likeUsers.get(0).fullName;
                                Intent intent = new Intent(context, UIUserWallScreenPager.class);
                                intent.putExtra("userModel", user);
                                context.startActivity(intent);                      
                            }
                        }                
                    }
                });
                
                likeSecondNameView.setOnClickListener(new OnClickListener() {
                    private ArrayList<User> matchedUsers;
                    @Override
                    public void onClick(View v) {
                        // For three or more likers the whole list opens. For two, the liker who is
                        // not the user opens, or the second liker when the user did not like it.
                        if (likeSecondNameView.getVisibility() == View.VISIBLE && likeUsers.size() >= 3) 
                        {   
                            matchedUsers = new ArrayList<User>();
                            for(int i=0;i<likeUsers.size();i++)
                            {
                                matchedUsers.add(likeUsers.get(i));
                            }
                            showLikeList(MessageBundleHelper.this, matchedUsers);                
                        }   
                        else if(likeSecondNameView.getVisibility() == View.VISIBLE && likeUsers.size() == 2)
                        {
                            if (message.actions.contains(currentUserId)) 
                            {
                                // Open the liker who is not the current user
                                final int id = (AppSettings.getUserFullName().equalsIgnoreCase(likeUsers.get(0).fullName)) ? likeUsers.get(1).id: likeUsers.get(0).id;
                                final String login = (AppSettings.getUserFullName().equalsIgnoreCase(likeUsers.get(0).fullName)) ? likeUsers.get(1).login: likeUsers.get(0).login;
                                final String firstName = (AppSettings.getUserFullName().equalsIgnoreCase(likeUsers.get(0).fullName)) ? likeUsers.get(1).firstName: likeUsers.get(0).firstName;
                                final String lastName = (AppSettings.getUserFullName().equalsIgnoreCase(likeUsers.get(0).fullName)) ? likeUsers.get(1).lastName: likeUsers.get(0).lastName;
                                //Passing data to User Model so that User wall activity can use this data.
                                User user = new User();
                                user.id = id;
                                user.login = login;
                                user.firstName = firstName;
                                user.lastName = lastName;
                                user.fullName=(AppSettings.getUserFullName().equalsIgnoreCase(likeUsers.get(0).fullName)) ? likeUsers.get(1).fullName: likeUsers.get(0).fullName;
                                Intent intent = new Intent(context, UIUserWallScreenPager.class);
                                intent.putExtra("userModel", user);
                                context.startActivity(intent);   
                            }
                            else
                            {
                                final int id = likeUsers.get(1).id;
                                final String login = likeUsers.get(1).login;
                                final String firstName = likeUsers.get(1).firstName;
                                final String lastName = likeUsers.get(1).lastName;
                                //Passing data to User Model so that User wall activity can use this data.
                                User user = new User();
                                user.id = id;
                                user.login = login;
                                user.firstName = firstName;
                                user.lastName = lastName;
                                user.fullName=likeUsers.get(1).fullName;
                                Intent intent = new Intent(context, UIUserWallScreenPager.class);
                                intent.putExtra("userModel", user);
                                context.startActivity(intent);
                            }                
                        }              
                    }
                });            
            }
            else 
            {
                countView.setVisibility(View.GONE);
                countLabelView.setVisibility(View.GONE);
            }                          
        } catch (Exception e) { 
            e.printStackTrace(); 
        }
    }
    
    /**
     * From API 4.1 on, builds the likers sentence from likesCount and the first two likers. Liked
     * by the user with likesCount 5 gives "You, <other>" and "3 more"; not liked with 5 gives
     * "<first>, <second>" and "3 more". Counts of 2 and 1 name fewer people. Exceptions are
     * swallowed.
     */
    private void refreshLikeViews()
    {
        try
        {
            bodyView.setVisibility(View.GONE);
            likeSecondUserNameView.setVisibility(View.GONE);
            andTextView.setVisibility(View.GONE);
            likeSecondNameView.setVisibility(View.GONE);
            likeThisTextView.setVisibility(View.GONE); 
            if (likeUsers.size() > 0) 
            {
                int totalLikeCount = message.likesCount;
                countView.setVisibility(View.VISIBLE);
                countLabelView.setVisibility(View.VISIBLE);
                if(totalLikeCount > 0)
                {
                    countView.setText(String.valueOf(totalLikeCount));
                } else {
                    countView.setText("");
                }
                bodyView.setVisibility(View.VISIBLE);
                likeSecondUserNameView.setVisibility(View.VISIBLE);
                andTextView.setVisibility(View.VISIBLE);
                likeSecondNameView.setVisibility(View.VISIBLE);
                likeThisTextView.setVisibility(View.VISIBLE);
                if (message.actions.contains(currentUserId)) 
                {
                    countView.setTextColor(context.getResources().getColor(R.color.gray_comment));
                    countLabelView.setTextColor(context.getResources().getColor(R.color.gray_comment));
                    bodyView.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
                    andTextView.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
                    likeThisTextView.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
                    likeSecondUserNameView.setTextColor(context.getResources().getColor(R.color.link_blue_color));
                    likeSecondNameView.setTextColor(context.getResources().getColor(R.color.link_blue_color));
                    likeThisTextView.setVisibility(View.VISIBLE); 
                    if (message.likesCount >= 3) 
                    {                        
                        likeSecondUserNameView.setVisibility(View.VISIBLE);
                        andTextView.setVisibility(View.VISIBLE);
                        bodyView.setText(context.getResources().getString(R.string.you_text) + ",");
                        if(!AppSettings.getUserFullName().equalsIgnoreCase(likeUsers.get(0).fullName))                    
                        {
                            likeSecondUserNameView.setText(likeUsers.get(0).fullName); 
                        }else 
                        {
                            likeSecondUserNameView.setText(likeUsers.get(1).fullName); 
                        }
                        // N more is likesCount minus the two people named, so 5 gives 3.
                        likeSecondNameView.setText((message.likesCount - 2) +" "+context.getResources().getString(R.string.more_small_text)); 
                    }
                    else if(message.likesCount == 2)
                    { 
                        andTextView.setVisibility(View.VISIBLE);
                        likeSecondUserNameView.setVisibility(View.GONE);
                        bodyView.setText(context.getResources().getString(R.string.you_text));
                        if(!AppSettings.getUserFullName().equalsIgnoreCase(likeUsers.get(0).fullName))                    
                        {
                            likeSecondNameView.setText(likeUsers.get(0).fullName); 
                        }else 
                        {
                            likeSecondNameView.setText(likeUsers.get(1).fullName); 
                        }                   
                    }
                    else if(message.likesCount == 1)
                    {
                        bodyView.setText(context.getResources().getString(R.string.you_text));
                        andTextView.setVisibility(View.GONE);
                        likeSecondNameView.setVisibility(View.GONE);
                        likeSecondUserNameView.setVisibility(View.GONE);
                    }
                }
                else 
                {
                    countView.setTextColor(Resources.getSystem().getColor(android.R.color.darker_gray));
                    countLabelView.setTextColor(Resources.getSystem().getColor(android.R.color.darker_gray));
                    bodyView.setTextColor(context.getResources().getColor(R.color.link_blue_color));
                    likeSecondNameView.setTextColor(context.getResources().getColor(R.color.link_blue_color));
                    likeSecondUserNameView.setTextColor(context.getResources().getColor(R.color.link_blue_color));
                    if (message.likesCount >= 3) 
                    {  
                        likeSecondUserNameView.setVisibility(View.VISIBLE);
                        bodyView.setText(likeUsers.get(0).fullName + ",");
                        andTextView.setVisibility(View.VISIBLE);
                        likeSecondUserNameView.setText(likeUsers.get(1).fullName);
                        likeSecondNameView.setText((message.likesCount - 2)+" "+context.getResources().getString(R.string.more_small_text));                    
                        likeThisTextView.setVisibility(View.VISIBLE);
                    }
                    else 
                    {
                        if(message.likesCount == 2)
                        {    
                            likeSecondUserNameView.setVisibility(View.GONE);
                            bodyView.setText(likeUsers.get(0).fullName);
                            andTextView.setVisibility(View.VISIBLE);
                            likeSecondNameView.setText(likeUsers.get(1).fullName);
                            likeThisTextView.setVisibility(View.VISIBLE);
                        } else if (message.likesCount == 1)
                        {
                            bodyView.setText(likeUsers.get(0).fullName);
                            andTextView.setVisibility(View.GONE);
                            likeSecondNameView.setVisibility(View.GONE);
                            likeSecondUserNameView.setVisibility(View.GONE);
                            likeThisTextView.setVisibility(View.VISIBLE);                            
                        }
                    }                
                }
                
                bodyView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (bodyView.getVisibility() == View.VISIBLE) 
                        {
                            if(!bodyView.getText().toString().equalsIgnoreCase(context.getResources().getString(R.string.you_text)) && 
                                    !bodyView.getText().toString().equalsIgnoreCase(context.getResources().getString(R.string.you_text)+","))
                            {
                                final int id = likeUsers.get(0).id;
                                final String login = likeUsers.get(0).login;
                                final String firstName = likeUsers.get(0).firstName;
                                final String lastName = likeUsers.get(0).lastName;
                                User user = new User();
                                user.id = id;
                                user.login = login;
                                user.firstName = firstName;
                                user.lastName = lastName;
                                user.fullName=likeUsers.get(0).fullName;
                                Intent intent = new Intent(context, UIUserWallScreenPager.class);
                                intent.putExtra("userModel", user);
                                context.startActivity(intent);                      
                            }
                        }                
                    }
                });
                
                // Opens likeUsers.get(1), unless the sentence starts with "You,", in which case it
                // opens likeUsers.get(0).
                likeSecondUserNameView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (likeSecondUserNameView.getVisibility() == View.VISIBLE
                                && !bodyView.getText().toString().equalsIgnoreCase(context.getResources().getString(R.string.you_text)+","))
                        {
                            final int id = likeUsers.get(1).id;
                            final String login = likeUsers.get(1).login;
                            final String firstName = likeUsers.get(1).firstName;
                            final String lastName = likeUsers.get(1).lastName;
                            User user = new User();
                            user.id = id;
                            user.login = login;
                            user.firstName = firstName;
                            user.lastName = lastName;
                            user.fullName=likeUsers.get(1).fullName;
                            Intent intent = new Intent(context, UIUserWallScreenPager.class);
                            intent.putExtra("userModel", user);
                            context.startActivity(intent);
                        }else 
                        {
                            final int id = likeUsers.get(0).id;
                            final String login = likeUsers.get(0).login;
                            final String firstName = likeUsers.get(0).firstName;
                            final String lastName = likeUsers.get(0).lastName;
                            User user = new User();
                            user.id = id;
                            user.login = login;
                            user.firstName = firstName;
                            user.lastName = lastName;
                            user.fullName=likeUsers.get(0).fullName;
                            Intent intent = new Intent(context, UIUserWallScreenPager.class);
                            intent.putExtra("userModel", user);
                            context.startActivity(intent);
                        }
                    }
                });
                
                likeSecondNameView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (likeSecondNameView.getVisibility() == View.VISIBLE && message.likesCount >= 3) 
                        {                 
                            // The full list is handed to another screen through the "controller"
                            // and "id" extras instead of using likeUsers, so it is not limited to
                            // the entries held here.
                            Intent intent = new Intent(context, UIShowPeopleList.class); 
                            intent.putExtra("controller", "LIKE_USERS");
                            intent.putExtra("id", message.id);
                            context.startActivity(intent);                   
                        }else if(message.likesCount == 2)
                        {  
                            // For two likes, the liker who is not the user opens, or the second
                            // liker when the user did not like it.
                            if (message.actions.contains(currentUserId)) 
                            {      
                                // Open the liker who is not the current user
                                final int id = (AppSettings.getUserFullName().equalsIgnoreCase(likeUsers.get(0).fullName)) ? likeUsers.get(1).id: likeUsers.get(0).id;
                                final String login = (AppSettings.getUserFullName().equalsIgnoreCase(likeUsers.get(0).fullName)) ? likeUsers.get(1).login: likeUsers.get(0).login;
                                final String firstName = (AppSettings.getUserFullName().equalsIgnoreCase(likeUsers.get(0).fullName)) ? likeUsers.get(1).firstName: likeUsers.get(0).firstName;
                                final String lastName = (AppSettings.getUserFullName().equalsIgnoreCase(likeUsers.get(0).fullName)) ? likeUsers.get(1).lastName: likeUsers.get(0).lastName;
                                //Passing data to User Model so that User wall activity can use this data.
                                User user = new User();
                                user.id = id;
                                user.login = login;
                                user.firstName = firstName;
                                user.lastName = lastName;
                                user.fullName=(AppSettings.getUserFullName().equalsIgnoreCase(likeUsers.get(0).fullName)) ? likeUsers.get(1).fullName: likeUsers.get(0).fullName;
                                Intent intent = new Intent(context, UIUserWallScreenPager.class); 
                                intent.putExtra("userModel", user);
                                context.startActivity(intent);
                            }
                            else {
                                final int id = likeUsers.get(1).id;
                                final String login = likeUsers.get(1).login;
                                final String firstName = likeUsers.get(1).firstName;
                                final String lastName = likeUsers.get(1).lastName;
                                //Passing data to User Model so that User wall activity can use this data.
                                User user = new User();
                                user.id = id;
                                user.login = login;
                                user.firstName = firstName;
                                user.lastName = lastName;
                                user.fullName=likeUsers.get(1).fullName;
                                Intent intent = new Intent(context, UIUserWallScreenPager.class); 
                                intent.putExtra("userModel", user);
                                context.startActivity(intent);
                            }                
                        }                
                    }
                });
            }
            else {
                countView.setVisibility(View.GONE);
                countLabelView.setVisibility(View.GONE);
            }
            
        }catch(Exception E)
        {
            
        }
    }

    /**
     * File that downloadBundle checks before asking whether to overwrite.
     */
    private File cacheFile;
    /**
     * Created in the constructor. The first bind registers replyCountReceiver and
     * downloadReceiver2, registerReceivers registers the other four, and unregisterReceivers
     * removes all six.
     */
    private BroadcastReceiver replyCountReceiver, downloadReceiver, messageUpdateReceiver, likeReceiver, refreshReceiver, downloadReceiver2;
    /**
     * True after a bind registered the reply-count and download-complete receivers, until
     * unregisterReceivers clears it.
     */
    private boolean receiversRegistered;
    private int rowCount;
    /**
     * URL of the file being previewed. It is set by BundleFetchTask before the background step and
     * cleared afterwards.
     */
    private String filePath;
    // Handler message codes sent when a request fails with "No peer certificate"
    int starCertErrorWhat = 100;
    int unstarCertErrorWhat = 101;
    int answerPollCertErrorWhat = 102;
    int unanswerPollCertErrorWhat = 103;
    int attendingCertErrorWhat = 104;
    int maybeAttendingCertErrorWhat = 105;
    int notAttendingCertErrorWhat = 106;
    int geocoderCertErrorWhat = 107;
    int deleteCertErrorWhat = 108;
    int likeCertErrorWhat = 109;
    int unlikeCertErrorWhat = 110;
    int hideMessageCertErrorWhat = 111;
    int showMessageCertErrorWhat = 112;
    int addPollCertErrorWhat = 113;

    /**
     * Fetches only when WRITE_EXTERNAL_STORAGE is granted. Otherwise the permission is requested
     * and nothing is fetched now; context must be an Activity for that request.
     */
    static void fetchBundlesWithPermission(MessageBundleHelper helper) {
        if (PermissionHelper.isGranted(helper.context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            helper.fetchBundles();
        } else {
            PermissionHelper.requestPermission((Activity) helper.context,
                    "android.permission.WRITE_EXTERNAL_STORAGE", 133,
                    R.string.activity_main_rational_write_media_permission);
        }
    }

    /**
     * Same permission check for saving, with a different request code from the preview path.
     */
    static void downloadBundleWithPermission(MessageBundleHelper helper) {
        if (PermissionHelper.isGranted(helper.context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            helper.downloadBundle();
        } else {
            PermissionHelper.requestPermission((Activity) helper.context,
                    "android.permission.WRITE_EXTERNAL_STORAGE", 134,
                    R.string.activity_main_rational_write_media_permission);
        }
    }

    /**
     * The task's flag is true when certificate validation is off, which makes the download use
     * TlsSocketFactory.
     */
    public final void fetchBundles() {
        if (AppSettings.isValidateSslCert())
            new BundleFetchTask((byte) 0).execute(false);
        else
            new BundleFetchTask((byte) 0).execute(true);
    }

    /**
     * Previews an attachment. onPreExecute builds filePath and shows the overlay on the UI thread;
     * doInBackground downloads and opens the file through openAttachment; onPostExecute shows any
     * error or server message, hides the overlay and clears filePath.
     */
    final class BundleFetchTask extends AsyncTask {

        private BundleFetchTask() {
        }

        BundleFetchTask(byte ignored) {
            this();
        }

        @Override
        protected final void onPreExecute() {
            // filePath is built here, on the UI thread, before openAttachment reads it in the
            // background.
            filePath = TibbrUtils.buildFullUrl(owner.bundleId);
            if( container != null ) {
                statusText.setText(context.getResources().getString(R.string.please_wait_text));
                container.bringToFront();
                container.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected final Object doInBackground(Object... params) {
            // Nothing is fetched without a content type. The result is then whatever errorMessage
            // already holds.
            if(owner.downloadUrl != null) {
                Boolean val = (Boolean)params[0];
                MessageBundleHelper.openAttachment(MessageBundleHelper.this, val);
            }
            return errorMessage;
        }

        @Override
        protected final void onPostExecute(Object result) {

            String errMsg = (String)result;
            // No toast for the "No peer certificate" failure, which downloadToTempFile reports
            // through the handler.
            if(errMsg != null && !isCancelled) {
                Toast.makeText(owner.context,errMsg, Toast.LENGTH_SHORT).show();
            }
            if(downloadTag != null && downloadTag.trim().length() > 0 && !isCancelled) {
                Toast.makeText(owner.context, downloadTag, Toast.LENGTH_SHORT).show();
            }
            if(container != null) {
                container.setVisibility(View.GONE);
            }
            filePath = "";
        }
    }

    /**
     * Saves the tapped attachment under the tibbr folder and asks before overwriting a file of the
     * same name. In both cases DownloadTask gets true when certificate validation is off.
     */
    public final void downloadBundle(){
        String downloadPath = Environment.getExternalStorageDirectory().getPath();
        try{
            cacheFile = new File(downloadPath + "/tibbr/",fileName);
        }catch (Exception e){}
        if(cacheFile != null && cacheFile.exists()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setMessage(context.getResources().getString(R.string.file_exists_download_text));
            alertDialogBuilder.setPositiveButton(context.getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if( AppSettings.isValidateSslCert())
                        new DownloadTask((byte) 0).execute(false);
                    else
                        new DownloadTask((byte) 0).execute(true);
                }
            });
            alertDialogBuilder.setNegativeButton(context.getResources().getString(R.string.cancel_text_capital_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialogBuilder.show();
        }else{
            if( AppSettings.isValidateSslCert())
                new DownloadTask((byte) 0).execute(false);
            else
                new DownloadTask((byte) 0).execute(true);
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, so
     * each of these six must be registered when this runs.
     */
    public final void unregisterReceivers() {
        context.unregisterReceiver(this.replyCountReceiver);
        context.unregisterReceiver(this.likeReceiver);
        context.unregisterReceiver(this.refreshReceiver);
        context.unregisterReceiver(this.downloadReceiver2);
        context.unregisterReceiver(this.messageUpdateReceiver);
        context.unregisterReceiver(this.downloadReceiver);
        // Clearing the flag makes the next bind register the reply-count and download-complete
        // receivers again.
        receiversRegistered = false;
    }

    /**
     * Reports a failed request. For a "No peer certificate" error, the request tag selects one of
     * the certificate codes, which showResult turns into a dialog. Code 8 is then always posted,
     * which hides the overlay without a rebind. e must be the error text, since it is cast to
     * String.
     */
    @Override
    public final void onRequestFailed(Object e, final IURLRequest request) {
        if ((e != null) && (request != null)) {
            if (request.getRequestTag() != null) {
                Exception error = new Exception((String) e);
                if (error.getMessage() != null) {
                    if ((error.getMessage().contains("No peer certificate")) && (request.getRequestTag().equals("star"))) {
                        handler.sendEmptyMessage(starCertErrorWhat);
                    } else if ((error.getMessage().contains("No peer certificate")) && (request.getRequestTag().equals("unstar"))) {
                        handler.sendEmptyMessage(unstarCertErrorWhat);
                    } else if ((error.getMessage().contains("No peer certificate")) && (request.getRequestTag().equals("answerPoll"))) {
                        handler.sendEmptyMessage(answerPollCertErrorWhat);
                    } else if ((error.getMessage().contains("No peer certificate")) && (request.getRequestTag().equals("unanswerPoll"))) {
                        handler.sendEmptyMessage(unanswerPollCertErrorWhat);
                    } else if ((error.getMessage().contains("No peer certificate")) && (request.getRequestTag().equals("attending"))) {
                        handler.sendEmptyMessage(attendingCertErrorWhat);
                    } else if ((error.getMessage().contains("No peer certificate")) && (request.getRequestTag().equals("may_be_attending"))) {
                        handler.sendEmptyMessage(maybeAttendingCertErrorWhat);
                    } else if ((error.getMessage().contains("No peer certificate")) && (request.getRequestTag().equals("not_attending"))) {
                        handler.sendEmptyMessage(notAttendingCertErrorWhat);
                    } else if ((error.getMessage().contains("No peer certificate")) && (request.getRequestTag().equals("googlereversegeocoder"))) {
                        handler.sendEmptyMessage(geocoderCertErrorWhat);
                    } else if ((error.getMessage().contains("No peer certificate")) && (request.getRequestTag().equals(context.getResources().getString(R.string.delete_message_button)))) {
                        handler.sendEmptyMessage(deleteCertErrorWhat);
                    } else if ((error.getMessage().contains("No peer certificate")) && (request.getRequestTag().equals(context.getResources().getString(R.string.like_message_text)))) {
                        handler.sendEmptyMessage(likeCertErrorWhat);
                    } else if ((error.getMessage().contains("No peer certificate")) && (request.getRequestTag().equals(context.getResources().getString(R.string.unlike_message_text)))) {
                        handler.sendEmptyMessage(unlikeCertErrorWhat);
                    } else if ((error.getMessage().contains("No peer certificate")) && (request.getRequestTag().equals(AppConstants.hideMessageAction))) {
                        handler.sendEmptyMessage(hideMessageCertErrorWhat);
                    } else if ((error.getMessage().contains("No peer certificate")) && (request.getRequestTag().equals(AppConstants.showMessageAction))) {
                        handler.sendEmptyMessage(showMessageCertErrorWhat);
                    } else if ((error.getMessage().contains("No peer certificate")) && (request.getRequestTag().equals("addPoll"))) {
                        handler.sendEmptyMessage(addPollCertErrorWhat);
                    }
                }

            }
        }

        // Posted after any certificate code, so the handler shows the dialog first and then
        // handles 8.
        Message msg = new Message();
        msg.what = 8;
        handler.sendMessage(msg);
    }

    /**
     * Maps the finished request's tag to a showResult code: star 0, unstar 1, answerPoll 2,
     * unanswerPoll 3, addPoll 4, the RSVP answers 5 to 7 (case ignored), googlereversegeocoder 9,
     * delete 10, like 11, unlike 12, hide 36, show 37, and anything else 13.
     */
    @Override
    public final void onRequestFinished(final IURLRequest request) {
        Message msg = new Message();

        String apiName = request.getRequestTag();
        if (apiName.equals("star")) {
            msg.what = 0;
            handler.sendMessage(msg);
        } else if (apiName.equals("unstar")) {
            msg.what = 1;
            handler.sendMessage(msg);
        } else if (apiName.equals("answerPoll")) {
            msg.what = 2;
            handler.sendMessage(msg);
        } else if (apiName.equals("unanswerPoll")) {
            msg.what = 3;
            handler.sendMessage(msg);
        } else if (apiName.equalsIgnoreCase("attending")) {
            msg.what = 5;
            handler.sendMessage(msg);
        } else if (apiName.equalsIgnoreCase("may_be_attending")) {
            msg.what = 6;
            handler.sendMessage(msg);
        } else if (apiName.equalsIgnoreCase("not_attending")) {
            msg.what = 7;
            handler.sendMessage(msg);
        } else if (apiName.equalsIgnoreCase("googlereversegeocoder")) {
            msg.what = 9;
            handler.sendMessage(msg);
        } else if (request.getRequestTag().equals(context.getResources().getString(R.string.delete_message_button))) {
            msg.what = 10;
            handler.sendMessage(msg);
        } else if (request.getRequestTag().equals(context.getResources().getString(R.string.like_message_text))) {
            msg.what = 11;
            handler.sendMessage(msg);
        } else if (request.getRequestTag().equals(context.getResources().getString(R.string.unlike_message_text))) {
            msg.what = 12;
            handler.sendMessage(msg);
        }
        else if (request.getRequestTag().equals(AppConstants.hideMessageAction)) {
            msg.what = 36;
            handler.sendMessage(msg);
        }

        else if (request.getRequestTag().equals(AppConstants.showMessageAction)) {

            msg.what = 37;
            handler.sendMessage(msg);
        }
        else if (apiName.equals("addPoll")) {
            msg.what = 4;
            handler.sendMessage(msg);
        } else {
            msg.what = 13;
            handler.sendMessage(msg);
        }

    }

    /**
     * Registers the four receivers that binding does not, each accepting only senders that hold
     * AppConstants.APP_BROADCAST_PERMISSION. likeReceiver and messageUpdateReceiver listen for the
     * same action, and both post the collapsing redraw code.
     */
    public final void registerReceivers() {

        IntentFilter likeFilter = new IntentFilter();
        likeFilter.addAction("com.tibco.tibbr.android.controllers.natives.four.MyWallFragment");
        context.registerReceiver(this.likeReceiver,likeFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

        IntentFilter refreshFilter = new IntentFilter();
        refreshFilter.addAction( "com.tibco.tibbr.android.controllers.UIReplyScreen.REFRESHREPLY");
        context.registerReceiver(this.refreshReceiver,refreshFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

        IntentFilter messageUpdateFilter = new IntentFilter();
        messageUpdateFilter.addAction( "com.tibco.tibbr.android.controllers.natives.four.MyWallFragment");
        context.registerReceiver(this.messageUpdateReceiver,messageUpdateFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

        // downloadReceiver, the edit receiver built in the constructor, listens for
        // NOTIFYEDITDATASETCHANGE.
        IntentFilter switchNetworkFilter1 = new IntentFilter();
        switchNetworkFilter1.addAction( "NOTIFYEDITDATASETCHANGE");
        context.registerReceiver(this.downloadReceiver,switchNetworkFilter1, AppConstants.APP_BROADCAST_PERMISSION, null);
    }

    // Throws any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to the type parameter lets a checked exception be thrown without a
        // throws clause. The exception is thrown unchanged, and nothing is ever returned.
        throw (T) thrown;
    }
}
