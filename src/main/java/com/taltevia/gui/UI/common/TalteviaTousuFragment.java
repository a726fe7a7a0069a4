/*
 * Shows the entries of one complaint, fetched page by page from /complain/detail using the
 * complainId from the fragment arguments. initView wires the back button and a scroll listener,
 * then loads a page. getData is guarded by a synchronized isLoading flag: it increments
 * indexPageNum, sends that number with the session and complaint ids, and appends each new_info
 * row to one list shown through TalteviaTousuAdapter. The list, adapter and counter are fields, so
 * they carry over when onCreateView builds a new view.
 */
package com.taltevia.gui.UI.common;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.taltevia.gui.R;
import com.taltevia.gui.UI.TalteviaBaseFragment;
import com.taltevia.gui.adapter.TalteviaTousuAdapter;
import com.taltevia.gui.bean.NearBean;
import com.taltevia.gui.http.TalteviaHttpClient;
import com.taltevia.gui.http.TalteviaHttpResponseHandler;
import com.taltevia.gui.sharepreferences.LoginSession;
import com.taltevia.gui.utils.Logcat;
import com.taltevia.gui.view.CustomProgressDialog;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TalteviaTousuFragment extends TalteviaBaseFragment {
	private ListView lvList;
	private Dialog dialog = null;
	private String complainId;
	private TextView tvNodara;
	/**
	 * Last requested page; it is incremented before each request, so the first request sends
	 * pageNum 1 and a rebuilt view continues with the next page.
	 */
	private int indexPageNum = 0;
	private TalteviaTousuAdapter adapter = null;
	private List<NearBean> beans = null;
	private LoginSession loginSession = null;
	/**
	 * Set while a request is pending, so scroll events and a rebuilt view do not start a second
	 * one.
	 */
	private boolean isLoading = false;
	public synchronized void setLoading(boolean isLoading) {
		this.isLoading = isLoading;
	}
	public synchronized boolean isLoading() {
		return isLoading;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		Bundle bundle = getArguments();
		complainId = bundle.getString("complainId");
		loginSession = new LoginSession(context);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.hardatousu, null);
		initView(view);
		return view;
	}
	private void initView(View view) {
		tvNodara = (TextView) view.findViewById(R.id.tvNodara);
		view.findViewById(R.id.btBack).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});
		lvList = (ListView) view.findViewById(R.id.lvList);
		// A view made again shows the adapter kept from the earlier one.
		lvList.setAdapter(adapter);
		lvList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The next page loads once scrolling stops with the last entry shown.
				if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1) {
					getData();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		getData();
	}
	private void getData() {
		// Calls made while a request is pending are ignored rather than queued.
		if (!isLoading()) {
			setLoading(true);
			indexPageNum++;
			if (dialog != null) {
				dialog = null;
			}
			dialog = CustomProgressDialog.createDialog(context);
			RequestParams requestParams = new RequestParams();
			requestParams.put("session_id", loginSession.getLoginSession());
			requestParams.put("pageNum", indexPageNum + "");
			requestParams.put("complain_id", complainId);
			TalteviaHttpClient.get("/complain/detail", requestParams, new TalteviaHttpResponseHandler() {
				@Override
				public void onFailure(Throwable error, String content) {
					super.onFailure(error, content);
					// Loading is reset on failure too, so the next idle scroll at the bottom can
					// try again.
					setLoading(false);
					dialog.dismiss();
				}
				@Override
				public void onSuccess(String content) {
					super.onSuccess(content);
					try {
						Logcat.i("TAG", "=---------"+content);
						setLoading(false);
						dialog.dismiss();
						JSONObject jsonObject = new JSONObject(content);
						// Code 1 means success; otherwise the server's msg is shown as a toast.
						if (jsonObject.getInt("code") == 1) {
							JSONObject dataObject = jsonObject.getJSONObject("data");
							JSONArray jsonArray = dataObject.getJSONArray("new_info");
							if (beans == null) {
								beans = new ArrayList<NearBean>();
							}
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject object = jsonArray.getJSONObject(i);
								NearBean bean = new NearBean();
								// NearBean fields are reused: addtime in address, order_id in
								// distance, content in gender, as TalteviaTousuAdapter reads them.
								bean.setAddress(object.getString("addtime"));
								bean.setDistance(object.getString("order_id"));
								bean.setGender(object.getString("content"));
								beans.add(bean);
							}
							// The no-data text shows only while no page so far has held a row; for
							// example, an empty second page after ten rows keeps the list visible.
							if (beans.size() == 0) {
								tvNodara.setVisibility(View.VISIBLE);
								lvList.setVisibility(View.GONE);
							} else {
								tvNodara.setVisibility(View.GONE);
								lvList.setVisibility(View.VISIBLE);
							}
							// The adapter wraps the same beans list, so later pages only need
							// notifyDataSetChanged.
							if (adapter == null) {
								adapter = new TalteviaTousuAdapter(context, beans, 0);
								lvList.setAdapter(adapter);
							} else {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
}
