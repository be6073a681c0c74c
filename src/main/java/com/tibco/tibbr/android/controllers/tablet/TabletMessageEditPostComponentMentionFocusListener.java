/*
 * Shows the component's mention bar when the watched view gains focus and hides it when focus is
 * lost. The component's mentionLayout must be set before any focus change.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.view.View;

/**
 * Shows the mention bar while the editor has focus
 */
final class TabletMessageEditPostComponentMentionFocusListener implements View.OnFocusChangeListener {

	private final TabletMessageEditPostComponent component;

	TabletMessageEditPostComponentMentionFocusListener(TabletMessageEditPostComponent paramTabletMessageEditPostComponent) {
		this.component = paramTabletMessageEditPostComponent;
	}

	@Override
	public final void onFocusChange(View arg0, boolean arg1) {
		if (arg1) {
			component.mentionLayout.setVisibility(View.VISIBLE);
		} else {

			component.mentionLayout.setVisibility(View.GONE);
		}
	}
}
