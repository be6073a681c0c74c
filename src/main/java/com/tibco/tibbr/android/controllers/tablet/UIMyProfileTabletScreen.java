/*
 * Shows the signed-in user's profile and wall on a tablet as a staggered grid of Message2 items
 * fed by a MessageListAdapter. onActivityCreated binds the views, builds the adapter and registers
 * seven broadcast receivers. It then starts a NetworkCheckTask, and onNetworkChecked either loads
 * the first page or shows a message panel. Each receiver only packs its intent data into a Message
 * whose what code tells messageHandler how to patch the adapter: profile edits change item 0's
 * messageSettings, while new or shared posts go through setAt with 1. Tapping an item flips its
 * card to a back view, and onDismiss flips it back.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.tibco.tibbr.android.adapters2.MessageListAdapter;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.controllers.helpers.tablet.CustomViewFlipper;
import com.tibco.tibbr.android.request2.MessagePostRequest;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.ItemClickHandler;
import com.tibco.tibbr.android.contracts.TextCallback;
import com.tibco.tibbr.android.contracts.LayoutHolder;
import com.tibco.tibbr.android.ui.AdjustableViews;
import com.tibco.tibbr.android.ui.StaggeredGridView;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;
import com.tibco.tibbr.android.utilities.NetworkState;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import java.util.HashMap;
import com.tibco.tibbr.android.utilities.AppConstants;

/**
 * The fragment passes itself as the callback to both the adapter and the NetworkCheckTask, so it
 * receives paging, item and network events.
 */
public class UIMyProfileTabletScreen extends Fragment implements INetChecker, ItemClickHandler, LayoutHolder {
   
   public static HashMap messageCache = new HashMap();
   
   Context activityContext;
   private TibbrUtils contextHelper;
   private RelativeLayout wallLoadingView;
   private RelativeLayout seeMoreProgressView;
   private CustomViewFlipper viewFlipper;
   private RelativeLayout screenTitleView;
   private RelativeLayout customMessageView;
   
   private NetworkCheckTask dataLoader;
   StaggeredGridView peopleGridView;
   public MessageListAdapter peopleAdapter;
   Message2 currentMessage;
   boolean wallEnded;
   
   /**
    * The Handler codes 34, 36, 44, 4, 90, 998 and 2 must stay distinct, because handleMessage
    * tests them in order and the first match wins.
    */
   private int profileUpdateWhat = 44;
   
   private int addPostWhat = 4;
   
   /**
    * Guards paging. setBusy sets it, and onScroll refuses to start another load-more while it is
    * true.
    */
   boolean loadingMore = false;

