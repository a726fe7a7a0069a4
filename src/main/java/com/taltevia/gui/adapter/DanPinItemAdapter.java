/*
 * Binds a list where each entry is a HomeItemBeanComband that pairs two beans into a two-cell row.
 * The left cell always shows the left bean. The right cell shows the right bean, or is hidden when
 * that bean's image URL is empty. Inflated rows are reused through a ViewHolder stored as the view
 * tag. Tapping either cell opens a TalteviaDetailsFragment for its bean when the context is a
 * MainActivity.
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
import com.taltevia.gui.bean.HomeItemBeanComband;
import com.taltevia.gui.bean.Item;
import com.taltevia.gui.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class DanPinItemAdapter extends BaseAdapter {
	private Context context;
	private List<Item> items;
	private LayoutInflater vi;
	
	public DanPinItemAdapter(Context context, List<Item> items) {
		this.context = context;
		this.items = items;

		this.vi = LayoutInflater.from(context);
		
		// Both cells share these options. The mengban drawable shows while loading, on failure and
		// for an empty URI. RGB_565 uses 2 bytes per pixel instead of 4, and images are cached in
		// memory and on disk.
		optionsMenban = new DisplayImageOptions.Builder() 
		.cacheInMemory(true) 
		.cacheOnDisc(true) 
		.bitmapConfig(Bitmap.Config.RGB_565) 
		.showStubImage(R.drawable.mengban) 
		.showImageOnFail(R.drawable.mengban) 
		.showImageForEmptyUri(R.drawable.mengban) 
		.build();
	}

	private DisplayImageOptions optionsMenban;
	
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
	
	private final class ViewHolder {
		View viewOne;
		ImageView imageView;
		TextView tvLocation;
		TextView tvMiaoshu;
		
		View viewSec;
		ImageView imageViewSec;
		TextView tvLocationSec;
		TextView tvMiaoshuSec;
		
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Item item = items.get(position);
		ViewHolder vh;
		// Views are looked up only when a row is first inflated; a recycled row gets its holder
		// back from the tag set below.
		if (convertView == null) {
			vh = new ViewHolder();
			convertView = vi.inflate(R.layout.danpinitem, parent, false);
			vh.viewOne = convertView.findViewById(R.id.viewOne);
			vh.imageView = (ImageView) convertView
					.findViewById(R.id.ivPost);
			vh.tvLocation = (TextView) convertView.findViewById(R.id.tvLocation);
			vh.tvMiaoshu = (TextView) convertView.findViewById(R.id.tvMiaoshu);
			
			
			vh.imageView.setBackgroundResource(R.drawable.mengban);
			
			vh.viewSec = convertView.findViewById(R.id.viewSec);
			vh.imageViewSec = (ImageView) convertView
					.findViewById(R.id.ivPostSec);
			vh.tvLocationSec = (TextView) convertView.findViewById(R.id.tvLocationSec);
			vh.tvMiaoshuSec = (TextView) convertView.findViewById(R.id.tvMiaoshuSec);
			vh.imageViewSec.setBackgroundResource(R.drawable.mengban);

			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		// Every entry must be a HomeItemBeanComband; any other Item subtype makes this cast throw
		// ClassCastException.
		final HomeItemBeanComband ei = (HomeItemBeanComband) item;
		ImageLoader.getInstance().displayImage(ei.getBeanLeft().getImageUrl(),
				vh.imageView, optionsMenban);
		vh.tvLocation.setText(ei.getBeanLeft().getAddress());
		vh.tvMiaoshu.setText(ei.getBeanLeft().getMiaoshu());
		
		// The listener is set again on each bind because a recycled row would otherwise open the
		// bean of the position it showed last.
		vh.viewOne.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TalteviaDetailsFragment talteviaDetailsFragment = new TalteviaDetailsFragment();
				Bundle args = new Bundle();
				args.putString("itemID", ei.getBeanLeft().getId());
				args.putString("location",  ei.getBeanLeft().getAddress());
				talteviaDetailsFragment.setArguments(args);
				// Outside a MainActivity the click does nothing.
				if (context instanceof MainActivity) {
					((MainActivity)context).switchContent(talteviaDetailsFragment, true);
				}
			}
		});
		if (Utils.isEmpty(ei.getBeanRight().getImageUrl())) {
			// 图片url为空,啥也不显示
			
			vh.imageViewSec.setBackgroundResource(R.drawable.mengban);
			// INVISIBLE rather than GONE keeps the right cell's space in the row, so the left cell
			// does not move. The right cell's texts are left as they were, only hidden.
			vh.viewSec.setVisibility(View.INVISIBLE);
		
		}else {
			
			// This must be reset to VISIBLE because a recycled row may have been hidden by the
			// branch above.
			vh.viewSec.setVisibility(View.VISIBLE);
			vh.tvLocationSec.setText(ei.getBeanRight().getAddress());
			vh.tvMiaoshuSec.setText(ei.getBeanRight().getMiaoshu());
			ImageLoader.getInstance().displayImage(ei.getBeanRight().getImageUrl(),
					vh.imageViewSec, optionsMenban);
			
			
			vh.viewSec.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					TalteviaDetailsFragment talteviaDetailsFragment = new TalteviaDetailsFragment();
					Bundle args = new Bundle();
					args.putString("itemID", ei.getBeanRight().getId());
					args.putString("location",  ei.getBeanRight().getAddress());
					talteviaDetailsFragment.setArguments(args);
					if (context instanceof MainActivity) {
						((MainActivity)context).switchContent(talteviaDetailsFragment, true);
					}
				}
			});
			
		}

		return convertView;
	}
}
