/*
 * Shows a list of question messages in an ExtendedListView, backed by a MessageDataSource, with a
 * footer that switches between a see-more button and a progress view. onCreateView stores the
 * activity as context and builds listHelper. onActivityCreated then wires the views, the swipe
 * refresh and the broadcast receivers, and, for API version 6.0 or higher, three filter tabs. It
 * builds the adapter and starts a NetworkCheckTask, whose result in onNetworkChecked either loads
 * live messages or fills the list from cached responses. The receivers turn intents into Message
 * codes for uiHandler. selectedMessage, set by openMessage, is shared with the delete receiver,
 * the result handler and the bundle builder.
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
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.controllers.helpers.EmptyListHelper;
import com.tibco.tibbr.android.request.MessagePostTask;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;
import com.tibco.tibbr.android.utilities.NetworkState;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class UIQuestionScreen extends Fragment implements ExtendedListView.OnPositionChangedListener,IListDelegate,INetChecker, IRequestDelegate {

    /**
     * Public so other code can toggle it; it is hidden at setup and again when a swipe refresh
     * starts.
     */
    public Button showNewMessagesButton;
    /**
     * Footer child shown at index 0 of footerSwitcher; its text switches between "no messages" and
     * "no more messages" depending on the list state.
     */
    Button seeMoreButton;
    RelativeLayout customMessageContainer;
    private RelativeLayout loadingContainer;
    /**
     * Holds seeMoreButton first and loadingProgressView second, so showPrevious from the progress
     * view returns to the button.
     */
    private ViewSwitcher footerSwitcher;
    
    /**
     * Message.what code for a full reload; it must differ from addMessageWhat and replyMessageWhat
     * because uiHandler branches on these values alone.
     */
    private int refreshWhat = 3;
    private int addMessageWhat = 4;
    
    private ExtendedListView listView;
    private MessageDataSource messageAdapter;
    private FrameLayout wallPanel;
    private TibbrUtils listHelper;
    Context context;
    private NetworkCheckTask messageLoader;
    
    private View loadingProgressView;
    private RelativeLayout loadingViewContainer;

    private TextView loadingText;
    private EmptyListHelper screenHelper;
    /**
     * Static, so it is shared by every instance of this screen; markMessageRead clears it and
     * leaves exactly one entry keyed by the selected message id.
     */
    public static HashMap messageMap = new HashMap();
    
    private RelativeLayout headerTabs;
    private Button popularQuestionsButton;
    private Button latestQuestionsButton;
    private Button unansweredQuestionsButton;
    /**
     * Parsed from the first three characters of the API version text, and compared against 6.0 to
     * decide whether the filter tabs are shown.
     */
    private Float version;
    private String versionText;
	/**
	 * Returned by isRefreshing; set true when a full reload starts and false when a paging load
	 * starts or clearRefreshing is called.
	 */
	boolean adapterReady;

   /**
    * Event listener for the see more button.
    */
    private View.OnClickListener seeMoreListener = new View.OnClickListener() {
        // Starts a paging load with loadMessages(true), and clears adapterReady first so
        // isRefreshing reports a paging load rather than a full reload.
        public final void onClick(View v) {
        	UIQuestionScreen.this.adapterReady = false;
        	messageAdapter.loadMessages(true);
        }
    };
    
    /**
     * Sets adapterReady and reattaches the adapter before calling loadMessages(false); the swipe
     * refresh, the tabs and a NETOK network check all come through here.
     */
    private void reloadMessages() {
        adapterReady = true;
        listView.setAdapter(messageAdapter); 
 		messageAdapter.loadMessages(false);
    }
    
    /**
     * Item click listener for the list view.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
         // Forwards the raw list position; openMessage resolves it against the list's own adapter,
         // which also counts the header and footer rows.
         public final void onItemClick(AdapterView<?> av, final View view,final int position, final long id) {
               openMessage(position,false);
        }
    }; 
     
    
    /**
     * Receiver for the notification event "Refresh mywall".
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver()
    {         
        // Does not reload directly; it posts refreshWhat to uiHandler, whose first branch repeats
        // the steps of reloadMessages.
        public final void onReceive(Context context, Intent intent) {
              final Message msg = new Message();
              msg.what = refreshWhat;
         
              uiHandler.sendMessage(msg);
        }
    };

    /**
     * Receiver for the notification event "Refresh mywall after message delete".
     */
    private BroadcastReceiver deleteReceiver = new BroadcastReceiver()
    {
        // Removes the message last opened through openMessage. If the list is then empty, it hides
        // the empty view, shows the footer with the "no messages" text and keeps the list visible,
        // so the footer stays on screen instead of the loading view.
        public final void onReceive(Context context, Intent intent) {
              
              messageAdapter.remove(selectedMessage);        
               
              listView.invalidate();
              
              if((messageAdapter!=null)&&(messageAdapter.self.isEmpty())){
                      getListView().getEmptyView().setVisibility(View.GONE);              
                      seeMoreButton.setVisibility(View.VISIBLE);
                      seeMoreButton.setText(getString(com.tibco.tibbr.android.R.string.no_messages_text));
                      seeMoreButton.setVisibility(View.VISIBLE);
                      seeMoreButton.setText(context
                                      .getString(com.tibco.tibbr.android.R.string.no_messages_text));
                      customMessageContainer.setVisibility(View.GONE);
                      getListView().setVisibility(View.VISIBLE);
              }
        }
    };
    
    /**
     * Receiver for the notification event "When the wall has changed".
     */
    private BroadcastReceiver wallChangedReceiver = new BroadcastReceiver()
    {
        public final void onReceive(Context context, Intent intent) {
              // Only asks the adapter to redraw its rows; no data is reloaded.
              messageAdapter.notifyDataSetChanged(); 
        }
    }; 
     
    /**
     * Receiver for the notification event "Add message model".
     */
    private BroadcastReceiver addMessageReceiver = new BroadcastReceiver()
    {
        // Reads the Message2 from the "messageModel" extra and posts it with addMessageWhat, so
        // uiHandler inserts it at the top of the list.
        public final void onReceive(Context context, Intent intent) {
              final Message msg = new Message();
              msg.what = addMessageWhat;
              msg.obj = (Message2) intent.getExtras().get("messageModel");
              
              uiHandler.sendMessage(msg);
        }
    };
    
    /**
     * Receiver for the notification event "Reply message".
     */
    protected int replyMessageWhat = 2;
    /**
     * Looks up the posted reply in MessagePostTask.messageCache by the int extra "messageId",
     * which defaults to 0 when absent. It posts the result with replyMessageWhat so uiHandler
     * inserts it at position 0.
     */
    private BroadcastReceiver replyReceiver = new BroadcastReceiver()
    {
        private Message2 replyMessage;

        public final void onReceive(Context context, Intent intent) {
              final Message msg = new Message();
              msg.what = replyMessageWhat;
              final int messageId = intent.getIntExtra("messageId",0);

              replyMessage = (Message2) MessagePostTask.messageCache.get(messageId);

              msg.obj = replyMessage;

              uiHandler.sendMessage(msg);
        }
    };
    
    /**
     * Handler for displaying posting into the UI thread
     */
    private Handler uiHandler = new Handler()
    {

       // Dispatches on msg.what: refreshWhat reloads the whole list, while addMessageWhat and
       // replyMessageWhat insert msg.obj at index 0 and notify the adapter.
       public final void handleMessage(Message msg) {
           if (msg.what == refreshWhat) {
               adapterReady = true;
               listView.setAdapter(messageAdapter);
               messageAdapter.loadMessages(false);
           }
           else if(msg.what == addMessageWhat){
               // Captured before the insert, so the branch below runs only on the step from an
               // empty list to one item.
               boolean wasEmpty = messageAdapter.isEmpty();
               messageAdapter.insertItem(msg.obj, 0);
               messageAdapter.notifyDataSetChanged();
               
               // When the first message appears and no page load is in progress, it hides the
               // empty view and shows the footer as a non-clickable "no more messages" label. For
               // example, with 0 items and the switcher showing seeMoreButton, one insert runs
               // this block; with 0 items while the progress view is showing, it is skipped.
               if (wasEmpty && (!messageAdapter.isEmpty()) && (footerSwitcher.getCurrentView() != loadingProgressView)){
                   messageAdapter.listDelegate.getListView().getEmptyView().setVisibility(View.GONE);
                   messageAdapter.listDelegate.getSeeMoreButton().setVisibility(View.VISIBLE);
                   messageAdapter.listDelegate.getSeeMoreButton().setText(
                                   context.getString(com.tibco.tibbr.android.R.string.no_more_messages_text));
                   
                   messageAdapter.listDelegate.getCustomMessageContainer().setVisibility(View.GONE);
                   messageAdapter.listDelegate.getListView().setVisibility(View.VISIBLE);
                   messageAdapter.listDelegate.getSeeMoreButton().setClickable(false);
               }
           }
           else if(msg.what == replyMessageWhat){
               messageAdapter.insertItem(msg.obj, 0);
               messageAdapter.notifyDataSetChanged();
           }
       }
       
    };      
    
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Only inflates the layout and stores the activity as context. The views are looked up
        // later in onActivityCreated, once getView returns this root.
        final View rootView = inflater.inflate(com.tibco.tibbr.android.R.layout.list_messages, container, false);
        context = getActivity();
        listHelper = new TibbrUtils(context);
        
        return rootView;
    }
    
    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, Intent data){      
        super.onActivityResult(requestCode, resultCode, data);
       
        // 11 is the request code openMessage passes to startActivityForResult for both detail
        // screens.
        if((requestCode == 11)){
            if(data!=null){
                // A missing "replyCount" yields -1 and is ignored; any value from 0 up replaces
                // the stored count on selectedMessage before the rows are redrawn.
                int replies = data.getIntExtra("replyCount", -1);
                if((selectedMessage!=null) && (replies >= 0)){
                    selectedMessage.repliesCount = replies;            
                    messageAdapter.notifyDataSetChanged();
                }
            }else{
                if(selectedMessage!=null) {
                    selectedMessage.repliesCount = selectedMessage.repliesCount;
                    messageAdapter.notifyDataSetChanged();
                }
            }               
        }       
    }
    
    /**
     * Opens the message on the given index in the message details screen. 
     * @param index Index of message in list 
     */
    Message2 selectedMessage;
    public final void openMessage(final int index,final boolean isReplyClick) {
        
        // The lookup goes through getListView().getAdapter() rather than messageAdapter, because
        // that adapter also counts the header and footer rows, so the click position needs no
        // offset.
        selectedMessage = (Message2) ((this.getListView().getAdapter()).
                getItem(index));

        if(wallPanel.getVisibility() == View.VISIBLE) ((MainActivity) context).adjustArcMenuLayout();
        
        // A null item, for example at a position without a Message2, opens nothing and leaves the
        // read state unchanged.
        if(selectedMessage!=null) {                     

        	// Marks the message read before the detail screen opens, so the list row shows it as
        	// read when the user comes back.
        	markMessageRead();
        	
                // Messages whose type equals "query", in any letter case, go to
                // UIQueryMessageDetailScreen and all others go to UIReplyScreen. Both use request
                // code 11, so onActivityResult handles the results the same way.
                if(!selectedMessage.messageType.equalsIgnoreCase("query")){
                        Intent i = new Intent(context, UIReplyScreen.class);                         
                        Bundle extras=createMessageBundle(index, isReplyClick);
                        i.putExtras(extras);
                        startActivityForResult(i,11);
                }else{
                        Intent i = new Intent(context, UIQueryMessageDetailScreen.class);
                        Bundle extras=createMessageBundle(index, isReplyClick);
                        i.putExtras(extras);
                        startActivityForResult(i,11);
                }               
 
                HashMap<String, String> data = new HashMap<String, String>();
                 
                data.put("parent_id", String.valueOf(AppSettings.getLoggedInUserId()));
     
                AppSettings.getInstance();
        }
    }
    
    @Override
    public final void onPositionChanged(final ExtendedListView listView, final int firstVisiblePosition, final View scrollBarPanel) {
           // Passes the list, its first visible position and the scrollbar panel to TibbrUtils to
           // update the panel next to the scrollbar.
           listHelper.updateScrollerItem(listView, firstVisiblePosition, scrollBarPanel);
    }

    @Override
    public final void onNetworkChecked(Object connectorState) {
          
           // NETOK marks the app as connected and starts a live load. Any other state marks it as
           // offline and falls back to the cached responses.
           if(connectorState.equals(NetworkCheckTask.ConnectionState.NETOK)){
            	NetworkState.isConnected = true; 
                reloadMessages();
           }
           else{
                NetworkState.isConnected = false;
                // Reads the cached JSON responses stored under AppConstants.cacheDirectory +
                // "/.companystream"; a null result means there is nothing to show offline.
                ArrayList<JSONObject> cachedJsons = listHelper.listCachedResponses(AppConstants.cacheDirectory+"/.companystream");
                if(cachedJsons!=null){
                        listView.setAdapter(messageAdapter);
                    // Walks the cache from the last entry to the first. With cached entries [a, b,
                    // c], c is added first, then b, then a.
                    for (int i = cachedJsons.size()-1; i>= 0;i--) {                                  
                            Message2 mModel = 
                                   new Message2(cachedJsons.get(i), context);           
                            messageAdapter.add(mModel);                        
                    }

                }
                else{
                    // With no network and no cache, it hides both the loading view and the list
                    // and shows the custom message container instead.
                    loadingViewContainer.setVisibility(View.GONE);
                    listView.setVisibility(View.GONE);
                    customMessageContainer.setVisibility(View.VISIBLE);
                } 
           }
      }
    
 /**
     * Create a bundle with the following properties:
     *      - position: The position of the message in the list. 
     *      - messageId: The id of the message. 
     * @param index
     * @return The bundle with the given extras
     */
    final Bundle createMessageBundle(final int index,final boolean isReplyClick){
        // Requires selectedMessage to be non-null, which openMessage checks before calling this.
        // The "screen" value matches the adapter's senderFilter set in onActivityCreated.
        Bundle extras = new Bundle();
        extras.putInt("position", index);
        extras.putInt("messageId", selectedMessage.id);
        extras.putBoolean("isReplyClick", isReplyClick);
        
        extras.putString("screen","UIQUESTIONSCREEN");
        
        return extras;
    }
    
    
    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
      
        showNewMessagesButton = (Button) getView().findViewById(com.tibco.tibbr.android.R.id.showNewMessages);
        showNewMessagesButton.setVisibility(View.GONE);
        
        screenHelper = new EmptyListHelper(context);

        // android.R.id.list must be an ExtendedListView in the list_messages layout, or this cast
        // fails.
        listView = (ExtendedListView) getView().findViewById(android.R.id.list);
        listView.setOnPositionChangedListener(this);
        
        loadingViewContainer = (RelativeLayout) getView().findViewById(com.tibco.tibbr.android.R.id.loading_view_container);
        loadingContainer = (RelativeLayout) getView().findViewById(com.tibco.tibbr.android.R.id.loadingContainer);
        
        loadingText = (TextView) getView().findViewById(com.tibco.tibbr.android.R.id.loadingText);
        
        loadingContainer.setVisibility(View.GONE);
        
        listView.setFocusable(true);
        listView.setClickable(true);
        
        // Records the localized question menu title as the current location in AppSettings.
        AppSettings.setCurrentUrl(context.getResources().getString(com.tibco.tibbr.android.R.string.question_menu_title));
        
        ((MainActivity)context).refreshLayout = (SwipeRefreshLayout) getView().findViewById(com.tibco.tibbr.android.R.id.swipe_container);
        ((MainActivity)context).refreshLayout.setColorSchemeResources(com.tibco.tibbr.android.R.color.green_event, 
                com.tibco.tibbr.android.R.color.blue_public,com.tibco.tibbr.android.R.color.grey_black,com.tibco.tibbr.android.R.color.orange_notification);
        
        ((MainActivity) context).refreshLayout
        .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
          // With no active network it stops both the list's and the layout's refresh animations
          // and shows a toast. Otherwise it hides the new-messages button and reloads.
          public final void onRefresh() {
                if(wallPanel.getVisibility() == View.VISIBLE) ((MainActivity) context).adjustArcMenuLayout();
                ConnectivityManager conMan = (ConnectivityManager)
                                context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (conMan.getActiveNetworkInfo() == null) {  
                        listView.onRefreshComplete();
                        ((MainActivity) context).refreshLayout.setRefreshing(false);
                          Toast.makeText(context, 
                                  context.getString(com.tibco.tibbr.android.R.string.no_internet_connection_error_text), 
                                  Toast.LENGTH_SHORT).show(); 
                }
                else{ 
                      if(showNewMessagesButton.getVisibility() == View.VISIBLE) showNewMessagesButton.setVisibility(View.GONE);
                      reloadMessages();
                } 
          }
        }); 
        
        versionText = AppSettings.getApiVersion();
        // Keeps only the first three characters; for example, "6.1.2" becomes "6.1", which parses
        // to 6.1 and is at least 6.0, so the tabs are added. Text that is not a number makes
        // Float.valueOf throw NumberFormatException.
        if(versionText.length()>3) versionText = versionText.substring(0,3);
        version = Float.valueOf(versionText);
        if(version>=6.0f){
            headerTabs = (RelativeLayout)getLayoutInflater(savedInstanceState).inflate(com.tibco.tibbr.android.R.layout.activity_question_header_tabs, null);
            latestQuestionsButton = (Button)headerTabs.findViewById(com.tibco.tibbr.android.R.id.latestQuestionsButton);
            popularQuestionsButton = (Button)headerTabs.findViewById(com.tibco.tibbr.android.R.id.popularQuestionsButton);
            unansweredQuestionsButton = (Button)headerTabs.findViewById(com.tibco.tibbr.android.R.id.unansweredQuestionsButton);
            
            // The latest tab starts pressed, matching the default filterType -915 set on the
            // adapter further down.
            latestQuestionsButton.setPressed(true);
            
            latestQuestionsButton.setOnClickListener(new View.OnClickListener() {
                @SuppressWarnings("deprecation")
                public final void onClick(View v) {
                    // Each tab gives itself the white background and the other two the gray one,
                    // clears the current items, sets its own filterType and reloads, so a list
                    // from one filter is never mixed with another.
                    latestQuestionsButton.setBackgroundResource(com.tibco.tibbr.android.R.drawable.background_rectangle_white_gray_outline);
                    popularQuestionsButton.setBackgroundResource(com.tibco.tibbr.android.R.drawable.background_rectangle_gray_gray_outline);
                    unansweredQuestionsButton.setBackgroundResource(com.tibco.tibbr.android.R.drawable.background_rectangle_gray_gray_outline);
                    messageAdapter.clearItems();
                    messageAdapter.filterType = -915;
                    reloadMessages();
                }
            });
            
            popularQuestionsButton.setOnClickListener(new View.OnClickListener() {
                @SuppressWarnings("deprecation")
                public final void onClick(View v) {
                    latestQuestionsButton.setBackgroundResource(com.tibco.tibbr.android.R.drawable.background_rectangle_gray_gray_outline);
                    popularQuestionsButton.setBackgroundResource(com.tibco.tibbr.android.R.drawable.background_rectangle_white_gray_outline);
                    unansweredQuestionsButton.setBackgroundResource(com.tibco.tibbr.android.R.drawable.background_rectangle_gray_gray_outline);
                    messageAdapter.clearItems();
                    messageAdapter.filterType = -916;
                    reloadMessages();
                }
            });
            
            unansweredQuestionsButton.setOnClickListener(new View.OnClickListener() {
                @SuppressWarnings("deprecation")
                public final void onClick(View v) {
                    latestQuestionsButton.setBackgroundResource(com.tibco.tibbr.android.R.drawable.background_rectangle_gray_gray_outline);
                    popularQuestionsButton.setBackgroundResource(com.tibco.tibbr.android.R.drawable.background_rectangle_gray_gray_outline);
                    unansweredQuestionsButton.setBackgroundResource(com.tibco.tibbr.android.R.drawable.background_rectangle_white_gray_outline);
                    messageAdapter.clearItems();
                    messageAdapter.filterType = -917;
                    reloadMessages();
                }
            });
            

            
            // The header is added before any setAdapter call, which happens later in
            // reloadMessages or onNetworkChecked. It is not selectable, so tapping it triggers no
            // item click.
            listView.addHeaderView(headerTabs,messageAdapter,false);    
        }
        
        
        /*Register for "Refresh mywall" notification event*/
      IntentFilter i= new IntentFilter();
      // Each receiver is registered with APP_BROADCAST_PERMISSION, so only senders holding that
      // permission can deliver these actions.
      i.addAction("refreshmywall");
      context.registerReceiver(refreshReceiver, i, AppConstants.APP_BROADCAST_PERMISSION, null);
            
      /*Register for "Refresh mywall after message delete" notification event*/
      IntentFilter j= new IntentFilter();
      j.addAction("refreshmywallaftermessagedelete");
      context.registerReceiver(deleteReceiver, j, AppConstants.APP_BROADCAST_PERMISSION, null);
      
      /*Register for "When the wall has been changed" notification event*/
      IntentFilter k= new IntentFilter();
      k.addAction("com.tibco.tibbr.android.controllers.natives.four.MyWallFragment");
      context.registerReceiver(wallChangedReceiver, k, AppConstants.APP_BROADCAST_PERMISSION, null);
      
      /*Register for "Add message model" notification event*/
      IntentFilter l= new IntentFilter();
      l.addAction("com.tibco.tibbr.android.addPostMessageModel");
      context.registerReceiver(addMessageReceiver, l, AppConstants.APP_BROADCAST_PERMISSION, null);
              
      // Only when hosted by MainActivity does it take the arc menu layout as wallPanel and set up
      // the shared title and menu bar for this screen.
      if(context instanceof MainActivity){
    	  wallPanel = ((MainActivity) context).arcMenuLayout;
    	  wallPanel.setVisibility(View.VISIBLE);
    	  ((MainActivity) context).titleLayout.setVisibility(View.VISIBLE);
    	  ((MainActivity) context).showNotificationBadge();
    	  ((MainActivity) context).screenTitle.setText("");
    	  ((MainActivity) context).menuBackButton.setVisibility(View.GONE);
    	  ((MainActivity) context).menuBarContainer.setVisibility(View.VISIBLE);
    	  ((MainActivity) context).menuButton.setVisibility(View.GONE);
      }
      
        customMessageContainer = (RelativeLayout) getView().findViewById(com.tibco.tibbr.android.R.id.customMessageContainer);
        customMessageContainer.setVisibility(View.GONE);
        // Brought to the front so the no-data message draws above the list when onNetworkChecked
        // makes it visible.
        customMessageContainer.bringToFront();
             
           ArrayList<Message2> messageList = new ArrayList<Message2>();
           // Created with an empty list and this fragment as the delegate; the fields set below
           // pick the list kind, the filter and the sender tag before the first load.
           messageAdapter =
                   new MessageDataSource(context, com.tibco.tibbr.android.R.layout.list_row_messages_new, messageList, -1 , -1, -1, this);
              
           messageAdapter.isRefreshing = false;
           messageAdapter.listKey = "loadMessages";
           messageAdapter.requestDelegate = this;
           messageAdapter.setNotifyOnChange(true); 
           messageAdapter.listType = "TIBBR_MESSAGES";
           messageAdapter.filterType = -915;
           messageAdapter.senderFilter = "UIQUESTIONSCREEN";
                   
              seeMoreButton = (Button) View.inflate(context, com.tibco.tibbr.android.R.layout.view_see_more, null);
              seeMoreButton.setTag("seeMore");
              loadingProgressView = View.inflate(context, com.tibco.tibbr.android.R.layout.view_loading, null);
              loadingProgressView.setTag("progress");
              // The two children are added in a fixed order, see-more first and progress second;
              // the scroll listener and uiHandler compare getCurrentView against
              // loadingProgressView.
              footerSwitcher = new ViewSwitcher(context);
              footerSwitcher.addView(seeMoreButton);
              footerSwitcher.addView(loadingProgressView);
                
              seeMoreButton.setOnClickListener(seeMoreListener);
              // Added as a non-selectable footer, before the adapter is attached.
              listView.addFooterView(footerSwitcher,null,false);          
        
      listView.setOnItemClickListener(itemClickListener);    
      listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE); 
        
      // The loading view stands in for the list while the adapter has no items.
      listView.setEmptyView(loadingViewContainer);
          
      listView.setOnScrollListener(new AbsListView.OnScrollListener(){

            public final void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
                  final int totalItemCount) {
                  
                  // Paging logic only runs once more than 15 rows exist; totalItemCount also
                  // counts the header and footer rows.
                  if((totalItemCount>15) && (messageAdapter != null)){
                        // When lastSortId equals totalItemCount minus 2, the footer becomes a "no
                        // more messages" label and any visible progress view is switched back. For
                        // example, 22 rows with lastSortId 20 takes this branch.
                        if(messageAdapter.lastSortId == totalItemCount-2){
                          seeMoreButton.setVisibility(View.VISIBLE);
                            seeMoreButton.setText(getString(com.tibco.tibbr.android.R.string.no_more_messages_text));
                            
                            if (footerSwitcher.getCurrentView() == loadingProgressView){
                                  footerSwitcher.showPrevious();
                            }
                        }else{
                              // Otherwise a new page loads only when the last row is visible,
                              // lastSortId is not the last visible position plus 2, and no load is
                              // in progress. For example, 22 rows with the last visible position
                              // 21 and lastSortId 30 starts loadMessages(true).
                              if( (listView.getLastVisiblePosition()+1 == totalItemCount) && 
                                        ((listView.getLastVisiblePosition()+2) !=  messageAdapter.lastSortId ) &&
                                        (footerSwitcher.getCurrentView() != loadingProgressView) ){
                            	    adapterReady = false;
                              		messageAdapter.loadMessages(true);                            
                              }
                        }
                  }
                    
            }

            public final void onScrollStateChanged(final AbsListView view, final int scrollState) {
                  // Only the start of a touch drag schedules the arc menu refresh; flings and idle
                  // states are ignored.
                  if(AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState){
                	  if(wallPanel.getVisibility() == View.VISIBLE) ((MainActivity) context).scheduleArcMenuRefresh();
                  }
            }
      });
    
        // Starts the network check with this fragment as its INetChecker; onNetworkChecked then
        // chooses between a live load and the cache.
        messageLoader = new NetworkCheckTask(UIQuestionScreen.this,context); 
        messageLoader.execute(new Object[0]); 
    } 

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // The receivers are unregistered in sequence; if one call throws, the stack trace is
        // printed and the receivers after it in this block stay registered.
        try{
              context.unregisterReceiver(refreshReceiver);           
              context.unregisterReceiver(wallChangedReceiver);           
              context.unregisterReceiver(deleteReceiver);            
              context.unregisterReceiver(addMessageReceiver);            
              context.unregisterReceiver(replyReceiver);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

	@Override
	public ListView getListView() {
		return listView;
	}
	
	@Override
	  public final void onResume(){
	    super.onResume();
	    
	    
	  }


	@Override
	public void onRequestFailed(Object response, IURLRequest request) {
		
	}
	
	@Override
	public void onRequestFinished(IURLRequest request) {
		
		
	}

	@Override
	  public final void onPause(){
	    super.onPause();
	  }

	  @Override
	public final Button getSeeMoreButton() {
		return seeMoreButton;
	}

	@Override
	public final ViewSwitcher getFooterSwitcher() {
		return footerSwitcher;
	}

	@Override
	public final boolean isRefreshing() {
		// Reports adapterReady: true after a full reload starts, false after a paging load starts
		// or clearRefreshing is called.
		return adapterReady;
	}

	@Override
	public final void clearRefreshing() {
		adapterReady = false;
	}

	@Override
	public final RelativeLayout getCustomMessageContainer() {
		return customMessageContainer;
	}

	final void markMessageRead() {
		// Sets flags to 0 along with the "read" state on the shared Message2, so every view of
		// this object sees the change.
		selectedMessage.readState = "read";
		selectedMessage.flags = 0;
		
		// Clears the static map first, so after this call it holds only the message just opened,
		// keyed by its id.
		messageMap.clear();
		messageMap.put(selectedMessage.id, selectedMessage);
	   
	}
}
