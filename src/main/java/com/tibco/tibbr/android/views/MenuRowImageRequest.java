package com.tibco.tibbr.android.views;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

/**
 * Image callback that hides the loading view, shows the image view and hands the returned bitmap
 * to the loader for that view.
 */
public final class MenuRowImageRequest extends com.a.b.b {
    final DraggableMenuStrip strip;

    final ImageView loadingView;

    final ImageView imageView;

    final com.a.a_2 loader;

    public MenuRowImageRequest(DraggableMenuStrip draggableMenuStrip, ImageView loadingView, ImageView imageView, com.a.a_2 loader) {
        super();

        strip = draggableMenuStrip;

        this.loadingView = loadingView;
        this.imageView = imageView;
        this.loader = loader;
    }

    @Override
    public final void a(String imageUrl, Object result, com.a.b.c status) {
        // The result is cast to Bitmap, so any other result type throws ClassCastException.
        Bitmap photo = (Bitmap) result;

        loadingView.setVisibility(View.GONE);
        imageView.setVisibility(View.VISIBLE);

        loader
                .b(imageView)
                .a(photo);


    }
}
