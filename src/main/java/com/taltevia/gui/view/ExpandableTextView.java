package com.taltevia.gui.view;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * A TextView that can be folded to its first two lines. After setCollospe(true) a tap toggles
 * between the folded and the full text; after setCollospe(false) the full text shows and taps do
 * nothing.
 */
public class ExpandableTextView extends TextView {
	private static final int COLLAPSED_LINES = 2;
	private boolean expandable;
	private boolean collapsed;

	public ExpandableTextView(Context context) {
		this(context, null);
	}

	public ExpandableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (expandable) {
					// Toggles only after setCollospe(true), and flips whatever folding is current.
					apply(!collapsed);
				}
			}
		});
	}

	/**
	 * Number of lines the whole text takes at the view's width (the screen width while the view
	 * has not been laid out yet), whatever the current folding.
	 */
	public int getNumberLin() {
		// Before layout getWidth is 0 and the screen width stands in, which is wider than a narrow
		// view and can undercount lines.
		int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
		// Only the text area counts; compound paddings include any drawables beside the text.
		width -= getCompoundPaddingLeft() + getCompoundPaddingRight();
		if (width <= 0) {
			// With no room for text, falls back to the current layout, which may give the folded
			// count.
			return getLineCount();
		}
		return new StaticLayout(getText(), getPaint(), width, Layout.Alignment.ALIGN_NORMAL,
				getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding())
				.getLineCount();
	}

	/** true folds the text to two lines and lets a tap unfold it; false shows all of it. */
	public void setCollospe(boolean collapse) {
		expandable = collapse;
		apply(collapse);
	}

	private void apply(boolean collapse) {
		collapsed = collapse;
		// Integer.MAX_VALUE lifts the line limit; the ellipsis is set only while folded.
		setMaxLines(collapse ? COLLAPSED_LINES : Integer.MAX_VALUE);
		setEllipsize(collapse ? TextUtils.TruncateAt.END : null);
	}
}
