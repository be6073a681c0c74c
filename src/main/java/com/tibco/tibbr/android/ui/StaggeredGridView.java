/*
 * Keeps one child view for every adapter item, placed in its own column under the lowest-reaching
 * stack, and scrolls the content with its own scroll offset instead of recycling views. An adapter
 * change rebuilds every child through populate. onMeasure sizes items to their column span, and
 * onLayout places them and records itemTops and contentHeight. Touch, fling and setSelection then
 * move the scroll offset within 0..maxScroll. Scroll-state changes and the visible range go to the
 * listener on each layout and each scroll change.
 */
package com.tibco.tibbr.android.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import java.util.ArrayList;

/**
 * A vertically scrolling grid of columns in which each item takes its own height and goes under
 * the shortest column (Pinterest style). An item whose LayoutParams.span is above 1 spans that
 * many columns. Items come from a ListAdapter; the scroll listener hears scroll states and the
 * visible range, like AbsListView's.
 */
public class StaggeredGridView extends ViewGroup {

	/** Scroll state and visible-range callbacks, with AbsListView's SCROLL_STATE_* values. */
	public interface GridScrollListener {
		int SCROLL_STATE_IDLE = 0;
		int SCROLL_STATE_TOUCH_SCROLL = 1;
		int SCROLL_STATE_FLING = 2;

		void onScrollStateChanged(int scrollState);

		void onScroll(int firstVisibleItem, int visibleItemCount, int totalItemCount);
	}

