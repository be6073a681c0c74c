package com.tibco.tibbr.android.apps.event;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters.MessageActionAdapter;
import com.tibco.tibbr.android.model.Attachment;
import com.tibco.tibbr.android.model.FileResource;
import com.tibco.tibbr.android.model.GeoLocation;
import com.tibco.tibbr.android.model.KeyValue;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.Subject2;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.controllers.AudioPlayerActivity;
import com.tibco.tibbr.android.controllers.UIShowCustomList;
import com.tibco.tibbr.android.controllers.UIUserWallScreenPager;
import com.tibco.tibbr.android.controllers.helpers.ListItemTagHandler;
import com.tibco.tibbr.android.controllers.tablet.OwnersSpecialisedScreenPhone;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.ui.LinkEnabledTextView;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Binds a single event message, with its likes, stars, attachments, shared posts and calendar
 * RSVP, into a host layout. The API 11 target covers ActionMode and startActionMode, which are
 * used for copying text.
 */
@TargetApi(11)
public final class EventMessageBundleHelper implements IRequestDelegate {
	/**
	 * Static, so it is shared by every helper instance and outlives any one screen.
	 */
	public static HashMap bundleCache = new HashMap<>();
	boolean checkedAll;
	TextView attendeeCountView;
	private String authorName;
	private String authorTitle;
	private ActionMode.Callback actionModeCallback;
	private TextView countView;
	private TextView notAttendingCountView;
	public ImageView avatarView;
	public ImageView attachmentIcon;
	public TextView dateView;
	ArrayList<User> likeUsers;
	boolean isProcessing;
	LinearLayout attendeeAvatarContainer;
	int pageIndex;
	public ProgressDialog progressDialog;
	ArrayList<User> attendingUsers;
	private ArrayList<String> attachmentNames;
	private ArrayList<String> attachmentMimeTypes;
	private ArrayList<String> attachmentIds;
	private TextView headerView;
	private LinkEnabledTextView firstLikerNameView;
	private LinkEnabledTextView secondLikerUserName;
	private LinkEnabledTextView secondLikerNameView;
	private TextView andTextView;
	private TextView likeThisTextView;
	private TextView repliesView;
	private TextView replyDotView;
	private RelativeLayout likeUnlikeContainer;
	private RelativeLayout likeUsersNameContainer;
	private Button attendingButton;
	private Button maybeButton;
	private Button cantMakeItButton;
	private Button addToCalendarButton;
	private Button cancelRsvpButton;
	private SlidingDrawer rsvpDrawer;
	private LinearLayout notAttendingPeopleLayout;
	private LinearLayout maybeAttendingPeopleLayout;
	private RelativeLayout attendingContainer;
	private RelativeLayout maybeAttendingContainer;
	private RelativeLayout notAttendingContainer;
	private ListView subjectsList;
	private ArrayList<String> imageUrls;
	private String[] imageLinks;
	private ImageView unstarIcon;
	String fileName;
	private GridView actionsGridView;
	private ImageView actionUserImageView;
	private RelativeLayout actionTitleContainer;
	private RelativeLayout gridContainer;
	private ImageView closeIcon;
	private ImageView replyIcon;
	private String ogType;
	private LinearLayout contentLayout;
	private ArrayList<User> notAttendingUsers;
	private ArrayList<User> maybeAttendingUsers;
	private com.a.a_2 viewQuery;
	Message2 message;
	private RelativeLayout messageRowLayout;
	private TextView messageTextView;
	private boolean isBroadcast;
	private long downloadId;
	private SlidingDrawer actionsDrawer;
	private ImageView cancelButton;
	private ImageView actionsImageView;
	private ArrayList<Subject2> subjects;
	private LinearLayout tableLayout;
	TextView loadingText;
	private String apiVersionText;
	private float apiVersion;
	private RelativeLayout sharePostsContainer;
	private int messageLength;
	private String plainText;
	String mimeType;
	String fileUrl;
	int authorId;
	int attendeeId;
	String bundleTag;
	String bundleDescription;
	String bundleSummary;
	String attachmentType;
	double rating;
	ArrayList<GeoLocation> locations;
	ArrayList<User> userList;
	ArrayList<String> bundleKeys;
	String categoryName;
	ImageView starIcon;
	boolean isLoaded = false;
	Message2 eventProvider = null;
	ConcurrentHashMap requestMap = new ConcurrentHashMap<>();
	private boolean isActionMode = false;
	private int rsvpStatus = 0;
	final int headerViewId;
	final int footerViewId;
	final int cancelViewId;
	final int searchViewId;
	final int sortViewId;
	final int filterViewId;
	final int gridViewId;
	final int listViewId;
	final int errorViewId;
	final int retryViewId;
	final int closeViewId;
	final int shareViewId;
	final int deleteViewId;
	final int markViewId;
	final int replyViewId;
	AppSettings appConfig;
	public boolean enabled;
	HashMap<Integer, Object> attributeMap;
	ArrayList<Label> itemWrappers;
	public ArrayList<Attachment> bundleItems;
	public ArrayList<FileResource> attachments;
	private DownloadManager downloadManager;
	private String likeTag;
	private View.OnClickListener rsvpClickListener;
	private View.OnClickListener attendingClickListener;
	BroadcastReceiver replyCountReceiver;
	BroadcastReceiver downloadCompleteReceiver;
	private View.OnClickListener closeClickListener;
	public View.OnClickListener postedToClickListener;
	private View.OnClickListener sharedUserClickListener;
	final Context context;
	final EventMessageBundleHelper parentHelper;
	public TibbrUtils dateFormatter;
	Activity hostActivity;
	int selectedPosition;
	private String bundleOwner;
	RelativeLayout loadingOverlay;
	private com.a.a_2 imageQuery;
	IRequestDelegate requestDelegate;

