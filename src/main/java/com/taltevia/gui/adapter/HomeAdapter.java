/*
 * Feeds a home list whose rows are either section titles or grids of recommended entries, picking
 * the row kind from Item.isTitle(). getItemViewType tells the list which of two recycled layouts a
 * row needs. getView then reuses or inflates that layout, keeps its views in a holder stored as
 * the view tag, and binds the item. Each grid row gets a new TalteviaTuijianItemAdapter over the
 * item's entry list. The item list is held by reference, so refreshData empties the caller's list
 * as well.
 */
package com.taltevia.gui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taltevia.gui.R;
import com.taltevia.gui.bean.HomeItemListBean;
import com.taltevia.gui.bean.HomeTitleBean;
import com.taltevia.gui.bean.Item;
import com.taltevia.gui.view.ExpandGridView;

import java.util.List;

public class HomeAdapter extends BaseAdapter {
	/**
	 * Type ids must lie between 0 and VIEW_TYPE - 1, because the list keeps recycled views in
	 * separate heaps indexed by these ids; adding a third row kind means raising VIEW_TYPE too.
	 */
	private final int TYPE_1 = 0;
	private final int TYPE_2 = 1;
	private final int VIEW_TYPE = 2;

	private List<Item> items;
	private Context context;
	private LayoutInflater vi;

	public HomeAdapter(Context context, List<Item> items) {
		this.context = context;
		this.items = items;
		vi = LayoutInflater.from(context);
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
	public int getViewTypeCount() {
		return VIEW_TYPE;
	}

	/**
	 * Item的item类型 
	 */
	@Override
	public int getItemViewType(int position) {
		Item item = items.get(position);
		if (item.isTitle()) {
			return TYPE_1;
		} else {
			return TYPE_2;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		ViewHolderSection viewHolderSection = null;
		final Item item = items.get(position);
		// The type chosen here decides which holder the view carries and which bean class the item
		// is cast to below; a title item that is not a HomeTitleBean, or a non-title item that is
		// not a HomeItemListBean, throws ClassCastException.
		int type = getItemViewType(position);
		if (convertView == null) {
			switch (type) {
			case TYPE_1:
				viewHolderSection = new ViewHolderSection();
				convertView = vi.inflate(R.layout.book_list_item_section, null);
				viewHolderSection.sectionView = (TextView) convertView
						.findViewById(R.id.tvTuijianTitle);
				convertView.setTag(viewHolderSection);
				break;
			case TYPE_2:
				viewHolder = new ViewHolder();
				convertView = vi.inflate(R.layout.hardatuijianitems, null);
				viewHolder.gridView = (ExpandGridView) convertView
						.findViewById(R.id.gvItems);
				convertView.setTag(viewHolder);
				break;
			}

		} else {
			switch (type) {
			case TYPE_1:
				viewHolderSection = (ViewHolderSection) convertView.getTag();
				break;
			case TYPE_2:
				viewHolder = (ViewHolder) convertView.getTag();
				break;
			}
		}
		switch (type) {
		case TYPE_1:
			HomeTitleBean titleBean = (HomeTitleBean) item;
			viewHolderSection.sectionView.setText(titleBean.getHomeTitle());
			break;
		case TYPE_2:
			HomeItemListBean homeItemListBean = (HomeItemListBean) item;
			// A new adapter is built on every bind, so a recycled grid never keeps entries from
			// the row it showed before.
			TalteviaTuijianItemAdapter adapter =  new TalteviaTuijianItemAdapter(context, homeItemListBean.getHomeItemBeans());
			viewHolder.gridView.setAdapter(adapter);
			break;
		}
		return convertView;
	}

	private static class ViewHolder {
		ExpandGridView gridView;
	}

	private static class ViewHolderSection {
		TextView sectionView;

	}
	
	/**
	 * Clears the shared list in place and notifies observers, so the list redraws empty;
	 * synchronized on this adapter instance.
	 */
	public synchronized void refreshData(){
		items.clear();
		notifyDataSetChanged();
	}
}
