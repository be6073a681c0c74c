/*
 * Backs a horizontally scrolling strip of menu items that the user reorders by dragging one row
 * onto another. MenuRowLongClickListener starts a drag carrying the row's MenuModel in an Intent
 * extra. MenuRowDragListener passes a drop between rows of the same parent to handleDrop, which
 * moves the dragged item in menuItems, re-attaches its icons, saves every item's position through
 * store and asks the visible menu fragment to redraw. NavLeftClickListener and
 * NavRightClickListener scroll scrollView by a fixed step, then call updateArrowVisibility. The
 * public view fields are assigned by code outside this class, and all these helpers share one
 * strip instance and its context.
 */
package com.tibco.tibbr.android.views;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.DragEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.controllers.MainActivity;
import com.tibco.tibbr.android.controllers.UIMenu;
import com.tibco.tibbr.android.controllers.tablet.TabletMainActivity;
import com.tibco.tibbr.android.controllers.tablet.UIMenuTablet;
import com.tibco.tibbr.android.model.MenuModel;
import com.tibco.tibbr.android.utilities.AppLogger;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class DraggableMenuStrip {

    public final String logTag = DraggableMenuStrip.class
            .getSimpleName();
    /**
     * Checked with instanceof against MainActivity and TabletMainActivity by handleDrop and by the
     * click listeners in this package; for any other context type, those host calls are skipped.
     */
    public Context context;
    public TibbrUtils store;
    // icon indexes in the menu icon lists
    final int iconSlot0 = 0;//Wall
    final int iconSlot1 = 1;//Vip
    final int iconSlot2 = 2;//Public
    final int iconSlot3 = 3;//Private
    final int iconSlot4 = 4;//Stars
    final int iconSlot5 = 5;//Chat
    final int iconSlot6 = 6;//Profile
    final int iconSlot7 = 7;//Announcement
    final int iconSlot8 = 8;//Groups
    final int iconSlot9 = 9;//Subjects
    final int iconSlot10 = 10;//People
    final int iconSlot11 = 11;//Events
    final int iconSlot12 = 12;//Roster
    final int iconSlot13 = 13;//Location
    final int iconSlot14 = 14;//Files
    /**
     * Slots 15 and 16 are the only ones handleDrop picks by a MenuModel's subtitle instead of its
     * name, and the communities check (slot 16) runs before the filters check (slot 15).
     */
    final int iconSlot15 = 15;//Filters
    final int iconSlot16 = 16;//Communities
    /**
     * The strip's item list; handleDrop reorders it in place, so anything holding the same list
     * sees the new order once it is notified.
     */
    public ArrayList<MenuModel> menuItems;
    public LinearLayout itemsContainer;
    /**
     * Title-to-index map loaded from store on each drop that finds its target, updated for every
     * item in menuItems and saved back; it is null until the first such drop.
     */
    private HashMap<String, Integer> positionByTitle = null;
    /**
     * Unselected icons from store.getMenuIcons(), reloaded on each drop and indexed by the
     * iconSlot numbers above; reading index 16 for a communities item requires at least 17
     * entries.
     */
    private ArrayList<Drawable> primaryIcons;
    /**
     * Selected-state icons from store.getSelectedMenuIcons(), reloaded on each drop and indexed
     * the same way as primaryIcons, feeding each item's placeholderDrawable.
     */
    private ArrayList<Drawable> secondaryIcons;

    public Button actionButton;
    public ImageView leftArrow;
    public ImageView rightArrow;
    public View dividerView;
    public TextView titleView;
    public HorizontalScrollView scrollView;
    public LinearLayout arrowBar;
    public RelativeLayout leftPanel;
    public RelativeLayout rightPanel;
    public RelativeLayout trailingPanel;
    public int pendingIndex;


    /**
     * Keeps the given context for the activity checks and builds the TibbrUtils helper from it;
     * the view fields and menuItems are left null for the caller to assign.
     */
    public DraggableMenuStrip(Context applicationContext) {

        this.context = applicationContext;
        store = new TibbrUtils(context);

    }

    /**
     * Moves the dragged menu item so it sits just before the drop target, restores its icons and
     * persists the new order. The item travels in the clip's first Intent under the extra key
     * MenuRowLongClickListener writes, and it is found in menuItems by name, ignoring case, not by
     * reference. Returns false when the clip is null or empty, or when the item was dropped on a
     * row with the same name; otherwise returns true, even when the host fragment could not be
     * refreshed.
     */
    final boolean handleDrop(View targetView, DragEvent dropEvent) {
        boolean result = false;
        ClipData clipData = dropEvent.getClipData();
        ArrayList<MenuModel> modelList = menuItems;
        // The target row's MenuModel is taken from its view tag, the same tag
        // MenuRowLongClickListener reads from the dragged row.
        MenuModel targetItem = (MenuModel) targetView.getTag();
        if (clipData != null) {

            //1. Get the dragged menuModel from clipdata
            int pos = clipData.getItemCount();
            // Only the first clip item is used; any further items are ignored.
            if (pos > 0) {
                ClipData.Item it = clipData.getItemAt(0);
                Intent i = it.getIntent();
                // The cast requires the extra to hold a MenuModel, and the key string must stay
                // identical to the one MenuRowLongClickListener puts.
                MenuModel newItem = (MenuModel) i
                        .getSerializableExtra("com.tibco.tibbr.android.menuModel");
                //2. Validate if it's the same menuModel
                String targetText = targetItem.name;
                String draggedText = newItem.name;
                // Dropping a row on itself, or on another row whose name differs only in letter
                // case, changes nothing and returns false.
                boolean sameText = targetText.equalsIgnoreCase(draggedText);
                if (!sameText) {
                    //3. if not the same, else do nothing
                    for (MenuModel curItem
                            : modelList) {
                        String curText = curItem.name;
                        // Skips items until the one whose name equals the dragged item's name,
                        // ignoring case; only that first match is removed and replaced.
                        if (!curText.equalsIgnoreCase(draggedText)) {
                            continue;
                        }
                        //4. remove the old menuModel
                        modelList.remove(curItem);
                        //5. add the dragged menuModel
                        if (targetItem != null) {

                            String name = newItem.name;

                            // Icons are fetched from store again on every drop rather than kept
                            // from an earlier call.
                            primaryIcons = store
                                    .getMenuIcons();

                            // The dragged item gets its icon by comparing its name, ignoring case,
                            // with the localized menu titles in a fixed order. The first match
                            // wins, so a name equal to two titles takes the earlier slot. Example:
                            // a name equal to the vip_post_menu_title string gets
                            // primaryIcons.get(1).
                            if (name
                                    .equalsIgnoreCase(context
                                            .getResources()
                                            .getString(
                                                    R.string.filter_my_wall_menu_title))) {

                                newItem.iconDrawable = primaryIcons
                                        .get(0);

                            } else if (name
                                    .equalsIgnoreCase(context
                                            .getResources()
                                            .getString(R.string.vip_post_menu_title))) {

                                newItem.iconDrawable = primaryIcons
                                        .get(1);

                            } else if (name
                                    .equalsIgnoreCase(context
                                            .getResources()
                                            .getString(
                                                    R.string.company_stream_menu_title))) {

                                newItem.iconDrawable = primaryIcons
                                        .get(2);

                            } else if (name
                                    .equalsIgnoreCase(context
                                            .getResources()
                                            .getString(
                                                    R.string.private_post_menu_title))) {

                                newItem.iconDrawable = primaryIcons
                                        .get(3);

                            } else if (name
                                    .equalsIgnoreCase(context
                                            .getResources()
                                            .getString(
                                                    R.string.starred_post_menu_title))) {

                                newItem.iconDrawable = primaryIcons
                                        .get(4);

                            } else if (name
                                    .equalsIgnoreCase(context
                                            .getResources()
                                            .getString(
                                                    R.string.chat_history_menu_title))) {

                                newItem.iconDrawable = primaryIcons
                                        .get(5);

                            } else if (name
                                    .equalsIgnoreCase(
                                            AppSettings.getUserFullName())) {

                                // The profile entry is recognised by AppSettings.getUserFullName()
                                // rather than by a string resource.
                                newItem.iconDrawable = primaryIcons
                                        .get(6);

                            } else if (name
                                    .equalsIgnoreCase(context
                                            .getResources()
                                            .getString(
                                                    R.string.announcement_post_menu_title))) {

                                newItem.iconDrawable = primaryIcons
                                        .get(7);

                            } else if (name
                                    .equalsIgnoreCase(context
                                            .getResources()
                                            .getString(
                                                    R.string.group_list_menu_title))) {

                                newItem.iconDrawable = primaryIcons
                                        .get(8);

                            } else if (name
                                    .equalsIgnoreCase(context
                                            .getResources()
                                            .getString(
                                                    R.string.subject_list_menu_title))) {

                                newItem.iconDrawable = primaryIcons
                                        .get(9);

                            } else if (name
                                    .equalsIgnoreCase(context
                                            .getResources()
                                            .getString(
                                                    R.string.people_list_menu_title))) {

                                newItem.iconDrawable = primaryIcons
                                        .get(10);

                            } else if (name
                                    .equalsIgnoreCase(context
                                            .getResources()
                                            .getString(R.string.event_app_title))) {

                                newItem.iconDrawable = primaryIcons
                                        .get(11);

                            } else if (name
                                    .equalsIgnoreCase(context
                                            .getResources()
                                            .getString(
                                                    R.string.chat_roster_menu_title))) {

                                newItem.iconDrawable = primaryIcons
                                        .get(12);

                            } else if (name
                                    .equalsIgnoreCase(context
                                            .getResources()
                                            .getString(
                                                    R.string.location_tab_menu_title))) {
                                newItem.iconDrawable = primaryIcons
                                        .get(13);

                            } else if (name
                                    .equalsIgnoreCase(context
                                            .getResources()
                                            .getString(R.string.files_app_title))) {
                                newItem.iconDrawable = primaryIcons
                                        .get(14);

                            } else if (newItem.subtitle != null
                                    && newItem.subtitle
                                    .equalsIgnoreCase(context
                                            .getResources()
                                            .getString(R.string.communities_menu))) {
                                // Communities and filters entries are matched on subtitle,
                                // null-checked first, and only after every name check has failed.
                                newItem.iconDrawable = primaryIcons
                                        .get(16);

                            } else if (newItem.subtitle != null
                                    && newItem.subtitle
                                    .equalsIgnoreCase(context
                                            .getResources()
                                            .getString(R.string.filters_menu))) {

                                newItem.iconDrawable = primaryIcons
                                        .get(15);

                            } else {

                                // A name matching none of the titles or subtitles leaves the item
                                // with no icon.
                                newItem.iconDrawable = null;

                            }

                            // Same lookup repeated for the selected-state icon; the two chains
                            // must keep identical order and indexes so an item's icon and
                            // placeholder come from the same slot.
                            String placeHolderName = newItem.name;

                            secondaryIcons = store
                                    .getSelectedMenuIcons();

                            if (placeHolderName
                                    .equalsIgnoreCase(context
                                            .getResources()
                                            .getString(
                                                    R.string.filter_my_wall_menu_title))) {

                                newItem.placeholderDrawable = secondaryIcons
                                        .get(0);

                            } else if (placeHolderName
                                    .equalsIgnoreCase(context
                                            .getResources()
                                            .getString(R.string.vip_post_menu_title))) {

                                newItem.placeholderDrawable = secondaryIcons
                                        .get(1);

                            } else if (placeHolderName
                                    .equalsIgnoreCase(context
                                            .getResources()
                                            .getString(
                                                    R.string.company_stream_menu_title))) {

                                newItem.placeholderDrawable = secondaryIcons
                                        .get(2);

                            } else if (placeHolderName
                                    .equalsIgnoreCase(context
                                            .getResources()
                                            .getString(
                                                    R.string.private_post_menu_title))) {

                                newItem.placeholderDrawable = secondaryIcons
                                        .get(3);

                            } else if (placeHolderName
                                    .equalsIgnoreCase(context
                                            .getResources()
                                            .getString(
                                                    R.string.starred_post_menu_title))) {

                                newItem.placeholderDrawable = secondaryIcons
                                        .get(4);

                            } else if (placeHolderName
                                    .equalsIgnoreCase(context
                                            .getResources()
                                            .getString(
                                                    R.string.chat_history_menu_title))) {

                                newItem.placeholderDrawable = secondaryIcons
                                        .get(5);

                            } else if (placeHolderName
                                    .equalsIgnoreCase(
                                            AppSettings.getUserFullName())) {

                                newItem.placeholderDrawable = secondaryIcons
                                        .get(6);

                            } else if (placeHolderName
                                    .equalsIgnoreCase(context
                                            .getResources()
                                            .getString(
                                                    R.string.announcement_post_menu_title))) {

                                newItem.placeholderDrawable = secondaryIcons
                                        .get(7);

                            } else if (placeHolderName
                                    .equalsIgnoreCase(context
                                            .getResources()
                                            .getString(
                                                    R.string.group_list_menu_title))) {

                                newItem.placeholderDrawable = secondaryIcons
                                        .get(8);

                            } else if (placeHolderName
                                    .equalsIgnoreCase(context
                                            .getResources()
                                            .getString(
                                                    R.string.subject_list_menu_title))) {

                                newItem.placeholderDrawable = secondaryIcons
                                        .get(9);

                            } else if (placeHolderName
                                    .equalsIgnoreCase(context
                                            .getResources()
                                            .getString(
                                                    R.string.people_list_menu_title))) {

                                newItem.placeholderDrawable = secondaryIcons
                                        .get(10);

                            } else if (placeHolderName
                                    .equalsIgnoreCase(context
                                            .getResources()
                                            .getString(R.string.event_app_title))) {

                                newItem.placeholderDrawable = secondaryIcons
                                        .get(11);

                            } else if (placeHolderName
                                    .equalsIgnoreCase(context
                                            .getResources()
                                            .getString(
                                                    R.string.chat_roster_menu_title))) {

                                newItem.placeholderDrawable = secondaryIcons
                                        .get(12);

                            } else if (placeHolderName
                                    .equalsIgnoreCase(context
                                            .getResources()
                                            .getString(
                                                    R.string.location_tab_menu_title))) {

                                newItem.placeholderDrawable = secondaryIcons
                                        .get(13);

                            } else if (placeHolderName
                                    .equalsIgnoreCase(context
                                            .getResources()
                                            .getString(R.string.files_app_title))) {

                                newItem.placeholderDrawable = secondaryIcons
                                        .get(14);
                            } else if (newItem.subtitle != null
                                    && newItem.subtitle
                                    .equalsIgnoreCase(context
                                            .getResources()
                                            .getString(R.string.communities_menu))) {
                                newItem.placeholderDrawable = secondaryIcons
                                        .get(16);

                            } else if (newItem.subtitle != null
                                    && newItem.subtitle
                                    .equalsIgnoreCase(context
                                            .getResources()
                                            .getString(R.string.filters_menu))) {

                                newItem.placeholderDrawable = secondaryIcons
                                        .get(15);

                            } else {
                                // No match leaves placeholderDrawable null as well.
                                newItem.placeholderDrawable = null;
                            }


                            // The target's index is taken after the dragged item was removed, so
                            // inserting there puts the dragged item directly before the target.
                            // Example: in [A, B, C, D] with D dropped on B, removing D gives [A,
                            // B, C], B is at 1, and inserting yields [A, D, B, C]; A dropped on C
                            // gives [B, C, D], C is at 1, result [B, A, C, D].
                            int tagIndex = modelList
                                    .indexOf(targetItem);
                            if (tagIndex != -1) {
                                modelList.add(tagIndex, newItem);

                                //save the new positions
                                positionByTitle = store
                                        .getMenuPositions();

                                // Every item's name is mapped to its new list index, starting from
                                // 0, on top of the loaded map; e.g. [A, D, B, C] stores A=0, D=1,
                                // B=2, C=3. Names not in menuItems keep whatever position the
                                // loaded map held.
                                int cntr = 0;
                                for (MenuModel child
                                        : modelList) {
                                    positionByTitle.put(child.name, cntr);
                                    cntr++;
                                }
                                // Persisted through store so the same order comes back from
                                // getMenuPositions later.
                                store.saveMenuPositions(positionByTitle);
                            }
                        }
                        // Stops the loop right after modelList.remove, which the for-each iterator
                        // would otherwise reject with a ConcurrentModificationException on its
                        // next step; it also limits the move to the first name match.
                        break;
                    }

                    // Refreshes the menu list in whichever host activity the context is, looked up
                    // by the fragment tag "UI_MENU"; this runs for every drop between differently
                    // named rows.
                    if (context instanceof MainActivity) {
                        try {
                            UIMenu elementsFragment = (UIMenu) ((MainActivity) context)
                                    .getSupportFragmentManager()
                                    .findFragmentByTag("UI_MENU");
                            // The adapter is notified only while the fragment is visible.
                            if (elementsFragment.isVisible()) {

                                //update adapter
                                elementsFragment.menuAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                            // A fragment lookup that returns null, or a fragment of another type,
                            // throws inside the try; the error is logged and the drop still counts
                            // as handled.
                            AppLogger
                                    .logError(
                                            "MainMenuViewHolder:processDrop Exception ",
                                            e);
                        }
                    } else if (context instanceof TabletMainActivity) {
                        try {

                            UIMenuTablet elementsFragment = (UIMenuTablet) ((TabletMainActivity) context)
                                    .getSupportFragmentManager()
                                    .findFragmentByTag("UI_MENU");
                            // On tablets, menuAdapter is read as a static field of UIMenuTablet,
                            // not through the fragment instance just found.
                            if (elementsFragment.isVisible()) {

                                //update adapter
                                UIMenuTablet.menuAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                            AppLogger
                                    .logError(
                                            "MainMenuViewHolder:processDrop Exception ",
                                            e);
                        }
                    }
                    // Set for every drop between differently named rows, whether or not the list
                    // changed or the refresh succeeded.
                    result = true;
                }

            }

        }
        return result;
    }

    /**
     * Shows the left arrow only when content lies to the left and the right arrow only when
     * content lies to the right, based on measured widths. Before the strip has been measured,
     * both widths read 0, so both arrows are hidden. Example: content 800 px wide in a 480 px view
     * gives maxScrollX 320; at scrollX 0 only the right arrow shows, at 320 only the left, and at
     * 150 both.
     */
    public final void updateArrowVisibility() {
        // Update the arrow visibility based on scroll position
        int maxScrollX = scrollView
                .getChildAt(0).getMeasuredWidth()
                - scrollView
                .getMeasuredWidth();
        // Compared for exact equality below; HorizontalScrollView keeps scrollTo targets within 0
        // to maxScrollX, so the nav buttons land exactly on either end.
        int curScrollX = scrollView
                .getScrollX();

        // When the content is no wider than the view, maxScrollX is 0 or less and neither arrow
        // shows.
        if (maxScrollX <= 0) {
            // Nothing to scroll
            rightArrow
                    .setVisibility(View.GONE);


            // The arrow bar itself is made visible in every branch; only the individual arrows
            // change.
            arrowBar.setVisibility(View.VISIBLE);
            leftArrow
                    .setVisibility(View.GONE);

        } else if (curScrollX == maxScrollX) {
            // Last available scroll
            rightArrow
                    .setVisibility(View.GONE);


            arrowBar.setVisibility(View.VISIBLE);
            leftArrow
                    .setVisibility(View.VISIBLE);

        } else if (curScrollX == 0) {
            // First available scroll
            rightArrow
                    .setVisibility(View.VISIBLE);


            arrowBar.setVisibility(View.VISIBLE);
            leftArrow
                    .setVisibility(View.GONE);

        } else {
            // Somewhere in the middle
            rightArrow
                    .setVisibility(View.VISIBLE);


            arrowBar.setVisibility(View.VISIBLE);
            leftArrow
                    .setVisibility(View.VISIBLE);

        }//if

    }

}
