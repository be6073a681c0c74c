/*
 * Adapts a list of Message2 rows for Android list views: it fetches them page by page from the
 * server and draws them in one of three row styles. A constructor fixes listType and parentId from
 * the ids it is given. loadMessages turns listType, filterType, pageNumber, pageSize and
 * lastMessageId into a URL and runs a MessageRequest; addItems appends each batch and can chain
 * another loadMessages(true). The broadcast receiver acts only for the unfiltered default list
 * shown in MainActivity; it and the Handler merge MyWallRequest.allMyWallItems at the top, mark
 * one row unread and report the read position with a ParamPutRequestTask. Failed requests whose
 * exception mentions a missing peer certificate become yes/no dialogs that repeat the request, and
 * event lists get date separator rows recorded in separatorPositions.
 */
package com.tibco.tibbr.android.adapters;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.dafruits.android.library.widgets.ExtendedListView;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.apps.event.EventDetailActivity;
import com.tibco.tibbr.android.apps.event.EventViewBinder;
import com.tibco.tibbr.android.apps.event.UIEventAppActivity;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.IMessageDataSource;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.controllers.MainActivity;
import com.tibco.tibbr.android.controllers.UIQueryMessageDetailScreen;
import com.tibco.tibbr.android.controllers.UIReplyScreen;
import com.tibco.tibbr.android.controllers.helpers.LocationHelper;
import com.tibco.tibbr.android.model.CalendarEvent;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.request.MessageRequest;
import com.tibco.tibbr.android.request.MyWallRequest;
import com.tibco.tibbr.android.request.ParamPutRequestTask;
import com.tibco.tibbr.android.ui.LinkEnabledTextView;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.utilities.AppLogger;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.views.MessageViewHolder;
import com.tibco.tibbr.android.views.ReplyViewHolder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeSet;

/**
 * One instance serves one list, and the list type its constructor sets decides how it loads and
 * draws rows. ArrayAdapter works directly on the list passed to the constructor, which is also
 * held here as dataList.
 */
