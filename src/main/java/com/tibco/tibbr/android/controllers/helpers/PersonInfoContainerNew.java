/*
 * Shows one user's profile header and wires its actions: follow, call, email, chat, followers and
 * VIP. A caller first runs fetchPersonInfo or fetchPersonInfoByName, which starts a
 * WallBannerRequest with this object as delegate. A 200 or 201 reply reaches onRequestFinished,
 * which posts finishedWhat to mHandler. The handler then calls populateView on the handler's
 * thread, which reads the user from personInfoRequest and fills the views, and then forwards the
 * request to the caller's IRequestDelegate. Follow replies and certificate failures also go
 * through mHandler as messages 92, 90 and 91, so the button update and the retry dialog happen on
 * the handler's thread as well.
 */
package com.tibco.tibbr.android.controllers.helpers;

import com.androidquery.AQuery;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.controllers.MainActivity;
import com.tibco.tibbr.android.controllers.UIChatScreen;
import com.tibco.tibbr.android.controllers.UIEditProfile;
import com.tibco.tibbr.android.controllers.UIShowPeopleList;
import com.tibco.tibbr.android.controllers.UIUserWallScreen;
import com.tibco.tibbr.android.controllers.UIUserWallScreenPager;
import com.tibco.tibbr.android.controllers.helpers.tablet.TabletFollowHelper;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.feed.SharedItems;
import com.tibco.tibbr.android.request.ParamPutRequestTask;
import com.tibco.tibbr.android.request.PutRequestTask2;
import com.tibco.tibbr.android.request.WallBannerRequest;
import com.tibco.tibbr.android.ui.CircularImageView;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.PerformanceLogger;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

@SuppressWarnings({"deprecation", "unused"})
public final class PersonInfoContainerNew implements IRequestDelegate 
{
	public static HashMap sharedCache = new HashMap<>();
	public final Context context;
	public final View containerView;
	// The id of the profile user; fetchPersonInfo puts it into the profile URL.
	private final int userId;
	private IListDelegate listDelegate;
	public User person;
	private AQuery imageLoader;
	private IRequestDelegate requestDelegate;
	// Holds the latest profile request; populateView takes the user from its wallUser field, so
	// this must be set before populateView can show anything.
	private WallBannerRequest personInfoRequest = null;
	private String densityText;
	TibbrUtils displayUtils;
	// Parsed from the first three characters of the API version; the VIP controls are set up only
	// when it is above 5.0.
	private Float densityValue;
	private String requestName;
	private ImageView profileImage;
	private TextView nameView;
	private TextView peopleTitleView;
	private Button editProfileButton;
	public Button followButton;
	private TextView locationView ;
	private Button emailButton;
	private Button callButton;
	private Button chatButton;
	AppSettings session = AppSettings.getInstance();
	private Button changePhotoButton;
	private Button savePhotoButton;
	private Button cancelPhotoButton;
	private Button vipToggleButton;
	private Button addToVipButton;

	private String emailAddress;
	private String mobileNumber;
	private String workPhone;

	// Action names the server allows on this user, such as "follow", "unfollow", "pending" or
	// "remove_vip"; they drive the follow button, block button, arc menu and VIP state.
	private ArrayList<String> actions;

	private SharedItems sharedPersonInfo;

    // The profile request that last finished; mHandler hands it to requestDelegate after
    // populateView has run.
    private IURLRequest currentRequest;
    // Handler message codes for "profile loaded" (77) and "shared items loaded" (78); they differ
    // from the certificate codes 90 and 91 and the follow code 92, so each handler branch matches
    // one kind of event.
    private int finishedWhat = 77;
	private int sharedWhat = 78;

	// Set to "follow" or "unfollow" when a follow dialog opens, and read again by the confirm
	// handler and by message 92 to pick the new button state.
	String followAction = "";
	ParamPutRequestTask followRequest;
	PutRequestTask2 vipRequest;
	// Keeps a reference to this instance so anonymous listeners and mHandler can pass it as the
	// request delegate.
	final PersonInfoContainerNew self;

	// Only stores collaborators and builds the image loader; no request starts until
	// fetchPersonInfo or fetchPersonInfoByName is called.
	public PersonInfoContainerNew(Context context, View containerView, final int userId, IRequestDelegate requestDelegate, IListDelegate listDelegate)
	{	
		this.context = context;
		this.containerView = containerView;
		this.userId = userId;
		this.requestDelegate = requestDelegate;
		self = this;
		displayUtils = new TibbrUtils(context);
		this.listDelegate = listDelegate;

        imageLoader = new AQuery(context);
	}

	public final void populateView()
	{
		// The API version is cut to its first three characters before parsing, so "5.1.2" becomes
		// "5.1" and parses to 5.1, which is above 5.0 and enables the VIP block further down; a
		// string of three characters or fewer is parsed whole.
		densityText = AppSettings.getApiVersion();
		//Retrieving the first three digits
		if(densityText.length() > 3)
		{
			densityText = densityText.substring(0,3);
		}
		densityValue = Float.valueOf(densityText);
		
		// Refreshes person from the finished request; when no request has been made, any person
		// already set is reused, and when person is still null every view step below is skipped.
		if(personInfoRequest != null){
			person = personInfoRequest.wallUser;

		}
		
		if(person != null){
			// On the pager screen the title and the screen's userDomain and userName fields are
			// updated from the loaded user.
			if(context instanceof UIUserWallScreenPager)
			{
				((UIUserWallScreenPager)context).updateTitle(person.fullName);
				((UIUserWallScreenPager)context).userDomain = person.fullName;
				((UIUserWallScreenPager)context).userName = person.login;
			}

			// The About tab handler casts context to UIUserWallScreenPager without a type check,
			// so it expects that screen as host.
			actions = person.actions; 

			profileImage = (ImageView)containerView.findViewById(R.id.peopleProfileImage);
			nameView = (TextView)containerView.findViewById(R.id.peopleProfileName);
			
			((TextView)containerView.findViewById(R.id.aboutTabButton)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((UIUserWallScreenPager)context).viewPager.setCurrentItem(1);
				}
			});


