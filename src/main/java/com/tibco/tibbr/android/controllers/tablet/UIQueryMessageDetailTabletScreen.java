/*
 * Shows one query message as a two-page ViewPager, with the question fragment on page 0 and the
 * answer fragment on page 1. onCreate reads the source screen name and message id from the intent
 * extras, fetches the message from that screen's static cache and keeps its query id as
 * conversationId. The activity is the row handler for both fragments: onBind and onRelease flip a
 * reply panel in and out, and onItemAction and onDismiss do the same for an action panel. Each of
 * these, and every activity result, goes to the fragment chosen by the static currentTab that
 * onPageSelected keeps up to date. Permission results always go to the answer fragment's post
 * component.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters2.MessageListAdapter;
import com.tibco.tibbr.android.contracts.ItemActionHandler;
import com.tibco.tibbr.android.contracts.ItemClickHandler;
import com.tibco.tibbr.android.contracts.TextCallback;
import com.tibco.tibbr.android.controllers.helpers.tablet.ReplyActionsViews;
import com.tibco.tibbr.android.controllers.helpers.tablet.ViewBinder;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.permissions.PermissionHelper;
import com.tibco.tibbr.android.request2.MessageDetailLoadTask;
import com.tibco.tibbr.android.ui.AdjustableViews;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.views.tablet.TabletMessageViewHolder;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * A controller class for the tablet screen corresponding
 * to Query Message detail screen..
 *
 */
