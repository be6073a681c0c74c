/*
 * Binds one message row on a tablet wall, or a people-profile header, to its model, and turns taps
 * on it into requests, dialogs and screen launches. The owner assigns context, message, position
 * and listener, then calls findViews to fill the view fields from an inflated row. After that,
 * bindMessageView hides and empties the reused sections and rebuilds them from the Message2 in the
 * message field. Like, star, RSVP and influence requests name this holder as delegate.
 * onRequestFinished and onRequestFailed turn their results into numeric codes posted to
 * messageHandler, which updates the shared model and repaints the row. The static messageCache
 * holds the single message handed to a screen the row opens.
 */
package com.tibco.tibbr.android.views.tablet;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters2.MessageListAdapter;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.ItemClickHandler;
import com.tibco.tibbr.android.contracts.TextCallback;
import com.tibco.tibbr.android.controllers.helpers.tablet.ImageGalleryAdapter;
import com.tibco.tibbr.android.controllers.UIQueryMessageDetailScreen;
import com.tibco.tibbr.android.controllers.tablet.SubjectWallActivity;
import com.tibco.tibbr.android.controllers.tablet.TabletMainActivity;
import com.tibco.tibbr.android.controllers.tablet.UIGroupTabletScreen;
import com.tibco.tibbr.android.controllers.tablet.UIMessageDetailScreen;
import com.tibco.tibbr.android.controllers.tablet.UIPeopleWallScreen;
import com.tibco.tibbr.android.controllers.tablet.UISubjectAnnoucementTabletScreenNew;
import com.tibco.tibbr.android.controllers.tablet.UISubjectWallTabletScreenNew;
import com.tibco.tibbr.android.controllers.tablet.UITabletMessageSearch;
import com.tibco.tibbr.android.model.Attachment;
import com.tibco.tibbr.android.model.FileResource;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.request.PutRequestTask2;
import com.tibco.tibbr.android.request.RequestTask3;
import com.tibco.tibbr.android.request.RsvpRequestTask;
import com.tibco.tibbr.android.ui.FlowLayout;
import com.tibco.tibbr.android.ui.LinkEnabledTextView;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import java.util.ArrayList;
import java.util.HashMap;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.format.Formatter;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import com.tibco.tibbr.android.ui.CircularImageView;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import com.tibco.tibbr.android.model.Poll;
import com.tibco.tibbr.android.model.PollOption;
import com.tibco.tibbr.android.request.FormSubmitTask;
import com.tibco.tibbr.android.utilities.ApiUrls;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SlidingDrawer;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.callback.ImageOptions;
import com.tibco.tibbr.android.feed.SharedItem;
import com.tibco.tibbr.android.controllers.UIChatScreen;
import com.tibco.tibbr.android.controllers.UIEditProfile;
import com.tibco.tibbr.android.controllers.UISharedConnectionList;
import com.tibco.tibbr.android.controllers.UIShowPeopleList;
import com.tibco.tibbr.android.controllers.helpers.tablet.TabletFollowHelper;
import com.tibco.tibbr.android.controllers.tablet.UIPeopleWallEditSpecialities;
import com.tibco.tibbr.android.ui.MediaPicker;
import java.io.File;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.widget.AdapterView;
import com.tibco.tibbr.android.controllers.UIAddToMessageSubject;
import com.tibco.tibbr.android.controllers.UIOpenWebLink;
import com.tibco.tibbr.android.controllers.helpers.ListItemTagHandler;
import com.tibco.tibbr.android.controllers.helpers.NestedListTagHandler;
import com.tibco.tibbr.android.controllers.tablet.TabletUINotificationPostLoadingScreen;
import com.tibco.tibbr.android.controllers.tablet.UIAddToMessageTabletSubject;
import com.tibco.tibbr.android.controllers.tablet.UITabletImagePreview;
import com.tibco.tibbr.android.model.GeoLocation;
import com.tibco.tibbr.android.model.Link;
import com.tibco.tibbr.android.model.Subject2;
import com.tibco.tibbr.android.request.ImageLoadTask;
import com.tibco.tibbr.android.utilities.AppConstants;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import android.graphics.Color;
import android.view.animation.Animation;
import com.tibco.tibbr.android.contracts.IURLRequest;
import org.json.JSONException;
import org.json.JSONObject;

public class TabletMessageViewHolder implements IRequestDelegate, TextCallback {

	public static MessageListAdapter messageAdapter;
	/**
	 * Shared by every holder. Before an image preview starts or the row's action menu is called,
	 * it is cleared and then given only the message being opened, keyed by its id. A screen opened
	 * from one row therefore never sees a message left by another row.
	 */
	public static HashMap messageCache = new HashMap();
	public static HashMap responseCache = new HashMap();

	public RelativeLayout headerLayout;
	public RelativeLayout footerLayout;
	public TextView authorText;
	public TextView shareText;
	public RelativeLayout containerLayout;
	public TextView glanceText;
	public LinearLayout avatarContainer;
	public LinearLayout companyContainer;
	public RelativeLayout deleteButton;
	public TextView countText;
	public Gallery imageGallery;
	public ImageView avatarImage;
	public HorizontalScrollView meetingContainer;
	public RelativeLayout moreAttachmentsContainer;
	public LinearLayout moreAttachmentsLayout;
	public RelativeLayout separatorLayout;
	public LinearLayout pollSingleContainer;
	public ImageView iconImage;
	/**
	 * The bound model. bindMessageView reads it, and toggleLike, toggleStar, the RSVP dialog and
	 * messageHandler read and change this same object, so counts and actions shown by the row
	 * follow local changes without a refetch.
	 */
	public Message2 message;
	/**
	 * Adapter position of the row. It is handed to the host screen's open-detail and item-click
	 * methods. On TabletMainActivity it is raised by one in some cases; see clickListener and the
	 * reply button.
	 */
	public int position;
	public RelativeLayout eogContainer;
	/**
	 * Host screen of the row. Most click paths branch on its concrete class. The constructor does
	 * not store its argument here, so the owner must assign this field before findViews' users or
	 * bindMessageView run, or the first resource lookup throws.
	 */
	public transient Context context;
	public ImageView thumbnailImage;
	public LinkEnabledTextView firstLikerView;
	public LinkEnabledTextView secondLikerView;
	public LinkEnabledTextView moreLikesView;
	public TextView likeText;
	public TextView commentCountText, aboutValueTextView, bodyText;
	public ImageView avatarImage2;
	public RelativeLayout actionBar2;
	public LinearLayout pagingContainer;
	public TextView likedByText2;
	/**
	 * PUT task for the VIP add and remove requests started from the profile drawer; each tap
	 * replaces it with a new task.
	 */
	PutRequestTask2 detailsHolder;
	/**
	 * Likers of the bound message, taken in bindMessageView. updateLikersView reads names from its
	 * entries 0 and 1, so it relies on the list holding at least as many entries as the likesCount
	 * branch it takes.
	 */
	private ArrayList<User> likeEntries;
	/**
	 * Relative image paths of the bound message. The gallery and single-image tap handlers read it
	 * again when tapped and rebuild the full inline URLs from it, so it must still describe the
	 * bound message at tap time.
	 */
	private ArrayList<String> imageUrls;
	private String[] labelValues;
	private String[] displayImageUrls;
	private ImageGalleryAdapter filterHelper;
	/**
	 * Number of gallery items, read from the adapter after it is set; it sizes dotViews and is
	 * reset to 0 for a row without replies.
	 */
	private int imageCount;
	ArrayList<Message2> messages;
	private Handler handler;
	private ImageView fileIconView;
	private TextView fileNameView;
	private TextView fileSizeView;
	/**
	 * Last like or unlike request started by toggleLike; each toggle creates a new task here.
	 */
	private RequestTask3 currentUser;
	private boolean isLoading;
	private RelativeLayout.LayoutParams avatarLayoutParams;
	private ImageView[] iconViews;
	/**
	 * Text prompt shown in the avatar strip when the message has no replies; set to null when
	 * replies exist.
	 */
	private TextView commentPrompt;
	/**
	 * Owner callback. clickListener calls onDismiss on it before navigating, and the more-actions
	 * icon calls onItemAction on it, so it must be set before the row can be tapped.
	 */
	public ItemClickHandler listener;
	public ViewFlipper viewFlipper;
	public RelativeLayout myAvatarLayout;
	public TextView followText;
	public TextView unfollowText;
	public ImageView answerIcon;
	public TextView answerText;
	public TextView flagText;
	public TextView deleteText;
	public TextView editText;
	public TextView emailText;
	public TextView moreAnswersText;
	public RelativeLayout moreAnswersLayout;
	public String authorName;
	/**
	 * Float compared with 4.1, 5.0 and 5.2 across the class. At 4.1 or above image and file data
	 * come from fileResources, below it from assets. At 5.2 or above some my-wall taps on
	 * TabletMainActivity pass position + 1.
	 */
	public float osVersion;
	public HorizontalScrollView attachmentScroll;
	public TextView followText2;
	public TextView unfollowText2;
	public ImageView deleteIcon;
	public ImageView flagIcon;
	public ImageView iconImage2;
	public RelativeLayout headerContainer;
	public TextView headerTitle;
	private int influenceScore;
	private String thumbnailUrl;
	private ArrayList<String> pendingIDs;
	/**
	 * Set while scanning subjects in bindMessageView; true hides the reply button for the row.
	 */
	private boolean hasBroadcast;
	/**
	 * Blue span laid over the "name:" prefix of reply summary lines. buildSummaryLines creates it,
	 * so any code setting it must run after that call.
	 */
	ForegroundColorSpan highlightSpan;
	/**
	 * Both fades are built by buildSummaryLines. fadeIn runs alpha from 1.0 to 0.0 and fadeOut
	 * from 0.0 to 1.0, each over 3000 ms. animateSummaryAvatars plays them around each label
	 * change.
	 */
	AlphaAnimation fadeIn;
	AlphaAnimation fadeOut;
	TranslateAnimation slideAnimation;
	/**
	 * Current and last influence scores parsed in onRequestFinished. They are kept here because
	 * messageHandler code 105 reads them later and passes them to updateInfluence.
	 */
	private int pendingOffsetX;
	private int pendingOffsetY;
	/**
	 * Found by bindPeopleProfile. updateInfluence writes to them, so it must not run before that
	 * method has bound a profile view.
	 */
	private TextView influenceScoreValueTextView;
	private TextView influenceScoreLastWeekTextView;
	private LinearLayout influenceLayout;
	private TextView rankText;
	private FlowLayout socialContainer;
	private TextView aboutTextView;
	public ImageView pictureImage;
	public ImageView badgeImage;
	public TextView authorView;
	public TextView dateText;
	public RelativeLayout contentContainer;
	public TextView commentText;
	public TextView contentText;
	public TextView authorText2;
	public TextView bodyText2;
	public TextView shareCountText;
	public TextView replyCountText;
	Drawable defaultDrawable;
	public LinearLayout actionsLayout;
	public ImageView commentIcon;
	public TextView commentButton;
	public TextView likesView;
	public ImageView shareIcon;
	public LinearLayout attachmentLayout;
	public HorizontalScrollView imageScroll;
	public LinearLayout attachmentsRow;
	public RelativeLayout bottomContainer;
	/**
	 * Singleton settings object. Its first bitmap is the placeholder shown for vimeo links while
	 * their thumbnail loads.
	 */
	AppSettings appSettings = AppSettings.getInstance();
	public boolean isVisible = true;
	private final long refreshIntervalMs = 3000L;
	private int currentIndex = -1;
	boolean isExpanded = false;
	/**
	 * Passed with position to TabletMainActivity's item-click methods. It stays null unless the
	 * owner sets it.
	 */
	public String filterKey = null;
	/**
	 * Attachments used when osVersion is below 4.1. The image preview receives this list as
	 * assetModel, and the single-image path reads its first entry's size.
	 */
	public ArrayList<Attachment> assets = new ArrayList<Attachment>();
	public ArrayList<FileResource> comments = new ArrayList<FileResource>();

	/** message codes handled by messageHandler */
	final int actionLike = 1;
	/**
	 * Codes 1, 2, 5 and 6 are also written as literals in onRequestFinished, so a changed value
	 * here needs the same change there. actionRsvp is posted by its name.
	 */
	final int actionUnlike = 2;
	final int actionStar = 5;
	final int actionUnstar = 6;
	/** The current user's RSVP went through; msg.obj is its status. */
	final int actionRsvp = 7;

	private ArrayList<String> pendingKeys = new ArrayList<String>();

	/**
	 * Failure and update codes for messageHandler; showCertificateErrorDialog compares them as
	 * literals. Going by onRequestFailed, 101 follows a failed star, 102 an unstar, 103 a like,
	 * 104 an unlike and 106 a failed influence fetch. 105 means the influence scores are ready.
	 */
	private final int codeLoadLikes = 101;
	private final int codeLoadStars = 102;
	private final int codeLoadShares = 103;
	private final int codeLoadComments = 104;
	private final int codeUpdateInfluence = 105;
	private final int codeLoadTags = 106;
	/**
	 * Holds the action string "unlike". message.actions containing it is how toggleLike,
	 * updateLikes and updateLikersView tell that the logged-in user already likes the message.
	 */
	private String currentUserId = "unlike";
	public final String simpleName = TabletMessageViewHolder.class.getSimpleName();
	
	/**
	 * Row tap handler. bindMessageView also sets it on the message text, the resource and meeting
	 * strips and the resource action buttons. A tap on any of them opens the detail for this
	 * position in whichever screen hosts the row.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public final void onClick(View v) {
			// The owner's listener is told first. The host screen is then chosen by the class of
			// context, and hosts not listed below do nothing.
			if(listener != null) listener.onDismiss();
			if(context instanceof TabletMainActivity)
			{
				// On the main activity, a tap is ignored while its arc menu button is in the
				// pressed state.
				if(!((TabletMainActivity)context).arcMenuButton.isPressed())
				{
					// With osVersion at least 5.2 and the my-wall filter as the current URL, the
					// index is shifted by one, so row 3 asks for item 4. The false third argument
					// here contrasts with true from the reply button and the comment prompt.
					if(osVersion >= 5.2F && AppSettings.getCurrentUrl().equalsIgnoreCase(context.getResources().getString(R.string.filter_my_wall_menu_title)))
					{
							((TabletMainActivity)context).onMessageItemClick(position +1, filterKey, false);
					}
					else {
						((TabletMainActivity)context).onMessageItemClick(position, filterKey, false);
					}
				}
			}
			else if(context instanceof SubjectWallActivity)
			{
				// On the subject wall, the message is read back from the wall fragment's grid
				// adapter at this position, not from the holder's message field. It is stored in
				// lastMessageModel, and the launch below is done by the fragment.
				if(((SubjectWallActivity)context).screenHelper.subjectWallFragment != null){
					UISubjectWallTabletScreenNew subjectWallTabletScreen = ((SubjectWallActivity)context).screenHelper.subjectWallFragment;
					int position = TabletMessageViewHolder.this.position;
					subjectWallTabletScreen.lastMessageModel=(Message2)	subjectWallTabletScreen.gridView.getAdapter().getItem(position);
					 if(subjectWallTabletScreen.lastMessageModel!=null)
					 {


						 // Non-query messages open UIMessageDetailScreen, and queries open
						 // UIQueryMessageDetailScreen. Both get position, messageId, a "screen"
						 // name and isReplyClick false, and start with request code 11.
						 if(!subjectWallTabletScreen.lastMessageModel.messageType.equalsIgnoreCase("query"))
						 {

							 Intent intent = new Intent(subjectWallTabletScreen.context,UIMessageDetailScreen.class);
							 Bundle extras = new Bundle();
								// The fragment's static cache is emptied and given only this
								// message. SubjectWallActivity.cache is pointed at the same map
								// before the detail screen starts.
								UISubjectWallTabletScreenNew.cache.clear();
								UISubjectWallTabletScreenNew.cache.put(subjectWallTabletScreen.lastMessageModel.id,subjectWallTabletScreen.lastMessageModel);
								SubjectWallActivity.cache = UISubjectWallTabletScreenNew.cache;
								extras.putInt("position", position);
							 extras.putInt("messageId", subjectWallTabletScreen.lastMessageModel.id);
							 extras.putString("screen", "UISubjectWallScreen");
							 extras.putBoolean("isReplyClick", false);
							 intent.putExtras(extras);
							 subjectWallTabletScreen.startActivityForResult(intent, 11);	
						 }else{
							 // A query is marked read and its flags set to 0 on the local model
							 // before its detail screen opens, so the grid shows it as read when
							 // it is drawn again.
							 subjectWallTabletScreen.lastMessageModel.readState = "read";
										subjectWallTabletScreen.lastMessageModel.flags = 0;		
										UISubjectWallTabletScreenNew.cache.clear();
										UISubjectWallTabletScreenNew.cache.put(subjectWallTabletScreen.lastMessageModel.id,subjectWallTabletScreen.lastMessageModel);
								Intent intent = new Intent(subjectWallTabletScreen.context,UIQueryMessageDetailScreen.class);

								Bundle extras = new Bundle();
								extras.putInt("position", position);
								extras.putInt("messageId", subjectWallTabletScreen.lastMessageModel.id);
								extras.putBoolean("isReplyClick", false);
								extras.putString("screen", "UISubjectWallScreen");

								intent.putExtras(extras);
								subjectWallTabletScreen.startActivityForResult(intent, 11);
								new HashMap<String, String>().put("parent_id", String.valueOf(AppSettings.getLoggedInUserId()));

								AppSettings.getInstance();

							 }
					 }
				}
				else if(((SubjectWallActivity)context).screenHelper.announcementFragment != null){
					// Same flow as the subject-wall branch, run against the announcement
					// fragment's grid, its selectedMessage field and its messageCache map.
					UISubjectAnnoucementTabletScreenNew subjectAnnouncementTabletScreen = ((SubjectWallActivity)context).screenHelper.announcementFragment;
					int position = TabletMessageViewHolder.this.position;
					
					subjectAnnouncementTabletScreen.selectedMessage=(Message2)	subjectAnnouncementTabletScreen.gridView.getAdapter().getItem(position);
					if(subjectAnnouncementTabletScreen.selectedMessage!=null)
					{
						
						if(!subjectAnnouncementTabletScreen.selectedMessage.messageType.equalsIgnoreCase("query"))
						{
							
							Intent intent = new Intent(subjectAnnouncementTabletScreen.context,UIMessageDetailScreen.class);
							Bundle extras = new Bundle();
							UISubjectAnnoucementTabletScreenNew.messageCache.clear();
							UISubjectAnnoucementTabletScreenNew.messageCache.put(subjectAnnouncementTabletScreen.selectedMessage.id,subjectAnnouncementTabletScreen.selectedMessage);
							SubjectWallActivity.cache = UISubjectAnnoucementTabletScreenNew.messageCache;
							extras.putInt("position", position);
							extras.putInt("messageId", subjectAnnouncementTabletScreen.selectedMessage.id);
							extras.putString("screen", "UISubjectWallScreen");
							extras.putBoolean("isReplyClick", false);
							intent.putExtras(extras);
							subjectAnnouncementTabletScreen.startActivityForResult(intent, 11);	
						}else{
							subjectAnnouncementTabletScreen.selectedMessage.readState = "read";
							subjectAnnouncementTabletScreen.selectedMessage.flags = 0;		
							UISubjectAnnoucementTabletScreenNew.messageCache.clear();
							UISubjectAnnoucementTabletScreenNew.messageCache.put(subjectAnnouncementTabletScreen.selectedMessage.id,subjectAnnouncementTabletScreen.selectedMessage);
							Intent intent = new Intent(subjectAnnouncementTabletScreen.context,UIQueryMessageDetailScreen.class);
							
							Bundle extras = new Bundle();
							extras.putInt("position", position);
							extras.putInt("messageId", subjectAnnouncementTabletScreen.selectedMessage.id);
							extras.putBoolean("isReplyClick", false);
							extras.putString("screen", "UISubjectWallScreen");
							
							intent.putExtras(extras);
							subjectAnnouncementTabletScreen.startActivityForResult(intent, 11);
							new HashMap<String, String>().put("parent_id", String.valueOf(AppSettings.getLoggedInUserId()));
							
							AppSettings.getInstance();
						}
					}
				}
			}
			else if(context instanceof UIPeopleWallScreen)
			{
				((UIPeopleWallScreen)context).openMessageDetail(position,false);
			}
			else if(context instanceof UIGroupTabletScreen)
			{
				((UIGroupTabletScreen)context).openMessageDetail(position,false);
			}
			else if(context instanceof UITabletMessageSearch)
			{
				((UITabletMessageSearch)context).openMessageDetail(position,false);
			}
		}
	};

	/** applies like/star changes and request results to the views */
	private Handler messageHandler = new Handler() {
		// Runs on the thread whose looper was current when the holder was created; request
		// callbacks post here instead of touching views directly.
		@Override
		public final void handleMessage(Message msg) {

			super.handleMessage(msg);
			// Runs for every code, including the 0 posted at the start of onRequestFailed. The
			// please-wait header shown by toggleLike and toggleStar is hidden, and the like button
			// re-enabled, whether the request worked or not.
			if(headerContainer != null) headerContainer.setVisibility(View.GONE);
			if(commentButton!=null) commentButton.setEnabled(true);

			ArrayList<User> likeList = null;
			// A User for the logged-in account, built from AppSettings. A successful like appends
			// it to likers, so updateLikersView can count the user among the names.
			User user = new User();
				user.id = AppSettings.getLoggedInUserId();
				user.firstName = AppSettings.getUserFirstName();
				user.lastName = AppSettings.getUserLastName();
				user.login = AppSettings.getUserName();	
				user.profileImageUrl=AppSettings.getLoggedInUserProfileImage();
			
			switch (msg.what) {
			// Mirrors a finished like request on the local model. "like" gives way to "unlike" in
			// actions, likesCount rises by one, and both like views are repainted. For example, 4
			// likes become 5, and the liker line now starts with the "you" text.
			case actionLike:

				likeList = message.likers;

				likeList.add(user);

				message.actions.remove("like");
				message.actions.add("unlike");

				message.likesCount++;
				
				updateLikes();
				updateLikersView();
				break;

			// Reverse of a like. Entries with the logged-in user's id are taken out of likers,
			// "unlike" gives way to "like", likesCount drops by one, and the count and names are
			// repainted.
			case actionUnlike:

				for (int i = 0; i < message.likers.size(); i++) {
					int userId = message.likers.get(i).id;
					if (userId == AppSettings
							.getLoggedInUserId()) {
						message.likers.remove(i);
					}
				}
				message.actions.remove("unlike");
				message.actions.add("like");
				message.likesCount--;
				
				updateLikes();
				updateLikersView();
				break;

			// Star state is kept only in message.actions: "unstar" present means starred, and
			// updateStarIcon draws the selected star for it.
			case actionStar:

				
				message.actions.remove("star");
				message.actions.add("unstar");
				updateStarIcon();
				break;

			case actionUnstar:
				message.actions.remove("unstar");
				message.actions.add("star");
				updateStarIcon();	
				break;			

			case actionRsvp:
				// The answer moves from the status the user had to the new one.
				addRsvpCount(message.calendar.currentUserStatus, -1);
				// msg.obj is the request tag set in onRequestFinished, one of rsvpStatuses. The
				// old answer's counter was decremented just above.
				message.calendar.currentUserStatus = (String) msg.obj;
				// Example: an answer changed from "attending" to "not_attending" lowers
				// attendingCount by one and raises notAttendingCount by one. With no earlier
				// answer (null), addRsvpCount changes nothing on the first call, so only the new
				// count rises.
				addRsvpCount(message.calendar.currentUserStatus, 1);
				updateRsvpViews();
				break;
				
			// Codes 101 to 104 and 106 arrive from onRequestFailed after a "No peer certificate"
			// error, and each opens the dialog that asks whether to repeat the request.
			case codeLoadLikes:
				showCertificateErrorDialog(codeLoadLikes);
				break;
				
			case codeLoadStars:
				showCertificateErrorDialog(codeLoadStars);
				break;
				
			case codeLoadShares:
				showCertificateErrorDialog(codeLoadShares);
				 break;
				 
			case codeLoadComments:
				showCertificateErrorDialog(codeLoadComments);
				 break;
				
			// onRequestFinished stores the parsed scores in pendingOffsetX and pendingOffsetY
			// before posting this code, so they are already set when it runs here.
			case codeUpdateInfluence:
				updateInfluence(pendingOffsetX, pendingOffsetY);
				break;
				
			case codeLoadTags:
				showCertificateErrorDialog(codeLoadTags);
				break;

			// Other codes, such as the 0 from onRequestFailed, only get the header and button
			// reset done before the switch.
			default:
				break;
			}
			
		}
	};

	/**
	 * Helper for dp conversion, date formatting and briefly disabling views. bindMessageView
	 * replaces it with a new instance on each bind.
	 */
	public TibbrUtils utils;

	/**
	 * Only the helpers are made here. context, message, position and listener are public fields
	 * the owner fills in before binding.
	 */
	public TabletMessageViewHolder(Context context) {
		//create a util instance
		this.utils = new TibbrUtils(context);
		// tibbrUtils and utils start as the same object. Later binds replace utils, while
		// tibbrUtils keeps this first one for the dp sizes in addProfileImage.
		this.tibbrUtils = this.utils;
	}

	/**
	 * Shows the current score and the gain over last week, with a drop shown as 0. Current 50 and
	 * last 45 show 5; current 40 and last 45 show 0. It needs the two text views that
	 * bindPeopleProfile finds.
	 */
	private void updateInfluence(int offsetX, int offsetY)
	{
		influenceScoreValueTextView.setText(String.valueOf(offsetX));
		int percentage = offsetX-offsetY;
		if(percentage >= 0)
			influenceScoreLastWeekTextView.setText(context.getResources().getString(R.string.infliuence_last_week_text,percentage));	
		else
			influenceScoreLastWeekTextView.setText(context.getResources().getString(R.string.infliuence_last_week_text,0));	
	
	}
    public LinearLayout mainContainer;
    public TextView postTime;
    public TextView activeTagsTextView;
    /**
     * Label beside the reply avatars. The summary code writes "name:content" lines here, with the
     * part before the colon in blue.
     */
    public TextView avatarsLabel;
    public TextView companyTextView;
    public RelativeLayout contentWrapper;
    public TibbrUtils tibbrUtils;

