/*
 * Shows a paged list of nearby offers fetched from the server for the device's location, under a
 * label naming the current sort category. getData is the only fetch path. It runs only when no
 * request is in flight and GPS is on, increments pageNum, posts the location and page, appends the
 * parsed items to beans and refreshes the adapter. It is started by initView, by the scroll
 * listener at the list bottom, by the location broadcast receiver and by swicthDataByFilter. The
 * receiver registered in onCreate is unregistered in onDestroy.
 */
package com.taltevia.gui.UI.Near;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.taltevia.gui.TalteviaApplication;
import com.taltevia.gui.MainActivity;
import com.taltevia.gui.R;
import com.taltevia.gui.UI.TalteviaBaseFragment;
import com.taltevia.gui.UI.Login.TalteviaLoginFragment;
import com.taltevia.gui.adapter.NearAdapter;
import com.taltevia.gui.bean.NearBean;
import com.taltevia.gui.http.TalteviaHttpClient;
import com.taltevia.gui.http.TalteviaHttpResponseHandler;
import com.taltevia.gui.sharepreferences.LoginSession;
import com.taltevia.gui.utils.Logcat;
import com.taltevia.gui.utils.Utils;
import com.taltevia.gui.view.CustomProgressDialog;
import com.taltevia.gui.view.TalteviaLocationDialog;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 附近
 */
public class TalteviaNearbyFragment extends TalteviaBaseFragment {

	/**
	 * A new progress dialog is created for each request and dismissed in both the success and the
	 * failure callback.
	 */
	private Dialog progressDialog = null;

	private LoginSession loginSession;

	/**
	 * Holds the items of every page loaded so far; the same instance is kept, and initView and
	 * swicthDataByFilter clear it rather than replace it.
	 */
	private List<NearBean> beans = null;

	private ListView lvContent;

	private NearAdapter adapter = null;

	/**
	 * Zero means no page has been requested since the last reset; getData increments it before
	 * posting, so the first request after a reset sends pageNum=1.
	 */
	private int pageNum = 0;

	private TextView tvCategory;

	/**
	 * Guards against overlapping requests: set true just before posting and false in both response
	 * callbacks.
	 */
	private boolean isLoading = false;

	private TalteviaLocationReceiver receiver = new TalteviaLocationReceiver();

	/**
	 * Location-off dialog, kept so checkGps shows at most one at a time and can dismiss it once
	 * GPS is enabled.
	 */
	private Dialog dialog = null;

	/**
	 * Root view cached across view recreations so the list, adapter and paging state survive a
	 * return from the back stack.
	 */
	private View view = null;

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
		loginSession = new LoginSession(context);

		// Any broadcast with this action triggers getData, so a fetch blocked earlier can run once
		// the broadcast arrives.
		IntentFilter filter = new IntentFilter(
				"com.taltevia.user.getlocation");
		context.registerReceiver(receiver, filter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// First call inflates and initialises, which also issues the first request; later calls
		// detach the cached view from its previous parent, since a view can only have one parent.
		if (view == null) {
			view = inflater.inflate(R.layout.hardanear, null);
			initView(view);
			return view;
		} else {
			((ViewGroup) view.getParent()).removeView(view);
			return view;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		context = getActivity();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the location dialog may reappear each time the fragment returns
		// while GPS is off.
		if (context instanceof MainActivity) {
			((MainActivity) context).switchChoose(1, false);
			((MainActivity) context).setTabViewHidden(false);
		}
		MainActivity.setCurrentFragment(this);
		checkGps();
	}

	@Override
	public void onDestroy() {
		// Pairs with the registerReceiver call in onCreate.
		context.unregisterReceiver(receiver);
		super.onDestroy();
	}

	private void initView(View view) {
		if (beans == null) {
			beans = new ArrayList<NearBean>();
		} else {
			beans.clear();
		}

		lvContent = (ListView) view.findViewById(R.id.lvContent);
		lvContent.setSelector(new ColorDrawable(Color.TRANSPARENT));

		tvCategory = (TextView) view.findViewById(R.id.tvCategory);
		// Also resets pageNum to 0 before the first fetch below.
		switchCategory(0);

		lvContent.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// load the next page once the list stops at its last item
					if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
						// Repeated idle events at the bottom are harmless because getData ignores
						// calls while a request is loading.
						getData();
					}
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		// If GPS is off this does nothing and pageNum stays 0 until a later trigger.
		getData();
	}

