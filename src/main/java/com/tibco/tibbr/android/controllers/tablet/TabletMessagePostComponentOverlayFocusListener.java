/*
 * Shows the component's overlay while the watched view has focus and hides it when focus leaves.
 * When overlayLayout is null, focus changes do nothing.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.view.View;

final class TabletMessagePostComponentOverlayFocusListener implements View.OnFocusChangeListener
{

    private final TabletMessagePostComponent component;

    TabletMessagePostComponentOverlayFocusListener(TabletMessagePostComponent paramTabletMessagePostComponent)
    {
        this.component = paramTabletMessagePostComponent;
    }

    @Override
    public final void onFocusChange(View paramView, boolean paramBoolean)
    {
        if (component.overlayLayout != null)
        {
            if (paramBoolean)
            {
                component.overlayLayout.setVisibility(View.VISIBLE);
                // The return stops the hide call below from undoing the show.
                return;
            }
            component.overlayLayout.setVisibility(View.GONE);
        }
    }
}
