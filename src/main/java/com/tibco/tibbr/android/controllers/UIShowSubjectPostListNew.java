/*
 * Shows the messages of one subject in a list fragment, loading them from the server when the
 * network is up and from cached JSON responses otherwise. onCreateView reads the subject id and
 * keeps the activity as context. onActivityCreated wires the list, the footer switcher, swipe
 * refresh and the scroll listener, then starts a NetworkCheckTask whose result arrives in
 * onNetworkChecked. Broadcast receivers, registered in onStart and onResume, post Message objects
 * to messageHandler, which refreshes, prepends or shows a certificate dialog. The
 * MessageDataSource calls back through the IListDelegate getters and the loadingMore flag, and the
 * static selectedMessages map carries the opened message to the next screen.
 */
package com.tibco.tibbr.android.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.gesture.Gesture;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.dafruits.android.library.widgets.ExtendedListView;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters.MessageDataSource;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.Retryable;
import com.tibco.tibbr.android.controllers.helpers.EmptyListHelper;
import com.tibco.tibbr.android.controllers.helpers.SubjectHeaderController;
import com.tibco.tibbr.android.controllers.tablet.UIPeopleWallScreen;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.Subject2;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.request.MessagePostTask;
import com.tibco.tibbr.android.ui.CertificateErrorDialog;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;
import com.tibco.tibbr.android.utilities.NetworkState;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Displays a list of subject messages.
 */
