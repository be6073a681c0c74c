/*
 * Shows one person's profile page, taken from a shared cache by the "id" extra. It lists title,
 * department, company, description, specialities, reporting chain, influence score, a LinkedIn
 * link, chat and follow actions, and a swipe gesture closes it. When the person is the logged-in
 * user, fields come from AppSettings and the profile picture can be replaced. A gallery or camera
 * result goes through rotation and path trimming, is staged for preview, and is uploaded when save
 * is pressed. Network results from both requests arrive through the IRequestDelegate callbacks,
 * and messageHandler's what codes apply them to the views.
 */
package com.tibco.tibbr.android.controllers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.controllers.helpers.PersonInfoContainerNew;
import com.tibco.tibbr.android.controllers.helpers.tablet.TabletFollowHelper;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.request.FormSubmitTask;
import com.tibco.tibbr.android.request.ProfileUpdateRequest;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.permissions.PermissionHelper;
import com.tibco.tibbr.android.ui.FlowLayout;
import com.tibco.tibbr.android.ui.MediaPicker;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;
import com.tibco.tibbr.android.utilities.AppConstants;

/**
 * One instance is the delegate for both its requests, and onRequestFinished and onRequestFailed
 * tell them apart only by their tags, "GET_INFLUENCE_DATA" and "TABLETPROFILEPIC".
 */
public class UIAboutPeopleScreen extends FragmentActivity implements GestureOverlayView.OnGesturePerformedListener, IRequestDelegate {

	private TextView titleText, departmentText, companyText, aboutTitleText, aboutValueText, reportingStructureText, profileNameText,
			screenTitleText, influenceScoreText, influenceLastWeekText;
	private LinearLayout specialitiesMainContainer, departmentContainer, companyContainer, reportingStructureContainer, aboutContainer;
	private ImageView backButton;
	private FlowLayout specialitiesContainer, socialContainer;
	private GestureOverlayView gestureOverlay;
	/**
	 * Set to this in the constructor and used for intents, dialogs, resources and toasts
	 * throughout.
	 */
	Context context;
	/**
	 * Filled in onCreate from PersonInfoContainerNew.sharedCache. When it stays null the activity
	 * finishes, and the click listener, receiver and request code all read its fields.
	 */
	private User user;
	private Button chatButton, editProfileButton;
	private GestureLibrary gestureLibrary;
	/**
	 * Reads -1 when the intent has no "id" extra. Only a value above zero triggers the cache
	 * lookup.
	 */
	private int personId;
	/**
	 * Written by onRequestFinished and read by messageHandler when influenceLoadedWhat arrives, so
	 * the handler always shows the last pair stored.
	 */
	private int currentScore, lastScore;
	/* Message codes handled by messageHandler */
	private int influenceRetryWhat = 101;
	/**
	 * The what codes 11 and 101 to 104 must stay distinct, because handleMessage matches them by
	 * equality in a single if/else chain.
	 */
	private int influenceLoadedWhat = 102;
	/**
	 * Built in the constructor. In this class it is used only for logout from the retry dialog's
	 * negative button.
	 */
	private TibbrUtils fileUtils;
	private String selectedFilePath;
	/**
	 * Set true by stageProfilePicture and cleared by takePendingFile, which still leaves
	 * pendingFileInfo in place.
	 */
	private boolean uploadPending;
	/**
	 * Incremented once per onActivityResult call, whatever the result, so ids in pendingFiles can
	 * skip numbers.
	 */
	private AtomicInteger requestCounter;
	private String selectedFileName;
	MediaPicker photoPicker;
	ImageView profileImage;
	Button takePicButton, savePicButton, cancelPicButton;
	/**
	 * Holds the original-size URL last shown for the person. The cancel button reloads it to drop
	 * a staged preview.
	 */
	String profileImageUrl;
	Bitmap rotatedBitmap;
	ExifInterface exifInfo;
	Bitmap sourceBitmap;
	/**
	 * Holds the keys "filename", "filePath" and "id" for the picture awaiting upload. The
	 * lowercase "filename" key differs from the "fileName" key used in pendingFiles.
	 */
	public HashMap<String, Object> pendingFileInfo;
	/**
	 * Maps each request id from requestCounter to the picked file's name and path. In this class
	 * it is only written, never read.
	 */
	HashMap<Integer, HashMap<String, String>> pendingFiles = new HashMap<Integer, HashMap<String, String>>();
	public final int profileLoadedWhat = 11;
	public RelativeLayout loadingContainer;
	public TextView loadingText;
	AQuery imageLoader;
	/**
	 * Both picture codes come from onRequestFailed. 103 opens the certificate retry dialog and 104
	 * just hides the loading overlay.
	 */
	private int profilePicRetryWhat = 103;
	private int profilePicFailedWhat = 104;

