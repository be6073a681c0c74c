/*
 * Shows one question message on two swipeable pages, with the question fragment on page 0 and the
 * answer fragment on page 1. onCreate reads the caller's screen name and message id from the
 * intent extras and looks the message up in that caller's static cache. Only when the message is
 * found does it build both fragments, hand them the title-bar buttons and wire the pager; the
 * isAnswerDetailScreen extra opens it on the answer page. The static currentPage, kept in step by
 * onPageSelected, decides which fragment receives activity results and permission retries. On
 * back, the answer count can be returned as the result, and some callers' caches are cleared.
 */
package com.tibco.tibbr.android.controllers;

import android.content.Intent;
import android.content.pm.PackageManager;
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

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.apps.files.UIFileActivityNew;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.controllers.helpers.tablet.ViewBinder;
import com.tibco.tibbr.android.controllers.tablet.UIMyWallTabletScreen;
import com.tibco.tibbr.android.controllers.tablet.UIQuestionTabletScreen;
import com.tibco.tibbr.android.controllers.tablet.UISubjectWallTabletScreenNew;
import com.tibco.tibbr.android.permissions.PermissionHelper;
import com.tibco.tibbr.android.request.NotificationReplyTask;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.views.MessageViewHolder;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Registered in onCreate as the pager's page-change listener, so page switches arrive in
 * onPageSelected; as a ViewBinder, bindView animates a bound view into place.
 */
