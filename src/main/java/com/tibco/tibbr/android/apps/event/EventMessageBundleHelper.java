/*
 * Binds one event message to the detail screen and keeps it in step with the server. The
 * constructor fetches the message by id from the list fragment's shared map. bindMessageData then
 * copies its author, subject, location and calendar fields, bindViews wires the passed layout and
 * the host activity's drawers, and three paged requests fetch the attending, not-attending and
 * maybe-attending users. Every request started here names this object as its delegate, and
 * onRequestFinished and onRequestFailed turn each request tag into a message code for one Handler,
 * which edits the model and views on the main thread. A failure mentioning a missing peer
 * certificate opens a dialog that can repeat the failed request or log the user out, and file
 * attachments are fetched on background tasks into a temporary or permanent folder on external
 * storage and then handed to a viewer.
 */
package com.tibco.tibbr.android.apps.event;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;
import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.callback.ImageOptions;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters.MessageActionAdapter;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.controllers.AudioPlayerActivity;
import com.tibco.tibbr.android.controllers.EmbeddedMessageScreen;
import com.tibco.tibbr.android.controllers.UIAddToMessageSubject;
import com.tibco.tibbr.android.controllers.UIAnnounceScreen;
import com.tibco.tibbr.android.controllers.UIGroupScreen;
import com.tibco.tibbr.android.controllers.UIPostEmail;
import com.tibco.tibbr.android.controllers.UIRemoveMessageSubject;
import com.tibco.tibbr.android.controllers.UIShowCustomList;
import com.tibco.tibbr.android.controllers.UIShowPeopleList;
import com.tibco.tibbr.android.controllers.UISubjectWallScreen;
import com.tibco.tibbr.android.controllers.UIUserWallScreenPager;
import com.tibco.tibbr.android.controllers.helpers.ListItemTagHandler;
import com.tibco.tibbr.android.controllers.helpers.showDownlodedFile;
import com.tibco.tibbr.android.controllers.tablet.OwnersSpecialisedScreenPhone;
import com.tibco.tibbr.android.model.Attachment;
import com.tibco.tibbr.android.model.FileResource;
import com.tibco.tibbr.android.model.GeoLocation;
import com.tibco.tibbr.android.model.KeyValue;
import com.tibco.tibbr.android.model.Link;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.Poll;
import com.tibco.tibbr.android.model.PollOption;
import com.tibco.tibbr.android.model.Subject2;
import com.tibco.tibbr.android.model.Subject;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.permissions.PermissionHelper;
import com.tibco.tibbr.android.request.FormSubmitTask;
import com.tibco.tibbr.android.request.PutRequestModel2;
import com.tibco.tibbr.android.request.PutRequestModel;
import com.tibco.tibbr.android.request.PutRequestTask;
import com.tibco.tibbr.android.request.RequestTask3;
import com.tibco.tibbr.android.request.RequestTask;
import com.tibco.tibbr.android.request.ReverseGeocodeTask;
import com.tibco.tibbr.android.ui.CircularImageView;
import com.tibco.tibbr.android.ui.LinkEnabledTextView;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.NotificationHelper;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.utilities.TlsSocketFactory;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.json.JSONObject;

/**
 * Every request started here reports back through the IRequestDelegate callbacks near the end of
 * the class. The API level 11 annotation covers calls such as startActionMode and the
 * android.content ClipboardManager, which need that level.
 */
@TargetApi(11)
public final class EventMessageBundleHelper implements IRequestDelegate {


	static int defaultIndex = -1;

	/**
	 * Shared by all instances. Before the add-people, remove-people, announce and share screens
	 * are launched, it is cleared and given a single entry mapping the message id to the message.
	 * The same id also travels to that screen as the "messageId" extra.
	 */
	public static HashMap bundleIndex = new HashMap();

	// Request code and id of the download notifications
	static int instanceCount = 0;


	IRequestDelegate requestDelegate;

	/**
	 * Besides formatting relative, calendar and duration dates, this utility object converts the
	 * 60 dp avatar size to pixels and performs the logout offered by the certificate error dialog.
	 * bindViews replaces the instance made in the constructor with a new one for the same context.
	 */
	public TibbrUtils dateFormatter;

	//context attribute
	final Context context;

	/**
	 * Always this same object, because the constructor assigns this. Code reaches fields through
	 * it and through the bare field name interchangeably, so both paths touch one state.
	 */
	final EventMessageBundleHelper parentHelper;

	/**
	 * Overwritten once per liker in bindMessageData, so it ends up holding the id of the last
	 * entry in the likers list. With likers of ids 7 and 9 it becomes 9, and it keeps its old
	 * value when there are no likers.
	 */
	int attendeeId;

	int pendingStatusId;

	private AtomicInteger requestCounter;

	/**
	 * Visible while the message actions contain likeTag, that is after the current user has liked
	 * the message, and hidden otherwise. avatarView is switched to the opposite state at the same
	 * time. toggleLike disables this view while an unlike request is sent.
	 */
	public ImageView attachmentIcon;

	/**
	 * Raw content of the message, copied in bindMessageData. It is parsed as HTML with the
	 * list-item tag handler to produce the title handed to the calendar editor.
	 */
	private String eventTitle;

	/**
	 * Id of the message object handed to the constructor. It serves only as the key into the list
	 * fragment's selectedMessageMap, and the object stored there, not the argument, is what gets
	 * shown.
	 */
	int eventIdNumber;

	/**
	 * Row of avatars for attending users. Handler code 14 clears it and adds one 60 dp circular
	 * image per user returned by attendeeData.
	 */
	LinearLayout attendeeAvatarContainer;

	/**
	 * Horizontal, indeterminate dialog built in bindViews. downloadCompleteReceiver dismisses it,
	 * and cancelling it removes the downloadId entry from the DownloadManager.
	 */
	public ProgressDialog progressDialog;

	/**
	 * Name of the attachment being handled, taken from the clicked file resource.
	 * downloadAttachment builds the target file from it, downloadToTempFile takes the temp file
	 * suffix from its last dot, and the no-viewer messages show the part from that dot on.
	 */
	String fileName;

	/**
	 * Content type of the attachment. FileOpenTask skips the download entirely while it is null,
	 * and the viewer intents use it as the data type.
	 */
	String mimeType;

	/**
	 * Activity that holds the RSVP sliding drawer and its four buttons. bindViews looks those
	 * views up here rather than in the passed layout.
	 */
	Activity hostActivity;

	/**
	 * Attending users from the first page of attendeeData, replaced by handler code 14. The
	 * attending row's click opens this list, while the arrow beside that row opens the calendar's
	 * attendingUsers instead.
	 */
	ArrayList<User> attendingUsers2;

	/**
	 * Calendar list of maybe-attending users, the same list object the message model holds.
	 * removeSelfFromAttendance and handler code 6 edit that model list, so the maybe row's list
	 * reflects local RSVP changes.
	 */
	private ArrayList<User> maybeAttendingUsers;

	/**
	 * Calendar list of users not attending, taken from the message in bindMessageData. The
	 * not-attending row's click opens it when its count label is non-zero, and its arrow opens it
	 * when the list is non-empty.
	 */
	private ArrayList<User> notAttendingUsers;

	
	/**
	 * Passed as the maximum of a poll option's progress bar when a vote change is confirmed. Code
	 * 2 hands over the current value and then adds one; code 3 hands over the current value and
	 * then subtracts one. With pageIndex 4, a recorded vote sets a maximum of 4 and leaves 5.
	 */
	int pageIndex;

	
	/**
	 * Relative URL of the file resource chosen in the preview dialog. DownloadTask downloads its
	 * full URL, and FileOpenTask derives both fileUrl and cacheKey from it before starting.
	 */
	String contentText;

	
	/**
	 * AQuery loader for the three attendee avatar rows. Each avatar's URL is field 3 of the user's
	 * profile image value, and a null result leaves the circle without an image.
	 */
	AQuery imageLoader;

	
	/**
	 * Request for the attending users, tagged "eventAttending". Handler code 14 reads its entries
	 * after onRequestFinished maps the tag.
	 */
	EventListRequest attendeeData;

	
	private Button attendingButton;

	private Button forwardButton;

	private Button deleteButton;

	private Button addToCalendarButton;

	/**
	 * Separator dot beside the like count. Each path that shows or hides dateView does the same to
	 * this view.
	 */
	private TextView headerView;

	private TextView ccView;

	private TextView bccView;

	/**
	 * Count label of the maybe-attending row. updateCounts and refreshLikers write it as the
	 * number followed by a space, which attendingLayoutListener trims before parsing.
	 */
	private TextView countView;

	/**
	 * Count label of the not-attending row, written by updateCounts and showOwnerImages in the
	 * same "number and space" form.
	 */
	private TextView notAttendingCountView;

	/**
	 * Count label of the attending row, written by updateCounts and handler code 14. A non-zero
	 * value lets a tap on the attending row open its list.
	 */
	TextView attendeeCountView;

	/**
	 * Shown in place of starIcon while the message actions contain "unstar", meaning the message
	 * is already starred. Handler codes 0 and 1 swap the two icons once the server confirms.
	 */
	private ImageView unstarIcon;

	private ImageView commentIcon;

	ImageView starIcon;

	/**
	 * Like icon shown while the current user has not liked the message. toggleLike disables it
	 * while the like request is sent.
	 */
	public ImageView avatarView;

	/**
	 * Holds the like count text (found as R.id.likesCount), not a date. It is hidden together with
	 * headerView when nobody likes the message.
	 */
	public TextView dateView;

	private SlidingDrawer actionDrawer;

	private RelativeLayout attendingContainer;

	private RelativeLayout footerLayout;

	private RelativeLayout bodyLayout;

	private LinearLayout backgroundLayout;

	private RelativeLayout colorLayout;

	/**
	 * Trimmed description of the last link on the message. bindMessageData overwrites it once per
	 * link, so only the last link is kept.
	 */
	String attachmentType;

	/**
	 * Holds the author's mobile field, copied in bindMessageData.
	 */
	String eventStart;

	/**
	 * The message on screen, looked up by id in the constructor. eventProvider is assigned the
	 * same object there, and the actions button and the like menu items copy one reference into
	 * the other. As a result, edits the handler makes through this field are seen when views read
	 * eventProvider.
	 */
	Message2 message = null;

	/**
	 * Read for its id by the email, add-people and announce cases of closeClickListener. Handler
	 * code 34 copies its subject list, and skips that step while this field is null.
	 */
	Message2 eventMessage;

	private float osVersion;

	/**
	 * OS version string cut to its first three characters before parsing in handler code 12.
	 * "4.4.2" becomes "4.4", which parses to 4.4 and selects updateLikeSummary, while "4.0.3"
	 * gives 4.0 and selects updateLikersDetail.
	 */
	private String androidVersion;

	/**
	 * Request that adds a poll option, tagged "addPoll". On success, handler code 4 replaces the
	 * message's question with the response this object holds.
	 */
	private PutRequestModel2 pollData;

	/**
	 * Subject list read by bindSubjects and refreshed from eventMessage in handler code 34. The
	 * header text and its click target both come from element 0.
	 */
	private ArrayList<Subject2> attachmentList2;

	/**
	 * When set, handler codes 2 and 3 first mark every option of the poll as "select" before
	 * applying the confirmed vote change to the pending options.
	 */
	private boolean hasPending;

	/**
	 * Maps a poll option id to the TextView showing its vote count. Codes 2 and 3 update the label
	 * of each option found here and then remove its entry, so each pending change is applied once.
	 */
	ConcurrentHashMap pendingRequests = new ConcurrentHashMap();

	private EditText pollInput;

	/**
	 * Reverse geocoding task created by lookupLocation. Handler codes 9 and 13 read its address
	 * and latitude to choose between a map search by address and a pin at raw coordinates.
	 */
	private ReverseGeocodeTask contentProvider;

	/**
	 * Latitude of the last geo location on the message, set in bindMessageData together with
	 * longitude. Both values feed lookupLocation and the geo URI fallback.
	 */
	double latitude;

	double longitude;

	/**
	 * Id of the DownloadManager entry that downloadCompleteReceiver filters on and that cancelling
	 * progressDialog removes.
	 */
	private long downloadId;

	/**
	 * File named after fileName in the app folder of external storage. downloadAttachment checks
	 * whether it already exists, and downloadCompleteReceiver opens it or passes it to the media
	 * scanner.
	 */
	private File downloadFile;

	/**
	 * Decides what downloadCompleteReceiver does with a finished download: false opens the file in
	 * a viewer, true posts a notification instead.
	 */
	private boolean isVisible;

	private SlidingDrawer actionsDrawer;

	/**
	 * Outcome text that DownloadTask toasts when no certificate error occurred. It holds the
	 * success text, the generic failure text, the server's error field, or the no-viewer text that
	 * names the file extension.
	 */
	private String downloadMessage;

	/**
	 * Id of the calendar event, copied from the message's calendar in bindMessageData and used to
	 * build every RSVP URL. It stays 0 when the message has no calendar.
	 */
	private int calendarEventId = 0;

	
	/**
	 * Address returned by the reverse geocoder, copied in handler codes 9 and 13. A non-null
	 * address with a matching latitude opens a map search for it.
	 */
	String defaultFilter = null;

	boolean busy = false;

	
	/**
	 * Geo locations of the message. bindMessageData keeps the coordinates and place of the last
	 * one and clears enabled if any of them sits at 0,0.
	 */
	ArrayList<GeoLocation> locations;


	/**
	 * Likers of the message; bindMessageData sets memberCount to its size.
	 */
	ArrayList<User> bundleMessages;


	HashMap<Integer, Object> attributeMap = new HashMap<>();


	/**
	 * One Label per subject display name, filled in subject order by bindViews and shown by the
	 * subjects list adapter.
	 */
	ArrayList<Label> itemWrappers = new ArrayList<>();


	/**
	 * Asset list, replaced by the message's assets when the server API version is below 4.1 and
	 * the message has image titles.
	 */
	public ArrayList<Attachment> bundleItems = new ArrayList<>();


	/**
	 * File resource list, replaced by the message's file resources when the server API version is
	 * 4.1 or above and the message has image titles.
	 */
	public ArrayList<FileResource> attachments = new ArrayList<>();


	private DownloadManager downloadManager = null;

	/**
	 * Error text from the server's JSON body when downloadToTempFile gets a non-200 response.
	 * FileOpenTask toasts it when it is not blank and no certificate error occurred.
	 */
	private String downloadTitle = null;

	/**
	 * Action string whose presence in the message actions means the user already likes the
	 * message. Handler code 11 adds it after a like, code 12 removes it after an unlike, and
	 * toggleLike sends an unlike while it is present.
	 */
	private String likeTag = "unlike";

	
	/** Handler message codes */
	final int headerViewId = 0;

	final int bodyViewId = 1;

	final int footerViewId = 2;

	final int actionViewId = 3;

	final int cancelViewId = 4;

	final int confirmViewId = 8;

	final int searchViewId = 5;

	final int sortViewId = 6;

	final int filterViewId = 7;

	final int listViewId = 9;

	final int gridViewId = 10;

	final int notifyViewId = 11;

	final int progressViewId = 12;

	final int errorViewId = 13;

	final int retryViewId = 14;

	final int closeViewId = 15;

	final int refreshViewId = 16;

	/**
	 * Codes 34 to 37 here match the literal values the handler tests. 34 re-applies like state and
	 * subjects and is posted by networkReceiver, 35 redraws the maybe-attending row and is posted
	 * by mediaReceiver, 36 follows a hide and 37 follows a show.
	 */
	final int deleteViewId = 34;

	final int archiveViewId = 35;

	final int markViewId = 36;

	final int replyViewId = 37;

	
	/** Failure codes passed on to showCertificateErrorDialog */
	private int acceptAction = 101;

	/**
	 * Posted when an "unstar" request fails with a missing peer certificate.
	 */
	private int retryAction = 102;

	/**
	 * Posted when an "answerPoll" request fails with a missing peer certificate.
	 */
	private int answerPollFailCode = 103;

	/**
	 * Used as the failure code of an "unanswerPoll" request that fails with a missing peer
	 * certificate.
	 */
	private int bottomPadding = 104;

	/**
	 * Failure code of an "attending" RSVP; the dialog's yes button sends rsvpAttending again.
	 */
	private int attendingFailCode = 105;

	/**
	 * Failure code of a "may_be_attending" RSVP; the dialog's yes button sends rsvpMaybeAttending
	 * again.
	 */
	private int maybeAttendingFailCode = 106;

	/**
	 * Used as the failure code of a "not_attending" RSVP; the dialog's yes button sends
	 * rsvpNotAttending again.
	 */
	private int maxWidth = 107;

	/**
	 * Failure code of a reverse geocoding request; yes runs lookupLocation again with the same
	 * coordinates.
	 */
	private int geocoderFailCode = 108;

	/**
	 * Failure code of a delete; yes repeats deleteMessage with its flag set to true.
	 */
	private int deleteFailCode = 109;

	/**
	 * Used as the failure code of a like request. Yes calls toggleLike(true), which picks like or
	 * unlike from the current actions.
	 */
	private int closeAction = 110;

	/**
	 * Used as the failure code of a show request; yes repeats sendVisibilityRequest with true.
	 */
	private int hideFailCode = 111;

	/**
	 * Used as the failure code of a hide request; yes repeats hideMessage with true.
	 */
	private int clearAction = 112;

	/**
	 * Used as the failure code of an "addPoll" request; yes runs addPollOption again, which reads
	 * pollInput afresh.
	 */
	private int likeFailCode = 113;

	/**
	 * Failure code of an unlike request; yes calls toggleLike(true).
	 */
	private int unlikeFailCode = 114;

	/**
	 * Posted by downloadToDirectory itself on a missing peer certificate; yes starts a new
	 * DownloadTask with true.
	 */
	private int downloadAction = 45;

	/**
	 * Posted by downloadToTempFile itself on a missing peer certificate; yes starts a new
	 * FileOpenTask with true.
	 */
	private int pendingCount = 90;

	private boolean pendingRating = false;

	/**
	 * Settings singleton. Only its secondBitmap is read here, as the image shown in the author
	 * view before the real avatar loads.
	 */
	AppSettings appConfig = AppSettings.getInstance();

	/**
	 * Cleared when any of the message's geo locations has both coordinates exactly 0.
	 */
	public boolean enabled = true;

	/**
	 * Holds the author's office field.
	 */
	String bundleTag;

	
	/**
	 * Holds the author's login.
	 */
	String bundleSummary;

	

	
	String attendeeCount;

	
	/**
	 * Maps a poll option id to its ProgressBar. Handler codes 2 and 3 recolour and rescale each
	 * bar found here and then remove its entry.
	 */
	private ConcurrentHashMap<Integer, View> viewCache = new ConcurrentHashMap<Integer, View>();

	private View dividerView = null;

	/**
	 * Tag of the screen that opened this helper. The hide action is offered only when it equals
	 * "UIMYWALLMESSAGES", ignoring case.
	 */
	private String bundleOwner;

	/**
	 * Overlay taken from EventDetailActivity, null for any other host. Request starters show it
	 * with loadingText, and the handler hides it at the start of every message.
	 */
	RelativeLayout loadingOverlay;

	/**
	 * Bar hidden by bindMessageData when the message has actions but none of them is "msg_reply".
	 */
	private RelativeLayout bottomLayout;


