package com.tibco.tibbr.android.views.tablet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters.MessageActionAdapter;
import com.tibco.tibbr.android.adapters2.MessageListAdapter;
import com.tibco.tibbr.android.apps.event.EventDetailActivity;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.controllers.MainActivity;
import com.tibco.tibbr.android.controllers.UIAddToMessageSubject;
import com.tibco.tibbr.android.controllers.UIAnnouncementScreen;
import com.tibco.tibbr.android.controllers.UIGroupScreen;
import com.tibco.tibbr.android.controllers.UIImagePreview;
import com.tibco.tibbr.android.controllers.UIMessageSearch;
import com.tibco.tibbr.android.controllers.UIQueryMessageDetailScreen;
import com.tibco.tibbr.android.controllers.UIReplyScreen;
import com.tibco.tibbr.android.controllers.UIScreenSingleReply;
import com.tibco.tibbr.android.controllers.UISubjectWallScreen;
import com.tibco.tibbr.android.controllers.UIUserWallScreen;
import com.tibco.tibbr.android.controllers.UIUserWallScreenPager;
import com.tibco.tibbr.android.controllers.helpers.ImageGalleryAdapter;
import com.tibco.tibbr.android.controllers.helpers.ListItemTagHandler;
import com.tibco.tibbr.android.model.Attachment;
import com.tibco.tibbr.android.model.FileResource;
import com.tibco.tibbr.android.model.GeoLocation;
import com.tibco.tibbr.android.model.KeyValue;
import com.tibco.tibbr.android.model.Link;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.Poll;
import com.tibco.tibbr.android.model.PollOption;
import com.tibco.tibbr.android.model.Subject2;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.request.ImageLoadTask;
import com.tibco.tibbr.android.ui.FlowLayout;
import com.tibco.tibbr.android.ui.LinkEnabledTextView;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.NetworkState;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The view holder for one message row on tablet screens. bindMessage fills it from a Message2 each
 * time the row is shown. The host context is cast to specific screens and to Activity, so only
 * those screens can host it.
 */
public class AnswerTabletMessageViewHolder implements IRequestDelegate{
	/**
	 * Shared by all holders: the message whose action menu was opened most recently.
	 */
	static Message2 clickedMessage;
	@SuppressWarnings("rawtypes")
	public static HashMap messageMap = new HashMap();
	public TextView subjectText;
	public ImageView starButton;
	public TextView summaryText;
	public TextView statusText;
	public TextView footerText;
	public ImageView iconView;
	public ImageView attachmentIcon;
	public ImageView flagIcon;
	public TextView infoText;
	public ImageView pinIcon2;
	public RelativeLayout moreOptionsLayout;
	public TextView moreOptionsText;
	public TextView eventDateText;
	public TextView eventTitleText;
	public TextView eventLocationText;
	public TextView eventStartText;
	public TextView eventEndText;
	public TextView categoryText;
	public TextView rsvpTextView;
	public RelativeLayout eventLayout;
	public RelativeLayout queryLayout;
	public TextView acceptedAnswerText;
	public TextView labelText;
	public String draftTitle;
	public String draftSubject;
	public String draftBody;
	public TextView likesLabel;
	public TextView commentsLabel;
	public LinkEnabledTextView firstLinkedText;
	public LinkEnabledTextView secondLinkedText;
	public LinkEnabledTextView thirdLinkedText;
	public TextView firstFooterText;
	public TextView secondFooterText;
	public RelativeLayout unreadLayout;
	public ImageView moreActionIcon;
	public LinearLayout actionsLayout;
	public HorizontalScrollView attachmentScroll;
	public RelativeLayout bottomLayout;
	public TextView sharedMessageText;
	public TextView sharedPersonNameText;
	public ImageView sharedPersonImage;
	public RelativeLayout contentLayout;
	public RelativeLayout pollLayout;
	public LinearLayout checkBoxesContainer;
	public LinearLayout radioButtonContainer;
	public TextView endedText;
	Message2 message;
	public Gallery imageGallery;
	public LinearLayout attachmentContainer;
	public ImageView[] dotImages;
	public ViewGroup dotsLayout;
	ImageGalleryAdapter imageAdapter;
	public ImageView likeImage;
	public ImageView unlikeImage;
	public RelativeLayout mediaLayout;
	public TextView locationText;
	public LinearLayout linkContainer;
	public RelativeLayout likeButtonLayout;
	public RelativeLayout replyLayout;
	public RelativeLayout muteLayout;
	public RelativeLayout deleteButtonLayout;
	public ImageView starredIcon;
	private ArrayList<User> likers;
	RelativeLayout progressOverlay;
	private boolean broadcastFlag;
	private String[] choiceArray;
	private SlidingDrawer actionDrawer;
	private ImageView cancelButton;
	TextView progressText;
	private String draftTag;
	private float osVersion;
	private TextView sharedMoreRecipientsText;
	private GridView actionsGrid;
	private ImageView closeIcon;
	private TextView actionTitleText;
	private ImageView overlayIcon;
	private com.a.a_2 imageLoader;
	private RelativeLayout actionTitleContainer;
	private RelativeLayout gridContainer;
	private int messagePosition;
	public TextView sharedTimeText;
	public TextView sharedLikeCountText;
	public TextView sharedPostedToText;
	public TextView sharedReplyCountText;
	public TextView viewFullPostText;
	public RelativeLayout sharedPostContainer;
	public HorizontalScrollView resourcesScroll2;
	public TextView highlightText;
	public TextView shareCountText;
	public ImageView commentIcon;
	public ImageView eventIcon1;
	public ImageView eventIcon2;
	public ImageView likeButton;
	public ImageView likedIcon;
	public TextView answerCountText;
	private String replyDraft;
	private TibbrUtils certificateHelper;
	private boolean endedFlag;
	private int imageCount;
	private MessageListAdapter dataSource;
	transient Context context;
	public TextView creatorText;
	public TextView bodyText2;
	public LinkEnabledTextView messageText;
	public ImageView authorImage;
	public ImageView vipIcon;
	public LinkEnabledTextView authorNameText;
	public TextView recipientText;
	public TextView ccText;
	public TextView bccText;
	public TextView commentCountView;
	public ImageView typeIcon;
	public ImageView badgeIcon;
	private final String logTag = AnswerTabletMessageViewHolder.class.getSimpleName();
	final int firstRequestCode;
	final int secondRequestCode;
	final int thirdRequestCode;
	final int fourthRequestCode;
	final int fifthRequestCode;
	final int sixthRequestCode;
	final int seventhRequestCode;
	final int eighthRequestCode;
	final int ninthRequestCode;
	final int tenthRequestCode;
	final int eleventhRequestCode;
	public boolean hasRating;
	AppSettings appUtils;
	ArrayList<CheckBox> checkBoxes;
	public ArrayList<Bitmap> attachmentBitmaps;
	String[] imageUrls;
	private ArrayList<String> imageUrlList;
	private ArrayList<String> imageNames;
	private ArrayList<String> imageTypes;
	private ArrayList<String> imageExtras;
	public ArrayList<Attachment> assetModels;
	public ArrayList<FileResource> itemRecords;
	public String messageSource;
	private String unlikeToken;
	private String acceptToken;
	private String unacceptToken;
	public boolean clickedFlag;
	private View.OnClickListener actionClickListener;

