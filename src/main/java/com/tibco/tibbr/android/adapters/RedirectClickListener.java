/*
 * Handles the yes button of the community redirect dialog. It opens UICommunitiesRedirectScreen
 * from the adapter's context, passing the url as "guid" and the name as "name", then dismisses the
 * dialog.
 */
package com.tibco.tibbr.android.adapters;

import android.content.DialogInterface;
import android.content.Intent;

import com.tibco.tibbr.android.controllers.UICommunitiesRedirectScreen;

final class RedirectClickListener implements DialogInterface.OnClickListener {
    final CommunityNotificationAdapter adapter;
    final String url;
    final String name;

    RedirectClickListener(CommunityNotificationAdapter adapter, String url, String name) {
        this.adapter = adapter;
        this.url = url;
        this.name = name;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(adapter.context,
                UICommunitiesRedirectScreen.class);
        intent.putExtra("guid", url);
        intent.putExtra("name", name);
        adapter.context.startActivity(intent);
        dialog.dismiss();
    }
}
