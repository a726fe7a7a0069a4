/*
 * Adapter for search suggestion rows, one TalteviaTixian each, showing the value of getStattus. A
 * tap passes the row's suggestion back to the owning search fragment's updateView.
 */
package com.taltevia.gui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taltevia.gui.R;
import com.taltevia.gui.UI.search.TalteviaSearchFragment;
import com.taltevia.gui.bean.TalteviaTixian;

import java.util.List;

/**
 * Search suggestion rows: each shows the suggestion's name (getStattus); a tap hands the
 * suggestion to the search fragment's updateView.
 */
public class TalteviaSuggestionAdapter extends BaseAdapter {
	private TalteviaSearchFragment fragment;
	private List<TalteviaTixian> suggestions;

	public TalteviaSuggestionAdapter(TalteviaSearchFragment fragment,
			List<TalteviaTixian> suggestions) {
		this.fragment = fragment;
		this.suggestions = suggestions;
	}

	@Override
	public int getCount() {
		return suggestions.size();
	}

	@Override
	public Object getItem(int position) {
		return suggestions.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflating against the parent with attachToRoot false keeps the row layout's own
			// layout parameters.
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.hardasuggestionitem, parent, false);
		}
		final TalteviaTixian suggestion = suggestions.get(position);
		((TextView) convertView.findViewById(R.id.tvName)).setText(suggestion.getStattus());
		// Set again on every bind so a recycled row reports its current suggestion.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fragment.updateView(suggestion);
			}
		});
		return convertView;
	}
}
