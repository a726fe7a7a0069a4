/*
 * Binds a list of nearby users, one near_item row per NearBean, reusing recycled rows through a
 * ViewHolder kept as the view tag. Each row shows an avatar, name, address, distance and Qianming
 * text. Tapping a row opens TalteviaUserNewFragment for that user's id through
 * MainActivity.switchContent.
 */
package com.taltevia.gui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taltevia.gui.MainActivity;
import com.taltevia.gui.R;
import com.taltevia.gui.UI.User.TalteviaUserNewFragment;
import com.taltevia.gui.bean.NearBean;
import com.taltevia.gui.utils.Utils;
import com.taltevia.gui.view.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class NearAdapter extends BaseAdapter {

	private Context context;
	private List<NearBean> beans;
	private LayoutInflater inflater;
	private DisplayImageOptions options;

	public NearAdapter(Context context, List<NearBean> beans) {
		this.context = context;
		this.beans = beans;
		this.inflater = LayoutInflater.from(context);
		// This adapter caches avatars in memory as well as on disk, unlike the banner and grid
		// adapters here; default_femal is the placeholder while loading, on failure and for an
		// empty URL.
		options = new DisplayImageOptions.Builder()
		.cacheInMemory(true).cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.showStubImage(R.drawable.default_femal)
		.showImageOnFail(R.drawable.default_femal)
		.showImageForEmptyUri(R.drawable.default_femal).build();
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
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.near_item, null);
			holder.ivAvartar = (CircleImageView) convertView
					.findViewById(R.id.ivAvartar);
			holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
			holder.tvAddress = (TextView) convertView
					.findViewById(R.id.tvAddress);
			holder.tvDistance = (TextView) convertView
					.findViewById(R.id.tvDistance);
			holder.tvQianming = (TextView) convertView.findViewById(R.id.tvQianming);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		NearBean bean = beans.get(position);
		// uid is final so the click listener below captures this row's id at bind time.
		final String uid = bean.getId();
		// With no avatar URL the image is a local drawable picked by gender: a gender of "2" gives
		// default_femal and any other number gives default_male. A non-numeric gender makes
		// parseInt throw NumberFormatException. Setting an image on both branches also replaces
		// whatever the recycled row showed before.
		if (Utils.isEmpty(bean.getAvartarUrl())) {
			if (Integer.parseInt(bean.getGender()) == 2) {
				holder.ivAvartar.setImageResource(R.drawable.default_femal);
			} else {
				holder.ivAvartar.setImageResource(R.drawable.default_male);
			}
		} else {
			ImageLoader.getInstance().displayImage(bean.getAvartarUrl(),
					holder.ivAvartar, options);
		}
		holder.tvAddress.setText(bean.getAddress());
		holder.tvDistance.setText(bean.getDistance());
		holder.tvName.setText(bean.getName());
		holder.tvQianming.setText(bean.getQianming());
		
		// Each bind replaces the recycled row's previous listener, so a tap always targets the
		// user shown now.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (context instanceof MainActivity) {
					Fragment fragment = new TalteviaUserNewFragment();
					Bundle bundle = new Bundle();
					bundle.putString("uid", uid);
					fragment.setArguments(bundle);
					if (context instanceof MainActivity) {
						((MainActivity) context).switchContent(fragment, true);
					}
				}
			}
		});
		return convertView;
	}

	private final class ViewHolder {
		CircleImageView ivAvartar;
		TextView tvName;
		TextView tvAddress;
		TextView tvDistance;
		TextView tvQianming;
	}
}
