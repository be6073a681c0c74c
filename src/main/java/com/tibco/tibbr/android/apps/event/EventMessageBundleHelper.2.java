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
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.controllers.UIAddToMessageSubject;
import com.tibco.tibbr.android.controllers.UIAnnounceScreen;
import com.tibco.tibbr.android.controllers.UIPostEmail;
import com.tibco.tibbr.android.controllers.UIUserWallScreenPager;
import com.tibco.tibbr.android.controllers.helpers.HtmlTagHandler;
import com.tibco.tibbr.android.controllers.helpers.showDownlodedFile;
import com.tibco.tibbr.android.model.Attachment;
import com.tibco.tibbr.android.model.FileResource;
import com.tibco.tibbr.android.model.GeoLocation;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.Poll;
import com.tibco.tibbr.android.model.PollOption;
import com.tibco.tibbr.android.model.Subject2;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.request.PutRequestModel2;
import com.tibco.tibbr.android.request.PutRequestTask;
import com.tibco.tibbr.android.request.ReverseGeocodeTask;
import com.tibco.tibbr.android.ui.CircularImageView;
import com.tibco.tibbr.android.utilities.ApiPaths;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.NotificationHelper;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public final class EventMessageBundleHelper implements IRequestDelegate{

	static int defaultIndex = -1;
	/**
	 * Static, so it is shared by all helpers; the click handlers below reset it to a single entry.
	 */
	public static HashMap bundleIndex = new HashMap();
	// Request code and id of the download notifications
	static int instanceCount = 0;

	IRequestDelegate requestDelegate;
	public TibbrUtils dateFormatter;
	//context attribute
	final Context context;
	final EventMessageBundleHelper parentHelper;
	int attendeeId;
	int pendingStatusId;
	private AtomicInteger requestCounter;
	public ImageView attachmentIcon;
	private String eventTitle;
	int eventIdNumber;
	LinearLayout attendeeAvatarContainer;
	public ProgressDialog progressDialog;
	String fileName;
	String mimeType;
	Activity hostActivity;
	ArrayList<User> attendingUsers2;
	private ArrayList<User> maybeAttendingUsers;
	private ArrayList<User> notAttendingUsers;
	
	int pageIndex;
	
	String contentText;
	
	com.a.a_2 imageLoader;
	
	EventListRequest attendeeData;
	
	private Button attendingButton;
	private Button forwardButton;
	private Button deleteButton;
	private Button addToCalendarButton;
	private TextView headerView;
	private TextView ccView;
	private TextView bccView;
	private TextView countView;
	private TextView notAttendingCountView;
	TextView attendeeCountView;
	private ImageView unstarIcon;
	private ImageView commentIcon;
	ImageView starIcon;
	public ImageView avatarView;
	public TextView dateView;
	private SlidingDrawer actionDrawer;
	private RelativeLayout attendingContainer;
	private RelativeLayout footerLayout;
	private RelativeLayout bodyLayout;
	private LinearLayout backgroundLayout;
	private RelativeLayout colorLayout;
	String attachmentType;
	String eventStart;
	Message2 message = null;
	Message2 eventMessage;
	private float osVersion;
	private String androidVersion;
	private PutRequestModel2 pollData;
	private ArrayList<Subject2> attachmentList2;
	private boolean hasPending;
	/**
	 * Maps poll option ids to the vote-count TextViews that still await a server result.
	 */
	ConcurrentHashMap pendingRequests = new ConcurrentHashMap();
	private EditText pollInput;
	private ReverseGeocodeTask contentProvider;
	double latitude;
	double longitude;
	private long downloadId;
	private File downloadFile;
	private boolean isVisible;
	private SlidingDrawer actionsDrawer;
	private String downloadMessage;
	private int calendarEventId = 0;
	
	String defaultFilter = null;
	boolean busy = false;
	
	ArrayList<GeoLocation> locations;

	ArrayList<User> bundleMessages;

	HashMap<Integer, Object> attributeMap = new HashMap<>();

	ArrayList<Label> itemWrappers = new ArrayList<>();

	public ArrayList<Attachment> bundleItems = new ArrayList<>();

	public ArrayList<FileResource> attachments = new ArrayList<>();

	private DownloadManager downloadManager = null;
	private String downloadTitle = null;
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
	final int deleteViewId = 34;
	final int archiveViewId = 35;
	final int markViewId = 36;
	final int replyViewId = 37;
	
	/** Failure codes passed on to showCertificateErrorDialog */
	private int acceptAction = 101;
	private int retryAction = 102;
	private int answerPollFailCode = 103;
	private int bottomPadding = 104;
	private int attendingFailCode = 105;
	private int maybeAttendingFailCode = 106;
	private int maxWidth = 107;
	private int geocoderFailCode = 108;
	private int deleteFailCode = 109;
	private int closeAction = 110;
	private int hideFailCode = 111;
	private int clearAction = 112;
	private int likeFailCode = 113;
	private int unlikeFailCode = 114;
	private int downloadAction = 45;
	private int pendingCount = 90;
	private boolean pendingRating = false;
	AppSettings appConfig = AppSettings.getInstance();
	public boolean enabled = true;
	String bundleTag;
	
	String bundleSummary;
	
	private com.a.a_2 imageLoader2;
	
	String attendeeCount;
	
	/**
	 * Maps poll option ids to the progress bars that still await a server result.
	 */
	private ConcurrentHashMap<Integer, View> viewCache = new ConcurrentHashMap<Integer, View>();
	private View dividerView = null;
	private String bundleOwner;
	RelativeLayout loadingOverlay;
	private RelativeLayout bottomLayout;

	public EventMessageBundleHelper(Context context, Message2 message, String bundleOwner,
			View searchContainer, RelativeLayout bottomLayout, IRequestDelegate requestDelegate, Activity hostActivity){
		
		// Setup context and parent helper
		this.context  = context;
		// Lets the inner listeners and the handler reach this instance's fields through one name.
		this.parentHelper = this;
		dateFormatter= new TibbrUtils(context);
		this.requestCounter = new AtomicInteger();
		this.hostActivity = hostActivity;
		eventIdNumber = message.id;
	
		imageLoader = new com.a.a_2(context);
		
		this.bundleOwner = bundleOwner;
		// The message is looked up by id in the shared selected-message map rather than taken from
		// the argument; only its id is used here.
		this.message = (Message2) UIEventListFragment.selectedMessageMap.get(eventIdNumber);
		
		if (context instanceof EventDetailActivity) {
			loadingOverlay = ((EventDetailActivity) context).loadingLayout;
		}
		
		// With no selected message there is nothing to bind, so the activity is closed. The
		// context is cast without a check, so it must be an EventDetailActivity on this path.
		if(this.message == null){
			((EventDetailActivity)context).finish();
		}else{
			imageLoader2= new com.a.a_2(this.context);
			this.requestDelegate = requestDelegate;
			this.bottomLayout = bottomLayout;
			// bind data to all fields
			bindMessageData();
			
			// bind all views
			bindViews(searchContainer);
			loadAttendanceLists();
			
		}
		
	}
	
/**
 * Holds one label string.
 */
public final class Label {
	/** Name of the label. */
	public String value;

	public Label(String value) {
		this.value = value;
	}
}

	private View.OnClickListener attendingClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// Each status button sends the same status string as both the URL part and the request
			// tag, and the result comes back to this helper as delegate.
			PutRequestTask statusRequest = new PutRequestTask(context);
			statusRequest.delegate = EventMessageBundleHelper.this;
			statusRequest.showProgress = false;
			backgroundLayout.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
			if (view == attendingButton) {
				actionDrawer.animateOpen();
				statusRequest.sendRequest(TibbrUtils.buildUrl(ApiPaths.calendarEventStatus(calendarEventId,
						"attending")), "attending");
			} else if (view == forwardButton) {
				actionDrawer.animateOpen();
				statusRequest.sendRequest(TibbrUtils.buildUrl(ApiPaths.calendarEventStatus(calendarEventId,
						"may_be_attending")), "may_be_attending");
			} else if (view == deleteButton) {
				actionDrawer.animateOpen();
				statusRequest.sendRequest(TibbrUtils.buildUrl(ApiPaths.calendarEventStatus(calendarEventId,
						"not_attending")), "not_attending");
			} else if (view == addToCalendarButton) {
				actionDrawer.animateOpen();
				try {
					Intent intent = new Intent(Intent.ACTION_EDIT);
					intent.setType("vnd.android.cursor.item/event");
					intent.putExtra("title", Html.fromHtml(eventTitle, null, new HtmlTagHandler()));
					intent.putExtra("description", context.getResources().getString(
							R.string.more_details_text, message.calendar.link));
					Calendar beginTime = Calendar.getInstance();
					// Calendar months are zero-based, so the parsed month is lowered by one, e.g.
					// month 3 becomes index 2. Seconds and milliseconds keep the current time's
					// values, since set with five fields leaves them alone.
					beginTime.set(TibbrUtils.getYear(message.calendar.startTime),
							TibbrUtils.getMonth(message.calendar.startTime) - 1,
							TibbrUtils.getDay(message.calendar.startTime),
							TibbrUtils.getHour(message.calendar.startTime),
							TibbrUtils.getMinute(message.calendar.startTime));
					intent.putExtra("beginTime", beginTime.getTimeInMillis());
					Calendar endTime = Calendar.getInstance();
					endTime.set(TibbrUtils.getYear(message.calendar.startTime),
							TibbrUtils.getMonth(message.calendar.startTime) - 1,
							TibbrUtils.getDay(message.calendar.startTime),
							TibbrUtils.getHour(message.calendar.startTime),
							TibbrUtils.getMinute(message.calendar.startTime));
					// End time is the start plus the duration held by dateFormatter
					endTime.add(Calendar.HOUR, Integer.parseInt(dateFormatter.durationHours));
					endTime.add(Calendar.MINUTE, Integer.parseInt(dateFormatter.durationMinutes));
					intent.putExtra("endTime", endTime.getTimeInMillis());
					intent.putExtra("hasAlarm", 1);
					intent.putExtra("eventLocation", message.calendar.location);
					context.startActivity(intent);
					// This toast appears as soon as the editor is launched, before the user saves
					// anything.
					Toast.makeText(context, context.getResources().getString(
							R.string.tibbr_has_added_the_event_to_the_calendar_text), Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					Toast.makeText(context, context.getResources().getString(
							R.string.tibbr_cannot_add_to_the_calendar_error_text), Toast.LENGTH_LONG).show();
				}
			}
		}
	};

	private View.OnClickListener attendingLayoutListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(v== parentHelper.attendingContainer){
				// The count text is trimmed because the avatar update writes it as the number plus
				// a trailing space. parseInt throws if the text is not a number. A zero count
				// opens no list.
				if (Integer.parseInt(parentHelper.attendeeCountView.getText().toString().trim()) != 0) {
					openOwnersList(parentHelper.attendingUsers2,
							EventMessageBundleHelper.this.context.getString(R.string.calender_attending_action));
				}
			}else if(v == parentHelper.bodyLayout){
				if (Integer.parseInt(parentHelper.countView.getText().toString().trim()) != 0) {
					openOwnersList(parentHelper.maybeAttendingUsers,
							EventMessageBundleHelper.this.context.getString(R.string.calender_may_be_attending_text));
				}
			}else if(v == parentHelper.footerLayout){
				if (Integer.parseInt(notAttendingCountView.getText().toString().trim()) != 0) {
					openOwnersList(notAttendingUsers,
							EventMessageBundleHelper.this.context.getString(R.string.calender_not_attending_text));
				}
			}
		}
	};

	/** Handler for updating the views once requests have completed. */
	private Handler handler = new Handler () {
		// Runs on the thread that created this helper; each what code selects one view update.
		@Override
		public void handleMessage(Message msg) {
			
			if (loadingOverlay != null) {
				loadingOverlay.setVisibility(View.GONE);
			}

			// The current user, as added to the attendance lists
			User attendee = new User();
			attendee.id = AppSettings.getUserId();
			attendee.login = AppSettings.getLogin();
			attendee.displayName = AppSettings.getDisplayName();
			attendee.email = AppSettings.getEmail();

			// The current user, as added to the likers list
			User liker = new User();
			liker.id = AppSettings.getUserId();
			liker.login = AppSettings.getLogin();
			liker.displayName = AppSettings.getDisplayName();
			liker.email = AppSettings.getEmail();
			liker.profileImage = AppSettings.getProfileImage();

			// 0 marks the message starred, 1 unstarred; the action list keeps exactly one of
			// "star" and "unstar".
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
				
				Set<Integer> activeKeys = pendingRequests.keySet();
				Set<Integer> requestKeys = viewCache.keySet();

				// When a vote is pending, every option is reset to "select" first, so only the
				// options handled below end up as "unselect".
				if (hasPending) {
					if (poll != null && poll.options != null) {
						for (int k = 0; k < poll.options.size(); k++) {
							poll.options.get(k).actions = "select";

						}
					}

				}

				// Removing keys from a ConcurrentHashMap while walking its key set is allowed,
				// since its iterators never throw ConcurrentModificationException; each handled
				// option leaves the map so a later message does not count it again.
				for (int i : activeKeys) {
					for (PollOption p : options) {
						if (p.id == i) {
							p.optionUsersCount++;
							p.actions = "unselect";

							updateRoundedPollEntryup(p);

							TextView newView = (TextView) pendingRequests
									.get(i);

							// A count of exactly 1 takes the singular string; 0 and anything above
							// 1 take the plural one.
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

								updateRoundedPollEntryup(p);

								ProgressBar progressBar = (ProgressBar) viewCache
										.get(i);
								// Replacing the progress drawable drops its bounds, so they are
								// saved here and put back on the new drawable to keep the bar's
								// size.
								Rect bounds = progressBar.getProgressDrawable()
										.getBounds();
								progressBar.setProgressDrawable(context.getResources()
										.getDrawable(
												R.drawable.progress_bar_status_green));
								progressBar.getProgressDrawable().setBounds(bounds);
								// Postfix increment passes the old pageIndex as the max and only
								// then adds one, so the new maximum shows up on the next update.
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
								// The count is floored at zero, so withdrawing a vote never shows
								// a negative total.
								if (p.optionUsersCount > 0) {
									p.optionUsersCount--;
								}
								p.actions = "select";

								updateRoundedPollEntryup(p);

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
								updateRoundedPollEntryup(p);

								ProgressBar progressBar = (ProgressBar) viewCache
										.get(i);
								Rect bounds = progressBar.getProgressDrawable()
										.getBounds();
								progressBar.setProgressDrawable(context.getResources()
										.getDrawable(
												R.drawable.progress_bar_status_green));
								progressBar.getProgressDrawable().setBounds(bounds);
								// Postfix decrement passes the old pageIndex as the max and only
								// then subtracts one.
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
				
				message.calendar.attendingUsers.add(attendee);
				message.calendar.rsvpStatus = "attending";
					message.calendar.attendingCount = message.calendar.attendingCount+1;

				refresh();
			}
			else if (msg.what == 6) {
				// Remove self from the attendance lists and then add to may be attending
				removeSelfFromAttendance();
				message.calendar.maybeAttendingUsers.add(attendee);
				message.calendar.rsvpStatus = "may_be_attending";
				message.calendar.maybeAttendingCount = message.calendar.maybeAttendingCount+1;
				refresh();
			}
			else if (msg.what == 7) {
				// Remove self from the attendance lists and then add to not attending
				removeSelfFromAttendance();

				message.calendar.notAttendingUsers.add(attendee);
				message.calendar.rsvpStatus = "not_attending";
				message.calendar.notAttendingCount = message.calendar.notAttendingCount+1;
				refresh();
			}
			else if (msg.what == 8) {
				if (loadingOverlay != null) {
					loadingOverlay.setVisibility(View.GONE);
				}
			}
			else if (msg.what == 9) {
				loadingOverlay.setVisibility(View.GONE);

				try {
					
					defaultFilter = contentProvider.address;
					// The geocoded address is used only when the geocoder's latitude matches this
					// one; otherwise raw coordinates are opened, e.g. latitude 12.5 and longitude
					// 77.6 give "geo:12.5,77.6".
					if(defaultFilter != null && contentProvider.latitude == latitude ){
					String geoUri = "geo:0,0?q=" + defaultFilter + "?z=" + 14;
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
				if (context instanceof EventDetailActivity) {
					Intent intentUserWall = new Intent("refreshmywallaftermessagedelete");
					parentHelper.context.sendBroadcast(intentUserWall);
					
					((EventDetailActivity)context).finish();
					
				}
				AppSettings.getInstance();
				new HashMap<>();
				
			}
			else if (msg.what == 11) {
			
				avatarView.setVisibility(View.GONE);
				attachmentIcon.setVisibility(View.VISIBLE);
				
				// The current user joins the likers and the offered action flips from like to
				// unlike.
				message.likers.add(liker);
				message.actions.remove("like");
				message.actions.add("unlike");
				dateView.setVisibility(View.VISIBLE);
				headerView.setVisibility(View.VISIBLE);
				message.likesCount++ ;
				// From 4.1 on, the count shown comes from likesCount; older versions count the
				// likers list instead.
				if (osVersion >= Float.valueOf("4.1")) {
					showLikers();
					if (message.likesCount>0) {
						dateView.setText("" + message.likesCount);
					}
				}else {
					showLikersLegacy();
					if (message.likers.size()>0) {
						dateView.setText("" + message.likers.size());
					}
				}
				AppSettings.getInstance();
				new HashMap<>();
				
			}else if (msg.what ==12) {
			
				avatarView.setVisibility(View.VISIBLE);
				attachmentIcon.setVisibility(View.GONE);
				float osVersionFloat2;
				for (int i = 0; i < message.likers.size(); i++) {
			
					if(message.likers.get(i).id == AppSettings.getUserId()){
						message.likers.remove(i);
					}
				}
				message.actions.remove("unlike");
				message.actions.add("like");
				message.likesCount-- ;
				androidVersion = AppSettings.getOsVersion();
				// Only the first three characters are parsed, e.g. "4.4.2" becomes "4.4" and then
				// 4.4f.
				if(androidVersion.length()>3){
					androidVersion = androidVersion
						    .substring(0, 3);
				}
				osVersionFloat2= Float.valueOf(androidVersion);
				    
				if (osVersionFloat2 >= Float.valueOf("4.1")) {
					showLikers();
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
					showLikersLegacy();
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
					String geoUri = "geo:0,0?q=" + defaultFilter + "?z=" + 14;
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
				refreshLikers();
			}else if (msg.what ==15) {
				showOwnerImages();
				
			}
			else if (msg.what ==34) {
				
				// likeTag is "unlike": a message offering "unlike" is already liked by the user,
				// so the liked icon is shown, matching the swap made after a like succeeds.
				if(message.actions.contains(likeTag)){
					attachmentIcon.setVisibility(View.VISIBLE);
					avatarView.setVisibility(View.GONE);
				}else{
					attachmentIcon.setVisibility(View.GONE);
					avatarView.setVisibility(View.VISIBLE);
				}
				
				if (osVersion >= Float.valueOf("4.1")) {
					showLikers();
				}else {
					showLikersLegacy();
				}
					
				
				// Subjects are copied over only when a newer copy of the message is held.
				if (eventMessage != null) {
					message.subjects = eventMessage.subjects;
					attachmentList2 = message.subjects;
					bindSubjects();
				}
				
				
			}else if (msg.what ==35) {
				clearLikersView();
				
			}
			else if (msg.what == 14) {

			
				parentHelper.attendeeAvatarContainer.removeAllViews();
				
				// The attending list is replaced by the freshly loaded items and the avatars are
				// rebuilt from scratch, each as a 60dp square.
				parentHelper.attendingUsers2 = parentHelper.attendeeData.items;
				
				
				int total = parentHelper.attendingUsers2.size();
				parentHelper.attendeeCountView.setText(total + " ");
				
				for (int red = 0; red < total; red++) {

					
					CircularImageView circularImageView = (CircularImageView) LayoutInflater.from(
							parentHelper.context).inflate(R.layout.circular_image_container, null);
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
							parentHelper.dateFormatter.dpToPx(60), parentHelper.dateFormatter.dpToPx(60));
					circularImageView.setAdjustViewBounds(true);
					circularImageView.setPadding(0, 0, 0, 0);
					String avatarImage = TibbrUtils.extractUrlField(parentHelper.attendingUsers2.get(red).profileImage,
							3);
					// Users with no usable image URL still get an empty avatar view, so the row
					// length always matches the count.
					if (avatarImage != null) {
						parentHelper.imageLoader.b(circularImageView).a(avatarImage, false);
					}
					
					parentHelper.attendeeAvatarContainer.addView(circularImageView, layoutParams);

				}
				
			}
			else if (msg.what == acceptAction) {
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
				
				// Tells the user wall to refresh before this screen closes; only done when hosted
				// by EventDetailActivity.
				if(parentHelper.context instanceof EventDetailActivity){
					Intent intentUserWall = new Intent(	"refreshmywallaftermessagedelete");
					parentHelper.context.sendBroadcast(intentUserWall);
					((EventDetailActivity)context).finish();
				}
				
			}
			else if (msg.what ==37) {
				Toast.makeText(
						context,
						context.getResources()
								.getString(
										R.string.message_unhide_alert_text),
						Toast.LENGTH_SHORT).show();
				
				eventMessage.actions.remove("unmute");
				eventMessage.actions.add("mute");
				
			}
			else if (msg.what ==4) {

				
				// The server's reply replaces the local poll, and any typed option text is
				// cleared.
				message.question = pollData.response;
				
				
				if(pollInput != null && pollInput.getText().length()>0){
					pollInput.setText("");
				}
			}
		}
	};

	BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing replycount extra counts as zero, which hides the reply views.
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

	BroadcastReceiver networkReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Message m = new Message();
			// A network broadcast only posts a message, so the view update runs on the handler's
			// thread.
			m.what = 34;
			handler.sendMessage(m);
		}
	};

	BroadcastReceiver mediaReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			Message m = new Message();
			// Clearing the likers view is posted to the handler rather than done in the receiver.
			m.what = 35;
			handler.sendMessage(m);
		}
	};

	BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// check if the broadcast message is for our enqueued download
			DownloadManager.Query query = new DownloadManager.Query();
			// Only the row for this helper's own enqueued download is read; completions of other
			// downloads yield an empty cursor and change nothing below.
			query.setFilterById(downloadId);
			Cursor c = downloadManager.query(query);
			// The progress dialog is dismissed whatever the download status turns out to be.
			if(progressDialog!=null){
				progressDialog.dismiss();
			}
			
			if (c.moveToFirst()) {
				int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
				if (DownloadManager.STATUS_SUCCESSFUL == c
						.getInt(columnIndex)) {

					// When not visible the file is opened at once; otherwise a notification is
					// posted that opens it later.
					if (!isVisible) {

						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setDataAndType(Uri.parse("file://" + downloadFile),
								mimeType);
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						try {

							parentHelper.context.startActivity(i);
						} catch (Exception e) {
							// The extension is taken from the last dot, e.g. "report.pdf" gives
							// ".pdf" in the toast.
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

							instanceCount = 0;

						}
						instanceCount++;
						Intent intent1 = new Intent(EventMessageBundleHelper.this.context, showDownlodedFile.class);

						intent1.putExtra("filetype", mimeType);
						intent1.putExtra("filepath",
								Environment.getExternalStorageDirectory().getPath() + "/tibbr/" + fileName);

						PendingIntent pIntent = PendingIntent.getActivity(EventMessageBundleHelper.this.context,
								instanceCount, intent1, 0);

						NotificationManager mNotificationManager = (NotificationManager) EventMessageBundleHelper.this.context
								.getSystemService(Context.NOTIFICATION_SERVICE);
						Notification noti = NotificationHelper.buildDownloadNotification(
								EventMessageBundleHelper.this.context, fileName, pIntent);
						mNotificationManager.notify(instanceCount, noti);

						// Asks the media scanner to index the new file so other apps can see it.
						Intent intent2 = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						intent2.setData(Uri.fromFile(downloadFile));
						parentHelper.context.sendBroadcast(intent2);

					}
				} else {
					int status = c.getInt(columnIndex);
				}
			}
		}
	};

	private View.OnClickListener closeClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			colorLayout.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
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
				// The shared map is cleared first so it holds just this message, keyed by its id,
				// when the next screen starts.
				bundleIndex.clear();
				bundleIndex.put(eventMessage.id, eventMessage);
			    addIntent.putExtra("fromview", "EVENTMESSAGEBUNDLEHELPER");
			    addIntent.putExtra("messageId", eventMessage.id);
				context.startActivity(addIntent);

				break;
			case R.id.copyLinkButton:
				  
				  // The link is protocol, host, the fixed "/tibbr/#!/messages/" path and the
				  // message id.
				  String linkUrl = (new StringBuilder()).append(AppSettings.getServerProtocol()).append(AppSettings.getServerHost()).append("/tibbr/#!/messages/").append(eventMessage.id).toString();
				  
				// Gets a handle to the clipboard service.
					android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
					// Sets the clipboard's contents to a user-visible String
					clipboard.setText(linkUrl);
		            
					final Dialog dialog =new Dialog(context,R.style.MyThemeDialogCustom); 
					dialog.setContentView(R.layout.dialog_box_copied_link);
					// The dialog can only be closed with its OK button.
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
				// Hiding asks for confirmation before the request is sent.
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
				// Same single-entry hand-off as the add button, for the announce screen.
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

	public View.OnClickListener onItemClick = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// Opens the wall of the message owner.
			Intent intent = new Intent(parentHelper.context, UIUserWallScreenPager.class);
			intent.putExtra("userId", message.ownerId);
			intent.putExtra("userName", "LoginName");
			intent.putExtra("displayName", "Name");
			intent.putExtra("isFromPeopleMenu", true);
			context.startActivity(intent);
		}
	};

	private View.OnClickListener onArchiveClick = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// Opens the wall of the message author.
			Intent intent = new Intent(parentHelper.context, UIUserWallScreenPager.class);
			intent.putExtra("userId", message.authorId);
			intent.putExtra("userName", "LoginName");
			intent.putExtra("displayName", "Name");
			intent.putExtra("isFromPeopleMenu", true);
			context.startActivity(intent);
		}
	};
	}
