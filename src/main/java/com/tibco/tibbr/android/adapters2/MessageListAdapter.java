package com.tibco.tibbr.android.adapters2;

import com.tibco.tibbr.android.views.tablet.TabletMessageViewHolderCommunityDialogClickListener;
import com.tibco.tibbr.android.views.tablet.TabletMessageViewHolderFullPostClickListener;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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
import android.widget.ViewFlipper;

import com.androidquery.AQuery;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.ItemActionHandler;
import com.tibco.tibbr.android.contracts.ItemClickHandler;
import com.tibco.tibbr.android.contracts.LayoutHolder;
import com.tibco.tibbr.android.contracts.MessageSource;
import com.tibco.tibbr.android.controllers.helpers.LocationHelper;
import com.tibco.tibbr.android.controllers.tablet.TabletMainActivity;
import com.tibco.tibbr.android.controllers.tablet.TabletReplyViewHolder;
import com.tibco.tibbr.android.controllers.tablet.UIMessageDetailScreen;
import com.tibco.tibbr.android.controllers.tablet.UIPeopleWallScreen;
import com.tibco.tibbr.android.controllers.tablet.UIQueryMessageDetailTabletScreen;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.request.MyWallRequest;
import com.tibco.tibbr.android.request.ParamPutRequestTask;
import com.tibco.tibbr.android.request2.MessageListRequest;
import com.tibco.tibbr.android.request2.PeopleWallTask;
import com.tibco.tibbr.android.request2.SingleNotificationTask;
import com.tibco.tibbr.android.ui.LinkEnabledTextView;
import com.tibco.tibbr.android.ui.StaggeredGridView;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.utilities.AppLogger;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.views.tablet.AnswerTabletMessageViewHolder;
import com.tibco.tibbr.android.views.tablet.TabletMessageViewHolder;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Each of the three constructors fixes listType and subjectId by testing which ids are not -1. The
 * list passed in is both ArrayAdapter's backing list and the items field that getView indexes.
 * Fields such as filterType, sourceTag, messageKey, requestDelegate, replyOnly and selectedMessage
 * are read when loadMessages or getView runs, so they must hold their values before then. The
 * listType values TIBBR_GROUPS and TIBBR_MENTIONS are handled below but set by no constructor, so
 * only an assignment to the public field selects them.
 */
public final class MessageListAdapter extends ArrayAdapter<Message2> implements IRequestDelegate, MessageSource, Serializable {

