/*
 * Binds each Item, cast to HomeItemBeanComband, to one row that shows two entries side by side: a
 * left image with its text and a right image with its text. Images load through the shared
 * ImageLoader with one set of options built in the constructor. Rows reuse their views through the
 * ViewHolder kept in each view's tag.
 */
package com.taltevia.gui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltevia.gui.R;
import com.taltevia.gui.bean.HomeItemBeanComband;
import com.taltevia.gui.bean.Item;
import com.taltevia.gui.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class TalteviaGerenAdapter extends BaseAdapter {

	private LayoutInflater vi;
	private List<Item> items;
	private DisplayImageOptions optionsMenban;

	public TalteviaGerenAdapter(Context context, List<Item> items) {
		this.items = items;
		vi = LayoutInflater.from(context);
		// Images are cached in memory and on disk and decoded as RGB_565. The mengban drawable is
		// shown while an image loads, when it fails and when the URI is empty.
		optionsMenban = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
				.showStubImage(R.drawable.mengban).showImageOnFail(R.drawable.mengban)
				.showImageForEmptyUri(R.drawable.mengban).build();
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
		ViewHolder viewHolder;
		final Item item = items.get(position);
		if (convertView == null) {
			viewHolder = new ViewHolder();
			// Inflating against parent without attaching keeps the layout params that the row's
			// root declares.
			convertView = vi.inflate(R.layout.gerenitem, parent, false);
			viewHolder.imageView = (ImageView) convertView.findViewById(R.id.ivPost);
			viewHolder.tvMiaoshu = (TextView) convertView.findViewById(R.id.tvMiaoshu);
			viewHolder.viewSec = convertView.findViewById(R.id.viewSec);
			viewHolder.imageViewSec = (ImageView) convertView.findViewById(R.id.ivPostSec);
			viewHolder.tvMiaoshuSec = (TextView) convertView.findViewById(R.id.tvMiaoshuSec);
			viewHolder.imageViewSec.setBackgroundResource(R.drawable.mengban);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Every item must be a HomeItemBeanComband, or this cast throws.
		HomeItemBeanComband ei = (HomeItemBeanComband) item;

		ImageLoader.getInstance().displayImage(ei.getBeanLeft().getImageUrl(),
				viewHolder.imageView, optionsMenban);
		viewHolder.tvMiaoshu.setText(ei.getBeanLeft().getMiaoshu());
		// An empty right image URL hides the right half with INVISIBLE rather than GONE, so it
		// keeps its space in the row. Its earlier text and image are left in place, just hidden.
		if (Utils.isEmpty(ei.getBeanRight().getImageUrl())) {
			viewHolder.imageViewSec.setBackgroundResource(R.drawable.mengban);
			viewHolder.viewSec.setVisibility(View.INVISIBLE);
		} else {
			viewHolder.viewSec.setVisibility(View.VISIBLE);
			viewHolder.tvMiaoshuSec.setText(ei.getBeanRight().getMiaoshu());
			ImageLoader.getInstance().displayImage(ei.getBeanRight().getImageUrl(),
					viewHolder.imageViewSec, optionsMenban);
		}
		return convertView;
	}

	private final class ViewHolder {
		ImageView imageView, imageViewSec;
		TextView tvMiaoshu, tvMiaoshuSec;
		View viewSec;
	}
}
