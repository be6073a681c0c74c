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
import com.tibco.tibbr.android.ui.FlowLayout;
import com.tibco.tibbr.android.ui.LinkEnabledTextView;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds the views of one message row in the tablet lists. It opens the message's detail screen on
 * click, and applies like, star and influence updates through messageHandler.
 */
public class TabletMessageViewHolder implements IRequestDelegate, TextCallback {

	/**
	 * These static fields are shared by every holder instance.
	 */
	public static MessageListAdapter messageAdapter;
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
	public Message2 message;
	public int position;
	public RelativeLayout eogContainer;
	/**
	 * Marked transient, so Java serialization leaves the Context out.
	 */
	public transient Context context;
	public ImageView thumbnailImage;
	public LinkEnabledTextView firstLikerView;
	public LinkEnabledTextView secondLikerView;
	public LinkEnabledTextView moreLikesView;
	public TextView likeText2;
	public TextView likedByText2;
	PutRequestTask2 detailsHolder;
	private ArrayList<User> likeEntries;
	private ArrayList<String> imageUrls;
	private String[] labelValues;
	private String[] displayImageUrls;
	private ImageGalleryAdapter filterHelper;
	private int imageCount;
	ArrayList<Message2> messages;
	private Handler handler;
	private ImageView fileIconView;
	private TextView fileNameView;
	private TextView fileSizeView;
	private RequestTask3 currentUser;
	private boolean isLoading;
	private RelativeLayout.LayoutParams avatarLayoutParams;
	private ImageView[] iconViews;
	private TextView commentPrompt;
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
	public float osVersion;
	public HorizontalScrollView attachmentScroll;
	public TextView followText2;
	public TextView unfollowText2;
	public ImageView deleteIcon;
	public ImageView flagIcon;
	public ImageView iconImage2;
	private RelativeLayout headerContainer;
	private TextView headerTitle;
	private int influenceScore;
	private String thumbnailUrl;
	private ArrayList<String> pendingIDs;
	private boolean hasBroadcast;
	ForegroundColorSpan highlightSpan;
	AlphaAnimation fadeIn;
	AlphaAnimation fadeOut;
	TranslateAnimation slideAnimation;
	private int pendingOffsetX;
	private int pendingOffsetY;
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
	AppSettings appSettings = AppSettings.getInstance();
	public boolean isVisible = true;
	/**
	 * 3000 ms is three seconds.
	 */
	private final long refreshIntervalMs = 3000L;
	private int currentIndex = -1;
	boolean isExpanded = false;
	public String filterKey = null;
	public ArrayList<Attachment> assets = new ArrayList<Attachment>();
	public ArrayList<FileResource> comments = new ArrayList<FileResource>();

	/** message codes handled by messageHandler */
	final int actionLike = 1;
	/**
	 * Action codes 1, 2, 5 and 6 share one handler with codes 101 to 106, so the two ranges must
	 * not overlap.
	 */
	final int actionUnlike = 2;
	final int actionStar = 5;
	final int actionUnstar = 6;

	private ArrayList<String> pendingKeys = new ArrayList<String>();

	private final int codeLoadLikes = 101;
	private final int codeLoadStars = 102;
	private final int codeLoadShares = 103;
	private final int codeLoadComments = 104;
	private final int codeUpdateInfluence = 105;
	private final int codeLoadTags = 106;
	private String currentUserId = "unlike";
	public final String simpleName = TabletMessageViewHolder.class.getSimpleName();
	
