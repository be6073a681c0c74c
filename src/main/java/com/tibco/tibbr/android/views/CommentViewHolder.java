/*
 * Binds one reply or comment of a message to its row views and carries out that row's actions:
 * like, unlike, delete, opening a location, and opening or saving attachments. Network actions go
 * out through RequestTask3 with this holder as delegate. onRequestFinished and onRequestFailed
 * turn the request tag into a message code, and uiHandler applies the result to the views, the
 * Message2 model and the hosting screen. An attachment click stores assetUrl, fileType and
 * fileName in fields that OpenFileTask and DownloadFileTask read later, and those tasks fetch the
 * file with downloadTempFile or downloadFile. When a failure's text contains "No peer
 * certificate", a dialog offers to repeat the action or log out.
 */
package com.tibco.tibbr.android.views;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.ExifInterface;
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
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters.MessageDetailAdapter;
import com.tibco.tibbr.android.controllers.AudioPlayerActivity;
import com.tibco.tibbr.android.controllers.UIImagePreview;
import com.tibco.tibbr.android.controllers.UIQueryMessageDetailScreen;
import com.tibco.tibbr.android.controllers.UIReplyScreen;
import com.tibco.tibbr.android.controllers.UIScreenSingleReply;
import com.tibco.tibbr.android.controllers.UIShowCustomList;
import com.tibco.tibbr.android.controllers.UIShowPeopleList;
import com.tibco.tibbr.android.controllers.UIUserWallScreenPager;
import com.tibco.tibbr.android.controllers.helpers.ImageGalleryAdapter;
import com.tibco.tibbr.android.controllers.helpers.VideoPlayerInlineActivity;
import com.tibco.tibbr.android.controllers.helpers.showDownlodedFile;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.model.Attachment;
import com.tibco.tibbr.android.model.FileResource;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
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
 * Implements IRequestDelegate so RequestTask3 reports like, unlike and delete results back here.
 * The sdkVersion computed in the constructor chooses between the FileResource and Attachment
 * models and between the two likes summaries.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CommentViewHolder implements IRequestDelegate {
	/**
	 * Static, so every holder in the process shares this one map instead of each row having its
	 * own.
	 */
	public static HashMap imageCache = new HashMap();
	public TextView timestampText;
	public RelativeLayout headerLayout;
	public ImageView avatarView;
	public TextView likeCountText;
	public ImageView unlikeButton;
	public ImageView likeButton;
	public Gallery galleryView;
	public ViewGroup contentContainer;
	public LinearLayout actionsLayout;
	public TextView nameText, countText, countLabel;
	public String location;
	public LinearLayout attachmentContainer;
	public ArrayList<String> mentionNames, pendingNames, tags;
	public String[] imageUrls;
	public ImageGalleryAdapter helper;
	public int replyIndex;
	public ImageView[] imageViews;
	public View rootView;
	public RelativeLayout progressLayout;
	public TextView replyCount;
	public LinearLayout bodyLayout, footerLayout;
	/**
	 * Address copied from locationInfo when a location message arrives; it becomes the map search
	 * query.
	 */
	private String locationQuery;
	/**
	 * Reverse-geocoding result whose address and latitude the location branch of uiHandler reads.
	 * If it is still null when that message arrives, the NullPointerException is caught there and
	 * only printed.
	 */
	ReverseGeocodeTask locationInfo;
	long timestamp;
	/**
	 * Chooses what downloadReceiver does: false opens targetFile directly, true posts a
	 * notification and a media scan instead.
	 */
	private boolean openInApp;
	private File downloadFile;
	/**
	 * Toast text left by downloadFile for DownloadFileTask.onPostExecute: the success text, the
	 * server's error, the generic failure text or the no-viewer text.
	 */
	private String statusMessage;
	/**
	 * Request, entity and stream of the current download. They are instance fields shared by
	 * downloadTempFile and downloadFile, and each method's finally block closes whatever they hold
	 * at that point.
	 */
	private HttpGet httpGet;
	private HttpEntity httpEntity;
	private InputStream responseStream;
	private TextView fileSizeText;
	/**
	 * Destination under external storage /tibbr/ set by the download button; downloadReceiver
	 * opens or scans this file.
	 */
	private File targetFile;
	/**
	 * Value of the "error" key from a non-200 response in downloadTempFile. OpenFileTask clears it
	 * before each run and toasts it afterwards.
	 */
	private String serverError;
	/**
	 * Set when a download failed with a "No peer certificate" error. Both tasks then skip their
	 * toasts because the certificate dialog is shown instead.
	 */
	private boolean certError;
	public RelativeLayout likesLayout, commentsLayout, repliesLayout;
	public RequestTask3 requestTask;
	public MessageDetailAdapter adapter;
	public ArrayList<String> idList;
	public TextView likesLabel;
	public LinkEnabledTextView firstLikerText, moreText, secondLikerText;
	public TextView andText, commaText;
	/**
	 * Users named in the likes summary. Both summary methods read this field, while uiHandler
	 * edits message.likers.
	 */
	public ArrayList<User> likers;
	public RelativeLayout actionsContainer;
	public ActionMode.Callback actionCallback;
	public ProgressDialog progressDialog;
	public HorizontalScrollView scrollView;
	public int scrollPosition;
	public String mediaPath;
	public ImageView menuIcon;
	public LinkEnabledTextView contentText;
	public TextView userNameText;
	public TextView arrowText;
	/**
	 * Id sent to UIShowPeopleList when the "more" link of the modern summary is tapped.
	 */
	public int messageId;
	/**
	 * Model whose id, likers, actions and likesCount drive every request and every handler branch,
	 * so it must be set before any of them run.
	 */
	public Message2 message;
	public TextView descriptionText;
	public ImageView arrowIcon;
	public TextView dateText;
	public TextView titleText;
	public ImageView fileIcon;
	public TextView fileNameText;
	public String lastAction;
	/**
	 * Set by the attachment click listeners from the tapped asset. They are read later by both
	 * tasks, both download methods and downloadReceiver, so the most recent click decides what
	 * gets fetched and how it is opened.
	 */
	String fileName;
	String fileType;
	String assetUrl;
	public ImageView attachIcon;
	/**
	 * Coordinates used when no matching address is known; latitude is also compared with the
	 * geocoder's latitude.
	 */
	public double latitude, longitude;
	public String messageText;
	public RelativeLayout overlayLayout;
	public final String className = CommentViewHolder.class.getSimpleName();
	/**
	 * Handler message codes. uiHandler dispatches on msg.what, so each code declared here and
	 * below must stay distinct.
	 */
	final int locationCode = 1, errorCode = 2, likeCode = 3, unlikeCode = 4;
	private int deleteCode = 5;
	public AppSettings appUtils = AppSettings.getInstance();
	public ArrayList<Attachment> attachments = new ArrayList<Attachment>();
	public ArrayList<FileResource> resources = new ArrayList<FileResource>();
	public DownloadManager downloadManager = null;
	/**
	 * An action name whose presence in message.actions means the current user already likes the
	 * message, which turns a like request into an unlike.
	 */
	public String unlikeTag = "unlike";
	/**
	 * Message code for a certificate failure inside downloadFile; the dialog it opens retries with
	 * DownloadFileTask.
	 */
	private int downloadErrorCode = 99899555;
	/**
	 * Maps each id taken from idCounter to the FileResource or Attachment of one attachment row,
	 * so each row's click listener finds its own asset.
	 */
	HashMap<Integer, Object> itemMap = new HashMap<Integer, Object>();
	/**
	 * Certificate-failure codes for like, unlike and delete. showCertificateDialog gets them back
	 * and picks which request to repeat.
	 */
	private int likeCertCode = 101, unlikeCertCode = 102, deleteCertCode = 103;
	public Handler uiHandler;
	public BroadcastReceiver downloadReceiver;
	/**
	 * Built from assetUrl in OpenFileTask.onPreExecute and reset in its onPostExecute.
	 */
	private String inlineUrl = "";
	String downloadUrl = "";
	/**
	 * No-viewer text left by openDownloadedFile and returned as the result of OpenFileTask.
	 */
	String errorMessage = null;
	/**
	 * Message code for a certificate failure inside downloadTempFile; the dialog it opens retries
	 * with OpenFileTask.
	 */
	private int downloadCertCode = 987878;
	public Context context;
	/**
	 * Refers to this same holder, for use inside the anonymous listeners and tasks.
	 */
	CommentViewHolder self;
	public TibbrUtils urlUtils;
	/**
	 * Overlay shown while a request or file open runs. It stays null unless the context is one of
	 * the four screens matched in the constructor, so every use checks it first.
	 */
	public RelativeLayout loadingLayout;

	// Atomic integer used to generate a unique id for every asset
	// associated with the message.
	AtomicInteger idCounter;

	/**
	 * The API version string cut to its first three characters and parsed into sdkVersion.
	 * sdkVersion is compared with 4.1 to choose the asset model and the likes summary.
	 */
	private String versionString;
	public float sdkVersion;

	/**
	 * Resolves the loading overlay from the hosting screen, derives sdkVersion, and creates
	 * uiHandler and downloadReceiver. The context is later cast to Activity for permission
	 * requests and used to start activities.
	 */
	public CommentViewHolder(Context context) {

		this.context = context;
		self = this;
		urlUtils = new TibbrUtils(context);

		// Each screen keeps its loading container in a different place; the query screen keeps it
		// in its questionFragment.
		if (context instanceof UIReplyScreen) {

			this.loadingLayout = ((UIReplyScreen) context).loadingContainer;

		} else if (context instanceof UIQueryMessageDetailScreen) {

			this.loadingLayout = ((UIQueryMessageDetailScreen) context).questionFragment.loadingContainer;

		} else if (context instanceof UIScreenSingleReply) {

			this.loadingLayout = ((UIScreenSingleReply) context).loadingContainer;

		} else if (context instanceof UIImagePreview) {

			this.loadingLayout = ((UIImagePreview) context).loadingContainer;
		}

		idCounter = new AtomicInteger();

		versionString = AppSettings.getApiVersion();

		// Only the first three characters are kept. For example "4.12" becomes "4.1" and parses to
		// 4.1, a short value such as "4" parses as 4.0, and "3.9" stays below the 4.1 threshold.
		if (versionString.length() > 3) {

			versionString = versionString.substring(0, 3);
		}

		// Float.valueOf throws NumberFormatException for a non-numeric version, which makes the
		// constructor fail.
		sdkVersion = Float.valueOf(versionString);

		// The no-argument Handler is bound to the looper of the thread that builds the holder.
		// Request callbacks and download methods post their outcomes here, so the view and model
		// changes run on that thread.
		uiHandler = new Handler() {
			@Override
			public final void handleMessage(Message msg) {

				// Hidden for every message code, including the certificate codes that go on to
				// open a dialog.
				if (loadingLayout != null) {

					loadingLayout.setVisibility(View.GONE);
				}

				// The buttons were disabled when the request was sent. Re-enabling them on error
				// as well as on success keeps them usable after a failure.
				if (msg.what == errorCode || msg.what == likeCode || msg.what == unlikeCode) {
					likeButton.setEnabled(true);
					unlikeButton.setEnabled(true);
				}

				// Snapshot of the signed-in user taken from AppSettings; it is appended to
				// message.likers when a like succeeds.
				User loggedInUser = new User();

				loggedInUser.id = AppSettings.getLoggedInUserId();
				loggedInUser.firstName = AppSettings.getUserFirstName();
				loggedInUser.lastName = AppSettings.getUserLastName();
				loggedInUser.login = AppSettings.getUserName();

				// Location result: opens a geo URI in whatever map app handles ACTION_VIEW.
				if (msg.what == locationCode) {

					try {
						locationQuery = locationInfo.address;

						// If latitude matches, search for the address,
						// otherwise show only coordinates

						if (locationQuery != null
								&& locationInfo.latitude == latitude) {

							// geo:0,0 with a q parameter asks the map app to search for the
							// encoded address at zoom 14 instead of centring on coordinates.
							String path1 = "geo:" + 0 + "," + 0 + "?q="
									+ Uri.encode(locationQuery) + "&z=14";

							Intent geoIntent = new Intent(Intent.ACTION_VIEW,
									Uri.parse(path1));
							context.startActivity(geoIntent);
						} else {

							// For example, latitude 12.5 and longitude 7.25 give "geo:12.5,7.25".
							String path2 = "geo:" + latitude + "," + longitude;
							Intent geoIntent2 = new Intent(Intent.ACTION_VIEW,
									Uri.parse(path2));
							context.startActivity(geoIntent2);
						}
					} catch (Exception e) {
						// Any failure here, such as a null locationInfo or no app for the geo URI,
						// is only printed.
						e.printStackTrace();
					}

				} else if (msg.what == errorCode) {

				} else if (msg.what == likeCode) {

					HashMap likeReturnMap = new HashMap();
					likeReturnMap.put("parent_id", String.valueOf(message.parentId));

					AppSettings.getInstance();
					int currentMessageId = messageId;
					// Like succeeded: the buttons swap, the user is added to the model, and "like"
					// is replaced by "unlike" in its actions, so the next tap sends an unlike.
					likeButton.setVisibility(View.GONE);
					unlikeButton.setVisibility(View.VISIBLE);
					message.likers.add(loggedInUser);
					message.actions.remove("like");
					message.actions.add("unlike");
					likeCountText.setVisibility(View.VISIBLE);
					likesLabel.setVisibility(View.VISIBLE);
					// Example: likesCount 4 becomes 5. From 4.1 up the count text comes from
					// likesCount; below that it comes from the size of message.likers.
					message.likesCount = message.likesCount + 1;
					if (sdkVersion >= Float.valueOf("4.1")) {

						updateLikesSummaryModern();
						if (message.likesCount > 0) {
							likeCountText.setText("" + message.likesCount);
						}
					} else {

						updateLikesSummary();
						if (message.likers.size() > 0) {
							likeCountText.setText("" + message.likers.size());
						}
					}

				} else if (msg.what == unlikeCode) {

					HashMap unlikeReturnMap = new HashMap();
					unlikeReturnMap.put("parent_id", String.valueOf(message.parentId));

					AppSettings.getInstance();
					int currentMessageId = messageId;
					// Unlike succeeded: the like button is restored and entries with the signed-in
					// user's id are removed from message.likers.
					likeButton.setVisibility(View.VISIBLE);
					unlikeButton.setVisibility(View.GONE);
					for (int u = 0; u < message.likers.size(); u++) {

						if (message.likers.get(u).id == AppSettings.getLoggedInUserId()) {
							message.likers.remove(u);
						}
					}

					message.actions.remove("unlike");

					message.actions.add("like");
					// Example: likesCount 1 becomes 0, so the count and label are hidden; 3
					// becomes 2 and the count shows "2".
					message.likesCount = message.likesCount - 1;
					if (sdkVersion >= Float.valueOf("4.1")) {

						updateLikesSummaryModern();
						if (message.likesCount == 0) {
							likeCountText.setVisibility(View.GONE);
							likesLabel.setVisibility(View.GONE);
						} else {

							likesLabel.setVisibility(View.VISIBLE);
							likeCountText.setVisibility(View.VISIBLE);
							if (message.likesCount > 0) {
								likeCountText.setText("" + message.likesCount);
							}
						}
					} else {

						updateLikesSummary();
						if (message.likers.size() == 0) {
							likeCountText.setVisibility(View.GONE);
							likesLabel.setVisibility(View.GONE);
						} else {

							likesLabel.setVisibility(View.VISIBLE);
							likeCountText.setVisibility(View.VISIBLE);
							if (message.likers.size() > 0) {
								likeCountText.setText("" + message.likers.size());
							}
						}
					}

				} else if (msg.what == deleteCode) {

					// Delete succeeded. The hosting screen decides which lists and counters
					// change.
					if (context instanceof UIReplyScreen) {

						HashMap deleteReturnMap = new HashMap();
						deleteReturnMap.put("parent_id", String.valueOf(message.parentId));

						AppSettings.getInstance();
						int currentMessageId = messageId;
						((UIReplyScreen) context).replyCount = ((UIReplyScreen) context).replyCount - 1;
						// The row is removed from the adapter and from the parent's replies. The
						// screen's replyCount and the parent message's repliesCount each drop by
						// one.
						adapter.remove(message);
						adapter.selectedPosition = adapter.selectedPosition;
						adapter.notifyDataSetChanged();

						if (((UIReplyScreen) context).message.replies
								.contains(message)) {
							((UIReplyScreen) context).message.replies
									.remove(message);
						}

						adapter.remove(message);
						adapter.items.remove(message);
						adapter.addItems(adapter.items);
						adapter.selectedPosition = adapter.selectedPosition;
						adapter.notifyDataSetChanged();

						((UIReplyScreen) context).message.repliesCount = ((UIReplyScreen) context).message.repliesCount - 1;

						int j = 0;
						while (j < ((UIReplyScreen) context).message.replies
								.size()) {

							j++;
						}

						// With two or fewer replies left the screen expands to show all of them;
						// for example, deleting one of three leaves 2 and calls showAllReplies.
						if (((UIReplyScreen) context).message.repliesCount <= 2) {

							((UIReplyScreen) context).showAllReplies();

						}

						// Broadcasts the new reply count under this action so that listeners for
						// it can update their counters.
						Intent replyBroadcast = new Intent();
						replyBroadcast.putExtra("replycount", ((UIReplyScreen) context).message.repliesCount);
						replyBroadcast.setAction("com.tibco.tibbr.android.controllers.natives.4.notifyReplyCount");
						context.sendBroadcast(replyBroadcast);

					} else if (context instanceof UIQueryMessageDetailScreen) {

						// Same sequence as on the reply screen, except that the counters and
						// replies live in questionFragment.
						HashMap deleteReturnMap = new HashMap();
						deleteReturnMap.put("parent_id", String.valueOf(message.parentId));

						AppSettings.getInstance();
						int currentMessageId = messageId;
						((UIQueryMessageDetailScreen) context).questionFragment.replyCount = ((UIQueryMessageDetailScreen) context).questionFragment.replyCount - 1;
						adapter.remove(message);
						adapter.selectedPosition = adapter.selectedPosition;
						adapter.notifyDataSetChanged();

						if (((UIQueryMessageDetailScreen) context).questionFragment.message.replies
								.contains(message)) {
							((UIQueryMessageDetailScreen) context).questionFragment.message.replies
									.remove(message);
						}

						adapter.remove(message);
						adapter.items.remove(message);
						adapter.addItems(adapter.items);
						adapter.selectedPosition = adapter.selectedPosition;
						adapter.notifyDataSetChanged();

						((UIQueryMessageDetailScreen) context).questionFragment.message.repliesCount = ((UIQueryMessageDetailScreen) context).questionFragment.message.repliesCount - 1;

						int j = 0;
						while (j < ((UIQueryMessageDetailScreen) context).questionFragment.message.replies
								.size()) {

							j++;
						}

						if (((UIQueryMessageDetailScreen) context).questionFragment.message.repliesCount <= 2) {

							((UIQueryMessageDetailScreen) context).questionFragment.showAllReplies();

						}

						Intent replyBroadcast = new Intent();
						replyBroadcast.putExtra("replycount", ((UIQueryMessageDetailScreen) context).questionFragment.message.repliesCount);
						replyBroadcast.setAction("com.tibco.tibbr.android.controllers.natives.4.notifyReplyCount");
						context.sendBroadcast(replyBroadcast);

					} else if (context instanceof UIImagePreview) {

						// The image preview only drops the row and sends three refresh broadcasts.
						// In any other context, such as UIScreenSingleReply, a delete only hides
						// the loading overlay.
						adapter.remove(message);
						adapter.notifyDataSetChanged();

						Intent intent = new Intent("refreshmywall");
						context.sendBroadcast(intent);

						Intent i = new Intent("com.tibco.tibbr.android.controllers.UIReplyScreen.REFRESHREPLY");
						context.sendBroadcast(i);

						Intent refresh = new Intent("com.tibco.tibbr.android.controllers.natives.four.MyWallFragment");
						context.sendBroadcast(refresh);
					}

				} else if (msg.what == likeCertCode) {

					// Certificate codes open a dialog that can repeat the failed request.
					showCertificateDialog(likeCertCode);

				} else if (msg.what == unlikeCertCode) {

					showCertificateDialog(unlikeCertCode);

				} else if (msg.what == deleteCertCode) {

					showCertificateDialog(deleteCertCode);

				} else if (msg.what == downloadCertCode) {

					showCertificateDialog(downloadCertCode);
				} else if (msg.what == downloadErrorCode) {

					showCertificateDialog(downloadErrorCode);
				}

			}

		};

		// Handles a broadcast for targetFile. With openInApp false it opens the file directly;
		// otherwise it posts a notification and requests a media scan.
		downloadReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				if (!openInApp) {

					if (progressDialog != null) {
						progressDialog.dismiss();
					}

					// The view intent uses fileType as its MIME type. An
					// ActivityNotFoundException, raised when no app handles the intent, is
					// swallowed.
					Intent launchUrl = new Intent(Intent.ACTION_VIEW);
					launchUrl.setDataAndType(
							Uri.parse("file://" + targetFile), self.fileType);
					launchUrl.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					try {

						self.context.startActivity(launchUrl);

					} catch (ActivityNotFoundException notFound) {

					}

				} else {

					// The notification's PendingIntent opens showDownlodedFile with the file type
					// and the file's path under external storage /tibbr/.
					Intent intent1 = new Intent(CommentViewHolder.this.context, showDownlodedFile.class);
					intent1.putExtra("filetype", fileType);
					intent1.putExtra("filepath", Environment
							.getExternalStorageDirectory().getPath() + "/tibbr/" + fileName);
					PendingIntent pendingIntent = PendingIntent.getActivity(CommentViewHolder.this.context, 0, intent1,
							0);

					NotificationManager managerCompat = (NotificationManager) CommentViewHolder.this.context
							.getSystemService(Context.NOTIFICATION_SERVICE);

					// Posts with the fixed id 2, so a later download notification replaces an
					// earlier one.
					managerCompat.notify(2, NotificationHelper.buildDownloadNotification(CommentViewHolder.this.context,
							fileName, pendingIntent));

					// The media scan broadcast lets apps that read the media store see the file.
					Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					Uri contentUri = Uri.fromFile(targetFile);
					mediaScanIntent.setData(contentUri);
					self.context.sendBroadcast(mediaScanIntent);

				}
			}

		};
	}

	/**
	 * Chooses a file-type icon by searching the lower-cased title for extensions in a fixed order;
	 * the first match wins. For example "Budget.XLSX" becomes "budget.xlsx" and matches ".xls".
	 * The content type is checked only for video, and only after every earlier extension check has
	 * failed, so "clip.png" with a video type still gets the png icon. A null title gives the
	 * unknown icon, and a null contentType just skips the video test.
	 */
	public static void setFileIcon(ImageView imageView, String attachemntTitle, String contentType) {

		if (attachemntTitle != null) {

			// contains() tests substrings, so ".ppt" also matches ".pptx" and ".doc" also matches
			// ".docx".
			if (attachemntTitle.toLowerCase().contains(".pptx")
					|| attachemntTitle.toLowerCase().contains(".ppt")) {

				imageView.setImageResource(R.drawable.ic_plain_ppt_file);
			} else if (attachemntTitle.toLowerCase().contains(".doc")) {

				imageView.setImageResource(R.drawable.ic_plain_doc_file);
			} else if (attachemntTitle.toLowerCase().contains(".txt")) {

				imageView.setImageResource(R.drawable.ic_plain_txt_file);
			} else if (attachemntTitle.toLowerCase().contains(".pdf")) {

				imageView.setImageResource(R.drawable.ic_plain_pdf_file);
			} else if (attachemntTitle.toLowerCase().contains(".xls")
					|| attachemntTitle.toLowerCase().contains(".xlsx")) {

				imageView.setImageResource(R.drawable.ic_plain_xls_file);
			} else if (attachemntTitle.toLowerCase().contains(".mp3")) {

				imageView.setImageResource(R.drawable.ic_plain_audio_file);
			} else if (attachemntTitle.toLowerCase().contains(".bmp")) {

				imageView.setImageResource(R.drawable.ic_plain_bmp_file);
			} else if (attachemntTitle.toLowerCase().contains(".dtb")) {

				imageView.setImageResource(R.drawable.ic_plain_dtb_file);
			} else if (attachemntTitle.toLowerCase().contains(".dxp")) {

				imageView.setImageResource(R.drawable.ic_plain_dxp_file);
			} else if (attachemntTitle.toLowerCase().contains(".gif")) {

				imageView.setImageResource(R.drawable.ic_plain_gif_file);
			} else if (attachemntTitle.toLowerCase().contains(".ics")) {

				imageView.setImageResource(R.drawable.ic_plain_ics_file);
			} else if (attachemntTitle.toLowerCase().contains(".jpg")) {

				imageView.setImageResource(R.drawable.ic_plain_jpg_file);
			} else if (attachemntTitle.toLowerCase().contains(".mpp")) {

				imageView.setImageResource(R.drawable.ic_plain_mpp_file);
			} else if (attachemntTitle.toLowerCase().contains(".msg")) {

				imageView.setImageResource(R.drawable.ic_plain_msg_file);
			} else if (attachemntTitle.toLowerCase().contains(".png")) {

				imageView.setImageResource(R.drawable.ic_plain_png_file);
			} else if ((contentType != null) && (contentType.toLowerCase().contains("video"))) {

				imageView.setImageResource(R.drawable.ic_vid_file_2x);
			} else if (attachemntTitle.toLowerCase().contains(".vsd")) {

				imageView.setImageResource(R.drawable.ic_plain_vsd_file);
			} else if (attachemntTitle.toLowerCase().contains(".zip")) {

				imageView.setImageResource(R.drawable.ic_plain_zip_file);
			} else {
				imageView.setImageResource(R.drawable.ic_plain_unknown_file);
			}
		} else {
			imageView.setImageResource(R.drawable.ic_plain_unknown_file);
		}
	}

	/**
	 * Fetches fileUrl into a new temporary file under external storage tibbrTemp and returns its
	 * absolute path. It returns null on a non-200 status, on any exception, or when the response
	 * has no entity. The server's error text goes to serverError; a "No peer certificate" failure
	 * sets certError and posts downloadCertCode.
	 */
	final String downloadTempFile(boolean check, String fileUrl) {

		// Reset on each call so that a certificate error from an earlier download does not
		// suppress the next toast.
		certError = false;
		File dir;
		String tempFilePath = null;
		FileOutputStream fos = null;
		ThreadSafeClientConnManager threadConnManager = null;
		try {
			dir = new File(
					Environment.getExternalStorageDirectory().getPath(), "tibbrTemp");

			// mkdir creates only the last directory level.
			if (!dir.exists()) {

				dir.mkdir();
			}

			HttpClient client = new DefaultHttpClient();

			// Register the "http" protocol scheme, it is required
			// by the default operator to look up socket factories.
			SchemeRegistry supportedSchemes = new SchemeRegistry();
			supportedSchemes.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));

			// check chooses the https socket factory: true registers TlsSocketFactory, and false
			// registers the stock SSLSocketFactory with the browser-compatible hostname verifier.
			// Plain http on port 80 is registered either way.
			if (check) {

				supportedSchemes.register(new Scheme("https", new TlsSocketFactory(), 443));
			} else {

				X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

				SSLSocketFactory factory = SSLSocketFactory.getSocketFactory();
				factory.setHostnameVerifier(hostnameVerifier);
				supportedSchemes.register(new Scheme("https", factory, 443));
			}

			BasicHttpParams httpParameters = new BasicHttpParams();

			// One connection in total and one per route, which is enough because each call sends a
			// single GET and shuts the manager down afterwards. Expect-continue is off, and
			// requests use HTTP/1.1 with a utf8 content charset.
			httpParameters.setParameter("http.conn-manager.max-total", 1);
			httpParameters.setParameter("http.conn-manager.max-per-route",
					new ConnPerRouteBean(1));
			httpParameters.setParameter("http.protocol.expect-continue", false);
			HttpProtocolParams
					.setVersion(httpParameters, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(httpParameters, "utf8");

			CredentialsProvider credProvider = new BasicCredentialsProvider();
			credProvider.setCredentials(new AuthScope("yourServerHere.com",
					AuthScope.ANY_PORT), new UsernamePasswordCredentials(
					"YourUserNameHere", "UserPasswordHere"));
			threadConnManager = new ThreadSafeClientConnManager(
					httpParameters, supportedSchemes);

			HttpContext localContext = new BasicHttpContext();
			localContext.setAttribute(ClientContext.CREDS_PROVIDER,
					credProvider);
			// Replaces the client created earlier with one built on the configured connection
			// manager and parameters; only this client executes the request.
			client = new DefaultHttpClient(threadConnManager, httpParameters);

			httpGet = new HttpGet(fileUrl);

			try {
				// Adds the app's authentication headers. If building them fails, the error is
				// ignored and the GET is sent without them.
				httpGet.setHeaders(TibbrUtils.getAuthHeaders());
			} catch (Exception e) {

			}

			HttpResponse response = client.execute(httpGet);
			int statusCode = response.getStatusLine().getStatusCode();

			httpEntity = response.getEntity();
			if (httpEntity != null) {
				responseStream = null;
				responseStream = httpEntity.getContent();

				// A non-200 body is read as JSON. A body that is not JSON throws into the catch,
				// and the method still returns null.
				if (statusCode != 200) {

					// In case of unexpected status code, try to read the http-client's converted content (if any);
					InputStream in = responseStream;
					BufferedReader rd = new BufferedReader(
							new InputStreamReader(in));
					StringBuilder jsonString = new StringBuilder();

					String line;

					while ((line = rd.readLine()) != null) {

						jsonString.append(line);
					}

					JSONObject errorJson = new JSONObject(jsonString.toString());
					if (errorJson.isNull("error") != true) {
						// Keep the server's error message
						String errorResponse = errorJson.getString("error");
						serverError = errorResponse;
					} else {

						Log.w("ImageDownloader", "Error " + statusCode + " while retriving bitmap from " + fileUrl);

					}

					// tempFilePath is still null here, so callers see a failure.
					return tempFilePath;
				}

				// The suffix is everything from the last dot of fileName: "q3.report.pdf" gives
				// ".pdf" and "README" gives "". A suffix containing a path separator is rejected,
				// and a null fileName throws into the catch.
				String suffix = fileName.lastIndexOf(".") >= 0 ? fileName.substring(fileName.lastIndexOf("."), fileName.length()) : "";
				if (suffix.indexOf('/') >= 0 || suffix.indexOf(File.separatorChar) >= 0) {
					throw new IOException("Invalid file name: " + fileName);
				}

				// createTempFile puts a unique part between "TempFile" and the suffix. The
				// canonical-path check then deletes and rejects any result outside dir.
				File f = File.createTempFile("TempFile", suffix, dir);
				if (!isInsideDirectory(dir, f)) {
					f.delete();
					throw new IOException("Invalid file name: " + fileName);
				}
				tempFilePath = f.getAbsolutePath();

				fos = new FileOutputStream(f);

				// Copies in 1 KB chunks until read returns -1.
				byte[] buffer = new byte[1024];
				int read;

				// Read bytes to the Buffer until there is nothing more to read (-1).
				while ((read = responseStream.read(buffer)) != -1) {
					fos.write(buffer, 0, read);
				}

				fos.close();
			}
		} catch (Exception e) {

			// Every failure returns null, including the IOExceptions thrown above for bad names.
			// The GET is aborted so its connection is released.
			tempFilePath = null;
			// In case of exception - abort the http request
			if (httpGet != null) {
				httpGet.abort();
			}

			e.printStackTrace();
			// Certificate failures are recognised only by this text in the exception message. The
			// handler then shows the dialog, whose Yes button re-runs OpenFileTask with check
			// true.
			if (e.getMessage() != null && e.getMessage().contains("No peer certificate")) {

				certError = true;
				uiHandler.sendEmptyMessage(downloadCertCode);
			}

		} finally {

			// Clearing the resources
			if (responseStream != null) {

				try {
					responseStream.close();

				} catch (Exception e) {

					e.printStackTrace();

				}
			}

			try {

				// Cleanup runs on every path. A null httpEntity makes consumeContent throw, and
				// that exception is caught and printed.
				httpEntity.consumeContent();

			} catch (Exception e) {

				e.printStackTrace();

			}

			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (threadConnManager != null) {
				// Shutting down the per-call connection manager closes its connections.
				threadConnManager.shutdown();
			}
		}
		return tempFilePath;
	}

	/**
	 * Downloads fileUrl to storePath/tibbr/fileName, opens it and returns its path, or null on
	 * failure. Unlike downloadTempFile, it keeps the attachment's own name, reports every outcome
	 * through statusMessage, and posts downloadErrorCode on certificate failures. Media types go
	 * to VideoPlayerInlineActivity and other types to an ACTION_VIEW intent, and the file is then
	 * passed to the media scanner.
	 */
	final String downloadFile(boolean check, String fileUrl, String storePath, boolean showMessage) {

		certError = false;
		String downloadedFilePath = null;
		FileOutputStream fos = null;
		ThreadSafeClientConnManager threadConnManager = null;
		try {
			// The tibbr subfolder is created under storePath when it is missing.
			File dir = new File(storePath, "tibbr");

			if (!dir.exists()) {

				dir.mkdir();
			}

			HttpClient client = new DefaultHttpClient();

			// Register the "http" protocol scheme, it is required
			// by the default operator to look up socket factories.
			SchemeRegistry supportedSchemes = new SchemeRegistry();
			supportedSchemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

			if (check) {

				supportedSchemes.register(new Scheme("https", new TlsSocketFactory(), 443));
			} else {

				X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

				SSLSocketFactory factory = SSLSocketFactory.getSocketFactory();
				factory.setHostnameVerifier(hostnameVerifier);
				supportedSchemes.register(new Scheme("https", factory, 443));
			}

			BasicHttpParams httpParameters = new BasicHttpParams();

			httpParameters.setParameter("http.conn-manager.max-total", 1);
			httpParameters.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(1));
			httpParameters.setParameter("http.protocol.expect-continue", false);
			HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(httpParameters, "utf8");

			CredentialsProvider credProvider = new BasicCredentialsProvider();
			credProvider.setCredentials(new AuthScope("yourServerHere.com", AuthScope.ANY_PORT), new UsernamePasswordCredentials("YourUserNameHere", "UserPasswordHere"));
			threadConnManager = new ThreadSafeClientConnManager(httpParameters, supportedSchemes);

			HttpContext localContext = new BasicHttpContext();
			localContext.setAttribute(ClientContext.CREDS_PROVIDER, credProvider);
			client = new DefaultHttpClient(threadConnManager, httpParameters);

			httpGet = new HttpGet(fileUrl);

			try {
				httpGet.setHeaders(TibbrUtils.getAuthHeaders());
			} catch (Exception e) {

			}

			HttpResponse response = client.execute(httpGet);
			int statusCode = response.getStatusLine().getStatusCode();

			httpEntity = response.getEntity();
			if (httpEntity != null) {
				responseStream = null;
				responseStream = httpEntity.getContent();

				// Unlike downloadTempFile, a body that is not JSON is caught here and replaced by
				// the generic failure text.
				if (statusCode != 200) {

					// In case of unexpected status code, try to read the http-client's converted content (if any);
					InputStream in = responseStream;
					try {

						BufferedReader rd = new BufferedReader(
								new InputStreamReader(in));
						StringBuilder jsonString = new StringBuilder();

						String line;

						while ((line = rd.readLine()) != null) {

							jsonString.append(line);
						}

						JSONObject errorJson = new JSONObject(jsonString.toString());
						if (errorJson.isNull("error") != true) {
							// Keep the server's error message
							String errorResponse = errorJson.getString("error");

							statusMessage = errorResponse;
						} else {

							statusMessage = context.getResources().getString(R.string.file_has_not_been_downloaded_error_text);
							Log.w("ImageDownloader", "Error " + statusCode + " while retriving bitmap from " + fileUrl);

						}

					} catch (Exception e) {
						statusMessage = context.getResources().getString(R.string.file_has_not_been_downloaded_error_text);

						Log.w("ImageDownloader", "Error " + statusCode + " while retriving bitmap from " + fileUrl);
					}

					return downloadedFilePath;
				}

				// The file keeps the attachment's own name. The canonical check rejects names such
				// as "../x" that resolve outside storePath/tibbr.
				downloadFile = new File(storePath + "/tibbr", fileName);
				if (!isInsideDirectory(dir, downloadFile)) {
					throw new IOException("Invalid file name: " + fileName);
				}
				// createNewFile returns false when the file already exists; FileOutputStream then
				// truncates it, so an existing copy is overwritten.
				downloadFile.createNewFile();
				downloadedFilePath = downloadFile.getAbsolutePath();

				fos = new FileOutputStream(downloadFile);
				byte[] buffer = new byte[1024];
				int read;

				// Read bytes to the Buffer until there is nothing more to read (-1).
				while ((read = responseStream.read(buffer)) != -1) {
					fos.write(buffer, 0, read);
				}

				fos.close();
				statusMessage = context.getResources().getString(R.string.file_has_been_downloaded_sucessfully_text);

				// The type test uses substrings, so "video/mp4", "audio/mp3" or any type
				// containing "mov" or "3gp" goes to the inline player.
				if (self.fileType.contains("video") || self.fileType.contains("mp4") || self.fileType.contains("avi") || self.fileType.contains("mpg") || self.fileType.contains("mov") || self.fileType.contains("mp3") || self.fileType.contains("wav") || self.fileType.contains("3gp")) {

					Intent intent = new Intent(self.context, VideoPlayerInlineActivity.class);
					intent.putExtra("fileName", "file://" + downloadFile);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					self.context.startActivity(intent);

				} else {

					Intent launchUrl = new Intent(Intent.ACTION_VIEW);
					launchUrl.setData(Uri.parse("file://" + downloadFile));
					launchUrl.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					try {

						self.context.startActivity(launchUrl);

					} catch (ActivityNotFoundException ae) {

						// The extension is taken from the last dot, so "notes.xyz" gives ".xyz".
						// For a name with no dot, lastIndexOf returns -1, Math.max clamps it to 0,
						// and the whole name is shown.
						statusMessage = context.getResources().getString(R.string.no_application_available_to_view_text) + " " + self.fileName.substring(Math.max(self.fileName.lastIndexOf("."), 0), self.fileName.length()) + " " + context.getResources().getString(R.string.file_text);

					}
				}

				// Let the media scanner pick up the downloaded file
				Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri contentUri = Uri.fromFile(downloadFile);
				mediaScanIntent.setData(contentUri);
				context.sendBroadcast(mediaScanIntent);
			}
		} catch (Exception e) {

			// In case of exception - abort the http request and set the
			// message shown to the user
			if (httpGet != null) {
				httpGet.abort();
			}

			// With showMessage false, statusMessage keeps whatever value it held before the
			// exception.
			if (showMessage) {

				statusMessage = context.getResources().getString(R.string.file_has_not_been_downloaded_error_text);
			}

			e.printStackTrace();
			// Certificate failures post downloadErrorCode, whose dialog re-runs DownloadFileTask
			// with check true.
			if (e.getMessage() != null && e.getMessage().contains("No peer certificate")) {

				certError = true;
				uiHandler.sendEmptyMessage(downloadErrorCode);
			}

		} finally {

			// Clearing the resources
			if (responseStream != null) {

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
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (threadConnManager != null) {
				threadConnManager.shutdown();
			}
		}
		return downloadedFilePath;
	}

	/**
	 * Resolves both paths canonically, which collapses ".." segments and symlinks, and tests
	 * whether one is a prefix of the other. Throws IOException when a canonical path cannot be
	 * resolved.
	 */
	private static boolean isInsideDirectory(File base, File file) throws IOException {

		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		// The separator appended to the base keeps a sibling such as /sd/tibbrX from counting as
		// inside /sd/tibbr.
		return file.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Legacy likes line driven by the size of likers. Every part starts hidden and is then shown
	 * case by case. When the user already likes the message, the first slot reads the you_text
	 * string and the rest names the other liker or counts the others; otherwise the first slot
	 * names likers[0]. With no likers, the count and label are hidden.
	 */
	public final void updateLikesSummary() {

		firstLikerText.setVisibility(View.GONE);
		secondLikerText.setVisibility(View.GONE);
		commaText.setVisibility(View.GONE);
		moreText.setVisibility(View.GONE);
		andText.setVisibility(View.GONE);

		if (likers.size() > 0) {

			// Inside this branch the inner size test always holds, so the count is always the list
			// size; for example, 4 likers show "4".
			int cc = likers.size();
			likeCountText.setVisibility(View.VISIBLE);
			likesLabel.setVisibility(View.VISIBLE);
			if (likers.size() > 0) {

				likeCountText.setText(String.valueOf(cc));
			} else {

				likeCountText.setText("");
			}

			firstLikerText.setVisibility(View.VISIBLE);
			commaText.setVisibility(View.VISIBLE);
			moreText.setVisibility(View.VISIBLE);
			andText.setVisibility(View.VISIBLE);

			// unlikeTag in actions means the current user already likes the message.
			if (message.actions.contains(unlikeTag)) {

				firstLikerText.setText(context.getResources().getString(R.string.you_text));
				firstLikerText.setTextColor(context.getResources().getColor(
						android.R.color.darker_gray));

				commaText.setTextColor(context.getResources().getColor(
						android.R.color.darker_gray));
				andText.setTextColor(context.getResources().getColor(
						android.R.color.darker_gray));

				moreText.setTextColor(context.getResources().getColor(
						R.color.link_blue_color));

				andText.setVisibility(View.VISIBLE);

				// Example: with 5 likers including the user, the line shows you_text and then "4"
				// followed by more_small_text.
				if (likers.size() >= 3) {

					commaText.setVisibility(View.VISIBLE);

					moreText.setText((likers.size() - 1)
							+ " "
							+ context.getResources().getString(R.string.more_small_text));

				} else if (likers.size() >= 2) {

					commaText.setVisibility(View.VISIBLE);
					// With two likers, the name shown is whichever of the first two does not match
					// the user's full name, compared case-insensitively.
					if (!AppSettings.getUserFullName().equalsIgnoreCase(likers.get(0).fullName)) {
						moreText.setText(likers.get(0).fullName);
					} else {
						moreText.setText(likers.get(1).fullName);
					}

				} else if (likers.size() > 0) {

					// A single liker who is the user shows only you_text.
					commaText.setVisibility(View.GONE);
					moreText.setVisibility(View.GONE);
				}

			} else {

				firstLikerText.setTextColor(context.getResources().getColor(
						R.color.link_blue_color));

				moreText.setTextColor(context.getResources().getColor(
						R.color.link_blue_color));

				// Example: 3 likers who do not include the user show likers[0]'s name and then "2"
				// followed by more_small_text.
				if (likers.size() >= 3) {

					firstLikerText.setText(likers.get(0).fullName);
					commaText.setVisibility(View.VISIBLE);
					moreText.setText((likers.size() - 1)
							+ " "
							+ context.getResources().getString(R.string.more_small_text));
					andText.setVisibility(View.VISIBLE);

				} else if (likers.size() >= 2) {

					firstLikerText.setText(likers.get(0).fullName);
					commaText.setVisibility(View.VISIBLE);
					moreText.setText(likers.get(1).fullName);
					andText.setVisibility(View.VISIBLE);

				} else if (likers.size() > 0) {

					// A single liker who is not the user shows only that name.
					firstLikerText.setText(likers.get(0).fullName);
					commaText.setVisibility(View.GONE);
					moreText.setVisibility(View.GONE);
					andText.setVisibility(View.VISIBLE);
				}
			}

			// Tapping the first name opens that liker's wall, unless the text reads "you" in any
			// case.
			firstLikerText.setOnClickListener(new View.OnClickListener() {

				@Override
				public final void onClick(View v) {

					if (firstLikerText.getVisibility() == View.VISIBLE) {

						if (!(firstLikerText.getText().toString()
								.equalsIgnoreCase("you"))) {

							// Open the wall of the tapped user

							int my_userId = likers.get(0).id;
							String my_user_login = likers.get(0).login;
							String my_user_first_name = likers.get(0).firstName;
							String my_user_last_name = likers.get(0).lastName;

							User userModel = new User();

							userModel.id = my_userId;
							userModel.login = my_user_login;
							userModel.firstName = my_user_first_name;
							userModel.lastName = my_user_last_name;

							Intent intent = new Intent(context,
									UIUserWallScreenPager.class);
							intent.putExtra("userModel", userModel);
							context.startActivity(intent);
						}
					}
				}
			});

			// With three or more likers, the tap opens UIShowCustomList with a copy of the whole
			// likers list. With two, it opens the wall of whichever liker does not match the
			// user's full name, judged by likers[0] alone.
			moreText.setOnClickListener(new View.OnClickListener() {

				private ArrayList<User> selectedLikers;

				@Override
				public final void onClick(View v) {

					if (moreText.getVisibility() == View.VISIBLE) {

						if (likers.size() >= 3) {

							this.selectedLikers = new ArrayList<User>();

							for (int j = 0; likers.size() > j; j++) {

								this.selectedLikers.add(likers.get(j));
							}

							Intent intent = new Intent(context,
									UIShowCustomList.class);
							intent.putExtra("likelist", this.selectedLikers);
							context.startActivity(intent);
						} else if (likers.size() == 2) {

							int my_userId;

							if (AppSettings.getUserFullName().equalsIgnoreCase(
									likers.get(0).fullName)) {

								my_userId = likers.get(1).id;

								String my_user_login = likers.get(1).login;
								String my_user_first_name = likers.get(1).firstName;
								String my_user_last_name = likers.get(1).lastName;

								User userModel = new User();

								userModel.id = my_userId;
								userModel.login = my_user_login;
								userModel.firstName = my_user_first_name;
								userModel.lastName = my_user_last_name;

								Intent intent = new Intent(context,
										UIUserWallScreenPager.class);
								intent.putExtra("userModel", userModel);
								context.startActivity(intent);

							} else {

								my_userId = likers.get(0).id;

								String my_user_login = likers.get(0).login;
								String my_user_first_name = likers.get(0).firstName;
								String my_user_last_name = likers.get(0).lastName;

								User userModel = new User();

								userModel.id = my_userId;
								userModel.login = my_user_login;
								userModel.firstName = my_user_first_name;
								userModel.lastName = my_user_last_name;

								Intent intent = new Intent(context,
										UIUserWallScreenPager.class);
								intent.putExtra("userModel", userModel);
								context.startActivity(intent);

							}
						}
					}
				}
			});
		} else {

			likeCountText.setVisibility(View.GONE);
			likesLabel.setVisibility(View.GONE);
		}
	}

	/**
	 * Asks whether to continue after a server certificate error; code names the failed action. Yes
	 * repeats that action, with useCache true for like, unlike and delete and with check true for
	 * the two download tasks. No logs the user out. The dialog cannot be cancelled, so one of the
	 * two buttons must be chosen.
	 */
	public final void showCertificateDialog(final int code) {

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setCancelable(false);
		dialogBuilder.setTitle(context.getString(R.string.server_certificate_error_dialog_title));
		dialogBuilder.setMessage(context.getString(R.string.server_certificate_error_dialog_message));
		dialogBuilder.setPositiveButton(context.getString(R.string.yes_button), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Like and unlike share the same retry, and the direction is re-read from
				// message.actions. The repeated request therefore follows the current like state
				// rather than the code.
				if (code == likeCertCode) {

					if (loadingLayout != null) {

						loadingLayout
								.bringToFront();
						loadingLayout
								.setVisibility(View.VISIBLE);
					}

					if (message.actions.contains(unlikeTag)) {

						// The message is already liked by the user
						requestTask = new RequestTask3(context);
						requestTask.useCache = true;

						unlikeButton.setEnabled(false);

						requestTask.delegate = self;

						requestTask
								.execute(TibbrUtils
										.buildFullUrl(ApiUrls
												.buildUnlikeMessageUrl(message.id)),
										"DELETE",
										context.getResources()
												.getString(R.string.unlike_message_text));
					} else {

						requestTask = new RequestTask3(context);
						likeButton.setEnabled(false);
						requestTask.useCache = true;
						requestTask.delegate = self;

						requestTask
								.execute(TibbrUtils.buildFullUrl(ApiUrls
										.buildLikeMessageUrl(message.id)),
										"PUT",
										context.getResources()
												.getString(R.string.like_message_text));
					}
				} else if (code == unlikeCertCode) {

					if (loadingLayout != null) {

						loadingLayout
								.bringToFront();
						loadingLayout
								.setVisibility(View.VISIBLE);
					}

					if (message.actions.contains(unlikeTag)) {

						// The message is already liked by the user
						requestTask = new RequestTask3(context);
						requestTask.useCache = true;

						unlikeButton.setEnabled(false);

						requestTask.delegate = self;

						requestTask
								.execute(TibbrUtils
										.buildFullUrl(ApiUrls
												.buildUnlikeMessageUrl(message.id)),
										"DELETE",
										context.getResources()
												.getString(R.string.unlike_message_text));
					} else {

						requestTask = new RequestTask3(context);
						likeButton.setEnabled(false);
						requestTask.useCache = true;
						requestTask.delegate = self;

						requestTask
								.execute(TibbrUtils.buildFullUrl(ApiUrls
										.buildLikeMessageUrl(message.id)),
										"PUT",
										context.getResources()
												.getString(R.string.like_message_text));
					}

				} else if (code == deleteCertCode) {

					if (loadingLayout != null) {

						loadingLayout
								.bringToFront();
						loadingLayout
								.setVisibility(View.VISIBLE);
					}

					// The delete retry sends the same request as deleteComment, with the same tag,
					// so onRequestFinished maps it to deleteCode.
					requestTask = new RequestTask3(context);
					requestTask.useCache = true;
					requestTask.delegate = self;
					requestTask
							.execute(TibbrUtils.buildFullUrl(ApiUrls
									.buildDeleteMessageUrl(message.id)), "PUT",
									context.getResources()
											.getString(R.string.delete_message_button));

				} else if (code == downloadCertCode) {

					// check true makes downloadTempFile register TlsSocketFactory for https.
					new OpenFileTask().execute(true);

				} else if (code == downloadErrorCode) {

					new DownloadFileTask().execute(true);
				}

				dialog.dismiss();
			}
		});

		dialogBuilder.setNegativeButton(context.getString(R.string.no_text_button), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Declining the certificate ends the session through TibbrUtils.logout.
				TibbrUtils.logout(context);

				dialog.dismiss();
			}
		});

		dialogBuilder.show();
	}

	/**
	 * Runs downloadFile on a worker thread for the asset in assetUrl and saves it under the
	 * external storage root. A downloading toast is shown before the run, and statusMessage is
	 * toasted afterwards unless a certificate dialog took over.
	 */
	final class DownloadFileTask extends AsyncTask {
		private DownloadFileTask() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {

			// params[0] is unboxed, so it must be a non-null Boolean. The URL is built from
			// assetUrl when the task runs, so it uses the asset of the latest click.
			downloadFile(((Boolean) params[0]).booleanValue(),
					TibbrUtils.buildFullUrl(self.assetUrl),
					Environment.getExternalStorageDirectory().getPath(), true);

			return null;
		}

		@Override
		protected final void onPostExecute(Object paramObject) {

			// certError was set on the worker thread by downloadFile and is read here on the UI
			// thread after the run.
			if (!CommentViewHolder.this.certError) {
				Toast.makeText(CommentViewHolder.this.context, statusMessage, Toast.LENGTH_SHORT).show();

			}

		}

		@Override
		protected final void onPreExecute() {
			Toast.makeText(CommentViewHolder.this.context, CommentViewHolder.this.context.getResources().getString(R.string.downloading_text), Toast.LENGTH_SHORT).show();

		}

	}

	/**
	 * Inflates one attachment row, sets its name, size and icon, and adds it to
	 * attachmentContainer. asset must be a FileResource when sdkVersion is at least 4.1 and an
	 * Attachment otherwise, or the cast throws. Tapping an mp3 opens AudioPlayerActivity; tapping
	 * any other file opens a dialog whose two buttons start OpenFileTask or DownloadFileTask once
	 * the storage permission is granted.
	 */
	public final void addAttachment(final Context context, Object asset) {

		attachmentContainer.setVisibility(View.VISIBLE);

		LayoutInflater inflater = LayoutInflater.from(context);
		View item = inflater.inflate(R.layout.view_asset_file_attachment_container, null);

		final RelativeLayout fileLayout = (RelativeLayout) item.findViewById(R.id.attachmentContainer);

		// fileIcon, fileNameText and fileSizeText are fields, so after several calls they refer to
		// the last row added.
		fileIcon = new ImageView(context);
		fileIcon = (ImageView) item.findViewById(R.id.tv_file_icon);
		fileNameText = new TextView(context);
		fileNameText = (TextView) item.findViewById(R.id.tv_aFile);
		fileNameText.setTextColor(context.getResources().getColor(R.color.link_blue_color));
		fileNameText.setTextSize(10);

		fileSizeText = new TextView(context);
		fileSizeText = (TextView) item.findViewById(R.id.fileSize);
		fileSizeText.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
		fileSizeText.setTextSize(8);

		fileIcon.setVisibility(View.VISIBLE);

		if (sdkVersion >= Float.valueOf("4.1")) {

			FileResource file = (FileResource) asset;

			fileNameText.setText(file.fileName);

			// The size text is the raw fileSize value in parentheses followed by the bytes_text
			// string, with no unit conversion.
			fileSizeText.setText("( " + file.fileSize + " " + context.getResources().getString(R.string.bytes_text) + " )");

			// Case-sensitive substring tests in a fixed order, first match wins, unlike
			// setFileIcon, which lower-cases. A video content type, or a .m4a, .mp4 or .3gp name,
			// selects the video icon only if no earlier extension matched. fileName and
			// fileContentType must be non-null, or contains() throws.
			if (file.fileName.contains(".pptx")
					|| file.fileContentType.contains(".ppt") || file.fileName.contains(".ppt")) {

				fileIcon.setImageResource(R.drawable.ic_plain_ppt_file);
			} else if (file.fileName.contains(".doc")
					|| file.fileContentType.contains(".docx")) {

				fileIcon.setImageResource(R.drawable.ic_plain_doc_file);
			} else if (file.fileName.contains(".txt")) {

				fileIcon.setImageResource(R.drawable.ic_plain_txt_file);
			} else if (file.fileName.contains(".pdf")) {

				fileIcon.setImageResource(R.drawable.ic_plain_pdf_file);
			} else if (file.fileName.contains(".xls")
					|| file.fileName.contains(".xlsx")) {

				fileIcon.setImageResource(R.drawable.ic_plain_xls_file);
			} else if (file.fileName.contains(".mp3") || file.fileName.contains(".mp3")) {

				fileIcon.setImageResource(R.drawable.ic_plain_audio_file);
			} else if (file.fileName.contains(".bmp") || file.fileName.contains(".bmp")) {

				fileIcon.setImageResource(R.drawable.ic_plain_bmp_file);
			} else if (file.fileName.contains(".dtb") || file.fileName.contains(".dtb")) {

				fileIcon.setImageResource(R.drawable.ic_plain_dtb_file);
			} else if (file.fileName.contains(".dxp") || file.fileName.contains(".dxp")) {

				fileIcon.setImageResource(R.drawable.ic_plain_dxp_file);
			} else if (file.fileName.contains(".gif") || file.fileName.contains(".gif")) {

				fileIcon.setImageResource(R.drawable.ic_plain_gif_file);
			} else if (file.fileName.contains(".ics") || file.fileName.contains(".ics")) {

				fileIcon.setImageResource(R.drawable.ic_plain_ics_file);
			} else if (file.fileName.contains(".jpg") || file.fileName.contains(".jpg")) {

				fileIcon.setImageResource(R.drawable.ic_plain_jpg_file);
			} else if (file.fileName.contains(".mpp") || file.fileName.contains(".mpp")) {

				fileIcon.setImageResource(R.drawable.ic_plain_mpp_file);
			} else if (file.fileName.contains(".msg") || file.fileName.contains(".msg")) {

				fileIcon.setImageResource(R.drawable.ic_plain_msg_file);
			} else if (file.fileName.contains(".png") || file.fileName.contains(".png")) {

				fileIcon.setImageResource(R.drawable.ic_plain_png_file);
			} else if ((file.fileContentType.contains("video")) ||
					(file.fileName.contains(".m4a")) ||
					(file.fileName.contains(".mp4")) ||
					(file.fileName.contains(".3gp")) ||
					(file.fileContentType.contains("vid"))) {

				fileIcon.setImageResource(R.drawable.ic_plain_video_file);
			} else if (file.fileName.contains(".vsd") || file.fileName.contains(".vsd")) {

				fileIcon.setImageResource(R.drawable.ic_plain_vsd_file);
			} else if (file.fileName.contains(".zip") || file.fileName.contains(".zip")) {

				fileIcon.setImageResource(R.drawable.ic_plain_zip_file);
			} else {
				fileIcon.setImageResource(R.drawable.ic_plain_unknown_file);
			}

			// Ids start at 1 and increase with every call over the holder's life. The container's
			// tag ends up holding the latest id, while each listener keeps the id of its own row.
			final int assetId = this.idCounter.incrementAndGet();
			this.attachmentContainer.setTag(Integer.valueOf(assetId));
			this.itemMap.put(Integer.valueOf(assetId), (FileResource) asset);
			fileLayout.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Looks up the asset by the id captured for this row and copies its URL, type
					// and name into the shared fields that the tasks read.
					FileResource attachment = (FileResource) itemMap.get(assetId);
					assetUrl = attachment.fileDownloadUrl;
					fileType = attachment.fileContentType;
					fileName = attachment.fileName;

					// An mp3 name or type opens the in-app audio player with the FileResource
					// instead of fetching the file.
					if (fileName.contains(".mp3") || fileType.contains(".mp3")) {

						Intent intent = new Intent(context,
								AudioPlayerActivity.class);
						intent.putExtra("resourcesModel", attachment);
						context.startActivity(intent);

					} else {

						final Dialog dialog = new Dialog(context);
						dialog.setTitle("Select a action");
						dialog.setContentView(R.layout.dialog_box_preview_download_asset);

						// The R.id.preview button, held in downloadAsset, opens the file through
						// OpenFileTask. The R.id.download button, held in PreviewAsset, saves it
						// through DownloadFileTask.
						Button downloadAsset = (Button) dialog.findViewById(R.id.preview);
						Button PreviewAsset = (Button) dialog.findViewById(R.id.download);

						// if button is clicked, close the custom dialog
						dialog.show();

						downloadAsset.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();

								// Needs write access to external storage. Without it, the
								// permission is requested with code 133 for opening and 134 for
								// saving.
								if (PermissionHelper.isGranted(CommentViewHolder.this.context,
										Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

									// With certificate validation on, check is false and the stock
									// SSLSocketFactory is used; with it off, check is true and
									// TlsSocketFactory is used.
									if (AppSettings.isValidateSslCert()) {

										new OpenFileTask().execute(false);
									} else {

										new OpenFileTask().execute(true);
									}
								} else {

									PermissionHelper.requestPermission((Activity) CommentViewHolder.this.context,
											Manifest.permission.WRITE_EXTERNAL_STORAGE,
											133,
											R.string.activity_main_rational_write_media_permission);
								}
							}
						});

						PreviewAsset.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();

								if (PermissionHelper.isGranted(CommentViewHolder.this.context,
										Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

									String storePath = Environment
											.getExternalStorageDirectory().getPath();

									try {
										// targetFile is set before the existence check and is read
										// later by downloadReceiver.
										targetFile = new File(storePath + "/tibbr/",
												fileName);
									} catch (Exception e) {

									}

									// Checks for the existence of the file at target location and
									// prompts user accordingly

									if (targetFile != null && targetFile.exists()) {

										// An existing copy only produces a notice; both of its
										// buttons just close it, and nothing is downloaded.
										AlertDialog.Builder builder = new AlertDialog.Builder(
												CommentViewHolder.this.context);
										builder.setMessage(CommentViewHolder.this.context
												.getResources()
												.getString(R.string.file_exists_download_text));
										builder.setPositiveButton(
												CommentViewHolder.this.context.getResources().getString(R.string.ok_button),
												new DialogInterface.OnClickListener() {

													public void onClick(
															DialogInterface dialog, int which) {

													}
												});

										builder.setNegativeButton(
												CommentViewHolder.this.context.getResources()
														.getString(R.string.cancel_text_capital_button),
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {

													}

												});

										builder.show();
									} else {
										if (AppSettings.isValidateSslCert()) {

											new DownloadFileTask().execute(false);
										} else {

											new DownloadFileTask().execute(true);
										}
									}
								} else {

									PermissionHelper.requestPermission((Activity) CommentViewHolder.this.context,
											Manifest.permission.WRITE_EXTERNAL_STORAGE,
											134,
											R.string.activity_main_rational_write_media_permission);
								}
							}
						});
					}

				}
			});

		} else {

			// Older API path: the same row for an Attachment, whose download URL is
			// originalLocation and whose type is contentType.
			Attachment attachment = (Attachment) asset;

			fileNameText.setText(attachment.fileName);

			fileSizeText.setText("( " + attachment.fileSize + " " + context.getResources().getString(R.string.bytes_text) + " )");

			if (attachment.fileName.contains(".pptx")
					|| attachment.contentType.contains(".ppt") || attachment.fileName.contains(".ppt")) {

				fileIcon.setImageResource(R.drawable.ic_plain_ppt_file);
			} else if (attachment.fileName.contains(".doc")
					|| attachment.contentType.contains(".docx")) {

				fileIcon.setImageResource(R.drawable.ic_plain_doc_file);
			} else if (attachment.fileName.contains(".txt")) {

				fileIcon.setImageResource(R.drawable.ic_plain_txt_file);
			} else if (attachment.fileName.contains(".pdf")) {

				fileIcon.setImageResource(R.drawable.ic_plain_pdf_file);
			} else if (attachment.fileName.contains(".xls")
					|| attachment.fileName.contains(".xlsx")) {

				fileIcon.setImageResource(R.drawable.ic_plain_xls_file);
			} else if (attachment.fileName.contains(".mp3") || attachment.fileName.contains(".mp3")) {

				fileIcon.setImageResource(R.drawable.ic_plain_audio_file);
			} else if (attachment.fileName.contains(".bmp") || attachment.fileName.contains(".bmp")) {

				fileIcon.setImageResource(R.drawable.ic_plain_bmp_file);
			} else if (attachment.fileName.contains(".dtb") || attachment.fileName.contains(".dtb")) {

				fileIcon.setImageResource(R.drawable.ic_plain_dtb_file);
			} else if (attachment.fileName.contains(".dxp") || attachment.fileName.contains(".dxp")) {

				fileIcon.setImageResource(R.drawable.ic_plain_dxp_file);
			} else if (attachment.fileName.contains(".gif") || attachment.fileName.contains(".gif")) {

				fileIcon.setImageResource(R.drawable.ic_plain_gif_file);
			} else if (attachment.fileName.contains(".ics") || attachment.fileName.contains(".ics")) {

				fileIcon.setImageResource(R.drawable.ic_plain_ics_file);
			} else if (attachment.fileName.contains(".jpg") || attachment.fileName.contains(".jpg")) {

				fileIcon.setImageResource(R.drawable.ic_plain_jpg_file);
			} else if (attachment.fileName.contains(".mpp") || attachment.fileName.contains(".mpp")) {

				fileIcon.setImageResource(R.drawable.ic_plain_mpp_file);
			} else if (attachment.fileName.contains(".msg") || attachment.fileName.contains(".msg")) {

				fileIcon.setImageResource(R.drawable.ic_plain_msg_file);
			} else if (attachment.fileName.contains(".png") || attachment.fileName.contains(".png")) {

				fileIcon.setImageResource(R.drawable.ic_plain_png_file);
			} else if (attachment.contentType.contains("video")) {

				fileIcon.setImageResource(R.drawable.ic_plain_video_file);
			} else if (attachment.fileName.contains(".vsd") || attachment.fileName.contains(".vsd")) {

				fileIcon.setImageResource(R.drawable.ic_plain_vsd_file);
			} else if (attachment.fileName.contains(".zip") || attachment.fileName.contains(".zip")) {

				fileIcon.setImageResource(R.drawable.ic_plain_zip_file);
			} else {
				fileIcon.setImageResource(R.drawable.ic_plain_unknown_file);
			}

			final int assetId = this.idCounter.incrementAndGet();
			this.attachmentContainer.setTag(Integer.valueOf(assetId));
			this.itemMap.put(Integer.valueOf(assetId), (Attachment) asset);
			fileLayout.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Attachment attachment = (Attachment) itemMap.get(assetId);
					assetUrl = attachment.originalLocation;
					fileType = attachment.contentType;
					fileName = attachment.fileName;

					if (fileName.contains(".mp3") || fileType.contains(".mp3")) {

						Intent intent = new Intent(context,
								AudioPlayerActivity.class);
						// Passed to AudioPlayerActivity under "assetModel" rather than the
						// "resourcesModel" key used on the FileResource path.
						intent.putExtra("assetModel", attachment);
						context.startActivity(intent);

					} else {

						final Dialog dialog = new Dialog(context);
						dialog.setTitle("Select a action");
						dialog.setContentView(R.layout.dialog_box_preview_download_asset);

						Button downloadAsset = (Button) dialog.findViewById(R.id.preview);
						Button PreviewAsset = (Button) dialog.findViewById(R.id.download);

						// if button is clicked, close the custom dialog
						dialog.show();

						downloadAsset.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();

								if (PermissionHelper.isGranted(CommentViewHolder.this.context,
										Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

									if (AppSettings.isValidateSslCert()) {

										new OpenFileTask().execute(false);
									} else {

										new OpenFileTask().execute(true);
									}
								} else {

									// Request codes match the FileResource path: 133 for opening,
									// 134 for saving.
									PermissionHelper.requestPermission((Activity) CommentViewHolder.this.context,
											Manifest.permission.WRITE_EXTERNAL_STORAGE,
											133,
											R.string.activity_main_rational_write_media_permission);
								}
							}
						});

						PreviewAsset.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();

								if (PermissionHelper.isGranted(CommentViewHolder.this.context,
										Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

									String storePath = Environment
											.getExternalStorageDirectory().getPath();

									try {
										targetFile = new File(storePath + "/tibbr/",
												fileName);
									} catch (Exception e) {

									}

									// Checks for the existence of the file at target location and
									// prompts user accordingly

									if (targetFile != null && targetFile.exists()) {

										AlertDialog.Builder builder = new AlertDialog.Builder(
												CommentViewHolder.this.context);
										builder.setMessage(CommentViewHolder.this.context
												.getResources()
												.getString(R.string.file_exists_download_text));
										builder.setPositiveButton(
												CommentViewHolder.this.context.getResources().getString(R.string.ok_button),
												new DialogInterface.OnClickListener() {

													public void onClick(
															DialogInterface dialog, int which) {

													}
												});

										builder.setNegativeButton(
												CommentViewHolder.this.context.getResources()
														.getString(R.string.cancel_text_capital_button),
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {

													}

												});

										builder.show();
									} else {
										if (AppSettings.isValidateSslCert()) {

											new DownloadFileTask().execute(false);
										} else {

											new DownloadFileTask().execute(true);
										}
									}
								} else {

									PermissionHelper.requestPermission((Activity) CommentViewHolder.this.context,
											Manifest.permission.WRITE_EXTERNAL_STORAGE,
											134,
											R.string.activity_main_rational_write_media_permission);
								}
							}
						});
					}

				}
			});
		}

		attachmentContainer.addView(item);

	}

	/**
	 * Opens an attachment from a temporary copy. onPreExecute builds the URLs and shows the
	 * overlay. doInBackground fetches the file through downloadTempFile and launches a viewer, and
	 * onPostExecute shows any errors and clears state. params[0] is the Boolean check flag, and
	 * the result is errorMessage, which stays null unless no app could view the file.
	 */
	private final class OpenFileTask extends AsyncTask {
		private OpenFileTask() {
		}

		private String openDownloadedFile(Object... params) {

			// With no fileType, nothing is fetched and the null errorMessage is returned.
			if (self.fileType != null) {

				// Fetches from downloadUrl, which onPreExecute built from assetUrl; a null path
				// means the fetch failed and nothing is launched.
				String filePath = downloadTempFile(((Boolean) params[0]).booleanValue(), downloadUrl);

				if (filePath != null) {

					Intent launchUrl = new Intent(Intent.ACTION_VIEW);

					// Video and audio files go to the inline player, everything else to the default viewer
					if (self.fileType.contains("video") || self.fileType.contains("mp4") || self.fileType.contains("avi") || self.fileType.contains("mpg") || self.fileType.contains("mov") || self.fileType.contains("mp3") || self.fileType.contains("wav") || self.fileType.contains("3gp")) {

						Intent intent = new Intent(self.context, VideoPlayerInlineActivity.class);
						intent.putExtra("fileName", "file://" + filePath);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						self.context.startActivity(intent);
					} else {

						// PNG files get an explicit image/png type. Other files are sent with only
						// the file URI and no type.
						if (fileType.contains("png") || fileType.contains("PNG")) {

							launchUrl.setDataAndType(Uri.parse("file://" + filePath),
									"image/png");

						} else {

							launchUrl.setData(Uri.parse("file://" + filePath));
						}

						launchUrl.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

						try {

							self.context.startActivity(launchUrl);

							try {

								ExifInterface exif = new ExifInterface(filePath);
								exif.setAttribute(ExifInterface.TAG_ORIENTATION, "90");

							} catch (IOException e) {

								e.printStackTrace();
							}

						} catch (ActivityNotFoundException ae) {
							// Same extension rule as in downloadFile: text from the last dot, or
							// the whole name when there is no dot.
							errorMessage = context.getResources().getString(R.string.no_application_available_to_view_text) + " " + self.fileName.substring(Math.max(self.fileName.lastIndexOf("."), 0), self.fileName.length()) + " " + context.getResources().getString(R.string.file_text);
						}
					}
				}
			}

			return errorMessage;
		}

		@Override
		protected final Object doInBackground(Object[] params) {

			return openDownloadedFile(params);
		}

		@Override
		protected final void onPostExecute(Object paramObject) {

			// Toasts errorMessage and then serverError, each only when no certificate dialog is
			// showing.
			String result = (String) paramObject;

			if (result != null) {

				if (!CommentViewHolder.this.certError) {
					Toast.makeText(self.context, result, Toast.LENGTH_SHORT).show();
				}

			}

			if (serverError != null && serverError.toString().trim().length() > 0) {

				if (!CommentViewHolder.this.certError) {
					Toast.makeText(self.context, serverError, Toast.LENGTH_SHORT).show();
				}
			}

			if (loadingLayout != null) {

				loadingLayout
						.setVisibility(View.GONE);
			}

			// Clears the URLs so the next run builds them again from the assetUrl current at that
			// time.
			inlineUrl = "";

			downloadUrl = "";

		}

		@Override
		protected final void onPreExecute() {
			// Resets the results of a previous run so stale errors are not shown again.
			errorMessage = null;
			serverError = null;
			// inlineUrl appends ?disposition=inline to assetUrl before buildFullUrl; downloadUrl
			// uses assetUrl unchanged.
			inlineUrl = TibbrUtils.buildFullUrl(self.assetUrl
					+ "?disposition=inline");

			downloadUrl = TibbrUtils.buildFullUrl(self.assetUrl);

			if (loadingLayout != null) {

				loadingLayout
						.bringToFront();
				loadingLayout.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * URL span that keeps the link clickable but draws it without an underline, in mentionColor
	 * for mentions and in black_text otherwise.
	 */
	public class URLSpanNoUnderline extends URLSpan {

		private boolean mention;

		public URLSpanNoUnderline(String url, boolean mention) {
			super(url);
			this.mention = mention;
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			// The base call applies the default link colour and underline, which the following
			// lines override.
			super.updateDrawState(ds);
			ds.setUnderlineText(false);

			if (this.mention) {
				ds.setColor(context.getResources().getColor(R.color.mentionColor));
			} else {
				ds.setColor(context.getResources().getColor(R.color.black_text));
			}

		}
	}

	/**
	 * Replaces every URLSpan in the view's text with a URLSpanNoUnderline over the same range and
	 * URL. The text must already be a Spannable, or the cast throws ClassCastException.
	 */
	public final void applyLinkStyle(TextView textView, boolean mention) {

		Spannable spannable = (Spannable) textView.getText();

		for (URLSpan urlSpan : spannable.getSpans(0, spannable.length(), URLSpan.class)) {

			int start = spannable.getSpanStart(urlSpan);
			int end = spannable.getSpanEnd(urlSpan);

			// Start and end are read before the span is removed, because getSpanStart returns -1
			// for a span that is no longer attached.
			spannable.removeSpan(urlSpan);

			URLSpan noUnderlineUrlSpan = new URLSpanNoUnderline(urlSpan.getURL(), mention);

			spannable.setSpan(noUnderlineUrlSpan, start, end, 0);
		}

		// Setting the text again makes the view redraw with the new spans.
		textView.setText(spannable);
	}

	/**
	 * Likes line for API 4.1 and above. Names come from the likers list but counts come from
	 * message.likesCount, so up to two names and an "n more" count can appear. Any exception falls
	 * back to updateLikesSummary. For example, if likesCount is 3, the user has not liked, and
	 * likers holds one user, likers.get(1) throws.
	 */
	public final void updateLikesSummaryModern() {

		try {
			firstLikerText.setVisibility(View.GONE);
			secondLikerText.setVisibility(View.GONE);
			commaText.setVisibility(View.GONE);
			moreText.setVisibility(View.GONE);
			andText.setVisibility(View.GONE);

			// The branch still depends on likers being non-empty: when likesCount is above 0 but
			// likers is empty, the count and label are hidden.
			if (likers.size() > 0) {

				// Like count as reported by the server
				int cc = message.likesCount;
				likeCountText.setVisibility(View.VISIBLE);
				likesLabel.setVisibility(View.VISIBLE);

				if (likers.size() > 0) {

					likeCountText.setText(String.valueOf(cc));
				} else {

					likeCountText.setText("");
				}

				firstLikerText.setVisibility(View.VISIBLE);
				secondLikerText.setVisibility(View.VISIBLE);
				commaText.setVisibility(View.VISIBLE);
				moreText.setVisibility(View.VISIBLE);
				andText.setVisibility(View.VISIBLE);

				if (message.actions.contains(unlikeTag)) {

					likeCountText.setTextColor(context.getResources().getColor(R.color.gray_comment));
					likesLabel.setTextColor(context.getResources().getColor(R.color.gray_comment));

					firstLikerText.setTextColor(context.getResources().getColor(
							android.R.color.darker_gray));

					commaText.setTextColor(context.getResources().getColor(
							android.R.color.darker_gray));

					andText.setTextColor(context.getResources().getColor(
							android.R.color.darker_gray));

					secondLikerText.setTextColor(context.getResources().getColor(
							R.color.link_blue_color));

					moreText.setTextColor(context.getResources().getColor(
							R.color.link_blue_color));
					andText.setVisibility(View.VISIBLE);

					// Example with the user liking and likesCount 5: you_text with a comma, then
					// the other liker's name, then "3" with more_small_text, since two people are
					// already named.
					if (message.likesCount >= 3) {

						secondLikerText.setVisibility(View.VISIBLE);

						commaText.setVisibility(View.VISIBLE);
						firstLikerText.setText(context.getResources().getString(R.string.you_text) + ",");

						if (!AppSettings.getUserFullName().equalsIgnoreCase(likers.get(0).fullName)) {
							secondLikerText.setText(likers.get(0).fullName);
						} else {
							secondLikerText.setText(likers.get(1).fullName);
						}

						moreText.setText((message.likesCount - 2)
								+ " "
								+ context.getResources().getString(R.string.more_small_text));

					} else if (message.likesCount == 2) {

						commaText.setVisibility(View.VISIBLE);

						secondLikerText.setVisibility(View.GONE);
						// With a count of 2, the first slot is you_text without a comma, and the
						// "more" slot holds the other liker's name.
						firstLikerText.setText(context.getResources().getString(R.string.you_text));

						if (!AppSettings.getUserFullName().equalsIgnoreCase(likers.get(0).fullName)) {
							moreText.setText(likers.get(0).fullName);
						} else {
							moreText.setText(likers.get(1).fullName);
						}

					} else if (message.likesCount == 1) {

						firstLikerText.setText(context.getResources().getString(R.string.you_text));
						commaText.setVisibility(View.GONE);
						moreText.setVisibility(View.GONE);
						secondLikerText.setVisibility(View.GONE);
					}

				} else {

					likeCountText.setTextColor(Resources.getSystem().getColor(
							android.R.color.darker_gray));
					likesLabel.setTextColor(Resources.getSystem().getColor(
							android.R.color.darker_gray));

					firstLikerText.setTextColor(context.getResources().getColor(
							R.color.link_blue_color));

					moreText.setTextColor(context.getResources().getColor(
							R.color.link_blue_color));

					secondLikerText.setTextColor(context.getResources().getColor(
							R.color.link_blue_color));

					// Example without the user and likesCount 4: likers[0]'s name with a comma,
					// then likers[1]'s name, then "2" with more_small_text.
					if (message.likesCount >= 3) {

						secondLikerText.setVisibility(View.VISIBLE);
						firstLikerText.setText(likers.get(0).fullName + ",");
						commaText.setVisibility(View.VISIBLE);
						secondLikerText.setText(likers.get(1).fullName);
						moreText.setText((message.likesCount - 2)
								+ " "
								+ context.getResources().getString(R.string.more_small_text));
						andText.setVisibility(View.VISIBLE);

					} else if (message.likesCount == 2) {

						secondLikerText.setVisibility(View.GONE);

						firstLikerText.setText(likers.get(0).fullName);

						commaText.setVisibility(View.VISIBLE);
						moreText.setText(likers.get(1).fullName);
						andText.setVisibility(View.VISIBLE);

					} else if (message.likesCount == 1) {

						firstLikerText.setText(likers.get(0).fullName);
						commaText.setVisibility(View.GONE);
						moreText.setVisibility(View.GONE);
						secondLikerText.setVisibility(View.GONE);
						andText.setVisibility(View.VISIBLE);
					}
				}

				// Tapping the first slot opens likers[0]'s wall, unless its text reads "you," in
				// any case.
				firstLikerText.setOnClickListener(new View.OnClickListener() {

					@Override
					public final void onClick(View v) {

						if (firstLikerText.getVisibility() == View.VISIBLE) {

							if (!(firstLikerText.getText().toString()
									.equalsIgnoreCase("you,"))) {

								// Open the wall of the tapped user

								int id = likers.get(0).id;
								String login = likers.get(0).login;
								String first_name = likers.get(0).firstName;
								String last_name = likers.get(0).lastName;

								User userModel = new User();

								userModel.id = id;
								userModel.login = login;
								userModel.firstName = first_name;
								userModel.lastName = last_name;

								Intent intent = new Intent(context,
										UIUserWallScreenPager.class);
								intent.putExtra("userModel", userModel);
								context.startActivity(intent);
							}
						}
					}
				});

				// The second slot opens likers[1] when the first slot shows a name. Otherwise,
				// including when the first slot reads "you,", it opens likers[0].
				secondLikerText.setOnClickListener(new View.OnClickListener() {

					@Override
					public final void onClick(View v) {

						if (secondLikerText.getVisibility() == View.VISIBLE
								&& !(firstLikerText.getText().toString()
										.equalsIgnoreCase("you,"))) {

							int id = likers.get(1).id;
							String login = likers.get(1).login;
							String first_name = likers.get(1).firstName;
							String last_name = likers.get(1).lastName;

							User userModel = new User();

							userModel.id = id;
							userModel.login = login;
							userModel.firstName = first_name;
							userModel.lastName = last_name;

							Intent intent = new Intent(context,
									UIUserWallScreenPager.class);
							intent.putExtra("userModel", userModel);
							context.startActivity(intent);
						} else {

							int id = likers.get(0).id;
							String login = likers.get(0).login;
							String first_name = likers.get(0).firstName;
							String last_name = likers.get(0).lastName;

							User userModel = new User();

							userModel.id = id;
							userModel.login = login;
							userModel.firstName = first_name;
							userModel.lastName = last_name;

							Intent intent = new Intent(context,
									UIUserWallScreenPager.class);
							intent.putExtra("userModel", userModel);
							context.startActivity(intent);
						}
					}
				});

				moreText.setOnClickListener(new View.OnClickListener() {

					@Override
					public final void onClick(View v) {

						if (moreText.getVisibility() == View.VISIBLE) {

							// Only counts of three or more open UIShowPeopleList, with LIKE_USERS
							// and messageId. With two, the "more" slot holds a name and tapping it
							// does nothing.
							if (message.likesCount >= 3) {

								Intent intent2 = new Intent(context, UIShowPeopleList.class);
								intent2.putExtra("controller", "LIKE_USERS");
								intent2.putExtra("id", messageId);
								context.startActivity(intent2);

							}
						}
					}
				});
			} else {

				likeCountText.setVisibility(View.GONE);
				likesLabel.setVisibility(View.GONE);
			}

		} catch (Exception ex) {

			Log.e(className, "Could not update likes summary", ex);
			updateLikesSummary();
		}
	}

	/**
	 * Likes the reply, or unlikes it when the user likes it already. With useCache true the
	 * request is repeated after the user accepted the server certificate.
	 */
	public final void sendLikeRequest(boolean useCache) {
		if (loadingLayout != null) {
			loadingLayout.bringToFront();
			loadingLayout.setVisibility(View.VISIBLE);
		}
		requestTask = new RequestTask3(context);
		requestTask.useCache = useCache;
		requestTask.delegate = self;
		// The direction follows the model: "unlike" in actions sends DELETE to the unlike URL, and
		// otherwise PUT goes to the like URL. Only the button for the sent direction is disabled,
		// and uiHandler re-enables it.
		if (message.actions.contains(unlikeTag)) {
			unlikeButton.setEnabled(false);
			// The third execute argument is the request tag. onRequestFinished and onRequestFailed
			// compare it with the same string resources to route the result.
			requestTask.execute(TibbrUtils.buildFullUrl(ApiUrls.buildUnlikeMessageUrl(message.id)), "DELETE",
					context.getResources().getString(R.string.unlike_message_text));
		} else {
			likeButton.setEnabled(false);
			requestTask.execute(TibbrUtils.buildFullUrl(ApiUrls.buildLikeMessageUrl(message.id)), "PUT",
					context.getResources().getString(R.string.like_message_text));
		}
	}

	/**
	 * Deletes the reply on the server; the result comes back to onRequestFinished.
	 */
	public final void deleteComment(boolean useCache) {
		if (loadingLayout != null) {
			loadingLayout.bringToFront();
			loadingLayout.setVisibility(View.VISIBLE);
		}
		requestTask = new RequestTask3(context);
		requestTask.useCache = useCache;
		requestTask.delegate = self;
		// Tagged with the delete_message_button string, which maps the result to deleteCode.
		requestTask.execute(TibbrUtils.buildFullUrl(ApiUrls.buildDeleteMessageUrl(message.id)), "PUT",
				context.getResources().getString(R.string.delete_message_button));
	}

	/**
	 * Always posts errorCode first, which hides the overlay and re-enables the like buttons. When
	 * the exception message contains "No peer certificate", the request tag picks the matching
	 * certificate code, so a dialog follows. A non-null response is cast to Exception, so any
	 * other type throws ClassCastException.
	 */
	@Override
	public void onRequestFailed(Object response, IURLRequest iurlRequest) {

		Message errorMsg = new Message();
		errorMsg.what = errorCode;
		uiHandler.sendMessage(errorMsg);

		if ((response != null && iurlRequest != null) && (iurlRequest.getRequestTag() != null)) {

			Exception ex = (Exception) response;
			if ((ex != null && ex.getMessage() != null) && (ex.getMessage().contains("No peer certificate")) && (iurlRequest.getRequestTag().equals(context.getResources().getString(R.string.like_message_text)))) {

				uiHandler.sendEmptyMessage(likeCertCode);

			} else if ((ex != null && ex.getMessage() != null) && (ex.getMessage().contains("No peer certificate")) && (iurlRequest.getRequestTag().equals(context.getResources().getString(R.string.unlike_message_text)))) {

				uiHandler.sendEmptyMessage(unlikeCertCode);

			} else if ((ex != null && ex.getMessage() != null) && (ex.getMessage().contains("No peer certificate")) && (iurlRequest.getRequestTag().equals(context.getResources().getString(R.string.delete_message_button)))) {

				uiHandler.sendEmptyMessage(deleteCertCode);
			}
		}
	}

	/**
	 * Routes a finished request to uiHandler by its tag. The like, unlike and delete string
	 * resources map to their codes, and any other tag is treated as the location lookup, which
	 * opens a map. The tag must not be null.
	 */
	@Override
	public void onRequestFinished(IURLRequest iurlRequest) {

		Message msg = new Message();

		if (iurlRequest.getRequestTag().equals(context.getResources().getString(R.string.like_message_text))) {
			msg.what = likeCode;
			uiHandler.sendMessage(msg);
		} else if (iurlRequest.getRequestTag().equals(context.getResources().getString(R.string.unlike_message_text))) {
			msg.what = unlikeCode;
			uiHandler.sendMessage(msg);
		} else if (iurlRequest.getRequestTag().equals(context.getResources().getString(R.string.delete_message_button))) {
			msg.what = deleteCode;
			uiHandler.sendMessage(msg);
		} else {

			msg.what = locationCode;
			uiHandler.sendMessage(msg);
		}

	}

}
