package com.tibco.tibbr.android.ui;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import com.tibco.tibbr.android.controllers.helpers.tablet.CustomViewFlipper;

/**
 * Switches the card of a specialized tablet screen between its two faces.
 */
public final class ViewAnimations {

	/** FLIP turns the card over; DEFAULT fades to the other face; RESTORE fades back to the front. */
	public enum AnimationType {
		DEFAULT, FLIP, RESTORE
	}

	private static final long DURATION = 300;

	private ViewAnimations() {
	}

	public static void animate(CustomViewFlipper flipper, AnimationType type) {
		if (flipper == null || flipper.getChildCount() < 2) {
			return;
		}
		switch (type) {
		case FLIP: {
			// The front shrinks to an edge, then the back grows from it.
			Animation out = new ScaleAnimation(1f, 0f, 1f, 1f, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			out.setDuration(DURATION / 2);
			Animation in = new ScaleAnimation(0f, 1f, 1f, 1f, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			in.setDuration(DURATION / 2);
			in.setStartOffset(DURATION / 2);
			flipper.setOutAnimation(out);
			flipper.setInAnimation(in);
			flipper.showNext();
			break;
		}
		case RESTORE:
			if (flipper.getDisplayedChild() == 0) {
				return;
			}
			setFade(flipper);
			flipper.setDisplayedChild(0);
			break;
		default:
			setFade(flipper);
			flipper.showNext();
			break;
		}
	}

	private static void setFade(CustomViewFlipper flipper) {
		Animation out = new AlphaAnimation(1f, 0f);
		out.setDuration(DURATION);
		Animation in = new AlphaAnimation(0f, 1f);
		in.setDuration(DURATION);
		flipper.setOutAnimation(out);
		flipper.setInAnimation(in);
	}
}
