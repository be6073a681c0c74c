/*
 * Shows a stored message inside a compose screen, lets the user pick recipients and mentions, and
 * posts a new message that embeds the stored one. onCreate looks up the message from a static
 * cache named by the intent extras, renders it as linked HTML and wires the listeners. Recipient
 * search waits for a SearchTimer, then calls searchUsers. '@' or '#' typed in the body opens a
 * picker activity whose answer returns through onActivityResult. Both network requests report to
 * onRequestFinished or onRequestFailed, which post integer codes to the shared handler so every
 * view update runs on the handler's thread.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters2.MessageListAdapter;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.SearchItem;
import com.tibco.tibbr.android.model.Subject2;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.controllers.UIListWithSearch;
import com.tibco.tibbr.android.controllers.helpers.tablet.ReplyActionsViews;
import com.tibco.tibbr.android.request.SimpleGetRequest;
import com.tibco.tibbr.android.request2.MessagePostRequest;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.ui.AdjustableViews;
import com.tibco.tibbr.android.ui.FlowLayout;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is also the delegate of its own requests, so onRequestFinished and onRequestFailed
 * tell the two requests apart only by their tag strings.
 */
public class UIEmbeddedMessageScreen extends Activity implements
		IRequestDelegate {

	public static HashMap sharedDataMap = new HashMap();
	private EditText searchField;
	private ProgressBar progressBar;
	/**
	 * Holds at most one pending search; each keystroke and onFinish clear it before anything else,
	 * so two countdowns never run at once.
	 */
	SearchTimer searchTimer = null;
	/**
	 * With a 3000 ms delay, a search fires three seconds after the last keystroke that left three
	 * or more characters in the field.
	 */
	long searchDelayMs = 3000;
	long searchTickMs = 1000;
	/**
	 * Filled once in onCreate from the embedded message's subjects and spliced into every public
	 * search URL.
	 */
	String subjectExcludeQuery = "";
	String userExcludeQuery = "";
	ArrayList<String> excludeSubjectParams;
	ArrayList<String> excludeUserParams;
	private BubbleAdapter searchAdapter;
	private FlowLayout selectedBubbleLayout;
	private LinearLayout searchResultsLayout;
	private LinearLayout closeSearchLayout;
	private ListView searchListView;
	private ArrayList<SearchItem> searchResults;
	private View searchBubbleView;
	private Drawable postToIcon;
	private Drawable postToDrawable;
	ArrayList<String> selectedRecipients;
	private ImageView privateLockIcon;
	private ImageView privateLockSelectedIcon;
	protected boolean isPrivate;
	private AQuery imageLoader;
	private TibbrUtils utils;
	private TextView loadingText;
	private RelativeLayout loadingContainer;
	private MessageListAdapter dataSource;
	private Message2 embeddedMessage;
	private EditText messageEditText;
	private TextView sharedMessageView;
	private StringBuffer renderedContent;
	/**
	 * mentionIds, mentionNames and mentionTypes are parallel lists: entry i of each describes the
	 * same picked mention, so they must always be appended and read together.
	 */
	ArrayList<Integer> mentionIds;
	ArrayList<String> mentionNames;
	ArrayList<String> mentionTypes;
	private String fromView;
	private int messageId;
	/**
	 * Used as handler message codes and as the selector in showCertificateErrorDialog; 11 is
	 * raised for a failed post and 12 for a failed search.
	 */
	final int unknownUserErrorCode = 11;
	final int postErrorCode = 12;

	
	/**
	 * Builds the whole screen in one pass. It needs the intent extras to name a cached message,
	 * because nearly every later step reads embeddedMessage.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	 setContentView(R.layout.activity_embedded_message_layout);		
		final Button newMessagePostButton = (Button) this
				.findViewById(R.id.newMessagePostButton);

		loadingText = (TextView) this.findViewById(R.id.loadingText);
		loadingContainer = (RelativeLayout) this
				.findViewById(R.id.loadingContainer);

		mentionIds = new ArrayList<Integer>();
		mentionNames = new ArrayList<String>();
		mentionTypes = new ArrayList<String>();

		// Posting needs at least one recipient bubble and a non-empty body; otherwise a toast
		// explains the gap and nothing is sent.
		newMessagePostButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (selectedRecipients.isEmpty()) {
					Toast.makeText(UIEmbeddedMessageScreen.this,
							R.string.choose_users_from_the_list_text, Toast.LENGTH_LONG).show();
				} else if (messageEditText.getText().length() == 0) {
					Toast.makeText(UIEmbeddedMessageScreen.this,
							R.string.content_should_not_empty_text, Toast.LENGTH_LONG).show();
				} else {
					postMessage(false);
				}
			}
		});
		selectedRecipients = new ArrayList<String>();
		privateLockIcon = (ImageView) this.findViewById(R.id.private_lock);
		privateLockSelectedIcon = (ImageView) this
				.findViewById(R.id.private_lock_sel);
		RelativeLayout filterPrivatePublicPost = (RelativeLayout) this
				.findViewById(R.id.filterPrivatePublicPost);
		filterPrivatePublicPost.setOnClickListener(filterClickListener);

		messageEditText = (EditText) this
				.findViewById(R.id.shareMessagePostEditText);
		// Watches the body for '@' or '#'. Once two more characters follow the symbol, it opens
		// the picker with those two characters as the search seed, and the picker's answer comes
		// back in onActivityResult under request code 64.
		messageEditText.addTextChangedListener(new TextWatcher() {
			private int mentionStart;

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				Context context = activityContext;
				boolean mentionsEnabled = AppSettings.isMentions();
				try {
					if (mentionsEnabled) {
						// When the edit is a deletion at the end, start equals the new length, so
						// charAt throws; the catch below absorbs that and the keystroke is
						// ignored.
						if (s.charAt(start) == '@' || s.charAt(start) == '#') {
							cursorPosition = start;
							mentionStart = cursorPosition + 2;
							mentionPending = true;
						}
						// While a trigger is pending and the symbol is the last character, the
						// query holds the whole text so far; it is replaced below once two
						// characters follow.
						if (mentionPending && s.length() == cursorPosition + 1) {
							mentionQuery = String.valueOf(s);
						}
						// Example: "Hi @jo". '@' lands at index 3, so mentionStart is 5. After 'o'
						// is typed the caret is at 6, and 6 - 1 = 5 fires the picker with the
						// query "jo".
						if (mentionPending
								&& mentionStart == messageEditText
										.getSelectionStart() - 1) {
							if (s.charAt(cursorPosition) == '@'
									|| s.charAt(cursorPosition) == '#') {
								// Takes exactly the two characters after the symbol. Clearing
								// mentionPending stops further typing from opening the picker
								// again until a cancel re-arms it.
								mentionQuery = s
										.toString()
										.substring(cursorPosition + 1,
												cursorPosition + 3);
								mentionPending = false;
								Intent eintent = new Intent(activityContext,
										UIListWithSearch.class);
								if (s.charAt(cursorPosition) == '@') {
									eintent.putExtra("type", "mention");
								} else {
									eintent.putExtra("type", "hashtag");
								}
								eintent.putExtra("charSearch", mentionQuery);
								startActivityForResult(eintent, 64);
							}

						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			public void afterTextChanged(Editable s) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}
		});

		View cancelMessageButton = this
				.findViewById(R.id.cancelMessageButton);
		cancelMessageButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				hideKeyboard(searchField);
				finish();
			}
		});

		selectedBubbleLayout = (FlowLayout) this
				.findViewById(R.id.SelectedBubbleLayout);

		utils = new TibbrUtils(this);
		imageLoader = new AQuery(this);

		excludeSubjectParams = new ArrayList<String>();
		excludeUserParams = new ArrayList<String>();

		// fromview picks which static cache holds the message: the message list's map or the reply
		// views' cache. Both take the list adapter from the same map under a fixed key.
		if (getIntent().getExtras() != null) {
			fromView = getIntent().getExtras().getString("fromview");
			messageId = getIntent().getExtras().getInt("messageId");

		}
		if (fromView != null) {
			if (fromView.equalsIgnoreCase("MESSAGEVIEWHOLDER")) {
				embeddedMessage = (Message2) AdjustableViews.messagesById
						.get(messageId);
				dataSource = (MessageListAdapter) AdjustableViews.messagesById
						.get("tabletMessageDataSource");
			} else if (fromView.equalsIgnoreCase("REPLYVIEWHOLDER")) {
				embeddedMessage = (Message2) ReplyActionsViews.embeddedMessageCache
						.get(messageId);
				dataSource = (MessageListAdapter) AdjustableViews.messagesById
						.get("tabletMessageDataSource");
			}
		}

		LinearLayout messageContainer = (LinearLayout) this
				.findViewById(R.id.tibMessageContainer);

		// If fromview is missing or names neither cache, embeddedMessage is still null here and
		// this dereference throws.
		User user = embeddedMessage.user;

		closeSearchLayout = (LinearLayout) this
				.findViewById(R.id.closeSearch);
		Button closeSearchButton = (Button) closeSearchLayout
				.findViewById(R.id.closeSearchButton);

		LayoutInflater inflaterEm = LayoutInflater.from(this);
		View sharedView = inflaterEm.inflate(
				R.layout.view_sharepost_container, null);

		sharedMessageView = (TextView) sharedView
				.findViewById(R.id.sharedMessage);

		// Both branches leave an HTML string in renderedContent. Message 90 later sets it on
		// sharedMessageView, because the text is applied by the handler and not here.
		if (AppSettings.isMentions() == true) {
			String contentWithLinks = null;

			// Rich content is used only when it differs from the plain content after trimming,
			// ignoring case. A space goes before each user marker so a preceding word does not run
			// into the link text.
			if (embeddedMessage.content.trim().equalsIgnoreCase(embeddedMessage.richContent.trim()) == false) {
				contentWithLinks = embeddedMessage.richContent;
				if (contentWithLinks.contains("@[User:")) {
					contentWithLinks = contentWithLinks.replace("@[User:",
							" @[User:");
					
				}
			} else
				if (!(embeddedMessage.content.contains("http://") || embeddedMessage.content.contains("https://"))) {
				contentWithLinks = embeddedMessage.content;
				if (contentWithLinks.contains("<br>"))
					contentWithLinks = embeddedMessage.content.replaceAll(
							"<br>", "  <br>  ");
			}else{
				// "&nbsp;?" matches "&nbsp" with or without the semicolon, so both spellings
				// become a plain space before URLs are searched. Spaces around <br> keep a URL
				// right before a break from swallowing the tag.
				contentWithLinks = embeddedMessage.content.replaceAll("&nbsp;?", " ");
				contentWithLinks = contentWithLinks.replaceAll(
						"<br>", "  <br>  ");	
			}

			// The pattern needs an optional http or https scheme, two "word." groups, another
			// word, and at least one more character that is not whitespace or '<'. For "a.b.c/d"
			// it matches the whole "a.b.c/d", which is then wrapped in an anchor whose href is the
			// app's url prefix plus the match.
			String urlPattern = "((http|https)(:\\/\\/))?([a-zA-Z0-9]+[.]{1}){2}[a-zA-Z0-9]+([^\\s\\<]+)";
			Pattern urlPat = Pattern.compile(urlPattern);
			Matcher matcher = urlPat.matcher(contentWithLinks);
			StringBuffer buffer1 = new StringBuffer();

			while (matcher.find()) {
				matcher.appendReplacement(buffer1,
						"<a href='com.tibco.tibbr.android://tibbr/url/"
								+ matcher.group() + "'>" + matcher.group()
								+ "</a>");
			}
			matcher.appendTail(buffer1);
			
			renderedContent = new StringBuffer();
			
			
			// Turns server markers into app links. "@[User:42|Ann Lee]" gives type "User", id "42"
			// and name "Ann Lee", and becomes an anchor whose href ends "/User/42/Ann Lee" and
			// whose text is " Ann Lee ". quoteReplacement keeps '$' or '\' in names literal.
			String pattern = "@\\[(.*?):(\\d+)\\|(.*?)\\]";
			Pattern pat = Pattern.compile(pattern);

			Matcher matcher1 = pat.matcher(buffer1.toString());

			while (matcher1.find()) {
				String mentionText = "<a href='com.tibco.tibbr.android://tibbr/"
						+ matcher1.group(1) + "/" + matcher1.group(2) + "/"
						+ matcher1.group(3) + "'> " + matcher1.group(3)
						+ " </a>";
				matcher1.appendReplacement(renderedContent, Matcher.quoteReplacement(mentionText));
			}

			matcher1.appendTail(renderedContent);
			// the handler sets the rendered HTML on the shared message view
			handler.sendEmptyMessage(90);

			// Setting LinkMovementMethod makes the view keep its text as a Spannable, which
			// styleLinks casts to; the handler calls styleLinks again after the HTML arrives.
			sharedMessageView.setMovementMethod(LinkMovementMethod.getInstance());
			styleLinks(sharedMessageView);
		} else {
			// Without mentions, only URLs are linked. The pattern does not exclude '<', it runs on
			// the raw content, and the href uses the tibbrtablet host.
			String urlPattern = "((http|https)(:\\/\\/))?([a-zA-Z0-9]+[.]{1}){2}[a-zA-Z0-9]+([^\\s]+)";
			Pattern urlPat = Pattern.compile(urlPattern);

			Matcher matcher = urlPat.matcher(embeddedMessage.content);

			renderedContent = new StringBuffer();

			while (matcher.find()) {
				String mentionText = "<a href='com.tibco.tibbr.android://tibbrtablet/url/"
						+ matcher.group() + "'>" + matcher.group() + "</a>";
				matcher.appendReplacement(renderedContent, mentionText);
			}
			matcher.appendTail(renderedContent);
			if (sharedMessageView != null) {
				handler.sendEmptyMessage(90);

				sharedMessageView.setMovementMethod(LinkMovementMethod.getInstance());
				styleLinks(sharedMessageView);
			}
		}

		TextView sharedPersonName = ((TextView) sharedView
				.findViewById(R.id.sharedPersonName));
		sharedPersonName.setText(" " + user.fullName);

		ImageView profileImageView = (ImageView) sharedView
				.findViewById(R.id.sharedPersonProfileImage);

		// The profile image loads with rounded corners and is kept in AQuery's file cache.
		ImageOptions options = new ImageOptions();
		options.round = 8;
		options.fileCache = true;

		AQuery boundImageLoader = imageLoader
				.id(profileImageView);
		String profileUrlField = TibbrUtils.extractUrlField(
				user.profileImageUrl, 3);
		boundImageLoader.image(profileUrlField, options);

		TextView editedMessagePostTime = (TextView) sharedView
				.findViewById(R.id.sharedTimeText);
		editedMessagePostTime.setText(utils
				.formatRelativeDateTime(embeddedMessage.createdAt));

		((TextView) sharedView.findViewById(R.id.sharelikeCountView))
				.setText("" + embeddedMessage.likesCount);

		ArrayList<Subject2> subjects = embeddedMessage.subjects;

		TextView sharedPostToView = (TextView) sharedView
				.findViewById(R.id.sharePostedToPersonName);
		String subjectName = "";
		String personName = "";

		// Only the first subject sets a name: custom subjects fill subjectName, the rest fill
		// personName. The icon and label, though, are reset on every pass, so with several
		// subjects the icon reflects the last one's owner type or scope.
		boolean subject = true;
		for (int j = 0; j < subjects.size(); j++) {
			Subject2 item = subjects.get(j);
			if (subject) {
				if (item.stype.equals("custom")) {
					subjectName = item.getDisplayOrName().toString();
				} else {
					personName = item.getDisplayOrName().toString();
				}
				subject = false;
			}
			// No custom first subject means the message went to a person or group; a Group owner
			// type picks the group icon, anything else the person icon.
			if (subjectName == null || subjectName == "") {
				if (item.ownerType != null
						&& item.ownerType.trim().equalsIgnoreCase("Group")) {
					postToDrawable = getResources().getDrawable(
							R.drawable.ic_group_hover);
				} else {
					postToDrawable = getResources().getDrawable(
							R.drawable.ic_person_hover_2x);
				}
				sharedPostToView.setText(" " + personName);
			} else {
				// Private and protected scopes get their own icons; any other scope falls back to
				// the plain subject icon.
				if (item.scope.equalsIgnoreCase("private"))
					postToDrawable = getResources().getDrawable(
							R.drawable.ic_private_subject_hover);
				else if (item.scope.equalsIgnoreCase("protected"))
					postToDrawable = getResources().getDrawable(
							R.drawable.ic_protected_subject_hover);
				else {
					postToDrawable = getResources().getDrawable(
							R.drawable.ic_subject_2x);
				}
				sharedPostToView.setText(" " + subjectName);
			}
		}
		// Both branches put every subject's id and userId into the exclusion queries. For ids 5
		// and 7 the subject query is
		// "params[subjects_filters[exclude_id]][]=5&params[subjects_filters[exclude_id]][]=7&".
		if (subjects.size() > 1) {
			for (int i = 0; i < subjects.size(); i++) {
				excludeSubjectParams.add("params[subjects_filters][exclude_id]="
						+ subjects.get(i).id);
				excludeUserParams.add("params[users_filters][exclude_id]="
						+ subjects.get(i).userId);
				subjectExcludeQuery = subjectExcludeQuery
						+ "params[subjects_filters[exclude_id]][]="
						+ subjects.get(i).id + "&";
				userExcludeQuery = userExcludeQuery
						+ "params[users_filters[exclude_id]][]="
						+ subjects.get(i).userId + "&";
			}
		} else if (subjects.size() == 1) {
			subjectExcludeQuery = subjectExcludeQuery
					+ "params[subjects_filters[exclude_id]][]="
					+ subjects.get(0).id + "&";
			userExcludeQuery = userExcludeQuery
					+ "params[users_filters[exclude_id]][]="
					+ subjects.get(0).userId + "&";
		}

		// With no subjects the label stays empty and is hidden, so no icon is shown beside blank
		// text.
		if (sharedPostToView.getText().toString().trim().equals("")) {
			sharedPostToView.setVisibility(View.GONE);
		} else {
			sharedPostToView.setVisibility(View.VISIBLE);
		}
		// setCompoundDrawables needs explicit bounds, so the icon is drawn at 15 by 15 pixels.
		if (postToDrawable != null) {
			postToDrawable.setBounds(0, 0, 15, 15);
			sharedPostToView.setCompoundDrawables(postToDrawable, null, null,
					null);
		}

		((TextView) sharedView.findViewById(R.id.sharereplyCountView))
				.setText("" + embeddedMessage.repliesCount);
		searchResultsLayout = (LinearLayout) this.findViewById(R.id.listlayout);
		searchListView = (ListView) this.findViewById(R.id.bubbleSearch);
		searchListView.setVisibility(View.VISIBLE);

		((TextView) sharedView.findViewById(R.id.shareViewFullPost))
				.setVisibility(View.GONE);

		messageContainer.setVisibility(View.VISIBLE);
		messageContainer.addView(sharedView);
		
		// The search field lives in this bubble view, which is kept as the last child of the flow
		// layout so picked recipients appear before it.
		searchBubbleView = inflaterEm.inflate(R.layout.view_search_bubble, null);
		selectedBubbleLayout.addView(searchBubbleView);
		searchField = (EditText) this.findViewById(R.id.search);
		progressBar = (ProgressBar) searchBubbleView
				.findViewById(R.id.progressbarSearch);
		progressBar.setVisibility(View.GONE);

		// Debounces recipient search. Each change cancels any countdown; clearing the field hides
		// results; three or more characters start a new SearchTimer. Typing "a", "an", "ann"
		// starts the first timer only at "ann".
		searchField.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				while (searchTimer != null) {
					searchTimer.cancel();
					searchTimer = null;
				}

				// The adapter exists only after a first result set, so an empty field before any
				// search leaves the results untouched.
				if (s.length() == 0 && searchAdapter != null) {

					searchResultsLayout.setVisibility(View.GONE);
					searchAdapter.clear();
					searchAdapter.notifyDataSetChanged();
					closeSearchLayout.setVisibility(View.GONE);
				}

				if (s.length() > 2) {

					searchTimer = new SearchTimer(searchDelayMs, searchTickMs);
					searchTimer.start();
				}

			}
		});

		closeSearchButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				searchResultsLayout.setVisibility(View.GONE);
				searchField.setText("");
				searchAdapter.clear();
				searchAdapter.notifyDataSetChanged();
				closeSearchLayout.setVisibility(View.GONE);
			}
		});

		// Turns a tapped search result into a recipient bubble and records its value in
		// selectedRecipients.
		searchListView.setOnItemClickListener(new OnItemClickListener() {
			private SearchItem item;

			public void onItemClick(AdapterView<?> parent, View arg1,
					int position, long arg3) {

				item = (SearchItem) parent.getAdapter().getItem(position);
				// Already-picked values and items carrying the "ab12" image marker are ignored, so
				// each recipient appears once.
				if (selectedRecipients.contains(item.value)
						|| item.image.equalsIgnoreCase("ab12")) {
					return;
				}
				searchField.setText("");
				closeSearchLayout.setVisibility(View.GONE);
				final String value = item.value;

				final String type = item.type;
				final String name = item.caption;
				String subtype = item.subtype;
				View bubbleView = LayoutInflater.from(UIEmbeddedMessageScreen.this)
						.inflate(R.layout.view_selection_button, null);
				Button bubble = (Button) bubbleView.findViewById(R.id.res);
				bubble.setVisibility(View.VISIBLE);

				bubble.setText("  " + name + "  ");
				// Type "u", "s" or "g" picks the user, subject or group icon; subjects further
				// split by subtype. Any other type keeps the icon left from the previous pick.
				if (type.equalsIgnoreCase("u")) {
					postToIcon = getResources().getDrawable(
							R.drawable.ic_person_postto);
				} else if (type.equalsIgnoreCase("s")) {
					if (subtype.equalsIgnoreCase("private")) {
						postToIcon = getResources().getDrawable(
								R.drawable.ic_privatesubject_post_to);
					} else if (subtype.equalsIgnoreCase("protected")) {
						postToIcon = getResources().getDrawable(
								R.drawable.ic_protectedsubject_post_to);

					} else {
						postToIcon = getResources().getDrawable(
								R.drawable.ic_subject_postto);
					}

				} else if (type.equalsIgnoreCase("g")) {
					postToIcon = getResources().getDrawable(
							R.drawable.ic_group_postto);
				}

				Drawable flip = getResources().getDrawable(
						R.drawable.ic_close2x);
				bubble.setCompoundDrawablesWithIntrinsicBounds(postToIcon,
						null, flip, null);

				// Removing and re-adding the search bubble places the new bubble before it, so the
				// search field stays last.
				selectedBubbleLayout.removeView(searchBubbleView);
				selectedBubbleLayout.addView(bubbleView);

				selectedBubbleLayout.addView(searchBubbleView);

				// Tapping a bubble removes its value from selectedRecipients and hides the bubble;
				// the hidden view stays in the layout.
				bubble.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						selectedRecipients.remove(value);
						v.setVisibility(View.GONE);

					}
				});
				searchField.setFocusableInTouchMode(true);
				searchField.requestFocus();
				selectedRecipients.add(item.value);
				searchResultsLayout.setVisibility(View.GONE);
				searchAdapter.clear();
				searchField.requestFocus();
				searchField.setFocusable(true);
	            searchField.setFocusableInTouchMode(true);
				searchAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Handles the mention picker started with request code 64. Results replace the characters
	 * typed after the symbol with the picked name; a cancel re-arms the trigger.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == 64) {

			if (data != null) {
				boolean isHashTag = data.getBooleanExtra("isHashTag", false);

				// Hashtags keep the '#': replacement starts one past cursorPosition. For "#ab" at
				// index 3 with the caret at 6, characters 4 to 6 become the returned name.
				if (isHashTag == true) {

					String hashTagName = data.getStringExtra("username");
					int selectionEnd = messageEditText.getSelectionEnd();
					int startCursorPosition = 1 + cursorPosition;

					try {
						messageEditText.getText().replace(
								Math.min(startCursorPosition, selectionEnd),
								Math.max(startCursorPosition, selectionEnd),
								hashTagName, 0, hashTagName.length());
					} catch (Exception e) {
						e.printStackTrace();
					}
					TibbrUtils.showKeyboard(activityContext, messageEditText);
				} else {
					// Mentions overwrite the '@' too, starting at cursorPosition. For "Hi @jo"
					// with the caret at 6, characters 3 to 6 become the name, and id, type and
					// trimmed name are stored for postMessage to turn back into a marker.
					int selectedId = data.getIntExtra("id", 0);
					String selectedName = data.getStringExtra("username");
					String selectedType = data.getStringExtra("type");
					mentionIds.add(selectedId);
					mentionTypes.add(selectedType);
					mentionNames.add(selectedName.trim());
					int selectionEnd = messageEditText.getSelectionEnd();
					int startCursorPosition = cursorPosition;

					try {
						messageEditText.getText().replace(
								Math.min(startCursorPosition, selectionEnd),
								Math.max(startCursorPosition, selectionEnd),
								selectedName, 0, selectedName.length());
					} catch (Exception e) {
						e.printStackTrace();
					}
					TibbrUtils.showKeyboard(activityContext, messageEditText);
				}

			}
		} else if (resultCode == RESULT_CANCELED && requestCode == 64) {

			// Setting mentionPending again lets the next typed character at the same position
			// reopen the picker.
			mentionPending = true;
			TibbrUtils.showKeyboard(activityContext, messageEditText);

		}
	}

	/**
	 * Swaps every URLSpan in the view's text for one without underline, in the mention color, over
	 * the same range.
	 */
	private void styleLinks(TextView messageText) {
		// The cast relies on the view holding Spannable text, which LinkMovementMethod set up
		// beforehand ensures.
		Spannable buffer = (Spannable) messageText.getText();

		URLSpan[] spans = buffer.getSpans(0, buffer.length(), URLSpan.class);
		for (URLSpan span : spans) {
			int start = buffer.getSpanStart(span);
			int end = buffer.getSpanEnd(span);
			buffer.removeSpan(span);
			span = new URLSpanNoUnderline(span.getURL());
			buffer.setSpan(span, start, end, 0);

			ForegroundColorSpan fcs = new ForegroundColorSpan(getResources().getColor(R.color.mentionColor));
			buffer.setSpan(fcs, start, end, 0);
		}
		messageText.setText(buffer);
		messageText.setFocusable(false);

	}

	/**
	 * Keeps URLSpan's click behaviour and only turns off the underline when drawing.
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
		public void updateDrawState(TextPaint tp) {
			super.updateDrawState(tp);
			tp.setUnderlineText(false);
		}
	}

	/**
	 * Index of the last '@' or '#' that started a mention; onActivityResult uses it as the
	 * replacement start.
	 */
	private int cursorPosition = 1000;
	private String mentionQuery = "";

	/**
	 * Asks whether to retry after a certificate failure. Yes repeats the failed call with caching
	 * turned on; No logs the user out. The dialog cannot be dismissed without choosing.
	 */
	public final void showCertificateErrorDialog(final int errorType) {

		AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
		builder.setCancelable(false);
		builder.setTitle(activityContext
				.getString(R.string.server_certificate_error_dialog_title));
		builder.setMessage(activityContext
				.getString(R.string.server_certificate_error_dialog_message));
		builder.setPositiveButton(
				activityContext.getString(R.string.yes_button),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// Code 11 is raised for a failed post, so it reposts; code 12 is raised
						// for a failed search, so it searches again.
						if (errorType == unknownUserErrorCode) {

							postMessage(true);
						} else if (errorType == postErrorCode) {

							String query = searchField.getText().toString()
									.trim();
							searchUsers(true);

						}

						dialog.dismiss();
					}
				});
		builder.setNegativeButton(
				activityContext.getString(R.string.no_text_button),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						TibbrUtils.logout(activityContext);
						dialog.dismiss();
					}
				});
		builder.show();
	}

	private Context activityContext = this;

	/**
	 * Hides the soft keyboard for the window holding the given field.
	 */
	public final void hideKeyboard(EditText searchField) {

		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);

	}

	/**
	 * True between typing a trigger symbol and the picker opening, and again after a picker
	 * cancel.
	 */
	private boolean mentionPending = false;

	/**
	 * Fetches recipient candidates for the current search text and reports back under the tag
	 * "unknownUserList"; useCache is passed straight to the request.
	 */
	public final void searchUsers(boolean useCache) {
		String unknownUserListUrl;
		// Private posts query list_users with only the search string. Public posts query
		// list_message_targets, leave out the embedded message's subjects and users through the
		// exclusion queries, and trim the text. Both ask for up to 999 results on page 1.
		if (isPrivate) {
			unknownUserListUrl = TibbrUtils.buildFullUrl("/users/"
					+ AppSettings.getLoggedInUserId()
					+ ("/list_users.json?params[page]=1&params[perpage]=999&params[search_str]="
							+ URLEncoder.encode(searchField
									.getText().toString()) + "&params[users_filters][only_postable]=true&params[subjects_filters][only_postable]=true"));
		} else {

			unknownUserListUrl = TibbrUtils
					.buildFullUrl("/users/"
							+ AppSettings.getLoggedInUserId()
							+ "/list_message_targets.json?params[page]=1&params[perpage]=999&"
							+ subjectExcludeQuery
							+ userExcludeQuery
							+ "params[users_filters[page]]=1&params[users_filters[per_page]]=999&params[users_filters[search_str]]="
							+ URLEncoder.encode(searchField.getText().toString()
									.trim())
							+ "&params[subjects_filters[page]]=1&params[subjects_filters[per_page]]=999&params[subjects_filters[search_str]]="
							+ URLEncoder.encode(searchField.getText().toString()
									.trim())
							+ "&params[users_filters][only_postable]=true&params[subjects_filters][only_postable]=true");

		}
		// The spinner is hidden again by handler message 9 on success or 0 on failure.
		progressBar.setVisibility(View.VISIBLE);

		SimpleGetRequest request = new SimpleGetRequest(
				UIEmbeddedMessageScreen.this);
		request.useCache = useCache;
		request.delegate=this;
		request.execute(unknownUserListUrl, "unknownUserList");
	}

	/**
	 * Sends the composed message with the embedded message's id. The reply arrives in
	 * onRequestFinished under the post tag, or in onRequestFailed.
	 */
	public final void postMessage(boolean useCache) {

		hideKeyboard(searchField);

		if (!selectedRecipients.isEmpty()) {
			// Example: recipients "ann" and "bob" give "@ann @bob ", trimmed later to "@ann @bob".
			String extractedFields = "";
			boolean firstMention = true;
			for (String temp : selectedRecipients) {

				if (firstMention) {
					extractedFields = "@" + temp + " ";
					firstMention = false;
				} else {
					extractedFields = extractedFields + "@" + temp + " ";
				}
			}
			String content;

			for (Object message : selectedRecipients) {
			}

			if (loadingText != null) {
				loadingText.setText(getResources().getString(R.string.posting_text));
			}
			if (messageEditText.getText().toString().trim() != null
					&& messageEditText.getText().toString().trim().length() > 0) {

				// The body is trimmed before mention names are looked for, so leading or trailing
				// spaces are never sent.
				content = messageEditText.getText().toString().trim();

				boolean startsWithaTheRate = messageEditText.getText()
						.toString().trim().startsWith("@");

				// Each picked mention still present in the text is turned into the server marker.
				// For id 42, user type and name "Ann Lee", every "Ann Lee" becomes "@[User:42|Ann
				// Lee]"; text already holding that marker is left as it is.
				if (!mentionIds.isEmpty()) {
					// Matching uses contains on the type, so any type string containing "u", "s"
					// or "g" is converted by that branch; a type holding more than one of those
					// letters is handled by each matching branch in turn.
					for (int mentionIdx = 0; mentionIdx < mentionIds.size(); mentionIdx++) {
						if (content.contains(mentionNames.get(mentionIdx))
								&& mentionTypes.get(mentionIdx).contains("u")) {
							if (content
									.contains("@[User:"
											+ String.valueOf(mentionIds
													.get(mentionIdx))
											+ "|"
											+ mentionNames.get(mentionIdx)
													.trim() + "]")) {
								content = content
										.replace(
												"@[User:"
														+ String.valueOf(mentionIds
																.get(mentionIdx))
														+ "|"
														+ mentionNames.get(
																mentionIdx)
																.trim() + "]",
												"@[User:"
														+ String.valueOf(mentionIds
																.get(mentionIdx))
														+ "|"
														+ mentionNames.get(
																mentionIdx)
																.trim() + "]");
							} else {
								content = content
										.replace(
												mentionNames.get(mentionIdx)
														.trim(),
												"@[User:"
														+ String.valueOf(mentionIds
																.get(mentionIdx))
														+ "|"
														+ mentionNames.get(
																mentionIdx)
																.trim() + "]");
							}
						}
						if (content.contains(mentionNames.get(mentionIdx))
								&& mentionTypes.get(mentionIdx).contains("s")) {
							if (content
									.contains("@[Subject:"
											+ String.valueOf(mentionIds
													.get(mentionIdx))
											+ "|"
											+ mentionNames.get(mentionIdx)
													.trim() + "]")) {
								content = content
										.replace(
												"@[Subject:"
														+ String.valueOf(mentionIds
																.get(mentionIdx))
														+ "|"
														+ mentionNames.get(
																mentionIdx)
																.trim() + "]",
												"@[Subject:"
														+ String.valueOf(mentionIds
																.get(mentionIdx))
														+ "|"
														+ mentionNames.get(
																mentionIdx)
																.trim() + "]");
							} else {
								content = content
										.replace(
												mentionNames.get(mentionIdx)
														.trim(),
												"@[Subject:"
														+ String.valueOf(mentionIds
																.get(mentionIdx))
														+ "|"
														+ mentionNames.get(
																mentionIdx)
																.trim() + "]");
							}
						}
						if (content.contains(mentionNames.get(mentionIdx))
								&& mentionTypes.get(mentionIdx).contains("g")) {
							if (content
									.contains("@[Group:"
											+ String.valueOf(mentionIds
													.get(mentionIdx))
											+ "|"
											+ mentionNames.get(mentionIdx)
													.trim() + "]")) {
								content = content
										.replace(
												"@[Group:"
														+ String.valueOf(mentionIds
																.get(mentionIdx))
														+ "|"
														+ mentionNames.get(
																mentionIdx)
																.trim() + "]",
												"@[Group:"
														+ String.valueOf(mentionIds
																.get(mentionIdx))
														+ "|"
														+ mentionNames.get(
																mentionIdx)
																.trim() + "]");
							} else {
								content = content
										.replace(
												mentionNames.get(mentionIdx)
														.trim(),
												"@[Group:"
														+ String.valueOf(mentionIds
																.get(mentionIdx))
														+ "|"
														+ mentionNames.get(
																mentionIdx)
																.trim() + "]");
							}
						}
					}
				}

				extractedFields = extractedFields.trim();

				// The final text is the recipient prefix, one space, then the body: "@ann @bob
				// Hello @[User:42|Ann Lee]".
				String messageContent = extractedFields + " " + content;

				String url = TibbrUtils
						.buildFullUrl(ApiUrls.getMessagesPath());
				MessagePostRequest messagePostRequest = new MessagePostRequest(
						this, dataSource);
				messagePostRequest.delegate=this;
				messagePostRequest.cacheEnabled = useCache;
				messagePostRequest.httpMethod = "POST";
				// Sends the text as rich content and ties the new message to the embedded one by
				// id.
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("message[rich_content]",
						messageContent));

				int embeddedMessageid = embeddedMessage.id;

				params.add(new BasicNameValuePair(
						"message[embedded_message_id]", String
								.valueOf(embeddedMessageid)));
				// private_message is "1" when the lock is on and empty otherwise.
				if (isPrivate) {
					params.add(new BasicNameValuePair("message[private_message]",
							"1"));
				} else {
					params.add(new BasicNameValuePair("message[private_message]",
							""));
				}
				// The loading overlay is raised to the front so it covers the form until handler
				// message 0 hides it.
				if (loadingContainer != null) {
					loadingContainer.bringToFront();
					loadingContainer.setVisibility(View.VISIBLE);
				}
				messagePostRequest.execute(url, params, null);
			}
		} else {
			Toast.makeText(
					this,
					getResources().getString(R.string.please_enter_a_message_to_post_error_text),
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Toggles between the two lock icons; the visible icon is the only record of the state, and
	 * isPrivate mirrors it.
	 */
	OnClickListener filterClickListener = new OnClickListener() {
		public void onClick(View v) {
			if (privateLockIcon.getVisibility() == View.VISIBLE) {
				privateLockIcon.setVisibility(View.GONE);
				privateLockSelectedIcon.setVisibility(View.VISIBLE);
				messageEditText.setPadding(10, 10, 10, 10);
				isPrivate = true;
			} else {
				privateLockSelectedIcon.setVisibility(View.GONE);
				privateLockIcon.setVisibility(View.VISIBLE);
				messageEditText.setPadding(10, 10, 10, 10);
				isPrivate = false;
			}
		}

	};
	/**
	 * Runs every view update on the thread that built the activity. Code 9 shows search results,
	 * 90 sets the rendered message, 0 hides the spinners, and 11 or 12 open the certificate
	 * dialog.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Search results are ready. A non-empty list replaces the adapter and shows the list
			// with its close bar; an empty one shows a centred toast.
			if (msg.what == 9) {
				progressBar.setVisibility(View.GONE);
				if (!searchResults.isEmpty()) {

					if (searchResults.size() > 0) {

						searchResultsLayout.setVisibility(View.VISIBLE);
						closeSearchLayout.setVisibility(View.VISIBLE);
						closeSearchLayout.bringToFront();

						hideKeyboard(searchField);
						searchAdapter = new BubbleAdapter(
								UIEmbeddedMessageScreen.this, searchResults);
						searchListView.setAdapter(searchAdapter);
						searchAdapter.notifyDataSetChanged();
					} else {
						Toast toast = Toast
								.makeText(
										UIEmbeddedMessageScreen.this,
										getResources()
												.getString(
														R.string.no_result_found_error_text),
										Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
						toast.show();
					}
				} else {
					Toast toast = Toast
							.makeText(
									UIEmbeddedMessageScreen.this,
									getResources()
											.getString(
													R.string.no_result_found_error_text),
									Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.show();
				}

			} else if(msg.what==90){
				// Html.fromHtml turns the anchors built in onCreate into URLSpans, which
				// styleLinks then restyles.
				sharedMessageView.setText(Html.fromHtml(renderedContent.toString()));
				styleLinks(sharedMessageView);
			}
			else if (msg.what == 0) {
				// Sent after every post reply and every failure, so the spinner and overlay never
				// stay up.
				progressBar.setVisibility(View.GONE);
				if (loadingContainer != null) {
					loadingContainer.setVisibility(View.GONE);
				}

			} else if (msg.what == unknownUserErrorCode) {

				showCertificateErrorDialog(unknownUserErrorCode);
			}else if (msg.what == postErrorCode) {

				showCertificateErrorDialog(postErrorCode);
			}

		}
	};

	/**
	 * Routes finished requests by tag, case-insensitively. Post replies only clear the loading
	 * state; search replies are parsed into SearchItems.
	 */
	public void onRequestFinished(IURLRequest request) {
		Message msg=new Message();
		if(request.getRequestTag().equalsIgnoreCase("post")){
			
			IResponse response = request.getResponse();
			JSONObject msgObj = (JSONObject) response.getBody();
			// The message is sent with code 0 whatever the status, so a rejected post also just
			// clears the loading state.
			if (msgObj != null) {
				if (response.getStatusCode() == HttpStatus.SC_OK
						|| response.getStatusCode() == HttpStatus.SC_CREATED) {
					try {
						msg.obj = msgObj;

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			msg.what = 0;
			handler.sendMessage(msg);
		}else if(request.getRequestTag().equalsIgnoreCase("unknownUserList")){
			
			// A fresh list replaces the old results, so a slow earlier search can overwrite newer
			// results if it finishes later.
			searchResults = new ArrayList<SearchItem>();
			JSONArray searchResultsArray = (JSONArray) request.getResponse().getBody();
			
			for (int i = 0; i < searchResultsArray.length(); i++) {
				try {
					JSONObject object = (JSONObject) searchResultsArray.get(i);
					SearchItem searchItem;

					String caption;

					// JSON nulls become empty strings, so SearchItem fields are never null; short
					// keys "t" and "s" carry type and subtype.
					if (object.isNull("caption")) {
						caption = "";
					} else {
						caption = object.getString("caption");
					}

					String value;
					if (object.isNull("value")) {
						value = "";
					} else {
						value = object.getString("value");
					}

					String image;
					if (object.isNull("image")) {
						image = "";
					} else {
						image = object.getString("image");
					}

					String type;
					if (object.isNull("t")) {
						type = "";
					} else {
						type = object.getString("t");
					}
					String subType;
					if (object.isNull("s")) {
						subType = "";
					} else {
						subType = object.getString("s");
					}

					searchItem = new SearchItem(caption, value, image, type,
							subType);

					searchResults.add(searchItem);
				} catch (Exception e) {
					// A malformed entry is logged and skipped; the rest of the array is still
					// used.
					e.printStackTrace();
					Log.e("for loop error", "json array");
				}
			}
			// Code 9 is sent even when no entry could be parsed, which leads to the no-result
			// toast.
			msg.what = 9;
			handler.sendMessage(msg);
			
		}
		
	}

	public void onRequestFailed(Object result, IURLRequest request) {
		// Loading is cleared first, before the error is examined.
		handler.sendEmptyMessage(0);
		if (result != null) {
			if (request != null && request.getRequestTag()!=null) {
				Exception e = (Exception) result;
				// String.valueOf turns a null message into "null", so the contains checks below
				// cannot throw.
				String errorMessage = String.valueOf(e.getMessage());
				// Only a missing peer certificate leads to the retry dialog; other failures just
				// clear loading.
				if (errorMessage.contains("No peer certificate") && request.getRequestTag().equals("post")) {

					handler.sendEmptyMessage(unknownUserErrorCode);
				} else if (errorMessage.contains("No peer certificate") && request.getRequestTag().equals("unknownUserList")) {

					handler.sendEmptyMessage(postErrorCode);
				}
			}
		}
	}

	/**
	 * Caches a row's views in the row's tag so recycled rows skip findViewById.
	 */
	public final class BubbleHolder {
		ImageView avatarView;
		TextView nameView;
		TextView subtitleView;
	}

	/**
	 * Shows search results with caption and avatar; items holds the same list passed to the
	 * superclass.
	 */
	public final class BubbleAdapter extends ArrayAdapter<SearchItem> {

		public ArrayList<SearchItem> items;
		private BubbleHolder currentHolder;
		private SearchItem currentItem;

		public BubbleAdapter(Context context, ArrayList<SearchItem> data) {
			super(context, R.layout.list_row_bubble_post_section, data);
			items = data;
		}

		public View getView(int pos, View convertView, ViewGroup parent) {
			View view = convertView;
			// Only new rows get a holder; a recycled convertView already carries one from an
			// earlier call.
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.list_row_bubble_post_section, null);

				BubbleHolder holder = new BubbleHolder();

				holder.nameView = (TextView) view.findViewById(R.id.bubbleName);
				holder.avatarView = (ImageView) view.findViewById(R.id.bubbleImage);
				view.setTag(holder);
			}
			currentItem = items.get(pos);
			if (currentItem != null) {

				// Get the current item holder
				currentHolder = (BubbleHolder) view.getTag();

				// Put the caption in the holder
				if (currentHolder.nameView != null) {
					currentHolder.nameView.setText(currentItem.caption);
				}

				if (currentHolder.subtitleView != null) {
					currentHolder.subtitleView.setText(currentItem.value);
				}

				// Bind the urls and get the webimage attached to view
				AQuery webImage = imageLoader.id(convertView);

				// The placeholder bitmap is decoded again for every row drawn.
				Bitmap missingImage = BitmapFactory.decodeResource(
						getResources(),
						R.drawable.ic_missing_people_image_medium);

				// Items without the "ab12" marker load their image through the full URL, cached in
				// memory and on disk, with the placeholder as preset and fallback; marked items
				// show the placeholder directly.
				if (!currentItem.image.equalsIgnoreCase("ab12")) {

					webImage = webImage.id(currentHolder.avatarView);
					webImage.image(TibbrUtils.buildFullUrl(currentItem.image), true, true,
							0, R.drawable.ic_missing_people_image_medium, missingImage, 0);

				} else {
					currentHolder.avatarView.setImageBitmap(missingImage);
				}

			}
			return view;
		}
	}

	/**
	 * Counts down the search delay; onTick does nothing and only onFinish acts.
	 */
	final class SearchTimer extends CountDownTimer {
		public SearchTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		/**
		 * Clears searchTimer first so a later keystroke does not cancel a finished timer, then
		 * searches without the cache.
		 */
		public void onFinish() {
			try {
				while (searchTimer != null) {
					searchTimer.cancel();
					searchTimer = null;
				}

			} catch (Exception exp) {
			}

			String query = searchField.getText().toString().trim();
			searchUsers(false);
		}

		public void onTick(long millisUntilFinished) {
		}
	}
}
