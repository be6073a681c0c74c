/*
 * Builds horizontal slide animations for paging between views. Every public method returns a new
 * 300 ms accelerating TranslateAnimation from one helper, so each call gets its own instance. The
 * next/previous methods only delegate to the four slide directions.
 */
package com.tibco.tibbr.android.ui;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Slide animations for view flippers: the next view comes in from the right, the previous one
 * from the left.
 */
public final class AnimationFactory {

	private static final long DURATION = 300;

	private AnimationFactory() {
	}

	/**
	 * X values are fractions of the parent's width, so 1 is one full width to the right and -1 one
	 * to the left; Y stays at 0, so the view only moves sideways.
	 */
	private static Animation slide(float fromX, float toX) {
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX,
				Animation.RELATIVE_TO_PARENT, toX, Animation.RELATIVE_TO_PARENT, 0f,
				Animation.RELATIVE_TO_PARENT, 0f);
		animation.setDuration(DURATION);
		animation.setInterpolator(new AccelerateInterpolator());
		return animation;
	}

	public static Animation inFromRight() {
		return slide(1f, 0f);
	}

	public static Animation outToLeft() {
		return slide(0f, -1f);
	}

	public static Animation inFromLeft() {
		return slide(-1f, 0f);
	}

	public static Animation outToRight() {
		return slide(0f, 1f);
	}

	public static Animation nextInAnimation() {
		return inFromRight();
	}

	public static Animation nextOutAnimation() {
		return outToLeft();
	}

	public static Animation previousInAnimation() {
		return inFromLeft();
	}

	public static Animation previousOutAnimation() {
		return outToRight();
	}
}
