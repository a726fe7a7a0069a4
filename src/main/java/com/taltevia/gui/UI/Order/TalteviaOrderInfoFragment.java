/*
 * Shows an order form for the TalteviaDetails passed under "orderid" and turns it into a
 * TalteviaOrderInfo for TalteviaBookFragment. The adult and child counters are kept within the
 * product's person limit by calPerson. Each counter change then calls getOrderPrice, which posts
 * the counts and product id and writes the returned total price and isXianLu into fields. Before
 * doOrder runs, a date must be picked from TalteviaDateDialog and the login session must be
 * non-empty. Otherwise the screen shows a toast, and for a missing session it opens a login
 * fragment that is handed this fragment.
 */
package com.taltevia.gui.UI.Order;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.taltevia.gui.MainActivity;
import com.taltevia.gui.R;
import com.taltevia.gui.UI.TalteviaBaseFragment;
import com.taltevia.gui.UI.Login.TalteviaLoginFragment;
import com.taltevia.gui.bean.TalteviaDetails;
import com.taltevia.gui.bean.TalteviaOrderInfo;
import com.taltevia.gui.http.TalteviaHttpClient;
import com.taltevia.gui.http.TalteviaHttpResponseHandler;
import com.taltevia.gui.sharepreferences.LoginSession;
import com.taltevia.gui.utils.Utils;
import com.taltevia.gui.view.TalteviaDateDialog;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class TalteviaOrderInfoFragment extends TalteviaBaseFragment implements
		View.OnClickListener {
	private TextView tvProductName, tvServePeople, tvaldutContent,
			tvChildContent, tvProductPrice, tvDate;
	private CheckBox rbBaoche, rbLine;
	private Button btOrder;
	private TalteviaDateDialog dateDialog = null;
	private View view = null;
	private TalteviaDetails details;
	private LoginSession loginSession;
	/**
	 * Holds data.total_price from the latest reply with code 1. It stays null until such a reply
	 * arrives, and doOrder copies it unchanged.
	 */
	private String price;
	/**
	 * Set to true when the reply's is_dp is anything other than 1, and false when it is 1. It
	 * keeps its default false until the first reply with code 1.
	 */
	private boolean isXianLu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		loginSession = new LoginSession(context);
		Bundle bdl = this.getArguments();
		// The arguments must contain a TalteviaDetails under "orderid", because initView,
		// getOrderPrice and calPerson all read details without a null check.
		details = (TalteviaDetails) bdl.getSerializable("orderid");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept across calls, so counts, date and check state survive a return
		// from the back stack. A reused view is removed from its old parent first, because a View
		// can have only one parent.
		if (view == null) {
			view = inflater.inflate(R.layout.hardaorder, null);
			initView(view);
		} else {
			ViewGroup parent = (ViewGroup) view.getParent();
			parent.removeView(view);
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs every time the fragment resumes, so the tab bar is hidden again and this fragment
		// becomes current after each return.
		if (context instanceof MainActivity) {
			((MainActivity) context).setTabViewHidden(true);
		}
		MainActivity.setCurrentFragment(this);
	}

	private void initView(View view) {
		rbLine = (CheckBox) view.findViewById(R.id.rbLine);
		rbBaoche = (CheckBox) view.findViewById(R.id.rbBaoche);
		view.findViewById(R.id.llCheck1).setOnClickListener(this);
		view.findViewById(R.id.llCheck2).setOnClickListener(this);
		tvServePeople = (TextView) view.findViewById(R.id.tvServePeople);
		tvProductName = (TextView) view.findViewById(R.id.tvProductName);
		tvaldutContent = (TextView) view.findViewById(R.id.tvaldutContent);
		tvChildContent = (TextView) view.findViewById(R.id.tvChildContent);
		tvProductPrice = (TextView) view.findViewById(R.id.tvProductPrice);
		tvDate = (TextView) view.findViewById(R.id.tvDate);
		view.findViewById(R.id.btMinus).setOnClickListener(this);
		view.findViewById(R.id.btPlus).setOnClickListener(this);
		view.findViewById(R.id.btChildMinus).setOnClickListener(this);
		view.findViewById(R.id.btChildPlus).setOnClickListener(this);
		view.findViewById(R.id.lldate).setOnClickListener(this);
		btOrder = (Button) view.findViewById(R.id.btOrder);
		btOrder.setOnClickListener(this);
		view.findViewById(R.id.btBack).setOnClickListener(this);
		tvProductName.setText("产品信息：" + details.getProductTitle());
		// The counters start at 1 adult and 0 children, which are the lower bounds calPerson
		// enforces.
		tvaldutContent.setText("1");
		tvChildContent.setText("0");
		tvServePeople.setText("可接待人数：" + details.getProductPerson() + "人");
		// Country and city are joined with one space. For example, country "A" and city "B" give
		// "A B". Only an exact match with the product address selects rbBaoche; any other value
		// selects rbLine.
		String location = loginSession.getOrderLocationCountry() + " "
				+ loginSession.getOrderLocationCity();
		if (location.equals(details.getProductAddress())) {
			rbLine.setChecked(false);
			rbBaoche.setChecked(true);
		} else {
			rbLine.setChecked(true);
			rbBaoche.setChecked(false);
		}
		// Requests the price for the starting counts, so a price is shown before any tap.
		getOrderPrice("1", "0");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btBack:
			getFragmentManager().popBackStack();
			break;
		case R.id.btOrder:
			// The unchanged placeholder text is the only sign that no date was picked. The dismiss
			// listener replaces it only when the dialog returns a non-empty date.
			if (tvDate.getText().toString()
					.equals(getString(R.string.choosedate))) {
				Toast.makeText(context, getString(R.string.choosedate),
						Toast.LENGTH_SHORT).show();
				break;
			}
			// With no session, the login fragment receives this fragment instead of the order
			// being placed. The date check above runs first, so the date reminder comes before the
			// login prompt.
			if (Utils.isEmpty(loginSession.getLoginSession())) {
				Toast.makeText(context, getString(R.string.logintip),
						Toast.LENGTH_SHORT).show();
				Fragment loginFragment = new TalteviaLoginFragment(
						TalteviaOrderInfoFragment.this);
				if (context instanceof MainActivity) {
					((MainActivity) context).switchContent(loginFragment, true);
				}
				break;
			}
			doOrder();
			break;
		case R.id.btPlus:
			// Type 0 changes adults and type 1 changes children. The price request then reads the
			// clamped values back from the counter texts.
			calPerson(0, true);
			getOrderPrice(tvaldutContent.getText().toString(), tvChildContent
					.getText().toString());
			break;
		case R.id.btMinus:
			calPerson(0, false);
			getOrderPrice(tvaldutContent.getText().toString(), tvChildContent
					.getText().toString());
			break;
		case R.id.btChildPlus:
			calPerson(1, true);
			getOrderPrice(tvaldutContent.getText().toString(), tvChildContent
					.getText().toString());
			break;
		case R.id.btChildMinus:
			calPerson(1, false);
			getOrderPrice(tvaldutContent.getText().toString(), tvChildContent
					.getText().toString());
			break;
		case R.id.llCheck2:
			switchCheck(1);
			break;
		case R.id.llCheck1:
			switchCheck(0);
			break;
		case R.id.lldate:
			// The order button stays hidden while the dialog is open and is shown again on
			// dismiss, including when no date was chosen.
			btOrder.setVisibility(View.GONE);
			if (dateDialog != null) {
				dateDialog = null;
			}
			dateDialog = new TalteviaDateDialog(context);
			dateDialog.show();
			dateDialog
					.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							btOrder.setVisibility(View.VISIBLE);
							if (!Utils.isEmpty(dateDialog.getCurrentDate())) {
								tvDate.setTextColor(Color.parseColor("#000000"));
								tvDate.setText(dateDialog.getCurrentDate());
							}
						}
					});
			break;
		}
	}

	/**
	 * Refreshes the price for the current counts and repeats the date reminder if no date is set.
	 * It does not place the order.
	 */
	public void loginback() {
		getOrderPrice(tvaldutContent.getText().toString(), tvChildContent
				.getText().toString());
		if (tvDate.getText().toString().equals(getString(R.string.choosedate))) {
			Toast.makeText(context, getString(R.string.choosedate),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Builds the order only when hosted in MainActivity. The title is the full label text,
	 * including its prefix, and price and isXianLu come from the last successful price reply.
	 */
	protected void doOrder() {
		if (context instanceof MainActivity) {
			TalteviaBookFragment fragment = new TalteviaBookFragment();
			Bundle bdl = new Bundle();
			TalteviaOrderInfo order = new TalteviaOrderInfo();
			order.setAdult(tvaldutContent.getText().toString());
			order.setChild(tvChildContent.getText().toString());
			order.setDate(tvDate.getText().toString());
			order.setTitle(tvProductName.getText().toString());
			order.setPrice(price);
			order.setXianlu(isXianLu);
			order.setPid(details.getId());
			// Local is "0" when rbLine is checked and "1" otherwise. switchCheck keeps exactly one
			// of the two boxes checked.
			if (rbLine.isChecked()) {
				order.setLocal("0");
			} else {
				order.setLocal("1");
			}
			bdl.putSerializable("orderinfo", order);
			fragment.setArguments(bdl);
			((MainActivity) context).switchContent(fragment, true);
		}
	}

	/**
	 * Each reply overwrites price and the price label. After several quick taps, the figures shown
	 * are from whichever reply arrives last.
	 */
	protected void getOrderPrice(String adult, String child) {
		RequestParams params = new RequestParams();
		params.put("adult_num", adult);
		params.put("child_num", child);
		params.put("pid", details.getId());
		TalteviaHttpClient.post("/order/ajax_get_order_price", params,
				new TalteviaHttpResponseHandler() {

					@Override
					public void onSuccess(String content) {
						super.onSuccess(content);
						try {
							JSONObject obj = new JSONObject(content);
							// Code 1 updates price, label and isXianLu. The two codes -10005 and
							// -10001 open the login fragment, and any other code shows the
							// server's msg. A JSONException is only printed, so the previous price
							// stays.
							if (obj.getInt("code") == 1) {
								price = obj.getJSONObject("data").getString(
										"total_price");
								// The label shows the total price, then the per-person one_price
								// in parentheses, both taken from the same data object.
								tvProductPrice.setText("预定总价：¥ "
										+ price
										+ "  ("
										+ obj.getJSONObject("data").getString(
												"one_price") + "元/人 )");
								isXianLu = obj.getJSONObject("data")
										.getInt("is_dp") != 1;
							} else if (obj.getInt("code") == -10005
									|| obj.getInt("code") == -10001) {
								Fragment loginFragment = new TalteviaLoginFragment(
										TalteviaOrderInfoFragment.this);
								if (context instanceof MainActivity) {
									((MainActivity) context).switchContent(
											loginFragment, true);
								}
							} else {
								Toast.makeText(context, obj.getString("msg"),
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
					}
				});
	}

	/**
	 * Parses the counter texts, which only this class sets to integers. Adults stay at 1 or more,
	 * and children stay between 0 and the person limit before the total check below.
	 */
	private void calPerson(int type, boolean increase) {
		int adult = Integer.parseInt(tvaldutContent.getText().toString());
		int child = Integer.parseInt(tvChildContent.getText().toString());
		if (type == 0) {
			if (increase) {
				adult++;
				if (adult > details.getProductPerson()) {
					adult = details.getProductPerson();
				}
			} else {
				adult--;
				if (adult < 1) {
					adult = 1;
				}
			}
		} else {
			if (increase) {
				child++;
				if (child > details.getProductPerson()) {
					child = details.getProductPerson();
				}
			} else {
				child--;
				if (child < 0) {
					child = 0;
				}
			}
		}
		// Adults are never lowered here, so the children absorb any excess. With a limit of 4, 3
		// adults and 1 child, pressing plus on adults gives 4 adults and 4 - 4 = 0 children.
		if (adult + child > details.getProductPerson()) {
			child = details.getProductPerson() - adult;
		}
		tvaldutContent.setText(adult + "");
		tvChildContent.setText(child + "");
	}

	/**
	 * Id 0 toggles rbLine and id 1 toggles rbBaoche, and the other box always takes the opposite
	 * state. Tapping the row of the checked box therefore moves the check to the other box.
	 */
	private void switchCheck(int id) {
		if (id == 0) {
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
}
