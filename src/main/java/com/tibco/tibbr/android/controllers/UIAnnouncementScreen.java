package com.tibco.tibbr.android.controllers;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.GestureOverlayView.OnGesturePerformedListener;
import android.gesture.Prediction;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.dafruits.android.library.widgets.ExtendedListView;
import com.androidquery.AQuery;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters.MessageDataSource;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.controllers.helpers.EmptyListHelper;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import com.tibco.tibbr.android.utilities.AppConstants;

/**
 * This class provides the view for displaying a list of announcements under 
 * the selected subject.
 */
public class UIAnnouncementScreen extends ListActivity implements OnGesturePerformedListener, ExtendedListView.OnPositionChangedListener, IListDelegate, INetChecker, IRequestDelegate  {
	
	/** Context. */
	private Context context					= null;

	/** Announcement list view. */
	private ExtendedListView listView;

	/** Custom drawer user interface component at bottom of the message list for message actions. */
	private SlidingDrawer drawer			= null;

	/** Drawer user interface component at bottom of the message list for message actions. */
	public SlidingDrawer actionDrawer;

	/** Message action's selected object. */
	private Message2 selectedMessage;

	/** Stores all the selected messages. */
	public static HashMap selectedMessages = new HashMap();

	/** Helper class for setting the empty text of the list. */
	private EmptyListHelper paginationHelper;

	/** Loading container view. */
	RelativeLayout loadingContainer;

	/** Loading text. */
	public TextView loadingText;

	/** Adapter which fetches messages from the data source. */
	private MessageDataSource adapter;

	/** Bitmap object. */
	Bitmap rotatedBitmap;

	ExifInterface exifInterface;

	Bitmap sourceBitmap;

	File imageFile;

	FileOutputStream outputStream;

	AQuery contentController;

	ArrayList<Message2> messages;

	/** Request loader object to check connection status. */
	private NetworkCheckTask requestLoader;

	/** Flag to show the auto checking message. */
	public static Boolean autoCheckPending = false;

	/** Image back to previous screen. */
	private ImageView backButton;

	/** Custom view to be shown when no network is available. */
	private RelativeLayout customMessageContainer;

	/** Custom view to be shown while the messages are loading. */
	private View loadingView;

	/** List view footer. */
	private android.widget.Button seeMoreButton;

	/** List view footer switcher. */
	private ViewSwitcher footerSwitcher;

	/** Content view for network estate change screen. */
	private RelativeLayout emptyView;

	/** Screen title. */
	private TextView titleView;

	/** Arc menu FrameLayout. */
	private FrameLayout arcMenu;

	/** Message post component object. */
	private MessagePostComponent postComponent;

	/** Message code for the message adapter ready state. */
	private int adapterReadyWhat = 3;

	/** Flag variable to set message adapter only once. */
	boolean adapterSet = false;

	// Gesture overlayer object.
	public GestureOverlayView gestureOverlay;

	// Gesture library object.
	private GestureLibrary gestureLibrary;

	/** Media helper for list scrolling and attachment paths. */
	private TibbrUtils mediaPathResolver;

	/** Session object. */
	AppSettings session = AppSettings.getInstance();

	int totalEntries;

	/** Flag to check if refresh is pending. */
	boolean pendingRefresh = false;

	UIAnnouncementScreen self = this;

	/**
	 * Constructor for initializing <code>UIAnnouncementScreen</code>.
	 */
	public UIAnnouncementScreen() {
		context = this;
		mediaPathResolver = new TibbrUtils(context);
	}