	private void getData() {
		if (!isLoading()) {
			if (checkGps()) {
				setLoading(true);

				pageNum++;

				if (progressDialog != null) {
					progressDialog = null;
				}
				progressDialog = CustomProgressDialog.createDialog(context);

				RequestParams params = new RequestParams();
				// Without a location bean the request carries only the page number and, when
				// present, the uid.
				if (TalteviaApplication.locationBean != null) {
					params.put("lat", ""
							+ TalteviaApplication.locationBean.getTalteviaLatitude());
					params.put(
							"lng",
							""
									+ TalteviaApplication.locationBean
											.getTalteviaLongtitude());
				}
				params.put("pageNum", "" + pageNum);

				if (!Utils.isEmpty(loginSession.getUserLocationId())) {
					params.put("uid", loginSession.getUserLocationId());
				}

				Logcat.i("map", "---near---" + params.toString());

				TalteviaHttpClient.post("/geo/get_danpin_by_geo", params,
						new TalteviaHttpResponseHandler() {
							@Override
							public void onSuccess(String content) {
								super.onSuccess(content);

								Logcat.i("map",
										"------" + content);

								// The dialog is dismissed and the guard released before parsing,
								// so a malformed reply still unlocks further requests.
								progressDialog.dismiss();
								setLoading(false);
								try {
									JSONObject jsonObject = new JSONObject(
											content);
									// Code 1 means success, with the items under data.list.
									if (jsonObject.getInt("code") == 1) {
										JSONArray jsonArray = jsonObject
												.getJSONObject("data")
												.getJSONArray("list");
										// An empty list shows a "no more data" toast and leaves
										// beans unchanged; pageNum stays advanced.
										if (jsonArray.length() == 0) {
											Toast.makeText(
													context,
													getString(R.string.nomoredata),
													Toast.LENGTH_SHORT).show();
										} else {
											for (int i = 0; i < jsonArray
													.length(); i++) {
												JSONObject object = jsonArray
														.getJSONObject(i);

												NearBean bean = new NearBean();
												bean.setId(object
														.getString("id"));
												// With an empty business_name the address is
												// "<city>附近"; otherwise, for city A and business B,
												// it becomes "A · B附近".
												if (Utils.isEmpty(object
														.getString("business_name"))) {
													bean.setAddress(object
															.getString("city_name_zh")
															+ "附近");
												} else {
													bean.setAddress(object
															.getString("city_name_zh")
															+ " · "
															+ object
																	.getString("business_name")
															+ "附近");
												}
												// The gender field carries the service time label:
												// service_time "3" gives "服务时长：3小时"; the qianming
												// field below carries the price.
												bean.setGender("服务时长："
														+ object
																.getString("service_time")
														+ "小时");
												bean.setAvartarUrl(object
														.getString("pic_url_http"));
												bean.setDistance(object
														.getString("dis"));
												bean.setName(object
														.getString("title"));
												bean.setQianming(object
														.getString("price"));

												beans.add(bean);
											}

											// The adapter is refreshed once, after the whole page
											// has been appended.
											initWithData();
										}
									} else if (jsonObject.getInt("code") == -10005
											|| jsonObject.getInt("code") == -10001) {
										// These two codes open the login screen (only when hosted
										// in MainActivity) and also show the server message.
										TalteviaLoginFragment loginFragment = new TalteviaLoginFragment();
										if (context instanceof MainActivity) {
											((MainActivity) context)
													.switchContent(
															loginFragment, true);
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
									// A malformed reply is only logged; loading was already
									// cleared above.
									e.printStackTrace();
								}
							}

							@Override
							public void onFailure(Throwable error,
									String content) {
								progressDialog.dismiss();
								setLoading(false);
								super.onFailure(error, content);
							}
						});
			}
		}
	}

	private void initWithData() {
		// The adapter is built on the first non-empty page; later pages only notify it, since it
		// was given this same beans list.
		if (adapter == null) {
			adapter = new NearAdapter(context, beans);
			lvContent.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	private boolean checkGps() {
		// Only the GPS provider is checked; other location providers do not count as open.
		boolean isOpen = ((LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE))
				.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
		if (isOpen) {
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}

			// GPS is started only before the first page of the current listing.
			if (pageNum == 0) {
				TalteviaApplication.getInstance().startGps();
			}
		} else {
			if (dialog == null || !dialog.isShowing()) {
				dialog = new TalteviaLocationDialog(context, 1);
				dialog.show();
			}
		}
		return isOpen;
	}

	public void switchCategory(int i) {
		// Resets paging so the next getData asks for page 1; the caller clears beans.
		pageNum = 0;

		if (i == 0) {
			String content = "根据 "
					+ "最近距离"
					+ " 进行排序：";
			SpannableString spannableString = new SpannableString(content);
			ForegroundColorSpan span = new ForegroundColorSpan(
					Color.parseColor("#feac00"));
			// Index 3 is just past the three-character prefix "根据 ", so the highlight starts at
			// the category text.
			spannableString.setSpan(span, 3, 8,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvCategory.setText(spannableString);
		} else {
			String[] categories = getResources().getStringArray(
					R.array.filteritems);
			// i indexes the filteritems array directly and must be within its bounds.
			String category = categories[i];
			String content = "根据 " + category + " 开始排序：";
			SpannableString spannableString = new SpannableString(content);
			ForegroundColorSpan span = new ForegroundColorSpan(
					Color.parseColor("#feac00"));
			// Colours exactly the category name: a two-character name gets indices 3 to 5.
			spannableString.setSpan(span, 3, category.length() + 3,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvCategory.setText(spannableString);
		}
	}

	/**
	 * Empties the visible list, relabels the category (resetting pageNum to 0), then fetches page
	 * 1.
	 */
	public void swicthDataByFilter(int index) {
		if (beans != null) {
			beans.clear();
		}

		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

		switchCategory(index);

		getData();
	}

	public class TalteviaLocationReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.taltevia.user.getlocation")) {
				getData();
			}
		}

	}

}
