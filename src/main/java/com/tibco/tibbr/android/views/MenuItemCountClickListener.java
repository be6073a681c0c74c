/*
 * Does the same as MenuItemClickListener for a row's count area: it records the item's name as the
 * selected screen through AppSettings, then passes the MenuModel to onMenuItemClick on
 * MainActivity or onMenuItemSelected on TabletMainActivity.
 */
package com.tibco.tibbr.android.views;

import android.view.View;

import com.tibco.tibbr.android.controllers.MainActivity;
import com.tibco.tibbr.android.controllers.tablet.TabletMainActivity;
import com.tibco.tibbr.android.model.MenuModel;
import com.tibco.tibbr.android.utilities.AppSettings;

public final class MenuItemCountClickListener implements View.OnClickListener {


    final DraggableMenuStrip strip;
    final MenuModel menuItem;

    public MenuItemCountClickListener(DraggableMenuStrip draggableMenuStrip, MenuModel model) {
        strip = draggableMenuStrip;
        menuItem = model;
    }

    @Override
    public final void onClick(View view) {
        // Any other context type makes the tap do nothing; the name is stored before the activity
        // call, so it is already set when that call runs.
        if (strip.context instanceof MainActivity) {

            AppSettings.setSelectedScreenName(menuItem.name);
            ((MainActivity) strip.context).onMenuItemClick(menuItem);

        } else if (strip.context instanceof TabletMainActivity) {
            AppSettings.setSelectedScreenName(menuItem.name);
            ((TabletMainActivity) strip.context).onMenuItemSelected(menuItem);
        }

    }
}
