/*
 * Opens the holder's file when the left action button, revealed by a left swipe, is clicked.
 */
package com.tibco.tibbr.android.apps.files;

import android.view.View;

final class FileItemHolderLeftActionClickListener implements View.OnClickListener {
	final FileItemHolder holder;

	FileItemHolderLeftActionClickListener(FileItemHolder fileitemholder) {
		holder = fileitemholder;
	}

	@Override
	public void onClick(View v) {
		holder.openItem();
	}
}
