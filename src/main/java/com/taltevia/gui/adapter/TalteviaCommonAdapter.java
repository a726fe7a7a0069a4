/*
 * Feeds a ListView of district rows mixed with title rows and lets the user pick a district.
 * getView inflates a separate layout for each of the two view types. A tap on a district row runs
 * updateInfo, which stores the choice in TalteviaRecordCache and passes a Bundle back to the
 * owning fragment; indexList decides whether the pick counts as a country or a city. getSections
 * scans every row once to build the letter sections and the two maps that getPositionForSection
 * and getSectionForPosition read, so it has to run before either lookup.
 */
package com.taltevia.gui.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.taltevia.gui.MainActivity;
import com.taltevia.gui.R;
import com.taltevia.gui.UI.Profile.TalteviaEditProfileFragment;
import com.taltevia.gui.bean.TalteviaDistrict;
import com.taltevia.gui.bean.TalteviaDistrictTitle;
import com.taltevia.gui.bean.Item;
import com.taltevia.gui.sharepreferences.TalteviaRecordCache;
import com.taltevia.gui.utils.PinyinUtils;

import java.util.ArrayList;
import java.util.List;

import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class TalteviaCommonAdapter extends BaseAdapter implements SectionIndexer {
	/**
	 * View-type ids are 0 for title rows and 1 for district rows. They must stay below
	 * getViewTypeCount, which is 2, to fit the ListView's recycling range.
	 */
	private final int TYPE1 = 0;
	private final int TYPE2 = 1;
	private Context context;
	private List<Item> items;
	private LayoutInflater inflater;
	private Fragment fragment;
	private TalteviaRecordCache recordCache;
	/**
	 * Chooses the branch in updateInfo: 0 records a country and 1 a city. Any other value delivers
	 * a Bundle with no keys.
	 */
	private int indexList;

	/**
	 * Filled only by getSections: one maps a section index to the first row of that section, the
	 * other maps a row to its section index.
	 */
	private SparseIntArray positionOfSection;
	private SparseIntArray sectionOfPosition;

	public TalteviaCommonAdapter(Context context, List<Item> items,
			int indexList, Fragment fragment) {
		this.context = context;
		this.items = items;
		this.fragment = fragment;
		this.indexList = indexList;
		inflater = LayoutInflater.from(context);
		this.recordCache = new TalteviaRecordCache(context);
	}

	/**
	 * Title rows must be TalteviaDistrictTitle and all others TalteviaDistrict, or the casts in getView
	 * and getSections throw.
	 */
	@Override
	public int getItemViewType(int position) {
		if (items.get(position).isTitle())
			return TYPE1;
		return TYPE2;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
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
	public View getView(final int position, View convertView, ViewGroup parent) {

		// The ListView only hands back a convertView of the same view type, so the tag cast in
		// each branch matches that branch's holder class.
		if (getItemViewType(position) == TYPE1) {
			ViewHolderTitle holderTitle = null;
			if (convertView == null) {
				holderTitle = new ViewHolderTitle();
				convertView = inflater.inflate(R.layout.hardastatelistitemttitle, null);
				holderTitle.textView = (TextView) convertView.findViewById(R.id.tvStateTitle);
				convertView.setTag(holderTitle);
			} else
				holderTitle = (ViewHolderTitle) convertView.getTag();
			TalteviaDistrictTitle districtTitle = (TalteviaDistrictTitle) items.get(position);
			holderTitle.textView.setText(districtTitle.getTitle());
		} else {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.hardastatelistitem, null);
				holder.textView = (TextView) convertView.findViewById(R.id.tvState);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();
			TalteviaDistrict district = (TalteviaDistrict) items.get(position);
			holder.textView.setText(district.getDistrictName());
			// A new listener is set on every bind so that a recycled row reports the position it
			// shows now, not the one it was first bound to.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					updateInfo(position);
				}
			});
		}
		return convertView;
	}

	/**
	 * Pops the back stack before building the result, then hands the bundle to the fragment only
	 * if it is a TalteviaEditProfileFragment; nothing happens outside MainActivity.
	 */
	private void updateInfo(int position) {
		if (context instanceof MainActivity) {
			((MainActivity) context).getSupportFragmentManager()
					.popBackStack();
			Bundle bundle = new Bundle();
			// indexFragment tells the receiver which field the name fills: 1 for a country, 2 for
			// a city. Only the name travels in the Bundle; the name and the index both go to the
			// cache.
			switch (indexList) {
			case 0:
				bundle.putInt("indexFragment", 1);
				String countryName = ((TalteviaDistrict) items.get(position)).getDistrictName();
				int countryIndex = ((TalteviaDistrict) items.get(position)).getDistrictIndex();
				bundle.putString("name", countryName);
				recordCache.setRecordCountry(countryName);
				recordCache.setRecordCountryIndex(countryIndex);
				break;
			case 1:
				bundle.putInt("indexFragment", 2);
				String cityName = ((TalteviaDistrict) items.get(position)).getDistrictName();
				int cityIndex = ((TalteviaDistrict) items.get(position)).getDistrictIndex();
				bundle.putString("name", cityName);
				recordCache.setRecordCity(cityName);
				recordCache.setRecordCityIndex(cityIndex);
				break;
			}
			if (fragment instanceof TalteviaEditProfileFragment)
				((TalteviaEditProfileFragment) fragment)
						.onTalteviaFragmentBackLister(bundle);
		}
	}

	private final class ViewHolderTitle {
		TextView textView;
	}

	private final class ViewHolder {
		TextView textView;
	}

	@Override
	public Object[] getSections() {
		// Stays null if pinyin conversion throws, and null is then what the indexer returns.
		String[] names = null;

		try {
			positionOfSection = new SparseIntArray();
			sectionOfPosition = new SparseIntArray();
			int count = this.getCount();
			List<String> list = new ArrayList<String>();
			// The list is seeded with "A" as section 0, starting at row 0. The first row therefore
			// opens a new section only when its letter is not A.
			list.add("A");
			positionOfSection.put(0, 0);
			sectionOfPosition.put(0, 0);
			for (int i = 0; i < count; i++) {
				Item item = (Item) getItem(i);
				String c = "";
				if (item.isTitle())
					c = ((TalteviaDistrictTitle) item).getTitle();
				else
					c = ((TalteviaDistrict) item).getDistrictName();
				// first pinyin letter of the entry decides its section
				String first = PinyinUtils.chineneToSpell(c).substring(0, 1).toUpperCase();
				// A section starts only when the letter differs from the last one added, so rows
				// must be sorted by first letter. With rows starting A, A, C the list becomes [A,
				// C], positionOfSection maps 1 to row 2, and sectionOfPosition maps rows 0, 1 and
				// 2 to sections 0, 0 and 1.
				int size = list.size() - 1;
				if (list.get(size) != null && !list.get(size).equals(first)) {
					list.add(first);
					size++;
					positionOfSection.put(size, i);
				}
				sectionOfPosition.put(i, size);
			}

			names = new String[list.size()];
			list.toArray(names);
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			e.printStackTrace();
		}

		return names;
	}

	@Override
	public int getPositionForSection(int section) {
		// SparseIntArray.get returns 0 for a key that was never stored, so an unknown section maps
		// to row 0 and an unknown row to section 0.
		return positionOfSection.get(section);
	}

	@Override
	public int getSectionForPosition(int position) {
		return sectionOfPosition.get(position);
	}
}
