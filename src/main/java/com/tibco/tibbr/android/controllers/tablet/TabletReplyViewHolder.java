/*
 * Binds one reply message (Message2) into the views of a tablet reply row and carries out the
 * actions offered on it. bind() fills in the body with hashtag, URL and mention links, the likers
 * line, link previews, an image gallery or a single image, file attachment rows and resource
 * cards, and it wires up click handlers that read the holder's shared fields. Like, unlike and
 * delete go out through RequestTask3 with this holder as delegate; onRequestFinished and
 * onRequestFailed turn the request tag into a code for uiHandler, which then updates the model and
 * the views. An attachment click stores fileLink, fileName and fileMimeType, and FilePreviewTask
 * or FileDownloadTask then reads them to fetch the file over Apache HttpClient and open it. The
 * server API version, cut to three characters, chooses between the 4.1-and-later model types and
 * the legacy ones, and the public view fields must be assigned before bind() is called.
 */
package com.tibco.tibbr.android.controllers.tablet;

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
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.callback.ImageOptions;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters2.MessageListAdapter;
import com.tibco.tibbr.android.model.Attachment;
import com.tibco.tibbr.android.model.FileResource;
import com.tibco.tibbr.android.model.GeoLocation;
import com.tibco.tibbr.android.model.Link;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.controllers.AudioPlayerActivity;
import com.tibco.tibbr.android.controllers.UIOpenWebLink;
import com.tibco.tibbr.android.controllers.UIShowCustomList;
import com.tibco.tibbr.android.controllers.UIShowPeopleList;
import com.tibco.tibbr.android.controllers.helpers.ListItemTagHandler;
import com.tibco.tibbr.android.controllers.helpers.VideoPlayerInlineActivity;
import com.tibco.tibbr.android.controllers.helpers.showDownlodedFile;
import com.tibco.tibbr.android.controllers.helpers.tablet.ImageGalleryAdapter;
import com.tibco.tibbr.android.request.ImageLoadTask;
import com.tibco.tibbr.android.request.ReverseGeocodeTask;
import com.tibco.tibbr.android.request.RequestTask3;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.TextCallback;
import com.tibco.tibbr.android.contracts.ItemActionHandler;
import com.tibco.tibbr.android.permissions.PermissionHelper;
import com.tibco.tibbr.android.ui.FlowLayout;
import com.tibco.tibbr.android.ui.LinkEnabledTextView;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.NotificationHelper;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.utilities.TlsSocketFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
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
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class TabletReplyViewHolder implements IRequestDelegate, TextCallback {

	/**
	 * Static, so every holder shares it. Each image tap here clears it and stores only the tapped
	 * message under its id, next to the 'messageId' extra sent to UITabletImagePreview.
	 */
	public static HashMap messageCache = new HashMap<>();
	/**
	 * Static id for download-finished notifications, also used as the PendingIntent request code.
	 * The receiver resets it to 0 when it reads 100 and then increments it, so ids cycle through
	 * 1..100. After the 100th notification the next one gets id 1 again and replaces the first.
	 */
	static int notificationCounter = 0;
	/**
	 * The most recent like, unlike or delete request; each of these actions replaces it with a new
	 * RequestTask3.
	 */
	public RequestTask3 urlRequest;
	public LinkEnabledTextView firstLikerView;
	public LinkEnabledTextView moreLikersView;
	public LinkEnabledTextView secondLikerView;
	public TextView likesThisView;
	public TextView likersAndView;
	public RelativeLayout containerLayout;
	public ProgressDialog progressDialog;
	public TextView likeCountView;
	public TextView replyButton;
	public ImageView singleImageView;
	public ImageView deleteButton;
	public ItemActionHandler actionMenu;
	public ImageView moreActionView;
	public HorizontalScrollView resourceScrollView;
	public RelativeLayout imageContainer;
	public ImageView avatarView;
	private String[] thumbnailUrls;
	private String singleThumbnailUrl;
	/**
	 * Server API version as text, cut to its first three characters before parsing. For example
	 * "4.1.2" becomes "4.1" and parses to 4.1f. apiVersion holds the parsed value that selects
	 * between the 4.1+ and legacy code paths.
	 */
	private String apiVersionText;
	private float apiVersion;
	private String messageText;
	/**
	 * Length of the message text before links are added: the stripped rich text in mentions mode,
	 * the raw content otherwise. The copy action compares it with 1500 before it removes the
	 * '(continue)' suffix.
	 */
	private int messageTextLength;
	private String rawMessageText;
	private TextView fileSizeView;
	/**
	 * Target file of the last downloadToDirectory call, <baseDir>/tibbr/<fileName>. It is checked
	 * for existence before a download and opened or scanned by downloadCompleteReceiver.
	 */
	private File downloadedFile;
	/**
	 * Response stream, request and entity of the current HTTP download are fields so that the
	 * catch block can abort the request and the finally block can close the stream and consume the
	 * entity.
	 */
	private InputStream responseStream;
	private HttpUriRequest httpRequest;
	private HttpEntity responseEntity;
	/**
	 * Toast text produced by downloadFile: the server's 'error' value, a generic failure text, a
	 * success text or a no-viewer text. FileDownloadTask.onPostExecute shows it.
	 */
	private String downloadMessage;
	/**
	 * Set by downloadTempFile or downloadFile when an exception message contains "No peer
	 * certificate". While it is true the tasks skip their toasts, because the certificate dialog
	 * is shown instead. Each download resets it to false first.
	 */
	private boolean certificateError;

	// geolocation
	private double latitude;
	/**
	 * Coordinates and place name of the last GeoLocation in the bound item. The location click
	 * passes them to ReverseGeocodeTask, and uiHandler compares the result's latitude with this
	 * one.
	 */
	private double longitude;
	private String locationAddress;
	/**
	 * Reverse-geocode task started by the location click; uiHandler reads its address and latitude
	 * when MSG_SHOW_LOCATION arrives.
	 */
	private ReverseGeocodeTask locationLoader;

	/**
	 * Image URLs of the bound item. imageUrls holds them with "?disposition=inline" appended and
	 * resolved by TibbrUtils.buildFullUrl, and imageDots holds one indicator view per gallery
	 * item.
	 */
	private ArrayList<String> imageFileUrls;
	private String[] imageUrls;
	private int imageCount;
	private ImageView[] imageDots;
	/**
	 * Adapter passed to bind. The delete handling removes the message from it, and the action menu
	 * receives it.
	 */
	private MessageListAdapter replyAdapter;
	/**
	 * Same list object as message.likers, assigned by reference in bind. Adding or removing the
	 * current user in uiHandler therefore also changes this list before the likers line is
	 * redrawn.
	 */
	private ArrayList<User> likers;
	private ActionMode.Callback textSelectionCallback;
	/**
	 * DownloadManager id that downloadCompleteReceiver's query filters on; cancelling the progress
	 * dialog removes it from the DownloadManager.
	 */
	private long downloadId;
	/**
	 * Chooses the receiver's branch: false opens the finished file at once, true posts a
	 * notification instead.
	 */
	private boolean notifyOnDownload;
	/**
	 * File written by downloadFile under <baseDir>/tibbr, named after the last path part of
	 * fileName.
	 */
	private File savedFile;
	private ImageGalleryAdapter imageAdapter;
	private ArrayList<Attachment> imageAssets;
	private ArrayList<FileResource> imageResources;
	private User author;
	public LinkEnabledTextView replyPathView;
	public TextView messageBodyView;
	public TextView timeView;
	/**
	 * Id of the bound item, copied in bind and sent as the 'id' extra when the full likers list is
	 * opened.
	 */
	int messageId;
	Message2 message;
	public ImageView fileIconView;
	public TextView fileNameView;
	/**
	 * Name, MIME type and download link of the attachment last clicked. The click sets them before
	 * showing the preview/download choice, and the tasks started afterwards read them, so they
	 * describe one attachment at a time.
	 */
	String fileName;
	String fileMimeType;
	String fileLink;
	public ImageView locationIconView;
	public String locationLabel;
	public TextView locationTextView;
	public HorizontalScrollView linkScrollView;
	public Gallery imageGallery;
	public LinearLayout imageDotsLayout;
	public LinearLayout attachmentLayout;

	private final String logTag = TabletReplyViewHolder.class.getSimpleName();

	/**
	 * what codes for uiHandler. MSG_REQUEST_FAILED has no branch of its own, so a failure only
	 * gets the overlay hiding that every code receives. The certificate error codes further down
	 * (101, 102, 987878, 99899555) do not overlap these.
	 */
	final int MSG_SHOW_LOCATION = 1;
	final int MSG_REQUEST_FAILED = 2;
	final int MSG_LIKE_ADDED = 3;
	final int MSG_LIKE_REMOVED = 4;
	private int MSG_DELETE_DONE = 5;

	/**
	 * Settings singleton; its firstBitmap is the placeholder shown while a Vimeo thumbnail loads.
	 */
	AppSettings appSettings = AppSettings.getInstance();
	/**
	 * Image models sent to UITabletImagePreview. When the item has images, bind replaces
	 * resourceList with item.fileResources on 4.1+ servers and legacyAssetList with item.assets
	 * otherwise.
	 */
	public ArrayList<Attachment> legacyAssetList = new ArrayList<>();
	public ArrayList<FileResource> resourceList = new ArrayList<>();
	private DownloadManager downloadManager = null;
	/**
	 * Server 'error' text from a failed preview download. FilePreviewTask clears it in
	 * onPreExecute and toasts it in onPostExecute unless a certificate error occurred.
	 */
	private String downloadError = null;
	/**
	 * bind points this at the same list as imageFileUrls, so thumbnail and full-size requests use
	 * the same URLs.
	 */
	private ArrayList<String> thumbnailFileUrls = new ArrayList<>();
	/**
	 * When message.actions contains this value the current user already likes the message.
	 * toggleLike then sends an unlike, and the likers line shows "You".
	 */
	private String unlikeAction = "unlike";

	/**
	 * Opens the author's people wall. It reads author at click time, so it follows whichever item
	 * was bound last.
	 */
	private View.OnClickListener profileClickListener = new View.OnClickListener() {
		@Override
		public final void onClick(View view) {
			Intent intent = new Intent(TabletReplyViewHolder.this.selfHolder.context, UIPeopleWallScreen.class);
			intent.putExtra("userId", TabletReplyViewHolder.this.author.id);
			intent.putExtra("userName", TabletReplyViewHolder.this.author.login);
			intent.putExtra("displayName", TabletReplyViewHolder.this.author.fullName);
			intent.putExtra("isFromPeopleMenu", true);
			TabletReplyViewHolder.this.context.startActivity(intent);
		}
	};

	/**
	 * Maps the id given to each attachment row to its FileResource or Attachment. Each row's click
	 * listener looks up its item here by the id it captured.
	 */
	HashMap<Integer, Object> attachmentMap = new HashMap<>();

	/**
	 * Codes posted to uiHandler when a like or unlike fails with a certificate error.
	 * showCertificateErrorDialog gets the same code back and uses it to pick the action to retry.
	 */
	private int likeCertErrorCode = 101;

	private int unlikeCertErrorCode = 102;

	// handler to handle results of actions performed in background threads
	public Handler uiHandler = new Handler() {
		// The no-argument Handler constructor binds to the Looper of the thread that created the
		// holder. Background callbacks post here, so the view and model changes below run on that
		// thread.
		@Override
		public final void handleMessage(Message msg) {
			int index = 0;
			// Every message, failures included, first hides the loading overlay that toggleLike,
			// delete, location and preview show.
			if (TabletReplyViewHolder.this.loadingOverlay != null) {
				TabletReplyViewHolder.this.loadingOverlay.setVisibility(View.GONE);
			}
			// The logged-in user, built from AppSettings; a successful like appends this object to
			// message.likers.
			User currentUser = new User();
			currentUser.id = AppSettings.getLoggedInUserId();
			currentUser.firstName = AppSettings.getUserFirstName();
			currentUser.lastName = AppSettings.getUserLastName();
			currentUser.login = AppSettings.getLoggedInUserLoginName();
			// The geocoded address is used only when it is non-null and the loader's latitude
			// exactly equals this holder's latitude; otherwise the raw coordinates go into the map
			// intent. Example: address "Main St" with a matching latitude gives
			// geo:0,0?q=Main%20St&z=14, and a null address at 37.5, -122.1 gives geo:37.5,-122.1.
			// Any exception, such as no app for the geo URI, is printed and dropped.
			if (msg.what == MSG_SHOW_LOCATION) {
				try {
					TabletReplyViewHolder.this.locationAddress = TabletReplyViewHolder.this.locationLoader.address;
					if (TabletReplyViewHolder.this.locationAddress != null
							&& TabletReplyViewHolder.this.locationLoader.latitude == TabletReplyViewHolder.this.latitude) {
						String geoUri = "geo:0,0?q=" + Uri.encode(TabletReplyViewHolder.this.locationAddress) + "&z=14";
						TabletReplyViewHolder.this.context.startActivity(new Intent("android.intent.action.VIEW",
								Uri.parse(geoUri)));
					} else {
						String geoUri = "geo:" + TabletReplyViewHolder.this.latitude + "," + TabletReplyViewHolder.this.longitude;
						TabletReplyViewHolder.this.context.startActivity(new Intent("android.intent.action.VIEW",
								Uri.parse(geoUri)));
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			} else if (msg.what != MSG_REQUEST_FAILED) {
				if (msg.what == MSG_LIKE_ADDED) {
					// Like succeeded: add the user to likers, swap the 'like' action for 'unlike'
					// and increment likesCount, then redraw the likers line for the server
					// version.
					TabletReplyViewHolder.this.message.likers.add(currentUser);
					TabletReplyViewHolder.this.message.actions.remove("like");
					TabletReplyViewHolder.this.message.actions.add("unlike");
					TabletReplyViewHolder.this.message.likesCount = TabletReplyViewHolder.this.message.likesCount + 1;
					TabletReplyViewHolder holder = TabletReplyViewHolder.this;
					// The version is read and truncated again here instead of reusing apiVersion
					// from bind; "4.0.3" gives 4.0 and the legacy redraw.
					holder.apiVersionText = AppSettings.getApiVersion();
					if (TabletReplyViewHolder.this.apiVersionText.length() > 3) {
						TabletReplyViewHolder.this.apiVersionText = TabletReplyViewHolder.this.apiVersionText.substring(0, 3);
					}
					TabletReplyViewHolder.this.apiVersion = Float.valueOf(TabletReplyViewHolder.this.apiVersionText);
					if (TabletReplyViewHolder.this.apiVersion >= Float.valueOf("4.1")) {
						TabletReplyViewHolder.this.updateLikers();
					} else {
						TabletReplyViewHolder.this.updateLikersLegacy();
					}
				} else if (msg.what == MSG_LIKE_REMOVED) {
					// Unlike succeeded: drop the logged-in user's entries from likers, swap
					// 'unlike' back to 'like' and decrement likesCount, then redraw in the same
					// version-dependent way.
					for (int i2 = 0; i2 < TabletReplyViewHolder.this.message.likers.size(); i2++) {
						int likerId = TabletReplyViewHolder.this.message.likers.get(i2).id;
						if (likerId == AppSettings.getLoggedInUserId()) {
							TabletReplyViewHolder.this.message.likers.remove(i2);
						}
					}
					TabletReplyViewHolder.this.message.actions.remove("unlike");
					TabletReplyViewHolder.this.message.actions.add("like");
					TabletReplyViewHolder.this.message.likesCount = TabletReplyViewHolder.this.message.likesCount - 1;
					TabletReplyViewHolder holder = TabletReplyViewHolder.this;
					holder.apiVersionText = AppSettings.getApiVersion();
					if (TabletReplyViewHolder.this.apiVersionText.length() > 3) {
						TabletReplyViewHolder.this.apiVersionText = TabletReplyViewHolder.this.apiVersionText.substring(0, 3);
					}
					if (Float.valueOf(TabletReplyViewHolder.this.apiVersionText) >= Float.valueOf("4.1")) {
						TabletReplyViewHolder.this.updateLikers();
					} else {
						TabletReplyViewHolder.this.updateLikersLegacy();
					}
				} else if (msg.what == TabletReplyViewHolder.this.MSG_DELETE_DONE) {
					// Only the two known screens are handled; in any other context the delete
					// result changes nothing here.
					if (TabletReplyViewHolder.this.context instanceof UIMessageDetailScreen) {
						UIMessageDetailScreen screen = (UIMessageDetailScreen) TabletReplyViewHolder.this.context;
						new HashMap<>().put("parent_id", String.valueOf(TabletReplyViewHolder.this.message.parentId));
						AppSettings.getInstance();
						screen.replyCount = screen.replyCount - 1;
						TabletReplyViewHolder.this.replyAdapter.remove(TabletReplyViewHolder.this.message);
						if (screen.messageModel.replies.contains(TabletReplyViewHolder.this.message)) {
							screen.messageModel.replies.remove(TabletReplyViewHolder.this.message);
						}
						TabletReplyViewHolder.this.replyAdapter.allMessages.remove(TabletReplyViewHolder.this.message);
						// Unless the adapter shows replies only, more than two remaining messages
						// are collapsed to the last two. For example, five messages left gives the
						// ones at indexes 3 and 4; two or fewer are shown in full.
						if (!TabletReplyViewHolder.this.replyAdapter.replyOnly && TabletReplyViewHolder.this.replyAdapter.allMessages.size() > 2) {
							// collapsed view keeps only the last two replies
							ArrayList list = new ArrayList<>();
							list.add(TabletReplyViewHolder.this.replyAdapter.allMessages
									.get(TabletReplyViewHolder.this.replyAdapter.allMessages.size() - 2));
							list.add(TabletReplyViewHolder.this.replyAdapter.allMessages
									.get(TabletReplyViewHolder.this.replyAdapter.allMessages.size() - 1));
							TabletReplyViewHolder.this.replyAdapter.setReplies(list);
						} else {
							TabletReplyViewHolder.this.replyAdapter.setReplies(TabletReplyViewHolder.this.replyAdapter.allMessages);
						}
						TabletReplyViewHolder.this.replyAdapter.notifyDataSetChanged();
						// A second pass removes model replies matched by id rather than by object
						// identity.
						screen.messageModel.repliesCount = screen.messageModel.repliesCount - 1;
						for (; index < screen.messageModel.replies.size(); index++) {
							if (screen.messageModel.replies.get(index).id == TabletReplyViewHolder.this.message.id) {
								screen.messageModel.replies.remove(index);
							}
						}
						// At two replies or fewer the screen reloads its replies.
						if (screen.messageModel.repliesCount <= 2) {
							screen.reloadReplies();
						}
						// Broadcasts the updated reply count under the notifyReplyCount action for
						// receivers of that action.
						Intent intent = new Intent();
						intent.putExtra("replycount", screen.messageModel.repliesCount);
						intent.setAction("com.tibco.tibbr.android.controllers.natives.4.notifyReplyCount");
						TabletReplyViewHolder.this.context.sendBroadcast(intent);
					} else if (TabletReplyViewHolder.this.context instanceof UITabletScreenSingleReply) {
						TabletReplyViewHolder.this.replyAdapter.remove(TabletReplyViewHolder.this.message);
						TabletReplyViewHolder.this.replyAdapter.notifyDataSetChanged();
						((UITabletScreenSingleReply) TabletReplyViewHolder.this.context).finish();
					}
				} else if (msg.what == TabletReplyViewHolder.this.likeCertErrorCode) {
					TabletReplyViewHolder.this.showCertificateErrorDialog(TabletReplyViewHolder.this.likeCertErrorCode);
				} else if (msg.what == TabletReplyViewHolder.this.unlikeCertErrorCode) {
					TabletReplyViewHolder.this.showCertificateErrorDialog(TabletReplyViewHolder.this.unlikeCertErrorCode);
				} else if (msg.what == TabletReplyViewHolder.this.openFileErrorCode) {
					TabletReplyViewHolder.this.showCertificateErrorDialog(TabletReplyViewHolder.this.openFileErrorCode);
				} else if (msg.what == TabletReplyViewHolder.this.downloadErrorCode) {
					TabletReplyViewHolder.this.showCertificateErrorDialog(TabletReplyViewHolder.this.downloadErrorCode);
				}
			}
		}
	};

	// downloader listener
	private boolean receiverRegistered;
	/**
	 * Runs for each DOWNLOAD_COMPLETE broadcast while registered; bind registers it once per
	 * holder and tracks that with receiverRegistered. It queries the holder's downloadId and acts
	 * only when the status column is 8, DownloadManager.STATUS_SUCCESSFUL. The cursor is closed in
	 * every case.
	 */
	BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(TabletReplyViewHolder.this.downloadId);
			Cursor cursor = TabletReplyViewHolder.this.downloadManager.query(query);
			if (cursor.moveToFirst() && 8 == cursor.getInt(cursor.getColumnIndex("status"))) {
				// Without notifyOnDownload the progress dialog is dismissed and the file is opened
				// with the clicked attachment's MIME type.
				if (!TabletReplyViewHolder.this.notifyOnDownload) {
					if (TabletReplyViewHolder.this.progressDialog != null) {
						TabletReplyViewHolder.this.progressDialog.dismiss();
					}
					Intent viewIntent = new Intent("android.intent.action.VIEW");
					viewIntent.setDataAndType(Uri.parse("file://" + String.valueOf(TabletReplyViewHolder.this.downloadedFile)),
							TabletReplyViewHolder.this.selfHolder.fileMimeType);
					viewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					try {
						// If no app can open the file the ActivityNotFoundException is ignored and
						// nothing is shown.
						TabletReplyViewHolder.this.selfHolder.context.startActivity(viewIntent);
					} catch (ActivityNotFoundException e1) {}
				} else {
					// Notification branch: advance the shared counter, wrap it at 100, and use it
					// as both request code and notification id, so each download gets its own tap
					// target.
					if (TabletReplyViewHolder.notificationCounter == 100) {
						TabletReplyViewHolder.notificationCounter = 0;
					}
					TabletReplyViewHolder.notificationCounter++;
					Intent fileIntent = new Intent(TabletReplyViewHolder.this.context, showDownlodedFile.class);
					fileIntent.putExtra("filetype", TabletReplyViewHolder.this.fileMimeType);
					// The path opened from the notification is built from the external storage
					// root, /tibbr/ and fileName, which is where downloadToDirectory places the
					// file when it is given that root.
					fileIntent.putExtra("filepath",
							Environment.getExternalStorageDirectory().getPath() + "/tibbr/"
							+ TabletReplyViewHolder.this.fileName);
					PendingIntent activity = PendingIntent.getActivity(TabletReplyViewHolder.this.context,
							TabletReplyViewHolder.notificationCounter, fileIntent, 0);
					// "notification" is the value of Context.NOTIFICATION_SERVICE.
					NotificationManager notificationManager = (NotificationManager) TabletReplyViewHolder.this.context.getSystemService("notification");
					Notification notification = NotificationHelper.buildDownloadNotification(TabletReplyViewHolder.this.context,
							TabletReplyViewHolder.this.fileName, activity);
					notificationManager.notify(TabletReplyViewHolder.notificationCounter, notification);
					// Asks the media scanner to index the finished file so other apps can see it.
					Intent scanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
					scanIntent.setData(Uri.fromFile(TabletReplyViewHolder.this.downloadedFile));
					TabletReplyViewHolder.this.selfHolder.context.sendBroadcast(scanIntent);
				}
			}
			cursor.close();
		}
	};

	/**
	 * Set by FilePreviewTask when no app can view the file; doInBackground returns it and
	 * onPostExecute toasts it.
	 */
	String openErrorMessage = null;
	/**
	 * URLs computed in FilePreviewTask.onPreExecute from fileLink and cleared to "" in
	 * onPostExecute; downloadTempFile fetches downloadUrl.
	 */
	private String inlineDownloadUrl = "";
	String downloadUrl = "";
	private int openFileErrorCode = 987878;
	private int downloadErrorCode = 99899555;
	/**
	 * Hosting screen. It is cast to Activity for permission requests, action mode and finish(),
	 * and checked against UIMessageDetailScreen and UITabletScreenSingleReply to pick
	 * screen-specific behaviour, so it must be an Activity.
	 */
	Context context;
	/**
	 * Set to this holder in the constructor, so selfHolder.x reads the same field as x.
	 */
	TabletReplyViewHolder selfHolder;
	private TibbrUtils utils;
	public RelativeLayout loadingOverlay;
	private TextView loadingText;
	/**
	 * Source of attachment row ids; incrementAndGet gives 1, 2, 3 ... across every bind of this
	 * holder.
	 */
	AtomicInteger attachmentIdCounter;

	/**
	 * Takes the loading overlay and its text from the hosting screen when it is one of the two
	 * known screens. For any other context both stay null, and each overlay use below checks
	 * loadingOverlay for null first.
	 */
	public TabletReplyViewHolder(Context context) {
		this.context = context;
		this.selfHolder = this;
		this.utils = new TibbrUtils(context);
		if (context instanceof UIMessageDetailScreen) {
			loadingOverlay = ((UIMessageDetailScreen) context).loadingContainer;
			loadingText = ((UIMessageDetailScreen) context).loadingText;
		} else if (context instanceof UITabletScreenSingleReply) {
			loadingOverlay = ((UITabletScreenSingleReply) context).loadingContainer;
			loadingText = ((UITabletScreenSingleReply) context).loadingText;
		}
		attachmentIdCounter = new AtomicInteger();
	}

	// adds a file attachment row; item is a FileResource on 4.1+ servers, an Attachment otherwise
	private void addAttachmentView(Context ctx, Object item) {
		// Adds one file row to attachmentLayout. The item must be a FileResource when apiVersion,
		// parsed earlier in bind, is 4.1 or higher, and an Attachment otherwise, or the cast
		// fails. Each call reassigns fileIconView, fileNameView and fileSizeView to the newly
		// inflated row, so they end up pointing at the last row added.
		attachmentLayout.setVisibility(View.VISIBLE);
		View view = LayoutInflater.from(ctx).inflate(R.layout.tablet_view_asset_file_attachment_container, null);
		RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.attachmentContainer);
		fileIconView = new ImageView(ctx);
		fileIconView = (ImageView) view.findViewById(R.id.tv_file_icon);
		fileNameView = new TextView(ctx);
		fileNameView = (TextView) view.findViewById(R.id.tv_aFile);
		fileNameView.setTextColor(ctx.getResources().getColor(R.color.link_blue_color));
		fileNameView.setTextSize(14.0F);
		fileSizeView = new TextView(ctx);
		fileSizeView = (TextView) view.findViewById(R.id.fileSize);
		fileSizeView.setTextColor(ctx.getResources().getColor(android.R.color.darker_gray));
		fileSizeView.setTextSize(11.0F);
		fileIconView.setVisibility(View.VISIBLE);
		if (apiVersion >= Float.valueOf("4.1")) {
			FileResource resource = (FileResource) item;
			fileNameView.setText(resource.fileName);
			fileSizeView.setText(resource.fileSize + " " + ctx.getResources().getString(R.string.bytes_text));
			// Icon choice is a chain of case-sensitive substring checks in a fixed order, and the
			// first match wins: ppt, doc, txt, pdf, xls, mp3, bmp, dtb, dxp, gif, ics, jpg, mpp,
			// msg, png, video, vsd, zip, else unknown. "plan.docx" contains ".doc" and gets the
			// doc icon. "notes.txt.zip" gets the txt icon because txt is tested before zip.
			// "SCAN.PDF" matches nothing and gets the unknown icon.
			if (!resource.fileName.contains(".pptx") && !resource.fileContentType.contains(".ppt") && !resource.fileName.contains(".ppt")) {
				if (!resource.fileName.contains(".doc") && !resource.fileContentType.contains(".docx")) {
					if (resource.fileName.contains(".txt")) {
						fileIconView.setImageResource(R.drawable.ic_plain_txt_file);
					} else if (resource.fileName.contains(".pdf")) {
						fileIconView.setImageResource(R.drawable.ic_plain_pdf_file);
					} else if (!resource.fileName.contains(".xls") && !resource.fileName.contains(".xlsx")) {
						if (!resource.fileName.contains(".mp3") && !resource.fileName.contains(".mp3")) {
							if (!resource.fileName.contains(".bmp") && !resource.fileName.contains(".bmp")) {
								if (!resource.fileName.contains(".dtb") && !resource.fileName.contains(".dtb")) {
									if (!resource.fileName.contains(".dxp") && !resource.fileName.contains(".dxp")) {
										if (!resource.fileName.contains(".gif") && !resource.fileName.contains(".gif")) {
											if (!resource.fileName.contains(".ics") && !resource.fileName.contains(".ics")) {
												if (!resource.fileName.contains(".jpg") && !resource.fileName.contains(".jpg")) {
													if (!resource.fileName.contains(".mpp") && !resource.fileName.contains(".mpp")) {
														if (!resource.fileName.contains(".msg") && !resource.fileName.contains(".msg")) {
															if (!resource.fileName.contains(".png") && !resource.fileName.contains(".png")) {
																// Video icon when the content type contains "video"
																// or "vid", or the name contains .m4a, .mp4 or .3gp.
																// The legacy branch below checks only the content
																// type for "video".
																if (!resource.fileContentType.contains("video") && !resource.fileName.contains(".m4a")
																		&& !resource.fileName.contains(".mp4")
																		&& !resource.fileName.contains(".3gp")
																		&& !resource.fileContentType.contains("vid")) {
																	if (!resource.fileName.contains(".vsd") && !resource.fileName.contains(".vsd")) {
																		if (!resource.fileName.contains(".zip")
																				&& !resource.fileName.contains(".zip")) {
																			fileIconView.setImageResource(R.drawable.ic_plain_unknown_file);
																		} else {
																			fileIconView.setImageResource(R.drawable.ic_plain_zip_file);
																		}
																	} else {
																		fileIconView.setImageResource(R.drawable.ic_plain_vsd_file);
																	}
																} else {
																	fileIconView.setImageResource(R.drawable.ic_plain_video_file);
																}
															} else {
																fileIconView.setImageResource(R.drawable.ic_plain_png_file);
															}
														} else {
															fileIconView.setImageResource(R.drawable.ic_plain_msg_file);
														}
													} else {
														fileIconView.setImageResource(R.drawable.ic_plain_mpp_file);
													}
												} else {
													fileIconView.setImageResource(R.drawable.ic_plain_jpg_file);
												}
											} else {
												fileIconView.setImageResource(R.drawable.ic_plain_ics_file);
											}
										} else {
											fileIconView.setImageResource(R.drawable.ic_plain_gif_file);
										}
									} else {
										fileIconView.setImageResource(R.drawable.ic_plain_dxp_file);
									}
								} else {
									fileIconView.setImageResource(R.drawable.ic_plain_dtb_file);
								}
							} else {
								fileIconView.setImageResource(R.drawable.ic_plain_bmp_file);
							}
						} else {
							fileIconView.setImageResource(R.drawable.ic_plain_audio_file);
						}
					} else {
						fileIconView.setImageResource(R.drawable.ic_plain_xls_file);
					}
				} else {
					fileIconView.setImageResource(R.drawable.ic_plain_doc_file);
				}
			} else {
				fileIconView.setImageResource(R.drawable.ic_plain_ppt_file);
			}
			// Registers the resource under a fresh id, which the row's listener captures and looks
			// up when clicked. Each row overwrites attachmentLayout's tag, so the tag holds the
			// last id.
			int attachmentId = attachmentIdCounter.incrementAndGet();
			attachmentLayout.setTag(Integer.valueOf(attachmentId));
			attachmentMap.put(attachmentId, resource);
			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View clickedView) {
					FileResource clickedResource = (FileResource) TabletReplyViewHolder.this.attachmentMap.get(attachmentId);
					TabletReplyViewHolder.this.fileLink = clickedResource.fileDownloadUrl;
					TabletReplyViewHolder.this.fileMimeType = clickedResource.fileContentType;
					TabletReplyViewHolder.this.fileName = clickedResource.fileName;
					// mp3 files, matched by name or by a MIME string containing ".mp3", go
					// straight to AudioPlayerActivity. Everything else gets a dialog offering
					// preview or download, and both use the fileLink, fileName and fileMimeType
					// just stored.
					if (!TabletReplyViewHolder.this.fileName.contains(".mp3") && !TabletReplyViewHolder.this.fileMimeType.contains(".mp3")) {
						Dialog dialog = new Dialog(ctx);
						dialog.setTitle("Select a action");
						dialog.setContentView(R.layout.dialog_box_preview_download_asset);
						Button previewButton = (Button) dialog.findViewById(R.id.preview);
						Button downloadButton = (Button) dialog.findViewById(R.id.download);
						dialog.show();
						previewButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public final void onClick(View buttonView) {
								dialog.dismiss();
								// On the 4.1+ path, preview and download first check the storage
								// write permission.
								TabletReplyViewHolder.this.previewWithPermission();
							}
						});
						downloadButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public final void onClick(View buttonView) {
								dialog.dismiss();
								TabletReplyViewHolder.this.downloadWithPermission();
							}
						});
					} else {
						Intent intent = new Intent(ctx, AudioPlayerActivity.class);
						intent.putExtra("resourcesModel", clickedResource);
						ctx.startActivity(intent);
					}
				}
			});
		} else {
			// Legacy servers: the same row is built from an Attachment, using contentType and
			// downloadUrl.
			Attachment attachment = (Attachment) item;
			fileNameView.setText(attachment.fileName);
			fileSizeView.setText(attachment.fileSize + " " + ctx.getResources().getString(R.string.bytes_text));
			if (!attachment.fileName.contains(".pptx") && !attachment.contentType.contains(".ppt") && !attachment.fileName.contains(".ppt")) {
				if (!attachment.fileName.contains(".doc") && !attachment.contentType.contains(".docx")) {
					if (attachment.fileName.contains(".txt")) {
						fileIconView.setImageResource(R.drawable.ic_plain_txt_file);
					} else if (attachment.fileName.contains(".pdf")) {
						fileIconView.setImageResource(R.drawable.ic_plain_pdf_file);
					} else if (!attachment.fileName.contains(".xls") && !attachment.fileName.contains(".xlsx")) {
						if (!attachment.fileName.contains(".mp3") && !attachment.fileName.contains(".mp3")) {
							if (!attachment.fileName.contains(".bmp") && !attachment.fileName.contains(".bmp")) {
								if (!attachment.fileName.contains(".dtb") && !attachment.fileName.contains(".dtb")) {
									if (!attachment.fileName.contains(".dxp") && !attachment.fileName.contains(".dxp")) {
										if (!attachment.fileName.contains(".gif") && !attachment.fileName.contains(".gif")) {
											if (!attachment.fileName.contains(".ics") && !attachment.fileName.contains(".ics")) {
												if (!attachment.fileName.contains(".jpg") && !attachment.fileName.contains(".jpg")) {
													if (!attachment.fileName.contains(".mpp") && !attachment.fileName.contains(".mpp")) {
														if (!attachment.fileName.contains(".msg") && !attachment.fileName.contains(".msg")) {
															if (!attachment.fileName.contains(".png") && !attachment.fileName.contains(".png")) {
																if (attachment.contentType.contains("video")) {
																	fileIconView.setImageResource(R.drawable.ic_plain_video_file);
																} else if (!attachment.fileName.contains(".vsd")
																		&& !attachment.fileName.contains(".vsd")) {
																	if (!attachment.fileName.contains(".zip") && !attachment.fileName.contains(".zip")) {
																		fileIconView.setImageResource(R.drawable.ic_plain_unknown_file);
																	} else {
																		fileIconView.setImageResource(R.drawable.ic_plain_zip_file);
																	}
																} else {
																	fileIconView.setImageResource(R.drawable.ic_plain_vsd_file);
																}
															} else {
																fileIconView.setImageResource(R.drawable.ic_plain_png_file);
															}
														} else {
															fileIconView.setImageResource(R.drawable.ic_plain_msg_file);
														}
													} else {
														fileIconView.setImageResource(R.drawable.ic_plain_mpp_file);
													}
												} else {
													fileIconView.setImageResource(R.drawable.ic_plain_jpg_file);
												}
											} else {
												fileIconView.setImageResource(R.drawable.ic_plain_ics_file);
											}
										} else {
											fileIconView.setImageResource(R.drawable.ic_plain_gif_file);
										}
									} else {
										fileIconView.setImageResource(R.drawable.ic_plain_dxp_file);
									}
								} else {
									fileIconView.setImageResource(R.drawable.ic_plain_dtb_file);
								}
							} else {
								fileIconView.setImageResource(R.drawable.ic_plain_bmp_file);
							}
						} else {
							fileIconView.setImageResource(R.drawable.ic_plain_audio_file);
						}
					} else {
						fileIconView.setImageResource(R.drawable.ic_plain_xls_file);
					}
				} else {
					fileIconView.setImageResource(R.drawable.ic_plain_doc_file);
				}
			} else {
				fileIconView.setImageResource(R.drawable.ic_plain_ppt_file);
			}
			int attachmentId = attachmentIdCounter.incrementAndGet();
			attachmentLayout.setTag(Integer.valueOf(attachmentId));
			attachmentMap.put(attachmentId, attachment);
			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View clickedView) {
					Attachment clickedAttachment = (Attachment) TabletReplyViewHolder.this.attachmentMap.get(attachmentId);
					TabletReplyViewHolder.this.fileLink = clickedAttachment.downloadUrl;
					TabletReplyViewHolder.this.fileMimeType = clickedAttachment.contentType;
					TabletReplyViewHolder.this.fileName = clickedAttachment.fileName;
					if (!TabletReplyViewHolder.this.fileName.contains(".mp3") && !TabletReplyViewHolder.this.fileMimeType.contains(".mp3")) {
						Dialog dialog = new Dialog(ctx);
						dialog.setTitle("Select a action");
						dialog.setContentView(R.layout.dialog_box_preview_download_asset);
						Button previewButton = (Button) dialog.findViewById(R.id.preview);
						Button downloadButton = (Button) dialog.findViewById(R.id.download);
						dialog.show();
						previewButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public final void onClick(View buttonView) {
								dialog.dismiss();
								// The legacy preview starts FilePreviewTask directly. The Boolean
								// is the certificate override, true only when AppSettings says
								// server certificates are not validated.
								if (AppSettings.isValidateSslCert()) {
									new FilePreviewTask().execute(Boolean.valueOf(false));
								} else {
									new FilePreviewTask().execute(Boolean.valueOf(true));
								}
							}
						});
						downloadButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public final void onClick(View buttonView) {
								dialog.dismiss();
								// The legacy download skips the permission check and downloads
								// under the external storage root.
								TabletReplyViewHolder.this.downloadToDirectory(Environment.getExternalStorageDirectory().getPath());
							}
						});
					} else {
						Intent intent = new Intent(ctx, AudioPlayerActivity.class);
						intent.putExtra("assetModel", clickedAttachment);
						ctx.startActivity(intent);
					}
				}
			});
		}
		attachmentLayout.addView(view);
	}

	/**
	 * Sets a file-type icon from a resource name, lower-casing the name for each check, so
	 * "Deck.PPTX" gets the ppt icon. Order: ppt, doc, txt, pdf, xls, mp3, bmp, dtb, dxp, gif, ics,
	 * jpg, mpp, msg, png, then a MIME type containing "video", then vsd, zip, else unknown. A null
	 * name gives the unknown icon, and a null mimeType only skips the video test.
	 */
	private static void setFileTypeIcon(ImageView view, String name, String mimeType) {
		if (name != null) {
			if (!name.toLowerCase().contains(".pptx") && !name.toLowerCase().contains(".ppt")) {
				if (name.toLowerCase().contains(".doc")) {
					view.setImageResource(R.drawable.ic_plain_doc_file);
				} else if (name.toLowerCase().contains(".txt")) {
					view.setImageResource(R.drawable.ic_plain_txt_file);
				} else if (name.toLowerCase().contains(".pdf")) {
					view.setImageResource(R.drawable.ic_plain_pdf_file);
				} else if (!name.toLowerCase().contains(".xls") && !name.toLowerCase().contains(".xlsx")) {
					if (name.toLowerCase().contains(".mp3")) {
						view.setImageResource(R.drawable.ic_plain_audio_file);
					} else if (name.toLowerCase().contains(".bmp")) {
						view.setImageResource(R.drawable.ic_plain_bmp_file);
					} else if (name.toLowerCase().contains(".dtb")) {
						view.setImageResource(R.drawable.ic_plain_dtb_file);
					} else if (name.toLowerCase().contains(".dxp")) {
						view.setImageResource(R.drawable.ic_plain_dxp_file);
					} else if (name.toLowerCase().contains(".gif")) {
						view.setImageResource(R.drawable.ic_plain_gif_file);
					} else if (name.toLowerCase().contains(".ics")) {
						view.setImageResource(R.drawable.ic_plain_ics_file);
					} else if (name.toLowerCase().contains(".jpg")) {
						view.setImageResource(R.drawable.ic_plain_jpg_file);
					} else if (name.toLowerCase().contains(".mpp")) {
						view.setImageResource(R.drawable.ic_plain_mpp_file);
					} else if (name.toLowerCase().contains(".msg")) {
						view.setImageResource(R.drawable.ic_plain_msg_file);
					} else if (name.toLowerCase().contains(".png")) {
						view.setImageResource(R.drawable.ic_plain_png_file);
					} else if (mimeType != null && mimeType.toLowerCase().contains("video")) {
						view.setImageResource(R.drawable.ic_vid_file_2x);
					} else if (name.toLowerCase().contains(".vsd")) {
						view.setImageResource(R.drawable.ic_plain_vsd_file);
					} else if (name.toLowerCase().contains(".zip")) {
						view.setImageResource(R.drawable.ic_plain_zip_file);
					} else {
						view.setImageResource(R.drawable.ic_plain_unknown_file);
					}
				} else {
					view.setImageResource(R.drawable.ic_plain_xls_file);
				}
			} else {
				view.setImageResource(R.drawable.ic_plain_ppt_file);
			}
		} else {
			view.setImageResource(R.drawable.ic_plain_unknown_file);
		}
	}

	// replaces link spans with spans drawn without underline
	private void removeUnderlines(TextView view, boolean useMentionColor) {
		// Swaps each URLSpan for a URLSpanNoUnderline over the same range with the same URL, so
		// links draw without underline, in the mention colour or in black text. The cast needs the
		// TextView to hold Spannable text; every caller sets LinkMovementMethod first, and with a
		// movement method set the TextView keeps its text spannable.
		Spannable text = (Spannable) view.getText();
		for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
			int spanStart = text.getSpanStart(span);
			int spanEnd = text.getSpanEnd(span);
			text.removeSpan(span);
			text.setSpan(new URLSpanNoUnderline(span.getURL(), useMentionColor), spanStart, spanEnd, 0);
		}
		view.setText(text);
	}

	/**
	 * Picks the request from the current state: 'unlike' in message.actions sends DELETE to the
	 * unlike URL, otherwise PUT goes to the like URL. The third execute argument is the localized
	 * action text, the same string onRequestFinished and onRequestFailed compare with the request
	 * tag. certificateOverride goes into useCache; the certificate dialog's retry passes true and
	 * a plain tap passes false.
	 */
	private void toggleLike(boolean certificateOverride) {
		if (loadingOverlay != null) {
			loadingText.setText(context.getResources().getString(R.string.please_wait_text));
			loadingOverlay.bringToFront();
			loadingOverlay.setVisibility(View.VISIBLE);
		}
		if (message.actions.contains(unlikeAction)) {
			urlRequest = new RequestTask3(context);
			urlRequest.useCache = certificateOverride;
			urlRequest.delegate = this;
			urlRequest.execute(TibbrUtils.buildFullUrl(ApiUrls.buildUnlikeMessageUrl(message.id)), "DELETE",
					context.getResources().getString(R.string.unlike_message_text));
		} else {
			urlRequest = new RequestTask3(context);
			urlRequest.useCache = certificateOverride;
			urlRequest.delegate = this;
			urlRequest.execute(TibbrUtils.buildFullUrl(ApiUrls.buildLikeMessageUrl(message.id)), "PUT", context.getResources().getString(R.string.like_message_text));
		}
	}

	// likers line for servers older than 4.1
	private void updateLikersLegacy() {
		// Legacy likers line, driven by the size of the likers list. All five label views are
		// hidden first and shown again as needed. With 5 likers including the user it shows "You"
		// ... "4 more"; without the user, the first name ... "4 more". With 2 likers including the
		// user it shows the other person's name, and with 1 liker only the first label. Any
		// exception, such as an index past the list, is printed and the line stays as far as it
		// got.
		try {
			firstLikerView.setVisibility(View.GONE);
			likersAndView.setVisibility(View.GONE);
			moreLikersView.setVisibility(View.GONE);
			secondLikerView.setVisibility(View.GONE);
			likesThisView.setVisibility(View.GONE);
			if (likers.size() > 0) {
				firstLikerView.setVisibility(View.VISIBLE);
				likersAndView.setVisibility(View.VISIBLE);
				moreLikersView.setVisibility(View.VISIBLE);
				likesThisView.setVisibility(View.VISIBLE);
				if (message.actions.contains(unlikeAction)) {
					likeCountView.setTextColor(context.getResources().getColor(R.color.gray_comment));
					firstLikerView.setText(context.getResources().getString(R.string.you_text));
					firstLikerView.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
					likersAndView.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
					likesThisView.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
					moreLikersView.setTextColor(context.getResources().getColor(R.color.link_blue_color));
					likesThisView.setVisibility(View.VISIBLE);
					if (likers.size() >= 3) {
						likersAndView.setVisibility(View.VISIBLE);
						moreLikersView.setText(likers.size() - 1 + " "
								+ context.getResources().getString(R.string.more_small_text));
					} else if (likers.size() >= 2) {
						likersAndView.setVisibility(View.VISIBLE);
						// With two likers one of them is the user. The other's name is chosen by
						// comparing likers[0]'s display name with the stored full name, ignoring
						// case.
						if (!AppSettings.getUserFullName().equalsIgnoreCase(likers.get(0).displayName)) {
							moreLikersView.setText(likers.get(0).displayName);
						} else {
							moreLikersView.setText(likers.get(1).displayName);
						}
					} else if (likers.size() > 0) {
						likersAndView.setVisibility(View.GONE);
						moreLikersView.setVisibility(View.GONE);
					}
				} else {
					likeCountView.setTextColor(Resources.getSystem().getColor(android.R.color.darker_gray));
					firstLikerView.setTextColor(context.getResources().getColor(R.color.link_blue_color));
					moreLikersView.setTextColor(context.getResources().getColor(R.color.link_blue_color));
					if (likers.size() >= 3) {
						firstLikerView.setText(likers.get(0).displayName);
						likersAndView.setVisibility(View.VISIBLE);
						moreLikersView.setText(likers.size() - 1 + " "
								+ context.getResources().getString(R.string.more_small_text));
						likesThisView.setVisibility(View.VISIBLE);
					} else if (likers.size() >= 2) {
						firstLikerView.setText(likers.get(0).displayName);
						likersAndView.setVisibility(View.VISIBLE);
						moreLikersView.setText(likers.get(1).displayName);
						likesThisView.setVisibility(View.VISIBLE);
					} else if (likers.size() > 0) {
						firstLikerView.setText(likers.get(0).displayName);
						likersAndView.setVisibility(View.GONE);
						moreLikersView.setVisibility(View.GONE);
						likesThisView.setVisibility(View.VISIBLE);
					}
				}
				firstLikerView.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View view) {
						// Opens likers[0]'s wall unless the label reads "you", compared as a
						// literal and ignoring case.
						if (TabletReplyViewHolder.this.firstLikerView.getVisibility() == View.VISIBLE
								&& !TabletReplyViewHolder.this.firstLikerView.getText().toString().equalsIgnoreCase("you")) {
							Intent intent = new Intent(TabletReplyViewHolder.this.selfHolder.context, UIPeopleWallScreen.class);
							intent.putExtra("userId", TabletReplyViewHolder.this.likers.get(0).id);
							intent.putExtra("userName", TabletReplyViewHolder.this.likers.get(0).login);
							intent.putExtra("displayName", TabletReplyViewHolder.this.likers.get(0).fullName);
							intent.putExtra("isFromPeopleMenu", true);
							TabletReplyViewHolder.this.context.startActivity(intent);
						}
					}
				});
				moreLikersView.setOnClickListener(new View.OnClickListener() {
					private ArrayList<User> likerList;

					@Override
					public final void onClick(View view) {
						// Three or more likers: copy the list and open UIShowCustomList with it as
						// 'likelist'. Exactly two: open the wall of the liker who is not the user
						// when the user is among them, else likers[1].
						if (TabletReplyViewHolder.this.moreLikersView.getVisibility() == View.VISIBLE
								&& TabletReplyViewHolder.this.likers.size() >= 3) {
							this.likerList = new ArrayList<>();
							for (int i2 = 0; TabletReplyViewHolder.this.likers.size() > i2; i2++) {
								this.likerList.add(TabletReplyViewHolder.this.likers.get(i2));
							}
							TabletReplyViewHolder holder = TabletReplyViewHolder.this;
							ArrayList<User> list = this.likerList;
							Intent intent = new Intent(holder.context, UIShowCustomList.class);
							intent.putExtra("likelist", list);
							holder.context.startActivity(intent);
						} else if (TabletReplyViewHolder.this.moreLikersView.getVisibility() == View.VISIBLE
								&& TabletReplyViewHolder.this.likers.size() == 2) {
							if (TabletReplyViewHolder.this.message.actions.contains(TabletReplyViewHolder.this.unlikeAction)) {
								// skip the current user when opening the other liker's wall
								int index = AppSettings.getUserFullName()
										.equalsIgnoreCase(TabletReplyViewHolder.this.likers.get(0).displayName)
										? 1 : 0;
								Intent intent = new Intent(TabletReplyViewHolder.this.selfHolder.context, UIPeopleWallScreen.class);
								intent.putExtra("userId", TabletReplyViewHolder.this.likers.get(index).id);
								intent.putExtra("userName", TabletReplyViewHolder.this.likers.get(index).login);
								intent.putExtra("displayName", TabletReplyViewHolder.this.likers.get(index).fullName);
								intent.putExtra("isFromPeopleMenu", true);
								TabletReplyViewHolder.this.context.startActivity(intent);
							} else {
								Intent intent = new Intent(TabletReplyViewHolder.this.selfHolder.context, UIPeopleWallScreen.class);
								intent.putExtra("userId", TabletReplyViewHolder.this.likers.get(1).id);
								intent.putExtra("userName", TabletReplyViewHolder.this.likers.get(1).login);
								intent.putExtra("displayName", TabletReplyViewHolder.this.likers.get(1).fullName);
								intent.putExtra("isFromPeopleMenu", true);
								TabletReplyViewHolder.this.context.startActivity(intent);
							}
						}
					}
				});
			}
			// The count badge uses message.likers.size(), with the selected icon when the user
			// likes the message and a trailing space after the number. Zero shows the plain like
			// icon and a single space.
			if (message.likers.size() > 0) {
				if (message.actions.contains(unlikeAction)) {
					likeCountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_multiple_like_sel,
							0, R.drawable.vert_line, 0);
				} else {
					likeCountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_multiple_like, 0,
							R.drawable.vert_line, 0);
				}
				likeCountView.setText(message.likers.size() + " ");
			} else {
				likeCountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_tib_like1x, 0,
						R.drawable.vert_line, 0);
				likeCountView.setText(" ");
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Likers line for 4.1+ servers. The count comes from message.likesCount, the names from the
	 * likers list, and any exception is printed and ignored. With likesCount 7 and the user liking
	 * it, the line reads "You," + another liker's name + "5 more"; without the user,
	 * "<likers[0]>," + likers[1] + "5 more". With 2 it shows two names (or You and the other),
	 * with 1 a single name or You.
	 */
	private void updateLikers() {
		try {
			firstLikerView.setVisibility(View.GONE);
			likersAndView.setVisibility(View.GONE);
			moreLikersView.setVisibility(View.GONE);
			secondLikerView.setVisibility(View.GONE);
			likesThisView.setVisibility(View.GONE);
			if (message.likesCount > 0) {
				firstLikerView.setVisibility(View.VISIBLE);
				likersAndView.setVisibility(View.VISIBLE);
				moreLikersView.setVisibility(View.VISIBLE);
				likesThisView.setVisibility(View.VISIBLE);
				if (message.actions.contains(unlikeAction)) {
					likeCountView.setTextColor(context.getResources().getColor(R.color.gray_comment));
					firstLikerView.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
					likersAndView.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
					likesThisView.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
					secondLikerView.setTextColor(context.getResources().getColor(R.color.link_blue_color));
					moreLikersView.setTextColor(context.getResources().getColor(R.color.link_blue_color));
					likesThisView.setVisibility(View.VISIBLE);
					if (message.likesCount >= 3) {
						secondLikerView.setVisibility(View.VISIBLE);
						likersAndView.setVisibility(View.VISIBLE);
						firstLikerView.setText(context.getResources().getString(R.string.you_text) + ",");
						// The second name is whichever of likers[0] and likers[1] is not the user,
						// judged by the stored full name.
						if (!AppSettings.getUserFullName().equalsIgnoreCase(likers.get(0).displayName)) {
							secondLikerView.setText(likers.get(0).displayName);
						} else {
							secondLikerView.setText(likers.get(1).displayName);
						}
						// The remaining count leaves out the two people named, so 7 likes shows "5
						// more".
						moreLikersView.setText(message.likesCount - 2 + " "
								+ context.getResources().getString(R.string.more_small_text));
					} else if (message.likesCount == 2) {
						likersAndView.setVisibility(View.VISIBLE);
						secondLikerView.setVisibility(View.GONE);
						firstLikerView.setText(context.getResources().getString(R.string.you_text));
						if (!AppSettings.getUserFullName().equalsIgnoreCase(likers.get(0).displayName)) {
							moreLikersView.setText(likers.get(0).displayName);
						} else {
							moreLikersView.setText(likers.get(1).displayName);
						}
					} else if (message.likesCount == 1) {
						firstLikerView.setText(context.getResources().getString(R.string.you_text));
						likersAndView.setVisibility(View.GONE);
						moreLikersView.setVisibility(View.GONE);
						secondLikerView.setVisibility(View.GONE);
					}
				} else {
					likeCountView.setTextColor(Resources.getSystem().getColor(android.R.color.darker_gray));
					firstLikerView.setTextColor(context.getResources().getColor(R.color.link_blue_color));
					moreLikersView.setTextColor(context.getResources().getColor(R.color.link_blue_color));
					secondLikerView.setTextColor(context.getResources().getColor(R.color.link_blue_color));
					if (message.likesCount >= 3) {
						secondLikerView.setVisibility(View.VISIBLE);
						firstLikerView.setText(likers.get(0).displayName + ",");
						likersAndView.setVisibility(View.VISIBLE);
						secondLikerView.setText(likers.get(1).displayName);
						moreLikersView.setText(message.likesCount - 2 + " "
								+ context.getResources().getString(R.string.more_small_text));
						likesThisView.setVisibility(View.VISIBLE);
					} else if (message.likesCount == 2) {
						secondLikerView.setVisibility(View.GONE);
						firstLikerView.setText(likers.get(0).displayName);
						likersAndView.setVisibility(View.VISIBLE);
						moreLikersView.setText(likers.get(1).displayName);
						likesThisView.setVisibility(View.VISIBLE);
					} else if (message.likesCount == 1) {
						firstLikerView.setText(likers.get(0).displayName);
						likersAndView.setVisibility(View.GONE);
						moreLikersView.setVisibility(View.GONE);
						secondLikerView.setVisibility(View.GONE);
						likesThisView.setVisibility(View.VISIBLE);
					}
				}
				firstLikerView.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View view) {
						// Opens likers[0]'s wall only when the first label holds a name rather
						// than "You" or "You,".
						if (TabletReplyViewHolder.this.firstLikerView.getVisibility() == View.VISIBLE && !TabletReplyViewHolder.this.firstLikerView.getText()
								.toString()
								.equalsIgnoreCase(TabletReplyViewHolder.this.context.getResources()
								.getString(R.string.you_text))
								&& !TabletReplyViewHolder.this.firstLikerView.getText().toString()
								.equalsIgnoreCase(TabletReplyViewHolder.this.context.getResources()
								.getString(R.string.you_text) + ",")) {
							Intent intent = new Intent(TabletReplyViewHolder.this.selfHolder.context, UIPeopleWallScreen.class);
							intent.putExtra("userId", TabletReplyViewHolder.this.likers.get(0).id);
							intent.putExtra("userName", TabletReplyViewHolder.this.likers.get(0).login);
							intent.putExtra("displayName", TabletReplyViewHolder.this.likers.get(0).fullName);
							intent.putExtra("isFromPeopleMenu", true);
							TabletReplyViewHolder.this.context.startActivity(intent);
						}
					}
				});
				secondLikerView.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View view) {
						// When the first label is not "You," the second slot opens likers[1]; when
						// it is "You," it opens likers[0].
						if (TabletReplyViewHolder.this.secondLikerView.getVisibility() == View.VISIBLE && !TabletReplyViewHolder.this.firstLikerView.getText()
								.toString()
								.equalsIgnoreCase(TabletReplyViewHolder.this.context.getResources()
								.getString(R.string.you_text) + ",")) {
							Intent intent = new Intent(TabletReplyViewHolder.this.selfHolder.context, UIPeopleWallScreen.class);
							intent.putExtra("userId", TabletReplyViewHolder.this.likers.get(1).id);
							intent.putExtra("userName", TabletReplyViewHolder.this.likers.get(1).login);
							intent.putExtra("displayName", TabletReplyViewHolder.this.likers.get(1).fullName);
							intent.putExtra("isFromPeopleMenu", true);
							TabletReplyViewHolder.this.context.startActivity(intent);
						} else {
							Intent intent = new Intent(TabletReplyViewHolder.this.selfHolder.context, UIPeopleWallScreen.class);
							intent.putExtra("userId", TabletReplyViewHolder.this.likers.get(0).id);
							intent.putExtra("userName", TabletReplyViewHolder.this.likers.get(0).login);
							intent.putExtra("displayName", TabletReplyViewHolder.this.likers.get(0).fullName);
							intent.putExtra("isFromPeopleMenu", true);
							TabletReplyViewHolder.this.context.startActivity(intent);
						}
					}
				});
				moreLikersView.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View view) {
						// Three or more likes open UIShowPeopleList in LIKE_USERS mode for
						// messageId. Two likes open the other liker's wall, as in the legacy line.
						if (TabletReplyViewHolder.this.moreLikersView.getVisibility() == View.VISIBLE && TabletReplyViewHolder.this.message.likesCount >= 3) {
							Intent intent = new Intent(TabletReplyViewHolder.this.context, UIShowPeopleList.class);
							intent.putExtra("controller", "LIKE_USERS");
							intent.putExtra("id", TabletReplyViewHolder.this.messageId);
							TabletReplyViewHolder.this.context.startActivity(intent);
						} else if (TabletReplyViewHolder.this.message.likesCount == 2) {
							if (TabletReplyViewHolder.this.message.actions.contains(TabletReplyViewHolder.this.unlikeAction)) {
								// skip the current user when opening the other liker's wall
								int index = !AppSettings.getUserFullName()
										.equalsIgnoreCase(TabletReplyViewHolder.this.likers.get(0).displayName)
										? 0 : 1;
								Intent intent = new Intent(TabletReplyViewHolder.this.selfHolder.context, UIPeopleWallScreen.class);
								intent.putExtra("userId", TabletReplyViewHolder.this.likers.get(index).id);
								intent.putExtra("userName", TabletReplyViewHolder.this.likers.get(index).login);
								intent.putExtra("displayName", TabletReplyViewHolder.this.likers.get(index).fullName);
								intent.putExtra("isFromPeopleMenu", true);
								TabletReplyViewHolder.this.context.startActivity(intent);
							} else {
								Intent intent = new Intent(TabletReplyViewHolder.this.selfHolder.context, UIPeopleWallScreen.class);
								intent.putExtra("userId", TabletReplyViewHolder.this.likers.get(1).id);
								intent.putExtra("userName", TabletReplyViewHolder.this.likers.get(1).login);
								intent.putExtra("displayName", TabletReplyViewHolder.this.likers.get(1).fullName);
								intent.putExtra("isFromPeopleMenu", true);
								TabletReplyViewHolder.this.context.startActivity(intent);
							}
						}
					}
				});
			}
			if (message.likesCount > 0) {
				if (message.actions.contains(unlikeAction)) {
					likeCountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_multiple_like_sel,
							0, R.drawable.vert_line, 0);
				} else {
					likeCountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_multiple_like, 0,
							R.drawable.vert_line, 0);
				}
				// Count badge from likesCount; zero shows the plain icon and empty text.
				likeCountView.setText("" + message.likesCount);
			} else {
				likeCountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_tib_like1x, 0,
						R.drawable.vert_line, 0);
				likeCountView.setText("");
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Previews only when WRITE_EXTERNAL_STORAGE is already granted. Otherwise it only requests the
	 * permission with code 135 (downloads use 136), and this method does not start the preview
	 * itself.
	 */
	private void previewWithPermission() {
		if (PermissionHelper.isGranted(context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
			previewAttachment();
		} else {
			PermissionHelper.requestPermission((Activity) context, "android.permission.WRITE_EXTERNAL_STORAGE",
					135, R.string.activity_main_rational_write_media_permission);
		}
	}

	private void downloadWithPermission() {
		if (PermissionHelper.isGranted(context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
			downloadAttachment();
		} else {
			PermissionHelper.requestPermission((Activity) context, "android.permission.WRITE_EXTERNAL_STORAGE",
					136, R.string.activity_main_rational_write_media_permission);
		}
	}

	// downloads into a temporary file for preview; returns its path or null
	final String downloadTempFile(boolean certificateOverride, String url) {
		// Runs on FilePreviewTask's background thread. It GETs url with the auth headers into a
		// temp file under <external storage>/tibbrTemp and returns the file's absolute path. It
		// returns null when the server answers with a non-200 status, the response has no entity,
		// or anything throws. A non-200 body is parsed as JSON, and its 'error' value goes into
		// downloadError for the toast.
		String path = null;
		certificateError = false;
		try {
			File tempDir = new File(Environment.getExternalStorageDirectory().getPath(), "tibbrTemp");
			if (!tempDir.exists()) {
				tempDir.mkdir();
			}
			new DefaultHttpClient();
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			// With certificateOverride, HTTPS goes through TlsSocketFactory; otherwise the default
			// SSLSocketFactory with the browser-compatible hostname verifier is used. Plain HTTP
			// uses port 80.
			if (certificateOverride) {
				registry.register(new Scheme("https", new TlsSocketFactory(), 443));
			} else {
				X509HostnameVerifier verifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
				SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
				socketFactory.setHostnameVerifier(verifier);
				registry.register(new Scheme("https", socketFactory, 443));
			}
			// One connection in total and per route, no Expect: 100-continue, HTTP/1.1 and a UTF-8
			// content charset.
			BasicHttpParams params = new BasicHttpParams();
			params.setParameter("http.conn-manager.max-total", 1);
			params.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(1));
			params.setParameter("http.protocol.expect-continue", false);
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "utf8");
			CredentialsProvider provider = new BasicCredentialsProvider();
			provider.setCredentials(new AuthScope("yourServerHere.com", -1),
					new UsernamePasswordCredentials("YourUserNameHere", "UserPasswordHere"));
			ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, registry);
			new BasicHttpContext().setAttribute("http.auth.credentials-provider", provider);
			HttpClient client = new DefaultHttpClient(manager, params);
			httpRequest = new HttpGet(url);
			try {
				// If the auth headers cannot be built, the exception is ignored and the request
				// goes out without them.
				httpRequest.setHeaders(TibbrUtils.getAuthHeaders());
			} catch (Exception e1) {}
			HttpResponse response = client.execute(httpRequest);
			int statusCode = response.getStatusLine().getStatusCode();
			responseEntity = response.getEntity();
			if (responseEntity != null) {
				this.responseStream = null;
				this.responseStream = responseEntity.getContent();
				if (statusCode != 200) {
					BufferedReader reader = new BufferedReader(new InputStreamReader(this.responseStream));
					StringBuilder builder = new StringBuilder();
					String line;
					while ((line = reader.readLine()) != null) {
						builder.append(line);
					}
					// A non-JSON error body makes JSONObject throw; the outer catch then also ends
					// with a null result.
					JSONObject object = new JSONObject(builder.toString());
					if (!object.isNull("error")) {
						downloadError = object.getString("error");
					} else {
						Log.w("ImageDownloader",
								"Error " + statusCode + " while retriving bitmap from " + url);
					}
					return path;
				}
				// The temp file keeps the attachment's extension: "deck.pptx" gives the suffix
				// ".pptx", as in TempFile123.pptx. A name without a dot makes substring(-1) throw,
				// and the outer catch turns that into a null result.
				File tempFile = File.createTempFile("TempFile",
						fileName.substring(fileName.lastIndexOf("."), fileName.length()), tempDir);
				path = tempFile.getAbsolutePath();
				FileOutputStream stream = new FileOutputStream(tempFile);
				try {
					// Copies the body in 1024-byte chunks; the finally block closes the output
					// stream even if a read fails.
					byte[] buffer = new byte[1024];
					int read;
					while ((read = this.responseStream.read(buffer)) != -1) {
						stream.write(buffer, 0, read);
					}
				} finally {
					stream.close();
				}
				return path;
			}
			path = null;
		} catch (Exception e1) {
			// On any failure the request is aborted. A message containing "No peer certificate"
			// also sets certificateError and posts openFileErrorCode, so the retry dialog is built
			// on the handler's thread.
			if (httpRequest != null) {
				httpRequest.abort();
			}
			e1.printStackTrace();
			if (e1.getMessage() != null && e1.getMessage().contains("No peer certificate")) {
				certificateError = true;
				uiHandler.sendEmptyMessage(openFileErrorCode);
			}
		} finally {
			// Cleanup runs on every path. Exceptions from closing the stream or from
			// consumeContent, including a null entity, are caught and printed.
			if (this.responseStream != null) {
				try {
					this.responseStream.close();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			try {
				responseEntity.consumeContent();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		return path;
	}

	// downloads into <baseDir>/tibbr and opens the saved file
	final String downloadFile(boolean certificateOverride, String url, String baseDir, boolean reportError) {
		// Runs on FileDownloadTask's background thread. It GETs url into <baseDir>/tibbr, opens
		// the saved file and asks the media scanner to index it, and returns the path, or null on
		// failure. downloadMessage ends up holding the text to toast. reportError decides whether
		// an exception replaces downloadMessage with the generic failure text.
		String path = null;
		certificateError = false;
		try {
			File targetDir = new File(baseDir, "tibbr");
			if (!targetDir.exists()) {
				targetDir.mkdir();
			}
			new DefaultHttpClient();
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			if (certificateOverride) {
				registry.register(new Scheme("https", new TlsSocketFactory(), 443));
			} else {
				X509HostnameVerifier verifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
				SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
				socketFactory.setHostnameVerifier(verifier);
				registry.register(new Scheme("https", socketFactory, 443));
			}
			BasicHttpParams params = new BasicHttpParams();
			params.setParameter("http.conn-manager.max-total", 1);
			params.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(1));
			params.setParameter("http.protocol.expect-continue", false);
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "utf8");
			CredentialsProvider provider = new BasicCredentialsProvider();
			provider.setCredentials(new AuthScope("yourServerHere.com", -1),
					new UsernamePasswordCredentials("YourUserNameHere", "UserPasswordHere"));
			ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params,
					registry);
			new BasicHttpContext().setAttribute("http.auth.credentials-provider", provider);
			HttpClient client = new DefaultHttpClient(manager, params);
			httpRequest = new HttpGet(url);
			try {
				httpRequest.setHeaders(TibbrUtils.getAuthHeaders());
			} catch (Exception e3) {}
			HttpResponse response = client.execute(httpRequest);
			int statusCode = response.getStatusLine().getStatusCode();
			responseEntity = response.getEntity();
			// No entity means nothing to save; the method returns null before any file is created.
			if (responseEntity == null) {
				path = null;
				return path;
			}
			this.responseStream = null;
			this.responseStream = responseEntity.getContent();
			// Non-200: an 'error' value from a JSON body becomes downloadMessage. If the body is
			// not JSON or has no 'error', the generic failure text is used.
			if (statusCode != 200) {
				try {
					BufferedReader reader = new BufferedReader(new InputStreamReader(this.responseStream));
					StringBuilder builder = new StringBuilder();
					while (true) {
						String line = reader.readLine();
						if (line == null) {
							break;
						}
						builder.append(line);
					}
					JSONObject object = new JSONObject(builder.toString());
					if (!object.isNull("error")) {
						downloadMessage = object.getString("error");
						return path;
					}
				} catch (Exception e3) {}
				downloadMessage = context.getResources()
						.getString(R.string.file_has_not_been_downloaded_error_text);
				Log.w("ImageDownloader",
						"Error " + statusCode + " while retriving bitmap from " + url);
				return path;
			}
			// Only the last path part of fileName is used, so "docs/q3/report.pdf" saves as
			// report.pdf. createNewFile leaves an existing file in place and the FileOutputStream
			// then overwrites it; the overwrite prompt happens earlier, in downloadToDirectory.
			savedFile = new File(baseDir + "/tibbr", new File(fileName).getName());
			savedFile.createNewFile();
			path = savedFile.getAbsolutePath();
			FileOutputStream stream = new FileOutputStream(savedFile);
			try {
				byte[] buffer = new byte[1024];
				int read;
				while ((read = this.responseStream.read(buffer)) != -1) {
					stream.write(buffer, 0, read);
				}
			} finally {
				stream.close();
			}
			// The success text is set before the file is opened, so a missing viewer can still
			// replace it below.
			downloadMessage = context.getResources()
					.getString(R.string.file_has_been_downloaded_sucessfully_text);
			// MIME types containing video, mp4, avi, mpg, mov, mp3, wav or 3gp open in
			// VideoPlayerInlineActivity. Other files go to a VIEW intent with only the file URI
			// and no type; if no app handles it, downloadMessage names the extension instead.
			if (!selfHolder.fileMimeType.contains("video") && !selfHolder.fileMimeType.contains("mp4")
					&& !selfHolder.fileMimeType.contains("avi") && !selfHolder.fileMimeType.contains("mpg")
					&& !selfHolder.fileMimeType.contains("mov") && !selfHolder.fileMimeType.contains("mp3")
					&& !selfHolder.fileMimeType.contains("wav") && !selfHolder.fileMimeType.contains("3gp")) {
				Intent intent = new Intent("android.intent.action.VIEW");
				intent.setData(Uri.parse("file://" + savedFile));
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				try {
					selfHolder.context.startActivity(intent);
				} catch (ActivityNotFoundException e3) {
					downloadMessage = context.getResources()
							.getString(R.string.no_application_available_to_view_text)
							+ " "
							+ selfHolder.fileName.substring(selfHolder.fileName.lastIndexOf("."), selfHolder.fileName.length())
							+ " " + context.getResources()
							.getString(R.string.file_text);
				}
			} else {
				Intent intent = new Intent(context, VideoPlayerInlineActivity.class);
				intent.putExtra("fileName", "file://" + savedFile);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				selfHolder.context.startActivity(intent);
			}
			// make the saved file visible to other apps
			Intent scanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
			// Asks the media scanner to index the saved file so other apps can see it.
			scanIntent.setData(Uri.fromFile(savedFile));
			context.sendBroadcast(scanIntent);
		} catch (Exception e2) {
			if (httpRequest != null) {
				httpRequest.abort();
			}
			// With reportError true, as FileDownloadTask passes it, downloadMessage becomes the
			// failure text. Certificate failures also set certificateError, which suppresses that
			// toast, and post downloadErrorCode.
			if (reportError) {
				downloadMessage = context.getResources()
						.getString(R.string.file_has_not_been_downloaded_error_text);
			}
			e2.printStackTrace();
			if (e2.getMessage() != null && e2.getMessage().contains("No peer certificate")) {
				certificateError = true;
				uiHandler.sendEmptyMessage(downloadErrorCode);
			}
		} finally {
			if (this.responseStream != null) {
				try {
					this.responseStream.close();
				} catch (Exception e3) {
					e3.printStackTrace();
				}
			}
			try {
				responseEntity.consumeContent();
			} catch (Exception e3) {
				e3.printStackTrace();
			}
		}
		return path;
	}

	/**
	 * Starts FilePreviewTask without a permission check; the override flag is the inverse of the
	 * SSL-validation setting.
	 */
	public final void previewAttachment() {
		if (AppSettings.isValidateSslCert()) {
			new FilePreviewTask().execute(Boolean.valueOf(false));
		} else {
			new FilePreviewTask().execute(Boolean.valueOf(true));
		}
	}

	// asks whether to continue after a server certificate error and retries the failed action
	public final void showCertificateErrorDialog(int errorCode) {
		// The dialog cannot be cancelled. Yes retries the failed action with the certificate
		// override: both the like and unlike codes call toggleLike(true), which reads its
		// direction from message.actions again, the open-file code reruns FilePreviewTask and the
		// download code reruns FileDownloadTask. No logs the user out through TibbrUtils.logout.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);
		builder.setTitle(context.getString(R.string.server_certificate_error_dialog_title));
		builder.setMessage(context.getString(R.string.server_certificate_error_dialog_message));
		builder.setPositiveButton(context.getString(R.string.yes_button),
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				if (errorCode == TabletReplyViewHolder.this.likeCertErrorCode) {
					TabletReplyViewHolder.this.toggleLike(true);
				} else if (errorCode == TabletReplyViewHolder.this.unlikeCertErrorCode) {
					TabletReplyViewHolder.this.toggleLike(true);
				} else if (errorCode == TabletReplyViewHolder.this.openFileErrorCode) {
					new FilePreviewTask().execute(Boolean.valueOf(true));
				} else if (errorCode == TabletReplyViewHolder.this.downloadErrorCode) {
					new FileDownloadTask().execute(Boolean.valueOf(true));
				}
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(context.getString(R.string.no_text_button),
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				TibbrUtils.logout(TabletReplyViewHolder.this.context);
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Fills every part of the row from item and does nothing for a null item. It requires the
	 * public view fields and actionMenu to be set already and context to be the hosting Activity.
	 */
	public final void bind(Message2 item, MessageListAdapter adapter, AQuery imageQuery, View view) {
		if (item != null) {
			try {
				this.replyAdapter = adapter;
				message = item;
				// Hides every optional section and drops old attachment rows first, so binding a
				// second item does not leave the previous item's content visible.
				attachmentLayout.setVisibility(View.GONE);
				imageGallery.setVisibility(View.GONE);
				this.linkScrollView.setVisibility(View.GONE);
				singleImageView.setVisibility(View.GONE);
				imageContainer.setVisibility(View.GONE);
				imageGallery.setVisibility(View.GONE);
				imageDotsLayout.setVisibility(View.GONE);
				attachmentLayout.setVisibility(View.GONE);
				if (attachmentLayout.getChildCount() > 0) {
					attachmentLayout.removeAllViews();
				}
				ArrayList<Link> links = item.links;
				ArrayList<Attachment> assets = item.assets;
				ArrayList<GeoLocation> locations = item.geoLocations;
				likers = item.likers;
				author = item.user;
				if (this.avatarView != null) {
					try {
						// Avatar: an AQuery recycled for this row shows the cached bitmap, or the
						// missing-person drawable, while loading, using the memory cache only.
						// Failures here are ignored so the rest of the row still binds.
						AQuery avatarQuery = imageQuery.recycle(view);
						ImageOptions options = new ImageOptions();
						Bitmap cachedAvatar = avatarQuery.getCachedImage(TibbrUtils.extractUrlField(author.profileImageUrl, 3));
						Bitmap preset = cachedAvatar == null
								? BitmapFactory.decodeResource(context.getResources(),
								R.drawable.ic_missing_people_image_medium) : cachedAvatar;
						options.memCache = true;
						options.fileCache = false;
						options.preset = preset;
						avatarQuery.id(this.avatarView).image(TibbrUtils.extractUrlField(author.profileImageUrl, 3), options);
						// When the author is the logged-in user, the stored profile image URL and
						// full name are refreshed from the message, and a TIBBR_PROFILE_CHANGE
						// broadcast is sent for each one that changed.
						if (AppSettings.getLoggedInUserId() == author.id) {
							if (!author.profileImageUrl.toString().equalsIgnoreCase(AppSettings.getLoggedInUserProfileImage())) {
								AppSettings.setLoggedInUserProfileImage(author.profileImageUrl);
								Intent intent = new Intent("TIBBR_PROFILE_CHANGE");
								context.sendBroadcast(intent);
							}
							if (!author.displayName.equalsIgnoreCase(AppSettings.getUserFullName())) {
								AppSettings.setUserFullName(author.displayName);
								Intent intent = new Intent("TIBBR_PROFILE_CHANGE");
								context.sendBroadcast(intent);
							}
						}
					} catch (Exception e1) {}
				}
				this.avatarView.setOnClickListener(profileClickListener);
				// receiverRegistered keeps the download receiver from being registered more than
				// once across binds.
				if (!receiverRegistered) {
					context.registerReceiver(downloadCompleteReceiver, new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE"));
					receiverRegistered = true;
				}
				// Each bind creates a new progress dialog. Style 1 is
				// ProgressDialog.STYLE_HORIZONTAL, shown as indeterminate, and cancelling it
				// removes downloadId from the DownloadManager.
				progressDialog = new ProgressDialog(context);
				progressDialog.setMessage(context.getResources().getString(R.string.loading_text));
				progressDialog.setProgressStyle(1);
				progressDialog.setProgress(0);
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						TabletReplyViewHolder.this.downloadManager.remove(TabletReplyViewHolder.this.downloadId);
					}
				});
				// "download" is Context.DOWNLOAD_SERVICE.
				downloadManager = (DownloadManager) context.getSystemService("download");
				if (replyPathView != null) {
					// Reply path as app-scheme links: the author alone, or author > replied-to
					// user. Author 12 "Ann" replying to 34 "Bob" gives links to .../User/12/Ann
					// and .../User/34/Bob separated by " > ".
					String pathHtml = item.replyUser != null
							? "<a href='com.tibco.tibbr.android://tibbrtablet/User/" + author.id + "/" + author.displayName + "'> " + author.displayName
							+ " </a> > <a href='com.tibco.tibbr.android://tibbrtablet/User/" + item.replyUser.id + "/" + item.replyUser.displayName
							+ "'> " + item.replyUser.displayName + " </a>"
							: "<a href='com.tibco.tibbr.android://tibbrtablet/User/" + author.id + "/" + author.displayName + "'> " + author.displayName
							+ " </a>";
					replyPathView.setText(Html.fromHtml(pathHtml));
					replyPathView.setMovementMethod(LinkMovementMethod.getInstance());
					removeUnderlines(replyPathView, false);
				}
				// Mentions mode renders rich text with hashtag, URL and mention links; otherwise
				// only URLs are linked in the plain content.
				if (AppSettings.isMentions()) {
					String text;
					// richContent is used when it is non-empty and differs from content, ignoring
					// case and surrounding spaces; each "@[User:" in it gets a leading space.
					// content is used when richContent is null or empty. When the two match,
					// content is used, with "&nbsp" or "&nbsp;" turned into spaces if it holds an
					// http or https URL.
					if (item.richContent == null || !item.content.trim().toString().equalsIgnoreCase(item.richContent.trim().toLowerCase())) {
						if (item.richContent != null && !"".equals(item.richContent.toString())) {
							text = item.richContent;
							if (text.toString().contains("@[User:")) {
								text = text.replace("@[User:", " @[User:");
							}
						} else {
							text = item.content;
						}
					} else if (!item.content.contains("http://") && !item.content.contains("https://")) {
						text = item.content;
					} else {
						text = item.content.replaceAll("&nbsp;?", " ");
					}
					String formatted = TibbrUtils.stripHtmlParagraphs(text);
					messageText = formatted;
					messageTextLength = formatted.length();
					// hashtags
					Matcher matcher = Pattern.compile("^#\\w+|\\s#\\w+").matcher(formatted);
					StringBuffer buffer = new StringBuffer();
					// Hashtags at the start or after whitespace become app-scheme links. The match
					// includes the leading whitespace, so "hi #news" becomes hi<a
					// href='...messages/ #news'> #news</a>.
					while (matcher.find()) {
						matcher.appendReplacement(buffer,
								"<a href='com.tibco.tibbr.android://tibbrtablet/messages/" + matcher.group() + "'>"
								+ matcher.group() + "</a>");
					}
					matcher.appendTail(buffer);
					// web links
					Matcher urlMatcher = Pattern.compile("((?i)\\b((((http|https|HTTPS?|ftp|file):\\/\\/)|www[.])|WWW[.])[-a-zA-Z0-9+&@#\\/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#\\/%=~_|])")
							.matcher(buffer.toString());
					StringBuffer urlBuffer = new StringBuffer();
					while (urlMatcher.find()) {
						urlMatcher.appendReplacement(urlBuffer,
								"<a href='com.tibco.tibbr.android://tibbr/url/" + urlMatcher.group() + "'>"
								+ urlMatcher.group() + "</a>");
					}
					urlMatcher.appendTail(urlBuffer);
					// mentions
					StringBuffer mentionBuffer = new StringBuffer();
					// Mentions have the form @[Type:id|name]. User, Subject, Message and Group
					// become app-scheme links that show the name with spaces around it; other
					// types become the name in bold. For example, @[User:42|Ann Lee] links to
					// tibbrtablet/User/42/Ann Lee. quoteReplacement keeps dollar signs and
					// backslashes in names literal.
					Matcher mentionMatcher = Pattern.compile("@\\[(.*?):(\\d+)\\|(.*?)\\]").matcher(urlBuffer.toString());
					while (mentionMatcher.find()) {
						if (!mentionMatcher.group(1).toString().equalsIgnoreCase("User")
								&& !mentionMatcher.group(1).toString().equalsIgnoreCase("Subject")
								&& !mentionMatcher.group(1).toString().equalsIgnoreCase("Message")
								&& !mentionMatcher.group(1).toString().equalsIgnoreCase("Group")) {
							mentionMatcher.appendReplacement(mentionBuffer, Matcher.quoteReplacement("<b>" + mentionMatcher.group(3) + "</b>"));
							continue;
						}
						mentionMatcher.appendReplacement(mentionBuffer, Matcher.quoteReplacement(
								"<a href='com.tibco.tibbr.android://tibbrtablet/" + mentionMatcher.group(1) + "/"
								+ mentionMatcher.group(2) + "/" + mentionMatcher.group(3) + "'> " + mentionMatcher.group(3) + " </a>"));
					}
					mentionMatcher.appendTail(mentionBuffer);
					// Markup over 1500 characters is cut at 1500 and then back to the last space,
					// and a '(continue)' link to the message detail is appended. With 2000
					// characters and the last space before the cut at 1493, the first 1493
					// characters are shown; with no space at all, all 1500 stay.
					if (mentionBuffer.toString().length() > 1500) {
						String truncated = mentionBuffer.toString().substring(0, 1500);
						String shown = truncated.lastIndexOf(" ") < 0 ? truncated : truncated.substring(0, truncated.lastIndexOf(" "));
						messageBodyView.setText(Html.fromHtml(shown, null, new ListItemTagHandler()));
						messageBodyView.append(Html.fromHtml("<a href='com.tibco.tibbr.android://tibbr/messageDetail/" + item.id
								+ "/true'> ("
								+ context.getResources().getString(R.string.continue_text) + ")</a>"));
						messageBodyView.setMovementMethod(LinkMovementMethod.getInstance());
						removeUnderlines(messageBodyView, true);
					} else {
						messageBodyView.setText(Html.fromHtml(mentionBuffer.toString(), null,
								new ListItemTagHandler()));
						messageBodyView.setMovementMethod(LinkMovementMethod.getInstance());
						removeUnderlines(messageBodyView, true);
					}
				} else {
					// Non-mentions mode applies the same URL linking and 1500-character cut to the
					// raw content, with a null check on messageBodyView.
					Pattern pattern = Pattern.compile("((?i)\\b((((http|https|HTTPS?|ftp|file):\\/\\/)|www[.])|WWW[.])[-a-zA-Z0-9+&@#\\/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#\\/%=~_|])");
					rawMessageText = item.content;
					messageTextLength = rawMessageText.length();
					messageText = rawMessageText;
					Matcher matcher = pattern.matcher(rawMessageText);
					StringBuffer buffer = new StringBuffer();
					while (matcher.find()) {
						matcher.appendReplacement(buffer,
								"<a href='com.tibco.tibbr.android://tibbr/url/" + matcher.group() + "'>"
								+ matcher.group() + "</a>");
					}
					matcher.appendTail(buffer);
					if (messageBodyView != null) {
						if (buffer.toString().length() > 1500) {
							String truncated = buffer.toString().substring(0, 1500);
							String shown = truncated.lastIndexOf(" ") < 0 ? truncated : truncated.substring(0, truncated.lastIndexOf(" "));
							messageBodyView.setText(Html.fromHtml(shown, null, new ListItemTagHandler()));
							messageBodyView.append(Html.fromHtml("<a href='com.tibco.tibbr.android://tibbr/messageDetail/" + item.id
									+ "/true'> ("
									+ context.getResources().getString(R.string.continue_text)
									+ ")</a>"));
							messageBodyView.setMovementMethod(LinkMovementMethod.getInstance());
							removeUnderlines(messageBodyView, true);
						} else {
							messageBodyView.setText(Html.fromHtml(buffer.toString(), null,
									new ListItemTagHandler()));
							messageBodyView.setMovementMethod(LinkMovementMethod.getInstance());
							removeUnderlines(messageBodyView, true);
						}
					}
				}
				// Contextual menu for a long press on the body. Its copy item puts the body text
				// on the clipboard and closes the mode; any other item is left unhandled.
				textSelectionCallback = new ActionMode.Callback() {
					@Override
					public final boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
						boolean handled;
						switch (menuItem.getItemId()) {
							case R.id.menu_copy:
								{
									ClipboardManager clipboard = (ClipboardManager) TabletReplyViewHolder.this.context.getSystemService("clipboard");
									// When the text was over 1500 characters the visible body ends
									// with the '(continue)' link, so everything from that link's
									// last occurrence on is cut off before copying.
									String text = TabletReplyViewHolder.this.messageBodyView.getText().toString();
									// drop the "(continue)" link from truncated messages
									if (text.contains("(" + TabletReplyViewHolder.this.context.getResources()
											.getString(R.string.continue_text) + ")")
											&& TabletReplyViewHolder.this.messageTextLength > 1500) {
										int lastIndexOf = text.lastIndexOf("("
												+ TabletReplyViewHolder.this.context.getResources()
												.getString(R.string.continue_text) + ")");
										if (lastIndexOf != -1) {
											text = text.substring(0, lastIndexOf);
										}
									}
									clipboard.setText(text);
									mode.finish();
									handled = true;
									break;
								}
							default:
								handled = false;
								break;
						}
						return handled;
					}

					@Override
					public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
						MenuInflater menuInflater = mode.getMenuInflater();
						mode.setTitle(TabletReplyViewHolder.this.context.getResources()
								.getString(R.string.text_selection_title));
						menuInflater.inflate(R.menu.activity_main, menu);
						return true;
					}

					@Override
					public final void onDestroyActionMode(ActionMode mode) {}

					// Returning false tells the framework the menu was not changed.
					@Override
					public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
						return false;
					}
				};
				messageBodyView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public final boolean onLongClick(View longClickedView) {
						// The long-pressed view replaces messageBodyView, so the copy action reads
						// that view's text. Returning false leaves the long press unconsumed.
						TabletReplyViewHolder.this.messageBodyView = (TextView) longClickedView;
						((Activity) TabletReplyViewHolder.this.context).startActionMode(TabletReplyViewHolder.this.textSelectionCallback);
						return false;
					}
				});
				if (timeView != null) {
					timeView.setText(utils.formatEventDateTime(item.createdAt));
				}
				messageId = item.id;
				if (item.actions.contains("delete")) {
					deleteButton.setVisibility(View.VISIBLE);
				} else {
					deleteButton.setVisibility(View.GONE);
				}
				deleteButton.setVisibility(View.GONE);
				// Delete asks for confirmation. OK shows the overlay and sends a PUT to the delete
				// URL tagged with the delete button text, which onRequestFinished turns into
				// MSG_DELETE_DONE.
				deleteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View clickedView) {
						AlertDialog.Builder builder = new AlertDialog.Builder(TabletReplyViewHolder.this.context);
						builder.setTitle(TabletReplyViewHolder.this.context.getResources()
								.getString(R.string.are_you_sure_to_delete_reply_message));
						builder.setNeutralButton(TabletReplyViewHolder.this.context.getResources()
								.getString(R.string.ok_button),
								new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								if (TabletReplyViewHolder.this.loadingOverlay != null) {
									TabletReplyViewHolder.this.loadingText.setText(TabletReplyViewHolder.this.context.getResources()
											.getString(R.string.deleting_message));
									TabletReplyViewHolder.this.loadingOverlay.bringToFront();
									TabletReplyViewHolder.this.loadingOverlay.setVisibility(View.VISIBLE);
								}
								TabletReplyViewHolder.this.urlRequest = new RequestTask3(TabletReplyViewHolder.this.context);
								TabletReplyViewHolder.this.urlRequest.delegate = TabletReplyViewHolder.this;
								RequestTask3 request = TabletReplyViewHolder.this.urlRequest;
								Object[] requestParams = new Object[3];
								requestParams[0] = TibbrUtils.buildFullUrl(ApiUrls.buildDeleteMessageUrl(TabletReplyViewHolder.this.message.id));
								requestParams[1] = "PUT";
								requestParams[2] = TabletReplyViewHolder.this.context.getResources()
										.getString(R.string.delete_message_button);
								request.execute(requestParams);
							}
						});
						builder.setNegativeButton(TabletReplyViewHolder.this.context.getResources()
								.getString(R.string.cancel_text_capital_button),
								new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						builder.show();
					}
				});
				// The loop leaves the last location's coordinates and place in the fields. The row
				// is shown only when the list is non-empty and both coordinates are non-zero, so
				// (0.0, 151.2) stays hidden. A null list leaves the location views as an earlier
				// bind set them.
				if (locations != null) {
					for (int i1 = 0; i1 < locations.size(); i1++) {
						GeoLocation location = locations.get(i1);
						latitude = location.latitude;
						longitude = location.longitude;
						locationLabel = location.place;
					}
					if (locations.size() > 0 && (latitude != 0.0 && longitude != 0.0 || latitude != 0.0 && longitude != 0.0)) {
						locationIconView.setVisibility(View.VISIBLE);
						locationTextView.setVisibility(View.VISIBLE);
						locationTextView.setText(" " + locationLabel);
						locationTextView.setOnClickListener(new View.OnClickListener() {
							@Override
							public final void onClick(View clickedView) {
								if (TabletReplyViewHolder.this.loadingOverlay != null) {
									TabletReplyViewHolder.this.loadingText.setText(TabletReplyViewHolder.this.context.getResources()
											.getString(R.string.please_wait_text));
									TabletReplyViewHolder.this.loadingOverlay.bringToFront();
									TabletReplyViewHolder.this.loadingOverlay.setVisibility(View.VISIBLE);
								}
								// The geocoder reports to this holder as its delegate.
								// onRequestFinished sends MSG_SHOW_LOCATION for any tag other than
								// the like, unlike and delete texts.
								TabletReplyViewHolder.this.locationLoader = new ReverseGeocodeTask(TabletReplyViewHolder.this.context, null);
								TabletReplyViewHolder.this.locationLoader.delegate = TabletReplyViewHolder.this.selfHolder;
								TabletReplyViewHolder.this.locationLoader.execute(Double.valueOf(TabletReplyViewHolder.this.selfHolder.latitude),
										Double.valueOf(TabletReplyViewHolder.this.selfHolder.longitude));
							}
						});
					} else {
						locationIconView.setVisibility(View.GONE);
						locationTextView.setVisibility(View.GONE);
						locationTextView.setText("");
					}
				}
				// Link previews go into a fresh horizontal container that replaces whatever
				// linkScrollView held before.
				LinearLayout linkContainer = new LinearLayout(context);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -1);
				params.rightMargin = 2;
				linkContainer.setBackgroundColor(context.getResources().getColor(R.color.lighter_gray));
				linkContainer.setPadding(TibbrUtils.dipToPixels(context.getResources(), 2), TibbrUtils.dipToPixels(context.getResources(), 2), 0, TibbrUtils.dipToPixels(context.getResources(), 2));
				linkContainer.setLayoutParams(params);
				if (linkContainer.getChildCount() > 0) {
					linkContainer.removeAllViews();
				}
				for (Link link : links) {
					this.linkScrollView.setVisibility(View.VISIBLE);
					View linkView = LayoutInflater.from(context).inflate(R.layout.tablet_linkview, null);
					// Each card is half the screen width minus 50 pixels wide, for example 590 px
					// on a 1280 px screen.
					linkView.setLayoutParams(new RelativeLayout.LayoutParams(TibbrUtils.getScreenWidth(context) / 2 - 50, -2));
					ImageView thumbnailView = (ImageView) linkView.findViewById(R.id.linkthunmbnailPreview);
					TextView titleView = (TextView) linkView.findViewById(R.id.linkTitle);
					TextView urlView = (TextView) linkView.findViewById(R.id.linkUrl);
					TextView descriptionView = (TextView) linkView.findViewById(R.id.linkDescription);
					String url = link.url;
					titleView.setText(link.title);
					// Non-video links get a description ellipsized at the end. Links into this
					// server's messages, subjects, users or groups, in either the /tibbr/#! or the
					// /m/# form, show only the host and no preview image. External links load
					// their preview with the link icon as placeholder and show the full URL.
					if (!url.contains("vimeo") && !url.contains("youtube")) {
						descriptionView.setVisibility(View.VISIBLE);
						descriptionView.setEllipsize(TextUtils.TruncateAt.END);
						descriptionView.setText(link.description);
						if (!link.url.toString().trim()
								.contains(AppSettings.getServerUrl() + "/tibbr/#!/messages/")
								&& !link.url.toString().trim()
								.contains(AppSettings.getServerUrl() + "/m/#/message-id/")
								&& !link.url.toString()
								.contains(AppSettings.getServerUrl() + "/tibbr/#!/subjects/")
								&& !link.url.toString().contains(AppSettings.getServerUrl() + "/m/#/subjects/")
								&& !link.url.toString().contains(AppSettings.getServerUrl() + "/m/#/users/")
								&& !link.url.toString()
								.contains(AppSettings.getServerUrl() + "/tibbr/#!/users/")
								&& !link.url.toString().contains(AppSettings.getServerUrl() + "/m/#/groups/")
								&& !link.url.toString()
								.contains(AppSettings.getServerUrl() + "/tibbr/#!/groups/")) {
							try {
								AQuery linkQuery = imageQuery.recycle(view);
								Bitmap bitmap = linkQuery.getCachedImage(R.drawable.ic_link_icon);
								linkQuery.id(thumbnailView).image(link.previewImage, false, true, 0, R.drawable.ic_link_icon, bitmap, 0);
							} catch (Exception e1) {}
							urlView.setText(url);
						} else {
							urlView.setText(TibbrUtils.extractHost(url));
						}
						// Routes a click on a link into this server to the matching screen, taking
						// the id from the URL's last path part. Messages go to
						// TabletUINotificationPostLoadingScreen with the id as a string, subjects
						// to SubjectWallActivity, users to UIPeopleWallScreen and groups to
						// UIGroupTabletScreen; other links open in UIOpenWebLink. A non-numeric
						// subject, user or group id throws NumberFormatException and the click
						// does nothing.
						linkView.setOnClickListener(new View.OnClickListener() {
							@Override
							public final void onClick(View clickedView) {
								// links into this server open the matching screen, others open in the web view
								try {
								String target = link.url.toString();
								if (!target.contains(AppSettings.getServerUrl() + "/tibbr/#!/messages/")) {
									String target1 = link.url.toString();
									if (!target1.contains(AppSettings.getServerUrl() + "/m/#/message-id/")) {
										String target2 = link.url.toString();
										if (target2.contains(AppSettings.getServerUrl() + "/tibbr/#!/subjects/")) {
											String subjectId = link.url.trim().toString()
													.substring(link.url.trim().toString().lastIndexOf("/") + 1,
													link.url.trim().toString().length());
											Intent intent1 = new Intent(TabletReplyViewHolder.this.context,
													SubjectWallActivity.class);
											intent1.putExtra("subjectId", Integer.parseInt(subjectId));
											TabletReplyViewHolder.this.context.startActivity(intent1);
											return;
										}
										String target3 = link.url.toString();
										if (target3.contains(AppSettings.getServerUrl() + "/m/#/subjects/")) {
											String subjectId = link.url.trim().toString()
													.substring(link.url.trim().toString().lastIndexOf("/") + 1,
													link.url.trim().toString().length());
											Intent intent1 = new Intent(TabletReplyViewHolder.this.context,
													SubjectWallActivity.class);
											intent1.putExtra("subjectId", Integer.parseInt(subjectId));
											TabletReplyViewHolder.this.context.startActivity(intent1);
											return;
										}
										String target4 = link.url.toString();
										if (target4.contains(AppSettings.getServerUrl() + "/m/#/users/")) {
											// User URLs that contain /profile take the part
											// between "/users/" and the last slash, so
											// ".../m/#/users/57/profile" gives 57. Without
											// /profile, the last path part is used.
											String userId = link.url.toString().contains("/profile")
													? link.url.toString()
													.substring(link.url.toString().indexOf("/users/") + 7,
													link.url.toString().lastIndexOf("/"))
													: link.url.toString()
													.substring(link.url.toString().lastIndexOf("/") + 1,
													link.url.toString().length());
											Intent intent1 = new Intent(TabletReplyViewHolder.this.context,
													UIPeopleWallScreen.class);
											intent1.putExtra("userId", Integer.parseInt(userId));
											TabletReplyViewHolder.this.context.startActivity(intent1);
											return;
										}
										String target5 = link.url.toString();
										if (target5.contains(AppSettings.getServerUrl() + "/tibbr/#!/users/")) {
											String userId = link.url.toString().contains("/profile")
													? link.url.toString()
													.substring(link.url.toString().indexOf("/users/") + 7,
													link.url.toString().lastIndexOf("/"))
													: link.url.toString()
													.substring(link.url.toString().lastIndexOf("/") + 1,
													link.url.toString().length());
											Intent intent1 = new Intent(TabletReplyViewHolder.this.context,
													UIPeopleWallScreen.class);
											intent1.putExtra("userId", Integer.parseInt(userId));
											TabletReplyViewHolder.this.context.startActivity(intent1);
											return;
										}
										String target6 = link.url.toString();
										if (target6.contains(AppSettings.getServerUrl() + "/m/#/groups/")) {
											String groupId = link.url.toString()
													.substring(link.url.toString().lastIndexOf("/") + 1,
													link.url.toString().length());
											Intent intent1 = new Intent(TabletReplyViewHolder.this.context,
													UIGroupTabletScreen.class);
											intent1.putExtra("groupId", Integer.parseInt(groupId));
											TabletReplyViewHolder.this.context.startActivity(intent1);
											return;
										}
										String target7 = link.url.toString();
										if (target7.contains(AppSettings.getServerUrl() + "/tibbr/#!/groups/")) {
											String groupId = link.url.toString()
													.substring(link.url.toString().lastIndexOf("/") + 1,
													link.url.toString().length());
											Intent intent1 = new Intent(TabletReplyViewHolder.this.context,
													UIGroupTabletScreen.class);
											intent1.putExtra("groupId", Integer.parseInt(groupId));
											TabletReplyViewHolder.this.context.startActivity(intent1);
											return;
										}
										Intent intent1 = new Intent(TabletReplyViewHolder.this.context, UIOpenWebLink.class);
										intent1.putExtra("url", link.url);
										TabletReplyViewHolder.this.context.startActivity(intent1);
										return;
									}
								}
								// Both message URL forms arrive here; the last path part is passed
								// unparsed as the 'Id' extra.
								String linkedMessageId = link.url.trim().toString()
										.substring(link.url.toString().lastIndexOf("/") + 1, link.url.toString().trim().length());
								Intent intent1 = new Intent(TabletReplyViewHolder.this.context,
										TabletUINotificationPostLoadingScreen.class);
								intent1.putExtra("Id", linkedMessageId);
								intent1.putExtra("isReply", false);
								TabletReplyViewHolder.this.context.startActivity(intent1);
								} catch (NumberFormatException e) {
									// A link whose id is not numeric is ignored.
								}
							}
						});
						// Returns false so the touch still reaches the click listener; neither
						// branch does anything.
						linkView.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public final boolean onTouch(View touchedView, MotionEvent event) {
								if (event.getAction() == 0) {
									if (TabletReplyViewHolder.this.context instanceof UIMessageDetailScreen) {}
								} else if (event.getAction() == 1) {
								}
								return false;
							}
						});
					} else {
						// Vimeo and YouTube links show a thumbnail and the description.
						thumbnailView.setVisibility(View.VISIBLE);
						descriptionView.setVisibility(View.VISIBLE);
						descriptionView.setEllipsize(TextUtils.TruncateAt.END);
						descriptionView.setText(link.description);
						if (url.contains("vimeo")) {
							try {
								String videoPath = url.substring(url.lastIndexOf("/"), url.length());
								String infoUrl = AppSettings.getUrlScheme() + "vimeo.com/api/v2/video" + videoPath
										+ ".json";
								thumbnailView.setVisibility(View.VISIBLE);
								try {
									thumbnailView.setImageBitmap(appSettings.firstBitmap);
								} catch (OutOfMemoryError e1) {
									e1.printStackTrace();
								} catch (Exception e1) {
									e1.printStackTrace();
								}
								if (videoPath != null) {
									new ImageLoadTask(context).execute(infoUrl, thumbnailView);
								}
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						} else if (url.contains("youtube")) {
							// YouTube: the link's previewImage is loaded through AQuery, with
							// ic_missing_video as placeholder.
							try {
								AQuery videoQuery = imageQuery.recycle(view);
								Bitmap bitmap = videoQuery.getCachedImage(R.drawable.ic_missing_video);
								videoQuery.id(thumbnailView).image(link.previewImage, false, true, 0, R.drawable.ic_missing_video,
										bitmap, 0);
							} catch (Exception e1) {}
						}
						urlView.setText(url);
					}
					linkContainer.addView(linkView);
				}
				if (this.linkScrollView.getChildCount() > 0) {
					this.linkScrollView.removeAllViews();
				}
				if (linkContainer.getChildCount() > 0) {
					this.linkScrollView.addView(linkContainer);
				}
				// The server version is parsed before the likers line, reply button, images and
				// attachments below, which all branch on it. "4.0.3" gives 4.0 and the legacy
				// paths; "4.1" or "4.2.1" give the 4.1+ paths.
				apiVersionText = AppSettings.getApiVersion();
				if (apiVersionText.length() > 3) {
					apiVersionText = apiVersionText.substring(0, 3);
				}
				apiVersion = Float.valueOf(apiVersionText);
				if (apiVersion >= Float.valueOf("4.1")) {
					updateLikers();
				} else {
					updateLikersLegacy();
				}
				// A tap on the like count toggles the like without the certificate override.
				likeCountView.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View clickedView) {
						TabletReplyViewHolder.this.toggleLike(false);
					}
				});
				replyButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_reply, 0, 0, 0);
				replyButton.setText("");
				// The reply button is shown only for 4.1+ servers. For older ones it is disabled
				// and INVISIBLE, so it still takes up its space.
				if (apiVersion >= Float.valueOf("4.1")) {
					replyButton.setVisibility(View.VISIBLE);
					replyButton.setEnabled(true);
				} else {
					replyButton.setVisibility(View.INVISIBLE);
					replyButton.setEnabled(false);
				}
				// The detail screen starts a reply to this item; the single-reply screen opens a
				// reply to it.
				replyButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View clickedView) {
						if (TabletReplyViewHolder.this.context instanceof UIMessageDetailScreen) {
							((UIMessageDetailScreen) TabletReplyViewHolder.this.context).startReply(item);
						} else if (TabletReplyViewHolder.this.context instanceof UITabletScreenSingleReply) {
							((UITabletScreenSingleReply) TabletReplyViewHolder.this.context).openReplyToReply(item);
						}
					}
				});
				// In the detail screen the more-actions icon follows the parent message: private
				// first, then event, else public. The single-reply screen hides the icon.
				if (context instanceof UIMessageDetailScreen) {
					if (((UIMessageDetailScreen) context).messageModel != null && ((UIMessageDetailScreen) context).messageModel.privateMessage) {
						moreActionView.setImageResource(R.drawable.ic_more_action_private);
					} else if (((UIMessageDetailScreen) context).messageModel != null && ((UIMessageDetailScreen) context).messageModel.calendar != null) {
						moreActionView.setImageResource(R.drawable.ic_more_action_event);
					} else {
						moreActionView.setImageResource(R.drawable.ic_more_action_public);
					}
				}
				moreActionView.setVisibility(View.VISIBLE);
				if (context instanceof UITabletScreenSingleReply) {
					moreActionView.setVisibility(View.GONE);
				}
				moreActionView.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View clickedView) {
						// Opens the action menu through actionMenu, which the caller must set,
						// passing the row view, the item, the adapter and this holder.
						TabletReplyViewHolder.this.actionMenu.onBind(view, item, TabletReplyViewHolder.this.replyAdapter,
								TabletReplyViewHolder.this);
					}
				});
				// Images: the models for the preview screen are chosen by server version.
				// Full-size and thumbnail URLs both come from item.imageUrls with
				// "?disposition=inline" appended.
				if (item.imageUrls.size() > 0) {
					if (apiVersion >= Float.valueOf("4.1")) {
						imageResources = item.imageResources;
						resourceList = item.fileResources;
					} else {
						imageAssets = item.imageAssets;
						legacyAssetList = item.assets;
					}
					imageFileUrls = item.imageUrls;
					thumbnailFileUrls = item.imageUrls;
					DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
					int widthPixels = displayMetrics.widthPixels;
					int heightPixels = displayMetrics.heightPixels;
					// More than one image: fill an ImageGalleryAdapter, start on the second image
					// with setSelection(1), and add one dot per adapter item.
					if (item.imageUrls.size() > 1) {
						try {
							imageUrls = new String[imageFileUrls.size()];
							for (int i1 = 0; i1 < imageFileUrls.size(); i1++) {
								imageUrls[i1] = TibbrUtils.buildFullUrl(imageFileUrls.get(i1) + "?disposition=inline");
							}
							thumbnailUrls = new String[thumbnailFileUrls.size()];
							for (int i1 = 0; i1 < thumbnailFileUrls.size(); i1++) {
								thumbnailUrls[i1] = TibbrUtils.buildFullUrl(thumbnailFileUrls.get(i1) + "?disposition=inline");
							}
							if (apiVersion >= Float.valueOf("4.1")) {
								imageAdapter = new ImageGalleryAdapter(context, imageQuery, imageUrls, thumbnailUrls, item.resources, false);
							} else {
								imageAdapter = new ImageGalleryAdapter(context, imageQuery, imageUrls, thumbnailUrls, item.imageAssets, false);
							}
							imageGallery.setAdapter(imageAdapter);
							imageGallery.setSpacing(utils.dpToPx(10));
							imageGallery.setSelection(1);
							imageGallery.setVisibility(View.VISIBLE);
							imageGallery.setFocusable(false);
							imageGallery.setFocusableInTouchMode(false);
							imageCount = imageGallery.getAdapter().getCount();
							imageDots = new ImageView[imageCount];
							if (imageDotsLayout.getChildCount() > 0) {
								imageDotsLayout.removeAllViews();
							}
							LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(-2, -2);
							dotParams.setMargins(7, 0, 7, 0);
							imageDotsLayout.setVisibility(View.VISIBLE);
							for (int i1 = 0; i1 < imageCount; i1++) {
								imageDots[i1] = new ImageView(context);
								imageDots[i1].setLayoutParams(dotParams);
								imageDots[i1].setImageResource(R.drawable.ic_image_nav_dot);
								imageDotsLayout.addView(imageDots[i1]);
							}
							// Selecting an item resets every dot and highlights the one at
							// position; this needs the dot array to be at least as long as
							// imageUrls.
							imageGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
								@Override
								public final void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
									for (int i2 = 0; i2 < TabletReplyViewHolder.this.imageUrls.length; i2++) {
										TabletReplyViewHolder.this.imageDots[i2]
												.setImageResource(R.drawable.ic_image_nav_dot);
									}
									TabletReplyViewHolder.this.imageDots[position]
											.setImageResource(R.drawable.ic_image_nav_dot_sel);
								}

								@Override
								public final void onNothingSelected(AdapterView<?> parent) {}
							});
							if (imageFileUrls.size() > 1) {
								// In the single-reply screen, pressing on the gallery (action 0,
								// ACTION_DOWN) disables the host ListView and lifting the finger
								// (action 1, ACTION_UP) enables it again. Returning false keeps
								// the gallery's own touch handling.
								imageGallery.setOnTouchListener(new View.OnTouchListener() {
									@Override
									public final boolean onTouch(View touchedView, MotionEvent event) {
										if (event.getAction() == 0) {
											if (!(TabletReplyViewHolder.this.context instanceof UIMessageDetailScreen)
													&& TabletReplyViewHolder.this.context instanceof UITabletScreenSingleReply) {
												((UITabletScreenSingleReply) TabletReplyViewHolder.this.context).getListView()
														.setEnabled(false);
											}
										} else if (event.getAction() == 1
												&& !(TabletReplyViewHolder.this.context instanceof UIMessageDetailScreen)
												&& TabletReplyViewHolder.this.context instanceof UITabletScreenSingleReply) {
											((UITabletScreenSingleReply) TabletReplyViewHolder.this.context).getListView()
													.setEnabled(true);
										}
										return false;
									}
								});
							}
							// A tap animates the gallery and opens UITabletImagePreview at the
							// tapped position, passing every inline URL and the version-specific
							// model list, after putting the message into messageCache under its
							// id.
							imageGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public final void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
									TabletReplyViewHolder.this.utils.animateClick(TabletReplyViewHolder.this.imageGallery,
											AppConstants.ZOOM_FROM,
											AppConstants.ZOOM_TO);
									String[] paths = new String[TabletReplyViewHolder.this.imageFileUrls.size()];
									for (int i6 = 0; i6 < TabletReplyViewHolder.this.imageFileUrls.size(); i6++) {
										paths[i6] = TibbrUtils.buildFullUrl(TabletReplyViewHolder.this.imageFileUrls.get(i6)
												+ "?disposition=inline");
									}
									Intent previewIntent = new Intent(TabletReplyViewHolder.this.context,
											UITabletImagePreview.class);
									previewIntent.putExtra("currentPosition", position);
									previewIntent.putExtra("path", paths);
									if (TabletReplyViewHolder.this.apiVersion >= Float.valueOf("4.1")) {
										previewIntent.putExtra("resourceModel", TabletReplyViewHolder.this.resourceList);
									} else {
										previewIntent.putExtra("assetModel", TabletReplyViewHolder.this.legacyAssetList);
									}
									TabletReplyViewHolder.messageCache.clear();
									TabletReplyViewHolder.messageCache.put(item.id, item);
									previewIntent.putExtra("messageId", item.id);
									previewIntent.putExtra("from", "TABLETREPLYVIEWHOLDER");
									TabletReplyViewHolder.this.context.startActivity(previewIntent);
								}
							});
						} catch (Exception e1) {}
					} else {
						// Single image: show the thumbnail from cache, or load it with auth_token
						// and client_key headers into the file cache, then load the full image
						// over it.
						singleImageView.setVisibility(View.VISIBLE);
						imageContainer.setVisibility(View.VISIBLE);
						String imageUrl = TibbrUtils.buildFullUrl(imageFileUrls.get(0) + "?disposition=inline");
						singleThumbnailUrl = TibbrUtils.buildFullUrl(thumbnailFileUrls.get(0) + "?disposition=inline");
						// show the thumbnail first, the full image replaces it once loaded
						if (imageQuery.getCachedImage(singleThumbnailUrl) != null) {
							Bitmap bitmap = imageQuery.getCachedImage(singleThumbnailUrl);
							singleImageView.setImageBitmap(bitmap);
						} else {
							BitmapAjaxCallback thumbnailCallback = new BitmapAjaxCallback();
							thumbnailCallback.header("auth_token", AppSettings.getAuthToken());
							thumbnailCallback.header("client_key", AppSettings.getClientKey());
							thumbnailCallback.url(singleThumbnailUrl);
							thumbnailCallback.memCache(false).fileCache(true);
							new AQuery(singleImageView).image(thumbnailCallback);
						}
						if (apiVersion >= Float.valueOf("4.1")) {
							// Previews of at least 200 x 200 fill the view with CENTER_CROP;
							// smaller ones get a border background and CENTER_INSIDE. 640 x 480 is
							// cropped, 150 x 400 is not. resourceList needs a first entry here; an
							// empty list throws and the outer catch finishes the Activity.
							if (resourceList.get(0).previewWidth >= 200 && resourceList.get(0).previewHeight >= 200) {
								singleImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
								// If the full image fails, shown by a non-blank error in the
								// status, the view falls back to the thumbnail, from cache or
								// loaded again. The same callback appears in each of the four size
								// and version branches.
								BitmapAjaxCallback imageCallback = new BitmapAjaxCallback() {
									@Override
									protected final void callback(String loadedUrl, ImageView imageView, Bitmap loadedBitmap, AjaxStatus status) {
										super.callback(loadedUrl, imageView, loadedBitmap, status);
										if (status.getError() != null && status.getError().toString().trim().length() > 0) {
											if (imageQuery.getCachedImage(TabletReplyViewHolder.this.singleThumbnailUrl) != null) {
												Bitmap thumbnail = imageQuery.getCachedImage(TabletReplyViewHolder.this.singleThumbnailUrl);
												TabletReplyViewHolder.this.singleImageView.setImageBitmap(thumbnail);
											} else {
												BitmapAjaxCallback fallbackCallback = new BitmapAjaxCallback();
												fallbackCallback.header("auth_token", AppSettings.getAuthToken());
												fallbackCallback.header("client_key", AppSettings.getClientKey());
												fallbackCallback.url(TabletReplyViewHolder.this.singleThumbnailUrl);
												fallbackCallback.memCache(false).fileCache(true);
												new AQuery(TabletReplyViewHolder.this.singleImageView).image(fallbackCallback);
											}
										}
									}
								};
								if (imageQuery.getCachedImage(imageUrl) != null) {
									Bitmap bitmap = imageQuery.getCachedImage(imageUrl);
									singleImageView.setImageBitmap(bitmap);
								} else {
									imageCallback.header("auth_token", AppSettings.getAuthToken()).header("client_key", AppSettings.getClientKey());
									imageCallback.url(imageUrl);
									// Full images are requested at half the screen width and use
									// the file cache only.
									imageCallback.memCache(false).fileCache(true).targetWidth(TibbrUtils.getScreenWidth(context) / 2);
									new AQuery(singleImageView).image(imageCallback);
								}
							} else {
								singleImageView.setBackground(context.getResources()
										.getDrawable(R.drawable.background_border_image));
								singleImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
								BitmapAjaxCallback imageCallback = new BitmapAjaxCallback() {
									@Override
									protected final void callback(String loadedUrl, ImageView imageView, Bitmap loadedBitmap, AjaxStatus status) {
										super.callback(loadedUrl, imageView, loadedBitmap, status);
										if (status.getError() != null && status.getError().toString().trim().length() > 0) {
											if (imageQuery.getCachedImage(TabletReplyViewHolder.this.singleThumbnailUrl) != null) {
												Bitmap thumbnail = imageQuery.getCachedImage(TabletReplyViewHolder.this.singleThumbnailUrl);
												TabletReplyViewHolder.this.singleImageView.setImageBitmap(thumbnail);
											} else {
												BitmapAjaxCallback fallbackCallback = new BitmapAjaxCallback();
												fallbackCallback.header("auth_token", AppSettings.getAuthToken());
												fallbackCallback.header("client_key", AppSettings.getClientKey());
												fallbackCallback.url(TabletReplyViewHolder.this.singleThumbnailUrl);
												fallbackCallback.memCache(false).fileCache(true);
												new AQuery(TabletReplyViewHolder.this.singleImageView).image(fallbackCallback);
											}
										}
									}
								};
								if (imageQuery.getCachedImage(imageUrl) != null) {
									Bitmap bitmap = imageQuery.getCachedImage(imageUrl);
									singleImageView.setImageBitmap(bitmap);
								} else {
									imageCallback.header("auth_token", AppSettings.getAuthToken()).header("client_key", AppSettings.getClientKey());
									imageCallback.url(imageUrl);
									imageCallback.memCache(false).fileCache(true).targetWidth(TibbrUtils.getScreenWidth(context) / 2);
									new AQuery(singleImageView).image(imageCallback);
								}
							}
						} else if (legacyAssetList.get(0).width >= 200 && legacyAssetList.get(0).height >= 200) {
							// Legacy servers apply the same 200 x 200 rule to the first asset's
							// width and height.
							singleImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
							BitmapAjaxCallback imageCallback = new BitmapAjaxCallback() {
								@Override
								protected final void callback(String loadedUrl, ImageView imageView, Bitmap loadedBitmap, AjaxStatus status) {
									super.callback(loadedUrl, imageView, loadedBitmap, status);
									if (status.getError() != null && status.getError().toString().trim().length() > 0) {
										if (imageQuery.getCachedImage(TabletReplyViewHolder.this.singleThumbnailUrl) != null) {
											Bitmap thumbnail = imageQuery.getCachedImage(TabletReplyViewHolder.this.singleThumbnailUrl);
											TabletReplyViewHolder.this.singleImageView.setImageBitmap(thumbnail);
										} else {
											BitmapAjaxCallback fallbackCallback = new BitmapAjaxCallback();
											fallbackCallback.header("auth_token", AppSettings.getAuthToken());
											fallbackCallback.header("client_key", AppSettings.getClientKey());
											fallbackCallback.url(TabletReplyViewHolder.this.singleThumbnailUrl);
											fallbackCallback.memCache(false).fileCache(true);
											new AQuery(TabletReplyViewHolder.this.singleImageView).image(fallbackCallback);
										}
									}
								}
							};
							if (imageQuery.getCachedImage(imageUrl) != null) {
								Bitmap bitmap = imageQuery.getCachedImage(imageUrl);
								singleImageView.setImageBitmap(bitmap);
							} else {
								imageCallback.header("auth_token", AppSettings.getAuthToken()).header("client_key", AppSettings.getClientKey());
								imageCallback.url(imageUrl);
								imageCallback.memCache(false).fileCache(true).targetWidth(TibbrUtils.getScreenWidth(context) / 2);
								new AQuery(singleImageView).image(imageCallback);
							}
						} else {
							singleImageView.setBackground(context.getResources()
									.getDrawable(R.drawable.background_border_image));
							singleImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
							BitmapAjaxCallback imageCallback = new BitmapAjaxCallback() {
								@Override
								protected final void callback(String loadedUrl, ImageView imageView, Bitmap loadedBitmap, AjaxStatus status) {
									super.callback(loadedUrl, imageView, loadedBitmap, status);
									if (status.getError() != null && status.getError().toString().trim().length() > 0) {
										if (imageQuery.getCachedImage(TabletReplyViewHolder.this.singleThumbnailUrl) != null) {
											Bitmap thumbnail = imageQuery.getCachedImage(TabletReplyViewHolder.this.singleThumbnailUrl);
											TabletReplyViewHolder.this.singleImageView.setImageBitmap(thumbnail);
										} else {
											BitmapAjaxCallback fallbackCallback = new BitmapAjaxCallback();
											fallbackCallback.header("auth_token", AppSettings.getAuthToken());
											fallbackCallback.header("client_key", AppSettings.getClientKey());
											fallbackCallback.url(TabletReplyViewHolder.this.singleThumbnailUrl);
											fallbackCallback.memCache(false).fileCache(true);
											new AQuery(TabletReplyViewHolder.this.singleImageView).image(fallbackCallback);
										}
									}
								}
							};
							if (imageQuery.getCachedImage(imageUrl) != null) {
								Bitmap bitmap = imageQuery.getCachedImage(imageUrl);
								singleImageView.setImageBitmap(bitmap);
							} else {
								imageCallback.header("auth_token", AppSettings.getAuthToken()).header("client_key", AppSettings.getClientKey());
								imageCallback.url(imageUrl);
								imageCallback.memCache(false).fileCache(true).targetWidth(TibbrUtils.getScreenWidth(context) / 2);
								new AQuery(singleImageView).image(imageCallback);
							}
						}
						// A tap opens UITabletImagePreview at position 0 with the same extras the
						// gallery sends.
						singleImageView.setOnClickListener(new View.OnClickListener() {
							@Override
							public final void onClick(View clickedView) {
								TabletReplyViewHolder.this.utils.animateClick(TabletReplyViewHolder.this.singleImageView,
										AppConstants.ZOOM_FROM, AppConstants.ZOOM_TO);
								String[] paths = new String[TabletReplyViewHolder.this.imageFileUrls.size()];
								for (int i1 = 0; i1 < TabletReplyViewHolder.this.imageFileUrls.size(); i1++) {
									paths[i1] = TibbrUtils.buildFullUrl(TabletReplyViewHolder.this.imageFileUrls.get(i1) + "?disposition=inline");
								}
								Intent intent = new Intent(TabletReplyViewHolder.this.context, UITabletImagePreview.class);
								intent.putExtra("currentPosition", 0);
								intent.putExtra("path", paths);
								if (TabletReplyViewHolder.this.apiVersion >= Float.valueOf("4.1")) {
									intent.putExtra("resourceModel", TabletReplyViewHolder.this.resourceList);
								} else {
									intent.putExtra("assetModel", TabletReplyViewHolder.this.legacyAssetList);
								}
								TabletReplyViewHolder.messageCache.clear();
								TabletReplyViewHolder.messageCache.put(TabletReplyViewHolder.this.message.id,
										TabletReplyViewHolder.this.message);
								intent.putExtra("messageId", TabletReplyViewHolder.this.message.id);
								intent.putExtra("from", "TABLETREPLYVIEWHOLDER");
								TabletReplyViewHolder.this.context.startActivity(intent);
							}
						});
					}
				} else {
					imageContainer.setVisibility(View.GONE);
					singleImageView.setVisibility(View.GONE);
				}
				// Attachment rows: on 4.1+ servers, only file resources whose guid is
				// tibbr_native_files and whose content type is set and not an image; on older
				// servers, assets with a set, non-image content type. Images are handled by the
				// gallery or single image above.
				if (apiVersion >= Float.valueOf("4.1")) {
					for (FileResource resource : item.fileResources) {
						if (resource.guid != null && resource.guid.equalsIgnoreCase("tibbr_native_files") && resource.fileContentType != null
								&& !resource.fileContentType.contains("image")) {
							addAttachmentView(context, resource);
						}
					}
				} else {
					for (Attachment attachment : assets) {
						if (attachment.contentType != null && !attachment.contentType.contains("image")) {
							addAttachmentView(context, attachment);
						}
					}
				}
				// Resource cards for message.resources go into their own horizontal container,
				// which replaces the old one.
				if (message.resources != null && message.resources.size() > 0) {
					if (resourceScrollView.getChildCount() > 0) {
						resourceScrollView.removeAllViews();
					}
					LinearLayout resourceContainer = new LinearLayout(context);
					LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(-2, -2);
					containerParams.rightMargin = 2;
					resourceContainer.setBackgroundColor(context.getResources().getColor(R.color.lighter_gray));
					resourceContainer.setPadding(TibbrUtils.dipToPixels(context.getResources(), 2), TibbrUtils.dipToPixels(context.getResources(), 2), TibbrUtils.dipToPixels(context.getResources(), 2),
							TibbrUtils.dipToPixels(context.getResources(), 2));
					resourceContainer.setLayoutParams(containerParams);
					int size = message.resources.size();
					resourceScrollView.setVisibility(View.VISIBLE);
					if (resourceContainer.getChildCount() > 0) {
						resourceContainer.removeAllViews();
					}
					for (int i1 = 0; i1 < size; i1++) {
						resourceScrollView.setVisibility(View.VISIBLE);
						TibbrUtils.getScreenWidth(context);
						View resourceView = LayoutInflater.from(context)
								.inflate(R.layout.view_tibbr_resources, null);
						RelativeLayout.LayoutParams resourceParams = new RelativeLayout.LayoutParams(TibbrUtils.getScreenWidth(context) / 2 - 50, -2);
						resourceParams.rightMargin = 2;
						resourceView.setLayoutParams(resourceParams);
						ImageView resourceImage = (ImageView) resourceView.findViewById(R.id.resourceImage);
						ImageView resourceTypeImage = (ImageView) resourceView.findViewById(R.id.resourceTypeImage);
						TextView resourceDescription = (TextView) resourceView.findViewById(R.id.resourceDescription);
						FlowLayout actionContainer = (FlowLayout) resourceView.findViewById(R.id.resourcesActionContainer);
						actionContainer.setVisibility(View.GONE);
						// Each action link becomes a button with padded text. resourceIndex and
						// actionIndex are copies for the listener to capture.
						if (message.resources.get(i1).actionLinks.size() > 0) {
							actionContainer.setVisibility(View.VISIBLE);
							if (actionContainer.getChildCount() > 0) {
								actionContainer.removeAllViews();
							}
							for (int i2 = 0; i2 < message.resources.get(i1).actionLinks.size(); i2++) {
								View buttonView = LayoutInflater.from(context)
										.inflate(R.layout.view_button, null);
								Button button = (Button) buttonView.findViewById(R.id.res);
								button.setVisibility(View.VISIBLE);
								button.setText(new StringBuilder("  ").append(message.resources.get(i1).actionLinks.get(i2).label).append("  ")
										.toString());
								int resourceIndex = i1;
								int actionIndex = i2;
								button.setOnClickListener(new View.OnClickListener() {
									@Override
									public final void onClick(View clickedView) {
										// Links with authorize set and a non-negative id open in
										// the in-app web view; the rest go to a VIEW intent on the
										// full URL.
										if (TabletReplyViewHolder.this.message.resources.get(resourceIndex).actionLinks.get(actionIndex).authorize
												&& TabletReplyViewHolder.this.message.resources.get(resourceIndex).actionLinks.get(actionIndex).id >= 0) {
											TibbrUtils.openWebView(TibbrUtils.buildFullUrl(TabletReplyViewHolder.this.message.resources.get(resourceIndex).actionLinks.get(actionIndex).url),
													TabletReplyViewHolder.this.context);
										} else {
											Intent viewIntent = new Intent("android.intent.action.VIEW");
											viewIntent.setData(Uri.parse(TibbrUtils.buildFullUrl(TabletReplyViewHolder.this.message.resources.get(resourceIndex).actionLinks
													.get(actionIndex).url)));
											TabletReplyViewHolder.this.context.startActivity(viewIntent);
										}
									}
								});
								actionContainer.addView(buttonView);
							}
						}
						// Only resources of type og:file are added to the container; cards
						// inflated for other types, buttons included, are discarded. The icon and
						// description prefer fileName, then title. With neither, the unknown icon
						// is shown and the description keeps its inflated text.
						if (message.resources.get(i1).type.equalsIgnoreCase("og:file")) {
							if (message.resources.get(i1).fileThumbnailUrl != null) {
								imageQuery.id(resourceImage).image(TibbrUtils.buildFullUrl(TibbrUtils.extractUrlField(message.resources.get(i1).fileThumbnailUrl, 3)));
							}
							if (message.resources.get(i1).fileName != null && message.resources.get(i1).fileName.trim().length() > 0) {
								setFileTypeIcon(resourceTypeImage, message.resources.get(i1).fileName, message.resources.get(i1).fileContentType);
							} else if (message.resources.get(i1).title != null && message.resources.get(i1).title.trim().length() > 0) {
								setFileTypeIcon(resourceTypeImage, message.resources.get(i1).title, message.resources.get(i1).fileContentType);
							} else {
								imageQuery.id(resourceTypeImage).image(R.drawable.ic_icon_unknown);
							}
							if (message.resources.get(i1).fileName != null && message.resources.get(i1).fileName.trim().length() > 0) {
								resourceDescription.setText(message.resources.get(i1).fileName);
							} else if (message.resources.get(i1).title != null && message.resources.get(i1).title.trim().length() > 0) {
								resourceDescription.setText(message.resources.get(i1).title);
							}
							resourceContainer.addView(resourceView);
						}
					}
					resourceScrollView.setFocusable(false);
					resourceScrollView.setFocusableInTouchMode(false);
					if (resourceContainer.getChildCount() > 0) {
						resourceScrollView.addView(resourceContainer);
					}
					// Returns false so touches keep their normal handling.
					resourceScrollView.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public final boolean onTouch(View touchedView, MotionEvent event) {
							return false;
						}
					});
				} else {
					resourceScrollView.setVisibility(View.GONE);
				}
			} catch (Exception e1) {
				// Any exception while binding is printed, reported through logExceptionReport and
				// logged, and then the hosting Activity is finished.
				e1.printStackTrace();
				utils.logExceptionReport(logTag, e1);
				Log.e(logTag, e1.toString());
				((Activity) context).finish();
			}
		}
	}

	/**
	 * Runs a text action. The like and unlike texts both call toggleLike(false), which takes the
	 * direction from message.actions, and the reply text starts a reply in whichever screen hosts
	 * the row. Null and other texts are ignored.
	 */
	@Override
	public final void onText(String action) {
		if (action != null && (action.equalsIgnoreCase(context.getResources()
				.getString(R.string.like_message_text))
				|| action.equalsIgnoreCase(context.getResources().getString(R.string.unlike_message_text)))) {
			toggleLike(false);
		} else if (action != null
				&& action.equalsIgnoreCase(context.getResources().getString(R.string.message_reply_text))) {
			if (context instanceof UIMessageDetailScreen) {
				((UIMessageDetailScreen) context).startReply(message);
			} else if (context instanceof UITabletScreenSingleReply) {
				((UITabletScreenSingleReply) context).openReplyToReply(message);
			}
		}
	}

	/**
	 * Downloads into the tibbr folder under the external storage root, with no permission check.
	 */
	public final void downloadAttachment() {
		downloadToDirectory(Environment.getExternalStorageDirectory().getPath());
	}

	// asks before overwriting an already downloaded file
	public final void downloadToDirectory(String baseDir) {
		// Asks before replacing an already downloaded file of the same name, then starts
		// FileDownloadTask with the certificate override set when SSL validation is off. If
		// fileName is null the File constructor throws, the exception is ignored, and
		// downloadedFile keeps its earlier value.
		try {
			downloadedFile = new File(baseDir + "/tibbr/", fileName);
		} catch (Exception e1) {}
		if (downloadedFile != null && downloadedFile.exists()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(context.getResources().getString(R.string.file_exists_download_text));
			builder.setPositiveButton(context.getResources().getString(R.string.ok_button),
					new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					if (AppSettings.isValidateSslCert()) {
						new FileDownloadTask().execute(Boolean.valueOf(false));
					} else {
						new FileDownloadTask().execute(Boolean.valueOf(true));
					}
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(context.getResources()
					.getString(R.string.cancel_text_capital_button),
					new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.show();
		} else if (AppSettings.isValidateSslCert()) {
			new FileDownloadTask().execute(Boolean.valueOf(false));
		} else {
			new FileDownloadTask().execute(Boolean.valueOf(true));
		}
	}

	/**
	 * Certificate failures of a like or unlike, meaning an exception message containing "No peer
	 * certificate", post the matching dialog code. Every failure then posts MSG_REQUEST_FAILED,
	 * which hides the overlay. error must be an Exception for the cast to succeed.
	 */
	@Override
	public void onRequestFailed(Object error, IURLRequest request) {
		if (error != null && request != null && request.getRequestTag() != null) {
			Exception exception = (Exception) error;
			if (exception != null && exception.getMessage() != null && exception.getMessage().contains("No peer certificate") && request.getRequestTag()
					.equals(context.getResources().getString(R.string.like_message_text))) {
				uiHandler.sendEmptyMessage(likeCertErrorCode);
			} else if (exception != null && exception.getMessage() != null && exception.getMessage().contains("No peer certificate")
					&& request.getRequestTag()
					.equals(context.getResources().getString(R.string.unlike_message_text))) {
				uiHandler.sendEmptyMessage(unlikeCertErrorCode);
			}
		}
		Message msg = new Message();
		msg.what = MSG_REQUEST_FAILED;
		uiHandler.sendMessage(msg);
	}

	/**
	 * Maps the request tag to a uiHandler code: the like, unlike and delete texts to their codes,
	 * and any other tag to MSG_SHOW_LOCATION. The request must carry a non-null tag.
	 */
	@Override
	public void onRequestFinished(IURLRequest request) {
		Message msg = new Message();
		if (request.getRequestTag().equals(context.getResources().getString(R.string.like_message_text))) {
			msg.what = MSG_LIKE_ADDED;
			uiHandler.sendMessage(msg);
		} else if (request.getRequestTag().equals(context.getResources().getString(R.string.unlike_message_text))) {
			msg.what = MSG_LIKE_REMOVED;
			uiHandler.sendMessage(msg);
		} else if (request.getRequestTag()
				.equals(context.getResources().getString(R.string.delete_message_button))) {
			msg.what = MSG_DELETE_DONE;
			uiHandler.sendMessage(msg);
		} else {
			msg.what = MSG_SHOW_LOCATION;
			uiHandler.sendMessage(msg);
		}
	}

	/**
	 * Downloads the attachment clicked last. params[0] is the Boolean certificate override;
	 * doInBackground calls downloadFile with reportError true, and onPostExecute toasts
	 * downloadMessage unless a certificate error occurred.
	 */
	private final class FileDownloadTask extends AsyncTask {

		@Override
		protected final Object doInBackground(Object[] params) {
			Boolean certificateOverride = (Boolean) params[0];
			TabletReplyViewHolder holder = TabletReplyViewHolder.this;
			// The URL is built from selfHolder.fileLink, and the file goes under the external
			// storage root.
			holder.downloadFile(certificateOverride.booleanValue(), TibbrUtils.buildFullUrl(holder.selfHolder.fileLink), Environment.getExternalStorageDirectory().getPath(), true);
			return null;
		}

		@Override
		protected final void onPostExecute(Object result) {
			if (!TabletReplyViewHolder.this.certificateError && TabletReplyViewHolder.this.downloadMessage != null
					&& TabletReplyViewHolder.this.downloadMessage.length() > 0) {
				Toast.makeText(TabletReplyViewHolder.this.context, TabletReplyViewHolder.this.downloadMessage, Toast.LENGTH_SHORT).show();
			}
		}

		/**
		 * A short 'downloading' toast on the main thread before the work starts.
		 */
		@Override
		protected final void onPreExecute() {
			Toast.makeText(TabletReplyViewHolder.this.context,
					TabletReplyViewHolder.this.context.getResources()
					.getString(R.string.downloading_text), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Fetches the attachment clicked last into a temp file and opens it. onPreExecute builds the
	 * URLs and clears both error texts; doInBackground downloads the file and launches a viewer;
	 * onPostExecute toasts any errors, hides the overlay and clears the URLs.
	 */
	private final class FilePreviewTask extends AsyncTask {

		private String openPreview(Object... params) {
			// A null fileMimeType skips all of this and returns openErrorMessage, which
			// onPreExecute has reset to null.
			if (TabletReplyViewHolder.this.selfHolder.fileMimeType != null) {
				Boolean certificateOverride = (Boolean) params[0];
				TabletReplyViewHolder holder = TabletReplyViewHolder.this;
				String path = holder.downloadTempFile(certificateOverride.booleanValue(), holder.downloadUrl);
				if (path != null) {
					Intent intent = new Intent("android.intent.action.VIEW");
					// Media types go to VideoPlayerInlineActivity. PNG files get an explicit
					// image/png type, and other files are sent with only the file URI.
					if (!holder.selfHolder.fileMimeType.contains("video") && !holder.selfHolder.fileMimeType.contains("mp4") && !holder.selfHolder.fileMimeType.contains("avi")
							&& !holder.selfHolder.fileMimeType.contains("mpg") && !holder.selfHolder.fileMimeType.contains("mov") && !holder.selfHolder.fileMimeType.contains("mp3")
							&& !holder.selfHolder.fileMimeType.contains("wav") && !holder.selfHolder.fileMimeType.contains("3gp")) {
						if (!holder.fileMimeType.contains("png") && !holder.fileMimeType.contains("PNG")) {
							intent.setData(Uri.parse("file://" + path));
						} else {
							intent.setDataAndType(Uri.parse("file://" + path), "image/png");
						}
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						try {
							holder.selfHolder.context.startActivity(intent);
						} catch (ActivityNotFoundException e1) {
							// No app for the file: the message names its extension, for example
							// ".vsd" for plan.vsd.
							holder.openErrorMessage = holder.context.getResources()
									.getString(R.string.no_application_available_to_view_text)
									+ " " + holder.selfHolder.fileName.substring(holder.selfHolder.fileName.lastIndexOf("."), holder.selfHolder.fileName.length())
									+ " "
									+ holder.context.getResources().getString(R.string.file_text);
						}
					} else {
						Intent videoIntent = new Intent(holder.context, VideoPlayerInlineActivity.class);
						videoIntent.putExtra("fileName", "file://" + path);
						videoIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						holder.selfHolder.context.startActivity(videoIntent);
					}
				}
			}
			return TabletReplyViewHolder.this.openErrorMessage;
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			return openPreview(params);
		}

		@Override
		protected final void onPostExecute(Object result) {
			String errorMessage = (String) result;
			// Error toasts are skipped after a certificate error, since the certificate dialog
			// covers that case.
			if (errorMessage != null && !TabletReplyViewHolder.this.certificateError) {
				Toast.makeText(TabletReplyViewHolder.this.selfHolder.context, errorMessage, Toast.LENGTH_SHORT).show();
			}
			if (TabletReplyViewHolder.this.downloadError != null && TabletReplyViewHolder.this.downloadError.toString().trim().length() > 0
					&& !TabletReplyViewHolder.this.certificateError) {
				Toast.makeText(TabletReplyViewHolder.this.selfHolder.context, TabletReplyViewHolder.this.downloadError, Toast.LENGTH_SHORT).show();
			}
			if (TabletReplyViewHolder.this.loadingOverlay != null) {
				TabletReplyViewHolder.this.loadingOverlay.setVisibility(View.GONE);
			}
			TabletReplyViewHolder.this.inlineDownloadUrl = "";
			TabletReplyViewHolder.this.downloadUrl = "";
		}

		@Override
		protected final void onPreExecute() {
			TabletReplyViewHolder holder = TabletReplyViewHolder.this;
			// downloadUrl, the URL actually fetched, is the full form of fileLink;
			// inlineDownloadUrl appends "disposition=inline" to it.
			holder.inlineDownloadUrl = TibbrUtils.buildFullUrl(TabletReplyViewHolder.this.selfHolder.fileLink + "disposition=inline");
			holder.downloadUrl = TibbrUtils.buildFullUrl(TabletReplyViewHolder.this.selfHolder.fileLink);
			holder.openErrorMessage = null;
			holder.downloadError = null;
			if (TabletReplyViewHolder.this.loadingOverlay != null) {
				TabletReplyViewHolder.this.loadingText.setText(TabletReplyViewHolder.this.context.getResources()
						.getString(R.string.please_wait_text));
				TabletReplyViewHolder.this.loadingOverlay.bringToFront();
				TabletReplyViewHolder.this.loadingOverlay.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Link span drawn without underline, in the mention colour when useMentionColor is true and in
	 * black text otherwise. As an inner class it reads the holder's context for the colours.
	 */
	public class URLSpanNoUnderline extends URLSpan {
		private boolean useMentionColor;

		public URLSpanNoUnderline(String url, boolean useMentionColor) {
			super(url);
			this.useMentionColor = useMentionColor;
		}

		@Override
		public void updateDrawState(TextPaint paint) {
			super.updateDrawState(paint);
			paint.setUnderlineText(false);
			if (useMentionColor) {
				paint.setColor(TabletReplyViewHolder.this.context.getResources()
						.getColor(R.color.mentionColor));
			} else {
				paint.setColor(TabletReplyViewHolder.this.context.getResources()
						.getColor(R.color.black_text));
			}
		}
	}
}
