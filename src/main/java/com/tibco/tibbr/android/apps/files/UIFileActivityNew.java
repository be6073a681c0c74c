/*
 * Shows the user's files as a paged list, with a search bar, a source picker, pull-to-refresh and
 * an offline fallback to cached responses. Each onResume clears the adapter and starts a
 * NetworkCheckTask, and onNetworkChecked then either has the adapter load a page or fills it from
 * cached JSON. Typing three or more characters starts a three-second SearchDebounceTimer that
 * calls loadFilesWithFilter, and the header taps switch a second list between people and subject
 * results, where picking one filters the files by owner or group. The flags fetchPending and
 * loadingMore are exposed to the adapter, which gets this activity as its delegates, through
 * isRefreshing, clearRefreshing and onRetry. A failed request whose message mentions a missing
 * peer certificate is posted to messageHandler, which asks the user to accept it or be logged out.
 */
package com.tibco.tibbr.android.apps.files;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters.ScopedPeopleSearchAdapter;
import com.tibco.tibbr.android.adapters.SearchAdapter;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.Retryable;
import com.tibco.tibbr.android.controllers.helpers.EmptyListHelper;
import com.tibco.tibbr.android.model.FileResource;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.UserProfile;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;
import com.tibco.tibbr.android.utilities.NetworkState;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Files app screen with the files browser and the search interface.
 */
