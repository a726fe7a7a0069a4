package com.taltevia.gui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * A vertical A-Z index. Touching or dragging over a letter scrolls the list set by setListView to
 * that letter's section, found through the adapter's SectionIndexer; a letter with no section
 * does not move the list.
 */
public class Sidebar extends View {
	private static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
			"K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ListView listView;

	public Sidebar(Context context) {
		this(context, null);
	}

	public Sidebar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.DKGRAY);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Each letter gets an equal slice of the height; the text size is 80% of the smaller of
		// slice and width.
		float cell = (float) getHeight() / LETTERS.length;
		paint.setTextSize(Math.min(cell * 0.8f, getWidth() * 0.8f));
		for (int i = 0; i < LETTERS.length; i++) {
			// The baseline sits at 0.8 of each slice: in a 260-pixel view slices are 10 pixels and
			// A's baseline is at y = 8.
			canvas.drawText(LETTERS[i], getWidth() / 2f, cell * (i + 0.8f), paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
			// Maps y to a slice, e.g. y = 135 in a 260-pixel view gives 13, "N". max(1, ...)
			// avoids dividing by zero, and the clamp below keeps drags above or below the view on
			// A or Z.
			int index = (int) (event.getY() * LETTERS.length / Math.max(1, getHeight()));
			selectLetter(LETTERS[Math.max(0, Math.min(LETTERS.length - 1, index))]);
			return true;
		}
		// UP is consumed so the gesture ends here; every other action goes to View.
		return action == MotionEvent.ACTION_UP || super.onTouchEvent(event);
	}

	/** Moves the list to the first row of the section named letter, if the adapter has one. */
	public void selectLetter(String letter) {
		if (listView == null) {
			return;
		}
		ListAdapter adapter = listView.getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			// With header or footer views the ListView wraps the adapter, and the indexer is the
			// wrapped one.
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		if (!(adapter instanceof SectionIndexer)) {
			return;
		}
		SectionIndexer indexer = (SectionIndexer) adapter;
		Object[] sections = indexer.getSections();
		if (sections == null) {
			return;
		}
		for (int i = 0; i < sections.length; i++) {
			// Sections are matched by their String value, so only single uppercase letters can be
			// found.
			if (letter.equals(String.valueOf(sections[i]))) {
				// getPositionForSection counts adapter rows; adding the header count turns it into
				// a ListView position.
				listView.setSelection(indexer.getPositionForSection(i)
						+ listView.getHeaderViewsCount());
				return;
			}
		}
	}
}
