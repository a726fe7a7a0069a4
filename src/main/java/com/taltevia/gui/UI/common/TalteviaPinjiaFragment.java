/*
 * Pages the reviews of one item from /appraise/ajax_get_appraise_list into three tabs labelled 好评,
 * 中评 and 差评. Each tab has its own ListView, bean list, adapter, page counter and grade value.
 * initView wires the tab buttons and scroll listeners, selects tab 0 and requests its first page.
 * A tab click empties that tab and resets its counter, changeIndex restyles the buttons and shows
 * that tab's list, and getData fetches the next page. One isLoading flag and the shared
 * indexChoose allow one request at a time, and each response also refreshes the grade values and
 * the review counts on the buttons.
 */
package com.taltevia.gui.UI.common;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.taltevia.gui.R;
import com.taltevia.gui.UI.TalteviaBaseFragment;
import com.taltevia.gui.adapter.TalteviaPinjiaAdapter;
import com.taltevia.gui.bean.NearBean;
import com.taltevia.gui.http.TalteviaHttpClient;
import com.taltevia.gui.http.TalteviaHttpResponseHandler;
import com.taltevia.gui.sharepreferences.LoginSession;
import com.taltevia.gui.utils.Logcat;
import com.taltevia.gui.utils.Utils;
import com.taltevia.gui.view.CustomProgressDialog;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TalteviaPinjiaFragment extends TalteviaBaseFragment implements View.OnClickListener {
	/**
	 * Inflated once and kept across onCreateView calls, so the lists, adapters and page counters
	 * stay attached to the same widgets when the view is rebuilt.
	 */
	private View view = null;
	private Button btHaoping, btZhongping, btChaping;
	private ListView listViewHaoping, listViewZhongping, listViewChaping;
	private TextView tvNodata;
	private Dialog dialog = null;
	/**
	 * item_id is sent with every request; grade is an optional filter from the arguments, used
	 * only while it is non-empty and cleared after the first request.
	 */
	private String item_id, grade;
	/**
	 * Last page requested per tab; getData increments before sending, so a tab whose counter is 0
	 * sends pageNum 1, and a tab click sets its counter back to 0.
	 */
	private int pageNumHaoPing = 0, pageNumZhongPing = 0, pageNumChaPing = 0;
	/**
	 * Selected tab, 0, 1 or 2; it picks the counter, grade, bean list, ListView and adapter that
	 * getData and its callbacks use.
	 */
	private int indexChoose = 0;
	private LoginSession loginSession;
	/**
	 * One flag for all three tabs, so a request for one tab blocks requests for the others until
	 * it finishes.
	 */
	private boolean isLoading = false;
	private TalteviaPinjiaAdapter haoPingAdapter = null, zhongPingAdapter = null, chaPingAdapter = null;
	private List<NearBean> beansHaoPing = null, beansZhongPing = null, beansChaPing = null;
	/**
	 * Filled from data.grade (hp, zp, cp) on each successful response and null before the first
	 * one; tabs 1 and 2 send these as their grade parameter.
	 */
	private String gradeHaoPing, gradeZhongPing, gradeChaPing;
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
		item_id = bundle.getString("item_id");
		grade = bundle.getString("grade");
		// Supplies the session_id sent with every request.
		loginSession = new LoginSession(context);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The kept view must be detached from its previous parent before it is returned, because a
		// view can have only one parent.
		if (view == null) {
			view = inflater.inflate(R.layout.hardapingjia, null);
			initView();
		} else {
			ViewGroup parent = (ViewGroup) view.getParent();
			parent.removeView(view);
		}
		return view;
	}

	private void initView() {
		tvNodata = (TextView) view.findViewById(R.id.tvNodata);
		view.findViewById(R.id.btBack).setOnClickListener(this);
		btHaoping = (Button) view.findViewById(R.id.btHaoping);
		btZhongping = (Button) view.findViewById(R.id.btZhongping);
		btChaping = (Button) view.findViewById(R.id.btChaping);
		btZhongping.setOnClickListener(this);
		btHaoping.setOnClickListener(this);
		btChaping.setOnClickListener(this);
		// The three lists share the same behaviour: when scrolling stops with the last row
		// visible, the selected tab asks for its next page.
		listViewHaoping = (ListView) view.findViewById(R.id.lvList);
		listViewHaoping.setSelector(new ColorDrawable(Color.TRANSPARENT));
		listViewHaoping.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {  
					// For example, with 20 rows the last visible position is 19, and 19 + 1 equals
					// the count of 20, so a new page is requested.
					if (view.getLastVisiblePosition() + 1 == view.getCount()) {
						getData(indexChoose);
					}
		        }  
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		listViewZhongping = (ListView) view.findViewById(R.id.lvListA);
		listViewZhongping.setSelector(new ColorDrawable(Color.TRANSPARENT));
		listViewZhongping.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {  
					if (view.getLastVisiblePosition() + 1 == view.getCount()) {
						getData(indexChoose);
					}
		        }  
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		listViewChaping = (ListView) view.findViewById(R.id.lvListB);
		listViewChaping.setSelector(new ColorDrawable(Color.TRANSPARENT));
		listViewChaping.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {  
					if (view.getLastVisiblePosition() + 1 == view.getCount()) {
						getData(indexChoose);
					}
		        }  
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		// Starts on tab 0; the grade from the arguments, if any, applies to this first request.
		indexChoose = 0;
		changeIndex(indexChoose);
		getData(indexChoose);
	}
	
	/**
	 * Requests the next page for a tab. Calls made while a request is pending are ignored, but
	 * indexChoose is still updated; when the pending page was for another tab, it is dropped and
	 * the chosen tab asks for its own.
	 */
	private void getData(int index) {
		indexChoose = index;
		if (!isLoading()) {
			setLoading(true);
			RequestParams requestParams = new RequestParams();
			// Only the chosen tab's counter advances; for example, tab 1 with counter 0 sends
			// pageNum "1".
			if (indexChoose == 0) {
				pageNumHaoPing ++;
				requestParams.put("pageNum", pageNumHaoPing + "");
			} else if (indexChoose == 1) {
				pageNumZhongPing ++;
				requestParams.put("pageNum", pageNumZhongPing + "");
			} else if (indexChoose == 2) {
				pageNumChaPing ++;
				requestParams.put("pageNum", pageNumChaPing + "");
			}
			// A new dialog is created for each request; both callbacks dismiss the one current
			// when they run.
			if (dialog != null) {
				dialog = null;
			}
			dialog = CustomProgressDialog.createDialog(context);
			requestParams.put("session_id", loginSession.getLoginSession());
			requestParams.put("item_id", item_id);
			// Tab 0 prefers the grade passed in the arguments while it is non-empty; tabs 1 and 2
			// use the values from the last response.
			if (indexChoose == 0) {
				if (Utils.isEmpty(grade)) {
					requestParams.put("grade", gradeHaoPing);
				} else {
					requestParams.put("grade", grade);
				}
			} else if (indexChoose == 1) {
				requestParams.put("grade", gradeZhongPing);
			} else if (indexChoose == 2) {
				requestParams.put("grade", gradeChaPing);
			}
			// Clearing grade makes later tab-0 requests, including further pages, send
			// gradeHaoPing instead.
			grade = "";
			TalteviaHttpClient.get("/appraise/ajax_get_appraise_list", requestParams, new TalteviaHttpResponseHandler() {

				@Override
				public void onSuccess(String content) {
					super.onSuccess(content);
					try {
						Logcat.i("TAG", "=---------"+content);
						setLoading(false);
						dialog.dismiss();
						// Loading is reset before this check, so the follow-up getData for the
						// newly chosen tab is not ignored.
						if (index != indexChoose) {
							getData(indexChoose);
							return;
						}
						JSONObject jsonObject = new JSONObject(content);
						// Code 1 means success; any other code shows the server's msg as a toast
						// and adds no rows.
						if (jsonObject.getInt("code") == 1) {
							JSONObject object = jsonObject.getJSONObject("data");
							gradeHaoPing = object.getJSONObject("grade").getString("hp");
							gradeZhongPing = object.getJSONObject("grade").getString("zp");
							gradeChaPing = object.getJSONObject("grade").getString("cp");
							// Button labels show each tab's total from appraise_nums; for example,
							// an hp_nums of 12 gives 好评(12).
							btHaoping.setText("好评(" + object.getJSONObject("appraise_nums").getString("hp_nums") + ")");
							btZhongping.setText("中评(" + object.getJSONObject("appraise_nums").getString("zp_nums") + ")");
							btChaping.setText("差评(" + object.getJSONObject("appraise_nums").getString("cp_nums") + ")");
							JSONArray jsonArray = object.getJSONArray("list");
							// A tab's list is created on its first successful page, and later
							// pages append to it.
							if (indexChoose == 0) {
								if (beansHaoPing == null) {
									beansHaoPing = new ArrayList<NearBean>();
								}
							} else if (indexChoose == 1) {
								if (beansZhongPing == null) {
									beansZhongPing = new ArrayList<NearBean>();
								}
							} else if (indexChoose == 2) {
								if (beansChaPing == null) {
									beansChaPing = new ArrayList<NearBean>();
								}
							}
							// Each row of data.list becomes one NearBean in the chosen tab's list;
							// an empty array adds nothing.
							for (int i = 0; i < jsonArray.length(); i++) {
								NearBean bean = new NearBean();
								JSONObject object2 = jsonArray.getJSONObject(i);
								// NearBean fields are reused for review data: username goes into
								// address, content into distance and addtime into name, matching
								// what TalteviaPinjiaAdapter reads.
								bean.setAvartarUrl(object2.getString("avatar"));
								bean.setAddress(object2.getString("username"));
								bean.setDistance(object2.getString("content"));
								bean.setGender(object2.getString("gender"));
								bean.setName(object2.getString("addtime"));
								if (indexChoose == 0) {
									beansHaoPing.add(bean);
								} else if (indexChoose == 1) {
									beansZhongPing.add(bean);
								} else if (indexChoose == 2) {
									beansChaPing.add(bean);
								}
							}
							// The no-data text is shared by all tabs, so it reflects only the tab
							// just loaded.
							if (indexChoose == 0) {
								if (beansHaoPing.size() == 0) {
									tvNodata.setVisibility(View.VISIBLE);
									listViewHaoping.setVisibility(View.GONE);
								} else {
									tvNodata.setVisibility(View.GONE);
									listViewHaoping.setVisibility(View.VISIBLE);
								}
								// The adapter holds the same list object, so later pages only need
								// notifyDataSetChanged.
								if (haoPingAdapter == null) {
									haoPingAdapter = new TalteviaPinjiaAdapter(context, beansHaoPing);
									listViewHaoping.setAdapter(haoPingAdapter);
								} else {
									haoPingAdapter.notifyDataSetChanged();
								}
							} else if (indexChoose == 1) {
								if (beansZhongPing.size() == 0) {
									tvNodata.setVisibility(View.VISIBLE);
									listViewZhongping.setVisibility(View.GONE);
								} else {
									tvNodata.setVisibility(View.GONE);
									listViewZhongping.setVisibility(View.VISIBLE);
								}
								if (zhongPingAdapter == null) {
									zhongPingAdapter = new TalteviaPinjiaAdapter(context, beansZhongPing);
									listViewZhongping.setAdapter(zhongPingAdapter);
								} else {
									zhongPingAdapter.notifyDataSetChanged();
								}
							} else if (indexChoose == 2) {
								if (beansChaPing.size() == 0) {
									tvNodata.setVisibility(View.VISIBLE);
									listViewChaping.setVisibility(View.GONE);
								} else {
									tvNodata.setVisibility(View.GONE);
									listViewChaping.setVisibility(View.VISIBLE);
								}
								if (chaPingAdapter == null) {
									chaPingAdapter = new TalteviaPinjiaAdapter(context, beansChaPing);
									listViewChaping.setAdapter(chaPingAdapter);
								} else {
									chaPingAdapter.notifyDataSetChanged();
								}
							}
						} else {
							Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				@Override
				public void onFailure(Throwable error, String content) {
					super.onFailure(error, content);
					setLoading(false);
					dialog.dismiss();
					// As in onSuccess, a tab chosen while the request ran gets its own request
					// once this one ends.
					if (index != indexChoose)
						getData(indexChoose);
				}
			});
		}
	}
	
	/**
	 * The selected button gets a blue background and white text, and only its list is shown; any
	 * other index changes nothing but indexChoose.
	 */
	private void changeIndex(int index) {
		indexChoose = index;
		if (index == 0) {
			btHaoping.setBackgroundResource(R.drawable.bluecornerleftbg);
			btHaoping.setTextColor(Color.WHITE);
			btZhongping.setBackgroundResource(0);
			btZhongping.setTextColor(Color.parseColor("#00abfd"));
			btChaping.setBackgroundResource(R.drawable.whitecornerrightbg);
			btChaping.setTextColor(Color.parseColor("#00abfd"));
			listViewHaoping.setVisibility(View.VISIBLE);
			listViewZhongping.setVisibility(View.GONE);
			listViewChaping.setVisibility(View.GONE);
		} else if (index == 1) {
			btHaoping.setBackgroundResource(R.drawable.whitecornerleftbg);
			btHaoping.setTextColor(Color.parseColor("#00abfd"));
			btZhongping.setBackgroundResource(R.drawable.bluepingjiabg);
			btZhongping.setTextColor(Color.WHITE);
			btChaping.setBackgroundResource(R.drawable.whitecornerrightbg);
			btChaping.setTextColor(Color.parseColor("#00abfd"));
			listViewHaoping.setVisibility(View.GONE);
			listViewZhongping.setVisibility(View.VISIBLE);
			listViewChaping.setVisibility(View.GONE);
		} else if (index == 2) {
			btHaoping.setBackgroundResource(R.drawable.whitecornerleftbg);
			btHaoping.setTextColor(Color.parseColor("#00abfd"));
			btZhongping.setBackgroundResource(0);
			btZhongping.setTextColor(Color.parseColor("#00abfd"));
			btChaping.setTextColor(Color.WHITE);
			btChaping.setBackgroundResource(R.drawable.bluecornerrightbg);
			listViewHaoping.setVisibility(View.GONE);
			listViewZhongping.setVisibility(View.GONE);
			listViewChaping.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onClick(View v) {
		// Each tab click restarts that tab: its rows are cleared and its counter reset, so getData
		// asks for page 1 again.
		switch (v.getId()) {
		case R.id.btBack:
			getFragmentManager().popBackStack();
			break;
		case R.id.btHaoping:
			pageNumHaoPing = 0;
			// An existing adapter means its list exists too, since both are created in the same
			// response handler.
			if (haoPingAdapter != null) {
				beansHaoPing.clear();
				haoPingAdapter.notifyDataSetChanged();
			}
			changeIndex(0);
			getData(indexChoose);
			break;
		case R.id.btZhongping:
			if (zhongPingAdapter != null) {
				beansZhongPing.clear();
				zhongPingAdapter.notifyDataSetChanged();
			}
			pageNumZhongPing = 0;
			changeIndex(1);
			getData(indexChoose);
			break;
		case R.id.btChaping:
			if (chaPingAdapter != null) {
				beansChaPing.clear();
				chaPingAdapter.notifyDataSetChanged();
			}
			pageNumChaPing = 0;
			changeIndex(2);
			getData(indexChoose);
			break;

		default:
			break;
		}
	}

}
