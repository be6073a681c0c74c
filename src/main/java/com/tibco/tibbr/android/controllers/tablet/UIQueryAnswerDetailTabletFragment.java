/*
 * Shows the answers to one question message as a list on a tablet, with a reply bar below them for
 * posting a new answer. onActivityCreated looks up the question model in one of many static
 * caches, chosen by the launching screen's name and keyed by the message id from the intent. It
 * then builds a MessageListAdapter for that question's query id, borrows the drawers and cancel
 * button from the host UIQueryMessageDetailTabletScreen, registers five broadcast receivers and
 * starts a network check, whose callback attaches the adapter and loads the first page. Broadcasts
 * and request callbacks are turned into Message codes and posted to messageHandler. Picked,
 * captured or spoken input comes back through onActivityResult, which may rotate an image and
 * checks its size before handing it to postComponent.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.ViewFlipper;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.androidquery.AQuery;
import com.dafruits.android.library.widgets.ExtendedListView;
import com.tibco.tibbr.android.adapters2.MessageListAdapter;
import com.tibco.tibbr.android.contracts.IActions;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.LayoutHolder;
import com.tibco.tibbr.android.controllers.MessagePostComponent;
import com.tibco.tibbr.android.controllers.UIReplyScreen;
import com.tibco.tibbr.android.controllers.helpers.EmptyListHelper;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.Subject2;
import com.tibco.tibbr.android.request.MessagePostTask;
import com.tibco.tibbr.android.request2.MessageDetailLoadTask;
import com.tibco.tibbr.android.request2.MessagePostRequest;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;
import com.tibco.tibbr.android.utilities.NetworkState;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.views.tablet.TabletMessageViewHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import com.tibco.tibbr.android.utilities.AppConstants;

public class UIQueryAnswerDetailTabletFragment extends Fragment implements
		ExtendedListView.OnPositionChangedListener, IActions, IListDelegate, INetChecker,
		IRequestDelegate, LayoutHolder {

	/**
	 * Lazy loading in onScroll starts only once the list reports more than five rows; the count
	 * includes any footer views.
	 */
	private static final int MAX_LAZY_MESSAGES = 5;

	/**
	 * Taken from the host activity in onActivityCreated rather than from this fragment's layout.
	 */
	public SlidingDrawer messageActionDrawer;

	public TextView showRepliesCountText;

	/**
	 * Backing list given to the adapter; a fresh one is created in each onActivityCreated.
	 */
	ArrayList<Message2> messages;

	/**
	 * The question whose answers are listed. onActivityCreated reads selectedMessage.query right
	 * after the cache lookup, so the lookup must find the id in the cache for the launching
	 * screen.
	 */
	public Message2 selectedMessage;

	/**
	 * Codes posted to messageHandler: refreshWhat by refreshReceiver, addPostWhat by
	 * addPostReceiver, shareWhat by shareReceiver and updateWhat by notifyReceiver;
	 * onRequestFinished posts the literal 5.
	 */
	private int refreshWhat = 3;
	private int addPostWhat = 4;
	protected int shareWhat = 2;
	public final int updateWhat = 34;

	/**
	 * Read from the intent extras in onActivityCreated and used as the key into the screen caches.
	 */
	int messageId = -1;

	/**
	 * The host activity, set in onCreateView. Several casts treat it as
	 * UIQueryMessageDetailTabletScreen, so any other host throws ClassCastException.
	 */
	Context context;
	private NetworkCheckTask networkCheckTask;

	// Used to determine when the results need to be loaded
	boolean loaded;

	/**
	 * Mirrors the busy state set through setBusy; while it is true, onScroll requests no further
	 * page.
	 */
	boolean loadingMore = false;

	RelativeLayout loadingContainer;
	public ProgressBar progressBar;
	public View showAllCommentContainer;
	public TextView loadingText;
	RelativeLayout customMessageContainer;

	private EmptyListHelper emptyListHelper;

	public MessageListAdapter adapter;

	/**
	 * Set to true on every onActivityResult call, whatever the request code or result.
	 */
	public boolean activityResultReceived = false;
	/**
	 * Limit compared with the attachment size rounded up to whole MB. A file of exactly 10,485,760
	 * bytes rounds to 10 and passes; one byte more rounds to 11 and is rejected with a toast.
	 */
	int maxFileSizeMb = 10;

	ListView listView;

	private RelativeLayout loadingViewContainer;
	private View loadingView;

	/**
	 * Holds seeMoreButton as its first child and loadingView as its second; it is handed out
	 * through getFooterSwitcher.
	 */
	private ViewSwitcher seeMoreSwitcher;
	Button seeMoreButton;

	private SlidingDrawer replyDrawer;
	private ImageView rsvpImage;
	LinearLayout showActionContainer;

	private boolean isReplyClick = false;
	RelativeLayout linkContainer;
	RelativeLayout postBarContainer;
	RelativeLayout addCommentBar;
	View postBarView;
	EditText replyEditText;
	private RelativeLayout slidingContainer;
	ImageView cancelButton;
	public ImageView closeIcon;
	Button actionButton;
	AQuery imageLoader;
	TabletMessagePostComponent postComponent;
	public View replyPostBar;
	private SlidingDrawer rsvpDrawer;
	private LinearLayout contentLayout;
	private Button addCommentButton;
	private Button showAllCommentButton;
	private ImageView arrowDown;
	View pendingView = null;

	// Reply and action panel state, switched by UIQueryMessageDetailTabletScreen (as in
	// UIQueryQuestionDetailTabletFragment): autoScroll and isEnabled are true while closed.
	View replyPanel;
	ViewFlipper flipper;
	int flipIndex;
	ViewFlipper secondFlipper;
	boolean autoScroll = true;
	public boolean isEnabled = true;

	private View detailRow;
	private TextView repliesText;
	boolean canLoadMore = true;
	private RelativeLayout wallLoading;
	private RelativeLayout seeMoreInProgress;
	boolean listReady = true;
	private int position;
	String screenName;
	private int embeddedMessageId;
	/**
	 * Scratch state for rotateAndSaveImage. Each call overwrites these fields, so they only
	 * describe the most recent image.
	 */
	File imageFile = null;
	FileOutputStream imageOutputStream;
	Bitmap sourceBitmap;
	Bitmap rotatedBitmap = null;
	ExifInterface exifInterface;
	TextView answerTabTitle;
	private TibbrUtils utils;
	/**
	 * Set on each item click; deleteReceiver removes this message from the adapter when a delete
	 * broadcast arrives.
	 */
	private Message2 lastClickedMessage;
	/**
	 * Becomes true only after all five unregister calls in onPause succeed. onResume re-registers
	 * only when it is true, so the first onResume after onActivityCreated does not register the
	 * receivers a second time.
	 */
	private boolean receiversUnregistered = false;

	public UIQueryAnswerDetailTabletFragment() {
	}

	/**
	 * Built with the no-argument constructor, so it is bound to the looper of the thread that
	 * creates the fragment, and view changes made here run on that thread. The receivers and
	 * onRequestFinished post to it instead of touching views themselves.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {

			// The model comes from the static MessagePostRequest.sharedData map under the key
			// "model", not from the broadcast intent.
			if (msg.what == updateWhat) {

				// Add the shared question model to the answer list
				Message2 questionMsg = (Message2) MessagePostRequest.sharedData
						.get("model");

				// Invalidating the row and list after notifyDataSetChanged makes the new answer
				// show at once.
				adapter.addMessage(questionMsg);
				detailRow.invalidate();
				adapter.notifyDataSetChanged();
				listView.invalidate();

			} else if (msg.what == 5) {

				// The request can finish after the fragment has been detached; in that case
				// getActivity() is null and the setup is skipped.
				if (getActivity() != null) {

					// Set up the reply post bar once the request has finished
					postComponent.parentMessage = selectedMessage;

					// Binds the post component to the answer adapter, using the question author's
					// full name and login.
					postComponent.initForScreen(adapter, -1,
							selectedMessage.user.fullName,
							selectedMessage.user.login, "u",
							"public", getActivity());
					// replyEditText is first assigned here. The add-answer and cancel click
					// handlers dereference it, so they rely on a request having finished before
					// they run.
					replyEditText = (EditText) postBarView
							.findViewById(com.tibco.tibbr.android.R.id.reply_tibMsg);

					replyEditText.clearFocus();

					// The reply bar becomes a list footer, so it scrolls below the last answer.
					listView.addFooterView(replyPostBar);

				}

			}
		}

	};

	public static HashMap answerCache = new HashMap();

	/**
	 * Only clears loaded, which isEmpty and isRefreshing then report; the click itself starts no
	 * load.
	 */
	private View.OnClickListener seeMoreListener = new View.OnClickListener() {
		@Override
		public final void onClick(View v) {
			loaded = false;
		}
	};

	/**
	 * Opens UIReplyScreen for the tapped answer with request code 11.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public final void onItemClick(AdapterView<?> parent, final View v,
				int position, long id) {

			// Once a footer is added, getAdapter() returns the wrapping adapter, so the position
			// maps to the right item. A footer added with addFooterView(view) has no data item, so
			// tapping the reply bar yields null, and the check below skips it.
			Message2 selectedMessage = (Message2) listView.getAdapter().getItem(position);

			if (selectedMessage != null) {
				lastClickedMessage = selectedMessage;

				// Mark the message as read
				selectedMessage.readState = "read";
				selectedMessage.flags = 0;

				// The extras tell UIReplyScreen which answer to show and which screen opened it;
				// the key "isAnswerDeatilscreen" must match its spelling on the reading side.
				Intent intent = new Intent(context, UIReplyScreen.class);
				Bundle bundle = new Bundle();

				bundle.putInt("position", position);
				bundle.putBoolean("isOpenReplyContainer", false);
				bundle.putInt("messageId", selectedMessage.id);
				bundle.putString("screen", "UIQUERYANSWERDETAILSCREEN");
				bundle.putBoolean("isAnswerDeatilscreen", true);

				intent.putExtras(bundle);

				startActivityForResult(intent, 11);

				HashMap<String, String> params = new HashMap<String, String>();
				params.put("parent_id",
						String.valueOf(AppSettings.getLoggedInUserId()));
				AppSettings.getInstance();

			}

		}
	};

	/**
	 * Dispatches on the request code. Code 3 carries a file name and path, 1 a content Uri
	 * resolved through MediaStore, 2 a capture written to MessagePostComponent.attachmentUri, 4 a
	 * picked image, 64 a mention or hashtag, and 5 speech results. The attachment branches follow
	 * the same path: an optional rotation, the size check, then setFileName, setFilePath and
	 * addAttachment on postComponent.
	 */
	@Override
	public final void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		activityResultReceived = true;

		String filePath = "";

		if (resultCode == Activity.RESULT_OK && requestCode == 3) {

			if (data.hasExtra("fileName") && data.hasExtra("filePath")) {

				String fileName = data.getStringExtra("fileName");
				filePath = data.getStringExtra("filePath");
				// Only names containing jpg, png, jpeg or gif go through rotation; any other file
				// keeps its own path.
				if (fileName.contains("jpg") || fileName.contains("png")
						|| fileName.contains("jpeg")
						|| fileName.contains("gif")) {
					// When a rotation happens, the returned path points to the cache copy, so the
					// size check below measures the rotated PNG rather than the original.
					filePath = rotateAndSaveImage(filePath);
				}
				File file = new File(filePath);
				// Rounded up to whole MB: 5,767,168 bytes (5.5 MB) count as 6 MB.
				int fileSz = Integer.parseInt(String
						.valueOf((file.length() + 1024 * 1024 - 1) / (1024 * 1024))); // Size in mb
				// With the ceiling above, 10,485,761 bytes gives 11, which is over the 10 MB
				// limit.
				if (fileSz > maxFileSizeMb) {
					Toast.makeText(context,
							com.tibco.tibbr.android.R.string.exception_raised_attaching_file_error_text,
							Toast.LENGTH_SHORT).show();
				} else {

					postComponent.setFileName(fileName);
					postComponent.setFilePath(filePath);
					// This branch marks the attachment as a file; the Uri and capture branches set
					// false, and code 4 leaves the flag as it was.
					postComponent.isFileAttachment = true;
					postComponent.addAttachment(false);
				}
			}
		}

		if (resultCode == Activity.RESULT_OK && requestCode == 1) {
			Uri attachmentUri = data.getData();
			if (attachmentUri != null) {
				String[] projection = { MediaStore.Images.Media.DATA };
				Cursor cursor = getActivity().managedQuery(attachmentUri,
						projection, null, null, null);
				if (cursor != null) {
					int column_index = cursor
							.getColumnIndexOrThrow(projection[0]);
					// Moves the cursor from before the first row onto the first row, which holds
					// the only requested column.
					cursor.moveToNext();
					if (!cursor.isNull(column_index)) {
						filePath = cursor.getString(column_index);
						// The substring starts at the last slash and keeps it, so
						// "/sdcard/DCIM/a.jpg" gives the name "/a.jpg".
						String fileName = filePath.substring(
								filePath.lastIndexOf("/"),
								filePath.length());

						// Unlike code 3, this branch tries to rotate every file whatever its
						// extension; files without an orientation tag come back unchanged.
						filePath = rotateAndSaveImage(filePath);
						File file = new File(filePath);
						int fileSz = Integer.parseInt(String.valueOf((file
								.length() + 1024 * 1024 - 1)
								/ (1024 * 1024)));
						if (fileSz > maxFileSizeMb) {
							Toast.makeText(
									context,
									com.tibco.tibbr.android.R.string.exception_raised_attaching_file_error_text,
									Toast.LENGTH_SHORT).show();
						} else {

							postComponent.setFileName(fileName);
							postComponent.setFilePath(filePath);
							postComponent.isFileAttachment = false;
							postComponent.addAttachment(false);
						}
					}
				} else {
					// The query returned no cursor, so no path could be read.
					Toast.makeText(
							context,
							context.getString(com.tibco.tibbr.android.R.string.an_error_occurred_while_reading_a_file_error_text),
							Toast.LENGTH_SHORT).show();
				}
			}

		}

		if (requestCode == 2) {
			if (resultCode == Activity.RESULT_OK) {
				// Any exception in path resolution, rotation or size checking is only logged, so a
				// failed capture adds no attachment.
				try {

					// attachmentUri is a static field of MessagePostComponent that holds the
					// capture target.
					if (MessagePostComponent.attachmentUri != null) {
						filePath = TibbrUtils.getPathFromUri(
								MessagePostComponent.attachmentUri,
								getActivity());
						String fileName = filePath.substring(
								filePath.lastIndexOf("/"),
								filePath.length());

						filePath = rotateAndSaveImage(filePath);

						File file = new File(filePath);
						int fileSz = Integer.parseInt(String.valueOf((file
								.length() + 1024 * 1024 - 1)
								/ (1024 * 1024)));
						if (fileSz > maxFileSizeMb) {
							Toast.makeText(
									context,
									com.tibco.tibbr.android.R.string.exception_raised_attaching_file_error_text,
									Toast.LENGTH_SHORT).show();
						} else {

							postComponent.setFileName(fileName);
							postComponent.setFilePath(filePath);
							postComponent.isFileAttachment = false;
							postComponent.addAttachment(false);
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				// user cancelled Image capture
				if (MessagePostComponent.attachmentUri != null) {
					// Removes the content entry at attachmentUri, when one is set, since no
					// picture was stored in it.
					getActivity().getContentResolver().delete(
							MessagePostComponent.attachmentUri, null, null);
				}
				Toast.makeText(getActivity(),
						getString(com.tibco.tibbr.android.R.string.picture_not_taken_error_text),
						Toast.LENGTH_SHORT).show();
			} else {
				// failed to capture image
				getActivity().getContentResolver().delete(
						MessagePostComponent.attachmentUri, null, null);
				Toast.makeText(getActivity(),
						getString(com.tibco.tibbr.android.R.string.picture_not_taken_error_text),
						Toast.LENGTH_SHORT).show();
			}
			// Finishes any activity this activity started with request code 2, whatever the
			// outcome above.
			getActivity().finishActivity(2); // Finishes the opened Camera
												// Activity
		}

		if (requestCode == 4) {
			if (resultCode == Activity.RESULT_OK) {

				// This branch skips rotation and uses the resolved path as it is.
				Uri selectedImageUri = data.getData();
				String selectedImagePath = TibbrUtils.getRealPathFromUri(
						selectedImageUri, getActivity());
				String fileName = selectedImagePath.substring(
						selectedImagePath.lastIndexOf("/"),
						selectedImagePath.length());

				File file = new File(selectedImagePath);
				int fileSz = Integer
						.parseInt(String.valueOf((file.length() + 1024 * 1024 - 1) / (1024 * 1024)));
				if (fileSz > maxFileSizeMb) {
					Toast.makeText(context,
							com.tibco.tibbr.android.R.string.exception_raised_attaching_file_error_text,
							Toast.LENGTH_SHORT).show();
				} else {

					postComponent.setFileName(fileName);
					postComponent.setFilePath(selectedImagePath);
					postComponent.addAttachment(false);
				}

			} else {

				Toast.makeText(getActivity(),
						getString(com.tibco.tibbr.android.R.string.picture_not_taken_error_text),
						Toast.LENGTH_SHORT).show();
			}

			getActivity().finishActivity(4);
		}

		// Inserts the chosen hashtag or mention into the reply, then forces the soft keyboard open
		// so typing can go on.
		if (resultCode == Activity.RESULT_OK && requestCode == 64) {
			if (data != null) {
				if (data.getBooleanExtra("isHashTag", false) == true) {
					String selectedHashTag = data.getStringExtra("username");

					postComponent.insertAtMention(selectedHashTag);
					InputMethodManager imm = (InputMethodManager) context
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				} else {
					// When the result has no "id" extra, the user id defaults to 0.
					int selectedUserId = data.getIntExtra("id", 0);
					String selectedUsername = data.getStringExtra("username");
					String type = data.getStringExtra("type");

					postComponent
							.addMention(selectedUserId,
									selectedUsername, type, data
											.getBooleanExtra(
													"isScopePrivate", false));
					InputMethodManager imm = (InputMethodManager) context
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

				}
			}
		}

		// Recognizer results are ordered with the best match first, and that first result replaces
		// the whole reply text.
		if (resultCode == Activity.RESULT_OK && requestCode == 5) {

			if (data != null) {
				ArrayList<String> mText = data
						.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				postComponent.messageInput.setText(mText.get(0));

			}

		}

	}

	/**
	 * Null until onActivityCreated has looked up the list view.
	 */
	@Override
	public ListView getListView() {

		return listView;

	}

	/**
	 * Only inflates the layout and sets context and utils; view lookups wait for
	 * onActivityCreated, when getView() is available.
	 */
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(
				com.tibco.tibbr.android.R.layout.query_answer_list_messages,
				container, false);
		context = this.getActivity();
		utils = new TibbrUtils(context);

		return view;

	}

	@Override
	public final void onPositionChanged(ExtendedListView l, int position, View view) {

		utils.updateScrollerItem(l, position, view);
	}

	/**
	 * Called back by the NetworkCheckTask started at the end of onActivityCreated. The adapter is
	 * attached only on NETOK, so until then the list is empty and onScroll finds no rows to page
	 * through.
	 */
	@Override
	public final void onNetworkChecked(Object resultCode) {

		if (resultCode.equals(NetworkCheckTask.ConnectionState.NETOK)) {
			NetworkState.isConnected = true;

			// isEmpty and isRefreshing report this flag.
			loaded = true;

			this.listView.setAdapter(this.adapter);
			// false asks for the first page; onScroll passes true to load the next one.
			this.adapter.loadMessages(false);

		} else {

			// Without a connection, the list and the loading view are hidden and
			// customMessageContainer is shown in their place.
			this.loadingViewContainer.setVisibility(View.GONE);
			this.listView.setVisibility(View.GONE);
			customMessageContainer.setVisibility(View.VISIBLE);

		}

	}

	@Override
	public final android.widget.RelativeLayout getContainer() {
		return wallLoading;

	}

	/**
	 * Shows the see-more progress row while busy and stores the state in loadingMore, which
	 * onScroll checks before loading more.
	 */
	@Override
	public final void setBusy(boolean busy) {

		if (busy) {
			this.seeMoreInProgress.setVisibility(View.VISIBLE);
		} else {
			this.seeMoreInProgress.setVisibility(View.GONE);

		}

		this.loadingMore = busy;
	}

	/**
	 * Resetting loaded makes isEmpty and isRefreshing report false.
	 */
	@Override
	public final void clearRefreshing() {
		this.loaded = false;

	}

	/**
	 * The steps run in order: read the extras, find the question, set up the tab, look up the
	 * views, build the adapter, the footer views and the post component, add the listeners and
	 * receivers, and start the network check. The check comes last so its callback finds the
	 * adapter and views ready.
	 */
	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		imageLoader = new AQuery(context);

		// Failures while reading the extras are only logged. screenName must still be set, because
		// the lookup chain below calls contentEquals on it.
		try {
			Bundle extras = getActivity().getIntent().getExtras();
			if (extras != null) {

				screenName = getActivity().getIntent().getStringExtra("screen");

				messageId = getActivity().getIntent().getExtras()
						.getInt("messageId");
				isReplyClick = getActivity().getIntent().getExtras()
						.getBoolean("isReplyClick");

				position = getActivity().getIntent().getExtras()
						.getInt("position");

				embeddedMessageId = getActivity().getIntent().getExtras()
						.getInt("embedded_message_id");

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Each branch reads the static cache of the screen that opened this detail, keyed by
		// messageId. "UIQUESTIONSCREEN" and "UIQUESTIONTABLETSCREEN" both read
		// UIQuestionTabletScreen.messagesById, and an unknown name leaves selectedMessage null.
		if (screenName.contentEquals("UINotificationScreen")) {

			selectedMessage = (Message2) MessageDetailLoadTask.cache
					.get(messageId);
		} else if (screenName.contentEquals("UIMYWALLMESSAGES")) {

			selectedMessage = UIMyWallTabletScreen.messageModelsById
					.get(messageId);
		} else if (screenName.contentEquals("UIQUESTIONSCREEN")) {

			selectedMessage = (Message2) UIQuestionTabletScreen.messagesById
					.get(messageId);
		} else if (screenName.contentEquals("UIPRIVATEMESSAGESSCREEN")) {

			selectedMessage = (Message2) UIPrivateMessagesTabletScreen.cache
					.get(messageId);
		} else if (screenName.contentEquals("UICOMPANYSTREAM")) {

			selectedMessage = (Message2) UICompanyStreamTabletScreen.messageCache
					.get(messageId);
		} else if (screenName.contentEquals("UISTARREDMESSAGESSCREEN")) {

			selectedMessage = (Message2) UIStarredMessagesTabletScreen.messageCache
					.get(messageId);
		} else if (screenName.contentEquals("UICHATHISTORY")) {

			selectedMessage = (Message2) UIChatHistoryTabletScreen.messageRegistry
					.get(messageId);
		} else if (screenName.contentEquals("UIMENTIONMESSAGESCREEN")) {

			selectedMessage = (Message2) UIMentionsMessagesTabletScreen.messageCache
					.get(messageId);
		} else if (screenName.contentEquals("UIANNOUNCEMENTMESSAGESSCREEN")) {

			selectedMessage = (Message2) UIAnnouncementMessagesTabletScreen.messageModels
					.get(messageId);
		} else if (screenName.contentEquals("UIMESSAGENEARMESCREEN")) {

			selectedMessage = (Message2) UIMessageNearByMeTabletScreen.modelMap
					.get(messageId);
		} else if (screenName.contentEquals("UIFILTERMESSAGESCREEN")) {

			selectedMessage = (Message2) UIFilterMessagesTabletScreen.messageCache
					.get(messageId);
		} else if (screenName.contentEquals("SearchScreen4")) {

			selectedMessage = UITabletMessagesSearchTab.messageCache
					.get(messageId);
		} else if (screenName.contentEquals("UIUserWallScreenNew")) {

			selectedMessage = (Message2) UIPeopleWallScreen.messageMap
					.get(messageId);

		} else if (screenName.contentEquals("UISubjectWallScreen")) {

			selectedMessage = (Message2) SubjectWallActivity.cache
					.get(messageId);

		} else if (screenName.contentEquals("UILINKSPECIALIZEDSCREEN")) {

			selectedMessage = (Message2) UILinkSpecializedScreen.cache
					.get(messageId);

		} else if (screenName.contentEquals("UIASSETSSPECIALIZEDSCREEN")) {

			selectedMessage = (Message2) UIAssetsSpecializedScreen.entries
					.get(messageId);

		}

		else if (screenName.contentEquals("UIASSETSRESOURCESSPECIALIZEDSCREEN")) {

			selectedMessage = (Message2) UIAssetsResourcesSpecializedScreen.cache
					.get(messageId);

		} else if (screenName.contentEquals("UIMYPROFILESCREEN")) {

			selectedMessage = (Message2) UIMyProfileTabletScreen.messageCache
					.get(messageId);

		} else if (screenName.contentEquals("UIGroupWallScreen")) {

			selectedMessage = (Message2) UIGroupTabletScreen.selectedMessages
					.get(messageId);

		} else if (screenName.contentEquals("UITRENDINGPOSTSSCREEN")) {

			selectedMessage = (Message2) TrendingPostsFragment.cache
					.get(messageId);

		} else if (screenName.contentEquals("MESSAGEVIEWHOLDER")) {

			selectedMessage = (Message2) TabletMessageViewHolder.messageCache
					.get(messageId);

		} else if (screenName.contentEquals("SHAREPOSTSCONTAINER")) {

			selectedMessage = TabletMessageBundleHelper.messageCache
					.get(messageId);

		} else if (screenName.contentEquals("TIBBR_MESSAGES_SEARCH")) {

			selectedMessage = UITabletMessageSearch.messageCache
					.get(messageId);

		} else if (screenName.contentEquals("UIVIPMESSAGES")) {

			selectedMessage = (Message2) UIVIPTabletScreen.messageCache
					.get(messageId);

		} else if (screenName.contentEquals("UIQUERYMESSAGESPOST")) {

			selectedMessage = (Message2) TabletMessagePostComponent.queryDetailCache
					.get(messageId);

		} else if (screenName.contentEquals("UIQUESTIONTABLETSCREEN")) {

			selectedMessage = (Message2) UIQuestionTabletScreen.messagesById
					.get(messageId);

		}

		// Setting title for Answers tab
		int queryCount = selectedMessage.query.answersCount;
		Resources res = context.getResources();
		// The answer count is filled into the format argument of answer_Tab_Title.
		String message = res.getString(com.tibco.tibbr.android.R.string.answer_Tab_Title, queryCount);
		// The tab buttons belong to the host activity's layout, so they are found through
		// getActivity() rather than getView().
		answerTabTitle = (TextView) getActivity().findViewById(
				com.tibco.tibbr.android.R.id.AnswerTabButton1);
		answerTabTitle.setText(message);

		/*
		 * 'Question' button click listener
		 */
		TextView questionTabButton = (TextView) getActivity().findViewById(
				com.tibco.tibbr.android.R.id.QuestionTabButton1);
		// Switches the host's pager to page 0.
		questionTabButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				((UIQueryMessageDetailTabletScreen) context).viewPager
						.setCurrentItem(0);

			}
		});

		emptyListHelper = new EmptyListHelper(context);

		listView = (ListView) getView().findViewById(android.R.id.list);

		wallLoading = (RelativeLayout) getView().findViewById(com.tibco.tibbr.android.R.id.wallLoading);

		seeMoreInProgress = (RelativeLayout) getView()
				.findViewById(com.tibco.tibbr.android.R.id.tabletSeeMoreInProgress);

		loadingViewContainer = (RelativeLayout) getView()
				.findViewById(com.tibco.tibbr.android.R.id.loading_view_container);
		loadingContainer = (RelativeLayout) getView().findViewById(com.tibco.tibbr.android.R.id.loadingContainer);
		loadingText = (TextView) getView().findViewById(com.tibco.tibbr.android.R.id.loadingText);

		loadingContainer.setVisibility(View.GONE);

		// These controls are shared with the host activity instead of being inflated here.
		cancelButton = ((UIQueryMessageDetailTabletScreen) context).cancelButton;
		messageActionDrawer = ((UIQueryMessageDetailTabletScreen) context).messageActionDrawer;
		replyDrawer = ((UIQueryMessageDetailTabletScreen) context).replyDrawer;
		rsvpDrawer = ((UIQueryMessageDetailTabletScreen) context).rsvpDrawer;

		showActionContainer = (LinearLayout) getView()
				.findViewById(com.tibco.tibbr.android.R.id.showactionContainer);
		slidingContainer = ((UIQueryMessageDetailTabletScreen) context).slidingContainer;
		showActionContainer.setVisibility(View.GONE);

		listView.setFocusable(true);
		listView.setClickable(true);
		AppSettings.setCurrentUrl(context.getResources().getString(
				com.tibco.tibbr.android.R.string.vip_post_menu_title));
		customMessageContainer = (RelativeLayout) getView()
				.findViewById(com.tibco.tibbr.android.R.id.customMessageContainer);
		customMessageContainer.setVisibility(View.GONE);
		// Brought to front so the offline message is drawn over the list when onNetworkChecked
		// shows it.
		customMessageContainer.bringToFront();
		messages = new ArrayList<Message2>();

		// The adapter lists only answers to this question: filterId is set to the question's query
		// id, and the other tags and filter values are passed through to MessageListAdapter.
		this.adapter = new MessageListAdapter(context,
				com.tibco.tibbr.android.R.layout.query_answer_list_row_messages, messages,
				-1, this);
		this.adapter.filterId = selectedMessage.query.id;
		this.adapter.messageKey = "loadMessages";

		this.adapter.requestDelegate = this;
		this.adapter.setNotifyOnChange(true);

		this.adapter.sourceTag = "UIANSWERMESSAGES";
		this.adapter.listType = "TIBBR_MESSAGES";
		this.adapter.filterType = -919;

		// Inflated without a parent; messageHandler adds it as the list footer once a request has
		// finished.
		replyPostBar = getActivity()
				.getLayoutInflater()
				.inflate(com.tibco.tibbr.android.R.layout.view_reply_post_bar_tablet,
						null);
		replyPostBar.setVisibility(View.VISIBLE);

		// Inflate the detail row
		detailRow = getActivity().getLayoutInflater().inflate(
				com.tibco.tibbr.android.R.layout.tablet_row_message_detail,
				null);

		repliesText = (TextView) detailRow.findViewById(com.tibco.tibbr.android.R.id.replies);

		postBarContainer = (RelativeLayout) replyPostBar
				.findViewById(com.tibco.tibbr.android.R.id.listRowMessageList_post_bar);
		linkContainer = (RelativeLayout) replyPostBar
				.findViewById(com.tibco.tibbr.android.R.id.layoutForLink);
		addCommentBar = (RelativeLayout) replyPostBar
				.findViewById(com.tibco.tibbr.android.R.id.addCommentBar);
		addCommentButton = (Button) replyPostBar
				.findViewById(com.tibco.tibbr.android.R.id.addCommentButton);
		addCommentButton.setText(getActivity().getResources().getString(
				com.tibco.tibbr.android.R.string.add_answer_label));

		showAllCommentContainer = getActivity()
				.getLayoutInflater()
				.inflate(
						com.tibco.tibbr.android.R.layout.tablet_view_show_all_comment_container_new_server42,
						null);

		progressBar = (ProgressBar) showAllCommentContainer
				.findViewById(com.tibco.tibbr.android.R.id.progressbarSearch);
		arrowDown = (ImageView) showAllCommentContainer
				.findViewById(com.tibco.tibbr.android.R.id.arrowDown);
		showAllCommentButton = (Button) showAllCommentContainer
				.findViewById(com.tibco.tibbr.android.R.id.showAllCommentButton);
		showRepliesCountText = (TextView) showAllCommentContainer
				.findViewById(com.tibco.tibbr.android.R.id.showRepliesCountTextView);

		// The component is created after repliesText is looked up, because it receives that view.
		postComponent = new TabletMessagePostComponent(context, repliesText);

		postBarView = postComponent.bindReplyView(
				replyPostBar, imageLoader, actionButton,
				cancelButton, slidingContainer, showActionContainer,
				"UIReplyScreen4", "");

		rsvpImage = (ImageView) getView().findViewById(com.tibco.tibbr.android.R.id.tibUserRsvpImageView);

		contentLayout = (LinearLayout) getView().findViewById(com.tibco.tibbr.android.R.id.contentLayout);
		seeMoreButton = (Button) View.inflate(context,
				com.tibco.tibbr.android.R.layout.view_see_more, null);
		seeMoreButton.setTag("seeMore");

		loadingView = View.inflate(context, com.tibco.tibbr.android.R.layout.view_loading, null);
		loadingView.setTag("progress");
		seeMoreSwitcher = new ViewSwitcher(context);
		// The see-more button is added first and the loading view second, matching the order
		// documented on the field.
		seeMoreSwitcher.addView(seeMoreButton);
		seeMoreSwitcher.addView(loadingView); 
		seeMoreButton.setOnClickListener(seeMoreListener);

		listView.setOnItemClickListener(itemClickListener);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Asks for more once the last row is visible. For example, with 20 rows, the first
				// visible at 14 and 6 visible, 14 + 6 = 20 triggers loadMessages(true). At most 5
				// rows, or while loadingMore is true, nothing is requested.
				if (totalItemCount > MAX_LAZY_MESSAGES && adapter != null) {

					boolean loadMore = totalItemCount == firstVisibleItem
							+ visibleItemCount;

					if (loadMore && !loadingMore) {
						adapter.loadMessages(true);
					}
				}

			}

			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {

			}
		});

		// Each receiver is registered with APP_BROADCAST_PERMISSION, so only senders holding that
		// permission reach it. The null handler means onReceive runs on the main thread. onResume
		// rebuilds the same five filters.
		IntentFilter refreshFilter = new IntentFilter();
		refreshFilter.addAction("refreshmywall");
		context.registerReceiver(this.refreshReceiver, refreshFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
		IntentFilter deleteFilter = new IntentFilter();
		deleteFilter.addAction("refreshmywallaftermessagedelete");
		context.registerReceiver(this.deleteReceiver, deleteFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
		IntentFilter notifyFilter = new IntentFilter();
		notifyFilter.addAction("NOTIFYDATASETCHANGEANSWER");
		context.registerReceiver(this.notifyReceiver, notifyFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
		IntentFilter notifyshare = new IntentFilter();
		notifyshare.addAction("com.tibco.tibbr.android.sharePostMessageModel");
		context.registerReceiver(this.shareReceiver, notifyshare, AppConstants.APP_BROADCAST_PERMISSION, null);

		IntentFilter notifyAddPost = new IntentFilter();
		notifyAddPost
				.addAction("com.tibco.tibbr.android.addPostMessageModel");
		context.registerReceiver(this.addPostReceiver, notifyAddPost, AppConstants.APP_BROADCAST_PERMISSION, null);

		// Swaps the footer from the add-answer bar to the post bar, hides the host's new-post
		// buttons and focuses the reply text. It then adds the display name of each of the
		// question's subjects as a selected value of the reply.
		addCommentButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				linkContainer.setVisibility(View.GONE);
				postBarContainer.setVisibility(View.VISIBLE);
				addCommentBar.setVisibility(View.GONE);

				((UIQueryMessageDetailTabletScreen) context).hideNewPostButtons();
				if (actionButton != null)
					actionButton.setVisibility(View.VISIBLE);
				cancelButton.setVisibility(View.VISIBLE);
				if (closeIcon != null)
					closeIcon.setVisibility(View.GONE);
				showActionContainer.setVisibility(View.VISIBLE);
				replyEditText.requestFocus();
				// Prefill the recipients with the subjects of the question
				for (int i = 0; i < selectedMessage.subjects.size(); i++) {
					Subject2 item = selectedMessage.subjects.get(i);

					item.getDisplayOrName();
					postComponent.addSelectedValue(item.displayName);
				}

			}
		});

		// Undoes the add-answer click: hides the keyboard and the post bar, shows the add-answer
		// bar, closes the reply drawer if it is open, and resets the post component.
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				InputMethodManager imm2 = (InputMethodManager) UIQueryAnswerDetailTabletFragment.this.getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm2.hideSoftInputFromWindow(replyEditText.getWindowToken(), 0);

				postBarContainer.setVisibility(View.GONE);
				linkContainer.setVisibility(View.GONE);

				addCommentBar.setVisibility(View.VISIBLE);
				if (actionButton != null)
					actionButton.setVisibility(View.GONE);
				cancelButton.setVisibility(View.GONE);
				if (closeIcon != null)
					closeIcon.setVisibility(View.VISIBLE);
				showActionContainer.setVisibility(View.GONE);
				if (replyDrawer.isOpened()) {
					replyDrawer.animateClose();

				}

				replyDrawer.clearAnimation();
				postComponent.resetPostState();

			}
		});

		// Runs last so the callback finds the adapter and views ready.
		networkCheckTask = new NetworkCheckTask(this,
				this.context);
		networkCheckTask.execute(new Object[0]);

	}

	/**
	 * All five receivers are dropped while paused. If any unregister call throws, the flag stays
	 * false and onResume will not re-register.
	 */
	@Override
	public final void onPause() {
		super.onPause();
		try {
			context.unregisterReceiver(this.refreshReceiver);
			context.unregisterReceiver(this.deleteReceiver);
			context.unregisterReceiver(this.notifyReceiver);
			context.unregisterReceiver(this.shareReceiver);
			context.unregisterReceiver(this.addPostReceiver);
			receiversUnregistered = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
		// Clears the flag before registering, so a second onResume without a pause does nothing.
		if (receiversUnregistered) {
			receiversUnregistered = false;
			context.registerReceiver(this.refreshReceiver, new IntentFilter("refreshmywall"), AppConstants.APP_BROADCAST_PERMISSION, null);
			context.registerReceiver(this.deleteReceiver, new IntentFilter("refreshmywallaftermessagedelete"), AppConstants.APP_BROADCAST_PERMISSION, null);
			context.registerReceiver(this.notifyReceiver, new IntentFilter("NOTIFYDATASETCHANGEANSWER"), AppConstants.APP_BROADCAST_PERMISSION, null);
			context.registerReceiver(this.shareReceiver, new IntentFilter("com.tibco.tibbr.android.sharePostMessageModel"), AppConstants.APP_BROADCAST_PERMISSION, null);
			context.registerReceiver(this.addPostReceiver, new IntentFilter("com.tibco.tibbr.android.addPostMessageModel"), AppConstants.APP_BROADCAST_PERMISSION, null);
		}

	}

	private int lastClickedPosition = -1;

	@Override
	public void onRequestFailed(Object response, IURLRequest request) {
	}

	/**
	 * Posts code 5 instead of doing the work here, so the reply bar setup runs on the handler's
	 * thread.
	 */
	@Override
	public void onRequestFinished(IURLRequest request) {

		Message message = new Message();
		message.what = 5;
		messageHandler.sendMessage(message);

	}

	/**
	 * Treats the deleted message as the answer that was last opened. When the adapter's list is
	 * left empty, the empty view is hidden and the see-more button shows the "no messages" text in
	 * its place.
	 */
	private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			UIQueryAnswerDetailTabletFragment.this.adapter
					.remove(lastClickedMessage);
			listView.invalidate();
			if (adapter != null && adapter.self.isEmpty()) {

				getListView().getEmptyView().setVisibility(View.GONE);

				seeMoreButton.setVisibility(View.VISIBLE);
				seeMoreButton
						.setText(getString(com.tibco.tibbr.android.R.string.no_messages_text));
				seeMoreButton.setVisibility(View.VISIBLE);
				seeMoreButton.setText(context
						.getString(com.tibco.tibbr.android.R.string.no_messages_text));

				customMessageContainer.setVisibility(View.GONE);
				getListView().setVisibility(View.VISIBLE);
			}
		}
	};

	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			// Posts refreshWhat (3) to the handler and carries no data.
			Message message = new Message();
			message.what = UIQueryAnswerDetailTabletFragment.this.refreshWhat;
			messageHandler.sendMessage(message);

		}
	};
	private BroadcastReceiver notifyReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			// The intent carries no data; the handler reads the new model from
			// MessagePostRequest.sharedData.
			Message message = new Message();
			message.what = updateWhat;
			messageHandler.sendMessage(message);

		}
	};

	private BroadcastReceiver shareReceiver = new BroadcastReceiver() {
		private Message2 messageModel;
		@Override
		public final void onReceive(Context context, Intent intent) {
			Message message = new Message();
			message.what = shareWhat;

			// The "messageId" extra defaults to 0 and is the key into
			// MessagePostTask.messageCache; the model found there is attached to the posted
			// message.
			int mentionId = intent.getIntExtra("messageId", 0);

			messageModel = (Message2) MessagePostTask.messageCache
					.get(mentionId);

			message.obj = messageModel;
			messageHandler.sendMessage(message);

		}
	};
	private BroadcastReceiver addPostReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			Message message = new Message();
			message.what = addPostWhat;

			// The model travels inside the intent under "messageModel" and is attached to the
			// posted message.
			Message2 questionMsg = (Message2) intent
			 					.getExtras().get("messageModel");
			
			message.obj = questionMsg;
			messageHandler.sendMessage(message);

		}
	};

	/**
	 * Receivers are dropped in onPause, so no cleanup is needed here.
	 */
	@Override
	public final void onDestroy() {
		super.onDestroy();

	}

	@Override
	public final Button getSeeMoreButton() {
		return this.seeMoreButton;
	}

	@Override
	public final ViewSwitcher getFooterSwitcher() {
		return seeMoreSwitcher;
	}

	/**
	 * Returns the loaded flag: true after a successful network check, false after clearRefreshing
	 * or a See more click.
	 */
	@Override
	public final boolean isEmpty() {
		return loaded;
	}

	@Override
	public final RelativeLayout getCustomMessageContainer() {
		return customMessageContainer;
	}

	/**
	 * Rotates the image at the given path according to its EXIF orientation,
	 * writes a rotated copy to the cache and adds it to the media store.
	 *
	 * @return the path of the rotated copy, or the given path when nothing was rotated
	 */
	private String rotateAndSaveImage(String filePath) {
		try {
			exifInterface = new ExifInterface(filePath.toString());
			// getAttribute returns null when the tag is missing, so parseInt throws
			// NumberFormatException, which the catch below turns into returning the path
			// unchanged. Only the three rotation orientations pass this check.
			if (Integer.parseInt(exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION)) == ExifInterface.ORIENTATION_ROTATE_180 ||
				Integer.parseInt(exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION)) == ExifInterface.ORIENTATION_ROTATE_270 ||
				Integer.parseInt(exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION)) == ExifInterface.ORIENTATION_ROTATE_90) {

				// 90 is the default, so ROTATE_90 needs no case of its own.
				int rotate = 90;
				switch (Integer.parseInt(exifInterface
						.getAttribute(ExifInterface.TAG_ORIENTATION))) {
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotate = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotate = 270;
					break;
				}
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Decodes at an eighth of the width and height: a 4000x3000 photo becomes 500x375,
				// about 1/64 of the pixels.
				options.inSampleSize = 8;
				options.inScaled = true;
				sourceBitmap = BitmapFactory.decodeFile(filePath, options);
				Matrix matrix = new Matrix();
				matrix.postRotate(rotate);
				rotatedBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0,
						sourceBitmap.getWidth(), sourceBitmap.getHeight(),
						matrix, true);
				// The copy takes the source's file name in the cache directory, so a later image
				// with the same name overwrites it.
				imageFile = new File(getActivity().getCacheDir(), new File(filePath).getName());

				// The copy holds the smaller rotated PNG, whatever its extension says; the
				// original file is left as it is.
				imageOutputStream = new FileOutputStream(imageFile);
				// The finally block closes the stream even when compress or flush throws; the
				// IOException is then handled by the outer catch.
				try {
					rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 100,
							imageOutputStream);
					imageOutputStream.flush();
				} finally {
					imageOutputStream.close();
				}

				// Also adds the rotated copy to the media store as a new entry.
				MediaStore.Images.Media.insertImage(getActivity()
						.getContentResolver(), imageFile.getAbsolutePath(),
						imageFile.getName(), imageFile.getName());
				return imageFile.getAbsolutePath();
			}
		} catch (IOException | NumberFormatException e) {
			// A missing orientation tag leaves the image as it is
			e.printStackTrace();
		}
		return filePath;
	}

    /** The list delegate's refresh flag is the same flag as isEmpty of the layout holder. */
    @Override
    public final boolean isRefreshing() {
        return isEmpty();
    }
}