   @Override
   public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // attachToRoot is false because the fragment manager attaches the returned view itself.
      View rootView = inflater.inflate(com.tibco.tibbr.android.R.layout.tablet_my_profile_screen, container, false);
      // Later casts to TabletMainActivity assume the fragment is hosted by that activity.
      activityContext = getActivity();
      contextHelper = new TibbrUtils(activityContext);
      return rootView;
   }
   
   @Override
   public final RelativeLayout getContainer() {
      // Returns null until onActivityCreated has looked up the view.
      return wallLoadingView;
   }
   
   @Override
   public final void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // A result for request code 11 may carry a replyCount extra. The -1 default plus the >= 0
      // test ignore a missing extra, while 0 is accepted. For example, replyCount 3 sets
      // currentMessage.repliesCount to 3.
      if (requestCode == 11) {
         if (data != null) {
            int replyCount = data.getIntExtra("replyCount", -1);
            if (currentMessage != null && replyCount >= 0) {
               currentMessage.repliesCount = replyCount;
               peopleAdapter.notifyDataSetChanged();
            }
         } else {
            // With no result data the count is kept, but the adapter is still notified and the
            // grid invalidated so the row redraws.
            if (currentMessage != null) {
               currentMessage.repliesCount = currentMessage.repliesCount;
               peopleAdapter.notifyDataSetChanged();
               peopleGridView.invalidate();
            }
         }
      }
   }
   
   private boolean flipperIdle = true;
   private View selectedView = null;
     
   @Override
   public final void onItemAction(View actionView, Message2 messageModel, MessageListAdapter sender, TextCallback parentCallback) {
      // Closing any open card first sets flipperIdle back to true, so the check below normally
      // passes for the newly tapped card.
      onDismiss();
      if (flipperIdle) {
         selectedView = actionView;
         // The field is replaced with the tapped card's flipper, and onDismiss relies on it
         // pointing at the card that is open.
         viewFlipper = (CustomViewFlipper)selectedView.findViewById(com.tibco.tibbr.android.R.id.tibViewFlipper);
         RelativeLayout back = (RelativeLayout)selectedView.findViewById(com.tibco.tibbr.android.R.id.backActionView);
         // Clearing the back face first keeps exactly one AdjustableViews in it, however often the
         // same card is flipped.
         back.removeAllViews();
         int capturedTapPosition = AdjustableViews.selectedPosition;
         actionView.getHeight();
         AdjustableViews container = new AdjustableViews(activityContext, messageModel, sender, parentCallback, this, null);
         back.addView(container);
         // left_in slides the back face in while hold keeps the front still underneath.
         viewFlipper.setInAnimation(activityContext, com.tibco.tibbr.android.R.anim.left_in);
         viewFlipper.setOutAnimation(activityContext, com.tibco.tibbr.android.R.anim.hold);
         viewFlipper.showNext();
         flipperIdle = false;
      }
   }
   
   @Override
   public final void onNetworkChecked(Object result) {
      // On NETOK the adapter is attached and the first page requested, with false marking a fresh
      // load; onScroll passes true for load-more. Any other result hides the grid and shows the
      // message panel instead.
      if (result.equals(NetworkCheckTask.ConnectionState.NETOK)) {
         peopleGridView.setAdapter(peopleAdapter);
         peopleAdapter.loadMessages(false);
      } else {
         peopleGridView.setVisibility(View.GONE);
         customMessageView.setVisibility(View.VISIBLE);
      }
   }
   
   @Override
   public final void setBusy(boolean isBusy) {
      if (isBusy) {
         seeMoreProgressView.setVisibility(View.VISIBLE);
      } else {
         seeMoreProgressView.setVisibility(View.GONE);
      }
      loadingMore = isBusy;
   }
   
   @Override
   public final void onActivityCreated(Bundle savedInstanceState) {
      // Order matters here. Views and the adapter must exist before the receivers are registered,
      // since messageHandler uses peopleAdapter. The network check starts last, because
      // onNetworkChecked needs both the grid and the adapter.
      super.onActivityCreated(savedInstanceState);
      ((TabletMainActivity)activityContext).titleBarLayout.setVisibility(View.VISIBLE);
      customMessageView = (RelativeLayout)getView().findViewById(com.tibco.tibbr.android.R.id.customMessageContainer);
      customMessageView.setVisibility(View.GONE);
      // Raised above the grid so the message panel is not hidden when both are laid out in the
      // same container.
      customMessageView.bringToFront();
      peopleGridView = (StaggeredGridView)getView().findViewById(com.tibco.tibbr.android.R.id.staggeredGridViewPeopleList);
      wallLoadingView = (RelativeLayout)getView().findViewById(com.tibco.tibbr.android.R.id.wallLoading);
      seeMoreProgressView = (RelativeLayout)getView().findViewById(com.tibco.tibbr.android.R.id.tabletSeeMoreInProgress);
      screenTitleView = (RelativeLayout)getView().findViewById(com.tibco.tibbr.android.R.id.tabletScreenTitle);
      screenTitleView.setVisibility(View.GONE);
      int margin = getResources().getDimensionPixelSize(com.tibco.tibbr.android.R.dimen.margin);
      peopleGridView.setItemMargin(margin);
      ArrayList<Message2> pmList = new ArrayList<Message2>();
      // The adapter starts from an empty list, with rows arriving through loadMessages.
      peopleAdapter = new MessageListAdapter(activityContext, pmList, -1, AppSettings.getLoggedInUserId(), this, this);
      peopleAdapter.sourceTag = "PEOPLEWALLSCREEN";
      // The global connection flag is set to true before the network check result is known.
      NetworkState.isConnected = true;
      // fade the scrollbars out when idle
      peopleGridView.setScrollbarFadingEnabled(true);
      // set on scroll listener
      peopleGridView.setOnScrollListener(scrollListener);
      AppSettings.setCurrentUrl((activityContext.getResources().getString(com.tibco.tibbr.android.R.string.about_page_menu_title)));
      // Each receiver is registered with APP_BROADCAST_PERMISSION, so it only gets broadcasts from
      // senders that hold that permission.
      IntentFilter wallFilter = new IntentFilter();
      wallFilter.addAction("com.tibco.tibbr.android.controllers.natives.four.MyWallFragment");
      activityContext.registerReceiver(wallReceiver, wallFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
      IntentFilter profileFilter = new IntentFilter();
      profileFilter.addAction("com.tibco.tibbr.android.controllers.tablet.natives.four.MyProfile");
      activityContext.registerReceiver(profileReceiver, profileFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.tibco.tibbr.android.addPostMessageModel");
      activityContext.registerReceiver(addPostReceiver, filter, AppConstants.APP_BROADCAST_PERMISSION, null);
      IntentFilter aboutFilter = new IntentFilter();
      aboutFilter.addAction("com.tibco.tibbr.android.ABOUTEDITED");
      activityContext.registerReceiver(aboutEditedReceiver, aboutFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
      IntentFilter specialtiesFilter = new IntentFilter();
      specialtiesFilter.addAction("com.tibco.tibbr.android.SPECIALTIESEDITED");
      activityContext.registerReceiver(specialtiesEditedReceiver, specialtiesFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
      IntentFilter statusFilter = new IntentFilter();
      statusFilter.addAction("com.tibco.tibbr.android.STATUSMESSAGEEDITED");
      activityContext.registerReceiver(statusEditedReceiver, statusFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
      IntentFilter shareFilter = new IntentFilter();
      shareFilter.addAction("com.tibco.tibbr.android.sharePostMessageModel");
      activityContext.registerReceiver(sharePostReceiver, shareFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
      
      // The task is handed this fragment as its INetChecker and started with an empty argument
      // array.
      dataLoader = new NetworkCheckTask(this, activityContext);
      dataLoader.execute(new Object[0]);
   }
   
   @Override
   public final void onDestroy() {
      super.onDestroy();
      // Releases the receivers registered in onActivityCreated. An exception is printed rather
      // than rethrown, so onDestroy still completes.
      try {
         activityContext.unregisterReceiver(wallReceiver);
         activityContext.unregisterReceiver(addPostReceiver);
         activityContext.unregisterReceiver(aboutEditedReceiver);
         activityContext.unregisterReceiver(profileReceiver);
         activityContext.unregisterReceiver(specialtiesEditedReceiver);
         activityContext.unregisterReceiver(sharePostReceiver);
         activityContext.unregisterReceiver(statusEditedReceiver);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
   
   // on scroll list listener for messages loading logic
   private StaggeredGridView.GridScrollListener scrollListener = new StaggeredGridView.GridScrollListener() {
      @Override
      public final void onScrollStateChanged(int scrollState) {
         // Any change of scroll state closes an open card.
         onDismiss();
         switch (scrollState) {
          // In scroll state 1, if the host's arc menu is showing, the host's refreshLayout is
          // called.
          case 1:
             if (((TabletMainActivity)activityContext).arcMenuContainer.getVisibility() == View.VISIBLE) {
                ((TabletMainActivity)activityContext).refreshLayout();
             }
             break;

          default:
             break;
         }
      }

      @Override
      public final void onScroll(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
         // Detects the bottom of the list. For example, with 20 items, first visible 14 and 6
         // visible, 14 + 6 = 20 triggers a load. More than 5 items are required, and loadingMore
         // blocks repeats until setBusy(false) runs.
         if (totalItemCount > 5 && peopleAdapter != null && (totalItemCount == firstVisibleItem + visibleItemCount) && !loadingMore) {
            setBusy(true);
            // Cleared so isEmpty reports false while the next page loads.
            wallEnded = false;
            peopleAdapter.loadMessages(true);
         }
      }
   };
   
   // broadcast receiver for wall updates
   private BroadcastReceiver wallReceiver = new BroadcastReceiver() {
      @Override
      public final void onReceive(Context context, Intent intent) {
         // Wall changes only schedule a delayed redraw (code 34) and do not reload data.
         Message message = new Message();
         message.what = 34;
         messageHandler.sendMessage(message);
      }
   };

   private BroadcastReceiver addPostReceiver = new BroadcastReceiver() {
      @Override
      public final void onReceive(Context context, Intent intent) {
         Message msg = new Message();
         msg.what = addPostWhat;
         Bundle b = intent.getExtras();
         // The messageModel extra is cast to Message2 here, before it reaches the handler.
         msg.obj = (Message2) b.get("messageModel");
         messageHandler.sendMessage(msg);
      }
   };
   protected int specialtiesWhat = 90;
   private BroadcastReceiver specialtiesEditedReceiver = new BroadcastReceiver() {
      @Override
      public final void onReceive(Context context, Intent intent) {
         Message msg = new Message();
         msg.what = specialtiesWhat;
         Bundle b = intent.getExtras();
         // The edited list is passed through unchanged and replaces item 0's specialities.
         msg.obj = b.getStringArrayList("editedSpecialities");
         messageHandler.sendMessage(msg);
      }
   };
   
   private BroadcastReceiver aboutEditedReceiver = new BroadcastReceiver() {
      @Override
      public final void onReceive(Context context, Intent intent) {
         Message msg = new Message();
         // No payload is sent, because the handler rereads every profile field from AppSettings.
         msg.what = profileUpdateWhat;
         messageHandler.sendMessage(msg);
      }
   };
   protected int statusWhat = 998;
   private BroadcastReceiver statusEditedReceiver = new BroadcastReceiver() {
     @Override
     public final void onReceive(Context context, Intent intent) {
        Message msg = new Message();
        msg.what = statusWhat;
        Bundle b = intent.getExtras();
        msg.obj = b.getString("editedStatusMessage");
        messageHandler.sendMessage(msg);
     }
  };

   
   protected int shareWhat = 2;
   private BroadcastReceiver sharePostReceiver = new BroadcastReceiver() {
      @Override
      public final void onReceive(Context context, Intent intent) {
         Message msg = new Message();
         msg.what = shareWhat;
         // The messageId extra is used as the index into MessagePostRequest.sharedData, and
         // defaults to 0 when absent. Storing the result in currentMessage also makes it the
         // target of later reply-count updates in onActivityResult.
         int index = intent.getIntExtra("messageId", 0);
         currentMessage = (Message2) MessagePostRequest.sharedData.get(index);
         msg.obj = currentMessage;
         messageHandler.sendMessage(msg);
      }
   };
   
   private BroadcastReceiver profileReceiver = new BroadcastReceiver() {
      @Override
      public final void onReceive(Context context, Intent intent) {
         Message message = new Message();
         // Code 36 only refreshes the rows from the data the adapter already holds.
         message.what = 36;
         messageHandler.sendMessage(message);
      }
   };

   private Handler messageHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
         if (msg.what == 34) {
            // Code 34 redraws about 1.5 seconds later through DelayedRefreshTimer, rather than at
            // once.
            new DelayedRefreshTimer().start();
         } else if (msg.what == 36) {
            peopleAdapter.notifyDataSetChanged();
         } else if (msg.what == profileUpdateWhat) {
            // Copies ten profile fields from AppSettings into item 0's settings, so the adapter
            // must already hold at least one item.
            peopleAdapter.getItem(0).messageSettings.city = AppSettings.getUserLocation();
            peopleAdapter.getItem(0).messageSettings.company = AppSettings.getLoggedInUserComp();
            peopleAdapter.getItem(0).messageSettings.department = AppSettings.getLoggedInUserDept();
            peopleAdapter.getItem(0).messageSettings.title = AppSettings.getLoggedInUserTitle();
            peopleAdapter.getItem(0).messageSettings.mobile = AppSettings.getLoggedInUserMobileNo();
            peopleAdapter.getItem(0).messageSettings.phone = AppSettings.getLoggedInUserPhoneNo();
            peopleAdapter.getItem(0).messageSettings.email = AppSettings.getUserEmail();
            peopleAdapter.getItem(0).messageSettings.description = AppSettings.getUserDescription();
            peopleAdapter.getItem(0).messageSettings.displayName = AppSettings.getUserFullName();
            peopleAdapter.getItem(0).messageSettings.profileImageUrl = AppSettings.getLoggedInUserProfileImage();
            peopleAdapter.notifyDataSetChanged();
         } else if (msg.what == addPostWhat) {
            // A new post and a shared post (code 2 below) are handled the same way: the model goes
            // to setAt with 1, then the grid redraws.
            peopleAdapter.setAt(msg.obj, 1);
            peopleAdapter.notifyDataSetChanged();
         } else if (msg.what == specialtiesWhat) {
            // This is an unchecked cast that relies on specialtiesEditedReceiver always putting a
            // string list in obj.
            ArrayList<String> specialities = (ArrayList<String>)msg.obj;
            peopleAdapter.getItem(0).messageSettings.specialities = specialities;
            peopleAdapter.notifyDataSetChanged();
         } else if (msg.what == statusWhat) {
           String status = (String)msg.obj;
           peopleAdapter.getItem(0).messageSettings.statusMessage = status;
           peopleAdapter.notifyDataSetChanged();
         } else if (msg.what == shareWhat) {
            peopleAdapter.setAt(msg.obj, 1);
            peopleAdapter.notifyDataSetChanged();
         }
      }
   };
   
   @Override
   public final void onDismiss() {
      // The card flips back only if one is open. hold keeps the front still while right_out slides
      // the back face away to the right.
      if (!flipperIdle && selectedView != null) {
         viewFlipper.setInAnimation(activityContext, com.tibco.tibbr.android.R.anim.hold);
         viewFlipper.setOutAnimation(activityContext, com.tibco.tibbr.android.R.anim.right_out);
         viewFlipper.showPrevious();
         flipperIdle = true;
      }
   }
   
   @Override
   public final boolean isEmpty() {
      // Reports the wallEnded flag rather than the adapter's size. Within this class the flag is
      // only ever set to false.
      return wallEnded;
   }
   
   /**
    * Runs for 1500 ms total with 1000 ms ticks. onTick does nothing, so only the onFinish redraw
    * matters.
    */
   private final class DelayedRefreshTimer extends CountDownTimer {
      public DelayedRefreshTimer() {
         super(1500L, 1000L);
      }

      @Override
      public void onFinish() {
         try {
            // Any exception from the redraw is printed and swallowed, so it does not propagate out
            // of the timer callback.
            peopleAdapter.notifyDataSetChanged();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      @Override
      public void onTick(long millisUntilFinished) {}
   }
}
