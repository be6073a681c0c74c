package com.tibco.tibbr.android.views;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Handler;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import com.imageloader.ImageLoader;
import com.tibco.tibbr.android.adapters.MessageDataSource;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.model.Attachment;
import com.tibco.tibbr.android.model.FileResource;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.request.RequestTask3;
import com.tibco.tibbr.android.request.ReverseGeocodeTask;
import com.tibco.tibbr.android.ui.LinkEnabledTextView;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;

/**
 * The annotation only silences lint for API 11 calls such as ActionMode; it adds no runtime check,
 * so callers must keep this class off older devices.
 */
@TargetApi(11)
public class ReplyViewHolder implements IRequestDelegate {
	/**
	 * These static maps are shared by every holder and keep their entries for the life of the
	 * process unless removed explicitly. They are raw types, so keys and values are not
	 * type-checked, and HashMap is unsynchronized, so access from more than one thread needs
	 * outside locking.
	 */
	public static HashMap imageCache = new HashMap<>();
	public static HashMap bitmapCache = new HashMap<>();
	public static HashMap editedMessages = new HashMap<>();
	/**
	 * A plain static int shared by all instances; increments are not atomic.
	 */
	static int instanceCount = 0;
	public TextView titleView;
	public LinearLayout headerLayout;
	public ImageView avatar;
	public TextView nameText;
	public ImageView likeIcon;
	public ImageView imageView;
	public Gallery imageGallery;
	public ViewGroup container;
	public LinearLayout attachmentContainer;
	public View divider;
	public RelativeLayout contentLayout2;
	public TextView descriptionText;
	public LinearLayout attachmentsLayout;
	public LinearLayout actionsLayout;
	public RelativeLayout actionsLayout2;
	public RequestTask3 requestTask;
	public TextView counterText;
	public RelativeLayout progressLayout;
	public RelativeLayout progressLayout2;
	public LinkEnabledTextView firstLikerView;
	public LinkEnabledTextView secondLikerView;
	public LinkEnabledTextView likerMoreView;
	public TextView likeCountText;
	public ImageView avatarView;
	private String[] imageUrls;
	private int imageCount;
	private ImageView[] dotViews;
	private MessageDataSource adapter;
	private ArrayList<String> imagePaths;
	private ArrayList<User> attachmentList;
	private ActionMode.Callback actionModeCallback;
	private long downloadId;
	private boolean expanded;
	private int maxRetries;
	private SlidingDrawer actionDrawer;
	private GridView actionsGrid;
	private ImageView closeButton;
	private TextView actionTitle;
	private ImageView arrowIcon;
	private RelativeLayout actionTitleContainer;
	private RelativeLayout footerLayout2;
	Message2 currentMessage;
	private ImageLoader imageLoader;
	public TextView countLabel;
	public RelativeLayout footerLayout;
	public ProgressDialog progressDialog;
	public RelativeLayout bottomLayout;
	public HorizontalScrollView attachmentScroll;
	public ImageView btnReload;
	private String locationName;
	private double latitude;
	private double longitude;
	private ReverseGeocodeTask geocodeTask;
	private ArrayList<String> pendingIds;
	private ArrayList<String> downloadUrlList;
	public LinkEnabledTextView authorLinkView;
	private int scrollPosition;
	private HttpGet request;
	private HttpEntity responseEntity;
	private InputStream inputStream;
	private String downloadPath;
	private boolean cancelled;
	private File downloadFile;
	public TextView nameView;
	public TextView subtitleView;
	int messageId;
	Message2 message;
	public TextView dateView;
	public ImageView iconView;
	public TextView bodyView;
	public TextView descriptionView;
	public ImageView photoView;
	public TextView timestampView;
	String errorText;
	String errorMessage;
	String defaultText;
	public ImageView likeButton;
	public String text;
	public RelativeLayout contentLayout;
	/**
	 * Taken from the class object, so the tag follows a rename of the class.
	 */
	private final String logTag = ReplyViewHolder.class.getSimpleName();
	/**
	 * These final fields, like mediaRequestCode, have no initializer, so every constructor must
	 * assign each of them exactly once or the class will not compile.
	 */
	final int itemWidth;
	final int itemHeight;
	final int msgUnlike;
	final int msgSendEmail;
	final int msgRemove;
	final int msgDeleteFailed;
	AppSettings defaultImages;
	public ArrayList<FileResource> recipients;
	public ArrayList<Attachment> assetModels;
	private DownloadManager downloadManager;
	private String currentUserLikeKey;
	private String acceptKey;
	public String filterTag;
	private String unacceptKey;
	private String mimeType;
	String assetId;
	String contentType;
	private final int mediaRequestCode;
	private int bytesRead;
	HashMap<Integer, Object> attachmentMap;
	private int downloadCode;
	private int retryCount;
	private int pageIndex;
	public Handler handler;
	public BroadcastReceiver downloadReceiver;
	private View.OnClickListener clickListener;
	public Context context;
	ReplyViewHolder holder;
	private TibbrUtils helper;
	public RelativeLayout container2;
	TextView progressText;
	/**
	 * Unlike instanceCount, this counter can be updated from several threads without a lock.
	 */
	AtomicInteger counter;
	private float osVersion; // Android OS version, used for memory management
}
