/*
 * Drives the header of a subject wall screen. loadHeaders sends a "headers" request. On success,
 * onRequestFinished posts message 0 to messageHandler, which calls setupHeader to fill in the
 * name, owner, description, scope icon and VIP controls, and to build a horizontally scrolling row
 * of tabs. Tapping a tab calls resetHeaderIcons, highlights that tab and replaces the fragment
 * tagged "First" in R.id.fragment_container. Failures whose message mentions a missing peer
 * certificate go through the handler to showCertificateErrorDialog, which retries or logs out. The
 * context is cast to UISubjectWallScreen and FragmentActivity without checks, so it must be both.
 */
package com.tibco.tibbr.android.controllers.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.model.Subject2;
import com.tibco.tibbr.android.controllers.UIAnnouncementScreenNew;
import com.tibco.tibbr.android.controllers.UIRecommendSubject;
import com.tibco.tibbr.android.controllers.UIShowLinksListNew;
import com.tibco.tibbr.android.controllers.UIShowPagesListNew;
import com.tibco.tibbr.android.controllers.UIShowPeopleListNew;
import com.tibco.tibbr.android.controllers.UIShowResourcesListNew;
import com.tibco.tibbr.android.controllers.UIShowSubjectPostListNew2;
import com.tibco.tibbr.android.controllers.UIShowSubjectsHomePage;
import com.tibco.tibbr.android.controllers.UISubjectWallScreen;
import com.tibco.tibbr.android.controllers.UIUserWallScreenPager;
import com.tibco.tibbr.android.controllers.tablet.OwnersSpecialisedScreenPhone;
import com.tibco.tibbr.android.request.SubjectRequestModel;
import com.tibco.tibbr.android.request.PutRequestTask2;
import com.tibco.tibbr.android.request.ReverseGeocodeTask;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.PerformanceLogger;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import javax.net.ssl.HttpsURLConnection;

/**
 * Serves as the request delegate both for its own "headers" request and for the VIP and
 * reverse-geocode requests it starts, telling them apart by request tag.
 */
public class SubjectHeaderController implements IRequestDelegate {

	
	/** Field logTag is set to the simple name of the current class (used for debugging purposes) */
	private final String logTag = SubjectHeaderController.class.getSimpleName();

	/**
	 * Receives the successful "headers" request after message 0 is queued. It is called without a
	 * null check, so it must be assigned before the response from loadHeaders arrives.
	 */
	public IRequestDelegate forwardDelegate;
	
	/**
	 * Every header widget is looked up inside this view tree, and it is also the source of the tab
	 * drawables.
	 */
	private final View rootView;

	/** Field subjectRequest - request object to retrieve the subject object */
	private SubjectRequestModel subjectRequest = null;
	
	/**
	 * setupHeader copies this from subjectRequest. The click listeners and the geocode path read
	 * it later, so it must stay set once the header has been built.
	 */
	public Subject2 subject;
	
	/**
	 * Holds the latest add or remove VIP PUT task, and is replaced on each tap of the VIP drawer
	 * button.
	 */
	PutRequestTask2 vipRequest;
	
	/**
	 * Holds one name per subject page, in the same order as subject.pages. It is rebuilt by
	 * setupHeader and again on each bookmarks tap, then handed to the pages fragment under
	 * "Pages".
	 */
	private String[] pageTitles ;
	
	/**
	 * Fixed at construction. It builds the profile URL in loadHeaders and is passed as "subjectId"
	 * to every list fragment.
	 */
	private final int subjectId;
	
	public Context context;
	
	/**
	 * Taken from the wall screen's loadingContainer inside setupHeader, so it stays null until the
	 * first header setup runs.
	 */
	private RelativeLayout progressLayout;
	
	/**
	 * Each tab field stays null until setupHeader inflates it. resetHeaderIcons skips the null
	 * ones, so tabs the subject never got are ignored.
	 */
	LinearLayout homeHeader;
	
	LinearLayout postsHeader;
	
	LinearLayout peopleHeader;
	
	LinearLayout filesHeader;
	
	LinearLayout linksHeader;
	
	LinearLayout trendsHeader;
	
	LinearLayout bookmarksHeader;
	
	LinearLayout announcementHeader;
	
	LinearLayout actionHeader;
	
	/** Header tab views */
	ArrayList<LinearLayout> headerViews;
	
	/**
	 * Tabs are appended here in the order setupHeader meets them, and the order of addView calls
	 * is the order on screen.
	 */
	public LinearLayout headerContainer;
	
	/**
	 * Scrolls the tab row one scrollStep to the right. It is hidden by the touch listener once the
	 * row reaches its right end.
	 */
	public LinearLayout nextButton;
	
	/**
	 * Scrolls the tab row one scrollStep to the left. It is hidden by the touch listener while the
	 * row is within 20 px of its left edge.
	 */
	public LinearLayout prevButton;
	
	int screenWidth;
	
	/**
	 * A third of the screen width. On a 1080 px wide display each arrow tap moves the row 360 px.
	 */
	int scrollStep;
	
	public HorizontalScrollView headerScroll;
		
	/**
	 * Not used here directly, only handed to WallActionHelper.bindSubjectWall at the end of
	 * setupHeader.
	 */
	private SlidingDrawer drawer;

	/**
	 * True only when the subject's user id equals the logged-in user id. It is passed on to
	 * WallActionHelper.
	 */
	private boolean isCurrentUserOwner;
	
	com.tibco.tibbr.android.utilities.AppSettings appUtils = com.tibco.tibbr.android.utilities.AppSettings.getInstance();

	/**
	 * Receives the exception report when setupHeader fails, before the activity is finished.
	 */
	private TibbrUtils errorHandler;
	
	/**
	 * Refers to this controller, so that anonymous listeners and the handler can pass it as a
	 * request delegate or call setupHeader.
	 */
	final SubjectHeaderController self;

	
	/**
	 * Set whenever the posts tab is shown and cleared when the announcement tab is shown. Other
	 * tabs leave it as it was.
	 */
	public UIShowSubjectPostListNew2 postListFragment;
	
	/**
	 * Set when the announcement tab is shown and cleared by showSubjectPosts, so switching between
	 * these two tabs leaves only the newer one set.
	 */
	public UIAnnouncementScreenNew announcementFragment;
	
	/** API version string, trimmed to three characters, and its numeric value */
	private String osVersionString;
	/**
	 * Parsed from at most the first three characters of the API version. For example "5.12" is
	 * trimmed to "5.1" and gives 5.1f. A value above 5 enables VIP controls, and 5.1 or higher
	 * builds tabs from subject.tabs.
	 */
	private Float osVersion;
	
	public boolean loaded = true;
	
	/**
	 * The reverse-geocode task. Message 1 reads its address and latitude, and the certificate
	 * retry replaces it.
	 */
	ReverseGeocodeTask geocodeRequest;
	/**
	 * Holds the address from the last geocode result and decides between an address query and raw
	 * coordinates.
	 */
	String geoAddress = null;
	/**
	 * Message code for a certificate failure on the "headers" request. It is kept apart from 0 and
	 * 1, which mean success.
	 */
	private int headersErrorWhat = 888;
	/**
	 * Message code for a certificate failure on the reverse-geocode request.
	 * showCertificateErrorDialog uses it to choose the retry.
	 */
	private int geocodeErrorWhat = 9999;

	/**
	 * Not used here directly, only passed to the WallActionHelper that setupHeader creates.
	 */
	private IListDelegate listDelegate;

