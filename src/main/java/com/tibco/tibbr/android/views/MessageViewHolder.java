/*
 * Shows one message in a phone list row and sends the row's like, star, delete and mute requests.
 * bindMessage must run first: it stores the context, message, adapter and position that every
 * later click handler reads, so a recycled holder always acts on the message it was last bound to.
 * Like, star, delete and mute change message.actions locally, refresh the row's views and then
 * send a RequestTask3 with this holder as delegate, after recording the request's code in
 * pendingCode. On failure, onRequestFailed posts to the main thread and may offer a certificate
 * retry; MessageViewHolderCertificateRetryListener maps the code back to the matching action
 * method and calls it with true. Answer votes and acceptance go through a separate
 * MessageActionTask whose result replaces the message's answer.
 */
package com.tibco.tibbr.android.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters.MessageDataSource;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.controllers.helpers.ImageGalleryAdapter;
import com.tibco.tibbr.android.controllers.UIMessageEditPost;
import com.tibco.tibbr.android.controllers.UIOpenWebLink;
import com.tibco.tibbr.android.controllers.UIReplyScreen;
import com.tibco.tibbr.android.model.FileResource;
import com.tibco.tibbr.android.model.Link;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.Poll;
import com.tibco.tibbr.android.model.PollOption;
import com.tibco.tibbr.android.model.Subject2;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.request.RequestTask3;
import com.tibco.tibbr.android.ui.LinkEnabledTextView;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.HashMap;

/**
 * Row holder of the phone message lists (MessageDataSource). The adapter fills the view fields,
 * then bindMessage shows one message and wires its actions (like, star, delete, mute, edit).
 * The static maps hand the tapped message to the screen that opens next, keyed by message id.
 */
public class MessageViewHolder implements IRequestDelegate {

	/** Message opened from a row, read by the detail and reply screens. */
	public static HashMap<Integer, Message2> messageCache = new HashMap<Integer, Message2>();
	/** Message whose subjects or announcement are being changed. */
	public static HashMap<Integer, Message2> messageStore = new HashMap<Integer, Message2>();
	/** Message handed to the edit screen. */
	public static HashMap<Integer, Message2> messageMap = new HashMap<Integer, Message2>();
	/** The message as it was before an edit, so a list can replace it afterwards. */
	public static HashMap<Integer, Message2> editMessages = new HashMap<Integer, Message2>();

	/* codes of the requests, used to retry one after a certificate error */
	final int notifyCodeA = 201; // like
	final int notifyCodeB = 202; // unlike
	final int deleteFailedWhat = 203; // delete
	final int likeFailedWhat = 204; // star
	final int notifyCodeE = 205; // unstar
	final int notifyCodeF = 206; // edit
	/**
	 * Mute and unmute share one code, so the retry listener cannot tell them apart; it calls
	 * toggleSubscription, which picks the direction from message.actions at the time of the retry.
	 */
	final int notifyCodeG = 207; // mute / unmute

