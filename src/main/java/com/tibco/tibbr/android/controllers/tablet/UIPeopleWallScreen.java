/*
 * Shows one user's wall on a tablet as a staggered grid of messages, inside a transparent gesture
 * overlay where a recognised swipe closes the screen. onCreate finds the wall's user from intent
 * extras or a deep-link URI, registers broadcast receivers, sizes the columns and starts a network
 * check. Once that check reports a connection, the adapter is attached and messages load, and
 * scrolling to the end loads more. Each receiver turns its intent into a Handler message whose
 * what code picks the grid update, so grid changes run through messageHandler. Files picked from a
 * file picker, the gallery or the camera are rotated and their paths rewritten, then held as the
 * pending file that uploadProfilePicture sends; the request's result or certificate error returns
 * through the same handler.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.GestureOverlayView.OnGesturePerformedListener;
import android.gesture.Prediction;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.util.AQUtility;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters2.MessageListAdapter;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.controllers.UILoginScreen;
import com.tibco.tibbr.android.controllers.UIQueryMessageDetailScreen;
import com.tibco.tibbr.android.controllers.helpers.tablet.CustomViewFlipper;
import com.tibco.tibbr.android.controllers.helpers.tablet.SpecialMenu;
import com.tibco.tibbr.android.controllers.helpers.tablet.ViewBinder;
import com.tibco.tibbr.android.controllers.helpers.tablet.ListItem;
import com.tibco.tibbr.android.request.ProfileUpdateRequest;
import com.tibco.tibbr.android.request.cache.MessageCache;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.ItemClickHandler;
import com.tibco.tibbr.android.contracts.LayoutHolder;
import com.tibco.tibbr.android.contracts.TextCallback;
import com.tibco.tibbr.android.ui.AdjustableViews;
import com.tibco.tibbr.android.ui.CertificateErrorDialog;
import com.tibco.tibbr.android.ui.MediaPicker;
import com.tibco.tibbr.android.ui.StaggeredGridView;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;
import com.tibco.tibbr.android.utilities.NetworkState;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.permissions.PermissionHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import com.tibco.tibbr.android.utilities.AppConstants;

/**
 * Implements the adapter, network-check, request, item-click and layout callbacks, so each of
 * those collaborators calls back into this activity with this as the delegate.
 */
