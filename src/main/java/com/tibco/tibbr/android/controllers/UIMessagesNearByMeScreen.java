/*
 * Shows a list of nearby messages in a fragment, loading them through a MessageDataSource once a
 * NetworkCheckTask reports connectivity. Broadcasts from other screens refresh, trim, redraw or
 * prepend to the list. Most of them pass through uiHandler, so adapter changes happen on that
 * handler's thread. A footer ViewSwitcher alternates between a see-more button and a progress
 * view, and the scroll listener uses it to decide when to page. Receivers are registered in
 * onActivityCreated and unregistered in onDestroyView, and tapping a row opens a detail screen
 * whose result (request code 11) updates the reply count.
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
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.dafruits.android.library.widgets.ExtendedListView;
import com.dafruits.android.library.widgets.ExtendedListView.OnPositionChangedListener;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters.MessageDataSource;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.controllers.helpers.EmptyListHelper;
import com.tibco.tibbr.android.controllers.tablet.TabletMainActivity;
import com.tibco.tibbr.android.request.MessagePostTask;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;
import com.tibco.tibbr.android.utilities.NetworkCheckTask.ConnectionState;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import java.util.HashMap;
import com.tibco.tibbr.android.utilities.AppConstants;

/**
 * The IListDelegate methods let the adapter reach this screen's list, footer button, footer
 * switcher and custom message container, as the handler does through messagesAdapter.listDelegate.
 */
