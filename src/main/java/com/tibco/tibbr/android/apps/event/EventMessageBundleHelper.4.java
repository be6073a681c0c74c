package com.tibco.tibbr.android.apps.event;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.model.GeoLocation;
import com.tibco.tibbr.android.model.Link;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.Poll;
import com.tibco.tibbr.android.model.PollOption;
import com.tibco.tibbr.android.model.Subject2;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.controllers.EmbeddedMessageScreen;
import com.tibco.tibbr.android.controllers.UIAddToMessageSubject;
import com.tibco.tibbr.android.controllers.UIAnnounceScreen;
import com.tibco.tibbr.android.controllers.UIGroupScreen;
import com.tibco.tibbr.android.controllers.UIPostEmail;
import com.tibco.tibbr.android.controllers.UIRemoveMessageSubject;
import com.tibco.tibbr.android.controllers.UIShowCustomList;
import com.tibco.tibbr.android.controllers.UISubjectWallScreen;
import com.tibco.tibbr.android.controllers.UIUserWallScreenPager;
import com.tibco.tibbr.android.request.PutRequestTask;
import com.tibco.tibbr.android.request.FormSubmitTask;
import com.tibco.tibbr.android.request.ReverseGeocodeTask;
import com.tibco.tibbr.android.request.RequestTask3;
import com.tibco.tibbr.android.request.PutRequestModel2;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.utilities.AppSession;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The annotation only silences lint for API 11 calls used here; it adds no runtime version check,
 * so the calls still need a device at that level or above.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public final class EventMessageBundleHelper implements IRequestDelegate {

	/**
	 * Link span that keeps the normal click behaviour but draws in the mention colour without an
	 * underline. It reads the enclosing helper's context, so each instance is tied to a helper.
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
			// This must come after super.updateDrawState, which turns the underline on and applies
			// the link colour. Calling super last would undo both settings.
			ds.setUnderlineText(false);

			ds.setColor(context.getResources().getColor(R.color.mentionColor));
		}
	}

	/** The default index. */
	static int defaultIndex = -1;

	/** Messages handed to the screens opened from the message actions, keyed by message id. */
	public static HashMap bundleIndex = new HashMap<>();

	boolean checkedAll;

	private String eventTitle;
	private String sender;
	private String authorName;
	private String authorTitle;
	private String attachmentName;
	private String attachmentUrl;

	/** The selected items. */
	private HashMap selectedItems;

	private User author;

	private ArrayList<Subject2> attachmentList;
	private ArrayList<User> attendingUsers;

	boolean isLoading;
	boolean hasShares2;

	int pageIndex;
	public ProgressDialog progressDialog;

	/** The attendance data. */
	EventListRequest attendeeData;

	private ArrayList<User> notAttendingUsers;
	private ArrayList<User> draftMessages;
	private RequestTask3 deleteRequest;
	private ReverseGeocodeTask contentProvider;
	private Poll messageFilter;
	private EventListRequest bundleSource;
	private EventListRequest eventData;

	/** The message. */
	Message2 message;

	private TextView countView2;
	private ArrayList<Subject2> attachmentList2;
	private ImageView statusIcon;
	private TextView statusView;
	TextView loadingText;
	private PutRequestModel2 pollData;
	private EditText pollInput;

	String contentText;
	int authorId;
	int attendeeId;
	String authorTag;
	String eventStart;
	String bundleTag;
	String attachmentType;
	String bundleSummary;
	double latitude;
	double longitude;

	/** The locations. */
	ArrayList<GeoLocation> locations;

	/** The parsed messages. */
	ArrayList<User> bundleMessages;

	/** The bundle keys. */
	ArrayList<String> bundleKeys;

	int memberCount;
	String bundleDescription;
	ImageView starIcon;

	private String customSubjectText = "";
	private String lastFilter = "";
	private String pendingAction = null;
	Message2 eventProvider = null;

	/** The pending requests. */
	ConcurrentHashMap pendingRequests = new ConcurrentHashMap<>();

	private boolean isActionMode = false;
	private int dirtyCount = 0;
	final int limit;
	public boolean enabled;
	final Context context;
	final EventMessageBundleHelper parentHelper;
	int eventId;
	RelativeLayout loadingOverlay;
	private RelativeLayout bottomLayout;

	/**
	 * The view's text must already be a Spannable, or the cast throws. Each URLSpan is swapped for
	 * a URLSpanNoUnderline over the same range, with the URL kept.
	 */
	private void stripLinkUnderlines(TextView textView) {
		Spannable s = (Spannable) textView.getText();
		// The spans are collected into an array first, so removing and re-adding them inside the
		// loop does not disturb the iteration.
		URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
		for (URLSpan span : spans) {
			// The range is read before removeSpan, because a removed span no longer reports its
			// start or end.
			int start = s.getSpanStart(span);
			int end = s.getSpanEnd(span);
			s.removeSpan(span);
			span = new URLSpanNoUnderline(span.getURL());
			s.setSpan(span, start, end, 0);
		}
		textView.setText(s);
	}

	/**
	 * Copies the vote count and percent from a returned option onto the option with the same id in
	 * eventProvider's poll. It stops at the first match, and an unmatched id changes nothing.
	 * eventProvider and its poll must be non-null.
	 */
	static void updatePollOption(EventMessageBundleHelper helper, PollOption option) {
		int optionId = option.id;
		for (PollOption existing : helper.eventProvider.poll.options) {
			if (existing.id == optionId) {
				existing.voteCount = option.voteCount;
				existing.votePercent = option.votePercent;
				break;
			}
		}
	}

	/**
	 * The action is matched case-insensitively against localized button labels, so callers must
	 * pass the label text as shown in the current locale. A null or unmatched action does nothing.
	 */
	static void handleMessageAction(final EventMessageBundleHelper helper, String action) {
		if (action != null
				&& action.equalsIgnoreCase(helper.context.getResources().getString(
						R.string.copy_link_button))) {
			// For message id 42 this yields the session protocol and server name followed by
			// "/tibbr/#!/messages/42".
			String link = AppSession.getProtocol() + AppSession.getServerName()
					+ "/tibbr/#!/messages/" + helper.message.id;
			((ClipboardManager) helper.context.getSystemService("clipboard"))
					.setText(link);
			final Dialog dialog = new Dialog(helper.context,
					R.style.MyThemeDialogCustom);
			dialog.setContentView(R.layout.dialog_box_copied_link);
			// A touch outside does not close the dialog; the OK button dismisses it.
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
			// bundleIndex is static and cleared first, so it holds exactly one entry: this
			// message, keyed by the id also sent as the "messageId" extra. The screen started last
			// overwrites any earlier entry.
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
			builder.setPositiveButton(helper.context.getResources().getString(
					R.string.ok_text_capital_button),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Hiding is sent with caching off.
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
			AppSession.setSharedMessageId(helper.message.id);
			helper.context.startActivity(shareIntent);
		} else if (action != null
				&& action.equalsIgnoreCase(helper.context.getResources().getString(
						R.string.unlike_message_text))) {
			if (helper.message != null) {
				helper.eventProvider = helper.message;
				helper.sendLikeRequest(false);
			}
		} else if (action != null
				&& action.equalsIgnoreCase(helper.context.getResources().getString(
						R.string.like_message_text))) {
			if (helper.message != null) {
				helper.eventProvider = helper.message;
				helper.sendLikeRequest(false);
			}
		} else if (action != null
				&& action.equalsIgnoreCase(helper.context.getResources().getString(
						R.string.message_reply_text))
				&& helper.context instanceof EventDetailActivity
				&& ((EventDetailActivity) helper.context).replyLayout.getVisibility() == View.GONE) {
			((EventDetailActivity) helper.context).replyRequested = true;
			((EventDetailActivity) helper.context).toggleReplyBox(false);
		}
	}

	/**
	 * The dialog cannot be cancelled, so the user must answer Yes or No. For the community "Sales"
	 * the text reads "<community_redirect_text> Sales?". Yes opens the link through ACTION_VIEW,
	 * which throws if no installed app can handle it.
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
	 * The request is a PUT on eventProvider's id, not on message's id. The deleteFlag rides on the
	 * task, and the result comes back through this helper as delegate. If loadingOverlay is set,
	 * loadingText must be set too.
	 */
	static void deleteMessage(EventMessageBundleHelper helper, boolean deleteFlag) {
		if (helper.loadingOverlay != null) {
			helper.loadingText.setText(helper.context.getResources().getString(
					R.string.deleting_message));
			// Bringing the overlay to the front before showing it makes it draw over its sibling
			// views.
			helper.loadingOverlay.bringToFront();
			helper.loadingOverlay.setVisibility(View.VISIBLE);
		}
		helper.deleteRequest = new RequestTask3(helper.context);
		helper.deleteRequest.deleteFlag = deleteFlag;
		helper.deleteRequest.delegate = helper;
		helper.deleteRequest.submit(TibbrUtils.buildFullUrl(ApiUrls
				.buildDeleteMessageUrl(helper.eventProvider.id)), "PUT",
				helper.context.getResources().getString(
						R.string.delete_message_button));
	}

	/**
	 * Coordinates and the result delegate both come from parentHelper, which must be non-null and
	 * hold the location. The overlay shown belongs to this helper.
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
		helper.contentProvider.showProgress = true;
		helper.contentProvider.lookup(Double.valueOf(helper.parentHelper.latitude),
				Double.valueOf(helper.parentHelper.longitude));
	}

	/**
	 * Blank or whitespace-only input shows a toast and sends nothing. Input is cleared in both
	 * cases unless an exception is thrown first, in which case it is only logged. The text is
	 * URL-encoded untrimmed, so "Maybe later" is sent as "Maybe+later".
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
				helper.pollData.showProgress = true;
				String url = TibbrUtils.buildFullUrl(ApiUrls.buildAddPollOptionUrl(
						helper.messageFilter.id,
						URLEncoder.encode(helper.pollInput.getText().toString(),
								"UTF-8")));
				helper.pollData.delegate = helper;
				helper.pollData.submit("addPoll", url);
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
	 * The three RSVP methods differ only in the status string. That string goes both into the URL
	 * and into the task tag, which tells the responses apart.
	 */
	static void rsvpAttending(EventMessageBundleHelper helper) {
		PutRequestTask rsvpTask = new PutRequestTask(helper.context);
		rsvpTask.delegate = helper;
		rsvpTask.showProgress = true;
		rsvpTask.submit(TibbrUtils.buildFullUrl(ApiUrls.buildEventRsvpUrl(
				helper.dirtyCount, "attending")), "attending");
	}

	static void rsvpMaybeAttending(EventMessageBundleHelper helper) {
		PutRequestTask rsvpTask = new PutRequestTask(helper.context);
		rsvpTask.delegate = helper;
		rsvpTask.showProgress = true;
		rsvpTask.submit(TibbrUtils.buildFullUrl(ApiUrls.buildEventRsvpUrl(
				helper.dirtyCount, "may_be_attending")), "may_be_attending");
	}

	static void rsvpNotAttending(EventMessageBundleHelper helper) {
		PutRequestTask rsvpTask = new PutRequestTask(helper.context);
		rsvpTask.delegate = helper;
		rsvpTask.showProgress = true;
		rsvpTask.submit(TibbrUtils.buildFullUrl(ApiUrls.buildEventRsvpUrl(
				helper.dirtyCount, "not_attending")), "not_attending");
	}

	/**
	 * PUT with no body. The hideMessageAction tag identifies the response, and the cacheable flag
	 * is forwarded unchanged.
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
		postContent.submit(url, null, AppConstants.hideMessageAction);
	}

	/**
	 * Unlike hideMessage, no loading overlay is shown. isDelete only sets the task's cacheable
	 * flag.
	 */
	private void sendVisibilityRequest(boolean isDelete) {
		String url = TibbrUtils
				.buildFullUrl(ApiUrls.buildShowMessageUrl(message.id));
		FormSubmitTask postContent = new FormSubmitTask(context);
		postContent.cacheable = isDelete;
		postContent.httpMethod = "PUT";
		postContent.delegate = this;
		postContent.submit(url, null, AppConstants.showMessageAction);
	}

	/**
	 * Three independent requests, each for page 1 with 15 users and caching off. Each is tagged
	 * with its own name so the responses can be told apart. eventProvider.calendar must be
	 * non-null.
	 */
	private void loadAttendanceLists() {

		attendeeData = new EventListRequest(context, this, "eventAttending");
		String url = TibbrUtils.buildFullUrl(ApiUrls
				.buildCalendarAttendingUsersUrl(
						eventProvider.calendar.eventId, 1, 15));
		attendeeData.useCache = false;
		attendeeData.delegate = this;
		attendeeData.load(url);

		bundleSource = new EventListRequest(context, this, "eventNotAttending");
		String url2 = TibbrUtils.buildFullUrl(ApiUrls
				.buildCalendarNotAttendingUsersUrl(
						eventProvider.calendar.eventId, 1, 15));
		bundleSource.useCache = false;
		bundleSource.delegate = this;
		bundleSource.load(url2);

		eventData = new EventListRequest(context, this, "eventMaybeAttending");
		String url3 = TibbrUtils.buildFullUrl(ApiUrls
				.buildCalendarMaybeUsersUrl(eventProvider.calendar.eventId, 1,
						15));
		eventData.useCache = false;
		eventData.delegate = this;
		eventData.load(url3);

	}

	/**
	 * eventProvider must be set, and its likers, links, user and subjects must be non-null.
	 * geoLocations and calendar may be null. Fields set inside the loops keep the last item's
	 * values.
	 */
	private void bindMessageData() {

		eventId = eventProvider.id;
		eventTitle = eventProvider.content;

		sender = eventProvider.applicationName;
		bundleKeys = eventProvider.actions;
		bundleMessages = eventProvider.likers;
		memberCount = bundleMessages.size();

		for (int i = 0; i < bundleMessages.size(); i++) {

			attendeeId = (bundleMessages.get(i)).id;

		}
		// get GeoLocation item
		this.locations = eventProvider.geoLocations;

		// parse specific geo location items
		if (locations != null) {
			for (int j = 0; j < locations.size(); j++) {

				GeoLocation geoLocation = locations.get(j);
				latitude = geoLocation.latitude;
				longitude = geoLocation.longitude;
				bundleDescription = geoLocation.place;

				// A location at exactly 0,0 turns enabled off. Nothing here turns it back on, so
				// one such location disables it for the whole message.
				if ((geoLocation.latitude == 0.000000 && geoLocation.longitude == 0.000000)
						|| (geoLocation.latitude == 0.0f && geoLocation.longitude == 0.0f)) {
					enabled = false;

				}

			}
		}

		ArrayList<Link> links = eventProvider.links;
		for (int k = 0; k < links.size(); k++) {
			Link link = links.get(k);
			attachmentName = link.url.trim();
			attachmentUrl = link.title.trim();
			attachmentType = link.description.trim();

		}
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
			draftMessages = eventProvider.calendar.maybeAttendingUsers;

		}
		this.selectedItems = new HashMap<>();
		this.attachmentList = eventProvider.subjects;

		// set visiblity for reply bundle
		ArrayList<String> actions = eventProvider.actions;
		// The reply area is hidden only when the action list is non-empty and lacks "msg_reply". A
		// null or empty list leaves it unchanged.
		if ((actions != null) && (actions.size() > 0)
				&& (!actions.contains("msg_reply"))) {
			if (bottomLayout != null)
				bottomLayout.setVisibility(View.GONE);
		}

		/* Bind each item in list */
		boolean firstCustom = true, firstSystem = true;
		// Custom subject names are joined with " | " into customSubjectText, e.g. "Design | QA".
		// System subjects are joined into lastFilter, and pendingAction ends up with the scope of
		// the last system subject.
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

			// Each subject adds two entries, display name to id and id to subject, so the map
			// mixes key types.
			selectedItems.put(g.getDisplayOrName(), g.id);
			selectedItems.put(g.id, g);

		}

	}

	/**
	 * Runs only when countView2 exists. The first subject decides which screen the header opens,
	 * and the click handlers always read index 0. An empty list leaves the view texts as they
	 * were, and the visibility at the end follows those texts.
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
				// isLoading and hasShares2 are set only from the first subject. The statusView
				// listener reads them when clicked.
				if (firstCustom) {

					if (sub.stype.equals("custom")) {
						name = sub.getDisplayOrName().toString();
						isLoading = true;
						hasShares2 = false;
						subjectText = subjectText
								+ sub.getDisplayOrName().toString();
					}

					else {

						// ownerType is not null-checked here, though the icon branch below checks
						// it.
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

				// With 4 subjects the text is ". 3 " followed by the "more" string.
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

				// Listeners are set again on every pass and the last one wins. Each pass sets the
				// same behaviour, since all use index 0.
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
								iGroup.putExtra("groupId", (int) -1);
								iGroup.putExtra("groupName",
										attachmentList2.get(0).name);
								iGroup.putExtra("subjectId",
										attachmentList2.get(0).id);
								context.startActivity(iGroup);
							} else {
								User userModel = new User();
								userModel.id = ((Subject2) attachmentList2
										.get(0)).userId;
								userModel.fullName = ((Subject2) attachmentList2
										.get(0)).getDisplayOrName();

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
						// The list travels as a Serializable extra, so every Subject2 in it must
						// serialize or starting the activity fails.
						subjectPeopleIntent.putExtra("subjectPeopleList",
								subjectList);
						context.startActivity(subjectPeopleIntent);

					}
				});

			}

			// INVISIBLE, not GONE, keeps the views' space in the layout when they are empty.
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
	 * Simple holder for one string value. As an inner class it holds a reference to its helper.
	 */
	public final class Label {

		public Label(String val) {
			value = val;
		}

		public String value;

	}

}
