/*
 * Shows paged search results for the criteria passed in the "items" argument. onCreate reads that
 * TalteviaTixian, onCreateView inflates the layout once and reuses it, and initView wires the back
 * button and a scroll listener before asking for page one. getData is guarded by the synchronized
 * loading flag, advances indexPage and sends the criteria to "/search". The response handler
 * clears the flag, appends one of the two returned lists to the shared itemBeans list through
 * parseJsonArray, and initWithData binds or refreshes the adapter over that same list.
 */
package com.taltevia.gui.UI.search;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.taltevia.gui.MainActivity;
import com.taltevia.gui.R;
import com.taltevia.gui.UI.TalteviaBaseFragment;
import com.taltevia.gui.adapter.TalteviaResultAdapter;
import com.taltevia.gui.bean.TalteviaTixian;
import com.taltevia.gui.bean.HomeItemBean;
import com.taltevia.gui.http.TalteviaHttpClient;
import com.taltevia.gui.http.TalteviaHttpResponseHandler;
import com.taltevia.gui.utils.Logcat;
import com.taltevia.gui.utils.Utils;
import com.taltevia.gui.view.CustomProgressDialog;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TalteviaSearchResultListFragment extends TalteviaBaseFragment {
    private ListView listView;

    private View view;

    private InputMethodManager manager;
    private TextView tvConditions;
    private View llNoResult;

    private Dialog progressDialog = null;
    /**
     * Set before a request is sent and cleared by either callback, so scroll events during a
     * request do not start a second one.
     */
    private boolean isLoading = false;
    /**
     * Last page requested; it starts at 0, so the first getData call sends page 1 and each later
     * call sends the next page.
     */
    private int indexPage = 0;
    /**
     * Grows across pages and is handed by reference to the adapter, so rows that parseJsonArray
     * appends appear after notifyDataSetChanged.
     */
    private List<HomeItemBean> itemBeans = null;
    private TalteviaResultAdapter adapter = null;
    private TalteviaTixian talteviaTixian  = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        // The argument must be present and hold a TalteviaTixian, or every request in getData fails.
        talteviaTixian = (TalteviaTixian) getArguments().getSerializable("items");
        manager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is kept in a field so a return from the back stack reuses it and its loaded
        // rows without fetching again. A reused view is still attached to its old parent and must
        // be detached before the new container can add it.
        if (view == null) {
            view = inflater.inflate(R.layout.hardaresultlist, null);
            initView(view);
        } else {
            ViewGroup parent = (ViewGroup) view.getParent();
            parent.removeView(view);
        }
        return view;
    }

    @Override
    public void onResume() {
        // Hides the soft keyboard for this window each time the screen comes back.
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        MainActivity.setCurrentFragment(this);
        super.onResume();
    }

    private void initView(View view) {
        listView = (ListView) view.findViewById(R.id.lvContent);
        view.findViewById(R.id.btBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        tvConditions = (TextView) view.findViewById(R.id.tvConditions);
        llNoResult = view.findViewById(R.id.llNoResult);
        // Load the next page once scrolling stops at the last item
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        // With 20 rows getCount() is 20, so the next page is requested only when
                        // position 19 is visible as scrolling stops.
                        if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
                            getData();
                        }
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });
        // Requests the first page; every later page comes from the scroll listener.
        getData();
    }

    protected void getData() {
        // Does nothing while a request is in flight, so indexPage is not advanced twice for one
        // page.
        if (!isLoading()) {
            setLoading(true);
            if (itemBeans == null) {
                itemBeans = new ArrayList<HomeItemBean>();
            }
            if (progressDialog != null) {
                progressDialog = null;
            }

            progressDialog = CustomProgressDialog.createDialog(context);
            // Advanced before sending, and the new value is the one sent: 0 becomes 1 on the first
            // call.
            indexPage++;
            RequestParams params = new RequestParams();
            params.put("pageNum", "" + indexPage);

            params.put("id", talteviaTixian.getJine());
            params.put("k", talteviaTixian.getStattus());
            params.put("ct", talteviaTixian.getTime());
            params.put("st", talteviaTixian.getXingming());

            Logcat.i("TAG","-----------SAERCH PARARMS------"+params.toString());

            TalteviaHttpClient.get("/search", params, new TalteviaHttpResponseHandler() {
                @Override
                public void onSuccess(String content) {
                    super.onSuccess(content);
                    try {
            			Logcat.i("TAG","----------ASDASFFSD---S-F------"+content);
                        // Cleared before parsing, so a JSONException below still lets the next
                        // scroll send a request.
                        setLoading(false);
                        progressDialog.dismiss();
                        JSONObject jsonObject = new JSONObject(content);
                        // A code of 1 means success; any other value shows the server's msg text
                        // and leaves the list as it was.
                        if (jsonObject.getInt("code") == 1){
                            JSONArray jsonArrayResultSearch = jsonObject.getJSONObject("data").getJSONArray("list_search");
                            JSONArray jsonArrayResultNoSearch = jsonObject.getJSONObject("data").getJSONArray("list_notsch");
                            int size1 = jsonArrayResultSearch.length();
                            int size2 = jsonArrayResultNoSearch.length();
                            // Both lists empty on page 1 means no results at all: the conditions
                            // header is hidden, the no-result view is shown, and no adapter is
                            // set.
                            if (size1 == 0 && size2 == 0 && indexPage == 1) {
                                tvConditions.setVisibility(View.GONE);
                                llNoResult.setVisibility(View.VISIBLE);
                                Toast.makeText(context, getString(R.string.nomoredata), Toast.LENGTH_SHORT).show();
                            } else {
                                // 此处是完全找不到的 不需要能够搜到的
                                if (size1 == 0) {
                                    if (indexPage == 1) {
                                        tvConditions.setVisibility(View.GONE);
                                        llNoResult.setVisibility(View.VISIBLE);
                                    }
                                    parseJsonArray(jsonArrayResultNoSearch);
                                }
                                // 此处是完全可以找到的
                                else if (size2 == 0) {
                                    if (indexPage == 1) {
                                        tvConditions.setVisibility(View.VISIBLE);
                                        llNoResult.setVisibility(View.GONE);
                                    }
                                    parseJsonArray(jsonArrayResultSearch);
                                }
                                // Also runs for a later page that returns two empty lists; nothing
                                // was appended, so it only refreshes the unchanged list.
                                initWithData();
                            }
                        }
                        else{
                            Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Clears the flag and dismisses the dialog, so the next scroll to the end can try
                // again.
                @Override
                public void onFailure(Throwable error, String content) {
                    setLoading(false);
                    progressDialog.dismiss();
                    super.onFailure(error, content);
                }
            });
        }
    }

    private void initWithData() {
        // The adapter is created once over itemBeans; later pages append to that same list, so a
        // refresh is enough.
        if (adapter == null) {
            adapter = new TalteviaResultAdapter(context, itemBeans);
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    public synchronized void setLoading(boolean isLoading) {
        this.isLoading = isLoading;
    }

    public synchronized boolean isLoading() {
        return isLoading;
    }

    /**
     * Appends one HomeItemBean per element to itemBeans. A missing required key throws
     * JSONException, which stops the loop but keeps the rows already added.
     */
    public void parseJsonArray(JSONArray jsonArrayResult) throws JSONException{
        int size = jsonArrayResult.length();
        for (int i=0; i<size; i++){
            JSONObject jsonObjectResult = jsonArrayResult.getJSONObject(i);
            HomeItemBean itemBean = new HomeItemBean();
            itemBean.setId(jsonObjectResult.getString("pid"));
            JSONArray jsonArray = jsonObjectResult.getJSONArray("pic_url"); // 图片URL
            int sizePic = jsonArray.length();
            // Only the first picture URL is kept; an empty array leaves the image unset.
            if(sizePic>0){
                itemBean.setImageUrl(jsonArray.get(0).toString());
            }
            itemBean.setFuwuDanWei(jsonObjectResult.getInt("class")); // 提供服务的单位
            // A class of 2 takes service_time and any other value takes trip_num, both for the
            // same field.
            if(itemBean.getFuwuDanWei() == 2){
                itemBean.setTianshu(jsonObjectResult.getString("service_time"));
            }else{
                itemBean.setTianshu(jsonObjectResult.getString("trip_num"));
            }
            itemBean.setTextName(jsonObjectResult.getString("appraise_nums"));
            // A country "A" and a city "B" give "A B"; a missing or empty city gives just "A".
            if(jsonObjectResult.has("city_name_zh")){
                if(Utils.isEmpty(jsonObjectResult.getString("city_name_zh"))){
                    itemBean.setAddress(jsonObjectResult.getString("country_name_zh"));
                }else{
                    itemBean.setAddress(jsonObjectResult.getString("country_name_zh")+" "+jsonObjectResult.getString("city_name_zh"));
                }
            }else{
                itemBean.setAddress(jsonObjectResult.getString("country_name_zh"));
            }
            itemBean.setMiaoshu(jsonObjectResult.getString("title")); // 名称
            // Prices arrive as strings and are parsed: a min of 100 and a max of 300 give
            // "100-300", while 200 and 200 give just "200".
            int start = Integer.parseInt(jsonObjectResult.getString("price_min_val"));
            int endInt = Integer.parseInt(jsonObjectResult.getString("price_max_val"));
            if(start<endInt){
                itemBean.setJiage(start + "-" + endInt);
            }else{
                itemBean.setJiage("" + start); // 最小的价格
            }
            itemBean.setAvartarUrl(jsonObjectResult.getString("is_recom")); // 推荐值
            itemBeans.add(itemBean);
        }

    }

}