	/**
	 * Bind data for the message view holder.
	 * 
	 * @param context
	 * @param message2
	 * @param imageLoader2
	 * @param convertView
	 * @param dataSource2
	 * @param position
	 */
	@SuppressLint("NewApi")
	public final void bindMessage(Context context,Message2 message2, com.a.a_2 imageLoader2,View convertView, MessageListAdapter dataSource2,final int position) {

		// context, message, position and dataSource are stored first, because listeners attached
		// later read them when they fire.
		try{
			this.context = context;
			this.message = message2;
			this.messagePosition = position;
			this.dataSource = dataSource2;
			certificateHelper = new TibbrUtils(this.context);
			// The server API version is cut to its first three characters and parsed as a float.
			// For example, "5.2.1" becomes "5.2", which parses to 5.2, and "4.10" becomes "4.1". A
			// version whose first three characters are not a number throws, and the outer catch
			// then finishes the activity.
			draftTag = AppSettings.getApiVersion();
			if(draftTag.length() > 3){
				draftTag = draftTag.substring(0,3);
			}

			osVersion = Float.valueOf(draftTag);
			if (this.message != null) {

				// Each host exposes its loading overlay and text under a different member. With
				// any other host, both fields are left as they were.
				if (this.context instanceof MainActivity) {
					progressOverlay = ((MainActivity)this.context).showLoadingScreen();
					progressText = ((MainActivity)this.context).loadingText;
				} else if (this.context instanceof UISubjectWallScreen) {
					progressOverlay = ((UISubjectWallScreen)this.context).getLoadingContainer();
					progressText = ((UISubjectWallScreen)this.context).loadingTextView;
				} else if (this.context instanceof EventDetailActivity) {
					progressOverlay = ((EventDetailActivity)this.context).getLoadingContainer();
					progressText = ((EventDetailActivity)this.context).loadingText;
				} else if (this.context instanceof UIGroupScreen) {
					progressOverlay = ((UIGroupScreen)this.context).getLoadingContainer();
					progressText = ((UIGroupScreen)this.context).loadingText;
				} else if (this.context instanceof UIUserWallScreen) {
					progressOverlay = ((UIUserWallScreen)this.context).getLoadingContainer();
					progressText = ((UIUserWallScreen)this.context).loadingText;
				} else if (this.context instanceof UIAnnouncementScreen) {
					progressOverlay = ((UIAnnouncementScreen)this.context).showLoading();
					progressText = ((UIAnnouncementScreen)this.context).loadingText;
				} else if (this.context instanceof UIMessageSearch) {
					progressOverlay = ((UIMessageSearch)this.context).showLoadingContainer();
					progressText = ((UIMessageSearch)this.context).loadingTextView;
				}else if(this.context instanceof UIQueryMessageDetailScreen){
					progressOverlay = ((UIQueryMessageDetailScreen)this.context).getAnswerFragment().getProgressLayout();
					progressText = ((UIQueryMessageDetailScreen)this.context).getAnswerFragment().loadingText;
				}
				
				// The holder is bound again for each message it displays. Every optional section
				// is first reset to GONE, and old children are removed, so nothing from the
				// previous message survives. Each later block turns back on only the parts its own
				// message has.
				pinIcon2.setVisibility(View.GONE);
				bodyText2.setVisibility(View.VISIBLE);
				locationText.setVisibility(View.GONE);
				linkContainer.setVisibility(View.GONE);
				deleteButtonLayout.setVisibility(View.GONE);
				commentsLabel.setVisibility(View.GONE);
				likesLabel.setVisibility(View.GONE);
				unreadLayout.setVisibility(View.GONE);
				pollLayout.setVisibility(View.GONE);
				checkBoxesContainer.setVisibility(View.GONE);
				radioButtonContainer.setVisibility(View.GONE);
				moreOptionsLayout.setVisibility(View.GONE);
				moreOptionsText.setVisibility(View.GONE);
				firstLinkedText.setVisibility(View.GONE);
				thirdLinkedText.setVisibility(View.GONE);
				secondFooterText.setVisibility(View.GONE);
				secondLinkedText.setVisibility(View.GONE);
				firstFooterText.setVisibility(View.GONE);
				eventLayout.setVisibility(View.GONE);
				attachmentScroll.setVisibility(View.GONE);
				resourcesScroll2.setVisibility(View.GONE);
				bottomLayout.setVisibility(View.GONE);
				imageGallery.setVisibility(View.GONE);
				dotsLayout.setVisibility(View.GONE);
				attachmentContainer.setVisibility(View.GONE);

				if(attachmentContainer.getChildCount() > 0){
					attachmentContainer.removeAllViews();
				}
				if(linkContainer.getChildCount() > 0){
					linkContainer.removeAllViews();
				}
								
				User messageAuthor = this.message.getUser();
				ArrayList subjects = this.message.getSubjects();

				ArrayList<Link> assetLinks = this.message.getLinks();
				ArrayList<Attachment> assets = null;
				ArrayList<FileResource> fileResources = null;
				// From 4.1 onward, attachments come from fileResources; before that, they come
				// from getAssets(). Only one of the two lists is loaded, and the later attachment
				// loop repeats the same version test, so it walks the list that was actually
				// loaded.
				if(osVersion >= Float.valueOf("4.1")){
					fileResources = this.message.fileResources;
				}else{
					assets = this.message.getAssets();
				}
				likers = this.message.getLikers();
				ArrayList<GeoLocation> geoLocations = this.message.getGeoLocations();
				// This loader is the one used for the author, meeting, event and shared-post
				// images. Resource thumbnails and the gallery use imageLoader2 directly.
				imageLoader = imageLoader2.a(convertView);
										
				// The unread banner shows only for an "unread" message, outside
				// UIAddToMessageSubject, and while NetworkState reports a connection.
				if(this.message.getReadState() != null){
					if(this.message.getReadState().equalsIgnoreCase("unread") && !(this.context instanceof UIAddToMessageSubject) && NetworkState.isConnected){
						unreadLayout.setVisibility(View.VISIBLE);
					}
				}
				
				if (authorNameText != null) {

					authorNameText.setText(messageAuthor.getFullName());
				}
				String profileImage = "";
				if (authorImage != null) {
					
					try {
						com.a.b.e options = new com.a.b.e();
						options.b = false;
						options.a = true;
						// The placeholder is the cached bitmap for the author's image URL, or the
						// bundled missing-person image when nothing is cached.
						Bitmap placeholderBitmap = imageLoader.b(TibbrUtils.extractUrlField(messageAuthor.getProfileImageUrl(), 3));
	
						if (placeholderBitmap == null) {
							placeholderBitmap = BitmapFactory.decodeResource(this.context.getResources(),R.drawable.ic_missing_people_image_medium);
						}
						options.c = placeholderBitmap;
	
	
						authorImage.setVisibility(View.VISIBLE);
						((com.a.a_2) imageLoader.b(authorImage)).a(TibbrUtils.extractUrlField(messageAuthor.getProfileImageUrl(), 3),options);
	
						// When the author is the signed-in user, a changed profile image or full
						// name is stored and a TIBBR_PROFILE_CHANGE broadcast is sent. Each
						// changed field sends its own broadcast, so a change to both sends two.
						if(AppSettings.getLoggedInUserId() == messageAuthor.getId()){
							if (!messageAuthor.getProfileImageUrl().toString().equalsIgnoreCase(
									AppSettings.getLoggedInUserProfileImage())) {
								
								AppSettings.setLoggedInUserProfileImage(messageAuthor.getProfileImageUrl());
	
								Intent tibbrBroadcastIntent = new Intent("TIBBR_PROFILE_CHANGE");
	
								this.context.sendBroadcast(tibbrBroadcastIntent);
							}
	
							if (!messageAuthor.getFullName().equalsIgnoreCase(
									AppSettings.getUserFullName())) {
	
								AppSettings.setUserFullName(messageAuthor.getFullName());
	
								Intent tibbrBroadcastIntent = new Intent(
										"TIBBR_PROFILE_CHANGE");
	
								this.context.sendBroadcast(tibbrBroadcastIntent);
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				// The VIP badge follows the author's own actions: "remove_vip" is present only for
				// someone who is already a VIP.
				if(messageAuthor.getActions() != null && messageAuthor.getActions().contains("remove_vip")){
					vipIcon.setVisibility(View.VISIBLE);
				}else{
					vipIcon.setVisibility(View.GONE);
				}

				// Both -1 and 0 hide the share count. INVISIBLE keeps its space in the layout. A
				// count of exactly 1 uses the singular string.
				if(this.message.embeddingCount != -1 && this.message.embeddingCount != 0){
					shareCountText.setVisibility(View.VISIBLE);

					if(this.message.embeddingCount == 1){

						shareCountText.setText(this.message.embeddingCount + " " + this.context.getResources().getString(R.string.share_text));
					}
					else{
						shareCountText.setText(this.message.embeddingCount + " " + this.context.getResources().getString(R.string.shares_text));
					}					
				}
				else{
					shareCountText.setVisibility(View.INVISIBLE);

				}
				String messageContent = "";
				
				if(AppSettings.isMentions()){
					
					// With mentions enabled, the rich content is used whenever it differs from the
					// plain content. The comparison trims both sides, lowercases the rich side,
					// and ignores case. A space is placed before every "@[User:" token; for
					// example, "hi@[User:" becomes "hi @[User:".
					if(!this.message.getContent().trim().toString().equalsIgnoreCase(this.message.getRichContent().trim().toLowerCase())){

						messageContent = this.message.getRichContent();
						if (messageContent.toString().contains("@[User:")) {
							messageContent = messageContent.replace("@[User:", " @[User:");
						}
					}
					else if (this.message.getContent().contains("http://") || this.message.getContent().contains("https://")){
						this.message.getContent().replaceAll("&nbsp"," ");
						// Each "<br>" gets two spaces on either side, so the 397-character cut
						// below can find a space next to a line break instead of inside a word.
						messageContent = this.message.getContent().replaceAll("<br>", "  <br>  ");
					}else{
						messageContent = this.message.getContent();

						if (messageContent.contains("<br>")) {
							messageContent = this.message.getContent().replaceAll("<br>", "  <br>  ");
						}						
					}

					String letsHash = TibbrUtils.stripHtmlParagraphs(messageContent);

					// This matches a "#" followed by letters, digits, "_" or the umlauts and ß.
					// The whole match, including "#", goes into the link. For example, "#release"
					// becomes an anchor whose href ends in "messages/#release".
					Pattern pattern = Pattern.compile("#([A-Za-z0-9_-\u00e4\u00f6\u00fc\u00c4\u00d6\u00dc\u00df" +
							"\\w]+)");
					Matcher hash = pattern.matcher(letsHash);
					StringBuffer sb1 = new StringBuffer();

					while (hash.find()) {
						hash.appendReplacement(sb1,
								"<a href='com.tibco.tibbr.android://tibbr/messages/"+hash.group()+"'>"+hash.group()+"</a>");
					}
					hash.appendTail(sb1);

					// URLs are found in the output of the hashtag pass, and mentions are found in
					// the output of the URL pass. Each pass therefore runs over the anchors the
					// previous pass added.
					Pattern urlPatterns = Pattern.compile("((?i)\\b((((http|https|HTTPS?|ftp|file):\\/\\/)|www[.])|WWW[.])[-a-zA-Z0-9+&@#\\/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#\\/%=~_|])");
					if (letsHash.length() > 1000) {
						letsHash.substring(0, 1000);
					}
					Matcher matchers = urlPatterns.matcher(sb1.toString());

					StringBuffer sb2 = new StringBuffer();

					while(matchers.find()) {
						matchers.appendReplacement(sb2,
								"<a href='com.tibco.tibbr.android://tibbr/url/"+matchers.group()+"'>"+matchers.group()+"</a>");
					}
					matchers.appendTail(sb2);						

					StringBuffer sb = new StringBuffer();
					// A mention token has the form "@[Type:id|label]". User, Subject, Message and
					// Group tokens become links with the label padded by spaces. For example,
					// "@[User:42|Ann]" becomes an anchor to "tibbr/User/42/Ann" with the text "
					// Ann ". Any other type becomes only the label in bold.
					String tibbrRegExp = "@\\[(.*?):(\\d+)\\|(.*?)\\]";  
					Pattern tibbrPattern = Pattern.compile(tibbrRegExp);
					Matcher matcher = tibbrPattern.matcher(sb2.toString());

					while (matcher.find()) {  

						if (matcher.group(1).toString().equalsIgnoreCase("User") ||
								matcher.group(1).toString().equalsIgnoreCase("Subject") ||
								matcher.group(1).toString().equalsIgnoreCase("Message") ||								
								matcher.group(1).toString().equalsIgnoreCase("Group")) {

							matcher.appendReplacement(sb, "<a href='com.tibco.tibbr.android://tibbr/" + matcher.group(1) + "/" + matcher.group(2) + "/" + matcher.group(3) +"'> " + matcher.group(3) + " </a>"); 
						} else {
							matcher.appendReplacement(sb, "<b>" + matcher.group(3) + "</b>");
						}

					}  
					matcher.appendTail(sb);

					try{
						// Long bodies are shortened in every host except UIAddToMessageSubject.
						// Text over 400 characters is cut to 397, then back to the last space, and
						// a blue "(continue)" is appended. For example, if the last space before
						// character 397 is at 390, the first 390 characters are shown. With no
						// space at all, substring throws, and the catch below shows the raw
						// content.
						if (sb.toString().length() > 400 && !(this.context instanceof UIAddToMessageSubject)) {


							String contentWithFilters = sb.toString().substring(0, 397);
							String contentTemp = contentWithFilters.substring(0, contentWithFilters.lastIndexOf(" "));

							// Queries show their title, then a " -- " separator, then the rendered
							// body.
							if(this.message.getMessageType().equalsIgnoreCase("query")){
								bodyText2.setText(this.message.getQuery().getTitle() + "  -- " + Html.fromHtml(contentTemp, null, new ListItemTagHandler()));
							}else{
								bodyText2.setText(Html.fromHtml(contentTemp, null, new ListItemTagHandler()));		
							}


							bodyText2.setMovementMethod(LinkMovementMethod.getInstance());
							highlightLinks(bodyText2);

							bodyText2.append(Html.fromHtml("<font color=\"#00568d\">" + "("
									+ this.context.getResources().getString(
											R.string.continue_text) + ")" + "</font>"));

						} else {
							if(this.message.getMessageType().equalsIgnoreCase("query")){
								bodyText2.setText(this.message.getQuery().getTitle() + " --  " + Html.fromHtml(sb.toString(), null, new ListItemTagHandler()));
							}else{
								bodyText2.setText(Html.fromHtml(sb.toString(), null, new ListItemTagHandler()));

							}

							bodyText2.setMovementMethod(LinkMovementMethod.getInstance());

							highlightLinks(bodyText2);
						}

						// If rendering leaves only "...", the plain content is shown instead.
						if(bodyText2.getText().toString().trim().equalsIgnoreCase("...")){
							bodyText2.setText(this.message.getContent());
						}
					}catch(Exception e){	
						bodyText2.setText(this.message.getContent());
					}


				} else {
					String content="";

					Pattern urlPatterns = Pattern.compile("((?i)\\b((((http|https|HTTPS?|ftp|file):\\/\\/)|www[.])|WWW[.])[-a-zA-Z0-9+&@#\\/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#\\/%=~_|])");
					// Without mentions, only URLs are linked; hashtags and mention tokens stay as
					// text. The content is capped at 1000 characters before matching, and then the
					// same 400/397 cut applies.
					String lastLetsHash = this.message.getContent();
					if (lastLetsHash.length() > 1000) {
						lastLetsHash = lastLetsHash.substring(0, 1000);
					}

					Matcher matchers = urlPatterns.matcher(lastLetsHash);
					StringBuffer sb2 = new StringBuffer();

					while(matchers.find()) {
						matchers.appendReplacement(sb2,
								"<a href='com.tibco.tibbr.android://tibbr/url/"+matchers.group()+"'>"+matchers.group()+"</a>");
					}
					matchers.appendTail(sb2);
					if (bodyText2 != null) {
						try{
							if (sb2.toString().length() > 400 && !(this.context instanceof UIAddToMessageSubject)) {
								
								String contentWithFilters = sb2.toString().substring(0, 397);
								content = contentWithFilters.substring(0, contentWithFilters.lastIndexOf(" "));															

								bodyText2.setText(Html.fromHtml(content, null, new ListItemTagHandler()));

								bodyText2.setMovementMethod(LinkMovementMethod.getInstance());
								highlightLinks(bodyText2);

								bodyText2.append(Html.fromHtml("<font color=\"#00568d\">" + "("
										+ this.context.getResources().getString(
												R.string.continue_text) + ")" + "</font>"));

							} else {
								bodyText2.setText(Html.fromHtml(sb2.toString(), null, new ListItemTagHandler()));

								bodyText2.setMovementMethod(LinkMovementMethod.getInstance());

								highlightLinks(bodyText2);
							}
						}catch(Exception ex){
							bodyText2.setText(this.message.getContent());
						}
					}
				}

				// Tapping the body opens the message detail. The index passed to each host is
				// shifted by a fixed amount. UIUserWallScreenPager and UIGroupScreen get position
				// + 2, and the subject wall, announcement and search screens get position + 1.
				// MainActivity gets position + 1 only when the server version is 5.2 or later and
				// the current URL equals the "my wall" menu title; otherwise it gets the position
				// unchanged. The same mapping is copied into the resource strip, resource action
				// buttons, meeting strip and reply listeners, so any change to one host's offset
				// has to be made in all of them.
				bodyText2.setOnClickListener( new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if(AnswerTabletMessageViewHolder.this.context instanceof UIUserWallScreenPager){
							((UIUserWallScreenPager)AnswerTabletMessageViewHolder.this.context).setWallVisible(position+2,false);
						}else if(AnswerTabletMessageViewHolder.this.context instanceof UISubjectWallScreen){
							if(((UISubjectWallScreen)AnswerTabletMessageViewHolder.this.context).wallController.primaryScreen != null){
								((UISubjectWallScreen) AnswerTabletMessageViewHolder.this.context).wallController.primaryScreen.openMessage(position + 1,false);
							}
							else if(((UISubjectWallScreen)AnswerTabletMessageViewHolder.this.context).wallController.secondaryScreen != null){
								((UISubjectWallScreen) AnswerTabletMessageViewHolder.this.context).wallController.secondaryScreen.openMessage(position + 1,false);
							}
						}else if(AnswerTabletMessageViewHolder.this.context instanceof MainActivity){

							if(osVersion >= 5.2F){
								if(AppSettings.getCurrentUrl().equalsIgnoreCase(AnswerTabletMessageViewHolder.this.context.getResources().getString(R.string.filter_my_wall_menu_title))){
									((MainActivity) AnswerTabletMessageViewHolder.this.context).onListItemStateChanged(position+1, messageSource,false);
								}else{
									((MainActivity) AnswerTabletMessageViewHolder.this.context).onListItemStateChanged(position, messageSource,false);
								}
							}else{
							    ((MainActivity) AnswerTabletMessageViewHolder.this.context).onListItemStateChanged(position, messageSource,false);
							}
						}else if(AnswerTabletMessageViewHolder.this.context instanceof UIGroupScreen){
							((UIGroupScreen) AnswerTabletMessageViewHolder.this.context).openMessage(position + 2,false);
						}else if(AnswerTabletMessageViewHolder.this.context instanceof UIAnnouncementScreen){
							((UIAnnouncementScreen) AnswerTabletMessageViewHolder.this.context).openMessage(position + 1,false);
						}else if(AnswerTabletMessageViewHolder.this.context instanceof UIMessageSearch){
							((UIMessageSearch) AnswerTabletMessageViewHolder.this.context).openMessage(position + 1,false);
						}
					}
				});
				
				
				// The resource strip is rebuilt on each bind. Every resource gets a card as wide
				// as the screen, but only "og:file" cards are added to the strip. A
				// HorizontalScrollView takes a single direct child, which is why the strip is
				// emptied before the new row is added.
				if(this.message.resources != null && this.message.resources.size() >0){
					
					if(attachmentScroll.getChildCount() > 0){
						attachmentScroll.removeAllViews();
					}
					
					LinearLayout linearLayout7 = new LinearLayout(this.context);
					linearLayout7.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							if(AnswerTabletMessageViewHolder.this.context instanceof UIUserWallScreenPager){
								((UIUserWallScreenPager)AnswerTabletMessageViewHolder.this.context).setWallVisible(position+2,false);
							}else if(AnswerTabletMessageViewHolder.this.context instanceof UISubjectWallScreen){
								if(((UISubjectWallScreen)AnswerTabletMessageViewHolder.this.context).wallController.primaryScreen != null){
									((UISubjectWallScreen) AnswerTabletMessageViewHolder.this.context).wallController.primaryScreen.openMessage(position + 1,false);
								}
								else if(((UISubjectWallScreen)AnswerTabletMessageViewHolder.this.context).wallController.secondaryScreen != null){
									((UISubjectWallScreen) AnswerTabletMessageViewHolder.this.context).wallController.secondaryScreen.openMessage(position + 1,false);
								}
							}else if(AnswerTabletMessageViewHolder.this.context instanceof MainActivity){

								if(osVersion >= 5.2F){
									if(AppSettings.getCurrentUrl().equalsIgnoreCase(AnswerTabletMessageViewHolder.this.context.getResources().getString(R.string.filter_my_wall_menu_title))){
										((MainActivity) AnswerTabletMessageViewHolder.this.context).onListItemStateChanged(position+1, messageSource,false);
									}else{
										((MainActivity) AnswerTabletMessageViewHolder.this.context).onListItemStateChanged(position, messageSource,false);
									}
								}else{
								    ((MainActivity) AnswerTabletMessageViewHolder.this.context).onListItemStateChanged(position, messageSource,false);
								}
							}else if(AnswerTabletMessageViewHolder.this.context instanceof UIGroupScreen){
								((UIGroupScreen) AnswerTabletMessageViewHolder.this.context).openMessage(position + 2,false);
							}else if(AnswerTabletMessageViewHolder.this.context instanceof UIAnnouncementScreen){
								((UIAnnouncementScreen) AnswerTabletMessageViewHolder.this.context).openMessage(position + 1,false);
							}else if(AnswerTabletMessageViewHolder.this.context instanceof UIMessageSearch){
								((UIMessageSearch) AnswerTabletMessageViewHolder.this.context).openMessage(position + 1,false);
							}
						}
					});
					
					LinearLayout.LayoutParams llp7 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					llp7.rightMargin = 2;
					linearLayout7.setBackgroundColor(this.context.getResources().getColor(R.color.lighter_gray));
					linearLayout7.setPadding(TibbrUtils.dipToPixels(this.context.getResources(), 2), TibbrUtils.dipToPixels(this.context.getResources(), 2), TibbrUtils.dipToPixels(this.context.getResources(), 2), TibbrUtils.dipToPixels(this.context.getResources(), 2));
					linearLayout7.setLayoutParams(llp7); 
					
					int resourceSize = this.message.resources.size();
					attachmentScroll.setVisibility(View.VISIBLE);
			
					if(linearLayout7.getChildCount() > 0){
						linearLayout7.removeAllViews();
					}
				
					
					for(int i = 0 ; i < resourceSize ; i++){
						
						attachmentScroll.setVisibility(View.VISIBLE);
						float screenWidth = TibbrUtils.getScreenWidth(this.context);
						
						View view2 = LayoutInflater.from(this.context).inflate(R.layout.view_tibbr_resources, null);

						RelativeLayout.LayoutParams llp1;
						llp1 = new RelativeLayout.LayoutParams((int)screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
						llp1.rightMargin = 2;
						view2.setLayoutParams(llp1);
						
						ImageView resourceImageView = (ImageView) view2.findViewById(R.id.resourceImage);
						ImageView resourceTypeImageView = (ImageView) view2.findViewById(R.id.resourceTypeImage);
						TextView resourceDescription = (TextView) view2.findViewById(R.id.resourceDescription);
						
						FlowLayout actionsContainerLayout = (FlowLayout) view2.findViewById(R.id.resourcesActionContainer);
						actionsContainerLayout.setVisibility(View.GONE);
						
					
						// Each resource action item becomes a button. A click on it opens the
						// message, using the same per-host mapping as a body tap.
						if(this.message.resources.get(i).actionItems.size() >0){
							actionsContainerLayout.setVisibility(View.VISIBLE);
														
							if(actionsContainerLayout.getChildCount() > 0){
								actionsContainerLayout.removeAllViews();
							}

							for(int j = 0 ; j < this.message.resources.get(i).actionItems.size() ; j++){

								View viewButton = LayoutInflater.from(this.context).inflate(R.layout.view_button, null);
								Button actionButton = (Button) viewButton.findViewById(R.id.res);
								actionButton.setVisibility(View.VISIBLE);
								// Focusable children in a list row stop the row from receiving its
								// own clicks, so buttons, strips, links and the gallery are all
								// made non-focusable.
								actionButton.setFocusable(false);
								actionButton.setFocusableInTouchMode(false);
								actionButton.setText("  " + this.message.resources.get(i).actionItems.get(j).label + "  ");
								actionButton.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View arg0){
										if(AnswerTabletMessageViewHolder.this.context instanceof UIUserWallScreenPager){
											((UIUserWallScreenPager)AnswerTabletMessageViewHolder.this.context).setWallVisible(position+2,false);
										}else if(AnswerTabletMessageViewHolder.this.context instanceof UISubjectWallScreen){
											if(((UISubjectWallScreen)AnswerTabletMessageViewHolder.this.context).wallController.primaryScreen != null){
												((UISubjectWallScreen) AnswerTabletMessageViewHolder.this.context).wallController.primaryScreen.openMessage(position + 1,false);
											}
											else if(((UISubjectWallScreen)AnswerTabletMessageViewHolder.this.context).wallController.secondaryScreen != null){
												((UISubjectWallScreen) AnswerTabletMessageViewHolder.this.context).wallController.secondaryScreen.openMessage(position + 1,false);
											}
										}else if(AnswerTabletMessageViewHolder.this.context instanceof MainActivity){

											if(osVersion >= 5.2F){
												if(AppSettings.getCurrentUrl().equalsIgnoreCase(AnswerTabletMessageViewHolder.this.context.getResources().getString(R.string.filter_my_wall_menu_title))){
													((MainActivity) AnswerTabletMessageViewHolder.this.context).onListItemStateChanged(position+1, messageSource,false);
												}else{
													((MainActivity) AnswerTabletMessageViewHolder.this.context).onListItemStateChanged(position, messageSource,false);
												}
											}else{
											    ((MainActivity) AnswerTabletMessageViewHolder.this.context).onListItemStateChanged(position, messageSource,false);
											}
										}else if(AnswerTabletMessageViewHolder.this.context instanceof UIGroupScreen){
											((UIGroupScreen) AnswerTabletMessageViewHolder.this.context).openMessage(position + 2,false);
										}else if(AnswerTabletMessageViewHolder.this.context instanceof UIAnnouncementScreen){
											((UIAnnouncementScreen) AnswerTabletMessageViewHolder.this.context).openMessage(position + 1,false);
										}else if(AnswerTabletMessageViewHolder.this.context instanceof UIMessageSearch){
											((UIMessageSearch) AnswerTabletMessageViewHolder.this.context).openMessage(position + 1,false);
										}
									}
								});

								actionsContainerLayout.addView(viewButton);
							}												
						}
						
						if(this.message.resources.get(i).objectType.equalsIgnoreCase("og:file")){
							if(this.message.resources.get(i).thumbnailUrl != null){
								((com.a.a_2) imageLoader2.b(resourceImageView)).a(TibbrUtils.buildFullUrl(TibbrUtils.extractUrlField(this.message.resources.get(i).thumbnailUrl, 1)), false);
							}
							
							// The file-type icon and caption use fileName when it is non-blank,
							// then displayName. With neither, the unknown-type icon is shown and
							// the caption is left as it is.
							if(this.message.resources.get(i).fileName != null && this.message.resources.get(i).fileName.trim().length() > 0){
								setFileTypeIcon(resourceTypeImageView, this.message.resources.get(i).fileName , this.message.resources.get(i).fileContentType);
							}else if(this.message.resources.get(i).displayName != null && this.message.resources.get(i).displayName.trim().length() > 0){
								setFileTypeIcon(resourceTypeImageView, this.message.resources.get(i).displayName , this.message.resources.get(i).fileContentType);
							}else{
								((com.a.a_2) imageLoader2.b(resourceTypeImageView)).b(R.drawable.ic_icon_unknown);
							}

							if(this.message.resources.get(i).fileName != null && this.message.resources.get(i).fileName.trim().length() > 0){
								resourceDescription.setText(this.message.resources.get(i).fileName);
							}else if(this.message.resources.get(i).displayName != null && this.message.resources.get(i).displayName.trim().length() > 0){
								resourceDescription.setText(this.message.resources.get(i).displayName);
							}
							
							linearLayout7.addView(view2);	
						}
					}

					attachmentScroll.setFocusable(false);
					attachmentScroll.setFocusableInTouchMode(false);
					if(linearLayout7.getChildCount() > 0){
						attachmentScroll.addView(linearLayout7);
					}
				
					// Touching the strip turns off the host's gesture overlay, so a horizontal
					// scroll is not read as a swipe. Returning false lets the scroll view still
					// handle the touch. The subject wall's overlay is left alone, and
					// UIUserWallScreen is checked before the other hosts.
					attachmentScroll.setOnTouchListener(new View.OnTouchListener() 
					{
						@Override
						public boolean onTouch(View arg0, MotionEvent arg1) {
							if(AnswerTabletMessageViewHolder.this.context instanceof UIUserWallScreen){
								((UIUserWallScreen) AnswerTabletMessageViewHolder.this.context).gestureOverlay.setEnabled(false);
							}else if(!(AnswerTabletMessageViewHolder.this.context instanceof UISubjectWallScreen)){
								if(AnswerTabletMessageViewHolder.this.context instanceof UIGroupScreen){
									((UIGroupScreen) AnswerTabletMessageViewHolder.this.context).gestureOverlay.setEnabled(false);
								}else if(AnswerTabletMessageViewHolder.this.context instanceof UIAnnouncementScreen){
									((UIAnnouncementScreen) AnswerTabletMessageViewHolder.this.context).gestureOverlay.setEnabled(false);
								}else if(AnswerTabletMessageViewHolder.this.context instanceof UIMessageSearch){
									((UIMessageSearch) AnswerTabletMessageViewHolder.this.context).gestureOverlay.setEnabled(false);
								}else if(AnswerTabletMessageViewHolder.this.context instanceof MainActivity){
									((MainActivity)AnswerTabletMessageViewHolder.this.context).gestureOverlay.setEnabled(false);
								}
							}
							return false;
						}
					});
				}else{
					attachmentScroll.setVisibility(View.GONE);
				}

