/*
 * Drives one reply row on the tablet message screens: it shows who liked the reply, sends like,
 * unlike and delete requests, opens the reply's location on a map, and previews, downloads or
 * plays the reply's file attachments. Server requests go through RequestTask3 with this holder as
 * delegate, and onRequestFinished and onRequestFailed turn each outcome into a message code posted
 * to uiHandler. That handler then updates the message model, the adapter and the like labels on
 * the handler's thread. Attachment rows keep their model in attachmentMap; a click copies the url,
 * type and name into shared fields that AssetDownloadTask and FilePreviewTask read while they
 * download in the background through Apache HttpClient. When a request or download fails with a
 * "No peer certificate" error, a dialog offers to repeat it with its certificate flag set to true
 * or to log out.
 */
package com.tibco.tibbr.android.views.tablet;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters2.CommentDetailAdapter;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.controllers.AudioPlayerActivity;
import com.tibco.tibbr.android.controllers.UIShowCustomList;
import com.tibco.tibbr.android.controllers.helpers.VideoPlayerInlineActivity;
import com.tibco.tibbr.android.controllers.helpers.showDownlodedFile;
import com.tibco.tibbr.android.controllers.helpers.tablet.ImageGalleryAdapter;
import com.tibco.tibbr.android.controllers.tablet.UIMessageDetailScreen;
import com.tibco.tibbr.android.controllers.tablet.UIPeopleWallScreen;
import com.tibco.tibbr.android.controllers.tablet.UITabletImagePreview;
import com.tibco.tibbr.android.controllers.tablet.UITabletScreenSingleReply;
import com.tibco.tibbr.android.model.Attachment;
import com.tibco.tibbr.android.model.FileResource;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.permissions.PermissionHelper;
import com.tibco.tibbr.android.request.ReverseGeocodeTask;
import com.tibco.tibbr.android.request.RequestTask3;
import com.tibco.tibbr.android.ui.LinkEnabledTextView;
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
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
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
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

