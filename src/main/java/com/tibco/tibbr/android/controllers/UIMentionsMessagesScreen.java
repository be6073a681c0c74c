/*
 * Lists the messages that mention the signed-in user, backed by a MessageDataSource with list type
 * TIBBR_MENTIONS. onCreateView stores the context, and onActivityCreated builds the list, footer,
 * pull-to-refresh and five broadcast receivers, then starts a NetworkCheckTask. Its answer in
 * onNetworkChecked either loads from the server through reloadMessages or fills the list from
 * cached JSON files. The refresh, add and share receivers only post what-coded messages to
 * messageHandler, which then changes the adapter. Opening a row starts a detail activity with
 * request code 11, and onActivityResult writes the returned reply count back into that row.
 */
package com.tibco.tibbr.android.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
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
 * Fragment class which displays all the messages where current logged in user is mention into
 * the message text.
 *
 *
 */

public class UIMentionsMessagesScreen extends Fragment implements ExtendedListView.OnPositionChangedListener, IListDelegate, INetChecker, IRequestDelegate{

	/**Adapter for the list*/
	private MessageDataSource messagesAdapter;
	/** List view for displaying messages.*/
	private ExtendedListView listView;
	/** See more button for list view*/
	Button seeMoreButton;
	/** Loading container view for list view */
	private RelativeLayout loadingContainer;
	/** Loading view container widget */
	private RelativeLayout loadingViewContainer;
	/** Loading text view */
	private TextView loadingText;

	/** Used to know if adapter instantiate first time*/
	boolean adapterLoaded;

	/**
	 * The switcher holds the see-more button as child 0 and the loading footer as child 1;
	 * comparing getCurrentView() with loadingFooterView is how the code tells a page load is
	 * already showing.
	 */
	private ViewSwitcher footerSwitcher;
	private View loadingFooterView;

	/**
	 * Shown only when the device is offline and no cached mentions exist; otherwise kept hidden.
	 */
	RelativeLayout noMessagesContainer;
	public Button showNewMessagesButton;

	private NetworkCheckTask networkCheckTask;

	/**Used to check whether refresh is clicked or not*/
	private boolean isRefreshing;
	/* classic helper */
	private EmptyListHelper listHelper;
	/**Handler what constant for refresh message */
	private int refreshWhat = 3;
	/**Handler what constant for add message */
	private int addMessageWhat = 4;
	/**
	 * Used both to update the scroll bar panel and to read cached responses when offline.
	 */
	private TibbrUtils fileReader;
	/**
	 * The three what codes (share 2, refresh 3, add 4) must stay distinct, because messageHandler
	 * picks its branch by comparing msg.what against each one.
	 */
	protected int shareMessageWhat = 2;

	/**
	 * Static, so it is shared by every instance; openMessage clears it before each put, so it
	 * holds at most the one message being opened, keyed by its id.
	 */
	public static HashMap<Integer, Message2> messagesById = new HashMap<Integer, Message2>();

	/**
	 * The last row opened; the activity result and the delete receiver both act on this message.
	 */
	private Message2 selectedMessage;
	Context context;

	/**
	 * Used to re-load the messages again.
	 */
	private void reloadMessages(){
		// isRefreshing() reports this flag to the adapter, so true marks a full reload rather than
		// a paging load.
		adapterLoaded = true;
		listView.setAdapter(messagesAdapter);
		// false asks for a fresh first load rather than the next page, which the see-more and
		// scroll paths request with true.
		messagesAdapter.loadMessages(false);
		isRefreshing = false;
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(com.tibco.tibbr.android.R.layout.list_messages, container, false);
		// The context is captured here and used throughout onActivityCreated, so this method must
		// run first.
		context = getActivity();
		fileReader = new TibbrUtils(context);
		return v;
	}


