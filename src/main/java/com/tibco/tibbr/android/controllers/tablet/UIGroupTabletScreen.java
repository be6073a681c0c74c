/*
 * Shows one group's message wall on a tablet. onCreate finds a subject id and group name from a
 * deep-link URI or from intent extras, builds the layout inside a gesture overlay, starts a
 * group-details load through GroupInfoTabletHelper and registers broadcast receivers. The post,
 * share, delete, wall-refresh and SSL receivers do not change views themselves: they send Message
 * codes to uiHandler, which updates the MessageListAdapter or shows a dialog on the UI thread. The
 * grid's scroll listener pages in more messages at the bottom and closes the drawer and any open
 * row detail. onResume sets displayHelper before setupColumnWidth, which builds the arc menu with
 * it; onPause and onDestroy unregister what onResume and onCreate registered.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters2.MessageListAdapter;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.Subject;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.contracts.ItemClickHandler;
import com.tibco.tibbr.android.contracts.LayoutHolder;
import com.tibco.tibbr.android.contracts.TextCallback;
import com.tibco.tibbr.android.controllers.helpers.tablet.CustomViewFlipper;
import com.tibco.tibbr.android.controllers.helpers.tablet.GroupInfoTabletHelper;
import com.tibco.tibbr.android.controllers.helpers.tablet.ListItem;
import com.tibco.tibbr.android.controllers.helpers.tablet.SpecialMenu;
import com.tibco.tibbr.android.controllers.helpers.tablet.ViewBinder;
import com.tibco.tibbr.android.request2.MessagePostRequest;
import com.tibco.tibbr.android.ui.AdjustableViews;
import com.tibco.tibbr.android.ui.CertificateErrorDialog;
import com.tibco.tibbr.android.ui.StaggeredGridView;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.NetworkState;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import com.tibco.tibbr.android.utilities.AppConstants;

public class UIGroupTabletScreen
  extends FragmentActivity
  implements GestureOverlayView.OnGesturePerformedListener, ViewBinder, ItemClickHandler, LayoutHolder {
  /**
   * Returned by isEmpty(); this class only ever sets it to false, once before each page load in
   * onScroll.
   */
  boolean loadingMore;
  /**
   * Mirrors the last setBusy argument; while true, onScroll starts no further page load, so
   * reaching the bottom again does not stack requests.
   */
  boolean seeMoreInProgress;
  /**
   * -1 means unresolved. Set from the deep-link id segment or the "subjectId" extra, then passed
   * to the helper and the adapter.
   */
  private int subjectId = -1;
  /**
   * Set only from the "groupId" extra, so it stays -1 when the screen opens from a URI.
   */
  private int groupId = -1;
  /**
   * Created only when one of the ids is known. Name and title copy groupName at that moment, which
   * is still null on the extras path.
   */
  private Subject groupInfo;
  private StaggeredGridView gridView;
  /** No pull-to-refresh on this screen: stays null, and the row holders check for that. */
  public android.support.v4.widget.SwipeRefreshLayout refreshLayout;
  private MessageListAdapter adapter;
  private RelativeLayout wallLoadingOverlay;
  public GestureOverlayView gestureOverlay;
  private GestureLibrary gestureLibrary;
  public String groupName;
  public boolean publicGroup;
  public FrameLayout arcMenu;
  /**
   * Pixel width computed by setupColumnWidth on every resume and on each scheduleRefresh.
   */
  private int columnWidth;
  public Button arcMenuButton;
  public String screenKey;
  private SpecialMenu specialMenu;
  private TibbrUtils displayHelper;
  private CustomViewFlipper detailFlipper;
  private CustomViewFlipper contentFlipper;
  private LinearLayout internalContainer;
  private SlidingDrawer groupDrawer;
  private RelativeLayout seeMoreLayout;
  private TextView backText;
  private GroupInfoTabletHelper groupController;
  private Message2 selectedMessage;
  /**
   * Static so another screen can read it. It holds at most the last opened message, keyed by its
   * id, because openMessageDetail clears it before each put.
   */
  public static HashMap selectedMessages = new HashMap();
  private RelativeLayout wallLoadingView;
  private RelativeLayout loadingContainer;
  public TextView loadingText;
  private ImageView notificationIcon;
  private Button notificationCountButton;
  private int notificationCount = 0;
  /**
   * Handler code for an inserted new post. It must differ from shareWhat (2) and from the literal
   * codes 34, 35, 40 and 111 that uiHandler also tests.
   */
  private int postMessageWhat = 4;
  /**
   * True while no row shows its action flipper. onItemAction sets it false and onDismiss sets it
   * back to true.
   */
  private boolean detailClosed = true;
  private View detailView;
  public String groupNameCopy;
  private final int refreshWhat = 111;
  
  /**
   * Removes any dialog already shown under the same tag, so only one notification dialog exists.
   * Opening it clears the unread badge and resets the count to 0.
   */
  private View.OnClickListener notificationClickListener = new View.OnClickListener() {
    public final void onClick(View v) {
      FragmentTransaction localFragmentTransaction = getSupportFragmentManager().beginTransaction();
      Fragment localPrev = getSupportFragmentManager().findFragmentByTag("notificationdialog");
      if (localPrev != null) {
        localFragmentTransaction.remove(localPrev);
      }
      localFragmentTransaction.addToBackStack(null);

      TabletUINotificationScreen localNewFragment = new TabletUINotificationScreen();
      localNewFragment.show(localFragmentTransaction, "notificationdialog");
      
      notificationCountButton.setVisibility(View.GONE);
      notificationCount = 0;
    }
  };
  
  private IntentFilter groupInfoFilter;
  
  /**
   * Fires when group info arrives. If the broadcast has no extras, the group is treated as
   * missing: a toast is shown and the screen closes. Otherwise the grid gets a new, empty adapter
   * bound to the "id" extra and loads its first page. While offline the broadcast is ignored.
   */
  BroadcastReceiver groupInfoReceiver = new BroadcastReceiver()
  {
    public final void onReceive(Context paramContext, Intent paramIntent) {
      if (NetworkState.isConnected) {
        if (paramIntent.getExtras() == null) {
          Toast.makeText(paramContext, paramContext.getResources().getString(R.string.group_does_not_exists_error_summary), Toast.LENGTH_SHORT).show();
          finish();
        }
        else {
          ArrayList messages = new ArrayList();
          // A missing "id" extra gives 0 through getInt's default.
          adapter = new MessageListAdapter(paramContext, messages, Integer.valueOf(paramIntent.getExtras().getInt("id")).intValue(), -1, UIGroupTabletScreen.this, UIGroupTabletScreen.this);
          adapter.listType = "TIBBR_GROUPS";
          gridView.setAdapter(adapter);
          // false asks for the first page; onScroll passes true when it pages further.
          adapter.loadMessages(false);
          adapter.setNotifyOnChange(true);
        }
      }
    }
  };
  
  /**
   * Forwards the posted message model to uiHandler, which hands it to adapter.setAt at position 0
   * on the UI thread.
   */
  private BroadcastReceiver addPostReceiver = new BroadcastReceiver() {
    public final void onReceive(Context paramContext, Intent paramIntent) {
      Message localMessage = new Message();
      localMessage.what = postMessageWhat;
      localMessage.obj = ((Message2)paramIntent.getExtras().get("messageModel"));
      uiHandler.sendMessage(localMessage);
    }
    
  };
  protected int shareWhat = 2;
  public final int notificationWhat = 35;
  /**
   * Receivers are registered and unregistered through this reference, which is the activity
   * itself.
   */
  private Context context = this;
  
  /**
   * Reads the shared message from MessagePostRequest.sharedData using the "messageId" extra (0
   * when absent). uiHandler places it at position 0.
   */
  private BroadcastReceiver shareReceiver = new BroadcastReceiver() {
    public final void onReceive(Context paramContext, Intent paramIntent) {
      Message localMessage = new Message();
      localMessage.what = shareWhat;
      int i = paramIntent.getIntExtra("messageId", 0);
      localMessage.obj = ((Message2)MessagePostRequest.sharedData.get(i));
      uiHandler.sendMessage(localMessage);
    }
  };
  
  private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
    public final void onReceive(Context paramContext, Intent paramIntent) {
      finish();
    }
  };
  
  /**
   * Registered only between onResume and onPause. It maps the broadcast to code 35, which shows
   * the certificate error dialog.
   */
  private BroadcastReceiver sslAlertReceiver = new BroadcastReceiver() {
    public final void onReceive(Context paramContext, Intent paramIntent) {
      Message localMessage = new Message();
      localMessage.what = 35;
      uiHandler.sendMessage(localMessage);
    }
  };
  
  /**
   * Code 40 removes selectedMessage, which is the message last opened through openMessageDetail.
   */
  private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
    public final void onReceive(Context paramContext, Intent paramIntent) {
      Message localMessage = new Message();
      localMessage.what = 40;
      uiHandler.sendMessage(localMessage);
    }
  };
  
  /**
   * Code 34 starts NotifyDelayTimer, so the grid redraws about 1.5 s after the broadcast.
   */
  private BroadcastReceiver myWallReceiver = new BroadcastReceiver() {
    public final void onReceive(Context paramContext, Intent paramIntent) {
      Message localMessage = new Message();
      localMessage.what = 34;
      uiHandler.sendMessage(localMessage);
    }
  };
  
  /**
   * Created during field initialisation on the activity's main thread, so it is bound to the main
   * looper and all adapter and view updates from the receivers run there. Codes are tested in
   * order. Code 40 acts only when both a selected message and an adapter exist.
   */
  private Handler uiHandler = new Handler() {
    public final void handleMessage(Message paramMessage) {
      if (paramMessage.what == 34) {
        new UIGroupTabletScreen.NotifyDelayTimer().start();
      } else if (paramMessage.what == postMessageWhat) {
        adapter.setAt(paramMessage.obj, 0);
        adapter.notifyDataSetChanged();
      } else if (paramMessage.what == shareWhat) {
        adapter.setAt(paramMessage.obj, 0);
        adapter.notifyDataSetChanged();
      } else if (paramMessage.what == 35) {
        new CertificateErrorDialog(context).show();
      } else if (paramMessage.what == refreshWhat) {
        setupColumnWidth();
      } else if ((paramMessage.what == 40) && (selectedMessage != null) && (adapter != null)) {
        adapter.remove(selectedMessage);
        adapter.notifyDataSetChanged();
      }
    }
  };
  
  public static void noOp() {}
  
  @SuppressLint({"NewApi"})
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Stops before any view is inflated or receiver registered. onPause, onResume and onDestroy
    // repeat the same check, so they do not unregister receivers that were never registered.
    if (!AppSettings.isAuthenticated()) {
      finish();
      return;
    }

    gestureOverlay = new GestureOverlayView(this);
    View localView = getLayoutInflater().inflate(R.layout.tablet_group_wall_screen, null);
    
    gestureOverlay.addView(localView);
    // Colour 0 is fully transparent, so swipe strokes are recognised but never drawn over the
    // wall.
    gestureOverlay.setGestureColor(0);
    gestureOverlay.setUncertainGestureColor(0);
    gestureOverlay.addOnGesturePerformedListener(this);
    gestureLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);
    if (!gestureLibrary.load()) {
      finish();
    }
    setContentView(gestureOverlay);
    
    // Deep-link path. For a URI with the group prefix followed by 123/Design, i is the index of
    // the prefix, j is the last slash, the id is parsed from "123" and groupName becomes "Design".
    if (getIntent().getData() != null) {
      String str = getIntent().getData().toString();
      if (str.contains("/Group")) {
        // 44 is the length of the group URI prefix
        int i = str.indexOf("com.tibco.tibbr.android://tibbrtablet/Group/");
        int j = str.lastIndexOf("/");
        // Keeps the substring range valid. If j equals i + 44, the id segment is empty and
        // parseInt throws, so subjectId falls back to -1 and groupName stays unset.
        if ((i >= 0) && (j >= i + 44)) {
          try {
            subjectId = Integer.parseInt(str.substring(i + 44, j));
            groupName = str.substring(j + 1, str.length());
            groupNameCopy = groupName;
          } catch (NumberFormatException e) {
            subjectId = -1;
          }
        }
      }
      
    }
    else if (getIntent().getExtras() != null) {
      // Extras path. A missing "subjectId" makes get return null, and the unboxing exception is
      // swallowed, leaving subjectId at -1; a value of another type ends the same way.
      groupId = getIntent().getExtras().getInt("groupId", -1);
      try {
        subjectId = ((Integer)getIntent().getExtras().get("subjectId")).intValue();
      } catch (Exception e) {
      }
    }
    if ((groupId != -1) || (subjectId != -1)) {
      groupInfo = new Subject();
      groupInfo.name = groupName;
      groupInfo.id = groupId;
      groupInfo.title = groupName;
    }
    arcMenu = ((FrameLayout)findViewById(R.id.arcMenu));
    gridView = ((StaggeredGridView)findViewById(R.id.groupStaggeredGridView));
    wallLoadingOverlay = ((RelativeLayout)findViewById(R.id.wallLoading));
    seeMoreLayout = ((RelativeLayout)findViewById(R.id.tabletGroupSeeMoreInProgress));
    // Same resource id as wallLoadingOverlay, so hiding it here also hides the container that
    // getContainer returns.
    wallLoadingView = ((RelativeLayout)findViewById(R.id.wallLoading));
    loadingContainer = ((RelativeLayout)findViewById(R.id.loadingContainer));
    loadingText = ((TextView)loadingContainer.findViewById(R.id.loadingText));
    wallLoadingView.setVisibility(View.GONE);
    
    notificationIcon = ((ImageView)findViewById(R.id.notificationIcon));
    notificationCountButton = ((Button)findViewById(R.id.notificationCountButton));
    
    contentFlipper = ((CustomViewFlipper)findViewById(R.id.content));
    ((ImageView)findViewById(R.id.menuBackActionBar)).setVisibility(View.VISIBLE);
    ((ImageView)findViewById(R.id.menuBackActionBar)).setOnClickListener(new View.OnClickListener() {
      public final void onClick(View v) {
        finish();
      }
    });
    backText = ((TextView)findViewById(R.id.backtext));
    backText.setText("   " + context.getResources().getString(R.string.back_text));
    // The actions label flips forward with left animations; backText flips back with the mirrored
    // right animations.
    findViewById(R.id.actionstext).setOnClickListener(new View.OnClickListener() {
      public final void onClick(View paramView) {
        contentFlipper.setInAnimation(context, R.anim.left_in);
        contentFlipper.setOutAnimation(context, R.anim.left_out);
        contentFlipper.showNext();
      }
    });
    backText.setOnClickListener(new View.OnClickListener() {
      public final void onClick(View paramView) {
        contentFlipper.setInAnimation(context, R.anim.right_in);
        contentFlipper.setOutAnimation(context, R.anim.right_out);
        contentFlipper.showPrevious();
      }
    });
    groupInfoFilter = new IntentFilter("com.tibco.tibbr.android.controllers.natives.four.GroupInfoComponent4");
    // Passing the permission limits delivery to broadcasters that hold it; every receiver in this
    // class is registered the same way.
    registerReceiver(groupInfoReceiver, groupInfoFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
    
    IntentFilter localIntentFilter2 = new IntentFilter();
    localIntentFilter2.addAction("com.tibco.tibbr.android.controllers.natives.four.MyWallFragment");
    context.registerReceiver(myWallReceiver, localIntentFilter2, AppConstants.APP_BROADCAST_PERMISSION, null);
    
    IntentFilter localIntentFilter3 = new IntentFilter();
    localIntentFilter3.addAction("com.tibco.tibbr.android.addPostMessageModel");
    context.registerReceiver(addPostReceiver, localIntentFilter3, AppConstants.APP_BROADCAST_PERMISSION, null);
    
    IntentFilter localIntentFilter4 = new IntentFilter();
    localIntentFilter4.addAction("com.tibco.tibbr.android.sharePostMessageModel");
    context.registerReceiver(shareReceiver, localIntentFilter4, AppConstants.APP_BROADCAST_PERMISSION, null);
    
    IntentFilter localIntentFilter5 = new IntentFilter();
    localIntentFilter5.addAction("com.tibco.tibbr.android.LOGOUTACTION");
    registerReceiver(logoutReceiver, localIntentFilter5, AppConstants.APP_BROADCAST_PERMISSION, null);
    
    IntentFilter localIntentFilter6 = new IntentFilter();
    localIntentFilter6.addAction("com.tibco.tibbr.android.controllers.UIReplyScreen.DELETESELECTEDMESSAGE");
    registerReceiver(deleteReceiver, localIntentFilter6, AppConstants.APP_BROADCAST_PERMISSION, null);
    
    View myTabsContainer = findViewById(R.id.mainlayout);
    
    groupController = new GroupInfoTabletHelper(context, myTabsContainer, groupId, subjectId);
    // Both fields are set by the helper's constructor. A tab index other than -1 selects the
    // subject-details URL built from that index; otherwise the group URL is built from the
    // helper's mode.
    if (groupController.tabIndex != -1) {
      groupController.requestUrl = TibbrUtils.buildFullUrl(ApiUrls.buildSubjectDetailsUrl(groupController.tabIndex));
    } else {
      groupController.requestUrl = TibbrUtils.buildFullUrl(ApiUrls.buildGroupUrl(groupController.mode));
    }
    groupController.loadGroup(false);
    
    internalContainer = ((LinearLayout)findViewById(R.id.internalViewContainer));
    // Starts invisible so the drawer's open listener can fade it to full alpha over 1000 ms.
    internalContainer.setAlpha(0.0F);
    
    groupDrawer = ((SlidingDrawer)findViewById(R.id.groupdrawer));
    // The open listener is set before animateOpen so the first, automatic opening also shows the
    // container and shifts the grid. The grid moves down 180 dp on open and back by the same
    // amount on close, so open and close events must stay paired or the grid drifts.
    groupDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
      public final void onDrawerOpened() {
        internalContainer.setVisibility(View.VISIBLE);
        internalContainer.animate().alpha(1.0F).setDuration(1000L).setListener(null);
        gridView.animate().translationYBy(TibbrUtils.dipToPixels(getResources(), 180));
        groupDrawer.bringToFront();
        arcMenu.bringToFront();
      }
    });
    groupDrawer.animateOpen();
    groupDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
      public final void onDrawerClosed() {
        internalContainer.setVisibility(View.GONE);
        internalContainer.setAlpha(0.0F);
        gridView.animate().translationYBy(TibbrUtils.dipToPixels(getResources(), -180));
        groupDrawer.bringToFront();
        arcMenu.bringToFront();
      }
    });
    // The in-app notification receiver is registered only when notifications are enabled.
    // onDestroy still tries to unregister it and catches the exception thrown when it was never
    // registered.
    if (AppSettings.isShowNotification()) {
      notificationIcon.setVisibility(View.VISIBLE);
      IntentFilter localIntentFilter7 = new IntentFilter();
      localIntentFilter7.addAction("com.tibco.tibbr.inAppNotification");
      registerReceiver(notificationReceiver, localIntentFilter7, AppConstants.APP_BROADCAST_PERMISSION, null);
    } else {
      notificationIcon.setVisibility(View.GONE);
    }
    
    notificationIcon.setOnClickListener(notificationClickListener);
    notificationCountButton.setOnClickListener(notificationClickListener);
    
    // This adapter is not attached to the grid. The grid gets its adapter from groupInfoReceiver;
    // until then this one keeps adapter non-null for onScroll and the handler.
    ArrayList localArrayList = new ArrayList();
    adapter = new MessageListAdapter(context, localArrayList, subjectId, -1, this, this);
    adapter.listType = "TIBBR_GROUPS";
    adapter.sourceTag = "UIGroupWallScreen";
    
    gridView.setOnScrollListener(scrollListener);
  }
  
  /**
   * The count and its label are always updated, but the badge is made visible only when the icon
   * is shown and the count is above 0. The click listener hides it again.
   */
  private BroadcastReceiver notificationReceiver = new BroadcastReceiver()
  {
    public final void onReceive(Context paramContext, Intent paramIntent) {
      if (notificationIcon.getVisibility() == View.VISIBLE) {
        if (paramIntent.getIntExtra("nCount", 0) > 0) {
          notificationCountButton.setVisibility(View.VISIBLE);
        }
      }
      notificationCount = paramIntent.getIntExtra("nCount", 0);
      notificationCountButton.setText(notificationCount + "");
    }
  };
  
  private StaggeredGridView.GridScrollListener scrollListener = new StaggeredGridView.GridScrollListener()
  {
    @Override
    public final void onScrollStateChanged(int scrollState)
    {
      // Any scroll state change closes an open row detail and the group drawer first.
      onDismiss();
      if (groupDrawer.isOpened()) {
        groupDrawer.animateClose();
      }
      switch (scrollState) {
      case 0:
        break;
      // State 1 is touch scrolling. While the arc menu is visible this queues a column-width
      // recompute through the handler.
      case 1:
        if (arcMenu.getVisibility() == View.VISIBLE) {
          scheduleRefresh();
        }

        break;
      case 2:  break;
      }
      
    }
    
    @Override
    public final void onScroll(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
      // Pages when the last item is on screen and more than 5 items are loaded. For example, total
      // 20 with first 15 and 5 visible gives 15 + 5 = 20, so loadMessages(true) runs. Further
      // pages stay blocked until setBusy(false) is called.
      if ((totalItemCount > 5) && (adapter != null) && (totalItemCount == firstVisibleItem + visibleItemCount)) {
        if (!seeMoreInProgress) {
          setBusy(true);
          loadingMore = false;
          adapter.loadMessages(true);
        }
      }
    }
  };
  
  /**
   * Gives the LayoutHolder caller the wall loading layout, the same view that onCreate hides.
   */
  @Override
  public final RelativeLayout getContainer()
  {
    return wallLoadingOverlay;
  }
  
  /**
   * Opens the tablet post screen with both group-name fields, screenKey, the "g" type and
   * publicGroup; position is passed through unchanged.
   */
  @Override
  public final void bindView(int position, View view) {
    TibbrUtils.openTabletMessagePost(
    		context, position, groupNameCopy, groupName, screenKey, "g", publicGroup);
  }
  
  /**
   * Reads the item from the grid's current adapter, so it follows whichever adapter
   * groupInfoReceiver attached. The message is stored both in selectedMessage, for a later delete
   * broadcast, and in the static map for the detail screen, which starts with request code 11. A
   * null item launches nothing, but the refresh is still queued.
   */
  public final void openMessageDetail(int position, boolean isReplyClick)
  {
    selectedMessage = ((Message2)gridView.getAdapter().getItem(position));
    if (arcMenu.getVisibility() == View.VISIBLE) {
      scheduleRefresh();
    }
    if (selectedMessage != null) {
      Intent intent = new Intent(this, UIMessageDetailScreen.class);
      Bundle localBundle = new Bundle();
      selectedMessages.clear();
      Integer localInteger1 = Integer.valueOf(selectedMessage.id);
      selectedMessages.put(localInteger1, selectedMessage);
      localBundle.putInt("position", position);
      localBundle.putInt("messageId", selectedMessage.id);
      localBundle.putString("screen", "UIGroupWallScreen");
      localBundle.putBoolean("isReplyClick", isReplyClick);
      intent.putExtras(localBundle);
      startActivityForResult(intent, 11);
    }
  }
  
  /**
   * onDismiss runs first and leaves detailClosed true every time, so each call closes the previous
   * row's detail before flipping this row to its AdjustableViews panel.
   */
  @Override
  public final void onItemAction(View convertView, Message2 message, MessageListAdapter adapter, TextCallback textCallback)
  {
    onDismiss();
    
    if (detailClosed) {
      detailView = convertView;
      detailFlipper = ((CustomViewFlipper)detailView.findViewById(R.id.tibViewFlipper));
      RelativeLayout backActionView = (RelativeLayout)detailView.findViewById(R.id.backActionView);
      // Row views are reused, so any panel left from an earlier bind is removed before the new one
      // is added.
      backActionView.removeAllViews();
      @SuppressWarnings("unused")
	int selectedPosition = AdjustableViews.selectedPosition;
      @SuppressWarnings("unused")
	int width = convertView.getHeight();
      AdjustableViews myView = new AdjustableViews(context, message, adapter, textCallback, this, null);
      backActionView.addView(myView);
      detailFlipper.setInAnimation(context, R.anim.left_in);
      detailFlipper.setOutAnimation(context, R.anim.hold);
      detailFlipper.showNext();
      detailClosed = false;
    }
  }
  
  /**
   * Only groupName and publicGroup change; groupNameCopy keeps the value taken from the deep link.
   */
  public final void setGroupName(String paramString) {
    groupName = "";
    publicGroup = false;
    groupName = paramString;
  }
  
  /**
   * A null or empty list changes nothing. If the returned actions contain "unfollow", the user now
   * follows, so a User built from the stored login details is added to the helper's follower list.
   * Otherwise entries with the logged-in user's id are removed.
   */
  public final void updateFollowers(ArrayList paramArrayList) {
    if ((paramArrayList != null) && (paramArrayList.size() > 0)) {
      if (groupInfo != null) {
        groupInfo.actions = paramArrayList;
      }
      
      User localUser = new User();
      localUser.id = AppSettings.getLoggedInUserId();
      localUser.firstName = AppSettings.getUserFirstName();
      localUser.lastName = AppSettings.getUserLastName();
      localUser.login = AppSettings.getLoggedInUserLoginName();
      localUser.profileImageUrl = AppSettings.getLoggedInUserProfileImage();
      if (paramArrayList.contains("unfollow")) {
        groupController.group.followers.add(localUser);
      } else {
        for (int i = 0; i < groupController.group.followers.size(); i++) {
          if (groupController.group.followers.get(i).id == AppSettings.getLoggedInUserId()) {
            groupController.group.followers.remove(i);
          }
        }
      }
    }
  }
  
  /**
   * Shows the see-more spinner above the grid while busy and records the state that onScroll
   * checks.
   */
  @Override
  public final void setBusy(boolean paramBoolean) {
    if (paramBoolean) {
      seeMoreLayout.setVisibility(View.VISIBLE);
      seeMoreLayout.bringToFront();
    } else {
      seeMoreLayout.setVisibility(View.GONE);
    }
    seeMoreInProgress = paramBoolean;
  }
  
  @Override
  public final boolean isEmpty() {
    return loadingMore;
  }
  
  /**
   * Plays the open animation in reverse. It does nothing when no detail is open.
   */
  @Override
  public final void onDismiss() {
    if ((!detailClosed) && (detailView != null)) {
      detailFlipper.setInAnimation(context, R.anim.hold);
      detailFlipper.setOutAnimation(context, R.anim.right_out);
      detailFlipper.showPrevious();
      detailClosed = true;
    }
  }
  
  /**
   * Orientation 1 is portrait and 2 is landscape. The pixel width goes through dipToPixels and is
   * scaled by a factor that depends on density: at least 1.6 uses 0.43 in portrait and 0.27 in
   * landscape; above 1.0 up to 1.5 uses 0.75 and 0.54. At 1.0 or below, only widths 600 and 800
   * (portrait) or 1024 and 1280 (landscape) get a factor, and other widths keep the raw pixel
   * width. intValue truncates the scaled double toward zero.
   */
  public final void setupColumnWidth() {
    Display display = getWindowManager().getDefaultDisplay();
    DisplayMetrics outMetrics = new DisplayMetrics();
    display.getMetrics(outMetrics);
    switch (getResources().getConfiguration().orientation) {
    case 1:
      double d;
      // A break leads to the setupArcMenu call at the end. The density-1.0 branch calls
      // setupArcMenu itself and then returns. A density above 1.5 and below 1.6 matches no branch
      // and returns without building the menu.
      if (getResources().getDisplayMetrics().density >= 1.6D) {
        columnWidth = outMetrics.widthPixels;
        d = TibbrUtils.dipToPixels(getResources(), columnWidth) * 0.43D;
        columnWidth = Double.valueOf(d).intValue();
        break;
      } else if ((getResources().getDisplayMetrics().density > 1.0D) && (getResources().getDisplayMetrics().density <= 1.5D)) {
        columnWidth = outMetrics.widthPixels;
        d = TibbrUtils.dipToPixels(getResources(), columnWidth) * 0.75D;
        columnWidth = Double.valueOf(d).intValue();
        break;
      } else if (getResources().getDisplayMetrics().density <= 1.0D) {
        columnWidth = outMetrics.widthPixels;
        switch (outMetrics.widthPixels) {
        case 600: 
          d = TibbrUtils.dipToPixels(getResources(), columnWidth) * 0.98D;
          columnWidth = Double.valueOf(d).intValue();
          break;
        case 800: 
          d = TibbrUtils.dipToPixels(getResources(), columnWidth) * 0.88D;
          columnWidth = Double.valueOf(d).intValue();
          break;
        }
        setupArcMenu();
      }
      
      return;
    case 2: 
      if (getResources().getDisplayMetrics().density >= 1.6D) {
        columnWidth = outMetrics.widthPixels;
        d = TibbrUtils.dipToPixels(getResources(), columnWidth) * 0.27D;
        columnWidth = Double.valueOf(d).intValue();
        break;
      } else if ((getResources().getDisplayMetrics().density > 1.0D) && (getResources().getDisplayMetrics().density <= 1.5D)) {
        columnWidth = outMetrics.widthPixels;
        d = TibbrUtils.dipToPixels(getResources(), columnWidth) * 0.54D;
        columnWidth = Double.valueOf(d).intValue();
        break;
      }
      else if (getResources().getDisplayMetrics().density <= 1.0D) {
        columnWidth = outMetrics.widthPixels;
        switch (outMetrics.widthPixels) {
        case 1024: 
          d = TibbrUtils.dipToPixels(getResources(), columnWidth) * 0.68D;
          columnWidth = Double.valueOf(d).intValue();
          break;
        case 1280: 
          d = TibbrUtils.dipToPixels(getResources(), columnWidth) * 0.545D;
          columnWidth = Double.valueOf(d).intValue();
          break;
        }
        setupArcMenu();
      }
      return;
    default:
      return;
    }
    setupArcMenu();
  }
  
  /**
   * Builds five identical camera entries for the arc menu. It reads displayHelper for its sizes,
   * so it needs onResume to have set that field first.
   */
  private void setupArcMenu() {
    ArrayList menuItemList = new ArrayList();
    ListItem listItem = new ListItem();
    listItem.value = R.drawable.ic_tablet_arc_camera;
    listItem.label = "a";
    menuItemList.add(listItem);
    
    ListItem listItem1 = new ListItem();
    listItem1.value = R.drawable.ic_tablet_arc_camera;
    listItem1.label = "a";
    menuItemList.add(listItem1);
    
    ListItem listItem2 = new ListItem();
    listItem2.value = R.drawable.ic_tablet_arc_camera;
    listItem2.label = "a";
    menuItemList.add(listItem2);
    
    ListItem listItem3 = new ListItem();
    listItem3.value = R.drawable.ic_tablet_arc_camera;
    listItem3.label = "a";
    menuItemList.add(listItem3);
    
    ListItem listItem4 = new ListItem();
    listItem4.value = R.drawable.ic_tablet_arc_camera;
    listItem4.label = "a";
    menuItemList.add(listItem4);
    
    arcMenuButton = ((Button)findViewById(R.id.buttonConsumeClickForArcMenu));
    arcMenuButton.setVisibility(View.GONE);
    
    android.widget.FrameLayout.LayoutParams layoutParamsButton = new android.widget.FrameLayout.LayoutParams(displayHelper.dpToPx(200), displayHelper.dpToPx(200));
    
    specialMenu = new SpecialMenu(this, menuItemList);
    specialMenu.setspecialmenuCallBack(this);
    arcMenu.bringToFront();
    // -2 is wrap-content width; the height is 210 dp with a 5 dp top margin. The button is 200 dp
    // square and hidden.
    android.widget.FrameLayout.LayoutParams layoutParamsMenu = new android.widget.FrameLayout.LayoutParams(-2, displayHelper.dpToPx(210));
    layoutParamsMenu.setMargins(0, displayHelper.dpToPx(5), 0, 0);
    
    // Clearing first keeps repeated calls on each refresh from stacking menus, and detaches the
    // button when it already sits here, before it is added again.
    if (arcMenu.getChildCount() > 0) {
      arcMenu.removeAllViews();
    }
    
    arcMenu.addView(arcMenuButton, layoutParamsButton);
    arcMenu.addView(specialMenu, layoutParamsMenu);
  }
  
  /**
   * Defers the recompute to uiHandler so it runs after the current scroll or click callback
   * returns.
   */
  public final void scheduleRefresh()
  {
    uiHandler.sendEmptyMessage(refreshWhat);
  }
  
  @Override
  public final void onGesturePerformed(GestureOverlayView overlay, Gesture gesture)
  {
    // Any prediction named "swipe" (case-insensitive) that scores above 1.0 closes the screen.
    Iterator localIterator = gestureLibrary.recognize(gesture).iterator();
    while (localIterator.hasNext()) {
      Prediction element = (Prediction)localIterator.next();
      if ((element.score > 1.0D) && (element.name.toString().equalsIgnoreCase("swipe"))) {
        finish();
      }
    }
  }
  
  @Override
  protected void onPause()
  {
    super.onPause();
    // Removes the SSL receiver that onResume registered; the same authentication check keeps the
    // two calls paired.
    if (AppSettings.isAuthenticated()) {
      context.unregisterReceiver(sslAlertReceiver);
    }
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
    if (AppSettings.isAuthenticated()) {
      // Must come before setupColumnWidth, whose arc-menu setup reads displayHelper. The
      // certificate dialog is then shown on every resume while authenticated.
      displayHelper = new TibbrUtils(this);
      setupColumnWidth();
      IntentFilter localIntentFilter = new IntentFilter();
      localIntentFilter.addAction("com.tibco.tibbr.android.SSLALERT");
      registerReceiver(sslAlertReceiver, localIntentFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
      
      new CertificateErrorDialog(context).show();
    }
  }
  
  /**
   * One-shot delay of 1500 ms; the 1000 ms ticks do nothing. On finish the adapter is told to
   * redraw, and any exception is only printed.
   */
  private final class NotifyDelayTimer extends CountDownTimer {
    public NotifyDelayTimer()
    {
      super(1500L, 1000L);
    }
    
    @Override
    public final void onFinish() {
      try {
        adapter.notifyDataSetChanged();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    
    @Override
    public final void onTick(long ms) {
    }
  }
  
  @Override
  protected void onDestroy()
  {
	  super.onDestroy();
      if (AppSettings.isAuthenticated()) {
          // One exception here skips the remaining unregistrations in this block. The logout and
          // notification receivers have their own try blocks, so they are still removed.
          try {
              context.unregisterReceiver(groupInfoReceiver);
              context.unregisterReceiver(addPostReceiver);
              context.unregisterReceiver(myWallReceiver);
              context.unregisterReceiver(shareReceiver);
              context.unregisterReceiver(deleteReceiver);
          } catch (Exception localException) {
              localException.printStackTrace();
          }
          
          try
          {
              unregisterReceiver(logoutReceiver);
          } catch (Exception localException) {
          }
          try {
              context.unregisterReceiver(notificationReceiver);
          } catch (Exception localException) {
              localException.printStackTrace();
          }
      }
  }
}