	/**
	 * Handles the three RSVP buttons and the add-to-calendar button of the RSVP drawer. Every
	 * branch calls animateOpen on the drawer. The three RSVP branches send a PUT whose request tag
	 * equals the status string, so onRequestFinished turns it into handler code 5, 6 or 7.
	 */
	private View.OnClickListener attendingClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			PutRequestTask statusRequest = new PutRequestTask(context);
			statusRequest.delegate = EventMessageBundleHelper.this;
			// Caching stays off here, whereas the rsvp helpers used for certificate retries turn
			// it on.
			statusRequest.cacheable = false;
			contentLayout.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
			if (view == attendingButton) {
				rsvpDrawer.animateOpen();
				statusRequest.execute(TibbrUtils.buildFullUrl(ApiUrls.buildEventRsvpUrl(calendarEventId,
						"attending")), "attending");
			} else if (view == maybeButton) {
				rsvpDrawer.animateOpen();
				statusRequest.execute(TibbrUtils.buildFullUrl(ApiUrls.buildEventRsvpUrl(calendarEventId,
						"may_be_attending")), "may_be_attending");
			} else if (view == cantMakeItButton) {
				rsvpDrawer.animateOpen();
				statusRequest.execute(TibbrUtils.buildFullUrl(ApiUrls.buildEventRsvpUrl(calendarEventId,
						"not_attending")), "not_attending");
			} else if (view == addToCalendarButton) {
				rsvpDrawer.animateOpen();
				try {
					Intent intent = new Intent(Intent.ACTION_EDIT);
					intent.setType("vnd.android.cursor.item/event");
					// eventTitle may hold markup, so it is parsed as HTML with the list-item tag
					// handler before becoming the event title.
					intent.putExtra("title", Html.fromHtml(eventTitle, null, new ListItemTagHandler()));
					intent.putExtra("description", context.getResources().getString(
							R.string.more_details_text, message.calendar.moreInfo));
					// Month numbers are shifted down by one because Calendar counts months from 0,
					// so a start in March (month 3) is set as Calendar month 2. Seconds and
					// milliseconds keep the current time's values, since only five fields are set.
					Calendar beginTime = Calendar.getInstance();
					beginTime.set(TibbrUtils.getYear(message.calendar.startDateTime),
							TibbrUtils.getMonthNumber(message.calendar.startDateTime) - 1,
							TibbrUtils.getDayOfMonth(message.calendar.startDateTime),
							TibbrUtils.getHourOfDay(message.calendar.startDateTime),
							TibbrUtils.getMinuteOfHour(message.calendar.startDateTime));
					intent.putExtra("beginTime", beginTime.getTimeInMillis());
					Calendar endTime = Calendar.getInstance();
					// The end time rebuilds the same start fields and then adds the hours and
					// minutes of the duration. With a start of 10:15 and a duration of "1:30", the
					// end is 11:45. A duration without a colon fails at index 1, and the catch
					// turns that into the cannot-add toast.
					endTime.set(TibbrUtils.getYear(message.calendar.startDateTime),
							TibbrUtils.getMonthNumber(message.calendar.startDateTime) - 1,
							TibbrUtils.getDayOfMonth(message.calendar.startDateTime),
							TibbrUtils.getHourOfDay(message.calendar.startDateTime),
							TibbrUtils.getMinuteOfHour(message.calendar.startDateTime));
					// End time is the start plus the calendar's "H:MM" duration
					endTime.add(Calendar.HOUR, Integer.parseInt(message.calendar.duration.split(":")[0]));
					endTime.add(Calendar.MINUTE, Integer.parseInt(message.calendar.duration.split(":")[1]));
					intent.putExtra("endTime", endTime.getTimeInMillis());
					intent.putExtra("hasAlarm", 1);
					intent.putExtra("eventLocation", message.calendar.location);
					// startActivity returns as soon as the editor opens, so the success toast
					// appears before the user has saved anything.
					context.startActivity(intent);
					Toast.makeText(context, context.getResources().getString(
							R.string.tibbr_has_added_the_event_to_the_calendar_text), Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					Toast.makeText(context, context.getResources().getString(
							R.string.tibbr_cannot_add_to_the_calendar_error_text), Toast.LENGTH_LONG).show();
				}
			}
		}
	};


	/**
	 * Opens the user list behind a tapped attendance row. Count labels hold a number and a space,
	 * for example "3 ", so each text is trimmed before parsing, and a zero count opens nothing. A
	 * label that is not a number throws NumberFormatException.
	 */
	private View.OnClickListener attendingLayoutListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(v== parentHelper.attendingContainer){
				if (Integer.parseInt(parentHelper.attendeeCountView.getText().toString().trim()) != 0) {
					// The attending row uses attendingUsers2 from the attendee request, while the
					// other two rows use the calendar lists from the message model.
					openOwnersList(parentHelper.attendingUsers2,
							EventMessageBundleHelper.this.context.getString(R.string.calender_attending_action));
				}
			}else if(v == parentHelper.maybeAttendingContainer){
				if (Integer.parseInt(parentHelper.countView.getText().toString().trim()) != 0) {
					openOwnersList(parentHelper.maybeAttendingUsers,
							EventMessageBundleHelper.this.context.getString(R.string.calender_may_be_attending_text));
				}
			}else if(v == parentHelper.notAttendingContainer){
				if (Integer.parseInt(notAttendingCountView.getText().toString().trim()) != 0) {
					openOwnersList(notAttendingUsers,
							EventMessageBundleHelper.this.context.getString(R.string.calender_not_attending_text));
				}
			}
		}
	};


	/** Handler for updating the views once requests have completed. */
	private Handler handler = new Handler () {
		@Override
		public void handleMessage(Message msg) {
			
			// Every message, whatever its code, first hides the loading overlay when there is one.
			if (loadingOverlay != null) {
				loadingOverlay.setVisibility(View.GONE);
			}

			// The current user, as added to the attendance lists
			User attendee = new User();
			attendee.id = AppSettings.getLoggedInUserId();
			attendee.login = AppSettings.getLoggedInUserLoginName();
			attendee.displayName = AppSettings.getUserFullName();
			attendee.email = AppSettings.getUserEmail();

			// The current user, as added to the likers list
			User liker = new User();
			liker.id = AppSettings.getLoggedInUserId();
			liker.login = AppSettings.getLoggedInUserLoginName();
			liker.displayName = AppSettings.getUserFullName();
			liker.email = AppSettings.getUserEmail();
			liker.profileImageUrl = AppSettings.getLoggedInUserProfileImage();

			// Code 0 means a star succeeded. The starred icon shows, and the "star" action is
			// replaced by "unstar", so the next toggleStar call unstars. Code 1 below does the
			// reverse.
			if (msg.what == 0) {
				starIcon.setVisibility(View.GONE);
				unstarIcon.setVisibility(View.VISIBLE);
				message.actions.remove("star");
				message.actions.add("unstar");
				AppSettings.getInstance();
				new HashMap<>();
			} else if (msg.what == 1) {
				starIcon.setVisibility(View.VISIBLE);
				unstarIcon.setVisibility(View.GONE);
				message.actions.remove("unstar");
				message.actions.add("star");
				AppSettings.getInstance();
				new HashMap<>();
			}
			// Poll vote recorded
			else if (msg.what ==2) {
				
				Poll poll = message.question;
				ArrayList<PollOption> options = poll.options;
				
				// Both key sets are live views of ConcurrentHashMaps, whose iterators tolerate
				// removals made inside the loops, so each entry can be dropped as soon as it is
				// applied.
				Set<Integer> activeKeys = pendingRequests.keySet();
				Set<Integer> requestKeys = viewCache.keySet();

				if (hasPending) {
					if (poll != null && poll.options != null) {
						for (int k = 0; k < poll.options.size(); k++) {
							poll.options.get(k).actions = "select";

						}
					}

				}

				// For each pending option id, the matching poll option gains one vote and is
				// marked "unselect". updatePollOption copies its count into eventProvider's poll,
				// and then its vote label is rewritten.
				for (int i : activeKeys) {
					for (PollOption p : options) {
						if (p.id == i) {
							p.optionUsersCount++;
							p.actions = "unselect";

							updatePollOption(EventMessageBundleHelper.this, p);

							TextView newView = (TextView) pendingRequests
									.get(i);

							// Exactly one vote takes the singular string and any other count the
							// plural. A count going from 0 to 1 shows vote_text with 1; from 1 to
							// 2 it shows votes_text with 2.
							if (p.optionUsersCount == 1) {
								newView.setText(context
										.getResources()
										.getString(
												R.string.vote_text,
												Integer.valueOf(p.optionUsersCount)));
							} else {
								newView.setText(context
										.getResources()
										.getString(
												R.string.votes_text,
												Integer.valueOf(p.optionUsersCount)));
							}

							// Now remove the key from the update map
							pendingRequests.remove(i);

							break;

						}
					}
				}

				synchronized (requestKeys) {
					for (int i : requestKeys) {
						for (PollOption p : options) {
							if (p.id == i) {
	
								p.actions = "unselect";

								updatePollOption(EventMessageBundleHelper.this, p);

								ProgressBar progressBar = (ProgressBar) viewCache
										.get(i);
								// The old drawable's bounds are copied onto the green drawable so
								// it is drawn at the same size without waiting for a new layout
								// pass.
								Rect bounds = progressBar.getProgressDrawable()
										.getBounds();
								progressBar.setProgressDrawable(context.getResources()
										.getDrawable(
												R.drawable.progress_bar_status_green));
								progressBar.getProgressDrawable().setBounds(bounds);
								progressBar.setMax(pageIndex++);
								progressBar.setProgress(p.optionUsersCount);

								// Now remove the key from the update map
								viewCache.remove(i);

								break;
							}
						}

					}
				}
				
			}
			// Poll vote withdrawn
			else if (msg.what == 3) {
				Poll poll = message.question;
				ArrayList<PollOption> options = poll.options;
				
				Set<Integer> activeKeys = pendingRequests.keySet();
				Set<Integer> requestKeys = viewCache.keySet();

				if (hasPending) {
					if (poll != null && poll.options != null) {
						for (int k = 0; k < poll.options.size(); k++) {
							poll.options.get(k).actions = "select";

						}
					}

				}

				synchronized (activeKeys) {
					for (int i : activeKeys) {
						for (PollOption p : options) {
							if (p.id == i) {
								// A count already at 0 stays at 0.
								if (p.optionUsersCount > 0) {
									p.optionUsersCount--;
								}
								p.actions = "select";

								updatePollOption(EventMessageBundleHelper.this, p);

								TextView newView = (TextView) pendingRequests
										.get(i);

								if (p.optionUsersCount == 1) {
									newView.setText(context
											.getResources()
											.getString(
													R.string.vote_text,
													Integer.valueOf(p.optionUsersCount)));
								} else {
									newView.setText(context
											.getResources()
											.getString(
													R.string.votes_text,
													Integer.valueOf(p.optionUsersCount)));
								}

								// Now remove the key from the update map
								pendingRequests.remove(i);

								break;

							}
						}
					}

				}

				synchronized (requestKeys) {
					for (int i : requestKeys) {
						for (PollOption p : options) {
							if (p.id == i) {
								p.actions = "select";
								updatePollOption(EventMessageBundleHelper.this, p);

								ProgressBar progressBar = (ProgressBar) viewCache
										.get(i);
								Rect bounds = progressBar.getProgressDrawable()
										.getBounds();
								progressBar.setProgressDrawable(context.getResources()
										.getDrawable(
												R.drawable.progress_bar_status_green));
								progressBar.getProgressDrawable().setBounds(bounds);
								progressBar.setMax(pageIndex--);
								progressBar.setProgress(p.optionUsersCount);

								// Now remove the key from the update map
								viewCache.remove(i);

								break;
							}
						}

					}
				}
				
			} else if (msg.what == 5) {
				// Remove self from the attendance lists and then add to attending
				removeSelfFromAttendance();
				
				// Code 5 means an "attending" RSVP succeeded. removeSelfFromAttendance has already
				// dropped the user from all three lists and lowered the count of the old status,
				// and the user is added here. With status "may_be_attending", a maybe count of 3
				// and an attending count of 4, the result is 2 and 5. refresh then rebinds the
				// model and reloads all three lists.
				message.calendar.attendingUsers.add(attendee);
				message.calendar.currentUserStatus = "attending";
					message.calendar.attendingCount = message.calendar.attendingCount+1;

				refresh();
			}
			else if (msg.what == 6) {
				// Remove self from the attendance lists and then add to may be attending
				removeSelfFromAttendance();
				// Same sequence for "may_be_attending". If the status was already maybe, the count
				// first loses one and then gains one, so it ends where it started.
				message.calendar.mayBeAttendingUsers.add(attendee);
				message.calendar.currentUserStatus = "may_be_attending";
				message.calendar.mayBeAttendingCount = message.calendar.mayBeAttendingCount+1;
				refresh();
			}
			else if (msg.what == 7) {
				// Remove self from the attendance lists and then add to not attending
				removeSelfFromAttendance();

				// Same sequence for "not_attending".
				message.calendar.notAttendingUsers.add(attendee);
				message.calendar.currentUserStatus = "not_attending";
				message.calendar.notAttendingCount = message.calendar.notAttendingCount+1;
				refresh();
			}
			else if (msg.what == 8) {
				// Code 8 follows every failed request, after any certificate-specific code, so the
				// overlay is hidden even when no dialog appears.
				if (loadingOverlay != null) {
					loadingOverlay.setVisibility(View.GONE);
				}
			}
			else if (msg.what == 9) {
				loadingOverlay.setVisibility(View.GONE);

				try {
					
					defaultFilter = contentProvider.address;
					// The address is used only when the geocoder's latitude equals the message
					// latitude exactly; a geo URI then searches for the encoded address at zoom
					// 14. Otherwise the raw pair is shown, for example "geo:51.5,-0.12". Any
					// failure, such as having no maps activity, is printed and ignored.
					if(defaultFilter != null && contentProvider.latitude == latitude ){
					String geoUri = "geo:0,0?q=" + Uri.encode(defaultFilter) + "&z=" + 14;
					context.startActivity(new Intent(android.content.Intent.ACTION_VIEW, 
					Uri.parse(geoUri)));
					}else{
						String geoUri = "geo:" + latitude + ","+ longitude;
						context.startActivity(new Intent(android.content.Intent.ACTION_VIEW, 
						Uri.parse(geoUri)));
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
				
				
			}
			else if (msg.what == 10) {
				// Code 10 means the delete succeeded. Wall screens are told to refresh through the
				// "refreshmywallaftermessagedelete" broadcast and the detail activity finishes.
				// Other hosts only get the overlay hidden.
				if (context instanceof EventDetailActivity) {
					Intent intentUserWall = new Intent("refreshmywallaftermessagedelete");
					parentHelper.context.sendBroadcast(intentUserWall);
					
					((EventDetailActivity)context).finish();
					
				}
				AppSettings.getInstance();
				new HashMap<>();
				
			}
			else if (msg.what == 11) {
			
				// Code 11 means a like succeeded. The user is added to likers, "like" becomes
				// "unlike", the count rises by one and the like line is redrawn.
				avatarView.setVisibility(View.GONE);
				attachmentIcon.setVisibility(View.VISIBLE);
				
				message.likers.add(liker);
				message.actions.remove("like");
				message.actions.add("unlike");
				dateView.setVisibility(View.VISIBLE);
				headerView.setVisibility(View.VISIBLE);
				message.likesCount++ ;
				// osVersion is compared with 4.1 to choose between the summary built from the
				// liker list and the detail built from likesCount.
				if (osVersion >= Float.valueOf("4.1")) {
					updateLikeSummary();
					if (message.likesCount>0) {
						dateView.setText("" + message.likesCount);
					}
				}else {
					updateLikersDetail();
					if (message.likers.size()>0) {
						dateView.setText("" + message.likers.size());
					}
				}
				AppSettings.getInstance();
				new HashMap<>();
				
			}else if (msg.what ==12) {
			
				// Code 12 means an unlike succeeded. Liker entries with the logged-in user's id
				// are removed, the actions swap back to "like" and the count drops by one.
				avatarView.setVisibility(View.VISIBLE);
				attachmentIcon.setVisibility(View.GONE);
				float osVersionFloat2;
				for (int i = 0; i < message.likers.size(); i++) {
			
					if(message.likers.get(i).id == AppSettings.getLoggedInUserId()){
						message.likers.remove(i);
					}
				}
				message.actions.remove("unlike");
				message.actions.add("like");
				message.likesCount-- ;
				androidVersion = AppSettings.getOsVersion();
				// The version string is cut to three characters so that values like "4.4.2" parse
				// as floats; "10" stays "10" and parses as 10.0.
				if(androidVersion.length()>3){
					androidVersion = androidVersion
						    .substring(0, 3);
				}
				osVersionFloat2= Float.valueOf(androidVersion);
				    
				if (osVersionFloat2 >= Float.valueOf("4.1")) {
					updateLikeSummary();
					// When the count or the list reaches 0, the count text and its dot disappear.
					if (message.likesCount==0) {
						dateView.setVisibility(View.GONE);
						headerView.setVisibility(View.GONE);
					} else {
						dateView.setVisibility(View.VISIBLE);
						headerView.setVisibility(View.VISIBLE);
							if (message.likesCount>0) {
								dateView.setText("" + message.likesCount);
							}
						}

				}else {
					updateLikersDetail();
					if (message.likers.size()==0) {
						dateView.setVisibility(View.GONE);
						headerView.setVisibility(View.GONE);
					} else {
						dateView.setVisibility(View.VISIBLE);
						headerView.setVisibility(View.VISIBLE);
							if (message.likers.size()>0) {
								dateView.setText("" + message.likers.size());
							}
					}
					
				}
				AppSettings.getInstance();
				new HashMap<>();
				
			}else if (msg.what ==13) {
				
				try {
					defaultFilter = contentProvider.address;
					if(defaultFilter != null && contentProvider.latitude == latitude ){
					String geoUri = "geo:0,0?q=" + Uri.encode(defaultFilter) + "&z=" + 14;
					context.startActivity(new Intent(android.content.Intent.ACTION_VIEW, 
					Uri.parse(geoUri)));
					}else{
						String geoUri = "geo:" + latitude + ","+ longitude;
						context.startActivity(new Intent(android.content.Intent.ACTION_VIEW, 
						Uri.parse(geoUri)));
					}
							
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}else if (msg.what ==16) {
				// Code 16 arrives when the maybe-attending list loads; refreshLikers redraws that
				// row from eventData.
				refreshLikers();
			}else if (msg.what ==15) {
				// Code 15 arrives when the not-attending list loads; showOwnerImages redraws that
				// row from bundleSource.
				showOwnerImages();
				
			}
			else if (msg.what ==34) {
				
				// Code 34, posted by networkReceiver, re-applies the like icons and the like line.
				// When eventMessage is set, it also copies that message's subjects into the model
				// and rebinds the subject header.
				if(message.actions.contains(likeTag)){
					attachmentIcon.setVisibility(View.VISIBLE);
					avatarView.setVisibility(View.GONE);
				}else{
					attachmentIcon.setVisibility(View.GONE);
					avatarView.setVisibility(View.VISIBLE);
				}
				
				if (osVersion >= Float.valueOf("4.1")) {
					updateLikeSummary();
				}else {
					updateLikersDetail();
				}
					
				
				if (eventMessage != null) {
					message.subjects = eventMessage.subjects;
					attachmentList2 = message.subjects;
					bindSubjects();
				}
				
				
			}else if (msg.what ==35) {
				// Code 35, posted by mediaReceiver, redraws the maybe-attending row.
				refreshLikers();
				
			}
			else if (msg.what == 14) {

			
				// Code 14 means the attending list loaded. The row is cleared first so repeated
				// loads after refresh do not stack avatars, and the count becomes the number of
				// entries received.
				parentHelper.attendeeAvatarContainer.removeAllViews();
				
				parentHelper.attendingUsers2 = parentHelper.attendeeData.entries;
				
				
				int total = parentHelper.attendingUsers2.size();
				parentHelper.attendeeCountView.setText(total + " ");
				
				for (int red = 0; red < total; red++) {

					
					CircularImageView circularImageView = (CircularImageView) LayoutInflater.from(
							parentHelper.context).inflate(R.layout.circular_image_container, null);
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
							parentHelper.dateFormatter.dpToPx(60), parentHelper.dateFormatter.dpToPx(60));
					circularImageView.setAdjustViewBounds(true);
					circularImageView.setPadding(0, 0, 0, 0);
					String avatarImage = TibbrUtils.extractUrlField(parentHelper.attendingUsers2.get(red).profileImageUrl,
							3);
					if (avatarImage != null) {
						parentHelper.imageLoader.id(circularImageView).image(avatarImage, false, true);
					}
					
					parentHelper.attendeeAvatarContainer.addView(circularImageView, layoutParams);

				}
				
			}
			else if (msg.what == acceptAction) {
				// Certificate failure codes, posted by onRequestFailed and the download methods,
				// all open the same dialog, which picks the retry from the code.
				showCertificateErrorDialog(acceptAction);
			} else if (msg.what == retryAction) {
				showCertificateErrorDialog(retryAction);
			} else if (msg.what == answerPollFailCode) {
				showCertificateErrorDialog(answerPollFailCode);
			} else if (msg.what == bottomPadding) {
				showCertificateErrorDialog(bottomPadding);
			} else if (msg.what == attendingFailCode) {
				showCertificateErrorDialog(attendingFailCode);
			} else if (msg.what == maybeAttendingFailCode) {
				showCertificateErrorDialog(maybeAttendingFailCode);
			} else if (msg.what == maxWidth) {
				showCertificateErrorDialog(maxWidth);
			} else if (msg.what == geocoderFailCode) {
				showCertificateErrorDialog(geocoderFailCode);
			} else if (msg.what == deleteFailCode) {
				showCertificateErrorDialog(deleteFailCode);
			} else if (msg.what == closeAction) {
				showCertificateErrorDialog(closeAction);
			} else if (msg.what == hideFailCode) {
				showCertificateErrorDialog(hideFailCode);
			} else if (msg.what == clearAction) {
				showCertificateErrorDialog(clearAction);
			} else if (msg.what == likeFailCode) {
				showCertificateErrorDialog(likeFailCode);
			} else if (msg.what == unlikeFailCode) {
				showCertificateErrorDialog(unlikeFailCode);
			} else if (msg.what == downloadAction) {
				showCertificateErrorDialog(downloadAction);
			} else if (msg.what == pendingCount) {
				showCertificateErrorDialog(pendingCount);
			}
			else if (msg.what ==36) {
				
				// Code 36 means a hide succeeded. As after a delete, the walls are asked to
				// refresh and the detail activity finishes.
				if(parentHelper.context instanceof EventDetailActivity){
					Intent intentUserWall = new Intent(	"refreshmywallaftermessagedelete");
					parentHelper.context.sendBroadcast(intentUserWall);
					((EventDetailActivity)context).finish();
				}
				
			}
			else if (msg.what ==37) {
				// Code 37 means a show succeeded. A toast confirms it and "unmute" is replaced by
				// "mute", so the actions menu offers hide rather than show where hide applies.
				Toast.makeText(
						context,
						context.getResources()
								.getString(
										R.string.message_unhide_alert_text),
						Toast.LENGTH_SHORT).show();
				
				message.actions.remove("unmute");
				message.actions.add("mute");
				
			}
			else if (msg.what ==4) {

				
				// Code 4 means a poll option was added. The server's poll replaces the message
				// question and the input is emptied if it still holds text.
				message.question = pollData.response;
				
				
				if(pollInput != null && pollInput.getText().length()>0){
					pollInput.setText("");
				}
			}
		}
	};


	/**
	 * Reacts to the reply-count broadcast registered in bindViews. A positive "replycount" extra
	 * shows the count views with the selected comment icon, while zero or a missing extra hides
	 * them. Nothing happens while ccView is null.
	 */
	BroadcastReceiver replyCountReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (ccView == null) {
				return;
			}
			if (intent.getIntExtra("replycount", 0) > 0) {
				bccView.setVisibility(View.VISIBLE);
				commentIcon.setImageResource(R.drawable.ic_tib_comments_selected);
				ccView.setVisibility(View.VISIBLE);
			} else {
				commentIcon.setImageResource(R.drawable.ic_tib_comments);
				bccView.setVisibility(View.GONE);
				ccView.setVisibility(View.GONE);
			}
			
			bccView.setText("" + intent.getIntExtra("replycount", 0));
		}
	};


	/**
	 * Posts handler code 34 so the like state and subjects are applied again on the main thread.
	 */
	BroadcastReceiver networkReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Message m = new Message();
			m.what = 34;
			handler.sendMessage(m);
		}
	};


	/**
	 * Posts handler code 35 so the maybe-attending row is redrawn on the main thread.
	 */
	BroadcastReceiver mediaReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			Message m = new Message();
			m.what = 35;
			handler.sendMessage(m);
		}
	};


	/**
	 * Receives every download-complete broadcast but acts only on the DownloadManager row whose id
	 * equals downloadId; when no such row exists, the cursor is just closed. The progress dialog
	 * is dismissed in either case.
	 */
	BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// check if the broadcast message is for our enqueued download
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(downloadId);
			Cursor c = downloadManager.query(query);
			if(progressDialog!=null){
				progressDialog.dismiss();
			}
			
			if (c.moveToFirst()) {
				int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
				if (DownloadManager.STATUS_SUCCESSFUL == c
						.getInt(columnIndex)) {

					// With isVisible false the file is opened at once. If no viewer exists, a
					// toast names the extension taken from the last dot of fileName.
					if (!isVisible) {

						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setDataAndType(Uri.parse("file://" + downloadFile),
								mimeType);
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						try {

							parentHelper.context.startActivity(i);
						} catch (Exception e) {
							downloadMessage = com.tibco.tibbr.android.apps.event.EventMessageBundleHelper.this.context
									.getResources()
									.getString(
											R.string.no_application_available_to_view_text)
									+ " "
									+ fileName.substring(
											fileName.lastIndexOf("."),
											fileName.length())
									+ " "
									+ com.tibco.tibbr.android.apps.event.EventMessageBundleHelper.this.context
											.getResources().getString(
													R.string.file_text);
							Toast.makeText(
									com.tibco.tibbr.android.apps.event.EventMessageBundleHelper.this.context,
									downloadMessage, Toast.LENGTH_LONG).show();
						}
					} else {
						// Notification Bar

						if (instanceCount == 100) {

							// Notification ids and request codes cycle from 1 to 100: the counter
							// is reset at 100 and then incremented, so the download after the
							// hundredth reuses id 1 and replaces that notification.
							instanceCount = 0;

						}
						instanceCount++;
						Intent intent1 = new Intent(EventMessageBundleHelper.this.context, showDownlodedFile.class);

						intent1.putExtra("filetype", mimeType);
						intent1.putExtra("filepath",
								Environment.getExternalStorageDirectory().getPath() + "/tibbr/" + fileName);

						// Each download gets a different request code, so each notification gets
						// its own PendingIntent carrying its own file path instead of sharing one.
						PendingIntent pIntent = PendingIntent.getActivity(EventMessageBundleHelper.this.context,
								instanceCount, intent1, 0);

						NotificationManager mNotificationManager = (NotificationManager) EventMessageBundleHelper.this.context
								.getSystemService(Context.NOTIFICATION_SERVICE);
						Notification noti = NotificationHelper.buildDownloadNotification(
								EventMessageBundleHelper.this.context, fileName, pIntent);
						mNotificationManager.notify(instanceCount, noti);

						// The media scanner is told about the saved file so it appears in media
						// listings.
						Intent intent2 = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						intent2.setData(Uri.fromFile(downloadFile));
						parentHelper.context.sendBroadcast(intent2);

					}
				} else {
					int status = c.getInt(columnIndex);
				}
			}
			c.close();
		}
	};


	/**
	 * Wired to the actions drawer's cancel button and close icon in bindViews. It clears the grid
	 * tint and closes the drawer when it is open, then acts on the clicked view's id. Ids not
	 * listed reach the default case and do nothing more.
	 */
	private View.OnClickListener closeClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			gridContainer.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
			if(actionsDrawer!=null && actionsDrawer.isOpened()){
				actionsDrawer.animateClose();
			}
			switch (v.getId()) {
			case R.id.emailButtom:
				Intent mailIntent = new Intent(context,UIPostEmail.class);
			    mailIntent.putExtra("messageId", eventMessage.id);
			    context.startActivity(mailIntent);

				break;
			case R.id.addButton:
				Intent addIntent = new Intent(context,UIAddToMessageSubject.class);
				// bundleIndex is cleared first so it holds only this message when the add screen
				// opens.
				bundleIndex.clear();
				bundleIndex.put(eventMessage.id, eventMessage);
			    addIntent.putExtra("fromview", "EVENTMESSAGEBUNDLEHELPER");
			    addIntent.putExtra("messageId", eventMessage.id);
				context.startActivity(addIntent);

				break;
			case R.id.copyLinkButton:
				  
				  // The copied link is the URL scheme, the domain and a fixed web path ending in
				  // the message id, so message 42 yields a link ending in "/42".
				  String linkUrl = (new StringBuilder()).append(AppSettings.getUrlScheme()).append(AppSettings.getDomainName()).append("/tibbr/#!/messages/").append(eventMessage.id).toString();
				  
				// Gets a handle to the clipboard service.
					android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
					// Sets the clipboard's contents to a user-visible String
					clipboard.setText(linkUrl);
		            
					// The custom dialog repeats the copied link and stays open until its OK button
					// is pressed, since touches outside it are ignored.
					final Dialog dialog =new Dialog(context,R.style.MyThemeDialogCustom); 
					dialog.setContentView(R.layout.dialog_box_copied_link);
					dialog.setCanceledOnTouchOutside(false);
					// set the custom dialog components - text and button
					TextView textView = (TextView) dialog.findViewById(R.id.dialogHeaderTextView);
					textView.setText(context.getResources().getString(R.string.you_have_copied_this_link_text));
					TextView linkTextView = (TextView) dialog.findViewById(R.id.messagelinkText);
					linkTextView.setText(linkUrl);
					Button okeyButton = (Button) dialog.findViewById(R.id.okeyButton);
					// if Okey button is clicked, close the custom dialog
					okeyButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					dialog.show();
					
				break;
			case R.id.hideButton:
				// Hiding asks for confirmation first; the OK button sends the visibility request
				// with its flag false.
				AlertDialog.Builder builder = new AlertDialog.Builder(
						context);
				builder.setMessage(context.getResources().getString(R.string.alert_hide_message_text));
				builder.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								sendVisibilityRequest(false);
							}
						});
				builder.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						});
				builder.show();
				

				break;
			case R.id.showButton:
				sendVisibilityRequest(false);
				break;
			case R.id.announcementButton:
				Intent intent = new Intent(context,UIAnnounceScreen.class);
				bundleIndex.clear();
				bundleIndex.put(eventMessage.id, eventMessage);
				intent.putExtra("fromview", "EVENTMESSAGEBUNDLEHELPER");
				intent.putExtra("messageId", eventMessage.id);
				context.startActivity(intent);

				break;
			default:
				break;
			}

		}
	};


	/**
	 * Opens the author's wall for message.userId. The name extras carry the literal strings
	 * "LoginName" and "Name".
	 */
	public View.OnClickListener onItemClick = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			Intent intent = new Intent(parentHelper.context, UIUserWallScreenPager.class);
			intent.putExtra("userId", message.userId);
			intent.putExtra("userName", "LoginName");
			intent.putExtra("displayName", "Name");
			intent.putExtra("isFromPeopleMenu", true);
			context.startActivity(intent);
		}
	};


	/**
	 * Same action as onItemClick.
	 */
	private View.OnClickListener onArchiveClick = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			Intent intent = new Intent(parentHelper.context, UIUserWallScreenPager.class);
			intent.putExtra("userId", message.userId);
			intent.putExtra("userName", "LoginName");
			intent.putExtra("displayName", "Name");
			intent.putExtra("isFromPeopleMenu", true);
			context.startActivity(intent);
		}
	};

	/**
	 * Shared by all instances. It is cleared and given only the embedded message before that
	 * message's detail screen is opened from the share card.
	 */
	public static HashMap bundleCache = new HashMap<>();

	boolean checkedAll;

	private String authorName;

	private String authorTitle;

	/**
	 * Text selection menu started by a long press on the message text. Its copy item leaves out
	 * the continue link of a shortened message.
	 */
	private ActionMode.Callback actionModeCallback;

	ArrayList<User> likeUsers;

	boolean isProcessing;

	ArrayList<User> attendingUsers;

	private ArrayList<String> attachmentNames;

	private ArrayList<String> attachmentMimeTypes;

	private ArrayList<String> attachmentIds;

	/**
	 * bindViews also stores this view as bodyLinkView and secondLikerNameView as footerLinkView,
	 * and the like summaries write through those aliases.
	 */
	private LinkEnabledTextView firstLikerNameView;

	private LinkEnabledTextView secondLikerUserName;

	private LinkEnabledTextView secondLikerNameView;

	private TextView andTextView;

	private TextView likeThisTextView;

	private TextView repliesView;

	private TextView replyDotView;

	private RelativeLayout likeUnlikeContainer;

	private RelativeLayout likeUsersNameContainer;

	private Button maybeButton;

	private Button cantMakeItButton;

	private Button cancelRsvpButton;

	/**
	 * RSVP drawer of the host activity. The RSVP buttons, the cancel button and the RSVP text all
	 * call animateOpen on it.
	 */
	private SlidingDrawer rsvpDrawer;


	private RelativeLayout maybeAttendingContainer;

	private RelativeLayout notAttendingContainer;

	private ListView subjectsList;

	private ArrayList<String> imageUrls;

	private String[] imageLinks;

	private GridView actionsGridView;

	private ImageView actionUserImageView;

	private RelativeLayout actionTitleContainer;

	private RelativeLayout gridContainer;

	private ImageView closeIcon;

	private ImageView replyIcon;

	private String ogType;

	private LinearLayout contentLayout;

	private AQuery viewQuery;

	private RelativeLayout messageRowLayout;

	private TextView messageTextView;

	/**
	 * True when at least one subject has the scope "broadcast". Such messages hide the reply
	 * container and the detail activity's reply bars.
	 */
	private boolean isBroadcast;

	private ImageView cancelButton;

	private ImageView actionsImageView;

	private ArrayList<Subject2> subjects;

	private LinearLayout tableLayout;

	TextView loadingText;

	private String apiVersionText;

	/**
	 * Server API version taken from its first three characters, so "4.2.1" becomes 4.2. At 4.1 or
	 * above the code uses file resources, the server like count and updateLikeSummary; below it,
	 * assets, the liker list size and updateLikersDetail.
	 */
	private float apiVersion;

	private RelativeLayout sharePostsContainer;

	/**
	 * Length of the message text before links are added. The copy item removes the continue link
	 * only when this exceeds 1500.
	 */
	private int messageLength;

	private String plainText;

	String fileUrl;

	int authorId;

	String bundleDescription;

	double rating;

	ArrayList<User> userList;

	ArrayList<String> bundleKeys;

	String categoryName;

	boolean isLoaded = false;

	Message2 eventProvider = null;

	ConcurrentHashMap requestMap = new ConcurrentHashMap<>();

	private boolean isActionMode = false;

	private String rsvpStatus;

	int shareViewId;

	private View.OnClickListener rsvpClickListener;


	public View.OnClickListener postedToClickListener;

	private View.OnClickListener sharedUserClickListener;

	int selectedPosition;

	private AQuery imageQuery;

	private String sender;

	private String attachmentName;

	private String attachmentUrl;


	/** The selected items. */
	private HashMap selectedItems;


	private User author;


	private ArrayList<Subject2> attachmentList;


	boolean isLoading;

	boolean hasShares2;

	private ArrayList<User> draftMessages;

	/**
	 * Holds the latest delete, like or unlike request; each call to deleteMessage or toggleLike
	 * replaces it.
	 */
	private RequestTask3 deleteRequest;

	/**
	 * Poll whose id builds the add-option URL in addPollOption.
	 */
	private Poll messageFilter;

	/**
	 * Request for the not-attending users, tagged "eventNotAttending"; showOwnerImages reads its
	 * entries.
	 */
	private EventListRequest bundleSource;

	/**
	 * Request for the maybe-attending users, tagged "eventMaybeAttending"; refreshLikers reads its
	 * entries.
	 */
	private EventListRequest eventData;


	/**
	 * Subject count link; bindSubjects changes nothing while it is null.
	 */
	private TextView countView2;

	private ImageView statusIcon;

	private TextView statusView;

	String authorTag;


	int memberCount;


	/**
	 * Display names of custom subjects joined with " | ", for example "Design | QA" for two such
	 * subjects.
	 */
	private String customSubjectText = "";

	/**
	 * Display names of system subjects, joined with " | " in the same way.
	 */
	private String lastFilter = "";

	/**
	 * Scope of the last system subject seen by bindMessageData.
	 */
	private String pendingAction = null;

	private int dirtyCount = 0;

	int limit;

	int eventId;

    private LinkEnabledTextView footerLinkView;

    private LinkEnabledTextView bodyLinkView;

    int rowViewId;

	private int starRetryAction;

	/**
	 * Set by the download methods when a failure mentions a missing peer certificate. The tasks
	 * then skip their result toasts, because the certificate dialog is shown instead.
	 */
	private boolean certificateError;

	ImageView clBlueStarForeroundImage;

	private int whatReportReply;

	private int scrollPosition;

	private int columnCount;

	private int medianHeight;

	int maxRows;

	private LinearLayout imageContainer;

	private ArrayList<User> notAttendingUsers2;

	
	/**
	 * Entity of the current download, kept in a field so each download method's finally block can
	 * consume it after closing the stream.
	 */
	private HttpEntity httpEntity;


	private InputStream responseStream;

	


	/**
	 * GET request of the current download; it is aborted when the download throws.
	 */
	private HttpGet downloadRequest;


	/**
	 * Destination file of downloadToDirectory, also handed to the viewer and the media scanner.
	 */
	private File cacheFile;

	private LinearLayout attachmentLayout;

	String bundleName;


	int contentViewId;

	/**
	 * Filled by refreshLikers with the maybe-attending entries of eventData.
	 */
	private ArrayList<User> likers;

	/**
	 * Full URL of the file with "?disposition=inline" appended, set before a FileOpenTask runs and
	 * emptied after it.
	 */
	private String cacheKey;

    TextView titleView;

    private User selectedUser;

    public ImageView thumbnailImageView;

    boolean hasMore;

    boolean isDirty;

    private ArrayList<String> attachmentFileNames;

    private LinkEnabledTextView likersLinkView;

    private TextView locationView;

    private TextView timeView;

    private Button notAttendingButton;

    private RelativeLayout forwardLayout;

    private ListView commentsList;

    private ArrayList<User> invitedUsers;

    private PutRequestModel putRequest;

    private ArrayList<String> selectedItemIds;

    private String[] attachmentLinks;

    private ImageView previewView;

    private Poll poll;

    private ImageView cancelIcon;

    private LinearLayout statusLayout;

    private ArrayList<User> attendeeList;

    private ArrayList<User> memberList;

    private boolean isDownloading;

    private AQuery thumbnailLoader;

    private RelativeLayout emptyLayout;

    private TextView emptyView;

    private SlidingDrawer attendeeDrawer;

    private ArrayList<Subject> subjectList;

    private LinearLayout contentProgress;

    private ReverseGeocodeTask geocodeTask;

    private RelativeLayout searchLayout;

    String eventEnd;

    String eventLocation;

    String messageText;

    ArrayList<User> users;

    ArrayList<String> tags;

    int position;

    String title;

    ImageView flagIcon;

    boolean requestPending = false;

    Message2 replyMessage = null;

    private View anchorView = null;

    private PollOption selectedOption = null;

    ArrayList<CheckBox> checkBoxes = new ArrayList<>();

    private boolean hasShares = false;

    int menuViewId;

    int attendeesViewId;

    int likersViewId;

    int attachmentsViewId;

    int commentsViewId;

    int locationViewId;

    int dateViewId;

    int statusViewId;

    int titleViewId;

    private int deleteAction;

    private int editAction;

    private boolean hasHeader;

    public boolean isMarked;

    private View thumbnailOwner;

    public ArrayList<Attachment> attachmentItems;

    public ArrayList<FileResource> fileResources;

    private View.OnClickListener onActionClick;

    private int answerPollKey;

    BroadcastReceiver attendeeReceiver;

    BroadcastReceiver refreshReceiver;

    BroadcastReceiver updateReceiver;

    private View.OnClickListener attachmentClickListener;

    public View.OnClickListener avatarClickListener;

    private View.OnClickListener likeClickListener;

    public TibbrUtils tibbrUtils;

    RelativeLayout rootLayout;

    private AQuery avatarLoader;


	/**
	 * Expects an EventDetailActivity as context for the overlay, drawers and finish calls. The
	 * order of steps matters: bindMessageData fills the author, calendar and subject fields that
	 * bindViews reads, and loadAttendanceLists reads the message's calendar, so the message must
	 * carry one.
	 */
	public EventMessageBundleHelper(Context context, Message2 message, String bundleOwner,
			View searchContainer, RelativeLayout bottomLayout, IRequestDelegate requestDelegate, Activity hostActivity){
		
		// Setup context and parent helper
		this.context  = context;
		this.parentHelper = this;
		// Created here and again in bindViews; both instances wrap the same context.
		dateFormatter= new TibbrUtils(context);
		this.requestCounter = new AtomicInteger();
		this.hostActivity = hostActivity;
		eventIdNumber = message.id;
	
		imageLoader = new AQuery(context);
		
		this.bundleOwner = bundleOwner;
		// Only the id of the passed message is used. The object shown is the one stored for that
		// id in the list fragment's selectedMessageMap.
		this.message = (Message2) UIEventListFragment.selectedMessageMap.get(eventIdNumber);
		eventProvider = this.message;
		
		if (context instanceof EventDetailActivity) {
			loadingOverlay = ((EventDetailActivity) context).loadingContainer;
		}
		
		// With no stored message, the host is cast to EventDetailActivity and finished, and no
		// view is bound.
		if(this.message == null){
			((EventDetailActivity)context).finish();
		}else{
			imageQuery= new AQuery(this.context);
			this.requestDelegate = requestDelegate;
			this.bottomLayout = bottomLayout;
			// bind data to all fields
			bindMessageData();
			
			// bind all views
			bindViews(searchContainer);
			// Starts the three attendee list requests, whose completions post codes 14, 15 and 16
			// to the handler.
			loadAttendanceLists();
			
		}
		
	}

	
