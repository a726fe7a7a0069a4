/*
 * Shows an order's payable amount and its available coupons, loaded from the server by order id.
 * The coupon adapter calls back into doOrderProcess, and getAmount derives the amount from the
 * base price minus the selected coupon. Pay opens a confirmation dialog. doPayWhenCheck asks the
 * payment service first and reports the finish to the server only when that succeeds. It then pops
 * this screen and notifies the fragment that opened it.
 */
package com.taltevia.gui.UI.Order;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import billing.PaymentService;

import com.taltevia.gui.MainActivity;
import com.taltevia.gui.R;
import com.taltevia.gui.UI.TalteviaBaseFragment;
import com.taltevia.gui.UI.Login.TalteviaLoginFragment;
import com.taltevia.gui.adapter.TalteviaBookYouAdapter;
import com.taltevia.gui.bean.TalteviaBookAction;
import com.taltevia.gui.bean.TalteviaYouHui;
import com.taltevia.gui.http.TalteviaHttpClient;
import com.taltevia.gui.http.TalteviaHttpResponseHandler;
import com.taltevia.gui.interfaces.TalteviaFragmentBackListener;
import com.taltevia.gui.sharepreferences.LoginSession;
import com.taltevia.gui.view.CustomProgressDialog;
import com.taltevia.gui.view.TalteviaBookDialog;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 在线支付：订单金额、可用优惠券，确认后支付
 */
