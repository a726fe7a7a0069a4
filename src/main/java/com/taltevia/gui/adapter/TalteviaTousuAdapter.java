/*
 * Shows NearBean rows as an accordion: at most one row, indexItem, shows its content panel and the
 * indsaf icon, while the rest stay collapsed with sarfds. A tap on a row's button goes through
 * updateView, which changes indexItem and calls notifyDataSetChanged. The ListView then rebinds
 * every visible row against the new index.
 */
package com.taltevia.gui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltevia.gui.R;
import com.taltevia.gui.bean.NearBean;

import java.util.List;

public class TalteviaTousuAdapter extends BaseAdapter {
	private LayoutInflater layoutInflater;
	private List<NearBean> beans;
	/**
	 * The row that is open at start comes from the constructor. A value outside the list, such as
	 * -1, starts with every row collapsed.
	 */
	private int indexItem;

	public TalteviaTousuAdapter(Context context, List<NearBean> beans, int index) {
		this.beans = beans;
		this.indexItem = index;
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return beans.size();
	}

	@Override
	public Object getItem(int position) {
		return beans.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.hardatousuitem, null);
			holder.ivImage = (ImageView) convertView.findViewById(R.id.ivImage);
			holder.tvContent = (TextView) convertView.findViewById(R.id.tvContent);
			holder.tvOrder = (TextView) convertView.findViewById(R.id.tvOrder);
			holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
			holder.viewContent = convertView.findViewById(R.id.llView);
			holder.llButton = convertView.findViewById(R.id.llButton);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Only the selected row is open, however often it is bound.
		if (position == indexItem) {
			holder.ivImage.setBackgroundResource(R.drawable.indsaf);
			holder.viewContent.setVisibility(View.VISIBLE);
		} else {
			holder.ivImage.setBackgroundResource(R.drawable.sarfds);
			holder.viewContent.setVisibility(View.GONE);
		}
		// Tapping the button opens this row, or closes it when it is the open one.
		holder.llButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				updateView(position);
			}
		});
		// The bean's Address, Distance and Gender values fill the time, order and content texts,
		// in that pairing.
		NearBean bean = beans.get(position);
		holder.tvTime.setText("时间：" + bean.getAddress());
		holder.tvOrder.setText(bean.getDistance());
		holder.tvContent.setText(bean.getGender());
		return convertView;
	}

	/**
	 * Opens row index, or closes it when it is already open: index -1 leaves every row collapsed.
	 */
	protected synchronized void updateView(int index) {
		// With indexItem 2, tapping row 2 sets it to -1, while tapping row 4 sets it to 4 and row
		// 2 closes on the rebind.
		indexItem = index == indexItem ? -1 : index;
		notifyDataSetChanged();
	}

	private final class ViewHolder {
		ImageView ivImage;
		TextView tvContent, tvOrder, tvTime;
		View viewContent, llButton;
	}
}
