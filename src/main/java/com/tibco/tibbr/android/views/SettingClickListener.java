/*
 * Opens settings when tapped: it sets the stored selected screen name to an empty string through
 * AppSettings, then calls callSettingPage on MainActivity or showSettings on TabletMainActivity,
 * and does nothing for any other context type.
 */
package com.tibco.tibbr.android.views;

import android.view.View;

import com.tibco.tibbr.android.controllers.MainActivity;
import com.tibco.tibbr.android.controllers.tablet.TabletMainActivity;
import com.tibco.tibbr.android.utilities.AppSettings;

public final class SettingClickListener implements View.OnClickListener {

    final DraggableMenuStrip strip;

    public SettingClickListener(DraggableMenuStrip draggableMenuStrip) {
        strip = draggableMenuStrip;
    }

    @Override
    public final void onClick(View view) {
        if (strip.context instanceof MainActivity) {
            // The name is changed before the activity call, so it has already changed when that
            // call runs.
            AppSettings.setSelectedScreenName("");
            ((MainActivity) strip.context).callSettingPage();
        } else if (strip.context instanceof TabletMainActivity) {
            AppSettings.setSelectedScreenName("");
            ((TabletMainActivity) strip.context).showSettings();
        }
    }
}
