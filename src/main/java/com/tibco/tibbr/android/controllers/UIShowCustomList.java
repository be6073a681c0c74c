/*
 * Shows one list of users or subjects passed in through the launching intent's extras, drawing
 * each row with a name, an avatar and an optional scope icon, and sending a tap to a profile,
 * subject or group screen, or back to the caller as a pick result. onCreate wraps the inflated
 * layout in a transparent gesture overlay, turns whichever list extras are present into PeopleItem
 * rows, and sets three mode flags (pickMode, subjectMode, groupMode) that the click listener and
 * PeopleAdapter read later. The adapter shares the activity's imageLoader, utils, subjectMode,
 * holder and currentItem fields. A logout broadcast, the back icon or a recognized swipe gesture
 * closes the screen, and onDestroy unregisters the logout receiver.
 */
package com.tibco.tibbr.android.controllers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.controllers.tablet.SubjectWallActivity;
import com.tibco.tibbr.android.controllers.tablet.UIGroupTabletScreen;
import com.tibco.tibbr.android.controllers.tablet.UIPeopleWallScreen;
import com.tibco.tibbr.android.model.Subject2;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import com.tibco.tibbr.android.utilities.AppConstants;

/**
 * Activity that also listens for gestures drawn on the overlay that wraps its whole layout.
 */
public class UIShowCustomList extends Activity implements GestureOverlayView.OnGesturePerformedListener{
	
	
	/**
	 * Image loader created in onCreate; getView derives a per-row worker from it with recycle.
	 */
	private com.androidquery.AQuery imageLoader;
	/**
	 * Rows shown by the list, filled only in onCreate and handed to PeopleAdapter as its backing
	 * list.
	 */
	ArrayList<PeopleItem> items;
	
	
	private TibbrUtils utils;
	private ListView listView;
	/**
	 * When true, tapping a row returns the chosen item to the caller through setResult instead of
	 * opening a screen.
	 */
	private boolean pickMode;
	/**
	 * True for the subject lists; it controls both the click routing for non-pick taps and whether
	 * getView shows scope icons.
	 */
	private boolean subjectMode;
	private ImageView backButton;
	/**
	 * Set only in the two "controller" branches for group followers and group members, and checked
	 * before subjectMode on click.
	 */
	private boolean groupMode = false;
    /**
     * Scratch field that each getView call overwrites with the item it is binding; no other method
     * reads it.
     */
    private PeopleItem currentItem;
	Context context = this;
    /**
     * Scratch field that each getView call overwrites with the RowHolder taken from the bound
     * row's tag.
     */
    RowHolder holder;
    /**
     * Item from the most recent tap, set just before the click listener decides where to go.
     */
    public PeopleItem selectedItem;
	private GestureOverlayView gestureOverlay;
	
	/**
	 * Temporary "private" or "public" value, reassigned for each user before it is passed as that
	 * row's scope.
	 */
	private String privacy;
	
	private GestureLibrary gestureLibrary;
	