/**
 * This is the tablet Comment viewholder
 *
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CommentTabletViewHolder implements IRequestDelegate{
	public final String tag = CommentTabletViewHolder.class.getSimpleName();
	public Context context;
	/**
	 * Points at this instance. The inner tasks, listeners and the handler use it to reach the
	 * holder's context and the shared file fields.
	 */
	CommentTabletViewHolder outerHolder;
	public ImageView thumbnail,avatar, attachmentIcon,fileIcon;
	public TextView titleView, dateView, timeLabel;
	TextView attachmentTitle;
	public LinkEnabledTextView commentText;
	/**
	 * Codes posted to uiHandler and compared in handleMessage. Every code here and in the other
	 * MSG_ fields further down must stay distinct, or a message would be routed to the first
	 * branch that matches.
	 */
	final int MSG_MAP = 1;
	final int MSG_ERROR = 2;
	final int MSG_LIKED = 3;
	final int MSG_UNLIKED = 4;
	private int MSG_DELETE = 5;
	/**
	 * File at external storage /tibbr/<fileName>. It is built when the download button is pressed,
	 * to check for an existing copy, and downloadReceiver later opens or scans this same file.
	 */
	private File downloadedFile;
	/**
	 * Id that downloadReceiver filters its DownloadManager query by. It must be set, together with
	 * downloadManager, before a completion broadcast arrives.
	 */
	public long downloadId;
	public AppSettings session = AppSettings.getInstance();
	public String[] filePaths, fileUrls;
	public String lastFilePath;
	/**
	 * fileUrl, fileType and fileName are copied from an attachment when its row is clicked. Both
	 * download tasks, the two download methods and downloadReceiver read them, so they describe
	 * the attachment that was clicked last.
	 */
	String fileUrl;
	String fileType, fileName;
	public TextView likeCountView, likesSeparator, andLabel;
	public LinkEnabledTextView likeLabel, likersLabel;
	public int selectedIndex;
	public ArrayList<Attachment> attachmentList = new ArrayList<Attachment>();
	public ArrayList<FileResource> resourceList = new ArrayList<FileResource>();
	public ArrayList<Attachment> attachments;
	public ArrayList<String> fileNames;
	private File tempFile;
	public String lastUrl;
	public DownloadManager downloadManager = null;
	public LinearLayout headerLayout;   
	public LinearLayout attachmentLayout;   
	public Gallery gallery;
	private String errorMessage = null;
	/**
	 * Written by downloadToFolder on the background thread and shown as a toast by
	 * AssetDownloadTask.onPostExecute once the download ends.
	 */
	private String statusMessage;
	/**
	 * Replaced by each like, unlike or delete request. This holder is set as its delegate, so
	 * results come back through onRequestFinished or onRequestFailed.
	 */
	public RequestTask3 serverRequest;
	public TibbrUtils networkUtils;
	public ArrayList<String> selectedUsers = new ArrayList<String>();
	public ImageGalleryAdapter tabletHelper;
	/**
	 * When message.actions contains this action name, the user has already liked the reply.
	 * refreshLikes and toggleLike branch on it, and uiHandler swaps it with "like" after a request
	 * succeeds.
	 */
	private String unlikeAction = "unlike";
	/**
	 * Reverse geocoding task started by loadMapActivity. The MSG_MAP branch reads its address and
	 * latitude once the lookup reports back.
	 */
	ReverseGeocodeTask location;
	/**
	 * Users named in the like labels. refreshLikes takes names and counts from this list, while
	 * the like count icon uses message.likers.
	 */
	public ArrayList<User> likers;
	public User author;
	public Message2 message;
	public CommentDetailAdapter adapter;
	/**
	 * Opens the author's people wall. author must be set before the click, or reading its fields
	 * throws a NullPointerException.
	 */
	public View.OnClickListener profileClickListener = new View.OnClickListener() {

		public final void onClick(View arg0) {

			Intent theIntent = new Intent(outerHolder.context, UIPeopleWallScreen.class); // Intent (Context packageContext, Class<?> cls)
			theIntent.putExtra("userId",author.id);
			theIntent.putExtra("userName", author.login);
			theIntent.putExtra("displayName", author.fullName);
			theIntent.putExtra("isFromPeopleMenu", true);
			context.startActivity(theIntent);

		}
	} ;
	public RelativeLayout progressLayout;
	public ImageView previewImage;
	private String mapAddress;
	/**
	 * Navigation dots for a multi-image message; removePreviousChecked resets each one.
	 */
	public ImageView[] thumbnails;
	public PopupActionListener actionCallback;
	public ResourceActionListener actionCallbackOnResources;
	/** Messages opened in the image preview, keyed by message id; UITabletImagePreview reads them back. */
	public static HashMap<Integer, Message2> commentMessages = new HashMap<Integer, Message2>();
	public String messageText;
	public View listItemView;
	public boolean isLiking;
	public ArrayList<FileResource> fileResources;
	public int currentIndex;
	public int attachmentCount; 
	public int replyCount;
	public TextView statusView;
	public ImageView iconView;
	public double latitude;
	public double longitude;
	public HorizontalScrollView attachmentScroll, scrollView;
	/**
	 * Static, so all holders share it. downloadReceiver steps it through 1 to 100 and uses it as
	 * both the notification id and the PendingIntent request code, so up to 100 download
	 * notifications can stand side by side before the ids repeat.
	 */
	static int notificationCounter = 0;
	public ProgressDialog progressDialog;
	/**
	 * Maps the id given to each attachment row to its FileResource or Attachment model, so a row's
	 * click listener can find its own model.
	 */
	HashMap<Integer, Object> attachmentMap = new HashMap<Integer, Object>();
	/**
	 * Source of attachment ids. incrementAndGet makes the first id 1 and each later row one
	 * higher.
	 */
	AtomicInteger attachmentIdCounter;
	public RelativeLayout loadingLayout;
	public ArrayList<FileResource> assets;
	public String locationName;
	/**
	 * Like, unlike and delete certificate error codes. handleMessage sends each one to
	 * showCertificateErrorDialog, whose Yes button repeats the matching request.
	 */
	private int MSG_LIKE_CERT_ERROR= 101;
	private int MSG_UNLIKE_CERT_ERROR = 102;
	
	private int MSG_DELETE_CERT_ERROR = 103;
	
	/**
	 * Static bitmap cache keyed by string. A SoftReference may be cleared under memory pressure,
	 * so a lookup can find a key whose get() returns null.
	 */
	public static HashMap <String, SoftReference<Bitmap>> sCache = new HashMap<String, SoftReference<Bitmap>>();
	
	/**
	 * Set by the download methods when the failure message contains "No peer certificate". The
	 * tasks' onPostExecute then skips its toast, because the certificate dialog is shown instead.
	 */
	private boolean certificateError;
	/**
	 * Stream, request and entity of the download in progress. They are kept in fields so the
	 * download methods' catch and finally blocks can abort the request and release the stream.
	 */
	private InputStream responseStream;
	private HttpGet httpGet;
	private HttpEntity httpEntity;
	/**
	 * First three characters of the API version string, which the constructor parses into
	 * androidVersion.
	 */
	private String osVersion;
	/**
	 * Compared with 4.1. At or above it, attachments are FileResource objects; below it, they are
	 * Attachment objects. Both addAttachmentView and magnifyImage follow this split.
	 */
	public float androidVersion;
	/**
	 * Chooses downloadReceiver's branch: false opens the finished file directly, and true posts a
	 * notification instead.
	 */
	private boolean showInNotification;
	private String inlinePreviewUrl = "";
	/**
	 * Full URL built by FilePreviewTask.onPreExecute and fetched by its background step;
	 * onPostExecute empties it again.
	 */
	String downloadUrl = "";
	/**
	 * Message that FilePreviewTask toasts when a preview fails: either the server's JSON error
	 * text or the no-viewer message. onPreExecute clears it.
	 */
	String downloadError = null;
	/**
	 * Picks a file-type icon by testing the lowercased name with contains, not endsWith. The tests
	 * run in a fixed order and the first match wins, so "report.pdf.zip" gets the PDF icon because
	 * ".pdf" is tested before ".zip".
	 */
	public static void setFileIcon(ImageView imageView, String fileName, String fileContentType){

		if(fileName!=null)
		{

			// Longer extensions are caught by their shorter stems. "a.pptx" matches here and
			// "b.docx" matches the ".doc" test below, so they need no separate tests.
			if ((fileName.toLowerCase().contains(".pptx")) || (fileName.toLowerCase().contains(".ppt"))){
				imageView.setImageResource(R.drawable.ic_plain_ppt_file);   
			}
			else 	if (fileName.toLowerCase().contains(".doc")){
				imageView.setImageResource(R.drawable.ic_plain_doc_file);
			}
			else 	 if (fileName.toLowerCase().contains(".txt")){
				imageView.setImageResource(R.drawable.ic_plain_txt_file);
			}
			else  if (fileName.toLowerCase().contains(".pdf")){
				imageView.setImageResource(R.drawable.ic_plain_pdf_file);
			}
			else 	  if ((fileName.toLowerCase().contains(".xls")) || (fileName.toLowerCase().contains(".xlsx"))){
				imageView.setImageResource(R.drawable.ic_plain_xls_file);
			}
			else if (fileName.toLowerCase().contains(".mp3")){
				imageView.setImageResource(R.drawable.ic_plain_audio_file);  
			}
			else 	  if (fileName.toLowerCase().contains(".bmp")){
				imageView.setImageResource(R.drawable.ic_plain_bmp_file);
			}
			else  if (fileName.toLowerCase().contains(".dtb")){
				imageView.setImageResource(R.drawable.ic_plain_dtb_file);
			}
			else 	 if (fileName.toLowerCase().contains(".dxp")){
				imageView.setImageResource(R.drawable.ic_plain_dxp_file);
			}
			else 	 if (fileName.toLowerCase().contains(".gif")){
				imageView.setImageResource(R.drawable.ic_plain_gif_file);
			}
			else 	  if (fileName.toLowerCase().contains(".ics")){
				imageView.setImageResource(R.drawable.ic_plain_ics_file);
			}
			else 	  if (fileName.toLowerCase().contains(".jpg")){
				imageView.setImageResource(R.drawable.ic_plain_jpg_file);
			}
			else   if (fileName.toLowerCase().contains(".mpp")){
				imageView.setImageResource(R.drawable.ic_plain_mpp_file);
			}
			else 	 if (fileName.toLowerCase().contains(".msg")){
				imageView.setImageResource(R.drawable.ic_plain_msg_file);
			}
			else	  if (fileName.toLowerCase().contains(".png")){
				imageView.setImageResource(R.drawable.ic_plain_png_file);
			}
			else if (fileContentType !=null && fileContentType.toLowerCase().contains("video")){
				imageView.setImageResource(R.drawable.ic_vid_file_2x);   
			}
			else 	  if (fileName.toLowerCase().contains(".vsd")){
				imageView.setImageResource(R.drawable.ic_plain_vsd_file);
			}
			else	  if (fileName.toLowerCase().contains(".zip")){
				imageView.setImageResource(R.drawable.ic_plain_zip_file);
			}
			else {
				imageView.setImageResource(R.drawable.ic_plain_unknown_file);
			}

		}
		else{
			// A null name always gives the unknown-file icon, whatever the content type.
			imageView.setImageResource(R.drawable.ic_plain_unknown_file);
		}

	}

	/**
	 * Must run on a thread with a Looper, such as the UI thread, because field initialization
	 * creates uiHandler with the no-argument Handler constructor.
	 */
	public CommentTabletViewHolder(Context contextVal)
	{
		context = contextVal;
		outerHolder = this;
		networkUtils = new TibbrUtils(contextVal);
		// Borrows the hosting screen's loading overlay, and its loading text where the host has
		// one. For any other context both stay null, and every later overlay step is skipped.
		if(context instanceof UIMessageDetailScreen){
			loadingLayout = ((UIMessageDetailScreen)context).loadingContainer;
			attachmentTitle = ((UIMessageDetailScreen)context).loadingText;
		} else if(context instanceof UITabletScreenSingleReply){
			loadingLayout = ((UITabletScreenSingleReply)context).loadingContainer;
			attachmentTitle = ((UITabletScreenSingleReply)context).loadingText;
		}else if(context instanceof UITabletImagePreview){
			loadingLayout = ((UITabletImagePreview)context).loadingContainer;
		}
		attachmentIdCounter = new AtomicInteger();
		// Keeps at most three characters before parsing. "4.4.2" becomes "4.4" and parses to 4.4,
		// while "10" is kept whole and parses to 10.0. If the cut string is not a number,
		// Float.valueOf throws here.
		osVersion = AppSettings.getApiVersion();
		if(osVersion.length()>3)
			osVersion = osVersion.substring(0, 3);
		androidVersion= Float.valueOf(osVersion);
	}
	/**
	 * Downloads the clicked attachment into the tibbr folder on external storage and opens it.
	 * execute must be given one Boolean, which picks the https socket factory in downloadToFolder.
	 */
	final class AssetDownloadTask extends AsyncTask{

		@Override
		protected void onPostExecute(Object result) {
			// On a certificate failure uiHandler has already shown the certificate dialog, so the
			// toast is left out.
			if(!certificateError)
				Toast.makeText(context, statusMessage, Toast.LENGTH_SHORT).show();
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			// params[0] must be a Boolean; anything else makes this cast throw.
			Boolean validateSSLCertificate = (Boolean) params[0];

			// Passes true as convert. A failing download then replaces statusMessage with the
			// generic failure text, unless the server's own error was already taken.
			downloadToFolder(validateSSLCertificate,
					TibbrUtils.buildFullUrl(outerHolder.fileUrl),
					Environment.getExternalStorageDirectory()
					.getPath(), true);
			return null;
		}

		@Override
		protected void onPreExecute() 
		{

			Toast.makeText(context,
					context.getResources().getString(R.string.downloading_text),
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Fetches url into path/tibbr/<fileName>, opens the saved file and returns its absolute path,
	 * or null when nothing was saved. Outcome text goes to statusMessage, and certificate failures
	 * go to certificateError and uiHandler. It blocks, so AssetDownloadTask calls it from its
	 * background step.
	 */
	final String downloadToFolder(boolean validateCert, String url,
			String path, boolean convert) {
		String tempFilePath = null;
		certificateError = false;
		FileOutputStream fileOutputStream = null;
		ClientConnectionManager ccm = null;
		try {

			File mediaStorageDir = new  File(path,
					"tibbr");
			// mkdir creates only the last folder level; the external storage path itself is
			// expected to exist.
			if (!mediaStorageDir.exists()) {
				mediaStorageDir.mkdir();
			}
			HttpClient httpClient = new DefaultHttpClient();
			SchemeRegistry supportedSchemes = new SchemeRegistry();
			supportedSchemes.register(new Scheme("http",
					PlainSocketFactory.getSocketFactory(), 80));
			// When validateCert is true, https goes through TlsSocketFactory. When it is false,
			// https uses the library's default SSL socket factory with the browser-compatible
			// hostname verifier. Plain http always uses port 80 and https port 443.
			if (validateCert) {
				supportedSchemes.register(new Scheme("https",
						new TlsSocketFactory(), 443));
			} else {
				X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
				SSLSocketFactory sslSocketFactory = SSLSocketFactory
						.getSocketFactory();
				sslSocketFactory.setHostnameVerifier(hostnameVerifier);
				supportedSchemes.register(new Scheme("https",
						sslSocketFactory, 443));
			}
			// Sets one connection in total and one per route, turns off the Expect: 100-continue
			// handshake, and uses HTTP/1.1 with a UTF-8 content charset.
			HttpParams firstParams = new BasicHttpParams();
			firstParams.setParameter("http.conn-manager.max-total", 1);
			firstParams.setParameter("http.conn-manager.max-per-route",
					new ConnPerRouteBean(1));
			firstParams.setParameter("http.protocol.expect-continue", false);
			HttpProtocolParams.setVersion(firstParams, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(firstParams, "utf8");

			CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
			credentialsProvider
			.setCredentials(
					new AuthScope("yourServerHere.com", AuthScope.ANY_PORT),
					new UsernamePasswordCredentials("YourUserNameHere",
							"UserPasswordHere"));
			// Kept in ccm so the outer finally block can shut it down on every path.
			ccm = new ThreadSafeClientConnManager(
					firstParams, supportedSchemes);

			HttpContext localContext = new BasicHttpContext();
			localContext.setAttribute("http.auth.credentials-provider",
					credentialsProvider);
			httpClient = new DefaultHttpClient(ccm, firstParams);

			httpGet = new HttpGet(url);
			
			// If the auth headers cannot be built, the exception is dropped and the request goes
			// out without them.
			try {
				httpGet.setHeaders(TibbrUtils.getAuthHeaders());
			} catch (Exception e) {
			}
			
			HttpResponse response = httpClient.execute(httpGet);
			int statusCode = response.getStatusLine().getStatusCode();
			httpEntity = response.getEntity();

			// With no entity there is nothing to save, so null is returned; the finally block
			// still runs.
			if (httpEntity == null) {
				return tempFilePath;
			}
			responseStream = null;

			try {
				responseStream = httpEntity.getContent();

				// A non-200 reply's body is read as JSON, and a non-null "error" value becomes
				// statusMessage. A body that is not JSON, or has no error, falls through to the
				// generic not-downloaded text. Either way null is returned.
				if (statusCode != HttpStatus.SC_OK) {
					try
					{
						BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream));
						String resultMsg;
						StringBuilder sbResult = new StringBuilder();
						while ((resultMsg = reader.readLine()) != null) {
							sbResult.append(resultMsg);
						}
						JSONObject jsonResult = new JSONObject(new String(sbResult.toString()));
						if(!jsonResult.isNull("error")){
							statusMessage = jsonResult.getString("error");
							// keep the server's message even if cleanup fails
							convert = false;
							return tempFilePath;
						}
					} catch(Exception e)
					{
					}
					statusMessage=context.getResources().getString(R.string.file_has_not_been_downloaded_error_text);
					Log.w("ImageDownloader", "Error " + statusCode
							+ " while retriving bitmap from " + url);
					return tempFilePath;
				}

				// fileName comes from the clicked attachment, so it is resolved against the tibbr
				// folder and checked before any file is created.
				File targetFile = new File(path + "/tibbr",
						fileName);
				if (!isInsideFolder(mediaStorageDir, targetFile)) {
					statusMessage=context.getResources().getString(R.string.file_has_not_been_downloaded_error_text);
					return tempFilePath;
				}
				// createNewFile does nothing when the file exists, and FileOutputStream truncates
				// it, so an existing copy is overwritten. The download button asks the user about
				// this first.
				tempFile = targetFile;
				tempFile.createNewFile();
				tempFilePath = tempFile.getAbsolutePath();
				fileOutputStream = new FileOutputStream(tempFile);
				// Copies the body in 1024-byte chunks until read returns -1.
				byte[] buffer = new byte[1024];
				int len = 0;
				while((len = responseStream.read(buffer))!=-1){
					fileOutputStream.write(buffer, 0, len);   
				}
				fileOutputStream.close();
				statusMessage=context.getResources().getString(R.string.file_has_been_downloaded_sucessfully_text);

				// Types containing any of the listed audio or video markers go to
				// VideoPlayerInlineActivity; all others are offered to any app through
				// ACTION_VIEW. For example "video/mp4" goes to the player, while "audio/mpeg"
				// contains none of the markers and goes to ACTION_VIEW.
				if(!(outerHolder.fileType.contains("video") || outerHolder.fileType.contains("mp4") || outerHolder.fileType.contains("avi") || outerHolder.fileType.contains("mpg") || outerHolder.fileType.contains("mov")|| outerHolder.fileType.contains("mp3")|| outerHolder.fileType.contains("wav") || outerHolder.fileType.contains("3gp"))){

					Intent imageIntent = new Intent(Intent.ACTION_VIEW);
					imageIntent.setData(Uri.parse("file://"+tempFile));
					imageIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					try {

						context.startActivity(imageIntent);

					} catch (ActivityNotFoundException e) {
						// The extension is taken from the last dot. With no dot, Math.max gives 0,
						// so "notes" is quoted whole and "a.b.pdf" as ".pdf".
						statusMessage=context.getResources().getString(R.string.no_application_available_to_view_text) + " " + 
								fileName.substring(Math.max(fileName.lastIndexOf("."), 0), fileName.length()) + " " +
								context.getResources().getString(R.string.file_text);
					}
				}else{
					Intent imageIntent = new Intent(context,VideoPlayerInlineActivity.class);
					imageIntent.putExtra("fileName", "file://"+tempFile);
					imageIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					outerHolder.context.startActivity(imageIntent);
				}
			} finally {
				if (responseStream != null) {
					responseStream.close();
				}
				httpEntity.consumeContent();
			}

			// Asks the media scanner to index the new file so gallery and media apps can list it.
			Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			mediaScanIntent.setData(Uri.fromFile(tempFile));
			context.sendBroadcast(mediaScanIntent);
		} catch (Exception e) {
			

			// Aborting releases the connection held by the failed request.
			if (httpGet != null) {
				httpGet.abort();
			}
			// When convert is false, statusMessage already holds the server's error and is kept.
			if (convert) {
				statusMessage = context.getResources()
						.getString(
								R.string.file_has_not_been_downloaded_error_text);
			}
			e.printStackTrace();
			// Only this exact message text counts as a certificate failure. MSG_SSL_DOWNLOAD_ERROR
			// makes uiHandler show the dialog whose Yes button reruns AssetDownloadTask with true.
			if (e.getMessage() != null && e.getMessage().contains("No peer certificate")) {
				certificateError = true;
				uiHandler.sendEmptyMessage(MSG_SSL_DOWNLOAD_ERROR);
			}
		}finally {
			// Runs on every path, including early returns. Each cleanup step has its own try, so a
			// failure in one, for example when no entity was received, does not skip the later
			// steps.
			if (this.responseStream != null) {
				try {
					responseStream.close();
				} catch (Exception e) {
					e.printStackTrace();

				}
			}
			try {
				httpEntity.consumeContent();
			} catch (Exception e) {
				e.printStackTrace();

			}
			try {
				if (fileOutputStream != null) {
					fileOutputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Shutting down closes the manager's connections. ccm is null only if the failure came
			// before it was created.
			if (ccm != null) {
				ccm.shutdown();
			}
		}

		return tempFilePath;
	}

	/**
	 * Downloads url into a uniquely named temporary file in the tibbrTemp folder on external
	 * storage and returns its absolute path, or null on any failure. A server JSON error goes to
	 * downloadError, and a certificate failure posts MSG_SSL_ERROR. The connection setup matches
	 * downloadToFolder.
	 */
	final String downloadToTempFile(boolean validateCert, String url){
		certificateError = false;
		String tempFilePath = null; 
		FileOutputStream fileOutputStream = null;
		ClientConnectionManager ccm = null;
		try {
			File mediaStorageDir = new  File(Environment.getExternalStorageDirectory()
					.getPath(),
					"tibbrTemp");
			if (!mediaStorageDir.exists()) {
				mediaStorageDir.mkdir();
			}
			HttpClient httpClient = new DefaultHttpClient();
			SchemeRegistry supportedSchemes = new SchemeRegistry();
			supportedSchemes.register(new Scheme("http",
					PlainSocketFactory.getSocketFactory(), 80));

			if (validateCert) {
				supportedSchemes.register(new Scheme("https",
						new TlsSocketFactory(), 443));
			} else {
				X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
				SSLSocketFactory sslSocketFactory = SSLSocketFactory
						.getSocketFactory();
				sslSocketFactory.setHostnameVerifier(hostnameVerifier);
				supportedSchemes.register(new Scheme("https",
						sslSocketFactory, 443));
			}

			HttpParams httpparams = new BasicHttpParams();
			httpparams.setParameter("http.conn-manager.max-total", 1);
			httpparams.setParameter("http.conn-manager.max-per-route",
					new ConnPerRouteBean(1));
			httpparams.setParameter("http.protocol.expect-continue", false);

			HttpProtocolParams.setVersion(httpparams, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(httpparams, "utf8");

			CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
			credentialsProvider
			.setCredentials(
					new AuthScope("yourServerHere.com", AuthScope.ANY_PORT),
					new UsernamePasswordCredentials("YourUserNameHere",
							"UserPasswordHere"));

			ccm = new ThreadSafeClientConnManager(
					httpparams, supportedSchemes);
			HttpContext localContext = new BasicHttpContext();
			localContext.setAttribute("http.auth.credentials-provider",
					credentialsProvider);
			httpClient = new DefaultHttpClient(ccm, httpparams);

			httpGet = new HttpGet(url);
			
			try {
				httpGet.setHeaders(TibbrUtils.getAuthHeaders());
			} catch (Exception e) {
			}
			
			HttpResponse response = httpClient.execute(httpGet);
			int statusCode = response.getStatusLine().getStatusCode();

			httpEntity = response.getEntity();
			
			// A missing entity means there is nothing to save, so null is returned.
			if (httpEntity != null) {
				responseStream = null;
				responseStream = httpEntity.getContent();
			}else{
				return tempFilePath;
			}
			// Unlike downloadToFolder, a non-JSON error body here makes the JSONObject constructor
			// throw into the catch below, which also yields null. A JSON body without "error" is
			// only logged.
			if (statusCode != HttpStatus.SC_OK) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(this.responseStream));
				String resultMsg;
				StringBuilder sbResult = new StringBuilder();
				while ((resultMsg = reader.readLine()) != null) {
					sbResult.append(resultMsg);
				}
				JSONObject jsonResult = new JSONObject(new String(sbResult.toString()));
				if(!jsonResult.isNull("error")){
					downloadError = jsonResult.getString("error");
					return tempFilePath;
				}
				Log.w("ImageDownloader", "Error " + statusCode
						+ " while retriving bitmap from " + url);
				return tempFilePath;
			}else{
				// Keeps the name's last extension for the temp file so viewers can recognise its
				// type. "report.v2.pdf" gives ".pdf", and a name with no dot gives an empty
				// suffix.
				String suffix = fileName.lastIndexOf(".") >= 0 ? fileName.substring(fileName.lastIndexOf("."), fileName.length()) : "";
				// Checks, before the file is created, that the suffix cannot carry the file out of
				// tibbrTemp.
				if (!isInsideFolder(mediaStorageDir, new File(mediaStorageDir, "TempFile" + suffix))) {
					return tempFilePath;
				}
				// createTempFile adds a generated part between prefix and suffix, so each preview
				// gets a fresh file and earlier ones are not overwritten.
				File tempFile = File.createTempFile("TempFile", suffix, mediaStorageDir);
				tempFilePath = tempFile.getAbsolutePath();
				fileOutputStream = new FileOutputStream(tempFile);
				byte[] buffer = new byte[1024];
				int len = 0;
				while((len = responseStream.read(buffer))!=-1){
					fileOutputStream.write(buffer, 0, len);   
				}  
				fileOutputStream.close();
			}

		} catch (Exception e) {
			// Any failure, even one after the file was started, reports null to the caller.
			tempFilePath = null;
			if (httpGet != null) {
				httpGet.abort();
			}
			e.printStackTrace();
			if (e.getMessage() != null && e.getMessage().contains("No peer certificate")) {
				certificateError = true;
				uiHandler.sendEmptyMessage(MSG_SSL_ERROR);
			}
		} finally {
			if (this.responseStream != null) {
				try {
					responseStream.close();
				} catch (Exception e) {
					e.printStackTrace();

				}
			}
			try {
				httpEntity.consumeContent();
			} catch (Exception e) {
				e.printStackTrace();

			}
			try {
				if (fileOutputStream != null) {
					fileOutputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (ccm != null) {
				ccm.shutdown();
			}
		}

		return tempFilePath;
	}

	/**
	 * True only when file's canonical path lies below folder's. The trailing separator stops a
	 * sibling such as "tibbr2" from passing as "tibbr". Canonical paths resolve "..", so
	 * "../x.txt" inside tibbr resolves outside it and is refused. Resolution errors propagate as
	 * IOException.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Rebuilds the like line from likers and message. All four labels start hidden and are shown
	 * again only when likers is not empty; the click listeners are reattached on each call.
	 */
	public final void refreshLikes(){
		likeLabel.setVisibility(View.GONE);
		andLabel.setVisibility(View.GONE);
		likersLabel.setVisibility(View.GONE);
		likesSeparator.setVisibility(View.GONE);

		if(likers.size()>0){
			int likeSize = likers.size();

			likeLabel.setVisibility(View.VISIBLE);
			andLabel.setVisibility(View.VISIBLE);
			likersLabel.setVisibility(View.VISIBLE);
			likesSeparator.setVisibility(View.VISIBLE);

			// When the user has liked the reply, likeLabel stands for the current user and
			// likersLabel names the other likers.
			if (message.actions.contains(unlikeAction)) {
				likeCountView.setTextColor(context.getResources().getColor(R.color.gray_comment));

				likeLabel.setText(context.getResources().getString(R.string.you_text));
				likeLabel.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
				andLabel.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
				likesSeparator.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
				likersLabel.setTextColor(context.getResources().getColor(R.color.link_blue_color));

				likesSeparator.setVisibility(View.VISIBLE);

				// With 4 likers, for example, likersLabel reads 3 followed by the "more" text,
				// counting every liker except the user.
				if (likers.size() >= 3) {
					andLabel.setVisibility(View.VISIBLE);
					likersLabel.setText((likers.size() - 1) + " "
							+ context.getResources().getString(R.string.more_small_text));
				} else if (likers.size() >= 2) {
					andLabel.setVisibility(View.VISIBLE);
					// With two likers, the one whose full name differs from the user's is shown;
					// the names are compared ignoring case.
					if(!AppSettings.getUserFullName().equalsIgnoreCase(likers.get(0).fullName)){
						likersLabel.setText(likers.get(0).fullName);
					}else{
						likersLabel.setText(likers.get(1).fullName);
					}
				} else if (likers.size() > 0) {
					andLabel.setVisibility(View.GONE);
					likersLabel.setVisibility(View.GONE);
				}

			} else {
				// The user has not liked the reply. likeLabel shows the first liker, and
				// likersLabel adds either the second name or a count of the rest, such as "3 more"
				// with 4 likers.
				likeCountView.setTextColor(Resources.getSystem().getColor(android.R.color.darker_gray));
				likeLabel.setTextColor(context.getResources().getColor(R.color.link_blue_color));
				likersLabel.setTextColor(context.getResources().getColor(R.color.link_blue_color));

				if (likers.size() >= 3) {
					likeLabel.setText(likers.get(0).fullName);
					andLabel.setVisibility(View.VISIBLE);
					likersLabel.setText((likers.size() - 1) + " "
							+ context.getResources().getString(R.string.more_small_text));
					likesSeparator.setVisibility(View.VISIBLE);

				} else if (likers.size() >= 2) {
					likeLabel.setText(likers.get(0).fullName);
					andLabel.setVisibility(View.VISIBLE);
					likersLabel.setText(likers.get(1).fullName);
					likesSeparator.setVisibility(View.VISIBLE);

				} else if (likers.size() > 0) {
					likeLabel.setText(likers.get(0).fullName);
					andLabel.setVisibility(View.GONE);
					likersLabel.setVisibility(View.GONE);
					likesSeparator.setVisibility(View.VISIBLE);

				}
			}

			likeLabel.setOnClickListener(new View.OnClickListener() {
				public final void onClick(View v) {

					// Opens the first liker's wall unless the label reads "you" in any letter
					// case, which marks the user's own entry.
					if(likeLabel.getVisibility()==View.VISIBLE){
						if(!likeLabel.getText().toString().equalsIgnoreCase("you")){

							Intent theIntent = new Intent(outerHolder.context, UIPeopleWallScreen.class); // Intent (Context packageContext, Class<?> cls)
							theIntent.putExtra("userId",likers.get(0).id);
							theIntent.putExtra("userName", likers.get(0).login);
							theIntent.putExtra("displayName", likers.get(0).fullName);
							theIntent.putExtra("isFromPeopleMenu", true);
							context.startActivity(theIntent);
						}

					}
				}
			});
			likersLabel.setOnClickListener(new View.OnClickListener() {
				private ArrayList<User> likersCopy;
				public final void onClick(View v) {

					// Three or more likers open the full list in UIShowCustomList. Exactly two
					// open the wall of the liker named in likersLabel.
					if(likersLabel.getVisibility()==View.VISIBLE && likers.size()>=3 ){

						// The list is copied into a new ArrayList before it goes into the Intent
						// extra.
						likersCopy = new ArrayList<User>();
						for(int i=0;likers.size()>i;i++){
							likersCopy.add(likers.get(i));
						}
						Intent likesIntent = new Intent(context,UIShowCustomList.class);
						likesIntent.putExtra("likelist", likersCopy);
						context.startActivity(likesIntent);
					}else if(likersLabel.getVisibility()==View.VISIBLE &&  likers.size()==2){
						if(message.actions.contains(unlikeAction)){

							// Same rule as the label: skip the liker whose full name matches the
							// user's, so the other liker's wall opens.
							int position = 0;
							if(AppSettings.getUserFullName().equalsIgnoreCase(likers.get(0).fullName)){
								position = 1;
							}else{
								position = 0;
							}


							Intent theIntent = new Intent(outerHolder.context, UIPeopleWallScreen.class); // Intent (Context packageContext, Class<?> cls)
							theIntent.putExtra("userId",likers.get(position).id);
							theIntent.putExtra("userName", likers.get(position).login);
							theIntent.putExtra("displayName", likers.get(position).fullName);
							theIntent.putExtra("isFromPeopleMenu", true);
							context.startActivity(theIntent);

						}else{

							Intent theIntent = new Intent(outerHolder.context, UIPeopleWallScreen.class); // Intent (Context packageContext, Class<?> cls)
							theIntent.putExtra("userId",likers.get(1).id);
							theIntent.putExtra("userName", likers.get(1).login);
							theIntent.putExtra("displayName", likers.get(1).fullName);
							theIntent.putExtra("isFromPeopleMenu", true);
							context.startActivity(theIntent);
						}	
					}
				}
			});
		}

		// The count icon and number come from message.likers, not from likers. Zero likers shows
		// the plain like icon and no number.
		if(message.likers.size()>0){
			if (message.actions.contains(unlikeAction)) {
				likeCountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_multiple_like_sel, 0, 0, 0);

			} else {
				likeCountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_multiple_like, 0, 0, 0);
			}
			likeCountView.setText(""+message.likers.size());
		}else{
			likeCountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_tib_like1x, 0, 0, 0);
			likeCountView.setText("");
		}

	}
	/**
	 * Sends a PUT to the like URL, or a DELETE to the unlike URL when the user already likes the
	 * reply. certError becomes the request's useCache flag, and only the certificate dialog's
	 * retry passes true. The label string passed last is the same resource that onRequestFinished
	 * and onRequestFailed compare the request tag with.
	 */
	protected final void toggleLike(boolean certError) {
		if (loadingLayout!=null) {
			loadingLayout.bringToFront();
			loadingLayout.setVisibility(View.VISIBLE);
		}

		if (message.actions.contains(unlikeAction)) {
			serverRequest = new RequestTask3(context);
			serverRequest.useCache = certError;
			serverRequest.delegate = this;
			String url = ApiUrls.buildUnlikeMessageUrl(message.id);
			serverRequest.execute(TibbrUtils.buildFullUrl(url),
					"DELETE", context.getResources().getString(R.string.unlike_message_text));
		} else {
			serverRequest = new RequestTask3(context);
			serverRequest.useCache = certError;
			serverRequest.delegate = this;
			String url = ApiUrls.buildLikeMessageUrl(message.id);
			serverRequest.execute(TibbrUtils.buildFullUrl(url), "PUT",
					context.getResources().getString(R.string.like_message_text));
		}

	}


	/**
	 * Downloads the clicked attachment to a temporary file and opens it for viewing. execute takes
	 * one Boolean, which is passed on as the certificate flag of downloadToTempFile.
	 */
	private final class FilePreviewTask extends AsyncTask{

		@Override
		protected void onPostExecute(Object result) {
			// The result is downloadError. After a certificate failure the dialog is shown instead
			// of the toast.
			String downloadError = (String) result;
			if (downloadError != null && !certificateError) {
				Toast.makeText(outerHolder.context, downloadError,
						Toast.LENGTH_SHORT).show();
			}
			if (loadingLayout!=null) {
				loadingLayout.setVisibility(View.GONE);
			}
			// Both URLs are cleared so the next preview rebuilds them from the fileUrl current at
			// that time.
			inlinePreviewUrl = "";
			downloadUrl = "";		
		}

		private String openDownloadedFile(Object[] args)
		{
			// When no attachment type is known, nothing is fetched and the current downloadError
			// is returned.
			if (outerHolder.fileType != null) {
				Boolean validateSSLCertificate = (Boolean) args[0];
				// Blocks on the background thread. A null path means the download failed, and
				// downloadError, if set, says why.
				String tempPath = downloadToTempFile(validateSSLCertificate, downloadUrl);
				if (tempPath != null) {

					// Same audio/video split as downloadToFolder: listed media markers go to
					// VideoPlayerInlineActivity, and everything else goes to ACTION_VIEW.
					if(!(outerHolder.fileType.contains("video") || outerHolder.fileType.contains("mp4") || outerHolder.fileType.contains("avi") || outerHolder.fileType.contains("mpg") || outerHolder.fileType.contains("mov") || outerHolder.fileType.contains("mp3") || outerHolder.fileType.contains("wav") || outerHolder.fileType.contains("3gp"))){

						Intent imageIntent = new Intent(Intent.ACTION_VIEW);
						// PNG files get an explicit image/png type. Other files carry only the
						// file URI, and the viewing app has to work out the type.
						if(fileType.contains("png") || fileType.contains("PNG")){
							imageIntent.setDataAndType(Uri.parse("file://"+tempPath), "image/png");
						}
						else
							imageIntent.setData(Uri.parse("file://"+tempPath));
						imageIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

						try {
							outerHolder.context.startActivity(imageIntent);

						} catch (ActivityNotFoundException e) {
							// No app can view the file. The message names its extension, taken
							// from the last dot, or the whole name when there is no dot.
							downloadError = context.getResources().getString(R.string.no_application_available_to_view_text) + " " + 
									outerHolder.fileName.substring(Math.max(outerHolder.fileName.lastIndexOf("."), 0), outerHolder.fileName.length()) + " " +
									context.getResources().getString(R.string.file_text);
						}

					}else{

						Intent imageIntent = new Intent(context,VideoPlayerInlineActivity.class);
						imageIntent.putExtra("fileName", "file://"+tempPath);
						imageIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						outerHolder.context.startActivity(imageIntent);
					}
				}

			}
			return downloadError;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return  openDownloadedFile(params);
		}

		@Override
		protected void onPreExecute() 
		{

			// Clears the previous preview's error before the new one starts.
			downloadError = null;

			// Both URLs are built on the UI thread from the current fileUrl before the background
			// step reads downloadUrl.
			inlinePreviewUrl = TibbrUtils.buildFullUrl(outerHolder.fileUrl + "?disposition=inline");
			downloadUrl = TibbrUtils.buildFullUrl(outerHolder.fileUrl);
			if (loadingLayout!=null) {

				loadingLayout.bringToFront();
				loadingLayout.setVisibility(View.VISIBLE);
			}

		}
	}
	
/**
 * Certificate failure codes for the preview and download paths; they must differ from all other
 * MSG_ codes.
 */
private final int MSG_SSL_ERROR = 7878;
private int MSG_SSL_DOWNLOAD_ERROR = 898594;
	/**
	 * Runs the UI side of every request and task outcome on the thread that created the holder.
	 */
	public Handler uiHandler = new Handler(){
		public final void handleMessage(Message msg) 
		{

			// Every message hides the loading overlay first, so even MSG_ERROR, whose branch is
			// empty, ends the wait.
			if (loadingLayout!=null) {
				loadingLayout.setVisibility(View.GONE);
			}

			// Built from the stored session values. Only the MSG_LIKED branch uses it, to add the
			// user to the likers.
			User loggedUser = new User();
			loggedUser.id = AppSettings.getLoggedInUserId();
			loggedUser.firstName = AppSettings.getUserFirstName();
			loggedUser.lastName = AppSettings.getUserLastName();
			loggedUser.login = AppSettings.getUserName();


			// The geocoded address is used only when it exists and the lookup's latitude equals
			// this row's; otherwise the raw coordinates are opened. For example, latitude 37.5 and
			// longitude -122.1 give "geo:37.5,-122.1".
			if (msg.what == MSG_MAP) {
				try {
					mapAddress = location.address;

					if (mapAddress != null && location.latitude == latitude) {
						// Searches for the encoded address at zoom level 14.
						String uri = "geo:0,0?q="
								+ Uri.encode(mapAddress) + "&z=14";
						Intent mapIntent = new Intent(
								android.content.Intent.ACTION_VIEW,
								Uri.parse(uri));
						context.startActivity(mapIntent);

					} else {

						String uri = "geo:" + latitude + ","
								+ longitude;
						Intent mapIntent = new Intent(
								android.content.Intent.ACTION_VIEW,
								Uri.parse(uri));
						context.startActivity(mapIntent);
					}

				} catch (Exception e) {

					e.printStackTrace();
				}

			}else if(msg.what == MSG_ERROR){

			}else if(msg.what == MSG_LIKED){

				// Mirrors the successful like locally: the user joins message.likers and the
				// "like" action is swapped for the unlike one before the labels are redrawn.
				message.likers.add(loggedUser);
				message.actions.remove("like");
				message.actions.add(unlikeAction);
				refreshLikes();

			}else if(msg.what == MSG_UNLIKED){

				// Drops the user's entries from message.likers by id, then swaps the actions back
				// so the next toggle sends a like.
				for(int i = 0; i<message.likers.size(); i++){
					if(message.likers.get(i).id == AppSettings.getLoggedInUserId()){
						message.likers.remove(i);
					}
				}

				message.actions.remove(unlikeAction);
				message.actions.add("like");
				refreshLikes();

			}else if(msg.what == MSG_DELETE){

				// In the detail screen the deleted reply leaves the adapter and the screen's reply
				// model. The reply counts drop by one, and a broadcast carries the new count.
				if(context instanceof UIMessageDetailScreen){

					String receiverId = String.valueOf(message.parentId);

					HashMap<String, String> params = new HashMap<String, String>();
					params.put("parent_id", receiverId);

					AppSettings settings = AppSettings.getInstance();

					int newReplyCount = replyCount ;
					if(context instanceof UIMessageDetailScreen){
						((UIMessageDetailScreen) context).replyCount--;
					}

					// The row is removed through adapter.remove and from adapter.items, and the
					// remaining items are added back before the list is redrawn.
					adapter.remove(message);
					adapter.position = adapter.position;
					adapter.notifyDataSetChanged();

					if(((UIMessageDetailScreen) context).messageModel.replies.contains(message)){
						((UIMessageDetailScreen) context).messageModel.replies.remove(message);
					}

					adapter.remove(message);
					adapter.items.remove(message);
					adapter.addItems(adapter.items);
					adapter.position = adapter.position;
					adapter.notifyDataSetChanged();

					((UIMessageDetailScreen)context).messageModel.repliesCount--;
					for(int i=0;i<((UIMessageDetailScreen)context).messageModel.replies.size();i++){

					}
					// With two or fewer replies left, the screen reloads its replies.
					if(((UIMessageDetailScreen)context).messageModel.repliesCount<=2){
						((UIMessageDetailScreen)context).reloadReplies();
					}
					// Broadcasts the remaining reply count under the notifyReplyCount action for
					// any receiver that listens for it.
					Intent intent = new Intent();
					intent.putExtra("replycount", ((UIMessageDetailScreen)context).messageModel.repliesCount);
					intent.setAction("com.tibco.tibbr.android.controllers.natives.4.notifyReplyCount");
					context.sendBroadcast(intent);
				} else if(context instanceof UITabletImagePreview){
					adapter.remove(message);
					adapter.notifyDataSetChanged();
					Intent intent = new Intent("refreshmywall");
					context.sendBroadcast(intent);
					Intent intent4 = new Intent("com.tibco.tibbr.android.controllers.UIReplyScreen.REFRESHREPLY");
					context.sendBroadcast(intent4);
					Intent intent3 = new Intent("com.tibco.tibbr.android.controllers.natives.four.MyWallFragment");
					context.sendBroadcast(intent3);
				}
			}else if (msg.what == MSG_LIKE_CERT_ERROR) {
				showCertificateErrorDialog(MSG_LIKE_CERT_ERROR);
			} else if (msg.what == MSG_UNLIKE_CERT_ERROR) {
				showCertificateErrorDialog(MSG_UNLIKE_CERT_ERROR);
			} else if (msg.what == MSG_DELETE_CERT_ERROR) {
				
					showCertificateErrorDialog(MSG_DELETE_CERT_ERROR);
			} else if(msg.what == MSG_SSL_ERROR) {
				showCertificateErrorDialog(MSG_SSL_ERROR);
			} else if(msg.what == MSG_SSL_DOWNLOAD_ERROR) {
				showCertificateErrorDialog(MSG_SSL_DOWNLOAD_ERROR);
			}
		};
	};

	/**
	 * Asks whether to go on despite a server certificate error. The dialog cannot be cancelled, so
	 * the user must pick. Yes repeats the failed step chosen by msg with its certificate flag
	 * true; No logs out.
	 */
	public final void showCertificateErrorDialog(final int msg) {


		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setCancelable(false);
		builder.setTitle(context.getString(R.string.server_certificate_error_dialog_title));

		builder.setMessage(context
				.getString(R.string.server_certificate_error_dialog_message));

		builder.setPositiveButton(context.getString(R.string.yes_button),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						// Like and unlike both call toggleLike, which reads message.actions again
						// to pick the request.
						if (msg == MSG_LIKE_CERT_ERROR) {

							toggleLike(true);
						} else if (msg == MSG_UNLIKE_CERT_ERROR) {

							toggleLike(true);
						} else if (msg == MSG_DELETE_CERT_ERROR) {
							if (loadingLayout!=null) {
								loadingLayout.bringToFront();
								loadingLayout.setVisibility(View.VISIBLE);
							}


							// The delete retry sends the same PUT as deleteReply, with useCache
							// true.
							serverRequest = new RequestTask3(context);
							serverRequest.useCache = true;
							serverRequest.delegate = CommentTabletViewHolder.this;

							String url = ApiUrls.buildDeleteMessageUrl(message.id);

							serverRequest.execute(TibbrUtils.buildFullUrl(url),
									"PUT", context.getResources().getString(R.string.delete_message_button));

						} else if(msg == MSG_SSL_ERROR){
							// Preview and download retries restart their tasks with true, which
							// downloadToTempFile and downloadToFolder receive as validateCert.
							new FilePreviewTask().execute(true);
						} else if(msg == MSG_SSL_DOWNLOAD_ERROR){
							new AssetDownloadTask().execute(true);
						}

						dialog.dismiss();

					}
				});

		builder.setNegativeButton(context.getString(R.string.no_text_button),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						// Declining ends the session through TibbrUtils.logout.
						networkUtils.logout(context);
						dialog.dismiss();
					}
				});

		builder.show();
	}

	@Override
	public void onRequestFailed(Object data, IURLRequest request) {
		Message m = new Message();
		m.what = MSG_ERROR;
		uiHandler.sendMessage(m);

		if (data !=null && request != null && request.getRequestTag()!=null) {
			Exception error = (Exception)data;
			// Tags are compared with the same string resources the requests were started with.
			if (error!=null && error.getMessage()!=null && error.getMessage().contains("No peer certificate")
					&& request.getRequestTag().equals(context.getResources().getString(R.string.like_message_text))) {
				uiHandler.sendEmptyMessage(MSG_LIKE_CERT_ERROR);
			}else if (error!=null && error.getMessage()!=null && error.getMessage().contains("No peer certificate")
					&& request.getRequestTag().equals(context.getResources().getString(R.string.unlike_message_text))) {
				uiHandler.sendEmptyMessage(MSG_UNLIKE_CERT_ERROR);
			} else if (error!=null && error.getMessage()!=null && error.getMessage().contains("No peer certificate")
					&& request.getRequestTag().equals(context.getResources().getString(R.string.delete_message_button))) {
				uiHandler.sendEmptyMessage(MSG_DELETE_CERT_ERROR);
			}
		}
	}

	@Override
	public void onRequestFinished(IURLRequest request) {

		Message m = new Message();

		if(request.getRequestTag().equals(context.getResources().getString(R.string.like_message_text))){
			m.what = MSG_LIKED;
			uiHandler.sendMessage(m);
		}else if(request.getRequestTag().equals(context.getResources().getString(R.string.unlike_message_text))){
			m.what = MSG_UNLIKED;
			uiHandler.sendMessage(m);
		}else if(request.getRequestTag().equals(context.getResources().getString(R.string.delete_message_button))){
			m.what = MSG_DELETE;
			uiHandler.sendMessage(m);
		}
		else{
			m.what = MSG_MAP;
			uiHandler.sendMessage(m);
		}
	}

	/**
	 * Adds one tappable file row to attachmentLayout for model. model must be a FileResource when
	 * androidVersion is 4.1 or higher and an Attachment otherwise, or the cast throws. Its name
	 * and content type must be non-null, because the icon tests call contains on them.
	 */
	public final void addAttachmentView(final Context contex, Object model) {

		attachmentLayout.setVisibility(View.VISIBLE);

		View layout2 = LayoutInflater.from(contex)
				.inflate(R.layout.tablet_view_asset_file_attachment_container,
						null);

		RelativeLayout layout = (RelativeLayout) layout2.findViewById(R.id.attachmentContainer);


		fileIcon = new ImageView(contex);
		fileIcon = (ImageView) layout2.findViewById(R.id.tv_file_icon);

		fileNameView = new TextView(contex);
		fileNameView = (TextView) layout2.findViewById(R.id.tv_aFile);
		fileNameView
		.setTextColor(contex.getResources().getColor(R.color.link_blue_color));
		fileNameView.setTextSize(14);

		fileSizeView = new TextView(contex);
		fileSizeView = (TextView) layout2.findViewById(R.id.fileSize);
		fileSizeView.setTextColor(contex.getResources().getColor(
				android.R.color.darker_gray));
		fileSizeView.setTextSize(11);



		fileIcon.setVisibility(View.VISIBLE);

		// Both branches set the same icons and click behaviour. They differ in model type, the
		// source of the URL, the size format and the extra key handed to the audio player.
		if(androidVersion >= Float.valueOf("4.1")){

			FileResource fileModel = (FileResource) model;
			fileNameView.setText(fileModel.fileName);
			fileSizeView.setText(fileModel.fileSize + " " + contex.getResources().getString(R.string.bytes_text));

			// Unlike setFileIcon, these tests are case-sensitive, also check a few content types,
			// and count .m4a, .mp4, .3gp and any type containing "vid" as video. The first match
			// wins.
			if (fileModel.fileName.contains(".pptx") || fileModel.fileContentType.contains(".ppt") || fileModel.fileName.contains(".ppt")){
				fileIcon.setImageResource(R.drawable.ic_plain_ppt_file);   
			}else 	if (fileModel.fileName.contains(".doc") || fileModel.fileContentType.contains(".docx")){

				fileIcon.setImageResource(R.drawable.ic_plain_doc_file);
			}else 	 if (fileModel.fileName.contains(".txt")){
				fileIcon.setImageResource(R.drawable.ic_plain_txt_file);
			}else  if (fileModel.fileName.contains(".pdf")){
				fileIcon.setImageResource(R.drawable.ic_plain_pdf_file);
			}else 	  if ((fileModel.fileName.contains(".xls")) || (fileModel.fileName.contains(".xlsx"))){
				fileIcon.setImageResource(R.drawable.ic_plain_xls_file);
			}else if ((fileModel.fileName.contains(".mp3") || fileModel.fileName.contains(".mp3"))){
				fileIcon.setImageResource(R.drawable.ic_plain_audio_file);
			}else 	  if ((fileModel.fileName.contains(".bmp") || fileModel.fileName.contains(".bmp"))){
				fileIcon.setImageResource(R.drawable.ic_plain_bmp_file);
			}else  if ((fileModel.fileName.contains(".dtb") || fileModel.fileName.contains(".dtb"))){
				fileIcon.setImageResource(R.drawable.ic_plain_dtb_file);
			}else 	 if ((fileModel.fileName.contains(".dxp") || fileModel.fileName.contains(".dxp"))){
				fileIcon.setImageResource(R.drawable.ic_plain_dxp_file);
			}else 	 if ((fileModel.fileName.contains(".gif") || fileModel.fileName.contains(".gif"))){
				fileIcon.setImageResource(R.drawable.ic_plain_gif_file);
			}else 	  if ((fileModel.fileName.contains(".ics") || fileModel.fileName.contains(".ics"))){
				fileIcon.setImageResource(R.drawable.ic_plain_ics_file);
			}else 	  if ((fileModel.fileName.contains(".jpg") || fileModel.fileName.contains(".jpg"))){
				fileIcon.setImageResource(R.drawable.ic_plain_jpg_file);
			}else   if ((fileModel.fileName.contains(".mpp") || fileModel.fileName.contains(".mpp"))){
				fileIcon.setImageResource(R.drawable.ic_plain_mpp_file);
			}else 	 if ((fileModel.fileName.contains(".msg") || fileModel.fileName.contains(".msg"))){
				fileIcon.setImageResource(R.drawable.ic_plain_msg_file);
			}else	  if ((fileModel.fileName.contains(".png") || fileModel.fileName.contains(".png"))){
				fileIcon.setImageResource(R.drawable.ic_plain_png_file);
			}else if ((fileModel.fileContentType.contains("video") || fileModel.fileName.contains(".m4a") || fileModel.fileName.contains(".mp4") || fileModel.fileName.contains(".3gp") || fileModel.fileContentType.contains("vid"))){
				fileIcon.setImageResource(R.drawable.ic_plain_video_file);
			}else	  if ((fileModel.fileName.contains(".vsd") || fileModel.fileName.contains(".vsd"))){
				fileIcon.setImageResource(R.drawable.ic_plain_vsd_file);
			}else	  if ((fileModel.fileName.contains(".zip") || fileModel.fileName.contains(".zip"))){
				fileIcon.setImageResource(R.drawable.ic_plain_zip_file);
			}else {
				fileIcon.setImageResource(R.drawable.ic_plain_unknown_file);
			}

			// Each row gets its own id, captured by the listener below, so a click finds this
			// row's model even after more rows are added.
			final int attachmentId = attachmentIdCounter.incrementAndGet();
			// The tag can be used to store some extra data.
			attachmentLayout.setTag(attachmentId);

			// After three rows the layout tag holds only 3, while the map keeps every row's model
			// under its own id.
			attachmentMap.put(attachmentId, fileModel);

			layout.setOnClickListener(new View.OnClickListener() {

				public final void onClick(View v) {

					// Copies the clicked model's URL, type and name into the holder fields the
					// download tasks read, so a click must come before either task starts.
					FileResource assetModel = (FileResource)attachmentMap.get(attachmentId);
					fileUrl = assetModel.url;
					fileType = assetModel.fileContentType;
					fileName = assetModel.fileName;

					// MP3 files skip the dialog and open straight in AudioPlayerActivity;
					// everything else offers preview or download.
					if(!fileName.contains(".mp3") && !fileType.contains(".mp3")){
						final Dialog dialog = new Dialog(contex);
						dialog.setTitle("Select a action");
						dialog.setContentView(R.layout.dialog_box_preview_download_asset);


						Button previewButton = (Button)dialog.findViewById(R.id.preview);
						Button downloadButton = (Button)dialog.findViewById(R.id.download);

						dialog.show();
						previewButton.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								dialog.dismiss();

								// Both actions write to external storage. Without the permission,
								// it is requested with code 133 for preview or 134 for download,
								// and the user has to tap again after granting it.
								if(PermissionHelper.isGranted(context, "android.permission.WRITE_EXTERNAL_STORAGE")) 
								{ 

									// The task gets the opposite of the setting: true when
									// AppSettings.isValidateSslCert() is false, and false when it
									// is true.
									if(AppSettings.isValidateSslCert()){
										new FilePreviewTask().execute(false);
									}else{
										new FilePreviewTask().execute(true);
									}
								}else{
									PermissionHelper.requestPermission((Activity)context,
											"android.permission.WRITE_EXTERNAL_STORAGE", 133, 
											R.string.activity_main_rational_write_media_permission);
								}
							}

						});

						downloadButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v)
							{
								dialog.dismiss();



								if(PermissionHelper.isGranted(context, "android.permission.WRITE_EXTERNAL_STORAGE")) 
								{ 

									String path = Environment
											.getExternalStorageDirectory()
											.getPath();
									// downloadedFile is kept in a field for downloadReceiver; the
									// check below decides whether to ask before overwriting.
									try{
										downloadedFile = new File(path + "/tibbr/",
												fileName);
									}catch(Exception e){

									}
									// If a file of that name already exists in tibbr, OK downloads
									// it again over the old copy and Cancel keeps it.
									if(downloadedFile!=null && downloadedFile.exists()){
										AlertDialog.Builder builder = new AlertDialog.Builder(context);
										builder.setMessage(context.getResources().getString(R.string.file_exists_download_text));
										builder.setPositiveButton(context.getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {


											@Override
											public void onClick(DialogInterface dialog, int which) {

												if (AppSettings.isValidateSslCert()) {
													new AssetDownloadTask().execute(false);
												} else {
													new AssetDownloadTask().execute(true);
												}


											}
										});
										builder.setNegativeButton(context.getResources().getString(R.string.cancel_text_capital_button), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which)
											{
												dialog.dismiss();
											}
										});
										builder.show();

									}else{

										if (AppSettings.isValidateSslCert()) {
											new AssetDownloadTask().execute(false);
										} else {
											new AssetDownloadTask().execute(true);
										}
									}


								}else{
									PermissionHelper.requestPermission((Activity)context,
											"android.permission.WRITE_EXTERNAL_STORAGE", 134, 
											R.string.activity_main_rational_write_media_permission);
								}

							}
						});

					}else{
						// The audio player gets the FileResource under "resourcesModel"; the
						// branch for older versions below uses "assetModel".
						Intent imageIntent = new Intent(contex,AudioPlayerActivity.class);
						imageIntent.putExtra("resourcesModel",assetModel);
						contex.startActivity(imageIntent);
					}
				}
			});

		}else{

			// Versions below 4.1 build the same row from an Attachment, with the size shown in
			// parentheses.
			Attachment fileModel = (Attachment) model;
			fileNameView.setText(fileModel.fileName);
			fileSizeView.setText("( "+fileModel.fileSize + " " + contex.getResources().getString(R.string.bytes_text) + " )");

			if (fileModel.fileName.contains(".pptx") || fileModel.contentType.contains(".ppt") || fileModel.fileName.contains(".ppt")){
				fileIcon.setImageResource(R.drawable.ic_plain_ppt_file);   
			}else 	if (fileModel.fileName.contains(".doc") || fileModel.contentType.contains(".docx")){

				fileIcon.setImageResource(R.drawable.ic_plain_doc_file);
			}else 	 if (fileModel.fileName.contains(".txt")){
				fileIcon.setImageResource(R.drawable.ic_plain_txt_file);
			}else  if (fileModel.fileName.contains(".pdf")){
				fileIcon.setImageResource(R.drawable.ic_plain_pdf_file);
			}else 	  if ((fileModel.fileName.contains(".xls")) || (fileModel.fileName.contains(".xlsx"))){
				fileIcon.setImageResource(R.drawable.ic_plain_xls_file);
			}else if ((fileModel.fileName.contains(".mp3") || fileModel.fileName.contains(".mp3"))){
				fileIcon.setImageResource(R.drawable.ic_plain_audio_file);
			}else 	  if ((fileModel.fileName.contains(".bmp") || fileModel.fileName.contains(".bmp"))){
				fileIcon.setImageResource(R.drawable.ic_plain_bmp_file);
			}else  if ((fileModel.fileName.contains(".dtb") || fileModel.fileName.contains(".dtb"))){
				fileIcon.setImageResource(R.drawable.ic_plain_dtb_file);
			}else 	 if ((fileModel.fileName.contains(".dxp") || fileModel.fileName.contains(".dxp"))){
				fileIcon.setImageResource(R.drawable.ic_plain_dxp_file);
			}else 	 if ((fileModel.fileName.contains(".gif") || fileModel.fileName.contains(".gif"))){
				fileIcon.setImageResource(R.drawable.ic_plain_gif_file);
			}else 	  if ((fileModel.fileName.contains(".ics") || fileModel.fileName.contains(".ics"))){
				fileIcon.setImageResource(R.drawable.ic_plain_ics_file);
			}else 	  if ((fileModel.fileName.contains(".jpg") || fileModel.fileName.contains(".jpg"))){
				fileIcon.setImageResource(R.drawable.ic_plain_jpg_file);
			}else   if ((fileModel.fileName.contains(".mpp") || fileModel.fileName.contains(".mpp"))){
				fileIcon.setImageResource(R.drawable.ic_plain_mpp_file);
			}else 	 if ((fileModel.fileName.contains(".msg") || fileModel.fileName.contains(".msg"))){
				fileIcon.setImageResource(R.drawable.ic_plain_msg_file);
			}else	  if ((fileModel.fileName.contains(".png") || fileModel.fileName.contains(".png"))){
				fileIcon.setImageResource(R.drawable.ic_plain_png_file);
			}else if ((fileModel.contentType.contains("video"))){
				fileIcon.setImageResource(R.drawable.ic_plain_video_file);
			}else	  if ((fileModel.fileName.contains(".vsd") || fileModel.fileName.contains(".vsd"))){
				fileIcon.setImageResource(R.drawable.ic_plain_vsd_file);
			}else	  if ((fileModel.fileName.contains(".zip") || fileModel.fileName.contains(".zip"))){
				fileIcon.setImageResource(R.drawable.ic_plain_zip_file);
			}else {
				fileIcon.setImageResource(R.drawable.ic_plain_unknown_file);
			}

			final int attachmentId = attachmentIdCounter.incrementAndGet();
			// The tag can be used to store some extra data.
			attachmentLayout.setTag(attachmentId);

			attachmentMap.put(attachmentId, fileModel);

			layout.setOnClickListener(new View.OnClickListener() {

				public final void onClick(View v) {

					Attachment assetModel = (Attachment)attachmentMap.get(attachmentId);
					fileUrl = assetModel.originalLocation;
					fileType = assetModel.contentType;
					fileName = assetModel.fileName;

					if(!fileName.contains(".mp3") && !fileType.contains(".mp3")){
						final Dialog dialog = new Dialog(contex);
						dialog.setTitle("Select a action");
						dialog.setContentView(R.layout.dialog_box_preview_download_asset);


						Button previewButton = (Button)dialog.findViewById(R.id.preview);
						Button downloadButton = (Button)dialog.findViewById(R.id.download);

						dialog.show();
						previewButton.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								dialog.dismiss();

								if(PermissionHelper.isGranted(context, "android.permission.WRITE_EXTERNAL_STORAGE")) 
								{ 

									if(AppSettings.isValidateSslCert()){
										new FilePreviewTask().execute(false);
									}else{
										new FilePreviewTask().execute(true);
									}
								}else{
									PermissionHelper.requestPermission((Activity)context,
											"android.permission.WRITE_EXTERNAL_STORAGE", 133, 
											R.string.activity_main_rational_write_media_permission);
								}
							}

						});

						downloadButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v)
							{
								dialog.dismiss();



								if(PermissionHelper.isGranted(context, "android.permission.WRITE_EXTERNAL_STORAGE")) 
								{ 

									String path = Environment
											.getExternalStorageDirectory()
											.getPath();
									try{
										downloadedFile = new File(path + "/tibbr/",
												fileName);
									}catch(Exception e){

									}
									if(downloadedFile!=null && downloadedFile.exists()){
										AlertDialog.Builder builder = new AlertDialog.Builder(context);
										builder.setMessage(context.getResources().getString(R.string.file_exists_download_text));
										builder.setPositiveButton(context.getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {


											@Override
											public void onClick(DialogInterface dialog, int which) {

												if (AppSettings.isValidateSslCert()) {
													new AssetDownloadTask().execute(false);
												} else {
													new AssetDownloadTask().execute(true);
												}


											}
										});
										builder.setNegativeButton(context.getResources().getString(R.string.cancel_text_capital_button), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which)
											{
												dialog.dismiss();
											}
										});
										builder.show();

									}else{

										if (AppSettings.isValidateSslCert()) {
											new AssetDownloadTask().execute(false);
										} else {
											new AssetDownloadTask().execute(true);
										}
									}


								}else{
									PermissionHelper.requestPermission((Activity)context,
											"android.permission.WRITE_EXTERNAL_STORAGE", 134, 
											R.string.activity_main_rational_write_media_permission);
								}
							}
						});

					}else{
						Intent imageIntent = new Intent(contex,AudioPlayerActivity.class);
						imageIntent.putExtra("assetModel",assetModel);
						contex.startActivity(imageIntent);
					}
				}
			});

		}

		attachmentLayout.addView(layout2);
	}

	private TextView fileSizeView;
	public TextView fileNameView;

	/**
	 * Handles a DownloadManager completion. It looks up downloadId and, on success, opens the file
	 * or posts a notification, depending on showInNotification. downloadManager must be set, and
	 * any other status is ignored.
	 */
	public BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			DownloadManager.Query query = new DownloadManager.Query();  
			query.setFilterById(downloadId);  
			Cursor c = downloadManager.query(query);  
			// An empty cursor, such as one for an id the manager no longer knows, goes straight to
			// closing.
			if (c.moveToFirst()) {
				int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
				if (DownloadManager.STATUS_SUCCESSFUL == status) {

					if(!showInNotification){

						if(progressDialog != null){
							progressDialog.dismiss();
						}
						Intent intent1 = new Intent(android.content.Intent.ACTION_VIEW);
						// Opens downloadedFile with fileType as the MIME type. When no app can
						// handle it, the exception is caught and nothing is shown.
						intent1.setDataAndType(Uri.parse("file://"+downloadedFile),outerHolder.fileType);
						intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

						try {
							outerHolder.context.startActivity(intent1);
						} catch (ActivityNotFoundException e) {


						}


					}else{

						// Worked cycle: 99 becomes 100; at 100 the counter is reset to 0 and
						// becomes 1. So ids run 1 to 100 and then repeat, and a repeated id
						// replaces the notification that had it.
						if(notificationCounter == 100){
							notificationCounter = 0;
						}
						notificationCounter++;
						Intent thisIntent = new Intent(CommentTabletViewHolder.this.context,showDownlodedFile.class);
						thisIntent.putExtra("filetype", fileType);
						thisIntent.putExtra("filepath", Environment
								.getExternalStorageDirectory().getPath()+"/tibbr/"+fileName);

						// The request code differs per notification, so each PendingIntent keeps
						// its own extras instead of matching an earlier one.
						PendingIntent pIntent = PendingIntent.getActivity(CommentTabletViewHolder.this.context, notificationCounter, thisIntent, 0);

						NotificationManager mNotificationManager = (NotificationManager) CommentTabletViewHolder.this.context
								.getSystemService(Context.NOTIFICATION_SERVICE);		        
						Notification notification = NotificationHelper.buildDownloadNotification(CommentTabletViewHolder.this.context,fileName,pIntent);
						mNotificationManager.notify(notificationCounter,notification);

						Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						Uri contentUri = Uri.fromFile(downloadedFile);
						mediaScanIntent.setData(contentUri);
						outerHolder.context.sendBroadcast(mediaScanIntent);


					}
				}
			}
			// The cursor is closed on every path, including a failed or missing download.
			c.close();
		}
	};

	/**
	 * Replaces every URLSpan in the view's text with a URLSpanNoUnderline over the same range,
	 * keeping its URL. The text must already be Spannable, or the cast throws.
	 */
	public final void styleUrlSpans(TextView textView,boolean isMentionLink){
		Spannable spans = (Spannable) textView.getText();
		URLSpan[] spansArray = spans.getSpans(0, spans.length(), URLSpan.class);
		for (URLSpan span : spansArray) {
			int start = spans.getSpanStart(span);
			int end = spans.getSpanEnd(span);
			spans.removeSpan(span);
			span = new URLSpanNoUnderline(span.getURL(), isMentionLink);
			spans.setSpan(span, start, end, 0);
		}
		// Setting the text again makes the view pick up the replaced spans.
		textView.setText(spans);
	}

	/**
	 * A link drawn without underline, in the mention colour or in black.
	 */
	public class URLSpanNoUnderline extends URLSpan {
		private boolean isMentionLink;
		public URLSpanNoUnderline(String url, boolean mentionLink) {
			super(url);
			isMentionLink = mentionLink;
		}
		@Override public void updateDrawState(TextPaint ds) {
			// The base call applies the default link colour and underline first; both are then
			// overridden.
			super.updateDrawState(ds);
			ds.setUnderlineText(false);

			if (isMentionLink) {
				ds.setColor(context.getResources().getColor(R.color.mentionColor));
			} else {
				ds.setColor(context.getResources().getColor(R.color.black_text));
			}
		}
	}



	/** Callbacks a row sets for its action popup and reply/like buttons. */
	public interface PopupActionListener {
		void triggerPopup(View sender);
		void triggerReplyButton(View sender);
		void triggerlikeButton(View sender);
	}

	/** Callback a row sets for the action menu of one of its resources. */
	public interface ResourceActionListener {
		void triggerActionMenuOfResources(View sender, int index, int resourceIndex);
	}

	/** Likes or unlikes the reply, whichever its actions allow. */
	public final void likeThis() {
		// Starts with the certificate flag false; only the dialog's retry repeats it with true.
		toggleLike(false);
	}

	/** Sends the delete request for the reply. */
	public final void deleteReply(boolean useCache) {
		// Sends a PUT to the delete URL, labelled with the delete string so onRequestFinished
		// routes it to MSG_DELETE. useCache is passed straight to the request.
		if (loadingLayout != null) {
			loadingLayout.bringToFront();
			loadingLayout.setVisibility(View.VISIBLE);
		}
		serverRequest = new RequestTask3(context);
		serverRequest.useCache = useCache;
		serverRequest.delegate = this;
		String url = ApiUrls.buildDeleteMessageUrl(message.id);
		serverRequest.execute(TibbrUtils.buildFullUrl(url),
				"PUT", context.getResources().getString(R.string.delete_message_button));
	}

	/** Resets every image navigation dot to the plain dot. */
	public final void removePreviousChecked() {
		// Does nothing until thumbnails is set.
		if (thumbnails != null) {
			for (int j = 0; j < thumbnails.length; j++) {
				thumbnails[j].setImageResource(R.drawable.ic_image_nav_dot);
			}
		}
	}

	/** Shows the wait message and starts the address lookup; the map opens when it returns. */
	public final void loadMapActivity(View view) {
		// Shows the overlay, with the wait text where the host has one. MSG_MAP hides it again
		// when the lookup reports back.
		if (loadingLayout != null) {
			if (attachmentTitle != null) {
				attachmentTitle.setText(context.getResources().getString(R.string.please_wait_text));
			}
			loadingLayout.bringToFront();
			loadingLayout.setVisibility(View.VISIBLE);
		}
		// This holder is the geocoder's delegate, so the result reaches the handler through the
		// request callbacks.
		location = new ReverseGeocodeTask(context, null);
		location.delegate = this;
		location.execute(Double.valueOf(latitude), Double.valueOf(longitude));
	}

	/** Opens the image preview on the message's images, at the first one. */
	public final void magnifyImage(View view, Message2 msg) {
		// Keeps the image view from taking a second tap while the preview opens.
		networkUtils.disableViewTemporarily(attachmentIcon, AppConstants.maxTimeout, AppConstants.pollInterval);
		// Each image name becomes a full URL that asks for inline display; "a.png" turns into the
		// full URL of "a.png?disposition=inline".
		String paths[] = new String[fileNames.size()];
		for (int i = 0; i < fileNames.size(); i++) {
			paths[i] = networkUtils.buildFullUrl(fileNames.get(i) + "?disposition=inline");
		}
		Intent intent = new Intent(context, UITabletImagePreview.class);
		intent.putExtra("currentPosition", 0);
		intent.putExtra("path", paths);
		// The same 4.1 split as in addAttachmentView decides whether FileResource or Attachment
		// models are sent.
		if (androidVersion >= Float.valueOf("4.1")) {
			intent.putExtra("resourceModel", fileResources);
		} else {
			intent.putExtra("assetModel", attachmentList);
		}
		// The map keeps only this one message; the preview screen looks it up by the messageId
		// extra.
		commentMessages.clear();
		commentMessages.put(msg.id, msg);
		intent.putExtra("messageId", msg.id);
		intent.putExtra("from", "COMMENTTABLETVIEWHOLDER");
		context.startActivity(intent);
	}

	/** Opens the comment's action menu; delete is its only action, asked for with a confirmation. */
	public final void openActionMenu(String menuType) {
		new CommentTabletViewHolderDeleteClickListener(this).onClick(listItemView);
	}

	/** Starts a reply to the message, in the detail or single-reply screen that hosts the row. */
	public final void loadMessageDetailActivity(Message2 item, boolean openReply, View sender) {
		// Other hosts do nothing.
		if (context instanceof UIMessageDetailScreen) {
			((UIMessageDetailScreen) context).startReply(item);
		} else if (context instanceof UITabletScreenSingleReply) {
			((UITabletScreenSingleReply) context).openReplyToReply(item);
		}
	}
}
