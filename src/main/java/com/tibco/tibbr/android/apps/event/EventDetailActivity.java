/*
 * Shows one event message with its replies in a list and lets the user reply to it, with
 * attachments from pickers, the camera, speech input or app broadcasts. onCreate finds the message
 * in UIEventListFragment.selectedMessageMap by the launcher's messageId, puts the detail view and
 * a show-all header above the adapter rows, and wires MessagePostComponent to the reply bar.
 * Broadcast receivers and the adapter's request callback only post message codes to uiHandler,
 * which redraws the list on its own thread. The server API version, cut to three characters in
 * osVersion, picks both the header layout and its texts at the 4.2 boundary. Receivers registered
 * in onCreate are unregistered in onDestroy.
 */
package com.tibco.tibbr.android.apps.event;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters.MessageDataSource;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.controllers.MessagePostComponent;
import com.tibco.tibbr.android.controllers.UIMyWallMessagesScreen;
import com.tibco.tibbr.android.controllers.UIScreenSingleReply;
import com.tibco.tibbr.android.controllers.UISubjectWallScreen;
import com.tibco.tibbr.android.controllers.helpers.EmptyListHelper;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.Subject2;
import com.tibco.tibbr.android.permissions.PermissionHelper;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import com.tibco.tibbr.android.utilities.AppConstants;

/**
 * Serves as the list screen, as the listener for gestures on the overlay that wraps the whole
 * layout, and as the request delegate of the reply adapter, whose finished requests come back
 * through onRequestFinished.
 */
