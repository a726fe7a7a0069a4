/*
 * Lists TalteviaYouHui entries in hardayouhui rows and recycles views through a ViewHolder stored
 * as the tag. Each row shows a labelled code, a date in a VerticalTextView, an amount with
 * enlarged digits, a status badge styled by the entry's index, and labelled source and validity
 * texts. The adapter has no click handling and keeps no Context, only the inflater made from it.
 */
package com.taltevia.gui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taltevia.gui.R;
import com.taltevia.gui.bean.TalteviaYouHui;
import com.taltevia.gui.view.VerticalTextView;

import java.util.List;

public class TalteviaYouhuiAdapter extends BaseAdapter {
	private LayoutInflater layoutInflater;
	private List<TalteviaYouHui> talteviaYouHuis;

	public TalteviaYouhuiAdapter(Context context, List<TalteviaYouHui> talteviaYouHuis) {
		this.talteviaYouHuis = talteviaYouHuis;
		layoutInflater = LayoutInflater.from(context);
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.hardayouhui, null);
			holder.tvBianhao = (TextView) convertView
					.findViewById(R.id.tvBianhao);
			holder.tvMoney = (TextView) convertView.findViewById(R.id.tvMoney);
			holder.tvStatus = (TextView) convertView
					.findViewById(R.id.tvStatus);
			holder.tvYouxiaoqi = (TextView) convertView
					.findViewById(R.id.tvYouxiaoqi);
			holder.tvSource = (TextView) convertView
					.findViewById(R.id.tvSource);
			holder.tvLingquriqi = (VerticalTextView) convertView.findViewById(R.id.tvLingquriqi);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		TalteviaYouHui talteviaYouHui = talteviaYouHuis.get(position);
		// Each label is joined to its value by string concatenation, so a null getter result shows
		// as the text "null" after the label.
		holder.tvBianhao.setText("编号：" + talteviaYouHui.getCode());
		holder.tvLingquriqi.setText(talteviaYouHui.getLingqiTime());
		String moneyText = "¥" + talteviaYouHui.getMoney();
		SpannableString spannableString = new SpannableString(moneyText);
		// The span starts at index 1, so the currency sign keeps the TextView's own size while the
		// rest is drawn at 60 dip (true selects dip units). For a money value of 25 the text is
		// ¥25 and the span covers indices 1 to 3.
		spannableString.setSpan(new AbsoluteSizeSpan(60, true), 1, moneyText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		holder.tvMoney.setText(spannableString);
		// An index of 1 gives the yichiyongbg background and an eight-digit color whose first pair
		// is alpha. Any other index gives weishiyongbg and #424749. Both branches set the color
		// and the background, so a recycled row never keeps the other style.
		if (talteviaYouHui.getIndex() == 1) {
			holder.tvStatus.setTextColor(Color.parseColor("#99fc706f"));
			holder.tvStatus.setBackgroundResource(R.drawable.yichiyongbg);
		} else {
			holder.tvStatus.setTextColor(Color.parseColor("#424749"));
			holder.tvStatus.setBackgroundResource(R.drawable.weishiyongbg);

		}
		holder.tvStatus.setText(talteviaYouHui.getStatus());
		holder.tvSource.setText("使用来源："+talteviaYouHui.getSource());
		holder.tvYouxiaoqi.setText("有效期：" + talteviaYouHui.getYouxiaoqi());
		return convertView;
	}

	private final class ViewHolder {
		public TextView tvBianhao;
		public TextView tvMoney;
		public TextView tvStatus;
		public TextView tvSource;
		public TextView tvYouxiaoqi;
		public VerticalTextView tvLingquriqi;
	}
}
