/*
 * Shows one row per TalteviaTixian record, with its time, Zhanghao, Xingming, amount and status in
 * five TextViews. There is no click handling. getView inflates the taltevia_tixian layout only
 * when no recycled view is given, and otherwise reuses the ViewHolder stored in the view's tag.
 */
package com.taltevia.gui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taltevia.gui.R;
import com.taltevia.gui.bean.TalteviaTixian;

import java.util.List;

public class TalteviaTixianAdapter extends BaseAdapter {
	private List<TalteviaTixian> talteviaTixians;
	private LayoutInflater layoutInflater;

	public TalteviaTixianAdapter(Context context, List<TalteviaTixian> talteviaTixians) {
		this.talteviaTixians = talteviaTixians;
		this.layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return talteviaTixians.size();
	}

	@Override
	public Object getItem(int position) {
		return talteviaTixians.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.taltevia_tixian, null);
			holder.tvShjian = (TextView) convertView.findViewById(R.id.tvShjian);
			holder.tvTixianzhanghao = (TextView) convertView.findViewById(R.id.tvTixianzhanghao);
			holder.tvRealName = (TextView) convertView.findViewById(R.id.tvRealName);
			holder.tvTixianjine = (TextView) convertView.findViewById(R.id.tvTixianjine);
			holder.tvStatus = (TextView) convertView.findViewById(R.id.tvStatus);
			convertView.setTag(holder);
		} else {
			// Every view this adapter inflates gets a ViewHolder tag, so this cast holds as long
			// as recycled views come only from this method.
			holder = (ViewHolder) convertView.getTag();
		}
		final TalteviaTixian talteviaTixian = talteviaTixians.get(position);
		holder.tvShjian.setText(talteviaTixian.getTime());
		holder.tvTixianzhanghao.setText(talteviaTixian.getZhanghao());
		holder.tvRealName.setText(talteviaTixian.getXingming());
		// Only the amount gets a currency sign in front; the other fields are shown exactly as the
		// bean returns them.
		holder.tvTixianjine.setText("¥" + talteviaTixian.getJine());
		holder.tvStatus.setText(talteviaTixian.getStattus());
		return convertView;
	}

	private final class ViewHolder {
		TextView tvShjian, tvTixianzhanghao, tvRealName, tvTixianjine, tvStatus;
	}
}
