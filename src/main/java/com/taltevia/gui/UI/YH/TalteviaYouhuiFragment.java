/*
 * Displays the user's coupons, fetched page by page from /profile/home/my_coupon. initView resets
 * the list and page counter and requests page one, and the scroll listener calls getData again
 * whenever scrolling stops on the last row. getData advances indexPage and raises the isLoading
 * flag so overlapping requests are dropped. Its response handler clears the flag, appends the
 * parsed rows to talteviaYouHuis, and creates or notifies the adapter. An empty or unparsable
 * first page shows tvNoData in place of the list, and two specific error codes switch the screen
 * to the login fragment.
 */
package com.taltevia.gui.UI.YH;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.taltevia.gui.MainActivity;
import com.taltevia.gui.R;
import com.taltevia.gui.UI.TalteviaBaseFragment;
import com.taltevia.gui.UI.Login.TalteviaLoginFragment;
import com.taltevia.gui.adapter.TalteviaYouhuiAdapter;
import com.taltevia.gui.bean.TalteviaYouHui;
import com.taltevia.gui.http.TalteviaHttpClient;
import com.taltevia.gui.http.TalteviaHttpResponseHandler;
import com.taltevia.gui.sharepreferences.LoginSession;
import com.taltevia.gui.view.CustomProgressDialog;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the user's coupons as a paged list. Each getData call requests the next page and appends
 * its rows to talteviaYouHuis.
 */
public class TalteviaYouhuiFragment extends TalteviaBaseFragment implements View.OnClickListener {

    /**
     * Supplies the session_id sent with every page request.
     */
    private LoginSession loginSession;
    /**
     * Null until the first initView; after that the same instance is kept for the fragment's
     * lifetime, so an adapter built around it stays attached to the live data.
     */
    private List<TalteviaYouHui> talteviaYouHuis = null;
    private ListView lvList;
    private Dialog progressDialog = null;
    private TalteviaYouhuiAdapter adapter = null;
    /**
     * Number of the last page requested: 0 before any request and incremented before each one, so
     * the first request sends pageNum "1", the next "2", and so on.
     */
    private int indexPage = 0;
    private TextView tvNoData;
    /**
     * Set just before a request is sent and cleared in both the success and failure callbacks;
     * while it is true, getData returns without doing anything.
     */
    private boolean isLoading = false;

    /**
     * Reads and writes of the flag go through these synchronized accessors rather than touching
     * the field directly.
     */
    public synchronized boolean isLoading() {
        return isLoading;
    }

