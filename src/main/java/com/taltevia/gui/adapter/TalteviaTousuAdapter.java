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

/**
 * Expandable list where at most the row at indexItem can show its content; every other row is
 * collapsed on bind.
 */
public class TalteviaTousuAdapter extends BaseAdapter {
	private LayoutInflater layoutInflater;
	private List<NearBean> beans;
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
		// The selected row flips its current visibility on each bind, so rebinding it without a
		// tap, such as on scroll, also toggles it; a recycled view carries over the state it had.
		if (position == indexItem) {
			if (holder.viewContent.getVisibility() == View.VISIBLE) {
				holder.ivImage.setBackgroundResource(R.drawable.sarfds);
				holder.viewContent.setVisibility(View.GONE);
			} else {
				holder.ivImage.setBackgroundResource(R.drawable.indsaf);
				holder.viewContent.setVisibility(View.VISIBLE);
			}
		} else {
			holder.ivImage.setBackgroundResource(R.drawable.sarfds);
			holder.viewContent.setVisibility(View.GONE);
		}
		// Tapping the button selects this row and redraws the list, which toggles it open or
		// closed.
		holder.llButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				updateView(position);
			}
		});
		NearBean bean = beans.get(position);
		// The time label is filled from getAddress, the order from getDistance and the content
		// from getGender.
		holder.tvTime.setText("时间：" + bean.getAddress());
		holder.tvOrder.setText(bean.getDistance());
		holder.tvContent.setText(bean.getGender());
		return convertView;
	}

	/**
	 * Setting an index outside 0 to count minus 1, such as -1, leaves every row collapsed.
	 */
	protected synchronized void updateView(int index) {
		indexItem = index;
		notifyDataSetChanged();
	}

	private final class ViewHolder {
		ImageView ivImage;
		TextView tvContent, tvOrder, tvTime;
		View viewContent, llButton;
	}
}