	/**
	 * Inflates one file row into attachmentLayout and picks its icon by substring tests in a fixed
	 * order, where the first match wins. "plan.pptx" hits the ppt test, and "notes.docx" hits the
	 * .doc test. At osVersion 4.1 or above the object is cast to FileResource, below it to
	 * Attachment.
	 */
	private void addFileAttachment(Context context, Object attachmentObject) {
			attachmentLayout.setVisibility(View.VISIBLE);
			// Inflated without a parent. The row takes default layout params when added to
			// attachmentLayout at the end of the method.
			View view = LayoutInflater.from(context).inflate(R.layout.tablet_view_asset_file_attachment_container, null);
			view.findViewById(R.id.attachmentContainer);
			fileIconView=new ImageView(context);
			fileIconView = (ImageView) view.findViewById(R.id.tv_file_icon);
			fileNameView=new TextView(context);
			fileNameView = (TextView) view.findViewById(R.id.tv_aFile);
			// The name is shown in link blue at size 14 and the size in dark gray at 11. The size
			// text comes from Formatter.formatShortFileSize applied to the byte count.
			fileNameView.setTextColor(context.getResources().getColor(R.color.link_blue_color));
			fileNameView.setTextSize(14);
			fileSizeView=new TextView(context);
			fileSizeView = (TextView) view.findViewById(R.id.fileSize);
			fileSizeView.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
	        fileSizeView.setTextSize(11);
			
			fileIconView.setVisibility(View.VISIBLE);
		
			String fileName,fileContentType,fileSize;
			// The version gate picks the model type. FileResource gives fileName, fileSize and
			// fileContentType; Attachment gives fileName, fileSize and contentType. fileName and
			// the content type must be non-null here because contains is called on them.
			if(osVersion>=Float.valueOf("4.1")){
				fileName=((FileResource)attachmentObject).fileName;
				fileNameView.setText(fileName);
			
				long filesize = ((FileResource)attachmentObject).fileSize;
				fileSize=Formatter.formatShortFileSize(context,filesize);
				fileSizeView.setText(fileSize);
				
				fileContentType=((FileResource)attachmentObject).fileContentType;
				
				if (fileName.contains(".pptx") || fileContentType.contains(".ppt") || fileName.contains(".ppt")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_ppt_file);
	        	} else if (fileName.contains(".doc") || fileContentType.contains(".docx")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_doc_file);
	        	} else if (fileName.contains(".txt")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_txt_file);
	        	} else if (fileName.contains(".pdf")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_pdf_file);
	        	} else if (fileName.contains(".xls") || fileName.contains(".xlsx")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_xls_file);
	        	} else if (fileName.contains(".mp3") || fileName.contains(".mp3")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_audio_file);
	        	}else if (fileName.contains(".bmp") || fileName.contains(".bmp")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_bmp_file);
	        	}else if (fileName.contains(".dtb") || fileName.contains(".dtb")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_dtb_file);
	        	}else if (fileName.contains(".dxp") || fileName.contains(".dxp")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_dxp_file);
	        	}else if (fileName.contains(".gif") || fileName.contains(".gif")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_gif_file);
	        	}else if (fileName.contains(".ics") || fileName.contains(".ics")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_ics_file);
	        	}else if (fileName.contains(".jpg") || fileName.contains(".jpg")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_jpg_file);
	        	}else if (fileName.contains(".mpp") || fileName.contains(".mpp")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_mpp_file);
	        	}else if (fileName.contains(".msg") || fileName.contains(".msg")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_msg_file);
	        	}else if (fileName.contains(".png") || fileName.contains(".png")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_png_file);
	        	}else if (fileContentType.contains("video") || fileName.contains(".m4a")|| fileName.contains(".mp4")|| fileName.contains(".3gp") || fileContentType.contains("vid")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_video_file);
	        	}else if (fileName.contains(".vsd") || fileName.contains(".vsd")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_vsd_file);
	        	}else if (fileName.contains(".zip") || fileName.contains(".zip")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_zip_file);
	        	} else {
	        		 fileIconView.setImageResource(R.drawable.ic_plain_unknown_file);
	        	}
			}
			else
			{
				// Older model. The same icon order applies, with the Attachment's contentType in
				// place of fileContentType.
				fileName=((Attachment)attachmentObject).fileName;
				fileNameView.setText(fileName);
				
				long filesize = ((Attachment)attachmentObject).fileSize;
				fileSize=Formatter.formatShortFileSize(context,filesize);
				fileSizeView.setText(fileSize);
				
				fileContentType=((Attachment)attachmentObject).contentType;
				
				if (fileName.contains(".pptx") || fileContentType.contains(".ppt") || fileName.contains(".ppt"))
	            {
	                fileIconView.setImageResource(R.drawable.ic_plain_ppt_file);
	        	} 
				else if (fileName.contains(".doc") || fileContentType.contains(".docx")){
	                fileIconView.setImageResource(R.drawable.ic_plain_doc_file);
	        	} 
				else if (fileName.contains(".txt")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_txt_file);
	        	} else if (fileName.contains(".pdf")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_pdf_file);
	        	} else if (fileName.contains(".xls") || fileName.contains(".xlsx")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_xls_file);
	        	} else if (fileName.contains(".mp3") || fileName.contains(".mp3")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_audio_file);
	        	}else if (fileName.contains(".bmp") || fileName.contains(".bmp")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_bmp_file);
	        	}else if (fileName.contains(".dtb") || fileName.contains(".dtb")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_dtb_file);
	        	}else if (fileName.contains(".dxp") || fileName.contains(".dxp")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_dxp_file);
	        	}else if (fileName.contains(".gif") || fileName.contains(".gif")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_gif_file);
	        	}else if (fileName.contains(".ics") || fileName.contains(".ics")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_ics_file);
	        	}else if (fileName.contains(".jpg") || fileName.contains(".jpg")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_jpg_file);
	        	}else if (fileName.contains(".mpp") || fileName.contains(".mpp")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_mpp_file);
	        	}else if (fileName.contains(".msg") || fileName.contains(".msg")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_msg_file);
	        	}else if (fileName.contains(".png") || fileName.contains(".png")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_png_file);
	        	}else if (fileContentType.contains("video")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_video_file);
	        	}else if (fileName.contains(".vsd") || fileName.contains(".vsd")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_vsd_file);
	        	}else if (fileName.contains(".zip") || fileName.contains(".zip")) {
	                fileIconView.setImageResource(R.drawable.ic_plain_zip_file);
	        	} else {
	        		 fileIconView.setImageResource(R.drawable.ic_plain_unknown_file);
	        	}
			}

			// Added after the icon and texts are set. bindMessageView empties attachmentLayout
			// before its attachments loop, so rows do not pile up across binds.
			attachmentLayout.addView(view);
	}
	
	/**
	 * Method will help in setting files icons as per the extension
	 * of the file name
	 */
	
	private static void setFileIcon(ImageView imageIcon, String fileName, String contentType) {
		// Static icon choice used for resource cards and eog files. The name is lower-cased first,
		// so "REPORT.PDF" gets the pdf icon. The content type is consulted only for video, after
		// the image extensions. A null name gives the unknown-file icon, and a null content type
		// just skips the video test.
		if (fileName != null) {			
	        if(fileName.toLowerCase().contains(".pptx")|| fileName.toLowerCase().contains(".ppt")) {
	        	imageIcon.setImageResource(R.drawable.ic_plain_ppt_file);
        	} 
            else if(fileName.toLowerCase().contains(".doc")) {
            	imageIcon.setImageResource(R.drawable.ic_plain_doc_file);
        	}
            else if(fileName.toLowerCase().contains(".txt")) {
            	imageIcon.setImageResource(R.drawable.ic_plain_txt_file);
        	}
            else if(fileName.toLowerCase().contains(".pdf")) {
            	imageIcon.setImageResource(R.drawable.ic_plain_pdf_file);
        	}
            else if(fileName.toLowerCase().contains(".xls") || fileName.toLowerCase().contains(".xlsx")) {
            	imageIcon.setImageResource(R.drawable.ic_plain_xls_file);
        	}
            else if(fileName.toLowerCase().contains(".mp3")) {
            	imageIcon.setImageResource(R.drawable.ic_plain_audio_file);
        	}
            else if(fileName.toLowerCase().contains(".bmp")) {
            	imageIcon.setImageResource(R.drawable.ic_plain_bmp_file);
        	}
            else if(fileName.toLowerCase().contains(".dtb")) {
            	imageIcon.setImageResource(R.drawable.ic_plain_dtb_file);
        	}
            else if(fileName.toLowerCase().contains(".dxp")) {
            	imageIcon.setImageResource(R.drawable.ic_plain_dxp_file);
        	}
            else if(fileName.toLowerCase().contains(".gif")) {
            	imageIcon.setImageResource(R.drawable.ic_plain_gif_file);
        	}
            else if(fileName.toLowerCase().contains(".ics")) {
            	imageIcon.setImageResource(R.drawable.ic_plain_ics_file);
        	}
            else if(fileName.toLowerCase().contains(".jpg")) {
            	imageIcon.setImageResource(R.drawable.ic_plain_jpg_file);
        	}
            else if(fileName.toLowerCase().contains(".mpp")) {
            	imageIcon.setImageResource(R.drawable.ic_plain_mpp_file);
        	}
            else if(fileName.toLowerCase().contains(".msg")) {
            	imageIcon.setImageResource(R.drawable.ic_plain_msg_file);
        	}
            else if(fileName.toLowerCase().contains(".png")) {
            	imageIcon.setImageResource(R.drawable.ic_plain_png_file);
        	}
            else if(contentType != null && contentType.toLowerCase().contains("video")) {
        		// This branch sets ic_vid_file_2x, a different drawable from the video icon that
        		// addFileAttachment uses.
        		imageIcon.setImageResource(R.drawable.ic_vid_file_2x);
        		}
            else if(fileName.toLowerCase().contains(".vsd")) {
            	imageIcon.setImageResource(R.drawable.ic_plain_vsd_file);
        	}
            else if(fileName.toLowerCase().contains(".zip")) {
            	imageIcon.setImageResource(R.drawable.ic_plain_zip_file);
        	}
            else
            {
            	 imageIcon.setImageResource(R.drawable.ic_plain_unknown_file);
            }
			
	    } else {
	    	imageIcon.setImageResource(R.drawable.ic_plain_unknown_file);
        }
	}
	
	/**
	 * Adds a 50 dp avatar for one follower or followed user to the strip and opens that user's
	 * people wall on tap. It inflates and launches from the context field, which must already be
	 * set.
	 */
	private void addProfileImage(LinearLayout containerView, final User user,AQuery imageLoader) {
		
		LayoutInflater inflater =  LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.circular_image_container, null);
		CircularImageView circularImageView=(CircularImageView) view.findViewById(R.id.profileImage);
		// Width and height of 50 dp, converted by the helper kept from the constructor.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(tibbrUtils.dpToPx(50), tibbrUtils.dpToPx(50));
		
		String imageUrl=TibbrUtils.extractUrlField(user.profileImageUrl,5);
		// The image loader is passed in by bindPeopleProfile, so the same AQuery instance serves
		// the whole profile.
		imageLoader.id(circularImageView).image(imageUrl, true, true);
		
		
		// The click opens UIPeopleWallScreen with the user's id, login and full name.
		// isFromPeopleMenu is true so the wall gets the same extras as when opened from the people
		// menu.
		circularImageView.setOnClickListener( new View.OnClickListener() {
			
			public void onClick(View v) {
				if(user!=null)
				{
					Intent i = new Intent( context, UIPeopleWallScreen.class);
					i.putExtra("userId",user.id);
					i.putExtra("userName",user.login);
					i.putExtra("displayName",user.fullName);
					i.putExtra("isFromPeopleMenu", true);
					context.startActivity(i);
				}
			}
		});
		containerView.addView(circularImageView, params);
	}
	
	/**
	 * Waits 2000 ms on a Handler for the calling thread, then writes the first reply line with its
	 * name in blue and starts the avatar slide loop. bindMessageView uses it when two reply
	 * avatars are shown.
	 */
	private synchronized void addDelayedSummary(final LinearLayout containerView,final ArrayList<Message2> latestAdvocates){
		// The delay gives the avatar views time to be laid out, since animateSummaryAvatars reads
		// their x positions.
		new Handler().postDelayed(new Runnable() {
			
			public void run() {
				// buildSummaryLines also creates highlightSpan and the fade animations. It must
				// run before the span is applied here and before animateSummaryAvatars plays
				// fadeIn and fadeOut.
				final String summary[] = buildSummaryLines(latestAdvocates);
				if (latestAdvocates != null && latestAdvocates.size()>0) {
					SpannableStringBuilder ssb = new SpannableStringBuilder(Html.fromHtml(summary[0]));
					// The span covers everything before the first colon, which buildSummaryLines
					// places right after the name. In "Reviewer:Done", "Reviewer" turns blue.
					int comma = ssb.toString().indexOf(":");
					ssb.setSpan(highlightSpan, 0, comma, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);                
				    avatarsLabel.setText(ssb);
				}
				
				// Runs even when the list is empty; the loop only starts when the layout has at
				// least two children.
				animateSummaryAvatars(containerView,summary);
				
			
			}
		}, 2000);
	}
	
	/**
	 * this method decorates mentions & hash tags in text view
	 */
	private void applyMentionColors(TextView textField) {
		// The cast needs the text stored as a Spannable. bindMessageView sets LinkMovementMethod
		// before calling this, which makes the TextView keep its text in that form.
		Spannable spans = (Spannable) textField.getText();

		// Each URLSpan is replaced on its own range by one drawn without underline, and the
		// mention colour is laid over it. Clicks still go through the URLSpan behaviour.
		URLSpan[] spanUrls = spans.getSpans(0, spans.length(), URLSpan.class);
		for (URLSpan span : spanUrls) {
			

			int start = spans.getSpanStart(span);
			int end = spans.getSpanEnd(span);

			// The URLSpan is swapped for one without underline on the same range, so the link still
			// opens its screen; the mention colour is applied over it.
			spans.removeSpan(span);
			span = new URLSpanNoUnderline(span.getURL());
			spans.setSpan(span, start, end, 0);
			spans.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.mentionColor)), start, end, 0);
		}
		// The changed spannable is set back on the view so the new spans are drawn.
		textField.setText(spans);
		textField.setFocusable(false);
	}

	/**
	 * Link span with the plain URLSpan click behaviour, an ACTION_VIEW intent for its URL, drawn
	 * with the link colour but no underline.
	 */
	public class URLSpanNoUnderline extends URLSpan {
	    public URLSpanNoUnderline(String url) {
	      super(url);
	      
	    }

		@Override
	    public void onClick(View v) {
			// Delegates to URLSpan, so in-app scheme links open whatever activity handles that
			// scheme.
			super.onClick(v);
	       
	    }
		
	    /**
	     * The underline is removed after super sets the link colour and underline, so only the
	     * underline changes.
	     */
	    @Override public void updateDrawState(TextPaint ds) {
	      super.updateDrawState(ds);
	      ds.setUnderlineText(false);
	    }
	  }
	public RelativeLayout actionBar;
	public TextView likersSeparatorText;
	/**
	 * Helper whose logout is called when the user declines the certificate dialog; the
	 * shared-connection strip also uses its dp conversion.
	 */
	public TibbrUtils imageLoader;
	public LinearLayout checkBoxesContainer, pollContainer;
	
	/**
	 * Fills the query strip under a question. With no answers it invites the first answer.
	 * Otherwise the first entry of query.answers picks the wording: accepted first, then most
	 * voted if it has votes, else most recent. A count of the others follows.
	 */
	private void showAnswers(Message2 message, final int position)
	{
		actionBar.setVisibility(View.VISIBLE);
		answerText.setVisibility(View.VISIBLE);
		// A tap on the strip only reacts when the host is TabletMainActivity. It asks for
		// position, or position + 1 at osVersion 5.2 or above.
		actionBar.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (context instanceof TabletMainActivity)
				{
					if (osVersion < 5.2F)
					{
						((TabletMainActivity) context).onListItemClick(position, filterKey);
					}
					else
					{
						((TabletMainActivity) context).onListItemClick(position + 1, filterKey);
					}
				}
			}
		});

		// An answersCount of 0 wins over any loaded answers list.
		if (message.query.answersCount == 0)
		{
			answerText.setText("");
			answerText.setText(context.getResources().getString(R.string.be_first_toanswer_Text));
			moreAnswersText.setVisibility(View.GONE);
		}
		else if(message.query.answers != null && message.query.answers.size()>0)
		{
			// Only the first entry is read; its accepted flag and votesCount choose between the
			// three strings, each formatted with its author's full name.
			Message2 mostRecentAnswer = message.query.answers.get(0);
			if (!mostRecentAnswer.answer.accepted)
			{
				// most recent answers, if none of them has been accepted as
				// correct answer;
				if (mostRecentAnswer.answer.votesCount > 0)
				{
					// display the highest voted one;
					answerText.setText("");
					answerText.setText(context.getResources().getString(R.string.most_voted_answer_Text, mostRecentAnswer.user.fullName));
				}
				else
				{
					// if not the most voted one, display most recent
					answerText.setText("");
					answerText.setText(context.getResources().getString(R.string.most_recent_answer_Text, mostRecentAnswer.user.fullName));
				}
			}
			else
			{
				// accepted answers in first position!
				answerText.setText("");
				answerText.setText(context.getResources().getString(R.string.answer_accepted_Text, mostRecentAnswer.user.fullName));
			}

			// more answers button;
			if (message.query.answersCount > 1)
			{
				// The remaining count leaves out the answer shown. answersCount 4 shows 3 in
				// plural wording, and 2 shows 1 in the singular string.
				moreAnswersText.setVisibility(View.VISIBLE);
				int remainingAnswers = message.query.answersCount - 1;
				String queryText = context.getResources().getString(remainingAnswers == 1 ? R.string.more_answer_one_Text : R.string.more_answer_Text, remainingAnswers);
				moreAnswersText.setText(queryText);
			}
			else
			{
				moreAnswersText.setVisibility(View.GONE);
			}
		}
		else
		{
			// answersCount above zero with no answers list loaded hides both texts.
			answerText.setVisibility(View.GONE);
			moreAnswersText.setVisibility(View.GONE);
		}
		
	}

	/*
	 * URL span drawn without underline, in the mention colour.
	 */
	public class URLSpanNoUnderlineClickable extends URLSpan
	{
		/**
		 * Used for the reporting chain and for phone and email links in the profile header.
		 */
		public URLSpanNoUnderlineClickable(String url)
		{
			super(url);
		}

		@Override
		public void onClick(View view)
		{
			super.onClick(view);
		}

		@Override
		public void updateDrawState(TextPaint ds)
		{
			super.updateDrawState(ds);
			ds.setUnderlineText(false);
			// The colour is set after the super call, so it replaces the link colour URLSpan
			// applied.
			ds.setColor(context.getResources().getColor(R.color.mentionColor));
		}
	}

	/**
	 * Adds one read-only option row to checkBoxesContainer. It shows the option label, the vote
	 * count in singular or plural wording, and a bar filled to the option's votes out of maxVotes.
	 * The checkbox is ticked when the option's actions contain "unselect".
	 */
	private void addMultiSelectPoll(Poll poll, int i, int maxVotes)
	{
		PollOption pollOption = poll.options.get(i);
		View multiSelectPollView = LayoutInflater.from(context).inflate(R.layout.view_poll_multiselect_container, null);
		CheckBox optionsButton = (CheckBox) multiSelectPollView.findViewById(R.id.optionsButton);
		TextView pollVoteCount = (TextView) multiSelectPollView.findViewById(R.id.pollVoteCount);
		EditText pollQuestionTitleValue = (EditText) multiSelectPollView.findViewById(R.id.pollQuestionTitleValue);
		ProgressBar progressBar = (ProgressBar) multiSelectPollView.findViewById(R.id.progressBar);
		
		// Exactly 1 uses the singular string; 0 and 2 or more use the plural one.
		if(pollOption.optionUsersCount == 1)
		{
			pollVoteCount.setText(context.getResources().getString(R.string.vote_text, pollOption.optionUsersCount));
		}
		else
		{
			pollVoteCount.setText(context.getResources().getString(R.string.votes_text, pollOption.optionUsersCount));
		}
	
		
		pollQuestionTitleValue.setSingleLine(true);
		pollQuestionTitleValue.setEllipsize(TextUtils.TruncateAt.END);
		
		pollQuestionTitleValue.setText(pollOption.optionLabel);
		// Both branches set the same green bar; only the tick differs.
		if (pollOption.actions.contains("unselect"))
		{
            progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.progress_bar_status_green));			
			optionsButton.setChecked(true);
		}
		else
		{
			progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.progress_bar_status_green));			
			optionsButton.setChecked(false);
		}
		// maxVotes is the sum over every option, so each bar shows that option's share. 3 of 4
		// total votes fills three quarters. With 0 total, the bars stay empty.
		progressBar.setMax(maxVotes);
		progressBar.setProgress(pollOption.optionUsersCount);
		progressBar.setTag(pollOption.optionLabel);
		
		checkBoxesContainer.addView(multiSelectPollView);
		// The checkbox only shows state; the row takes no vote from it.
		optionsButton.setClickable(false);
		optionsButton.setEnabled(false);
	}

	static void showCommunityRedirectDialog(TabletMessageViewHolder holder, String communityName, String redirectTarget)
	{
		// Not cancelable, so the user must pick yes or no. Both listener classes receive this
		// holder, and yes also gets the redirect target and the community name.
		AlertDialog.Builder builder = new AlertDialog.Builder(holder.context);
		builder.setCancelable(false);
		builder.setMessage(holder.context.getString(R.string.community_redirect_text) + " " + communityName + "?");
		// The message reads the redirect text, a space, the community name and a question mark.
		builder.setPositiveButton(holder.context.getString(R.string.yes_button),
				new TabletMessageViewHolderCommunityListener(holder, redirectTarget, communityName));
		builder.setNegativeButton(holder.context.getString(R.string.no_text_button),
				new TabletMessageViewHolderCommunityCancelListener(holder));
		builder.show();
	}

	/**
	 * Paints the like count button: the selected icon when "unlike" is in actions, the plain
	 * multi-like icon otherwise, and the number as text. With no likes it shows the single-like
	 * icon and empty text. findViews binds commentButton to the same view as likeButton.
	 */
	private void updateLikes()
	{
		// At osVersion 4.1 or above the number is likesCount; below it, the size of the likers
		// list.
		if (osVersion >= Float.valueOf("4.1"))
		{
			if (message.likesCount > 0)
			{
				// Gray text for the user's own like; the system dark gray otherwise.
				if (message.actions.contains(currentUserId))
				{
					commentButton.setTextColor(context.getResources().getColor(R.color.gray_comment));
					commentButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_multiple_like_sel, 0, 0, 0);

				}
				else
				{
					commentButton.setTextColor(Resources.getSystem().getColor(android.R.color.darker_gray));
					commentButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_multiple_like, 0, 0, 0);
				}
				if (message.likesCount > 0)
					commentButton.setText(message.likesCount + "");
				else
					commentButton.setText("");
			}
			else
			{
				// No likes: only the icon and text change; the text colour keeps its last value.
				commentButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_tib_like1x, 0, 0, 0);
				commentButton.setText("");
			}
		}
		else
		{
			// Older path: the likers list size stands in for likesCount, so the list must hold
			// every liker for the number to match.
			if (message.likers.size() > 0)
			{
				if (message.actions.contains(currentUserId))
				{
					commentButton.setTextColor(context.getResources().getColor(R.color.gray_comment));
					commentButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_multiple_like_sel, 0, 0, 0);

				}
				else
				{
					commentButton.setTextColor(Resources.getSystem().getColor(android.R.color.darker_gray));
					commentButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_multiple_like, 0, 0, 0);
				}

				commentButton.setText(message.likers.size() + "");
			}
			else
			{
				commentButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_tib_like1x, 0, 0, 0);
				commentButton.setText("");
			}
		}
	}

	/**
	 * Same steps as addDelayedSummary. bindMessageView uses this one when three reply avatars are
	 * shown, and both start the same animation loop after 2000 ms.
	 */
	private synchronized void showLatestAnswersDelayed(final LinearLayout imagesLayout, 
			final  ArrayList<Message2> messages)
	{
		// A new Handler for the calling thread, so the runnable runs on that thread's looper.
		final Handler mhandler = new Handler();
		mhandler.postDelayed(new Runnable()
		{  
			@Override
			public void run() 
			{
				String[] result = buildSummaryLines(messages);

				if(messages!=null  && messages.size()>0)
				{
					SpannableStringBuilder sb = new SpannableStringBuilder(Html.fromHtml(result[0]));
					int index = sb.toString().indexOf(":");
					sb.setSpan(highlightSpan, 0, index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					avatarsLabel.setText(sb);
				}
				animateSummaryAvatars(imagesLayout, result);	
			}
		}, 2000);
	}

	// replaces the view's URL spans with non-underlined ones
	private void linkifyUrls(TextView view) 
	{
		// Swaps each URLSpan for a URLSpanNoUnderlineClickable on the same range. The cast needs
		// the text stored as a Spannable, as it is after LinkMovementMethod is set or Linkify has
		// added links.
		URLSpan[] spans;
		Spannable spannable = (Spannable) view.getText();
		spans = spannable.getSpans(0, spannable.length(), URLSpan.class);
		for (URLSpan span : spans) 
		{
			int start = spannable.getSpanStart(span);
			int end = spannable.getSpanEnd(span);
			// Removal happens before the new span is set on the same start and end, so each range
			// carries one link span.
			spannable.removeSpan(span);
			span = new URLSpanNoUnderlineClickable(span.getURL());
			spannable.setSpan(span, start, end, 0);
		}
		view.setText(spannable);
	}

	/**
	 * Like addMultiSelectPoll, but it adds to pollSingleContainer and makes that container
	 * visible. The checkbox id becomes the option index i. Only an option whose actions contain
	 * "unselect" is ticked and has its bar tagged with its label.
	 */
	private void addSingleSelectPoll(Poll poll, final int i, int maxVotes)
	{
		PollOption pollOption = poll.options.get(i);
		final View singleSelectPollView = LayoutInflater.from(context).inflate(R.layout.view_poll_single_select_container, null);
        CheckBox optionsButton = (CheckBox) singleSelectPollView.findViewById(R.id.optionsButton);
		// Ids 0, 1, ... repeat in each row bound this way, so lookups by id inside the row find
		// the first option with that index.
		optionsButton.setId(i);			
		TextView pollVoteCount = (TextView) singleSelectPollView.findViewById(R.id.pollVoteCount);
		EditText pollQuestionTitleValue = (EditText) singleSelectPollView.findViewById(R.id.pollQuestionTitleValue);
		ProgressBar progressBar = (ProgressBar) singleSelectPollView.findViewById(R.id.progressBar);
		
		pollQuestionTitleValue.setSingleLine(true);
		pollQuestionTitleValue.setEllipsize(TextUtils.TruncateAt.END);
		
		if(pollOption.optionUsersCount == 1)
		{
			pollVoteCount.setText(context.getResources().getString(R.string.vote_text, pollOption.optionUsersCount));
		}
		else
		{
			pollVoteCount.setText(context.getResources().getString(R.string.votes_text, pollOption.optionUsersCount));
		}		
		pollQuestionTitleValue.setText(pollOption.optionLabel);
		if (pollOption.actions.contains("unselect"))
		{
            progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.progress_bar_status_green));			
			
		}
		else
		{
			progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.progress_bar_status_green));						
		}
		
		progressBar.setMax(maxVotes);
		progressBar.setProgress(pollOption.optionUsersCount);
		// Only the option chosen this way is ticked; the others keep the layout's unchecked state.
		if(pollOption.actions.contains("unselect"))
    	{
    		optionsButton.setChecked(true);
    		progressBar.setTag(pollOption.optionLabel);
    	}
        
		optionsButton.setClickable(false);
		optionsButton.setEnabled(false);
				
		// The caller hides this container before adding options, so this call is what shows it
		// again.
		pollSingleContainer.setVisibility(View.VISIBLE);
		pollSingleContainer.addView(singleSelectPollView);
	}
	
	/**
	 * Immediate form for a single reply avatar. It writes the first summary line with the name in
	 * blue and no animation. When the message has no replies, it hides answerIcon instead.
	 */
	private synchronized void updateAnswerSummary(final ArrayList<Message2> messages)
	{
		String[] result = buildSummaryLines(messages);
		// The guard reads the bound message's replies, while the label text comes from the list
		// passed in.
		if (message.replies.size() > 0)
		{
			if(messages!=null  && messages.size()>0)
			{
				SpannableStringBuilder sb = new SpannableStringBuilder(Html.fromHtml(result[0]));
				int index = sb.toString().indexOf(":");
				sb.setSpan(highlightSpan, 0, index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				avatarsLabel.setText(sb);
			}
		}
		else
		{
			// answerIcon is the backgroundNavigator view in findViews.
			answerIcon.setVisibility(View.GONE);
		}
	}

	/**
	 * pictureImage and starButton are the same view (starMeButton in findViews), so this repaints
	 * the star button of the row.
	 */
	private void updateStarIcon()
	{
		// "unstar" in actions means the message is starred now.
		if (message.actions.contains("unstar"))
		{
			pictureImage.setImageResource(R.drawable.ic_tib_star_selected);
		}
		else
		{
			pictureImage.setImageResource(R.drawable.ic_tib_star);
		}
	}
	
	private void loadInfluenceData(boolean cacheable)
	{
		// The influence URL uses the profile's id from messageSettings, so it only makes sense for
		// a bound profile.
		String urlStr = TibbrUtils.buildFullUrl(ApiUrls.buildInfluenceDataUrl(message.messageSettings.id));
		FormSubmitTask task = new FormSubmitTask(this.context);
		// cacheable is false from bindPeopleProfile and true only on the retry from the
		// certificate dialog.
		task.cacheable = cacheable;
		task.httpMethod = "GET";
		task.delegate = this;
		// "GET_INFLUENCE_DATA" is the tag that onRequestFinished and onRequestFailed compare with;
		// a changed string needs the same change in both.
		task.execute(urlStr,null,"GET_INFLUENCE_DATA");
	}
	

	/**
	 * Writes the "who liked it" line from likesCount and likeEntries. Any exception, for example
	 * too few entries for the branch taken, is printed and leaves the views as far as they got.
	 */
	public final void updateLikersView()
	{

		try
		{
			// All parts start hidden and are turned back on per case, so a recycled row keeps
			// nothing from the previous message.
			firstLikerView.setVisibility(View.GONE);

			likersSeparatorText.setVisibility(View.GONE);

			moreLikesView.setVisibility(View.GONE);

			secondLikerView.setVisibility(View.GONE);
			authorText.setVisibility(View.GONE);

			// With no likes, everything stays hidden and only the button below is reset.
			if (message.likesCount > 0)
			{
				firstLikerView.setVisibility(View.VISIBLE);

				likersSeparatorText.setVisibility(View.VISIBLE);

				moreLikesView.setVisibility(View.VISIBLE);
				authorText.setVisibility(View.VISIBLE);

				// The user likes it. The first slot says the "you" text, and the other name is
				// whichever of the first two entries is not the user's full name, compared
				// ignoring case.
				if (message.actions.contains(currentUserId))
				{
					commentButton.setTextColor(context.getResources().getColor(R.color.gray_comment));
					firstLikerView.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
					likersSeparatorText.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
					authorText.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
					secondLikerView.setTextColor(context.getResources().getColor(R.color.link_blue_color));
					moreLikesView.setTextColor(context.getResources().getColor(R.color.link_blue_color));

					authorText.setVisibility(View.VISIBLE);
					// Three or more likes with yours: "you," then one other name, then the rest as
					// a count.
					if (message.likesCount >= 3)
					{
						// if message has more than 2 like entries;
						secondLikerView.setVisibility(View.VISIBLE);
						likersSeparatorText.setVisibility(View.VISIBLE);
						// set first entry as current one!!!
						firstLikerView.setText(context.getResources().getString(R.string.you_text) + ",");

						// display the second entry;
						if (!AppSettings.getUserFullName().equalsIgnoreCase(likeEntries.get(0).fullName))
						{
							// The first entry is shown unless its full name equals the user's; in
							// that case the second is.
							secondLikerView.setText(likeEntries.get(0).fullName);
						}
						else
						{
							secondLikerView.setText(likeEntries.get(1).fullName);
						}
						// Count of likers beyond the two named: 7 likes give "5" plus the "more"
						// text.
						moreLikesView.setText(message.likesCount - 2 + " "
								+ context.getResources().getString(R.string.more_small_text));

					}
					else if (message.likesCount == 2)
					{ // only two likes!
						// Exactly two likes with yours: "you", the separator, then the other liker
						// in the moreLikesView slot.
						likersSeparatorText.setVisibility(View.VISIBLE);
						secondLikerView.setVisibility(View.GONE);

						// display the first entry first!
						firstLikerView.setText(context.getResources().getString(R.string.you_text));

						// display the scond name;
						if (!AppSettings.getUserFullName().equalsIgnoreCase(likeEntries.get(0).fullName))
						{
							// The other person's name goes into moreLikesView, which is linked in
							// blue.
							moreLikesView.setText(likeEntries.get(0).fullName);
						}
						else
						{
							moreLikesView.setText(likeEntries.get(1).fullName);
						}

					}
					else if (message.likesCount == 1)
					{
						//if only you liked it, you should set first name you; 
						firstLikerView.setText(context.getResources().getString(R.string.you_text));
						// Only "you" is shown, followed by the like text in authorText.
						likersSeparatorText.setVisibility(View.GONE);
						moreLikesView.setVisibility(View.GONE);
						secondLikerView.setVisibility(View.GONE);

					}
				}
				else
				{
					// Someone else's likes only. Names are shown in order from likeEntries, and
					// every name slot is link blue.
					commentButton.setTextColor(Resources.getSystem().getColor(android.R.color.darker_gray));

					firstLikerView.setTextColor(context.getResources().getColor(R.color.link_blue_color));

					moreLikesView.setTextColor(context.getResources().getColor(R.color.link_blue_color));
					secondLikerView.setTextColor(context.getResources().getColor(R.color.link_blue_color));
					// For example, 5 likes show the first two entries, then "3" plus the "more"
					// text.
					if (message.likesCount >= 3)
					{
						secondLikerView.setVisibility(View.VISIBLE);

						// display the first entry;
						firstLikerView.setText(likeEntries.get(0).fullName + ",");
						likersSeparatorText.setVisibility(View.VISIBLE);
						
						// display the second entry;
						secondLikerView.setText(likeEntries.get(1).fullName);
						// display the count of the remaining likes;
						moreLikesView.setText(message.likesCount - 2 + " "
								+ context.getResources().getString(R.string.more_small_text));

						authorText.setVisibility(View.VISIBLE);
					}
					else if (message.likesCount == 2)
					{
						secondLikerView.setVisibility(View.GONE);
						// display the first entry;
						firstLikerView.setText(likeEntries.get(0).fullName);
						likersSeparatorText.setVisibility(View.VISIBLE);
						// display the second entry;
						moreLikesView.setText(likeEntries.get(1).fullName);

						authorText.setVisibility(View.VISIBLE);
						
					}
					else if (message.likesCount == 1)
					{
						// display the first entry;
						firstLikerView.setText(likeEntries.get(0).fullName);
						likersSeparatorText.setVisibility(View.GONE);
						moreLikesView.setVisibility(View.GONE);
						secondLikerView.setVisibility(View.GONE);

						authorText.setVisibility(View.VISIBLE);

					}

				}

			}

			// Repeats the button icon choice using likesCount, whatever the osVersion, after the
			// names are set.
			if (message.likesCount > 0)
			{
				if (message.actions.contains(currentUserId))
				{
					commentButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_multiple_like_sel, 0, 0, 0);

				}
				else
				{
					commentButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_multiple_like, 0, 0, 0);
				}
				commentButton.setText(message.likesCount + "");
			}
			else
			{
				commentButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_tib_like1x, 0, 0, 0);
				commentButton.setText("");
			}
		}
		catch (Exception e)
		{
			// A failure anywhere above leaves the like line partly set; nothing is rethrown.
			e.printStackTrace();
		}
	}

	/**
	 * show server certificate trust error dialog;
	 */
	public final void showCertificateErrorDialog(final int errorCode)
	{
		// Asks whether to go on after a peer-certificate failure. Yes repeats the failed request
		// with its cache flag true; no calls logout on the imageLoader helper. The dialog cannot
		// be cancelled, so one of the two always runs.
		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		builder.setCancelable(false);
		builder.setTitle(this.context.getString(R.string.server_certificate_error_dialog_title));
		builder.setMessage(this.context.getString(R.string.server_certificate_error_dialog_message));
		builder.setPositiveButton(this.context.getString(R.string.yes_button), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Codes follow onRequestFailed: 101 and 102 came from star and unstar, 103 and 104
				// from like and unlike, 106 from the influence fetch. toggleStar and toggleLike
				// read message.actions again, so the retry sends whichever request fits the
				// current state.
				if(errorCode == 101)
				{
					toggleStar(true);
				}	
				else if(errorCode == 102)
				{
					toggleStar(true);
				}
				else if(errorCode == 103)
				{
					toggleLike(true);
				}
				else if(errorCode == 104)
				{
					toggleLike(true);
				}
				else if(errorCode == 106)
				{
					loadInfluenceData(true);
				}
				
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(this.context.getString(R.string.no_text_button), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Declining logs the session out through the helper.
				imageLoader.logout(context);

				dialog.dismiss();

			}
		});
		builder.show();
	}

    // Layout elements.
    public RelativeLayout calendarContainer;
    public RelativeLayout contentLayout;
    public LinearLayout extraLayout;
    boolean expanded;
    public TextView headerText;
    public TextView subtitleText;
    public TextView detailText;


    public HorizontalScrollView actionScroll;
    public RelativeLayout contentLayout2;

    Drawable background;
	private TextView socialTextView;

    /**
     * Non-empty specialities of the bound profile, sent to the specialities editor when its edit
     * link is tapped.
     */
    private ArrayList<String> selectedTags;
    
    
    /**
     * Fills the profile header view from message.messageSettings, which holds a user's profile
     * here. It covers identity fields, VIP drawer, reporting chain, influence, social link, photo
     * controls, contact links, follower strips, shared connections, chat and follow controls. For
     * the logged-in user it also refreshes the stored name and image and broadcasts
     * TIBBR_PROFILE_CHANGE when they differ.
     */
    public final void bindPeopleProfile(final Context context,
            final View view, final AQuery loader) {
        
        // Find and bind profile image.
        final ImageView imageView = (ImageView) view.findViewById(R.id.peopleProfileImage);
        // The "_small" part of the profile URL is switched to "_original" for this large image.
        // The cancel button reloads this same URL later.
        final String imageUrl = TibbrUtils.extractUrlField(message.messageSettings.profileImageUrl, 5).replace("_small", "_original");
        // The missing-person drawable is the fallback when the image does not load.
        loader.id(imageView).image(imageUrl, false, true, 0, R.drawable.ic_missing_people_image_medium);

        // Find and bind display name.
        if (message.messageSettings.displayName != null
                && message.messageSettings.displayName.trim().length() > 0) {
            ((TextView) view.findViewById(R.id.peopleProfileName))
                    .setText(message.messageSettings.displayName);
        } else {
            ((TextView) view.findViewById(R.id.peopleProfileName))
                    .setText(message.messageSettings.firstName + " "
                            + message.messageSettings.lastName);
        }

        // Find and bind title.
        final TextView titleView = (TextView) view.findViewById(R.id.peopleTitle);
        // A title, location, department or company that is null, empty or the text "null" in any
        // case is hidden.
        if (message.messageSettings.title != null
                && message.messageSettings.title.length() > 0
                && !message.messageSettings.title.equalsIgnoreCase("null")) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(message.messageSettings.title);
        } else {
            titleView.setVisibility(View.GONE);
        }

        /* VIP Support Code */

        if (this.osVersion > 5.0)
        {
            // VIP controls appear only on other users' profiles and only when osVersion is above
            // 5.0.
            if (message.messageSettings.id != AppSettings.getLoggedInUserId()) {
                final Button vipSelectUnselectButton = (Button) view
                        .findViewById(R.id.vipSelectUnselectButton);
                final SlidingDrawer vipSlidingDrawer = (SlidingDrawer) view
                        .findViewById(R.id.vipSlidingDrawer);
                final Button addToVipButton = (Button) vipSlidingDrawer
                        .findViewById(R.id.addToVipButton);
                final Button cancelButton = (Button) vipSlidingDrawer
                        .findViewById(R.id.cancelButton);

                // The button toggles a sliding drawer that holds the add or remove choice and a
                // cancel button.
                vipSelectUnselectButton.setVisibility(View.VISIBLE);

                // remove_vip in the profile's actions means the user is already a VIP: selected
                // background and the remove label.
                if (message.messageSettings.actions != null
                        && message.messageSettings.actions
                                .contains("remove_vip")) {
                    vipSelectUnselectButton
                            .setBackgroundResource(R.drawable.btn_vip_selected);
                    addToVipButton.setText(this.context.getResources().getString(
                            R.string.remove_vip));
                } else {
                    addToVipButton.setText(this.context.getResources().getString(
                            R.string.add_vip));
                }

                // The drawer is made visible just before it opens, and the close listener hides it
                // again.
                vipSelectUnselectButton.setOnClickListener(new OnClickListener()
                {
                    public void onClick(View arg0) {
                        if (vipSlidingDrawer.isOpened()) {
                            vipSlidingDrawer.animateClose();
                        } else {
                            // the closed drawer is gone, so that it leaves no empty band in the header
                            vipSlidingDrawer.setVisibility(View.VISIBLE);
                            vipSlidingDrawer.animateOpen();
                        }
                    }
                });

                // After the close animation the drawer is hidden, so it leaves no empty band in
                // the header.
                vipSlidingDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener()
                {
                    public void onDrawerClosed() {
                        vipSlidingDrawer.setVisibility(View.GONE);
                    }
                });

                addToVipButton.setOnClickListener(new OnClickListener()
                {
                    public void onClick(View arg0) {

                        // The drawer button's current label decides which request goes out, so the
                        // label is flipped right after each send. The icon and label change at
                        // once, without waiting for the response.
                        if (addToVipButton
                                .getText()
                                .toString()
                                .contains(
                                        TabletMessageViewHolder.this.context.getResources().getString(
                                                R.string.add_vip))) {
                            // The URL is built from the domain, the logged-in user's id and the
                            // profile's id as user_ids. The task is tagged AddVip, or RemoveVip
                            // below; onRequestFinished has no branch for either tag.
                            String url = "https://" + AppSettings.getDomainName() + "/a/users/"
                                    + AppSettings.getLoggedInUserId()
                                    + "/add_vips.json?user_ids="
                                    + message.messageSettings.id;

                            // The holder is passed both as constructor argument and as delegate.
                            detailsHolder = new PutRequestTask2(TabletMessageViewHolder.this.context, TabletMessageViewHolder.this);
                            detailsHolder.useCache = false;
                            detailsHolder.delegate = TabletMessageViewHolder.this;
                            detailsHolder.execute(url, "AddVip");

                            // Shown as a VIP at once, before the server answers.
                            vipSelectUnselectButton
                                    .setBackgroundResource(R.drawable.btn_vip_selected);
                            addToVipButton.setText(TabletMessageViewHolder.this.context.getResources()
                                    .getString(R.string.remove_vip));

                        } else {
                            String url = "https://" + AppSettings.getDomainName()
                                    + "/a/users/" + AppSettings.getLoggedInUserId()
                                    + "/remove_vips.json?user_ids="
                                    + message.messageSettings.id;

                            detailsHolder = new PutRequestTask2(TabletMessageViewHolder.this.context, TabletMessageViewHolder.this);
                            detailsHolder.useCache = false;
                            detailsHolder.delegate = TabletMessageViewHolder.this;
                            detailsHolder.execute(url, "RemoveVip");

                            vipSelectUnselectButton
                                    .setBackgroundResource(R.drawable.btn_vip_unselected);

                            addToVipButton.setText(TabletMessageViewHolder.this.context.getResources()
                                    .getString(R.string.add_vip));

                        }
                        // The drawer closes after either request is sent.
                        vipSlidingDrawer.animateClose();
                    }
                });

                cancelButton.setOnClickListener(new OnClickListener()
                {

                    public void onClick(View arg0) {
                        vipSlidingDrawer.animateClose();

                    }
                });
            }
        }

        /* VIP Support Code End */

        final LinearLayout departmentLayout = (LinearLayout) view.findViewById(R.id.department_container);
        final LinearLayout companyLayout = (LinearLayout) view.findViewById(R.id.company_container);

        final TextView aboutTextView = (TextView) view.findViewById(R.id.peopleAboutValue);
        final TextView aboutTitleText = (TextView) view.findViewById(R.id.peopleAboutMeLabel);

        final TextView company = (TextView) companyLayout.findViewById(R.id.companyValue);

        final TextView department = (TextView) departmentLayout.findViewById(R.id.departmentValue);

        final TextView locationTextView = (TextView) view.findViewById(R.id.peopleLocation);

        // Location uses the same null, empty and "null" rule as the title.
        if (message.messageSettings.location != null
                && message.messageSettings.location.length() > 0
                && !message.messageSettings.location.equalsIgnoreCase("null")) {
            locationTextView.setVisibility(View.VISIBLE);
            locationTextView.setText(message.messageSettings.location);
        } else {
            locationTextView.setVisibility(View.GONE);
        }

        // Kept in fields so updateInfluence and code 105 can write the scores once they arrive.
        influenceScoreValueTextView = (TextView) view.findViewById(R.id.influenceScoreValueTextView);
        influenceScoreLastWeekTextView = (TextView) view.findViewById(R.id.influenceScoreLastWeekTextView);

        if (message.messageSettings.department != null
                && message.messageSettings.department.length() > 0
                && !message.messageSettings.department.equalsIgnoreCase("null")) 
        {
            departmentLayout.setVisibility(View.VISIBLE);
            department.setText(message.messageSettings.department);
        } else {
            departmentLayout.setVisibility(View.GONE);
        }

        if (message.messageSettings.company != null
                && message.messageSettings.company.length() > 0
                && !message.messageSettings.company.equalsIgnoreCase("null")) {
            companyLayout.setVisibility(View.VISIBLE);
            company.setText(message.messageSettings.company);
        } else {
            companyLayout.setVisibility(View.GONE);
        }

        // About text is hidden when empty, but the own-profile block further down shows it again
        // along with its label.
        if (message.messageSettings.description != null
                && message.messageSettings.description.length() > 0) {
            aboutTextView.setVisibility(View.VISIBLE);
            aboutTitleText.setVisibility(View.VISIBLE);

            aboutTextView.setText(message.messageSettings.description);

        } else {
            aboutTextView.setVisibility(View.GONE);
            aboutTitleText.setVisibility(View.GONE);
        }

        // Details of Specialities.
        FlowLayout specialTags = (FlowLayout) view.findViewById(R.id.specialitiesContainer);
        TextView specialitiesText = (TextView) view.findViewById(R.id.peopleSpecialitiesLabel);

        // With a null list the specialities views keep their layout state here; the other-user
        // block below hides them.
        if (message.messageSettings.specialities != null) {
            int specialitiesLength = message.messageSettings.specialities.size();

            // A fresh list per bind; it only collects non-empty entries, while a button is still
            // made for every entry.
            selectedTags = new ArrayList<String>();
            specialTags.removeAllViews();
            if (specialitiesLength > 0) {
                specialitiesText.setVisibility(View.VISIBLE);
                specialTags.setVisibility(View.VISIBLE);

                for (int i = 0; i < specialitiesLength; i++) {
                    // Entries are read through toString, so any element type is accepted.
                    if (message.messageSettings.specialities.get(i).toString()
                            .length() > 0) {
                        selectedTags.add(message.messageSettings.specialities.get(i).toString());
                    }

                    String tag = message.messageSettings.specialities.get(i).toString();

                    // One rounded button per speciality, with the default typeface at 14 sp in
                    // grey-black, placed in the FlowLayout.
                    Button textViewTag = new Button(context);

                    FlowLayout.FlowLayoutParams textViewLayoutParams = new FlowLayout.FlowLayoutParams(10,10);
                    textViewTag.setText(tag);

                    textViewTag.setTypeface(Typeface.DEFAULT);
                    textViewTag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    textViewTag.setBackgroundDrawable(context.getResources()
                            .getDrawable(R.drawable.specialities_button_rounded));
                    textViewTag.setTextColor(context.getResources().getColor(R.color.grey_black));
                    specialTags.addView(textViewTag, textViewLayoutParams);
                }
            } else {
                specialitiesText.setVisibility(View.GONE);
                specialTags.setVisibility(View.GONE);
            }

        }

        // The reporting chain is drawn in these views; they are also kept in fields.
        influenceLayout = (LinearLayout) view.findViewById(R.id.reportingStructureContainer);
        rankText = (TextView) view.findViewById(R.id.reportingStructureTextView);

        String urlHTML = null;

        // Builds a chain of in-app user links joined by " > ", ancestors first and the profile
        // owner last. Two ancestors give three links; with an empty ancestor list only the owner's
        // link is drawn.
        if(message.messageSettings.ancestors != null)
        {
            influenceLayout.setVisibility(View.VISIBLE);
            // True until the first link is written, so no separator comes before it.
            boolean firstParse = true;

            for(int i=0; i<message.messageSettings.ancestors.size(); i++)
            {
                // Names go into HTML, so they are escaped first.
                String chainName = TextUtils.htmlEncode(String.valueOf(message.messageSettings.ancestors.get(i).fullName));
                if(firstParse == true)
                {
                    urlHTML = "<a href='com.tibco.tibbr.android://tibbrtablet/User/"+message.messageSettings.ancestors.get(i).id+"/"+chainName+"'> "+chainName+" </a>";
                    firstParse = false;
                }
                else
                {
                    urlHTML = urlHTML + " > "+"<a href='com.tibco.tibbr.android://tibbrtablet/User/"+message.messageSettings.ancestors.get(i).id+"/"+chainName+"'> "+chainName+" </a>";
                }
            }

            // The owner's link uses displayName, encoded the same way as the ancestors.
            String ownName = TextUtils.htmlEncode(String.valueOf(message.messageSettings.displayName));
            if(firstParse == true)
            {
                urlHTML = "<a href='com.tibco.tibbr.android://tibbrtablet/User/"+message.messageSettings.id+"/"+ownName+"'> "+ownName+" </a>";

            }
            else
            {
                urlHTML = urlHTML + " > "+"<a href='com.tibco.tibbr.android://tibbrtablet/User/"+message.messageSettings.id+"/"+ownName+"'> "+ownName+" </a>";
            }

            // The chain is rendered as HTML links, made tappable with LinkMovementMethod, and
            // redrawn without underline in the mention colour.
            if(urlHTML != null)
            {
                        rankText.setText(Html.fromHtml(urlHTML));

                        rankText.setMovementMethod(LinkMovementMethod.getInstance());
                        // Called after the movement method is set, so the text is already a
                        // Spannable.
                        linkifyUrls(rankText);
            }
        }
        else
        {
            influenceLayout.setVisibility(View.GONE);
        }

        // Zeros are shown until the influence response arrives and code 105 calls updateInfluence
        // again with the real scores.
        updateInfluence(0,0);

        if(message.messageSettings != null)
        {
            // The first fetch does not use the cache.
            loadInfluenceData(false);
        }

        socialContainer = (FlowLayout) view.findViewById(R.id.socialContainer);
        socialTextView = (TextView) view.findViewById(R.id.socialTextView);

        // A non-blank LinkedIn URL gives one button that opens it with an ACTION_VIEW intent;
        // otherwise the social label is hidden.
        if(message.messageSettings.linkedinProfileUrl != null && message.messageSettings.linkedinProfileUrl.trim().length() > 0)
        {
            socialTextView.setVisibility(View.VISIBLE);
            socialContainer.removeAllViews();

            final String stringName = message.messageSettings.linkedinProfileUrl;
            // The context is captured in a final local for the click listener.
            final Context holderContext = this.context;
            FlowLayout layout = socialContainer;
            Button textViewTag = new Button(holderContext);
            FlowLayout.FlowLayoutParams textViewLayoutParams = new FlowLayout.FlowLayoutParams(10,10);
            textViewTag.setText("Linkedin");
            textViewTag.setTypeface(Typeface.DEFAULT);
            textViewTag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            textViewTag.setBackgroundDrawable(holderContext.getResources().getDrawable(R.drawable.specialities_button_rounded));
            textViewTag.setTextColor(holderContext.getResources().getColor(R.color.grey_black));
            textViewTag.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Uri.parse takes the stored profile URL as it is.
                    Intent startBrowserActivity = new Intent(Intent.ACTION_VIEW, Uri.parse(stringName));
                    holderContext.startActivity(startBrowserActivity);
                }
            });
            layout.addView(textViewTag, textViewLayoutParams);
        }
        else
        {
            socialTextView.setVisibility(View.GONE);
        }

        // Save button for a newly picked profile picture.
        final Button saveButton =(Button) view.findViewById(R.id.saveProfilePic);
        // Save starts hidden; it appears only when a picked picture is pending, in the block near
        // the end.
        saveButton.setVisibility(View.GONE);

        saveButton.setOnClickListener(new OnClickListener()
        {

            public void onClick(View v)
            {
                // Upload is handed to the host screen, with false as its only argument; other
                // hosts do nothing.
                if(TabletMessageViewHolder.this.context instanceof UIPeopleWallScreen)
                {
                    ((UIPeopleWallScreen)TabletMessageViewHolder.this.context).uploadProfilePicture(false);
                }
                else if(TabletMessageViewHolder.this.context instanceof TabletMainActivity)
                {
                    ((TabletMainActivity)TabletMessageViewHolder.this.context).uploadProfilePicture(false);
                }
            }
        });

        // Keep the stored profile image and name of the logged-in user up to date.
        if(AppSettings.getLoggedInUserId() == message.messageSettings.id)
        {
            // The URLs are compared as strings ignoring case. A different one is saved and
            // announced. A name change below sends its own broadcast, so one bind can send two.
            if(!message.messageSettings.profileImageUrl.toString().equalsIgnoreCase(AppSettings.getLoggedInUserProfileImage()))
            {
                AppSettings.setLoggedInUserProfileImage(message.messageSettings.profileImageUrl);
                // Broadcast the fact that the profile pic has changed.
                Intent intent = new Intent("TIBBR_PROFILE_CHANGE");
                // Listeners for this action string in the app refresh whatever shows the user's
                // picture or name.
                this.context.sendBroadcast(intent);
            }

            // A change in first or last name stores displayName if it is not blank, else first and
            // last name joined by a space.
            if(!message.messageSettings.firstName.equalsIgnoreCase(AppSettings.getUserFirstName()) || !message.messageSettings.lastName.equalsIgnoreCase(AppSettings.getUserLastName()))
            {
                if (message.messageSettings.displayName != null
                        && message.messageSettings.displayName.trim().length() > 0)
                {
                    AppSettings.setUserFullName(message.messageSettings.displayName);
                }
                else
                {
                    AppSettings.setUserFullName(message.messageSettings.firstName + " " + message.messageSettings.lastName);
                }

                // Broadcast the fact that the user name has changed.
                Intent intent = new Intent("TIBBR_PROFILE_CHANGE");
                this.context.sendBroadcast(intent);
            }
        }

        // Cancel button for a newly picked profile picture.
        final Button cancelButton = (Button) view.findViewById(R.id.cancelProfilePic);
        final Button profileImageTakePic = (Button) view.findViewById(R.id.peopleProfileTakePic);

        // Cancel starts hidden, like save.
        cancelButton.setVisibility(View.GONE);

        cancelButton.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                //Reset imageView and any changes done previously.
                final ImageView imageView = (ImageView) view.findViewById(R.id.peopleProfileImage);
                // Reloads the server image from the URL computed at the top, dropping the picked
                // picture from view, hides save and cancel again and shows the take-picture button.
                loader.id(imageView).image(imageUrl, false, true, 400, 0);
                saveButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                profileImageTakePic.setVisibility(View.VISIBLE);
            }
        });

        profileImageTakePic.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                // Picture choice is handed to a new MediaPicker stored on the host screen, then
                // showOptions is called on it.
                if(TabletMessageViewHolder.this.context instanceof UIPeopleWallScreen)
                {
                    UIPeopleWallScreen wallScreen = (UIPeopleWallScreen) TabletMessageViewHolder.this.context;
                    // The people wall passes its appContext and itself to the picker.
                    wallScreen.cameraHelper = new MediaPicker(wallScreen.appContext, wallScreen);
                    wallScreen.cameraHelper.showOptions();
                }
                else if(TabletMessageViewHolder.this.context instanceof TabletMainActivity)
                {
                    TabletMainActivity mainActivity = (TabletMainActivity) TabletMessageViewHolder.this.context;
                    mainActivity.permissionHelper = new MediaPicker(mainActivity.context, mainActivity);
                    mainActivity.permissionHelper.showOptions();
                }
            }
        });


        // The about edit link opens UIEditProfile; its visibility is set in the own-profile block
        // below.
        TextView peopleAboutProfileEdit = (TextView) view.findViewById(R.id.peopleProfileAboutEdit);
        peopleAboutProfileEdit.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                Intent startEditProfile = new Intent(TabletMessageViewHolder.this.context, UIEditProfile.class);
                TabletMessageViewHolder.this.context.startActivity(startEditProfile);
            }
        });

        //Speciality profile edit.
        TextView peopleSpecialityEdit = (TextView) view.findViewById(R.id.peopleProfileSpecialityEdit);
        peopleSpecialityEdit.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v1)
            {

                // The editor receives selectedTags under "peopleSpecialitiesList".
                Intent startCampaignActivity = new Intent(TabletMessageViewHolder.this.context, UIPeopleWallEditSpecialities.class);

                // selectedTags is the list filled above from the current specialities.
                startCampaignActivity.putStringArrayListExtra("peopleSpecialitiesList",
                                selectedTags);
                
                TabletMessageViewHolder.this.context.startActivity(startCampaignActivity);
            }
        });
        
        TextView phoneTextView = (TextView) view.findViewById(R.id.peoplePhone);
        // A non-empty phone becomes a tel link through Linkify, which then loses its underline.
        if (message.messageSettings.phone != null
                && message.messageSettings.phone.length() > 0) {
            phoneTextView.setVisibility(View.VISIBLE);
            phoneTextView.setText(message.messageSettings.phone);            

            // Linkify runs first so that linkifyUrls finds URLSpans to replace.
            Linkify.addLinks(phoneTextView, Linkify.PHONE_NUMBERS);
            phoneTextView.setMovementMethod(LinkMovementMethod.getInstance());
            linkifyUrls(phoneTextView);
        } else {
            phoneTextView.setVisibility(View.GONE);
        }

        TextView workPhoneTextView = (TextView) view.findViewById(R.id.peopleWorkNumber);
        // Office number: the same handling as the phone above.
        if (message.messageSettings.office != null
                && message.messageSettings.office.length() > 0) {
            workPhoneTextView.setVisibility(View.VISIBLE);
            workPhoneTextView.setText(message.messageSettings.office);

            Linkify.addLinks(workPhoneTextView, Linkify.PHONE_NUMBERS);
            workPhoneTextView.setMovementMethod(LinkMovementMethod.getInstance());
            linkifyUrls(workPhoneTextView);
        } else {
            workPhoneTextView.setVisibility(View.GONE);
        }

        TextView emailTextView = (TextView) view.findViewById(R.id.peopleEmail);
        // The email is set without an emptiness check, then Linkify looks for email addresses in
        // it.
        emailTextView.setText(message.messageSettings.email);

        Linkify.addLinks(emailTextView, Linkify.EMAIL_ADDRESSES);
        phoneTextView.setMovementMethod(LinkMovementMethod.getInstance());
        linkifyUrls(emailTextView);

        // Followers :
        TextView followers = (TextView) view.findViewById(R.id.peopleFollowersTextView);
        // Followers title followed by the total in brackets, for example "(12)". A tap opens the
        // list only when the total is non-blank and not "0".
        if (message.messageSettings.followersTotal != null
                && message.messageSettings.followersTotal.length() > 0) {
            // The total is a string from the profile, shown as is.
            followers.setText(this.context.getResources().getString(R.string.followers_people_title)+" ("+ message.messageSettings.followersTotal+")");
            followers.setOnClickListener(new OnClickListener()
            {
                public void onClick(View v)
                {
                    // "0" and blank totals make the tap do nothing.
                    if (message.messageSettings.followersTotal.toString().trim().length() > 0
                            && !message.messageSettings.followersTotal.equalsIgnoreCase("0")) 
                    {                        
                        Intent startShowPeopleListActivity = new Intent(TabletMessageViewHolder.this.context, UIShowPeopleList.class);
                        startShowPeopleListActivity.putExtra("controller", "TIBBR_USER_FOLLOWERS");
                        startShowPeopleListActivity.putExtra("id", message.messageSettings.id);

                        TabletMessageViewHolder.this.context.startActivity(startShowPeopleListActivity);
                    }
                }
            });
        }

        // Followings :
        TextView followings = (TextView) view
                .findViewById(R.id.peopleFollowingsTextView);
        // Following: the same rule as followers, with idolsTotal and the TIBBR_USER_FOLLOWING
        // controller.
        if (message.messageSettings.idolsTotal != null
                && message.messageSettings.idolsTotal.length() > 0) {
            followings.setText(this.context.getResources().getString(R.string.following_people_title)+" ("+ message.messageSettings.idolsTotal+")");
            followings.setOnClickListener(new OnClickListener()
            {
                public void onClick(View v)
                {
                    if (message.messageSettings.idolsTotal.toString().trim().length() > 0
                            && !message.messageSettings.idolsTotal.equalsIgnoreCase("0")) 
                    {
                        Intent startShowPeopleListActivity = new Intent(TabletMessageViewHolder.this.context, UIShowPeopleList.class);
                        startShowPeopleListActivity.putExtra("controller", "TIBBR_USER_FOLLOWING");
                        startShowPeopleListActivity.putExtra("id", message.messageSettings.id);
                        
                        TabletMessageViewHolder.this.context.startActivity(startShowPeopleListActivity);
                    }
                }
            });
        }

        // Shared Connections
        final TextView sharedConnectionsText = (TextView) view.findViewById(R.id.subjectSharedConnectionsTextview);
        final Button seeAllShareConnectionButton = (Button) view.findViewById(R.id.seeAllShareConnectionButton);
        // Shared connections are hidden on the user's own profile.
        if (message.messageSettings.id==AppSettings.getLoggedInUserId()) {

            sharedConnectionsText.setVisibility(View.GONE);
            seeAllShareConnectionButton.setVisibility(View.GONE);

        } else {

            sharedConnectionsText.setVisibility(View.VISIBLE);

            // Without sharing data the label stays visible and no strip is built.
            if (message.messageSettings.sharing != null) {

                // If total shared connection > 10, Show See All Button.
                if (message.messageSettings.sharing.totalCount > 10) {

                    // See All appears when totalCount is above 10, so 11 shows it and 10 does not.
                    // It opens UISharedConnectionList for this profile.
                    seeAllShareConnectionButton.setVisibility(View.VISIBLE);
                    seeAllShareConnectionButton
                            .setOnClickListener(new OnClickListener()
                            {

                                public void onClick(View arg0)
                                {

                                    Intent startShowPeopleListActivity = new Intent( TabletMessageViewHolder.this.context, UISharedConnectionList.class);
                                    startShowPeopleListActivity.putExtra("controller", "SHARED_CONNECTION");
                                    startShowPeopleListActivity.putExtra( "id",message.messageSettings.id);
                                    TabletMessageViewHolder.this.context.startActivity(startShowPeopleListActivity);

                                }
                            });
                }

                // The strip shows the items the response carried, which can be fewer than
                // totalCount.
                final ArrayList<SharedItem> connectionList = message.messageSettings.sharing.items;
                final int connectionListSize = connectionList.size();

                if (connectionList != null && connectionListSize > 0)
                {

                    sharedConnectionsText.setVisibility(View.VISIBLE);
                    sharedConnectionsText.setText(this.context.getString(
                            R.string.shared_connection_people_info_text) + " ("
                            + message.messageSettings.sharing.totalCount + ")");

                    final HorizontalScrollView scrollView = (HorizontalScrollView) view.findViewById(R.id.sharedConnectionsScrollContainer);
                    scrollView.setVisibility(View.VISIBLE);

                    // The strip is built in a new LinearLayout and put into the scroll view in one
                    // step.
                    final LinearLayout linearLayout = new LinearLayout(this.context);

                    for (int i = 0; i < connectionListSize; i++) {

                        final SharedItem item = connectionList.get(i);

                        final LayoutInflater inflater = LayoutInflater.from(this.context);
                        final View viewTemp = inflater.inflate(R.layout.circular_image_container, null);

                        final CircularImageView circularImageViewList = (CircularImageView) viewTemp.findViewById(R.id.profileImage);

                        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( imageLoader.dpToPx(50), imageLoader.dpToPx(50));
                        final String imageUrl2 = TibbrUtils.extractUrlField(item.imageUrl, 5);
                        // Each avatar loads with the memory and file cache flags set to true.
                        loader.id(circularImageViewList).image(imageUrl2, true, true);

                        //Click listener for individual items.
                        circularImageViewList.setOnClickListener(new TabletMessageViewHolderSharedItemClickListener(this, item));

                        linearLayout.addView(circularImageViewList, layoutParams);
                    }

                    // The scroll view is emptied first, so a rebind replaces the old strip instead
                    // of adding a second child.
                    scrollView.removeAllViews();
                    scrollView.addView(linearLayout);

                    // Keep the wall's gesture overlay from taking the horizontal scroll.
                    scrollView.setOnTouchListener(new View.OnTouchListener()
                    {
                        public boolean onTouch(View v, MotionEvent event)
                        {
                            if (TabletMessageViewHolder.this.context instanceof UIPeopleWallScreen) {
                                ((UIPeopleWallScreen) TabletMessageViewHolder.this.context).gestureOverlay.setEnabled(false);
                            }
                            // Returning false lets the scroll view handle the touch itself after
                            // the overlay is disabled.
                            return false;
                        }
                    });
                }

            }

        }

        // Followers
        final Button seeAllFollowersButton = (Button) view.findViewById(R.id.seeAllFollowersButton);

        // Followers strip: one avatar per follower the profile carries, added through
        // addProfileImage.
        if (message.messageSettings.followers != null&&message.messageSettings.followers.size()>0) {

            final ArrayList<User> followersList = message.messageSettings.followers;
            final int followerListSize = followersList.size();

            if (followersList != null && followerListSize > 0)
            {
                final HorizontalScrollView scrollView = (HorizontalScrollView) view.findViewById(R.id.peopleFollowersScrollContainer);
                scrollView.setVisibility(View.VISIBLE);

                final LinearLayout linearLayout = new LinearLayout(this.context);

                // Each call inflates, loads and wires one avatar.
                for (int i = 0; i < followerListSize; i++) {
                    this.addProfileImage(linearLayout, followersList.get(i),loader);
                }

                scrollView.removeAllViews();
                scrollView.addView(linearLayout);

            }

            // followersTotal is a string. It is trimmed and parsed, and a non-number is caught and
            // printed, which leaves See All hidden. "11" shows it; "10" does not.
            if(message.messageSettings.followersTotal.toString().trim().length() > 0 && !message.messageSettings.followersTotal.equalsIgnoreCase("0"))
            {
                try
                {
                    // Parsing happens only after the blank and "0" checks above.
                    if( Integer.parseInt(message.messageSettings.followersTotal.toString().trim()) > 10)
                    {
                        //Show See All Button.
                        seeAllFollowersButton.setVisibility(View.VISIBLE);
                        //Set listener for that button.
                        seeAllFollowersButton.setOnClickListener(new OnClickListener()
                        {
                            public void onClick(View v1)
                            {
                                Intent startShowPeopleListActivity = new Intent(TabletMessageViewHolder.this.context, UIShowPeopleList.class);
                                startShowPeopleListActivity.putExtra("controller", "TIBBR_USER_FOLLOWERS");
                                startShowPeopleListActivity.putExtra("id", message.messageSettings.id);
                                TabletMessageViewHolder.this.context.startActivity(startShowPeopleListActivity);
                            }
                        });
                    }
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }

        }

        // Following
        final Button seeAllFollowingButton = (Button)view.findViewById(R.id.seeAllFollowingButton);

        // Following strip: the same steps as followers, with idols and idolsTotal.
        if (message.messageSettings.idols != null && message.messageSettings.idols.size() > 0)
        {
            final ArrayList<User> followingList = message.messageSettings.idols;
            final int followingListSize = followingList.size();

            if (followingList != null && followingListSize > 0)
            {
                final HorizontalScrollView scrollView = (HorizontalScrollView) view.findViewById(R.id.peopleFollowingScrollContainer);
                scrollView.setVisibility(View.VISIBLE);

                final LinearLayout linearLayout = new LinearLayout(this.context);

                for (int i = 0; i < followingListSize; i++)
                {
                    this.addProfileImage(linearLayout, followingList.get(i),loader);
                }

                scrollView.removeAllViews();
                scrollView.addView(linearLayout);

            }

            // Only a non-empty count other than "0" is parsed.
            if (message.messageSettings.idolsTotal.toString().trim().length() > 0 && !message.messageSettings.idolsTotal.equalsIgnoreCase("0"))
            {
                try
                {
                    // The same "above 10" rule as for followers.
                    if(Integer.parseInt(message.messageSettings.idolsTotal.toString().trim()) > 10)
                    {
                        //Show See All Button.
                        seeAllFollowingButton.setVisibility(View.VISIBLE);

                        //Set listener for that button.
                        seeAllFollowingButton.setOnClickListener(new OnClickListener()
                        {
                            public void onClick(View v1)
                            {

                                Intent startShowPeopleListActivity = new Intent(TabletMessageViewHolder.this.context, UIShowPeopleList.class);
                                startShowPeopleListActivity.putExtra("controller", "TIBBR_USER_FOLLOWING");
                                startShowPeopleListActivity.putExtra("id", message.messageSettings.id);

                                TabletMessageViewHolder.this.context.startActivity(startShowPeopleListActivity);
                            }
                        });
                    }
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }

        // The chat button shows presence and opens a chat with this user.
        final Button chatButton = (Button) view.findViewById(R.id.peopleChatButton);

        // Only "online", in any case, counts as online. Any other non-empty status shows offline,
        // and a null or empty status leaves the button as the layout had it.
        if (message.messageSettings.currentStatus != null && message.messageSettings.currentStatus.length() > 0)
        {
            // The presence icon goes in the bottom drawable slot.
            if (message.messageSettings.currentStatus.equalsIgnoreCase("online"))
            {
                chatButton.setCompoundDrawablesWithIntrinsicBounds(null, null,null, this.context.getResources().getDrawable(R.drawable.ic_available));
                chatButton.setText(this.context.getResources().getString(R.string.online_text));
            }
            else
            {
                chatButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null,this.context.getResources().getDrawable(R.drawable.ic_offline));
                chatButton.setText(this.context.getResources().getString(R.string.offline_text));
            }
        }

        // The chat screen gets the roster name, login, image, an empty type, the presence mode and
        // an actions flag.
        chatButton.setOnClickListener(new OnClickListener()
        {

            public void onClick(View v)
            {
                Intent chatScreenIntent = new Intent(TabletMessageViewHolder.this.context, UIChatScreen.class);
                // Open the chat screen without a transition animation.
                chatScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                // displayName is passed even when it is empty.
                chatScreenIntent.putExtra("rosterName", message.messageSettings.displayName);
                chatScreenIntent.putExtra("rosterLoginName", message.messageSettings.login);
                chatScreenIntent.putExtra("rosterPType", "");

                chatScreenIntent.putExtra("rosterImage", message.messageSettings.profileImageUrl);

                // Add pMode tag.
                if (message.messageSettings.currentStatus != null
                        && message.messageSettings.currentStatus.equalsIgnoreCase("online")) {
                    // pMode is the stored status when online, else the literal "offline".
                    chatScreenIntent.putExtra("pMode",
                            message.messageSettings.currentStatus);
                } else {
                    chatScreenIntent.putExtra("pMode", "offline");
                }

                // actions is false when the profile's actions contain "unfollow" and true
                // otherwise, including a null actions list.
                if (message.messageSettings.actions != null
                        && message.messageSettings.actions.contains("unfollow")) {
                    chatScreenIntent.putExtra("actions", false);
                } else {
                    chatScreenIntent.putExtra("actions", true);
                }

                TabletMessageViewHolder.this.context.startActivity(chatScreenIntent);

            }
        });

        // Defaults used for hosts other than the people wall.
        FrameLayout temp = null;
        boolean forCheckedState = false;

        // Only the people wall screen supplies an arc menu container and the private-profile
        // flag. For any other context, the follow helper receives null and false.
        if(this.context instanceof UIPeopleWallScreen)
        {
            try
            {
                temp = ((UIPeopleWallScreen)this.context).arcMenuContainer;
                forCheckedState = message.messageSettings.privateProfile;
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }

        //Update the subscription status of the user
        TabletFollowHelper followHelper = new TabletFollowHelper(this.context);
        // The follow helper binds the follow controls from the profile's actions, id, the arc menu
        // container and the private-profile flag.
        followHelper.bindPeopleWall(message.messageSettings.actions, view, temp, message.messageSettings.id, forCheckedState);


        // Present no of posts heading.
        TextView postHeading = (TextView) view.findViewById(R.id.peoplePostsLabel);

        // The posts heading is formatted with the profile's first name.
        postHeading.setText(this.context.getString(R.string.info_peoples_name_post_text,message.messageSettings.firstName));

        // Hidden on the user's own profile below.
        Button unfollowTibbrButton = (Button) view.findViewById(R.id.peopleUnfollowButton);

        // Check is tablePeopleWall screen.
        if (this.context instanceof UIPeopleWallScreen)
        {
            // Set the value for the TibbrPeopleWall screen.
            ((UIPeopleWallScreen) this.context).wallOwnerName = message.messageSettings.login;
            ((UIPeopleWallScreen) this.context).wallOwnerId = message.messageSettings.firstName+" "+message.messageSettings.lastName;
        }

        // Own profile: hide chat and unfollow, show about, specialities and the edit controls.
        if (message.messageSettings.id == AppSettings.getLoggedInUserId())
        {
            // Own profile: chat and unfollow are hidden and the about, specialities and edit
            // controls are shown, even when the about text is empty.
            chatButton.setVisibility(View.GONE);
            unfollowTibbrButton.setVisibility(View.GONE);
            peopleAboutProfileEdit.setVisibility(View.VISIBLE);
            aboutTextView.setVisibility(View.VISIBLE);
            specialitiesText.setVisibility(View.VISIBLE);
            aboutTitleText.setVisibility(View.VISIBLE);
            peopleSpecialityEdit.setVisibility(View.VISIBLE);
        }
        // Another user's profile.
        else {
            // For other users, chat is shown only when AppSettings enables the chat feature.
            if(AppSettings.isChatFeature()){
                chatButton.setVisibility(View.VISIBLE);
            }
            else
                chatButton.setVisibility(View.GONE);

            // Edit and take-picture controls are hidden for other users.
            peopleSpecialityEdit.setVisibility(View.GONE);
            peopleAboutProfileEdit.setVisibility(View.GONE);
            profileImageTakePic.setVisibility(View.GONE);

            // If message.messageSettings.specialities is missing, remove label.
            if (message.messageSettings.specialities == null) {
                // A null specialities list hides its label and container here; an empty list was
                // already hidden above.
                specialitiesText.setVisibility(View.GONE);
                specialTags.setVisibility(View.GONE);
            }
        }

        // Show a picked but not yet saved profile picture of the logged-in user.
        if (message.messageSettings.id == AppSettings.getLoggedInUserId())
        {
            if(this.context instanceof UIPeopleWallScreen)
            {
                // The people wall reports a pending file through hasPendingFile and
                // getPendingFileInfo; the main activity through filePending and
                // consumePendingFile. Either way the map's "filePath" is shown, and save and
                // cancel replace the take-picture button.
                if(((UIPeopleWallScreen)this.context).hasPendingFile)
                {
                    // The map must hold a String under "filePath"; the cast below depends on it.
                    HashMap<String, Object> fileInfoTemp = ((UIPeopleWallScreen)this.context).getPendingFileInfo();
                    loader.id(imageView).image(new File((String) fileInfoTemp.get("filePath")), 0);
                    saveButton.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.VISIBLE);
                    profileImageTakePic.setVisibility(View.GONE);
                }

            }
            else if(this.context instanceof TabletMainActivity)
            {
                // On the main activity the pending file is read with consumePendingFile.
                if(((TabletMainActivity)this.context).filePending)
                {
                    // The loader draws the local file with no animation.
                    HashMap<String, Object> fileInfoTemp = ((TabletMainActivity)this.context).consumePendingFile();
                    loader.id(imageView).image(new File((String) fileInfoTemp.get("filePath")), 0);
                    saveButton.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.VISIBLE);
                    profileImageTakePic.setVisibility(View.GONE);
                }
            }

        }

        if(this.context instanceof UIPeopleWallScreen)
        {
            // actions is read only when privateProfile is true, because && short-circuits. The
            // arc menu is hidden only for a private profile with a "pending" or "follow" action;
            // in every other case it is shown.
            if( (message.messageSettings.privateProfile == true) && (message.messageSettings.actions.contains("pending") || message.messageSettings.actions.contains("follow")))
            {
                ((UIPeopleWallScreen)this.context).arcMenuContainer.setVisibility(View.GONE);
            }
            else
            {
                ((UIPeopleWallScreen)this.context).arcMenuContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Passed to the owner's onItemAction from the more-actions icon; it is static, so every holder
     * passes the same one.
     */
    public static MessageListAdapter apiClient;
    public RelativeLayout questionContainer;
    public TextView pollEndedText;
    public RelativeLayout moreOptionsLayout;
    public TextView moreOptionsText;
    public ImageView singleImage;
    public HorizontalScrollView resourcesScroll;
    public LinearLayout imageDotsContainer;
    public ImageView backgroundNavigator;
    public RelativeLayout moreActionLayout;
    public ImageView subjectVipBadge;
    /**
     * Full inline URLs for gallery images and their thumbnails, rebuilt on each bind with two or
     * more images.
     */
    private String[] fullImageUrls;
    private String[] fullThumbnailUrls;
    /**
     * Adapter made from those URLs and the image model list chosen by osVersion.
     */
    private ImageGalleryAdapter galleryAdapter;
    /**
     * Replies whose avatars are shown, at most three; the summary lines and the animation labels
     * read it.
     */
    ArrayList<Message2> avatarUsers;
    /**
     * True when the poll's expiry date has passed, recomputed for each poll bind.
     */
    private boolean pollExpired;
    /**
     * One page dot per gallery item; onItemSelected highlights the selected one.
     */
    private ImageView[] dotViews;
    public RelativeLayout commentLayout;
    public TextView extraInfoText;
    public TextView statusText;
    public RelativeLayout overlayLayout;
    public TextView eogActionText;
    public ImageView privateIcon;
    public ImageView locationIcon;
    public ImageView subjectTypeIcon;
    private RelativeLayout loadingContainer;
    private TextView loadingText;
    /**
     * Number of poll options drawn before the "more" note; set to 2 for each poll bind.
     */
    private int visiblePollOptions;
    public ImageView profileImage;
    public ImageView vipBadge;
    public TextView userNameText;
    public TextView messageText;
    public TextView locationText;
    public TextView subjectText;
    public TextView moreSubjectsText;
    public TextView repliesText;
    public TextView timeText;
    public TextView editedText;
    Drawable subjectDrawable;
    public ImageView moreActionIcon;
    public TextView likeButton;
    public TextView replyButton;
    public ImageView starButton;
    public LinearLayout footerContainer;
    public HorizontalScrollView linksScroll;
    /**
     * Starts true for each message with locations; any 0,0 location makes it false.
     */
    public boolean isLocationVisible = true;
    /**
     * Image model list used when osVersion is at least 4.1, passed to the preview as
     * resourceModel.
     */
    public ArrayList<FileResource> imageResources;
    /**
     * Relative thumbnail paths matching imageUrls, used for the gallery thumbnails and the
     * single-image fallback.
     */
    private ArrayList<String> thumbnailPaths;

    /** The RSVP statuses the server takes, in the order of rsvpLabels() and rsvpCountTexts. */
    private static final String[] rsvpStatuses = {"attending", "may_be_attending", "not_attending"};
    /**
     * Found when a calendar is bound; messageHandler repaints it after an RSVP request finishes.
     */
    private TextView rsvpResponseText;
    /**
     * Three count views in rsvpStatuses order, replaced on each calendar bind.
     */
    private TextView[] rsvpCountTexts;

    /**
     * Display labels in rsvpStatuses order. Index i in both arrays names the same answer, which is
     * how the RSVP dialog turns a chosen row into a status.
     */
    private String[] rsvpLabels() {
        return new String[] {context.getString(R.string.calender_attending_action),
                context.getString(R.string.calender_may_be_attending_text), context.getString(R.string.calender_not_attending_text)};
    }

    /**
     * Adds delta to the counter of one status. Null or an unknown status changes nothing, which
     * covers a user who had not answered before.
     */
    private void addRsvpCount(String status, int delta) {
        if ("attending".equals(status)) message.calendar.attendingCount += delta;
        else if ("may_be_attending".equals(status)) message.calendar.mayBeAttendingCount += delta;
        else if ("not_attending".equals(status)) message.calendar.notAttendingCount += delta;
    }

    /** Shows the current user's answer and the attendee counts of the event. */
    private void updateRsvpViews() {
        // A null status shows the not-responded text. An unknown non-null status leaves the text
        // set earlier.
        String rsvpResponse = message.getCalendar().getCurrentUserStatus();
        // Statuses are compared ignoring case here, while addRsvpCount compares exactly.
        if (rsvpResponse == null) {
            rsvpResponseText.setText(context.getResources().getString(R.string.rsvp_not_responded_yet_text));
        } else if (rsvpResponse.equalsIgnoreCase("attending")) {
            rsvpResponseText.setText(context.getResources().getString(R.string.rsvp_responded_as_attending_text));
        } else if (rsvpResponse.equalsIgnoreCase("may_be_attending")) {
            rsvpResponseText.setText(context.getResources().getString(R.string.rsvp_responded_as_may_be_attending_text));
        } else if (rsvpResponse.equalsIgnoreCase("not_attending")) {
            rsvpResponseText.setText(context.getResources().getString(R.string.rsvp_responded_as_not_attending_text));
        }
        // The response line is shown for any event.
        rsvpResponseText.setVisibility(View.VISIBLE);
        // Counts in the same order as rsvpCountTexts and rsvpLabels().
        int[] counts = {message.calendar.attendingCount, message.calendar.mayBeAttendingCount, message.calendar.notAttendingCount};
        for (int k = 0; k < rsvpCountTexts.length; k++) {
            // Counts below zero show as 0, so a local decrement from 0 still reads "0" and the
            // label.
            rsvpCountTexts[k].setText(Math.max(0, counts[k]) + " " + rsvpLabels()[k]);
        }
    }

    /**
     * Finds the row's views (a tablet_row_message_detail) for the holder: the wall's rows and the
     * thread's header bind through it.
     */
    public static void findViews(TabletMessageViewHolder viewHolder, View view) {
        // Several fields point at the same view id: profileImage and avatarImage2, vipBadge and
        // badgeImage, likeButton and commentButton, starButton and pictureImage, replyButton and
        // contentText, questionContainer and actionBar, moreOptionsLayout and footerLayout, and
        // more. Writing through either name changes the same view.
        viewHolder.commentLayout = (RelativeLayout) view.findViewById(R.id.peopleInfoContainer);
        viewHolder.avatarImage2 = (ImageView) view.findViewById(R.id.profileImage);
        viewHolder.badgeImage = (ImageView) view.findViewById(R.id.vipIcon);
        viewHolder.flagIcon = (ImageView) view.findViewById(R.id.privateMessageLock);
        viewHolder.bodyText2 = (TextView) view.findViewById(R.id.personName);
        viewHolder.emailText = (TextView) view.findViewById(R.id.tib_message);
        viewHolder.contentContainer = (RelativeLayout) view.findViewById(R.id.tibContainer);
        viewHolder.shareIcon = (ImageView) view.findViewById(R.id.showMapButton);
        viewHolder.deleteIcon = (ImageView) view.findViewById(R.id.people_sub_icon);
        viewHolder.thumbnailImage = (ImageView) view.findViewById(R.id.people_sub_vip_icon);
        viewHolder.companyTextView = (TextView) view.findViewById(R.id.locationText);
        viewHolder.authorText2 = (TextView) view.findViewById(R.id.postedToTextView);
        viewHolder.authorView = (TextView) view.findViewById(R.id.morepostedToTextView);
        viewHolder.aboutValueTextView = (TextView) view.findViewById(R.id.createdAtTextView);
        viewHolder.countText = (TextView) view.findViewById(R.id.editedTextView);
        viewHolder.shareCountText = (TextView) view.findViewById(R.id.sharedPostCount);
        viewHolder.likeText = (TextView) view.findViewById(R.id.shareALinkOrCommentTextView);
        // commentButton here is the like count view that updateLikes and toggleLike use.
        viewHolder.commentButton = (TextView) view.findViewById(R.id.likeCountView);
        viewHolder.firstLikerView = (LinkEnabledTextView) view.findViewById(R.id.likeFirstNameTextView);
        viewHolder.secondLikerView = (LinkEnabledTextView) view.findViewById(R.id.likeSecondUserNameTextView);
        viewHolder.moreLikesView = (LinkEnabledTextView) view.findViewById(R.id.likeSecondNameTextView);
        viewHolder.dateText = (TextView) view.findViewById(R.id.andTextView);
        viewHolder.authorText = (TextView) view.findViewById(R.id.likeThisTextView);
        viewHolder.contentText = (TextView) view.findViewById(R.id.replyCountView);
        // pictureImage is the star button that updateStarIcon paints.
        viewHolder.pictureImage = (ImageView) view.findViewById(R.id.starMeButton);
        viewHolder.avatarContainer = (LinearLayout) view.findViewById(R.id.replyUsersInfoContainer);
        viewHolder.avatarsLabel = (TextView) view.findViewById(R.id.currentReplySingleLineText);
        viewHolder.iconImage = (ImageView) view.findViewById(R.id.showActionsMenu);
        viewHolder.companyContainer = (LinearLayout) view.findViewById(R.id.messageContainer);
        viewHolder.contentLayout2 = (RelativeLayout) view.findViewById(R.id.backActionView);
        viewHolder.calendarContainer = (RelativeLayout) view.findViewById(R.id.calendarContainer);
        viewHolder.actionBar = (RelativeLayout)view.findViewById(R.id.queryContainer);
        viewHolder.answerText = (TextView) view.findViewById(R.id.answerByTextView);
        viewHolder.moreAnswersText = (TextView) view.findViewById(R.id.moreAnswerTextView);
        viewHolder.contentLayout = (RelativeLayout) view.findViewById(R.id.questionsContainer);
        viewHolder.pollEndedText = (TextView) view.findViewById(R.id.expirePollDetails);
        viewHolder.checkBoxesContainer = (LinearLayout) view.findViewById(R.id.checkBoxesContainer);
        viewHolder.pollSingleContainer = (LinearLayout) view.findViewById(R.id.radioButtonContainer);
        viewHolder.footerLayout = (RelativeLayout) view.findViewById(R.id.seeMorePoll);
        viewHolder.bodyText = (TextView) view.findViewById(R.id.showMore);
        viewHolder.attachmentScroll = (HorizontalScrollView) view.findViewById(R.id.resourcesContainer);
        viewHolder.meetingContainer = (HorizontalScrollView) view.findViewById(R.id.meetingContainer);
        viewHolder.eogContainer = (RelativeLayout) view.findViewById(R.id.eogContainer);
        viewHolder.actionsLayout = (LinearLayout) view.findViewById(R.id.detailNormalView);
        viewHolder.imageGallery = (Gallery) view.findViewById(R.id.tabletGallery);
        viewHolder.avatarImage = (ImageView) view.findViewById(R.id.singleImageAssetView);
        viewHolder.attachmentLayout = (LinearLayout) view.findViewById(R.id.fileContainer);
        viewHolder.moreAttachmentsContainer = (RelativeLayout) view.findViewById(R.id.seeMoreFiles);
        viewHolder.actionScroll = (HorizontalScrollView) view.findViewById(R.id.linkContainerScroll);
        viewHolder.pagingContainer = (LinearLayout) view.findViewById(R.id.paggingContainer);
        viewHolder.answerIcon = (ImageView) view.findViewById(R.id.backgroundNavigator);
        viewHolder.viewFlipper = (ViewFlipper) view.findViewById(R.id.tibViewFlipper);
        viewHolder.actionBar2 = (RelativeLayout) view.findViewById(R.id.bottomContainer);
        viewHolder.bottomContainer = (RelativeLayout) view.findViewById(R.id.sharePostsContainer);
        // toggleLike and toggleStar show their please-wait text in this header.
        viewHolder.headerContainer = (RelativeLayout) view.findViewById(R.id.headerContainer);
        viewHolder.headerTitle = (TextView) view.findViewById(R.id.headerTitle);
        viewHolder.profileImage = (ImageView) view.findViewById(R.id.profileImage);
        viewHolder.vipBadge = (ImageView) view.findViewById(R.id.vipIcon);
        viewHolder.privateIcon = (ImageView) view.findViewById(R.id.privateMessageLock);
        viewHolder.userNameText = (TextView) view.findViewById(R.id.personName);
        viewHolder.messageText = (TextView) view.findViewById(R.id.tib_message);
        viewHolder.locationIcon = (ImageView) view.findViewById(R.id.showMapButton);
        viewHolder.subjectTypeIcon = (ImageView) view.findViewById(R.id.people_sub_icon);
        viewHolder.subjectVipBadge = (ImageView) view.findViewById(R.id.people_sub_vip_icon);
        viewHolder.locationText = (TextView) view.findViewById(R.id.locationText);
        viewHolder.subjectText = (TextView) view.findViewById(R.id.postedToTextView);
        viewHolder.moreSubjectsText = (TextView) view.findViewById(R.id.morepostedToTextView);
        viewHolder.timeText = (TextView) view.findViewById(R.id.createdAtTextView);
        viewHolder.editedText = (TextView) view.findViewById(R.id.editedTextView);
        viewHolder.eogActionText = (TextView) view.findViewById(R.id.shareALinkOrCommentTextView);
        viewHolder.likersSeparatorText = (TextView) view.findViewById(R.id.andTextView);
        // likeButton is the same view as commentButton above.
        viewHolder.likeButton = (TextView) view.findViewById(R.id.likeCountView);
        viewHolder.replyButton = (TextView) view.findViewById(R.id.replyCountView);
        viewHolder.repliesText = (TextView) view.findViewById(R.id.replies);
        viewHolder.starButton = (ImageView) view.findViewById(R.id.starMeButton);
        viewHolder.moreActionIcon = (ImageView) view.findViewById(R.id.showActionsMenu);
        viewHolder.moreActionLayout = (RelativeLayout) view.findViewById(R.id.moreActionLayout);
        viewHolder.questionContainer = (RelativeLayout) view.findViewById(R.id.queryContainer);
        viewHolder.moreOptionsLayout = (RelativeLayout) view.findViewById(R.id.seeMorePoll);
        viewHolder.moreOptionsText = (TextView) view.findViewById(R.id.showMore);
        viewHolder.resourcesScroll = (HorizontalScrollView) view.findViewById(R.id.resourcesContainer);
        viewHolder.singleImage = (ImageView) view.findViewById(R.id.singleImageAssetView);
        viewHolder.linksScroll = (HorizontalScrollView) view.findViewById(R.id.linkContainerScroll);
        viewHolder.imageDotsContainer = (LinearLayout) view.findViewById(R.id.paggingContainer);
        viewHolder.backgroundNavigator = (ImageView) view.findViewById(R.id.backgroundNavigator);
        viewHolder.pollContainer = (LinearLayout) view.findViewById(R.id.pollContainer);
        // The avatar starts as the missing-person image until bindMessageView loads the real one.
        viewHolder.avatarImage2.setImageResource(R.drawable.ic_missing_people_image_medium);
    }

    /**
     * Maps the message data to the row's views.
     */
    public final void bindMessageView(View view, AQuery imageLoader) {
        // All steps run in one try, so any exception is printed and the row stays as far as it
        // got. The order is: reset the reused containers; then author, location, subjects, text,
        // images, resources, meetings, eog, query, event, poll, files, links, time, shares,
        // replies, likes, reply button, star and the more-actions menu.
        try {
            // Rows are reused. Containers filled by an earlier message are emptied and hidden
            // here, then shown again only for content this message has.
            if (commentLayout != null) {
                commentLayout.removeAllViews();
                commentLayout.setVisibility(View.GONE);
            }
            headerContainer.setVisibility(View.GONE);
            repliesText.setVisibility(View.GONE);
            // backgroundNavigator is looked up again from the view when replies exist.
            if (message.getReplies().size() > 0) {
                backgroundNavigator = (ImageView) view.findViewById(R.id.backgroundNavigator);
                backgroundNavigator.setVisibility(View.VISIBLE);
            } else {
                backgroundNavigator.setVisibility(View.GONE);
            }
            calendarContainer.setVisibility(View.GONE);
            imageGallery.setVisibility(View.GONE);
            singleImage.setVisibility(View.GONE);
            attachmentLayout.setVisibility(View.GONE);
            moreAttachmentsContainer.setVisibility(View.GONE);
            linksScroll.setVisibility(View.GONE);
            pollContainer.setVisibility(View.GONE);
            checkBoxesContainer.setVisibility(View.GONE);
            pollSingleContainer.setVisibility(View.GONE);
            moreOptionsLayout.setVisibility(View.GONE);
            moreOptionsText.setVisibility(View.GONE);
            actionsLayout.setVisibility(View.GONE);
            imageDotsContainer.setVisibility(View.GONE);
            locationIcon.setVisibility(View.GONE);

            // Old reply avatars go together with the list that described them.
            if (avatarContainer.getChildCount() > 0) {
                avatarContainer.removeAllViews();
                avatarUsers = null;
            }
            if (actionsLayout.getChildCount() > 0) {
                actionsLayout.removeAllViews();
            }
            if (attachmentLayout.getChildCount() > 0) {
                attachmentLayout.removeAllViews();
            }

            // A new helper for the current context, used for dp sizes, date formats and disabling
            // views below.
            utils = new TibbrUtils(context);

            // Required data
            User user = message.getUser();
            // Subjects is a raw list; its elements are cast to Subject2 where they are read.
            ArrayList subjects = message.getSubjects();
            ArrayList<Link> links = message.getLinks();
            ArrayList<Attachment> attachments = message.getAssets();
            likeEntries = message.getLikers();
            ArrayList<GeoLocation> locations = message.getGeoLocations();

            // The loading overlay and its text come from whichever host screen this is. Other
            // hosts keep the values from an earlier bind.
            if (context instanceof TabletMainActivity) {
                loadingContainer = ((TabletMainActivity) context).getLoadingContainer();
                loadingText = ((TabletMainActivity) context).loadingText;
            } else if (context instanceof UIPeopleWallScreen) {
                loadingContainer = ((UIPeopleWallScreen) context).getLoadingContainer();
                loadingText = ((UIPeopleWallScreen) context).loadingText;
            } else if (context instanceof SubjectWallActivity) {
                loadingContainer = ((SubjectWallActivity) context).getLoadingContainer();
                loadingText = ((SubjectWallActivity) context).loadingText;
            } else if (context instanceof UITabletMessageSearch) {
                loadingContainer = ((UITabletMessageSearch) context).loadingContainer;
                loadingText = ((UITabletMessageSearch) context).loadingText;
            }

            // On UIAddToMessageTabletSubject the more-actions control is hidden.
            if (context instanceof UIAddToMessageTabletSubject) {
                moreActionLayout.setVisibility(View.GONE);
                moreActionIcon.setVisibility(View.GONE);
            } else {
                moreActionLayout.setVisibility(View.VISIBLE);
                moreActionIcon.setVisibility(View.VISIBLE);
            }
            privateIcon.setVisibility(View.GONE);
            // The more-actions icon shows the kind of message: private wins over an event, which
            // wins over public.
            if (message.isPrivate()) {
                privateIcon.setVisibility(View.VISIBLE);
                moreActionIcon.setImageResource(R.drawable.ic_more_action_private);
            } else if (message.getCalendar() != null) {
                moreActionIcon.setImageResource(R.drawable.ic_more_action_event);
            } else {
                moreActionIcon.setImageResource(R.drawable.ic_more_action_public);
            }

            // Prefixing "" makes a null full name show as "null" instead of throwing.
            if (userNameText != null) {
                userNameText.setText("" + user.getFullName());
            }

            if (profileImage != null) {
                try {
                    // The cached small avatar, or the missing-person drawable, is shown as a
                    // preset while the image loads, with memory cache only.
                    ImageOptions options = new ImageOptions();
                    options.fileCache = false;
                    options.memCache = true;
                    // The same URL is used for the cache lookup and the load.
                    Bitmap placeholder = imageLoader.getCachedImage(TibbrUtils.extractUrlField(user.getProfileImageUrl(), 3));
                    options.preset = placeholder == null
                            ? BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.ic_missing_people_image_medium) : placeholder;
                    profileImage.setVisibility(View.VISIBLE);
                    // Loaded with the options built above.
                    imageLoader.id(profileImage).image(TibbrUtils.extractUrlField(user.getProfileImageUrl(), 3), options);

                    // Tell the rest of the app when the logged-in user's profile changed
                    if (AppSettings.getLoggedInUserId() == user.getId()) {
                        // Same sync as in bindPeopleProfile, here driven by the message author
                        // when that author is the logged-in user. A changed picture or full name
                        // is stored and TIBBR_PROFILE_CHANGE is broadcast, once per change.
                        if (!user.getProfileImageUrl().toString().equalsIgnoreCase(AppSettings.getLoggedInUserProfileImage())) {
                            AppSettings.setLoggedInUserProfileImage(user.getProfileImageUrl());
                            Intent intent = new Intent("TIBBR_PROFILE_CHANGE");
                            context.sendBroadcast(intent);
                        }
                        if (!user.getFullName().equalsIgnoreCase(AppSettings.getUserFullName())) {
                            AppSettings.setUserFullName(user.getFullName());
                            Intent intent = new Intent("TIBBR_PROFILE_CHANGE");
                            context.sendBroadcast(intent);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The author's VIP badge follows remove_vip in the author's actions.
            if (user.getActions() != null && user.getActions().contains("remove_vip")) {
                vipBadge.setVisibility(View.VISIBLE);
            } else {
                vipBadge.setVisibility(View.GONE);
            }

            // The whole row and the message text both open the detail through clickListener.
            view.setOnClickListener(clickListener);
            messageText.setOnClickListener(clickListener);

            // Geolocations
            if (locations != null) {
                // A location at latitude and longitude 0,0 counts as no location and hides the
                // text. Otherwise the place of each valid location is written in turn, so the last
                // one stays.
                isLocationVisible = true;
                for (int i = 0; i < locations.size(); i++) {
                    GeoLocation location = locations.get(i);
                    if (location.getLatitude() == 0.0 && location.getLongitude() == 0.0
                            || location.getLatitude() == 0.0 && location.getLongitude() == 0.0) {
                        isLocationVisible = false;
                    } else {
                        locationText.setText(location.getPlace());
                    }
                }
                // The icon is shown only with text; when hidden, only the text is set to GONE, and
                // the icon keeps the GONE from the reset.
                if (locations.size() > 0 && isLocationVisible) {
                    locationText.setVisibility(View.VISIBLE);
                    locationIcon.setVisibility(View.VISIBLE);
                } else {
                    locationText.setVisibility(View.GONE);
                }
            }

            // Subjects
            if (subjectText != null) {
                // Both subject views start visible and are hidden below if they end up empty.
                moreSubjectsText.setVisibility(View.VISIBLE);
                subjectText.setVisibility(View.VISIBLE);
                boolean isFirst = true;
                String subjectName = "";
                String customSubjectName = "";
                // Only the first subject sets the name, and its stype picks the slot: "custom"
                // fills customSubjectName, anything else subjectName. The icon is set again for
                // each subject, so the last subject's scope or owner type decides it.
                for (int i = 0; i < subjects.size(); i++) {
                    Subject2 subject = (Subject2) subjects.get(i);
                    if (isFirst) {
                        if (subject.getStype().equals("custom")) {
                            customSubjectName = subject.getDisplayOrName().toString();
                        } else {
                            subjectName = subject.getDisplayOrName().toString();
                        }
                        isFirst = false;
                    }
                    // A custom subject shows a scope icon: private, protected or the plain subject
                    // icon.
                    if (customSubjectName != null && customSubjectName != "") {
                        if (subject.getScope().equalsIgnoreCase("private")) {
                            subjectDrawable = context.getResources().getDrawable(R.drawable.ic_private_subject_hover);
                        } else if (subject.getScope().equalsIgnoreCase("protected")) {
                            subjectDrawable = context.getResources().getDrawable(R.drawable.ic_protected_subject_hover);
                        } else {
                            subjectDrawable = context.getResources().getDrawable(R.drawable.ic_subject_2x);
                        }
                        subjectText.setText(" " + customSubjectName);
                    } else {
                        // Otherwise the icon follows owner type: "Group" gets the group icon,
                        // anything else the person icon.
                        if (subject.getOwnerType() != null && subject.getOwnerType().trim().equalsIgnoreCase("Group")) {
                            subjectDrawable = context.getResources().getDrawable(R.drawable.ic_group_hover);
                        } else {
                            subjectDrawable = context.getResources().getDrawable(R.drawable.ic_post_person);
                        }
                        subjectText.setText(" " + subjectName);
                    }
                    // With more than one subject a ". N more" suffix counts the rest; three
                    // subjects show ". 2 more" in link blue.
                    if (subjects.size() > 1) {
                        moreSubjectsText.setText(" . " + (subjects.size() - 1) + " "
                                + context.getResources().getString(R.string.more_small_text));
                        moreSubjectsText.setTextColor(context.getResources().getColor(R.color.link_blue_color));
                        moreSubjectsText.setClickable(false);
                        moreSubjectsText.setVisibility(View.VISIBLE);
                        moreSubjectsText.setVisibility(View.VISIBLE);
                    } else {
                        moreSubjectsText.setText("");
                    }
                }
                // Blank texts are hidden, so a single subject shows no suffix.
                if (moreSubjectsText.getText().toString().trim().equals("")) {
                    moreSubjectsText.setVisibility(View.GONE);
                } else {
                    moreSubjectsText.setVisibility(View.VISIBLE);
                }
                if (subjectText.getText().toString().trim().equals("")) {
                    subjectText.setVisibility(View.GONE);
                } else {
                    subjectText.setVisibility(View.VISIBLE);
                }
                if (subjectDrawable != null) {
                    subjectTypeIcon.setVisibility(View.VISIBLE);
                    subjectTypeIcon.setImageDrawable(subjectDrawable);
                }
                // The subject VIP badge follows only the first subject's remove_vip action and is
                // brought to the front over the icon.
                if (subjects.size() > 0 && ((Subject2) subjects.get(0)).getActions() != null
                        && ((Subject2) subjects.get(0)).getActions().contains("remove_vip")) {
                    subjectVipBadge.setVisibility(View.VISIBLE);
                    subjectVipBadge.bringToFront();
                } else {
                    subjectVipBadge.setVisibility(View.GONE);
                }
            }

            // With mentions on, the text goes through three rewrites in order: hashtags, plain
            // URLs, then @[Type:id|name] mentions. Each turns matches into anchors with the app's
            // link scheme, and Html.fromHtml renders the result.
            if (AppSettings.isMentions()) {
                // Set message content
                String messageContent;
                // Rich content is used when it differs from plain content after trimming; a space
                // is inserted before each "@[User:" marker.
                if (!message.getContent().trim().toString().equalsIgnoreCase(message.getRichContent().trim())) {
                    messageContent = message.getRichContent();
                    if (messageContent.toString().contains("@[User:")) {
                        messageContent = messageContent.replace("@[User:", " @[User:");
                    }
                } else if (!message.getContent().contains("http://") && !message.getContent().contains("https://")) {
                    // Plain content without http or https links is used as is, with each <br>
                    // padded by two spaces on each side.
                    messageContent = message.getContent();
                    if (messageContent.contains("<br>")) {
                        messageContent = message.getContent().replaceAll("<br>", "  <br>  ");
                    }
                } else {
                    // Content with links: "&nbsp" with or without ";" becomes a space, and each
                    // <br> is padded.
                    messageContent = message.getContent().replaceAll("&nbsp;?", " ");
                    messageContent = messageContent.replaceAll("<br>", "  <br>  ");
                }

                // Paragraph tags are removed before the regexes run.
                String htmlMessageContent = TibbrUtils.stripHtmlParagraphs(messageContent);
                // Only the first 1500 characters are scanned and kept, so a longer message is cut
                // before linking.
                String searchString = htmlMessageContent.length() > 1500
                        ? htmlMessageContent.substring(0, 1500) : htmlMessageContent;

                // Hashtags
                Matcher m = Pattern.compile("#([A-Za-z0-9_-]+)").matcher(searchString);
                // Hashtag example: "#release_2" becomes an anchor whose href ends with
                // "#release_2", and the shown text stays "#release_2".
                StringBuffer sb = new StringBuffer();
                // appendReplacement copies the text between matches, and appendTail adds what
                // follows the last one.
                while (m.find()) {
                    m.appendReplacement(sb,
                            "<a href='com.tibco.tibbr.android://tibbrtablet/messages/" + m.group() + "'>"
                            + m.group() + "</a>");
                }
                // Text after the last hashtag is kept.
                m.appendTail(sb);

                // Plain URLs
                Matcher normalHttpMatcher = Pattern.compile("((?i)\\b((((http|https|HTTPS?|ftp|file):\\/\\/)|www[.])|WWW[.])[-a-zA-Z0-9+&@#\\/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#\\/%=~_|])")
                        .matcher(sb.toString());
                // The URL pass runs on the hashtag output, and each matched URL becomes an anchor
                // under the app's url path.
                StringBuffer sb2 = new StringBuffer();
                // Matches start with http, https, ftp, file or www and end on a letter, digit or
                // one of the allowed symbols, so a trailing period is left out of the link.
                while (normalHttpMatcher.find()) {
                    normalHttpMatcher.appendReplacement(sb2,
                            "<a href='com.tibco.tibbr.android://tibbr/url/" + normalHttpMatcher.group() + "'>"
                            + normalHttpMatcher.group() + "</a>");
                }
                normalHttpMatcher.appendTail(sb2);

                // Mentions: @[Type:id|name]
                StringBuffer sb1 = new StringBuffer();
                // Mention example: "@[Subject:12|ops]" becomes an anchor on Subject/12/ops that
                // shows " ops ". A type other than User, Subject, Message or Group renders only
                // the name in bold.
                Matcher m1 = Pattern.compile("@\\[(.*?):(\\d+)\\|(.*?)\\]").matcher(sb2.toString());
                while (m1.find()) {
                    // The type is compared ignoring case.
                    if (m1.group(1).toString().equalsIgnoreCase("User")
                            || m1.group(1).toString().equalsIgnoreCase("Subject")
                            || m1.group(1).toString().equalsIgnoreCase("Message")
                            || m1.group(1).toString().equalsIgnoreCase("Group")) {
                        // quoteReplacement keeps any $ or backslash in a name literal instead of
                        // reading it as a group reference.
                        m1.appendReplacement(sb1, Matcher.quoteReplacement(
                                "<a href='com.tibco.tibbr.android://tibbrtablet/" + m1.group(1) + "/"
                                + m1.group(2) + "/" + m1.group(3) + "'> " + m1.group(3) + " </a>"));
                    } else {
                        // The id is dropped for unknown types.
                        m1.appendReplacement(sb1, Matcher.quoteReplacement("<b>" + m1.group(3) + "</b>"));
                    }
                }
                // Text after the last mention is kept.
                m1.appendTail(sb1);

                // Over 1400 characters, unless the host is UIAddToMessageSubject, the HTML is cut
                // to 1397 characters and back to the last space. Then the continue string in
                // brackets is appended in blue. For example, 1600 characters end at the last space
                // before position 1397.
                if (sb1.toString().length() > 1400 && !(context instanceof UIAddToMessageSubject)) {
                    // The cut works on the HTML source, so it can end inside a tag, which fromHtml
                    // then parses as it stands.
                    String truncated = sb1.toString().substring(0, 1397);
                    // With no space in the first 1397 characters, the hard cut is kept.
                    String shortened = truncated.lastIndexOf(" ") < 0 ? truncated : truncated.substring(0, truncated.lastIndexOf(" "));
                    messageText.setText(Html.fromHtml(shortened));
                    messageText.setMovementMethod(LinkMovementMethod.getInstance());
                    applyMentionColors(messageText);
                    // For a query the title and " -- " follow the cut body; untruncated, the title
                    // comes first.
                    if (message.getMessageType().equalsIgnoreCase("query")) {
                        messageText.append(message.getQuery().getTitle() + " -- " + Html.fromHtml("<font color=\"#00568d\">("
                                + context.getResources().getString(R.string.continue_text) + ")</font>"));
                    } else {
                        messageText.append(Html.fromHtml("<font color=\"#00568d\">("
                                + context.getResources().getString(R.string.continue_text) + ")</font>"));
                    }
                } else {
                    // Untruncated text is rendered with NestedListTagHandler for list tags.
                    if (message.getMessageType().equalsIgnoreCase("query")) {
                        messageText.setText(TextUtils.concat(message.getQuery().getTitle() + " -- ",
                                Html.fromHtml(sb1.toString(), null, new NestedListTagHandler())));
                    } else {
                        // Movement method is set next so links respond and applyMentionColors can
                        // cast the text.
                        messageText.setText(Html.fromHtml(sb1.toString(), null, new NestedListTagHandler()));
                    }
                    messageText.setMovementMethod(LinkMovementMethod.getInstance());
                    applyMentionColors(messageText);
                }
            } else {
                // Search for the URLs in text pattern if mention is disabled
                Matcher normalHttpMatcher = Pattern.compile("((?i)\\b((((http|https|HTTPS?|ftp|file):\\/\\/)|www[.])|WWW[.])[-a-zA-Z0-9+&@#\\/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#\\/%=~_|])")
                        .matcher(message.getContent().length() > 1500
                        ? message.getContent().substring(0, 1500) : message.getContent());
                // With mentions off, only plain URLs in the first 1500 characters become links,
                // under the app's URL path.
                StringBuffer sb = new StringBuffer();
                while (normalHttpMatcher.find()) {
                    // Each match keeps its text and gets an anchor.
                    normalHttpMatcher.appendReplacement(sb,
                            "<a href='com.tibco.tibbr.android://tibbrtablet/url/" + normalHttpMatcher.group() + "'>"
                            + normalHttpMatcher.group() + "</a>");
                }
                normalHttpMatcher.appendTail(sb);

                if (messageText != null) {
                    // The same 1400 and 1397 cut as the mention path; the untruncated text is
                    // rendered with ListItemTagHandler instead.
                    if (sb.toString().length() > 1400 && !(context instanceof UIAddToMessageSubject)) {
                        String truncated = sb.toString().substring(0, 1397);
                        String shortened = truncated.lastIndexOf(" ") < 0 ? truncated : truncated.substring(0, truncated.lastIndexOf(" "));
                        messageText.setText(Html.fromHtml(shortened));
                        messageText.setMovementMethod(LinkMovementMethod.getInstance());
                        applyMentionColors(messageText);
                        messageText.append(Html.fromHtml("<font color=\"#00568d\">("
                                + context.getResources().getString(R.string.continue_text) + ")</font>"));
                    } else {
                        // Untruncated HTML rendered with the list tag handler.
                        messageText.setText(Html.fromHtml(sb.toString(), null, new ListItemTagHandler()));
                        messageText.setMovementMethod(LinkMovementMethod.getInstance());
                        applyMentionColors(messageText);
                    }
                }
            }

            // Images
            if (message.getImageUrls().size() > 0) {
                // At osVersion 4.1 or above image metadata comes from fileResources, below it from
                // assets.
                if (osVersion >= Float.valueOf("4.1")) {
                    imageUrls = message.getImageUrls();
                    imageResources = message.fileResources;
                } else {
                    imageUrls = message.getImageUrls();
                    assets = message.getAssets();
                }
                // Thumbnails line up with imageUrls by index.
                thumbnailPaths = message.getThumbnailUrls();
                // Two or more images build a Gallery with one dot per item. Exactly one goes to
                // the single-image path below.
                if (message.getImageUrls().size() > 1) {
                    try {
                        fullImageUrls = new String[imageUrls.size()];
                        for (int i = 0; i < imageUrls.size(); i++) {
                            // Each path gets "?disposition=inline" and is made into a full URL
                            // before it reaches the adapter.
                            fullImageUrls[i] = TibbrUtils.buildFullUrl(imageUrls.get(i) + "?disposition=inline");
                        }
                        fullThumbnailUrls = new String[thumbnailPaths.size()];
                        for (int i = 0; i < thumbnailPaths.size(); i++) {
                            fullThumbnailUrls[i] = TibbrUtils.buildFullUrl(thumbnailPaths.get(i) + "?disposition=inline");
                        }
                        // The adapter gets the image model list that matches the version gate
                        // above.
                        if (osVersion >= Float.valueOf("4.1")) {
                            galleryAdapter = new ImageGalleryAdapter(context, imageLoader, fullImageUrls, fullThumbnailUrls,
                                    message.getImageResources(), true);
                        } else {
                            galleryAdapter = new ImageGalleryAdapter(context, imageLoader, fullImageUrls, fullThumbnailUrls,
                                    message.getImageAssets(), true);
                        }
                        imageGallery.setAdapter(galleryAdapter);
                        imageGallery.setSpacing(utils.dpToPx(10));
                        // The gallery starts on its second item, which exists because this branch
                        // needs at least two images.
                        imageGallery.setSelection(1);
                        imageGallery.setVisibility(View.VISIBLE);
                        imageGallery.setFocusable(false);
                        imageGallery.setFocusableInTouchMode(false);
                        // The dot count comes from the adapter's count, so the dots match the
                        // items.
                        imageCount = imageGallery.getAdapter().getCount();
                        dotViews = new ImageView[imageCount];
                        if (imageDotsContainer.getChildCount() > 0) {
                            imageDotsContainer.removeAllViews();
                        }
                        // Dots are spaced 7 px left and right.
                        LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        dotParams.setMargins(7, 0, 7, 0);
                        imageDotsContainer.setVisibility(View.VISIBLE);
                        for (int i = 0; i < imageCount; i++) {
                            dotViews[i] = new ImageView(context);
                            dotViews[i].setLayoutParams(dotParams);
                            dotViews[i].setImageResource(R.drawable.ic_image_nav_dot);
                            imageDotsContainer.addView(dotViews[i]);
                        }
                        // On each selection all dots are reset and the selected one is
                        // highlighted. dotViews must have an entry for every index in
                        // fullImageUrls.
                        imageGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public final void onItemSelected(AdapterView<?> parent, View itemView, int selectedPosition, long itemId) {
                                for (int i = 0; i < fullImageUrls.length; i++) {
                                    dotViews[i].setImageResource(R.drawable.ic_image_nav_dot);
                                }
                                // selectedPosition is the gallery's index, which matches a dot
                                // index.
                                dotViews[selectedPosition].setImageResource(R.drawable.ic_image_nav_dot_sel);
                            }

                            @Override
                            public final void onNothingSelected(AdapterView<?> parent) {}
                        });
                        imageGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public final void onItemClick(AdapterView<?> parent, View itemView, int selectedPosition, long itemId) {
                                // The gallery is disabled for a short time, using the AppConstants
                                // timeout and interval, before the preview starts.
                                utils.disableViewTemporarily(imageGallery, AppConstants.maxTimeout, AppConstants.pollInterval);
                                // Paths are rebuilt from imageUrls at tap time.
                                String[] path = new String[imageUrls.size()];
                                for (int i = 0; i < imageUrls.size(); i++) {
                                    path[i] = TibbrUtils.buildFullUrl(imageUrls.get(i) + "?disposition=inline");
                                }
                                Intent imageScreen = new Intent(context, UITabletImagePreview.class);
                                imageScreen.putExtra("currentPosition", selectedPosition);
                                imageScreen.putExtra("path", path);
                                // The preview gets resourceModel or assetModel by the same version
                                // gate.
                                if (osVersion >= Float.valueOf("4.1")) {
                                    imageScreen.putExtra("resourceModel", imageResources);
                                } else {
                                    imageScreen.putExtra("assetModel", assets);
                                }
                                // messageCache holds only this message under its id. The preview
                                // also receives the id and "TABLETMESSAGEVIEWHOLDER" under "from".
                                messageCache.clear();
                                messageCache.put(message.id, message);
                                imageScreen.putExtra("messageId", message.id);
                                imageScreen.putExtra("from", "TABLETMESSAGEVIEWHOLDER");
                                context.startActivity(imageScreen);
                            }
                        });
                        // Gallery touches pause the host's refreshLayout so horizontal swipes are
                        // not taken as refresh pulls.
                        imageGallery.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public final boolean onTouch(View v, MotionEvent event) {
                                // Down disables refreshLayout on the people wall or subject wall,
                                // and up enables it again; the main activity is left alone.
                                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                    if (context instanceof UIPeopleWallScreen) {
                                        if (((UIPeopleWallScreen) context).refreshLayout != null) ((UIPeopleWallScreen) context).refreshLayout.setEnabled(false);
                                    } else if (context instanceof SubjectWallActivity) {
                                        if (((SubjectWallActivity) context).refreshLayout != null) {
                                            ((SubjectWallActivity) context).refreshLayout.setEnabled(false);
                                        }
                                    } else if (context instanceof TabletMainActivity) {}
                                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                                    if (context instanceof UIPeopleWallScreen) {
                                        if (((UIPeopleWallScreen) context).refreshLayout != null) ((UIPeopleWallScreen) context).refreshLayout.setEnabled(true);
                                    } else if (context instanceof SubjectWallActivity) {
                                        if (((SubjectWallActivity) context).refreshLayout != null) {
                                            ((SubjectWallActivity) context).refreshLayout.setEnabled(true);
                                        }
                                    }
                                }
                                // Returning false keeps the gallery's own scrolling and clicks.
                                return false;
                            }
                        });
                    } catch (Exception exception) {
                        // A failure while building the gallery is printed; the single-image path
                        // is not tried.
                        exception.printStackTrace();
                    }
                } else if (message.getImageUrls().size() == 1) {
                    // One image: the layout depends on the preview size from the model chosen by
                    // osVersion.
                    singleImage.setVisibility(View.VISIBLE);
                    if (osVersion >= Float.valueOf("4.1")) {
                        // Previews at least 200 by 200 are cropped into a frame 250 dp tall.
                        // Smaller ones wrap their height, are centred inside and get a border.
                        if (message.fileResources.get(0).previewWidth >= 200 && message.fileResources.get(0).previewHeight >= 200) {
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT, utils.dpToPx(250));
                            params.setMargins(5, 15, 5, 0);
                            singleImage.setLayoutParams(params);
                            singleImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        } else {
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            params.setMargins(5, 15, 5, 0);
                            singleImage.setLayoutParams(params);
                            singleImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            singleImage.setBackground(context.getResources().getDrawable(R.drawable.background_border_image));
                        }
                    } else if (assets.get(0).getWidth() >= 200 && assets.get(0).getHeight() >= 200) {
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, utils.dpToPx(250));
                        params.setMargins(5, 15, 5, 0);
                        singleImage.setLayoutParams(params);
                        singleImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    } else {
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.setMargins(5, 15, 5, 0);
                        singleImage.setLayoutParams(params);
                        singleImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        singleImage.setBackground(context.getResources().getDrawable(R.drawable.background_border_image));
                    }

                    // Two loads: the thumbnail first, then the full image, each from the loader's
                    // cache if it is there, or else by an AQuery request with auth_token and
                    // client_key headers and file cache only.
                    String urlString = TibbrUtils.buildFullUrl(imageUrls.get(0) + "?disposition=inline");
                    // thumbnailUrl is a field, because the fallback callback reads it later.
                    thumbnailUrl = TibbrUtils.buildFullUrl(thumbnailPaths.get(0) + "?disposition=inline");

                    // Falls back to the thumbnail when the full image fails
                    BitmapAjaxCallback fileRequest = new BitmapAjaxCallback() {
                        // Fallback used by the full-size request only.
                        @Override
                        protected final void callback(String url, ImageView imageView, Bitmap bitmap, AjaxStatus result) {
                            super.callback(url, imageView, bitmap, result);
                            // Any non-empty error from the full image puts the thumbnail back,
                            // from cache or through a new request.
                            if (result.getError() != null && result.getError().toString().trim().length() > 0) {
                                // The loader's memory cache is checked before a network request.
                                if (imageLoader.getCachedImage(thumbnailUrl) != null) {
                                    Bitmap small = imageLoader.getCachedImage(thumbnailUrl);
                                    singleImage.setImageBitmap(small);
                                } else {
                                    // A new request with the same headers and cache settings as
                                    // the first thumbnail load.
                                    BitmapAjaxCallback imageRequest = new BitmapAjaxCallback();
                                    imageRequest.header("auth_token", AppSettings.getActiveAccessToken());
                                    imageRequest.header("client_key", AppSettings.getClientKey());
                                    imageRequest.url(thumbnailUrl);
                                    imageRequest.memCache(false).fileCache(true);
                                    new AQuery(singleImage).image(imageRequest);
                                }
                            }
                        }
                    };

                    // The thumbnail shows first so the frame is not empty while the full image
                    // loads.
                    if (imageLoader.getCachedImage(thumbnailUrl) != null) {
                        Bitmap small = imageLoader.getCachedImage(thumbnailUrl);
                        singleImage.setImageBitmap(small);
                    } else {
                        BitmapAjaxCallback imageRequest = new BitmapAjaxCallback();
                        imageRequest.header("auth_token", AppSettings.getActiveAccessToken());
                        imageRequest.header("client_key", AppSettings.getClientKey());
                        imageRequest.url(thumbnailUrl).memCache(false).fileCache(true);
                        new AQuery(singleImage).image(imageRequest);
                    }

                    // A cached full image replaces the thumbnail at once; otherwise the request is
                    // sent with fileRequest's callback.
                    if (imageLoader.getCachedImage(urlString) != null) {
                        Bitmap large = imageLoader.getCachedImage(urlString);
                        singleImage.setImageBitmap(large);
                    } else {
                        fileRequest.header("auth_token", AppSettings.getActiveAccessToken())
                                .header("client_key", AppSettings.getClientKey());
                        fileRequest.url(urlString).memCache(false).fileCache(true);
                        new AQuery(singleImage).image(fileRequest);
                    }

                    // A tap opens the preview at position 0 with the same extras as the gallery.
                    singleImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            utils.disableViewTemporarily(singleImage, AppConstants.maxTimeout, AppConstants.pollInterval);
                            String[] path = new String[imageUrls.size()];
                            for (int i = 0; i < imageUrls.size(); i++) {
                                path[i] = TibbrUtils.buildFullUrl(imageUrls.get(i) + "?disposition=inline");
                            }
                            Intent imageScreen = new Intent(context, UITabletImagePreview.class);
                            // The preview starts at index 0, the only image.
                            imageScreen.putExtra("currentPosition", 0);
                            imageScreen.putExtra("path", path);
                            if (osVersion >= Float.valueOf("4.1")) {
                                imageScreen.putExtra("resourceModel", imageResources);
                            } else {
                                imageScreen.putExtra("assetModel", assets);
                            }
                            messageCache.clear();
                            messageCache.put(message.id, message);
                            imageScreen.putExtra("messageId", message.id);
                            imageScreen.putExtra("from", "TABLETMESSAGEVIEWHOLDER");
                            context.startActivity(imageScreen);
                        }
                    });
                } else {
                    // Reached only when the image count is 0.
                    singleImage.setVisibility(View.GONE);
                    imageGallery.setVisibility(View.GONE);
                }
            }

            // File resources
            if (message.resources != null && message.resources.size() > 0) {
                // Resource cards: a card is inflated for each resource, but only "og:file"
                // resources are added. Each card is half the screen width minus 50 px.
                if (resourcesScroll.getChildCount() > 0) {
                    resourcesScroll.removeAllViews();
                }
                // The strip container opens the detail when tapped.
                LinearLayout attachmentContainer = new LinearLayout(context);
                // Tapping the strip outside a button behaves like tapping the row.
                attachmentContainer.setOnClickListener(clickListener);
                LinearLayout.LayoutParams attachLayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                attachLayoutParams.rightMargin = 2;
                attachmentContainer.setPadding(TibbrUtils.dipToPixels(context.getResources(), 2),
                        TibbrUtils.dipToPixels(context.getResources(), 2),
                        TibbrUtils.dipToPixels(context.getResources(), 2),
                        TibbrUtils.dipToPixels(context.getResources(), 2));
                attachmentContainer.setLayoutParams(attachLayoutParams);
                int count = message.resources.size();
                resourcesScroll.setVisibility(View.VISIBLE);
                // The container is new, so it has no children yet.
                if (attachmentContainer.getChildCount() > 0) {
                    attachmentContainer.removeAllViews();
                }
                for (int i = 0; i < count; i++) {
                    resourcesScroll.setVisibility(View.VISIBLE);
                    View resourcesTabletView = LayoutInflater.from(context).inflate(R.layout.view_tibbr_resources, null);
                    // The card width comes from the current screen width.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            TibbrUtils.getScreenWidth(context) / 2 - 50, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.rightMargin = 2;
                    resourcesTabletView.setLayoutParams(params);
                    ImageView thumbImage = (ImageView) resourcesTabletView.findViewById(R.id.resourceImage);
                    ImageView typeImage = (ImageView) resourcesTabletView.findViewById(R.id.resourceTypeImage);
                    TextView actionView = (TextView) resourcesTabletView.findViewById(R.id.resourceDescription);
                    FlowLayout actionsContainer = (FlowLayout) resourcesTabletView.findViewById(R.id.resourcesActionContainer);
                    actionsContainer.setVisibility(View.GONE);
                    // Each action link becomes a button with its label padded by two spaces; the
                    // button opens the detail like the row.
                    if (message.resources.get(i).actionLinks.size() > 0) {
                        actionsContainer.setVisibility(View.VISIBLE);
                        if (actionsContainer.getChildCount() > 0) {
                            actionsContainer.removeAllViews();
                        }
                        for (int j = 0; j < message.resources.get(i).actionLinks.size(); j++) {
                            View resourcesButton = LayoutInflater.from(context).inflate(R.layout.view_button, null);
                            Button button = (Button) resourcesButton.findViewById(R.id.res);
                            button.setVisibility(View.VISIBLE);
                            // The label comes from the action link.
                            button.setText("  " + message.resources.get(i).actionLinks.get(j).label + "  ");
                            // The same row click listener as the message.
                            button.setOnClickListener(clickListener);
                            actionsContainer.addView(resourcesButton);
                        }
                    }
                    // Only "og:file" resources produce a card; other types are inflated and
                    // dropped.
                    if (message.resources.get(i).type.equalsIgnoreCase("og:file")) {
                        // The app icon URL is made full before loading.
                        if (message.resources.get(i).appIconUrl != null) {
                            imageLoader.id(thumbImage).image(TibbrUtils.buildFullUrl(
                                    TibbrUtils.extractUrlField(message.resources.get(i).appIconUrl, 1)));
                        }
                        // The icon comes from fileName, else title, else the unknown-file
                        // drawable. The description follows the same fileName-then-title order.
                        if (message.resources.get(i).fileName != null && message.resources.get(i).fileName.trim().length() > 0) {
                            setFileIcon(typeImage, message.resources.get(i).fileName, message.resources.get(i).fileContentType);
                        } else if (message.resources.get(i).title != null && message.resources.get(i).title.trim().length() > 0) {
                            setFileIcon(typeImage, message.resources.get(i).title, message.resources.get(i).fileContentType);
                        } else {
                            imageLoader.id(typeImage).image(R.drawable.ic_plain_unknown_file);
                        }
                        // With neither name nor title, the description keeps the layout's text.
                        if (message.resources.get(i).fileName != null && message.resources.get(i).fileName.trim().length() > 0) {
                            actionView.setText(message.resources.get(i).fileName);
                        } else if (message.resources.get(i).title != null && message.resources.get(i).title.trim().length() > 0) {
                            actionView.setText(message.resources.get(i).title);
                        }
                        // The card is added to the strip.
                        attachmentContainer.addView(resourcesTabletView);
                    }
                }
                resourcesScroll.setFocusable(false);
                resourcesScroll.setFocusableInTouchMode(false);
                // The strip goes into the scroll view only if at least one og:file card was made.
                if (attachmentContainer.getChildCount() > 0) {
                    resourcesScroll.addView(attachmentContainer);
                }
                // A touch on the strip disables the host's refreshLayout. It is not enabled again
                // here.
                resourcesScroll.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public final boolean onTouch(View v, MotionEvent event) {
                        if (context instanceof SubjectWallActivity) {
                            if (((SubjectWallActivity) context).refreshLayout != null) {
                                ((SubjectWallActivity) context).refreshLayout.setEnabled(false);
                            }
                        } else if (context instanceof UIPeopleWallScreen) {
                            if (((UIPeopleWallScreen) context).refreshLayout != null) ((UIPeopleWallScreen) context).refreshLayout.setEnabled(false);
                        } else if (context instanceof UIGroupTabletScreen) {
                            if (((UIGroupTabletScreen) context).refreshLayout != null) ((UIGroupTabletScreen) context).refreshLayout.setEnabled(false);
                        }
                        // false leaves scrolling to the scroll view.
                        return false;
                    }
                });
            } else {
                // No resources hide the scroll view.
                resourcesScroll.setVisibility(View.GONE);
            }

            // Meetings
            if (meetingContainer.getChildCount() > 0) {
                meetingContainer.removeAllViews();
            }
            // Meeting cards are made only for resources whose type contains "meeting". They show
            // the join text, the icon and a one-line description.
            if (message.meetingResources != null && message.meetingResources.size() > 0) {
                LinearLayout meetingLayout = new LinearLayout(context);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.rightMargin = 2;
                meetingLayout.setBackgroundColor(context.getResources().getColor(R.color.lighter_gray));
                meetingLayout.setPadding(TibbrUtils.dipToPixels(context.getResources(), 2),
                        TibbrUtils.dipToPixels(context.getResources(), 2),
                        TibbrUtils.dipToPixels(context.getResources(), 2),
                        TibbrUtils.dipToPixels(context.getResources(), 2));
                meetingLayout.setLayoutParams(layoutParams);
                int meetingCount = message.meetingResources.size();
                meetingContainer.setVisibility(View.VISIBLE);
                // The layout is new, so this clears nothing.
                meetingLayout.removeAllViews();
                // The strip also opens the detail when tapped.
                meetingLayout.setOnClickListener(clickListener);
                for (int j = 0; j < meetingCount; j++) {
                    meetingContainer.setVisibility(View.VISIBLE);
                    View meetingTabletView = LayoutInflater.from(context).inflate(R.layout.view_tibbr_resources, null);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            TibbrUtils.getScreenWidth(context) / 2 - 50, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.rightMargin = 2;
                    meetingTabletView.setLayoutParams(params);
                    ImageView typeIcon = (ImageView) meetingTabletView.findViewById(R.id.resourceTypeImage);
                    TextView meetingDescription = (TextView) meetingTabletView.findViewById(R.id.resourcesActionView);
                    TextView joinMeeting = (TextView) meetingTabletView.findViewById(R.id.joinMeetingTextView);
                    joinMeeting.setVisibility(View.GONE);
                    // Other types are inflated and then dropped.
                    if (message.meetingResources.get(j).type.contains("meeting")) {
                        joinMeeting.setVisibility(View.VISIBLE);
                        if (message.meetingResources.get(j).iconUrl != null) {
                            imageLoader.id(typeIcon).image(TibbrUtils.extractUrlField(message.meetingResources.get(j).iconUrl, 3));
                        }
                        meetingDescription.setText(message.meetingResources.get(j).description);
                        meetingDescription.setMaxLines(1);
                        meetingLayout.addView(meetingTabletView);
                    }
                }
                meetingContainer.setFocusable(false);
                meetingContainer.setFocusableInTouchMode(false);
                // Added only when a meeting card exists.
                if (meetingLayout.getChildCount() > 0) {
                    meetingContainer.addView(meetingLayout);
                }
                // Same touch handling as the resource strip.
                meetingContainer.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public final boolean onTouch(View v, MotionEvent event) {
                        if (context instanceof SubjectWallActivity) {
                            if (((SubjectWallActivity) context).refreshLayout != null) {
                                ((SubjectWallActivity) context).refreshLayout.setEnabled(false);
                            }
                        } else if (context instanceof UIPeopleWallScreen) {
                            if (((UIPeopleWallScreen) context).refreshLayout != null) ((UIPeopleWallScreen) context).refreshLayout.setEnabled(false);
                        } else if (context instanceof UIGroupTabletScreen) {
                            if (((UIGroupTabletScreen) context).refreshLayout != null) ((UIGroupTabletScreen) context).refreshLayout.setEnabled(false);
                        }
                        return false;
                    }
                });
            } else {
                // No meetings hide the container.
                meetingContainer.setVisibility(View.GONE);
            }

            // Eog actions
            if (message.eogAction != null) {
                // Eog section: an action line, then a card with title, URL and resource icon.
                eogActionText.setVisibility(View.VISIBLE);
                String actionType = message.eogAction.actionType;
                // A missing eogResource yields "", which becomes null in the next step.
                String resourceType = message.eogAction.eogResource != null ? message.eogAction.eogResource.type : "";
                String resourceKind;
                // resourceKind drops the first three characters of the type, so "og:file" gives
                // "file". A type shorter than three throws, is caught and leaves null.
                try {
                    resourceKind = resourceType.substring(3);
                } catch (Exception e) {
                    e.printStackTrace();
                    resourceKind = null;
                }
                // Share and comment actions get their own strings. Any other action type leaves
                // the text from an earlier bind.
                if (actionType.contains("share")) {
                    eogActionText.setText(context.getResources().getString(R.string.share_a_link_text, resourceKind) + ".");
                } else if (actionType.contains("comment")) {
                    eogActionText.setText(context.getResources().getString(R.string.comment_a_link_text, resourceKind) + ".");
                }
                // The container is emptied before the new card is added.
                eogContainer.setVisibility(View.VISIBLE);
                if (eogContainer.getChildCount() > 0) {
                    eogContainer.removeAllViews();
                }
                View eogTabletView = LayoutInflater.from(context).inflate(R.layout.view_eog_action_shared, null);
                ImageView eogResourceTypeImage = (ImageView) eogTabletView.findViewById(R.id.eogTypeImage);
                ImageView eogResourceImageView = (ImageView) eogTabletView.findViewById(R.id.eogImage);
                // The decoded bitmap is not kept.
                BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_link_icon);
                ((TextView) eogTabletView.findViewById(R.id.eogTitle)).setText(message.eogAction.title);
                ((TextView) eogTabletView.findViewById(R.id.eogDescription)).setText(message.eogAction.url);
                eogContainer.setFocusable(false);
                eogContainer.setFocusableInTouchMode(false);
                eogContainer.addView(eogTabletView);
                // File resources get a file-type icon, plus the app icon when present. Other
                // resources with an image show it in the type image view.
                if (message.eogAction.eogResource != null && message.eogAction.eogResource.type != null
                        && message.eogAction.eogResource.type.contains("file")) {
                    setFileIcon(eogResourceTypeImage, message.eogAction.eogResource.fileName, message.eogAction.eogResource.fileContentType);
                    if (message.eogAction.eogResource.appIconUrl != null) {
                        imageLoader.id(eogResourceImageView).image(TibbrUtils.extractUrlField(message.eogAction.eogResource.appIconUrl, 1), true, true);
                    }
                } else if (message.eogAction.eogResource != null && message.eogAction.eogResource.image != null
                        && message.eogAction.eogResource.image.length() > 0) {
                    // The image path is made full, and both cache flags are set.
                    imageLoader.id(eogResourceTypeImage).image(TibbrUtils.buildFullUrl(message.eogAction.eogResource.image), true, true);
                }
            } else {
                // No eog action hides its container and text.
                eogContainer.removeAllViews();
                eogContainer.setVisibility(View.GONE);
                eogActionText.setVisibility(View.GONE);
            }

            // The calendar container is emptied before a new event card is added.
            if (calendarContainer.getChildCount() > 0) {
                calendarContainer.removeAllViews();
            }

            // Queries get the answer strip. Otherwise questionContainer, the same view as
            // actionBar, is hidden.
            if (message.getMessageType().equalsIgnoreCase("query")) {
                showAnswers(message, position);
            } else {
                // Non-query rows hide the strip.
                questionContainer.setVisibility(View.GONE);
            }

            // Calendar event
            if (message.getCalendar() != null) {
                // Event card: month and day of the start, optional time and duration, venue and
                // info, an RSVP button and three counts.
                calendarContainer.setVisibility(View.VISIBLE);
                View calendarView = LayoutInflater.from(context).inflate(R.layout.tablet_calenderview, null);
                TextView monthText = (TextView) calendarView.findViewById(R.id.monthTextView);
                TextView dayText = (TextView) calendarView.findViewById(R.id.dayTextView);
                // Kept in a field, because messageHandler repaints it when an RSVP request
                // finishes.
                rsvpResponseText = (TextView) calendarView.findViewById(R.id.userRsvpResponseTextView);
                TextView eventCalInfo = (TextView) calendarView.findViewById(R.id.calenderInfo);
                TextView eventDateTimeText = (TextView) calendarView.findViewById(R.id.eventdatetimeText);
                TextView eventVenueText = (TextView) calendarView.findViewById(R.id.eventvenue);
                ImageView eventVenueImageView = (ImageView) calendarView.findViewById(R.id.eventvenueImageView);
                // Month and day are taken from the same start string.
                monthText.setText(TibbrUtils.getMonthAbbrev(message.getCalendar().getStartDateTime()));
                dayText.setText(TibbrUtils.getDayString(message.getCalendar().getStartDateTime()));
                eventDateTimeText.setVisibility(View.GONE);
                eventVenueText.setVisibility(View.GONE);
                eventVenueImageView.setVisibility(View.GONE);
                // INVISIBLE rather than GONE, so the info line keeps its space when empty.
                eventCalInfo.setVisibility(View.INVISIBLE);
                // Duration, location and more-info must be non-null; each is shown only when
                // non-empty.
                if (message.getCalendar().getDuration().length() > 0) {
                    eventDateTimeText.setVisibility(View.VISIBLE);
                    eventDateTimeText.setText(utils.formatCalendarDateTime(message.getCalendar().getStartDateTime()) + " "
                            + utils.formatDuration(message.getCalendar().getDuration()));
                }
                // The venue icon and text appear together.
                if (message.getCalendar().getLocation().length() > 0) {
                    eventVenueText.setVisibility(View.VISIBLE);
                    eventVenueImageView.setVisibility(View.VISIBLE);
                    eventVenueText.setText(message.getCalendar().getLocation());
                }
                // Info is one line, ellipsized at the end.
                if (message.getCalendar().getMoreInfo().length() > 0) {
                    eventCalInfo.setVisibility(View.VISIBLE);
                    eventCalInfo.setSingleLine(true);
                    eventCalInfo.setEllipsize(TextUtils.TruncateAt.END);
                    eventCalInfo.setText(message.getCalendar().getMoreInfo());
                }
                // The RSVP button asks for the answer; each count opens the people who answered that way.
                rsvpCountTexts = new TextView[] {(TextView) calendarView.findViewById(R.id.attendingCount),
                        (TextView) calendarView.findViewById(R.id.maybeCount), (TextView) calendarView.findViewById(R.id.notattendingCount)};
                // The RSVP button opens a list of the three labels.
                calendarView.findViewById(R.id.rsvpButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        // The chosen row indexes rsvpStatuses, so the second row sends
                        // "may_be_attending". The status goes into the URL and is also the second
                        // send argument; onRequestFinished acts when the finished request's tag is
                        // one of rsvpStatuses.
                        new AlertDialog.Builder(context).setItems(rsvpLabels(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // This holder is the delegate, so the result returns to
                                // onRequestFinished.
                                RsvpRequestTask rsvpTask = new RsvpRequestTask(context);
                                rsvpTask.delegate = TabletMessageViewHolder.this;
                                // The event id and status build the RSVP URL.
                                rsvpTask.send(TibbrUtils.buildFullUrl(ApiUrls.buildEventRsvpUrl(message.calendar.eventId, rsvpStatuses[which])),
                                        rsvpStatuses[which]);
                            }
                        }).show();
                    }
                });
                // Each count opens UIShowPeopleList with its label as the controller and the event
                // id.
                for (int k = 0; k < rsvpCountTexts.length; k++) {
                    final int status = k;
                    // Counts are shown only when the calendar's show-guest flag is set.
                    rsvpCountTexts[k].setVisibility(message.getCalendar().getShowGuest() ? View.VISIBLE : View.GONE);
                    rsvpCountTexts[k].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            Intent intent = new Intent(context, UIShowPeopleList.class);
                            // The controller extra is the localized label, not the status string.
                            intent.putExtra("controller", rsvpLabels()[status]);
                            intent.putExtra("id", message.calendar.eventId);
                            context.startActivity(intent);
                        }
                    });
                }
                // Fills the response text and counts before the card is added, using the fields
                // found above.
                updateRsvpViews();
                // The card is added after its views are set.
                calendarContainer.addView(calendarView);
            }

            // Poll
            if (message.question != null) {
                // At most two options are drawn; more adds a "(N more ...)" note with singular
                // wording for one. Five options show two rows and "3".
                visiblePollOptions = 2;
                pollContainer.setVisibility(View.VISIBLE);
                // The containers are looked up again inside pollContainer and replace the fields
                // from findViews.
                checkBoxesContainer = (LinearLayout) pollContainer.findViewById(R.id.checkBoxesContainer);
                pollSingleContainer = (LinearLayout) pollContainer.findViewById(R.id.radioButtonContainer);
                Poll poll = message.question;
                // Expiry is recomputed for each bind; an empty or null expiry means the poll is
                // open.
                pollExpired = false;
                // The expiry must be a date string that TibbrUtils.isPastDate and
                // formatEventDateTime both read.
                if (poll.getExpiresAt() != null && poll.getExpiresAt().length() > 0) {
                    pollExpired = TibbrUtils.isPastDate(poll.getExpiresAt());
                }
                // Ended polls show the ended string and the formatted expiry.
                if (pollExpired) {
                    pollEndedText.setVisibility(View.VISIBLE);
                    pollEndedText.setText(context.getResources().getString(R.string.ended_text) + " "
                            + utils.formatEventDateTime(poll.getExpiresAt()));
                } else {
                    pollEndedText.setVisibility(View.GONE);
                }
                // Old option rows are removed before new ones are added.
                if (checkBoxesContainer.getChildCount() > 0) {
                    checkBoxesContainer.removeAllViews();
                } else if (pollSingleContainer.getChildCount() > 0) {
                    pollSingleContainer.removeAllViews();
                }
                // Sum over every option, including ones not drawn, used as each bar's maximum.
                // Votes of 3, 1 and 0 give 4.
                int totalPollVotes = 0;
                for (int i = 0; i < poll.getOptions().size(); i++) {
                    totalPollVotes += poll.getOptions().get(i).getOptionUsersCount();
                }
                // Multi-select rows go into the checkbox container.
                if (poll.isMultiSelect()) {
                    checkBoxesContainer.setVisibility(View.VISIBLE);
                    pollSingleContainer.setVisibility(View.GONE);
                    // Options beyond visiblePollOptions are left out and counted in the note.
                    if (poll.getOptions().size() > visiblePollOptions) {
                        for (int i = 0; i < visiblePollOptions; i++) {
                            addMultiSelectPoll(poll, i, totalPollVotes);
                        }
                        moreOptionsLayout.setVisibility(View.VISIBLE);
                        moreOptionsText.setVisibility(View.VISIBLE);
                        // One extra option uses the singular string, more use the plural.
                        moreOptionsText.setText("(" + (poll.getOptions().size() - visiblePollOptions) + " "
                                + context.getResources().getString(poll.getOptions().size() - visiblePollOptions == 1 ? R.string.more_option_text : R.string.more_options_text) + ")");
                    } else {
                        moreOptionsLayout.setVisibility(View.GONE);
                        moreOptionsText.setVisibility(View.GONE);
                        for (int i = 0; i < poll.getOptions().size(); i++) {
                            addMultiSelectPoll(poll, i, totalPollVotes);
                        }
                    }
                } else {
                    // Single-select: the container is hidden here, and addSingleSelectPoll shows
                    // it when it adds a row.
                    pollSingleContainer.setVisibility(View.GONE);
                    checkBoxesContainer.setVisibility(View.GONE);
                    // The same two-option limit and note as multi-select.
                    if (poll.getOptions().size() > visiblePollOptions) {
                        for (int i = 0; i < visiblePollOptions; i++) {
                            addSingleSelectPoll(poll, i, totalPollVotes);
                        }
                        moreOptionsLayout.setVisibility(View.VISIBLE);
                        moreOptionsText.setVisibility(View.VISIBLE);
                        moreOptionsText.setText("(" + (poll.getOptions().size() - visiblePollOptions) + " "
                                + context.getResources().getString(poll.getOptions().size() - visiblePollOptions == 1 ? R.string.more_option_text : R.string.more_options_text) + ")");
                    } else {
                        moreOptionsLayout.setVisibility(View.GONE);
                        moreOptionsText.setVisibility(View.GONE);
                        for (int i = 0; i < poll.getOptions().size(); i++) {
                            addSingleSelectPoll(poll, i, totalPollVotes);
                        }
                    }
                }
            }

            // Non-image file attachments, at most three shown
            int fileCount = 0;
            // File rows: three are drawn at most. The count rises before the check, so the fourth
            // qualifying file shows the "more" container and stops the loop.
            if (osVersion >= Float.valueOf("4.1")) {
                // At osVersion 4.1 or above, only resources whose guid equals the checked marker
                // and whose content type does not contain "image" count.
                for (FileResource resource : message.fileResources) {
                    if (resource.guid != null && resource.guid.equalsIgnoreCase("tibbr_native_files")
                            && resource.fileContentType != null && !resource.fileContentType.contains("image")) {
                        // Files 1 to 3 are added; file 4 shows the more container.
                        if (++fileCount > 3) {
                            moreAttachmentsContainer.setVisibility(View.VISIBLE);
                            break;
                        }
                        addFileAttachment(context, resource);
                    }
                }
            } else {
                // Older path: any attachment with a non-null content type not containing "image".
                for (Attachment attachment : attachments) {
                    if (attachment.getContentType() != null && !attachment.getContentType().contains("image")) {
                        // Same limit of three.
                        if (++fileCount > 3) {
                            moreAttachmentsContainer.setVisibility(View.VISIBLE);
                            break;
                        }
                        addFileAttachment(context, attachment);
                    }
                }
            }

            // Links
            LinearLayout linksLayout = new LinearLayout(context);
            LinearLayout.LayoutParams linksLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // Cards are spaced by a 2 px right margin.
            linksLayoutParams.rightMargin = 2;
            linksLayout.setBackgroundColor(context.getResources().getColor(R.color.lighter_gray));
            linksLayout.setPadding(TibbrUtils.dipToPixels(context.getResources(), 2),
                    TibbrUtils.dipToPixels(context.getResources(), 2), 0,
                    TibbrUtils.dipToPixels(context.getResources(), 2));
            linksLayout.setLayoutParams(linksLayoutParams);
            // The layout is new, so this clears nothing.
            if (linksLayout.getChildCount() > 0) {
                linksLayout.removeAllViews();
            }
            // The scroll view is made visible when there is at least one link.
            for (final Link link : links) {
                linksScroll.setVisibility(View.VISIBLE);
                View innerLinkTabletView = LayoutInflater.from(context).inflate(R.layout.tablet_linkview, null);
                // Each card is half the screen width minus 50 px.
                innerLinkTabletView.setLayoutParams(new RelativeLayout.LayoutParams(TibbrUtils.getScreenWidth(context) / 2
                        - 50, RelativeLayout.LayoutParams.WRAP_CONTENT));
                ImageView thumbPreviewImage = (ImageView) innerLinkTabletView.findViewById(R.id.linkthunmbnailPreview);
                TextView linkTitle = (TextView) innerLinkTabletView.findViewById(R.id.linkTitle);
                TextView linkUrl = (TextView) innerLinkTabletView.findViewById(R.id.linkUrl);
                TextView linkDescription = (TextView) innerLinkTabletView.findViewById(R.id.linkDescription);
                String url = link.getUrl();
                linkTitle.setText(link.getTitle());
                // Links without "vimeo" or "youtube" in the URL go here.
                if (!url.contains("vimeo") && !url.contains("youtube")) {
                    linkDescription.setVisibility(View.VISIBLE);
                    linkDescription.setEllipsize(TextUtils.TruncateAt.END);
                    linkDescription.setText(link.getDescription());
                    // These domain paths mark in-app pages, which get no preview image load.
                    if (!link.getUrl().toString().trim().contains(AppSettings.getDomainName() + "/tibbr/#!/messages/")
                            && !link.getUrl().toString().trim().contains(AppSettings.getDomainName() + "/m/#/message-id/")
                            && !link.getUrl().toString().contains(AppSettings.getDomainName() + "/tibbr/#!/subjects/")
                            && !link.getUrl().toString().contains(AppSettings.getDomainName() + "/m/#/subjects/")
                            && !link.getUrl().toString().contains(AppSettings.getDomainName() + "/m/#/users/")
                            && !link.getUrl().toString().contains(AppSettings.getDomainName() + "/tibbr/#!/users/")
                            && !link.getUrl().toString().contains(AppSettings.getDomainName() + "/m/#/groups/")
                            && !link.getUrl().toString().contains(AppSettings.getDomainName() + "/tibbr/#!/groups/")) {
                        try {
                            // The link icon is both the fallback and the preset while the preview
                            // loads.
                            Bitmap linkDefaultImage = imageLoader.getCachedImage(R.drawable.ic_link_icon);
                            imageLoader.id(thumbPreviewImage)
                                    .image(link.getPreviewImage(), false, true, 0, R.drawable.ic_link_icon, linkDefaultImage, 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        linkUrl.setText(url);
                    } else {
                        // In-app links show the URL underlined.
                        linkUrl.setText(TibbrUtils.underlineText(url));
                    }
                } else {
                    // Video links always show the preview image and the description.
                    thumbPreviewImage.setVisibility(View.VISIBLE);
                    linkDescription.setVisibility(View.VISIBLE);
                    linkDescription.setText(link.getDescription());
                    if (url.contains("vimeo")) {
                        try {
                            // videoLinkId keeps the leading slash from lastIndexOf, so it joins
                            // the video API path directly. ImageLoadTask gets the JSON URL and the
                            // view.
                            String videoLinkId = url.substring(url.lastIndexOf("/"), url.length());
                            // The URL scheme comes from AppSettings.
                            String fullImageUrl = AppSettings.getUrlScheme() + "vimeo.com/api/v2/video" + videoLinkId
                                    + ".json";
                            thumbPreviewImage.setVisibility(View.VISIBLE);
                            try {
                                // The first bitmap from settings is a placeholder, and errors
                                // while setting it are printed.
                                thumbPreviewImage.setImageBitmap(appSettings.getFirstBitmap());
                            } catch (OutOfMemoryError e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (videoLinkId != null) {
                                // The id is never null here, so the task always starts.
                                new ImageLoadTask(context).execute(fullImageUrl, thumbPreviewImage);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (url.contains("youtube")) {
                        try {
                            // YouTube previews use the missing-video drawable as fallback and
                            // preset.
                            Bitmap youtubeDefaultImage = imageLoader.getCachedImage(R.drawable.ic_missing_video);
                            imageLoader.id(thumbPreviewImage)
                                    .image(link.getPreviewImage(), false, true, 0, R.drawable.ic_missing_video,
                                    youtubeDefaultImage, 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    linkUrl.setText(url);
                }
                // A tap routes by URL path to the matching screen.
                innerLinkTabletView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        try {
                        // A link whose URL path is in-app opens that screen; anything else opens
                        // UIOpenWebLink with the URL.
                        String currentUrl = link.url.toString();
                        if (currentUrl.contains(AppSettings.getDomainName() + "/tibbr/#!/messages/")
                                || link.url.toString().contains(AppSettings.getDomainName() + "/m/#/message-id/")) {
                            // The message id is the last path segment, passed as a string.
                            String id = link.url.trim().toString()
                                    .substring(link.url.toString().lastIndexOf("/") + 1, link.url.toString().trim().length());
                            Intent intent = new Intent(context, TabletUINotificationPostLoadingScreen.class);
                            intent.putExtra("Id", id);
                            intent.putExtra("isReply", false);
                            context.startActivity(intent);
                        } else if (currentUrl.contains(AppSettings.getDomainName() + "/tibbr/#!/subjects/")
                                || link.url.toString().contains(AppSettings.getDomainName() + "/m/#/subjects/")) {
                            // Subject ids are parsed as int; a non-numeric segment throws and is
                            // caught below.
                            String currentObjectId = link.url.trim().toString()
                                    .substring(link.url.trim().toString().lastIndexOf("/") + 1,
                                    link.url.trim().toString().length());
                            Intent intent = new Intent(context, SubjectWallActivity.class);
                            intent.putExtra("subjectId", Integer.parseInt(currentObjectId));
                            context.startActivity(intent);
                        } else if (currentUrl.contains(AppSettings.getDomainName() + "/m/#/users/")
                                || link.url.toString().contains(AppSettings.getDomainName() + "/tibbr/#!/users/")) {
                            // User URLs ending in /profile take the segment after "/users/";
                            // others take the last segment. "/users/42/profile" gives 42.
                            String currentObjectId = link.url.toString().contains("/profile")
                                    ? link.url.toString().substring(link.url.toString().indexOf("/users/") + 7,
                                    link.url.toString().lastIndexOf("/"))
                                    : link.url.toString().substring(link.url.toString().lastIndexOf("/") + 1,
                                    link.url.toString().length());
                            Intent intent = new Intent(context, UIPeopleWallScreen.class);
                            intent.putExtra("userId", Integer.parseInt(currentObjectId));
                            context.startActivity(intent);
                        } else if (currentUrl.contains(AppSettings.getDomainName() + "/m/#/groups/")
                                || link.url.toString().contains(AppSettings.getDomainName() + "/tibbr/#!/groups/")) {
                            // Group ids are the last segment, parsed as int.
                            String currentObjectId = link.url.toString()
                                    .substring(link.url.toString().lastIndexOf("/") + 1, link.url.toString().length());
                            Intent intent = new Intent(context, UIGroupTabletScreen.class);
                            intent.putExtra("groupId", Integer.parseInt(currentObjectId));
                            context.startActivity(intent);
                        } else {
                            // Any other link opens in the app's web view screen.
                            Intent intent = new Intent(context, UIOpenWebLink.class);
                            intent.putExtra("url", link.url);
                            context.startActivity(intent);
                        }
                        } catch (NumberFormatException e) {
                            // A link whose id is not numeric is ignored.
                        }
                    }
                });
                // The same refresh pause on touch as the gallery.
                innerLinkTabletView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public final boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if (context instanceof UIPeopleWallScreen) {
                                if (((UIPeopleWallScreen) context).refreshLayout != null) ((UIPeopleWallScreen) context).refreshLayout.setEnabled(false);
                            } else if (context instanceof SubjectWallActivity) {
                                if (((SubjectWallActivity) context).refreshLayout != null) {
                                    ((SubjectWallActivity) context).refreshLayout.setEnabled(false);
                                }
                            } else if (context instanceof TabletMainActivity) {}
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (context instanceof UIPeopleWallScreen) {
                                if (((UIPeopleWallScreen) context).refreshLayout != null) ((UIPeopleWallScreen) context).refreshLayout.setEnabled(true);
                            } else if (context instanceof SubjectWallActivity) {
                                if (((SubjectWallActivity) context).refreshLayout != null) {
                                    ((SubjectWallActivity) context).refreshLayout.setEnabled(true);
                                }
                            }
                        }
                        return false;
                    }
                });
                // The card is added to the strip.
                linksLayout.addView(innerLinkTabletView);
            }

            // Old link strips are removed even when this message has no links.
            if (linksScroll.getChildCount() > 0) {
                linksScroll.removeAllViews();
            }
            // The strip is added only when it has cards.
            if (linksLayout.getChildCount() > 0) {
                linksScroll.addView(linksLayout);
            }

            // The avatar strip is emptied again before the replies section refills it.
            if (avatarContainer.getChildCount() > 0) {
                avatarContainer.removeAllViews();
            }

            // Time relative to now, from the created date.
            if (timeText != null) {
                timeText.setText(utils.formatRelativeDateTime(message.getCreatedAt()));
            }
            // Shows the edited marker only for edited messages.
            if (editedText != null) {
                if (message.isEdited()) {
                    editedText.setVisibility(View.VISIBLE);
                } else {
                    editedText.setVisibility(View.GONE);
                }
            }

            // embeddingCount of -1 or 0 hides the share count; 1 uses the singular string.
            if (message.embeddingCount != -1 && message.embeddingCount != 0) {
                shareCountText.setVisibility(View.VISIBLE);
                // Singular share string for exactly one.
                if (message.embeddingCount == 1) {
                    shareCountText.setText(message.embeddingCount + " " + context.getResources().getString(R.string.share_text));
                } else {
                    shareCountText.setText(message.embeddingCount + " "
                            + context.getResources().getString(R.string.shares_text));
                }
            } else {
                shareCountText.setVisibility(View.GONE);
            }

            // Avatars of the latest replies, at most three
            if (message.getReplies().size() > 0) {
                // Reply avatars: up to three, read from the end of the replies list.
                if (avatarContainer.getChildCount() > 0) {
                    avatarContainer.removeAllViews();
                }
                // commentPrompt is cleared, so only a row without replies holds one.
                commentPrompt = null;
                // A new list per bind, filled in the order the avatars are added.
                avatarUsers = new ArrayList<>();
                // A new Handler on the binding thread.
                handler = new Handler();
                repliesText.setVisibility(View.VISIBLE);
                // Avatars are 40 dp wide with a 5 dp right margin.
                avatarLayoutParams = new RelativeLayout.LayoutParams(utils.dpToPx(40), RelativeLayout.LayoutParams.MATCH_PARENT);
                avatarLayoutParams.setMargins(0, 0, utils.dpToPx(5), 0);
                int totalAnswers = message.getReplies().size();
                // The cap of three matches buildSummaryLines' three-slot array.
                int maxAnswers = totalAnswers > 3 ? 3 : totalAnswers;
                // With 5 replies, entries 4, 3 and 2 are taken, in that order; i - 1 then indexes
                // avatarUsers.
                for (int i = 1; i <= maxAnswers; i++) {
                    avatarUsers.add(message.getReplies().get(message.getReplies().size() - i));
                    View avatarView = LayoutInflater.from(context).inflate(R.layout.circular_image_container, null);
                    // Each avatar loads the reply author's profile image.
                    imageLoader.id(avatarView)
                            .image(TibbrUtils.extractUrlField(avatarUsers.get(i - 1).getUser().getProfileImageUrl(), 3), false, true, 0, 0);
                    avatarContainer.addView(avatarView, avatarLayoutParams);
                }
                try {
                    // The avatar count picks the summary: one updates at once, two or three start
                    // the delayed animation loop.
                    if (avatarContainer.getChildCount() == 1) {
                        updateAnswerSummary(avatarUsers);
                    } else if (avatarContainer.getChildCount() == 2) {
                        addDelayedSummary(avatarContainer, avatarUsers);
                    } else if (avatarContainer.getChildCount() == 3) {
                        showLatestAnswersDelayed(avatarContainer, avatarUsers);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The navigator is shown whenever replies exist.
                backgroundNavigator.setVisibility(View.VISIBLE);
            } else {
                // No replies: a small prompt replaces the avatars and opens the detail with the
                // reply flag true.
                backgroundNavigator.setVisibility(View.GONE);
                // The gallery count is reset here.
                imageCount = 0;
                LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParam.gravity = Gravity.CENTER_VERTICAL;
                // Gray 10 sp text, centred vertically.
                commentPrompt = new TextView(context);
                commentPrompt.setText(context.getResources().getString(R.string.be_the_first_to_comment_button));
                commentPrompt.setTextColor(context.getResources().getColor(R.color.dark_gray));
                commentPrompt.setTextSize(10.0F);
                commentPrompt.setLayoutParams(layoutParam);
                // Same routing as the reply button.
                commentPrompt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        if (context instanceof TabletMainActivity) {
                            if (osVersion >= 5.2F && AppSettings.getCurrentUrl()
                                    .equalsIgnoreCase(context.getResources().getString(R.string.filter_my_wall_menu_title))) {
                                ((TabletMainActivity) context).onMessageItemClick(position + 1, filterKey, true);
                            } else {
                                ((TabletMainActivity) context).onMessageItemClick(position, filterKey, true);
                            }
                        } else if (context instanceof UIPeopleWallScreen) {
                            ((UIPeopleWallScreen) context).openMessageDetail(position, true);
                        } else if (context instanceof SubjectWallActivity) {
                            SubjectWallActivity.noOp();
                        } else if (context instanceof UIGroupTabletScreen) {
                            ((UIGroupTabletScreen) context).openMessageDetail(position, true);
                        } else if (context instanceof UITabletMessageSearch) {
                            ((UITabletMessageSearch) context).openMessageDetail(position, true);
                        }
                    }
                });
                // The prompt is the only child of the strip.
                avatarContainer.addView(commentPrompt);
            }

            // The like count is painted from the model, and the listener sends a like or unlike
            // request.
            updateLikes();

            // toggleLike chooses the request from message.actions.
            likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    toggleLike(false);
                }
            });

            // The reply count with the multiple-reply icon, or a plain icon and no text for none.
            if (message.getRepliesCount() > 0) {
                replyButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_multiple_reply, 0, 0, 0);
                replyButton.setText("" + message.getRepliesCount());
            } else {
                replyButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_reply, 0, 0, 0);
                replyButton.setText("");
            }
            // The reply button opens the detail with the reply flag true, using the same position
            // rules as clickListener.
            replyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    if (context instanceof TabletMainActivity) {
                        if (osVersion >= 5.2F && AppSettings.getCurrentUrl()
                                .equalsIgnoreCase(context.getResources().getString(R.string.filter_my_wall_menu_title))) {
                            ((TabletMainActivity) context).onMessageItemClick(position + 1, filterKey, true);
                        } else {
                            ((TabletMainActivity) context).onMessageItemClick(position, filterKey, true);
                        }
                    } else if (context instanceof UIPeopleWallScreen) {
                        ((UIPeopleWallScreen) context).openMessageDetail(position, true);
                    } else if (context instanceof SubjectWallActivity) {
                        SubjectWallActivity.noOp();
                    } else if (context instanceof UIGroupTabletScreen) {
                        ((UIGroupTabletScreen) context).openMessageDetail(position, true);
                    } else if (context instanceof UITabletMessageSearch) {
                        ((UITabletMessageSearch) context).openMessageDetail(position, true);
                    }
                }
            });

            // Replies are not allowed on broadcast subjects
            try {
                // The reply button is hidden if any subject has broadcast scope. hasBroadcast is
                // reset for each subject until the first match breaks out.
                for (int i = 0; i < subjects.size(); i++) {
                    hasBroadcast = false;
                    if (((Subject2) subjects.get(i)).getScope().equalsIgnoreCase("broadcast")) {
                        hasBroadcast = true;
                        break;
                    }
                }
                if (hasBroadcast) {
                    replyButton.setVisibility(View.GONE);
                } else {
                    replyButton.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The star is painted from the model; a tap calls toggleStar without cache.
            updateStarIcon();

            // The current actions decide star or unstar.
            starButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    toggleStar(false);
                }
            });
            // The more-actions icon hands the row to the owner's listener.
            moreActionIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // Only this message is in the shared cache when the owner handles the action.
                    messageCache.clear();
                    messageCache.put(message.id, message);
                    // The listener must be set; it gets the row view, the message, the static
                    // apiClient and this holder.
                    listener.onItemAction(view, message, apiClient, TabletMessageViewHolder.this);
                }
            });
            // The actions layout stays hidden after a bind.
            actionsLayout.setVisibility(View.GONE);
        } catch (Exception e1) {
            // Any failure in the bind is printed; nothing is rethrown.
            e1.printStackTrace();
        }
    }

    /** Animate the between avatar */
    public final void animateSummaryAvatars(final LinearLayout contentLayout,
            final String[] contentLines) {
        // places to store the current positions
        final float[] startingYPosition = new float[contentLayout.getChildCount()];

        // Stores the x position of each non-text child; TextView children keep 0.
        for (int index = 0;
                index < contentLayout.getChildCount(); index++) {

            boolean isChildImage = false;

            // Anything not a TextView is cast to ImageView below.
            if (!(contentLayout.getChildAt(index) instanceof TextView)) {
                isChildImage = true;
            }
            if (isChildImage) {
                // Read at call time, so the layout must be done; the 2000 ms delay from the
                // callers allows that.
                startingYPosition[index] = ((ImageView) contentLayout.getChildAt(index)).getX();
            }
        }
        // Needs at least two children. iconImage slides from the first avatar's x to the second
        // over 2000 ms and stays there. The label then shows the second line; with three children
        // it slides on to the third after 5000 ms, with two it slides back. Either end calls this
        // method again, so the cycle repeats.
        if (contentLayout.getChildCount() > 1) {
            // The slide is horizontal: the y values are zero.
            slideAnimation = new TranslateAnimation(startingYPosition[0],
                    startingYPosition[1], 0, 0);
            slideAnimation.setDuration(2000);
            // make the animation stay in effect in it's final destination
            slideAnimation.setFillAfter(true);
            // iconImage is the view findViews binds as showActionsMenu.
            iconImage.startAnimation(slideAnimation);
            // The listener is set after the start; it still gets the end callback.
            slideAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // The label plays fadeIn, changes its text, then plays fadeOut.
                    avatarsLabel.startAnimation(fadeIn);
                    if (avatarUsers != null) {
                        // The second line exists only with two or more replies.
                        if (avatarUsers.size() > 1) {
                            String avatarLabelText = contentLines[1];
                            SpannableStringBuilder builder = new SpannableStringBuilder(
                                    Html.fromHtml(avatarLabelText));
                            int indexColon = builder.toString().indexOf(":");
                            builder.setSpan(highlightSpan, 0, indexColon,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            avatarsLabel.setText(builder);
                        }
                    }
                    // The later animation replaces the earlier one on the label.
                    avatarsLabel.startAnimation(fadeOut);
                    // Three avatars continue to the third; two go back to the first.
                    if (contentLayout.getChildCount() == 3) {
                        if (startingYPosition.length == 3) {
                            // From the second avatar to the third, after a 5000 ms start offset.
                            TranslateAnimation slideAnimation1 = new TranslateAnimation(
                                    startingYPosition[1], startingYPosition[2],
                                    0, 0);
                            slideAnimation1.setDuration(2000);
                            slideAnimation1.setFillAfter(true);
                            // start this after 5 seconds
                            slideAnimation1.setStartOffset(5000);
                            // Replaces the first slide on iconImage.
                            iconImage.startAnimation(slideAnimation1);
                            slideAnimation1
                                    .setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationEnd(
                                                Animation animation) {
                                            // The label shows the first line again at the end of
                                            // this leg.
                                            avatarsLabel
                                                    .startAnimation(fadeIn);
                                            if (avatarUsers != null) {
                                                // Display only first name on center avatar
                                                if (avatarUsers.size() > 0) {
                                                    String avatarLabelText = contentLines[0];
                                                    SpannableStringBuilder builder = new SpannableStringBuilder(
                                                            Html.fromHtml(avatarLabelText));
                                                    int indexColon = builder.toString().indexOf(":");
                                                    builder.setSpan(
                                                            highlightSpan, 0,
                                                            indexColon,
                                                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                                    avatarsLabel.setText(builder);
                                                }
                                            }
                                            // Restarts with the same layout and lines, reading
                                            // positions again.
                                            avatarsLabel.startAnimation(fadeOut);
                                            // delay and restart the animation
                                            animateSummaryAvatars(
                                                    contentLayout,
                                                    contentLines);

                                        }

                                        @Override
                                        public void onAnimationRepeat(
                                                Animation animation) {
                                        }

                                        @Override
                                        public void onAnimationStart(
                                                Animation animation) {
                                        }
                                    });

                        }
                    } else {
                        // Two avatars: slide back from the second to the first, after the same
                        // 5000 ms offset.
                        TranslateAnimation slideAnimation2 = new TranslateAnimation(
                                startingYPosition[1], startingYPosition[0], 0, 0);
                        slideAnimation2.setDuration(2000);
                        slideAnimation2.setFillAfter(true);
                        // start this after 5 seconds
                        slideAnimation2.setStartOffset(5000);
                        // Replaces the first slide.
                        iconImage.startAnimation(slideAnimation2);
                        slideAnimation2
                                .setAnimationListener(new Animation.AnimationListener() {

                                    @Override
                                    public void onAnimationEnd(
                                            Animation animation1) {
                                        avatarsLabel.startAnimation(fadeIn);
                                        if (avatarUsers != null) {
                                            // Display only first name on center avatar
                                            if (avatarUsers.size() > 0) {
                                                String avatarLabelText = contentLines[0];
                                                SpannableStringBuilder builder = new SpannableStringBuilder(
                                                        Html.fromHtml(avatarLabelText));
                                                int indexColon = builder.toString().indexOf(":");
                                                builder.setSpan(highlightSpan,
                                                        0, indexColon,
                                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                                avatarsLabel.setText(builder);
                                            }
                                        }
                                        // The label fades again before the restart.
                                        avatarsLabel.startAnimation(fadeOut);
                                        // delay and restart the animation
                                        animateSummaryAvatars(contentLayout,
                                                contentLines);
                                    }

                                    @Override
                                    public void onAnimationRepeat(
                                            Animation animation1) {
                                    }

                                    @Override
                                    public void onAnimationStart(
                                            Animation animation1) {
                                    }
                                });
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
        }

    }

    @Override
    public final void onText(String text) {
        // Both the like and the unlike menu texts call toggleLike, which chooses the request from
        // message.actions, not from the text. The reply text opens the detail with the reply flag,
        // or the reply box on the detail screen.
        if (text != null &&
                text.equalsIgnoreCase(context.getResources()
                        .getString(R.string.unlike_message_text))) {
            // User wants to unlike the message.
            toggleLike(false);
        } else if (text != null &&
                text.equalsIgnoreCase(context.getResources()
                        .getString(R.string.like_message_text))) {
            // User wants to like the message.
            toggleLike(false);
        }

        /* Open up message detail to view message original message. */
        if (text != null &&
                text.equalsIgnoreCase(context.getResources()
                        .getString(R.string.message_reply_text))) {
            // Same position rules as clickListener on the main activity.
            if (this.context instanceof TabletMainActivity) {
                // The 5.2 and my-wall check gives position + 1.
                if (osVersion >= 5.2f &&
                        AppSettings.getCurrentUrl().equalsIgnoreCase(
                                this.context.getResources().getString(
                                        R.string.filter_my_wall_menu_title))) {
                    ((TabletMainActivity) this.context).onMessageItemClick(
                            position + 1, this.filterKey, true);
                } else {
                    ((TabletMainActivity) this.context).onMessageItemClick(
                            position, this.filterKey, true);
                }
            } else if (this.context instanceof UIPeopleWallScreen) {
                ((UIPeopleWallScreen) this.context).openMessageDetail(position,
                        true);
            } else if (this.context instanceof SubjectWallActivity) {
                SubjectWallActivity.noOp();
            } else if (this.context instanceof UIGroupTabletScreen) {
                ((UIGroupTabletScreen) this.context).openMessageDetail(
                        position, true);
            } else if (this.context instanceof UITabletMessageSearch) {
                ((UITabletMessageSearch) this.context).openMessageDetail(
                        position, true);
            } else if (this.context instanceof UIMessageDetailScreen) {
                // In the thread itself the reply box opens.
                ((UIMessageDetailScreen) this.context).startReplyPost();
            }
        }
    }

    /** Sends a like or unlike request for the message. */
    public final void toggleLike(boolean shouldUseCache) {

        // The like button stays disabled, and the please-wait header is shown, until
        // messageHandler handles the result or failure code. "unlike" in actions sends a DELETE to
        // the unlike URL; otherwise a PUT goes to the like URL.
        commentButton
                .setEnabled(false);/* Disable button until request returns. */
        // show loading texts if the header is visible
        if (headerContainer != null) {
            // The header text is the please-wait string.
            this.headerTitle.setText(this.context.getResources().getString(
                    R.string.please_wait_text));
            this.headerContainer.bringToFront();
            this.headerContainer.setVisibility(View.VISIBLE);
        }

        // check if the message is already liked and toggle this state
        if (this.message.actions
                .contains(this.currentUserId)) {
            // A new task on each call, with this holder as delegate.
            currentUser = new RequestTask3(this.context);
            // True only on a retry from the certificate dialog.
            currentUser.useCache = shouldUseCache;
            currentUser.delegate = this;
            currentUser
                    .execute(
                            TibbrUtils.buildFullUrl(ApiUrls
                                    .buildUnlikeMessageUrl(this.message.id)),
                            "DELETE", this.context.getResources()
                                    .getString(R.string.unlike_message_text));

        } else {
            // The like request's last argument is the like text, which onRequestFinished compares
            // with the tag.
            currentUser = new RequestTask3(this.context);
            currentUser.useCache = shouldUseCache;
            currentUser.delegate = this;
            currentUser
                    .execute(TibbrUtils.buildFullUrl(ApiUrls
                            .buildLikeMessageUrl(this.message.id)),
                            "PUT", this.context.getResources()
                                    .getString(R.string.like_message_text));
        }
    }

    /**
     * Returns three slots of "fullName:content" in list order; slots past the list size stay null.
     * Callers pass at most three entries, matching the array size. It also makes a new blue
     * highlightSpan and the two fades that the summary code uses.
     */
    public final String[] buildSummaryLines(ArrayList<Message2> contentStrings) {

        // this is the common color for text in summary
        highlightSpan = new ForegroundColorSpan(Color.BLUE);
        // animation for making the popup text dismiss after 3 seconds.

        fadeIn = new AlphaAnimation(1.0f, 0.0f);
        // fadeIn goes from opaque to clear over 3000 ms.
        fadeIn.setDuration(3000);
        fadeOut = new AlphaAnimation(0.0f, 1.0f);
        fadeOut.setDuration(3000);
        // A fixed size of three, matching the avatar limit.
        String[] summaryLines = new String[3];

        // Each entry needs a user with a full name.
        for (int index = 0; index < contentStrings.size(); index++) {
            // The colon after the name marks where the highlight ends.
            summaryLines[index] = contentStrings.get(index).user.fullName
                    + ":" + contentStrings.get(index).content;
        }
        // The caller reads slot 0 and, with two or more entries, slot 1.
        return summaryLines;
    }

    /**
     * Sends a PUT to the unstar URL when "unstar" is in actions, else to the star URL when "star"
     * is. The tags "star" and "unstar" map to codes 5 and 6 in onRequestFinished.
     */
    protected final void toggleStar(boolean shouldUseCache) {
        // loading text if the header is visible
        if (headerContainer != null) {
            // Shows please-wait while the request runs; messageHandler hides it again.
            this.headerTitle.setText(this.context.getResources().getString(
                    R.string.please_wait_text));
            this.headerContainer.bringToFront();
            this.headerContainer.setVisibility(View.VISIBLE);
        }

        // A new task each time, with this holder as delegate.
        RequestTask3 starRequest = new RequestTask3(this.context);
        starRequest.useCache = shouldUseCache;
        starRequest.delegate = this;

        // Neither action present sends nothing.
        if (this.message.actions.contains("unstar")) {
            // Unstar the message
            starRequest
                    .execute(TibbrUtils.buildFullUrl(ApiUrls
                            .buildUnstarMessageUrl(this.message.id)),
                            "PUT", "unstar");
        } else if (this.message.actions.contains("star")) {
            // Star the message
            starRequest.execute(TibbrUtils.buildFullUrl(ApiUrls
                    .buildStarMessageUrl(this.message.id)),
                    "PUT", "star");
        }
    }

    /**
     * Failure path for every request this holder starts: like, star, RSVP, VIP and influence.
     */
    @Override
    public void onRequestFailed(Object error, IURLRequest request) {
        // Posts 0 first, so messageHandler hides the wait header and re-enables the like button.
        messageHandler.sendEmptyMessage(0);
        // Only an error with a request and a tag goes further.
        if (error != null && request != null && request.getRequestTag() != null) {
            // Only an Exception whose message contains "No peer certificate" gets a code, chosen
            // by tag: star 101, unstar 102, like 103, unlike 104, influence 106. Other failures
            // show nothing more.
            if (((Exception) error) != null &&
                    ((Exception) error).getMessage() != null) {
                if (((Exception) error).getMessage().contains(
                        "No peer certificate")
                        && request.getRequestTag().equals("star")) {
                    // Code 101 retries toggleStar from the dialog.
                    messageHandler.sendEmptyMessage(101);
                } else if (((Exception) error).getMessage().contains(
                        "No peer certificate")
                        && request.getRequestTag().equals("unstar")) {
                    messageHandler.sendEmptyMessage(102);
                } else if (((Exception) error)
                        .getMessage()
                        .contains("No peer certificate")
                        && request
                                .getRequestTag()
                                .equals(this.context.getResources()
                                        .getString(R.string.like_message_text))) {
                    messageHandler.sendEmptyMessage(103);
                } else if (((Exception) error)
                        .getMessage()
                        .contains("No peer certificate")
                        && request
                                .getRequestTag()
                                .equals(this.context.getResources()
                                        .getString(R.string.unlike_message_text))) {
                    messageHandler.sendEmptyMessage(104);
                } else if (((Exception) error).getMessage().contains(
                        "No peer certificate")
                        && request.getRequestTag().equals("GET_INFLUENCE_DATA")) {
                    messageHandler
                            .sendEmptyMessage(106);
                }
            }
        }
    }

    /**
     * Success path. Results are posted to messageHandler as codes rather than applied to views
     * here.
     */
    @Override
    public void onRequestFinished(IURLRequest request) {
        // A new Message for each result.
        Message message = new Message();
        Resources resources = this.context.getResources();

        // The tag decides the code: "star" 5, "unstar" 6, the like text 1, the unlike text 2, one
        // of rsvpStatuses actionRsvp, and "GET_INFLUENCE_DATA" the score update.
        String tag = request.getRequestTag();
        // handling response for star / unstar and like / unlike
        if (tag.equals("star")) {
            // Handled as actionStar.
            message.what = 5;
            messageHandler.sendMessage(message);
        } else if (tag.equals("unstar")) {
            message.what = 6;
            messageHandler.sendMessage(message);
        } else if (request.getRequestTag().equals(
                resources.getString(R.string.like_message_text))) {
            message.what = 1;
            messageHandler.sendMessage(message);
        } else if (request.getRequestTag().equals(
                resources.getString(R.string.unlike_message_text))) {
            message.what = 2;
            messageHandler.sendMessage(message);

            // influence score
        } else if (java.util.Arrays.asList(rsvpStatuses).contains(tag)) {
            // The status travels as msg.obj so messageHandler can move the count.
            message.what = actionRsvp;
            // The tag is the status string itself.
            message.obj = tag;
            messageHandler.sendMessage(message);
        } else if (tag != null && tag.equals("GET_INFLUENCE_DATA")) {

            try {
                // The body must be a JSONObject with current_score and last_score. A null score
                // counts as 0, so a current score of 52 with a null last score shows a gain of 52.
                JSONObject json = (JSONObject) request.getResponse().getBody();

                // getInt throws for a non-numeric value; the catch below prints it and posts
                // nothing.
                this.pendingOffsetX = json.isNull("current_score") ? 0
                        : json.getInt("current_score");
                this.pendingOffsetY = json.isNull("last_score") ? 0
                        : json.getInt("last_score");

                // update the UI
                messageHandler
                        .sendEmptyMessage(105);
            } catch (JSONException e) {
                // A bad body leaves the earlier scores shown.
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