public final class MessageDataSource extends ArrayAdapter<Message2> implements IMessageDataSource,
        IRequestDelegate, Serializable {

    /**
     * Static, so every adapter shares one value. It is the per-page count sent in most paged URLs
     * and also the row count at which addItems reports the read position on page 1; with 3, the
     * third row loaded on the first page triggers requestUnread(false).
     */
    public static int pageSize = 3;

    /**
     * One-based page number sent in paged URLs. loadMessages raises it before each append and sets
     * it back to 1 on a reload, so the first append after a reload asks for page 2.
     */
    int pageNumber = 1;

    /**
     * Zero-based twin of pageNumber that moves in step with it. Only the reply cursor URLs read
     * it, so the first append after a reload sends offset 1.
     */
    private int pageOffset = 0;

    /**
     * Returned by getItemCount. setTotalCount stores into it, and copying replies in loadMessages
     * overwrites it with the repliesCount of the last reply copied; it stays -1 until one of these
     * happens.
     */
    public int lastSortId = -1;

    /**
     * Chooses the URL branch in loadMessages, the row style in getView and the separator pass in
     * addItems. The first and third constructors always set it; the second sets it only when its
     * id argument is not -1.
     */
    public String listType = null;

    /**
     * -1 means unfiltered: the wall URLs are used and the broadcast receiver may act. On the
     * default list type, any other value selects a filter URL in loadMessages.
     */
    public int filterType = -1;

    /**
     * Bound passed to the "after" URL builders when appending. loadMessages sets it to the sortId
     * of the last reply it copies; it starts at -1.
     */
    public long lastMessageId = -1;
    
    /**
     * Shared working list. addItems replaces it with each event batch, and loadMessages either
     * appends the newest two replies to it or replaces it with a screen's reply list. The Handler
     * declares a local variable of the same name that hides this field.
     */
    public ArrayList<Message2> messages = new ArrayList<Message2>();

    /**
     * Parent message of the replies; its subjects are copied to replies without subjects
     */
    public Message2 templateMessage;

    /**
     * Copied to messageRequest.url when the default list reloads from page 1, with or without a
     * filter.
     */
    public String listKey;

    /**
     * When true, reloads and appends of the detail lists fetch the parent message by parentId
     * instead of a page of replies.
     */
    public boolean reachedEnd = false;

    /**
     * Additional messages set when adding replies
     */
    public ArrayList<Message2> extraMessages = new ArrayList<Message2>();

    public boolean isRefreshing = false;

    /**
     * Assigned as messageRequest.listener in most branches of loadMessages, but not in all of
     * them: the default list's appends and both people-message branches leave it unassigned.
     */
    public IRequestDelegate requestDelegate;

    /**
     * Handed to every row holder before binding: as lastQuery for message rows and as filterTag
     * for reply rows.
     */
    public String senderFilter = null;

    /**
     * Id of the item the list belongs to, taken from the first constructor id that is not -1, and
     * -1 for the plain default list. The subject, people, group and announcement URLs use it, and
     * so does the fetch-by-id URL once reachedEnd is set.
     */
    private int parentId;

    /**
     * Handler code for the reply retry dialog, also sent by onRequestFailed. It defaults to 0, and
     * the Handler tests it only after the codes 1, 2, 101 and 102, so a value equal to any of
     * those never reaches its branch.
     */
    public int retryMessageId;

    /**
     * Thread id sent to the answers URL when filterType is -919, on both append and reload.
     */
    public int threadId;

    /**
     * The same list given to super, so add, insert, addAll and clear on the adapter change it.
     * addItems and insertSeparator index into it directly, and getView binds rows from it by
     * position.
     */
    private ArrayList<Message2> dataList;

    /**
     * API version cut to its first three characters and parsed as a float. loadMessages compares
     * it with 4.2 for the reply paths and with 5.2 for the -913 filter.
     */
    private final Float floatVersion;

    /**
     * Used to inflate rows and build dialogs. loadMessages and the receiver also cast it to
     * specific screen classes, so the concrete screen type decides which reply branch runs.
     */
    Context context;

    /**
     * Row layout inflated for message, event and reply rows; separators inflate their own layout
     * instead.
     */
    private final int layoutId;

    private String osVersion;

    /**
     * The same object as this, so that anonymous listeners, the receiver and the Handler can reach
     * the adapter rather than themselves.
     */
    public final MessageDataSource self;

    /**
     * One image loader per adapter, created in the constructor and passed to every holder's bind
     * call.
     */
    private AQuery imageLoader;

    /**
     * Supplies the list view and its refresh state, and is called by the receiver, the Handler and
     * addItems. The second constructor leaves it null.
     */
    public IListDelegate listDelegate;

    /**
     * Mode of the latest loadMessages call, reused when the yes button of the reload dialog
     * repeats the load.
     */
    boolean appending;

    /**
     * Copied into messageRequest.forceRefresh. The reload dialog sets it to true, and addItems
     * sets it back to false after every batch.
     */
    boolean reloading;

    /**
     * Request built by the latest loadMessages call. Each call replaces it, even when no URL
     * results and nothing is executed.
     */
    public MessageRequest messageRequest;

    /**
     * Id used by the reply cursor URL and the reply list URL; the second constructor stores its
     * search argument here.
     */
    private int queryId;

    private TibbrUtils cacheManager;

    /**
     * Handler codes for the certificate dialogs: 101 repeats loadMessages and 102 repeats
     * requestUnread. Both differ from 1 and 2, the merge and redraw codes.
     */
    private final int noCertErrorCode = 101;
    private final int unreadErrorCode = 102;

    /**
     * When above 0, the receiver shows this count on the new-messages button and makes the menu
     * indicator visible. Otherwise it shows the broadcast's nCount and hides the indicator.
     */
    public int newMessageCount = -1;
    
    /**
     * Text sent to the hashtag search URL. In the third constructor, a non-blank value selects the
     * search list type.
     */
    private String searchQuery;

    /**
     * Adapter positions of date separator rows, read by getItemViewType. clearItems empties it
     * together with the rows.
     */
    private TreeSet<Integer> separatorPositions = new TreeSet<Integer>();

    /**
     * Number of dataList rows already scanned for separators; the next event batch starts its scan
     * at this index.
     */
    private int lastAddedCount = 0;

    /**
     * The event date, and for some filters eventCategory, go into the calendar search URLs;
     * eventFilter picks which URL builder is used.
     */
    private String eventDate;

    private int eventCategory;

    private String eventFilter;

    /**
     * Holder of the reply row bound most recently; getView replaces it on every reply-row call.
     */
    public ReplyViewHolder replyHolder = null;

    /**
     * A positive nCount extra either merges the new items at once, when the list sits at its top
     * while refreshing, or sets up the new-messages button to merge on tap. Any other nCount only
     * ends the refresh after the unread pass below.
     */
    public BroadcastReceiver messageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context receiverContext, Intent i) {
            // the screen's activity, whatever context the receiver is handed
            final Context ctx = context;

            if (filterType == -1 && listType.equals("TIBBR_MESSAGES")
                    && (ctx instanceof MainActivity)) {

                // A missing nCount extra reads as 0 and takes the no-new-items path below.
                if (i.getIntExtra("nCount", 0) > 0) {
                    // listDelegate must be set, its list scrolled to the first row and a pull
                    // refresh running; then the merge happens now instead of through the button.
                    if (listDelegate!=null && listDelegate.getListView().getFirstVisiblePosition() == 0
                            && listDelegate.isRefreshing()) {
                        pendingExtras = i.getExtras();

                        // Code 1 makes the Handler merge MyWallRequest.allMyWallItems into this
                        // list on the Handler's own thread.
                        Message message = new Message();
                        message.what = 1;
                        handler.sendMessage(message);
                    } else {
                        (((MainActivity) ctx)).getMyWallNewMessagesButton();
                        if ((((MainActivity) ctx)).getMyWallNewMessagesButton() != null) {

                            // The count passed to the format string comes from the same source as
                            // the singular/plural choice. For example, newMessageCount 1 gives the
                            // singular text with 1 and shows the indicator; newMessageCount -1
                            // with nCount 4 gives the plural text with 4 and hides the indicator.
                            if (newMessageCount > 0) {
                                (((MainActivity) ctx)).getMyWallNewMessagesButton().setText(
                                        ctx.getResources().getString(newMessageCount == 1 ? R.string.new_message_text : R.string.new_messages_text,
                                                newMessageCount));
                                ((MainActivity) ctx).menuIndicator.setVisibility(View.VISIBLE);
                            } else {
                                (((MainActivity) ctx)).getMyWallNewMessagesButton().setText(
                                        ctx.getResources().getString(
                                                i.getIntExtra("nCount", 0) == 1 ? R.string.new_message_text : R.string.new_messages_text,
                                                i.getIntExtra("nCount",
                                                        0)));
                                ((MainActivity) ctx).menuIndicator.setVisibility(View.GONE);
                            }

                            (((MainActivity) ctx)).getMyWallNewMessagesButton().setOnClickListener(
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {

                                            // A tap hides the button and the indicator, ends the
                                            // wall list's pull refresh, then merges through the
                                            // Handler exactly as the immediate path does.
                                            view.setVisibility(View.GONE);
                                            ((MainActivity) ctx).menuIndicator
                                                    .setVisibility(View.GONE);

                                            pendingExtras = i.getExtras();
                                            ((MainActivity) context).myWallScreen.getListView()
                                                    .post(new Runnable() {
                                                        // Runs later from the list view's message queue,
                                                        // after the click handling has returned.
                                                        @Override
                                                        public void run() {
                                                            ((ExtendedListView) ((MainActivity) context).myWallScreen
                                                                    .getListView()).onRefreshComplete();

                                                        }
                                                    });

                                            Message message = new Message();
                                            message.what = 1;
                                            handler.sendMessage(message);
                                        }
                                    });

                        }
                    }
                } else {
                    // When the broadcast reports no new items, at most the first unread row turns
                    // read; then the pull refresh ends and the list redraws.
                    if (!self.isEmpty()) {
                        // only one unread at a time
                        for (int j = 0; j < self.getCount(); j++) {
                            if (self.getItem(j).readState
                                    .equalsIgnoreCase("unread")) {
                                self.getItem(j).readState = "read";
                                break;
                            }
                        }
                    }
                    ((ExtendedListView) listDelegate.getListView()).onRefreshComplete();
                    listDelegate.clearRefreshing();
                    self.notifyDataSetChanged();
                }

            }
        }
    };

    /**
     * For lists tied to a query, a reply, a person message or none of these. The first id that is
     * not -1 wins, checked in the order queryId, replyId, messageId. For example, queryId -1 and
     * replyId 42 give the subject-message list with parentId 42, and three -1 values give the
     * default wall list with parentId -1. pageNumber and pageOffset start at 1 and 0.
     */
    @SuppressWarnings("unchecked")
    public MessageDataSource(Context context, int layout, ArrayList<Message2> objects,
            int queryId, int replyId, int messageId, IListDelegate listDelegate) {

        super(context, layout, objects);

        this.context = context;
        this.layoutId = layout;

        this.dataList = objects;
        this.pageNumber = 1;
        this.pageOffset = 0;

        this.self = this;
        this.queryId = queryId;

        cacheManager = new TibbrUtils(this.context);

        this.listDelegate = listDelegate;

        // create image loader
        if (imageLoader == null)
            imageLoader = new AQuery(context);

        osVersion = AppSettings.getApiVersion();
        // keep only the first three characters of the api version (x.y)
        if (osVersion.length() > 3) {
            osVersion = osVersion.substring(0, 3);
        }

        // Example: 5.2.1 becomes 5.2 and parses to 5.2; 4 is kept whole and parses to 4.0. A value
        // that is not a number makes Float.valueOf throw NumberFormatException, so construction
        // fails.
        floatVersion = Float.valueOf(osVersion);

        if (queryId != -1) {
            this.parentId = queryId;
            this.listType = "TIBBR_MESSAGE_DETAILS";
        } else if (replyId != -1) {
            this.parentId = replyId;
            this.listType = "TIBBR_SUBJECT_MESSAGE";
        } else if (messageId != -1) {
            this.parentId = messageId;
            this.listType = "TIBBR_PEOPLE_MESSAGE";
        } else {
            this.parentId = -1;
            this.listType = "TIBBR_MESSAGES";
        }

    }

    /**
     * Builds an adapter for event detail replies using the event detail layout; search serves as
     * both queryId and parentId. listDelegate stays null. When search is -1, neither parentId nor
     * listType is assigned here.
     */
    public MessageDataSource(Context context, ArrayList<Message2> objects,
            int search) {
        super(context, R.layout.event_detail_view_layout, objects);

        this.context = context;
        this.layoutId = R.layout.event_detail_view_layout;

        this.dataList = objects;
        this.eventDate = null;
        this.pageNumber = 1;
        this.pageOffset = 0;

        this.self = this;
        this.queryId = search;

        cacheManager = new TibbrUtils(this.context);

        this.listDelegate = null;
        eventCategory = 0;
        this.eventFilter = null;

        // create image loader
        if (imageLoader == null)
            imageLoader = new AQuery(context);

        osVersion = AppSettings.getApiVersion();
        // keep only the first three characters of the api version (x.y)
        if (osVersion.length() > 3) {
            osVersion = osVersion.substring(0, 3);
        }

        floatVersion = Float.valueOf(osVersion);
        
        eventFilter = null;
        if (queryId != -1) {
            this.parentId = queryId;
            this.listType = "TIBBR_EVENT_DETAIL_MESSAGES";
        }
    }

    /**
     * Builds a group announcement, hashtag search or global announcement list using the new
     * message row layout. replyId wins over searchQuery; for example, replyId -1 with a
     * searchQuery of spaces trims to empty and gives the global announcement list. The page fields
     * keep their initial values 1 and 0.
     */
    public MessageDataSource(Context context, ArrayList<Message2> objects, int replyId,
            IListDelegate listDelegate, String searchQuery) {

        super(context, R.layout.list_row_messages_new, objects);

        this.context = context;
        this.layoutId = R.layout.list_row_messages_new;
        this.dataList = objects;
        self = this;

        cacheManager = new TibbrUtils(this.context);

        this.listDelegate = listDelegate;

        // create image loader
        if (imageLoader == null)
            imageLoader = new AQuery(context);

        osVersion = AppSettings.getApiVersion();
        // keep only the first three characters of the api version (x.y)
        if (osVersion.length() > 3) {
            osVersion = osVersion.substring(0, 3);
        }

        floatVersion = Float.valueOf(osVersion);

        this.searchQuery = searchQuery;

        if (replyId != -1) {
            this.parentId = replyId;
            this.listType = "TIBBR_SUBJECT_ANNOUNCEMENT";
        } else if (searchQuery != null && searchQuery.trim().length() > 0) {
            this.listType = "TIBBR_MESSAGES_SEARCH";
        } else {
            this.listType = "TIBBR_GLOBAL_ANNOUNCEMENT";

        }
    }

    @Override
    public void clearItems() {
        // lastAddedCount and the separator positions are reset with the rows so the next event
        // batch is scanned for separators from row 0.
        this.clear();

        separatorPositions.clear();
        lastAddedCount = 0;
    }

    /**
     * Stores the given sort id as lastSortId, which getItemCount returns.
     */
    @Override
    public void setTotalCount(int sortId) {
        lastSortId = sortId;
    }

    /** Applies new wall messages and shows the certificate error dialogs */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Code 1: merges the items held in MyWallRequest.allMyWallItems at the top, updates
            // the stored ids, resets read states and reports the read position. An empty or null
            // item list changes nothing.
            if (msg.what == 1) {
                try {

                    ArrayList<Message2> messages = MyWallRequest.allMyWallItems;

                    if (messages != null && messages.size() > 0) {

                        // Walks the new items from last to first and inserts each at index 0, so
                        // they end up in their original order above the old rows: for [A, B, C], C
                        // is inserted, then B, then A.
                        for (int i = messages.size(); i > 0; i--) {
                            Message2 msgItem = messages.get(i - 1);
                            // Keeps the highest sortId seen as the wall id, together with that
                            // item's message id; because the test is >=, a tie also updates the
                            // message id.
                            if (msgItem.sortId >= AppSettings.getMywallId()) {
                                AppSettings.setMywallId(msgItem.sortId);
                                AppSettings.setMessageId(msgItem.id);
                            }
                            // Drops any old row with the same id so that a re-sent item is not
                            // shown twice; j-- re-checks the index the next row shifted into.
                            // Every other unread row is turned read along the way.
                            if (!self.isEmpty()) {
                                for (int j = 0; j < self.getCount(); j++) {
                                    if (msgItem.id == self.getItem(j).id) {
                                        remove(self.getItem(j));
                                        j--;
                                        continue;
                                    }
                                    if (self.getItem(j).readState
                                            .equalsIgnoreCase("unread"))
                                        self.getItem(j).readState = "read";
                                }
                            }
                            insertItem(msgItem, 0);
                        }
                        // Only the row right after the new items stays unread. With 3 new items
                        // and 10 rows, row 3 (the first older row) is unread and all others are
                        // read; if no row follows the new items, none is unread.
                        for (int i = 0; getCount() > i; i++) {
                            if (i == messages.size() && messages.size() > 0) {
                                getItem(i).readState = "unread";
                            } else {
                                getItem(i).readState = "read";
                            }

                        }
                        // Then the read position is reported, the pull refresh ends and the list
                        // redraws; listDelegate must be set on this path.
                        pendingExtras = null;
                        requestUnread(false);
                        ((ExtendedListView) listDelegate.getListView()).onRefreshComplete();
                        listDelegate.clearRefreshing();
                        self.notifyDataSetChanged();

                    }
                } catch (Exception exception) {
                    // Any failure while merging is logged, and the refresh is still ended when a
                    // delegate exists.
                    exception.printStackTrace();
                    
                    AppLogger.logError("MessageDataSource:handle Exception", exception);
                    if (listDelegate != null) {
                        ((ExtendedListView) listDelegate.getListView()).onRefreshComplete();
                        listDelegate.clearRefreshing();
                    }
                    self.notifyDataSetChanged();
                }
            } else if (msg.what == 2) {
                // Code 2 only redraws, and only when a list delegate is set.
                if (listDelegate != null) {
                    self.notifyDataSetChanged();
                }
            } else if (msg.what == noCertErrorCode) {
                try {
                    // The three dialogs share one title and message and differ only in the code
                    // given to the yes listener. setCancelable(false) means the user must press
                    // yes or no.
                    AlertDialog.Builder noCertAlertDialog = new AlertDialog.Builder(context);
                    noCertAlertDialog.setCancelable(false);
                    noCertAlertDialog.setTitle(context.getResources().getString(
                            R.string.server_certificate_error_dialog_title));
                    noCertAlertDialog.setMessage(context.getResources().getString(
                            R.string.server_certificate_error_dialog_message));
                    noCertAlertDialog.setPositiveButton(context.getResources().getString(R.string.yes_button),
                            handleYesNoClick(noCertErrorCode));
                    noCertAlertDialog.setNegativeButton(context.getResources().getString(R.string.no_text_button),
                            handleYesNoClick());
                    noCertAlertDialog.show();
                } catch (android.view.WindowManager.BadTokenException e) {
                    // show throws BadTokenException when the context's window is no longer valid,
                    // for example after its activity finished; the dialog is then skipped.
                    e.printStackTrace();
                }
            } else if (msg.what == unreadErrorCode) {
                try {
                    AlertDialog.Builder unreadErrorAlertDialog = new AlertDialog.Builder(context);
                    unreadErrorAlertDialog.setCancelable(false);
                    unreadErrorAlertDialog.setTitle(context.getResources().getString(
                            R.string.server_certificate_error_dialog_title));
                    unreadErrorAlertDialog.setMessage(context.getResources().getString(
                            R.string.server_certificate_error_dialog_message));
                    unreadErrorAlertDialog.setPositiveButton(context.getResources().getString(R.string.yes_button),
                            handleYesNoClick(unreadErrorCode));
                    unreadErrorAlertDialog.setNegativeButton(context.getResources().getString(R.string.no_text_button),
                            handleYesNoClick());
                    unreadErrorAlertDialog.show();
                } catch (android.view.WindowManager.BadTokenException e) {
                    e.printStackTrace();
                }
            } else if (msg.what == retryMessageId) {
                // Reply read-position retry, queued by onRequestFailed; yes calls
                // requestUnreadReply(true).
                try {
                    AlertDialog.Builder noCertAlertDialog = new AlertDialog.Builder(context);
                    noCertAlertDialog.setCancelable(false);
                    noCertAlertDialog.setTitle(context.getResources().getString(
                            R.string.server_certificate_error_dialog_title));
                    noCertAlertDialog.setMessage(context.getResources().getString(
                            R.string.server_certificate_error_dialog_message));
                    noCertAlertDialog.setPositiveButton(context.getResources().getString(R.string.yes_button),
                            handleYesNoClick(retryMessageId));
                    noCertAlertDialog.setNegativeButton(context.getResources().getString(R.string.no_text_button),
                            handleYesNoClick());
                    noCertAlertDialog.show();
                } catch (android.view.WindowManager.BadTokenException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private Bundle pendingExtras;

    /**
     * "Yes" on the certificate dialog repeats the failed request
     */
    private DialogInterface.OnClickListener handleYesNoClick(final int errorCode) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Any code other than 101 and 102, retryMessageId included, repeats
                // requestUnreadReply. The reload path sets reloading first so the new request is
                // forced to refresh, and it reuses the last appending mode.
                if (errorCode == noCertErrorCode) {
                    reloading = true;
                    loadMessages(appending);
                } else if (errorCode == unreadErrorCode) {
                    requestUnread(true);
                } else {
                    requestUnreadReply(true);
                }
            }
        };
    }

    /**
     * "No" on the certificate dialog only closes it
     */
    private DialogInterface.OnClickListener handleYesNoClick() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
    }

    @Override
    public void insertItem(Object item, int index) {
        // Accepts any Object but casts it to Message2, so other types throw ClassCastException;
        // ArrayAdapter.insert shifts later rows down by one.
        insert((Message2) item, index);
    }

    /**
     * Appends the loaded items; event lists also get date separators
     */
    @Override
    public void addItems(ArrayList<? extends Object> items) {

        // Null items add nothing, but the trailing check still runs. It clears reloading.
        if (items != null) {

            // The two event list types add rows one at a time and then insert separators wherever
            // the date changes. The batch also replaces messages by reference and is published as
            // UIEventAppActivity.eventList.
            if (listType.equals("TIBBR_EVENT_MESSAGES")
                    || listType.equals("TIBBR_EVENT_DATE_MESSAGES")) {
                messages = (ArrayList<Message2>) items;
                UIEventAppActivity.eventList = messages;
                for (Message2 m : (ArrayList<Message2>) items) {
                    add(m);
                }

                // Scans from the first unscanned row. Row 0 always gets a separator; any other row
                // gets one when its date differs from the row above, which also catches a date
                // change at the boundary with the previous batch. After an insert, i++ skips the
                // real row that moved to i+1. Example: dates [D1, D1, D2] become [separator, D1,
                // D1, separator, D2].
                for (int i = lastAddedCount; i < dataList.size(); i++) {
                    if (i == 0) {
                        insertSeparator(i);
                        i++;
                    } else if (i > 0) {
                        Message2 p = dataList.get(i - 1);
                        Message2 n = dataList.get(i);

                        // A pair where either row has no calendar gets no date comparison, so no
                        // separator is put before the lower row.
                        if (p.calendar != null && n.calendar != null) {
                            if (!p.calendar.date.equals(n.calendar.date)) {
                                insertSeparator(i);
                                i++;
                            }
                        }
                    }
                }
                // Every row now in dataList, separators included, counts as scanned.
                lastAddedCount = dataList.size();
                // On the first page, once the list holds pageSize rows or more, the read position
                // is reported; separator rows count toward this total.
                if (pageNumber == 1 && ((getCount()) >= pageSize)) {
                    requestUnread(false);
                }

            } else {
                addAll((Collection<? extends Message2>) items);

                if (pageNumber == 1 && ((getCount()) >= pageSize)) {
                    requestUnread(false);
                }
            }

        }

        // Cleared after every call, even for a null batch, so a forced refresh started by the
        // reload dialog applies only until the next batch arrives.
        reloading = false;
        // After a non-empty batch, a row count that is not a multiple of 15 starts the next page
        // at once, except in detail and event date lists. For example, 14 rows load page 2, while
        // 15 or 30 rows wait. This needs listDelegate to be set for every other list type.
        if (items != null && !items.isEmpty() && (getCount() % 15) != 0
                && !listType.equalsIgnoreCase("TIBBR_MESSAGE_DETAILS")
                 && !listType.equalsIgnoreCase("TIBBR_EVENT_DETAIL_MESSAGES")
                  && !listType.equalsIgnoreCase("TIBBR_EVENT_DATE_MESSAGES")) {
            // Ends the running refresh before the chained append starts.
            listDelegate.clearRefreshing();
            loadMessages(true);

        } else if (items != null && !items.isEmpty() && (getCount() % 15) != 0
                && !listType.equalsIgnoreCase("TIBBR_MESSAGE_DETAILS") && !listType.equalsIgnoreCase("TIBBR_EVENT_DETAIL_MESSAGES")
                && !listType.equalsIgnoreCase("TIBBR_EVENT_DATE_MESSAGES")) {
            listDelegate.clearRefreshing();
            loadMessages(true);

        }
    }

    /**
     * Builds request based on available information and calls it
     * 
     * @param appending true to load the next page, false to load from the first page
     */
    public void loadMessages(boolean appending) {

        // Stays null for list types and cases without a URL. In that case nothing is executed at
        // the end, and only the page counters and messageRequest have changed.
        String requestUrl = null;
        // Only the -444 filter reads these coordinates.
        LocationHelper currentLocation = LocationHelper.getInstance(context);
        this.appending = appending;

        // A new request is built for each call; its forceRefresh follows reloading, which the
        // reload dialog sets.
        messageRequest = new MessageRequest(context, this, listDelegate, parentId, this);
        messageRequest.forceRefresh = reloading;
        // The counters move before the URL is built, so the first append after a reload sends page
        // 2 and offset 1. They move even when no URL results.
        if (appending) {
            pageNumber++;
            pageOffset++;
            if (listType.equals("TIBBR_MESSAGES")) {
                // Each listed negative code selects its own URL builder. Most builders take the
                // page, pageSize and lastMessageId; -918 omits the page, -919 sends threadId and
                // page, -444 sends the current latitude and longitude, and -909 adds the chat
                // subject name. -913 is matched only when floatVersion is 5.2 or more; on 5.1 it
                // falls to the final else, which sends -913 as the filter value, as it does for
                // any unlisted code.
                if (filterType != -1) {

                    // filter search with last message id condition
                    if (filterType == -999) {
                        requestUrl = TibbrUtils
                                .buildFullUrl(ApiUrls.buildPrivateMessagesAfterUrl(
                                        AppSettings.getLoggedInUserId(),
                                        pageNumber, pageSize, lastMessageId));
                    } else if (filterType == -912) {
                        requestUrl = TibbrUtils.buildFullUrl(ApiUrls
                                .buildQuestionMessagesAfterUrl(
                                        AppSettings.getLoggedInUserId(),
                                        pageNumber, pageSize, lastMessageId));
                    } else if (filterType == -911) {
                        requestUrl = TibbrUtils
                                .buildFullUrl(ApiUrls.buildStarredMessagesAfterUrl(
                                        AppSettings.getLoggedInUserId(),
                                        pageNumber, pageSize, lastMessageId));
                    } else if (filterType == -910) {
                        requestUrl = TibbrUtils.buildFullUrl(ApiUrls
                                .buildMessageSearchAfterUrl(
                                        AppSettings.getLoggedInUserId(),
                                        pageNumber, pageSize, lastMessageId));
                    } else if (filterType == -909) {
                        requestUrl = TibbrUtils.buildFullUrl(ApiUrls
                                .buildSubjectMessagesAfterUrl(
                                        AppSettings.getLoggedInUserId(),
                                        pageNumber, pageSize, AppSettings.getChatSubjectName(),
                                        lastMessageId));
                    } else if (filterType == -99) {
                        requestUrl = TibbrUtils
                                .buildFullUrl(ApiUrls.buildRssMessagesAfterUrl(
                                        AppSettings.getLoggedInUserId(),
                                        pageNumber, pageSize, lastMessageId));
                    } else if (filterType == -444) {
                        requestUrl = TibbrUtils
                                .buildFullUrl(ApiUrls.buildMessageSearchGeoUrl(AppSettings
                                        .getLoggedInUserId(), pageNumber, pageSize,
                                        currentLocation.latitude, currentLocation.longitude));
                    } else if (filterType == -333) {
                        requestUrl = TibbrUtils.buildFullUrl(ApiUrls
                                .buildWallSearchAfterUrl(AppSettings
                                        .getLoggedInUserId(), pageNumber, pageSize, lastMessageId));
                    } else if (filterType == -908) {
                        requestUrl = TibbrUtils.buildFullUrl(ApiUrls
                                .buildVipMessagesAfterUrl(
                                        AppSettings.getLoggedInUserId(),
                                        pageNumber, pageSize, lastMessageId));
                    } else if (filterType == -918) {
                        requestUrl = TibbrUtils.buildFullUrl(ApiUrls
                                .buildQuestionMessagesSortedAfterUrl(AppSettings
                                        .getLoggedInUserId(), pageSize, lastMessageId));
                    } else if (filterType == -919) {
                        requestUrl = TibbrUtils.buildFullUrl(ApiUrls
                                .buildAnswersUrl(threadId, pageNumber));
                    } else if (filterType == -914) {

                        requestUrl = TibbrUtils.buildFullUrl(ApiUrls.buildQueryMessagesAfterUrl(
                                AppSettings.getLoggedInUserId(), pageNumber, pageSize,
                                lastMessageId));
                    } else if (filterType == -915) {
                        requestUrl = TibbrUtils.buildFullUrl(ApiUrls
                                .buildLatestQueriesSearchAfterUrl(AppSettings.getLoggedInUserId(),
                                        pageNumber, pageSize, lastMessageId));
                    } else if (filterType == -916) {
                        requestUrl = TibbrUtils.buildFullUrl(ApiUrls
                                .buildPopularQueriesSearchAfterUrl(AppSettings.getLoggedInUserId(),
                                        pageNumber, pageSize, lastMessageId));
                    } else if (filterType == -917) {
                        requestUrl = TibbrUtils.buildFullUrl(ApiUrls
                                .buildUnansweredQueriesSearchAfterUrl(
                                        AppSettings.getLoggedInUserId(), pageNumber, pageSize,
                                        lastMessageId));
                    } else if (filterType == -913
                            && floatVersion >= Float.valueOf("5.2")) {
                        requestUrl = TibbrUtils.buildFullUrl(ApiUrls.buildSortedMessagesAfterUrl(
                                AppSettings.getLoggedInUserId(), pageNumber, pageSize,
                                lastMessageId));

                    } else {
                        requestUrl = TibbrUtils
                                .buildFullUrl(ApiUrls.buildMessageFilterSearchAfterUrl(
                                        AppSettings.getLoggedInUserId(), filterType, pageNumber,
                                        pageSize, lastMessageId));
                    }
                } else {
                    // Unfiltered wall: the next page of wall messages, bounded by lastMessageId.
                    requestUrl = TibbrUtils.buildFullUrl(ApiUrls
                            .buildWallMessagesSinceUrl(AppSettings
                                    .getLoggedInUserId(), pageNumber,
                                    pageSize, lastMessageId));
                }
            } else if (listType.equals("TIBBR_MESSAGE_DETAILS")) {

                // From API 4.2, a reply screen or a query detail screen builds a cursor URL; any
                // other screen makes no request.
                if (floatVersion >= Float.valueOf("4.2")) {
                    if (!(context instanceof UIReplyScreen)) {
                        if (context instanceof UIQueryMessageDetailScreen) {
                            // With more than two replies, the last two are appended to messages;
                            // for example, 5 replies add the entries at indices 3 and then 4. With
                            // two or fewer, messages becomes the screen's own reply list.
                            if ((((UIQueryMessageDetailScreen) context).questionFragment.message.replies
                                    .size() > 2)) {
                                for (int l = 2; l > 0; l--) {
                                    messages
                                            .add(((UIQueryMessageDetailScreen) context)
                                                    .questionFragment.message.replies
                                                    .get(((UIQueryMessageDetailScreen) context)
                                                            .questionFragment.message.replies
                                                            .size()
                                                            - l));
                                }
                            } else {
                                messages = ((UIQueryMessageDetailScreen) context)
                                        .questionFragment.message.replies;
                            }

                            // The cursor URL asks for 3 replies at pageOffset, starting from the
                            // sortId of the first entry in messages.
                            if (messages != null && (messages.size()) > 0) {

                                requestUrl = TibbrUtils.buildFullUrl(ApiUrls
                                        .buildMessageRepliesCursorUrl(queryId, pageOffset,
                                                3,
                                                messages.get(0).sortId));
                                messageRequest.listener = requestDelegate;
                            }

                        }

                    } else {
                        if ((((UIReplyScreen) context).message.replies.size() > 2)) {
                            for (int l = 2; l > 0; l--) {
                                messages.add(((UIReplyScreen) context).message.replies
                                        .get(((UIReplyScreen) context).message.replies.size() - l));
                            }
                        } else {
                            messages = ((UIReplyScreen) context).message.replies;
                        }

                        if (messages != null && (messages.size()) > 0) {

                            requestUrl = TibbrUtils.buildFullUrl(ApiUrls
                                    .buildMessageRepliesCursorUrl(queryId, pageOffset,
                                            3,
                                            messages.get(0).sortId));
                            messageRequest.listener = requestDelegate;
                        }
                    }

                } else {
                    // Before API 4.2, context must be a UIReplyScreen; the cast throws
                    // ClassCastException for any other screen.
                    if ((((UIReplyScreen) context).message.replies.size() > 2)) {
                        for (int l = 2; l > 0; l--) {
                            messages.add(((UIReplyScreen) context).message.replies
                                    .get(((UIReplyScreen) context).message.replies.size() - l));
                        }
                    } else {
                        messages = ((UIReplyScreen) context).message.replies;
                    }

                    ((UIReplyScreen) context).message.replies = messages;

                    // The window has already been written back to the screen's message. reachedEnd
                    // wins over the row-count checks below.
                    if (reachedEnd) {
                        requestUrl = TibbrUtils
                                .buildFullUrl(ApiUrls.buildMessageByIdQueryUrl(parentId));
                        messageRequest.listener = requestDelegate;
                    } else if ((getCount()) != 0
                            && (getCount()) >= ((UIReplyScreen) context).message.repliesCount) {
                        // Reached when getCount is non-zero and at least repliesCount, meaning
                        // every reply is loaded. The loop leaves the last entry's values in
                        // lastMessageId and lastSortId; then the rows are added, the show-all
                        // header is removed and the post bar is added as a footer.
                        for (int i = 0; i < messages.size(); i++) {
                            Message2 item = messages.get(i);

                            lastMessageId = item.sortId;
                            lastSortId = item.repliesCount;
                        }

                        addItems(messages);
                        View showAllcommentView = ((UIReplyScreen) context).showAllCommentContainer;
                        ((UIReplyScreen) context).listView.removeHeaderView(showAllcommentView);
                        View footerView = ((UIReplyScreen) context).replyPostBar;
                        ((UIReplyScreen) context).listView.addFooterView(footerView);

                        // If the newest entry is still unread, the reply read position is
                        // reported.
                        if (messages.size() > 0
                                && "unread".equals(messages.get(messages.size() - 1).readState)) {
                            requestUnreadReply(false);
                        }
                    } else if ((getCount()) != 0
                            && (getCount()) <= (((UIReplyScreen) context).message.repliesCount)) {
                        // Fewer rows than repliesCount, since equality was taken above: the footer
                        // is added before the rows, and the show-all header stays.
                        for (int i = 0; i < messages.size(); i++) {
                            Message2 item = messages.get(i);
                            lastMessageId = item.sortId;
                            lastSortId = item.repliesCount;
                        }
                        View footerView = ((UIReplyScreen) context).replyPostBar;
                        ((UIReplyScreen) context).listView.addFooterView(footerView);

                        addItems(messages);

                        // An unread newest entry sends the wall id under the key
                        // unreadMessageCall_getMyWallSortId; a certificate failure with that key
                        // opens the unread dialog, not the reply retry dialog.
                        if (messages.size() > 0
                                && "unread".equals(messages.get(messages.size() - 1).readState)) {

                            final String path = TibbrUtils
                                    .buildFullUrl(ApiUrls.buildLastReadMessageUrl(
                                            AppSettings.getLoggedInUserId(), AppSettings
                                                    .getMywallId()));
                            final ParamPutRequestTask task = new ParamPutRequestTask(context, null);
                            task.execute("unreadMessageCall_getMyWallSortId",
                                    path);
                        }
                    } else {
                        // No rows are loaded yet, so only the header and footer are swapped.
                        View showAllcommentView = ((UIReplyScreen) context).showAllCommentContainer;
                        ((UIReplyScreen) context).listView.removeHeaderView(showAllcommentView);
                        View footerView = ((UIReplyScreen) context).replyPostBar;
                        ((UIReplyScreen) context).listView.addFooterView(footerView);

                    }
                }
            } else if (listType.equals("TIBBR_EVENT_DETAIL_MESSAGES")) {

                // Event detail appends follow the same steps with EventDetailActivity and its
                // replyListView; context must be that activity on both API paths.
                if (floatVersion >= Float.valueOf("4.2")) {

                    if ((((EventDetailActivity) context).message.replies.size() > 2)) {
                        for (int l = 2; l > 0; l--) {
                            messages.add(((EventDetailActivity) context).message.replies
                                    .get(((EventDetailActivity) context).message.replies.size() - l));
                        }
                    } else {
                        messages = ((EventDetailActivity) context).message.replies;
                    }

                    if (messages != null && (messages.size()) > 0) {

                        requestUrl = TibbrUtils.buildFullUrl(ApiUrls
                                .buildMessageRepliesCursorUrl(queryId, pageOffset,
                                        3, messages
                                                .get(0).sortId));
                        messageRequest.listener = requestDelegate;
                    }

                } else {
                    if ((((EventDetailActivity) context).message.replies.size() > 2)) {
                        for (int l = 2; l > 0; l--) {
                            messages.add(((EventDetailActivity) context).message.replies
                                    .get(((EventDetailActivity) context).message.replies.size() - l));
                        }
                    } else {
                        messages = ((EventDetailActivity) context).message.replies;
                    }

                    ((EventDetailActivity) context).message.replies = messages;

                    if (reachedEnd) {
                        requestUrl = TibbrUtils
                                .buildFullUrl(ApiUrls.buildMessageByIdQueryUrl(parentId));
                        messageRequest.listener = requestDelegate;
                    } else if ((getCount()) != 0
                            && (getCount()) >= ((EventDetailActivity) context).message.repliesCount) {
                        for (int i = 0; i < messages.size(); i++) {
                            Message2 item = messages.get(i);
                            lastMessageId = item.sortId;
                            lastSortId = item.repliesCount;
                        }

                        addItems(messages);
                        View showAllcommentView = ((EventDetailActivity) context).showAllCommentContainer;
                        ((EventDetailActivity) context).replyListView
                                .removeHeaderView(showAllcommentView);
                        View footerView = ((EventDetailActivity) context).replyPostBar;
                        ((EventDetailActivity) context).replyListView.addFooterView(footerView);

                        if (messages.size() > 0
                                && "unread".equals(messages.get(messages.size() - 1).readState)) {
                            requestUnreadReply(false);
                        }
                    } else if ((getCount()) != 0
                            && (getCount()) <= (((EventDetailActivity) context).message.repliesCount)) {
                        for (int i = 0; i < messages.size(); i++) {
                            Message2 item = messages.get(i);
                            lastMessageId = item.sortId;
                            lastSortId = item.repliesCount;
                        }
                        View footerView = ((EventDetailActivity) context).replyPostBar;
                        ((EventDetailActivity) context).replyListView.addFooterView(footerView);

                        addItems(messages);

                        if (messages.size() > 0
                                && "unread".equals(messages.get(messages.size() - 1).readState)) {

                            final String path = TibbrUtils
                                    .buildFullUrl(ApiUrls.buildLastReadMessageUrl(
                                            AppSettings.getLoggedInUserId(), AppSettings
                                                    .getMywallId()));
                            final ParamPutRequestTask task = new ParamPutRequestTask(context, null);
                            task.execute("unreadMessageCall_getMyWallSortId",
                                    path);
                        }
                    } else {
                        View showAllcommentView = ((EventDetailActivity) context).showAllCommentContainer;
                        ((EventDetailActivity) context).replyListView
                                .removeHeaderView(showAllcommentView);
                        View footerView = ((EventDetailActivity) context).replyPostBar;
                        ((EventDetailActivity) context).replyListView.addFooterView(footerView);

                    }
                }
            }

            else if (listType.equals("TIBBR_SUBJECT_MESSAGE")) {
                // The remaining types send the next page after lastMessageId. The exceptions are
                // upcoming events and hashtag search, which page without it, and event messages,
                // which build no URL at all.
                requestUrl = TibbrUtils.buildFullUrl(ApiUrls
                        .buildSubjectMessagesAfterIdUrl(AppSettings.getLoggedInUserId(),
                                parentId, pageNumber, pageSize, lastMessageId));
                messageRequest.listener = requestDelegate;
            } else if (listType.equals("TIBBR_PEOPLE_MESSAGE")) {
                // Neither this people branch nor the people reload assigns a listener.
                requestUrl = TibbrUtils.buildFullUrl(ApiUrls.buildIntMessageSearchAfterUrl(
                        AppSettings.getLoggedInUserId(), parentId, pageNumber,
                        pageSize, lastMessageId));
            } else if (listType.equals("TIBBR_GROUPS")) {
                requestUrl = TibbrUtils.buildFullUrl(ApiUrls.buildGroupMessagesUrl(
                        AppSettings.getLoggedInUserId(), parentId, pageNumber,
                        pageSize, lastMessageId));
                messageRequest.listener = requestDelegate;
            } else if (listType.equals("TIBBR_SUBJECT_ANNOUNCEMENT")) {
                requestUrl = TibbrUtils.buildFullUrl(ApiUrls.buildGroupAnnouncementsUrl(
                        AppSettings.getLoggedInUserId(), parentId, pageNumber,
                        pageSize, lastMessageId));
                messageRequest.listener = requestDelegate;
            } else if (listType.equals("TIBBR_EVENT_MESSAGES")) {
                // Appending event lists assigns the listener but builds no URL, so no request
                // runs.
                messageRequest.listener = requestDelegate;
            } else if (listType.equals("TIBBR_UPCOMING_EVENTS")) {
                requestUrl = TibbrUtils.buildFullUrl(ApiUrls.buildUpcomingEventsPagedUrl(
                        AppSettings.getLoggedInUserId(), pageNumber,
                        pageSize));
                messageRequest.listener = requestDelegate;
            } else if (listType.equals("TIBBR_GLOBAL_ANNOUNCEMENT")) {
                requestUrl = TibbrUtils
                        .buildFullUrl(ApiUrls.buildGlobalAnnouncementsAfterUrl(AppSettings
                                .getLoggedInUserId(), pageNumber, pageSize,
                                lastMessageId));
                messageRequest.listener = requestDelegate;

            } else if (listType.equals("TIBBR_MENTIONS")) {
                requestUrl = TibbrUtils
                        .buildFullUrl(ApiUrls.buildMentionedMessagesAfterUrl(AppSettings
                                .getLoggedInUserId(), pageNumber, pageSize,
                                lastMessageId));
                messageRequest.listener = requestDelegate;

            } else if (listType.equals("TIBBR_MESSAGES_SEARCH")) {
                requestUrl = TibbrUtils
                        .buildFullUrl(ApiUrls.buildHashTagMessageSearchUrl(AppSettings
                                .getLoggedInUserId(), pageNumber, pageSize,
                                searchQuery));

                messageRequest.listener = requestDelegate;
            } else {
                // Unknown list types build no URL.
                requestUrl = null;
            }
        } else if (!appending) {
            // A reload restarts at page 1 and offset 0; the default list also zeroes
            // AppConstants.lastUpdateTime.
            pageNumber = 1;
            pageOffset = 0;
            if (listType.equals("TIBBR_MESSAGES")) {
                AppConstants.lastUpdateTime = 0;
                if (filterType != -1) {
                    // Uses the same code-to-builder mapping as appends, but without lastMessageId.
                    // Only -999, -911 and the final else set lastReadId, and the final else also
                    // passes the filter value as offset.
                    if (filterType == -999) {
                        messageRequest.lastReadId = "privateMessage";
                        requestUrl = TibbrUtils.buildFullUrl(ApiUrls
                                .buildPrivateMessagesUrl(AppSettings.getLoggedInUserId(),
                                        pageNumber, pageSize));
                    } else if (filterType == -99) {
                        requestUrl = TibbrUtils
                                .buildFullUrl(ApiUrls.buildRssMessagesUrl(AppSettings
                                        .getLoggedInUserId(), pageNumber, pageSize));
                    } else if (filterType == -911) {
                        messageRequest.lastReadId = "starredMessage";
                        requestUrl = TibbrUtils
                                .buildFullUrl(ApiUrls.buildStarredMessagesUrl(AppSettings
                                        .getLoggedInUserId(), pageNumber, pageSize));
                    } else if (filterType == -910) {
                        requestUrl = TibbrUtils
                                .buildFullUrl(ApiUrls.buildMessageSearchUrl(AppSettings
                                        .getLoggedInUserId(), pageNumber, pageSize));
                    } else if (filterType == -909) {
                        requestUrl = TibbrUtils.buildFullUrl(ApiUrls
                                .buildSubjectMessagesByChatUrl(AppSettings
                                        .getLoggedInUserId(), pageNumber, pageSize,
                                        AppSettings.getChatSubjectName()));
                    } else if (filterType == -912) {
                        requestUrl = TibbrUtils.buildFullUrl(ApiUrls
                                .buildQuestionMessagesUrl(AppSettings
                                        .getLoggedInUserId(), pageNumber, pageSize));
                    } else if (filterType == -444) {
                        requestUrl = TibbrUtils
                                .buildFullUrl(ApiUrls.buildMessageSearchGeoUrl(AppSettings
                                        .getLoggedInUserId(), pageNumber, pageSize,
                                        currentLocation.latitude, currentLocation.longitude));
                    } else if (filterType == -333) {
                        requestUrl = TibbrUtils
                                .buildFullUrl(ApiUrls.buildWallSearchUrl(AppSettings
                                        .getLoggedInUserId(), pageNumber, pageSize));
                    } else if (filterType == -908) {
                        requestUrl = TibbrUtils.buildFullUrl(ApiUrls
                                .buildVipMessagesUrl(
                                        AppSettings.getLoggedInUserId(),
                                        pageNumber, pageSize));
                    } else if (filterType == -918) {
                        requestUrl = TibbrUtils.buildFullUrl(ApiUrls
                                .buildQuestionMessagesSortedUrl(AppSettings
                                        .getLoggedInUserId(), pageNumber, pageSize));
                    } else if (filterType == -919) {
                        requestUrl = TibbrUtils.buildFullUrl(ApiUrls
                                .buildAnswersUrl(threadId, pageNumber));
                    } else if (filterType == -914) {
                        requestUrl = TibbrUtils.buildFullUrl(ApiUrls
                                .buildQueryMessagesUrl(AppSettings
                                        .getLoggedInUserId(), pageNumber, pageSize));
                    } else if (filterType == -915) {
                        requestUrl = TibbrUtils.buildFullUrl(ApiUrls
                                .buildLatestQueriesSearchUrl(AppSettings
                                        .getLoggedInUserId(), pageNumber, pageSize));
                    } else if (filterType == -916) {
                        requestUrl = TibbrUtils.buildFullUrl(ApiUrls
                                .buildPopularQueriesSearchUrl(AppSettings
                                        .getLoggedInUserId(), pageNumber, pageSize));
                    } else if (filterType == -917) {
                        requestUrl = TibbrUtils.buildFullUrl(ApiUrls
                                .buildUnansweredQueriesSearchUrl(AppSettings
                                        .getLoggedInUserId(), pageNumber, pageSize));
                    } else if (filterType == -913
                            && floatVersion >= Float.valueOf("5.2")) {
                        requestUrl = TibbrUtils.buildFullUrl(ApiUrls.buildSortedMessagesUrl(
                                AppSettings.getLoggedInUserId(), pageNumber, pageSize));
                    } else {
                        messageRequest.lastReadId = "filterMessage";
                        messageRequest.offset = filterType;
                        requestUrl = TibbrUtils
                                .buildFullUrl(ApiUrls.buildMessageFilterSearchUrl(
                                        AppSettings.getLoggedInUserId(), filterType, pageNumber,
                                        pageSize));
                    }
                    // Every filtered reload uses listKey as url and requestDelegate as listener.
                    messageRequest.url = listKey;
                    messageRequest.listener = requestDelegate;

                } else {
                    // stream
                    messageRequest.url = listKey;
                    messageRequest.listener = requestDelegate;
                    // The unfiltered wall also sets the wall read-id tag and AppConstants.isReady.
                    messageRequest.lastReadId = "wallMessage";
                    AppConstants.isReady = true;
                    requestUrl = TibbrUtils
                            .buildFullUrl(ApiUrls.buildWallMessagesUrl(AppSettings
                                    .getLoggedInUserId(), pageNumber, pageSize));
                }
            } else if (listType.equals("TIBBR_MESSAGE_DETAILS")
                    || listType.equals("TIBBR_EVENT_DETAIL_MESSAGES")) {
                // Both detail types branch on the screen class, and a context of any other class
                // builds nothing. Each screen branch picks the same reply window as on append,
                // shows the loaded count, the of_text string and repliesCount (for example 2 of
                // 7), and writes the window back to the screen's message.
                if (context instanceof UIReplyScreen) {
                    if ((((UIReplyScreen) context).message.replies.size() > 2)) {
                        for (int l = 2; l > 0; l--) {
                            messages.add(((UIReplyScreen) context).message.replies
                                    .get(((UIReplyScreen) context).message.replies.size() - l));
                        }
                    } else {
                        messages = ((UIReplyScreen) context).message.replies;
                    }

                    ((UIReplyScreen) context).showRepliesCountText.setText(messages.size()
                            + " " + context.getResources().getString(R.string.of_text)
                            + " " + ((UIReplyScreen) context).message.repliesCount);
                    ((UIReplyScreen) context).message.replies = messages;

                    // reachedEnd wins. Otherwise, a window at least repliesCount long adds its
                    // rows and drops the show-all header, a shorter one adds its rows and keeps
                    // the header, and the final else only swaps header and footer. Unlike appends,
                    // these checks use the window size, not getCount.
                    if (reachedEnd) {
                        requestUrl = TibbrUtils.buildFullUrl(ApiUrls
                                .buildMessageByIdQueryUrl(parentId));
                        messageRequest.listener = requestDelegate;
                    } else if ((messages != null)
                            && ((messages.size()) >= (((UIReplyScreen) context).message.repliesCount))) {
                        // The loop leaves the last entry's sortId and repliesCount in
                        // lastMessageId and lastSortId.
                        for (int i = 0; i < messages.size(); i++) {
                            Message2 item = messages.get(i);

                            lastMessageId = item.sortId;
                            lastSortId = item.repliesCount;
                        }

                        addItems(messages);
                        View showAllcommentView = ((UIReplyScreen) context).showAllCommentContainer;
                        ((UIReplyScreen) context).listView
                                .removeHeaderView(showAllcommentView);
                        View footerView = ((UIReplyScreen) context).replyPostBar;
                        ((UIReplyScreen) context).listView.addFooterView(footerView);

                    } else if ((messages != null)
                            && ((messages.size()) <= (((UIReplyScreen) context).message.repliesCount))) {
                        for (int i = 0; i < messages.size(); i++) {
                            Message2 item = messages.get(i);
                            lastMessageId = item.sortId;
                            lastSortId = item.repliesCount;
                        }
                        View footerView = ((UIReplyScreen) context).replyPostBar;
                        ((UIReplyScreen) context).listView.addFooterView(footerView);

                        addItems(messages);

                    } else {
                        View showAllcommentView = ((UIReplyScreen) context).showAllCommentContainer;
                        ((UIReplyScreen) context).listView
                                .removeHeaderView(showAllcommentView);
                        View footerView = ((UIReplyScreen) context).replyPostBar;
                        ((UIReplyScreen) context).listView.addFooterView(footerView);
                    }
                } else if (context instanceof UIQueryMessageDetailScreen) {
                    // Same steps for the query detail screen, working through its
                    // questionFragment's message, list view and texts.
                    if ((((UIQueryMessageDetailScreen) context).questionFragment.message.replies
                            .size() > 2)) {
                        for (int l = 2; l > 0; l--) {
                            messages.add(((UIQueryMessageDetailScreen) context)
                                    .questionFragment.message.replies
                                    .get(((UIQueryMessageDetailScreen) context)
                                            .questionFragment.message.replies
                                            .size() - l));
                        }
                    } else {
                        messages = ((UIQueryMessageDetailScreen) context)
                                .questionFragment.message.replies;
                    }

                    ((UIQueryMessageDetailScreen) context).questionFragment.repliesCountText
                            .setText(messages.size()
                                    + " "
                                    + context.getResources()
                                            .getString(R.string.of_text)
                                    + " "
                                    + ((UIQueryMessageDetailScreen) context)
                                            .questionFragment.message.repliesCount);
                    ((UIQueryMessageDetailScreen) context).questionFragment.message.replies = messages;

                    if (reachedEnd) {
                        requestUrl = TibbrUtils.buildFullUrl(ApiUrls
                                .buildMessageByIdQueryUrl(parentId));
                        messageRequest.listener = requestDelegate;
                    } else if ((messages != null)
                            && ((messages.size()) >= (((UIQueryMessageDetailScreen) context)
                                    .questionFragment.message.repliesCount))) {
                        for (int i = 0; i < messages.size(); i++) {
                            Message2 item = messages.get(i);

                            lastMessageId = item.sortId;
                            lastSortId = item.repliesCount;
                        }

                        addItems(messages);
                        View showAllcommentView = ((UIQueryMessageDetailScreen) context).questionFragment.showAllCommentContainer;
                        ((UIQueryMessageDetailScreen) context).questionFragment.listView
                                .removeHeaderView(showAllcommentView);
                        View footerView = ((UIQueryMessageDetailScreen) context).questionFragment.replyPostBar;
                        ((UIQueryMessageDetailScreen) context).questionFragment.listView
                                .addFooterView(footerView);

                    } else if ((messages != null)
                            && ((messages.size()) <= (((UIQueryMessageDetailScreen) context)
                                    .questionFragment.message.repliesCount))) {
                        for (int i = 0; i < messages.size(); i++) {
                            Message2 item = messages.get(i);
                            lastMessageId = item.sortId;
                            lastSortId = item.repliesCount;
                        }
                        View footerView = ((UIQueryMessageDetailScreen) context).questionFragment.replyPostBar;
                        ((UIQueryMessageDetailScreen) context).questionFragment.listView
                                .addFooterView(footerView);

                        addItems(messages);

                    } else {
                        View showAllcommentView = ((UIQueryMessageDetailScreen) context).questionFragment.showAllCommentContainer;
                        ((UIQueryMessageDetailScreen) context).questionFragment.listView
                                .removeHeaderView(showAllcommentView);
                        View footerView = ((UIQueryMessageDetailScreen) context).questionFragment.replyPostBar;
                        ((UIQueryMessageDetailScreen) context).questionFragment.listView
                                .addFooterView(footerView);
                    }
                } else if (context instanceof EventDetailActivity) {
                    // Same steps for EventDetailActivity, using its replyListView and
                    // repliesCountText.
                    if ((((EventDetailActivity) context).message.replies.size() > 2)) {
                        for (int l = 2; l > 0; l--) {
                            messages.add(((EventDetailActivity) context).message.replies
                                    .get(((EventDetailActivity) context).message.replies.size()
                                            - l));
                        }
                    } else {
                        messages = ((EventDetailActivity) context).message.replies;
                    }

                    ((EventDetailActivity) context).repliesCountText.setText(messages.size()
                            + " " + context.getResources().getString(R.string.of_text) + " "
                            + ((EventDetailActivity) context).message.repliesCount);
                    ((EventDetailActivity) context).message.replies = messages;

                    if (reachedEnd) {
                        requestUrl = TibbrUtils.buildFullUrl(ApiUrls
                                .buildMessageByIdQueryUrl(parentId));
                        messageRequest.listener = requestDelegate;
                    } else if ((messages != null)
                            && ((messages.size()) >= (((EventDetailActivity) context).message.repliesCount))) {
                        for (int i = 0; i < messages.size(); i++) {
                            Message2 item = messages.get(i);

                            lastMessageId = item.sortId;
                            lastSortId = item.repliesCount;
                        }

                        addItems(messages);
                        View showAllcommentView = ((EventDetailActivity) context).showAllCommentContainer;
                        ((EventDetailActivity) context).replyListView
                                .removeHeaderView(showAllcommentView);
                        View footerView = ((EventDetailActivity) context).replyPostBar;
                        ((EventDetailActivity) context).replyListView.addFooterView(footerView);

                    } else if ((messages != null)
                            && ((messages.size()) <= (((EventDetailActivity) context).message.repliesCount))) {
                        for (int i = 0; i < messages.size(); i++) {
                            Message2 item = messages.get(i);
                            lastMessageId = item.sortId;
                            lastSortId = item.repliesCount;
                        }
                        View footerView = ((EventDetailActivity) context).replyPostBar;
                        ((EventDetailActivity) context).replyListView.addFooterView(footerView);

                        addItems(messages);

                    } else {
                        View showAllcommentView = ((EventDetailActivity) context).showAllCommentContainer;
                        ((EventDetailActivity) context).replyListView
                                .removeHeaderView(showAllcommentView);
                        View footerView = ((EventDetailActivity) context).replyPostBar;
                        ((EventDetailActivity) context).replyListView.addFooterView(footerView);

                    }
                }

            } else if (listType.equals("TIBBR_QUERY_MESSAGE_ANSWER_DETAILS")) {
                // Query answers reload: replies to queryId, pageSize at a time, with no page
                // number.
                requestUrl = TibbrUtils.buildFullUrl(ApiUrls.buildMessageRepliesUrl(
                        AppSettings.getLoggedInUserId(), queryId,
                        pageSize));
                messageRequest.listener = requestDelegate;

            } else if (listType.equals("TIBBR_SUBJECT_MESSAGE")) {
                // First page of the subject's messages, with parentId as the subject.
                requestUrl = TibbrUtils.buildFullUrl(ApiUrls
                        .buildSubjectMessagesUrl(
                                AppSettings.getLoggedInUserId(), parentId,
                                pageNumber, pageSize));
                messageRequest.listener = requestDelegate;
            } else if (listType.equals("TIBBR_PEOPLE_MESSAGE")) {
                requestUrl = TibbrUtils.buildFullUrl(ApiUrls.buildIntMessageSearchUrl(
                        AppSettings.getLoggedInUserId(), parentId, pageNumber,
                        pageSize));

            } else if (listType.equals("TIBBR_GLOBAL_ANNOUNCEMENT")) {
                requestUrl = TibbrUtils.buildFullUrl(ApiUrls
                        .buildGlobalAnnouncementsPagedUrl(AppSettings
                                .getLoggedInUserId(), pageNumber, pageSize));
                messageRequest.listener = requestDelegate;
            } else if (listType.equals("TIBBR_SUBJECT_ANNOUNCEMENT")) {
                // Subject announcements are fetched by parentId only, with no paging.
                requestUrl = TibbrUtils.buildFullUrl(ApiUrls.buildSubjectAnnouncementsUrl(
                        AppSettings.getLoggedInUserId(), parentId));
                messageRequest.listener = requestDelegate;
            } else if (listType.equals("TIBBR_EVENT_MESSAGES")) {
                // eventFilter is compared case-insensitively with searchEventUserAction,
                // searchEventSubjectAction and searchEventGroupAction, each of which adds
                // eventCategory; any other value gives the plain calendar search by date.
                // eventFilter must not be null here.
                if (eventFilter.equalsIgnoreCase(AppConstants.searchEventUserAction))
                    requestUrl = TibbrUtils.buildFullUrl(ApiUrls.buildCalendarUserSearchUrl(
                            AppSettings.getLoggedInUserId(), eventDate, eventCategory));
                else if (eventFilter.equalsIgnoreCase(AppConstants.searchEventSubjectAction))
                    requestUrl = TibbrUtils.buildFullUrl(ApiUrls.buildCalendarSubjectSearchUrl(
                            AppSettings.getLoggedInUserId(), eventDate, eventCategory));
                else if (eventFilter.equalsIgnoreCase(AppConstants.searchEventGroupAction))
                    requestUrl = TibbrUtils.buildFullUrl(ApiUrls.buildCalendarGroupSearchUrl(
                            AppSettings.getLoggedInUserId(), eventDate, eventCategory));
                else
                    requestUrl = TibbrUtils.buildFullUrl(ApiUrls.buildCalendarSearchUrl(
                            AppSettings.getLoggedInUserId(), eventDate));
                messageRequest.listener = requestDelegate;
            } else if (listType.equals("TIBBR_EVENT_DATE_MESSAGES")) {
                // Events on one date, from eventDate alone.
                requestUrl = TibbrUtils.buildFullUrl(ApiUrls.buildCalendarDateSearchUrl(
                        AppSettings.getLoggedInUserId(), eventDate));
                messageRequest.listener = requestDelegate;
            } else if (listType.equals("TIBBR_UPCOMING_EVENTS")) {
                // Upcoming events reload with only pageSize; appends use the paged builder.
                requestUrl = TibbrUtils.buildFullUrl(ApiUrls.buildUpcomingEventsUrl(
                        AppSettings.getLoggedInUserId(), pageSize));
                messageRequest.listener = requestDelegate;

            } else if (listType.equals("TIBBR_GROUPS")) {
                // Group reloads use the sorted subject URL; appends use the group messages URL
                // with lastMessageId.
                requestUrl = TibbrUtils.buildFullUrl(ApiUrls.buildSubjectMessagesSortedUrl(
                        AppSettings.getLoggedInUserId(), parentId, pageNumber,
                        pageSize));
                messageRequest.listener = requestDelegate;
            } else if (listType.equals("TIBBR_MENTIONS")) {
                requestUrl = TibbrUtils
                        .buildFullUrl(ApiUrls.buildMentionedMessagesUrl(AppSettings
                                .getLoggedInUserId(), pageNumber, pageSize));
                messageRequest.listener = requestDelegate;
                messageRequest.lastReadId = "mentionMessages";

            }  else if (listType.equals("TIBBR_MESSAGES_SEARCH")) {
                requestUrl = TibbrUtils
                        .buildFullUrl(ApiUrls.buildHashTagMessageSearchUrl(AppSettings
                                .getLoggedInUserId(), pageNumber, pageSize,
                                searchQuery));

                messageRequest.listener = requestDelegate;
            } 
        }

        // The request receives the URL and listType; when no branch built a URL, nothing is sent.
        if (requestUrl != null) {
            messageRequest.execute(requestUrl, listType);
        }
    }

    /**
     * Last sort id stored by setLastSortId or while loading replies
     */
    @Override
    public int getItemCount() {
        return lastSortId;
    }

    /**
     * Set additional messages when adding replies
     */
    @SuppressWarnings("unchecked")
    @Override
    public void setExtraMessages(ArrayList<? extends Object> items) {
        // Keeps the given list by reference, cast unchecked to Message2.
        extraMessages = (ArrayList<Message2>) items;
    }

    /**
     * Get the currently loaded message count
     */
    @Override
    public int getMessageCount() {
        // Counts every adapter row, so for event lists the separator rows are included.
        return getCount();
    }

    /**
     * Return the current filter
     */
    @Override
    public int getFilterType() {
        return filterType;
    }

    /**
     * Page size
     */
    @Override
    public int getPageSize() {
        return pageSize;
    }

    @Override
    public int getPageNumber() {
        return pageNumber;
    }

    /**
     * List type identifier
     */
    @Override
    public String getListType() {
        return listType;
    }

    /**
     * Fetches a view to display the item at the specified position
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = null;
        
        MessageViewHolder holderObj = null;
        // Message-card list types: rows are recycled through a MessageViewHolder stored as the
        // view's tag and filled by bindMessage.
        if (listType.equals("TIBBR_MESSAGES") 
                || listType.equals("TIBBR_SUBJECT_MESSAGE")
                || listType.equals("TIBBR_PEOPLE_MESSAGE")
                || listType.equals("TIBBR_GLOBAL_ANNOUNCEMENT")
                || listType.equals("TIBBR_SUBJECT_ANNOUNCEMENT")
                || listType.equals("TIBBR_GROUPS")
                || listType.equals("TIBBR_MENTIONS") 
                || listType.equals("TIBBR_MESSAGES_SEARCH")) {

            // A new row is inflated without being attached to parent, and every view the holder
            // needs is looked up once here.
            if (convertView == null) {
                // if it's not recycled, initialize some attributes
                holderObj = new MessageViewHolder();
                v = LayoutInflater.from(context).inflate(layoutId, parent, false);
               
                holderObj.hiddenLabel = (TextView) v.findViewById(R.id.tv_tib);
                holderObj.footerContainer = (RelativeLayout) v.findViewById(R.id.listRowMessageContainer);

                holderObj.likeIcon = (ImageView) v.findViewById(R.id.profileImage);
                holderObj.iconView = (ImageView) v.findViewById(R.id.vipIcon);
                holderObj.authorNameText = (LinkEnabledTextView) v.findViewById(R.id.byUserName);
                
                holderObj.dateText = (TextView) v.findViewById(R.id.sub_people_more);
                holderObj.subjectNameText = (TextView) v
                        .findViewById(R.id.people_sub_name);
                holderObj.avatar = (ImageView) v.findViewById(R.id.people_sub_icon);
                holderObj.attachmentImage = (ImageView) v.findViewById(R.id.people_sub_vip_icon);
                holderObj.countLabel = (TextView) v.findViewById(R.id.createdAt);
                holderObj.bodyText = (TextView) v.findViewById(R.id.editedTextView);
              
                holderObj.sharesCountText = (TextView) v.findViewById(R.id.sharedPostCount);
                holderObj.answerCountText = (TextView) v
                        .findViewById(R.id.shareALinkOrCommentTextView);
                
                holderObj.commentCountLabel = (TextView) v.findViewById(R.id.dot);
                holderObj.commentCountView = (TextView) v.findViewById(R.id.dotReply);             
              
                holderObj.contentLayout = (RelativeLayout) v.findViewById(R.id.seeMorePoll);
                holderObj.fromText = (TextView) v.findViewById(R.id.showMore);
                holderObj.replyCountText = (TextView) v.findViewById(R.id.calenderRSVPTextView);
                holderObj.emptyContainer= (RelativeLayout) v.findViewById(R.id.endOfNewActivity);
                holderObj.commentCountText = (TextView) v.findViewById(R.id.replies);
                
                holderObj.moreActionsIcon = (ImageView) v.findViewById(R.id.messageActionsImageView);
                holderObj.topLayout = (RelativeLayout) v.findViewById(R.id.listRowMessageList);
              
                holderObj.avatarImage= (ImageView) v
                        .findViewById(R.id.privateMessageLock);
              
                holderObj.authorText2 = (TextView) v.findViewById(R.id.showRSVPStatusTextView);
                
                holderObj.likeCountLabel = (TextView) v.findViewById(R.id.likesCount);
                
                holderObj.starIcon = (ImageView) v.findViewById(R.id.starImageView);
                holderObj.starFilledIcon = (ImageView) v.findViewById(R.id.unStarImageView);
                holderObj.attachmentThumb = (ImageView) v.findViewById(R.id.showMapButton);
               
                holderObj.userLocationLabel = (TextView) v.findViewById(R.id.userLocationText);
              
                holderObj.moreText = (TextView) v.findViewById(R.id.tv_link);
              
                holderObj.attachmentCountText = (TextView) v.findViewById(R.id.linkTitle);
              
                holderObj.headerText = (TextView) v
                        .findViewById(R.id.linkDescription);
                holderObj.likeIcon2 = (ImageView) v.findViewById(R.id.linkIcon);
                
                holderObj.descriptionText = (LinkEnabledTextView) v
                        .findViewById(R.id.calendarTibTextView);
             
                holderObj.eventDateText = (TextView) v.findViewById(R.id.calendarMonthTextView);
                holderObj.subjectText = (TextView) v.findViewById(R.id.calendarDateTextView);
                holderObj.bccText = (TextView) v.findViewById(R.id.calendarStartDateTimeTextView);
                holderObj.authorText = (TextView) v
                        .findViewById(R.id.calendarEventDurationTextView);
                holderObj.deleteIcon = (ImageView) v
                        .findViewById(R.id.calendarEventDurationIcon);
                holderObj.eventContactIcon = (ImageView) v
                        .findViewById(R.id.locationCalIcon);
                holderObj.eventContactText = (TextView) v
                        .findViewById(R.id.calendarEventLocationTextView);
                holderObj.eventDescriptionText = (TextView) v
                        .findViewById(R.id.calendarMoreInfoTextView);
                holderObj.eventContainer = (RelativeLayout) v
                        .findViewById(R.id.calenderContainer);
                holderObj.answersContainer = (RelativeLayout) v
                        .findViewById(R.id.queryContainer);
                holderObj.answerText = (TextView) v
                        .findViewById(R.id.answerByTextView);
                holderObj.moreAnswersText = (TextView) v
                        .findViewById(R.id.moreAnswerTextView);
                holderObj.pollContainer = (RelativeLayout) v
                        .findViewById(R.id.questionsContainer);
                holderObj.pollEndedText = (TextView) v.findViewById(R.id.expirePollDetails);
                holderObj.attachmentGallery = (Gallery) v.findViewById(R.id.gallery);
                holderObj.attachmentContainer = (LinearLayout) v
                        .findViewById(R.id.fileAssetContainer);
                holderObj.galleryIndicatorContainer = (LinearLayout) v
                        .findViewById(R.id.paggingContainer);
                holderObj.checkBoxesContainer = (LinearLayout) v
                        .findViewById(R.id.checkBoxesContainer);
                holderObj.pollOptionsLayout = (LinearLayout) v.findViewById(R.id.radioButtonContainer);
                holderObj.likeButton = (ImageView) v.findViewById(R.id.likes_count_icon_sel);
                holderObj.likeCountIcon =(ImageView) v.findViewById(R.id.likes_count_icon);
                holderObj.actionLayout = (RelativeLayout) v.findViewById(R.id.checkBoxContainer);
                holderObj.attachmentContainer = (LinearLayout) v
                        .findViewById(R.id.fileAssetContainer);
                holderObj.linksContainer = (LinearLayout) v.findViewById(R.id.linkContainer);
                holderObj.attachmentIcon = (ImageView) v.findViewById(R.id.linkIconPlay);
                holderObj.bodyLinkText = (LinkEnabledTextView) v
                        .findViewById(R.id.likeFirstNameTextView);
                holderObj.summaryLinkText = (LinkEnabledTextView) v
                        .findViewById(R.id.likeSecondUserNameTextView);
                holderObj.secondLinkText = (LinkEnabledTextView) v
                        .findViewById(R.id.likeSecondNameTextView);
                holderObj.andText = (TextView) v.findViewById(R.id.andTextView);
                holderObj.moreLabel = (TextView) v.findViewById(R.id.likeThisTextView);
                holderObj.actionsContainer = (LinearLayout) v.findViewById(R.id.table);
                
                holderObj.bottomLayout = (RelativeLayout) v.findViewById(R.id.likeunlikecontainer);
                holderObj.attachLayout = (RelativeLayout) v.findViewById(R.id.starunstarcontainer);
                holderObj.replyButtonContainer = (RelativeLayout) v.findViewById(R.id.replycontainer);
                holderObj.commentIcon = (ImageView) v.findViewById(R.id.replyIcon);
                holderObj.avatarLayout = (RelativeLayout) v.findViewById(R.id.deletecontainer);
                holderObj.commentContainer = (RelativeLayout) v.findViewById(R.id.sharePostsContainer);
                
                holderObj.imageScrollView = (HorizontalScrollView) v
                        .findViewById(R.id.resourcesContainer);
                holderObj.attachmentScroller = (HorizontalScrollView) v.findViewById(R.id.meetingContainer);
                holderObj.actionLayout2 = (RelativeLayout) v.findViewById(R.id.eogContainer);
                holderObj.flagIcon = (ImageView) v.findViewById(R.id.plusImageView);
                holderObj.downVoteButton = (ImageView) v.findViewById(R.id.minusImageView);
                holderObj.footerText = (TextView) v.findViewById(R.id.voteCount);
                // The placeholder avatar is set only on new rows; recycled rows keep whatever
                // binding last set.
                ImageView likeIcon = (ImageView) v.findViewById(R.id.profileImage);
                likeIcon.setImageResource(R.drawable.ic_missing_people_image_medium);

                v.setTag(holderObj);

            } else {
                // A recycled row must carry a MessageViewHolder tag. Ten text views are blanked so
                // that text from the previous message does not remain where binding leaves a view
                // alone.
                holderObj = (MessageViewHolder) convertView.getTag();
              
                holderObj.hiddenLabel.setText("");
                holderObj.authorNameText.setText("");                            
                holderObj.dateText.setText("");
                holderObj.commentCountText.setText("");
                holderObj.eventDateText.setText("");
                holderObj.subjectText.setText("");
                holderObj.bccText.setText("");
                holderObj.authorText.setText("");
                holderObj.eventContactText.setText("");
                holderObj.eventDescriptionText.setText("");
                v = convertView;
            }
            // The position indexes dataList, the adapter's own list.
            Message2 message = dataList.get(position);
            holderObj.lastQuery = senderFilter;

            // A binding error is logged, and the row is still returned as far as it got bound.
            try {
                holderObj.bindMessage(context, message, imageLoader, v, self, position);
              
            }  catch (Exception e) {
                e.printStackTrace();
                
                AppLogger.logError("MessageDataSource:getView Exception", e);
            }
            
        } else if (listType.equals("TIBBR_EVENT_MESSAGES") || listType.equals("TIBBR_EVENT_DATE_MESSAGES")){
            
            // Event rows are never recycled: each call inflates a fresh view of the type
            // getItemViewType gives, 0 for an event and 1 for a separator.
            int type = getItemViewType(position);
            TextView textView;
            TextView eventDuration;
            TextView title;
            TextView desciption;
           
            EventViewBinder holder = new EventViewBinder(context);
            LayoutInflater inflater = LayoutInflater.from(context);
            
            switch (type) {

            // default message
                case 0:
                    v = inflater.inflate(layoutId, parent, false);
                    title = (TextView) v.findViewById(R.id.EventTimeText);
                    holder.titleView = title;
                    textView = (TextView) v.findViewById(R.id.EventAMPMText);
                    holder.subtitleView = textView;
                    desciption = (TextView) v.findViewById(R.id.EventDescriptionText);
                    holder.bodyView =desciption;
                    eventDuration = (TextView) v.findViewById(R.id.EventLocationText);
                    holder.detailView = eventDuration;
                    break;

            // date separator
                case 1:
                    // Separator rows wire only bodyView.
                    v = inflater.inflate(R.layout.event_separator, null);
                    title = (TextView) v.findViewById(R.id.textSeparator);
                    holder.bodyView = title;
                    break;

                default:
                    v = null;
                    break;
            }

            v.setTag(holder);
           
            // Binds the row at this position; for a separator, that row is the Message2 built by
            // insertSeparator.
            holder.bind(dataList.get(position), context);
            
        }
     
        else if (listType.equals("TIBBR_MESSAGE_DETAILS") || listType.equals("TIBBR_EVENT_DETAIL_MESSAGES")) {
            // New reply rows get a fresh ReplyViewHolder. Recycled ones reuse their tag, clear the
            // author and time texts and hide the like count before binding.
            if (convertView == null) {
                v = LayoutInflater.from(context).inflate(layoutId, parent, false);
                
                replyHolder = new ReplyViewHolder(context);
                 replyHolder.avatar = (ImageView) v.findViewById(R.id.reply_profileImage);
                 replyHolder.authorLinkView = (LinkEnabledTextView) v.findViewById(R.id.reply_byUserName);
                 replyHolder.bodyView = (TextView) v.findViewById(R.id.reply_tibMsg);
                 replyHolder.timestampView = (TextView) v.findViewById(R.id.reply_createdAt);
                 replyHolder.likeCountText = (TextView) v.findViewById(R.id.likesCount);
                 replyHolder.dotView = (TextView) v.findViewById(R.id.dot);
                 replyHolder.countLabel = (TextView) v.findViewById(R.id.userLocationText);
                 replyHolder.progressLayout = (RelativeLayout) v.findViewById(R.id.layoutForReply);
                 replyHolder.descriptionView = (TextView) v.findViewById(R.id.tv_link);
                 replyHolder.dateView= (TextView) v.findViewById(R.id.linkTitle);
                 replyHolder.nameView= (TextView) v.findViewById(R.id.linkDescription);
                 replyHolder.photoView= (ImageView) v.findViewById(R.id.linkIcon);
                 replyHolder.badgeView= (ImageView) v.findViewById(R.id.showMapButton);
                 replyHolder.divider= v.findViewById(R.id.calenderContainer);
                 replyHolder.contentLayout= (RelativeLayout) v.findViewById(R.id.questionsContainer);
                 replyHolder.subtitleView= (TextView) v.findViewById(R.id.expirePollDetails);
                 replyHolder.imageGallery = (Gallery) v.findViewById(R.id.gallery);
                 replyHolder.attachmentContainer = (LinearLayout) v
                         .findViewById(R.id.fileAssetContainer);
                 replyHolder.container = (LinearLayout) v.findViewById(R.id.paggingContainer);
                 replyHolder.actionsLayout = (LinearLayout) v.findViewById(R.id.checkBoxesContainer);
                 replyHolder.attachmentsLayout = (LinearLayout) v
                         .findViewById(R.id.radioButtonContainer);
                 replyHolder.container = (ViewGroup) v.findViewById(R.id.paggingContainer);
                 replyHolder.unlikeButton = (ImageView) v.findViewById(R.id.likes_count_icon);
                 replyHolder.likeButton = (ImageView) v.findViewById(R.id.likes_count_icon_sel);
                 replyHolder.actionsLayout2 = (RelativeLayout) v.findViewById(R.id.checkBoxContainer);
                 replyHolder.attachmentContainer = (LinearLayout) v
                         .findViewById(R.id.fileAssetContainer);
                 replyHolder.headerLayout = (LinearLayout) v.findViewById(R.id.asset_layout);
                 replyHolder.avatarView = (ImageView) v.findViewById(R.id.linkIconPlay);
                 replyHolder.footerLayout= (RelativeLayout) v.findViewById(R.id.likeunlikecontainer);
                 replyHolder.contentLayout2=(RelativeLayout) v.findViewById(R.id.deleteContainer);
                 replyHolder.footerLayout2=(RelativeLayout) v.findViewById(R.id.addCommentBar);
                 replyHolder.firstLikerView=(LinkEnabledTextView) v.findViewById(R.id.likeFirstNameTextView);
                 replyHolder.secondLikerView=(LinkEnabledTextView) v.findViewById(R.id.likeSecondUserNameTextView);
                 replyHolder.likerMoreView=(LinkEnabledTextView) v.findViewById(R.id.likeSecondNameTextView);
                 replyHolder.connectorView=(TextView) v.findViewById(R.id.andTextView);
                 replyHolder.likesLabel=(TextView) v.findViewById(R.id.likeThisTextView);
                 replyHolder.container2=(RelativeLayout) v.findViewById(R.id.replycontainer);
                 replyHolder.attachmentScroll= (HorizontalScrollView) v
                         .findViewById(R.id.resourcesContainer);
                 replyHolder.moreActionIcon= (ImageView)v.findViewById(R.id.messageActionsImageView);
                v.setTag(replyHolder);
            } else {
                replyHolder = (ReplyViewHolder) convertView.getTag();
                
                replyHolder.authorLinkView.setText("");
                replyHolder.timestampView.setText("");
                replyHolder.likeCountText.setVisibility(View.GONE);
                
                v = convertView;
            }
            replyHolder.filterTag = senderFilter;
            
            try {
                // A parentId of -1 or 0 counts as no parent. If templateMessage is null when a
                // reply needs its subjects, the NullPointerException is caught and logged below.
                Message2 message = dataList.get(position);

                // replies without subjects take the subjects of the parent message
                if(message.parentId != -1 && message.parentId !=0 && message.subjects.isEmpty()) {
                    message.subjects = templateMessage.subjects;
                }
                replyHolder.bind(message, self, position, imageLoader, v);
                
            } catch (Exception e) {
                e.printStackTrace();
                
                AppLogger.logError("MessageDataSource:getView Exception", e);
            }
        } else {
            // Any other list type returns convertView unchanged.
            v = convertView;
        }
        return v;
    }

    @Override
    public void onRequestFinished(IURLRequest request) {

    }

    /**
     * Only failures whose exception message contains "No peer certificate" are handled; all others
     * are ignored. A non-null response must be an Exception. The reply read-position key opens the
     * reply retry dialog, any other key containing "unreadMessageCall" opens the unread dialog, and
     * a missing request or key opens the reload dialog.
     */
    @Override
    public void onRequestFailed(Object response, IURLRequest request) {
        
        if(response != null) {
            Exception e = (Exception) response;
            if(e.getMessage()!=null && e.getMessage().contains("No peer certificate")) {
                if(request !=null && request.getRequestTag()!=null) {
                    // The reply key is tested first because it also contains unreadMessageCall.
                    // For example, unreadMessageCall_getMyWallSortId opens the unread dialog, and
                    // a request with a null tag opens the reload dialog.
                    if (request.getRequestTag().contains("unreadMessageCall_getReplySortId")) {
                        // sendEmptyMessage queues the code to the Handler, which shows the dialog
                        // on its own thread.
                        handler.sendEmptyMessage(retryMessageId);
                    } else if (request.getRequestTag().contains("unreadMessageCall")) {
                        handler.sendEmptyMessage(unreadErrorCode);
                    } else {
                        handler.sendEmptyMessage(noCertErrorCode);
                    }
                } else {
                    handler.sendEmptyMessage(noCertErrorCode);
                }
                
            }
        }

    }

    /**
     * Inserts a separator row before the row at position, carrying a CalendarEvent built from that
     * row's date. It writes to dataList directly instead of through ArrayAdapter.insert, so it
     * calls notifyDataSetChanged itself. A row without a calendar gets no separator and no
     * recorded position.
     */
    private void insertSeparator(int position) {
        Message2 message = new Message2(true);

        if (dataList.get(position).calendar != null) {
            String dayOfWeek = dataList.get(position).calendar.date;
            message.calendar = new CalendarEvent(dayOfWeek);

            dataList.add(position, message);
            // Recording the position lets getItemViewType return 1 for it.
            separatorPositions.add(Integer.valueOf(position));
            notifyDataSetChanged();
        }

    }

    /**
     * Reports the last read reply to the server
     */
    private void requestUnreadReply(boolean retry) {
        String path = TibbrUtils.buildFullUrl(ApiUrls.buildLastReadMessageUrl(
                AppSettings.getLoggedInUserId(), AppSettings.getMywallIdReply()));
        ParamPutRequestTask task = new ParamPutRequestTask(context, null);
        // A retry from the dialog sets useCache. The key unreadMessageCall_getReplySortId sends a
        // certificate failure back to the reply retry dialog.
        task.useCache = retry;
        task.execute("unreadMessageCall_getReplySortId", path);
    }

    /**
     * Reports the newest read sort id when it is newer than the last reported one
     */
    final void requestUnread(boolean retry) {
        long sortId;
        // Reports the larger of the reply wall id and the message id, and only when it is past the
        // last read id. With reply 120 and message 115, it sends 120 if the last read id is 110
        // and nothing if it is 120.
        if (AppSettings.getMywallIdReply() > AppSettings.getMessageId()) {
            sortId = AppSettings.getMywallIdReply();
        } else {
            sortId = AppSettings.getMessageId();
        }
        if (sortId > AppSettings.getLastReadMessageId()) {
            String path = TibbrUtils.buildFullUrl(ApiUrls.buildLastReadMessageUrl(
                    AppSettings.getLoggedInUserId(), sortId));
            ParamPutRequestTask task = new ParamPutRequestTask(context, null);
            task.useCache = retry;
            // The key unreadMessageCall routes a certificate failure to the unread dialog, whose
            // yes button calls this again with retry true.
            task.execute("unreadMessageCall", path);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Separators recorded by insertSeparator are type 1 and every other row is type 0; the
        // event branch of getView switches on this value.
        return separatorPositions.contains(Integer.valueOf(position)) ? 1 : 0;
    }

}