public class UIQueryMessageDetailScreen extends FragmentActivity 
                               implements ViewPager.OnPageChangeListener, ViewBinder
{


    
    public static HashMap messageMap = new HashMap();         
/**
 * Static, so it is shared by every instance; onCreate resets it to 0. 0 means the question
 * page and 1 the answer page. Activity results and permission retries are routed by this value to
 * the fragment being shown.
 */
public static int currentPage = 0;   
    /**Holds the message selected on the calling screen**/
    Message2 selectedMessage ;
    /**
     * Created in onCreate only when the message is found, and stays null otherwise, like the pager
     * and both fragments.
     */
    QueryPagerAdapter pagerAdapter;
    public ViewPager viewPager;
    // fragments
public UIQueryQuestionDetailFragment questionFragment;
/**
 * Both fragments stay null when onCreate finds no message; onBackPressed checks answerFragment for
 * that case before using it.
 */
public UIQueryAnswerDetailFragment answerFragment;
    
    /**Screen Title**/
    private TextView titleTextView;
    /**
     * Its click listener calls finish directly, so leaving through it skips onBackPressed: no
     * answer count is returned and no caller cache is cleared.
     */
    public ImageView menuBackButton;
    
    private TibbrUtils appUtils;
    private Animation slideInAnimation;
    private int pagePosition;
    
    
    // message action drawer
    public SlidingDrawer messageActionDrawer;
    /**
     * Taken from the title bar in onCreate and handed to the question fragment as attachButton;
     * newAnswerButton goes to the answer fragment as replyButton.
     */
    public Button newCommentButton;
    
    // answer reply
    public Button newAnswerButton;
    /**
     * The drawers, sliding container and cancel button are looked up in onCreate only when the
     * message is found, and are public so the fragments can reach them.
     */
    public SlidingDrawer rsvpDrawer;
    public SlidingDrawer replyDrawer;
    public RelativeLayout slidingContainer;
    public ImageView cancelButton;
    
    /// set the position in the arraylist for the calling screen
    private int position;
    /**
     * Taken from the "screen" extra; it chooses which static cache onCreate reads the message
     * from.
     */
    private String screenName;
    public int selectedId;
    /** Number of answers shown in the answer tab title. */
    public int answerCount;
    /**
     * Key into the caller's cache; Bundle.getInt returns 0 when the "messageId" extra is absent.
     */
    private int messageId;
    private boolean isReplyToReply;
    private boolean screenReady = false;
    
    /**
     * Pages come straight from the list passed in, so position n is the n-th fragment added in
     * onCreate and getCount is the list size.
     */
    public final class QueryPagerAdapter extends FragmentPagerAdapter 
    {
        private List<Fragment> fragments;
        public QueryPagerAdapter(FragmentManager fm, List<Fragment> fragments) 
        {
            super(fm);
            this.fragments = fragments;
        }
        // returns the fragment at the given position
        @Override
        public final Fragment getItem(int position) { return this.fragments.get(position); }
        // returns the page title at the given position
        @Override
        public final CharSequence getPageTitle(int position)
        {
          // Positions 0 and 1 get fixed tab labels and any other position gets an empty string;
          // the screen title is set separately in onPageSelected.
          String title = "";
          switch (position){
          case 0: title = "Recent";
          break;
          case 1:title = "About";
          break;
          default:
          break;
          }
          return title;
        }
        // returns the number of pages
        @Override
        public final int getCount() { return this.fragments.size(); }
    }
    
    //This method will be invoked when a new page becomes selected.  
    @Override  
    public final void onPageSelected(int position) 
    { 
        // The post component of the page being left is reset. currentPage is updated here so later
        // activity results and permission retries reach the fragment now on screen.
        if (position == 0)
        {
            titleTextView.setText(getResources().getString(R.string.question_tab));
            
            answerFragment.messagePostComponent.reset();
            currentPage = 0;
        }
        else if (position == 1)
        {
            titleTextView.setText(getResources().getString(R.string.message_answer_button));
            if (questionFragment.postComponent != null)
                questionFragment.postComponent.reset();
            currentPage = 1;
        }
        
        System.out.println("onPageSelected: "+position);
        
    }  
    
    //This method will be invoked when the current page is scrolled  
    @Override  
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
    }  
    
    //Called when the scroll state changes:  
    //SCROLL_STATE_IDLE, SCROLL_STATE_DRAGGING, SCROLL_STATE_SETTLING  
    @Override  
    public final void onPageScrollStateChanged(int position) 
    { 
    }  
    
    /**
     * Loads slide_in_up again on each call and starts it on the bound view, then makes the view
     * clickable and focusable so it takes touches once shown.
     */
    @Override
    public final void bindView(int position, View changedView) {
        
        this.pagePosition = position;
        this.slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_up);
        changedView.startAnimation(this.slideInAnimation);
        
        changedView.setClickable(true);
        changedView.setFocusable(true);
       
    }
    /**
     * Stores the id, then asks both fragments to refresh their answer tab titles, so both
     * fragments must already exist when this is called.
     */
    public final void setSelectedId(int selectedId)
    {
        this.selectedId = selectedId;
        
        questionFragment.updateAnswerTabTitle();
        answerFragment.updateAnswerTabTitle();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    
    public final UIQueryQuestionDetailFragment getQuestionFragment()
    {
        return questionFragment;
    }
    
    public final UIQueryAnswerDetailFragment getAnswerFragment()
    {
        return answerFragment;
    }
   
    /*******************************************************************
     * Hide the comment and answer buttons
     *******************************************************************/
    public final void hideReplyButtons()
    {
        newCommentButton.setVisibility(View.GONE);
        newAnswerButton.setVisibility(View.GONE);
    }
    
    /**
     * super runs first so FragmentActivity does its own dispatch, then the result is forwarded by
     * currentPage. For example, an action started from the answer page leaves currentPage at 1, so
     * answerFragment gets the result.
     */
    @Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        if (this.currentPage == 0)
            this.questionFragment.onActivityResult(requestCode, resultCode, data);
        else if (this.currentPage == 1)
            this.answerFragment.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * With no answer fragment (message not found), back behaves normally. Otherwise one of two
     * branches runs, and super.onBackPressed and finish still follow either branch.
     */
    @Override
    public void onBackPressed() 
    { 
        UIQueryAnswerDetailFragment answerFragment = this.answerFragment;
        if (answerFragment == null)
        {
            super.onBackPressed();
            return;
        }
        // When the action container is showing, it is hidden and no result intent is set on this
        // press.
        if (answerFragment.showActionContainer.getVisibility() == View.VISIBLE)
        {
            answerFragment.showActionContainer.setVisibility(View.GONE);
        }
        else
        {
            // hand the answer count back to the calling screen
            Intent intent = new Intent();
            // The count is attached only when the answer list has at most one header view. With
            // two headers, for example, the result intent carries no "answerCount" extra.
            if (answerFragment.listView.getHeaderViewsCount() <= 1)
                intent.putExtra("answerCount", answerFragment.answerCount);
            answerFragment.getActivity().setResult(RESULT_OK, intent);
            
            // clear the message cache of the calling screen
            if (answerFragment.screenName.contentEquals("UIUserWallScreenNew"))
                UIUserWallScreenNew.messageModelMap.clear();
            else if (answerFragment.screenName.contentEquals("UISubjectWallScreen"))
                UISubjectWallScreen.sessionValues.clear();
            else if (answerFragment.screenName.contentEquals("UIMYWALLMESSAGES"))
                UIMyWallMessagesScreen.selectedMessagesById.clear();
        }
        
        super.onBackPressed();
        finish();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Stays false unless the extras carry isAnswerDetailScreen, in which case the pager opens
        // on page 1.
        boolean isAnswerDetailScreen = false;
        // currentPage is static, so an earlier instance could have left it at 1; the pager starts
        // on page 0, and the value is reset to match before anything is routed by it.
        currentPage = 0;
        
        super.onCreate(savedInstanceState);
        // set the layout for this view
        setContentView(R.layout.query_message_detail_screen);
        
     
        /*initialize all views*/
        // instantiate utilities object
        appUtils      = new TibbrUtils(this);
        // bringToFront raises the title bar above its siblings in the layout, so the bar stays
        // drawn over the pager content.
        LinearLayout titleLayout = (LinearLayout) this.findViewById(R.id.titleBar);
        titleLayout.bringToFront();
        titleTextView = (TextView) titleLayout.findViewById(R.id.screen_title_textView);
        titleTextView.setText(super.getResources().getString(R.string.question_tab));
        
        menuBackButton = (ImageView) titleLayout.findViewById(R.id.menuBackActionBar);
        menuBackButton.setVisibility(View.VISIBLE);
        
        newCommentButton = (Button) titleLayout.findViewById(R.id.newCommentPostButton);
        newAnswerButton = (Button) titleLayout.findViewById(R.id.newAnswerPostButton);
       
        /*Retrieve whatever has been passed via extras*/
        try
        {
            // All extras are read inside the try. If an exception occurs, it is printed, the
            // remaining reads are skipped, and fields keep their defaults.
            if(super.getIntent().getExtras() != null)
            {
                this.position = super.getIntent().getExtras().getInt("position");
                this.screenName = super.getIntent().getStringExtra("screen").toString();
                this.messageId = super.getIntent().getExtras().getInt("messageId");
                this.isReplyToReply = super.getIntent().getExtras().getBoolean("isReplyToReplyFromSingleReplyScreen");
                
                // Only the answer-detail caller passes the message itself, serialized in the
                // intent; every other caller is resolved from a static cache below.
                if (this.screenName.contentEquals("UIQUERYANSWERDETAILSCREEN"))
                    this.selectedMessage = (Message2) super.getIntent().getExtras().getSerializable("selectedMessageItemModel");
                
                isAnswerDetailScreen = super.getIntent().getExtras().getBoolean("isAnswerDetailScreen");
            }
        }
        catch(Exception E)
        {
            E.printStackTrace();
        }
    
        
        //Get the Hashmap reference for the list of messages from the calling screen
        if(this.screenName.contentEquals("UIUserWallScreenNew"))
        {
            // Each caller name is matched exactly with contentEquals and maps to one static cache
            // keyed by messageId. A name with no branch, such as UIQUERYANSWERDETAILSCREEN, leaves
            // selectedMessage as it was.
            this.selectedMessage = (Message2) UIUserWallScreenNew.messageModelMap.get(this.messageId);
        }
        else if(this.screenName.contentEquals("UISubjectWallScreen"))
        {
            
            this.selectedMessage = (Message2) UIShowSubjectPostListNew2.selectedMessageMap.get(this.messageId);
            
            // When the phone cache has no entry for the id, the tablet subject wall cache is tried
            // next.
            if (this.selectedMessage == null)
                this.selectedMessage = (Message2) UISubjectWallTabletScreenNew.cache.get(this.messageId);
        }

        else if(this.screenName.contentEquals("TIBBR_SUBJECT_ANNOUNCEMENT"))
        {
            this.selectedMessage = (Message2) UIAnnouncementScreen.selectedMessages.get(this.messageId);
        }
        
        else if(this.screenName.contentEquals("UIGroupWallScreen"))
        {
            this.selectedMessage = UIGroupScreen.messageCache.get(this.messageId);
        }
        else if(this.screenName.contentEquals("UINotificationScreen"))
        {
            this.selectedMessage = (Message2) NotificationReplyTask.messageCache.get(this.messageId);
        }
        
        else if(this.screenName.contentEquals("SearchScreen4"))
        {
            this.selectedMessage = (Message2) UIMessagesSearchTab.selectedMessages.get(this.messageId);
        }
        else if (this.screenName.contentEquals("UIMYWALLMESSAGES"))
        {
            this.selectedMessage = (Message2) UIMyWallMessagesScreen.selectedMessagesById.get(this.messageId);
            
            // Same fallback for my-wall messages: the tablet cache is tried only when the phone
            // cache returns null.
            if (this.selectedMessage == null)
                this.selectedMessage = UIMyWallTabletScreen.messageModelsById.get(this.messageId);
              
        }
        else if (this.screenName.contentEquals("UIMYPROFILESCREEN"))
        {
            this.selectedMessage = (Message2) UIMyProfileScreen.selectedMessages.get(this.messageId);
        }
       else if (this.screenName.contentEquals("UIPRIVATEMESSAGESSCREEN"))
        {
          this.selectedMessage = (Message2) UIPrivateMessagesScreen.openMessages.get(this.messageId);
      }
      else if (this.screenName.contentEquals("UIANNOUNCEMENTMESSAGESSCREEN"))
      {
          this.selectedMessage = (Message2) UIAnnouncementMessagesScreen.selectedMessages.get(this.messageId);
      }
      else if (this.screenName.contentEquals("UISTARREDMESSAGESSCREEN"))
      {
          this.selectedMessage = (Message2) UIStarredMessagesScreen.selectedMessages.get(this.messageId);
      }  
      else if (this.screenName.contentEquals("UIMENTIONMESSAGESCREEN"))
      {
          this.selectedMessage = UIMentionsMessagesScreen.messagesById.get(this.messageId);
      }
      else if (this.screenName.contentEquals("UIFILTERMESSAGESCREEN"))
      {
          this.selectedMessage = (Message2) UIFilterMessagesScreen.selectedMessages.get(this.messageId);
      }
      else if (this.screenName.contentEquals("UIMESSAGENEARMESCREEN"))
      {
          this.selectedMessage = (Message2) UIMessagesNearByMeScreen.selectedMessages.get(this.messageId);
      }
      else if (this.screenName.contentEquals("UIIMAGEPREVIEW"))
      {
          this.selectedMessage = (Message2) UIImagePreview.cache.get(this.messageId);
     }
      else if (this.screenName.contentEquals("UICOMPANYSTREAM"))
      {
          this.selectedMessage = (Message2) UICompanyStream.messagesById.get(this.messageId);
      }
      else if (this.screenName.contentEquals("UICHATHISTORY"))
      {
          this.selectedMessage = (Message2) UIChatHistory.selectedMessages.get(this.messageId);
      }
      else if (this.screenName.contentEquals("SHAREPOSTSCONTAINER"))
      {
          this.selectedMessage = (Message2) MessageBundleHelper.cache.get(this.messageId);
      }
      else if (this.screenName.contentEquals("MESSAGEVIEWHOLDER"))
      {
          this.selectedMessage = MessageViewHolder.messageCache.get(this.messageId);
      }
      else if (this.screenName.contentEquals("TIBBR_MESSAGES_SEARCH"))
      {
          this.selectedMessage = (Message2) UIMessageSearch.selectedMessageMap.get(this.messageId);
      }
      else if (this.screenName.contentEquals("UIVIPMESSAGES"))
      {
          this.selectedMessage = (Message2) UIVIPMessagesScreen.messagesById.get(this.messageId);
      } 
      else if (this.screenName.contentEquals("UIQUESTIONSCREEN")) 
      {
          this.selectedMessage = (Message2) UIQuestionScreen.messageMap.get(this.messageId);
      } 
      else if (this.screenName.contentEquals("UIFilesApp")) 
      {
          this.selectedMessage = UIFileActivityNew.messageCache.get(this.messageId);
      } 
      else if (this.screenName.contentEquals("UIQUERYMESSAGESPOST")) 
      {
          this.selectedMessage = (Message2) MessagePostComponent.messageCache.get(this.messageId);
      } 
      else if (this.screenName.contentEquals("UIQUESTIONTABLETSCREEN")) 
      {
          this.selectedMessage = (Message2) UIQuestionTabletScreen.messagesById.get(this.messageId);
      }
        
        
       
        // Everything below depends on the message. When it is null, only the title bar set up
        // above is configured, and no pager or fragments are created.
        if (this.selectedMessage != null)
        {
            // Seeded from the message: the query id and the replies count. updateAnswerCount later
            // overwrites answerCount; for example, a message with 3 replies starts at 3.
            this.selectedId = this.selectedMessage.query.id;
            this.answerCount = this.selectedMessage.repliesCount;
            
            /*Register ClickListener for Back Button*/
            this.menuBackButton.setOnClickListener(new View.OnClickListener(){
    
                @Override
                public final void onClick(View view) {
                    UIQueryMessageDetailScreen.this.finish();
            }});
    
            // message action drawer        
            messageActionDrawer = (SlidingDrawer) this.findViewById(R.id.messageActionSlidingDrawer);
            
    //      reply to message drawer
            replyDrawer = (SlidingDrawer)this.findViewById(R.id.slidingDrawerReplyScreen);
            
    //        rsvp drawer 
            rsvpDrawer  = (SlidingDrawer)this.findViewById(R.id.rsvpSlidingDrawer);
            slidingContainer = (RelativeLayout) this.findViewById(R.id.slidingContainer);
            
            cancelButton = (ImageView) this.findViewById(R.id.cancelButton);
    
            //List to hold the fragments
            List<Fragment> fragments = new Vector<Fragment>();
            
            //----------------------- ANSWER FRAGMENT ------------------------------//
            this.answerFragment = (UIQueryAnswerDetailFragment) Fragment.instantiate(this, UIQueryAnswerDetailFragment.class.getName());
            // Each button is assigned right after instantiate, before the fragment is added to the
            // pager's list.
            this.answerFragment.replyButton = this.newAnswerButton;
            
            //----------------------- QUESTION FRAGMENT ------------------------------//
            this.questionFragment= (UIQueryQuestionDetailFragment) Fragment.instantiate(this, UIQueryQuestionDetailFragment.class.getName());
            this.questionFragment.attachButton= this.newCommentButton;
            
             //Add the fragments to the list
            fragments.add(this.questionFragment);
            // List order fixes the page numbers: question is 0 and answer is 1. onPageSelected,
            // onActivityResult and onRequestPermissionsResult all rely on this order.
            fragments.add(this.answerFragment);
            
     
            
            //Create the pager adapter with the fragments
            this.pagerAdapter = new QueryPagerAdapter(super.getSupportFragmentManager(), fragments); 
            this.viewPager = (ViewPager) super.findViewById(R.id.viewpager);
            this.viewPager.setAdapter(this.pagerAdapter);
            // Page selections now call back into onPageSelected, which keeps currentPage and the
            // screen title in step with the visible page.
            this.viewPager.setOnPageChangeListener(this);
            
            
            if (isAnswerDetailScreen)
            {
                // Opens on the answer page when the caller set isAnswerDetailScreen.
                this.viewPager.setCurrentItem(1);
            }
            
        }
       
    }

    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
    
    /**
     * Each request code retries one post-component action on the fragment chosen by currentPage:
     * 121 toggleLocation, 129 attachFiles, 126 capturePhoto, 127 captureVideo, 130 chooseMedia.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
    	switch (requestCode)
    	{
    		case 121:
    			// Only the first result is checked. An empty grantResults array, as when the
    			// request is interrupted, matches neither branch, so nothing is retried or shown.
    			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    	    	{
    				// permission granted, retry toggling the location
	    			if (currentPage == 0)
	    	        	this.questionFragment.postComponent.toggleLocation();
	    	        else
	    	        	this.answerFragment.messagePostComponent.toggleLocation();
    	    	}
    			else if (grantResults.length > 0)
    			{
    	    		// Shown only when the first permission was refused; the helper takes the
    	    		// permission name and this screen's location-denied message.
    	    		PermissionHelper.showDeniedIfNotGranted(this, permissions[0], R.string.activity_query_detail_location_permission_denied, 0);
    			}
    			break;
	        case 129:
	    		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	        	{
	        		// permission granted, retry triggering media
	    			if (currentPage == 0)
	    	        	this.questionFragment.postComponent.attachFiles();
	    	        else
	    	        	this.answerFragment.messagePostComponent.attachFiles();
	        	}
	    		else if (grantResults.length > 0)
	    		{
	        		PermissionHelper.showDeniedIfNotGranted(this, permissions[0], R.string.activity_query_post_write_media_permission_denied, 0);
	    		}
	    		break;
	        case 126:
	            // Capture needs every requested permission: PermissionHelper.allGranted decides,
	            // and if it fails, all the requested permissions are passed to the denied notice.
	            if (PermissionHelper.allGranted(grantResults))
	            {
	    		// permission granted, retry triggering media
	            	if (currentPage == 0)
	            		this.questionFragment.postComponent.capturePhoto();
	    	        else
	    	        	this.answerFragment.messagePostComponent.capturePhoto();
	            }
	            else
	            {
	                PermissionHelper.showDeniedPermissions(this, permissions);
	            }
	            break;
	
	        case 127:
	            if (PermissionHelper.allGranted(grantResults))
	            {
	            	// permission granted, retry triggering media
	            	if (currentPage == 0)
	            		this.questionFragment.postComponent.captureVideo();
	    	        else
	    	        	this.answerFragment.messagePostComponent.captureVideo();
	            }
	            else
	            {
	                PermissionHelper.showDeniedPermissions(this, permissions);
	            }
	            break;
	    		
	        case 130:
	        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	        	{
	        		// permission granted, retry triggering media
	    			if (currentPage == 0)
	    	        	this.questionFragment.postComponent.chooseMedia();
	    	        else
	    	        	this.answerFragment.messagePostComponent.chooseMedia();
	        		
	        	}
	    		else if (grantResults.length > 0)
	    		{
	        		PermissionHelper.showDeniedIfNotGranted(this, permissions[0], R.string.activity_query_post_write_media_permission_denied, 0);
	    		}
	    		break;
	    	// Unknown codes go to FragmentActivity, which can pass requests made by fragments back
	    	// to those fragments.
	    	default:
	    		// all other request codes, call our super class (FragmentActivity)
	            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	            break;
	        }
    }

    /** Sets the answer count and refreshes the answer tab title. */
    public final void updateAnswerCount(int count) {
        // Only the answer fragment's tab title is refreshed here, whereas setSelectedId refreshes
        // both fragments.
        this.answerCount = count;
        this.answerFragment.updateAnswerTabTitle();
    }
}