public class UIPeopleWallScreen extends FragmentActivity implements
		OnGesturePerformedListener, ViewBinder, INetChecker,
		IRequestDelegate, ItemClickHandler, LayoutHolder {
	/** Message map. */
	public static HashMap messageMap = new HashMap();
	/** App context. */
	public Context appContext;
	/**
	 * Backs the grid. The handler treats item 0 as the profile entry (about, status, specialities,
	 * image) and passes index 1 to setAt for newly posted messages.
	 */
	private MessageListAdapter adapter;
	private RelativeLayout wallLoadingLayout;
	/**
	 * Can be set by several sources in onCreate; the last assignment that runs wins.
	 */
	private int userId;
	private String displayName;
	private String userName;
	private StaggeredGridView peopleGrid;
	private RelativeLayout seeMoreProgressLayout;
	private Message2 selectedMessage;
	private CustomViewFlipper viewFlipper;
	/**
	 * Starts as the raw display width in pixels; computeColumnWidth then scales it by orientation
	 * and density.
	 */
	private int wallWidth;
	TibbrUtils dimensionHelper;
	private SpecialMenu arcMenu;
	private ImageView notificationIcon;
	private Button notificationCountButton;
	private GestureLibrary gestureLibrary;
	private String selectedFileName;
	private String selectedFilePath;
	/**
	 * Yields one id per onActivityResult call. The id keys selectedFiles and is stored with the
	 * pending file, and it is used up even when the result adds no file.
	 */
	private AtomicInteger requestCounter;
	private ExifInterface exifInterface;
	private Bitmap sourceBitmap;
	private Bitmap rotatedBitmap;
	private RelativeLayout customMessageLayout;
	private NetworkCheckTask loadWallTask;
	/**
	 * The most recently picked file, with keys "filename", "filePath" and "id"; each pick replaces
	 * it and uploadProfilePicture reads it.
	 */
	private HashMap<String, Object> pendingFileInfo;
	/**
	 * Set only through setBusy; onScroll will not request another page while it is true.
	 */
	boolean loadingMore;
	/**
	 * Cleared when a load-more request starts; isEmpty returns it to the adapter.
	 */
	boolean canLoadMoreFlag;
	public String wallOwnerId;
	public String wallOwnerName;

	/**
	 * Its visibility decides whether rotation, resume, scrolling and opening a detail recompute
	 * the column width.
	 */
	public FrameLayout arcMenuContainer;
	Animation slideInAnimation;
	public Button consumeClickButton;

	public GestureOverlayView gestureOverlay;

	@Override
	public RelativeLayout getContainer() {
		return wallLoadingLayout;
	}

	/**
	 * Starts the new-post flow: it sets the flag that postMessageReceiver checks, animates the
	 * tapped cell and opens the tablet post composer for the wall owner. Exceptions from opening
	 * the composer are swallowed, so a failure leaves only the animation.
	 */
	@Override
	public void bindView(int position, View v) {

		// postMessageReceiver inserts an incoming post only when AppSettings.isPeopleSendPost()
		// holds, so this call decides whether the posted message is added to this grid.
		AppSettings.markPeopleSendPost();
		slideInAnimation = AnimationUtils.loadAnimation(appContext,
				R.anim.slide_in_up);

		v.startAnimation(slideInAnimation);
		v.setClickable(true);
		v.setFocusable(true);

		try {
			// Opens the composer with "public" visibility and "u" as the target type for
			// wallOwnerId.
			TibbrUtils.openTabletMessagePost(appContext, position,
					wallOwnerId, wallOwnerName,
					"public",
					"u", false);
		} catch (Exception e) {

		}
	}

	/**
	 * Opens the tapped message in a detail screen for result code 11, which onActivityResult uses
	 * to refresh the reply count. Position 0 is the profile entry and is ignored. Messages of type
	 * "query" (compared without case) go to the query detail screen and all others to the standard
	 * one; both get the same bundle.
	 */
	public void openMessageDetail(final int position, boolean isReplyClicked) {

		if (position != 0) {

			// While the arc menu shows, a column-width recompute is posted to the handler before
			// the detail opens.
			if (arcMenuContainer.getVisibility() == View.VISIBLE) {
				requestLayoutUpdate();
			}
			selectedMessage = (Message2) peopleGrid.getAdapter()
					.getItem(position);

			if (selectedMessage != null) {
				if (!selectedMessage.messageType.equalsIgnoreCase("query")) {
					
					// The message is marked read locally before the detail opens, so the cell
					// shows it as read when the grid redraws.
					selectedMessage.readState = "read";
					selectedMessage.flags = 0;

					// Clearing first leaves the shared static map with exactly one entry, the
					// message about to be shown.
					messageMap.clear();
					messageMap.put(selectedMessage.id, selectedMessage);

					Intent messageDedailIntent = new Intent(appContext,
							UIMessageDetailScreen.class);
					Bundle mBundle = new Bundle();
					mBundle.putInt("position", position);
					// The detail screen receives the message id, the grid position and whether the
					// reply button started this.
					mBundle.putInt("messageId", selectedMessage.id);
					mBundle.putBoolean("isReplyClick", isReplyClicked);
					mBundle.putString("screen", "UIUserWallScreenNew");
					messageDedailIntent.putExtras(mBundle);
					startActivityForResult(messageDedailIntent, 11);

					HashMap parameters = new HashMap();
					parameters.put("parent_id", String
							.valueOf(AppSettings.getLoggedInUserId()));
					AppSettings.getInstance();
				} else {
					selectedMessage.readState = "read";
					selectedMessage.flags = 0;

					messageMap.clear();
					messageMap.put(selectedMessage.id, selectedMessage);

					Intent messageDedailIntent = new Intent(appContext,
							UIQueryMessageDetailScreen.class);
					Bundle mBundle = new Bundle();
					mBundle.putInt("position", position);
					mBundle.putInt("messageId", selectedMessage.id);
					mBundle.putBoolean("isReplyClick", isReplyClicked);
					mBundle.putString("screen", "UIUserWallScreenNew");
					messageDedailIntent.putExtras(mBundle);
					startActivityForResult(messageDedailIntent, 11);

					HashMap parameters = new HashMap();
					parameters.put("parent_id", String
							.valueOf(AppSettings.getLoggedInUserId()));
					AppSettings.getInstance();
				}

			}
		}

	}

	/**
	 * Flips the tapped card to show an action panel on its back. Any card already flipped is first
	 * turned back by onDismiss. The flip runs only while frontShown is true, and the flipped view
	 * and flipper are kept so onDismiss can reverse it.
	 */
	@Override
	public void onItemAction(View v, Message2 messageModel,
			MessageListAdapter messageListAdapter,
			TextCallback results) {
		onDismiss();
		if (frontShown) {
			flippedView = v;
			viewFlipper = (CustomViewFlipper) flippedView
					.findViewById(R.id.tibViewFlipper);

			RelativeLayout backView = (RelativeLayout) flippedView
					.findViewById(R.id.backActionView);
			// Clears the back panel first, so flipping the same card again never stacks a second
			// action view.
			backView.removeAllViews();

			int selectedPosition = AdjustableViews.selectedPosition;
			v.getHeight();

			// The AdjustableViews panel gets the message, adapter, callback and this activity as
			// its item-click handler.
			AdjustableViews adjustableView = new AdjustableViews(appContext,
					messageModel, messageListAdapter, results, this, null);

			backView.addView(adjustableView);

			viewFlipper.setInAnimation(appContext, R.anim.left_in);
			viewFlipper.setOutAnimation(appContext, R.anim.hold);
			// Shows the back face with left_in as the enter animation and hold as the exit;
			// onDismiss uses the reverse pair.
			viewFlipper.showNext();
			frontShown = false;

		}
	}

	/**
	 * Result of the NetworkCheckTask started in onCreate. The adapter is attached to the grid only
	 * on NETOK, and the first page is then loaded with loadMessages(false). Any other state hides
	 * the grid and shows the custom message container.
	 */
	@Override
	public void onNetworkChecked(Object message) {
		if (message.equals(NetworkCheckTask.ConnectionState.NETOK)) {
			peopleGrid.setAdapter(adapter);
			adapter.loadMessages(false);
		} else {
			peopleGrid.setVisibility(View.GONE);
			customMessageLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Updates the follower list of the profile item (grid item 0) from the action strings returned
	 * by a follow request. If the returned actions include "unfollow", the user now follows, so
	 * the logged-in user is added and followersTotal rises by one, for example "12" becomes "13".
	 * Otherwise each follower whose id matches the logged-in user is removed and the total drops
	 * by one per removal. A null or empty list changes nothing, and followersTotal must parse as
	 * an integer.
	 */
	public void updateFollowState(ArrayList message) {
		if (message != null) {
			if (message.size() > 0) {
				Message2 msg = (Message2) peopleGrid.getAdapter().getItem(0);
				if (msg.messageSettings != null) {
					// The new action list replaces the old one, so the profile card's buttons show
					// the new state when the grid redraws.
					msg.messageSettings.actions = message;
				}
				// Built from the stored login details so the follower entry matches the current
				// user's name and picture.
				User user = new User();
				user.id = AppSettings.getLoggedInUserId();
				user.firstName = AppSettings.getUserFirstName();
				user.lastName = AppSettings.getUserLastName();
				user.fullName = AppSettings.getUserName();
				user.profileImageUrl = AppSettings.getLoggedInUserProfileImage();

				if (message != null) {
					if (message.contains("unfollow")) {
						if (msg.messageSettings != null) {
							msg.messageSettings.followers.add(user);
							msg.messageSettings.followersTotal = Integer.toString(Integer
									.parseInt(msg.messageSettings.followersTotal) + 1);

						}

					} else {
						if (msg.messageSettings != null) {
							for (int model = 0; model < msg.messageSettings.followers
									.size(); model++) {
								if (msg.messageSettings.followers.get(model).id == AppSettings
										.getLoggedInUserId()) {
									msg.messageSettings.followers.remove(model);
									msg.messageSettings.followersTotal = Integer
											.toString(Integer
													.parseInt(msg.messageSettings.followersTotal) - 1);

								}

							}

						}
					}
				}
				// Redraws once, after both the action list and the follower data have changed.
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Shows or hides the load-more progress strip and records the state in loadingMore, which
	 * gates onScroll.
	 */
	@Override
	public void setBusy(boolean busyFlag) {
		if (busyFlag == true) {
			seeMoreProgressLayout.setVisibility(View.VISIBLE);
		} else {
			seeMoreProgressLayout.setVisibility(View.GONE);
		}
		loadingMore = busyFlag;
	}

	/**
	 * Sends the pending file as the logged-in user's new profile image. The loading overlay
	 * appears first and stays up until the handler's profile-update branch hides it. The request
	 * is tagged "TABLETPROFILEPIC" so onRequestFailed can tell it apart, and useCache is true when
	 * the certificate dialog retries it.
	 */
	public void uploadProfilePicture(boolean useCache) {
		loadingContainer.setVisibility(View.VISIBLE);
		loadingContainer.bringToFront();
		String profilePictureUpdateUrlPath = TibbrUtils
				.buildFullUrl(ApiUrls
						.buildLoggedInUserUrl(AppSettings.getLoggedInUserId()));
		ProfileUpdateRequest _request = new ProfileUpdateRequest(appContext);
		_request.useCache = useCache;
		_request.delegate = this;
		// getPendingFileInfo also resets hasPendingFile, so each call here clears that flag.
		if (getPendingFileInfo() != null) {
			if (getPendingFileInfo().get("filename").toString() != null
					&& getPendingFileInfo().get("filePath") != null) {
				// The file goes up under the form field "user[profile_image]", with its local path
				// and display name.
				_request.setCredentials("user[profile_image]", getPendingFileInfo().get("filePath").toString(), getPendingFileInfo().get("filename").toString());
			}
			// Runs whenever pending info exists; the file is attached only when both its name and
			// path are present.
			_request.execute(profilePictureUpdateUrlPath,
					new ArrayList(),
					"TABLETPROFILEPIC");
		} else {
			// With nothing pending no request is made and the overlay is hidden again.
			loadingContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Redraws the grid once after 1.5 seconds; the 1 second ticks do nothing. The handler starts
	 * one for what code 34, sent by wallRefreshReceiver.
	 */
	private final class RefreshTimer extends CountDownTimer {
		public RefreshTimer() {
			super(1500, 1000);
		}

		@Override
		public void onFinish() {
			try {
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}

	}

	/**
	 * Turns a flipped card back to its front using the hold and right_out animations. It does
	 * nothing when no card is flipped, so scrolling and onItemAction can call it every time.
	 */
	@Override
	public void onDismiss() {
		if (!frontShown && flippedView != null) {
			viewFlipper.setInAnimation(appContext, R.anim.hold);
			viewFlipper.setOutAnimation(appContext, R.anim.right_out);
			viewFlipper.showPrevious();
			frontShown = true;

		}
	}

	/**
	 * Resets wallWidth to the full display width in pixels, then lets computeColumnWidth scale it.
	 * The density and height values read here are not used later.
	 */
	@SuppressWarnings("deprecation")
	private void initScreenWidth() {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		float density = appContext.getResources().getDisplayMetrics().density;
		int hdpi = displayMetrics.heightPixels;
		int wdpi = displayMetrics.widthPixels;
		wallWidth = displayMetrics.widthPixels;
		computeColumnWidth();
	}

	/**
	 * Sets wallWidth to a share of the display width, chosen by orientation and density, and
	 * rebuilds the arc menu. The share is dipToPixels of the pixel width times a factor, truncated
	 * by intValue. Portrait uses 0.43 at density 1.6 or above and 0.75 for density above 1 up to
	 * 1.5. Landscape uses 0.27 and 0.54 for the same ranges.
	 */
	public void computeColumnWidth() {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);

		switch (appContext.getResources().getConfiguration().orientation) {
		case Configuration.ORIENTATION_PORTRAIT: {

			// A density above 1.5 but below 1.6 matches none of the three branches, so wallWidth
			// keeps the raw pixel width and the arc menu is not rebuilt.
			if (appContext.getResources().getDisplayMetrics().density >= 1.6) {

				wallWidth = displayMetrics.widthPixels;
				Double temp = (TibbrUtils.dipToPixels(appContext.getResources(),
						wallWidth)) * 0.43;
				wallWidth = temp.intValue();
				setupArcMenu();

			} else if (appContext.getResources().getDisplayMetrics().density > 1
					&& appContext.getResources().getDisplayMetrics().density <= 1.5) {
				wallWidth = displayMetrics.widthPixels;
				Double temp = (TibbrUtils.dipToPixels(appContext.getResources(),
						wallWidth)) * 0.75;
				wallWidth = temp.intValue();
				setupArcMenu();

			} else if (appContext.getResources().getDisplayMetrics().density <= 1) {
				wallWidth = displayMetrics.widthPixels;
				// At density 1 or lower only widths of exactly 600 (0.98) and 800 (0.88) are
				// scaled; any other width keeps the raw pixel count, though the menu is still
				// rebuilt below.
				switch (displayMetrics.widthPixels) {
				case 600:
					Double temp = (TibbrUtils.dipToPixels(appContext
							.getResources(), wallWidth)) * 0.98;
					wallWidth = temp.intValue();
					break;
				case 800:
					Double temp800 = (TibbrUtils.dipToPixels(appContext
							.getResources(), wallWidth)) * 0.88;
					wallWidth = temp800.intValue();
				}

				setupArcMenu();
			}

		}
			break;
		case Configuration.ORIENTATION_LANDSCAPE: {

			if (appContext.getResources().getDisplayMetrics().density >= 1.6) {
				wallWidth = displayMetrics.widthPixels;
				Double temp = (TibbrUtils.dipToPixels(appContext.getResources(),
						wallWidth)) * 0.27;
				wallWidth = temp.intValue();
				setupArcMenu();
			} else if (appContext.getResources().getDisplayMetrics().density > 1
					&& appContext.getResources().getDisplayMetrics().density <= 1.5) {
				wallWidth = displayMetrics.widthPixels;
				Double temp = (TibbrUtils.dipToPixels(appContext.getResources(),
						wallWidth)) * 0.54;
				wallWidth = temp.intValue();
				setupArcMenu();

			} else if (appContext.getResources().getDisplayMetrics().density <= 1) {
				wallWidth = displayMetrics.widthPixels;
				// Low-density landscape scales widths of exactly 1024 (0.68) and 1280 (0.545); the
				// default case keeps the raw width but still rebuilds the menu.
				switch (displayMetrics.widthPixels) {
				case 1024:
					Double temp1024 = (TibbrUtils.dipToPixels(appContext
							.getResources(), wallWidth)) * 0.68;
					wallWidth = temp1024.intValue();
					setupArcMenu();

					break;
				case 1280:
					Double temp1280 = (TibbrUtils.dipToPixels(appContext
							.getResources(), wallWidth)) * 0.545;
					wallWidth = temp1280.intValue();
					setupArcMenu();

					break;
				default:

					setupArcMenu();

				}

			}

		}
			break;
		}

	}

	/**
	 * Builds a new arc menu from five entries that share the camera icon and the label "a", and
	 * puts it in arcMenuContainer. A hidden 200 by 200 dp click-catching button goes in first and
	 * the menu after it, at wrap-content by 210 dp with a 5 dp top margin. This runs on every
	 * width recompute, so the container is emptied first to keep views from piling up.
	 */
	private void setupArcMenu() {
		ArrayList<ListItem> arcList = new ArrayList<ListItem>();

		ListItem item1 = new ListItem();
		item1.label = "a";
		item1.value = R.drawable.ic_tablet_arc_camera;
		arcList.add(item1);

		ListItem item2 = new ListItem();
		item2.label = "a";
		item2.value = R.drawable.ic_tablet_arc_camera;
		arcList.add(item2);

		ListItem item3 = new ListItem();
		item3.label = "a";
		item3.value = R.drawable.ic_tablet_arc_camera;
		arcList.add(item3);

		ListItem item4 = new ListItem();
		item4.label = "a";
		item4.value = R.drawable.ic_tablet_arc_camera;
		arcList.add(item4);

		ListItem item5 = new ListItem();
		item5.label = "a";
		item5.value = R.drawable.ic_tablet_arc_camera;
		arcList.add(item5);

		consumeClickButton = (Button) findViewById(R.id.buttonConsumeClickForArcMenu);
		consumeClickButton.setVisibility(View.GONE);

		FrameLayout.LayoutParams conButtonParams = new FrameLayout.LayoutParams(
				dimensionHelper.dpToPx(200), dimensionHelper.dpToPx(200));

		arcMenu = new SpecialMenu(this, arcList);
		// This activity receives the menu's callbacks.
		arcMenu.setspecialmenuCallBack(this);

		// Raised above the grid so the menu draws over the cells.
		arcMenuContainer.bringToFront();

		FrameLayout.LayoutParams tempParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				dimensionHelper.dpToPx(210));
		tempParams.setMargins(0, dimensionHelper.dpToPx(5), 0, 0);

		if (arcMenuContainer.getChildCount() > 0) {
			arcMenuContainer.removeAllViews();
		}
		arcMenuContainer.addView(consumeClickButton, conButtonParams);
		arcMenuContainer.addView(arcMenu, tempParams);

	}

	/**
	 * What codes for messageHandler. Each receiver or callback posts one of these, and 34, 35 and
	 * 40 are also used as literals. profileUpdateWhat shares the value 11 with the detail request
	 * code, but the two are separate namespaces.
	 */
	private int addPostMessageWhat = 4;
	private int aboutEditedWhat = 44;
	/**
	 * Card flip state shared by onItemAction and onDismiss; true means no card shows its back.
	 */
	private boolean frontShown = true;
	private View flippedView = null;
	private int notificationCount = 0;
	/**
	 * Every picked path is appended here, repeats included, and each new pick is checked against
	 * it to catch duplicates.
	 */
	ArrayList<String> selectedFilePaths = new ArrayList<String>();
	/**
	 * Holds the name and path of each accepted pick, keyed by the requestCounter id.
	 */
	HashMap<Integer, HashMap<String, String>> selectedFiles = new HashMap<Integer, HashMap<String, String>>();
	int certificateErrorWhat = 101;
	private final int layoutUpdateWhat = 111;
	public final int profileUpdateWhat = 11;
	public final int inAppNotificationWhat = 35;
	protected int statusEditedWhat = 998;

	/**
	 * Not a plain getter: it sets hasPendingFile to false before returning the map, which may be
	 * null.
	 */
	public HashMap<String, Object> getPendingFileInfo() {
		hasPendingFile = false;
		return pendingFileInfo;
	}

	public RelativeLayout getLoadingContainer() {
		return loadingContainer;
	}

	public RelativeLayout loadingContainer;
	/** No pull-to-refresh on this screen: stays null, and the row holders check for that. */
	public android.support.v4.widget.SwipeRefreshLayout refreshLayout;
	public TextView loadingText;

	/**
	 * appContext refers to this activity, so receiver registration, intents and dialogs made
	 * through it all belong to this activity.
	 */
	public UIPeopleWallScreen() {
		appContext = this;
		dimensionHelper = new TibbrUtils(appContext);
	}

	/**
	 * Rotates a photo upright from its EXIF orientation and returns the path to use. Codes 3, 6
	 * and 8 map to 180, 90 and 270 degrees. The image is decoded at inSampleSize 8, so a 4000 by
	 * 3000 photo becomes 500 by 375. The rotated copy is saved as a PNG in the cache directory
	 * under the original file name and added to the media store. Any other orientation, or an
	 * IOException, returns the input path unchanged.
	 */
	private String fixImageOrientation(String filepath) {
		try {
			exifInterface = new ExifInterface(filepath.toString());

			if (exifInterface.getAttributeInt("Orientation", 0) == 3
					|| exifInterface.getAttributeInt("Orientation", 0) == 8
					|| exifInterface.getAttributeInt("Orientation", 0) == 6) {

				BitmapFactory.Options bfo;
				bfo = new BitmapFactory.Options();
				bfo.inSampleSize = 8;
				bfo.inScaled = true;

				sourceBitmap = BitmapFactory.decodeFile(filepath, bfo);

				Matrix matrix = new Matrix();
				int orientation = exifInterface.getAttributeInt("Orientation", 0);
				// For example, orientation 6 is neither 3 nor 8, so the matrix turns the image 90
				// degrees.
				matrix.postRotate(orientation == 3 ? 180 : (orientation == 8 ? 270 : 90));
				rotatedBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0,
						sourceBitmap.getWidth(), sourceBitmap.getHeight(),
						matrix, true);

				File file = new File(getCacheDir(), new File(filepath).getName());
				FileOutputStream out = new FileOutputStream(file);

				// Quality 100 is given, but PNG compression is lossless.
				rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

				out.flush();
				out.close();
				// Adds the rotated copy to the device's media store, titled and described with the
				// file name.
				MediaStore.Images.Media.insertImage(getContentResolver(),
						file.getAbsolutePath(), file.getName(), file.getName());
				return file.getAbsolutePath();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return filepath;

	}

	/**
	 * Set by addSelectedFile and cleared by getPendingFileInfo.
	 */
	public boolean hasPendingFile = false;

	/**
	 * Sends an edited status text to the handler, which writes it into the profile item.
	 */
	private BroadcastReceiver statusEditReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Message msg = new Message();
			msg.what = statusEditedWhat;
			msg.obj = intent.getExtras().getString("editedStatusMessage");
			messageHandler.sendMessage(msg);
		}
	};

	/**
	 * Shows the badge only while the notification icon is visible and the count is positive. The
	 * stored count and the badge text update on every broadcast, zero included.
	 */
	private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (notificationIcon.getVisibility() == View.VISIBLE
					&& intent.getIntExtra("nCount", 0) > 0) {
				notificationCountButton.setVisibility(View.VISIBLE);
			}
			notificationCount = intent.getIntExtra("nCount", 0);
			notificationCountButton.setText("" + notificationCount);
		}
	};

	/**
	 * Passes a posted message to the handler for insertion, but only when the post was started
	 * from this screen (see bindView).
	 */
	private BroadcastReceiver postMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (AppSettings.isPeopleSendPost()) {
				Message msg = new Message();
				msg.what = addPostMessageWhat;
				msg.obj = (Message2) intent.getExtras().get("messageModel");
				messageHandler.sendMessage(msg);
			}
		}
	};

	/**
	 * Unlike most receivers this one catches exceptions, so an intent without extras is logged
	 * rather than crashing.
	 */
	private BroadcastReceiver aboutEditReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				Message msg = new Message();
				msg.what = aboutEditedWhat;
				msg.obj = intent.getExtras().getString("editedAboutText");
				messageHandler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	protected int specialitiesEditedWhat = 90;

	/**
	 * Sends the edited specialities list to the handler for the profile item.
	 */
	private BroadcastReceiver specialtiesEditReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Message msg = new Message();
			msg.what = specialitiesEditedWhat;
			msg.obj = intent.getExtras().getStringArrayList("editedSpecialities");
			messageHandler.sendMessage(msg);
		}
	};

	/**
	 * Code 34 leads to a grid redraw 1.5 seconds later through RefreshTimer.
	 */
	private BroadcastReceiver wallRefreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Message msg = new Message();
			msg.what = 34;
			messageHandler.sendMessage(msg);

		}
	};

	/**
	 * Applies every grid change posted by the receivers and request callbacks. The about,
	 * specialities, status and profile-image branches change grid item 0's messageSettings. A
	 * shared message is passed to setAt at index 0 and a new post at index 1. Each grid branch
	 * ends by redrawing with notifyDataSetChanged.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == shareMessageWhat) {
				adapter.setAt(msg.obj, 0);
				adapter.notifyDataSetChanged();
			}else if (msg.what == 34) {
				new RefreshTimer().start();
			} else if (msg.what == aboutEditedWhat) {
				final Message2 profileInfo = adapter.getItem(0);
				profileInfo.messageSettings.description = (String) msg.obj;
				adapter.notifyDataSetChanged();
			} else if (msg.what == specialitiesEditedWhat) {
				final Message2 profileInfo = adapter.getItem(0);
				profileInfo.messageSettings.specialities = (ArrayList) msg.obj;
				adapter.notifyDataSetChanged();
			} else if (msg.what == statusEditedWhat) {
				final Message2 profileInfo = adapter.getItem(0);
				profileInfo.messageSettings.statusMessage = (String) msg.obj;
				adapter.notifyDataSetChanged();
			} else if (msg.what == addPostMessageWhat) {
				adapter.setAt(msg.obj, 1);
				adapter.notifyDataSetChanged();
			} else if (msg.what == profileUpdateWhat) {
				try {
					loadingContainer.setVisibility(View.GONE);
					JSONObject userObject = ((JSONObject) msg.obj);
					if (userObject != null) {
						if (userObject.has("profile_image_url")) {
							String imageUrl = userObject.get("profile_image_url").toString();
							AppSettings.setLoggedInUserProfileImage(imageUrl);
							Message2 profileInfo = adapter.getItem(0);
							profileInfo.messageSettings.profileImageUrl = userObject
									.get("profile_image_url").toString();

						}
						Intent gridGraphics = new Intent("TIBBR_PROFILE_CHANGE");
						sendBroadcast(gridGraphics);

						Intent FOUR = new Intent("refreshmywall");
						sendBroadcast(FOUR);
						adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (msg.what == inAppNotificationWhat) {
				CertificateErrorDialog dialog = new CertificateErrorDialog(
						appContext);
				dialog.show();
			} else if (msg.what == layoutUpdateWhat) {
				computeColumnWidth();
			}else if (msg.what == 40) {
					if(selectedMessage !=null){
						if(adapter !=null){
							adapter.remove(selectedMessage);
							adapter.notifyDataSetChanged();
						}
					}
					
			}
			else if (msg.what == certificateErrorWhat) {

				final int requestWhat = certificateErrorWhat;

				// Labels for dialog buttons.
				final String YES_BUTTON = appContext
						.getString(R.string.yes_button);
				final String NO_BUTTON = appContext
						.getString(R.string.no_text_button);
				final String SERVER_CERTIFICATE_ERROR_MESSAGE = appContext
						.getString(R.string.server_certificate_error_dialog_message);
				final String SERVER_CERTIFICATE_ERROR_TITLE = appContext
						.getString(R.string.server_certificate_error_dialog_title);

				AlertDialog.Builder builder = new AlertDialog.Builder(
						appContext);
				builder.setCancelable(false);
				builder.setTitle(SERVER_CERTIFICATE_ERROR_TITLE);
				builder.setMessage(SERVER_CERTIFICATE_ERROR_MESSAGE);

				builder.setPositiveButton(YES_BUTTON,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								if (requestWhat == certificateErrorWhat) {
									uploadProfilePicture(true);
								}

								dialog.dismiss();
							}
						});

				builder.setNegativeButton(NO_BUTTON,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dimensionHelper.logout(appContext);
								dialog.dismiss();
							}
						});

				builder.show();

			}
		}
	};

	/**
	 * Posts the recompute rather than calling it directly, so it runs after the current click or
	 * scroll callback returns.
	 */
	public void requestLayoutUpdate() {
		messageHandler.sendEmptyMessage(layoutUpdateWhat);
	}

	/**
	 * Looks up the shared message in MessageCache by the "messageId" extra, which defaults to 0.
	 * The message also becomes selectedMessage, so a later delete broadcast removes it. A cache
	 * miss passes null on to setAt.
	 */
	private BroadcastReceiver shareMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Message msg = new Message();
			msg.what = shareMessageWhat;
			int messageId = intent.getIntExtra("messageId", 0);
			selectedMessage = (Message2) MessageCache.messages.get(messageId);
			msg.obj = selectedMessage;
			messageHandler.sendMessage(msg);
		}
	};

	private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	/**
	 * Registered in onResume and removed in onPause, so certificate alerts are handled only while
	 * this screen is in the foreground.
	 */
	private BroadcastReceiver sslAlertReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Message msg = new Message();
			msg.what = 35;
			messageHandler.sendMessage(msg);
		}
	};

	private BroadcastReceiver deleteMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Message msg = new Message();
			msg.what = 40;
			messageHandler.sendMessage(msg);
		}
	};

	/**
	 * Shows the notification dialog fragment under the tag "notificationdialog". Any existing one
	 * is removed in the same transaction so only one is shown, and the transaction goes on the
	 * back stack. Opening it hides the badge and resets the count.
	 */
	private OnClickListener notificationClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			FragmentTransaction notificationDialogTransaction = getSupportFragmentManager()
					.beginTransaction();
			Fragment notificationDialogPrev = getSupportFragmentManager().findFragmentByTag(
					"notificationdialog");

			if (notificationDialogPrev != null) {
				notificationDialogTransaction
						.remove(notificationDialogPrev);
			}

			notificationDialogTransaction.addToBackStack((String) null);

			// Create and show the notification dialog.
			TabletUINotificationScreen notificationDialog = new TabletUINotificationScreen();
			notificationDialog
					.show(notificationDialogTransaction,
							"notificationdialog");

			notificationCountButton.setVisibility(View.GONE);
			notificationCount = 0;

		}
	};

	/**
	 * On rotation the column width is recomputed only while the arc menu is visible.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (arcMenuContainer.getVisibility() == View.VISIBLE) {
			initScreenWidth();
		}
	}

	/**
	 * Sets up in this order: the view inside the gesture overlay, the wall's user, receivers,
	 * column width and views, the adapter, then either a login redirect or the network check. The
	 * content view must be set before any findViewById call, and arcMenuContainer must be found
	 * before initScreenWidth, because setupArcMenu adds views to it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The inflated layout is placed inside a gesture overlay whose strokes are drawn
		// transparent, so swipes are recognised without leaving a visible trail.
		gestureOverlay = new GestureOverlayView(this);
		View inflatedChild = getLayoutInflater().inflate(
				R.layout.activity_uipeople_wall_screen, null);
		gestureOverlay.addView(inflatedChild);

		gestureOverlay.setGestureColor(Color.TRANSPARENT);
		gestureOverlay.setUncertainGestureColor(Color.TRANSPARENT);
		gestureOverlay.addOnGesturePerformedListener(this);

		gestureLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);
		// finish() does not return from onCreate, so setup still runs to the end when the gesture
		// library fails to load.
		if (!gestureLibrary.load()) {
			finish();
		}

		setContentView(gestureOverlay);

		requestCounter = new AtomicInteger();

		// Two entry routes pass userId, displayName and userName as extras under the same keys.
		if (getIntent().getBooleanExtra("isFromPeopleMenu", false) == true) {

			userId = (Integer) getIntent().getExtras().get("userId");
			displayName = (String) getIntent().getExtras()
					.get("displayName");
			userName = (String) getIntent().getExtras().get("userName");
		}

		if (getIntent().getBooleanExtra("isFromSubjectPeopleSpecializedScreen",
				false) == true) {
			userId = (Integer) getIntent().getExtras().get("userId");
			displayName = (String) getIntent().getExtras()
					.get("displayName");
			userName = (String) getIntent().getExtras().get("userName");

		}

		if(getIntent().getData() !=null){
			String path = getIntent().getData().toString();
			if(path.contains("/User")){
				// Parses a deep link that ends with the "…/User/" marker, an id and a name. The 17
				// skipped characters are the marker itself, so a path ending in "<marker>42/abc"
				// gives id "42" and display name "abc". A non-numeric id throws
				// NumberFormatException.
				String id =path.substring(path.indexOf("tibbrtablet/User/")+17, path.lastIndexOf("/"));
				String profileName = path.substring(path.lastIndexOf("/")+1, path.length());
				userId = Integer.parseInt(id);
				displayName = profileName;
			}
		}

		arcMenuContainer = (FrameLayout) findViewById(R.id.arcMenu);

		// Reads the extra once more. A missing extras bundle or a non-Integer value is swallowed
		// and leaves userId as it was.
		try {
			userId = (Integer) getIntent().getExtras().get("userId");
		} catch (Exception e) {

		}

		// Every receiver here is registered with AppConstants.APP_BROADCAST_PERMISSION, so only
		// senders holding that permission reach it, and each has a matching unregister in
		// onDestroy.
		IntentFilter logout = new IntentFilter();
		logout.addAction("com.tibco.tibbr.android.controllers.natives.four.MyWallFragment");
		appContext.registerReceiver(wallRefreshReceiver, logout, AppConstants.APP_BROADCAST_PERMISSION, null);

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.tibco.tibbr.android.addPostMessageModel");
		appContext.registerReceiver(postMessageReceiver, filter, AppConstants.APP_BROADCAST_PERMISSION, null);

		IntentFilter aboutIntent = new IntentFilter();
		aboutIntent.addAction("com.tibco.tibbr.android.ABOUTEDITED");
		appContext.registerReceiver(aboutEditReceiver, aboutIntent, AppConstants.APP_BROADCAST_PERMISSION, null);

		IntentFilter statusIntent = new IntentFilter();
		statusIntent.addAction("com.tibco.tibbr.android.STATUSMESSAGEEDITED");
		appContext.registerReceiver(statusEditReceiver, statusIntent, AppConstants.APP_BROADCAST_PERMISSION, null);

		IntentFilter specialitiesIntent = new IntentFilter();
		specialitiesIntent.addAction("com.tibco.tibbr.android.SPECIALTIESEDITED");
		appContext.registerReceiver(specialtiesEditReceiver,
				specialitiesIntent, AppConstants.APP_BROADCAST_PERMISSION, null);

		IntentFilter shareFilter = new IntentFilter();
		shareFilter.addAction("com.tibco.tibbr.android.sharePostMessageModel");
		appContext.registerReceiver(shareMessageReceiver, shareFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

		IntentFilter logoutIntentFilter = new IntentFilter();
		logoutIntentFilter.addAction("com.tibco.tibbr.android.LOGOUTACTION");
		registerReceiver(logoutReceiver, logoutIntentFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

		IntentFilter deleteMessageIntentFilter = new IntentFilter();
		deleteMessageIntentFilter
				.addAction("com.tibco.tibbr.android.controllers.UIReplyScreen.DELETESELECTEDMESSAGE");
		registerReceiver(deleteMessageReceiver, deleteMessageIntentFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

		// Must come after arcMenuContainer is found, because the arc menu is added to it.
		initScreenWidth();
		peopleGrid = (StaggeredGridView) findViewById(R.id.staggeredGridViewPeopleList);


		notificationIcon = (ImageView) findViewById(R.id.notificationIcon);
		notificationCountButton = (Button) findViewById(R.id.notificationCountButton);
		// The notification receiver is registered only when notifications are shown, so onDestroy
		// unregisters it in its own try block.
		if (AppSettings.isShowNotification() == true) {
			notificationIcon.setVisibility(View.VISIBLE);
			IntentFilter notificationInentFilter = new IntentFilter();
			notificationInentFilter
					.addAction("com.tibco.tibbr.inAppNotification");
			registerReceiver(notificationReceiver, notificationInentFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
		} else {
			notificationIcon.setVisibility(View.GONE);
		}

		notificationIcon.setOnClickListener(notificationClickListener);
		notificationCountButton.setOnClickListener(notificationClickListener);
		// Define the margin between cells.
		final int minMargin = getResources().getDimensionPixelSize(
				R.dimen.margin);
		peopleGrid.setItemMargin(minMargin);

		customMessageLayout = (RelativeLayout) findViewById(R.id.customMessageContainer);
		customMessageLayout.setVisibility(View.GONE);
		customMessageLayout.bringToFront();

		wallLoadingLayout = (RelativeLayout) findViewById(R.id.wallLoading);

		loadingContainer = (RelativeLayout) findViewById(R.id.loadingContainer);
		loadingText = (TextView) findViewById(R.id.loadingText);

		seeMoreProgressLayout = (RelativeLayout) findViewById(R.id.tabletSeeMoreInProgress);

		ArrayList<Message2> messages = new ArrayList<Message2>();

		// Starts with an empty list and is attached to the grid only in onNetworkChecked. The
		// adapter calls back into this activity for view binding and item clicks.
		adapter = new MessageListAdapter(appContext, messages, -1, userId, this,
				this);
		// Marks requests from this screen with the source tag "PEOPLEWALLSCREEN".
		adapter.sourceTag = "PEOPLEWALLSCREEN";
		NetworkState.isConnected = true;
		peopleGrid.setScrollbarFadingEnabled(true);
		peopleGrid.setOnScrollListener(scrollListener);

		// When this screen is the task root, going back first starts the main activity so the user
		// stays in the app.
		findViewById(R.id.menuBackActionBar).setVisibility(View.VISIBLE);
		findViewById(R.id.menuBackActionBar).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (isTaskRoot()) {
							TibbrUtils.startMainActivity(UIPeopleWallScreen.this);

						}
						finish();
					}
				});

		// A deep link opened without a logged-in user goes to the login screen first.
		int deeplinkParams = 0;

		Bundle b = getIntent().getExtras();

		if (b != null) {
			// getInt returns 0 when the key is absent, so any extras bundle without "userId"
			// resets an id taken from the deep link.
			userId = b.getInt("userId");

			// With no stored login the user is sent to the login screen, carrying the wall's id so
			// the wall can open after sign-in. deeplinkParams then stops the wall from loading
			// here.
			if (AppSettings.getLoggedInUserIdDefault() == 0) {
				Intent intent = new Intent(UIPeopleWallScreen.this,
						UILoginScreen.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("userId", userId);
				intent.putExtra("isOpenContactLink", true);

				startActivity(intent);
				finish();
				deeplinkParams = 1;
			}

		}

		if (deeplinkParams == 0) {

			// Its result comes back through onNetworkChecked, which attaches the adapter and
			// starts the first load.
			loadWallTask = new NetworkCheckTask(this, appContext);
			loadWallTask.execute(new Object[0]);
		}

	}

	/**
	 * Unregisters the receivers in three try blocks: a failure in the first block skips only the
	 * rest of that block, and the logout and notification receivers are isolated. When this was
	 * the task root, the image cache is also cleaned in the background.
	 */
	@Override
	public void onDestroy() {

		super.onDestroy();

		try {
			appContext.unregisterReceiver(wallRefreshReceiver);
			appContext.unregisterReceiver(postMessageReceiver);
			appContext.unregisterReceiver(shareMessageReceiver);
			unregisterReceiver(aboutEditReceiver);
			unregisterReceiver(specialtiesEditReceiver);
			appContext.unregisterReceiver(statusEditReceiver);
			unregisterReceiver(deleteMessageReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			unregisterReceiver(logoutReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			unregisterReceiver(notificationReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}

		System.runFinalization();

		System.gc();
		if (isTaskRoot()) {
			AQUtility.cleanCacheAsync(this);
		}
	}

	/**
	 * Closes the screen when any prediction named "swipe" (compared without case) scores above
	 * 1.0.
	 */
	@Override
	public void onGesturePerformed(GestureOverlayView view, Gesture gesture) {
		ArrayList<Prediction> predictions = gestureLibrary.recognize(gesture);

		for (Prediction prediction : predictions) {

			if (prediction.score > 1.0) {
				if (prediction.name.toString().equalsIgnoreCase("swipe")) {
					finish();
				}

			}

		}
	}

	/**
	 * Pairs with onResume, which registers this same receiver.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(sslAlertReceiver);
	}

	/**
	 * Reacts only to a "No peer certificate" error on the "TABLETPROFILEPIC" request, by posting
	 * the certificate dialog. Other failures are ignored here.
	 */
	@Override
	public void onRequestFailed(Object error, IURLRequest request) {
		if (error != null && request != null && request.getRequestTag() != null) {
			Exception exception = (Exception) error;
			if (exception != null && exception.getMessage() != null) {
				if (exception.getMessage().contains("No peer certificate")) {
					if (request
							.getRequestTag()
							.equals("TABLETPROFILEPIC")) {
						messageHandler.sendEmptyMessage(certificateErrorWhat);
					}
				}
			}
		}
	}

	/**
	 * Any finished request passes its response body to the handler as a profile update; the
	 * handler expects a JSONObject.
	 */
	@Override
	public void onRequestFinished(IURLRequest request) {
		Integer.valueOf(AppSettings.getInstance().getLoggedInUserId())
				.intValue();
		HashMap imageData = new HashMap();
		IResponse response = request.getResponse();
		Message msg = new Message();
		msg.what = profileUpdateWhat;
		msg.obj = response.getBody();
		messageHandler.sendMessage(msg);
	}

	/**
	 * Handles several request codes. Code 11 refreshes the reply count of the message opened in
	 * openMessageDetail. Codes 3 (file picker), 1 (gallery) and 2 (camera) each give a file that
	 * is rotated, has its path rewritten, is checked for duplicates and is stored as the pending
	 * upload. A new id is drawn on every call, whatever the code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 11) {
			if (data != null) {
				// A missing "replyCount" gives -1, which leaves the count as it was.
				int countOfReplies = data.getIntExtra("replyCount", -1);
				if (selectedMessage != null) {
					if (countOfReplies >= 0) {
						selectedMessage.repliesCount = countOfReplies;
						adapter.notifyDataSetChanged();
					}
				}

			} else {
				if (selectedMessage != null) {
					selectedMessage.repliesCount = selectedMessage.repliesCount;
					adapter.notifyDataSetChanged();
				}
			}
		}

		HashMap<String, String> fileData = new HashMap<String, String>();

		int id = requestCounter.incrementAndGet();

		// The picker returns the name and path as extras; data is assumed non-null when the result
		// is RESULT_OK.
		if (resultCode == RESULT_OK && requestCode == 3) {
			if (data.hasExtra("fileName") && data.hasExtra("filePath")) {
				String fileName = data.getStringExtra("fileName");
				String filePath = data.getStringExtra("filePath");
				String refinedfilepath="";

				// Matching uses case-sensitive contains, so "a.jpg" and "jpgnotes.txt" are rotated
				// but "IMG.JPG" is not.
				if (fileName.contains("jpg") || fileName.contains("png")
						|| fileName.contains("jpeg") || fileName.contains("gif")) {

					filePath = fixImageOrientation(filePath);
				}

				// Drops everything up to and including the first "/mnt", for example
				// "/mnt/sdcard/a.jpg" becomes "/sdcard/a.jpg".
				if (filePath.contains("/mnt")) {
					int index = filePath.indexOf("/mnt");
					refinedfilepath = filePath.substring((index) + 4);
				} else {
					refinedfilepath = filePath;
				}

				selectedFileName = fileName;
				selectedFilePath = refinedfilepath;

				// A repeated path shows a toast and is not stored, but is still appended below, so
				// the list can hold duplicates.
				if (!selectedFilePaths.contains(refinedfilepath)) {
					fileData.put("fileName", fileName);
					fileData.put("filePath", refinedfilepath);
					selectedFiles.put(id, fileData);
					addSelectedFile(fileName, refinedfilepath, id);
				} else {
					Toast.makeText(appContext,
							getString(R.string.file_selected_already_error_text),
							Toast.LENGTH_SHORT).show();
				}
				selectedFilePaths.add(refinedfilepath);
			}
		}

		if (resultCode == RESULT_OK && requestCode == 1) {
			// The gallery returns a content URI, which is resolved to a file path through the
			// media store's DATA column.
			Uri selectedImage = data.getData();
			String fileName = "";
			String refinedfilepath="";
			if (selectedImage != null) {
				String[] proj = { MediaStore.Images.Media.DATA };
				Cursor cursor = managedQuery(selectedImage, proj, null, null,
						null);

				if (cursor != null) {

					int column_index = cursor.getColumnIndexOrThrow(proj[0]);
					// Moves to the first row; the path is read only when that column holds a
					// value.
					cursor.moveToNext();

					if (!cursor.isNull(column_index)) {

						String filePath = cursor.getString(column_index);

						fileName = filePath.substring(filePath.lastIndexOf("/") + 1,
								filePath.length());
						filePath = fixImageOrientation(filePath);
						if (filePath.contains("/mnt")) {
							int index = filePath.indexOf("/mnt");
							refinedfilepath = filePath.substring((index) + 4);

						} else {
							refinedfilepath = filePath;
						}

						selectedFileName = fileName;
						selectedFilePath = refinedfilepath;

						if (!selectedFilePaths.contains(refinedfilepath)) {
							fileData.put("fileName", fileName);
							fileData.put("filePath", refinedfilepath);
							selectedFiles.put(id, fileData);
							addSelectedFile(fileName, refinedfilepath, id);
						} else {
							Toast.makeText(
									appContext,
									getString(R.string.file_selected_already_error_text),
									Toast.LENGTH_SHORT).show();
						}
						selectedFilePaths.add(refinedfilepath);
					}
				} else {
					Toast.makeText(
							appContext,
							appContext
									.getString(R.string.an_error_occurred_while_reading_a_file_error_text),
							Toast.LENGTH_SHORT).show();

				}
			}
		}

		// The camera writes to MediaPicker.capturedImageUri. On success that URI is turned into a
		// path and handled like a picked file. On cancel or any other result the placeholder entry
		// is deleted and a toast says no picture was taken. The camera activity is then finished
		// in every case.
		if (requestCode == 2) {
			if (resultCode == RESULT_OK) {
				if (MediaPicker.capturedImageUri != null) {
					String path = TibbrUtils.getPathFromUri(
							MediaPicker.capturedImageUri, this);
					String fileName = path.substring(path.lastIndexOf("/") + 1,
							path.length());
					String refinedfilepath="";

					path = fixImageOrientation(path);
					if (path.contains("/mnt")) {
						int index = path.indexOf("/mnt");
						refinedfilepath = path.substring((index) + 4);
					} else {
						refinedfilepath = path;
					}

					selectedFileName = fileName;
					selectedFilePath = refinedfilepath;

					if (!selectedFilePaths.contains(refinedfilepath)) {
						fileData.put("fileName", fileName);
						fileData.put("filePath", refinedfilepath);
						selectedFiles.put(id, fileData);
						addSelectedFile(fileName, refinedfilepath, id);
					} else {
						Toast.makeText(
								appContext,
								getString(R.string.file_selected_already_error_text),
								Toast.LENGTH_SHORT).show();
					}

					selectedFilePaths.add(refinedfilepath);

				}
			} else if (resultCode == RESULT_CANCELED) {
				if (MediaPicker.capturedImageUri != null) {
					getContentResolver().delete(MediaPicker.capturedImageUri, null,
							null);
				}
				Toast.makeText(appContext,
						getString(R.string.picture_not_taken_error_text),
						Toast.LENGTH_SHORT).show();
			} else {
				getContentResolver().delete(MediaPicker.capturedImageUri, null,
						null);
				Toast.makeText(appContext,
						getString(R.string.picture_not_taken_error_text),
						Toast.LENGTH_SHORT).show();

			}

			finishActivity(2);
		}

	}

	/**
	 * Replaces the pending file with this pick, marks it pending and redraws the grid.
	 */
	private void addSelectedFile(String filename, String path, int id) {
		hasPendingFile = true;
		pendingFileInfo = new HashMap<String, Object>();
		pendingFileInfo.put("filename", filename);
		pendingFileInfo.put("filePath", path);
		pendingFileInfo.put("id", id);
		adapter.notifyDataSetChanged();
	}

	protected int shareMessageWhat = 2;

	/**
	 * Scrolling turns back any flipped card and, in state 1, posts a column recompute while the
	 * arc menu is shown. Reaching the last item loads the next page.
	 */
	private StaggeredGridView.GridScrollListener scrollListener = new StaggeredGridView.GridScrollListener() {
		@Override
		public void onScrollStateChanged(int scrollState) {
			onDismiss();
			switch (scrollState) {
			case 1:
				if (arcMenuContainer.getVisibility() == View.VISIBLE) {
					requestLayoutUpdate();
				}
				break;
			default:
				break;
			}

		}

		@Override
		public void onScroll(int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
			// Needs more than five items, the last item on screen and no load in progress. For
			// example, first visible 10 plus 6 visible equals a total of 16, which triggers a
			// load, and setBusy then blocks repeats until cleared.
			if (totalItemCount > 5) {
				// If the total displayed items equal the total items in the
				// adapter and the adapter isn't already loading more it
				// requests the adapter to load more.
				if (adapter != null
						&& (firstVisibleItem + visibleItemCount == totalItemCount)
						&& !loadingMore) {

					setBusy(true);
					canLoadMoreFlag = false;
					adapter.loadMessages(true);
				}
			}
		}
	};

	/**
	 * Registers the certificate-alert receiver for the foreground period and recomputes the width
	 * if the arc menu is shown. A CertificateErrorDialog is also shown on every resume.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.tibco.tibbr.android.SSLALERT");
		registerReceiver(sslAlertReceiver, filter, AppConstants.APP_BROADCAST_PERMISSION, null);

		if (arcMenuContainer != null) {
			if (arcMenuContainer.getVisibility() == View.VISIBLE) {
				computeColumnWidth();
			}

		}

		CertificateErrorDialog dialog = new CertificateErrorDialog(appContext);
		dialog.show();

	}

	/**
	 * Reports canLoadMoreFlag to the adapter, which onScroll clears when it starts loading more.
	 */
	@Override
	public boolean isEmpty() {
		return canLoadMoreFlag;
	}

	/**
	 * Code 128 is the camera permission request: if every permission was granted the image capture
	 * starts, and otherwise the denied permissions are listed. Other codes go to the default
	 * handling.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 128: {
			if (PermissionHelper.allGranted(grantResults)) {
				cameraHelper.captureImage();
			} else {
				PermissionHelper.showDeniedPermissions(this, permissions);
			}
			return;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
		}

	}

	public MediaPicker cameraHelper;

}
