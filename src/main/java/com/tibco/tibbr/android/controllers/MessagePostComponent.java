package com.tibco.tibbr.android.controllers;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.agilsun.editor.customview.CustomEditText;
import com.androidquery.AQuery;
import com.raweng.mediachooser.MediaChooserSettings;
import com.raweng.mediachooser.activity.HomeFragmentActivity;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters.MessageDataSource;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.controllers.helpers.LocationHelper;
import com.tibco.tibbr.android.controllers.helpers.UIAndroidExplorerScreen;
import com.tibco.tibbr.android.model.Link;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.permissions.PermissionHelper;
import com.tibco.tibbr.android.request.MessagePostTask;
import com.tibco.tibbr.android.request2.ShowLinksTask;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.StorageUtils;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;

import org.json.JSONObject;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Phone compose bar shared by the posting and reply screens: the message editor, mentions and
 * hashtags, attachments, location, privacy and the post request. The tablet counterpart is
 * controllers.tablet.TabletMessagePostComponent.
 */
public class MessagePostComponent implements IRequestDelegate {

	/** Target of the last photo capture (request code 2), read back in onActivityResult. */
	public static Uri attachmentUri;
	/** Messages by id, shared with the detail screens. */
	public static HashMap messageCache = MessagePostTask.messageCache;
	/** Post target kinds of the current post ("s" once a subject is mentioned). */
	public static ArrayList<String> postTypes = new ArrayList<String>();
	/** Pending post flags ("private" while a private post waits for confirmation). */
	public static ArrayList<String> pendingVideos = new ArrayList<String>();

	private static final int MAX_ATTACHMENTS = 10;

	final Context context;
	private Activity activity;
	private IListDelegate listDelegate;
	private TextView replyCountText;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public EditText messageEditor;
	public EditText messageEditText;
	/** Title of a question; shown only on the question post screen. */
	public EditText queryTitleInput;
	public View inlineActionBar;
	public ArrayList<Link> linkList = new ArrayList<Link>();
	public Message2 dataHelper;
	public Message2 draftPost;
	public boolean isEditing;
	public boolean isReply;
	public boolean isPrivate;
	public boolean offlineMode;
	public boolean mentionInProgress;
	public int replyToId = -1;
	public int replyMessageId = -1;

	private MessageDataSource dataSource;
	private int listType;
	private String userName;
	private String userId;
	private String postType;
	private String postScope;
	private String originScreen = "";
	private Object owner;

	private Button postButton;
	private ImageView cancelButton;
	private LinearLayout attachmentContainer;
	private TextView locationText;
	private boolean locationEnabled;

	private String fileName;
	private String filePath;
	private final HashMap<Integer, HashMap<String, String>> attachments = new HashMap<Integer, HashMap<String, String>>();
	private int attachmentCounter;

	private final ArrayList<Integer> mentionIds = new ArrayList<Integer>();
	private final ArrayList<String> mentionNames = new ArrayList<String>();
	private final ArrayList<String> mentionKinds = new ArrayList<String>();
	private final ArrayList<String> recipients = new ArrayList<String>();
	private int mentionStart = -1;
	/** Holds the editor for MentionTextWatcher, which records there where the typed "@" or "#" starts. */
	private MessageEditPostComponent mentionTracker;

	public MessagePostComponent(Context context, TextView replyCountText) {
		this.context = context;
		this.replyCountText = replyCountText;
		if (context instanceof Activity) {
			this.activity = (Activity) context;
		}
	}

	public MessagePostComponent(Context context, IListDelegate listDelegate) {
		this(context, (TextView) null);
		this.listDelegate = listDelegate;
	}

	/** Called where nothing is to be done; kept for PeopleListRequest. */
	public static void doNothing() {
	}

