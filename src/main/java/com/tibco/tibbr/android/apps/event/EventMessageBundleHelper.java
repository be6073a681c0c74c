package com.tibco.tibbr.android.apps.event;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Handler;
import android.view.ActionMode;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.imageloader.ImageLoader;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.model.Attachment;
import com.tibco.tibbr.android.model.FileResource;
import com.tibco.tibbr.android.model.GeoLocation;
import com.tibco.tibbr.android.model.Message;
import com.tibco.tibbr.android.model.Poll;
import com.tibco.tibbr.android.model.PollOption;
import com.tibco.tibbr.android.model.Subject;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.request.PutRequestModel;
import com.tibco.tibbr.android.request.RequestTask;
import com.tibco.tibbr.android.request.ReverseGeocodeTask;
import com.tibco.tibbr.android.ui.LinkEnabledTextView;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;

@TargetApi(11)
public final class EventMessageBundleHelper implements IRequestDelegate {

    /**
     * Inner, not static: every Label holds a reference to its enclosing helper and can only be
     * created through one.
     */
    public final class Label {
        public String text;

        public Label(String text) {
            this.text = text;
        }
    }

    static int defaultIndex = -1;
    /**
     * Static, so one map is shared by every instance and outlives each helper and its Activity;
     * entries stay until removed. HashMap is unsynchronized, so use from more than one thread
     * needs outside locking. Raw types give no compile-time check of keys or values.
     */
    public static HashMap bundleCache = new HashMap<>();
    /**
     * Same sharing and threading rules as bundleCache.
     */
    public static HashMap bundleIndex = new HashMap<>();
    /**
     * Static, so this is one count shared by all instances, not one per helper.
     */
    static int instanceCount = 0;
    boolean isLoading;
    TextView titleView;
    String eventTitle;
    private String authorName;
    private String authorTitle;
    private String attachmentUrl;
    private String attachmentName;
    private String downloadTitle;
    private String downloadMessage;
    private HashMap selectedItems;
    private User selectedUser;
    private ArrayList<Subject> subjects;
    private String likeTag;
    private ActionMode.Callback actionModeCallback;
    private TextView attendeeCountView;
    private TextView notAttendingCountView;
    private ArrayList<User> attendingUsers;
    public ImageView avatarView;
    public ImageView thumbnailImageView;
    public TextView dateView;
    ArrayList<User> notAttendingUsers;
    boolean hasMore;
    boolean isDirty;
    LinearLayout attendeeAvatarContainer;
    int attendeeCount;
    public ProgressDialog progressDialog;
    EventListRequest eventData;
    ArrayList<User> likeUsers;
    String contentText;
    private ArrayList<String> attachmentIds;
    private ArrayList<String> attachmentMimeTypes;
    private ArrayList<String> attachmentFileNames;
    private TextView headerView;
    private LinkEnabledTextView bodyLinkView;
    private LinkEnabledTextView footerLinkView;
    private LinkEnabledTextView likersLinkView;
    private TextView bccView;
    private TextView ccView;
    private TextView locationView;
    private TextView timeView;
    private RelativeLayout bodyLayout;
    private RelativeLayout bottomLayout;
    private Button attendingButton;
    private Button notAttendingButton;
    private Button maybeButton;
    private Button forwardButton;
    private Button deleteButton;
    private SlidingDrawer actionsDrawer;
    private LinearLayout imageContainer;
    private LinearLayout attachmentLayout;
    private RelativeLayout footerLayout;
    private RelativeLayout likeUnlikeContainer;
    private RelativeLayout forwardLayout;
    private ListView commentsList;
    private ArrayList<User> likers;
    private ArrayList<User> invitedUsers;
    private PutRequestModel putRequest;
    private boolean hasPending;
    private RequestTask deleteRequest;
    private ArrayList<String> selectedItemIds;
    private String[] attachmentLinks;
    private ImageView previewView;
    String eventStart;
    private Poll poll;
    private GridView actionsGridView;
    private ImageView statusIcon;
    private RelativeLayout actionTitleContainer;
    private RelativeLayout colorLayout;
    private ImageView cancelIcon;
    private ImageView commentIcon;
    private String fileUrl;
    private LinearLayout statusLayout;
    private EventListRequest bundleSource;
    private EventListRequest attendeeData;
    private ArrayList<User> attendeeList;
    private ArrayList<User> memberList;
    private File cacheFile;
    private String cacheKey;
    private HttpGet downloadRequest;
    private HttpEntity httpEntity;
    private InputStream responseStream;
    private boolean isDownloading;
    private File downloadFile;
    private ImageLoader thumbnailLoader;
    Message message;
    private RelativeLayout emptyLayout;
    private TextView emptyView;
    private boolean checkedAll;
    /**
     * A long, the same type DownloadManager uses for the ids of enqueued downloads.
     */
    private long downloadId;
    private boolean isActionMode;
    private SlidingDrawer attendeeDrawer;
    private ImageView actionsImageView;
    private ImageView cancelButton;
    private TextView countView;
    private ArrayList<Subject> subjectList;
    private ImageView attachmentIcon;
    private TextView statusView;
    private LinearLayout contentProgress;
    TextView loadingText;
    private ReverseGeocodeTask geocodeTask;
    private String androidVersion;
    private float osVersion;
    private RelativeLayout searchLayout;
    private EditText pollInput;
    private int messageLength;
    private String plainText;
    String eventEnd;
    String eventLocation;
    int eventId;
    int authorId;
    String bundleTag;
    String bundleName;
    String bundleOwner;
    String authorTag;
    String messageText;
    /**
     * Both default to 0.0, which is itself a valid coordinate, so a zero value cannot mark a
     * location as unset.
     */
    double latitude;
    double longitude;
    ArrayList<GeoLocation> locations;
    ArrayList<User> users;
    ArrayList<String> tags;
    int position;
    String title;
    ImageView flagIcon;
    String defaultFilter = null;
    boolean requestPending = false;
    /**
     * These start as empty strings rather than null, so string calls on them need no null check
     * until they are reassigned.
     */
    private String customSubjectText = "";
    private String lastFilter = "";
    private String pendingAction = null;
    Message replyMessage = null;
    /**
     * ConcurrentHashMap rejects null keys and values, so a put with either throws
     * NullPointerException.
     */
    ConcurrentHashMap pendingRequests = new ConcurrentHashMap<>();
    private View anchorView = null;
    private PollOption selectedOption = null;
    ArrayList<CheckBox> checkBoxes = new ArrayList<>();
    private boolean hasShares = false;
    private int dirtyCount = 0;
    /**
     * Blank finals: every constructor must assign each of these view ids exactly once, or the
     * class does not compile.
     */
    final int headerViewId;
    final int bodyViewId;
    final int footerViewId;
    final int actionViewId;
    final int cancelViewId;
    final int confirmViewId;
    final int searchViewId;
    final int sortViewId;
    final int filterViewId;
    final int listViewId;
    final int gridViewId;
    final int menuViewId;
    final int replyViewId;
    final int attendeesViewId;
    final int likersViewId;
    final int attachmentsViewId;
    final int commentsViewId;
    final int locationViewId;
    final int dateViewId;
    final int statusViewId;
    final int titleViewId;
    private int pageIndex;
    private int pendingCount;
    private int columnCount;
    private int scrollPosition;
    private int bottomPadding;
    private int retryAction;
    private int closeAction;
    private int acceptAction;
    private int deleteAction;
    private int editAction;
    private int clearAction;
    private int attendingFailCode;
    private int maybeAttendingFailCode;
    private int deleteFailCode;
    private boolean hasHeader;
    AppSettings appConfig;
    public boolean isMarked;
    /**
     * As with pendingRequests, neither keys nor values may be null. Each cached View also keeps
     * its own Context reachable while it stays in the map.
     */
    private ConcurrentHashMap<Integer, View> viewCache;
    private View thumbnailOwner;
    HashMap<Integer, Object> attributeMap;
    ArrayList<Label> itemWrappers;
    public ArrayList<Attachment> attachmentItems;
    public ArrayList<FileResource> fileResources;
    private DownloadManager downloadManager;
    private String fileName;
    private String ogType;
    private View.OnClickListener attendingClickListener;
    private View.OnClickListener onActionClick;
    private int answerPollKey;
    private int geocoderFailCode;
    private Handler handler;
    BroadcastReceiver downloadReceiver;
    BroadcastReceiver attendeeReceiver;
    BroadcastReceiver refreshReceiver;
    BroadcastReceiver updateReceiver;
    private View.OnClickListener attachmentClickListener;
    public View.OnClickListener avatarClickListener;
    private View.OnClickListener likeClickListener;
    /**
     * Blank final, set once per constructor. Whatever Context is stored here stays reachable for
     * as long as this helper does.
     */
    final Context context;
    /**
     * Blank final of this same type, also fixed once per constructor.
     */
    final EventMessageBundleHelper parentHelper;
    public TibbrUtils tibbrUtils;
    /**
     * Not initialized here, so it is null until assigned. Once set, its increments are atomic
     * across threads.
     */
    private AtomicInteger requestCounter;
    Activity hostActivity;
    int attendeeId;
    ImageLoader imageLoader;
    private String sender;
    RelativeLayout rootLayout;
    private ImageLoader avatarLoader;
    IRequestDelegate requestDelegate;
    private RelativeLayout backgroundLayout;
}
