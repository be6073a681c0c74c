/*
 * Renders menu groups as list rows. A group whose expanded flag is false shows its title and a
 * horizontally scrolling strip with one view per menu item, each with an icon, a name, an optional
 * count badge, and drag and click listeners, plus left and right arrows when the strip holds more
 * items than the screen can show. A group whose flag is true shows only the setting button and its
 * container. Badge values come from the public count fields and the badgeCounts map, which callers
 * set before the list redraws. Stable ids come from the index of each group when the adapter was
 * built.
 */
package com.tibco.tibbr.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.model.MenuGroup;
import com.tibco.tibbr.android.model.MenuModel;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.views.DraggableMenuStrip;
import com.tibco.tibbr.android.views.MenuItemClickListener;
import com.tibco.tibbr.android.views.MenuItemCountClickListener;
import com.tibco.tibbr.android.views.MenuRowDragListener;
import com.tibco.tibbr.android.views.MenuRowImageRequest;
import com.tibco.tibbr.android.views.MenuRowLongClickListener;
import com.tibco.tibbr.android.views.NavLeftClickListener;
import com.tibco.tibbr.android.views.NavRightClickListener;
import com.tibco.tibbr.android.views.SettingClickListener;
import com.tibco.tibbr.android.views.SettingContainerClickListener;

import java.util.ArrayList;
import java.util.HashMap;

public final class MenuAdapter extends ArrayAdapter<MenuGroup> {

	private Context context;
	private ArrayList<MenuGroup> menuItems;
	private int layoutId;
	private AQuery imageLoader;
	/**
	 * Starts at -1, so no chat badge shows until a positive value is set.
	 */
	public int chatCount;
	public int wallFilterCount;
	public int privatePostCount;
	public int vipPostCount;

	/**
	 * Maps each group to its index at construction; groups added later are missing. If one group
	 * appears twice, the later index overwrites the earlier one.
	 */
	HashMap<MenuGroup, Integer> positionMap = new HashMap<MenuGroup, Integer>();

	// badge counts keyed by menu item name
	public HashMap<String, Integer> badgeCounts = new HashMap<String, Integer>();
	
	final int invalidPosition = -1;

	public MenuAdapter(Context context, int layoutId,
			ArrayList<MenuGroup> menuItems) {
		super(context, layoutId, menuItems);
		chatCount = -1;
		this.context = context;
		this.imageLoader = new AQuery(context);
		this.menuItems = menuItems;
		this.layoutId = layoutId;

		for (int index = 0; index < menuItems.size(); index++) {
			positionMap.put(menuItems.get(index), index);
		}
	}

