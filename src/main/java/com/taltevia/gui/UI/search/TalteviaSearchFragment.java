/*
 * Lets the user type a place name, pick one of the server's suggestions and open a result list for
 * it. Each text change, while isTouchToSearch is true, sends the text to /sugges/country_or_city
 * and shows the answers in a popup list below the input. updateView stores the picked
 * TalteviaTixian and sets its name into the input without starting a new search. The search button
 * then copies the choice of the two checkboxes into that item as "1" or "7" and hands it to
 * TalteviaSearchResultListFragment through MainActivity. The fragment inflates its view once and
 * reuses it when it returns from the back stack, so typed text survives.
 */
package com.taltevia.gui.UI.search;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.taltevia.gui.MainActivity;
import com.taltevia.gui.R;
import com.taltevia.gui.UI.TalteviaBaseFragment;
import com.taltevia.gui.adapter.TalteviaSuggestionAdapter;
import com.taltevia.gui.bean.TalteviaTixian;
import com.taltevia.gui.http.TalteviaHttpClient;
import com.taltevia.gui.http.TalteviaHttpResponseHandler;
import com.taltevia.gui.sharepreferences.TalteviaRecordCache;
import com.taltevia.gui.utils.Logcat;
import com.taltevia.gui.utils.Utils;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TalteviaSearchFragment extends TalteviaBaseFragment implements View.OnClickListener {

	private View view;
	/**
	 * switchCheck keeps exactly one of these two checked; rbBaoche starts checked.
	 */
	private CheckBox rbLine, rbBaoche;
	private EditText etSearchContent;
	private ListView listView;
	// 下拉选择列表适配器
	private TalteviaSuggestionAdapter adapter = null;
	/**
	 * Shared with the suggestion adapter and refilled in place, so notifyDataSetChanged shows the
	 * new rows without a new adapter.
	 */
	private List<TalteviaTixian> talteviaTixians = null;
	private PopupWindow popupWindow = null;
	private InputMethodManager manager;
	/**
	 * The last text sent for suggestions; a scroll to the end of the list sends it again.
	 */
	private String searchKey = null;
	private TalteviaRecordCache recordCache;
	/**
	 * The picked suggestion. It is null until updateView sets it, and each new suggestion request
	 * clears it again.
	 */
	private TalteviaTixian talteviaTixian;
	/**输入变化时是否要进行搜索**/
	private boolean isTouchToSearch=true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		recordCache=new TalteviaRecordCache(context);
		manager = ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated only once, and the record cache is cleared only at that time. On
		// later calls the saved view is first removed from its old parent, because Android will
		// not attach a view that already has one.
		if (view == null) {
			recordCache.clearInfo();
			view = inflater.inflate(R.layout.hardasearch, null);
			initView(view);
		} else {
			ViewGroup parent = (ViewGroup) view.getParent();
			parent.removeView(view);
		}
		return view;
	}

	@Override
	public void onResume() {
		// When the user comes back with text in the box, the flag is turned off before the text is
		// set again. This stops afterTextChanged from sending a request and reopening the popup.
		// The flag stays off until the next touch on the input.
		String searchText=etSearchContent.getEditableText().toString();
		if(!Utils.isEmpty(searchText))
		{
			dimissPopView();
			isTouchToSearch=false;
			etSearchContent.setText(searchText);
			etSearchContent.setSelection(searchText.length());
		}
		manager.showSoftInput(etSearchContent, InputMethodManager.SHOW_IMPLICIT);
		MainActivity.setCurrentFragment(this);
		super.onResume();
	}

	@Override
	public void onPause() {
		// Hides the keyboard and the popup before another screen takes over.
		manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		dimissPopView();
		super.onPause();
	}

	/**
	 * 初始化视图
	 * 
	 * @param view
	 */
	private void initView(View view) {
		rbLine = (CheckBox) view.findViewById(R.id.rbLine);
		rbBaoche = (CheckBox) view.findViewById(R.id.rbBaoche);
		rbBaoche.setChecked(true);
		view.findViewById(R.id.btBack).setOnClickListener(this);
		view.findViewById(R.id.llCheck1).setOnClickListener(this);
		view.findViewById(R.id.llCheck2).setOnClickListener(this);
		view.findViewById(R.id.btSearch).setOnClickListener(this);
		etSearchContent = (EditText) view.findViewById(R.id.etSearchContent);
		etSearchContent.requestFocus();
		etSearchContent.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// While the flag is off, after a pick or on resume, text changes send no request.
				if(isTouchToSearch)
				{
					searchKey = s.toString();
					Logcat.i("TAG", "searcg  key--------------"+searchKey);
					getSuggestionData(searchKey);
				}
			}
		});
		etSearchContent.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets the EditText still handle the touch for focus and the
				// cursor.
				isTouchToSearch=true;
				return false;
			}
		});
	}

	/** 获取搜索提示 **/
	protected void getSuggestionData(String data) {
		// Typed text clears the chosen suggestion, so the search button asks for a city until
		// one is chosen again.
		talteviaTixian=null;
		// Empty text closes the popup and sends no request, but it still clears the picked
		// suggestion above.
		if(Utils.isEmpty(data))
		{
			dimissPopView();
		}
		else
		{
			// The popup is shown before the response arrives. Because showPopView builds listView
			// on first use, listView exists when the adapter is set below.
			showPopView();
			RequestParams params = new RequestParams();
			params.put("key", data);
			TalteviaHttpClient.get("/sugges/country_or_city", params, new TalteviaHttpResponseHandler() {
				@Override
				public void onSuccess(String content) {
					super.onSuccess(content);
					try {
						Logcat.i("TAG", "------DSAFDAFSAF--F-SA-AF-S-F-S---" + content);
						JSONObject jsonObject = new JSONObject(content);
						if (jsonObject.getInt("code") == 1) {
							JSONArray jsonArray = jsonObject.getJSONArray("data");
							if (talteviaTixians == null) {
								talteviaTixians = new ArrayList<TalteviaTixian>();
							} else {
								talteviaTixians.clear();
							}
							int length = jsonArray.length();
							if (length == 0) {
								dimissPopView();
							} else {
								for (int i = 0; i < length; i++) {
									JSONObject object = jsonArray.getJSONObject(i);
									TalteviaTixian talteviaTixian = new TalteviaTixian();
									// Field mapping: id goes to jine, name_zh goes to stattus (the
									// text updateView puts into the input), and flag goes to time.
									talteviaTixian.setJine(object.getString("id"));
									talteviaTixian.setStattus(object.getString("name_zh"));
									talteviaTixian.setTime(object.getString("flag"));
									talteviaTixians.add(talteviaTixian);
								}
								// The adapter is created on the first non-empty response and only
								// notified after that.
								if (adapter == null) {
									adapter = new TalteviaSuggestionAdapter(TalteviaSearchFragment.this, talteviaTixians);
									listView.setAdapter(adapter);
								} else {
									adapter.notifyDataSetChanged();
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btBack:
			getFragmentManager().popBackStack();
			break;
		case R.id.llCheck2:
			switchCheck(1);
			break;
		case R.id.llCheck1:
			switchCheck(0);
			break;
		case R.id.btSearch:
			// 跳转到搜索结果列表
			if(talteviaTixian==null)
				Toast.makeText(context, "请输入城市", Toast.LENGTH_SHORT).show();
			else
			{
				TalteviaSearchResultListFragment talteviaSearchResultListFragment = new TalteviaSearchResultListFragment();
				// The result screen opens only when the host is MainActivity.
				if (context instanceof MainActivity) {
					Bundle args = new Bundle();
					// The value is written into the picked item itself: "1" for rbLine and "7" for
					// rbBaoche. Since switchCheck keeps one box checked, one of the branches
					// applies.
					if (rbLine.isChecked())
					{
						talteviaTixian.setXingming("1");
					}
					else if (rbBaoche.isChecked())
					{
						talteviaTixian.setXingming("7");
					}
					args.putSerializable("items", talteviaTixian);
					talteviaSearchResultListFragment.setArguments(args);
					((MainActivity) context).switchContent(talteviaSearchResultListFragment,true);
				}
			}
			break;
		}
	}

	/** 改变CheckBox状态 **/
	private void switchCheck(int index) {
		// The tapped box is toggled and the other is set to the opposite, so each tap flips both.
		// Example: index 0 with rbLine unchecked makes rbLine checked and rbBaoche unchecked; a
		// second tap reverses that.
		if (index == 0) {
			rbLine.setChecked(!rbLine.isChecked());
			if (rbLine.isChecked()) {
				rbBaoche.setChecked(false);
			} else {
				rbBaoche.setChecked(true);
			}
		} else {
			rbBaoche.setChecked(!rbBaoche.isChecked());
			if (rbBaoche.isChecked()) {
				rbLine.setChecked(false);
			} else {
				rbLine.setChecked(true);
			}
		}
	}

	/** 显示选择框 */
	protected void showPopView() {
		// The popup is built once and reused; it is only shown when it is not already showing.
		if (popupWindow == null || !popupWindow.isShowing()) {
			if (popupWindow == null) {
				View popupView = null;
				popupView = LayoutInflater.from(context).inflate(R.layout.hardasuggestion_list, null);
				initSuggestionView(popupView);
				int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
				Logcat.i("TAG", "========WWWWWW===="+(int) (context.getResources().getDisplayMetrics().heightPixels-80*context.getResources().getDisplayMetrics().scaledDensity));
				// The size is taken from the screen minus fixed margins scaled by scaledDensity.
				// Example: 1080 x 1920 pixels at 3.0 gives a width of 1080 - 60 = 1020 and a
				// height of 1920 - 540 = 1380.
				int popupHeight =  (int) (context.getResources().getDisplayMetrics().heightPixels-180*context.getResources().getDisplayMetrics().scaledDensity);
				popupWindow = new PopupWindow(popupView,
						(int) (screenWidth - 20 * context.getResources().getDisplayMetrics().scaledDensity),
						popupHeight,
						false);
				popupWindow.setBackgroundDrawable(new BitmapDrawable());
				popupWindow.setOutsideTouchable(true);
				// The popup is laid out to work with the soft keyboard shown.
				popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
				popupWindow.update();
			}
			popupWindow.showAsDropDown(etSearchContent);
		}
	}
	/**
	 * 初始化提示列表
	 * 
	 * @param view
	 */
	private void initSuggestionView(View view) {
		listView = (ListView) view.findViewById(R.id.lvList);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// When scrolling stops with the last row visible, the same key is requested again.
				// This clears and refills the list, and it also clears any picked suggestion.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1) {
					getSuggestionData(searchKey);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,int totalItemCount) {
			}
		});
	}
	/**
	 * 取消下拉框
	 */
	protected void dimissPopView() {
		// Does nothing before the popup is first created.
		if (popupWindow != null)
			popupWindow.dismiss();
	}

	/**
	 * 选中提示项后更新输入框
	 * 
	 * @param talteviaTixian
	 */
	public void updateView(TalteviaTixian talteviaTixian) {
		// The flag is turned off before setText so the change sends no request; such a request
		// would clear talteviaTixian. That is also why the item is stored last.
		isTouchToSearch=false;
		dimissPopView();
		etSearchContent.setText(talteviaTixian.getStattus());
		etSearchContent.setSelection(talteviaTixian.getStattus().length());
		this.talteviaTixian = talteviaTixian;
	}
}
