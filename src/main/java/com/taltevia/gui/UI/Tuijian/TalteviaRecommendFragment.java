/*
 * Shows a recommendation list with a banner header, loading pages from "/user_class/recomment"
 * along with the stored location. getData is called on first view creation, when scrolling stops
 * at the bottom, and on the location broadcast. Each call checks the loading flag and totalPage,
 * advances pageNum and sends one request. The success handler parses the answer into a HomeBean,
 * saves location fields in LoginSession, and initWithData appends rows to the shared items list
 * behind HomeAdapter. onResume checks GPS each time, and the receiver is registered in onCreate
 * and unregistered in onDestroy.
 */
package com.taltevia.gui.UI.Tuijian;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.Toast;

import com.taltevia.gui.TalteviaApplication;
import com.taltevia.gui.MainActivity;
import com.taltevia.gui.R;
import com.taltevia.gui.UI.TalteviaBaseFragment;
import com.taltevia.gui.UI.search.TalteviaSearchFragment;
import com.taltevia.gui.adapter.HomeAdapter;
import com.taltevia.gui.adapter.ImagePagerAdapter;
import com.taltevia.gui.bean.BannerOneBean;
import com.taltevia.gui.bean.HomeBannerBean;
import com.taltevia.gui.bean.HomeBean;
import com.taltevia.gui.bean.HomeItemBean;
import com.taltevia.gui.bean.HomeItemListBean;
import com.taltevia.gui.bean.HomeTitleBean;
import com.taltevia.gui.bean.Item;
import com.taltevia.gui.http.TalteviaHttpClient;
import com.taltevia.gui.http.TalteviaHttpResponseHandler;
import com.taltevia.gui.sharepreferences.LoginSession;
import com.taltevia.gui.utils.Logcat;
import com.taltevia.gui.utils.Utils;
import com.taltevia.gui.view.CustomProgressDialog;
import com.taltevia.gui.view.TalteviaLocationDialog;
import com.taltevia.gui.view.TalteviaViewPagerListView;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TalteviaRecommendFragment  extends TalteviaBaseFragment {

	/**
	 * listView 实例
	 */
	private TalteviaViewPagerListView listView = null;
	/**
	 * Javabean
	 */
	private HomeBean homeBean = null;;
	/**
	 * 实现轮播效果
	 */
	public ViewPager gallery;
	/**
	 * 焦点数组
	 */
	private View[] views = null;
	/*
	 * 接收广播
	 */
	private TalteviaLocationReceiver receiver = new TalteviaLocationReceiver();
	/**
	 * 根布局
	 */
	private View view = null;


	/**
	 * Last page requested, 0 before any; getData increments it before sending, so the first
	 * request asks for page 1.
	 */
	private int pageNum = 0;
	/**
	 * Location prompt shown while GPS is off; kept so checkGps can avoid stacking prompts and can
	 * cancel it.
	 */
	private Dialog dialog = null;//地址弹出
	private Dialog progressDialog = null;

	/**
	 * True from sending a request until either handler runs; read and written only through the
	 * synchronized accessors below.
	 */
	private boolean isLoading = false;
	/** A reload from page 1 was asked for while a page was loading. */
	private boolean reload = false;
	private HomeAdapter adapter = null;
	/**
	 * Rows gathered across pages; HomeAdapter is built on this same list, so appending here plus
	 * notifyDataSetChanged shows later pages.
	 */
	private List<Item> items = new ArrayList<Item>();
	/**
	 * Starts at 1 so the first getData passes the page check, then each answer's total_page
	 * replaces it; e.g. total_page 3 stops calls once pageNum reaches 3.
	 */
	private int totalPage = 1;
	public synchronized void setLoading(boolean isLoading) {
		this.isLoading = isLoading;
	}
	public synchronized boolean isLoading() {
		return this.isLoading;
	}
	private LoginSession loginSession;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		// The success handler writes the answer's location fields into this session.
		loginSession = new LoginSession(context);
		IntentFilter filter = new IntentFilter("com.taltevia.user.getlocation");
		// Registered once per fragment and undone in onDestroy.
		context.registerReceiver(receiver, filter);
	}
	@Override
	public View onCreateView(android.view.LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		// The root view is built once and reused; on later calls it is detached from its old
		// parent first, since a view still attached to one parent can't be added to another.
		if (view == null)
		{
			view = inflater.inflate(R.layout.hardatuijian, null);
			initView(view);
		}
		else
		{
			ViewGroup parent = (ViewGroup) view.getParent();
			parent.removeView(view);
		}
		return view;
	};
	@Override
	public void onResume() {
		super.onResume();
		if(context instanceof MainActivity){
			((MainActivity)context).setTabViewHidden(false);
			((MainActivity)context).switchChoose(0, false);
		}
		// Runs on every resume so a change in GPS state is picked up; the result is not used here.
		checkGps();
		MainActivity.setCurrentFragment(this);

	}
	/**
	 * 判断gps是否开启
	 */
	private boolean checkGps() {
		
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if(!gps){
			// A new prompt is made only when none is showing, so repeated resumes with GPS off
			// don't stack prompts.
			if(dialog == null || !dialog.isShowing())
			{
				dialog = new TalteviaLocationDialog(context, 0);
				dialog.show();
			}
		}else{
			// With GPS on, a prompt left from an earlier check is cancelled and dropped before GPS
			// is started.
			if(dialog != null){
				dialog.cancel();
				dialog = null;
			}

			TalteviaApplication.getInstance().startGps();
		}
		return gps;
	}
	public void onDestroy(){
		context.unregisterReceiver(receiver);
		super.onDestroy();
	}
	/**
	 * 实例化控件
	 * @param view
	 */
	private void initView (View view) {
		/**
		 * 实例化控件
		 */
		listView = (TalteviaViewPagerListView) view.findViewById(R.id.lvList);
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if ((scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)) { // 当停止滚动的时候
					// True only when the last row is visible; e.g. 12 rows with position 11
					// visible gives 12 == 11 + 1, so the next page is asked for.
					if (view.getCount() == view.getLastVisiblePosition() + 1) {
						getData();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
		view.findViewById(R.id.btSearch).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TalteviaSearchFragment fragment = new TalteviaSearchFragment();
				if(context instanceof MainActivity){
					((MainActivity)context).switchContent(fragment, true);
				}
				
			}
		});
		// Reset so the request made just below is for page 1.
		pageNum = 0;
		getData();
	}
	private void getData(){
		Logcat.i("map", pageNum+"------getData-----"+totalPage);
		if (pageNum >= totalPage) {
			return;
		}
		// A call made while a request is in flight is dropped. A reload from page 1 (pageNum reset
		// to 0) runs once that request is answered.
		if(isLoading()){
			if(pageNum == 0)
				reload = true;
			return;
		}
		// The flag is set and pageNum advanced before sending; e.g. pageNum 0 becomes 1 and
		// "pageNum" is sent as "1".
		setLoading(true);
		++pageNum;

		if (progressDialog != null) {
			progressDialog = null;
		}
		// A fresh progress dialog for each request; both handlers dismiss it.
		progressDialog = CustomProgressDialog.createDialog(context);
		RequestParams params = new RequestParams();
		// Coordinates are sent only when a location is known; otherwise the request carries just
		// pageNum.
		if(TalteviaApplication.locationBean!= null){
			params.put("lat", TalteviaApplication.locationBean.getTalteviaLatitude()+"");
			params.put("lng", TalteviaApplication.locationBean.getTalteviaLongtitude()+"");

		}
		params.put("pageNum", pageNum+"");
		Logcat.i("map", "====params===="+params.toString());
		TalteviaHttpClient.get("/user_class/recomment", params, new TalteviaHttpResponseHandler(){
			public void onFailure(Throwable error, String content) {
				// The loading flag is cleared on both failure and success so the next scroll to
				// the bottom can request again, for the same page.
				setLoading(false);
				progressDialog.dismiss();				super.onFailure(error, content);
				// With a reload pending, pageNum is already 0 from the reset, so getData asks for
				// page 1; otherwise the decrement undoes the increment from sending.
				if (reload) {
					reload = false;
					getData();
				} else {
					--pageNum;
				}
			};
			@Override
			public void onSuccess(String content) {
				super.onSuccess(content);
				setLoading(false);
				progressDialog.dismiss();
				// A reload asked for meanwhile drops this answer and asks for page 1 again.
				if (reload) {
					reload = false;
					getData();
					return;
				}
				// A JSONException is only printed: pageNum stays advanced and no rows are added.
				try {
					JSONObject jsonObject = new JSONObject(content);
					// On code 1, "msg" is read as an object of location fields; on any other code
					// it is shown as text in a toast.
					if (jsonObject.getInt("code") == 1) {
						JSONArray dataArray = jsonObject.getJSONArray("data");

						JSONObject jsonLocation = jsonObject.getJSONObject("msg");
						// Each of the four location fields is stored when present and set to null
						// when absent, so values from an earlier answer don't remain.
						if (jsonLocation.has("loc_country")) {
							loginSession.setOrderLocationCountryIndex(jsonLocation.getString("loc_country"));
						} else {
							loginSession.setOrderLocationCountryIndex(null);
						}
						if (jsonLocation.has("loc_country_name")) {
							loginSession.setOrderLocationCountry(jsonLocation.getString("loc_country_name"));
						} else {
							loginSession.setOrderLocationCountry(null);
						}
						if (jsonLocation.has("loc_city")) {
							loginSession.setOrderLocationCityIndex(jsonLocation.getString("loc_city"));
						} else {
							loginSession.setOrderLocationCityIndex(null);
						}
						if (jsonLocation.has("loc_city_name")) {
							loginSession.setOrderLocationCity(jsonLocation.getString("loc_city_name"));
						} else {
							loginSession.setOrderLocationCity(null);
						}

						// The last element of "data" carries the paging info, so total_page is read
						// from it and caps later getData calls.
						JSONObject tiaojian = dataArray.getJSONObject(dataArray.length() - 1);
						totalPage = tiaojian.getInt("total_page");

						homeBean = new HomeBean();
						// Element 0 holds the banner ads; each one gives ad_link as the id and
						// ad_pic as the image URL.
						JSONObject json0 = dataArray.getJSONObject(0);
						JSONArray jsonTop = json0.getJSONArray("data");
						BannerOneBean bannerOneBean = new BannerOneBean();
						List<HomeBannerBean> list = new ArrayList<>();
						for (int i = 0; i < jsonTop.length(); i++) {
							HomeBannerBean bannerBean = new HomeBannerBean();
							bannerBean.setId(jsonTop.getJSONObject(i).getString("ad_link"));
							bannerBean.setUrl(jsonTop.getJSONObject(i).getString("ad_pic"));
							list.add(bannerBean);
						}
						bannerOneBean.setBannerBeans(list);
						homeBean.setBannerOneBean(bannerOneBean);
						HomeItemListBean homeItemListBean = new HomeItemListBean();
						List<Item> items = new ArrayList<Item>();
						// Groups are elements 1 to length-2, between the banner and paging
						// elements; e.g. length 5 gives j = 1, 2, 3.
						for(int j = 1; j < dataArray.length()-1;j++){
							HomeTitleBean titleBean = new HomeTitleBean();
							JSONObject jsonObject2 = dataArray.getJSONObject(j);
							String groupName = jsonObject2.getString("name");
							// A title row is added only when Utils.isEmpty rejects the group name.
							if(!Utils.isEmpty(groupName)){
								titleBean.setHomeTitle(groupName);
								items.add(titleBean);
							}
							JSONArray jsonArray = jsonObject2.getJSONArray("data");
							int size = jsonArray.length();
							List<HomeItemBean> itemsList = new ArrayList<HomeItemBean>();
							for(int i = 0; i< size;i++){
								JSONObject jsonObject3 = jsonArray.getJSONObject(i);
								HomeItemBean itemBean = new HomeItemBean();
								itemBean.setId(jsonObject3.getString("ad_item_id"));
								itemBean.setImageUrl(jsonObject3.getString("ad_pic"));
								itemBean.setAvartarUrl(jsonObject3.getString("user_avatar"));
								itemBean.setAddress(jsonObject3.getString("city_name_zh"));
								itemBean.setMiaoshu(jsonObject3.getString("ad_name"));
								itemBean.setTextName(jsonObject3.getString("user_name"));

								itemsList.add(itemBean);
							}
							homeItemListBean.setHomeItemBeans(itemsList);
							// Each group's items follow its title; initWithData adds the last group's.
							if (j < dataArray.length() - 2) {
								items.add(homeItemListBean);
								homeItemListBean = new HomeItemListBean();
							}
						}

						// With length 5, the lists for j = 1 and 2 were added inside the loop; the
						// one for j = 3 is still in homeItemListBean and is stored here.
						homeBean.setBeanItemListBean(homeItemListBean);
						homeBean.setBeans(items);
						initWithData();

					}else {
						Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		});
	}


	private void initWithData(){
		// The banner header is added only on the first answer; banners in later answers are parsed
		// but never shown.
		int count = listView.getHeaderViewsCount();
		if(count == 0)
			listView.addHeaderView(initWithHeaderView(homeBean.getBannerOneBean()));
		items.addAll(homeBean.getBeans());
		// The last group's item list goes after all titles and earlier groups, keeping the order
		// from the answer.
		items.add(homeBean.getBeanItemListBean());
		// The adapter is built from the first answer, or again after the receiver drops it;
		// otherwise it is only notified.
		if(adapter == null){
			adapter = new HomeAdapter(context, items);
			listView.setAdapter(adapter);
		}else{
			adapter.notifyDataSetChanged();
		}
	}

	/********************************************************************/
	/** ViewPager **/
	private View initWithHeaderView(BannerOneBean bannerOneBean){
		LayoutInflater inflater = LayoutInflater.from(context);
		View convertView = inflater.inflate(R.layout.hardabanner, null);
		ViewPager gallery = (ViewPager) convertView.findViewById(R.id.imagegallery);

		ImageView ivShow1 = (ImageView) convertView.findViewById(R.id.ivShow1);
		ImageView ivShow2 = (ImageView) convertView.findViewById(R.id.ivShow2);
		ImageView ivShow3 = (ImageView) convertView.findViewById(R.id.ivShow3);
		ImageView ivShow4 = (ImageView) convertView.findViewById(R.id.ivShow4);
		ImageView ivShow5 = (ImageView) convertView.findViewById(R.id.ivShow5);
		ImageView ivShow6 = (ImageView) convertView.findViewById(R.id.ivShow6);
		ImageView ivShow7 = (ImageView) convertView.findViewById(R.id.ivShow7);
		ImageView ivShow8 = (ImageView) convertView.findViewById(R.id.ivShow8);
		ImageView ivShow9 = (ImageView) convertView.findViewById(R.id.ivShow9);
		ImageView ivShow10 = (ImageView) convertView.findViewById(R.id.ivShow10);
		// Ten dot views; showIndicator and showFocus index into this array.
		views = new View[]{ivShow1, ivShow2, ivShow3, ivShow4, ivShow5, ivShow6, ivShow7, ivShow8,ivShow9, ivShow10};
		// Hides all ten dots, then shows one per banner, e.g. 4 banners leave dots 0 to 3 visible.
		showIndicator(bannerOneBean.getBannerBeans().size());

		showFocus(0);// 显示某一张焦点

		// Moving the dot highlight on page change keeps it matched to the shown banner.
		gallery.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageSelected(int i) {
				showFocus(i);
			}

			public void onPageScrolled(int i, float j, int k) {
			}

			public void onPageScrollStateChanged(int i) {
			}
		});

		// One page view per banner, passed to ImagePagerAdapter along with the banner beans.
		List<View> list = new ArrayList<View>();
		for(int i = 0; i< bannerOneBean.getBannerBeans().size(); i++){
			list.add(inflater.inflate(R.layout.hardaimage, null));
		}
		ImagePagerAdapter imagePagerAdapter = new ImagePagerAdapter(context, list, bannerOneBean.getBannerBeans());
		gallery.setAdapter(imagePagerAdapter);
		return convertView;
	}

	/**
	 * 焦点
	 * @param idx
	 * @return
	 */
	private boolean showFocus(int idx)
	{
		// An index outside the array returns false and leaves every dot unchanged.
		if(idx < 0 || idx > views.length - 1)
			return false;
		View view = null;
		for(int i = 0; i < views.length; i++)
		{
			view = views[i];
			if(i == idx){
				view.setBackgroundResource(R.drawable.dot_focus);
			}else{
				view.setBackgroundResource(R.drawable.dot_normal);
			}
		}
		return true;
	}

	//显示图片指示点
	private void showIndicator(int count)
	{
		int i = 0;
		// All ten dots are hidden first so dots from a larger count don't stay visible.
		for(i = 0; i < 10; i++)
			views[i].setVisibility(View.GONE);
		for(i = 0; i < count; i++)
			views[i].setVisibility(View.VISIBLE);
	}
	
	/**
	 * On the location broadcast, drops the adapter so the next answer builds a new one, then
	 * restarts paging from page 1.
	 */
	public class TalteviaLocationReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if (intentAction.equals("com.taltevia.user.getlocation")) {
				Logcat.i("map", "----action---");
				if(adapter != null){
					adapter.refreshData();
					adapter = null;
				}
				// If a request is in flight, getData sees pageNum 0 and sets reload, so page 1 is
				// fetched after that answer.
				pageNum = 0;
				getData();

			}

		}

	}
/** ViewPager **/
/********************************************************************/
	
}
