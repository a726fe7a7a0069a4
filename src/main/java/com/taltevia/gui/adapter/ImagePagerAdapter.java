/*
 * Pages a banner carousel by pairing each prebuilt view in mList with the HomeBannerBean at the
 * same index in listUrls, so listUrls must be at least getCount() long. instantiateItem loads the
 * banner image into the page's ivImage, attaches the page to the pager and sets a click that opens
 * a web fragment or a details fragment through MainActivity. The object returned for a page is the
 * view itself, which is why isViewFromObject compares by identity.
 */
package com.taltevia.gui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.taltevia.gui.MainActivity;
import com.taltevia.gui.R;
import com.taltevia.gui.UI.Details.TalteviaDetailsFragment;
import com.taltevia.gui.UI.common.TalteviaCommonWebFragment;
import com.taltevia.gui.bean.HomeBannerBean;
import com.taltevia.gui.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ImagePagerAdapter extends PagerAdapter {

	private List<View> mList;
	private List<HomeBannerBean> listUrls;
	private Context context;
	private DisplayImageOptions options;

	public ImagePagerAdapter(Context context, List<View> views, List<HomeBannerBean> listUrls) {
		this.context = context;
		mList = views;
		this.listUrls = listUrls;
		// Banner images are cached on disk only and decoded as RGB_565; the mengban drawable shows
		// while loading, on failure and for an empty URL.
		options = new DisplayImageOptions.Builder()
				.cacheInMemory(false).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.showStubImage(R.drawable.mengban)
				.showImageOnFail(R.drawable.mengban)
				.showImageForEmptyUri(R.drawable.mengban).build();
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(mList.get(position));
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View v = mList.get(position);
		ImageView iv = (ImageView) v.findViewById(R.id.ivImage);
		ImageLoader.getInstance().displayImage(
				listUrls.get(position).getUrl(), iv, options);
		final String id = listUrls.get(position).getId();
		// Removing the view first keeps addView from throwing when the same view is still attached
		// to the container from an earlier instantiate.
		container.removeView(mList.get(position));
		container.addView(mList.get(position));
		
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty id gives no navigation. An id containing "http:" opens the web fragment
				// and any other id opens the details fragment, both under the itemID key. Nothing
				// happens unless context is a MainActivity.
				if (!Utils.isEmpty(id)) {
					if (id.contains("http:")) {
						TalteviaCommonWebFragment fragment = new TalteviaCommonWebFragment();
						Bundle bundle = new Bundle();
						bundle.putString("itemID", id);
						fragment.setArguments(bundle);
						if (context instanceof MainActivity) {
							((MainActivity) context).switchContent(fragment,
									true);
						}
					} else {
						TalteviaDetailsFragment fragment = new TalteviaDetailsFragment();
						Bundle bundle = new Bundle();
						bundle.putString("itemID", id);
						fragment.setArguments(bundle);
						if (context instanceof MainActivity) {
							((MainActivity) context).switchContent(fragment,
									true);
						}
					}
				}
			}

		});		
		return mList.get(position);
	}


}
