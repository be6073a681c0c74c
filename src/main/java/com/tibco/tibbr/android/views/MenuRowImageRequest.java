/*
 * Completes an AQuery bitmap download for a menu row: when the callback fires, it hides the
 * loading view, shows the image view and sets the received bitmap on it through the given AQuery.
 */
package com.tibco.tibbr.android.views;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

public final class MenuRowImageRequest extends AjaxCallback<Bitmap> {
    final DraggableMenuStrip strip;

    final ImageView loadingView;

    final ImageView imageView;

    final AQuery loader;

    public MenuRowImageRequest(DraggableMenuStrip draggableMenuStrip, ImageView loadingView, ImageView imageView, AQuery loader) {
        super();

        strip = draggableMenuStrip;

        this.loadingView = loadingView;
        this.imageView = imageView;
        this.loader = loader;
    }

    @Override
    public final void callback(String imageUrl, Bitmap result, AjaxStatus status) {
        Bitmap photo = result;

        loadingView.setVisibility(View.GONE);
        imageView.setVisibility(View.VISIBLE);

        // Selects imageView in the AQuery chain and assigns the received bitmap to it.
        loader
                .id(imageView)
                .image(photo);


    }
}
