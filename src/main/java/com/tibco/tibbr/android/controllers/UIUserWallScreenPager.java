/*
 * Shows a user's wall as a two-page swipe pager, a recent-wall fragment and an about fragment,
 * under a title bar whose back icon closes the activity. onCreate builds the title bar, may
 * install an arc menu depending on orientation and screen density, and then either sends the user
 * to login or builds the pager. The activity also serves as the arc menu's ViewBinder: bindView
 * records the chosen position and starts a 300 ms timer whose onFinish opens a message post for
 * that position. updateTitle and setWallVisible use the title view and the recent fragment, so
 * they rely on onCreate having taken the pager path.
 */
package com.tibco.tibbr.android.controllers;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.controllers.helpers.tablet.SpecialMenu;
import com.tibco.tibbr.android.controllers.helpers.tablet.ViewBinder;
import com.tibco.tibbr.android.controllers.helpers.tablet.ListItem;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class UIUserWallScreenPager extends FragmentActivity implements ViewPager.OnPageChangeListener, ViewBinder {
	
	/**
	 * Set only when onCreate builds the pager; stays null after the login redirect.
	 */
	private WallPagerAdapter pagerAdapter;
	public String userName,userDomain;
	private TextView titleView;
	
	/**
	 * Kept so setWallVisible can reach the wall fragment directly instead of looking it up through
	 * the fragment manager.
	 */
	private UIUserWallScreenNew recentFragment;
	private UIAboutPeopleScreenNew aboutFragment; 
	
	private TibbrUtils screenHelper;
	public SlidingDrawer drawer;
	public ViewPager viewPager;
	
	/**
	 * Written by bindView and read later by ArcMenuCloseTimer.onFinish, so the timer uses
	 * whichever item was bound most recently.
	 */
	private int selectedPosition;
	public Button arcMenuConsumeButton;
	public FrameLayout arcMenuContainer;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// The title bar, arc menu container and view pager are all looked up from this layout, so
		// it must be set before any findViewById call.
		super.setContentView(R.layout.pager_user_wall_mobile);
		screenHelper=new TibbrUtils(this);
		AppSettings.setCurrentUrl(getResources().getString(R.string.profile_text));
	
		LinearLayout titleBar=(LinearLayout) findViewById(R.id.titleBar);
		// Raised above its siblings so overlapping views such as the pager do not cover the title
		// bar.
		titleBar.bringToFront();
		
		titleView = (TextView) titleBar.findViewById(R.id.screen_title_textView);
		
		ImageView menuButton = (ImageView) titleBar.findViewById(R.id.menuBackActionBar);
		menuButton.setVisibility(View.VISIBLE);

		arcMenuContainer = (FrameLayout) findViewById(R.id.arcMenu);

		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		// Density buckets decide whether the arc menu appears: density 1.0 or below, above 1.0 up
		// to 1.5, and 1.6 or above all reach setupArcMenu, while values strictly between 1.5 and
		// 1.6 leave the switch early.
		switch (this.getResources().getConfiguration().orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			
			if(getResources().getDisplayMetrics().density >= 1.6){
				int displayWidth = outMetrics.widthPixels;
				int converedWidth = TibbrUtils.dipToPixels(getResources(), displayWidth);
				double totalWidth = Double.valueOf(converedWidth) * 0.43;
				totalWidth = Double.valueOf(totalWidth).intValue();
			
			}else if(getResources().getDisplayMetrics().density > 1 && getResources().getDisplayMetrics().density <= 1.5){
				
				int displayWidth = outMetrics.widthPixels;
				int converedWidth = TibbrUtils.dipToPixels(getResources(), displayWidth);
				double totalWidth = Double.valueOf(converedWidth) * 0.75;
				totalWidth = Double.valueOf(totalWidth).intValue();
			
			}else if(getResources().getDisplayMetrics().density <=1){
				int displayWidth = outMetrics.widthPixels;
				
				// For density 1.0 or below, the width only picks a scale factor; setupArcMenu
				// still runs for any other width, such as 720.
				switch (displayWidth) {
				case 600:
					int converedWidth = TibbrUtils.dipToPixels(getResources(), displayWidth);
					double totalWidth = Double.valueOf(converedWidth) * 0.98;
					totalWidth = Double.valueOf(totalWidth).intValue();
					break;
				case 800:
					 converedWidth = TibbrUtils.dipToPixels(getResources(), displayWidth);
					 totalWidth = Double.valueOf(converedWidth) * 0.88;
					totalWidth = Double.valueOf(totalWidth).intValue();
					break;
				default:
					break;
				}
				
				
			}else{
				// densities between 1.5 and 1.6 get no arc menu
				break;
			}
			setupArcMenu();
			break;

		case Configuration.ORIENTATION_LANDSCAPE:
			if(getResources().getDisplayMetrics().density >= 1.6){
				int displayWidth = outMetrics.widthPixels;
				int converedWidth = TibbrUtils.dipToPixels(getResources(), displayWidth);
				double totalWidth = Double.valueOf(converedWidth) * 0.27;
				totalWidth = Double.valueOf(totalWidth).intValue();
			
			}else if(getResources().getDisplayMetrics().density > 1 && getResources().getDisplayMetrics().density <= 1.5){
				
				int displayWidth = outMetrics.widthPixels;
				int converedWidth = TibbrUtils.dipToPixels(getResources(), displayWidth);
				double totalWidth = Double.valueOf(converedWidth) * 0.54;
				totalWidth = Double.valueOf(totalWidth).intValue();
			
			}else if(getResources().getDisplayMetrics().density <=1){
				int displayWidth = outMetrics.widthPixels;
		
				switch (displayWidth) {
				case 1024:
					int converedWidth = TibbrUtils.dipToPixels(getResources(), displayWidth);
					double totalWidth = Double.valueOf(converedWidth) * 0.68;
					totalWidth = Double.valueOf(totalWidth).intValue();
					break;
				case 1280:
					converedWidth = TibbrUtils.dipToPixels(getResources(), displayWidth);
					totalWidth = Double.valueOf(converedWidth) * 0.545;
					totalWidth = Double.valueOf(totalWidth).intValue();
					break;
				default:
					break;
				}
			
		
			}else{
				// densities between 1.5 and 1.6 get no arc menu
				break;
			}
			
			setupArcMenu();
			break;
		}
		
		// The back icon only finishes this activity and passes no result back.
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				finish();
			}
		});
		boolean invalidData=false;
		Bundle data = getIntent().getExtras();
		// Without extras the login check is skipped and the pager is always built.
		if (data != null) {
			// A logged-in user id of 0 is read as nobody being signed in. The login screen
			// receives the requested userId, or -1 when the extra is missing, plus a flag, and
			// this activity finishes without building the pager.
			if (AppSettings.getLoggedInUserIdDefault() == 0) {
				int userId = data.getInt("userId", -1);
				Intent loginScreen = new Intent(UIUserWallScreenPager.this, UILoginScreen.class);
				// CLEAR_TOP removes activities above an existing login screen instead of stacking
				// a second one.
				loginScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				loginScreen.putExtra("userId", userId);
				loginScreen.putExtra("isOpenContactLink", true);
				startActivity(loginScreen);
				finish();
				invalidData=true;
			}
		}
		
		if(!invalidData){
			// List order sets the page order, with the wall at index 0 and about at index 1. This
			// must match the titles in WallPagerAdapter.getPageTitle.
			List<Fragment> fragments = new Vector<Fragment>();
			recentFragment = (UIUserWallScreenNew) Fragment.instantiate(this, UIUserWallScreenNew.class.getName());
			aboutFragment = (UIAboutPeopleScreenNew) Fragment.instantiate(this, UIAboutPeopleScreenNew.class.getName());
			fragments.add(recentFragment);
			fragments.add(aboutFragment);
			pagerAdapter = new WallPagerAdapter(super.getSupportFragmentManager(), fragments);
			viewPager = (ViewPager) super.findViewById(R.id.viewpager);
			viewPager.setAdapter(pagerAdapter);
			// The listener callbacks below are empty, so page changes have no side effects here.
			viewPager.setOnPageChangeListener(this);
			}
	}
	
	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

	@Override
	public final void onPageScrollStateChanged(int value) {}

	@Override
	public final void onPageSelected(int value) {}

	@Override
	public final void bindView (int position, View view) {
		
		selectedPosition = position;
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_up);
		view.startAnimation(animation);
		view.setClickable(true);
		view.setFocusable(true);
		new ArcMenuCloseTimer().start();
	}
	
	/**
	 * Builds five identical camera entries and places the menu in the arc container. The consume
	 * button is added hidden, with a 150 dp square size, and the menu gets a 210 dp height with a
	 * 5 dp top margin.
	 */
	private void setupArcMenu() {
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		ListItem item = new ListItem();
		item.label = "a";
		item.value = R.drawable.ic_tablet_arc_camera;
		items.add(item);

		item = new ListItem();
		item.label = "a";
		item.value = R.drawable.ic_tablet_arc_camera;
		items.add(item);

		item = new ListItem();
		item.label = "a";
		item.value = R.drawable.ic_tablet_arc_camera;
		items.add(item);

		item = new ListItem();
		item.label = "a";
		item.value = R.drawable.ic_tablet_arc_camera;
		items.add(item);

		item = new ListItem();
		item.label = "a";
		item.value = R.drawable.ic_tablet_arc_camera;
		items.add(item);
		

		arcMenuConsumeButton = (Button ) findViewById(R.id.buttonConsumeClickForArcMenu);
		arcMenuConsumeButton.setVisibility(View.GONE);
		
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
		screenHelper.dpToPx(150), screenHelper.dpToPx(150));
		
		SpecialMenu arcMenu = new SpecialMenu(this, items);
		// Registers this activity as the binder, which routes item events to bindView.
		arcMenu.setspecialmenuCallBack(this);
		arcMenuContainer.setVisibility(View.VISIBLE);
		arcMenuContainer.bringToFront();
		
		int height = screenHelper.dpToPx(210);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, height);
		params.setMargins(0, screenHelper.dpToPx(5), 0, 0);
		
		//remove views before adding to them
		if(arcMenuContainer.getChildCount() > 0){
			arcMenuContainer.removeAllViews();
		}
		
		arcMenuContainer.addView(arcMenuConsumeButton, layoutParams);
		arcMenuContainer.addView(arcMenu, params);
	}

	/**
	 * A single 300 ms interval means onTick has nothing to do and onFinish fires once per start.
	 */
	public final class ArcMenuCloseTimer extends CountDownTimer {
		public ArcMenuCloseTimer() {
			super(300, 300);
		}

		@Override
		public final void onFinish() {
			// userDomain and userName are read when the timer fires, not when it was started, so
			// they hold whatever those public fields contain at that moment.
			TibbrUtils.openMessagePost(UIUserWallScreenPager.this, selectedPosition,userDomain, userName,"public", "u", false);
		}

		@Override
		public final void onTick(long millisUntilFinished) {
		}
	}
	
	/**
	 * Fails with a NullPointerException if onCreate took the login redirect, because
	 * recentFragment is then never assigned.
	 */
	public final void setWallVisible(int postion,boolean isBottomWallRequired) {
		recentFragment.openMessage(postion,isBottomWallRequired);
	}

	public final void updateTitle(String title) {
		titleView.setText(title);
	}
	
	/**
	 * Serves a fixed list of fragments by index. The count follows the list size, which onCreate
	 * sets to two.
	 */
	public final class WallPagerAdapter extends FragmentPagerAdapter {
		private List<Fragment> fragments;

		public WallPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
			super(fm);
			this.fragments = fragments;
		}

		@Override
		public final Fragment getItem(int position) {
			return this.fragments.get(position);
		}

		@Override
		public final int getCount() {
			return this.fragments.size();
		}
		
		@Override
	    public final CharSequence getPageTitle(int position) {
	    	String returnText = "";
	    	switch (position) {
			case 0:
				returnText = "Recent";
				break;
			case 1:
				returnText = "About";
				break;

			default:
				returnText = "";
				break;
			}
	    	return returnText;
	    }
	}
}
