/*
 * Adapter for review rows drawn from NearBean objects, whose fields carry review data as the class
 * comment describes. Rows are recycled through a ViewHolder. The avatar loads through ImageLoader
 * with shared options, or falls back to a placeholder picked by gender when there is no URL.
 */
package com.taltevia.gui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.taltevia.gui.R;
import com.taltevia.gui.bean.NearBean;
import com.taltevia.gui.utils.Utils;
import com.taltevia.gui.view.CircleImageView;

import java.util.List;

/**
 * Review rows. The beans carry review data in reused fields: avartarUrl the reviewer's picture,
 * address the reviewer's name, distance the text, gender ("2" female) and name the time.
 */
public class TalteviaPinjiaAdapter extends BaseAdapter {
	private List<NearBean> beans;
	private LayoutInflater layoutInflater;
	private DisplayImageOptions options;

	public TalteviaPinjiaAdapter(Context context, List<NearBean> beans) {
		this.beans = beans;
		this.layoutInflater = LayoutInflater.from(context);
		// Built once and shared by all rows: cached on disk, decoded as RGB_565, and default_male
		// on a failed load whatever the gender.
		options = new DisplayImageOptions.Builder().cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565).showImageOnFail(R.drawable.default_male).build();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// The views are looked up once per inflated row and reused through the tag afterwards.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.hardapingjiaitem, null);
			holder.ivAvartar = (CircleImageView) convertView.findViewById(R.id.ivAvartar);
			holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
			holder.tvContent = (TextView) convertView.findViewById(R.id.tvContent);
			holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		NearBean bean = beans.get(position);
		// "2" picks the female placeholder; any other value, null included, picks the male one.
		int placeholder = "2".equals(bean.getGender()) ? R.drawable.default_femal
				: R.drawable.default_male;
		if (Utils.isEmpty(bean.getAvartarUrl())) {
			// cancel a load still running for a recycled row before showing the placeholder
			ImageLoader.getInstance().cancelDisplayTask(holder.ivAvartar);
			holder.ivAvartar.setImageResource(placeholder);
		} else {
			// A URL that is present loads with the shared options; a failed load falls back to the
			// options' fail image, not the gender placeholder.
			ImageLoader.getInstance().displayImage(bean.getAvartarUrl(), holder.ivAvartar, options);
		}
		holder.tvName.setText(bean.getAddress());
		holder.tvContent.setText(bean.getDistance());
		holder.tvTime.setText(bean.getName());
		return convertView;
	}

	private final class ViewHolder {
		CircleImageView ivAvartar;
		TextView tvName, tvContent, tvTime;
	}
}