			// The URL returned by extractUrlField has "_small" swapped for "_original" so the
			// larger image is loaded; the missing-person drawable is shown if it can't be loaded.
			final String urlString = TibbrUtils.extractUrlField(person.profileImageUrl, 5).replace("_small", "_original");
			imageLoader.id(profileImage).image(urlString, false, false, 0, R.drawable.ic_missing_people_image_medium);

			// Uses the full name when it has visible text; otherwise first and last name are
			// joined with a space.
			if(person.fullName != null && person.fullName.trim().length() > 0 ){
				nameView.setText(person.fullName);
			}
			else{
				nameView.setText(person.firstName + " " +person.lastName);
			}


			peopleTitleView = (TextView)containerView.findViewById(R.id.peopleTitle);
			// A title equal to the text "null", ignoring case, is treated like an empty title and
			// hides the view.
			if(person.title != null && person.title.trim().length() > 0 && !person.title.trim().equalsIgnoreCase("null")){
				peopleTitleView.setVisibility(View.VISIBLE);
				peopleTitleView.setText(person.title);
			}
			else{
				peopleTitleView.setVisibility(View.GONE);
			}

			editProfileButton = (Button)containerView.findViewById(R.id.editProfileButton);

			followButton = (Button)containerView.findViewById(R.id.peopleFollowUnfollowButton);
			// The profile counts as the viewer's own only when both the id and the trimmed login
			// match, the login ignoring case; then edit shows and follow hides.
			if(person.id == AppSettings.getLoggedInUserId() && person.login.toString().trim().equalsIgnoreCase(AppSettings.getLoggedInUserLoginName().toString().trim()))
			{
				editProfileButton.setVisibility(View.VISIBLE);
				followButton.setVisibility(View.GONE);
			}
			else
			{
				editProfileButton.setVisibility(View.GONE);
				followButton.setVisibility(View.VISIBLE);
				// The actions are checked in the order follow, unfollow, pending and the first
				// match sets the button; if none match, the button keeps the look it already has.
				if(actions.contains("follow")){
					followButton.setBackground(context.getResources().getDrawable(R.drawable.background_rounded_button_blue));
					followButton.setText(context.getResources().getString(R.string.follow_button));
					followButton.setTextColor(context.getResources().getColor(R.color.white));
				}
				else if(actions.contains("unfollow")){
					followButton.setBackground(context.getResources().getDrawable(R.drawable.background_rounded_button_gray_outline));
					followButton.setText(context.getResources().getString(R.string.following_button));
					followButton.setTextColor(context.getResources().getColor(R.color.dark_gray));
				}
				else if(actions.contains("pending")){
					followButton.setBackground(context.getResources().getDrawable(R.drawable.background_rounded_button_gray_outline));
					followButton.setText(context.getResources().getString(R.string.pending_title));
					followButton.setTextColor(context.getResources().getColor(R.color.dark_gray));
				}
				// Block button binding runs only for other users' profiles.
				new WallActionHelper(context, null).bindPersonBlock(person.id, actions, (Button)containerView.findViewById(R.id.peopleBlockButton));
			}

			editProfileButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
						Intent intent = new Intent(context, UIEditProfile.class);
						context.startActivity(intent);
				}
			});

			// The tap chooses its branch by the button's current text, so the text set above (or
			// by message 92) is the follow state; a button with any other text, such as the
			// pending label, matches neither branch and the tap does nothing.
			followButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if(followButton.getText().toString().equalsIgnoreCase(context.getString(R.string.follow_button))){
						// followAction is set before the dialog shows, so the confirm handler and
						// the later reply see the choice made here.
						followAction = "follow";
						final String title = context.getResources().getString(R.string.follow_button);
						new AlertDialog.Builder(context)
						.setTitle(title)
						.setMessage(context.getResources().getString(R.string.are_you_sure_text))
						.setPositiveButton(context.getResources().getString(R.string.confirm_button),new DialogInterface.OnClickListener() {
							String actionUrl;
							public void onClick(DialogInterface dialog, int whichButton) {
								// The local following count and the FOLLOW or UNFOLLOW broadcast
								// are done as soon as the user confirms, before the server has
								// answered; each needs both the dialog title and followAction to
								// match.
								if(title.equals(context.getResources().getString(R.string.unfollow_title)) && followAction.equalsIgnoreCase("unfollow")){
									actionUrl = TibbrUtils.buildFullUrl(ApiUrls.buildUnfollowUrl(AppSettings.getLoggedInUserId(), person.id));
									AppSettings.setFollowingCount(AppSettings.getFollowingCount()-1);
									Intent intent = new Intent("com.tibco.tibbr.android.UNFOLLOW");
									intent.putExtra("selfUserId", person.id);
									context.sendBroadcast(intent);
								}
								else if(title.equals(context.getResources().getString(R.string.follow_title)) && followAction.equalsIgnoreCase("follow")){
									actionUrl = TibbrUtils.buildFullUrl(ApiUrls.buildFollowUrl(AppSettings.getLoggedInUserId(), person.id));
									AppSettings.setFollowingCount(AppSettings.getFollowingCount()+1);
									Intent intent =new Intent("com.tibco.tibbr.android.FOLLOW");
									intent.putExtra("selfUserId", person.id);
									context.sendBroadcast(intent);
								}
								//Send the follow/unfollow request to the server
								followRequest = new ParamPutRequestTask(self.context, self);
								// useCache is off so the PUT always reaches the server.
								// followAction is passed through as the request's tag, which
								// onRequestFinished reads to choose message 92.
								followRequest.useCache = false;
								// This request and the VIP request both report to this object,
								// whose onRequestFinished tells them apart by their tags.
								followRequest.delegate = self;
								followRequest.execute(followAction, actionUrl);

							}
						})
						.setNegativeButton(context.getResources().getString(R.string.cancel_text_capital_button), null).show();
					}
					else if(followButton.getText().toString().equalsIgnoreCase(context.getString(R.string.following_button))){
						// Same flow as the follow branch, with the title and followAction set for
						// unfollowing.
						followAction = "unfollow";
						final String title = context.getResources().getString(R.string.unfollow_button);
						new AlertDialog.Builder(context)
						.setTitle(title)
						.setMessage(context.getResources().getString(R.string.are_you_sure_text))
						.setPositiveButton(context.getResources().getString(R.string.confirm_button),new DialogInterface.OnClickListener() {
							String actionUrl;
							public void onClick(DialogInterface dialog, int whichButton) {
								if(title.equals(context.getResources().getString(R.string.unfollow_title)) && followAction.equalsIgnoreCase("unfollow")){
									actionUrl = TibbrUtils.buildFullUrl(ApiUrls.buildUnfollowUrl(AppSettings.getLoggedInUserId(), person.id));
									AppSettings.setFollowingCount(AppSettings.getFollowingCount()-1);
									Intent intent = new Intent("com.tibco.tibbr.android.UNFOLLOW");
									intent.putExtra("selfUserId", person.id);
									context.sendBroadcast(intent);
								}
								else if(title.equals(context.getResources().getString(R.string.follow_title)) && followAction.equalsIgnoreCase("follow")){
									actionUrl = TibbrUtils.buildFullUrl(ApiUrls.buildFollowUrl(AppSettings.getLoggedInUserId(), person.id));
									AppSettings.setFollowingCount(AppSettings.getFollowingCount()+1);
									Intent intent =new Intent("com.tibco.tibbr.android.FOLLOW");
									intent.putExtra("selfUserId", person.id);
									context.sendBroadcast(intent);
								}
								//Send the follow/unfollow request to the server
								followRequest = new ParamPutRequestTask(self.context, self);
								followRequest.useCache = false;
								followRequest.delegate = self;
								followRequest.execute(followAction, actionUrl);

							}
						})
						.setNegativeButton(context.getResources().getString(R.string.cancel_text_capital_button), null).show();
					}
				}
			});


			// The location view is only made visible here; with no location it keeps the
			// visibility it has in the layout.
			locationView = (TextView)containerView.findViewById(R.id.peopleLocation);
			if(person.location != null && person.location.trim().length() > 0 && !person.location.trim().equalsIgnoreCase("null")){
				locationView.setVisibility(View.VISIBLE);
				locationView.setText(person.location);
			}



			// Numbers are copied to fields because the call dialog listeners read them when
			// tapped, not when bound.
			workPhone = person.phone;
			mobileNumber = person.mobile;
			callButton = (Button)containerView.findViewById(R.id.callButton);

			// The call button is hidden only when both numbers are null, blank or the text "null";
			// if either is usable it stays.
			if( ( workPhone == null || workPhone.trim().length() <= 0 || workPhone.trim().toString().equalsIgnoreCase("null") )	&&
				( mobileNumber == null || mobileNumber.trim().length() <= 0 || mobileNumber.trim().toString().equalsIgnoreCase("null") ) ){
				callButton.setVisibility(View.GONE);
			}

			callButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// Each tap builds a new dialog in which only the rows and separators for
					// usable numbers are made visible.
					final Dialog dialog3 = new Dialog(context);
					dialog3.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog3.setContentView(R.layout.view_user_profile_call_options);
					if(mobileNumber != null && mobileNumber.trim().length() > 0 && !mobileNumber.trim().toString().equalsIgnoreCase("null")){
						TextView mobileView = (TextView)dialog3.findViewById(R.id.mobile);
						dialog3.findViewById(R.id.seperator3).setVisibility(View.VISIBLE);
						mobileView.setVisibility(View.VISIBLE);
						mobileView.setText(context.getResources().getString(R.string.mobile_text) + " : "+ mobileNumber);
						
						mobileView.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								String number = mobileNumber;

								// ACTION_DIAL only opens the dialer with the number filled in; if
								// no app handles it, ActivityNotFoundException is caught and a
								// toast reports the number as invalid.
								if ( number != null && number.length()>0 ){
									try{
										Intent intent = new Intent(Intent.ACTION_DIAL);
										intent.setData( Uri.parse("tel:"+number) );
										context.startActivity(intent);
									}
									catch (android.content.ActivityNotFoundException ex){
										Toast.makeText(context, context.getResources().getString(R.string.phone_number_is_invalid_error_text), Toast.LENGTH_LONG).show();
									}
								}
							}
						});
					}
					
					if(workPhone != null && workPhone.trim().length() > 0 && !workPhone.trim().toString().equalsIgnoreCase("null")){
						TextView phoneView = (TextView)dialog3.findViewById(R.id.phone);
						dialog3.findViewById(R.id.seperator1).setVisibility(View.VISIBLE);
						phoneView.setVisibility(View.VISIBLE);
						phoneView.setText(context.getResources().getString(R.string.work_phone_text) + " : "+ workPhone);
						phoneView.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								String number = workPhone;

								if ( number != null && number.length()>0 ){
									try{
										Intent intent = new Intent(Intent.ACTION_DIAL);
										intent.setData( Uri.parse("tel:"+number) );
										context.startActivity(intent);
									}
									catch (android.content.ActivityNotFoundException ex){
										Toast.makeText(context, context.getResources().getString(R.string.phone_number_is_invalid_error_text), Toast.LENGTH_LONG).show();
									}
								}
							}
						});
					}
					

					Button cancelButton = (Button)dialog3.findViewById(R.id.cancelPhone);

					cancelButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog3.dismiss();
						}
					});

					dialog3.show();
				}
			});


			// The address is kept in a field; the listener reads it when tapped and skips null or
			// empty values.
			emailAddress = person.email;
			emailButton = (Button)containerView.findViewById(R.id.emailButton);
			emailButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					String emailAddress = PersonInfoContainerNew.this.emailAddress;

					if ( emailAddress != null && emailAddress.length()>0 ){
						try
						{
							Intent intent = new Intent(Intent.ACTION_SENDTO) ;
							// The address is encoded with Uri.encode before it is put into the
							// mailto URI; a missing mail app gives a toast instead of a crash.
							intent.setData(Uri.parse("mailto:"+Uri.encode(emailAddress)));
							PersonInfoContainerNew.this.context.startActivity(intent);
						}
						catch (android.content.ActivityNotFoundException ex){
							Toast.makeText(context, context.getResources().getString(R.string.email_is_invalid_error_text), Toast.LENGTH_LONG).show();
						}
					}
				}
			});

			chatButton = (Button)containerView.findViewById(R.id.peopleChatButton);
			// Chat is hidden on the viewer's own profile, judged by the same id-and-login test as
			// the edit button.
			if(person.id == AppSettings.getLoggedInUserId() && person.login.toString().trim().equalsIgnoreCase(AppSettings.getLoggedInUserLoginName().toString().trim())){
				chatButton.setVisibility(View.GONE);
			}
			else
			{
				// With a non-empty status, "online" (any case) shows the available icon and text;
				// any other value shows offline; with no status the layout's default stays.
				if(person.currentStatus != null && person.currentStatus.length() > 0)
				{
					if(person.currentStatus.equalsIgnoreCase("online")){
						chatButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, context.getResources().getDrawable(R.drawable.ic_available));
						chatButton.setText(context.getResources().getString(R.string.online_text));
					}
					else
					{
						chatButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, context.getResources().getDrawable(R.drawable.ic_offline));
						chatButton.setText(context.getResources().getString(R.string.offline_text));
					}
				}
			}

			//Send the user details to new chat screen for sending message
			chatButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The chat screen gets the user's name, login and image, and "pMode" is set to
					// the status only when it is "online", otherwise "offline".
					final Intent roster = new Intent(context, UIChatScreen.class);
					roster.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					roster.putExtra("rosterName", person.fullName);
					roster.putExtra("rosterLoginName", person.login);
					roster.putExtra("rosterPType", "");
					roster.putExtra("rosterImage", person.profileImageUrl);
					if(person.currentStatus != null && person.currentStatus.equalsIgnoreCase("online") ){
						roster.putExtra("pMode", person.currentStatus);
					}
					else
					{
						roster.putExtra("pMode", "offline");
					}

					// "actions" is false when the viewer already follows this user (the "unfollow"
					// action is offered) and true otherwise.
					if(person.actions != null && person.actions.contains("unfollow")){
						roster.putExtra("actions", false);
					}
					else{
						roster.putExtra("actions", true);
					}
					context.startActivity(roster);
				}
			});

			// Shows a horizontal strip of follower avatars; with no followers the whole followers
			// block is hidden instead.
			if(person.followers != null && person.followers.size() > 0){
				
				ArrayList<User> followers = person.followers;
				final int followersCount = followers.size();

				if (followers != null && followersCount > 0) {

					HorizontalScrollView scrollView = (HorizontalScrollView) containerView.findViewById(R.id.peopleFollowersScrollContainer);
					scrollView.setVisibility(View.VISIBLE);
					// All avatars go into one LinearLayout because a HorizontalScrollView can hold
					// a single direct child.
					LinearLayout gLayout = new LinearLayout(this.context);

					for (int j = 0; j < followersCount; j++) {

						final User follower = followers.get(j);
						final View view1 = LayoutInflater.from(context).inflate(R.layout.circular_image_container, null);
						final CircularImageView image1 = (CircularImageView)view1.findViewById(R.id.profileImage);
						
						// Each avatar is 50 dp square with 5 dp margins on every side, converted
						// to pixels by dpToPx.
						ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(displayUtils.dpToPx(50), displayUtils.dpToPx(50));
						
						imageLoader.id(image1).image(TibbrUtils.extractUrlField(follower.profileImageUrl, 5), true, true);

						// Tapping an avatar opens that follower's own profile screen by id.
						image1.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								if(follower != null){
									Intent intent = new Intent(context, UIUserWallScreenPager.class);
									intent.putExtra("userId", follower.id);
									context.startActivity(intent);
								}
							}
						});



						float scaleFactor = context.getResources().getDisplayMetrics().density;
						int pixels = displayUtils.dpToPx(5);
						params.setMargins(pixels, pixels, pixels,pixels);
						gLayout.addView(image1, params);
					}

					// Old content is removed before the new row is added, because adding a second
					// child to a HorizontalScrollView throws IllegalStateException; this also
					// stops rows stacking up on a repeat populateView.
					if(scrollView.getChildCount() > 0){
						scrollView.removeAllViews();
					}

					gLayout.setGravity(Gravity.CENTER);
					scrollView.addView(gLayout);

					// Touching the strip turns off the host screen's gesture overlay so the swipe
					// scrolls the strip; returning false lets the scroll view still handle the
					// event.
					scrollView.setOnTouchListener(new OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (context instanceof UIUserWallScreen) {
								((UIUserWallScreen) context).gestureOverlay.setEnabled(false);
							}

							if (context instanceof MainActivity) {
								((MainActivity) context).gestureOverlay.setEnabled(false);
							}
							
							return false;
						}
					});
					
				}
				
				Button seeAllFollowersButton = (Button)containerView.findViewById(R.id.seeAllFollowersButton);
				// The button text uses person.followersCount, which can differ from the number of
				// avatars shown.
				seeAllFollowersButton.setText(context.getResources().getString(R.string.followers_count_text, person.followersCount));
				seeAllFollowersButton.setVisibility(View.VISIBLE);
				
				seeAllFollowersButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, UIShowPeopleList.class);
						intent.putExtra("controller", "TIBBR_USER_FOLLOWERS");
						intent.putExtra("id", person.id);
						context.startActivity(intent);
					}
				});
				
			}
			else
			{
				LinearLayout followersContainer = (LinearLayout)containerView.findViewById(R.id.FollowersContainer);
				followersContainer.setVisibility(View.GONE);
			}
			
			if (context instanceof UIUserWallScreen) {
				try {
					FrameLayout arcMenu = ((UIUserWallScreen)context).arcMenuContainer;
				}
				catch (Exception e) {
				}
			}
			
			if(context instanceof UIUserWallScreen)
			{
				((UIUserWallScreen)context).userName = person.login;
				// On a private profile that the viewer does not follow yet (follow or pending is
				// offered), the arc menu is hidden and disabled; otherwise it is shown and
				// enabled.
				if(person.privateProfile && (actions.contains("pending") || actions.contains("follow"))){
					((UIUserWallScreen)context).arcMenuContainer.setVisibility(View.GONE);
					((UIUserWallScreen)context).arcMenuContainer.setEnabled(false);
				}
				else
				{
					((UIUserWallScreen)context).arcMenuContainer.setVisibility(View.VISIBLE);
					((UIUserWallScreen)context).arcMenuContainer.setEnabled(true);
				}
				
				// The wall screen title is filled from the wall_title string with the full name,
				// and displayName is kept on the screen.
				UIUserWallScreen wallScreen = (UIUserWallScreen)context;
				String wallName = person.fullName;
				wallScreen.titleTextView.setVisibility(View.VISIBLE);
				wallScreen.titleTextView.setText(wallScreen.getString(R.string.wall_title, wallName));
				wallScreen.displayName = wallName;
			}
			
			new TabletFollowHelper(context);
			
			// VIP controls need an API version above 5.0, a profile other than the viewer's (by
			// id) and a non-null action list.
			if(densityValue > 5.0F && person.id != AppSettings.getLoggedInUserId() && person.actions != null)
			{
				final SlidingDrawer vipSlidingDrawer = (SlidingDrawer) containerView.findViewById(R.id.vipSlidingDrawer);
				addToVipButton = (Button)vipSlidingDrawer.findViewById(R.id.addToVipButton);
				Button cancelButton = (Button)vipSlidingDrawer.findViewById(R.id.cancelButton);

					addToVipButton.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Add or remove is chosen by whether the drawer button text contains
							// the add_vip string; the request carries the tag "AddVip" or
							// "RemoveVip".
							if(addToVipButton.getText().toString().contains(context.getResources().getString(R.string.add_vip))){
								String formVipUrl = "https://"+AppSettings.getDomainName()
									+"/a/users/"+
									AppSettings.getLoggedInUserId()
									+"/add_vips.json?user_ids="+
									person.id;
								vipRequest = new PutRequestTask2(context, self);
								vipRequest.useCache = false;
								vipRequest.delegate = self;
								vipRequest.execute(formVipUrl, "AddVip");
								
								// The toggle icon and drawer text change right away;
								// onRequestFinished ignores both VIP tags, so the reply never
								// changes this state.
								vipToggleButton.setBackgroundResource(R.drawable.btn_vip_selected);
								addToVipButton.setText(context.getResources().getString(R.string.remove_vip));
							}
							else
							{
								String formVipUrl = "https://"+AppSettings.getDomainName()
										+"/a/users/"+
										AppSettings.getLoggedInUserId()
										+"/remove_vips.json?user_ids="+
										person.id;
								vipRequest = new PutRequestTask2(context, self);
								vipRequest.useCache = false;
								vipRequest.delegate = self;
								vipRequest.execute(formVipUrl, "RemoveVip");
								
								vipToggleButton.setBackgroundResource(R.drawable.btn_vip_unselected);
								addToVipButton.setText(context.getResources().getString(R.string.add_vip));
							}
							// The drawer closes after either choice, and the close listener then
							// hides it.
							vipSlidingDrawer.animateClose();						
						}
					});

				// Setting the drawer to GONE on close means it takes no room in the header until
				// the toggle opens it again.
				vipSlidingDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
					
					@Override
					public void onDrawerClosed() {
						vipSlidingDrawer.setVisibility(View.GONE);
					}
				});

				cancelButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						vipSlidingDrawer.animateClose();						
					}
				});
						
				// vipToggleButton is looked up here, after the add listener was set; that listener
				// reads it only when tapped, by which time it is assigned.
				vipToggleButton = (Button)containerView.findViewById(R.id.vipSelectUnselectButton);
				vipToggleButton.setVisibility(View.VISIBLE);
				// Starting state: a "remove_vip" action means this user is already a VIP, so the
				// icon shows as selected and the drawer offers removal.
				if(person.actions != null && person.actions.contains("remove_vip")){
					vipToggleButton.setBackgroundResource(R.drawable.btn_vip_selected);
					addToVipButton.setText(context.getResources().getString(R.string.remove_vip));
				}
				else
				{
					addToVipButton.setText(context.getResources().getString(R.string.add_vip));
				}
				vipToggleButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The toggle opens a closed drawer and closes an open one.
						if(vipSlidingDrawer.isOpened())
							vipSlidingDrawer.animateClose();
						else {
							// the closed drawer is gone, so that it leaves no empty band in the header
							vipSlidingDrawer.setVisibility(View.VISIBLE);
							vipSlidingDrawer.animateOpen();
						}
					}
				});
			}
		}

			// Runs whether or not a person was loaded, so the timing stops each time populateView
			// is called.
			if(AppSettings.isPerformanceStatus()){
				PerformanceLogger.getInstance(context).stopTiming();
			}
	}

	// Asks whether to retry after a server certificate error; declining logs out
	public final void showCertificateErrorDialog(final int errorCode) {
		final AlertDialog.Builder certificateAlert = new AlertDialog.Builder(context);
		// The dialog can't be dismissed by back or outside taps, so the user must pick retry or
		// logout.
		certificateAlert.setCancelable(false);
		certificateAlert.setTitle(context.getString(R.string.server_certificate_error_dialog_title));
		certificateAlert.setMessage(context.getString(R.string.server_certificate_error_dialog_message));
		certificateAlert.setPositiveButton(context.getString(R.string.yes_button), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int arg1) {
				// Only code 90, a profile load failure, triggers a new fetch, with cache allowed;
				// code 91 just closes the dialog.
				if(errorCode == 90)
					fetchPersonInfo(true);
				dialog.dismiss();
			}
		});

		certificateAlert.setNegativeButton(context.getString(R.string.no_text_button), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int arg1) {
				// Declining logs the user out through the shared utility.
				displayUtils.logout(context);
				dialog.dismiss();
			}
		});
		certificateAlert.show();
	}

	public final void fetchPersonInfoByName(final String name)
	{
		// The name is stored as the endpoint of the request, and the fetch skips the cache.
		this.requestName = name;
		this.fetchPersonInfo(false);
	}

	public final void fetchPersonInfo(boolean useCache)
	{

		// The profile URL is built from userId, not from the name, so a name only changes the
		// endpoint field.
		final String url = TibbrUtils.buildFullUrl(ApiUrls.buildPersonProfileUrl("" + userId));

		// The new request replaces the old one in personInfoRequest, which populateView reads once
		// this request finishes.
		personInfoRequest = new WallBannerRequest(context, this);
		personInfoRequest.useCache = useCache;
		personInfoRequest.delegate = this;
		personInfoRequest.endpoint = requestName;
		personInfoRequest.execute(url);
	}

	// Fills the header from the logged-in user's stored settings instead of a server reply; it
	// reads nameView, peopleTitleView, locationView and profileImage, which populateView looks up,
	// so populateView must have run with a loaded person first.
	public final void populateSelfView()
	{
		String profileImageUrl = AppSettings.getLoggedInUserProfileImage();

		// On the pager screen the title becomes the viewer's name and the arc menu is shown.
		if(context instanceof UIUserWallScreenPager)
		{
			((UIUserWallScreenPager)context).updateTitle(AppSettings.getUserFullName());
			((UIUserWallScreenPager)context).arcMenuContainer.setVisibility(View.VISIBLE);
		}
		nameView.setText(AppSettings.getUserFullName());

		if(AppSettings.getLoggedInUserTitle() != null && AppSettings.getLoggedInUserTitle().trim().length() > 0 && !AppSettings.getLoggedInUserTitle().trim().toString().equalsIgnoreCase("null")){
			peopleTitleView.setVisibility(View.VISIBLE);
			peopleTitleView.setText(AppSettings.getLoggedInUserTitle());
		}
		else{
			peopleTitleView.setVisibility(View.GONE);
		}

		// Unlike populateView, an empty location or the text "null" hides the view here.
		if(AppSettings.getUserLocation() != null && AppSettings.getUserLocation().trim().length() > 0 && !AppSettings.getUserLocation().trim().toString().equalsIgnoreCase("null")){
			locationView.setVisibility(View.VISIBLE);
			locationView.setText(AppSettings.getUserLocation());
		}
		else{
			locationView.setVisibility(View.GONE);
		}

		workPhone = AppSettings.getLoggedInUserPhoneNo();
		mobileNumber = AppSettings.getLoggedInUserMobileNo();
		callButton = (Button)containerView.findViewById(R.id.callButton);

		// Same rule as populateView: the call button is hidden only when both stored numbers are
		// unusable.
		if( ( workPhone == null || workPhone.trim().length() <= 0 || workPhone.trim().toString().equalsIgnoreCase("null") )	&&
			( mobileNumber == null || mobileNumber.trim().length() <= 0 || mobileNumber.trim().toString().equalsIgnoreCase("null") ) ){
			callButton.setVisibility(View.GONE);
		}

		callButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				final Dialog dialog3 = new Dialog(context);
				dialog3.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog3.setContentView(R.layout.view_user_profile_call_options);
				if(mobileNumber != null && mobileNumber.trim().length() > 0 && !mobileNumber.trim().toString().equalsIgnoreCase("null")){
					TextView mobileView = (TextView)dialog3.findViewById(R.id.mobile);
					dialog3.findViewById(R.id.seperator3).setVisibility(View.VISIBLE);
					mobileView.setVisibility(View.VISIBLE);
					mobileView.setText(context.getResources().getString(R.string.mobile_text) + " : "+ mobileNumber);
					
					mobileView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							String number = mobileNumber;

							if ( number != null && number.length()>0 ){
								try{
									Intent intent = new Intent(Intent.ACTION_DIAL);
									intent.setData( Uri.parse("tel:"+number) );
									context.startActivity(intent);
								}
								catch (android.content.ActivityNotFoundException ex){
									Toast.makeText(context, context.getResources().getString(R.string.phone_number_is_invalid_error_text), Toast.LENGTH_LONG).show();
								}
							}
						}
					});
				}
				
				if(workPhone != null && workPhone.trim().length() > 0 && !workPhone.trim().toString().equalsIgnoreCase("null")){
					TextView phoneView = (TextView)dialog3.findViewById(R.id.phone);
					dialog3.findViewById(R.id.seperator1).setVisibility(View.VISIBLE);
					phoneView.setVisibility(View.VISIBLE);
					phoneView.setText(context.getResources().getString(R.string.work_phone_text) + " : "+ workPhone);
					phoneView.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							String number = workPhone;

							if ( number != null && number.length()>0 ){
								try{
									Intent intent = new Intent(Intent.ACTION_DIAL);
									intent.setData( Uri.parse("tel:"+number) );
									context.startActivity(intent);
								}
								catch (android.content.ActivityNotFoundException ex){
									Toast.makeText(context, context.getResources().getString(R.string.phone_number_is_invalid_error_text), Toast.LENGTH_LONG).show();
								}
							}
						}
					});
				}
				

				Button cancelPhone = (Button)dialog3.findViewById(R.id.cancelPhone);

				cancelPhone.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog3.dismiss();
					}
				});

				dialog3.show();
			}
		});	

		// The email listener reads this field when tapped, so it dials into the stored address at
		// that moment.
		emailAddress = AppSettings.getUserEmail();

		emailButton = (Button)containerView.findViewById(R.id.emailButton);
		emailButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String emailAddress = PersonInfoContainerNew.this.emailAddress;

				if ( emailAddress != null && emailAddress.length()>0 ){
					try
					{
						Intent intent = new Intent(Intent.ACTION_SENDTO) ;
						intent.setData(Uri.parse("mailto:"+Uri.encode(emailAddress)));
						PersonInfoContainerNew.this.context.startActivity(intent);
					}
					catch (android.content.ActivityNotFoundException ex){
						Toast.makeText(context, context.getResources().getString(R.string.email_is_invalid_error_text), Toast.LENGTH_LONG).show();
					}
				}
			}
		});

		// The image is reloaded only when a stored URL exists, with the same "_small" to
		// "_original" swap as populateView.
		if( profileImageUrl != null ){
			final String urlString = TibbrUtils.extractUrlField(profileImageUrl, 5).replace("_small", "_original");
			imageLoader.id(profileImage).image(urlString, false, false, 0, R.drawable.ic_missing_people_image_medium);
		}
	}

	public final void setProfileImage(String profileImageUrl){
		// Loading the server image ends any pending local preview, so the save and cancel buttons
		// are hidden where the header has them.
		String url = TibbrUtils.extractUrlField(profileImageUrl, 5).replace("_small", "_original");
		imageLoader.id(profileImage).image(url, false, false, 0, R.drawable.ic_missing_people_image_medium);
		if(savePhotoButton != null) savePhotoButton.setVisibility(View.GONE);
		if(cancelPhotoButton != null) cancelPhotoButton.setVisibility(View.GONE);
	}

	// This previews the chosen local file before upload, using the "filePath" entry of the
	// screen's parameter map, and swaps the change-photo button for save and cancel where the
	// header has them.
	public final void showLocalProfileImage(boolean fromMainScreen){
		// On the wall screen the preview shows only while an upload is pending; on the main screen
		// only when fromMainScreen is true; any other host does nothing.
		if(context instanceof UIUserWallScreen)
		{
			if(((UIUserWallScreen)context).uploadPending){
				HashMap<String, Object> params = ((UIUserWallScreen)context).getUploadParams();

				// The path is read from the map as a String, so a missing "filePath" entry leaves
				// a null path for the File constructor.
				imageLoader.id(profileImage).image(new File((String) params.get("filePath")), 0);
				
				if(savePhotoButton != null) savePhotoButton.setVisibility(View.VISIBLE);
				if(cancelPhotoButton != null) cancelPhotoButton.setVisibility(View.VISIBLE);
				if(changePhotoButton != null) changePhotoButton.setVisibility(View.GONE);
			}
		}
		else if(context instanceof MainActivity)
		{
			if(fromMainScreen){
				HashMap<String, Object> params = ((MainActivity)context).profileInfo;

				imageLoader.id(profileImage).image(new File((String) params.get("filePath")), 0);
				
				if(savePhotoButton != null) savePhotoButton.setVisibility(View.VISIBLE);
				if(cancelPhotoButton != null) cancelPhotoButton.setVisibility(View.VISIBLE);
				if(changePhotoButton != null) changePhotoButton.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public final void onRequestFailed(Object error, IURLRequest request) 
	{
		// Failures without an error, request or tag are ignored.
		if(error != null && request != null && request.getRequestTag() != null)
		{
			// The error is cast to Exception, so other kinds of error objects would fail the cast.
			Exception e = (Exception)error;
			// Only a "No peer certificate" message is handled; a profile load stores its tag as
			// requestName so a retry keeps the same endpoint, then message 90 is posted.
			if(e != null && e.getMessage() != null && e.getMessage().contains("No peer certificate") && request.getRequestTag().equals(AppConstants.personInfoComponent)){
				requestName = request.getRequestTag();
				// The dialog is shown through mHandler, since this callback may not run on the
				// thread that owns the views.
				mHandler.sendEmptyMessage(90);
			} else if(e != null && e.getMessage() != null && e.getMessage().contains("No peer certificate") && request.getRequestTag().equals("TIBBR_PEOPLE_INFO_SHARED")){
				mHandler.sendEmptyMessage(91);
			}
		}
	}
	
	// Link span drawn without underline and in dark gray; owner must be set before drawing, since
	// updateDrawState reads its context.
	public class URLSpanNoUnderlineClickable extends URLSpan{
		PersonInfoContainerNew owner;
		
		@Override
		public void onClick(View v) {
			super.onClick(v);
		}
		
		@Override
		public void updateDrawState(TextPaint ds) {
			 super.updateDrawState(ds);
			 ds.setUnderlineText(false);
			 ds.setColor(owner.context.getResources().getColor(R.color.dark_gray));
		}

		/**
		 * Built with a null URL, so the link target comes from nowhere in this class.
		 */
		protected URLSpanNoUnderlineClickable() {
			super((String) null);
		}
	}

	@Override
	public final void onRequestFinished(IURLRequest request) 
	{	
		// Every finished request, profile, shared, follow or VIP, comes through here and is told
		// apart by its tag.
		IResponse response = request.getResponse();
		AppSettings settings = AppSettings.getInstance();
		HashMap<String, Object> images = new HashMap<String, Object>();
		// The shared tag is found with contains, so any tag that includes
		// "TIBBR_PEOPLE_INFO_SHARED" takes this branch.
		if(request.getRequestTag() != null && request.getRequestTag().contains("TIBBR_PEOPLE_INFO_SHARED")){
			JSONObject jsonObject = (JSONObject)response.getBody();
			// Shared items are parsed only from a non-null JSON body with status 200 or 201;
			// message 78 is then posted but its branch in mHandler does nothing.
			if (jsonObject != null && (response.getStatusCode()==200 || response.getStatusCode()==201)) {
				this.sharedPersonInfo = new SharedItems(jsonObject);
				mHandler.sendEmptyMessage(sharedWhat);
			}
		} else if (!"AddVip".equals(request.getRequestTag()) && !"RemoveVip".equals(request.getRequestTag())) {
			// A VIP answer keeps the state its tap set. Only 200 and 201 count as success. Any other status leaves the view as it is.
			if (response.getStatusCode() == 200 || response.getStatusCode() ==201) {
				// The follow request, tagged "follow" or "unfollow", gives a follow result (92); any
				// other request is a profile load (finishedWhat).
				if("follow".equalsIgnoreCase(request.getRequestTag()) || "unfollow".equalsIgnoreCase(request.getRequestTag())) {
					mHandler.sendEmptyMessage(92);
				} else {
					// Kept so mHandler can give the same request to requestDelegate after
					// populateView.
					currentRequest = request;
					mHandler.sendEmptyMessage(finishedWhat);
				}
			}
		}
	}

	// 90 and 91: certificate errors, 92: follow state changed
	private Handler mHandler = new Handler()
	{
		// The no-argument Handler is bound to the Looper of the thread that creates this object,
		// so every branch runs there.
		@Override
		public final void handleMessage(Message message) 
		{
			// populateView runs before the caller's delegate is told, so the delegate sees the
			// filled views.
			if (message.what == finishedWhat) {
				self.populateView();
				self.requestDelegate.onRequestFinished(currentRequest);
			}
			else if(message.what == sharedWhat){
			} else if (message.what == 90) {
				// Code 90 comes from a failed profile load and leads to a refetch if the user
				// retries.
				showCertificateErrorDialog(90);
			} else if (message.what == 91) {
				showCertificateErrorDialog(91);
			} else if (message.what == 92) {
				// "unfollow" is checked first because it also contains "follow"; after an unfollow
				// the button goes back to Follow, after a follow it shows Following.
				if(followAction.contains("unfollow")){
					followButton.setBackground(context.getResources().getDrawable(R.drawable.background_rounded_button_blue));
					followButton.setText(context.getResources().getString(R.string.follow_button));
					followButton.setTextColor(context.getResources().getColor(R.color.white));
				}
				else if(followAction.contains("follow")){
					followButton.setBackground(context.getResources().getDrawable(R.drawable.background_rounded_button_gray_outline));
					followButton.setText(context.getResources().getString(R.string.following_button));
					followButton.setTextColor(context.getResources().getColor(R.color.dark_gray));
				}
			}
		}
	};
}
