/*
 * Fills the grid inside a home recommendation row, one book_list_empty cell per HomeItemBean. Each
 * cell loads a post image and an avatar through ImageLoader, shows the address and Miaoshu text,
 * and on click opens TalteviaDetailsFragment with the item's id and address. HomeAdapter builds a
 * new instance every time it binds a grid row, so this adapter keeps no state between binds beyond
 * its list.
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
import com.taltevia.gui.view.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class TalteviaTuijianItemAdapter extends BaseAdapter {

	private List<HomeItemBean> items;
	private LayoutInflater layoutInflater;
	private Context context;
	private DisplayImageOptions options;
	/**
	 * optionsMenban serves the post image with the mengban placeholder, and options serves the
	 * avatar with default_femal. Both cache on disk only and decode as RGB_565.
	 */
	private DisplayImageOptions optionsMenban;

	public TalteviaTuijianItemAdapter(Context context, List<HomeItemBean> items) {
		this.items = items;
		this.context = context;
		layoutInflater = LayoutInflater.from(context);
		optionsMenban = new DisplayImageOptions.Builder()
				.cacheInMemory(false).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.showStubImage(R.drawable.mengban)
				.showImageOnFail(R.drawable.mengban)
				.showImageForEmptyUri(R.drawable.mengban).build();
		options = new DisplayImageOptions.Builder()
		.cacheInMemory(false).cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.showStubImage(R.drawable.default_femal)
		.showImageOnFail(R.drawable.default_femal)
		.showImageForEmptyUri(R.drawable.default_femal).build();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			// With a null parent the inflater does not apply the root's layout parameters from the
			// XML.
			convertView = layoutInflater.inflate(R.layout.book_list_empty, null);
			viewHolder.imageView = (ImageView)convertView.findViewById(R.id.ivPost);
			viewHolder.tvLocation = (TextView) convertView.findViewById(R.id.tvLocation);
			viewHolder.ivAvartar = (CircleImageView)convertView.findViewById(R.id.ivAvartar);
			viewHolder.tvMiaoshu = (TextView) convertView.findViewById(R.id.tvMiaoshu);
			convertView.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		// ei is final so the listener reads this position's bean when clicked; unlike the banner
		// click, the bundle carries location as well as itemID.
		final HomeItemBean ei = items.get(position);
		// Both images are requested on every bind, so a recycled cell does not keep the last
		// cell's picture; an empty URL shows that option set's placeholder.
		ImageLoader.getInstance().displayImage(ei.getImageUrl(), viewHolder.imageView, optionsMenban);
		ImageLoader.getInstance().displayImage(ei.getAvartarUrl(), viewHolder.ivAvartar, options);	
		viewHolder.tvLocation.setText(ei.getAddress());
		viewHolder.tvMiaoshu.setText(ei.getMiaoshu());
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                TalteviaDetailsFragment fragment = new TalteviaDetailsFragment();
				
				Bundle bundle = new Bundle();
				bundle.putString("itemID",ei.getId());
				bundle.putString("location",ei.getAddress());
				fragment.setArguments(bundle);
				if (context instanceof MainActivity) {
					((MainActivity) context).switchContent(fragment, true);
				}				
			}
		});
		return convertView;
	}

	private static class ViewHolder {
		ImageView imageView;
		CircleImageView ivAvartar;
		TextView tvLocation;
		TextView tvMiaoshu;

	}
}
