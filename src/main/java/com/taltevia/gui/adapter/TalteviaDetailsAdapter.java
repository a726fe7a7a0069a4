/*
 * Adapter for a list of trip rows, one TalteviaDetails per row, showing the product title. Tapping
 * a row opens TalteviaDetailsFragment with itemID set to the product id, pushed onto the back
 * stack. The tap works only when the adapter's context is MainActivity.
 */
package com.taltevia.gui.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taltevia.gui.MainActivity;
import com.taltevia.gui.R;
import com.taltevia.gui.UI.Details.TalteviaDetailsFragment;
import com.taltevia.gui.bean.TalteviaDetails;

import java.util.List;

/**
 * Trip rows of a provider: each shows the trip title, and a tap opens TalteviaDetailsFragment
 * with itemID = productId.
 */
public class TalteviaDetailsAdapter extends BaseAdapter {
	private Context context;
	private List<TalteviaDetails> details;
	private LayoutInflater layoutInflater;

	public TalteviaDetailsAdapter(Context context, List<TalteviaDetails> details) {
		this.context = context;
		// The list is held by reference, not copied; the caller must call notifyDataSetChanged
		// after changing it.
		this.details = details;
		this.layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return details.size();
	}

	@Override
	public Object getItem(int position) {
		return details.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tvTitle;
		// Row views are inflated only when there is none to recycle.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.hardadetailsitem, null);
		}
		tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
		final TalteviaDetails item = details.get(position);
		tvTitle.setText(item.getProductTitle());
		// The click listener is set again on every bind, so a recycled row opens the trip it now
		// shows, not the one it showed before.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In any other host the tap does nothing.
				if (context instanceof MainActivity) {
					TalteviaDetailsFragment fragment = new TalteviaDetailsFragment();
					Bundle bundle = new Bundle();
					bundle.putString("itemID", item.getProductId());
					fragment.setArguments(bundle);
					((MainActivity) context).switchContent(fragment, true);
				}
			}
		});
		return convertView;
	}
}