public class TalteviaPayDetailsFragment extends TalteviaBaseFragment implements
		View.OnClickListener {
	/**
	 * Notified after a successful payment when it implements TalteviaFragmentBackListener. The
	 * no-argument constructor leaves it null, and then no one is notified.
	 */
	private Fragment fromFragment;
	private Dialog progressDialog = null;
	private TalteviaBookDialog payDialog;
	private LoginSession loginSession;
	private TextView tvPrice;
	private ListView lvYouhui;
	private TalteviaBookYouAdapter adapter;
	private List<TalteviaYouHui> youHuis = new ArrayList<TalteviaYouHui>();
	private String orderId;
	/**
	 * Stays 0 until the pay info loads, so getAmount gives "0.00" before that.
	 */
	private double price = 0;

	public TalteviaPayDetailsFragment(Fragment fromFragment) {
		this.fromFragment = fromFragment;
	}

	/** For the fragment manager, which makes the screen again after the activity is recreated. */
	public TalteviaPayDetailsFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		loginSession = new LoginSession(context);
		// The fragment must be created with arguments carrying "orderid"; without arguments this
		// line throws.
		orderId = getArguments().getString("orderid");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.hardapaydetails, null);
		view.findViewById(R.id.btBack).setOnClickListener(this);
		view.findViewById(R.id.btPay).setOnClickListener(this);
		((TextView) view.findViewById(R.id.tvOrderCode)).setText("订单号：" + orderId);
		tvPrice = (TextView) view.findViewById(R.id.tvPrice);
		lvYouhui = (ListView) view.findViewById(R.id.lvYouhui);
		// Runs every time the view is created, so returning to this screen reloads the price and
		// coupons.
		getData();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		MainActivity.setCurrentFragment(this);
	}

	private void getData() {
		progressDialog = CustomProgressDialog.createDialog(context);
		RequestParams params = new RequestParams();
		params.put("session_id", loginSession.getLoginSession());
		params.put("order_id", orderId);
		TalteviaHttpClient.get("/order/ajax_get_pay_info", params,
				new TalteviaHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						// Dismissed on success and on failure, so the progress dialog never stays
						// up after the request ends.
						progressDialog.dismiss();
						try {
							JSONObject jsonObject = new JSONObject(content);
							int code = jsonObject.getInt("code");
							if (code == 1) {
								JSONObject data = jsonObject.getJSONObject("data");
								// The price arrives as a string; a value that does not parse
								// throws NumberFormatException, which the JSONException catch does
								// not handle.
								price = Double.parseDouble(data.getString("price"));
								JSONArray coupons = data.getJSONArray("coupons");
								// Cleared first so a reload does not append the coupons a second
								// time.
								youHuis.clear();
								for (int i = 0; i < coupons.length(); i++) {
									TalteviaYouHui youHui = new TalteviaYouHui();
									youHui.setCode(coupons.getJSONObject(i).getString("coupon_id"));
									// getYouhui() hands back money and source only, so source carries the id
									youHui.setSource(youHui.getCode());
									youHui.setMoney(coupons.getJSONObject(i).getString("price"));
									youHuis.add(youHui);
								}
								adapter = new TalteviaBookYouAdapter(
										TalteviaPayDetailsFragment.this, youHuis, false);
								lvYouhui.setAdapter(adapter);
								// Shows the amount as soon as the coupons load, before any coupon
								// is chosen.
								doOrderProcess(false);
							} else if (code == -10005 || code == -10001) {
								((MainActivity) context).switchContent(
										new TalteviaLoginFragment(), true);
							} else {
								Toast.makeText(context, jsonObject.getString("msg"),
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						progressDialog.dismiss();
					}
				});
	}

	private String getAmount() {
		// No coupon is subtracted before the adapter exists or while none is selected.
		TalteviaYouHui youHui = adapter == null ? null : adapter.getYouhui();
		double amount = price
				- (youHui == null ? 0 : Double.parseDouble(youHui.getMoney()));
		// Example: price 100 with a coupon of "20" gives "80.00". A coupon of "150" would go
		// negative and is clamped to "0.00".
		return String.format("%.2f", Math.max(0, amount));
	}

	/**
	 * 选择或取消优惠券后重新计算应付金额
	 */
	public void doOrderProcess(boolean isChoose) {
		// The amount is recomputed from the adapter's current selection whether a coupon was just
		// chosen or cleared.
		tvPrice.setText("应付金额：¥" + getAmount());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btBack:
			getFragmentManager().popBackStack();
			break;
		case R.id.btPay:
			TalteviaBookAction action = new TalteviaBookAction();
			action.setIndex(201);
			// The confirm text embeds the amount as it stands when Pay is tapped.
			action.setName("确认支付¥" + getAmount() + "？");
			// Kept in a field so the finish reply can dismiss it.
			payDialog = new TalteviaBookDialog(context, action);
			payDialog.show();
			break;
		default:
			break;
		}
	}

	/**
	 * 确认支付：支付服务确认已付款后通知服务器，返回订单列表
	 */
	public void doPayWhenCheck() {
		// If the payment service does not report the order paid with this amount, a toast shows
		// and the server is not told.
		if (!PaymentService.pay(orderId, getAmount())) {
			Toast.makeText(context, "支付未完成", Toast.LENGTH_SHORT).show();
			return;
		}
		TalteviaYouHui youHui = adapter == null ? null : adapter.getYouhui();
		RequestParams params = new RequestParams();
		params.put("session_id", loginSession.getLoginSession());
		params.put("order_id", orderId);
		params.put("paid", "1");
		// The coupon id travels in source, as set in getData; with no coupon selected the
		// parameter is omitted.
		if (youHui != null)
			params.put("coupon_id", youHui.getSource());
		TalteviaHttpClient.post("/order/ajax_pay_finish", params,
				new TalteviaHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						try {
							JSONObject jsonObject = new JSONObject(content);
							Toast.makeText(context, jsonObject.getString("msg"),
									Toast.LENGTH_SHORT).show();
							if (jsonObject.getInt("code") == 1) {
								payDialog.dismiss();
								// a screen already left with back has nothing to pop
								if (isAdded())
									getFragmentManager().popBackStack();
								// The empty Bundle only signals completion; it carries no data.
								if (fromFragment instanceof TalteviaFragmentBackListener)
									((TalteviaFragmentBackListener) fromFragment)
											.onTalteviaFragmentBackLister(new Bundle());
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}
}
