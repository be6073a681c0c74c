/*
 * Reports failures of a large attachment image load in the preview pager. Once the base class has
 * run, an error text that is not blank is parsed as JSON, and its "error" entry triggers
 * onImageLoadFailed and a long toast.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.Toast;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;

import org.json.JSONException;
import org.json.JSONObject;

final class UITabletImagePreviewLargeAttachmentImageCallback extends BitmapAjaxCallback {

	final UITabletImagePreview.ImagePagerAdapter pagerAdapter;

	UITabletImagePreviewLargeAttachmentImageCallback(UITabletImagePreview.ImagePagerAdapter adapter) {
		super();
		pagerAdapter = adapter;
	}

	protected void callback(String s, ImageView imageview,
			Bitmap bitmap, AjaxStatus status) {
		// Runs before any error check, so the base class always sees the result.
		super.callback(s, imageview, bitmap, status);
		JSONObject jsResult;
		// Nothing happens when status.getError() is null or its text is blank.
		if (status.getError() != null) {
			String result = status.getError().toString();
			if (result != null && result.trim().length() > 0) {
				try {
					jsResult = new JSONObject(
							result);
					// Nothing is shown when the preview is no longer on screen; text that is not
					// JSON, or that has no "error" key, throws JSONException and is only printed.
					// Toast duration 1 is LENGTH_LONG.
					if (jsResult.getString("error") != null
							&& pagerAdapter.preview.isOnScreen) {
						pagerAdapter.preview.onImageLoadFailed();
						Toast.makeText(pagerAdapter.preview.context,
								jsResult.getString("error"), 1)
								.show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}
	}
}
