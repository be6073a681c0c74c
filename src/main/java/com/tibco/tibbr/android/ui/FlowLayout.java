/*
 * Measures and lays out children with the same row-wrapping walk, so both passes put each child in
 * the same row as long as they get the same width. Children marked GONE take no space. The spacing
 * in each child's FlowLayout.LayoutParams is added after the child and below its row. Params made
 * from XML or copied from another type keep zero spacing, because the int fields are never set
 * there.
 */
package com.tibco.tibbr.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and wraps to a new row when a row is full (tag and bubble
 * rows). Each child's LayoutParams give the space after it and below its row.
 */
public class FlowLayout extends ViewGroup {

	/** Spacing after a child (horizontal) and below its row (vertical), in pixels. */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public int horizontalSpacing;
		public int verticalSpacing;

		public LayoutParams(int horizontalSpacing, int verticalSpacing) {
			super(WRAP_CONTENT, WRAP_CONTENT);
			this.horizontalSpacing = horizontalSpacing;
			this.verticalSpacing = verticalSpacing;
		}

		public LayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}
	}

	/** The same parameters under the other name callers use. */
	public static class FlowLayoutParams extends LayoutParams {
		public FlowLayoutParams(int horizontalSpacing, int verticalSpacing) {
			super(horizontalSpacing, verticalSpacing);
		}
	}

	public FlowLayout(Context context) {
		super(context);
	}

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// With no width limit, rows never wrap and everything lands on one row.
		int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		// Children get at most the inner width, so a wider child is capped rather than running
		// past the edge. Heights are left free.
		int childWidthSpec = MeasureSpec.makeMeasureSpec(
				widthMode == MeasureSpec.UNSPECIFIED ? 0 : Math.max(0, maxWidth),
				widthMode == MeasureSpec.UNSPECIFIED ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

		int x = 0;
		int rowTop = 0;
		int rowHeight = 0;
		int widest = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			child.measure(childWidthSpec, childHeightSpec);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int w = child.getMeasuredWidth();
			// The x > 0 test keeps a child that is wider than the row from leaving an empty row
			// above it. Example with maxWidth 100 and spacing 10: widths 40, 40, 40 put x at 50,
			// then 100, and the third child wraps because 100 + 40 > 100.
			if (x > 0 && x + w > maxWidth) {
				rowTop += rowHeight;
				x = 0;
				rowHeight = 0;
			}
			// The widest row is measured to its last child's right edge, so trailing spacing adds
			// no width.
			widest = Math.max(widest, x + w);
			x += w + lp.horizontalSpacing;
			// A row is as tall as its tallest child plus that child's vertical spacing. This
			// includes the last row, so the spacing below it also counts in the height.
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight() + lp.verticalSpacing);
		}
		int width = widest + getPaddingLeft() + getPaddingRight();
		int height = rowTop + rowHeight + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
				resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Layout uses the width actually given. If the parent resized after measuring, rows can
		// break differently from the measured height.
		int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
		int x = 0;
		int rowTop = 0;
		int rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			if (x > 0 && x + w > maxWidth) {
				rowTop += rowHeight;
				x = 0;
				rowHeight = 0;
			}
			int left = getPaddingLeft() + x;
			int top = getPaddingTop() + rowTop;
			child.layout(left, top, left + w, top + h);
			x += w + lp.horizontalSpacing;
			rowHeight = Math.max(rowHeight, h + lp.verticalSpacing);
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		// Returning false here makes ViewGroup convert other params through generateLayoutParams,
		// which keeps the casts in onMeasure and onLayout valid.
		return p instanceof LayoutParams;
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(0, 0);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}
}