	/**
	 * Created fresh on every setupHeader call and bound to the subject's actions, the root view
	 * and the drawer.
	 */
	private WallActionHelper headerLoader;

	/**
	 * Only stores its collaborators and starts no request. The caller starts loading with
	 * loadHeaders, or sets subject and calls setupHeader itself.
	 */
	public SubjectHeaderController(Context context, View rootView, SlidingDrawer drawer, int subjectId, IListDelegate listDelegate) {

		this.context = context;
		this.rootView = rootView;
		this.subjectId = subjectId;
		this.drawer = drawer;
		// Set here and not in the field declaration, so that the final field is assigned once per
		// instance before any listener can use it.
		self = this;
		// Built from the same context that the rest of the class casts to the wall screen.
		errorHandler = new TibbrUtils(context);
		this.listDelegate = listDelegate;	
	}

	/**
	 * Handles messages posted from the request callbacks
	 */
	private Handler messageHandler = new Handler() {
		
		// Handler() with no arguments binds to the looper of the thread that constructs this
		// controller. Header building, dialogs and map launches therefore run there, not wherever
		// the request callbacks run.
		@Override
		public final void handleMessage(final Message msg) {

			// Subject headers loaded
			if(msg.what == 0) {
				// On the first headers response progressLayout is still null, because setupHeader
				// assigns it. This hide only takes effect on later headers responses.
				if(progressLayout != null) {
					progressLayout.setVisibility(View.GONE);			
				}
				// Called through self because this code is inside the anonymous Handler subclass.
				self.setupHeader();
			}
			else if (msg.what == 1) {

				// Assumes setupHeader has already run, since progressLayout is dereferenced here
				// without the null check used for message 0.
				progressLayout.setVisibility(View.GONE);
				// Open google maps
				try {
					//Start google maps to show location
					geoAddress = geocodeRequest.address;
					// Uses the geocoded address only when the task's latitude matches the
					// subject's. A result for some other location falls back to raw coordinates.
					if(geoAddress != null && geocodeRequest.latitude == subject.geoLocation.latitude)
					{
						// Builds a geo: query URI centred on the address at zoom 14. Any installed
						// map app that handles ACTION_VIEW for geo: can open it.
						String locationUri = "geo:0,0?q="+Uri.encode(geoAddress)+"&z=14";
						context.startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW, Uri.parse(locationUri)));	
					}
					else
					{
						// For example, latitude 12.5 and longitude 77.6 give "geo:12.5,77.6".
						String locationUri = "geo:"+subject.geoLocation.latitude+","+subject.geoLocation.longitude;
						context.startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW, Uri.parse(locationUri)));	
					}
				}
				catch(Exception ex)
				{
					// Any failure here, such as no activity handling geo: URIs or a missing
					// geoLocation, is only printed, and the screen stays as it is.
					ex.printStackTrace();
				}

			}
			else if(msg.what == headersErrorWhat)
			{
				// Runs the dialog on the handler's looper, because onRequestFailed may be called
				// where a dialog cannot be shown.
				showCertificateErrorDialog(headersErrorWhat);
			}
			else if(msg.what==geocodeErrorWhat)
			{
				showCertificateErrorDialog(geocodeErrorWhat);
			}
			
		}
	};

	/**
	 * Highlights the home tab and shows the subject's page URL in a UIShowSubjectsHomePage
	 * fragment. homeHeader must already be inflated, which holds because only the home tab code
	 * calls this.
	 */
	private void showSubjectHome() {
		
		// Resets every tab first so that only the home tab keeps the active icon and colour.
		resetHeaderIcons();
		ImageView headerImage = (ImageView) homeHeader.findViewById(R.id.subjectHeaderImage);
		headerImage.setImageDrawable(rootView.getResources().getDrawable(R.drawable.subject_home_active));
		
		TextView headerText = (TextView) homeHeader.findViewById(R.id.subjectHeaderText);
		headerText.setTextColor(context.getResources().getColor(R.color.list_user_name_text_color));
		

		Fragment webviewFragment =  new UIShowSubjectsHomePage();		
		Bundle arguments = new Bundle();
		arguments.putString("subjectHomePageURL", subject.subjectPageUrl);
		webviewFragment.setArguments(arguments);
		
		FragmentManager fragmentManager = ((FragmentActivity)context).getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// Removing the earlier "First" fragment before adding the new one under the same tag keeps
		// only one tab's content in the container.
		Fragment prev = fragmentManager.findFragmentByTag("First");
		if (prev != null) {
		    fragmentTransaction.remove(prev);
		}
		fragmentTransaction.add(R.id.fragment_container, webviewFragment, "First");
		fragmentTransaction.commit();
	}

	/**
	 * Highlights the posts tab and replaces the content with a fresh UIShowSubjectPostListNew2 for
	 * subjectId. It also records that fragment in postListFragment for other code to reach.
	 */
	private void showSubjectPosts() {
		
		// Cleared here so that code checking announcementFragment sees that the announcement tab
		// is no longer showing.
		announcementFragment = null;
		resetHeaderIcons();
		ImageView headerImage = (ImageView) postsHeader.findViewById(R.id.subjectHeaderImage);
		headerImage.setImageDrawable(rootView.getResources().getDrawable(R.drawable.subject_posts_active));
		
		TextView headerText = (TextView) postsHeader.findViewById(R.id.subjectHeaderText);
		headerText.setTextColor(context.getResources().getColor(R.color.list_user_name_text_color));
		
		postListFragment = new UIShowSubjectPostListNew2();
		
		Bundle arguments = new Bundle();
		arguments.putInt("subjectId", subjectId);
		postListFragment.setArguments(arguments);
		
		FragmentManager fragmentManager = ((FragmentActivity)context).getSupportFragmentManager();		
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		Fragment prev = fragmentManager.findFragmentByTag("First");
		if (prev != null) {
		    fragmentTransaction.remove(prev);
		}
		fragmentTransaction.add(R.id.fragment_container, postListFragment, "First");
		// Skips the commit while the wall screen is finishing, so a posts tab selected during
		// teardown adds nothing to the container.
		if(((UISubjectWallScreen)context).isFinishing() == false)
		{
			fragmentTransaction.commit();
		}
	
	}

	/**
	 * Binds the loaded subject to the header views and builds the header tabs
	 */
	public final void setupHeader() {

		// The whole setup runs inside this try. Any exception is reported and logged, and the
		// activity is finished, so a subject that cannot be bound closes the screen.
		try
		{
			// Only a wall screen provides the loading container. For any other context
			// progressLayout keeps its previous value.
			if(context instanceof UISubjectWallScreen)
			{
				UISubjectWallScreen screen = (UISubjectWallScreen) context;
				progressLayout = screen.loadingContainer;
			}
			// Access referenced objects
			if (subjectRequest != null) {
				subject = subjectRequest.subject;
			}
			// Store fields for easier use
			TextView nameField = (TextView) rootView.findViewById(R.id.nameHeaderBar);
			TextView ownerField = (TextView) rootView.findViewById(R.id.ownerHeaderBar);
			TextView awaitingForApproval=(TextView) rootView.findViewById(R.id.waitingforapprovalTextView);
			TextView descriptionField = (TextView) rootView.findViewById(R.id.descriptionHeaderBar);
			ImageView imageField = (ImageView) rootView.findViewById(R.id.imageHeaderBar);
			ImageView privateProtectImage = (ImageView) rootView.findViewById(R.id.private_protected_image);
	
			((UISubjectWallScreen)context).userName = subject.name;
			UISubjectWallScreen wallScreen = (UISubjectWallScreen)context;
			String displayName = subject.getDisplayOrName();
			wallScreen.screenTitleView.setVisibility(View.VISIBLE);
			wallScreen.screenTitleView.setText(wallScreen.getString(R.string.wall_title, displayName));
			wallScreen.subjectKey = displayName;
			((UISubjectWallScreen)context).subjectType =subject.scope;
			// Trims versions longer than three characters before parsing. A shorter value such as
			// "6" parses as 6.0.
			osVersionString = AppSettings.getApiVersion();
			if(osVersionString.length()>3)
			{
				osVersionString = osVersionString.substring(0, 3);
			}
			osVersion = Float.valueOf(osVersionString);
			// VIP controls need an API version above 5 and a scope other than broadcast. For
			// example, "5.0" gives no VIP button and "5.1" gives one.
			if(osVersion>5)
			{
				// Add VIP selection
				
			if(subject.scope.equalsIgnoreCase("broadcast") == false)
			{
				
				 final Button vipSelectUnselectButton=(Button) rootView.findViewById(R.id.vipSelectUnselectButton);
				  final SlidingDrawer vipDrawer = (SlidingDrawer) rootView.findViewById(R.id.vipSlidingDrawer);
				  final Button addToVipButton=(Button) vipDrawer.findViewById(R.id.addToVipButton);
				 Button cancelButton=(Button) vipDrawer.findViewById(R.id.cancelButton);
				 vipSelectUnselectButton.setVisibility(View.VISIBLE);
				  
				  
				  // The initial label comes from the server's actions list. "remove_vip" means the
				  // subject is already a VIP, so the button starts as selected.
				  if(subject.actions!=null && subject.actions.contains("remove_vip"))
				  {
				
				  vipSelectUnselectButton.setBackgroundResource(R.drawable.btn_vip_selected);
				  addToVipButton.setText(context.getResources().getString(R.string.remove_vip));
				  }
				  else
				  {
				  addToVipButton.setText(context.getResources().getString(R.string.add_vip));
				  }
				  // The VIP button only toggles the drawer. The actual request is made by
				  // addToVipButton.
				  vipSelectUnselectButton.setOnClickListener(new OnClickListener() {
		
				   public void onClick(View v) {
				   if (vipDrawer.isOpened()) {
		
						vipDrawer.animateClose();
				   } else {
		
						vipDrawer.animateOpen();
				   }
		
				   }
		
				  });
	
				  // Chooses add or remove by the button's current label. The label and icon flip
				  // right away, before the PUT completes. onRequestFinished does not act on the
				  // "AddVip" or "RemoveVip" tags.
				  addToVipButton.setOnClickListener( new OnClickListener() {
					
					public void onClick(View v) {
						ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
						   NetworkInfo ni = cm.getActiveNetworkInfo();
						// With no active network a toast is shown and no request is made. The
						// drawer still closes below.
						if(ni == null)
						{
							Toast.makeText(context, context.getString(R.string.no_internet_connection_error_text), Toast.LENGTH_SHORT).show();
						}
						else	
						{
						if (addToVipButton.getText().toString().contains(context.getResources().getString(R.string.add_vip)))
						{
							
							String urlAppend=AppSettings.getDomainName() + "/a/users" + "/"+AppSettings.getLoggedInUserId()+"/add_vips.json?" + "subject_ids="+subject.id;
								String vipUrl="https://"+urlAppend;
							vipRequest = new PutRequestTask2(context, SubjectHeaderController.this);
							// Caching is turned off so that the toggle always reaches the server.
							vipRequest.useCache  = false;
							vipRequest.delegate = self;
							vipRequest.execute(vipUrl, "AddVip");
							vipSelectUnselectButton.setBackgroundResource(R.drawable.btn_vip_selected);
							addToVipButton.setText(context.getResources().getString(R.string.remove_vip));
			
						} else {
							// Same form as the add URL but with remove_vips.json, sent with tag
							// "RemoveVip".
							String urlAppend=AppSettings.getDomainName() + "/a/users" + "/"+AppSettings.getLoggedInUserId()+"/remove_vips.json?" + "subject_ids="+subject.id;
							String vipUrl="https://"+urlAppend;
							vipRequest = new PutRequestTask2(context, SubjectHeaderController.this);
							vipRequest.useCache  = false;
							vipRequest.delegate = self;
							vipRequest.execute(vipUrl , "RemoveVip");
							vipSelectUnselectButton.setBackgroundResource(R.drawable.btn_vip_unselected);
							addToVipButton.setText(context.getResources().getString(R.string.add_vip));
			
						}
					    }
						// Closes the drawer in every case: add, remove or offline.
						vipDrawer.animateClose();
					}
				  });
				  cancelButton.setOnClickListener(new OnClickListener() {
		
						   public void onClick(View v) {
								vipDrawer.animateClose();
			
						   }
			
						  });
				
			}
			}
			

			 ((UISubjectWallScreen)context).inviteButton.setOnClickListener(new OnClickListener() {
					// Closes the action drawer before opening the recommend screen, passing the
					// owner's id and the subject id.
					public void onClick(View v) {
						((UISubjectWallScreen)context).actionDrawer.animateClose();
						Intent intent = new Intent(context, UIRecommendSubject.class);
						intent.putExtra("userId", subject.user.id); 
						intent.putExtra("subjectId",subject.id);
						context.startActivity(intent);
					}
				});
			
		    ImageView ownerImageView = (ImageView)rootView.findViewById(R.id.ownerImageHeaderBar);
		    ownerImageView.setVisibility(View.VISIBLE);
	
			 // The header data has arrived, so the inline spinner is hidden and the scope icon is
			 // chosen below.
			 ProgressBar pg = (ProgressBar)rootView.findViewById(R.id.infoProgressBar); 
			 pg.setVisibility(View.GONE);
			// Hidden first so that a scope other than protected, private or broadcast shows no
			// icon.
			privateProtectImage.setVisibility(View.GONE);
	    	 
			if(subject.scope.equalsIgnoreCase("protected"))
			{
				privateProtectImage.setVisibility(View.VISIBLE);
				privateProtectImage.setImageResource(R.drawable.ic_by_approval);
			}
			else if(subject.scope.equalsIgnoreCase("private"))
			{
				privateProtectImage.setVisibility(View.VISIBLE);
				privateProtectImage.setImageResource(R.drawable.ic_private_lock_selected_post_bar);
			}
			else if(subject.scope.equalsIgnoreCase("broadcast"))
			{
				privateProtectImage.setVisibility(View.VISIBLE);
				privateProtectImage.setImageResource(R.drawable.ic_broadcast_large);
			}
			else
			{
				privateProtectImage.setVisibility(View.GONE);	
			}
	
			// Sized from subject.pages and filled in the same order, so pageTitles[i] always
			// matches pages.get(i).
			pageTitles = new String[subject.pages.size()];
			if (subject != null) {
					
				// Extract pages details
				for (int i = 0; i < subject.pages.size(); i = i + 1 ) {
					pageTitles[i] = subject.pages.get(i).name;
					}
	
				}
			
			// The image view is left as it was when the subject has no image URL.
			if(subject.subjectImageUrl != null)
			{
				com.androidquery.AQuery imageLoader=new com.androidquery.AQuery(context);
				com.androidquery.callback.ImageOptions options = new com.androidquery.callback.ImageOptions();
				imageLoader.id(imageField).image(TibbrUtils.extractUrlField(subject.subjectImageUrl,5), options);
			}
			
			nameField.setVisibility(View.VISIBLE);
			ownerField.setVisibility(View.VISIBLE);
			
			// For broadcast subjects the post menu shows only when broadcastPostable is set. For
			// every other scope it is shown and enabled.
			if(subject.scope.equalsIgnoreCase("broadcast"))
			{
				if(subject.broadcastPostable)
				{
					((UISubjectWallScreen)context).arcMenuContainer.setEnabled(true);
					((UISubjectWallScreen)context).arcMenuContainer.setVisibility(View.VISIBLE);
				}
				else
				{
					((UISubjectWallScreen)context).arcMenuContainer.setVisibility(View.GONE);
					((UISubjectWallScreen)context).arcMenuContainer.setEnabled(false);
				}
			}
			else
			{
				((UISubjectWallScreen)context).arcMenuContainer.setVisibility(View.VISIBLE);
				((UISubjectWallScreen)context).arcMenuContainer.setEnabled(true);
			}
			// A pending subscription request overrides the choice above. The post menu is hidden
			// and a disabled "waiting for approval" label is shown.
			if(subject.subscriptionRequestState !=null && subject.subscriptionRequestState.equalsIgnoreCase("pending"))
			{
				((UISubjectWallScreen)context).arcMenuContainer.setVisibility(View.GONE);
				awaitingForApproval.setVisibility(View.VISIBLE);
				awaitingForApproval.setText(context.getResources().getString(R.string.waiting_for_approval_text));
				awaitingForApproval.setTextColor(context.getResources().getColor(R.color.black_text));
				awaitingForApproval.setClickable(false);
				awaitingForApproval.setEnabled(false);
			}
			else
			{
				awaitingForApproval.setVisibility(View.GONE);
				
			}
			
			ownerField.setTextColor(context.getResources().getColor(R.color.link_blue_color));	
			ownerField.setBackgroundResource(R.drawable.selector_background_asset);
				// The owner name links to that user's wall only when a user is present. Otherwise
				// the owner field keeps its earlier text.
				if(subject.user != null)
				{
					ownerField.setText(subject.user.fullName);
					ownerField.setClickable(true);
					ownerField.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							
							Intent intent = new Intent(context, UIUserWallScreenPager.class);
							intent.putExtra("userId", subject.user.id); 
							intent.putExtra("userName", subject.user.fullName);
							intent.putExtra("isFromPeopleMenu", true);
							context.startActivity(intent);
						}
			
					});
					
				}
			// The "more owners" link appears only with two or more owners. It passes the whole
			// owners list under "key" and the screen mode "OWNERS_LIST".
			if(subject.owners.size()>1)
			{
				TextView btnOwners = (TextView) rootView.findViewById(R.id.MoreownerHeaderBar);
				btnOwners.setVisibility(View.VISIBLE);
				btnOwners.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(context, OwnersSpecialisedScreenPhone.class);
						Bundle bundleObj = new Bundle();
						bundleObj.putSerializable("key", subject.owners);
						intent.putExtra("subjectId", subjectId);
						intent.putExtra("controller", "OWNERS_LIST");
						intent.putExtras(bundleObj);
						context.startActivity(intent);
					
					}
				});
	
			}
			nameField.setText(subject.getDisplayOrName());
			// Hides the description when it is blank or whitespace only, so that an empty line
			// takes no space.
			if(subject.description.toString() == null || subject.description.toString().trim().length() == 0){
				descriptionField.setVisibility(View.GONE);
			}
			else
			{
				descriptionField.setVisibility(View.VISIBLE);
				descriptionField.setText(subject.description);
			}
			
			// Gathers subject fields for WallActionHelper.bindSubjectWall at the end. "userId" is
			// added only when the subject has a user.
			final HashMap<String,Object> arguments = new HashMap<String,Object>();
			arguments.put("subjectId", subject.id);
			arguments.put("subjectName", subject.name);
			arguments.put("subjectDisplayName", subject.getDisplayOrName());
			arguments.put("subjectDescription", subject.description);
			arguments.put("subjectAllowChildren", subject.allowChildren);
			arguments.put("subjectScope", subject.scope);
			arguments.put("subjectImageUrl", subject.subjectImageUrl);
			if(subject.user != null)
			{
				arguments.put("userId", subject.user.id);
			}
			arguments.put("subjectModel", subject);
	
			
			prevButton = (LinearLayout)rootView.findViewById(R.id.prev);
			nextButton = (LinearLayout)rootView.findViewById(R.id.next);
					
			
			RelativeLayout layout = (RelativeLayout)rootView.findViewById(R.id.subjectHeaderLayout);
			layout.setVisibility(View.VISIBLE);
			
			headerScroll = (HorizontalScrollView)rootView.findViewById(R.id.subjectHeaderHorizontalScrollView);
			headerContainer = (LinearLayout)rootView.findViewById(R.id.innerLayout);	
			screenWidth = context.getResources().getDisplayMetrics().widthPixels;
			// Each arrow tap scrolls by this amount. For example, 720 px gives 240 px per tap.
			scrollStep = screenWidth/3;
					
			headerViews = new ArrayList<LinearLayout>();
			
			nextButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The scroll runs after a 100 ms delay, starting from the scroll position at
					// that moment.
					new Handler().postDelayed(new Runnable() {
		                  public void run() {
		                	  headerScroll.smoothScrollTo(headerScroll.getScrollX() + scrollStep, headerScroll.getScrollY());
		                  }
		                }, 100L);
					
				}
			});
			
			prevButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					new Handler().postDelayed(new Runnable() {
		                  public void run() {
		                	  headerScroll.smoothScrollTo(headerScroll.getScrollX() - scrollStep, headerScroll.getScrollY());
		                  }
		                }, 100L);
					
				}
			});
			

			// Updates arrow visibility on each touch of the row. With 1500 px of tabs on a 1080 px
			// screen, maxScroll is 420: prev is hidden below 20 and next is hidden at 420 or more.
			headerScroll.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event)
				{
					int maxScroll = headerScroll.getChildAt(0).getMeasuredWidth() - context.getResources().getDisplayMetrics().widthPixels;
					if(headerScroll.getScrollX() < 20)
					{
						prevButton.setVisibility(View.INVISIBLE);						
					}
					else
					{
						prevButton.setVisibility(View.VISIBLE);
					}
					
					if(headerScroll.getScrollX() >= maxScroll)
					{
						nextButton.setVisibility(View.INVISIBLE);
					}
					else
					{
						nextButton.setVisibility(View.VISIBLE);
					}
					// Returns false so that the scroll view still gets the touch and scrolls
					// normally.
					return false;
				}
			});
			
			
			// With no server tabs, prev is hidden at once. Next is hidden only if the row already
			// sits at or past its right limit.
			if(subject.tabs.isEmpty())
			{
				prevButton.setVisibility(View.INVISIBLE);
				int maxScroll = headerScroll.getChildAt(0).getMeasuredWidth() - context.getResources().getDisplayMetrics().widthPixels;
				if(headerScroll.getScrollX() >= maxScroll)
				{
					nextButton.setVisibility(View.INVISIBLE);
				}
			}
			
			// From API 5.1 the tabs come from subject.tabs. Each key is a position string and each
			// value a tab name, matched ignoring case. Tabs are added in the map's iteration
			// order.
			if(osVersion>=5.1f)
			{
				
				for (Entry<String, String> entry : subject.tabs.entrySet()) {
				    String eachTab = entry.getKey();
				    final String tabName = entry.getValue();
				    				    
				    // The home tab is built only when the subject has a non-empty page URL, and it
				    // is shown at once when its position is 1.
				    if(tabName.equalsIgnoreCase("home") && ((subject.subjectPageUrl!=null)&&(!subject.subjectPageUrl.equalsIgnoreCase(""))) )
				    {
				    	homeHeader = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.view_single_header, null);
				    	ImageView headerImage = (ImageView) homeHeader.findViewById(R.id.subjectHeaderImage);
						headerImage.setImageDrawable(rootView.getResources().getDrawable(R.drawable.subject_home));
						TextView headerText = (TextView) homeHeader.findViewById(R.id.subjectHeaderText);
						headerText.setText(rootView.getResources().getString(R.string.SubjectHome));
						headerContainer.addView(homeHeader);
						// The key must parse as an int. A non-numeric key throws, and the catch
						// block then finishes the screen.
						if(Integer.parseInt(eachTab) == 1)
						{
							showSubjectHome(); 
						}
						
						homeHeader.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								
								showSubjectHome();
								
							}
						});
				    }
				    if(tabName.equalsIgnoreCase("post"))
				    {
				    	postsHeader = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.view_single_header, null);
				    	ImageView headerImage = (ImageView) postsHeader.findViewById(R.id.subjectHeaderImage);
						headerImage.setImageDrawable(rootView.getResources().getDrawable(R.drawable.subject_posts));
						TextView headerText = (TextView) postsHeader.findViewById(R.id.subjectHeaderText);
						headerText.setText(rootView.getResources().getString(R.string.SubjectPost));
						headerContainer.addView(postsHeader);
						
						// Posts open first when they are at position 1, or at position 2 when
						// there is no home page. For example, {1: home, 2: post} with an empty
						// page URL skips home, so posts open.
						if((Integer.parseInt(eachTab) == 1) || (Integer.parseInt(eachTab) == 2 && (subject.subjectPageUrl==null || subject.subjectPageUrl.equalsIgnoreCase(""))))
						{
							showSubjectPosts();
						
						}
						postsHeader.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								showSubjectPosts();
								
							}
						});
					}
				    // The people tab is added only when the subject has at least one subscriber.
				    if(tabName.equalsIgnoreCase("People") && subject.subscribersCount>0)
				    {
				    	peopleHeader = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.view_single_header, null);
				    	ImageView headerImage = (ImageView) peopleHeader.findViewById(R.id.subjectHeaderImage);
						headerImage.setImageDrawable(rootView.getResources().getDrawable(R.drawable.subject_people));
						TextView headerText = (TextView) peopleHeader.findViewById(R.id.subjectHeaderText);
						headerText.setText(rootView.getResources().getString(R.string.SubjectPeople));
						headerContainer.addView(peopleHeader);
						peopleHeader.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								resetHeaderIcons();
								ImageView headerImage = (ImageView) peopleHeader.findViewById(R.id.subjectHeaderImage);
								headerImage.setImageDrawable(rootView.getResources().getDrawable(R.drawable.subject_people_active));
							
								TextView headerText = (TextView) peopleHeader.findViewById(R.id.subjectHeaderText);
								headerText.setTextColor(context.getResources().getColor(R.color.list_user_name_text_color));
								
								Fragment peopleFragment =  new UIShowPeopleListNew();		
								Bundle arguments = new Bundle();
								arguments.putInt("subjectId",subjectId);
								peopleFragment.setArguments(arguments);
								
								FragmentManager fragmentManager = ((FragmentActivity)context).getSupportFragmentManager();
								FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
								Fragment prev = fragmentManager.findFragmentByTag("First");
								if (prev != null) {
								    fragmentTransaction.remove(prev);
								}
								fragmentTransaction.add(R.id.fragment_container, peopleFragment, "First");
								fragmentTransaction.commit();
								
								
							}
						});
				    }
				    // The files tab is added only when the subject has shared resources.
				    if(tabName.equalsIgnoreCase("Files") && subject.sharedResourcesCount>0)
				    {
				    	filesHeader = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.view_single_header, null);
				    	ImageView headerImage = (ImageView) filesHeader.findViewById(R.id.subjectHeaderImage);
						headerImage.setImageDrawable(rootView.getResources().getDrawable(R.drawable.subject_files));
						TextView headerText = (TextView) filesHeader.findViewById(R.id.subjectHeaderText);
						headerText.setText(rootView.getResources().getString(R.string.SubjectFiles));
						headerContainer.addView(filesHeader);
						filesHeader.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								resetHeaderIcons();
								ImageView headerImage = (ImageView) filesHeader.findViewById(R.id.subjectHeaderImage);
								headerImage.setImageDrawable(rootView.getResources().getDrawable(R.drawable.subject_files_active));
							
								TextView headerText = (TextView) filesHeader.findViewById(R.id.subjectHeaderText);
								headerText.setTextColor(context.getResources().getColor(R.color.list_user_name_text_color));
								
								Fragment resourceFragment =  new UIShowResourcesListNew();		
								Bundle arguments = new Bundle();
								arguments.putInt("subjectId",subjectId);
								resourceFragment.setArguments(arguments);
								
								FragmentManager fragmentManager = ((FragmentActivity)context).getSupportFragmentManager();
								FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
								Fragment prev = fragmentManager.findFragmentByTag("First");
								if (prev != null) {
								    fragmentTransaction.remove(prev);
								}
								fragmentTransaction.add(R.id.fragment_container, resourceFragment, "First");
								fragmentTransaction.commit();
								
								
							}
						});
				    }
				    
				    // The links tab is added only when the subject has links.
				    if(tabName.equalsIgnoreCase("Links") && subject.linksCount>0)
				    {
				    	linksHeader = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.view_single_header, null);
				    	ImageView headerImage = (ImageView) linksHeader.findViewById(R.id.subjectHeaderImage);
						headerImage.setImageDrawable(rootView.getResources().getDrawable(R.drawable.subject_links));
						TextView headerText = (TextView) linksHeader.findViewById(R.id.subjectHeaderText);
						headerText.setText(rootView.getResources().getString(R.string.SubjectLinks));
						headerContainer.addView(linksHeader);
						linksHeader.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								resetHeaderIcons();
								ImageView headerImage = (ImageView) linksHeader.findViewById(R.id.subjectHeaderImage);
								headerImage.setImageDrawable(rootView.getResources().getDrawable(R.drawable.subject_links_active));
							
								TextView headerText = (TextView) linksHeader.findViewById(R.id.subjectHeaderText);
								headerText.setTextColor(context.getResources().getColor(R.color.list_user_name_text_color));
								
								Fragment linksFragment =  new UIShowLinksListNew();		
								Bundle arguments = new Bundle();
								arguments.putInt("subjectId",subjectId);
								linksFragment.setArguments(arguments);
								
								FragmentManager fragmentManager = ((FragmentActivity)context).getSupportFragmentManager();
								FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
								Fragment prev = fragmentManager.findFragmentByTag("First");
								if (prev != null) {
								    fragmentTransaction.remove(prev);
								}
								fragmentTransaction.add(R.id.fragment_container, linksFragment, "First");
								fragmentTransaction.commit();
							}
						});
				    }
				    if(tabName.equalsIgnoreCase("Trends"))
				    {
				    	// The trends tab is built but not added to the header container
				    	trendsHeader = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.view_single_header, null);
				    	ImageView headerImage = (ImageView) trendsHeader.findViewById(R.id.subjectHeaderImage);
						headerImage.setImageDrawable(rootView.getResources().getDrawable(R.drawable.subject_trends));
						TextView headerText = (TextView) trendsHeader.findViewById(R.id.subjectHeaderText);
						headerText.setText(rootView.getResources().getString(R.string.SubjectTrends));
						
						trendsHeader.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								resetHeaderIcons();
								ImageView headerImage = (ImageView) bookmarksHeader.findViewById(R.id.subjectHeaderImage);
								headerImage.setImageDrawable(rootView.getResources().getDrawable(R.drawable.subject_trends_active));
							
								TextView headerText = (TextView) bookmarksHeader.findViewById(R.id.subjectHeaderText);
								headerText.setTextColor(context.getResources().getColor(R.color.list_user_name_text_color));
								
							}
						});
				    }
				    // The bookmarks tab is added only when the subject has pages.
				    if(tabName.equalsIgnoreCase("Bookmarks") && subject.pages.size()>0)
				    {
				    	bookmarksHeader = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.view_single_header, null);
				    	ImageView headerImage = (ImageView) bookmarksHeader.findViewById(R.id.subjectHeaderImage);
						headerImage.setImageDrawable(rootView.getResources().getDrawable(R.drawable.subject_bookmarks));
						TextView headerText = (TextView) bookmarksHeader.findViewById(R.id.subjectHeaderText);
						headerText.setText(rootView.getResources().getString(R.string.SubjectBookmarks));
						headerContainer.addView(bookmarksHeader);
						bookmarksHeader.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								resetHeaderIcons();
								ImageView headerImage = (ImageView) bookmarksHeader.findViewById(R.id.subjectHeaderImage);
								headerImage.setImageDrawable(rootView.getResources().getDrawable(R.drawable.subject_bookmarks_active));
							
								TextView headerText = (TextView) bookmarksHeader.findViewById(R.id.subjectHeaderText);
								headerText.setTextColor(context.getResources().getColor(R.color.list_user_name_text_color));
								// Rebuilds the titles on every tap, so the fragment gets names
								// that match the pages list passed with them.
								if (subject.pages!=null) {
									pageTitles= new String[subject.pages.size()];
									if (subject != null) {
										
										// Extract pages details
										for (int i = 0; i < subject.pages.size(); i = i + 1 ) {
											pageTitles[i] = subject.pages.get(i).name;
										}
									}
									Fragment pagesFragment =  new UIShowPagesListNew();		
									Bundle arguments = new Bundle();
									// The fragment receives both the names under "Pages" and the
									// full page list under "PagesListModel".
									arguments.putStringArray("Pages", pageTitles);
									arguments.putSerializable("PagesListModel", subject.pages);
									pagesFragment.setArguments(arguments);
									
									FragmentManager fragmentManager = ((FragmentActivity)context).getSupportFragmentManager();
									FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
									Fragment prev = fragmentManager.findFragmentByTag("First");
									if (prev != null) {
									    fragmentTransaction.remove(prev);
									}
									fragmentTransaction.add(R.id.fragment_container, pagesFragment, "First");
									fragmentTransaction.commit();
								}
								
							}
						});
				    }
				    
				    
				}
			}
			else
			{
				// Add post 
							
				postsHeader = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.view_single_header, null);
				// Before API 5.1 the tab order is fixed: posts, then people, files, links and
				// bookmarks, each shown only when its count is above zero.
				ImageView headerImage = (ImageView) postsHeader.findViewById(R.id.subjectHeaderImage);
				headerImage.setImageDrawable(rootView.getResources().getDrawable(R.drawable.subject_posts));
				TextView headerText = (TextView) postsHeader.findViewById(R.id.subjectHeaderText);
				headerText.setText(rootView.getResources().getString(R.string.SubjectPost));
				headerContainer.addView(postsHeader);
				// Posts always open first in this branch, since no tab position data is used.
				showSubjectPosts();
				postsHeader.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						showSubjectPosts();
						
					}
				});
				if(subject.subscribersCount>0)
				{
					peopleHeader = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.view_single_header, null);
					headerImage = (ImageView) peopleHeader.findViewById(R.id.subjectHeaderImage);
					headerImage.setImageDrawable(rootView.getResources().getDrawable(R.drawable.subject_people));
					headerText = (TextView) peopleHeader.findViewById(R.id.subjectHeaderText);
					headerText.setText(rootView.getResources().getString(R.string.SubjectPeople));
					headerContainer.addView(peopleHeader);
					peopleHeader.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							resetHeaderIcons();
							ImageView headerImage = (ImageView) peopleHeader.findViewById(R.id.subjectHeaderImage);
							headerImage.setImageDrawable(rootView.getResources().getDrawable(R.drawable.subject_people_active));
						
							TextView headerText = (TextView) peopleHeader.findViewById(R.id.subjectHeaderText);
							headerText.setTextColor(context.getResources().getColor(R.color.list_user_name_text_color));
							
							Fragment peopleFragment =  new UIShowPeopleListNew();		
							Bundle arguments = new Bundle();
							arguments.putInt("subjectId",subjectId);
							peopleFragment.setArguments(arguments);
							
							FragmentManager fragmentManager = ((FragmentActivity)context).getSupportFragmentManager();
							FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
							Fragment prev = fragmentManager.findFragmentByTag("First");
							if (prev != null) {
							    fragmentTransaction.remove(prev);
							}
							fragmentTransaction.add(R.id.fragment_container, peopleFragment, "First");
							fragmentTransaction.commit();
							
							
						}
					});
				}
				
				if(subject.sharedResourcesCount>0)
				{
					filesHeader = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.view_single_header, null);
					headerImage = (ImageView) filesHeader.findViewById(R.id.subjectHeaderImage);
					headerImage.setImageDrawable(rootView.getResources().getDrawable(R.drawable.subject_files));
					headerText = (TextView) filesHeader.findViewById(R.id.subjectHeaderText);
					headerText.setText(rootView.getResources().getString(R.string.SubjectFiles));
					headerContainer.addView(filesHeader);
					filesHeader.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							resetHeaderIcons();
							ImageView headerImage = (ImageView) filesHeader.findViewById(R.id.subjectHeaderImage);
							headerImage.setImageDrawable(rootView.getResources().getDrawable(R.drawable.subject_files_active));
						
							TextView headerText = (TextView) filesHeader.findViewById(R.id.subjectHeaderText);
							headerText.setTextColor(context.getResources().getColor(R.color.list_user_name_text_color));
							
							Fragment resourceFragment =  new UIShowResourcesListNew();		
							Bundle arguments = new Bundle();
							arguments.putInt("subjectId",subjectId);
							resourceFragment.setArguments(arguments);
							
							FragmentManager fragmentManager = ((FragmentActivity)context).getSupportFragmentManager();
							FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
							Fragment prev = fragmentManager.findFragmentByTag("First");
							if (prev != null) {
							    fragmentTransaction.remove(prev);
							}
							fragmentTransaction.add(R.id.fragment_container, resourceFragment, "First");
							fragmentTransaction.commit();
							
							
						}
					});
				}
				if(subject.linksCount>0)
				{
					linksHeader = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.view_single_header, null);
					headerImage = (ImageView) linksHeader.findViewById(R.id.subjectHeaderImage);
					headerImage.setImageDrawable(rootView.getResources().getDrawable(R.drawable.subject_links));
					headerText = (TextView) linksHeader.findViewById(R.id.subjectHeaderText);
					headerText.setText(rootView.getResources().getString(R.string.SubjectLinks));
					headerContainer.addView(linksHeader);
					linksHeader.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							resetHeaderIcons();
							ImageView headerImage = (ImageView) linksHeader.findViewById(R.id.subjectHeaderImage);
							headerImage.setImageDrawable(rootView.getResources().getDrawable(R.drawable.subject_links_active));
						
							TextView headerText = (TextView) linksHeader.findViewById(R.id.subjectHeaderText);
							headerText.setTextColor(context.getResources().getColor(R.color.list_user_name_text_color));
							
							Fragment linksFragment =  new UIShowLinksListNew();		
							Bundle arguments = new Bundle();
							arguments.putInt("subjectId",subjectId);
							linksFragment.setArguments(arguments);
							
							FragmentManager fragmentManager = ((FragmentActivity)context).getSupportFragmentManager();
							FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
							Fragment prev = fragmentManager.findFragmentByTag("First");
							if (prev != null) {
							    fragmentTransaction.remove(prev);
							}
							fragmentTransaction.add(R.id.fragment_container, linksFragment, "First");
							fragmentTransaction.commit();
						}
					});
				}
				if(subject.pages.size()>0)
				{
					bookmarksHeader = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.view_single_header, null);
					headerImage = (ImageView) bookmarksHeader.findViewById(R.id.subjectHeaderImage);
					headerImage.setImageDrawable(rootView.getResources().getDrawable(R.drawable.subject_bookmarks));
					headerText = (TextView) bookmarksHeader.findViewById(R.id.subjectHeaderText);
					headerText.setText(rootView.getResources().getString(R.string.SubjectBookmarks));
					headerContainer.addView(bookmarksHeader);
				}
				
			}
			
	
			 
			  
			  
			  // In both branches the announcement and action tabs come after all others, before
			  // the removals below.
			  announcementHeader = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.view_single_header, null);
			  headerContainer.addView(announcementHeader);
			  ImageView headerImage = (ImageView) announcementHeader.findViewById(R.id.subjectHeaderImage);
			  headerImage.setImageDrawable(rootView.getResources().getDrawable(R.drawable.subject_announcement));
			  TextView headerText = (TextView) announcementHeader.findViewById(R.id.subjectHeaderText);
			  headerText.setText(rootView.getResources().getString(R.string.SubjectAnnouncement));
			  announcementHeader.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Cleared here so that code checking postListFragment sees that the posts
						// list is no longer the visible content.
						postListFragment=null;
						resetHeaderIcons();
						ImageView headerImage = (ImageView) announcementHeader.findViewById(R.id.subjectHeaderImage);
						headerImage.setImageDrawable(rootView.getResources().getDrawable(R.drawable.subject_announcement_active));
					
						TextView headerText = (TextView) announcementHeader.findViewById(R.id.subjectHeaderText);
						headerText.setTextColor(context.getResources().getColor(R.color.list_user_name_text_color));
						
						announcementFragment = new UIAnnouncementScreenNew();
						
						Bundle arguments = new Bundle();
						arguments.putInt("subjectId", subjectId);
						announcementFragment.setArguments(arguments);
						
						FragmentManager fragmentManager = ((FragmentActivity)context).getSupportFragmentManager();		
						FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
						Fragment prev = fragmentManager.findFragmentByTag("First");
						if (prev != null) {
						    fragmentTransaction.remove(prev);
						}
						fragmentTransaction.add(R.id.fragment_container, announcementFragment, "First");
						fragmentTransaction.commit();
					}
				});
	
			  
			  // The action tab opens the wall screen's action drawer and does not change the
			  // fragment or the tab highlighting.
			  actionHeader = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.view_single_header, null);
			  headerImage = (ImageView) actionHeader.findViewById(R.id.subjectHeaderImage);
			  headerImage.setImageDrawable(rootView.getResources().getDrawable(R.drawable.subject_action));
			  headerText = (TextView) actionHeader.findViewById(R.id.subjectHeaderText);
			  headerText.setText(rootView.getResources().getString(R.string.SubjectAction));
			  headerContainer.addView(actionHeader);
			  actionHeader.setOnClickListener(new OnClickListener() {
			
					@Override
					public void onClick(View v) {
						if ( context instanceof UISubjectWallScreen ) {	
						((UISubjectWallScreen)context).actionDrawer.animateOpen();
						}
					}
			
				});

			  // While a subscription request is pending, both the announcement and action tabs are
			  // taken off the row.
			  if(subject.subscriptionRequestState !=null && subject.subscriptionRequestState.equalsIgnoreCase("pending"))
			  {
				  headerContainer.removeView(announcementHeader);
				  headerContainer.removeView(actionHeader);
			  }
			  // For a protected or private subject whose actions still offer "subscribe", both
			  // tabs are removed as well.
			  if((subject.scope.equalsIgnoreCase("protected")  ||  subject.scope.equalsIgnoreCase("private") ) && subject.actions != null && subject.actions.contains("subscribe")){
				  headerContainer.removeView(announcementHeader);
				  headerContainer.removeView(actionHeader);
			  }
			  // With "unsubscribe" offered and a request pending, the announcement tab is added
			  // back. This must come after the removal above, because adding a view that still has
			  // a parent throws.
			  if(subject.actions != null && subject.actions.contains("unsubscribe") && subject.subscriptionRequestState!=null && subject.subscriptionRequestState.equalsIgnoreCase("pending") )
			  {
				  headerContainer.addView(announcementHeader);
			  }
			  
			  // A subject with no user counts as not owned by the current user.
			  if(subject.user != null && subject.user.id == AppSettings.getLoggedInUserId())
			  {
				  isCurrentUserOwner = true;
			  }
			  else
			  {
				  isCurrentUserOwner = false;
			  }
			  
			  // A new helper is created on each setup and binds the action drawer from
			  // subject.actions, the collected arguments and the owner flag.
			  headerLoader = new WallActionHelper(context, listDelegate);
			  headerLoader.bindSubjectWall(subject.actions, rootView, drawer, arguments, isCurrentUserOwner);
		}
		catch(Exception ex)
		{
			// Reports and logs the failure, then finishes the activity, so a header that fails to
			// bind never stays half built.
			errorHandler.logExceptionReport(logTag, ex);
			Log.e(logTag, ex.toString());
			((Activity)context).finish();
		}
		
		// Timing stops after setup whether it succeeded or failed, but only when performance
		// logging is on.
		if(AppSettings.isPerformanceStatus())
		{
			PerformanceLogger.getInstance(context).stopTiming();
		}
	}

	
	
	

	/**
	 * Shows a dialog that cannot be cancelled. Yes retries the request named by whatparam, and no
	 * logs the user out. Both choices dismiss the dialog.
	 */
	public final void showCertificateErrorDialog(final int whatparam) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
	        builder.setCancelable(false);
	        builder.setTitle(context.getString(R.string.server_certificate_error_dialog_title));
	        builder.setMessage(context.getString(R.string.server_certificate_error_dialog_message));
	        builder.setPositiveButton(context.getString(R.string.yes_button), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	
	            	if(whatparam == headersErrorWhat)
	            	{
	            		// Re-requests the headers with useCache set to true. Success then follows
	            		// the usual message 0 path.
	            		loadHeaders(true);	
	            	}
	            	else if(whatparam == geocodeErrorWhat)
	            	{
	            		// Starts a new reverse geocode with caching on, under the
	            		// "googlereversegeocoder" tag. Success then follows the usual message 1
	            		// path.
	            		geocodeRequest = new ReverseGeocodeTask(context, null);
	            		geocodeRequest.cacheEnabled = true;
	            		geocodeRequest.delegate = self;
	            		geocodeRequest.execute(Double.valueOf(subject.geoLocation.latitude), Double.valueOf(subject.geoLocation.longitude), "googlereversegeocoder");	
	            	}
	            	dialog.dismiss();
	            }
	        });
	        builder.setNegativeButton(context.getString(R.string.no_text_button), new DialogInterface.OnClickListener() {
	         
	            public void onClick(DialogInterface dialog, int which) {
	            	// Declining the certificate prompt ends the session rather than leaving the
	            	// screen without data.
	            	TibbrUtils.logout(context);
	            	dialog.dismiss();
	            }
	        });
	        builder.show();
		
	}

	/*
	 * Load headers
	 */
	public final void loadHeaders(boolean value) {
		
		// The tag "headers" set below is what onRequestFinished and onRequestFailed match on. The
		// value argument only controls whether a cached response may be used.
		String subjectURL = ApiUrls.buildSubjectProfileUrl(subjectId);
		
		// Fetch subject using request object
		subjectRequest = new SubjectRequestModel(context, this);
		subjectRequest.useCache = value;
		subjectRequest.delegate = this;
		subjectRequest.execute(TibbrUtils.buildFullUrl(subjectURL), "headers");
	}

	/*
	 * Resets the image icons 
	 */
	public final void resetHeaderIcons()
	{
		
		// Closes an open action drawer, so that choosing a tab never leaves it covering the new
		// content.
		if(((UISubjectWallScreen)context).actionDrawer.isOpened())

		{
			((UISubjectWallScreen) context).actionDrawer.animateClose();
		}
        // Each tab that exists gets back its inactive icon and black text. Tabs removed from the
        // row but still referenced are reset too, which has no visible effect.
        if(homeHeader!=null)
		{
			ImageView headerImage = (ImageView) homeHeader.findViewById(R.id.subjectHeaderImage);
			headerImage.setImageDrawable(rootView.getResources().getDrawable(R.drawable.subject_home));
			TextView headerText = (TextView) homeHeader.findViewById(R.id.subjectHeaderText);
			headerText.setTextColor(Color.BLACK);
		}
		
		if(postsHeader!=null)
		{
			ImageView headerImage = (ImageView) postsHeader.findViewById(R.id.subjectHeaderImage);
			headerImage.setImageDrawable(rootView.getResources().getDrawable(R.drawable.subject_posts));
			TextView headerText = (TextView) postsHeader.findViewById(R.id.subjectHeaderText);
			headerText.setTextColor(Color.BLACK);
		}
		
		if(peopleHeader!=null)
		{
			ImageView headerImage = (ImageView) peopleHeader.findViewById(R.id.subjectHeaderImage);
			headerImage.setImageDrawable(rootView.getResources().getDrawable(R.drawable.subject_people));
			TextView headerText = (TextView) peopleHeader.findViewById(R.id.subjectHeaderText);
			headerText.setTextColor(Color.BLACK);
		}
		
		if(filesHeader!=null)
		{
			ImageView headerImage = (ImageView) filesHeader.findViewById(R.id.subjectHeaderImage);
			headerImage.setImageDrawable(rootView.getResources().getDrawable(R.drawable.subject_files));
			TextView headerText = (TextView) filesHeader.findViewById(R.id.subjectHeaderText);
			headerText.setTextColor(Color.BLACK);
		}
		
		if(linksHeader!=null)
		{
			ImageView headerImage = (ImageView) linksHeader.findViewById(R.id.subjectHeaderImage);
			headerImage.setImageDrawable(rootView.getResources().getDrawable(R.drawable.subject_links));
			TextView headerText = (TextView) linksHeader.findViewById(R.id.subjectHeaderText);
			headerText.setTextColor(Color.BLACK);
		}
		
		if(trendsHeader!=null)
		{
			ImageView headerImage = (ImageView) trendsHeader.findViewById(R.id.subjectHeaderImage);
			headerImage.setImageDrawable(rootView.getResources().getDrawable(R.drawable.subject_trends));
			TextView headerText = (TextView) trendsHeader.findViewById(R.id.subjectHeaderText);
			headerText.setTextColor(Color.BLACK);
		}
		
		if(bookmarksHeader!=null)
		{
			ImageView headerImage = (ImageView) bookmarksHeader.findViewById(R.id.subjectHeaderImage);
			headerImage.setImageDrawable(rootView.getResources().getDrawable(R.drawable.subject_bookmarks));
			TextView headerText = (TextView) bookmarksHeader.findViewById(R.id.subjectHeaderText);
			headerText.setTextColor(Color.BLACK);
		}
		
		if(announcementHeader!=null)
		{
			ImageView headerImage = (ImageView) announcementHeader.findViewById(R.id.subjectHeaderImage);
			headerImage.setImageDrawable(rootView.getResources().getDrawable(R.drawable.subject_announcement));
			TextView headerText = (TextView) announcementHeader.findViewById(R.id.subjectHeaderText);
			headerText.setTextColor(Color.BLACK);
		}
		
		if(actionHeader!=null)
		{
			ImageView headerImage = (ImageView) actionHeader.findViewById(R.id.subjectHeaderImage);
			headerImage.setImageDrawable(rootView.getResources().getDrawable(R.drawable.subject_action));
			TextView headerText = (TextView) actionHeader.findViewById(R.id.subjectHeaderText);
			headerText.setTextColor(Color.BLACK);
		}
	}

	/**
	 * Certificate failures on the headers or geocode requests become handler messages. Other
	 * failures with a result and a tag are not reported further. Only a null result, request or
	 * tag is passed to the wall screen.
	 */
	@Override
	public void onRequestFailed(Object result, IURLRequest request)
	{
		IURLRequest lastRequest = request;
		
		if(result != null && lastRequest != null && lastRequest.getRequestTag() != null)
		{
			// Assumes a non-null result is an Exception, and matches certificate trouble by the
			// substring "No peer certificate" in its message.
			Exception ex = (Exception) result;
			if(ex != null && ex.getMessage() != null && ex.getMessage().contains("No peer certificate") && request.getRequestTag().equals("headers"))			
			{   					
				messageHandler.sendEmptyMessage(headersErrorWhat);	
			}
			else if(ex != null && ex.getMessage() != null && ex.getMessage().contains("No peer certificate") && lastRequest.getRequestTag().equals("googlereversegeocoder"))
			{
				messageHandler.sendEmptyMessage(geocodeErrorWhat);	
			}
		}
		else
		{
			((UISubjectWallScreen)context).onRequestFailed(result, request);
		}
	}
	
	
	/**
	 * Acts only on HTTP 200 or 201, and only for the geocode and headers tags. Other tags, such as
	 * the VIP PUTs, and other status codes are ignored.
	 */
	@Override
	public void onRequestFinished(IURLRequest request)
	{
		
		// Process response
		IResponse response = request.getResponse();
		// Store last request
		String lastRequest = request.getRequestTag();
		AppSettings.getInstance();
		Map<String,Object> values = new HashMap<String,Object>();
		
		if(response.getStatusCode() ==  HttpsURLConnection.HTTP_OK || response.getStatusCode() ==  HttpsURLConnection.HTTP_CREATED)
		{			
			// The geocode tag is compared ignoring case, but "headers" below must match exactly.
			if(lastRequest.equalsIgnoreCase("googlereversegeocoder"))
			{
				messageHandler.sendEmptyMessage(1);
			}
			else if(lastRequest.equals("headers"))
			{
				// setupHeader runs later from the handler's queue, so forwardDelegate, which is
				// called straight after, cannot rely on the header having been built yet.
				messageHandler.sendEmptyMessage(0);
				forwardDelegate.onRequestFinished(request);
			}
			
		}
	}
}