    public synchronized void setLoading(boolean loading) {
        isLoading = loading;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hosting activity serves as the context for the session store, dialogs, toasts and
        // the adapter.
        context = getActivity();
        loginSession = new LoginSession(context);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.taltevia_youhui, null);
        initView(view);
        return view;
    }

    @Override
    public void onResume() {
        MainActivity.setCurrentFragment(this);
        super.onResume();
    }

    private void initView(View view) {
        view.findViewById(R.id.btBack).setOnClickListener(this);
        lvList = (ListView) view.findViewById(R.id.lvList);
        lvList.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // Keeps the same list instance that the adapter holds, emptying it rather than replacing
        // it, and starts again from the first page.
        if(talteviaYouHuis == null) {
            talteviaYouHuis = new ArrayList<TalteviaYouHui>();
        } else {
            talteviaYouHuis.clear();
            indexPage = 0;
        }
        // A view made again shows the adapter kept from the earlier one.
        lvList.setAdapter(adapter);
        tvNoData = (TextView) view.findViewById(R.id.tvNoData);
        lvList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Load the next page once scrolling stops at the last item
                if(scrollState == SCROLL_STATE_IDLE) {
                    // Fires only when the final row is on screen; with 10 rows that means last
                    // visible position 9.
                    if(view.getLastVisiblePosition() == view.getCount() - 1) {
                        getData();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        // Requests the first page: indexPage goes from 0 to 1.
        getData();
    }

    protected void getData() {
        // A call made while a request is in flight changes nothing, so a second scroll to the end
        // cannot skip a page number.
        if(!isLoading()) {
            indexPage ++;
            setLoading(true);
            if(progressDialog != null) {
                progressDialog = null;
            }
            // A new progress dialog is created for every request and dismissed in whichever
            // callback runs.
            progressDialog = CustomProgressDialog.createDialog(context);
            RequestParams params = new RequestParams();
            params.put("session_id", loginSession.getLoginSession());
            // The page number is sent as a string, e.g. "3" for the third request.
            params.put("pageNum", indexPage + "");
            TalteviaHttpClient.get("/profile/home/my_coupon", params, new TalteviaHttpResponseHandler() {
                @Override
                public void onSuccess(String content) {
                    super.onSuccess(content);
                    try {
                        // The flag is cleared before parsing, so a JSONException further down
                        // still leaves getData able to run again.
                        setLoading(false);
                        progressDialog.dismiss();
                        JSONObject jsonObject = new JSONObject(content);
                        if(jsonObject.getInt("code") == 1) {
                            // On code 1 the rows are read from data.list; a missing key throws
                            // JSONException and lands in the catch below.
                            JSONArray jsonArray = jsonObject.getJSONObject("data").getJSONArray("list");
                            int count = jsonArray.length();
                            // Only an empty first page shows the empty-state message. An empty
                            // later page adds nothing and leaves the rows already shown visible.
                            if(count == 0 && indexPage == 1) {
                                tvNoData.setText("您还没有可以使用的优惠券哦～");
                                tvNoData.setVisibility(View.VISIBLE);
                                lvList.setVisibility(View.GONE);
                            } else {
                                tvNoData.setVisibility(View.GONE);
                                lvList.setVisibility(View.VISIBLE);
                                for(int i = 0; i < count; i ++) {
                                    JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                                    TalteviaYouHui talteviaYouHui = new TalteviaYouHui();
                                    talteviaYouHui.setCode(jsonObject1.getString("coupon_id"));
                                    // The numeric status goes through setIndex, while its text
                                    // form, status_desc, goes through setStatus.
                                    talteviaYouHui.setIndex(jsonObject1.getInt("status"));
                                    talteviaYouHui.setLingqiTime(jsonObject1.getString("claim_time"));
                                    talteviaYouHui.setMoney(jsonObject1.getString("price"));
                                    talteviaYouHui.setSource(jsonObject1.getString("desc"));
                                    talteviaYouHui.setStatus(jsonObject1.getString("status_desc"));
                                    talteviaYouHui.setYouxiaoqi(jsonObject1.getString("expire_time"));
                                    // Rows accumulate across pages: after pages of 10 and 4 rows,
                                    // the list holds 14.
                                    talteviaYouHuis.add(talteviaYouHui);
                                }

                            }

                            // The adapter is created once, around talteviaYouHuis. Later pages only
                            // add to that list and then notify.
                            if(adapter == null) {
                                // On the first successful page the ListView still holds the null
                                // adapter set in initView, so the new adapter must be attached
                                // here.
                                adapter = new TalteviaYouhuiAdapter(context, talteviaYouHuis);
                                lvList.setAdapter(adapter);
                            } else {
                                adapter.notifyDataSetChanged();
                            }
                        } else if (jsonObject.getInt("code") == -10005 || jsonObject.getInt("code") == -10001) {
                            TalteviaLoginFragment fragment = new TalteviaLoginFragment();
                            if(context instanceof MainActivity) {
                                ((MainActivity) context).switchContent(fragment, true);
                            }
                            Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                        } else {
                            // Any other code shows the server message and leaves the list as it
                            // was.
                            Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A parse failure on the first page shows the empty-state message; on
                        // later pages the rows already loaded stay visible.
                        if(indexPage == 1) {
                            tvNoData.setText("您还没有可以使用的优惠券哦～");
                            tvNoData.setVisibility(View.VISIBLE);
                            lvList.setVisibility(View.GONE);
                        }

                    }

                }

                @Override
                public void onFailure(Throwable error, String content) {
                    // The flag is cleared so that the next scroll to the end can send a request
                    // again.
                    setLoading(false);
                    progressDialog.dismiss();
                    super.onFailure(error, content);
                }
            });
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btBack:
                // The back button pops this fragment off the back stack.
                getFragmentManager().popBackStack();
                break;
            default:
                break;
        }
    }
}
