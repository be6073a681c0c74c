/*
 * Loads one subject's profile in the background and turns it into a tablet header: name,
 * description, follower count, owners, image, scope styling, a VIP drawer and a scrolling row of
 * tab headers. loadHeaders starts a HeadersLoadTask tagged "headers" with this object as delegate.
 * onRequestFinished posts message 1 to messageHandler, which copies the task result into subject
 * and builds every view from it. Each tab click calls resetHeaderColors, highlights its own
 * header, then swaps the fragment tagged "First" in R.id.fragment_container. The header fields
 * stay null until message 1 has been handled, and the host context is cast to SubjectWallActivity
 * and FragmentActivity throughout.
 */
package com.tibco.tibbr.android.controllers.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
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
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.model.Subject2;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.controllers.UIRecommendSubject;
import com.tibco.tibbr.android.controllers.UIShowPagesListNew;
import com.tibco.tibbr.android.controllers.UIShowSubjectsHomePage;
import com.tibco.tibbr.android.controllers.UIUserWallScreenPager;
import com.tibco.tibbr.android.controllers.tablet.OwnersSpecialisedScreen;
import com.tibco.tibbr.android.controllers.tablet.PeopleSpecializedScreenNew;
import com.tibco.tibbr.android.controllers.tablet.SubjectWallActivity;
import com.tibco.tibbr.android.controllers.tablet.UIAssetsResourcesSpecializedScreenNew;
import com.tibco.tibbr.android.controllers.tablet.UIAssetsSpecializedScreenNew;
import com.tibco.tibbr.android.controllers.tablet.UILinkSpecializedScreenNew;
import com.tibco.tibbr.android.controllers.tablet.UISubjectAnnoucementTabletScreenNew;
import com.tibco.tibbr.android.controllers.tablet.UISubjectWallTabletScreenNew;
import com.tibco.tibbr.android.request.PutRequestTask2;
import com.tibco.tibbr.android.request2.HeadersLoadTask;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import org.apache.http.HttpStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Controller for loading the headers.
 */
public class SubjectHeaderController2 implements IRequestDelegate {
	
	// Member variables.
	private SubjectHeaderController2 self;
	/**
	 * Host screen. It is cast to SubjectWallActivity, FragmentActivity and Activity in many
	 * places, so those paths only work when it is such an activity.
	 */
	public Context context;
	/**
	 * Every fixed header view is looked up in this view with findViewById.
	 */
	View rootView;
	/**
	 * Id from the constructor. It builds the profile URL in loadHeaders and is passed as
	 * "subjectId" to every content fragment and to the owners screen.
	 */
	int subjectId;
	/**
	 * Used only in the handler's catch block to report the exception with logTag.
	 */
	TibbrUtils crashReporter;
	private AQuery imageLoader;
	/**
	 * Replaced by the activity's loadingContainer each time message 1 is handled, when the host is
	 * a SubjectWallActivity.
	 */
	RelativeLayout subjectHeaderLayout;
	/**
	 * API version string, cut to its first three characters in the constructor so it parses as a
	 * float such as "5.1".
	 */
	private String appVersion;
	/**
	 * Parsed version. The thresholds 4.1, 5.0 and 5.1 choose the files screen, whether the VIP
	 * controls appear, and whether tabs come from subject.tabs.
	 */
	Float version;
	
	/**
	 * Divider after the subject image, shown once the header has been filled.
	 */
	View verticalLine;
	
	/**
	 * Tab headers, each inflated from view_single_header_tablet while message 1 is handled. A
	 * field stays null when its tab is not created, which is why resetHeaderColors checks each one
	 * for null.
	 */
	LinearLayout postsHeader;
	LinearLayout peopleHeader;
	LinearLayout filesHeader;
	LinearLayout linksHeader;
	LinearLayout homeHeader;
	LinearLayout trendsHeader;
	LinearLayout bookmarksHeader;
	
	/**
	 * Unlike the other tabs, these two are inflated on every handled load. Pending or subscribe
	 * states remove them from the row afterwards.
	 */
	LinearLayout announcementHeader;
	LinearLayout actionHeader;
	
	/**
	 * Loaded profile. It is null until the first message 1 copies headersRequest.result here. The
	 * show methods read it for page URLs, timeline entries and pages.
	 */
	public Subject2 subject;
	
	/**
	 * Arrow buttons that scroll headerScroll by scrollStep. The touch listener shows or hides them
	 * depending on the scroll position.
	 */
	public LinearLayout prevButton;
	public LinearLayout nextButton;
	
	/**
	 * Scroll view and its inner row. Tab headers are appended to headerContainer in the order they
	 * are created.
	 */
	public HorizontalScrollView headerScroll;
	public LinearLayout headerContainer;
	
	/**
	 * Set by showPostsFragment and showAnnouncementFragment. Each of those methods clears the
	 * other's field, so at most one holds a fragment after either call.
	 */
	public UISubjectWallTabletScreenNew subjectWallFragment;
	public UISubjectAnnoucementTabletScreenNew announcementFragment;
	/**
	 * showFilesFragment and showLinksFragment clear all three of these fields before setting the
	 * one they show.
	 */
	public Fragment assetsFragment;
	public Fragment assetsResourcesFragment;
	public Fragment linkFragment;
	
	/**
	 * Invite button. Its click closes the activity's action drawer and opens UIRecommendSubject.
	 */
	public Button inviteButton;
	
	/**
	 * True when the subject's user id equals the logged-in user id. It is passed to
	 * WallActionHelper.bindSubjectWall.
	 */
	boolean isOwner;
	
	/**
	 * Serialized into the people fragment's arguments under "key".
	 */
	ArrayList<User> peopleList;
	
	String pendingRequest = null;
	
	public IRequestDelegate delegate;
	
	/**
	 * Rebuilt at the end of every handled load to bind the subject's actions to the sliding
	 * drawer.
	 */
	WallActionHelper subjectLoader;
	public boolean active = true;
	
	// Headers load background task.
	HeadersLoadTask headersRequest;
	
	/**
	 * Current VIP add or remove request. Each VIP click replaces it with a new PutRequestTask2.
	 */
	PutRequestTask2 request;
	
	/**
	 * Tag for the Log.e and crash-report calls in the handler's catch block.
	 */
	final String logTag = SubjectHeaderController2.class.getSimpleName();
	
	/**
	 * Names of subject.pages, rebuilt by showPagesFragment and passed as "Pages".
	 */
	String[] pageNames;
	
	/**
	 * Display width in pixels, read when the header is built.
	 */
	int screenWidth;
	/**
	 * One arrow press scrolls a third of the screen width. For example, 1200 px gives a 400 px
	 * step.
	 */
	int scrollStep;
	
	/**
	 * A fresh empty list is created on every handled load.
	 */
	ArrayList<LinearLayout> headerViews;
	
	/**
	 * Sliding drawer from the constructor. It is handed to WallActionHelper.bindSubjectWall
	 * together with the subject details.
	 */
	SlidingDrawer drawer;
	
