/*
 * Shows the cities of the country held in TalteviaRecordCache as an alphabetical list with letter
 * headings. onCreate builds the cache, and onCreateView calls initView, which fills the label,
 * links the sidebar to the list and starts getCityData. When the server answers with code 1,
 * parseStateData turns the "data" array into TalteviaDistrict objects. sortItems then sorts them
 * and writes heading and city rows into cityInfos. An empty result pops this screen off the back
 * stack; otherwise the rows go to a TalteviaCommonAdapter along with the fragment passed to the
 * constructor.
 */
package com.taltevia.gui.UI.search;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.taltevia.gui.MainActivity;
import com.taltevia.gui.R;
import com.taltevia.gui.UI.TalteviaBaseFragment;
import com.taltevia.gui.adapter.TalteviaCommonAdapter;
import com.taltevia.gui.bean.TalteviaDistrict;
import com.taltevia.gui.bean.TalteviaDistrictTitle;
import com.taltevia.gui.bean.TalteviaLetterComparator;
import com.taltevia.gui.bean.Item;
import com.taltevia.gui.http.TalteviaHttpClient;
import com.taltevia.gui.http.TalteviaHttpResponseHandler;
import com.taltevia.gui.sharepreferences.TalteviaRecordCache;
import com.taltevia.gui.utils.PinyinUtils;
import com.taltevia.gui.utils.Utils;
import com.taltevia.gui.view.CustomProgressDialog;
import com.taltevia.gui.view.Sidebar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 *城市选择
 * 
 */
public class TalteviaSearchCityFragment extends TalteviaBaseFragment{
	/**
	 * Header area above the list; sortItems hides it when the response has no cities and shows it
	 * otherwise.
	 */
	private View viewHint;
	private TextView tvNationName;
	private ListView listView;  
    private Dialog progressDialog = null;
    private Sidebar sidebar;  
    /**
     * Rows for the adapter: TalteviaDistrictTitle letter headings mixed with TalteviaDistrict
     * cities, in sorted order. The list is created on the first parse and cleared, not replaced,
     * on later ones.
     */
    private List<Item> cityInfos = null;  
    private TalteviaRecordCache talteviaRecordCache;
    /**
     * Handed on to TalteviaCommonAdapter; stays null when the fragment is built with the
     * no-argument constructor.
     */
    private	Fragment talteviaSearchFragment;
    
    
    public TalteviaSearchCityFragment(Fragment talteviaSearchFragment)
    {
    	this.talteviaSearchFragment=talteviaSearchFragment;
    	
    }

