/*
 * Runs the main screen: a gesture overlay wraps one container for the current content fragment and
 * one for a hidden menu fragment, under a shared bar whose buttons each screen shows or hides.
 * Menu clicks, broadcast receivers, request callbacks, countdown timers and JavaScript calls from
 * the shared web view end either in fragment swaps or in messages posted to messageHandler.
 * messageHandler does the UI work on the main thread and answers the page through
 * JSBridge_resultForCallback. The is*Open flags and the current screen name kept in AppSettings
 * record what is on screen, and onBackPressed reads them to decide what Back does. onResume and
 * onPause switch between in-app notification polling and a background badge alarm, and logging out
 * cancels both.
 */
package com.tibco.tibbr.android.controllers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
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
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.apps.event.UIEventAppActivity;
import com.tibco.tibbr.android.apps.files.UIFileActivityNew;
import com.tibco.tibbr.android.model.MenuModel;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.Subject2;
import com.tibco.tibbr.android.model.SubjectInfo;
import com.tibco.tibbr.android.chat.AutoCheckInService;
import com.tibco.tibbr.android.chat.ChatDatabaseAdapter;
import com.tibco.tibbr.android.chat.ConnectionService;
import com.tibco.tibbr.android.controllers.helpers.AlarmClearOfflineCache;
import com.tibco.tibbr.android.controllers.helpers.AlarmReceiver;
import com.tibco.tibbr.android.controllers.helpers.LocationHelper;
import com.tibco.tibbr.android.controllers.helpers.NotificationCountPolling;
import com.tibco.tibbr.android.controllers.helpers.tablet.ListItem;
import com.tibco.tibbr.android.controllers.helpers.tablet.SpecialMenu;
import com.tibco.tibbr.android.controllers.helpers.tablet.ViewBinder;
import com.tibco.tibbr.android.request.ActivityMessageRequest;
import com.tibco.tibbr.android.request.CommunitiesRequestTask;
import com.tibco.tibbr.android.request.FilterLoader;
import com.tibco.tibbr.android.request.MobileAppRequest;
import com.tibco.tibbr.android.request.ProfileImageUploadRequest;
import com.tibco.tibbr.android.request.ServerConfigModel;
import com.tibco.tibbr.android.contracts.ActionMarker;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.ui.CertificateErrorDialog;
import com.tibco.tibbr.android.ui.MediaPicker;
import com.tibco.tibbr.android.usercommunity.CreateUserCommunityActivity;
import com.tibco.tibbr.android.usercommunity.InvitePeopleInUserCommunityActivity;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppLogger;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;
import com.tibco.tibbr.android.utilities.NetworkState;
import com.tibco.tibbr.android.utilities.SslSocketFactory;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.permissions.PermissionHelper;
import com.tibco.tibbr.android.sync.SyncLauncher;
import com.tibco.tibbr.android.widget.UpdateWidgetBadgeAlarmReceiver;
import com.tibco.tibbr.android.widget.UpdateWidgetService;
import com.tibco.tibbr.android.widget.WidgetProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import com.tibco.tibbr.android.utilities.AppConstants;

/**
 * Serves as the SpecialMenu view binder (bindView), as the NetworkCheckTask listener
 * (onNetworkChecked), and as the request delegate for the mobile-app, features, near-by-subject
 * and profile-picture requests it starts. Request results come back through onRequestFinished and
 * onRequestFailed, keyed by request tag.
 */
public class MainActivity extends FragmentActivity implements GestureOverlayView.OnGesturePerformedListener, ViewBinder, INetChecker, IRequestDelegate, ActionMarker {

	/**
	 * The activity is its own context; sizeHelper is built from it at construction, and
	 * setupArcMenu later uses it for dp-to-pixel conversion.
	 */
	Context context = this;
	private TibbrUtils sizeHelper = new TibbrUtils(context);

	/**
	 * A JavaScript callback id and its JSON argument string that wait for a location result. The
	 * MSG_REFRESH_SUBJECTS and MSG_LOCATION_TIMEOUT branches answer them once and then reset both
	 * to null. Nothing is sent while callbackId is null or empty.
	 */
	private String callbackId = null;
	private String callbackArgs = null;

	/**
	 * Holds "filename", "filePath" and "id" of the last picked profile image;
	 * onProfileImageSelected fills it and uploadProfileImage reads it.
	 */
	public HashMap<String, Object> profileInfo;
	/**
	 * Server API version parsed in onCreate from at most three characters of the stored setting.
	 * From 6.0 on the arc menu gets a fifth item, and from 7.0 on onResume starts sync.
	 */
	private Float apiVersion;
	/**
	 * Each screen field holds the fragment last created for that menu entry or last looked up by
	 * its tag, so it may point at a fragment that is no longer shown; code checks isVisible before
	 * acting on one.
	 */
	private UISettingsScreen settingsScreen;
	private UIChatHistory chatHistoryScreen;

	private UIVIPMessagesScreen vipScreen;
	private UIPollsMessagesScreen pollsScreen;
	private UIQuestionScreen questionScreen;
	private UIMyProfileScreen myProfileScreen;
	private UIGroupTab groupTab;
	private UISubjectTab subjectTab;
	private UIPeopleTab peopleTab;
	private UIMobileAppScreen mobileAppScreen;
	private UIChatRosterScreen chatRosterScreen;
	private UIAnnouncementMessagesScreen announcementScreen;
	private UIFilterMessagesScreen filterScreen;
	private UIEventApp eventAppScreen;
	private UIMentionsMessagesScreen mentionsScreen;
	private UICompanyStream companyStreamScreen;
	private UIStarredMessagesScreen starredScreen;

	public UIMyWallMessagesScreen myWallScreen;
	private UIMenu arcMenuFragment;
	private UILocationScreen locationScreen;
	private UIPrivateMessagesScreen privateMessagesScreen;

	/**
	 * Set when the event app, the chat roster or the location screen is opened from the menu.
	 * onBackPressed reads them, and onMenuItemClick clears them before every switch.
	 */
	private boolean isEventAppOpen;
	private boolean isChatOpen;
	private boolean isLocationScreenOpen;

	private Button notificationCountButton;
	private ImageView notificationIcon;
	/**
	 * Incremented once for every onActivityResult call; the value is handed to
	 * onProfileImageSelected as the image id, so each result gets a new number (1, 2, 3, ...).
	 */
	private AtomicInteger requestCounter;
	/**
	 * Last unread count from the polling broadcast. badgeUpdateReceiver decrements it, and
	 * showNotificationScreen sets it to 0.
	 */
	private int notificationCount;

	private int menuWidth;
	public Button inviteMembersButton;
	public FrameLayout arcMenuLayout;
	public LinearLayout titleLayout;
	public Button arcMenuButton;
	public ImageView menuButton;
	public ImageView menuBackButton;
	public RelativeLayout menuBarContainer;
	public TextView screenTitle;
	public TextView loadingText;
	/**
	 * Overlay shown while the profile picture uploads; Back hides it before doing anything else.
	 */
	RelativeLayout loadingContainer;
	private View createSubjectButton;
	public ImageView menuIndicator;
	private ValueCallback<Uri> uploadCallback;
	/**
	 * The same intent starts ConnectionService in onCreate and stops it in logout and in the
	 * logout and close receivers.
	 */
	Intent connectionServiceIntent;
	/**
	 * Position of the last arc menu item passed to bindView, used when opening the post screen; it
	 * is 3 until bindView first runs.
	 */
	private int arcMenuPosition = 3;
	Button newMessageButton;
	/** Action bar buttons that the subject tabs show or hide. */
	public Button actionButton, subjectListButton, secondaryButton, nearByMeButton, optionsButton, subjectMenuButton;
	/**
	 * Closed before the menu is shown, before a menu item switches screens, and before the post
	 * screen opens.
	 */
	public SlidingDrawer messageActionDrawer;
	UIMessagesNearByMeScreen nearByScreen;

	private GestureLibrary gestureLibrary;

	public GestureOverlayView gestureOverlay;

	/**
	 * Refreshed at the start of every handleMessage from the shared web view held by AppSettings,
	 * so JavaScript replies go to whichever page is current.
	 */
	private WebView webView;
	/**
	 * Null until fine-location permission is granted; setupLocationManager, startLocationUpdates
	 * and onRequestPermissionsResult (request 120) create it.
	 */
	LocationHelper locationHelper;
	private LocationTimeoutTimer locationTimer;
	private NoLocationTimer noLocationTimer;
	/**
	 * callLocationScreen sets this; the next location reply then carries an "autoCheckIn" key, and
	 * the flag is cleared after that reply.
	 */
	private boolean autoCheckInPending;
	private MediaPicker photoCapture;
	/**
	 * The location timeout runs 45,000 ms in 1,000 ms ticks. onTick does nothing, so after 45 s
	 * the only effect is the MSG_LOCATION_TIMEOUT post from onFinish.
	 */
	private final long LOCATION_TIMEOUT_MS=45000;
	private final long LOCATION_TICK_MS=1000;
	public SwipeRefreshLayout refreshLayout;
	/**
	 * Message codes that messageHandler dispatches on. The four *_NO_CERT codes also serve as
	 * request codes for showCertificateErrorDialog, which maps each one back to the request it
	 * retries.
	 */
	private final int MSG_PROFILE_UPDATED=11;
	private final int MSG_CALL_NATIVE=22;
	private final int MSG_LOCATION_TIMEOUT=20;
	private final int MSG_REFRESH_SUBJECTS=18;
	private final int MSG_AUTO_CHECKIN = 19;
	private final int MSG_OPEN_SUBJECT = 26;
	private final int MSG_NO_LOCATION=27;
	private final int MSG_CLEAR_LOCATION=23;
	private final int MSG_SSL_ALERT=35;
	private final int MSG_NEARBY_LIST=24;
	private final int MSG_SUBJECT_NEARBY_LIST=25;
	private final int MSG_VERSION_CHANGED=49;
	private final int MSG_MOBILE_APPS_NO_CERT=55;
	private final int MSG_SUBJECT_NO_CERT=56;
	private final int MSG_FEATURES_NO_CERT=57;
	private final int MSG_PROFILE_PIC_NO_CERT=58;
	private final int MSG_PROFILE_PIC_FAILED=59;
	private final int MSG_REFRESH_MENU = 111;
	/**
	 * Sub-screens opened over the location screen. While any of them is set, Back in location mode
	 * swaps in a fresh UILocationScreen instead of leaving.
	 */
	boolean isSubScreenOpen = false;
	private boolean isPanelOpen = false;
	boolean isNearByOpen = false;
	private boolean isSubjectNearByOpen = false;
	/**
	 * True while content opened from the menu is shown; Back then returns to the menu instead of
	 * exiting.
	 */
	private boolean isMenuContentOpen = false;
	private ServiceConnection serviceConnection = null;
	/**
	 * The first Back press on the base screen sets this and shows the exit toast; a second press
	 * before exitRunnable clears it 2,000 ms later exits.
	 */
	private boolean isBackPressedOnce = false;
	private boolean resumeLocation=false;
	private Handler exitHandler = new Handler();
	
	private Runnable exitRunnable = new Runnable() {
		@Override
		public final void run() {
			isBackPressedOnce = false;
		}
	};

	/**
	 * Receives the polling results: "nCount" is the notification total, and "wCount", "pCount" and
	 * "vCount" are the wall, private and VIP counts the menu shows. Any missing extra reads as 0.
	 */
	private BroadcastReceiver notificationCountReceiver = new BroadcastReceiver() {

		@Override
		public final void onReceive(Context context, Intent intent) {
			notificationCount = intent.getIntExtra("nCount", 0);
			int wallCount = intent.getIntExtra("wCount", 0);
			int privateCount = intent.getIntExtra("pCount", 0);
			int vipCount = intent.getIntExtra("vCount", 0);

			// This receiver shows the count only when the bell icon is visible and the count is
			// positive. A count of 0 leaves the count button as it was.
			if (notificationIcon.getVisibility() == View.VISIBLE && notificationCount > 0) {
				notificationCountButton.setVisibility(View.VISIBLE);
				notificationCountButton.setText("" + notificationCount);
			}

			// The menu indicator is shown when any of the three menu counts is above 0. For
			// example, wall 0, private 2, VIP 0 shows it.
			if (wallCount > 0 || privateCount > 0 || vipCount > 0) {
				menuIndicator.setVisibility(View.VISIBLE);
			} else {
				menuIndicator.setVisibility(View.GONE);
			}

			// The counts are stored so that onMenuItemClick can decide whether to rebuild the
			// wall, private or VIP screen, and so the menu has them when it is next drawn.
			AppSettings.setMyWallUnreadMessage(wallCount);
			AppSettings.setPrivateCountMenu(privateCount);
			AppSettings.setVipCountMenu(vipCount);

			try {
				// The menu fragment is added by MenuSetupTimer 200 ms after onCreate. Before then
				// the lookup returns null, and the resulting exception is caught and logged.
				UIMenu menuFragment = (UIMenu) getSupportFragmentManager().findFragmentByTag("UI_MENU");

				if (menuFragment.isVisible()) {
					menuFragment.menuAdapter.wallFilterCount = wallCount;
					menuFragment.menuAdapter.privatePostCount = privateCount;
					menuFragment.menuAdapter.vipPostCount = vipCount;
					menuFragment.menuAdapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
				AppLogger.logError("MainActivity" + ":updateNotificationCountData Exception ", e);
			}
		}
	};

	/**
	 * Receives a map of per-community unread counts, stores each under its key as an int
	 * preference and, if the menu is showing, hands the map to its adapter. A null or empty map
	 * changes nothing.
	 */
	private BroadcastReceiver communityCountReceiver = new BroadcastReceiver() {
		@SuppressWarnings("unchecked")
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				HashMap<String, Integer> communitiesCountList = (HashMap<String, Integer>) intent.getSerializableExtra("communitiesCount");

				if (communitiesCountList != null && communitiesCountList.size() > 0) {
					for (Map.Entry<String, Integer> entry : communitiesCountList.entrySet()) {
						// The community branch of onMenuItemClick later sets the preference stored
						// under the item's name back to 0.
						AppSettings.putIntPreference(entry.getKey(), entry.getValue());
					}

					try {
						UIMenu menuFragment = (UIMenu) getSupportFragmentManager().findFragmentByTag("UI_MENU");

						if (menuFragment.isVisible()) {
							menuFragment.menuAdapter.badgeCounts = communitiesCountList;
							menuFragment.menuAdapter.notifyDataSetChanged();
						}
					} catch (Exception e) {
						e.printStackTrace();
						AppLogger.logError("MainActivity" + ":updateCommunityNotificationCountData Exception ", e);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * This receiver and the ones below do no UI work themselves; they post a message code so the
	 * work runs in handleMessage on the main thread.
	 */
	private BroadcastReceiver chatFeatureReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			Message msg = new Message();
			msg.what = 34;

			messageHandler.sendMessage(msg);
		}
	};

	private BroadcastReceiver showMenuReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Message msg = new Message();
			msg.what = 30;
			messageHandler.sendMessage(msg);
		}
	};

	private BroadcastReceiver nearYouLocationReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Message msg = new Message();
			msg.what = MSG_REFRESH_SUBJECTS;

