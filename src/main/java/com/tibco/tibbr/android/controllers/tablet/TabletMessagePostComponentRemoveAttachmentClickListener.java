/*
 * Removes one attachment from the component when its remove button is clicked, hides the row that
 * holds the button, then rebuilds the attachment display.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.view.View;

final class TabletMessagePostComponentRemoveAttachmentClickListener implements View.OnClickListener
{

    private final int position;
    private final TabletMessagePostComponent component;

    TabletMessagePostComponentRemoveAttachmentClickListener(TabletMessagePostComponent paramTabletMessagePostComponent, int paramInt)
    {
        this.component = paramTabletMessagePostComponent;
        this.position = paramInt;
    }

    @Override
    public final void onClick(View paramView)
    {
        // position is a primitive int, so remove treats it as an index, and that index was fixed
        // when the listener was created.
        component.attachments.remove(position);
        ((View)paramView.getParent()).setVisibility(View.GONE);
        component.refreshAttachments();
    }
}
