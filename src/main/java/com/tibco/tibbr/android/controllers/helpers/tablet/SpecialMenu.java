package com.tibco.tibbr.android.controllers.helpers.tablet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * The floating arc action menu of the wall and main screens. Collapsed, it shows one round
 * button in its bottom right corner; a tap on it spreads the items (icons given by
 * {@link ListItem#value}) on a quarter circle around it. A tap on an item collapses the menu and
 * reports the item's index to the callback through {@link ViewBinder#bindView(int, View)}.
 */
public class SpecialMenu extends View {

	private final ArrayList<ListItem> items;

	private final ArrayList<Drawable> icons = new ArrayList<Drawable>();

	private ViewBinder callback;

	private boolean expanded;

	private final Paint buttonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final float density;

	public SpecialMenu(Context context, ArrayList<ListItem> items) {
		super(context);
		this.items = items;
		density = context.getResources().getDisplayMetrics().density;
		for (ListItem item : items) {
			Drawable icon = null;
			try {
				icon = context.getResources().getDrawable(item.value);
			} catch (Exception e) {
				e.printStackTrace();
			}
			icons.add(icon);
		}
		buttonPaint.setColor(0xff2b87c6);
		setClickable(true);
	}

	public void setspecialmenuCallBack(ViewBinder callback) {
		this.callback = callback;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void toggle() {
		expanded = !expanded;
		invalidate();
	}

	public void collapse() {
		if (expanded) {
			toggle();
		}
	}

	private float buttonRadius() {
		return 28 * density;
	}

	private float itemRadius() {
		return 22 * density;
	}

	private float centerX() {
		return getWidth() - buttonRadius() - 4 * density;
	}

	private float centerY() {
		return getHeight() - buttonRadius() - 4 * density;
	}

	private float arcRadius() {
		return Math.max(0, Math.min(getWidth(), getHeight()) - buttonRadius() - itemRadius() - 8 * density);
	}

	// item i sits on the quarter circle from straight left (i = 0) to straight up (last item)
	private float[] itemCenter(int index) {
		int count = items.size();
		double angle = count > 1 ? (Math.PI / 2) * index / (count - 1) : 0;
		float r = arcRadius();
		return new float[] { (float) (centerX() - r * Math.cos(angle)), (float) (centerY() - r * Math.sin(angle)) };
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (expanded) {
			int half = (int) itemRadius();
			for (int i = 0; i < items.size(); i++) {
				float[] c = itemCenter(i);
				canvas.drawCircle(c[0], c[1], itemRadius(), buttonPaint);
				Drawable icon = icons.get(i);
				if (icon != null) {
					icon.setBounds((int) c[0] - half, (int) c[1] - half, (int) c[0] + half, (int) c[1] + half);
					icon.draw(canvas);
				}
			}
		}
		canvas.drawCircle(centerX(), centerY(), buttonRadius(), buttonPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() != MotionEvent.ACTION_UP) {
			return expanded || hit(event.getX(), event.getY(), centerX(), centerY(), buttonRadius());
		}
		float x = event.getX();
		float y = event.getY();
		if (hit(x, y, centerX(), centerY(), buttonRadius())) {
			toggle();
			return true;
		}
		if (expanded) {
			for (int i = 0; i < items.size(); i++) {
				float[] c = itemCenter(i);
				if (hit(x, y, c[0], c[1], itemRadius())) {
					collapse();
					if (callback != null) {
						callback.bindView(i, this);
					}
					return true;
				}
			}
			collapse();
			return true;
		}
		return false;
	}

	private static boolean hit(float x, float y, float cx, float cy, float radius) {
		float dx = x - cx;
		float dy = y - cy;
		return dx * dx + dy * dy <= radius * radius;
	}
}
