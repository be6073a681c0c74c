/*
 * Binds a conversation's replies (Message2 objects) to tablet list rows, and loads that
 * conversation by id. load() starts a MessageLoadTask that receives this adapter as its data
 * source and request delegate, so results come back through the IMessageDataSource methods. A
 * failed request whose message mentions a missing peer certificate goes through
 * certificateErrorHandler, whose dialog either retries load() with caching on or logs out. A
 * broadcast receiver and messageHandler can insert new messages, parsed from intent extras, at the
 * top of the list and report the newest id back to the server. The same list backs the
 * ArrayAdapter and the comments field, so add, insert and remove calls are seen at once by
 * getView.
 */
package com.tibco.tibbr.android.adapters2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.callback.ImageOptions;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.model.Attachment;
import com.tibco.tibbr.android.model.FileResource;
import com.tibco.tibbr.android.model.GeoLocation;
import com.tibco.tibbr.android.model.Link;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.controllers.MainActivity;
import com.tibco.tibbr.android.controllers.helpers.ListItemTagHandler;
import com.tibco.tibbr.android.controllers.helpers.tablet.ImageGalleryAdapter;
import com.tibco.tibbr.android.request.ImageLoadTask;
import com.tibco.tibbr.android.request.ParamPutRequestTask;
import com.tibco.tibbr.android.request2.MessageLoadTask;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.IMessageDataSource;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.ui.FlowLayout;
import com.tibco.tibbr.android.ui.LinkEnabledTextView;
import com.tibco.tibbr.android.views.tablet.CommentTabletViewHolder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Acts as an ArrayAdapter and also as the data source and request delegate for its own load task,
 * so a single instance owns the list, the paging values and the error handling.
 */
