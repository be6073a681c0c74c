/*
 * Adapts a list of Message2 items to rows for event lists, event-by-date lists and event reply
 * lists, and drives their loading. requestPage picks a URL from listType, the paging direction
 * and, for replies, the API version, then runs a MessageListLoader with this adapter as data
 * source and delegate; reply lists may instead be filled straight from the hosting screen's
 * replies through addItems. addItems inserts date separator rows and records their positions in
 * separatorPositions, which getItemViewType and getView read to choose the row layout. Failures
 * whose message mentions "No peer certificate" go from onRequestFailed through the handler to a
 * dialog that retries the matching request or logs out. A broadcast receiver and handler code 1
 * merge new wall items from MyWallRequest into the list.
 */
package com.tibco.tibbr.android.apps.event;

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
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dafruits.android.library.widgets.ExtendedListView;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.IMessageDataSource;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.controllers.MainActivity;
import com.tibco.tibbr.android.controllers.UIReplyScreen;
import com.tibco.tibbr.android.model.CalendarEvent;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.request.MyWallRequest;
import com.tibco.tibbr.android.request.ParamPutRequestTask;
import com.tibco.tibbr.android.ui.LinkEnabledTextView;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.androidquery.AQuery;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.TreeSet;

final public class EventMessageAdapter extends ArrayAdapter<Message2> implements IMessageDataSource, IRequestDelegate, Serializable {

