package com.tibco.tibbr.android.controllers;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.Toast;

import com.a.b.c;
import com.a.b.d;

import org.json.JSONException;
import org.json.JSONObject;

final class UIImagePreviewLargeFileResourceImageCallback
extends d {
    final /* synthetic */ UIImagePreview.ImagePagerAdapter this$1;

    UIImagePreviewLargeFileResourceImageCallback(UIImagePreview.ImagePagerAdapter imagePagerAdapter) {
        this.this$1 = imagePagerAdapter;
    }

    // Shows the error message the server returned instead of an image.
    @Override
    protected final void a(String url, ImageView imageView, Bitmap bitmap, c result) {
        JSONObject jsonObject;
        // The base handler runs for every result before any error check.
        super.a(url, imageView, bitmap, result);
        // A null or blank body skips parsing entirely.
        if (result.o != null && result.o.trim().length() > 0) {
            try {
                jsonObject = new JSONObject(result.o);
                // A body without an "error" key makes getString throw a JSONException, which is
                // caught below. The toast shows only once the preview is initialized.
                if (jsonObject.getString("error") != null && this.this$1.this$0.initialized) {
                    UIImagePreview.access$4900(this.this$1.this$0);
                    Toast.makeText(this.this$1.this$0.context, jsonObject.getString("error"), 1).show();
                }
            }
            catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        }
    }
}