public class UIShowSubjectPostListNew extends ListFragment implements GestureOverlayView.OnGesturePerformedListener,
        ExtendedListView.OnPositionChangedListener, IListDelegate, INetChecker, IRequestDelegate, Retryable {

    public static boolean isActive = false;    
    /** holds all the messages which are selected */
    public static HashMap selectedMessages = new HashMap<Integer, Message2>();
    /** list view in the content */
    ExtendedListView listView;
    /** this context */
    Context context = null;
    private GestureLibrary gestureLibrary;
    /** message action sliding drawer */
    public SlidingDrawer actionDrawer;
    /** user selected from the people list */
    private User selectedUser;
    /** the currently selected message */
    Message2 selectedMessage;
    /** Screen title textview in the title bar */
    private TextView screenTitleView;
    /** is currently loading more */
    boolean loadingMore = false;

    /** empty list helper */
    private EmptyListHelper layoutHelper;
    /** subject this fragment is displaying */
    private int subjectId;
    
    /** subject header controller */
    private SubjectHeaderController adapterHelper;
  
    /**
     * Looked up in onActivityCreated from the host activity's layout, not from this fragment's own
     * view.
     */
    public Button inviteButton;
    /** message data source */
    private MessageDataSource messageAdapter;
    /** loads more messages from the see more button */
    private boolean hasPendingUpdate = false;
    /**
     * onRetry is the only code in this class that writes this flag, and it only resets it to
     * false.
     */
    private boolean isReloading = false;

    /** screen width in pixels */
    private int screenWidth;

    /** loading throbber shown in the footer */
    private View loadingView;

    /** EVENT HANDLER - Constant for an added post */
    private int addPostWhat = 4;
    /** EVENT HANDLER - Constant for refreshing the wall */
    private int refreshWhat = 5;
    private int unusedWhat = 6;
    /** EVENT HANDLER - Constant for a shared post */
    protected int shareWhat = 2;
    /** EVENT HANDLER - Constant indicating that there's a certificate issue */
    public final int sslAlertWhat = 35;

    /** utilities for scroll updates and cached responses */
    private TibbrUtils dataUtils;
    /** subject passed to the header controller */
    private Subject2 pagingState;
    /** network check task */ 
    private NetworkCheckTask loadTask;
    /** in footer, see more button */
    private Button seeMoreButton;
    /** used to switch the footer view (button and throbber) */
    private ViewSwitcher footerSwitcher;
    /** empty view of the list */
    private RelativeLayout emptyView;
    /** loading container */
    private RelativeLayout loadingContainer;
    /** instance scope handle to allow inner classes access this */
    final UIShowSubjectPostListNew self;
    /** custom message container */
    private RelativeLayout customMessageContainer;

    /** message click listener */
    private AdapterView.OnItemClickListener messageClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {
            // Once a footer has been added, the list view's own adapter wraps messageAdapter, so
            // position counts rows as the list shows them.
            selectedMessage = (Message2) listView.getAdapter().getItem(position);
            
            if (selectedMessage != null) {
                // Messages whose type is not "query" (any case) open the reply screen. Query
                // messages are first marked read locally and then open the query detail screen.
                if (!selectedMessage.messageType.equalsIgnoreCase("query")) {
                    // start the reply screen 
                    Intent intent = new Intent (context, UIReplyScreen.class);

                    Bundle data = new Bundle();

                    // create selected messages to show reply message
                    selectedMessages.clear();
                    // After this line the static map holds exactly one entry, this message under
                    // its id, for the screen that is about to open.
                    selectedMessages.put(selectedMessage.id, selectedMessage);                    
                    data.putInt("position", position);
                    data.putBoolean("isOpenReplyContainer", false);
                    data.putInt("messageId", selectedMessage.id);
                    data.putString("screen", "UISubjectWallScreen");
                    intent.putExtras(data);

                    // Request code 11 is not checked anywhere here, because onActivityResult only
                    // calls super.
                    startActivityForResult(intent, 11);
                } else {
                    // The model is changed in place before the screen opens. When this fragment
                    // resumes, onResume calls notifyDataSetChanged on a non-empty list, so the row
                    // is redrawn as read.
                    selectedMessage.readState = "read";
                    selectedMessage.flags = 0;

                    // create selected messages to show reply message
                    selectedMessages.clear();
                    selectedMessages.put(selectedMessage.id, selectedMessage);
                    
                    Intent intent = new Intent(context, UIQueryMessageDetailScreen.class);
                    Bundle data = new Bundle();
                    data.putInt("position", position);
                    data.putInt("messageId", selectedMessage.id);
                    data.putBoolean("isOpenReplyContainer", false);
                    data.putString("screen", "UISubjectWallScreen");
                    intent.putExtras(data);
                    
                    startActivityForResult(intent, 11);

                    Map<String, String> arg_map = new HashMap<String, String>();
                    arg_map.put("parent_id",
                            String.valueOf(AppSettings.getLoggedInUserId()));

                    AppSettings.getInstance();
                }
            }
        }
    };

    /** special broadcast receiver to refresh stream */
    private BroadcastReceiver refreshWallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receivers only post to messageHandler. A Handler built with no looper argument
            // is bound to the looper of the thread that constructs this fragment, so the list
            // changes happen on that thread.
            Message message = new Message();
            message.what = refreshWhat;
            messageHandler.sendMessage(message);
        }
    };
    /** delete refresh broadcast receiver */
    private BroadcastReceiver deleteRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Removes the message that was last tapped, so it depends on messageClickListener
            // having set selectedMessage before the deleting screen broadcasts.
            messageAdapter.remove(selectedMessage);
            listView.invalidate();
        }
    };

    /** add post broadcast receiver */
    private BroadcastReceiver addPostReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent1) {
            Message message = new Message();
            message.what = addPostWhat;
            Bundle b = intent1.getExtras();
            // The "messageModel" extra must hold a Message2, or the cast throws
            // ClassCastException.
            Message2 theMessage = (Message2) b.get("messageModel");
            message.obj = theMessage;
            messageHandler.sendMessage(message);
        }
    };

    /** share post broadcast receiver */
    private BroadcastReceiver sharePostReceiver = new BroadcastReceiver() {
        Message2 sharedMessage;

        @Override
        public void onReceive(Context context, Intent intent) {
            Message message = new Message();
            message.what = shareWhat;

            int id = intent.getIntExtra("messageId", 0);

            // The shared message is looked up in the static cache kept by MessagePostTask. A
            // missing "messageId" extra looks up id 0.
            sharedMessage = (Message2) MessagePostTask.messageCache.get(id);
            
            message.obj = sharedMessage;

            messageHandler.sendMessage(message);
        }
    };

    /** SSL alert broadcast receiver - shows a certificate error dialog */
    private BroadcastReceiver sslAlertReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Message message = new Message();
            message.what = sslAlertWhat;
            messageHandler.sendMessage(message);
        }
    };

    /** user click listener - starts the user's wall screen */
    private AdapterView.OnItemClickListener userClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {
            selectedUser = (User) parent.getAdapter().getItem(position);
            if (selectedUser != null) {
            	// On tablets the people wall is started with the user's id, login and full name.
            	// On phones the whole User model goes to the pager screen.
            	if (TibbrUtils.isTablet(context)) { // on tablets, start a people wall screen
            		Intent intent = new Intent(self.context, UIPeopleWallScreen.class);
            		intent.putExtra("userId", selectedUser.id);
            		intent.putExtra("userName", selectedUser.login);
            		intent.putExtra("displayName", selectedUser.fullName);
            		intent.putExtra("isFromPeopleMenu", true);
            		startActivity(intent);
            	} else {
            		Intent intent = new Intent(self.context,
            				UIUserWallScreenPager.class);
            		intent.putExtra("userModel", selectedUser);
            		// Request code 31 is not handled here either, since onActivityResult only
            		// calls super.
            		startActivityForResult(intent, 31);
            	}

            }
        }
    };
 
    /** see more button click listener - loads more messages */
    private View.OnClickListener seeMoreClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A false loadingMore makes isRefreshing() report a paging load to the adapter, and
            // loadMessages(true) asks it for the next page.
            self.loadingMore = false;
            // loads the next messages
            messageAdapter.loadMessages(true);
        }
    };
    
    /** processes some messages */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Dispatches on msg.what, comparing it with the constants that the receivers put into
            // each Message.
            if (msg.what == refreshWhat) {
            	// The refresh path sets loadingMore to true so the adapter sees a refresh,
            	// re-attaches the adapter and reloads from the first page with
            	// loadMessages(false).
            	loadingMore = true;
            	setListAdapter(messageAdapter);
                messageAdapter.loadMessages(false);
            } else if (msg.what == addPostWhat) {
                // The empty state is captured before the insert, so the block below runs only on
                // an empty-to-non-empty change. If messageAdapter is null, wasEmpty is false and
                // the condition below short-circuits before it calls isEmpty.
                boolean wasEmpty = messageAdapter != null && messageAdapter.isEmpty();
                if (messageAdapter != null) {
                    messageAdapter.insertItem(msg.obj, 0);
                    messageAdapter.notifyDataSetChanged();
                }
                // For example, when a post is added to an empty list while the footer shows the
                // see-more button, the empty view and custom message are hidden, the list is
                // shown, and the button is shown but made unclickable, with the "no more messages"
                // text.
                if (wasEmpty && messageAdapter.isEmpty()== false && footerSwitcher.getCurrentView() != loadingView) {   
                    messageAdapter.listDelegate.getListView().getEmptyView().setVisibility(View.GONE);
                    messageAdapter.listDelegate.getSeeMoreButton().setVisibility(View.VISIBLE);
                    messageAdapter.listDelegate.getSeeMoreButton().setText(context.getString(R.string.no_more_messages_text));
                    messageAdapter.listDelegate.getCustomMessageContainer().setVisibility(View.GONE);
                    messageAdapter.listDelegate.getListView().setVisibility(View.VISIBLE);
                    messageAdapter.listDelegate.getSeeMoreButton().setClickable(false);
                }
            } else if (msg.what == shareWhat) {
                // Shared posts are prepended at row 0 like added posts, but this path does not
                // touch the empty-view state.
                messageAdapter.insertItem(msg.obj, 0);
                messageAdapter.notifyDataSetChanged();
            } else if (msg.what == sslAlertWhat) {
            	// The dialog is built with the fragment's context, which is the activity once
            	// onCreateView has run.
            	CertificateErrorDialog dlg = new CertificateErrorDialog(context);
                dlg.show();
            }
        }
    };

    /** constructor - instantiates utils class */
    public UIShowSubjectPostListNew() {
    	// The context field is only assigned in onCreateView, so at this point it still holds
    	// null.
    	self = this;
        dataUtils = new TibbrUtils(context);
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
    	// extract subject id from arguments
    	Bundle args = getArguments();
    	// getArguments() returns null when the fragment was created without arguments, so callers
    	// must supply a bundle. A bundle without the "subjectId" key gives 0.
    	subjectId = args.getInt("subjectId");
    	
		View rootView = inflater.inflate(R.layout.view_list_messages_subjectheader,
				container, false);
	
		// Must run before onActivityCreated, which passes this context to the helpers, the adapter
		// and the network task.
		context = getActivity();
				
		return rootView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPositionChanged(ExtendedListView listView,
			int firstVisibleItem, View navigationBar) {
		
		// Hands the scroll position and the navigation bar to TibbrUtils, which updates them.
		dataUtils.updateScrollerItem(listView, firstVisibleItem, navigationBar);
		
	}
    
	
	@Override
	public void onNetworkChecked(Object result) {
        // Only NETOK takes the server path; any other result takes the offline path.
        if (result.equals(NetworkCheckTask.ConnectionState.NETOK)) {
            
        	// start loading server data
        	NetworkState.isChecking = false;
            // The adapter is attached and the first page is requested. loadMessages(false) loads
            // from the start rather than appending a page.
            setListAdapter(messageAdapter);
            messageAdapter.loadMessages(false);
            
        } else {
        	
        	// go offline and try to load cache items or show empty
        	NetworkState.isChecking = false;
        	// For example, subject 42 gives cacheDirectory + "/.subject/.42/.messages".
        	String filename = AppConstants.cacheDirectory + "/.subject/." + subjectId + "/.messages";
        	ArrayList<JSONObject> dataObjects = dataUtils.listCachedResponses(filename);
        	
        	// A null result means nothing is cached for this subject, so the list is hidden and
        	// the custom message container is shown instead.
        	if (dataObjects != null) {
        		// display cached data
        		
        		// set up the subject header
        		adapterHelper.subject = pagingState;
        		adapterHelper.setupHeader();
        		
        		// show cached data
        		listView.setAdapter(messageAdapter);
        		
        		Message2 message;
        		// Iterates from the last cached response to the first, so with cached entries [a,
        		// b, c] they are added as c, b, a.
        		for (int i = dataObjects.size() - 1; i >= 0; i--) {
        			message = new Message2(dataObjects.get(i), context);
                    messageAdapter.add(message);
        		}
        		
        	} else {
        		// display online required message
                listView.setVisibility(View.GONE);
                customMessageContainer.setVisibility(View.VISIBLE);
        	}
        }
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        layoutHelper = new EmptyListHelper(context);

        // These views are found in the activity's layout, so every host activity must contain
        // these ids. The container is hidden and raised above its siblings until offline mode
        // shows it.
        customMessageContainer = (RelativeLayout) getActivity().findViewById(R.id.customMessageContainer);
        customMessageContainer.setVisibility(View.GONE);
        customMessageContainer.bringToFront();
        
        loadingContainer = (RelativeLayout) getActivity().findViewById(R.id.loadingContainer);
  
        // The cast requires the layout's list to be an ExtendedListView, which is what lets
        // onPositionChanged receive scroll updates.
        listView = (ExtendedListView) getListView();
        actionDrawer = (SlidingDrawer) getActivity().findViewById(R.id.messageActionSlidingDrawer);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        final int orientation = getResources().getConfiguration().orientation;
        // Portrait raises the title bar and landscape raises the action drawer. Other orientations
        // change nothing.
        switch (orientation) {
        case Configuration.ORIENTATION_PORTRAIT:
            LinearLayout ll1 = (LinearLayout) getActivity().findViewById(R.id.titleBar);
            ll1.bringToFront();
            break;
        case Configuration.ORIENTATION_LANDSCAPE:
            actionDrawer.bringToFront();
            break;
        default:
        }
        final Display display = getActivity().getWindowManager().getDefaultDisplay();
        // Gets the display metrics
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        float d = getResources().getDisplayMetrics().density;
        int screenHeight = dm.heightPixels;
        // finds the display width
        int screenWidth = dm.widthPixels;
        this.screenWidth = dm.widthPixels;

        inviteButton = (Button) getActivity().findViewById(R.id.inviteButtom);
        
        // The drawer is clickable only while open, so it consumes touches only in that state.
        actionDrawer
                .setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
                    @Override
                    public void onDrawerOpened() {
                        actionDrawer.setClickable(true);
                    }
                });
        actionDrawer
                .setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
                    @Override
                    public void onDrawerClosed() {
                        actionDrawer.setClickable(false);
                    }
                });

        final SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.swipe_container);
        swipeLayout.setColorSchemeResources(R.color.green_event,
                R.color.blue_public,
                R.color.grey_black,
                R.color.orange_notification);

        // Pull to refresh always hides its spinner after 6000 ms, whatever the load result.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeLayout.setRefreshing(false);
                        
                    }
                }, 6000); // Delay in millis
                
                // getActiveNetworkInfo returns null when there is no active network, which is
                // handled the same way as a disconnected one.
                android.net.NetworkInfo activeNetwork = ((ConnectivityManager) 
                        self.context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                if (activeNetwork == null || !activeNetwork.isConnected()) {
                    self.listView.onRefreshComplete();
                } else {
                    
                    // The same order as the refresh broadcast: re-attach the adapter, set
                    // loadingMore to true, then reload the first page.
                    setListAdapter(messageAdapter);
                	loadingMore = true;
                    messageAdapter.loadMessages(false);
                    
                }
                
            }
        });
        
        listView.setOnItemClickListener(this.messageClickListener);
        // The empty view comes from this fragment's own view, and the list shows it whenever the
        // adapter has no rows.
        emptyView = (RelativeLayout) getView().findViewById(R.id.loading_view_container);
        listView.setEmptyView(emptyView);

        ArrayList<Message2> messages = new ArrayList<Message2>();
        // The fragment is passed in as the list delegate, so the adapter reaches the see-more
        // button, footer switcher, custom container and refreshing flag through the getters at the
        // end of this class.
        messageAdapter = new MessageDataSource(context,
                R.layout.list_row_messages_new, messages, -1, subjectId,
                -1, this);
        // Request callbacks come back here, and both onRequestFailed and onRequestFinished are
        // empty.
        messageAdapter.requestDelegate = this;		
        messageAdapter.setNotifyOnChange(true);
        
        screenTitleView = (TextView) getActivity().findViewById(R.id.screen_title_textView);
        screenTitleView.setVisibility(View.GONE);
        
        // creates and inits seemore button
        seeMoreButton = (Button)View.inflate(getActivity(), R.layout.view_see_more, null);
        
        // creates and inits the loadingView element
        loadingView = View.inflate(getActivity(), R.layout.view_loading, null);
        
        // create viewswitcher for footer see more / loading throbber
        footerSwitcher = new ViewSwitcher(getActivity());
        // Child order matters: index 0 is the see-more button and index 1 is the throbber, so
        // showPrevious returns to the button.
        footerSwitcher.addView(seeMoreButton);
        footerSwitcher.addView(loadingView);
        seeMoreButton.setOnClickListener(seeMoreClickListener);
                    
        // add footer as see more / loading throbber
        listView.addFooterView(footerSwitcher, null, false);
           
        listView.setOnPositionChangedListener(this);

        // load more messages when the end of the list is reached
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // we actually do nothing here
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                // Auto paging only starts once the list has more than 15 items, a count that
                // includes the footer row.
                if (totalItemCount > 15 && messageAdapter != null) {
                    // When lastSortId equals totalItemCount - 2, the list is treated as complete.
                    // For example, 22 items with lastSortId 20 show the "no more messages" text
                    // instead of loading.
                    if (messageAdapter.lastSortId != totalItemCount - 2) {
                       
                        // True when the footer is the last visible row. For example, with 22 items
                        // the last visible position is 21.
                        if (listView.getLastVisiblePosition() + 1 == totalItemCount) {
                            // A next page is requested only when last visible + 2 differs from
                            // lastSortId and the throbber is not already showing, which prevents
                            // repeated loads while one is in progress.
                            if ((listView.getLastVisiblePosition() + 2 != messageAdapter.lastSortId) && 
                                    footerSwitcher.getCurrentView() != loadingView) {
                                self.loadingMore = false;
                                messageAdapter.loadMessages(true);
                            }
                        }
                        
                    } else {
                        seeMoreButton.setVisibility(View.VISIBLE);

                        seeMoreButton.setText(getString(R.string.no_more_messages_text));

                        if (footerSwitcher.getCurrentView() == loadingView) {
                            // Switches the footer back from the throbber to the button once the
                            // end has been reached.
                            footerSwitcher.showPrevious(); // check if it is valid to not show "Loading" indicator anymore
                        }
                    }
                }

            }
        });

        
        // execute network check - afterwards we load data from server or from cache
        loadTask = new NetworkCheckTask(this, context);
        // Runs with no parameters. The result is delivered to onNetworkChecked, which starts
        // either the server load or the cache load.
        loadTask.execute(new Object[0]);

    }

    @Override
    public void onStart() {
        super.onStart();

        // dynamically register receivers here
        
        // register the wall refresh receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("refreshmywall");
        // Registered with the app broadcast permission, so only senders holding it reach this
        // receiver. All four receivers registered here are unregistered in onStop.
        context.registerReceiver(refreshWallReceiver, intentFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

        IntentFilter deleteFilter = new IntentFilter();
        deleteFilter.addAction("refreshmywallaftermessagedelete");
        context.registerReceiver(deleteRefreshReceiver, deleteFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

        IntentFilter addPostFilter = new IntentFilter();
        addPostFilter.addAction("com.tibco.tibbr.android.addPostMessageModel");
        context.registerReceiver(addPostReceiver, addPostFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

        IntentFilter sharePostFilter = new IntentFilter();
        sharePostFilter.addAction("com.tibco.tibbr.android.sharePostMessageModel");
        context.registerReceiver(sharePostReceiver, sharePostFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // If the activity's intent has the "isMessageDeleted" extra set to true, the message last
        // opened is removed from the list.
        if (getActivity().getIntent().getExtras() != null
                && getActivity().getIntent().getExtras().getBoolean("isMessageDeleted")) {
            messageAdapter.remove(selectedMessage);
            messageAdapter.setNotifyOnChange(true);
        }
        

        if (messageAdapter != null) {
            if (!messageAdapter.self.isEmpty()) {
                // Redraws the rows of a non-empty list so that in-place model changes, such as the
                // read state set on click, become visible.
                messageAdapter.notifyDataSetChanged();
            }
        }

        // check if the popup has to be shown
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.tibco.tibbr.android.SSLALERT");
        // Paired with the unregister call in onPause, so the SSL alert is only handled while the
        // fragment is resumed.
        getActivity().registerReceiver(sslAlertReceiver, filter, AppConstants.APP_BROADCAST_PERMISSION, null);

        CertificateErrorDialog warning = new CertificateErrorDialog(context);
        warning.show();

    }

    /**
     * finishes the activity on a swipe gesture
     * 
     * @param overlay
     *            the gesture overlay view
     * @param gesture
     *            the gesture
     */
    @Override
    public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
        // Every prediction named "swipe" (any case) with a score above 1.0 calls finish on the
        // activity. The loop continues through the remaining predictions after that.
        ArrayList<Prediction> predictions = gestureLibrary.recognize(gesture);
        Iterator<Prediction> iterator = predictions.iterator();
        while (iterator.hasNext()) {
            Prediction prediction = iterator.next();
            if (prediction.score > 1.0) {
                if (prediction.name.toString().equalsIgnoreCase("swipe")) {
                    getActivity().finish();
                }
            }
        }
    }

    /**
     * low memory handling
     */
    @Override
    public void onLowMemory() {

        // Clears the AQuery bitmap memory cache before the default low-memory handling runs.
        com.androidquery.callback.BitmapAjaxCallback.clearCache();

        super.onLowMemory();

    }


	@Override
	public void onRequestFailed(Object obj, IURLRequest urlRequest) {
		// nothing to do here
	}

	@Override
	public void onRequestFinished(IURLRequest urlRequest) {
		// nothing to do here
	}
    
    @Override
    public void onPause() {
        super.onPause();
        // Hides the loading overlay so it does not stay visible when the user comes back.
        if (loadingContainer.getVisibility() == View.VISIBLE) {
            loadingContainer.setVisibility(View.GONE);
        }
        // Asks the runtime to run pending finalizers and collect garbage. Both calls are only
        // requests to the runtime.
        System.runFinalization();
        System.gc();
        getActivity().unregisterReceiver(this.sslAlertReceiver);
    }

    @Override
    public void onStop() {

        // The AQuery file cache is cleaned asynchronously only when the host activity is the root
        // of its task.
        if (getActivity().isTaskRoot()) {
            com.androidquery.util.AQUtility.cleanCacheAsync(getActivity());
        }
        // Undoes the registrations made in onStart.
        getActivity().unregisterReceiver(refreshWallReceiver);
        getActivity().unregisterReceiver(deleteRefreshReceiver);
        getActivity().unregisterReceiver(addPostReceiver);
        context.unregisterReceiver(sharePostReceiver);

        if (loadingContainer.getVisibility() == View.VISIBLE) {
            loadingContainer.setVisibility(View.GONE);
        }
        System.runFinalization();
        System.gc();
        super.onStop();
    }

    /**
     * gets the see more button for this activity
     */
	@Override
	public Button getSeeMoreButton() {
		// The adapter uses this button to show the "no more messages" state and to make it
		// unclickable.
		return seeMoreButton;
	}

	/**
	 * gets the view switcher for the footer elements
	 */
	@Override
	public ViewSwitcher getFooterSwitcher() {
		// The adapter switches this between the see-more button and the loading throbber.
		return footerSwitcher;
	}

	/**
	 * tells the datasource whether more messages are loading
	 */
	@Override
	public boolean isRefreshing() {
		// True after pull to refresh or the refresh broadcast; false after see-more, auto paging
		// or clearRefreshing.
		return loadingMore;
	}

	/**
	 * resets the loading more flag
	 */
	@Override
	public void clearRefreshing() {
		// Makes later loads count as paging until a refresh path sets the flag again.
		loadingMore = false;
	}

	/**
	 * gets the custom message container
	 */
	@Override
	public RelativeLayout getCustomMessageContainer() {
		// This container is shown when no network and no cache are available.
		return customMessageContainer;
	}

	/**
	 * resets the reloading flag after an error
	 */
	@Override
	public void onRetry() {
		// Retrying only resets the reload flag; it does not start a new load.
		isReloading = false;
	}
	

}
