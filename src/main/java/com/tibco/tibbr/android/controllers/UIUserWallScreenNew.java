/*
 * Shows one user's profile wall as a list fragment inside the user wall pager activity: a profile
 * header above a paged list of messages, with a see-more footer. onActivityCreated works out which
 * user to show from the launching intent, builds the header and adapter, registers broadcast
 * receivers, and then starts a network check. The result of that check leads either to loadWall,
 * which loads the profile and messages from the server, or to a fill from cached responses when
 * offline. Broadcast receivers and request callbacks do not touch views directly; each posts a
 * coded Message to a single Handler, which applies the change on the main thread. Picture-upload
 * outcomes and certificate errors follow the same Handler path.
 */
package com.tibco.tibbr.android.controllers;

import com.androidquery.util.AQUtility;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.dafruits.android.library.widgets.ExtendedListView;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters.MessageDataSource;
import com.tibco.tibbr.android.contracts.IActions;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.controllers.helpers.EmptyListHelper;
import com.tibco.tibbr.android.controllers.helpers.PersonInfoContainerNew;
import com.tibco.tibbr.android.request.MessagePostTask;
import com.tibco.tibbr.android.request.ProfileUpdateRequest;
import com.tibco.tibbr.android.ui.CertificateErrorDialog;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;
import com.tibco.tibbr.android.utilities.NetworkState;
import com.tibco.tibbr.android.utilities.PerformanceLogger;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Acts as its adapter's list delegate, request delegate and network-check callback, so the
 * adapter, the requests and NetworkCheckTask call back into this fragment for views and results.
 */
public class UIUserWallScreenNew extends ListFragment implements ExtendedListView.OnPositionChangedListener, IActions, IListDelegate, INetChecker, IRequestDelegate {

    /**
     * Set in onCreateView; used for scroller updates, reading the offline cache and logging out
     * from the certificate dialog.
     */
    TibbrUtils localDataHelper;
    private EmptyListHelper messageListHelper;
    private ExtendedListView listView;
    private MessageDataSource messageAdapter;
    /**
     * Always this fragment, assigned in onCreateView; the anonymous listeners reach fields through
     * it.
     */
    private UIUserWallScreenNew selfScreen;
    private Message2 selectedMessage;
    private Button seeMoreButton;
    public SlidingDrawer messageActionDrawer;
    private ViewSwitcher footerSwitcher;
    private int screenWidth;
    Context context = null;
    private ImageView menuImageView;
    private NetworkCheckTask asyncLoader;
    private Object netStatus;
    private RelativeLayout loadingViewContainer;
    private int userId;
    private String userName;
    /**
     * True while a full reload is running and false while the next page is fetched; isRefreshing
     * reports it to the adapter side.
     */
    boolean loadingMore = false;

    /**
     * The message id is set to 5 to refresh my wall
     */
    private int refreshMessage = 5;
    /**
     * Message codes for the Handler below: messageUpdateMessage, shareMessage, sslCheckMessage,
     * certificateErrorMessage, profilePicFailedMessage, profileUpdateMessage and reloadMessage are
     * matched against msg.what. A code with no branch of its own, such as 0 or reloadMessage,
     * falls through to the last branch.
     */
    private int messageUpdateMessage = 4;
    private int shareMessage = 2;
    public final int sslCheckMessage = 35;
     /**
      * Neither of these two collections is read anywhere in this class.
      */
     ArrayList<String> pendingMessageIds = new ArrayList<String>();
     HashMap<Integer, HashMap<String, String>> messageParams = new HashMap<Integer, HashMap<String, String>>();
     int certificateErrorMessage = 101;
     int profilePicFailedMessage = 104;
     public  final int profileUpdateMessage=11;
     public  final int reloadMessage = 111;
     
    /**
     * Created in onActivityCreated; it is not incremented anywhere in this class.
     */
    private AtomicInteger requestCounter;
    
    /**
     * Fetches the next page when the footer button is tapped, clearing loadingMore first so the
     * load counts as paging and not as a full reload.
     */
    private View.OnClickListener seeMoreClickListener = new View.OnClickListener() {

        @Override
        public final void onClick(final View v) {

            if (v == selfScreen.seeMoreButton) {

                // Routed through selfScreen, which is this same fragment.
                selfScreen.loadingMore = false;
                UIUserWallScreenNew.this.selfScreen.messageAdapter.loadMessages(true);

            }
            
        }

    };
    
    
    /**
     * The position passed on includes the header row, because openMessage resolves it against the
     * list's own adapter, which wraps the header and footer.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view,
                int position, long id) {
            openMessage(position, false);
        }
    };
    
    /**
     * Static map shared with the detail screens; openMessage clears it and puts in only the opened
     * message, keyed by the same id it puts in the intent extras.
     */
    public static HashMap messageModelMap = new HashMap();
    private User personDetails;

    /**
     * Triggered by "refreshmywall" (sent, among others, after a profile picture update); it posts
     * refreshMessage so the reload runs on the Handler's thread.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            Message m = new Message();
            m.what = refreshMessage;
            handler.sendMessage(m);
        }
    };
    /**
     * Profile banner inflated in onActivityCreated and added as the list's single header;
     * personInfoContainer fills it.
     */
    private View headerView;
    RelativeLayout loadingContainer;
    public TextView loadingText;
    /**
     * Cleared by getUploadParams; nothing in this class sets it to true.
     */
    public boolean uploading;
    private User userModel;
    private PersonInfoContainerNew personInfoContainer;

