/*
 * Shows the signed-in user's orders one page at a time under one of four status filters. initView
 * wires the filter controls and a scroll listener, then loads the first page. Each getData call
 * sends the session, the next page number and a status code to the order endpoint, turns the
 * returned list into TalteviaBookInfo rows and appends them. indexFilter, pageNum, the loading
 * flag and the row list are shared by every path. Choosing a filter resets the page and clears the
 * rows before calling getData, and a response that belongs to an older filter is thrown away in
 * favour of a new request.
 */
package com.taltevia.gui.UI.Order;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.taltevia.gui.MainActivity;
import com.taltevia.gui.R;
import com.taltevia.gui.UI.TalteviaBaseFragment;
import com.taltevia.gui.UI.Login.TalteviaLoginFragment;
import com.taltevia.gui.adapter.TalteviaBookAdapter;
import com.taltevia.gui.bean.TalteviaBookAction;
import com.taltevia.gui.bean.TalteviaBookInfo;
import com.taltevia.gui.http.TalteviaHttpClient;
import com.taltevia.gui.http.TalteviaHttpResponseHandler;
import com.taltevia.gui.interfaces.TalteviaFragmentBackListener;
import com.taltevia.gui.sharepreferences.LoginSession;
import com.taltevia.gui.view.CustomProgressDialog;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Paged list of the user's orders with a filter. Pages are fetched one at a time and appended to
 * talteviaBookInfos, which the adapter shares by reference, so the list must be cleared and the
 * adapter notified rather than replaced.
 */