				// Meeting resources get their own strip. Only entries whose objectType contains
				// "meeting" are shown, each with its icon and action text.
				if(this.message.meetingResources != null && this.message.meetingResources.size() >0){
					if(resourcesScroll2.getChildCount() > 0){
						resourcesScroll2.removeAllViews();
					}
					
					LinearLayout linearLayout2 = new LinearLayout(this.context);
					linearLayout2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							if(AnswerTabletMessageViewHolder.this.context instanceof UIUserWallScreenPager){
								((UIUserWallScreenPager)AnswerTabletMessageViewHolder.this.context).setWallVisible(position+2,false);
							}else if(AnswerTabletMessageViewHolder.this.context instanceof UISubjectWallScreen){
								if(((UISubjectWallScreen)AnswerTabletMessageViewHolder.this.context).wallController.primaryScreen != null){
									((UISubjectWallScreen) AnswerTabletMessageViewHolder.this.context).wallController.primaryScreen.openMessage(position + 1,false);
								}
								else if(((UISubjectWallScreen)AnswerTabletMessageViewHolder.this.context).wallController.secondaryScreen != null){
									((UISubjectWallScreen) AnswerTabletMessageViewHolder.this.context).wallController.secondaryScreen.openMessage(position + 1,false);
								}
							}else if(AnswerTabletMessageViewHolder.this.context instanceof MainActivity){

								if(osVersion >= 5.2F){
									if(AppSettings.getCurrentUrl().equalsIgnoreCase(AnswerTabletMessageViewHolder.this.context.getResources().getString(R.string.filter_my_wall_menu_title))){
										((MainActivity) AnswerTabletMessageViewHolder.this.context).onListItemStateChanged(position+1, messageSource,false);
									}else{
										((MainActivity) AnswerTabletMessageViewHolder.this.context).onListItemStateChanged(position, messageSource,false);
									}
								}else{
								    ((MainActivity) AnswerTabletMessageViewHolder.this.context).onListItemStateChanged(position, messageSource,false);
								}
							}else if(AnswerTabletMessageViewHolder.this.context instanceof UIGroupScreen){
								((UIGroupScreen) AnswerTabletMessageViewHolder.this.context).openMessage(position + 2,false);
							}else if(AnswerTabletMessageViewHolder.this.context instanceof UIAnnouncementScreen){
								((UIAnnouncementScreen) AnswerTabletMessageViewHolder.this.context).openMessage(position + 1,false);
							}else if(AnswerTabletMessageViewHolder.this.context instanceof UIMessageSearch){
								((UIMessageSearch) AnswerTabletMessageViewHolder.this.context).openMessage(position + 1,false);
							}
						}
					});
					
			
					
					linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
					LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					llp2.rightMargin = 2;
					linearLayout2.setBackgroundColor(this.context.getResources().getColor(R.color.lighter_gray));
					linearLayout2.setPadding(TibbrUtils.dipToPixels(this.context.getResources(), 2), TibbrUtils.dipToPixels(this.context.getResources(), 2), TibbrUtils.dipToPixels(this.context.getResources(), 2), TibbrUtils.dipToPixels(this.context.getResources(), 2));
					linearLayout2.setLayoutParams(llp2); 
					int size = this.message.meetingResources.size();
					for(int i = 0 ; i < size ; i++){
						float screenWidth = TibbrUtils.getScreenWidth(this.context);

						resourcesScroll2.setVisibility(View.VISIBLE);

						View view2 = LayoutInflater.from(this.context).inflate(R.layout.view_tibbr_resources, null);
						TextView joinMeetingTextView = (TextView) view2.findViewById(R.id.joinMeetingTextView);
						TextView resourcesActionView = (TextView) view2.findViewById(R.id.resourcesActionView);
						RelativeLayout.LayoutParams llp1;

						llp1 = new RelativeLayout.LayoutParams((int)screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
						llp1.rightMargin = 2;
						view2.setLayoutParams(llp1);

						ImageView resoureImage = (ImageView) view2.findViewById(R.id.resourceTypeImage);


						if(this.message.meetingResources.get(i).objectType.contains("meeting")){
							joinMeetingTextView.setVisibility(View.VISIBLE);
							((com.a.a_2) imageLoader.b(resoureImage)).a(TibbrUtils.extractUrlField(this.message.meetingResources.get(i).iconUrl, 3));
							resourcesActionView.setText(this.message.meetingResources.get(i).actionText);
							linearLayout2.addView(view2);	
						}else{
							joinMeetingTextView.setVisibility(View.GONE);
						}
					} 

					resourcesScroll2.setFocusable(false);
					resourcesScroll2.setFocusableInTouchMode(false);
					
					// The strip is cleared again just before the row is added, so it never ends up
					// with two children.
					if(resourcesScroll2.getChildCount() > 0){
						resourcesScroll2.removeAllViews();
					}
					if(linearLayout2.getChildCount() > 0){
						resourcesScroll2.addView(linearLayout2);
						resourcesScroll2.setOnTouchListener(new View.OnTouchListener() 
						{
							@Override
							public boolean onTouch(View arg0, MotionEvent arg1) {
								if(AnswerTabletMessageViewHolder.this.context instanceof UIUserWallScreen){
									((UIUserWallScreen) AnswerTabletMessageViewHolder.this.context).gestureOverlay.setEnabled(false);
								}else if(!(AnswerTabletMessageViewHolder.this.context instanceof UISubjectWallScreen)){
									if(AnswerTabletMessageViewHolder.this.context instanceof UIGroupScreen){
										((UIGroupScreen) AnswerTabletMessageViewHolder.this.context).gestureOverlay.setEnabled(false);
									}else if(AnswerTabletMessageViewHolder.this.context instanceof UIAnnouncementScreen){
										((UIAnnouncementScreen) AnswerTabletMessageViewHolder.this.context).gestureOverlay.setEnabled(false);
									}else if(AnswerTabletMessageViewHolder.this.context instanceof UIMessageSearch){
										((UIMessageSearch) AnswerTabletMessageViewHolder.this.context).gestureOverlay.setEnabled(false);
									}else if(AnswerTabletMessageViewHolder.this.context instanceof MainActivity){
										((MainActivity)AnswerTabletMessageViewHolder.this.context).gestureOverlay.setEnabled(false);
									}
								}

								return false;
							}
						});
					}
				}else{
					resourcesScroll2.setVisibility(View.GONE);
				}
				
				
				// The event type text uses the resource objectType without its first three
				// characters; for example, "og:file" becomes "file". When there is no resource,
				// the type is the empty string, substring throws, and the caught exception leaves
				// the type null. Only "share" and "comment" event types set the highlight text.
				if (this.message.openGraphEvent != null) {
					highlightText.setVisibility(View.VISIBLE);
					String eventTypeText = this.message.openGraphEvent.eventType;
					String eogFileType = "";
					String eogFileType_ = null;
					
					
					if(this.message.openGraphEvent.resource != null){
						eogFileType = this.message.openGraphEvent.resource.objectType;
					}

					try{
						eogFileType_ = eogFileType.substring(3);
					}catch(Exception ex){

					}

					if(eventTypeText.contains("share")){
						highlightText.setText(this.context.getResources().getString(
								R.string.share_a_link_text,eogFileType_) + ".");
					}else if(eventTypeText.contains("comment")){
						highlightText.setText(this.context.getResources().getString(
								R.string.comment_a_link_text,eogFileType_) + ".");
					}


					bottomLayout.setVisibility(View.VISIBLE);

					if(bottomLayout.getChildCount() > 0){
						bottomLayout.removeAllViews();
					}

					View shareAction = LayoutInflater.from(this.context).inflate(
							R.layout.view_eog_action_shared, null);

					ImageView iconImage = (ImageView) shareAction.findViewById(R.id.eogTypeImage);
					ImageView previewImage = (ImageView) shareAction.findViewById(R.id.eogImage);

					BitmapFactory.decodeResource(this.context.getResources(),	R.drawable.ic_link_icon);

					TextView eventTitleTextView = (TextView) shareAction.findViewById(R.id.eogTitle);
					TextView eventDescriptionTextView = (TextView) shareAction.findViewById(R.id.eogDescription);

					eventTitleTextView.setText(this.message.openGraphEvent.title);
					eventDescriptionTextView.setText(this.message.openGraphEvent.description);

					bottomLayout.setFocusable(false);
					bottomLayout.setFocusableInTouchMode(false);
					bottomLayout.addView(shareAction);

					// A file resource gets a file-type icon and a thumbnail preview. Any other
					// resource with a non-empty imageUrl loads that image into the icon.
					if(this.message.openGraphEvent.resource != null && this.message.openGraphEvent.resource.objectType != null && this.message.openGraphEvent.resource.objectType.contains("file")){
						setFileTypeIcon(iconImage, this.message.openGraphEvent.resource.fileName,this.message.openGraphEvent.resource.fileContentType);

						if(this.message.openGraphEvent.resource.thumbnailUrl != null){
							((com.a.a_2) imageLoader.b(previewImage)).a(TibbrUtils.extractUrlField(this.message.openGraphEvent.resource.thumbnailUrl, 3),true);
						}
					}else if(this.message.openGraphEvent.resource != null && this.message.openGraphEvent.resource.imageUrl != null && this.message.openGraphEvent.resource.imageUrl.length() > 0){
						((com.a.a_2) imageLoader.b(iconImage)).a(TibbrUtils.buildFullUrl(this.message.openGraphEvent.resource.imageUrl),true);
					}
				}else{
					bottomLayout.setVisibility(View.GONE);
					highlightText.setVisibility(View.GONE);
				} 
				// The icon reflects private first, then event, then public. The flag appears only
				// for private messages.
				if(this.message.isPrivate()) {
					moreActionIcon.setImageResource(R.drawable.ic_more_action_private);
					flagIcon.setVisibility(View.VISIBLE);
				}
				else if (this.message.getCalendar() != null) {
					moreActionIcon.setImageResource(R.drawable.ic_more_action_event);
					flagIcon.setVisibility(View.GONE);
				}
				else{
					moreActionIcon.setImageResource(R.drawable.ic_more_action_public);
					flagIcon.setVisibility(View.GONE);
				}

				if (commentCountView != null) {
					// No replies shows the plain comment icon and hides the count. One or more
					// replies shows the selected icon with the number.
					if (this.message.getRepliesCount() == 0) {
						commentIcon.setImageResource(R.drawable.ic_tib_comments);
						commentsLabel.setVisibility(View.GONE);
						commentCountView.setVisibility(View.GONE);
					}
					else if(this.message.getRepliesCount() == 1){
						commentIcon.setImageResource(R.drawable.ic_tib_comments_selected); 
						commentCountView.setVisibility(View.VISIBLE);
						commentsLabel.setVisibility(View.VISIBLE);

						commentCountView.setText(""+this.message.getRepliesCount());
					}
					else{
						commentIcon.setImageResource(R.drawable.ic_tib_comments_selected); 
						commentCountView.setVisibility(View.VISIBLE);
						commentsLabel.setVisibility(View.VISIBLE);

						commentCountView.setText(""+this.message.getRepliesCount());
					}
				}

				// UIAddToMessageSubject shows rows without any action controls.
				if(this.context instanceof UIAddToMessageSubject){
					actionsLayout.setVisibility(View.GONE);	
					moreActionIcon.setVisibility(View.GONE);
				}else{
					actionsLayout.setVisibility(View.VISIBLE);	
					moreActionIcon.setVisibility(View.VISIBLE);
				}
				if(this.message.getActions() != null) {
					// "unstar" in the actions means the message is already starred, so the starred
					// icon replaces the star button.
					if(this.message.getActions().contains("unstar")){
						starButton.setVisibility(View.GONE);
						starredIcon.setVisibility(View.VISIBLE);
					}else{
						starButton.setVisibility(View.VISIBLE);
						starredIcon.setVisibility(View.GONE);
					}
				}

				muteLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AnswerTabletMessageViewHolder.this.sendMuteRequest(false);
					}
				});

				// Reply uses the same per-host index mapping as a body tap, but passes true so the
				// detail screen opens for replying. UIQueryMessageDetailScreen is handled only
				// here, and it gets the unshifted position through its answer fragment.
				replyLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(AnswerTabletMessageViewHolder.this.context instanceof UIUserWallScreenPager){
							((UIUserWallScreenPager)AnswerTabletMessageViewHolder.this.context).setWallVisible(position+2,true);
						}else if(AnswerTabletMessageViewHolder.this.context instanceof UISubjectWallScreen){
							if(((UISubjectWallScreen)AnswerTabletMessageViewHolder.this.context).wallController.primaryScreen != null){
								((UISubjectWallScreen) AnswerTabletMessageViewHolder.this.context).wallController.primaryScreen.openMessage(position + 1,true);
							}
							else if(((UISubjectWallScreen)AnswerTabletMessageViewHolder.this.context).wallController.secondaryScreen != null){
								((UISubjectWallScreen) AnswerTabletMessageViewHolder.this.context).wallController.secondaryScreen.openMessage(position + 1,true);
							}
						}else if(AnswerTabletMessageViewHolder.this.context instanceof MainActivity){

							if(osVersion >= 5.2F){
								if(AppSettings.getCurrentUrl().equalsIgnoreCase(AnswerTabletMessageViewHolder.this.context.getResources().getString(R.string.filter_my_wall_menu_title))){
									((MainActivity) AnswerTabletMessageViewHolder.this.context).onListItemStateChanged(position+1, messageSource,true);
								}else{
									((MainActivity) AnswerTabletMessageViewHolder.this.context).onListItemStateChanged(position, messageSource,true);
								}
							}else{
							    ((MainActivity) AnswerTabletMessageViewHolder.this.context).onListItemStateChanged(position, messageSource,true);
							}
						}else if(AnswerTabletMessageViewHolder.this.context instanceof UIGroupScreen){
							((UIGroupScreen) AnswerTabletMessageViewHolder.this.context).openMessage(position + 2,true);
						}else if(AnswerTabletMessageViewHolder.this.context instanceof UIAnnouncementScreen){
							((UIAnnouncementScreen) AnswerTabletMessageViewHolder.this.context).openMessage(position + 1,true);
						}else if(AnswerTabletMessageViewHolder.this.context instanceof UIMessageSearch){
							((UIMessageSearch) AnswerTabletMessageViewHolder.this.context).openMessage(position + 1,true);
						}else if(AnswerTabletMessageViewHolder.this.context instanceof UIQueryMessageDetailScreen){
							((UIQueryMessageDetailScreen)AnswerTabletMessageViewHolder.this.context).answerFragment.openMessage(position,true);
						}

					}
				});

				// Delete shows only when the actions allow it. The listener is attached in every
				// case, but it is reachable only while the layout is visible, and it asks for
				// confirmation before deleting.
				if(this.message.getActions() != null && this.message.getActions().contains("delete")){
					deleteButtonLayout.setVisibility(View.VISIBLE);
				}
				
				deleteButtonLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						AlertDialog.Builder builder = new AlertDialog.Builder(AnswerTabletMessageViewHolder.this.context);
						builder.setTitle(AnswerTabletMessageViewHolder.this.context
								.getResources().getString(R.string.are_you_sure_to_delete_message));
						builder.setPositiveButton(AnswerTabletMessageViewHolder.this.context.getResources()
								.getString(R.string.ok_button),new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								AnswerTabletMessageViewHolder.this.deleteMessage(false);
							}
						});
						builder.setNegativeButton(AnswerTabletMessageViewHolder.this.context.getResources().getString(R.string.cancel_text_capital_button), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
						builder.show();

					}
				});
				
				// clickedFlag records the direction of the last tap: true for like, false for
				// unlike.
				if (likeButton != null) {

					likeButton.setOnClickListener(new View.OnClickListener() { 
						@Override
						public void onClick(View arg0) {
							clickedFlag = true;
							AnswerTabletMessageViewHolder.this.adjustLikeCount(1);
						}
					});
				}

				if (likedIcon != null) {

					likedIcon.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							clickedFlag = false;
							AnswerTabletMessageViewHolder.this.adjustLikeCount(-1);
						}
					});
				}

				// From version 4.1 on, the like summary is built from counts, except on the query
				// detail screen, where it is not refreshed here. Older servers use the likers
				// list.
				if(osVersion  >= Float.valueOf("4.1")){
					if(!(this.context instanceof UIQueryMessageDetailScreen)){
						refreshLikeSummaryByCount();
					}
				}else{ 
					refreshLikeSummary();
				}

				// The presence of the unlike token means the user already likes the message.
				if(this.message.getActions().contains(unlikeToken)){
					unlikeImage.setVisibility(View.VISIBLE);
					likeImage.setVisibility(View.GONE);
				}else{
					unlikeImage.setVisibility(View.GONE);
					likeImage.setVisibility(View.VISIBLE);
				} 

				likeButtonLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AnswerTabletMessageViewHolder.this.toggleLike(false);
					}
				});

				for (Link link : assetLinks) {

					linkContainer.setVisibility(View.VISIBLE);

					View linkView = LayoutInflater.from(this.context).inflate(R.layout.view_asset_link_container, null);

					ImageView linkIcon = (ImageView) linkView.findViewById(R.id.linkIcon);
					ImageView linkIconPlay = (ImageView) linkView.findViewById(R.id.linkIconPlay);
					TextView linkTitle = (TextView) linkView.findViewById(R.id.linkTitle);
					TextView linkText = (TextView) linkView.findViewById(R.id.tv_link);
					TextView linkDescription = (TextView) linkView.findViewById(R.id.linkDescription);

					linkTitle.setVisibility(View.VISIBLE);
					linkText.setVisibility(View.VISIBLE);
					String linkUrl =  link.getUrl();
					linkText.setText(link.getUrl());
					linkText.setBackgroundColor(0);
					linkTitle.setText(link.getTitle());
					// Vimeo and YouTube links show a play overlay and a preview. Other links show
					// only the description and the underlined URL.
					if (linkUrl.contains("vimeo") || linkUrl.contains("youtube")) {
						linkIcon.setVisibility(View.VISIBLE);
						linkIconPlay.setVisibility(View.VISIBLE); 
						linkDescription.setVisibility(View.VISIBLE);
						linkDescription.setEllipsize(TextUtils.TruncateAt.END);
						linkDescription.setText(link.getDescription());

						if (linkUrl.contains("vimeo")) {
							try { 
								// The Vimeo id is the last path segment. For example,
								// ".../vimeo.com/12345" leads to a request for
								// "vimeo.com/api/v2/video/12345.json" under the app's URL scheme.
								String videoPath = linkUrl.substring(linkUrl.lastIndexOf("/"),linkUrl.length());
								String url = AppSettings.getUrlScheme() + "vimeo.com/api/v2/video" + videoPath + ".json";
								linkIcon.setVisibility(View.VISIBLE);
								try {
									// The placeholder bitmap can be large. Out-of-memory errors
									// are caught so one link cannot abort the whole row.
									linkIcon.setImageBitmap(appUtils.getFirstBitmap());
								} catch (java.lang.OutOfMemoryError e) {
									e.printStackTrace();
								} catch (Exception e) {
									e.printStackTrace();
								}
								if (videoPath != null) {
									new ImageLoadTask(this.context).load(url, linkIcon);
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						} else if (linkUrl.contains("youtube")) {
							try {
								Bitmap placeholderBitmap = imageLoader
										.c(R.drawable.ic_missing_video);

								((com.a.a_2) imageLoader.b(linkIcon)).a(
										link.getPreviewImage(), false,
										true, 0, R.drawable.ic_missing_video,
										placeholderBitmap);
							} catch (Exception ex) {

							}
							try {
								if (linkUrl
										.contains("v=")) {
									// The YouTube id is the text after "v=" up to the next "&".
									// For example, "watch?v=abc&t=5" gives "abc".
									replyDraft = linkUrl
											.split("v=")[1];
									int ampersandPosition = replyDraft
											.indexOf("&");
									if (ampersandPosition != -1) {
										replyDraft = replyDraft.substring(0, ampersandPosition);
									}
									linkIcon.setVisibility(View.VISIBLE);
									try {
										linkIcon.setImageBitmap(appUtils.getFirstBitmap());
									} catch (java.lang.OutOfMemoryError e) {
										e.printStackTrace();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						linkText.setTextColor(this.context.getResources().getColor(R.color.link_blue_color));
						linkText.setText(TibbrUtils.underlineText(linkUrl));
						linkText.setBackgroundResource(R.drawable.selector_background_asset); 
						linkText.setFocusable(false);
						linkText.setFocusableInTouchMode(false);
						linkText.setFocusable(false);
						linkText.setFocusableInTouchMode(false);
					} else {
						linkIconPlay.setVisibility(View.GONE);
						linkIcon.setVisibility(View.GONE);
						linkDescription.setVisibility(View.VISIBLE);
						linkDescription.setEllipsize(TextUtils.TruncateAt.END);
						linkDescription.setText(link.getDescription());
						linkText.setTextColor(this.context.getResources().getColor(R.color.link_blue_color));
						linkText.setBackgroundResource(R.drawable.selector_background_asset); 
						linkText.setFocusable(false);
						linkText.setFocusableInTouchMode(false);
						// Links to messages, subjects, users or groups on the configured domain
						// are recognised in both the "/tibbr/#!/" and "/m/#/" URL forms.
						if (link.getUrl().toString().trim().contains(AppSettings.getDomainName() +"/tibbr/#!/messages/") || link.getUrl().toString().trim().contains(AppSettings.getDomainName() +"/m/#/message-id/") ||
								link.getUrl().toString().contains(AppSettings.getDomainName() +"/tibbr/#!/subjects/") || link.getUrl().toString().contains(AppSettings.getDomainName() +"/m/#/subjects/") ||
								link.getUrl().toString().contains(AppSettings.getDomainName() +"/m/#/users/") || link.getUrl().toString().contains(AppSettings.getDomainName() +"/tibbr/#!/users/") ||
								link.getUrl().toString().contains(AppSettings.getDomainName() +"/m/#/groups/") || link.getUrl().toString().contains(AppSettings.getDomainName() +"/tibbr/#!/groups/")){

							linkText.setText(TibbrUtils.underlineText(linkUrl));

						}else{
							linkText.setText(TibbrUtils.underlineText(linkUrl));

							linkText.setFocusable(false);
							linkText.setFocusableInTouchMode(false);
						}

					} 
					linkContainer.addView(linkView); 
				}
			
				// A location of exactly 0,0 counts as no location and clears hasRating. The pin
				// appears only when there is at least one location and hasRating is still true
				// after the loop; otherwise both the pin and the place text are hidden.
				if(geoLocations != null){
					for(int i = 0 ; i <  geoLocations.size() ; i++){
						GeoLocation geo = geoLocations.get(i);

						if(geo.getLatitude() == 0.00 && geo.getLongitude() == 0.00 || geo.getLatitude() == 0.0 && geo.getLongitude() == 0.0){
							hasRating = false;
						}else{
							locationText.setVisibility(View.VISIBLE);
							locationText.setText(geo.getPlace());
						}
					}

					if(geoLocations.size() > 0 && hasRating){ 						
						pinIcon2.setVisibility(View.VISIBLE);
					}else{ 
						locationText.setVisibility(View.GONE);
						pinIcon2.setVisibility(View.GONE);
					}
				}

				pinIcon2.setFocusable(false);

				// The gallery appears only when the message has image titles. Its size comes from
				// the first file resource (4.1 or later) or the first asset (older versions), and
				// defaults to 600 high by 800 wide.
				if (this.message.getImageTitles().size() > 0) { 

					int height = 600;
					int width = 800;
					if(osVersion >= Float.valueOf("4.1") ){
						this.itemRecords = this.message.fileResources;

						if(this.itemRecords != null && this.itemRecords.size() > 0){
							height = this.itemRecords.get(0).height;
							width = this.itemRecords.get(0).width;
						}
					}else{
						this.assetModels = this.message.getAssets();

						if(this.assetModels != null && this.assetModels.size() >0){ 
							height = this.assetModels.get(0).getHeight();
							width = this.assetModels.get(0).getWidth();
						}
					}

					try {
						imageUrlList = this.message.getImageUrls();
						imageNames = this.message.getImageTitles();
						imageTypes = this.message.getImageTypes();
						imageExtras = this.message.getImageFiles();

						imageUrls = new String[imageUrlList.size()];
						for(int i=0; i< imageUrlList.size(); i++){
							// Each image is requested inline. For example, "/files/a.png" is
							// passed to buildFullUrl as "/files/a.png?disposition=inline".
							imageUrls[i] = TibbrUtils.buildFullUrl(imageUrlList.get(i).toString() + "?disposition=inline");
						}
						imageAdapter = new ImageGalleryAdapter(this.context,imageLoader2, imageUrls, height, width);
						imageGallery.setSpacing(certificateHelper.dpToPx(5));
						imageGallery.setAdapter(imageAdapter);
						imageGallery.setVisibility(View.VISIBLE);
						imageGallery.setFocusable(false);
						imageGallery.setFocusableInTouchMode(false);

						// There is one dot per adapter item. onItemSelected indexes dotImages by
						// the selected position, so the dots must stay in step with the adapter
						// count.
						imageCount = imageGallery.getAdapter().getCount();
						dotImages = new ImageView[imageCount];

						if(dotsLayout.getChildCount() > 0){
							dotsLayout.removeAllViews();
						}
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);                
						lp.setMargins(7, 0, 7, 0);
						dotsLayout.setVisibility(View.VISIBLE);

						for (int i=0; i< imageCount; i++) {
							dotImages[i] = new ImageView(this.context);
							dotImages[i].setLayoutParams(lp);
							dotImages[i].setImageResource(R.drawable.ic_image_nav_dot);
							dotsLayout.addView(dotImages[i]);
						}

						imageGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

							@Override
							public void onItemSelected(AdapterView<?> adapterView,View arg1, int selectedPosition, long arg3) {
								for (int i=0; i< imageCount; i++) {
									dotImages[i].setImageResource(R.drawable.ic_image_nav_dot);
								}                   
								dotImages[selectedPosition].setImageResource(R.drawable.ic_image_nav_dot_sel);
							}

							@Override
							public void onNothingSelected(AdapterView<?> arg0) {                

							}
						});
						
						// With more than one image, the host's gesture overlay is turned off on
						// ACTION_DOWN and back on at ACTION_UP, so swipes page the gallery rather
						// than the host. The subject wall is again left alone.
						if(imageUrlList.size() > 1){
							imageGallery.setOnTouchListener(new View.OnTouchListener() 
							{
								@Override
								public boolean onTouch(View arg0, MotionEvent arg1) {
									if(arg1.getAction() == MotionEvent.ACTION_DOWN){
										if(AnswerTabletMessageViewHolder.this.context instanceof UIUserWallScreen){
											((UIUserWallScreen) AnswerTabletMessageViewHolder.this.context).gestureOverlay.setEnabled(false);
										}else if(!(AnswerTabletMessageViewHolder.this.context instanceof UISubjectWallScreen)){
											if(AnswerTabletMessageViewHolder.this.context instanceof UIGroupScreen){
												((UIGroupScreen)AnswerTabletMessageViewHolder.this.context).gestureOverlay.setEnabled(false);
											}else if(AnswerTabletMessageViewHolder.this.context instanceof UIAnnouncementScreen){
												((UIAnnouncementScreen) AnswerTabletMessageViewHolder.this.context).gestureOverlay.setEnabled(false);
											}else if(AnswerTabletMessageViewHolder.this.context instanceof UIMessageSearch){
												((UIMessageSearch) AnswerTabletMessageViewHolder.this.context).gestureOverlay.setEnabled(false);
											}else if(AnswerTabletMessageViewHolder.this.context instanceof UIScreenSingleReply){
												((UIScreenSingleReply) AnswerTabletMessageViewHolder.this.context).gestureOverlay.setEnabled(false);
											}else if(AnswerTabletMessageViewHolder.this.context instanceof MainActivity){
												((MainActivity)AnswerTabletMessageViewHolder.this.context).gestureOverlay.setEnabled(false);
											}
										}
									}else if(arg1.getAction() == MotionEvent.ACTION_UP){
										if(AnswerTabletMessageViewHolder.this.context instanceof UIUserWallScreen){
											((UIUserWallScreen) AnswerTabletMessageViewHolder.this.context).gestureOverlay.setEnabled(true);
										}else if(!(AnswerTabletMessageViewHolder.this.context instanceof UISubjectWallScreen)){
											if(AnswerTabletMessageViewHolder.this.context instanceof UIGroupScreen){
												((UIGroupScreen) AnswerTabletMessageViewHolder.this.context).gestureOverlay.setEnabled(true);
											}else if(AnswerTabletMessageViewHolder.this.context instanceof UIAnnouncementScreen){
												((UIAnnouncementScreen) AnswerTabletMessageViewHolder.this.context).gestureOverlay.setEnabled(true);
											}else if(AnswerTabletMessageViewHolder.this.context instanceof UIMessageSearch){
												((UIMessageSearch) AnswerTabletMessageViewHolder.this.context).gestureOverlay.setEnabled(true);
											}else if(AnswerTabletMessageViewHolder.this.context instanceof UIScreenSingleReply){
												((UIScreenSingleReply) AnswerTabletMessageViewHolder.this.context).gestureOverlay.setEnabled(true);
											}else if(AnswerTabletMessageViewHolder.this.context instanceof MainActivity){

												((MainActivity)AnswerTabletMessageViewHolder.this.context).gestureOverlay.setEnabled(true);
											}
										}
									}

									return false;
								}
							});
						}

						imageGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View v, int clickedPosition, long id) {

								// Before the preview starts, the gallery is disabled for a while
								// using AppConstants.maxTimeout and pollInterval.
								AnswerTabletMessageViewHolder.this.certificateHelper.disableViewTemporarily(imageGallery,
										AppConstants.maxTimeout, AppConstants.pollInterval);

								// The title, type and file of the tapped image are kept in the
								// draft fields for later use by this holder.
								for (int i = 0; i < imageUrls.length; i++) {
									if(clickedPosition == i){
										draftTitle = imageNames.get(i).toString();
										draftSubject = imageTypes.get(i).toString();
										draftBody = imageExtras.get(i).toString();
									}
								}

								choiceArray =  new String[imageNames.size()];
								for(int i = 0 ; i<imageNames.size() ; i++){
									choiceArray[i] = TibbrUtils.buildFullUrl(imageNames.get(i) + "?disposition=inline");
								}

								Intent intent = new Intent(AnswerTabletMessageViewHolder.this.context, UIImagePreview.class);
								intent.putExtra("currentPosition", clickedPosition);
								intent.putExtra("path", choiceArray);

								if(osVersion >= Float.valueOf("4.1")){
									intent.putExtra("resourceModel", AnswerTabletMessageViewHolder.this.itemRecords);

									// messageMap is static and is cleared before each put, so it
									// holds exactly one message: the one last sent to a preview or
									// reply screen. The receiving screen gets only "messageId" and
									// "from" in its extras.
									AnswerTabletMessageViewHolder.messageMap.clear();
									AnswerTabletMessageViewHolder.messageMap.put(AnswerTabletMessageViewHolder.this.message.id,AnswerTabletMessageViewHolder.this.message);

									intent.putExtra("messageId", AnswerTabletMessageViewHolder.this.message.id);
									// The request code 4275 lets the host's onActivityResult tell
									// image-preview results apart from the reply screen, which
									// uses 11.
									intent.putExtra("from", "MESSAGEVIEWHOLDER");
									((Activity)AnswerTabletMessageViewHolder.this.context).startActivityForResult(intent, 4275);
								}else{
									intent.putExtra("assetModel", AnswerTabletMessageViewHolder.this.assetModels);

									AnswerTabletMessageViewHolder.messageMap.clear();
									AnswerTabletMessageViewHolder.messageMap.put(AnswerTabletMessageViewHolder.this.message.id,AnswerTabletMessageViewHolder.this.message);

									intent.putExtra("messageId", AnswerTabletMessageViewHolder.this.message.id);
									intent.putExtra("from", "MESSAGEVIEWHOLDER");
									((Activity)AnswerTabletMessageViewHolder.this.context).startActivityForResult(intent, 4275);
								} 
							}
						});
					} catch (Exception e) {
					}
				}



				// Only non-image files get an attachment row: native files with guid
				// "tibbr_native_files" from version 4.1 on, and any asset whose content type lacks
				// "image" before that. Images are shown by the gallery instead.
				if(osVersion >= Float.valueOf("4.1")){
					for(FileResource model : fileResources){

						if(model.guid != null && model.guid.equalsIgnoreCase("tibbr_native_files") && model.fileContentType != null && !model.fileContentType.contains("image")){
							bindFileAttachment(this.context,model,position);
						}
					}
				}else{
					for (Attachment model : assets) {
						if (model.getContentType() != null && !model.getContentType().contains("image")) {							
							bindFileAttachment(this.context,model,position);
						}
					}					
				}

				// Any subject with "broadcast" scope hides the reply button. It also removes Reply
				// from the action menu, which reads broadcastFlag.
				for(int i = 0 ; i < subjects.size() ; i++){


					broadcastFlag = false;

					if(((Subject2) subjects.get(i)).getScope().equalsIgnoreCase("broadcast")){
						broadcastFlag = true;
						break;
					}
				}

				if(broadcastFlag){
					replyLayout.setVisibility(View.GONE);
				}else{
					replyLayout.setVisibility(View.VISIBLE);
				}

				if(ccText != null){

					ccText.setText(this.certificateHelper.formatRelativeDateTime(this.message.getCreatedAt()));
				}

				if(bccText != null){
					if(this.message.isEdited()){
						bccText.setVisibility(View.VISIBLE);
					}else{
						bccText.setVisibility(View.GONE);
					}
				}

				if(recipientText != null){

					iconView.setVisibility(View.VISIBLE);
					recipientText.setVisibility(View.VISIBLE);
					footerText.setVisibility(View.VISIBLE);

					// Set header text for message
					{
						// The header is built from the first subject. A "custom" subject shows its
						// name with an icon that reflects its private, protected or public scope.
						// Otherwise the name is shown with a group icon or a person icon.
						String recipientFullText = "";

						String firstRecippientsNames = "";
						String recipientsName = "";
						boolean isFirstTime = true;

						for (int i = 0; i < subjects.size(); i++) {
								Subject2 subject = (Subject2) subjects.get(i);

								if(isFirstTime){
									if (subject.getStype().equals("custom")) {
										recipientsName = subject.getDisplayOrName().toString();
										recipientFullText += subject.getDisplayOrName().toString();
									} else {
										firstRecippientsNames = subject.getDisplayOrName().toString();
										recipientFullText += subject.getDisplayOrName().toString();
									}
	
									isFirstTime = false;
								}else{
									recipientFullText += subject.getDisplayOrName().toString();
								}
							
							
							if (recipientsName != null && recipientsName != "") {	
								
								if(subject.getScope().equalsIgnoreCase("private")){
									iconView.setImageResource(R.drawable.ic_private_subject_hover);
								}else if(subject.getScope().equalsIgnoreCase("protected")){
									iconView.setImageResource(R.drawable.ic_protected_subject_hover);
								}else{
									iconView.setImageResource(R.drawable.ic_subject_2x);
								}
								
								footerText.setText(recipientsName);
							} else {

								if (subject.getOwnerType() != null && subject.getOwnerType().trim().equalsIgnoreCase("Group")) {
									iconView.setImageResource(R.drawable.ic_group_hover);
								} else {
									iconView.setImageResource(R.drawable.ic_post_person);
								}
								footerText.setText(firstRecippientsNames);
							}

							// Extra subjects are counted after the first. For example, three
							// subjects produce " . 2" followed by the "more" string.
							if(subjects.size() > 1){
								recipientText.setText(" . " + (subjects.size()-1) + " " + this.context.getResources().getString(R.string.more_small_text));
								recipientText.setTextColor(this.context.getResources()
										.getColor(R.color.link_blue_color));
								recipientText.setClickable(false);
								recipientText.setVisibility(View.VISIBLE);
								recipientText.setVisibility(View.VISIBLE);
							}else{
								recipientText.setText("");
							}
						}


						// INVISIBLE rather than GONE keeps the header laid out the same whether or
						// not these texts are present.
						if (recipientText.getText().toString().trim().equals("")) {
							recipientText.setVisibility(View.INVISIBLE);
						} else {
							recipientText.setVisibility(View.VISIBLE);
						}

						if (footerText.getText().toString().trim().equals("")) {
							iconView.setVisibility(View.INVISIBLE);
							footerText.setVisibility(View.INVISIBLE);
						} else {
							iconView.setVisibility(View.VISIBLE);
							footerText.setVisibility(View.VISIBLE);
							
							// The marker appears when the first subject's actions contain
							// "remove_vip", and it is brought to the front so it is drawn above
							// the header.
							if(subjects.size() > 0 && ((Subject2) subjects.get(0)).getActions() != null && ((Subject2) subjects.get(0)).getActions().contains("remove_vip")){
								attachmentIcon.setVisibility(View.VISIBLE);
								attachmentIcon.bringToFront();
							}else{
								attachmentIcon.setVisibility(View.GONE);
							}
						}

					}
				}

				// A poll's ended state comes from its expiry date. Without an expiry, endedFlag
				// keeps whatever value it already had.
				if (this.message.poll != null) {

					pollLayout.setVisibility(View.VISIBLE);

					checkBoxesContainer = (LinearLayout) pollLayout
							.findViewById(R.id.checkBoxesContainer);
					radioButtonContainer = (LinearLayout) pollLayout
							.findViewById(R.id.radioButtonContainer);

					Poll poll = this.message.poll;

					if(poll.getExpiresAt() != null && poll.getExpiresAt().length() > 0){
						endedFlag = TibbrUtils.isPastDate(poll.getExpiresAt());
					}

					if(endedFlag){
						endedText.setVisibility(View.VISIBLE);
						endedText.setText(this.context.getResources().getString(
								R.string.ended_text) + " " + this.certificateHelper.formatEventDateTime(poll.getExpiresAt()));
					}else{
						endedText.setVisibility(View.GONE);
					}

					// Poll containers are looked up again inside pollLayout, and their old option
					// rows are removed before binding.
					if (checkBoxesContainer.getChildCount() > 0) {
						checkBoxesContainer.removeAllViews();
					} else if (radioButtonContainer.getChildCount() > 0) {
						radioButtonContainer.removeAllViews();
					}

					// The total is the sum of every option's user count, and it is passed to each
					// bound option. For example, options with 3, 1 and 0 users give a total of 4.
					int pollOptionsCount = 0;
					for (int k = 0; k < poll.getOptions().size(); k++) {
						pollOptionsCount += ((PollOption) poll.getOptions().get(k))
								.getOptionUsersCount();
					}

					if (poll.isMultiSelect()) {
						checkBoxesContainer.setVisibility(View.VISIBLE);
						radioButtonContainer.setVisibility(View.GONE);

						// At most two options are drawn. The rest are summarised, so five options
						// show the first two plus "( 3" followed by the "more options" text.
						if (poll.getOptions().size() > 2) {
							for (int i = 0; i < 2; i++) {
								bindPollOption(poll, i, pollOptionsCount);
							}
							moreOptionsLayout.setVisibility(View.VISIBLE);
							moreOptionsText.setVisibility(View.VISIBLE);
							moreOptionsText.setText("( "
									+ (poll.getOptions().size() - 2)
									+ " "
									+ this.context.getResources().getString(
											R.string.more_options_text) + ")");

						} else {
							moreOptionsLayout.setVisibility(View.GONE);
							moreOptionsText.setVisibility(View.GONE);
							for (int i = 0; i < poll.getOptions().size(); i++) {
								bindPollOption(poll, i, pollOptionsCount);
							}
						}

					} else {

						radioButtonContainer.setVisibility(View.GONE);
						checkBoxesContainer.setVisibility(View.GONE);

						if (poll.getOptions().size() > 2) {
							for (int i = 0; i < 2; i++) {
								addPollOption(poll, i, pollOptionsCount);
							}
							moreOptionsLayout.setVisibility(View.VISIBLE);
							moreOptionsText.setVisibility(View.VISIBLE);
							moreOptionsText.setText("( "
									+ (poll.getOptions().size() - 2)
									+ " "
									+ this.context.getResources().getString(
											R.string.more_options_text) + ")");
						} else {
							moreOptionsLayout.setVisibility(View.GONE);
							moreOptionsText.setVisibility(View.GONE);
							for (int i = 0; i < poll.getOptions().size(); i++) {
								addPollOption(poll, i, pollOptionsCount);
							}
						}
					}
				}

				if (this.message.getCalendar() != null) {
					eventLayout.setVisibility(View.VISIBLE);
					bodyText2.setVisibility(View.VISIBLE);

					eventDateText.setText(TibbrUtils.getMonthAbbrev(this.message
							.getCalendar().getStartDate()));
					eventTitleText.setText(TibbrUtils.getDayString(this.message
							.getCalendar().getStartDate()));
					eventLocationText.setText(this.certificateHelper
							.formatCalendarDateTime(this.message.getCalendar()
									.getStartDate()));

					eventStartText.setVisibility(View.GONE);
					eventIcon1.setVisibility(View.GONE);
					eventEndText.setVisibility(View.GONE);
					eventIcon2.setVisibility(View.GONE);
					categoryText.setVisibility(View.GONE);

					// The calendar location, formatted with formatDuration, goes into
					// eventStartText, and the description goes into eventEndText. Each appears
					// with its icon only when it is non-empty.
					if (this.message.getCalendar().getLocation().length() > 0) {
						eventStartText.setVisibility(View.VISIBLE);
						eventIcon1.setVisibility(View.VISIBLE);

						eventStartText.setText(this.certificateHelper
								.formatDuration(this.message.getCalendar()
										.getLocation()));
					}

					if (this.message.getCalendar().getDescription().length() > 0) {
						eventEndText.setVisibility(View.VISIBLE);
						eventIcon2.setVisibility(View.VISIBLE);
						eventEndText.setText(this.message.getCalendar()
								.getDescription());
					}

					if (this.message.getCalendar().getTitle().length() > 0) {
						categoryText.setVisibility(View.VISIBLE);
						categoryText.setSingleLine(true);
						categoryText.setEllipsize(TextUtils.TruncateAt.END);
						String replacement = this.message.getCalendar()
								.getTitle();

						// Titles over 100 characters are cut to their first 99.
						if (replacement.length() > 100) {
							replacement = replacement.substring(0, 99);
						}
						categoryText.setText(replacement);
					}

					String rsvpStatus = this.message.getCalendar().getStatus();

					// A null RSVP status shows "not responded yet". A status outside the three
					// known values leaves creatorText unchanged.
					if (rsvpStatus == null) {
						creatorText.setText(this.context.getResources()
								.getString(R.string.rsvp_not_responded_yet_text));
					}else if (rsvpStatus.equalsIgnoreCase("attending")) {
						creatorText.setText(this.context.getResources()
								.getString(R.string.rsvp_responded_as_attending_text));
					} else if (rsvpStatus.equalsIgnoreCase("may_be_attending")) {
						creatorText.setText(this.context.getResources()
								.getString(
										R.string.rsvp_responded_as_may_be_attending_text));
					} else if (rsvpStatus.equalsIgnoreCase("not_attending")) {
						creatorText.setText(this.context.getResources()
								.getString(R.string.rsvp_responded_as_not_attending_text));
					}

					creatorText.setVisibility(View.VISIBLE);
					rsvpTextView.setVisibility(View.VISIBLE);
				}
				if(this.message.getMessageType().equalsIgnoreCase("query")){
					queryLayout.setVisibility(View.VISIBLE);

					// The summary describes the first answer in the list. An accepted answer takes
					// priority, then one with a vote count above zero, otherwise it is labelled
					// the most recent.
					if(this.message.getQuery().answerCount >0){

						if(this.message.getQuery().getAnswers() != null &&  this.message.getQuery().getAnswers().size() > 0){
							Message2 answer = (Message2) this.message.getQuery().getAnswers().get(0);
							if(answer.getAnswer().isAccepted()){
								acceptedAnswerText.setText(this.context.getResources()
										.getString(R.string.answer_accepted_Text,answer.getUser().getFullName()));
							}else if(answer.getAnswer().getVoteCount() > 0){

								acceptedAnswerText.setText(this.context.getResources()
										.getString(R.string.most_voted_answer_Text,answer.getUser().getFullName()));
							}else{
								acceptedAnswerText.setText(this.context.getResources()
										.getString(R.string.most_recent_answer_Text,answer.getUser().getFullName()));
							}
						}

						if(this.message.getQuery().answerCount >1){
							labelText.setVisibility(View.VISIBLE);

							// The label counts the answers beyond the first; for example, 4
							// answers give 3.
							int num = this.message.getQuery().getAnswerCount()-1;
							String more_answer = this.context.getResources()
									.getString(R.string.more_answer_Text,num);
							labelText.setText(more_answer);
						}
					}
				}else{
					queryLayout.setVisibility(View.GONE);
				}

				// On the query detail screen, the row shows the answer's vote count.
				if(this.context instanceof UIQueryMessageDetailScreen && answerCountText != null){
					answerCountText.setText(""+this.message.getAnswer().getVoteCount());
				}

				// Both the embedded-message block and the shared-object block below add to this
				// container, and it is cleared only here.
				if(sharedPostContainer.getChildCount() > 0){
					sharedPostContainer.removeAllViews();
				}

				if(this.message.sharedMessageData != null){
					// The embedded message is built from the shared data. "View full post" opens
					// it in UIReplyScreen with position 1 and request code 11, after putting it in
					// messageMap.
					final Message2 embeddedMessage = new Message2(this.message.sharedMessageData,this.context);

					sharedPostContainer.setVisibility(View.VISIBLE);
					View sharedPostLayout = LayoutInflater.from(this.context).inflate(R.layout.view_sharepost_container, null);

					sharedMessageText = (TextView) sharedPostLayout.findViewById(R.id.sharedMessage);
					sharedMessageText.setText(this.message.sharedContent);

					sharedPersonNameText = (TextView)sharedPostLayout.findViewById(R.id.sharedPersonName);
					sharedMoreRecipientsText = (TextView)sharedPostLayout.findViewById(R.id.shareMorePostedToPersonName);

					sharedPersonNameText.setSingleLine();
					sharedPersonNameText.setText(this.message.sharedAuthorName);

					if(this.message.sharedSubjects != null && this.message.sharedSubjects.size() > 1){
						sharedMoreRecipientsText.setVisibility(View.VISIBLE);
						sharedMoreRecipientsText.setText(" . " + (this.message.sharedSubjects.size() - 1) + " " + this.context.getResources().getString(R.string.more_small_text));
					}else{
						sharedMoreRecipientsText.setVisibility(View.GONE);
					}


					sharedPersonImage = (ImageView) sharedPostLayout.findViewById(R.id.sharedPersonProfileImage);

					profileImage = TibbrUtils.extractUrlField(this.message.sharedAuthorImage, 1);

					// The shared author image is requested at full size by swapping "_small" for
					// "_original" in its URL.
					profileImage = profileImage.replace("_small", "_original");
					((com.a.a_2) imageLoader.b(sharedPersonImage)).a(profileImage,false,0, R.drawable.ic_missing_people_image_medium);

					sharedTimeText  = (TextView) sharedPostLayout.findViewById(R.id.sharedTimeText);
					sharedTimeText.setText(this.certificateHelper.formatRelativeDateTime(this.message.sharedCreatedAt));


					sharedLikeCountText  = (TextView) sharedPostLayout.findViewById(R.id.sharelikeCountView);
					sharedLikeCountText.setText(" . " + this.message.sharedLikeCount);

					sharedPostedToText  = (TextView) sharedPostLayout.findViewById(R.id.sharePostedToPersonName);
					sharedPostedToText.setSingleLine();
					sharedPostedToText.setText(this.message.sharedRecipientName);


					sharedReplyCountText  = (TextView) sharedPostLayout.findViewById(R.id.sharereplyCountView);
					sharedReplyCountText.setText(" . " + this.message.sharedReplyCount);

					viewFullPostText  = (TextView) sharedPostLayout.findViewById(R.id.shareViewFullPost);
					sharedPostContainer.addView(sharedPostLayout);

					viewFullPostText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							if(embeddedMessage != null){
								messageMap.clear();
								messageMap.put(embeddedMessage.id,embeddedMessage);

								Intent replyIntent = new Intent(AnswerTabletMessageViewHolder.this.context,UIReplyScreen.class);

								Bundle bundle = new Bundle();
								bundle.putInt("position", 1);
								bundle.putInt("messageId", embeddedMessage.id);              
								bundle.putBoolean("isReplyClick", false);
								bundle.putString("screen", "MESSAGEVIEWHOLDER");

								replyIntent.putExtras(bundle);		
								((Activity)AnswerTabletMessageViewHolder.this.context).startActivityForResult(replyIntent, 11);

								HashMap postParameters = new HashMap<>();
								postParameters.put("parent_id", String.valueOf(AppSettings.getLoggedInUserId()));
							}
						}
					});

				}
				if(this.message.sharedObject != null){
					sharedPostContainer.setVisibility(View.VISIBLE);
					View sharedPostLayout = LayoutInflater.from(this.context).inflate(R.layout.view_sharepost_container, null);

					sharedMessageText = (TextView) sharedPostLayout.findViewById(R.id.sharedMessage);
					sharedMessageText.setText(this.message.sharedContent);

					sharedPersonNameText = (TextView)sharedPostLayout.findViewById(R.id.sharedPersonName);
					sharedPersonNameText.setSingleLine();
					sharedPersonNameText.setText(this.message.sharedAuthorName);
					sharedMoreRecipientsText = (TextView)sharedPostLayout.findViewById(R.id.sharePostedToTextView);
					sharedMoreRecipientsText.setVisibility(View.GONE);

					sharedMoreRecipientsText = (TextView)sharedPostLayout.findViewById(R.id.sharePostedToPersonName);
					sharedMoreRecipientsText.setVisibility(View.GONE);

					sharedPersonImage = (ImageView) sharedPostLayout.findViewById(R.id.sharedPersonProfileImage);

					profileImage = TibbrUtils.extractUrlField(this.message.sharedAuthorImage, 1);
					profileImage = profileImage.replace("_small", "_original");
					((com.a.a_2) imageLoader.b(sharedPersonImage)).a(profileImage,false,0, R.drawable.ic_missing_people_image_medium);

					sharedTimeText  = (TextView) sharedPostLayout.findViewById(R.id.sharedTimeText);
					sharedTimeText.setText(this.certificateHelper.formatRelativeDateTime(this.message.sharedCreatedAt));

					sharedLikeCountText  = (TextView) sharedPostLayout.findViewById(R.id.sharelikeCountView);
					sharedLikeCountText.setText(" . " + this.message.sharedLikeCount);

					sharedPostedToText  = (TextView) sharedPostLayout.findViewById(R.id.sharePostedToPersonName);
					sharedPostedToText.setSingleLine();
					sharedPostedToText.setText(this.message.sharedRecipientName);


					sharedReplyCountText  = (TextView) sharedPostLayout.findViewById(R.id.sharereplyCountView);
					sharedReplyCountText.setText(" . " + this.message.sharedReplyCount);

					viewFullPostText  = (TextView) sharedPostLayout.findViewById(R.id.shareViewFullPost);
					sharedPostContainer.addView(sharedPostLayout);

					// For a shared object, "view full post" shares its link instead of opening a
					// reply screen.
					viewFullPostText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							AnswerTabletMessageViewHolder.this.sharePost("", AnswerTabletMessageViewHolder.this.message.sharedLink);
						}
					});

				}
				
				// The action drawer is wired up only for these hosts. Each supplies its own
				// drawer.
				if (this.context instanceof MainActivity
						|| this.context instanceof UIUserWallScreenPager
						|| this.context instanceof UISubjectWallScreen
						|| this.context instanceof UIGroupScreen 
						|| this.context instanceof UIAnnouncementScreen
						|| this.context instanceof UIMessageSearch
						|| this.context instanceof UIQueryMessageDetailScreen){


					// Each host keeps its action drawer under a different member. The subject wall
					// uses the post-list drawer when a post list exists, and otherwise the
					// announcement drawer.
					if(this.context instanceof MainActivity){
						actionDrawer = ((MainActivity) this.context).messageActionDrawer;
					}else if(this.context instanceof UIUserWallScreenPager){
						actionDrawer = ((UIUserWallScreenPager) this.context).drawer;
					}else if(this.context instanceof UISubjectWallScreen){

						if(((UISubjectWallScreen)this.context).getSubjectPostList() != null){
							actionDrawer = ((UISubjectWallScreen) this.context).getPostListDrawer();
						}else if (((UISubjectWallScreen)this.context).getAnnouncementScreen() != null){
							actionDrawer = ((UISubjectWallScreen) this.context).getAnnouncementDrawer();
						}

					}else if(this.context instanceof UIGroupScreen){
						actionDrawer = ((UIGroupScreen) this.context).actionDrawer;

					}else if(this.context instanceof UIAnnouncementScreen){
						actionDrawer = ((UIAnnouncementScreen) this.context).actionDrawer;
					}else if(this.context instanceof UIMessageSearch){
						actionDrawer = ((UIMessageSearch) this.context).messageDrawer;

					}else if(this.context instanceof UIQueryMessageDetailScreen){
						actionDrawer = ((UIQueryMessageDetailScreen) this.context).messageActionDrawer;
						
					}

					actionsGrid = (GridView) actionDrawer.findViewById(R.id.actionsGridView);
					overlayIcon = (ImageView) actionDrawer.findViewById(R.id.tibUserImageView);
					actionTitleContainer = (RelativeLayout) actionDrawer.findViewById(R.id.actionTitleContainer);
					gridContainer = (RelativeLayout) actionDrawer.findViewById(R.id.gridContainer);
					cancelButton = (ImageView) actionDrawer.findViewById(R.id.cancelButton);
					closeIcon = (ImageView) actionDrawer.findViewById(R.id.closeImageView);
					actionTitleText = (TextView) actionDrawer.findViewById(R.id.actionTitleTextView);

					cancelButton.setOnClickListener(actionClickListener);
					closeIcon.setOnClickListener(actionClickListener);

					// Builds the action menu each time it opens, because the entries depend on the
					// message and on the host. Entries are added in the order they appear in the
					// grid. Share is offered only for non-private, non-answer messages on version
					// 4.1 or later. Email and copy link are not offered for answers. Reply is
					// offered unless a subject is broadcast. Show or hide appears only for
					// messages that are not chats. Like and unlike, add people and remove people
					// are offered outside the query detail screen. Accept and unaccept are offered
					// only on the query detail screen.
					moreActionIcon.setOnClickListener(new View.OnClickListener() {

						private MessageActionAdapter adapter;

						@Override
						public void onClick(View arg0) {
							Context context = AnswerTabletMessageViewHolder.this.context;

							// clickedMessage is static, so it holds the message whose menu was
							// opened most recently by any holder, not only by this one.
							clickedMessage = AnswerTabletMessageViewHolder.this.message;

							gridContainer.setBackgroundColor(context.getResources().getColor(R.color.white_transparent));
							actionTitleContainer.setBackgroundColor(context.getResources().getColor(R.color.white_transparent));

							String scope = "";

							if(clickedMessage.privateMessage){
								scope = "private";

								actionTitleContainer.setBackgroundResource(R.drawable.private_action_bar_new);
								closeIcon.setImageResource(R.drawable.close_white);
								actionTitleText.setTextColor(context.getResources().getColor(R.color.white));
							}else{
								if(clickedMessage.calendar != null){
									scope = "event";

									actionTitleContainer.setBackgroundResource(R.drawable.event_action_bar_new);
									closeIcon.setImageResource(R.drawable.close_green);
									actionTitleText.setTextColor(context.getResources().getColor(R.color.green_event));
								}else{
									scope = "public";

									actionTitleContainer.setBackgroundResource(R.drawable.public_action_bar_new);
									closeIcon.setImageResource(R.drawable.close_blue);
									actionTitleText.setTextColor(context.getResources().getColor(R.color.blue_public));

								}
							}
							ArrayList<KeyValue> actionList = new ArrayList<KeyValue>();						
							((com.a.a_2) imageLoader.b(overlayIcon)).a(TibbrUtils.extractUrlField(messageAuthor.profileImage,3), false);

							if(!(clickedMessage.privateMessage) && (osVersion >= Float.valueOf("4.1")) && !(clickedMessage.type.equalsIgnoreCase("answer"))){
								actionList.add(new KeyValue(context.getResources().getString(R.string.share_post_tib_message_button),scope));
							}

							if(!(clickedMessage.type.equalsIgnoreCase("answer"))){
								actionList.add(new KeyValue(context.getResources().getString(R.string.email_link_button),scope));
								actionList.add(new KeyValue(context.getResources().getString(R.string.copy_link_button),scope));
							}

							if(!broadcastFlag){
								actionList.add(new KeyValue(context.getResources().getString(R.string.message_reply_text),scope));	
							}

							// "unmute" in the actions offers Show. Hide is offered only when the
							// actions contain "mute" and the row comes from the MYWALLMESSAGES
							// source. Chat conversations get neither.
							if((clickedMessage.actions != null && clickedMessage.actions.contains("unmute")) && !clickedMessage.conversationType.equalsIgnoreCase("chat")){
								actionList.add(new KeyValue(context.getResources().getString(R.string.show_button),scope));
							}else if((clickedMessage.actions != null && clickedMessage.actions.contains("mute")) && !clickedMessage.conversationType.equalsIgnoreCase("chat") && messageSource != null && 
									messageSource.equalsIgnoreCase("MYWALLMESSAGES")){
								actionList.add(new KeyValue(context.getResources().getString(R.string.hide_button),scope));
							}
							if(clickedMessage.actions != null && clickedMessage.actions.contains("global_announcement")){
								actionList.add(new KeyValue(context.getResources().getString(R.string.announce_text_button),scope));
							}

							if(!(context instanceof UIQueryMessageDetailScreen)){
								if(!clickedMessage.conversationType.equalsIgnoreCase("chat")){
									actionList.add(new KeyValue(context.getResources().getString(R.string.add_people_button),scope));
								}

								// Remove people needs the "remove_subject" action, and it is
								// withheld when the message has exactly one subject. A null
								// subject list still allows it.
								if((clickedMessage.actions.contains("remove_subject")) && !clickedMessage.conversationType.equalsIgnoreCase("chat") && (clickedMessage.subjects == null ||   clickedMessage.subjects.size()  != 1)){
									actionList.add(new KeyValue(context.getResources().getString(R.string.remove_people_button),scope));
								}

								if(clickedMessage.actions.contains(unlikeToken)){
									actionList.add(new KeyValue(context.getResources().getString(R.string.unlike_message_text),scope));
								}else{ 
									actionList.add(new KeyValue(context.getResources().getString(R.string.like_message_text),scope));
								}
							}else{

								if(clickedMessage.type.equalsIgnoreCase("query")){
									actionList.add(new KeyValue(context.getResources().getString(R.string.add_people_button),scope));
								}
							}

							for(int i = 0 ; i < clickedMessage.subjects.size() && !clickedMessage.subjects.get(i).scope.equalsIgnoreCase("broadcast"); i++){
							}
							
							if(clickedMessage.actions.contains("convert_to_query")){
								actionList.add(new KeyValue(context.getResources().getString(R.string.convert_toQuery_action),scope));
							}
							if(clickedMessage.actions.contains("edit")){
								actionList.add(new KeyValue(context.getResources().getString(R.string.edit_content_text),scope));
							}
							if(clickedMessage.hasEditHistory){
								actionList.add(new KeyValue(context.getResources().getString(R.string.edit_history_text),scope));
							}
							// Accept and unaccept come from the answer's own tokens, not from the
							// message actions. Accept takes priority when both tokens are present.
							if(context instanceof UIQueryMessageDetailScreen){
								if(clickedMessage.answerDetails.tokens.contains(acceptToken)){
									actionList.add(new KeyValue(context.getResources().getString(R.string.answer_accept_action),scope));
								}else if(clickedMessage.answerDetails.tokens.contains(unacceptToken)){
									actionList.add(new KeyValue(context.getResources().getString(R.string.answer_unaccept_action),scope));
								}
							}

							adapter = new MessageActionAdapter(context,actionList);	
							actionsGrid.setAdapter(adapter);

							// A chosen entry clears the grid background, closes the drawer if it
							// is open, and hands the entry's key to handleMenuAction.
							actionsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> arg0,
										View arg1, int arg2, long arg3) {
									gridContainer.setBackgroundColor(AnswerTabletMessageViewHolder.this.context
										.getResources().getColor(android.R.color.transparent));

									if (actionDrawer != null
										&& actionDrawer.isOpened()) {
										actionDrawer.animateClose();
									}

									KeyValue action = (KeyValue)arg0.getAdapter().getItem(arg2);

									if (action != null) {
										AnswerTabletMessageViewHolder.this.handleMenuAction(action.key);
									}
								}
							});
							actionDrawer.animateOpen();
						}
					});

					// The drawer is clickable only while it is open, so a closed drawer does not
					// take touches meant for the list underneath. The subject wall is skipped
					// here.
					if(!(this.context instanceof UISubjectWallScreen)){
						actionDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
							@Override
							public void onDrawerOpened() {
								actionDrawer.setClickable(true);
							}
						});

						actionDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
							@Override
							public void onDrawerClosed() {
								actionDrawer.setClickable(false);
							}
						});
					}
				}
			}
		}catch(Exception e ){
			e.printStackTrace();
			// The report goes through the TibbrUtils instance created at the start of the bind.
			certificateHelper.logExceptionReport(logTag, e);
			Log.e(logTag,e.toString());

			((Activity)this.context).finish();
		}
	}
}