	/**
	 * Opens the detail view for this row, dispatched on the type of context. A context of any
	 * other type does nothing.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public final void onClick(View v) {
			// The listener is dismissed before any navigation, whichever context type follows.
			if(listener != null) listener.onDismiss();
			if(context instanceof TabletMainActivity)
			{
				// Item clicks are ignored while the arc menu button is pressed.
				if(!((TabletMainActivity)context).arcMenuButton.isPressed())
				{
					// On the My Wall filter, when osVersion is 5.2 or higher, the main activity is
					// given position + 1 rather than the holder's position, so the two indexes
					// differ by one there.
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
				if(((SubjectWallActivity)context).screenHelper.subjectWallScreen != null){
					UISubjectWallTabletScreenNew subjectWallTabletScreen = ((SubjectWallActivity)context).screenHelper.subjectWallScreen;
					// Read once, so the adapter lookup and the "position" extra use the same
					// index.
					int position = TabletMessageViewHolder.this.position;
					// position must be within the grid adapter's range. getItem's result is cast
					// to Message2.
					subjectWallTabletScreen.lastMessageModel=(Message2)	subjectWallTabletScreen.gridView.getAdapter().getItem(position);
					 if(subjectWallTabletScreen.lastMessageModel!=null)
					 {


						 // messageType must be non-null, because equalsIgnoreCase is called on it.
						 if(!subjectWallTabletScreen.lastMessageModel.messageType.equalsIgnoreCase("query"))
						 {

							 Intent intent = new Intent(subjectWallTabletScreen.context,UIMessageDetailScreen.class);
							 Bundle extras = new Bundle();
								// The cache is cleared before the put, so it holds only this one
								// message, keyed by its id. SubjectWallActivity.cache is then
								// pointed at this same map, not a copy.
								UISubjectWallTabletScreenNew.cache.clear();
								UISubjectWallTabletScreenNew.cache.put(subjectWallTabletScreen.lastMessageModel.id,subjectWallTabletScreen.lastMessageModel);
								SubjectWallActivity.cache = UISubjectWallTabletScreenNew.cache;
								extras.putInt("position", position);
							 extras.putInt("messageId", subjectWallTabletScreen.lastMessageModel.id);
							 extras.putString("screen", "UISubjectWallScreen");
							 extras.putBoolean("isReplyClick", false);
							 intent.putExtras(extras);
							 // Request code 11 is shared by both detail screens and both wall
							 // types.
							 subjectWallTabletScreen.startScreenForResult(intent, 11);	
						 }else{
							 // Query messages are marked read and their flags cleared on the model
							 // itself before the query detail screen opens. The cache holds that
							 // same object, so both see the change.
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
								subjectWallTabletScreen.startScreenForResult(intent, 11);
								new HashMap<String, String>().put("parent_id", String.valueOf(AppSettings.getLoggedInUserId()));

								AppSettings.getInstance();

							 }
					 }
				}
				else if(((SubjectWallActivity)context).screenHelper.subjectAnnoucementScreen != null){
					UISubjectAnnoucementTabletScreenNew subjectAnnouncementTabletScreen = ((SubjectWallActivity)context).screenHelper.subjectAnnoucementScreen;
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
							subjectAnnouncementTabletScreen.startScreenForResult(intent, 11);	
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
							subjectAnnouncementTabletScreen.startScreenForResult(intent, 11);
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
		@Override
		public final void handleMessage(Message msg) {

			super.handleMessage(msg);
			// Every message, whatever its code, hides the header container and re-enables the
			// comment button first.
			if(headerContainer != null) headerContainer.setVisibility(View.GONE);
			if(commentButton!=null) commentButton.setEnabled(true);

			ArrayList<User> likeList = null;
			// Built from the stored logged-in user's details. Only the like case adds it to the
			// likers list.
			User user = new User();
				user.id = AppSettings.getLoggedInUserId();
				user.firstName = AppSettings.getUserFirstName();
				user.lastName = AppSettings.getUserLastName();
				user.login = AppSettings.getUserName();	
				user.profileImageUrl=AppSettings.getLoggedInUserProfileImage();
			
			switch (msg.what) {
			case actionLike:

				// This is the message's own likers list, so the add changes the model in place. It
				// must be non-null.
				likeList = message.likers;

				likeList.add(user);

				// Swaps the available action so the next tap sends the opposite request.
				message.actions.remove("like");
				message.actions.add("unlike");

				message.likesCount++;
				
				updateLikes();
				updateLikersView();
				break;

			case actionUnlike:

				// Removes the likers whose id matches the logged-in user.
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

			case actionStar:

				
				// Starring only swaps the action strings. No count is kept.
				message.actions.remove("star");
				message.actions.add("unstar");
				updateStarIcon();
				break;

			case actionUnstar:
				message.actions.remove("unstar");
				message.actions.add("star");
				updateStarIcon();	
				break;			
				
			// The load codes 101 to 106 reach this handler only to report errors. Each shows the
			// certificate error dialog for its own code.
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
				
			// Uses pendingOffsetX and pendingOffsetY, so those fields must be set before this code
			// is sent.
			case codeUpdateInfluence:
				updateInfluence(pendingOffsetX, pendingOffsetY);
				break;
				
			case codeLoadTags:
				showCertificateErrorDialog(codeLoadTags);
				break;

			default:
				break;
			}
			
		}
	};

	public TibbrUtils utils;

	/**
	 * Only the utils object is created here. The context field must be assigned separately before
	 * clicks or updateInfluence use it.
	 */
	public TabletMessageViewHolder(Context context) {
		//create a util instance
		this.utils = new TibbrUtils(context);

	}

	/**
	 * Shows offsetX as the score and offsetX - offsetY as the last-week change, with a negative
	 * change shown as 0. For example, 120 and 95 show 25, while 80 and 95 show 0.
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

}
