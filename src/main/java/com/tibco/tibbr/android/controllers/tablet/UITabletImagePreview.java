/*
 * Shows a message's images in a swipeable full-screen pager, with a like and comment bar, a dialog
 * of comments and likers, and a sliding drawer that downloads the selected image to external
 * storage. onCreate reads the intent extras, builds the image adapter and looks the message up in
 * a static cache picked by the "from" extra. onResume restores the selected page through
 * AppConstants.maxRetryLimit, where 999 means unset, and each page change calls loadItemAt so
 * fileName, mimeType and fileUrl always describe the visible image. Like taps go toggleLike, then
 * RequestTask3, then onRequestFinished or onRequestFailed, then uiHandler, which updates the
 * shared message and rebuilds the bar and dialog. A "No peer certificate" failure in a like
 * request or a download raises a dialog that retries the operation or logs the user out.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.model.Attachment;
import com.tibco.tibbr.android.model.FileResource;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.adapters2.CommentDetailAdapter;
import com.tibco.tibbr.android.controllers.HackyViewPager;
import com.tibco.tibbr.android.controllers.UIShowPeopleList;
import com.tibco.tibbr.android.controllers.helpers.showDownlodedFile;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.request.RequestTask3;
import com.tibco.tibbr.android.ui.PhotoView;
import com.tibco.tibbr.android.ui.PhotoViewAttacher;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.NotificationHelper;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.utilities.TlsSocketFactory;
import com.tibco.tibbr.android.views.tablet.CommentTabletViewHolder;
import com.tibco.tibbr.android.views.tablet.TabletMessageViewHolder;
import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerPNames;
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
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

/**
 * Acts as the request delegate both for its own like and unlike requests and for the comment
 * adapter, so onRequestFinished and onRequestFailed must recognise requests by their tag.
 */
public class UITabletImagePreview extends Activity implements IRequestDelegate{

	public static HashMap sharedCache = new HashMap();
	
	/**
	 * Set by ImagePagerAdapter's constructor; its length fixes the page count and the number of
	 * page dots.
	 */
	private String [] imagePaths;
	/**
	 * Filled by ImagePagerAdapter only when its model's first element is a FileResource; read for
	 * the original image size.
	 */
	private ArrayList<FileResource> assetModels;
	/**
	 * Filled by ImagePagerAdapter only when its model's first element is an Attachment; read for
	 * the image width and height.
	 */
	private ArrayList<Attachment> resourceModels;
	/**
	 * Written by downloadFile on the background thread and shown as a toast by
	 * DownloadTask.onPostExecute.
	 */
	private String statusMessage;
	private ImagePagerAdapter imagePagerAdapter;
	private LayoutInflater inflater;
	ImageView likeButton;
	private ImageView[] pageDots;
	private LinearLayout pagingContainer;
	private HackyViewPager imagePager;
	private TextView likeCountText, commentCountText;
	private Button doneButton;
	/**
	 * Rebuilt from message.likers each time the likers page of the dialog is instantiated.
	 */
	ArrayList<LikeUser> likeItems;
	private ListView peopleListView;
	private LikeUser currentLikeItem;
	private AQuery imageLoader;
	/**
	 * MIME type of the selected image, set by loadItemAt and used for the view intent and the
	 * download notification.
	 */
	private String mimeType;
	
	String fileName;
	/**
	 * FileResource list from the "resourceModel" extra; loadItemAt falls back to it when there is
	 * no message.
	 */
	private ArrayList<FileResource> resourceModel;
	/**
	 * Attachment list from the "assetModel" extra, used only to build the image adapter.
	 */
	private ArrayList<Attachment> assetModel;
	private String source;
	private boolean fromDiscoveryPanel;
	private View likeCommentView;
	Dialog likeCommentDialog;
	RelativeLayout likeCommentContainer;
	private ListView commentListView;
	private CommentDetailAdapter commentAdapter;
	private ArrayList<Message2> commentList;
	public RelativeLayout loadingContainer;
	/**
	 * First three characters of the API version parsed as a float; 4.1 and above use count-based
	 * like text, lower versions use the likers list.
	 */
	private float osVersion;
	private String osVersionString;
	public RelativeLayout loadingViewContainer;
	public RelativeLayout dialogLoadingContainer;
	public RelativeLayout progressBarContainer;
	public RelativeLayout noCommentsContainer;
	/**
	 * Message whose likes and comments are shown; it stays null when no cache matches, and then
	 * the like bar and dialog are never built.
	 */
	Message2 message;
	SlidingDrawer downloadDrawer;
	private Button cancelButton, downloadButton;
	String fileUrl;
	Context context;
	/**
	 * messageId keys the static message caches and is passed as "id" to the likers screen.
	 */
	int messageId, counter=0, pendingCount = 0;
	/**
	 * Kept as fields so the catch and finally blocks of downloadFile can abort the request and
	 * close the stream.
	 */
	private HttpEntity httpEntity;
	private HttpGet httpGet;
	private InputStream responseStream;
	/**
	 * Set by downloadFile when the failure mentions "No peer certificate"; onPostExecute then
	 * skips its toast because the certificate dialog is shown instead.
	 */
	private boolean isCertificateError;
	private File downloadedFile;
	ArrayList<User> likers, userList;
	
	String commentLabel = "", likeLabel = "";
	private final int WHAT_LIKE = 1;// Message what identifier for Like
	private final int WHAT_UNLIKE = 2;// Message what identifier for Unlike
	private final int WHAT_COMMENT_DELETED = 3;// Message what identifier for a deleted comment
	/**
	 * True when the "fromBackActionMessageView" extra is set; the message is then taken from
	 * TabletMessageViewHolder's cache whatever the source.
	 */
	private boolean fromBackAction;
	boolean isOnScreen;
	ViewPager likeCommentPager;
	private LikeCommentPagerAdapter likeCommentAdapter;
	/**
	 * File picked by downloadToStorage; the download-complete receiver asks the media scanner to
	 * index it.
	 */
	File targetFile;
	private DownloadManager downloadManager = null;
	Matrix imageMatrix = new Matrix();
	Matrix savedMatrix = new Matrix();
	int touchMode = 0;

    PointF startPoint = new PointF();
    PointF midPoint = new PointF();
    float oldDistance = 1f;
	private RelativeLayout likeSummaryContainer;
	TextView likeNameText1, likeNameText2, likeNameText3;
	private TextView likeThisText;
	private TextView andText;
	
 /**
  * Handler "what" codes for a certificate retry of a like or unlike; they differ from 0,
  * WHAT_LIKE, WHAT_UNLIKE, WHAT_COMMENT_DELETED and certificateRetryCode, so handleMessage can
  * tell them apart.
  */
 private int likeRetryCode = 101;
	
	private int unlikeRetryCode = 102;
	
	/**
	 * Closes this screen when the app broadcasts its logout action; registered with the app
	 * broadcast permission in onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			UITabletImagePreview.this.finish();

		}
	};
	
	private TibbrUtils utils;
	/**
	 * Request code for the notification's PendingIntent. It cycles through 1 to 100: after 100 it
	 * is reset to 0 and then incremented to 1.
	 */
	private static int notificationCounter=0;
	private final int certificateRetryCode = 878776;
	
	/**
	 * Maps the request tag, which toggleLike passes as the third execute argument, back to
	 * WHAT_LIKE or WHAT_UNLIKE; requests with any other tag post nothing.
	 */
	@Override
	public void onRequestFinished(IURLRequest request) {
		
		Message msg = new Message();
		
		if(request.getRequestTag().equals(context.getResources().getString(R.string.like_message_text))){
			
			msg.what = WHAT_LIKE;
			
			uiHandler.sendMessage(msg);
		}
		else if(request.getRequestTag().equals(context.getResources().getString(R.string.unlike_message_text))){
			
			msg.what = WHAT_UNLIKE;
			
			uiHandler.sendMessage(msg);
		}
		
	}
	
	/**
	 * Always posts "what" 0 first, which matches no branch in handleMessage, so it only hides the
	 * loading overlay and re-enables the like button.
	 */
	@Override
	public void onRequestFailed(Object o, IURLRequest r){
		
		uiHandler.sendEmptyMessage(0);
		
		// A retry code is posted only when the failure object is an Exception whose message
		// contains "No peer certificate" and the tag is the like or unlike tag; the cast assumes o
		// is an Exception.
		if(!(o == null) && (r != null) && !(r.getRequestTag() == null))
		{
			Exception x = (Exception) o;
			if(!(x == null) && !(x.getMessage() == null) && x.getMessage().contains("No peer certificate") && 
					r.getRequestTag().equals(context.getResources().getString(R.string.like_message_text)))
				uiHandler.sendEmptyMessage(likeRetryCode);
			else if(!(x == null) && !(x.getMessage() == null) && x.getMessage().contains("No peer certificate") && 
					r.getRequestTag().equals(context.getResources().getString(R.string.unlike_message_text)))
				uiHandler.sendEmptyMessage(unlikeRetryCode);
		}
	}