    /**
     * Applies wall updates posted by the receivers and request callbacks.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        // Dispatches on msg.what, and each branch is tied to one sender: the refresh receiver, the
        // add-post and share-post receivers, the SSL alert receiver, the picture-upload callbacks
        // and onRequestFinished. Running here keeps all view changes on the thread that owns this
        // Handler.
        @Override
        public final void handleMessage(final Message msg) {
            // A full reload: loadingMore goes true and the adapter is attached again before
            // loading the first page with loadMessages(false).
            if (msg.what == refreshMessage) {
                loadingMore = true;

                listView.setAdapter(messageAdapter);
                messageAdapter.loadMessages(false);
            } else if (msg.what == messageUpdateMessage) {
                // Guards against a post arriving before onActivityCreated has built the adapter.
                if (messageAdapter != null) {
                    boolean wasEmpty = messageAdapter.isEmpty();
                    messageAdapter.insertItem(msg.obj, 0);
                    messageAdapter.notifyDataSetChanged();
                    // Only when the list goes from empty to one item, and no page is loading, are
                    // the empty-state views swapped for the list. The footer button then becomes a
                    // non-clickable "no more messages" label, because a single new post means
                    // there is nothing further to page in.
                    if (wasEmpty && !messageAdapter.isEmpty()
                            && footerSwitcher.getCurrentView() != loadingView) {
                        messageAdapter.listDelegate.getListView()
                                .getEmptyView().setVisibility(View.GONE);
                        messageAdapter.listDelegate.getSeeMoreButton()
                                .setVisibility(View.VISIBLE);
                        
                        // Label text comes from the fragment's context set in onCreateView.
                        messageAdapter.listDelegate.getSeeMoreButton().setText(
                                context.getString(R.string.no_more_messages_text));
                        messageAdapter.listDelegate.getCustomMessageContainer()
                                .setVisibility(View.GONE);
                        messageAdapter.listDelegate.getListView().setVisibility(
                                View.VISIBLE);
                        messageAdapter.listDelegate.getSeeMoreButton()
                                .setClickable(false);
                    }
                }
            } else if (msg.what == shareMessage) {           
                

                // Shared posts go to the top without the empty-state handling above, and there is
                // no null check on the adapter.
                messageAdapter.insertItem(msg.obj, 0);
                messageAdapter.notifyDataSetChanged();

            } else if(msg.what == sslCheckMessage){
            
            // Shown for the SSL alert broadcast; certificate errors from the picture upload use
            // showCertificateErrorDialog instead.
            new CertificateErrorDialog(context).show();
                
            }
        
            
            else if(msg.what == profileUpdateMessage){
                
                // msg.obj is the upload response body from onRequestFinished and is cast to
                // JSONObject. Any failure in the cast or the lookups is printed and dropped, and
                // the loading overlay has already been hidden by then.
                try{
                    loadingContainer.setVisibility(View.GONE);
                    if(msg.obj!=null){
                        JSONObject profileJSON = (JSONObject)msg.obj;
                        if(profileJSON.has("profile_image_url")){
                            String profileImageUrl =profileJSON.get("profile_image_url").toString();
                            AppSettings.setLoggedInUserProfileImage(profileImageUrl);
                            personInfoContainer.setProfileImage(profileJSON.get("profile_image_url").toString());
                        }
                        // This broadcast also reaches this fragment's own profileChangeReceiver,
                        // which repopulates the header for the new picture.
                        Intent intent = new Intent("TIBBR_PROFILE_CHANGE");
                        getActivity().sendBroadcast(intent);
                        
                        // Reloads the wall through refreshReceiver so posts show the new picture.
                        Intent refreshWall = new Intent("refreshmywall");
                        Activity activity = getActivity();

                        activity.sendBroadcast(refreshWall);
                    }
                }
                catch(Exception ex){
                    ex.printStackTrace();
                }
             }else if(msg.what == certificateErrorMessage){
                // The dialog's Yes button checks this same code to decide whether to retry the
                // upload.
                showCertificateErrorDialog(certificateErrorMessage);
            }else if(msg.what == profilePicFailedMessage){
                // Hides the upload overlay.
                loadingContainer.setVisibility(View.GONE);
            }
            
            else {
                // Reached with what 0 from onRequestFinished after "person_details" loads, and
                // with reloadMessage. The followings count is written only once personDetails has
                // been set.
                if (personDetails != null) {
                    followingsTextView.setText(""+personDetails.idolsCount);
                }
            }

        }

    };
    private TextView titleTextView;
    private TextView followingsTextView;
    private RelativeLayout customMessageContainer;
    private View loadingView;
    public FrameLayout arcMenu;

    /**
     * Reacts to "TIBBR_PROFILE_CHANGE" by rebuilding the header from its own data and redrawing
     * rows.
     */
    private BroadcastReceiver profileChangeReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            personInfoContainer.populateSelfView();
            messageAdapter.notifyDataSetChanged();
            listView.invalidate();
            listView.postInvalidate();
        }
    };
    public HashMap<String, Object> uploadParams;

    /**
     * Intents without the "selfUserId" extra yield -1 and are compared the same way. A match
     * restyles the header's follow button as the gray "following" state.
     */
    private BroadcastReceiver followReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(final Context context, Intent intent) {
            int userIdex = intent.getIntExtra("selfUserId", -1);
            if (userIdex == personInfoContainer.person.id) {
                PersonInfoContainerNew container = personInfoContainer;
                container.followButton.setBackground(container.context.getResources()
                        .getDrawable(R.drawable.background_rounded_button_gray_outline));
                container.followButton.setText(container.context.getResources().getString(R.string.following_button));
                container.followButton.setTextColor(container.context.getResources().getColor(R.color.dark_gray));
            }
        }
    };
    /**
     * The reverse of followReceiver: on a match the button goes back to the blue "follow" state
     * with white text.
     */
    private BroadcastReceiver unfollowReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(final Context context, Intent intent) {
            int userIdex = intent.getIntExtra("selfUserId", -1);
            if (userIdex == personInfoContainer.person.id) {
                PersonInfoContainerNew container = personInfoContainer;
                container.followButton.setBackground(container.context.getResources()
                        .getDrawable(R.drawable.background_rounded_button_blue));
                container.followButton.setText(container.context.getResources().getString(R.string.follow_button));
                container.followButton.setTextColor(container.context.getResources().getColor(R.color.white));
            }

        }
    };

    /**
     * Each call also resets uploading to false, so showCertificateErrorDialog, which calls this
     * several times, resets it each time.
     */
    public final HashMap<String, Object> getUploadParams() {
        uploading = false;
        return uploadParams;
    }

    /**
     * Only inflates the layout and sets up context and helpers; the views inside are looked up
     * later in onActivityCreated, once getView() is available.
     */
    @Override
    public final View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.view_list_messages, container, false);
        
        // context is this fragment's activity from here on. Later casts to UIUserWallScreenPager
        // rely on the host activity being that type.
        context = getActivity();
        localDataHelper = new TibbrUtils(context);
        selfScreen = this;
        return v;
    }

    /**
     * Expects a Message2 under the "messageModel" extra and passes it to the Handler as
     * messageUpdateMessage, where it is inserted at the top.
     */
    private BroadcastReceiver addPostReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            Message m = new Message();
            m.what = messageUpdateMessage;

            // getExtras() is read without a null check, so the intent must carry extras.
            m.obj = (Message2) intent.getExtras().get("messageModel");
            handler.sendMessage(m);
        }
    };

    /**
     * The broadcast carries only an id; the Message2 itself is taken from
     * MessagePostTask.messageCache. An intent without "messageId" uses 0 as the key.
     */
    private BroadcastReceiver sharePostReceiver = new BroadcastReceiver() {
        private Message2 sharedMessage;

        @Override
        public final void onReceive(final Context context, final Intent intent) {

            Message m = new Message();
            m.what = shareMessage;
            // The result is cached in a receiver field and then handed to the Handler.
            int MessageId = intent.getIntExtra("messageId", 0);
            sharedMessage = (Message2) MessagePostTask.messageCache.get(MessageId);

            m.obj = sharedMessage;
            handler.sendMessage(m);
        }
    };
    /**
     * Closes the hosting activity on logout.
     */
    private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            getActivity().finish();
        }
    };
    /**
     * Registered in onResume and unregistered in onPause, so it only fires while the fragment is
     * in the foreground.
     */
    private BroadcastReceiver sslAlertReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            
            Message m = new Message();
            m.what=sslCheckMessage;
            handler.sendMessage(m);
          
            
        }
    };
    /**
     * delete message receiver
     */
    private BroadcastReceiver messageDeleteReceiver = new BroadcastReceiver() {
        // Removes selectedMessage, the message most recently opened through openMessage, not one
        // named by the broadcast.
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            messageAdapter.remove(selectedMessage);
            listView.invalidate();
        }
    };

    /**
     * Called once the network is known to be up. It starts the profile fetch, whose
     * "person_details" completion arrives in onRequestFinished, and then the first page of
     * messages as a full reload.
     */
    private void loadWall() {
        personInfoContainer.fetchPersonInfoByName(AppConstants.personInfoComponent);
        
        listView.setAdapter(messageAdapter);
        selfScreen.loadingMore = true;
        messageAdapter.loadMessages(false);
    }

    /**
     * Opens the tapped message in a detail screen and stores it both in selectedMessage and in
     * messageModelMap. Query messages go to UIQueryMessageDetailScreen and are marked read locally
     * first; every other type goes to UIReplyScreen. Both are started for result with code 11.
     */
    public final void openMessage(final int position,
            final boolean openReplyContainer) {
        // position includes the header row, so it is resolved against the list's own adapter
        // (which counts the header) and not against messageAdapter directly.
        selfScreen.selectedMessage = (Message2) listView.getAdapter().getItem(
                position);

        // Rows that hold no message give null, and nothing opens.
        if (selfScreen.selectedMessage != null) {
            
            // messageType must be non-null here, and the comparison ignores case.
            if(!selectedMessage.messageType.equalsIgnoreCase("query")){
                
                Intent replyIntent = new Intent(getActivity(),
                        UIReplyScreen.class);
                Bundle extras = new Bundle();
                
                // Clearing first keeps exactly one entry in the shared static map.
                messageModelMap.clear();
                messageModelMap.put(selectedMessage.id, selectedMessage);
                extras.putInt("position", position);
                extras.putBoolean("isOpenReplyContainer", openReplyContainer);
                extras.putInt("messageId",
                        selectedMessage.id);
                extras.putString("screen",
                        "UIUserWallScreenNew");
                replyIntent.putExtras(extras);
                startActivityForResult(replyIntent, 11);
                
            } else{
                // Marks the query as read and clears its flags on the in-memory model before the
                // detail screen opens.
                selectedMessage.readState = "read";
                selectedMessage.flags = 0;
                messageModelMap.clear();
                messageModelMap.put(selectedMessage.id, selectedMessage);
                Intent intent = new Intent(context,
                        UIQueryMessageDetailScreen.class);
             
                Bundle extras = new Bundle();
                extras.putInt("position", position);
                extras.putInt("messageId",
                        selectedMessage.id);
                extras.putBoolean("isOpenReplyContainer", openReplyContainer);
                extras.putString("screen",
                        "UIUserWallScreenNew");

                intent.putExtras(extras);

                startActivityForResult(intent, 11);

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("parent_id",
                        String.valueOf(AppSettings.getLoggedInUserId()));
                AppSettings.getInstance();
                    
            }
        
        }
    }

    /**
     * Forwards ExtendedListView's scroller callback to TibbrUtils, which updates the floating
     * scroller item for the row at that position.
     */
    @Override
    public final void onPositionChanged(final ExtendedListView scroller,
            final int position, final View view) {
        localDataHelper.updateScrollerItem(scroller,
                position, view);   
    }

    /**
     * Callback from the NetworkCheckTask started at the end of onActivityCreated. When online it
     * calls loadWall. When offline it rebuilds the header and rows from responses cached under the
     * user's id, or shows the custom message view if either cache is missing.
     */
    @Override
    public final void onNetworkChecked(final Object result) {
        // result must be non-null; it is compared with the NETOK state.
        if (result.equals(NetworkCheckTask.ConnectionState.NETOK)) {
            NetworkState.isConnected = true;
            loadWall();
        } else {
            // The global NetworkState flag is updated here as well, so other screens see the
            // result of this check.
            NetworkState.isConnected = false;
            ArrayList<JSONObject> messageObjects = localDataHelper
                    .listCachedResponses(AppConstants.cacheDirectory + "/.user/." + userId + "/.messages");
            JSONObject userObject = TibbrUtils
                    .readCachedResponse(AppConstants.cacheDirectory + "/.user/." + userId + "/.wallbanner");
            // Both the message list and the banner must be cached; if either is missing, the
            // loading view is hidden and the custom message container shows instead.
            if (messageObjects == null || userObject == null) {
                loadingViewContainer.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                customMessageContainer.setVisibility(View.VISIBLE);
            } else {
                // The cached banner JSON becomes the header's person before populateView draws it.
                User person = new User(userObject);
                personInfoContainer.person = person;
                personInfoContainer.populateView();
                listView.setAdapter(messageAdapter);
                Message2 message;
                // Walks the cached list from last to first, so three cached responses [a, b, c]
                // are added as c, b, a.
                for (int i = messageObjects.size() - 1; i >= 0; i--) {
                    message = new Message2(messageObjects.get(i), context);
                    messageAdapter.add(message);
                }
            }
        }
    }
    
    /**
     * All view wiring happens here, because getView() and the activity's views exist by this
     * point. The order matters: userId is settled from the intent before the adapter and
     * personInfoContainer are built with it, and the network check runs last because its callback
     * uses the list, the adapter and the header.
     */
    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    
        
        // Timing starts only when performance logging is turned on in AppSettings.
        if(AppSettings.isPerformanceStatus()){
            PerformanceLogger.getInstance(context);
            PerformanceLogger.startTiming("Profile");
        }

        requestCounter = new AtomicInteger();
        this.listView = (ExtendedListView) this.getView().findViewById(
                android.R.id.list);
        ((UIUserWallScreenPager)getActivity()).drawer = (SlidingDrawer) this.getView().findViewById(
                R.id.messageActionSlidingDrawer);
        // messageListHelper is created here but not used again in this class.
        messageListHelper = new EmptyListHelper(context);
        customMessageContainer = (RelativeLayout) this.getView().findViewById(
                R.id.customMessageContainer);
        // Hidden until an empty or offline state needs it; bringToFront keeps it above the list
        // when shown.
        customMessageContainer.setVisibility(View.GONE);
        customMessageContainer.bringToFront();
        
        // user id and name from a tibbr user link
        
        if(getActivity().getIntent().getData()!=null){
            
            String url = (getActivity()).getIntent().getData().toString();
            if(url.contains("/User")){
                String idString = url.substring((url.indexOf("com.tibco.tibbr.android://tibbr/User/")+37), (url.lastIndexOf("/")));
                String userName = url.substring(url.lastIndexOf("/")+1, url.length());
                userId = Integer.parseInt(idString);
                ((UIUserWallScreenPager)context).userDomain = userName;
               }
        }
        // Launches from the people menu carry userId, displayName and userName as extras.
        boolean isFromPeopleTab =  getActivity().getIntent().getBooleanExtra("isFromPeopleMenu", false);
        if(isFromPeopleTab){
           
            // The unboxing cast needs "userId" to be present as an Integer.
            userId = (Integer) getActivity().getIntent().getExtras().get("userId");
            ((UIUserWallScreenPager)context).userDomain = (String) getActivity().getIntent().getExtras().get("displayName");
            ((UIUserWallScreenPager)context).userName = (String) getActivity().getIntent().getExtras().get("userName");
            
        }
        
        try{
          // Reads "userId" again. If the extras or the key are missing, the exception is swallowed
          // and the value from the link is kept.
          userId = (Integer) (getActivity()).getIntent().getExtras().get("userId");
        }catch(Exception ex){}
        // A serialized User, when present, has the last word on userId and the pager's names.
        userModel = (User)(getActivity()).getIntent().getSerializableExtra("userModel");
        if(userModel!=null){
                userId = userModel.id;
                ((UIUserWallScreenPager)context).userName = userModel.login;
                // A full name wins over first plus last name because it is assigned after them.
                // Empty or blank values leave the earlier userDomain unchanged.
                if(userModel.firstName!=null && userModel.lastName!=null && !userModel.firstName.equalsIgnoreCase("") && !userModel.lastName.equalsIgnoreCase("")){
                    ((UIUserWallScreenPager)context).userDomain = userModel.firstName+" "+userModel.lastName;
                }
                if(userModel.fullName!=null && userModel.fullName.trim().length()>0){
                    ((UIUserWallScreenPager)context).userDomain = userModel.fullName;
                }
        }
        
        // The action bar back icon closes the whole activity, not only this fragment.
        ImageView menu = (ImageView)getActivity().findViewById(R.id.menuBackActionBar);
        menu.setVisibility(View.VISIBLE);
        menu.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        
        // These views belong to the activity layout, not the fragment's, so they are found through
        // getActivity().
        menuImageView = (ImageView) getActivity().findViewById(R.id.menu);
        arcMenu =(FrameLayout)getActivity().findViewById(R.id.arcMenu);
        arcMenu.setVisibility(View.GONE);
        menuImageView.setVisibility(View.GONE);
        messageActionDrawer = (SlidingDrawer)getActivity().findViewById(R.id.messageActionSlidingDrawer);
        arcMenu.setEnabled(false);
        
        // loadingViewContainer becomes the list's empty view below; loadingContainer is the
        // full-screen overlay shown during picture uploads.
        loadingViewContainer = (RelativeLayout) getActivity().findViewById(
                R.id.loading_view_container);
        loadingContainer = (RelativeLayout) getActivity().findViewById(
                R.id.loadingContainer);
        loadingText = (TextView) getActivity().findViewById(R.id.loadingText);
        loadingContainer.setVisibility(View.GONE);
        
        // Declared final so the delayed Runnable below can stop its indicator.
        final SwipeRefreshLayout refreshLayout =
                (SwipeRefreshLayout) getActivity().
                findViewById(R.id.swipe_container);
        
        refreshLayout.setColorSchemeResources(R.color.green_event, R.color.blue_public, R.color.green_event, 
                R.color.orange_notification);
        
        // A pull-to-refresh rebuilds the header container and reloads from the first page, or ends
        // the list's own refresh state when there is no active network.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // With the arc menu open, it also posts reloadMessage, which reaches the Handler's
                // last branch.
                if(arcMenu.getVisibility() == View.VISIBLE) {
                    sendReloadMessage();
                }
                // getActiveNetworkInfo returns null when no network is active.
                ConnectivityManager cm = (ConnectivityManager) selfScreen.context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo info = cm.getActiveNetworkInfo();

                // With no network, only the list's refresh state is cleared; the swipe indicator
                // is stopped by the delayed task below.
                if (info == null) {

                    selfScreen.listView.onRefreshComplete();

                } else {
                    
                    // A new container is built on the same headerView and userId, so the header is
                    // refilled from a fresh fetch.
                    personInfoContainer = new PersonInfoContainerNew(context,headerView,userId,UIUserWallScreenNew.this,selfScreen);
                    personInfoContainer.fetchPersonInfoByName(AppConstants.personInfoComponent);
                    listView.setAdapter(messageAdapter);
                    loadingMore = true;
                    selfScreen.messageAdapter.loadMessages(false);
                }

                // stop the refresh indicator after five seconds
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(false);
                    }
                }, 5000);
            }

            
            
        });
        
        // Turns on the position callbacks handled in onPositionChanged.
        this.listView.setOnPositionChangedListener(this);

        this.listView.setOnItemClickListener(itemClickListener);
        
        // While the adapter is empty the list shows the loading container in its place.
        this.listView.setEmptyView(loadingViewContainer);

        // The adapter starts empty and is bound to the resolved userId. The two -1 arguments are
        // passed as they stand.
        ArrayList<Message2> data = new ArrayList<Message2>();
        messageAdapter = new MessageDataSource(context,
                R.layout.list_row_messages_new, data, -1, -1,userId, this);
        // listKey and requestDelegate tie the adapter's message requests back to this fragment's
        // onRequestFinished and onRequestFailed.
        messageAdapter.listKey = "loadMessages";
        messageAdapter.requestDelegate = this;
        messageAdapter.setNotifyOnChange(true);
  
        
        titleTextView = (TextView)getActivity().findViewById(R.id.screen_title_textView);
        
        titleTextView.setVisibility(View.GONE);
        ((LinearLayout)getActivity().findViewById(R.id.titleBar)).setVisibility(View.GONE);
        // The footer button and loading view are inflated without a parent and then handed to the
        // ViewSwitcher.
        seeMoreButton = (Button) View.inflate(getActivity(),
                R.layout.view_see_more, null);
        loadingView = View.inflate(getActivity(), R.layout.view_loading, null);
        // The switcher's first child is the see-more button and its second is the loading view;
        // showPrevious therefore returns from loading to the button.
        footerSwitcher = new ViewSwitcher(getActivity());

        // The order of these two addView calls fixes which child is first.
        footerSwitcher.addView(seeMoreButton);
        footerSwitcher.addView(loadingView);
        this.seeMoreButton.setOnClickListener(this.seeMoreClickListener);
        // Added as non-selectable, so taps on the footer do not reach itemClickListener.
        this.listView.addFooterView(footerSwitcher, null, false);
        
        // The header inflates before personInfoContainer, which takes the header view to fill.
        headerView = View.inflate(context,R.layout.view_header_for_userwall_mobile_new, null);
        followingsTextView = (TextView)headerView.findViewById(R.id.peopleFollowingsTextView);
        personInfoContainer = new PersonInfoContainerNew(context,headerView,userId,UIUserWallScreenNew.this,selfScreen);
        headerView.setBackgroundResource(R.color.white);
        AbsListView.LayoutParams listLayout =new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,AbsListView.LayoutParams.WRAP_CONTENT);
        headerView.setLayoutParams(listLayout);
        // Added as non-selectable with null data, so header taps are not opened as messages.
        this.listView.addHeaderView(headerView, null, false);
        
       
        // Pages in more messages when the footer scrolls into view, and puts the footer back to
        // its button once paging has caught up.
        this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public final void onScroll(final AbsListView view,
                    final int firstVisibleItem, final int visibleItemCount,
                    final int totalItemCount) {

                // totalItemCount counts the single header and footer, so more than 15 means at
                // least 14 message rows before paging applies.
                if (totalItemCount>15 && messageAdapter != null) {

                    // totalItemCount - 2 is the number of message rows. When the adapter's
                    // lastSortId equals it, paging has caught up and only the footer needs
                    // resetting.
                    if (messageAdapter.lastSortId != totalItemCount - 2) {

                        // With 20 messages, totalItemCount is 22 and the footer sits at position
                        // 21, so this matches when the footer is the last visible row.
                        if ((listView.getLastVisiblePosition() + 1) == totalItemCount) {
                            // Skips the request when lastSortId already equals the footer position
                            // plus one.
                            if (((listView.getLastVisiblePosition()) + 2) != messageAdapter.lastSortId) {

                                // No new page request while the loading view is showing, so
                                // repeated scroll events during a load do not send duplicate
                                // requests.
                                if (footerSwitcher.getCurrentView() != loadingView) {
                                    selfScreen.loadingMore = false;
                                    messageAdapter.loadMessages(true);
                                }
                            }
                        }

                    } else if (footerSwitcher.getCurrentView() == loadingView) {

                        // Switches back from the loading view to the see-more button.
                        footerSwitcher.showPrevious();
                    }
                }
            }

            @Override
            public final void onScrollStateChanged(final AbsListView view,
                    final int scrollState) {
                // 1 is AbsListView.SCROLL_STATE_TOUCH_SCROLL: a touch-driven scroll with the arc
                // menu open posts reloadMessage.
                if(1 == scrollState){
                    if(arcMenu.getVisibility() == View.VISIBLE) {
                        sendReloadMessage();
                    }
                }
            }
        });   

        // screenWidth is recorded from the default display's metrics.
        Display display = getActivity().getWindowManager().
                getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        screenWidth = outMetrics.widthPixels;

        // The receivers registered here are unregistered in onDestroy, all through the same
        // activity context. sslAlertReceiver is handled separately in onResume and onPause.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("refreshmywall");
        // Each registration requires senders to hold AppConstants.APP_BROADCAST_PERMISSION.
        context.registerReceiver(this.refreshReceiver, intentFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

        IntentFilter intentProfileFilter = new IntentFilter();
        intentProfileFilter.addAction("TIBBR_PROFILE_CHANGE");
        getActivity().registerReceiver(this.profileChangeReceiver,
                intentProfileFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

        IntentFilter intentfollowFilter = new IntentFilter();
        intentfollowFilter.addAction("com.tibco.tibbr.android.FOLLOW");
        getActivity().registerReceiver(this.followReceiver,
                intentfollowFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

        IntentFilter intentunfollowFilter = new IntentFilter();
        intentunfollowFilter.addAction("com.tibco.tibbr.android.UNFOLLOW");
        getActivity().registerReceiver(this.unfollowReceiver,
                intentunfollowFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

        IntentFilter intentMessageDelete = new IntentFilter();
        intentMessageDelete
                .addAction("refreshmywallaftermessagedelete");
        context.registerReceiver(this.messageDeleteReceiver,
                intentMessageDelete, AppConstants.APP_BROADCAST_PERMISSION, null);

        IntentFilter intentAddPost = new IntentFilter();
        intentAddPost.addAction("com.tibco.tibbr.android.addPostMessageModel");
        context.registerReceiver(this.addPostReceiver,
                intentAddPost, AppConstants.APP_BROADCAST_PERMISSION, null);

        IntentFilter sharePostFilter = new IntentFilter();
        sharePostFilter
                .addAction("com.tibco.tibbr.android.sharePostMessageModel");
        context.registerReceiver(this.sharePostReceiver,
                sharePostFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

        IntentFilter intentLogout = new IntentFilter();
        intentLogout.addAction("com.tibco.tibbr.android.LOGOUTACTION");
        getActivity().registerReceiver(this.logoutReceiver,
                intentLogout, AppConstants.APP_BROADCAST_PERMISSION, null);
        // Started last because its result, delivered to onNetworkChecked, needs the list, the
        // adapter and personInfoContainer already in place.
        asyncLoader = new NetworkCheckTask(this, context);
        asyncLoader.execute();
    }

    /**
     * Overrides ListFragment's accessor so the adapter, which reaches the list through its list
     * delegate, gets this ExtendedListView.
     */
    @Override
    public ListView getListView() {
        return listView;
    }

    /**
     * Applies a deletion flagged on the activity's intent, redraws non-empty rows and registers
     * the SSL alert receiver that onPause removes.
     */
    @Override
    public final void onResume() {
        super.onResume();
        
        // "isMessageDeleted" removes selectedMessage, the last message opened from this wall.
        if(getActivity().getIntent()!=null){
            boolean isMessageDeleted = getActivity().getIntent().getBooleanExtra("isMessageDeleted", false);
            if(isMessageDeleted){
                messageAdapter.remove(selectedMessage);
                messageAdapter.setNotifyOnChange(true);
            }
        }
        
        // Redraws rows when returning from a detail screen, so read states and counts changed
        // there show up.
        if (messageAdapter != null && !messageAdapter.self.isEmpty()) {
            messageAdapter.notifyDataSetChanged();
        }
        
        // Registered on every resume to pair with the unregister in onPause.
        IntentFilter intentSSLFilter = new IntentFilter();
        intentSSLFilter.addAction("com.tibco.tibbr.android.SSLALERT");
        getActivity().registerReceiver(this.sslAlertReceiver,
                intentSSLFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
        new CertificateErrorDialog(context).show();
        
        
    }
    /**
     * The failure object is cast to Exception. A "No peer certificate" failure on the picture
     * upload request (tag "TABLETPROFILEPIC") opens the certificate dialog and returns early.
     */
    @Override
    public void onRequestFailed(final Object s,final IURLRequest request) {
        // The tag check comes first, so the equals call below never runs on a null tag.
        if (s != null && request!=null && request.getRequestTag()!=null) {
            Exception e = (Exception)s;
            if(e!=null){
                if(e.getMessage()!=null){
                if (e.getMessage().contains("No peer certificate") && request.getRequestTag().equals("TABLETPROFILEPIC")) {
                    handler.sendEmptyMessage(certificateErrorMessage);
                    return;
                }}
            }
            
        }
        // Any other failure of the picture upload hides the overlay (a server refusal comes
        // without a request).
        if (request == null || "TABLETPROFILEPIC".equals(request.getRequestTag())) {
            // Goes through the Handler because this callback may not arrive on the main thread.
            handler.sendEmptyMessage(profilePicFailedMessage);
        }
    }

    /**
     * A request with no tag is treated as the network-check completion: asyncLoader.result picks
     * between loadWall and the offline message. "person_details" stores the loaded person and
     * posts what 0; "TABLETPROFILEPIC" forwards the response body as profileUpdateMessage.
     */
    @Override
    public void onRequestFinished(final IURLRequest request) {
        if (request != null) {
            if (request.getRequestTag() != null) {
                // Tag matching here ignores case, unlike the equals checks in onRequestFailed.
                if (request.getRequestTag().equalsIgnoreCase(
                        "person_details")) {
                    personDetails = personInfoContainer.person;
                    userName = personDetails.login;
                    messageAdapter.notifyDataSetChanged();
                    // What 0 has no branch of its own, so the Handler's last branch shows the
                    // person's idolsCount.
                    handler.sendEmptyMessage(0);
                 }else if(request.getRequestTag().equalsIgnoreCase("TABLETPROFILEPIC")){
                     
                        AppSettings.getInstance();
                         Integer
                                 .valueOf(+AppSettings.getLoggedInUserId());
                        HashMap<String, String> header = new HashMap<String, String>();
                        // The response body is passed unchanged; the Handler casts it to
                        // JSONObject.
                        IResponse response = request.getResponse();
                        Message m = new Message();
                        m.what= profileUpdateMessage;
                        m.obj = response.getBody();
                        handler.sendMessage(m);
                        
                      }

            } else {
                // asyncLoader.result must already be set; it is compared the same way as in
                // onNetworkChecked.
                netStatus = asyncLoader.result;
                if (netStatus.equals(NetworkCheckTask.ConnectionState.NETOK)) {
                    loadWall();
                } else {
                	listView.setVisibility(View.GONE);
                	customMessageContainer.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Hides the upload overlay so it is not left showing when the user comes back.
     */
    @Override
    public final void onPause() {
        super.onPause();
        
        if (loadingContainer.getVisibility() == View.VISIBLE) {
            loadingContainer.setVisibility(View.GONE);
        }
        // Asks the runtime for finalization and a collection before leaving the foreground.
        System.runFinalization();
        System.gc();
        // Balances the registration made in onResume.
        getActivity().unregisterReceiver(this.sslAlertReceiver);
    }

    /**
     * Unregisters every receiver registered in onActivityCreated. When this activity is the root
     * of its task, it also starts AQuery's asynchronous cache cleanup.
     */
    @Override
	public final void onDestroy() {
		System.runFinalization();
		System.gc();
	// The cleanup runs only when the activity is its task's root.
	if(getActivity().isTaskRoot()) {AQUtility.cleanCacheAsync(getActivity());}
		if (loadingContainer.getVisibility() == View.VISIBLE) {
			loadingContainer.setVisibility(View.GONE);
		}

		// Each of these calls throws if its receiver is no longer registered; only the logout
		// receiver's call is wrapped in try/catch.
		getActivity().unregisterReceiver(this.refreshReceiver);
		getActivity().unregisterReceiver(this.messageDeleteReceiver);
		getActivity().unregisterReceiver(this.profileChangeReceiver);
		getActivity().unregisterReceiver(this.addPostReceiver);
		getActivity().unregisterReceiver(this.followReceiver);
		getActivity().unregisterReceiver(this.unfollowReceiver);
		// Registered through context, which is the same activity that getActivity() returns.
		context.unregisterReceiver(this.sharePostReceiver);
		 // An exception here is printed and does not stop super.onDestroy().
		 try {
			 getActivity().unregisterReceiver(this.logoutReceiver);
		    } catch(Exception e) {
		        e.printStackTrace();
		    }

		super.onDestroy();
	}

    /**
     * The adapter uses this button through its list delegate to show or disable paging.
     */
    @Override
    public final Button getSeeMoreButton() {
        return seeMoreButton;
    }

    /**
     * The adapter flips this switcher between button and loading view while pages load.
     */
    @Override
    public final ViewSwitcher getFooterSwitcher() {
        return footerSwitcher;
    }

    /**
     * Tells the adapter whether the running load is a full reload (true) or a page fetch (false).
     */
    @Override
    public final boolean isRefreshing() {
        return loadingMore;
    }

    /**
     * Lets the adapter reset the flag once a full reload has finished.
     */
    @Override
    public final void clearRefreshing() {
        loadingMore = false;
    }

    /**
     * Exposes the empty and offline message view to the adapter.
     */
    @Override
    public final RelativeLayout getCustomMessageContainer() {

        return customMessageContainer;
    }
   
    
    /**
     * A non-cancelable dialog for a server certificate error. Yes with certificateErrorMessage
     * retries the picture upload with the saved upload parameters; No logs the user out.
     */
    private void showCertificateErrorDialog(final int errorCode){
        
        
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setCancelable(false);
        alert.setTitle(context
                .getString(R.string.server_certificate_error_dialog_title));
        alert.setMessage(context
                .getString(R.string.server_certificate_error_dialog_message));
        alert.setPositiveButton(
        		context.getString(R.string.yes_button),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(final DialogInterface dialog,
                            final int whichButton) {
                        // Only the upload-retry code retries; for any other code Yes just closes
                        // the dialog.
                        if(errorCode == certificateErrorMessage){
                            loadingContainer.setVisibility(View.VISIBLE);
                            loadingContainer.bringToFront();

                            // The retry posts to the logged-in user's URL with tag
                            // "TABLETPROFILEPIC", so its outcome comes back through
                            // onRequestFinished and onRequestFailed like the first attempt.
                            String url = TibbrUtils.buildFullUrl(ApiUrls.buildLoggedInUserUrl(AppSettings.getLoggedInUserId()));
                            ProfileUpdateRequest httpRequestTask = new ProfileUpdateRequest(context);
                            httpRequestTask.useCache = true;
                            httpRequestTask.delegate = UIUserWallScreenNew.this;
                            // The file is attached only when both "filename" and "filePath" are
                            // set; otherwise the request is sent without a file.
                            if(getUploadParams()!=null){
                                if(getUploadParams().get("filename")!=null && getUploadParams().get("filePath")!=null){
                                    httpRequestTask.setCredentials("user[profile_image]",
                                        getUploadParams().get("filePath").toString(), getUploadParams().get("filename").toString());
                                }
                                // The empty list is the request's parameter list; the tag routes
                                // the result in the callbacks.
                                httpRequestTask.execute(url,
                                        new ArrayList(),
                                        "TABLETPROFILEPIC");
                                
                            }else{
                                // With no saved upload there is nothing to retry, so the overlay
                                // shown above is hidden again.
                                loadingContainer.setVisibility(View.GONE);
                            }
                            
                        }
                        dialog.dismiss();
                    }
                });
        // Declining logs the user out through TibbrUtils.
        alert.setNegativeButton(context.getString(R.string.no_text_button),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(final DialogInterface dialog,
                            final int whichButton) {
                    	localDataHelper.logout(context);
                        dialog.dismiss();
                    }
                });
        alert.show();
    
        
        
    }
    
    /**
     * Posts reloadMessage, which the Handler handles in its last branch by showing the followings
     * count once personDetails is loaded.
     */
    protected final void sendReloadMessage() {
        handler.sendEmptyMessage(reloadMessage);
        
    }

    
    }