public class TalteviaBookingListFragment extends TalteviaBaseFragment implements
		View.OnClickListener, TalteviaFragmentBackListener {

	private Dialog progressDialog = null;
	private TextView tvAll, spOrder, tvNoData;
	private LoginSession loginSession = null;
	/**
	 * pageNum is the last page requested, and 0 means none yet, so the next getData asks for page
	 * 1. indexFilter 3 is the "all" choice, sent as status 0; the popup choices 0, 1 and 2 are
	 * sent as status 1, 2 and 3.
	 */
	private int pageNum = 0, indexFilter = 3;
	private ListView lvList;// 列表
	private List<TalteviaBookInfo> talteviaBookInfos = null;
	private TalteviaBookAdapter adapter = null;
	private View view = null, viewBackGround;
	private PopupWindow popupWindow = null;
	/**
	 * Guards getData() against overlapping requests: set while a page is loading.
	 */
	private boolean isLoading = false;

	/**
	 * The flag is read and written only through these synchronized accessors.
	 */
	public synchronized boolean isLoading() {
		return isLoading;
	}

	public synchronized void setLoading(boolean isLoading) {
		this.isLoading = isLoading;
	}

	/**
	 * 创建Fragment：初始化配置；
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		loginSession = new LoginSession(context);
	}

	/**
	 * 复用已创建的视图，先将其从原父容器中移除。
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept in a field and reused on later calls, so the rows, the adapter
		// and the first load from initView happen once per fragment instance.
		if (view == null) {
			view = inflater.inflate(R.layout.taltevia_bookings, null);
			initView(view);
			return view;
		} else {
			// A view can have only one parent, so a reused view is detached from its previous
			// container before it is returned again.
			ViewGroup viewGroup = (ViewGroup) view.getParent();
			viewGroup.removeView(view);
			return view;
		}

	}

	@Override
	public void onDestroy() {
		// the rows' countdown ends with the screen
		if (adapter != null)
			adapter.stopCountDown();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		// context is the activity captured in onCreate; the tab bar is shown only when that
		// activity is MainActivity.
		if (context instanceof MainActivity) {
			// 显示主界面的TabBar
			((MainActivity) context).setTabViewHidden(false);
		}
		MainActivity.setCurrentFragment(this);
		super.onResume();
	}

	/**
	 * 初始化Fragment
	 */
	private void initView(View view) {

		tvAll = (TextView) view.findViewById(R.id.tvAll);
		tvAll.setOnClickListener(this);
		spOrder = (TextView) view.findViewById(R.id.spOrder);
		spOrder.setOnClickListener(this);
		spOrder.setText(getString(R.string.payed));
		// 后退
		view.findViewById(R.id.btBack).setOnClickListener(this);
		tvNoData = (TextView) view.findViewById(R.id.tvNoData);
		viewBackGround = view.findViewById(R.id.lllladsad);
		lvList = (ListView) view.findViewById(R.id.lvList);
		// The next page is requested only when scrolling stops with the last row on screen. For
		// example, with 20 rows, that is last visible position 19 == getCount() - 1. getData's
		// loading guard drops repeats while a page is in flight.
		lvList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 滚动到底部时加载下一页
				if (scrollState == SCROLL_STATE_IDLE) {
					if (view.getLastVisiblePosition() == view.getCount()-1) {
						getData();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		// The list is created once and the adapter holds it by reference, so a later initView
		// empties it in place and notifies the adapter instead of allocating a new list.
		if (talteviaBookInfos == null) {
			talteviaBookInfos = new ArrayList<TalteviaBookInfo>();
		} else {
			talteviaBookInfos.clear();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
		// The "all" tab is highlighted, and getData runs under whatever indexFilter currently
		// holds, which is 3 on a new fragment.
		changeFocus(0);
		getData();
	}

	/**
	 * Empties the rows and sets pageNum to 0, so the getData call asks for page 1 again under the
	 * current filter.
	 */
	public void refreshData() {
		if (talteviaBookInfos != null) {
			talteviaBookInfos.clear();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
		pageNum = 0;
		getData();

	}

	/**
	 * 获取订单信息
	 */
	protected void getData() {
		if (isLoading())
			return;
		// The flag is set here so a second scroll while a request is in flight starts no new
		// request.
		setLoading(true);
		// The page is advanced before the request, and moved back when the request fails.
		pageNum++;
		// This snapshot of the filter is compared in both callbacks to tell whether the user
		// changed the filter while the request was running.
		final int filter = indexFilter;
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		// Each request gets its own progress dialog, and any dialog still open from an earlier
		// request is closed first.
		progressDialog = CustomProgressDialog.createDialog(context);
		RequestParams params = new RequestParams();
		params.put("session_id",
				loginSession.getLoginSession());
		params.put("pageNum", pageNum + "");
		// 全部 0
		// 已支付 1
		// 待支付 2
		// 待评价 3
		if(indexFilter == 3){
			params.put("status", "0");
		}else if(indexFilter ==0){
			params.put("status", "1");
		}else if(indexFilter ==1){
			params.put("status", "2");
		}else if(indexFilter ==2){
			params.put("status", "3");
		}
		TalteviaHttpClient.get("/profile/home/my_order", params,
				new TalteviaHttpResponseHandler() {

					@Override
					public void onSuccess(String content) {
						super.onSuccess(content);

						progressDialog.dismiss();
						setLoading(false);
						// A filter chosen while this page loaded drops it and asks for its own first page.
						if (filter != indexFilter) {
							// Example: page 2 of filter 3 is in flight and the user picks
							// wait-to-pay. getFilterData sets indexFilter to 1 and pageNum to 0,
							// and its getData returns at once because loading is set. When page 2
							// arrives, 3 != 1, so this call increments pageNum to 1 and requests
							// status 2.
							getData();
							return;
						}
						try {
							JSONObject jsonObject = new JSONObject(content);
							// Only code 1 carries data.list. Codes -10005 and -10001 open the
							// login screen, and any other code shows the server's msg.
							if (jsonObject.getInt("code") == 1) {

								JSONArray jsonArray = null;

								jsonArray = jsonObject
										.getJSONObject("data")
										.getJSONArray("list");

								int datasize = jsonArray.length();

								// The empty message replaces the list only for an empty first
								// page. An empty later page leaves the rows already shown and adds
								// nothing.
								if (datasize == 0 && pageNum == 1) {
									tvNoData.setVisibility(View.VISIBLE);
									lvList.setVisibility(View.GONE);
									if(indexFilter == 0){
										tvNoData.setText("您还没有已支付的订单哦~");
									}else if(indexFilter ==1){
										tvNoData.setText("您还没有待支付的订单哦~");
									}else if(indexFilter ==2){
										tvNoData.setText("您还没有待评价的订单哦~");
									}else if(indexFilter ==3){
										tvNoData.setText("您还没有新订单哦~");
									}
								}else {
									tvNoData.setVisibility(View.GONE);
									lvList.setVisibility(View.VISIBLE);
									for (int i = 0; i < datasize; i++) {
										TalteviaBookInfo info = new TalteviaBookInfo();
										JSONObject jsonsubObject = jsonArray
												.getJSONObject(i);
										info.setId(jsonsubObject
												.getString("order_id"));
										info.setOrderLine(jsonsubObject
												.getString("title"));

										info.setRoutId(jsonsubObject
												.getString("route_id"));
										info.setComplainId(jsonsubObject
												.getString("complain_id"));
										info.setGrade(jsonsubObject
												.getString("appraise_grade"));
										// balance_second and cancel_from_desc are optional and
										// default to 0 and "". Every other field is read with
										// getString or getInt, which throw JSONException when the
										// field is missing and send control to the catch block.
										// Rows added earlier in this loop stay in the list.
										if(jsonsubObject.has("balance_second")){
										info.setCountTime(jsonsubObject
												.getInt("balance_second"));
										}else {
											info.setCountTime(0);
										}
										// 订单图片
										info.setOrderCoverUrl(jsonsubObject
												.getString("pic_url"));
										if (jsonsubObject
												.has("cancel_from_desc")) {
											info.setCancelFromDesc(jsonsubObject
													.getString("cancel_from_desc"));
										} else {
											info.setCancelFromDesc("");
										}
										// 订单价格
										info.setOrderPrice(""
												+ "¥"
												+ jsonsubObject
														.getString("price"));
										// 订单人数
										int adultCount = Integer.parseInt(jsonsubObject
												.getString("adult_num"));
										int childCount = Integer.parseInt(jsonsubObject
												.getString("child_num"));

										info.setOrderPeople(""
												+ (adultCount + childCount)
												+ "人");
										// 订单生成时间
										info.setOrderWaitPay(jsonsubObject
												.getString("addtime_format"));
										// 实际支付金额
										info.setOrderPayed(jsonsubObject
												.getString("real_pay_price"));
										// 向导名字
										info.setOrderProviderName(jsonsubObject
												.getString("guide_username"));
										// 向导id
										info.setOrderProviderUid(jsonsubObject
												.getString("guide_id"));
										// 订单状态
										info.setOrderStatus(jsonsubObject
												.getString("status_desc"));
										// 订单类型
										info.setOrderType(jsonsubObject
												.getInt("good_class"));

										// 后续操作内容；
										JSONArray actionJsonArray = jsonsubObject
												.getJSONArray("action");
										int actionCount = actionJsonArray
												.length();
										List<TalteviaBookAction> bookActions = new ArrayList<TalteviaBookAction>();

										// 第一个是联系达人，预留字段
										TalteviaBookAction mbookAction = new TalteviaBookAction();
										// A fixed first action with index 1000 always leads the
										// list, so server action j ends up at position j + 1.
										mbookAction.setIndex(1000);
										mbookAction.setName("联系达人");
										bookActions.add(mbookAction);

										for (int j = 0; j < actionCount; j++) {
											JSONObject jsonObject2 = actionJsonArray
													.getJSONObject(j);
											TalteviaBookAction bookAction = new TalteviaBookAction();
											bookAction
													.setName(jsonObject2
															.getString("desc"));
											bookAction
													.setUrl(jsonObject2
															.getString("url"));
											bookAction
													.setIndex(jsonObject2
															.getInt("index"));

											bookActions.add(bookAction);

										}
										info.setActions(bookActions);
										talteviaBookInfos.add(info);

									}
								} 

								// The adapter is built from the first successful page over the
								// shared list. Its countdown is started once here and stopped in
								// onDestroy; later pages only notify it.
								if (adapter == null) {
									adapter = new TalteviaBookAdapter(context,
											talteviaBookInfos);
									lvList.setAdapter(adapter);
									adapter.startCountDown();
								} else {
									adapter.notifyDataSetChanged();
								}
							} else if (jsonObject
									.getInt("code") == -10005
									|| jsonObject
											.getInt("code") == -10001) {
								// The login fragment is shown only when the host is MainActivity,
								// but the server message is shown either way.
								TalteviaLoginFragment fragment = new TalteviaLoginFragment();
								if (context instanceof MainActivity) {

									((MainActivity) context).switchContent(
											fragment, true);

								}
								Toast.makeText(context,
										jsonObject.getString("msg"),
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(context,
										jsonObject.getString("msg"),
										Toast.LENGTH_SHORT).show();

							}
						} catch (JSONException e) {
							e.printStackTrace();
							// A parse error on page 1 shows the same per-filter empty message as
							// an empty first page. On later pages the rows already shown are left
							// as they are.
							if(pageNum == 1){
							tvNoData.setVisibility(View.VISIBLE);
							lvList.setVisibility(View.GONE);
							if(indexFilter == 0){
								tvNoData.setText("您还没有已支付的订单哦~");
							}else if(indexFilter ==1){
								tvNoData.setText("您还没有待支付的订单哦~");
							}else if(indexFilter ==2){
								tvNoData.setText("您还没有待评价的订单哦~");
							}else if(indexFilter ==3){
								tvNoData.setText("您还没有新订单哦~");
							}
							}
						}

					}

					@Override
					public void onFailure(Throwable error, String content) {
						// The loading flag is cleared on failure too, and the next load asks for the
						// same page, or the first page of a filter chosen meanwhile.
						progressDialog.dismiss();
						setLoading(false);
						if (filter != indexFilter)
							getData();
						else
							pageNum--;

						super.onFailure(error, content);

					}

				});
	}

	@Override
	public void onClick(View v) {
		// tvAll reloads at once with filter 3. spOrder only highlights itself and opens the popup,
		// and no reload happens until one of the popup buttons is chosen.
		switch (v.getId()) {
		case R.id.btBack:// 后退
			// The popup is dismissed and dropped before leaving, so it does not stay on screen
			// over the previous fragment.
			dimissPopView();
			getFragmentManager().popBackStack();
			break;
		case R.id.tvAll:// 全部
			changeFocus(0);
			getFilterData(3);
			break;
		case R.id.spOrder:// 已支付
			changeFocus(1);
			showPopView();
			break;
		// 下拉的popowindow的几个按钮
		case R.id.btPayed:
			changeFocus(1);
			// Each popup button sets the label, closes the popup and reloads from page 1 with its
			// own filter index.
			spOrder.setText(getString(R.string.payed));
			if (popupWindow != null)
				popupWindow.dismiss();
			getFilterData(0);
			break;
		case R.id.btWait2Pay:
			changeFocus(1);
			if (popupWindow != null)
				popupWindow.dismiss();
			spOrder.setText(getString(R.string.wait2pay));
			getFilterData(1);
			break;
		case R.id.btWait2Juge:
			changeFocus(1);
			if (popupWindow != null)
				popupWindow.dismiss();
			spOrder.setText(getString(R.string.wait2juge));
			getFilterData(2);
			break;
		default:
			break;
		}

	}

	protected void showPopView() {

		// The popup is built once and reused; dimissPopView nulls it, so the next show builds a
		// new one. It is 200 px wide. The background drawable together with setOutsideTouchable
		// lets a touch outside the popup dismiss it.
		if (popupWindow == null) {
			View contentView = LayoutInflater.from(context).inflate(
					R.layout.orderfilter, null);
			contentView.findViewById(R.id.btPayed).setOnClickListener(this);
			contentView.findViewById(R.id.btWait2Pay).setOnClickListener(this);
			contentView.findViewById(R.id.btWait2Juge).setOnClickListener(this);
			popupWindow = new PopupWindow(contentView, 200,
					ViewGroup.LayoutParams.WRAP_CONTENT, false);
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			popupWindow.setOutsideTouchable(true);
			popupWindow.update();
		}
		popupWindow.showAsDropDown(spOrder);
	}

	public void dimissPopView() {
		if (popupWindow != null) {
			popupWindow.dismiss();
			popupWindow = null;
		}
	}

	/**
	 * Index 0 highlights the "all" tab, and any other index highlights spOrder, by swapping the
	 * tab background and the two text colours.
	 */
	private void changeFocus(int index) {
		viewBackGround.setBackgroundColor(Color.parseColor("#ffffff"));
		// 全部
		// 带支付
		if (index == 0) {
			tvAll.setBackgroundResource(R.drawable.allbg);
			tvAll.setTextColor(Color.parseColor("#fd7473"));
			spOrder.setTextColor(Color.parseColor("#788087"));
		} else {
			tvAll.setBackgroundResource(R.drawable.allbg_n);
			tvAll.setTextColor(Color.parseColor("#788087"));
			spOrder.setTextColor(Color.parseColor("#fd7473"));
		}
	}

	protected void getFilterData(int i) {
		// indexFilter is stored even for a value outside 0–3, but such a value triggers no reload
		// and makes getData send no status.
		indexFilter = i;
		switch (i) {
		case 0:// 已支付
			// All four cases run the same reset: page back to 0, rows emptied in place so the
			// adapter's list stays the same object, and then page 1 is loaded.
			pageNum = 0;
			talteviaBookInfos.clear();
			if (adapter != null)
				adapter.notifyDataSetChanged();
			getData();
			break;
		case 1:// 待支付
			pageNum = 0;
			talteviaBookInfos.clear();
			if (adapter != null)
				adapter.notifyDataSetChanged();
			getData();
			break;
		case 2:// 待评价
			pageNum = 0;
			talteviaBookInfos.clear();
			if (adapter != null)
				adapter.notifyDataSetChanged();
			getData();
			break;
		case 3:// 全部
			pageNum = 0;
			talteviaBookInfos.clear();
			if (adapter != null)
				adapter.notifyDataSetChanged();
			getData();
			break;
		default:
			break;
		}

	}

	@Override
	public void onTalteviaFragmentBackLister(Bundle bundle) {
		// Returning from a child screen always resets to the "all" filter and reloads from page 1.
		indexFilter = 3;
		changeFocus(0);
		refreshData();
	}
}