	/**
	 * sets rotation of an image, depending on exif data.
	 * 
	 * @param imagePath
	 *            : path of the image file
	 * @return the path of the rotated copy, or imagePath when nothing was rotated
	 */
	private String fixImageOrientation(String imagePath) {
		try {
			exifInterface = new ExifInterface(imagePath.toString());
			// A rotated copy is only written when the EXIF orientation is one of the three rotated
			// values. A missing tag is treated as normal orientation.
			int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180 : (orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 90);
			if (orientation == ExifInterface.ORIENTATION_ROTATE_180 || orientation == ExifInterface.ORIENTATION_ROTATE_270 || orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// This decodes at 1/8 of the width and height, so a 4000x3000 photo becomes
				// 500x375. That smaller PNG is then written to a copy in the cache directory.
				options.inSampleSize = 8;
				options.inScaled = true;
				sourceBitmap = BitmapFactory.decodeFile(imagePath, options);
				Matrix m = new Matrix();
				m.postRotate(degrees);
				rotatedBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), m, true);
				imageFile = new File(getCacheDir(), new File(imagePath).getName());
				outputStream = new FileOutputStream(imageFile);
				rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
				outputStream.flush();
				outputStream.close();
				// This copies the rotated image into the shared media store under the file's own
				// name as title and description.
				MediaStore.Images.Media.insertImage(context.getContentResolver(), imageFile.getAbsolutePath(), imageFile.getName(), imageFile.getName());
				return imageFile.getAbsolutePath();
			}
		} catch(IOException e){
			e.printStackTrace();
		}
		return imagePath;
	}

	/**
	 * 
	 * Displays message loading view.
	 * 
	 * @return Relative layout.
	 */
	public final RelativeLayout showLoading(){
		loadingText.setText(getString(R.string.please_wait_text));

		return loadingContainer;
	}

	/**
	 * Launch the next activity (with info about the announcement). This
	 * componentated action is typically called from an OnItemSelectedListener
	 * on a view.
	 *
	 * @param messagePosition
	 *            {int} The index for the message in the listview
	 */
	public final void openMessage(int messagePosition, boolean openReplyContainer) {
		// The item is read through the list's adapter, which can differ from the adapter field, so
		// the position is taken as the list reports it.
		this.self.selectedMessage = (Message2)listView.getAdapter().getItem(messagePosition);
		if (self.selectedMessage != null) {
			// Messages of type "query" open the query detail screen; every other type opens the
			// reply screen. Both branches mark the message read and clear its flags first.
			if (!selectedMessage.messageType.equalsIgnoreCase("query")) {
				selectedMessage.readState = "read";
				selectedMessage.flags = 0;
				//remove all previously selected messages
				selectedMessages.clear();
				//Then put the object in list
				selectedMessages.put(selectedMessage.id, selectedMessage);

				Intent i = new Intent(context, UIReplyScreen.class);
				Bundle b = new Bundle();
				b.putInt("position", messagePosition);
				b.putBoolean("isOpenReplyContainer", openReplyContainer);
				b.putInt("messageId", selectedMessage.id);
				b.putString("screen", "TIBBR_SUBJECT_ANNOUNCEMENT");
				i.putExtras(b);
				// Request code 11 is the one onActivityResult matches to read back "replyCount".
				startActivityForResult(i, 11);
			} else {
				selectedMessage.readState = "read";
				selectedMessage.flags = 0;
				//remove all previously selected messages
				selectedMessages.clear();
				//Then put the object in list
				selectedMessages.put(selectedMessage.id, selectedMessage);

				Intent i = new Intent(context, UIQueryMessageDetailScreen.class);
				Bundle b = new Bundle();
				b.putInt("position", messagePosition);
				b.putInt("messageId", selectedMessage.id);
				b.putBoolean("isOpenReplyContainer", openReplyContainer);
				b.putString("screen", "TIBBR_SUBJECT_ANNOUNCEMENT");
				i.putExtras(b);
				startActivityForResult(i, 11);

				//Get parent id.
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("parent_id", String.valueOf(AppSettings.getLoggedInUserId()));
				AppSettings session = AppSettings.getInstance();
			}
		}
	}

	// listener code for onresume method.
	/**
	 * Receiver for hiding the loading view.
	 */
	private BroadcastReceiver hideLoadingReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (loadingContainer != null) {
				loadingContainer.setVisibility(View.GONE);
			}
		}
	};

	private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			UIAnnouncementScreen.this.finish();
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public final void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
			openMessage(i, false);
		}
	};

	private OnClickListener seeMoreListener = new OnClickListener() {

		@Override
		public final void onClick(View arg0) {
            adapterSet=false;
			adapter.loadMessages(true);
		}
	};

	/**
	 * messageHandler. Handle messages.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			// A message with what 2 only hides the loading overlay.
			if (msg.what == 2) {
				if (loadingContainer != null) {
					if (loadingContainer.getVisibility() == View.VISIBLE) {
						loadingContainer.setVisibility(View.GONE);
					}
				}
			}
			// adapterReadyWhat is 3, and refreshReceiver posts it to rebind the adapter and reload
			// the first page.
			if (msg.what == adapterReadyWhat) {
                adapterSet=true;
				setListAdapter(adapter);
				adapter.loadMessages(false);
			}
		}
	};

	// Broadcast receiver to refresh the UI when new messages arrives.
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {

			// The reload goes through messageHandler, so setListAdapter runs from the handler's
			// queue instead of inside onReceive.
			Message message = new Message();
			message.what = adapterReadyWhat;
			messageHandler.sendMessage(message);
		}
	};

	private BroadcastReceiver onlineCountReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			try {
				int onlineCount = intent.getIntExtra("online", 0);
				AppSettings.setOnlineCount(onlineCount);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// This removes whichever message was last opened through openMessage, because
			// selectedMessage is only set there.
			adapter.remove(selectedMessage);
			listView.invalidate();
		}
	};

	/*
	 * (non-Javadoc)
	 * @see android.app.ListActivity#getListView()
	 */
	@Override
	public ListView getListView() {
		return listView;
	}

	/**
	 * Called when the position of the list changes.
	 */
	@Override
	public final void onPositionChanged(ExtendedListView listView, int position, View scrollBarPanel) {
		mediaPathResolver.updateScrollerItem(listView, position, scrollBarPanel);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.tibco.tibbr.android.contracts.INetChecker#onNetworkChecked(java.lang
	 * .Object)
	 */
	@Override
	public final void onNetworkChecked(Object connectionState) {
		// Any state other than NETOK hides both the list and the empty view, so only the
		// no-network container is visible.
		if (connectionState.equals(NetworkCheckTask.ConnectionState.NETOK)) {
			adapter.loadMessages(false);
		} else {
			emptyView.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
			customMessageContainer.setVisibility(View.VISIBLE);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Reply screen result.
		if (resultCode == RESULT_OK && requestCode == 11) {
			// A default of -1 means the reply screen sent no count, and the stored count is left
			// unchanged.
			int repliesCount = data.getIntExtra("replyCount", -1);
			if (selectedMessage != null) {
				if (repliesCount >= 0) {
					selectedMessage.repliesCount = repliesCount;
					adapter.notifyDataSetChanged();
				}
			}
		}

		// File picked from storage.
		if (resultCode == RESULT_OK && requestCode == 3) {
			// close keyboard
			InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.toggleSoftInput(0, 0);

			// attach file
			if (data.hasExtra("fileName") && data.hasExtra("filePath")) {
				String fileName = data.getStringExtra("fileName");
				String filePath = data.getStringExtra("filePath");

				// This is a plain, case-sensitive substring test. "a.jpg.txt" matches, but "A.JPG"
				// does not, and only matching files are passed to fixImageOrientation.
				if (fileName.contains("jpg") || fileName.contains("png") || fileName.contains("jpeg") || fileName.contains("gif")) {
					filePath = fixImageOrientation(filePath);
				}

				postComponent.setFileName(fileName);
				postComponent.setMessageNote(filePath);
				// true marks a file chosen from storage; gallery, camera and video attachments
				// pass false.
				postComponent.attachFile(true);
			}
		}
		// Photo picked from gallery.
		if (resultCode == RESULT_OK && requestCode == 1) {
			InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.toggleSoftInput(0, 0);
			Uri photoUri = data.getData();
			if (photoUri != null) {
				String[] filePathColumn = { MediaStore.Images.Media.DATA };

				Cursor cursor = managedQuery(photoUri, filePathColumn, null, null, null);
				if (cursor != null) {
					int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
					cursor.moveToNext();

					if (!cursor.isNull(columnIndex)) {
						String filePath = cursor.getString(columnIndex); 
						// The name keeps the leading slash: "/sdcard/DCIM/a.jpg" gives "/a.jpg".
						// The path must contain a '/', because lastIndexOf returns -1 otherwise
						// and substring(-1) throws.
						String fileName = filePath.substring(filePath.lastIndexOf("/"), filePath.length());

						filePath = fixImageOrientation(filePath);

						postComponent.setFileName(fileName);
						postComponent.setMessageNote(filePath);
						postComponent.attachFile(false);

					}
				} else {
					Toast.makeText(UIAnnouncementScreen.this, context.getString(R.string.an_error_occurred_while_reading_a_file_error_text), Toast.LENGTH_SHORT).show();
				}
			}
		}

		// Photo taken with the camera.
		if (requestCode == 2) {
			InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.toggleSoftInput(0, 0);
			if (resultCode == RESULT_OK) {
				if (MessagePostComponent.attachmentUri != null) {
					String filename = TibbrUtils.getPathFromUri(MessagePostComponent.attachmentUri, UIAnnouncementScreen.this);
					String fileName = filename.substring(filename.lastIndexOf("/"), filename.length());

					filename = fixImageOrientation(filename);

					postComponent.setFileName(fileName);
					postComponent.setMessageNote(filename);
					postComponent.attachFile(false);
				}
			} else if (resultCode == RESULT_CANCELED) {
				if (MessagePostComponent.attachmentUri != null)
					getContentResolver().delete(MessagePostComponent.attachmentUri, null, null);
				Toast.makeText(UIAnnouncementScreen.this, getString(R.string.picture_not_taken_error_text), Toast.LENGTH_SHORT).show();
			} else {
				getContentResolver().delete(MessagePostComponent.attachmentUri, null, null);
				Toast.makeText(UIAnnouncementScreen.this, getString(R.string.picture_not_taken_error_text), Toast.LENGTH_SHORT).show();
			}
			finishActivity(2);
		}

		// Video taken with the video recorder.
		if (requestCode == 4) {
			InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.toggleSoftInput(0, 0);
			if (resultCode == RESULT_OK) {
				if (data.getData() != null) {
					String filename = TibbrUtils.getRealPathFromUri(data.getData(), UIAnnouncementScreen.this);
					String fileName = filename.substring(filename.lastIndexOf("/"), filename.length());

					postComponent.setFileName(fileName);
					postComponent.setMessageNote(filename);
					postComponent.attachFile(false);
				} else {
					Toast.makeText(UIAnnouncementScreen.this, getString(R.string.video_path_error_error_text), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(UIAnnouncementScreen.this, getString(R.string.video_not_taken_error_text), Toast.LENGTH_SHORT).show();
			}
			finishActivity(4);
		}

		// Mention or hash tag picked.
		if (resultCode == RESULT_OK && requestCode == 64 && data != null) {
			if (data.getBooleanExtra("isHashTag", false)) {
				postComponent.insertHashTag(data.getStringExtra("username"));

				// show keyboard
				InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			} else {
				postComponent.insertMention(data.getIntExtra("id", 0), data.getStringExtra("username"), data.getStringExtra("type"), data.getBooleanExtra("isScopePrivate", false));

				// show keyboard
				InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			}
		}

		// Voice recognition result.
		if (resultCode == RESULT_OK && requestCode == 5 && data != null) {
			// Put the first recognition result into the message text
			ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			// Only the first recognition result is used; the recogniser lists its best match
			// first.
			postComponent.messageEditText.setText(matches.get(0));
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		if (loadingContainer.getVisibility() == View.VISIBLE) {
			loadingContainer.setVisibility(View.VISIBLE);
		} else {
			finish();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.gestureOverlay = new GestureOverlayView(this);
		LayoutInflater layoutInflater = getLayoutInflater();
		View view = layoutInflater.inflate(R.layout.view_list_messages, null);
		gestureOverlay.addView(view);
		// A colour of 0 is fully transparent ARGB, so gesture strokes are recognised without being
		// drawn over the list.
		gestureOverlay.setGestureColor(0);
		gestureOverlay.setUncertainGestureColor(0);
		gestureOverlay.addOnGesturePerformedListener(this);

		gestureLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);
		// finish() does not return from onCreate, so the rest of setup still runs even when the
		// gesture library fails to load.
		if (!gestureLibrary.load()) {
			finish();
		}
		// Every findViewById below depends on this; the inflated layout is only reachable through
		// the overlay once it is the content view.
		this.setContentView(gestureOverlay);

		contentController = new AQuery(context);
		titleView = (TextView) findViewById(R.id.screen_title_textView);
		titleView.setText(context.getResources().getString(R.string.announcement_title));

		arcMenu = (FrameLayout) findViewById(R.id.arcMenu);
		arcMenu.setVisibility(View.GONE);
		arcMenu.setEnabled(false);

		/** Back menu button in action bar */
		this.backButton = (ImageView) this.findViewById(R.id.menuBackActionBar);
		
		actionDrawer = (SlidingDrawer)findViewById(R.id.messageActionSlidingDrawer);
		
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		LinearLayout headerLayout = (LinearLayout) this.findViewById(R.id.titleBar);
		headerLayout.bringToFront();

		/* set up ListView */
		this.listView = (ExtendedListView) this.findViewById(android.R.id.list);

		this.paginationHelper = new EmptyListHelper(this.context);

		// Footer
		this.seeMoreButton = (Button) View.inflate(this.context, R.layout.view_see_more, null);
		this.seeMoreButton.setTag("seeMore");

		this.loadingView = View.inflate(this.context, R.layout.view_loading, null);
		this.loadingView.setTag("progress");

		// Child order matters: index 0 is the see-more button and index 1 the loading view.
		// showPrevious() and the getCurrentView() checks rely on this order.
		this.footerSwitcher = new ViewSwitcher(this.context);
		this.footerSwitcher.addView(this.seeMoreButton);
		this.footerSwitcher.addView(this.loadingView);

		this.seeMoreButton.setOnClickListener(seeMoreListener);
		// The footer is added before the adapter is set at 661, because older ListView versions
		// reject addFooterView once an adapter is attached. Passing false keeps the footer row
		// from being selectable, so item clicks only reach message rows.
		this.listView.addFooterView(this.footerSwitcher, null, false);

		// Content view for network estate change screen
		this.emptyView = (RelativeLayout) findViewById(R.id.loading_view_container);
		this.loadingContainer = (RelativeLayout) findViewById(R.id.loadingContainer);
		this.loadingText = (TextView) findViewById(R.id.loadingText);
		this.loadingContainer.setVisibility(View.GONE);

		this.listView.setEmptyView(emptyView);

		this.listView.setOnRefreshListener(new ExtendedListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Reload the list if a network is available.
				ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo mInternetNetwork = conMgr.getActiveNetworkInfo();

				// With no active network the list is not reloaded.
				if (mInternetNetwork == null) {
					listView.onRefreshComplete();
				} else {
                    // A pull-to-refresh reload counts as a fresh bind, so adapterSet is set to
                    // true before loading.
                    adapterSet=true;
					setListAdapter(adapter);
					adapter.loadMessages(false);
				}
			}
		});

		IntentFilter filter1 = new IntentFilter();
		filter1.addAction("refreshmywall");
		this.context.registerReceiver(this.refreshReceiver, filter1, AppConstants.APP_BROADCAST_PERMISSION, null);

		IntentFilter filter2 = new IntentFilter();
		filter2.addAction("refreshmywallaftermessagedelete");
		this.context.registerReceiver(this.deleteReceiver, filter2, AppConstants.APP_BROADCAST_PERMISSION, null);

		IntentFilter lout = new IntentFilter();
		lout.addAction("com.tibco.tibbr.android.LOGOUTACTION");
		this.registerReceiver(this.logoutReceiver, lout, AppConstants.APP_BROADCAST_PERMISSION, null);

		/** set an OnItemClickListener on the ListView */
		this.listView.setOnItemClickListener(itemClickListener);
		this.listView.setOnPositionChangedListener(this);
		messages = new ArrayList<Message2>();

		// The launching intent must carry an Integer "subjectId" extra. If the extras are missing
		// or hold another type, this line throws and the screen cannot be created.
		this.adapter = new MessageDataSource(this, messages, (Integer)this.getIntent().getExtras().get("subjectId"), UIAnnouncementScreen.this, null);
		adapter.requestDelegate = this;
		this.setListAdapter(this.adapter);

		customMessageContainer = (RelativeLayout)findViewById(R.id.customMessageContainer);
		customMessageContainer.setVisibility(View.GONE);
		customMessageContainer.bringToFront();

		this.listView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (totalItemCount > 15 && adapter != null) {
					// lastSortId holds the server's total entry count (see onResume). The list is
					// treated as fully loaded when the row count is exactly two more than that
					// total. For example, with lastSortId 18 and 20 rows, no more pages are
					// requested.
					if (adapter.lastSortId != totalItemCount - 2) {
						if (listView.getLastVisiblePosition() + 1 == totalItemCount) {//bottom
							if (listView.getLastVisiblePosition() + 2 == adapter.lastSortId) {
								return;
							} else {
								// While the footer shows the loading view, a page request is
								// already running, so scrolling does not start a second one.
								if(footerSwitcher.getCurrentView() == loadingView) {
								} else {
                                    // The flag is cleared before a paging load so that
                                    // isRefreshing() reports false while messages are appended.
                                    // The handler and refresh paths set it back to true.
                                    self.adapterSet=false;
									adapter.loadMessages(true);
								}
							}
						}
					} else {
						if(footerSwitcher.getCurrentView() == loadingView) {
							// Once everything is loaded, the switcher goes back from the loading
							// view (child 1) to the see-more button (child 0).
							footerSwitcher.showPrevious();
						}
					}
				} else {
					// Lists of 15 rows or fewer never page. The footer button then shows an
					// end-of-list text, and a total of zero or less selects the "no announcements"
					// wording.
					if (adapter.lastSortId <= 0) {
						seeMoreButton.setVisibility(View.VISIBLE);
						seeMoreButton.setText(getString(R.string.no_announcements_text));
					} else {
						seeMoreButton.setVisibility(View.VISIBLE);
						seeMoreButton.setText(getString(R.string.no_more_annaouncements_text));
					}
				}
			}
		});

		requestLoader = new NetworkCheckTask(this, this.context);
		requestLoader.execute(new Object[0]);

		findViewById(R.id.menuImage);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// One failing unregister skips the rest of the block. The catch only stops the exception
		// from leaving onDestroy.
		try {
			if (loadingContainer.getVisibility() == View.VISIBLE) {
				loadingContainer.setVisibility(View.GONE);
			}

			unregisterReceiver(onlineCountReceiver);
			unregisterReceiver(deleteReceiver);
			context.unregisterReceiver(refreshReceiver);
			unregisterReceiver(logoutReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see android.gesture.GestureOverlayView.OnGesturePerformedListener#onGesturePerformed(android.gesture.GestureOverlayView, android.gesture.Gesture)
	 */
	@Override
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
		ArrayList<Prediction> predictions = gestureLibrary.recognize(gesture);

		// Match only whole swipe gesture not part of it.
		for (Prediction prediction : predictions) {
			// Only predictions scoring above 1.0 count. Any "swipe" match, in any case, closes the
			// screen.
			if (prediction.score > 1.0) {
				if (prediction.name.toString().equalsIgnoreCase("swipe")) {
					finish();
				}
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		AppSettings.isNotificationActiveInactive();
		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered. The catch keeps onPause going, and the receiver is registered again in
			// onResume.
			context.unregisterReceiver(hideLoadingReceiver);
		} catch(Exception e){
			e.printStackTrace();
		}
		// Hide progressbar, if it is on screen.
		if(loadingContainer.getVisibility() == View.VISIBLE) {
			loadingContainer.setVisibility(View.GONE);
		}
		System.runFinalization();
		System.gc();
	}

	/*
	 * (non-Javadoc)
	 * @see com.tibco.tibbr.android.contracts.IRequestDelegate#onRequestFailed(java.lang.Object, com.tibco.tibbr.android.contracts.IURLRequest)
	 */
	@Override
	public void onRequestFailed(Object cause, IURLRequest request) {
	}

	/*
	 * (non-Javadoc)
	 * @see com.tibco.tibbr.android.contracts.IRequestDelegate#onRequestFinished(com.tibco.tibbr.android.contracts.IURLRequest)
	 */
	@Override
	public void onRequestFinished(IURLRequest request) {

		Message msg = new Message();
		if (request != null) {
			if (request.getRequestTag() == "loadHeaderInfo") {
				msg.what = 0;
				messageHandler.sendMessage(msg);
			} else {
				msg.what = 1;
				messageHandler.sendMessage(msg);	
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.raweng.chat.ROSTERS_ITEM_PRESENCE_ADDED");
		this.registerReceiver(onlineCountReceiver, filter, AppConstants.APP_BROADCAST_PERMISSION, null);

		// Show the auto checking message if it is pending.
		if (autoCheckPending) {
			// The flag is static and cleared before the dialog is built, so the message is shown
			// once even if several screens resume.
			autoCheckPending = false;
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			alert.setMessage(context.getString(R.string.auto_checking_message_text));
			alert.show();
		}

		// Register hide loading receiver.
		IntentFilter loadingFilter = new IntentFilter();
		loadingFilter.addAction("com.tibco.tibbr.android.controllers.UIHomeScreen.Broadcast");
		context.registerReceiver(this.hideLoadingReceiver, loadingFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

		Bundle extras = getIntent().getExtras();
		if(extras != null){
			ArrayList<String> data = extras.getStringArrayList("newMessageArrayList");
			if(data != null){
				if(data.size()>0){

					// Extras carrying new messages replace the current list and reset paging.
					// lastSortId becomes the total entry count and lastMessageId the sort id given
					// by the sender.
					self.adapter.clearItems();

					self.adapter.addItems(data);
					totalEntries = extras.getInt("newTotalEntries");
					self.adapter.lastSortId = totalEntries;
					self.adapter.lastMessageId = extras.getInt("newSortId");
					paginationHelper.setEmptyText(totalEntries, self.adapter.getCount(), "TIBBR_MESSAGES", self);
					// This jumps back to the top so the replaced list is shown from its first
					// entry.
					listView.setSelection(0);
					getIntent().removeExtra("newMessageArrayList");
				}
			}
		}
		if(adapter != null){
			if(!adapter.messages.isEmpty()){
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public final Button getSeeMoreButton() {
		return seeMoreButton;
	}

	@Override
	public final ViewSwitcher getFooterSwitcher() {
		return footerSwitcher;
	}

	@Override
	public final boolean isRefreshing() {
		return adapterSet;
	}
	
	@Override
	public final void clearRefreshing() {
		adapterSet=false;
	}

	/* (non-Javadoc)
	 * @see com.tibco.tibbr.android.contracts.IListDelegate#getCustomMessageContainer()
	 */
	@Override
	public final RelativeLayout getCustomMessageContainer() {
		return customMessageContainer;
	}
}