public class UIMessagesNearByMeScreen extends Fragment implements IListDelegate, INetChecker,
    OnPositionChangedListener, IRequestDelegate {

  private MessageDataSource messagesAdapter;

  private ExtendedListView messageList;

  private RelativeLayout loadingContainer;

  private RelativeLayout loadingViewContainer;

  private boolean refreshing;

  /**
   * Started at the end of onActivityCreated; its result comes back through onNetworkChecked.
   */
  private NetworkCheckTask dataLoader;

  /**
   * Set to the host activity in onCreateView. Every receiver is registered on it, so the same
   * object must be used to unregister them in onDestroyView.
   */
  Context hostContext;

  private EmptyListHelper connectionHelper;

  // Set when the list is loaded from the start, cleared when more messages
  // are requested
  boolean listReady;

  /**
   * The View that is displayed at the bottom of the MessageList when "see more"
   * is present.
   */
  Button seeMoreButton;

  /**
   * The View that is displayed at the bottom of the MessageList when the list
   * is loading more posts.
   */
  private View progressView;

  /**
   * Used control which View to display at the bottom of the MessageList. 0 for
   * "see more" button, 1 for progress.
   */
  private ViewSwitcher footerSwitcher;

  /**
   * Shown only when the network check fails, in place of the list and the loading view.
   */
  RelativeLayout customMessageContainer;

  private TextView loadingText;

  /**
   * The row most recently opened by openMessage. deleteReceiver removes it and onActivityResult
   * updates its reply count.
   */
  private Message2 selectedMessage;

  /**
   * Created in onCreateView with the host context; onPositionChanged uses it to update the scroll
   * header.
   */
  private TibbrUtils itemClickHelper;

  /** Arc menu container of the host activity, hidden on this screen */
  private FrameLayout topContainer;

  // Handler message codes for refresh, add and share events
  private int refreshWhat = 3;

  /**
   * Each receiver tags its Message with one of these codes, and handleMessage branches on the
   * value.
   */
  private int addMessageWhat = 4;

  protected int shareMessageWhat = 2;

  /**
   * Holds the selected messages
   */
  public static HashMap selectedMessages = new HashMap();

  /**
   * Hidden when the screen is set up and again when a pull-to-refresh starts while online.
   */
  public Button showNewMessagesButton;

  /**
   * OnClickListener for the SeeMore button. It will attempt to pull in
   * more messages after the last one.
   */
  private OnClickListener seeMoreListener = new OnClickListener() {
    // Clearing listReady first marks this as a paging load rather than a full reload, because
    // isRefreshing reports listReady to the adapter.
    public void onClick(View v) {
      listReady = false;
      messagesAdapter.loadMessages(true);
    }
  };

 /**
  * Receiver to receive refresh broadcasts.
  */
private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Posts to uiHandler rather than touching the list inside onReceive, so the reload runs in
      // the handler's refresh branch.
      Message message = new Message();
      message.what = refreshWhat;
      uiHandler.sendMessage(message);
    }
  };

  /**
   * Receiver to receive deletion refresh broadcasts.
   */
  private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Assumes the deleted message is the one last opened, because only selectedMessage is
      // removed.
      messagesAdapter.remove(selectedMessage);
      messageList.invalidate();
      // When the last row is gone, the loading empty view is hidden and the footer button shows
      // the no-messages text. The list stays visible so the footer can be seen.
      if ((null != messagesAdapter) && (true == messagesAdapter.self.isEmpty())) {
        // Messages are empty, show the no messages text in the footer
        getListView().getEmptyView().setVisibility(View.GONE);
        seeMoreButton.setVisibility(View.VISIBLE);
        seeMoreButton.setText(getString(R.string.no_messages_text));
        seeMoreButton.setVisibility(View.VISIBLE);
        seeMoreButton.setText(context.getString(R.string.no_messages_text));
        customMessageContainer.setVisibility(View.GONE);
        getListView().setVisibility(View.VISIBLE);
      }
    }
  };

  /**
   * Receiver to receive data changed broadcasts.
   */
  private BroadcastReceiver dataChangedReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Only redraws existing rows; no rows are added or removed.
      messagesAdapter.notifyDataSetChanged();
    }
  };

  /**
   * Receiver to receive post message changed broadcasts.
   */
  private BroadcastReceiver addMessageReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Message message = new Message();
      message.what = addMessageWhat;
      // The message model travels in the intent's "messageModel" extra and is passed to the
      // handler as msg.obj.
      message.obj = (Message2) intent.getExtras().get("messageModel");
      uiHandler.sendMessage(message);
    }
  };
  
  /**
   * Receiver to receive shared message broadcasts.
   */
  private BroadcastReceiver shareMessageReceiver = new BroadcastReceiver() {
    private Message2 messageModel;

    @Override
    public void onReceive(Context context, Intent intent) {
      Message message = new Message();
      message.what = shareMessageWhat;

      // The sender passes only an id, and the model is read from MessagePostTask.messageCache. A
      // missing extra defaults to 0.
      int messageId = intent.getIntExtra("messageId", 0);
      messageModel = (Message2) MessagePostTask.messageCache.get(messageId);
      
      message.obj = messageModel;
      uiHandler.sendMessage(message);
    }
  };
  
  /**
   * Handle all message passing between different threads here.
   */
  private Handler uiHandler = new Handler() {
    @Override
    public void handleMessage(final Message msg) {
      // Same steps as reloadMessages, except that the refreshing flag is left unchanged.
      if (msg.what == refreshWhat) {
        listReady = true;
        messageList.setAdapter(messagesAdapter);
        messagesAdapter.loadMessages(false);
      } else if (msg.what == addMessageWhat) {
        // Emptiness is read before the insert so the code can detect the change from no rows to
        // one row.
        boolean wasEmpty = messagesAdapter.isEmpty();
        // Index 0 places the new post at the top of the list.
        messagesAdapter.insertItem(msg.obj,0);
        messagesAdapter.notifyDataSetChanged();
        // For example, an empty list that receives a post now holds 1 row. If no page is loading,
        // the empty view is swapped for the list and the footer shows a non-clickable end-of-list
        // text, since the new post is the only item.
        if (wasEmpty && !messagesAdapter.isEmpty() && footerSwitcher.getCurrentView() != progressView) {
          messagesAdapter.listDelegate.getListView().getEmptyView().setVisibility(View.GONE);
          messagesAdapter.listDelegate.getSeeMoreButton().setVisibility(View.VISIBLE);
          messagesAdapter.listDelegate.getSeeMoreButton().setText(hostContext.getString(R.string.no_more_messages_text));

          messagesAdapter.listDelegate.getCustomMessageContainer().setVisibility(View.GONE);
          messagesAdapter.listDelegate.getListView().setVisibility(View.VISIBLE);
          messagesAdapter.listDelegate.getSeeMoreButton().setClickable(false);
        }
        
      } else if( msg.what == shareMessageWhat){
        // Shared posts are also prepended, but the empty-state views are not adjusted here.
        messagesAdapter.insertItem(msg.obj,0);
        messagesAdapter.notifyDataSetChanged();
      }
    }
  };

  // Reload the messages.
  private void reloadMessages() {
    // listReady true marks a full reload. Setting the adapter again resets the list, and
    // loadMessages(false) fetches from the start rather than appending.
    listReady = true;
    messageList.setAdapter(messagesAdapter);
    messagesAdapter.loadMessages(false);
    refreshing = false;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // attachToRoot is false because the fragment manager attaches the returned view to the
    // container.
    View messageListContentView = inflater.inflate(R.layout.list_messages, container, false);
    hostContext = getActivity();

    // Needs hostContext, so it must follow the assignment above.
    itemClickHelper = new TibbrUtils(hostContext);

    return messageListContentView;
  }
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Request code 11 matches both startActivityForResult calls in openMessage.
    if (requestCode == 11) {
      if (data != null) {
        // A reply count of -1 means the extra was absent, so only non-negative counts are applied.
        int replyCount = data.getIntExtra("replyCount", -1);
        if (selectedMessage != null && replyCount >= 0) {
          selectedMessage.repliesCount = replyCount;
          messagesAdapter.notifyDataSetChanged();
        } 
      } else {
        // Without result data the rows are still redrawn, so the read state set in openMessage
        // appears.
        if (selectedMessage != null) {
          selectedMessage.repliesCount = selectedMessage.repliesCount;
          messagesAdapter.notifyDataSetChanged();
        } 
      }
    }
  }


  public void openMessage(int position, boolean openReplyContainer) {
    
    // The position comes from the list itself, so it is resolved through the list's adapter, which
    // also accounts for the footer view.
    selectedMessage = (Message2) getListView().getAdapter().getItem(position);
    // When the arc menu is visible, the host adjusts its layout before the detail screen opens.
    if (topContainer.getVisibility() == View.VISIBLE) {
      ((MainActivity)hostContext).adjustArcMenuLayout();
    }
    if (selectedMessage != null) {
      // Messages of type "query" open the query detail screen and all other types open the reply
      // screen. Both branches mark the message read, clear its flags and make it the only entry in
      // selectedMessages.
      if (!selectedMessage.messageType.equalsIgnoreCase("query")) {
        selectedMessage.readState = "read";
        selectedMessage.flags = 0;
        selectedMessages.clear();
        selectedMessages.put(selectedMessage.id, selectedMessage);
        Intent intent = new Intent(hostContext, UIReplyScreen.class);
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        bundle.putBoolean("isOpenReplyContainer", openReplyContainer);
        bundle.putInt("messageId", selectedMessage.id);
        // The screen value tells the detail screen which list opened it.
        bundle.putString("screen", "UIMESSAGENEARMESCREEN");
        intent.putExtras(bundle);
        startActivityForResult(intent, 11);
        
        HashMap<String,String> hashMap = new HashMap<String,String>();
        hashMap.put("parent_id", String.valueOf(AppSettings.getLoggedInUserId()));
        AppSettings androidContext = AppSettings.getInstance();
       
      } else if (selectedMessage.messageType.equalsIgnoreCase("query")) {
        selectedMessage.readState = "read";
        selectedMessage.flags = 0;
        selectedMessages.clear();
        selectedMessages.put(selectedMessage.id, selectedMessage);
        Intent queryIntent = new Intent(hostContext, UIQueryMessageDetailScreen.class);
        Bundle queryBundle = new Bundle();
        queryBundle.putInt("position", position);
        queryBundle.putInt("messageId", selectedMessage.id);
        queryBundle.putBoolean("isOpenReplyContainer", openReplyContainer);
        queryBundle.putString("screen", "UIMESSAGENEARMESCREEN");
        queryIntent.putExtras(queryBundle);
        startActivityForResult(queryIntent, 11);
        
        HashMap<String,String> hashMap = new HashMap<String,String>();
        hashMap.put("parent_id", String.valueOf(AppSettings.getLoggedInUserId()));
        AppSettings androidContext = AppSettings.getInstance();
       
      }

    }
  }

  /**
   * Called when the scroll position of the list changes, to update the
   * dynamic header.
   *
   * @param listView
   *            the {@link ExtendedListView} used for scrolling
   * @param visibleItem
   *            the current item position
   * @param headerView
   *            the view to update
   */
  @Override
  public void onPositionChanged(ExtendedListView listView, int visibleItem,
      View headerView) {
    // Header updates for the scroll position are delegated entirely to TibbrUtils.
    itemClickHelper.updateScrollerItem(listView, visibleItem, headerView);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    showNewMessagesButton = (Button) getView().findViewById(R.id.showNewMessages);
    showNewMessagesButton.setVisibility(View.GONE);  
    connectionHelper = new EmptyListHelper(hostContext);
    // The list uses the platform's standard list id.
    messageList = (ExtendedListView) getView().findViewById(android.R.id.list);
    messageList.setOnPositionChangedListener(this);

    // Set up the loading view and controller.
    loadingViewContainer = (RelativeLayout) getView().findViewById(R.id.loading_view_container);
    loadingContainer = (RelativeLayout) getView().findViewById(R.id.loadingContainer);
    loadingText = (TextView) getView().findViewById(R.id.loadingText);
    // This container stays hidden; loadingViewContainer is used instead as the list's empty view
    // further down.
    loadingContainer.setVisibility(View.GONE);
    messageList.setFocusable(true);
    messageList.setClickable(true);

    // Setup the refresh layout
    final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_container);
    // Gives MainActivity a handle on this refresh layout; tablet hosts do not receive one.
    if (hostContext instanceof MainActivity) {
      ((MainActivity)hostContext).refreshLayout = refreshLayout;
    }
    refreshLayout.setColorSchemeResources(R.color.green_event, R.color.blue_public, R.color.grey_black, R.color.orange_notification);
    refreshLayout.setOnRefreshListener(new OnRefreshListener() {
      @Override
      public void onRefresh() {
    	// Connectivity is checked synchronously before refreshing. When offline, both the list and
    	// the swipe layout end their refresh indicators so the spinner stops.
    	ConnectivityManager connectivityManager = (ConnectivityManager) hostContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo == null || !activeNetInfo.isConnected()) {
          messageList.onRefreshComplete();
          refreshLayout.setRefreshing(false);
        } else {
          if(showNewMessagesButton.getVisibility() == View.VISIBLE){
            showNewMessagesButton.setVisibility(View.GONE);
          }
          reloadMessages();
        }
      }
    });

    // Register the refresh receiver.
    IntentFilter refreshFilter = new IntentFilter();
    refreshFilter.addAction("refreshmywall");
    // Registered with the app broadcast permission, so only senders that hold it can deliver these
    // actions.
    hostContext.registerReceiver(refreshReceiver, refreshFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

    // Register the delete receiver.
    IntentFilter deleteRefreshFilter = new IntentFilter();
    deleteRefreshFilter.addAction("refreshmywallaftermessagedelete");
    hostContext.registerReceiver(deleteReceiver, deleteRefreshFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

    // Register the dataChanged receiver.
    IntentFilter dataChagnedFilter = new IntentFilter();
    // This action only triggers a redraw of existing rows through dataChangedReceiver.
    dataChagnedFilter.addAction("com.tibco.tibbr.android.controllers.natives.four.MyWallFragment");
    hostContext.registerReceiver(dataChangedReceiver, dataChagnedFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
    
    // Register the dataShare receiver.
    IntentFilter shareAction = new IntentFilter();
    shareAction.addAction("com.tibco.tibbr.android.sharePostMessageModel");
    hostContext.registerReceiver(shareMessageReceiver, shareAction, AppConstants.APP_BROADCAST_PERMISSION, null);
    
    // Register the dataAdd receiver.
    IntentFilter addFilter = new IntentFilter();
    addFilter.addAction("com.tibco.tibbr.android.addPostMessageModel");
    hostContext.registerReceiver(addMessageReceiver, addFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
    
    // Get the top container and initially hide it
    if (hostContext instanceof MainActivity) {
      topContainer = ((MainActivity)hostContext).arcMenuLayout;
      topContainer.setVisibility(View.GONE);
      ((MainActivity)hostContext).showNotificationBadge();
      ((MainActivity)hostContext).screenTitle.setText(R.string.phoneB_messages_near_me);
      ((MainActivity)hostContext).screenTitle.setVisibility(View.VISIBLE);
      ((MainActivity)hostContext).menuBackButton.setVisibility(View.VISIBLE);
      ((MainActivity)hostContext).menuButton.setVisibility(View.GONE);
      ((MainActivity)hostContext).menuBarContainer.setVisibility(View.GONE);
      ((MainActivity)hostContext).menuBackButton.setOnClickListener(new OnClickListener() {
        
        @Override
        public void onClick(View v) {
          ((MainActivity)hostContext).callLocationScreen();
        }
      });
    }else if(hostContext instanceof TabletMainActivity){
      topContainer = ((TabletMainActivity)hostContext).arcMenuContainer;
      topContainer.setVisibility(View.GONE);
      ((TabletMainActivity)hostContext).showNotificationBadge();
      ((TabletMainActivity)hostContext).screenTitleText.setText("");
      ((TabletMainActivity)hostContext).menuBackIcon.setVisibility(View.VISIBLE);
      ((TabletMainActivity)hostContext).searchImage.setVisibility(View.GONE);
      ((TabletMainActivity)hostContext).menuBarContainer.setVisibility(View.GONE);
      ((TabletMainActivity)hostContext).menuBackIcon.setOnClickListener(new OnClickListener() {
        
        @Override
        public void onClick(View v) {
          ((TabletMainActivity)hostContext).showLocationScreen();
        }
      });
    }

    // reference custom message container
    customMessageContainer = (RelativeLayout) getView().findViewById(R.id.customMessageContainer);
    // Brought to front so the no-network message draws above the list when shown.
    customMessageContainer.setVisibility(View.GONE);
    customMessageContainer.bringToFront();

    // Setup the adapter
    ArrayList<Message2> messages = new ArrayList<Message2>();
    // The adapter starts with an empty list and receives this fragment as its list delegate; rows
    // arrive later through loadMessages.
    messagesAdapter = new MessageDataSource(hostContext,
        R.layout.list_row_messages_new, messages,
        -1, -1, -1,
        this);
    messagesAdapter.isRefreshing = false;
    messagesAdapter.listKey = "loadMessages";
    messagesAdapter.requestDelegate = this;
    messagesAdapter.setNotifyOnChange(true);
    // Together with senderFilter, this value is handed to the adapter as is to choose which
    // messages it loads.
    messagesAdapter.filterType = -444;
    messagesAdapter.senderFilter = "MYNEARBYMESSAGES";

    // Setup the footer of the ListView: a see more button and a progress
    // view.
    seeMoreButton = (Button) View.inflate(hostContext,
        R.layout.view_see_more, null);
    // Both footer views are tagged so other code can tell them apart by tag.
    seeMoreButton.setTag("seeMore");
    progressView = View.inflate(hostContext,
        R.layout.view_loading, null);
    progressView.setTag("progress");
    // The order of addView sets the indices: child 0 is the see-more button and child 1 is the
    // progress view, so showPrevious returns to the button.
    footerSwitcher = new ViewSwitcher(hostContext);
    footerSwitcher.addView(seeMoreButton);
    footerSwitcher.addView(progressView);
    seeMoreButton.setOnClickListener(seeMoreListener);

    // Associate the footer and the adapter.
    messageList.addFooterView(footerSwitcher, null, false);
    messageList.setOnItemClickListener(itemClickListener);
    messageList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    // The loading container is shown while the adapter has no rows.
    messageList.setEmptyView(loadingViewContainer);

    // Load more messages when the last item is reached, or show the
    // end-of-list text when everything is loaded.
    OnScrollListener scrollListener = new OnScrollListener() {
      
      /**
       * Is called when the list is scrolling.
       */
      public void onScroll(final AbsListView view,
          final int firstVisibleItem, final int visibleItemCount,
          final int totalItemCount) {

        // Paging logic runs only once there are more than 15 items, counting the footer.
        if ((totalItemCount > 15) && (messagesAdapter != null)) {
          // Check if we reached the end of page
          if (messagesAdapter.lastSortId == (totalItemCount - 2)) {
            // Show the see more button
            seeMoreButton.setVisibility(View.VISIBLE);
            // Check if this is the announcements list
            if (messagesAdapter.listType.equalsIgnoreCase("TIBBR_GLOBAL_ANNOUNCEMENT")) {
              seeMoreButton.setText(getString(R.string.no_more_annaouncements_text));
            } else {
              seeMoreButton.setText(getString(R.string.no_more_messages_text));
            }
            // Returns the footer from the progress view to the button once the end is reached.
            if (footerSwitcher.getCurrentView() == progressView) {
              footerSwitcher.showPrevious();
            }
          } else if (((messageList.getLastVisiblePosition() + 1) == totalItemCount)
              && (((messageList.getLastVisiblePosition() + 2) != messagesAdapter.lastSortId))
              && (footerSwitcher.getCurrentView() != progressView)) {
            

            listReady = false;
            messagesAdapter.loadMessages(true);
          }
        }
      }

      /**
       * Is called when the list state changes (i.e. scrolling, idle, etc.)
       * changes.
       */
      public void onScrollStateChanged(final AbsListView view, final int scrollState) {

      }

    };
    messageList.setOnScrollListener(scrollListener);

    // Load messages only if there is network connectivity.
    dataLoader = new NetworkCheckTask(this, hostContext);
    dataLoader.execute();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Each receiver was registered exactly once in onActivityCreated; they are all released here
    // because the list views they touch are gone.
    hostContext.unregisterReceiver(refreshReceiver);
    hostContext.unregisterReceiver(dataChangedReceiver);
    hostContext.unregisterReceiver(deleteReceiver);
    hostContext.unregisterReceiver(addMessageReceiver);
    hostContext.unregisterReceiver(shareMessageReceiver);
  }

  @Override
  public ListView getListView() {
    return messageList;
  }

  @Override
  public void onNetworkChecked(Object state) {
    // When the network is reachable the list loads from the start. Otherwise the loading view and
    // list are hidden and the custom message is shown.
    if (state.equals(ConnectionState.NETOK)) {
      reloadMessages();
    } else {
      loadingViewContainer.setVisibility(View.GONE);
      messageList.setVisibility(View.GONE);
      customMessageContainer.setVisibility(View.VISIBLE);
    }
  }

  private OnItemClickListener itemClickListener = new OnItemClickListener() {
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // A row tap opens the message with the reply container closed.
      openMessage(position, false);
    };
  };

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public Button getSeeMoreButton() {
    return seeMoreButton;
  }

  @Override
  public ViewSwitcher getFooterSwitcher() {
    return footerSwitcher;
  }

  @Override
  public boolean isRefreshing() {
    // Reports listReady: true after a full reload, false while a further page is being requested.
    return listReady;
  }

  @Override
  public void clearRefreshing() {
    listReady = false;
  }

  @Override
  public RelativeLayout getCustomMessageContainer() {
    return customMessageContainer;
  }

  /**
   * Completion and failure of adapter requests trigger no action on this screen.
   */
  @Override
  public void onRequestFinished(IURLRequest request) {

  }

  @Override
  public void onRequestFailed(Object request, IURLRequest failedRequest) {

  }

}
