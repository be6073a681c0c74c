/*
 * Opens a link holder's URL and title in the in-app web link activity with no transition
 * animation, and does nothing while the holder's url is null.
 */
package com.tibco.tibbr.android.views.tablet;

import android.content.Intent;
import android.view.View;

import com.tibco.tibbr.android.controllers.UIOpenWebLink;

public final class LinkClickListener implements View.OnClickListener {
    final LinkViewHolder holder;

    public LinkClickListener(LinkViewHolder holder) {

        this.holder = holder;
    }


	@Override
	public final void onClick(View View) {
		
		
		
		if (holder.url != null) {
			
			Intent linkActivity=new Intent(holder.context, UIOpenWebLink.class);
			
            linkActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            linkActivity.putExtra("title", holder.title);
            linkActivity.putExtra("url", holder.url);
            holder.context.startActivity(linkActivity);
			
		}
       
	}
}
