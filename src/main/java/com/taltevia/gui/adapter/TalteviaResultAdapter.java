/*
 * Binds each HomeItemBean to a result row that shows an image, the review count, the price per
 * person, a duration, a description, an address and a flag label. Rows reuse their views through
 * the ViewHolder tag, and every bind replaces the row's click listener.
 */
package com.taltevia.gui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltevia.gui.MainActivity;
import com.taltevia.gui.R;
import com.taltevia.gui.UI.Details.TalteviaDetailsFragment;
import com.taltevia.gui.bean.HomeItemBean;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Shows search results and opens TalteviaDetailsFragment for the tapped item's id.
 */
public class TalteviaResultAdapter extends BaseAdapter {

	private Context context;
	private List<HomeItemBean> itemBeans;
	private LayoutInflater layoutInflater;
	private DisplayImageOptions options;

	public TalteviaResultAdapter(Context context, List<HomeItemBean> itemBeans) {
		this.context = context;
		this.itemBeans = itemBeans;
		this.layoutInflater = LayoutInflater.from(context);
		// Same image options as the other list adapters: memory and disk cache, RGB_565, and
		// mengban for loading, failure and an empty URI.
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
				.showStubImage(R.drawable.mengban).showImageOnFail(R.drawable.mengban)
				.showImageForEmptyUri(R.drawable.mengban).build();
	}

	@Override
	public int getCount() {
		return itemBeans.size();
	}

	@Override
	public Object getItem(int position) {
		return itemBeans.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.hardaresultitem, null);
			viewHolder.ivImage = (ImageView) convertView.findViewById(R.id.ivImage);
			viewHolder.tvTuijian = (TextView) convertView.findViewById(R.id.tvTuijian);
			viewHolder.tvLvMiaoshu = (TextView) convertView.findViewById(R.id.tvLvMiaoshu);
			viewHolder.tvTianshu = (TextView) convertView.findViewById(R.id.tvTianshu);
			viewHolder.tvPingjia = (TextView) convertView.findViewById(R.id.tvPingjia);
			viewHolder.tvAddress = (TextView) convertView.findViewById(R.id.tvAddress);
			viewHolder.tvPrice = (TextView) convertView.findViewById(R.id.tvPrice);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		final HomeItemBean itemBean = itemBeans.get(position);
		ImageLoader.getInstance().displayImage(itemBean.getImageUrl(),
				viewHolder.ivImage, options);
		// The review count and the price are wrapped in fixed Chinese labels around the bean's
		// values.
		viewHolder.tvPingjia.setText("评价：" + itemBean.getTextName() + "条");
		viewHolder.tvPrice.setText("￥" + itemBean.getJiage() + " /人");

		// FuwuDanWei 2 shows Tianshu as a number of hours; any other value shows it as a number of
		// days.
		if (itemBean.getFuwuDanWei() == 2)//service
			viewHolder.tvTianshu.setText("服务时长：" + itemBean.getTianshu() + " 小时");
		else//tour
			viewHolder.tvTianshu.setText("行程天数：" + itemBean.getTianshu() + " 天");
		viewHolder.tvLvMiaoshu.setText(itemBean.getMiaoshu());
		viewHolder.tvAddress.setText(itemBean.getAddress());
		// The flag arrives as text in AvartarUrl and must parse as an int. Only the value 1 shows
		// tvTuijian; otherwise GONE frees its space.
		int tuijianValue = Integer.parseInt(itemBean.getAvartarUrl());
		if (tuijianValue == 1)
			viewHolder.tvTuijian.setVisibility(View.VISIBLE);
		else
			viewHolder.tvTuijian.setVisibility(View.GONE);
		// The id is captured at bind time, and the listener is replaced on every bind, so a
		// recycled row opens the item it shows now.
		final String id = itemBean.getId();
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TalteviaDetailsFragment fragment = new TalteviaDetailsFragment();
				Bundle bundle = new Bundle();
				bundle.putString("itemID", id);
				fragment.setArguments(bundle);
				// Outside MainActivity the tap builds the fragment and does nothing more.
				if (context instanceof MainActivity)
					((MainActivity) context).switchContent(fragment, true);
			}
		});
		return convertView;
	}

	private final class ViewHolder {
		ImageView ivImage;
		TextView tvTuijian, tvLvMiaoshu, tvTianshu, tvPingjia, tvAddress, tvPrice;
	}
}