public final class CommentDetailAdapter extends ArrayAdapter<Message2> implements IMessageDataSource, IRequestDelegate,
		Serializable {
	/**
	 * Same list object passed to the ArrayAdapter constructor, which keeps it as its backing list,
	 * so comments.get(position) in getView reads exactly what add, insert, remove and clear have
	 * changed.
	 */
	private ArrayList<Message2> comments;

	/**
	 * Reset to 1 by the constructor and by every load(); the load task reads it through
	 * getPageNumber().
	 */
	private int page = 1;
	public IListDelegate listDelegate;
	/**
	 * Static, so every instance reports the same page size of 5 through getPageSize().
	 */
	private static int pageSize = 5;

	public IRequestDelegate delegate;

	/**
	 * setTotalCount() stores into this field and getFilterType() returns it, so both report one
	 * value; it starts at -1. The getView parameter of the same name shadows it.
	 */
	public int position = -1;
	/**
	 * Sent with each load request and returned by getListType(). getView builds rows only while it
	 * equals "TIBBR_MESSAGE_DETAILS", and the broadcast receiver acts only while it equals
	 * "TIBBR_MESSAGES".
	 */
	String requestTag = null;
	Context context;
	private MessageLoadTask loadTask;

	/**
	 * Kept so the certificate-error retry can call load() again with the same force flag as the
	 * original call.
	 */
	boolean forceReload;
	/**
	 * Copied into the task's cacheEnabled on each load(); addItems() sets it to false and the
	 * certificate retry sets it to true.
	 */
	boolean refreshing;

	/**
	 * Returned by getMessageCount(); the broadcast receiver only reacts while it is still -1.
	 */
	int messageId = -1;
	private long lastMessageId = -1;
	private boolean pending = false;
	/**
	 * Replaced as a whole, not merged, each time setExtraMessages() is called.
	 */
	public ArrayList<Message2> items = new ArrayList<>();

	private final int layoutId;
	private AQuery imageLoader;
	private TibbrUtils helper;
	private int conversationId;

	/**
	 * Alias of the adapter for code inside the anonymous Handler, where plain this would mean the
	 * Handler.
	 */
	final CommentDetailAdapter self;
	private boolean newMessagesShown = false;
	/**
	 * Set from the intent when the new-messages button is tapped and read by messageHandler, which
	 * clears it to null after the insert.
	 */
	Bundle extras;
	public boolean flag = false;

	/**
	 * The given list becomes the adapter's backing list, and conversation is the id that load()
	 * turns into the request URL. requestTag starts as the detail tag, so getView builds rows from
	 * the first call.
	 */
	public CommentDetailAdapter(final Context context, final ArrayList<Message2> elements, int conversation) {
		super(context, R.layout.tablet_list_row_comment_detail, elements);

		this.context = context;
		this.layoutId = R.layout.tablet_list_row_comment_detail;

		comments = elements;

		page = 1;
		self = this;
		helper = new TibbrUtils(this.context);
		listDelegate = null;
		imageLoader = new AQuery(context);
		this.conversationId = conversation;
		requestTag = "TIBBR_MESSAGE_DETAILS";

	}

	/**
	 * ArrayAdapter.clear() empties the shared list, so comments is emptied as well, and it
	 * notifies any attached list view.
	 */
	@Override
	public final void clearItems() {
		clear();
	}

	/**
	 * Despite the name, this only stores into the position field, which getFilterType() then
	 * returns.
	 */
	@Override
	public final void setTotalCount(final int position) {
		this.position = position;
	}

	/**
	 * The item must be a Message2; any other type fails the cast with a ClassCastException.
	 * Inserting at 0 puts the item at the top of the list.
	 */
	@Override
	public final void insertItem(final Object item, final int position) {
		insert((Message2) item, position);
	}

	/**
	 * Clears refreshing, so the next load() runs with caching off unless the certificate retry
	 * sets it again. A null list is ignored, and each element is appended on its own through
	 * ArrayAdapter.add.
	 */
	@Override
	public final void addItems(final ArrayList<?> items) {
		refreshing = false;
		if (items != null) {
			for (Message2 msg : (ArrayList<Message2>) items) {
				add(msg);
			}
		}
	}

	/**
	 * Builds a new MessageLoadTask on every call, passing this adapter as both data source and
	 * request delegate, and starts it on the message-by-id URL for conversationId. It must run
	 * after conversationId is set and after delegate is assigned, because delegate is copied into
	 * the task at this point.
	 */
	public final void load(final boolean force) {
		this.forceReload = force;

		loadTask = new MessageLoadTask(context, (IMessageDataSource) this, listDelegate, this);
		// Turns on the task's cache only when refreshing is true, which in the shown code is set
		// only by the certificate-error retry.
		loadTask.cacheEnabled = refreshing;
		page = 1;

		String url = TibbrUtils.buildFullUrl(ApiUrls.buildMessageByIdUrl(Integer.valueOf(conversationId)));

		// The external delegate is passed on as the task's requestDelegate, while this adapter
		// stays the delegate given to the constructor.
		loadTask.requestDelegate = CommentDetailAdapter.this.delegate;
		loadTask.execute(url, requestTag);

	}

	/**
	 * Returns the value most recently stored by setTotalCount(), or -1 if it has not been called.
	 */
	@Override
	public final int getFilterType() {
		return position;
	}

	/**
	 * Keeps the given list as-is, cast to Message2 elements, without copying it.
	 */
	@Override
	public final void setExtraMessages(final ArrayList<?> items) {
		this.items = (ArrayList<Message2>) items;
	}

	@Override
	public final int getItemCount() {
		return getCount();
	}

	/**
	 * Returns messageId rather than a count; it is -1 until something assigns the field.
	 */
	@Override
	public final int getMessageCount() {
		return messageId;
	}

	@Override
	public final int getPageSize() {
		return pageSize;
	}

	@Override
	public final int getPageNumber() {
		return page;
	}

	@Override
	public final String getListType() {
		return requestTag;
	}

	/**
	 * Reacts to a new-messages broadcast only when messageId is -1, the tag is "TIBBR_MESSAGES",
	 * the receiving context is MainActivity and the extra "nCount" is above 0. The wall button
	 * then reads, for example, "show 3 new Messages" when nCount is 3, and tapping it starts the
	 * insert.
	 */
	BroadcastReceiver newMessageReceiver = new BroadcastReceiver() {

		@Override
		public final void onReceive(final Context context, final Intent intent) {
			if (messageId == -1 && requestTag.equals("TIBBR_MESSAGES")) {

				if (context instanceof MainActivity) {
					if (intent.getIntExtra("nCount", 0) > 0) {
						((MainActivity) context).getMyWallNewMessagesButton();

						// The button getter is called again here because the hosting activity may
						// not have the button yet; with no button, the broadcast is dropped.
						if (((MainActivity) context).getMyWallNewMessagesButton() != null) {
							((MainActivity) context).getMyWallNewMessagesButton().setText(
									"show " + intent.getIntExtra("nCount", 0) + " new Messages");

							((MainActivity) context).getMyWallNewMessagesButton().setOnClickListener(new View.OnClickListener() {
								// Hides the button, stores the intent's extras for messageHandler,
								// scrolls the wall list to the top and then posts message 1 to
								// messageHandler.
								@Override
								public void onClick(View v) {
									v.setVisibility(View.GONE);
									newMessagesShown = true;
									// Must be set before the message is sent below, because
									// messageHandler reads the JSON from these extras.
									extras = intent.getExtras();
									((MainActivity) CommentDetailAdapter.this.context).myWallScreen.getListView().post(new Runnable() {

										// Posted to the list view so the scroll runs after any
										// layout pass already queued on it.
										@Override
										public void run() {

											((MainActivity) CommentDetailAdapter.this.context).myWallScreen.getListView().smoothScrollToPosition(0);
										}
									});
									// what = 1 is the only code messageHandler acts on.
									Message message = new Message();
									message.what = 1;
									messageHandler.sendMessage(message);
								}

							});
						}

					}
				}
			}

		}

	};

	/**
	 * On message 1, parses the JSON array stored under "newMessageMOdel" in extras and puts each
	 * message at the top, replacing any row with the same id. It then marks read state, refreshes
	 * the list and sends the newest message id to the server.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public final void handleMessage(final Message msg) {
			if (msg.what == 1) {
				try {

					long ids = AppSettings.getMywallId();
					// A malformed string raises a JSONException, caught at the bottom of this
					// handler, which then only prints the stack trace and leaves the list
					// unchanged.
					JSONArray jsonArray = new JSONArray(extras.getString("newMessageMOdel").toString());
					if (jsonArray.length() > 0) {
						int i = jsonArray.length();
						// Walks the array from last to first, inserting each at index 0, so the
						// array order is kept. For [A, B, C], C is inserted first, then B above
						// it, then A, leaving A, B, C at the top.
						while (i > 0) {
							Message2 msg2 = new Message2(jsonArray.getJSONObject(i - 1), context);
							// Uses >=, so a message with the same sort id as the stored one still
							// updates the stored message id. After the loop the stored values
							// belong to the highest sort id seen.
							if (msg2.sortId >= AppSettings.getMywallId()) {
								AppSettings.setMywallId(msg2.sortId);
								AppSettings.setMessageId(msg2.id);
							}

							ArrayAdapter adapter = self;
							// Removes only the first existing row with the same id (then breaks),
							// so the re-inserted copy does not show twice.
							if (!adapter.isEmpty()) {

								for (int j = 0; j < adapter.getCount(); j++) {
									if (msg2.id == ((Message2) adapter.getItem(j)).id) {
										remove((Message2) adapter.getItem(j));
										break;
									}
								}
							}
							insertItem(msg2, 0);

							i--;

						}
						// Marks only the row whose index equals the number of new messages as
						// "unread" and every other row as "read". With 3 new messages, rows 0 to 2
						// become read and row 3 becomes unread.
						int msgId = 0;
						for (; msgId < getCount(); msgId++) {
							if (msgId == jsonArray.length() && jsonArray.length() > 0) {
								getItem(msgId).readState = "unread";
							} else {
								getItem(msgId).readState = "read";
							}

						}
						// The insert and remove calls above have already notified; this call makes
						// the readState changes on existing rows visible too.
						CommentDetailAdapter.this.notifyDataSetChanged();
						CommentDetailAdapter.this.extras = null;
						// Sends the stored message id, just updated in the loop above, as the
						// last-read message with a PUT request.
						String url = TibbrUtils.buildFullUrl(ApiUrls.buildLastReadMessageUrl(
								AppSettings.getLoggedInUserId(), AppSettings.getMessageId()));
						ParamPutRequestTask getTask = new ParamPutRequestTask(context, null);
						getTask.execute("unreadMessageCall", url);

					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

		}

	};

	/**
	 * Used both as the Message.what value that triggers the dialog and as the value the Yes button
	 * checks again before retrying.
	 */
	int certificateErrorCode = 101;
	/**
	 * Shows a dialog that cannot be cancelled. Yes turns refreshing on and repeats load() with the
	 * earlier force flag; No logs the user out.
	 */
	private Handler certificateErrorHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);

			if (msg.what == certificateErrorCode) {

				final CommentDetailAdapter adapter = CommentDetailAdapter.this;
				final int errorCode = certificateErrorCode;
				try {

					// The dialog is built on the adapter's context, so that context has to be able
					// to host a dialog window; any failure to build or show it is printed and
					// swallowed below.
					AlertDialog.Builder alert = new AlertDialog.Builder(adapter.context);
					alert.setCancelable(false);

					alert.setTitle(adapter.context.getResources().getString(R.string.server_certificate_error_dialog_title));
					alert.setMessage(adapter.context.getResources().getString(R.string.server_certificate_error_dialog_message));

					alert.setPositiveButton(adapter.context.getResources().getString(R.string.yes_button),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {

									// errorCode was captured when the dialog was built, so the
									// retry runs only if the field still holds the same code when
									// Yes is tapped.
									if (errorCode == adapter.certificateErrorCode) {
										adapter.refreshing = true;
										adapter.load(adapter.forceReload);
									}

									dialog.dismiss();
								}
							});

					alert.setNegativeButton(adapter.context.getResources().getString(R.string.no_text_button),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									TibbrUtils.logout(adapter.context);
									dialog.dismiss();
								}
							});

					alert.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Builds a row only for the message-detail tag and otherwise returns convertView unchanged,
	 * even when it is null. It binds the author link, the body with hashtag, URL and mention
	 * links, the date, location, link previews, likes, reply count, images, file attachments and
	 * resource cards, in that order, resetting per-row views first because rows are reused.
	 */
	@Override
	public final View getView(final int position, final View convertView, final ViewGroup parent) {

		if (requestTag.equals("TIBBR_MESSAGE_DETAILS")) {
			View view = convertView;
			final CommentTabletViewHolder holder;

			// A new row is inflated, its views are looked up once and stored in a view holder kept
			// as the row's tag. Holder field names don't match their use: commentText gets the
			// author links, dateView the message body, titleView the creation time, timeLabel the
			// reply count and previewImage the delete trigger.
			if (view == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				view = inflater.inflate(layoutId, parent, false);

				holder = new CommentTabletViewHolder(context);
				holder.thumbnail = (ImageView) view.findViewById(R.id.reply_profileImage);
				holder.commentText = (LinkEnabledTextView) view.findViewById(R.id.reply_byUserName);
				holder.dateView = (TextView) view.findViewById(R.id.reply_tibMsg);
				holder.titleView = (TextView) view.findViewById(R.id.reply_createdAt);
				holder.statusView = (TextView) view.findViewById(R.id.userLocationText);
				holder.progressLayout = (RelativeLayout) view.findViewById(R.id.layoutForReply);
				holder.avatar = (ImageView) view.findViewById(R.id.showMapButton);
				holder.gallery = (Gallery) view.findViewById(R.id.gallery);

				holder.attachmentIcon = (ImageView) view.findViewById(R.id.singleImageAssetView);
				holder.headerLayout = (LinearLayout) view.findViewById(R.id.paggingContainer);
				holder.attachmentLayout = (LinearLayout) view.findViewById(R.id.fileAssetContainer);
				holder.attachmentScroll = (HorizontalScrollView) view.findViewById(R.id.linkContainerScroll);

				holder.likeLabel = (LinkEnabledTextView) view.findViewById(R.id.likeFirstNameTextView);
				holder.likersLabel = (LinkEnabledTextView) view.findViewById(R.id.likeSecondNameTextView);
				holder.andLabel = (TextView) view.findViewById(R.id.andTextView);
				holder.likesSeparator = (TextView) view.findViewById(R.id.likeThisTextView);
				holder.likeCountView = (TextView) view.findViewById(R.id.likeCountView);
				holder.timeLabel = (TextView) view.findViewById(R.id.replyCountView);
				holder.iconView = (ImageView) view.findViewById(R.id.showActionsMenu);
				holder.previewImage = (ImageView) view.findViewById(R.id.deleteTabletReply);
				holder.scrollView = (HorizontalScrollView) view.findViewById(R.id.resourcesContainer);

				view.setTag(holder);
			} else {
				// A reused row keeps its old holder; its author and date text are cleared so
				// nothing from the previous message shows while it is being rebound.
				holder = (CommentTabletViewHolder) view.getTag();
				holder.commentText.setText("");
				holder.titleView.setText("");
			}

			// Reads from comments, the same list the ArrayAdapter counts, so a position passed in
			// by the list view is in range.
			final Message2 msg = comments.get(position);

			CommentDetailAdapter tempAdapter = self;
			AQuery loader = imageLoader;

			if (msg != null) {
				try {

					holder.adapter = tempAdapter;
					holder.message = msg;

					// Everything that only some messages show is hidden first, because a reused
					// row still carries the visibility set for its previous message.
					holder.attachmentLayout.setVisibility(View.GONE);
					holder.gallery.setVisibility(View.GONE);
					holder.attachmentScroll.setVisibility(View.GONE);
					holder.attachmentIcon.setVisibility(View.GONE);
					holder.gallery.setVisibility(View.GONE);

					holder.headerLayout.setVisibility(View.GONE);
					holder.attachmentLayout.setVisibility(View.GONE);

					if (holder.attachmentLayout.getChildCount() > 0) {
						holder.attachmentLayout.removeAllViews();
					}

					ArrayList<Link> links = msg.links;
					ArrayList<Attachment> assets = msg.assets;
					ArrayList<GeoLocation> locations = msg.geoLocations;
					holder.likers = msg.likers;
					holder.author = msg.user;
					// Loads the author's avatar through an AQuery bound to this row (recycle),
					// rounded with radius 8 and kept in memory cache only. Any failure leaves the
					// old image and is ignored.
					if (holder.thumbnail != null) {

						try {
							AQuery aq = loader.recycle(view);
							ImageOptions op = new ImageOptions();
							op.round = 8;
							op.fileCache = false;
							op.memCache = true;

							String userUrl = TibbrUtils.extractUrlField(holder.author.profileImageUrl, 3);
							aq.id(holder.thumbnail).image(userUrl, op);

						} catch (Exception e) {
							// not much we can do, let's move along
						}

					}

					holder.thumbnail.setOnClickListener(holder.profileClickListener);

					if (convertView == null) { // once per row holder; a reused row's receiver is registered already
						holder.context.registerReceiver(holder.downloadReceiver, new IntentFilter(
								DownloadManager.ACTION_DOWNLOAD_COMPLETE));
					}

					// A new progress dialog is built on each bind; cancelling it removes the
					// holder's current download id from the DownloadManager.
					holder.progressDialog = new ProgressDialog(holder.context);
					holder.progressDialog.setMessage(holder.context.getResources().getString(R.string.loading_text));
					holder.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					holder.progressDialog.setProgress(0);
					holder.progressDialog.setIndeterminate(true);
					holder.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(final DialogInterface dialog) {
							holder.downloadManager.remove(holder.downloadId);
						}
					});

					// Assigned after the cancel listener is created, which is fine because the
					// listener reads holder.downloadManager only when the dialog is cancelled.
					holder.downloadManager = (DownloadManager) holder.context.getSystemService(Context.DOWNLOAD_SERVICE);

					if (holder.commentText != null) {
						String name;

						// Logins are HTML-escaped before they go into the anchor markup, so
						// characters such as < or ' in a login cannot break the link that
						// Html.fromHtml builds.
						String authorLogin = TextUtils.htmlEncode(String.valueOf(holder.author.login));

						// With a reply target the line reads "author > target", with one link per
						// user. For author id 7 and login u1, the link path ends in "/User/7/u1".
						if (msg.replyUser != null) {

							String replyLogin = TextUtils.htmlEncode(String.valueOf(msg.replyUser.login));

							name = "<a href='com.tibco.tibbr.android://tibbrtablet/User/" + holder.author.id + "/"
									+ authorLogin + "'> " + authorLogin + " </a>" + " &gt; "
									+ "<a href='com.tibco.tibbr.android://tibbrtablet/User/" + msg.replyUser.id + "/"
									+ replyLogin + "'> " + replyLogin + " </a>";

						} else {
							name = "<a href='com.tibco.tibbr.android://tibbrtablet/User/" + holder.author.id + "/"
									+ authorLogin + "'> " + authorLogin + " </a>";

						}

						// LinkMovementMethod makes the anchors tappable, and styleUrlSpans
						// restyles them; false is passed here and true for the message body.
						holder.commentText.setText(Html.fromHtml(name));
						holder.commentText.setMovementMethod(LinkMovementMethod.getInstance());

						holder.styleUrlSpans(holder.commentText, false);

					}

					// With mentions on, the body goes through three passes (hashtags, then URLs,
					// then mention tokens), each working on the previous pass's output; with
					// mentions off, only URLs are linked.
					if (AppSettings.isMentions()) {

						String content = "";

						// Uses richContent only when it differs from content, ignoring case and
						// surrounding spaces, and is not empty; otherwise the plain content is
						// used.
						if (!msg.content.trim().toString().equalsIgnoreCase(msg.richContent.trim().toLowerCase())) {

							if (msg.richContent.toString() != null && !msg.richContent.toString().equals("")) {
								content = msg.richContent;

								// Puts a space before each user mention token so a token attached
								// to the previous word is split off from it.
								if (content.toString().contains("@[User:")) {
									content = content.replace("@[User:", " @[User:");
								}

							} else {
								content = msg.content;
							}

						} else {
							if (msg.content.contains("http://")
									|| msg.content.contains("https://")) {
								// The regex "&nbsp;?" matches "&nbsp" with or without the trailing
								// semicolon, and each match becomes one space.
								content = msg.content.replaceAll("&nbsp;?", " ");
							} else {
								content = msg.content;
							}

						}

						content = TibbrUtils.stripHtmlParagraphs(content);
						// attachmentCount is set to the body length after paragraph tags are
						// stripped, not to a number of attachments.
						holder.attachmentCount = content.length();

						// For Hash tag
						StringBuffer sb = new StringBuffer();
						// Each hashtag becomes a link to the tag's messages; "#build_2" becomes an
						// anchor whose text and path both end in "#build_2". The character class
						// has no $ or \, so appendReplacement gets no group references from it.
						Pattern p = Pattern.compile("#([A-Za-z0-9_-]+)");
						Matcher m = p.matcher(content);

						while (m.find()) {
							m.appendReplacement(sb, "<a href='com.tibco.tibbr.android://tibbrtablet/messages/"
									+ m.group() + "'>" + m.group() + "</a>");
						}
						m.appendTail(sb);

						// For Url
						StringBuffer urlMatcherSB = new StringBuffer();
						Pattern urlPattern = Pattern
								.compile("((?i)\\b((((http|https|HTTPS?|ftp|file):\\/\\/)|www[.])|WWW[.])[-a-zA-Z0-9+&@#\\/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#\\/%=~_|])");
						Matcher urlMatcher = urlPattern.matcher(sb.toString());

						while (urlMatcher.find()) {
							urlMatcher.appendReplacement(urlMatcherSB, "<a href='com.tibco.tibbr.android://tibbr/url/"
									+ urlMatcher.group() + "'>" + urlMatcher.group() + "</a>");
						}
						urlMatcher.appendTail(urlMatcherSB);

						// Mentions
						StringBuffer buffer = new StringBuffer();
						// Matches tokens like "@[User:12|Name]": group 1 is the type, group 2 the
						// numeric id, group 3 the display name. User, Subject, Message and Group
						// become links to type/id/name; any other type is shown as bold text only.
						Pattern pattern = Pattern.compile("@\\[(.*?):(\\d+)\\|(.*?)\\]");
						Matcher matcher = pattern.matcher(urlMatcherSB.toString());

						while (matcher.find()) {
							if (!matcher.group(1).toString().equalsIgnoreCase("User")
									&& !matcher.group(1).toString().equalsIgnoreCase("Subject")
									&& !matcher.group(1).toString().equalsIgnoreCase("Message")
									&& !matcher.group(1).toString().equalsIgnoreCase("Group")) {
								// quoteReplacement makes any $ or \ in the display name appear as
								// literal text instead of a group reference.
								matcher.appendReplacement(buffer, Matcher.quoteReplacement("<b>" + matcher.group(3) + "</b>"));

							} else {
								matcher.appendReplacement(buffer, Matcher.quoteReplacement("<a href='com.tibco.tibbr.android://tibbrtablet/"
										+ matcher.group(1) + "/" + matcher.group(2) + "/" + matcher.group(3) + "'> "
										+ matcher.group(3) + " </a>"));

							}
						}

						matcher.appendTail(buffer);

						// Bodies longer than 1500 characters are cut, and a "continue" link to the
						// full message detail is added. The cut counts the markup added above, so
						// visible text can be shorter. For 1600 characters with the last space in
						// the first 1500 at index 1490, the first 1490 characters are shown.
						if (buffer.toString().length() > 1500) {

							String showMore = " (" + holder.context.getResources().getString(R.string.continue_text) + ")";

							String x = buffer.toString().substring(0, 1500);
							// Backs up to the last space so a word is not split; a cut with no
							// space keeps all 1500 characters.
							if (x.lastIndexOf(" ") >= 0) {
								x = x.substring(0, x.lastIndexOf(" "));
							}

							holder.dateView.setText(Html.fromHtml(x, null, new ListItemTagHandler()));

							holder.dateView.append(Html.fromHtml("<a href='com.tibco.tibbr.android://tibbr/messageDetail/"
									+ msg.id + "/" + true + "'>" + showMore + "</a>"));
							holder.dateView.setMovementMethod(LinkMovementMethod.getInstance());
							holder.styleUrlSpans(holder.dateView, true);

						} else {
							holder.dateView.setText(Html.fromHtml(buffer.toString(), null, new ListItemTagHandler()));
							holder.dateView.setMovementMethod(LinkMovementMethod.getInstance());
							holder.styleUrlSpans(holder.dateView, true);

						}

					} else {
						// Without mentions, the raw content gets URL links only, and the
						// 1500-character cut below does not back up to a space.
						holder.messageText = msg.content;
						holder.attachmentCount = holder.messageText.length();

						StringBuffer sb = new StringBuffer();
						Pattern p = Pattern
								.compile("((?i)\\b((((http|https|HTTPS?|ftp|file):\\/\\/)|www[.])|WWW[.])[-a-zA-Z0-9+&@#\\/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#\\/%=~_|])");
						Matcher m = p.matcher(holder.messageText);

						while (m.find()) {
							m.appendReplacement(sb, "<a href='com.tibco.tibbr.android://tibbr/url/" + m.group()
									+ "'>" + m.group() + "</a>");
						}
						m.appendTail(sb);

						if (holder.dateView != null) {
							if (sb.toString().length() > 1500) {

								String showMore = " (" + holder.context.getResources().getString(R.string.continue_text)
										+ ")";

								String x = sb.toString().substring(0, 1500);

								holder.dateView.setText(Html.fromHtml(x, null, new ListItemTagHandler()));
								holder.dateView.append(Html.fromHtml("<a href='com.tibco.tibbr.android://tibbr/messageDetail/"
										+ msg.id + "/" + true + "'>" + showMore + "</a>"));

								holder.dateView.setMovementMethod(LinkMovementMethod.getInstance());
								holder.styleUrlSpans(holder.dateView, true);

							} else {
								holder.dateView.setText(Html.fromHtml(sb.toString(), null, new ListItemTagHandler()));
								holder.dateView.setMovementMethod(LinkMovementMethod.getInstance());
								holder.styleUrlSpans(holder.dateView, true);

							}
						}

					}

					// Handlers for the row's popup and reply actions; the like trigger does
					// nothing here, because likes are handled by the count view's own click
					// listener below.
					holder.actionCallback = new CommentTabletViewHolder.PopupActionListener() {
						@Override
						public void triggerPopup(final View sender) {
							holder.listItemView = holder.iconView;
							holder.openActionMenu("messages");
						}

						@Override
						public void triggerReplyButton(final View sender) {
							holder.loadMessageDetailActivity(holder.message, true, sender);
						}

						@Override
						public void triggerlikeButton(final View sender) {
						}
					};

					// A long press on the body opens the same action menu as the delete icon,
					// after pointing listItemView at the icon view.
					holder.dateView.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(final View v) {
							holder.listItemView = holder.iconView;
							holder.openActionMenu("messages");
							return true;
						}
					});

					if (holder.titleView != null) {
						holder.titleView.setText(holder.networkUtils.formatEventDateTime(msg.createdAt));
					}

					// The holder keeps the message id in its replyCount field.
					holder.replyCount = msg.id;

					// The delete icon shows only when the server lists a "delete" action for this
					// message, and tapping it opens the popup menu.
					if (msg.actions.contains("delete")) {
						holder.previewImage.setVisibility(View.VISIBLE);
					} else {
						holder.previewImage.setVisibility(View.GONE);
					}

					holder.previewImage.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							holder.actionCallback.triggerPopup(v);

						}
					});

					// Each location in turn overwrites the holder's coordinates, so only the last
					// one in the list is shown. The label and map view show only when both its
					// latitude and longitude are non-zero, and tapping the label opens the map.
					if (locations != null) {
						for (int i = 0; i < locations.size(); i++) {
							GeoLocation loc = locations.get(i);
							holder.latitude = loc.latitude;
							holder.longitude = loc.longitude;
							holder.locationName = loc.place;
						}

						if (locations.size() > 0 && (holder.latitude != 0 && holder.longitude != 0 || holder.latitude != 0
								&& holder.longitude != 0)) {
							holder.avatar.setVisibility(View.VISIBLE);
							holder.statusView.setVisibility(View.VISIBLE);

							holder.statusView.setText(" " + holder.locationName);

							holder.statusView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									holder.loadMapActivity(v);

								}
							});
						} else {
							holder.avatar.setVisibility(View.GONE);
							holder.statusView.setVisibility(View.GONE);
							holder.statusView.setText("");

						}
					}

					// A new strip is built on each bind to hold one preview card per link; it is
					// put into attachmentScroll only if at least one card was added.
					LinearLayout linkLayout = new LinearLayout(holder.context);
					LinearLayout.LayoutParams layOutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.FILL_PARENT);
					layOutParams.rightMargin = 2;
					linkLayout.setBackgroundColor(holder.context.getResources().getColor(R.color.lighter_gray));
					linkLayout.setPadding(TibbrUtils.dipToPixels(holder.context.getResources(), 2),
							TibbrUtils.dipToPixels(holder.context.getResources(), 2), 0,
							TibbrUtils.dipToPixels(holder.context.getResources(), 2));
					linkLayout.setLayoutParams(layOutParams);

					if (linkLayout.getChildCount() > 0) {
						linkLayout.removeAllViews();
					}

					for (final Link link : links) {

						holder.attachmentScroll.setVisibility(View.VISIBLE);
						final View linkView = LayoutInflater.from(holder.context).inflate(R.layout.tablet_linkview, null);

						// Each card is half the screen width minus 50 pixels; on a 1280-pixel-wide
						// screen that is 640 - 50 = 590.
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
								(TibbrUtils.getScreenWidth(holder.context) / 2) - 50,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						linkView.setLayoutParams(params);

						ImageView linkImageView = (ImageView) linkView.findViewById(R.id.linkthunmbnailPreview);
						TextView title = (TextView) linkView.findViewById(R.id.linkTitle);
						TextView linkText = (TextView) linkView.findViewById(R.id.linkUrl);
						TextView description = (TextView) linkView.findViewById(R.id.linkDescription);

						final String linkUrl = link.url;
						title.setText(link.title);

						// Vimeo and YouTube links show their description and a thumbnail; other
						// links show the description plus either a preview image or underlined
						// text.
						if (linkUrl.contains("vimeo") || linkUrl.contains("youtube")) {
							linkImageView.setVisibility(View.VISIBLE);
							description.setVisibility(View.VISIBLE);
							description.setEllipsize(TextUtils.TruncateAt.END);
							description.setText(link.description);
							if (linkUrl.contains("vimeo")) {

								try {
									// Takes the last path segment, slash included, so a link
									// ending in "/123" produces a request ending in "/123.json".
									// The session's first bitmap is shown until ImageLoadTask
									// loads the thumbnail.
									int index = linkUrl.lastIndexOf("/");
									String urlEnd = linkUrl.substring(index, linkUrl.length());

									String url = AppSettings.getUrlScheme() + "vimeo.com/api/v2/video"
											+ urlEnd + ".json";

									linkImageView.setVisibility(View.VISIBLE);
									try {
										linkImageView.setImageBitmap(holder.session.firstBitmap);
									} catch (OutOfMemoryError e) {
										e.printStackTrace();

									} catch (Exception e) {
										e.printStackTrace();

									}

									if (urlEnd != null) {
										ImageLoadTask task = new ImageLoadTask(holder.context);
										task.execute(url, linkImageView);
									}

								} catch (Exception e) {
									e.printStackTrace();

								}

							} else if (linkUrl.contains("youtube")) {

								try {
									AQuery aq = loader.recycle(view);
									Bitmap defaultBitmap = aq.getCachedImage(R.drawable.ic_missing_video);
									// Loads the preview with memory cache off and file cache on,
									// using the missing-video drawable both as fallback and as the
									// image shown while loading.
									aq.id(linkImageView).image(link.previewImage, false, true, 0,
											R.drawable.ic_missing_video, defaultBitmap, 0);
								} catch (Exception e) {
									// not much we can do, let's move along
								}

							}

							linkText.setText(linkUrl);

						} else {
							description.setVisibility(View.VISIBLE);
							description.setEllipsize(TextUtils.TruncateAt.END);
							description.setText(link.description);

							// Links that point at message, subject, user or group pages on the
							// configured domain show underlined text instead of a loaded preview
							// image.
							if (!link.url.toString().trim()
									.contains(AppSettings.getDomainName() + "/tibbr/#!/messages/")
									&& !link.url.toString().trim()
											.contains(AppSettings.getDomainName() + "/m/#/message-id/")
									&& !link.url.toString()
											.contains(AppSettings.getDomainName() + "/tibbr/#!/subjects/")
									&& !link.url.toString()
											.contains(AppSettings.getDomainName() + "/m/#/subjects/")
									&& !link.url.toString().contains(AppSettings.getDomainName() + "/m/#/users/")
									&& !link.url.toString().contains(AppSettings.getDomainName() + "/tibbr/#!/users/")
									&& !link.url.toString().contains(AppSettings.getDomainName() + "/m/#/groups/")
									&& !link.url.toString().contains(AppSettings.getDomainName() + "/tibbr/#!/groups/")) {

								try {
									AQuery aq = loader.recycle(view);
									Bitmap defaultBitmap = aq.getCachedImage(R.drawable.ic_link_icon);
									aq.id(linkImageView).image(link.previewImage, false, true, 0, R.drawable.ic_link_icon,
											defaultBitmap, 0);

								} catch (Exception e) {
									// not much we can do, let's move along
								}

								linkText.setText(linkUrl);

							} else {
								linkText.setText(TibbrUtils.underlineText(linkUrl));
							}
							linkView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {

									String url = "";
									url = linkUrl;
									if (!linkUrl.startsWith("http://")
											&& !linkUrl.startsWith("https://")) {
										url = "http://" + linkUrl;
									}
									if (url != null) {
										TibbrUtils.openWebView(url, holder.context);

									} else {
										TibbrUtils.openWebView(linkUrl, holder.context);
									}
								}
							});

						}

						linkLayout.addView(linkView);
					}

					// Old link cards from the row's previous message are removed before the new
					// strip is added.
					if (holder.attachmentScroll.getChildCount() > 0) {
						holder.attachmentScroll.removeAllViews();
					}

					if (linkLayout.getChildCount() > 0) {
						holder.attachmentScroll.addView(linkLayout);
					}

					holder.refreshLikes();

					// Tapping the like count sends the like, hides the count and sets isLiking on
					// the holder.
					holder.likeCountView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							holder.likeThis();
							holder.likeCountView.setVisibility(View.INVISIBLE);
							holder.isLiking = true;

						}
					});

					// The reply count view is hidden on every bind, but its icon and text are
					// still set: the multiple-reply icon and the number when repliesCount > 0,
					// otherwise the single icon and no text.
					holder.timeLabel.setVisibility(View.GONE);
					if (msg.repliesCount > 0) {
						holder.timeLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_multiple_reply, 0, 0, 0);
						holder.timeLabel.setText("" + msg.repliesCount);
					} else {
						holder.timeLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_reply, 0, 0, 0);
						holder.timeLabel.setText("");
					}

					holder.iconView.setVisibility(View.GONE);

					// From Android 4.1 up, images come from the message's resource lists; below
					// that, from its asset lists. Two or more images go into a swipeable gallery
					// with one dot per image, and exactly one goes into attachmentIcon.
					if (msg.imageTitles.size() > 0) {

						if (holder.androidVersion >= Float.valueOf("4.1")) {
							holder.assets = msg.imageResources;
							holder.fileResources = msg.fileResources;
						} else {
							holder.attachments = msg.imageAssets;
							holder.attachmentList = msg.assets;

						}

						holder.fileNames = msg.imageTitles;
						holder.selectedUsers = msg.imageUrls;

						DisplayMetrics metrics = holder.context.getResources().getDisplayMetrics();
						int width = metrics.widthPixels;
						int height = metrics.heightPixels;

						if (msg.imageTitles.size() > 1) {
							try {
								// Builds one full URL per entry of imageTitles into filePaths and
								// one per entry of imageUrls into fileUrls, each with
								// "?disposition=inline" added.
								holder.filePaths = new String[holder.fileNames.size()];

								for (int i = 0; i < holder.fileNames.size(); i++) {
									holder.filePaths[i] = TibbrUtils.buildFullUrl(holder.fileNames.get(i)
											+ "?disposition=inline");
								}

								holder.fileUrls = new String[holder.selectedUsers.size()];

								for (int i = 0; i < holder.selectedUsers.size(); i++) {
									holder.fileUrls[i] = TibbrUtils.buildFullUrl(holder.selectedUsers.get(i)
											+ "?disposition=inline");

								}

								if (holder.androidVersion >= Float.valueOf("4.1")) {
									holder.tabletHelper = new ImageGalleryAdapter(holder.context, loader, holder.filePaths,
											holder.fileUrls, msg.resources, false);
								} else {
									holder.tabletHelper = new ImageGalleryAdapter(holder.context, loader, holder.filePaths,
											holder.fileUrls, msg.imageAssets, false);
								}

								holder.gallery.setAdapter(holder.tabletHelper);
								holder.gallery.setSpacing(holder.networkUtils.dpToPx(10));
								// Starts the gallery on its second item; this branch only runs
								// when there are at least two images.
								holder.gallery.setSelection(1);
								holder.gallery.setVisibility(View.VISIBLE);
								holder.gallery.setFocusable(false);
								holder.gallery.setFocusableInTouchMode(false);

								// One navigation dot is added per gallery item, and the dots from
								// the previous bind are removed first.
								holder.selectedIndex = holder.gallery.getAdapter().getCount();
								holder.thumbnails = new ImageView[holder.selectedIndex];
								if (holder.headerLayout.getChildCount() > 0) {
									holder.headerLayout.removeAllViews();
								}

								LinearLayout.LayoutParams imgegViewLayoutParams = new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
								imgegViewLayoutParams.setMargins(7, 0, 7, 0);

								holder.headerLayout.setVisibility(View.VISIBLE);

								for (int i = 0; i < holder.selectedIndex; i++) {
									holder.thumbnails[i] = new ImageView(holder.context);
									holder.thumbnails[i].setLayoutParams(imgegViewLayoutParams);
									holder.thumbnails[i].setImageResource(R.drawable.ic_image_nav_dot);
									holder.headerLayout.addView(holder.thumbnails[i]);

								}

								holder.gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

									@Override
									public void onItemSelected(final AdapterView< ? > parent, final View view,
											final int position, final long id) {
										// Clears the old highlight first, then highlights the dot
										// for the selected item, but only when the selection is
										// valid and within the dot array.
										holder.removePreviousChecked();
										holder.currentIndex = holder.gallery.getSelectedItemPosition();

										if (holder.currentIndex != Gallery.INVALID_POSITION
												&& holder.currentIndex < holder.thumbnails.length) {
											holder.thumbnails[holder.currentIndex].setImageResource(R.drawable.ic_image_nav_dot_highlight);
										}

									}

									@Override
									public void onNothingSelected(final AdapterView< ? > parent) {

									}
								});

								holder.gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

									@Override
									public void onItemClick(final AdapterView< ? > parent, final View view, final int position,
											final long id) {
										// Tapping a gallery image opens the magnified view for
										// this message.
										holder.magnifyImage(view, msg);

									}
								});

							} catch (Exception e) {
								// not much we can do, let's move along
							}

						} else if (msg.imageTitles.size() == 1) {
							holder.attachmentIcon.setVisibility(View.VISIBLE);

							// The single-image path requests two images into the same view.
							// lastUrl (from imageUrls) is loaded first, then fileUrl (from
							// imageTitles) at half the screen width; both requests carry the auth
							// token and client key headers and use file cache only.
							String fileUrl = TibbrUtils.buildFullUrl(holder.fileNames.get(0) + "?disposition=inline");

							holder.lastUrl = TibbrUtils.buildFullUrl(holder.selectedUsers.get(0) + "?disposition=inline");
							BitmapAjaxCallback ir = new BitmapAjaxCallback();

							ir.header("auth_token", AppSettings.getActiveAccessToken()).header("client_key", AppSettings.getClientKey());

							ir.memCache(false).fileCache(true);

							ir.url(holder.lastUrl);

							new AQuery(holder.attachmentIcon).image(ir);

							if (holder.androidVersion >= Float.valueOf("4.1")) {

								// Images at least 200 by 200 pixels are center-cropped; smaller
								// ones get a border and are centered without scaling up.
								if (holder.fileResources.get(0).previewWidth >= 200
										&& holder.fileResources.get(0).previewHeight >= 200) {
									holder.attachmentIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);

									BitmapAjaxCallback ir1 = new BitmapAjaxCallback() {
										@Override
										public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
											iv.setImageBitmap(bm);
										}
									};
									ir1.header("auth_token", AppSettings.getActiveAccessToken()).header("client_key",
											AppSettings.getClientKey());
									ir1.url(fileUrl);

									ir1.memCache(false).fileCache(true).targetWidth(TibbrUtils.getScreenWidth(holder.context) / 2);

									new AQuery(holder.attachmentIcon).image(ir1);

								} else {

									// setBackground exists from Android 4.1 (API 16), which
									// matches the version check; the branch for older versions
									// uses setBackgroundDrawable.
									holder.attachmentIcon.setBackground(holder.context.getResources().getDrawable(
											R.drawable.background_border_image));
									holder.attachmentIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

									BitmapAjaxCallback ir1 = new BitmapAjaxCallback() {
										@Override
										public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
											iv.setImageBitmap(bm);
										}
									};
									ir1.header("auth_token", AppSettings.getActiveAccessToken()).header("client_key",
											AppSettings.getClientKey());
									ir1.url(fileUrl);

									ir1.memCache(false).fileCache(true).targetWidth(TibbrUtils.getScreenWidth(holder.context) / 2);

									new AQuery(holder.attachmentIcon).image(ir1);

								}

							} else if (holder.attachmentList.get(0).width >= 200
									&& holder.attachmentList.get(0).height >= 200) {
								holder.attachmentIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);

								BitmapAjaxCallback ir1 = new BitmapAjaxCallback() {
									@Override
									public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
										iv.setImageBitmap(bm);
									}
								};
								ir1.header("auth_token", AppSettings.getActiveAccessToken()).header("client_key",
										AppSettings.getClientKey());
								ir1.url(fileUrl);

								ir1.memCache(false).fileCache(true).targetWidth(TibbrUtils.getScreenWidth(holder.context) / 2);

								new AQuery(holder.attachmentIcon).image(ir1);

							} else {

								holder.attachmentIcon.setBackgroundDrawable(holder.context.getResources().getDrawable(
										R.drawable.background_border_image));
								holder.attachmentIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

								BitmapAjaxCallback ir1 = new BitmapAjaxCallback() {
									@Override
									public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
										iv.setImageBitmap(bm);
									}
								};
								ir1.header("auth_token", AppSettings.getActiveAccessToken()).header("client_key",
										AppSettings.getClientKey());
								ir1.url(fileUrl);

								ir1.memCache(false).fileCache(true).targetWidth(TibbrUtils.getScreenWidth(holder.context) / 2);

								new AQuery(holder.attachmentIcon).image(ir1);

							}

							holder.attachmentIcon.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {

									holder.magnifyImage(v, msg);

								}
							});

						}

					} else {
						holder.attachmentIcon.setVisibility(View.GONE);
					}

					if (holder.androidVersion >= Float.valueOf("4.1")) {
						// Non-image files become attachment rows: from Android 4.1 up, only native
						// file resources with a known content type; below that, any asset whose
						// content type is set and does not contain "image".
						for (FileResource resource : msg.fileResources) {
							if (resource.guid != null && resource.guid.equalsIgnoreCase("tibbr_native_files")
									&& resource.fileContentType != null) {
								if (!resource.fileContentType.contains("image")) {
									holder.addAttachmentView(holder.context, resource);
								}
							}
						}

					} else {
						for (Attachment attachment : assets) {

							if (attachment.contentType != null && !attachment.contentType.contains("image")) {
								holder.addAttachmentView(holder.context, attachment);
							}
						}
					}

					// Builds a screen-wide card for each "og:file" resource, with its app icon, a
					// file-type icon, its name and one button per action link. Other resource
					// types are inflated but never added to the strip.
					if (holder.message.resources != null) {
						if (holder.message.resources.size() > 0) {

							if (holder.scrollView.getChildCount() > 0) {
								holder.scrollView.removeAllViews();
							}

							LinearLayout resources = new LinearLayout(holder.context);
							LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

							param.rightMargin = 2;

							resources.setBackgroundColor(holder.context.getResources().getColor(R.color.lighter_gray));
							resources.setPadding(TibbrUtils.dipToPixels(holder.context.getResources(), 2),
									TibbrUtils.dipToPixels(holder.context.getResources(), 2),
									TibbrUtils.dipToPixels(holder.context.getResources(), 2),
									TibbrUtils.dipToPixels(holder.context.getResources(), 2));
							resources.setLayoutParams(param);

							int count = holder.message.resources.size();
							holder.scrollView.setVisibility(View.VISIBLE);

							if (resources.getChildCount() > 0) {
								resources.removeAllViews();
							}

							for (int index = 0; index < count; index++) {

								holder.scrollView.setVisibility(View.VISIBLE);
								float screenwidth = TibbrUtils.getScreenWidth(holder.context);
								LayoutInflater resourceViewInflater = LayoutInflater.from(holder.context);
								View resourceView = resourceViewInflater.inflate(R.layout.view_tibbr_resources, null);

								RelativeLayout.LayoutParams resParam = new RelativeLayout.LayoutParams((int) screenwidth,
										RelativeLayout.LayoutParams.WRAP_CONTENT);
								resParam.rightMargin = 2;

								resourceView.setLayoutParams(resParam);

								ImageView thumbImage = (ImageView) resourceView.findViewById(R.id.resourceImage);
								ImageView resourceImage = (ImageView) resourceView.findViewById(R.id.resourceTypeImage);
								TextView resourceName = (TextView) resourceView.findViewById(R.id.resourceDescription);

								/*
								 * To add actions
								 */
								FlowLayout flowLayout = (FlowLayout) resourceView.findViewById(R.id.resourcesActionContainer);
								flowLayout.setVisibility(View.GONE);

								// Each action button passes the resource index and the action
								// index to the holder's resource-action callback; the label is
								// padded with two spaces on each side.
								if (holder.message.resources.get(index).actionLinks.size() > 0) {

									flowLayout.setVisibility(View.VISIBLE);
									if (flowLayout.getChildCount() > 0) {
										flowLayout.removeAllViews();
									}

									for (int j = 0; j < holder.message.resources.get(index).actionLinks.size(); j++) {

										LayoutInflater inflater = LayoutInflater.from(holder.context);
										final View buttonView = inflater.inflate(R.layout.view_button, null);

										Button btn = (Button) buttonView.findViewById(R.id.res);
										btn.setVisibility(View.VISIBLE);
										btn.setText("  " + holder.message.resources.get(index).actionLinks.get(j).label + "  ");

										final int idIndex = index;
										final int resourceId = j;
										btn.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {

												holder.actionCallbackOnResources.triggerActionMenuOfResources(v, idIndex, resourceId);

											}
										});
										flowLayout.addView(buttonView);
									}

								}

								if (holder.message.resources.get(index).type.equalsIgnoreCase("og:file")) {

									if (holder.message.resources.get(index).appIconUrl != null) {
										AQuery aq = loader.id(thumbImage);
										String url = holder.message.resources.get(index).appIconUrl;
										aq.image(TibbrUtils.buildFullUrl(TibbrUtils.extractUrlField(url, 1)));
									}

									// The file-type icon is chosen from the file name, or from the
									// title when there is no name, and falls back to the unknown
									// icon when both are blank; the name text follows the same
									// order.
									if (holder.message.resources.get(index).fileName != null
											&& holder.message.resources.get(index).fileName.trim().length() > 0) {

										CommentTabletViewHolder.setFileIcon(resourceImage, holder.message.resources.get(index)
												.fileName, holder.message.resources.get(index).fileContentType);

									} else if (holder.message.resources.get(index).title != null
											&& holder.message.resources.get(index).title.trim().length() > 0) {

										CommentTabletViewHolder.setFileIcon(resourceImage, holder.message.resources.get(index)
												.title, holder.message.resources.get(index).fileContentType);

									} else {
										AQuery aq = loader.id(resourceImage);
										aq.image(R.drawable.ic_icon_unknown);
									}

									if (holder.message.resources.get(index).fileName != null
											&& holder.message.resources.get(index).fileName.trim().length() > 0) {
										resourceName.setText(holder.message.resources.get(index).fileName);

									} else if (holder.message.resources.get(index).title != null
											&& holder.message.resources.get(index).title.trim().length() > 0) {
										resourceName.setText(holder.message.resources.get(index).title);
									}

									resources.addView(resourceView);
								}
							}

							holder.scrollView.setFocusable(false);
							holder.scrollView.setFocusableInTouchMode(false);
							// The strip is added only when at least one file card was built; the
							// scroll view has already been set visible above either way.
							if (resources.getChildCount() > 0) {
								holder.scrollView.addView(resources);
							}

						} else {
							holder.scrollView.setVisibility(View.GONE);

						}
					} else {
						holder.scrollView.setVisibility(View.GONE);
					}

				} catch (Exception e) {
					// Any failure while binding is logged and reported, and then the hosting
					// activity is closed, which requires the adapter's context to be an Activity.
					holder.networkUtils.logExceptionReport(holder.tag, e);
					Log.e(holder.tag, e.toString());
					((Activity) holder.context).finish();
				}
			}

			comments.size();
			return view;
		}
		// Reached only when requestTag is not the detail tag; the list view then gets back the
		// view it passed in, which may be null.
		return convertView;
	}

	/**
	 * Only an Exception whose message contains "No peer certificate" shows the certificate dialog;
	 * other errors are ignored. A non-Exception error object fails the cast.
	 */
	@Override
	public final void onRequestFailed(Object error, IURLRequest request) {
		if (error != null) {
			Exception e = (Exception) error;
			if (e != null && e.getMessage() != null && e.getMessage().contains("No peer certificate")) {
				this.certificateErrorHandler.sendEmptyMessage(certificateErrorCode);
			}
		}
	}

	/**
	 * Nothing is done here when a request finishes.
	 */
	@Override
	public final void onRequestFinished(IURLRequest request) {
	}
}
