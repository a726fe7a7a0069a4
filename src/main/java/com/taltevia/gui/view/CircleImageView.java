package com.taltevia.gui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose picture is drawn clipped to the largest circle centred in the view (the
 * background is not clipped).
 */
public class CircleImageView extends ImageView {
	private final Path clip = new Path();

	public CircleImageView(Context context) {
		super(context);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		// Rebuilt on each draw, so a change of size is picked up.
		clip.reset();
		// The radius is half the shorter side: a 100×60 view gets a circle of radius 30 centred at
		// (50, 30).
		clip.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
		// Saving and restoring around the clip keeps anything drawn after this method unclipped.
		int save = canvas.save();
		canvas.clipPath(clip);
		super.onDraw(canvas);
		canvas.restoreToCount(save);
	}
}