	@Override
	public boolean hasStableIds() {
		// Ids follow the groups through positionMap rather than their current positions.
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// holder pattern - holds references for performance in getView
		DraggableMenuStrip holder = null;

		if (convertView == null) {

			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(layoutId, parent, false);

			holder = new DraggableMenuStrip(context);
			holder.titleView = (TextView) convertView
					.findViewById(R.id.rowTitle);
			holder.scrollView = (HorizontalScrollView) convertView
					.findViewById(R.id.horizontalScrollView);
			holder.actionButton = (Button) convertView
					.findViewById(R.id.settingButton);
			holder.leftPanel = (RelativeLayout) convertView
					.findViewById(R.id.settingButtonContainer);
			holder.rightPanel = (RelativeLayout) convertView
					.findViewById(R.id.rowMenu);
			holder.dividerView = convertView
					.findViewById(R.id.rowHorizontalBar);
			holder.arrowBar = (LinearLayout) convertView
					.findViewById(R.id.navContainer);
			holder.leftArrow = (ImageView) convertView
					.findViewById(R.id.navLeft);
			holder.rightArrow = (ImageView) convertView
					.findViewById(R.id.navRight);
			holder.trailingPanel = (RelativeLayout) convertView
					.findViewById(R.id.rowMenu);
			convertView.setTag(holder);

		} else {
			holder = (DraggableMenuStrip) convertView.getTag();
		}

		// Get the item
		MenuGroup currentItem = menuItems.get(position);
		// Fields are read once per row, so one row shows the counts as they were when its render
		// began.
		AQuery imageLoader = this.imageLoader;
		int chatCount = this.chatCount;
		int wallFilterCount = this.wallFilterCount;
		int privatePostCount = this.privatePostCount;
		int vipPostCount = this.vipPostCount;
		HashMap<String, Integer> badgeCounts = this.badgeCounts;
		// Render the menu
				try {

					// Every part is hidden first, because a recycled row may have shown the other
					// group state before.
					holder.titleView.setVisibility(View.GONE);
					holder.scrollView.setVisibility(View.GONE);
					holder.actionButton.setVisibility(View.GONE);
					holder.leftPanel.setVisibility(View.GONE);
					holder.dividerView.setVisibility(View.GONE);
					holder.arrowBar.setVisibility(View.GONE);
					holder.leftArrow.setVisibility(View.GONE);
					holder.rightArrow.setVisibility(View.GONE);

					if (currentItem != null && !currentItem.expanded) {

						holder.titleView.setVisibility(View.VISIBLE);
						holder.dividerView.setVisibility(View.VISIBLE);
						holder.titleView.setText(currentItem.title);

						int screenSize = TibbrUtils.getDisplayType(holder.context);

						View singleMenuView;

						// A new container is built on each bind and replaces the old one in the
						// scroll view below.
						holder.itemsContainer = new LinearLayout(holder.context);

						if (holder.itemsContainer.getChildCount() > 0) {
							holder.itemsContainer.removeAllViews();
						}

						holder.itemsContainer.setEnabled(true);
						// The holder shares the group's item list, so listeners given the holder
						// see the same items.
						holder.menuItems = currentItem.items;

						// store menu size for navigation if needed
						int menuSize = holder.menuItems.size();

						// Inflate each item in the menu group
						for (int i = 0; i < holder.menuItems.size(); i++) {
							MenuModel f = holder.menuItems.get(i);

							singleMenuView = LayoutInflater.from(holder.context)
									.inflate(R.layout.view_single_menu, null);
							singleMenuView.setTag(f);

							final ImageView menuImage = (ImageView) singleMenuView
									.findViewById(R.id.menuImage);

							final TextView countTextView = (TextView) singleMenuView
									.findViewById(R.id.countTextView);

							final ImageView menuImageLoader = (ImageView) singleMenuView
									.findViewById(R.id.menuImageAquery);
							TextView menuName = (TextView) singleMenuView
									.findViewById(R.id.menuName);

							// Listeners to handle single menu item drag
							singleMenuView
									.setOnLongClickListener(new MenuRowLongClickListener(
											holder));
							singleMenuView
									.setOnDragListener(new MenuRowDragListener(
											holder));

							// Render the name
							menuName.setText(f.name);

                            // load the icon from its url
                            if (f.iconUrl != null)
                            {
                                // Icons with a url load in the background with a file cache only,
                                // and the url comes from extractUrlField with field 3.
                                MenuRowImageRequest request = new MenuRowImageRequest(holder,
                                        menuImage,
                                        menuImageLoader, imageLoader);
                                request.url(TibbrUtils
                                        .extractUrlField(f.iconUrl, 3));
                                request.type(Bitmap.class);
                                request.memCache(false).fileCache(true);
                                imageLoader.ajax(request);
                            }

							// Apply the local image
							else {

								// Without a url, the item of the selected screen (compared
								// ignoring case) gets placeholderDrawable and the others get
								// iconDrawable.
								if (f.name.equalsIgnoreCase(AppSettings
										.getSelectedScreenName())) {
									menuImage
											.setImageDrawable(f.placeholderDrawable);
								} else {
									menuImage.setImageDrawable(f.iconDrawable);
								}
							}
							
							// The badge stays hidden unless a check below matches. The checks run
							// in order, so the last one that matches decides the text.
							countTextView.setVisibility(View.GONE);
							
							if(chatCount > 0 && f.name.equalsIgnoreCase(holder.context.getResources().getString(R.string.chat_roster_menu_title)))
							{
								countTextView.setText(String.valueOf(chatCount));
								countTextView.setVisibility(View.VISIBLE);
							}
							
							if(wallFilterCount > 0 && f.name.equalsIgnoreCase(holder.context.getResources().getString(R.string.filter_my_wall_menu_title)))
							{
								countTextView.setText(String.valueOf(wallFilterCount));
								countTextView.setVisibility(View.VISIBLE);
							}
							
                            if (privatePostCount > 0 && f.name.equalsIgnoreCase(holder.context.getResources().getString(R.string.private_post_menu_title)))
                            {
                                countTextView.setText(String.valueOf(privatePostCount));
                                countTextView.setVisibility(View.VISIBLE);
                            }
                            
                            if (vipPostCount > 0 && f.name.equalsIgnoreCase(holder.context.getResources().getString(R.string.vip_post_menu_title)))
                            {
                                countTextView.setText(String.valueOf(vipPostCount));
                                countTextView.setVisibility(View.VISIBLE);
                            }
                            
                            // This map check runs last, so for a name that also has a positive
                            // named count, the map value is shown. Any mapped value, including 0,
                            // makes the badge visible.
                            if ((null != badgeCounts)
                                && (badgeCounts.size() > 0)) {
                                if ((badgeCounts).containsKey(f.name)) {
                                    Integer cnt = (badgeCounts).get(f.name);
                                    countTextView.setText(cnt + "");
                                    countTextView.setVisibility(View.VISIBLE);
                                }
                            }

                            
							countTextView
									.setOnClickListener(new MenuItemCountClickListener(
											holder, f));

							// Delegate
							singleMenuView
									.setOnClickListener(new MenuItemClickListener(
											holder, f));

							// Add to the group
							holder.itemsContainer.addView(singleMenuView);
						}

						// Keeps the strip from taking focus.
						holder.scrollView.setFocusable(false);
						holder.scrollView.setFocusableInTouchMode(false);
						// a HorizontalScrollView may host only one child
						if (holder.scrollView.getChildCount() > 0) {
							holder.scrollView.removeAllViews();
						}
						holder.scrollView.setVisibility(View.VISIBLE);
						holder.scrollView.addView(holder.itemsContainer);

						// On phones the arrows depend on screen size: with screenSize 1 more than
						// 4 items, with screenSize 2 more than 7. Other sizes get none.
						if (TibbrUtils.isTablet(holder.context) == false) {  // phones
							if (screenSize == 1
									&& menuSize > 4) {
								holder.updateArrowVisibility();
								
							} else if (screenSize == 2
									&& menuSize > 7) {
								holder.updateArrowVisibility();
							}
						} else { // tablets

							int count = holder.menuItems.size();

							// On tablets the limit is 5 for screenSize 2, 4 for xlarge and 3
							// otherwise. For example, 6 items with screenSize 2 exceed 5, so the
							// arrows update.
							if (screenSize == 2) {
								holder.pendingIndex = 5;
							} else if ("xlarge".equalsIgnoreCase(TibbrUtils
									.getScreenSizeName(holder.context))) {
								holder.pendingIndex = 4;
							} else {
								holder.pendingIndex = 3;
							}

							if (count > holder.pendingIndex
									&& TibbrUtils.isTablet(holder.context)) {
								holder.updateArrowVisibility();
							}
						}

						// Add the navigation handlers - only for existing menu
						// groups
						holder.rightArrow
								.setOnClickListener(new NavRightClickListener(
										holder));
						holder.leftArrow
								.setOnClickListener(new NavLeftClickListener(
										holder));

					} else if (currentItem != null && currentItem.expanded) {

						// Expanded groups show only the setting button and its container; the
						// title and strip stay hidden from the reset above.
						holder.actionButton.setVisibility(View.VISIBLE);
						holder.leftPanel.setVisibility(View.VISIBLE);

						holder.actionButton
								.setOnClickListener(new SettingClickListener(
										holder));
						holder.leftPanel
								.setOnClickListener(new SettingContainerClickListener(
										holder));
					}

		} catch (Exception e) {
			// Any render error is logged and the host closes, so the holder's context must be an
			// Activity.
			holder.store.logExceptionReport(holder.logTag, e);
			Log.e(holder.logTag, e.toString());
			((Activity) holder.context).finish();
		}

		return convertView;
	}

	@Override
	public long getItemId(int position) {

		// Positions outside 0 to the map size minus one return -1.
		if (position < 0 || position >= positionMap.size()) {
			return invalidPosition;
		}

		MenuGroup item = getItem(position);

		// Returns the index the group had at construction. For example, a group first at index 0
		// that now sits at position 2 still gets id 0.
		return positionMap.get(item);

	}
}
