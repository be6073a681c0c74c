/*
 * Shows a subject's message list with paging, pull-to-refresh and broadcast-driven reloads, and
 * turns picked or captured media into attachments for the message composer. onCreateView stores
 * the activity as context, so it must run before onActivityCreated, which builds the list footer,
 * registers receivers, creates the MessageDataSource adapter and finally starts a
 * NetworkCheckTask. Its onNetworkChecked callback loads the first page, or shows the custom
 * message container when the network is not OK. Later pages come from the scroll listener and the
 * see-more button, and full reloads come from pull-to-refresh and refreshReceiver through
 * messageHandler. onActivityResult dispatches on request codes to update reply counts, attach
 * EXIF-rotated images or videos, or insert mentions and hashtags.
 */
package com.tibco.tibbr.android.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.gesture.Gesture;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.dafruits.android.library.widgets.ExtendedListView;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters.MessageDataSource;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.controllers.helpers.EmptyListHelper;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import com.tibco.tibbr.android.utilities.AppConstants;

public class UIAnnouncementScreenNew extends Fragment implements
		GestureOverlayView.OnGesturePerformedListener, ExtendedListView.OnPositionChangedListener,
		IListDelegate, INetChecker, IRequestDelegate {

	/**
	 * Static one-shot flag: when onResume finds it true, it resets it to false and shows the
	 * auto-checking dialog once.
	 */
	public static Boolean showAutoCheckDialog = false;

	/**
	 * Set from getActivity() in onCreateView and used for inflation, system services and receiver
	 * registration in onActivityCreated.
	 */
	private Context context = null;

	private ExtendedListView listView;
	private SlidingDrawer drawer = null;
	/**
	 * Holds seeMoreButton as its first child and loadingView as its second; the scroll listener
	 * compares getCurrentView() with loadingView to avoid starting a second page load.
	 */
	private ViewSwitcher footerSwitcher;
	private Button seeMoreButton;
	private View loadingView;

	/**
	 * Filled from the activity intent's "newTotalEntries" extra in onResume and copied into the
	 * adapter's lastSortId.
	 */
	int totalEntries;

	private EmptyListHelper messageLoader;
	private NetworkCheckTask requestTask;
	private TibbrUtils mediaHelper;

	/**
	 * Set true before every full reload (pull-to-refresh, handler code 3) and false before each
	 * next-page load; exposed by isRefreshing() and cleared by clearRefreshing().
	 */
	boolean canLoadMore = false;

	private GestureLibrary gestureLibrary;
	private MessagePostComponent messagePostComponent;
	private MessageDataSource messageAdapter;

	/**
	 * Static map that openMessage clears and refills with only the opened message, keyed by its
	 * id, so it never holds more than one entry after an open.
	 */
	public static HashMap selectedMessages = new HashMap();

	/**
	 * The Message.what value that refreshReceiver posts and messageHandler answers with a full
	 * reload.
	 */
	private int refreshMessageCode = 3;

	AppSettings session = AppSettings.getInstance();
	boolean loading = false;
	private RelativeLayout loadingViewContainer;

	public TextView loadingText;

	/**
	 * Backing list handed to the adapter in onActivityCreated.
	 */
	ArrayList<Message2> messages;
	private RelativeLayout customMessageContainer;

	// Used while rotating and saving a picked image.
	File imageFile;
	FileOutputStream imageOutputStream;
	Bitmap bitmap;
	Bitmap rotatedBitmap;
	ExifInterface exifInterface;

	public SlidingDrawer actionDrawer;
	RelativeLayout loadingContainer;

	/**
	 * The message last opened by openMessage; request 11 results update its reply count and
	 * deleteReceiver removes it from the adapter.
	 */
	private Message2 selectedMessage;
	/**
	 * Read from the fragment arguments under "subjectId" and passed to the MessageDataSource
	 * constructor.
	 */
	private int subjectId;

	// Rotates the image by 180, 90 or 270 degrees when its EXIF orientation is 3, 6 or 8
	// and saves it as a new PNG file in the cache directory.
	private void rotateAndSaveImage(String fileLocation) {
		// Cleared first so that callers find null when no rotated copy was written and fall back
		// to the source path.
		imageFile = null;
		try {
			exifInterface = new ExifInterface(fileLocation.toString());

			// Each orientation value gets its own turn.
			if (Integer
					.parseInt(exifInterface
							.getAttribute(ExifInterface.TAG_ORIENTATION)) == 3
					|| Integer
							.parseInt(exifInterface
									.getAttribute(ExifInterface.TAG_ORIENTATION)) == 8
					|| Integer
							.parseInt(exifInterface
									.getAttribute(ExifInterface.TAG_ORIENTATION)) == 6) {
				// A sample size of 8 decodes one pixel in eight per side: a 4000x3000 photo comes
				// back as 500x375, 1/64 of the pixels.
				int inSampleSize = 8;
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = inSampleSize;
				options.inScaled = true;
				bitmap = BitmapFactory.decodeFile(fileLocation.toString(),
						options);

				int orientation = Integer.parseInt(exifInterface
						.getAttribute(ExifInterface.TAG_ORIENTATION));
				Matrix matrix = new Matrix();
				// For example, orientation 6 gives 90, 8 gives 270 and 3 gives 180.
				matrix.postRotate(orientation == 3 ? 180 : orientation == 8 ? 270 : 90);

				// With filtering on and a 90 or 270 degree turn, width and height swap: 500x375
				// becomes 375x500.
				rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
						bitmap.getWidth(), bitmap.getHeight(), matrix, true);

				// createTempFile adds a unique part between "rotated" and ".png", so repeated
				// picks never overwrite each other.
				File rotatedFile = File.createTempFile("rotated", ".png",
						context.getCacheDir());
				// Writes a new PNG file, so the source file is left as it is.
				imageOutputStream = new FileOutputStream(rotatedFile);
				// PNG is lossless, so the quality value 100 does not change the output.
				rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 100,
						imageOutputStream);

				// The stream is flushed and closed before imageFile is set, so the path handed to
				// the composer names a complete file.
				imageOutputStream.flush();
				imageOutputStream.close();
				imageFile = rotatedFile;

				// Also adds the new file to the MediaStore image collection, using its file
				// name as both title and description.
				MediaStore.Images.Media.insertImage(
						context.getContentResolver(),
						imageFile.getAbsolutePath(),
						imageFile.getName(), imageFile.getName());
			}
		} catch (IOException e1) {
			// An IOException raised before imageFile is assigned leaves it null, and the caller
			// then attaches the unrotated source path.
			e1.printStackTrace();
		} catch (NumberFormatException e1) {
			// No orientation tag: the image is left as it is.
		}
	}

	/**
	 * Reads subjectId from the arguments, which must be present, and creates the TibbrUtils helper
	 * that onPositionChanged uses.
	 */
	@Override
	public final View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.view_subject_list_messages,
				container, false);
		subjectId = getArguments().getInt("subjectId");
		context = getActivity();
		mediaHelper = new TibbrUtils(context);
		return v;
	}

	/**
	 * Each requestCode block is an independent if; the codes differ, so a result enters at most
	 * one block. Codes 2 and 4 run whatever the result code is, and the others need RESULT_OK.
	 */
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK && requestCode == 11) {

			// -1 is the default when the extra is absent; only counts of 0 or more are written
			// back, and the list then redraws.
			int replyCount = data.getIntExtra("replyCount", -1);
			if (selectedMessage != null && replyCount >= 0) {
				selectedMessage.repliesCount = replyCount;
				messageAdapter.notifyDataSetChanged();
			}

		}
		if (resultCode == Activity.RESULT_OK && requestCode == 3) {

			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// toggleSoftInput(0, 0) flips the soft keyboard's current state before the attachment
			// is shown.
			imm.toggleSoftInput(0, 0);

			if (data.hasExtra("fileName") && data.hasExtra("filePath")) {
				String fileName = data.getStringExtra("fileName");
				String path = data.getStringExtra("filePath");

				imageFile = null;
				// A substring test, so "a.png" and "b.jpeg" are rotated if needed, while any other
				// name is attached as it is.
				if (fileName.contains("jpg") || fileName.contains("png")
						|| fileName.contains("jpeg") || fileName.contains("gif")) {

					rotateAndSaveImage(path);
				}

				messagePostComponent.setAttachmentName(fileName);
				// Attaches the rotated copy when rotateAndSaveImage wrote one, and the picked file
				// otherwise.
				messagePostComponent.setAttachmentPath(imageFile != null ? imageFile.getAbsolutePath() : path);
				messagePostComponent.showAttachment(true);
			}
		}

		if (resultCode == Activity.RESULT_OK && requestCode == 1) {
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(0, 0);

			Uri uri = data.getData();
			if (uri != null) {
				String[] proj = { MediaStore.Images.Media.DATA };

				// managedQuery leaves the cursor's lifecycle to the activity.
				Cursor cursor = getActivity().managedQuery(uri, proj, null,
						null, null);

				if (cursor != null) {
					int column_index = cursor
							.getColumnIndexOrThrow(proj[0]);
					// Moves from the initial position before the first row to that row.
					cursor.moveToNext();

					if (!cursor.isNull(column_index)) {
						String path = cursor.getString(column_index);
						// The name drops the directory: "/sdcard/DCIM/a.jpg" gives "a.jpg".
						String fileName = path.substring(
								path.lastIndexOf("/") + 1, path.length());

						rotateAndSaveImage(path);

						messagePostComponent.setAttachmentName(fileName);
						messagePostComponent.setAttachmentPath(imageFile != null ? imageFile.getAbsolutePath() : path);
						messagePostComponent.showAttachment(false);
					}
				}

				else {
					Toast.makeText(
							getActivity(),
							context.getString(R.string.an_error_occurred_while_reading_a_file_error_text),
							Toast.LENGTH_SHORT).show();
				}

			}
		}

		// The photo's location comes from the static MessagePostComponent.attachmentUri rather
		// than from the result intent.
		if (requestCode == 2) { // Take a picture

			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(0, 0);

			if (resultCode == Activity.RESULT_OK) {
				if (MessagePostComponent.attachmentUri != null) {
					String path = TibbrUtils.getPathFromUri(
							MessagePostComponent.attachmentUri, getActivity());
					String fileName = path.substring(path.lastIndexOf("/") + 1,
							path.length());

					rotateAndSaveImage(path);

					messagePostComponent.setAttachmentName(fileName);
					messagePostComponent.setAttachmentPath(imageFile != null ? imageFile.getAbsolutePath() : path);
					messagePostComponent.showAttachment(false);
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				// Any result other than OK deletes the entry at attachmentUri (if any) and shows the same
				// error toast.
				if (MessagePostComponent.attachmentUri != null)
					getActivity().getContentResolver().delete(
						MessagePostComponent.attachmentUri, null, null);
				Toast.makeText(getActivity(), getString(R.string.picture_not_taken_error_text),
						Toast.LENGTH_SHORT).show();
			} else {
				getActivity().getContentResolver().delete(
						MessagePostComponent.attachmentUri, null, null);
				Toast.makeText(getActivity(), getString(R.string.picture_not_taken_error_text),
						Toast.LENGTH_SHORT).show();
			}

			// Finishes any activity this activity still has open under request code 2.
			getActivity().finishActivity(2);
		}

		if (requestCode == 4) { // Take a video

			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(0, 0);

			// Videos are attached with their real path and are not rotated.
			if (resultCode == Activity.RESULT_OK) {
				if (data.getData() != null) {
					String path = TibbrUtils.getRealPathFromUri(
							data.getData(), getActivity());
					String fileName = path.substring(path.lastIndexOf("/") + 1,
							path.length());

					messagePostComponent.setAttachmentName(fileName);
					messagePostComponent.setAttachmentPath(path);
					messagePostComponent.showAttachment(false);
				} else {
					Toast.makeText(
							getActivity(),
							getString(R.string.video_path_error_error_text),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getActivity(), getString(R.string.video_not_taken_error_text),
						Toast.LENGTH_SHORT).show();
			}

			getActivity().finishActivity(4);
		}

		// A hashtag pick inserts only the username, while a mention also passes the id (default
		// 0), the type and the private-scope flag; both branches then force the soft keyboard
		// open.
		if (resultCode == Activity.RESULT_OK && requestCode == 64) {

			if (data != null) {

				if (data.getBooleanExtra("isHashTag", false)) {
					messagePostComponent.insertHashTag(data.getStringExtra("username"));
					InputMethodManager imm = (InputMethodManager) context
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				} else {
					messagePostComponent.insertMention(data.getIntExtra("id", 0),
							data.getStringExtra("username"),
							data.getStringExtra("type"),
							data.getBooleanExtra("isScopePrivate", false));
					InputMethodManager imm = (InputMethodManager) context
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				}

			}
		}
	}

	/**
	 * Fetches the item at position from the list's adapter, marks it read, clears its flags and
	 * stores it as the only entry in selectedMessages. Query messages open the query detail screen
	 * and all others open the reply screen, both with request code 11, so onActivityResult can
	 * copy back the reply count.
	 */
	public final void openMessage(int position, boolean isOpenReplyContainer) {

		selectedMessage = (Message2) listView.getAdapter().getItem(position);

		if (selectedMessage != null) {

			// Compared case-insensitively, so "Query" and "QUERY" also take the detail branch.
			if (!selectedMessage.messageType.equalsIgnoreCase("query")) {
				selectedMessage.readState = "read";
				selectedMessage.flags = 0;
				selectedMessages.clear();
				selectedMessages.put(selectedMessage.id, selectedMessage);
				// Only the reply branch passes the map on to UISubjectWallScreen.sessionValues.
				UISubjectWallScreen.sessionValues = selectedMessages;
				Intent i = new Intent(context, UIReplyScreen.class);
				Bundle b = new Bundle();
				b.putInt("position", position);
				b.putBoolean("isOpenReplyContainer", isOpenReplyContainer);
				b.putInt("messageId", selectedMessage.id);
				b.putString("screen", "UISubjectWallScreen");
				i.putExtras(b);
				this.startActivityForResult(i, 11);
			} else {
				// Open the query detail screen
				selectedMessage.readState = "read";
				selectedMessage.flags = 0;
				selectedMessages.clear();
				selectedMessages.put(selectedMessage.id, selectedMessage);
				Intent i = new Intent(context,
						UIQueryMessageDetailScreen.class);
				Bundle b = new Bundle();
				b.putInt("position", position);
				b.putInt("messageId", selectedMessage.id);
				b.putBoolean("isOpenReplyContainer", isOpenReplyContainer);
				b.putString("screen", "UISubjectWallScreen");
				i.putExtras(b);

				this.startActivityForResult(i, 11);
				HashMap<String, String> mapForLogQuery = new HashMap<String, String>();
				mapForLogQuery.put("parent_id",
						String.valueOf(AppSettings.getLoggedInUserId()));

				AppSettings session = AppSettings.getInstance();
			}
		}
	}

	/**
	 * Passes each position change to the helper created in onCreateView.
	 */
	@Override
	public final void onPositionChanged(ExtendedListView l, int position, View v) {

		mediaHelper.updateScrollerItem(l, position, v);

	}

	/**
	 * Callback of the NetworkCheckTask started at the end of onActivityCreated; NETOK loads the
	 * first page, and any other state swaps the loading view and list for the custom message
	 * container.
	 */
	@Override
	public final void onNetworkChecked(Object messege) {
		if (messege.equals(NetworkCheckTask.ConnectionState.NETOK)) {
			messageAdapter.loadMessages(false);
		} else {
			// Must turn off the progress bar here
			loadingViewContainer.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
			customMessageContainer.setVisibility(View.VISIBLE);

		}
	}
	
	 @Override
     public final void onActivityCreated(Bundle savedInstanceState)
     {
             super.onActivityCreated(savedInstanceState);
      
             actionDrawer = (SlidingDrawer) getView().findViewById(R.id.messageActionSlidingDrawer);
             listView = (ExtendedListView) getView().findViewById(android.R.id.list);
             // Used by onResume to set the empty-list text after the list is replaced from intent
             // extras.
             messageLoader = new EmptyListHelper(context);
     
             // Setup the SeeMore footer
             seeMoreButton = (Button)View.inflate(context, R.layout.view_see_more, null);
             seeMoreButton.setTag("seeMore");
             loadingView = View.inflate(context, R.layout.view_loading, null);
             loadingView.setTag("progress");
             footerSwitcher = new ViewSwitcher(context);
             footerSwitcher.addView(seeMoreButton);
             footerSwitcher.addView(loadingView);
             seeMoreButton.setOnClickListener(seeMoreClickListener);
             // The footer is not selectable, and it is added before the adapter is set below,
             // which older Android versions require.
             listView.addFooterView(footerSwitcher, null, false);
             loadingViewContainer = (RelativeLayout) getView().findViewById(R.id.loading_view_container);
     
             // These three views are looked up in the host activity's layout, not in this
             // fragment's view, so that layout must provide them.
             loadingContainer = (RelativeLayout) getActivity().findViewById(
                             R.id.loadingContainer);
     
             loadingText = (TextView) getActivity().findViewById(R.id.loadingText);
             loadingContainer.setVisibility(View.GONE);
             // While the adapter has no rows, the list shows the loading view container in its
             // place.
             listView.setEmptyView(loadingViewContainer);
             listView.setOnRefreshListener(
                             new ExtendedListView.OnRefreshListener() {
            	 
                     @Override
                     public void onRefresh()
                     {
                             ConnectivityManager cm = (ConnectivityManager) 
                                             context.getSystemService(Context.CONNECTIVITY_SERVICE);
           
                             // With no active network, this calls listView.onRefreshComplete() and shows a toast
                             // without reloading.
                             if (cm.getActiveNetworkInfo() == null) {
                                     listView.onRefreshComplete();
                                     Toast.makeText(context, 
                                                     context.getString(R.string.no_internet_connection_error_text), Toast.LENGTH_SHORT).show();
                             }
                             else {
                                     // A full reload: the adapter is set again and
                                     // loadMessages(false) is the same call used for the first
                                     // page.
                                     canLoadMore = true;
                                     listView.setAdapter(messageAdapter);
                                     messageAdapter.loadMessages(false);
                             }  
                     }
                             }
                             );
     
             // Register for refresh
             IntentFilter intentFilter = new IntentFilter();
             // refreshReceiver and deleteReceiver are registered through context and
             // logoutReceiver through getActivity(); all three are unregistered in onDestroyView().
             intentFilter.addAction("refreshmywall");
             // Each receiver is registered with APP_BROADCAST_PERMISSION, so only senders holding
             // that permission reach it.
             context.registerReceiver(refreshReceiver, intentFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
             
             IntentFilter intentFilterDeleteReceiver = new IntentFilter();
             intentFilterDeleteReceiver.addAction("refreshmywallaftermessagedelete");
             context.registerReceiver(deleteReceiver, intentFilterDeleteReceiver, AppConstants.APP_BROADCAST_PERMISSION, null);
     
             IntentFilter intentFilterLogoutReceiver = new IntentFilter();
             intentFilterLogoutReceiver.addAction("com.tibco.tibbr.android.LOGOUTACTION");
             getActivity().registerReceiver(logoutReceiver, intentFilterLogoutReceiver, AppConstants.APP_BROADCAST_PERMISSION, null);
     
              listView.setOnItemClickListener(itemClickListener);
     
              listView.setOnPositionChangedListener(this);
     
              messages = new ArrayList<Message2>();
     
              // This fragment serves as the adapter's list delegate and also as its request
              // delegate.
              messageAdapter = new MessageDataSource(getActivity(), messages, this.subjectId, this, null);
              messageAdapter.requestDelegate = this;
             listView.setAdapter(messageAdapter);
     
             customMessageContainer = (RelativeLayout) getActivity().findViewById(R.id.customMessageContainer);
     
             customMessageContainer.setVisibility(View.GONE);
             customMessageContainer.bringToFront();
             // The last onScroll parameter is the total item count that AbsListView reports,
             // footer included.
             listView.setOnScrollListener(new AbsListView.OnScrollListener() {
     
                     @Override
                     public void onScrollStateChanged(AbsListView view,
                                     int scrollState) {
     
                     }
     
                     @Override
                     public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalVisibleItemCount) {
                             // Paging runs only when the list has more than 15 items; with fewer,
                             // the footer button stays visible as an end-of-list label.
                             if (totalVisibleItemCount > 15
                                             && messageAdapter != null) {
                                     // Example: with 22 items and lastSortId 50, last visible
                                     // position 21 gives 21 + 1 == 22 and 23 != 50, so with no
                                     // load showing, the next page loads. With lastSortId 20, 22 -
                                     // 2 == 20, so no load starts and a showing loading view flips
                                     // back to the button.
                                     if (messageAdapter.lastSortId != totalVisibleItemCount - 2) {
                                             if (listView.getLastVisiblePosition() + 1 == totalVisibleItemCount
                                                             && (listView.getLastVisiblePosition() + 2) != messageAdapter.lastSortId
                                                             && footerSwitcher.getCurrentView() != loadingView) {
                                                     canLoadMore = false;
                                                     messageAdapter.loadMessages(true);
                                             }
                                     }
                                     else if (footerSwitcher.getCurrentView() == loadingView) {
                                             footerSwitcher.showPrevious();
                                     }
                             }
                             else if (messageAdapter.lastSortId <= 0) {
                                     seeMoreButton.setVisibility(View.VISIBLE);
                                     seeMoreButton
                                                     .setText(getString(R.string.no_announcements_text));
                             }
                             else {
                                     seeMoreButton.setVisibility(View.VISIBLE);
                                     seeMoreButton
                                                     .setText(getString(R.string.no_more_annaouncements_text));
     
                             }
                     }
     
             });
             // Started last because onNetworkChecked uses the adapter, list and containers set up
             // above.
             requestTask = new NetworkCheckTask(this, context);
             requestTask.execute();
             getActivity().findViewById(R.id.menuImage);
     
     }
	
	@Override
	public ListView getListView() {
		return listView;
	}

	/**
	 * presenceReceiver is registered here and unregistered in onStop; loadingHideReceiver is
	 * registered here and unregistered in onPause.
	 */
	@Override
	public final void onResume() {
		super.onResume();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.raweng.chat.ROSTERS_ITEM_PRESENCE_ADDED");
		getActivity().registerReceiver(presenceReceiver, intentFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

		if (showAutoCheckDialog == true) {
			showAutoCheckDialog = false;
			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			builder.setMessage(context
					.getString(R.string.auto_checking_message_text));
			builder.show();
		}
		IntentFilter loadingHideFilter = new IntentFilter();
		loadingHideFilter.addAction("com.tibco.tibbr.android.controllers.UIHomeScreen.Broadcast");
		context.registerReceiver(loadingHideReceiver,
				loadingHideFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
		// The message list extra is removed from the activity's intent once used, so the list is
		// replaced only once.
		if (getActivity().getIntent().getExtras() != null) {
			ArrayList<String> newMessages = getActivity().getIntent().getExtras()
					.getStringArrayList("newMessageArrayList");
			// Replaces the adapter contents with the passed strings, sets lastSortId to the total
			// entry count and lastMessageId to "newSortId", then scrolls to the top.
			if (newMessages != null && newMessages.size() > 0) {

				messageAdapter.clearItems();
				messageAdapter.addItems(newMessages);
				totalEntries = getActivity().getIntent().getExtras().getInt("newTotalEntries");

				messageAdapter.lastSortId = totalEntries;
				messageAdapter.lastMessageId  = getActivity().getIntent().getExtras()
						.getInt("newSortId");

				messageLoader.setEmptyText(totalEntries, messageAdapter.getCount(), "TIBBR_MESSAGES", this);
				listView.setSelection(0);
				getActivity().getIntent().removeExtra("newMessageArrayList");

			}
		}
		// Redraws only when the adapter's self list already holds items.
		if ((messageAdapter != null)
				&& (!messageAdapter.self.isEmpty()))
			messageAdapter.notifyDataSetChanged();
	}

	/**
	 * Any prediction scoring above 1.0 and named "swipe", ignoring case, finishes the host
	 * activity.
	 */
	@Override
	public void onGesturePerformed(GestureOverlayView gestureOverlayView,
			Gesture gesture) {
		ArrayList<Prediction> predictions = gestureLibrary
				.recognize(gesture);
		for (Prediction p : predictions)
			if (p.score > 1.) {

				if (p.name.toString().equalsIgnoreCase("swipe")) {
					getActivity().finish();
				}
			}

	}

	@Override
	public void onRequestFailed(Object result, IURLRequest theRequest) {

	}

	/**
	 * Posts what 0 for the "loadHeaderInfo" tag and 1 for any other tag to messageHandler, and
	 * nothing for a null request.
	 */
	@Override
	public void onRequestFinished(IURLRequest theRequest) {
		Message message = new Message();
		if (theRequest != null) {

			if (theRequest.getRequestTag() == "loadHeaderInfo") {
				message.what = 0;
				messageHandler.sendMessage(message);
			} else {
				
				message.what = 1;
				messageHandler.sendMessage(message);
			}
		}
	}

	/**
	 * Unregistering throws when the receiver is not registered, so the call is wrapped and the
	 * exception printed.
	 */
	@Override
	public final void onPause() {
		super.onPause();

		AppSettings.isNotificationActiveInactive();

		try {
			context.unregisterReceiver(loadingHideReceiver);

		} catch (Exception e) {
			e.printStackTrace();
		}

		if (loadingContainer.getVisibility() == View.VISIBLE)
			loadingContainer.setVisibility(View.GONE);
		System.runFinalization();
		System.gc();

	}

	@Override
	public final void onStop() {
		super.onStop();
		try {

			if (loadingContainer.getVisibility() == View.VISIBLE)
				loadingContainer.setVisibility(View.GONE);
			getActivity().unregisterReceiver(presenceReceiver);

		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * The three calls share one try block, so an exception from one skips the calls after it;
	 * context is the same activity object that registered logoutReceiver.
	 */
	@Override
	public final void onDestroyView() {
		super.onDestroyView();
		try {
			context.unregisterReceiver(deleteReceiver);
			context.unregisterReceiver(refreshReceiver);
			context.unregisterReceiver(logoutReceiver);
		} catch (Exception e) {
			e.printStackTrace();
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

	/**
	 * Reports canLoadMore, which is true only between the start of a full reload and
	 * clearRefreshing() or the next page load.
	 */
	@Override
	public final boolean isRefreshing() {
		return canLoadMore;
	}

	@Override
	public final void clearRefreshing() {
		canLoadMore = false;
	}

	@Override
	public final RelativeLayout getCustomMessageContainer() {
		return customMessageContainer;
	}

	/**
	 * what 2 hides the activity's loading container if it is showing; what equal to
	 * refreshMessageCode resets the adapter and reloads from the first page.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {

			if (message.what == 2) {
				if (loadingContainer != null
						&& loadingContainer.getVisibility() == View.VISIBLE)
					loadingContainer.setVisibility(View.GONE);
			}

			if (message.what == refreshMessageCode) {
				canLoadMore = true;

				listView.setAdapter(messageAdapter);
				messageAdapter.loadMessages(false);
			}
		}
	};
	
	/**
	 * Hides the activity's loading container when the home screen broadcast arrives.
	 */
	private BroadcastReceiver loadingHideReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (loadingContainer != null)
				loadingContainer.setVisibility(View.GONE);
		}
	};
	
	/**
	 * A tap opens the message without expanding the reply container.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			openMessage(position, false);
		}
	};

	/**
	 * Loads the next page; canLoadMore is cleared first, as in the scroll listener.
	 */
	private android.view.View.OnClickListener seeMoreClickListener = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {

			canLoadMore = false;
			messageAdapter.loadMessages(true);

		}
	};
	
	/**
	 * Posts the refresh code to messageHandler instead of reloading in onReceive, so the reload
	 * runs as a queued handler message.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Message message = new Message();
			message.what = refreshMessageCode;
			messageHandler.sendMessage(message);

		}
	};
	
	/**
	 * A logout broadcast finishes the host activity.
	 */
	private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			getActivity().finish();
		}
	};
	
	/**
	 * Stores the "online" extra, 0 when absent, through AppSettings; any exception is printed and
	 * ignored.
	 */
	private BroadcastReceiver presenceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			try {
				AppSettings.setOnlineCount(intent.getIntExtra("online", 0));
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	};

	/**
	 * Removes the message last opened through openMessage, which is the one the delete broadcast
	 * refers to.
	 */
	private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			messageAdapter.remove(selectedMessage);
			listView.invalidate();
		}
	};

	
}
