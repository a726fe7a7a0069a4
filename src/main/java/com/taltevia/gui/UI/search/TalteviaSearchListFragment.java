/*
 * Shows the countries of the state held in TalteviaRecordCache as an alphabetical list with letter
 * headings. initView links the sidebar and back button and starts getCountryData, which requests
 * the countries for the cached state index. On code 1 it stores the raw body in TalteviaCache and
 * passes it to parseCountry. parseCountry builds TalteviaDistrict objects, and sortItems sorts
 * them and mixes in heading rows. The rows then go to a TalteviaCommonAdapter with the fragment
 * from the constructor. A back press pops the screen and, for an edit-profile caller, reports the
 * return through its listener.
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
import com.taltevia.gui.UI.Profile.TalteviaEditProfileFragment;
import com.taltevia.gui.adapter.TalteviaCommonAdapter;
import com.taltevia.gui.bean.TalteviaDistrict;
import com.taltevia.gui.bean.TalteviaDistrictTitle;
import com.taltevia.gui.bean.TalteviaLetterComparator;
import com.taltevia.gui.bean.Item;
import com.taltevia.gui.http.TalteviaHttpClient;
import com.taltevia.gui.http.TalteviaHttpResponseHandler;
import com.taltevia.gui.sharepreferences.TalteviaCache;
import com.taltevia.gui.sharepreferences.TalteviaRecordCache;
import com.taltevia.gui.utils.PinyinUtils;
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
 *国家选择
 * 
 */
public class TalteviaSearchListFragment extends TalteviaBaseFragment{
	private View viewHint;
	/**
	 * Passed to the adapter and, when it is a TalteviaEditProfileFragment, told about a back
	 * press; it stays null with the no-argument constructor.
	 */
	private Fragment fragment;
	private TextView tvNationName;
	private ListView listView;
    private Dialog progressDialog = null;
    private Sidebar sidebar;  
    /**
     * Heading and country rows in sorted order; the list is created once and cleared on later
     * loads.
     */
    private List<Item> countryInfos = null;  
    private TalteviaRecordCache talteviaRecordCache;
    /**
     * Receives the raw country response whenever the server reports code 1.
     */
    private TalteviaCache cache;
    
    public TalteviaSearchListFragment(Fragment fragment)
    {
    	this.fragment=fragment;
    }

    /** For the fragment manager, which makes the screen again after the activity is recreated. */
    public TalteviaSearchListFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context=getActivity();
        talteviaRecordCache=new TalteviaRecordCache(context);
        // Both caches must exist before onCreateView, because getCountryData reads the state from
        // one and writes the response to the other.
        cache=new TalteviaCache(context);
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
        listView = (ListView) v.findViewById(R.id.list);  
        sidebar = (Sidebar) v.findViewById(R.id.sidebar);  
        sidebar.setListView(listView);
        v.findViewById(R.id.btBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
				// The screen is popped first. Then, only for a TalteviaEditProfileFragment, a
				// bundle with indexFragment set to 10000 goes to its back listener.
				if(fragment!=null)
				{
					if(fragment instanceof TalteviaEditProfileFragment)
					{
						Bundle bundle=new Bundle();
						bundle.putInt("indexFragment", 10000);
						((TalteviaEditProfileFragment)fragment).onTalteviaFragmentBackLister(bundle);
					}
				}
			}
		});
        getCountryData();
    }
    
    /**获取国家 **/
	protected void getCountryData() {
		// The label shows the state name only, unlike the city screen, which shows state and
		// country.
		tvNationName.setText(talteviaRecordCache.getRecordState());
		if(progressDialog!=null)
		{
			progressDialog=null;
		}
		progressDialog = CustomProgressDialog.createDialog(context);
		// The state index from the record cache is appended to the path; for example, index 3
		// gives /common/ajax_get_country_by_state/3.
		TalteviaHttpClient.get("/common/ajax_get_country_by_state/"+talteviaRecordCache.getRecordStateIndex(), null, new TalteviaHttpResponseHandler(){
			@Override
			public void onSuccess(String content) {
				super.onSuccess(content);
				try {
					progressDialog.dismiss();
					JSONObject jsonObject = new JSONObject(content);
					if(jsonObject.getInt("code")==1) {
						// The body is stored before parsing, so the cache holds it even if
						// parseCountry then fails.
						cache.setCacheCountry(content);
						parseCountry(content);
					}
				} catch (JSONException e) {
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
	
	/**解析国家数据**/
	protected void parseCountry(String content) {
		try {
			if(countryInfos==null)
			{
				countryInfos = new ArrayList<Item>();  
			}
			else
			{
				countryInfos.clear();
			}
			List<TalteviaDistrict> districts=new ArrayList<TalteviaDistrict>();
			JSONObject jsonObj = new JSONObject(content);
			JSONArray jsonArray =jsonObj.getJSONArray("data");
			// Each entry needs an integer country_id and a string name; one missing key aborts the
			// whole parse.
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject obj = jsonArray.getJSONObject(i);
				TalteviaDistrict country = new TalteviaDistrict();  
				country.setDistrictIndex(obj.getInt("country_id")); //国家id
				country.setDistrictName(obj.getString("name"));  //国家名称
				districts.add(country);
			}
			// An empty result does not pop back here. The hint is hidden and an adapter with no
			// rows is set.
			sortItems(districts);
			// This screen passes 0 as the adapter's third argument, where the city screen passes
			// 1.
			TalteviaCommonAdapter adapter = new TalteviaCommonAdapter(context, countryInfos,0,fragment);  
			listView.setAdapter(adapter);  
		} catch (Exception e) {
			// Any exception, not only a JSON error, is logged here; the list is then left without
			// a new adapter.
			e.printStackTrace();
		}
	}
	
	/**
	 * 对list进行排序
	 */
	private void sortItems(List<TalteviaDistrict> districts)
	{
		try {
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
				titleName=districts.get(0).getDistrictName().substring(0, 1);
				// The first country always opens a heading: the first letter of the pinyin
				// spelling of its first character, upper-cased.
				titleName = PinyinUtils.chineneToSpell(titleName).substring(0, 1).toUpperCase(); 
				districtTitle.setTitle(titleName); 
				countryInfos.add(districtTitle);
				countryInfos.add(districts.get(0));
				for (int i = 1; i < districts.size(); i++) { 
					TalteviaDistrict district = districts.get(i);
					String name = district.getDistrictName().substring(0, 1);  
					name = PinyinUtils.chineneToSpell(name).substring(0, 1).toUpperCase(); 
					// A new heading is added whenever the letter differs from the current one. For
					// example, letters A, A, D give the rows [A, country, country, D, country].
					if (titleName.equals(name)) { 
						countryInfos.add(district); 
					} else {  
						titleName = name;  
						districtTitle=new TalteviaDistrictTitle();
						districtTitle.setTitle(titleName);
						countryInfos.add(districtTitle);
						countryInfos.add(district); 
					}
				}
			}
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			// A pinyin format error ends the loop; rows added before it stay in countryInfos and
			// are still given to the adapter.
			e.printStackTrace();
		}
	}
}
