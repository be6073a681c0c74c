/*
 * Drives the tablet message composer for whichever screen hosts it: new posts, replies, questions,
 * edits, shares and calendar events. The host first calls bindReplyView to look up and wire the
 * views, then initForScreen to reset the target and mention lists, seed the first target and hook
 * the post button. After that, attachClick, the text watchers and the bubble search fill the
 * shared lists and attachmentMap. A post runs through checkPrivacyAndPost, which may ask for
 * confirmation, into sendPost, which builds form parameters and executes a MessagePostRequest.
 * Every asynchronous request reports to onRequestFinished or onRequestFailed, which turn results
 * into what codes for uiHandler so the views change on the main thread; resetPostState clears
 * everything after a successful post.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.agilsun.editor.customview.CustomEditText;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.raweng.mediachooser.MediaChooserSettings;
import com.raweng.mediachooser.activity.HomeFragmentActivity;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters2.LocationListAdapter;
import com.tibco.tibbr.android.adapters2.MessageListAdapter;
import com.tibco.tibbr.android.apps.event.UIEventAddEventActivity;
import com.tibco.tibbr.android.contracts.IActivityResult;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.controllers.UIGroupScreen;
import com.tibco.tibbr.android.controllers.UIListWithSearch;
import com.tibco.tibbr.android.controllers.UISubjectWallScreen;
import com.tibco.tibbr.android.controllers.UIUserWallScreen;
import com.tibco.tibbr.android.controllers.UIUserWallScreenPager;
import com.tibco.tibbr.android.controllers.helpers.EmptyListHelper;
import com.tibco.tibbr.android.controllers.helpers.GalleryImageAdapter;
import com.tibco.tibbr.android.controllers.helpers.UIAndroidExplorerScreen;
import com.tibco.tibbr.android.model.Link;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.QuestionThread;
import com.tibco.tibbr.android.model.SearchItem;
import com.tibco.tibbr.android.permissions.PermissionHelper;
import com.tibco.tibbr.android.request.EntityFetchTask;
import com.tibco.tibbr.android.request.PagedListFetchTask;
import com.tibco.tibbr.android.request.PostRequestModel2;
import com.tibco.tibbr.android.request.SimpleGetRequest;
import com.tibco.tibbr.android.request2.MessagePostRequest;
import com.tibco.tibbr.android.request2.ShowLinksTask;
import com.tibco.tibbr.android.ui.FlowLayout;
import com.tibco.tibbr.android.ui.LinkEnabledTextView;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.StorageUtils;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.tibco.tibbr.android.utilities.AppConstants;

/**
 * This is a component behavior to handle all message posting (Question, Reply
 * and normal post).
 */
