/*
 * Shows the logged-in user's chat message history as a paged list inside a fragment, with a
 * MessageDataSource adapter that this fragment feeds and steers through its IListDelegate methods.
 * onActivityCreated wires the views, the swipe-to-refresh control, the list footer and five
 * broadcast receivers. It then runs a NetworkCheckTask, whose result in onNetworkChecked either
 * starts a live load or fills the list from cached JSON responses. Refresh, new-post and share
 * broadcasts become messages for messageHandler, which reloads the list or inserts rows at the
 * top. The messagesLoaded flag is the refreshing state the adapter reads. Tapping a row opens a
 * detail screen with request code 11, and the reply count it returns updates that row.
 */
package com.tibco.tibbr.android.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.dafruits.android.library.widgets.ExtendedListView;
import com.tibco.tibbr.android.adapters.MessageDataSource;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.controllers.helpers.EmptyListHelper;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.request.MessagePostTask;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;
import com.tibco.tibbr.android.utilities.NetworkState;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * This class is used to show the User's chat message
 * history to the User
 *
 */
public class UIChatHistory extends Fragment
  implements ExtendedListView.OnPositionChangedListener, IListDelegate, INetChecker, IRequestDelegate {
  /**
   * An ExtendedListView so scroll-bar position callbacks reach onPositionChanged; getListView()
   * also returns it.
   */
  private ExtendedListView messageList;
  private MessageDataSource messageAdapter;
  private EmptyListHelper listHelper;
  /**
   * Static, so one map is shared by every instance; openMessage clears it before each put, so it
   * holds at most one entry.
   */
  public static HashMap selectedMessages = new HashMap(); //the message last opened, keyed by its id
  /**
   * Row last opened by openMessage; onActivityResult updates its reply count and deleteReceiver
   * removes it from the adapter.
   */
  private Message2 selectedMessage;
  /**
   * Footer that flips between seeMoreButton and loadingView; the scroll listener checks which one
   * is showing before it asks for another page.
   */
  private ViewSwitcher footerSwitcher;
  private Button seeMoreButton;
  /**
   * Handler codes: 3 for refresh, 4 for an added post and 2 (shareMessageWhat) for a shared post;
   * handleMessage dispatches on them, so they must stay distinct.
   */
  private int refreshWhat = 3;
  private int addMessageWhat = 4;
  Context context;
  protected int shareMessageWhat = 2;
  private View loadingView;
  private TibbrUtils storageHelper;
  /**
   * Returned by isRefreshing: true once a full reload is started, false for page loads and after
   * clearRefreshing.
   */
  boolean messagesLoaded;
  /**
   * Set to MainActivity's arcMenuLayout only when the host is MainActivity; openMessage, the
   * refresh listener and the scroll listener read its visibility.
   */
  private FrameLayout detailContainer;
  RelativeLayout customMessageContainer;
  public Button showNewMessagesButton;
  private RelativeLayout loadingViewContainer;
  private RelativeLayout loadingContainer;
  private TextView loadingText;
  private NetworkCheckTask asyncLoader;

  public UIChatHistory () {
    super ();
  }

  /**
   * Inflates the message list layout.
   */
  @Override
  public final View onCreateView (LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate (com.tibco.tibbr.android.R.layout.list_messages, container, false);
    // context is taken from the activity here, and onActivityCreated and every receiver use it, so
    // it must be set before those run.
    context = getActivity ();
    this.storageHelper = new TibbrUtils (context);
    return view;
  }

  @Override
  public final void onActivityResult (int requestCode, int resultCode, Intent data) {
    super.onActivityResult (requestCode, resultCode, data);
    // Code 11 matches both startActivityForResult calls in openMessage; a missing replyCount extra
    // reads as -1 and leaves the count as it was.
    if (requestCode == 11) { //refresh our count and adapter when we return from a message
      if (data != null) {
        int replyCount = data.getIntExtra ("replyCount", -1);

        // Example: the detail screen returns replyCount 3, so selectedMessage.repliesCount becomes
        // 3 and the adapter redraws the row.
        if (this.selectedMessage != null && replyCount >= 0) {
          this.selectedMessage.repliesCount = replyCount;
          this.messageAdapter.notifyDataSetChanged ();
        }
      } else {
        if (this.selectedMessage != null) {
          this.selectedMessage.repliesCount = this.selectedMessage.repliesCount;
          this.messageAdapter.notifyDataSetChanged ();
        }
      }
    }
  }

  /**
   * Share broadcasts carry only a message id; the Message2 is looked up in
   * MessagePostTask.messageCache and handed to messageHandler, which puts it at the top of the
   * list. A missing id extra reads as 0.
   */
  private BroadcastReceiver shareReceiver = new BroadcastReceiver () {
    private Message2 cachedMessage;

    @Override
    public void onReceive (Context context, Intent intent) {
      Message message = new Message ();
      message.what = UIChatHistory.this.shareMessageWhat;
      int messageId = intent.getIntExtra ("messageId", 0);
      this.cachedMessage = (Message2)MessagePostTask.messageCache.get (messageId);
      message.obj = this.cachedMessage;
      messageHandler.sendMessage (message);
    }
  };

  /**
   * Reads the row at position from the list's adapter, marks it read, clears its flags and records
   * it as the only selected message. It opens the query detail screen when messageType equals
   * "query" ignoring case, else the reply screen; both get position, id, the reply-container flag
   * and the "UICHATHISTORY" origin, under request code 11. A null row does nothing.
   */
  public final void openMessage (int position, boolean openReplyContainer) {
    this.selectedMessage = (Message2)getListView ()
      .getAdapter ().getItem (position);

    // The cast assumes a MainActivity host; detailContainer must already be set.
    if (this.detailContainer.getVisibility () == View.VISIBLE) {
      ((MainActivity)this.context).adjustArcMenuLayout ();
    }

    if (this.selectedMessage != null) {
      if (!this.selectedMessage.messageType.equalsIgnoreCase ("query")) {
        this.selectedMessage.readState = "read";
        this.selectedMessage.flags = 0;
        this.selectedMessages.clear ();
        this.selectedMessages.put (this.selectedMessage.id,
            this.selectedMessage);
        Intent messageDetailIntent = new Intent (this.context, UIReplyScreen.class);
        Bundle bundle = new Bundle ();
        bundle.putInt ("position", position);
        bundle.putBoolean ("isOpenReplyContainer", openReplyContainer);
        bundle.putInt ("messageId", this.selectedMessage.id);
        bundle.putString ("screen", "UICHATHISTORY");
        messageDetailIntent.putExtras (bundle);
        startActivityForResult (messageDetailIntent, 11);

        HashMap<String, String> params = new HashMap<String, String> ();
        params.put ("parent_id", String.valueOf (AppSettings.getLoggedInUserId ()));
        AppSettings.getInstance ();
      }
      else {
        this.selectedMessage.readState = "read";
        this.selectedMessage.flags = 0;
        this.selectedMessages.clear ();
        this.selectedMessages.put (this.selectedMessage.id,
            this.selectedMessage);
        Intent messageDetailIntent = new Intent (this.context, UIQueryMessageDetailScreen.class);
        Bundle bundle = new Bundle ();
        bundle.putInt ("position", position);
        bundle.putInt ("messageId", this.selectedMessage.id);
        bundle.putBoolean ("isOpenReplyContainer", openReplyContainer);
        bundle.putString ("screen", "UICHATHISTORY");
        messageDetailIntent.putExtras (bundle);
        startActivityForResult (messageDetailIntent, 11);

        HashMap<String, String> params = new HashMap<String, String> ();
        params.put ("parent_id", String.valueOf (AppSettings.getLoggedInUserId ()));
        AppSettings.getInstance ();
      }
    }

  }

  private View.OnClickListener seeMoreClickListener = new View.OnClickListener () {

    @Override
    public void onClick (View v) {
      // Clearing the flag marks this as a page load rather than a full reload; the scroll listener
      // makes the same loadMessages(true) call.
      messagesLoaded = false;
      messageAdapter.loadMessages (true);
    }
  };
  
  private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener () {
    @Override
    public void onItemClick (AdapterView<?> adapter, View view, int position,
        long id) {
      openMessage (position, false);
    }
  };

  /**
   * Turns the "refreshmywall" broadcast into a refreshWhat message, so this reload runs the same
   * steps as refreshMessages.
   */
  private BroadcastReceiver refreshReceiver = new BroadcastReceiver () {
    @Override
    public void onReceive (Context context, Intent intent) {
      Message message = new Message ();
      message.what = refreshWhat;
      messageHandler.sendMessage (message);
    }
  };

  /**
   * Full reload: sets the refreshing flag, re-attaches the adapter and calls loadMessages(false).
   * Pull-to-refresh and a successful network check use it.
   */
  private void refreshMessages () {
    this.messagesLoaded = true;
    this.messageList.setAdapter (this.messageAdapter);
    this.messageAdapter.loadMessages (false);
  }
  
  /**
   * On "refreshmywallaftermessagedelete", removes the last opened message. If the list is then
   * empty, it hides the loading empty view and shows the footer button with the no-messages text.
   */
  private BroadcastReceiver deleteReceiver = new BroadcastReceiver () {
    @Override
    public void onReceive (Context context, Intent intent) {
      messageAdapter.remove (UIChatHistory.this.selectedMessage);
      messageList.invalidate ();
      if (messageAdapter != null && messageAdapter.messages.isEmpty ()) {
        getListView ().getEmptyView ().setVisibility (View.GONE);
        seeMoreButton.setVisibility (View.VISIBLE);
        seeMoreButton.setText (getString(com.tibco.tibbr.android.R.string.no_messages_text));
        seeMoreButton.setVisibility (View.VISIBLE);
        seeMoreButton.setText (context.getString (com.tibco.tibbr.android.R.string.no_messages_text));
        customMessageContainer.setVisibility (View.GONE);
        getListView ().setVisibility (View.VISIBLE);
      }
    }
  };

  private BroadcastReceiver adapterRefreshReceiver = new BroadcastReceiver () {
    @Override
    public void onReceive (Context context, Intent intent) {
      messageAdapter.notifyDataSetChanged ();
    }
  };

  /**
   * The "messageModel" extra must be a Message2, or the cast throws.
   */
  private BroadcastReceiver addMessageReceiver = new BroadcastReceiver () {
    @Override
    public void onReceive (Context context, Intent intent) {
      Message message = new Message ();
      message.what = addMessageWhat;
      message.obj = (Message2)intent.getExtras ().get ("messageModel");
      messageHandler.sendMessage (message);
    }
  };

  /**
   * refreshWhat repeats refreshMessages; addMessageWhat and shareMessageWhat insert msg.obj at
   * index 0, so the newest post appears first.
   */
  private Handler messageHandler = new Handler () {
    @Override
    public void handleMessage (Message msg) {
      if (msg.what == refreshWhat) {
        messagesLoaded = true;
        messageList.setAdapter (messageAdapter);
        messageAdapter.loadMessages (false);
      }
      else if (msg.what == addMessageWhat) {
        messageAdapter.insertItem (msg.obj, 0);
        messageAdapter.notifyDataSetChanged ();
        // After an insert, unless a page is still loading, leaves the empty or loading state for
        // the visible list and a non-clickable "no more messages" footer. It reaches these views
        // through the adapter's listDelegate.
        if (!messageAdapter.isEmpty ()
          && footerSwitcher.getCurrentView () != loadingView) {
          messageAdapter.listDelegate.getListView ()
            .getEmptyView ().setVisibility (View.GONE);
          messageAdapter.listDelegate.getSeeMoreButton ()
            .setVisibility (View.VISIBLE);
          messageAdapter.listDelegate.getSeeMoreButton ()
            .setText (context
                .getString (com.tibco.tibbr.android.R.string.no_more_messages_text));
          messageAdapter.listDelegate.getCustomMessageContainer ()
            .setVisibility (View.GONE);
          messageAdapter.listDelegate.getListView ()
            .setVisibility (View.VISIBLE);
          messageAdapter.listDelegate.getSeeMoreButton ()
            .setClickable (false);
        }
      }
      else if (msg.what == shareMessageWhat) {
        messageAdapter.insertItem (msg.obj, 0);
        messageAdapter.notifyDataSetChanged ();
      }
    }
  };

  @Override
  public final void onActivityCreated (Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    showNewMessagesButton = (Button)getView().findViewById (com.tibco.tibbr.android.R.id.showNewMessages);
    this.showNewMessagesButton.setVisibility (View.GONE);

    this.listHelper = new EmptyListHelper (context);

    // android.R.id.list must be an ExtendedListView in list_messages, or the cast throws.
    this.messageList = (ExtendedListView)getView()
      .findViewById (android.R.id.list);
      this.messageList.setOnPositionChangedListener (this);
      
      this.loadingViewContainer = (RelativeLayout)getView().findViewById (com.tibco.tibbr.android.R.id.loading_view_container);
      this.loadingContainer = (RelativeLayout)getView().findViewById (com.tibco.tibbr.android.R.id.loadingContainer);
      this.loadingText = (TextView)getView().findViewById (com.tibco.tibbr.android.R.id.loadingText);
      this.loadingContainer.setVisibility (View.GONE);

      this.messageList.setFocusable (true);
      this.messageList.setClickable (true);

      AppSettings.setCurrentUrl (context.getResources ()
          .getString (com.tibco.tibbr.android.R.string.chat_history_menu_title));
      ((MainActivity)context).refreshLayout = (SwipeRefreshLayout)getView().findViewById (com.tibco.tibbr.android.R.id.swipe_container);
      ((MainActivity)context).refreshLayout.setColorSchemeResources (com.tibco.tibbr.android.R.color.green_event,
          com.tibco.tibbr.android.R.color.blue_public, com.tibco.tibbr.android.R.color.grey_black,
          com.tibco.tibbr.android.R.color.orange_notification);
      ((MainActivity)context).refreshLayout.setOnRefreshListener (new SwipeRefreshLayout.OnRefreshListener () {
        @Override
        public void onRefresh () {
          if (UIChatHistory.this.detailContainer.getVisibility () == View.VISIBLE) {
            ((MainActivity)context).adjustArcMenuLayout ();
          }

          // Checks connectivity before reloading; offline it stops both refresh indicators and
          // shows a toast, leaving the list as it is.
          ConnectivityManager cm =
              (ConnectivityManager)context.getSystemService (Context.CONNECTIVITY_SERVICE);
          NetworkInfo activeNetwork = cm.getActiveNetworkInfo ();
          boolean isConnected = activeNetwork != null && activeNetwork.isConnected ();
          if (!isConnected) {
            messageList.onRefreshComplete();
            ((MainActivity)context).refreshLayout.setRefreshing (false);
            Toast.makeText (context,
                context.getString (com.tibco.tibbr.android.R.string.no_internet_connection_error_text),
                Toast.LENGTH_SHORT).show ();
          } else {
            // Hides the new-messages prompt before the full reload.
            if (UIChatHistory.this.showNewMessagesButton.getVisibility () == View.VISIBLE)
            UIChatHistory.this.showNewMessagesButton.setVisibility (View.GONE);
            refreshMessages ();
          }
        }
      });
    // Each receiver requires the sender to hold APP_BROADCAST_PERMISSION; all five are
    // unregistered in onDestroy.
    IntentFilter refreshFilter = new IntentFilter ();
    refreshFilter.addAction ("refreshmywall");
    context.registerReceiver (refreshReceiver, refreshFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

    IntentFilter deleteFilter = new IntentFilter ();
    deleteFilter.addAction ("refreshmywallaftermessagedelete");
    context.registerReceiver (deleteReceiver, deleteFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

    IntentFilter shareFilter = new IntentFilter ();
    // This action only triggers an adapter redraw via adapterRefreshReceiver; shared posts
    // themselves arrive on the sharePostMessageModel action below.
    shareFilter.addAction ("com.tibco.tibbr.android.controllers.natives.four.MyWallFragment");
    context.registerReceiver (adapterRefreshReceiver, shareFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

    IntentFilter addMessageFilter = new IntentFilter ();
    addMessageFilter.addAction ("com.tibco.tibbr.android.addPostMessageModel");
    context.registerReceiver (addMessageReceiver, addMessageFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

    IntentFilter sharePostFilter = new IntentFilter ();
    sharePostFilter.addAction ("com.tibco.tibbr.android.sharePostMessageModel");
    context.registerReceiver (shareReceiver, sharePostFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

    // detailContainer is set only in this branch, so the paths that read it need a MainActivity
    // host.
    if (this.context instanceof MainActivity) {
      this.detailContainer = ((MainActivity)this.context).arcMenuLayout;
      this.detailContainer.setVisibility (View.VISIBLE);
      ((MainActivity)this.context).titleLayout.setVisibility (View.VISIBLE);
      ((MainActivity)this.context).showNotificationBadge ();
      ((MainActivity)this.context).screenTitle.setText ("");
      ((MainActivity)this.context).menuBackButton.setVisibility (View.GONE);
      ((MainActivity)this.context).menuBarContainer.setVisibility (View.VISIBLE);
      ((MainActivity)this.context).menuButton.setVisibility (View.GONE);
    }

    customMessageContainer = (RelativeLayout)getView()
      .findViewById (com.tibco.tibbr.android.R.id.customMessageContainer);
      customMessageContainer.setVisibility (View.GONE);
      customMessageContainer.bringToFront ();

    // Starts empty; rows come from loadMessages or from the cached responses in onNetworkChecked.
    ArrayList<Message2> messages = new ArrayList<Message2> ();
    this.messageAdapter = new MessageDataSource (this.context,
        com.tibco.tibbr.android.R.layout.list_row_messages_new, messages, -1, -1, -1, this);
    this.messageAdapter.isRefreshing = false;
    this.messageAdapter.listKey = "loadMessages";
    this.messageAdapter.requestDelegate = this;
    this.messageAdapter.setNotifyOnChange (true);
    this.messageAdapter.listType = "TIBBR_MESSAGES";
    this.messageAdapter.filterType = -909;
    this.messageAdapter.senderFilter = "CHATHISTORYMESSAGE";
    
    // The button and the loading view share one ViewSwitcher, which shows its first child
    // (seeMoreButton) first; the switcher is added as a non-selectable footer.
    this.seeMoreButton = (Button)View.inflate (this.context,
        com.tibco.tibbr.android.R.layout.view_see_more, null);
        this.seeMoreButton.setTag ("seeMore");
        this.loadingView = View.inflate (this.context, com.tibco.tibbr.android.R.layout.view_loading, null);
        this.loadingView.setTag ("progress");

        this.footerSwitcher = new ViewSwitcher (this.context);
        this.footerSwitcher.addView (this.seeMoreButton);
        this.footerSwitcher.addView (this.loadingView);
        this.seeMoreButton.setOnClickListener (seeMoreClickListener);
        this.messageList.addFooterView (this.footerSwitcher, null, false);
        this.messageList.setOnItemClickListener (this.itemClickListener);
        this.messageList.setChoiceMode (ListView.CHOICE_MODE_SINGLE);
        // While the adapter is empty, loadingViewContainer is shown in place of the list.
        this.messageList.setEmptyView (this.loadingViewContainer);
        this.messageList.setOnScrollListener (new AbsListView.OnScrollListener () {
          @Override
          public void onScrollStateChanged (AbsListView view, int scrollState) {
            // A touch scroll schedules an arc menu refresh only while detailContainer is visible.
            if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState) {
              if (UIChatHistory.this.detailContainer.getVisibility () == View.VISIBLE) {
                ((MainActivity)context).scheduleArcMenuRefresh ();
              }
            }
          }

          @Override
          public void onScroll (AbsListView view, int firstVisibleItem, int visibleItemCount,
              int totalItemCount) {
            //Dont perform the additional remote API call for last item, if
            //we have less than 15 records in the screen or if the last item
            //fetched and the last item showing on the screen matches

            if (totalItemCount > 15 && messageAdapter != null) {
              // Example: 20 rows plus the footer make totalItemCount 21. If lastSortId is 19 (21 -
              // 2), the else branch shows the "no more" text. Otherwise, once the last visible
              // position is 20 (20 + 1 == 21), and 22 is not lastSortId, and no load is running,
              // the next page is requested.
              if (messageAdapter.lastSortId != totalItemCount - 2) {
                if (messageList.getLastVisiblePosition () + 1 == totalItemCount) {
                  if ((messageList.getLastVisiblePosition () + 2) != messageAdapter.lastSortId) {
                    // Skips while the spinner shows, so only one page request runs at a time.
                    if (footerSwitcher.getCurrentView () != loadingView) {
                      messagesLoaded = false;
                      messageAdapter.loadMessages (true);
                    }
                  }
                }
              }
              else {
                UIChatHistory.this.seeMoreButton.setVisibility (View.VISIBLE);
                // listType is set to TIBBR_MESSAGES in onActivityCreated, so this screen takes the
                // messages text unless listType changes.
                if (messageAdapter.listType
                  .equalsIgnoreCase ("TIBBR_GLOBAL_ANNOUNCEMENT")) {
                  UIChatHistory.this.seeMoreButton
                    .setText (getString(com.tibco.tibbr.android.R.string.no_more_annaouncements_text));
                }
                else {
                  UIChatHistory.this.seeMoreButton
                    .setText (getString(com.tibco.tibbr.android.R.string.no_more_messages_text));
                }
                // Flips the footer back from the spinner to the button.
                if (footerSwitcher.getCurrentView () == loadingView) {
                  footerSwitcher.showPrevious ();
                }
              }
            }
          }
        });

        //check the connection; loads live messages or falls back to the cached responses
        asyncLoader =
            new NetworkCheckTask (this,
                this.context);
            // The task gets this fragment as its INetChecker; onNetworkChecked handles its result.
            asyncLoader.execute (new Object[0]);
  }

  @Override
  public final void onDestroy () {
    super.onDestroy();
    // unregisterReceiver throws for a receiver that is not registered, and the catch keeps that
    // from escaping onDestroy.
    try {
      context.unregisterReceiver (refreshReceiver);
      context.unregisterReceiver (adapterRefreshReceiver);
      context.unregisterReceiver (deleteReceiver);
      context.unregisterReceiver (addMessageReceiver);
      context.unregisterReceiver (shareReceiver);
    }
    catch (Exception e) {
      e.printStackTrace ();
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.tibco.tibbr.android.contracts.IListDelegate#getListView()
   */
  @Override
  public ListView getListView () {
    return messageList;
  }

  @Override
  public final Button getSeeMoreButton () {
    return this.seeMoreButton;
  }

  @Override
  public final ViewSwitcher getFooterSwitcher () {
    return this.footerSwitcher;
  }

  /* (non-Javadoc)
   * @see com.tibco.tibbr.android.contracts.IListDelegate#isRefreshing()
   */
  @Override
  public final boolean isRefreshing () {
    // True after refreshMessages or a refreshWhat message, false after a page request or
    // clearRefreshing.
    return this.messagesLoaded;
  }

  /* (non-Javadoc)
   * @see com.tibco.tibbr.android.contracts.IListDelegate#clearRefreshing()
   */
  @Override
  public final void clearRefreshing () {
    this.messagesLoaded = false;
  }

  @Override
  public final RelativeLayout getCustomMessageContainer () {
    return customMessageContainer;
  }

  @Override
  public final void onPause () {
    super.onPause();
  }

  @Override
  public final void onResume () {
    super.onResume();
  }

  @Override
  public void onRequestFailed (Object result, IURLRequest request) {

  }

  @Override
  public void onRequestFinished (IURLRequest request) {

  }

  @Override
  public final void onPositionChanged (ExtendedListView listView, int position, View scrollBarPanel) {
    this.storageHelper.updateScrollerItem (listView, position, scrollBarPanel);
  }

  @Override
  public final void onNetworkChecked (Object state) {
    // NETOK marks NetworkState as connected and starts a full reload; any other state reads cached
    // responses from the ".chathistory" folder.
    if (state.equals (NetworkCheckTask.ConnectionState.NETOK)) {
      NetworkState.isConnected = true;
      refreshMessages ();
    }
    else {
      //offline: fill the list from the cached responses
      NetworkState.isConnected = false;
      ArrayList<JSONObject> cachedObjects =  this.storageHelper.listCachedResponses (AppConstants.cacheDirectory + "/.chathistory");
      if (cachedObjects != null) {
        this.messageList.setAdapter (this.messageAdapter);
        // Walks from the last cached object to the first, so the adapter gets them in reverse of
        // the listing order. An empty list adds nothing and leaves the loading empty view showing.
        for (int i = (cachedObjects.size () - 1);i >= 0; i--) {
          Message2 cachedMessage = new Message2 (cachedObjects.get (i), this.context);
          this.messageAdapter.add (cachedMessage);
        }
      }
      else {
        // A null cache result hides the loading view and the list and shows customMessageContainer
        // instead.
        this.loadingViewContainer.setVisibility (View.GONE);
        this.messageList.setVisibility (View.GONE);
        this.customMessageContainer.setVisibility (View.VISIBLE);
      }
    }
  }
}