	// Message handler.
	private Handler messageHandler = new Handler() {
		// The handler is created when the controller is constructed, so it runs on the
		// constructing thread's Looper. Message 1 builds the whole header, and certErrorCode shows
		// the certificate dialog.
		@Override
		public final void handleMessage(Message msg) {
			// Message 1 comes only from onRequestFinished, after a 200 or 201 response to the
			// "headers" request.
			if (msg.what == 1) {
			
				// Any exception while building the header, such as a null scope or a non-numeric
				// tab key, is logged and reported, and then the host activity is finished.
				try {
					// Takes the activity's loadingContainer when the host is a
					// SubjectWallActivity.
					if (context instanceof SubjectWallActivity) {
						subjectHeaderLayout = ((SubjectWallActivity) context).loadingContainer;
						
					}
					
					// When headersRequest is null, subject keeps its previous value.
					if (headersRequest != null) {
						// Set the subject to the store value.
						subject = headersRequest.result;
						
					}
					
					//setting the subject name
					final TextView subjectName = (TextView) rootView.findViewById(R.id.subjectName);
					
					// Shows the subject's display name, as returned by getDisplayOrName.
					subjectName.setText(subject.getDisplayOrName());
					
					// Stored in the field so it can be made visible once the rest of the header is
					// set up.
					verticalLine = rootView.findViewById(R.id.verticalLineAfterImage);
					
					// VIP controls appear only when the API version is strictly above 5.0 and the
					// subject is not a broadcast subject. For example, 5.0 skips them and 5.1
					// shows them.
					if (version > 5.0f){
					if (!subject.scope.equalsIgnoreCase("broadcast")) {
					
					// The add and cancel buttons live inside the VIP sliding drawer, so they are
					// found through vipDrawer rather than rootView.
					final Button vipSelectUnselectButton = (Button) rootView.findViewById(R.id.vipSelectUnselectButton);
					final SlidingDrawer vipDrawer = (SlidingDrawer) rootView.findViewById(R.id.vipSlidingDrawer);
					final Button addToVipButton = (Button) vipDrawer.findViewById(R.id.addToVipButton);
					final Button cancelVipButton = (Button) vipDrawer.findViewById(R.id.cancelButton);
					
					// The VIP toggle is made visible every time this block runs.
					vipSelectUnselectButton.setVisibility(View.VISIBLE);
					// A "remove_vip" action means the subject is already a VIP, so the button gets
					// the selected background and the drawer offers removal. Null actions or any
					// other action list offer adding.
					if (subject.actions != null) {
						if (subject.actions.contains("remove_vip")) {
							vipSelectUnselectButton.setBackgroundResource(R.drawable.btn_vip_selected);
							addToVipButton.setText(context.getResources().getString(R.string.remove_vip));
						} else {
							addToVipButton.setText(context.getResources().getString(R.string.add_vip));
						}
					} else {
						addToVipButton.setText(context.getResources().getString(R.string.add_vip));
					}
					
					// The VIP button only opens or closes the drawer. The add or remove choice is
					// made inside it.
					vipSelectUnselectButton.setOnClickListener(new View.OnClickListener() {
																public void onClick(View v) {
																	if (vipDrawer.isOpened()) {
																		vipDrawer.animateClose();
																	} else {
																		vipDrawer.animateOpen();
																	}
																}
															});
					// With no active network it only shows a toast. Otherwise the button's current
					// label decides between sending an add or a remove request. The drawer closes
					// in every case.
					addToVipButton.setOnClickListener(new View.OnClickListener() {
																public void onClick(View v) {
																	
																	ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
																	if (cm.getActiveNetworkInfo() == null) {
																		Toast.makeText(context, context.getString(R.string.no_internet_connection_error_text), Toast.LENGTH_SHORT).show();
																	} else {
																		// The label text is the only state that records
																		// whether the next click adds or removes.
																		if (addToVipButton.getText().toString().contains(context.getResources().getString(R.string.add_vip))) {
																			// add vip
																			String vipUrl = "https://" + AppSettings.getDomainName() + "/a/users/" + AppSettings.getLoggedInUserId() + "/add_vips.json?subject_ids=" + subject.id;
																			// Sent without cache and tagged "AddVip".
																			// onRequestFinished acts only on the "headers" tag,
																			// so the response to this request does not change
																			// the header.
																			request = new PutRequestTask2(context, SubjectHeaderController2.this);
																			request.useCache = false;
																			// Listener is this.
																			request.delegate = SubjectHeaderController2.this;
																			request.execute(vipUrl, "AddVip");
																			
																			// The background and label flip right away, before
																			// the request finishes, so the next click sends the
																			// opposite request.
																			vipSelectUnselectButton.setBackgroundResource(R.drawable.btn_vip_selected);
																			addToVipButton.setText(context.getResources().getString(R.string.remove_vip));
																		} else {
																			// remove vip
																			String vipUrl = "https://" + AppSettings.getDomainName() + "/a/users/" + AppSettings.getLoggedInUserId() + "/remove_vips.json?subject_ids=" + subject.id;
																			request = new PutRequestTask2(context, SubjectHeaderController2.this);
																			request.useCache = false;
																			// Listener is this.
																			request.delegate = SubjectHeaderController2.this;
																			request.execute(vipUrl, "RemoveVip");
																			// Switches back to the unselected background and the
																			// add label without waiting for the server.
																			vipSelectUnselectButton.setBackgroundResource(R.drawable.btn_vip_unselected);
																			addToVipButton.setText(context.getResources().getString(R.string.add_vip));
																		}
																	}
																	// Runs after both branches and after the no-network
																	// toast.
																	vipDrawer.animateClose();
																}
															});
					// Cancel only closes the drawer.
					cancelVipButton.setOnClickListener(new View.OnClickListener() {
																public void onClick(View v) {
																	vipDrawer.animateClose();
																}
															});
					}
					}
					
					// The view id is inviteButtom.
					inviteButton = (Button) rootView.findViewById(R.id.inviteButtom);
					inviteButton.setOnClickListener(new View.OnClickListener() {
						
						// Sends the subject owner's id as "userId" and the subject id as
						// "subjectId" to the invite screen.
						public void onClick(View v) {
							
							((SubjectWallActivity)context).actionDrawer.animateClose();
							
							Intent inviteIntent = new Intent(context, UIRecommendSubject.class);
							inviteIntent.putExtra("userId", subject.user.id);
							inviteIntent.putExtra("subjectId", subject.id);
							context.startActivity(inviteIntent);
						}
					});
					// set the description
					final TextView description = (TextView) rootView.findViewById(R.id.subjectDescription);
					// Description text taken from the loaded subject.
					description.setText(subject.description);
					// the follower count, which the follow and unfollow actions count up and down
					((TextView) rootView.findViewById(R.id.followersCount)).setText("" + subject.subscribersCount);
					
					// set the onwer name
					final TextView owner = (TextView) rootView.findViewById(R.id.ownerHeaderBar);
					// The owner name is styled as a blue link with a selectable background, even
					// when no owner user is set.
					owner.setVisibility(View.VISIBLE);
					owner.setTextColor(context.getResources().getColor(R.color.link_blue_color));
					owner.setBackgroundResource(R.drawable.selector_background_asset);
					// The name and its click are set only when the subject has a user.
					if(subject.user != null){
						owner.setText(subject.user.fullName);
						owner.setClickable(true);
						owner.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// Opens the owner's wall. "isFromPeopleMenu" is set to true.
								Intent intent = new Intent(context, UIUserWallScreenPager.class);
								intent.putExtra("userId", subject.user.id);
								intent.putExtra("userName", subject.user.fullName);
								intent.putExtra("isFromPeopleMenu", true);
								
								context.startActivity(intent);
								
							}
						});
					}
					//for setting multiple onwers
					if (subject.owners.size() > 1){
						// Shown only when there is more than one owner. The click sends the whole
						// owners list as "key" and "OWNERS_LIST" as the controller extra.
						TextView moreOwner = (TextView) rootView.findViewById(R.id.MoreownerHeaderBar);
						moreOwner.setVisibility(View.VISIBLE);
						moreOwner.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent newOwnerIntent = new Intent(context, OwnersSpecialisedScreen.class);
								Bundle b = new Bundle();
								b.putSerializable("key", subject.owners);
								
								// This is the constructor's subjectId, not subject.id.
								newOwnerIntent.putExtra("subjectId", subjectId);
								newOwnerIntent.putExtra("controller", "OWNERS_LIST");
								newOwnerIntent.putExtras(b);
								context.startActivity(newOwnerIntent);
							}
						});
					}
					// set the image
					final ImageView subjectImage = (ImageView) rootView.findViewById(R.id.subjectImage);
					// A new AQuery is made for each load; the imageLoader field is not used here.
					AQuery aq = new AQuery(context);
					
					// The image address comes from TibbrUtils.extractUrlField applied to
					// subjectImageUrl, and AQuery then loads it into the image view.
					String currentProfilePictureUrl = TibbrUtils.extractUrlField(subject.subjectImageUrl, 5);
					
					aq.id(subjectImage).image(currentProfilePictureUrl);
					
					// Top bar whose color depends on the scope. Protected and private subjects get
					// the orange color and all others get green.
					final View horizontalLine = rootView.findViewById(R.id.horizontalBar);
					
					// Waiting-for-approval label, shown only when a subscription request is
					// pending.
					TextView unApproved = (TextView) rootView.findViewById(R.id.waitingforapprovalTextView);
					// Protected subjects get the approval icon before the name with 5 px padding.
					if (subject.scope.equalsIgnoreCase("protected")) {
						final Drawable lockDrawable = context.getResources().getDrawable(R.drawable.ic_by_approval);
						
						subjectName.setCompoundDrawablesWithIntrinsicBounds(lockDrawable, null, null, null);
						subjectName.setCompoundDrawablePadding(5);
						
						// for setting the color of the top line
						horizontalLine.setBackgroundColor(context.getResources().getColor(R.color.orangeHeaderForSubjectWall));
						
					} else if (subject.scope.equalsIgnoreCase("private")) {
						
						// Private subjects get the lock icon and the same orange bar as protected
						// subjects.
						final Drawable lockDrawable = context.getResources().getDrawable(R.drawable.ic_private_lock_selected_post_bar);
						
						subjectName.setCompoundDrawablesWithIntrinsicBounds(lockDrawable, null, null, null);
						subjectName.setCompoundDrawablePadding(5);
						
						// for setting the color of the top line
						horizontalLine.setBackgroundColor(context.getResources().getColor(R.color.orangeHeaderForSubjectWall));
						
					} else {
						// Broadcast subjects get the broadcast icon. Every other scope gets no
						// icon, but still falls through to the green bar.
						if (subject.scope.equalsIgnoreCase("broadcast")) {
							
							final Drawable lockDrawable = context.getResources().getDrawable(R.drawable.ic_broadcast_large);
							subjectName.setCompoundDrawablesWithIntrinsicBounds(lockDrawable, null, null, null);

							subjectName.setCompoundDrawablePadding(5);
						}
						
						// for setting the color of the top line
						horizontalLine.setBackgroundColor(Color.GREEN);
					}
					
					// Stores the names on the activity for its own later use.
					if (context instanceof SubjectWallActivity) {
						SubjectWallActivity wallActivity = (SubjectWallActivity) context;
						wallActivity.subjectDisplayName = subject.getDisplayOrName();
						wallActivity.subjectName = subject.name;
					}
					
					// The arc menu is hidden for broadcast subjects that do not allow posting, and
					// shown otherwise. The checks below can still hide it again.
					if (subject.scope != null && subject.scope.equalsIgnoreCase("broadcast") && subject.broadcastPostable == false) {
						((SubjectWallActivity) context).arcMenuContainer.setVisibility(View.GONE);
					} else {
						((SubjectWallActivity) context).arcMenuContainer.setVisibility(View.VISIBLE);
					}
					
					// A pending subscription request hides the arc menu and shows the waiting
					// text. The label is made non-clickable.
					if (subject.subscriptionRequestState != null && subject.subscriptionRequestState.equalsIgnoreCase("pending")) {
						((SubjectWallActivity) context).arcMenuContainer.setVisibility(View.GONE);
						unApproved.setVisibility(View.VISIBLE);
						unApproved.setText(context.getResources().getString(R.string.waiting_for_approval_text));
						unApproved.setTextColor(context.getResources().getColor(R.color.black_text));
						unApproved.setClickable(false);
					}
					// for client action
					if (subject.scope.equalsIgnoreCase("protected") || subject.scope.equalsIgnoreCase("private")) {
						// On protected or private subjects whose actions offer "subscribe", the
						// arc menu is hidden even if an earlier check showed it.
						if (subject.actions != null && subject.actions.contains("subscribe")) {
							((SubjectWallActivity) context).arcMenuContainer.setVisibility(View.GONE);
						}
					}
					
					// The same owner test is repeated before WallActionHelper is bound.
					if (subject.user != null && subject.user.id == AppSettings.getLoggedInUserId()) {
						isOwner = true;
					} else {
						isOwner = false;
					}
					
					// Shown only after everything above has run without throwing.
					verticalLine.setVisibility(View.VISIBLE);
					// hiding the progress bar
					final ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.infoProgressBar);
					// The progress spinner is hidden once the data is in place.
					progressBar.setVisibility(View.GONE);
					
					// showing the layout for subject
					final RelativeLayout tabs = (RelativeLayout) rootView.findViewById(R.id.subjectHeaderLayout);
					// Reveals the header area that was hidden while loading.
					tabs.setVisibility(View.VISIBLE);
					
					// showing the prev and next button
					prevButton = (LinearLayout) rootView.findViewById(R.id.prev);
					// The arrows, scroll view and row are looked up again on every load and stored
					// in public fields.
					nextButton = (LinearLayout) rootView.findViewById(R.id.next);
					headerScroll = (HorizontalScrollView) rootView.findViewById(R.id.subjectHeaderHorizontalScrollView);
					
					headerContainer = (LinearLayout) rootView.findViewById(R.id.innerLayout);
					
					// Read once here. The touch listener reads the width again on each touch.
					screenWidth = context.getResources().getDisplayMetrics().widthPixels;
					
					// Integer division, so 1000 px gives a step of 333.
					scrollStep = screenWidth / 3;
					
					headerViews = new ArrayList<LinearLayout>();
					
					// The scroll is posted through a new Handler with a 100 ms delay. It moves
					// scrollStep to the right and keeps the vertical position, and smoothScrollTo
					// limits it to the scrollable range.
					nextButton.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
							new Handler().postDelayed(new Runnable() {
								
								public void run() {
									headerScroll.smoothScrollTo(headerScroll.getScrollX() + scrollStep, headerScroll.getScrollY());
								}
							}, 100);
						}
					});
					
					// Mirrors the next button, moving scrollStep to the left.
					prevButton.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
							new Handler().postDelayed(new Runnable() {
								
								public void run() {
									headerScroll.smoothScrollTo(headerScroll.getScrollX() - scrollStep, headerScroll.getScrollY());
								}
							}, 100);
						}
					});
					
					// Runs on every touch and only updates arrow visibility. It returns false so
					// the scroll view still handles the gesture.
					headerScroll.setOnTouchListener(new View.OnTouchListener() {
						public boolean onTouch(View v, MotionEvent event) {
							
							// Usable row width is the first child's measured width minus 20 px.
							int headerWidth = headerScroll.getChildAt(0).getMeasuredWidth() - 20;
							
							int screen = context.getResources().getDisplayMetrics().widthPixels;
							
							int tempwidth = headerWidth - screen;
							
							// Prev is hidden within 50 px of the left edge.
							if (headerScroll.getScrollX() < 50) {
								prevButton.setVisibility(View.INVISIBLE);
							} else {
								prevButton.setVisibility(View.VISIBLE);
							}
							
							// Next is hidden once scrollX reaches the row width minus the screen
							// width. For example, a 1500 px row, minus 20, minus a 1200 px screen
							// gives 280, so scrollX 300 hides next.
							if (headerScroll.getScrollX() >= (tempwidth)) {
								nextButton.setVisibility(View.INVISIBLE);
							} else {
								nextButton.setVisibility(View.VISIBLE);
							}
							
							return false;
						}
					});
					
					// With no tabs, prev is hidden. Next is hidden when the row is no wider than
					// the screen, because the difference is then at most 0 and scrollX 0 meets it.
					if (subject.tabs.isEmpty()) {
						prevButton.setVisibility(View.INVISIBLE);
						
						int headerWidth = headerScroll.getChildAt(0).getMeasuredWidth();
						int screen = context.getResources().getDisplayMetrics().widthPixels;
						
						int tempwidth = headerWidth - screen;
						
						if (headerScroll.getScrollX() >= (tempwidth)) {
							nextButton.setVisibility(View.INVISIBLE);
						}
					}
					
					// From API 5.1 the row follows the entries of subject.tabs. Each key is a
					// numeric position string and each value is a tab name matched without case,
					// and headers are added in iteration order.
					if(version >= 5.1f){
						for (Map.Entry<String, String> key : subject.tabs.entrySet()) {
							String keyId = key.getKey();
							String keyName = key.getValue();
							
							// Home is added only when the subject has a non-empty page URL. Key
							// "1" also opens the home fragment at once.
							if (keyName.equalsIgnoreCase("home") && subject.subjectPageUrl != null && !subject.subjectPageUrl.equalsIgnoreCase("")) {
								LayoutInflater inflater = LayoutInflater.from(context);
								homeHeader = (LinearLayout) inflater.inflate(R.layout.view_single_header_tablet, null);
								ImageView headerImage = (ImageView) homeHeader.findViewById(R.id.subjectHeaderImage);
								headerImage.setImageDrawable(rootView.getResources().getDrawable(R.drawable.subject_home));
								TextView headerText = (TextView) homeHeader.findViewById(R.id.subjectHeaderText);
								headerText.setText(rootView.getResources().getString(R.string.SubjectHome));
								headerContainer.addView(homeHeader);
								
								// Integer.parseInt throws on a non-numeric key, which reaches the
								// catch block and finishes the activity.
								if (Integer.parseInt(keyId) == 1) {
									showHomeFragment();
								}
								
								homeHeader.setOnClickListener(new View.OnClickListener() {
									
									public void onClick(View v) {
										showHomeFragment();
									}
								});
							}
							// Posts is always added when listed.
							if (keyName.equalsIgnoreCase("post")) {
								
								LayoutInflater inflater = LayoutInflater.from(context);
								postsHeader = (LinearLayout) inflater.inflate(R.layout.view_single_header_tablet, null);
								ImageView headerImage = (ImageView) postsHeader.findViewById(R.id.subjectHeaderImage);
								headerImage.setImageDrawable(rootView.getResources().getDrawable(R.drawable.subject_posts));
								TextView headerText = (TextView) postsHeader.findViewById(R.id.subjectHeaderText);
								headerText.setText(rootView.getResources().getString(R.string.SubjectPost));
								headerContainer.addView(postsHeader);
								
								// Posts opens first when its key is 1, or when its key is 2 and
								// there is no home page. For example, tabs {1: home, 2: post} with
								// no page URL skip home and open posts.
								if (Integer.parseInt(keyId) == 1 || (Integer.parseInt(keyId) == 2 && (subject.subjectPageUrl == null || subject.subjectPageUrl.equalsIgnoreCase("")))) {
									showPostsFragment();
								}
								
								postsHeader.setOnClickListener(new View.OnClickListener() {
									
									public void onClick(View v) {
										showPostsFragment();
									}
								});
							}
							// People is listed only when the subject has subscribers.
							if (keyName.equalsIgnoreCase("People") && subject.subscribersCount > 0) {
								LayoutInflater inflater = LayoutInflater.from(context);
								peopleHeader = (LinearLayout) inflater.inflate(R.layout.view_single_header_tablet, null);
								ImageView headerImage = (ImageView) peopleHeader.findViewById(R.id.subjectHeaderImage);
								headerImage.setImageDrawable(rootView.getResources().getDrawable(R.drawable.subject_people));
								TextView headerText = (TextView) peopleHeader.findViewById(R.id.subjectHeaderText);
								headerText.setText(rootView.getResources().getString(R.string.SubjectPeople));
								headerContainer.addView(peopleHeader);
								// Add fragment for people
								peopleHeader.setOnClickListener(new View.OnClickListener() {
									// The people click does its own highlight and fragment swap
									// rather than calling a show method. It still uses the shared
									// "First" tag, so it replaces whatever content is showing.
									public void onClick(View v) {
										resetHeaderColors();
										ImageView headerImage = (ImageView) peopleHeader.findViewById(R.id.subjectHeaderImage);
										headerImage.setImageDrawable(rootView.getResources().getDrawable(R.drawable.subject_people_active));
										TextView headerText = (TextView) peopleHeader.findViewById(R.id.subjectHeaderText);
										headerText.setTextColor(context.getResources().getColor(R.color.list_user_name_text_color));
										
										// Gets the constructor's subjectId and peopleList under
										// "key".
										Fragment peopleFragment = new PeopleSpecializedScreenNew();
										Bundle args2 = new Bundle();
										args2.putInt("subjectId", subjectId);
										args2.putSerializable("key", peopleList);
										peopleFragment.setArguments(args2);
										
										// Removes the current "First" fragment and adds the new
										// one under the same tag, so only one content fragment is
										// ever tagged "First".
										FragmentManager transaction = ((FragmentActivity) context).getSupportFragmentManager();
										FragmentTransaction ft = transaction.beginTransaction();
										Fragment current = transaction.findFragmentByTag("First");
										if (current != null) {
											ft.remove(current);
										}
										ft.add(R.id.fragment_container, peopleFragment, "First");
										
										ft.commit();
										
									}
								});
							}
							// Files is listed only when the subject has shared resources.
							if (keyName.equalsIgnoreCase("Files") && subject.sharedResourcesCount > 0) {
								LayoutInflater inflater = LayoutInflater.from(context);
								filesHeader = (LinearLayout) inflater.inflate(R.layout.view_single_header_tablet, null);
								ImageView headerImage = (ImageView) filesHeader.findViewById(R.id.subjectHeaderImage);
								headerImage.setImageDrawable(rootView.getResources().getDrawable(R.drawable.subject_files));
								TextView headerText = (TextView) filesHeader.findViewById(R.id.subjectHeaderText);
								headerText.setText(rootView.getResources().getString(R.string.SubjectFiles));
								headerContainer.addView(filesHeader);
								
								filesHeader.setOnClickListener(new View.OnClickListener() {
									
									public void onClick(View v) {
										showFilesFragment();
									}
								});
							}
							// Links is listed only when the subject has links.
							if (keyName.equalsIgnoreCase("Links") && subject.linksCount > 0) {
								LayoutInflater inflater = LayoutInflater.from(context);
								linksHeader = (LinearLayout) inflater.inflate(R.layout.view_single_header_tablet, null);
								ImageView headerImage = (ImageView) linksHeader.findViewById(R.id.subjectHeaderImage);
								headerImage.setImageDrawable(rootView.getResources().getDrawable(R.drawable.subject_links));
								TextView headerText = (TextView) linksHeader.findViewById(R.id.subjectHeaderText);
								headerText.setText(rootView.getResources().getString(R.string.SubjectLinks));
								headerContainer.addView(linksHeader);
								
								linksHeader.setOnClickListener(new View.OnClickListener() {
									
									public void onClick(View v) {
										showLinksFragment();
									}
								});
							}
							if (keyName.equalsIgnoreCase("Trends")) {
								LayoutInflater inflater = LayoutInflater.from(context);
								trendsHeader = (LinearLayout) inflater.inflate(R.layout.view_single_header_tablet, null);
								ImageView headerImage = (ImageView) trendsHeader.findViewById(R.id.subjectHeaderImage);
								headerImage.setImageDrawable(rootView.getResources().getDrawable(R.drawable.subject_trends));
								TextView headerText = (TextView) trendsHeader.findViewById(R.id.subjectHeaderText);
								headerText.setText(rootView.getResources().getString(R.string.SubjectTrends));
								
								trendsHeader.setOnClickListener(new View.OnClickListener() {
									
									public void onClick(View v) {
										resetHeaderColors();
										ImageView headerImage = (ImageView) trendsHeader.findViewById(R.id.subjectHeaderImage);
										headerImage.setImageDrawable(rootView.getResources().getDrawable(R.drawable.subject_trends_active));
										TextView headerText = (TextView) trendsHeader.findViewById(R.id.subjectHeaderText);
										headerText.setTextColor(context.getResources().getColor(R.color.list_user_name_text_color));
									}
								});
								
							}
							// Bookmarks is listed only when the subject has pages.
							if (keyName.equalsIgnoreCase("Bookmarks") && subject.pages.size() > 0) {
									LayoutInflater inflater = LayoutInflater.from(context);
									bookmarksHeader = (LinearLayout) inflater.inflate(R.layout.view_single_header_tablet, null);
									ImageView headerImage = (ImageView) bookmarksHeader.findViewById(R.id.subjectHeaderImage);
									headerImage.setImageDrawable(rootView.getResources().getDrawable(R.drawable.subject_bookmarks));
									TextView headerText = (TextView) bookmarksHeader.findViewById(R.id.subjectHeaderText);
									headerText.setText(rootView.getResources().getString(R.string.SubjectBookmarks));
									headerContainer.addView(bookmarksHeader);
									
									bookmarksHeader.setOnClickListener(new View.OnClickListener() {
										
										public void onClick(View v) {
											showPagesFragment();
										}
									});
							}
						}
					}else{
						// Before API 5.1 the order is fixed: posts, then people, files, links and
						// bookmarks, each gated by the same counts as above.
						LayoutInflater inflater = LayoutInflater.from(context);
						postsHeader = (LinearLayout) inflater.inflate(R.layout.view_single_header_tablet, null);
						ImageView headerImage = (ImageView) postsHeader.findViewById(R.id.subjectHeaderImage);
						headerImage.setImageDrawable(rootView.getResources().getDrawable(R.drawable.subject_posts));
						TextView headerText = (TextView) postsHeader.findViewById(R.id.subjectHeaderText);
						headerText.setText(rootView.getResources().getString(R.string.SubjectPost));
						headerContainer.addView(postsHeader);
						
						// Posts is always the starting content in this branch.
						showPostsFragment();
						
						postsHeader.setOnClickListener(new View.OnClickListener() {
							
							public void onClick(View v) {
								showPostsFragment();
							}
						});
						
						// Same subscriber gate and inline people click as in the tabs branch.
						if (subject.subscribersCount > 0) {
							LayoutInflater inflat = LayoutInflater.from(context);
							peopleHeader = (LinearLayout) inflat.inflate(R.layout.view_single_header_tablet, null);
							ImageView peopleImage = (ImageView) peopleHeader.findViewById(R.id.subjectHeaderImage);
							peopleImage.setImageDrawable(rootView.getResources().getDrawable(R.drawable.subject_people));
							TextView peopleText = (TextView) peopleHeader.findViewById(R.id.subjectHeaderText);
							peopleText.setText(rootView.getResources().getString(R.string.SubjectPeople));
							headerContainer.addView(peopleHeader);
							// Add fragment for people
							peopleHeader.setOnClickListener(new View.OnClickListener() {
								// Same steps as the tabs-branch people click: reset, highlight,
								// then replace the "First" fragment.
								public void onClick(View v) {
									resetHeaderColors();
									ImageView peopleImage = (ImageView) peopleHeader.findViewById(R.id.subjectHeaderImage);
									peopleImage.setImageDrawable(rootView.getResources().getDrawable(R.drawable.subject_people_active));
									TextView peopleText = (TextView) peopleHeader.findViewById(R.id.subjectHeaderText);
									peopleText.setTextColor(context.getResources().getColor(R.color.list_user_name_text_color));
									
									Fragment peopleFragment = new PeopleSpecializedScreenNew();
									Bundle args2 = new Bundle();
									args2.putInt("subjectId", subjectId);
									args2.putSerializable("key", peopleList);
									peopleFragment.setArguments(args2);
									
									FragmentManager transaction = ((FragmentActivity) context).getSupportFragmentManager();
									FragmentTransaction ft = transaction.beginTransaction();
									Fragment current = transaction.findFragmentByTag("First");
									if (current != null) {
										ft.remove(current);
									}
									ft.add(R.id.fragment_container, peopleFragment, "First");
									
									ft.commit();
									
								}
							});
						}
						
						// Files header, gated by the shared-resources count.
						if (subject.sharedResourcesCount > 0) {
							LayoutInflater inflater2 = LayoutInflater.from(context);
							filesHeader = (LinearLayout) inflater2.inflate(R.layout.view_single_header_tablet, null);
							ImageView fileImage = (ImageView) filesHeader.findViewById(R.id.subjectHeaderImage);
							fileImage.setImageDrawable(rootView.getResources().getDrawable(R.drawable.subject_files));
							TextView fileText = (TextView) filesHeader.findViewById(R.id.subjectHeaderText);
							fileText.setText(rootView.getResources().getString(R.string.SubjectFiles));
							headerContainer.addView(filesHeader);
							
							filesHeader.setOnClickListener(new View.OnClickListener() {
								
								public void onClick(View v) {
									showFilesFragment();
								}
							});
						}
						
						// Links header, gated by the links count.
						if (subject.linksCount > 0) {
							LayoutInflater inflater2 = LayoutInflater.from(context);
							linksHeader = (LinearLayout) inflater2.inflate(R.layout.view_single_header_tablet, null);
							ImageView linkImageView = (ImageView) linksHeader.findViewById(R.id.subjectHeaderImage);
							linkImageView.setImageDrawable(rootView.getResources().getDrawable(R.drawable.subject_links));
							TextView linksText = (TextView) linksHeader.findViewById(R.id.subjectHeaderText);
							linksText.setText(rootView.getResources().getString(R.string.SubjectLinks));
							headerContainer.addView(linksHeader);
							
							linksHeader.setOnClickListener(new View.OnClickListener() {
								
								public void onClick(View v) {
									showLinksFragment();
								}
							});
						}
						
						// Bookmarks header, gated by the page count.
						if(subject.pages.size()>0){
									LayoutInflater inflater2 = LayoutInflater.from(context);
									bookmarksHeader = (LinearLayout) inflater2.inflate(R.layout.view_single_header_tablet, null);
									ImageView bookmarkImageView = (ImageView) bookmarksHeader.findViewById(R.id.subjectHeaderImage);
									bookmarkImageView.setImageDrawable(rootView.getResources().getDrawable(R.drawable.subject_bookmarks));
									TextView linksText = (TextView) bookmarksHeader.findViewById(R.id.subjectHeaderText);
									linksText.setText(rootView.getResources().getString(R.string.SubjectBookmarks));
									headerContainer.addView(bookmarksHeader);
							
									bookmarksHeader.setOnClickListener(new View.OnClickListener() {
										
										public void onClick(View v) {
											showPagesFragment();
										}
									});
								}
					}
					
					
					// Creating the announcement and action headers dynamically
					LayoutInflater inflater3 = LayoutInflater.from(context);
					// Announcement and action always go after the tab headers, in that order.
					announcementHeader = (LinearLayout) inflater3.inflate(R.layout.view_single_header_tablet, null);
					headerContainer.addView(announcementHeader);
					ImageView announcementImage = (ImageView) announcementHeader.findViewById(R.id.subjectHeaderImage);
					announcementImage.setImageDrawable(rootView.getResources().getDrawable(R.drawable.subject_announcement));
					TextView announcementText = (TextView) announcementHeader.findViewById(R.id.subjectHeaderText);
					announcementText.setText(rootView.getResources().getString(R.string.SubjectAnnouncement));
					
					// Opens the announcement fragment through the shared reset-and-replace path.
					announcementHeader.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
							showAnnouncementFragment();
						}
					});
					
					// Reuses the inflater from the announcement header for the action header.
					actionHeader = (LinearLayout) inflater3.inflate(R.layout.view_single_header_tablet, null);
					ImageView actionImage = (ImageView) actionHeader.findViewById(R.id.subjectHeaderImage);
					actionImage.setImageDrawable(rootView.getResources().getDrawable(R.drawable.subject_action));
					
					TextView actionText = (TextView) actionHeader.findViewById(R.id.subjectHeaderText);
					actionText.setText(rootView.getResources().getString(R.string.SubjectAction));
					headerContainer.addView(actionHeader);
					
					// Action swaps no fragment. It only opens the activity's action drawer, and
					// only when the host is a SubjectWallActivity.
					actionHeader.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
							if (context instanceof SubjectWallActivity) {
								((SubjectWallActivity) context).actionDrawer.animateOpen();
							}
						}
					});
					
					// A pending subscription request removes both trailing headers.
					if (subject.subscriptionRequestState != null && subject.subscriptionRequestState.equalsIgnoreCase("pending")) {
						headerContainer.removeView(announcementHeader);
						headerContainer.removeView(actionHeader);
					}
					
					// Protected or private subjects that still offer "subscribe" also lose both
					// trailing headers.
					if (subject.scope.equalsIgnoreCase("protected") || subject.scope.equalsIgnoreCase("private")) {
						if (subject.actions != null && subject.actions.contains("subscribe")) {
							headerContainer.removeView(announcementHeader);
							headerContainer.removeView(actionHeader);
						}
					}
					// If the actions offer "unsubscribe" while a request is pending, the
					// announcement header removed above is added back, now at the end of the row.
					if (subject.actions != null && subject.actions.contains("unsubscribe") && (subject.subscriptionRequestState != null && subject.subscriptionRequestState.equalsIgnoreCase("pending"))) {
						headerContainer.addView(announcementHeader);
					}
					
					if (subject.user != null && subject.user.id == AppSettings.getLoggedInUserId()) {
						// The current logged in user is the subject owner.
						isOwner = true;
					} else {
						isOwner = false;
					}
					
					// Details handed to WallActionHelper. "userId" is included only when the
					// subject has a user, and the model itself goes in under "subjectModel".
					HashMap<String, Object> subjectDetails = new HashMap<String, Object>();
					subjectDetails.put("subjectId", subject.id);
					subjectDetails.put("subjectName", subject.name);
					subjectDetails.put("subjectDisplayName",subject.getDisplayOrName());
					subjectDetails.put("subjectDescription",subject.description);
					subjectDetails.put("subjectAllowChildren", subject.hasChildren);
					subjectDetails.put("subjectScope",subject.scope);
					subjectDetails.put("subjectImageUrl",subject.subjectImageUrl);
					if (subject.user != null){
					subjectDetails.put("userId",subject.user.id);
					}
					subjectDetails.put("subjectModel", subject);
					// A new WallActionHelper is created on every handled load.
					subjectLoader = new WallActionHelper(context, null);
					// Binds the subject's actions into rootView and the drawer, using isOwner as
					// computed just above.
					subjectLoader.bindSubjectWall(subject.actions, rootView,drawer,subjectDetails,isOwner);
					
				} catch (Exception e) {
					// Prints and reports the failure, logs it, and then finishes the host
					// activity, so a bad profile closes the screen.
					e.printStackTrace();
					
					// Log error message.
					crashReporter.logExceptionReport(logTag, e);
					
					Log.e(logTag, e.toString());
					((Activity) context).finish();
				}
			}
			else if(msg.what == certErrorCode){
				// Only message 1 and certErrorCode have branches. The other codes sent by
				// onRequestFailed reach this handler and do nothing.
				showAlertDialog(certErrorCode);
			}
		}
	};
	/**
	 * Message.what codes for certificate failures, one per request tag. They differ from each
	 * other and from 1.
	 */
	int certErrorCode = 99900;
	private int geoErrorCode = 98989;
	@SuppressWarnings("unused")
	private int defaultErrorCode = 90;
	private int linksErrorCode = 91;
	private int followersErrorCode = 92;
	private int assetsErrorCode = 999;
	
	/**
	 * Must be constructed on a thread that has a Looper, because the messageHandler initializer
	 * runs here and creates a Handler bound to the current thread.
	 */
	public SubjectHeaderController2(Context context, View rootView, SlidingDrawer drawer, int subjectId) {
		this.context = context;
		this.rootView = rootView;
		this.subjectId = subjectId;
		this.self = this;
		this.crashReporter = new TibbrUtils(context);
		this.imageLoader = new AQuery(context);
		// Truncation example: "5.10" becomes "5.1", which parses to 5.1. A string of three or
		// fewer characters is kept as it is.
		this.appVersion = AppSettings.getApiVersion();
		
		// If api version is longer than 3 characters
		if (appVersion.length() > 3){
			appVersion = appVersion.substring(0,3);
		}
		
		this.drawer = drawer;
		
		// Float.valueOf throws when the truncated string is not a number, so the constructor fails
		// in that case.
		version = Float.valueOf(appVersion);
	}
	
	/**
	 * Closes the action drawer if it is open, then sets each existing header to its inactive icon
	 * and black text. Every show method calls this before highlighting its own header. It casts
	 * context to SubjectWallActivity unconditionally.
	 */
	public final void resetHeaderColors() {
		
		if(((SubjectWallActivity)context).actionDrawer.isOpened()){
			((SubjectWallActivity) context).actionDrawer.animateClose();
		}
		if (homeHeader != null) {
			ImageView homeHeaderImage = (ImageView) homeHeader.findViewById(R.id.subjectHeaderImage);
			homeHeaderImage.setImageDrawable(rootView.getResources().getDrawable(R.drawable.subject_home));
			TextView homeHeaderText = (TextView) homeHeader.findViewById(R.id.subjectHeaderText);
			homeHeaderText.setTextColor(Color.BLACK);
		}
		if (postsHeader != null) {
			ImageView postHeaderImage = (ImageView) postsHeader.findViewById(R.id.subjectHeaderImage);
			postHeaderImage.setImageDrawable(rootView.getResources().getDrawable(R.drawable.subject_posts));
			TextView postHeaderText = (TextView) postsHeader.findViewById(R.id.subjectHeaderText);
			postHeaderText.setTextColor(Color.BLACK);
		}
		if (peopleHeader != null) {
			ImageView peopleHeaderImage = (ImageView) peopleHeader.findViewById(R.id.subjectHeaderImage);
			peopleHeaderImage.setImageDrawable(rootView.getResources().getDrawable(R.drawable.subject_people));
			TextView peopleHeaderText = (TextView) peopleHeader.findViewById(R.id.subjectHeaderText);
			peopleHeaderText.setTextColor(Color.BLACK);
		}
		if (filesHeader != null) {
			ImageView fileHeaderImage = (ImageView) filesHeader.findViewById(R.id.subjectHeaderImage);
			fileHeaderImage.setImageDrawable(rootView.getResources().getDrawable(R.drawable.subject_files));
			TextView fileHeaderText = (TextView) filesHeader.findViewById(R.id.subjectHeaderText);
			fileHeaderText.setTextColor(Color.BLACK);
		}
		if (linksHeader != null) {
			ImageView linksHeaderImage = (ImageView) linksHeader.findViewById(R.id.subjectHeaderImage);
			linksHeaderImage.setImageDrawable(rootView.getResources().getDrawable(R.drawable.subject_links));
			TextView linksHeaderText = (TextView) linksHeader.findViewById(R.id.subjectHeaderText);
			linksHeaderText.setTextColor(Color.BLACK);
		}
		if (trendsHeader != null) {
			ImageView trendsHeaderImage = (ImageView) trendsHeader.findViewById(R.id.subjectHeaderImage);
			trendsHeaderImage.setImageDrawable(rootView.getResources().getDrawable(R.drawable.subject_trends));
			TextView trendsHeaderText = (TextView) trendsHeader.findViewById(R.id.subjectHeaderText);
			trendsHeaderText.setTextColor(Color.BLACK);
		}
		if (bookmarksHeader != null){
			ImageView bookMarkHeaderImage = (ImageView) bookmarksHeader.findViewById(R.id.subjectHeaderImage);
			bookMarkHeaderImage.setImageDrawable(rootView.getResources().getDrawable(R.drawable.subject_bookmarks));
			TextView bookMarkHeaderText = (TextView) bookmarksHeader.findViewById(R.id.subjectHeaderText);
			bookMarkHeaderText.setTextColor(Color.BLACK);
		}
		if (announcementHeader != null) {
			ImageView announcementHeaderImage = (ImageView) announcementHeader.findViewById(R.id.subjectHeaderImage);
			announcementHeaderImage.setImageDrawable(rootView.getResources().getDrawable(R.drawable.subject_announcement));
			TextView announcementHeaderText = (TextView) announcementHeader.findViewById(R.id.subjectHeaderText);
			announcementHeaderText.setTextColor(Color.BLACK);
		}
		if (actionHeader != null) {
			ImageView actionHeaderImage = (ImageView) actionHeader.findViewById(R.id.subjectHeaderImage);
			actionHeaderImage.setImageDrawable(rootView.getResources().getDrawable(R.drawable.subject_action));
			TextView actionHeaderText = (TextView) actionHeader.findViewById(R.id.subjectHeaderText);
			actionHeaderText.setTextColor(Color.BLACK);
		}
	}
	
	/**
	 * Loads the subject headers.
	 */
	public final void loadHeaders(boolean useCache) {
		
		// Build full url
		String profileUrl = ApiUrls.buildSubjectProfileUrl(subjectId);
		// Turns the subject profile path into a full request URL.
		String fullURL = TibbrUtils.buildFullUrl(profileUrl);
		
		// A fresh task is made on every call, including retries from the certificate dialog. The
		// handler later reads this task's result.
		headersRequest = new HeadersLoadTask(context, self);
		
		// The certificate dialog's retry passes true here.
		headersRequest.cacheEnabled = useCache;
		
		// Both callbacks come back to this object.
		headersRequest.delegate = this;
		// The "headers" tag is what onRequestFinished and onRequestFailed test for.
		headersRequest.execute(fullURL, "headers");
		
	}
	
	/**
	 * Shows the Home Fragment.
	 */
	final void showHomeFragment() {
		// homeHeader must already exist, which is only the case when a home tab with a page URL
		// was built.
		resetHeaderColors();
		
		ImageView homeHeaderImage = (ImageView) homeHeader.findViewById(R.id.subjectHeaderImage);
		homeHeaderImage.setImageDrawable(rootView.getResources().getDrawable(R.drawable.subject_home_active));
		TextView homeHeaderText = (TextView) homeHeader.findViewById(R.id.subjectHeaderText);
		homeHeaderText.setTextColor(context.getResources().getColor(R.color.list_user_name_text_color));
		
		
		Fragment homeFragment = new UIShowSubjectsHomePage();
		Bundle homeBundle = new Bundle();
		// The home fragment receives the subject's page URL as its only argument.
		homeBundle.putString("subjectHomePageURL", subject.subjectPageUrl);
		homeFragment.setArguments(homeBundle);
		// Shares the same remove-and-add steps on the "First" tag as the other show methods.
		FragmentManager transaction = ((FragmentActivity) context).getSupportFragmentManager();
		FragmentTransaction ft = transaction.beginTransaction();
		Fragment current = transaction.findFragmentByTag("First");
		if (current != null) {
			ft.remove(current);
		}
		ft.add(R.id.fragment_container, homeFragment, "First");
		ft.commit();
	}
	
	
	/**
	 * Show the Posts Fragment
	 */
	final void showPostsFragment() {
		// Clears the announcement reference, since posts now replaces it.
		announcementFragment = null;
		resetHeaderColors();
		
		ImageView postHeaderImage = (ImageView) postsHeader.findViewById(R.id.subjectHeaderImage);
		postHeaderImage.setImageDrawable(rootView.getResources().getDrawable(R.drawable.subject_posts_active));
		TextView postHeaderText = (TextView) postsHeader.findViewById(R.id.subjectHeaderText);
		postHeaderText.setTextColor(context.getResources().getColor(R.color.list_user_name_text_color));
		
		// The wall fragment gets the subject id and the serialized timeline entries from the
		// loaded subject.
		subjectWallFragment = new UISubjectWallTabletScreenNew();
		Bundle args = new Bundle();
		args.putInt("subjectId", subjectId);
		args.putSerializable("timeLineMetaData", subject.timelineEntries);
		subjectWallFragment.setArguments(args);
		
		FragmentManager transaction = ((FragmentActivity) context).getSupportFragmentManager();
		FragmentTransaction ft = transaction.beginTransaction();
		Fragment current = transaction.findFragmentByTag("First");
		if (current != null) {
			ft.remove(current);
		}
		ft.add(R.id.fragment_container, subjectWallFragment, "First");
		// The commit is skipped while the activity is finishing, so nothing is swapped in that
		// case.
		if (!((SubjectWallActivity) context).isFinishing()){
			ft.commit();
		}
	}
	
	/**
	 * Show the Files Fragment
	 */
	
	@SuppressWarnings("deprecation")
	void showFilesFragment() {
		// filesHeader must already exist, which only happens when the subject has shared
		// resources.
		resetHeaderColors();
		
		ImageView fileHeaderImage = (ImageView) filesHeader.findViewById(R.id.subjectHeaderImage);
		fileHeaderImage.setImageDrawable(rootView.getResources().getDrawable(R.drawable.subject_files_active));
		TextView fileHeaderText = (TextView) filesHeader.findViewById(R.id.subjectHeaderText);
		fileHeaderText.setTextColor(context.getResources().getColor(R.color.list_user_name_text_color));
		
		FragmentManager transaction = null;
		FragmentTransaction ft = null;
		// Version 4.1 and above shows the resources screen, and anything lower shows the assets
		// screen. Both versions are parsed with Float.valueOf, so "4.1" compares equal and takes
		// the first branch.
		if (version >= Float.valueOf("4.1")) {
			// All three file and link references are cleared before one is set.
			assetsFragment = null;
			linkFragment = null;
			assetsResourcesFragment = null;
			
			assetsResourcesFragment = new UIAssetsResourcesSpecializedScreenNew();
			
			Bundle args1 = new Bundle();
			args1.putInt("subjectId", subjectId);
			assetsResourcesFragment.setArguments(args1);
			
			transaction = ((FragmentActivity) context).getSupportFragmentManager();
			ft = transaction.beginTransaction();
			Fragment current = transaction.findFragmentByTag("First");
			if (current != null) {
				ft.remove(current);
			}
			ft.add(R.id.fragment_container, assetsResourcesFragment, "First");
			
			ft.commit();
		} else {
			// Older API path: the same clearing and replacement steps, but with the assets screen.
			assetsFragment = null;
			linkFragment = null;
			assetsResourcesFragment = null;
			
			assetsFragment = new UIAssetsSpecializedScreenNew();
			
			Bundle args1 = new Bundle();
			args1.putInt("subjectId", subjectId);
			assetsFragment.setArguments(args1);
			
			transaction = ((FragmentActivity) context).getSupportFragmentManager();
			ft = transaction.beginTransaction();
			Fragment current = transaction.findFragmentByTag("First");
			if (current != null) {
				ft.remove(current);
			}
			ft.add(R.id.fragment_container, assetsFragment, "First");
			
			ft.commit();
		}
		
	}
	
	/**
	 * Shows the Links Fragment
	 */
	@SuppressWarnings("deprecation")
	void showLinksFragment() {
		// Clears the file and link references before making a new links fragment.
		assetsFragment = null;
		linkFragment = null;
		assetsResourcesFragment = null;
		
		resetHeaderColors();
		
		// linksHeader must already exist, which only happens when the subject has links.
		ImageView linkImageView = (ImageView) linksHeader.findViewById(R.id.subjectHeaderImage);
		linkImageView.setImageDrawable(rootView.getResources().getDrawable(R.drawable.subject_links_active));
		TextView linkHeaderText = (TextView) linksHeader.findViewById(R.id.subjectHeaderText);
		linkHeaderText.setTextColor(context.getResources().getColor(R.color.list_user_name_text_color));
		
		// The links fragment is given only the subject id.
		linkFragment = new UILinkSpecializedScreenNew();
		
		Bundle args1 = new Bundle();
		args1.putInt("subjectId", subjectId);
		linkFragment.setArguments(args1);
		
		FragmentManager transaction = ((FragmentActivity) context).getSupportFragmentManager();
		FragmentTransaction ft = transaction.beginTransaction();
		Fragment current = transaction.findFragmentByTag("First");
		if (current != null) {
			ft.remove(current);
		}
		ft.add(R.id.fragment_container, linkFragment, "First");
		
		ft.commit();
		
	}
	
	/**
	 * Shows the Pages Fragment
	 */
	@SuppressWarnings("deprecation")
	void showPagesFragment() {
		// bookmarksHeader must already exist, which only happens when the subject has pages.
		resetHeaderColors();
		
		ImageView bookMarkHeaderImage = (ImageView) bookmarksHeader.findViewById(R.id.subjectHeaderImage);
		bookMarkHeaderImage.setImageDrawable(rootView.getResources().getDrawable(R.drawable.subject_bookmarks_active));
		TextView bookMarkHeaderText = (TextView) bookmarksHeader.findViewById(R.id.subjectHeaderText);
		bookMarkHeaderText.setTextColor(context.getResources().getColor(R.color.list_user_name_text_color));
		
		// With null pages no fragment is shown, but the bookmarks header has already been
		// highlighted.
		if (subject.pages != null) {
			
			// One name slot per page, filled in list order.
			pageNames = new String[subject.pages.size()];
			
			if (subject != null) {
				for (int i = 0; i < subject.pages.size(); i++) {
					pageNames[i] = subject.pages.get(i).name;
				}
			}
			
			// The pages fragment receives both the name array and the page models.
			Fragment fragment = new UIShowPagesListNew();
			
			Bundle args1 = new Bundle();
			args1.putStringArray("Pages", pageNames);
			args1.putSerializable("PagesListModel", subject.pages);
			fragment.setArguments(args1);
			
			FragmentManager transaction = ((FragmentActivity) context).getSupportFragmentManager();
			FragmentTransaction ft = transaction.beginTransaction();
			Fragment current = transaction.findFragmentByTag("First");
			if (current != null) {
				ft.remove(current);
			}
			ft.add(R.id.fragment_container, fragment, "First");
			
			ft.commit();
		}
	}
	
	/**
	 * Shows the Annoucement Fragment
	 */
	@SuppressWarnings("deprecation")
	void showAnnouncementFragment() {
		
		// Clears the wall reference, since the announcement fragment replaces it.
		subjectWallFragment = null;
		
		resetHeaderColors();
		
		// announcementHeader must already exist, which is true after any handled load.
		ImageView announcementImageView = (ImageView) announcementHeader.findViewById(R.id.subjectHeaderImage);
		announcementImageView.setImageDrawable(rootView.getResources().getDrawable(R.drawable.subject_announcement_active));
		TextView announcementHeaderText = (TextView) announcementHeader.findViewById(R.id.subjectHeaderText);
		announcementHeaderText.setTextColor(context.getResources().getColor(R.color.list_user_name_text_color));
		
		// The announcement fragment is given only the subject id.
		announcementFragment = new UISubjectAnnoucementTabletScreenNew();
		
		Bundle args1 = new Bundle();
		args1.putInt("subjectId", subjectId);
		announcementFragment.setArguments(args1);
		
		FragmentManager transaction = ((FragmentActivity) context).getSupportFragmentManager();
		FragmentTransaction ft = transaction.beginTransaction();
		Fragment current = transaction.findFragmentByTag("First");
		if (current != null) {
			ft.remove(current);
		}
		ft.add(R.id.fragment_container, announcementFragment, "First");
		
		ft.commit();
		
	}
	
	/**
	 * A dialog that cannot be dismissed. Yes retries the header load with cache enabled when the
	 * code is certErrorCode, and No logs the user out.
	 */
	private void showAlertDialog(final int code) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);
		builder.setTitle(context.getString(R.string.server_certificate_error_dialog_title));
		builder.setMessage(context.getString(R.string.server_certificate_error_dialog_message));
		
		builder.setPositiveButton(context.getString(R.string.yes_button), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only certErrorCode leads to a retry. Other codes just close the dialog.
				if (code == certErrorCode) {
					loadHeaders(true);
				}
				dialog.dismiss();
			}
			
		});
		
		builder.setNegativeButton(context.getString(R.string.no_text_button), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Declining logs the user out and then closes the dialog.
				TibbrUtils.logout(context);
				dialog.dismiss();
			}
		});
		builder.show();
	}
	
	/**
	 * A failure with a non-null error, request and tag is routed only when its message contains
	 * "No peer certificate". The tag then picks the code posted to the handler, and other failures
	 * of that kind are dropped. A null error, request or tag is passed on to the activity's
	 * onRequestFailed.
	 */
	@Override
	public void onRequestFailed(Object error, IURLRequest request) {
		if(error != null){
			if(request != null){
				if(request.getRequestTag() != null){
			// The error is assumed to be an Exception.
			Exception exception = (Exception) error ;
			if(exception != null && exception.getMessage()!=null){
				if(exception.getMessage().contains("No peer certificate") && request.getRequestTag().equals("headers")){
					messageHandler.sendEmptyMessage(certErrorCode);
				}else if(exception.getMessage().contains("No peer certificate") && request.getRequestTag().equals("googlereversegeocoder")){
					messageHandler.sendEmptyMessage(geoErrorCode);
				}else if(exception.getMessage().contains("No peer certificate") && request.getRequestTag().equals("assets")){
					messageHandler.sendEmptyMessage(assetsErrorCode);
				}else if(exception.getMessage().contains("No peer certificate") && request.getRequestTag().equals("links")){
					messageHandler.sendEmptyMessage(linksErrorCode);
				}else if(exception.getMessage().contains("No peer certificate") && request.getRequestTag().equals("followers")){
					messageHandler.sendEmptyMessage(followersErrorCode);
				}
			}
				}else{
					((SubjectWallActivity)context).onRequestFailed(error, request);
				}
			}else{
				((SubjectWallActivity)context).onRequestFailed(error, request);
			}
		}else{
			((SubjectWallActivity)context).onRequestFailed(error, request);
		}
	}
	
	/**
	 * Acts only on a 200 or 201 response to the "headers" request. It posts message 1 so the
	 * header is built on the handler's thread, while responses to the VIP requests are ignored.
	 */
	@Override
	public void onRequestFinished(IURLRequest request) {
		
		// The response and tag must be non-null, since both are dereferenced without checks.
		IResponse response = request.getResponse();
		String requestName = request.getRequestTag();
		
		// These two locals are not read by the rest of the method.
		AppSettings appSettings = AppSettings.getInstance();
		
		HashMap<String, Object> successArray = new HashMap<String, Object>();
		
		// For example, a 201 on "headers" posts message 1, while a 200 on "AddVip" does nothing.
		if ((response.getStatusCode() == HttpStatus.SC_OK || response.getStatusCode() == HttpStatus.SC_CREATED) && requestName.equals("headers")) {
			 messageHandler.sendEmptyMessage(1);
		}
		
		
	}
	
}
