/*
 * Loads one order, named by the "id" fragment argument, and fills its detail screen. onCreate
 * reads the session and the order id, and onCreateView inflates the layout, binds the views in
 * initView and sends the request to /order/detail. On code 1 the success callback fills the text
 * fields from data.order_info and adds one inflated row per entry of data.order_person. Codes
 * -10005 and -10001 switch to the login fragment and show the server message; other codes only
 * show the message.
 */
package com.taltevia.gui.UI.Order;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taltevia.gui.MainActivity;
import com.taltevia.gui.R;
import com.taltevia.gui.UI.TalteviaBaseFragment;
import com.taltevia.gui.UI.Login.TalteviaLoginFragment;
import com.taltevia.gui.http.TalteviaHttpClient;
import com.taltevia.gui.http.TalteviaHttpResponseHandler;
import com.taltevia.gui.sharepreferences.LoginSession;
import com.taltevia.gui.utils.Logcat;
import com.taltevia.gui.view.CustomProgressDialog;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TalteviaOrderDetailsFragment extends TalteviaBaseFragment implements
		View.OnClickListener {
	private Dialog progressDialog = null;

	private TextView llYoukeXinxi, tvStatus, tvOrderTime, tvPrice,
			tvOrderCity, tvOrderLine, tvUserName, tvUserPhone, tvUserMail,
			tvBeizhu;
	private LinearLayout llYouke;
	private LoginSession loginSession;
	private String orderID;
	/**
	 * 创建Fragment：初始化配置；
	 * */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		loginSession = new LoginSession(context);
		// The fragment must be created with an arguments bundle holding "id". It is read once here
		// and sent as order_id.
		orderID = getArguments().getString("id");
	}

	@Override
	public void onResume() {
		MainActivity.setCurrentFragment(this);
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A new view is inflated on every onCreateView, so the detail request is sent again each
		// time the view is rebuilt.
		View view = inflater.inflate(R.layout.taltevia_details, null);
		initView(view);
		getData();
		return view;
	}

	private void initView(View view) {
		llYoukeXinxi = (TextView) view.findViewById(R.id.llYoukeXinxi);
		tvStatus = (TextView) view.findViewById(R.id.tvStatus);
		tvOrderTime = (TextView) view.findViewById(R.id.tvOrderTime);
		tvPrice = (TextView) view.findViewById(R.id.tvPrice);
		tvOrderCity = (TextView) view.findViewById(R.id.tvOrderCity);
		tvOrderLine = (TextView) view.findViewById(R.id.tvOrderLine);
		llYouke = (LinearLayout) view.findViewById(R.id.llYouke);
		tvUserName = (TextView) view.findViewById(R.id.tvUserName);
		tvUserPhone = (TextView) view.findViewById(R.id.tvUserPhone);
		tvUserMail = (TextView) view.findViewById(R.id.tvUserMail);
		tvBeizhu = (TextView) view.findViewById(R.id.tvBeizhu);
		view.findViewById(R.id.btBack).setOnClickListener(this);
	}

	protected void getData() {
		// The old dialog is closed before it is dropped. Only the newest dialog is dismissed when
		// the response arrives.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		progressDialog = CustomProgressDialog.createDialog(context);
		RequestParams params = new RequestParams();
		params.put("session_id",
				loginSession.getLoginSession());
		params.put("order_id", orderID);
		TalteviaHttpClient.get("/order/detail", params,
				new TalteviaHttpResponseHandler() {

					@Override
					public void onSuccess(String content) {
						super.onSuccess(content);
						try {
							Logcat.i(
									"TAG",
									"======HardaOrderDetailsFragment========"
											+ content);
							progressDialog.dismiss();
							JSONObject jsonObject = new JSONObject(content);
							if (jsonObject.getInt("code") == 1) {
								JSONObject dataJsonObject = jsonObject
										.getJSONObject("data");

								JSONObject jsonSubObject = dataJsonObject
										.getJSONObject("order_info");
								tvStatus.setText(jsonSubObject
										.getString("status_desc"));
								// 下单时间
								String orderTime = jsonSubObject
										.getString("addtime");
								// The add time goes into tvOrderCity with each space turned into a
								// line break, so a date and time separated by a space show on two
								// lines.
								orderTime = orderTime.replace(" ", "\n");
								tvOrderCity.setText(orderTime);
								// 出行时间
								tvOrderTime.setText(jsonSubObject
										.getString("start_time_format"));
								// 总价
								tvPrice.setText("¥"
										+ jsonSubObject.getString("price"));
								// 订单线路
								tvOrderLine.setText("线路："
										+ jsonSubObject.getString("title"));

								// 联系人信息
								tvUserName.setText(jsonSubObject
										.getString("contact_name"));
								tvUserPhone.setText(jsonSubObject
										.getString("contact_phone"));
								tvUserMail.setText(jsonSubObject
										.getString("contact_mail"));
								tvBeizhu.setText(jsonSubObject
										.getString("remarks"));
								JSONArray orderPersonArray = dataJsonObject
										.getJSONArray("order_person");
								final int size = orderPersonArray.length();
								// An empty order_person array hides both the passenger container
								// and its heading.
								if (orderPersonArray.length() == 0) {
									llYouke.setVisibility(View.GONE);
									llYoukeXinxi.setVisibility(View.GONE);
								} else {
									llYouke.setVisibility(View.VISIBLE);
									llYoukeXinxi.setVisibility(View.VISIBLE);
									LayoutInflater mInflater = LayoutInflater
											.from(context);
									// Each passenger gets its own inflated row that shows
									// surname/name, card and contact, laid out full width and
									// appended to llYouke in array order.
									for (int i = 0; i < size; i++) {
										JSONObject jsonSubObject1 = orderPersonArray
												.getJSONObject(i);
										View viewEach = mInflater.inflate(
												R.layout.taltevia_youke, null);
										TextView tvLvName = (TextView) viewEach
												.findViewById(R.id.tvLvName);
										tvLvName.setText(jsonSubObject1
												.getString("person_sur")
												+ "/"
												+ jsonSubObject1
														.getString("person_name"));
										TextView tvLvPhone = (TextView) viewEach
												.findViewById(R.id.tvLvPhone);
										tvLvPhone
												.setText(jsonSubObject1
														.getString("person_card"));
										TextView tvLvMail = (TextView) viewEach
												.findViewById(R.id.tvLvMail);
										tvLvMail.setText(jsonSubObject1
												.getString("person_contact"));
										viewEach.setLayoutParams(new ViewGroup.LayoutParams(
												ViewGroup.LayoutParams.MATCH_PARENT,
												ViewGroup.LayoutParams.WRAP_CONTENT));
										llYouke.addView(viewEach);

									}
								}
							} else if (jsonObject
									.getInt("code") == -10005
									|| jsonObject
											.getInt("code") == -10001) {
								// The login fragment is shown only when the host is MainActivity,
								// but the toast with the server's msg appears either way.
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
							// A parse error is only logged, and fields filled before the failing
							// read keep their new values.
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(Throwable error, String content) {
						// A failed request only closes the dialog; nothing is retried and the
						// fields stay as inflated.
						progressDialog.dismiss();

						super.onFailure(error, content);

					}

				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btBack:// 后退
			// Back pops this fragment off the back stack and returns to the previous screen.
			getFragmentManager().popBackStack();
			break;
		default:
			break;
		}

	}

}
