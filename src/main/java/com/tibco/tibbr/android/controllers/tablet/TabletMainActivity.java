/*
 * Runs the tablet home screen: a side menu fragment, a main fragment container whose screen is
 * swapped by menu choices, a title bar with a notification badge, and an arc menu for starting new
 * posts. Broadcast receivers, location timers, request callbacks and the WebView's JavaScript
 * bridge all turn their events into numbered messages for messageHandler, so every view update
 * happens on the main thread. Bridge calls can reach this activity's own methods through
 * reflection, and location results are sent back to the page as JSBridge_resultForCallback calls.
 * onCreate, onResume and onPause register receivers and schedule or cancel the polling alarms that
 * feed the badge counts. Picked or captured images go through onActivityResult into a pending-file
 * record that uploadProfilePicture later sends.
 */
package com.tibco.tibbr.android.controllers.tablet;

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
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.apps.event.UIEventAppActivity;
import com.tibco.tibbr.android.apps.files.UIFileActivityNew;
import com.tibco.tibbr.android.model.MenuModel;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.Subject2;
import com.tibco.tibbr.android.model.SubjectInfo;
import com.tibco.tibbr.android.chat.ChatDatabaseAdapter;
import com.tibco.tibbr.android.chat.ConnectionService;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.controllers.UIARView;
import com.tibco.tibbr.android.controllers.UIAboutScreen;
import com.tibco.tibbr.android.controllers.UIMyAppsScreen;
import com.tibco.tibbr.android.controllers.UIChatRosterScreen;
import com.tibco.tibbr.android.controllers.UIEventApp;
import com.tibco.tibbr.android.controllers.UIGroupTab;
import com.tibco.tibbr.android.controllers.UILocationScreen;
import com.tibco.tibbr.android.controllers.UILoginScreen;
import com.tibco.tibbr.android.controllers.UIMobileAppScreen;
import com.tibco.tibbr.android.controllers.UINotificationTab;
import com.tibco.tibbr.android.controllers.UIPeopleTab;
import com.tibco.tibbr.android.controllers.UIQueryMessageDetailScreen;
import com.tibco.tibbr.android.controllers.UISettingsScreen;
import com.tibco.tibbr.android.controllers.UISubjectNearByMeTab;
import com.tibco.tibbr.android.controllers.UISubjectTab;
import com.tibco.tibbr.android.controllers.helpers.NotificationCountPolling;
import com.tibco.tibbr.android.controllers.helpers.LocationHelper;
import com.tibco.tibbr.android.controllers.helpers.tablet.ListItem;
import com.tibco.tibbr.android.controllers.helpers.tablet.SpecialMenu;
import com.tibco.tibbr.android.controllers.helpers.tablet.TabletAlarmReceiver;
import com.tibco.tibbr.android.controllers.helpers.tablet.ViewBinder;
import com.tibco.tibbr.android.request.ActivityMessageRequest;
import com.tibco.tibbr.android.request.CommunitiesRequestTask;
import com.tibco.tibbr.android.request.FilterLoader;
import com.tibco.tibbr.android.request.MobileAppRequest;
import com.tibco.tibbr.android.request.ProfileUpdateRequest;
import com.tibco.tibbr.android.request.ServerConfigModel;
import com.tibco.tibbr.android.sync.SyncLauncher;
import com.tibco.tibbr.android.permissions.PermissionHelper;
import com.tibco.tibbr.android.ui.CertificateErrorDialog;
import com.tibco.tibbr.android.ui.MediaPicker;
import com.tibco.tibbr.android.usercommunity.CreateUserCommunityActivity;
import com.tibco.tibbr.android.usercommunity.InvitePeopleInUserCommunityActivity;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.SslSocketFactory;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.widget.UpdateWidgetBadgeAlarmReceiver;
import com.tibco.tibbr.android.widget.UpdateWidgetService;
import com.tibco.tibbr.android.widget.WidgetProvider;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.util.AQUtility;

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

/**
 * Main screen for tablets.
 * 
 * It handles tablet orientation and screen size selection for the arc menu, the side menu, the notification badge and the
 * callbacks of the JavaScript bridge.
 * Implements the {@link ViewBinder} interface to react on clicks on the arc menu buttons.
 */
public class TabletMainActivity extends FragmentActivity implements ViewBinder, IRequestDelegate
{

	/**
	 * Side menu fragment tagged "UI_MENU". MenuSetupTimer assigns it about 200 ms after onCreate,
	 * and toggleMenu and MenuRefreshTimer look it up again. showMenu and showMainScreen show or
	 * hide it directly, so they depend on it having been set.
	 */
	private UIMenuTablet menuScreen;

	/**
	 * Wall fragment that onCreate adds under the tag "UIMYWALLMESSAGES". getMyWallButton,
	 * MenuRefreshTimer and onActivityResult look it up again by that tag, so after the activity is
	 * recreated this field points to the live fragment.
	 */
	public UIMyWallTabletScreen myWallScreen;

	/**
	 * Each screen field holds the fragment most recently created by a menu choice or found by tag.
	 * onMessageItemClick reads the field that matches the clicked screen's name to get at that
	 * screen's grid.
	 */
	private UIAnnouncementMessagesTabletScreen announcementScreen;

	private UIMyProfileTabletScreen myProfileScreen;

	private UIChatRosterScreen chatRosterScreen;

	private UILocationScreen locationScreen;

	private UISubjectNearByMeTab subjectNearByMeTab;

	private UISubjectTab subjectTab;

	private UIPeopleTab peopleTab;
	
	private UIGroupTab groupTab;

	private UIPrivateMessagesTabletScreen privateMessagesScreen;

	private UIStarredMessagesTabletScreen starredMessagesScreen;

	private UICompanyStreamTabletScreen companyStreamScreen;

	private UIQuestionTabletScreen questionScreen;

	private UIPollsTabletScreen pollsScreen;

	private UIChatHistoryTabletScreen chatHistoryScreen;

	protected UIMentionsMessagesTabletScreen mentionsScreen;

	private UIFilterMessagesTabletScreen filterMessagesScreen;

	private UIMobileAppScreen mobileAppScreen;

	public UIMessageNearByMeTabletScreen messageNearByMeTabletScreen;

	private UIVIPTabletScreen vipScreen;

	private UISettingsScreen settingsScreen;

	/**
	 * Badge with the unread notification count. It is shown only while the count is above zero and
	 * the notification icon is visible, and showNotifications hides it again.
	 */
	private Button notificationCountButton;

	private ImageView notificationIcon;

	public TextView loadingText;

	/**
	 * Static, so it keeps the last value computed by onCreate or adjustLayoutForOrientation for
	 * any code that reads TabletMainActivity.screenWidth.
	 */
	public static int screenWidth = 0;

	public RelativeLayout menuBarContainer;

	private RelativeLayout loadingContainer;

	public RelativeLayout titleBarLayout;

	public ImageView menuBackIcon;

	public ImageView menuIndicator;

	public ImageView searchImage;

	public TextView screenTitleText;

	/**
	 * Its visibility also works as a flag: showMainScreen, showMenu and onConfigurationChanged
	 * recompute the arc layout only while it is VISIBLE.
	 */
	public FrameLayout arcMenuContainer;

	public Button arcMenuButton;

	public Button newMessageButton;

	/**
	 * When showMenu finds the current domain among the menu's managed communities, this button
	 * replaces the arc menu.
	 */
	public Button inviteMembersButton;
	public ImageView menuButton;
	public Button actionButton, subjectListButton, secondaryButton, nearByMeButton, optionsButton, extraButton;

	/**
	 * Name, path and request key of the last picked image, written by storePendingFile and handed
	 * out by consumePendingFile for the profile upload.
	 */
	private HashMap<String, Object> pendingFileInfo;

	/**
	 * True while a screen opened from the menu (location, chat roster, app center, event or file
	 * app) is showing. onBackPressed then returns to the side menu instead of starting the exit
	 * sequence.
	 */
	private boolean menuOpenFlag;

	/**
	 * Set by storePendingFile and cleared by consumePendingFile, so other code can tell whether a
	 * picked file is still waiting for upload.
	 */
	public boolean filePending = false;

	/**
	 * True for two seconds after the first back press. A second press in that window finishes the
	 * activity.
	 */
	private boolean exitPending = false;

	private Handler exitHandler = new Handler();

