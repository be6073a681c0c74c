/*
 * Receives content that other apps share into a tablet posting screen and turns it into an
 * attachment on a TabletMessagePostComponent. onCreate wraps the layout in a gesture overlay and
 * sends unauthenticated users to the login screen; otherwise it calls setupViews, which reads the
 * share intent's stream URI, text or subject into sharedTitle and sharedContent. Plain content is
 * attached at once through setupPostBar, while a bare web link is first loaded in an off-screen
 * WebView so that its page title can be attached from onPageFinished. Later media picks arrive
 * through onActivityResult and two broadcast receivers. Images may be rewritten by
 * fixImageOrientation, and the receivers skip paths inside the app's own data directory.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.app.Activity;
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
import android.net.http.SslError;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.controllers.UILoginScreen;
import com.tibco.tibbr.android.permissions.PermissionHelper;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import com.tibco.tibbr.android.utilities.AppConstants;

/**
* Handles items shared from other apps via the Android sharing API.
* This class handles processing shared images, links and other such assets
*/
public class UISharePostingTabletScreen extends Activity implements
		GestureOverlayView.OnGesturePerformedListener {

	/**
	 * Request codes for activity results; onActivityResult matches on these, plus the literal code
	 * 64.
	 */
	private final static int SELECT_PHOTO = 1;
	private final static int TAKE_PHOTO_CODE = 2;
	private final static int ADD_FILE_TO_POST = 3;
	private final static int TAKE_VIDEO_CODE = 4;
	private GestureOverlayView gestureOverlay;
	private GestureLibrary gestureLibrary;
	/**
	 * Upper bound for attachments, compared in bytes as maxFileSizeMb * 1048576L: 10 gives
	 * 10485760 bytes. The long literal keeps the product from being computed in int.
	 */
	int maxFileSizeMb = 10;
	private TibbrUtils appFileUtils;
	private ExifInterface exif;
	public TextView loadingText;
	RelativeLayout loadingContainer;
	private File imageFile;
	private View postBarView;
	private LinearLayout postBarList;
	private RelativeLayout postBarRow;
	/**
	 * Created only in setupPostBar, so it stays null until content has been attached or a page has
	 * finished loading; the receivers and the SELECT_PHOTO branch test for null, other callers do
	 * not.
	 */
	private TabletMessagePostComponent messagePostComponent;
	private com.androidquery.AQuery postBarHelper;
	private Button newPostButton;
	private ImageView cancelButton;
	private RelativeLayout actionContainer;
	private LinearLayout closeSearchView;
	private View postView;
	/**
	 * Both bitmaps are written by fixImageOrientation and kept in fields after it returns.
	 */
	private Bitmap sourceImageBitmapData;
	private Bitmap scaledImageBitmapData;
	private FileOutputStream imageOutputStream;
	private TextView screenTitle;
	private RelativeLayout fullLoadingContainer;
	private Context context;
	/**
	 * Filled by setupViews from the share intent (file name, subject or page title) and later
	 * handed to the post component as file name and file path.
	 */
	private String sharedTitle = null;
	private String sharedContent = null;
	/**
	 * True while the WebView is fetching a shared link; it stops setupViews from attaching the raw
	 * URL so that onPageFinished can attach the titled version instead.
	 */
	private boolean pageLoading = false;

	/**
	 * Attaches each path delivered in the "list" extra of a video-selected broadcast. Paths inside
	 * the app's data directory are skipped, and nothing happens while no post component exists
	 * yet.
	 */
	private BroadcastReceiver videoReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {

			ArrayList<String> videoPhotoList = intent
					.getStringArrayListExtra("list");
			for (int i = 0; i < videoPhotoList.size(); i++) {

				if (messagePostComponent != null
						&& !isAppPrivatePath(videoPhotoList.get(i))) {
					// The name keeps its leading slash: "/sdcard/DCIM/v.mp4" yields "/v.mp4".
					messagePostComponent.setFileName(videoPhotoList
							.get(i)
							.substring(
									videoPhotoList.get(i).lastIndexOf("/")));
					messagePostComponent.setFilePath(videoPhotoList.get(i));
					messagePostComponent.isFileAttachment = false;
					messagePostComponent.addAttachment(false);
					
				}

			}

		}
	};
	/**
	 * Same flow as videoReceiver, but each image is first passed through fixImageOrientation and
	 * the returned path is written back into the list before it is used.
	 */
	private BroadcastReceiver imageReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {

			ArrayList<String> imagePhotoList = intent
					.getStringArrayListExtra("list");
			for (int i = 0; i < imagePhotoList.size(); i++) {

				if (messagePostComponent != null
						&& !isAppPrivatePath(imagePhotoList.get(i))) {
					imagePhotoList.set(i, fixImageOrientation(imagePhotoList.get(i)));
					messagePostComponent.setFileName(imagePhotoList
							.get(i)
							.substring(
									imagePhotoList.get(i).lastIndexOf("/")));
					messagePostComponent.setFilePath(imagePhotoList.get(i));
					messagePostComponent.isFileAttachment = false;
					messagePostComponent.addAttachment(false);
					
				}

			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The overlay wraps the whole screen so that a swipe anywhere reaches onGesturePerformed;
		// both gesture colours are transparent so strokes are never drawn.
		gestureOverlay = new GestureOverlayView(this);
		View inflate = getLayoutInflater().inflate(
				R.layout.tablet_screen_message_post, null);
		gestureOverlay.addView(inflate);
		gestureOverlay.setGestureColor(Color.TRANSPARENT);
		gestureOverlay.setUncertainGestureColor(Color.TRANSPARENT);
		gestureOverlay.addOnGesturePerformedListener(this);
		gestureLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);
		// finish() does not return early, so the rest of onCreate still runs and the receivers are
		// still registered, which keeps the unregister calls in onDestroy balanced.
		if (!gestureLibrary.load()) {
			finish();
		}
		setContentView(gestureOverlay);
		overridePendingTransition(R.anim.up_from_bottom, R.anim.hold);
		context = this;

		postBarHelper = new com.androidquery.AQuery(this);

		postBarView = ((Activity) context).getLayoutInflater().inflate(
				R.layout.tablet_view_post_bar_container, null);
		postBarList = (LinearLayout) postBarView.findViewById(R.id.listlayout);

		fullLoadingContainer = (RelativeLayout) findViewById(R.id.fullLoadingContainer);
		fullLoadingContainer.setVisibility(View.GONE);
		loadingContainer = (RelativeLayout) findViewById(R.id.loadingContainer);
		loadingText = (TextView) findViewById(R.id.loadingText);
		loadingContainer.setVisibility(View.GONE);

		screenTitle = (TextView) findViewById(R.id.screenTitlePost);
		screenTitle.setText(context.getResources().getString(
				R.string.message_post_button));
		// Unauthenticated users are sent to the login screen with the share flag set, and
		// setupViews is not run in that case.
		if (AppSettings.isAuthenticated() == false) {

			AppSettings.setShare(true);
			Intent activityLoginI = new Intent(context, UILoginScreen.class);
			startActivityForResult(activityLoginI, 666);

		} else {

			AppSettings.setShare(false);
			setupViews();
		}

		IntentFilter intentFilterVideo = new IntentFilter(
				"lNc_videoSelectedAction");
		// Registering with the app broadcast permission means only senders holding it can deliver
		// these actions; onDestroy must unregister both receivers.
		registerReceiver(videoReceiver, intentFilterVideo, AppConstants.APP_BROADCAST_PERMISSION, null);
		IntentFilter intentFilterImage = new IntentFilter(
				"lNc_imageSelectedAction");
		registerReceiver(imageReceiver, intentFilterImage, AppConstants.APP_BROADCAST_PERMISSION, null);
	}

	/**
	 * Parses the incoming share intent and attaches the result. Each extra key is checked in turn:
	 * a stream URI wins and ends the loop, TEXT and SUBJECT fill content and title, and any other
	 * key either starts a page load for a link or simply ends the loop.
	 */
	private void setupViews() {
        appFileUtils = new TibbrUtils(context);

		cancelButton  = (ImageView) findViewById(R.id.cancelMessageButton);
		actionContainer = (RelativeLayout) findViewById(R.id.showactionContainer);
		actionContainer.setVisibility(View.GONE);
		closeSearchView = (LinearLayout) findViewById(R.id.closeSearch);
		newPostButton = (Button) findViewById(R.id.newMessagePostButton);

		postBarHelper = new com.androidquery.AQuery(this);

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(final View v) {
				cancelPosting();
			}
		});
		if (getIntent() != null && getIntent().getExtras() != null) {
			Bundle extras = getIntent().getExtras();

			// The stream extra is looked up on every pass regardless of the key, so if a stream is
			// present it is handled on the first iteration.
			for (String key : getIntent().getExtras().keySet()) {

				Uri uri = (Uri) getIntent().getExtras().getParcelable(
						Intent.EXTRA_STREAM);
				if (uri != null) {
					// For content URIs the real file path comes from the media _data column; when
					// that column is absent or empty, title and content stay null and nothing is
					// attached.
					if (uri.getScheme().toString().compareTo("content") == 0) {

						String[] projection = { MediaStore.Images.Media.DATA };
						android.support.v4.content.CursorLoader loader = new android.support.v4.content.CursorLoader(
								this, uri, projection, null, null, null);
						Cursor cursor = loader.loadInBackground();
						if (cursor != null) {
							try {
								int column_index = cursor
										.getColumnIndex("_data");
								if (column_index >= 0 && cursor.moveToFirst()
										&& cursor.getString(column_index) != null) {

									Uri fileUri = Uri.parse(cursor.getString(column_index));
									sharedTitle = fileUri.getLastPathSegment().toString();
									sharedContent = fileUri.getPath();
								}
							} finally {
								cursor.close();
							}
						}

					} else if (uri.getScheme().compareTo("file") == 0) {
						sharedTitle = uri.getLastPathSegment().toString();
						sharedContent = uri.getPath();
					} else {
						// Unknown schemes append the last path segment to any existing title: a
						// title of "Doc" and segment "a.pdf" give "Doc_a.pdf", and no title gives
						// "a.pdf".
						sharedTitle = (sharedTitle == null ? "" : sharedTitle + "_")
								+ uri.getLastPathSegment().toString();
						sharedContent = uri.getPath();
					}
					// Shared paths that resolve into the app's own data directory are dropped, so
					// they are never attached.
					if (sharedContent != null && isAppPrivatePath(sharedContent)) {
						sharedContent = null;
					}
					break;
				} else if (key.equalsIgnoreCase("android.intent.extra.TEXT")) {
					sharedContent = extras.get(key).toString();
					if (!sharedContent.startsWith("http")
							&& sharedContent.contains("http")) {
						sharedContent = sharedContent.substring(sharedContent
								.indexOf("http"));
					} else if (!sharedContent.startsWith("https")
							&& sharedContent.contains("https")) {
						sharedContent = sharedContent.substring(sharedContent
								.indexOf("https"));
					}

				} else if (key.equalsIgnoreCase("android.intent.extra.SUBJECT")) {
					sharedTitle = extras.get(key).toString();

				} else {
					// A shared link with no subject is loaded off-screen purely to learn its page
					// title; the full loading overlay stays up until onPageFinished.
					if (sharedTitle == null && sharedContent != null) {
						if (sharedContent.startsWith("http")
								|| sharedContent.startsWith("https")) {
							final WebView mWebView = new WebView(this);

							mWebView.loadUrl(sharedContent);
							pageLoading = true;

							fullLoadingContainer.setVisibility(View.VISIBLE);
							mWebView.setWebViewClient(new WebViewClient() {
								@Override
								public boolean shouldOverrideUrlLoading(
										WebView view, String Url) {
                                    view.loadUrl(Url);

									return true;
								}

								@Override
								public void onReceivedSslError(WebView view,
										SslErrorHandler handler, SslError error) {
									TibbrUtils.showSslErrorDialog(
											UISharePostingTabletScreen.this,
											handler);
								}

								@Override
								public void onPageFinished(WebView view,
										String url) {

									// Attachment happens only once a page title exists; the file
									// path is the title, a newline, the URL and a trailing space,
									// and addAttachment(true) is used as for other shared content.
									if (view.getTitle() != null) {
										sharedTitle = view.getTitle();
										actionContainer
												.setVisibility(View.VISIBLE);
										actionContainer.bringToFront();
										newPostButton.setVisibility(View.VISIBLE);
										cancelButton.setVisibility(View.VISIBLE);
										setupPostBar();
										if (sharedTitle != null) {
											messagePostComponent
													.setFileName(sharedTitle);
										} else {
											messagePostComponent.setFileName("");
										}

										messagePostComponent.setFilePath(sharedTitle
												+ "\n" + sharedContent + " ");

										messagePostComponent.addAttachment(true);
										fullLoadingContainer
												.setVisibility(View.GONE);

										pageLoading = false;
									}
								}

							});

						}
					}

					break;
				}

			}

			if (sharedContent != null && !sharedContent.equalsIgnoreCase("")) {
				try {
					sharedContent = sharedContent.replaceAll("%20", " ");
					if (sharedContent.contains("file://")) {
						sharedContent = sharedContent.replaceFirst("file://",
								"");
					}

                    if (pageLoading != true) {
                        actionContainer.setVisibility(View.VISIBLE);
                        actionContainer.bringToFront();
                        newPostButton.setVisibility(View.VISIBLE);
                        cancelButton.setVisibility(View.VISIBLE);
                        setupPostBar();
                        if (sharedTitle != null) {
                            messagePostComponent.setFileName(sharedTitle);
                        } else {
                            messagePostComponent.setFileName("");
                        }

                        messagePostComponent.setFilePath(sharedContent);

                        messagePostComponent.addAttachment(true);
                    }
				} catch (Exception e) {
					Toast.makeText(context,
							R.string.exception_raised_attaching_file_error_text,
							Toast.LENGTH_SHORT).show();
				}
			}

		}

	}

	/**
	 * Clears the component's post state before closing, so it relies on setupPostBar having
	 * already created the component.
	 */
	public final void cancelPosting() {
		messagePostComponent.resetPostState();
		finish();
	}

	/**
	 * Compares canonical paths, so symbolic links and ".." segments are resolved first. With a
	 * data directory of /data/user/0/pkg, the path /data/user/0/pkg/files/a matches, while
	 * /data/user/0/pkgX/a does not, because a separator is appended before the prefix test.
	 */
	private boolean isAppPrivatePath(String path) {
		try {
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.equals(dataDir)
					|| target.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			// When a path cannot be resolved it is treated as private, so callers skip it.
			return true;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(imageReceiver);
		unregisterReceiver(videoReceiver);
	}

	@Override
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
		// Only predictions scoring above 1.0 and named "swipe" close the screen; any other gesture
		// is ignored.
		for (Prediction prediction : gestureLibrary.recognize(gesture)) {
			if (prediction.score > 1.0) {
				if (prediction.name.toString().equalsIgnoreCase("swipe")) {
					finish();
				}
			}

		}
	}

	/**
	 * Returns a path to an upright copy of the image, or the original path when the EXIF
	 * orientation tag is missing, is not 3, 6 or 8, or the file cannot be read or written.
	 */
	public final String fixImageOrientation(String mImagePath) {
		try {
			exif = new ExifInterface(mImagePath.toString());
			// images without an orientation tag need no rotation
			if (exif.getAttribute(ExifInterface.TAG_ORIENTATION) == null) {
				return mImagePath;
			}
			if (Integer.parseInt(exif.getAttribute(ExifInterface.TAG_ORIENTATION)) == 3|| Integer.parseInt(exif.getAttribute(ExifInterface.TAG_ORIENTATION)) == 8|| Integer.parseInt(exif.getAttribute(ExifInterface.TAG_ORIENTATION)) == 6 ) {
				// 90 is the default and stays in place for orientation 6; orientation 3 maps to
				// 180 and orientation 8 to 270, following the EXIF orientation values.
				int rotate = 90;
				int exifOrientation = Integer
						.parseInt(exif
								.getAttribute(ExifInterface.TAG_ORIENTATION));

				switch (exifOrientation) {

				case 3:
					rotate = 180;
					break;
				case 6:
					break;
				case 8:
					rotate = 270;
					break;
				}

				BitmapFactory.Options bounds = new BitmapFactory.Options();
				// Decoding at a sample size of 8 cuts each side to an eighth, so a 4000x3000 photo
				// becomes 500x375 before it is rotated.
				bounds.inSampleSize = 8;
				bounds.inScaled = true;
				sourceImageBitmapData = BitmapFactory.decodeFile(mImagePath,
						bounds);
				Matrix m = new Matrix();

				m.postRotate(rotate);
				scaledImageBitmapData = Bitmap.createBitmap(
						sourceImageBitmapData, 0, 0,
						sourceImageBitmapData.getWidth(),
						sourceImageBitmapData.getHeight(), m, true);

				// The copy keeps the source file name but holds PNG data, for example
				// cache/IMG_1.jpg. It is also inserted into the media store, and its cache path is
				// returned.
				imageFile = new File(getCacheDir(), new File(mImagePath).getName());
				imageOutputStream = new FileOutputStream(imageFile);
				scaledImageBitmapData.compress(Bitmap.CompressFormat.PNG, 100,
						imageOutputStream);
				imageOutputStream.flush();
				imageOutputStream.close();
				MediaStore.Images.Media.insertImage(this.getContentResolver(),
						imageFile.getAbsolutePath(), imageFile.getName(),
						imageFile.getName());
				return imageFile.getAbsolutePath();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		return mImagePath;

	}

	/**
	 * Builds a fresh post bar and a new TabletMessagePostComponent each time it is called, binds
	 * it to this screen's buttons and containers, and adds the resulting view to the postView
	 * layout. Callers must invoke it before setting file name and path.
	 */
	public final void setupPostBar() {

		postBarView = ((Activity) context).getLayoutInflater().inflate(R.layout.tablet_view_post_bar_container, null);
		postBarList = (LinearLayout) postBarView.findViewById(R.id.listlayout);

		postBarRow = (RelativeLayout) postBarView.findViewById(R.id.listRowMessageList_post_bar);
		postBarRow.setBackgroundResource(R.drawable.bg_blue_single);
		postBarRow.findViewById(R.id.seperator).setVisibility(View.GONE);
		postBarRow.setVisibility(View.VISIBLE);
        LinearLayout postViewLayout = (LinearLayout) findViewById(R.id.postView);
		messagePostComponent = new TabletMessagePostComponent(context);
		postView = messagePostComponent.bindReplyView(postBarView,
				postBarHelper, newPostButton, null, actionContainer,
				closeSearchView, "UIUserWallScreen", "");
		messagePostComponent.initForScreen(null, 3,
				AppSettings.getUserFullName(),
				AppSettings.getLoggedInUserLoginName(),
				"u", "public", this);
		postView.setClickable(true);
		postViewLayout.addView(postView);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Files picked through the file chooser are rotated first when their name contains an
		// image extension such as "photo.jpg", then rejected if they exceed the size limit. Only
		// this branch marks the attachment as a file attachment.
		if (resultCode == RESULT_OK) {
			if (requestCode == ADD_FILE_TO_POST) {
				if (data.hasExtra("fileName") && data.hasExtra("filePath")) {
					String thumbPath = data.getStringExtra("fileName");
					String selectedFilePath = data.getStringExtra("filePath");
					if (thumbPath.contains("jpg") || thumbPath.contains("png")
							|| thumbPath.contains("jpeg")
							|| thumbPath.contains("gif")) {
						selectedFilePath = fixImageOrientation(selectedFilePath);
					}
					File f = new File(selectedFilePath);
					if (f.length() > maxFileSizeMb * 1048576L) {
						Toast.makeText(context,
								R.string.exception_raised_attaching_file_error_text,
								Toast.LENGTH_SHORT).show();
					} else {
						messagePostComponent.setFileName(thumbPath);
						messagePostComponent.setFilePath(selectedFilePath);
						messagePostComponent.isFileAttachment = true;
						messagePostComponent.addAttachment(false);
					}
				}
			}
		}

		if (resultCode == RESULT_OK) {
			if (requestCode == SELECT_PHOTO) {
				Uri selectedImage = data.getData();
				if (selectedImage != null) {
					String thumbPath = null;
					String[] filePathColumn = { MediaStore.Images.Media.DATA };

					// The query yields the picked image's file path; moveToNext moves the cursor
					// onto the first row before it is read.
					Cursor cursor = managedQuery(selectedImage,
							filePathColumn, null, null, null);

					if (cursor != null) {
						int columnIndex = cursor
								.getColumnIndexOrThrow(filePathColumn[0]);
						cursor.moveToNext();
						if (!cursor.isNull(columnIndex)) {
							thumbPath = cursor.getString(columnIndex);
							String selectedFilePath = thumbPath.substring(
									thumbPath.lastIndexOf("/"),
									thumbPath.length());
							thumbPath = fixImageOrientation(thumbPath);
							File f = new File(thumbPath);
							// The size check runs on the rotated copy. If no component exists yet,
							// the name and path are kept in sharedTitle and sharedContent instead.
							if (f.length() > maxFileSizeMb * 1048576L) {
								Toast
										.makeText(
												context,
                                                R.string.exception_raised_attaching_file_error_text,
                                                Toast.LENGTH_SHORT).show();
							} else {
								if (messagePostComponent != null) {
									messagePostComponent
											.setFileName(selectedFilePath);
									messagePostComponent
											.setFilePath(thumbPath);
									messagePostComponent.isFileAttachment = false;
									messagePostComponent.addAttachment(false);
								} else {
                                    sharedTitle = selectedFilePath;
                                    sharedContent = thumbPath;
								}
							}
						}
					} else {
						Toast
								.makeText(
										this,
										context
												.getString(R.string.an_error_occurred_while_reading_a_file_error_text),
										Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
		if (requestCode == TAKE_PHOTO_CODE) {
			if (resultCode == RESULT_OK) {
				// The camera writes to the shared capture URI held by the post component. Size is
				// checked before rotation here, on the original capture.
				if (TabletMessagePostComponent.captureUri != null) {
					String thumbPath = TibbrUtils.getPathFromUri(
                            TabletMessagePostComponent.captureUri, this);
                    String selectedFilePath = thumbPath.substring(thumbPath
							.lastIndexOf("/"), thumbPath.length());

					File f = new File(thumbPath);
					if (f.length() > maxFileSizeMb * 1048576L) {
						Toast.makeText(
								context,
								R.string.exception_raised_attaching_file_error_text,
								Toast.LENGTH_SHORT).show();
					} else {
                        thumbPath = fixImageOrientation(thumbPath);
                        messagePostComponent.setFileName(selectedFilePath);
                        messagePostComponent.setFilePath(thumbPath);
                        messagePostComponent.isFileAttachment = false;
                        messagePostComponent.addAttachment(false);

					}

				}
			} else if (resultCode == RESULT_CANCELED) {
				// A cancelled capture deletes the media entry reserved for the photo so no empty
				// item is left behind.
				if (TabletMessagePostComponent.captureUri != null) {
					getContentResolver().delete(TabletMessagePostComponent.captureUri, null,
							null);
				}
				Toast
						.makeText(
								this,
								getString(R.string.picture_not_taken_error_text),
								Toast.LENGTH_SHORT).show();
			} else {
				getContentResolver().delete(TabletMessagePostComponent.captureUri, null,
						null);
				Toast
						.makeText(
								this,
								getString(R.string.picture_not_taken_error_text),
								Toast.LENGTH_SHORT).show();
			}
			// Called after every camera result, whatever the outcome.
			finishActivity(TAKE_PHOTO_CODE);
		}

		if (requestCode == TAKE_VIDEO_CODE) {
			if (resultCode == RESULT_OK) {
				// The video path comes from the returned data URI and is subject to the same size
				// limit as photos.
				if (data != null && data.getData() != null) {
					Uri videoUri = data.getData();
                    String thumbPath = TibbrUtils.getRealPathFromUri(videoUri, this);
                    String selectedFilePath = thumbPath.substring(thumbPath
							.lastIndexOf("/"), thumbPath.length());
					File f = new File(thumbPath);
					if (f.length() > maxFileSizeMb * 1048576L) {
						Toast.makeText(
								context,
								R.string.exception_raised_attaching_file_error_text,
								Toast.LENGTH_SHORT).show();
					} else {
						messagePostComponent.setFileName(selectedFilePath);
						messagePostComponent.setFilePath(thumbPath);
						messagePostComponent.isFileAttachment = false;
						messagePostComponent.addAttachment(false);
					}

				} else {
					Toast.makeText(this, getString(R.string.video_path_error_error_text),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, getString(R.string.video_not_taken_error_text),
						Toast.LENGTH_SHORT).show();
			}

			finishActivity(TAKE_VIDEO_CODE);
		}

		// Request 64 returns either a mention (id, username, type, scope) or, when isHashTag is
		// set, a hashtag name that is inserted at the mention point. A cancelled request leaves
		// mention mode active, and every path resets focus.
		if (resultCode == RESULT_OK
				&& requestCode == 64) {
			if (data != null) {
				boolean isHashTag = data.getBooleanExtra(
						"isHashTag", false);
				if (!isHashTag) {
					int userId = data.getIntExtra("id", 0);
					String username = data
							.getStringExtra("username");
					String type = data
							.getStringExtra("type");
					boolean scopeIsPrivate = data.getBooleanExtra(
							"isScopePrivate", false);
					messagePostComponent.addMention(userId,
							username, type, scopeIsPrivate);
					messagePostComponent.resetFocus(new EditText(context));
				} else {
					String hashTagName = data
							.getStringExtra("username");
					messagePostComponent.insertAtMention(hashTagName);
					messagePostComponent.resetFocus(new EditText(context));
				}
			}
		} else if (resultCode == RESULT_CANCELED
				&& requestCode == 64) {
			messagePostComponent.isMentionActive = true;
			messagePostComponent.resetFocus(new EditText(context));
		}
	}

	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// Codes 126 and 127 both open video capture when every permission is granted; 129 and 130
		// check only the first result, then take a photo or open the gallery. Unknown codes go to
		// the superclass.
		switch (requestCode) {
			case 126:
				if (PermissionHelper.allGranted(grantResults)) {
					messagePostComponent.openVideoCapture();
				} else {
					PermissionHelper.showDeniedPermissions(this, permissions);
				}
				break;

			case 127:
				if (PermissionHelper.allGranted(grantResults)) {
					messagePostComponent.openVideoCapture();
				} else {
					PermissionHelper.showDeniedPermissions(this, permissions);
				}
				break;

			case 129:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					messagePostComponent.captureImage();
				} else if (permissions.length > 0) {
					PermissionHelper.showDeniedIfNotGranted(this, permissions[0],
						R.string.activity_tab_share_post_write_media_permission_denied, 2);
				}
				break;

			case 130:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					messagePostComponent.openGallery();
				} else if (permissions.length > 0) {

					PermissionHelper.showDeniedIfNotGranted(this, permissions[0],
						R.string.activity_tab_share_post_write_media_permission_denied, 2);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

}