public class UIFileActivityNew extends ListActivity implements IListDelegate,
		INetChecker, IRequestDelegate, Retryable {

	/**
	 * Message of the last opened file, keyed by message id.
	 */
	public static HashMap<Integer, Message2> messageCache = new HashMap<Integer, Message2>();

	// This handles people search in the 'People' section of the search
	// dialog.
	private ScopedPeopleSearchAdapter peopleSearchAdapter;

	// This receives search results for the 'Subjects' section of the search
	// dialog.
	private SearchAdapter subjectsSearchAdapter;

	// The list view for the 'People' and 'Subjects' search results.
	private ListView recentSearchList;

	// Download manager for file downloads.
	private DownloadManager downloadManager;

	// Key for the download operation.
	private long downloadId;

	/**
	 * Three headers act as tabs over the search results; the chosen one gets the white-outline
	 * background and the other two the gray one, as set in their click handlers and in the cancel
	 * handler.
	 */
	private TextView peopleSearchHeader;

	private TextView filesSearchHeader;

	private TextView subjectsSearchHeader;

	/**
	 * Hidden and brought to front in onCreate, shown when the device is offline and no cached file
	 * responses exist, and also handed to the adapter through getCustomMessageContainer.
	 */
	private RelativeLayout customMessageContainer;
	private RelativeLayout loadingContainer;

	/**
	 * Holds the see-more button as its first child and the loading view as its second, and is
	 * attached as a non-selectable footer of the file list.
	 */
	private ViewSwitcher footerSwitcher;

	/**
	 * Starts hidden; its click only clears fetchPending.
	 */
	private Button seeMoreButton;

	/**
	 * Serves as the empty view for both the file list and the search result list, so it is what
	 * shows while either adapter has no rows.
	 */
	private RelativeLayout loadingViewContainer;

	private EmptyListHelper searchHelper;

	/**
	 * Made visible when the search box is tapped and hidden on cancel or when a person or subject
	 * result is picked.
	 */
	private LinearLayout searchMethodContainer;

	/**
	 * Looked up as android.R.id.list, the list this ListActivity manages.
	 */
	ListView fileList;

	/**
	 * Its searchText, ownerFilter, groupId and typeFilter fields are set here before each
	 * clearItems and loadPage, and the adapter is set on fileList again before each load.
	 */
	FileListAdapter fileAdapter;

	/**
	 * Set to true when scrolling reaches the end and a next page is requested, and reset only in
	 * onRetry, so the scroll listener requests no further page until then.
	 */
	boolean loadingMore;

	ImageView backButton;

	/**
	 * Opened and closed by sourceButton, and closed after a source is picked or when the search
	 * box is tapped.
	 */
	SlidingDrawer sourceDrawer;

	/**
	 * Source rows: tapping one moves the green check to it, changes the sourceButton icon, sets
	 * typeFilter and reloads the list.
	 */
	LinearLayout allSourcesContainer;
	LinearLayout gDriveContainer;
	LinearLayout boxContainer;

	ImageView allSourcesCheck;
	ImageView gDriveCheck;
	ImageView boxCheck;

	/**
	 * Parent of sourceButton and searchEditText, which are looked up inside it.
	 */
	LinearLayout searchUserInfoContainer;
	ImageView sourceButton;
	EditText searchEditText;
	TextView cancelSearchButton;

	/**
	 * Holds the currently selected file data for a given operation.
	 */
	private String selectedDownloadUrl;
	/**
	 * Set from the last clicked file; only the name is passed on, as an extra to the detail
	 * screen.
	 */
	private String selectedFileType;
	private String selectedFileName;
	/**
	 * Cleared and refilled on each file click, so it holds only the most recently clicked file.
	 */
	public ArrayList<FileResource> selectedItems = new ArrayList<FileResource>();

	/**
	 * Pull to refresh properties.
	 */
	boolean fetchPending = false;

	/**
	 * Search operation timers.
	 */
	SearchDebounceTimer searchTimer = null;

	/**
	 * The debounce waits searchDelayMs, 3000 ms, after the last qualifying keystroke; onTick is
	 * empty, so searchTickMs only paces unused ticks.
	 */
	long searchDelayMs = 3000;
	long searchTickMs = 1000;

	/**
	 * The activity context.
	 */
	Context activityContext = this;

	/**
	 * Built at field initialisation with this activity; used to build full URLs for the detail
	 * screen and to list cached responses when offline.
	 */
	TibbrUtils urlHelper = new TibbrUtils(activityContext);

	/**
	 * Receives global logout notifications.
	 */
	private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
		// Any broadcast of the logout action registered in onCreate closes this screen.
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	/**
	 * Gets called when a file is clicked on in the files list.
	 */
	private OnItemClickListener itemClickListener = new OnItemClickListener() {

		// Casts the tapped row to a FileResource, records its message, then opens it by type:
		// links in a web view, and files either in FileDetailActivity or through an ACTION_VIEW
		// intent.
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {

			FileResource selectedFile = (FileResource) adapterView.getAdapter()
					.getItem(position);

			// Placeholder rows with emptyFlag set do nothing when tapped.
			if (selectedFile.emptyFlag)
				return;

			// We set every file clicked on as read
			Message2 msg = selectedFile.message;

			// The clicked file's message is marked read with flags cleared, and the file is added
			// to its resources if it is not already there, so the cached message always contains
			// it.
			msg.readState = "read";
			msg.flags = 0;
			if (!msg.resources.contains(selectedFile)) {
				msg.resources.add(selectedFile);
			}

			// Clearing first keeps at most one entry, the last opened message; the map is public
			// and static, so it can be read elsewhere by message id.
			messageCache.clear();
			messageCache.put(msg.id, msg);

			// This progress dialog is prepared but not shown.
			ProgressDialog loadProgress = new ProgressDialog(activityContext);

			// Set Loading Text
			loadProgress.setMessage(activityContext.getResources().getString(
					R.string.loading_text));

			// Indeterminate with a horizontal style, so the 0 progress value is not what is drawn.
			loadProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			loadProgress.setProgress(0);
			loadProgress.setIndeterminate(true);

			// On cancel the dialog closes and the entry for downloadId is removed from the
			// download manager.
			loadProgress.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {

					dialog.dismiss();

					// If cancelled, we remove the download from the download
					// manager.
					downloadManager.remove(downloadId);
				}
			});

			// Copies the clicked file's download URL, content type and name into the shared
			// selection fields before the type checks below.
			selectedDownloadUrl = selectedFile.fileDownloadUrl;
			selectedFileType = selectedFile.fileContentType;
			selectedFileName = selectedFile.fileName;

			selectedItems.clear();
			selectedItems.add(selectedFile);

			// Setup Download Manager
			downloadManager = (DownloadManager) activityContext
					.getSystemService(Context.DOWNLOAD_SERVICE);

			// link
			if (selectedFile.type != null
					&& selectedFile.type.contains("og:link")) {
				// For a link the description is used as the address with "&disposition=inline"
				// appended; a null description opens nothing.
				if (selectedFile.description != null) {
					TibbrUtils.openWebView(
							selectedFile.description + "&disposition=inline",
							activityContext);
				}

			} // file
			else if (selectedFile.type != null
					&& selectedFile.type.contains("og:file")) {

				// Stays null until one of the two branches below assigns an intent.
				Intent execIntent = null;

				// Files whose guid equals "tibbr_native_files", case-insensitively, open
				// FileDetailActivity with the message id, full preview and download URLs and the
				// file name as extras.
				if (selectedFile.guid != null
						&& selectedFile.guid.equalsIgnoreCase("tibbr_native_files")) {
					execIntent = new Intent(activityContext,
							FileDetailActivity.class);
					execIntent.putExtra("messageId", msg.id);
					execIntent.putExtra("filePreviewUrl",
							urlHelper.buildFullUrl(selectedFile.filePreviewUrl));
					execIntent.putExtra("fileDownloadUrl",
							urlHelper.buildFullUrl(selectedFile.fileDownloadUrl));
					execIntent.putExtra("fileName", selectedFileName);

				} else {
					// Otherwise an ACTION_VIEW intent takes the first non-empty address in the
					// order url, downloadActionUrl, previewActionUrl; only url is trimmed before
					// its length check.
					execIntent = new Intent(Intent.ACTION_VIEW);
					if (selectedFile.url != null
							&& selectedFile.url.trim().length() > 0) {
						execIntent.setData(Uri.parse(TibbrUtils
								.buildFullUrl(selectedFile.url)));

					} else if (selectedFile.downloadActionUrl != null
							&& selectedFile.downloadActionUrl.length() > 0) {
						execIntent.setData(Uri.parse(TibbrUtils
								.buildFullUrl(selectedFile.downloadActionUrl)));
					} else if (selectedFile.previewActionUrl != null
							&& selectedFile.previewActionUrl.length() > 0) {
						execIntent.setData(Uri.parse(TibbrUtils
								.buildFullUrl(selectedFile.previewActionUrl)));
					}

				}

				// The detail intent has a component and a view intent has data only if a URL was
				// found, so a view intent without any URL is never started; types that are neither
				// link nor file open nothing.
				if (execIntent.getComponent() != null
						|| execIntent.getData() != null) {
					activityContext.startActivity(execIntent);
				}

			}

		}
	};

	private OnClickListener seeMoreClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			// Clearing fetchPending here marks the next load as not coming from a pull-to-refresh.
			fetchPending = false;
		}
	};

	/**
	 * Message code for a server certificate error.
	 */
	int serverCertErrorCode = 999;

	/**
	 * Main message handler.
	 */
	private Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Message 11 reloads through loadPage(false), and serverCertErrorCode opens the
			// certificate prompt on this handler's thread, the thread that created the activity.
			super.handleMessage(msg);

			if (msg.what == 11) {
				fileAdapter.loadPage(false);
			} else if (msg.what == serverCertErrorCode) {
				promptCertAccept(msg.what);
			}
		}

	};

	/**
	 * Prompt user to accept cert error
	 */
	private void promptCertAccept(final int errorCode) {
		// Builds a dialog that cannot be dismissed with back; any exception while building or
		// showing it is only printed.
		try {

			AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
			builder.setCancelable(false);
			builder.setTitle(activityContext.getString(R.string.server_certificate_error_dialog_title));
			builder.setMessage(activityContext.getString(R.string.server_certificate_error_dialog_message));
			builder.setPositiveButton(activityContext.getString(R.string.yes_button),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// The adapter is set again and certAccepted is set before loadPage, so
							// the reload already sees the accepted flag.
							if (errorCode == serverCertErrorCode) {
								
								// Restore Adapter with new certAccepted value
								fileList.setAdapter(fileAdapter);
								fileAdapter.certAccepted = true;
								
								fileAdapter.loadPage(false);
							}
							dialog.dismiss();							}
					});
			builder.setNegativeButton(activityContext.getString(R.string.no_text_button),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Declining logs the user out through the shared utility helper.
							TibbrUtils.logout(activityContext);
							dialog.dismiss();
						}
					});

			builder.show();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * Main Helper Functions
	 */

	@Override
	public void onNetworkChecked(Object statusId) {

		// ok to load
		if (statusId.equals(NetworkCheckTask.ConnectionState.NETOK)) {
			// Online: the flag is set and the adapter loads a page. Offline: cached JSON objects
			// from the ".files" folder under the cache directory are turned into FileResources.
			NetworkState.isConnected = true;

			fileList.setAdapter(fileAdapter);
			fileAdapter.loadPage(false);

		}
		// show cache if we're offline
		else {
			NetworkState.isConnected = false;

			// folder for storing the entries
			ArrayList<JSONObject> parsedFiles = urlHelper
					.listCachedResponses(AppConstants.cacheDirectory
							+ "/.files");

			fileList.setAdapter(fileAdapter);

			if (parsedFiles != null) {
				// Cached entries are added last to first, so a cache of [a, b, c] appears as c, b,
				// a.
				for (int i = parsedFiles.size() - 1; i >= 0; i--) {
					FileResource fileResource = new FileResource(
							parsedFiles.get(i), activityContext);
					fileAdapter.add(fileResource);
				}

			} else {
				// A null cache listing hides the list and shows the custom message; an empty,
				// non-null listing adds nothing and leaves the empty view showing.
				fileList.setVisibility(View.GONE);
				customMessageContainer.setVisibility(View.VISIBLE);
			}

		}
	}

	/**
	 * Search Related Functions
	 */

	/**
	 * Delayed search after user stops typing
	 */
	final class SearchDebounceTimer extends CountDownTimer {

		/**
		 * millisInFuture is the wait before onFinish; the interval only drives onTick.
		 */
		public SearchDebounceTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Nulls searchTimer so the text watcher sees no pending search, then searches with the
			// trimmed box text and no owner or group filter.
			try {
				while (searchTimer != null) {
					searchTimer.cancel();
					searchTimer = null;
				}
			} catch (Exception e) {
			}

			// run the search
			loadFilesWithFilter(searchEditText.getText().toString().trim(), -1,
					-1);
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}
	}

	/**
	 * Load files with new filters
	 */
	public void loadFilesWithFilter(String searchText, int ownerFilter,
			int groupFilter) {

		// Hides the people or subjects list, applies the text and filters to the adapter, clears
		// it and loads the first page; callers pass -1 where no owner or group is chosen.
		recentSearchList.setVisibility(View.GONE);

		// A null text comes from picking a person or subject: the search text is cleared and the
		// cancel button hidden, while any non-null text shows it.
		if (searchText == null) {
			cancelSearchButton.setVisibility(View.GONE);
			fileAdapter.searchText = "";
		} else {
			cancelSearchButton.setVisibility(View.VISIBLE);
			fileAdapter.searchText = searchText;
		}

		fileAdapter.groupId = groupFilter;
		fileAdapter.ownerFilter = ownerFilter;
		fileAdapter.clearItems();
		fileList.setAdapter(fileAdapter);

		fileAdapter.loadPage(false);
	}

	@Override
	public void onBackPressed() {

		// The result is set before super so the caller receives RESULT_OK when back closes the
		// screen.
		setResult(RESULT_OK);
		super.onBackPressed();
	}

	// /////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Lifecycle methods of the host Android activity.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Finds the views, then wires the listeners and creates the adapters; the source-row
		// listeners use fileAdapter, which is assigned further down, but they only run on taps
		// after onCreate has returned.
		super.onCreate(savedInstanceState);

		// Slides the screen up from the bottom on entry; onPause plays the reverse.
		overridePendingTransition(R.anim.up_from_bottom, R.anim.hold);

		setContentView(R.layout.activity_files_main_new);

		backButton = (ImageView) findViewById(R.id.menuBackActionBar);

		loadingViewContainer = (RelativeLayout) findViewById(R.id.loading_view_container);

		loadingContainer = (RelativeLayout) findViewById(R.id.loadingContainer);

		sourceDrawer = (SlidingDrawer) findViewById(R.id.fileSourceSlidingDrawer);
		allSourcesContainer = (LinearLayout) sourceDrawer
				.findViewById(R.id.allSourcesContainer);
		gDriveContainer = (LinearLayout) sourceDrawer
				.findViewById(R.id.gDriveContainer);
		boxContainer = (LinearLayout) sourceDrawer
				.findViewById(R.id.boxContainer);
		allSourcesCheck = (ImageView) sourceDrawer
				.findViewById(R.id.allSourcesCheck);
		gDriveCheck = (ImageView) sourceDrawer.findViewById(R.id.gDriveCheck);
		boxCheck = (ImageView) sourceDrawer.findViewById(R.id.boxCheck);

		searchUserInfoContainer = (LinearLayout) findViewById(R.id.searchUserInfoContainer);
		sourceButton = (ImageView) searchUserInfoContainer
				.findViewById(R.id.sourceButton);
		searchEditText = (EditText) searchUserInfoContainer
				.findViewById(R.id.searchEditText);

		recentSearchList = (ListView) findViewById(R.id.recentSearchList);
		searchMethodContainer = (LinearLayout) findViewById(R.id.searchMethodContainer);
		cancelSearchButton = (TextView) findViewById(R.id.cancelSearchButton);
		peopleSearchHeader = (TextView) findViewById(R.id.peopleSearchHeader);
		filesSearchHeader = (TextView) findViewById(R.id.filesSearchHeader);
		subjectsSearchHeader = (TextView) findViewById(R.id.subjectsSearchHeader);

		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		this.fileList = (ListView) findViewById(android.R.id.list);

		// Set title bar in front
		final View subjectsTitleBar = findViewById(R.id.screenTitleBar);
		// Keeps the title bar drawn above the list.
		subjectsTitleBar.bringToFront();

		// Set screen title
		TextView screenTitle = (TextView) findViewById(R.id.screen_title_textView);
		screenTitle.setText(R.string.files_app_title);

		searchHelper = new EmptyListHelper(activityContext);

		customMessageContainer = (RelativeLayout) findViewById(R.id.customMessageContainer);

		customMessageContainer.setVisibility(View.GONE);
		customMessageContainer.bringToFront();
		loadingContainer.setVisibility(View.GONE);

		// The footer is built and added before any adapter is set, since older platform versions
		// require addFooterView to come before setAdapter.
		this.seeMoreButton = (Button) View.inflate(this,
				R.layout.view_see_more, null);
		final View loadingView = View.inflate(this, R.layout.view_loading, null);

		this.footerSwitcher = new ViewSwitcher(this);
		footerSwitcher.addView(this.seeMoreButton);
		footerSwitcher.addView(loadingView);

		this.seeMoreButton.setVisibility(View.GONE);
		this.seeMoreButton.setOnClickListener(seeMoreClickListener);

		// Passing false makes the footer row not selectable, so taps on it do not reach
		// itemClickListener.
		this.fileList.addFooterView(footerSwitcher, null, false);
		fileList.setEmptyView(loadingViewContainer);

		fileList.setOnItemClickListener(itemClickListener);

		// Toggles the source drawer open or closed.
		sourceButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (sourceDrawer.isOpened()) {
					sourceDrawer.animateClose();
				} else {
					sourceDrawer.animateOpen();
				}
			}
		});

		allSourcesContainer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				allSourcesCheck
						.setImageResource(R.drawable.ic_check_green);
				gDriveCheck.setImageResource(android.R.color.transparent);
				boxCheck.setImageResource(android.R.color.transparent);

				sourceButton.setImageResource(R.drawable.filter_icon);

				// All sources uses typeFilter -1; the gDrive and box rows use
				// AppConstants.smallPageSize and AppConstants.largePageSize respectively.
				fileAdapter.typeFilter = -1;
				fileAdapter.clearItems();
				fileList.setAdapter(fileAdapter);
				fileAdapter.loadPage(false);

				sourceDrawer.animateClose();
			}
		});

		gDriveContainer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				allSourcesCheck
						.setImageResource(android.R.color.transparent);
				// The check is made visible before its image is set, since the other rows only
				// change its image.
				gDriveCheck.setVisibility(View.VISIBLE);
				gDriveCheck
						.setImageResource(R.drawable.ic_check_green);
				boxCheck.setImageResource(android.R.color.transparent);

				sourceButton.setImageResource(R.drawable.gdrive_icon);

				fileAdapter.typeFilter = AppConstants.smallPageSize;
				fileAdapter.clearItems();
				fileList.setAdapter(fileAdapter);
				fileAdapter.loadPage(false);
				sourceDrawer.animateClose();
			}
		});

		boxContainer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				allSourcesCheck
						.setImageResource(android.R.color.transparent);
				gDriveCheck.setImageResource(android.R.color.transparent);
				boxCheck.setVisibility(View.VISIBLE);
				boxCheck.setImageResource(R.drawable.ic_check_green);

				sourceButton.setImageResource(R.drawable.box_icon);

				fileAdapter.typeFilter = AppConstants.largePageSize;
				fileAdapter.clearItems();
				fileList.setAdapter(fileAdapter);
				fileAdapter.loadPage(false);
				sourceDrawer.animateClose();
			}
		});

		// This is the main adapter for the files list.
		fileAdapter = new FileListAdapter(activityContext,
				new ArrayList<FileResource>(), this, this, this);

		// This is the pull-down bar you see when fetching new data
		final SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);

		// This sets the colour scheme of the indeterminate swipe-down progress.
		swipeRefresh.setColorSchemeResources(R.color.green_event,
				R.color.blue_public, R.color.grey_black,
				R.color.orange_notification);

		// This is the swipe-down handler
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			// Stops the spinner after 6000 ms whatever happens; with no active network it stops at
			// once, otherwise the list is cleared and reloaded with fetchPending set.
			@Override
			public void onRefresh() {

				final Handler handlerFoo = new Handler();
				handlerFoo.postDelayed(new Runnable() {
					@Override
					public void run() {
						swipeRefresh.setRefreshing(false);
					}
				}, 6000L);

				// Figure our if we're offline, so we do not try to get new
				// files
				// if we are.
				ConnectivityManager connectivityManager = ((ConnectivityManager) activityContext
						.getSystemService(Context.CONNECTIVITY_SERVICE));
				// Any active network counts here, not only Wi-Fi.
				NetworkInfo mWifi = connectivityManager
						.getActiveNetworkInfo();

				if (mWifi == null) {
					swipeRefresh.setRefreshing(false);
				} else {
					fileAdapter.clearItems();

					// Marks this load as a pull-to-refresh, which the adapter can read through
					// isRefreshing until clearRefreshing, see-more or scrolling resets it.
					fetchPending = true;

					fileList.setAdapter(fileAdapter);

					fileAdapter.loadPage(false);
				}

			}
		});

		// Ensures items are cleared
		fileAdapter.clearItems();

		// search bar events
		searchEditText.setOnClickListener(new OnClickListener() {

			// Tapping the search box closes an open source drawer and shows the search-method
			// headers.
			@Override
			public void onClick(View v) {

				// if the source picker is open, close it
				if (sourceDrawer.isOpened()) {
					sourceDrawer.animateClose();
				}

				searchMethodContainer.setVisibility(View.VISIBLE);
			}
		});

		// text change listener
		searchEditText.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			// Each change cancels the pending timer. An empty box resets every filter and reloads
			// at once, three or more characters start a new debounce, and one or two characters
			// only show the cancel button; so typing "rep" and pausing searches "rep" after 3 s,
			// while "re" never searches.
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// while we're typing, cancel the timer
				while (searchTimer != null) {
					searchTimer.cancel();
					searchTimer = null;
				}

				// if there's nothing in the search bar, then we restart the
				// screen
				// reload files with no filters at all
				if (s.length() == 0) {

					// reset search text and reload page
					fileAdapter.searchText = "";
					// -1 clears the owner and group filters, the same value callers pass when no
					// filter is chosen.
					fileAdapter.ownerFilter = -1;
					fileAdapter.groupId = -1;
					fileAdapter.clearItems();
					fileList.setAdapter(fileAdapter);
					fileAdapter.loadPage(false);

				}
				// only when at least 3 characters typed
				else if (s.length() > 2) {
					// create and start a new timer, the search runs after
					// it expires
					searchTimer = new SearchDebounceTimer(searchDelayMs,
							searchTickMs);
					searchTimer.start();
				}
				// otherwise only show the cancel button
				else {
					cancelSearchButton.setVisibility(View.VISIBLE);
				}
			}
		});

		// cancel search event
		cancelSearchButton.setOnClickListener(new OnClickListener() {

			// Setting the text to "" fires the text watcher's empty branch, which resets filters
			// and reloads; the rest only restores headers, hides search views and resets the
			// title.
			@Override
			public void onClick(View v) {

				// reset edit text
				searchEditText.setText("");

				// search button appearance changes
				cancelSearchButton.setVisibility(View.GONE);

				// hide people list and reset header visibilities
				recentSearchList.setVisibility(View.GONE);
				peopleSearchHeader
						.setBackground(ContextCompat.getDrawable(activityContext,
								R.drawable.background_rectangle_white_gray_outline));
				filesSearchHeader
						.setBackground(ContextCompat.getDrawable(activityContext,
								R.drawable.background_rectangle_gray_gray_outline));
				subjectsSearchHeader
						.setBackground(ContextCompat.getDrawable(activityContext,
								R.drawable.background_rectangle_gray_gray_outline));

				// main layout and screen title change
				searchMethodContainer.setVisibility(View.GONE);
				TextView subjectsScreenTitle = (TextView) findViewById(R.id.screen_title_textView);
				subjectsScreenTitle
						.setText(R.string.files_app_title);

				// the text watcher above reloads all files, without filters, once the box is empty

			}
		});

		// Both result adapters start empty; the people adapter gets this activity as
		// requestDelegate, and its header click assigns it again.
		final ArrayList<UserProfile> people = new ArrayList<UserProfile>();
		this.peopleSearchAdapter = new ScopedPeopleSearchAdapter(
				activityContext, people, this, this);
		peopleSearchAdapter.requestDelegate = this;
		peopleSearchAdapter.setNotifyOnChange(true);
		peopleSearchAdapter.clear();

		final ArrayList<UserProfile> subjects = new ArrayList<UserProfile>();
		this.subjectsSearchAdapter = new SearchAdapter(activityContext,
				subjects, this, this);
		subjectsSearchAdapter.setNotifyOnChange(true);
		subjectsSearchAdapter.clear();

		// search for people only
		peopleSearchHeader.setOnClickListener(new OnClickListener() {

			// Hides the files list and source button, shows the result list with the people
			// adapter and loads people matching the box text, which is not trimmed here.
			@Override
			public void onClick(View v) {

				// header visibilities
				peopleSearchHeader
						.setBackground(ContextCompat.getDrawable(activityContext,
								R.drawable.background_rectangle_white_gray_outline));
				filesSearchHeader
						.setBackground(ContextCompat.getDrawable(activityContext,
								R.drawable.background_rectangle_gray_gray_outline));
				subjectsSearchHeader
						.setBackground(ContextCompat.getDrawable(activityContext,
								R.drawable.background_rectangle_gray_gray_outline));

				// main layout change
				fileList.setVisibility(View.GONE);
				sourceButton.setVisibility(View.GONE);

				recentSearchList.setVisibility(View.VISIBLE);
				recentSearchList.setEmptyView(loadingViewContainer);
				recentSearchList.setAdapter(peopleSearchAdapter);
				peopleSearchAdapter.requestDelegate = UIFileActivityNew.this;
				peopleSearchAdapter.setNotifyOnChange(true);
				peopleSearchAdapter.clear();
				peopleSearchAdapter.searchQuery = searchEditText.getText()
						.toString();
				peopleSearchAdapter.loadPage(false);

			}
		});

		// search for subjects only
		subjectsSearchHeader.setOnClickListener(new OnClickListener() {

			// Same as the people header, but with the subjects adapter and its query field.
			@Override
			public void onClick(View v) {

				peopleSearchHeader
						.setBackground(ContextCompat.getDrawable(activityContext,
								R.drawable.background_rectangle_gray_gray_outline));
				filesSearchHeader
						.setBackground(ContextCompat.getDrawable(activityContext,
								R.drawable.background_rectangle_gray_gray_outline));
				subjectsSearchHeader
						.setBackground(ContextCompat.getDrawable(activityContext,
								R.drawable.background_rectangle_white_gray_outline));

				// main layout change
				fileList.setVisibility(View.GONE);
				sourceButton.setVisibility(View.GONE);
				recentSearchList.setVisibility(View.VISIBLE);
				recentSearchList.setEmptyView(loadingViewContainer);
				recentSearchList.setAdapter(subjectsSearchAdapter);
				subjectsSearchAdapter.setNotifyOnChange(true);
				subjectsSearchAdapter.clear();

				subjectsSearchAdapter.query = searchEditText.getText()
						.toString();
				subjectsSearchAdapter.loadPage(false);
			}
		});

		// search for files
		filesSearchHeader.setOnClickListener(new OnClickListener() {

			// Brings back the source button and title, then runs the file search with the trimmed
			// box text and no owner or group filter.
			@Override
			public void onClick(View v) {

				peopleSearchHeader
						.setBackground(ContextCompat.getDrawable(activityContext,
								R.drawable.background_rectangle_gray_gray_outline));
				filesSearchHeader
						.setBackground(ContextCompat.getDrawable(activityContext,
								R.drawable.background_rectangle_white_gray_outline));
				subjectsSearchHeader
						.setBackground(ContextCompat.getDrawable(activityContext,
								R.drawable.background_rectangle_gray_gray_outline));
				sourceButton.setVisibility(View.VISIBLE);

				// main layout and screen title change
				TextView subjectsScreenTitle = (TextView) findViewById(R.id.screen_title_textView);
				subjectsScreenTitle
						.setText(R.string.files_app_title);

				// populate with results
				recentSearchList.setVisibility(View.GONE);
				loadFilesWithFilter(searchEditText.getText().toString().trim(),
						-1, -1);
			}
		});

		// A result with a non-blank profile image is treated as a person and filters files by
		// owner id; otherwise one with a non-blank subject image filters by group id, and one with
		// neither only changes the title.
		recentSearchList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				UserProfile selectedPerson = (UserProfile) recentSearchList
						.getAdapter().getItem(position);

				if (selectedPerson != null) {

					// hide the search methods
					searchMethodContainer.setVisibility(View.GONE);

					// screen title change
					TextView subjectsScreenTitle = (TextView) findViewById(R.id.screen_title_textView);
					subjectsScreenTitle
							.setText(selectedPerson.displayName);

					// populate with results
					if (selectedPerson.profileImageUrl != null
							&& selectedPerson.profileImageUrl.trim().length() > 0) {
						loadFilesWithFilter(null, selectedPerson.id, -1);
					} else if (selectedPerson.subjectImageUrl != null
							&& selectedPerson.subjectImageUrl.trim().length() > 0) {
						loadFilesWithFilter(null, -1, selectedPerson.id);
					}
				}

			}
		});

		// stream scroll events
		fileList.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			// Example: with 25 rows counted, the footer included, and last visible position 24, 24
			// + 1 equals 25 and 23 is not 0, so if no page is loading loadingMore is set and
			// loadPage(true) fetches the next page. Lists of 10 rows or fewer never page.
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// only paginate when there are more than 10 items
				if (totalItemCount > 10) {

					// when the last item is visible, load the next page
					// unless a page is already loading
					if (fileAdapter != null) {

						if (fileList.getLastVisiblePosition() + 1 == totalItemCount) {

							// position before the last visible item
							int positionBeforeLast = fileList.getLastVisiblePosition() - 1;
							// Skips paging when the last visible position is 1.
							if (positionBeforeLast != 0) {
								if (loadingMore == false) {
									loadingMore = true;
									fetchPending = false;
									fileAdapter.loadPage(true);
								}
							}
						}
					}
				}
			}
		});

		// Register logout receiver
		IntentFilter ifr = new IntentFilter();
		// Only senders holding AppConstants.APP_BROADCAST_PERMISSION can deliver the logout
		// action; the receiver is removed in onDestroy.
		ifr.addAction("com.tibco.tibbr.android.LOGOUTACTION");
		registerReceiver(logoutReceiver, ifr, AppConstants.APP_BROADCAST_PERMISSION, null);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(logoutReceiver);
	}

	/**
	 * Plays the closing transition.
	 */
	@Override
	protected void onPause() {

		// Set before super so the reverse slide plays as the screen leaves.
		overridePendingTransition(R.anim.hold,
				R.anim.up_from_bottom_rev);
		super.onPause();
	}

	/**
	 * When resuming the activity, the adapter is cleared and the network
	 * state is checked again.
	 */
	@Override
	protected void onResume() {
		// Each resume clears the list and starts a network check, handing it this activity, whose
		// onNetworkChecked then chooses between loading from the network and from the cache.
		super.onResume();

		fileAdapter.clearItems();
		new NetworkCheckTask(this, activityContext).execute(new Object[0]);

	}

	@Override
	public Button getSeeMoreButton() {
		return seeMoreButton;
	}

	@Override
	public ViewSwitcher getFooterSwitcher() {
		return footerSwitcher;
	}

	/**
	 * Reports fetchPending, true only between a pull-to-refresh and the next reset.
	 */
	@Override
	public boolean isRefreshing() {
		return fetchPending;
	}

	@Override
	public void clearRefreshing() {
		fetchPending = false;
	}

	@Override
	public RelativeLayout getCustomMessageContainer() {
		return customMessageContainer;
	}

	/**
	 * Clearing loadingMore lets the scroll listener request another page.
	 */
	@Override
	public void onRetry() {
		loadingMore = false;
	}

	@Override
	public void onRequestFinished(IURLRequest request) {
	}

	/**
	 * The result is cast to Exception, and only a message containing "No peer certificate"
	 * triggers the prompt; the message goes through messageHandler so the dialog is built on that
	 * handler's thread.
	 */
	@Override
	public void onRequestFailed(Object result, IURLRequest request) {
		if (result != null) {
			Exception ex = (Exception) result;
			if (ex.getMessage() != null
					&& ex.getMessage().contains("No peer certificate")) {
				messageHandler.sendEmptyMessage(serverCertErrorCode);
			}
		}

	}

	private String savedQuery = "";
	private String savedTitle = "";
	String currentSearchText = null;

}