			messageHandler.sendMessage(msg);
		}

	};

	/**
	 * 19 is MSG_AUTO_CHECKIN. The action this receiver listens for is the same one
	 * startAutoCheckInLocation passes to locationHelper.startAction.
	 */
	private BroadcastReceiver autoCheckInReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Message msg = new Message();
			msg.what = 19;

			messageHandler.sendMessage(msg);
		}
	};

	/**
	 * The "id" extra must be an Integer, because the MSG_OPEN_SUBJECT branch casts msg.obj to
	 * Integer. An intent without extras throws here, since getExtras returns null.
	 */
	private BroadcastReceiver subjectIdReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Message msg = new Message();
			msg.what = MSG_OPEN_SUBJECT;
			msg.obj = intent.getExtras().get("id");
			messageHandler.sendMessage(msg);
		}
	};

	/**
	 * Leads to MSG_CLEAR_LOCATION, which stops subject location updates and requests the near-by
	 * subjects again without the cache.
	 */
	private BroadcastReceiver subjectNearYouReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Message msg = new Message();
			msg.what = MSG_CLEAR_LOCATION;

			messageHandler.sendMessage(msg);
		}
	};

	private BroadcastReceiver rosterPresenceReceiver = new BroadcastReceiver() {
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
	 * 49 is MSG_VERSION_CHANGED. onResume registers this receiver only outside mentions mode, and
	 * onDestroy unregisters it under the same condition.
	 */
	private BroadcastReceiver versionChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Message msg = new Message();
			msg.what= 49;

			messageHandler.sendMessage(msg);
		}
	};

	/**
	 * onResume registers this receiver every time and onPause unregisters it every time, so the
	 * SSL alert dialog can appear only while the activity is in the foreground.
	 */
	private BroadcastReceiver sslAlertReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			Message msg = new Message();
			msg.what = MSG_SSL_ALERT;
			messageHandler.sendMessage(msg);
		}
	};

	/**
	 * Stops polling, alarms and the chat connection, then finishes. Unlike logout(), it neither
	 * clears preferences nor opens the login screen.
	 */
	private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			MainActivity.this.cancelNotificationPolling();
			MainActivity.this.cancelBadgeAlarm();
			MainActivity.this.cancelWidgetBadgeAlarm();

			try {
				stopService(connectionServiceIntent);
			} catch (Exception e) {
				e.printStackTrace();
				AppLogger.logError("MainActivity" + ":logoutBroadcast Exception ", e);
			}

			MainActivity.this.resetWidgets();
			MainActivity.this.finish();
		}
	};

	/**
	 * Same teardown as logoutReceiver, with widgets reset before the service is stopped, and
	 * without logging a failed stop.
	 */
	private BroadcastReceiver closeMainReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			MainActivity.this.cancelNotificationPolling();
			MainActivity.this.cancelBadgeAlarm();
			MainActivity.this.cancelWidgetBadgeAlarm();
			MainActivity.this.resetWidgets();

			try {
				stopService(connectionServiceIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}

			MainActivity.this.finish();

		}
	};

	/**
	 * Called when one notification has been read; the count drops by one and the number is shown
	 * again only while it stays above 0. For example, 3 becomes 2 and the button shows "2", while
	 * 1 becomes 0 and the button stays hidden.
	 */
	private BroadcastReceiver badgeUpdateReceiver = new BroadcastReceiver() {

		@Override
		public final void onReceive(Context context, Intent intent) {
			if (AppSettings.isShowNotification()) {
				notificationCountButton.setVisibility(View.GONE);
				notificationIcon.setVisibility(View.VISIBLE);
				notificationCount--;
				if (notificationCount>0) {
					notificationCountButton.setText(""+notificationCount);
					notificationCountButton.setVisibility(View.VISIBLE);
				}
			}
		}

	};

    /**
     * Transparent colours keep strokes from being drawn. The listener is removed before it is
     * added so repeated calls (every built-in menu click) keep a single registration. If the raw
     * gesture library cannot be loaded, the activity finishes.
     */
    private void setupGestures() {
        gestureOverlay.setGestureColor(Color.TRANSPARENT);
        gestureOverlay.setUncertainGestureColor(Color.TRANSPARENT);
        gestureOverlay.removeOnGesturePerformedListener(this);
        gestureOverlay.addOnGesturePerformedListener(this);
        gestureLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);
        if (!gestureLibrary.load()) {
            finish();
        }
    }

	/**
	 * Does nothing when location permission was never granted and no helper exists.
	 */
	private void stopSubjectLocation() {
		if (locationHelper != null) {
			locationHelper.stopSubjectLocation();
		}
	}

	private void hideLoading() {
		loadingContainer.setVisibility(View.GONE);
	}

	/**
	 * The dialog has only a Yes button, which logs out. It is cancelable, so dismissing it with
	 * Back keeps the session.
	 */
	private void showVersionChangeDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setMessage(context.getString(R.string.server_version_change_message, AppSettings.getDomainName()));
		alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				logout();
			}
		});
		alertDialog.show();
	}

	/** Uploads the selected profile image of the logged in user. */
	private void uploadProfileImage() {
		// The overlay stays up until MSG_PROFILE_UPDATED or MSG_PROFILE_PIC_FAILED hides it, or
		// until a certificate failure offers a retry.
		loadingContainer.setVisibility(View.VISIBLE);
		loadingContainer.bringToFront();
		String url = TibbrUtils.buildFullUrl(ApiUrls.buildLoggedInUserUrl(AppSettings.getLoggedInUserId()));
		ProfileImageUploadRequest request = new ProfileImageUploadRequest(context);
		// A multipart POST whose result returns through onRequestFinished or onRequestFailed under
		// the tag "TABLETPROFILEPIC".
		request.isMultipart = true;
		request.delegate = this;
		// With no picked image there is nothing to send, so the overlay is hidden again at once.
		if (profileInfo != null) {
			if (profileInfo.get("filename").toString() != null && profileInfo.get("filePath") != null) {
				request.addFile("user[profile_image]", profileInfo.get("filePath").toString(), profileInfo.get("filename").toString());
			}
			request.post(url, new ArrayList(), "TABLETPROFILEPIC");
		} else {
			loadingContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Uses the action string that autoCheckInReceiver is registered for, so the location result
	 * comes back as MSG_AUTO_CHECKIN.
	 */
	private void startAutoCheckInLocation() {
		if (locationHelper != null) {
			locationHelper.startAction("com.tibco.tibbr.android.controllers.AUTOCHECKINGLOCATIONUPDATES");
		}
	}

	/** Opens the message post screen for the fragment that is currently visible. */
	private void callMessagePost() {
		// If the menu is showing, the post screen opens from the menu's activity and the method
		// returns. Otherwise each content tag is looked up in turn: a missing fragment yields
		// null, the exception is logged, and a fragment that is present but hidden is skipped.
		AppLogger.logDebug("MainActivity" + ":callMessagePost");
		android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
		try {
			arcMenuFragment = (UIMenu) fragmentManager.findFragmentByTag("UI_MENU");
			if (arcMenuFragment.isVisible()) {
				TibbrUtils.openMessagePost(arcMenuFragment.activity, arcMenuPosition, AppSettings.getUserFullName(), AppSettings.getLoggedInUserLoginName(), "public", "u", false);
				return;
			}
		} catch (Exception e) {
			AppLogger.logError("MainActivity" + ":callPeopleNearByMeScreen Exception", e);
		}

		try {
			myWallScreen = (UIMyWallMessagesScreen) fragmentManager.findFragmentByTag("UIMYWALLMESSAGES");
			if (myWallScreen.isVisible()) {
				if (((MainActivity) myWallScreen.getActivity()).messageActionDrawer.isOpened())
					((MainActivity) myWallScreen.getActivity()).messageActionDrawer.animateClose();
				TibbrUtils.openMessagePost(myWallScreen.getActivity(), arcMenuPosition, AppSettings.getUserFullName(), AppSettings.getLoggedInUserLoginName(), "public", "u", false);
			}
		} catch (Exception e) {
			AppLogger.logError("MainActivity" + ":callPeopleNearByMeScreen Exception", e);
		}

		try {
			questionScreen = (UIQuestionScreen) fragmentManager.findFragmentByTag("UIQUESTIONSCREEN");
			if (questionScreen.isVisible()) {
				if (((MainActivity) questionScreen.getActivity()).messageActionDrawer.isOpened())
					((MainActivity) questionScreen.getActivity()).messageActionDrawer.animateClose();
				TibbrUtils.openMessagePost(questionScreen.getActivity(), arcMenuPosition, AppSettings.getUserFullName(), AppSettings.getLoggedInUserLoginName(), "public", "u", false);
			}
		} catch (Exception e) {
			AppLogger.logError("MainActivity" + ":callPeopleNearByMeScreen Exception", e);
		}

		try {
			privateMessagesScreen = (UIPrivateMessagesScreen) fragmentManager.findFragmentByTag("UIPRIVATEMESSAGESSCREEN");
			if (privateMessagesScreen.isVisible()) {
				if (((MainActivity) privateMessagesScreen.getActivity()).messageActionDrawer.isOpened())
					((MainActivity) privateMessagesScreen.getActivity()).messageActionDrawer.animateClose();
				// The private messages screen is the only one here that passes true as the last
				// argument to openMessagePost.
				TibbrUtils.openMessagePost(privateMessagesScreen.getActivity(), arcMenuPosition, AppSettings.getUserFullName(), AppSettings.getLoggedInUserLoginName(), "public", "u", true);
			}
		} catch (Exception e) {
			AppLogger.logError("MainActivity" + ":callPeopleNearByMeScreen Exception", e);
		}

		try {
			companyStreamScreen = (UICompanyStream) fragmentManager.findFragmentByTag("UICOMPANYSTREAM");
			if (companyStreamScreen.isVisible()) {
				if (((MainActivity) companyStreamScreen.getActivity()).messageActionDrawer.isOpened())
					((MainActivity) companyStreamScreen.getActivity()).messageActionDrawer.animateClose();
				TibbrUtils.openMessagePost(companyStreamScreen.getActivity(), arcMenuPosition, AppSettings.getUserFullName(), AppSettings.getLoggedInUserLoginName(), "public", "u", false);
			}
		} catch (Exception e) {
			AppLogger.logError("MainActivity" + ":callPeopleNearByMeScreen Exception", e);
		}

		try {
			starredScreen = (UIStarredMessagesScreen) fragmentManager.findFragmentByTag("UISTARREDMESSAGESSCREEN");
			if (starredScreen.isVisible()) {
				if (((MainActivity) starredScreen.getActivity()).messageActionDrawer.isOpened())
					((MainActivity) starredScreen.getActivity()).messageActionDrawer.animateClose();
				TibbrUtils.openMessagePost(starredScreen.getActivity(), arcMenuPosition, AppSettings.getUserFullName(), AppSettings.getLoggedInUserLoginName(), "public", "u", false);
			}
		} catch (Exception e) {
			AppLogger.logError("MainActivity" + ":callPeopleNearByMeScreen Exception", e);
		}

		try {
			mentionsScreen = (UIMentionsMessagesScreen) fragmentManager.findFragmentByTag("UIMENTIONMESSAGESCREEN");
			if (mentionsScreen.isVisible()) {
				if (((MainActivity) mentionsScreen.getActivity()).messageActionDrawer.isOpened())
					((MainActivity) mentionsScreen.getActivity()).messageActionDrawer.animateClose();
				TibbrUtils.openMessagePost(mentionsScreen.getActivity(), arcMenuPosition, AppSettings.getUserFullName(), AppSettings.getLoggedInUserLoginName(), "public", "u", false);
			}
		} catch (Exception e) {
			AppLogger.logError("MainActivity" + ":callPeopleNearByMeScreen Exception", e);
		}

		try {
			chatHistoryScreen = (UIChatHistory) fragmentManager.findFragmentByTag("UICHATHISTORY");
			if (chatHistoryScreen.isVisible()) {
				if (((MainActivity) chatHistoryScreen.getActivity()).messageActionDrawer.isOpened())
					((MainActivity) chatHistoryScreen.getActivity()).messageActionDrawer.animateClose();
				TibbrUtils.openMessagePost(chatHistoryScreen.getActivity(), arcMenuPosition, AppSettings.getUserFullName(), AppSettings.getLoggedInUserLoginName(), "public", "u", false);
			}
		} catch (Exception e) {
			AppLogger.logError("MainActivity" + ":callPeopleNearByMeScreen Exception", e);
		}

		try {
			filterScreen = (UIFilterMessagesScreen) fragmentManager.findFragmentByTag("UIFILTERMESSAGESCREEN");
			if (filterScreen.isVisible()) {
				if (((MainActivity) filterScreen.getActivity()).messageActionDrawer.isOpened())
					((MainActivity) filterScreen.getActivity()).messageActionDrawer.animateClose();
				TibbrUtils.openMessagePost(filterScreen.getActivity(), arcMenuPosition, AppSettings.getUserFullName(), AppSettings.getLoggedInUserLoginName(), "public", "u", false);
			}
		} catch (Exception e) {
			AppLogger.logError("MainActivity" + ":callPeopleNearByMeScreen Exception", e);
		}

		try {
			nearByScreen = (UIMessagesNearByMeScreen) fragmentManager.findFragmentByTag("UIMESSAGENEARMESCREEN");
			if (nearByScreen.isVisible()) {
				if (((MainActivity) nearByScreen.getActivity()).messageActionDrawer.isOpened())
					((MainActivity) nearByScreen.getActivity()).messageActionDrawer.animateClose();
				TibbrUtils.openMessagePost(nearByScreen.getActivity(), arcMenuPosition, AppSettings.getUserFullName(), AppSettings.getLoggedInUserLoginName(), "public", "u", false);
			}
		} catch (Exception e) {
			AppLogger.logError("MainActivity" + ":callPeopleNearByMeScreen Exception", e);
		}

		try {
			myProfileScreen = (UIMyProfileScreen) fragmentManager.findFragmentByTag("UIMYPROFILESCREEN");
			if (myProfileScreen.isVisible()) {
				if (((MainActivity) myProfileScreen.getActivity()).messageActionDrawer.isOpened())
					((MainActivity) myProfileScreen.getActivity()).messageActionDrawer.animateClose();
				TibbrUtils.openMessagePost(myProfileScreen.getActivity(), arcMenuPosition, AppSettings.getUserFullName(), AppSettings.getLoggedInUserLoginName(), "public", "u", false);
			}
		} catch (Exception e) {
			AppLogger.logError("MainActivity" + ":callPeopleNearByMeScreen Exception", e);
		}

		try {
			vipScreen = (UIVIPMessagesScreen) fragmentManager.findFragmentByTag("UIVIPMESSAGES");
			if (vipScreen.isVisible()) {
				if (((MainActivity) vipScreen.getActivity()).messageActionDrawer.isOpened())
					((MainActivity) vipScreen.getActivity()).messageActionDrawer.animateClose();
				TibbrUtils.openMessagePost(vipScreen.getActivity(), arcMenuPosition, AppSettings.getUserFullName(), AppSettings.getLoggedInUserLoginName(), "public", "u", false);
			}
		} catch (Exception e) {
			AppLogger.logError("MainActivity" + ":callPeopleNearByMeScreen Exception", e);
		}
	}

	/**
	 * Filters are fetched without the cache; FilterLoader reports back to this activity.
	 */
	private void loadFilters() {
		String filterURL = TibbrUtils.buildFullUrl(ApiUrls.buildMessageFiltersUrl(AppSettings.getLoggedInUserId(), 5));
		FilterLoader sl = new FilterLoader(context, this);
		sl.cacheEnabled = false;
		sl.execute(filterURL);
	}

	/**
	 * Called from MenuSetupTimer only when this is the home server or no home server is stored.
	 */
	private void loadCommunities() {
		String url = TibbrUtils.buildFullUrl(ApiUrls.buildUserCommunitiesUrl(AppSettings.getLoggedInUserId()));
		CommunitiesRequestTask communityRequest = new CommunitiesRequestTask(context, this);
		communityRequest.forceReload = false;
		communityRequest.execute(url);
	}

	/** Runs a task requested by the web page through the JavaScript bridge. */
	private void performNativeTask(String task, String argument, String callback) {
		// Does nothing when task is null. The argument is a JSON object whose optional keys
		// "delegateTo", "taskArgument" and "callbackArgument" default to "". If parsing fails,
		// delegateTo and taskArgument stay null and callbackArgument stays "".
		if (task != null) {
			String delegateTo = null;
			String taskArgument = null;
			String callbackArgument = "";
			Method method = null;

			if (argument != null && argument.length() > 0) {
				try {
					JSONObject argumentObject = new JSONObject(argument);
					delegateTo = argumentObject.isNull("delegateTo") ? "" : argumentObject.getString("delegateTo");
					taskArgument = argumentObject.isNull("taskArgument") ? "" : argumentObject.getString("taskArgument");
					callbackArgument = argumentObject.isNull("callbackArgument") ? "" : argumentObject.getString("callbackArgument");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// "delegator" echoes callbackArgument straight back to the page. For example, callback
			// "cb7" with callbackArgument {"x":1} loads javascript:JSBridge_resultForCallback(cb7,
			// {"x":1}); an empty callbackArgument sends null.
			if (task.equalsIgnoreCase("delegator")) {
				JSONObject argumentObject = null;
				try {
					if (callbackArgument != null && callbackArgument.length() > 0)
						argumentObject = new JSONObject(callbackArgument);

					webView.loadUrl("javascript:JSBridge_resultForCallback(" + callback + ", " + argumentObject + ")");
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Any other task name is looked up by reflection as a method declared on this
				// class that takes one HashMap. If no method matches, method stays null, and
				// invoke throws inside the try, so the failure is only printed.
				Class[] paramtypes = new Class[1];
				paramtypes[0] = HashMap.class;
				try {
					method = MainActivity.class.getDeclaredMethod(task, paramtypes);
				} catch (Exception e) {
					e.printStackTrace();
				}
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("taskArgument", taskArgument);
				map.put("callback", callback);
				map.put("callbackArgument", callbackArgument);
				map.put("delegateTo", delegateTo);

				Object[] argums = new Object[1];
				// The invoked method receives a copy of the four values under the keys
				// taskArgument, callback, callbackArgument and delegateTo.
				argums[0] = new HashMap<String, String>(map);
				try {
					method.invoke(this, argums);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Reads locationHelper's coordinates, so it needs a helper to exist. The result comes back
	 * through onRequestFinished under the tag "SUBJECTNEARBYREQUEST".
	 */
	private void requestSubjectsNearBy(boolean useCache) {
		ActivityMessageRequest request = new ActivityMessageRequest(context);
		request.useCache = useCache;
		request.delegate = this;
		request.requestTag = "SUBJECTNEARBYREQUEST";
		request.execute(TibbrUtils.buildFullUrl(ApiUrls.buildSubjectSearchGeoUrl(AppSettings.getLoggedInUserId(), 1, 999,
				String.valueOf(locationHelper.latitude), String.valueOf(locationHelper.longitude))));
	}

	/**
	 * Stores the picked image and broadcasts the profile action. The id comes from requestCounter
	 * in onActivityResult.
	 */
	private void onProfileImageSelected(String fileName, String filePath, int id) {
		profileInfo = new HashMap<String, Object>();
		profileInfo.put("filename", fileName);
		profileInfo.put("filePath", filePath);
		profileInfo.put("id", id);
		Intent intent = new Intent();
		intent.setAction("com.tibco.tibbr.android.controllers.tablet.natives.four.MyProfile");
		sendBroadcast(intent);
	}

	/**
	 * Deletes the tree depth first, ignoring each child's result, and returns whether dir itself
	 * was deleted. A directory whose listing returns null is left in place and reported as true. A
	 * missing directory just returns the result of delete, which is false.
	 */
	private static boolean deleteDirectory(File dir) {
		if (dir.exists()) {
			File[] files = dir.listFiles();
			if (null == files) {
				return true;
			}
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				if (file.isDirectory()) {
					deleteDirectory(file);
				} else {
					file.delete();
				}
			}
		}
		return dir.delete();
	}

	/**
	 * With a home server that has communities, the notification tab is toggled inside the content
	 * container: a visible tab is hidden and the menu is toggled, otherwise the tab replaces the
	 * content. Without them, UINotificationScreen opens for result 63, which onActivityResult
	 * answers by marking the wall for reload.
	 */
	private void showNotificationScreen() {
		try {
			if (AppSettings.isHomeServer() && AppSettings.hasCommunities()) {
				android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				UINotificationTab notificationTab = (UINotificationTab) fragmentManager.findFragmentByTag("notificationFragment");
				if (notificationTab != null && notificationTab.isVisible()) {
					fragmentTransaction.disallowAddToBackStack();
					fragmentTransaction.hide(notificationTab);
					fragmentTransaction.commit();
					try {
						if (((UIMenu) getSupportFragmentManager().findFragmentByTag("UI_MENU")).isVisible()) {
							hideMenu();
						} else {
							showMenu();
						}
					} catch (Exception e) {
						showMenu();
						AppLogger.logError("MainActivity" + ":toggleMenu Exception", e);
					}
				} else {
					fragmentTransaction.setCustomAnimations(R.anim.slide_up, R.anim.slide_up, R.anim.slide_in, 0);
					fragmentTransaction.replace(R.id.mainFragmentContainer, new UINotificationTab(), "notificationFragment");
					fragmentTransaction.commit();
				}
			} else {
				Intent nIntent = new Intent(context, UINotificationScreen.class);
				nIntent.putExtra("nCount", notificationCount);
				startActivityForResult(nIntent, 63);
			}
			// Opening notifications in either way counts them as seen, so the badge is hidden and
			// the count reset.
			notificationCountButton.setVisibility(View.GONE);
			notificationCount = 0;
		} catch (Exception e) {
			e.printStackTrace();
			AppLogger.logError("MainActivity" + ":showNotificationScreen Exception ", e);
		}
	}

	/**
	 * The dialog cannot be cancelled with Back. Yes retries the failed request with its flag set
	 * to true (mobile apps, features, near-by subjects) or uploads profileInfo again; No only
	 * closes the dialog.
	 */
	private void showCertificateErrorDialog(final int requestCode) {
		AlertDialog.Builder alertbuilder = new AlertDialog.Builder(context);
		alertbuilder.setCancelable(false);
		alertbuilder.setTitle(context.getString(R.string.server_certificate_error_dialog_title));
		alertbuilder.setMessage(context.getString(R.string.server_certificate_error_dialog_message));

		alertbuilder.setPositiveButton(context.getString(R.string.yes_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				if (requestCode == MSG_MOBILE_APPS_NO_CERT) {
					loadMobileApps(true);
				} else if (requestCode == MSG_SUBJECT_NO_CERT) {
					requestSubjectsNearBy(true);
				} else if (requestCode == MSG_FEATURES_NO_CERT) {
					loadFeatures(true);
				} else if (requestCode == MSG_PROFILE_PIC_NO_CERT) {
					uploadProfileImage();
				}
			}
		});

		alertbuilder.setNegativeButton(context.getString(R.string.no_text_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alertbuilder.show();
	}

	private void stopCurrentLocation() {
		if (locationHelper != null) {
			locationHelper.stopCurrentLocation();
		}
	}

	/**
	 * SpecialMenu calls this when an arc item is chosen. The position is recorded, the item slides
	 * in, and 300 ms later MessagePostTimer opens the post screen with that position.
	 */
	@Override
	public final void bindView(int position, View contentView)
	{
		arcMenuPosition = position;
		Animation menuMove = AnimationUtils.loadAnimation(context, R.anim.slide_in_up);
		contentView.startAnimation(menuMove);
		contentView.setClickable(true);
		contentView.setFocusable(true);
		new MessagePostTimer().start();
	}


	/**
	 * List positions are shifted before the adapter lookup: position 0 reads item 1 on the wall
	 * and item 2 on the question screen. Nothing happens for an empty screen name, an unknown
	 * name, or a null item.
	 */
	public final void openAnswerDetail(int position, String screen)
	{
		if(!screen.isEmpty()) {
			int item = position + 1;
			if (screen.equalsIgnoreCase("MYWALLMESSAGES")) {
				UIMyWallMessagesScreen wallScreen = myWallScreen;
				wallScreen.selectedMessage = (Message2) wallScreen.listView.getAdapter().getItem(item);
				if (wallScreen.selectedMessage != null) {
					wallScreen.saveSelectedMessage();
					Intent intent = new Intent(wallScreen.getActivity(), UIQueryMessageDetailScreen.class);
					Bundle bundle = wallScreen.createOpenBundle(item, true);
					bundle.putBoolean("isAnswerDetailScreen", true);
					intent.putExtras(bundle);
					wallScreen.startActivityForResult(intent, 11);
				}
			} else if (screen.equalsIgnoreCase("UIQUESTIONSCREEN")) {
				UIQuestionScreen answerScreen = questionScreen;
				item++;
				answerScreen.selectedMessage = (Message2) answerScreen.getListView().getAdapter().getItem(item);
				if (answerScreen.selectedMessage != null) {
					answerScreen.markMessageRead();
					Intent intent = new Intent(answerScreen.getActivity(), UIQueryMessageDetailScreen.class);
					Bundle bundle = answerScreen.createMessageBundle(item, true);
					bundle.putBoolean("isAnswerDetailScreen", true);
					intent.putExtras(bundle);
					answerScreen.startActivityForResult(intent, 11);
				}
			}
		}
	}

	/**
	 * Names are compared ignoring case, and the spellings must match the strings below as they
	 * stand. The index passed on is menuItem + 1, except on the profile screen, where it is
	 * menuItem + 2. An unknown name does nothing.
	 */
	public final void openReply(int menuItem, String screenName, boolean isCommunity)
	{
		if(!screenName.isEmpty()){
			int item = menuItem+1;
			if(screenName.equalsIgnoreCase("MYWALLMESSAGES"))
				myWallScreen.openMessage(item, isCommunity);
			else if(screenName.equalsIgnoreCase("PRIVATEMESSAGES"))
				privateMessagesScreen.openMessage(item, isCommunity);
			else if(screenName.equalsIgnoreCase("STARREDMESSAGES"))
				starredScreen.openMessage(item, isCommunity);
			else if(screenName.equalsIgnoreCase("MENSTIONMESSAGES"))
				mentionsScreen.openMessage(item, isCommunity);
			else if(screenName.equalsIgnoreCase("ANNOUNCEMENTMESSAGES"))
				announcementScreen.openMessage(item, isCommunity);
			else if(screenName.equalsIgnoreCase("MYNEARBYMESSAGES"))
				nearByScreen.openMessage(item, isCommunity);
			else if(screenName.equalsIgnoreCase("FILTERMESSAGES"))
				filterScreen.openMessage(item, isCommunity);
			else if(screenName.equalsIgnoreCase("MYPROFILESCREEN"))
				myProfileScreen.openMessage(item+1, isCommunity);
			else if(screenName.equalsIgnoreCase("CHATHISTORYMESSAGE"))
				chatHistoryScreen.openMessage(item, isCommunity);
			else if(screenName.equalsIgnoreCase("COMPANYSTREAMMESSAGE"))
				companyStreamScreen.openMessage(item, isCommunity);
			else if(screenName.equalsIgnoreCase("VIPMESSAGES"))
				vipScreen.openMessage(item, isCommunity);
			else if(screenName.equalsIgnoreCase("UIQUESTIONSCREEN"))
				questionScreen.openMessage(item, isCommunity);
			else if(screenName.equalsIgnoreCase("UIPOLLSSCREEN"))
				pollsScreen.openMessage(item, isCommunity);
		}
	}

	 /** Call MenuListener menu item click and perform action */
	public final void onMenuItemClick(MenuModel menuItem) {

        AppLogger.logInfo("MainActivity" + ":onMenuItemClick Menu Clicked - " + menuItem.name);

		// Before switching, the menu and drawer are closed, the whole back stack is popped, the
		// bar buttons are hidden, and every screen flag is cleared, so each branch starts from the
		// same state.
		hideMenu();
		if(messageActionDrawer.isOpened()){
			messageActionDrawer.animateClose();
		}
		// Popping inclusively with a null name clears every entry, including a mobile app screen
		// added with addToBackStack.
		getSupportFragmentManager().popBackStack(null, android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
		createSubjectButton.setVisibility(View.GONE);
		newMessageButton.setVisibility(View.GONE);
		menuButton.setVisibility(View.GONE);
		menuIndicator.setVisibility(View.GONE);
		// The current screen name is read before any branch runs. Clicking the entry already shown
		// only hides the menu, except that the wall, private and VIP screens are rebuilt while
		// their unread count is above 0. For example, if My Wall is current with 2 unread, the
		// wall is rebuilt and its count set to 0.
		String prevScreen=AppSettings.getCurrentUrl();
		isLocationScreenOpen=false;
		isChatOpen=false;
		isMenuContentOpen = false;
		isSubScreenOpen = false;
		isNearByOpen = false;
		isSubjectNearByOpen = false;

		// Entries with this id are built-in screens, matched by title against string resources.
		// All other entries are mobile apps, communities or filters.
		if(menuItem.id == -63) {
			// Puts the swipe listener back, undoing its removal in the subjects branch.
			setupGestures();
			if (menuItem.name.equalsIgnoreCase(context.getResources().getString(R.string.filter_my_wall_menu_title))) {

				if(!menuItem.name.equalsIgnoreCase(prevScreen) || AppSettings.getMyWallUnreadMessage()>0){
					AppSettings.setMyWallUnreadMessage(0);
					FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
					myWallScreen = new UIMyWallMessagesScreen();
					transaction.replace(R.id.mainFragmentContainer, myWallScreen, "UIMYWALLMESSAGES");
					transaction.commit();
				}else
					hideMenu();

			}
			/** check if Private Message is clicked */
			else if (menuItem.name.equalsIgnoreCase(context.getResources().getString(R.string.private_post_menu_title))) {

				if(!menuItem.name.equalsIgnoreCase(prevScreen) || AppSettings.getPrivateCountMenu()>0){
					AppSettings.setPrivateCountMenu(0);
					FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
					privateMessagesScreen = new UIPrivateMessagesScreen();
					transaction.replace(R.id.mainFragmentContainer, privateMessagesScreen, "UIPRIVATEMESSAGESSCREEN");
					transaction.commit();
				}
				else
					hideMenu();
			}/** check if Starred Message is clicked */
			else if (menuItem.name.equalsIgnoreCase(context.getResources().getString(R.string.starred_post_menu_title))) {

				if(!menuItem.name.equalsIgnoreCase(prevScreen)){
					FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
					starredScreen = new UIStarredMessagesScreen();
					transaction.replace(R.id.mainFragmentContainer, starredScreen, "UISTARREDMESSAGESSCREEN");
					transaction.commit();
				}
				else
					hideMenu();
			} /** check if Company Stream is clicked */
			else if (menuItem.name.equalsIgnoreCase(context.getResources().getString(R.string.company_stream_menu_title))) {

				if(!menuItem.name.equalsIgnoreCase(prevScreen)){
					FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
					companyStreamScreen = new UICompanyStream();
					transaction.replace(R.id.mainFragmentContainer, companyStreamScreen, "UICOMPANYSTREAM");
					transaction.commit();
				}else
					hideMenu();
			} /** check if Question is clicked */
			else if (menuItem.name.equalsIgnoreCase(context.getResources().getString(R.string.question_menu_title))) {

				if(!menuItem.name.equalsIgnoreCase(prevScreen)){
					FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
					questionScreen = new UIQuestionScreen();
					transaction.replace(R.id.mainFragmentContainer, questionScreen, "UIQUESTIONSCREEN");
					transaction.commit();
				}else
					hideMenu();
			}else if(menuItem.name.equalsIgnoreCase(context.getResources().getString(R.string.polls_menu_title))){
				if(!menuItem.name.equalsIgnoreCase(prevScreen)){
					FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
					pollsScreen = new UIPollsMessagesScreen();
					transaction.replace(R.id.mainFragmentContainer, pollsScreen, "UIPOLLSSCREEN");
					transaction.commit();
				}else
					hideMenu();
			} /** check if Chat History is clicked */
			else if (menuItem.name.equalsIgnoreCase(context.getResources().getString(R.string.chat_history_menu_title))) {

				if(!menuItem.name.equalsIgnoreCase(prevScreen)){
					FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
					chatHistoryScreen = new UIChatHistory();
					transaction.replace(R.id.mainFragmentContainer, chatHistoryScreen, "UICHATHISTORY");
					transaction.commit();
				}
				else
					hideMenu();
			} /** check if Announcement Message is clicked */
			else if (menuItem.name.equalsIgnoreCase(context.getResources().getString(R.string.announcement_post_menu_title))) {

				if(!menuItem.name.equalsIgnoreCase(prevScreen)){
					FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
					announcementScreen = new UIAnnouncementMessagesScreen();
					transaction.replace(R.id.mainFragmentContainer, announcementScreen, "UIANNOUNCEMENTMESSAGESSCREEN");
					transaction.commit();
				}else
					hideMenu();
			} /** check if Group is clicked */
			else if (menuItem.name.equalsIgnoreCase(context.getResources().getString(R.string.group_list_menu_title))) {

				if(!menuItem.name.equalsIgnoreCase(prevScreen)){
					FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
					groupTab = new UIGroupTab();
					transaction.replace(R.id.mainFragmentContainer, groupTab, "UIGROUP");
					transaction.commit();
				}else
					hideMenu();
			} /** check if Vip Message is clicked */
			else if (menuItem.name.equalsIgnoreCase(context.getResources().getString(R.string.vip_post_menu_title))) {

				if(!menuItem.name.equalsIgnoreCase(prevScreen)|| AppSettings.getVipCountMenu()>0){
					AppSettings.setVipCountMenu(0);
					FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
					vipScreen = new UIVIPMessagesScreen();
					transaction.replace(R.id.mainFragmentContainer, vipScreen, "UIVIPMESSAGES");
					transaction.commit();
				}else
					hideMenu();
			} /** check if Subject is clicked */
			else if (menuItem.name.equalsIgnoreCase(context.getResources().getString(R.string.subject_list_menu_title))) {

				if(!menuItem.name.equalsIgnoreCase(prevScreen)){
					// On the subjects screen, every gesture listener is removed and strokes are
					// hidden, so swipes there do not open the menu until a later built-in click
					// calls setupGestures.
					gestureOverlay.removeAllOnGesturePerformedListeners();
			        gestureOverlay.setGestureColor(Color.TRANSPARENT);
			        gestureOverlay.setUncertainGestureColor(Color.TRANSPARENT);
					gestureOverlay.removeAllOnGestureListeners();

					gestureOverlay.removeAllOnGesturingListeners();
					gestureOverlay.setGestureStrokeWidth(0);
					gestureOverlay.setGestureVisible(false);

					createSubjectButton.setVisibility(View.VISIBLE);
					FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
					subjectTab = new UISubjectTab();
					transaction.replace(R.id.mainFragmentContainer, subjectTab, "UISUBJECT");
					transaction.commit();
				}else
					hideMenu();
			} /** check people list is clicked */
			else if (menuItem.name.equalsIgnoreCase(context.getResources().getString(R.string.people_list_menu_title))) {

				if(!menuItem.name.equalsIgnoreCase(prevScreen)){
					FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
					peopleTab = new UIPeopleTab();
					transaction.replace(R.id.mainFragmentContainer, peopleTab, "UIPEOPLE");
					transaction.commit();
				}else
					hideMenu();
			}/* check if user community is clicked */
			else if (menuItem.name.equalsIgnoreCase(context.getResources().getString(R.string.user_communities_menu))) {
				if(!menuItem.name.equalsIgnoreCase(prevScreen)){
					Intent intent = new Intent(context, CreateUserCommunityActivity.class);
					context.startActivity(intent);
				}else
					hideMenu();
			}
			/** check if Apps Options is clicked */
			else if (menuItem.name.equalsIgnoreCase(context.getResources().getString(R.string.my_app_center_menu_title))) {

				// The app center sets the current screen name itself and has no same-screen check,
				// so clicking it again rebuilds it. It also clears the cached subject info, starts
				// location when permitted, and reloads the app list.
				AppSettings.setCurrentUrl(context.getResources().getString(R.string.my_app_center_menu_title));
				isMenuContentOpen = true;
				if(SubjectInfo.instances!=null)
					SubjectInfo.instances.clear();
				if(PermissionHelper.isGranted(this, Manifest.permission.ACCESS_FINE_LOCATION))
					startLocationUpdates();
				loadMobileApps(false);
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.replace(R.id.mainFragmentContainer, new UIMyAppsScreen(), "UIMYAPPS"); // the App Center's apps
				transaction.commit();
			} /** check if Setting is clicked */
			else if (menuItem.name.equalsIgnoreCase(context.getResources().getString(R.string.setting_tibbr_menu_title))) {

					FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
					settingsScreen = new UISettingsScreen();
					transaction.replace(R.id.mainFragmentContainer, settingsScreen, "UISETTINGS");
					transaction.commit();
			} /** check is About is clicked */
			else if (menuItem.name.equalsIgnoreCase(context.getResources().getString(R.string.about_page_menu_title))) {

				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.replace(R.id.mainFragmentContainer, new UIAboutScreen());
				transaction.commit();
			} /** check is Logout is clicked */
			else if (menuItem.name.equalsIgnoreCase(context.getResources().getString(R.string.logout_tibbr_menu_title))) {

					logout();
			} /** check is Mention is clicked */
			else if (menuItem.name.equalsIgnoreCase(AppSettings.getUserFullName())) {

				if(!menuItem.name.equalsIgnoreCase(prevScreen)){
					FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
					mentionsScreen = new UIMentionsMessagesScreen();
					transaction.replace(R.id.mainFragmentContainer, mentionsScreen, "UIMENTIONMESSAGESCREEN");
					transaction.commit();
				}
				else
					hideMenu();
			}/* check if Search is clicked */
			else if (menuItem.name.equalsIgnoreCase(context.getResources().getString(R.string.phoneA_search_menu_title))) {
				startActivity(new Intent(this, UIGlobalSearch.class));
			}/* check if Event App is clicked */
			else if (menuItem.name.equalsIgnoreCase(context.getResources().getString(R.string.event_app_title)))
			{
				if(!menuItem.name.equalsIgnoreCase(prevScreen)){
					startActivity(new Intent(this, UIEventAppActivity.class));
				}
				else
					hideMenu();
			}/*Files app is clicked*/
			else if (menuItem.name.equalsIgnoreCase(context.getResources().getString(R.string.files_app_title))){
				if(!menuItem.name.equalsIgnoreCase(prevScreen)){
					Intent intent = new Intent(MainActivity.this, UIFileActivityNew.class);
					startActivity(intent);
				}else
					hideMenu();
			}
			/*check if Chat is clicked */
			else if (menuItem.name.equalsIgnoreCase(context.getResources().getString(R.string.chat_roster_menu_title)))
			{
				if(!menuItem.name.equalsIgnoreCase(prevScreen))
				{
					callChatScreen();
				}else
					hideMenu();
			}
			else if(menuItem.name.equalsIgnoreCase(context.getResources().getString(R.string.location_tab_menu_title)))
			{
				if(!menuItem.name.equalsIgnoreCase(prevScreen))
				{
					// Without permission the request uses code 123, and onRequestPermissionsResult
					// opens the location screen once the permission is granted.
					if(PermissionHelper.isGranted(this, Manifest.permission.ACCESS_FINE_LOCATION))
					{
						callLocationScreen();
					}
					else
					{
						PermissionHelper.requestPermission(this, Manifest.permission.ACCESS_FINE_LOCATION, 123, R.string.activity_main_rational_location_permission);
					}
				}
				else
					if(context instanceof MainActivity)
						((MainActivity) context).hideMenu();
			}
		} /** check is Mobile App is clicked */
		else if(menuItem.enabled){
			// Enabled non-built-in entries are mobile apps. They go on the back stack so Back in
			// onBackPressed can pop them, or step back through their web view first.
			AppSettings.setCurrentUrl("apps");
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			mobileAppScreen = new UIMobileAppScreen();
			mobileAppScreen.mobileAppId = menuItem.id;
			mobileAppScreen.screenTitle = menuItem.name;
			transaction.replace(R.id.mainFragmentContainer, mobileAppScreen, "UIMOBILEAPPSCREEN");
			transaction.addToBackStack("UIMOBILEAPPSCREEN");
			transaction.commit();
		}
		else if(menuItem.subtitle!=null && menuItem.subtitle.equalsIgnoreCase(context.getResources().getString(R.string.communities_menu))){

			// Asks before switching communities. Yes broadcasts COMMUNITY_CHANGE and opens the
			// login screen with the community's guid and name. The item's badge preference is set
			// to 0 as soon as the dialog is shown, whatever the answer.
			final String communityName = menuItem.name;
			final String guid = menuItem.guid;

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.context);
			alertDialogBuilder.setCancelable(false);
			alertDialogBuilder.setMessage(context.getString(R.string.community_redirect_text).concat(" ").concat(communityName).concat("?"));
			alertDialogBuilder.setPositiveButton(context.getString(R.string.yes_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					Intent intent = new Intent();
					intent.setAction("com.tibco.tibbr.android.COMMUNITY_CHANGE");
					sendBroadcast(intent);

					Intent newActivityIntent = new Intent(context, UILoginScreen.class);
					newActivityIntent.putExtra("isLogout", true);
					newActivityIntent.putExtra("communityGuid", guid);
					newActivityIntent.putExtra("communityName", communityName);
					MainActivity.this.startActivity(newActivityIntent);
				}
			});

			alertDialogBuilder.setNegativeButton(context.getString(R.string.no_text_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alertDialogBuilder.show();
			AppSettings.putIntPreference(menuItem.name, 0);
		} /*check if Filter is clicked */
		else {
			// Every remaining entry is treated as a message filter, and its id is used as the
			// filter id.
			AppSettings.setCurrentUrl("Filters");
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			filterScreen = new UIFilterMessagesScreen();
			filterScreen.filterId = menuItem.id;
			transaction.replace(R.id.mainFragmentContainer, filterScreen, "UIFILTERMESSAGESCREEN");
			transaction.commit();
		}
	}

	@Override
	public final void onNetworkChecked(Object networkCheckFlag) {
		// Any state other than NETOK counts as offline in the global NetworkState flag.
		boolean isOnline = networkCheckFlag.equals(NetworkCheckTask.ConnectionState.NETOK);
		NetworkState.isConnected = isOnline;
	}

	/** Call tibbr Event App Screen */

	public final void callEventApp(String title) {

		// Sets the flags that make Back step through the shared web view's history and then return
		// to the menu.
		AppLogger.logDebug("MainActivity" + ":callEventApp");
		isEventAppOpen = true;
		isMenuContentOpen = true;

		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		eventAppScreen = new UIEventApp();
		eventAppScreen.appTitle = title;
		fragmentTransaction.replace(R.id.mainFragmentContainer, eventAppScreen,"APPS");
		fragmentTransaction.commit();
	}

    /**
     * Rewrites images whose EXIF orientation is 3, 6 or 8 (rotated 180, 90 or 270 degrees) as an
     * upright PNG in the cache directory under the same name, and also adds it to MediaStore. Any
     * other orientation, or an IOException, returns the original path.
     */
    private String fixImageOrientation(String imagePath) {
        try {
            ExifInterface exif = new ExifInterface(imagePath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            if (orientation == 3
                    || orientation == 8
                    || orientation == 6) {

                BitmapFactory.Options options = new BitmapFactory.Options();
                // Sampling at 8 decodes one-eighth of the width and height, so a 4000x3000 photo
                // becomes 500x375 before rotating.
                options.inSampleSize = 8;
                options.inScaled = true;
                Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
                Matrix rotationMatrix = new Matrix();
                rotationMatrix.postRotate(orientation == 3 ? 180.0F : (orientation == 8 ? 270.0F : 90.0F));

                Bitmap rotatedImage = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                        rotationMatrix, true);
                File file = new File(getCacheDir(), new File(imagePath).getName());
                FileOutputStream fos = new FileOutputStream(file);

                rotatedImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();
                MediaStore.Images.Media.insertImage(getContentResolver(), file.getAbsolutePath(), file.getName(),
                        file.getName());
                return file.getAbsolutePath();
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return imagePath;
    }

	/**
	 * send request to fetch all Mobile Apps.
	 */
	private void loadMobileApps(boolean showLoader) {
		// The flag is false from onCreate and from the app center, and true when retried after a
		// certificate error. The result comes back tagged "MOBILEAPPSREQUEST".
		MobileAppRequest mobileAppsRequest = new MobileAppRequest(context);
		mobileAppsRequest.cacheEnabled = showLoader;
		mobileAppsRequest.tag = "MOBILEAPPSREQUEST";
		mobileAppsRequest.delegate = this;
		mobileAppsRequest.execute(new Object[0]);
	}

    final void loadFeatures(boolean showLoader) {
		// Tagged so that onRequestFailed can recognise a certificate failure of this request and
		// offer a retry with useCache true.
		ServerConfigModel serverConfigModel = new ServerConfigModel(context);
		serverConfigModel.requestTag = "com.tibco.tibbr.android.featuresRequest";
		serverConfigModel.useCache = showLoader;
		serverConfigModel.delegate = this;
		serverConfigModel.execute(new Object[0]);
	}

    private void setupArcMenu() {
		// Builds the arc menu's item list: four entries, plus a fifth when apiVersion is at least
		// 6.0. For example, 5.5 gives 4 items and 6.0 gives 5.
		ArrayList<ListItem> arcMenuViewPagerDataList = new ArrayList<ListItem>();
		ListItem arcMenuImageViewTextItem = new ListItem();
		arcMenuImageViewTextItem.label = "a";
		arcMenuImageViewTextItem.value = R.drawable.ic_tablet_arc_camera;
		arcMenuViewPagerDataList.add(arcMenuImageViewTextItem);
		arcMenuImageViewTextItem = new ListItem();
		arcMenuImageViewTextItem.label = "a";
		arcMenuImageViewTextItem.value = R.drawable.ic_tablet_arc_camera;
		arcMenuViewPagerDataList.add(arcMenuImageViewTextItem);
		arcMenuImageViewTextItem = new ListItem();
		arcMenuImageViewTextItem.label = "a";
		arcMenuImageViewTextItem.value = R.drawable.ic_tablet_arc_camera;
		arcMenuViewPagerDataList.add(arcMenuImageViewTextItem);
		arcMenuImageViewTextItem = new ListItem();
		arcMenuImageViewTextItem.label = "a";
		arcMenuImageViewTextItem.value = R.drawable.ic_tablet_arc_camera;
		arcMenuViewPagerDataList.add(arcMenuImageViewTextItem);
		arcMenuImageViewTextItem = new ListItem();
		if(apiVersion>=6.0F){
			arcMenuImageViewTextItem.label = "a";
			arcMenuImageViewTextItem.value = R.drawable.ic_tablet_arc_camera;
			arcMenuViewPagerDataList.add(arcMenuImageViewTextItem);
		}
		arcMenuButton = (Button) findViewById(R.id.buttonConsumeClickForArcMenu);
		arcMenuButton.setVisibility(android.view.View.GONE);
		// The click-consuming button is 150 dp square, and the menu view is as wide as its
		// content, 210 dp high, with a 4 dp top margin.
		FrameLayout.LayoutParams menuImageParams = new FrameLayout.LayoutParams(
				sizeHelper.dpToPx(150),
				sizeHelper.dpToPx(150));

		SpecialMenu specialMenuView = new SpecialMenu(this, arcMenuViewPagerDataList);
		specialMenuView.setspecialmenuCallBack(this);
		arcMenuLayout.setVisibility(View.VISIBLE);
		arcMenuLayout.bringToFront();
		FrameLayout.LayoutParams arcMenuParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				sizeHelper.dpToPx(210));
		arcMenuParams.setMargins(0, sizeHelper.dpToPx(4), 0, 0);

		// Clearing the old children lets this run on every orientation change without stacking
		// menus. It also detaches arcMenuButton from an earlier call, because addView throws for a
		// view that already has a parent.
		if(arcMenuLayout.getChildCount()>0){
			arcMenuLayout.removeAllViews();
		}
		arcMenuLayout.addView(arcMenuButton, menuImageParams);
		arcMenuLayout.addView(specialMenuView, arcMenuParams);
	}

	private void cancelBadgeAlarm() {
		
		// AlarmManager.cancel matches by intent class and request code, ignoring extras, so this
		// removes the AlarmReceiver badge alarm that onPause schedules with code 192837.
		Intent intents = new Intent(context, AlarmReceiver.class);
		PendingIntent pendingIntents = PendingIntent.getBroadcast(
				this, 192837, intents, 0);
		AlarmManager alarmManagers = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmManagers.cancel(pendingIntents);
	}

	private void cancelNotificationPolling() {
		try {
			// Matches the NotificationCountPolling alarm that onResume schedules with code
			// 1928970. Failures are ignored.
			Intent intent = new Intent(context,
					NotificationCountPolling.class);
			PendingIntent piIntent = PendingIntent.getBroadcast(this,
					1928970, intent, 0);
			AlarmManager am = (AlarmManager) this.getSystemService(ALARM_SERVICE);
			am.cancel(piIntent);
		} catch (Exception ex) {
		}
	}

    final void logout() {
        AppLogger.logInfo("MainActivity:logout Logging out");

        AppSettings.getInstance();
        AppSettings.getLoggedInUserId();
        new HashMap<String, String>();

        // The login name setting, URL scheme, domain and geolocation choice are read before
        // clearPreferences wipes them, then written back, so the login screen keeps the same
        // server.
        String savedUserNameLoginSetting = AppSettings.getUserNameLoginSetting();
        String selectedUrlSchemeName = AppSettings.getUrlScheme();
        String selectedDomainName = AppSettings.getDomainName();
        boolean geoLocation = AppSettings.isAllowedGeoLocation();

        AppSettings.clearPreferences(context);
        AppSettings.setUserNameLoginSetting(savedUserNameLoginSetting);
        AppSettings.setUrlScheme(selectedUrlSchemeName);
        AppSettings.setDomainName(selectedDomainName);
        AppSettings.setAllowedGeoLocation(geoLocation);
        AppSettings.setShowAlert(false);
        
        // Both alarms and the shown notifications are cleared and notifications are marked
        // inactive, so onPause after finish does not schedule the badge alarm again.
        cancelBadgeAlarm();
        AppSettings.setNotificationActiveInactive(false);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE); 
        nm.cancelAll();

        try {
            stopService(connectionServiceIntent);
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logError("MainActivity" + ":logout Exception ", e);
        }
		
		Intent intent = new Intent();
		intent.setAction("com.tibco.tibbr.android.SETTING_CHANGE");
		sendBroadcast(intent);
        cancelNotificationPolling();
        cancelWidgetBadgeAlarm();
        try {
            // Chat messages and the roster are deleted from the local database; any failure is
            // logged and logout continues.
            ChatDatabaseAdapter chatDatabaseAdapter = new ChatDatabaseAdapter(context);
            chatDatabaseAdapter.open(false);
            chatDatabaseAdapter.deleteChatMessageTable();
            chatDatabaseAdapter.deleteRosterTable();
            chatDatabaseAdapter.close();
        } catch (Exception e) { AppLogger.logError("MainActivity" + ":logout Exception ", e); }

        resetWidgets();

		// CLEAR_TOP together with isLogout sends the user to the login screen, and finish removes
		// this activity.
		Intent loginActivityIntent = new Intent(context, UILoginScreen.class);
		loginActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		loginActivityIntent.putExtra("isLogout", true);
        startActivity(loginActivityIntent);
        finish();
    }

	/**
	 * The intent class differs from AlarmReceiver's, so this cancels a different alarm even though
	 * the request code is the same.
	 */
	private void cancelWidgetBadgeAlarm() {
		try {
			Intent intent = new Intent(this,
					UpdateWidgetBadgeAlarmReceiver.class);
			PendingIntent piIntent = PendingIntent.getBroadcast(this, 192837,
					intent, 0);
			AlarmManager am = (AlarmManager) this.getSystemService(ALARM_SERVICE);
			am.cancel(piIntent);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Tells badge counting to stop, then rebuilds every home-screen widget into its "please log
	 * in" state. Refresh sends an update for all widget ids, and tapping the message opens the
	 * login screen.
	 */
	private void resetWidgets() {
		try {
			Intent stopIntent = new Intent();
			stopIntent.setAction("STOP_BADGE_COUNT_REQUEST");
			sendBroadcast(stopIntent);

			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(this);
			RemoteViews captureView = new RemoteViews(getPackageName(),
					R.layout.widget_layout);

			ComponentName thisWidget = new ComponentName(this,
					WidgetProvider.class);
			appWidgetManager.updateAppWidget(thisWidget, null);

			int[] allWidgetIds2 = appWidgetManager.getAppWidgetIds(thisWidget);

			for (int widgetId : allWidgetIds2) {
				// Clears the widget service's notification list on the first pass; later passes
				// find it empty.
				if ((UpdateWidgetService.notifications != null) && (UpdateWidgetService.notifications.size() > 0)) {
					UpdateWidgetService.notifications.clear();
				}

				captureView.setViewVisibility(R.id.widgetListView, View.GONE);
				captureView.setViewVisibility(R.id.widgetSeeMore, View.GONE);
				captureView.setViewVisibility(R.id.widgetPleaseLogin,
						View.VISIBLE);

				Intent clickIntent = new Intent(getApplicationContext(),
						WidgetProvider.class);
				clickIntent
						.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
				clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
						allWidgetIds2);
				PendingIntent pIntentClick = PendingIntent.getBroadcast(
						getApplicationContext(), 0, clickIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);

				captureView.setOnClickPendingIntent(R.id.widgetRefreshButton,
						pIntentClick);
				captureView.setViewVisibility(
						R.id.widgetNotificationNumber, View.INVISIBLE);

				Intent configIntent = new Intent(getApplicationContext(),
						UILoginScreen.class);
				configIntent.putExtra(
						AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
				configIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

				PendingIntent configPendingIntent = PendingIntent.getActivity(
						getApplicationContext(), 0, configIntent, 0);

				captureView.setOnClickPendingIntent(R.id.widgetPleaseLogin,
						configPendingIntent);
				appWidgetManager.updateAppWidget(widgetId, captureView);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

    /**
     * Starts a current-location fix and restarts the 45 s timeout; if it runs out first,
     * MSG_LOCATION_TIMEOUT answers the page with 0.0 coordinates.
     */
    private void setupLocationManager() {
        if(locationHelper==null && PermissionHelper.isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION))
        {
            locationHelper = LocationHelper.getInstance(context);
        }
        locationHelper.startAction("currentLocationLatLong");
        try {
            // The loop body runs at most once, since it sets the field to null. It ensures only
            // one timeout is pending.
            while (locationTimer != null) {
                locationTimer.cancel();
                locationTimer=null;
            }
            locationTimer = new LocationTimeoutTimer();
            locationTimer.start();
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logError("MainActivity" + ":setupLocationManager Exception ", e);
        }
    }

    /**
     * Does the same work as setupLocationManager; the app center calls it when opened.
     */
    final void startLocationUpdates() {
        if (locationHelper == null && PermissionHelper.isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            locationHelper = LocationHelper.getInstance(context);
        }
        locationHelper.startAction("currentLocationLatLong");

        try {
            while (locationTimer != null) {
                locationTimer.cancel();
                locationTimer = null;
            }
            locationTimer = new LocationTimeoutTimer();
            locationTimer.start();
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logError("MainActivity" + ":setupLocationManager Exception ", e);
        }
    }

	/**
	 * WebView calls JavaScript interface methods on a thread other than the main one, so the
	 * message is posted and parsed in handleMessage. The expected shape is
	 * {"task":{"value":...},"argument":{"value":...},"callback":{"value":...}}.
	 */
	@JavascriptInterface
	public void callNative(String message) {
		Message msg = new Message();
		msg.obj = message;
		msg.what = MSG_CALL_NATIVE;
		messageHandler.sendMessage(msg);
	}
	
    /**
     * Sets menuWidth from the screen width by density band and orientation, then rebuilds the arc
     * menu. Bands are density at least 1.6, above 1 up to 1.5, and at most 1; a density such as
     * 1.55 matches none, and then the menu is not rebuilt. Any exception is swallowed.
     */
    public final void adjustArcMenuLayout(){
		try {
			Display display = getWindowManager().getDefaultDisplay();
			DisplayMetrics outMetrics = new DisplayMetrics ();
			display.getMetrics(outMetrics);
			
			switch(this.getResources().getConfiguration().orientation)
			{
				case Configuration.ORIENTATION_PORTRAIT:
					if(this.getResources().getDisplayMetrics().density >= 1.6){
						menuWidth=outMetrics.widthPixels;
						menuWidth=Double.valueOf(TibbrUtils.dipToPixels(this.getResources(), menuWidth)*0.43).intValue();
						setupArcMenu();
					}else if(this.getResources().getDisplayMetrics().density >1 && this.getResources().getDisplayMetrics().density <=1.5){
						menuWidth=outMetrics.widthPixels;
						menuWidth=Double.valueOf(TibbrUtils.dipToPixels(this.getResources(), menuWidth)*0.75).intValue();
						setupArcMenu();
					}else if(this.getResources().getDisplayMetrics().density <= 1){
						menuWidth=outMetrics.widthPixels;
						// At density 1 or below only widths of 600 and 800 (portrait) and 1024 and
						// 1280 (landscape) are scaled; any other width keeps the raw pixel count.
						switch (outMetrics.widthPixels) {
						case 600: menuWidth=Double.valueOf(TibbrUtils.dipToPixels(this.getResources(), menuWidth)*0.98).intValue();
								break;
						case 800: menuWidth=Double.valueOf(TibbrUtils.dipToPixels(this.getResources(), menuWidth)*0.88).intValue();
								break;
						}
						setupArcMenu();
					}
					
					break;
				case Configuration.ORIENTATION_LANDSCAPE:
						
					if(this.getResources().getDisplayMetrics().density >= 1.6){
						menuWidth=outMetrics.widthPixels;
						menuWidth=Double.valueOf(TibbrUtils.dipToPixels(this.getResources(), menuWidth)*0.27).intValue();
						setupArcMenu();
					}else if(this.getResources().getDisplayMetrics().density >1 && this.getResources().getDisplayMetrics().density <=1.5){
						menuWidth=outMetrics.widthPixels;
						menuWidth=Double.valueOf(TibbrUtils.dipToPixels(this.getResources(), menuWidth)*0.54).intValue();
						setupArcMenu();
					}else if(this.getResources().getDisplayMetrics().density <= 1){
						menuWidth=outMetrics.widthPixels;
						switch (outMetrics.widthPixels) {
						case 1024:  menuWidth=Double.valueOf(TibbrUtils.dipToPixels(this.getResources(), menuWidth)*0.68).intValue();
									break;
						case 1280:  menuWidth=Double.valueOf(TibbrUtils.dipToPixels(this.getResources(), menuWidth)*0.545).intValue();
									break;
						}
						setupArcMenu();
					}
					break;
				default:
					break;
			}

		} catch (Exception e) {
		}
	}

	/**
	 * This methods is to return myWall of wallScreen.
	 * @return
	 */
	public final Button getMyWallNewMessagesButton(){
		// Returns null when the wall fragment is missing (the exception is swallowed) or not
		// visible.
		try {
			myWallScreen = (UIMyWallMessagesScreen) getSupportFragmentManager().findFragmentByTag("UIMYWALLMESSAGES");
			if(myWallScreen.isVisible()){
				myWallScreen.showNewMessagesButton.bringToFront();
				myWallScreen.showNewMessagesButton.setVisibility(View.VISIBLE);
				return myWallScreen.showNewMessagesButton;
			}
		} catch (Exception e) {}

		return null;
	}

	public final void hideNotificationBadge() {
		// Does nothing when notifications are turned off in settings.
		if (AppSettings.isShowNotification()) {
			notificationIcon.setVisibility(View.GONE);
			notificationCountButton.setVisibility(View.GONE);
		}
	}

	/**
	 * This methods is to update noticication count.
	 */
	public final void showNotificationBadge() {
		// The icon is shown, and the count button appears only for a positive count; with a count
		// of 0 just the icon is visible.
		if (AppSettings.isShowNotification()) {
			notificationCountButton.setVisibility(View.GONE);
			notificationIcon.setVisibility(View.VISIBLE);
			if (notificationCount>0) {
				notificationCountButton.setVisibility(View.VISIBLE);
			}
		}
	}

	// ----------------------- Load Indicator Methods -------------------//

	/**
	 * Sets the loading text and returns the loading container.
	 * @return
	 */
	public final RelativeLayout showLoading() {

		// Only sets the text; the caller shows and hides the returned container.
		loadingText.setText(getString(R.string.please_wait_text));
		return loadingContainer;
	}

	/**
	 * This method is used to show the subject near by me.
	 */
	public final void callSubjectNearByMeScreen() {
		// Added without a tag. Back in location mode uses isSubjectNearByOpen to return to the
		// location screen.
		AppLogger.logDebug("MainActivity" + ":callSubjectNearByMeScreen");
		isSubjectNearByOpen = true;
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		UISubjectNearByMeTab subjectNearby = new UISubjectNearByMeTab();
		fragmentTransaction.replace(R.id.mainFragmentContainer, subjectNearby);
		fragmentTransaction.commit();
	}

	/** Puts the main bar in the state of a menu screen: title bar shown, arc menu and back button hidden. */
	public final void resetActionBar() {
		arcMenuLayout.setVisibility(View.GONE);
		titleLayout.setVisibility(View.VISIBLE);
		showNotificationBadge();
		screenTitle.setVisibility(View.GONE);
		menuBackButton.setVisibility(View.GONE);
		menuBarContainer.setVisibility(View.VISIBLE);
		menuButton.setVisibility(View.GONE);
	}

	/** The near-by-me button of the subjects near by screen leads back to the location screen. */
	public final void onNearByMeButtonClick() {
		isSubjectNearByOpen = false;
		callLocationScreen();
	}

    /** Location of the current user */
    public final void callLocationScreen() {

        // The auto check-in question is asked only while geolocation is not yet allowed; the
        // location screen replaces the content whatever the answer, and a location fix with its
        // timeout starts at once.
        AppLogger.logDebug("MainActivity" + ":callLocationScreen");
        autoCheckInPending=true;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.context);
        alertDialogBuilder.setMessage(context.getString(R.string.auto_checking_message_text));
        alertDialogBuilder.setPositiveButton(context.getResources().getString(R.string.yes_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {

                AppSettings.setAllowedGeoLocation(true);
                // Yes starts an auto check-in fix, whose result reaches the page as
                // MSG_AUTO_CHECKIN.
                startAutoCheckInLocation();

            }
        });

        alertDialogBuilder.setNegativeButton(context.getResources().getString(R.string.no_text_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                AppSettings.setAllowedGeoLocation(false);
                Intent autoCheckInService = new Intent(context, AutoCheckInService.class);
                stopService(autoCheckInService);
            }
        });

        if (!AppSettings.isAllowedGeoLocation())
            alertDialogBuilder.show();

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        locationScreen = new UILocationScreen();
        fragmentTransaction.replace(R.id.mainFragmentContainer,
                locationScreen, "UILOCATION");
        fragmentTransaction.commit();
        isLocationScreenOpen=true;
        isMenuContentOpen=true;
        setupLocationManager();
    }

	/** Call tibbr Chat Roster Screen */
	public final void callChatScreen(){

		// Sets the flags that make Back return from the roster to the menu.
		AppLogger.logDebug("MainActivity" + ":callChatScreen");
		isChatOpen = true;
		isMenuContentOpen = true;

		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		chatRosterScreen = new UIChatRosterScreen();
		fragmentTransaction.replace(R.id.mainFragmentContainer, chatRosterScreen, "UICHAT");
		fragmentTransaction.commit();
	}

	public final void closeMenuAndReset() {
		// Shows the menu and clears isMenuContentOpen, leaving the other screen flags untouched.
		showMenu();
		isMenuContentOpen = false;
	}
	
	/** call tibbr My Profile Screen */
	public final void callMyProfile() {
		// Profile opens as a separate activity, so the content fragment and screen flags stay as
		// they are.
		AppLogger.logDebug("MainActivity" + ":callMyProfile");
		hideMenu();
		if(messageActionDrawer.isOpened()){
			messageActionDrawer.animateClose();
		}
		
		menuButton.setVisibility(View.GONE);
		menuBackButton.setVisibility(View.GONE);
		menuBarContainer.setVisibility(View.VISIBLE);
		createSubjectButton.setVisibility(View.GONE);
		newMessageButton.setVisibility(View.GONE);
		Intent i = new Intent(context, UIUserWallScreenPager.class);
		i.putExtra("userId", AppSettings.getLoggedInUserId());
		startActivity(i);
	}

	/** call tibbr Setting Screen */
	public final void callSettingPage() {

		// Replaces the content with a new settings screen without touching the screen flags.
		AppLogger.logDebug("MainActivity" + ":callSettingPage");
		hideMenu();
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		settingsScreen = new UISettingsScreen();
		fragmentTransaction.replace(R.id.mainFragmentContainer, settingsScreen, "UISETTINGS");
		fragmentTransaction.commit();
	}

	/**
	 * Hides the menu fragment and restores the main screen bar.
	 */
	public final void hideMenu() {

		/*
		 * Enabling gesture
		 */
		gestureOverlay.setEnabled(true);
		// Reopening the gesture overlay lets swipes open the menu again. A visible arc menu is
		// laid out again first, then hidden below for the screens that have no arc menu.
		if (arcMenuLayout.getVisibility() == android.view.View.VISIBLE) {
			adjustArcMenuLayout();
		}
		inviteMembersButton.setVisibility(View.GONE);

		menuBackButton.setVisibility(View.GONE);
		menuBarContainer.setVisibility(View.VISIBLE);
		menuButton.setVisibility(View.GONE);

		android.support.v4.app.FragmentManager supportFragmentManager = getSupportFragmentManager();
		try {
			mobileAppScreen = (UIMobileAppScreen) supportFragmentManager.findFragmentByTag("UIMOBILEAPPSCREEN");

			eventAppScreen = (UIEventApp) supportFragmentManager.findFragmentByTag("APPS");
			settingsScreen = (UISettingsScreen) supportFragmentManager.findFragmentByTag("UISETTINGS");
			announcementScreen = (UIAnnouncementMessagesScreen) supportFragmentManager.findFragmentByTag("UIANNOUNCEMENTMESSAGESSCREEN");
			chatRosterScreen = (UIChatRosterScreen) supportFragmentManager.findFragmentByTag("UICHAT");
			locationScreen = (UILocationScreen) supportFragmentManager.findFragmentByTag("UILOCATION");
			peopleTab = (UIPeopleTab) supportFragmentManager.findFragmentByTag("UIPEOPLE");
			subjectTab = (UISubjectTab) supportFragmentManager.findFragmentByTag("UISUBJECT");
			groupTab = (UIGroupTab) supportFragmentManager.findFragmentByTag("UIGROUP");

			// The event app and mobile app screens also hide the title bar. The other listed
			// screens hide only the arc menu, and the chat roster shows its status button as well.
			if (eventAppScreen != null && eventAppScreen.isVisible()) {
				arcMenuLayout.setVisibility(View.GONE);
				titleLayout.setVisibility(View.GONE);
			} else if(mobileAppScreen != null && mobileAppScreen.isVisible()) {
					arcMenuLayout.setVisibility(View.GONE);
					titleLayout.setVisibility(View.GONE);
			} else if(settingsScreen !=null && settingsScreen.isVisible()){
				arcMenuLayout.setVisibility(View.GONE);
			} else if (announcementScreen != null && announcementScreen.isVisible()) {
				arcMenuLayout.setVisibility(View.GONE);
			}
			else if(chatRosterScreen != null && chatRosterScreen.isVisible()) {
				chatRosterScreen.statusButton.setVisibility(View.VISIBLE);
				arcMenuLayout.setVisibility(View.GONE);
			} else if(locationScreen != null && locationScreen.isVisible()) {
				arcMenuLayout.setVisibility(View.GONE);
			} else if(peopleTab != null && peopleTab.isVisible()) {
				arcMenuLayout.setVisibility(View.GONE);
			} else if(subjectTab != null && subjectTab.isVisible()) {
				arcMenuLayout.setVisibility(View.GONE);
			} else if(groupTab != null && groupTab.isVisible()) {
				arcMenuLayout.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Needs arcMenuFragment, which MenuSetupTimer assigns about 200 ms after onCreate or
		// onMenuItemClick's callMessagePost lookup refreshes.
		FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
		fragmentTransaction.disallowAddToBackStack();
		fragmentTransaction.hide(arcMenuFragment);
		fragmentTransaction.commit();
	}

	/**
	 * Shows the menu fragment with a slide animation and updates the main screen bar.
	 */
	public final void showMenu() {

		/*
		 * Disabling gesture
		 */
		gestureOverlay.setEnabled(false);
		// Gestures are disabled while the menu is open, so a swipe cannot open it again; the
		// action drawer is closed first.
		if(messageActionDrawer!=null && messageActionDrawer.isOpened()){
			messageActionDrawer.animateClose();
		}
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.slide_up, R.anim.slide_up, R.anim.slide_in, 0);
		fragmentTransaction.show(arcMenuFragment);
		fragmentTransaction.commit();
		UIMenu menuFragment = arcMenuFragment;
		// The bar is put into menu mode: the title bar is shown, the content bar container is
		// hidden, and menuButton is shown so a tap can hide the menu.
		if (menuFragment.activity instanceof MainActivity) {
			MainActivity menuActivity = (MainActivity) menuFragment.activity;
			// Members of a community the user owns get the invite button instead of the arc menu
			if (menuFragment.ownedCommunityDomains != null && menuFragment.ownedCommunityDomains.size() > 0
					&& menuFragment.ownedCommunityDomains.contains(AppSettings.getDomainName())) {
				menuActivity.arcMenuLayout.setVisibility(View.GONE);
				menuActivity.inviteMembersButton.setVisibility(View.VISIBLE);
			} else {
				menuActivity.arcMenuLayout.setVisibility(View.VISIBLE);
				menuActivity.inviteMembersButton.setVisibility(View.GONE);
			}
			menuActivity.titleLayout.setVisibility(View.VISIBLE);
			menuActivity.newMessageButton.setVisibility(View.GONE);
			menuActivity.showNotificationBadge();
			menuActivity.screenTitle.setVisibility(View.GONE);
			menuActivity.menuButton.setVisibility(View.VISIBLE);
			menuActivity.menuBackButton.setVisibility(View.GONE);
			menuActivity.menuBarContainer.setVisibility(View.GONE);
		}
		// The menu reloads its entries each time it is shown, so badge counts stored by the
		// receivers appear.
		arcMenuFragment.refreshMenu();
		if (arcMenuFragment.menuAdapter != null)
			arcMenuFragment.menuAdapter.notifyDataSetChanged();

	}

    public final void scheduleArcMenuRefresh() {
        // Posting defers the arc menu layout until after the current call returns, on the main
        // thread.
        messageHandler.sendEmptyMessage(MSG_REFRESH_MENU);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        AppLogger.logInfo("MainActivity" + ":onActivityResult ResultCode - " + resultCode);

        // 63 is the request showNotificationScreen starts; 4275 and 5663 get the same handling.
        // Each marks the wall for reload when it is the visible screen, and a missing wall is
        // logged.
        if (requestCode == 63) {
            try {
                myWallScreen = (UIMyWallMessagesScreen) getSupportFragmentManager().findFragmentByTag("UIMYWALLMESSAGES");
                if (myWallScreen.isVisible()) {
                    myWallScreen.needsReload = true;
                }

            } catch (Exception e) {
                AppLogger.logError("MainActivity"
                        + ":onActivityResult Exception ", e);
            }
        } else if (requestCode == 4275) {
            try {
                myWallScreen = (UIMyWallMessagesScreen) getSupportFragmentManager()
                        .findFragmentByTag("UIMYWALLMESSAGES");
                if (myWallScreen.isVisible()) {
                    myWallScreen.needsReload = true;

                }

            } catch (Exception e) {
                AppLogger.logError("MainActivity"
                        + ":onActivityResult Exception ", e);
            }
        } else if (requestCode == 5663) {
            try {
                myWallScreen = (UIMyWallMessagesScreen) getSupportFragmentManager()
                        .findFragmentByTag("UIMYWALLMESSAGES");
                if (myWallScreen.isVisible()) {
                    myWallScreen.needsReload = true;
                }

            } catch (Exception e) {
                AppLogger.logError("MainActivity"
                        + ":onActivityResult Exception ", e);
            }
        }
        // File chooser result for the event app's web page. The page's callback gets the picked
        // file's path as a Uri, or null on cancel or failure. Most paths return before the
        // profile-image handling below.
        if (requestCode == 3063) {
            try {
                uploadCallback = UIEventApp.fileUploadCallback;
                if (uploadCallback == null)
                    return;
                Uri result = (data == null || resultCode != RESULT_OK) ? null : data.getData();
                if (result == null) {
                    uploadCallback.onReceiveValue(null);
                    return;
                }
                String path = TibbrUtils.getPathFromUri(result, this);
                result = Uri.parse(path);
                uploadCallback.onReceiveValue(result);
                UIEventApp.fileUploadCallback = null;
            } catch (Exception ex) {
                AppLogger.logError("MainActivity"
                        + ":onActivityResult Exception ", ex);
                if (uploadCallback != null) {
                    uploadCallback.onReceiveValue(null);
                    return;
                }
            }
        }

        // Counted for every result, so the id grows even for unrelated request codes.
        int perBroadCastCode = requestCounter.incrementAndGet();
        HashMap<String, String> receiverMap = new HashMap<String, String>();

        // Request 3 returns a picked file by name and path in extras. Names containing jpg, png,
        // jpeg or gif are rotated upright first; the check is case-sensitive, so "a.JPG" is not
        // rotated.
        if (resultCode == RESULT_OK && requestCode==3) {
            if (data.hasExtra("fileName") && data.hasExtra("filePath")) {

                String fileName = data.getStringExtra("fileName");
                String filePath = data.getStringExtra("filePath");

                if (fileName.contains("jpg") || fileName.contains("png") || fileName.contains("jpeg") || fileName.contains("gif")) {
                    filePath = fixImageOrientation(filePath);
                }

                // Strips everything up to and including "/mnt". For example,
                // "/mnt/sdcard/DCIM/a.jpg" becomes "/sdcard/DCIM/a.jpg".
                if (filePath.contains("/mnt")) {
                    filePath = filePath.substring(filePath.indexOf("/mnt") + 4);
                }

                receiverMap.put("fileName", fileName);
                receiverMap.put("filePath", filePath);
                onProfileImageSelected(fileName, filePath, perBroadCastCode);
            }
        }

        // Request 1 returns a gallery Uri, resolved to a file path through the MediaStore DATA
        // column; a null cursor shows a read-error toast.
        if (resultCode == RESULT_OK && requestCode == 1) {
            Uri selectedfile = data.getData();

            if (selectedfile != null) {
                String[] filePathColumn = { MediaStore.Images.Media.DATA };
                Cursor cursor = this.managedQuery(selectedfile, filePathColumn,
                        null, null, null);

                if (cursor != null) {
                    int column_index = cursor.getColumnIndexOrThrow(filePathColumn[0]);
                    cursor.moveToNext();

                    if (!cursor.isNull(column_index)) {
                        String imagePath = cursor.getString(column_index);
                        String fileName = imagePath.substring(imagePath.lastIndexOf("/") + 1, imagePath.length());
                        imagePath = fixImageOrientation(imagePath);
                        if (imagePath.contains("/mnt")) {
                            imagePath = imagePath.substring(imagePath.indexOf("/mnt") + 4);
                        }

                        receiverMap.put("fileName", fileName);
                        receiverMap.put("filePath", imagePath);
                        onProfileImageSelected(fileName, imagePath, perBroadCastCode);
                    }
                } else {
                    Toast.makeText(
                            context,
                            context.getString(R.string.an_error_occurred_while_reading_a_file_error_text),
                            Toast.LENGTH_SHORT).show();
                }

            }
        }

        // Request 2 is the camera. On success the path comes from the Uri MediaPicker stored
        // before capture. On cancel or failure that MediaStore entry is deleted and a toast is
        // shown.
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                String imagePath;
                if (MediaPicker.capturedImageUri != null) {
                    imagePath = TibbrUtils.getPathFromUri(MediaPicker.capturedImageUri, this);
                    String fileName = imagePath.substring(imagePath.lastIndexOf("/") + 1, imagePath.length());

                    imagePath = fixImageOrientation(imagePath);

                    if (imagePath.contains("/mnt")) {
                        imagePath = imagePath.substring(imagePath.indexOf("/mnt") + 4);
                    }

                    receiverMap.put("fileName", fileName);
                    receiverMap.put("filePath", imagePath);
                    onProfileImageSelected(fileName, imagePath, perBroadCastCode);
                }
            } else if (resultCode == RESULT_CANCELED) {
                if (MediaPicker.capturedImageUri != null)
                    getContentResolver().delete(MediaPicker.capturedImageUri, null, null);

                Toast.makeText(context, getString(R.string.picture_not_taken_error_text), Toast.LENGTH_SHORT).show();
            } else {
                getContentResolver().delete(MediaPicker.capturedImageUri, null, null);
                Toast.makeText(context, getString(R.string.picture_not_taken_error_text), Toast.LENGTH_SHORT).show();
            }
            MainActivity.this.finishActivity(2);
        }
    }

	@Override
	public void onBackPressed() {
		// Back first dismisses the loading overlay, then unwinds screens opened from the menu,
		// then mobile app pages; only then does it ask for the double press that exits.
		if(loadingContainer.getVisibility()==View.VISIBLE)
			loadingContainer.setVisibility(View.GONE);
		else if (isMenuContentOpen) {


			if (isLocationScreenOpen) {

				// Sub-screens of the location screen return to a fresh location screen, then the
				// shared web view goes back through its history, then the menu is shown again.
				if (isSubScreenOpen||isNearByOpen||isSubjectNearByOpen) {

					FragmentTransaction fragmentTransaction = getSupportFragmentManager()
							.beginTransaction();
					locationScreen = new UILocationScreen();
					fragmentTransaction.replace(R.id.mainFragmentContainer, locationScreen);
					fragmentTransaction.commit();

					isSubScreenOpen=false;
					isNearByOpen=false;
					isSubjectNearByOpen=false;
				}else if (AppSettings.getInstance().webView != null &&  AppSettings.getInstance().webView.getVisibility() == View.VISIBLE && AppSettings.getInstance().webView.canGoBack()) {
					AppSettings.getInstance().webView.goBack();
				}else if (isMenuContentOpen) {
					showMenu();
					isMenuContentOpen = false;
				}
				else {
					super.onBackPressed();
				}
			} else if(isChatOpen) {
				showMenu();
				isMenuContentOpen=false;
				isChatOpen=false;
			}else if (isEventAppOpen) {
				if (AppSettings.getInstance().webView != null && AppSettings.getInstance().webView.getVisibility()== View.VISIBLE && AppSettings.getInstance().webView.canGoBack()) {
					AppSettings.getInstance().webView.goBack();
				} else {
					showMenu();
					isMenuContentOpen=false;
					isEventAppOpen=false;
				}
			} else if(arcMenuFragment!=null){
                // With no special screen open, a visible menu finishes the activity; otherwise, or
                // if the lookup fails, default Back handling runs.
                arcMenuFragment = (UIMenu) getSupportFragmentManager().findFragmentByTag("UI_MENU");

                try { if (arcMenuFragment.isVisible()) { finish(); super.onBackPressed();}
                else super.onBackPressed(); }
                catch (Exception e) { super.onBackPressed(); }
			} else {
				super.onBackPressed();
			}
		} else {
			android.support.v4.app.FragmentManager backSupportManager = getSupportFragmentManager();
			UIMobileAppScreen backMobileAppScreen = (UIMobileAppScreen) backSupportManager.findFragmentByTag("UIMOBILEAPPSCREEN");
			// A mobile app first goes back through its web view history, then pops its back stack
			// entry.
			if(backMobileAppScreen!=null && backMobileAppScreen.isVisible()) {
				if (backMobileAppScreen.webView.canGoBack())
					backMobileAppScreen.webView.goBack();
				else
					backSupportManager.popBackStack("UIMOBILEAPPSCREEN", android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
			else{
				if (isBackPressedOnce) {
					exitHandler.removeCallbacks(exitRunnable);
					exitHandler = null;
					AppSettings.setPerformanceStatus(false);
					super.onBackPressed();
				} else {
					isBackPressedOnce = true;
					Toast.makeText(this, getResources().getString(R.string.exit_confirm), Toast.LENGTH_SHORT).show();
					// The first press arms a 2,000 ms window; a second press inside it removes the
					// pending reset and exits.
					exitHandler.postDelayed(exitRunnable, 2000);
				}
			}
		}
	}

	@Override
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
		// Every prediction named "swipe" with a score above 1.0 opens the menu; lower scores and
		// other names are ignored.
		ArrayList<Prediction> predictions = gestureLibrary.recognize(gesture);
		for (Prediction prediction : predictions){
			if (prediction.score > 1.0 && prediction.name.equalsIgnoreCase("swipe"))
				showMenu();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		// When the activity handles a configuration change itself, a visible arc menu is rebuilt
		// for the new orientation.
		if(arcMenuLayout.getVisibility() == android.view.View.VISIBLE){
			adjustArcMenuLayout();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppLogger.logDebug("MainActivity" + ":onCreate");
		// The inflated layout is placed inside the gesture overlay, so swipes anywhere on screen
		// reach onGesturePerformed.
		gestureOverlay = new GestureOverlayView(this);
		View content = getLayoutInflater().inflate(R.layout.main_above, null);
		gestureOverlay.addView(content);
		setupGestures();
		setContentView(gestureOverlay);
		getWindow().setBackgroundDrawable(null);
		requestCounter = new AtomicInteger();
		photoCapture = new MediaPicker(context, this);

		String apiVersionSetting = AppSettings.getApiVersion();
		AppLogger.logDebug("MainActivity" + ":onCreate API Version is " + apiVersionSetting);

		// Only the first three characters are parsed. For example, "7.10.2" becomes "7.1", which
		// is 7.1; a shorter string such as "6" is parsed whole.
		apiVersion = Float.valueOf(
				apiVersionSetting.length() > 3 ? apiVersionSetting.substring(0,
						3) : apiVersionSetting);

		// For https servers the HTTP client library gets the app's SSL socket factory; every
		// request gets the app's user agent.
		if (AppSettings.getUrlScheme().equalsIgnoreCase("https://")) {
			com.androidquery.callback.AjaxCallback.setSSF(SslSocketFactory.getInstance());
		}

		com.androidquery.callback.AjaxCallback.setAgent(AppSettings.getUserAgent());
		
		AppSettings.setSelectedScreenName(context.getResources().getString(R.string.filter_my_wall_menu_title));
		menuButton = (ImageView) this.findViewById(R.id.menu);
		menuBackButton = (ImageView) this.findViewById(R.id.menuBackActionBar);
		menuBarContainer = (RelativeLayout) this.findViewById(R.id.menuBarContainer);
		menuIndicator = (ImageView) this.findViewById(R.id.menuIndicator);
		notificationIcon = (ImageView) this.findViewById(R.id.notificationIcon);
		
		notificationCountButton = (Button) this.findViewById(R.id.notificationCountButton);
		newMessageButton = (Button) this.findViewById(R.id.newMessagePostButton);
		loadingContainer = (RelativeLayout) this.findViewById(R.id.loadingContainer);
		loadingText = (TextView)this.findViewById(R.id.loadingText);
		createSubjectButton = this.findViewById(R.id.createNewSubjectButton);
		createSubjectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(context, UICreateSubject.class).putExtra("screen", com.tibco.tibbr.android.utilities.AppConstants.createSubjectKeyAction));
			}
		});
		titleLayout = (LinearLayout) this.findViewById(R.id.mainScreenTitleLayout);
		inviteMembersButton = (Button) this.findViewById(R.id.inviteMembersToCommunity);
		actionButton = (Button) this.findViewById(R.id.actionButton);
		subjectListButton = (Button) this.findViewById(R.id.subjectListButton);
		secondaryButton = (Button) this.findViewById(R.id.secondaryButton);
		nearByMeButton = (Button) this.findViewById(R.id.nearByMeButton);
		optionsButton = (Button) this.findViewById(R.id.optionsButton);
		subjectMenuButton = (Button) this.findViewById(R.id.subjectMenuButton);

		// Without location permission it is requested with code 120, and
		// onRequestPermissionsResult creates the helper once it is granted.
		if(PermissionHelper.isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION))
		{
			locationHelper = LocationHelper.getInstance(context);
			setupLocationManager();
		}
		else
		{
			PermissionHelper.requestPermission(this, Manifest.permission.ACCESS_FINE_LOCATION, 120, R.string.activity_main_rational_location_permission);
		}

		connectionServiceIntent = new Intent(context, ConnectionService.class);
		messageActionDrawer = (SlidingDrawer) findViewById(R.id.messageActionSlidingDrawer);
		// The connection service starts only when the user is online or geolocation is allowed.
		if (AppSettings.isOnline() || AppSettings.isAllowedGeoLocation()) {
			startService(connectionServiceIntent);
		}

		arcMenuLayout = (FrameLayout) findViewById(R.id.arcMenu);
		/*
		 * Set up ARC Menu
		 */
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics ();
		display.getMetrics(outMetrics);
		menuWidth=outMetrics.widthPixels;
		adjustArcMenuLayout();
		Intent checkLocationServiceIntent = new Intent(context, AutoCheckInService.class);
		if (AppSettings.isAllowedGeoLocation() && !AutoCheckInService.isRunning) {
			startService(checkLocationServiceIntent);
		}
		menuBackButton.setVisibility(android.view.View.GONE);
		
		menuBarContainer.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View paramView)
          {
            if (arcMenuLayout.getVisibility() == android.view.View.VISIBLE) {
				adjustArcMenuLayout();
			}
			showMenu();
          }
        });
		menuButton.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View paramView)
          {
            hideMenu();
          }
        });
		inviteMembersButton.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View paramView)
          {
            startActivity(new Intent(context, InvitePeopleInUserCommunityActivity.class));
          }
        });
		/*
		 * Load First Fragment - Mywall 
		 */
		android.support.v4.app.FragmentManager menuFragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = menuFragmentManager.beginTransaction();
		myWallScreen = new UIMyWallMessagesScreen();
		// The wall is the first content screen, tagged so the lookups elsewhere find it; the menu
		// fragment follows 200 ms later from MenuSetupTimer.
		fragmentTransaction.add(R.id.mainFragmentContainer, myWallScreen, "UIMYWALLMESSAGES");
		fragmentTransaction.commit();
		new MenuSetupTimer(menuFragmentManager).start();
		if(SubjectInfo.instances!=null)
			SubjectInfo.instances.clear();
		loadMobileApps(false);
		newMessageButton.setVisibility(View.GONE);
		createSubjectButton.setVisibility(View.GONE);
		notificationCountButton.setVisibility(View.GONE);
		menuIndicator.setVisibility(View.GONE);

		screenTitle = (TextView) this.findViewById(R.id.screen_title_textView);
		screenTitle.setVisibility(View.GONE);

		loadFeatures(false);
		NetworkCheckTask networkCheckTask = new NetworkCheckTask(this, context);
		networkCheckTask.execute(new Object[0]);

		notificationIcon.setOnClickListener(notificationClickListener);
		notificationCountButton.setOnClickListener(notificationClickListener);
		if (AppSettings.isShowNotification()) {
			notificationIcon.setVisibility(View.VISIBLE);
		} else {
			notificationIcon.setVisibility(View.GONE);
		}

		IntentFilter chatIntent = new IntentFilter();
		chatIntent.addAction("com.tibco.tibbr.android.chatFeatureEnabled");
		// Each receiver is registered with the app's broadcast permission, so only senders holding
		// that permission reach it. onDestroy unregisters these.
		registerReceiver(chatFeatureReceiver, chatIntent, AppConstants.APP_BROADCAST_PERMISSION, null);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.raweng.showmenulistview");
		registerReceiver(showMenuReceiver, intentFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

		IntentFilter subjectIdIntent = new IntentFilter();
		subjectIdIntent.addAction("com.tibco.tibbr.android.controllers.SubID.Broadcast");
		registerReceiver(subjectIdReceiver, subjectIdIntent, AppConstants.APP_BROADCAST_PERMISSION, null);

		IntentFilter locationIntent = new IntentFilter();
		locationIntent.addAction("com.tibco.tibbr.android.controllers.NearYouScreen.GETCURRENTLOCATION");
		registerReceiver(nearYouLocationReceiver, locationIntent, AppConstants.APP_BROADCAST_PERMISSION, null);
		
		IntentFilter autoCheckIntent = new IntentFilter();
		autoCheckIntent.addAction("com.tibco.tibbr.android.controllers.AUTOCHECKINGLOCATIONUPDATES");
		registerReceiver(autoCheckInReceiver, autoCheckIntent, AppConstants.APP_BROADCAST_PERMISSION, null);

		IntentFilter subjectnearIntent = new IntentFilter();
		subjectnearIntent.addAction("com.tibco.tibbr.android.controllers.SubjectNearYouScreen.GETSUBJECTLOCATION");
		registerReceiver(subjectNearYouReceiver, subjectnearIntent, AppConstants.APP_BROADCAST_PERMISSION, null);

		IntentFilter rosterPrensenceIntent = new IntentFilter();
		rosterPrensenceIntent.addAction("com.raweng.chat.ROSTERS_ITEM_PRESENCE_ADDED");
		registerReceiver(rosterPresenceReceiver, rosterPrensenceIntent, AppConstants.APP_BROADCAST_PERMISSION, null);

		IntentFilter logoutActivityIntent = new IntentFilter();
		logoutActivityIntent.addAction("com.tibco.tibbr.android.LOGOUTACTION");
		registerReceiver(logoutReceiver,  logoutActivityIntent, AppConstants.APP_BROADCAST_PERMISSION, null);

		IntentFilter closeMainIntent = new IntentFilter();
		closeMainIntent.addAction("com.tibco.tibbr.android.CLOSEMAIN");
		registerReceiver(closeMainReceiver,  closeMainIntent, AppConstants.APP_BROADCAST_PERMISSION, null);

		IntentFilter updateNotificationIntent = new IntentFilter();
		updateNotificationIntent.addAction("com.tibco.tibbr.android.UPDATENOTIFICATIONCOUNT");
		registerReceiver(badgeUpdateReceiver, updateNotificationIntent, AppConstants.APP_BROADCAST_PERMISSION, null);
		
		if(AppSettings.shouldClearCache()){
			Intent alarmclearcacheIntent = new Intent(context, AlarmClearOfflineCache.class);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(
					context, 0, alarmclearcacheIntent, 0);
			// 1,440,000 ms is 24 minutes: the cache-clearing alarm first fires 24 minutes from now
			// and then repeats every 24 minutes. The flag is cleared so later launches do not
			// schedule it again.
			long repeatingTimes = 1440000L;
			long firstTime = SystemClock.elapsedRealtime();
			firstTime += repeatingTimes; 
			AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
			alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, repeatingTimes, pendingIntent);
			AppSettings.setShouldClearCache(false);

		}

		if(getIntent().getBooleanExtra("showNotification", false)){
			// Opens notifications 200 ms later, once the menu and content exist. The extra is
			// removed so the same intent does not open them again.
			new NotificationOpenTimer().start();
			getIntent().removeExtra("showNotification");
		}
		
		Bundle bundleData = getIntent().getExtras();
		// Links carried in the launch intent open their screen on top, with all extras passed on;
		// when several flags are set, the general link takes precedence, then the subject link,
		// then the contact link.
		if(bundleData !=null){
			boolean isOpenLink = bundleData.getBoolean("isOpenLink", false);
			boolean isOpenSubjectLink = bundleData.getBoolean("isOpenSubjectLink", false);
			boolean isOpenContactLink = bundleData.getBoolean("isOpenContactLink", false);
			if(isOpenLink){
				Intent intent = new Intent(context, UINotificationPostLoadingScreen.class);
				intent.putExtras(bundleData);
				startActivity(intent);
			} else if(isOpenSubjectLink){
				Intent i = new Intent(context, UISubjectWallScreen.class);
				i.putExtras(bundleData);
				startActivity(i);
			} else if(isOpenContactLink){
				Intent i = new Intent(context, UIUserWallScreenPager.class);
				i.putExtras(bundleData);
				startActivity(i);
			}
		}
	}

	/**
	 * Created while the activity is constructed, so it runs on the main thread and exists before
	 * any receiver, timer or request callback posts to it. Each branch below handles one message
	 * code.
	 */
	@SuppressLint("HandlerLeak")
	public Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			AppLogger.logInfo("MainActivity" + ":handler Handle Message - " + msg.what);
			// the page these results go to is the shared web view the HTML apps show (UIEventApp, UIAboutScreen)
			webView = AppSettings.getInstance().webView;

			if(msg.what == MSG_REFRESH_SUBJECTS){

				try
				{
					// When a location result arrives, the waiting page callback (if any) gets its
					// arguments plus the coordinates. A fix counts as known when either coordinate
					// is non-zero; for example, latitude 0 and longitude 12.5 is sent.
					while (noLocationTimer != null) {
						noLocationTimer.cancel();
						noLocationTimer = null;
					}
				}catch(Exception e)
				{
					AppLogger.logError("MainActivity" + ":handler Exception ", e);
				}
				if(callbackId != null && callbackId.length()>0)
				{
					try
					{
						if(callbackArgs != null && callbackArgs.length()>0)
						{
							JSONObject callBackArgsObject;
							callBackArgsObject = new JSONObject(callbackArgs);
							if(locationHelper != null && (locationHelper.latitude!=0d || locationHelper.longitude!=0d))
							{
								callBackArgsObject.put("latitude", locationHelper.latitude);
								callBackArgsObject.put("longitude", locationHelper.longitude);
								if(autoCheckInPending)
								{
									if(AppSettings.isAllowedGeoLocation())
										callBackArgsObject.put("autoCheckIn", "true");
									else
										callBackArgsObject.put("autoCheckIn", "false");
								}
							}
							webView.loadUrl("javascript:JSBridge_resultForCallback("+callbackId+", "+callBackArgsObject+")");
						}
					}catch(Exception e)
					{
						e.printStackTrace();
						AppLogger.logError("MainActivity" + ":handler Exception ", e);	
					}
					finally
					{
						// Whether or not the reply went out, the pending callback is dropped and
						// current-location updates stop, so each request gets at most one answer.
						autoCheckInPending = false;
						callbackId = null;
						callbackArgs = null;
						stopCurrentLocation();
					}
				}
			}else if(msg.what == MSG_LOCATION_TIMEOUT){
				// On timeout the waiting callback gets "0.0" strings for both coordinates, and
				// "autoCheckIn" as the text "true" or "false" when a check-in is pending.
				if(callbackId != null && callbackId.length()>0)
				{
					try
					{
						if(callbackArgs != null && callbackArgs.length()>0)
						{
							JSONObject callbackArgsObject;

							callbackArgsObject = new JSONObject(callbackArgs);
							callbackArgsObject.put("latitude", "0.0");
							callbackArgsObject.put("longitude", "0.0");

							if(autoCheckInPending)
							{
								callbackArgsObject.put("autoCheckIn", String.valueOf(AppSettings.isAllowedGeoLocation()));
							}
							webView.loadUrl("javascript:JSBridge_resultForCallback("+callbackId+", "+callbackArgsObject+")");
						}
					}catch(Exception e)
					{
						e.printStackTrace();
						AppLogger.logError("MainActivity" + ":handler Exception ", e);
					}
					finally
					{
						autoCheckInPending = false;
						callbackId = null;
						callbackArgs = null;
						stopCurrentLocation();
					}
				}
			}else if(msg.what==MSG_PROFILE_UPDATED)
			{
				try
				{
					// The upload response's "profile_image_url" is stored and shown on the profile
					// screen, then the profile-change and wall-refresh broadcasts go out. Without
					// a response body only the overlay is hidden.
					loadingContainer.setVisibility(View.GONE);
					if(msg.obj != null)
					{
						JSONObject profileImageUrlsObject = (JSONObject) msg.obj;
						if(profileImageUrlsObject.has("profile_image_url"))
						{
							String profile_image_url = profileImageUrlsObject.get("profile_image_url").toString();
							AppSettings.setLoggedInUserProfileImage(profile_image_url);
						}
						if (myProfileScreen != null)
							myProfileScreen.personInfoContainer.setProfileImage(profileImageUrlsObject.get("profile_image_url").toString());

						Intent intent = new Intent("TIBBR_PROFILE_CHANGE");
						sendBroadcast(intent);

						Intent intent1 = new Intent("refreshmywall");
						sendBroadcast(intent1);
					}
				}catch (Exception e) {
					e.printStackTrace();
					AppLogger.logError("MainActivity" + ":handler Exception ", e);
				}
			} else if(msg.what==MSG_CLEAR_LOCATION){
				try
				{
					// Subject location stops, and the near-by subjects are fetched fresh; the
					// result returns as MSG_NEARBY_LIST.
					while (noLocationTimer != null) {
						noLocationTimer.cancel();
						noLocationTimer = null;
					}
				}catch(Exception e)
				{
					AppLogger.logError("MainActivity" + ":handler Exception ", e);
				}
				try
				{
					stopSubjectLocation();
				}catch(Exception e)
				{
					AppLogger.logError("MainActivity" + ":handler Exception ", e);
				}
				requestSubjectsNearBy(false);

			}else if(msg.what==MSG_NO_LOCATION){
				try
				{
					while (noLocationTimer != null) {
						noLocationTimer.cancel();
						noLocationTimer = null;
					}
				}catch(Exception e)
				{
					AppLogger.logError("MainActivity" + ":handler Exception ", e);
				}
				hideLoading();
				try
				{	
					stopSubjectLocation();
				}catch(Exception e)
				{
					AppLogger.logError("MainActivity" + ":handler Exception ", e);
				}

				Toast.makeText(context, getString(R.string.near_by_location_not_found_error_text), Toast.LENGTH_LONG).show();

			}
			else if(msg.what==MSG_CALL_NATIVE)
			{
				// Empty task or callback values become "", and an empty argument becomes null. For
				// "saveProfile" the raw argument is handed to the page's unescapeStringSaveProfile
				// as a quoted JS string with "%" written as "%25", and no native task runs.
				String argument= null,task= null,callback= null;
				String message= (String) msg.obj;

				try
				{
					JSONObject object= new JSONObject(message);
					JSONObject taskobject = object.getJSONObject("task");
					JSONObject argumentobject = object.getJSONObject("argument");
					JSONObject callbackobject = object.getJSONObject("callback");
					if(taskobject.isNull("value"))
						task="";
					else
						task =taskobject.getString("value");
					if(callbackobject.isNull("value"))
						callback="";
					else
						callback=callbackobject.getString("value");
					if(argumentobject.isNull("value"))
						argument=null;
					else
					{
						if(task.equalsIgnoreCase("saveProfile"))
						{
							webView.loadUrl("javascript:unescapeStringSaveProfile("+JSONObject.quote(argumentobject.getString("value")).replace("%", "%25")+")");
							return;	
						}
						// The argument is URL-decoded as ISO-8859-1, so "a%20b" or "a+b" becomes
						// "a b". A parse failure still reaches performNativeTask with whatever
						// values were set.
						argument = URLDecoder.decode(argumentobject.isNull("value") ? "" : argumentobject.getString("value"),"ISO-8859-1");	
					}
					
				}
				catch(Exception e)
				{
					e.printStackTrace();
					AppLogger.logError("MainActivity" + ":handler Exception ", e);
				}

				performNativeTask(task, argument, callback);
			}
			else if (msg.what == MSG_OPEN_SUBJECT) {

				// Routes the page to the subject: id 42 sends {"url":"#/subjects/42"} to
				// routeFromAsideView. Nothing is sent before a page has created the shared web
				// view.
				int subject_id = (Integer) msg.obj;

                JSONObject route = new JSONObject();
                try {
					route.put("url", "#/subjects/" + subject_id);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (webView != null) // no HTML app has made the page yet
                    webView.loadUrl("javascript:JSBridge_resultForCallback(routeFromAsideView, " + route + ")");

			} else if (msg.what == MSG_NEARBY_LIST) {
				// Only subjects that have a geolocation go into the list for the AR view, each
				// with lat, long, id, display name and image URL. A parse error opens the view
				// with the subjects read so far.
				ArrayList<HashMap<String, Object>> nearSubjectList = new ArrayList<HashMap<String, Object>>();
				HashMap<String, Object> item = null;
				JSONObject jsonObject = (JSONObject) msg.obj;

				try {
					JSONArray jsonArray = jsonObject.getJSONArray("items");
					for (int i = 0; i < jsonArray.length(); i++) {

						item = new HashMap<String, Object>();
						Subject2 subject = new Subject2(jsonArray.getJSONObject(i));

						if (subject.geoLocation!=null) {
							item.put("lat", subject.geoLocation.latitude);
							item.put("long", subject.geoLocation.longitude);
							item.put("id", subject.id);
							item.put("subname", subject.getDisplayOrName());
							item.put("imageURL", TibbrUtils.extractUrlField(subject.subjectImageUrl, 3));
							nearSubjectList.add(item);
						}
					}
				} catch (Exception je) {

					je.printStackTrace();
					AppLogger.logError("MainActivity" + ":handler Exception ", je);
				}
				Intent intent = new Intent(context, UIARView.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				intent.putExtra("currentLat", locationHelper.latitude);
				intent.putExtra("currentLong", locationHelper.longitude);
				intent.putExtra("subjectNearList", nearSubjectList);
				startActivity(intent);
				nearSubjectList.clear();
				hideLoading();
			}else if(msg.what==MSG_SUBJECT_NEARBY_LIST)
			{
				// Opens the AR view at the current location with an empty subject list.
				ArrayList<HashMap<String, Object>> nearSubjectList = new ArrayList<HashMap<String, Object>>();
				Intent intent = new Intent(context, UIARView.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				intent.putExtra("currentLat", locationHelper.latitude);
				intent.putExtra("currentLong", locationHelper.longitude);
				intent.putExtra("subjectNearList", nearSubjectList);
				startActivity(intent);
				nearSubjectList.clear();
				hideLoading();
			} else if (msg.what == MSG_AUTO_CHECKIN) {

				try
				{
					// Sends the check-in location to the page, or an empty object {} when both
					// coordinates are still 0.
					JSONObject callBackArgsObject = new JSONObject();
					if(locationHelper != null && (locationHelper.latitude!=0d || locationHelper.longitude!=0d))
					{
						callBackArgsObject.put("latitude", locationHelper.latitude);
						callBackArgsObject.put("longitude", locationHelper.longitude);
						callBackArgsObject.put("autoCheckIn", "true");
					}
					webView.loadUrl("javascript:JSBridge_resultForCallback(setAutoCheckInLocationFromNative, "+callBackArgsObject+")");
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			}else if(msg.what == MSG_SSL_ALERT){
				// Shows the certificate error dialog on each SSL alert broadcast received while in
				// the foreground.
				CertificateErrorDialog alert=new CertificateErrorDialog(context);
				alert.show();
			}else if(msg.what==MSG_VERSION_CHANGED){
				showVersionChangeDialog();
			}else if(msg.what==MSG_MOBILE_APPS_NO_CERT){
				showCertificateErrorDialog(MSG_MOBILE_APPS_NO_CERT);
			}else if(msg.what==MSG_SUBJECT_NO_CERT){
				showCertificateErrorDialog(MSG_SUBJECT_NO_CERT);
			}else if(msg.what==MSG_FEATURES_NO_CERT){
				showCertificateErrorDialog(MSG_FEATURES_NO_CERT);
			}else if(msg.what==MSG_PROFILE_PIC_NO_CERT){
				showCertificateErrorDialog(MSG_PROFILE_PIC_NO_CERT);
			}else if(msg.what==MSG_PROFILE_PIC_FAILED){
				hideLoading();
			} else if(msg.what == MSG_REFRESH_MENU ) {
				adjustArcMenuLayout();
			}
		}
	};
	
	private View.OnClickListener notificationClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			hideMenu();
			showNotificationScreen();
		}
	};

	/**
	 * After 45 s without a fix, posts MSG_LOCATION_TIMEOUT; setupLocationManager and
	 * startLocationUpdates cancel and replace it on each call.
	 */
	public final class LocationTimeoutTimer extends CountDownTimer
	{
		public LocationTimeoutTimer() {
			super(LOCATION_TIMEOUT_MS,LOCATION_TICK_MS);
		}
		@Override
		public final void onFinish() {
			Message msg = new Message();
			msg.what = MSG_LOCATION_TIMEOUT;
			messageHandler.sendMessage(msg);
		}

		@Override
		public final void onTick(long millisUntilFinished) {
		}
	}

	/**
	 * Opens the post screen 300 ms after bindView starts the arc item's slide animation.
	 */
	public final class MessagePostTimer extends CountDownTimer{
		
		public MessagePostTimer() {
			super(300, 300);
		}
		
		@Override
		public final void onFinish() {
			callMessagePost();
		}
		   
		@Override
		public final void onTick(long millisUntilFinished) {
		}
	}
	
	/**
	 * Runs 200 ms after onCreate. If a "UI_MENU" fragment already exists, it is reused. Otherwise
	 * a new menu is added hidden to the menu container, and filters are loaded, plus communities
	 * when this is the home server or none is stored.
	 */
	final class MenuSetupTimer extends CountDownTimer{
			
		android.support.v4.app.FragmentManager fragmentManager;
			
		public MenuSetupTimer(android.support.v4.app.FragmentManager fm) {
			super(200,200);
			fragmentManager = fm;
		}
			
		@Override
		public final void onFinish() {
			gestureOverlay.setEnabled(true);
			if (getSupportFragmentManager().findFragmentByTag("UI_MENU") != null) {
				arcMenuFragment = (UIMenu) getSupportFragmentManager().findFragmentByTag("UI_MENU");
			} else {
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.setCustomAnimations(R.anim.slide_up, R.anim.slide_up, R.anim.slide_in, 0);
					
				try {
					arcMenuFragment = new UIMenu();
					fragmentTransaction.add(R.id.menuFragmentContainer, arcMenuFragment, "UI_MENU");
					fragmentTransaction.hide(arcMenuFragment);
					fragmentTransaction.commit();
					loadFilters();
					if (AppSettings.isHomeServer() || AppSettings.getHomeServer() == null) {
						loadCommunities();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
			   
		@Override
		public final void onTick(long millisUntilFinished) {
		}
	}

	/**
	 * Counts 0 ms, so onFinish posts MSG_NO_LOCATION through the activity field's handler as soon
	 * as the timer is started.
	 */
	private final class NoLocationTimer extends CountDownTimer {
		MainActivity activity;

		protected NoLocationTimer() {
			super(0, 0);
		}

		@Override
		public final void onFinish() {
			Message msg = new Message();
			msg.what = MSG_NO_LOCATION;
			activity.messageHandler.sendMessage(msg);
		}

		@Override
		public final void onTick(long millisUntilFinished) {
		}
	}
	 
	/**
	 * Used when the launch intent asks for notifications; opens them 200 ms after onCreate and
	 * then hides the menu.
	 */
	final class NotificationOpenTimer extends CountDownTimer {
			
		public NotificationOpenTimer() {
			super(200, 200);
		}
			
		@Override
		public final void onFinish() {
			showNotificationScreen();
			hideMenu();
		}
			   
		@Override
		public final void onTick(long millisUntilFinished) {
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Removes the temporary folder on external storage and everything in it, if it exists.
			File dir = new File(Environment.getExternalStorageDirectory().getPath(), "tibbrTemp");
			if(dir.exists())
				deleteDirectory(dir);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Unregisters the receivers that onCreate registered, then the version receiver under the
		// same mentions condition onResume used, and finally clears the shared filter and
		// community caches.
		try {
			unregisterReceiver(chatFeatureReceiver);
			unregisterReceiver(showMenuReceiver);
			unregisterReceiver(nearYouLocationReceiver);
			unregisterReceiver(autoCheckInReceiver);
			unregisterReceiver(subjectIdReceiver);
			unregisterReceiver(subjectNearYouReceiver);
			unregisterReceiver(rosterPresenceReceiver);
			unregisterReceiver(logoutReceiver);
			unregisterReceiver(closeMainReceiver);
			unregisterReceiver(badgeUpdateReceiver);
			if(!AppSettings.isMentions())
				unregisterReceiver(versionChangeReceiver);

			if(FilterLoader.sharedFilters!=null) {
				FilterLoader.sharedFilters.clear();
			}
			if(CommunitiesRequestTask.cachedCommunities!=null) {
				CommunitiesRequestTask.cachedCommunities.clear();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// While notifications are active, the background badge alarm is scheduled inexactly every
		// notification interval, first one interval from now, carrying the badge URL and
		// credentials. FLAG_UPDATE_CURRENT refreshes those extras on an existing alarm. Otherwise
		// the alarm is cancelled.
		if(AppSettings.isNotificationActiveInactive()){
			String url = TibbrUtils.buildFullUrl(ApiUrls.buildBadgesUrl(
					AppSettings.getLoggedInUserId()));

			Intent intent = new Intent(context, AlarmReceiver.class);
			Bundle bundle = new Bundle();
			bundle.putString("url", url);
			bundle.putString("clientKey", AppSettings.getClientKey());
			bundle.putString("authToken", AppSettings.getActiveAccessToken());
			intent.putExtras(bundle);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 192837,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);

			long pollingInterval = AppSettings.getNotificationInterval();

			long firstTime = SystemClock.elapsedRealtime();
			firstTime += pollingInterval;
			AlarmManager alarmManager2 = (AlarmManager) getSystemService(ALARM_SERVICE);
			alarmManager2.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					firstTime, pollingInterval, pendingIntent);
		}
		else
			cancelBadgeAlarm();

			// The count receivers are registered in onResume only when notifications are shown, so
			// unregistering them may throw; the try then skips the in-app polling cancel too.
			try {
				unregisterReceiver(notificationCountReceiver);
				unregisterReceiver(communityCountReceiver);
				cancelNotificationPolling();
			} catch (Exception e) {
			}
		unregisterReceiver(sslAlertReceiver);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// Set by the permission result on Android 6.0 exactly, so the location screen opens only
		// once the activity has resumed.
		if(resumeLocation)
			callLocationScreen();
		resumeLocation=false;
	}

	@Override
	public void onRequestFailed(Object response, IURLRequest urlRequest) {
		// A "No peer certificate" failure of one of the four tagged requests posts the matching
		// *_NO_CERT code, which shows the retry dialog. For the profile picture the method
		// returns, so the loading overlay stays up for the retry.
		if(response!=null && urlRequest != null && urlRequest.getRequestTag()!=null){
			Exception e = (Exception) response;
			AppLogger.logError("MainActivity" + ":onRequestFailed Error occured - " + e.getLocalizedMessage(), e);
			if(e.getMessage()!= null && e.getMessage().contains("No peer certificate") && urlRequest.getRequestTag().equals("MOBILEAPPSREQUEST")){
				messageHandler.sendEmptyMessage(MSG_MOBILE_APPS_NO_CERT);
			}else if(e.getMessage()!= null && e.getMessage().contains("No peer certificate") && urlRequest.getRequestTag().equals("SUBJECTNEARBYREQUEST")){
				messageHandler.sendEmptyMessage(MSG_SUBJECT_NO_CERT);
			}
			else if(e.getMessage()!= null && e.getMessage().contains("No peer certificate") && urlRequest.getRequestTag().equals("com.tibco.tibbr.android.featuresRequest")){
				messageHandler.sendEmptyMessage(MSG_FEATURES_NO_CERT);
			}else if(e.getMessage()!= null && e.getMessage().contains("No peer certificate") && urlRequest.getRequestTag().equals("TABLETPROFILEPIC")){
				messageHandler.sendEmptyMessage(MSG_PROFILE_PIC_NO_CERT);
				return;
			}
		}
		// Any other failure of the picture upload hides the overlay (without a network the upload
		// fails without a request).
		if(urlRequest == null || "TABLETPROFILEPIC".equals(urlRequest.getRequestTag())){
			messageHandler.sendEmptyMessage(MSG_PROFILE_PIC_FAILED);
		}
	}

	@Override
	public void onRequestFinished(IURLRequest urlRequest) {
		Message msg = new Message();
		// Results are forwarded to messageHandler, so the AR view and profile updates happen on
		// the main thread; other tags are ignored.
		if(urlRequest.getRequestTag().equalsIgnoreCase("SUBJECTNEARBYREQUEST")){
			JSONObject content = (JSONObject) urlRequest.getResponse().getBody();
			msg.what = MSG_NEARBY_LIST;
			msg.obj = content;
			messageHandler.sendMessage(msg);
		}else if(urlRequest.getRequestTag().equalsIgnoreCase("TABLETPROFILEPIC")){
			AppSettings.getInstance();
			AppSettings.getLoggedInUserId();

			Map<String, String> params = new HashMap<String, String>();

			IResponse response = urlRequest.getResponse();

			msg = new Message();
			msg.what = MSG_PROFILE_UPDATED;
			msg.obj = response.getBody();
			messageHandler.sendMessage(msg);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty result array (a cancelled request) does nothing. Code 120 is the startup
		// location request, 123 the location screen request, and 128 the camera permissions, after
		// which capture starts only if all of them are granted.
		if (grantResults.length == 0) {
			return;
		}
		switch( requestCode ) {
			case 120:
				if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
					locationHelper=LocationHelper.getInstance(this);
					setupLocationManager();
				} else{
					PermissionHelper.showDeniedIfNotGranted(this, permissions[0], R.string.activity_event_detail_location_permission_denied, 0);
				}
				break;
			case 123:
				if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
					// On Android 6.0 exactly, opening the location screen waits for onPostResume;
					// other versions open it at once.
					if(Build.VERSION.SDK_INT==Build.VERSION_CODES.M)
						resumeLocation=true;
					else
						callLocationScreen();
				} else{
					PermissionHelper.showDeniedIfNotGranted(this, permissions[0], R.string.activity_event_detail_location_permission_denied, 0);
				}
				break;
			case 128:
				if(PermissionHelper.allGranted(grantResults)){
					photoCapture.captureImage();
				}else{
					PermissionHelper.showDeniedPermissions(this, permissions);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		AppLogger.logDebug("MainActivity" + ":OnResume");

		// Outside mentions mode, features are reloaded and the version-change receiver is
		// registered on every resume.
		if(!AppSettings.isMentions()){

			loadFeatures(false);
			IntentFilter versionChangeIntent = new IntentFilter();
			versionChangeIntent.addAction("com.tibco.tibbr.android.VERSIONCHANGETOGREATER");
			registerReceiver(versionChangeReceiver, versionChangeIntent, AppConstants.APP_BROADCAST_PERMISSION, null);
		}
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
		
		// In the foreground the background badge alarm is cancelled, and in-app polling runs
		// instead: first after 5 s (5 × 1000 ms), then every notification interval. Its results
		// come to notificationCountReceiver and communityCountReceiver.
		cancelBadgeAlarm();
		if (AppSettings.isShowNotification()) {
			
			Intent intent2 = new Intent(context, NotificationCountPolling.class);
			Bundle bundle2 = new Bundle();
			bundle2.putString("clientKey", AppSettings.getClientKey());
			bundle2.putString("authToken", AppSettings.getActiveAccessToken());
			intent2.putExtras(bundle2);
			PendingIntent pendingIntent2 = PendingIntent.getBroadcast(this, 1928970,
					intent2, PendingIntent.FLAG_UPDATE_CURRENT);

			long pollingInterval = AppSettings.getNotificationInterval();

			long firstTime = SystemClock.elapsedRealtime();
			firstTime += 5 * 1000; 
			AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
			alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime,
					pollingInterval, pendingIntent2);
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.tibco.tibbr.inAppNotification");
			registerReceiver(notificationCountReceiver,
							intentFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
			IntentFilter communityCountIntentFilter = new IntentFilter();
			communityCountIntentFilter.addAction("com.tibco.tibbr.CommunityNotification");
			registerReceiver(communityCountReceiver, communityCountIntentFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
		}

		IntentFilter sslAlert = new IntentFilter();
		sslAlert.addAction("com.tibco.tibbr.android.SSLALERT");
		registerReceiver(sslAlertReceiver, sslAlert, AppConstants.APP_BROADCAST_PERMISSION, null);

		// The certificate error dialog is created and shown on every resume.
		CertificateErrorDialog alert=new CertificateErrorDialog(context);
        alert.show();

		// Sync starts only for servers at API version 7.0 or later.
		if (apiVersion >= 7.0F) {
			SyncLauncher.startSync(context);
		}

	}

}
