/*
 * Opens the captured url in whichever app handles an ACTION_VIEW intent for it, started from the
 * holder's context; Uri.parse does not check the string, so that app decides what it accepts.
 */
package com.tibco.tibbr.android.views.tablet;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

final class TabletMessageViewHolderLinkClickListener implements android.view.View.OnClickListener {

    final TabletMessageViewHolder holder;
    
    final String url;
    
    TabletMessageViewHolderLinkClickListener(TabletMessageViewHolder holder, String url) {
        this.holder = holder;
        this.url = url;
    }
    
    @Override
    public final void onClick(View view) {

        Intent radioIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        holder.context.startActivity(radioIntent);
    }
}
