/*
 * STAND-IN: replacement for com.dafruits.android.library.widgets.ExtendedListView (a ListView with a
 * scroll-bar panel, extended with pull-to-refresh), which no registry serves. Written from the
 * app's calls: a panel drawn beside the scroll thumb while the list scrolls (a layout given by the
 * layout attribute "scrollBarPanel" or by setScrollBarPanel), position callbacks that let the app
 * fill that panel, and a pull-down gesture at the top of the list that asks for a refresh.
 */
package com.dafruits.android.library.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

public class ExtendedListView extends ListView {

	/** Told which item is beside the scroll thumb whenever the list scrolls. */
	public interface OnPositionChangedListener {
		void onPositionChanged(ExtendedListView listView, int position, View scrollBarPanel);
	}

	/** Told when the user pulls the list down from its top and lets go. */
	public interface OnRefreshListener {
		void onRefresh();
	}

	private OnPositionChangedListener positionChangedListener;
	private OnRefreshListener refreshListener;
	private AbsListView.OnScrollListener userScrollListener;
	private View scrollBarPanel;
	private int scrollBarPanelY;
	private int lastPosition = -1;
	private boolean panelShown;
	private final Runnable hidePanel = new Runnable() {
		@Override
		public void run() {
			panelShown = false;
			invalidate();
		}
	};

	private boolean refreshing;
	private boolean pullArmed;
	private float pullStartY = -1;
	private final int pullDistance;

	public ExtendedListView(Context context) {
		this(context, null);
	}

	public ExtendedListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public ExtendedListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		pullDistance = ViewConfiguration.get(context).getScaledTouchSlop() * 6;
		if (attrs != null) {
			for (int i = 0; i < attrs.getAttributeCount(); i++) {
				if ("scrollBarPanel".equals(attrs.getAttributeName(i))) {
					int layout = attrs.getAttributeResourceValue(i, 0);
					if (layout != 0) {
						setScrollBarPanel(LayoutInflater.from(context).inflate(layout, this, false));
					}
				}
			}
		}
		super.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (userScrollListener != null) {
					userScrollListener.onScrollStateChanged(view, scrollState);
				}
				removeCallbacks(hidePanel);
				if (scrollState == SCROLL_STATE_IDLE) {
					postDelayed(hidePanel, 1000);
				} else if (scrollBarPanel != null) {
					panelShown = true;
					invalidate();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (userScrollListener != null) {
					userScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				}
				updatePosition(totalItemCount);
			}
		});
	}

	@Override
	public void setOnScrollListener(AbsListView.OnScrollListener l) {
		userScrollListener = l;
	}

	public void setOnPositionChangedListener(OnPositionChangedListener listener) {
		positionChangedListener = listener;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	public void setScrollBarPanel(View panel) {
		scrollBarPanel = panel;
		lastPosition = -1;
		requestLayout();
	}

	public View getScrollBarPanel() {
		return scrollBarPanel;
	}

	public boolean isRefreshing() {
		return refreshing;
	}

	/** Ends a refresh started by the pull gesture, so the next pull can start another. */
	public void onRefreshComplete() {
		refreshing = false;
		pullArmed = false;
		pullStartY = -1;
	}

	private void updatePosition(int totalItemCount) {
		// The listener fills the panel, so without a panel there is nothing to tell.
		if (scrollBarPanel == null || totalItemCount == 0 || getHeight() == 0) {
			return;
		}
		int range = computeVerticalScrollRange();
		int offset = computeVerticalScrollOffset();
		int extent = computeVerticalScrollExtent();
		int thumbCenter = range > 0 ? (int) ((long) getHeight() * (offset + extent / 2) / range) : 0;
		int position = pointToPosition(getWidth() / 2, thumbCenter);
		if (position == INVALID_POSITION) {
			position = getFirstVisiblePosition();
		}
		measurePanel();
		int panelHeight = scrollBarPanel.getMeasuredHeight();
		scrollBarPanelY = Math.max(0, Math.min(getHeight() - panelHeight, thumbCenter - panelHeight / 2));
		if (position != lastPosition) {
			lastPosition = position;
			if (positionChangedListener != null) {
				positionChangedListener.onPositionChanged(this, position, scrollBarPanel);
			}
		}
	}

	private void measurePanel() {
		scrollBarPanel.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (panelShown && scrollBarPanel != null && scrollBarPanel.getVisibility() == View.VISIBLE) {
			// Measured here: the listener may have changed the panel's texts since the last frame.
			measurePanel();
			int w = scrollBarPanel.getMeasuredWidth();
			int h = scrollBarPanel.getMeasuredHeight();
			int left = getWidth() - w - getVerticalScrollbarWidth();
			scrollBarPanel.layout(left, scrollBarPanelY, left + w, scrollBarPanelY + h);
			canvas.save();
			canvas.translate(left, scrollBarPanelY);
			scrollBarPanel.draw(canvas);
			canvas.restore();
		}
	}

	private boolean atTop() {
		return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (refreshListener != null && !refreshing) {
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				pullStartY = atTop() ? ev.getY() : -1;
				pullArmed = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (pullStartY < 0 && atTop()) {
					pullStartY = ev.getY();
				}
				pullArmed = pullStartY >= 0 && atTop() && ev.getY() - pullStartY > pullDistance;
				break;
			case MotionEvent.ACTION_UP:
				if (pullArmed) {
					refreshing = true;
					pullArmed = false;
					pullStartY = -1;
					refreshListener.onRefresh();
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				pullArmed = false;
				pullStartY = -1;
				break;
			default:
				break;
			}
		}
		return super.onTouchEvent(ev);
	}
}