/**
 * Wraps one subject display name for the subjects list adapter; bindViews makes one per subject,
 * in order.
 */
public final class Label {
	/** Name of the label. */
	public String value;

	public Label(String value) {
		this.value = value;
	}
}


	/**
	 * Bind views for the layout.
	 * 
	 * @param view
	 *            The main layout view.
	 */
	private void bindViews(View view) {
		// Registering with the app broadcast permission means only senders holding
		// AppConstants.APP_BROADCAST_PERMISSION can deliver reply counts here.
		IntentFilter intentFilter = new IntentFilter(
				"com.tibco.tibbr.android.controllers.natives.4.notifyReplyCount");
		context.registerReceiver(replyCountReceiver, intentFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

		// Download completion is a system broadcast, so it is registered without a permission, and
		// the receiver filters rows by downloadId.
		context.registerReceiver(downloadCompleteReceiver, new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(context.getResources().getString(
				R.string.loading_text));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgress(0);
		progressDialog.setIndeterminate(true);

		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			/**
			 * Cancels the download when the dialog is cancelled.
			 * 
			 * @param dialog
			 *            The dialog notifying the cancel event.
			 */
			@Override
			public final void onCancel(DialogInterface dialog) {
				// Cancelling the dialog also removes the DownloadManager entry, which stops the
				// transfer.
				dialog.dismiss();
				downloadManager.remove(downloadId);

			}
		});

		downloadManager = (DownloadManager) context
				.getSystemService(Context.DOWNLOAD_SERVICE);

		dateFormatter = new TibbrUtils(context);
		if (eventProvider != null) {

			if (context instanceof EventDetailActivity) {
				loadingOverlay = ((EventDetailActivity) context).loadingContainer;
				loadingText = ((EventDetailActivity) context).loadingText;
			}

			// The RSVP drawer and its buttons live in the host activity, while the message views
			// are looked up in the passed layout.
			rsvpDrawer = (SlidingDrawer) hostActivity
					.findViewById(R.id.rsvpSlidingDrawer);
			attendingButton = (Button) hostActivity
					.findViewById(R.id.attendingButton4);
			maybeButton = (Button) hostActivity
					.findViewById(R.id.maybeButton4);
			cantMakeItButton = (Button) hostActivity
					.findViewById(R.id.cantMakeItButton4);
			addToCalendarButton = (Button) hostActivity
					.findViewById(R.id.addToCalendarButton4);
			cancelRsvpButton = (Button) hostActivity.findViewById(R.id.cancleButton4);
			actionsImageView = (ImageView) view
					.findViewById(R.id.messageActionsImageView);
			actionsImageView.setVisibility(View.VISIBLE);

			contentLayout = (LinearLayout) hostActivity
					.findViewById(R.id.contentLayout);
			cancelRsvpButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					contentLayout.setBackgroundColor(context.getResources()
							.getColor(android.R.color.transparent));

					rsvpDrawer.animateOpen();
				}
			});

			if (context instanceof EventDetailActivity) {

				// The actions drawer is taken from EventDetailActivity; for other hosts the
				// actions button gets no click handler here.
				actionsDrawer = ((EventDetailActivity) context).messageActionDrawer;
				cancelButton = (ImageView) actionsDrawer
						.findViewById(R.id.cancelButton);
				actionsGridView = (GridView) actionsDrawer
						.findViewById(R.id.actionsGridView);
				actionUserImageView = (ImageView) actionsDrawer
						.findViewById(R.id.tibUserImageView);
				actionTitleContainer = (RelativeLayout) actionsDrawer
						.findViewById(R.id.actionTitleContainer);

				gridContainer = (RelativeLayout) actionsDrawer
						.findViewById(R.id.gridContainer);
				closeIcon = (ImageView) actionsDrawer
						.findViewById(R.id.closeImageView);

				cancelButton.setOnClickListener(closeClickListener);

				closeIcon.setOnClickListener(closeClickListener);

				actionsImageView.setOnClickListener(new View.OnClickListener() {

					private MessageActionAdapter adapter;

					@Override
					public void onClick(View v) {
						boolean isBroadcast = false;

						gridContainer
								.setBackgroundColor(context
										.getResources()
										.getColor(
												R.color.white_transparent));
						// The menu is rebuilt on every click from eventProvider's current actions,
						// so its items follow the latest like, mute and subject state.
						message = eventProvider;

						actionTitleContainer
								.setBackgroundColor(context.getResources()
										.getColor(R.color.green_event));

						// Items are added in a fixed order: copy link, add people, email link,
						// remove people, show or hide, announce, share, like or unlike, and reply.
						// For example, a liked, non-chat, non-private message with "mute" opened
						// from another screen, on a 4.1 server with no broadcast subject, gets
						// copy, add, email, share, unlike and reply.
						ArrayList<KeyValue> actionItems = new ArrayList<KeyValue>();

						actionItems
								.add(new KeyValue(
										context.getResources()
												.getString(
														R.string.copy_link_button),
										"public"));
						// The author's avatar appears in the drawer title, loaded from field 3 of
						// the profile image value.
						AQuery loader = imageQuery.id(actionUserImageView);
						loader.image(
								TibbrUtils.extractUrlField(authorTitle, 3), false, true);
						if (!message.messageKind.equalsIgnoreCase("chat")) {
							actionItems
									.add(new KeyValue(
											context.getResources()
													.getString(
															R.string.add_people_button),
											"public"));
						}
						actionItems.add(new KeyValue(context.getResources()
								.getString(R.string.email_link_button),
								"public"));
						if (message.actions.contains("remove_subject")) {
							if (!message.messageKind
									.equalsIgnoreCase("chat")) {
								// Remove people is offered unless the message has exactly one
								// subject. With two subjects it appears, with one it does not, and
								// a null subject list also allows it.
								if (message.subjects == null
										|| message.subjects.size() != 1) {
									actionItems
											.add(new KeyValue(
													context.getResources()
															.getString(
																	R.string.remove_people_button),
													"public"));
								}
							}
						}

						if (message.actions != null
								&& message.actions.contains("unmute")
								&& !message.messageKind
										.equalsIgnoreCase("chat")) {
							actionItems.add(new KeyValue(context.getResources()
									.getString(R.string.show_button), "public"));
						} else if (message.actions != null
								&& message.actions.contains("mute")
								&& !message.messageKind
										.equalsIgnoreCase("chat")) {
							// Hide is offered only on the caller's own wall screen, identified by
							// bundleOwner.
							if (bundleOwner != null) {
								if (bundleOwner
										.equalsIgnoreCase("UIMYWALLMESSAGES")) {
									actionItems.add(new KeyValue(context
											.getResources().getString(
													R.string.hide_button),
											"public"));
								}
							}
						}
						if (message.actions != null
								&& message.actions
										.contains("global_announcement")) {
							actionItems.add(new KeyValue(context.getResources()
									.getString(R.string.announce_text_button),
									"public"));
						}
						// Private messages cannot be shared.
						if (!message.privateMessage) {
							// Sharing needs a server API version of at least 4.1.
							if (!(apiVersion < Float.valueOf("4.1"))) {
								actionItems
										.add(new KeyValue(
												context.getResources()
														.getString(
																R.string.share_post_tib_message_button),
												"public"));
							}

						}

						if (message.actions.contains(likeTag)) {
							actionItems.add(new KeyValue(context.getResources()
									.getString(R.string.unlike_message_text),
									"public"));
						} else {
							actionItems.add(new KeyValue(context.getResources()
									.getString(R.string.like_message_text),
									"public"));
						}

						// Any subject with scope "broadcast" removes the reply item; the loop
						// stops at the first such subject.
						for (int j = 0; j < message.subjects.size(); j++) {
							String scope = message.subjects.get(j).scope;
							if (scope.equalsIgnoreCase("broadcast")) {
								isBroadcast = true;
								break;
							}
						}
						if (isBroadcast == false) {
							actionItems.add(new KeyValue(context.getResources()
									.getString(R.string.message_reply_text),
									"public"));

						}

						adapter = new MessageActionAdapter(context,
								actionItems);

						actionsGridView.setAdapter(adapter);

						actionsGridView
								.setOnItemClickListener(new AdapterView.OnItemClickListener() {

									@Override
									public void onItemClick(
											AdapterView<?> parent, View view,
											int position, long id) {
										gridContainer
												.setBackgroundColor(context
														.getResources()
														.getColor(
																android.R.color.transparent));
										if (actionsDrawer != null) {
											if (actionsDrawer.isOpened()) {

												actionsDrawer.animateClose();
											}
										}
										// handleMessageAction compares the item key with the same
										// string resources used as labels above, so each label and
										// its handler must use the same resource.
										KeyValue item = (KeyValue) parent
												.getAdapter()
												.getItem(position);

										if (item != null) {

											handleMessageAction(EventMessageBundleHelper.this, item.key);
										}

									}
								});
						actionsDrawer.animateOpen();
					}
				});

			}

			viewQuery = new AQuery(context);

			tableLayout = (LinearLayout) view.findViewById(R.id.table);
			tableLayout.setVisibility(View.VISIBLE);

			messageTextView = (TextView) view.findViewById(R.id.tv_tib);

			ImageView userImage = (ImageView) view
					.findViewById(R.id.profileImage);

			final LinkEnabledTextView userNameView = (LinkEnabledTextView) view
					.findViewById(R.id.byUserName);

			final TextView time = (TextView) view
					.findViewById(R.id.createdAText);

			TextView sharedPostCountView = (TextView) view
					.findViewById(R.id.sharedPostCount);
			repliesView = (TextView) view.findViewById(R.id.replies);
			replyIcon = (ImageView) view.findViewById(R.id.replyIcon);
			replyDotView = (TextView) view.findViewById(R.id.dotReply);
			messageRowLayout = (RelativeLayout) view
					.findViewById(R.id.listRowMessageList);

			view.findViewById(R.id.privateMessageLock);

			dateView = (TextView) view.findViewById(R.id.likesCount);

			headerView = (TextView) view.findViewById(R.id.dot);
			starIcon = (ImageView) view.findViewById(R.id.starImageView);
			unstarIcon = (ImageView) view.findViewById(R.id.unStarImageView);
			TextView eventStartTime = (TextView) view
					.findViewById(R.id.calendarStartDateTimeTextView);
			TextView eventDuration = (TextView) view
					.findViewById(R.id.calendarEventDurationTextView);
			ImageView durationIcon = (ImageView) view
					.findViewById(R.id.calendarEventDurationIcon);
			TextView eventLocation = (TextView) view
					.findViewById(R.id.calendarEventLocationTextView);

			ImageView locationIcon = (ImageView) view
					.findViewById(R.id.locationCalIcon);
			TextView moreInfoTextView = (TextView) view
					.findViewById(R.id.calendarMoreInfoTextView);
			TextView rsvpTextView = (TextView) view
					.findViewById(R.id.calenderRSVPTextView);

			attendeeAvatarContainer = (LinearLayout) view
					.findViewById(R.id.eventAttendingPeopleLayout);
			imageContainer = (LinearLayout) view
					.findViewById(R.id.eventNotAttendingPeopleLayout);
			attachmentLayout = (LinearLayout) view
					.findViewById(R.id.eventMaybeAttendingPeopleLayout);
			attendingContainer = (RelativeLayout) view
					.findViewById(R.id.attendingContainer);

			ImageView expandArrowIcon = (ImageView) view
					.findViewById(R.id.attendingArrow);

			// The arrow opens the calendar's attending users, not the list fetched by
			// attendeeData, and only when that list is non-empty.
			expandArrowIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (attendingUsers.size() > 0) {
						Intent listCustomIntent = new Intent(context,
								OwnersSpecialisedScreenPhone.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("key", attendingUsers);

						listCustomIntent.putExtra("subjectId", "");
						listCustomIntent.putExtra("controller", "OWNERS_LIST");
						listCustomIntent.putExtras(bundle);
						context.startActivity(listCustomIntent);
					}
				}
			});

			maybeAttendingContainer = (RelativeLayout) view
					.findViewById(R.id.maybeAttendingContainer);
			ImageView mayBeAttendingArrow = (ImageView) view
					.findViewById(R.id.maybeAttendingArrow);
			mayBeAttendingArrow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (maybeAttendingUsers.size() > 0) {
						Intent listCustomIntent = new Intent(context,
								OwnersSpecialisedScreenPhone.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("key", maybeAttendingUsers);

						listCustomIntent.putExtra("subjectId", "");
						listCustomIntent.putExtra("controller", "OWNERS_LIST");
						listCustomIntent.putExtras(bundle);

						context.startActivity(listCustomIntent);
					}
				}
			});

			notAttendingContainer = (RelativeLayout) view
					.findViewById(R.id.notAttendingContainer);

			ImageView notAttendingArrow = (ImageView) view
					.findViewById(R.id.notAttendingArrow);
			notAttendingArrow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (notAttendingUsers.size() > 0) {
						Intent listCustomIntent = new Intent(context,
								OwnersSpecialisedScreenPhone.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("key", notAttendingUsers);

						listCustomIntent.putExtra("subjectId", "");
						listCustomIntent.putExtra("controller", "OWNERS_LIST");
						listCustomIntent.putExtras(bundle);

						context.startActivity(listCustomIntent);
					}

				}
			});

			subjectsList = (ListView) view.findViewById(R.id.list);
			// While a finger is down, the parent is told not to intercept, so the list inside the
			// scrolling screen scrolls itself. On release the parent may intercept again. The
			// event is then passed to the list and reported as consumed.
			subjectsList.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// Disallow ScrollView to intercept touch events.
						v.getParent().requestDisallowInterceptTouchEvent(true);
						break;

					case MotionEvent.ACTION_UP:
						// Allow ScrollView to intercept touch events.
						v.getParent().requestDisallowInterceptTouchEvent(false);
						break;
					}

					// Handle ListView touch events.
					v.onTouchEvent(event);
					return true;
				}
			});

			attendeeCountView = (TextView) attendingContainer
					.findViewById(R.id.attendingCount);
			countView = (TextView) maybeAttendingContainer.findViewById(R.id.MaybeAttendingCount);
			notAttendingCountView = (TextView) notAttendingContainer
					.findViewById(R.id.NotattendingCount);
			RelativeLayout calendarContainer = (RelativeLayout) view
					.findViewById(R.id.calenderContainer);
			avatarView = (ImageView) view.findViewById(R.id.likes_count_icon_sel);
			attachmentIcon = (ImageView) view.findViewById(R.id.likes_count_icon);

			/*
			 * Like Container
			 */
			likeUsersNameContainer = (RelativeLayout) view
					.findViewById(R.id.likeUsersNameContainer);
			likeUnlikeContainer = (RelativeLayout) view
					.findViewById(R.id.likeunlikecontainer);

			// Like controls are hidden when the server offers neither "like" nor "unlike". The
			// star container below follows the same rule for the star actions.
			if (!eventProvider.actions.contains("like")
					&& !eventProvider.actions.contains("unlike")) {
				likeUnlikeContainer.setVisibility(View.GONE);
				likeUsersNameContainer.setVisibility(View.GONE);
			}

			RelativeLayout starContainer = (RelativeLayout) view
					.findViewById(R.id.starunstarcontainer);

			if (!eventProvider.actions.contains("star")
					&& !eventProvider.actions.contains("unstar")) {
				starContainer.setVisibility(View.GONE);
			}

			RelativeLayout replyContainer = (RelativeLayout) view
					.findViewById(R.id.replycontainer);

			RelativeLayout deleteContainer = (RelativeLayout) view
					.findViewById(R.id.deletecontainer);

			firstLikerNameView = (LinkEnabledTextView) view
					.findViewById(R.id.likeFirstNameTextView);
			secondLikerNameView = (LinkEnabledTextView) view
					.findViewById(R.id.likeSecondNameTextView);
			secondLikerUserName = (LinkEnabledTextView) view
					.findViewById(R.id.likeSecondUserNameTextView);
			// Aliases used by the like summaries: body is the first-liker link, and footer is the
			// second-name or "more" link.
			bodyLinkView = firstLikerNameView;
			footerLinkView = secondLikerNameView;

			andTextView = (TextView) view.findViewById(R.id.andTextView);
			likeThisTextView = (TextView) view
					.findViewById(R.id.likeThisTextView);

			View transparentView = view
					.findViewById(R.id.bottomTransparentView);
			if (transparentView != null) {

				transparentView.setVisibility(View.GONE);
			}

			final User author = eventProvider.user;

			// The subjects list gets one Label per subject. With an empty subject list the adapter
			// is still set, with no rows.
			subjects = eventProvider.subjects;
			if (subjects != null) {
				if (subjects.size() > 0) {
					for (int k = 0; k < subjects.size(); k++) {
						Label label = new Label(subjects.get(k)
								.getDisplayOrName());
						itemWrappers.add(label);
					}

				}
				EventAdapter eventAdapter = new EventAdapter(context,
						itemWrappers);
				subjectsList.setAdapter(eventAdapter);
				eventAdapter.notifyDataSetChanged();

			}

			// The version string is cut to its first three characters before parsing, so "4.0.3"
			// becomes 4.0. A string that does not start with a number throws here.
			apiVersionText = AppSettings.getApiVersion();
			if (apiVersionText.length() > 3) {

				apiVersionText = apiVersionText.substring(0, 3);

			}
			apiVersion = Float.valueOf(apiVersionText);
			ArrayList<Attachment> assets = null;
			// Assets are read only for servers below 4.1. Otherwise assets stays null, and the
			// later asset loop sits in a branch that is not reached.
			if (!(apiVersion >= Float.valueOf("4.1").floatValue())) {
				assets = eventProvider.assets;
			}

			likeUsers = eventProvider.likers;

			ArrayList<GeoLocation> geoLocations = eventProvider.geoLocations;

			// binding Open Graph Protocol action
			if (eventProvider.eogAction != null) {
				// Open Graph resource type, or empty when the action has no resource.
				String eogType = eventProvider.eogAction.eogResource != null
						? eventProvider.eogAction.eogResource.type
						: "";
				try {
					eogType.substring(3);
				} catch (Exception ex) {

				}
				LayoutInflater eogInflater = LayoutInflater.from(context);
				View favoritesView = eogInflater.inflate(
						R.layout.view_eog_action_shared, null);

				ImageView linkTypeImage = (ImageView) favoritesView
						.findViewById(R.id.eogTypeImage);
				ImageView eogImage = (ImageView) favoritesView
						.findViewById(R.id.eogImage);
				BitmapFactory.decodeResource(context.getResources(),
						R.drawable.ic_link_icon);

				// File previews pick an icon from the first extension found anywhere in the
				// lower-cased file name, in this order, so "report.docx" matches ".doc" and
				// "deck.pptx" matches ".ppt". A video content type is checked only after the image
				// extensions: "clip.mp4" with a video type gets the video icon, while a ".png"
				// name keeps the png icon whatever its type.
				if (eventProvider.eogAction.eogResource != null
						&& eventProvider.eogAction.eogResource.type != null
						&& eventProvider.eogAction.eogResource.type
								.contains("file")) {

					String bundleTitle = eventProvider.eogAction.eogResource.fileName;
					String contentTypeTitle = eventProvider.eogAction.eogResource.fileContentType;

					if (bundleTitle != null) {
						if (bundleTitle.toLowerCase().contains(".pptx")
								|| bundleTitle.toLowerCase().contains(".ppt")) {
							linkTypeImage
									.setImageResource(R.drawable.ic_plain_ppt_file);
						} else if (bundleTitle.toLowerCase().contains(
								".doc")) {
							linkTypeImage
									.setImageResource(R.drawable.ic_plain_doc_file);
						} else if (bundleTitle.toLowerCase().contains(
								".txt")) {
							linkTypeImage
									.setImageResource(R.drawable.ic_plain_txt_file);
						} else if (bundleTitle.toLowerCase().contains(
								".pdf")) {
							linkTypeImage
									.setImageResource(R.drawable.ic_plain_pdf_file);
						} else if (bundleTitle.toLowerCase().contains(
								".xls")
								|| bundleTitle.toLowerCase().contains(
										".xlsx")) {
							linkTypeImage
									.setImageResource(R.drawable.ic_plain_xls_file);
						} else if (bundleTitle.toLowerCase().contains(
								".mp3")) {
							linkTypeImage
									.setImageResource(R.drawable.ic_plain_audio_file);
						} else if (bundleTitle.toLowerCase().contains(
								".bmp")) {
							linkTypeImage
									.setImageResource(R.drawable.ic_plain_bmp_file);
						} else if (bundleTitle.toLowerCase().contains(
								".dtb")) {
							linkTypeImage
									.setImageResource(R.drawable.ic_plain_dtb_file);
						} else if (bundleTitle.toLowerCase().contains(
								".dxp")) {
							linkTypeImage
									.setImageResource(R.drawable.ic_plain_dxp_file);
						} else if (bundleTitle.toLowerCase().contains(
								".gif")) {
							linkTypeImage
									.setImageResource(R.drawable.ic_plain_gif_file);
						} else if (bundleTitle.toLowerCase().contains(
								".ics")) {
							linkTypeImage
									.setImageResource(R.drawable.ic_plain_ics_file);
						} else if (bundleTitle.toLowerCase().contains(
								".jpg")) {
							linkTypeImage
									.setImageResource(R.drawable.ic_plain_jpg_file);
						} else if (bundleTitle.toLowerCase().contains(
								".mpp")) {
							linkTypeImage
									.setImageResource(R.drawable.ic_plain_mpp_file);
						} else if (bundleTitle.toLowerCase().contains(
								".msg")) {
							linkTypeImage
									.setImageResource(R.drawable.ic_plain_msg_file);
						} else if (bundleTitle.toLowerCase().contains(
								".png")) {
							linkTypeImage
									.setImageResource(R.drawable.ic_plain_png_file);
						} else if (contentTypeTitle != null
								&& contentTypeTitle.toLowerCase().contains(
										"video")) {

							linkTypeImage
									.setImageResource(R.drawable.ic_vid_file_2x);
						} else if (bundleTitle.toLowerCase().contains(
								".vsd")) {
							linkTypeImage
									.setImageResource(R.drawable.ic_plain_vsd_file);
						} else if (bundleTitle.toLowerCase().contains(
								".zip")) {
							linkTypeImage
									.setImageResource(R.drawable.ic_plain_zip_file);
						} else {
							linkTypeImage
									.setImageResource(R.drawable.ic_plain_unknown_file);
						}
					} else {
						linkTypeImage
								.setImageResource(R.drawable.ic_plain_unknown_file);
					}

					// A file preview also shows the app icon, loaded from field 1 of its icon URL
					// value.
					if (eventProvider.eogAction.eogResource.appIconUrl != null) {
						final AQuery loader = imageQuery
								.id(eogImage);

						loader.image(
								TibbrUtils
										.extractUrlField(
												eventProvider.eogAction.eogResource.appIconUrl,
												1), true, true);
					}
				} else if (eventProvider.eogAction.eogResource != null
						&& eventProvider.eogAction.eogResource.image != null
						&& eventProvider.eogAction.eogResource.image
								.length() > 0) {
					// A non-file resource with an image shows that image, resolved to a full URL,
					// in the type slot.
					String imageurl = eventProvider.eogAction.eogResource.image;

					final AQuery loader = imageQuery
							.id(linkTypeImage);

					loader.image(TibbrUtils.buildFullUrl(imageurl), true, true);
				}

				// EOG objects are added dynamically through XML file.
				TextView eogTitle = (TextView) favoritesView
						.findViewById(R.id.eogTitle);
				eogTitle.setText(eventProvider.eogAction.title);

				TextView eogDescription = (TextView) favoritesView
						.findViewById(R.id.eogDescription);
				eogDescription
						.setText(eventProvider.eogAction.eogResource.description);
				favoritesView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String fileDownloadUrl;
						if (eventProvider.eogAction.eogResource != null) {
							ogType = eventProvider.eogAction.eogResource.type;
						}
						// A click is routed by resource type. "og:link" opens the description with
						// "&disposition=inline" appended in a web view, "og:file" opens or
						// downloads the file, and any other type opens its action links.
						if (ogType != null && ogType.contains("og:link")) {
							if (eventProvider.eogAction.eogResource.description != null) {
								String urlOfLink = eventProvider.eogAction.eogResource.description
										+ "&disposition=inline";
								TibbrUtils.openWebView(urlOfLink, context);
							}

						} else if (ogType != null
								&& ogType.contains("og:file")) {

							if (eventProvider.eogAction.eogResource != null) {
								// Native files ask whether to preview or download, except mp3
								// files, which go straight to the audio player. fileUrl,
								// contentText, mimeType and fileName are set first because both
								// tasks read them.
								if (eventProvider.eogAction.eogResource.guid != null
										&& eventProvider.eogAction.eogResource.guid
												.equalsIgnoreCase("tibbr_native_files")) {
									FileResource resourcesModel = eventProvider.eogAction.eogResource;

									fileUrl = resourcesModel.url;
									contentText = resourcesModel.url;
									mimeType = resourcesModel.fileContentType;
									fileName = resourcesModel.fileName;

									if (fileName.contains(".mp3")
											|| mimeType.contains(".mp3")) {
										Intent audioPlayerIntent = new Intent(
												context,
												AudioPlayerActivity.class);
										audioPlayerIntent.putExtra(
												"resourcesModel",
												resourcesModel);
										context.startActivity(audioPlayerIntent);
									} else {
										final Dialog dialog = new Dialog(
												context);
										dialog.setTitle(context
												.getResources()
												.getString(
														R.string.select_a_action_title));
										dialog.setContentView(R.layout.dialog_box_preview_download_asset);
										final Button previewButton = (Button) dialog
												.findViewById(R.id.preview);
										Button downloadButton = (Button) dialog
												.findViewById(R.id.download);
										dialog.show();
										previewButton
												.setOnClickListener(new View.OnClickListener() {

													@Override
													public void onClick(
															View v) {
														dialog.dismiss();
														startAttachmentTask(EventMessageBundleHelper.this);

													}
												});

										downloadButton
												.setOnClickListener(new View.OnClickListener() {

													@Override
													public void onClick(
															View v) {
														dialog.dismiss();

														downloadAttachment(EventMessageBundleHelper.this);

													}
												});

									}

								}

								else {
									// Other files open in a viewer from the first non-empty of
									// url, downloadActionUrl and previewActionUrl. With none set,
									// the intent carries no data.
									Intent intent = new Intent(
											Intent.ACTION_VIEW);
									if (eventProvider.eogAction.eogResource.url != null
											&& eventProvider.eogAction.eogResource.url
													.trim().length() > 0) {
										fileDownloadUrl = eventProvider.eogAction.eogResource.url;
										intent.setData(Uri.parse(TibbrUtils
												.buildFullUrl(fileDownloadUrl
														.toString())));
									} else if (eventProvider.eogAction.eogResource.downloadActionUrl != null
											&& eventProvider.eogAction.eogResource.downloadActionUrl
													.length() > 0) {
										fileDownloadUrl = eventProvider.eogAction.eogResource.downloadActionUrl;
										intent.setData(Uri.parse(TibbrUtils
												.buildFullUrl(fileDownloadUrl
														.toString())));
									} else if (eventProvider.eogAction.eogResource.previewActionUrl != null
											&& eventProvider.eogAction.eogResource.previewActionUrl
													.length() > 0) {
										fileDownloadUrl = eventProvider.eogAction.eogResource.previewActionUrl;
										intent.setData(Uri.parse(TibbrUtils
												.buildFullUrl(fileDownloadUrl
														.toString())));
									}

									context.startActivity(intent);
								}

							}
						}

						else {
							if (eventProvider.eogAction.eogResource != null) {
								if (eventProvider.eogAction.eogResource.actionLinks != null
										&& eventProvider.eogAction.eogResource.actionLinks
												.size() > 0) {
									// There is no break in this loop. Every action link that has a
									// non-blank label and a positive id opens its own web
									// view.
									for (int i = 0; i < eventProvider.eogAction.eogResource.actionLinks
											.size(); i++) {

										if (eventProvider.eogAction.eogResource.actionLinks
												.get(i).label != null
												&& eventProvider.eogAction.eogResource.actionLinks
														.get(i).label.trim()
														.length() > 0) {
											if (eventProvider.eogAction.eogResource.actionLinks
													.get(i).id > 0) {
												String fullUrl = TibbrUtils
														.buildFullUrl(ApiUrls.getActionLinkUrl(eventProvider.eogAction.eogResource.actionLinks
																.get(i).id));

												TibbrUtils.openWebView(
														fullUrl, context);

											}

										}
									}
								}
							}
						}

					}
				});

			}
			// A message that embeds another post shows a share card. The embedded JSON is parsed
			// into its own message for the full-post link, while the card's texts come from this
			// message.
			if (eventProvider.embeddedMessageJson != null) {
				final Message2 sharedMessage = new Message2(
						eventProvider.embeddedMessageJson, context);

				sharePostsContainer = (RelativeLayout) view
						.findViewById(R.id.sharePostsContainer);
				sharePostsContainer.setVisibility(View.VISIBLE);
				// Old children are removed so rebinding does not stack cards.
				if (sharePostsContainer.getChildCount() > 0) {
					sharePostsContainer.removeAllViews();
				}
				LayoutInflater inflater2 = LayoutInflater.from(context);
				View favoritesView = inflater2.inflate(
						R.layout.view_sharepost_container, null);
				TextView sharedMessageView = (TextView) favoritesView
						.findViewById(R.id.sharedMessage);
				sharedMessageView.setText(eventProvider.bodyText);

				final TextView sharedPersonNameView = (TextView) favoritesView
						.findViewById(R.id.sharedPersonName);
				final TextView sharedPostedToPersonName = (TextView) favoritesView
						.findViewById(R.id.shareMorePostedToPersonName);
				sharedPersonNameView.setSingleLine();
				sharedPersonNameView.setText(eventProvider.displayName);

				// With more than one embedded subject, the card shows ". N more" for the rest, for
				// example ". 2 more" for three subjects, and tapping it lists them.
				if (eventProvider.embeddedSubjects != null
						&& eventProvider.embeddedSubjects.size() > 1) {
					sharedPostedToPersonName.setVisibility(View.VISIBLE);
					sharedPostedToPersonName
							.setText(" . "
									+ (eventProvider.embeddedSubjects.size() - 1)
									+ " "
									+ context
											.getResources()
											.getString(
													R.string.more_small_text));
					sharedPostedToPersonName
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {

									Intent intent = new Intent(context,
											UIShowCustomList.class);
									intent.putExtra("subjectPeopleList",
											eventProvider.embeddedSubjects);
									context.startActivity(intent);

								}
							});

				} else {
					sharedPostedToPersonName.setVisibility(View.GONE);
				}

				sharedPersonNameView
						.setOnClickListener(sharedUserClickListener);

				ImageView sharedPersonPic = (ImageView) favoritesView
						.findViewById(R.id.sharedPersonProfileImage);

				// The profile URL comes from field 1 of the image value with "_small" swapped for
				// "_original", and a missing-person image covers load failures.
				String profileUrl = TibbrUtils.extractUrlField(eventProvider.profileImageUrl,
						1).replace("_small", "_original");

				final AQuery loader = imageQuery.id(sharedPersonPic);

				loader.image(profileUrl, false, true, 0,
						R.drawable.ic_missing_people_image_medium);
				sharedPersonPic
						.setOnClickListener(sharedUserClickListener);

				TextView sharedDate = (TextView) favoritesView
						.findViewById(R.id.sharedTimeText);
				sharedDate.setText(dateFormatter
						.formatRelativeDateTime(eventProvider.createdAtText));

				TextView sharedLikeCount = (TextView) favoritesView
						.findViewById(R.id.sharelikeCountView);
				sharedLikeCount.setText(" . " + eventProvider.likesText);

				final TextView sharedPostedToPersonName1 = (TextView) favoritesView
						.findViewById(R.id.sharePostedToPersonName);
				sharedPostedToPersonName1.setSingleLine();
				sharedPostedToPersonName1
						.setText(eventProvider.embeddedUserName);
				sharedPostedToPersonName1.setOnClickListener(postedToClickListener);

				TextView sharedRepliesCount = (TextView) favoritesView
						.findViewById(R.id.sharereplyCountView);
				sharedRepliesCount.setText(" . "
						+ eventProvider.repliesText);
				final TextView shareViewFullPost = (TextView) favoritesView
						.findViewById(R.id.shareViewFullPost);
				sharePostsContainer.addView(favoritesView);

				shareViewFullPost.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						if (sharedMessage != null) {

							// bundleCache is cleared and given only the embedded message before
							// the detail screen starts with request code 11.
							bundleCache.clear();
							bundleCache.put(sharedMessage.id, sharedMessage);

							Intent intent = new Intent(context,
									EventDetailActivity.class);
							Bundle bundle = new Bundle();
							bundle.putInt("position", 1);
							bundle.putInt("messageId", sharedMessage.id);
							bundle.putBoolean("isReplyClick", false);
							bundle.putString("screen", "SHAREPOSTSCONTAINER");

							intent.putExtras(bundle);

							((Activity) context).startActivityForResult(intent, 11);

							HashMap parentParams = new HashMap();
							parentParams
									.put("parent_id", String.valueOf(AppSettings.getLoggedInUserId()));
							AppSettings
									.getInstance();

						}

					}
				});

			}

			// Community previews reuse the share card without the posted-to parts. Its full-post
			// link asks before opening the community URL.
			if (eventProvider.communityPreviewJson != null) {

				sharePostsContainer = (RelativeLayout) view
						.findViewById(R.id.sharePostsContainer);
				sharePostsContainer.setVisibility(View.VISIBLE);

				LayoutInflater inflater2 = LayoutInflater.from(context);
				View favoritesView = inflater2.inflate(
						R.layout.view_sharepost_container, null);
				TextView sharedMessageView = (TextView) favoritesView
						.findViewById(R.id.sharedMessage);
				sharedMessageView.setText(eventProvider.bodyText);

				TextView sharedPersonNameView = (TextView) favoritesView
						.findViewById(R.id.sharedPersonName);

				sharedPersonNameView.setSingleLine();
				sharedPersonNameView.setText(eventProvider.displayName);

				TextView sharedPostedToTextView = (TextView) favoritesView
						.findViewById(R.id.sharePostedToTextView);
				sharedPostedToTextView.setVisibility(View.GONE);

				TextView sharedPostedToPersonName = (TextView) favoritesView
						.findViewById(R.id.sharePostedToPersonName);
				sharedPostedToPersonName.setVisibility(View.GONE);

				ImageView sharedPersonPic = (ImageView) favoritesView
						.findViewById(R.id.sharedPersonProfileImage);

				String profileUrl = TibbrUtils.extractUrlField(eventProvider.profileImageUrl,
						1).replace("_small", "_original");
				final AQuery loader = imageQuery.id(sharedPersonPic);

				loader.image(profileUrl, false, true, 0,
						R.drawable.ic_missing_people_image_medium);

				TextView sharedDate = (TextView) favoritesView
						.findViewById(R.id.sharedTimeText);
				sharedDate.setText(dateFormatter
						.formatRelativeDateTime(eventProvider.createdAtText));

				TextView sharedLikeCount = (TextView) favoritesView
						.findViewById(R.id.sharelikeCountView);
				sharedLikeCount.setText(" . " + eventProvider.likesText);

				TextView sharedPostedToPersonName1 = (TextView) favoritesView
						.findViewById(R.id.sharePostedToPersonName);
				sharedPostedToPersonName1.setSingleLine();
				sharedPostedToPersonName1
						.setText(eventProvider.embeddedUserName);

				TextView sharedRepliesCount = (TextView) favoritesView
						.findViewById(R.id.sharereplyCountView);
				sharedRepliesCount.setText(" . " + eventProvider.repliesText);

				final TextView shareViewFullPost = (TextView) favoritesView
						.findViewById(R.id.shareViewFullPost);
				sharePostsContainer.addView(favoritesView);

				shareViewFullPost.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// An empty community name makes the question end with " ?".
						showCommunityRedirectDialog(EventMessageBundleHelper.this, "", eventProvider.communityUrl);

					}
				});

			}

			messageTextView.clearFocus();
			messageTextView.setFocusable(true);

			// With mentions on, rich content is preferred whenever it differs from the plain
			// content, ignoring case and surrounding spaces, and mention markers get a leading
			// space.
			if (AppSettings.isMentions()) {

				String richText;
				if (!eventProvider.content.trim().toString()
						.equalsIgnoreCase(
								eventProvider.richContent.trim()
										.toLowerCase())) {

					richText = eventProvider.richContent;
					if (richText.toString().contains("@[User:")) {
						richText = richText.replace("@[User:", " @[User:");
					}

				} else {
					if (eventProvider.content.contains("http://")
							|| eventProvider.content.contains("https://")) {

						// "&nbsp" with or without ";" becomes a space, and each <br> is padded
						// with spaces, so a hashtag right after a line break has the whitespace
						// the hashtag pattern needs.
						richText = eventProvider.content.replaceAll("&nbsp;?", " ");
						richText = richText.replaceAll("<br>",
								"  <br>  ");
					} else {
						richText = eventProvider.content;
						if (richText.contains("<br>")) {

							richText = eventProvider.content.replaceAll("<br>",
									"  <br>  ");
						}
					}

				}
				// Paragraph tags are stripped first, and the length before linking is kept for the
				// copy action.
				String stripHtmlParagraphs = TibbrUtils
						.stripHtmlParagraphs(richText);
				messageLength = stripHtmlParagraphs.length();
				String beforehashTagsText = stripHtmlParagraphs;

				// Link hash tags
				Pattern p = Pattern.compile("^#\\w+|\\s#\\w+");
				// Hashtags match at the very start of the text or after whitespace. In "see
				// #launch" the match is " #launch", leading space included, and it becomes both
				// the link text and the end of the link target.
				Matcher m = p.matcher(beforehashTagsText);
				StringBuffer sbHashTags = new StringBuffer();

				while (m.find()) {
					m.appendReplacement(sbHashTags,
							"<a href='com.tibco.tibbr.android://tibbr/messages/"
							+ m.group() + "'>"
							+ m.group() + "</a>");
				}

				m.appendTail(sbHashTags);

				// Link web addresses
				final String regex = "((?i)\\b((((http|https|HTTPS?|ftp|file):\\/\\/)|www[.])|WWW[.])[-a-zA-Z0-9+&@#\\/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#\\/%=~_|])";
				p = Pattern.compile(regex);
				m = p.matcher(sbHashTags.toString());

				StringBuffer sb = new StringBuffer();
				while (m.find()) {
					m.appendReplacement(sb,
							"<a href='com.tibco.tibbr.android://tibbr/url/"
							+ m.group() + "'>"
							+ m.group() + "</a>");
				}
				m.appendTail(sb);

				// Link mentions of users, subjects, messages and groups
				StringBuffer sb3 = new StringBuffer();
				// Mentions look like "@[Type:id|name]". User, Subject, Message and Group mentions
				// become links such as ".../User/12/Ann" showing " Ann ", while any other type,
				// for example "@[Tag:5|x]", becomes a bold "x". quoteReplacement keeps "$" and "\"
				// in names literal.
				p = Pattern.compile("@\\[(.*?):(\\d+)\\|(.*?)\\]");
				m = p.matcher(sb.toString());
				while (m.find()) {
					if (m.group(1).toString().equalsIgnoreCase("User")
							|| m.group(1).toString()
									.equalsIgnoreCase("Subject")
							|| m.group(1).toString()
									.equalsIgnoreCase("Message")
							|| m.group(1).toString()
									.equalsIgnoreCase("Group")) {
						m.appendReplacement(sb3, Matcher.quoteReplacement(
								"<a href='com.tibco.tibbr.android://tibbr/"
								+ m.group(1)
								+ "/" + m.group(2) + "/" + m.group(3) + "'> "
								+ m.group(3) + " </a>"));

					} else {
						m.appendReplacement(sb3, Matcher.quoteReplacement("<b>" + m.group(3)
								+ "</b>"));
					}
				}
				m.appendTail(sb3);
				try {
					// The 1500 limit is measured on the marked-up text, so link markup counts
					// toward it. Longer text is cut and followed by a continue link to the message
					// detail.
					if (sb3.toString().length() > 1500) {

						String bodyNext = sb3.toString().substring(0, 1500);
						// For example, if the last space before position 1500 is at 1492, the text
						// shown ends at 1492. With no space in the first 1500 characters, all 1500
						// are shown.
						String str2 = bodyNext.lastIndexOf(" ") < 0 ? bodyNext : bodyNext.substring(0,
								bodyNext.lastIndexOf(" "));
						CharSequence spannedBody = Html.fromHtml(str2,
								null, new ListItemTagHandler());
						messageTextView.setText(spannedBody);
						messageTextView.setMovementMethod(LinkMovementMethod
								.getInstance());
						CharSequence asset = Html
								.fromHtml("<a href='com.tibco.tibbr.android://tibbr/messageDetail/"
										+ eventProvider.id + "/true'> ("
										+ context.getResources().getString(R.string.continue_text)
										+ ")</a>",
										null,
										new ListItemTagHandler());

						messageTextView.append(asset);
						stripLinkUnderlines(messageTextView);

					} else {
						CharSequence richText2 = Html.fromHtml(
								sb3.toString(), null, new ListItemTagHandler());
						messageTextView.setText(richText2);
						messageTextView.setMovementMethod(LinkMovementMethod
								.getInstance());
						stripLinkUnderlines(messageTextView);
					}
				} catch (Exception e) {
					// If building the HTML fails, the plain content is shown without links.
					messageTextView.setText(eventProvider.content);
				}

			}

			else {

				// Without mentions, only web addresses are linked, using the same pattern and the
				// same 1500-character cut.
				String text;

				if (eventProvider.content.contains("http://")
						|| eventProvider.content.contains("https://")) {

					text = eventProvider.content.replaceAll("&nbsp;?", " ");
					text = text.replaceAll("<br>",
							"  <br>  ");
				} else {
					text = eventProvider.content;
					if (text.contains("<br>")) {

						text = eventProvider.content.replaceAll(
								"<br>", "  <br>  ");
					}
				}

				plainText = text;
				messageLength = plainText.length();

				final String regex = "((?i)\\b((((http|https|HTTPS?|ftp|file):\\/\\/)|www[.])|WWW[.])[-a-zA-Z0-9+&@#\\/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#\\/%=~_|])";
				Pattern p = Pattern.compile(regex);
				Matcher m = p.matcher(plainText);
				StringBuffer sb = new StringBuffer();
				while (m.find()) {
					m.appendReplacement(sb,
							"<a href='com.tibco.tibbr.android://tibbr/url/"
							+ m.group() + "'>"
							+ m.group() + "</a>");
				}
				m.appendTail(sb);

				try {
					if (sb.toString().length() > 1500) {
						String bodyNext = sb.toString().substring(0, 1500);

						String str2 = bodyNext.lastIndexOf(" ") < 0 ? bodyNext : bodyNext.substring(0,
								bodyNext.lastIndexOf(" "));

						CharSequence richText2 = Html
								.fromHtml(str2, null, new ListItemTagHandler());
						messageTextView.setText(richText2);
						messageTextView.setMovementMethod(LinkMovementMethod
								.getInstance());

						CharSequence asset = Html
								.fromHtml("<a href='com.tibco.tibbr.android://tibbr/messageDetail/"
										+ eventProvider.id + "/true'> ("
										+ context.getResources().getString(R.string.continue_text)
										+ ")</a>",
										null,
										new ListItemTagHandler());

						messageTextView.append(asset);

						stripLinkUnderlines(messageTextView);

					} else {
						if (messageTextView != null) {

							CharSequence richText2 = Html.fromHtml(
									sb.toString(), null,
									new ListItemTagHandler());
							messageTextView.setText(richText2);
							messageTextView.setMovementMethod(LinkMovementMethod
									.getInstance());
							stripLinkUnderlines(messageTextView);
						}
					}

				} catch (Exception e) {
					messageTextView.setText(eventProvider.content);
				}
			}

			actionModeCallback = new ActionMode.Callback() {

				 @Override
				 public boolean onPrepareActionMode(ActionMode mode, Menu menu)
				 {
				 return false;
				 }
				
				 @Override
				 public void onDestroyActionMode(ActionMode mode) {
				
				 }
				
				 @Override
				 public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					 MenuInflater inflater = mode.getMenuInflater();
					 mode.setTitle(context.getResources().getString(R.string.text_selection_title));
					 inflater.inflate(R.menu.activity_main, menu);
					 return true;
				 }
				
				 @Override
				 public boolean onActionItemClicked(ActionMode mode, MenuItem
				 item) {

					 // Copy places the visible text on the clipboard. When the message was
					 // shortened, everything from the last "(continue)" marker on is left out, so
					 // a 2000-character message copies only what precedes its continue link.
					 switch (item.getItemId()) {
					 case R.id.menu_copy:
						 android.content.ClipboardManager cm = (android.content.ClipboardManager) context
						 .getSystemService(Context.CLIPBOARD_SERVICE);
						 String text = messageTextView.getText().toString();
						 // Leave out the "continue" link of a shortened message
						 if (text.contains("("+context.getResources().getString(R.string.continue_text)+")")&&messageLength>1500) {
							 int index = text.lastIndexOf("("+context.getResources().getString(R.string.continue_text)+")");
							 if (index != -1) {
								 text = text.substring(0, index);
							 }
						 }
						 cm.setText(text);
						 mode.finish();
						 return true;
						 default:
							 return false;
					 }

				 }
			 };
			 messageTextView.setOnLongClickListener(new View.OnLongClickListener() {
				 @Override
				 public boolean onLongClick(View v) {

					 // Returning false lets the view's own long-press handling continue after the
					 // action mode starts.
					 messageTextView = (TextView) v;

					 ((Activity) context).startActionMode(actionModeCallback);

					 return false;
				 }
			 });

			// isActionMode holds the author's deleted flag: a deleted author's name is plain text,
			// and any other author's name is a link.
			if (!isActionMode) {
				userNameView.setLinkText(authorName);
			} else {
				userNameView.setText(authorName);
			}

			// Tapping the name or the avatar opens the author's wall with a copy of the author
			// holding only id, login, first name and last name.
			userNameView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					User userModel = new User();
					userModel.id = author.id;
					userModel.login = author.login;
					userModel.firstName = author.firstName;
					userModel.lastName = author.lastName;
					Intent intent = new Intent(context,
							UIUserWallScreenPager.class);
					intent.putExtra("userModel", userModel);
					context.startActivity(intent);

				}

			});

			actionsImageView
					.setImageResource(R.drawable.ic_more_action_event);
			try {
				// The stored bitmap is shown first, and the avatar from field 3 of the author's
				// image value replaces it once loaded. Errors here are printed and ignored.
				userImage.setImageBitmap(appConfig.secondBitmap);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			ImageOptions imageOptions = new ImageOptions();
			imageOptions.round = 0;
			imageQuery.id(userImage).image(TibbrUtils.extractUrlField(authorTitle, 3),
					imageOptions);

			userImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					User userModel = new User();
					userModel.id = author.id;
					userModel.login = author.login;
					userModel.firstName = author.firstName;
					userModel.lastName = author.lastName;
					Intent intent = new Intent(context,
							UIUserWallScreenPager.class);
					intent.putExtra("userModel", userModel);
					context.startActivity(intent);

				}

			});

			if (time != null) {
				time.setText(dateFormatter
						.formatRelativeDateTime(eventProvider.createdAt));
			}

			// A share count of -1 or 0 hides the label but keeps its space. Exactly 1 uses the
			// singular string, as in "1 share", and any other count uses the plural.
			if (eventProvider.embeddingCount != -1
					&& eventProvider.embeddingCount != 0) {
				sharedPostCountView.setVisibility(View.VISIBLE);

				if (eventProvider.embeddingCount == 1) {
					sharedPostCountView.setText(eventProvider.embeddingCount + " "
							+ context.getResources().getString(R.string.share_text));
				} else {
					sharedPostCountView.setText(eventProvider.embeddingCount + " "
							  + context.getResources().getString(R.string.shares_text));
				}

			} else {

				sharedPostCountView.setVisibility(View.INVISIBLE);

			}

			updateCommentCount();

			if (eventProvider.actions != null) {
				if (eventProvider.actions.contains("unstar")) {
					starIcon.setVisibility(View.GONE);
					unstarIcon.setVisibility(View.VISIBLE);

				} else {
					starIcon.setVisibility(View.VISIBLE);
					unstarIcon.setVisibility(View.GONE);

				}

			}
			starContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					toggleStar(false);

				}
			});

			// Delete appears only when the server offers the "delete" action; the confirmation's
			// OK sends the delete with its flag false.
			if (eventProvider.actions.contains("delete")) {
				deleteContainer.setVisibility(View.VISIBLE);
			} else {
				deleteContainer.setVisibility(View.GONE);
			}

			deleteContainer.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(context.getResources().getString(
							R.string.are_you_sure_to_delete_message));
					builder.setNeutralButton(
							context.getResources().getString(
									R.string.ok_button),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											deleteMessage(EventMessageBundleHelper.this, false);

										}
									});

					builder.setNegativeButton(context.getResources().getString(
							R.string.cancel_text_capital_button),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});

					builder.show();

				}
			});

			// A touch on the reply container opens the reply bar when it is hidden and marks a
			// reply as pending. Returning false lets the touch continue to other handlers.
			replyContainer.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (context instanceof EventDetailActivity) {
						if (((EventDetailActivity) context).postBar
								.getVisibility() == View.GONE) {

							((EventDetailActivity) context).isReplyPending = true;

							((EventDetailActivity) context)
									.openReplyContainer(false);

						}
					}

					return false;
				}
			});

			// The count text appears only with more than one liker. It is likesCount on a 4.1 or
			// newer server and the list size otherwise, so three likers show "3" and a single
			// liker shows an empty count beside the dot.
			int count = 0;
			if (likeUsers.size() > 0) {
				if (apiVersion >= Float.valueOf("4.1").floatValue()) {
					count = eventProvider.likesCount;
				} else {
					count = likeUsers.size();
				}
				dateView.setVisibility(View.VISIBLE);
				headerView.setVisibility(View.VISIBLE);
				if (likeUsers.size() > 1) {
					dateView.setText(String.valueOf(count));
				} else {
					dateView.setText("");
				}
			} else {
				headerView.setVisibility(View.GONE);

				dateView.setVisibility(View.GONE);
			}

			if (eventProvider.actions.contains(likeTag)) {

				attachmentIcon.setVisibility(View.VISIBLE);
				avatarView.setVisibility(View.GONE);

			} else {
				attachmentIcon.setVisibility(View.GONE);
				avatarView.setVisibility(View.VISIBLE);
			}

			if (apiVersion >= Float.valueOf("4.1")) {
				updateLikeSummary();
			} else {
				updateLikersDetail();
			}

			likeUnlikeContainer.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					toggleLike(false);

				}
			});

			// Any location at exactly 0,0 clears enabled, as bindMessageData also does.
			if (geoLocations != null) {
				for (int i = 0; i < geoLocations.size(); i++) {
					GeoLocation geoLocation = geoLocations.get(i);
					if ((geoLocation.latitude == 0.0 && geoLocation.longitude == 0.0)
							|| (geoLocation.latitude == 0.0 && geoLocation.longitude == 0.0)) {
						enabled = false;
					}
				}

				geoLocations.size();
			}

			/*
			 * bind attachments
			 */
			if (eventProvider.imageTitles.size() > 0) {

				if (apiVersion >= Float.valueOf("4.1")) {
					attachments = eventProvider.fileResources;
					if (attachments != null && attachments.size() > 0) {
						attachments.get(0);
						attachments.get(0);
					}
				} else {
					bundleItems = eventProvider.assets;
					if (bundleItems != null && bundleItems.size() > 0) {
						bundleItems.get(0);
						bundleItems.get(0);
					}
				}
				try {
					imageUrls = eventProvider.imageUrls;
					attachmentNames = eventProvider.imageTitles;
					attachmentMimeTypes = eventProvider.imageTypes;
					attachmentIds = eventProvider.imageFiles;

					// Viewing links are built by appending "?disposition=inline" to each image URL
					// and resolving it to a full URL. Any exception here is ignored.
					imageLinks = new String[imageUrls.size()];
					for (int i = 0; i < imageUrls.size(); i++) {

						imageLinks[i] = TibbrUtils.buildFullUrl(imageUrls.get(i)
								.toString() + "?disposition=inline");

					}

				} catch (Exception e) {

				}
			}

			if (apiVersion >= Float.valueOf("4.1")) {
				for (FileResource resources : eventProvider.fileResources) {

					if (resources.guid != null
							&& resources.guid
									.equalsIgnoreCase("tibbr_native_files")
							&& resources.fileContentType != null) {
						resources.fileContentType.contains("image");
					}
				}
			} else {
				for (Attachment asset : assets) {
					if (asset.contentType != null) {
						asset.contentType.contains("image");
					}
				}
			}

			// The flag is reset on each pass and the loop stops at the first broadcast subject, so
			// it ends true exactly when such a subject exists.
			for (int i = 0; i < subjects.size(); i++) {
				isBroadcast = false;
				String scope = subjects.get(i).scope;

				if (scope.equalsIgnoreCase("broadcast")) {
					isBroadcast = true;
					break;
				}

			}

			// Broadcast messages cannot be replied to
			if (isBroadcast) {
				replyContainer.setVisibility(View.GONE);

				// The detail activity's comment list and reply bar follow the same choice.
				if (context instanceof EventDetailActivity) {

					((EventDetailActivity) context).showAllCommentContainer.setVisibility(View.GONE);
					((EventDetailActivity) context).replyPostBar.setVisibility(View.GONE);

				}

			} else {
				replyContainer.setVisibility(View.VISIBLE);

				if (context instanceof EventDetailActivity) {

					((EventDetailActivity) context).showAllCommentContainer.setVisibility(View.VISIBLE);
					((EventDetailActivity) context).replyPostBar.setVisibility(View.VISIBLE);

				}


			}

			bindSubjects();

			calendarContainer.setVisibility(View.GONE);
			// The calendar block is hidden unless the message has a calendar. The duration,
			// location and more-info rows appear only when their text is non-empty.
			if (eventProvider.calendar != null) {
				calendarContainer.setVisibility(View.VISIBLE);
				messageTextView.setVisibility(View.VISIBLE);
				eventStartTime
						.setText(dateFormatter
								.formatCalendarDateTime(eventProvider.calendar.startDateTime));

				eventDuration.setVisibility(View.GONE);
				eventLocation.setVisibility(View.GONE);
				locationIcon.setVisibility(View.GONE);
				durationIcon.setVisibility(View.GONE);

				moreInfoTextView.setVisibility(View.GONE);

				if (eventProvider.calendar.duration.length() > 0) {
					eventDuration.setVisibility(View.VISIBLE);
					durationIcon.setVisibility(View.VISIBLE);
					eventDuration.setText(dateFormatter
							.formatDuration(eventProvider.calendar.duration));
				}

				if (eventProvider.calendar.location.length() > 0) {
					eventLocation.setVisibility(View.VISIBLE);
					locationIcon.setVisibility(View.VISIBLE);
					eventLocation.setText(eventProvider.calendar.location);

				}

				if (eventProvider.calendar.moreInfo.length() > 0) {
					moreInfoTextView.setVisibility(View.VISIBLE);
					moreInfoTextView.setSingleLine(false);
					moreInfoTextView
							.setText(eventProvider.calendar.moreInfo);
				}

				rsvpStatus = eventProvider.calendar.currentUserStatus;

				rsvpTextView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						try {
							rsvpDrawer.animateOpen();
						} catch (Exception e) {

							e.printStackTrace();
						}

					}
				});

				// RSVP buttons and attendance rows get their listeners only for calendar messages,
				// and updateCounts then fills the three labels.
				attendingButton.setOnClickListener(attendingClickListener);
				maybeButton.setOnClickListener(attendingClickListener);
				cantMakeItButton.setOnClickListener(attendingClickListener);
				addToCalendarButton.setOnClickListener(attendingClickListener);

				attendingContainer.setOnClickListener(attendingLayoutListener);
				maybeAttendingContainer.setOnClickListener(attendingLayoutListener);
				notAttendingContainer.setOnClickListener(attendingLayoutListener);
				updateCounts();
			}

		}
	}


	/**
	 * Draws links without an underline, in the mention colour; clicking behaves like a plain
	 * URLSpan.
	 */
	public class URLSpanNoUnderline extends URLSpan {
		public URLSpanNoUnderline(String url) {
			super(url);
		}

		@Override
		public void onClick(View widget) {
			super.onClick(widget);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			ds.setUnderlineText(false);

			ds.setColor(context.getResources().getColor(R.color.mentionColor));
		}
	}


	/**
	 * Replaces every URLSpan in the text with an underline-free span over the same range and URL.
	 * The cast needs the text to be Spannable, which the callers ensure by setting
	 * LinkMovementMethod first.
	 */
	private void stripLinkUnderlines(TextView textView) {
		Spannable s = (Spannable) textView.getText();
		URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
		for (URLSpan span : spans) {
			int start = s.getSpanStart(span);
			int end = s.getSpanEnd(span);
			s.removeSpan(span);
			span = new URLSpanNoUnderline(span.getURL());
			s.setSpan(span, start, end, 0);
		}
		textView.setText(s);
	}


	/**
	 * Copies the vote count into the option with the same id in eventProvider's poll, stopping at
	 * the first match. An option missing there is ignored.
	 */
	static void updatePollOption(EventMessageBundleHelper helper, PollOption option) {
		int optionId = option.id;
		for (PollOption existing : helper.eventProvider.question.options) {
			if (existing.id == optionId) {
				existing.optionUsersCount = option.optionUsersCount;
				break;
			}
		}
	}


	/**
	 * Runs the action chosen in the actions grid. The label is compared, ignoring case, with each
	 * string resource in turn and the first match runs; a null or unknown label does nothing. Like
	 * and unlike both call toggleLike, which decides from the current actions, and reply works
	 * only in EventDetailActivity while its post bar is hidden.
	 */
	static void handleMessageAction(final EventMessageBundleHelper helper, String action) {
		if (action != null
				&& action.equalsIgnoreCase(helper.context.getResources().getString(
						R.string.copy_link_button))) {
			// The link is built as in closeClickListener and placed on the clipboard through the
			// text ClipboardManager service.
			String link = AppSettings.getUrlScheme() + AppSettings.getDomainName()
					+ "/tibbr/#!/messages/" + helper.message.id;
			((ClipboardManager) helper.context.getSystemService("clipboard"))
					.setText(link);
			final Dialog dialog = new Dialog(helper.context,
					R.style.MyThemeDialogCustom);
			dialog.setContentView(R.layout.dialog_box_copied_link);
			dialog.setCanceledOnTouchOutside(false);
			((TextView) dialog.findViewById(R.id.dialogHeaderTextView))
					.setText(helper.context.getResources().getString(
							R.string.you_have_copied_this_link_text));
			((TextView) dialog.findViewById(R.id.messagelinkText)).setText(link);
			((Button) dialog.findViewById(R.id.okeyButton))
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
			dialog.show();
		} else if (action != null
				&& action.equalsIgnoreCase(helper.context.getResources().getString(
						R.string.email_link_button))) {
			Intent emailIntent = new Intent(helper.context, UIPostEmail.class);
			emailIntent.putExtra("messageId", helper.message.id);
			helper.context.startActivity(emailIntent);
		} else if (action != null
				&& action.equalsIgnoreCase(helper.context.getResources().getString(
						R.string.add_people_button))) {
			Intent addIntent = new Intent(helper.context,
					UIAddToMessageSubject.class);
			bundleIndex.clear();
			bundleIndex.put(helper.message.id, helper.message);
			addIntent.putExtra("fromview", "EVENTMESSAGEBUNDLEHELPER");
			addIntent.putExtra("messageId", helper.message.id);
			helper.context.startActivity(addIntent);
		} else if (action != null
				&& action.equalsIgnoreCase(helper.context.getResources().getString(
						R.string.remove_people_button))) {
			Intent removeIntent = new Intent(helper.context,
					UIRemoveMessageSubject.class);
			bundleIndex.clear();
			bundleIndex.put(helper.message.id, helper.message);
			removeIntent.putExtra("fromview", "EVENTMESSAGEBUNDLEHELPER");
			removeIntent.putExtra("messageId", helper.message.id);
			helper.context.startActivity(removeIntent);
		} else if (action != null
				&& action.equalsIgnoreCase(helper.context.getResources().getString(
						R.string.hide_button))) {
			AlertDialog.Builder builder = new AlertDialog.Builder(helper.context);
			builder.setMessage(helper.context.getResources().getString(
					R.string.alert_hide_message_text));
			// The OK button hides the message through hideMessage with caching off.
			builder.setPositiveButton(helper.context.getResources().getString(
					R.string.ok_text_capital_button),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							hideMessage(helper, false);
						}
					});
			builder.setNegativeButton(helper.context.getResources().getString(
					R.string.cancel_text_capital_button),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.show();
		} else if (action != null
				&& action.equalsIgnoreCase(helper.context.getResources().getString(
						R.string.show_button))) {
			helper.sendVisibilityRequest(false);
		} else if (action != null
				&& action.equalsIgnoreCase(helper.context.getResources().getString(
						R.string.announce_text_button))) {
			Intent announceIntent = new Intent(helper.context,
					UIAnnounceScreen.class);
			bundleIndex.clear();
			bundleIndex.put(helper.message.id, helper.message);
			announceIntent.putExtra("fromview", "EVENTMESSAGEBUNDLEHELPER");
			announceIntent.putExtra("messageId", helper.message.id);
			helper.context.startActivity(announceIntent);
		} else if (action != null
				&& action.equalsIgnoreCase(helper.context.getResources().getString(
						R.string.share_post_tib_message_button))) {
			Intent shareIntent = new Intent(helper.context,
					EmbeddedMessageScreen.class);
			bundleIndex.clear();
			bundleIndex.put(helper.message.id, helper.message);
			shareIntent.putExtra("fromview", "EVENTMESSAGEBUNDLEHELPER");
			shareIntent.putExtra("messageId", helper.message.id);
			// The message id is also stored in settings before the share screen opens.
			AppSettings.setLastMessageId(helper.message.id);
			helper.context.startActivity(shareIntent);
		} else if (action != null
				&& action.equalsIgnoreCase(helper.context.getResources().getString(
						R.string.unlike_message_text))) {
			if (helper.message != null) {
				helper.eventProvider = helper.message;
				helper.toggleLike(false);
			}
		} else if (action != null
				&& action.equalsIgnoreCase(helper.context.getResources().getString(
						R.string.like_message_text))) {
			if (helper.message != null) {
				helper.eventProvider = helper.message;
				helper.toggleLike(false);
			}
		} else if (action != null
				&& action.equalsIgnoreCase(helper.context.getResources().getString(
						R.string.message_reply_text))
				&& helper.context instanceof EventDetailActivity
				&& ((EventDetailActivity) helper.context).postBar.getVisibility() == View.GONE) {
			((EventDetailActivity) helper.context).isReplyPending = true;
			((EventDetailActivity) helper.context).openReplyContainer(false);
		}
	}


	/**
	 * Non-cancellable yes/no dialog: yes opens the link through ACTION_VIEW, and no just closes
	 * it.
	 */
	static void showCommunityRedirectDialog(EventMessageBundleHelper helper,
			String communityName, final String link) {
		final Context context = helper.context;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);
		builder.setMessage(context.getString(R.string.community_redirect_text)
				+ " " + communityName + "?");
		builder.setPositiveButton(context.getString(R.string.yes_button),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
								.parse(link)));
					}
				});
		builder.setNegativeButton(context.getString(R.string.no_text_button),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.show();
	}


	/**
	 * Sends a PUT to the delete URL of eventProvider's message, tagged with the delete button
	 * label so that onRequestFinished posts code 10 on success. The flag sets useCache, and the
	 * certificate retry passes true.
	 */
	static void deleteMessage(EventMessageBundleHelper helper, boolean deleteFlag) {
		if (helper.loadingOverlay != null) {
			helper.loadingText.setText(helper.context.getResources().getString(
					R.string.deleting_message));
			helper.loadingOverlay.bringToFront();
			helper.loadingOverlay.setVisibility(View.VISIBLE);
		}
		helper.deleteRequest = new RequestTask3(helper.context);
		helper.deleteRequest.useCache = deleteFlag;
		helper.deleteRequest.delegate = helper;
		helper.deleteRequest.execute(TibbrUtils.buildFullUrl(ApiUrls
				.buildDeleteMessageUrl(helper.eventProvider.id)), "PUT",
				helper.context.getResources().getString(
						R.string.delete_message_button));
	}


	/**
	 * Shows the overlay and starts reverse geocoding of the stored coordinates with caching on.
	 * Its result reaches this helper through parentHelper, and the handler then opens the map.
	 */
	static void lookupLocation(EventMessageBundleHelper helper) {
		if (helper.loadingOverlay != null) {
			helper.loadingText.setText(helper.context.getResources().getString(
					R.string.please_wait_text));
			helper.loadingOverlay.bringToFront();
			helper.loadingOverlay.setVisibility(View.VISIBLE);
		}
		helper.contentProvider = new ReverseGeocodeTask(helper.context, null);
		helper.contentProvider.delegate = helper.parentHelper;
		helper.contentProvider.cacheEnabled = true;
		helper.contentProvider.execute(Double.valueOf(helper.parentHelper.latitude),
				Double.valueOf(helper.parentHelper.longitude));
	}


	/**
	 * Adds the text in pollInput as a poll option. Blank input only shows an error toast;
	 * otherwise the text is URL-encoded, so "Yes please" becomes "Yes+please", and sent tagged
	 * "addPoll". The input is cleared in both cases, and any exception, such as a missing poll, is
	 * printed.
	 */
	static void addPollOption(EventMessageBundleHelper helper) {
		try {
			if (helper.pollInput.getText().toString().trim().length() > 0) {
				if (helper.loadingOverlay != null) {
					helper.loadingText.setText(helper.context.getResources()
							.getString(R.string.please_wait_text));
					helper.loadingOverlay.bringToFront();
					helper.loadingOverlay.setVisibility(View.VISIBLE);
				}
				helper.pollData = new PutRequestModel2(helper.context);
				helper.pollData.secure = true;
				String url = TibbrUtils.buildFullUrl(ApiUrls.buildAddPollOptionUrl(
						helper.messageFilter.id,
						URLEncoder.encode(helper.pollInput.getText().toString(),
								"UTF-8")));
				helper.pollData.callback = helper;
				helper.pollData.execute("addPoll", url);
			} else {
				Toast.makeText(helper.context, R.string.add_poll_error_text,
						Toast.LENGTH_SHORT).show();
			}
			helper.pollInput.setText("");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * RSVP helpers used by the certificate retry. Like the RSVP buttons, they send a PUT tagged
	 * with the status string, but with caching on.
	 */
	static void rsvpAttending(EventMessageBundleHelper helper) {
		PutRequestTask rsvpTask = new PutRequestTask(helper.context);
		rsvpTask.delegate = helper;
		rsvpTask.cacheable = true;
		rsvpTask.execute(TibbrUtils.buildFullUrl(ApiUrls.buildEventRsvpUrl(
				helper.calendarEventId, "attending")), "attending");
	}


	static void rsvpMaybeAttending(EventMessageBundleHelper helper) {
		PutRequestTask rsvpTask = new PutRequestTask(helper.context);
		rsvpTask.delegate = helper;
		rsvpTask.cacheable = true;
		rsvpTask.execute(TibbrUtils.buildFullUrl(ApiUrls.buildEventRsvpUrl(
				helper.calendarEventId, "may_be_attending")), "may_be_attending");
	}


	static void rsvpNotAttending(EventMessageBundleHelper helper) {
		PutRequestTask rsvpTask = new PutRequestTask(helper.context);
		rsvpTask.delegate = helper;
		rsvpTask.cacheable = true;
		rsvpTask.execute(TibbrUtils.buildFullUrl(ApiUrls.buildEventRsvpUrl(
				helper.calendarEventId, "not_attending")), "not_attending");
	}


	/**
	 * Hides the message with a form PUT tagged hideMessageAction; success posts handler code 36,
	 * which finishes the detail screen.
	 */
	static void hideMessage(EventMessageBundleHelper helper, boolean cacheable) {
		if (helper.loadingOverlay != null) {
			helper.loadingText.setText(helper.context.getResources().getString(
					R.string.please_wait_text));
			helper.loadingOverlay.bringToFront();
			helper.loadingOverlay.setVisibility(View.VISIBLE);
		}
		String url = TibbrUtils.buildFullUrl(ApiUrls
				.buildHideMessageUrl(helper.message.id));
		FormSubmitTask postContent = new FormSubmitTask(helper.context);
		postContent.cacheable = cacheable;
		postContent.httpMethod = "PUT";
		postContent.delegate = helper;
		postContent.execute(url, null, AppConstants.hideMessageAction);
	}


	/**
	 * Sends the show request as a form PUT tagged showMessageAction. The flag becomes the
	 * cacheable setting, and success posts code 37.
	 */
	void sendVisibilityRequest(boolean isDelete) {
		String url = TibbrUtils
				.buildFullUrl(ApiUrls.buildShowMessageUrl(message.id));
		FormSubmitTask postContent = new FormSubmitTask(context);
		postContent.cacheable = isDelete;
		postContent.httpMethod = "PUT";
		postContent.delegate = this;
		postContent.execute(url, null, AppConstants.showMessageAction);
	}


	/**
	 * Starts three independent requests for attending, not-attending and maybe-attending users,
	 * each built with arguments 1 and 15 and with caching off. Each one redraws only its own row,
	 * so they may finish in any order.
	 */
	private void loadAttendanceLists() {

		attendeeData = new EventListRequest(context, this, "eventAttending");
		String url = TibbrUtils.buildFullUrl(ApiUrls
				.buildCalendarAttendingUsersUrl(
						eventProvider.calendar.eventId, 1, 15));
		attendeeData.useCache = false;
		attendeeData.delegate = this;
		attendeeData.execute(url);

		bundleSource = new EventListRequest(context, this, "eventNotAttending");
		String url2 = TibbrUtils.buildFullUrl(ApiUrls
				.buildCalendarNotAttendingUsersUrl(
						eventProvider.calendar.eventId, 1, 15));
		bundleSource.useCache = false;
		bundleSource.delegate = this;
		bundleSource.execute(url2);

		eventData = new EventListRequest(context, this, "eventMaybeAttending");
		String url3 = TibbrUtils.buildFullUrl(ApiUrls
				.buildCalendarMaybeUsersUrl(eventProvider.calendar.eventId, 1,
						15));
		eventData.useCache = false;
		eventData.delegate = this;
		eventData.execute(url3);

	}


	/**
	 * Copies fields from eventProvider into this helper; refresh calls it again after an RSVP.
	 * bottomLayout is the only view it touches.
	 */
	private void bindMessageData() {

		eventId = eventProvider.id;
		eventTitle = eventProvider.content;

		sender = eventProvider.applicationName;
		bundleKeys = eventProvider.actions;
		bundleMessages = eventProvider.likers;
		memberCount = bundleMessages.size();

		// memberCount is the number of likers.
		for (int i = 0; i < bundleMessages.size(); i++) {

			attendeeId = (bundleMessages.get(i)).id;

		}
		// get GeoLocation item
		this.locations = eventProvider.geoLocations;

		// parse specific geo location items
		if (locations != null) {
			// The last location wins: its coordinates and place stay in latitude, longitude and
			// bundleDescription.
			for (int j = 0; j < locations.size(); j++) {

				GeoLocation geoLocation = locations.get(j);
				latitude = geoLocation.latitude;
				longitude = geoLocation.longitude;
				bundleDescription = geoLocation.place;

				if ((geoLocation.latitude == 0.000000 && geoLocation.longitude == 0.000000)
						|| (geoLocation.latitude == 0.0f && geoLocation.longitude == 0.0f)) {
					enabled = false;

				}

			}
		}

		// Each link overwrites attachmentName with its url, attachmentUrl with its title and
		// attachmentType with its description, so only the last link's values remain.
		ArrayList<Link> links = eventProvider.links;
		for (int k = 0; k < links.size(); k++) {
			Link link = links.get(k);
			attachmentName = link.url.trim();
			attachmentUrl = link.title.trim();
			attachmentType = link.description.trim();

		}
		// Author fields are stored under the names that later code reads: authorTitle holds the
		// profile image value and isActionMode holds the deleted flag.
		this.author = eventProvider.user;

		authorId = author.id;
		authorName = author.fullName;
		bundleSummary = author.login;
		authorTitle = author.profileImageUrl;
		authorTag = author.email;
		eventStart = author.mobile;
		bundleTag = author.office;
		isActionMode = author.deleted;
		if (eventProvider.calendar != null) {

			attendingUsers = eventProvider.calendar.attendingUsers;
			notAttendingUsers = eventProvider.calendar.notAttendingUsers;
			maybeAttendingUsers = eventProvider.calendar.mayBeAttendingUsers;
			calendarEventId = eventProvider.calendar.eventId;

		}
		this.selectedItems = new HashMap<>();
		this.attachmentList = eventProvider.subjects;

		// set visiblity for reply bundle
		ArrayList<String> actions = eventProvider.actions;
		// The reply bar is hidden only when the action list is non-empty and lacks "msg_reply"; a
		// null or empty list leaves it as it is.
		if ((actions != null) && (actions.size() > 0)
				&& (!actions.contains("msg_reply"))) {
			if (bottomLayout != null)
				bottomLayout.setVisibility(View.GONE);
		}

		/* Bind each item in list */
		boolean firstCustom = true, firstSystem = true;
		// Subjects are split by type: custom names join customSubjectText and system names join
		// lastFilter, each separated by " | ". selectedItems maps each display name to the subject
		// id and each id to the subject. checkedAll ends as the deleted flag of the last subject.
		for (int i = 0; i < this.attachmentList.size(); i++) {
			Subject2 g = attachmentList.get(i);
			if (g.stype.equals("custom")) {
				if (firstCustom) {
					customSubjectText = g.getDisplayOrName().toString();
					firstCustom = false;
				} else {
					customSubjectText = customSubjectText + " | "
							+ g.getDisplayOrName().toString();
				}
			} else if (g.stype.equals("system")) {
				pendingAction = g.scope;
				if (firstSystem) {

					lastFilter = g.getDisplayOrName().toString();
					firstSystem = false;
				} else {
					lastFilter = lastFilter + " | "
							+ g.getDisplayOrName().toString();
				}
			}
			checkedAll = g.deleted;

			selectedItems.put(g.getDisplayOrName(), g.id);
			selectedItems.put(g.id, g);

		}

	}


	/**
	 * Fills the posted-to header from attachmentList2, with the first subject deciding what it
	 * shows. A custom subject shows its name with an icon for its scope and opens its wall; any
	 * other shows the owner name with a group or person icon and opens the group or user. More
	 * than one subject adds a ". N more" link, for example ". 2 more" for three, that lists them
	 * all.
	 */
	private void bindSubjects() {

		if (this.countView2 != null) {

			String ownername = "";
			String name = "";
			this.selectedItems = new HashMap<>();

			final ArrayList<Subject2> subjectList = new ArrayList<Subject2>();
			boolean firstCustom = true;
			/* Bind each item in list */
			String subjectText = "";

			for (int i = 0; i < attachmentList2.size(); i++) {
				Subject2 sub = attachmentList2.get(i);
				subjectList.add(sub);
				if (firstCustom) {

					if (sub.stype.equals("custom")) {
						name = sub.getDisplayOrName().toString();
						isLoading = true;
						hasShares2 = false;
						subjectText = subjectText
								+ sub.getDisplayOrName().toString();
					}

					else {

						// isLoading and hasShares2 record the first subject's kind for the click
						// handler: custom, group owner, or neither.
						if (sub.ownerType.trim().equalsIgnoreCase("Group"))
							hasShares2 = true;
						isLoading = false;
						ownername = sub.getDisplayOrName().toString();
						subjectText = subjectText
								+ sub.getDisplayOrName().toString();
					}

					firstCustom = false;
				} else {
					if (sub.stype.equals("custom")) {
						subjectText = subjectText
								+ sub.getDisplayOrName().toString();
					} else {

						subjectText = subjectText
								+ sub.getDisplayOrName().toString();
					}
				}

				if ((name != null) && (name != "")) {
					if (sub.scope.equalsIgnoreCase("private")) {
						statusIcon
								.setImageResource(R.drawable.ic_private_subject_hover);
					} else if (sub.scope.equalsIgnoreCase("protected")) {
						statusIcon
								.setImageResource(R.drawable.ic_protected_subject_hover);
					} else {
						statusIcon.setImageResource(R.drawable.ic_subject_2x);
					}
					statusView.setText(name);
				} else {

					if (sub.ownerType != null
							&& sub.ownerType.trim().equalsIgnoreCase("Group")) {
						statusIcon.setImageResource(R.drawable.ic_group_hover);
					} else {
						statusIcon.setImageResource(R.drawable.ic_post_person);
					}
					statusView.setText(ownername);

				}

				if (attachmentList2.size() > 1) {
					countView2.setText(". "
							+ (attachmentList2.size() - 1)
							+ " "
							+ context.getResources().getString(
									R.string.more_small_text));
					countView2.setTextColor(context.getResources().getColor(
							R.color.link_blue_color));
					countView2.setClickable(true);
					countView2.setVisibility(View.VISIBLE);
					countView2.setVisibility(View.VISIBLE);
				} else {
					countView2.setText("");

				}
				this.selectedItems.put(sub.getDisplayOrName(), sub.id);
				this.selectedItems.put(sub.id, sub);

				statusView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						if (isLoading) {
							Intent wallIntent = new Intent(context,
									UISubjectWallScreen.class);
							wallIntent.putExtra("subjectId",
									attachmentList2.get(0).id);
							wallIntent.putExtra("subjectName",
									attachmentList2.get(0).name);
							wallIntent.putExtra("subjectDisplayName",
									attachmentList2.get(0).getDisplayOrName());
							context.startActivity(wallIntent);
						} else {
							if (hasShares2) {
								Intent iGroup = new Intent(context,
										UIGroupScreen.class);
								iGroup.putExtra("groupId", -1);
								iGroup.putExtra("groupName",
										attachmentList2.get(0).name);
								iGroup.putExtra("subjectId",
										attachmentList2.get(0).id);
								context.startActivity(iGroup);
							} else {
								User userModel = new User();
								userModel.id = attachmentList2
										.get(0).userId;
								userModel.fullName = attachmentList2
										.get(0).getDisplayOrName();

								Intent whosIntent = new Intent(context,
										UIUserWallScreenPager.class);

								whosIntent.putExtra("userModel", userModel);

								context.startActivity(whosIntent);
							}

						}

					}
				});

				countView2.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Intent subjectPeopleIntent = new Intent(context,
								UIShowCustomList.class);
						subjectPeopleIntent.putExtra("subjectPeopleList",
								subjectList);
						context.startActivity(subjectPeopleIntent);

					}
				});

			}

			// An empty count or header text hides the view but keeps its space.
			if (countView2.getText().toString().trim().equals(""))
				countView2.setVisibility(View.INVISIBLE);
			else
				countView2.setVisibility(View.VISIBLE);

			if (statusView.getText().toString().trim().equals("")) {
				statusIcon.setVisibility(View.INVISIBLE);
				statusView.setVisibility(View.INVISIBLE);
			} else {
				statusIcon.setVisibility(View.VISIBLE);
				statusView.setVisibility(View.VISIBLE);
			}
		}
	}



    /**
     * Shows who liked the message, based on the loaded list of likers.
     */
    private void updateLikeSummary() {
        try {


            // Every like view is hidden first, so each branch shows only what it sets.
            bodyLinkView.setVisibility(View.GONE);
            secondLikerUserName.setVisibility(View.GONE);
            andTextView.setVisibility(View.GONE);
            footerLinkView.setVisibility(View.GONE);
            likeThisTextView.setVisibility(View.GONE);
            if (likeUsers.size() > 0) {
                int likeCount = likeUsers.size();
                dateView.setVisibility(View.VISIBLE);
                headerView.setVisibility(View.VISIBLE);
                if (likeUsers.size() > 0) {
                    dateView.setText(String.valueOf(likeCount));
                } else {
                    dateView.setText("");
                }
                bodyLinkView.setVisibility(View.VISIBLE);
                andTextView.setVisibility(View.VISIBLE);


                footerLinkView.setVisibility(View.VISIBLE);
                likeThisTextView.setVisibility(View.VISIBLE);

                // When the user likes the message, the line starts with "You". Five likers give
                // "You and 4 more"; two give "You and" the other liker, chosen as the one whose
                // full name differs from the user's; one gives "You" alone.
                if (message.actions.contains(likeTag)) {

                    dateView.setTextColor(context.getResources().getColor(R.color.gray_comment));
                    headerView.setTextColor(context.getResources().getColor(R.color.gray_comment));
                    bodyLinkView.setText(context.getResources().getString(R.string.you_text));
                    bodyLinkView.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
                    andTextView.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
                    likeThisTextView.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
                    footerLinkView.setTextColor(context.getResources().getColor(R.color.link_blue_color));
                    likeThisTextView.setVisibility(View.VISIBLE);
                    if (likeUsers.size() >= 3) {
                        andTextView.setVisibility(View.VISIBLE);
                        footerLinkView.setText((likeUsers.size() - 1) + " " + context.getResources().getString(R.string.more_small_text));
                    } else if (likeUsers.size() >= 2) {
                        andTextView.setVisibility(View.VISIBLE);
                        if (!AppSettings.getUserFullName().equalsIgnoreCase(likeUsers.get(0).fullName)) {
                            footerLinkView.setText(likeUsers.get(0).fullName);
                        } else {
                            footerLinkView.setText(likeUsers.get(1).fullName);
                        }
                    } else if (likeUsers.size() > 0) {
                        andTextView.setVisibility(View.GONE);
                        footerLinkView.setVisibility(View.GONE);
                    }

                } else {

                    dateView.setTextColor(Resources.getSystem().getColor(
                            android.R.color.darker_gray));
                    headerView.setTextColor(Resources.getSystem().getColor(
                            android.R.color.darker_gray));
                    bodyLinkView.setTextColor(context.getResources().getColor(R.color.link_blue_color));
                    footerLinkView.setTextColor(context.getResources().getColor(R.color.link_blue_color));

                    // Otherwise the first liker's name leads. Three or more likers give the first
                    // name and "N-1 more", two give both names, and one gives only the first.
                    if (likeUsers.size() >= 3) {

                        bodyLinkView.setText(likeUsers.get(0).fullName);
                        andTextView.setVisibility(View.VISIBLE);
                        footerLinkView.setText((likeUsers.size() - 1) + " " + context.getResources().getString(R.string.more_small_text));
                        likeThisTextView.setVisibility(View.VISIBLE);
                    } else if (likeUsers.size() >= 2) {
                        bodyLinkView.setText(likeUsers.get(0).fullName);
                        andTextView.setVisibility(View.VISIBLE);
                        footerLinkView.setText(likeUsers.get(1).fullName);
                        likeThisTextView.setVisibility(View.VISIBLE);
                    } else if (likeUsers.size() > 0) {
                        bodyLinkView.setText(likeUsers.get(0).fullName);
                        andTextView.setVisibility(View.GONE);
                        footerLinkView.setVisibility(View.GONE);
                        likeThisTextView.setVisibility(View.VISIBLE);
                    }
                }
                //Like cases ends here
                bodyLinkView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {

                        // The first name opens the first liker's wall unless it reads "You" or
                        // "You,".
                        if (bodyLinkView.getVisibility() == View.VISIBLE && !bodyLinkView.getText().toString().equalsIgnoreCase(context.getResources().getString(R.string.you_text)) && !bodyLinkView.getText().toString().equalsIgnoreCase(context.getResources().getString(R.string.you_text) + ",")) {
                            int id = likeUsers.get(0).id;
                            String title = likeUsers.get(0).login;
                            String description = likeUsers.get(0).firstName;
                            String image = likeUsers.get(0).lastName;

                            User am = new User();
                            am.id = id;
                            am.login = title;
                            am.firstName = description;
                            am.lastName = image;
                            am.fullName = likeUsers.get(0).fullName;
                            Intent intent = new Intent(context, UIUserWallScreenPager.class);
                            intent.putExtra("userModel", am);
                            context.startActivity(intent);
                        }

                    }
                });

                footerLinkView.setOnClickListener(new View.OnClickListener() {
                    private ArrayList<User> selectedUsers;

                    @Override
                    public void onClick(View arg0) {

                        // With three or more likers, the more link lists a copy of all loaded
                        // likers. With two, it opens the liker who is not the user, or the second
                        // liker when the user does not like the message.
                        if (footerLinkView.getVisibility() == View.VISIBLE && likeUsers.size() >= 3) {

                            selectedUsers = new ArrayList<User>();
                            for (int i = 0; likeUsers.size() > i; i++) {
                                selectedUsers.add(likeUsers.get(i));
                            }
                            Intent intent = new Intent(context, UIShowCustomList.class);
                            intent.putExtra("likelist", selectedUsers);
                            context.startActivity(intent);

                        } else if (footerLinkView.getVisibility() == View.VISIBLE && likeUsers.size() == 2) {

                            if (message.actions.contains(likeTag)) {


                                int i = !AppSettings.getUserFullName().equalsIgnoreCase(likeUsers.get(0).fullName) ? 0 : 1;
                                int id = likeUsers.get(i).id;
                                String title = likeUsers.get(i).login;
                                String description = likeUsers.get(i).firstName;
                                String image = likeUsers.get(i).lastName;

                                User am = new User();
                                am.id = id;
                                am.login = title;
                                am.firstName = description;
                                am.lastName = image;
                                am.fullName = likeUsers.get(i).fullName;
                                Intent intent = new Intent(context, UIUserWallScreenPager.class);
                                intent.putExtra("userModel", am);
                                context.startActivity(intent);

                            } else {

                                int id = likeUsers.get(1).id;
                                String title = likeUsers.get(1).login;
                                String description = likeUsers.get(1).firstName;
                                String image = likeUsers.get(1).lastName;

                                User am = new User();
                                am.id = id;
                                am.login = title;
                                am.firstName = description;
                                am.lastName = image;
                                am.fullName = likeUsers.get(1).fullName;
                                Intent intent = new Intent(context, UIUserWallScreenPager.class);
                                intent.putExtra("userModel", am);
                                context.startActivity(intent);


                            }
                        }
                    }
                });
            } else {

                dateView.setVisibility(View.GONE);
                headerView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Shows who liked the message, based on the message's like count.
     */
    private void updateLikersDetail() {
        try {
            // Uses likesCount for the branches and the loaded list for the names. With the user
            // among six likes, the line is "You," then the other liker "and 4 more"; two likes
            // give "You and" the other liker; one gives "You". The empty catch leaves the views as
            // set so far if anything throws.
            bodyLinkView.setVisibility(View.GONE);
            secondLikerUserName.setVisibility(View.GONE);
            andTextView.setVisibility(View.GONE);
            footerLinkView.setVisibility(View.GONE);
            likeThisTextView.setVisibility(View.GONE);
            if (likeUsers.size() > 0) {
                int likeCount = message.likesCount;
                dateView.setVisibility(View.VISIBLE);
                headerView.setVisibility(View.VISIBLE);
                if (likeCount > 0) {
                    dateView.setText(String.valueOf(likeCount));
                } else {
                    dateView.setText("");
                }
                bodyLinkView.setVisibility(View.VISIBLE);
                secondLikerUserName.setVisibility(View.VISIBLE);
                andTextView.setVisibility(View.VISIBLE);
                footerLinkView.setVisibility(View.VISIBLE);
                likeThisTextView.setVisibility(View.VISIBLE);

                if (message.actions.contains(likeTag)) {
                    dateView.setTextColor(context.getResources().getColor(R.color.gray_comment));
                    headerView.setTextColor(context.getResources().getColor(R.color.gray_comment));
                    bodyLinkView.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
                    andTextView.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
                    likeThisTextView.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
                    secondLikerUserName.setTextColor(context.getResources().getColor(R.color.link_blue_color));
                    footerLinkView.setTextColor(context.getResources().getColor(R.color.link_blue_color));
                    likeThisTextView.setVisibility(View.VISIBLE);
                    if (message.likesCount >= 3) {
                        secondLikerUserName.setVisibility(View.VISIBLE);
                        andTextView.setVisibility(View.VISIBLE);
                        bodyLinkView.setText(context.getResources().getString(R.string.you_text) + ",");
                        if (!AppSettings.getUserFullName().equalsIgnoreCase(likeUsers.get(0).fullName)) {
                            secondLikerUserName.setText(likeUsers.get(0).fullName);
                        } else {
                            secondLikerUserName.setText(likeUsers.get(1).fullName);
                        }
                        footerLinkView.setText((message.likesCount - 2) + " " + context.getResources().getString(R.string.more_small_text));
                    } else if (message.likesCount == 2) {
                        andTextView.setVisibility(View.VISIBLE);
                        secondLikerUserName.setVisibility(View.GONE);
                        bodyLinkView.setText(context.getResources().getString(R.string.you_text));
                        if (!AppSettings.getUserFullName().equalsIgnoreCase(likeUsers.get(0).fullName)) {
                            footerLinkView.setText(likeUsers.get(0).fullName);
                        } else {
                            footerLinkView.setText(likeUsers.get(1).fullName);
                        }
                    } else if (message.likesCount == 1) {
                        bodyLinkView.setText(context.getResources().getString(R.string.you_text));
                        andTextView.setVisibility(View.GONE);
                        footerLinkView.setVisibility(View.GONE);
                        secondLikerUserName.setVisibility(View.GONE);
                    }
                } else {
                    dateView.setTextColor(Resources.getSystem().getColor(android.R.color.darker_gray));
                    headerView.setTextColor(Resources.getSystem().getColor(android.R.color.darker_gray));
                    bodyLinkView.setTextColor(context.getResources().getColor(R.color.link_blue_color));
                    footerLinkView.setTextColor(context.getResources().getColor(R.color.link_blue_color));
                    secondLikerUserName.setTextColor(context.getResources().getColor(R.color.link_blue_color));
                    // Without the user, three or more likes show the first two names and "N-2
                    // more", two likes show both names, and one shows the first.
                    if (message.likesCount >= 3) {
                        secondLikerUserName.setVisibility(View.VISIBLE);
                        bodyLinkView.setText(likeUsers.get(0).fullName + ",");
                        andTextView.setVisibility(View.VISIBLE);
                        secondLikerUserName.setText(likeUsers.get(1).fullName);
                        footerLinkView.setText((message.likesCount - 2) + " " + context.getResources().getString(R.string.more_small_text));
                        likeThisTextView.setVisibility(View.VISIBLE);
                    } else if (message.likesCount == 2) {

                            secondLikerUserName.setVisibility(View.GONE);
                            bodyLinkView.setText(likeUsers.get(0).fullName);
                            andTextView.setVisibility(View.VISIBLE);
                            footerLinkView.setText(likeUsers.get(1).fullName);
                            likeThisTextView.setVisibility(View.VISIBLE);

                    } else if (message.likesCount == 1) {
                        bodyLinkView.setText(likeUsers.get(0).fullName);
                        andTextView.setVisibility(View.GONE);
                        footerLinkView.setVisibility(View.GONE);
                        secondLikerUserName.setVisibility(View.GONE);
                        likeThisTextView.setVisibility(View.VISIBLE);
                    }
                }
                bodyLinkView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {

                        if (bodyLinkView.getVisibility() == View.VISIBLE && !bodyLinkView.getText().toString().equalsIgnoreCase(context.getResources().getString(R.string.you_text)) && !bodyLinkView.getText().toString().equalsIgnoreCase(context.getResources().getString(R.string.you_text) + ",")) {
                            int id = likeUsers.get(0).id;
                            String title = likeUsers.get(0).login;
                            String description = likeUsers.get(0).firstName;
                            String image = likeUsers.get(0).lastName;

                            User am = new User();
                            am.id = id;
                            am.login = title;
                            am.firstName = description;
                            am.lastName = image;
                            am.fullName = likeUsers.get(0).fullName;
                            Intent intent = new Intent(context, UIUserWallScreenPager.class);
                            intent.putExtra("userModel", am);
                            context.startActivity(intent);
                        }

                    }
                });

                secondLikerUserName.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {

                        // Opens the second loaded liker, except when the line starts with "You,"
                        // or this name is hidden; then it opens the first.
                        if (secondLikerUserName.getVisibility() == View.VISIBLE && !bodyLinkView.getText().toString().equalsIgnoreCase(context.getResources().getString(R.string.you_text) + ",")) {
                            int id = likeUsers.get(1).id;
                            String title = likeUsers.get(1).login;
                            String description = likeUsers.get(1).firstName;
                            String image = likeUsers.get(1).lastName;

                            User am = new User();
                            am.id = id;
                            am.login = title;
                            am.firstName = description;
                            am.lastName = image;
                            am.fullName = likeUsers.get(1).fullName;
                            Intent intent = new Intent(context, UIUserWallScreenPager.class);
                            intent.putExtra("userModel", am);
                            context.startActivity(intent);

                        } else {
                            int id = likeUsers.get(0).id;
                            String title = likeUsers.get(0).login;
                            String description = likeUsers.get(0).firstName;
                            String image = likeUsers.get(0).lastName;

                            User am = new User();
                            am.id = id;
                            am.login = title;
                            am.firstName = description;
                            am.lastName = image;
                            am.fullName = likeUsers.get(0).fullName;
                            Intent intent = new Intent(context, UIUserWallScreenPager.class);
                            intent.putExtra("userModel", am);
                            context.startActivity(intent);
                        }
                    }

                });

                footerLinkView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // With three or more likes, the more link opens the server list of likers
                        // for eventId. With two, it opens the liker who is not the user, or the
                        // second liker when the user does not like the message.
                        if (footerLinkView.getVisibility() == View.VISIBLE && message.likesCount >= 3) {

                            Intent photosActivity = new Intent(context, UIShowPeopleList.class);
                            photosActivity.putExtra("controller", "LIKE_USERS");
                            photosActivity.putExtra("id", eventId);
                            context.startActivity(photosActivity);
                        } else if (message.likesCount == 2) {
                            if (message.actions.contains(likeTag)) {


                                // Index 1 is used when the first liker has the user's full name,
                                // and index 0 otherwise.
                                int i = AppSettings.getUserFullName().equalsIgnoreCase(likeUsers.get(0).fullName) ? 1 : 0;
                                int id = likeUsers.get(i).id;
                                String title = likeUsers.get(i).login;
                                String description = likeUsers.get(i).firstName;
                                String image = likeUsers.get(i).lastName;

                                User am = new User();
                                am.id = id;
                                am.login = title;
                                am.firstName = description;
                                am.lastName = image;
                                am.fullName = likeUsers.get(i).fullName;
                                Intent intent = new Intent(context, UIUserWallScreenPager.class);
                                intent.putExtra("userModel", am);
                                context.startActivity(intent);

                            } else {

                                int id = likeUsers.get(1).id;
                                String title = likeUsers.get(1).login;
                                String description = likeUsers.get(1).firstName;
                                String image = likeUsers.get(1).lastName;

                                User am = new User();
                                am.id = id;
                                am.login = title;
                                am.firstName = description;
                                am.lastName = image;
                                am.fullName = likeUsers.get(1).fullName;
                                Intent intent = new Intent(context, UIUserWallScreenPager.class);
                                intent.putExtra("userModel", am);
                                context.startActivity(intent);


                            }
                        }
                    }
                });
            } else {

                dateView.setVisibility(View.GONE);
                headerView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
    }



    /**
     * This method used to update comment count
     */
    private void updateCommentCount() {
        // Shows the reply count with the selected icon, or hides it at zero. Nothing happens while
        // ccView is null.
        if (ccView != null) {
            if (message.repliesCount == 0) {
                bccView.setVisibility(View.GONE);
                commentIcon.setImageResource(R.drawable.ic_tib_comments);
                ccView.setVisibility(View.GONE);
            } else {
                commentIcon.setImageResource(R.drawable.ic_tib_comments_selected);
                ccView.setVisibility(View.VISIBLE);
                ccView.setText(message.repliesCount + "");
            }
        }
    }


    /**
     * Method to set the button attend counters
     */
    private void updateCounts() {
        // List sizes are written first and then replaced by the server counts when those are 0 or
        // more, so a count of -1 keeps the size. Three attending users with attendingCount -1 show
        // "3 ", and with attendingCount 12 they show "12 ".
        attendeeCountView.setText(message.calendar.attendingUsers.size() + " ");
        countView.setText(message.calendar.mayBeAttendingUsers.size() + " ");
        notAttendingCountView.setText(message.calendar.notAttendingUsers.size() + " ");
        if (message.calendar.attendingCount >= 0)
            attendeeCountView.setText(message.calendar.attendingCount + " ");
        if (message.calendar.mayBeAttendingCount >= 0)
            countView.setText(message.calendar.mayBeAttendingCount + " ");
        if (message.calendar.notAttendingCount >= 0)
            notAttendingCountView.setText(message.calendar.notAttendingCount + " ");
    }


    /**
     * Starts the attachment task once storage write permission is granted, otherwise asks for it.
     */
    static void startAttachmentTask(EventMessageBundleHelper helper) {
        // Tablets pass false, which makes the download use the standard SSL socket factory with
        // browser-compatible host checks; phones pass true, which uses TlsSocketFactory. Without
        // write permission, it asks for it with request code 133 and starts nothing.
        if (PermissionHelper.isGranted(helper.context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            if (TibbrUtils.isTablet(helper.context)) {
                helper.new FileOpenTask().execute(Boolean.valueOf(false));
            } else {
                helper.new FileOpenTask().execute(Boolean.valueOf(true));
            }
        } else {
            PermissionHelper.requestPermission((Activity) helper.context, "android.permission.WRITE_EXTERNAL_STORAGE",
                    133, R.string.activity_main_rational_write_media_permission);
        }
    }


    /**
     * Downloads the attachment, asking first when the file is already on external storage.
     */
    static void downloadAttachment(final EventMessageBundleHelper helper) {
        // If a file of the same name already exists in the app folder, the user is asked for
        // confirmation first, since the download writes over it.
        if (PermissionHelper.isGranted(helper.context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            String path = Environment.getExternalStorageDirectory().getPath();
            try {
                helper.downloadFile = new File(path + "/tibbr/", helper.fileName);
            } catch (Exception e) {
            }
            if (helper.downloadFile != null && helper.downloadFile.exists()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(helper.context);
                builder.setMessage(helper.context.getResources().getString(R.string.file_exists_download_text));
                builder.setPositiveButton(helper.context.getResources().getString(R.string.ok_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (TibbrUtils.isTablet(helper.context)) {
                                    helper.new DownloadTask().execute(Boolean.valueOf(false));
                                } else {
                                    helper.new DownloadTask().execute(Boolean.valueOf(true));
                                }
                            }
                        });
                builder.setNegativeButton(helper.context.getResources().getString(R.string.cancel_text_capital_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.show();
            } else if (TibbrUtils.isTablet(helper.context)) {
                helper.new DownloadTask().execute(Boolean.valueOf(false));
            } else {
                helper.new DownloadTask().execute(Boolean.valueOf(true));
            }
        } else {
            PermissionHelper.requestPermission((Activity) helper.context, "android.permission.WRITE_EXTERNAL_STORAGE",
                    133, R.string.activity_main_rational_write_media_permission);
        }
    }

	
	/**
	 * Downloads fileUrl into a temporary file in the "tibbrTemp" folder of external storage.
	 * @param option whether https uses the custom socket factory
	 * @param fileUrl address of the file
	 * @return path of the downloaded file, or null
	 */
	final String downloadToTempFile(boolean option, String fileUrl){
		String filePath = null;
		// Reset so that the caller's toast check reflects this run only.
		certificateError = false;
		try {
			// The temp folder sits at the top level of external storage, and mkdir creates only
			// that one level.
			File appTempDirectmy = new File(Environment.getExternalStorageDirectory().getPath(),"tibbrTemp");
			if (!appTempDirectmy.exists()) {
				appTempDirectmy.mkdir();
			}
			
			HttpParams params;
			HttpClient client = new DefaultHttpClient();
			SchemeRegistry registry = new SchemeRegistry();
			
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			// The flag picks the https socket factory: true uses TlsSocketFactory, and false uses
			// the standard factory with browser-compatible host name checks.
			if (option) {
				registry.register(new Scheme("https", new TlsSocketFactory(), 443));	
			}
			else{
				final SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
				sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
				registry.register(new Scheme("https", sslSocketFactory, 443));				
			}	
			// One connection in total and per route, no Expect: 100-continue, HTTP/1.1 and UTF-8
			// content.
			params = new BasicHttpParams();
			params.setParameter("http.conn-manager.max-total", 1);
			params.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(1));
			params.setParameter("http.protocol.expect-continue", false);
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "utf8");
			
			//for preemptive authentication here, please change username, password and server address.
			
			CredentialsProvider credentailProvider = new BasicCredentialsProvider();
			credentailProvider.setCredentials(new AuthScope("yourServerHere.com", AuthScope.ANY_PORT),
					new UsernamePasswordCredentials("YourUserNameHere", "UserPasswordHere"));
			
			ClientConnectionManager manager = new ThreadSafeClientConnManager(params, registry);
			
			BasicHttpContext localContext = new BasicHttpContext();
			localContext.setAttribute("http.auth.credentials-provider", credentailProvider);
			
			client = new DefaultHttpClient(manager, params);
			downloadRequest = new HttpGet(fileUrl);
			// Default headers are added when available; if getting them fails, the request goes
			// out without them.
			try{downloadRequest.setHeaders(TibbrUtils.getDefaultHeaders());}catch (Exception e) {}
			
			HttpResponse response = client.execute(downloadRequest);
		
			final int responseStatus = response.getStatusLine().getStatusCode();
			 
			httpEntity = response.getEntity();
			
			if (httpEntity != null) {
				responseStream = null;
				responseStream = httpEntity.getContent();
				// A non-200 reply is read as JSON. An "error" field goes to downloadTitle,
				// otherwise a warning is logged, and null is returned in both cases.
				if(responseStatus != HttpStatus.SC_OK)
				{
					//parse json to get response error
					BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream));
					StringBuilder responseBody = new StringBuilder();
					String currentLine = null;
					while ((currentLine = reader.readLine()) != null) {			
						responseBody.append(currentLine);
					}  
					try {
						JSONObject jsonObject = new JSONObject(responseBody.toString()); 
						if (!jsonObject.isNull("error"))
						{
							downloadTitle = jsonObject.getString("error");  
						
							return filePath;
						}  
					} catch (Exception e) {
						e.printStackTrace();
					}
					Log.w("ImageDownloader", "Error " + responseStatus 	+ " while retriving bitmap from " +  fileUrl);  
					return filePath;
				}
				
				
				 // The temp file keeps the extension from fileName's last dot, so "report.pdf"
				 // gives a name ending in ".pdf". Without a dot the suffix is null, and
				 // File.createTempFile then uses ".tmp".
				 File tempFile = File.createTempFile("TempFile", fileName.lastIndexOf(".") >= 0 ? fileName.substring(fileName.lastIndexOf("."),fileName.length()) : null, appTempDirectmy);
				 filePath = tempFile.getAbsolutePath();
				FileOutputStream fos = new FileOutputStream(tempFile);
				byte[] buf = new byte[1024];
				int dataRead;
				// The body is copied in 1 KB chunks until read returns -1.
				while((dataRead=responseStream.read(buf))!=-1) 
				{
					fos.write(buf, 0, dataRead);
				}
				fos.close();
			}
		} catch (Exception e) {
			// Any exception aborts the request and leaves the result null. A message mentioning a
			// missing peer certificate also sets certificateError and posts pendingCount for the
			// retry dialog.
			if (downloadRequest != null) {
				downloadRequest.abort();
			}
			e.printStackTrace();

			if(e.getMessage()!=null && e.getMessage().contains("No peer certificate")){
				certificateError = true;
				handler.sendEmptyMessage(pendingCount);
			}
		}
		finally 
		{
			// The stream is closed and the entity consumed on every path, including the early
			// returns above.
			if (responseStream != null) 
			{
				try {
					responseStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			try {
				httpEntity.consumeContent();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return filePath;
	}

	
	/**
	 * Downloads fileUrl into the "tibbr" folder of directoryPath, opens it and has the media scanner index it.
	 * @param option whether https uses the custom socket factory
	 * @param fileUrl address of the file
	 * @param directoryPath folder that receives the "tibbr" folder
	 * @param report whether a failure sets the "not downloaded" message
	 * @return path of the downloaded file, or null
	 */
	final String downloadToDirectory(boolean option, String fileUrl, String directoryPath, boolean report) {
		String filePath = null;
		// Reset so that DownloadTask toasts only for runs without a certificate error.
		certificateError  = false;
		try {
			// The app folder is created under directoryPath when missing, one level only.
			File appTempDirectmy = new File(directoryPath,"tibbr");
			if (!appTempDirectmy.exists()) {
				appTempDirectmy.mkdir();
			}
			HttpParams params;
			HttpClient client = new DefaultHttpClient();
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			if (option) {
				registry.register(new Scheme("https", new TlsSocketFactory(), 443));	
			}
			else{
				final SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
				sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
				registry.register(new Scheme("https", sslSocketFactory, 443));				
			}	
			params = new BasicHttpParams();
			params.setParameter("http.conn-manager.max-total", 1);
			params.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(1));
			params.setParameter("http.protocol.expect-continue", false);
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "utf8");
			
			//for preemptive authentication here, please change username, password and server address.
			
			CredentialsProvider credentailProvider = new BasicCredentialsProvider();
			credentailProvider.setCredentials(new AuthScope("yourServerHere.com", AuthScope.ANY_PORT),
					new UsernamePasswordCredentials("YourUserNameHere", "UserPasswordHere"));
			
			ClientConnectionManager manager = new ThreadSafeClientConnManager(params, registry);
			BasicHttpContext localContext = new BasicHttpContext();
			localContext.setAttribute("http.auth.credentials-provider", credentailProvider);
			
			client = new DefaultHttpClient(manager, params);
			downloadRequest = new HttpGet(fileUrl);
			try{downloadRequest.setHeaders(TibbrUtils.getDefaultHeaders());}catch (Exception e) {}
			
			HttpResponse response = client.execute(downloadRequest);
			
			final int responseStatus = response.getStatusLine().getStatusCode();
			httpEntity = response.getEntity();
			
			if (httpEntity != null) {
				responseStream = null;
				try {
					responseStream = httpEntity.getContent();
					// A non-200 reply with an "error" field returns null and leaves that error as
					// downloadMessage; any other non-200 reply sets the generic failure message.
					if(responseStatus != HttpStatus.SC_OK)
					{
						//parse json to get response error
						try {
							BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream));
							StringBuilder responseBody = new StringBuilder();
							String currentLine = null;
							while ((currentLine = reader.readLine()) != null) {			
								responseBody.append(currentLine);
							}  
							JSONObject jsonObject = new JSONObject(responseBody.toString()); 
							if (!jsonObject.isNull("error"))
							{
								downloadMessage = jsonObject.getString("error");  
								report = false;
								return filePath;
							}  
						} catch (Exception e) {
						}
						
						downloadMessage = context.getResources().getString(R.string.file_has_not_been_downloaded_error_text);
						Log.w("ImageDownloader", "Error " + responseStatus 	+ " while retriving bitmap from " +  fileUrl);  
						return filePath;
					}
					 
					 File appDirectory = new File(directoryPath + "/tibbr");
					 cacheFile = new File(appDirectory, fileName);
					 // The canonical path of the target must lie inside the app folder. A name
					 // such as "../a.pdf" resolves outside it and throws, and the outer catch
					 // turns that into the failure message when report is true.
					 if (!isInsideFolder(appDirectory, cacheFile)) {
						 throw new IOException("Invalid file name: " + fileName);
					 }
					 // createNewFile leaves an existing file in place, and the FileOutputStream
					 // then truncates it before the copy.
					 cacheFile.createNewFile();
					 filePath = cacheFile.getAbsolutePath();
					FileOutputStream fos = new FileOutputStream(cacheFile);
					 
					byte[] buf = new byte[1024];
					int dataRead;
					while((dataRead=responseStream.read(buf))!=-1) 
					{
						fos.write(buf, 0, dataRead);
					}
					fos.close();  
					downloadMessage = context.getResources().getString(R.string.file_has_been_downloaded_sucessfully_text);
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW);  
					
					// The saved file opens with parentHelper.mimeType. Without a viewer, the
					// message names the extension from the last dot, for example ".txt" for
					// "notes.txt", or the whole name when there is no dot.
					intent.setDataAndType(Uri.parse("file://" + cacheFile), parentHelper.mimeType);  
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					try {
						parentHelper.context.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						downloadMessage = context.getResources().getString(R.string.no_application_available_to_view_text) + " " + parentHelper.fileName.substring(Math.max(parentHelper.fileName.lastIndexOf("."), 0),parentHelper.fileName.length()) + " " + context.getResources().getString(R.string.file_text);

					}
				} finally {
					if (responseStream != null) {
						responseStream.close();
					}
					httpEntity.consumeContent();
				}
				
				// let the media scanner index the downloaded file
				Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				scanIntent.setData(Uri.fromFile(cacheFile));
				context.sendBroadcast(scanIntent);
			}
		} catch (Exception e) {
			if (downloadRequest != null) {
				downloadRequest.abort();
			}
			// report controls whether a failure replaces downloadMessage with the generic error
			// text.
			if(report){
				downloadMessage = context.getResources().getString(R.string.file_has_not_been_downloaded_error_text);
			}
		
			e.printStackTrace();
			// A missing peer certificate also posts downloadAction, from which the dialog can
			// start a new DownloadTask.
			if(e.getMessage()!=null && e.getMessage().contains("No peer certificate")){
				certificateError = true;
				handler.sendEmptyMessage(downloadAction);
			}
		}
		finally { 
			if (responseStream != null) {  
				try {   
					responseStream.close(); 
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			try {
				httpEntity.consumeContent();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return filePath;
	}

	

	/**
	 * Compares canonical paths, so "..", "." and symbolic links are resolved first. The added
	 * separator keeps sibling folders out: with folder /sdcard/app, /sdcard/app/a.pdf is inside,
	 * while /sdcard/app2/a.pdf and the folder itself are not.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String folderPath = folder.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.startsWith(folderPath + File.separator);
	}


	//To update the owner list 
	public final void showOwnerImages() {
			
		
		// Rebuilds the not-attending row from bundleSource's entries. The row is cleared, the
		// count label set to the number of entries, and one 60 dp circle added per user, loading
		// field 3 of its image value when present.
		imageContainer.removeAllViews();
		
		notAttendingUsers2 = bundleSource.entries;
		int effectiveUsersCount = notAttendingUsers2.size();
		notAttendingCountView.setText(effectiveUsersCount + " ");
		
		for(int ij = 0; ij<effectiveUsersCount; ij+=1){
			
			LinearLayout.LayoutParams imageParams;
			CircularImageView imageView = (CircularImageView)LayoutInflater.from(context).inflate(R.layout.circular_image_container, null);
			
			int imageSize = 60;
			imageParams = new LinearLayout.LayoutParams(dateFormatter.dpToPx(imageSize), dateFormatter.dpToPx(imageSize));                     
			imageView.setAdjustViewBounds(true);
			imageView.setPadding(0, 0, 0, 0);                                                   

			String urlField = TibbrUtils.extractUrlField(notAttendingUsers2.get(ij).profileImageUrl, 3);
			if(urlField != null) {
				imageLoader.id(imageView).image(urlField, false, true);
			}
			
				imageContainer.addView(imageView, imageParams);  
		}
	}

	
	/**
	 * Attempt to force recovery from a certificate error.
	 * @param failedAction code of the request that failed
	 */
	public final void showCertificateErrorDialog(final int failedAction){
		
		// The dialog cannot be dismissed without a choice. Yes repeats the failed request chosen
		// by its code, several of them with their cache or cacheable flag set to true; no logs the
		// user out.
		AlertDialog.Builder checkDialogBox = new AlertDialog.Builder(context);
		checkDialogBox.setCancelable(false);
		checkDialogBox.setTitle(context.getString(R.string.server_certificate_error_dialog_title));
		checkDialogBox.setMessage(context.getString(R.string.server_certificate_error_dialog_message));
		checkDialogBox.setPositiveButton(context.getString(
				R.string.yes_button),
				new android.content.DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog,
							final int ij) {
						if(failedAction == acceptAction){
							 toggleStar(true);
						}else if(failedAction == starRetryAction){
							 toggleStar(true);
						}else if(failedAction == answerPollFailCode){
							
							if(hasPending){
				
							}
						}else if(failedAction == medianHeight){
						}else if(failedAction == attendingFailCode){
							 rsvpAttending(EventMessageBundleHelper.this);
						}
						else if(failedAction == maybeAttendingFailCode){
							 rsvpMaybeAttending(EventMessageBundleHelper.this);
						}
						else if(failedAction == maxWidth){
							 rsvpNotAttending(EventMessageBundleHelper.this);
						}
						else if(failedAction == geocoderFailCode){
							 lookupLocation(EventMessageBundleHelper.this);
						}
						else if(failedAction == deleteFailCode){
							 deleteMessage(EventMessageBundleHelper.this, true);
						}
						else if(failedAction == closeAction){
							 toggleLike(true);
						}
						else if(failedAction == unlikeFailCode){
							 toggleLike(true);
						}
						else if(failedAction == clearAction){
							 hideMessage(EventMessageBundleHelper.this, true);
						}
						else if(failedAction == hideFailCode){
							 sendVisibilityRequest(true);
						}
						else if(failedAction == likeFailCode){
							 addPollOption(EventMessageBundleHelper.this);
						}else if(failedAction == downloadAction){

							new DownloadTask().execute(true);

						}else if(failedAction == pendingCount){
							
							new FileOpenTask().execute(true);
						}
						dialog.dismiss();
					}
				});

		checkDialogBox.setNegativeButton(context.getString(
				R.string.no_text_button),
				new android.content.DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog,
							final int ij) {
						// Declining logs the user out through the utility helper.
						dateFormatter.logout(context);
						dialog.dismiss();
					}
				});
		checkDialogBox.show();
	}


	public final void openOwnersList(ArrayList<User> array,String header) {
		String tempVersion = AppSettings.getOsVersion();

		// The OS version is cut to three characters before parsing, so "4.0.4" gives 4.0. Below
		// 4.1 the custom list opens only for a non-empty array and receives the status header;
		// otherwise the owners screen opens even for an empty list and the header is not passed.
		float convertedversion = (tempVersion.length()>3) ? Float.valueOf(tempVersion.substring(0, 3)) : Float.valueOf(tempVersion);
		

		if(convertedversion < Float.valueOf("4.1")){
			if(array.size() > 0){
				Intent iLaunchDetail = new Intent(context, UIShowCustomList.class);
				iLaunchDetail.putExtra("rsvpUserlist", array);
				iLaunchDetail.putExtra("rsvpStatusHeader", header);
				context.startActivity(iLaunchDetail);
			}
		}
		else{
			Intent iLaunchDetail = new Intent(context, OwnersSpecialisedScreenPhone.class);
			
			Bundle bundle = new Bundle();            
	         bundle.putSerializable("key", array);
			iLaunchDetail.putExtra("subjectId", "");
			iLaunchDetail.putExtra("controller", "OWNERS_LIST");
			iLaunchDetail.putExtras(bundle);
			
			context.startActivity(iLaunchDetail);
		}
	}


	/**
	 * Removes entries with the logged-in user's id from all three lists, then lowers the count of
	 * the current status by one if it is positive. Status "attending" with attendingCount 5 leaves
	 * 4, while a count of 0 stays 0. The status itself is left for the caller to set.
	 */
	public final void removeSelfFromAttendance() {
		// Go through list of primary, secondary and other to find matching
		// users and remove them
		// from the total people attending
		for (int i = 0; i < eventProvider.calendar.attendingUsers.size(); i++) {
			if (eventProvider.calendar.attendingUsers.get(i).id == AppSettings
					.getLoggedInUserId()) {
				eventProvider.calendar.attendingUsers.remove(i);
			}
		}

		for (int i = 0; i < eventProvider.calendar.mayBeAttendingUsers.size(); i++) {
			if (eventProvider.calendar.mayBeAttendingUsers.get(i).id == AppSettings
					.getLoggedInUserId()) {
				eventProvider.calendar.mayBeAttendingUsers.remove(i);
			}
		}

		for (int i = 0; i < eventProvider.calendar.notAttendingUsers.size(); i++) {
			if (eventProvider.calendar.notAttendingUsers.get(i).id == AppSettings
					.getLoggedInUserId()) {
				eventProvider.calendar.notAttendingUsers.remove(i);
			}
		}

		if (eventProvider.calendar.currentUserStatus != null) {
			if (eventProvider.calendar.currentUserStatus.equalsIgnoreCase("attending")
					&& eventProvider.calendar.attendingCount > 0) {
				eventProvider.calendar.attendingCount = eventProvider.calendar.attendingCount - 1;
			}

			if (eventProvider.calendar.currentUserStatus.equalsIgnoreCase("may_be_attending")
					&& eventProvider.calendar.mayBeAttendingCount > 0) {
				eventProvider.calendar.mayBeAttendingCount = eventProvider.calendar.mayBeAttendingCount - 1;
			}

			if (eventProvider.calendar.currentUserStatus.equalsIgnoreCase("not_attending")
					&& eventProvider.calendar.notAttendingCount > 0) {
				eventProvider.calendar.notAttendingCount = eventProvider.calendar.notAttendingCount - 1;
			}

		}
	}


	@Override
	public final void onRequestFailed(final Object obj, final IURLRequest request) {
		// A missing peer certificate sends a request-specific message before the generic failure
		if (obj != null && request != null && request.getRequestTag() != null) {
			// The failure object is treated as the error message string; requests without a tag
			// skip the certificate checks.
			final Exception e = new Exception((String) obj);

			// Each tag maps to its own failure code, which the handler passes to the certificate
			// dialog. An unmatched tag, or any other error text, posts nothing here.
			if (e.getMessage() != null && e.getMessage().contains("No peer certificate")
					&& request.getRequestTag().equals("star")) {
				this.handler.sendEmptyMessage(this.acceptAction);
			} else if (e.getMessage() != null && e.getMessage().contains("No peer certificate")
					&& request.getRequestTag().equals("unstar")) {
				this.handler.sendEmptyMessage(this.retryAction);
			} else if (e.getMessage() != null && e.getMessage().contains("No peer certificate")
					&& request.getRequestTag().equals("answerPoll")) {
				this.handler.sendEmptyMessage(this.answerPollFailCode);
			} else if (e.getMessage() != null && e.getMessage().contains("No peer certificate")
					&& request.getRequestTag().equals("unanswerPoll")) {
				this.handler.sendEmptyMessage(this.bottomPadding);
			} else if (e.getMessage() != null && e.getMessage().contains("No peer certificate")
					&& request.getRequestTag().equals("attending")) {
				this.handler.sendEmptyMessage(this.attendingFailCode);
			} else if (e.getMessage() != null && e.getMessage().contains("No peer certificate")
					&& request.getRequestTag().equals("may_be_attending")) {
				this.handler.sendEmptyMessage(this.maybeAttendingFailCode);
			} else if (e.getMessage() != null && e.getMessage().contains("No peer certificate")
					&& request.getRequestTag().equals("not_attending")) {
				this.handler.sendEmptyMessage(this.maxWidth);
			} else if (e.getMessage() != null && e.getMessage().contains("No peer certificate")
					&& request.getRequestTag().equals("googlereversegeocoder")) {
				this.handler.sendEmptyMessage(this.geocoderFailCode);
			} else if (e.getMessage() != null && e.getMessage().contains("No peer certificate")
					&& request.getRequestTag()
							.equals(context.getResources().getString(com.tibco.tibbr.android.R.string.delete_message_button))) {
				this.handler.sendEmptyMessage(this.deleteFailCode);
			} else if (e.getMessage() != null && e.getMessage().contains("No peer certificate")
					&& request.getRequestTag()
							.equals(context.getResources().getString(com.tibco.tibbr.android.R.string.like_message_text))) {
				this.handler.sendEmptyMessage(this.closeAction);
			} else if (e.getMessage() != null && e.getMessage().contains("No peer certificate")
					&& request.getRequestTag()
							.equals(context.getResources().getString(com.tibco.tibbr.android.R.string.unlike_message_text))) {
				this.handler.sendEmptyMessage(this.unlikeFailCode);
			} else if (e.getMessage() != null && e.getMessage().contains("No peer certificate")
					&& request.getRequestTag().equals(AppConstants.hideMessageAction)) {
				this.handler.sendEmptyMessage(this.clearAction);
			} else if (e.getMessage() != null && e.getMessage().contains("No peer certificate")
					&& request.getRequestTag().equals(AppConstants.showMessageAction)) {
				this.handler.sendEmptyMessage(this.hideFailCode);
			} else if (e.getMessage() != null && e.getMessage().contains("No peer certificate")
					&& request.getRequestTag().equals("addPoll")) {
				this.handler.sendEmptyMessage(this.likeFailCode);
			}
		}

		// Code 8 is posted after every failure so the overlay is hidden.
		final Message msg = new Message();
		msg.what = 8;
		this.handler.sendMessage(msg);
	}


	@Override
	public final void onRequestFinished(final IURLRequest request) {

		// The request tag picks the handler code: attendee lists 14 to 16, star 0 and 1, poll
		// votes 2 and 3, RSVPs 5 to 7 with tags compared ignoring case, geocoding 9, delete 10,
		// like 11, unlike 12, hide 36, show 37 and add-poll 4. Any other tag posts 13, which opens
		// the map as code 9 does.
		final Message msg = new Message();

		final Resources resources = context.getResources();
		// Find types of request and action accordingly
		final String requestType = request.getRequestTag();

		if (requestType.equals("eventAttending")) {
			msg.what = 14;
			this.handler.sendMessage(msg);
		} else if (requestType.equals("eventNotAttending")) {
			msg.what = 15;
			this.handler.sendMessage(msg);
		} else if (requestType.equals("eventMaybeAttending")) {
			msg.what = 16;
			this.handler.sendMessage(msg);
		}

		// Send the message to the calling handler with the status code
		else if (requestType.equals("star")) {
			msg.what = 0;
			this.handler.sendMessage(msg);
		} else if (requestType.equals("unstar")) {
			msg.what = 1;
			this.handler.sendMessage(msg);
		} else if (requestType.equals("answerPoll")) {
			msg.what = 2;
			this.handler.sendMessage(msg);
		} else if (requestType.equals("unanswerPoll")) {
			msg.what = 3;
			this.handler.sendMessage(msg);
		}

		else if (requestType.equalsIgnoreCase("attending")) {
			msg.what = 5;
			this.handler.sendMessage(msg);
		} else if (requestType.equalsIgnoreCase("may_be_attending")) {
			msg.what = 6;
			this.handler.sendMessage(msg);
		} else if (requestType.equalsIgnoreCase("not_attending")) {
			msg.what = 7;
			this.handler.sendMessage(msg);
		} else if (requestType.equalsIgnoreCase("googlereversegeocoder")) {
			msg.what = 9;
			this.handler.sendMessage(msg);
		} else if (request.getRequestTag().equals(
				resources.getString(com.tibco.tibbr.android.R.string.delete_message_button))) {
			msg.what = 10;
			this.handler.sendMessage(msg);
		} else if (request.getRequestTag().equals(
				resources.getString(com.tibco.tibbr.android.R.string.like_message_text))) {
			msg.what = 11;
			this.handler.sendMessage(msg);
		} else if (request.getRequestTag().equals(
				resources.getString(com.tibco.tibbr.android.R.string.unlike_message_text))) {
			msg.what = 12;
			this.handler.sendMessage(msg);
		} else if (request.getRequestTag().equals(AppConstants.hideMessageAction)) {
			msg.what = 36;
			this.handler.sendMessage(msg);
		} else if (request.getRequestTag().equals(AppConstants.showMessageAction)) {
			msg.what = 37;
			this.handler.sendMessage(msg);
		} else if (requestType.equals("addPoll")) {
			msg.what = 4;
			this.handler.sendMessage(msg);
		}

		else {
			msg.what = 13;
			this.handler.sendMessage(msg);
		}
	}


	/**
	 * Sends an unstar when "unstar" is among the actions, or a star when "star" is; with neither,
	 * no request goes out. The flag becomes the request's useCache, and the certificate retry
	 * passes true.
	 */
	protected final void toggleStar(final boolean asynchronous) {
		if (loadingOverlay != null) {
			loadingText.setText(context.getResources().getString(
					com.tibco.tibbr.android.R.string.please_wait_text));
			loadingOverlay.bringToFront();
			loadingOverlay.setVisibility(View.VISIBLE);
		}

		final RequestTask3 starRequest = new RequestTask3(
				context);
		starRequest.useCache = asynchronous;
		starRequest.delegate = this;

		if (eventProvider.actions.contains("unstar")) {
			starRequest.execute(TibbrUtils.buildFullUrl(ApiUrls.buildUnstarMessageUrl(eventProvider.id)),
					"PUT", "unstar");
		} else if (eventProvider.actions.contains("star")) {
			starRequest.execute(TibbrUtils.buildFullUrl(ApiUrls.buildStarMessageUrl(eventProvider.id)),
					"PUT", "star");
		}
	}


	protected final void toggleLike(final boolean asynchronous) {
		if (loadingOverlay != null) {
			loadingText.setText(context.getResources().getString(
					com.tibco.tibbr.android.R.string.please_wait_text));
			loadingOverlay.bringToFront();
			loadingOverlay.setVisibility(View.VISIBLE);
		}

		// With likeTag present it sends a DELETE to the unlike URL, otherwise a PUT to the like
		// URL. The pressed icon is disabled and the tag is the matching string resource, so
		// onRequestFinished posts code 12 or 11.
		if (eventProvider.actions.contains(likeTag)) {
			deleteRequest = new RequestTask3(
					context);
			deleteRequest.useCache = asynchronous;

			attachmentIcon.setEnabled(false);
			deleteRequest.delegate = this;
			deleteRequest.execute(TibbrUtils.buildFullUrl(ApiUrls
					.buildUnlikeMessageUrl(eventProvider.id)), "DELETE",
					context.getResources().getString(
							com.tibco.tibbr.android.R.string.unlike_message_text));
		} else {

			deleteRequest = new RequestTask3(
					context);
			deleteRequest.useCache = asynchronous;
			avatarView.setEnabled(false);
			deleteRequest.delegate = this;
			deleteRequest.execute(TibbrUtils.buildFullUrl(ApiUrls
					.buildLikeMessageUrl(eventProvider.id)), "PUT",
					context.getResources().getString(
							com.tibco.tibbr.android.R.string.like_message_text));
		}
	}


	/**
	 * Rebinds the model fields and reloads the three attendee lists after an RSVP change; the
	 * lists' completions redraw the avatar rows and their counts.
	 */
	public final void refresh() {
		bindMessageData();
		loadAttendanceLists();
	}


	public final void refreshLikers() {

		// Rebuilds the maybe-attending row from eventData's entries, setting countView to their
		// number and adding one 60 dp circle per user.
		attachmentLayout.removeAllViews();
		likers = eventData.entries;
		final int i = this.likers.size();
		countView.setText(i + " ");

		for (int k = 0; k < i; k++) {

			final CircularImageView likerAvatar = (CircularImageView) LayoutInflater.from(
					context)
					.inflate(com.tibco.tibbr.android.R.layout.circular_image_container, null);

			final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					dateFormatter.dpToPx(60),
					dateFormatter.dpToPx(60));
			likerAvatar.setAdjustViewBounds(true);
			likerAvatar.setPadding(0, 0, 0, 0);

			final String url = TibbrUtils.extractUrlField(
					likers.get(k).profileImageUrl, 3);

			if (url != null) {
				imageLoader.id(likerAvatar).image(url, false, true);
			}

			attachmentLayout.addView(likerAvatar, lp);
		}
	}


	/**
	 * Stores the SSL certificate validation setting passed as the first parameter.
	 */
	final class UpdateSslValidationTask extends AsyncTask<Boolean, Void, Void> {
		@Override
		protected Void doInBackground(Boolean... params) {
			// Runs on a background thread; the first parameter must be present.
			AppSettings.setShouldValidateSslCert(params[0].booleanValue());
			return null;
		}
	}

	/**
	 * Downloads the full URL of contentText into the app folder of external storage on a
	 * background thread. A start toast appears before, and downloadMessage is toasted after unless
	 * a certificate error occurred.
	 */
	final class DownloadTask extends AsyncTask {

		private DownloadTask() {
		}

		@Override
		protected final Object doInBackground(final Object[] params) {
			final Boolean asynchronous = (Boolean) params[0];

			// report is true, so any exception sets the generic failure message.
			EventMessageBundleHelper.this.downloadToDirectory(asynchronous,
					TibbrUtils.buildFullUrl(contentText), Environment.getExternalStorageDirectory()
							.getPath(), true);
			return null;
		}

		@Override
		protected final void onPostExecute(final Object result) {
			if (!certificateError) {
				Toast.makeText(context, downloadMessage, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected final void onPreExecute() {
			Toast.makeText(
					context,
					context.getResources().getString(
									com.tibco.tibbr.android.R.string.downloading_text),
					Toast.LENGTH_SHORT).show();
		}
	}


	/**
	 * Shows the overlay, downloads the file to a temp file in the background and opens it in a
	 * viewer, then toasts the result and hides the overlay.
	 */
	private final class FileOpenTask extends AsyncTask {

		private FileOpenTask() {
		}

		@Override
		protected final Object doInBackground(final Object[] params) {

			return this.openFile(params);
		}

		@Override
		protected final void onPostExecute(final Object result) {
			// The returned text is toasted only when no certificate error occurred, and the same
			// holds for any server error in downloadTitle.
			if ((String) result != null && !certificateError) {
				Toast.makeText(parentHelper.context, (String) result, Toast.LENGTH_SHORT).show();
			}
			
			if (downloadTitle != null && downloadTitle.toString().trim().length() > 0
					&& !certificateError) {
				Toast.makeText(parentHelper.context, downloadTitle, Toast.LENGTH_SHORT).show();
			}
			
			if (loadingOverlay != null) {
				loadingOverlay.setVisibility(View.GONE);
			}
			
			// Both URLs are cleared after the run.
			cacheKey = "";
			fileUrl = "";
		}

		@Override
		protected final void onPreExecute() {
			// Both URLs are rebuilt from contentText just before the download; openFile reads
			// fileUrl through the helper.
			cacheKey = TibbrUtils.buildFullUrl(parentHelper.contentText + "?disposition=inline");
			fileUrl = TibbrUtils.buildFullUrl(parentHelper.contentText);
			if (loadingOverlay != null) {
				loadingText.setText(context.getResources().getString(
						com.tibco.tibbr.android.R.string.please_wait_text)); 
				loadingOverlay.bringToFront();
				loadingOverlay.setVisibility(View.VISIBLE);
			}
		}

		private String openFile(final Object... params) {
			// Nothing is downloaded while mimeType is null, and the task then returns whatever
			// bundleName already held.
			if (parentHelper.mimeType != null) {

				final Boolean asynchronous = (Boolean) params[0];
				final EventMessageBundleHelper helper = EventMessageBundleHelper.this;
				final String returnedFile = helper.downloadToTempFile(asynchronous, helper.fileUrl);

				if (returnedFile != null) {
					final Intent viewFileIntent = new Intent(
							android.content.Intent.ACTION_VIEW);
					// A content type containing "png" in either case is opened as image/png; any
					// other type is used as it is.
					if (helper.mimeType.contains("png") || helper.mimeType.contains("PNG")) {
						viewFileIntent.setDataAndType(Uri.parse("file://" + returnedFile), "image/png");	
					} else {
						viewFileIntent.setDataAndType(Uri.parse("file://" + returnedFile),
								helper.mimeType);
					}
					viewFileIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					try {
						parentHelper.context.startActivity(viewFileIntent);
						try {
					        ExifInterface exif = new ExifInterface( returnedFile );
					        exif.setAttribute("Orientation", "90");
						} catch (IOException e) {
							e.printStackTrace();
						}
					} catch (final ActivityNotFoundException e) {

						// Without a viewer, bundleName becomes the no-viewer text with the file
						// extension, and onPostExecute toasts it.
						bundleName = context
								.getResources()
								.getString(
										com.tibco.tibbr.android.R.string.no_application_available_to_view_text)
								+ " "
								+ parentHelper.fileName.substring(Math.max(parentHelper.fileName.lastIndexOf("."), 0),
										parentHelper.fileName.length())
								+ " "
								+ context.getResources().getString(
										com.tibco.tibbr.android.R.string.file_text);
					}
				}
			}
			return bundleName;
		}
	}
}
