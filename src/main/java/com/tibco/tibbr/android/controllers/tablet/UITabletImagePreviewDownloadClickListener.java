/*
 * Download button listener for an image page; it closes the preview's download drawer with an
 * animation and asks the preview to save the image.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.os.Environment;
import android.view.View;

final class UITabletImagePreviewDownloadClickListener
	implements android.view.View.OnClickListener
{

	final UITabletImagePreview.ImagePagerAdapter pagerAdapter;

	UITabletImagePreviewDownloadClickListener(UITabletImagePreview.ImagePagerAdapter adapter)
	{
		pagerAdapter = adapter;
	}

	public final void onClick(View v)
	{
		pagerAdapter.preview.downloadDrawer.animateClose();
		// The target directory is the external storage root path.
		pagerAdapter.preview.downloadImage(Environment.getExternalStorageDirectory().getPath());
	}

}
