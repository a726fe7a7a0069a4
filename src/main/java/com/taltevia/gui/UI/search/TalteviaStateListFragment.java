/*
 * Lists states for the calling fragment to choose from. getStateData uses the cached response when
 * there is one; otherwise it fetches the response and caches it only when the code is 1. Both
 * paths go through parseStateData, which turns the "state_list_real" map into TalteviaDistrict
 * rows sorted by TalteviaComparator. It then binds a TalteviaStateAdapter that also receives the
 * calling fragment. The back button passes an indexFragment of 10000 to a
 * TalteviaEditProfileFragment caller before popping the back stack.
 */
package com.taltevia.gui.UI.search;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.taltevia.gui.MainActivity;
import com.taltevia.gui.R;
import com.taltevia.gui.UI.TalteviaBaseFragment;
import com.taltevia.gui.UI.Profile.TalteviaEditProfileFragment;
import com.taltevia.gui.adapter.TalteviaStateAdapter;
import com.taltevia.gui.bean.TalteviaComparator;
import com.taltevia.gui.bean.TalteviaDistrict;
import com.taltevia.gui.http.TalteviaHttpClient;
import com.taltevia.gui.http.TalteviaHttpResponseHandler;
import com.taltevia.gui.sharepreferences.TalteviaCache;
import com.taltevia.gui.utils.Utils;
import com.taltevia.gui.view.CustomProgressDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists states from the cached or fetched "state_list_real" map in the order TalteviaComparator gives
 * the keys, handing the chosen one to the fragment passed in.
 */
public class TalteviaStateListFragment extends TalteviaBaseFragment {
    private ListView listView;
    private Dialog progressDialog = null;
    private List<TalteviaDistrict> talteviaDistricts = null;
    /**
     * The calling fragment; it is null after the no-argument constructor, and then back only pops
     * the stack and the adapter receives null.
     */
    private Fragment fragment;
    private TalteviaCache cache;

    public TalteviaStateListFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    /** For the fragment manager, which makes the screen again after the activity is recreated. */
    public TalteviaStateListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        cache = new TalteviaCache(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated fresh on each view creation, so the list is rebuilt on return, from the cache
        // when it holds data.
        View view = inflater.inflate(R.layout.hardasearstatelist, null);
        initView(view);
        return view;
    }


    @Override
    public void onResume() {
        MainActivity.setCurrentFragment(this);
        super.onResume();
    }

    private void initView(View view) {
        listView = (ListView) view.findViewById(R.id.list);
        view.findViewById(R.id.btBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragment != null) {
                    if (fragment instanceof TalteviaEditProfileFragment) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("indexFragment", 10000);
                        ((TalteviaEditProfileFragment) fragment).onTalteviaFragmentBackLister(bundle);
                    }
                }
                getFragmentManager().popBackStack();
            }
        });
        getStateData();
    }


    protected void getStateData() {
        // The whole response text is cached, so a later open parses it again with no request.
        if (!Utils.isEmpty(cache.getCacheState())) {
            parseStateData(cache.getCacheState());
        } else {
            if (progressDialog != null) {
                progressDialog = null;
            }
            progressDialog = CustomProgressDialog.createDialog(context);
            TalteviaHttpClient.get("/common/get_conf/state_list_real",
                    null, new TalteviaHttpResponseHandler() {
                        @Override
                        public void onSuccess(String content) {
                            super.onSuccess(content);
                            try {
                                progressDialog.dismiss();
                                JSONObject jsonObjectResult = new JSONObject(
                                        content);
                                if (jsonObjectResult.getInt("code") == 1) {
                                    // Stores the raw response text, which has the same shape that
                                    // parseStateData reads from the cache.
                                    cache.setCacheState(content);
                                    // 缓存下来 省份列表
                                    parseStateData(content);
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
    }


    protected void parseStateData(String content) {
        try {
            JSONObject jsonObjectResult = new JSONObject(
                    content);
            JSONObject data = jsonObjectResult.getJSONObject("data");
            JSONObject stateMap = data.getJSONObject("state_list_real");
            // Cleared rather than added to, so parsing a second time does not duplicate rows.
            if (talteviaDistricts == null) {
                talteviaDistricts = new ArrayList<TalteviaDistrict>();
            } else {
                talteviaDistricts.clear();
            }

            Iterator<String> ite = stateMap.keys();
            List<String> stateKeys = new ArrayList<String>();
            while (ite.hasNext()) {
                String key = ite.next();
                stateKeys.add(key);
            }

            // JSONObject.keys() gives no defined order, so the keys are sorted before the rows are
            // built.
            Collections.sort(stateKeys, new TalteviaComparator());
            for (int i = 0; i < stateKeys.size(); i++) {
                TalteviaDistrict state = new TalteviaDistrict();
                String key = stateKeys.get(i);
                // Each key must be an integer string: key "5" becomes district index 5, and its
                // value becomes the name.
                state.setDistrictIndex(Integer.parseInt(key));
                state.setDistrictName(stateMap.getString(key));
                talteviaDistricts.add(state);
            }
            // A new adapter is set on every parse, and it is given the caller fragment along with
            // the rows.
            TalteviaStateAdapter adapter = new TalteviaStateAdapter(context,
                    talteviaDistricts, fragment);
            listView.setAdapter(adapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
