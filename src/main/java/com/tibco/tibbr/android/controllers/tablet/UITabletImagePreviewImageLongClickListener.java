/*
 * Long-press listener for an image page that opens the preview's download drawer when it is
 * closed, first bringing it in front of its sibling views.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.view.View;

final class UITabletImagePreviewImageLongClickListener
	implements android.view.View.OnLongClickListener
{

	final UITabletImagePreview.ImagePagerAdapter pagerAdapter;

	UITabletImagePreviewImageLongClickListener(UITabletImagePreview.ImagePagerAdapter adapter)
	{
		pagerAdapter = adapter;
	}

	public final boolean onLongClick(View v)
	{
		if(!pagerAdapter.preview.downloadDrawer.isOpened()){
			pagerAdapter.preview.downloadDrawer.bringToFront();
			pagerAdapter.preview.downloadDrawer.animateOpen();
		}
		// Returning false leaves the long press unconsumed, so the view still handles the release
		// as a normal click.
		return false;
	}

}
