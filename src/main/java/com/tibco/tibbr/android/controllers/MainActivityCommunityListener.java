/*
 * When a dialog button is pressed, opens the communities redirect screen for one community and
 * then closes the dialog. The guid and name captured at construction are passed as extras.
 */
package com.tibco.tibbr.android.controllers;

import android.content.DialogInterface;
import android.content.Intent;

final class MainActivityCommunityListener
    implements DialogInterface.OnClickListener
{

    @Override
    public final void onClick(DialogInterface dialog, int whichButton)
    {
        Intent i = new Intent(activity.context, UICommunitiesRedirectScreen.class);
        i.putExtra("guid", guid);
        i.putExtra("name", name);
        // If startActivity throws, the dismiss below is skipped and the dialog stays open.
        activity.context.startActivity(i);
        dialog.dismiss();
    }

    MainActivityCommunityListener(MainActivity mainactivity, String s, String s1)
    {
        super();
        activity = mainactivity;
        guid = s;
        name = s1;
    }

    final MainActivity activity;
    final String guid;
    final String name;
}
