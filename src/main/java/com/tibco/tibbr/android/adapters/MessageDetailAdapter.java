/*
 * Turns a list of Message2 comments into rows of a message-detail list, and also serves as the
 * data source and request delegate for MessageRequestTask. loadMessages requests the one message
 * id given at construction. addItems, insertItem and clearItems change the ArrayAdapter's backing
 * list, which is the list getView reads from. getView binds each row through a CommentViewHolder:
 * author links, linked message text, likes, location, links, image gallery, file attachments and
 * resource cards. A broadcast receiver and a Handler turn new-message notices into insertions at
 * the top, and turn failures naming a missing peer certificate into a retry-or-logout dialog.
 */
package com.tibco.tibbr.android.adapters;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.model.Attachment;
import com.tibco.tibbr.android.model.FileResource;
import com.tibco.tibbr.android.model.GeoLocation;
import com.tibco.tibbr.android.model.Link;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.controllers.MainActivity;
import com.tibco.tibbr.android.request.ImageLoadTask;
import com.tibco.tibbr.android.request.MessageRequestTask;
import com.tibco.tibbr.android.request.ParamPutRequestTask;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.IMessageDataSource;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.controllers.helpers.ImageGalleryAdapter;
import com.tibco.tibbr.android.controllers.helpers.ListItemTagHandler;
import com.tibco.tibbr.android.ui.FlowLayout;
import com.tibco.tibbr.android.ui.LinkEnabledTextView;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.views.CommentViewHolderCopyActionModeCallback;
import com.tibco.tibbr.android.views.CommentViewHolder;
import com.tibco.tibbr.android.views.CommentViewHolderCopyTextLongClickListener;
import com.tibco.tibbr.android.views.CommentViewHolderDeleteClickListener;
import com.tibco.tibbr.android.views.CommentViewHolderDownloadCancelListener;
import com.tibco.tibbr.android.views.CommentViewHolderGalleryItemClickListener;
import com.tibco.tibbr.android.views.CommentViewHolderGalleryItemSelectedListener;
import com.tibco.tibbr.android.views.LikeClickListener;
import com.tibco.tibbr.android.views.CommentViewHolderLinkClickListener;
import com.tibco.tibbr.android.views.CommentViewHolderLocationClickListener;
import com.tibco.tibbr.android.views.CommentViewHolderResourceActionClickListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MessageDetailAdapter extends ArrayAdapter<Message2> implements IMessageDataSource, IRequestDelegate, Serializable {

	private MessageRequestTask requestTask;
	/**
	 * Used both as the Handler message code for the certificate dialog and as the error code the
	 * retry listener compares against. It must stay different from 1, the new-messages code, or
	 * one message would run both Handler branches.
	 */
	int certificateErrorCode = 101;
	/**
	 * Listener that responds to list events (items clicked etc..).
	 */
	
	public IListDelegate listDelegate;
	/**
	 * Extras of the new-messages broadcast, kept from the banner tap until the Handler reads their
	 * newMessageMOdel JSON. The Handler clears it afterwards, so it must be set again before each
	 * what == 1 message.
	 */
	Bundle pendingExtras;
	private boolean refreshPending = false;
	public boolean hasMore;

	String listType;	

	private TibbrUtils utils;	

	/**
	 * Reported through getPageSize; it is static, so every instance shares it.
	 */
	private static int pageSize = 5;
	/** Current page at this stage in the list */
	int page = 1;
	/**
	 * Starts at -1; the new-messages receiver only acts while it is -1, and getMessageCount
	 * returns it.
	 */
	int position = -1;
	public int selectedPosition = -1;
	/**
	 * Reference to this adapter used inside the anonymous Handler, where a bare this would mean
	 * the inner object.
	 */
	final MessageDetailAdapter self;
	/**
	 * Copied into the request task's refresh flag by loadMessages; addItems clears it and the
	 * certificate retry sets it.
	 */
	boolean endReached;
	private long lastId = -1L;
	/**
	 * Template layout id to use
	 */
	private final int rowLayoutId;

	private int messageId;

	/**
	 * Event listener
	 */
	public IRequestDelegate delegate;

	/**
	 * All data items for this adapter
	 */
	private ArrayList<Message2> comments;
	private boolean hasData = false;
	/**
	 * Last value passed to loadMessages, reused by the certificate retry so the retried load keeps
	 * the same mode.
	 */
	boolean reloading;

	/**
	 * Replaced wholesale by setExtraMessages; getView does not read it.
	 */
	public ArrayList<Message2> items = new ArrayList<Message2>();
	private AQuery imageLoader;
	Context context;

	// Shows a "new messages" banner on the main screen and loads the new messages when it is tapped
	BroadcastReceiver newMessagesReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {
			// The context tested here is the onReceive parameter, which shadows the adapter's
			// field. The banner is only offered for the TIBBR_MESSAGES list of a MainActivity,
			// while position is -1, and only with a positive nCount extra (a missing extra counts
			// as 0).
			if (position == -1 && listType.equals("TIBBR_MESSAGES") && context instanceof MainActivity
					&& intent.getIntExtra("nCount", 0) > 0) {
				((MainActivity) context).getMyWallNewMessagesButton();
				// The button may be absent, so a null result skips the banner; otherwise its label
				// shows the count, e.g. nCount 3 gives "show 3 new Messages".
				if (((MainActivity) context).getMyWallNewMessagesButton() != null) {
					((MainActivity) context).getMyWallNewMessagesButton().setText("show " + intent.getIntExtra("nCount", 0) + " new Messages");
					((MainActivity) context).getMyWallNewMessagesButton().setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							view.setVisibility(View.GONE);
							refreshPending = true;
							// The extras must be stored before message 1 is queued, since the
							// Handler parses them when that message is handled.
							pendingExtras = intent.getExtras();
							scrollToTop();
							Message message = new Message();
							message.what = 1;
							handler.sendMessage(message);
						}
					});
				}
			}
		}
	};

	/**
	 * Runs on the looper of the thread that created the adapter. what == 1 merges the stored new
	 * messages into the top of the list, and what == certificateErrorCode shows the certificate
	 * dialog; the two checks are independent ifs, not else-branches.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			if(msg.what == 1){
				try {

					AppSettings.getMywallId();	
					JSONObject jsonObj = null;
					JSONArray array;

					// newMessageMOdel holds a JSON array of messages. A parse failure is caught
					// below, and elements already inserted before a failing one stay in the list.
					array = new JSONArray(pendingExtras.getString("newMessageMOdel").toString());

					if(array.length()>0){
						// Walks the array from last to first and inserts each item at index 0, so
						// the top rows end up in the array's order. For [A, B, C], C goes in
						// first, then B above it, then A, giving A, B, C.
						for (int i = array.length(); i > 0 ; i--) {
							jsonObj = array.getJSONObject(i - 1);						

							Message2 modelList = new  Message2(jsonObj, context);

							// Keeps the highest sortId seen in AppSettings, together with that
							// message's id, which the last-read call below uses; an equal sortId
							// also replaces the stored pair.
							if(modelList.sortId >=  AppSettings.getMywallId()){
								AppSettings.setMywallId(modelList.sortId);
								AppSettings.setMessageId(modelList.id);
							}
							MessageDetailAdapter adapter = self;
							if (!adapter.isEmpty())
							{

								// Drops the first existing row with the same id, so a message
								// already shown is moved to the top rather than listed twice.
								for (int j = 0; j < adapter.getCount(); j++) {
									if(modelList.id == (adapter.getItem(j)).id){
										self.remove(adapter.getItem(j));
										break;
									}
								}
							}

							self.insertItem(modelList, 0);
						}
						// Marks only the row at index array.length unread and every other row
						// read. With 3 new messages and no repeated ids in the array, index 3 is
						// the first row below the inserted block.
						for (int i = 0; self.getCount() > i; i++) {
							if(i == array.length() && array.length()>0){
								self.getItem(i).readState = "unread";
							}
							else{
								self.getItem(i).readState = "read";
							}
						}
						self.notifyDataSetChanged();
						pendingExtras = null;

						// Sends the stored message id to the last-read URL for the logged-in user
						// through ParamPutRequestTask, passing null as its second argument.
						final String url = TibbrUtils.buildFullUrl(ApiUrls.buildLastReadMessageUrl(AppSettings.getLoggedInUserId(), (long) AppSettings.getMessageId()));
						final ParamPutRequestTask request = new ParamPutRequestTask(context, null);			

						request.execute("unreadMessageCall",url);
					}		
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}			
			if(msg.what  == certificateErrorCode){
				showCertifcateAlertDialog(certificateErrorCode);
			}	
		}
	};
	
	/**
	 * Builds a dialog where Yes retries through CertificateRetryListener with the given code and
	 * No logs out through CertificateSettingsListener. Any exception while building or showing it
	 * is printed, and the dialog is skipped.
	 */
	private void showCertifcateAlertDialog(int errorCode) {
		try{
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.context);
			// Not cancelable, so the user must pick one of the two buttons.
			alertDialog.setCancelable(false);
			alertDialog.setTitle(context.getResources().getString(R.string.server_certificate_error_dialog_title));
			alertDialog.setMessage(context.getResources().getString(R.string.server_certificate_error_dialog_message));
			alertDialog.setPositiveButton(context.getResources().getString(R.string.yes_button), new CertificateRetryListener(this,errorCode));
			alertDialog.setNegativeButton(context.getResources().getString(R.string.no_text_button),new CertificateSettingsListener(this));
			alertDialog.show();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Assumes the context is a MainActivity with a myWallScreen. The scroll is posted to the list
	 * view, so it runs from that view's message queue rather than immediately.
	 */
	private void scrollToTop() {
		((MainActivity) this.context).myWallScreen.getListView().post(new ScrollToTopTask(this));
	}

	/**
	 * Null passes through; otherwise HTML special characters are encoded, e.g. "A&B" becomes
	 * "A&amp;B", so a name cannot break the anchor markup around it.
	 */
	private static String escapeHtml(String text) {
		return text == null ? null : TextUtils.htmlEncode(text);
	}

	/**
	 * setTotalCount stores its argument in selectedPosition, and getFilterType returns that same
	 * field.
	 */
	@Override
	public void setTotalCount(int position){
		this.selectedPosition = position;
	}

	@Override
	public int getFilterType(){
		return this.selectedPosition;
	}

	/**
	 * The comments list is handed to ArrayAdapter as its backing list and is also what getView
	 * indexes. The list type is fixed to TIBBR_MESSAGE_DETAILS, which getView requires to build
	 * rows.
	 */
	public MessageDetailAdapter(Context context,  ArrayList<Message2> comments, int messageId ) {
		super(context, R.layout.list_row_comment_detail, comments);
		this.context = context;
		this.rowLayoutId = R.layout.list_row_comment_detail;
		this.comments = comments;
		this.page = 1;
		this.self = this;
		this.utils = new TibbrUtils(context);
		this.listDelegate = null;
		this.imageLoader = new AQuery(context);
		this.messageId = messageId;
		this.listType = "TIBBR_MESSAGE_DETAILS";
	}


	/**
	 * Clear all items
	 */
	@Override
	public void clearItems() {

		this.clear();
	}

	/**
	 * Adds the supplied data to the list
	 * @param items Items to add data from.
	 */
	@Override
	public void addItems(ArrayList<?> items) {

		// Clearing endReached first means the next loadMessages request is sent with refresh off.
		this.endReached = false;
		
		// A null list adds nothing. Elements are cast to Message2 as they are read, so any other
		// element type throws at that element.
		if (items != null) {
			for (Message2 message : (ArrayList<Message2>) items) {
				this.add(message);
			}	
		}
	}
	
	/**
	 * The item must be a Message2 or the cast throws; index 0 puts it at the top of the list.
	 */
	@Override
	public void insertItem(Object item, int index){
		insert((Message2)item, index);
	}

	/**
	 * Each call builds a fresh MessageRequestTask, passing this adapter twice along with
	 * listDelegate, and requests the one message with the constructor's messageId under this
	 * adapter's list type.
	 */
	public void loadMessages(boolean reload) {
		this.reloading = reload;
		this.requestTask = new MessageRequestTask(this.context, this, this.listDelegate, this);
		// The refresh flag takes endReached as it is at call time: false after addItems, true
		// after a certificate retry.
		this.requestTask.refresh = this.endReached;
		// The page resets to 1 here, so any page value set before the call is overwritten.
		this.page = 1;
		String url = TibbrUtils.buildFullUrl(ApiUrls.buildMessageByIdUrl(Integer.valueOf(messageId)));
		// The task's requestDelegate is replaced with the public delegate field, which may be
		// null.
		this.requestTask.requestDelegate = this.delegate;
		this.requestTask.execute(url, listType);			
	}

	@Override
	public int getPageSize() {

		return MessageDetailAdapter.pageSize;
	}
	
	/**
	 * Returns the page for this adapter
	 * 
	 * @return Page
	 */
	@Override
	public int getPageNumber() {
		return this.page;
	}

	@Override
	public String getListType() {
		return this.listType;
	}

	@Override
	public int getItemCount() {
		return getCount();
	}

	/**
	 * Returns the position field, not a count of items; it stays -1 unless reassigned.
	 */
	@Override
	public int getMessageCount() {
		return position;
	}

	/**
	 * Keeps the given list itself in items, with an unchecked cast to Message2.
	 */
	@Override
	public void setExtraMessages(ArrayList<?> items) {
		this.items = (ArrayList<Message2>) items;		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		
		// Rows are only built for the TIBBR_MESSAGE_DETAILS list type; for any other value,
		// convertView is returned as given, which may be null.
		if(this.listType.equals("TIBBR_MESSAGE_DETAILS") ){
			CommentViewHolder holder = null;

			// A new row gets a new holder and its own download-complete receiver registration. A
			// recycled row keeps both, so registration happens once per inflated row.
			if (convertView == null) {
				// Create a new row view
				convertView = LayoutInflater.from(context).inflate(
						rowLayoutId,   parent, false);				

				holder = new CommentViewHolder(context);
				//Register broadcast receiver for document download completed, once per row holder.
				holder.context.registerReceiver(holder.downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

				// Each holder field is bound to the view id on its line, which need not match the
				// field name. Later steps reach views only through these fields.
				holder.attachIcon = (ImageView) convertView.findViewById(R.id.reply_profileImage);
				holder.contentText = (LinkEnabledTextView) convertView.findViewById(R.id.reply_byUserName);
				holder.dateText = (TextView) convertView.findViewById(R.id.reply_tibMsg);
				holder.titleText = (TextView) convertView.findViewById(R.id.reply_createdAt);
				holder.likeCountText = (TextView) convertView.findViewById(R.id.likesCount);
				holder.likesLabel = (TextView) convertView.findViewById(R.id.dot);
				holder.nameText = (TextView) convertView.findViewById(R.id.userLocationText);
				holder.overlayLayout = (RelativeLayout) convertView.findViewById(R.id.layoutForReply);
				holder.countText =  (TextView) convertView.findViewById(R.id.tv_link);
				holder.userNameText = (TextView) convertView.findViewById(R.id.linkTitle);
				holder.countLabel = (TextView) convertView.findViewById(R.id.linkDescription); 
				holder.menuIcon = (ImageView) convertView.findViewById(R.id.linkIcon);
				holder.arrowIcon = (ImageView) convertView.findViewById(R.id.showMapButton);
				holder.rootView = (RelativeLayout) convertView.findViewById(R.id.calenderContainer);
				holder.headerLayout = (RelativeLayout) convertView.findViewById(R.id.questionsContainer);
				holder.timestampText = (TextView) convertView.findViewById(R.id.expirePollDetails);
				holder.galleryView = (Gallery) convertView.findViewById(R.id.gallery);
				holder.attachmentContainer = (LinearLayout) convertView.findViewById(R.id.fileAssetContainer);
				holder.contentContainer = (LinearLayout) convertView.findViewById(R.id.paggingContainer);
				holder.bodyLayout = (LinearLayout) convertView.findViewById(R.id.checkBoxesContainer);
				holder.actionsLayout = (LinearLayout) convertView.findViewById(R.id.radioButtonContainer);
				holder.contentContainer = (ViewGroup) convertView.findViewById(R.id.paggingContainer);
				holder.unlikeButton = (ImageView) convertView.findViewById(R.id.likes_count_icon);
				holder.likeButton = (ImageView)	convertView.findViewById(R.id.likes_count_icon_sel);
				holder.likesLayout = (RelativeLayout) convertView.findViewById(R.id.checkBoxContainer);
				holder.attachmentContainer =	(LinearLayout) convertView.findViewById(R.id.fileAssetContainer);
				holder.footerLayout = (LinearLayout) convertView.findViewById(R.id.asset_layout);
				holder.avatarView = (ImageView) convertView.findViewById(R.id.linkIconPlay);
				holder.commentsLayout = (RelativeLayout) convertView.findViewById(R.id.likeunlikecontainer);
				holder.repliesLayout = (RelativeLayout) convertView.findViewById(R.id.deleteContainer);
				holder.progressLayout = (RelativeLayout) convertView.findViewById(R.id.addCommentBar);
				holder.scrollView = (HorizontalScrollView) convertView.findViewById(R.id.resourcesContainer);
				holder.firstLikerText = (LinkEnabledTextView)convertView.findViewById(R.id.likeFirstNameTextView);
				holder.moreText = (LinkEnabledTextView)convertView.findViewById(R.id.likeSecondNameTextView);
				holder.commaText = (TextView)convertView.findViewById(R.id.andTextView);
				holder.andText = (TextView)convertView.findViewById(R.id.likeThisTextView);				

				// associate the holder with the view for later reuse
				convertView.setTag(holder);
			} else {
				// A recycled row is only partly reset here; the other views are set again by the
				// binding steps below.
				holder = (CommentViewHolder) convertView.getTag();

				// bitmap and string will be re-populated below
				holder.contentText.setText("");
				holder.titleText.setText("");
				holder.likeCountText.setVisibility(View.GONE);
			}

			// Indexes the constructor's list directly by row position.
			Message2 item = comments.get(position);
			final MessageDetailAdapter dataSource = this.self;
			final AQuery imageLoader = this.imageLoader;
			// All binding runs inside one try, so any exception ends in the catch at the bottom,
			// which closes the activity.
			if (null != item) {

				try{
					holder.adapter = dataSource;
					holder.message = item; 
					holder.attachmentContainer.setVisibility(View.GONE);
					holder.galleryView.setVisibility(View.GONE); 
					final ArrayList<Link> links = item.links;
					final ArrayList<Attachment> assets = item.assets;
					final ArrayList<GeoLocation> geoLocations = item.geoLocations;				
					final ArrayList<User> likers = item.likers;
					holder.likers = likers;		
					final User user = item.user;


					// Loads the author's avatar with corner rounding 8 through an AQuery recycled
					// for this row. Any failure, such as a null user, is ignored.
					if(holder.attachIcon != null){
						try {
							AQuery query = imageLoader.recycle(convertView);
							ImageOptions options = new ImageOptions();
							options.round = 8;
							query.id(holder.attachIcon)
							.image(TibbrUtils.extractUrlField(user.profileImageUrl, 3), options);


						} catch (Exception e) {			
						} 
					}
					// create and configure the panel which will the displayed to show progress of download to the user.
					holder.progressDialog = new ProgressDialog(holder.context); 
					// An indeterminate, horizontal-style progress dialog is recreated on every
					// bind, with a cancel listener built on this holder.
					holder.progressDialog.setMessage(holder.context.getResources().getString(R.string.loading_text));
					holder.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); 
					holder.progressDialog.setProgress(0); 
					holder.progressDialog.setIndeterminate(true);
					holder.progressDialog.setOnCancelListener(new CommentViewHolderDownloadCancelListener(holder));

					//get handle to the system download service
					holder.downloadManager = (DownloadManager) holder.context.getSystemService(Context.DOWNLOAD_SERVICE);

					// The author name becomes an in-app link of the form tibbr/User/<id>/<name>.
					// Names are HTML-escaped, so markup in them shows as text.
					if (holder.contentText != null)
					{
						// Show user name.
						String linkText = "";
						// For a reply, a second link to the replied-to user follows the author's
						// link, separated by " > ".
						if(item.replyUser != null){
							linkText = "<a href='com.tibco.tibbr.android://tibbr/User/"+ user.id +"/"+ escapeHtml(user.fullName) + "'> " + escapeHtml(user.fullName) +" </a> > " +
									"<a href='com.tibco.tibbr.android://tibbr/User/"+ item.replyUser.id +"/"+ escapeHtml(item.replyUser.fullName) + "'> " + escapeHtml(item.replyUser.fullName) +" </a>";	

						}
						else{
							linkText = "<a href='com.tibco.tibbr.android://tibbr/User/"+ user.id +"/"+ escapeHtml(user.fullName) + "'> " + escapeHtml(user.fullName) +" </a>";
						}
						holder.contentText.setText(Html.fromHtml(linkText));
						holder.contentText.setMovementMethod(LinkMovementMethod.getInstance());
						holder.applyLinkStyle(holder.contentText, false);			

					}
					// Show message content
					
					if(AppSettings.isMentions()){
						String message ="";

						// Chooses the text to show. richContent is used when it differs from
						// content (compared trimmed and ignoring case) and is non-empty; content
						// is used when richContent is empty or the two match. In richContent, a
						// space is inserted before each "@[User:".
						if(!item.content.
								trim().toString().equalsIgnoreCase(item.richContent.trim().
										toLowerCase())){								
							if(item.richContent.toString() != null && !item.richContent.toString().equals("")){
								message = item.richContent;

								if(message.toString().contains("@[User:")){ 

									message = message.replace("@[User:", " @[User:"); 
								}								
							}
							else{
								message = item.content;
							}								
						}	
						else{
							// When the two texts match and content holds a URL, each "&nbsp", with
							// or without a trailing semicolon, becomes a space; e.g. "a&nbsp;b"
							// becomes "a b".
							if(item.content.contains("http://" ) || item.content.contains("https://")){
								message = item.content.replaceAll("&nbsp;?", " ");
							}
							else{
								message = item.content;
							}
						}						

						message =TibbrUtils.stripHtmlParagraphs(message);
						// scrollPosition records the text length after paragraph stripping, before
						// any link markup is added.
						holder.scrollPosition = message.length();					  
						// Hashtags count only at the start of the text or after whitespace, and
						// the match includes that whitespace. In "hi #news" the match is " #news",
						// so both the link text and its tibbr/messages/ path start with a space.
						Pattern pattern = Pattern.compile("^#\\w+|\\s#\\w+"); 
						Matcher matcher = pattern.matcher(message);
						StringBuffer sb = new StringBuffer();
						while (matcher.find()) {
							matcher.appendReplacement(sb, "<a href='com.tibco.tibbr.android://tibbr/messages/" +
									matcher.group() + "'>" + matcher.group() +"</a>");

						}
						matcher.appendTail(sb); 
						Pattern urlPattern = Pattern.compile("((?i)\\b((((http|https|HTTPS?|ftp|file):\\/\\/)|www[.])|WWW[.])[-a-zA-Z0-9+&@#\\/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#\\/%=~_|])");
						Matcher urlMatcher = urlPattern.matcher(sb.toString()); 
						StringBuffer buffer = new StringBuffer();								 
						while (urlMatcher.find()) {

							urlMatcher.appendReplacement(buffer, "<a href='com.tibco.tibbr.android://tibbr/url/" +
									urlMatcher.group() + "'>" + urlMatcher.group() +"</a>"); 
						}
						urlMatcher.appendTail(buffer);	 
						StringBuffer strBuffer = new StringBuffer(); 
						// Mentions have the form @[Type:id|label]. Types User, Subject, Message
						// and Group become links to tibbr/<Type>/<id>/<label>; e.g.
						// "@[User:42|Ann]" gives a link to tibbr/User/42/Ann showing " Ann ". Any
						// other type shows the label in bold.
						Pattern mentionsPattern = Pattern.compile("@\\[(.*?):(\\d+)\\|(.*?)\\]");
						Matcher mentionsMatcher = mentionsPattern.matcher(buffer.toString()); 
						while (mentionsMatcher.find()) {
							if(mentionsMatcher.group(1).toString().equalsIgnoreCase("User") || 
									mentionsMatcher.group(1).toString().equalsIgnoreCase("Subject") ||
									mentionsMatcher.group(1).toString().equalsIgnoreCase("Message") ||
									mentionsMatcher.group(1).toString().equalsIgnoreCase("Group")){
								
								// quoteReplacement keeps any $ or backslash in the label literal
								// instead of reading it as a group reference.
								mentionsMatcher.appendReplacement(strBuffer, Matcher.quoteReplacement("<a href='com.tibco.tibbr.android://tibbr/" +
										mentionsMatcher.group(1) + "/"+mentionsMatcher.group(2)+ "/"+mentionsMatcher.group(3)  + "'> " + mentionsMatcher.group(3)  +" </a>"));
							}
							else{

								mentionsMatcher.appendReplacement(strBuffer, Matcher.quoteReplacement("<b>" +mentionsMatcher.group(3) + "</b>"));															
							}
						}
						mentionsMatcher.appendTail(strBuffer); 
						
						// Long text is cut to its first 1500 characters, then back to the last
						// space within them if there is one, and a continue link to
						// tibbr/messageDetail/<id>/true is appended. For example, 2000 characters
						// with the last space at 1490 shows 1490 characters plus the link. The
						// limit counts the marked-up string, links included.
						if(strBuffer.toString().length()>1500) {
							//if longer than 1500 characters, truncate and append a 'continue' link
							String strMore = strBuffer.toString().substring(0, 1500);
							int index = strMore.lastIndexOf(" ");
							strMore = index < 0 ? strMore : strMore.substring(0, index);

							holder.dateText.setText(Html.fromHtml( strMore, null, new ListItemTagHandler()));
							holder.dateText.append(Html.fromHtml("<a href='com.tibco.tibbr.android://tibbr/messageDetail/" +
									item.id + "/" + true + "'> ("+ holder.context.getResources().getString(R.string.continue_text) +")</a>"));
							holder.dateText.setMovementMethod(LinkMovementMethod.getInstance());
							holder.applyLinkStyle(holder.dateText, true);
						}
						else {
							holder.dateText.setText(Html.fromHtml(strBuffer.toString(), null, new ListItemTagHandler()));
							holder.dateText.setMovementMethod(LinkMovementMethod.getInstance());
							holder.applyLinkStyle(holder.dateText, true);	
						}
					}
					else{
						// Without mentions enabled, only URLs are linked, on the raw content, and
						// hashtags and @[...] mentions stay as plain text. lastAction keeps the
						// raw content and scrollPosition its length.
						String urlString = "((?i)\\b((((http|https|HTTPS?|ftp|file):\\/\\/)|www[.])|WWW[.])[-a-zA-Z0-9+&@#\\/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#\\/%=~_|])";
						Pattern urlPattern = Pattern.compile(urlString);
						holder.lastAction = item.content;
						holder.scrollPosition = holder.lastAction.length();
						Matcher urlMatcher = urlPattern.matcher(holder.lastAction);
						StringBuffer sb = new StringBuffer();								 
						while (urlMatcher.find()) {
							urlMatcher.appendReplacement(sb, "<a href='com.tibco.tibbr.android://tibbr/url/" +
									urlMatcher.group() + "'>" + urlMatcher.group() +"</a>");
						}						
						urlMatcher.appendTail(sb); 

						if(holder.dateText != null){
							
							if(sb.toString().length()>1500) {
								//if longer than 1500 characters, truncate and append a 'continue' link
								String strMore = sb.toString().substring(0, 1500);
								int index = strMore.lastIndexOf(" ");
								strMore = index < 0 ? strMore : strMore.substring(0, index);

								holder.dateText.setText(Html.fromHtml( strMore, null, new ListItemTagHandler()));
								holder.dateText.append(Html.fromHtml("<a href='com.tibco.tibbr.android://tibbr/messageDetail/" +
										item.id + "/" + true + "'> ("+ holder.context.getResources().getString(R.string.continue_text) +")</a>"));
								holder.dateText.setMovementMethod(LinkMovementMethod.getInstance());
								holder.applyLinkStyle(holder.dateText, true);
							}							
							else {
								holder.dateText.setText(Html.fromHtml(sb.toString(), null, new ListItemTagHandler()));
								holder.dateText.setMovementMethod(LinkMovementMethod.getInstance());
								holder.applyLinkStyle(holder.dateText, true);	
							}
						}
					}

					// The copy callback and the long-click listener are both rebuilt for this
					// holder on every bind.
					holder.actionCallback = new CommentViewHolderCopyActionModeCallback(holder);


					holder.dateText.setOnLongClickListener(new CommentViewHolderCopyTextLongClickListener(holder));				

					if(holder.titleText != null){			
						holder.titleText.setText(holder.urlUtils.formatRelativeDateTime(item.createdAt));
					}

					holder.messageId = item.id;

					//Update the like/unlike count respective to the api levels
					int likesCount = 0;
					// sdkVersion is compared with 4.1. At 4.1 or above, the count comes from the
					// message's likesCount and the modern summary; below it, from the number of
					// likers and the legacy summary.
					if(holder.sdkVersion >= Float.valueOf("4.1")){
						likesCount  = holder.message.likesCount; 		
						holder.updateLikesSummaryModern();
					}
					else{
						//for Legacy support
						likesCount = holder.likers.size();		
						holder.updateLikesSummary();
					}
					// Visibility follows the likers list in both cases, so with an empty likers
					// list the count is hidden even when likesCount is positive.
					if(holder.likers.size()>0){

						holder.likeCountText.setVisibility(View.VISIBLE);
						holder.likesLabel.setVisibility(View.VISIBLE);
						holder.likeCountText.setText(String.valueOf(likesCount));

					} else{
						holder.likeCountText.setVisibility(View.GONE);
						holder.likesLabel.setVisibility(View.GONE);
						holder.likeCountText.setText("");
					}
					// If the message's actions contain the holder's unlike tag, the unlike button
					// shows and the like button hides, otherwise the reverse. The same
					// LikeClickListener is attached either way.
					if(item.actions.contains(holder.unlikeTag)){						

						holder.unlikeButton.setVisibility(View.VISIBLE);
						holder.likeButton.setVisibility(View.GONE);
					}
					else{									
						holder.unlikeButton.setVisibility(View.GONE);
						holder.likeButton.setVisibility(View.VISIBLE);	
					}
					holder.commentsLayout.setOnClickListener(new LikeClickListener(holder));


					if( geoLocations != null){

						// Each entry overwrites the holder's coordinates and place, so the last
						// geo entry is the one shown.
						for (int i=0;i< geoLocations.size();i++) { 
							GeoLocation geo = geoLocations.get(i);
							holder.latitude = geo.latitude;
							holder.longitude = geo.longitude; 
							holder.location = geo.place;

						}					
						// The location row shows only when at least one entry exists and the last
						// one has both a non-zero latitude and a non-zero longitude; a latitude of
						// 0, for example, hides it.
						if (geoLocations.size() > 0 && ((holder.latitude != 0 && holder.longitude != 0) || ((holder.latitude != 0 && holder.longitude != 0)))) {
							holder.arrowIcon.setVisibility(View.VISIBLE);
							holder.nameText.setVisibility(View.VISIBLE);
							holder.nameText.setText(" " + holder.location);
							holder.nameText.setOnClickListener(new CommentViewHolderLocationClickListener(holder));
						} else {
							holder.arrowIcon.setVisibility(View.GONE);
							holder.nameText.setVisibility(View.GONE);
							holder.nameText.setText("");
						}				
					}
					holder.dateText.setFocusable(false);
					holder.dateText.setFocusableInTouchMode(false);
					holder.dateText.setClickable(false);
					// The delete area shows only when the message's actions include delete, though
					// its click listener is attached in both cases.
					if(holder.message.actions.contains("delete")){
						holder.repliesLayout.setVisibility(View.VISIBLE);
					}
					else{
						holder.repliesLayout.setVisibility(View.GONE);
					}
					holder.repliesLayout.setOnClickListener(new CommentViewHolderDeleteClickListener(holder));
					// Link cards from the previous bind are removed first, because a recycled row
					// keeps its children.
					if(holder.footerLayout.getChildCount()>0){
						holder.footerLayout.removeAllViews();
					}
					// One link card is built per link. The footer becomes visible once a link
					// exists; when there are none, its visibility is left as it was.
					for (Link link : links) { 
						holder.footerLayout.setVisibility(View.VISIBLE);
						LayoutInflater inflater =  LayoutInflater.from(holder.context);
						View assetLayout = inflater.inflate(R.layout.view_asset_link_container, null);
						ImageView linkIcon = (ImageView)assetLayout.findViewById(R.id.linkIcon);
						ImageView linkIconPlay = (ImageView)assetLayout.findViewById(R.id.linkIconPlay); 
						final TextView linkTitle = (TextView)assetLayout.findViewById(R.id.linkTitle); 
						final TextView linkUrl =  (TextView)assetLayout.findViewById(R.id.tv_link);
						TextView linkDescription =  (TextView)assetLayout.findViewById(R.id.linkDescription);
						linkTitle.setVisibility(View.VISIBLE);
						linkUrl.setVisibility(View.VISIBLE);
						final String url = link.url;
						linkUrl.setText(link.url); 
						linkUrl.setBackgroundColor(Color.TRANSPARENT);
						linkTitle.setText(link.title);

						// Vimeo and YouTube links get a thumbnail, play icon and description.
						// vimeo is tested first, so a URL containing both words takes the vimeo
						// path.
						if(url.contains("vimeo") ||url.contains("youtube")){

							linkIcon.setVisibility(View.VISIBLE);
							linkIconPlay.setVisibility(View.VISIBLE);
							linkDescription.setVisibility(View.VISIBLE);
							linkDescription.setEllipsize(TruncateAt.END);
							linkDescription.setText(link.description);


							if(url.contains("vimeo")){
								try{
									String lastPart = url.substring(url.lastIndexOf("/"), url.length());								
									String path  = AppSettings.getUrlScheme() + "vimeo.com/api/v2/video"+ lastPart + ".json";									
									linkIcon.setVisibility(View.VISIBLE);									
									try	{
										linkIcon.setImageBitmap(holder.appUtils.firstBitmap);
									}catch(OutOfMemoryError e) {
										e.printStackTrace();
									} catch(Exception e){
										e.printStackTrace();

									}						
									if(lastPart != null) {
										new ImageLoadTask(holder.context).execute(path, linkIcon);	
									}	
								}catch (Exception e) {

									e.printStackTrace();
								}
							}	
							else if(url.contains("youtube")) {
								try {
									// The preview image loads through AQuery with ic_missing_video
									// as the fallback; errors here are ignored.
									AQuery query = imageLoader.recycle(convertView);
									final Bitmap dummyImage = query.getCachedImage(R.drawable.ic_missing_video);

									query.id(linkIcon)
									.image(link.previewImage, false, true, 0, R.drawable.ic_missing_video, dummyImage, 0);
								} catch (Exception e) {
								}
								try {
									// mediaPath becomes the text after the first "v=", cut before
									// any later "v=" or "&"; e.g. watch?v=abc&t=5 gives abc. URLs
									// without "v=" leave mediaPath unchanged.
									if (url.contains("v=")) {
										String urlParts[] =  url.split("v=");

										holder.mediaPath = urlParts[1];
										int isFound = holder.mediaPath.indexOf("&");
										if(isFound !=-1){
											holder.mediaPath = holder.mediaPath.substring(0, isFound);
										}
										linkIcon.setVisibility(View.VISIBLE);											
										try	{
											linkIcon.setImageBitmap(holder.appUtils.firstBitmap);
										} catch (OutOfMemoryError e) {
											e.printStackTrace();
										} catch (Exception e) {
											e.printStackTrace();
										}
									} 
								} catch (Exception e) {
									e.printStackTrace();	
								}
							}

							linkUrl.setLinkTextColor(holder.context.getResources().getColor(R.color.link_blue_color));
							linkUrl.setBackgroundResource(R.drawable.selector_background_asset);
							linkUrl.setFocusable(false);
							linkUrl.setFocusableInTouchMode(false);
							Linkify.addLinks(linkUrl, Linkify.WEB_URLS);
							linkUrl.setFocusable(false);
							linkUrl.setFocusableInTouchMode(false);
						}
						else{						
							linkIconPlay.setVisibility(View.GONE);
							linkIcon.setVisibility(View.GONE);

							linkDescription.setVisibility(View.VISIBLE);
							linkDescription.setEllipsize(TruncateAt.END);
							linkDescription.setText(link.description);
							linkUrl.setTextColor(holder.context.getResources().getColor(R.color.link_blue_color));
							linkUrl.setBackgroundResource(R.drawable.selector_background_asset);
							linkUrl.setFocusable(false);
							linkUrl.setFocusableInTouchMode(false);
							// Links to messages, subjects, users or groups on the configured
							// domain, in either the /tibbr/#!/ or the /m/#/ form, are underlined
							// and handled by CommentViewHolderLinkClickListener. All other links
							// are left to Linkify as web URLs.
							if(link.url.toString().trim().contains(AppSettings.getUrlScheme()+ AppSettings.getDomainName()+"/tibbr/#!/messages/") ||
									link.url.toString().trim().contains(AppSettings.getUrlScheme()+ AppSettings.getDomainName()+"/m/#/message-id/") ||
									link.url.toString().contains(AppSettings.getUrlScheme()+ AppSettings.getDomainName()+"/tibbr/#!/subjects/") ||	
									link.url.toString().contains(AppSettings.getUrlScheme()+ AppSettings.getDomainName()+"/m/#/subjects/") ||
									link.url.toString().contains(AppSettings.getUrlScheme()+ AppSettings.getDomainName()+"/m/#/users/") ||
									link.url.toString().contains(AppSettings.getUrlScheme()+ AppSettings.getDomainName()+"/tibbr/#!/users/") ||
									link.url.toString().contains(AppSettings.getUrlScheme()+ AppSettings.getDomainName()+"/m/#/groups/") ||
									link.url.toString().contains(AppSettings.getUrlScheme()+ AppSettings.getDomainName()+"/tibbr/#!/groups/")
							) {
								linkUrl.setText(TibbrUtils.underlineText(url));
								linkUrl.setOnClickListener(new CommentViewHolderLinkClickListener(holder, link));
							}
							else{

								linkUrl.setLinkTextColor(holder.context.getResources().getColor(R.color.link_blue_color));
								Linkify.addLinks(linkUrl, Linkify.WEB_URLS);
								linkUrl.setFocusable(false);
								linkUrl.setFocusableInTouchMode(false);
							}						
						}
						holder.footerLayout.addView(assetLayout);
					}	
					holder.galleryView.setVisibility(View.GONE);					
					holder.contentContainer.setVisibility(View.GONE);		
					holder.attachmentContainer.setVisibility(View.GONE);

					// Attachment views from the previous bind are removed before new ones are
					// added below.
					if(holder.attachmentContainer.getChildCount()>0){
						holder.attachmentContainer.removeAllViews();
					}
					// To process the attachments
					if(item.imageTitles.size() > 0){		
						// 600 by 800 is the fallback size passed to the gallery adapter when the
						// message has no resource or attachment size to use.
						int parentWidth = 600, parentHeight = 800;
						try { 								
							if(holder.sdkVersion >= Float.valueOf("4.1")){
								holder.resources = item.fileResources;	
								if(holder.resources != null && holder.resources.size() >0){								
									parentWidth = holder.resources.get(0).originalHeight;
									parentHeight = holder.resources.get(0).originalWidth;
								}
							}else{
								holder.attachments = item.assets;
								if(holder.attachments != null && holder.attachments.size() >0){								
									parentWidth = holder.attachments.get(0).height;
									parentHeight = holder.attachments.get(0).width;
								}	
							}
							holder.pendingNames = item.imageUrls;
							holder.tags = item.imageTitles;
							holder.mentionNames = item.imageTypes;
							holder.idList = item.imageFiles;	

							// Each image URL gets ?disposition=inline appended and is expanded to
							// a full URL before going to the gallery adapter.
							holder.imageUrls = new String[holder.pendingNames.size()] ;
							for (int index = 0; index < holder.pendingNames.size(); index++) {
								String url = holder.pendingNames.get(index).toString() + "?disposition=inline";	
								holder.imageUrls[index] = TibbrUtils.buildFullUrl(url);
							}
							holder.helper = new ImageGalleryAdapter(holder.context, imageLoader, 
									holder.imageUrls, parentWidth, parentHeight);

							holder.galleryView.setSpacing(holder.urlUtils.dpToPx(5)); 

							holder.galleryView.setAdapter(holder.helper);
							holder.galleryView.setVisibility(View.VISIBLE);

							// One navigation dot is added per gallery item, so replyIndex and the
							// imageViews array size both equal the gallery count.
							holder.replyIndex = holder.galleryView.getAdapter().getCount();
							holder.imageViews = new ImageView[holder.replyIndex];						

							if(holder.contentContainer.getChildCount()>0){
								holder.contentContainer.removeAllViews();
							}

							LinearLayout.LayoutParams params =  new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.WRAP_CONTENT , LinearLayout.LayoutParams.WRAP_CONTENT);
							params.setMargins(7, 0, 7, 0);
							holder.contentContainer.setVisibility(View.VISIBLE);							
							for(int i = 0; i < holder.replyIndex; i++){
								holder.imageViews[i] = new ImageView(holder.context);												
								holder.imageViews[i].setLayoutParams(params);
								holder.imageViews[i].setImageResource(R.drawable.ic_image_nav_dot);
								holder.contentContainer.addView(holder.imageViews[i]);

							}	
							holder.galleryView.setOnItemSelectedListener(new CommentViewHolderGalleryItemSelectedListener(holder));	
							holder.galleryView.setOnItemClickListener(new CommentViewHolderGalleryItemClickListener(holder, item));
							holder.helper.notifyDataSetChanged();
						}catch (Exception e) {
							e.printStackTrace();
						}					
					} 

					// Non-image files are listed as attachments. At 4.1 or above, only file
					// resources whose guid is tibbr_native_files (ignoring case) and whose
					// non-null content type lacks "image" are listed; below 4.1, assets with such
					// a content type.
					if(holder.sdkVersion >= Float.valueOf("4.1")){
						for (FileResource resource : item.fileResources) {
							if(resource.guid != null && resource.guid.equalsIgnoreCase("tibbr_native_files")){ 
								if (resource.fileContentType != null && !resource.fileContentType.contains("image"))
								{
									holder.addAttachment(holder.context, resource);
								}
							}
						}
					} else{
						for (Attachment attachment : assets) {

							if (attachment.contentType != null && !attachment.contentType.contains("image")) {

								holder.addAttachment(holder.context, attachment);
							}
						}
					}
					//To show the reusable tibbr Object attachments
					if(holder.message.resources != null && holder.message.resources.size() >0 ){				

						// Any resource strip from the previous bind is removed before a new one is
						// built.
						if(holder.scrollView.getChildCount()>0){
							holder.scrollView.removeAllViews();
						}					

						// Container for the resource cards: light gray, with 2 dp padding on every
						// side.
						LinearLayout linear = new LinearLayout(holder.context);
						LinearLayout.LayoutParams params =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						params.rightMargin = 2;	
						linear.setBackgroundColor(holder.context.getResources().getColor(R.color.lighter_gray));
						linear.setPadding(TibbrUtils.dipToPixels(holder.context.getResources(), 2), TibbrUtils.dipToPixels(holder.context.getResources(), 2),  TibbrUtils.dipToPixels(holder.context.getResources(), 2) ,  TibbrUtils.dipToPixels(holder.context.getResources(), 2));

						linear.setLayoutParams(params);
						int count = holder.message.resources.size();

						holder.scrollView.setVisibility(View.VISIBLE);
						if(linear.getChildCount()>0){
							linear.removeAllViews();
						}
						for (int i = 0; i < count; i++) {
							holder.scrollView.setVisibility(View.VISIBLE);
							float  availableWidth = TibbrUtils.getScreenWidth(holder.context);									

							LayoutInflater mInflater = LayoutInflater.from(holder.context);
							View assetLayout = mInflater.inflate(R.layout.view_tibbr_resources ,null);
							// Each card is as wide as the screen, so the horizontal scroll view
							// shows one card at a time.
							RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams((int)availableWidth,RelativeLayout.LayoutParams.WRAP_CONTENT);	
							params1.rightMargin = 2;
							assetLayout.setLayoutParams(params1);

							ImageView resourceImage = (ImageView)assetLayout.findViewById(R.id.resourceImage); 	
							ImageView resourceTypeImage = (ImageView)assetLayout.findViewById(R.id.resourceTypeImage); 	
							TextView description = (TextView)assetLayout.findViewById(R.id.resourceDescription);
							FlowLayout actionsContainer = (FlowLayout) assetLayout.findViewById(R.id.resourcesActionContainer);
							actionsContainer.setVisibility(View.GONE);							

							// Each action link becomes a button labelled with two leading and two
							// trailing spaces, whose listener receives the resource index i and
							// the action index j.
							if(holder.message.resources.get(i).actionLinks.size()>0){											

								actionsContainer.setVisibility(View.VISIBLE);

								if(actionsContainer.getChildCount()>0){
									actionsContainer.removeAllViews();
								}
								for (int j = 0; j < holder.message.resources.get(i).actionLinks.size(); j++) {										
									LayoutInflater inflater =  LayoutInflater.from(holder.context);
									View viewButton = inflater.inflate(R.layout.view_button, null);
									Button res = (Button) viewButton.findViewById(R.id.res);
									res.setVisibility(View.VISIBLE);

									String services =  " " + " " + holder.message.resources.get(i).actionLinks.get(j).label + "  " ;
									res.setText(services);
									res.setOnClickListener(new CommentViewHolderResourceActionClickListener(holder, i, j));
									actionsContainer.addView(viewButton);
								}
							}	

							// Only og:file resources are added to the strip; cards built for other
							// types, action buttons included, are dropped. The icon comes from
							// appIconUrl if set, else from the file name, else from the title,
							// else the unknown icon.
							if(holder.message.resources.get(i).type.equalsIgnoreCase("og:file")){
								//icon
								if(holder.message.resources.get(i).appIconUrl != null){

									imageLoader.id(resourceImage).
									image(TibbrUtils.buildFullUrl(TibbrUtils.extractUrlField(holder.message.resources.get(i).appIconUrl, 1)));

								}else if(holder.message.resources.get(i).fileName !=null && holder.message.resources.get(i).fileName.trim().length()>0){			 
									CommentViewHolder.setFileIcon(resourceTypeImage,holder.message.resources.get(i).fileName , holder.message.resources.get(i).fileContentType); 										
								} else if(holder.message.resources.get(i).title !=null && holder.message.resources.get(i).title.trim().length()>0){										
									CommentViewHolder.setFileIcon(resourceTypeImage, holder.message.resources.get(i).title, holder.message.resources.get(i).fileContentType); 
								}else{
									imageLoader.id(resourceTypeImage).image(R.drawable.ic_icon_unknown);
								}									
								//description						
								if(holder.message.resources.get(i).fileName !=null && holder.message.resources.get(i).fileName.trim().length()>0){

									// The description prefers the file name over the title; if
									// both are blank, it is left unset.
									description.setText(holder.message.resources.get(i).fileName);		 
								}else if(holder.message.resources.get(i).title !=null && holder.message.resources.get(i).title.trim().length()>0){
									description.setText(holder.message.resources.get(i).title);
								}										
								//add child resources layout to scrollView
								linear.addView(assetLayout);
							}												
						}

						holder.scrollView.setFocusable(false);
						holder.scrollView.setFocusableInTouchMode(false);

						// The strip is attached only if at least one card was added.
						if(linear.getChildCount()>0){
							holder.scrollView.addView(linear);
						}	

					} else{
						holder.scrollView.setVisibility(View.GONE);
					}
				}catch(Exception e)
				{
					// Any binding failure is reported and logged, and then the hosting activity is
					// finished, which requires the holder's context to be an Activity.
					holder.urlUtils.logExceptionReport(holder.className, e);
					Log.e(holder.className, e.toString());
					((Activity)holder.context).finish();
				}
			}	
			this.comments.size();
		}
		// The same row view is returned after binding or after a caught failure.
		return convertView;
	}

	@Override
	public void onRequestFinished(IURLRequest request) {		
	}

	/**
	 * data must be an Exception or the cast throws. Only a failure whose message contains "No peer
	 * certificate" reaches the Handler, which shows the dialog on its own thread; other failures
	 * are ignored here.
	 */
	@Override
	public void onRequestFailed(Object data, IURLRequest request) {
		if(data != null){
			Exception exception = (Exception) data; 
			if(exception !=null && exception.getMessage() != null && exception.getMessage().contains("No peer certificate")){
				handler.sendEmptyMessage(certificateErrorCode);
			}
		}
	}
}
