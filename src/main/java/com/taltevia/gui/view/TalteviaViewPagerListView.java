package com.taltevia.gui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView that does not take a gesture that moves more sideways than up or down, so a
 * ViewPager in a header row receives horizontal swipes.
 */
public class TalteviaViewPagerListView extends ListView {
	private float xDistance, yDistance, lastX, lastY;

	public TalteviaViewPagerListView(Context context) {
		super(context);
	}

	public TalteviaViewPagerListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Distances add up over the whole gesture, counted from the down point.
			xDistance = yDistance = 0f;
			lastX = ev.getX();
			lastY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			xDistance += Math.abs(ev.getX() - lastX);
			yDistance += Math.abs(ev.getY() - lastY);
			lastX = ev.getX();
			lastY = ev.getY();
			// Whenever the summed sideways movement leads, the list leaves the gesture to the
			// child; if vertical movement catches up later, the list may still take it.
			if (xDistance > yDistance) {
				return false;
			}
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}
}
