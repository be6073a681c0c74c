package com.tibco.tibbr.android.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.widget.OverScroller;

/**
 * Abstraction over fling scrolling; the nested implementation is backed by
 * {@link OverScroller}.
 */
public abstract class FlingScroller {

	/**
	 * Returns true when the scrolling operation is still in progress. Returns
	 * false if the scrolling is complete.
	 */
	public abstract boolean computeScrollOffset();

	/**
	 * Stops the fling-scrolling
	 */
	public abstract void forceFinished();

	/**
	 * Returns the current fling scroll position - in X axis
	 */
	public abstract int getCurrentX();

	/**
	 * Returns the current fling scroll position - in Y axis
	 */
	public abstract int getCurrentY();

	/**
	 * Starts a fling scroll.
	 * 
	 * @param startX
	 *            Starting X position
	 * @param startY
	 *            Starting Y position
	 * @param velocityX
	 *            Initial X velocity
	 * @param velocityY
	 *            Initial Y velocity
	 * @param minX
	 *            Minimum X value
	 * @param maxX
	 *            Maximum X value
	 * @param minY
	 *            Minimum Y value
	 * @param maxY
	 *            Maximum Y value
	 */
	public abstract void fling(int startX, int startY, int velocityX,
			int velocityY, int minX, int maxX, int minY, int maxY);

	@TargetApi(9)
	private static final class GingerbreadScroller extends FlingScroller {
		private OverScroller scroller;

		public GingerbreadScroller(Context context) {
			scroller = new OverScroller(context);
		}

		@Override
		public final void fling(int startX, int startY, int velocityX,
				int velocityY, int minX, int maxX, int minY, int maxY) {
			// The last two arguments are the overscroll ranges. Zero means the fling stops exactly
			// at the min/max bounds with no bounce.
			scroller.fling(startX, startY, velocityX, velocityY, minX, maxX,
					minY, maxY, 0, 0);
		}

		@Override
		public final boolean computeScrollOffset() {
			// This advances the animation. Call it each frame before reading getCurrentX/Y, or
			// they return stale positions.
			return scroller.computeScrollOffset();
		}

		@Override
		public final void forceFinished() {
			// Passing true stops the fling at its current position instead of jumping to the final
			// one.
			scroller.forceFinished(true);
		}

		@Override
		public final int getCurrentX() {
			return scroller.getCurrX();
		}

		@Override
		public final int getCurrentY() {
			return scroller.getCurrY();
		}

	}

}