    /**
     * Static, so every instance shares both values. pageSize is the page length for the
     * upcoming-events URLs and the row count addItems needs on page 1 before it updates the read
     * marker; replyPageSize is the page length in the reply cursor URL.
     */
    private static int pageSize = 3, replyPageSize = 3;
    /**
     * The list getView reads by position and addSeparator inserts into. addItems assigns it, so it
     * is null until the first addItems call.
     */
    private ArrayList<Message2> items;
    /**
     * pageNumber is advanced by requestPage for older pages and reset to 1 on a refresh.
     * retryMessageId is the handler code for a failed reply read-marker update: onRequestFailed
     * sends it, and the dialog's Yes button compares against it.
     */
    private int pageNumber = 1, retryMessageId;
    /**
     * Advanced with pageNumber on each older-page request and reset to 0 on refresh; only the
     * reply cursor URL uses it.
     */
    private int offset = 0;
    /**
     * The constructor sets categoryId and anchorId to -1. categoryId goes to the loader and to the
     * message-by-id URL, anchorId to the reply cursor URL, and sortMode to the user, subject and
     * group calendar search URLs.
     */
    private int categoryId, anchorId, sortMode;
    /**
     * Set by setTotalCount and returned by getItemCount. The reply branches of requestPage
     * overwrite it with the repliesCount of the last message they walk.
     */
    int sortId = -1;
    /**
     * Supplies the list view and its refresh state; the receiver, handler and addItems call it.
     */
    public IListDelegate listDelegate;
    /**
     * Remembers the direction of the last requestPage call so the certificate dialog can repeat
     * the same request.
     */
    boolean fetchOlder;
    /**
     * Replaced with a new loader on each requestPage call.
     */
    private MessageListLoader request;
    /**
     * Alias for this, used inside the anonymous receiver, handler and reply binding.
     */
    final EventMessageAdapter self;
    /**
     * Extras of the new-message broadcast, held while a merge is pending; the handler sets it back
     * to null once the merge is done.
     */
    Bundle pendingExtras;
    /**
     * Selects both the URL built in requestPage and the row layout in getView. The constructor
     * sets it for types 1 and 2 only.
     */
    String listType = null;
    private String sortOrder, listKey;
    int filterId = -1;
    Context context;
    /**
     * After a reply branch of requestPage, holds the sortId of the last message in messages.
     */
    long oldestId = -1;
    /**
     * Working list. addItems replaces it with the incoming data, and the reply branches of
     * requestPage append to it or swap in the screen's replies list.
     */
    ArrayList<Message2> messages = new ArrayList<Message2>();
    private TibbrUtils dataHelper;
    private AQuery imageLoader;
    /**
     * When true, the reply branches fetch the whole message by id instead of using the replies
     * already held by the screen.
     */
    boolean reloadAll = false;
    /**
     * Parsed from the first three characters of the API version, e.g. "4.2.1" becomes "4.2" and
     * then 4.2f; requestPage compares it with 4.2 to choose the reply loading path.
     */
    private Float version;
    private String versionText;
    /**
     * Filled only through setExtraMessages.
     */
    public ArrayList<Message2> previousMessages = new ArrayList<Message2>();
    public boolean expanded = false;
    public String filter = null;
    private final int defaultType = 2;
    /**
     * loading is copied into each loader's refreshing flag; the retry dialog sets it to true and
     * addItems clears it.
     */
    private boolean enabled = true, loading;
    private boolean refreshRequested = false;
    /**
     * event_list_view, used for both event rows and reply rows.
     */
    private final int layoutId;
    /**
     * 101 and 102 are handler codes distinct from 1 (merge) and 2 (redraw). newMessageCount above
     * 0 overrides the broadcast count in the new-messages label and shows the menu indicator;
     * otherwise the broadcast's nCount is shown and the indicator is hidden.
     */
    private int messageRetryAll = 101, messageRetryUnread = 102,
            newMessageCount = -1;
    /**
     * Positions at which addSeparator inserted a date row. A TreeSet gives unique keys;
     * getItemViewType tests membership.
     */
    private TreeSet<Integer> separatorPositions = new TreeSet<Integer>();
    /**
     * Index where the next addItems scan starts, so rows already scanned do not get separators
     * twice.
     */
    int loadedCount = 0;
    /**
     * Attached to each loader as its externalDelegate.
     */
    private IRequestDelegate requestDelegate;
    /**
     * Acts only when filterId is -1, listType is "TIBBR_MESSAGES" and the context is a
     * MainActivity. A positive nCount either merges at once, when the list is at the top and
     * refreshing, or labels the new-messages button and waits for a click. A zero or missing count
     * marks one unread row read and ends the refresh.
     */
    BroadcastReceiver newMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            if (filterId == -1 && listType.equals("TIBBR_MESSAGES")
                    && context instanceof MainActivity) {
                if (intent.getIntExtra("nCount", 0) > 0) {
                    if (listDelegate != null
                            && listDelegate.getListView()
                            .getFirstVisiblePosition() == 0
                            && listDelegate.isRefreshing()) {

                        // Sets the same state the button click sets, then sends code 1 so the
                        // handler performs the merge.
                        refreshRequested = true;
                        pendingExtras = intent.getExtras();
                        Message message = new Message();
                        message.what = 1;
                        handler.sendMessage(message);
                    } else {
                        ((MainActivity) context).getMyWallNewMessagesButton();
                        if (((MainActivity) context).getMyWallNewMessagesButton() != null) {
                            // The count picks the singular or plural string, e.g. 1 gives
                            // new_message_text and 5 gives new_messages_text formatted with 5.
                            if (newMessageCount > 0) {
                                ((MainActivity) context)
                                        .getMyWallNewMessagesButton()
                                        .setText(
                                                context.getResources()
                                                        .getString(
                                                                newMessageCount == 1 ? R.string.new_message_text : R.string.new_messages_text,
                                                                newMessageCount));
                                ((MainActivity) context).menuIndicator
                                        .setVisibility(View.VISIBLE);
                            } else {
                                ((MainActivity) context)
                                        .getMyWallNewMessagesButton()
                                        .setText(
                                                context.getResources()
                                                        .getString(
                                                                intent.getIntExtra("nCount", 0) == 1 ? R.string.new_message_text : R.string.new_messages_text,
                                                                intent.getIntExtra(
                                                                        "nCount",
                                                                        0)));
                                ((MainActivity) context).menuIndicator
                                        .setVisibility(View.GONE);
                            }
                            ((MainActivity) context).getMyWallNewMessagesButton()
                                    .setOnClickListener(
                                            new View.OnClickListener() {

                                                // Hides the button and indicator, scrolls the wall
                                                // list to the top and then sends code 1 to merge the
                                                // pending items.
                                                public void onClick(View v) {
                                                    v.setVisibility(View.GONE);
                                                    ((MainActivity) context).menuIndicator
                                                            .setVisibility(View.GONE);
                                                    refreshRequested = true;
                                                    pendingExtras = intent
                                                            .getExtras();
                                                    ((MainActivity) EventMessageAdapter.this.context).myWallScreen
                                                            .getListView()
                                                            .post(new Runnable() {

                                                                // Posted to the list view's queue so the scroll runs
                                                                // after work already queued for that view.
                                                                public void run() {
                                                                    ((MainActivity) EventMessageAdapter.this.context).myWallScreen
                                                                            .getListView()
                                                                            .smoothScrollToPosition(0);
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
                    // Only the first unread row found is marked read; the loop breaks after one
                    // change.
                    if (!self.isEmpty()) {
                        for (int i = 0; i < self.getCount(); i++) {
                            if (self.getItem(i).readState
                                    .equalsIgnoreCase("unread")) {
                                self.getItem(i).readState = "read";
                                break;
                            }
                        }

                    }
                    ((ExtendedListView) listDelegate.getListView()).onRefreshComplete();
                    // Clears the delegate's refresh state and redraws after the read-state change.
                    listDelegate.clearRefreshing();
                    notifyDataSetChanged();
                }
            }

        }
    };
    /**
     * Codes handled: 1 merges the wall items, 2 redraws, and 101, 102 and retryMessageId show the
     * certificate dialog. The branches are tested in that order, so the first matching code wins.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                try {

                    AppSettings.getMywallId();
                    // Reads the wall items from a static field on MyWallRequest; when it is null
                    // or empty, nothing is merged and the refresh is not ended here.
                    ArrayList<Message2> messagesWall = MyWallRequest.allMyWallItems;
                    if (messagesWall != null && messagesWall.size() > 0) {
                        // Walks from the last wall item to the first and inserts each at position
                        // 0, so the block ends up in the wall order, e.g. [A, B, C] is inserted as
                        // C, then B, then A, leaving A, B, C at the top.
                        for (int i = messagesWall.size(); i > 0; i--) {

                            Message2 message = messagesWall.get(i - 1);

                            // Keeps the stored wall id at the highest sortId seen and stores the
                            // id of that message alongside it.
                            if (message.sortId >= AppSettings.getMywallId()) {
                                AppSettings.setMywallId(message.sortId);
                                AppSettings.setMessageId(message.id);
                            }

                            // Removes any row with the same id before the insert so the merged
                            // item is not listed twice; j is stepped back because remove shifts
                            // later rows down one place. Every other unread row is marked read on
                            // the way.
                            if (!self.isEmpty()) {
                                for (int j = 0; j < self.getCount(); j++) {
                                    if (message.id == self.getItem(j).id) {
                                        EventMessageAdapter.this
                                                .remove(self.getItem(j));
                                        j--;
                                        continue;
                                    }
                                    if (self.getItem(j).readState
                                            .equalsIgnoreCase("unread")) {
                                        self.getItem(j).readState = "read";
                                    }
                                }

                            }
                            EventMessageAdapter.this.insertItem(message, 0);

                        }

                        // After the merge, only the row just past the merged block is marked
                        // unread; e.g. with 3 wall items, rows 0 to 2 become read and row 3
                        // unread.
                        for (int i = 0; i < EventMessageAdapter.this.getCount(); i++) {
                            if (i == messagesWall.size()
                                    && messagesWall.size() > 0) {
                                self.getItem(i).readState = "unread";
                            } else {
                                self.getItem(i).readState = "read";
                            }
                        }

                        // Drops the held extras, sends the read-marker update, ends the
                        // pull-to-refresh and redraws.
                        pendingExtras = null;
                        requestUnreadMessages(false);
                        ((ExtendedListView) listDelegate.getListView()).onRefreshComplete();
                        listDelegate.clearRefreshing();
                        notifyDataSetChanged();

                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (msg.what == 2) {
                // Redraw code; ignored when no delegate is set.
                if (listDelegate != null) {
                    notifyDataSetChanged();
                }
            } else if (msg.what == messageRetryAll) {
                showCertificateErrorDialog(messageRetryAll);
            } else if (msg.what == messageRetryUnread) {
                showCertificateErrorDialog(messageRetryUnread);
            } else if (msg.what == retryMessageId) {
                showCertificateErrorDialog(retryMessageId);
            }

        }

    };

    /**
     * type picks the list kind (1 is event messages, 2 is events by date); key becomes listKey for
     * the search URLs, and sortMode2 and sortOrder2 choose among them.
     */
    public EventMessageAdapter(Context context, ArrayList<Message2> items,
                               IListDelegate adapterDelegate, int type, String key,
                               int sortMode2, String sortOrder2) {
        // The passed list backs the ArrayAdapter and becomes messages, but items is set only later
        // by addItems.
        super(context, R.layout.event_list_view, items);
        this.context = context;
        layoutId = R.layout.event_list_view;
        this.messages = items;
        this.listKey = key;
        this.pageNumber = 1;
        this.offset = 0;
        this.self = this;
        anchorId = -1;
        dataHelper = new TibbrUtils(this.context);
        listDelegate = adapterDelegate;
        sortMode = sortMode2;
        sortOrder = sortOrder2;
        if (imageLoader == null) {
            imageLoader = new AQuery(context);
        }
        versionText = AppSettings.getApiVersion();
        // Keeps major.minor only; a version that does not start with a number makes Float.valueOf
        // throw a NumberFormatException from the constructor.
        if (versionText.length() > 3) {
            versionText = versionText.substring(0, 3);
        }

        version = Float.valueOf(versionText);

        this.sortOrder = sortOrder2;
        // Any type other than 1 or 2 leaves listType null and categoryId at 0.
        if (type == 1) {
            this.categoryId = -1;
            listType = "TIBBR_EVENT_MESSAGES";
        } else if (type == 2) {
            this.categoryId = -1;
            listType = "TIBBR_EVENT_DATE_MESSAGES";
        }
    }

    /**
     * Sends the last-read update built from the reply sort id. Its tag
     * "unreadMessageCall_getReplySortId" is what onRequestFailed matches to route a certificate
     * failure to retryMessageId; the retry flag goes into useCache.
     */
    private void requestReplySortUnread(boolean retry) {
        String unreadUrl = TibbrUtils.buildFullUrl(ApiUrls.buildLastReadMessageUrl(
                AppSettings.getLoggedInUserId(), AppSettings.getReplySortId()));
        ParamPutRequestTask unreadMessageCall = new ParamPutRequestTask(
                context, null);
        unreadMessageCall.useCache = retry;
        unreadMessageCall.execute("unreadMessageCall_getReplySortId", unreadUrl);

    }

    // Inserts a date separator row before the given position
    private void addSeparator(int position) {
        // Builds a row from the Message2 constructor that takes Boolean true and copies the date
        // of the row at position into it. Nothing is inserted when that row has no calendar. The
        // insert shifts the event row to position + 1, and every insert triggers a redraw.
        Message2 msg = new Message2(Boolean.valueOf(true));

        if (items.get(position).calendar != null) {

            String source = items.get(position).calendar.date;
            msg.calendar = new CalendarEvent(source);
            items.add(position, msg);

            separatorPositions.add(position);
            notifyDataSetChanged();
        }

    }

    /**
     * Uses the larger of the reply wall id and the stored message id and sends it only when it is
     * past the last read id. E.g. reply 120 and message 150 give 150: with last read 140 the
     * update is sent, with last read 150 nothing is sent.
     */
    private void requestUnreadMessages(boolean retry) {
        long unreadSortId = -1;

        if (AppSettings.getMywallIdReply() > AppSettings
                .getMessageId()) {
            unreadSortId = AppSettings
                    .getMywallIdReply();
        } else {
            unreadSortId = AppSettings.getMessageId();
        }

        if (unreadSortId > AppSettings
                .getLastReadMessageId()) {

            String unreadUrl = TibbrUtils.buildFullUrl(ApiUrls.buildLastReadMessageUrl(
                    AppSettings.getLoggedInUserId(), unreadSortId));
            ParamPutRequestTask unreadMessageCall = new ParamPutRequestTask(
                    context, null);
            unreadMessageCall.useCache = retry;
            // Its tag "unreadMessageCall" sends a certificate failure to messageRetryUnread, whose
            // retry calls this method again with retry true.
            unreadMessageCall.execute("unreadMessageCall", unreadUrl);
        }
    }

    @Override
    public void clearItems() {

        // Separator positions and loadedCount are reset with the rows, so the next addItems scans
        // from index 0.
        this.clear();
        separatorPositions.clear();
        loadedCount = 0;
    }

    @Override
    public void setTotalCount(int id) {
        // Stored in sortId, which getItemCount returns.
        this.sortId = id;
    }

    @Override
    public void insertItem(Object msg, int position) {
        // The cast throws a ClassCastException for anything that is not a Message2.
        insert((Message2) msg, position);
    }

    @Override
    public void addItems(ArrayList<?> data) {

        if (data != null) {
            // The incoming list replaces messages and items and is also published through the
            // static UIEventAppActivity.eventList.
            messages = (ArrayList<Message2>) data;

            items = messages;

            UIEventAppActivity.eventList = messages;

            // items.size() is read on every pass, so the bound grows as separators are inserted,
            // and i is bumped past each inserted row. E.g. dates [D1, D1, D2] become [S(D1), D1,
            // D1, S(D2), D2] with separatorPositions {0, 3}. i is bumped at 0 even when the first
            // row has no calendar and nothing was inserted, so rows 0 and 1 are then not compared.
            for (int i = loadedCount; i < items.size(); i++) {
                // add separator to the position 0 always. Compare previous
                // item's date and current message item's date, if both are
                // different then add the separator

                if (i == 0) {
                    addSeparator(i);
                    i++;
                } else if (i > 0) {
                    Message2 previous = items.get(i - 1);
                    Message2 current = items.get(i);

                    if (previous.calendar != null) {
                        // A row after one with a calendar must have a calendar as well; a null
                        // calendar here throws a NullPointerException.
                        if (!previous.calendar.date
                                .equals(current.calendar.date)) {
                            addSeparator(i);
                            i++;
                        }
                    }

                }

            }
            // Records where the next call resumes its scan, so earlier rows are not given
            // separators twice. clearItems resets this to 0.
            loadedCount = items.size();
            messages = items;
            // Only on the first page, and only once at least pageSize (3) rows are counted, is the
            // read marker sent.
            if (pageNumber == 1 && getCount() >= pageSize) {
                requestUnreadMessages(false);
            }
        }

        // Ends the loading state before deciding whether to chain another request.
        loading = false;
        // A count that is not a multiple of 15, e.g. 16, requests the next older page for list
        // types other than the three named; a count of 0 or 15 requests nothing.
        if (getCount() % 15 != 0
                && listType
                .equalsIgnoreCase("TIBBR_MESSAGE_DETAILS") == false
                && listType
                .equalsIgnoreCase("TIBBR_EVENT_DETAIL_MESSAGES") == false
                && listType
                .equalsIgnoreCase("TIBBR_EVENT_DATE_MESSAGES") == false) {
            listDelegate.clearRefreshing();
            requestPage(true);

        } else if (getCount() % 15 != 0
                && listType
                .equalsIgnoreCase("TIBBR_MESSAGE_DETAILS") == false
                && listType
                .equalsIgnoreCase("TIBBR_EVENT_DETAIL_MESSAGES") == false
                && listType
                .equalsIgnoreCase("TIBBR_EVENT_DATE_MESSAGES") == false) {
            listDelegate.clearRefreshing();
            requestPage(true);

        }
    }

    /**
     * true advances pageNumber and offset and builds an older-page URL; false resets them and
     * builds the first-page URL. Reply lists may skip the network and feed the screen's replies to
     * addItems. A request runs only when a URL was built.
     */
    public void requestPage(boolean olderMessages) {
        String url = null;
        this.fetchOlder = olderMessages;
        request = new MessageListLoader(context, this, listDelegate,
                categoryId, this);
        request.refreshing = loading;
        if (olderMessages) {
            pageNumber++;
            offset++;
            // In this older-page branch, reply lists require the context to be an
            // EventDetailActivity; the cast throws otherwise.
            if (listType.equals("TIBBR_EVENT_DETAIL_MESSAGES")) {
                // E.g. version 4.1 takes this local path, while 4.2 and above use the reply cursor
                // URL.
                if (!(version >= Float
                        .valueOf("4.2"))) { // api version below 4.2

                    // With more than two replies, the last two are appended, e.g. of 5 replies
                    // those at indices 3 and 4; otherwise messages becomes the screen's replies
                    // list itself.
                    if (((EventDetailActivity) context).message.replies.size() > 2) {
                        for (int i = 2; i > 0; i--) {
                            messages.add(((EventDetailActivity) context).message.replies
                                    .get(((EventDetailActivity) context).message.replies
                                            .size() - i));
                        }
                    } else {
                        messages = ((EventDetailActivity) context).message.replies;
                    }

                    ((EventDetailActivity) context).message.replies = messages;
                    if (reloadAll) {
                        url = TibbrUtils.buildFullUrl(ApiUrls
                                .buildMessageByIdQueryUrl(categoryId));
                        request.externalDelegate = requestDelegate;
                    } else {

                        // When the adapter already counts at least repliesCount rows, all replies
                        // are shown: the "show all" header is removed, the reply bar is added as a
                        // footer, and an unread last reply triggers the reply read-marker update.
                        if (getCount() != 0
                                && getCount() >= ((EventDetailActivity) context).message.repliesCount) {

                            for (int i = 0; i < messages.size(); i++) {
                                Message2 msg = messages.get(i);
                                // Each pass overwrites both fields, so they end with the last
                                // message's values.
                                oldestId = msg.sortId;
                                sortId = msg.repliesCount;
                            }

                            addItems(messages);

                            View showAllCommentContainer = ((EventDetailActivity) context).showAllCommentContainer;
                            ((EventDetailActivity) context).replyListView
                                    .removeHeaderView(showAllCommentContainer);

                            View addComentLayout = ((EventDetailActivity) context).replyPostBar;
                            ((EventDetailActivity) context).replyListView
                                    .addFooterView(addComentLayout);

                            if (messages.size() > 0) {
                                // Compares the text of readState, so a parsed value matches as
                                // well as one assigned in the handler.
                                if ("unread".equals(messages
                                        .get(messages.size() - 1).readState)) {
                                    requestReplySortUnread(false);
                                }

                            }
                        } else if (getCount() != 0
                                && getCount() <= ((EventDetailActivity) context).message.repliesCount) {

                            for (int i = 0; i < messages.size(); i++) {
                                Message2 msg = messages.get(i);
                                oldestId = msg.sortId;
                                sortId = msg.repliesCount;
                            }

                            View addComentLayout = ((EventDetailActivity) context).replyPostBar;
                            ((EventDetailActivity) context).replyListView
                                    .addFooterView(addComentLayout);

                            addItems(messages);
                            if (messages.size() > 0) {
                                if ("unread".equals(messages
                                        .get(messages.size() - 1).readState)) {
                                    String unreadUrl = TibbrUtils
                                            .buildFullUrl(ApiUrls.buildLastReadMessageUrl(AppSettings.getLoggedInUserId(),
                                                    AppSettings.getMywallId()));
                                    ParamPutRequestTask unreadMessageCall = new ParamPutRequestTask(
                                            context, null);
                                    // The tag "unreadMessageCall_getMyWallSortId" contains
                                    // "unreadMessageCall" but not the reply-sort tag, so
                                    // onRequestFailed routes its certificate failure to
                                    // messageRetryUnread.
                                    unreadMessageCall
                                            .execute("unreadMessageCall_getMyWallSortId",
                                                    unreadUrl);
                                }
                            }
                        } else {

                            // Reached when the adapter has no rows: the header is removed and the
                            // footer added without loading any replies.
                            View showAllCommentContainer = ((EventDetailActivity) context).showAllCommentContainer;
                            ((EventDetailActivity) context).replyListView
                                    .removeHeaderView(showAllCommentContainer);

                            View addComentLayout = ((EventDetailActivity) context).replyPostBar;
                            ((EventDetailActivity) context).replyListView
                                    .addFooterView(addComentLayout);

                        }
                    }

                } else { // api version 4.2 and above

                    if (((EventDetailActivity) context).message.replies.size() > 2) {
                        for (int i = 2; i > 0; i--) {
                            messages.add(((EventDetailActivity) context).message.replies
                                    .get(((EventDetailActivity) context).message.replies
                                            .size() - i));
                        }
                    } else {
                        messages = ((EventDetailActivity) context).message.replies;
                    }

                    // The cursor starts from the sortId of the first message and asks for
                    // replyPageSize (3) replies at the current offset; with no messages, no URL is
                    // built and nothing is requested.
                    if (messages != null && messages.size() > 0) {
                        url = TibbrUtils
                                .buildFullUrl(ApiUrls.buildMessageRepliesCursorUrl(anchorId, offset, replyPageSize,
                                        messages.get(0).sortId));
                        request.externalDelegate = requestDelegate;
                    }
                }

            } else if (listType.equals("TIBBR_EVENT_MESSAGES")) {
                // No older-page URL exists for this list type, so url stays null and no request
                // runs.
                request.externalDelegate = requestDelegate;
            } else if (listType.equals("TIBBR_UPCOMING_EVENTS")) {
                // Asks for page pageNumber of pageSize (3) upcoming events.
                url = TibbrUtils.buildFullUrl(ApiUrls.buildUpcomingEventsPagedUrl(
                        AppSettings.getLoggedInUserId(), pageNumber, pageSize));
                request.externalDelegate = requestDelegate;
            }
        } else if (olderMessages == false) {
            pageNumber = 1;
            offset = 0;

            if (listType.equals("TIBBR_EVENT_DETAIL_MESSAGES")) {
                // A refresh of replies handles two host screens; with any other context no URL is
                // built and nothing happens.
                if (context instanceof UIReplyScreen) {
                    if (((UIReplyScreen) context).message.replies.size() > 2) {
                        for (int i = 2; i > 0; i--) {
                            messages.add(((UIReplyScreen) context).message.replies
                                    .get(((UIReplyScreen) context).message.replies
                                            .size() - i));
                        }
                    } else {
                        messages = ((UIReplyScreen) context).message.replies;
                    }
                    ((UIReplyScreen) context).showRepliesCountText
                            .setText(messages.size() + " "
                                    + context.getResources().getString(R.string.of_text) + " "
                                    + ((UIReplyScreen) context).message.repliesCount);
                    ((UIReplyScreen) context).message.replies = messages;
                    if (reloadAll) {
                        url = TibbrUtils.buildFullUrl(ApiUrls
                                .buildMessageByIdQueryUrl(categoryId));
                        request.externalDelegate = requestDelegate;
                    } else {
                        // Here the counts come from the replies list itself instead of the
                        // adapter; the same three outcomes follow: all shown, some shown, or none.
                        if (messages != null
                                && messages.size() >= ((UIReplyScreen) context).message.repliesCount) {

                            for (int i = 0; i < messages.size(); i++) {
                                Message2 msg = messages.get(i);
                                oldestId = msg.sortId;
                                sortId = msg.repliesCount;
                            }

                            addItems(messages);

                            View showAllCommentContainer = ((UIReplyScreen) context).showAllCommentContainer;
                            ((UIReplyScreen) context).listView
                                    .removeHeaderView(showAllCommentContainer);

                            View addComentLayout = ((UIReplyScreen) context).replyPostBar;
                            ((UIReplyScreen) context).listView
                                    .addFooterView(addComentLayout);

                        } else if (messages != null
                                && messages.size() <= ((UIReplyScreen) context).message.repliesCount) {

                            for (int i = 0; i < messages.size(); i++) {
                                Message2 msg = messages.get(i);
                                oldestId = msg.sortId;
                                sortId = msg.repliesCount;
                            }

                            View addComentLayout = ((UIReplyScreen) context).replyPostBar;
                            ((UIReplyScreen) context).listView
                                    .addFooterView(addComentLayout);

                            addItems(messages);

                        } else {

                            View showAllCommentContainer = ((UIReplyScreen) context).showAllCommentContainer;
                            ((UIReplyScreen) context).listView
                                    .removeHeaderView(showAllCommentContainer);

                            View addComentLayout = ((UIReplyScreen) context).replyPostBar;
                            ((UIReplyScreen) context).listView
                                    .addFooterView(addComentLayout);

                        }
                    }
                } else if (context instanceof EventDetailActivity) {
                    // Same steps as the UIReplyScreen branch, using this screen's count text and
                    // reply list view.
                    if (((EventDetailActivity) context).message.replies.size() > 2) {
                        for (int i = 2; i > 0; i--) {
                            messages.add(((EventDetailActivity) context).message.replies
                                    .get(((EventDetailActivity) context).message.replies
                                            .size() - i));
                        }
                    } else {
                        messages = ((EventDetailActivity) context).message.replies;
                    }

                    ((EventDetailActivity) context).repliesCountText
                            .setText(messages.size() + " "
                                    + context.getResources().getString(R.string.of_text) + " "
                                    + ((EventDetailActivity) context).message.repliesCount);

                    ((EventDetailActivity) context).message.replies = messages;
                    if (reloadAll) {
                        url = TibbrUtils.buildFullUrl(ApiUrls
                                .buildMessageByIdQueryUrl(categoryId));
                        request.externalDelegate = requestDelegate;
                    } else {
                        if (messages != null
                                && messages.size() >= ((EventDetailActivity) context).message.repliesCount) {

                            for (int i = 0; i < messages.size(); i++) {
                                Message2 msg = messages.get(i);
                                oldestId = msg.sortId;
                                sortId = msg.repliesCount;
                            }

                            addItems(messages);

                            View showAllCommentContainer = ((EventDetailActivity) context).showAllCommentContainer;
                            ((EventDetailActivity) context).replyListView
                                    .removeHeaderView(showAllCommentContainer);

                            View addComentLayout = ((EventDetailActivity) context).replyPostBar;
                            ((EventDetailActivity) context).replyListView
                                    .addFooterView(addComentLayout);

                        } else if (messages != null
                                && messages.size() <= ((EventDetailActivity) context).message.repliesCount) {

                            for (int i = 0; i < messages.size(); i++) {
                                Message2 msg = messages.get(i);
                                oldestId = msg.sortId;
                                sortId = msg.repliesCount;
                            }

                            View addComentLayout = ((EventDetailActivity) context).replyPostBar;
                            ((EventDetailActivity) context).replyListView
                                    .addFooterView(addComentLayout);

                            addItems(messages);

                        } else {

                            View showAllCommentContainer = ((EventDetailActivity) context).showAllCommentContainer;
                            ((EventDetailActivity) context).replyListView
                                    .removeHeaderView(showAllCommentContainer);

                            View addComentLayout = ((EventDetailActivity) context).replyPostBar;
                            ((EventDetailActivity) context).replyListView
                                    .addFooterView(addComentLayout);

                        }
                    }
                }
            } else if (listType.equals("TIBBR_EVENT_MESSAGES")) {

                // sortOrder chooses the search: user, subject or group search with listKey and
                // sortMode, or else a plain calendar search with listKey only.
                if (sortOrder
                        .equalsIgnoreCase(AppConstants.searchEventUserAction)) {
                    url = TibbrUtils.buildFullUrl(ApiUrls.buildCalendarUserSearchUrl(
                            AppSettings.getLoggedInUserId(), listKey,
                            sortMode));
                    request.externalDelegate = requestDelegate;
                } // filter all upcoming events
                else if (sortOrder
                        .equalsIgnoreCase(AppConstants.searchEventSubjectAction)) {
                    url = TibbrUtils.buildFullUrl(ApiUrls.buildCalendarSubjectSearchUrl(
                            AppSettings.getLoggedInUserId(), listKey,
                            sortMode));
                    request.externalDelegate = requestDelegate;
                } // filter all past events
                else if (sortOrder
                        .equalsIgnoreCase(AppConstants.searchEventGroupAction)) {
                    url = TibbrUtils.buildFullUrl(ApiUrls.buildCalendarGroupSearchUrl(
                            AppSettings.getLoggedInUserId(), listKey,
                            sortMode));
                    request.externalDelegate = requestDelegate;
                } else {
                    url = TibbrUtils.buildFullUrl(ApiUrls.buildCalendarSearchUrl(
                            AppSettings.getLoggedInUserId(), listKey));
                    request.externalDelegate = requestDelegate;
                }
            } else if (listType
                    .equals("TIBBR_EVENT_DATE_MESSAGES")) {
                // Events for the date given in listKey.
                url = TibbrUtils.buildFullUrl(ApiUrls.buildCalendarDateSearchUrl(
                        AppSettings.getLoggedInUserId(), listKey));
                request.externalDelegate = requestDelegate;
            } else if (listType.equals("TIBBR_UPCOMING_EVENTS")) {
                // First page of upcoming events, limited to pageSize.
                url = TibbrUtils.buildFullUrl(ApiUrls.buildUpcomingEventsUrl(
                        AppSettings.getLoggedInUserId(), pageSize));
                request.externalDelegate = requestDelegate;
            }
        }
        // url stays null when a reply list was filled locally or no branch matched, and then no
        // request runs.
        if (url != null) {
            // The loader gets the URL, the tag "tibbrEvent" and the list type.
            request.execute(url, "tibbrEvent",
                    listType);
        }

    }

    @Override
    public int getItemCount() {
        // Returns the total set through setTotalCount or by the reply branches, not the number of
        // rows.
        return sortId;
    }

    /**
     * The dialog cannot be cancelled, so the user must choose. Yes retries the request that
     * matches the code, and No logs out through TibbrUtils.logout.
     * BadTokenException is caught because the window may no longer be able to show a dialog.
     */
    public void showCertificateErrorDialog(final int message) {
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setCancelable(false);
            dialog.setTitle(context.getResources().getString(
                    R.string.server_certificate_error_dialog_title));
            dialog.setMessage(context.getResources().getString(
                    R.string.server_certificate_error_dialog_message));
            dialog.setPositiveButton(
                    context.getResources().getString(R.string.yes_button),
                    new android.content.DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            // For a failed older-page request pageNumber is stepped back first
                            // because requestPage(true) advances it again, e.g. page 3 fails,
                            // becomes 2, and the retry asks for 3.
                            if (message == messageRetryAll) {
                                if (fetchOlder) {
                                    pageNumber = pageNumber - 1;
                                }
                                // Marks the retry as a refresh; requestPage copies this into the
                                // new loader.
                                loading = true;
                                requestPage(fetchOlder);
                            } else if (message == messageRetryUnread) {
                                // Retries carry true, which ends up in the task's useCache flag.
                                requestUnreadMessages(true);
                            } else if (message == retryMessageId) {
                                requestReplySortUnread(true);
                            }

                            dialog.dismiss();
                        }

                    });
            dialog.setNegativeButton(
                    context.getResources().getString(R.string.no_text_button),
                    new android.content.DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                            TibbrUtils.logout(context);

                            dialog.dismiss();

                        }

                    });

            dialog.show();
        } catch (WindowManager.BadTokenException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void setExtraMessages(ArrayList<?> data) {
        // Unchecked cast; the list is stored as given.
        previousMessages = (ArrayList<Message2>) data;
    }

    @Override
    public int getMessageCount() {
        return getCount();
    }

    @Override
    public int getFilterType() {
        // -1 unless filterId is changed elsewhere; the receiver acts only at -1.
        return filterId;
    }

    @Override
    public int getPageSize() {
        return pageSize;
    }

    @Override
    public int getPageNumber() {
        return pageNumber;
    }

    @Override
    public String getListType() {
        return listType;
    }

    @Override
    public void onRequestFailed(Object response, IURLRequest request) {
        if (response != null) {
            // The branches are tested in order. Any name containing
            // "unreadMessageCall_getReplySortId" also contains "unreadMessageCall", so the first
            // branch excludes it and such a failure takes the second branch.
            if ((Exception) response != null
                    && ((Exception) response).getMessage() != null
                    && ((Exception) response).getMessage().contains(
                    "No peer certificate") && request != null
                    && request.getRequestTag() != null
                    && request.getRequestTag().contains("unreadMessageCall")
                    && !request.getRequestTag().contains("unreadMessageCall_getReplySortId")) {
                handler.sendEmptyMessage(messageRetryUnread);
            } else if ((Exception) response != null
                    && ((Exception) response).getMessage() != null
                    && ((Exception) response).getMessage().contains(
                    "No peer certificate") && request != null
                    && request.getRequestTag() != null
                    && request.getRequestTag()
                    .contains("unreadMessageCall_getReplySortId")) {
                handler.sendEmptyMessage(retryMessageId);
            } else if ((Exception) response != null
                    && ((Exception) response).getMessage() != null
                    && ((Exception) response).getMessage().contains(
                    "No peer certificate")) {
                // Every other certificate failure, including one with no request or tag, retries
                // the page load.
                handler.sendEmptyMessage(messageRetryAll);
            }
        }
    }

    @Override
    public void onRequestFinished(IURLRequest request) {

    }

    @Override
    public int getItemViewType(int position) {

        // 1 = date separator, 0 = event row
        return separatorPositions.contains(position) ? 1 : 0;
    }

    /**
     * Event and date lists inflate a new row on every call, ignoring convertView, and bind
     * items.get(position) with a new EventViewBinder. Reply lists reuse convertView with its
     * EventReplyViewHolder tag. For any other list type convertView is returned as given.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (listType.equals("TIBBR_EVENT_MESSAGES")
                || listType.equals("TIBBR_EVENT_DATE_MESSAGES")) {
            View rowView = null;
            int viewType = getItemViewType(position);
            // A new binder per row, stored as the row's tag before binding.
            EventViewBinder viewBinder = new EventViewBinder(context);

            LayoutInflater inflater = LayoutInflater.from(context);

            switch (viewType) {
                case 0: // event row
                    rowView = inflater
                            .inflate(layoutId, parent, false);
                    viewBinder.titleView = (TextView) rowView
                            .findViewById(R.id.EventTimeText);
                    viewBinder.subtitleView = (TextView) rowView
                            .findViewById(R.id.EventAMPMText);
                    viewBinder.bodyView = (TextView) rowView
                            .findViewById(R.id.EventDescriptionText);
                    viewBinder.detailView = (TextView) rowView
                            .findViewById(R.id.EventLocationText);

                    break;
                case 1: // date separator
                    // The separator layout is inflated with no parent, unlike event rows.
                    rowView = inflater.inflate(R.layout.event_separator,
                            null);
                    viewBinder.bodyView = (TextView) rowView
                            .findViewById(R.id.textSeparator);

                    break;
            }

            rowView.setTag(viewBinder);

            // items must already be set by addItems, and position indexes it directly, separators
            // included.
            viewBinder.bind(items.get(position), context);
            convertView = rowView;
        }
        else if (listType.equals("TIBBR_EVENT_DETAIL_MESSAGES")) {

            EventReplyViewHolder viewHolder = null;

            // The holder is built only with a new view; on reuse the cached holder is fetched from
            // the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(layoutId,
                        parent, false);
                viewHolder = new EventReplyViewHolder(context);
                viewHolder.avatarView = (ImageView) convertView
                        .findViewById(R.id.reply_profileImage);
                viewHolder.messageLink = (LinkEnabledTextView) convertView
                        .findViewById(R.id.reply_byUserName);
                viewHolder.commentText = (TextView) convertView
                        .findViewById(R.id.reply_tibMsg);
                viewHolder.dateLabel = (TextView) convertView
                        .findViewById(R.id.reply_createdAt);
                viewHolder.likeCountLabel = (TextView) convertView
                        .findViewById(R.id.likesCount);
                viewHolder.likeLabel = (TextView) convertView.findViewById(R.id.dot);
                viewHolder.locationText = (TextView) convertView
                        .findViewById(R.id.userLocationText);
                viewHolder.replyLayout = (RelativeLayout) convertView
                        .findViewById(R.id.layoutForReply);
                viewHolder.linkText = (TextView) convertView.findViewById(R.id.tv_link);
                viewHolder.linkTitleText = (TextView) convertView
                        .findViewById(R.id.linkTitle);
                viewHolder.linkDescriptionText = (TextView) convertView
                        .findViewById(R.id.linkDescription);
                viewHolder.linkIcon = (ImageView) convertView
                        .findViewById(R.id.linkIcon);
                viewHolder.showMapButton = (ImageView) convertView
                        .findViewById(R.id.showMapButton);
                viewHolder.calendarContainer = (RelativeLayout) convertView
                        .findViewById(R.id.calenderContainer);
                viewHolder.questionsContainer = (RelativeLayout) convertView
                        .findViewById(R.id.questionsContainer);
                viewHolder.expirePollText = (TextView) convertView
                        .findViewById(R.id.expirePollDetails);
                viewHolder.attachmentGallery = (Gallery) convertView.findViewById(R.id.gallery);
                viewHolder.attachmentLayout = (LinearLayout) convertView
                        .findViewById(R.id.fileAssetContainer);
                viewHolder.pagingContainer = (LinearLayout) convertView
                        .findViewById(R.id.paggingContainer);
                viewHolder.checkBoxesContainer = (LinearLayout) convertView
                        .findViewById(R.id.checkBoxesContainer);
                viewHolder.radioButtonContainer = (LinearLayout) convertView
                        .findViewById(R.id.radioButtonContainer);
                viewHolder.pagingContainer = (ViewGroup) convertView
                        .findViewById(R.id.paggingContainer);
                viewHolder.likeButton = (ImageView) convertView
                        .findViewById(R.id.likes_count_icon);
                viewHolder.unlikeButton = (ImageView) convertView
                        .findViewById(R.id.likes_count_icon_sel);
                viewHolder.checkBoxContainer = (RelativeLayout) convertView
                        .findViewById(R.id.checkBoxContainer);
                viewHolder.attachmentLayout = (LinearLayout) convertView
                        .findViewById(R.id.fileAssetContainer);
                viewHolder.assetLayout = (LinearLayout) convertView
                        .findViewById(R.id.asset_layout);
                viewHolder.linkIconPlay = (ImageView) convertView
                        .findViewById(R.id.linkIconPlay);
                viewHolder.likeContainer = (RelativeLayout) convertView
                        .findViewById(R.id.likeunlikecontainer);
                viewHolder.deleteContainer = (RelativeLayout) convertView
                        .findViewById(R.id.deleteContainer);
                viewHolder.addCommentBar = (RelativeLayout) convertView
                        .findViewById(R.id.addCommentBar);
                viewHolder.firstLikerLink = (LinkEnabledTextView) convertView
                        .findViewById(R.id.likeFirstNameTextView);
                viewHolder.secondLikerLink = (LinkEnabledTextView) convertView
                        .findViewById(R.id.likeSecondUserNameTextView);
                viewHolder.moreLikersLink = (LinkEnabledTextView) convertView
                        .findViewById(R.id.likeSecondNameTextView);
                viewHolder.andLabel = (TextView) convertView
                        .findViewById(R.id.andTextView);
                viewHolder.likesThisLabel = (TextView) convertView
                        .findViewById(R.id.likeThisTextView);
                viewHolder.replyContainer = (RelativeLayout) convertView
                        .findViewById(R.id.replycontainer);
                viewHolder.attachmentScroll = (HorizontalScrollView) convertView
                        .findViewById(R.id.resourcesContainer);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (EventReplyViewHolder) convertView.getTag();
                // Clears the name, date and like count left over from the row's previous message
                // before rebinding.
                viewHolder.messageLink.setText("");
                viewHolder.dateLabel.setText("");
                viewHolder.likeCountLabel.setVisibility(View.GONE);

            }

            // A failure while binding one reply is printed and that row is returned as it stood.
            try {
                final Message2 message = this.items.get(position);

                if (message != null) {
                    // Passes the adapter, image loader and row view so the holder can bind the
                    // message and reach back to the adapter.
                    viewHolder.bindMessage(self, imageLoader,
                            convertView, message);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            items.size();

        }
        return convertView;
    }

}
