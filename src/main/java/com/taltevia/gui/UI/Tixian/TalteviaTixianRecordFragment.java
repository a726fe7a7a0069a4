/*
 * Lists the withdrawal records carried in the BindInfo passed under "acountInfo", with no request
 * of its own. onCreate reads the arguments, onCreateView inflates a fresh view each time, and
 * initView fills it: an empty list shows the no-record text instead of the ListView, and otherwise
 * an adapter over the records fills the list.
 */
package com.taltevia.gui.UI.Tixian;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.taltevia.gui.R;
import com.taltevia.gui.UI.TalteviaBaseFragment;
import com.taltevia.gui.adapter.TalteviaTixianAdapter;
import com.taltevia.gui.bean.BindInfo;

public class TalteviaTixianRecordFragment extends TalteviaBaseFragment {

	private BindInfo bindInfo =null;
	private TextView tvNoRecord;

	private ListView lvList;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = getActivity();
		bindInfo = (BindInfo) getArguments().getSerializable("acountInfo");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.hardatixianrecord, null);
		initView(view);

		return view;
	}

	private void initView(View view) {
		tvNoRecord=(TextView) view.findViewById(R.id.tvind);
		lvList = (ListView) view.findViewById(R.id.lvList);
	
		// A transparent selector keeps rows from highlighting when they are pressed.
		lvList.setSelector(new ColorDrawable(Color.TRANSPARENT));
		view.findViewById(R.id.btBack).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						getFragmentManager().popBackStack();
					}
				});
		// getTixianRecords() must not be null; exactly one of the text and the list ends up
		// visible.
		if(bindInfo.getTixianRecords().size()==0){
			tvNoRecord.setVisibility(View.VISIBLE);
			lvList.setVisibility(View.GONE);
		}else{
			tvNoRecord.setVisibility(View.GONE);
			lvList.setVisibility(View.VISIBLE);
			TalteviaTixianAdapter adapter=new TalteviaTixianAdapter(context,bindInfo.getTixianRecords());
			lvList.setAdapter(adapter);
		}
	}
}