	public Context context;
	public String lastQuery;
	Message2 message;
	MessageDataSource adapter;
	int position;
	/**
	 * Set by send just before each request and read by onRequestFailed, so only the code of the
	 * most recent send is kept.
	 */
	private int pendingCode;
	/**
	 * Bound to the main looper; request callbacks are posted through it so that dialogs, toasts
	 * and adapter refreshes run on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * The view fields are filled by the adapter from the row layout, and any of them may be null
	 * when that layout lacks the view; most uses below check for null or go through setVisible.
	 */
	public RelativeLayout actionLayout;
	public RelativeLayout actionLayout2;
	public LinearLayout actionsContainer;
	public TextView andText;
	public TextView answerCountText;
	public TextView answerText;
	public RelativeLayout answersContainer;
	public RelativeLayout attachLayout;
	public LinearLayout attachmentContainer;
	public TextView attachmentCountText;
	public Gallery attachmentGallery;
	public ImageView attachmentIcon;
	public ImageView attachmentImage;
	public HorizontalScrollView attachmentScroller;
	public ImageView attachmentThumb;
	public LinkEnabledTextView authorNameText;
	public TextView authorText;
	public TextView authorText2;
	public ImageView avatar;
	public ImageView avatarImage;
	public RelativeLayout avatarLayout;
	public TextView bccText;
	public LinkEnabledTextView bodyLinkText;
	public TextView bodyText;
	public RelativeLayout bottomLayout;
	public LinearLayout checkBoxesContainer;
	public RelativeLayout commentContainer;
	public TextView commentCountLabel;
	public TextView commentCountText;
	public TextView commentCountView;
	public ImageView commentIcon;
	public RelativeLayout contentLayout;
	public TextView countLabel;
	public TextView dateText;
	public ImageView deleteIcon;
	public LinkEnabledTextView descriptionText;
	public ImageView downVoteButton;
	public RelativeLayout emptyContainer;
	public ImageView eventContactIcon;
	public TextView eventContactText;
	public RelativeLayout eventContainer;
	public TextView eventDateText;
	public TextView eventDescriptionText;
	public ImageView flagIcon;
	public RelativeLayout footerContainer;
	public TextView footerText;
	public TextView fromText;
	public LinearLayout galleryIndicatorContainer;
	public TextView headerText;
	public TextView hiddenLabel;
	public ImageView iconView;
	public HorizontalScrollView imageScrollView;
	public ImageView likeButton;
	public ImageView likeCountIcon;
	public TextView likeCountLabel;
	public ImageView likeIcon;
	public ImageView likeIcon2;
	public LinearLayout linksContainer;
	public ImageView moreActionsIcon;
	public TextView moreAnswersText;
	public TextView moreLabel;
	public TextView moreText;
	public RelativeLayout pollContainer;
	public TextView pollEndedText;
	public LinearLayout pollOptionsLayout;
	public RelativeLayout replyButtonContainer;
	public TextView replyCountText;
	public LinkEnabledTextView secondLinkText;
	public TextView sharesCountText;
	public ImageView starFilledIcon;
	public ImageView starIcon;
	public TextView subjectNameText;
	public TextView subjectText;
	public LinkEnabledTextView summaryLinkText;
	public RelativeLayout topLayout;
	public TextView userLocationLabel;