@SuppressWarnings("deprecation")
public class UIQueryMessageDetailTabletScreen extends FragmentActivity implements ViewPager.OnPageChangeListener,
                                                                   ViewBinder, 
                                                                   ItemActionHandler, 
                                                                   ItemClickHandler {
    private TextView titleText;
    private TibbrUtils utilityHelper;
    private ImageView backButton;
    public static HashMap sharedCache = new HashMap();
    /**
     * currentTab is static, so one value is shared by every instance and outlives this activity.
     * Panel calls, activity results and the title all follow it. onPageSelected changes it, and a
     * freshly created screen resets it to 0.
     */
    public static int currentTab = 0;
    /**
     * Holds the fragments in list order, so a pager position is also the tab index used by
     * currentTab.
     */
    TabPagerAdapter pagerAdapter;
    /**
     * Replaced in onCreate by the pager's restored instance when the activity is recreated, so it
     * always points at the fragment on screen.
     */
    public UIQueryQuestionDetailTabletFragment questionFragment;
    public UIQueryAnswerDetailTabletFragment answerFragment;
    public ViewPager viewPager;
    public Button newCommentButton;
    public Button newAnswerButton;
    private Animation slideInAnimation;
    /**
     * Last position passed to bindView.
     */
    private int pageIndex;
    private String screenName;
    private int messageId;
    /**
     * The query id of the loaded message, set in onCreate once the message is found.
     */
    public int conversationId;
    Message2 message;
    
    private int position;
    private int embeddedMessageId;
    
    public SlidingDrawer messageActionDrawer;
    public SlidingDrawer rsvpDrawer;
    public SlidingDrawer replyDrawer;
    public RelativeLayout slidingContainer;
    public ImageView cancelButton;
    
    
    private boolean replyClicked = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Only a fresh launch starts on the question tab. After recreation the static value from
        // before is kept, so routing follows the tab that was showing.
        if (savedInstanceState == null) {
            currentTab = 0;
        }
        setContentView(R.layout.query_message_detail_screen);
        
        this.utilityHelper = new TibbrUtils(this);
        
        final Resources resources = getResources();
        
        AppSettings.setCurrentUrl(resources.getString(R.string.profile_text));
      
        LinearLayout titleLayout = (LinearLayout) this.findViewById(R.id.titleBar);
        // bringToFront raises the title bar in its parent's drawing order, so overlapping siblings
        // in the layout do not cover it.
        titleLayout.bringToFront();
        this.titleText = (TextView) titleLayout.findViewById(R.id.screen_title_textView);
        // The starting title matches page 0. onPageSelected swaps it as the user pages.
        this.titleText.setText(resources.getString(R.string.question_tab));
    	this.backButton = (ImageView) titleLayout.findViewById(R.id.menuBackActionBar);
    	this.backButton.setVisibility(View.VISIBLE);
    	
    	this.newCommentButton = (Button) titleLayout.findViewById(R.id.newCommentPostButton);
    	this.newAnswerButton = (Button) titleLayout.findViewById(R.id.newAnswerPostButton);
    	
        // Any exception while reading extras is only printed, so fields not yet read keep their
        // defaults: null screenName, 0 for the ids and false for replyClicked.
        try {
            if(getIntent().getExtras() != null) {
                this.screenName = getIntent().getStringExtra("screen");
                this.messageId = getIntent().getExtras().getInt("messageId");
                this.replyClicked = getIntent().getExtras().getBoolean("isReplyClick");
                this.position = getIntent().getExtras().getInt("position");
                this.embeddedMessageId = getIntent().getExtras().getInt("embedded_message_id");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The source screen name chooses which screen's static map holds the message, keyed by
        // messageId. The match is exact and case-sensitive. For example, "UIQUESTIONSCREEN" and
        // "UIQUESTIONTABLETSCREEN" both read UIQuestionTabletScreen.messagesById. A name that
        // matches no branch leaves message null.
        if(this.screenName.contentEquals("UINotificationScreen"))
        	this.message = (Message2) MessageDetailLoadTask.cache.get(this.messageId);
        else if(this.screenName.contentEquals("UIMYWALLMESSAGES"))
        	this.message = UIMyWallTabletScreen.messageModelsById.get(this.messageId);
        else if(this.screenName.contentEquals("UIQUESTIONSCREEN"))
        	this.message = (Message2) UIQuestionTabletScreen.messagesById.get(this.messageId);
        else if(this.screenName.contentEquals("UIPRIVATEMESSAGESSCREEN"))
        	this.message = (Message2) UIPrivateMessagesTabletScreen.cache.get(this.messageId);
        else if(this.screenName.contentEquals("UICOMPANYSTREAM"))
        	this.message = (Message2) UICompanyStreamTabletScreen.messageCache.get(this.messageId);
        else if(this.screenName.contentEquals("UISTARREDMESSAGESSCREEN"))
        	this.message = (Message2) UIStarredMessagesTabletScreen.messageCache.get(this.messageId);
        else if(this.screenName.contentEquals("UICHATHISTORY"))
        	this.message = (Message2) UIChatHistoryTabletScreen.messageRegistry.get(this.messageId);
        else if(this.screenName.contentEquals("UIMENTIONMESSAGESCREEN"))
        	this.message = (Message2) UIMentionsMessagesTabletScreen.messageCache.get(this.messageId);
        else if(this.screenName.contentEquals("UIANNOUNCEMENTMESSAGESSCREEN"))
        	this.message = (Message2) UIAnnouncementMessagesTabletScreen.messageModels.get(this.messageId);
        else if(this.screenName.contentEquals("UIMESSAGENEARMESCREEN"))
        	this.message = (Message2) UIMessageNearByMeTabletScreen.modelMap.get(this.messageId);
        else if(this.screenName.contentEquals("UIFILTERMESSAGESCREEN"))
        	this.message = (Message2) UIFilterMessagesTabletScreen.messageCache.get(this.messageId);
        else if(this.screenName.contentEquals("SearchScreen4"))
        	this.message = UITabletMessagesSearchTab.messageMap.get(this.messageId);
        else if(this.screenName.contentEquals("UIUserWallScreenNew"))
        	this.message = (Message2) UIPeopleWallScreen.messageMap.get(this.messageId);
        else if(this.screenName.contentEquals("UISubjectWallScreen"))
        	this.message = (Message2) SubjectWallActivity.cache.get(this.messageId);
        else if(this.screenName.contentEquals("UILINKSPECIALIZEDSCREEN"))
        	this.message = (Message2) UILinkSpecializedScreen.cache.get(this.messageId);	
        else if(this.screenName.contentEquals("UIASSETSSPECIALIZEDSCREEN"))
        	this.message = (Message2) UIAssetsSpecializedScreen.entries.get(this.messageId);
        else if(this.screenName.contentEquals("UIASSETSRESOURCESSPECIALIZEDSCREEN"))
        	this.message = (Message2) UIAssetsResourcesSpecializedScreen.cache.get(this.messageId);
        else if(this.screenName.contentEquals("UIMYPROFILESCREEN"))
        	this.message = (Message2) UIMyProfileTabletScreen.messageCache.get(this.messageId);
        else if(this.screenName.contentEquals("UIGroupWallScreen"))
            this.message = (Message2) UIGroupTabletScreen.selectedMessages.get(this.messageId); 
        else if(this.screenName.contentEquals("UITRENDINGPOSTSSCREEN"))
            this.message = (Message2) TrendingPostsFragment.cache.get(this.messageId);
        else if(this.screenName.contentEquals("MESSAGEVIEWHOLDER"))
            this.message = (Message2) TabletMessageViewHolder.messageCache.get(this.messageId);
        else if(this.screenName.contentEquals("SHAREPOSTSCONTAINER"))
        	this.message = TabletMessageBundleHelper.messageMap.get(this.messageId);
        else if(this.screenName.contentEquals("TIBBR_MESSAGES_SEARCH"))
        	this.message = UITabletMessageSearch.messageMap.get(this.messageId);
        else if(this.screenName.contentEquals("UIVIPMESSAGES"))
        	this.message = (Message2) UIVIPTabletScreen.messageCache.get(this.messageId);
        else if(this.screenName.contentEquals("UIQUERYMESSAGESPOST"))
        	this.message = (Message2) TabletMessagePostComponent.queryDetailCache.get(this.messageId);
        else if(this.screenName.contentEquals("UIQUESTIONTABLETSCREEN"))
        	this.message = (Message2) UIQuestionTabletScreen.messagesById.get(this.messageId);
        
        // This needs a non-null message with a non-null query. The id is kept for the fragments'
        // use.
        this.conversationId = this.message.query.id;
        
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When this activity is the root of its task, finishing alone would leave the app.
                // So the main activity is started first, and then this screen finishes.
                if (isTaskRoot()) {
                    TibbrUtils.startMainActivity(UIQueryMessageDetailTabletScreen.this);
                }
                finish();
            }
        });
        
        messageActionDrawer = (SlidingDrawer) this.findViewById(R.id.messageActionSlidingDrawer);
        
        replyDrawer = (SlidingDrawer) this.findViewById(R.id.slidingDrawerReplyScreen);
        
        rsvpDrawer = (SlidingDrawer) this.findViewById(R.id.rsvpSlidingDrawer);
        
        slidingContainer = (RelativeLayout) this.findViewById(R.id.slidingContainer);
        
        cancelButton = (ImageView) this.findViewById(R.id.cancelButton);
        
        // The add order fixes the page indices: 0 is the question and 1 is the answer. onBind,
        // onItemAction, onRelease, onDismiss, onPageSelected and onActivityResult all assume these
        // indices.
        List<Fragment> fragments = new Vector<Fragment>();
        this.questionFragment = (UIQueryQuestionDetailTabletFragment) Fragment.instantiate(this, UIQueryQuestionDetailTabletFragment.class.getName());
        // Each fragment is handed its title-bar button before it is attached, so it can drive that
        // button itself.
        this.questionFragment.sendButton = newCommentButton;
        this.answerFragment = (UIQueryAnswerDetailTabletFragment) Fragment.instantiate(this, UIQueryAnswerDetailTabletFragment.class.getName());
        this.answerFragment.actionButton = newAnswerButton;
        fragments.add(this.questionFragment);
        fragments.add(this.answerFragment);        
        this.pagerAdapter = new TabPagerAdapter(
                super.getSupportFragmentManager(), fragments);

        this.viewPager = (ViewPager) super.findViewById(R.id.viewpager);
        this.viewPager.setAdapter(this.pagerAdapter);
        // On recreation the FragmentManager already holds restored fragments, and the new
        // instances made above are never shown. Between startUpdate and finishUpdate,
        // instantiateItem returns the fragment already stored for each position. That points the
        // fields at the live fragments, which then get the title buttons again, since restored
        // instances lack them.
        if (savedInstanceState != null) {
            this.pagerAdapter.startUpdate(this.viewPager);
            this.questionFragment = (UIQueryQuestionDetailTabletFragment) this.pagerAdapter.instantiateItem(this.viewPager, 0);
            this.answerFragment = (UIQueryAnswerDetailTabletFragment) this.pagerAdapter.instantiateItem(this.viewPager, 1);
            this.pagerAdapter.finishUpdate(this.viewPager);
            this.questionFragment.sendButton = newCommentButton;
            this.answerFragment.actionButton = newAnswerButton;
        }
        // The listener is set only after both fragment fields are final, because onPageSelected
        // dereferences both of them.
        this.viewPager.setOnPageChangeListener(this);
    }

    /**
     * Opens the reply panel in the fragment of the current tab. That fragment's autoScroll works
     * as an open flag: true means closed. It is set false once the panel shows, so repeated calls
     * do nothing until onRelease sets it back. Any exception is printed and the panel stays
     * as it was.
     */
    @Override
	public void onBind(View paramView, Message2 paramMessage, MessageListAdapter paramMessageListAdapter, TextCallback paramTextCallback) {
	    
    	try{
    		// currentTab 0 routes to the question fragment and 1 to the answer fragment. Any other
    		// value does nothing.
    		if(this.currentTab == 0){
      		  	try{
      		  		if(this.questionFragment.autoScroll){
      		  			// The row height is kept in flipIndex and given to ReplyActionsViews.
      		  			// onRelease resets it to 0.
      		  			this.questionFragment.flipIndex = paramView.getHeight();
      		  			this.questionFragment.replyPanel = paramView;
      		  			this.questionFragment.flipper = ((ViewFlipper)this.questionFragment.replyPanel.findViewById(R.id.tibReplyViewFlipper));
      		  			RelativeLayout localRelativeLayout = (RelativeLayout)this.questionFragment.replyPanel.findViewById(R.id.backReplyActionView);
      		  			// The back face is cleared first, so binding the same row again replaces
      		  			// its ReplyActionsViews instead of stacking a second one.
      		  			localRelativeLayout.removeAllViews();
      		  			// The fragment's context is cast to this activity, so the fragment must be
      		  			// attached to this screen for the cast to succeed.
      		  			localRelativeLayout.addView(new ReplyActionsViews(this.questionFragment.context, this.questionFragment.flipIndex, paramMessage, paramMessageListAdapter, (UIQueryMessageDetailTabletScreen) this.questionFragment.context, paramTextCallback));
      		  			// The new face slides in from the left while the row holds still.
      		  			// onRelease uses the reverse pair, hold and right_out, with
      		  			// showPrevious.
      		  			this.questionFragment.flipper.setInAnimation(this.questionFragment.context, R.anim.left_in);
      		  			this.questionFragment.flipper.setOutAnimation(this.questionFragment.context, R.anim.hold);
      		  			this.questionFragment.flipper.showNext();
      		  			this.questionFragment.autoScroll = false;
      		  		}
      			}catch(Exception e){
      				e.printStackTrace();
      			}
      		}else if(this.currentTab == 1){
      		  	// Same steps as the question branch, applied to the answer fragment's fields.
      		  	try{
      		  		if(this.answerFragment.autoScroll){
      		  			this.answerFragment.flipIndex = paramView.getHeight();
      		  			this.answerFragment.replyPanel = paramView;
      		  			this.answerFragment.flipper = ((ViewFlipper)this.answerFragment.replyPanel.findViewById(R.id.tibReplyViewFlipper));
      		  			RelativeLayout localRelativeLayout = (RelativeLayout)this.answerFragment.replyPanel.findViewById(R.id.backReplyActionView);
      		  			localRelativeLayout.removeAllViews();
      		  			localRelativeLayout.addView(new ReplyActionsViews(this.answerFragment.context, this.answerFragment.flipIndex, paramMessage, paramMessageListAdapter, (UIQueryMessageDetailTabletScreen) this.answerFragment.context, paramTextCallback));
      		  			this.answerFragment.flipper.setInAnimation(this.answerFragment.context, R.anim.left_in);
      		  			this.answerFragment.flipper.setOutAnimation(this.answerFragment.context, R.anim.hold);
      		  			this.answerFragment.flipper.showNext();
      		  			this.answerFragment.autoScroll = false;
      		  		}
      			}catch(Exception e){
      				e.printStackTrace();
      			}
      		}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	
	}
    

	/**
	 * Same flow as onBind, but on the action flipper, with isEnabled as the guard: true
	 * means the action panel is closed. The two inner branches differ only in the screen name
	 * given to AdjustableViews: "UIMYWALLMESSAGES" when the fragment came from that screen, null
	 * otherwise.
	 */
	@Override
	public void onItemAction(View paramView, Message2 paramMessage, MessageListAdapter paramMessageListAdapter, TextCallback paramTextCallback) {
		
		// Routed by currentTab like onBind. A row from the other page is ignored while its flag is
		// not true.
		if(this.currentTab == 0){
	  		if(this.questionFragment.isEnabled){
	    		this.questionFragment.pendingView = paramView;
	    		this.questionFragment.secondFlipper = ((ViewFlipper)this.questionFragment.pendingView.findViewById(R.id.tibViewFlipper));
	        	RelativeLayout localRelativeLayout = (RelativeLayout)this.questionFragment.pendingView.findViewById(R.id.backActionView);
	    		
	        	// The action face is emptied before the new AdjustableViews is added, so reopening
	        	// a row shows only one set of actions.
	        	localRelativeLayout.removeAllViews();
	    		if(questionFragment.screenName.contentEquals("UIMYWALLMESSAGES")){
	    			paramView.getHeight();
	    			AdjustableViews localAdjustableViews = new AdjustableViews(this.questionFragment.context, paramMessage, paramMessageListAdapter, paramTextCallback, (UIQueryMessageDetailTabletScreen) this.questionFragment.context, "UIMYWALLMESSAGES");
    	    		localAdjustableViews.setSetNumColumnsForMessageDetail();
	    			localRelativeLayout.addView(localAdjustableViews);
	    		}else{
	    			paramView.getHeight();
	    			AdjustableViews localAdjustableViews = new AdjustableViews(this.questionFragment.context, paramMessage, paramMessageListAdapter, paramTextCallback, (UIQueryMessageDetailTabletScreen) this.questionFragment.context, null);
    	    		localAdjustableViews.setSetNumColumnsForMessageDetail();
	    			localRelativeLayout.addView(localAdjustableViews);
	    		}
	    		this.questionFragment.secondFlipper.setInAnimation(this.questionFragment.context, R.anim.left_in);
	    		this.questionFragment.secondFlipper.setOutAnimation(this.questionFragment.context, R.anim.hold);
	    		// showNext turns the row to its action face. Setting isEnabled false then blocks
	    		// further openings until onDismiss.
	    		this.questionFragment.secondFlipper.showNext();
	    		this.questionFragment.isEnabled = false;
	    	}
		}else if(this.currentTab == 1){
	  		// Same steps as the question branch, using the answer fragment's pendingView,
	  		// secondFlipper and screenName.
	  		if(this.answerFragment.isEnabled){
	    		this.answerFragment.pendingView = paramView;
	    		this.answerFragment.secondFlipper = ((ViewFlipper)this.answerFragment.pendingView.findViewById(R.id.tibViewFlipper));
	        	RelativeLayout localRelativeLayout = (RelativeLayout)this.answerFragment.pendingView.findViewById(R.id.backActionView);
	    		
	        	localRelativeLayout.removeAllViews();
	    		if(answerFragment.screenName.contentEquals("UIMYWALLMESSAGES")){
	    			paramView.getHeight();
	    			AdjustableViews localAdjustableViews = new AdjustableViews(this.answerFragment.context, paramMessage, paramMessageListAdapter, paramTextCallback, (UIQueryMessageDetailTabletScreen) this.answerFragment.context, "UIMYWALLMESSAGES");
    	    		localAdjustableViews.setSetNumColumnsForMessageDetail();
	    			localRelativeLayout.addView(localAdjustableViews);
	    		}else{
	    			paramView.getHeight();
	    			AdjustableViews localAdjustableViews = new AdjustableViews(this.answerFragment.context, paramMessage, paramMessageListAdapter, paramTextCallback, (UIQueryMessageDetailTabletScreen) this.answerFragment.context, null);
    	    		localAdjustableViews.setSetNumColumnsForMessageDetail();
	    			localRelativeLayout.addView(localAdjustableViews);
	    		}
	    		this.answerFragment.secondFlipper.setInAnimation(this.answerFragment.context, R.anim.left_in);
	    		this.answerFragment.secondFlipper.setOutAnimation(this.answerFragment.context, R.anim.hold);
	    		this.answerFragment.secondFlipper.showNext();
	    		this.answerFragment.isEnabled = false;
	    	}
		}
	}

	/**
	 * GONE, unlike INVISIBLE, also frees the space the two title-bar buttons held.
	 */
	public void hideNewPostButtons(){
		this.newCommentButton.setVisibility(Button.GONE);
		this.newAnswerButton.setVisibility(Button.GONE);
	}
	/**
	 * Closes the reply panel only if it is open and a panel view was stored. Resetting autoScroll
	 * and flipIndex lets the next onBind open it again.
	 */
	@Override
	public void onRelease() {
		
		if(this.currentTab == 0){
	  		// The replyPanel check means onRelease does nothing if onBind never stored a panel,
	  		// even when autoScroll is false.
	  		if((!(this.questionFragment.autoScroll)) && (this.questionFragment.replyPanel != null)){
	    		this.questionFragment.flipper.setInAnimation(this.questionFragment.context, R.anim.hold);
	    		this.questionFragment.flipper.setOutAnimation(this.questionFragment.context, R.anim.right_out);
	    		// showPrevious returns the flipper to the row's front face, reversing the showNext
	    		// done in onBind.
	    		this.questionFragment.flipper.showPrevious();
	    		this.questionFragment.autoScroll = true;
	    		// Clearing flipIndex drops the row height stored by onBind. The next onBind
	    		// measures it again.
	    		this.questionFragment.flipIndex = 0;
	    	}
		}else if(this.currentTab == 1){
	  		if((!(this.answerFragment.autoScroll)) && (this.answerFragment.replyPanel != null)){
	    		this.answerFragment.flipper.setInAnimation(this.answerFragment.context, R.anim.hold);
	    		this.answerFragment.flipper.setOutAnimation(this.answerFragment.context, R.anim.right_out);
	    		this.answerFragment.flipper.showPrevious();
	    		this.answerFragment.autoScroll = true;
	    		this.answerFragment.flipIndex = 0;
	    	}
		}
	}

    /**
     * Mirror of onRelease for the action panel. It acts only when isEnabled is false and a
     * pendingView exists, then sets isEnabled back to true.
     */
    @Override
    public void onDismiss() {
    	// Routed by currentTab, so it closes the action panel only on the page now showing.
    	if(this.currentTab == 0){
	  		if(!this.questionFragment.isEnabled && this.questionFragment.pendingView != null){
	    		this.questionFragment.secondFlipper.setInAnimation(this.questionFragment.context, R.anim.hold);
	    		this.questionFragment.secondFlipper.setOutAnimation(this.questionFragment.context, R.anim.right_out);
	    		// Returns secondFlipper to the row face shown before onItemAction. isEnabled true
	    		// lets the next onItemAction open it again.
	    		this.questionFragment.secondFlipper.showPrevious();
	    		this.questionFragment.isEnabled = true;
	    	}
		}else if(this.currentTab == 1){
	  		if(!this.answerFragment.isEnabled && this.answerFragment.pendingView != null){
	    		this.answerFragment.secondFlipper.setInAnimation(this.answerFragment.context, R.anim.hold);
	    		this.answerFragment.secondFlipper.setOutAnimation(this.answerFragment.context, R.anim.right_out);
	    		this.answerFragment.secondFlipper.showPrevious();
	    		this.answerFragment.isEnabled = true;
	    	}
		}
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    
	@Override
	public void bindView(int arg0, View arg1) {

        // Stores the position the caller reports for this view.
        this.pageIndex = arg0;

        // The animation is loaded again on each call, so every bound view gets its own Animation
        // instance to run.
        this.slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_up);
        arg1.startAnimation(this.slideInAnimation);

        // Makes the bound view take touch and focus events itself.
        arg1.setClickable(true);
        arg1.setFocusable(true);
	}

	@Override
	public void onPageSelected(int arg0) {

		// Leaving a page hides the keyboard of the other fragment's post component. currentTab is
		// then updated, so later panel calls, activity results and the title follow the visible
		// page. Positions other than 0 and 1 change nothing.
		if(arg0 == 0){
			// Set the title type
			titleText.setText(getResources().getString(R.string.question_tab));			
			this.answerFragment.postComponent.hideKeyboardNow();
			this.currentTab = 0;
		}else if(arg0 == 1){
			// The answer page's title reuses the message_answer_button string, not a separate tab
			// title.
			titleText.setText(getResources().getString(R.string.message_answer_button));			
			this.questionFragment.postComponent.hideKeyboardNow();
			this.currentTab = 1;
		}

		// Each page change is written to standard output.
		System.out.println("onPageSelected: " + arg0);
		
	}
	/**
	 * Required by OnPageChangeListener. Scroll progress is not used here.
	 */
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	/**
	 * Required by OnPageChangeListener. Scroll state is not used here.
	 */
	@Override
	public void onPageScrollStateChanged(int arg0) {

	}
	
	/**
	 * FragmentPagerAdapter keeps each created fragment in the FragmentManager under a tag built
	 * from the pager id and position. getItem runs only when no fragment is stored for that
	 * position, which is why onCreate can recover restored fragments through instantiateItem.
	 */
	@SuppressWarnings("rawtypes")
	public final class TabPagerAdapter extends FragmentPagerAdapter {

		private List<Fragment> fragments;

		public TabPagerAdapter(FragmentManager paramFragmentManager, List<Fragment> arg2) {

			super(paramFragmentManager);
			// The caller's list is kept as given, so its order decides which fragment each
			// position returns.
			this.fragments = arg2;

		}

		@Override
		public Fragment getItem(int arg0) {

			// A position outside the list throws, and the pager asks only for positions below
			// getCount.
			return this.fragments.get(arg0);

		}

		@Override
		public int getCount() {

			// Always 2 here, because onCreate passes exactly the question and answer fragments.
			return this.fragments.size();

		}

		/**
		 * These fixed labels differ from the screen titles that onPageSelected sets. Any position
		 * past 1 gets an empty string.
		 */
		@Override
		public CharSequence getPageTitle(int arg0) {
			String title = "";
			switch (arg0) {

				case 0:
					title = "Recent";
					break;
				case 1:
					title = "About";
					break;				

			}
			return title;
		}

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A result goes only to the fragment of the current tab. A request started on one page is
		// therefore handled by whichever page is showing when the result arrives.
		if (this.currentTab == 0) {
			questionFragment.onActivityResult(requestCode, resultCode, data);
        }
		else if(this.currentTab == 1){
			answerFragment.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	 @Override
	    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	        // The codes handled here must match the ones used when permission was requested. Every
	        // granted case acts on the answer fragment's post component, whichever tab is showing.
	        switch (requestCode) {
	            case 126:
	                // Codes 126 and 127 need every requested permission granted. Otherwise
	                // PermissionHelper shows the denied ones.
	                if (PermissionHelper.allGranted(grantResults)) {
	                    this.answerFragment.postComponent.captureImage();
	                } else {
	                    PermissionHelper.showDeniedPermissions(this, permissions);
	                }
	                break;
	            case 127:
	                if (PermissionHelper.allGranted(grantResults)) {
	                    this.answerFragment.postComponent.openVideoCapture();
	                } else {
	                    PermissionHelper.showDeniedPermissions(this, permissions);
	                }
	                break;
	            case 129:
	                // Codes 129 and 130 check only the first result. An empty result array with an
	                // empty permissions array shows nothing.
	                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                    this.answerFragment.postComponent.openFileExplorer();
	                } else if (permissions.length > 0) {
	                    PermissionHelper.showDeniedIfNotGranted(this, permissions[0], R.string.activity_query_details_write_media_permission_denied, 2);
	                }
	                break;
	            case 130:
	                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                    this.answerFragment.postComponent.openGallery();
	                } else if (permissions.length > 0) {
	                    PermissionHelper.showDeniedIfNotGranted(this, permissions[0], R.string.activity_query_details_write_media_permission_denied, 2);
	                }
	                break;
	            default:
	                // Codes not handled here go to the default handling of the FragmentActivity
	                // superclass.
	                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	                break;
	        }
	    }
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// No fields of this activity are saved. On recreation, onCreate rebuilds them from the
		// same intent, and the FragmentManager restores the fragments.
		super.onSaveInstanceState(outState);

	}


}
