/*
 * Loads one trip item's details from the server by its itemID, shows them on a detail screen and
 * links out to the owner's user page, an order page and a review page. onCreate reads the id, and
 * onCreateView inflates the layout once and calls initView, which binds the widgets, builds the
 * tab lists and starts getData. The response handler parses the JSON into a TalteviaDetails
 * object, and initWithData fills the widgets and opens the first tab. onClick then reads the
 * shared details and appraise_grade fields to switch tabs or open other fragments through
 * MainActivity.
 */
package com.taltevia.gui.UI.Details;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.taltevia.gui.MainActivity;
import com.taltevia.gui.R;
import com.taltevia.gui.UI.TalteviaBaseFragment;
import com.taltevia.gui.UI.Login.TalteviaLoginFragment;
import com.taltevia.gui.UI.Order.TalteviaOrderInfoFragment;
import com.taltevia.gui.UI.User.TalteviaUserNewFragment;
import com.taltevia.gui.UI.common.TalteviaPinjiaFragment;
import com.taltevia.gui.bean.TalteviaDetails;
import com.taltevia.gui.http.TalteviaHttpClient;
import com.taltevia.gui.http.TalteviaHttpResponseHandler;
import com.taltevia.gui.utils.Logcat;
import com.taltevia.gui.utils.Utils;
import com.taltevia.gui.view.CircleImageView;
import com.taltevia.gui.view.CustomProgressDialog;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: TalteviaDetailsFragment
 * @Description:详情页总页面
 */
public class TalteviaDetailsFragment extends TalteviaBaseFragment implements OnClickListener {
    /**
     * Root view cached across onCreateView calls so the layout is inflated and the request is sent
     * once per fragment instance.
     */
    private View view;
    private Dialog progressDialog = null;
    /**
     * 性别
     */
    private ImageView ivgender;
    /**
     * 描述
     */
    private TextView tvContentDesc;
    /**
     * 地点
     */
    private TextView tvLocation;
    /**
     * 价格
     */
    private TextView tvPrice;
    /***
     * 顶部背景
     */
    private ImageView ivBg;

    /**
     * 头像
     */
    private CircleImageView ivAvartar;
    /**
     * 顶部左边 详情:信息
     */
    private TextView tvTitle;
    private TextView tvContent;

    private TextView tvJiBen;

    /**
     * Index 0, 1 and 2 of the web views, tab buttons and tab backgrounds belong to the same tab,
     * and switchContent relies on that order.
     */
    private WebView webProductDetails, webProductPrice, webProductSaled;

    private Button tvProductDetails, tvProductPrice, tvProductSaled;

    /**
     * Parallel lists filled in initView in tab order, so one index picks a tab's button, page and
     * background.
     */
    private List<Button> buttons = null;
    private List<WebView> webViews = null;
    private List<View> views = null;

