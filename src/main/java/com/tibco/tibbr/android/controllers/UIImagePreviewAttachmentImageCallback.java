/*
 * Bitmap callback for a page of UIImagePreview.ImagePagerAdapter. BitmapAjaxCallback first handles
 * the load, then the AjaxStatus error text is read as JSON. When that JSON has an "error" value
 * and the preview is initialized, the callback calls UIImagePreview.access$4900 on the preview and
 * shows that value as a long toast.
 */
package com.tibco.tibbr.android.controllers;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.Toast;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;

import org.json.JSONException;
import org.json.JSONObject;

final class UIImagePreviewAttachmentImageCallback
extends BitmapAjaxCallback {
    final UIImagePreview.ImagePagerAdapter pagerAdapter;

    UIImagePreviewAttachmentImageCallback(UIImagePreview.ImagePagerAdapter imagePagerAdapter) {
        this.pagerAdapter = imagePagerAdapter;
    }

    // Shows the error message the server returned instead of an image.
    @Override
    protected final void callback(String url, ImageView imageView, Bitmap bitmap, AjaxStatus result) {
        JSONObject jsonObject;
        super.callback(url, imageView, bitmap, result);
        if (result.getError() != null && result.getError().trim().length() > 0) {
            try {
                // Error text that is not a JSON object, or has no "error" key, throws
                // JSONException, so only a stack trace is printed and no toast appears.
                jsonObject = new JSONObject(result.getError());
                if (jsonObject.getString("error") != null && this.pagerAdapter.preview.initialized) {
                    UIImagePreview.access$4900(this.pagerAdapter.preview);
                    Toast.makeText(this.pagerAdapter.preview.context, jsonObject.getString("error"), Toast.LENGTH_LONG).show();
                }
            }
            catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        }
    }
}