	/**
     * {@inheritDoc}
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data){

    	super.onActivityResult(requestCode,resultCode,data);

    	// 11 is the request code both branches of openMessage pass to startActivityForResult.
    	if(requestCode == 11){

    		if(data != null){

    			// -1 means the extra was absent, so only a real count is applied; for example, a
    			// returned replyCount of 3 sets repliesCount to 3 and redraws the rows.
    			int replyCount = data.getIntExtra("replyCount", -1);

    			if(selectedMessage != null){
    				if(replyCount >= 0){
	    				selectedMessage.repliesCount = replyCount;
	    				messagesAdapter.notifyDataSetChanged();
	    			}
    			}

    		}else{

    			// Without result data the rows are still redrawn, so read-state changes made in
    			// openMessage show on return.
    			if(selectedMessage != null){
    				selectedMessage.repliesCount = selectedMessage.repliesCount;
    				messagesAdapter.notifyDataSetChanged();
    			}

    		}

    	}

    }

    /**
     * Receiver that adds a shared message to the list.
     */
	private BroadcastReceiver shareReceiver = new BroadcastReceiver(){

		private Message2 cachedMessage;

		@Override
		public final void onReceive(Context context, Intent intent) {
			Message msg = new Message();
			msg.what = shareMessageWhat;
			// A missing id defaults to 0; whatever the cache returns for that id is passed on
			// unchanged as msg.obj.
			int messageId = intent.getIntExtra("messageId", 0);
			//take a look in the cache
			cachedMessage = (Message2) MessagePostTask.messageCache.get( messageId );
			msg.obj = cachedMessage;
			// The Handler was created with the looper of the thread that built this fragment, so
			// the insert runs there rather than inside the receiver.
			messageHandler.sendMessage(msg);
		}

	};


	/**
	 * See more click listener
	 */
	private View.OnClickListener seeMoreListener = new View.OnClickListener(){

		@Override
		public final void onClick(View v) {

			/* update list */
			adapterLoaded = false;
			messagesAdapter.loadMessages(true);

		}

	};

	/**
	 * List view item click listener
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener(){

		@Override
		public final void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Row taps open the message without the reply box; openMessage is public so other
			// callers can pass true to open it with the box shown.
			openMessage(position, false);
		}

	};
	private FrameLayout toolbarContainer;

	public final void openMessage(int position, boolean isOpenReplyContainer){

		// The arc menu is adjusted before leaving only while the toolbar is showing.
		if(toolbarContainer.getVisibility() == View.VISIBLE){
			((MainActivity)context).adjustArcMenuLayout();
		}
		// The row comes from the list view's adapter, so position must index the same rows the
		// list shows.
		selectedMessage = (Message2) getListView().getAdapter().getItem(position);

		if(selectedMessage != null){

		  // Query messages open UIQueryMessageDetailScreen and all others open UIReplyScreen; both
		  // branches first mark the message read and clear its flags locally, so the row looks
		  // read on return.
		  if(!selectedMessage.messageType.equalsIgnoreCase("query")){

		    selectedMessage.readState = "read";
		    selectedMessage.flags = 0;
		    messagesById.clear();
		    messagesById.put(selectedMessage.id, selectedMessage);

		    Intent intent = new Intent(context, UIReplyScreen.class);
		    Bundle bundle = new Bundle();
		    bundle.putInt("position", position);
		    bundle.putInt("messageId", selectedMessage.id);
		    bundle.putBoolean("isOpenReplyContainer", isOpenReplyContainer);
		    // The screen extra tells the opened activity which list it was started from.
		    bundle.putString("screen", "UIMENTIONMESSAGESCREEN");
		    intent.putExtras(bundle);
		    startActivityForResult(intent, 11);
		    HashMap parameters = new HashMap();
		    parameters.put("parent_id", String.valueOf(AppSettings.getLoggedInUserId()));
		    AppSettings.getInstance();

     	  }else{

     		 /* open query detail screen */
     		    selectedMessage.readState = "read";
     		    selectedMessage.flags = 0;
     		    messagesById.clear();
     		    messagesById.put(selectedMessage.id, selectedMessage);