	/**
	 * Posted by onBackPressed 2000 ms after the first press. Resetting the flag means a later
	 * single press shows the exit toast again instead of exiting.
	 */
	private Runnable exitResetRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			exitPending = false;
		}
	};

	/**
	 * Created in onCreate and incremented once for every onActivityResult, so each picked file
	 * gets its own key in pendingFiles. For example, the third result gets key 3.
	 */
	private AtomicInteger requestCounter;

	/**
	 * Maps a request key from requestCounter to the fileName and filePath of the file picked for
	 * that result.
	 */
	@SuppressLint("UseSparseArrays")
	HashMap<Integer, HashMap<String, String>> pendingFiles = new HashMap<Integer, HashMap<String, String>>();

	/**
	 * The first three characters of AppSettings.getOsVersion() parsed as a float, for example
	 * "7.1.2" gives 7.1 and "6.0" gives 6.0. setupArcMenu and onResume compare it with 6.0 and
	 * 7.0.
	 */
	private Float androidVersion;

	/**
	 * onRequestPermissionsResult calls its showOptions when every permission in request 128 is
	 * granted.
	 */
	public MediaPicker permissionHelper;

	/**
	 * Unread counts for the wall, private and VIP menu entries from the last in-app notification
	 * broadcast. If any of them is positive, the menu indicator is shown.
	 */
	int wCount;

	int pCount;

	int vCount;

	/**
	 * Set from the "nCount" extra of the in-app broadcast, lowered by one per
	 * UPDATENOTIFICATIONCOUNT broadcast, and reset to zero by showNotifications.
	 */
	private int notificationCount = 0;

	Animation slideAnimation;

	// Location tracking

	LocationHelper locationHelper;

	final long slideDelay = 200;

	final long slideDuration = 200;

	/**
	 * Holds the selectedOption passed to bindView, which MenuRefreshTimer then hands to
	 * TibbrUtils.openTabletMessagePost.
	 */
	private int menuWidth;

	/**
	 * Id and JSON arguments of a JavaScript callback waiting for the current location. Handler
	 * branches 18 (found) and 20 (timeout) each answer it once and reset both fields to null.
	 */
	public String callbackId = null, callbackArgs = null;

	/**
	 * Show which menu-opened screen is in front, so onBackPressed knows whether to open a fresh
	 * location screen or go back to the side menu.
	 */
	private boolean locationActive, rosterActive;

	/**
	 * onCreate starts this service when chat or auto check-in is enabled. logout, logoutReceiver
	 * and closeMainReceiver stop it.
	 */
	Intent connectionServiceIntent;

	/**
	 * Set by showLocationScreen. Location answers add an "autoCheckIn" field only while it is
	 * true, and every answer clears it.
	 */
	private boolean autoCheckInFlag;

	// Message codes for certificate errors

	private int certErrorCodeFeatures = 101;

	/**
	 * The four certificate codes 101 to 104 are message numbers. onRequestFailed posts one for
	 * each request tag whose failure mentions "No peer certificate", and the handler shows a
	 * dialog whose Yes button repeats that request.
	 */
	private int certErrorCodePic = 102;

	private int certErrorCodeApps = 103;

	private int certErrorCodeNearby = 104;

	// Picked image

	String fileName, filePath;

	public SwipeRefreshLayout swipeRefreshLayout;

	/**
	 * LocationTimeoutTimer waits 45000 ms, that is 45 seconds, for a fix before posting the
	 * timeout message. It ticks every 1000 ms, but the ticks do nothing.
	 */
	final long pollInterval = 45000;

	final long tickInterval = 1000;

	private boolean locationUpdatesStarted = false;

	/**
	 * Set when a near-by sub-screen is open. If this, peopleNearByMeOpened or subjectNearByFlag is
	 * set, a back press on the location screen replaces it with a fresh location screen instead of
	 * returning to the menu.
	 */
	public boolean messageNearByMeOpened = false;

	/**
	 * Set when the location permission (request 123) is granted on API 23, so that onPostResume
	 * opens the location screen. onPostResume clears it afterwards.
	 */
	private boolean resumeLocationFlag = false;

	/**
	 * The event app's pending file chooser callback. It is copied here in onActivityResult so the
	 * catch block can still answer it with null.
	 */
	private ValueCallback<Uri> fileChooserCallback;

	// Message codes

	public final int msgCodeWall = 18;

	/**
	 * Public message codes. messageHandler tests the same numbers as literals, for example 23
	 * starts the near-by subject request and 26 routes the page to a subject.
	 */
	public final int msgCodePost = 19;

	public final int msgCodeNotif = 20;

	/**
	 * Used for dpToPx conversions in setupArcMenu and onConfigurationChanged.
	 */
	private TibbrUtils displayHelper = new TibbrUtils(this);

	public final int msgSlideIn = 22;

	public final int msgCodeSubjectLocation = 23;

	public final int msgCodeRefresh = 24;

	public final int msgCodeUpdate = 25;

	public final int msgCodeLogout = 26;

	public final int msgCodeClose = 27;

	/**
	 * Sent by chatFeatureReceiver. The handler's branch for it does nothing.
	 */
	private int msgCodeLocation = 34;

	public final int msgCodeSubject = 35;

	private final int msgCodeNotifyAll = 49;

	private final int msgCodeCancel = 11;

	private final int msgCodeArView = 111;

	/**
	 * Replaced at the start of every handleMessage call with the shared WebView held by
	 * AppSettings, so JavaScript results go to the page that is current at that moment.
	 */
	WebView webView;

	/**
	 * Filled by handler branch 24 with the near-by subjects that have coordinates, passed to
	 * UIARView, then cleared and set back to null.
	 */
	public ArrayList<HashMap<String, Object>> nearList = null;

	/**
	 * The activity itself, kept as a field so anonymous listeners and nested timers can use it as
	 * a Context.
	 */
	public Context context = this;

	public boolean peopleNearByMeOpened;

	// Adds the side menu once the activity is set up
	final class MenuSetupTimer extends CountDownTimer
	{
		/**
		 * Kept from the constructor and used for the add transaction, while the lookup for an
		 * existing menu uses getSupportFragmentManager() directly.
		 */
		FragmentManager fragmentManager;

		public MenuSetupTimer(FragmentManager fm)
		{
			// A total time equal to the tick interval gives one call to onFinish after 200 ms, so
			// the menu is added after onCreate's wall transaction has been committed.
			super(200, 200);
			fragmentManager = fm;
		}

		@Override
		public void onFinish()
		{
			// A fragment manager restored after recreation may already hold "UI_MENU", so the
			// existing menu is reused instead of adding a second copy. In that case the filter and
			// community loads are also skipped.
			if (getSupportFragmentManager().findFragmentByTag("UI_MENU") != null)
			{
				menuScreen = (UIMenuTablet) getSupportFragmentManager().findFragmentByTag("UI_MENU");
			}
			else
			{
				int MenuId = R.id.menuFragmentContainer;
				FragmentTransaction ft = fragmentManager.beginTransaction();
				// The enter and exit animations apply when this menu is later shown or hidden by
				// showMenu and showMainScreen, which set the same pair.
				ft.setCustomAnimations(R.anim.slide_up, R.anim.slide_up, R.anim.slide_in, 0);
				menuScreen = new UIMenuTablet();
				ft.add(MenuId, menuScreen, "UI_MENU");
				ft.show(menuScreen);
				ft.commit();
				// Fetch tibbr Communities tabs.
				loadCommunityFilters();
				// Communities are also loaded when the stored user community set is null, that is,
				// when it was never fetched.
				if (AppSettings.hasCommunities() || AppSettings.getUserCommunitiesSet() == null)
				{
					// get the communities
					loadCommunities();
				}
			}
		}

		@Override
		public void onTick(long millisUntilFinished)
		{
		}
	}

	public final class LocationTimeoutTimer extends CountDownTimer
	{

		public LocationTimeoutTimer()
		{
			// Waits pollInterval (45 s) in total. onTick does nothing, so only the final timeout
			// has an effect.
			super(pollInterval, tickInterval);
		}

		@Override
		public void onFinish()
		{
			// Send to handler that it didnt find the location
			Message msgObj = new Message();
			// 20 is the handler's location timeout branch. It answers any pending callback with
			// "0.0" coordinates.
			msgObj.what = 20;

			messageHandler.sendMessage(msgObj);
		}

		@Override
		public void onTick(long millisUntilFinished)
		{

		}

	}

	private void startLocationUpdates()
	{
		// The helper is created here only when the fine location permission is granted. Otherwise
		// this code relies on onCreate or onRequestPermissionsResult having created it already.
		if (locationHelper == null && PermissionHelper.isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION))
		{
			locationHelper = LocationHelper.getInstance(context);
		}
		locationHelper.startAction("currentLocationLatLong");
		try
		{
			// The loop runs at most once because it sets the field to null. Cancelling the
			// previous timer first keeps only one timeout running, so a stale timer cannot post 20
			// for a later request.
			while (locationTimeout != null)
			{
				locationTimeout.cancel();
				locationTimeout = null;
			}
			locationTimeout = new LocationTimeoutTimer();
			locationTimeout.start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	final class NotificationDelayTimer extends CountDownTimer
	{
		public NotificationDelayTimer()
		{
			// Fires once after 3000 ms. onCreate starts it when the launching intent carries
			// showNotification, which gives the main screen time to set up first.
			super(3000, 3000);

		}

		@Override
		public void onFinish()
		{
			// The notification view is opened first, then showMainScreen hides the side menu
			// behind it.
			showNotifications();
			showMainScreen();
		}

		@Override
		public void onTick(long millisUntilFinished)
		{
		}

	}

	// Shows the notification tab or the notification dialog and resets the badge
	private void showNotifications()
	{
		// Uses the in-container notification tab when communities exist and notifications are set
		// to show. Otherwise it uses the TabletUINotificationScreen dialog. In both cases the
		// badge is hidden and the count reset, and any exception is only printed.
		try
		{
			if (AppSettings.hasCommunities() && AppSettings.isShowNotification())
			{
				FragmentManager fManager = getSupportFragmentManager();
				FragmentTransaction ft = fManager.beginTransaction();
				UINotificationTab notificationTab = (UINotificationTab) fManager.findFragmentByTag("notificationFragment");

				// If the tab is already visible, the same call acts as a toggle: it hides the tab
				// and then flips the side menu.
				if (notificationTab != null && notificationTab.isVisible())
				{
					ft.disallowAddToBackStack();
					ft.hide((Fragment) notificationTab);
					ft.commit();
					toggleMenu();
				}
				else
				{
					ft.setCustomAnimations(R.anim.slide_up, R.anim.slide_up, R.anim.slide_in, 0);
					ft.replace(R.id.tabletFragmentContainer, new UINotificationTab(), "notificationFragment");
					ft.commit();
				}
			}
			else
			{
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				// Removing an earlier dialog with the same tag in the same transaction keeps
				// repeated taps from stacking dialogs.
				Fragment prev = getSupportFragmentManager().findFragmentByTag("notificationdialog");
				if (prev != null)
				{
					ft.remove(prev);
				}

				// Adding the transaction to the back stack lets the back key dismiss the dialog.
				ft.addToBackStack((String) null);

				new TabletUINotificationScreen().show(ft, "notificationdialog");
			}
			notificationCountButton.setVisibility(View.GONE);
			notificationCount = 0;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Opens the answer detail for a question clicked on the wall or on the question screen. An
	 * empty selection or any other screen name does nothing.
	 */
	public final void onListItemClick(int position, String screenSelection)
	{

		if (!screenSelection.isEmpty())
		{
			if (screenSelection.equalsIgnoreCase("MYWALLMESSAGES"))
			{
				UIMyWallTabletScreen screen = myWallScreen;
				// Unlike onMessageItemClick's question branch, the position is used as is, without
				// adding header rows.
				screen.selectedModel = (Message2) screen.messageGrid.getAdapter().getItem(position);
				if (screen.selectedModel != null)
				{
					screen.updateSelectedModel();
					Intent intent = new Intent(screen.context, UIQueryMessageDetailScreen.class);
					Bundle bundle = screen.createReplyArguments(position, true);
					// isAnswerDetailScreen marks the detail as the answer view, in addition to the
					// reply arguments the screen builds.
					bundle.putBoolean("isAnswerDetailScreen", true);
					intent.putExtras(bundle);
					// Started from the fragment with request code 11, so the fragment's own
					// onActivityResult receives the result. This activity's onActivityResult still
					// marks a visible wall with replyPending.
					screen.startActivityForResult(intent, 11);
				}
			}
			else if (screenSelection.equalsIgnoreCase("UIQUESTIONSCREEN"))
			{
				UIQuestionTabletScreen screen = questionScreen;
				screen.selectedMessage = (Message2) screen.gridView.getAdapter().getItem(position);
				if (screen.selectedMessage != null)
				{
					screen.markMessageAsRead();
					Intent intent = new Intent(screen.hostActivity, UIQueryMessageDetailScreen.class);
					Bundle bundle = screen.buildArguments(position, true);
					bundle.putBoolean("isAnswerDetailScreen", true);
					intent.putExtras(bundle);
					screen.startActivityForResult(intent, 11);
				}
			}
		}
	}

	/**
	 * Chooses the screen by its name. It reads the message at index from that screen's grid and
	 * opens UIQueryMessageDetailScreen when messageType is "query", otherwise
	 * UIMessageDetailScreen. Most branches first mark the message read (readState "read", flags 0)
	 * and make it the only entry in that screen's static cache. The extras then carry position,
	 * messageId, isReplyClick and the screen's name. A null name or an unknown name does nothing.
	 */
	public final void onMessageItemClick(int index, String screenSelection, boolean replyClick)
	{
		// A click while the arc menu is showing queues message 111, which recomputes the arc
		// layout on a later handler turn.
		if (arcMenuContainer.getVisibility() == View.VISIBLE)
		{
			refreshLayout();
		}
		if (screenSelection != null && screenSelection.equalsIgnoreCase("MYWALLMESSAGES"))
		{
			UIMyWallTabletScreen screen = myWallScreen;
			screen.selectedModel = (Message2) screen.messageGrid.getAdapter().getItem(index);
			if (screen.selectedModel != null)
			{
				// The wall screen does its own read marking and builds the extras in
				// createReplyArguments, so this branch builds no bundle of its own.
				screen.updateSelectedModel();
				if (!screen.selectedModel.messageType.equalsIgnoreCase("query"))
				{
					Intent intent = new Intent(screen.context, UIMessageDetailScreen.class);
					intent.putExtras(screen.createReplyArguments(index, replyClick));
					screen.startActivityForResult(intent, 11);
				}
				else
				{
					Intent intent = new Intent(screen.context, UIQueryMessageDetailScreen.class);
					intent.putExtras(screen.createReplyArguments(index, replyClick));
					screen.startActivityForResult(intent, 11);
				}
				new HashMap<String, String>().put("parent_id", String.valueOf(AppSettings.getLoggedInUserId()));
				AppSettings.getInstance();
			}
		}
		else if (screenSelection != null && screenSelection.equalsIgnoreCase("PEOPLEWALLSCREEN"))
		{
			UIMyProfileTabletScreen screen = myProfileScreen;
			// Index 0 is ignored here. The handler's upload branch treats adapter item 0 of this
			// screen as the profile entry itself, not as a message.
			if (index != 0)
			{
				screen.currentMessage = (Message2) screen.peopleGridView.getAdapter().getItem(index);
				if (screen.currentMessage != null)
				{
					if (!screen.currentMessage.messageType.equalsIgnoreCase("query"))
					{
						screen.currentMessage.readState = "read";
						screen.currentMessage.flags = 0;
						// Clearing before the put leaves exactly one entry, the clicked message,
						// under the id that is also sent as messageId.
						UIMyProfileTabletScreen.messageCache.clear();
						UIMyProfileTabletScreen.messageCache.put(screen.currentMessage.id, screen.currentMessage);
						Intent intent = new Intent(screen.activityContext, UIMessageDetailScreen.class);
						Bundle bundle = new Bundle();
						bundle.putInt("position", index);
						bundle.putInt("messageId", screen.currentMessage.id);
						bundle.putBoolean("isReplyClick", replyClick);
						// The screen value is this screen's own tag, "UIMYPROFILESCREEN", the same
						// tag showMyProfile uses for the fragment.
						bundle.putString("screen", "UIMYPROFILESCREEN");
						intent.putExtras(bundle);
						screen.startActivityForResult(intent, 11);
						new HashMap<String, String>().put("parent_id", String.valueOf(AppSettings.getLoggedInUserId()));
						AppSettings.getInstance();
					}
					else
					{
						screen.currentMessage.readState = "read";
						screen.currentMessage.flags = 0;
						UIMyProfileTabletScreen.messageCache.clear();
						UIMyProfileTabletScreen.messageCache.put(screen.currentMessage.id, screen.currentMessage);
						Intent intent = new Intent(screen.activityContext, UIQueryMessageDetailScreen.class);
						Bundle bundle = new Bundle();
						bundle.putInt("position", index);
						bundle.putInt("messageId", screen.currentMessage.id);
						bundle.putBoolean("isReplyClick", replyClick);
						bundle.putString("screen", "UIMYPROFILESCREEN");
						intent.putExtras(bundle);
						screen.startActivityForResult(intent, 11);
						new HashMap<String, String>().put("parent_id", String.valueOf(AppSettings.getLoggedInUserId()));
						AppSettings.getInstance();
					}
				}
			}
		}
		else if (screenSelection != null && screenSelection.equalsIgnoreCase("COMPANYSTREAMMESSAGE"))
		{
			UICompanyStreamTabletScreen screen = companyStreamScreen;
			screen.selectedMessage = (Message2) screen.gridView.getAdapter().getItem(index);
			if (screen.selectedMessage != null)
			{
				if (!screen.selectedMessage.messageType.equalsIgnoreCase("query"))
				{
					screen.selectedMessage.readState = "read";
					screen.selectedMessage.flags = 0;
					// Same single-entry cache pattern as the profile branch, using the company
					// stream's static messageCache and the tag "UICOMPANYSTREAM".
					UICompanyStreamTabletScreen.messageCache.clear();
					UICompanyStreamTabletScreen.messageCache.put(screen.selectedMessage.id, screen.selectedMessage);
					Intent intent = new Intent(screen.activityContext, UIMessageDetailScreen.class);
					Bundle bundle = new Bundle();
					bundle.putInt("position", index);
					bundle.putInt("messageId", screen.selectedMessage.id);
					bundle.putBoolean("isReplyClick", replyClick);
					bundle.putString("screen", "UICOMPANYSTREAM");
					intent.putExtras(bundle);
					screen.startActivityForResult(intent, 11);
				}
				else
				{
					screen.selectedMessage.readState = "read";
					screen.selectedMessage.flags = 0;
					UICompanyStreamTabletScreen.messageCache.clear();
					UICompanyStreamTabletScreen.messageCache.put(screen.selectedMessage.id, screen.selectedMessage);
					Intent intent = new Intent(screen.activityContext, UIQueryMessageDetailScreen.class);
					Bundle bundle = new Bundle();
					bundle.putInt("position", index);
					bundle.putInt("messageId", screen.selectedMessage.id);
					bundle.putBoolean("isReplyClick", replyClick);
					bundle.putString("screen", "UICOMPANYSTREAM");
					intent.putExtras(bundle);
					screen.startActivityForResult(intent, 11);
					new HashMap<String, String>().put("parent_id", String.valueOf(AppSettings.getLoggedInUserId()));
					AppSettings.getInstance();
				}
			}
		}
		else if (screenSelection != null && screenSelection.equalsIgnoreCase("PRIVATEMESSAGES"))
		{
			UIPrivateMessagesTabletScreen screen = privateMessagesScreen;
			screen.selectedMessage = (Message2) screen.gridView.getAdapter().getItem(index);
			if (screen.selectedMessage != null)
			{
				if (!screen.selectedMessage.messageType.equalsIgnoreCase("query"))
				{
					screen.selectedMessage.readState = "read";
					screen.selectedMessage.flags = 0;
					// The private screen's static map is named cache. Its extras carry
					// "UIPRIVATEMESSAGESSCREEN", the tag onMenuItemSelected uses for this
					// fragment.
					UIPrivateMessagesTabletScreen.cache.clear();
					UIPrivateMessagesTabletScreen.cache.put(screen.selectedMessage.id, screen.selectedMessage);
					Intent intent = new Intent(screen.context, UIMessageDetailScreen.class);
					Bundle bundle = new Bundle();
					bundle.putInt("position", index);
					bundle.putInt("messageId", screen.selectedMessage.id);
					bundle.putBoolean("isReplyClick", replyClick);
					bundle.putString("screen", "UIPRIVATEMESSAGESSCREEN");
					intent.putExtras(bundle);
					screen.startActivityForResult(intent, 11);
					new HashMap<String, String>().put("parent_id", String.valueOf(AppSettings.getLoggedInUserId()));
					AppSettings.getInstance();
				}
				else
				{
					screen.selectedMessage.readState = "read";
					screen.selectedMessage.flags = 0;
					UIPrivateMessagesTabletScreen.cache.clear();
					UIPrivateMessagesTabletScreen.cache.put(screen.selectedMessage.id, screen.selectedMessage);
					Intent intent = new Intent(screen.context, UIQueryMessageDetailScreen.class);
					Bundle bundle = new Bundle();
					bundle.putInt("position", index);
					bundle.putInt("messageId", screen.selectedMessage.id);
					bundle.putBoolean("isReplyClick", replyClick);
					bundle.putString("screen", "UIPRIVATEMESSAGESSCREEN");
					intent.putExtras(bundle);
					screen.startActivityForResult(intent, 11);
					new HashMap<String, String>().put("parent_id", String.valueOf(AppSettings.getLoggedInUserId()));
					AppSettings.getInstance();
				}
			}
		}
		else if (screenSelection != null && screenSelection.equalsIgnoreCase("STARREDMESSAGES"))
		{
			UIStarredMessagesTabletScreen screen = starredMessagesScreen;
			screen.selectedMessage = (Message2) screen.gridView.getAdapter().getItem(index);
			if (screen.selectedMessage != null)
			{
				if (!screen.selectedMessage.messageType.equalsIgnoreCase("query"))
				{
					screen.selectedMessage.readState = "read";
					screen.selectedMessage.flags = 0;
					// Starred messages follow the same steps. Their extras name
					// "UISTARREDMESSAGESSCREEN".
					UIStarredMessagesTabletScreen.messageCache.clear();
					UIStarredMessagesTabletScreen.messageCache.put(screen.selectedMessage.id, screen.selectedMessage);
					Intent intent = new Intent(screen.context, UIMessageDetailScreen.class);
					Bundle bundle = new Bundle();
					bundle.putInt("position", index);
					bundle.putInt("messageId", screen.selectedMessage.id);
					bundle.putBoolean("isReplyClick", replyClick);
					bundle.putString("screen", "UISTARREDMESSAGESSCREEN");
					intent.putExtras(bundle);
					screen.startActivityForResult(intent, 11);
				}
				else
				{
					screen.selectedMessage.readState = "read";
					screen.selectedMessage.flags = 0;
					UIStarredMessagesTabletScreen.messageCache.clear();
					UIStarredMessagesTabletScreen.messageCache.put(screen.selectedMessage.id, screen.selectedMessage);
					Intent intent = new Intent(screen.context, UIQueryMessageDetailScreen.class);
					Bundle bundle = new Bundle();
					bundle.putInt("position", index);
					bundle.putInt("messageId", screen.selectedMessage.id);
					bundle.putBoolean("isReplyClick", replyClick);
					bundle.putString("screen", "UISTARREDMESSAGESSCREEN");
					intent.putExtras(bundle);
					screen.startActivityForResult(intent, 11);
					new HashMap<String, String>().put("parent_id", String.valueOf(AppSettings.getLoggedInUserId()));
					AppSettings.getInstance();
				}
			}
		}
		else if (screenSelection != null && screenSelection.equalsIgnoreCase("CHATHISTORYMESSAGE"))
		{
			UIChatHistoryTabletScreen screen = chatHistoryScreen;
			screen.selectedMessage = (Message2) screen.gridView.getAdapter().getItem(index);
			if (screen.selectedMessage != null)
			{
				if (!screen.selectedMessage.messageType.equalsIgnoreCase("query"))
				{
					screen.selectedMessage.readState = "read";
					screen.selectedMessage.flags = 0;
					// The chat history screen keeps its single selected message in
					// messageRegistry.
					UIChatHistoryTabletScreen.messageRegistry.clear();
					UIChatHistoryTabletScreen.messageRegistry.put(screen.selectedMessage.id, screen.selectedMessage);
					Intent intent = new Intent(screen.context, UIMessageDetailScreen.class);
					Bundle bundle = new Bundle();
					bundle.putInt("position", index);
					bundle.putInt("messageId", screen.selectedMessage.id);
					bundle.putBoolean("isReplyClick", replyClick);
					bundle.putString("screen", "UICHATHISTORY");
					intent.putExtras(bundle);
					screen.startActivityForResult(intent, 11);
					new HashMap<String, String>().put("parent_id", String.valueOf(AppSettings.getLoggedInUserId()));
					AppSettings.getInstance();
				}
				else
				{
					screen.selectedMessage.readState = "read";
					screen.selectedMessage.flags = 0;
					UIChatHistoryTabletScreen.messageRegistry.clear();
					UIChatHistoryTabletScreen.messageRegistry.put(screen.selectedMessage.id, screen.selectedMessage);
					Intent intent = new Intent(screen.context, UIQueryMessageDetailScreen.class);
					Bundle bundle = new Bundle();
					bundle.putInt("position", index);
					bundle.putInt("messageId", screen.selectedMessage.id);
					bundle.putBoolean("isReplyClick", replyClick);
					bundle.putString("screen", "UICHATHISTORY");
					intent.putExtras(bundle);
					screen.startActivityForResult(intent, 11);
					new HashMap<String, String>().put("parent_id", String.valueOf(AppSettings.getLoggedInUserId()));
					AppSettings.getInstance();
				}
			}
		}
		else if (screenSelection != null && screenSelection.equalsIgnoreCase("MENSTIONMESSAGES"))
		{
			UIMentionsMessagesTabletScreen screen = mentionsScreen;
			screen.selectedMessage = (Message2) screen.gridView.getAdapter().getItem(index);
			if (screen.selectedMessage != null)
			{
				if (!screen.selectedMessage.messageType.equalsIgnoreCase("query"))
				{
					screen.selectedMessage.readState = "read";
					screen.selectedMessage.flags = 0;
					// The selection string here is "MENSTIONMESSAGES", spelled as shown, while the
					// screen value in the extras is the fragment tag "UIMENTIONMESSAGESCREEN".
					UIMentionsMessagesTabletScreen.messageCache.clear();
					UIMentionsMessagesTabletScreen.messageCache.put(screen.selectedMessage.id, screen.selectedMessage);
					Intent intent = new Intent(screen.context, UIMessageDetailScreen.class);
					Bundle bundle = new Bundle();
					bundle.putInt("position", index);
					bundle.putInt("messageId", screen.selectedMessage.id);
					bundle.putBoolean("isReplyClick", replyClick);
					bundle.putString("screen", "UIMENTIONMESSAGESCREEN");
					intent.putExtras(bundle);
					screen.startActivityForResult(intent, 11);
					new HashMap<String, String>().put("parent_id", String.valueOf(AppSettings.getLoggedInUserId()));
					AppSettings.getInstance();
				}
				else
				{
					screen.selectedMessage.readState = "read";
					screen.selectedMessage.flags = 0;
					UIMentionsMessagesTabletScreen.messageCache.clear();
					UIMentionsMessagesTabletScreen.messageCache.put(screen.selectedMessage.id, screen.selectedMessage);
					Intent intent = new Intent(screen.context, UIQueryMessageDetailScreen.class);
					Bundle bundle = new Bundle();
					bundle.putInt("position", index);
					bundle.putInt("messageId", screen.selectedMessage.id);
					bundle.putBoolean("isReplyClick", replyClick);
					bundle.putString("screen", "UIMENTIONMESSAGESCREEN");
					intent.putExtras(bundle);
					screen.startActivityForResult(intent, 11);
					new HashMap<String, String>().put("parent_id", String.valueOf(AppSettings.getLoggedInUserId()));
					AppSettings.getInstance();
				}
			}
		}
		else if (screenSelection != null && screenSelection.equalsIgnoreCase("ANNOUNCEMENTMESSAGES"))
		{
			UIAnnouncementMessagesTabletScreen screen = announcementScreen;
			screen.selectedMessage = (Message2) screen.gridView.getAdapter().getItem(index);
			if (screen.selectedMessage != null)
			{
				if (!screen.selectedMessage.messageType.equalsIgnoreCase("query"))
				{
					screen.selectedMessage.readState = "read";
					screen.selectedMessage.flags = 0;
					// Announcement messages go into messageModels, again cleared first so only the
					// clicked message remains.
					UIAnnouncementMessagesTabletScreen.messageModels.clear();
					UIAnnouncementMessagesTabletScreen.messageModels.put(screen.selectedMessage.id, screen.selectedMessage);
					Intent intent = new Intent(screen.context, UIMessageDetailScreen.class);
					Bundle bundle = new Bundle();
					bundle.putInt("position", index);
					bundle.putInt("messageId", screen.selectedMessage.id);
					bundle.putBoolean("isReplyClick", replyClick);
					bundle.putString("screen", "UIANNOUNCEMENTMESSAGESSCREEN");
					intent.putExtras(bundle);
					screen.startActivityForResult(intent, 11);
					new HashMap<String, String>().put("parent_id", String.valueOf(AppSettings.getLoggedInUserId()));
					AppSettings.getInstance();
				}
				else
				{
					screen.selectedMessage.readState = "read";
					screen.selectedMessage.flags = 0;
					UIAnnouncementMessagesTabletScreen.messageModels.clear();
					UIAnnouncementMessagesTabletScreen.messageModels.put(screen.selectedMessage.id, screen.selectedMessage);
					Intent intent = new Intent(screen.context, UIQueryMessageDetailScreen.class);
					Bundle bundle = new Bundle();
					bundle.putInt("position", index);
					bundle.putInt("messageId", screen.selectedMessage.id);
					bundle.putBoolean("isReplyClick", replyClick);
					bundle.putString("screen", "UIANNOUNCEMENTMESSAGESSCREEN");
					intent.putExtras(bundle);
					screen.startActivityForResult(intent, 11);
					new HashMap<String, String>().put("parent_id", String.valueOf(AppSettings.getLoggedInUserId()));
					AppSettings.getInstance();
				}
			}
		}
		else if (screenSelection != null && screenSelection.equalsIgnoreCase("UIMESSAGENEARMESCREEN"))
		{
			UIMessageNearByMeTabletScreen screen = messageNearByMeTabletScreen;
			screen.selectedMessage = (Message2) screen.gridView.getAdapter().getItem(index);
			if (screen.selectedMessage != null)
			{
				if (!screen.selectedMessage.messageType.equalsIgnoreCase("query"))
				{
					screen.selectedMessage.readState = "read";
					screen.selectedMessage.flags = 0;
					// The near-by message screen keeps its selection in modelMap, and its tag
					// "UIMESSAGENEARMESCREEN" is used both as the selection string and as the
					// screen extra.
					UIMessageNearByMeTabletScreen.modelMap.clear();
					UIMessageNearByMeTabletScreen.modelMap.put(screen.selectedMessage.id, screen.selectedMessage);
					Intent intent = new Intent(screen.context, UIMessageDetailScreen.class);
					Bundle bundle = new Bundle();
					bundle.putInt("position", index);
					bundle.putInt("messageId", screen.selectedMessage.id);
					bundle.putBoolean("isReplyClick", replyClick);
					bundle.putString("screen", "UIMESSAGENEARMESCREEN");
					intent.putExtras(bundle);
					screen.startActivityForResult(intent, 11);
					new HashMap<String, String>().put("parent_id", String.valueOf(AppSettings.getLoggedInUserId()));
					AppSettings.getInstance();
				}
				else
				{
					screen.selectedMessage.readState = "read";
					screen.selectedMessage.flags = 0;
					UIMessageNearByMeTabletScreen.modelMap.clear();
					UIMessageNearByMeTabletScreen.modelMap.put(screen.selectedMessage.id, screen.selectedMessage);
					Intent intent = new Intent(screen.context, UIQueryMessageDetailScreen.class);
					Bundle bundle = new Bundle();
					bundle.putInt("position", index);
					bundle.putInt("messageId", screen.selectedMessage.id);
					bundle.putBoolean("isReplyClick", replyClick);
					bundle.putString("screen", "UIMESSAGENEARMESCREEN");
					intent.putExtras(bundle);
					screen.startActivityForResult(intent, 11);
					new HashMap<String, String>().put("parent_id", String.valueOf(AppSettings.getLoggedInUserId()));
					AppSettings.getInstance();
				}
			}
		}
		else if (screenSelection != null && screenSelection.equalsIgnoreCase("FILTERMESSAGES"))
		{
			UIFilterMessagesTabletScreen screen = filterMessagesScreen;
			screen.selectedMessage = (Message2) screen.gridView.getAdapter().getItem(index);
			if (screen.selectedMessage != null)
			{
				if (!screen.selectedMessage.messageType.equalsIgnoreCase("query"))
				{
					screen.selectedMessage.readState = "read";
					screen.selectedMessage.flags = 0;
					// Filter screens use activityContext rather than context as the origin of the
					// detail intent.
					UIFilterMessagesTabletScreen.messageCache.clear();
					UIFilterMessagesTabletScreen.messageCache.put(screen.selectedMessage.id, screen.selectedMessage);
					Intent intent = new Intent(screen.activityContext, UIMessageDetailScreen.class);
					Bundle bundle = new Bundle();
					bundle.putInt("position", index);
					bundle.putInt("messageId", screen.selectedMessage.id);
					bundle.putBoolean("isReplyClick", replyClick);
					bundle.putString("screen", "UIFILTERMESSAGESCREEN");
					intent.putExtras(bundle);
					screen.startActivityForResult(intent, 11);
					new HashMap<String, String>().put("parent_id", String.valueOf(AppSettings.getLoggedInUserId()));
					AppSettings.getInstance();
				}
				else
				{
					screen.selectedMessage.readState = "read";
					screen.selectedMessage.flags = 0;
					UIFilterMessagesTabletScreen.messageCache.clear();
					UIFilterMessagesTabletScreen.messageCache.put(screen.selectedMessage.id, screen.selectedMessage);
					Intent intent = new Intent(screen.activityContext, UIQueryMessageDetailScreen.class);
					Bundle bundle = new Bundle();
					bundle.putInt("position", index);
					bundle.putInt("messageId", screen.selectedMessage.id);
					bundle.putBoolean("isReplyClick", replyClick);
					bundle.putString("screen", "UIFILTERMESSAGESCREEN");
					intent.putExtras(bundle);
					screen.startActivityForResult(intent, 11);
					new HashMap<String, String>().put("parent_id", String.valueOf(AppSettings.getLoggedInUserId()));
					AppSettings.getInstance();
				}
			}
		}
		else if (screenSelection != null && screenSelection.equalsIgnoreCase("VIPMESSAGES"))
		{
			UIVIPTabletScreen screen = vipScreen;
			screen.selectedMessage = (Message2) screen.gridView.getAdapter().getItem(index);
			if (screen.selectedMessage != null)
			{
				if (!screen.selectedMessage.messageType.equalsIgnoreCase("query"))
				{
					screen.selectedMessage.readState = "read";
					screen.selectedMessage.flags = 0;
					// VIP messages use the tag "UIVIPMESSAGES" both for the fragment and in the
					// extras.
					UIVIPTabletScreen.messageCache.clear();
					UIVIPTabletScreen.messageCache.put(screen.selectedMessage.id, screen.selectedMessage);
					Intent intent = new Intent(screen.context, UIMessageDetailScreen.class);
					Bundle bundle = new Bundle();
					bundle.putInt("position", index);
					bundle.putInt("messageId", screen.selectedMessage.id);
					bundle.putBoolean("isReplyClick", replyClick);
					bundle.putString("screen", "UIVIPMESSAGES");
					intent.putExtras(bundle);
					screen.startActivityForResult(intent, 11);
					new HashMap<String, String>().put("parent_id", String.valueOf(AppSettings.getLoggedInUserId()));
					AppSettings.getInstance();
				}
				else
				{
					screen.selectedMessage.readState = "read";
					screen.selectedMessage.flags = 0;
					UIVIPTabletScreen.messageCache.clear();
					UIVIPTabletScreen.messageCache.put(screen.selectedMessage.id, screen.selectedMessage);
					Intent intent = new Intent(screen.context, UIQueryMessageDetailScreen.class);
					Bundle bundle = new Bundle();
					bundle.putInt("position", index);
					bundle.putInt("messageId", screen.selectedMessage.id);
					bundle.putBoolean("isReplyClick", replyClick);
					bundle.putString("screen", "UIVIPMESSAGES");
					intent.putExtras(bundle);
					screen.startActivityForResult(intent, 11);
					new HashMap<String, String>().put("parent_id", String.valueOf(AppSettings.getLoggedInUserId()));
					AppSettings.getInstance();
				}
			}
		}
		else if (screenSelection != null && screenSelection.equalsIgnoreCase("UIQUESTIONSCREEN"))
		{
			UIQuestionTabletScreen screen = questionScreen;
			// This grid has header rows, so the adapter position is index plus the header count.
			// For example, with one header, index 0 reads adapter item 1. buildArguments still
			// receives the plain index.
			screen.selectedMessage = (Message2) screen.gridView.getAdapter().getItem(index + screen.gridView.getHeaderViewsCount());
			if (screen.selectedMessage != null)
			{
				// markMessageAsRead replaces the inline readState and cache steps used by the
				// other screens.
				screen.markMessageAsRead();
				if (!screen.selectedMessage.messageType.equalsIgnoreCase("query"))
				{
					Intent intent = new Intent(screen.hostActivity, UIMessageDetailScreen.class);
					intent.putExtras(screen.buildArguments(index, replyClick));
					screen.startActivityForResult(intent, 11);
				}
				else
				{
					Intent intent = new Intent(screen.hostActivity, UIQueryMessageDetailScreen.class);
					intent.putExtras(screen.buildArguments(index, replyClick));
					screen.startActivityForResult(intent, 11);
				}
				new HashMap<String, String>().put("parent_id", String.valueOf(AppSettings.getLoggedInUserId()));
				AppSettings.getInstance();
			}
		}
		else if (screenSelection != null && screenSelection.equalsIgnoreCase("UIPOLLSSCREEN"))
		{
			UIPollsTabletScreen screen = pollsScreen;
			screen.selectedMessage = (Message2) screen.gridView.getAdapter().getItem(index);
			if (screen.selectedMessage != null)
			{
				if (!screen.selectedMessage.messageType.equalsIgnoreCase("query"))
				{
					screen.selectedMessage.readState = "read";
					screen.selectedMessage.flags = 0;
					// Polls store their selection in the static cache map and name
					// "UIPOLLSMESSAGES" in the extras, while the fragment tag is "UIPOLLSSCREEN".
					UIPollsTabletScreen.cache.clear();
					UIPollsTabletScreen.cache.put(screen.selectedMessage.id, screen.selectedMessage);
					Intent intent = new Intent(screen.context, UIMessageDetailScreen.class);
					Bundle bundle = new Bundle();
					bundle.putInt("position", index);
					bundle.putInt("messageId", screen.selectedMessage.id);
					bundle.putBoolean("isReplyClick", replyClick);
					bundle.putString("screen", "UIPOLLSMESSAGES");
					intent.putExtras(bundle);
					screen.startActivityForResult(intent, 11);
					new HashMap<String, String>().put("parent_id", String.valueOf(AppSettings.getLoggedInUserId()));
					AppSettings.getInstance();
				}
				else
				{
					screen.selectedMessage.readState = "read";
					screen.selectedMessage.flags = 0;
					UIPollsTabletScreen.cache.clear();
					UIPollsTabletScreen.cache.put(screen.selectedMessage.id, screen.selectedMessage);
					Intent intent = new Intent(screen.context, UIQueryMessageDetailScreen.class);
					Bundle bundle = new Bundle();
					bundle.putInt("position", index);
					bundle.putInt("messageId", screen.selectedMessage.id);
					bundle.putBoolean("isReplyClick", replyClick);
					bundle.putString("screen", "UIPOLLSMESSAGES");
					intent.putExtras(bundle);
					screen.startActivityForResult(intent, 11);
					new HashMap<String, String>().put("parent_id", String.valueOf(AppSettings.getLoggedInUserId()));
					AppSettings.getInstance();
				}
			}
		}
	}

	// Handles the selection of a side menu item

	public final void onMenuItemSelected(MenuModel menuItem)
	{
		// Built-in entries have id -63 and are matched by their localized title. Other entries
		// that are enabled open a mobile app by id, entries whose subtitle is the communities
		// label offer a community switch, and everything else opens a message filter by id. Before
		// that, the side menu is hidden and the title bar and near-by flags are reset.
		showMainScreen();

		// The name of the screen currently open, compared below so that choosing the same entry
		// again only closes the menu.
		String lastFragment = AppSettings.getCurrentUrl();

		menuBackIcon.setVisibility(View.GONE);
		searchImage.setVisibility(View.GONE);
		menuBarContainer.setVisibility(View.VISIBLE);
		menuIndicator.setVisibility(View.GONE);
		newMessageButton.setVisibility(View.GONE);
		screenTitleText.setText("");

		showNotificationBadge();
		// Clearing these flags makes onBackPressed treat the new screen as a normal one, so a back
		// press no longer goes to the location or roster handling.
		locationActive = false;
		rosterActive = false;
		menuOpenFlag = false;
		messageNearByMeOpened = false;
		peopleNearByMeOpened = false;
		subjectNearByFlag = false;

		newMessageButton.setVisibility(View.GONE);

		if (menuItem.id == -63)
		{
			if (menuItem.name.equalsIgnoreCase(context.getResources().getString(R.string.filter_my_wall_menu_title)))
			{

				// Reload fragment if launcher filter is set
				if (menuItem.name.equalsIgnoreCase(lastFragment) && AppSettings.getMyWallUnreadMessage() <= 0)
				{
					showMainScreen();
				}
				else
				{
					AppSettings.setMyWallUnreadMessage(0);

					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

					myWallScreen = new UIMyWallTabletScreen();
					int MenuId = R.id.tabletFragmentContainer;
					ft.replace(MenuId, myWallScreen, "UIMYWALLMESSAGES");
					ft.commit();
				}
			}
			else if (menuItem.name.equalsIgnoreCase(context.getResources().getString(R.string.vip_post_menu_title)))
			{
				if (menuItem.name.equalsIgnoreCase(lastFragment) && AppSettings.getVipCountMenu() <= 0)
				{
					showMainScreen();
				}
				else
				{
					// The VIP and private entries follow the wall rule, using their own unread
					// counters.
					AppSettings.setVipCountMenu(0);

					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

					vipScreen = new UIVIPTabletScreen();

					int MenuId = R.id.tabletFragmentContainer;
					ft.replace(MenuId, vipScreen, "UIVIPMESSAGES");
					ft.commit();
				}
			}
			else if (menuItem.name.equalsIgnoreCase(context.getResources().getString(R.string.private_post_menu_title)))
			{
				if (menuItem.name.equalsIgnoreCase(lastFragment) && AppSettings.getPrivateCountMenu() <= 0)
				{
					showMainScreen();
				}
				else
				{
					AppSettings.setPrivateCountMenu(0);

					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

					privateMessagesScreen = new UIPrivateMessagesTabletScreen();

					int MenuId = R.id.tabletFragmentContainer;
					ft.replace(MenuId, privateMessagesScreen, "UIPRIVATEMESSAGESSCREEN");
					ft.commit();
				}
			}
			else if (menuItem.name.equalsIgnoreCase(context.getResources().getString(R.string.starred_post_menu_title)))
			{
				// Entries without an unread counter reload only when a different screen is open.
				// Choosing the current one just closes the menu.
				if (menuItem.name.equalsIgnoreCase(lastFragment))
				{
					showMainScreen();
				}
				else
				{
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

					starredMessagesScreen = new UIStarredMessagesTabletScreen();

					int MenuId = R.id.tabletFragmentContainer;
					ft.replace(MenuId, starredMessagesScreen, "UISTARREDMESSAGESSCREEN");
					ft.commit();
				}
			}
			else if (menuItem.name.equalsIgnoreCase(context.getResources().getString(R.string.company_stream_menu_title)))
			{
				if (menuItem.name.equalsIgnoreCase(lastFragment))
				{
					showMainScreen();
				}
				else
				{
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

					companyStreamScreen = new UICompanyStreamTabletScreen();

					int MenuId = R.id.tabletFragmentContainer;
					ft.replace(MenuId, companyStreamScreen, "UICOMPANYSTREAM");
					ft.commit();
				}
			}
			else if (menuItem.name.equalsIgnoreCase(context.getResources().getString(R.string.question_menu_title)))
			{
				if (menuItem.name.equalsIgnoreCase(lastFragment))
				{
					showMainScreen();
				}
				else
				{
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					questionScreen = new UIQuestionTabletScreen();
					int MenuId = R.id.tabletFragmentContainer;
					ft.replace(MenuId, questionScreen, "UIQUESTIONSCREEN");
					ft.commit();
				}
			}
			else if (menuItem.name.equalsIgnoreCase(context.getResources().getString(R.string.polls_menu_title)))
			{
				if (menuItem.name.equalsIgnoreCase(lastFragment))
				{
					showMainScreen();
				}
				else
				{
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					pollsScreen = new UIPollsTabletScreen();

					int MenuId = R.id.tabletFragmentContainer;
					ft.replace(MenuId, pollsScreen, "UIPOLLSSCREEN");
					ft.commit();
				}
			}

			else if (menuItem.name.equalsIgnoreCase(context.getResources().getString(R.string.chat_history_menu_title)))
			{
				if (menuItem.name.equalsIgnoreCase(lastFragment))
				{
					showMainScreen();
				}
				else
				{
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					chatHistoryScreen = new UIChatHistoryTabletScreen();
					int MenuId = R.id.tabletFragmentContainer;
					ft.replace(MenuId, chatHistoryScreen, "UICHATHISTORY");
					ft.commit();
				}
			}

			else if (menuItem.name.equalsIgnoreCase(context.getResources().getString(R.string.announcement_post_menu_title)))
			{
				if (menuItem.name.equalsIgnoreCase(lastFragment))
				{
					showMainScreen();
				}
				else
				{
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

					announcementScreen = new UIAnnouncementMessagesTabletScreen();

					int MenuId = R.id.tabletFragmentContainer;
					ft.replace(MenuId, announcementScreen, "UIANNOUNCEMENTMESSAGESSCREEN");
					ft.commit();
				}
			}
			else if (menuItem.name.equalsIgnoreCase(context.getResources().getString(R.string.group_list_menu_title)))
			{
				if (menuItem.name.equalsIgnoreCase(lastFragment))
				{
					showMainScreen();
				}
				else
				{
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

					groupTab = new UIGroupTab();

					int MenuId = R.id.tabletFragmentContainer;
					// Groups, subjects and people use the shared tab fragments. showMainScreen
					// finds them by these tags and hides the arc menu while they are visible.
					ft.replace(MenuId, groupTab, "UIGROUP");
					ft.commit();
				}
			}
			else if (menuItem.name.equalsIgnoreCase(context.getResources().getString(R.string.subject_list_menu_title)))
			{
				if (menuItem.name.equalsIgnoreCase(lastFragment))
				{
					showMainScreen();
				}
				else
				{
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

					subjectTab = new UISubjectTab();

					int MenuId = R.id.tabletFragmentContainer;
					ft.replace(MenuId, subjectTab, "UISUBJECT");
					ft.commit();
				}
			}
			else if (menuItem.name.equalsIgnoreCase(context.getResources().getString(R.string.people_list_menu_title)))
			{
				if (menuItem.name.equalsIgnoreCase(lastFragment))
				{
					showMainScreen();
				}
				else
				{
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

					peopleTab = new UIPeopleTab();

					int MenuId = R.id.tabletFragmentContainer;
					ft.replace(MenuId, peopleTab, "UIPEOPLE");
					ft.commit();
				}
			}
			else if (menuItem.name.equalsIgnoreCase(context.getResources().getString(R.string.user_communities_menu)))
			{
				if (menuItem.name.equalsIgnoreCase(lastFragment))
				{
					showMainScreen();
				}
				else
				{
					// User communities open a separate activity instead of a fragment, so the
					// current screen stays in the container.
					Intent v = new Intent(context, CreateUserCommunityActivity.class);
					context.startActivity(v);
				}
			}
			else if (menuItem.name.equalsIgnoreCase(context.getResources().getString(R.string.my_app_center_menu_title)))
			{
				// Setting menuOpenFlag makes the back key return to the side menu. The app list is
				// fetched again before UIMyAppsScreen is shown.
				menuOpenFlag = true;
				if (SubjectInfo.instances != null)
					SubjectInfo.instances.clear();
				fetchMobileApps(false);
				FragmentTransaction appsTransaction = getSupportFragmentManager().beginTransaction();
				appsTransaction.replace(R.id.tabletFragmentContainer, new UIMyAppsScreen(), "UIMYAPPS"); // the App Center's apps
				appsTransaction.commit();
			}
			else if (menuItem.name.equalsIgnoreCase(context.getResources().getString(R.string.setting_tibbr_menu_title)))
			{
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				settingsScreen = new UISettingsScreen();

				int MenuId = R.id.tabletFragmentContainer;
				ft.replace(MenuId, settingsScreen, "UISETTINGS");
				ft.commit();

			}
			else if (menuItem.name.equalsIgnoreCase(context.getResources().getString(R.string.about_page_menu_title)))
			{
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

				int MenuId = R.id.tabletFragmentContainer;
				// Added without a tag, so tag lookups such as the one in showMainScreen never find
				// the about screen.
				ft.replace(MenuId, new UIAboutScreen());
				ft.commit();
			}
			else if (menuItem.name.equalsIgnoreCase(context.getResources().getString(R.string.logout_tibbr_menu_title)))
			{
				logout();
			}
			else if (menuItem.name.equalsIgnoreCase(AppSettings.getUserFullName()))
			{
				if (menuItem.name.equalsIgnoreCase(lastFragment))
				{
					showMainScreen();
				}
				else
				{
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

					mentionsScreen = new UIMentionsMessagesTabletScreen();

					int MenuId = R.id.tabletFragmentContainer;
					ft.replace(MenuId, mentionsScreen, "UIMENTIONMESSAGESCREEN");
					ft.commit();
				}
			}
			else if (menuItem.name.equalsIgnoreCase(context.getResources().getString(R.string.event_app_title)))
			{
				if (menuItem.name.equalsIgnoreCase(lastFragment))
				{
					showMainScreen();
				}
				else
				{
					Intent intent = new Intent(this, UIEventAppActivity.class);
					startActivity(intent);
				}
			}
			else if (menuItem.name.equalsIgnoreCase(context.getResources().getString(R.string.files_app_title)))
			{
				if (menuItem.name.equalsIgnoreCase(lastFragment))
				{
					showMainScreen();
				}
				else
				{
					// fileActive makes onBackPressed step the shared WebView back before it leaves
					// the file app.
					fileActive = true;
					Intent intent = new Intent(this, UIFileActivityNew.class);
					startActivity(intent);
				}
			}
			else if (menuItem.name.equalsIgnoreCase(context.getResources().getString(R.string.chat_roster_menu_title)))
			{
				if (menuItem.name.equalsIgnoreCase(lastFragment))
				{
					showMainScreen();
				}
				else
				{
					showChatRoster();
				}
			}
			else if (menuItem.name.equalsIgnoreCase(context.getResources().getString(R.string.location_tab_menu_title)))
			{
				// Without the permission, request 123 is raised. onRequestPermissionsResult opens
				// the location screen once it is granted.
				if (PermissionHelper.isGranted(TabletMainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION))
				{
					showLocationScreen();
				}
				else
				{
					PermissionHelper.requestPermission(TabletMainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION, 123,
							R.string.activity_main_rational_location_permission);
				}
			}
		}
		else if (menuItem.enabled)
		{
			// An enabled entry that is not built in is a mobile app. Its menu id and name become
			// the app id and title of UIMobileAppScreen.
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

			mobileAppScreen = new UIMobileAppScreen();
			mobileAppScreen.mobileAppId = menuItem.id;
			mobileAppScreen.screenTitle = menuItem.name;

			int MenuId = R.id.tabletFragmentContainer;
			ft.replace(MenuId, mobileAppScreen, "UIMOBILEAPPSCREEN");
			ft.commit();
		}
		else if (menuItem.subtitle != null && menuItem.subtitle.equalsIgnoreCase(context.getResources().getString(R.string.communities_menu)))
		{
			// Copied into final locals so the dialog's listener can still read them after this
			// method returns.
			final String name = menuItem.name;

			final String guid = menuItem.guid;

			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			builder.setCancelable(false);

			builder.setMessage(context.getString(R.string.community_redirect_text) + " " + name + "?");

			builder.setPositiveButton(context.getString(R.string.yes_button), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface arg0, int arg1)
				{
					// Yes stores the chosen community, broadcasts COMMUNITY_CHANGE and restarts
					// through the login screen with isLogout and the community's guid and name.
					AppSettings.setSelectedScreenName(name);
					AppSettings.setCommunityGuid(guid);
					AppSettings.setCommunityCount(name, 0);

					Intent intent = new Intent();
					intent.setAction("com.tibco.tibbr.android.COMMUNITY_CHANGE");
					sendBroadcast(intent);

					Intent newActivityIntent = new Intent(context, UILoginScreen.class);
					newActivityIntent.putExtra("isLogout", true);
					newActivityIntent.putExtra("communityGuid", guid);
					newActivityIntent.putExtra("communityName", name);
					TabletMainActivity.this.startActivity(newActivityIntent);
				}
			});

			builder.setNegativeButton(context.getString(R.string.no_text_button), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface arg0, int arg1)
				{
					arg0.dismiss();
				}
			});

			builder.show();
			// The community's badge count is reset as soon as the dialog opens, whichever button
			// is pressed later.
			AppSettings.setCommunityCount(menuItem.name, 0);
		}
		else
		{
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

			// Any remaining entry is a filter. Its menu id becomes filterId of a new filter
			// screen.
			filterMessagesScreen = new UIFilterMessagesTabletScreen();
			filterMessagesScreen.filterId = menuItem.id;

			int MenuId = R.id.tabletFragmentContainer;
			ft.replace(MenuId, filterMessagesScreen, "UIFILTERMESSAGESCREEN");
			ft.commit();
		}
	}

	// Shows the settings screen

	public final void showSettings()
	{
		// Unlike the menu's settings entry, this adds the settings screen without the "UISETTINGS"
		// tag, so showMainScreen does not find it by tag.
		searchImage.setVisibility(View.GONE);
		menuBarContainer.setVisibility(View.VISIBLE);
		showMainScreen();

		FragmentManager fManager = getSupportFragmentManager();
		FragmentTransaction ft = fManager.beginTransaction();

		settingsScreen = new UISettingsScreen();

		int MenuId = R.id.tabletFragmentContainer;
		ft.replace(MenuId, settingsScreen);
		ft.commit();
	}

	public final void showEventApp(String title)
	{
		// Both flags let back presses work through the event app's WebView and then return to the
		// menu. The "APPS" tag lets showMainScreen hide the arc and title bar while it is visible.
		fileActive = true;
		menuOpenFlag = true;
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		eventAppScreen = new UIEventApp();
		eventAppScreen.appTitle = title;

		int MenuId = R.id.tabletFragmentContainer;
		ft.replace(MenuId, eventAppScreen, "APPS");
		ft.commit();
	}

	// Starts locationTracking for autocheckin

	public final void startLocationTracking()
	{
		// Same steps as startLocationUpdates, but public: it gets a fix for the pending callback
		// and restarts the 45-second timeout.
		if (locationHelper == null && PermissionHelper.isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION))
		{
			locationHelper = LocationHelper.getInstance(context);

		}

		locationHelper.startAction("currentLocationLatLong");
		try
		{
			while (locationTimeout != null)
			{
				locationTimeout.cancel();
				locationTimeout = null;
			}
			locationTimeout = new LocationTimeoutTimer();
			locationTimeout.start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void startAutoCheckIn()
	{
		// Does nothing if no helper exists yet. The action string is the same one
		// autoCheckInReceiver is registered for, and that receiver posts 19 to the handler.
		if (locationHelper != null)
		{
			locationHelper.startAction("com.tibco.tibbr.android.controllers.AUTOCHECKINGLOCATIONUPDATES");
		}
	}

	// This is to show error dialog on certificate errors

	public final void showCertificateErrorDialog(final int errorCode)
	{
		// The dialog cannot be cancelled, so the user must choose. Yes repeats the request
		// matching errorCode with true, and No logs out through TibbrUtils.logout.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);
		builder.setTitle(context.getString(R.string.server_certificate_error_dialog_title));

		builder.setMessage(context.getString(R.string.server_certificate_error_dialog_message));

		builder.setPositiveButton(context.getString(R.string.yes_button), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface arg0, int arg1)
			{
				if (errorCode == certErrorCodeFeatures)
				{
					fetchFeatures(true);
				}
				else if (errorCode == certErrorCodePic)
				{
					uploadProfilePicture(true);
				}
				else if (errorCode == certErrorCodeApps)
				{
					fetchMobileApps(true);

				}
				else if (errorCode == certErrorCodeNearby)
				{
					requestSubjectsNearBy(true);
				}

				arg0.dismiss();
			}
		});

		builder.setNegativeButton(context.getString(R.string.no_text_button), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface arg0, int arg1)
			{
				TibbrUtils.logout(context);
				arg0.dismiss();

			}
		});

		builder.show();
	}

	// This is for performing request for fetching features

	private void fetchFeatures(boolean forceRealod)
	{
		// The request tag must stay equal to the string onRequestFailed checks, or certificate
		// failures of this request get no dialog. The retry from the dialog passes true.
		ServerConfigModel serverConfigModel = new ServerConfigModel(this);
		serverConfigModel.requestTag = "com.tibco.tibbr.android.featuresRequest";
		serverConfigModel.useCache = forceRealod;
		serverConfigModel.delegate = this;
		serverConfigModel.execute(new Object[0]);
	}

	// This is for performing request for fetching mobile applications

	private void fetchMobileApps(boolean forceRealod)
	{
		// Tagged "MOBILEAPPSREQUEST" so that onRequestFailed can turn a certificate failure into
		// message 103.
		MobileAppRequest mobileAppRequest = new MobileAppRequest(context);
		mobileAppRequest.cacheEnabled = forceRealod;
		mobileAppRequest.tag = "MOBILEAPPSREQUEST";
		mobileAppRequest.delegate = this;
		mobileAppRequest.execute(new Object[0]);
	}

	private void loadCommunityFilters()
	{
		// Builds the message filters URL for the logged-in user and loads it with the cache turned
		// off. The loader receives this activity as its second argument.
		String requestURL = TibbrUtils.buildFullUrl(ApiUrls.buildMessageFiltersUrl(AppSettings.getLoggedInUserId(), 5));
		FilterLoader filterLoader = new FilterLoader(context, this);
		filterLoader.cacheEnabled = false;
		filterLoader.execute(requestURL);
	}

	private void loadCommunities()
	{
		// Fetches the user's communities without forcing a reload, with this activity as the
		// task's second argument.
		String requestURL = TibbrUtils.buildFullUrl(ApiUrls.buildUserCommunitiesUrl(AppSettings.getLoggedInUserId()));
		CommunitiesRequestTask communitiesRequest = new CommunitiesRequestTask(context, this);
		communitiesRequest.forceReload = false;
		communitiesRequest.execute(requestURL);
	}

	private void requestSubjectsNearBy(boolean forceRealod)
	{
		// Searches subjects around the helper's latitude and longitude, so locationHelper must
		// exist. onRequestFinished turns the "SUBJECTNEARBYREQUEST" result into message 24, which
		// opens the AR view.
		ActivityMessageRequest nearByRequest = new ActivityMessageRequest(context);
		nearByRequest.useCache = forceRealod;
		nearByRequest.delegate = this;
		nearByRequest.requestTag = "SUBJECTNEARBYREQUEST";
		nearByRequest.execute(TibbrUtils.buildFullUrl(ApiUrls.buildSubjectSearchGeoUrl(AppSettings.getLoggedInUserId(), 1, 999,
				String.valueOf(locationHelper.latitude), String.valueOf(locationHelper.longitude))));
	}

	// This is for uploading profile image

	public final void uploadProfilePicture(boolean forceRealod)
	{
		// The loading overlay is shown first. Without a pending file it is hidden again at once.
		// With a file, the multipart request is tagged "TABLETPROFILEPIC", and handler branch 11
		// hides the overlay when the upload finishes.
		loadingContainer.setVisibility(View.VISIBLE);
		loadingContainer.bringToFront();

		// preparing and uploading multipart request

		String requestURL = TibbrUtils.buildFullUrl(ApiUrls.buildLoggedInUserUrl(AppSettings.getLoggedInUserId()));

		ProfileUpdateRequest profileUpdateRequest = new ProfileUpdateRequest(context);

		profileUpdateRequest.useCache = forceRealod;

		profileUpdateRequest.delegate = this;

		// Each consumePendingFile call clears filePending and returns the same map, so the
		// repeated calls here all read the record stored by storePendingFile.
		if (consumePendingFile() != null)
		{
			if (consumePendingFile().get("filename").toString() != null && consumePendingFile().get("filePath") != null)
			{
				// The file goes in the multipart field "user[profile_image]" with its stored path
				// and name.
				profileUpdateRequest.setCredentials("user[profile_image]", consumePendingFile().get("filePath").toString(), consumePendingFile()
						.get("filename").toString());
			}

			profileUpdateRequest.execute(requestURL, new ArrayList<Object>(), "TABLETPROFILEPIC");
		}
		else
		{
			loadingContainer.setVisibility(View.GONE);
		}
	}

	// Called from the web view through the JavaScript bridge

	@JavascriptInterface
	public void callNative(String jsonString)
	{
		// WebView calls JavaScript interface methods on a background thread, so the JSON is passed
		// as message 22 and parsed and run on the main thread.
		Message msgObj = new Message();
		msgObj.obj = jsonString;
		msgObj.what = 22;
		messageHandler.sendMessage(msgObj);
	}

	public final Button getMyWallButton()
	{
		// Returns the wall's new-messages button after making it visible and bringing it to front.
		// It returns null when the wall is missing or hidden, because the cast or the null
		// dereference throws and the empty catch falls through to the null return.
		try
		{
			myWallScreen = (UIMyWallTabletScreen) getSupportFragmentManager().findFragmentByTag("UIMYWALLMESSAGES");

			if (myWallScreen.isVisible())
			{
				myWallScreen.showNewMessagesButton.setVisibility(View.VISIBLE);
				myWallScreen.showNewMessagesButton.bringToFront();
				return myWallScreen.showNewMessagesButton;
			}
		}
		catch (Exception e)
		{

		}

		return null;
	}

	// notification badge functions

	public final void hideNotificationBadge()
	{
		// Only acts while notifications are switched on. Otherwise the icons are left as they are.
		if (AppSettings.isNotificationActiveInactive())
		{
			notificationIcon.setVisibility(View.GONE);
			notificationCountButton.setVisibility(View.GONE);
		}
	}

	public final void showNotificationBadge()
	{
		if (AppSettings.isNotificationActiveInactive())
		{
			// The count button is hidden first and shown again only for a positive count. For
			// example, 0 leaves only the bell visible and 4 shows both.
			notificationCountButton.setVisibility(View.GONE);
			notificationIcon.setVisibility(View.VISIBLE);

			if (notificationCount > 0)
			{
				notificationCountButton.setVisibility(View.VISIBLE);
			}
		}
	}

	// This is for performing logout

	public final void logout()
	{
		// This is for clearing the template file cache

		TibbrUtils.deleteRecursive(new File(AppConstants.cacheDirectory));

		// After the template cache directory is deleted, the few settings that must survive logout
		// are saved, all preferences are cleared and the saved values are written back. Then
		// alarms, notifications, the connection service, polling, widgets and chat tables are
		// reset before the login screen replaces this activity.
		AppSettings.getInstance();
		AppSettings.getLoggedInUserId();

		new HashMap<String, Integer>();
		// Read before clearPreferences so that the login setting, URL scheme, domain and auto
		// check-in choice survive the clear.
		String tempscreenEnabled = AppSettings.getUserNameLoginSetting();
		String tempSrv = AppSettings.getUrlScheme();
		String tempDom = AppSettings.getDomainName();
		boolean tempAutoLoc = AppSettings.isAllowedGeoLocation();

		AppSettings.clearPreferences(context);
		AppSettings.setUserNameLoginSetting(tempscreenEnabled);
		AppSettings.setUrlScheme(tempSrv);
		AppSettings.setDomainName(tempDom);
		AppSettings.setAllowedGeoLocation(tempAutoLoc);

		AppSettings.setShowAlert(false);
		cancelTabletAlarm();

		AppSettings.setNotificationActiveInactive(false);

		NotificationManager notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notifManager.cancelAll();

		// Stopping the service and the polling can throw. The empty catch lets logout go on to the
		// widget and chat cleanup.
		try
		{
			stopService(connectionServiceIntent);
			cancelNotificationPolling();
		}
		catch (Exception e)
		{
		}

		updateWidgets();

		cancelBadgeAlarm();

		try
		{
			// The chat message and roster tables are dropped so the next account starts with empty
			// chat data. Failures are ignored.
			ChatDatabaseAdapter dbAdapter = new ChatDatabaseAdapter(context);

			dbAdapter.open(false);

			dbAdapter.deleteChatMessageTable();
			dbAdapter.deleteRosterTable();

			dbAdapter.close();
		}
		catch (Exception e)
		{
		}

		Intent sendBroadcast = new Intent();
		sendBroadcast.setAction("com.tibco.tibbr.android.SETTING_CHANGE");
		sendBroadcast(sendBroadcast);

		// show login Screen

		Intent loginIntent = new Intent(context, UILoginScreen.class);

		// CLEAR_TOP removes activities above an existing login screen, and finish closes this one.
		loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		loginIntent.putExtra("isLogout", true);

		startActivity(loginIntent);
		finish();
	}

	private void showMenu()
	{
		// Recomputes the arc layout when it is showing, then shows the side menu with its slide
		// animation and sets up the title bar for menu mode. menuScreen must already have been set
		// by MenuSetupTimer.
		if (arcMenuContainer.getVisibility() == View.VISIBLE)
		{
			adjustLayoutForOrientation();

		}

		searchImage.setVisibility(View.VISIBLE);
		menuBarContainer.setVisibility(View.GONE);

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.slide_up, R.anim.slide_up, R.anim.slide_in, 0);

		ft.show(menuScreen);
		ft.commit();

		// Called right after the show transaction is committed, so the menu refreshes its own
		// content as it appears.
		menuScreen.refreshMenu();

		UIMenuTablet menu = menuScreen;
		// Title bar changes go through the menu's own context, which is only done when that
		// context is this activity type.
		if (menu.context instanceof TabletMainActivity)
		{
			TabletMainActivity activity = (TabletMainActivity) menu.context;

			// Communities which can invite members show the invite button instead of the arc menu
			if (menu.managedCommunities != null && menu.managedCommunities.size() > 0
					&& menu.managedCommunities.contains(AppSettings.getDomainName()))
			{
				activity.arcMenuContainer.setVisibility(View.GONE);
				activity.inviteMembersButton.setVisibility(View.VISIBLE);
			}
			else
			{
				activity.arcMenuContainer.setVisibility(View.VISIBLE);
				activity.inviteMembersButton.setVisibility(View.GONE);
			}
			activity.titleBarLayout.setVisibility(View.VISIBLE);
			activity.newMessageButton.setVisibility(View.GONE);
			activity.showNotificationBadge();
			activity.screenTitleText.setVisibility(View.GONE);
			activity.searchImage.setVisibility(View.VISIBLE);
			activity.menuBackIcon.setVisibility(View.GONE);
			activity.menuBarContainer.setVisibility(View.GONE);
		}

		// The adapter is static on UIMenuTablet, so this redraws the single shared menu list.
		UIMenuTablet.menuAdapter.notifyDataSetChanged();

	}

	/**
	 * Recursively deletes the given file or the directory contents.
	 * 
	 * @param fileOrDirectory
	 *            the file to delete or the directory which contents should be deleted.
	 * @return the result of deleting the given file or directory itself.
	 */
	private static boolean deleteRecursive(File fileOrDirectory)
	{
		if (fileOrDirectory.exists())
		{
			File[] filesArray = fileOrDirectory.listFiles();
			if (filesArray == null)
			{
				return true;
			}
			// Subdirectories are emptied by the recursive call and then removed by that call's
			// final delete. Plain files are deleted directly.
			for (int index = 0; index < filesArray.length; index++)
			{
				if (filesArray[index].isDirectory())
				{
					deleteRecursive(filesArray[index]);
				}
				else
				{
					filesArray[index].delete();
				}
			}
		}
		// For a path that does not exist, this returns the result of delete, which is false.
		return fileOrDirectory.delete();
	}

	private void storePendingFile(String fileName, String filePath, int requestKey)
	{
		// Records the file and broadcasts the MyProfile action so that a listener can start the
		// upload. uploadProfilePicture reads the record through consumePendingFile.
		filePending = true;

		pendingFileInfo = new HashMap<String, Object>();
		pendingFileInfo.put("filename", fileName);
		pendingFileInfo.put("filePath", filePath);
		pendingFileInfo.put("id", requestKey);

		Intent startMyProfile = new Intent();
		startMyProfile.setAction("com.tibco.tibbr.android.controllers.tablet.natives.four.MyProfile");
		sendBroadcast(startMyProfile);

	}

	private String rotateImageIfNeeded(String filename)
	{
		ExifInterface exif;
		try
		{
			// Rotates an image file according to its EXIF orientation. For 90, 180 or 270 degrees
			// it writes a rotated, downscaled PNG into the cache directory, adds it to the
			// MediaStore and returns the new path. Otherwise, or on an IOException, it returns the
			// path it was given.
			exif = new ExifInterface(filename.toString());
			// A missing tag gives the default 0, which matches no rotation case, so the original
			// path is returned.
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);

			if (orientation == ExifInterface.ORIENTATION_ROTATE_180
					|| orientation == ExifInterface.ORIENTATION_ROTATE_270
					|| orientation == ExifInterface.ORIENTATION_ROTATE_90)
			{
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// inSampleSize 8 decodes at one eighth of each side. For example, a 4000×3000
				// photo becomes 500×375 before rotation, which keeps memory use small.
				opts.inSampleSize = 8;
				opts.inScaled = true;
				Bitmap bitmap = BitmapFactory.decodeFile(filename, opts);

				Matrix matrix = new Matrix();
				// Maps the EXIF tag to degrees. ROTATE_180 gives 180 and ROTATE_270 gives 270, and
				// the only remaining case, ROTATE_90, gives 90.
				matrix.postRotate(orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180.0F : (orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270.0F : 90.0F));
				Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				// The copy keeps the original file name but lives in the app's cache directory, so
				// the source file is left unchanged.
				File pictureFile = new File(getCacheDir(), new File(filename).getName());
				FileOutputStream fos = new FileOutputStream(pictureFile);
				rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
				fos.close();

				MediaStore.Images.Media.insertImage(getContentResolver(), pictureFile.getAbsolutePath(), pictureFile.getName(), pictureFile.getName());
				return pictureFile.getAbsolutePath();
			}

		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return filename;
	}

	public final HashMap<String, Object> consumePendingFile()
	{
		// Reading the record marks it as no longer pending. The map itself is returned as is and
		// is null until a file has been stored.
		filePending = false;

		return pendingFileInfo;
	}

	public final void showSubjectNearByMe()
	{
		// The flag tells onBackPressed to return to a fresh location screen. The fragment is added
		// without a tag.
		subjectNearByFlag = true;
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		subjectNearByMeTab = new UISubjectNearByMeTab();
		int MenuId = R.id.tabletFragmentContainer;
		ft.replace(MenuId, subjectNearByMeTab);
		ft.commit();
	}

	// for Alarm of Tablet
	private void cancelTabletAlarm()
	{
		// The PendingIntent must match the one onPause scheduled, with the same receiver class and
		// request code 192837, for cancel to remove it. Intent extras do not take part in that
		// match.
		Intent intent = new Intent(context, TabletAlarmReceiver.class);
		PendingIntent pendingIntentAlarm = PendingIntent.getBroadcast(this, 192837, intent, 0);
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntentAlarm);
	}

	// This is for cancelling widget badge count update

	private void cancelBadgeAlarm()
	{
		try
		{
			// Cancels the widget badge alarm by rebuilding a PendingIntent for
			// UpdateWidgetBadgeAlarmReceiver with request code 192837. Failures are printed.
			Intent intent = new Intent(this, UpdateWidgetBadgeAlarmReceiver.class);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 192837, intent, 0);

			AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

			alarmManager.cancel(pendingIntent);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void cancelNotificationPolling()
	{
		try
		{
			// Request code 1928970 and the NotificationCountPolling class match the polling alarm
			// set in onResume, so this cancel removes it.
			Intent i = new Intent(context, NotificationCountPolling.class);

			PendingIntent pi = PendingIntent.getBroadcast(this, 1928970, i, 0);
			AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			am.cancel(pi);
		}
		catch (Exception e)
		{
		}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void bindView(int selectedOption, View bindTo)
	{
		// Callback from the arc menu. The chosen option is stored, the view slides in, and after
		// MenuRefreshTimer's 300 ms the post composer opens for that option on whichever screen is
		// visible.
		menuWidth = selectedOption;

		slideAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_up);
		bindTo.startAnimation(slideAnimation);
		bindTo.setClickable(true);
		bindTo.setFocusable(true);
		new MenuRefreshTimer().start();
	}

	/**
	 * Registered in onResume only while notifications are on, and unregistered in onPause.
	 */
	private BroadcastReceiver inAppNotificationReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			notificationCount = intent.getIntExtra("nCount", 0);
			wCount = intent.getIntExtra("wCount", 0);
			pCount = intent.getIntExtra("pCount", 0);
			vCount = intent.getIntExtra("vCount", 0);

			// The count is drawn only while the bell icon is visible. A count of 0 leaves the
			// button as it was.
			if (notificationIcon.getVisibility() == View.VISIBLE && notificationCount > 0)
			{
				notificationCountButton.setVisibility(View.VISIBLE);
				notificationCountButton.setText("" + notificationCount);
			}

			if (wCount > 0 || pCount > 0 || vCount > 0)
			{

				menuIndicator.setVisibility(View.VISIBLE);

			}
			else
			{
				menuIndicator.setVisibility((View.GONE));
			}

			// Stored in settings so that onMenuItemSelected can decide whether choosing the wall,
			// private or VIP entry again should reload it.
			AppSettings.setMyWallUnreadMessage(wCount);

			AppSettings.setPrivateCountMenu(pCount);

			AppSettings.setVipCountMenu(vCount);

			// Updating count Value on side menu

			try
			{
				// When no "UI_MENU" fragment exists, the lookup returns null and the call throws.
				// The catch leaves the stored counts in place.
				if (((UIMenuTablet) getSupportFragmentManager().findFragmentByTag("UI_MENU")).isVisible())
				{
					UIMenuTablet.menuAdapter.wallFilterCount = wCount;
					UIMenuTablet.menuAdapter.privatePostCount = pCount;
					UIMenuTablet.menuAdapter.vipPostCount = vCount;

					UIMenuTablet.menuAdapter.notifyDataSetChanged();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		}

	};

	/**
	 * Receives a map of community names to unread counts. Each count is stored, and the visible
	 * menu adapter takes the whole map as its badge counts. A missing or empty map changes
	 * nothing.
	 */
	private BroadcastReceiver communityNotificationReceiver = new BroadcastReceiver()
	{
		@SuppressWarnings("unchecked")
		@Override
		public void onReceive(Context context, Intent intent)
		{
			try
			{
				HashMap<String, Integer> communityCount = (HashMap<String, Integer>) intent.getSerializableExtra("communitiesCount");

				if (communityCount != null && communityCount.size() > 0)
				{
					for (Map.Entry<String, Integer> entry : communityCount.entrySet())
					{
						AppSettings.setCommunityCount(entry.getKey(), entry.getValue().intValue());
					}

					try
					{
						if (((UIMenuTablet) getSupportFragmentManager().findFragmentByTag("UI_MENU")).isVisible())
						{
							UIMenuTablet.menuAdapter.badgeCounts = communityCount;
							UIMenuTablet.menuAdapter.notifyDataSetChanged();
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

				}

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		}

	};

	private BroadcastReceiver chatFeatureReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Only posts message 34, whose handler branch does nothing.
			Message msgObj = new Message();
			msgObj.what = msgCodeLocation;

			messageHandler.sendMessage(msgObj);
		}

	};

	private BroadcastReceiver currentLocationReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Forwards the current location result as message 18, which answers any pending
			// JavaScript callback.
			Message msgObj = new Message();
			msgObj.what = 18;

			messageHandler.sendMessage(msgObj);
		}

	};

	/**
	 * The one pending current-location timeout. startLocationUpdates replaces it, and handler
	 * branch 18 cancels it once a fix arrives.
	 */
	private LocationTimeoutTimer locationTimeout;

	/**
	 * Subject location timer. Handler branches 23 and 27 cancel it and set it to null.
	 */
	private LocationNotFoundTimer locationNotFoundTimer;

	private BroadcastReceiver autoCheckInReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Auto check-in updates become message 19, which sends the coordinates to
			// setAutoCheckInLocationFromNative.
			Message msgObj = new Message();
			msgObj.what = 19;

			messageHandler.sendMessage(msgObj);
		}

	};

	private BroadcastReceiver subjectIdReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Message msgObj = new Message();
			msgObj.what = 26;
			// The "id" extra goes into the message unchanged. Handler branch 26 casts it to
			// Integer, so senders must put an int.
			msgObj.obj = intent.getExtras().get("id");
			messageHandler.sendMessage(msgObj);

		}

	};

	private BroadcastReceiver subjectLocationReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Message msgObj = new Message();
			msgObj.what = 23;
			messageHandler.sendMessage(msgObj);
		}

	};

	// chat Receiver

	private BroadcastReceiver rosterPresenceReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			try
			{
				// Only stores the online contact count from the extra, 0 when it is missing.
				AppSettings.setOnlineCount(intent.getIntExtra("online", 0));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		}

	};

	private BroadcastReceiver versionChangeReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Message 49 shows the server version change dialog, whose Yes button logs out. The
			// receiver is registered in onResume only when isMentions is false.
			Message msgObj = new Message();
			msgObj.what = 49;
			messageHandler.sendMessage(msgObj);
		}

	};

	private BroadcastReceiver logoutReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Stops alarms, polling and the connection service, resets the widgets and finishes.
			// Unlike logout(), it does not clear preferences or chat tables.
			cancelNotificationPolling();
			cancelTabletAlarm();
			cancelBadgeAlarm();

			try
			{
				stopService(connectionServiceIntent);
			}
			catch (Exception e)
			{
			}

			updateWidgets();
			finish();
		}
	};

	private BroadcastReceiver sslAlertReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			Message msgObj = new Message();
			// Message 35 shows CertificateErrorDialog.
			msgObj.what = 35;
			messageHandler.sendMessage(msgObj);

		}

	};

	private BroadcastReceiver closeMainReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Same shutdown as logoutReceiver, except that a failure to stop the service is
			// printed.
			cancelNotificationPolling();
			cancelTabletAlarm();
			cancelBadgeAlarm();
			updateWidgets();
			try
			{
				stopService(connectionServiceIntent);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			finish();

		}

	};

	private BroadcastReceiver notificationCountReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (AppSettings.isNotificationActiveInactive())
			{
				notificationCountButton.setVisibility(View.GONE);
				notificationIcon.setVisibility(View.VISIBLE);
				// Each broadcast lowers the count by one. For example, 3 becomes 2 and the button
				// shows "2"; 1 becomes 0 and the button stays hidden.
				notificationCount--;

				if (notificationCount > 0)
				{
					notificationCountButton.setText("" + notificationCount);
					notificationCountButton.setVisibility(View.VISIBLE);
				}
			}
		}

	};

	// Handler

	@SuppressLint("HandlerLeak")
	public Handler messageHandler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			// the page these results go to is the shared web view the HTML apps show (UIEventApp, UIAboutScreen)
			webView = AppSettings.getInstance().webView;
			if (msg.what == 18) // current location found
			{
				try
				{
					// Stopping the timeout keeps it from later posting 20 for a request that has
					// already been answered.
					while (locationTimeout != null)
					{
						locationTimeout.cancel();
						locationTimeout = null;
					}
				}
				catch (Exception e)
				{

				}

				// With no pending callback, the fix is ignored and the helper keeps running.
				if (callbackId != null && callbackId.length() > 0)
				{
					try
					{
						if (callbackArgs != null && callbackArgs.length() > 0)
						{
							JSONObject timeStampActionJSON = new JSONObject(callbackArgs);

							// A fix of exactly (0.0, 0.0) counts as no fix, and the arguments are
							// sent back without coordinates.
							if (locationHelper != null && (locationHelper.latitude != 0.0 || locationHelper.longitude != 0.0))
							{
								timeStampActionJSON.put("latitude", locationHelper.latitude);
								timeStampActionJSON.put("longitude", locationHelper.longitude);

								if (autoCheckInFlag)
								{
									if (AppSettings.isAllowedGeoLocation())
									{
										timeStampActionJSON.put("autoCheckIn", "true");
									}
									else
									{
										timeStampActionJSON.put("autoCheckIn", "false");
									}
								}
							}

							// For example, callbackId 7 with arguments {"a":1} and a fix of 1.5,
							// 2.5 runs JSBridge_resultForCallback(7, ...) with a JSON object
							// holding a, latitude and longitude.
							webView.loadUrl("javascript:JSBridge_resultForCallback(" + callbackId + ", " + timeStampActionJSON + ")");

						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					finally
					{
						// The finally block clears the pending state even when parsing fails, so
						// each callback is answered at most once and location updates stop.
						autoCheckInFlag = false;
						callbackId = null;
						callbackArgs = null;
						if (locationHelper != null)
							locationHelper.stopCurrentLocation();
					}
				}

			}
			else if (msg.what == 20) // location timeout
			{
				if (callbackId != null && callbackId.length() > 0)
				{
					try
					{
						if (callbackArgs != null && callbackArgs.length() > 0)
						{
							JSONObject timeStampActionJSON = new JSONObject(callbackArgs);

							// On timeout the coordinates are the strings "0.0", not numbers, so
							// the page can tell a timeout from a real fix.
							timeStampActionJSON.put("latitude", "0.0");
							timeStampActionJSON.put("longitude", "0.0");

							if (autoCheckInFlag)
							{
								// Here the flag is written with String.valueOf, which gives "true"
								// or "false".
								timeStampActionJSON.put("autoCheckIn", String.valueOf(AppSettings.isAllowedGeoLocation()));
							}

							webView.loadUrl("javascript:JSBridge_resultForCallback(" + callbackId + ", " + timeStampActionJSON + ")");

						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					finally
					{
						autoCheckInFlag = false;
						callbackId = null;
						callbackArgs = null;
						if (locationHelper != null)
							locationHelper.stopCurrentLocation();
					}
				}
			}
			else if (msg.what == 23) // subject location found
			{
				try
				{
					while (locationNotFoundTimer != null)
					{
						locationNotFoundTimer.cancel();
						locationNotFoundTimer = null;
					}
				}
				catch (Exception e)
				{

				}
				try
				{
					if (locationHelper != null)
						locationHelper.stopSubjectLocation();
				}
				catch (Exception e)
				{

				}
				// false is passed as the useCache value of the near-by request. Its result comes
				// back through onRequestFinished as message 24.
				requestSubjectsNearBy(false);
			}
			else if (msg.what == 27) // subject location not found
			{
				try
				{
					while (locationNotFoundTimer != null)
					{
						locationNotFoundTimer.cancel();
						locationNotFoundTimer = null;
					}
				}
				catch (Exception e)
				{

				}
				// The loading overlay is hidden before the toast so the screen stops waiting.
				hideLoading();
				try
				{
					if (locationHelper != null)
						locationHelper.stopSubjectLocation();
				}
				catch (Exception e)
				{

				}
				Toast.makeText(context, getString(R.string.near_by_location_not_found_error_text), Toast.LENGTH_LONG).show();
			}
			else if (msg.what == 22) // WEB VIEW METHOD CALL
			{
				// The bridge JSON must contain "task", "argument" and "callback" objects, each
				// with a "value". If one is missing, getJSONObject throws, payload becomes null
				// and, when methodCall was not read yet, nothing runs.
				String jsonString = (String) msg.obj;

				String methodCall = null;

				String callbackId = null;

				String payload;

				try
				{
					JSONObject delegateObj = new JSONObject(jsonString);

					JSONObject taskID = delegateObj.getJSONObject("task");
					JSONObject argument = delegateObj.getJSONObject("argument");

					JSONObject callback = delegateObj.getJSONObject("callback");

					if (taskID.isNull("value"))
					{
						methodCall = "";
					}
					else
					{
						methodCall = taskID.getString("value");
					}

					if (callback.isNull("value"))
					{
						callbackId = "";
					}
					else
					{
						callbackId = callback.getString("value");
					}

					if (!argument.isNull("value"))
					{
						if (methodCall.equalsIgnoreCase("saveProfile"))
						{
							// saveProfile is sent straight back to the page: the argument is
							// quoted as a JavaScript string, "%" becomes "%25", and
							// unescapeStringSaveProfile receives it. No reflection follows.
							webView.loadUrl("javascript:unescapeStringSaveProfile(" + JSONObject.quote(argument.getString("value")).replace("%", "%25") + ")");
							return;
						}

						// The argument is URL-decoded as ISO-8859-1. For example,
						// %7B%22a%22%3A1%7D becomes {"a":1}, and a "+" becomes a space.
						payload = URLDecoder.decode(argument.isNull("value") ? "" : argument.getString("value"), "ISO-8859-1");
					}
					else
					{
						payload = null;
					}

				}
				catch (Exception e)
				{
					e.printStackTrace();
					payload = null;
				}

				if (methodCall != null)
				{
					String taskArgument = null;

					String delegateTo = null;

					String callbackArg = "";

					try
					{
						// The decoded payload can carry delegateTo, taskArgument and
						// callbackArgument. Each missing one becomes "", and they stay null or ""
						// when there is no payload.
						if (payload != null && payload.length() > 0)
						{
							JSONObject payloadObject = new JSONObject(payload);

							if (payloadObject.isNull("delegateTo"))
							{
								delegateTo = "";
							}
							else
							{
								delegateTo = payloadObject.getString("delegateTo");
							}

							if (payloadObject.isNull("taskArgument"))
							{
								taskArgument = "";
							}
							else
							{
								taskArgument = payloadObject.getString("taskArgument");
							}

							if (payloadObject.isNull("callbackArgument"))
							{
								callbackArg = "";
							}
							else
							{
								callbackArg = payloadObject.getString("callbackArgument");
							}

						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					// "delegator" only echoes callbackArgument back to the page as JSON. An empty
					// argument is sent as the JavaScript literal null.
					if (methodCall.equalsIgnoreCase("delegator"))
					{
						try
						{
							JSONObject callbackObject = null;

							if (callbackArg != null && callbackArg.length() > 0)
							{
								callbackObject = new JSONObject(callbackArg);
							}

							webView.loadUrl("javascript:JSBridge_resultForCallback(" + callbackId + ", " + callbackObject + ")");
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					else
					{
						// Invokes the method of this activity named by the task
						Method method = null;

						Class[] methodArguments =
						{ HashMap.class };

						try
						{
							// getDeclaredMethod also finds private methods of this class, but only
							// one named exactly like the task that takes a single HashMap. If no
							// such method exists, method stays null, the invoke below throws, and
							// the catch only prints it.
							method = TabletMainActivity.class.getDeclaredMethod(methodCall, methodArguments);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}

						// Every invoked method receives these four keys. callback holds the
						// callback id taken from the bridge JSON.
						HashMap<String, String> delegatorDic = new HashMap<String, String>();

						delegatorDic.put("taskArgument", taskArgument);
						delegatorDic.put("callback", callbackId);
						delegatorDic.put("callbackArgument", callbackArg);
						delegatorDic.put("delegateTo", delegateTo);

						HashMap<String, String> arguments = new HashMap<String, String>(delegatorDic);

						try
						{
							method.invoke(TabletMainActivity.this, arguments);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			}
			else if (msg.what == 26) // route to subject
			{
				int subId = (Integer) msg.obj;

				JSONObject timeStampActionJSON = new JSONObject();

				try
				{
					// For example, subject 42 gives {"url":"#/subjects/42"}, which the page
					// receives through routeFromAsideView.
					timeStampActionJSON.put("url", "#/subjects/" + subId);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				if (webView != null) // no HTML app has made the page yet
					webView.loadUrl("javascript:JSBridge_resultForCallback(routeFromAsideView, " + timeStampActionJSON + ")");

			}
			else if (msg.what == msgCodeLocation)
			{
				// nothing to do
			}
			else if (msg.what == 24) // subjects near by loaded
			{

				// Only subjects with a geoLocation are kept. Each entry holds lat, long, id,
				// subname and imageURL for UIARView, together with the device's current
				// coordinates.
				nearList = new ArrayList<HashMap<String, Object>>();
				JSONObject subjectNear = (JSONObject) msg.obj;

				try
				{
					JSONArray subArray = subjectNear.getJSONArray("items");

					for (int jsonCount = 0; jsonCount < subArray.length(); jsonCount++)
					{
						HashMap<String, Object> objectMap = new HashMap<String, Object>();

						Subject2 subObj = new Subject2(subArray.getJSONObject(jsonCount));

						if (subObj.geoLocation != null)
						{

							objectMap.put("lat", subObj.geoLocation.latitude);
							objectMap.put("long", subObj.geoLocation.longitude);
							objectMap.put("id", subObj.id);
							objectMap.put("subname", subObj.getDisplayOrName());
							// The subject image URL goes through TibbrUtils.extractUrlField with 3
							// as its argument.
							objectMap.put("imageURL", TibbrUtils.extractUrlField(subObj.subjectImageUrl, 3));
							nearList.add(objectMap);
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				Intent intent = new Intent(TabletMainActivity.this.context, UIARView.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				intent.putExtra("currentLat", locationHelper.latitude);
				intent.putExtra("currentLong", locationHelper.longitude);
				intent.putExtra("subjectNearList", nearList);
				TabletMainActivity.this.startActivity(intent);
				// The field is reset after the launch so the next near-by load starts with a fresh
				// list.
				nearList.clear();
				nearList = null;

				hideLoading();
			}
			else if (msg.what == 25)
			{
				// Opens the AR view with an empty subject list and the current coordinates.
				nearList = new ArrayList<HashMap<String, Object>>();

				Intent intent = new Intent(TabletMainActivity.this.context, UIARView.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				intent.putExtra("currentLat", locationHelper.latitude);
				intent.putExtra("currentLong", locationHelper.longitude);
				intent.putExtra("subjectNearList", nearList);
				TabletMainActivity.this.startActivity(intent);
				nearList.clear();
				nearList = null;
				hideLoading();
			}
			else if (msg.what == 19) // auto check-in location
			{
				try
				{
					JSONObject timeStampActionJSON = new JSONObject();

					// An empty JSON object is sent when there is no fix, so the page still gets
					// its callback.
					if (locationHelper != null && (locationHelper.latitude != 0.0 || locationHelper.longitude != 0.0))
					{
						timeStampActionJSON.put("latitude", locationHelper.latitude);
						timeStampActionJSON.put("longitude", locationHelper.longitude);
						timeStampActionJSON.put("autoCheckIn", "true");
					}

					webView.loadUrl("javascript:JSBridge_resultForCallback(setAutoCheckInLocationFromNative, " + timeStampActionJSON + ")");
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else if (msg.what == 49) // server version changed
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(context.getString(R.string.server_version_change_message, AppSettings.getDomainName()));
				// The dialog has only a Yes button, which logs out through logout().
				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface arg0, int arg1)
					{
						logout();
					}
				});
				builder.show();
			}
			else if (msg.what == 11) // profile picture uploaded
			{
				try
				{
					// The overlay is hidden even when the response body is null.
					loadingContainer.setVisibility(View.GONE);
					if (msg.obj != null)
					{
						JSONObject jsonResponse = (JSONObject) msg.obj;

						if (jsonResponse.has("profile_image_url"))
						{
							String newUrl = jsonResponse.get("profile_image_url").toString();
							AppSettings.setLoggedInUserProfileImage(newUrl);
						}

						// get throws when "profile_image_url" is missing. The catch then also
						// skips the two broadcasts, so other screens only refresh after a
						// successful update.
						myProfileScreen.peopleAdapter.getItem(0).messageSettings.profileImageUrl = jsonResponse.get("profile_image_url")
								.toString();

						myProfileScreen.peopleAdapter.notifyDataSetChanged();

						// TIBBR_PROFILE_CHANGE and refreshmywall tell other screens to reload the
						// profile image and the wall.
						Intent broadcastIntent = new Intent("TIBBR_PROFILE_CHANGE");
						sendBroadcast(broadcastIntent);

						Intent broadcastWallIntent = new Intent("refreshmywall");
						sendBroadcast(broadcastWallIntent);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else if (msg.what == 35)
			{
				new CertificateErrorDialog(context).show();
			}
			else if (msg.what == certErrorCodeFeatures)
			{
				// Codes 101 to 104 come from onRequestFailed and map one to one onto the retry
				// dialog.
				showCertificateErrorDialog(certErrorCodeFeatures);
			}
			else if (msg.what == certErrorCodePic)
			{
				showCertificateErrorDialog(certErrorCodePic);
			}
			else if (msg.what == certErrorCodeApps)
			{
				showCertificateErrorDialog(certErrorCodeApps);
			}
			else if (msg.what == certErrorCodeNearby)
			{
				showCertificateErrorDialog(certErrorCodeNearby);
			}
			else if (msg.what == 111)
			{
				// Message 111 comes from refreshLayout and moves the arc recompute to a later
				// handler turn.
				adjustLayoutForOrientation();
			}
		}
	};

	// Opens the message post for the selected arc menu option on the visible screen
	public final class MenuRefreshTimer extends CountDownTimer
	{

		public MenuRefreshTimer()
		{
			// Fires once, 300 ms after bindView. It opens the post composer from the side menu
			// when that is visible and stops there. Otherwise it tries every known message screen
			// tag and opens the composer from each visible one.
			super(300, 300);
		}

		@Override
		public void onFinish()
		{
			FragmentManager fragmentMgr = getSupportFragmentManager();

			try
			{
				// A missing fragment makes the cast or the isVisible call throw. Each block has
				// its own empty catch so the next screen is still tried.
				menuScreen = (UIMenuTablet) fragmentMgr.findFragmentByTag("UI_MENU");

				if (menuScreen.isVisible())
				{
					TibbrUtils.openTabletMessagePost(menuScreen.context, menuWidth, AppSettings.getUserFullName(), AppSettings.getLoggedInUserLoginName(),
							"public", "u", false);
					return;
				}
			}
			catch (Exception e)
			{
			}

			try
			{
				myWallScreen = (UIMyWallTabletScreen) fragmentMgr.findFragmentByTag("UIMYWALLMESSAGES");

				if (myWallScreen.isVisible())
				{
					TibbrUtils.openTabletMessagePost(myWallScreen.context, menuWidth, AppSettings.getUserFullName(), AppSettings.getLoggedInUserLoginName(),
							"public", "u", false);
				}
			}
			catch (Exception e)
			{
			}

			try
			{
				questionScreen = (UIQuestionTabletScreen) fragmentMgr.findFragmentByTag("UIQUESTIONSCREEN");

				if (questionScreen.isVisible())
				{
					TibbrUtils.openTabletMessagePost(questionScreen.hostActivity, menuWidth, AppSettings.getUserFullName(), AppSettings.getLoggedInUserLoginName(),
							"public", "u", false);
				}
			}
			catch (Exception e)
			{
			}

			try
			{
				privateMessagesScreen = (UIPrivateMessagesTabletScreen) fragmentMgr.findFragmentByTag("UIPRIVATEMESSAGESSCREEN");

				if (privateMessagesScreen.isVisible())
				{
					// Only the private messages screen passes true as the last argument to
					// openTabletMessagePost.
					TibbrUtils.openTabletMessagePost(privateMessagesScreen.context, menuWidth, AppSettings.getUserFullName(),
							AppSettings.getLoggedInUserLoginName(), "public", "u", true);
				}
			}
			catch (Exception e)
			{
			}

			try
			{
				companyStreamScreen = (UICompanyStreamTabletScreen) fragmentMgr.findFragmentByTag("UICOMPANYSTREAM");

				if (companyStreamScreen.isVisible())
				{
					TibbrUtils.openTabletMessagePost(companyStreamScreen.activityContext, menuWidth, AppSettings.getUserFullName(),
							AppSettings.getLoggedInUserLoginName(), "public", "u", false);
				}
			}
			catch (Exception e)
			{
			}

			try
			{
				starredMessagesScreen = (UIStarredMessagesTabletScreen) fragmentMgr.findFragmentByTag("UISTARREDMESSAGESSCREEN");

				if (starredMessagesScreen.isVisible())
				{
					TibbrUtils.openTabletMessagePost(starredMessagesScreen.context, menuWidth, AppSettings.getUserFullName(),
							AppSettings.getLoggedInUserLoginName(), "public", "u", false);
				}
			}
			catch (Exception e)
			{
			}

			try
			{
				mentionsScreen = (UIMentionsMessagesTabletScreen) fragmentMgr.findFragmentByTag("UIMENTIONMESSAGESCREEN");

				if (mentionsScreen.isVisible())
				{
					TibbrUtils.openTabletMessagePost(mentionsScreen.context, menuWidth, AppSettings.getUserFullName(), AppSettings.getLoggedInUserLoginName(),
							"public", "u", false);
				}
			}
			catch (Exception e)
			{
			}

			try
			{
				chatHistoryScreen = (UIChatHistoryTabletScreen) fragmentMgr.findFragmentByTag("UICHATHISTORY");

				if (chatHistoryScreen.isVisible())
				{
					TibbrUtils.openTabletMessagePost(chatHistoryScreen.context, menuWidth, AppSettings.getUserFullName(),
							AppSettings.getLoggedInUserLoginName(), "public", "u", false);
				}
			}
			catch (Exception e)
			{
			}

			try
			{
				filterMessagesScreen = (UIFilterMessagesTabletScreen) fragmentMgr.findFragmentByTag("UIFILTERMESSAGESCREEN");

				if (filterMessagesScreen.isVisible())
				{
					TibbrUtils.openTabletMessagePost(filterMessagesScreen.activityContext, menuWidth, AppSettings.getUserFullName(),
							AppSettings.getLoggedInUserLoginName(), "public", "u", false);
				}
			}
			catch (Exception e)
			{
			}

			try
			{
				messageNearByMeTabletScreen = (UIMessageNearByMeTabletScreen) fragmentMgr.findFragmentByTag("UIMESSAGENEARMESCREEN");

				if (messageNearByMeTabletScreen.isVisible())
				{
					TibbrUtils.openTabletMessagePost(messageNearByMeTabletScreen.context, menuWidth, AppSettings.getUserFullName(), AppSettings.getLoggedInUserLoginName(),
							"public", "u", false);
				}
			}
			catch (Exception e)
			{
			}

			try
			{
				myProfileScreen = (UIMyProfileTabletScreen) fragmentMgr.findFragmentByTag("UIMYPROFILESCREEN");

				if (myProfileScreen.isVisible())
				{
					TibbrUtils.openTabletMessagePost(myProfileScreen.activityContext, menuWidth, AppSettings.getUserFullName(),
							AppSettings.getLoggedInUserLoginName(), "public", "u", false);
				}
			}
			catch (Exception e)
			{
			}

			try
			{
				vipScreen = (UIVIPTabletScreen) fragmentMgr.findFragmentByTag("UIVIPMESSAGES");

				if (vipScreen.isVisible())
				{
					TibbrUtils.openTabletMessagePost(vipScreen.context, menuWidth, AppSettings.getUserFullName(), AppSettings.getLoggedInUserLoginName(),
							"public", "u", false);
				}
			}
			catch (Exception e)
			{
			}

		}

		@Override
		public void onTick(long msUntilFinished)
		{
		}

	}

	// Computes the arc menu size for the current orientation and density and rebuilds the arc menu
	public final void adjustLayoutForOrientation()
	{
		// Each branch takes the pixel width, converts it with TibbrUtils.dipToPixels, scales it by
		// a factor chosen by orientation and density, truncates the result and rebuilds the arc
		// menu. For example, in portrait at density 2.0, a converted width of 3200 gives 3200 ×
		// 0.43 = 1376.
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);

		int orientation = getResources().getConfiguration().orientation;
		switch (orientation)
		{
		case Configuration.ORIENTATION_PORTRAIT:

			// High density screens use 0.43 in portrait, and densities from just above 1.0 up to
			// 1.5 use 0.75.
			if (getResources().getDisplayMetrics().density >= 1.6)
			{
				screenWidth = dm.widthPixels;
				screenWidth = Double.valueOf(TibbrUtils.dipToPixels(getResources(), screenWidth) * 0.43).intValue();
				setupArcMenu();
			}
			else if (getResources().getDisplayMetrics().density > 1.0
					&& getResources().getDisplayMetrics().density <= 1.5)
			{
				screenWidth = dm.widthPixels;
				screenWidth = Double.valueOf(TibbrUtils.dipToPixels(getResources(), screenWidth) * 0.75).intValue();
				setupArcMenu();
			}
			else if (getResources().getDisplayMetrics().density <= 1.0)
			{
				screenWidth = dm.widthPixels;

				// At density 1.0 or lower, the portrait factor depends on the exact width: 600 px
				// uses 0.98, 800 px uses 0.88, and any other width keeps the raw pixel width.
				switch (dm.widthPixels)
				{
				case 600:
					screenWidth = Double.valueOf(TibbrUtils.dipToPixels(getResources(), screenWidth) * 0.98).intValue();
					break;

				case 800:
					screenWidth = Double.valueOf(TibbrUtils.dipToPixels(getResources(), screenWidth) * 0.88).intValue();
					break;

				default:
					break;
				}

				setupArcMenu();
			}
			break;
		case Configuration.ORIENTATION_LANDSCAPE:

			// Landscape uses smaller factors than portrait: 0.27 for density 1.6 and above, 0.54
			// for densities above 1.0 up to 1.5.
			if (getResources().getDisplayMetrics().density >= 1.6)
			{
				screenWidth = dm.widthPixels;
				screenWidth = Double.valueOf(TibbrUtils.dipToPixels(getResources(), screenWidth) * 0.27).intValue();
				setupArcMenu();
			}
			else if (getResources().getDisplayMetrics().density > 1.0
					&& getResources().getDisplayMetrics().density <= 1.5)
			{
				screenWidth = dm.widthPixels;
				screenWidth = Double.valueOf(TibbrUtils.dipToPixels(getResources(), screenWidth) * 0.54).intValue();
				setupArcMenu();
			}
			else if (getResources().getDisplayMetrics().density <= 1.0)
			{
				screenWidth = dm.widthPixels;

				// Landscape at density 1.0 or lower: 1024 px uses 0.68, 1280 px uses 0.545, and
				// other widths keep the raw width but still rebuild the arc menu.
				switch (dm.widthPixels)
				{
				case 1024:
					screenWidth = Double.valueOf(TibbrUtils.dipToPixels(getResources(), screenWidth) * 0.68).intValue();
					setupArcMenu();
					break;
				case 1280:
					screenWidth = Double.valueOf(TibbrUtils.dipToPixels(getResources(), screenWidth) * 0.545).intValue();
					setupArcMenu();
					break;

				default:
					setupArcMenu();
					break;
				}

			}
			break;

		default:
			break;
		}
	}

	public final RelativeLayout showLoading()
	{
		// Only sets the "please wait" text. The caller makes the returned container visible.
		loadingText.setText(getString(R.string.please_wait_text));
		return loadingContainer;
	}

	public final void hideLoading()
	{
		loadingContainer.setVisibility(View.GONE);
	}

	// This is the timer for finding subject location

	public final class LocationNotFoundTimer extends CountDownTimer
	{

		/**
		 * Must be assigned before the timer starts, because onFinish posts message 27 through this
		 * activity's handler.
		 */
		TabletMainActivity activity;

		protected LocationNotFoundTimer()
		{
			// With a zero duration, onFinish runs almost at once after start and posts the "not
			// found" message.
			super(0, 0);
		}

		@Override
		public void onFinish()
		{

			Message msgObj = new Message();
			msgObj.what = 27;
			activity.messageHandler.sendMessage(msgObj);
		}

		@Override
		public void onTick(long millisUntilFinished)
		{

		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		// Every result first marks a visible wall as replyPending. It then takes a new request key
		// and handles file picks (3), gallery picks (1), camera captures (2) or the event app's
		// file chooser (3063). Each accepted image is recorded in pendingFiles and with
		// storePendingFile.
		super.onActivityResult(requestCode, resultCode, data);

		try
		{

			myWallScreen = (UIMyWallTabletScreen) getSupportFragmentManager().findFragmentByTag("UIMYWALLMESSAGES");

			if (myWallScreen != null && myWallScreen.isVisible())
			{
				myWallScreen.replyPending = true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		HashMap<String, String> requestObject = new HashMap<String, String>();

		int requestKey = requestCounter.incrementAndGet();

		// For picking a file
		if (resultCode == RESULT_OK && requestCode == 3 && data.hasExtra("fileName") && data.hasExtra("filePath"))
		{
			String imageName = data.getStringExtra("fileName");

			String path = data.getStringExtra("filePath");

			// Only names containing jpg, png, jpeg or gif are checked for EXIF rotation. The check
			// is case sensitive, so "A.JPG" keeps its path.
			if ((imageName.contains("jpg")) || (imageName.contains("png")) || (imageName.contains("jpeg")) || (imageName.contains("gif")))
			{
				path = rotateImageIfNeeded(path);
			}

			// Everything up to and including "/mnt" is removed. For example, "/mnt/sdcard/a.jpg"
			// becomes "/sdcard/a.jpg".
			if (path.contains("/mnt"))
			{
				int mntPos = path.indexOf("/mnt");
				path = path.substring(mntPos + 4);
			}

			fileName = imageName;
			filePath = path;
			requestObject.put("fileName", imageName);
			requestObject.put("filePath", path);
			pendingFiles.put(requestKey, requestObject);
			storePendingFile(imageName, path, requestKey);
		}

		// For choosing picture or video from media gallery

		if (resultCode == RESULT_OK && requestCode == 1)
		{
			Uri selectedImageUri = data.getData();

			if (selectedImageUri != null)
			{
				String[] projection =
				{ "_data" };
				// The "_data" column holds the file path of the picked media. The cursor is moved
				// to its first row before reading.
				Cursor cursor = managedQuery(selectedImageUri, projection, null, null, null);
				if (cursor != null)
				{
					int columnIndex = cursor.getColumnIndexOrThrow(projection[0]);

					cursor.moveToNext();

					if (!cursor.isNull(columnIndex))
					{
						String selectedImagePath = cursor.getString(columnIndex);

						// The name is taken from the path before rotation, so the original file
						// name is kept even when the path changes to the rotated copy in the cache
						// directory.
						String fileName = selectedImagePath.substring(selectedImagePath.lastIndexOf("/") + 1, selectedImagePath.length());

						selectedImagePath = rotateImageIfNeeded(selectedImagePath);

						if (selectedImagePath.contains("/mnt"))
						{
							int mntPos = selectedImagePath.indexOf("/mnt");
							selectedImagePath = selectedImagePath.substring(mntPos + 4);
						}

						this.fileName = fileName;
						filePath = selectedImagePath;
						requestObject.put("fileName", fileName);
						requestObject.put("filePath", selectedImagePath);
						pendingFiles.put(requestKey, requestObject);
						storePendingFile(fileName, selectedImagePath, requestKey);
					}
				}
				else
				{
					Toast.makeText(context, context.getString(R.string.an_error_occurred_while_reading_a_file_error_text), Toast.LENGTH_SHORT).show();
				}

			}
		}

		// For capturing picture from camera

		if (requestCode == 2)
		{
			if (resultCode == RESULT_OK)
			{

				// The camera writes to the URI MediaPicker stored before launching it. That URI is
				// read here, converted to a path and handled like a gallery image.
				if (MediaPicker.capturedImageUri != null)
				{

					String selectedImagePath = TibbrUtils.getPathFromUri(MediaPicker.capturedImageUri, this);
					String fileName = selectedImagePath.substring(selectedImagePath.lastIndexOf("/") + 1, selectedImagePath.length());

					selectedImagePath = rotateImageIfNeeded(selectedImagePath);

					if (selectedImagePath.contains("/mnt"))
					{
						int mntPos = selectedImagePath.indexOf("/mnt");
						selectedImagePath = selectedImagePath.substring(mntPos + 4);
					}

					this.fileName = fileName;
					filePath = selectedImagePath;
					requestObject.put("fileName", fileName);
					requestObject.put("filePath", selectedImagePath);
					pendingFiles.put(requestKey, requestObject);
					storePendingFile(fileName, selectedImagePath, requestKey);

				}
			}
			else if (resultCode == RESULT_CANCELED)
			{
				// A cancelled capture may have left an empty entry at the prepared URI, which is
				// deleted before the toast.
				if (MediaPicker.capturedImageUri != null)
					getContentResolver().delete(MediaPicker.capturedImageUri, null, null);
				Toast.makeText(context, getString(R.string.picture_not_taken_error_text), Toast.LENGTH_SHORT).show();
			}
			else
			{
				getContentResolver().delete(MediaPicker.capturedImageUri, null, null);
				Toast.makeText(context, getString(R.string.picture_not_taken_error_text), Toast.LENGTH_SHORT).show();
			}

			// finishActivity(2) closes the camera activity if it is still open.
			finishActivity(2);

		}
		
		// for file upload in event app
		if (requestCode == 3063)
		{
			try
			{

				fileChooserCallback = UIEventApp.fileUploadCallback;

				if (fileChooserCallback != null)
				{

					// A cancelled pick or missing data gives null, and the callback is answered
					// with null. In every path that reaches it, the WebView's chooser callback
					// gets an answer.
					Uri result = (data == null || resultCode != RESULT_OK ? null : data.getData());

					System.out.println("-----------------result" + result);

					if (result != null)
					{

						String path = TibbrUtils.getPathFromUri(result, this);
						System.out.println("----------uri" + path);

						// The path is parsed into a URI, and the static callback is cleared only
						// after a successful answer.
						fileChooserCallback.onReceiveValue(Uri.parse(path));

						UIEventApp.fileUploadCallback = null;
					}
					else
					{
						fileChooserCallback.onReceiveValue(null);
					}

				}

			}
			catch (Exception e)
			{

				if (fileChooserCallback != null)
				{
					fileChooserCallback.onReceiveValue(null);
				}

			}
		}

	}

	@Override
	public void onBackPressed()
	{
		// Priority order: an open loading overlay is closed first, then screens opened from the
		// menu go back, and only then does the two-press exit apply.
		if (SubjectInfo.instances != null)
		{
			SubjectInfo.instances.clear();
		}

		if (loadingContainer.getVisibility() == View.VISIBLE)
		{
			loadingContainer.setVisibility(View.GONE);
		}
		else if (menuOpenFlag)
		{
			if (locationActive)
			{
				// On the location screen itself, a back press returns to the side menu. From a
				// near-by sub-screen, it opens a fresh location screen and clears the sub-screen
				// flags.
				if (!messageNearByMeOpened && !peopleNearByMeOpened && !subjectNearByFlag)
				{
					if (menuOpenFlag)
					{
						showMenu();
						menuOpenFlag = false;
					}
					else
					{
						finish();
						super.onBackPressed();
					}
				}
				else
				{
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					locationScreen = new UILocationScreen();
					ft.replace(R.id.tabletFragmentContainer, locationScreen);
					ft.commit();
					messageNearByMeOpened = false;
					peopleNearByMeOpened = false;
					subjectNearByFlag = false;
				}
			}
			else if (rosterActive)
			{
				// Leaving the chat roster returns to the menu and clears both flags.
				showMenu();
				menuOpenFlag = false;
				rosterActive = false;
			}
			else if (fileActive)
			{
				// In the file or event app, the shared WebView's history is used up first. The
				// menu only returns when the page cannot go back.
				if (AppSettings.getInstance().webView.getVisibility() == View.VISIBLE
						&& AppSettings.getInstance().webView.canGoBack())
				{
					AppSettings.getInstance().webView.goBack();
				}
				else
				{
					showMenu();
					menuOpenFlag = false;
					fileActive = false;
				}
			}
			else
			{
				finish();
				super.onBackPressed();
			}
		}
		else if (exitPending)
		{
			// The pending reset is removed before finishing so it cannot run after the activity is
			// gone.
			exitHandler.removeCallbacks(exitResetRunnable);
			exitHandler = null;
			finish();
			super.onBackPressed();
		}
		else
		{
			// Second back press within two seconds exits
			exitPending = true;
			Toast.makeText(this, getResources().getString(R.string.exit_confirm), Toast.LENGTH_SHORT).show();
			// exitResetRunnable clears exitPending after 2000 ms, so only a second press within
			// two seconds exits.
			exitHandler.postDelayed(exitResetRunnable, 2000L);
		}
	}

	/** The near-by-me button of the subjects near by screen leads back to the location screen. */
	public final void onNearByMeButtonClick()
	{
		subjectNearByFlag = false;
		showLocationScreen();
	}

	public final RelativeLayout getLoadingContainer()
	{
		// Gives other screens the loading overlay so they can show or hide it themselves.
		return loadingContainer;
	}

	public final void showLocationScreen()
	{

		// Sets autoCheckInFlag so the coming location answer carries "autoCheckIn". The question
		// dialog does not block: the location screen replaces the container and updates start
		// right away.
		autoCheckInFlag = true;

		AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
		builder1.setMessage(context.getString(R.string.tablet_auto_checking_message_text));
		builder1.setPositiveButton(context.getResources().getString(R.string.yes_button), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// Turning Auto Checkin on
				AppSettings.setAllowedGeoLocation(true);
				// Yes stores the choice and also starts the auto check-in action on the helper.
				startAutoCheckIn();
			}
		});

		builder1.setNegativeButton(context.getResources().getString(R.string.no_text_button), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// Turning Auto Checkin off
				AppSettings.setAllowedGeoLocation(false);
			}
		});

		// Only asked while auto check-in is off
		if (!AppSettings.isAllowedGeoLocation())
			builder1.show();

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		locationScreen = new UILocationScreen();

		int MenuId = R.id.tabletFragmentContainer;
		ft.replace(MenuId, locationScreen, "UILOCATION");
		ft.commit();

		// Both flags route the next back press through the location handling in onBackPressed.
		locationActive = true;

		menuOpenFlag = true;

		startLocationUpdates();
	}

	public final void showChatRoster()
	{
		// The roster is opened from the menu, so both flags make back return to the menu.
		rosterActive = true;

		menuOpenFlag = true;
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		chatRosterScreen = new UIChatRosterScreen();

		int MenuId = R.id.tabletFragmentContainer;
		ft.replace(MenuId, chatRosterScreen, "UICHAT");
		ft.commit();

	}

	// For initiating arc Menu

	private void setupArcMenu()
	{
		// Builds four arc items, plus a fifth when androidVersion is at least 6.0. For example,
		// "7.1" gives 5 items and "5.1" gives 4. The 200dp button and a new SpecialMenu go into
		// the container, with this activity as the menu callback.
		ArrayList<ListItem> tabletViewList = new ArrayList<ListItem>();
		ListItem listItem2;

		listItem2 = new ListItem();
		listItem2.label = "a";
		listItem2.value = R.drawable.ic_tablet_arc_camera;
		tabletViewList.add(listItem2);

		listItem2 = new ListItem();
		listItem2.label = "a";
		listItem2.value = R.drawable.ic_tablet_arc_camera;
		tabletViewList.add(listItem2);

		listItem2 = new ListItem();
		listItem2.label = "a";
		listItem2.value = R.drawable.ic_tablet_arc_camera;
		tabletViewList.add(listItem2);

		listItem2 = new ListItem();
		listItem2.label = "a";
		listItem2.value = R.drawable.ic_tablet_arc_camera;
		tabletViewList.add(listItem2);

		listItem2 = new ListItem();

		if (androidVersion >= 6.0F)
		{

			listItem2.label = "a";
			listItem2.value = R.drawable.ic_tablet_arc_camera;
			tabletViewList.add(listItem2);

		}

		arcMenuButton = (Button) findViewById(R.id.buttonConsumeClickForArcMenu);
		// The button is kept hidden but is added again as the first child with fixed 200×200 dp
		// parameters.
		arcMenuButton.setVisibility(View.GONE);

		FrameLayout.LayoutParams arcMenuparams = new FrameLayout.LayoutParams(displayHelper.dpToPx(200), displayHelper.dpToPx(200));

		SpecialMenu specialMenuView = new SpecialMenu(this, tabletViewList);
		specialMenuView.setspecialmenuCallBack(this);

		arcMenuContainer.setVisibility(View.VISIBLE);
		arcMenuContainer.bringToFront();

		FrameLayout.LayoutParams list = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, displayHelper.dpToPx(210));
		list.setMargins(0, displayHelper.dpToPx(5), 0, 0);

		// From the second build on, arcMenuButton is itself a child of this container, and addView
		// rejects a view that still has a parent. Removing all children first is therefore
		// required, and it also leaves only one SpecialMenu.
		if (arcMenuContainer.getChildCount() > 0)
		{
			arcMenuContainer.removeAllViews();
		}

		arcMenuContainer.addView(arcMenuButton, arcMenuparams);
		arcMenuContainer.addView(specialMenuView, list);
	}

	// Puts all widgets into the logged out state
	private void updateWidgets()
	{
		try
		{
			// STOP_BADGE_COUNT_REQUEST is broadcast first, then every widget is switched to the
			// "please login" state with refresh and login click targets.
			Intent intent = new Intent();
			intent.setAction("STOP_BADGE_COUNT_REQUEST");
			sendBroadcast(intent);

			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

			RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.widget_layout);

			ComponentName thisWidget = new ComponentName(this, WidgetProvider.class);

			appWidgetManager.updateAppWidget(thisWidget, null);

			int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
			for (int widgetId : allWidgetIds)
			{
				if (UpdateWidgetService.notifications != null && UpdateWidgetService.notifications.size() > 0)
				{
					UpdateWidgetService.notifications.clear();
				}

				remoteViews.setViewVisibility(R.id.widgetListView, View.GONE);
				remoteViews.setViewVisibility(R.id.widgetSeeMore, View.GONE);
				remoteViews.setViewVisibility(R.id.widgetPleaseLogin, View.VISIBLE);

				// refresh button
				Intent intentRefresh = new Intent(getApplicationContext(), WidgetProvider.class);
				intentRefresh.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
				intentRefresh.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
				// All widgets share request code 0 with FLAG_UPDATE_CURRENT, so one refresh
				// PendingIntent carries the full id list. For example, widgets 4 and 9 both
				// trigger an update for [4, 9].
				PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intentRefresh, PendingIntent.FLAG_UPDATE_CURRENT);
				remoteViews.setOnClickPendingIntent(R.id.widgetRefreshButton, pendingIntent);
				remoteViews.setViewVisibility(R.id.widgetNotificationNumber, View.INVISIBLE);

				// login on click
				Intent clickIntent = new Intent(getApplicationContext(), UILoginScreen.class);
				clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
				clickIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, clickIntent, 0);
				remoteViews.setOnClickPendingIntent(R.id.widgetPleaseLogin, pi);

				// Each widget id receives the same RemoteViews, now carrying its login click
				// target.
				appWidgetManager.updateAppWidget(widgetId, remoteViews);
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// The side menu container is 455dp wide in landscape and 362dp otherwise, and the arc menu
		// is only recomputed while it is showing.
		super.onConfigurationChanged(newConfig);

		int orientation = newConfig.orientation;

		RelativeLayout uiMenuContainer = (RelativeLayout) findViewById(R.id.relativeUIMenu);

		if (orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			uiMenuContainer.getLayoutParams().width = displayHelper.dpToPx(455);
		}
		else
		{
			uiMenuContainer.getLayoutParams().width = displayHelper.dpToPx(362);
		}

		if (arcMenuContainer.getVisibility() == View.VISIBLE)
		{
			adjustLayoutForOrientation();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The window background is removed because the inflated layout covers the whole window.
		getWindow().setBackgroundDrawable(null);

		LayoutInflater tempInflater = getLayoutInflater();

		setContentView(tempInflater.inflate(R.layout.tablet_main_above, null));

		// To check for the android version

		String version = AppSettings.getOsVersion();

		// Only the first three characters are parsed. For example, "4.4.2" gives 4.4 and "10"
		// gives 10.0. A version of three characters or fewer is used whole.
		androidVersion = Float.valueOf(version.length() > 3 ? version.substring(0, 3) : version);

		if (AppSettings.getUrlScheme().equalsIgnoreCase("https://"))
		{
			// With an https scheme, AQuery's AjaxCallback uses the app's SslSocketFactory for its
			// connections.
			AjaxCallback.setSSF(SslSocketFactory.getInstance());
		}

		AQUtility.setDebug(false);

		AjaxCallback.setAgent(AppSettings.getUserAgent());

		menuBarContainer = (RelativeLayout) findViewById(R.id.menuBarContainer);
		menuIndicator = (ImageView) findViewById(R.id.menuIndicator);
		searchImage = (ImageView) findViewById(R.id.searchImageView);
		menuBackIcon = (ImageView) findViewById(R.id.menuBackActionBar);
		loadingContainer = (RelativeLayout) findViewById(R.id.loadingContainer);
		loadingText = (TextView) findViewById(R.id.loadingText);
		notificationIcon = (ImageView) findViewById(R.id.notificationIcon);
		notificationCountButton = (Button) findViewById(R.id.notificationCountButton);
		newMessageButton = (Button) findViewById(R.id.newMessagePostButton);
		screenTitleText = (TextView) findViewById(R.id.screen_title_textView);
		screenTitleText.setVisibility(View.GONE);
		arcMenuContainer = (FrameLayout) findViewById(R.id.arcMenu);
		titleBarLayout = (RelativeLayout) findViewById(R.id.tabletScreenTitle);
		inviteMembersButton = (Button) findViewById(R.id.inviteMembersToCommunity);
		inviteMembersButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(context, InvitePeopleInUserCommunityActivity.class));
			}
		});
		menuButton = (ImageView) findViewById(R.id.menu);
		actionButton = (Button) findViewById(R.id.actionButton);
		subjectListButton = (Button) findViewById(R.id.subjectListButton);
		secondaryButton = (Button) findViewById(R.id.secondaryButton);
		nearByMeButton = (Button) findViewById(R.id.nearByMeButton);
		optionsButton = (Button) findViewById(R.id.optionsButton);
		extraButton = (Button) findViewById(R.id.subjectMenuButton);

		// Canceling Notification
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Any status bar notification from this app is cleared when the main screen opens.
		nm.cancelAll();

		AppSettings.setSelectedScreenName("");

		// Must exist before the first onActivityResult, which increments it.
		requestCounter = new AtomicInteger();

		// With the permission, location updates and the 45-second timeout start right away.
		// Otherwise request 120 is raised, and onRequestPermissionsResult starts them once
		// granted.
		if (PermissionHelper.isGranted(this, Manifest.permission.ACCESS_FINE_LOCATION))
		{
			locationHelper = LocationHelper.getInstance(this);
			startLocationUpdates();
		}
		else
		{
			PermissionHelper.requestPermission(this, Manifest.permission.ACCESS_FINE_LOCATION, 120,
					R.string.activity_main_rational_location_permission);
		}

		connectionServiceIntent = new Intent(context, ConnectionService.class);

		if (AppSettings.isChatFeature() || AppSettings.isAllowedGeoLocation())
		{
			// The connection service runs only when chat or auto check-in is enabled.
			startService(connectionServiceIntent);

		}

		RelativeLayout findViewById = (RelativeLayout) findViewById(R.id.tabletScreenTitle);
		findViewById.bringToFront();

		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);

		// The raw pixel width is stored before adjustLayoutForOrientation replaces it with the
		// scaled value and builds the arc menu.
		screenWidth = dm.widthPixels;
		adjustLayoutForOrientation();

		menuBarContainer.setVisibility(View.VISIBLE);
		menuIndicator.setVisibility(View.GONE);

		menuBarContainer.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{

				showMenu();

			}
		});

		searchImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startActivity(new Intent(context, UIGlobalSearchtablet.class));
			}
		});

		// The wall is recorded as the selected screen, matching the wall fragment added below.
		AppSettings.setSelectedScreenName(context.getResources().getString(R.string.filter_my_wall_menu_title));

		menuBackIcon.setVisibility(View.GONE);

		if (AppSettings.isNotificationActiveInactive())
		{
			notificationIcon.setVisibility(View.VISIBLE);
		}
		else
		{
			notificationIcon.setVisibility(View.GONE);
		}

		// The bell and the count button share a listener that closes the menu and opens the
		// notifications.
		notificationIcon.setOnClickListener(navClickListener);
		notificationCountButton.setOnClickListener(navClickListener);

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.tibco.tibbr.android.chatFeatureEnabled");
		// These receivers are registered with the app's broadcast permission, so only senders
		// holding it can deliver. All of them stay registered until onDestroy.
		registerReceiver(chatFeatureReceiver, filter, AppConstants.APP_BROADCAST_PERMISSION, null);

		IntentFilter subID = new IntentFilter();
		subID.addAction("com.tibco.tibbr.android.controllers.SubID.Broadcast");
		registerReceiver(subjectIdReceiver, subID, AppConstants.APP_BROADCAST_PERMISSION, null);

		IntentFilter currentLocationFilter = new IntentFilter();
		currentLocationFilter.addAction("com.tibco.tibbr.android.controllers.NearYouScreen.GETCURRENTLOCATION");
		registerReceiver(currentLocationReceiver, currentLocationFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

		IntentFilter autoCheckInLocationFilter = new IntentFilter();
		autoCheckInLocationFilter.addAction("com.tibco.tibbr.android.controllers.AUTOCHECKINGLOCATIONUPDATES");
		registerReceiver(autoCheckInReceiver, autoCheckInLocationFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

		IntentFilter subLocation = new IntentFilter();
		subLocation.addAction("com.tibco.tibbr.android.controllers.SubjectNearYouScreen.GETSUBJECTLOCATION");
		registerReceiver(subjectLocationReceiver, subLocation, AppConstants.APP_BROADCAST_PERMISSION, null);

		// Chat Receiver

		IntentFilter presenceFilter = new IntentFilter();
		presenceFilter.addAction("com.raweng.chat.ROSTERS_ITEM_PRESENCE_ADDED");
		registerReceiver(rosterPresenceReceiver, presenceFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

		IntentFilter logoutFilter = new IntentFilter();
		logoutFilter.addAction("com.tibco.tibbr.android.LOGOUTACTION");
		registerReceiver(logoutReceiver, logoutFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

		IntentFilter closeMain = new IntentFilter();
		closeMain.addAction("com.tibco.tibbr.android.CLOSEMAIN");
		registerReceiver(closeMainReceiver, closeMain, AppConstants.APP_BROADCAST_PERMISSION, null);

		IntentFilter notificationUpdate = new IntentFilter();
		notificationUpdate.addAction("com.tibco.tibbr.android.UPDATENOTIFICATIONCOUNT");
		registerReceiver(notificationCountReceiver, notificationUpdate, AppConstants.APP_BROADCAST_PERMISSION, null);

		FragmentManager fManager = getSupportFragmentManager();
		FragmentTransaction ft = fManager.beginTransaction();

		int MenuId = R.id.tabletFragmentContainer;
		myWallScreen = new UIMyWallTabletScreen();
		// The wall is added, not replaced, because the container starts empty.
		ft.add(MenuId, myWallScreen, "UIMYWALLMESSAGES");
		ft.commit();

		// The side menu is added 200 ms later by MenuSetupTimer, after the wall transaction has
		// been committed.
		new MenuSetupTimer(fManager).start();

		fetchMobileApps(false);

		if (getIntent().getBooleanExtra("showNotification", false))
		{
			new NotificationDelayTimer().start();

			// Removing the extra means that a later read of this intent does not open the
			// notifications again.
			getIntent().removeExtra("showNotification");
		}

		// for handling external call for subject,message,contact
		Bundle bundle = getIntent().getExtras();
		// A launch can open a post, a subject wall or a contact wall on top of this screen. The
		// first flag found in the order shown wins, and all extras are passed along.
		if (bundle != null)
		{
			boolean isOpenLink = bundle.getBoolean("isOpenLink", false);
			boolean isOpenSubject = bundle.getBoolean("isOpenSubjectLink", false);
			boolean isOpenContact = bundle.getBoolean("isOpenContactLink", false);

			if (isOpenLink)
			{
				Intent intent = new Intent(this, TabletUINotificationPostLoadingScreen.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			else if (isOpenSubject)
			{
				Intent intent = new Intent(this, SubjectWallActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			else if (isOpenContact)
			{
				Intent intent = new Intent(this, UIPeopleWallScreen.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		// Removes the tibbrTemp folder, lets AQuery clean its cache when this is the task root,
		// unregisters the receivers registered in onCreate and clears the static filter and
		// community maps before the normal destroy.
		try
		{
			// For deleting temp files
			File searchFile = new File(Environment.getExternalStorageDirectory().getPath(), "tibbrTemp");
			if (searchFile.exists())
			{
				deleteRecursive(searchFile);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		System.runFinalization();
		System.gc();

		if (isTaskRoot())
		{
			AQUtility.cleanCacheAsync(this);
		}

		AppSettings.setMainScreenActive(false);

		unregisterReceiver(chatFeatureReceiver);
		unregisterReceiver(currentLocationReceiver);
		unregisterReceiver(autoCheckInReceiver);
		unregisterReceiver(subjectIdReceiver);
		unregisterReceiver(subjectLocationReceiver);
		unregisterReceiver(rosterPresenceReceiver);
		unregisterReceiver(notificationCountReceiver);

		// The version receiver is registered in onResume only when isMentions is false, so it is
		// only unregistered under the same condition, and failures are ignored.
		if (!AppSettings.isMentions())
		{
			try
			{
				unregisterReceiver(versionChangeReceiver);

			}
			catch (Exception e)
			{

			}
		}

		// Clearing Static Map
		if (FilterLoader.sharedFilters != null)
		{
			FilterLoader.sharedFilters.clear();
		}

		if (CommunitiesRequestTask.cachedCommunities != null)
		{
			CommunitiesRequestTask.cachedCommunities.clear();
		}

		// unregistering Receivers

		try
		{
			// These two are unregistered inside a try, so a failure here does not stop
			// super.onDestroy.
			unregisterReceiver(logoutReceiver);
			unregisterReceiver(closeMainReceiver);

		}
		catch (Exception e)
		{
		}

		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		// With notifications on, leaving the screen schedules a repeating TabletAlarmReceiver
		// broadcast carrying the badge URL and credentials. Otherwise that alarm is cancelled.
		// onResume cancels it again when the screen returns.
		super.onPause();
		if (AppSettings.isNotificationActiveInactive())
		{
			// Schedules the background sync

			String allMessagesSyncURL = TibbrUtils.buildFullUrl(ApiUrls.buildBadgesUrl(AppSettings.getLoggedInUserId()));

			Intent intent = new Intent(context, TabletAlarmReceiver.class);

			Bundle params = new Bundle();

			params.putString("url", allMessagesSyncURL);
			params.putString("clientKey", AppSettings.getClientKey());
			params.putString("authToken", AppSettings.getAuthToken());

			intent.putExtras(params);

			// Request code 192837 must match cancelTabletAlarm. FLAG_UPDATE_CURRENT puts the
			// current URL, key and token into an already scheduled intent.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 192837, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			long repeat = AppSettings.getNotificationInterval();

			// The first alarm fires one interval after now. For example, an interval of 60000 ms
			// gives a first run about 60 seconds after pausing, and inexact repeating lets the
			// system batch later runs.
			long firstdelay = SystemClock.elapsedRealtime() + repeat;

			((AlarmManager) getSystemService(Context.ALARM_SERVICE)).setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstdelay,
					repeat, pendingIntent);
		}
		else
		{
			cancelTabletAlarm();
		}

			try
			{
				// These receivers are only registered in onResume while notifications are on, so
				// unregistering them can throw. The catch keeps onPause going.
				unregisterReceiver(inAppNotificationReceiver);
				unregisterReceiver(communityNotificationReceiver);
				cancelNotificationPolling();
			}
			catch (Exception e)
			{
			}

		// Always registered in onResume, so it is always unregistered here.
		unregisterReceiver(sslAlertReceiver);
	}

	@Override
	protected void onPostResume()
	{
		// Completes a location permission grant that was deferred on API 23. The flag is cleared
		// whether or not it was set.
		super.onPostResume();
		if (resumeLocationFlag)
		{
			showLocationScreen();
		}
		resumeLocationFlag = false;
	}

	@Override
	public void onRequestFailed(Object exception, IURLRequest request)
	{
		// Only failures whose message contains "No peer certificate" are handled. The request tag
		// chooses which retry dialog code (101 to 104) is posted, and other failures are ignored.
		if (exception != null && request != null && request.getRequestTag() != null)
		{
			Exception errorException = (Exception) exception;

			if (errorException != null && errorException.getMessage() != null && errorException.getMessage().contains("No peer certificate")
					&& request.getRequestTag().equals("MOBILEAPPSREQUEST"))
			{

				messageHandler.sendEmptyMessage(certErrorCodeApps);

			}

			else if (errorException != null && errorException.getMessage() != null && errorException.getMessage().contains("No peer certificate")
					&& request.getRequestTag().equals("com.tibco.tibbr.android.featuresRequest"))
			{

				messageHandler.sendEmptyMessage(certErrorCodeFeatures);

			}
			else if (errorException != null && errorException.getMessage() != null && errorException.getMessage().contains("No peer certificate")
					&& request.getRequestTag().equals("TABLETPROFILEPIC"))
			{

				messageHandler.sendEmptyMessage(certErrorCodePic);

			}

			else if (errorException != null && errorException.getMessage() != null && errorException.getMessage().contains("No peer certificate")
					&& request.getRequestTag().equals("SUBJECTNEARBYREQUEST"))
			{

				messageHandler.sendEmptyMessage(certErrorCodeNearby);

			}

		}
	}

	@Override
	public void onRequestFinished(IURLRequest request)
	{
		// Only the near-by search and the profile upload are handled. Their results go to the
		// handler as messages 24 and 11, so views are updated on the main thread.
		Message msgObj = new Message();

		if (request.getRequestTag().equalsIgnoreCase("SUBJECTNEARBYREQUEST"))
		{
			JSONObject response = (JSONObject) request.getResponse().getBody();
			msgObj.what = 24;

			msgObj.obj = response;

			messageHandler.sendMessage(msgObj);

		}
		else if (request.getRequestTag().equalsIgnoreCase("TABLETPROFILEPIC"))
		{
			AppSettings.getInstance();
			Integer.valueOf(AppSettings.getLoggedInUserId()).intValue();

			new HashMap<String, String>();
			IResponse requestorResponse = request.getResponse();

			// Upload Finished

			Message msgObjt = new Message();
			msgObjt.what = 11;
			// The response body goes to handler branch 11, which expects a JSONObject with
			// "profile_image_url".
			msgObjt.obj = requestorResponse.getBody();
			messageHandler.sendMessage(msgObjt);

		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// 120 comes from onCreate, 123 from the location menu entry and 128 from the media picker.
		// Any other code goes to the superclass.
		switch (requestCode)
		{
		case 120:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				locationHelper = LocationHelper.getInstance(this);
				startLocationUpdates();
				break;
			}
			// A denial shows the denied-permission message for the first requested permission.
			if (permissions.length > 0)
				PermissionHelper.showDeniedIfNotGranted(this, permissions[0], R.string.activity_tab_main_location_permission_denied, 0);
			break;
		case 123:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// The location screen is opened in onPostResume
				if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M)
				{
					resumeLocationFlag = true;
					break;
				}
				showLocationScreen();
				break;
			}
			if (permissions.length > 0)
				PermissionHelper.showDeniedIfNotGranted(this, permissions[0], R.string.activity_tab_main_location_permission_denied, 0);
			break;
		case 128:
			if (PermissionHelper.allGranted(grantResults))
			{
				// The media picker's options are shown only when every requested permission is
				// granted. Otherwise the denied permissions are listed.
				permissionHelper.showOptions();
				break;
			}
			PermissionHelper.showDeniedPermissions(this, permissions);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
	}

	@Override
	protected void onResume()
	{
		// Fetches the server features and watches for version changes unless isMentions is set.
		// The background alarm is then replaced by in-app polling, the SSL receiver is registered,
		// the certificate dialog is shown, and sync starts on version 7.0 or later.
		super.onResume();
		if (!AppSettings.isMentions())
		{
			fetchFeatures(false);

			IntentFilter versionChangeFilter = new IntentFilter();
			versionChangeFilter.addAction("com.tibco.tibbr.android.VERSIONCHANGETOGREATER");
			registerReceiver(versionChangeReceiver, versionChangeFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

		}

		// The background alarm from onPause is cancelled, and in-app polling takes over while the
		// screen is in front.
		cancelTabletAlarm();

		if (AppSettings.isNotificationActiveInactive())
		{
			try
			{
				// Polling of the notification count
				Intent i = new Intent(context, NotificationCountPolling.class);

				Bundle params = new Bundle();
				params.putString("clientKey", AppSettings.getClientKey());
				params.putString("authToken", AppSettings.getAuthToken());

				i.putExtras(params);

				PendingIntent pi = PendingIntent.getBroadcast(this, 1928970, i, PendingIntent.FLAG_UPDATE_CURRENT);
				long milliseconds = AppSettings.getNotificationInterval();
				// The first poll comes 5000 ms after now, and later polls come every notification
				// interval, as exact repeating alarms.
				long firstpushalarm = 5000L + SystemClock.elapsedRealtime();

				((AlarmManager) getSystemService(Context.ALARM_SERVICE)).setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstpushalarm,
						milliseconds, pi);

				IntentFilter inAppNotificationFilter = new IntentFilter();
				inAppNotificationFilter.addAction("com.tibco.tibbr.inAppNotification");
				// Registered only while notifications are on, which is why onPause unregisters it
				// inside a try.
				registerReceiver(inAppNotificationReceiver, inAppNotificationFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

				IntentFilter inCommunityNotificationFilter = new IntentFilter();
				inCommunityNotificationFilter.addAction("com.tibco.tibbr.CommunityNotification");
				registerReceiver(communityNotificationReceiver, inCommunityNotificationFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		IntentFilter sslAlertFilter = new IntentFilter();
		sslAlertFilter.addAction("com.tibco.tibbr.android.SSLALERT");
		registerReceiver(sslAlertReceiver, sslAlertFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

		new CertificateErrorDialog(context).show();

		if (androidVersion >= 7.0F)
		{
			SyncLauncher.startSync(context);
		}

	}

	public final void refreshLayout()
	{
		// Posts message 111, so adjustLayoutForOrientation runs on a later turn of the main thread
		// instead of inside the current call.
		messageHandler.sendEmptyMessage(111);
	}

	// Closes the arc menu when the screen below it scrolls or a drawer opens or closes
	public final void toggleArcMenu()
	{
		// Every SpecialMenu child of the arc container is collapsed. The hidden arc button is
		// skipped.
		for (int i = 0; i < arcMenuContainer.getChildCount(); i++)
		{
			if (arcMenuContainer.getChildAt(i) instanceof SpecialMenu)
			{
				((SpecialMenu) arcMenuContainer.getChildAt(i)).collapse();
			}
		}
	}

	public final void toggleMenu()
	{
		try
		{
			// If no "UI_MENU" fragment exists, the lookup gives null, isVisible throws, and the
			// catch opens the menu instead.
			menuScreen = (UIMenuTablet) getSupportFragmentManager().findFragmentByTag("UI_MENU");

			if (menuScreen.isVisible())
			{
				showMainScreen();
			}
			else
			{
				showMenu();
			}

		}
		catch (Exception e)
		{
			showMenu();
		}

	}

	public final void showMyProfile()
	{
		// The side menu is hidden and the arc menu shown, and then a new profile screen tagged
		// "UIMYPROFILESCREEN" replaces the container. Handler branch 11 and MenuRefreshTimer find
		// it by that tag.
		showMainScreen();
		arcMenuContainer.setVisibility(View.VISIBLE);
		newMessageButton.setVisibility(View.GONE);
		screenTitleText.setText("");

		showNotificationBadge();

		menuBackIcon.setVisibility(View.GONE);

		menuBarContainer.setVisibility(View.VISIBLE);

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		int MenuId = R.id.tabletFragmentContainer;

		myProfileScreen = new UIMyProfileTabletScreen();

		ft.replace(MenuId, myProfileScreen, "UIMYPROFILESCREEN");

		ft.commit();
	}

	public final void showMainScreen()
	{
		// Recomputes the arc menu if it is showing, resets the title bar, hides the arc menu (and
		// for app screens the title bar) when a screen that has no posting is visible, and finally
		// hides the side menu. menuScreen must already be set by MenuSetupTimer.
		if (arcMenuContainer.getVisibility() == View.VISIBLE)
		{
			adjustLayoutForOrientation();
		}
		inviteMembersButton.setVisibility(View.GONE);
		searchImage.setVisibility(View.GONE);
		menuBarContainer.setVisibility(View.VISIBLE);

		FragmentManager fManager = getSupportFragmentManager();

		try
		{

			mobileAppScreen = (UIMobileAppScreen) fManager.findFragmentByTag("UIMOBILEAPPSCREEN");
			eventAppScreen = (UIEventApp) fManager.findFragmentByTag("APPS");

			if (eventAppScreen != null && eventAppScreen.isVisible())
			{
				arcMenuContainer.setVisibility(View.GONE);
				titleBarLayout.setVisibility(View.GONE);
			}

			if (mobileAppScreen != null && mobileAppScreen.isVisible())
			{
				arcMenuContainer.setVisibility(View.GONE);
				titleBarLayout.setVisibility(View.GONE);
			}

			mobileAppScreen = (UIMobileAppScreen) fManager.findFragmentByTag("UIMOBILEAPPSCREEN");
			eventAppScreen = (UIEventApp) fManager.findFragmentByTag("APPS");
			settingsScreen = (UISettingsScreen) fManager.findFragmentByTag("UISETTINGS");
			announcementScreen = (UIAnnouncementMessagesTabletScreen) fManager.findFragmentByTag("UIANNOUNCEMENTMESSAGESSCREEN");
			chatRosterScreen = (UIChatRosterScreen) fManager.findFragmentByTag("UICHAT");
			locationScreen = (UILocationScreen) fManager.findFragmentByTag("UILOCATION");
			peopleTab = (UIPeopleTab) fManager.findFragmentByTag("UIPEOPLE");
			subjectTab = (UISubjectTab) fManager.findFragmentByTag("UISUBJECT");
			groupTab = (UIGroupTab) fManager.findFragmentByTag("UIGROUP");

			if (eventAppScreen != null && eventAppScreen.isVisible())
			{
				arcMenuContainer.setVisibility(View.GONE);
				titleBarLayout.setVisibility(View.GONE);

			}
			else if (mobileAppScreen != null && mobileAppScreen.isVisible())
			{
				arcMenuContainer.setVisibility(View.GONE);
				titleBarLayout.setVisibility(View.GONE);

			}
			else if (settingsScreen != null && settingsScreen.isVisible())
			{
				arcMenuContainer.setVisibility(View.GONE);
			}
			else if (announcementScreen != null && announcementScreen.isVisible())
			{
				arcMenuContainer.setVisibility(View.GONE);
			}
			else if (chatRosterScreen != null && chatRosterScreen.isVisible())
			{
				// The chat roster's status button is made visible when the roster is in front.
				chatRosterScreen.statusButton.setVisibility(View.VISIBLE);
				arcMenuContainer.setVisibility(View.GONE);
			}
			else if (locationScreen != null && locationScreen.isVisible())
			{
				arcMenuContainer.setVisibility(View.GONE);
			}

			else if (peopleTab != null && peopleTab.isVisible())
			{
				arcMenuContainer.setVisibility(View.GONE);
			}

			else if (subjectTab != null && subjectTab.isVisible())
			{
				arcMenuContainer.setVisibility(View.GONE);
			}
			else if (groupTab != null && groupTab.isVisible())
			{
				arcMenuContainer.setVisibility(View.GONE);
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		FragmentTransaction ft = fManager.beginTransaction();

		// Hiding the menu is not added to the back stack, so back does not reopen it.
		ft.disallowAddToBackStack();

		ft.hide(menuScreen);

		ft.commit();
	}

	private View.OnClickListener navClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{

			// The menu is hidden first so that the notification view opens over the main screen.
			showMainScreen();

			showNotifications();
		}
	};
	/**
	 * Event app fragment tagged "APPS", set by showEventApp and looked up again in showMainScreen.
	 */
	private UIEventApp eventAppScreen;
	/**
	 * True while the file or event app is open. onBackPressed uses it to step the WebView back
	 * before returning to the menu.
	 */
	private boolean fileActive;
	/**
	 * Set while the subjects near-by screen is open, so a back press returns to a fresh location
	 * screen.
	 */
	private boolean subjectNearByFlag;

}