	/**
	 * Wraps a subject display name for EventAdapter.
	 */
	public final class Label {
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
		// Each call registers both receivers again on `context`. They stay registered until they
		// are unregistered with the same context.
		IntentFilter intentFilter = new IntentFilter(
				"com.tibco.tibbr.android.controllers.natives.4.notifyReplyCount");
		context.registerReceiver(replyCountReceiver, intentFilter);

		context.registerReceiver(downloadCompleteReceiver, new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(context.getResources().getString(
				R.string.loading_text));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgress(0);
		// Indeterminate mode is set, so the progress value of 0 above is not shown.
		progressDialog.setIndeterminate(true);

		// Cancelling the dialog also removes the current download from DownloadManager.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			/**
			 * Cancels the download when the dialog is cancelled.
			 * 
			 * @param dialog
			 *            The dialog notifying the cancel event.
			 */
			@Override
			public final void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				downloadManager.remove(downloadId);

			}
		});

		// The cancel listener reads downloadManager only when it runs, so assigning it after the
		// listener is set works once bindViews has returned.
		downloadManager = (DownloadManager) context
				.getSystemService(Context.DOWNLOAD_SERVICE);

		dateFormatter = new TibbrUtils(context);
		// When there is no event message, only the receivers and the progress dialog are set up.
		if (eventProvider != null) {

			// The loading overlay and the actions drawer exist only when the host is
			// EventDetailActivity. In any other host they stay null and the actions icon gets no
			// click listener.
			if (context instanceof EventDetailActivity) {
				loadingOverlay = ((EventDetailActivity) context).loadingContainer;
				loadingText = ((EventDetailActivity) context).loadingText;
			}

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
			// The content background is made transparent before the RSVP drawer opens.
			cancelRsvpButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					contentLayout.setBackgroundColor(context.getResources()
							.getColor(android.R.color.transparent));

					rsvpDrawer.animateOpen();
				}
			});

			if (context instanceof EventDetailActivity) {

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
						// The action list is rebuilt on every click from the current event
						// message, so it reflects the latest actions.
						message = eventProvider;

						actionTitleContainer
								.setBackgroundColor(context.getResources()
										.getColor(R.color.green_event));

						ArrayList<KeyValue> actionItems = new ArrayList<KeyValue>();

						actionItems
								.add(new KeyValue(
										context.getResources()
												.getString(
														R.string.copy_link_button),
										"public"));
						com.a.a_2 loader = (com.a.a_2) imageQuery.b(actionUserImageView);
						loader.a(
								TibbrUtils.extractUrlField(authorTitle, 3),
								false);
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
						// "Remove people" is offered only for non-chat messages whose subject list
						// is null or does not hold exactly one entry.
						if (message.actions.contains("remove_subject")) {
							if (!message.messageKind
									.equalsIgnoreCase("chat")) {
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

						// "Show" is offered when the message can be unmuted. "Hide" is offered
						// when it can be muted, but only when the owner screen is
						// "UIMYWALLMESSAGES".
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
							// Sharing needs a server at 4.1 or later and a message that is not
							// private.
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

						// Reply is offered only when no subject has broadcast scope.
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
										// The drawer is closed before the chosen action is
										// handled.
										if (actionsDrawer != null) {
											if (actionsDrawer.isOpened()) {

												actionsDrawer.animateClose();
											}
										}
										KeyValue item = (KeyValue) parent
												.getAdapter()
												.getItem(position);

										if (item != null) {

											handleActionItem(item.key);
										}

									}
								});
						actionsDrawer.animateOpen();
					}
				});

			}

			viewQuery = new com.a.a_2(context);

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
			notAttendingPeopleLayout = (LinearLayout) view
					.findViewById(R.id.eventNotAttendingPeopleLayout);
			maybeAttendingPeopleLayout = (LinearLayout) view
					.findViewById(R.id.eventMaybeAttendingPeopleLayout);
			attendingContainer = (RelativeLayout) view
					.findViewById(R.id.attendingContainer);

			ImageView expandArrowIcon = (ImageView) view
					.findViewById(R.id.attendingArrow);

			expandArrowIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The list screen opens only when there is at least one user. attendingUsers
					// must be non-null before this runs, and the two arrows below need the same
					// for their lists.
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
					// Every event is passed to the ListView and then consumed. While a finger is
					// down, the scrolling parent may not intercept, so the inner list can scroll.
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

			// The like area is hidden when the message allows neither like nor unlike. The star
			// area below follows the same rule.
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

			andTextView = (TextView) view.findViewById(R.id.andTextView);
			likeThisTextView = (TextView) view
					.findViewById(R.id.likeThisTextView);

			View transparentView = view
					.findViewById(R.id.bottomTransparentView);
			if (transparentView != null) {

				transparentView.setVisibility(View.GONE);
			}

			final User author = eventProvider.user;

			subjects = eventProvider.subjects;
			// Labels are appended to itemWrappers without clearing it first, so the list must be
			// empty before each bind or labels appear twice. The adapter is set even when the
			// subject list is empty, but not when it is null.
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

			apiVersionText = AppSettings.getApiVersion();
			// Only the first three characters of the API version are kept before parsing, so
			// "4.12" becomes "4.1" and parses to 4.1f. Float.valueOf throws NumberFormatException
			// if those characters are not a number.
			if (apiVersionText.length() > 3) {

				apiVersionText = apiVersionText.substring(0, 3);

			}
			apiVersion = Float.valueOf(apiVersionText);
			ArrayList<Attachment> assets = null;
			// Assets are read only for servers below 4.1. On 4.1 and later `assets` stays null,
			// and the loop over it further down runs only on the below-4.1 branch.
			if (!(apiVersion >= Float.valueOf("4.1").floatValue())) {
				assets = eventProvider.assets;
			}

			likeUsers = eventProvider.likers;

			ArrayList<GeoLocation> geoLocations = eventProvider.geoLocations;

			// binding Open Graph Protocol action
			if (eventProvider.eogAction != null) {
				String eogType = eventProvider.eogAction.fileResource != null
						? eventProvider.eogAction.fileResource.type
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

				// The file icon is chosen by a substring test on the lower-cased file name, and
				// the first match wins. Because the test is contains, not endsWith, ".doc" also
				// catches ".docx" and ".xls" catches ".xlsx". A name like "a.pdf.zip" gets the pdf
				// icon.
				if (eventProvider.eogAction.fileResource != null
						&& eventProvider.eogAction.fileResource.type != null
						&& eventProvider.eogAction.fileResource.type
								.contains("file")) {

					String bundleTitle = eventProvider.eogAction.fileResource.fileName;
					String contentTypeTitle = eventProvider.eogAction.fileResource.fileContentType;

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

							// The video test uses the content type, not the name. Because it comes
							// after the extension tests, a listed extension wins over a video
							// content type. It comes before ".vsd" and ".zip", so a video content
							// type wins over those two.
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

					if (eventProvider.eogAction.fileResource.appIconUrl != null) {
						final com.a.a_2 loader = (com.a.a_2) imageQuery
								.b(eogImage);

						loader.a(
								TibbrUtils
										.extractUrlField(
												eventProvider.eogAction.fileResource.appIconUrl,
												1), true);
					}
				} else if (eventProvider.eogAction.fileResource != null
						&& eventProvider.eogAction.fileResource.image != null
						&& eventProvider.eogAction.fileResource.image
								.length() > 0) {
					String imageurl = eventProvider.eogAction.fileResource.image;

					final com.a.a_2 loader = (com.a.a_2) imageQuery
							.b(linkTypeImage);

					loader.a(TibbrUtils.buildFullUrl(imageurl), true);
				}

				// EOG objects are added dynamically through XML file.
				TextView eogTitle = (TextView) favoritesView
						.findViewById(R.id.eogTitle);
				eogTitle.setText(eventProvider.eogAction.title);

				TextView eogDescription = (TextView) favoritesView
						.findViewById(R.id.eogDescription);
				eogDescription
						.setText(eventProvider.eogAction.description);
				favoritesView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String fileDownloadUrl;
						if (eventProvider.eogAction.fileResource != null) {
							ogType = eventProvider.eogAction.fileResource.type;
						}
						// For an "og:link", the description text is used as the URL, with
						// "&disposition=inline" appended.
						if (ogType != null && ogType.contains("og:link")) {
							if (eventProvider.eogAction.description != null) {
								String urlOfLink = eventProvider.eogAction.description
										+ "&disposition=inline";
								TibbrUtils.openWebView(urlOfLink, context);
							}

						} else if (ogType != null
								&& ogType.contains("og:file")) {

							if (eventProvider.eogAction.fileResource != null) {
								// Native files either open in the audio player, when ".mp3"
								// appears in the file name or content type, or open a dialog that
								// offers preview or download. Any other file opens with
								// ACTION_VIEW.
								if (eventProvider.eogAction.fileResource.guid != null
										&& eventProvider.eogAction.fileResource.guid
												.equalsIgnoreCase("tibbr_native_files")) {
									FileResource resourcesModel = eventProvider.eogAction.fileResource;

									fileUrl = resourcesModel.url;
									mimeType = resourcesModel.fileContentType;
									fileName = resourcesModel.fileName;

									// fileName and mimeType are taken from the resource as-is, and
									// both must be non-null here.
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
														previewAttachment();

													}
												});

										downloadButton
												.setOnClickListener(new View.OnClickListener() {

													@Override
													public void onClick(
															View v) {
														dialog.dismiss();

														downloadAttachment();

													}
												});

									}

								}

								else {
									Intent intent = new Intent(
											Intent.ACTION_VIEW);
									// The URL is chosen in priority order: url, then
									// downloadActionUrl, then previewActionUrl. If none is set,
									// the intent is started without data.
									if (eventProvider.eogAction.fileResource.url != null
											&& eventProvider.eogAction.fileResource.url
													.trim().length() > 0) {
										fileDownloadUrl = eventProvider.eogAction.fileResource.url;
										intent.setData(Uri.parse(TibbrUtils
												.buildFullUrl(fileDownloadUrl
														.toString())));
									} else if (eventProvider.eogAction.fileResource.downloadActionUrl != null
											&& eventProvider.eogAction.fileResource.downloadActionUrl
													.length() > 0) {
										fileDownloadUrl = eventProvider.resources
												.get(0).downloadActionUrl;
										intent.setData(Uri.parse(TibbrUtils
												.buildFullUrl(fileDownloadUrl
														.toString())));
									} else if (eventProvider.eogAction.fileResource.previewActionUrl != null
											&& eventProvider.eogAction.fileResource.previewActionUrl
													.length() > 0) {
										fileDownloadUrl = eventProvider.eogAction.fileResource.previewActionUrl;
										intent.setData(Uri.parse(TibbrUtils
												.buildFullUrl(fileDownloadUrl
														.toString())));
									}

									context.startActivity(intent);
								}

							}
						}

						else {
							if (eventProvider.eogAction.fileResource != null) {
								if (eventProvider.eogAction.fileResource.actionLinks != null
										&& eventProvider.eogAction.fileResource.actionLinks
												.size() > 0) {
									// There is no break in this loop. Every action link that has a
									// non-blank title and a positive linkId opens its own web
									// view.
									for (int i = 0; i < eventProvider.eogAction.fileResource.actionLinks
											.size(); i++) {

										if (eventProvider.eogAction.fileResource.actionLinks
												.get(i).title != null
												&& eventProvider.eogAction.fileResource.actionLinks
														.get(i).title.trim()
														.length() > 0) {
											if (eventProvider.eogAction.fileResource.actionLinks
													.get(i).linkId > 0) {
												String fullUrl = TibbrUtils
														.buildFullUrl(ApiUrls.buildUrlForId(eventProvider.eogAction.fileResource.actionLinks
																.get(i).linkId));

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
			if (eventProvider.embeddedMessageJson != null) {
				final Message2 sharedMessage = new Message2(
						eventProvider.embeddedMessageJson, context);

				sharePostsContainer = (RelativeLayout) view
						.findViewById(R.id.sharePostsContainer);
				sharePostsContainer.setVisibility(View.VISIBLE);
				// Old children are removed so that binding again does not stack a second preview
				// in the container.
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

				if (eventProvider.embeddedSubjects != null
						&& eventProvider.embeddedSubjects.size() > 1) {
					sharedPostedToPersonName.setVisibility(View.VISIBLE);
					// Shows " . N " followed by the more_small_text string, where N is the number
					// of embedded subjects minus one. With 3 subjects, N is 2. This text appears
					// only when there are two or more subjects.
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

				// Loads the "_original" variant of the profile image instead of "_small".
				String profileUrl = TibbrUtils.extractUrlField(eventProvider.profileImageUrl,
						1).replace("_small", "_original");

				final com.a.a_2 loader = (com.a.a_2) imageQuery.b(sharedPersonPic);

				loader.a(profileUrl, false, 0,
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

							// bundleCache is static and shared by every instance. It is cleared so
							// that it holds only the shared message, keyed by its id, which the
							// detail screen receives as "messageId".
							bundleCache.clear();
							bundleCache.put(sharedMessage.id, sharedMessage);

							Intent intent = new Intent(context,
									EventDetailActivity.class);
							Bundle bundle = new Bundle();
							// Request code 11 identifies this launch when the result comes back to
							// the host activity.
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

			// The community preview does not clear sharePostsContainer. If a message has both an
			// embedded message and a community preview, the container holds both views.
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
				final com.a.a_2 loader = (com.a.a_2) imageQuery.b(sharedPersonPic);

				loader.a(profileUrl, false, 0,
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

						// Opens the community post by its URL, with an empty first argument.
						openSharedPost("", eventProvider.communityUrl);

					}
				});

			}

			messageTextView.clearFocus();
			messageTextView.setFocusable(true);

			// When mentions are enabled, the text is linked in three passes in this order:
			// hashtags, then URLs, then mentions. When they are off, only URLs are linked.
			if (AppSettings.isMentions()) {

				String richText;
				// Rich content is used only when it differs from the plain content, ignoring case
				// and surrounding whitespace. Otherwise the plain content is used.
				if (!eventProvider.content.trim().toString()
						.equalsIgnoreCase(
								eventProvider.richContent.trim()
										.toLowerCase())) {

					richText = eventProvider.richContent;
					// Every "@[User:" mention gets one leading space before the linking steps run.
					if (richText.toString().contains("@[User:")) {
						richText = richText.replace("@[User:", " @[User:");
					}

				} else {
					if (eventProvider.content.contains("http://")
							|| eventProvider.content.contains("https://")) {

						eventProvider.content.replaceAll("&nbsp", " ");
						// "<br>" is padded with two spaces on each side. This lets the hashtag
						// pattern, which needs whitespace before '#', match a tag that follows a
						// line break. It also gives the truncation step a space to cut back to.
						richText = eventProvider.content.replaceAll("<br>",
								"  <br>  ");
					} else {
						richText = eventProvider.content;
						if (richText.contains("<br>")) {

							richText = eventProvider.content.replaceAll("<br>",
									"  <br>  ");
						}
					}

				}
				String stripHtmlParagraphs = TibbrUtils
						.stripHtmlParagraphs(richText);
				messageLength = stripHtmlParagraphs.length();
				String beforehashTagsText = stripHtmlParagraphs;

				// Link hash tags
				Pattern p = Pattern.compile("^#\\w+|\\s#\\w+");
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
				// URLs are linked after hashtags. The app-scheme anchors from the previous step
				// are not matched here because their scheme is not in the scheme list. Adding a
				// scheme to the list could wrap those anchors again. The allowed URL characters
				// contain no '$' or '\', so appendReplacement takes the match as literal text.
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
				// A mention has the form @[Type:id|name]. For example, "@[User:42|Name]" becomes a
				// link to tibbr/User/42/Name with the text " Name ". The types User, Subject,
				// Message and Group become links; any other type shows only its name in bold.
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
						m.appendReplacement(sb3,
								"<a href='com.tibco.tibbr.android://tibbr/"
								+ m.group(1)
								+ "/" + m.group(2) + "/" + m.group(3) + "'> "
								+ m.group(3) + " </a>");

					} else {
						m.appendReplacement(sb3, "<b>" + m.group(3)
								+ "</b>");
					}
				}
				m.appendTail(sb3);
				try {
					// The 1500 limit applies to the marked-up string, including the anchor tags
					// added above, not just the visible text. Longer text is cut at 1500
					// characters and then back to the last space.
					if (sb3.toString().length() > 1500) {

						String bodyNext = sb3.toString().substring(0, 1500);
						// For example, if the last space before position 1500 is at 1492, the text
						// shown ends at 1492. With no space in the first 1500 characters,
						// lastIndexOf returns -1 and substring throws, so the catch below shows
						// the raw content instead.
						String str2 = bodyNext.substring(0,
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
					messageTextView.setText(eventProvider.content);
				}

			}

			else {

				String text;

				if (eventProvider.content.contains("http://")
						|| eventProvider.content.contains("https://")) {

					eventProvider.content.replaceAll("&nbsp", " ");
					text = eventProvider.content.replaceAll("<br>",
							"  <br>  ");
				} else {
					text = eventProvider.content;
					if (text.contains("<br>")) {

						text = eventProvider.content.replaceAll(
								"<br>", "  <br>  ");
					}
				}

				// messageLength here is the length of the text after the <br> padding, measured
				// before any URL markup is added.
				plainText = text;
				messageLength = plainText.length();

				// In the plain branch only URLs are linked. Hashtags and mentions stay as typed.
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
					// The same 1500-character cut as in the mentions branch. Here the limit also
					// counts the URL anchor markup.
					if (sb.toString().length() > 1500) {
						String bodyNext = sb.toString().substring(0, 1500);

						String str2 = bodyNext.substring(0,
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
				 // Returning false tells the framework the menu was not changed.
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

					 // The field is pointed at the long-pressed view so that the copy action reads
					 // its text.
					 messageTextView = (TextView) v;

					 ((Activity) context).startActionMode(actionModeCallback);

					 // Returning false leaves the long click unconsumed, so the view's own
					 // long-click handling still runs after the action mode starts.
					 return false;
				 }
			 });

			// In action mode the author name is plain text instead of a link.
			if (!isActionMode) {
				userNameView.setLinkText(authorName);
			} else {
				userNameView.setText(authorName);
			}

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
			// The stored bitmap is shown until the remote avatar loads. A failure here is only
			// logged.
			try {
				userImage.setImageBitmap(appConfig.secondBitmap);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			com.a.b.e imageOptions = new com.a.b.e();
			imageOptions.i = 0;
			((com.a.a_2) imageQuery.b(userImage)).a(TibbrUtils.extractUrlField(authorTitle, 3),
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

			// Both -1 and 0 mean no shares. A count of 1 uses the singular string and anything
			// higher uses the plural.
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

				// INVISIBLE keeps the view's space in the layout, unlike GONE.
				sharedPostCountView.setVisibility(View.INVISIBLE);

			}

			bindStarIcons();

			// Star visibility is updated only when the action list is non-null.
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
											deleteMessage(false);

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

					// Returning false lets the touch continue to normal click handling. The reply
					// bar opens only when the post bar is hidden.
					return false;
				}
			});

			// On servers at 4.1 and later the count comes from likesCount; on older servers it is
			// the number of likers in the list. The number is shown only when there is more than
			// one liker: with 3 likers on an older server the text is "3", and with one liker it
			// is blank.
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

			// Shows the icon for the current like state, based on whether likeTag is in the
			// actions.
			if (eventProvider.actions.contains(likeTag)) {

				attachmentIcon.setVisibility(View.VISIBLE);
				avatarView.setVisibility(View.GONE);

			} else {
				attachmentIcon.setVisibility(View.GONE);
				avatarView.setVisibility(View.VISIBLE);
			}

			// The like-names area is bound differently for servers at 4.1 and later than for older
			// servers.
			if (apiVersion >= Float.valueOf("4.1")) {
				bindLikesModern();
			} else {
				bindLikesLegacy();
			}

			likeUnlikeContainer.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					toggleLike(false);

				}
			});

			if (geoLocations != null) {
				for (int i = 0; i < geoLocations.size(); i++) {
					GeoLocation geoLocation = geoLocations.get(i);
					// A location at exactly 0.0, 0.0 sets `enabled` to false. Nothing in this loop
					// sets it back to true.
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

					// Each image link is the full URL of the stored path with
					// "?disposition=inline" appended, for example "files/9" becomes
					// buildFullUrl("files/9?disposition=inline"). Any exception in this block is
					// swallowed, which can leave the image fields partly assigned.
					imageLinks = new String[imageUrls.size()];
					for (int i = 0; i < imageUrls.size(); i++) {

						imageLinks[i] = TibbrUtils.buildFullUrl(imageUrls.get(i)
								.toString() + "?disposition=inline");

					}

				} catch (Exception e) {

				}
			}

			// Attachments come from fileResources on 4.1 and later and from assets on older
			// servers, matching how `assets` was set above.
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

			// isBroadcast is reset on each pass and the loop stops at the first subject with
			// broadcast scope. If subjects is empty, the field keeps whatever value it had before.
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

			// The calendar section is hidden unless the message has a calendar. Each optional row
			// is hidden first and shown only when its text is non-empty. Duration, location and
			// notes must be non-null.
			calendarContainer.setVisibility(View.GONE);
			if (eventProvider.calendar != null) {
				calendarContainer.setVisibility(View.VISIBLE);
				messageTextView.setVisibility(View.VISIBLE);
				eventStartTime
						.setText(dateFormatter
								.formatCalendarDateTime(eventProvider.calendar.startTime));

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

				if (eventProvider.calendar.notes.length() > 0) {
					moreInfoTextView.setVisibility(View.VISIBLE);
					moreInfoTextView.setSingleLine(false);
					moreInfoTextView
							.setText(eventProvider.calendar.notes);
				}

				// The saved RSVP status is the calendar's attending status from the server.
				rsvpStatus = eventProvider.calendar.attendingStatus;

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

				// One listener serves all four RSVP buttons, so it has to tell them apart by the
				// clicked view.
				attendingButton.setOnClickListener(rsvpClickListener);
				maybeButton.setOnClickListener(rsvpClickListener);
				cantMakeItButton.setOnClickListener(rsvpClickListener);
				addToCalendarButton.setOnClickListener(rsvpClickListener);

				attendingContainer.setOnClickListener(attendingClickListener);
				maybeAttendingContainer.setOnClickListener(attendingClickListener);
				notAttendingContainer.setOnClickListener(attendingClickListener);
				bindCalendarInfo();
			}

		}
	}


}