    /**
     * Closes this screen when the logout action is broadcast; registered at the end of onCreate
     * and unregistered in onDestroy.
     */
    private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}

	};

	/**
	 * The superclass call runs first and normally finishes the activity; the loading container is
	 * then hidden if it is still showing.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		if (loadingContainer.getVisibility() == View.VISIBLE) {
			loadingContainer.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The inflated layout becomes a child of a gesture overlay so that swipes drawn anywhere
		// on the screen reach onGesturePerformed.
		gestureOverlay = new GestureOverlayView(this);
		View inflate = getLayoutInflater().inflate(R.layout.list_custom, null);
		
		gestureOverlay.addView(inflate);
		// Both gesture colors are transparent, so the user's strokes are detected without being
		// drawn over the list.
		gestureOverlay.setGestureColor(Color.TRANSPARENT);
		gestureOverlay.setUncertainGestureColor(Color.TRANSPARENT);
		gestureOverlay.addOnGesturePerformedListener(this);
		
		gestureLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);
		// If the gesture set cannot be loaded the screen is finished; finish only schedules
		// closing, so the rest of onCreate still runs.
		if (!gestureLibrary.load()) {
			finish();
		}
		
		// The overlay, not the inflated layout, is the content view, so the findViewById calls
		// below look inside the overlay's child.
		setContentView(gestureOverlay);
		
		
		imageLoader = new com.androidquery.AQuery(this);
		listView = (ListView) findViewById(R.id.showPeopleList);
		listView.setVisibility(View.VISIBLE);
		
		TextView noResultView = (TextView) findViewById(R.id.noResultView);
		noResultView.setVisibility(View.GONE);
		noResultView.setText(context.getResources().getString(R.string.no_result_found_error_text));
		TextView currentScreenTitle = (TextView) findViewById(R.id.screenTitle);
		
		loadingContainer = (RelativeLayout) findViewById(R.id.loadingContainer);
		utils = new TibbrUtils(context);
		items = new ArrayList<PeopleItem>();
		
		backButton = (ImageView) findViewById(R.id.menuBackActionBar);
		backButton.setVisibility(View.VISIBLE);
		
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
				
			}

		});
		
		// The "controller" extra picks the source: null means the general lists below,
		// "group_followers" and "group_members" (case-insensitive) mean the group lists, and any
		// other value leaves the list empty.
		String fromgroup = getIntent().getExtras().getString("controller");
		
		
		
		if (fromgroup == null ) {
			groupMode = false;
			// Each list extra below is checked in turn; items from every present extra are added
			// to the same list, while the title and mode flags end up set by the last non-null
			// extra.
			ArrayList<User> mentions = (ArrayList<User>) getIntent().getExtras().get("mentionsSearchList");
			
			if ( mentions != null ) {
				
				currentScreenTitle.setText(context.getResources().getString(R.string.mentions_title));
				
				
				if ( mentions.size() > 0 ) {
					
					for ( int i = 0; i < mentions.size(); i++ ) {
						
						// A user's privateProfile flag becomes the text "private" or "public" and
						// is stored as the row's scope; getView ignores it for users because
						// subjectMode is false for these lists.
						if ( mentions.get(i).privateProfile ) {
							privacy = "private";
						}else{
							privacy = "public";
						}
						
						// User rows store fullName as the name, login as username, and the real
						// first and last names; isCustom is always false for people.
						PeopleItem peopleRecord = new PeopleItem(mentions.get(i).fullName, mentions.get(i).profileImageUrl, mentions.get(i).id, mentions.get(i).login, mentions.get(i).firstName, mentions.get(i).lastName,false, privacy);
						items.add(peopleRecord);
					}
					
				}else{
					noResultView.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				}
				
				// Mentions are picked and handed back to the caller
				pickMode = true;
			}
			
			// Likes are shown for browsing only, so both pickMode and subjectMode are cleared.
			ArrayList<User> likeList = (ArrayList<User>) getIntent().getExtras().get("likelist");
			
			
			if ( likeList != null ) {
				currentScreenTitle.setText(context.getResources().getString(R.string.likes_title));
				subjectMode = false;
				pickMode = false;
				
				if ( likeList.size() > 0 ) {
					for ( int i = 0; i < likeList.size(); i++ ) {
						if ( likeList.get(i).privateProfile ) {
							privacy = "private";
						}else{
							privacy = "public";
						}
						PeopleItem peopleRecord = new PeopleItem(likeList.get(i).fullName, likeList.get(i).profileImageUrl, likeList.get(i).id,likeList.get(i).login, likeList.get(i).firstName,likeList.get(i).lastName,false, privacy);
						items.add(peopleRecord);
					}
				}
				else{
					noResultView.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				}
			
			}
			
			// The subject-and-people title is formatted with the list size, so a list of four
			// entries fills the string's count argument with 4.
			ArrayList<Subject2> subjectPeopleList = (ArrayList<Subject2>) getIntent().getExtras().get("subjectPeopleList");
			
			 if(subjectPeopleList !=null){
				
				currentScreenTitle.setText(context.getResources().getString(R.string.subject_and_people_title,subjectPeopleList.size()));
				
				subjectMode = true;
				pickMode = false;
				if( subjectPeopleList.size() > 0 )
				{
					for(int j=0; j< subjectPeopleList.size();j++)
					{			
						// Custom subjects keep the subject id and an empty lastName, so a tap
						// opens the subject wall.
						if (subjectPeopleList.get(j).stype.equals("custom")) {
							
							PeopleItem peopleRecord = new PeopleItem( subjectPeopleList.get(j).getDisplayOrName(), subjectPeopleList.get(j).subjectImageUrl, subjectPeopleList.get(j).id,subjectPeopleList.get(j).name, subjectPeopleList.get(j).name,"",subjectPeopleList.get(j).stype.equals("custom"), subjectPeopleList.get(j).scope);
							items.add(peopleRecord);
						}
						else {
							// Non-custom entries whose trimmed ownerType is "Group" (any case) get
							// lastName "Group", which the click listener uses to open a group
							// screen with the subject id.
							if(subjectPeopleList.get(j).ownerType.trim().equalsIgnoreCase("Group")){
								PeopleItem peopleRecord = new PeopleItem(subjectPeopleList.get(j).getDisplayOrName(), subjectPeopleList.get(j).subjectImageUrl, subjectPeopleList.get(j).id,subjectPeopleList.get(j).name, subjectPeopleList.get(j).name,"Group",subjectPeopleList.get(j).stype.equals("custom"), subjectPeopleList.get(j).scope);
								items.add(peopleRecord);
							
							}else{
								
							// Other non-custom entries use userId rather than id, so a tap opens
							// that person's wall.
							PeopleItem peopleRecord = new PeopleItem(subjectPeopleList.get(j).getDisplayOrName(), subjectPeopleList.get(j).subjectImageUrl, subjectPeopleList.get(j).userId,subjectPeopleList.get(j).name, subjectPeopleList.get(j).name,"",subjectPeopleList.get(j).stype.equals("custom"), subjectPeopleList.get(j).scope);
							items.add(peopleRecord);
						}
					}
				}
					
				}
				else
				{
					noResultView.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
					
				}
			 }
			
			ArrayList<User> userFollowing = (ArrayList<User>) getIntent().getExtras().get("followingList");
			
			if ( userFollowing != null ) {
				
				currentScreenTitle.setText(context.getResources().getString(R.string.following_people_title));
				
				subjectMode = false;
				pickMode = false;
				
				if ( userFollowing.size() > 0 ) {
					
					for ( int i = 0; i < userFollowing.size(); i++ ) {
						
						if ( userFollowing.get(i).privateProfile ) {
							privacy = "private";
						}else{
							privacy = "public";
						}
						
						
						PeopleItem peopleRecord = new PeopleItem(userFollowing.get(i).fullName, userFollowing.get(i).profileImageUrl, userFollowing.get(i).id, userFollowing.get(i).login, userFollowing.get(i).firstName, userFollowing.get(i).lastName, false, privacy);
						items.add(peopleRecord);
					}
				}else{
					noResultView.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				}
			}
			
ArrayList<User> userFollowers = (ArrayList<User>) getIntent().getExtras().get("followersList");
			
			if ( userFollowers != null ) {
				
				currentScreenTitle.setText(context.getResources().getString(R.string.followers_people_title));
				
				subjectMode = false;
				pickMode = false;
				
				if (userFollowers.size() > 0 ) {
					
					for (int i = 0; i < userFollowers.size(); i++ ) {
						
						if ( userFollowers.get(i).privateProfile ) {
							privacy = "private";
						}else{
							privacy = "public";
						}
						
						
						PeopleItem peopleRecord = new PeopleItem(userFollowers.get(i).fullName, userFollowers.get(i).profileImageUrl, userFollowers.get(i).id, userFollowers.get(i).login, userFollowers.get(i).firstName, userFollowers.get(i).lastName, false , privacy);
						items.add(peopleRecord);
					}
				}else{
					noResultView.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				}
			}
			
			
			
			ArrayList<Subject2> subjectList = (ArrayList<Subject2>) getIntent().getExtras().get("subjectList");
			
			if(subjectList != null){	
				// The title is the list size followed by a space and the localized label, for
				// example "3 " plus the label for three subjects.
				currentScreenTitle.setText(subjectList.size()+" "+context.getResources().getString(R.string.subject_list_menu_title));
				
				subjectMode = true;
				pickMode = false;
				if( subjectList.size() > 0 )
				{
					for(int j=0; j< subjectList.size();j++)
					{	
						// For the "subjectList" extra only custom subjects keep their id; every
						// other entry stores userId and is opened as a person.
						if(subjectList.get(j).stype.equals("custom")) {
							PeopleItem peopleRecord = new PeopleItem(subjectList.get(j).getDisplayOrName(), subjectList.get(j).subjectImageUrl, subjectList.get(j).id,subjectList.get(j).name, subjectList.get(j).name,"",subjectList.get(j).stype.equals("custom"), subjectList.get(j).scope);
							items.add(peopleRecord);
						}
						else {
						// Unlike the subjectPeopleList branch, firstName here receives the scope,
						// and no "Group" marker is set, so none of these rows opens a group
						// screen.
						PeopleItem peopleRecord = new PeopleItem(subjectList.get(j).getDisplayOrName(), subjectList.get(j).subjectImageUrl, subjectList.get(j).userId,subjectList.get(j).name, subjectList.get(j).scope,"", subjectList.get(j).stype.equals("custom"), subjectList.get(j).scope);
						items.add(peopleRecord);
						}
					}	
				}
				else
				{
					noResultView.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
					
				}
		 }
			ArrayList<User> userList = (ArrayList<User>) getIntent().getExtras().get("voterlist");
			
			if ( userList != null ) {
				
				currentScreenTitle.setText(context.getResources().getString(R.string.voters_list_title));
				
				subjectMode = false;
				pickMode = false;
				
				if ( userList.size() > 0 ) {
					
					for ( int i = 0; i < userList.size(); i++ ) {
						
						if ( userList.get(i).privateProfile ) {
							privacy = "private";
						}else{
							privacy = "public";
						}
						
						PeopleItem peopleRecord = new PeopleItem(userList.get(i).fullName, userList.get(i).profileImageUrl, userList.get(i).id,userList.get(i).login, userList.get(i).firstName,userList.get(i).lastName,false, privacy);
						items.add(peopleRecord);
					}
				}else{
					noResultView.setVisibility(View.VISIBLE);
			    	listView.setVisibility(View.GONE);
				}
			
			}
			
			ArrayList<User> rsvpUserList = (ArrayList<User>) getIntent().getExtras().get("rsvpUserlist");
			if ( rsvpUserList != null) {
				// The title is replaced only when the "rsvpStatusHeader" extra is present;
				// otherwise the title is left as it was.
				Object rsvpStatus = getIntent().getExtras().get("rsvpStatusHeader");
				if(rsvpStatus != null)
					currentScreenTitle.setText(getIntent().getExtras().getString("rsvpStatusHeader"));
				
				subjectMode = false;
				pickMode = false;
				
				if ( rsvpUserList.size() > 0 ) {
					
					for ( int i = 0; i < rsvpUserList.size(); i++ ) {
						
						if ( rsvpUserList.get(i).privateProfile ) {
							privacy = "private";
						}else{
							privacy = "public";
						}
						
						PeopleItem peopleRecord = new PeopleItem(rsvpUserList.get(i).fullName, rsvpUserList.get(i).profileImageUrl, rsvpUserList.get(i).id,rsvpUserList.get(i).login, rsvpUserList.get(i).firstName,rsvpUserList.get(i).lastName,false, privacy);
						items.add(peopleRecord);
					}
				}else{
					noResultView.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				}
			}
			
			
		}else if (fromgroup.equalsIgnoreCase("group_followers")){
			// Group followers and members both set groupMode, so a tap always opens a person's
			// wall, on tablets and phones alike.
			ArrayList<User> followerList = (ArrayList<User>) getIntent().getExtras().get("groupFollowersList");
			
			if ( followerList != null ) {
				
				currentScreenTitle.setText(context.getResources().getString(R.string.group_followers_list_title));
				
				subjectMode = false;
				pickMode = false;
				groupMode = true;
				
				if (followerList.size() > 0 ) {
					
					for ( int i = 0; i < followerList.size(); i++ ) {
						
						if ( followerList.get(i).privateProfile ) {
							privacy = "private";
						}else{
							privacy = "public";
						}
						
						PeopleItem peopleRecord = new PeopleItem(followerList.get(i).fullName, followerList.get(i).profileImageUrl, followerList.get(i).id,followerList.get(i).login, followerList.get(i).firstName,followerList.get(i).lastName,false, privacy);
						items.add(peopleRecord);
					}
				}else{
					noResultView.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				}
			
			}
		}else if(fromgroup.equalsIgnoreCase("group_members")){
			// Built the same way as the group followers branch, but read from the
			// "groupMembersList" extra and given the members title.
			ArrayList<User> memberList = (ArrayList<User>) getIntent().getExtras().get("groupMembersList");
			
			if ( memberList != null ) {
				
				currentScreenTitle.setText(context.getResources().getString(R.string.group_members_list_title));
				
				subjectMode = false;
				pickMode = false;
				groupMode = true;
				
				if ( memberList.size() > 0 ) {
					
					for ( int i = 0; i < memberList.size(); i++ ) {
						
						if ( memberList.get(i).privateProfile ) {
							privacy = "private";
						}else{
							privacy = "public";
						}
						
						PeopleItem peopleRecord = new PeopleItem(memberList.get(i).fullName, memberList.get(i).profileImageUrl, memberList.get(i).id,memberList.get(i).login, memberList.get(i).firstName,memberList.get(i).lastName,false, privacy);
						items.add(peopleRecord);
					}
				}else{
					noResultView.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				}
			
			}
		}
		
        
		// The adapter is created after every branch has run, so it shows the combined items from
		// all present extras.
		PeopleAdapter adapter = new PeopleAdapter(context, items);
		
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// The item is read through the adapter, so position maps directly into the same
				// list that getView binds.
				selectedItem = (PeopleItem) parent.getAdapter().getItem(position);
				
				// Routing order is pickMode, then groupMode, then subjectMode; the final
				// subjectMode check is always true when reached.
				if (pickMode) {	
					int userId = selectedItem.id;
					String userLogin = selectedItem.name;
					Intent intent=new Intent();
					// In the result the "username" extra carries the row's name field (the full
					// name for users) and "type" carries its username field (the login).
					intent.putExtra("id",userId);
					intent.putExtra("username",userLogin);
					intent.putExtra("type", selectedItem.username);
					setResult(RESULT_OK, intent);
					finish();
				}else if(groupMode){
					
					
					// Tablets open the people wall with id, login and display name, while phones
					// build a partial User model and open the user wall pager with it.
					if (TibbrUtils.isTablet(context)) {
						Intent intent = new Intent(context,UIPeopleWallScreen.class);
						
						intent.putExtra("userId", selectedItem.id);
						intent.putExtra("userName", selectedItem.username);
						intent.putExtra("displayName", selectedItem.name);
						intent.putExtra("isFromPeopleMenu", true);
						context.startActivity(intent);
					}else{
						int userId = selectedItem.id;
						String userLogin = selectedItem.username;
						String firstName = selectedItem.firstName;
						String lastName = selectedItem.lastName;
						
						
						// Only id, login, first, last and full names are set on this User; its
						// other fields stay at their defaults.
						User currentUser = new User();
						currentUser.id = userId;
						currentUser.login = userLogin;
						currentUser.firstName = firstName;
						currentUser.lastName = lastName;
						currentUser.fullName = selectedItem.name;
					
					
						
						Intent intent = new Intent(context,UIUserWallScreenPager.class);
						intent.putExtra("userModel", currentUser);
						context.startActivity(intent);
					}
					
				}else if(subjectMode == false){
					
						
					if (TibbrUtils.isTablet(context)) {
						Intent intent = new Intent(context,UIPeopleWallScreen.class);
				
						intent.putExtra("userId", selectedItem.id);
						intent.putExtra("userName", selectedItem.username);
						intent.putExtra("displayName", selectedItem.name);
						intent.putExtra("isFromPeopleMenu", true);
						context.startActivity(intent);
					}else{
				
				
						int userId = selectedItem.id;
						String userLogin = selectedItem.username;
						String firstName = selectedItem.firstName;;
						String lastName = selectedItem.lastName;
					
					
						User currentUser = new User();
						currentUser.id = userId;
						currentUser.login = userLogin;
						currentUser.firstName = firstName;
						currentUser.lastName = lastName;
						currentUser.fullName = selectedItem.name;
					
					
						Intent intent = new Intent(context,UIUserWallScreenPager.class);
						intent.putExtra("userModel", currentUser);
						context.startActivity(intent);
						}
				
				}else if (subjectMode == true) {
					
					
					
						// Custom subjects open the subject wall, passing firstName (the subject
						// name for these rows) as subjectName and the display name separately.
						if (selectedItem.isCustom == true) {
							if (TibbrUtils.isTablet(context)) {	
								Intent intent = new Intent(context,SubjectWallActivity.class);
							
								intent.putExtra("subjectId", selectedItem.id);
								intent.putExtra("subjectName",selectedItem.firstName);
								intent.putExtra("subjectDisplayName",selectedItem.name);
							
								context.startActivity(intent);
							}else{	
								Intent intent = new Intent(context,UISubjectWallScreen.class);
							
								intent.putExtra("subjectId", selectedItem.id);
								intent.putExtra("subjectName",selectedItem.firstName);
								intent.putExtra("subjectDisplayName", selectedItem.name);
							
								context.startActivity(intent);	
							}
							
						}
						else
							if (selectedItem.lastName.trim().toString().equalsIgnoreCase("Group")) {
								// Group-owned subjects open a group screen keyed by subject id,
								// with groupId set to -1.
								if (TibbrUtils.isTablet(context)) {
									Intent intent = new Intent(context,UIGroupTabletScreen.class);
								
									intent.putExtra("groupId", -1);
									intent.putExtra("groupName",selectedItem.firstName);
									intent.putExtra("subjectId", selectedItem.id);
								
									context.startActivity(intent);
								
								}else{
									Intent intent = new Intent(context,UIGroupScreen.class);
									
									intent.putExtra("groupId", -1);
									intent.putExtra("groupName",selectedItem.firstName);
									intent.putExtra("subjectId", selectedItem.id);
								
									context.startActivity(intent);
								}
								
								
							}
						
					
					else
							
						if (TibbrUtils.isTablet(context)) {	
							// Remaining subject rows carry a userId in id, so they open the
							// person's wall the same way people lists do.
							Intent intent = new Intent(context,UIPeopleWallScreen.class);
							
							intent.putExtra("userId", selectedItem.id);
							intent.putExtra("userName", selectedItem.username);
							intent.putExtra("displayName", selectedItem.name);
							intent.putExtra("isFromPeopleMenu", true);
							
							context.startActivity(intent);
						}else{
							
							int userId = selectedItem.id;
							String userLogin = selectedItem.username;
							String firstName = selectedItem.firstName;
							String lastName = selectedItem.lastName;
							
							
							User currentUser = new User();
							currentUser.id = userId;

							currentUser.login = userLogin;
							currentUser.firstName = firstName;
							currentUser.lastName = lastName;
							currentUser.fullName = selectedItem.name;
									
							Intent intent = new Intent(context,UIUserWallScreenPager.class);
							intent.putExtra("userModel", currentUser);
							context.startActivity(intent);
						}
							
				}
			}
		});
		
		
			// The logout receiver is registered only after the list is built, and with the app's
			// broadcast permission, so only senders holding that permission can close the screen
			// this way.
			IntentFilter filters = new IntentFilter();
	        filters.addAction("com.tibco.tibbr.android.LOGOUTACTION");
	        registerReceiver(logoutReceiver, filters, AppConstants.APP_BROADCAST_PERMISSION, null);
	        
	
	
	}
	
	
	/**
	 * Any exception thrown while unregistering the logout receiver is printed and not rethrown, so
	 * teardown carries on.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		try {
			unregisterReceiver(logoutReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adapter that binds PeopleItem rows to list_row_custom views, reading the activity's
	 * imageLoader, utils and subjectMode.
	 */
	public final class PeopleAdapter extends ArrayAdapter<PeopleItem> {
		
		public ArrayList<PeopleItem> items;
		
		/**
		 * The same list object is passed to the superclass and kept in items, so getItem and
		 * items.get return the same entries.
		 */
		public PeopleAdapter(Context context,ArrayList<PeopleItem> list){
			
			super(context,R.layout.list_row_custom,list);
			items = list;
		}
		
		@Override
		public final View getView(int position, View convertView, ViewGroup parent) { 
			View v = convertView;
			
			
			// Only a fresh row is inflated and given a RowHolder tag; a recycled convertView
			// already carries one from an earlier call.
			if (v == null) { 
		        LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		        v = vi.inflate(R.layout.list_row_custom, null);
		        RowHolder newHolder = new RowHolder();
		        
		        newHolder.nameText = (TextView)v.findViewById(R.id.bubbleName);
            	newHolder.avatarImage = (ImageView) v.findViewById(R.id.bubbleImage);
            	newHolder.scopeIcon = (ImageView) v.findViewById(R.id.scope);
            
            	
            	v.setTag(newHolder);
		    } 
			
			 // The item is stored in the activity field currentItem, so the code below reads the
			 // shared field, not a local variable.
			 currentItem = items.get(position);
			
			 if (currentItem != null) { 
	    		 
				 holder =(RowHolder) v.getTag();
				 
				 if (holder.nameText != null) {
					 if (currentItem.name != null) {
						 holder.nameText.setText(currentItem.name);
					 }else{
						 // When name is null the row falls back to first and last name joined by a
						 // space; for a group subject this shows the subject name followed by
						 // "Group".
						 holder.nameText.setText(currentItem.firstName + " " + currentItem.lastName);
					 }
				 }
				 
				
            	
	    		 
		    	// The worker is recycled against convertView, which is null for a newly inflated
		    	// row.
		    	com.androidquery.AQuery imageLoaderWorker = imageLoader.recycle(convertView);
		    	
		    	// A cached bitmap of the missing-person drawable is passed along as the
		    	// placeholder for every load below.
		    	Bitmap mPlaceHolderBitmap = imageLoaderWorker.getCachedImage(R.drawable.ic_missing_people_image_medium);
		    
		    	
		    	// The scope icon is hidden first, so a recycled row never keeps the icon from the
		    	// item it showed before.
		    	if (holder.scopeIcon != null) {
		    		holder.scopeIcon.setVisibility(View.GONE);
		    	}
		    	if (holder.avatarImage != null) {
		    		
		    		if (currentItem.imageUrl != null) {
		    			
		    			// Absolute http or https URLs are loaded unchanged; any other value goes
		    			// through a TibbrUtils helper.
		    			if (currentItem.imageUrl.startsWith("http://") || currentItem.imageUrl.startsWith("https://"))
		    			{
		    				imageLoaderWorker.id(holder.avatarImage).image(currentItem.imageUrl,true, true, 0 ,R.drawable.ic_missing_people_image_medium, mPlaceHolderBitmap, 0);
		    			}else{
		    				// Values containing a comma are passed to extractUrlField with index
		    				// 3; other relative values are passed to buildFullUrl.
		    				if (currentItem.imageUrl.contains(",")) {
		    					imageLoaderWorker.id(holder.avatarImage).image(utils.extractUrlField(currentItem.imageUrl, 3), true, true,  0, R.drawable.ic_missing_people_image_medium, mPlaceHolderBitmap, 0);
				    		}else{
				    			imageLoaderWorker.id(holder.avatarImage).image(utils.buildFullUrl(currentItem.imageUrl),  true, true,  0, R.drawable.ic_missing_people_image_medium, mPlaceHolderBitmap, 0);
				    		}
		    			}
		    			

		    			
		    		
		    			
		    			// Scope icons are set only inside the non-null imageUrl branch, so a row
		    			// without an image never shows one.
		    			if (holder.scopeIcon != null && currentItem.scope != null) {
		    				
		    				
		    				
		    				holder.scopeIcon.setVisibility(View.GONE);
		    				if (subjectMode) {
		    				
		    					
			    				// Only subject rows get an icon: scope "protected" in any case
			    				// shows the approval icon, and a scope containing lowercase
			    				// "private" shows the lock.
			    				if (currentItem.scope.equalsIgnoreCase("protected")) {
			    					
			    					holder.scopeIcon.setVisibility(View.VISIBLE);
									holder.scopeIcon.setImageResource(R.drawable.ic_byapproval_icon);
									
								}else
									if (currentItem.scope.contains("private")) {
										
										// For example, scope "private" in subject mode shows the
										// lock, while a user row with the same value shows nothing
										// because subjectMode is false.
										holder.scopeIcon.setVisibility(View.VISIBLE);
										holder.scopeIcon.setImageResource(R.drawable.ic_private_lock_selected_post_bar);
									
								}
		    				}
								
									
								
		    			}
		    			
		    		
		    		}else{
		    			
		    			// Without an image URL the avatar shows the missing-person drawable
		    			// directly, with no loader call.
		    			holder.avatarImage.setImageResource(R.drawable.ic_missing_people_image_medium);
		    			
		    		}
		    	}
         	   }
               return v;   
      }
	}
	
    /**
     * Field meaning depends on the source list. For users, username is the login. For subjects,
     * username holds the subject name, and firstName holds the name or, for non-custom
     * "subjectList" entries, the scope. lastName is "" or "Group".
     */
    public final class PeopleItem {
        public String name;
        public String imageUrl;
        /**
         * Holds a user id, a subject id or a subject's userId, depending on the source list and
         * branch; the click listener uses it as the target id.
         */
        int id;
        String username;
        String firstName;
        String lastName;
        boolean isCustom;
        String scope;
        /**
         * Arguments are stored unchanged in order: display name, image URL, id, username, first
         * name, last name, custom flag and scope.
         */
        public PeopleItem(String nameText,String imageUrl, int bubbleId, String usernameParam,String fname,String lname,boolean iscustom,String my_scope) {
            this.name = nameText;
            this.imageUrl = imageUrl;
            this.id = bubbleId;
            this.username = usernameParam;
            this.firstName = fname;
            this.lastName = lname;
            this.isCustom = iscustom;
            this.scope = my_scope;
        }
    }
    
    /**
     * View lookups cached in each row's tag so that recycled rows skip findViewById.
     */
    public final class RowHolder {
		TextView nameText;
		ImageView avatarImage;
		public ImageView scopeIcon;
	}

	/**
	 * Loading overlay taken from the layout in onCreate; only onBackPressed changes its
	 * visibility.
	 */
	private RelativeLayout loadingContainer;

	/**
	 * Matches the drawn gesture against the gesture set loaded in onCreate and finishes on a
	 * swipe.
	 */
	@Override
	public void onGesturePerformed(GestureOverlayView arg0, Gesture arg1) {
		 ArrayList<Prediction> predictions = gestureLibrary.recognize(arg1);
	        for (Prediction prediction : predictions) {
	            // A prediction counts only when it is named "swipe" (any case) and scores above
	            // 1.0; weaker matches are ignored.
	            if (prediction.score > 1.0 && prediction.name.toString().equalsIgnoreCase("swipe")) {
	                finish();
	            }
	        }
	}

	
    
}