	/* Listener for the back and chat buttons */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		// Back closes the screen. Chat opens UIChatScreen with the person's name, login and image,
		// plus a pMode of "online" only for that exact status (case-insensitive) and "offline" for
		// anything else, including null.
		@Override
		public final void onClick(View currentView) {
			Intent chatIntent;
			switch (currentView.getId()) {
			case R.id.menuBackActionBar:
				finish();
				break;
			case R.id.peopleChatButton:
				chatIntent = new Intent(UIAboutPeopleScreen.this.context, UIChatScreen.class);
				chatIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

				chatIntent.putExtra("rosterName", user.fullName);
				chatIntent.putExtra("rosterLoginName", user.login);
				chatIntent.putExtra("rosterPType", "");
				chatIntent.putExtra("rosterImage", user.profileImageUrl);
				if (user.currentStatus != null && user.currentStatus.equalsIgnoreCase("online")) {
					chatIntent.putExtra("pMode", user.currentStatus);
				} else {
					chatIntent.putExtra("pMode", "offline");
				}
				// The "actions" extra is false only when the action list contains "unfollow". A
				// null list gives true.
				if (user.actions != null && user.actions.contains("unfollow")) {
					chatIntent.putExtra("actions", false);
				} else {
					chatIntent.putExtra("actions", true);
				}
				context.startActivity(chatIntent);
				break;
			default:
				break;
			}
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler messageHandler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == influenceRetryWhat) {
				showRetryDialog(influenceRetryWhat);
			} else if (msg.what == influenceLoadedWhat) {
				updateInfluenceViews(currentScore, lastScore);
			} else if (msg.what == profileLoadedWhat) {
				JSONObject loadedMessages = null;
				try {
					// The overlay is hidden first, so an exception later in this branch still
					// clears it.
					loadingContainer.setVisibility(View.GONE);
					if (msg.obj != null) {

						loadedMessages = (JSONObject) msg.obj;
						if (loadedMessages.has("profile_image_url")) {
							String profileImage = loadedMessages.get("profile_image_url").toString();
							AppSettings.setLoggedInUserProfileImage(profileImage);
							// A URL ending in "photo_small.jpg" becomes "photo_original.jpg" after
							// the replace, so the large version is shown.
							String originalImageUrl = TibbrUtils.extractUrlField(loadedMessages.get("profile_image_url").toString(), 5).replace("_small", "_original");

							imageLoader.id(UIAboutPeopleScreen.this.profileImage).image(originalImageUrl, false, false, 0, R.drawable.ic_missing_people_image_medium);
							savePicButton.setVisibility(View.GONE);
							cancelPicButton.setVisibility(View.GONE);
							takePicButton.setVisibility(View.VISIBLE);
						}
						// This activity's own profileChangeReceiver also receives this broadcast
						// and refreshes the fields from AppSettings, which the line above has
						// already updated with the new image.
						Intent intentToUploadProfile = new Intent("TIBBR_PROFILE_CHANGE");
						sendBroadcast(intentToUploadProfile);
						
						Intent intentToRefreshWall = new Intent("refreshmywall");
						sendBroadcast(intentToRefreshWall);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (msg.what == profilePicRetryWhat) {
				showRetryDialog(profilePicRetryWhat);
			} else if (msg.what == profilePicFailedWhat) {
				loadingContainer.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Runs before onCreate, so context and fileUtils exist before any listener or handler can
	 * fire.
	 */
	public UIAboutPeopleScreen() {
		context = this;
		fileUtils = new TibbrUtils(context);
	}

	/**
	 * The week's change is clamped at zero. Current 40 with last 45 gives -5 and shows 0, while 45
	 * with last 40 shows 5.
	 */
	private void updateInfluenceViews(int currentScore, int lastScore) {
		influenceScoreText.setText(String.valueOf(currentScore));
		int diff = currentScore - lastScore;
		if (diff >= 0)
			influenceLastWeekText.setText(getResources().getString(R.string.infliuence_last_week_text, Integer.valueOf(diff)));
		else
			influenceLastWeekText.setText(getResources().getString(R.string.infliuence_last_week_text, Integer.valueOf(0)));

	}

	/**
	 * Ids and names are HTML-encoded before they go into the anchor markup, so a quote or angle
	 * bracket in a name cannot end the href attribute or the tag early, e.g. "A<B" becomes
	 * "A&lt;B".
	 */
	private static String escapeHtml(Object value) {
		// Because the parameter is an Object, a null id or name becomes the text "null" before it
		// is encoded.
		return TextUtils.htmlEncode(String.valueOf(value));
	}

	@SuppressWarnings("unchecked")
	private void applyNoUnderlineLinks(TextView view) {
		Spannable spannable = (Spannable) view.getText();
		URLSpan[] urls = spannable.getSpans(0, spannable.length(), URLSpan.class);
		for (URLSpan span : urls) {
			int start = spannable.getSpanStart(span);
			int end = spannable.getSpanEnd(span);
			spannable.removeSpan(span);
			span = new URLSpanNoUnderline(span.getURL());
			spannable.setSpan(span, start, end, 0);
		}
		view.setText(spannable);
	}

	/**
	 * This is the UrlSpan without underline which will be set on link texts
	 */
	public class URLSpanNoUnderline extends URLSpan {
		public URLSpanNoUnderline(String url) {
			super(url);
		}

		@Override
		public void onClick(View widget) {
			// URLSpan's default click opens its URL with an ACTION_VIEW intent, so the app-scheme
			// hrefs from the reporting chain are sent out as intents.
			super.onClick(widget);
		}

		@Override
		public void updateDrawState(TextPaint tp) {
			super.updateDrawState(tp);
			tp.setUnderlineText(false); /* no underline set */
			// The colour is read through the outer activity's context on each draw, so every link
			// uses the mention colour.
			tp.setColor(context.getResources().getColor(R.color.mentionColor));
		}
	}

	/**
	 * Writes a copy of the picked image to the cache when its EXIF Orientation tag is 3, 6 or 8,
	 * turned by 180, 90 or 270 degrees, and returns its path. A missing tag makes getAttribute
	 * return null and parseInt throw NumberFormatException, which is caught, so the given path is
	 * returned.
	 */
	private String fixImageRotation(String mCurrentPicturePath) {
		try {
			exifInfo = new ExifInterface(mCurrentPicturePath.toString());
			// The tag is read and parsed again for each comparison. Any value other than 3, 6 or 8
			// skips the whole block and returns the given path.
			if (Integer.parseInt(exifInfo.getAttribute("Orientation")) == 3 || Integer.parseInt(exifInfo.getAttribute("Orientation")) == 8
					|| Integer.parseInt(exifInfo.getAttribute("Orientation")) == 6) {

				BitmapFactory.Options bmOptions = new BitmapFactory.Options();
				// Each dimension is divided by 8, so a 4000x3000 photo decodes to 500x375. The
				// smaller PNG is then written to a copy in the cache under the old name, and that
				// smaller file is what gets uploaded.
				bmOptions.inSampleSize = 8;
				bmOptions.inScaled = true;
				sourceBitmap = BitmapFactory.decodeFile(mCurrentPicturePath, bmOptions);
				Matrix matrix = new Matrix();
				int orientation = Integer.parseInt(exifInfo.getAttribute("Orientation"));
				// The ternary maps 3 to 180 and 8 to 270. Anything else reaching this line is 6,
				// which gets 90.
				matrix.postRotate(orientation == 3 ? 180 : (orientation == 8 ? 270 : 90));
				rotatedBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
				// The copy keeps the source file's name inside the cache directory, so picking
				// another image with the same name overwrites the earlier copy.
				File f1 = new File(getCacheDir(), new File(mCurrentPicturePath).getName());
				FileOutputStream fileOutPutStream = new FileOutputStream(f1);
				// PNG is lossless, so the quality value of 100 has no effect.
				rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutPutStream);
				fileOutPutStream.flush();
				fileOutPutStream.close();
				// Besides returning the path, the rotated copy is also added to the device's image
				// MediaStore.
				MediaStore.Images.Media.insertImage(getContentResolver(), f1.getAbsolutePath(), f1.getName(), f1.getName());
				return f1.getAbsolutePath();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			/* The image carries no orientation information */
			e.printStackTrace();
		}
		return mCurrentPicturePath;
	}

	/**
	 * Because uploadPending has just been set, the branch below runs on every call.
	 * takePendingFile clears the flag but keeps the map, so the later upload still finds the file.
	 * The preview is loaded from the local file, and take-picture is swapped for save and cancel.
	 */
	private void stageProfilePicture(String fileName, String filePath, int requestID) {
		uploadPending = true;
		pendingFileInfo = new HashMap<String, Object>();
		pendingFileInfo.put("filename", fileName);
		pendingFileInfo.put("filePath", filePath);
		pendingFileInfo.put("id", requestID);
		if (uploadPending) {
			HashMap<String, Object> pending = takePendingFile();

			imageLoader.id(profileImage).image(new File((String) pending.get("filePath")), 0);
			savePicButton.setVisibility(View.VISIBLE);
			cancelPicButton.setVisibility(View.VISIBLE);
			takePicButton.setVisibility(View.GONE);
		}
	}

	/**
	 * onCreate passes false and the retry dialog passes true, and the value becomes the task's
	 * cacheable flag. The result reaches onRequestFinished or onRequestFailed under the tag
	 * "GET_INFLUENCE_DATA". user must be non-null here.
	 */
	private void loadInfluenceData(boolean online) {

		String influenceUrl = TibbrUtils.buildFullUrl(ApiUrls.buildInfluenceDataUrl(user.id));

		FormSubmitTask streamTask = new FormSubmitTask(context);

		streamTask.cacheable = online;
		streamTask.httpMethod = "GET";
		streamTask.delegate = this;
		streamTask.execute(influenceUrl, null, "GET_INFLUENCE_DATA");
	}

	/**
	 * Returns null only when no picture has been staged yet. Otherwise every call returns the same
	 * map, so uploadProfilePicture's repeated calls all see one file.
	 */
	private HashMap<String, Object> takePendingFile() {

		uploadPending = false;
		return pendingFileInfo;

	}

	/**
	 * The dialog cannot be dismissed by touching outside it. Yes re-runs the action matching
	 * actionFlag with true, influence load or picture upload, and any other flag only dismisses.
	 * No logs the user out. A BadTokenException, raised when the window is already gone, is only
	 * logged.
	 */
	public final void showRetryDialog(final int actionFlag) {
		try {

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setCancelable(false);
			builder.setTitle(context.getResources().getString(R.string.server_certificate_error_dialog_title));
			builder.setMessage(context.getResources().getString(R.string.server_certificate_error_dialog_message));
			builder.setPositiveButton(context.getResources().getString(R.string.yes_button), new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					if (actionFlag == influenceRetryWhat) {
						loadInfluenceData(true);
					} else if (actionFlag == profilePicRetryWhat) {
						uploadProfilePicture(true);
					}
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(context.getResources().getString(R.string.no_text_button), new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					fileUtils.logout(context);
					dialog.dismiss();
				}
			});
			builder.show();
		} catch (WindowManager.BadTokenException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The overlay stays visible until messageHandler hides it on success or on a failure code.
	 * With nothing staged it is hidden here at once and no request is sent. The upload always
	 * targets the logged-in user's URL, not the person's id.
	 */
	public final void uploadProfilePicture(boolean isOnline) {

		loadingContainer.setVisibility(View.VISIBLE);
		loadingContainer.bringToFront();
		String profileUpdateUrl = TibbrUtils.buildFullUrl(ApiUrls.buildLoggedInUserUrl(AppSettings.getLoggedInUserId()));

		ProfileUpdateRequest request = new ProfileUpdateRequest(context);
		request.useCache = isOnline;
		request.delegate = this;
		if (takePendingFile() != null) {
			if (takePendingFile().get("filename").toString() != null && takePendingFile().get("filePath") != null) {
				// The staged path and name are passed under the form field "user[profile_image]".
				// The name-value list below is empty.
				request.setCredentials("user[profile_image]", takePendingFile().get("filePath").toString(), takePendingFile().get("filename").toString());
			}
			ArrayList nvpairs = new ArrayList();
			request.execute(profileUpdateUrl, nvpairs, "TABLETPROFILEPIC");
		} else {
			loadingContainer.setVisibility(View.GONE);
		}

	}

	/**
	 * Fields come from AppSettings, not from user, which is why the receiver can call this after
	 * an edit. Department, company and description hide when null or blank, but title hides only
	 * when null, so a blank title shows as empty text. Name and image are left unchanged when
	 * their settings are null.
	 */
	public final void refreshProfileViews() {
		if (AppSettings.getLoggedInUserDept() != null && AppSettings.getLoggedInUserDept().trim().length() > 0) {
			departmentContainer.setVisibility(View.VISIBLE);
			departmentText.setText(AppSettings.getLoggedInUserDept());
		} else {
			departmentContainer.setVisibility(View.GONE);
		}

		if (AppSettings.getLoggedInUserComp() != null && AppSettings.getLoggedInUserComp().trim().length() > 0) {
			companyContainer.setVisibility(View.VISIBLE);
			companyText.setText(AppSettings.getLoggedInUserComp());
		} else {
			companyContainer.setVisibility(View.GONE);
		}

		if (AppSettings.getLoggedInUserTitle() != null) {
			titleText.setVisibility(View.VISIBLE);
			titleText.setText(AppSettings.getLoggedInUserTitle());
		} else {
			titleText.setVisibility(View.GONE);
		}

		if (AppSettings.getUserDescription() != null && AppSettings.getUserDescription().trim().length() > 0) {
			aboutContainer.setVisibility(View.VISIBLE);
			aboutValueText.setText(AppSettings.getUserDescription());
			aboutTitleText.setText(getResources().getString(R.string.about_person_title, AppSettings.getUserFullName()));
		} else {
			aboutContainer.setVisibility(View.GONE);
		}

		if (AppSettings.getUserFullName() != null) {
			profileNameText.setText(AppSettings.getUserFullName());
		}

		if (AppSettings.getLoggedInUserProfileImage() != null) {
			profileImageUrl = TibbrUtils.extractUrlField(AppSettings.getLoggedInUserProfileImage(), 5).replace("_small", "_original");
			imageLoader.id(profileImage).image(profileImageUrl, false, false, 0, R.drawable.ic_missing_people_image_medium);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		int currentRequestID;
		HashMap<String, String> pendingFileMap = new HashMap<String, String>();
		currentRequestID = requestCounter.incrementAndGet();

		/* Request code 1: image picked from the gallery */
		if (resultCode == Activity.RESULT_OK && requestCode == 1) {
			Uri selectedImageLocationUri = data.getData();

			if (selectedImageLocationUri != null) {
				/* Get the file path from the URI object */
				String[] fileSourcePathArray = { MediaStore.Images.Media.DATA };

				// The activity manages this cursor's lifecycle. The MediaStore DATA column gives
				// the file path behind the content URI.
				Cursor cursorObject = managedQuery(selectedImageLocationUri, fileSourcePathArray, null, null, null);
				if (cursorObject != null) {
					int index = 0;
					index = cursorObject.getColumnIndexOrThrow(fileSourcePathArray[0]);
					// The first move lands on the first row. A row whose DATA column is null is
					// skipped without any message.
					cursorObject.moveToNext();
					if (!cursorObject.isNull(index)) {
						String tempPath = cursorObject.getString(index);
						// The name is taken before rotation. It matches the rotated copy's name
						// anyway, since that copy keeps the source name.
						String tempFileName = tempPath.substring(tempPath.lastIndexOf("/") + 1, tempPath.length());
						// Rotation runs before the path is recorded, so the staged path points at
						// the rotated copy.
						tempPath = fixImageRotation(tempPath);
						String tempFilePath;

						// Everything up to and including "/mnt" is cut. "/mnt/sdcard/DCIM/a.jpg"
						// has index 0 and becomes "/sdcard/DCIM/a.jpg", while a path without
						// "/mnt" is kept as is.
						int mntLocation = tempPath.indexOf("/mnt");

						if (!tempPath.contains("/mnt"))
							tempFilePath = tempPath;
						else
							tempFilePath = tempPath.substring(mntLocation + 4);

						selectedFileName = tempFileName;
						selectedFilePath = tempFilePath;
						/* Image is selected successfully */
						pendingFileMap.put("fileName", selectedFileName);
						pendingFileMap.put("filePath", selectedFilePath);
						pendingFiles.put(currentRequestID, pendingFileMap);
						stageProfilePicture(selectedFileName, selectedFilePath, currentRequestID);
					}
				} else {
					Toast.makeText(context, context.getString(R.string.an_error_occurred_while_reading_a_file_error_text), Toast.LENGTH_SHORT).show();
				}
			}

		/* Request code 2: image taken with the camera */
		} else if (requestCode == 2) {
			if (resultCode == Activity.RESULT_OK) {
				/* Image captured and saved to fileUri specified */
				if (MediaPicker.capturedImageUri != null) {
					// The capture URI is a static field on MediaPicker, set when the capture was
					// started, and it is turned into a file path here.
					String tempPath = TibbrUtils.getPathFromUri(MediaPicker.capturedImageUri, UIAboutPeopleScreen.this);
					String tempFileName = tempPath.substring(tempPath.lastIndexOf("/") + 1, tempPath.length());
					tempPath = fixImageRotation(tempPath);
					String tempFilePath;

					int mntLocation = tempPath.indexOf("/mnt");

					if (!tempPath.contains("/mnt"))
						tempFilePath = tempPath;
					else
						tempFilePath = tempPath.substring(mntLocation + 4);

					selectedFileName = tempFileName;
					selectedFilePath = tempFilePath;

					/* Image is selected successfully */
					pendingFileMap.put("fileName", selectedFileName);
					pendingFileMap.put("filePath", selectedFilePath);
					pendingFiles.put(currentRequestID, pendingFileMap);

					stageProfilePicture(selectedFileName, selectedFilePath, currentRequestID);
				}

			} else if (resultCode == Activity.RESULT_CANCELED) {
				/* User has cancelled Image capture */
				if (MediaPicker.capturedImageUri != null)
					getContentResolver().delete(MediaPicker.capturedImageUri, null, null);
				Toast.makeText(context, getString(R.string.picture_not_taken_error_text), Toast.LENGTH_SHORT).show();

			} else {
				/* Image capture failed, advise user */
				getContentResolver().delete(MediaPicker.capturedImageUri, null, null);
				Toast.makeText(context, getString(R.string.picture_not_taken_error_text), Toast.LENGTH_SHORT).show();

			}
			// Runs for every camera result code, ok, cancelled or failed.
			finishActivity(2);
		}

	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.pull_in_from_right, R.anim.hold);

		gestureOverlay = new GestureOverlayView(this);
		LayoutInflater vi = getLayoutInflater();
		View view = vi.inflate(R.layout.screen_about_people, null);
		gestureOverlay.addView(view);
		gestureOverlay.setGestureColor(Color.TRANSPARENT);
		gestureOverlay.setUncertainGestureColor(Color.TRANSPARENT);
		gestureOverlay.addOnGesturePerformedListener(this);
		gestureLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);
		if (!gestureLibrary.load()) {
			finish();
		}
		setContentView(gestureOverlay);

		requestCounter = new AtomicInteger();
		imageLoader = new AQuery(context);
		if (getIntent() != null && getIntent().getExtras() != null) {
			if (getIntent().getExtras() != null) {
				// The missing extra gives -1, which skips the cache lookup, leaves user null and
				// leads to finish() below.
				personId = getIntent().getExtras().getInt("id", -1);
				if (personId > 0) {
					// The shared cache is keyed by the same int id. A missing entry leaves user
					// null.
					user = (User) PersonInfoContainerNew.sharedCache.get(personId);
				}
			}
		}

		/* Initialize the view controls */
		backButton = (ImageView) findViewById(R.id.menuBackActionBar);
		profileImage = (ImageView) findViewById(R.id.peopleProfileImage);
		chatButton = (Button) findViewById(R.id.peopleChatButton);
		profileNameText = (TextView) findViewById(R.id.peopleProfileName);
		titleText = (TextView) findViewById(R.id.peopleTitle);
		departmentContainer = (LinearLayout) findViewById(R.id.departmentContainer);
		departmentText = (TextView) findViewById(R.id.departmentTextView);
		companyContainer = (LinearLayout) findViewById(R.id.companyContainer);
		companyText = (TextView) findViewById(R.id.companyTextView);
		aboutContainer = (LinearLayout) findViewById(R.id.aboutContainer);
		aboutTitleText = (TextView) findViewById(R.id.aboutUserTitleTextView);
		aboutValueText = (TextView) findViewById(R.id.aboutUserValueTextView);
		specialitiesMainContainer = (LinearLayout) findViewById(R.id.specialitiesMainContainer);
		specialitiesContainer = (FlowLayout) findViewById(R.id.specialitiesContainer);
		reportingStructureContainer = (LinearLayout) findViewById(R.id.reportingStructureContainer);
		reportingStructureText = (TextView) findViewById(R.id.reportingStructureTextView);
		influenceScoreText = (TextView) findViewById(R.id.influenceScoreValueTextView);
		influenceLastWeekText = (TextView) findViewById(R.id.influenceScoreLastWeekTextView);
		socialContainer = (FlowLayout) findViewById(R.id.socialContainer);
		// This field is declared further down, after onDestroy.
		socialTextView = (TextView) findViewById(R.id.socialTextView);
		screenTitleText = (TextView) findViewById(R.id.screen_title_textView_reply);
		loadingContainer = (RelativeLayout) findViewById(R.id.loadingContainer);
		loadingText = (TextView) findViewById(R.id.loadingText);
		editProfileButton = (Button) findViewById(R.id.editProfileButton);
		savePicButton = (Button) findViewById(R.id.saveProfilePic);
		cancelPicButton = (Button) findViewById(R.id.cancelProfilePic);
		takePicButton = (Button) findViewById(R.id.peopleProfileTakePic);
		backButton.setVisibility(View.VISIBLE);
		loadingContainer.setVisibility(View.GONE);
		backButton.setOnClickListener(clickListener);
		screenTitleText.setVisibility(View.VISIBLE);
		screenTitleText.setText(context.getResources().getString(R.string.about_page_menu_title));

		if (user != null) {

			/* Load Influence data */
			loadInfluenceData(false);

			// A profile counts as the logged-in user's only when both the id and the trimmed login
			// name match, ignoring case. The same test gates the edit button and the receiver.
			if (user.id == AppSettings.getLoggedInUserId() && user.login.toString().trim().equalsIgnoreCase(AppSettings.getLoggedInUserLoginName().toString().trim())) {
				/* User is logged-in user */
				chatButton.setVisibility(View.GONE);
				refreshProfileViews();
			} else {
				profileImageUrl = TibbrUtils.extractUrlField(user.profileImageUrl, 5).replace("_small", "_original");
				imageLoader.id(profileImage).image(profileImageUrl, false, false, 0, R.drawable.ic_missing_people_image_medium);

				if (user.fullName != null && user.fullName.trim().length() > 0) {
					profileNameText.setText(user.fullName);
				} else {
					// For a null or blank full name, first "Ana" and last "Ruiz" give "Ana Ruiz".
					// A null part is concatenated as the text "null".
					profileNameText.setText(user.firstName + " " + user.lastName);
				}

				if (user.title != null && user.title.trim().length() > 0) {
					titleText.setVisibility(View.VISIBLE);
					titleText.setText(user.title);
				} else {
					titleText.setVisibility(View.GONE);
				}

				if (user.department != null && user.department.trim().length() > 0) {
					departmentContainer.setVisibility(View.VISIBLE);
					departmentText.setText(user.department);
				} else {
					departmentContainer.setVisibility(View.GONE);
				}

				if (user.company != null && user.company.trim().length() > 0) {
					companyContainer.setVisibility(View.VISIBLE);
					companyText.setText(user.company);
				} else {
					companyContainer.setVisibility(View.GONE);
				}

				if (user.description != null && user.description.trim().length() > 0) {
					aboutContainer.setVisibility(View.VISIBLE);
					aboutValueText.setText(user.description);

					if (user.fullName != null && user.fullName.trim().length() > 0) {
						aboutTitleText.setText(getResources().getString(R.string.about_person_title, user.fullName));
					} else {
						aboutTitleText.setText(getResources().getString(R.string.about_person_title, user.firstName + " " + user.lastName));
					}
				} else {
					aboutContainer.setVisibility(View.GONE);
				}

				takePicButton.setVisibility(View.GONE);
				chatButton.setVisibility(View.VISIBLE);
				editProfileButton.setVisibility(View.GONE);
			}

			// A null or empty status leaves the chat button's text and icon as the layout defines
			// them.
			if (user.currentStatus != null && user.currentStatus.length() > 0) {
				if (user.currentStatus.equalsIgnoreCase("online")) {
					chatButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, context.getResources().getDrawable(R.drawable.ic_available));
					chatButton.setText(context.getResources().getString(R.string.online_text));
				} else {
					chatButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, context.getResources().getDrawable(R.drawable.ic_offline));
					chatButton.setText(context.getResources().getString(R.string.offline_text));
				}
			}
			chatButton.setOnClickListener(clickListener);

			// The follow and unfollow controls in the inflated view are bound from the person's
			// action list, id and private-profile flag.
			new TabletFollowHelper(context).bindPeopleWall(user.actions, view, null, user.id, user.privateProfile);

			if (user.specialities != null && user.specialities.size() > 0) {
				specialitiesMainContainer.setVisibility(View.VISIBLE);
				specialitiesContainer.removeAllViews();

				for (int specialityIndex = 0; specialityIndex < user.specialities.size(); specialityIndex++) {
					// Only zero-length entries are skipped, so a whitespace-only speciality still
					// gets a button.
					if (user.specialities.get(specialityIndex).toString().length() > 0) {
						String specialityTitle = user.specialities.get(specialityIndex).toString();
						Button specialityButton = new Button(context);
						FlowLayout.LayoutParams specialityParams = new FlowLayout.LayoutParams(10, 10);
						specialityButton.setText(specialityTitle);
						specialityButton.setTypeface(Typeface.DEFAULT);
						/* Size in sp */
						specialityButton.setTextSize(2, 14.0F);
						specialityButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.specialities_button_rounded));
						specialityButton.setTextColor(context.getResources().getColor(R.color.grey_black));
						specialitiesContainer.addView(specialityButton, specialityParams);
					}
				}
			} else {
				specialitiesMainContainer.setVisibility(View.GONE);
			}

			// Builds a chain of app-scheme links, each ancestor in list order and then the person,
			// joined by " > ". With ancestors [CEO, VP] the text reads "CEO > VP > person". An
			// empty list yields only the person's own link. At the null check below the string is
			// never null.
			if (user.userAncestors != null) {
				reportingStructureContainer.setVisibility(View.VISIBLE);
				boolean isFirst = true;
				String reportingStructure = null;
				for (int parentsCount = 0; parentsCount < user.userAncestors.size(); parentsCount++) {

					if (isFirst) {
						reportingStructure = "<a href='" + "com.tibco.tibbr.android://tibbr/" + "User" + "/" + escapeHtml(user.userAncestors.get(parentsCount).id) + "/"
								+ escapeHtml(user.userAncestors.get(parentsCount).fullName) + "'> " + escapeHtml(user.userAncestors.get(parentsCount).fullName) + " </a>";
						isFirst = false;

					} else {
						reportingStructure = reportingStructure + " > " + "<a href='" + "com.tibco.tibbr.android://tibbr/" + "User" + "/"
								+ escapeHtml(user.userAncestors.get(parentsCount).id) + "/" + escapeHtml(user.userAncestors.get(parentsCount).fullName) + "'> "
								+ escapeHtml(user.userAncestors.get(parentsCount).fullName) + " </a>";
					}
				}

				if (isFirst) {

					reportingStructure = "<a href='" + "com.tibco.tibbr.android://tibbr/" + "User" + "/" + escapeHtml(user.id) + "/" + escapeHtml(user.fullName) + "'> " + escapeHtml(user.fullName)
							+ " </a>";
				} else {
					reportingStructure = reportingStructure + " > " + "<a href='" + "com.tibco.tibbr.android://tibbr/" + "User" + "/" + escapeHtml(user.id) + "/" + escapeHtml(user.fullName)
							+ "'> " + escapeHtml(user.fullName) + " </a>";
				}

				if (reportingStructure != null) {
					// setMovementMethod must come before applyNoUnderlineLinks, whose Spannable
					// cast relies on the text being stored as spannable.
					reportingStructureText.setText(Html.fromHtml(reportingStructure));
					reportingStructureText.setMovementMethod(LinkMovementMethod.getInstance());
					applyNoUnderlineLinks(reportingStructureText);
				}

			} else {
				reportingStructureContainer.setVisibility(View.GONE);
			}

			// The non-owner branch above already hid this button, and this test reveals it only
			// for the logged-in user.
			if (user.id == AppSettings.getLoggedInUserId() && user.login.toString().trim().equalsIgnoreCase(AppSettings.getLoggedInUserLoginName().toString().trim())) {
				editProfileButton.setVisibility(View.VISIBLE);
			}

			editProfileButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View view) {
					Intent editProfileIntent = new Intent(context, UIEditProfile.class);
					context.startActivity(editProfileIntent);
				}
			});

			// Save and cancel stay hidden until stageProfilePicture shows them for a staged
			// picture.
			savePicButton.setVisibility(View.GONE);
			cancelPicButton.setVisibility(View.GONE);

			savePicButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View view) {
					uploadProfilePicture(false);
				}
			});

			// Only the preview is reverted. pendingFileInfo keeps the staged file, but save is
			// hidden and the next pick replaces that file anyway.
			cancelPicButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View view) {
					ImageView profileImage1 = (ImageView) findViewById(R.id.peopleProfileImage);
					imageLoader.id(profileImage1).image(profileImageUrl, false, false, 400, 0);
					savePicButton.setVisibility(View.GONE);
					cancelPicButton.setVisibility(View.GONE);
					takePicButton.setVisibility(View.VISIBLE);
				}
			});

			takePicButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View view) {
					// Kept in a field because onRequestPermissionsResult calls
					// photoPicker.captureImage after the camera permission is granted.
					photoPicker = new MediaPicker(context, UIAboutPeopleScreen.this);
					photoPicker.showOptions();

				}
			});

			// Shows 0 and a zero change as placeholders. The loaded scores come through
			// messageHandler, which runs only after onCreate returns, so these zeros do not
			// replace them.
			updateInfluenceViews(0, 0);
			if (user.linkedinProfileUrl != null && user.linkedinProfileUrl.trim().length() > 0) {
				socialTextView.setVisibility(View.VISIBLE);
				socialContainer.removeAllViews();

				// Copied to a final local so the click listener can capture it. The link opens
				// through ACTION_VIEW.
				final String linkedinUrl = user.linkedinProfileUrl;
				Button socialButton = new Button(context);
				FlowLayout.LayoutParams socialParams = new FlowLayout.LayoutParams(10, 10);
				socialButton.setText("Linkedin");
				socialButton.setTypeface(Typeface.DEFAULT);
				/* Size in sp */
				socialButton.setTextSize(2, 14.0F);
				socialButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.specialities_button_rounded));
				socialButton.setTextColor(context.getResources().getColor(R.color.grey_black));
				socialButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(linkedinUrl));
						startActivity(browser);
					}
				});
				socialContainer.addView(socialButton, socialParams);
			} else {
				socialTextView.setVisibility(View.GONE);
			}

		} else
			finish();
		// Registered even when user is null and the activity is finishing. Registration always
		// happens here, so the unregister in onDestroy always has a match.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("TIBBR_PROFILE_CHANGE");
		registerReceiver(profileChangeReceiver, intentFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
	}

	/**
	 * Receives the broadcast messageHandler sends after an upload, as well as any other
	 * "TIBBR_PROFILE_CHANGE" sent with the app's broadcast permission.
	 */
	BroadcastReceiver profileChangeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The logged-in user's profile changed, so reload the views when they show that profile
			if (user != null && user.id == AppSettings.getLoggedInUserId() && user.login.toString().trim().equalsIgnoreCase(AppSettings.getLoggedInUserLoginName().toString().trim())) {
				refreshProfileViews();
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		setResult(RESULT_OK);
		unregisterReceiver(profileChangeReceiver);
	}

	private TextView socialTextView;

	
	@Override
	public void onGesturePerformed(GestureOverlayView overlayView, Gesture gesture) {
		ArrayList<Prediction> predictions = gestureLibrary.recognize(gesture);

		for (Prediction prediction : predictions) {
			if (prediction.score > 1.0) {
				if (prediction.name.toString().equalsIgnoreCase("swipe")) {
					finish();
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		overridePendingTransition(R.anim.hold, R.anim.push_out_to_right);
	}

	@Override
	public void onRequestFailed(Object result, IURLRequest request) {
		// Only failures whose message contains "No peer certificate" lead to the retry dialog. Any
		// other failure of the picture upload hides the overlay (the upload request shows its own
		// error dialog, and tells of a server refusal without a request). The result is cast to
		// Exception.
		if (!(result == null || request == null || request.getRequestTag() == null)) {
			Exception ex = null;
			if (result != null) {
				ex = (Exception) result;
			}
			if (ex != null && ex.getMessage() != null && ex.getMessage().contains("No peer certificate") && request.getRequestTag().equals("GET_INFLUENCE_DATA")) {
				/* Need to retry */
				messageHandler.sendEmptyMessage(influenceRetryWhat);
			} else if (ex != null && ex.getMessage() != null && ex.getMessage().contains("No peer certificate") && request.getRequestTag().equals("TABLETPROFILEPIC")) {
				/* Need to retry */
				messageHandler.sendEmptyMessage(profilePicRetryWhat);
				return;
			}
		}
		// A null request also hides the overlay, since its tag cannot be checked. Influence
		// failures without the certificate message fall through here and leave the placeholder
		// zeros showing.
		if (request == null || "TABLETPROFILEPIC".equals(request.getRequestTag())) {
			messageHandler.sendEmptyMessage(profilePicFailedWhat);
		}
	}

	@Override
	public void onRequestFinished(IURLRequest request) {
		String uniqueId = request.getRequestTag();
		IResponse response = request.getResponse();

		if (uniqueId != null && uniqueId.equals("GET_INFLUENCE_DATA")) {

			try {
				JSONObject influenceData = (JSONObject) response.getBody();
				// Null score fields become 0. {"current_score":12,"last_score":null} stores 12 and
				// 0, so the screen shows 12 with a change of 12.
				currentScore = influenceData.isNull("current_score") ? 0 : influenceData.getInt("current_score");
				lastScore = influenceData.isNull("last_score") ? 0 : influenceData.getInt("last_score");
				messageHandler.sendEmptyMessage(influenceLoadedWhat);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (uniqueId.equalsIgnoreCase("TABLETPROFILEPIC")) {
			AppSettings.getInstance();
			int loggedInUserID = Integer.valueOf(AppSettings.getLoggedInUserId()).intValue();
			HashMap<String, String> fileDetails = new HashMap<String, String>();
			Message message = new Message();
			message.what = profileLoadedWhat;
			// The handler casts this body to JSONObject, and a failed cast is caught and logged
			// there after the overlay is hidden.
			message.obj = response.getBody();
			messageHandler.sendMessage(message);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 128:
			if (PermissionHelper.allGranted(grantResults)) {
				photoPicker.captureImage();
			} else {
				PermissionHelper.showDeniedPermissions(this, permissions);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

}