    /**
     * Item id sent as "pid"; when it is missing or empty, getData sends no request and the screen
     * stays unfilled.
     */
    private String itemID;
    /**
     * Stays null until a response with code 1 reaches the parse step; onClick checks it before
     * reading it.
     */
    private TalteviaDetails details;
    /**
     * Taken from the response and handed to the review page as "grade".
     */
    private String appraise_grade;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context is set here, before onCreateView, because initView and the request callbacks use
        // it.
        context = getActivity();
        Bundle cmd = getArguments();
        if (null != cmd) {
            if (cmd.containsKey("itemID")) {
                itemID = cmd.getString("itemID");
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A cached view that is returned again must first leave its old parent, because a View can
        // have only one parent at a time.
        if (view == null) {
            view = inflater.inflate(R.layout.hardadetails, null);
            initView(view);
        } else {
            ViewGroup parent = (ViewGroup) view.getParent();
            parent.removeView(view);
            return view;
        }

        return view;
    }

    @Override
    public void onResume() {
        // Marks this fragment as current and hides the tab bar each time it comes to the front,
        // including when the user comes back from a page opened here.
        MainActivity.setCurrentFragment(this);
        if (context instanceof MainActivity) {
            ((MainActivity) context).setTabViewHidden(true);
        }
        super.onResume();
    }

    private void initView(View view) {

        // The user area, order, back and review controls all route to onClick.
        view.findViewById(R.id.lllldasd).setOnClickListener(this);
        view.findViewById(R.id.btOrder).setOnClickListener(this);
        view.findViewById(R.id.btBack).setOnClickListener(this);
        view.findViewById(R.id.btPingjia).setOnClickListener(this);
        tvContentDesc = (TextView) view.findViewById(R.id.tvContentDesc);
        tvLocation = (TextView) view.findViewById(R.id.tvLocation);
        tvPrice = (TextView) view.findViewById(R.id.tvPrice);
        ivgender = (ImageView) view.findViewById(R.id.ivgender);

        ivAvartar = (CircleImageView) view.findViewById(R.id.ivAvartar);
        tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        tvContent = (TextView) view.findViewById(R.id.tvContent);
        tvJiBen = (TextView) view.findViewById(R.id.tvJiBen);
        webProductDetails = (WebView) view.findViewById(R.id.webProductDetails);
        webProductPrice = (WebView) view.findViewById(R.id.webProductPrice);
        webProductSaled = (WebView) view.findViewById(R.id.webProductSaled);
        tvProductDetails = (Button) view.findViewById(R.id.tvProductDetails);
        tvProductPrice = (Button) view.findViewById(R.id.tvProductPrice);
        tvProductSaled = (Button) view.findViewById(R.id.tvProductSaled);
        ivBg = (ImageView) view.findViewById(R.id.ivBg);

        // The three tab containers and the add area also route to onClick; ll1 to ll3 pick tabs 0
        // to 2.
        view.findViewById(R.id.ll1).setOnClickListener(this);
        view.findViewById(R.id.ll2).setOnClickListener(this);
        view.findViewById(R.id.ll3).setOnClickListener(this);
        view.findViewById(R.id.lladd).setOnClickListener(this);

        // The lists are emptied, not replaced, if initView runs again, so they never hold widgets
        // from an old layout.
        if (buttons == null) {
            buttons = new ArrayList<Button>();
        } else {
            buttons.clear();
        }
        if (webViews == null) {
            webViews = new ArrayList<WebView>();
        } else {
            webViews.clear();
        }
        if (views == null) {
            views = new ArrayList<View>();
        } else {
            views.clear();
        }
        views.add(view.findViewById(R.id.ll1));
        views.add(view.findViewById(R.id.ll2));
        views.add(view.findViewById(R.id.ll3));

        buttons.add(tvProductDetails);
        buttons.add(tvProductPrice);
        buttons.add(tvProductSaled);

        webViews.add(webProductDetails);
        webViews.add(webProductPrice);
        webViews.add(webProductSaled);

        // Starts the request only after every widget is bound, because initWithData writes to them
        // when the response arrives.
        getData();
    }

    private void getData() {
        if (!Utils.isEmpty(itemID)) {
            if (progressDialog != null) {
                progressDialog = null;
            }
            // A new dialog replaces any earlier one for each request, and both callbacks dismiss
            // it.
            progressDialog = CustomProgressDialog.createDialog(context);
            RequestParams params = new RequestParams();
            params.put("pid", itemID);
            TalteviaHttpClient.get("/trip/ajax_get_detail", params, new TalteviaHttpResponseHandler() {

                @Override
                public void onFailure(Throwable error, String content) {
                    progressDialog.dismiss();
                    super.onFailure(error, content);
                }

                @Override
                public void onSuccess(String content) {
                    // Any response body counts as transport success; the JSON "code" decides
                    // whether it holds data.
                    super.onSuccess(content);
                    progressDialog.dismiss();
                    try {
                        Logcat.i("TAG", "-----DETAILS=======" + content);
                        JSONObject json = new JSONObject(content);

                        // Code 1 carries data; -10005 and -10001 send the user to the login page,
                        // and any other code only shows the server's "msg".
                        if (json.getInt("code") == 1) {
                            JSONObject json_data = json.getJSONObject("data");
                            details = new TalteviaDetails();
                            JSONObject jsonAbout = json_data.getJSONObject("basic_info");
                            details.setId(jsonAbout.getString("pid"));
                            // With one or more pictures, one is picked at random as the header
                            // background, so it may change on each load; with none the background
                            // URL is not set.
                            JSONArray jsonArray = jsonAbout.getJSONArray("pic_url");
                            int size = jsonArray.length();
                            if (size > 0) {
                                Random rand = new Random();
                                int number = rand.nextInt(size);
                                details.setProductBgurl(jsonArray.getString(number));
                            }
                            appraise_grade = json_data.getString("appraise_grade");

                            details.setProductId("(编号：" + jsonAbout.getString("code") + ")");
                            // The two bounds are text and either may be empty; for example min
                            // "100" and max "300" give "¥100-300 /人", min "300" and max "100" give
                            // "¥300 /人", and both empty give the fixed placeholder text.
                            if (!Utils.isEmpty(jsonAbout.getString("price_min_val")) || !Utils.isEmpty(jsonAbout.getString("price_max_val"))) {
                                if (!Utils.isEmpty(jsonAbout.getString("price_min_val"))) {
                                    if (!Utils.isEmpty(jsonAbout.getString("price_max_val"))) {
                                        int priceMin = Integer.parseInt(jsonAbout.getString("price_min_val"));
                                        int priceMax = Integer.parseInt(jsonAbout.getString("price_max_val"));
                                        // Only a strictly larger max makes a range, so equal
                                        // bounds show one price.
                                        if (priceMin < priceMax) {
                                            details.setProductPrice("¥" + priceMin + "-" + priceMax + " /人");
                                        } else {
                                            details.setProductPrice("¥" + priceMin + " /人");
                                        }

                                    } else {
                                        int priceMin = Integer.parseInt(jsonAbout.getString("price_min_val"));
                                        details.setProductPrice("¥" + priceMin + "/人");
                                    }
                                } else {
                                    int priceMax = Integer.parseInt(jsonAbout.getString("price_max_val"));
                                    details.setProductPrice("¥" + priceMax + "/人");
                                }
                            } else {
                                details.setProductPrice("暂未填写");
                            }
                            // Without a city the location is the country alone; otherwise country
                            // and city are joined with a space.
                            if (Utils.isEmpty(jsonAbout.getString("city_name"))) {
                                details.setProductAddress(jsonAbout.getString("country_name"));
                            } else {
                                details.setProductAddress(jsonAbout.getString("country_name") + " " + jsonAbout.getString("city_name"));
                            }
                            details.setProductTitle(jsonAbout.getString("title"));
                            details.setProductPerson(jsonAbout.getInt("person_max_nums"));
                            JSONObject jsonUser = json_data.getJSONObject("user_info");
                            details.setProductAvatar(jsonUser.getString("avatar"));
                            details.setProductName(jsonUser.getString("username"));
                            // Gender 1 counts as male and any other value as female; this picks
                            // the gender icon and the default avatar.
                            details.setMale((jsonUser.getInt("gender") == 1));
                            details.setProductUserId(jsonUser.getString("uid"));
                            details.setProductInfo(jsonAbout.getString("address"));
                            details.setProductJianJie(jsonAbout.getString("content"));
                            details.setFuwuDanWei(jsonAbout.getInt("class"));
                            // Class 2 shows the duration as service_time in hours; any other class
                            // uses trip_num in days.
                            if (details.getFuwuDanwei() == 2) {
                                details.setFuwuShichang(jsonAbout.getString("service_time") + " 小时");
                            } else {
                                details.setFuwuShichang(jsonAbout.getString("trip_num") + " 天");
                            }

                            // Title, a newline, a label and the duration; initWithData shrinks the
                            // tail of this text by counting back from the duration's length.
                            details.setProductContent(jsonAbout.getString("title") + "\n时间:" + details.getFuwuShichang());
                            JSONArray tabArray = json_data.getJSONArray("tab_url");

                            // tab_url must hold at least three entries, in the order details,
                            // price, sales, matching tabs 0, 1 and 2.
                            details.setProductDetailsUrl(tabArray.get(0).toString());
                            details.setProductPriceUrl(tabArray.get(1).toString());
                            details.setProductSaledUrl(tabArray.get(2).toString());
                            // Widgets are filled only once every field above has parsed; a
                            // JSONException anywhere skips this call and is only printed.
                            initWithData(details);
                        } else {
                            if (json.getInt("code") == -10005 || json.getInt("code") == -10001) {
                                TalteviaLoginFragment frame = new TalteviaLoginFragment();
                                if (context instanceof MainActivity) {
                                    ((MainActivity) context).switchContent(frame, true);
                                }
                                Toast.makeText(context, json.getString("msg"), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(context, json.getString("msg"), Toast.LENGTH_SHORT).show();
                            }
                        }

                    } catch (JSONException e) {
                        // Parse errors are printed and not shown to the user, and the screen keeps
                        // its layout defaults.
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @SuppressWarnings("deprecation")
    private void initWithData(TalteviaDetails details) {
        // ImageLoader fetches the header image into ivBg from the randomly chosen picture URL.
        ImageLoader.getInstance().displayImage(details.getProductBgurl(), ivBg);
        // An empty avatar URL falls back to a built-in picture picked by gender.
        if (Utils.isEmpty(details.getProductAvatar())) {
            if (details.isMale()) {
                ivAvartar.setImageResource(R.drawable.default_male);
            } else {
                ivAvartar.setImageResource(R.drawable.default_femal);
            }
        } else {
            ImageLoader.getInstance().displayImage(details.getProductAvatar(), ivAvartar);
        }

        if (details.isMale()) {
            ivgender.setBackgroundResource(R.drawable.male);
        } else {
            ivgender.setBackgroundResource(R.drawable.female);
        }

        tvContentDesc.setText(details.getProductId());

        // The span starts duration length plus three characters before the end, which is the
        // label's first character after the newline. With title "Hike" and duration "3 天", the
        // text has 11 characters and the span covers indices 5 to 10.
        SpannableString styledText1 = new SpannableString(details.getProductContent());
        styledText1.setSpan(new AbsoluteSizeSpan(12, true), details.getProductContent().length() - details.getFuwuShichang().length() - 3, details.getProductContent().length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvTitle.setText(styledText1);

        SpannableString styledText2 = new SpannableString(details.getProductPrice());
        // Shrinks the last two characters, such as "/人" in "¥100-300 /人"; for the placeholder it
        // shrinks its last two characters.
        styledText2.setSpan(new AbsoluteSizeSpan(12, true), details.getProductPrice().length() - 2, details.getProductPrice().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvPrice.setText(styledText2);

        tvContent.setText(details.getProductJianJie());
        tvJiBen.setText(details.getProductInfo());

        tvLocation.setText(details.getProductAddress());
        // Opens the details tab first, which also loads its URL.
        switchContent(0);
    }

    /**
     * Shows the chosen tab's web view and highlights its background and text, and hides and resets
     * the other two; index must be 0 to 2.
     */
    private void switchContent(int index) {
        for (int i = 0; i < buttons.size(); i++) {
            WebView webView = webViews.get(i);
            // All three web views are set not focusable on every switch.
            webView.setFocusable(false);
            Button btTab = buttons.get(i);
            View bg = views.get(i);
            if (i == index) {
                webView.setVisibility(View.VISIBLE);
                // The URL is loaded only for the chosen tab, so each switch, even back to the same
                // tab, reloads that page.
                if (i == 0) {
                    webView.loadUrl(details.getProductDetailsUrl());
                } else if (i == 1) {
                    webView.loadUrl(details.getProductPriceUrl());
                } else if (i == 2) {
                    webView.loadUrl(details.getProductSaledUrl());
                }
                bg.setBackgroundResource(R.drawable.allbg);
                btTab.setTextColor(Color.parseColor("#ff6766"));
            } else {
                // INVISIBLE, unlike GONE, keeps the hidden pages' space in the layout.
                webView.setVisibility(View.INVISIBLE);
                bg.setBackgroundResource(R.drawable.allbg_n);
                btTab.setTextColor(Color.parseColor("#000000"));
            }
        }
    }

    /**
     * The order, user, review and tab actions read details, which is null until the request
     * succeeds; until then only back does anything.
     */
    @Override
    public void onClick(View v) {
        if (details == null && v.getId() != R.id.btBack)
            return;
        Bundle args = new Bundle();
        switch (v.getId()) {
            case R.id.btBack:
                // Returns to the previous fragment on the back stack.
                getFragmentManager().popBackStack();
                break;
            case R.id.lllldasd:
                Fragment newFrame = new TalteviaUserNewFragment();
                // The user page gets the item owner's uid under "uid".
                args.putString("uid", details.getProductUserId());
                newFrame.setArguments(args);
                if (context instanceof MainActivity) {
                    ((MainActivity) context).switchContent(newFrame, true);
                }
                break;
            case R.id.btOrder:
                Fragment fragment = new TalteviaOrderInfoFragment();
                // The whole TalteviaDetails object is passed to the order page under "orderid", so it
                // must stay Serializable.
                args.putSerializable("orderid", details);
                fragment.setArguments(args);
                if (context instanceof MainActivity) {
                    ((MainActivity) context).switchContent(fragment, true);
                }
                break;
            case R.id.ll1:
                // Each tab container maps to its index in the parallel lists.
                switchContent(0);
                break;
            case R.id.ll2:
                switchContent(1);
                break;
            case R.id.ll3:
                switchContent(2);
                break;
            case R.id.btPingjia:
                // The review page opens only when hosted by MainActivity; it gets the item id and
                // the grade from the response.
                if (context instanceof MainActivity) {
                    Fragment frame = new TalteviaPinjiaFragment();
                    args.putString("item_id", details.getId());
                    args.putString("grade", appraise_grade);
                    frame.setArguments(args);
                    ((MainActivity) context).switchContent(frame, true);
                }
                break;
            default:
                break;
        }
    }
}
