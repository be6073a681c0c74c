package com.tibco.tibbr.android.controllers.helpers;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;

/**
 * TransitionDrawable that fades the content of its second layer out to transparent.
 * 
 * Usage:
 * 
 * <pre>
 * Drawable[] drawables = {getResources().getDrawable(R.drawable.whatever), 
 * getResources().getDrawable(R.drawable.whatever_else)};
 * CrossFadeDrawable drawable = new CrossFadeDrawable(drawables);
 * imgView.setImageDrawable(drawable);
 * drawable.startCrossFade();
 * </pre>
 * 
 */

public final class CrossFadeDrawable extends TransitionDrawable
{

    public CrossFadeDrawable(Drawable[] layers)
    {
        super(layers);
        this.setCrossFadeEnabled(true);

        this.setId(0, 0);
        this.setId(1, 1);
    }

    public void startCrossFade()
    {
        this.setDrawableByLayerId(0, this.getDrawable(1));
        this.setDrawableByLayerId(1, new ColorDrawable(Color.TRANSPARENT));

        this.startTransition(duration);
    }

    private int duration = 4000;
}