	/**
	 * Shows the message in the row views that the adapter looked up and wires the row's actions.
	 * Views the row layout lacks (null) are skipped.
	 */
	public final void bindMessage(Context context, final Message2 message, AQuery imageLoader, View view,
			MessageDataSource adapter, int position) {
		// These four are kept for the click handlers and request methods, which run later and have
		// no other way to reach the bound message or its list.
		this.context = context;
		this.message = message;
		this.adapter = adapter;
		this.position = position;
		final User user = message.user;

		// author avatar (R.id.profileImage)
		if (likeIcon != null && user != null && user.profileImageUrl != null) {
			AQuery aq = imageLoader.recycle(view);
			ImageOptions options = new ImageOptions();
			options.memCache = true;
			options.fileCache = true;
			Bitmap preset = aq.getCachedImage(R.drawable.ic_missing_people_image_medium);
			options.preset = preset;
			options.fallback = R.drawable.ic_missing_people_image_medium;
			aq.id(likeIcon).image(TibbrUtils.buildFullUrl(TibbrUtils.extractUrlField(user.profileImageUrl, 3)), options);
		}
		// author name, as a link to the author's wall
		if (authorNameText != null && user != null) {
			// The name is HTML-encoded before it goes into both the href and the link text, so
			// markup in a name cannot break the anchor; String.valueOf turns a null fullName into
			// the text "null".
			String name = TextUtils.htmlEncode(String.valueOf(user.fullName));
			String html = "<a href='com.tibco.tibbr.android://tibbr/User/" + user.id + "/" + name + "'>" + name + "</a>";
			authorNameText.setText(Html.fromHtml(html));
			authorNameText.setMovementMethod(LinkMovementMethod.getInstance());
		}
		// message text (R.id.tv_tib)
		if (hiddenLabel != null) {
			// Rich content wins when it is non-empty; otherwise plain content is used, and a null
			// body shows as empty text. The body is stripped of paragraph tags, then linkified,
			// then parsed as HTML.
			String body = message.richContent != null && message.richContent.length() > 0 ? message.richContent
					: message.content;
			hiddenLabel.setText(body == null ? "" : Html.fromHtml(linkify(TibbrUtils.stripHtmlParagraphs(body))));
			hiddenLabel.setMovementMethod(LinkMovementMethod.getInstance());
		}
		// creation date (R.id.createdAt) and the "edited" label
		if (countLabel != null) {
			countLabel.setText(TibbrUtils.formatMessageDate(message.createdAt, context));
		}
		// The edited label and the private marker are shown or removed (GONE) purely from the
		// message's flags.
		setVisible(bodyText, message.edited);
		setVisible(avatarImage, message.privateMessage);

		// subjects the message was posted to
		if (subjectNameText != null) {
			// Subject names are joined with ", ": subjects "Design" and "Ops" give "Design, Ops".
			// With no subjects the text and its icon are both hidden. message.subjects must not be
			// null here.
			StringBuilder names = new StringBuilder();
			for (Subject2 subject : message.subjects) {
				if (names.length() > 0) {
					names.append(", ");
				}
				names.append(subject.name);
			}
			subjectNameText.setText(names.toString());
			setVisible(subjectNameText, names.length() > 0);
			setVisible(avatar, names.length() > 0);
		}
		// counts; how often the message was shared shows beside its date, as the thread shows it
		if (sharesCountText != null) {
			// With embeddingCount 1 this shows "1 " plus the singular string, with 3 "3 " plus the
			// plural; the view is hidden at 0 by the next line.
			sharesCountText.setText(message.embeddingCount + " " + context.getString(message.embeddingCount == 1 ? R.string.share_text : R.string.shares_text));
		}
		setVisible(sharesCountText, message.embeddingCount > 0);
		if (commentCountText != null) {
			// A reply count of 0 gives empty text and hides commentCountView.
			commentCountText.setText(message.repliesCount > 0 ? String.valueOf(message.repliesCount) : "");
		}
		setVisible(commentCountView, message.repliesCount > 0);
		updateLikeViews();
		updateStarViews();

		// parts a plain message row does not show
		setVisible(eventContainer, message.calendar != null);
		// Once eventDateText exists, subjectText, bccText, authorText, eventContactText and
		// eventDescriptionText are used without null checks, and getDuration must not return null.
		if (message.calendar != null && eventDateText != null) {
			// the event's day, time, duration, place and details, as MessageBundleHelper shows them
			TibbrUtils formatter = new TibbrUtils(context);
			eventDateText.setText(TibbrUtils.getMonthAbbrev(message.calendar.getStartDateTime()));
			subjectText.setText(TibbrUtils.getDayString(message.calendar.getStartDateTime()));
			bccText.setText(formatter.formatEventDateTime(message.calendar.getStartDateTime()));
			authorText.setText(message.calendar.getDuration().length() > 0 ? formatter.formatDuration(message.calendar.getDuration()) : "");
			eventContactText.setText(message.calendar.getLocation());
			eventDescriptionText.setText(message.calendar.getMoreInfo());
			// the attendee counts before their labels, as the thread shows them
			int[] countIds = {R.id.attendingCount, R.id.maybeCount, R.id.notattendingCount};
			int[] counts = {message.calendar.attendingCount, message.calendar.mayBeAttendingCount, message.calendar.notAttendingCount};
			for (int i = 0; i < countIds.length; i++) {
				TextView count = (TextView) view.findViewById(countIds[i]);
				if (count != null) count.setText(Math.max(0, counts[i]) + " ");
			}
		}
		setVisible(answersContainer, message.query != null);
		setVisible(pollContainer, message.question != null);
		// The poll is filled only when both option layouts exist, since fillPoll clears both.
		if (message.question != null && pollOptionsLayout != null && checkBoxesContainer != null) {
			fillPoll(message.question);
		}
		// images, files and the first link's preview, filled as the thread (MessageBundleHelper) fills them
		setVisible(attachmentGallery, !message.imageUrls.isEmpty());
		if (attachmentGallery != null && !message.imageUrls.isEmpty()) {
			String[] urls = new String[message.imageUrls.size()];
			for (int i = 0; i < urls.length; i++) {
				urls[i] = TibbrUtils.buildFullUrl(message.imageUrls.get(i) + "?disposition=inline");
			}
			attachmentGallery.setAdapter(new ImageGalleryAdapter(context, imageLoader, urls, 600, 800));
		}
		setVisible(attachmentContainer, !message.otherResources.isEmpty());
		// The container is emptied on every bind because the holder is reused across messages;
		// without this, file rows of earlier messages would pile up. Each file shows as its name
		// and "( size bytes )".
		if (attachmentContainer != null) {
			attachmentContainer.removeAllViews();
			for (FileResource file : message.otherResources) {
				View row = LayoutInflater.from(context).inflate(R.layout.view_asset_file_attachment_container, attachmentContainer, false);
				((TextView) row.findViewById(R.id.tv_aFile)).setText(file.fileName);
				((TextView) row.findViewById(R.id.fileSize)).setText("( " + file.fileSize + " " + context.getString(R.string.bytes_text) + " )");
				attachmentContainer.addView(row);
			}
		}
		setVisible(linksContainer, !message.links.isEmpty());
		// Only the first link is previewed, with its title, description and host; a tap opens it
		// in UIOpenWebLink with the same title and URL.
		if (linksContainer != null && !message.links.isEmpty()) {
			final Link link = message.links.get(0);
			attachmentCountText.setText(link.title);
			headerText.setText(link.description);
			moreText.setText(TibbrUtils.extractHost(link.url));
			linksContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					context.startActivity(new Intent(context, UIOpenWebLink.class).putExtra("title", link.title).putExtra("url", link.url));
				}
			});
		}
		// The delete control is shown only when the server lists "delete" among the message's
		// actions.
		setVisible(avatarLayout, message.actions.contains("delete"));

		// One listener opens the message from the header, the body text and the reply button
		// alike.
		View.OnClickListener open = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openMessage();
			}
		};
		if (topLayout != null) {
			topLayout.setOnClickListener(open);
		}
		if (hiddenLabel != null) {
			hiddenLabel.setOnClickListener(open);
		}
		if (replyButtonContainer != null) {
			replyButtonContainer.setOnClickListener(open);
		}
		// The like, star and delete controls start with false, so the first attempt keeps
		// certificate validation on; only the retry listener passes true.
		if (bottomLayout != null) {
			bottomLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					messageLiking(false);
				}
			});
		}
		if (attachLayout != null) {
			attachLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					respondUsingTxtBoxAdapter(false);
				}
			});
		}
		if (avatarLayout != null) {
			avatarLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmDelete();
				}
			});
		}
		if (moreActionsIcon != null) {
			moreActionsIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showActions();
				}
			});
		}
		// Runs last so the answer's vote controls reflect the message just bound.
		bindAnswerVotes();
	}

	/** Hashtags, URLs and mentions as links, as MessageBundleHelper writes them. */
	private static String linkify(String text) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("^#\\w+|\\s#\\w+").matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(sb, "<a href='com.tibco.tibbr.android://tibbr/messages/" + m.group() + "'>" + m.group() + "</a>");
		}
		m.appendTail(sb);
		m = java.util.regex.Pattern.compile("((?i)\\b((((http|https|HTTPS?|ftp|file):\\/\\/)|www[.])|WWW[.])[-a-zA-Z0-9+&@#\\/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#\\/%=~_|])").matcher(sb.toString());
		StringBuffer sb1 = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(sb1, "<a href='com.tibco.tibbr.android://tibbr/url/" + m.group() + "'>" + m.group() + "</a>");
		}
		m.appendTail(sb1);
		m = java.util.regex.Pattern.compile("@\\[(.*?):(\\d+)\\|(.*?)\\]").matcher(sb1.toString());
		StringBuffer sb2 = new StringBuffer();
		while (m.find()) {
			if (m.group(1).equalsIgnoreCase("User") || m.group(1).equalsIgnoreCase("Subject") || m.group(1).equalsIgnoreCase("Message") || m.group(1).equalsIgnoreCase("Group")) {
				m.appendReplacement(sb2, java.util.regex.Matcher.quoteReplacement("<a href='com.tibco.tibbr.android://tibbr/" + m.group(1) + "/" + m.group(2) + "/" + m.group(3) + "'> " + m.group(3) + " </a>"));
			} else {
				m.appendReplacement(sb2, java.util.regex.Matcher.quoteReplacement("<b>" + m.group(3) + "</b>"));
			}
		}
		m.appendTail(sb2);
		return sb2.toString();
	}

	/**
	 * The poll's first two options with their vote counts and bars, then how many more there are, and when it
	 * ended, as the tablet row (TabletMessageViewHolder) shows them. The boxes only show the user's choice.
	 */
	private void fillPoll(Poll poll) {
		// A multi-select poll uses the checkbox container, and any other poll the single-select
		// layout; both are cleared and only the chosen one is shown.
		LinearLayout options = poll.multiSelect ? checkBoxesContainer : pollOptionsLayout;
		checkBoxesContainer.removeAllViews();
		pollOptionsLayout.removeAllViews();
		setVisible(checkBoxesContainer, poll.multiSelect);
		setVisible(pollOptionsLayout, !poll.multiSelect);
		// The vote total over all options, not just the shown ones, is each bar's maximum. Options
		// with 3, 1 and 2 votes give a total of 6, bars of 3/6 and 1/6 for the first two, and "(1
		// " plus the singular more-option string ")".
		int totalVotes = 0;
		for (PollOption option : poll.options) {
			totalVotes += option.optionUsersCount;
		}
		int shown = Math.min(poll.options.size(), 2);
		for (int i = 0; i < shown; i++) {
			PollOption option = poll.options.get(i);
			View row = LayoutInflater.from(context).inflate(poll.multiSelect ? R.layout.view_poll_multiselect_container
					: R.layout.view_poll_single_select_container, options, false);
			CheckBox box = (CheckBox) row.findViewById(R.id.optionsButton);
			// A box is ticked when the option offers "unselect", meaning the user chose it. The
			// box is disabled and unclickable so that it only displays the choice.
			box.setChecked(option.actions.contains("unselect"));
			box.setClickable(false);
			box.setEnabled(false);
			box.setFocusable(false);
			((TextView) row.findViewById(R.id.pollQuestionTitleValue)).setText(option.optionLabel);
			((TextView) row.findViewById(R.id.pollVoteCount)).setText(context.getString(
					option.optionUsersCount == 1 ? R.string.vote_text : R.string.votes_text, option.optionUsersCount));
			ProgressBar bar = (ProgressBar) row.findViewById(R.id.progressBar);
			bar.setMax(totalVotes);
			bar.setProgress(option.optionUsersCount);
			options.addView(row);
		}
		setVisible(contentLayout, poll.options.size() > shown);
		if (fromText != null && poll.options.size() > shown) {
			int more = poll.options.size() - shown;
			fromText.setText("(" + more + " " + context.getString(more == 1 ? R.string.more_option_text : R.string.more_options_text) + ")");
		}
		// The poll counts as ended only when expiresAt is non-empty and in the past; pollEndedText
		// must then exist, as its text is set without a null check.
		boolean ended = poll.expiresAt != null && poll.expiresAt.length() > 0 && TibbrUtils.isPastDate(poll.expiresAt);
		setVisible(pollEndedText, ended);
		if (ended) {
			pollEndedText.setText(context.getString(R.string.ended_text) + " " + new TibbrUtils(context).formatEventDateTime(poll.expiresAt));
		}
	}

	/**
	 * GONE rather than INVISIBLE, so hidden parts take no space in the row; a null view is
	 * ignored.
	 */
	private static void setVisible(View v, boolean visible) {
		if (v != null) {
			v.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The like count is hidden at 0. A message whose actions offer "unlike" is already liked, so
	 * likeButton marks the liked state and likeCountIcon the unliked one.
	 */
	private void updateLikeViews() {
		if (likeCountLabel != null) {
			likeCountLabel.setText(String.valueOf(message.likesCount));
			setVisible(likeCountLabel, message.likesCount > 0);
		}
		boolean liked = message.actions.contains("unlike");
		setVisible(likeButton, liked);
		setVisible(likeCountIcon, !liked);
	}

	/**
	 * As with likes, an offered "unstar" means the message is starred.
	 */
	private void updateStarViews() {
		boolean starred = message.actions.contains("unstar");
		setVisible(starFilledIcon, starred);
		setVisible(starIcon, !starred);
	}

	/** Opens the message: a community message asks first, any other opens the reply screen. */
	final void openMessage() {
		// A message with a community URL asks for confirmation in a dialog that cannot be
		// cancelled, naming the application (empty when null); the return keeps the reply screen
		// from also opening.
		if (message.communityUrl != null && message.communityUrl.length() > 0) {
			String name = message.applicationName != null ? message.applicationName : "";
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setCancelable(false);
			builder.setMessage(context.getString(R.string.community_redirect_text) + " " + name + "?");
			builder.setPositiveButton(context.getString(R.string.yes_button),
					new MessageViewHolderCommunityRedirectListener(this, message.communityUrl, name));
			builder.setNegativeButton(context.getString(R.string.no_text_button), new MessageViewHolderCommunityDismissListener(this));
			builder.show();
			return;
		}
		// The cache is cleared first so it holds only this message when the reply screen reads it
		// by id.
		messageCache.clear();
		messageCache.put(message.id, message);
		Intent intent = new Intent(context, UIReplyScreen.class);
		intent.putExtra("messageId", message.id);
		intent.putExtra("position", position);
		intent.putExtra("screen", "MESSAGEVIEWHOLDER");
		context.startActivity(intent);
	}

	private void showActions() {
		final String edit = context.getString(R.string.edit_content_text);
		final String delete = context.getString(R.string.delete_message_button);
		final java.util.ArrayList<String> items = new java.util.ArrayList<String>();
		// The menu offers only the actions the server lists, so item positions shift; that is why
		// the click handler below compares labels instead of indices.
		if (message.actions.contains("edit")) {
			items.add(edit);
		}
		if (message.actions.contains("delete")) {
			items.add(delete);
		}
		// The asker of a question may accept an answer, or take the acceptance back.
		final String accept = context.getString(R.string.answer_accept_action);
		final String unaccept = context.getString(R.string.answer_unaccept_action);
		if (message.answer != null && message.answer.actions != null && message.answer.actions.contains("accept")) {
			items.add(accept);
		}
		if (message.answer != null && message.answer.actions != null && message.answer.actions.contains("unaccept")) {
			items.add(unaccept);
		}
		// With nothing to offer, no dialog is shown.
		if (items.isEmpty()) {
			return;
		}
		new AlertDialog.Builder(context).setItems(items.toArray(new String[items.size()]),
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(android.content.DialogInterface dialog, int which) {
						// Any item that is not edit, accept or unaccept can only be delete, so the
						// last branch confirms deletion.
						if (items.get(which).equals(edit)) {
							new MessageViewHolderEditListener(MessageViewHolder.this).onClick(dialog, which);
						} else if (items.get(which).equals(accept)) {
							sendAnswerAction(ApiUrls.acceptAnswerUrl(message.answer.id), accept, null);
						} else if (items.get(which).equals(unaccept)) {
							sendAnswerAction(ApiUrls.unacceptAnswerUrl(message.answer.id), unaccept, null);
						} else {
							confirmDelete();
						}
					}
				}).show();
	}

	/**
	 * The vote controls of an answer row: the count, and up and down as the answer's actions
	 * offer them; a tap on a direction the answer no longer offers takes the vote back.
	 */
	private void bindAnswerVotes() {
		// flagIcon acts as the up vote and downVoteButton as the down vote; both and the count are
		// hidden for a message that is not an answer.
		setVisible(flagIcon, message.answer != null);
		setVisible(downVoteButton, message.answer != null);
		setVisible(footerText, message.answer != null);
		if (message.answer == null) {
			return;
		}
		if (footerText != null) {
			footerText.setText(String.valueOf(message.answer.votesCount));
		}
		// The same tag is sent for both directions and for taking a vote back.
		final String tag = context.getString(R.string.voteup_action_text);
		View.OnClickListener vote = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The direction comes from which view was tapped. If the answer still offers that
				// direction, a vote is posted with "vote" set to it; if not, the user has already
				// voted that way, so the vote is taken back with empty parameters.
				String direction = v == flagIcon ? "vote_up" : "vote_down";
				java.util.List<org.apache.http.NameValuePair> params = new java.util.ArrayList<org.apache.http.NameValuePair>();
				if (message.answer.actions != null && message.answer.actions.contains(direction)) {
					params.add(new org.apache.http.message.BasicNameValuePair("vote", direction));
					sendAnswerAction(ApiUrls.voteUrl(message.answer.id), tag, params);
				} else {
					sendAnswerAction(ApiUrls.unvoteUrl(message.answer.id), tag, params);
				}
			}
		};
		if (flagIcon != null) {
			flagIcon.setOnClickListener(vote);
		}
		if (downVoteButton != null) {
			downVoteButton.setOnClickListener(vote);
		}
	}

	/** Posts a vote or an acceptance of the answer; the answer the server returns replaces it, and the list shows it. */
	private void sendAnswerAction(String path, String tag, java.util.List<org.apache.http.NameValuePair> params) {
		// The message is captured in answered so that, if the holder is rebound before the reply
		// arrives, the result still goes to the message that was acted on. The cache is off so the
		// POST is always sent.
		final com.tibco.tibbr.android.request.MessageActionTask task = new com.tibco.tibbr.android.request.MessageActionTask(context);
		final Message2 answered = message;
		task.useCache = false;
		task.delegate = new IRequestDelegate() {
			@Override
			public void onRequestFinished(IURLRequest request) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A null result leaves the old answer in place; the list is refreshed
						// either way.
						if (task.acceptResult != null) {
							answered.answer = task.acceptResult;
						}
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				});
			}

			@Override
			public void onRequestFailed(Object err, IURLRequest request) {
				// Failures go through the holder's handler, which uses whatever code the last send
				// recorded.
				MessageViewHolder.this.onRequestFailed(err, request);
			}
		};
		task.execute(TibbrUtils.buildFullUrl(path), "POST", tag, params);
	}

	private void confirmDelete() {
		// Only the yes button deletes, with certificate validation on; no closes the dialog
		// through MessageViewHolderDismissListener.
		new AlertDialog.Builder(context).setMessage(context.getString(R.string.are_you_sure_to_delete_message))
				.setPositiveButton(context.getString(R.string.yes_button),
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(android.content.DialogInterface dialog, int which) {
								deleteConfirmationDailog(false);
							}
						})
				.setNegativeButton(context.getString(R.string.no_text_button), new MessageViewHolderDismissListener(this)).show();
	}

	/**
	 * Records the code for a possible retry, then passes the certificate flag to the task through
	 * useCache and sets the holder as delegate.
	 */
	private void send(int code, String path, String method, String tag, boolean acceptCertificate) {
		pendingCode = code;
		RequestTask3 task = new RequestTask3(context);
		task.useCache = acceptCertificate;
		task.delegate = this;
		task.execute(TibbrUtils.buildFullUrl(path), method, tag);
	}

	/** Likes the message, or unlikes it when it is liked already. */
	final void messageLiking(boolean acceptCertificate) {
		// The change is applied before the request is sent: a liked message with 3 likes drops to
		// 2 and sends DELETE, an unliked one with 3 rises to 4 and sends PUT. The count never goes
		// below 0.
		if (message.actions.contains("unlike")) {
			message.actions.remove("unlike");
			message.actions.add("like");
			message.likesCount = Math.max(0, message.likesCount - 1);
			send(notifyCodeB, ApiUrls.buildUnlikeMessageUrl(message.id), "DELETE", "unlike", acceptCertificate);
		} else {
			message.actions.remove("like");
			message.actions.add("unlike");
			message.likesCount++;
			send(notifyCodeA, ApiUrls.buildLikeMessageUrl(message.id), "PUT", "like", acceptCertificate);
		}
		updateLikeViews();
	}

	/** Stars the message, or unstars it when it is starred already. */
	final void respondUsingTxtBoxAdapter(boolean acceptCertificate) {
		// Starring and unstarring both use PUT; only the URL and the code differ.
		if (message.actions.contains("unstar")) {
			message.actions.remove("unstar");
			message.actions.add("star");
			send(notifyCodeE, ApiUrls.buildUnstarMessageUrl(message.id), "PUT", "unstar", acceptCertificate);
		} else {
			message.actions.remove("star");
			message.actions.add("unstar");
			send(likeFailedWhat, ApiUrls.buildStarMessageUrl(message.id), "PUT", "star", acceptCertificate);
		}
		updateStarViews();
	}

	/** Deletes the message on the server and takes it out of the list. */
	final void deleteConfirmationDailog(boolean acceptCertificate) {
		// The row is removed from the list right after the request starts, without waiting for the
		// server's answer.
		send(deleteFailedWhat, ApiUrls.buildDeleteMessageUrl(message.id), "DELETE", "delete", acceptCertificate);
		if (adapter != null) {
			adapter.remove(message);
			adapter.notifyDataSetChanged();
		}
	}

	/** Mutes the message thread, or unmutes it when it is muted. */
	final void toggleSubscription(boolean acceptCertificate) {
		// The direction comes from message.actions, and the local state flips before the request;
		// the row's views are not refreshed here.
		if (message.actions.contains("unmute")) {
			message.actions.remove("unmute");
			message.actions.add("mute");
			send(notifyCodeG, ApiUrls.buildShowMessageUrl(message.id), "PUT", "unmute", acceptCertificate);
		} else {
			message.actions.remove("mute");
			message.actions.add("unmute");
			send(notifyCodeG, ApiUrls.buildHideMessageUrl(message.id), "PUT", "mute", acceptCertificate);
		}
	}

	/** Opens the edit screen for the message; it reads the message from messageMap. */
	final void editMessageUsingReplyTxt(boolean fromRetry) {
		// Both maps are cleared so each holds only this message; editMessages keeps it so the list
		// can replace it after the edit. The id is also saved as the last message id before the
		// edit screen opens.
		messageMap.clear();
		messageMap.put(message.id, message);
		editMessages.clear();
		editMessages.put(message.id, message);
		Intent intent = new Intent(context, UIMessageEditPost.class);
		intent.putExtra("fromView", "list");
		intent.putExtra("type", "u");
		intent.putExtra("messageId", message.id);
		AppSettings.setLastMessageId(message.id);
		context.startActivity(intent);
	}

	@Override
	public void onRequestFinished(IURLRequest request) {
	}

	/**
	 * A certificate error offers to repeat the request without validation; an expired session
	 * offers to log out; any other error is shown.
	 */
	@Override
	public void onRequestFailed(final Object err, IURLRequest request) {
		// The code is read once here, outside the posted runnable, so the retry dialog carries the
		// code that was current when the failure arrived.
		final int code = pendingCode;
		handler.post(new Runnable() {
			@Override
			public void run() {
				// An exception gives its message, and any other error its string form; an
				// exception without a message yields null and shows nothing.
				String text = err instanceof Exception ? ((Exception) err).getMessage() : String.valueOf(err);
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setCancelable(false);
				// A certificate error offers a retry that
				// MessageViewHolderCertificateRetryListener runs with validation off. Any text
				// containing "401", such as "HTTP 401", opens a session timeout dialog whose OK
				// logs out; other errors appear as a short toast.
				if (text != null && text.contains("No peer certificate")) {
					builder.setTitle(context.getString(R.string.server_certificate_error_dialog_title));
					builder.setMessage(context.getString(R.string.server_certificate_error_dialog_message));
					builder.setPositiveButton(context.getString(R.string.yes_button), new MessageViewHolderCertificateRetryListener(
							MessageViewHolder.this, code));
					builder.setNegativeButton(context.getString(R.string.no_text_button),
							new MessageViewHolderDismissListener(MessageViewHolder.this));
					builder.show();
				} else if (text != null && text.contains("401")) {
					builder.setTitle(context.getString(R.string.session_timeout_title));
					builder.setMessage(context.getString(R.string.session_timeout_text, 0));
					builder.setPositiveButton(context.getString(R.string.ok_button),
							new MessageViewHolderLogoutListener(MessageViewHolder.this));
					builder.show();
				} else if (text != null) {
					Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
