/*
 * Opens the communities redirect screen for the guid and name captured at construction, starting
 * it from the helper's context. It then dismisses the dialog whose button was pressed.
 */
package com.tibco.tibbr.android.controllers;

import android.content.DialogInterface;
import android.content.Intent;

final class MessageBundleHelperCommunityListener
    implements DialogInterface.OnClickListener
{

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        Intent i = new Intent(helper.context, UICommunitiesRedirectScreen.class);
        i.putExtra("guid", guid);
        i.putExtra("name", name);
        // An exception from startActivity skips the dismiss below.
        helper.context.startActivity(i);
        dialog.dismiss();
    }

    MessageBundleHelperCommunityListener(MessageBundleHelper messagebundlehelper, String s, String s1)
    {
        super();
        helper = messagebundlehelper;
        guid = s;
        name = s1;
    }

    final MessageBundleHelper helper;
    final String guid;
    final String name;
}