public class EventDetailActivity extends ListActivity implements
				GestureOverlayView.OnGesturePerformedListener, IRequestDelegate {
	public TextView loadingText;
	private View eventDetailView;
	public View showAllCommentContainer;
	public TextView repliesCountText;
	Bitmap rotatedBitmap;
	private Button newMessageButton;
	public View replyPostBar;
	public ImageView menuBackButton;
	private Button showAllCommentButton;
	private View likeUnlikeView;
	public ProgressBar progressBarSearch;
	private ImageView arrowDown;
	private GestureLibrary gestureLibrary;
	public GestureOverlayView gestureOverlay;
	View replyDetailView;
	EventMessageBundleHelper bundleHelper;
	private Context context = null;
	public ListView replyListView;
	private int position;
	private RelativeLayout linkContainer;
	RelativeLayout replyContainer;
	/**
	 * Stays -1 until onCreate copies message.repliesCount into it; onBackPressed may return it to
	 * the caller and write it back into the message.
	 */
	public int replyCount = -1;
	String screenName;
	/**
	 * Stays -1 when the intent carries no extras, and the map lookup in onCreate then uses -1 as
	 * its key.
	 */
	int messageId = -1;
	/**
	 * First three characters of the server API version as a number, for example "4.2.1" gives 4.2;
	 * every branch compares it against 4.2.
	 */
	private Float osVersion;
	/**
	 * Set to true at the start of every onActivityResult call, whatever the request or result
	 * code.
	 */
	public boolean resultReceived = false;
	com.androidquery.AQuery mediaHelper;
	public Message2 message;
	ArrayList<Message2> replies;
	public EmptyListHelper helper;
	private TibbrUtils fileUtils;
	public RelativeLayout loadingContainer;
	SlidingDrawer replyDrawer;
	SlidingDrawer rsvpDrawer;
	RelativeLayout postBar;
	private RelativeLayout addCommentBar;
	private ImageView cancelButton;
	private MessagePostComponent messagePostComponent;
	MessageDataSource replyAdapter;
	EditText replyEditText;
	/**
	 * When true, openReplyContainer also scrolls the list toward its last rows; onCreate sets it
	 * for a reply to a reply.
	 */
	public boolean isReplyPending = false;

	/**
	 * Message codes handled by {@link #uiHandler}.
	 */
	public final int refreshReplyMessage = 34;
	/**
	 * Both codes differ from 1, the code onRequestFinished sends, so the three cases in uiHandler
	 * never overlap.
	 */
	public final int openReplyMessage = 35;

	/**
	 * Compared with the file length in whole megabytes after integer division, so 10.9 MB gives 10
	 * and passes, while 11 MB gives 11 and is rejected.
	 */
	int maxFileSizeMb = 10;
	private LinearLayout showActionContainer;
	public SlidingDrawer messageActionDrawer;
	/**
	 * A Handler built without a Looper binds to the thread that builds the activity, so the
	 * receivers and request callbacks below reach the views only through it.
	 */
	private Handler uiHandler = new Handler() {

		@Override
		public final void handleMessage(Message msg) {

			super.handleMessage(msg);
			// Code 1 arrives after a reply load finishes; below API 4.2 the show-all header is
			// also removed, which leaves only the detail header and lets onBackPressed report
			// replyCount.
			if (msg.what == 1) {

				if (osVersion >= Float.valueOf("4.2")) {

					progressBarSearch.setVisibility(View.GONE);
					arrowDown.setVisibility(View.GONE);
				} else {
					progressBarSearch.setVisibility(View.GONE);
					arrowDown.setVisibility(View.GONE);
					replyListView.removeHeaderView(showAllCommentContainer);

					replyAdapter.notifyDataSetChanged();
				}

			} else if (msg.what == refreshReplyMessage) {

				// Redraws the detail header and the rows without loading anything new.
				eventDetailView.invalidate();
				replyAdapter.notifyDataSetChanged();
				replyListView.invalidate();

			} else if (msg.what == openReplyMessage) {
				// Does the same loading as showAllComments, but shows no progress bar.
				replyAdapter.reachedEnd = true;
				replyAdapter.loadMessages(true);
				eventDetailView.invalidate();
				replyAdapter.notifyDataSetChanged();
				replyListView.invalidate();
			}
		}
	};

	/**
	 * Receives reply count notifications and updates the text of the
	 * show-all header.
	 */
	BroadcastReceiver replyCountReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {

			// On 4.2 servers the header shows the loaded row count against the total, for example
			// 5 loaded of 12 gives "5 of 12" with the localized word for "of".
			if (osVersion >= Float.valueOf("4.2")) {
				showAllCommentButton.setText((CharSequence) EventDetailActivity.this.context
						.getResources().getString(
								R.string.view_previous_text));
				repliesCountText.setText(replyAdapter.getCount() + " "
						+ context.getResources().getString(R.string.of_text)
						+ " " + message.repliesCount);

			} else {
				showAllCommentButton.setText((CharSequence) EventDetailActivity.this.context.getResources().getString(R.string.show_all_text));
			}

		}
	};

	/**
	 * Only posts refreshReplyMessage, so the redraw runs on the handler's thread rather than in
	 * the receiver.
	 */
	private BroadcastReceiver myWallReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {

			Message message = new Message();

			message.what = EventDetailActivity.this.refreshReplyMessage;
			uiHandler.sendMessage(message);

		}

	};

	/**
	 * Only posts openReplyMessage, which reloads all replies on the handler's thread.
	 */
	private BroadcastReceiver refreshReplyReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {

			Message message = new Message();

			message.what = EventDetailActivity.this.openReplyMessage;
			uiHandler.sendMessage(message);

		}

	};

	/**
	 * Closes this screen when the app broadcasts its logout action.
	 */
	private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {

			finish();

		}
	};

	/**
	 * Attaches every path in the "list" extra in turn; the file name keeps its leading slash, so
	 * "/a/b/v.mp4" gives "/v.mp4". Nothing happens while messagePostComponent is null, which it is
	 * when onCreate found no message.
	 */
	private BroadcastReceiver videoSelectedReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			ArrayList<String> videoSelected = intent
					.getStringArrayListExtra("list");
			for (int i = 0; i < videoSelected.size(); i++) {
				if (messagePostComponent != null) {
					messagePostComponent.setFileName(videoSelected.get(i)
							.substring(videoSelected.get(i).lastIndexOf("/")));
					messagePostComponent.setMessageNote(videoSelected.get(i));
					messagePostComponent.offlineMode = false;
					messagePostComponent.attachFile(false);
				}

			}

		}
	};
	/**
	 * Same flow as the video receiver, except each image path is swapped for the result of
	 * rotateImageIfNeeded before its name and note are taken.
	 */
	private BroadcastReceiver imageSelectedReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			ArrayList<String> imagePath = intent
					.getStringArrayListExtra("list");
			for (int i = 0; i < imagePath.size(); i++) {
				if (messagePostComponent != null) {
					// A rotated copy of the image is written before it is attached, so the
					// attachment is the rotated copy.
					imagePath.set(i, rotateImageIfNeeded(imagePath.get(i)));
					messagePostComponent.setFileName(imagePath.get(i)
							.substring(imagePath.get(i).lastIndexOf("/")));
					messagePostComponent.setMessageNote(imagePath.get(i));
					messagePostComponent.offlineMode = false;
					messagePostComponent.attachFile(false);
				}

			}

		}
	};

	/**
	 * Keeps a reference to this activity as context and creates the file
	 * utilities.
	 */
	public EventDetailActivity() {
		// context must be set before TibbrUtils is built, since the utilities get it as their
		// context.
		context = this;
		self = this;
		fileUtils = new TibbrUtils(context);
	}

	/**
	 * Registers a receiver for broadcasts sent from within this application.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver,
			IntentFilter filter) {
		// On API 33 and later the receiver is registered as not exported, so other apps cannot
		// deliver to it; earlier versions instead require senders to hold
		// APP_BROADCAST_PERMISSION.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter, AppConstants.APP_BROADCAST_PERMISSION, null);
		}
	}

	/** Recursively delete everything in {@code dir}. */
	private static boolean deleteRecursively(File dir) {

		// The result is only that of deleting dir itself: false when dir does not exist or still
		// holds a file that failed to delete, and true, without deleting anything, when listFiles
		// returns null.
		if (dir.exists()) {
			File[] files = dir.listFiles();
			if (files == null) {
				return true;
			}
			for (int i = 0; i < files.length; ++i) {
				File file = files[i];
				if (file.isDirectory()) {
					deleteRecursively(file);
				} else {
					file.delete();
				}
			}
		}
		return dir.delete();
	}

	/**
	 * Function that shows the keyboard to the user when reply button is
	 * clicked.
	 * 
	 * @param editText
	 */
	private void showKeyboard(EditText editText) {
		// SHOW_IMPLICIT asks for the keyboard as a soft request, which the system may ignore.
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);

	}

	public final RelativeLayout getLoadingContainer() {
		return this.loadingContainer;
	}

	/**
	 * Function that hides the keyboard from the user.
	 * 
	 * @param editText
	 */
	public final void hideKeyboard(EditText editText) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	/**
	 * This code is used to get the information of Reply from the
	 * SingleReplyScreen when Reply button is clicked on it. We set the value as
	 * Global Reference.
	 * 
	 * @param lReplyDataHelper
	 */
	public final void setReplyInfo(Message2 lReplyDataHelper) {
		// Stores the reply's id and author login, which openReplyContainer(true) later hands to
		// the post component as the reply target.
		this.eventGroupId = lReplyDataHelper.id;
		this.replyTargetName = lReplyDataHelper.user.login;
	}

	/**
	 * Only EXIF rotations of 90, 180 and 270 cause a rotated copy in the cache, whose path is
	 * returned; the original file is never changed. A missing tag makes getAttribute return null,
	 * Integer.parseInt then throws, and the catch below swallows it, so the given path is returned.
	 */
	public final String rotateImageIfNeeded(String filePath) {
		try {
			int exiforientation = 0;
			int orientation = 1;
			exifInterface = new ExifInterface(filePath);
			// The tag is read and parsed again for each comparison; any other orientation value
			// skips to the end and returns the original path.
			if ((Integer.parseInt(exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION))) == ExifInterface.ORIENTATION_ROTATE_180
					|| (Integer.parseInt(exifInterface
							.getAttribute(ExifInterface.TAG_ORIENTATION))) == ExifInterface.ORIENTATION_ROTATE_270
					|| (Integer.parseInt(exifInterface
							.getAttribute(ExifInterface.TAG_ORIENTATION))) == ExifInterface.ORIENTATION_ROTATE_90) {
				exiforientation = Integer.parseInt(exifInterface
						.getAttribute(ExifInterface.TAG_ORIENTATION));
				// Turns the EXIF constant into degrees for Matrix.postRotate; the default case
				// cannot occur because the test above admits only these three values.
				switch (exiforientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					orientation = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					orientation = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					orientation = 270;
					break;
				default:
					break;
				}

				BitmapFactory.Options options = new BitmapFactory.Options();
				// Decoding at 1/8 per side shrinks a 4000x3000 photo to 500x375, and that smaller
				// image is written to the copy.
				options.inSampleSize = 8;
				options.inScaled = true;
				// decodeFile returns null for a file it cannot decode, and the original path is
				// then returned unchanged.
				originalBitmap = BitmapFactory.decodeFile(filePath, options);
				if (originalBitmap == null) {
					return filePath;
				}
				// The matrix rotates the whole bitmap, and the true flag filters the pixels while
				// rotating.
				Matrix matrix = new Matrix();
				matrix.postRotate(orientation);
				rotatedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0,
						originalBitmap.getWidth(), originalBitmap.getHeight(),
						matrix, true);
				// The copy is named after the source file, so two images with the same name share
				// one cache file and the later one overwrites the earlier.
				imageFile = new File(getCacheDir(), new File(filePath).getName());
				// The copy holds PNG data whatever its extension was.
				outputStream = new FileOutputStream(imageFile);
				// The finally block closes the stream even when flush throws, and that IOException
				// then reaches the outer catch, so the original path is returned.
				try {
					rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 100,
							outputStream);

					outputStream.flush();
				} finally {
					outputStream.close();
				}
				// Also adds the rotated copy to the device gallery.
				MediaStore.Images.Media.insertImage(getContentResolver(),
						imageFile.getAbsolutePath(), imageFile.getName(),
						imageFile.getName());
				// Callers attach this cache path instead of the original from here on.
				return imageFile.getAbsolutePath();
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			// the image carries no orientation tag
			e.printStackTrace();
		}
		return filePath;
	}

	/**
	 * These request codes route onActivityResult to its branches; each branch tests its code
	 * separately, so more than one branch could run for one result only if two codes were equal.
	 */
	private static final int REQUEST_CODE_FILE_ATTACH = 3;
	private static final int REQUEST_CODE_MEDIA_ATTACH = 1;
	private static final int REQUEST_CODE_PHOTO_FROM_CAMERA = 2;
	private static final int REQUEST_CODE_VIDEO_FROM_CAMERA = 4;
	private static final int REQUEST_CODE_REC_CODE_SPEECH_RECOGNITION = 5;
	private static final int USER_HASH_TAG_OPEN = 64;
	/**
	 * Working fields written by rotateImageIfNeeded on each call; they hold the last image
	 * handled.
	 */
	Bitmap originalBitmap;
	ExifInterface exifInterface;
	File imageFile;
	FileOutputStream outputStream;

	/**
	 * Shows the reply post bar and the keyboard; when replying to a reply,
	 * the reply target is set as well.
	 */
	public final void openReplyContainer(boolean isReplyToReply) {
		// Swaps the add-comment bar for the full post bar and the back arrow for the cancel
		// button; the cancel listener in onCreate reverses exactly these changes.
		postBar.setVisibility(View.VISIBLE);
		addCommentBar.setVisibility(View.GONE);
		newMessageButton.setVisibility(View.VISIBLE);
		cancelButton.setVisibility(View.VISIBLE);
		menuBackButton.setVisibility(View.GONE);
		showActionContainer.setVisibility(View.VISIBLE);
		replyEditText.requestFocus();

		// The scroll is posted so it runs after the pending layout; any exception from
		// setSelection is ignored.
		if (isReplyPending) {

			replyListView.post(new Runnable() {
				@Override
				public void run() {
					try {
						replyListView.setSelection(replyAdapter.getCount() + 3);
					} catch (Exception e) {

					}
				};
			});
			showKeyboard(replyEditText);

		} else {
			showKeyboard(replyEditText);
		}
		// The reply target is cleared on every open, so a plain reply does not inherit an earlier
		// reply-to-reply target.
		messagePostComponent.isReply = false;
		messagePostComponent.setReplyTo(null);

		if (isReplyToReply) {
			messagePostComponent.replyToId = eventGroupId;
			messagePostComponent.isReply = true;
			messagePostComponent.setReplyTo(replyTargetName);

		}
		// Each subject of the event is added as a recipient by its name, so the reply goes to the
		// same subjects as the message.
		for (int i = 0; i < message.subjects.size(); i++) {
			Subject2 subject = message.subjects.get(i);
			MessagePostComponent component = messagePostComponent;
			subject.getDisplayOrName();
			component.addRecipient(subject.name);
		}

	}

	/**
	 * Shows the progress indicator and loads all replies.
	 */
	public final void showAllComments() {
		// Sets reachedEnd before loadMessages(true); the progress bar shown here is hidden again
		// by code 1 in uiHandler once the request finishes.
		progressBarSearch.setVisibility(View.VISIBLE);
		arrowDown.setVisibility(View.GONE);
		replyAdapter.reachedEnd = true;
		replyAdapter.loadMessages(true);
		replyAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		resultReceived = true;
		// File picked from the file browser
		if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_FILE_ATTACH) {

			// Both extras must be present, or the picked file is ignored. The image test is a
			// case-sensitive substring match, so "a.jpg.txt" is rotated and "A.JPG" is not.
			if (data.hasExtra("fileName")) {
				if (data.hasExtra("filePath")) {
					String fileName = data.getStringExtra("fileName");
					String filePath = data.getStringExtra("filePath");
					if (fileName.contains("jpg") || fileName.contains("png")
							|| fileName.contains("jpeg")
							|| fileName.contains("gif")) {
						filePath = rotateImageIfNeeded(filePath);
					}
					File file = new File(filePath);
					// Whole megabytes by integer division; unlike the other sources, picked files
					// are attached with offlineMode set to true.
					long length = file.length() / (1024 * 1024);

					int fileLength = Integer.parseInt(String.valueOf(length));
					if (fileLength > maxFileSizeMb) {
						Toast.makeText(
								context,
								R.string.exception_raised_attaching_file_error_text,
								Toast.LENGTH_SHORT).show();
					} else {
						messagePostComponent.setFileName(fileName);
						messagePostComponent.setMessageNote(filePath);
						messagePostComponent.offlineMode = true;
						messagePostComponent.attachFile(false);
					}

				}
			}
		}

		// Select pic from library

		if (resultCode == RESULT_OK
				&& requestCode == REQUEST_CODE_MEDIA_ATTACH) {

			// Reads the file path from the DATA column of the picked item; managedQuery leaves the
			// cursor to the activity to manage.
			Uri selectedImage = data.getData();
			if (selectedImage != null) {

				String[] filePathColumn = { MediaStore.Images.Media.DATA };

				Cursor cursor = managedQuery(selectedImage, filePathColumn, null, null, null);

				if (cursor != null) {
					int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
					cursor.moveToNext();

					if (!cursor.isNull(columnIndex)) {

						String imagePath = cursor.getString(columnIndex);
						// The name is taken before rotation, so "/DCIM/img.jpg" keeps the name
						// "/img.jpg" while the note points at the rotated cache copy.
						String fileName = imagePath.substring(
								imagePath.lastIndexOf("/"),
								imagePath.length());
						imagePath = rotateImageIfNeeded(imagePath);
						File file = new File(imagePath);
						long length = file.length() / (1024 * 1024);

						int fileLength = Integer.parseInt(String
								.valueOf(length));
						if (fileLength > maxFileSizeMb) {
							Toast.makeText(
									context,
									R.string.exception_raised_attaching_file_error_text,
									Toast.LENGTH_SHORT).show();
						} else {

							messagePostComponent.setFileName(fileName);
							messagePostComponent.setMessageNote(imagePath);
							messagePostComponent.offlineMode = false;
							messagePostComponent.attachFile(false);
						}

					}
				} else {
					Toast.makeText(
							context,
							context.getString(R.string.an_error_occurred_while_reading_a_file_error_text),
							Toast.LENGTH_SHORT).show();

				}

			}
		}
		// Capture Photo.
		if (requestCode == REQUEST_CODE_PHOTO_FROM_CAMERA) {

			if (resultCode == RESULT_OK) {
				try {
					if (MessagePostComponent.attachmentUri != null) {

						String path = TibbrUtils.getPathFromUri(
								MessagePostComponent.attachmentUri, this);
						String fileName = path.substring(
								path.lastIndexOf("/"), path.length());
						path = rotateImageIfNeeded(path);
						File file = new File(path);
						long length = file.length() / (1024 * 1024);

						int fileLength = Integer.parseInt(String
								.valueOf(length));
						if (fileLength > maxFileSizeMb) {
							Toast.makeText(
									context,
									R.string.exception_raised_attaching_file_error_text,
									Toast.LENGTH_SHORT).show();
						} else {

							messagePostComponent.setFileName(fileName);
							messagePostComponent.setMessageNote(path);
							messagePostComponent.offlineMode = false;
							messagePostComponent.attachFile(false);
						}

					}
				} catch (Exception e) {
					// Any failure while resolving, rotating or attaching the photo is printed, and
					// nothing is attached.
					e.printStackTrace();
				}
			} else if (resultCode == RESULT_CANCELED) {

				if (MessagePostComponent.attachmentUri != null) {
					getContentResolver().delete(
							MessagePostComponent.attachmentUri, null, null);
				}
				Toast.makeText(
						this,
						getString(R.string.picture_not_taken_error_text),
						Toast.LENGTH_SHORT).show();
			} else {
				getContentResolver().delete(
						MessagePostComponent.attachmentUri, null, null);
				Toast.makeText(
						this,
						getString(R.string.picture_not_taken_error_text),
						Toast.LENGTH_SHORT).show();
			}

			// Runs after every photo branch and finishes any activity started with this request
			// code.
			finishActivity(REQUEST_CODE_PHOTO_FROM_CAMERA);

		}
		// A recorded video is resolved through the URI it returns and checked against the same
		// size limit, but it is never rotated.
		if (requestCode == REQUEST_CODE_VIDEO_FROM_CAMERA) {

			if (resultCode == RESULT_OK) {
				Uri u = data.getData();
				String filePath = TibbrUtils.getRealPathFromUri(u, this);
				String fileName = filePath.substring(
						filePath.lastIndexOf("/"), filePath.length());
				File file = new File(filePath);
				long length = file.length() / (1024 * 1024);

				int fileLength = Integer.parseInt(String.valueOf(length));
				if (fileLength > maxFileSizeMb) {
					Toast.makeText(context,
							R.string.exception_raised_attaching_file_error_text,
							Toast.LENGTH_SHORT).show();
				} else {
					messagePostComponent.setFileName(fileName);
					messagePostComponent.setMessageNote(filePath);
					// Camera videos are attached with offlineMode false.
					messagePostComponent.offlineMode = false;
					messagePostComponent.attachFile(false);
				}

			} else {
				Toast.makeText(this,
						getString(R.string.picture_not_taken_error_text),
						Toast.LENGTH_SHORT).show();
			}

			finishActivity(REQUEST_CODE_VIDEO_FROM_CAMERA);

		}

		// If user Hashtag or mention click
		if (resultCode == RESULT_OK && requestCode == USER_HASH_TAG_OPEN) {

			if (data != null) {

				if (data.getBooleanExtra("isHashTag", false)) {
					messagePostComponent.insertHashTag(data
							.getStringExtra("username"));
					InputMethodManager imm = (InputMethodManager) context
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				} else {
					messagePostComponent
							.insertMention(
									data.getIntExtra("id", 0),
									data.getStringExtra("username"),
									data.getStringExtra("type"),
									data.getBooleanExtra("isScopePrivate", false));
					InputMethodManager imm = (InputMethodManager) context
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				}
			}
		}

		// Only the first, most likely recognition result replaces the whole editor text.
		if (resultCode == RESULT_OK
				&& requestCode == REQUEST_CODE_REC_CODE_SPEECH_RECOGNITION) {
			if (data != null) {
				ArrayList<String> matches = data
						.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				messagePostComponent.messageEditor.setText(matches.get(0));
			}
		}

	}

	@Override
	public void onBackPressed() {
		// While the loading overlay is visible, back leaves it visible and the screen stays open.
		if (loadingContainer.getVisibility() == View.VISIBLE) {
			loadingContainer.setVisibility(View.VISIBLE);
		} else {

			Intent resultIntent = new Intent();
			// onCreate adds two header views, so replyCount is returned only after the show-all
			// header has been removed below API 4.2; otherwise the result has no reply count.
			if (replyListView.getHeaderViewsCount() <= 1) {
				resultIntent.putExtra("replyCount", replyCount);
				message.repliesCount = replyCount;
			}
			setResult(RESULT_OK, resultIntent);

			// Clears the static selection state of the screen that launched this one;
			// "UIUserWallScreenNew" needs nothing cleared.
			if (screenName.contentEquals("UIUserWallScreenNew")) {

			} else if (screenName.contentEquals("UIEventMessageScreen")) {
				UISubjectWallScreen.sessionValues.clear();
			} else if (screenName.contentEquals("UIMYWALLMESSAGES")) {
				UIMyWallMessagesScreen.selectedMessagesById.clear();
			}
			super.onBackPressed();
			finish();

		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The copy item is consumed with true, so the event goes no further; other items go to the
		// superclass.
		switch (item.getItemId()) {
		case R.id.menu_copy:

			return true;

		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle icicle) {

		super.onCreate(icicle);
		// The layout is wrapped in a gesture overlay with transparent strokes, so swipes are
		// caught without being drawn. If the gesture library fails to load, finish is called but
		// the rest of onCreate still runs.
		gestureOverlay = new GestureOverlayView(this);
		replyDetailView = getLayoutInflater().inflate(
				R.layout.event_screen_reply_detail, null);

		gestureOverlay.addView(replyDetailView);
		gestureOverlay.setGestureColor(Color.TRANSPARENT);
		gestureOverlay.setUncertainGestureColor(Color.TRANSPARENT);
		gestureOverlay.addOnGesturePerformedListener(this);
		gestureLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);
		if (!gestureLibrary.load()) {
			finish();
		}

		setContentView(gestureOverlay);

		/*
		 * Server API version, reduced to its first three characters.
		 */
		String versionNumber = AppSettings.getApiVersion();

		// Only the first three characters are kept, for example "4.2.1" gives "4.2" and "10.0"
		// gives "10.", which Float.valueOf reads as 10.0.
		if (versionNumber.length() > 3) {
			versionNumber = versionNumber.substring(0, 3);
		}

		this.osVersion = Float.valueOf(versionNumber);

		this.mediaHelper = new com.androidquery.AQuery(this);

		replyListView = getListView();

		this.loadingContainer = (RelativeLayout) findViewById(R.id.loadingContainer);
		this.loadingText = (TextView) findViewById(R.id.loadingText);
		this.loadingContainer.setVisibility(View.GONE);

		newMessageButton = (Button) findViewById(R.id.newMessagePostButton);

		cancelButton = (ImageView) findViewById(R.id.cancelButton);

		messageActionDrawer = (SlidingDrawer) findViewById(R.id.messageActionSlidingDrawer);

		helper = new EmptyListHelper(context);
		// Values passed by the launching screen
		try {
			// Any failure while reading extras is printed, and the defaults stay in place.
			if (getIntent().getExtras() != null) {
				this.position = getIntent().getExtras().getInt("position");
				this.screenName = getIntent().getStringExtra("screen");
				this.messageId = getIntent().getExtras().getInt("messageId");
				this.isReplyToReply = getIntent().getExtras().getBoolean(
						"isReplyToReplyFromSingleReplyScreen");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The message is taken from a static map shared with the event list; when it is missing,
		// the else branch at the end finishes the activity.
		this.message = (Message2) UIEventListFragment.selectedMessageMap.get(messageId);

		menuBackButton = (ImageView) findViewById(R.id.menuBackActionBar);
		menuBackButton.setVisibility(View.VISIBLE);
		menuBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// When this screen is the only one in its task, the main activity is started
				// first, so leaving does not close the app.
				if (isTaskRoot()) {

					TibbrUtils.startMainActivity(EventDetailActivity.this);

				}
				finish();
			}
		});
		TextView titleTextView = (TextView) findViewById(R.id.screen_title_textView_reply);
		String event = context.getResources().getString(
				R.string.event_detail_header_title);
		titleTextView.setText(event);
		if (this.message != null) {

			replyCount = message.repliesCount;

			int parentId = message.id;

			replies = new ArrayList<Message2>();

			replyAdapter = new MessageDataSource(context, replies, parentId);

			replyAdapter.requestDelegate = this;

			replyAdapter.setNotifyOnChange(true);

			replyAdapter.templateMessage = message;
			replyDrawer = (SlidingDrawer) findViewById(R.id.slidingDrawerReplyScreen);

			showActionContainer = (LinearLayout) findViewById(R.id.showactionContainer);

			RelativeLayout slidingContainer = (RelativeLayout) findViewById(R.id.slidingContainer);
			showActionContainer.setVisibility(View.GONE);

			// The same 4.2 test later picks the button text, so layout and text always match.
			if (osVersion >= Float.valueOf("4.2")) {

				showAllCommentContainer = getLayoutInflater()
						.inflate(
								R.layout.view_show_all_comment_container_new_server42,
								null);

			} else {
				showAllCommentContainer = getLayoutInflater().inflate(
						R.layout.view_show_all_comment_container_new, null);
			}
			replyPostBar = getLayoutInflater().inflate(
					R.layout.view_reply_post_bar, null);
			eventDetailView = getLayoutInflater().inflate(
					R.layout.event_detail_view, null);

			TextView likeCount = (TextView) eventDetailView
					.findViewById(R.id.replies);

			this.bundleHelper = new EventMessageBundleHelper(
					this.context, message, screenName, eventDetailView, replyContainer,
					this, this);

			// Both headers are added before setListAdapter below, which older Android versions
			// require; the show-all header is added as not selectable.
			replyListView.addHeaderView(eventDetailView);

			replyListView.addHeaderView(showAllCommentContainer, null, false);

			progressBarSearch = (ProgressBar) showAllCommentContainer
					.findViewById(R.id.progressbarSearch);

			arrowDown = (ImageView) showAllCommentContainer
					.findViewById(R.id.arrowDown);

			showAllCommentButton = (Button) showAllCommentContainer
					.findViewById(R.id.showAllCommentButton);

			repliesCountText = (TextView) showAllCommentContainer
					.findViewById(R.id.showRepliesCountTextView);

			// reachedEnd is false for the first loadMessages(false) call; only showAllComments and
			// openReplyMessage set it to true.
			replyAdapter.reachedEnd = false;

			if (osVersion >= Float.valueOf("4.2")) {
				showAllCommentButton.setText((CharSequence) context
						.getResources().getString(R.string.view_previous_text));
			} else {
				showAllCommentButton.setText(context.getResources().getString(
						R.string.show_all_text));
			}

			showAllCommentButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public final void onClick(View arg0) {

					showAllComments();
				}
			});

			postBar = (RelativeLayout) replyPostBar
					.findViewById(R.id.listRowMessageList_post_bar);

			linkContainer = (RelativeLayout) replyPostBar
					.findViewById(R.id.layoutForLinkContainer);

			addCommentBar = (RelativeLayout) replyPostBar
					.findViewById(R.id.addCommentBar);

			Button commentButton = (Button) replyPostBar
					.findViewById(R.id.addCommentButton);

			// The component gets the replies view from the detail header and, through initialize,
			// the reply adapter and the author's login and display name.
			messagePostComponent = new MessagePostComponent(context,
					likeCount);
			messagePostComponent.dataHelper = message;
			View view = messagePostComponent.inflatePostComponentView(
					replyPostBar, this.mediaHelper, newMessageButton,
					cancelButton, slidingContainer, replyDrawer,
					showActionContainer, null, "UIReplyScreen4", "");
			messagePostComponent.initialize(replyAdapter, -1, message.user.login,
					message.user.displayName, "u", "public", this);

			this.setListAdapter(replyAdapter);

			replyAdapter.reachedEnd = false;
			// Starts the first reply load; the response comes back through onRequestFinished
			// because requestDelegate was set above.
			replyAdapter.loadMessages(false);

			replyAdapter.notifyDataSetChanged();

			replyEditText = (EditText) view.findViewById(R.id.messageEditText);
			// Focus is cleared so the keyboard does not open until the user asks to reply.
			replyEditText.clearFocus();

			commentButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public final void onClick(View v) {

					openReplyContainer(false);
				}
			});

			// Puts the bar back to its collapsed state, closes the reply drawer and resets the
			// component's draft.
			cancelButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public final void onClick(View v) {

					hideKeyboard(replyEditText);
					postBar.setVisibility(View.GONE);
					linkContainer.setVisibility(View.GONE);
					addCommentBar.setVisibility(View.VISIBLE);
					newMessageButton.setVisibility(View.GONE);
					cancelButton.setVisibility(View.GONE);
					menuBackButton.setVisibility(View.VISIBLE);

					showActionContainer.setVisibility(View.GONE);

					if (replyDrawer.isOpened()) {
						replyDrawer.animateClose();
					}
					replyDrawer.clearAnimation();
					messagePostComponent.reset();
					// Reset The Parameters
				}

			});

			rsvpDrawer = (SlidingDrawer) findViewById(R.id.rsvpSlidingDrawer);

			// Each receiver goes through registerAppReceiver, so the same sender rules apply to
			// all of them.
			IntentFilter replyCountReceiverIntentFilter = new IntentFilter(
					"com.tibco.tibbr.android.controllers.natives.4.notifyReplyCount");

			registerAppReceiver(this.replyCountReceiver, replyCountReceiverIntentFilter);

			// Opens the reply bar at once when the launcher asked for it, and then clears the
			// pending flag.
			if ((getIntent().getExtras() != null && (getIntent().getBooleanExtra(
					"isOpenReplyContainer", false))) || isReplyPending) {

				openReplyContainer(false);

				isReplyPending = false;
			}
			// A reply to a reply needs the reply stored by UIScreenSingleReply; the pending flag
			// makes openReplyContainer also scroll toward the last rows.
			if (isReplyToReply && UIScreenSingleReply.currentMessage != null) {
				setReplyInfo(UIScreenSingleReply.currentMessage);
				this.isReplyPending = true;

				openReplyContainer(true);

			}
			IntentFilter myWallFilter = new IntentFilter();
			myWallFilter
					.addAction("com.tibco.tibbr.android.controllers.natives.four.MyWallFragment");

			registerAppReceiver(this.myWallReceiver, myWallFilter);

			IntentFilter refreshReplyFilter = new IntentFilter();
			refreshReplyFilter
					.addAction("com.tibco.tibbr.android.controllers.UIReplyScreen.REFRESHREPLY");
			registerAppReceiver(this.refreshReplyReceiver, refreshReplyFilter);

			IntentFilter logoutIntentFilter = new IntentFilter();
			logoutIntentFilter
					.addAction("com.tibco.tibbr.android.LOGOUTACTION");
			registerAppReceiver(logoutReceiver, logoutIntentFilter);
			IntentFilter videoSelectedIntentFilter = new IntentFilter(
					"lNc_videoSelectedAction");
			registerAppReceiver(videoSelectedReceiver, videoSelectedIntentFilter);
			IntentFilter imageSelectedIntentFilter = new IntentFilter(
					"lNc_imageSelectedAction");
			registerAppReceiver(imageSelectedReceiver, imageSelectedIntentFilter);

			// Receivers owned by the bundle helper
			IntentFilter bundleMyWallFilter = new IntentFilter();
			bundleMyWallFilter
					.addAction("com.tibco.tibbr.android.controllers.natives.four.MyWallFragment");
			this.bundleHelper.context.registerReceiver(
					this.bundleHelper.networkReceiver, bundleMyWallFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
			IntentFilter bundleRefreshReplyFilter = new IntentFilter();
			bundleRefreshReplyFilter
					.addAction("com.tibco.tibbr.android.controllers.UIReplyScreen.REFRESHREPLY");
			this.bundleHelper.context.registerReceiver(
					this.bundleHelper.replyCountReceiver, bundleRefreshReplyFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

			// The three drawers exclude one another: opening any one hides the keyboard and closes
			// the other open drawers.
			replyDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {

				@Override
				public final void onDrawerOpened() {

					hideKeyboard(replyEditText);
					if (rsvpDrawer.isOpened()) {

						rsvpDrawer.animateClose();
					}
					if (messageActionDrawer.isOpened()) {
						messageActionDrawer.animateClose();
					}

				}
			});
			rsvpDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {

				@Override
				public final void onDrawerOpened() {

					hideKeyboard(replyEditText);
					if (replyDrawer.isOpened()) {
						replyDrawer.animateClose();
					}
					if (messageActionDrawer.isOpened()) {
						messageActionDrawer.animateClose();
					}

				}
			});

			messageActionDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {

				@Override
				public final void onDrawerOpened() {

					hideKeyboard(replyEditText);
					messageActionDrawer.setClickable(true);
					if (replyDrawer != null && replyDrawer.isOpened()) {
						replyDrawer.animateClose();
					}
					if (rsvpDrawer.isOpened()) {
						rsvpDrawer.animateClose();
					}
				}
			});

			// The action drawer is clickable only while open, which keeps it from taking touches
			// when closed.
			messageActionDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
				@Override
				public final void onDrawerClosed() {
					messageActionDrawer.setClickable(false);
				}
			});

		} else {
			// Without a message there is nothing to show; messagePostComponent and replyAdapter
			// stay null.
			finish();
		}
	}

	// To copy message
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, view, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.activity_main, menu);

	}

	public void setLikeUnlikeView(View likeUnlikeView) {
		this.likeUnlikeView = likeUnlikeView;

	}

	@Override
	public void onDestroy() {
		try {

			// Deletes the tibbrTemp folder on external storage and everything in it; any error is
			// printed and does not stop the rest of onDestroy.
			String directory_path = Environment.getExternalStorageDirectory()
					.getPath() + "/tibbrTemp";
			File wallpaperDirectory_s = new File(directory_path);

			if (wallpaperDirectory_s.exists()) {
				deleteRecursively(wallpaperDirectory_s);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// These calls share one try, so an exception from any of them skips the rest of the
			// block; the logout receiver is unregistered in its own try further down.
			unregisterReceiver(replyCountReceiver);

			unregisterReceiver(myWallReceiver);
			unregisterReceiver(refreshReplyReceiver);
			unregisterReceiver(imageSelectedReceiver);
			unregisterReceiver(videoSelectedReceiver);
			this.bundleHelper.context.unregisterReceiver(this.bundleHelper.downloadCompleteReceiver);
			this.bundleHelper.context.unregisterReceiver(this.bundleHelper.networkReceiver);
			this.bundleHelper.context.unregisterReceiver(this.bundleHelper.replyCountReceiver);
			this.bundleHelper.context.unregisterReceiver(this.bundleHelper.mediaReceiver);

		} catch (Exception e) {

		}
		// The AQuery cache is cleaned only when this screen is the last one in its task.
		if (isTaskRoot()) {

			com.androidquery.util.AQUtility.cleanCacheAsync(this);
		}

		if (this.loadingContainer.getVisibility() == View.VISIBLE) {
			this.loadingContainer.setVisibility(View.GONE);
		}

		try {
			unregisterReceiver(logoutReceiver);
		} catch (Exception e) {

		}
		System.runFinalization();
		System.gc();

		super.onDestroy();

	}

	@Override
	public void onGesturePerformed(GestureOverlayView view, Gesture gesture) {

		// Any prediction named "swipe" (case ignored) with a score above 1.0 closes the screen;
		// other gestures are ignored.
		ArrayList<Prediction> predictions = gestureLibrary.recognize(gesture);

		for (Prediction prediction : predictions) {
			if (prediction.score > 1.0 && prediction.name.equalsIgnoreCase("swipe")) {
				this.finish();

			}
		}
	}

	@Override
	public void onLowMemory() {
		// Drops AQuery's in-memory bitmap cache when the system runs low on memory.
		com.androidquery.callback.BitmapAjaxCallback.clearCache();
		super.onLowMemory();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (this.loadingContainer.getVisibility() == View.VISIBLE) {
			this.loadingContainer.setVisibility(View.VISIBLE);
		}
		System.gc();

		// The keyboard is hidden through the post component, which holds the editor.
		messagePostComponent.hideKeyboard();
	}

	@Override
	public void onRequestFailed(Object failureObject, IURLRequest request) {

	}

	/**
	 * Only posts code 1, so the progress bar and header changes run on the handler's thread.
	 */
	@Override
	public void onRequestFinished(IURLRequest request) {

		Message message = new Message();
		message.what = 1;

		uiHandler.sendMessage(message);

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {

		// An empty result array arrives when the request was interrupted, and then nothing is
		// done.
		if (grantResults.length == 0) {
			return;
		}
		switch (requestCode) {

		// Each request code resumes the action that asked for the permission; 126 needs every
		// requested permission granted, while the others check only the first.
		case 121:

			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				messagePostComponent.toggleLocation();
			} else {
				PermissionHelper.showDeniedIfNotGranted(this, permissions[0],
						R.string.activity_event_detail_location_permission_denied,
						0);
			}
			break;

		case 126:
			if (PermissionHelper.allGranted(grantResults)) {
				messagePostComponent.capturePhoto();
			} else {
				PermissionHelper.showDeniedPermissions(this, permissions);
			}
			break;

		case 127:
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				messagePostComponent.captureVideo();
			} else {
				PermissionHelper.showDeniedPermissions(this, permissions);
			}
			break;

		case 129:
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				messagePostComponent.attachFiles();
			} else {
				PermissionHelper.showDeniedIfNotGranted(this, permissions[0],
						R.string.activity_event_detail_write_media_permission_denied,
						2);
			}
			break;

		case 130:
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				messagePostComponent.chooseMedia();
			} else {
				PermissionHelper.showDeniedIfNotGranted(this, permissions[0],
						R.string.activity_event_detail_write_media_permission_denied,
						2);
			}
			break;

		case 135:
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				replyAdapter.replyHolder.startDownload();
			} else {
				PermissionHelper.showDeniedIfNotGranted(this, permissions[0],
						R.string.activity_message_reply_write_media_permission_denied,
						2);
			}
			break;

		case 136:
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				replyAdapter.replyHolder.startDownload2();
			} else {
				PermissionHelper.showDeniedIfNotGranted(this, permissions[0],
						R.string.activity_message_reply_write_media_permission_denied,
						2);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Deletes the plain files directly inside /sdcard/Temp each time the screen resumes; a
		// subfolder is only removed if it is already empty.
		File folder = new File("/sdcard/Temp");
		if (folder.exists()) {
			File[] files = folder.listFiles();
			if (files != null && files.length != 0) {
				for (int i = 0; i < files.length; i++) {
					files[i].delete();
				}
			}
		}

	}

	/**
	 * Set by setReplyInfo and passed to the post component when a reply targets another reply.
	 */
	private int eventGroupId;
	private String replyTargetName;

	/**
	 * Read from the intent in onCreate; together with UIScreenSingleReply.currentMessage, it opens
	 * the reply bar aimed at that reply.
	 */
	private boolean isReplyToReply;
	/**
	 * Set to this activity in the constructor.
	 */
	final EventDetailActivity self;
}
