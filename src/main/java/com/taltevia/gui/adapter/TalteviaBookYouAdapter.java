/*
 * Shows a single-choice list of coupons with a checkbox per row, keeping the choice in indexCheck.
 * A tap toggles its row, redraws the list so any other row clears, and tells
 * TalteviaPayDetailsFragment whether a coupon is now chosen. getYouhui then hands out the chosen
 * coupon's money and source. When the adapter is frozen, the first row shows as checked, rows get
 * no tap listener, and getYouhui returns null.
 */
package com.taltevia.gui.adapter;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.taltevia.gui.R;
import com.taltevia.gui.UI.Order.TalteviaPayDetailsFragment;
import com.taltevia.gui.bean.TalteviaYouHui;

import java.util.List;

public class TalteviaBookYouAdapter extends BaseAdapter {
	private TalteviaPayDetailsFragment fragment = null;
	private List<TalteviaYouHui> talteviaYouHuis;
	private LayoutInflater layoutInflater;
	private boolean isFrozen = false;

	public TalteviaBookYouAdapter(TalteviaPayDetailsFragment fragment,
			List<TalteviaYouHui> talteviaYouHuis,
			boolean isFrozen) {
		this.talteviaYouHuis = talteviaYouHuis;
		this.fragment = fragment;
		this.isFrozen = isFrozen;
		layoutInflater = LayoutInflater.from(fragment.getActivity());
	}

	@Override
	public int getCount() {
		return talteviaYouHuis.size();
	}

	@Override
	public Object getItem(int position) {
		return talteviaYouHuis.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Holds the position of the chosen coupon, or -1 when none is chosen.
	 */
	private int indexCheck = -1;

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.hardabook_youhui,
					null);
			viewHolder.checkBox = (CheckBox) convertView
					.findViewById(R.id.checkBox);
			viewHolder.textView = (TextView) convertView
					.findViewById(R.id.textView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		TalteviaYouHui youHui = talteviaYouHuis.get(position);

		String text = "使用优惠劵编号： " + youHui.getCode() + "  面额： "
				+ youHui.getMoney() + " 元";

		SpannableString spannableString = new SpannableString(text);
		// Only the first 8 characters, the label up to and including the colon, are drawn black.
		spannableString.setSpan(new ForegroundColorSpan(Color
				.parseColor("#000000")), 0, 8,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		viewHolder.textView.setText(spannableString);
		viewHolder.checkBox.setChecked(false);
		// A frozen adapter forces the first row to show as chosen on every bind.
		if (isFrozen) {
			indexCheck = 0;
		}
		if (indexCheck == position) {
			viewHolder.checkBox.setChecked(true);
		} else {
			viewHolder.checkBox.setChecked(false);
		}

		if (!isFrozen) {
			final CheckBox box = viewHolder.checkBox;
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// For example, with row 0 chosen, tapping row 2 sets indexCheck to 2 and the
					// redraw clears row 0. Tapping row 2 again sets it back to -1.
					box.setChecked(!box.isChecked());
					if (box.isChecked()) {
						indexCheck = position;
					} else {
						indexCheck = -1;

					}
					updateView();
				}
			});
		}
		return convertView;
	}

	private synchronized void updateView() {
		notifyDataSetChanged();
		fragment.doOrderProcess(indexCheck != -1);
	}

	public TalteviaYouHui getYouhui() {
		TalteviaYouHui youHui = null;
		// Returns a new object holding only the money and source copied from the chosen coupon. It
		// returns null when none is chosen or the adapter is frozen.
		if (indexCheck == -1 || isFrozen) {
			youHui = null;
		} else {
			youHui = new TalteviaYouHui();
			youHui.setMoney(talteviaYouHuis.get(indexCheck).getMoney());
			youHui.setSource(talteviaYouHuis.get(indexCheck).getSource());
		}
		return youHui;
	}

	/**
	 * Unlike a tap, this does not call doOrderProcess. The index should be -1 or a valid position,
	 * because getYouhui reads the list at that index.
	 */
	public synchronized void updateViewByIndex(int index) {
		indexCheck = index;
		notifyDataSetChanged();
	}

	private final class ViewHolder {
		TextView textView;
		CheckBox checkBox;
	}
}
