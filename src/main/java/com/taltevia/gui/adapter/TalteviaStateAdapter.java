/*
 * Lists TalteviaDistrict names in a single row layout and returns the tapped district to the
 * owning fragment. Each bind replaces the row's click listener so it reads the current position.
 * The click builds a Bundle with name, name_index and indexFragment 0 and passes it to
 * onTalteviaFragmentBackLister, the same callback TalteviaCommonAdapter calls with indexFragment 1
 * and 2.
 */
package com.taltevia.gui.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taltevia.gui.MainActivity;
import com.taltevia.gui.R;
import com.taltevia.gui.UI.Profile.TalteviaEditProfileFragment;
import com.taltevia.gui.bean.TalteviaDistrict;

import java.util.List;

public class TalteviaStateAdapter extends BaseAdapter {
	private Context context;
	private List<TalteviaDistrict> talteviaDistricts;
	private LayoutInflater inflater;
	private Fragment fragment;

	public TalteviaStateAdapter(Context context,
			List<TalteviaDistrict> talteviaDistricts, Fragment fragment) {
		this.context = context;
		this.fragment = fragment;
		this.talteviaDistricts = talteviaDistricts;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return talteviaDistricts.size();
	}

	@Override
	public Object getItem(int position) {
		return talteviaDistricts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.hardastatelistitem, null);
			holder.textView = (TextView) convertView.findViewById(R.id.tvState);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();
		holder.textView.setText(talteviaDistricts.get(position).getDistrictName());
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (context instanceof MainActivity) {
					// The back stack is popped before the result is delivered, and only when the
					// context is a MainActivity.
					((MainActivity) context).getSupportFragmentManager().popBackStack();
					Bundle bundle = new Bundle();
					bundle.putString("name",
							talteviaDistricts.get(position).getDistrictName());
					bundle.putInt("name_index",
							talteviaDistricts.get(position).getDistrictIndex());
					// indexFragment 0 sets this pick apart from the country and city picks. Unlike
					// those, this Bundle carries the district index, and nothing is written to
					// TalteviaRecordCache.
					bundle.putInt("indexFragment", 0);
					// Any other fragment type receives nothing.
					if (fragment instanceof TalteviaEditProfileFragment)
						((TalteviaEditProfileFragment) fragment)
								.onTalteviaFragmentBackLister(bundle);
				}
			}
		});
		return convertView;
	}

	private final class ViewHolder {
		TextView textView;
	}
}