@SuppressLint("NewApi")
public final class TabletMessagePostComponent implements IActivityResult,
		IRequestDelegate {
	/**
	 * Content URI of the MediaStore row that captureImage creates for the next camera shot. It is
	 * static, so every instance shares it, and each capture overwrites the previous one.
	 */
	public static Uri captureUri;
	/**
	 * Names, privacy values and kinds of the chosen post targets. They are static, so all
	 * instances share them. initForScreen replaces them with new lists and refreshSelectionLabels
	 * assigns the lists it is given. The bubble click handler appends to them together with
	 * selectedValues, so one index describes one target.
	 */
	private static ArrayList<String> selectedNames;
	private static ArrayList<String> selectedPrivacy;
	private static ArrayList<String> selectedKinds;
	/**
	 * Holds at most the one question loaded by displayQuestion: uiHandler clears it and stores the
	 * message under its id just before opening the question detail screen.
	 */
	@SuppressWarnings("rawtypes")
	public static HashMap queryDetailCache = new HashMap();

	/**
	 * The on and off location icons swap when a nearby place is picked; resetPostState puts them
	 * back to off.
	 */
	public ImageView locationOffIcon;
	ScrollView scrollView;
	public ProgressDialog progressDialog;
	public ImageView mentionButton;
	public ImageView mentionButtonSel;
	public ImageView bubbleImage;
	/**
	 * Set when an @ or # is typed into the message, and cleared once the lookup screen has been
	 * started for the two letters that follow.
	 */
	public boolean isMentionActive;
	/**
	 * Parallel lists filled by addMention, one index per picked mention: id, trimmed name, kind
	 * letter, and whether the target is private. sendPost turns each name into a server token, and
	 * checkPrivacyAndPost reads the kinds and privacy flags. initForScreen creates them, so
	 * addMention needs it to have run first.
	 */
	ArrayList<Integer> mentionIds;
	ArrayList<String> mentionNames;
	ArrayList<String> mentionKinds;
	ArrayList<Boolean> mentionPrivate;
	// Image loader
	AQuery imageLoader;
	RelativeLayout progressLayout;
	/**
	 * URL of the last target or question lookup; searchTargets and displayQuestion overwrite it.
	 */
	String searchUrl;
	TextView progressText;
	/**
	 * First address line from the reverse geocoder, placed at index 0 of the nearby places list.
	 */
	public String currentAddress;
	public EditText searchField;
	private Gallery imageGallery;
	private LinearLayout fileAttachmentContainer;
	private ImageView headerIcon;
	View locationContainer;
	private RelativeLayout postBarLayout;
	private ImageView assetButton;
	private ImageView assetButtonSel;
	private RelativeLayout privacyContainer;
	private ImageView privateLockIcon;
	private ImageView privateLockSelIcon;
	private String originScreen;
	private TextView bubbleName;
	private ImageView privateLockTop;
	private AQuery imageLoaderView;
	private ImageView fileButton;
	private ImageView fileButtonSel;
	private MessageListAdapter listAdapter;
	private EditText searchEditText;
	ProgressBar queryProgress;
	RelativeLayout actionLayout;
	private ArrayList<String> selectedValues;
	private Button attachButton;
	private Button postButton;
	/**
	 * fileName and filePath describe the attachment handed over by setFileName and setFilePath.
	 * addAttachment reads both, so they must be set before it is called. resetPostState sets both
	 * to an empty string.
	 */
	private String fileName;
	private String filePath;
	private View rootView;
	private String locationText;
	private RelativeLayout postBar;
	private RelativeLayout addCommentBar;
	/**
	 * Kept so resetPostState can cancel a target search that is still running.
	 */
	private SimpleGetRequest nameRequest;
	/**
	 * Rich text editor for the message. Some layouts may lack it, so most uses check it for null.
	 */
	public CustomEditText messageInput;
	Marker userMarker;
	double latitude;
	double longitude;
	private ListView placesList;
	/**
	 * Result list of the places task: index 0 is the current address and the rest are Google
	 * Places results. The click handler indexes it by list position.
	 */
	ArrayList<NearbyPlace> nearbyPlaces;
	private LocationUpdateListener locationUpdater;
	private LocationManager locationManager;
	private ImageView linkIcon;
	private ImageView linkIconSel;
	/**
	 * Temporary asset ids returned by the upload requests of one uploadAttachments batch. The post
	 * is sent once its size equals the number of attachments.
	 */
	private ArrayList<Integer> uploadedIds;
	private LinearLayout queryListLayout;
	private ListView queryList;
	/**
	 * Id set by setReplyTarget and sent with a shared private reply as either reply_of_reply_id or
	 * parent_id, depending on the branch in sendPost.
	 */
	private int replyTargetId;
	private FlowLayout bubbleFlow;
	private ListView bubbleList;
	private SearchItem selectedItem;
	private ProgressBar searchProgress;
	/**
	 * Rebuilt by uiHandler for every search result, so it holds only the latest suggestions plus
	 * their filler rows.
	 */
	private BubbleAdapter bubbleAdapter;
	private QueryAdapter queryAdapter;
	private ArrayList<SearchItem> searchItems;
	private ArrayList<QuestionThread> queryItems;
	private Message2 queryMessage;
	private QuestionThread selectedQuery;
	private View bubbleSearchView;
	private LinearLayout listLayout;
	private RelativeLayout flowLayout;
	private LinearLayout searchPanel;
	private Drawable postIcon;
	public LinearLayout locationLayout;
	private RelativeLayout photoLayout;
	private RelativeLayout linkLayout;
	private RelativeLayout mainPostContainer;
	private ImageView closeLinkIcon;
	private ImageView okLinkIcon;
	private EditText linkEditText;
	private HorizontalScrollView linkScroll;
	/*
	 * Google Maps variables
	 */
	GoogleMap map;
	LatLng currentLatLng;
	/**
	 * Only set on the question post screen and null elsewhere, which the null checks throughout
	 * allow for.
	 */
	public EditText queryTitleInput;
	/**
	 * Whether the post is sent private. The lock toggle, initForScreen and the confirmation
	 * dialogs in checkPrivacyAndPost change it.
	 */
	public boolean isPrivate;
	public TextView userLocationText;
	/**
	 * parentMessage is the message being replied to; its id, privacy, subjects and reply count are
	 * read. editMessage is the question being converted when isQueryEdit is set.
	 */
	Message2 parentMessage;
	Message2 editMessage;
	/**
	 * Coordinates of the picked nearby place. resetPostState sets both to -1.0, which the getters
	 * below report as 0.
	 */
	public double selectedLatitude;
	public double selectedLongitude;
	LinkEnabledTextView byUserName;
	public ImageView showMapButton;
	/**
	 * Kept so onRequestFinished can read the loaded items and model after the tasks report back.
	 */
	PagedListFetchTask queryLoader;
	EntityFetchTask questionLoader;
	/**
	 * attachmentContainer holds one row per attached file; fileAssetContainer starts hidden in
	 * bindReplyView.
	 */
	public ViewGroup attachmentContainer;
	public ViewGroup fileAssetContainer;
	public ImageView locationOnIcon;
	/**
	 * Copy of filePath taken at the start of addAttachment. An empty value means there is nothing
	 * to attach, and the method stops after building the button.
	 */
	private String pendingFilePath = "";
	/**
	 * Lets addSelectedValue add a target while the post is private. Both initForScreen and
	 * resetPostState set it back to false.
	 */
	private boolean forceMentionAdd = false;
	/**
	 * Turned on when a nearby place is picked. sendPost sends location parameters only while it is
	 * on, and uiHandler turns it off after a post succeeds.
	 */
	public boolean locationEnabled = false;
	private TextView replyCountText = null;
	/**
	 * Pending attachments keyed by the id from attachmentCounter; each value holds "fileName" and
	 * "filePath". addAttachment caps it at 10 entries, uploadAttachments sends each value, and
	 * sendPost hands the whole map to the request.
	 */
	HashMap<Integer, HashMap<String, String>> attachmentMap = new HashMap<Integer, HashMap<String, String>>();
	ArrayList<Link> links = new ArrayList<Link>();
	/**
	 * attachedFilePaths catches duplicate picks. imagePaths with imageIds, and filePaths with
	 * fileIds, are pairs kept in the same order; they feed the image gallery and the file rows.
	 * The two sets decide which attach icon shows as selected.
	 */
	ArrayList<String> attachedFilePaths = new ArrayList<String>();
	ArrayList<String> imagePaths = new ArrayList<String>();
	ArrayList<String> filePaths = new ArrayList<String>();
	Set<String> fileAttachedSet = new HashSet<String>();
	Set<String> assetSet = new HashSet<String>();
	ArrayList<Object> imageIds = new ArrayList<Object>();
	ArrayList<Object> fileIds = new ArrayList<Object>();
	/**
	 * True from the moment addAttachment builds the attach button until resetPostState hides it.
	 */
	private boolean attachmentActive = false;
	// Used for detecting when to mention people group subject approximately
	private int mentionStart = 1000;
	/**
	 * Text sent as charSearch to the mention lookup. The message watcher takes it from the
	 * characters after the @ or #, whose index it keeps in mentionStart; mentionStart stays at
	 * 1000 until a symbol is typed.
	 */
	private String mentionQuery = "";
	private boolean receiverRegistered = false;
	/**
	 * A search starts only after this quiet period. Each keystroke cancels the running timer and
	 * starts a new one, so the request goes out 3000 ms after the last key.
	 */
	long debounceDelayMs = 3000L;
	/**
	 * Tick interval for the two timers. Their onTick does nothing, so only onFinish matters.
	 */
	long tickIntervalMs = 1000L;
	MessageSearchTimer messageSearchTimer = null;
	QuerySearchTimer querySearchTimer = null;
	/**
	 * When set, a picked photo or video is counted in fileAttachedSet rather than assetSet, so the
	 * file icon lights up instead of the asset icon.
	 */
	public boolean isAssetLocked = false;

	/** Whether the attachment the screen hands over next (file name and path, then addAttachment) is a file rather than a picked photo or video. */
	public boolean isFileAttachment = false;
	/**
	 * What code that sends the post once all uploads have returned. uiHandler tests the literal
	 * 18, which has the same value.
	 */
	final int refreshWhat = 18;
	/**
	 * When editMessage is also set, sendPost on the question screen converts that message with a
	 * PUT instead of creating a new one.
	 */
	boolean isQueryEdit = false;
	/**
	 * When not null, bindReplyView shows the header as the user's name in bold, then the
	 * replying-to text, then this name in bold.
	 */
	String replyToName = null;
	/**
	 * Set by initForScreen from the host screen. sendPost and checkPrivacyAndPost read the host
	 * flag again into locals of the same name.
	 */
	boolean sharedPrivate = false;

	/**
	 * Callback from the rich text editor: it shows the formatting button row when the editor asks
	 * to show and hides it when asked to close.
	 */
	private CustomEditText.EventBack editorListener = new CustomEditText.EventBack() {
		@Override
		public void close() {
			actionLayout.setVisibility(View.GONE);
		}

		@Override
		public void show() {
			actionLayout.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * Puts "@" at the cursor. The message text watcher then sees the symbol and starts the mention
	 * lookup, as if the user had typed it.
	 */
	View.OnClickListener mentionClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			insertText("@");
		}
	};

	/**
	 * Bound to the cancel button of the photo panel and the close icon of the link panel; both
	 * return to the main post container.
	 */
	View.OnClickListener replyClose = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			showPostBarMode(3);
		}
	};

	/**
	 * Bound to the check icon of the link panel despite its name. It looks up the typed link
	 * without the request cache.
	 */
	View.OnClickListener closeLinkClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			fetchLinkDetails(false);
		}
	};

	/*
	 * Click listener for attachments (Camera / Video / Image / File / Location
	 * / Link / Privacy).
	 */
	View.OnClickListener attachClick = new View.OnClickListener() {
		// Each branch matches one view id. An action that needs a permission runs only when it is
		// granted; otherwise the permission is requested with a code that tells the results apart:
		// 126 camera, 127 video, 129 file, 130 gallery, 139 location.
		@Override
		public void onClick(View v) {
			// hiding post bar
			showPostBarMode(3);

			// The camera shot is written to external storage, so it needs a mounted card and both
			// the storage and camera permissions.
			if (v.getId() == R.id.captureImageButton) {
				if (StorageUtils.isExternalStorageMounted()) {
					if (PermissionHelper.hasCameraAndStorage(context)) {
						captureImage();
					} else {
						PermissionHelper
								.requestPermissions(
										activity,
										new String[] {
												"android.permission.WRITE_EXTERNAL_STORAGE",
												"android.permission.CAMERA" },
										126);
					}
				} else {
					Toast.makeText(
							context,
							context.getString(R.string.sdcard_not_found_error_text),
							Toast.LENGTH_SHORT).show();
				}
			}
			// Video capture checks only the storage permission, but asks for storage and camera
			// together when storage is missing.
			if (v.getId() == R.id.takeVideoButton) {
				if (StorageUtils.isExternalStorageMounted()) {
					if (PermissionHelper.isGranted(context,
							"android.permission.WRITE_EXTERNAL_STORAGE")) {
						openVideoCapture();
					} else {
						PermissionHelper
								.requestPermissions(
										activity,
										new String[] {
												"android.permission.WRITE_EXTERNAL_STORAGE",
												"android.permission.CAMERA" },
										127);
					}
				} else {
					Toast.makeText(
							context,
							context.getString(R.string.sdcard_not_found_error_text),
							Toast.LENGTH_SHORT).show();
				}
			}

			if (v.getId() == R.id.fileSelContainer) {
				// File search by picking file from sdcard.
				if (PermissionHelper.isGranted(context,
						"android.permission.WRITE_EXTERNAL_STORAGE")) {
					openFileExplorer();
				} else {
					PermissionHelper
							.requestPermission(
									activity,
									"android.permission.WRITE_EXTERNAL_STORAGE",
									129,
									R.string.activity_main_rational_write_media_permission);
				}
			}
			if (v.getId() == R.id.chooseFromGalleryButton) {
				if (PermissionHelper.isGranted(context,
						"android.permission.WRITE_EXTERNAL_STORAGE")) {
					openGallery();
				} else {
					PermissionHelper
							.requestPermission(
									activity,
									"android.permission.WRITE_EXTERNAL_STORAGE",
									130,
									R.string.activity_main_rational_write_media_permission);
				}
			}
			if (v.getId() == R.id.assetButtonContainer) {
				showPostBarMode(2);
			}
			// Location opens the check-in screen through mode 0, and only after the fine location
			// permission is granted.
			if (v.getId() == R.id.LocationContainer) {
				if (PermissionHelper.isGranted(context,
						"android.permission.ACCESS_FINE_LOCATION")) {
					showPostBarMode(0);
				} else {
					PermissionHelper
							.requestPermission(
									activity,
									"android.permission.ACCESS_FINE_LOCATION",
									139,
									R.string.activity_main_rational_location_permission);
				}
			}
			// The link field is cleared before the link panel opens, so a previous entry is not
			// fetched again.
			if (v.getId() == R.id.linkContainer) {
				linkEditText.setText("");
				showPostBarMode(1);
			}
			// The visibility of the plain lock is the current privacy state: visible means public,
			// so a click switches to private, and the next click switches back.
			if (v.getId() == R.id.filterPrivatePublicPost) {
				if (privateLockIcon.getVisibility() == View.VISIBLE) {
					if (privateLockTop != null) {
						privateLockTop.setVisibility(View.VISIBLE);
					}
					privateLockIcon.setVisibility(View.GONE);
					privateLockSelIcon.setVisibility(View.VISIBLE);
					isPrivate = true;
				} else {
					if (privateLockTop != null) {
						privateLockTop.setVisibility(View.GONE);
					}
					privateLockIcon.setVisibility(View.VISIBLE);
					privateLockSelIcon.setVisibility(View.GONE);
					isPrivate = false;
				}
			}
		}
	};

	/**
	 * What code for a finished reply-to-reply request; for it, uiHandler only hides the progress
	 * layout.
	 */
	private int noopWhat = 9999;

	/**
	 * Handler used to update the UI on the main thread.
	 */
	private Handler uiHandler = new Handler() {
		// Every message first dismisses the progress dialog and hides both spinners. Codes that
		// match no branch below, such as the 3 sent at the start of onRequestFinished, therefore
		// only stop the progress indicators.
		@Override
		public void handleMessage(Message msg) {
			if (progressDialog != null)
				progressDialog.dismiss();
			if (searchProgress != null)
				searchProgress.setVisibility(View.GONE);
			if (queryProgress != null)
				queryProgress.setVisibility(View.GONE);
			if (msg.what == noopWhat) {
				if (progressLayout != null)
					progressLayout.setVisibility(View.GONE);
			} else if (msg.what == 0) {
				if (progressLayout != null)
					progressLayout.setVisibility(View.GONE);
				// After a successful post on a wall, group or subject screen, the drawer closes
				// and the composer is cleared, except on the edit screen.
				if (originScreen.equalsIgnoreCase("myWallFragment")
						|| originScreen.equalsIgnoreCase("UIUserWallScreen")
						|| originScreen.equalsIgnoreCase("UISubjectWallScreen")
						|| (context instanceof UIGroupScreen)
						|| (context instanceof UISubjectWallScreen)
						|| (context instanceof UIUserWallScreenPager)) {
					if (actionDrawer != null) {
						actionDrawer.animateClose();
					}
					try {
						((Integer) (((JSONObject) msg.obj).isNull("id") ? Integer
								.valueOf(-1) : ((JSONObject) msg.obj).get("id")))
								.intValue();
					} catch (Exception jex) {
						jex.printStackTrace();
					}
					new HashMap<String, String>();

					if (!(context instanceof UITabletMessageEditPost)) {
						resetPostState();
					}
				}
				if (context instanceof UISharePostingTabletScreen) {
					resetPostState();
				}
				// Detail screens broadcast a refresh. A question detail on tab 0, and the message
				// detail screen, send the wall refresh action; other question tabs send the answer
				// refresh action.
				if (context instanceof UIMessageDetailScreen
						|| context instanceof UIQueryMessageDetailTabletScreen) {
					if (context instanceof UIQueryMessageDetailTabletScreen) {
						if (UIQueryMessageDetailTabletScreen.currentTab == 0) {
							Intent intent = new Intent(
									"com.tibco.tibbr.android.controllers.natives.four.MyWallFragment");
							context.sendBroadcast(intent);
						} else {
							Intent intent = new Intent(
									"NOTIFYDATASETCHANGEANSWER");
							context.sendBroadcast(intent);
						}
					} else {
						Intent intent = new Intent(
								"com.tibco.tibbr.android.controllers.natives.four.MyWallFragment");
						context.sendBroadcast(intent);
					}
					Object parentFound;
					try {
						JSONObject response = (JSONObject) msg.obj;
						if (!response.isNull("id")) {
							response.getInt("id");
						}
						parentFound = response.isNull("parent_id") ? Integer
								.valueOf(-1) : response.get("parent_id");
					} catch (Exception jex) {
						jex.printStackTrace();
						parentFound = null;
					}
					new HashMap<String, String>().put("parent_id",
							String.valueOf(parentFound));

					resetPostState();
				}
				// Each posting screen then finishes itself; the event screen finishes with a
				// result.
				if (context instanceof UITabletMessagePost) {
					((UITabletMessagePost) context).finishPosting();
				} else if (context instanceof UITabletMessageEditPost) {
					((UITabletMessageEditPost) context).finishPosting();
				} else if (context instanceof UITabletQueryMessagePost) {
					((UITabletQueryMessagePost) context).finishPosting();
				} else if (context instanceof UIEventAddEventActivity) {
					((UIEventAddEventActivity) context).finishWithResult();
				}
				// Cleared so the next post does not carry the place picked for this one.
				locationEnabled = false;
			} else if (msg.what == 1) {
				if (progressLayout != null)
					progressLayout.setVisibility(View.GONE);
				addCommentBar.setVisibility(View.VISIBLE);
				postBar.setVisibility(View.GONE);
			} else if (msg.what == 4) {
				if (progressLayout != null)
					progressLayout.setVisibility(View.GONE);
			} else if (msg.what == 9) {
				if (progressLayout != null)
					progressLayout.setVisibility(View.GONE);
				searchProgress.setVisibility(View.GONE);
				// onRequestFinished pads the results with filler rows, so this size test separates
				// real hits from padding. Three hits plus 10 fillers make 13, which is over 10, so
				// the list shows. No hits leave exactly 10 fillers, and the no result toast
				// appears.
				if (!searchItems.isEmpty()) {
					if (searchItems.size() > 10) {
						listLayout.setVisibility(View.VISIBLE);
						searchPanel.setVisibility(View.VISIBLE);
						searchPanel.bringToFront();
						bubbleAdapter = new BubbleAdapter(context, searchItems);
						bubbleList.setAdapter(bubbleAdapter);
						tibbrUtils.setListViewHeightToContent(bubbleList);
						bubbleAdapter.notifyDataSetChanged();
					} else {
						Toast.makeText(
								context,
								context.getResources().getString(
										R.string.no_result_found_error_text),
								Toast.LENGTH_SHORT).show();
					}
				}

			} else if (msg.what == 10) {
				if (progressLayout != null)
					progressLayout.setVisibility(View.GONE);
				queryProgress.setVisibility(View.GONE);
				// Question title matches come from the paged query loader; an empty list shows the
				// no result toast.
				if (queryItems != null) {
					if (queryItems.size() > 0) {
						queryListLayout.setVisibility(View.VISIBLE);
						searchPanel.setVisibility(View.VISIBLE);
						searchPanel.bringToFront();
						hideKeyboard(queryTitleInput);
						queryAdapter = new QueryAdapter(context, queryItems);
						queryList.setAdapter(queryAdapter);
						tibbrUtils.setListViewHeightToContent(queryList);
						queryAdapter.notifyDataSetChanged();
					} else {
						Toast.makeText(
								context,
								context.getResources().getString(
										R.string.no_result_found_error_text),
								Toast.LENGTH_SHORT).show();
					}
				}
			} else if (msg.what == 11) {
				// The loaded question is cached before the detail screen opens with its id and the
				// screen tag.
				if (progressLayout != null)
					progressLayout.setVisibility(View.GONE);

				queryDetailCache.clear();
				queryDetailCache.put(queryMessage.id, queryMessage);
				Intent intent = new Intent(context,
						UIQueryMessageDetailTabletScreen.class);
				Bundle bundle = new Bundle();
				bundle.putInt("messageId", queryMessage.id);
				bundle.putString("screen", "UIQUERYMESSAGESPOST");
				intent.putExtras(bundle);
				context.startActivity(intent);

			} else if (msg.what == 63) {
				if (progressLayout != null)
					progressLayout.setVisibility(View.GONE);
				showLinkPreviews();
			} else if (msg.what == 18) {
				sendPost(false);
			} else if (msg.what == sslPostWhat) {
				showSslRetryDialog(sslPostWhat);
			} else if (msg.what == sslReplyWhat) {
				showSslRetryDialog(sslReplyWhat);
			} else if (msg.what == sslAttachWhat) {
				showSslRetryDialog(sslAttachWhat);
			} else if (msg.what == sslLinkWhat) {
				showSslRetryDialog(sslLinkWhat);
			} else if (msg.what == sslUnknownWhat) {
				showSslRetryDialog(sslUnknownWhat);
			}
		}
	};
	/**
	 * What codes for a failed post, reply, attachment upload, link lookup and target search when
	 * the server certificate is missing. onRequestFailed maps request tags to them.
	 */
	private int sslPostWhat = 101;
	private int sslReplyWhat = 102;
	private int sslAttachWhat = 103;
	private int sslLinkWhat = 104;
	private int sslUnknownWhat = 105;

	/**
	 * The broadcast's "index" extra is the attachment id that addAttachment stored in imageIds.
	 * The entry is dropped from every list, both sets and the map, the icons are updated, and the
	 * gallery gets a new adapter. imageIds.remove receives an int here, so the id is first turned
	 * into a position with indexOf.
	 */
	BroadcastReceiver imageRemoveReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get the position
			int position = intent.getIntExtra("index", -1);
			attachedFilePaths.remove(attachmentMap.get(position).get(
					"filePath"));
			imagePaths.remove(attachmentMap.get(position).get("filePath"));
			if (fileAttachedSet != null
					&& fileAttachedSet.contains(attachmentMap.get(position)
							.get("filePath"))) {
				String path = attachmentMap.get(position).get("filePath");
				fileAttachedSet.remove(path);
				updateFileButtonState();
			}
			if (assetSet != null
					&& assetSet.contains(attachmentMap.get(position).get(
							"filePath"))) {
				String path = attachmentMap.get(position).get("filePath");
				assetSet.remove(path);
				updateAssetButtonState();
			}
			attachmentMap.remove(position);
			imageIds.remove(imageIds.indexOf(position));
			imageGallery.setAdapter(new GalleryImageAdapter(context,
					imagePaths, imageIds));
		}
	};

	/**
	 * Both constructors cast the context to Activity, so the component only works with an Activity
	 * as host.
	 */
	final Context context;
	private Activity activity;
	/**
	 * Reference to this instance for use inside the anonymous listeners and inner classes.
	 */
	private final TabletMessagePostComponent self;
	// Empty list helper instance, used to reflect the UI changes after a post.
	private EmptyListHelper emptyListHelper;
	private SlidingDrawer actionDrawer;
	/**
	 * Source of attachment ids. incrementAndGet makes the first id 1, and ids are not reused
	 * within one instance.
	 */
	private AtomicInteger attachmentCounter;
	private TibbrUtils tibbrUtils;

	/**
	 * Default constructor
	 */
	public TabletMessagePostComponent(Context context) {
		// This constructor leaves tibbrUtils unset until bindReplyView creates it, and has no
		// reply count view to update.
		this.context = context;
		this.activity = (Activity) context;
		this.self = this;
		this.emptyListHelper = null;
		this.actionDrawer = null;
		this.attachmentCounter = new AtomicInteger();
	}

	/**
	 * Overloaded constructor
	 */
	public TabletMessagePostComponent(Context context, TextView replyCountText) {
		// The given view receives the parent's reply count when the composer is reset on a screen
		// that is not a posting screen.
		this.context = context;
		this.activity = (Activity) context;
		this.self = this;
		this.replyCountText = replyCountText;
		this.tibbrUtils = new TibbrUtils(context);
		this.attachmentCounter = new AtomicInteger();
	}

	/**
	 * Builds the horizontal list of link previews for the attached links.
	 */
	private void showLinkPreviews() {
		// A fresh strip is built from the links list every time and replaces whatever the
		// horizontal scroll view held.
		LinearLayout linksLayout = new LinearLayout(context);
		linksLayout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		layoutParam.rightMargin = 2;
		linksLayout.setBackgroundColor(context.getResources().getColor(
				R.color.lighter_gray));
		linksLayout.setPadding(
				TibbrUtils.dipToPixels(context.getResources(), 2),
				TibbrUtils.dipToPixels(context.getResources(), 2), 0,
				TibbrUtils.dipToPixels(context.getResources(), 2));
		linksLayout.setLayoutParams(layoutParam);
		linksLayout.setLayoutParams(layoutParam);

		if (linksLayout.getChildCount() > 0)
			linksLayout.removeAllViews();

		for (int linkIndex = 0; linkIndex < links.size(); linkIndex++) {
			final View linkViewTablet = LayoutInflater.from(context).inflate(
					R.layout.tablet_link_post_view, null);
			ImageView imgPreview = (ImageView) linkViewTablet
					.findViewById(R.id.linkthunmbnailPreview);
			TextView title = (TextView) linkViewTablet
					.findViewById(R.id.linkTitle);
			TextView url = (TextView) linkViewTablet.findViewById(R.id.linkUrl);
			TextView desc = (TextView) linkViewTablet
					.findViewById(R.id.linkDescription);
			ImageView closeLinkImage = (ImageView) linkViewTablet
					.findViewById(R.id.closeLink);
			// Each close icon captures its list index at build time. A click removes that entry
			// from links, re-enables the new post button on the post screen and updates the link
			// icon.
			closeLinkImage.setTag(Integer.valueOf(linkIndex));

			// AQuery loads the preview image into the row by URL, passing memory cache off, file
			// cache on, and zero for target width and fallback.
			imageLoaderView.id(imgPreview).image(
					links.get(linkIndex).previewImage, false, true, 0, 0);
			title.setText(links.get(linkIndex).title);
			url.setText(links.get(linkIndex).url);
			desc.setText(links.get(linkIndex).description);
			final int removeIndex = linkIndex;
			closeLinkImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					links.remove(removeIndex);
					if (context instanceof UITabletMessagePost) {
						((UITabletMessagePost) context).newPostButton
								.setEnabled(true);
					}
					updateLinkIcon();
				}
			});

			linksLayout.addView(linkViewTablet);
		}

		if (linkScroll.getChildCount() > 0) {
			linkScroll.removeAllViews();
		}
		// The scroll view is shown only when there is at least one link preview.
		if (linksLayout.getChildCount() > 0) {
			linkScroll.setVisibility(View.VISIBLE);
			linkScroll.addView(linksLayout);
		}

		// Returns to the main container with the link icon matching the list.
		showPostBarMode(3);
		updateLinkIcon();
	}

	/**
	 * Uploads every pending attachment as a temporary asset; the post itself
	 * is sent once all uploads have returned.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void uploadAttachments(HashMap attachments) {
		// Sends one upload per entry in the map; an empty or null map goes straight to sendPost.
		// The message text must not be empty, otherwise a toast asks for a message and nothing is
		// uploaded.
		if (attachments != null && attachments.size() > 0) {
			if (self.messageInput.getText().toString().trim() != null
					&& self.messageInput.getText().toString().trim().length() > 0) {
				if (progressLayout != null) {
					progressLayout.bringToFront();
					progressLayout.setVisibility(View.VISIBLE);
				}
				if (progressText != null) {
					progressText.setText(context.getResources().getString(
							R.string.posting_text));
				}

				// A new list for each batch, so ids from an earlier batch do not count toward this
				// one.
				uploadedIds = new ArrayList<Integer>();
				Iterator it = attachments.values().iterator();

				String imageUrl = TibbrUtils.buildFullUrl(ApiUrls
						.getTempAssetFilesPath());
				while (it.hasNext()) {
					List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
					// Each value map holds the file path and name. Every upload is a multipart
					// request of type asset with the tag ATTACH_FILE_REQUEST, and its answer
					// arrives in onRequestFinished.
					HashMap attachMap = (HashMap) it.next();
					String fPath = (String) attachMap.get("filePath");
					String fileExt = (String) attachMap.get("fileName");
					nameValuePair.add(new BasicNameValuePair(
							"temp_file[type]", "asset"));

					PostRequestModel2 imageRequest = new PostRequestModel2(
							context);
					imageRequest.secure = true;
					imageRequest.url = "ATTACH_FILE_REQUEST";
					imageRequest.callback = this;
					imageRequest.setCredentials("temp_file[data]", fPath, fileExt);

					imageRequest.execute(imageUrl, nameValuePair,
							"ATTACH_FILE_REQUEST");
				}

			} else {
				Toast.makeText(
						context,
						context.getResources().getString(
								R.string.please_enter_a_message_to_post_error_text),
						Toast.LENGTH_SHORT).show();
			}

		} else {
			sendPost(false);
		}
	}

	/**
	 * Add a bubble view for the selected target to the flow layout.
	 */
	private void addSelectedBubble(final String name, final String value,
			final String kind, final String privacy) {
		// The bubble gets a kind icon on the left (u person, s subject by privacy, g group) and a
		// close icon on the right.
		View bubbleView = LayoutInflater.from(context).inflate(
				R.layout.view_selection_button, null);
		Button bubbleButton = (Button) bubbleView.findViewById(R.id.res);
		bubbleButton.setVisibility(View.VISIBLE);
		bubbleButton.setText("  " + name + "  ");
		if (kind.equalsIgnoreCase("u")) {
			postIcon = context.getResources().getDrawable(
					R.drawable.ic_person_postto);
		} else if (kind.equalsIgnoreCase("s")) {
			if (privacy.equalsIgnoreCase("private")) {
				postIcon = context.getResources().getDrawable(
						R.drawable.ic_privatesubject_post_to);
			} else if (privacy.equalsIgnoreCase("protected")) {
				postIcon = context.getResources().getDrawable(
						R.drawable.ic_protectedsubject_post_to);
			} else {
				postIcon = context.getResources().getDrawable(
						R.drawable.ic_subject_postto);
			}
		} else if (kind.equalsIgnoreCase("g")) {
			postIcon = context.getResources().getDrawable(
					R.drawable.ic_group_postto);
		}
		Drawable closeIcon = context.getResources().getDrawable(
				R.drawable.ic_close2x);
		bubbleButton.setCompoundDrawablesWithIntrinsicBounds(postIcon, null,
				closeIcon, null);
		// The search field is removed and added again after the new bubble, so it stays the last
		// child of the flow.
		bubbleFlow.removeView(bubbleSearchView);
		bubbleFlow.addView(bubbleView);
		bubbleFlow.addView(bubbleSearchView);
		bubbleButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clicking a bubble removes its entries from the four target lists by value, hides
				// the bubble and refreshes the header labels.
				selectedNames.remove(name);
				selectedValues.remove(value);
				selectedKinds.remove(kind);
				selectedPrivacy.remove(privacy);
				v.setVisibility(View.GONE);
				refreshSelectionLabels(selectedValues, selectedNames,
						selectedKinds, selectedPrivacy);
			}
		});
		searchEditText.setFocusableInTouchMode(true);
		searchEditText.requestFocus();
	}

	/**
	 * Requests the link details for the text typed in the link field.
	 */
	private void fetchLinkDetails(boolean cacheEnabled) {
		if (linkEditText.getText().toString().length() > 0) {
			if (progressLayout != null) {
				progressLayout.bringToFront();
				progressLayout.setVisibility(View.VISIBLE);
			}
			String linkUrl = linkEditText.getText().toString()
					.startsWith("http://")
					|| linkEditText.getText().toString().startsWith("https://") ? TibbrUtils
					.buildFullUrl(ApiUrls.buildLinkDetailsUrl(URLEncoder
							.encode(linkEditText.getText().toString().trim())))
					: TibbrUtils.buildFullUrl(ApiUrls
							.buildLinkDetailsUrl(URLEncoder.encode(AppSettings
									.getUrlScheme()
									+ linkEditText.getText().toString().trim())));

			ShowLinksTask linkTask = new ShowLinksTask(context);

			linkTask.cacheEnabled = cacheEnabled;
			linkTask.delegate = this;
			linkTask.execute(linkUrl, "link");
		} else {
			Toast.makeText(
					context,
					context.getResources().getString(
							R.string.please_enter_a_message_to_post_error_text),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The file icon shows as selected while at least one path is in fileAttachedSet.
	 */
	private void updateFileButtonState() {
		if (this.fileAttachedSet != null) {
			if (this.fileAttachedSet.size() > 0) {
				this.fileButton.setVisibility(View.GONE);
				this.fileButtonSel.setVisibility(View.VISIBLE);
			} else {
				this.fileButton.setVisibility(View.VISIBLE);
				this.fileButtonSel.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The asset icon shows as selected while at least one path is in assetSet.
	 */
	private void updateAssetButtonState() {
		if (this.assetSet != null) {
			if (this.assetSet.size() > 0) {
				this.assetButton.setVisibility(View.GONE);
				this.assetButtonSel.setVisibility(View.VISIBLE);
			} else {
				this.assetButton.setVisibility(View.VISIBLE);
				this.assetButtonSel.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shows the link icon when no link is attached and the selected icon
	 * otherwise.
	 */
	final void updateLinkIcon() {
		// The null checks allow for post bars that have no link icons.
		if (links.size() == 0) {
			if (linkIcon != null) {
				linkIcon.setVisibility(View.VISIBLE);
			}
			if (linkIconSel != null) {
				linkIconSel.setVisibility(View.GONE);
			}
		} else {
			if (linkIcon != null) {
				linkIcon.setVisibility(View.GONE);
			}
			if (linkIconSel != null) {
				linkIconSel.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * -1.0 is the value resetPostState gives an unset coordinate. Reporting it as 0 makes
	 * sendPost's test fail when both are unset, so no location parameters are sent.
	 */
	private double getLatitudeOrZero() {
		return selectedLatitude != -1.0 ? selectedLatitude : 0.0;
	}

	private double getLongitudeOrZero() {
		return selectedLongitude != -1.0 ? selectedLongitude : 0.0;
	}

	/**
	 * Master bind method. Depending on the activity that calls this
	 * component, different views and event delegates are bound.
	 */
	public View bindReplyView(View rootView, AQuery imageLoader,
			Button postButton, ImageView headerIcon,
			RelativeLayout postBarLayout, final LinearLayout searchPanelLayout,
			String originScreen, String calledFromContext) {

		// First setup step. It must run before initForScreen, which uses locationContainer,
		// bubbleFlow, bubbleSearchView and postButton found here. Views come from rootView and
		// postBarLayout. Screens without a post button get the short path; the others also get
		// privacy, target search and, on the question screen, title search.
		this.rootView = rootView;
		this.originScreen = originScreen;
		this.postBarLayout = postBarLayout;

		ImageView imageView = (ImageView) rootView
				.findViewById(R.id.profileImage);
		byUserName = (LinkEnabledTextView) rootView
				.findViewById(R.id.byUserName);
		TextView replyCreatedAt = (TextView) rootView
				.findViewById(R.id.reply_createdAt);

		// Initialize rich text editor
		this.messageInput = (CustomEditText) rootView
				.findViewById(R.id.reply_tibMsg);
		// The editor can be missing from the layout, so the formatting toggles are wired only when
		// it exists.
		if (messageInput != null) {
			ToggleButton boldButton = (ToggleButton) postBarLayout
					.findViewById(R.id.btnBold);
			ToggleButton italicButton = (ToggleButton) postBarLayout
					.findViewById(R.id.btnItalics);
			ToggleButton underlineButton = (ToggleButton) postBarLayout
					.findViewById(R.id.btnUnderline);
			actionLayout = (RelativeLayout) postBarLayout
					.findViewById(R.id.lnlAction);
			if (actionLayout != null) {
				actionLayout.setVisibility(View.VISIBLE);
				messageInput.setBoldToggleButton(boldButton);
				messageInput.setItalicsToggleButton(italicButton);
				messageInput.setUnderlineToggleButton(underlineButton);
			}

			messageInput
					.setOnFocusChangeListener(new View.OnFocusChangeListener() {

						@Override
						public void onFocusChange(View v, boolean hasFocus) {
						}
					});
			messageInput.setEventBack(editorListener);
		}

		// Load bottom panel
		locationLayout = (LinearLayout) rootView
				.findViewById(R.id.layoutForLocation);
		photoLayout = (RelativeLayout) rootView
				.findViewById(R.id.layoutForTakephoto);
		linkLayout = (RelativeLayout) rootView.findViewById(R.id.layoutForLink);
		mainPostContainer = (RelativeLayout) rootView
				.findViewById(R.id.mainMessagePostContainer);
		Button photoButton = (Button) rootView
				.findViewById(R.id.captureImageButton);
		Button videoButton = (Button) rootView
				.findViewById(R.id.takeVideoButton);
		Button galleryButton = (Button) rootView
				.findViewById(R.id.chooseFromGalleryButton);
		Button fileSearchButton = (Button) rootView
				.findViewById(R.id.cancelTakePhotoContainer);
		closeLinkIcon = (ImageView) rootView.findViewById(R.id.closeFromLink);
		okLinkIcon = (ImageView) rootView.findViewById(R.id.okFromLink);
		placesList = (ListView) rootView.findViewById(R.id.listViewforData);
		// The location listener and manager are kept so that removeLocationUpdates can unregister
		// the listener.
		locationUpdater = new LocationUpdateListener();
		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);

		linkEditText = (EditText) rootView.findViewById(R.id.linkEditText);
		linkEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The link panel icons switch to their active images while the field has text.
				if (s.length() > 0) {
					closeLinkIcon.setImageResource(R.drawable.panel_close_sel);
					okLinkIcon.setImageResource(R.drawable.check_mark_sel);
				} else {
					closeLinkIcon.setImageResource(R.drawable.panelclose);
					okLinkIcon.setImageResource(R.drawable.check_mark);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		searchField = (EditText) rootView.findViewById(R.id.textviewForSearch);
		// Bind attachment button click listeners
		photoButton.setOnClickListener(attachClick);
		videoButton.setOnClickListener(attachClick);
		galleryButton.setOnClickListener(attachClick);

		this.postButton = postButton;
		this.headerIcon = headerIcon;

		fileAttachmentContainer = (LinearLayout) rootView
				.findViewById(R.id.fileAssetContainer);

		RelativeLayout assetSelContainer = (RelativeLayout) postBarLayout
				.findViewById(R.id.assetButtonContainer);
		assetButton = (ImageView) postBarLayout.findViewById(R.id.assetButton);
		assetButtonSel = (ImageView) postBarLayout
				.findViewById(R.id.assetButton_sel);
		RelativeLayout filesSelContainer = (RelativeLayout) postBarLayout
				.findViewById(R.id.fileSelContainer);
		fileButton = (ImageView) postBarLayout.findViewById(R.id.fileButton);
		fileButtonSel = (ImageView) postBarLayout
				.findViewById(R.id.fileButton_sel);
		RelativeLayout mentionButtonContainer = (RelativeLayout) postBarLayout
				.findViewById(R.id.createMentionContainer);

		mentionButton = (ImageView) postBarLayout
				.findViewById(R.id.createMentionButton);
		mentionButtonSel = (ImageView) postBarLayout
				.findViewById(R.id.createMentionButtonSel);
		locationOnIcon = (ImageView) postBarLayout
				.findViewById(R.id.LocationImageView_on);
		locationOffIcon = (ImageView) postBarLayout
				.findViewById(R.id.LocationImageView_off);
		locationContainer = postBarLayout.findViewById(R.id.LocationContainer);

		RelativeLayout linkSelContainer = (RelativeLayout) postBarLayout
				.findViewById(R.id.linkContainer);
		linkIcon = (ImageView) postBarLayout
				.findViewById(R.id.linkButton_unselected);
		linkIconSel = (ImageView) postBarLayout
				.findViewById(R.id.linkButton_selected);

		if (linkSelContainer != null) {
			linkSelContainer.setOnClickListener(attachClick);
		}
		linkScroll = (HorizontalScrollView) rootView
				.findViewById(R.id.linkHorizontalScrollView);

		showMapButton = (ImageView) rootView.findViewById(R.id.showMapButton);
		userLocationText = (TextView) rootView
				.findViewById(R.id.userLocationTextForReplyPost);

		postBar = (RelativeLayout) rootView
				.findViewById(R.id.listRowMessageList_post_bar);
		addCommentBar = (RelativeLayout) rootView
				.findViewById(R.id.addCommentBar);

		imageGallery = (Gallery) rootView.findViewById(R.id.gallery);

		attachmentContainer = (ViewGroup) rootView
				.findViewById(R.id.fileAssetContainerForMessagePost);
		fileAssetContainer = (ViewGroup) rootView
				.findViewById(R.id.fileAssetContainer);
		// The file row container starts hidden.
		fileAssetContainer.setVisibility(View.GONE);

		scrollView = (ScrollView) rootView
				.findViewById(R.id.scrollViewContainerForMessagePost);
		scrollView.setVisibility(View.VISIBLE);
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("Loading...");

		if (messageInput != null) {
			messageInput.setFocusable(true);
			messageInput.requestFocus();
			showKeyboard(messageInput);
		}
		if (queryTitleInput != null) {
			queryTitleInput.setFocusable(true);
			queryTitleInput.requestFocus();
			showKeyboard(queryTitleInput);
		}
		/* Determine if coming from reply or compose */
		boolean isReplyMode = false;
		// Each host exposes its reply state under a different field, and the event screen uses its
		// sending flag. Any failure leaves the value false.
		try {
			if (context instanceof UITabletMessagePost) {
				isReplyMode = ((UITabletMessagePost) context).isReply;
			} else if (context instanceof UIMessageDetailScreen) {
				isReplyMode = ((UIMessageDetailScreen) context).isReplyMode;
			} else if (context instanceof UITabletQueryMessagePost) {
				isReplyMode = ((UITabletQueryMessagePost) context).isReply;
			} else if (context instanceof UIEventAddEventActivity) {
				isReplyMode = ((UIEventAddEventActivity) context).isSending;
			}
		} catch (Exception e) {
		}

		fileSearchButton.setOnClickListener(replyClose);
		closeLinkIcon.setOnClickListener(replyClose);
		okLinkIcon.setOnClickListener(closeLinkClick);
		String apiVersion = AppSettings.getApiVersion();
		// Only the first three characters of the API version are parsed. "3.2.1" becomes 3.2,
		// which is at least 3.2, so location shows; "3.1" hides it.
		if (apiVersion.length() > 3) {
			apiVersion = apiVersion.substring(0, 3);
		}
		if (Float.valueOf(apiVersion) >= 3.2) {
			locationContainer.setVisibility(View.VISIBLE);
		} else {
			locationContainer.setVisibility(View.GONE);
		}
		/**
		 * Check mentions permission
		 */
		boolean mentions = AppSettings.isMentions();
		// The mention button shows only when mentions are enabled in the settings.
		if (mentions) {
			mentionButtonContainer.setVisibility(View.VISIBLE);
		} else {
			mentionButtonContainer.setVisibility(View.GONE);
		}
		mentionButtonContainer.setOnClickListener(mentionClick);

		// Pick the progress views of the hosting screen
		if (context instanceof UITabletMessagePost) {
			// The progress views belong to the host. On the question detail screen, the label on
			// the post button picks the question fragment or the answer fragment.
			progressLayout = ((UITabletMessagePost) context).loadingContainer;
			progressText = ((UITabletMessagePost) context).loadingText;
		} else if (context instanceof UIMessageDetailScreen) {
			progressLayout = ((UIMessageDetailScreen) context).loadingContainer;
			progressText = ((UIMessageDetailScreen) context).loadingText;
		} else if (context instanceof UITabletMessageEditPost) {
			progressLayout = ((UITabletMessageEditPost) context).loadingContainer;
			progressText = ((UITabletMessageEditPost) context).loadingText;
		} else if (context instanceof UITabletQueryMessagePost) {
			progressLayout = ((UITabletQueryMessagePost) context).loadingContainer;
			progressText = ((UITabletQueryMessagePost) context).loadingText;
		} else if (context instanceof UIEventAddEventActivity) {
			progressLayout = ((UIEventAddEventActivity) context).loadingContainer;
			progressText = ((UIEventAddEventActivity) context).loadingText;
		} else if (context instanceof UISharePostingTabletScreen) {
			progressLayout = ((UISharePostingTabletScreen) context).loadingContainer;
			progressText = ((UISharePostingTabletScreen) context).loadingText;
		} else if (context instanceof UIQueryMessageDetailTabletScreen) {
			if (postButton
					.getText()
					.toString()
					.equalsIgnoreCase(
							context.getResources().getString(
									R.string.message_post_button))) {
				progressLayout = ((UIQueryMessageDetailTabletScreen) context).questionFragment.loadingContainer;
				progressText = ((UIQueryMessageDetailTabletScreen) context).questionFragment.loadingText;
			} else if (postButton
					.getText()
					.toString()
					.equalsIgnoreCase(
							context.getResources().getString(
									R.string.message_answer_button))) {
				progressLayout = ((UIQueryMessageDetailTabletScreen) context).answerFragment.loadingContainer;
				progressText = ((UIQueryMessageDetailTabletScreen) context).answerFragment.loadingText;
			}
		}
		// Screens that only reply inline hide the post button. The posting screens also get the
		// privacy lock and the target search set up.
		if (!(context instanceof UITabletMessageEditPost)
				&& !(context instanceof UITabletMessagePost)
				&& !(context instanceof UITabletQueryMessagePost)
				&& !(context instanceof UISharePostingTabletScreen)
				&& !(context instanceof UIEventAddEventActivity)) {
			this.postButton.setVisibility(View.GONE);
			messageInput.setHint(context.getResources().getString(
					R.string.share_something_hint_text));
		} else {
			privateLockTop = (ImageView) rootView
					.findViewById(R.id.Privatelock);
			privacyContainer = (RelativeLayout) postBarLayout
					.findViewById(R.id.filterPrivatePublicPost);
			privateLockIcon = (ImageView) postBarLayout
					.findViewById(R.id.private_lock);
			privateLockSelIcon = (ImageView) postBarLayout
					.findViewById(R.id.private_lock_sel);

			this.postButton.setVisibility(View.VISIBLE);
			if (messageInput != null) {
				messageInput.setHint(context.getResources().getString(
						R.string.share_something_hint_text));
			}
			if (context instanceof UIEventAddEventActivity) {
				messageInput.setHint(context.getResources().getString(
						R.string.what_are_you_planning));
			}

			// Setup search here
			searchPanel = searchPanelLayout;
			Button searchByPostIdClose = (Button) searchPanelLayout
					.findViewById(R.id.closeSearchButton);
			Button searchByTitleClose = (Button) searchPanelLayout
					.findViewById(R.id.closeSearchButton);

			privacyContainer.setOnClickListener(attachClick);
			this.bubbleImage = (ImageView) rootView
					.findViewById(R.id.bubbleImage);
			this.bubbleName = (TextView) rootView.findViewById(R.id.bubbleName);

			// When isPrivate is already set before binding, the lock shows as on and cannot be
			// clicked.
			if (this.isPrivate) {
				privacyContainer.setClickable(false);
				privateLockTop.setVisibility(View.VISIBLE);
				privateLockIcon.setVisibility(View.GONE);
				privateLockSelIcon.setVisibility(View.VISIBLE);
			} else {
				privateLockTop.setVisibility(View.GONE);
				privateLockIcon.setVisibility(View.VISIBLE);
				privateLockSelIcon.setVisibility(View.GONE);
			}

			// Replies, and posts made inside a subject or group, take their privacy from where
			// they are posted, so the lock is hidden and not clickable.
			if (isReplyMode
					|| this.originScreen.equalsIgnoreCase("UISubjectWallScreen")
					|| context instanceof UISubjectWallScreen
					|| this.originScreen.equalsIgnoreCase("UIGroupScreen")
					|| context instanceof UIGroupScreen
					|| calledFromContext.equalsIgnoreCase("g")) {

				privacyContainer.setClickable(false);
				privateLockIcon.setVisibility(View.GONE);
				privateLockSelIcon.setVisibility(View.GONE);
				// Only the tablet post screen labels its lock; the label goes with it.
				View privateLabel = postBarLayout.findViewById(R.id.private_lock_text);
				if (privateLabel != null) {
					privateLabel.setVisibility(View.GONE);
				}
			}

			flowLayout = (RelativeLayout) rootView
					.findViewById(R.id.flowlayout);
			// Replies and edits keep their targets, so the target row is hidden there.
			if (isReplyMode) {
				flowLayout.setVisibility(View.GONE);
			} else if (context instanceof UITabletMessageEditPost) {
				flowLayout.setVisibility(View.GONE);
			} else {
				flowLayout.setVisibility(View.VISIBLE);
			}

			// The search field is inflated here but added to the flow only by initForScreen.
			bubbleSearchView = LayoutInflater.from(context).inflate(
					R.layout.view_search_bubble, null);
			searchEditText = (EditText) bubbleSearchView
					.findViewById(R.id.search);
			bubbleFlow = (FlowLayout) rootView
					.findViewById(R.id.SelectedBubbleLayout);
			bubbleFlow.setVisibility(View.VISIBLE);
			bubbleList = (ListView) rootView.findViewById(R.id.bubbleSearch);
			bubbleList.setVisibility(View.VISIBLE);
			listLayout = (LinearLayout) rootView.findViewById(R.id.listlayout);
			searchProgress = (ProgressBar) bubbleSearchView
					.findViewById(R.id.progressbarSearch);
			searchProgress.setVisibility(View.GONE);
			searchEditText.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					self.postBarLayout.setVisibility(View.VISIBLE);
					searchEditText.requestFocus();
					showKeyboard(searchEditText);
					return false;
				}
			});
			bubbleFlow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					self.postBarLayout.setVisibility(View.VISIBLE);
					searchEditText.requestFocus();
					showKeyboard(searchEditText);
				}
			});
			// Setup a timer on the editText
			searchEditText.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					// The loop body runs at most once, because it sets the timer to null.
					while (messageSearchTimer != null) {
						messageSearchTimer.cancel();
						messageSearchTimer = null;
					}

					// Emptying the field clears and hides the suggestion list.
					if (s.length() == 0 && bubbleAdapter != null) {
						listLayout.setVisibility(View.GONE);
						bubbleAdapter.clear();
						bubbleAdapter.notifyDataSetChanged();
						searchPanelLayout.setVisibility(View.GONE);
					}

					// A search needs at least three characters. Typing "ann" starts the timer,
					// "anna" restarts it, and searchTargets runs 3000 ms after the last change.
					if (s.length() > 2) {
						messageSearchTimer = new MessageSearchTimer(
								debounceDelayMs, tickIntervalMs);
						messageSearchTimer.start();
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});

			// Closing the suggestion panel clears the field and the list and returns focus to the
			// message.
			searchByPostIdClose.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					listLayout.setVisibility(View.GONE);
					searchEditText.setText("");
					bubbleAdapter.clear();
					bubbleAdapter.notifyDataSetChanged();
					searchPanelLayout.setVisibility(View.GONE);
					messageInput.requestFocus();
					showKeyboard(messageInput);
				}
			});

			// The question screen adds a title field whose text searches existing questions, with
			// the same debounce as the target search.
			if (context instanceof UITabletQueryMessagePost) {
				rootView.findViewById(R.id.flowlayout2).setVisibility(
						View.VISIBLE);
				this.queryTitleInput = (EditText) rootView
						.findViewById(R.id.queryTitleEditText);
				queryTitleInput.setVisibility(View.VISIBLE);
				queryProgress = (ProgressBar) rootView
						.findViewById(R.id.progressbarSearch2);
				queryProgress.setVisibility(View.GONE);

				queryList = (ListView) rootView.findViewById(R.id.bubbleSearch2);
				queryList.setVisibility(View.VISIBLE);
				queryListLayout = (LinearLayout) rootView
						.findViewById(R.id.listlayout2);

				queryTitleInput.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						self.postBarLayout.setVisibility(View.VISIBLE);
						queryTitleInput.requestFocus();
						showKeyboard(searchEditText);
						return false;
					}
				});

				queryTitleInput.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						self.postBarLayout.setVisibility(View.VISIBLE);
						queryTitleInput.requestFocus();
						showKeyboard(searchEditText);
					}
				});

				queryTitleInput.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						while (querySearchTimer != null) {
							querySearchTimer.cancel();
							querySearchTimer = null;
						}
						if (s.length() == 0 && queryAdapter != null) {
							queryListLayout.setVisibility(View.GONE);
							queryAdapter.clear();
							queryAdapter.notifyDataSetChanged();
							searchPanelLayout.setVisibility(View.GONE);
						}
						if (s.length() > 2) {
							querySearchTimer = new QuerySearchTimer(
									debounceDelayMs, tickIntervalMs);
							querySearchTimer.start();
						}
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
					}
				});

				// Both close buttons were looked up with the same id, so on the question screen
				// this listener replaces the one set above.
				searchByTitleClose.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						queryListLayout.setVisibility(View.GONE);
						searchPanelLayout.setVisibility(View.GONE);
						queryTitleInput.requestFocus();
						showKeyboard(queryTitleInput);
					}
				});
			}

		}

		if (messageInput != null) {
			showKeyboard(messageInput);
		}
		this.tibbrUtils = new TibbrUtils(context);
		if (messageInput != null) {
			messageInput
					.setOnEditorActionListener(new TextView.OnEditorActionListener() {

						@Override
						public boolean onEditorAction(TextView v, int actionId,
								KeyEvent event) {
							// Action id 6 is the keyboard's Done action, which posts the same way
							// as the post button.
							if (actionId == 6) {
								checkPrivacyAndPost();
							}
							return false;
						}
					});

			// Watches for @ or # while mentions are enabled. Example: with @ typed at index 3,
			// mentionStart becomes 3 and mentionEnd 5. After two more letters the cursor is at 6,
			// and 5 equals 6 minus 1, so the letters at indexes 4 and 5 become the query. The
			// lookup screen then starts with request code 64 and type mention, or hashtag for #.
			messageInput.addTextChangedListener(new TextWatcher() {
				private int mentionEnd;

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					boolean mentions = AppSettings.isMentions();
					try {
						if (mentions) {
							// Typing @ or # starts a mention / hashtag lookup
							if (s.charAt(start) == '@' || s.charAt(start) == '#') {
								mentionStart = start;
								mentionEnd = mentionStart + 2;
								isMentionActive = true;
							}

							if (isMentionActive
									&& s.length() == mentionStart + 1) {
								mentionQuery = String.valueOf(s);
							}
							if (isMentionActive
									&& mentionEnd == messageInput
											.getSelectionStart() - 1
									&& (s.charAt(mentionStart) == '@' || s
											.charAt(mentionStart) == '#')) {
								mentionQuery = s.toString().substring(
										mentionStart + 1, mentionStart + 3);
								isMentionActive = false;
								Intent intent = new Intent(context,
										UIListWithSearch.class);
								if (s.charAt(mentionStart) == '@') {
									intent.putExtra("type", "mention");
								} else {
									intent.putExtra("type", "hashtag");
								}
								intent.putExtra("charSearch", mentionQuery);
								self.activity.startActivityForResult(intent, 64);
							}

						}
					} catch (Exception ex) {
						// Reading the character at start can throw, for example after a deletion
						// where start equals the new length. The exception is logged and that text
						// change is otherwise ignored.
						ex.printStackTrace();
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
		}
		// The loader is kept for the suggestion rows, and a copy recycled for the root view loads
		// the profile picture and link previews.
		this.imageLoader = imageLoader;
		// Now bind profile image
		this.imageLoaderView = imageLoader.recycle(rootView);

		// The profile image setting is a comma-separated string, and its fourth field is the image
		// path.
		String imageUrl = AppSettings.getLoggedInUserProfileImage().split(",")[3];
		if (imageUrl != null) {
			ImageOptions displayOptions = new ImageOptions();
			displayOptions.memCache = true;
			displayOptions.fileCache = true;
			this.imageLoaderView.id(imageView).image(
					TibbrUtils.buildFullUrl(imageUrl), displayOptions);
		}
		// Html.fromHtml turns the b tags into bold text.
		if (replyToName != null) {
			String replyString = "<b>" + AppSettings.getUserFullName() + "</b> "
					+ context.getResources().getString(R.string.replying_to_text)
					+ " <b>" + replyToName + "</b>";
			byUserName.setText(Html.fromHtml(replyString));
		} else if (byUserName != null) {
			byUserName.setText(AppSettings.getUserFullName());
		}
		if (replyCreatedAt != null) {
			replyCreatedAt.setVisibility(View.GONE);
		}

		/* Bind the attach button */
		assetButton.setVisibility(View.VISIBLE);
		// The attach icons start unselected, whatever a previous post left behind.
		assetButtonSel.setVisibility(View.GONE);
		fileButton.setVisibility(View.VISIBLE);
		fileButtonSel.setVisibility(View.GONE);

		assetSelContainer.setOnClickListener(attachClick);
		filesSelContainer.setOnClickListener(attachClick);
		if (messageInput != null) {
			messageInput.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Clicking the message clears any half-typed target search and brings the post
					// bar back.
					messageInput.clearFocus();
					showKeyboard(messageInput);
					if (searchEditText != null) {
						searchEditText.setText("");
					}
					self.postBarLayout.setVisibility(View.VISIBLE);
				}
			});
			messageInput.setLongClickable(true);
		}

		if (queryTitleInput != null) {
			queryTitleInput.requestFocus();
		}
		return rootView;
	}

	/**
	 * Runs when the post button or the keyboard's Done action fires. It checks the chosen targets
	 * against the privacy setting, then either sends at once or shows a dialog whose OK sends with
	 * the adjusted setting. Cancel only closes the dialog, and nothing is sent.
	 */
	public void checkPrivacyAndPost() {
		if (messageInput != null) {
			InputMethodManager imm = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard is hidden before any dialog appears.
			imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
		}
		boolean isReplyMode = false;
		boolean sharedPrivate;
		try {
			if (context instanceof UITabletMessagePost) {
				isReplyMode = ((UITabletMessagePost) context).isReply;
			} else if (context instanceof UIMessageDetailScreen) {
				isReplyMode = ((UIMessageDetailScreen) context).isReplyMode;
			}
		} catch (Exception e) {
		}

		try {
			if (context instanceof UITabletMessagePost) {
				sharedPrivate = ((UITabletMessagePost) context).isPrivate;
				isReplyMode = ((UITabletMessagePost) context).isReply;
			} else if (context instanceof UIMessageDetailScreen) {
				sharedPrivate = ((UIMessageDetailScreen) context).replyPending;
				isReplyMode = ((UIMessageDetailScreen) context).isReplyMode;
			} else {
				sharedPrivate = false;
			}
		} catch (Exception e) {
			sharedPrivate = false;
		}
		// Case of a subject target on a private post with no private target. OK removes one "s"
		// kind, makes the post public and sends it.
		if (selectedKinds != null && !selectedKinds.isEmpty()
				&& selectedKinds.contains("s") && this.isPrivate == true
				&& !selectedPrivacy.contains("private")) {
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			alert.setTitle("");
			alert.setMessage(context.getResources().getString(
					R.string.private_post_with_Public_alert_text));
			alert.setNeutralButton(
					context.getResources().getString(R.string.ok_button),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							selectedKinds.remove("s");
							isPrivate = false;
							sendPost(false);
						}
					});
			alert.setNegativeButton(
					context.getResources().getString(
							R.string.cancel_text_capital_button),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			alert.show();
		} else if (selectedPrivacy != null && !selectedPrivacy.isEmpty()
				&& selectedPrivacy.contains("private")
				&& this.isPrivate == false
				&& selectedPrivacy.contains("public")) {
			// Case of private and public targets together on a public post. OK drops one "private"
			// entry and sends the post public.
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			alert.setTitle("");
			alert.setMessage(context.getResources().getString(
					R.string.on_select_private_text));
			alert.setNeutralButton(
					context.getResources().getString(R.string.ok_button),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							selectedPrivacy.remove("private");
							isPrivate = false;
							sendPost(false);
						}
					});
			alert.setNegativeButton(
					context.getResources().getString(
							R.string.cancel_text_capital_button),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			alert.show();
		} else if (selectedKinds != null && !selectedKinds.isEmpty()
				&& selectedPrivacy != null && !selectedPrivacy.isEmpty()) {
			// When there are as many kinds as privacy values, the loop looks for both a public and
			// a private entry. If both are found on a public post, a dialog confirms before
			// sending.
			if (selectedKinds.size() == selectedPrivacy.size()) {
				boolean containsPublic = false, containsPrivate = false;
				for (int privIndex = 0; privIndex < selectedKinds.size(); privIndex++) {
					if (selectedPrivacy.get(privIndex).equalsIgnoreCase("public")) {
						containsPublic = true;
					} else if (selectedPrivacy.get(privIndex).equalsIgnoreCase(
							"private")) {
						containsPrivate = true;
					}
				}
				if (containsPublic && containsPrivate && !isPrivate) {
					AlertDialog.Builder alert = new AlertDialog.Builder(context);
					alert.setTitle("");
					alert.setMessage(context.getResources().getString(
							R.string.on_select_private_text));
					alert.setNeutralButton(
							context.getResources().getString(R.string.ok_button),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									isPrivate = false;
									sendPost(false);
								}
							});
					alert.setNegativeButton(
							context.getResources().getString(
									R.string.cancel_text_capital_button),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					alert.show();

				} else {
					sendPost(false);
				}

			} else {
				sendPost(false);
			}

		} else {
			// Case of a reply inside a private parent that has mentions. A public subject named in
			// the text triggers the check. The reply is sent directly when one of the parent's
			// subjects is also mentioned; otherwise a dialog confirms first.
			if ((isReplyMode || sharedPrivate) && parentMessage != null
					&& parentMessage.privateMessage && mentionNames != null
					&& mentionNames.size() > 0) {
				boolean isPrivatePost = false;
				for (int privIndex = 0; privIndex < mentionNames.size(); privIndex++) {
					if ((messageInput.getText().toString().contains(mentionNames
							.get(privIndex)))
							&& mentionPrivate.get(privIndex) == false
							&& mentionKinds.get(privIndex).contains("s")) {
						isPrivatePost = true;
					}
				}
				boolean containsExistingGroupSubject = false;
				for (int privIndex = 0; privIndex < parentMessage.subjects
						.size(); privIndex++) {
					if (mentionNames.contains(parentMessage.subjects.get(
							privIndex).name)) {
						containsExistingGroupSubject = true;
					}
				}
				if (containsExistingGroupSubject && isPrivatePost) {
					sendPost(false);
				} else {
					if (isPrivatePost) {
						AlertDialog.Builder alert = new AlertDialog.Builder(
								context);
						alert.setTitle("");
						alert.setMessage(context.getResources().getString(
								R.string.on_select_private_subject_text));
						alert.setNeutralButton(context.getResources()
								.getString(R.string.ok_button),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										sendPost(false);
									}
								});
						alert.setNegativeButton(
								context.getResources().getString(
										R.string.cancel_text_capital_button),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						alert.show();
					} else {
						sendPost(false);
					}
				}

			} else {
				sendPost(false);
			}
		}

	}

	/**
	 * The dialog cannot be canceled, so the user must choose. Yes retries the failed request with
	 * its cache flag set to true; No logs out. The reply source has no retry branch, so for it Yes
	 * only closes the dialog.
	 */
	public void showSslRetryDialog(final int requestSource) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setCancelable(false);
		alertDialog.setTitle(context
				.getString(R.string.server_certificate_error_dialog_title));
		alertDialog.setMessage(context
				.getString(R.string.server_certificate_error_dialog_message));

		alertDialog.setPositiveButton(context.getString(R.string.yes_button),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (requestSource == sslPostWhat) {
							sendPost(true);
						} else if (requestSource == sslAttachWhat) {
							uploadAttachments(attachmentMap);
						} else if (requestSource == sslLinkWhat) {
							fetchLinkDetails(true);
						} else if (requestSource == sslUnknownWhat) {
							searchEditText.getText().toString().trim();
							searchTargets(true);
						}
						dialog.dismiss();
					}
				});

		alertDialog.setNegativeButton(context.getString(R.string.no_text_button),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						TibbrUtils.logout(context);
						dialog.dismiss();
					}
				});

		alertDialog.show();
	}

	/**
	 * Registers a mention picked from the search list and inserts its name at
	 * the mention position.
	 */
	public void addMention(int id, String name, String kind, boolean isPrivateTarget) {
		// Needs initForScreen to have created the mention lists. Appends the mention to the four
		// lists, then replaces the text from mentionStart to the cursor with the plain name.
		// Example: "Hi @op", with @ at 3 and the cursor at 6, becomes "Hi Ops"; sendPost later
		// turns that name into a mention token.
		showKeyboard(messageInput);
		mentionIds.add(Integer.valueOf(id));
		mentionKinds.add(kind);
		mentionPrivate.add(Boolean.valueOf(isPrivateTarget));
		mentionNames.add(name.trim());
		if (messageInput != null) {
			int selectionEnd = messageInput.getSelectionEnd();
			int start = this.mentionStart;
			try {
				// min and max keep the range valid when the cursor sits before the mention start.
				messageInput.getText().replace(Math.min(start, selectionEnd),
						Math.max(start, selectionEnd), name, 0, name.length());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void hideKeyboard(EditText editText) {
		if (editText != null) {
			InputMethodManager imm = (InputMethodManager) this.context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
	}

	/**
	 * Initializer convenience method. Depending on the context sets up values.
	 */
	public void initForScreen(MessageListAdapter listAdapter, int mode,
			String name, String value, String type, String privacyID,
			Activity activity) {
		// Second setup step, after bindReplyView. mode is the post bar mode to open; name, value,
		// type and privacyID describe the first target. New lists replace the static target lists
		// and the mention lists, for every instance.
		forceMentionAdd = false;
		this.activity = activity;
		this.listAdapter = listAdapter;
		locationContainer.setOnClickListener(attachClick);
		this.selectedValues = new ArrayList<String>();
		selectedNames = new ArrayList<String>();
		selectedKinds = new ArrayList<String>();
		selectedPrivacy = new ArrayList<String>();
		mentionIds = new ArrayList<Integer>();
		mentionNames = new ArrayList<String>();
		mentionKinds = new ArrayList<String>();
		mentionPrivate = new ArrayList<Boolean>();
		// Hide default privacy selection container
		if (type.equalsIgnoreCase("s")) {
			if (privacyContainer != null) {
				privacyContainer.setVisibility(View.GONE);
			}
		} else if (privacyContainer != null) {
			privacyContainer.setVisibility(View.VISIBLE);
		}

		/* Determine if coming from reply or compose */
		boolean isReplyMode = false;
		try {
			if (context instanceof UITabletMessagePost) {
				isReplyMode = ((UITabletMessagePost) context).isReply;
			} else if (context instanceof UIMessageDetailScreen) {
				isReplyMode = ((UIMessageDetailScreen) context).isReplyMode;
			} else if (context instanceof UITabletQueryMessagePost) {
				isReplyMode = ((UITabletQueryMessagePost) context).isReply;
			} else if (context instanceof UIEventAddEventActivity) {
				isReplyMode = ((UIEventAddEventActivity) context).isSending;
			}
		} catch (Exception e) {
		}
		try {
			if (context instanceof UITabletMessagePost) {
				sharedPrivate = ((UITabletMessagePost) context).isPrivate;
			}
			if (context instanceof UIMessageDetailScreen) {
				sharedPrivate = ((UIMessageDetailScreen) context).replyPending;
			}
		} catch (Exception e) {
			sharedPrivate = false;
		}
		// A reply, or shared reply, to a private message is private too.
		if (sharedPrivate || isReplyMode) {
			if (parentMessage != null && parentMessage.privateMessage) {
				this.isPrivate = true;
			}
		}

		if (context instanceof UITabletMessageEditPost
				|| context instanceof UITabletMessagePost
				|| context instanceof UITabletQueryMessagePost
				|| context instanceof UISharePostingTabletScreen
				|| context instanceof UIEventAddEventActivity) {

			// The bubble search is not added on the edit screen.
			if (!(context instanceof UITabletMessageEditPost)) {
				bubbleFlow.addView(bubbleSearchView);
			}

			if ((context instanceof UITabletQueryMessagePost) && isQueryEdit
					&& editMessage != null) {
				messageInput.setText(editMessage.richContent);
			}

			boolean isReplyMode1;
			try {
				isReplyMode1 = context instanceof UITabletMessagePost ? ((UITabletMessagePost) context).isReply
						: false;
				if (context instanceof UIMessageDetailScreen) {
					isReplyMode1 = ((UIMessageDetailScreen) context).isReplyMode;
				}
			} catch (Exception e) {
				isReplyMode1 = false;
			}
			// Mode 0 opens the check-in screen, which needs fine location. Without it, the
			// permission is requested with the same code 139 as the location button.
			if (mode == 0
					&& !PermissionHelper.isGranted(this.context,
							"android.permission.ACCESS_FINE_LOCATION")) {
				PermissionHelper.requestPermission(activity,
						"android.permission.ACCESS_FINE_LOCATION", 139,
						R.string.activity_main_rational_location_permission);
			} else {
				showPostBarMode(mode);
			}

			if (!isReplyMode1) {
				bubbleList
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> adapterView,
									View view, int pos, long id) {
								// Filler rows and targets already chosen are ignored. A new pick
								// adds a bubble, appends to the four lists together and closes the
								// suggestions.
								selectedItem = (SearchItem) adapterView
										.getAdapter().getItem(pos);

								if (!selectedValues.contains(selectedItem.value)
										&& !selectedItem.image
												.equalsIgnoreCase("ab12")) {
									searchEditText.setText("");
									searchPanel.setVisibility(View.GONE);
									addSelectedBubble(selectedItem.caption,
											selectedItem.value,
											selectedItem.type,
											selectedItem.subtype);

									selectedValues.add(selectedItem.value);
									selectedNames.add(selectedItem.caption);
									selectedKinds.add(selectedItem.type);
									selectedPrivacy.add(selectedItem.subtype);
									refreshSelectionLabels(selectedValues,
											selectedNames, selectedKinds,
											selectedPrivacy);
									listLayout.setVisibility(View.GONE);
									bubbleAdapter.clear();
									hideKeyboard(searchEditText);
									searchEditText.requestFocus();
									searchEditText.setFocusable(true);
									searchEditText.setFocusableInTouchMode(true);

									bubbleAdapter.notifyDataSetChanged();
								}
							}
						});
				if (queryList != null) {
					queryList
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(
										AdapterView<?> adapterView, View view,
										int pos, long id) {
									// A matching question is loaded and opened rather than added
									// as a target.
									TabletMessagePostComponent.this.selectedQuery = (QuestionThread) adapterView
											.getAdapter().getItem(pos);

									TabletMessagePostComponent.this.displayQuestion(String
											.valueOf(selectedQuery.messageId));
								}
							});
				}
				// The first target joins the lists. An empty type becomes a user with public
				// privacy, and a missing privacyID becomes "public".
				if (!type.trim().equalsIgnoreCase("")) {
					selectedKinds.add(type.trim());
					if (privacyID != null
							&& !privacyID.trim().equalsIgnoreCase("")) {
						this.addSelectedBubble(name, value, type.trim(),
								privacyID);
					} else {
						this.addSelectedBubble(name, value, type.trim(),
								"public");
					}
				} else {
					selectedKinds.add("u");
					this.addSelectedBubble(name, value, "u", "public");
				}
				if (privacyID != null && !privacyID.trim().equalsIgnoreCase("")) {
					selectedPrivacy.add(privacyID.trim());
				} else {
					selectedPrivacy.add("public");
				}
				if (messageInput != null) {
					messageInput.requestFocus();
				}
				// On a private post, the logged-in user's own name and login are removed when the
				// name is listed; otherwise the first target's value and name are added.
				if (this.isPrivate) {
					if (selectedNames.contains(AppSettings.getUserFullName())) {
						selectedNames.remove(AppSettings.getUserFullName());
						selectedValues.remove(AppSettings
								.getLoggedInUserLoginName());
						refreshSelectionLabels(selectedValues, selectedNames,
								selectedKinds, selectedPrivacy);
					} else {
						selectedValues.add(value);
						selectedNames.add(name);
						refreshSelectionLabels(selectedValues, selectedNames,
								selectedKinds, selectedPrivacy);
					}
				} else {
					// Outside the detail screen, the header shows the first target with an icon
					// chosen from the first kind, as refreshSelectionLabels does.
					if (!(context instanceof UIMessageDetailScreen)
							&& bubbleName != null) {
						bubbleName.setVisibility(View.VISIBLE);
						bubbleName.setText(name);
						bubbleImage.setVisibility(View.VISIBLE);

						if (selectedKinds != null
								&& selectedKinds.get(0).equalsIgnoreCase("u")) {
							bubbleImage
									.setImageResource(R.drawable.ic_post_person);
						} else if (selectedKinds != null
								&& selectedKinds.get(0).equalsIgnoreCase("s")) {
							if (selectedPrivacy != null
									&& selectedPrivacy.get(0).equalsIgnoreCase(
											"private")) {
								bubbleImage
										.setImageResource(R.drawable.ic_private_subject_hover);
							} else if (selectedPrivacy != null
									&& selectedPrivacy.get(0).equalsIgnoreCase(
											"protected")) {
								bubbleImage
										.setImageResource(R.drawable.ic_protected_subject_hover);
							} else {
								bubbleImage
										.setImageResource(R.drawable.ic_subject_2x);
							}
						} else {
							bubbleImage
									.setImageResource(R.drawable.ic_group_hover);
						}
					}
					selectedValues.add(value);
					selectedNames.add(name);
				}
				// A private first target makes the post private.
				if (privacyID != null
						&& privacyID.trim().equalsIgnoreCase("private")) {
					this.isPrivate = true;
				}
			}
		}
		if (messageInput != null) {
			messageInput.requestFocus();
			showKeyboard(messageInput);
		}
		if (queryTitleInput != null) {
			queryTitleInput.requestFocus();
			showKeyboard(queryTitleInput);
		}
		// The post button is hooked up here, so posting needs initForScreen to have run.
		postButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkPrivacyAndPost();
			}
		});
	}

	public void addSelectedValue(String value) {
		// Private posts take no extra targets this way unless forceMentionAdd is on.
		if (!isPrivate || forceMentionAdd) {
			self.selectedValues.add(value);
			showKeyboard(messageInput);
		}
	}

	/**
	 * Refreshes the selection labels shown above the message.
	 */
	public void refreshSelectionLabels(ArrayList<String> selectedVal,
			ArrayList<String> selectedNam, ArrayList<String> kinds,
			ArrayList<String> privacy) {
		// The passed lists become the component's lists; privacy is only read for the icon. There
		// are three layouts. More than one name on the listed screens shows the first name, " . ",
		// the count of the others and the more text, so [A, B, C] gives "A . 2 more". No values
		// shows no icon and an empty name. One value shows its icon and name.
		showKeyboard(messageInput);
		this.selectedValues = selectedVal;
		selectedNames = selectedNam;
		selectedKinds = kinds;
		if (bubbleImage != null
				&& (selectedNames.size() > 1)
				&& (originScreen.equalsIgnoreCase("myWallFragment")
						|| originScreen.equalsIgnoreCase("UIUserWallScreen")
						|| originScreen.equalsIgnoreCase("UISubjectWallScreen")
						|| (context instanceof UIGroupScreen)
						|| (context instanceof UISharePostingTabletScreen)
						|| (context instanceof UITabletMessagePost)
						|| (context instanceof UIMessageDetailScreen) || (context instanceof UITabletMessageEditPost))) {
			bubbleImage.setVisibility(View.VISIBLE);
			if (selectedKinds != null
					&& selectedKinds.get(0).equalsIgnoreCase("u")) {
				bubbleImage.setImageResource(R.drawable.ic_person);
			} else if (selectedKinds != null
					&& selectedKinds.get(0).equalsIgnoreCase("s")) {
				if (privacy != null && privacy.get(0).equalsIgnoreCase("private")) {
					bubbleImage
							.setImageResource(R.drawable.ic_private_subject_hover);
				} else if (privacy != null
						&& privacy.get(0).equalsIgnoreCase("protected")) {
					bubbleImage
							.setImageResource(R.drawable.ic_protected_subject_hover);
				} else {
					bubbleImage.setImageResource(R.drawable.ic_subject_2x);
				}
			} else {
				bubbleImage.setImageResource(R.drawable.ic_group_hover);
			}
			bubbleName.setVisibility(View.VISIBLE);
			bubbleName.setText(selectedNames.get(0)
					+ " . "
					+ (selectedNames.size() - 1)
					+ " "
					+ context.getResources().getString(
							R.string.more_small_text));

		} else if (selectedValues.size() == 0) {
			bubbleImage.setVisibility(View.GONE);
			bubbleName.setVisibility(View.VISIBLE);
			bubbleName.setText("");
		} else if (selectedValues.size() == 1) {
			bubbleImage.setVisibility(View.VISIBLE);
			if (selectedKinds != null
					&& selectedKinds.get(0).equalsIgnoreCase("u")) {
				bubbleImage.setImageResource(R.drawable.ic_post_person);
			} else if (selectedKinds != null
					&& selectedKinds.get(0).equalsIgnoreCase("s")) {
				if (privacy != null && privacy.get(0).equalsIgnoreCase("private")) {
					bubbleImage
							.setImageResource(R.drawable.ic_private_subject_hover);
				} else if (privacy != null
						&& privacy.get(0).equalsIgnoreCase("protected")) {
					bubbleImage
							.setImageResource(R.drawable.ic_protected_subject_hover);
				} else {
					bubbleImage.setImageResource(R.drawable.ic_subject_2x);
				}
			} else {
				bubbleImage.setImageResource(R.drawable.ic_group_hover);
			}
			bubbleName.setVisibility(View.VISIBLE);
			bubbleName.setText(selectedNames.get(0));
		}
	}

	/**
	 * Adds the current file name / file path as an attachment and shows its
	 * preview.
	 */
	public void addAttachment(boolean isFile) {
		// Uses the fileName and filePath set just before. It rejects empty paths, paths already
		// attached, and an eleventh attachment. Otherwise the file goes into attachmentMap and is
		// sorted by MIME type: images go to the gallery, link and plain text entries are written
		// into the message instead, and anything else becomes a file row.
		if (!originScreen.equalsIgnoreCase("myWallFragment")
				&& !originScreen.equalsIgnoreCase("UIUserWallScreen")
				&& !originScreen.equalsIgnoreCase("UISubjectWallScreen")
				&& !(context instanceof UIGroupScreen)
				&& !(context instanceof UITabletMessagePost)
				&& !(context instanceof UIMessageDetailScreen)
				&& !(context instanceof UITabletMessageEditPost)) {
			self.postBarLayout.setVisibility(View.VISIBLE);
		} else {
			self.postBarLayout.setVisibility(View.GONE);
		}
		self.postBarLayout.setVisibility(View.VISIBLE);
		showKeyboard(messageInput);
		pendingFilePath = filePath;
		View attachView = LayoutInflater.from(context).inflate(
				R.layout.view_selection_button, null);
		attachButton = new Button(context);
		attachButton = (Button) attachView.findViewById(R.id.res);
		attachButton.setText("");
		attachmentActive = true;
		if (!pendingFilePath.equals("")) {
			HashMap<String, String> values = new HashMap<String, String>();
			final int attachmentId = attachmentCounter.incrementAndGet();
			if (!this.attachedFilePaths.contains(filePath)) {
				// With 10 entries already in the map, the next pick only shows the limit toast.
				if (attachmentMap != null && attachmentMap.size() < 10) {
					values.put("fileName", fileName);
					values.put("filePath", filePath);
					attachmentMap.put(attachmentId, values);
					fileAttachmentContainer.addView(attachView);
					this.attachedFilePaths.add(filePath);
					attachButton.setVisibility(View.VISIBLE);
					attachButton.setText(fileName + "  ");
					// Photo and video picks light up the asset icon; files, or any pick while
					// assets are locked, light up the file icon.
					if (!isFile && !isAssetLocked) {
						if (!isAssetLocked) {
							assetSet.add(filePath);
							updateAssetButtonState();
						}
					} else {
						fileAttachedSet.add(filePath);
						updateFileButtonState();
					}
					// Images enter the gallery, which selects the newest one. While a touch is
					// down on the gallery, the post screen's new post button is disabled; it is
					// enabled again when the touch ends or is canceled.
					if (TibbrUtils.getMimeType(fileName).contains("image")) {
						imagePaths.add(filePath);
						imageIds.add(Integer.valueOf(attachmentId));
						if (imagePaths.size() > 0) {
							GalleryImageAdapter galleryAdapter = new GalleryImageAdapter(
									context, imagePaths, imageIds);
							imageGallery.setAdapter(galleryAdapter);
							imageGallery.setVisibility(View.VISIBLE);
							imageGallery.setSelection(galleryAdapter.getCount() - 1);
							imageGallery
									.setOnTouchListener(new View.OnTouchListener() {
										@Override
										public boolean onTouch(View v,
												MotionEvent event) {
											if (event.getAction() == MotionEvent.ACTION_DOWN) {
												if (context instanceof UITabletMessagePost) {
													((UITabletMessagePost) context).newPostButton
															.setEnabled(false);
												}
											} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
												if (context instanceof UITabletMessagePost) {
													((UITabletMessagePost) context).newPostButton
															.setEnabled(true);
												}
											}
											return false;
										}
									});
							// The remove receiver accepts only broadcasts from senders that hold
							// the app broadcast permission. receiverRegistered lets resetPostState
							// unregister it.
							IntentFilter filter = new IntentFilter(
									"com.raweng.ui.PostImageAdapter.REMOVEIMAGE");
							context.registerReceiver(imageRemoveReceiver, filter, AppConstants.APP_BROADCAST_PERMISSION, null);
							receiverRegistered = true;
						}
					} else if (TibbrUtils.getMimeType(filePath).contains("link")) {
						// A link MIME type writes the name (if any), a newline and the path into
						// the message, and takes the entry out of the map so it is not uploaded.
						if (fileName != null && fileName.trim().length() > 0) {
							insertText(fileName + "\n" + filePath + " ");
						} else {
							insertText(filePath + " ");
						}
						if (attachmentMap != null) {
							attachmentMap.remove(Integer.valueOf(attachmentId));
						}
						if (isFile) {
							fileAttachedSet.remove(filePath);
							updateFileButtonState();
						}
					} else if (isFile && !filePath.contains("/sdcard")
							&& TibbrUtils.getMimeType(filePath).contains(
									"text/plain")) {
						// A plain text file outside /sdcard is written into the message as its
						// path and also removed from the map.
						insertText(filePath + " ");
						if (isFile) {
							fileAttachedSet.remove(filePath);
							updateFileButtonState();
						}
						if (attachmentMap != null) {
							attachmentMap.remove(Integer.valueOf(attachmentId));
						}
					} else {
						// Other files get one row each, and all rows are rebuilt from filePaths
						// every time.
						filePaths.add(filePath);
						fileIds.add(Integer.valueOf(attachmentId));
						if (attachmentContainer.getChildCount() > 0) {
							attachmentContainer.removeAllViews();
						}
						for (int index = 0; index < filePaths.size(); index++) {
							// fileName is overwritten with the part from the last slash on, slash
							// included. "/sdcard/docs/plan.pdf" gives "/plan.pdf", which ends with
							// ".pdf" and gets the PDF icon.
							fileName = filePaths.get(index).substring(
									filePaths.get(index).lastIndexOf("/"),
									filePaths.get(index).length());
							View fileView = LayoutInflater.from(context).inflate(
									R.layout.view_file_attachment_container,
									null);
							ImageView fileIcon = (ImageView) fileView
									.findViewById(R.id.tv_file_icon);
							TextView fileText = (TextView) fileView
									.findViewById(R.id.tv_aFile);
							ImageButton closeButton = (ImageButton) fileView
									.findViewById(R.id.closeButtonFileAttachment);
							fileText.setTextColor(context.getResources()
									.getColor(R.color.link_blue_color));
							fileText.setTextSize(14.0F);
							closeButton.setTag(fileIds.get(index));
							closeButton.setVisibility(View.VISIBLE);
							fileIcon.setVisibility(View.VISIBLE);
							fileText.setText(fileName);
							// The extension checks are case sensitive, so "PLAN.PDF" gets the
							// unknown file icon.
							if (fileName.endsWith(".pptx")
									|| fileName.endsWith(".ppt")
									|| fileName.endsWith(".ppt")) {
								fileIcon.setImageResource(R.drawable.ic_plain_ppt_file);
							} else if (fileName.endsWith(".doc")
									|| fileName.endsWith(".docx")) {
								fileIcon.setImageResource(R.drawable.ic_plain_doc_file);
							} else if (fileName.endsWith(".txt")) {
								fileIcon.setImageResource(R.drawable.ic_plain_txt_file);
							} else if (fileName.endsWith(".pdf")) {
								fileIcon.setImageResource(R.drawable.ic_plain_pdf_file);
							} else if (fileName.endsWith(".xls")
									|| fileName.endsWith(".xlsx")) {
								fileIcon.setImageResource(R.drawable.ic_plain_xls_file);
							} else if (fileName.endsWith(".mp3")
									|| fileName.endsWith(".mp3")) {
								fileIcon.setImageResource(R.drawable.ic_plain_audio_file);
							} else if (fileName.endsWith(".bmp")
									|| fileName.endsWith(".bmp")) {
								fileIcon.setImageResource(R.drawable.ic_plain_bmp_file);
							} else if (fileName.endsWith(".dtb")
									|| fileName.endsWith(".dtb")) {
								fileIcon.setImageResource(R.drawable.ic_plain_dtb_file);
							} else if (fileName.endsWith(".dxp")
									|| fileName.endsWith(".dxp")) {
								fileIcon.setImageResource(R.drawable.ic_plain_dxp_file);
							} else if (fileName.endsWith(".gif")
									|| fileName.endsWith(".gif")) {
								fileIcon.setImageResource(R.drawable.ic_plain_gif_file);
							} else if (fileName.endsWith(".ics")
									|| fileName.endsWith(".ics")) {
								fileIcon.setImageResource(R.drawable.ic_plain_ics_file);
							} else if (fileName.endsWith(".jpg")
									|| fileName.endsWith(".jpg")) {
								fileIcon.setImageResource(R.drawable.ic_plain_jpg_file);
							} else if (fileName.endsWith(".mpp")
									|| fileName.endsWith(".mpp")) {
								fileIcon.setImageResource(R.drawable.ic_plain_mpp_file);
							} else if (fileName.endsWith(".msg")
									|| fileName.endsWith(".msg")) {
								fileIcon.setImageResource(R.drawable.ic_plain_msg_file);
							} else if (fileName.endsWith(".png")
									|| fileName.endsWith(".png")) {
								fileIcon.setImageResource(R.drawable.ic_plain_png_file);
							} else if (fileName.endsWith(".mp4")
									|| fileName.endsWith(".m4a")
									|| fileName.endsWith(".3gp")) {
								fileIcon.setImageResource(R.drawable.ic_plain_video_file);
							} else if (fileName.endsWith(".vsd")
									|| fileName.endsWith(".vsd")) {
								fileIcon.setImageResource(R.drawable.ic_plain_vsd_file);
							} else if (fileName.endsWith(".zip")
									|| fileName.endsWith(".zip")) {
								fileIcon.setImageResource(R.drawable.ic_plain_zip_file);
							} else {
								fileIcon.setImageResource(R.drawable.ic_plain_unknown_file);
							}
							attachmentContainer.addView(fileView);
							// The close button's tag is the attachment id. fileIds.remove receives
							// it as an Object, so the id is removed by value, unlike the int
							// removal in the image receiver.
							closeButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									attachedFilePaths.remove(attachmentMap.get(
											v.getTag()).get("filePath"));
									filePaths.remove(attachmentMap.get(
											v.getTag()).get("filePath"));
									if (fileAttachedSet != null
											&& fileAttachedSet
													.contains(attachmentMap
															.get(v.getTag())
															.get("filePath"))) {
										String path = attachmentMap.get(
												v.getTag()).get("filePath");
										fileAttachedSet.remove(path);
										updateFileButtonState();
									}
									if (assetSet != null
											&& assetSet.contains(attachmentMap
													.get(v.getTag()).get(
															"filePath"))) {
										String path = attachmentMap.get(
												v.getTag()).get("filePath");
										assetSet.remove(path);
										updateAssetButtonState();
									}
									attachmentMap.remove(v.getTag());
									fileIds.remove(v.getTag());
									attachmentContainer.removeView((View) v
											.getParent());
									((View) v.getParent())
											.setVisibility(View.GONE);
									attachmentContainer.postInvalidate();
								}
							});
						}
					}
				} else {
					Toast.makeText(
							context,
							context.getResources().getString(
									R.string.file_attachment_limit_error_text),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(
						context,
						context.getResources().getString(
								R.string.file_selected_already_error_text),
						Toast.LENGTH_SHORT).show();
			}
			// The attach button removes its own attachment id from the map, the lists and the
			// asset set, then rebuilds the gallery.
			attachButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					v.setVisibility(View.GONE);
					String path = attachmentMap.get(
							Integer.valueOf(attachmentId)).get("filePath");
					attachedFilePaths.remove(path);
					assetSet.remove(path);
					imagePaths.remove(path);
					imageIds.remove(Integer.valueOf(attachmentId));
					attachmentMap.remove(Integer.valueOf(attachmentId));
					imageGallery.setAdapter(new GalleryImageAdapter(context,
							imagePaths, imageIds));
					updateAssetButtonState();
				}
			});
		}
	}

	/**
	 * Opens the media chooser for picking images from the gallery.
	 */
	public void openGallery() {
		if (StorageUtils.isExternalStorageMounted()) {
			// The chooser gets the current attachment count together with a limit of 10 images and
			// 10 media in total; video picking is turned off.
			MediaChooserSettings.selectedMediaCount = this.attachmentMap.size();
			MediaChooserSettings.videoEnabled = false;
			MediaChooserSettings.maxImageLimit = 10;
			MediaChooserSettings.maxVideoSizeMb = 25;
			MediaChooserSettings.maxMediaLimit = 10;

			Intent intent = new Intent(context, HomeFragmentActivity.class);
			activity.startActivity(intent);
		} else {
			Toast.makeText(context,
					context.getString(R.string.sdcard_not_found_error_text),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Switches the bottom panel between location, link, attachment and the
	 * main post container. The panels stack below the post container, so the hidden ones are
	 * gone, not just invisible, or they leave their height blank.
	 */
	public void showPostBarMode(int layoutMode) {
		// 0 opens the check-in screen and passes the privacy flag; 1 shows the link panel, 2 the
		// photo and file panel, 3 the main container. In modes 1 and 2 the main container is only
		// invisible, so it keeps its space. Any other value changes nothing.
		switch (layoutMode) {
		case 0:
			Intent intent = new Intent(context, CheckinFragment.class);
			intent.putExtra("isPrivate", isPrivate);
			context.startActivity(intent);
			break;

		case 1:
			locationLayout.setVisibility(View.GONE);
			linkLayout.setVisibility(View.VISIBLE);
			photoLayout.setVisibility(View.GONE);
			mainPostContainer.setVisibility(View.INVISIBLE);
			break;

		case 2:
			locationLayout.setVisibility(View.GONE);
			linkLayout.setVisibility(View.GONE);
			photoLayout.setVisibility(View.VISIBLE);
			mainPostContainer.setVisibility(View.INVISIBLE);
			break;

		case 3:
			locationLayout.setVisibility(View.GONE);
			linkLayout.setVisibility(View.GONE);
			photoLayout.setVisibility(View.GONE);
			mainPostContainer.setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}
	}

	/**
	 * Shows the soft keyboard for the given edit text, forcing it.
	 */
	public void showKeyboard(EditText editText) {
		// SHOW_FORCED keeps the keyboard open until it is hidden explicitly.
		if (editText != null) {
			editText.setFocusable(true);
			editText.requestFocus();
			InputMethodManager imm = (InputMethodManager) this.context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
		}
	}

	public void setFileName(String filename) {
		// A null name throws here; resetPostState passes an empty string.
		this.fileName = filename.trim();
	}

	/**
	 * Replaces the name with the tag, skipping occurrences inside a mention tag or that begin a
	 * longer mention name.
	 */
	private String replaceMention(String text, String name, String tag) {
		// Copies the text piece by piece. Example with name "Ops" and tag "@[User:42|Ops]": in
		// "Ops @[User:7|Ops]" the first "Ops" is replaced. The second comes after an "@[" with no
		// "]" in between, so it is kept, giving "@[User:42|Ops] @[User:7|Ops]". An empty name
		// returns the text unchanged.
		StringBuilder sb = new StringBuilder();
		int from = 0;
		int at;
		while (name.length() > 0 && (at = text.indexOf(name, from)) >= 0) {
			boolean skip = text.lastIndexOf("@[", at) > text.lastIndexOf("]", at);
			for (String other : mentionNames) {
				if (other.trim().length() > name.length() && text.startsWith(other.trim(), at)) {
					skip = true;
					break;
				}
			}
			sb.append(text, from, at).append(skip ? name : tag);
			from = at + name.length();
		}
		sb.append(text.substring(from));
		return sb.toString();
	}

	/**
	 * Sends the post. Query posts carry the title and message type as well.
	 */
	@SuppressWarnings("unchecked")
	public void sendPost(boolean forceCachePolicy) {

		// Builds the post from the targets, message, mentions, links, attachments and location,
		// then executes the request for the host. forceCachePolicy is true only when the post is
		// retried from the SSL dialog.
		String usersSelected = "";
		boolean isFirstUser = true, isReplyMode = false, sharedPrivate = false;

		try {
			if (context instanceof UITabletMessagePost) {
				isReplyMode = ((UITabletMessagePost) context).isReply;
			}
			if (context instanceof UIMessageDetailScreen) {
				isReplyMode = ((UIMessageDetailScreen) context).isReplyMode;
			} else if (context instanceof UIQueryMessageDetailTabletScreen) {
				isReplyMode = true;
			}
		} catch (Exception e) {
		}

		try {
			if (context instanceof UITabletMessagePost) {
				sharedPrivate = ((UITabletMessagePost) context).isPrivate;
			} else if (context instanceof UIMessageDetailScreen) {
				sharedPrivate = ((UIMessageDetailScreen) context).replyPending;
			} else {
				sharedPrivate = false;
			}
		} catch (Exception e) {
		}

		// Each target value becomes "@value " in turn, so ["ann", "ops"] gives "@ann @ops ". The
		// result is later trimmed and put before the text.
		for (String name : self.selectedValues) {
			if (isFirstUser) {
				usersSelected = "@" + name + " ";
				isFirstUser = false;
				continue;
			}
			usersSelected = usersSelected + "@" + name + " ";
		}
		if (progressText != null) {
			progressText.setText(context.getResources().getString(
					R.string.posting_text));
		}
		// New posts need at least one target; replies and shared replies do not.
		if (selectedValues != null && selectedValues.size() <= 0
				&& !(isReplyMode) && !(sharedPrivate)) {
			Toast.makeText(
					context,
					context.getResources().getString(
							R.string.post_to_area_not_empty_alert_message),
					Toast.LENGTH_SHORT).show();

		} else {
			// Questions need both a title and a message. The question text is taken as plain text,
			// while other posts take the editor's HTML.
			if (context instanceof UITabletQueryMessagePost) {
				if (queryTitleInput != null
						&& messageInput != null
						&& self.queryTitleInput.getText().toString().trim() != null
						&& self.queryTitleInput.getText().toString().trim()
								.length() > 0
						&& self.messageInput.getText().toString().trim() != null
						&& self.messageInput.getText().toString().trim()
								.length() > 0) {

					String title = self.queryTitleInput.getText().toString()
							.trim();
					String messageInputHTML = self.messageInput.getText()
							.toString().trim();
					self.messageInput.getText().toString().trim().startsWith("@");

					// Replace all mention flags
					boolean isMentionPresent = false;
					// For each recorded mention whose name is in the text, its kind picks User,
					// Subject or Group. If the exact token is already present, the replace swaps
					// it for the same string and the text stays as it is; otherwise replaceMention
					// wraps the plain name.
					if (!mentionIds.isEmpty()) {
						for (int i = 0; i < mentionIds.size(); i++) {

							if (messageInputHTML.contains(mentionNames.get(i))
									&& mentionKinds.get(i).contains("u")) {
								if (messageInputHTML.contains("@[User:"
										+ String.valueOf(mentionIds.get(i))
										+ "|" + mentionNames.get(i).trim()
										+ "]")) {
									messageInputHTML = messageInputHTML
											.replace(
													"@[User:"
															+ String.valueOf(mentionIds
																	.get(i))
															+ "|"
															+ mentionNames
																	.get(i)
																	.trim()
															+ "]",
													"@[User:"
															+ String.valueOf(mentionIds
																	.get(i))
															+ "|"
															+ mentionNames
																	.get(i)
																	.trim()
															+ "]");
								} else {
									// Same wrapping as for normal posts: id 42, name "Ops", kind
									// "u" gives "@[User:42|Ops]". Every occurrence of the name
									// text outside another mention is replaced.
									messageInputHTML = replaceMention(messageInputHTML,
													mentionNames.get(i).trim(),
													"@[User:"
															+ String.valueOf(mentionIds
																	.get(i))
															+ "|"
															+ mentionNames
																	.get(i)
																	.trim()
															+ "]");
								}
							}
							if (messageInputHTML.contains(mentionNames.get(i))
									&& mentionKinds.get(i).contains("s")) {
								if (messageInputHTML.contains("@[Subject:"
										+ String.valueOf(mentionIds.get(i))
										+ "|" + mentionNames.get(i).trim()
										+ "]")) {
									messageInputHTML = messageInputHTML
											.replace(
													"@[Subject:"
															+ String.valueOf(mentionIds
																	.get(i))
															+ "|"
															+ mentionNames
																	.get(i)
																	.trim()
															+ "]",
													"@[Subject:"
															+ String.valueOf(mentionIds
																	.get(i))
															+ "|"
															+ mentionNames
																	.get(i)
																	.trim()
															+ "]");
								} else {
									messageInputHTML = replaceMention(messageInputHTML,
													mentionNames.get(i).trim(),
													"@[Subject:"
															+ String.valueOf(mentionIds
																	.get(i))
															+ "|"
															+ mentionNames
																	.get(i)
																	.trim()
															+ "]");
								}
							}
							if (messageInputHTML.contains(mentionNames.get(i))
									&& mentionKinds.get(i).contains("g")) {
								if (messageInputHTML.contains("@[Group:"
										+ String.valueOf(mentionIds.get(i))
										+ "|" + mentionNames.get(i).trim()
										+ "]")) {
									messageInputHTML = messageInputHTML
											.replace(
													"@[Group:"
															+ String.valueOf(mentionIds
																	.get(i))
															+ "|"
															+ mentionNames
																	.get(i)
																	.trim()
															+ "]",
													"@[Group:"
															+ String.valueOf(mentionIds
																	.get(i))
															+ "|"
															+ mentionNames
																	.get(i)
																	.trim()
															+ "]");
								} else {
									messageInputHTML = replaceMention(messageInputHTML,
													mentionNames.get(i).trim(),
													"@[Group:"
															+ String.valueOf(mentionIds
																	.get(i))
															+ "|"
															+ mentionNames
																	.get(i)
																	.trim()
															+ "]");
								}
							}
						}
						// Set whenever any mention was recorded, whether or not its name is in the
						// text. It decides below whether rich_content is added.
						isMentionPresent = true;
					}
					// The target mentions come first, so "@ann" and "Hi" give "@ann Hi".
					String markdown = usersSelected.trim() + " "
							+ messageInputHTML;
					// While editing the question another api is called
					String url;
					MessagePostRequest request;
					// Converting an existing message uses the convert URL, PUT, and
					// replaceExisting on the edited model. A new question uses POST to the
					// messages path.
					if (isQueryEdit && editMessage != null) {
						url = TibbrUtils.buildFullUrl(ApiUrls
								.buildConvertToQueryUrl(editMessage.id));

						request = new MessagePostRequest(self.context,
								this.listAdapter);
						request.delegate = this;
						request.replaceExisting = true;
						request.messageModel = this.editMessage;
						request.cacheEnabled = forceCachePolicy;
						request.httpMethod = "PUT";
					} else {
						url = TibbrUtils.buildFullUrl(ApiUrls.getMessagesPath());
						request = new MessagePostRequest(self.context,
								this.listAdapter);
						request.delegate = this;
						request.cacheEnabled = forceCachePolicy;
						request.httpMethod = "POST";
					}
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					// The content carries the target mentions followed by the converted text.
					params.add(new BasicNameValuePair("message[content]",
							markdown));

					// Mark the message as a query
					params.add(new BasicNameValuePair("message[msg_type]",
							"query"));
					params.add(new BasicNameValuePair("message[query][title]",
							title));

					// Reply fields in the question branch. A shared private reply sends the
					// parent's id as reply_of_reply_id and replyTargetId as parent_id; a plain
					// reply sends only the parent's id.
					if (sharedPrivate) {
						int m_id = parentMessage.id;
						params.add(new BasicNameValuePair(
								"message[reply_of_reply_id]", String.valueOf(m_id)));
						int parent_id = replyTargetId;
						params.add(new BasicNameValuePair("message[parent_id]",
								String.valueOf(parent_id)));
					} else if (isReplyMode) {
						int parentId = parentMessage.id;
						params.add(new BasicNameValuePair("message[parent_id]",
								String.valueOf(parentId)));
					}
					if (isMentionPresent) {
						params.add(new BasicNameValuePair(
								"message[rich_content]", markdown));
					}

					// The private flag goes only with new top-level posts outside group screens.
					if (isPrivate && !(self.context instanceof UIGroupScreen)
							&& !isReplyMode && !sharedPrivate) {
						params.add(new BasicNameValuePair(
								"message[private_message]", "1"));
					}

					if (links != null && links.size() > 0) {
						// Each link gets its own key with the index inside it: index 0 gives
						// "message[links[0link[url]]]".
						for (int imageIndex = 0; imageIndex < links.size(); imageIndex++) {
							params.add(new BasicNameValuePair(
									"message[links[" + imageIndex
											+ "link[url]]]", links
											.get(imageIndex).url));
						}
					}
					// The whole map is handed to the request with a key template that contains
					// "<int>".
					if (attachmentMap != null && attachmentMap.size() > 0) {
						request.setParams("message[assets[[<int>][data]]]",
								attachmentMap);
					}
					// Location is sent only when a place was picked, the label no longer shows the
					// getting-location text, and the coordinates are not both 0.
					if (locationEnabled
							&& !userLocationText
									.getText()
									.toString()
									.trim()
									.equalsIgnoreCase(
											context.getString(R.string.getting_location_text))) {
						locationText = userLocationText.getText().toString();
						if (getLongitudeOrZero() != 0
								|| getLatitudeOrZero() != 0) {
							params.add(new BasicNameValuePair(
									"message[geo_location[longitude]]",
									String.valueOf(getLongitudeOrZero())));
							params.add(new BasicNameValuePair(
									"message[geo_location[latitude]]",
									String.valueOf(getLatitudeOrZero())));
							params.add(new BasicNameValuePair(
									"message[geo_location[place]]",
									locationText));
						}
					}
					// The host decides which helper the request receives for refreshing its list;
					// every branch shows the progress layout first.
					if (originScreen.equalsIgnoreCase("myWallFragment")
							|| context instanceof UITabletMessagePost
							|| context instanceof UITabletQueryMessagePost) {
						if (progressLayout != null) {
							progressLayout.bringToFront();
							progressLayout.setVisibility(View.VISIBLE);
						}
						request.execute(url, params, emptyListHelper);
					} else if (self.context instanceof UIMessageDetailScreen) {
						if (progressLayout != null) {
							progressLayout.bringToFront();
							progressLayout.setVisibility(View.VISIBLE);
						}
						request.execute(url, params, emptyListHelper);
					} else if (self.context instanceof UIUserWallScreenPager) {
						if (progressLayout != null) {
							progressLayout.bringToFront();
							progressLayout.setVisibility(View.VISIBLE);
						}
						request.execute(url, params,
								((UIUserWallScreen) context).profileHelper);
					} else if (self.context instanceof UISubjectWallScreen) {
						if (progressLayout != null) {
							progressLayout.bringToFront();
							progressLayout.setVisibility(View.VISIBLE);
						}
						request.execute(url, params,
								((UISubjectWallScreen) context).headerHelper);
					} else if (self.context instanceof UIMessageDetailScreen) {
						if (progressLayout != null) {
							progressLayout.bringToFront();
							progressLayout.setVisibility(View.VISIBLE);
						}
						request.execute(url, params, null);
					} else if (self.context instanceof UIGroupScreen) {
						if (progressLayout != null) {
							progressLayout.bringToFront();
							progressLayout.setVisibility(View.VISIBLE);
						}
						request.execute(url, params, ((UIGroupScreen) context).loader);
					} else if (self.context instanceof UISharePostingTabletScreen) {
						if (progressLayout != null) {
							progressLayout.bringToFront();
							progressLayout.setVisibility(View.VISIBLE);
						}
						request.execute(url, params, null);
					} else if (self.context instanceof UIEventAddEventActivity) {
						if (progressLayout != null) {
							progressLayout.bringToFront();
							progressLayout.setVisibility(View.VISIBLE);
						}
						// Calendar events add their own type, guest, location, duration and start
						// time fields.
						UIEventAddEventActivity context = (UIEventAddEventActivity) this.context;
						params.add(new BasicNameValuePair("message[msg_type]",
								"calendar"));
						params.add(new BasicNameValuePair(
								"message[calendar][show_guest]", String
										.valueOf(UIEventAddEventActivity.isBusy)));
						params.add(new BasicNameValuePair(
								"message[calendar][location]",
								context.locationEditText.getText().toString()));
						params.add(new BasicNameValuePair(
								"message[calendar][duration]", context.duration));
						params.add(new BasicNameValuePair(
								"message[calendar][start_date_time]",
								context.isoStartTime));

						request.execute(url, params, null);
					}

				} else {
					Toast.makeText(
							context,
							context.getResources().getString(
									R.string.please_enter_a_message_to_post_error_text),
							Toast.LENGTH_SHORT).show();
				}

			} else {
				// Normal posts, replies, answers and events need message text that is not empty.
				if (this.messageInput != null
						&& self.messageInput.getText().toString().trim() != null
						&& self.messageInput.getText().toString().trim()
								.length() > 0) {

					// Replace all mention flags
					String markdown = self.messageInput.getTextHTML().trim();

					boolean isMentionPresent = false;

					if (!mentionIds.isEmpty()) {
						for (int i = 0; i < mentionIds.size(); i++) {

							if (markdown.contains(mentionNames.get(i))
									&& mentionKinds.get(i).contains("u")) {
								if (markdown.contains("@[User:"
										+ String.valueOf(mentionIds.get(i))
										+ "|" + mentionNames.get(i).trim()
										+ "]")) {
									markdown = markdown.replace(
											"@[User:"
													+ String.valueOf(mentionIds
															.get(i)) + "|"
													+ mentionNames.get(i).trim()
													+ "]",
											"@[User:"
													+ String.valueOf(mentionIds
															.get(i)) + "|"
													+ mentionNames.get(i).trim()
													+ "]");
								} else {
									// A plain name in the HTML is wrapped into the server's
									// mention token. Example: id 42, name "Ops", kind "g" gives
									// "@[Group:42|Ops]". Every occurrence of that text outside
									// another mention is changed, not only the one the user picked.
									markdown = replaceMention(markdown, mentionNames
											.get(i).trim(), "@[User:"
											+ String.valueOf(mentionIds.get(i))
											+ "|" + mentionNames.get(i).trim()
											+ "]");
								}
							}
							if (markdown.contains(mentionNames.get(i))
									&& mentionKinds.get(i).contains("s")) {
								if (markdown.contains("@[Subject:"
										+ String.valueOf(mentionIds.get(i))
										+ "|" + mentionNames.get(i).trim()
										+ "]")) {
									markdown = markdown.replace(
											"@[Subject:"
													+ String.valueOf(mentionIds
															.get(i)) + "|"
													+ mentionNames.get(i).trim()
													+ "]",
											"@[Subject:"
													+ String.valueOf(mentionIds
															.get(i)) + "|"
													+ mentionNames.get(i).trim()
													+ "]");
								} else {
									markdown = replaceMention(markdown, mentionNames
											.get(i).trim(), "@[Subject:"
											+ String.valueOf(mentionIds.get(i))
											+ "|" + mentionNames.get(i).trim()
											+ "]");
								}
							}
							if (markdown.contains(mentionNames.get(i))
									&& mentionKinds.get(i).contains("g")) {
								if (markdown.contains("@[Group:"
										+ String.valueOf(mentionIds.get(i))
										+ "|" + mentionNames.get(i).trim()
										+ "]")) {
									markdown = markdown.replace(
											"@[Group:"
													+ String.valueOf(mentionIds
															.get(i)) + "|"
													+ mentionNames.get(i).trim()
													+ "]",
											"@[Group:"
													+ String.valueOf(mentionIds
															.get(i)) + "|"
													+ mentionNames.get(i).trim()
													+ "]");
								} else {
									markdown = replaceMention(markdown, mentionNames
											.get(i).trim(), "@[Group:"
											+ String.valueOf(mentionIds.get(i))
											+ "|" + mentionNames.get(i).trim()
											+ "]");
								}
							}
						}
						isMentionPresent = true;
					}

					// The target mentions and the converted HTML make up both the content and the
					// rich content.
					String fullMarkdown = usersSelected.trim() + " " + markdown;

					// Now post to tibbr
					String url = TibbrUtils.buildFullUrl(ApiUrls
							.getMessagesPath());
					MessagePostRequest request = new MessagePostRequest(
							self.context, this.listAdapter);
					request.delegate = this;
					request.cacheEnabled = forceCachePolicy;
					request.httpMethod = "POST";

					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("message[content]",
							fullMarkdown));

					// If coming from reply then also post under reply.
					if (sharedPrivate) {
						// A shared private reply sends replyTargetId as reply_of_reply_id and the
						// parent's id as parent_id.
						int reply_id = replyTargetId;
						params.add(new BasicNameValuePair(
								"message[reply_of_reply_id]", String.valueOf(reply_id)));
						int parent_id = parentMessage.id;
						params.add(new BasicNameValuePair("message[parent_id]",
								String.valueOf(parent_id)));
					} else if (isReplyMode) {
						int parentId = parentMessage.id;
						params.add(new BasicNameValuePair("message[parent_id]",
								String.valueOf(parentId)));
					}

					if (isMentionPresent) {
						params.add(new BasicNameValuePair(
								"message[rich_content]", fullMarkdown));
					}

					if (isPrivate && !(self.context instanceof UIGroupScreen)
							&& !isReplyMode && !sharedPrivate) {
						params.add(new BasicNameValuePair(
								"message[private_message]", "1"));
					}

					if (links != null && links.size() > 0) {
						for (int imageIndex = 0; imageIndex < links.size(); imageIndex++) {
							params.add(new BasicNameValuePair(
									"message[links[" + imageIndex
											+ "link[url]]]", links
											.get(imageIndex).url));
						}
					}
					if (attachmentMap != null && attachmentMap.size() > 0) {
						request.setParams("message[assets[[<int>][data]]]",
								attachmentMap);
					}
					if (locationEnabled
							&& !userLocationText
									.getText()
									.toString()
									.trim()
									.equalsIgnoreCase(
											context.getString(R.string.getting_location_text))) {
						locationText = userLocationText.getText().toString();
						if (getLongitudeOrZero() != 0
								|| getLatitudeOrZero() != 0) {
							params.add(new BasicNameValuePair(
									"message[geo_location[longitude]]",
									String.valueOf(getLongitudeOrZero())));
							params.add(new BasicNameValuePair(
									"message[geo_location[latitude]]",
									String.valueOf(getLatitudeOrZero())));
							params.add(new BasicNameValuePair(
									"message[geo_location[place]]",
									locationText));
						}
					}

					if (originScreen.equalsIgnoreCase("myWallFragment")
							|| context instanceof UITabletMessagePost) {
						if (progressLayout != null) {
							progressLayout.bringToFront();
							progressLayout.setVisibility(View.VISIBLE);
						}
						request.execute(url, params, emptyListHelper);
					} else if (self.context instanceof UIMessageDetailScreen) {
						if (progressLayout != null) {
							progressLayout.bringToFront();
							progressLayout.setVisibility(View.VISIBLE);
						}
						request.execute(url, params, emptyListHelper);
					} else if (self.context instanceof UIUserWallScreenPager) {
						if (progressLayout != null) {
							progressLayout.bringToFront();
							progressLayout.setVisibility(View.VISIBLE);
						}
						request.execute(url, params,
								((UIUserWallScreen) context).profileHelper);
					} else if (self.context instanceof UISubjectWallScreen) {
						if (progressLayout != null) {
							progressLayout.bringToFront();
							progressLayout.setVisibility(View.VISIBLE);
						}
						request.execute(url, params,
								((UISubjectWallScreen) context).headerHelper);
					} else if (self.context instanceof UIMessageDetailScreen) {
						if (progressLayout != null) {
							progressLayout.bringToFront();
							progressLayout.setVisibility(View.VISIBLE);
						}
						request.execute(url, params, null);
					} else if (self.context instanceof UIQueryMessageDetailTabletScreen) {
						// On the question detail screen, the button label decides. The post label
						// replies to the parent; the answer label sends an answer linked to the
						// parent's query id. This branch shows no progress layout.
						if (postButton
								.getText()
								.toString()
								.equalsIgnoreCase(
										context.getResources().getString(
												R.string.message_post_button))) {
							int m_id = parentMessage.id;
							params.add(new BasicNameValuePair(
									"message[parent_id]", String.valueOf(m_id)));
						} else if (postButton
								.getText()
								.toString()
								.equalsIgnoreCase(
										context.getResources().getString(
												R.string.message_answer_button))) {
							int query_id = parentMessage.query.id;
							params.add(new BasicNameValuePair(
									"message[msg_type]", "answer"));
							params.add(new BasicNameValuePair(
									"message[answer][query_id]",
									String.valueOf(query_id)));
						}
						request.execute(url, params,
								((UIQueryMessageDetailTabletScreen) this.context).questionFragment.activityHelper);
					} else if (self.context instanceof UIGroupScreen) {
						if (progressLayout != null) {
							progressLayout.bringToFront();
							progressLayout.setVisibility(View.VISIBLE);
						}
						request.execute(url, params, ((UIGroupScreen) context).loader);
					} else if (self.context instanceof UISharePostingTabletScreen) {
						if (progressLayout != null) {
							progressLayout.bringToFront();
							progressLayout.setVisibility(View.VISIBLE);
						}
						request.execute(url, params, null);
					} else if (self.context instanceof UIEventAddEventActivity) {
						if (progressLayout != null) {
							progressLayout.bringToFront();
							progressLayout.setVisibility(View.VISIBLE);
						}
						// Event posts here also send the extra details text as more_info.
						UIEventAddEventActivity context = (UIEventAddEventActivity) this.context;
						params.add(new BasicNameValuePair("message[msg_type]",
								"calendar"));
						String moreInfo = context.eventDetailEditText.getText()
								.toString();
						params.add(new BasicNameValuePair(
								"message[calendar][more_info]", moreInfo));
						params.add(new BasicNameValuePair(
								"message[calendar][show_guest]", String
										.valueOf(UIEventAddEventActivity.isBusy)));
						params.add(new BasicNameValuePair(
								"message[calendar][location]",
								context.locationEditText.getText().toString()));
						params.add(new BasicNameValuePair(
								"message[calendar][duration]", context.duration));
						params.add(new BasicNameValuePair(
								"message[calendar][start_date_time]",
								context.isoStartTime));
						request.execute(url, params, null);
					}
				} else {
					Toast.makeText(
							context,
							context.getResources().getString(
									R.string.please_enter_a_message_to_post_error_text),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Opens the file explorer for picking a file.
	 */
	public void openFileExplorer() {
		// Request code 3 marks the explorer's result.
		if (StorageUtils.isExternalStorageMounted()) {
			Intent fileExplorerIntent = new Intent(context,
					UIAndroidExplorerScreen.class);
			activity.startActivityForResult(fileExplorerIntent, 3);
		} else {
			Toast.makeText(context,
					context.getString(R.string.sdcard_not_found_error_text),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Convenience method for setting the reply target.
	 */
	public void setReplyTarget(int target) {
		// Also puts the cursor back into the message and shows the post bar.
		this.replyTargetId = target;
		resetFocus(messageInput);
	}

	/**
	 * Convenience method to reset the focus to given edit text
	 */
	public void resetFocus(EditText view) {
		// Clearing the focus first lets showKeyboard request it again.
		view.clearFocus();
		showKeyboard(view);
		self.postBarLayout.setVisibility(View.VISIBLE);
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath.trim();
	}

	/**
	 * Starts a lookup on the server against post targets.
	 */
	public void searchTargets(boolean useCache) {

		// Looks up the users and subjects the user may post to, page 1 with ten of each, both
		// filtered by the typed text. The tag is unknownUserList; useCache is true only on the SSL
		// retry.
		this.searchUrl = TibbrUtils.buildFullUrl("/users/"
				+ AppSettings.getLoggedInUserId()
				+ "/list_message_targets.json"
				+ "?params[page]=1&params[perpage]=10"
				+ "&params[users_filters[page]]=1&params[users_filters[per_page]]=10"
				+ "&params[users_filters[search_str]]="
				+ URLEncoder.encode(searchEditText.getText().toString().trim())
				+ "&params[subjects_filters[page]]=1&params[subjects_filters[per_page]]=10"
				+ "&params[subjects_filters[search_str]]="
				+ URLEncoder.encode(searchEditText.getText().toString().trim())
				+ "&params[users_filters][only_postable]=true"
				+ "&params[subjects_filters][only_postable]=true");
		searchProgress.setVisibility(View.VISIBLE);

		this.nameRequest = new SimpleGetRequest(context);
		this.nameRequest.useCache = useCache;
		this.nameRequest.delegate = this;
		this.nameRequest.execute(this.searchUrl, "unknownUserList");
	}

	/**
	 * Open video capture activity here
	 */
	public void openVideoCapture() {
		// Quality extra 1 asks the camera app for high quality, and request code 4 marks the
		// result.
		Toast.makeText(context, context.getString(R.string.capture_video_text),
				Toast.LENGTH_SHORT).show();
		Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		videoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		activity.startActivityForResult(videoIntent, 4);
	}

	/**
	 * Replaces the text typed after the mention symbol with the given text.
	 */
	public void insertAtMention(String text) {
		// Replaces the text from just after the symbol up to the cursor. With "@jo" at index 0 and
		// the cursor at 3, characters 1 to 3 are replaced and the "@" stays.
		if (messageInput != null) {
			int start = messageInput.getSelectionEnd();
			int mention_start_plus_1 = mentionStart + 1; // (there is an @
															// before name)
			try {
				messageInput.getText().replace(
						Math.min(mention_start_plus_1, start),
						Math.max(mention_start_plus_1, start), text, 0,
						text.length());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void captureImage() {

		ContentValues values = new ContentValues();
		// A new MediaStore row gets a title, a description and orientation 0. Its URI becomes the
		// camera's output, and request code 2 marks the result.
		values.put(MediaStore.Images.Media.TITLE, "new-photo-name.jpg");
		values.put(MediaStore.Images.Media.DESCRIPTION,
				context.getString(R.string.image_capture_by_camera_text));
		values.put(MediaStore.Images.Media.ORIENTATION, Integer.valueOf(0));

		captureUri = activity.getContentResolver().insert(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

		Intent imageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		imageIntent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
		imageIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		imageIntent.putExtra("imageUri", captureUri);
		activity.startActivityForResult(imageIntent, 2);
	}

	/**
	 * Convenience method for replacing the selected text inside the editor
	 */
	public void insertText(String text) {
		// Replaces the selection, or inserts at the cursor when nothing is selected; min and max
		// allow for a selection made backwards.
		if (messageInput != null) {
			int start = messageInput.getSelectionStart();
			int end = messageInput.getSelectionEnd();

			try {
				messageInput.requestFocus();
				messageInput.getText().replace(Math.min(start, end),
						Math.max(start, end), text, 0, text.length());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** Resets the post screen to initial position */
	public void resetPostState() {
		// Clears everything a post leaves behind. Screens that are not posting screens go back to
		// the comment bar and update the reply count. Posting screens reset the lock, the bubbles
		// and the search, and cancel a running target search.
		forceMentionAdd = false;
		self.pendingFilePath = "";
		this.setFileName("");
		this.setFilePath("");
		// The attach button exists only after addAttachment, so it is touched only while
		// attachmentActive is set.
		if (this.attachmentActive) {
			self.attachButton.setVisibility(View.GONE);
			self.attachButton.setText("");
			this.attachmentActive = !this.attachmentActive;
		}

		// Location
		try {
			// -1.0 marks that no place is picked; see getLatitudeOrZero.
			this.selectedLatitude = -1.0;
		} catch (Exception e) {
		}
		try {
			this.selectedLongitude = -1.0;
		} catch (Exception e) {
		}

		locationText = "";

		if (self.postBarLayout != null) {
			self.postBarLayout.setVisibility(View.GONE);
		}
		if (userLocationText != null) {
			userLocationText.setText("");
			userLocationText.setVisibility(View.GONE);
		}
		if (showMapButton != null) {
			showMapButton.setVisibility(View.GONE);
		}
		if (locationOnIcon != null) {
			locationOnIcon.setVisibility(View.GONE);
		}
		if (locationOffIcon != null) {
			locationOffIcon.setVisibility(View.VISIBLE);
		}
		if (assetButton != null) {
			assetButton.setVisibility(View.VISIBLE);
		}
		if (assetButtonSel != null) {
			assetButtonSel.setVisibility(View.GONE);
		}
		if (fileButton != null) {
			fileButton.setVisibility(View.VISIBLE);
		}
		if (fileButtonSel != null) {
			fileButtonSel.setVisibility(View.GONE);
		}

		// The receiver was registered in addAttachment. Unregistering a receiver that is not
		// registered throws, so the flag guards the call and any failure is only logged.
		if (this.receiverRegistered) {
			try {
				context.unregisterReceiver(this.imageRemoveReceiver);
			} catch (Exception re) {
				re.printStackTrace();
			}
			this.receiverRegistered = false;
		}
		if (messageInput != null) {
			// A single space is left in the field. sendPost trims the text, so an untouched
			// composer still counts as empty.
			self.messageInput.setText(" ");
		}
		if (queryTitleInput != null) {
			self.queryTitleInput.setText(" ");
		}
		if (selectedValues != null) {
			self.selectedValues.clear();
		}
		if (selectedNames != null) {
			selectedNames.clear();
		}
		if (selectedKinds != null) {
			selectedKinds.clear();
		}
		if (selectedPrivacy != null) {
			selectedPrivacy.clear();
		}

		if (postBar != null) {
			postBar.setVisibility(View.GONE);
		}
		if (fileAttachmentContainer != null) {
			fileAttachmentContainer.removeAllViews();
		}
		if (attachedFilePaths != null) {
			attachedFilePaths.clear();
		}
		if (imagePaths != null) {
			imagePaths.clear();
		}
		if (filePaths != null) {
			filePaths.clear();
		}
		if (imageIds != null) {
			imageIds.clear();
		}
		if (fileIds != null) {
			fileIds.clear();
		}

		if (links != null) {
			links.clear();
			updateLinkIcon();
		}
		if (attachmentMap != null) {
			attachmentMap.clear();
		}

		if (mentionButton != null) {
			mentionButton.setVisibility(View.VISIBLE);
		}
		if (mentionButtonSel != null) {
			mentionButtonSel.setVisibility(View.GONE);
		}
		if (!(originScreen.equalsIgnoreCase("myWallFragment"))
				&& !originScreen.equalsIgnoreCase("UIUserWallScreen")
				&& !originScreen.equalsIgnoreCase("UISubjectWallScreen")
				&& !(context instanceof UIGroupScreen)
				&& !(context instanceof UISharePostingTabletScreen)
				&& !(context instanceof UITabletMessagePost)
				&& !(context instanceof UITabletMessageEditPost)) {
			if (headerIcon != null) {
				headerIcon.setVisibility(View.GONE);
			}
			postButton.setVisibility(View.GONE);
			addCommentBar.setVisibility(View.VISIBLE);
			// The parent's reply count is shown in the view given to the constructor.
			if (replyCountText != null)
				replyCountText.setText("" + parentMessage.repliesCount);
		} else {
			// Reset privacy
			privateLockIcon.setVisibility(View.VISIBLE);
			privateLockSelIcon.setVisibility(View.GONE);
			if (bubbleImage != null) {
				bubbleImage.setVisibility(View.GONE);
			}

			flowLayout.setVisibility(View.GONE);
			bubbleSearchView.setVisibility(View.GONE);
			listLayout.setVisibility(View.GONE);
			// Clear flow views
			bubbleFlow.removeAllViews();
			searchPanel.setVisibility(View.GONE);
			// Clear out search suggestion list
			if (bubbleAdapter != null) {
				bubbleAdapter.clear();
			}
			// A target search that is still running is canceled, so its results do not refill the
			// cleared list.
			if (nameRequest != null) {
				nameRequest.cancel(true);
			}
		}
		// originScreen becomes empty, so the screen-name checks in addAttachment and
		// refreshSelectionLabels stop matching until bindReplyView runs again.
		originScreen = "";
		if (attachmentContainer.getChildCount() > 0) {
			attachmentContainer.removeAllViews();
		}
	}

	/**
	 * Method for closing the keyboard
	 */
	public void hideKeyboardNow() {
		// Only the message editor's keyboard is hidden.
		InputMethodManager imm = (InputMethodManager) this.context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (messageInput != null) {
			imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
		}
	}

	/**
	 * Stops the location updates, if the location permission is granted.
	 */
	public void removeLocationUpdates() {
		// Any exception is ignored, such as a missing manager before binding.
		try {
			if (PermissionHelper.isGranted(context,
					"android.permission.ACCESS_FINE_LOCATION")) {
				locationManager.removeUpdates(locationUpdater);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Loads the selected question and opens its detail screen when done.
	 */
	private void displayQuestion(String messageID) {
		// Loads the message without cache under the tag questionSearchMessage; uiHandler code 11
		// then caches it and opens the detail screen.
		if (progressText != null) {
			progressText.setText(context.getResources().getString(
					R.string.loading_text));
		}
		if (progressLayout != null) {
			progressLayout.bringToFront();
			progressLayout.setVisibility(View.VISIBLE);
		}
		searchUrl = TibbrUtils.buildFullUrl("/messages/" + messageID + ".json");
		questionLoader = new EntityFetchTask(context);
		questionLoader.cacheable = false;
		questionLoader.delegate = this;
		questionLoader.execute(this.searchUrl, "questionSearchMessage");
	}

	@Override
	public void onRequestFailed(Object exception, IURLRequest request) {
		// Progress is stopped first for every failure, through code 4.
		Message message = new Message();
		message.what = 4;
		uiHandler.sendMessage(message);

		// Only a missing peer certificate leads to the retry dialog, and the tag picks the source.
		// Link tags match with contains; the other tags must match exactly.
		if (exception != null && request != null
				&& request.getRequestTag() != null) {
			Exception ex = (Exception) exception;
			if (ex.getMessage() != null
					&& ex.getMessage().contains("No peer certificate")
					&& request.getRequestTag().equals("post")) {
				uiHandler.sendEmptyMessage(sslPostWhat);
			} else if (ex.getMessage() != null
					&& ex.getMessage().contains("No peer certificate")
					&& request.getRequestTag().equals(
							"com.tibco.tibbr.android.TABLETREPLYTOREPLYSCREEN")) {
				uiHandler.sendEmptyMessage(sslReplyWhat);
			} else if (ex.getMessage() != null
					&& ex.getMessage().contains("No peer certificate")
					&& request.getRequestTag().equals("unknownUserList")) {
				uiHandler.sendEmptyMessage(sslUnknownWhat);
			} else if (ex.getMessage() != null
					&& ex.getMessage().contains("No peer certificate")
					&& request.getRequestTag().contains("link")) {
				uiHandler.sendEmptyMessage(sslLinkWhat);
			} else if (ex.getMessage() != null
					&& ex.getMessage().contains("No peer certificate")
					&& request.getRequestTag().equals("ATTACH_FILE_REQUEST")) {
				uiHandler.sendEmptyMessage(sslAttachWhat);
			}
		}
	}

	/*
	 * The response processor. The request id tells which request has
	 * finished.
	 */
	@Override
	public void onRequestFinished(IURLRequest request) {
		// Code 3 only stops the progress indicators. A null request sends code 1, which shows the
		// comment bar.
		int fillerIndex = 0;
		uiHandler.sendEmptyMessage(3);
		Message message = new Message();

		if (request != null) {
			if (request.getRequestTag() != null
					&& (request.getRequestTag().equalsIgnoreCase("post") || request
							.getRequestTag().equalsIgnoreCase("put"))) {

				// Parse response for created entity id.
				IResponse dataResponse = request.getResponse();
				// Only a 200 or 201 response with a JSON body is passed on as msg.obj. Otherwise
				// code 0 still goes out, with no object attached.
				JSONObject tempJson = (JSONObject) dataResponse.getBody();
				// Exclude 204, treat it as invalid
				if (tempJson != null
						&& (dataResponse.getStatusCode() == 200 || dataResponse
								.getStatusCode() == 201)) {
					try {
						message.obj = tempJson;
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				message.what = 0;
				uiHandler.sendMessage(message);
			} else if (request.getRequestTag().equalsIgnoreCase(
					"com.tibco.tibbr.android.TABLETREPLYTOREPLYSCREEN")) {

				IResponse dataResponse = request.getResponse();
				JSONObject tempJson = (JSONObject) dataResponse.getBody();
				// Exclude 204, treat it as invalid
				if (tempJson != null
						&& (dataResponse.getStatusCode() == 200 || dataResponse
								.getStatusCode() == 201)) {
					try {
						message.obj = tempJson;
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				message.what = noopWhat;
				uiHandler.sendMessage(message);

			} else if (request.getRequestTag().equalsIgnoreCase("unknownUserList")) {
				// The type of the item can be either person or subject or group
				searchItems = new ArrayList<SearchItem>();
				// Each result row becomes a SearchItem built from caption, value, image, the "t"
				// type and the "s" privacy. Missing fields become empty strings, targets already
				// chosen are skipped, and a bad row is logged and skipped.
				JSONArray searchResult = (JSONArray) request.getResponse()
						.getBody();
				for (int index = 0; index < searchResult.length(); index++) {
					try {
						JSONObject item = (JSONObject) searchResult.get(index);
						String caption = item.isNull("caption") ? "" : item
								.getString("caption");
						String valueToAppend = item.isNull("value") ? "" : item
								.getString("value");
						String imageUrl = item.isNull("image") ? "" : item
								.getString("image");
						String type = item.isNull("t") ? "" : item
								.getString("t");
						String privacy = item.isNull("s") ? "" : item
								.getString("s");

						if (!selectedValues.contains(valueToAppend)) {
							SearchItem suggestionItem = new SearchItem(caption,
									valueToAppend, imageUrl, type, privacy);
							searchItems.add(suggestionItem);
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.e("for loop error", "json array");
					}
				}

				// Filler rows marked with "ab12" pad the suggestion list
				if (searchItems.size() <= 10) {
					// Up to 10 hits get 10 filler rows and more than 10 hits get 2; the size test
					// in uiHandler relies on this.
					for (; fillerIndex < 10; fillerIndex++) {
						SearchItem suggestionItem = new SearchItem("", "",
								"ab12", "", "");
						searchItems.add(suggestionItem);
					}
				} else {
					for (; fillerIndex < 2; fillerIndex++) {
						SearchItem suggestionItem = new SearchItem("", "",
								"ab12", "", "");
						searchItems.add(suggestionItem);
					}
				}
				message.what = 9;
				uiHandler.sendMessage(message);
			} else if (request.getRequestTag().equalsIgnoreCase("queryTitleList")) {
				// The question matches are read from the loader's items.
				queryItems = queryLoader.items;
				message.what = 10;
				uiHandler.sendMessage(message);
			} else if (request.getRequestTag().equalsIgnoreCase(
					"questionSearchMessage")) {
				queryMessage = questionLoader.model;
				message.what = 11;
				uiHandler.sendMessage(message);
			} else if (request.getRequestTag().equalsIgnoreCase("link")) {
				JSONObject obj = (JSONObject) request.getResponse().getBody();
				Link linkLocal = new Link(obj);
				// New links are appended, so several link previews can be attached to one post.
				links.add(linkLocal);
				message.what = 63;
				uiHandler.sendMessage(message);
			} else if (request.getRequestTag().equalsIgnoreCase(
					"ATTACH_FILE_REQUEST")) {

				// Parse response for created entity id
				JSONObject tObj = (JSONObject) request.getResponse().getBody();
				// A missing or unreadable id counts as -1.
				int uploadId;
				try {
					if (tObj.isNull("id")) {
						uploadId = -1;
					} else {
						uploadId = tObj.getInt("id");
					}
				} catch (JSONException ex) {
					ex.printStackTrace();
					uploadId = -1;
				}

				// Only positive ids are counted. With 3 attachments, the third id brings the count
				// to 3, equal to the map size, and code 18 sends the post.
				if (uploadId > 0) {
					uploadedIds.add(Integer.valueOf(uploadId));
				}

				if (uploadedIds.size() == attachmentMap.size()) {
					// All attachments are uploaded, send the post itself
					message.what = refreshWhat;
					uiHandler.sendMessage(message);
				}
			}
		} else {
			message.what = 1;
			uiHandler.sendMessage(message);
		}
	}

	/*
	 * Task for fetching and showing the list of places in the nearby area.
	 */
	public final class PlacesSearchTask extends
			AsyncTask<Object, Object, Object> {
		/**
		 * Runs the nearby places request off the main thread and shows the results in the places
		 * list.
		 */
		LocationListAdapter placesAdapter;
		private URI uri;
		private DefaultHttpClient httpClient;
		private HttpResponse httpResponse;
		/**
		 * lat and lng are copied when the task is constructed. The location listener stores the
		 * new coordinates before it creates the task.
		 */
		String lat = String.valueOf(latitude);
		String lng = String.valueOf(longitude);

		/*
		 * Fetching and parsing the data from Google Places API.
		 */
		private ArrayList<NearbyPlace> fetchNearbyPlaces() {

			// The current address goes first. Any request or parsing error is logged, and the list
			// keeps whatever was added so far.
			nearbyPlaces = new ArrayList<NearbyPlace>();
			// Adds current address to the 1st space of the array
			nearbyPlaces.add(new NearbyPlace(currentAddress));

			try {
				// Asks the Google Places search for places within 500 metres of the coordinates.
				uri = new URI(
						"https://maps.googleapis.com/maps/api/place/search/json?location="
								+ lat
								+ ","
								+ lng
								+ "&radius=500&&sensor=false&key=YOUR_GOOGLE_PLACES_API_KEY");
				httpClient = new DefaultHttpClient();
				HttpGet get = new HttpGet();
				get.setURI(uri);

				httpResponse = httpClient.execute(get);
				String resp = EntityUtils.toString(httpResponse.getEntity());

				JSONArray jsonArray = new JSONObject(resp)
						.getJSONArray("results");
				// A bad entry stops the loop, but the entries already added are kept.
				try {
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jObj = jsonArray.getJSONObject(i);
						nearbyPlaces.add(new NearbyPlace(jObj));
					}
				} catch (JSONException jEx) {
					jEx.printStackTrace();
				}
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (Exception e) {
				Log.e("log_tag", "Error in http connection: " + e.toString());
			}
			return nearbyPlaces;
		}

		@Override
		protected Object doInBackground(Object... arg0) {
			return fetchNearbyPlaces();
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			// Back on the main thread, the list is shown and sized to its content.
			placesList.setVisibility(View.VISIBLE);
			placesAdapter = new LocationListAdapter(context, nearbyPlaces);
			placesList.setAdapter(placesAdapter);
			tibbrUtils.setListViewHeightToContent(placesList);
			nearbyPlaces.isEmpty();
			placesAdapter.notifyDataSetChanged();

			placesList
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {

							// Picking a place turns location on, stores the place's coordinates
							// parsed from strings, and shows its name with the location icon on.
							locationEnabled = true;
							NearbyPlace selectedplace = nearbyPlaces
									.get(position);
							selectedLatitude = Double.parseDouble(selectedplace.latitude);
							selectedLongitude = Double.parseDouble(selectedplace.longitude);

							userLocationText.setText(selectedplace.name);
							userLocationText.setVisibility(View.VISIBLE);
							locationOnIcon.setVisibility(View.VISIBLE);
							locationOffIcon.setVisibility(View.GONE);
						}
					});
		}
	}

	/*
	 * Listener that places a marker on the map for the current location and
	 * loads the nearby places.
	 */
	public final class LocationUpdateListener implements LocationListener {
		/**
		 * Each update centres the map at zoom 16, adds another marker, stores the coordinates,
		 * looks up the first address line and starts a new places search. map must be set before
		 * the first update arrives.
		 */
		@Override
		public void onLocationChanged(Location location) {
			currentLatLng = new LatLng(location.getLatitude(),
					location.getLongitude());
			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
					currentLatLng, 16.0F);
			map.moveCamera(cameraUpdate);

			MarkerOptions markerOptions = new MarkerOptions();
			markerOptions.position(currentLatLng);
			markerOptions.icon(BitmapDescriptorFactory
					.fromResource(R.drawable.checkinnew));
			markerOptions.title("");
			userMarker = map.addMarker(markerOptions);
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			try {
				// A geocoder failure is logged and the previous address stays.
				List<Address> addresses = new Geocoder(context).getFromLocation(
						location.getLatitude(), location.getLongitude(), 1);
				if (addresses != null && !addresses.isEmpty()) {
					currentAddress = addresses.get(0).getAddressLine(0);
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}

			new PlacesSearchTask().execute(new String[0]);
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}

	/**
	 * Debounce timer for the question title search; onFinish runs 3000 ms after the last title
	 * change.
	 */
	final class QuerySearchTimer extends CountDownTimer {

		public QuerySearchTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {

			try {
				// The field is cleared before searching, so the watcher starts a new timer on the
				// next change.
				while (querySearchTimer != null) {
					querySearchTimer.cancel();
					querySearchTimer = null;
				}
			} catch (Exception e) {
			}

			queryTitleInput.getText().toString().trim();
			// The trimmed title is URL-encoded into the questions search, and the results arrive
			// under the tag queryTitleList.
			String queryUrl = TibbrUtils.buildFullUrl("/queries.json"
					+ "?search_str="
					+ URLEncoder.encode(queryTitleInput.getText().toString()
							.trim()));

			queryProgress.setVisibility(View.VISIBLE);

			queryLoader = new PagedListFetchTask(context);
			queryLoader.cacheable = false;
			queryLoader.delegate = self;
			queryLoader.execute(queryUrl, "queryTitleList");
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}
	}

	/**
	 * Debounce timer for the target search; onFinish clears its field and calls searchTargets
	 * without cache.
	 */
	final class MessageSearchTimer extends CountDownTimer {

		public MessageSearchTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {

			try {
				while (messageSearchTimer != null) {
					messageSearchTimer.cancel();
					messageSearchTimer = null;
				}
			} catch (Exception e) {
			}

			searchEditText.getText().toString().trim();
			searchTargets(false);
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}
	}

	public final class BubbleViewHolder {
		TextView name;
		TextView subtitle;
		ImageView avatar;
	}

	/**
	 * Adapter for target suggestions; filler rows show an empty caption and load no image.
	 */
	public final class BubbleAdapter extends ArrayAdapter<SearchItem> {
		public ArrayList<SearchItem> items;

		public BubbleAdapter(Context context, ArrayList<SearchItem> items) {
			super(context, R.layout.list_row_bubble_post_section, items);
			this.items = items;
		}

		@Override
		public View getView(int i, View view, ViewGroup parent) {

			View v;
			if (view == null) {
				v = ((LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.list_row_bubble_post_section, null);

				BubbleViewHolder holder = new BubbleViewHolder();
				holder.name = (TextView) v.findViewById(R.id.bubbleName);
				holder.avatar = (ImageView) v.findViewById(R.id.bubbleImage);
				v.setTag(holder);
			} else {
				v = view;
			}
			// selectedItem is overwritten for each row drawn. The click handler reads the item
			// from the adapter instead.
			self.selectedItem = items.get(i);

			if (self.selectedItem != null) {
				BubbleViewHolder holder = (BubbleViewHolder) v.getTag();

				if (holder.name != null) {
					holder.name.setText(self.selectedItem.caption);
				}
				if (holder.subtitle != null) {
					holder.subtitle.setText(self.selectedItem.value);
				}
				AQuery loader = imageLoader.recycle(view);
				Bitmap fallBackBitmapImage = BitmapFactory.decodeResource(
						context.getResources(),
						R.drawable.ic_missing_people_image_medium);
				// Relative image paths are made absolute with buildFullUrl and full URLs load as
				// they are. A missing picture shows the default people image.
				if (!self.selectedItem.image.equalsIgnoreCase("ab12")) {
					// Check if its a url already or has to be built
					if (!self.selectedItem.image.startsWith("http://")
							&& !self.selectedItem.image.startsWith("https://")) {
						AQuery avatarLoader = loader.id(holder.avatar);
						avatarLoader.image(
								TibbrUtils.buildFullUrl(self.selectedItem.image),
								true, true, 0,
								R.drawable.ic_missing_people_image_medium,
								fallBackBitmapImage, 0);
					} else {
						loader.id(holder.avatar).image(
								self.selectedItem.image, true, true, 0,
								R.drawable.ic_missing_people_image_medium,
								fallBackBitmapImage, 0);
					}
				}
			}
			return v;
		}
	}

	public final class QueryViewHolder {
		TextView title;
	}

	/**
	 * Adapter for question matches. Its rows read queryItems, which is the same list uiHandler
	 * code 10 passed in as items.
	 */
	public final class QueryAdapter extends ArrayAdapter<QuestionThread> {
		public ArrayList<QuestionThread> items;

		public QueryAdapter(Context context, ArrayList<QuestionThread> items) {
			super(context, R.layout.list_row_query_search, items);
			this.items = items;
		}

		@Override
		public View getView(int i, View view, ViewGroup parent) {
			if (view == null) {
				view = ((LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.list_row_query_search, null);

				QueryViewHolder holder = new QueryViewHolder();
				holder.title = (TextView) view
						.findViewById(R.id.searchedQuertTitleTextView);
				view.setTag(holder);
			}
			self.selectedQuery = queryItems.get(i);

			if (self.selectedQuery != null) {
				QueryViewHolder holder = (QueryViewHolder) view.getTag();

				if (holder.title != null) {
					holder.title.setText(self.selectedQuery.title);
				}
			}
			return view;
		}
	}

	/**
	 * Span drawn in the mention colour without an underline. owner must be set before the span is
	 * drawn, and the URL given to URLSpan is null.
	 */
	public class URLSpanNoUnderline extends URLSpan {

		TabletMessagePostComponent owner;

		@Override
		public void onClick(View widget) {
			super.onClick(widget);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			ds.setUnderlineText(false);
			ds.setColor(owner.context.getResources().getColor(
					R.color.mentionColor));
		}

		protected URLSpanNoUnderline() {
			super((String) null);
		}
	}
}