     		    Intent intent = new Intent(context, UIQueryMessageDetailScreen.class);
     		    Bundle bundle = new Bundle();
     		    bundle.putInt("position", position);
     		    bundle.putInt("messageId", selectedMessage.id);
     		    bundle.putBoolean("isOpenReplyContainer", isOpenReplyContainer);
     		    bundle.putString("screen", "UIMENTIONMESSAGESCREEN");
     		    intent.putExtras(bundle);
     		    startActivityForResult(intent, 11);
     		    HashMap parameters = new HashMap();
     		    parameters.put("parent_id", String.valueOf(AppSettings.getLoggedInUserId()));
     		    AppSettings.getInstance();
     	  }

		}

	}

	@Override
	public final void onPositionChanged(ExtendedListView listView, final int position, View scrollBarPanel) {
	   // Delegates to TibbrUtils, which updates the scroll bar panel for the given position.
	   fileReader.updateScrollerItem(listView, position, scrollBarPanel);
	}
	
	 /* My wall refresh receiver */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver(){
		@Override
		public final void onReceive(Context context, Intent intent) {
			Message msg = new Message();
			msg.what = refreshWhat;
			// The receiver carries no data; the reload itself happens in messageHandler.
			messageHandler.sendMessage(msg);
		}
    };
    /* My wall delete receiver */
    private BroadcastReceiver deleteReceiver = new BroadcastReceiver(){

		@Override
		public final void onReceive(Context context, Intent intent) {

			// Removes whichever message was opened last, so this receiver relies on the delete
			// having been made from that message's screen.
			messagesAdapter.remove(selectedMessage);

			listView.invalidate();

			// When the list becomes empty, the empty view is hidden and the footer button shows
			// the no-messages text instead, while the list stays visible so the footer can be
			// seen.
			if(messagesAdapter != null && messagesAdapter.self.isEmpty()){
      		  UIMentionsMessagesScreen.this.getListView().getEmptyView().setVisibility(View.GONE);
      		  seeMoreButton.setVisibility(View.VISIBLE);
      		  seeMoreButton.setText(getString(com.tibco.tibbr.android.R.string.no_messages_text));
               seeMoreButton.setVisibility(View.VISIBLE);
               seeMoreButton.setText(context.getString(com.tibco.tibbr.android.R.string.no_messages_text));
               noMessagesContainer.setVisibility(View.GONE);
               UIMentionsMessagesScreen.this.getListView().setVisibility(View.VISIBLE);
      	   }

		}

    };

    /**
     * Receiver that refreshes the list when a wall changes
     */
   private BroadcastReceiver wallChangedReceiver = new BroadcastReceiver() {
     // Only redraws the current rows; no messages are reloaded or inserted.
     @Override
    public final void onReceive(Context context, Intent intent) {
        // Update the list
        messagesAdapter.notifyDataSetChanged();
    }
   };

   /**
	 * Broadcast receiver for adding the new message.
	 */
	    /* Add message receiver */
	private  BroadcastReceiver addMessageReceiver = new BroadcastReceiver(){

	    @Override
	    public final void onReceive(Context context, Intent intent) {

	      	Message msg = new Message();
	        msg.what = addMessageWhat;
	        // The new message arrives as the messageModel extra and is handed to the handler for
	        // insertion at the top.
	        Message2 messageModel = (Message2) intent.getExtras().get("messageModel");
	        msg.obj = messageModel;
	        messageHandler.sendMessage(msg);
	        }
	  };


	   private Handler messageHandler = new Handler() {

	      @Override
	      public final void handleMessage(android.os.Message msg) {

	    	  // Same steps as reloadMessages except that the isRefreshing field is not reset.
	    	  if(msg.what == refreshWhat){
	    		  adapterLoaded = true;
	    		  listView.setAdapter(messagesAdapter);
	    		  messagesAdapter.loadMessages(false);
	    	  }else if(msg.what == addMessageWhat){

	    		  // Emptiness is read before the insert so the first message added to an empty
	    		  // list can switch off the empty state; for example, an empty list with the
	    		  // see-more footer showing gets its empty view hidden and a footer reading
	    		  // no-more-messages that cannot be clicked.
	    		  boolean wasEmpty = messagesAdapter.isEmpty();
	    		  messagesAdapter.insertItem(msg.obj, 0);
	    		  messagesAdapter.notifyDataSetChanged();

	    		  // The switch is skipped while the loading footer is current, so a page load in
	    		  // progress is not overridden.
	    		  if (wasEmpty && !messagesAdapter.isEmpty() && !(footerSwitcher.getCurrentView() == loadingFooterView)){
		   			    messagesAdapter.listDelegate.getListView().getEmptyView().setVisibility(View.GONE);
		   				messagesAdapter.listDelegate.getSeeMoreButton().setVisibility(View.VISIBLE);
		   				messagesAdapter.listDelegate.getSeeMoreButton().setText(context.getString(com.tibco.tibbr.android.R.string.no_more_messages_text));
		   				messagesAdapter.listDelegate.getCustomMessageContainer().setVisibility(View.GONE);
		   				messagesAdapter.listDelegate.getListView().setVisibility(View.VISIBLE);
		   				messagesAdapter.listDelegate.getSeeMoreButton().setClickable(false);
		  		   }
	    	  }else if(msg.what == shareMessageWhat){
	    		  // Shared messages are inserted at the top without the empty-state handling used
	    		  // for added messages.
	    		  messagesAdapter.insertItem(msg.obj, 0);
	    		  messagesAdapter.notifyDataSetChanged();
	    	  }


	      }
	   };

	@Override
    public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Hidden at start; a pull refresh also hides it if it has become visible.
		showNewMessagesButton = (Button)getView().findViewById(com.tibco.tibbr.android.R.id.showNewMessages);
		showNewMessagesButton.setVisibility(View.GONE);

		/* Initialize the list helper */
		listHelper = new EmptyListHelper(context);

		listView = (ExtendedListView) getView().findViewById(android.R.id.list);
		listView.setOnPositionChangedListener(this);
		loadingViewContainer = (RelativeLayout) getView().findViewById(com.tibco.tibbr.android.R.id.loading_view_container);

		loadingContainer = (RelativeLayout) getView().findViewById(com.tibco.tibbr.android.R.id.loadingContainer);
		loadingText = (TextView) getView().findViewById(com.tibco.tibbr.android.R.id.loadingText);
		loadingContainer.setVisibility(View.GONE);

		listView.setFocusable(true);
		listView.setClickable(true);

		AppSettings.setCurrentUrl(AppSettings.getUserFullName());

		((MainActivity)context).refreshLayout = (SwipeRefreshLayout) getView().findViewById(com.tibco.tibbr.android.R.id.swipe_container);
    	((MainActivity)context).refreshLayout.setColorSchemeResources(com.tibco.tibbr.android.R.color.green_event, com.tibco.tibbr.android.R.color.blue_public, com.tibco.tibbr.android.R.color.grey_black, com.tibco.tibbr.android.R.color.orange_notification);

    	((MainActivity)context).refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {


			// The refresh layout lives on MainActivity, so this listener only works when the host
			// is a MainActivity.
			@Override
			public final void onRefresh() {
				if(toolbarContainer.getVisibility() == View.VISIBLE){
					((MainActivity)context).adjustArcMenuLayout();
				}

				ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			 	// A null active network means no connection, so both the list's and the swipe
			 	// layout's refresh indicators are stopped and a toast is shown instead of loading.
			 	if(conMgr.getActiveNetworkInfo() == null){
					listView.onRefreshComplete();
					((MainActivity)context).refreshLayout.setRefreshing(false);
					Toast.makeText(context, context.getString(com.tibco.tibbr.android.R.string.no_internet_connection_error_text), Toast.LENGTH_SHORT).show();
				}else{
					if(showNewMessagesButton.getVisibility() == View.VISIBLE){
						showNewMessagesButton.setVisibility(View.GONE);
					}
					reloadMessages();
				}

			}

		});

    	/* Register broadcast receivers */
    	/* Register refresh receiver */
        IntentFilter refreshFilter = new IntentFilter( );
        refreshFilter.addAction("refreshmywall");
        // Registered with the app broadcast permission, so only senders holding that permission
        // can deliver; each of the five receivers is unregistered in onDestroy.
        context.registerReceiver(refreshReceiver, refreshFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

        /* Register delete receiver */
        IntentFilter deleteFilter = new IntentFilter( );
        deleteFilter.addAction("refreshmywallaftermessagedelete");
        context.registerReceiver(deleteReceiver, deleteFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
        /* Register wall changed receiver */
        IntentFilter wallChangedFilter = new IntentFilter();
    wallChangedFilter.addAction("com.tibco.tibbr.android.controllers.natives.four.MyWallFragment");
        context.registerReceiver(wallChangedReceiver, wallChangedFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

      /* Register for shared message */
    IntentFilter sharePostMessageModel = new IntentFilter( );
      sharePostMessageModel.addAction("com.tibco.tibbr.android.sharePostMessageModel");
      context.registerReceiver(shareReceiver, sharePostMessageModel, AppConstants.APP_BROADCAST_PERMISSION, null);

      /** Register for Add Message  */
    IntentFilter addMesssage = new IntentFilter( );
      addMesssage.addAction("com.tibco.tibbr.android.addPostMessageModel");
      context.registerReceiver(addMessageReceiver, addMesssage, AppConstants.APP_BROADCAST_PERMISSION, null);

		// toolbarContainer is assigned only here, and the click, scroll and refresh paths all read
		// its visibility.
		if(context instanceof MainActivity){
			toolbarContainer = ((MainActivity)context).arcMenuLayout;
			toolbarContainer.setVisibility(View.VISIBLE);
			((MainActivity)context).titleLayout.setVisibility(View.VISIBLE);
			((MainActivity)context).showNotificationBadge();

		    /* Screen title */
			((MainActivity)context).screenTitle.setText("");

			/* Menu back button */
			((MainActivity)context).menuBackButton.setVisibility(View.GONE);

			/* Menu icon */
			((MainActivity)context).menuBarContainer.setVisibility(View.VISIBLE);


			/* Menu button */
			((MainActivity)context).menuButton.setVisibility(View.GONE);
		}

		noMessagesContainer = (RelativeLayout) getView().findViewById(com.tibco.tibbr.android.R.id.customMessageContainer);
		noMessagesContainer.setVisibility(View.GONE);
		noMessagesContainer.bringToFront();

		ArrayList<Message2> messages = new ArrayList<Message2>();
        // The adapter starts with an empty list and this fragment as its list delegate, which is
        // how it reaches getListView, getSeeMoreButton and the footer.
        messagesAdapter = new MessageDataSource(context,
                com.tibco.tibbr.android.R.layout.list_row_messages_new, messages, -1, -1, -1, this);
        messagesAdapter.isRefreshing = false;
        messagesAdapter.listKey = "loadMessages";
        messagesAdapter.requestDelegate = this;
        messagesAdapter.setNotifyOnChange(true);
        messagesAdapter.filterType = -63;

        toolbarContainer.setVisibility(View.VISIBLE);
        messagesAdapter.listType = "TIBBR_MENTIONS";
        messagesAdapter.senderFilter = "MENSTIONMESSAGES";

		/* add see more / loading footer below the list */
		seeMoreButton = (Button) View.inflate(context, com.tibco.tibbr.android.R.layout.view_see_more, null);
		// The tags let code holding a footer child tell the see-more button from the progress
		// view.
		seeMoreButton.setTag("seeMore");
		loadingFooterView =  View.inflate(context, com.tibco.tibbr.android.R.layout.view_loading, null);
		loadingFooterView.setTag("progress");
		footerSwitcher = new ViewSwitcher(context);
		// Adding see-more first makes it the view shown at start; showPrevious in onScroll returns
		// to it from the loading view.
		footerSwitcher.addView(seeMoreButton);
		footerSwitcher.addView(loadingFooterView);
		seeMoreButton.setOnClickListener(seeMoreListener);
		// The footer is added with no data and as not selectable, so item clicks never reach it.
		listView.addFooterView(footerSwitcher, null, false);
		listView.setOnItemClickListener(itemClickListener);
		listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		// The loading container is the empty view, so it shows whenever the adapter has no rows.
		listView.setEmptyView(loadingViewContainer);

		// Set scroll listener
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public final void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only a finger-driven scroll schedules an arc menu refresh; flings and idle
				// states do not.
				if(AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState){
					if(toolbarContainer.getVisibility() == View.VISIBLE){
						((MainActivity)context).scheduleArcMenuRefresh();

					}
				}

			}
			@Override
			public final void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			    // Paging is considered only when there are more than 15 rows, counting the footer.
			    if(totalItemCount > 15 && messagesAdapter != null){
    				// When lastSortId equals totalItemCount - 2 no more loading is started; for
    				// example, with 21 rows a lastSortId of 19 takes the else branch.
    				if (messagesAdapter.lastSortId != totalItemCount - 2 ) {
    					// Otherwise the next page loads once the last row is visible and no load
    					// is showing; with 21 rows, a last visible position of 20 gives 20 + 1 ==
    					// 21, so it loads unless lastSortId is 22.
    					if( (listView.getLastVisiblePosition() + 1 == totalItemCount ) &&
    							( listView.getLastVisiblePosition() + 2 != messagesAdapter.lastSortId ) &&
    							       !(footerSwitcher.getCurrentView() == loadingFooterView)){
    						/* load more */
    						adapterLoaded = false;
    						messagesAdapter.loadMessages(true);
    					}
    				}else{
    				    // In the no-more case the footer shows the no-more text and switches back
    				    // from the loading view if it was left showing.
    				    seeMoreButton.setVisibility(View.VISIBLE);
    				    if(messagesAdapter.listType.equalsIgnoreCase("TIBBR_GLOBAL_ANNOUNCEMENT")){
    		                seeMoreButton.setText(getString(com.tibco.tibbr.android.R.string.no_more_annaouncements_text));
    		            }else{
    		                seeMoreButton.setText(getString(com.tibco.tibbr.android.R.string.no_more_messages_text));
    		            }
    					if(footerSwitcher.getCurrentView() == loadingFooterView)
    						footerSwitcher.showPrevious();
    				}

			    }

			}
		});

            // Check for connectivity and continue
            networkCheckTask = new NetworkCheckTask(this, context);
            // The check runs asynchronously, and its result arrives in onNetworkChecked.
            networkCheckTask.execute();

	}


	@Override
	public final void onDestroy() {
		super.onDestroy();

		// Exceptions are caught and printed so onDestroy still finishes, for example when a
		// receiver was never registered.
		try{
			context.unregisterReceiver(refreshReceiver);
			context.unregisterReceiver(wallChangedReceiver);
			context.unregisterReceiver(deleteReceiver);
			context.unregisterReceiver(addMessageReceiver);
			context.unregisterReceiver(shareReceiver);

		}catch(Exception e){
			e.printStackTrace();
		}

	}


	@Override
	public final void onResume() {
		super.onResume();

	}

	@Override
	public final void onPause() {
		super.onPause();

	}

	@Override
	public ListView getListView() {
		return listView;
	}

	@Override
	public final Button getSeeMoreButton() {
		return seeMoreButton;
	}


	@Override
	public final ViewSwitcher getFooterSwitcher() {
		return footerSwitcher;
	}

	/**
	 * Returns adapterLoaded rather than the isRefreshing field: true after a full reload, false
	 * after a paging request or clearRefreshing.
	 */
	@Override
	public final boolean isRefreshing() {
		return adapterLoaded;
	}

	@Override
	public final RelativeLayout getCustomMessageContainer() {

		return noMessagesContainer;
	}


	@Override
	public final void clearRefreshing() {
		adapterLoaded = false;

	}
	@Override
	public final void onNetworkChecked(Object data) {
		// A NETOK result loads from the server; any other result marks the app offline and reads
		// cached responses from the .mentions folder under the cache directory.
		if (data.equals(NetworkCheckTask.ConnectionState.NETOK)) {
            reloadMessages();
		}else{
		    NetworkState.isConnected = false;
            //load mentions
            String cachedMessageFolder;
            cachedMessageFolder = AppConstants.cacheDirectory + "/" + ".mentions";
            ArrayList<JSONObject> files = fileReader.listCachedResponses(cachedMessageFolder);
            if(files != null){
                listView.setAdapter(messagesAdapter);
                // Files are added from last to first, so cached files [a, b, c] become rows c, b,
                // a.
                for (int i = files.size() - 1; i >= 0; i--) {
                    Message2 message = new Message2(files.get(i), context);
                    messagesAdapter.add(message);
                }
            }else{
                // With no cached folder the loading view and the list are hidden and the
                // no-messages container is shown.
                loadingViewContainer.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                noMessagesContainer.setVisibility(View.VISIBLE);
            }
		}

	}
	/**
	 * The adapter's requestDelegate is this fragment, but finished and failed requests cause no
	 * action here.
	 */
	@Override
	public void onRequestFinished(IURLRequest request) {

	}
	@Override
	public void onRequestFailed(Object data, IURLRequest request) {

	}
}