    /** For the fragment manager, which makes the screen again after the activity is recreated. */
    public TalteviaSearchCityFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context=getActivity();
        // The cache must exist before onCreateView runs, because initView and getCityData read the
        // state, the country and the country index from it.
        talteviaRecordCache=new TalteviaRecordCache(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.hardasearchooselist, null);
        initView(v);
        return v;
    }
    
    @Override
    public void onResume() {
    	MainActivity.setCurrentFragment(this);
    	super.onResume();
    }

    /**
     * 初始化视图
     * @param v
     */
    private void initView(View v)
    {
    	viewHint=v.findViewById(R.id.lladsd);
    	tvNationName=(TextView)v.findViewById(R.id.tvNationName);
    	// The label is filled only when both state and country are non-empty; for example, state
    	// "S" and country "C" give "S , C". Otherwise the layout's own text stays.
    	if(!Utils.isEmpty(talteviaRecordCache.getRecordState())&&!Utils.isEmpty(talteviaRecordCache.getRecordCountry()))
    	{
    		tvNationName.setText(talteviaRecordCache.getRecordState()+" , "+talteviaRecordCache.getRecordCountry());
    	}
    	
        listView = (ListView) v.findViewById(R.id.list);  
        sidebar = (Sidebar) v.findViewById(R.id.sidebar);  
        // The sidebar is linked while the list still has no adapter; the adapter is set later,
        // when the response arrives.
        sidebar.setListView(listView);
        v.findViewById(R.id.btBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});
        // Loading starts as soon as the view is built, so each onCreateView call sends a new
        // request.
        getCityData();
    }
    
    
    /**获取城市**/
	protected void getCityData() {
		if(progressDialog!=null)
		{
			progressDialog=null;
		}
		// A new dialog is made for each request; the success and failure callbacks both dismiss
		// it.
		progressDialog = CustomProgressDialog.createDialog(context);
		// The country index from the record cache is appended to the path; for example, index 12
		// gives /common/ajax_get_city_by_country/12.
		TalteviaHttpClient.get("/common/ajax_get_city_by_country/"+talteviaRecordCache.getRecordCountryIndex(), null, new TalteviaHttpResponseHandler(){
			@Override
			public void onSuccess(String content) {
				super.onSuccess(content);
				try {
					progressDialog.dismiss();
					JSONObject jsonObject = new JSONObject(content);
					// Only code 1 is parsed, and any other code leaves the list as it was.
					// parseStateData parses the same content a second time.
					if(jsonObject.getInt("code")==1) {
						parseStateData(content);
					}
				} catch (JSONException e) {
					// A malformed body is only logged; the dialog has already been dismissed by
					// this point.
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				progressDialog.dismiss();
				super.onFailure(error, content);
			}
		});
	}
	
	/**解析城市数据**/
	protected void parseStateData(String content) {
		JSONObject jsonObj;
		try {
			jsonObj = new JSONObject(content);
			// If the "data" array is missing, a JSONException is thrown before cityInfos is
			// touched, so the old rows stay.
			JSONArray jsonArray = jsonObj.getJSONArray("data");
			if(cityInfos==null)
			{
				cityInfos = new ArrayList<Item>();  
			}
			else
			{
				cityInfos.clear();
			}
			List<TalteviaDistrict> districts=new ArrayList<TalteviaDistrict>();
			// Each entry needs an integer city_id and a string name; one missing key aborts the
			// whole parse.
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject obj = jsonArray.getJSONObject(i);
				TalteviaDistrict city = new TalteviaDistrict();  
				city.setDistrictIndex(obj.getInt("city_id")); //城市id
				city.setDistrictName(obj.getString("name"));  //城市名称
				districts.add(city);
			}
			sortItems(districts);
			// An empty result closes this screen instead of showing an empty list.
			if(cityInfos.size()==0)
			{
				getFragmentManager().popBackStack();
			}
			else
			{
				// A new adapter is made on every successful load; this screen passes 1 as the
				// adapter's third argument, where the country screen passes 0.
				TalteviaCommonAdapter adapter = new TalteviaCommonAdapter(context, cityInfos,1,talteviaSearchFragment);  
				listView.setAdapter(adapter);  
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 对list进行排序
	 */
	private void sortItems(List<TalteviaDistrict> districts)
	{
		try {
			// With no cities the hint view is hidden and nothing is added, which leaves cityInfos
			// empty and makes the caller pop back.
			if(districts.size()==0)
			{
				viewHint.setVisibility(View.GONE);
			}
			else
			{
				viewHint.setVisibility(View.VISIBLE);
				Collections.sort(districts, new TalteviaLetterComparator());
				TalteviaDistrictTitle districtTitle = null;  
				String titleName="";
				districtTitle=new TalteviaDistrictTitle();
				// The first city always opens a heading. Its first character is spelled with
				// PinyinUtils, and the first letter of that spelling, upper-cased, becomes the
				// title.
				titleName=districts.get(0).getDistrictName().substring(0, 1);
				titleName = PinyinUtils.chineneToSpell(titleName).substring(0, 1).toUpperCase(); 
				districtTitle.setTitle(titleName); 
				cityInfos.add(districtTitle);
				cityInfos.add(districts.get(0));
				// Each later city is compared only with the current heading letter, so a new
				// heading is added whenever the letter changes in the sorted order.
				for (int i = 1; i < districts.size(); i++) { 
					TalteviaDistrict district = districts.get(i);
					String name = district.getDistrictName().substring(0, 1);  
					name = PinyinUtils.chineneToSpell(name).substring(0, 1).toUpperCase(); 
					// Example: letters B, B, C give the rows [B, city, city, C, city].
					if (titleName.equals(name)) { 
						cityInfos.add(district); 
					} else {  
						titleName = name;  
						districtTitle=new TalteviaDistrictTitle();
						districtTitle.setTitle(titleName);
						cityInfos.add(districtTitle);
						cityInfos.add(district); 
					}
				}
			}
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			// A pinyin format error ends the loop; rows added before it stay in cityInfos.
			e.printStackTrace();
		}
	}
	
}