	/**
	 * Inflates the compose view. The post button posts, the cancel button (when given) discards,
	 * the editor's focus shows the inline action bar.
	 */
	public View inflatePostComponentView(View postBarContainer, AQuery imageLoader, Button postButton,
			ImageView cancelButton, RelativeLayout slidingContainer, SlidingDrawer pickerDrawer,
			LinearLayout actionContainer, LinearLayout closeSearchBar, String originScreen, String postType) {
		View view = LayoutInflater.from(context).inflate(R.layout.view_message_post_component, null);
		this.messageEditor = (EditText) view.findViewById(R.id.messageEditText);
		this.messageEditText = this.messageEditor;
		this.inlineActionBar = view.findViewById(R.id.inlineActionBar);
		this.attachmentContainer = (LinearLayout) view.findViewById(R.id.attachmentContainer);
		this.locationText = (TextView) view.findViewById(R.id.locationText);
		if (context instanceof UIQueryMessagePost) {
			this.queryTitleInput = (EditText) view.findViewById(R.id.queryTitleEditText);
			this.queryTitleInput.setVisibility(View.VISIBLE);
		}
		this.originScreen = originScreen == null ? "" : originScreen;
		if (postType != null && postType.length() > 0) {
			this.postType = postType;
		}
		this.messageEditor.setOnFocusChangeListener(new InlineActionBarFocusListener(this));
		// "@" or "#" and two letters open the picker (UIListWithSearch, request 64); the host puts its choice in the text.
		this.mentionTracker = new MessageEditPostComponent(context, postType);
		this.mentionTracker.editText = (CustomEditText) messageEditor;
		this.messageEditor.addTextChangedListener(new MentionTextWatcher(mentionTracker));
		view.findViewById(R.id.composerPhotoButton).setOnClickListener(v -> capturePhoto());
		view.findViewById(R.id.composerGalleryButton).setOnClickListener(v -> openGallery());
		view.findViewById(R.id.composerFileButton).setOnClickListener(v -> attachFiles());
		view.findViewById(R.id.composerLinkButton).setOnClickListener(v -> fetchLinkDetails());
		view.findViewById(R.id.composerLocationButton).setOnClickListener(v -> {
			// 121: every host screen turns the location on once the permission is granted.
			if (PermissionHelper.isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
				toggleLocation();
			} else {
				PermissionHelper.requestPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, 121,
						R.string.activity_main_rational_location_permission);
			}
		});
		this.postButton = postButton;
		if (postButton != null) {
			postButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					postMessage(false);
				}
			});
		}
		this.cancelButton = cancelButton;
		if (cancelButton != null) {
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					discardPost();
				}
			});
		}
		return view;
	}

	/**
	 * Sets the list the post goes to, the posting user and the post's type and scope. owner is
	 * the screen that shows the component.
	 */
	public void initialize(MessageDataSource dataSource, int listType, String userName, String userId,
			String postType, String postScope, Object owner) {
		this.dataSource = dataSource;
		this.listType = listType;
		this.userName = userName;
		this.userId = userId;
		this.postType = postType;
		this.postScope = postScope;
		this.owner = owner;
		if ("private".equalsIgnoreCase(postScope)) {
			isPrivate = true;
		}
		// A post started on a group, subject or another person's wall names that wall first.
		if (dataHelper == null && userId != null && userId.length() > 0 && ("g".equals(postType) || "s".equals(postType)
				|| "u".equals(postType) && !userId.equalsIgnoreCase(AppSettings.getLoggedInUserLoginName()))) {
			addRecipient(userId);
		}
		if (draftPost != null && draftPost.content != null) {
			messageEditor.setText(draftPost.content);
		}
	}

	public void initialize(MessageDataSource dataSource, int listType, String userName, int userId,
			String postType, String postScope, Object owner) {
		initialize(dataSource, listType, userName, String.valueOf(userId), postType, postScope, owner);
	}

	public void setReplyTo(String name) {
		recipients.clear();
		if (name != null) {
			recipients.add(name);
		}
	}

	public void addRecipient(String name) {
		if (name != null && !recipients.contains(name)) {
			recipients.add(name);
		}
	}

	public void setFileName(String fileName) {
		this.fileName = fileName != null && fileName.startsWith("/") ? fileName.substring(1) : fileName;
	}

	/** Sets the path of the file to attach next. */
	public void setMessageNote(String filePath) {
		this.filePath = filePath;
	}

	public void setAttachmentName(String name) {
		setFileName(name);
	}

	/** A shared file is attached; shared text or a link (title and URL) goes into the message. */
	public void setAttachmentPath(String path) {
		if (path != null && new java.io.File(path).isFile()) {
			setMessageNote(path);
			attachFile(true);
		} else if (path != null && path.trim().length() > 0) {
			messageEditor.append(path.trim());
		}
	}

	/** The attachment row stays shown while it holds a file: the picker, camera and video paths pass false after attaching one. */
	public void showAttachment(boolean show) {
		attachmentContainer.setVisibility(show || !attachments.isEmpty() ? View.VISIBLE : View.GONE);
	}

	/**
	 * Adds the file set by setFileName/setMessageNote to the post. In offline mode (or when
	 * fromCache is set) a file already attached is not added twice.
	 */
	public void attachFile(boolean fromCache) {
		if (filePath == null || filePath.length() == 0) {
			return;
		}
		for (HashMap<String, String> values : attachments.values()) {
			if (filePath.equals(values.get("filePath"))) {
				return;
			}
		}
		if (attachments.size() >= MAX_ATTACHMENTS) {
			Toast.makeText(context, context.getString(R.string.file_attachment_limit_error_text),
					Toast.LENGTH_SHORT).show();
			return;
		}
		final int id = ++attachmentCounter;
		HashMap<String, String> values = new HashMap<String, String>();
		values.put("fileName", fileName);
		values.put("filePath", filePath);
		attachments.put(id, values);
		final TextView label = new TextView(context);
		label.setText(fileName);
		label.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attachments.remove(id);
				attachmentContainer.removeView(v);
			}
		});
		attachmentContainer.addView(label);
		showAttachment(true);
	}

	/** Opens the file explorer; its result comes back with request code 3. */
	public void attachFiles() {
		openFilePicker();
	}

	public void openFilePicker() {
		if (StorageUtils.isExternalStorageMounted()) {
			activity.startActivityForResult(new Intent(context, UIAndroidExplorerScreen.class), 3);
		} else {
			Toast.makeText(context, context.getString(R.string.sdcard_not_found_error_text), Toast.LENGTH_SHORT).show();
		}
	}

	/** Opens the media chooser for images and videos; it answers through broadcasts. */
	public void chooseMedia() {
		openChooser(true);
	}

	public void openGallery() {
		openChooser(false);
	}

	private void openChooser(boolean videos) {
		if (StorageUtils.isExternalStorageMounted()) {
			MediaChooserSettings.selectedMediaCount = attachments.size();
			MediaChooserSettings.videoEnabled = videos;
			MediaChooserSettings.maxImageLimit = MAX_ATTACHMENTS;
			MediaChooserSettings.maxMediaLimit = MAX_ATTACHMENTS;
			activity.startActivity(new Intent(context, HomeFragmentActivity.class));
		} else {
			Toast.makeText(context, context.getString(R.string.sdcard_not_found_error_text), Toast.LENGTH_SHORT).show();
		}
	}

	/** Starts the camera with attachmentUri as target; request code 2. */
	public void capturePhoto() {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, "new-photo-name.jpg");
		values.put(MediaStore.Images.Media.DESCRIPTION, context.getString(R.string.image_capture_by_camera_text));
		attachmentUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, attachmentUri);
		activity.startActivityForResult(intent, 2);
	}

	/** Starts the video recorder; request code 4. */
	public void captureVideo() {
		Toast.makeText(context, context.getString(R.string.capture_video_text), Toast.LENGTH_SHORT).show();
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		activity.startActivityForResult(intent, 4);
	}

	/** Turns the post's location on or off; when on, the address is shown in the location text. */
	public void toggleLocation() {
		locationEnabled = !locationEnabled;
		if (locationEnabled) {
			locationText.setText(context.getString(R.string.getting_location_text));
			locationText.setVisibility(View.VISIBLE);
			LocationHelper helper = LocationHelper.getInstance(context);
			helper.setLocationView(locationText);
			helper.startAction("getMessagePostLocation");
		} else {
			LocationHelper.getInstance(context).stopMessageLocation();
			locationText.setVisibility(View.GONE);
		}
	}

	public void shareLocation() {
		if (!locationEnabled) {
			toggleLocation();
		}
	}

	public void insertHashTag(String tag) {
		insertText("#" + tag + " ");
	}

	/** Inserts a mentioned user/subject/group name; kind "u", "s" or "g". */
	public void insertMention(int id, String name, String kind, boolean isScopePrivate) {
		mentionInProgress = false;
		String trimmed = name.trim();
		mentionIds.add(id);
		mentionNames.add(trimmed);
		mentionKinds.add(kind == null ? "u" : kind);
		if (kind != null && kind.contains("s") && !postTypes.contains("s")) {
			postTypes.add("s");
		}
		if (isScopePrivate) {
			isPrivate = true;
		}
		insertText(trimmed + " ");
	}

	private void insertText(String text) {
		if (mentionTracker != null) {
			mentionStart = mentionTracker.mentionStart;
			mentionTracker.mentionStart = 1000;
		}
		int end = Math.max(messageEditor.getSelectionEnd(), 0);
		int start = end;
		// Replaces the "@" or "#" the user typed before opening the picker.
		if (start > 0) {
			char c = messageEditor.getText().charAt(start - 1);
			if ((c == '@' && !text.startsWith("#")) || (c == '#' && text.startsWith("#"))) {
				start--;
			}
		}
		if (mentionStart >= 0 && mentionStart < start) {
			start = mentionStart;
		}
		mentionStart = -1;
		messageEditor.getText().replace(start, end, text);
	}

	/** Back from the mention or hashtag picker: the editor keeps (or takes) the focus and with it the action bar. */
	public void collapseInput() {
		messageEditor.requestFocus();
	}

	public void hideKeyboard() {
		if (messageEditor != null) {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(messageEditor.getWindowToken(), 0);
		}
	}

	/** Asks the server for the details of the first link in the text; the preview joins linkList. */
	public void fetchLinkDetails() {
		Matcher m = Patterns.WEB_URL.matcher(messageEditor.getText());
		if (!m.find()) {
			Toast.makeText(context, context.getString(R.string.please_enter_a_message_to_post_error_text),
					Toast.LENGTH_SHORT).show();
			return;
		}
		String url = m.group().startsWith("http") ? m.group() : AppSettings.getUrlScheme() + m.group();
		ShowLinksTask task = new ShowLinksTask(context);
		task.delegate = this;
		task.execute(TibbrUtils.buildFullUrl(ApiUrls.buildLinkDetailsUrl(java.net.URLEncoder.encode(url))), "link");
	}

	private void showLink(final Link link) {
		linkList.add(link);
		TextView label = new TextView(context);
		label.setText(link.title + "\n" + link.url);
		label.setOnClickListener(v -> {
			linkList.remove(link);
			attachmentContainer.removeView(v);
			updateLinkIcons();
		});
		attachmentContainer.addView(label);
		showAttachment(true);
	}

	/** Refreshes the link previews' visibility after a link was removed. */
	public void updateLinkIcons() {
		if (linkList.isEmpty() && attachments.isEmpty()) {
			showAttachment(false);
		}
	}

	/** Builds the message content, turning mentioned names into mention markup. */
	private String buildContent(String text) {
		String content = text;
		StringBuilder marked = new StringBuilder();
		int pos = 0;
		while (pos < content.length()) {
			int best = -1;
			for (int i = 0; i < mentionIds.size(); i++) {
				String name = mentionNames.get(i);
				if (name.length() > 0 && content.startsWith(name, pos)
						&& (best < 0 || name.length() > mentionNames.get(best).length())) {
					best = i;
				}
			}
			if (best < 0) {
				marked.append(content.charAt(pos++));
				continue;
			}
			String name = mentionNames.get(best);
			String kind = mentionKinds.get(best);
			String type = kind.contains("s") ? "Subject" : kind.contains("g") ? "Group" : "User";
			marked.append("@[" + type + ":" + mentionIds.get(best) + "|" + name + "]");
			pos += name.length();
		}
		content = marked.toString();
		StringBuilder prefix = new StringBuilder();
		for (String name : recipients) {
			prefix.append('@').append(name).append(' ');
		}
		return prefix.toString() + content;
	}

	private boolean hasUserMention() {
		for (String kind : mentionKinds) {
			if (kind.contains("u")) {
				return true;
			}
		}
		return !recipients.isEmpty();
	}

	/**
	 * Posts the message. An empty message is refused; a private top-level post without any
	 * person mentioned asks whether to post it publicly instead.
	 */
	public void postMessage(boolean useCache) {
		String text = messageEditor.getText().toString().trim();
		if (text.length() == 0 && attachments.isEmpty()) {
			Toast.makeText(context, context.getString(R.string.please_enter_a_message_to_post_error_text),
					Toast.LENGTH_SHORT).show();
			return;
		}
		boolean replying = isReply || dataHelper != null;
		// A question needs both a title and a body.
		String title = queryTitleInput == null ? null : queryTitleInput.getText().toString().trim();
		if (title != null && (title.length() == 0 || text.length() == 0)) {
			Toast.makeText(context, context.getString(R.string.please_enter_a_message_to_post_error_text),
					Toast.LENGTH_SHORT).show();
			return;
		}
		if (isPrivate && !replying && !hasUserMention()) {
			pendingVideos.add("private");
			new AlertDialog.Builder(context)
					.setMessage(context.getString(R.string.private_post_with_Public_alert_text))
					.setPositiveButton(context.getString(R.string.ok_button), new RemovePrivateClickListener(this))
					.setNegativeButton(context.getString(R.string.cancel_text_capital_button), new DismissFirstDialogListener(this))
					.show();
			return;
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("message[content]", buildContent(text)));
		if (!mentionIds.isEmpty()) {
			params.add(new BasicNameValuePair("message[rich_content]", buildContent(text)));
		}
		if (title != null) {
			params.add(new BasicNameValuePair("message[msg_type]", "query"));
			params.add(new BasicNameValuePair("message[query][title]", title));
		}
		if (dataHelper != null) {
			params.add(new BasicNameValuePair("message[parent_id]", String.valueOf(dataHelper.id)));
			int replyOf = isReply ? replyMessageId : replyToId;
			if (replyOf > 0) {
				params.add(new BasicNameValuePair("message[reply_of_reply_id]", String.valueOf(replyOf)));
			}
		} else if (isPrivate) {
			params.add(new BasicNameValuePair("message[private_message]", "1"));
		}
		for (int i = 0; i < linkList.size(); i++) {
			params.add(new BasicNameValuePair("message[links[" + i + "link[url]]]", linkList.get(i).url));
		}
		if (locationEnabled) {
			LocationHelper helper = LocationHelper.getInstance(context);
			if (helper.latitude != 0 || helper.longitude != 0) {
				params.add(new BasicNameValuePair("message[geo_location[longitude]]", String.valueOf(helper.longitude)));
				params.add(new BasicNameValuePair("message[geo_location[latitude]]", String.valueOf(helper.latitude)));
				params.add(new BasicNameValuePair("message[geo_location[place]]", locationText.getText().toString()));
			}
		}
		MessagePostTask task = new MessagePostTask(context, dataSource, listDelegate);
		task.delegate = this;
		task.useCache = useCache;
		task.httpMethod = "POST";
		String url = TibbrUtils.buildFullUrl(ApiUrls.getMessagesPath());
		// Editing a post into a question converts that post instead of posting a new one.
		if (isEditing && draftPost != null && title != null) {
			url = TibbrUtils.buildFullUrl(ApiUrls.buildConvertToQueryUrl(draftPost.id));
			task.httpMethod = "PUT";
		}
		if (!attachments.isEmpty()) {
			task.setRequestData("message[assets[[<int>][data]]]", attachments);
		}
		if (postButton != null) {
			postButton.setEnabled(false);
		}
		hideKeyboard();
		task.execute(url, params);
	}

	/** Clears the editor and every pending part of the post. */
	public void reset() {
		if (messageEditor != null) {
			messageEditor.setText("");
		}
		attachments.clear();
		if (attachmentContainer != null) {
			attachmentContainer.removeAllViews();
			attachmentContainer.setVisibility(View.GONE);
		}
		linkList.clear();
		mentionIds.clear();
		mentionNames.clear();
		mentionKinds.clear();
		recipients.clear();
		postTypes.clear();
		pendingVideos.clear();
		mentionInProgress = false;
		if (locationEnabled) {
			toggleLocation();
		}
		if (postButton != null) {
			postButton.setEnabled(true);
		}
	}

	/** Drops the post being written and closes the posting screen. */
	public void discardPost() {
		reset();
		hideKeyboard();
		if (activity != null && !(activity instanceof MainActivity)) {
			activity.finish();
		}
	}

	public void onDestroyHook() {
		reset();
		LocationHelper.getInstance(context).setLocationView((TextView) null);
	}

	@Override
	public void onRequestFailed(Object error, IURLRequest request) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (postButton != null) {
					postButton.setEnabled(true);
				}
			}
		});
	}

	@Override
	public void onRequestFinished(final IURLRequest request) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if ("link".equalsIgnoreCase(request.getRequestTag())) {
					showLink(new Link((JSONObject) request.getResponse().getBody()));
					return;
				}
				reset();
				if (context instanceof UIMessagePost) {
					((UIMessagePost) context).finishWithResult();
				} else if (context instanceof UIQueryMessagePost) {
					((UIQueryMessagePost) context).closePost();
				}
			}
		});
	}
}
