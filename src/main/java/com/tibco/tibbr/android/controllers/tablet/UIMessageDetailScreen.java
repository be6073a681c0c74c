/*
 * Shows one message and its replies in a list and lets the user write a reply with attachments,
 * mentions, a location and spoken text. onCreate reads the message id and the source screen name
 * from the launching intent. It uses the name to pick the static cache that holds the Message2. It
 * then builds a ListView with the message detail view and a "show all/previous" bar as headers
 * above a MessageListAdapter, and binds a TabletMessagePostComponent to the reply bar. Receivers
 * built in the constructor are registered once the message is found; some update the views at once
 * and others pass a coded Message to uiHandler. onActivityResult and onRequestPermissionsResult
 * feed picked files and granted permissions into the post component. onDestroy deletes a temp
 * folder, returns the reply count as the result and unregisters every receiver.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.androidquery.AQuery;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters2.MessageListAdapter;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.ItemActionHandler;
import com.tibco.tibbr.android.contracts.ItemClickHandler;
import com.tibco.tibbr.android.contracts.TextCallback;
import com.tibco.tibbr.android.controllers.UIScreenSingleReply;
import com.tibco.tibbr.android.controllers.helpers.tablet.ReplyActionsViews;
import com.tibco.tibbr.android.request2.MessageDetailLoadTask;
import com.tibco.tibbr.android.request2.MessagePostRequest;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.Subject2;
import com.tibco.tibbr.android.permissions.PermissionHelper;
import com.tibco.tibbr.android.ui.AdjustableViews;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.views.tablet.TabletMessageViewHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import com.tibco.tibbr.android.utilities.AppConstants;

public class UIMessageDetailScreen extends FragmentActivity
    implements IRequestDelegate, ItemActionHandler, ItemClickHandler
{

    /**
     * True while detailFlipper shows its first child. onItemAction flips to the action panel only
     * when this is true, and onDismiss flips back only when it is false, so at most one detail
     * panel is open at a time.
     */
    private boolean isDetailHidden = true;
    /**
     * Same gate for replyFlipper. onBind opens a reply action panel only while this is true, and
     * onRelease sets it back to true after closing it.
     */
    private boolean isReplyFirstShow = true;
    /**
     * Row view passed to the last onItemAction. onDismiss checks it for null before flipping back.
     */
    private View detailView = null;
    private ViewFlipper detailFlipper;
    public Message2 messageModel;
    /**
     * Read from the "isReplyClick" extra. When it is true, onCreate opens the reply bar right away
     * without a "replying to" header.
     */
    private boolean isReplyClick = false;
    /**
     * First three characters of AppSettings.getApiVersion() parsed as a float; for example "4.2.1"
     * becomes "4.2", which is 4.2. A string of three characters or fewer is parsed whole. It is
     * compared with 4.2 to pick layouts and label wording.
     */
    private Float osVersion;
    /**
     * Key looked up in the static cache chosen by screenName. getInt gives 0 when the extra is
     * absent.
     */
    private int messageId;
    /**
     * Value of the "screen" extra. It selects the source cache in onCreate and is checked again in
     * onItemAction and in permission cases 135 and 136.
     */
    private String screenName;
    /**
     * Static, so a value set by one instance or by setScrollToEnd is seen by every later instance.
     * When it is true, showReplyPost scrolls the list to the end before showing the keyboard.
     */
    public static boolean scrollToEnd = false;
    public boolean isReplyMode;
    public boolean replyPending;

    private TabletMessagePostComponent postComponent;
    private Button newPostButton;

    private RelativeLayout linkContainer;
    private RelativeLayout postBarContainer;
    private RelativeLayout postActionContainer;
    private RelativeLayout commentBarContainer;
    private EditText replyEditText;

    /**
     * Id and display name of the message being answered. startReply sets them, and
     * showReplyPost(true) passes the id to the post component and shows the name in the header.
     */
    private int replyTargetId;
    private String replyTargetUser;

    /**
     * When true and UIScreenSingleReply.currentMessage is non-null, onCreate sets scrollToEnd and
     * opens the reply bar with the user header.
     */
    private boolean fromSingleReply;

    public RelativeLayout loadingContainer;
    public TextView loadingText;
    public ListView detailsListView;
    public View showAllCommentView;
    public View replyPostBar;
    public TextView replyCountText;
    /**
     * Starts at messageModel.repliesCount and follows the "replycount" extra of each reply-update
     * broadcast. onDestroy writes it back into the model and returns it as the "replyCount" result
     * extra.
     */
    public int replyCount;

    private View messageDetailView;

    private ProgressBar progressBar;
    private TextView showAllText;
    private View replyView;
    /**
     * Height of the row given to onBind, passed to ReplyActionsViews so the panel matches the row.
     * onRelease resets it to 0.
     */
    private int replyViewHeight;

    private ViewFlipper replyFlipper;
    public static HashMap screenRegistry = new HashMap();

    private ImageView backButton;
    public ImageView previewImage;
    private TextView screenTitle;

    MessageListAdapter replyAdapter;

    /**
     * Filled only by the gallery branch of onActivityResult, and only when postComponent is still
     * null at that point.
     */
    private String pendingFileName;
    private String pendingFilePath;
    private int listPosition;
    private TibbrUtils fileUtils;
    public String userLocation;
    /**
     * Last bitmap produced by startReplyImage. It stays referenced until the next rotated image
     * replaces it.
     */
    private Bitmap rotatedBitmap;
    /**
     * Created in onCreate only when the message is found. registerReceivers calls its initialize
     * method, so it must be assigned before registerReceivers runs.
     */
    private TabletMessageBundleHelper bundleHelper;

    /**
     * SHOW_IMPLICIT asks the input method to show itself; the request is a hint, not a guarantee.
     */
    private void showKeyboard(EditText editText)
    {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Every receiver below is created in the constructor, registered in registerReceivers and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver myWallReceiver;

    private BroadcastReceiver refreshReplyReceiver;
    private BroadcastReceiver replyUpdateReceiver;
    private BroadcastReceiver logoutReceiver;
    BroadcastReceiver replyCountReceiver;
    private BroadcastReceiver messageEditReceiver;
    private BroadcastReceiver replyEditReceiver;
    private BroadcastReceiver locationReceiver;
    private BroadcastReceiver videoReceiver;
    private BroadcastReceiver imageReceiver;

    /**
     * Set to this at the end of the constructor. onCreate and the receivers use it for resources,
     * toasts and the adapter.
     */
    private Context context;

    /**
     * Codes uiHandler switches on, together with 1 for a finished request and 150 and 151 for
     * edits. Each code must stay distinct, or two receivers would reach the same branch.
     */
    public final int refreshRepliesWhat = 35;
    public final int refreshMessageWhat = 34;

    /**
     * Depth-first delete. It empties each subdirectory by recursion, deletes plain files, then
     * deletes dir itself and returns that result. When listFiles gives null, it returns true
     * without deleting anything. Failures on children are ignored, so a child that stays makes the
     * final delete return false. A dir that does not exist gives false from delete.
     */
    private static boolean deleteRecursive(File dir)
    {
        if (dir.exists())
        {
            File[] files = dir.listFiles();
            if (files == null)
            {
                return true;
            }
            for (File file : files)
            {
                if (file.isDirectory())
                    deleteRecursive(file);
                else
                    file.delete();
            }
        }
        return (dir.delete());
    }

    final int editMessageWhat = 150;
    final int editReplyWhat = 151;
    /**
     * Limit in whole megabytes. Sizes are rounded up before the check, so a file of 10 MB plus one
     * byte counts as 11 and is rejected.
     */
    int maxFileSizeMb = 10;

    /**
     * Static, so another screen can call it before this activity starts, making the next reply bar
     * scroll to the end.
     */
    public static void setScrollToEnd()
    {
        scrollToEnd = true;
    }

    /**
     * Registers ten receivers, each with its own action filter. The app broadcast permission means
     * only senders holding that permission reach them, and the null handler delivers onReceive on
     * the main thread. This must run after the constructor has built the receivers and after
     * onCreate has set bundleHelper and postComponent, which the receivers use.
     */
    private void registerReceivers()
    {

        IntentFilter refreshfilter = new IntentFilter();
        refreshfilter.addAction("com.tibco.tibbr.android.controllers.natives.four.MyWallFragment");
        registerReceiver(myWallReceiver, refreshfilter, AppConstants.APP_BROADCAST_PERMISSION, null);

        IntentFilter refreshReplyFilter = new IntentFilter();
        refreshReplyFilter
            .addAction("com.tibco.tibbr.android.controllers.UIReplyScreen.REFRESHREPLY");
        registerReceiver(refreshReplyReceiver, refreshReplyFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

        IntentFilter replyfilter = new IntentFilter();
        replyfilter.addAction("com.tibco.tibbr.android.UPDATEREPLY");
        registerReceiver(replyUpdateReceiver, replyfilter, AppConstants.APP_BROADCAST_PERMISSION, null);

        IntentFilter logoutfilter = new IntentFilter();
        logoutfilter.addAction("com.tibco.tibbr.android.LOGOUTACTION");
        registerReceiver(logoutReceiver, logoutfilter, AppConstants.APP_BROADCAST_PERMISSION, null);

        // Built with the constructor that takes an action, which matches a filter with that single
        // action added.
        IntentFilter replyCountViewfilter = new IntentFilter("com.tibco.tibbr.android.controllers.natives.4.notifyReplyCount");
        registerReceiver(replyCountReceiver, replyCountViewfilter, AppConstants.APP_BROADCAST_PERMISSION, null);

        IntentFilter getEditIntent = new IntentFilter();
        getEditIntent.addAction("NOTIFYEDITDATASETCHANGE");
        registerReceiver(messageEditReceiver, getEditIntent, AppConstants.APP_BROADCAST_PERMISSION, null);

        IntentFilter getEditRepliesIntent = new IntentFilter();
        getEditRepliesIntent.addAction("NOTIFYREPLYEDITDATASETCHANGE");
        registerReceiver(replyEditReceiver, getEditRepliesIntent, AppConstants.APP_BROADCAST_PERMISSION, null);

        IntentFilter getLocationsIntent = new IntentFilter();
        getLocationsIntent.addAction("com.tibco.tibbr.android.GETLOCATIONADDRESS");
        registerReceiver(locationReceiver, getLocationsIntent, AppConstants.APP_BROADCAST_PERMISSION, null);

        IntentFilter getVideos = new IntentFilter("lNc_videoSelectedAction");
        registerReceiver(videoReceiver, getVideos, AppConstants.APP_BROADCAST_PERMISSION, null);

        IntentFilter getImages = new IntentFilter("lNc_imageSelectedAction");
        registerReceiver(imageReceiver, getImages, AppConstants.APP_BROADCAST_PERMISSION, null);
        // Runs last, after every receiver is registered.
        bundleHelper.initialize();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Inflates with no parent; setContentView then gives the view default layout parameters.
        setContentView(getLayoutInflater().inflate(R.layout.tablet_screen_message_detail, null));

        loadingContainer = (RelativeLayout) findViewById(R.id.loadingContainer);
        loadingText = (TextView) findViewById(R.id.loadingText);
        loadingContainer.setVisibility(View.GONE);

        AQuery imageLoader = new AQuery(this);

        String ver = AppSettings.getApiVersion();
        // Keeps at most three characters so a version with a patch part still parses; "4.1.2"
        // gives 4.1, which is below the 4.2 threshold.
        String subStr = ver.length() > 3 ? ver.substring(0, 3) : ver;

        osVersion = Float.valueOf(subStr);

        // Reads the four extras. Any exception is logged, and the fields keep their defaults.
        try
        {
            if (getIntent().getExtras() != null)
            {
                screenName = getIntent().getStringExtra("screen");
                messageId = getIntent().getExtras().getInt("messageId");
                isReplyClick = getIntent().getExtras().getBoolean("isReplyClick");
                listPosition = getIntent().getExtras().getInt("position");
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        backButton = (ImageView) findViewById(R.id.menuBackActionBar);
        backButton.setVisibility(View.VISIBLE);
        // Calls TibbrUtils.startMainActivity first only when this activity is the root of its
        // task; in every case it then finishes.
        backButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                if (isTaskRoot())
                {
                    TibbrUtils.startMainActivity(UIMessageDetailScreen.this);
                }
                UIMessageDetailScreen.this.finish();
            }
        });

        screenTitle = (TextView) findViewById(R.id.screenTitlePost);
        screenTitle
            .setText(context.getResources().getString(R.string.message_post_button));

        // Each branch only reads the static map of the named screen with messageId as the key. A
        // name that matches no branch, or a missing key, leaves messageModel null, and the else at
        // the end of onCreate finishes the activity.
        if (screenName.contentEquals("UINotificationScreen"))
        {
            messageModel = (Message2) MessageDetailLoadTask.cache.get(messageId);
        }
        else if (screenName.contentEquals("UIMYWALLMESSAGES"))
        {
            messageModel = UIMyWallTabletScreen.messageModelsById.get(messageId);
        }
        else if (screenName.contentEquals("UIQUESTIONSCREEN"))
        {
            messageModel = (Message2) UIQuestionTabletScreen.messagesById.get(messageId);
        }
        else if (screenName.contentEquals("UIPRIVATEMESSAGESSCREEN"))
        {
            messageModel = (Message2) UIPrivateMessagesTabletScreen.cache.get(messageId);
        }
        else if (screenName.contentEquals("UICOMPANYSTREAM"))
        {
            messageModel = (Message2) UICompanyStreamTabletScreen.messageCache.get(messageId);
        }
        else if (screenName.contentEquals("UISTARREDMESSAGESSCREEN"))
        {
            messageModel = (Message2) UIStarredMessagesTabletScreen.messageCache.get(messageId);
        }
        else if (screenName.contentEquals("UICHATHISTORY"))
        {
            messageModel = (Message2) UIChatHistoryTabletScreen.messageRegistry.get(messageId);
        }
        else if (screenName.contentEquals("UIMENTIONMESSAGESCREEN"))
        {
            messageModel = (Message2) UIMentionsMessagesTabletScreen.messageCache.get(messageId);
        }
        else if (screenName.contentEquals("UIANNOUNCEMENTMESSAGESSCREEN"))
        {
            messageModel = (Message2) UIAnnouncementMessagesTabletScreen.messageModels.get(messageId);
        }
        else if (screenName.contentEquals("UIMESSAGENEARMESCREEN"))
        {
            messageModel = (Message2) UIMessageNearByMeTabletScreen.modelMap.get(messageId);
        }
        else if (screenName.contentEquals("UIFILTERMESSAGESCREEN"))
        {
            messageModel = (Message2) UIFilterMessagesTabletScreen.messageCache.get(messageId);
        }
        else if (screenName.contentEquals("SearchScreen4"))
        {
            messageModel = UITabletMessagesSearchTab.searchModels.get(messageId);
        }
        else if (screenName.contentEquals("UIUserWallScreenNew"))
        {
            messageModel = (Message2) UIPeopleWallScreen.messageMap.get(messageId);
        }
        else if (screenName.contentEquals("UISubjectWallScreen"))
        {
            messageModel = (Message2) SubjectWallActivity.cache.get(messageId);
        }
        else if (screenName.contentEquals("UILINKSPECIALIZEDSCREEN"))
        {
            messageModel = (Message2) UILinkSpecializedScreen.cache.get(messageId);
        }
        else if (screenName.contentEquals("UIASSETSSPECIALIZEDSCREEN"))
        {
            messageModel = (Message2) UIAssetsSpecializedScreen.entries.get(messageId);
        }
        else if (screenName.contentEquals("UIASSETSRESOURCESSPECIALIZEDSCREEN"))
        {
            messageModel = (Message2) UIAssetsResourcesSpecializedScreen.cache.get(messageId);
        }
        else if (screenName.contentEquals("UIMYPROFILESCREEN"))
        {
            messageModel = (Message2) UIMyProfileTabletScreen.messageCache.get(messageId);
        }
        else if (screenName.contentEquals("UIGroupWallScreen"))
        {
            messageModel = (Message2) UIGroupTabletScreen.selectedMessages.get(messageId);
        }
        else if (screenName.contentEquals("UITRENDINGPOSTSSCREEN"))
        {
            messageModel = (Message2) TrendingPostsFragment.cache.get(messageId);
        }
        else if (screenName.contentEquals("MESSAGEVIEWHOLDER"))
        {
            messageModel = (Message2) TabletMessageViewHolder.messageCache.get(messageId);
        }
        else if (screenName.contentEquals("SHAREPOSTSCONTAINER"))
        {
            messageModel = TabletMessageBundleHelper.sharedMessages.get(messageId);
        }
        else if (screenName.contentEquals("TIBBR_MESSAGES_SEARCH"))
        {
            messageModel = UITabletMessageSearch.searchResults.get(messageId);
        }
        else if (screenName.contentEquals("UIVIPMESSAGES"))
        {
            messageModel = (Message2) UIVIPTabletScreen.messageCache.get(messageId);
        }
        else if (screenName.contentEquals("UIPOLLSMESSAGES"))
        {
            messageModel = (Message2) UIPollsTabletScreen.cache.get(messageId);
        }

        // All view setup below needs the message, so nothing is built when the lookup fails.
        if (messageModel != null)
        {

            newPostButton = (Button) this.findViewById(R.id.newMessagePostButton);

            // Set up reply list view
            detailsListView = (ListView) findViewById(R.id.tibDetialsListView);
            // The adapter starts from an empty list and the parent message's id. With listener and
            // requestDelegate set to this, row actions come back to onItemAction, onBind,
            // onDismiss and onRelease, and finished loads come back to onRequestFinished.
            replyCount = messageModel.repliesCount;
            int startingId = messageModel.id;

            ArrayList<Message2> messages = new ArrayList<Message2>();
            replyAdapter = new MessageListAdapter(context,
                R.layout.tablet_row_reply_detail, messages, startingId, null);
            replyAdapter.listener = this;
            replyAdapter.requestDelegate = this;
            replyAdapter.setNotifyOnChange(true);
            replyAdapter.selectedMessage = messageModel;

            linkContainer = (RelativeLayout) findViewById(R.id.showactionContainer);
            LinearLayout closePostView = (LinearLayout) findViewById(R.id.closeSearch);
            linkContainer.setVisibility(View.GONE);
            // Servers at version 4.2 or later get the newer "view previous" bar layout; older ones
            // get the "show all" layout.
            if (osVersion >= Float.valueOf("4.2"))
            {
                showAllCommentView = getLayoutInflater().inflate(
                    R.layout.tablet_view_show_all_comment_container_new_server42, null);
            }
            else
            {
                showAllCommentView = getLayoutInflater().inflate(
                    R.layout.tablet_view_show_all_comment_container, null);

            }
            replyPostBar = getLayoutInflater().inflate(
                R.layout.view_reply_post_bar_tablet, null);

            messageDetailView = getLayoutInflater().inflate(
                R.layout.tablet_row_message_detail, null);

            // Replies counter inside the detail header, handed to the post component below.
            TextView view = (TextView) messageDetailView.findViewById(R.id.replies);

            // Shares the detail view, this activity as two of its callbacks, and the same reply
            // adapter.
            bundleHelper = new TabletMessageBundleHelper(context, messageModel,
                screenName, messageDetailView, this, this);
            bundleHelper.listener = this;
            bundleHelper.replyAdapter = this.replyAdapter;

            // Headers are added before setAdapter, because older platform versions reject
            // addHeaderView once an adapter is set. Order matters: the message detail comes first,
            // then the show-all bar.
            detailsListView.addHeaderView(messageDetailView);
            detailsListView.addHeaderView(showAllCommentView);

            progressBar = (ProgressBar) showAllCommentView
                .findViewById(R.id.progressbarSearch);
            showAllText = (TextView) showAllCommentView
                .findViewById(R.id.showAllCommentText);
            replyCountText = (TextView) showAllCommentView
                .findViewById(R.id.showRepliesCountTextView);
            // On 4.2 or later the label is the "view previous" text alone. Older servers get "show
            // all" text, then the reply count, then the "comments" text, each separated by a
            // space.
            if (osVersion >= Float.valueOf("4.2"))
            {
                showAllText.setText(context.getResources().getString(
                    R.string.view_previous_text));
            }
            else
            {
                showAllText.setText(context.getResources().getString(
                    R.string.show_all_text)
                    + " "
                    + messageModel.repliesCount
                    + " "
                    + context.getResources().getString(R.string.comments_small_text));
            }
            // Tapping the bar reloads replies and shows the spinner until onRequestFinished posts
            // code 1.
            showAllCommentView.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    reloadReplies();

                }
            });
            postBarContainer = (RelativeLayout) replyPostBar
                .findViewById(R.id.listRowMessageList_post_bar);
            postActionContainer = (RelativeLayout) replyPostBar
                .findViewById(R.id.layoutForLink);

            commentBarContainer = (RelativeLayout) replyPostBar
                .findViewById(R.id.addCommentBar);
            Button addCommentButton = (Button) replyPostBar
                .findViewById(R.id.addCommentButton);

            // The post component receives the replies counter view, and the parent message is set
            // before binding so replies are attached to it.
            postComponent = new TabletMessagePostComponent(context, view);
            postComponent.parentMessage = messageModel;
            // Returns the bound post bar, which is later searched for the reply input field.
            View postBar = postComponent.bindReplyView(replyPostBar, imageLoader,
                newPostButton, null, linkContainer, closePostView, "UIReplyScreen4", "");
            // Passes the adapter, the parent author's full name and login, the literal values as
            // they stand, and this as the callback.
            postComponent.initForScreen(replyAdapter, -1, messageModel.user.fullName,
                messageModel.user.login, "u", "public", this);
            detailsListView.setAdapter(replyAdapter);

            // The first load uses replyOnly false and loadMessages(false); later reloads switch to
            // true for both.
            replyAdapter.replyOnly = false;

            replyAdapter.loadMessages(false);
            replyAdapter.notifyDataSetChanged();

            // Focus is cleared so the keyboard does not open until a reply action asks for it.
            replyEditText = (EditText) postBar.findViewById(R.id.reply_tibMsg);
            replyEditText.clearFocus();

            // Switches from the collapsed "add comment" bar to the full post bar, without a reply
            // target header.
            addCommentButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    isReplyMode = true;
                    showReplyPost(false);

                }
            });

            // Registered only after bundleHelper and postComponent exist, because the receivers
            // and bundleHelper.initialize touch them.
            registerReceivers();
            if (isReplyClick)
            {
                isReplyMode = true;
                showReplyPost(false);
            }
            // Opens the bar with the user header and sets the shared scrollToEnd so the list jumps
            // to the last reply.
            if (fromSingleReply)
            {
                if (UIScreenSingleReply.currentMessage != null)
                {
                    scrollToEnd = true;
                    showReplyPost(true);
                }
            }
        } // Close if where we check if message model is null
        else
        {
            finish(); // Just finish and do nothing
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        try
        {
            // Removes a temp folder under external storage with all its contents; any exception is
            // logged and teardown goes on.
            File root = new File(Environment.getExternalStorageDirectory().getPath(),
                "tibbrTemp");
            if (root.exists())
                deleteRecursive(root);
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        // Null when onCreate finished early because no message was found.
        if (bundleHelper != null)
            bundleHelper.release();

        try
        {
            // The reply count is written back into the shared model object, so the source screen's
            // cached copy shows the new count as well as getting it through the result extra.
            Intent intent = new Intent();
            intent.putExtra("replyCount", this.replyCount);
            messageModel.repliesCount = this.replyCount;
            setResult(RESULT_OK, intent);
            unregisterReceiver(replyUpdateReceiver);
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        // Kept apart from the block above, so an exception while setting the result does not stop
        // these receivers from being unregistered.
        try
        {
            unregisterReceiver(logoutReceiver);
            unregisterReceiver(replyCountReceiver);
            unregisterReceiver(myWallReceiver);
            unregisterReceiver(messageEditReceiver);
            unregisterReceiver(replyEditReceiver);
            unregisterReceiver(refreshReplyReceiver);
            unregisterReceiver(locationReceiver);
            unregisterReceiver(videoReceiver);
            unregisterReceiver(imageReceiver);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public UIMessageDetailScreen()
    {
        // Acts only when extras exist and "userLocation" is non-empty. It then shows the location
        // row, stores latitude and longitude (each 0 if missing), and switches the location icons
        // to on.
        locationReceiver = new BroadcastReceiver()
        {

            @Override
            public void onReceive(Context context, Intent intent)
            {
                Bundle receivedLocationBundle = intent.getExtras();
                if (receivedLocationBundle != null)
                {
                    userLocation = intent.getStringExtra("userLocation");
                    if (!TextUtils.isEmpty(userLocation))
                    {
                        postComponent.userLocationText.setVisibility(View.VISIBLE);
                        postComponent.userLocationText.setText(userLocation);
                        postComponent.selectedLatitude = intent.getDoubleExtra("latitude", 0);
                        postComponent.selectedLongitude = intent.getDoubleExtra("longitude", 0);
                        postComponent.locationEnabled = true;
                        postComponent.locationOnIcon.setVisibility(View.VISIBLE);
                        postComponent.locationOffIcon.setVisibility(View.GONE);
                        postComponent.locationContainer.setVisibility(View.VISIBLE);

                    }

                }
            }
        };
        // Each path in the "list" extra becomes one attachment. The name is taken from the last
        // "/" onward, so "/sdcard/v/clip.mp4" gives "/clip.mp4". Paths are skipped while
        // postComponent is null, and no size check is made here.
        videoReceiver = new BroadcastReceiver()
        {

            @Override
            public void onReceive(Context context, Intent intent)
            {

                ArrayList<String> videoFilePath = intent
                    .getStringArrayListExtra("list");
                for (int i = 0; i < videoFilePath.size(); i++)
                {
                    if (postComponent != null)
                    {
                        postComponent.setFileName(videoFilePath.get(i).substring(
                            videoFilePath.get(i).lastIndexOf("/")));
                        postComponent.setFilePath(videoFilePath.get(i));
                        postComponent.isFileAttachment = false;
                        postComponent.addAttachment(false);
                    }
                }

            }
        };

        // Each path first goes through startReplyImage and its list slot is replaced with the
        // result. The name and path then point at the rotated cache copy when one was made, or at
        // the original otherwise.
        imageReceiver = new BroadcastReceiver()
        {

            @Override
            public void onReceive(Context context, Intent intent)
            {
                ArrayList<String> imageFilePath = intent
                    .getStringArrayListExtra("list");
                for (int i = 0; i < imageFilePath.size(); i++)
                {
                    if (postComponent != null)
                    {
                        imageFilePath.set(i, startReplyImage(imageFilePath.get(i)));
                        postComponent.setFileName(imageFilePath.get(i).substring(imageFilePath.get(i).lastIndexOf("/")));
                        postComponent.setFilePath(imageFilePath.get(i));
                        postComponent.isFileAttachment = false;
                        postComponent.addAttachment(false);
                    }
                }
            }
        };

        // Forwards the intent to uiHandler as code 151, but only when it carries extras.
        replyEditReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Message msg = new Message();
                msg.what = editReplyWhat;
                if (intent.getExtras() != null)
                {
                    msg.obj = intent;
                    uiHandler.sendMessage(msg);
                }
            }
        };
        // Forwards to uiHandler as code 150. The reply-edit branch of uiHandler also sends this
        // action, so a reply edit also runs a message-edit pass.
        messageEditReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Message msg = new Message();
                msg.what = editMessageWhat;
                if (intent.getExtras() != null)
                {
                    msg.obj = intent;
                    uiHandler.sendMessage(msg);
                }
            }
        };
        // On 4.2 or later the count label reads loaded replies "of" the total. For example, 3 rows
        // in the adapter with repliesCount 10 gives "3 <of text> 10"; header views are not counted
        // by the adapter. Older servers only reset the label.
        replyCountReceiver = new BroadcastReceiver()
        {

            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (osVersion >= Float.valueOf("4.2"))
                {
                    showAllText.setText(context.getResources().getString(
                        R.string.view_previous_text));
                    replyCountText.setText(replyAdapter.getCount() + " "
                        + context.getResources().getString(R.string.of_text) + " "
                        + messageModel.repliesCount);
                }
                else
                {
                    showAllText.setText(context.getResources().getString(
                        R.string.show_all_text));
                }

            }
        };

        // Reads the posted reply from MessagePostRequest.sharedData under "model", so the poster
        // must store it there before broadcasting. It sets the total from "replycount", appends
        // the reply to the adapter, and refreshes the labels as the count receiver does.
        replyUpdateReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Message2 reply = (Message2) MessagePostRequest.sharedData.get("model");
                messageModel.repliesCount = intent.getExtras().getInt("replycount");
                replyAdapter.addMessage(reply);

                if (osVersion >= Float.valueOf("4.2"))
                {
                    showAllText.setText(UIMessageDetailScreen.this.context
                        .getResources().getString(R.string.view_previous_text));
                    replyCountText.setText(replyAdapter.getCount() + " "
                        + context.getResources().getString(R.string.of_text) + " "
                        + messageModel.repliesCount);
                }
                else
                {
                    showAllText.setText(context.getResources().getString(
                        R.string.show_all_text)
                        + " "
                        + intent.getExtras().getInt("replycount")
                        + " "
                        + context.getResources().getString(R.string.comments_small_text));
                }

                // Above three replies the model's reply list is a rolling window: the oldest entry
                // is dropped before the new one is added. For example, count 5 with [a,b,c]
                // becomes [b,c,new]; at three or fewer the reply is only appended.
                if (intent.getExtras().getInt("replycount") > 3)
                {
                    if (messageModel.replies.size() > 0)
                    {
                        messageModel.replies.remove(0);
                    }

                    messageModel.replies.add(reply);
                    replyCount = intent.getExtras().getInt("replycount");
                }
                else
                {
                    messageModel.replies.add(reply);
                    replyCount = intent.getExtras().getInt("replycount");
                }

            }
        };

        // Closes this screen as soon as a logout broadcast arrives.
        logoutReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                finish();
            }
        };

        // Code 34 only redraws the header and rows; nothing is fetched again.
        myWallReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Message msg = new Message();
                msg.what = refreshMessageWhat;
                uiHandler.sendMessage(msg);
            }
        };

        // Code 35 reloads replies from the server, like reloadReplies but without the spinner.
        refreshReplyReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Message msg = new Message();
                msg.what = refreshRepliesWhat;
                uiHandler.sendMessage(msg);
            }
        };

        // Built in the constructor with no Looper given, so it binds to the thread that creates
        // the activity, which is the main thread; every branch below touches views.
        uiHandler = new Handler()
        {

            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                // Code 1 comes from onRequestFinished. Below 4.2 the show-all header is removed
                // because the full list is now loaded; in every case the spinner is hidden and the
                // rows refresh.
                if (msg.what == 1)
                {
                    if (osVersion < Float.valueOf("4.2"))
                    {
                        detailsListView.removeHeaderView(showAllCommentView);
                    }
                    progressBar.setVisibility(View.GONE);
                    replyAdapter.notifyDataSetChanged();
                }
                else if (msg.what == refreshMessageWhat)
                {
                    messageDetailView.invalidate();
                    replyAdapter.notifyDataSetChanged();
                    detailsListView.invalidate();
                }
                else if (msg.what == refreshRepliesWhat)
                {
                    replyAdapter.replyOnly = true;
                    replyAdapter.loadMessages(true);
                    messageDetailView.invalidate();
                    replyAdapter.notifyDataSetChanged();
                    detailsListView.invalidate();
                }
                else if (msg.what == editMessageWhat)
                {
                    Intent editIntent = (Intent) msg.obj;
                    int oldMsgId = (Integer) editIntent.getExtras().get("oldMessageModelId");
                    Message2 message = (Message2) MessagePostRequest.sharedData
                        .get("model");
                    Message2 oldMessage = AdjustableViews.editMessagesById.get(oldMsgId);
                    TabletMessageBundleHelper.lastEditedMessage = message;

                    int msgPosition = replyAdapter.getPosition(oldMessage);
                    if (msgPosition >= 0)
                    {
                        replyAdapter.remove(oldMessage);
                        replyAdapter.setAt(message, msgPosition);
                        replyAdapter.notifyDataSetChanged();
                    }
                }
                else if (msg.what == editReplyWhat)
                {
                    Intent editIntent = (Intent) msg.obj;
                    int oldMsgId = (Integer) editIntent.getExtras().get("oldMessageModelId");
                    int newMsgId = (Integer) editIntent.getExtras().get("newMessageModelId");
                    Message2 message = (Message2) MessagePostRequest.sharedData
                        .get("model");
                    Message2 oldMessage = ReplyActionsViews.editMessageCache.get(oldMsgId);
                    int messagePosition = replyAdapter
                        .getPosition(ReplyActionsViews.editMessageCache.get(oldMsgId));

                    replyAdapter
                        .remove(ReplyActionsViews.editMessageCache.get(oldMsgId));
                    replyAdapter.setAt(message, messagePosition);
                    messageModel.replies = replyAdapter.messages;
                    System.out.println("reply item edited");
                    for (int i = 0; i < messageModel.replies.size(); i++)
                    {
                        if (messageModel.replies.get(i).id == oldMessage.id)
                        {
                            Intent intent = new Intent();
                            intent.putExtra("oldMessageModelId", messageModel.id);
                            intent.putExtra("newMessageModelId", newMsgId);
                            messageModel.replies.remove(i);
                            messageModel.replies.add(i, message);

                            intent.setAction("NOTIFYEDITDATASETCHANGE");
                            context.sendBroadcast(intent);
                        }
                    }

                }
            }
        };
        // Assigned last; the receivers and handler read context only when they run, which is after
        // construction.
        context = this;
        fileUtils = new TibbrUtils(context);
    }

    /**
     * Records who is being answered, points the post component at that message, and opens the bar
     * with the "replying to" header.
     */
    public void startReply(Message2 message)
    {
        isReplyMode = true;
        replyPending = true;
        replyTargetId = message.id;
        replyTargetUser = message.user.fullName;
        postComponent.replyToName = message.user.fullName;
        postComponent.setReplyTarget(replyTargetId);

        showReplyPost(true);
    }

    /**
     * Shows the spinner first. onRequestFinished posts code 1, and that branch hides it again.
     */
    public void reloadReplies()
    {
        progressBar.setVisibility(View.VISIBLE);

        replyAdapter.replyOnly = true;
        replyAdapter.loadMessages(true);
        replyAdapter.notifyDataSetChanged();
    }

    /**
     * Each request code is checked by its own if, not else-if, so the blocks are independent and
     * only the one matching requestCode acts.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        super.onActivityResult(requestCode, resultCode, data);
        // File-explorer result. Only this branch marks the attachment as a file with
        // isFileAttachment true.
        if (resultCode == Activity.RESULT_OK
            && requestCode == 3
            && data.hasExtra("fileName") && data.hasExtra("filePath"))
        {

            String fileName = data.getStringExtra("fileName");
            String filePath = data.getStringExtra("filePath");

            // Substring test, so any name containing these letters, such as "photo.jpg", is
            // treated as an image and replaced by its rotated copy when EXIF asks.
            if (fileName.contains("jpg") || fileName.contains("png")
                || fileName.contains("jpeg") || fileName.contains("gif"))
            {
                filePath = startReplyImage(filePath);
            }

            File attachedFile = new File(filePath);
            long length = attachedFile.length();
            // Rounds bytes up to whole megabytes: 0 gives 0, 1 gives 1, 1048576 gives 1, and
            // 1048577 gives 2. The result is compared with maxFileSizeMb.
            length = (length + 1024 * 1024 - 1) / (1024 * 1024);

            String fileSize = String.valueOf(length);
            if (Integer.parseInt(fileSize) > maxFileSizeMb)
            {
                Toast.makeText(
                    context,
                    R.string.exception_raised_attaching_file_error_text,
                    Toast.LENGTH_SHORT).show();
                return;
            }
            postComponent.setFileName(fileName);
            postComponent.setFilePath(filePath);
            postComponent.isFileAttachment = true;
            postComponent.addAttachment(false);

        }

        // Gallery pick. The MediaStore DATA column gives a file path, which is then rotated if
        // needed and size-checked on the rotated copy.
        int PICK_IMAGE = 1;
        if (resultCode == RESULT_OK && requestCode == PICK_IMAGE)
        {
            Uri selectedImageUri = data.getData();
            if (selectedImageUri != null)
            {
                String document_id = "";
                String columns[] =
                    { MediaStore.Images.Media.DATA };
                // managedQuery ties the cursor to this activity's lifecycle, so it is not closed
                // here.
                Cursor cursor = managedQuery(selectedImageUri, columns, null, null, null);
                if (cursor != null)
                {
                    // Scroll to first cursor
                    int fileNameIndex = cursor.getColumnIndexOrThrow(columns[0]);
                    cursor.moveToNext();
                    // Check line of valid path
                    if (!cursor.isNull(fileNameIndex))
                    {
                        document_id = cursor.getString(fileNameIndex);
                        String imagePath = document_id;
                        // Name taken from the original path with its leading "/". startReplyImage
                        // keeps the same file name for its cache copy, so the name still matches
                        // the returned path.
                        String fileName = imagePath.substring(
                            imagePath.lastIndexOf("/"), imagePath.length());
                        imagePath = startReplyImage(imagePath);
                        File attachedFile = new File(imagePath);
                        long length = attachedFile.length();
                        length = (length + 1024 * 1024 - 1) / (1024 * 1024);
                        String fileSize = String.valueOf(length);
                        if (Integer.parseInt(fileSize) > maxFileSizeMb)
                        {
                            Toast.makeText(
                                context,
                                R.string.exception_raised_attaching_file_error_text,
                                Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if (postComponent != null)
                        {

                            postComponent.setFileName(fileName);
                            postComponent.setFilePath(imagePath);
                            postComponent.isFileAttachment = false;
                            postComponent.addAttachment(false);
                        }
                        else
                        {
                            pendingFileName = fileName;
                            pendingFilePath = imagePath;
                        }
                    }
                }
                else
                {
                    Toast.makeText(
                        this,
                        context.getString(R.string.an_error_occurred_while_reading_a_file_error_text),
                        Toast.LENGTH_SHORT).show();
                }
            }
        }
        // Camera capture to the static captureUri. Here the size is checked on the captured file
        // before rotation, and rotation runs only when the size passes.
        if (requestCode == 2)
        {
            if (resultCode == RESULT_OK)
            {
                if (TabletMessagePostComponent.captureUri != null)
                {
                    String imagePath = TibbrUtils.getPathFromUri(TabletMessagePostComponent.captureUri,
                        this);
                    String fileName = imagePath.substring(imagePath.lastIndexOf("/"),
                        imagePath.length());
                    File attachedFile = new File(imagePath);
                    long length = attachedFile.length();
                    length = (length + 1024 * 1024 - 1) / (1024 * 1024);
                    String fileSize = String.valueOf(length);
                    if (Integer.parseInt(fileSize) > maxFileSizeMb)
                    {
                        Toast.makeText(
                            context,
                            R.string.exception_raised_attaching_file_error_text,
                            Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        imagePath = startReplyImage(imagePath);
                        postComponent.setFileName(fileName);
                        postComponent.setFilePath(imagePath);
                        postComponent.isFileAttachment = false;
                        postComponent.addAttachment(false);
                    }

                }
            }
            else if (resultCode == RESULT_CANCELED)
            {
                // On cancel, the entry at captureUri is deleted when the URI exists, and a toast
                // reports no picture.
                if (TabletMessagePostComponent.captureUri != null)
                    getContentResolver().delete(TabletMessagePostComponent.captureUri, null, null);
                Toast.makeText(this,
                    getString(R.string.picture_not_taken_error_text), Toast.LENGTH_SHORT)
                    .show();

            }
            else
            {
                getContentResolver().delete(TabletMessagePostComponent.captureUri, null, null);
                Toast.makeText(
                    this,
                    getString(R.string.picture_not_taken_error_text).toString(),
                    Toast.LENGTH_SHORT).show();
            }
            // finishActivity stops any activity this one started with request code 2.
            this.finishActivity(2);
        }

        // Video capture. The real path is resolved from the returned URI and size-checked; videos
        // are not rotated.
        if (requestCode == 4)
        {

            if (resultCode == RESULT_OK)
            {
                if (data.getData() != null)
                {
                    String videoPath = TibbrUtils.getRealPathFromUri(data.getData(), this);
                    String fileName = videoPath.substring(videoPath.lastIndexOf("/"),
                        videoPath.length());
                    File attachedFile = new File(videoPath);
                    long length = attachedFile.length();
                    length = (length + 1024 * 1024 - 1) / (1024 * 1024);
                    String fileSize = String.valueOf(length);
                    if (Integer.parseInt(fileSize) > maxFileSizeMb)
                    {
                        Toast.makeText(
                            context,
                            R.string.exception_raised_attaching_file_error_text,
                            Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        postComponent.setFileName(fileName);
                        postComponent.setFilePath(videoPath);
                        postComponent.isFileAttachment = false;
                        postComponent.addAttachment(false);
                    }
                }
                else
                {
                    Toast.makeText(this, getString(R.string.video_path_error_error_text),
                        Toast.LENGTH_SHORT).show();
                }

            }
            else
            {
                Toast.makeText(this, getString(R.string.video_not_taken_error_text),
                    Toast.LENGTH_SHORT).show();
            }
            this.finishActivity(4);
        }
        // Mention picker result. A hash-tag pick inserts the username as text; any other pick adds
        // a structured mention with id (0 if missing), name, type and private-scope flag. Both
        // reset focus using a throwaway EditText.
        if (resultCode == Activity.RESULT_OK
            && requestCode == 64)
        {
            if (data != null)
            {
                if (data.getBooleanExtra("isHashTag", false))
                {
                    postComponent.insertAtMention(data.getStringExtra("username"));
                    postComponent.resetFocus(new EditText(context));
                }
                else
                {
                    boolean isScopePrivate = data.getBooleanExtra("isScopePrivate",
                        false);
                    postComponent.addMention(data.getIntExtra("id", 0),
                        data.getStringExtra("username"),
                        data.getStringExtra("type"), isScopePrivate);

                    postComponent.resetFocus(new EditText(context));
                }
            }

        }
        else if (resultCode == Activity.RESULT_CANCELED
            && requestCode == 64)
        {

            // After a cancelled pick, the mention mode is marked active again and focus is reset.
            postComponent.isMentionActive = true;
            postComponent.resetFocus(new EditText(context));

        }
        // Speech result: the first entry of the recognizer's results list replaces the whole
        // message input.
        if (resultCode == Activity.RESULT_OK && requestCode == 5)
        {
            if (data != null)
            {
                ArrayList<String> texts = data
                    .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                String stringResult = texts.get(0);
                postComponent.messageInput.setText(stringResult);
            }

        }

    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

    }

    /**
     * When EXIF orientation is 90, 180 or 270, it decodes the image at one eighth size (for
     * example 4000x3000 becomes 500x375), rotates it, and writes it as PNG to the cache dir under
     * the same file name. It adds that copy to MediaStore and returns the cache path. Any other
     * orientation, or an IOException, returns filePth unchanged.
     */
    public String startReplyImage(String filePth)
    {
        ExifInterface exifReader;
        try
        {
            exifReader = new ExifInterface(filePth.toString());
            if (exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0) == ExifInterface.ORIENTATION_ROTATE_180
                || exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0) == ExifInterface.ORIENTATION_ROTATE_270
                || exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0) == ExifInterface.ORIENTATION_ROTATE_90)
            {
                int angle = 90;
                switch (exifReader
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, 0))
                {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        angle = 90;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_180:
                        angle = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        angle = 270;
                        break;
                    default:
                        angle = 90;

                        break;
                }
                BitmapFactory.Options o;
                o = new BitmapFactory.Options();
                // PNG is lossless, so the quality argument of compress has no effect, but the
                // sampling here still shrinks the pixels.
                o.inSampleSize = 8;
                o.inScaled = true;
                Bitmap image = BitmapFactory.decodeFile(filePth, o);
                Matrix mat = new Matrix();
                mat.postRotate(angle);
                rotatedBitmap = Bitmap.createBitmap(image, 0, 0, image.getWidth(),
                    image.getHeight(), mat, true);
                // Same name as the source, so a later image with the same name overwrites the
                // earlier cache copy.
                File file = new File(getCacheDir(), new File(filePth).getName());
                FileOutputStream out = new FileOutputStream(file);
                rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
                MediaStore.Images.Media.insertImage(this.getContentResolver(),
                    file.getAbsolutePath(), file.getName(), file.getName());
                return file.getAbsolutePath();
            }
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        return filePth;
    }

    @Override
    public void onRequestFailed(Object responseDescription, IURLRequest request)
    {
    }

    /**
     * Called when the adapter's load ends; code 1 moves the header and spinner updates onto
     * uiHandler.
     */
    @Override
    public void onRequestFinished(IURLRequest request)
    {

        Message msg = new Message();
        msg.what = 1;
        uiHandler.sendMessage(msg);

    }

    private Handler uiHandler;

    /**
     * Opens the row's action panel only when none is open: the row's flipper slides to an
     * AdjustableViews panel built for this message. The panel gets the "UIMYWALLMESSAGES" tag only
     * for that source screen, and null otherwise.
     */
    @Override
    public void onItemAction(final View v, Message2 message, MessageListAdapter adapter,
        TextCallback textCallback)
    {
        if (isDetailHidden)
        {
            detailView = v;
            detailFlipper = (ViewFlipper) detailView.findViewById(R.id.tibViewFlipper);
            RelativeLayout backView = (RelativeLayout) detailView
                .findViewById(R.id.backActionView);
            AdjustableViews adjustViews;
            backView.removeAllViews();
            if (screenName.contentEquals("UIMYWALLMESSAGES"))
            {
                int containerHeight = AdjustableViews.itemHeight;
                v.getHeight();
                adjustViews = new AdjustableViews(context, message, adapter, textCallback,
                    this, "UIMYWALLMESSAGES");
                adjustViews.setSetNumColumnsForMessageDetail();

                backView.addView(adjustViews);
            }
            else
            {
                int containerHeight = AdjustableViews.itemHeight;
                v.getHeight();
                adjustViews = new AdjustableViews(context, message, adapter, textCallback,
                    this, null);
                adjustViews.setSetNumColumnsForMessageDetail();
                backView.addView(adjustViews);
            }
            detailFlipper.setInAnimation(context, R.anim.left_in);
            detailFlipper.setOutAnimation(context, R.anim.hold);
            detailFlipper.showNext();

            isDetailHidden = false;
        }

    }

    /**
     * Only the first bind after a release opens a ReplyActionsViews panel sized to the row's
     * height; later binds do nothing until onRelease. Any exception is logged.
     */
    @Override
    public void onBind(View v, Message2 message, MessageListAdapter adapter,
        TextCallback textCallback)
    {
        try
        {
            if (isReplyFirstShow)
            {
                replyViewHeight = v.getHeight();
                replyView = v;
                replyFlipper = (ViewFlipper) replyView
                    .findViewById(R.id.tibReplyViewFlipper);
                RelativeLayout backView = (RelativeLayout) replyView
                    .findViewById(R.id.backReplyActionView);
                backView.removeAllViews();
                ReplyActionsViews actionsViews = new ReplyActionsViews(context,
                    replyViewHeight, message, adapter, this, textCallback);
                backView.addView(actionsViews);
                replyFlipper.setInAnimation(context, R.anim.left_in);
                replyFlipper.setOutAnimation(context, R.anim.hold);
                replyFlipper.showNext();
                isReplyFirstShow = false;
            }

        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Hides the collapsed comment bar and preview, shows the post bar and link container above
     * other views, and focuses the reply field. When scrollToEnd is set, the selection is posted
     * so it runs after the list lays out, and any failure there is ignored.
     */
    public void showReplyPost(boolean showUser)
    {
        postActionContainer.setVisibility(View.GONE);
        postBarContainer.setVisibility(View.VISIBLE);
        commentBarContainer.setVisibility(View.GONE);
        newPostButton.setVisibility(View.VISIBLE);
        if (previewImage != null)
        {
            previewImage.setVisibility(View.GONE);
        }
        linkContainer.setVisibility(View.VISIBLE);
        linkContainer.bringToFront();
        replyEditText.requestFocus();
        if (!scrollToEnd)
        {
            showKeyboard(replyEditText);
        }
        else
        {
            detailsListView.post(new Runnable()
            {

                @Override
                public void run()
                {
                    try
                    {

                        detailsListView.setSelection(replyAdapter.getCount() + 3);
                    } catch (Exception e)
                    {

                    }
                }
            });
            showKeyboard(replyEditText);
        }
        // The header reads the user's own name in bold, the "replying to" text, then the target in
        // bold, rendered through Html.fromHtml. Without a target it shows the user's name alone.
        if (showUser)
        {
            postComponent.setReplyTarget(replyTargetId);
            isReplyMode = true;
            TabletMessagePostComponent component = postComponent;
            String targetUser = this.replyTargetUser;
            if (targetUser != null)
            {
                String replyingTo = "<b>" + AppSettings.getUserFullName() + "</b> "
                    + component.context.getResources().getString(R.string.replying_to_text)
                    + " <b>" + targetUser + "</b>";
                component.byUserName.setText(Html.fromHtml(replyingTo));
            }
            else
            {
                component.byUserName.setText(AppSettings.getUserFullName());
            }

        }
        // Adds each subject name of the parent message to the post component, so the reply starts
        // with the same subjects. This runs on every call.
        for (int i = 0; i < this.messageModel.subjects.size(); i++)
        {
            Subject2 sub = this.messageModel.subjects.get(i);
            sub.getDisplayOrName();
            postComponent.addSelectedValue(sub.name);
        }
    }

    /**
     * Opens the reply bar without a reply target header, as the add-comment button does.
     */
    public void startReplyPost()
    {
        isReplyMode = true;
        showReplyPost(false);
    }

    /**
     * Reverses onItemAction: slides the detail flipper back and allows a new panel to open.
     */
    @Override
    public void onDismiss()
    {
        if (!isDetailHidden)
        {
            if (detailView != null)
            {
                detailFlipper.setInAnimation(context, R.anim.hold);
                detailFlipper.setOutAnimation(context, R.anim.right_out);
                detailFlipper.showPrevious();

                isDetailHidden = true;
            }
        }
    }

    /**
     * Reverses onBind: slides the reply flipper back, allows a new panel and clears the stored row
     * height.
     */
    @Override
    public void onRelease()
    {
        if (!isReplyFirstShow)
        {
            if (replyView != null)
            {
                replyFlipper.setInAnimation(context, R.anim.hold);
                replyFlipper.setOutAnimation(context, R.anim.right_out);
                replyFlipper.showPrevious();
                isReplyFirstShow = true;
                replyViewHeight = 0;
            }
        }
    }

    /**
     * An empty grant array means the request ended without an answer, so nothing runs.
     * Single-permission codes check only index 0, while codes 126 and 127 need every permission
     * granted. Each granted code reruns the action that asked for it, and codes not listed go to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (grantResults.length == 0) {
            return;
        }
        switch (requestCode) {
            case 133:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    bundleHelper.openGalleryPicker();
                } else {
                    PermissionHelper.showDeniedIfNotGranted(this, permissions[0], R.string.activity_message_reply_write_media_permission_denied, 2);
                }
                break;

            case 134:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    bundleHelper.openCameraPicker();
                } else {
                    PermissionHelper.showDeniedIfNotGranted(this, permissions[0], R.string.activity_message_reply_write_media_permission_denied, 2);
                }
                break;

            case 126:
                if (PermissionHelper.allGranted(grantResults)) {
                    postComponent.captureImage();
                } else {
                    PermissionHelper.showDeniedPermissions(this, permissions);
                }
                break;

            case 127:
                if (PermissionHelper.allGranted(grantResults)) {
                    postComponent.openVideoCapture();
                } else {
                    PermissionHelper.showDeniedPermissions(this, permissions);
                }
                break;

            case 129:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    postComponent.openFileExplorer();
                } else {
                    PermissionHelper.showDeniedIfNotGranted(this, permissions[0], R.string.activity_message_details_write_media_permission_denied, 2);
                }
                break;

            case 130:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    postComponent.openGallery();
                } else {
                    PermissionHelper.showDeniedIfNotGranted(this, permissions[0], R.string.activity_message_details_write_media_permission_denied, 2);
                }
                break;

            // Acts only for the polls source screen, and then acts on the adapter's current
            // replyHolder.
            case 135:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (screenName.contentEquals("UIPOLLSMESSAGES"))
                    {
                        replyAdapter.replyHolder.previewAttachment();
                    }                } else {
                    PermissionHelper.showDeniedIfNotGranted(this, permissions[0], R.string.activity_message_reply_write_media_permission_denied, 2);
                }
                break;

            case 136:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (screenName.contentEquals("UIPOLLSMESSAGES"))
                    {
                        replyAdapter.replyHolder.downloadAttachment();
                    }                } else {
                    PermissionHelper.showDeniedIfNotGranted(this, permissions[0], R.string.activity_message_reply_write_media_permission_denied, 2);
                }
                break;

            case 139:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    postComponent.showPostBarMode(0);
                } else {
                    PermissionHelper.showDeniedIfNotGranted(this, permissions[0], R.string.activity_message_details_write_media_permission_denied, 2);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