    /**
     * Read only when a new-messages broadcast arrives; with a value of 3 the button shows the
     * plural text formatted with 3, whatever count the broadcast carried.
     */
    public int newMessageCount;
    /**
     * Reply rows for detail screens, filled by loadMessages. For more than two replies, the last
     * two are added to it; for two or fewer it is made to refer to the same list object as the
     * screen model's replies.
     */
    public ArrayList<Message2> messages = new ArrayList<Message2>();
    /**
     * Replaced by removeAll with the list it is given; the rows the adapter shows are not changed
     * by that call.
     */
    public ArrayList<Message2> allMessages = new ArrayList<Message2>();
    /**
     * Reply rows that have a parent but no subjects take this message's subjects list in getView.
     * It must be set before such a row binds, or the lookup throws inside the row's try block and
     * the row is not bound.
     */
    public Message2 selectedMessage;
    /**
     * This receiver acts only for the unfiltered main wall (filterType -1, "TIBBR_MESSAGES"), only
     * inside TabletMainActivity, and only when the "nCount" extra is above zero. The wall button
     * shows newMessageCount when that is positive; otherwise it shows "nCount". "Inside" is the
     * adapter's own context: the context a host hands to onReceive may be the base context.
     */
    public BroadcastReceiver newMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context receiverContext, final Intent intent)
        {
            if (filterType == -1 && listType.equals("TIBBR_MESSAGES"))
            {
                if(context instanceof TabletMainActivity)
                {
                    if(intent.getIntExtra("nCount", 0) > 0) 
                    {
                        ((TabletMainActivity)context).getMyWallButton();
                        // The texts, indicator and listener are only touched when the activity
                        // returns a button; with none, the broadcast has no effect.
                        if(((TabletMainActivity)context).getMyWallButton() != null)
                        {
                            // Both counts pick their resource the same way: exactly 1 gives
                            // new_message_text and any other value gives new_messages_text, each
                            // formatted with that count. For example, a broadcast with nCount 4
                            // while newMessageCount is 0 gives the plural text with 4.
                            if(newMessageCount > 0)
                            {
                            	((TabletMainActivity)context).getMyWallButton().setText(context.getResources().getString(newMessageCount == 1 ? R.string.new_message_text : R.string.new_messages_text,newMessageCount));
                            	((TabletMainActivity)context).menuIndicator.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                            	((TabletMainActivity)context).getMyWallButton().setText(context.getResources().getString(intent.getIntExtra("nCount", 0) == 1 ? R.string.new_message_text : R.string.new_messages_text,intent.getIntExtra("nCount", 0)));
                            	((TabletMainActivity)context).menuIndicator.setVisibility(View.VISIBLE);
                            }
                            ((TabletMainActivity)context).getMyWallButton().setOnClickListener(new View.OnClickListener() {
                                // Each qualifying broadcast installs a new listener, and
                                // setOnClickListener replaces the earlier one, so a click acts
                                // only on the intent of the latest broadcast.
                                @Override
                                public void onClick(View v) {
                                    // The button and the menu indicator are hidden as soon as the
                                    // click lands, before any loading starts.
                                    v.setVisibility(View.GONE);
                                    ((TabletMainActivity)context).menuIndicator.setVisibility(View.GONE);
                                    // Kept in a field because the posted Runnable reads it later.
                                    // The extras cannot be null here, since the listener is only
                                    // installed after a positive nCount was read from them.
                                    extras = intent.getExtras();
                                    ((TabletMainActivity) MessageListAdapter.this.context).myWallScreen.messageGrid.post(new Runnable() 
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // Besides appending cachedMessages, addMessages clears
                                            // reloadPending, so the load below does not ask for a
                                            // cached response. On page 1 of the main wall it also
                                            // reports the read position through
                                            // requestUnreadCount.
                                            addMessages(cachedMessages); 
                                            // A missing replyOnly key reads as false; the flag
                                            // only changes how detail lists load, not the wall
                                            // load started next.
                                            replyOnly = extras.getBoolean("replyOnly");
                                            // append true advances pageNumber before the URL is
                                            // built. As for the wall's own paging, the screen is
                                            // told this load appends, or the request would clear
                                            // the list first (the screen's isEmpty is hasLoaded).
                                            ((TabletMainActivity) context).myWallScreen.hasLoaded = false;
                                            // With filterType -1, this appends the wall's next
                                            // page: pageNumber goes up by one and the URL carries
                                            // lastMessageId as its cursor.
                                            loadMessages(true);
                                        }
                                    });
                                    Message msg = new Message();
                                    // Code 2 puts the new messages on top. It does not wait for
                                    // the posted load to finish.
                                    msg.what = 2;
                                    handler.sendMessage(msg);
                                }
                            });
                        }
                    }
                }
            }
        }
    };
    /**
     * Copied into dataSource.callback by most branches of loadMessages and by handler code 1;
     * while it is null, those requests are given a null callback.
     */
    public IRequestDelegate requestDelegate;
    /**
     * Handed to each newly inflated reply row as its action menu; recycled rows keep the value
     * they got when they were inflated.
     */
    public ItemActionHandler listener;
    /**
     * Set to null at the start of each detail-row getView call, then to the holder of the row
     * being returned.
     */
    public TabletReplyViewHolder replyHolder = null;
    
    /**
     * When true, detail lists fetch the message itself by id (subjectId) instead of adding the
     * replies held by the screen's model.
     */
    public boolean replyOnly;
    /**
     * Passed as dataSource.baseUrl, and only on fresh loads of TIBBR_MESSAGES lists, filtered or
     * not.
     */
    public  String messageKey;
    /**
     * Always this adapter; handed to view holders as their client and assigned to the static
     * TabletMessageViewHolder.apiClient on every bind.
     */
    public MessageListAdapter self;
    /**
     * Selects the URL family in loadMessages and the row holder in getView. It is returned by
     * getKey and passed with every URL to dataSource.execute. The constructors set TIBBR_MESSAGES,
     * TIBBR_MESSAGE_DETAILS, TIBBR_SUBJECT_MESSAGE, TIBBR_PEOPLE_MESSAGE,
     * TIBBR_SUBJECT_TIMELINE_MESSAGE, TIBBR_SUBJECT_ANNOUNCEMENT or TIBBR_GLOBAL_ANNOUNCEMENT.
     */
    public String listType;
    /**
     * Read only for filterType -919, where it is the id given to buildAnswersUrl.
     */
    public int filterId;
    
    /**
     * Layout inflated for each new row; the second and third constructors fix it to
     * tablet_row_message_detail.
     */
    private int layoutResId;
    /**
     * Id of the message whose replies are listed. Only the first constructor sets it, and
     * loadMessages uses it for the replies cursor URL on API 4.2 and later.
     */
    private int detailId;
    /**
     * Its meaning follows listType: the subject for subject lists, the person for
     * TIBBR_PEOPLE_MESSAGE, the message for TIBBR_MESSAGE_DETAILS, and -1 for the main wall. The
     * second constructor leaves it at 0 for global announcements.
     */
    int subjectId;
    /**
     * getView indexes this list directly. It matches the adapter's rows because ArrayAdapter keeps
     * the list it was built with, and add, insert, remove and clear act on it.
     */
    private ArrayList<Message2> items;
    /**
     * Starts empty; the new-messages click appends its rows before it loads the next page.
     */
    private ArrayList<Message2> cachedMessages = new ArrayList<Message2>();
    
    /**
     * Hashtag key for filterType -908; the second constructor sets it to null.
     */
    public String messageFilterId; 
    private TibbrUtils urlBuilder;
    /**
     * AQuery built on the context once per adapter and shared by every row; getView rebinds it to
     * each row view before use.
     */
    private AQuery imageLoader;
    /**
     * Only read for TIBBR_MESSAGES lists. -1 is the unfiltered wall, a set of negative codes picks
     * dedicated feeds, and any other value is sent to the generic filter search as a filter id.
     */
    public int filterType = -1;
    /**
     * Passed to each MessageListRequest and copied into new message rows as filterKey. The value
     * PEOPLEWALLSCREEN, in any letter case, turns the first row into a profile header even outside
     * UIPeopleWallScreen.
     */
    public String sourceTag = null;
    /**
     * First three characters of the API version, read as a float: "5.2.1" gives 5.2, and "10.1"
     * gives "10.", which parses as 10.0. loadMessages compares it with 4.2 and 5.2. A version
     * whose first three characters do not parse makes the constructor throw NumberFormatException.
     */
    private Float appVersion;
    private String versionString;
    /**
     * Rows asked for per page; detail replies on API 4.2 and later use 3 instead.
     */
    int pageSize = 10;
    /**
     * One-based page of the last request. Fresh loads reset it to 1 and appends add one before the
     * URL is built, so the first append after a fresh load asks for page 2. getTotal returns it,
     * and addMessages only reports the read position while it is 1.
     */
    int pageNumber  = 1;
    /**
     * Append flag of the latest loadMessages call, kept so that a certificate retry repeats the
     * same kind of load.
     */
    boolean refreshing;
    /**
     * Search key for fresh loads of TIBBR_SUBJECT_TIMELINE_MESSAGE; the constructor sets it only
     * when it has non-blank text.
     */
    private String timelineKey;
    /**
     * The host screen. instanceof tests on it decide the new-messages button, the detail branch
     * and the row holder, and a failed message bind casts it to Activity to finish it.
     */
    Context context;
    /**
     * Cursor sent with most append URLs, -1 until it is set; the detail branches set it to the
     * sortId of the last reply they add.
     */
    public long lastMessageId = -1L;
    /**
     * Checked for null in most places, but a fresh people-wall load and a failure reported with a
     * null caller use it directly, so those lists need one.
     */
    private LayoutHolder progressView;
    /**
     * Replaced on each loadMessages. In the people-wall flow, loadMessages builds it but returns
     * before running it, and handler code 1 runs it later, so another loadMessages in between
     * would replace the waiting request.
     */
    MessageListRequest dataSource;
    /**
     * Profile request of the people-wall chain; handler code 1 copies its listener field into the
     * header row's messageSettings.
     */
    PeopleWallTask requestHelper;
    /**
     * Location singleton, fetched again on each loadMessages; its latitude and longitude feed the
     * -444 near-me URLs.
     */
    private LocationHelper helper;
    /**
     * Click handler given to each new message row; only the third constructor sets it.
     */
    private ItemClickHandler peopleInfoListener;
    /**
     * Set only by a certificate retry. loadMessages copies it into useCache and clears it, and
     * addMessages also clears it, so only the next request after a retry uses the cache.
     */
    boolean reloadPending;
    /**
     * Shared-info request that starts the people-wall chain; each call to requestPeopleInfo
     * replaces it.
     */
    SingleNotificationTask peopleInfoRequest;
    /**
     * Extras of the broadcast whose button was clicked, read later by the posted Runnable.
     */
    Bundle extras;
    
    /**
     * Handler codes for requests that failed for lack of a peer certificate, kept apart from the
     * 0, 1 and 2 used by the success paths. onRequestFailed sends them, and the handler retries
     * the failed step with the cache on.
     */
    int msgUnreadFailed = 101;
    int msgCertFailed = 102;
    int msgPeopleSharedFailed = 103;
    int msgPeopleInfoFailed = 104;
    
    
    
    /**
     * Builds a main-wall or detail list. A detailId other than -1 makes a TIBBR_MESSAGE_DETAILS
     * list whose subjectId equals that id, and -1 makes the main wall; for example, detailId 812
     * lists the replies of message 812.
     */
    public MessageListAdapter(Context context, int layoutResId, ArrayList<Message2> items, int detailId, LayoutHolder progressHolder) {
        super(context, layoutResId, items);
        
        this.context = context;
        this.layoutResId = layoutResId;
        this.items = items;
        pageNumber = 1;
        self = this;
        
        this.detailId = detailId;
        urlBuilder = new TibbrUtils(this.context);
        this.progressView = progressHolder;
        imageLoader = new AQuery(context);
        // getApiVersion must return a non-null string, since its length is read next.
        this.versionString = AppSettings.getApiVersion();

        // Keeps major and minor for single-digit majors: "4.10" becomes "4.1", so a 4.10 API
        // compares as 4.1.
        if(this.versionString.length() > 3) {
            this.versionString = this.versionString.substring(0, 3);
        }

        this.appVersion = Float.valueOf(this.versionString);
       
        if (detailId != -1)
        {
            subjectId = detailId;
            listType = "TIBBR_MESSAGE_DETAILS";

        }

        else 
        {
            subjectId = -1;
            listType = "TIBBR_MESSAGES";
        }
    }

    /**
     * Builds an announcement or timeline list. A subjectId other than -1 with a non-blank
     * timelineKey gives a timeline search, a subjectId alone gives that subject's announcements,
     * and -1 gives global announcements whatever the key. For example, subjectId 42 with the key "
     * " trims to empty and yields TIBBR_SUBJECT_ANNOUNCEMENT.
     */
    public MessageListAdapter(Context context, ArrayList<Message2> items, int subjectId, LayoutHolder progressHolder, String timelineKey) {
        super(context, R.layout.tablet_row_message_detail, items);
        this.context = context;
        this.layoutResId = R.layout.tablet_row_message_detail;
        this.items = items;
        self = this;
        urlBuilder = new TibbrUtils(this.context);
        this.progressView = progressHolder;
        imageLoader = new AQuery(context);
        this.versionString = AppSettings.getApiVersion();

        if(this.versionString.length() > 3) {
            this.versionString = this.versionString.substring(0, 3);
        }

        this.appVersion = Float.valueOf(this.versionString);
        

        this.messageFilterId = null;

        if (timelineKey != null && timelineKey.trim().length() > 0 && (subjectId != -1))
        {
            this.subjectId = subjectId;
            this.timelineKey = timelineKey;
            this.listType = "TIBBR_SUBJECT_TIMELINE_MESSAGE";
        }


        else if (subjectId != -1)
        {
            this.subjectId = subjectId;

            this.listType = "TIBBR_SUBJECT_ANNOUNCEMENT";
        }

        else 
        {
            this.listType = "TIBBR_GLOBAL_ANNOUNCEMENT";
        }
    }
    
    /**
     * Builds a subject, person or main wall. subjectId wins over peopleId when both are set, so
     * (5, 9) gives TIBBR_SUBJECT_MESSAGE for subject 5. (-1, 9) gives TIBBR_PEOPLE_MESSAGE, with
     * subjectId holding person 9.
     */
    public MessageListAdapter(Context context, ArrayList<Message2> items, int subjectId, int peopleId, LayoutHolder progressHolder, ItemClickHandler listener) {
        super(context, R.layout.tablet_row_message_detail, items);
        
        this.context = context;
        this.layoutResId = R.layout.tablet_row_message_detail;
        this.items = items;
        pageNumber = 1;
        self = this;
        urlBuilder = new TibbrUtils(this.context);
        this.progressView = progressHolder;
        this.peopleInfoListener = listener;
        imageLoader = new AQuery(context);
        this.versionString = AppSettings.getApiVersion();

        if(this.versionString.length() > 3) {
            this.versionString = this.versionString.substring(0, 3);
        }

        this.appVersion = Float.valueOf(this.versionString);

        if (subjectId != -1)
        {
            this.subjectId = subjectId;
            listType = "TIBBR_SUBJECT_MESSAGE";
        }

        else if (peopleId != -1)
        {
            this.subjectId = peopleId;
            listType = "TIBBR_PEOPLE_MESSAGE";
        }

        else 
        {
            this.subjectId = -1;
            listType = "TIBBR_MESSAGES";
        }
        
    }
    
    /**
     * First step of the people-wall chain. The url key set here is the tag that onRequestFinished
     * answers with handler code 0, and that onRequestFailed answers with code 103 on a certificate
     * failure. useCache is false on the first try and true on a retry.
     */
    private void requestPeopleInfo(boolean useCache)
    {
        peopleInfoRequest = new SingleNotificationTask(context);
        peopleInfoRequest.cacheEnabled = useCache;
        peopleInfoRequest.url = "TIBBR_PEOPLE_INFO_SHARED";
        peopleInfoRequest.delegate = this;
        peopleInfoRequest.execute(Integer.toString(subjectId));
    }
    
    /**
     * Created with no Looper argument, so it runs messages on the thread that built the adapter.
     * That thread must have a Looper, and the steps below change views and adapter rows from it.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if(msg.what == 0)
            {
                // shared info has arrived: ask for the person's profile (answered as code 1)
                requestHelper = new PeopleWallTask(context);
                requestHelper.url = "TIBBR_PEOPLE_INFO";
                requestHelper.requestDelegate = MessageListAdapter.this;
                requestHelper.execute(Integer.toString(subjectId));
            }
            else if(msg.what == 1)
            {
                // people info has arrived: the header row, then the person's first page
                if(progressView != null)
                    progressView.getContainer().setVisibility(View.GONE);
                // A synthetic row that carries the profile in messageSettings; its mentionText
                // makes getView give it two grid columns.
                Message2 peopleInfoMsg = new Message2();
                peopleInfoMsg.messageSettings = requestHelper.listener;
                peopleInfoMsg.mentionText = "PEOPLEINFOCONTAINER";
                // Clearing first leaves the header at position 0, which getView turns into the
                // profile view on people walls.
                clear();
                add(peopleInfoMsg);
                // dataSource is the request built by the loadMessages call that started this chain
                // and returned before running it; pageNumber is 1, because that fresh load reset
                // it.
                dataSource.callback = requestDelegate;
                dataSource.execute(TibbrUtils.buildFullUrl(ApiUrls.buildPersonMessageSearchUrl(AppSettings.getLoggedInUserId(), subjectId, pageNumber, pageSize)), listType);
            }
            else if(msg.what == 2)
            {
                // the new wall messages that the new-messages button stands for go on top, oldest
                // first, in place of their copies already listed; the wall id moves up to them and
                // is reported read, so that the next count starts above them
                for (int i = MyWallRequest.newMyWallItems.size() - 1; i >= 0; i--) {
                    // Walking the list from its end and inserting each item at 0 keeps its order:
                    // for [A, B, C] the top rows become A, B, C.
                    Message2 fresh = MyWallRequest.newMyWallItems.get(i);
                    // getCount is read on each pass, and the scan stops at the first row with the
                    // same id, so at most one copy is removed per fresh item.
                    for (int j = 0; j < getCount(); j++) {
                        if (getItem(j).id == fresh.id) {
                            remove(getItem(j));
                            break;
                        }
                    }
                    insert(fresh, 0);
                    // Because of the order of the loop, the stored wall id ends at the largest
                    // sortId that is not below it. For example, with a stored 500 and items sorted
                    // 505 then 510, 510 is taken first and 505 is then skipped; equal values still
                    // update the message id.
                    if (fresh.sortId >= AppSettings.getMywallId()) {
                        AppSettings.setMywallId(fresh.sortId);
                        AppSettings.setMessageId(fresh.id);
                    }
                }
                // One notify covers all the inserts; the read position is then reported without
                // the cache.
                notifyDataSetChanged();
                requestUnreadCount(false);
            }
            else if(msg.what == msgUnreadFailed)
            {
                // Repeats the read report with the cache on, after a certificate failure.
                requestUnreadCount(true);
            }
            else if(msg.what == msgCertFailed)
            {
                // Setting reloadPending makes the next loadMessages set dataSource.useCache to
                // true. loadMessages clears the flag again once it is passed on.
                reloadPending = true;
                // This retries with the same append flag as the failed call. When refreshing is
                // true, pageNumber is stepped back first, because loadMessages increments it
                // again. For example, a failed request for page 3 is retried as page 3.
                if (refreshing)
                    pageNumber--;
                loadMessages(refreshing);
            }
            else if (msg.what == msgPeopleSharedFailed || msg.what == msgPeopleInfoFailed)
            {
                // Both people-info codes restart the chain at its first step, with the cache on.
                requestPeopleInfo(true);
            }
        }
    };
    
	/**
	 * Reports the newest seen id as read, but only when it is above the stored last-read id. For
	 * example, reply id 120, message id 118 and last read 119 send a PUT for 120; with last read
	 * 120 nothing is sent. When the reply and message ids are equal, the message id is used.
	 */
	final void requestUnreadCount(boolean useCache)
    {
        long compareId;
        // Use the larger of the two last-seen message ids
        if (AppSettings.getMywallIdReply() > AppSettings.getMessageId() )
        {
            compareId = AppSettings.getMywallIdReply();
        }
        else
            compareId = AppSettings.getMessageId();

        if (compareId > AppSettings.getLastReadMessageId())
        {
            String putFullUrl = TibbrUtils.buildFullUrl(ApiUrls.buildLastReadMessageUrl(AppSettings.getLoggedInUserId(), compareId));

            // The first execute argument is the string that onRequestFailed looks for in request
            // tags to choose code 101.
            ParamPutRequestTask putRequest = new ParamPutRequestTask(context, null);
            putRequest.useCache = useCache;
            putRequest.execute("unreadMessageCall", putFullUrl);
        }


    }
    /**
     * Appends one row at the end; an item that is not a Message2 throws ClassCastException.
     */
    public void addMessage(Object item)
    {
        insert((Message2)item, getCount());
    }

    /**
     * Appends rows in the given order, and each add notifies the list while notifyOnChange is on,
     * ArrayAdapter's default. Clearing reloadPending first means a pending cached retry is dropped
     * once rows have arrived.
     */
    @Override
    public void addMessages(ArrayList<?> objects) {
        reloadPending = false;
        for(Message2 msg : (ArrayList<Message2>)objects) {
            add(msg);
        }

        // Only the first page of a TIBBR_MESSAGES list, filtered or not, reports the read
        // position; later pages leave it as it is.
        if (pageNumber == 1 && listType.equals("TIBBR_MESSAGES")) {
            requestUnreadCount(false);
        }

    }
    
    @Override
    public void clearItems() {
        clear();
    }

    @Override
    public void setAt(Object item, int location)
    {
        insert((Message2)item, location);
    }

    /**
     * Starts one page load: append true asks for the page after pageNumber, and false resets to
     * page 1. The URL comes from listType and, for TIBBR_MESSAGES, from filterType. Detail lists
     * may instead add the model's replies directly. When no URL results, no request runs and the
     * progress view, if present, is only marked not busy.
     */
    public void loadMessages(boolean append)
    {
        helper = LocationHelper.getInstance(context);
        // Saved before any branch runs, so a certificate retry repeats the same mode.
        refreshing = append;
        String fullUrl = null;

        // A fresh request object for each call, given this adapter as its MessageSource and as its
        // delegate; useCache, callback, baseUrl and lastMessageId are set on it below, before
        // execute.
        dataSource = new MessageListRequest(context, this, progressView, sourceTag, subjectId, this);
        dataSource.useCache = reloadPending;
        reloadPending = false;

        if (append)
        {
            // Incremented before any branch, so for detail lists as well, where the 4.2 replies
            // URL then gets pageNumber - 1.
            pageNumber++;

            if (listType.equals("TIBBR_MESSAGES"))
            {
                // Unfiltered wall: the next page after lastMessageId.
                if (filterType == -1)
                {
                    fullUrl = TibbrUtils.buildFullUrl(ApiUrls.buildUserMessagesAfterUrl(AppSettings.getLoggedInUserId(), 
                            pageNumber, 
                            pageSize,
                            lastMessageId));
                }
                else if (filterType == -999) // Private Messages
                {
                    fullUrl = TibbrUtils.buildFullUrl(ApiUrls.buildPrivateMessagesAfterUrl(AppSettings.getLoggedInUserId(), 
                            pageNumber, 
                            pageSize,
                            lastMessageId));
                }
                else if(filterType == -912)
                {
                    fullUrl = TibbrUtils.buildFullUrl(ApiUrls.buildQuestionMessagesAfterUrl(AppSettings.getLoggedInUserId(), 
                            pageNumber, 
                            pageSize,
                            lastMessageId));
                }
                else if(filterType == -919)
                {
                    // -919 pages the answers by filterId and page number only, with no page size
                    // or cursor.
                    fullUrl = TibbrUtils.buildFullUrl(ApiUrls.buildAnswersUrl(filterId, 
                            pageNumber));
                }
                else if (filterType == -911) // Starred List
                {
                    fullUrl = TibbrUtils.buildFullUrl(ApiUrls.buildStarredMessagesAfterUrl(AppSettings.getLoggedInUserId(), 
                            pageNumber, 
                            pageSize,
                            lastMessageId));
                }
                else if (filterType == -910)
                {
                    fullUrl = TibbrUtils.buildFullUrl(ApiUrls.buildMessageSearchAfterUrl(AppSettings.getLoggedInUserId(), 
                            pageNumber, 
                            pageSize,
                            lastMessageId));
                }
                else if (filterType == -909)
                {
                    fullUrl = TibbrUtils.buildFullUrl(ApiUrls.buildSubjectMessagesAfterUrl(AppSettings.getLoggedInUserId(), 
                            pageNumber,
                            pageSize,
                            AppSettings.getChatSubjectName(),
                            lastMessageId));
                }
                else if (filterType == -908) 
                {
                    // -908 reuses the hashtag search of fresh loads and moves by page alone, with
                    // no cursor.
                    fullUrl = TibbrUtils.buildFullUrl(ApiUrls.buildHashTagMessageSearchUrl(AppSettings.getLoggedInUserId(), 
                            pageNumber, 
                            pageSize,
                            messageFilterId));
                }
                else if (filterType == -99) 
                {
                    fullUrl = TibbrUtils.buildFullUrl(ApiUrls.buildRssMessagesAfterUrl(AppSettings.getLoggedInUserId(), 
                            pageNumber, 
                            pageSize,
                            lastMessageId));
                }
                else if (filterType == -444) // Near me
                {                
                    // Near-me paging also moves by page alone, around the helper's current
                    // latitude and longitude.
                    fullUrl = TibbrUtils.buildFullUrl(ApiUrls.buildMessageSearchGeoUrl(AppSettings.getLoggedInUserId(), 
                            pageNumber, 
                            pageSize, 
                            helper.latitude, 
                            helper.longitude));

                }
                else if (filterType == -333)
                {
                    fullUrl = TibbrUtils.buildFullUrl(ApiUrls.buildWallSearchAfterUrl(AppSettings.getLoggedInUserId(), 
                            pageNumber, 
                            pageSize,
                            lastMessageId));
                }
                else if (filterType == -666)
                {
                    fullUrl = TibbrUtils.buildFullUrl(ApiUrls.buildVipMessagesAfterUrl(AppSettings.getLoggedInUserId(), 
                            pageNumber, 
                            pageSize,
                            lastMessageId));
                }
                else if (filterType == -667)
                {
                    fullUrl = TibbrUtils.buildFullUrl(ApiUrls.buildQueryMessagesAfterUrl(AppSettings.getLoggedInUserId(), 
                    		pageNumber,
                    		pageSize,
                    		lastMessageId));
                }
                else if (filterType == -668)
                {
                    fullUrl = TibbrUtils.buildFullUrl(ApiUrls.buildLatestQueriesSearchAfterUrl(AppSettings.getLoggedInUserId(), 
                    		pageNumber,
                    		pageSize,
                    		lastMessageId));
                }
                else if (filterType == -669)
                {
                    // No further page is fetched for -669; with a null URL, the end of this method
                    // only clears the busy state.
                    fullUrl = null;
                }
                else if (filterType == -670)
                {
                    fullUrl = TibbrUtils.buildFullUrl(ApiUrls.buildUnansweredQueriesSearchAfterUrl(AppSettings.getLoggedInUserId(), 
                    		pageNumber,
                    		pageSize,
                    		lastMessageId));
                }
                else if (filterType == -671)
                {
                    // -671 appends by cursor only; pageNumber still rises but is not sent.
                    fullUrl = TibbrUtils.buildFullUrl(ApiUrls.buildQuestionMessagesSortedAfterUrl(AppSettings.getLoggedInUserId(), 
                    		pageSize,
                    		lastMessageId));
                }
                else if (filterType == -913 && this.appVersion >= Float.valueOf("5.2"))
                {                                                                  
                    // -913 takes the sorted feed only when appVersion is at least 5.2; below that,
                    // for example at 5.1, it falls through to the generic filter search with -913
                    // as the id.
                    fullUrl = TibbrUtils.buildFullUrl(ApiUrls.buildSortedMessagesAfterUrl(AppSettings.getLoggedInUserId(),
                            pageNumber,
                            pageSize, 
                            lastMessageId));
                }
                else
                {
                    // Any other filterType is sent to the generic filter search as a filter id.
                    fullUrl = TibbrUtils.buildFullUrl(ApiUrls.buildMessageFilterSearchAfterUrl(AppSettings.getLoggedInUserId(), 
                            filterType, 
                            pageNumber, 
                            pageSize,
                            lastMessageId));

                }
            }
            else if (listType.equals("TIBBR_MESSAGE_DETAILS") )
            {
                // Detail appends read the host screen's model: before API 4.2 they show its cached
                // replies, and from 4.2 they ask the server for replies before the first one held.
                if(context instanceof UIMessageDetailScreen)
                {
                    if (!(appVersion >= Float.valueOf("4.2")))
                    {
                        if (((UIMessageDetailScreen)context).messageModel.replies.size() > 2)
                        {
                            // Takes the last two replies in order: with replies r0 to r4, i = 2
                            // adds r3 and i = 1 adds r4.
                            for(int i = 2; i > 0; i--)
                            {
                                messages.add(((UIMessageDetailScreen)context).messageModel.replies.get(((UIMessageDetailScreen)context).messageModel.replies.size() - i));
                            }
                        }
                        else
                            messages = ((UIMessageDetailScreen)context).messageModel.replies;
                        // replyOnly fetches the whole message again by id; subjectId equals
                        // detailId for lists built by the first constructor.
                        if(replyOnly) 
                        {
                            fullUrl = TibbrUtils.buildFullUrl(ApiUrls.buildMessageByIdQueryUrl(subjectId));
                            dataSource.callback = requestDelegate;
                        }
                        else if(messages != null && messages.size() >= ((UIMessageDetailScreen)context).messageModel.repliesCount) 
                        {
                            // The loop leaves lastMessageId at the sortId of the last element; an
                            // empty list leaves it unchanged.
                            for(int i = 0; i < messages.size(); i++) 
                            {
                                lastMessageId = messages.get(i).sortId;
                            }
                            addMessages(messages);
                            View showAllCommentView = ((UIMessageDetailScreen)context).showAllCommentView;
                            ((UIMessageDetailScreen)context).detailsListView.removeHeaderView(showAllCommentView);
                            View replyPostBar = ((UIMessageDetailScreen)context).replyPostBar;
                            ((UIMessageDetailScreen)context).detailsListView.addFooterView(replyPostBar);
                        }
                        else if (messages != null && messages.size() <= ((UIMessageDetailScreen)context).messageModel.repliesCount)
                        {
                            for(int i = 0; i < messages.size(); i++) 
                            {
                                lastMessageId = messages.get(i).sortId;
                            }
                            View replyPostBar = ((UIMessageDetailScreen)context).replyPostBar;
                            ((UIMessageDetailScreen)context).detailsListView.addFooterView(replyPostBar);
                            addMessages(messages);
                        }
                        else
                        {
                            // The two size tests above cover every size, so this runs only when
                            // messages is null.
                            View showAllCommentView = ((UIMessageDetailScreen)context).showAllCommentView;
                            ((UIMessageDetailScreen)context).detailsListView.removeHeaderView(showAllCommentView);
                            View replyPostBar = ((UIMessageDetailScreen)context).replyPostBar;
                            ((UIMessageDetailScreen)context).detailsListView.addFooterView(replyPostBar);
                        }

                    }
                    else
                    {
                        if (((UIMessageDetailScreen)context).messageModel.replies.size() > 2)
                        {
                            for(int i = 2; i > 0; i--)
                            {
                                messages.add(((UIMessageDetailScreen)context).messageModel.replies.get(((UIMessageDetailScreen)context).messageModel.replies.size() - i));
                            }
                        }
                        else
                            messages = ((UIMessageDetailScreen)context).messageModel.replies;


                        if (messages != null && messages.size() > 0)
                        {
                            // Cursor request of the 4.2 API: page pageNumber - 1 of 3 replies
                            // before messages.get(0).sortId. After the first append pageNumber is
                            // 2, so page 1 is asked for; with no replies held, no URL is built.
                            fullUrl = TibbrUtils.buildFullUrl(ApiUrls.buildMessageRepliesCursorUrl(detailId, pageNumber - 1, 3, messages.get(0).sortId));
                            dataSource.callback = requestDelegate;
                        }


                    }

                }
                else if(context instanceof UIQueryMessageDetailTabletScreen)
                {
                    // The same steps for the question detail screen, reading its
                    // questionFragment's message, list and views.
                    if (!(appVersion >= Float.valueOf("4.2")))
                    {
                        if (((UIQueryMessageDetailTabletScreen)context).questionFragment.message.replies.size() > 2)
                        {
                            for(int i = 2; i > 0; i--)
                            {
                                messages.add(((UIQueryMessageDetailTabletScreen)context).questionFragment.message.replies.get(((UIQueryMessageDetailTabletScreen)context).questionFragment.message.replies.size() - i));
                            }
                        }
                        else
                            messages = ((UIQueryMessageDetailTabletScreen)context).questionFragment.message.replies;
                        if(replyOnly) 
                        {
                            fullUrl = TibbrUtils.buildFullUrl(ApiUrls.buildMessageByIdQueryUrl(subjectId));
                            dataSource.callback = requestDelegate;
                        }
                        else if(messages != null && messages.size() >= ((UIQueryMessageDetailTabletScreen)context).questionFragment.message.repliesCount) 
                        {
                            for(int i = 0; i < messages.size(); i++) 
                            {
                                lastMessageId = messages.get(i).sortId;
                            }
                            this.addMessages(messages);
                            View showAllCommentView = ((UIQueryMessageDetailTabletScreen)context).questionFragment.showAllHeader;
                            ((UIQueryMessageDetailTabletScreen)context).questionFragment.listView.removeHeaderView(showAllCommentView);
                            View replyPostBar = ((UIQueryMessageDetailTabletScreen)context).questionFragment.postBarView;
                            ((UIQueryMessageDetailTabletScreen)context).questionFragment.listView.addFooterView(replyPostBar);
                        }
                        else if (messages != null && messages.size() <= ((UIQueryMessageDetailTabletScreen)context).questionFragment.message.repliesCount)
                        {
                            for(int i = 0; i < messages.size(); i++) 
                            {
                                lastMessageId = messages.get(i).sortId;
                            }
                            View replyPostBar = ((UIQueryMessageDetailTabletScreen)context).questionFragment.postBarView;
                            ((UIQueryMessageDetailTabletScreen)context).questionFragment.listView.addFooterView(replyPostBar);
                            this.addMessages(messages);
                        }
                        else
                        {
                            View showAllCommentView = ((UIQueryMessageDetailTabletScreen)context).questionFragment.showAllHeader;
                            ((UIQueryMessageDetailTabletScreen)context).questionFragment.listView.removeHeaderView(showAllCommentView);
                            View replyPostBar = ((UIQueryMessageDetailTabletScreen)context).questionFragment.postBarView;
                            ((UIQueryMessageDetailTabletScreen)context).questionFragment.listView.addFooterView(replyPostBar);
                        }

                    }
                    else
                    {
                        if (((UIQueryMessageDetailTabletScreen)context).questionFragment.message.replies.size() > 2)
                        {
                            for(int i = 2; i > 0; i--)
                            {
                                messages.add(((UIQueryMessageDetailTabletScreen)context).questionFragment.message.replies.get(((UIQueryMessageDetailTabletScreen)context).questionFragment.message.replies.size() - i));
                            }
                        }
                        else
                            messages = ((UIQueryMessageDetailTabletScreen)context).questionFragment.message.replies;


                        if (messages != null && messages.size() > 0)
                        {
                            fullUrl = TibbrUtils.buildFullUrl(ApiUrls.buildMessageRepliesCursorUrl(detailId, pageNumber - 1, 3, messages.get(0).sortId));
                            dataSource.callback = requestDelegate;
                        }


                    }
                }
            }
            else if (listType.equals("TIBBR_SUBJECT_MESSAGE"))
            {
                // Subject wall pages after lastMessageId. TIBBR_SUBJECT_TIMELINE_MESSAGE has no
                // append branch, so its appends build no URL.
                fullUrl = TibbrUtils.buildFullUrl(ApiUrls.buildSubjectMessagesAfterIdUrl(AppSettings.getLoggedInUserId(),
                        subjectId,
                        pageNumber, 
                        pageSize,
                        lastMessageId));
                dataSource.callback = requestDelegate;
                
                

            }
            else if (listType.equals("TIBBR_PEOPLE_MESSAGE"))
            {
                // People-wall appends page after lastMessageId directly; the profile chain runs
                // only on fresh loads.
                fullUrl = TibbrUtils.buildFullUrl(ApiUrls.buildPersonMessageSearchAfterUrl(
                        AppSettings.getLoggedInUserId(), subjectId, 
                        pageNumber, pageSize, lastMessageId));
                dataSource.callback = requestDelegate;

               
            }
            else if (listType.equals("TIBBR_GROUPS"))
            {
                fullUrl = TibbrUtils.buildFullUrl(ApiUrls.buildGroupMessagesUrl(AppSettings.getLoggedInUserId(),
                        subjectId,
                        pageNumber, 
                        pageSize,
                        lastMessageId));
                dataSource.callback = requestDelegate;
            }
            else if (listType.equals("TIBBR_SUBJECT_ANNOUNCEMENT"))
            {
                // Announcement appends use the group announcements URL with the subject id. The
                // fresh load instead uses the subject announcements URL, with no paging.
                fullUrl = TibbrUtils.buildFullUrl(ApiUrls.buildGroupAnnouncementsUrl(AppSettings.getLoggedInUserId(),
                        subjectId,
                        pageNumber, 
                        pageSize,
                        lastMessageId));
                dataSource.callback = requestDelegate;
            }
            else if (listType.equals("TIBBR_GLOBAL_ANNOUNCEMENT"))
            {
                fullUrl = TibbrUtils.buildFullUrl(ApiUrls.buildGlobalAnnouncementsAfterUrl(AppSettings.getLoggedInUserId(),
                        pageNumber, 
                        pageSize,
                        lastMessageId));
                dataSource.callback = requestDelegate;
            }
            else if(listType.equals("TIBBR_MENTIONS"))
            {
                fullUrl = TibbrUtils.buildFullUrl(ApiUrls.buildMentionedMessagesAfterUrl(AppSettings.getLoggedInUserId(), 
                        pageNumber, 
                        pageSize,
                        lastMessageId));
                dataSource.callback = requestDelegate;
            }
        }
        else if (!append)
        {
            // Fresh load: back to page 1, and the wall URLs below carry no cursor.
            pageNumber = 1;

            if (listType.equals("TIBBR_MESSAGES"))
            {
                // Reset on every fresh TIBBR_MESSAGES load, before the filter is looked at.
                AppConstants.lastUpdateTime = 0;
                if (filterType != -1)
                {
                    if (filterType == -999) // Private Messages
                    {
                        // dataSource.lastMessageId is a string label of the list kind, set only by
                        // some fresh loads; it is unrelated to this adapter's numeric
                        // lastMessageId.
                        dataSource.lastMessageId = "privateMessage";
                        fullUrl = TibbrUtils.buildFullUrl(ApiUrls.buildPrivateMessagesUrl(AppSettings.getLoggedInUserId(), 
                                pageNumber, 
                                pageSize));

                    }
                    else if(filterType == -912)
                    {
                        fullUrl = TibbrUtils.buildFullUrl(ApiUrls.buildQuestionMessagesUrl(AppSettings.getLoggedInUserId(), 
                                pageNumber, 
                                pageSize));
                    }
                    else if(filterType == -919)
                    {
                        fullUrl = TibbrUtils.buildFullUrl(ApiUrls.buildAnswersUrl(filterId, 
                                pageNumber));
                    }
                    else if (filterType == -911) // Starred List
                    {
                        dataSource.lastMessageId = "starredMessage";
                        fullUrl = TibbrUtils.buildFullUrl(ApiUrls.buildStarredMessagesUrl(AppSettings.getLoggedInUserId(), 
                                pageNumber, 
                                pageSize));
                    }
                    else if (filterType == -910)
                    {
                        fullUrl = TibbrUtils.buildFullUrl(ApiUrls.buildMessageSearchUrl(AppSettings.getLoggedInUserId(), 
                                pageNumber, 
                                pageSize));
                    }
                    else if (filterType == -909)
                    {
                        fullUrl = TibbrUtils.buildFullUrl(ApiUrls.buildSubjectMessagesByChatUrl(AppSettings.getLoggedInUserId(), 
                                pageNumber, 
                                pageSize,
                                AppSettings.getChatSubjectName()));
                    }
                    else if (filterType == -908)
                    {
                        fullUrl = TibbrUtils.buildFullUrl(ApiUrls.buildHashTagMessageSearchUrl(AppSettings.getLoggedInUserId(), 
                                pageNumber, 
                                pageSize,
                                messageFilterId));
                    }	       
                    else if (filterType == -99)
                    {
                        fullUrl = TibbrUtils.buildFullUrl(ApiUrls.buildRssMessagesUrl(AppSettings.getLoggedInUserId(), 
                                pageNumber, 
                                pageSize));
                    }
                    else if (filterType == -444) // Near Me
                    {
                        fullUrl = TibbrUtils.buildFullUrl(ApiUrls.buildMessageSearchGeoUrl(AppSettings.getLoggedInUserId(), 
                                pageNumber, 
                                pageSize, 
                                helper.latitude, 
                                helper.longitude));
                    }
                    else if (filterType == -333)
                    {
                        fullUrl = TibbrUtils.buildFullUrl(ApiUrls.buildWallSearchUrl(AppSettings.getLoggedInUserId(), 
                                pageNumber, 
                                pageSize));
                    }    
                    else if (filterType == -666)
                    {
                        fullUrl = TibbrUtils.buildFullUrl(ApiUrls.buildVipMessagesUrl(AppSettings.getLoggedInUserId(), 
                                pageNumber, 
                                pageSize));
                    }	    
                    else if (filterType == -667)
            		{
            			fullUrl = TibbrUtils.buildFullUrl(ApiUrls.buildQueryMessagesUrl(AppSettings.getLoggedInUserId(), 
            					pageNumber,
            					pageSize));
            		}
            		else if (filterType == -668)
            		{
            			fullUrl = TibbrUtils.buildFullUrl(ApiUrls.buildLatestQueriesSearchUrl(AppSettings.getLoggedInUserId(), 
            					pageNumber,
            					pageSize));
            		}
            		else if (filterType == -669)
            		{
            			fullUrl = TibbrUtils.buildFullUrl(ApiUrls.buildPopularQueriesSearchUrl(AppSettings.getLoggedInUserId(), 
            					pageNumber,
            					pageSize));
            		}
            		else if (filterType == -670)
            		{
            			fullUrl = TibbrUtils.buildFullUrl(ApiUrls.buildUnansweredQueriesSearchUrl(AppSettings.getLoggedInUserId(), 
            					pageNumber,
            					pageSize));
            		}
            		else if (filterType == -671)
            		{
            			fullUrl = TibbrUtils.buildFullUrl(ApiUrls.buildQuestionMessagesSortedUrl(AppSettings.getLoggedInUserId(),
            					pageNumber,
            					pageSize));
            		}
            		else if (filterType == -913 && this.appVersion >= Float.valueOf("5.2"))
                    {
                        fullUrl = TibbrUtils.buildFullUrl(ApiUrls.buildSortedMessagesUrl(AppSettings.getLoggedInUserId(), 
                        		pageNumber,
                        		pageSize));
                    }
                    else
                    {
                        dataSource.lastMessageId = "filterMessage";
                        // The generic filter also hands its id to the request as loadCount.
                        dataSource.loadCount = filterType;
                        fullUrl = TibbrUtils.buildFullUrl(ApiUrls.buildMessageFilterSearchUrl(AppSettings.getLoggedInUserId(), 
                                filterType, 
                                pageNumber, 
                                pageSize));
                    }
                    // Filtered and unfiltered fresh wall loads alike get messageKey as baseUrl and
                    // requestDelegate as callback.
                    dataSource.baseUrl = messageKey;
                    dataSource.callback = requestDelegate;
                }
                else
                {
                    dataSource.baseUrl = messageKey;
                    dataSource.callback = requestDelegate;
                    dataSource.lastMessageId = "wallMessage";
                    // Only the unfiltered fresh wall load sets this shared flag.
                    AppConstants.isReady = true;
                    fullUrl = TibbrUtils.buildFullUrl(ApiUrls.buildUserMessagesUrl(AppSettings.getLoggedInUserId(), 
                            pageNumber, 
                            pageSize));
                }
            }
            else if (listType.equals("TIBBR_MESSAGE_DETAILS") )
            {
                if (context instanceof UIMessageDetailScreen)
                {
                    // Here messages is renewed before the last two replies are added; two or fewer
                    // make it the model's own list. The count text then reads, for 5 replies, 2,
                    // R.string.of_text and 5 joined by spaces.
                    if(((UIMessageDetailScreen)context).messageModel.replies.size() > 2)
                    {
                        messages = new ArrayList<Message2>();
                        for(int i = 2; i > 0; i--)
                        {
                            messages.add(((UIMessageDetailScreen)context).messageModel.replies.get(((UIMessageDetailScreen)context).messageModel.replies.size() - i));
                        }
                    }
                    else
                        messages = ((UIMessageDetailScreen)context).messageModel.replies;
                    
                    ((UIMessageDetailScreen)context).replyCountText.setText(messages.size() + " " + context.getResources().getString(R.string.of_text) + " " + ((UIMessageDetailScreen)context).messageModel.repliesCount);
                    // Unless replyOnly is set, fresh detail loads build no URL: the held replies
                    // are added directly and the method ends by clearing the busy state.
                    if(replyOnly) 
                    {
                        fullUrl = TibbrUtils.buildFullUrl(ApiUrls.buildMessageByIdQueryUrl(subjectId));
                        dataSource.callback = requestDelegate;
                    }
                    else if(messages != null && messages.size() >= ((UIMessageDetailScreen)context).messageModel.repliesCount) 
                    {
                        for(int i = 0; i < messages.size(); i++) 
                        {
                            lastMessageId = messages.get(i).sortId;
                        }
                        this.addMessages(messages);
                        View showAllCommentView = ((UIMessageDetailScreen)context).showAllCommentView;
                        ((UIMessageDetailScreen)context).detailsListView.removeHeaderView(showAllCommentView);
                        View replyPostBar = ((UIMessageDetailScreen)context).replyPostBar;
                        ((UIMessageDetailScreen)context).detailsListView.addFooterView(replyPostBar);
                    }
                    else if (messages != null && messages.size() <= ((UIMessageDetailScreen)context).messageModel.repliesCount)
                    {
                        for(int i = 0; i < messages.size(); i++) 
                        {
                            lastMessageId = messages.get(i).sortId;
                        }
                        View replyPostBar = ((UIMessageDetailScreen)context).replyPostBar;
                        ((UIMessageDetailScreen)context).detailsListView.addFooterView(replyPostBar);
                        this.addMessages(messages);
                    }
                    else
                    {
                        View showAllCommentView = ((UIMessageDetailScreen)context).showAllCommentView;
                        ((UIMessageDetailScreen)context).detailsListView.removeHeaderView(showAllCommentView);
                        View replyPostBar = ((UIMessageDetailScreen)context).replyPostBar;
                        ((UIMessageDetailScreen)context).detailsListView.addFooterView(replyPostBar);
                    }
                }
                else if(context instanceof UIQueryMessageDetailTabletScreen) {
                	// The same handling for the question detail screen, using its fragment's count
                	// text, list and views.
                	if (((UIQueryMessageDetailTabletScreen)context).questionFragment.message.replies.size() > 2)
                    {
                        for(int i = 2; i > 0; i--)
                        {
                            messages.add(((UIQueryMessageDetailTabletScreen)context).questionFragment.message.replies.get(((UIQueryMessageDetailTabletScreen)context).questionFragment.message.replies.size() - i));
                        }
                    }
                    else
                        messages = ((UIQueryMessageDetailTabletScreen)context).questionFragment.message.replies;
                    
                    ((UIQueryMessageDetailTabletScreen)context).questionFragment.repliesCountText.setText(messages.size() + " " + context.getResources().getString(R.string.of_text) + " " + ((UIQueryMessageDetailTabletScreen)context).questionFragment.message.repliesCount);
                    if(replyOnly) 
                    {
                        fullUrl = TibbrUtils.buildFullUrl(ApiUrls.buildMessageByIdQueryUrl(subjectId));
                        dataSource.callback = requestDelegate;
                    }
                    else if(messages != null && messages.size() >= ((UIQueryMessageDetailTabletScreen)context).questionFragment.message.repliesCount) 
                    {
                        for(int i = 0; i < messages.size(); i++) 
                        {
                            lastMessageId = messages.get(i).sortId;
                        }
                        this.addMessages(messages);
                        View showAllCommentView = ((UIQueryMessageDetailTabletScreen)context).questionFragment.showAllHeader;
                        ((UIQueryMessageDetailTabletScreen)context).questionFragment.listView.removeHeaderView(showAllCommentView);
                        View replyPostBar = ((UIQueryMessageDetailTabletScreen)context).questionFragment.postBarView;
                        ((UIQueryMessageDetailTabletScreen)context).questionFragment.listView.addFooterView(replyPostBar);
                    }
                    else if (messages != null && messages.size() <= ((UIQueryMessageDetailTabletScreen)context).questionFragment.message.repliesCount)
                    {
                        for(int i = 0; i < messages.size(); i++) 
                        {
                            lastMessageId = messages.get(i).sortId;
                        }
                        View replyPostBar = ((UIQueryMessageDetailTabletScreen)context).questionFragment.postBarView;
                        ((UIQueryMessageDetailTabletScreen)context).questionFragment.listView.addFooterView(replyPostBar);
                        this.addMessages(messages);
                    }
                    else
                    {
                        View showAllCommentView = ((UIQueryMessageDetailTabletScreen)context).questionFragment.showAllHeader;
                        ((UIQueryMessageDetailTabletScreen)context).questionFragment.listView.removeHeaderView(showAllCommentView);
                        View replyPostBar = ((UIQueryMessageDetailTabletScreen)context).questionFragment.postBarView;
                        ((UIQueryMessageDetailTabletScreen)context).questionFragment.listView.addFooterView(replyPostBar);
                    }
                }
            }
            else if (listType.equals("TIBBR_SUBJECT_MESSAGE"))
            {
                // Subject wall, first page, with no cursor.
                fullUrl = TibbrUtils.buildFullUrl(ApiUrls.buildSubjectMessagesUrl(AppSettings.getLoggedInUserId(), 
                        subjectId, 
                        pageNumber, 
                        pageSize));
                dataSource.callback = requestDelegate;

            }
            else if (listType.equals("TIBBR_SUBJECT_TIMELINE_MESSAGE"))
            {
                // Timeline search on the subject by timelineKey, first page.
                fullUrl = TibbrUtils.buildFullUrl(ApiUrls.buildSubjectMessageSearchUrl(AppSettings.getLoggedInUserId(), 
                        subjectId, 
                        pageNumber, 
                        pageSize, 
                        timelineKey));
                dataSource.callback = requestDelegate;

            }
            else if (listType.equals("TIBBR_PEOPLE_MESSAGE"))
            {
                // Shows the progress view and starts the profile chain. Returning here leaves
                // dataSource unexecuted until handler code 1 runs it, and progressView must not be
                // null for this list.
                progressView.getContainer().setVisibility(View.VISIBLE);
                progressView.getContainer().bringToFront();
                requestPeopleInfo(false);
                return;
            }
            else if (listType.equals("TIBBR_GLOBAL_ANNOUNCEMENT"))
            {
                fullUrl = TibbrUtils.buildFullUrl(ApiUrls.buildGlobalAnnouncementsPagedUrl(AppSettings.getLoggedInUserId(),
                        pageNumber, 
                        pageSize));
                dataSource.callback = requestDelegate;
            }
            else if (listType.equals("TIBBR_SUBJECT_ANNOUNCEMENT"))
            {
                // Subject announcements come in one request, with no page or size.
                fullUrl = TibbrUtils.buildFullUrl(ApiUrls.buildSubjectAnnouncementsUrl(AppSettings.getLoggedInUserId(),
                        subjectId));
                dataSource.callback = requestDelegate;
            }

            else if (listType.equals("TIBBR_GROUPS"))
            {
                // Group walls load their first page from the sorted subject feed.
                fullUrl= TibbrUtils.buildFullUrl(ApiUrls.buildSubjectMessagesSortedUrl(AppSettings.getLoggedInUserId(), 
                        subjectId, pageNumber, pageSize));
                dataSource.callback = requestDelegate;
            }
            else if(listType.equals("TIBBR_MENTIONS"))
            {
                fullUrl = TibbrUtils.buildFullUrl(ApiUrls.buildMentionedMessagesUrl(AppSettings.getLoggedInUserId(), 
                        pageNumber, 
                        pageSize));
                dataSource.callback = requestDelegate;
                dataSource.lastMessageId = "mentionMessages";
            }
        }


        // listType goes along with the URL; with no URL, a progress view, if present, is set not
        // busy.
        if (fullUrl != null) {
            dataSource.execute(fullUrl, listType);
        }
        else if (progressView != null)
            progressView.setBusy(false);
    }

    @Override
    public int size() {
        return this.getCount();
    }

    /** Shows exactly the given replies: the rows held so far are dropped first. */
    public void setReplies(ArrayList<?> replies) {
        clear();
        for (Object reply : replies) {
            add((Message2) reply);
        }
    }

    @Override
    public void removeAll(ArrayList<?> objects) {
        // Replaces allMessages with the given list by reference; the rows shown are not changed.
        allMessages = (ArrayList<Message2>) objects;        
    }

    @Override
    public int getTotal() {
        // Returns the current page number, not a row count: after a fresh load and two appends it
        // is 3.
        return pageNumber;
    }

    @Override
    public String getKey() {
        // listType also serves as this source's key.
        return listType;
    }

    @Override
    public void refresh() {
        notifyDataSetChanged();   
    }	    	

    /**
     * Builds a row according to listType. Message lists use TabletMessageViewHolder with a
     * staggered-grid span, or AnswerTabletMessageViewHolder when the host is
     * UIQueryMessageDetailTabletScreen, and TIBBR_MESSAGE_DETAILS uses TabletReplyViewHolder. Any
     * other listType returns convertView as given, which may be null.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (listType.equals("TIBBR_MESSAGES") || listType.equals("TIBBR_SUBJECT_MESSAGE") || listType.equals("TIBBR_SUBJECT_TIMELINE_MESSAGE") || listType.equals("TIBBR_PEOPLE_MESSAGE") || listType.equals("TIBBR_GLOBAL_ANNOUNCEMENT") || listType.equals("TIBBR_SUBJECT_ANNOUNCEMENT") || listType.equals("TIBBR_GROUPS") || listType.equals("TIBBR_MENTIONS")) {
            if(!(this.context instanceof UIQueryMessageDetailTabletScreen)) {

                // Read from items, the adapter's own backing list, so positions follow add, insert
                // and remove.
                Message2 message = items.get(position);

                TabletMessageViewHolder viewHolder;


                // New rows are inflated and tagged with a holder. Recycled rows reuse their
                // holder, with the avatar cleared so the previous row's image does not remain.
                if (view == null) {

                    LayoutInflater inflater = LayoutInflater.from(this.context);

                    viewHolder = new TabletMessageViewHolder(this.context);

                    view = inflater.inflate(layoutResId, parent, false);

                    viewHolder.listener = this.peopleInfoListener;
                    viewHolder.filterKey = this.sourceTag;
                    TabletMessageViewHolder.findViews(viewHolder, view);
                    view.setTag(viewHolder);
                } else {
                    viewHolder = (TabletMessageViewHolder) view.getTag();
                    viewHolder.avatarImage.setImageBitmap(null);

                }

                // Built for every row and applied at the end; the span is decided below.
                StaggeredGridView.LayoutParams layoutParams = new StaggeredGridView.LayoutParams(
                        new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));

                // A null message skips binding, but the row still gets the layout params.
                if (message != null) {
                    try {
                        Context context = this.context;
                        AQuery loader = this.imageLoader;
                        MessageListAdapter parent2 = this.self;

                        try
                        {
                            // bind the image loader to the recycled row view
                            AQuery imageLoader = loader.id(view);

                            viewHolder.message = message;
                            viewHolder.position = position;
                            // A static field: every holder sees whichever adapter bound a row
                            // last.
                            TabletMessageViewHolder.apiClient = parent2;
                            // Writes the row's position into the model's sequence on every bind.
                            viewHolder.message.sequence = position;
                            viewHolder.context = context;
                            // authorName is given the API version string cut to three characters,
                            // and osVersion its float value, in the same way as in the
                            // constructors.
                            viewHolder.authorName = AppSettings.getApiVersion();
                            if(viewHolder.authorName.length() > 3) {
                                viewHolder.authorName = viewHolder.authorName.substring(0, 3);
                            }
                            viewHolder.osVersion = Float.valueOf(viewHolder.authorName);

                    
                            // People walls turn position 0 into the profile header. The message
                            // content is hidden, the profile layout is bound and placed in
                            // commentLayout, and the row's message is marked PEOPLEINFOCONTAINER
                            // with lineCount 7 and hidden set, so the span test below gives it two
                            // columns.
                            if((viewHolder.context instanceof UIPeopleWallScreen) || (viewHolder.filterKey != null && viewHolder.filterKey.equalsIgnoreCase("PEOPLEWALLSCREEN"))) {
                                if(position == 0) {
                                    viewHolder.commentLayout.setVisibility(View.VISIBLE);
                                    viewHolder.contentContainer.setVisibility(View.GONE);
                                    LayoutInflater factory = LayoutInflater.from(viewHolder.context);
                                    final View layout = factory.inflate(R.layout.tablet_view_people_info_new, viewHolder.commentLayout, false);
                                    viewHolder.bindPeopleProfile(viewHolder.context, layout, imageLoader);
                                    viewHolder.commentLayout.removeAllViews();
                                    viewHolder.commentLayout.addView(layout);
                                    message.mentionText = "PEOPLEINFOCONTAINER";
                                    message.lineCount = 7;
                                    message.hidden = true;
                                }
                                else {
                                    viewHolder.bindMessageView(view, imageLoader);
                                }
                            }
                            else {
                                viewHolder.bindMessageView(view, imageLoader);
                            }

                            viewHolder.updateLikersView();

                            // A recycled row may still hold earlier share cards.
                            if(viewHolder.bottomContainer.getChildCount() > 0) {
                                viewHolder.bottomContainer.removeAllViews();
                            }



                            // A shared post gets a card with the sharer's text, name, image, time,
                            // likes and replies. The holder's text and image fields are pointed at
                            // the card's views, so later uses of them on this holder reach the
                            // card.
                            if(message.embeddedMessageJson != null) {
                                Message2 embeddedMessage = new Message2(message.embeddedMessageJson, viewHolder.context);

                                viewHolder.bottomContainer.setVisibility(View.VISIBLE);
                                LayoutInflater factory = LayoutInflater.from(viewHolder.context);
                                // Inflated without a parent, so its sizes are given when it is
                                // added to the container.
                                final View layout = factory.inflate(R.layout.view_sharepost_container, null);

                                viewHolder.commentCountText = (TextView) layout.findViewById(R.id.sharedMessage);
                                viewHolder.commentCountText.setText(message.bodyText);
                                viewHolder.replyCountText = (TextView) layout.findViewById(R.id.sharedPersonName);
                                viewHolder.replyCountText.setSingleLine();
                                viewHolder.replyCountText.setText(message.displayName);
                                viewHolder.commentIcon = (ImageView) layout.findViewById(R.id.sharedPersonProfileImage);

                                // _small in the image URL is swapped for _original:
                                // ".../p_small.png" becomes ".../p_original.png".
                                String imageUrl = TibbrUtils.extractUrlField(message.profileImageUrl, 1);
                                imageUrl = imageUrl.replace("_small", "_original");
                                // AQuery arguments: memory cache off, file cache on, no target
                                // width, and the missing-person image as the fallback.
                                imageLoader.id(viewHolder.commentIcon).image(imageUrl, false, true, 0, R.drawable.ic_missing_people_image_medium);

                                viewHolder.shareText = (TextView) layout.findViewById(R.id.sharedTimeText);
                                viewHolder.shareText.setText(viewHolder.utils.formatRelativeDateTime(message.createdAtText));

                                viewHolder.deleteText = (TextView) layout.findViewById(R.id.sharelikeCountView);
                                viewHolder.deleteText.setText(message.likesText);

                                viewHolder.editText = (TextView) layout.findViewById(R.id.sharePostedToPersonName);
                                viewHolder.followText = (TextView) layout.findViewById(R.id.shareMorePostedToPersonName);
                                viewHolder.editText.setSingleLine();
                                viewHolder.editText.setText(message.embeddedUserName);
                                // More than one embedded subject shows how many others there are:
                                // three subjects show " . 2 " followed by more_small_text.
                                if(message.embeddedSubjects != null && viewHolder.message.embeddedSubjects.size() > 1) {
                                    viewHolder.followText.setVisibility(View.VISIBLE);
                                    viewHolder.followText.setText(" . " + (message.embeddedSubjects.size() - 1) + " " + viewHolder.context.getResources().getString(R.string.more_small_text) );
                                }
                                else {
                                    viewHolder.followText.setVisibility(View.GONE);
                                }



                                viewHolder.unfollowText = (TextView) layout.findViewById(R.id.sharereplyCountView);
                                viewHolder.unfollowText.setText(message.repliesText);

                                viewHolder.flagText = (TextView) layout.findViewById(R.id.shareViewFullPost);
                                viewHolder.bottomContainer.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                viewHolder.flagText.setOnClickListener(new TabletMessageViewHolderFullPostClickListener(viewHolder, embeddedMessage, message));

                            }

                            // A community preview gets its own card, independent of the
                            // shared-post test, so a message with both gets two cards.
                            if(message.communityPreviewJson != null) {

                                viewHolder.bottomContainer.setVisibility(View.VISIBLE);
                                LayoutInflater factory = LayoutInflater.from(viewHolder.context);
                                final View layout = factory.inflate(R.layout.view_sharepost_container, null);

                                viewHolder.commentCountText = (TextView) layout.findViewById(R.id.sharedMessage);
                                viewHolder.commentCountText.setText(message.bodyText);
                                viewHolder.replyCountText = (TextView) layout.findViewById(R.id.sharedPersonName);
                                viewHolder.replyCountText.setSingleLine();
                                viewHolder.replyCountText.setText(message.displayName);

                                viewHolder.followText = (TextView) layout.findViewById(R.id.sharePostedToTextView);
                                viewHolder.followText.setVisibility(View.GONE);
                                viewHolder.followText = (TextView) layout.findViewById(R.id.sharePostedToPersonName);
                                viewHolder.followText.setVisibility(View.GONE);

                                viewHolder.commentIcon = (ImageView) layout.findViewById(R.id.sharedPersonProfileImage);

                                String imageUrl = TibbrUtils.extractUrlField(message.profileImageUrl, 1);
                                imageUrl = imageUrl.replace("_small", "_original");

                                imageLoader.id(viewHolder.commentIcon).image(imageUrl, false, true, 0, R.drawable.ic_missing_people_image_medium);

                                viewHolder.shareText = (TextView) layout.findViewById(R.id.sharedTimeText);
                                viewHolder.shareText.setText(viewHolder.imageLoader.formatRelativeDateTime(message.createdAtText));

                                viewHolder.deleteText = (TextView) layout.findViewById(R.id.sharelikeCountView);
                                // Likes and replies here carry a " . " prefix, unlike on the
                                // shared-post card.
                                viewHolder.deleteText.setText(" . " + message.likesText);

                                viewHolder.editText = (TextView) layout.findViewById(R.id.sharePostedToPersonName);
                                viewHolder.editText.setSingleLine();
                                viewHolder.editText.setText(message.embeddedUserName);


                                viewHolder.unfollowText = (TextView) layout.findViewById(R.id.sharereplyCountView);
                                viewHolder.unfollowText.setText(" . " + message.repliesText);

                                viewHolder.flagText = (TextView) layout.findViewById(R.id.shareViewFullPost);
                                viewHolder.bottomContainer.addView(layout);
                                viewHolder.flagText.setOnClickListener(new TabletMessageViewHolderCommunityDialogClickListener(viewHolder, message));

                            }

                        }
                        catch (Exception e)
                        {
                            // Any binding failure is logged and then finishes the host screen. The
                            // cast assumes the context is an Activity; if it is not, the
                            // ClassCastException reaches the outer catch.
                            e.printStackTrace();
                            viewHolder.utils.logExceptionReport(viewHolder.simpleName, e);
                            Log.e(viewHolder.simpleName, e.toString());
                            ((Activity)viewHolder.context).finish();
                        }
                    } catch(Exception ex) {
                        // Catches what the inner handler itself throws, including a host that is
                        // not an Activity.
                        ex.printStackTrace();
                        AppLogger.logError("TabletMessageDataSource:getView Exception", ex);
                    }
                    
                    // Profile headers and HORIZONTALLARGE rows span two grid columns, and all
                    // others span one. mentionText must not be null, since this test sits outside
                    // both try blocks.
                    if(message.mentionText.equalsIgnoreCase("HORIZONTALLARGE") || message.mentionText.equalsIgnoreCase("PEOPLEINFOCONTAINER")) {
                        layoutParams.span = 2;
                    }
                    else
                        layoutParams.span = 1;
                }
                view.setLayoutParams(layoutParams);
            }
            else {
                
                // Question-screen rows: several holder fields are set to the same view, so any of
                // those names reaches one widget.
                AnswerTabletMessageViewHolder viewHolder;

                if (view == null) {

                    LayoutInflater inflater = LayoutInflater.from(this.context);

                    view = inflater.inflate(layoutResId, parent, false);

                    viewHolder = new AnswerTabletMessageViewHolder();
                    viewHolder.bodyText2 = (TextView) view.findViewById(R.id.tv_tib);
                    viewHolder.voteLayout = (RelativeLayout) view.findViewById(R.id.listRowMessageContainer);
                    viewHolder.authorImage = (ImageView) view.findViewById(R.id.profileImage);
                    viewHolder.iconView = viewHolder.vipIcon = (ImageView) view.findViewById(R.id.vipIcon);
                    viewHolder.messageText = viewHolder.authorNameText = (LinkEnabledTextView) view.findViewById(R.id.byUserName);
                    viewHolder.recipientText = (TextView) view.findViewById(R.id.sub_people_more);
                    viewHolder.footerText = (TextView) view.findViewById(R.id.people_sub_name);
                    viewHolder.avatarImage = (ImageView) view.findViewById(R.id.people_sub_icon);
                    viewHolder.attachmentIcon = (ImageView) view.findViewById(R.id.people_sub_vip_icon);
                    viewHolder.ccText = (TextView) view.findViewById(R.id.createdAt);
                    viewHolder.bccText = (TextView) view.findViewById(R.id.editedTextView);
                    viewHolder.shareCountText = (TextView) view.findViewById(R.id.sharedPostCount);
                    viewHolder.highlightText = (TextView) view.findViewById(R.id.shareALinkOrCommentTextView);
                    viewHolder.commentsLabel = viewHolder.likesLabel = (TextView) view.findViewById(R.id.dot);
                    viewHolder.commentCountText = (TextView) view.findViewById(R.id.dotReply);
                    viewHolder.headerLayout  = viewHolder.moreOptionsLayout = (RelativeLayout) view.findViewById(R.id.seeMorePoll);
                    viewHolder.moreOptionsText = (TextView) view.findViewById(R.id.showMore);
                    viewHolder.countText = viewHolder.rsvpTextView = (TextView) view.findViewById(R.id.calenderRSVPTextView);
                    viewHolder.replyLayout = (RelativeLayout) view.findViewById(R.id.endOfNewActivity);
                    viewHolder.commentCountView = (TextView) view.findViewById(R.id.replies);
                    viewHolder.moreActionIcon = (ImageView) view.findViewById(R.id.messageActionsImageView);
                    viewHolder.pollLayout = (RelativeLayout) view.findViewById(R.id.questionsContainer);
                    viewHolder.flagIcon = (ImageView) view.findViewById(R.id.privateMessageLock);
                    viewHolder.creatorText = (TextView) view.findViewById(R.id.showRSVPStatusTextView);
                    viewHolder.countView = viewHolder.likeCountText = viewHolder.likeCountLabel = (TextView) view.findViewById(R.id.likesCount);
                    viewHolder.starButton = (ImageView) view.findViewById(R.id.starImageView);
                    viewHolder.starredIcon = (ImageView) view.findViewById(R.id.unStarImageView);
                    viewHolder.pinIcon = viewHolder.pinIcon2 = (ImageView) view.findViewById(R.id.showMapButton);
                    viewHolder.commentText = viewHolder.locationText = (TextView) view.findViewById(R.id.userLocationText);
                    viewHolder.dateText = (TextView) view.findViewById(R.id.tv_link);
                    viewHolder.authorText = (TextView) view.findViewById(R.id.linkTitle);
                    viewHolder.bodyText = (TextView) view.findViewById(R.id.linkDescription);
                    viewHolder.attachmentIcon2 = (ImageView) view.findViewById(R.id.linkIcon);
                    viewHolder.messageLinkText = (LinkEnabledTextView) view.findViewById(R.id.calendarTibTextView);
                    viewHolder.eventDateText = (TextView) view.findViewById(R.id.calendarMonthTextView);
                    viewHolder.eventTitleText =(TextView) view.findViewById(R.id.calendarDateTextView);
                    viewHolder.eventLocationText = (TextView) view.findViewById(R.id.calendarStartDateTimeTextView);
                    viewHolder.eventDurationText = viewHolder.eventStartText = (TextView) view.findViewById(R.id.calendarEventDurationTextView);
                    viewHolder.eventIcon1 = (ImageView) view.findViewById(R.id.calendarEventDurationIcon);
                    viewHolder.eventIcon2 = (ImageView) view.findViewById(R.id.locationCalIcon);
                    viewHolder.eventEndText = (TextView) view.findViewById(R.id.calendarEventLocationTextView);
                    viewHolder.categoryText = (TextView) view.findViewById(R.id.calendarMoreInfoTextView);
                    viewHolder.contentLayout = viewHolder.eventLayout = (RelativeLayout) view.findViewById(R.id.calenderContainer);
                    viewHolder.actionLayout = viewHolder.queryLayout = (RelativeLayout)view.findViewById(R.id.queryContainer);
                    viewHolder.acceptedAnswerText = (TextView) view.findViewById(R.id.answerByTextView);
                    viewHolder.labelText = (TextView) view.findViewById(R.id.moreAnswerTextView);
                    viewHolder.metaLayout = (RelativeLayout) view.findViewById(R.id.questionsContainer);
                    viewHolder.endedText = (TextView) view.findViewById(R.id.expirePollDetails);
                    viewHolder.imageGallery = (Gallery) view.findViewById(R.id.gallery);
                    viewHolder.attachmentContainer = viewHolder.fileAttachmentContainer = (LinearLayout) view.findViewById(R.id.fileAssetContainer);
                    viewHolder.dotsLayout = (LinearLayout) view.findViewById(R.id.paggingContainer);
                    viewHolder.checkBoxesContainer = (LinearLayout) view.findViewById(R.id.checkBoxesContainer);
                    viewHolder.buttonContainer = viewHolder.radioButtonContainer = (LinearLayout) view.findViewById(R.id.radioButtonContainer);
                    viewHolder.likeButton = viewHolder.likeImage = (ImageView) view.findViewById(R.id.likes_count_icon_sel);
                	viewHolder.likedIcon = viewHolder.unlikeImage = (ImageView) view.findViewById(R.id.likes_count_icon);
                	viewHolder.actionContainer = (RelativeLayout) view.findViewById(R.id.checkBoxContainer);
                	viewHolder.attachmentContainer = (LinearLayout) view.findViewById(R.id.fileAssetContainer);
                	viewHolder.commentContainer = viewHolder.linkContainer = (LinearLayout) view.findViewById(R.id.linkContainer);
                	viewHolder.shareIcon = (ImageView) view.findViewById(R.id.linkIconPlay);
                	viewHolder.firstNameView = viewHolder.firstLinkedText = (LinkEnabledTextView) view.findViewById(R.id.likeFirstNameTextView);
                	viewHolder.linkFooterView = viewHolder.secondLinkedText = (LinkEnabledTextView) view.findViewById(R.id.likeSecondUserNameTextView);
                	viewHolder.linkBodyText2 = viewHolder.thirdLinkedText = (LinkEnabledTextView) view.findViewById(R.id.likeSecondNameTextView);
                	viewHolder.separatorView = viewHolder.firstFooterText = (TextView) view.findViewById(R.id.andTextView);
                	viewHolder.andLabel = viewHolder.secondFooterText = (TextView) view.findViewById(R.id.likeThisTextView);
                	viewHolder.actionsLayout = (LinearLayout) view.findViewById(R.id.table);
                	viewHolder.likeButtonLayout = (RelativeLayout) view.findViewById(R.id.likeunlikecontainer);
                	viewHolder.muteLayout = (RelativeLayout) view.findViewById(R.id.starunstarcontainer);
                	viewHolder.hideLayout = (RelativeLayout) view.findViewById(R.id.replycontainer);
                	viewHolder.commentIcon = (ImageView) view.findViewById(R.id.replyIcon);
                	viewHolder.deleteButtonLayout = (RelativeLayout) view.findViewById(R.id.deletecontainer);
                	viewHolder.priorityLayout = viewHolder.sharedPostContainer = (RelativeLayout) view.findViewById(R.id.sharePostsContainer);
                	viewHolder.attachmentScroll = (HorizontalScrollView) view.findViewById(R.id.resourcesContainer);
                	viewHolder.resourcesScroll2 = (HorizontalScrollView) view.findViewById(R.id.meetingContainer);
                	viewHolder.bottomLayout = (RelativeLayout) view.findViewById(R.id.eogContainer);
                	viewHolder.unreadLayout = (RelativeLayout) view.findViewById(R.id.ans_unreadLayout);
                    viewHolder.upvoteIcon = (ImageView) view.findViewById(R.id.plusImageView);
                    viewHolder.downvoteIcon = (ImageView) view.findViewById(R.id.minusImageView);
                	viewHolder.answerCountText = (TextView) view.findViewById(R.id.voteCount);
                	viewHolder.moreLayout = (RelativeLayout) view.findViewById(R.id.answerVotecontainer);
                	// The placeholder avatar is set only when the row is inflated.
                	ImageView imageView = (ImageView)view.findViewById(R.id.profileImage);
                	imageView.setImageResource(R.drawable.ic_missing_people_image_medium);
                    view.setTag(viewHolder);
                } else {
                    // A recycled row has its texts emptied before the new bind.
                    viewHolder = (AnswerTabletMessageViewHolder) view.getTag();
                    viewHolder.bodyText2.setText("");
                    viewHolder.messageText.setText("");
                    viewHolder.recipientText.setText("");
                    viewHolder.commentCountView.setText("");
                    viewHolder.eventDateText.setText("");
                    viewHolder.eventTitleText.setText("");
                    viewHolder.eventLocationText.setText("");
                    viewHolder.eventDurationText.setText("");
                    viewHolder.eventEndText.setText("");
                    viewHolder.categoryText.setText("");                  
                }

                Message2 message = items.get(position);

                viewHolder.messageSource = sourceTag;
                try {
                    // A binding failure is logged, and the row is left as it was cleared or
                    // inflated.
                    viewHolder.bindMessage(this.context, message, this.imageLoader, view, self, position);


                } catch(Exception ex) {
                    ex.printStackTrace();
                    AppLogger.logError("TabletMessageDataSource:getView Exception", ex);
                }
            }      
        } else if (listType.equals("TIBBR_MESSAGE_DETAILS") ) {            

            // Reply rows for message detail screens. The replies of
            // UIQueryMessageDetailTabletScreen take the next branch, which differs only in
            // skipping the subject inheritance.
            if(!(this.context instanceof UIQueryMessageDetailTabletScreen)) {

                replyHolder = null;
                if (view == null) {

                    LayoutInflater inflater = LayoutInflater.from(this.context);

                    view = inflater.inflate(layoutResId, parent, false);

                    replyHolder = new TabletReplyViewHolder(this.context);
                    replyHolder.actionMenu = this.listener;
                    replyHolder.avatarView = (ImageView) view.findViewById(R.id.reply_profileImage);
                    replyHolder.replyPathView = (LinkEnabledTextView) view.findViewById(R.id.reply_byUserName);
                    replyHolder.messageBodyView = (TextView) view.findViewById(R.id.reply_tibMsg);
                    replyHolder.timeView = (TextView) view.findViewById(R.id.reply_createdAt);                    
                    replyHolder.locationTextView = (TextView) view.findViewById(R.id.userLocationText);
                    replyHolder.containerLayout = (RelativeLayout) view.findViewById(R.id.layoutForReply);
                    replyHolder.locationIconView = (ImageView) view.findViewById(R.id.showMapButton);
                    replyHolder.imageGallery = (Gallery) view.findViewById(R.id.gallery);
                    replyHolder.singleImageView = (ImageView) view.findViewById(R.id.singleImageAssetView);
                    replyHolder.imageContainer = (RelativeLayout) view.findViewById(R.id.imageContainer);
                    replyHolder.imageDotsLayout = (LinearLayout) view.findViewById(R.id.paggingContainer);
                    replyHolder.attachmentLayout = (LinearLayout) view.findViewById(R.id.fileAssetContainer);
                    replyHolder.linkScrollView = (HorizontalScrollView) view.findViewById(R.id.linkContainerScroll);
                    replyHolder.firstLikerView = (LinkEnabledTextView) view.findViewById(R.id.likeFirstNameTextView);
                    replyHolder.secondLikerView = (LinkEnabledTextView) view.findViewById(R.id.likeSecondUserNameTextView);
                    replyHolder.moreLikersView = (LinkEnabledTextView) view.findViewById(R.id.likeSecondNameTextView);
                    replyHolder.likersAndView = (TextView) view.findViewById(R.id.andTextView);
                    replyHolder.likesThisView = (TextView) view.findViewById(R.id.likeThisTextView);
                    replyHolder.likeCountView = (TextView) view.findViewById(R.id.likeCountView);
                    replyHolder.replyButton = (TextView) view.findViewById(R.id.replyCountView);
                    replyHolder.moreActionView = (ImageView) view.findViewById(R.id.showActionsMenu);
                    replyHolder.deleteButton = (ImageView) view.findViewById(R.id.deleteTabletReply);
                    replyHolder.resourceScrollView = (HorizontalScrollView) view.findViewById(R.id.resourcesContainer);
                   

                    view.setTag(replyHolder);
                } else {
                    // A recycled row has its author and time texts emptied and its single image
                    // hidden before binding.
                    replyHolder = (TabletReplyViewHolder) view.getTag();
                    replyHolder.replyPathView.setText("");
                    replyHolder.timeView.setText("");
                    replyHolder.singleImageView.setVisibility(View.GONE);
                }


                try {
                    Message2 message = items.get(position);
                    
                    // replies without their own subjects inherit those of the selected message
                    if(message.parentId != -1 && message.parentId != 0 && message.subjects.isEmpty()) 
                        message.subjects = selectedMessage.subjects;
                    
                    replyHolder.bind(message, self, imageLoader, view);
                } catch(Exception ex) {
                    ex.printStackTrace();
                    AppLogger.logError("TabletMessageDataSource:getView Exception", ex);
                }
            }
            else {

                replyHolder = null;
                if (view == null) {

                    LayoutInflater inflater = LayoutInflater.from(this.context);

                    view = inflater.inflate(layoutResId, parent, false);

                    replyHolder = new TabletReplyViewHolder(this.context);
                    replyHolder.actionMenu = this.listener;
                    replyHolder.avatarView = (ImageView) view.findViewById(R.id.reply_profileImage);
                    replyHolder.replyPathView = (LinkEnabledTextView) view.findViewById(R.id.reply_byUserName);
                    replyHolder.messageBodyView = (TextView) view.findViewById(R.id.reply_tibMsg);
                    replyHolder.timeView = (TextView) view.findViewById(R.id.reply_createdAt);                    
                    replyHolder.locationTextView = (TextView) view.findViewById(R.id.userLocationText);
                    replyHolder.containerLayout = (RelativeLayout) view.findViewById(R.id.layoutForReply);
                    replyHolder.locationIconView = (ImageView) view.findViewById(R.id.showMapButton);
                    replyHolder.imageGallery = (Gallery) view.findViewById(R.id.gallery);
                    replyHolder.singleImageView = (ImageView) view.findViewById(R.id.singleImageAssetView);
                    replyHolder.imageContainer = (RelativeLayout) view.findViewById(R.id.imageContainer);
                    replyHolder.imageDotsLayout = (LinearLayout) view.findViewById(R.id.paggingContainer);
                    replyHolder.attachmentLayout = (LinearLayout) view.findViewById(R.id.fileAssetContainer);
                    replyHolder.linkScrollView = (HorizontalScrollView) view.findViewById(R.id.linkContainerScroll);
                    replyHolder.firstLikerView = (LinkEnabledTextView) view.findViewById(R.id.likeFirstNameTextView);
                    replyHolder.secondLikerView = (LinkEnabledTextView) view.findViewById(R.id.likeSecondUserNameTextView);
                    replyHolder.moreLikersView = (LinkEnabledTextView) view.findViewById(R.id.likeSecondNameTextView);
                    replyHolder.likersAndView = (TextView) view.findViewById(R.id.andTextView);
                    replyHolder.likesThisView = (TextView) view.findViewById(R.id.likeThisTextView);
                    replyHolder.likeCountView = (TextView) view.findViewById(R.id.likeCountView);
                    replyHolder.replyButton = (TextView) view.findViewById(R.id.replyCountView);
                    replyHolder.moreActionView = (ImageView) view.findViewById(R.id.showActionsMenu);
                    replyHolder.deleteButton = (ImageView) view.findViewById(R.id.deleteTabletReply);
                    replyHolder.resourceScrollView = (HorizontalScrollView) view.findViewById(R.id.resourcesContainer);
                   

                    view.setTag(replyHolder);
                } else {
                    replyHolder = (TabletReplyViewHolder) view.getTag();
                    replyHolder.replyPathView.setText("");
                    replyHolder.timeView.setText("");
                    replyHolder.singleImageView.setVisibility(View.GONE);
                }


                try {
                    Message2 message = items.get(position);
                    replyHolder.bind(message, self, imageLoader, view);
                } catch(Exception ex) {
                    ex.printStackTrace();
                    AppLogger.logError("TabletMessageDataSource:getView Exception", ex);
                }
            }

        }

        return view;        
    }    

    /**
     * caller is cast to Exception, so a non-null caller of another type throws ClassCastException.
     * Certificate failures are routed by tag to a retry code. Other failures, and a null caller,
     * only hide the progress view, which must exist for a null caller.
     */
    @Override
    public void onRequestFailed(Object caller, IURLRequest request) {

        if(caller != null)
        {
            Exception e = (Exception) caller;
            // a missing client certificate is reported per request kind
            if(e!=null && e.getMessage()!=null && e.getMessage().contains("No peer certificate") && request!=null && request.getRequestTag()!=null && request.getRequestTag().contains("unreadMessageCall"))
            {
                handler.sendEmptyMessage(msgUnreadFailed);
            } 
            else if(e!=null && e.getMessage()!=null && e.getMessage().contains("No peer certificate") && request!=null && request.getRequestTag()!=null && request.getRequestTag().contains("TIBBR_PEOPLE_INFO_SHARED"))
            {
                // The shared-info tag must be tested before TIBBR_PEOPLE_INFO:
                // "TIBBR_PEOPLE_INFO_SHARED" contains "TIBBR_PEOPLE_INFO", so the other order
                // would send code 104 for both.
                handler.sendEmptyMessage(msgPeopleSharedFailed);
            } 
            else if(e!=null && e.getMessage()!=null && e.getMessage().contains("No peer certificate") && request!=null && request.getRequestTag()!=null && request.getRequestTag().contains("TIBBR_PEOPLE_INFO"))
            {
                handler.sendEmptyMessage(msgPeopleInfoFailed);
            } 
            else if(e!=null && e.getMessage()!=null && e.getMessage().contains("No peer certificate"))
            {
                // Any other certificate failure, list loads included, reloads the list through
                // code 102.
                handler.sendEmptyMessage(msgCertFailed);
            } 
            else if(progressView != null)
                progressView.getContainer().setVisibility(View.GONE);
        }
        else
            progressView.getContainer().setVisibility(View.GONE);

    }

    /**
     * Acts only on the two people-info tags, matched whole without regard to letter case, and
     * sends both through the handler so the next step runs on its thread. request and its tag must
     * not be null.
     */
    @Override
    public void onRequestFinished(IURLRequest request) {    

        Message message = new Message();
        if(request.getRequestTag().equalsIgnoreCase("TIBBR_PEOPLE_INFO_SHARED"))
        {
            message.what = 0;
            handler.sendMessage(message);
        }
        else if(request.getRequestTag().equalsIgnoreCase("TIBBR_PEOPLE_INFO"))
        {
            message.what = 1;
            handler.sendMessage(message);
        }

    }


}