	/** Layout parameters of a grid item: how many columns it spans. */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public int span = 1;

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
			if (source instanceof LayoutParams) {
				span = ((LayoutParams) source).span;
			}
		}

		public LayoutParams(int height) {
			super(MATCH_PARENT, height);
		}

		public LayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);
		}
	}

	private ListAdapter adapter;
	/**
	 * Both change and invalidation rebuild all item views from the adapter.
	 */
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			populate();
		}

		@Override
		public void onInvalidated() {
			populate();
		}
	};
	/**
	 * itemViews and itemTypes run in parallel by adapter position. itemTops gets the same indexing
	 * from each layout pass.
	 */
	private final ArrayList<View> itemViews = new ArrayList<View>();
	private final ArrayList<Integer> itemTypes = new ArrayList<Integer>();
	private int[] itemTops = new int[0];
	private int columnCount = 2;
	private int itemMargin;
	private int contentHeight;
	private GridScrollListener scrollListener;
	private int scrollState = GridScrollListener.SCROLL_STATE_IDLE;

	private final OverScroller scroller;
	private final int touchSlop;
	private final int minFlingVelocity;
	private final int maxFlingVelocity;
	private VelocityTracker velocityTracker;
	private float lastY;
	private float downY;
	private boolean dragging;

	public StaggeredGridView(Context context) {
		this(context, null);
	}

	public StaggeredGridView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public StaggeredGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		ViewConfiguration vc = ViewConfiguration.get(context);
		touchSlop = vc.getScaledTouchSlop();
		minFlingVelocity = vc.getScaledMinimumFlingVelocity();
		maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
		scroller = new OverScroller(context);
		setVerticalScrollBarEnabled(true);
		setWillNotDraw(false);
	}

	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		// Old children are dropped and the offset reset, so no view from the previous adapter is
		// offered to the new one for reuse.
		removeAllViewsInLayout();
		itemViews.clear();
		itemTypes.clear();
		scrollTo(0, 0);
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		populate();
	}

	public ListAdapter getAdapter() {
		return adapter;
	}

	public void setColumnCount(int count) {
		if (count < 1) {
			throw new IllegalArgumentException("column count must be at least 1");
		}
		columnCount = count;
		requestLayout();
	}

	public int getColumnCount() {
		return columnCount;
	}

	/** Space between columns and between items, in pixels. */
	public void setItemMargin(int margin) {
		itemMargin = margin;
		requestLayout();
	}

	public void setOnScrollListener(GridScrollListener listener) {
		scrollListener = listener;
		reportScroll();
	}

	/** Gets a view for every item from the adapter, handing back the old view of the same type. */
	private void populate() {
		int count = adapter == null ? 0 : adapter.getCount();
		ArrayList<View> old = new ArrayList<View>(itemViews);
		ArrayList<Integer> oldTypes = new ArrayList<Integer>(itemTypes);
		removeAllViewsInLayout();
		itemViews.clear();
		itemTypes.clear();
		for (int i = 0; i < count; i++) {
			int type = adapter.getItemViewType(i);
			// A view is reused only when it held the same position with the same view type last
			// time. Otherwise the adapter builds a new one.
			View convert = i < old.size() && oldTypes.get(i) == type ? old.get(i) : null;
			View view = adapter.getView(i, convert, this);
			ViewGroup.LayoutParams lp = view.getLayoutParams();
			// Every child must carry this class's LayoutParams so spanOf can cast them. Foreign
			// params are wrapped, keeping their width and height with span 1.
			if (!(lp instanceof LayoutParams)) {
				view.setLayoutParams(lp == null ? new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT)
						: new LayoutParams(lp));
			}
			// addViewInLayout skips a layout request per child; one requestLayout after the loop
			// covers them all.
			addViewInLayout(view, -1, view.getLayoutParams(), true);
			itemViews.add(view);
			itemTypes.add(type);
		}
		requestLayout();
		invalidate();
	}

	private int columnWidth(int width) {
		// Example with no padding: width 500, margin 10 and 2 columns give (500 - 30) / 2 = 235. A
		// margin sits left of the first column, between columns and right of the last.
		return Math.max(0, (width - getPaddingLeft() - getPaddingRight() - itemMargin * (columnCount + 1)) / columnCount);
	}

	private int spanOf(View child) {
		int span = ((LayoutParams) child.getLayoutParams()).span;
		// The span is clamped to 1..columnCount, so span 0 or a span above the column count still
		// fits.
		return Math.max(1, Math.min(columnCount, span));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		int colWidth = columnWidth(width);
		for (View child : itemViews) {
			int span = spanOf(child);
			// A spanning item also covers the margins between its columns: with 235-pixel columns
			// and margin 10, span 2 is 480 wide.
			int w = colWidth * span + itemMargin * (span - 1);
			int h = child.getLayoutParams().height;
			// A fixed height is used exactly. WRAP_CONTENT and MATCH_PARENT are negative, so those
			// items size to their content.
			child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
					h >= 0 ? MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
							: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int colWidth = columnWidth(r - l);
		int[] bottoms = new int[columnCount];
		for (int c = 0; c < columnCount; c++) {
			bottoms[c] = getPaddingTop() + itemMargin;
		}
		itemTops = new int[itemViews.size()];
		for (int i = 0; i < itemViews.size(); i++) {
			View child = itemViews.get(i);
			int span = spanOf(child);
			// The leftmost run of span columns whose lowest bottom is highest.
			int bestColumn = 0;
			int bestTop = Integer.MAX_VALUE;
			// For each run of span adjacent columns, the item's top is the lowest bottom in that
			// run. Strict < keeps the leftmost run on ties. Example: bottoms [300, 250] put a
			// span-1 item in column 1 at 250, while a span-2 item can only start at column 0, at
			// 300.
			for (int c = 0; c + span <= columnCount; c++) {
				int top = 0;
				for (int k = c; k < c + span; k++) {
					top = Math.max(top, bottoms[k]);
				}
				if (top < bestTop) {
					bestTop = top;
					bestColumn = c;
				}
			}
			int left = getPaddingLeft() + itemMargin + bestColumn * (colWidth + itemMargin);
			child.layout(left, bestTop, left + child.getMeasuredWidth(), bestTop + child.getMeasuredHeight());
			itemTops[i] = bestTop;
			for (int k = bestColumn; k < bestColumn + span; k++) {
				// Every column the item covers now ends below it plus one margin, so later items
				// stack under it.
				bottoms[k] = bestTop + child.getMeasuredHeight() + itemMargin;
			}
		}
		int bottom = 0;
		for (int c = 0; c < columnCount; c++) {
			bottom = Math.max(bottom, bottoms[c]);
		}
		contentHeight = bottom + getPaddingBottom();
		// After content shrinks, the current offset is clamped so the view never stays scrolled
		// past the end.
		scrollTo(0, clampScroll(getScrollY()));
		reportScroll();
	}

	private int maxScroll() {
		return Math.max(0, contentHeight - getHeight());
	}

	private int clampScroll(int y) {
		return Math.max(0, Math.min(maxScroll(), y));
	}

	private void reportScroll() {
		if (scrollListener == null) {
			return;
		}
		int first = -1;
		int visible = 0;
		int top = getScrollY();
		int bottom = top + getHeight();
		for (int i = 0; i < itemViews.size(); i++) {
			View child = itemViews.get(i);
			// Items are in adapter order but placed by column, so the visible items need not be
			// contiguous. first is the lowest visible index, and visible counts every item
			// touching the viewport.
			if (child.getBottom() > top && child.getTop() < bottom) {
				if (first < 0) {
					first = i;
				}
				visible++;
			}
		}
		// When nothing is visible, first stays -1 and 0 is reported in its place.
		scrollListener.onScroll(Math.max(first, 0), visible, itemViews.size());
	}

	private void setScrollState(int state) {
		if (state != scrollState) {
			scrollState = state;
			if (scrollListener != null) {
				scrollListener.onScrollStateChanged(state);
			}
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		reportScroll();
	}

	@Override
	protected int computeVerticalScrollRange() {
		// The range is at least the view height, so short content gives a full-length scrollbar
		// thumb.
		return Math.max(contentHeight, getHeight());
	}

	@Override
	protected int computeVerticalScrollOffset() {
		return getScrollY();
	}

	@Override
	protected int computeVerticalScrollExtent() {
		return getHeight();
	}

	@Override
	public void computeScroll() {
		// Advances a running fling, clamps it to the content, and goes idle once the scroller
		// finishes.
		if (scroller.computeScrollOffset()) {
			scrollTo(0, clampScroll(scroller.getCurrY()));
			if (scroller.isFinished()) {
				setScrollState(GridScrollListener.SCROLL_STATE_IDLE);
			} else {
				postInvalidateOnAnimation();
			}
		}
	}

	/** Scrolls so that the item at the position is at the top. */
	public void setSelection(int position) {
		// Positions are checked against the last layout's itemTops, so a call made before any
		// layout has no effect.
		if (position >= 0 && position < itemTops.length) {
			scroller.abortAnimation();
			if (scrollState == GridScrollListener.SCROLL_STATE_FLING) {
				setScrollState(GridScrollListener.SCROLL_STATE_IDLE);
			}
			// Subtracting the margin leaves the gap above the item visible.
			scrollTo(0, clampScroll(itemTops[position] - itemMargin));
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = lastY = ev.getY();
			// A touch during a fling is taken straight away, stopping the fling instead of
			// reaching the child under the finger.
			dragging = !scroller.isFinished();
			scroller.abortAnimation();
			if (velocityTracker == null) {
				velocityTracker = VelocityTracker.obtain();
			}
			velocityTracker.clear();
			velocityTracker.addMovement(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			if (velocityTracker != null) {
				velocityTracker.addMovement(ev);
			}
			if (Math.abs(ev.getY() - downY) > touchSlop) {
				dragging = true;
				// lastY is reset when the slop is passed, so scrolling starts from there without
				// jumping by the slop distance.
				lastY = ev.getY();
				setScrollState(GridScrollListener.SCROLL_STATE_TOUCH_SCROLL);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;
		default:
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = lastY = ev.getY();
			scroller.abortAnimation();
			return true;
		case MotionEvent.ACTION_MOVE: {
			if (!dragging && Math.abs(ev.getY() - downY) > touchSlop) {
				dragging = true;
				lastY = ev.getY();
				setScrollState(GridScrollListener.SCROLL_STATE_TOUCH_SCROLL);
			}
			if (dragging) {
				// A finger moving up makes dy positive, which raises the scroll offset and moves
				// the content up.
				int dy = (int) (lastY - ev.getY());
				lastY = ev.getY();
				scrollTo(0, clampScroll(getScrollY() + dy));
			}
			return true;
		}
		case MotionEvent.ACTION_UP: {
			velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
			int velocity = (int) velocityTracker.getYVelocity();
			if (dragging && Math.abs(velocity) > minFlingVelocity) {
				// The tracker's velocity is positive for a downward finger, which must scroll
				// toward the top, so it is negated. The fling is bounded to 0..maxScroll.
				scroller.fling(0, getScrollY(), 0, -velocity, 0, 0, 0, maxScroll());
				setScrollState(GridScrollListener.SCROLL_STATE_FLING);
				postInvalidateOnAnimation();
			} else {
				setScrollState(GridScrollListener.SCROLL_STATE_IDLE);
			}
			dragging = false;
			velocityTracker.recycle();
			velocityTracker = null;
			return true;
		}
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			setScrollState(GridScrollListener.SCROLL_STATE_IDLE);
			return true;
		default:
			return super.onTouchEvent(ev);
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		// Default params leave the height as WRAP_CONTENT, so such items are measured by their
		// content.
		return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT);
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