	 /**
	  * Every message first hides the loading overlay and re-enables the like button, so any
	  * outcome of a like request leaves the button usable again.
	  */
	 private Handler uiHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				
				if(loadingContainer != null)
					loadingContainer.setVisibility(View.GONE);
				likeButton.setEnabled(true);
				
				// The logged-in user, built from AppSettings, is appended to the likers list when
				// a like succeeds.
				User tibbrUser = new User();
				tibbrUser.id = AppSettings.getLoggedInUserId();
				tibbrUser.firstName = AppSettings.getUserFirstName();
				tibbrUser.lastName = AppSettings.getUserLastName();
				tibbrUser.login = AppSettings.getUserName();
				tibbrUser.profileImageUrl = AppSettings.getLoggedInUserProfileImage();
				
				if(message != null)
				{
					// A successful like swaps the "like" action for "unlike" and adds one to the
					// count. showLikeCommentDialog then rebuilds the bar and a fresh dialog, but
					// the dialog only appears on the next tap of the bar.
					if (msg.what == WHAT_LIKE) {
						message.likers.add(tibbrUser);
						message.actions.remove("like");
						message.actions.add("unlike");
						message.likesCount++;
						showLikeCommentDialog();	
											
					} else if (msg.what == WHAT_UNLIKE) {
						
						// Takes the logged-in user out of the likers list by matching ids, so the
						// list and the summaries stop naming them.
						for (int i = 0; i < message.likers.size(); i++) {
							
							if(message.likers.get(i).id == AppSettings.getLoggedInUserId())
								message.likers.remove(i);
						}
						
						message.actions.remove("unlike");
						message.actions.add("like");
						message.likesCount--;
						showLikeCommentDialog();
						
					}
					
					else if (msg.what == WHAT_COMMENT_DELETED) {
						message.repliesCount = message.repliesCount - 1;
						refreshLikeCommentBar();
						likeCommentPager.setAdapter(likeCommentAdapter);
						
						// This listener replaces the one set in showLikeCommentDialog; a tap
						// rebuilds the dialog and with it reinstalls that method's listener, which
						// sizes and shows the dialog.
						likeCommentContainer.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View arg0) {
								if (message.repliesCount > 0) {
									showLikeCommentDialog();
									likeCommentPager.setCurrentItem(0);
								} else {
									showLikeCommentDialog();

								}
							}
						});
					}
				}
				
				// Checked outside the message null test, so the certificate dialog appears even
				// when there is no message.
				if(msg.what == likeRetryCode)
					showCertificateErrorDialog(likeRetryCode);
				else if ( msg.what == unlikeRetryCode)
					showCertificateErrorDialog(unlikeRetryCode);
				else if ( msg.what == certificateRetryCode)
					showCertificateErrorDialog(certificateRetryCode);
			}
		};
		
		/**
		 * Registered in onCreate for the system download-complete broadcast. It points a
		 * notification at the file named by fileName and mimeType as they stand when the broadcast
		 * arrives.
		 */
		BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context receiverContext, Intent intent) {

				// Keeps the PendingIntent request code between 1 and 100; a distinct code stops
				// the new intent's extras from being merged into an older pending intent.
				if(notificationCounter == 100)
					notificationCounter = 0;
					
				notificationCounter++;
				
				/** Build to show the file once its download */
				Intent openFileIntent = new Intent(context, showDownlodedFile.class);
				openFileIntent.putExtra("filetype", mimeType);

				openFileIntent.putExtra("filepath",
				Environment.getExternalStorageDirectory().getPath()
				+ "/tibbr/" + fileName);
				
				/** Build a notification to show the file once its download */
				PendingIntent pendingIntent = PendingIntent.getActivity(context,
				notificationCounter, openFileIntent, 0); 
				NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				// The fixed notification id 2 means each completed download replaces the previous
				// notification.
				manager.notify(2, NotificationHelper.buildDownloadNotification(context, fileName, pendingIntent));
				
				//scan the file to show the downloaded file as soon a user get out from 
				//the device storage app which is linked to downloads
				Intent scanFileIntent = new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				scanFileIntent.setData(Uri.fromFile(targetFile));
				context.sendBroadcast(scanFileIntent);
		  }
		};
		
		/**
		 * Turns the "refreshmywall" broadcast into WHAT_COMMENT_DELETED. It is registered in
		 * onResume and unregistered in onPause, so it only reacts while the screen is in the
		 * foreground.
		 */
		private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				
				Message msg = new Message();
				msg.what = WHAT_COMMENT_DELETED;
				uiHandler.sendMessage(msg);
					
			}
		};
		
	/**
	 * Sets context and utils before onCreate so that field initialisers and callbacks can use
	 * them.
	 */
	public UITabletImagePreview()
	{
		context = this;
		utils = new TibbrUtils(this);
	}
	
	/**
	 * Sends a like or unlike request for the shown message, depending on its current state.
	 */
	private void toggleLike(boolean useCache) {
		// Brought to the front so it covers the pager until uiHandler hides it on success or
		// failure.
		if(loadingContainer != null)
		{
			loadingContainer.bringToFront();
			loadingContainer.setVisibility(View.VISIBLE);
		}
		
		// The current state is read from message.actions: if the "unlike" action is present the
		// user already likes the message, so a DELETE is sent; otherwise a PUT. useCache is true
		// only on the certificate retry path.
		if(message.actions.contains(context.getResources().getString(R.string.unlike_action_text)))
		{
			RequestTask3 request = new RequestTask3(context);
			request.useCache = useCache;
			// Disabled so a second tap can't start a parallel request; every handler message
			// enables it again.
			likeButton.setEnabled(false);
			request.delegate = UITabletImagePreview.this;
			String url = TibbrUtils.buildFullUrl(ApiUrls
					.buildUnlikeMessageUrl(message.id));
			request.execute(url, "DELETE", context.getResources().getString(R.string.unlike_message_text));
		}
		else
		{
			RequestTask3 request = new RequestTask3(context);
			request.useCache = useCache;
			likeButton.setEnabled(false);
			request.delegate = UITabletImagePreview.this;
			String url = TibbrUtils.buildFullUrl(ApiUrls
					.buildLikeMessageUrl(message.id));
			request.execute(url, "PUT", context.getResources().getString(R.string.like_message_text));
		}
	}
	
	/**
	 * Not cancelable, so the user must choose. Yes repeats the failed operation and No logs out
	 * through TibbrUtils.
	 */
	public final void showCertificateErrorDialog(final int code){
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		
		alert.setCancelable(false);
		alert.setTitle(getString(R.string.server_certificate_error_dialog_title));
		alert.setMessage(getString(R.string.server_certificate_error_dialog_message));
		alert.setPositiveButton(getString(R.string.yes_button), new DialogInterface.OnClickListener() {
			  @Override
			  public void onClick(DialogInterface dialog, int whichButton) {
				  // Both like codes call toggleLike(true), which works out the direction again
				  // from message.actions rather than from the code.
				  if(code == likeRetryCode)
				  {
					  toggleLike(true);
				  }
				  else if(code == unlikeRetryCode)
				  {
					  toggleLike(true);
				  }
				  else if(code == certificateRetryCode)
				  {
					  // Re-runs the download with true, which downloadFile takes as its secure
					  // flag and which selects TlsSocketFactory for https.
					  new DownloadTask().execute(true);
				  }
				  dialog.dismiss();
			  }
			});
			       
		alert.setNegativeButton(getString(R.string.no_text_button), new DialogInterface.OnClickListener() {
			  @Override
			  public void onClick(DialogInterface dialog, int whichButton) {
				  utils.logout(context);
				  dialog.dismiss();
			  }
			});
			alert.show();
	}
	
	
	
		@Override
		public void onBackPressed() {
			
			
			// exitToWall resets the stored page index and broadcasts to the wall before the
			// default back handling.
			exitToWall();
			
			super.onBackPressed();
		}
		
		/**
		  * Update layout view to fit screen size
		  */
		@Override
		public void onConfigurationChanged(Configuration newConfig) {
			
			// Resizes the open comment dialog to 85% of the height and 90% of the width in
			// portrait, or 75% and 80% in landscape. For example, a 1200x1920 portrait screen
			// gives a 1080x1632 dialog.
			super.onConfigurationChanged(newConfig);
			// Any error is swallowed, for example when likeCommentView has no layout params yet
			// and the params.height write throws.
			try {
			Display display = getWindowManager().getDefaultDisplay();
			int width = display.getWidth();
			int height = display.getHeight();
			if (likeCommentView != null) {
				int h = 0, w = 0;
				ViewGroup.LayoutParams params = likeCommentView
						.getLayoutParams();
				if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
					
					
					h = (int) (height * 0.85);
					params.height = h;
					
					w = (int) (width * 0.9);
					params.width = w;

					likeCommentView.setLayoutParams(params);

				} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
					

					h = (int) (height * 0.75);
					params.height = h;

					w = (int) (width * 0.8);
					params.width = w;

					likeCommentView.setLayoutParams(params);

				}
			}
			}
			catch(Exception error){
				
			}
			
		}
			
	/**
	 * Binds the views, reads the intent extras, picks the message and image adapter, builds the
	 * like bar, and registers the download and logout receivers; onResume later sets the adapter
	 * on the pager.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		//prerequisites
		setContentView(R.layout.tablet_screen_original_image_preview_container);

		isOnScreen = true;
		imagePager = (HackyViewPager) findViewById(R.id.viewPagerImagePreview);
		pagingContainer = (LinearLayout) findViewById(R.id.paggingContainerForImagePreview);
		doneButton = (Button) findViewById(R.id.doneImagePreviewButton);
		likeButton = (ImageView) findViewById(R.id.likeUnlikeButton);
		likeCountText = (TextView) findViewById(R.id.likeTextView);
		likeCommentContainer = (RelativeLayout) findViewById(R.id.likeCommentContainer);

		commentCountText = (TextView) findViewById(R.id.CommentTextView);
		loadingContainer = (RelativeLayout) findViewById(R.id.loadingContainer);
		// Hidden until toggleLike shows it for a request in progress.
		loadingContainer.setVisibility(View.GONE);

		downloadDrawer = (SlidingDrawer) findViewById(R.id.downloadSlidingDrawer);
		cancelButton = (Button) findViewById(R.id.cancelButton);
		downloadButton = (Button) findViewById(R.id.downloadButton);
		
		if (imageLoader == null)
			imageLoader = new AQuery(UITabletImagePreview.this);
		// Truncated to three characters before parsing, so "4.1.2" becomes 4.1f. A value that
		// doesn't parse as a float throws here, outside the try.
		osVersionString = AppSettings.getApiVersion();
		if (osVersionString.length() > 3) {
			osVersionString = osVersionString.substring(0, 3);
		}
		osVersion = Float.valueOf(osVersionString);

		try {
			
			// The extras are read inside the try; if they are missing, source, the models and the
			// adapter stay null and the error is only printed.
			messageId=getIntent().getExtras().getInt("messageId");
					
			source = getIntent().getExtras().getString("from");
			fromDiscoveryPanel = getIntent().getExtras().getBoolean("fromDiscoveryPanel");
			fromBackAction = getIntent().getExtras().getBoolean("fromBackActionMessageView");
			resourceModel = (ArrayList<FileResource>) getIntent().getExtras().get("resourceModel");
			assetModel  = (ArrayList<Attachment>) getIntent().getExtras().get("assetModel");
			
			// When both extras are present, resourceModel wins over assetModel.
			if(resourceModel != null){
				imagePagerAdapter = new ImagePagerAdapter(getIntent().getStringArrayExtra("path"), resourceModel);
			}
			else if(assetModel != null){
				imagePagerAdapter = new ImagePagerAdapter(getIntent().getStringArrayExtra("path"), assetModel);
			}
			
		} 
		
		catch (Exception e) {
			e.printStackTrace();
		}
		
		// The source string picks the static cache that holds the message, keyed by messageId. The
		// fromBackAction test comes before the later sources, so it overrides them.
		if(source != null && source.trim().length() > 0){
		
			if(source.toString().equalsIgnoreCase("TABLETMESSAGEVIEWHOLDER")){
				
				// Messages opened from the discovery panel get no download drawer.
				if(fromDiscoveryPanel)
					downloadDrawer.setVisibility(View.GONE);
				message = (Message2) TabletMessageViewHolder.messageCache.get(messageId); 
			}
			else if(fromBackAction){
				message = (Message2) TabletMessageViewHolder.messageCache.get(messageId); 
			}
			
			else if(source.toString().equalsIgnoreCase("TABLETMESSAGEBUNDLEHELPER"))
				message = TabletMessageBundleHelper.bundleMessages.get(messageId); 
			else if(source.toString().equalsIgnoreCase("TABLETREPLYVIEWHOLDER"))
				message = (Message2) TabletReplyViewHolder.messageCache.get(messageId); 
			else if(source.toString().equalsIgnoreCase("COMMENTTABLETVIEWHOLDER"))
				message = CommentTabletViewHolder.commentMessages.get(messageId); 
						
			// Outside the else-if chain, so for this source any adapter built above is replaced
			// with one over the assetModel extra.
			if(source.toString().equalsIgnoreCase("SUBJECTASSETSPECIALIZEDVIEW"))
			{
				assetModel  = (ArrayList<Attachment>) getIntent().getExtras().get("assetModel");
				imagePagerAdapter = new ImagePagerAdapter(getIntent().getStringArrayExtra("path"), assetModel);
			}
		}
		
		// Does nothing when the message is null; otherwise it fills the like bar and prepares the
		// dialog.
		showLikeCommentDialog();
		
		// Registered on every create and unregistered in onDestroy.
		context.registerReceiver(downloadCompleteReceiver,
				new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		
		// The drawer accepts clicks only while it is open; the photo tap listener later replaces
		// these listeners with empty ones.
		downloadDrawer
		.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {

			@Override
			public void onDrawerOpened() {
				downloadDrawer.setClickable(true);
			}
		});

		downloadDrawer
				.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {

					@Override
					public void onDrawerClosed() {
						downloadDrawer.setClickable(false);
					}

				});
		
		// The app broadcast permission limits the senders that can trigger this logout handling.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.tibco.tibbr.android.LOGOUTACTION");
		registerReceiver(logoutReceiver, intentFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
		
	}
	
	/**
	 * Removes the temporary "tibbrTemp" folder on external storage and resets the stored page
	 * index to 999, so the next launch takes its position from the intent.
	 */
	@Override
	protected void onDestroy() {

		try {

			File file = new File(Environment.getExternalStorageDirectory()
					.getPath(), "tibbrTemp");

			if (file.exists()) {
				deleteRecursively(file);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		AppConstants.maxRetryLimit = 999;
		// Matches the unconditional registration in onCreate; the logout receiver's removal is
		// wrapped so an unregister error doesn't stop super.onDestroy.
		unregisterReceiver(downloadCompleteReceiver);
		try {
			unregisterReceiver(logoutReceiver);
		} catch (Exception e) {

			e.printStackTrace();
		}
		super.onDestroy();
	}
	
	/**
	 * Deletes the children depth-first and then the file itself. When listFiles returns null, as
	 * it does for a plain file, it returns true and leaves the file in place; only the final
	 * delete decides the result.
	 */
	private static boolean deleteRecursively(File file) {
		if (file.exists()) {
			File[] files = file.listFiles();
			if (files == null) {
				return true;
			}
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteRecursively(files[i]);
				} else {
					files[i].delete();
				}
			}
		}
		return file.delete();
	}
	
	/**
	 * Asks before overwriting an already downloaded file, otherwise starts the download.
	 */
	private void downloadToStorage(String storagePath) {
		try {
			// Target path is <storagePath>/tibbr/<fileName>, where fileName was set by loadItemAt
			// for the selected page.
			targetFile = new File(storagePath + "/tibbr/", fileName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// An existing file is overwritten only after the user confirms. Every branch passes the
		// inverse of isValidateSslCert() as the secure flag.
		if (targetFile != null && targetFile.exists()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(context.getResources().getString(R.string.file_exists_download_text));
			builder.setPositiveButton(context.getResources().getString(R.string.ok_button),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					new DownloadTask().execute(!AppSettings.isValidateSslCert());
				}
			});
			builder.setNegativeButton(context.getResources().getString(R.string.cancel_text_capital_button),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});
			builder.show();
		} else if (AppSettings.isValidateSslCert()) {
			new DownloadTask().execute(false);
		} else {
			new DownloadTask().execute(true);
		}
	}
	
	/**
	 * Runs on DownloadTask's background thread. It returns the saved file's absolute path, or null
	 * on any failure, and always leaves a result text in statusMessage for the toast.
	 */
	final String downloadFile(boolean secure,String sUrl, String filePath,
			boolean isPreview) {

		// Reset on every call so a previous certificate failure doesn't hide this run's toast.
		isCertificateError = false;

		String filePathToDownload = null;
		ClientConnectionManager cm = null;

		try {
			// Only one directory level is created, so filePath itself must already exist.
			File folder = new File(filePath, "tibbr");

			if (!folder.exists()) {
				folder.mkdir();
			}
			
			// prerequisites
			DefaultHttpClient httpClient = new DefaultHttpClient();
			SchemeRegistry schemeRegistry = new SchemeRegistry();

			// Plain http always goes to port 80 with the plain socket factory; only the https
			// scheme depends on the secure flag.
			schemeRegistry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));

			// secure true uses TlsSocketFactory; otherwise https uses the library's default
			// SSLSocketFactory with browser-compatible hostname checking.
			if (secure)
				schemeRegistry.register(new Scheme("https",
						new TlsSocketFactory(), 443));
			else {
				SSLSocketFactory socketFactory = null;
				X509HostnameVerifier hostNameVerifier = null;

				hostNameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

				socketFactory = SSLSocketFactory.getSocketFactory();
				socketFactory.setHostnameVerifier(hostNameVerifier);
				schemeRegistry.register(new Scheme("https", socketFactory, 443));
			}

			// One connection in total and per route, no Expect: 100-continue handshake, HTTP/1.1
			// and a UTF-8 content charset.
			HttpParams httpParams = new BasicHttpParams();
			httpParams.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 1);
			httpParams.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE,
					new ConnPerRouteBean(1));
			httpParams.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
			HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(httpParams, "utf8");

			CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
			credentialsProvider.setCredentials(new AuthScope("yourServerHere.com", -1),
					new UsernamePasswordCredentials("YourUserNameHere", "UserPasswordHere"));

			// Held in cm so the outer finally can shut the connection manager down whatever path
			// the method takes.
			cm = new ThreadSafeClientConnManager(httpParams,
					schemeRegistry);
			HttpContext localContext = new BasicHttpContext();
			localContext.setAttribute(ClientContext.CREDS_PROVIDER, credentialsProvider);
			httpClient = new DefaultHttpClient(cm, httpParams);

			// perform the fetch
			httpGet = new HttpGet(sUrl);
			// If building the auth headers throws, the request is still sent without them.
			try {

				httpGet.setHeaders(TibbrUtils.getAuthHeaders());

			} catch (Exception e) {

			}

			HttpResponse response = httpClient.execute(httpGet);
			int statusCode = response.getStatusLine().getStatusCode();

			httpEntity = response.getEntity();

			if (httpEntity != null) {

				responseStream = null;

				try {

					responseStream = httpEntity.getContent();

					// For a non-200 status the body is read as JSON: a non-null "error" value
					// becomes the toast text. Anything else, including a body that isn't JSON,
					// falls through to the generic failure text.
					if (statusCode != 200) {

						try {
							// returned status code was not OK; try to parse
							// error out of the response

							BufferedReader httpReader = new BufferedReader(
									new InputStreamReader(responseStream));

							StringBuilder builder = new StringBuilder();
							String line;
							while ((line = httpReader.readLine()) != null) {
								builder.append(line);
							}
							JSONObject errJSON = new JSONObject(builder
									.toString());
							// server side error messages are returned as JSON
							// objects with an 'error' key
							if (errJSON.isNull("error") == false) {
								statusMessage = errJSON.getString("error");
								// keep the server's message even if closing the stream fails
								isPreview = false;
								// Returning here still runs both finally blocks, so the stream is
								// closed and the connection manager shut down.
								return filePathToDownload;
							}
						} catch (Exception e) {
						}
						statusMessage = context
								.getResources()
								.getString(
										R.string.file_has_not_been_downloaded_error_text);
						Log.w("ImageDownloader",
								"Error " + statusCode
										+ " while retriving bitmap from "
										+ sUrl);
						return filePathToDownload;
					}

					else {

						// createNewFile does nothing for an existing file, and FileOutputStream
						// truncates it, so a confirmed re-download overwrites the old copy.
						downloadedFile = new File(filePath + "/tibbr", fileName);
						downloadedFile.createNewFile();
						filePathToDownload = downloadedFile.getAbsolutePath();

						FileOutputStream fileOutputStream = new FileOutputStream(
								downloadedFile);
						try {

							// Copies the body in 1 KB chunks until read returns -1; the output
							// stream is closed even if a read fails.
							byte[] buf = new byte[1024];
							int len;

							while ((len = responseStream.read(buf)) != -1) {

								fileOutputStream.write(buf, 0, len);

							}
						} finally {
							fileOutputStream.close();
						}
						statusMessage = context
								.getResources()
								.getString(
										R.string.file_has_been_downloaded_sucessfully_text);

						// Opens the saved file in a viewer for its MIME type;
						// FLAG_ACTIVITY_CLEAR_TOP is set on the intent.
						Intent myIntent = new Intent(Intent.ACTION_VIEW);

						myIntent.setDataAndType(Uri.parse("file://" + downloadedFile),
								mimeType);
						myIntent
								.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						try {
							context.startActivity(myIntent);
						} catch (ActivityNotFoundException e) {

							// The text names the extension from the last dot: "report.pdf" gives
							// ".pdf". For a name with no dot, lastIndexOf returns -1, Math.max
							// turns it into 0, and the whole name is used.
							statusMessage = context
									.getResources()
									.getString(
											R.string.no_application_available_to_view_text)
									+ " "
									+ fileName.substring(Math.max(0, fileName
											.lastIndexOf(".")), fileName.length())
									+ " "
									+ context.getResources().getString(
											R.string.file_text);

						}

					}

				} finally {

					if (responseStream != null) {
						responseStream.close();
					}
					httpEntity.consumeContent();
				}

				// Reached only after a 200 response, because the error paths return first; the
				// scan makes the new file visible to gallery and file apps.
				Intent scanFileIntent = new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				scanFileIntent.setData( Uri.fromFile(downloadedFile) );
				context.sendBroadcast(scanFileIntent);
			}

		} catch (Exception e) {
			// abort this download
			if (httpGet != null) {
				httpGet.abort();
			}

			// DownloadTask always passes true for isPreview, so a failure from there reports the
			// generic error text.
			if (isPreview) {

				statusMessage = context
						.getResources()
						.getString(
								R.string.file_has_not_been_downloaded_error_text);

			}
			e.printStackTrace();

			if (e.getMessage() != null
					&& e.getMessage().contains("No peer certificate")) {
				isCertificateError = true;
				uiHandler.sendEmptyMessage(certificateRetryCode);
			}
		} finally {

			if (responseStream != null) {
				try {
					// close stream
					responseStream.close();
				} catch (Exception squish) {
					squish.printStackTrace();
				}
			}
			// httpEntity may be null, for example when execute threw; the resulting exception is
			// caught and printed.
			try {
				httpEntity.consumeContent();
			} catch (Exception squish) {
				squish.printStackTrace();
			}
			if (cm != null) {
				cm.shutdown();
			}
		}
		return filePathToDownload;
	}
	/**
	 * Raw AsyncTask whose first parameter is the Boolean secure flag; it downloads whatever
	 * fileUrl held when doInBackground ran.
	 */
	final class DownloadTask extends AsyncTask {
		
		@Override
		protected final void onPreExecute() {

			Toast.makeText(
					context,
					context.getResources().getString(R.string.downloading_text),
					Toast.LENGTH_SHORT).show();
		}

		@Override
		protected final Object doInBackground(Object... imageurlname) {

			// fileUrl is expanded by TibbrUtils.buildFullUrl, and the file goes under the external
			// storage root in its "tibbr" folder.
			downloadFile((Boolean) imageurlname[0], TibbrUtils.buildFullUrl(fileUrl),
					Environment.getExternalStorageDirectory().getPath(), true);

			return null;
		}

		@Override
		protected final void onPostExecute(Object result) {
			
			// Suppressed on a certificate error because the handler shows the retry dialog
			// instead.
			if(!isCertificateError)
				Toast.makeText(context, statusMessage,
						Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Two-page adapter for the like and comment dialog: page 0 holds the comments and like
	 * summary, page 1 the list of likers.
	 */
	private final class LikeCommentPagerAdapter extends PagerAdapter {

		{
			// Instance initializer; it sets the activity's shared inflater field, although
			// instantiateItem uses the container's inflater.
			inflater = (LayoutInflater) getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/*
		 * Creates the page for the given index: the comment list (0) or the
		 * list of people who liked the message (1).
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int index) {
			LayoutInflater inflater = (LayoutInflater) container.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View commentView = new View(getApplicationContext());
			switch (index) {
			case 0:
				// Binds the summary views into activity fields. updateLikeSummary and
				// updateLegacyLikeSummary write to these fields, so they can only run after this
				// binding.
				commentView = inflater.inflate(R.layout.dialog_like_comment_box, null);
				likeSummaryContainer = (RelativeLayout) commentView
						.findViewById(R.id.likeContainer);
				likeNameText1 = (TextView) commentView
						.findViewById(R.id.likeFirstNameTextView);
				likeThisText = (TextView) commentView
						.findViewById(R.id.likeThisTextView);
				likeNameText2 = (TextView) commentView
						.findViewById(R.id.likeSecondNameTextView);
				likeNameText3 = (TextView) commentView
						.findViewById(R.id.likeSecondUserNameTextView);
				andText = (TextView) commentView.findViewById(R.id.andTextView);
				loadingViewContainer = (RelativeLayout) commentView
						.findViewById(R.id.loading_view_container);
				dialogLoadingContainer = (RelativeLayout) commentView
						.findViewById(R.id.loadingContainer);
				progressBarContainer = (RelativeLayout) commentView
						.findViewById(R.id.progressBarContainer);
				Button doneButton = (Button) commentView.findViewById(R.id.donelikeCommentButton);
				// Versions 4.1 and above build the summary from likesCount; older ones build it
				// from the likers list.
				if (osVersion >= Float.valueOf("4.1")) {
					updateLikeSummary();
				} else {
					updateLegacyLikeSummary();
				}
				commentListView = (ListView) commentView.findViewById(R.id.commentListView);

				noCommentsContainer = (RelativeLayout) commentView
						.findViewById(R.id.noCommentsContainer);
				noCommentsContainer.setVisibility(View.GONE);
				noCommentsContainer.bringToFront();
				// Each instantiation makes a new list and adapter that loads the comments for
				// message.id; this adapter also reports its requests to this activity.
				commentList = new ArrayList<Message2>();
				commentAdapter = new CommentDetailAdapter(context, commentList, message.id);
				commentAdapter.delegate = UITabletImagePreview.this;
				commentAdapter.setNotifyOnChange(true);
				commentAdapter.load(true);
				commentListView.setAdapter(commentAdapter);
				// The loading view stands in for the list until comments arrive.
				commentListView.setEmptyView(loadingViewContainer);
				doneButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						likeCommentDialog.dismiss();
					}
				});
				break;
			case 1:
				commentView = inflater.inflate(R.layout.list_custom_likecomments_like, null);
				peopleListView = (ListView) commentView.findViewById(R.id.showPeopleList);
				peopleListView.setVisibility(View.VISIBLE);
				TextView noResults = (TextView) commentView.findViewById(R.id.noResultView);
				Button donelikeButton = (Button) commentView.findViewById(R.id.donelikeButton);
				noResults.setVisibility(View.GONE);
				// Page 1 lists the likers; its title reads " 1 <like>" for one liker and "N
				// <likes>" otherwise, including zero.
				noResults.setText(context.getResources().getString(R.string.no_result_found_error_text));
				TextView likeText = (TextView) commentView.findViewById(R.id.screenTitle);
				Button likeCommentButton = (Button) commentView.findViewById(R.id.showCommentButton);
				likeCommentButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						likeCommentPager.setCurrentItem(0);
					}
				});
				// With no replies there is no comments page to go back to, so the done button
				// replaces the "show comments" button.
				if (message.repliesCount == 0) {
					likeCommentButton.setVisibility(View.GONE);
					donelikeButton.setVisibility(View.VISIBLE);
				} else {
					donelikeButton.setVisibility(View.GONE);
					likeCommentButton.setVisibility(View.VISIBLE);
				}
				likeItems = new ArrayList<LikeUser>();
				// Each liker is copied into a LikeUser; an empty likers list shows the no-results
				// text instead of the list. A null list leaves both views unchanged.
				if (message.likers != null) {
					if (message.likers.size() == 1) {
						likeText.setText(" " + 1 + " " + context.getResources().getString(R.string.like_text));
					} else {
						likeText.setText(message.likers.size() + " "
								+ context.getResources().getString(R.string.likes_text));
					}
					if (message.likers.size() > 0) {
						for (int i = 0; i < message.likers.size(); i++) {
							LikeUser like = new LikeUser(message.likers.get(i).fullName,
									message.likers.get(i).profileImageUrl,
									message.likers.get(i).id, message.likers.get(i).login,
									message.likers.get(i).firstName, message.likers.get(i).lastName);
							likeItems.add(like);
						}
					} else {
						noResults.setVisibility(View.VISIBLE);
						peopleListView.setVisibility(View.GONE);
					}
				}
				LikeListAdapter adapter = new LikeListAdapter(context, likeItems);
				peopleListView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				peopleListView.setOnItemClickListener(new OnItemClickListener() {
					LikeUser selectedItem;

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long arg2) {

						selectedItem = (LikeUser) parent.getAdapter().getItem(position);

						int id = selectedItem.id;
						String tempUsernameEmail = selectedItem.login;
						String tempFirstName = selectedItem.firstName;
						String tempLastName = selectedItem.lastName;
						User tibbrUser = new User();
						tibbrUser.id = id;
						tibbrUser.login = tempUsernameEmail;
						tibbrUser.firstName = tempFirstName;
						tibbrUser.lastName = tempLastName;

						tibbrUser.fullName = selectedItem.fullName;
						// Only the selected user's id is passed to the people wall screen, and the
						// dialog closes behind it.
						Intent intent = new Intent(context, UIPeopleWallScreen.class);

						intent.putExtra("userId", tibbrUser.id);

						context.startActivity(intent);

						likeCommentDialog.dismiss();
					}
				});
				donelikeButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						likeCommentDialog.dismiss();
					}
				});
				break;
			default:
				break;
			}
			// Each page is attached to the container and returned as its own key object, which is
			// what isViewFromObject compares.
			container.addView(commentView, 0);
			return commentView;
		}

	/*
	 * Unbinds the page view.
	 * container - The container from which to remove the page. index - The page
	 * index. object - The view object.
	 */
	@Override
	public void destroyItem(ViewGroup container, int index, Object object) {
		container.removeView((View) object);
	}

	/*
	 * Returns number of pages in the dialog.
	 */
	
	@Override
	public int getCount() {
		// Fixed at two pages: comments and likers.
		return 2;
	}

	/*
	 * Determines whether a page View is associated with a specific key object
	 * as returned by instantiateItem(ViewGroup, int).
	 */
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return (view == object);
	}

	/**
	 * No pager state is saved or restored; the pages are rebuilt from message whenever they are
	 * instantiated.
	 */
	@Override
	public void restoreState(Parcelable arg0, ClassLoader arg1) {
		
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void finishUpdate(View container) {
		
	}
}
	
	/**
	 * Fills the "who likes this" summary from the message's like count.
	 */
	private void updateLikeSummary() {
		// Every text view is hidden first and then shown case by case; any exception, such as a
		// likers list shorter than likesCount, is caught and printed.
		try {
			likeNameText1.setVisibility(View.GONE);
			andText.setVisibility(View.GONE);
			likeNameText2.setVisibility(View.GONE);
			likeNameText3.setVisibility(View.GONE);
			likeThisText.setVisibility(View.GONE);
			if (message.likesCount > 0) {
				likeSummaryContainer.setVisibility(View.VISIBLE);
				likeNameText1.setVisibility(View.VISIBLE);
				andText.setVisibility(View.VISIBLE);
				likeNameText2.setVisibility(View.VISIBLE);
				likeThisText.setVisibility(View.VISIBLE);
				// If the user likes the message, the summary reads "You," plus one other liker and
				// a "more" count. The other liker is likers[0] unless that name equals the user's
				// own full name, in which case likers[1] is used.
				if (message.actions.contains(context.getResources().getString(R.string.unlike_action_text))) {
					likeNameText1.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
					andText.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
					likeThisText.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
					likeNameText3.setTextColor(context.getResources().getColor(R.color.link_blue_color));
					likeNameText2.setTextColor(context.getResources().getColor(R.color.link_blue_color));
					likeThisText.setVisibility(View.VISIBLE);
					if (message.likesCount >= 3) {
						likeNameText3.setVisibility(View.VISIBLE);
						andText.setVisibility(View.VISIBLE);
						likeNameText1.setText(context.getResources().getString(R.string.you_text) + ",");
						if (!AppSettings.getUserFullName().equalsIgnoreCase(likers.get(0).fullName))
							likeNameText3.setText(likers.get(0).fullName);
						else
							likeNameText3.setText(likers.get(1).fullName);
						// The "more" count leaves out the two names shown: likesCount 5 gives "3
						// more".
						likeNameText2.setText(message.likesCount - 2 + " "
								+ context.getResources().getString(R.string.more_small_text));
					} else if (message.likesCount == 2) {
						andText.setVisibility(View.VISIBLE);
						likeNameText3.setVisibility(View.GONE);
						likeNameText1.setText(context.getResources().getString(R.string.you_text));
						if (!AppSettings.getUserFullName().equalsIgnoreCase(likers.get(0).fullName))
							likeNameText2.setText(likers.get(0).fullName);
						else
							likeNameText2.setText(likers.get(1).fullName);
					} else if (message.likesCount == 1) {
						likeNameText1.setText(context.getResources().getString(R.string.you_text));
						andText.setVisibility(View.GONE);
						likeNameText2.setVisibility(View.GONE);
						likeNameText3.setVisibility(View.GONE);
					}
				} else {
					// Otherwise the first two likers are named; with likesCount 4 the text is
					// likers[0] + ",", likers[1], and "2 more".
					likeNameText1.setTextColor(context.getResources().getColor(R.color.link_blue_color));
					likeNameText2.setTextColor(context.getResources().getColor(R.color.link_blue_color));
					likeNameText3.setTextColor(context.getResources().getColor(R.color.link_blue_color));
					if (message.likesCount >= 3) {
						likeNameText3.setVisibility(View.VISIBLE);
						likeNameText1.setText(likers.get(0).fullName + ",");
						andText.setVisibility(View.VISIBLE);
						likeNameText3.setText(likers.get(1).fullName);
						likeNameText2.setText(message.likesCount - 2 + " "
								+ context.getResources().getString(R.string.more_small_text));
						likeThisText.setVisibility(View.VISIBLE);
					} else if (message.likesCount == 2) {
						likeNameText3.setVisibility(View.GONE);
						likeNameText1.setText(likers.get(0).fullName);
						andText.setVisibility(View.VISIBLE);
						likeNameText2.setText(likers.get(1).fullName);
						likeThisText.setVisibility(View.VISIBLE);
					} else if (message.likesCount == 1) {
						likeNameText1.setText(likers.get(0).fullName);
						andText.setVisibility(View.GONE);
						likeNameText2.setVisibility(View.GONE);
						likeNameText3.setVisibility(View.GONE);
						likeThisText.setVisibility(View.VISIBLE);
					}
				}
				// The first name opens the current user's profile when they like the message,
				// otherwise likers[0]'s profile.
				likeNameText1.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (message.actions.contains(context.getResources().getString(R.string.unlike_action_text)))
							openUserProfile(AppSettings.getLoggedInUserId());
						else
							openUserProfile(likers.get(0).id);
					}
				});
				// Opens the profile of the same person whose name this view shows, by repeating
				// the rule used to pick that name.
				likeNameText3.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (message.actions.contains(context.getResources().getString(R.string.unlike_action_text))
								&& !AppSettings.getUserFullName().equalsIgnoreCase(likers.get(0).fullName))
							openUserProfile(likers.get(0).id);
						else
							openUserProfile(likers.get(1).id);
					}
				});
				// The "more" text opens the full likers screen for messageId.
				likeNameText2.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, UIShowPeopleList.class);
						intent.putExtra("controller", "LIKE_USERS");
						intent.putExtra("id", messageId);
						context.startActivity(intent);
					}
				});
			} else {
				likeSummaryContainer.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fills the "who likes this" summary from the list of likers.
	 */
	private void updateLegacyLikeSummary() {
		// Unlike updateLikeSummary it counts likers.size() and never shows the third name view; it
		// has no try, so likers must already be set by refreshLikeCommentBar.
		likeNameText1.setVisibility(View.GONE);
		andText.setVisibility(View.GONE);
		likeNameText2.setVisibility(View.GONE);
		likeNameText3.setVisibility(View.GONE);
		likeThisText.setVisibility(View.GONE);
		if (likers.size() > 0) {
			likeSummaryContainer.setVisibility(View.VISIBLE);
			likeNameText1.setVisibility(View.VISIBLE);
			andText.setVisibility(View.VISIBLE);
			likeNameText2.setVisibility(View.VISIBLE);
			likeThisText.setVisibility(View.VISIBLE);
			if (message.actions.contains(context.getResources().getString(R.string.unlike_action_text))) {
				// "You" is a literal here rather than a string resource.
				likeNameText1.setText("You");
				likeNameText1.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
				andText.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
				likeThisText.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
				likeNameText2.setTextColor(context.getResources().getColor(R.color.link_blue_color));
				likeThisText.setVisibility(View.VISIBLE);
				if (likers.size() >= 3) {
					andText.setVisibility(View.VISIBLE);
					// The "more" count leaves out only the first name: 4 likers give "3 more".
					likeNameText2.setText(likers.size() - 1 + " "
							+ context.getResources().getString(R.string.more_small_text));
				} else if (likers.size() >= 2) {
					andText.setVisibility(View.VISIBLE);
					if (!AppSettings.getUserFullName().equalsIgnoreCase(likers.get(0).fullName))
						likeNameText2.setText(likers.get(0).fullName);
					else
						likeNameText2.setText(likers.get(1).fullName);
				} else if (likers.size() > 0) {
					andText.setVisibility(View.GONE);
					likeNameText2.setVisibility(View.GONE);
				}
			} else {
				likeNameText1.setTextColor(context.getResources().getColor(R.color.link_blue_color));
				likeNameText2.setTextColor(context.getResources().getColor(R.color.link_blue_color));
				if (likers.size() >= 3) {
					likeNameText1.setText(likers.get(0).fullName);
					andText.setVisibility(View.VISIBLE);
					likeNameText2.setText(likers.size() - 1 + " "
							+ context.getResources().getString(R.string.more_small_text));
					likeThisText.setVisibility(View.VISIBLE);
				} else if (likers.size() >= 2) {
					likeNameText1.setText(likers.get(0).fullName);
					andText.setVisibility(View.VISIBLE);
					likeNameText2.setText(likers.get(1).fullName);
					likeThisText.setVisibility(View.VISIBLE);
				} else if (likers.size() > 0) {
					likeNameText1.setText(likers.get(0).fullName);
					andText.setVisibility(View.GONE);
					likeNameText2.setVisibility(View.GONE);
					likeThisText.setVisibility(View.VISIBLE);
				}
			}
			likeNameText1.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					openUserProfile(likers.get(0).id);
				}
			});
			// On these versions the "more" text switches the dialog to the likers page instead of
			// opening a new screen.
			likeNameText2.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					likeCommentPager.setCurrentItem(1);
				}
			});
		} else {
			likeSummaryContainer.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Refreshes the bar and builds a new dialog and pager adapter on every call, but does not show
	 * the dialog; the bar's click listener shows it.
	 */
	private void showLikeCommentDialog() {

		if (message != null) {

			// Must come first: it sets the likers field that the summary methods read when the
			// pages are built.
			refreshLikeCommentBar();

			likeCommentDialog = new Dialog(this);
			likeCommentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			likeCommentDialog.getWindow().getAttributes().windowAnimations = R.style.Animations_SmileWindow;
			likeCommentDialog.setCanceledOnTouchOutside(true);

			likeCommentView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.viewpager_for_likecomment_box, null);

			likeCommentDialog.setContentView(likeCommentView);
			// A transparent background lets the layout's own shape show instead of the default
			// dialog frame.
			likeCommentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

			likeCommentPager = (ViewPager) likeCommentDialog
					.findViewById(R.id.viewPagerLikeComment);
			likeCommentPager.bringToFront();
			
			likeCommentAdapter = new LikeCommentPagerAdapter();
			likeCommentPager.setAdapter(likeCommentAdapter);

			likeCommentContainer.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Display display = getWindowManager().getDefaultDisplay();
					int orientation;
					// A square display yields 3, which matches neither orientation constant, so
					// the dialog keeps its current size.
					if (display.getWidth() == display.getHeight()) {
						orientation = 3;
					} else if (display.getWidth() < display.getHeight()) {
						orientation = Configuration.ORIENTATION_PORTRAIT;
					} else {
						orientation = Configuration.ORIENTATION_LANDSCAPE;
					}

					Display screen = getWindowManager().getDefaultDisplay();
					int width = screen.getWidth();
					int height = screen.getHeight();
					ViewGroup.LayoutParams params = likeCommentView.getLayoutParams();
					// Uses the same size fractions as onConfigurationChanged, so a dialog opened
					// after rotation has the right size.
					if (orientation == Configuration.ORIENTATION_PORTRAIT) {
						params.height = (int) (height * 0.85);
						params.width = (int) (width * 0.9);
						likeCommentView.setLayoutParams(params);
					} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
						params.height = (int) (height * 0.75);
						params.width = (int) (width * 0.8);
						likeCommentView.setLayoutParams(params);
					}

					// With no replies there are no comments to show: version 4.1 and above open
					// the likers screen, while older versions show the dialog on its likers page.
					if (message.repliesCount == 0) {
						if (osVersion >= Float.valueOf("4.1")) {
							Intent intent = new Intent(context, UIShowPeopleList.class);
							intent.putExtra("controller", "LIKE_USERS");
							intent.putExtra("id", messageId);
							context.startActivity(intent);
						} else {
							likeCommentPager.setCurrentItem(1);
							likeCommentDialog.show();
						}
					} else {
						likeCommentPager.setCurrentItem(0);
						likeCommentDialog.show();
					}
				}
			});
		}
	}
	
	
	@Override
	protected void onPause() {

		super.onPause();
		// Pairs with the registration at the end of onResume, and the dots are cleared because
		// onResume adds them again.
		context.unregisterReceiver(refreshReceiver);
		pagingContainer.removeAllViews();
	}

	
	@Override
	protected void onResume() {

		super.onResume();
		// The stored index is 999 on a fresh start, so the intent's "currentPosition" is used;
		// later resumes keep the page last selected.
		try {
			// get the selected object position to be displayed
			
			if(AppConstants.maxRetryLimit  == 999)
				AppConstants.maxRetryLimit = (Integer) getIntent().getExtras().get("currentPosition");
			
			loadItemAt(AppConstants.maxRetryLimit);
			// One 10x10 px dot per image path with 7 px side margins; an exception here is printed
			// and the pager is still set up below.
			pageDots = new ImageView[getIntent().getStringArrayExtra("path").length];
			LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(10, 10);
			ll.setMargins(7, 0, 7, 0);
			
			pagingContainer
			.setVisibility(View.VISIBLE);
			
			for (int i = 0; i < getIntent().getStringArrayExtra("path").length; i++) {
				pageDots[i] = new ImageView(this);
				pageDots[i].setLayoutParams(ll);
				pageDots[i]
						.setImageResource(R.drawable.ic_image_nav_dot);
				pagingContainer.addView(pageDots[i]);

			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The adapter is set on every resume, which rebuilds the pages and reloads their images.
		imagePager.setAdapter(imagePagerAdapter);
		imagePager.setCurrentItem(AppConstants.maxRetryLimit);

		imagePager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int v) {

			}

			@Override
			public void onPageSelected(int v) {

				// All dots are reset to the plain image and only the selected one is highlighted.
				for (int i = 0; i < imagePaths.length; i++) {

					pageDots[i]
							.setImageResource(R.drawable.ic_image_nav_dot);
				}

				pageDots[v]
						.setImageResource(R.drawable.ic_image_nav_dot_sel);

				// The new index is stored and loadItemAt updates fileName, mimeType and fileUrl,
				// so a download always targets the visible image.
				AppConstants.maxRetryLimit = v;
				loadItemAt(v);

			}

			@Override
			public void onPageScrolled(int v, float arg1, int arg2) {
				// Any scroll hides the like bar and button and closes the drawer; a tap on the
				// photo shows them again.
				likeCommentContainer.setVisibility(View.GONE);
				likeButton.setVisibility(View.GONE);
				if (downloadDrawer.isOpened()) {
					downloadDrawer.animateClose();
				}
			}
		});

		doneButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Ignored while the button is hidden.
				if(v.getVisibility() == View.VISIBLE)
					exitToWall();
			}
		});
		
		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				downloadDrawer.animateClose();

			}
		});
		IntentFilter filter = new IntentFilter();
		filter.addAction("refreshmywall");
		// Only senders holding the app broadcast permission can trigger the comment refresh.
		context.registerReceiver(refreshReceiver, filter, AppConstants.APP_BROADCAST_PERMISSION, null);
	}

	 final class ImagePagerAdapter extends PagerAdapter {
		
		/**
		 * The model is classified by its first element; a null or empty list leaves both model
		 * fields as they were.
		 */
		public ImagePagerAdapter(String[] paths, ArrayList<?> model){
			
			imagePaths = paths;
			
			if(model != null && model.size() > 0){
				
				if(model.get(0) instanceof FileResource)
					assetModels = (ArrayList<FileResource>) model;
				else if(model.get(0) instanceof Attachment)
					resourceModels = (ArrayList<Attachment>) model;
			}
			
			inflater = (LayoutInflater) getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int index) {

			LayoutInflater inflater = (LayoutInflater) container.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


			// Each page inflates its own PhotoView and progress bar and starts its own image
			// request.
			View view = inflater.inflate(R.layout.tablet_screen_original_image_preview,
					null);

			PhotoView photo = (PhotoView) view
					.findViewById(R.id.previewImageView);

			photo.setImageUrl(imagePaths[index]);
			final ProgressBar prgressBar = (ProgressBar) view
					.findViewById(R.id.progress);
			
			
			// The size test compares the original image with twice the screen size in both
			// dimensions; on a 1280x800 screen the threshold is 2560x1600.
			if(resourceModels != null && resourceModels.size() > 0){
				
				DisplayMetrics dimensions = context.getResources().getDisplayMetrics();
				int width = dimensions.widthPixels;
				int height = dimensions.heightPixels; 
				
				if(resourceModels.get(index).width >= (2*width) && resourceModels.get(index).height >= (2*height))
				{
					// The request sends the access token and client key as headers, skips the
					// memory cache, uses the file cache, and downsamples to half the screen width.
					BitmapAjaxCallback mRequest = new BitmapAjaxCallback() {
					};
					mRequest.header("auth_token",
							AppSettings.getActiveAccessToken()).header("client_key",
							AppSettings.getClientKey());
					mRequest.url(imagePaths[index]);
					
					mRequest.memCache(false).fileCache(true).targetWidth(TibbrUtils.getScreenWidth(container.getContext()) / 2);
					
					new AQuery(photo).progress(prgressBar).image(mRequest);
				}
				else
				{
					BitmapAjaxCallback mRequest1 = new BitmapAjaxCallback() {
					};
					mRequest1.header("auth_token",
							AppSettings.getActiveAccessToken()).header("client_key",
							AppSettings.getClientKey());
					mRequest1.url(imagePaths[index]);
					mRequest1.memCache(false).fileCache(true).targetWidth(TibbrUtils.getScreenWidth(container.getContext()) / 2);
					
					new AQuery(photo).progress(prgressBar).image(mRequest1);
				}
				
			}
			else if(assetModels != null && assetModels.size() > 0){
				
				DisplayMetrics dimensions = context.getResources().getDisplayMetrics();
				int width = dimensions.widthPixels;
				int height = dimensions.heightPixels; 
				
				if(assetModels.get(index).originalWidth >= (2*width) && assetModels.get(index).originalHeight >= (2*height))
				{
					BitmapAjaxCallback mRequest = new BitmapAjaxCallback() {
					};
					mRequest.header("auth_token",
							AppSettings.getActiveAccessToken()).header("client_key",
							AppSettings.getClientKey());
					mRequest.url(imagePaths[index]);
					mRequest.memCache(false).fileCache(true).targetWidth(TibbrUtils.getScreenWidth(container.getContext()) / 2);
					
					new AQuery(photo).progress(prgressBar).image(mRequest);
				}
				else
				{
					BitmapAjaxCallback mRequest1 = new BitmapAjaxCallback() {
					};
					mRequest1.header("auth_token",
							AppSettings.getActiveAccessToken()).header("client_key",
							AppSettings.getClientKey());
					mRequest1.url(imagePaths[index]);
					mRequest1.memCache(false).fileCache(true).targetWidth(TibbrUtils.getScreenWidth(container.getContext()) / 2);
					
					new AQuery(photo).progress(prgressBar).image(mRequest1);
				}
				
			}
			else
			{
			BitmapAjaxCallback mRequest1 = new BitmapAjaxCallback() {
			};
			mRequest1.header("auth_token",
					AppSettings.getActiveAccessToken()).header("client_key",
					AppSettings.getClientKey());
			mRequest1.url(imagePaths[index]);
			mRequest1.memCache(false).fileCache(true).targetWidth(TibbrUtils.getScreenWidth(container.getContext()) / 2);
			
			new AQuery(photo).progress(prgressBar).image(mRequest1);
			}
		
			// Tapping the photo toggles the like bar and like button, and replaces the drawer's
			// open and close listeners with empty ones, so the drawer's clickable flag stops
			// following its state.
			photo.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {

				@Override
				public void onPhotoTap(View arg0, float arg1, float arg2) {

					if (likeCommentContainer.getVisibility() == View.VISIBLE) {

						likeCommentContainer.setVisibility(View.GONE);
						likeButton.setVisibility(View.GONE);
					} else {
						likeCommentContainer.setVisibility(View.VISIBLE);
						likeButton.setVisibility(View.VISIBLE);
					}

					downloadDrawer
							.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {

								@Override
								public void onDrawerOpened() {

								}
							});

					downloadDrawer
							.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {

								@Override
								public void onDrawerClosed() {

								}
							});
				}
			});
			
			// A long press opens the download drawer.
			photo.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {

					if (!downloadDrawer.isOpened())
						downloadDrawer.animateOpen();

					return true;
				}
			});
			
			// Reassigned on every page build, but the handler reads the fields that loadItemAt
			// keeps for the selected page, so any page's listener downloads the visible image.
			downloadButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					downloadToStorage(Environment.getExternalStorageDirectory().getPath());
					
					downloadDrawer.animateClose();
					
				}
			});

			((ViewPager) container).addView(view, 0);

			return view;
		}

		@Override
		public int getCount() {

			// One page per image path.
			return (imagePaths.length);

		}

		@Override
		public boolean isViewFromObject(View view, Object object) {

			return (view == object);

		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {

			container.removeView((View) object);
		}
	}

	
	/**
	 * Copy of a liker's User fields, used by the list rows and by profile navigation.
	 */
	public final class LikeUser {
		public String fullName;
		public String profileImageUrl;
		int id;
		String login;
		String firstName;
		String lastName;
		private boolean liked;

		public LikeUser(String fullName, String profileImageUrl, int id,
				String name, String fName, String lName) {
			this.fullName = fullName;
			this.profileImageUrl = profileImageUrl;
			this.id = id;
			this.login = name;
			this.firstName = fName;
			this.lastName = lName;
			this.liked = false;
		}
	}
	
	/**
	 * The message's imageFiles, imageTypes and imageTitles lists are read in parallel at the page
	 * index, and imageTitles supplies the URL. An index out of range is caught and leaves the
	 * previous values in place.
	 */
	private void loadItemAt(int index) {

		try {
			if (message != null) {
				fileName = message.imageFiles.get(index);
				mimeType = message.imageTypes.get(index);
				fileUrl = message.imageTitles.get(index);
			} else if (resourceModel != null) {
				fileName = resourceModel.get(index).fileName;
				mimeType = resourceModel.get(index).fileContentType;
				fileUrl = resourceModel.get(index).url;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Fills the like and comment counts and the like button from message. It also copies
	 * message.likers into the likers field that the summary methods read.
	 */
	private void refreshLikeCommentBar() {

		likeCountText.setVisibility(View.VISIBLE);
		commentCountText.setVisibility(View.VISIBLE);
		// With no replies the comment count is hidden; the label is plural only above one.
		if (message.repliesCount == 0)
			commentCountText.setVisibility(View.GONE);

		// Setting status text
		if (message.repliesCount > 1)
		{
			commentLabel = context.getResources().getString(
					R.string.comments_text);
		}
		else
		{
			commentLabel = context.getResources().getString(R.string.comment_text);
		}
		
		// Version 4.1 and above count likesCount, older versions count likers; at zero the label
		// keeps its previous value but the view is hidden. For example, a count of 1 reads "1
		// <like> ".
		if (osVersion >= Float.valueOf("4.1"))
		{
			if (message.likesCount == 0) {
				likeCountText.setVisibility(View.GONE);
			} else if (message.likesCount > 1) {
				likeLabel = context.getResources().getString(
						R.string.likes_text);
			} else {
				likeLabel = context.getResources().getString(
						R.string.like_action_text);
			}
			likeCountText.setText(message.likesCount + " " + likeLabel + " ");
		}
		
		else
		{
			if (message.likers.size() == 0) {
				likeCountText.setVisibility(View.GONE);
			} else if (message.likers.size() > 1) {
				likeLabel = context.getResources().getString(
						R.string.likes_text);
			} else {
				likeLabel = context.getResources().getString(
						R.string.like_action_text);
			}
			likeCountText.setText(message.likers.size() + " " + likeLabel + " ");
		}

		likeCommentContainer.setVisibility(View.VISIBLE);
		// The whole bar is hidden only when there are neither replies nor likers, and likers is
		// checked whatever the version.
		if (message.repliesCount == 0 && message.likers.size() == 0)
			likeCommentContainer.setVisibility(View.GONE);
		commentCountText.setText(message.repliesCount + " " + commentLabel + " ");
		likers = message.likers;
		likeButton.setVisibility(View.VISIBLE);
		
		// The selected icon shows when the server offers "unlike", meaning the user already likes
		// the message.
		if (message.actions.contains(context.getResources().getString(
				R.string.unlike_action_text))) {
			likeButton.setImageResource(R.drawable.ic_like_selected);
		} else {
			likeButton.setImageResource(R.drawable.ic_like);
		}
		
		likeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A plain tap never uses the cache; only the certificate retry passes true.
				toggleLike(false);
			}
		});
	}
	
	/**
	 * Row adapter for the likers list; it uses the view holder pattern to reuse rows and loads
	 * avatars through AQuery.
	 */
	public final class LikeListAdapter extends ArrayAdapter<LikeUser> {


		public ArrayList<LikeUser> items;

		public LikeListAdapter(Context context, ArrayList<LikeUser> items) {
	
			super(context, R.layout.list_row_custom, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View v = convertView;
			if (v == null) 
			{
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.list_row_custom, null);
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.nameText = (TextView)v.findViewById(R.id.bubbleName);
				viewHolder.avatarImage = (ImageView)v.findViewById(R.id.bubbleImage);
				viewHolder.scopeIcon = (ImageView) v.findViewById(R.id.scope);
				
				v.setTag(viewHolder);
			}
			
			// Stored in an activity field that is overwritten for every row drawn.
			currentLikeItem = items.get(position);
			
			if (currentLikeItem != null)
			{
				ViewHolder holder = (ViewHolder)v.getTag();
				if (holder.nameText != null)
				{
					// Falls back to first and last name when there is no full name.
					if(currentLikeItem.fullName != null)
						holder.nameText.setText(currentLikeItem.fullName);
					else
						holder.nameText.setText(currentLikeItem.firstName + " " + currentLikeItem.lastName);
				}
				
				// recycle ties the loader to the reused row, and a new placeholder bitmap is
				// decoded for every row.
				AQuery image = imageLoader.recycle(convertView);
				Bitmap b =  BitmapFactory.decodeResource(getResources(), R.drawable.ic_missing_people_image_medium);
				if (holder.avatarImage != null)
				{
					if(currentLikeItem.profileImageUrl!= null)
					{
						// An absolute http(s) URL is used as it is. A comma-separated value has
						// field 3 extracted by TibbrUtils.extractUrlField, and anything else is
						// treated as relative and expanded with buildFullUrl. Each request caches
						// in memory and on file and falls back to the missing-person image.
						if((currentLikeItem.profileImageUrl.startsWith("http://") || currentLikeItem.profileImageUrl.startsWith("https://")))
						{
							image.id(holder.avatarImage).image(currentLikeItem.profileImageUrl , true, true, 0, R.drawable.ic_missing_people_image_medium, b, 0);
						}
						else
						{
							if(currentLikeItem.profileImageUrl.contains(","))
							{
								
								image.id(holder.avatarImage).image(TibbrUtils.extractUrlField(currentLikeItem.profileImageUrl , 3) , true, true, 0, R.drawable.ic_missing_people_image_medium, b, 0);
							}
							else
							{
								image.id(holder.avatarImage).image(TibbrUtils.buildFullUrl(currentLikeItem.profileImageUrl) , true, true, 0, R.drawable.ic_missing_people_image_medium, b, 0);
							}
						}
					}
					else
						holder.avatarImage.setImageResource(R.drawable.ic_missing_people_image_medium);
					
				
				    }
			  }
	        return v;
		}
	
	
	}
	
	
	public final class ViewHolder {
		TextView nameText;
		ImageView avatarImage;
		public ImageView scopeIcon;
		
	}
	
	  /**
	   * Returning false means the activity itself consumes no touches that its views leave
	   * unhandled.
	   */
	  @Override
	  public boolean onTouchEvent(MotionEvent event) {
	    	return false;
	    }

	    /**
	     * Opens the people wall for userId; the userName and displayName extras are fixed
	     * literals, and isFromPeopleMenu is true.
	     */
	    public final void openUserProfile(int userId) {
			Intent intent = new Intent(context, UIPeopleWallScreen.class);
			
			intent.putExtra("userId", userId);
		  intent.putExtra("userName",
		  "likedPeopleLoginName"); intent.putExtra(
		  "displayName", "Name"); intent.putExtra("isFromPeopleMenu", true);

			context.startActivity(intent);
			
		}
	    /**
	     * Closes the drawer, resets the stored page index to 999, broadcasts the wall fragment's
	     * action, and finishes the activity.
	     */
	    private void exitToWall() {
			if (downloadDrawer.isOpened()) {
				downloadDrawer.animateClose();
			}
			AppConstants.maxRetryLimit = 999;
			sendBroadcast(new Intent("com.tibco.tibbr.android.controllers.natives.four.MyWallFragment"));
			finish();
		}

}
