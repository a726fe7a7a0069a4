/*
 * Collects contact and traveller details for one product and submits them as an order. Order data
 * comes from the "orderinfo" argument. For route orders (isXianlu) it adds one traveller block per
 * person, counting adults plus children. On Order, checkField validates every traveller block and
 * then the contact name, phone and email, stopping at the first failure with a toast. Only then
 * are request params built, with 1-based traveller fields and the date as epoch seconds. A success
 * reply opens a booking dialog with the returned order id; two session error codes open the login
 * screen.
 */
package com.taltevia.gui.UI.Order;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taltevia.gui.MainActivity;
import com.taltevia.gui.R;
import com.taltevia.gui.UI.TalteviaBaseFragment;
import com.taltevia.gui.UI.Login.TalteviaLoginFragment;
import com.taltevia.gui.bean.TalteviaBookAction;
import com.taltevia.gui.bean.TalteviaOrderInfo;
import com.taltevia.gui.http.TalteviaHttpClient;
import com.taltevia.gui.http.TalteviaHttpResponseHandler;
import com.taltevia.gui.sharepreferences.LoginSession;
import com.taltevia.gui.utils.Logcat;
import com.taltevia.gui.utils.Utils;
import com.taltevia.gui.view.CustomProgressDialog;
import com.taltevia.gui.view.TalteviaBookDialog;
import com.loopj.android.http.RequestParams;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class TalteviaBookFragment extends TalteviaBaseFragment implements
		View.OnClickListener {

	private Dialog progressDialog = null;

	private EditText etName, etMail, etDianhua, etBeizhu, etPhone;

	private LoginSession loginSession;

	private TextView tvProductName;

	private LinearLayout linearLayout;

	private TalteviaOrderInfo talteviaOrderInfo;

	private TextView tvInfo;

	private LayoutInflater layoutInflater;

	private InputMethodManager manager;

	private TalteviaBookDialog bookDialog = null;

	/**
	 * Adults plus children from the order info; decides between one untitled traveller block and
	 * numbered ones.
	 */
	private int peopleCount = 0;

	/**
	 * Kept so onPause can take its window token to hide the keyboard.
	 */
	private View view;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		manager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		loginSession = new LoginSession(context);
		// The fragment must be created with arguments holding a TalteviaOrderInfo under
		// "orderinfo"; initView dereferences it.
		talteviaOrderInfo = (TalteviaOrderInfo) getArguments().getSerializable(
				"orderinfo");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.hardabook, null);
		initView(view);
		return view;
	}

	@Override
	public void onResume() {

		// Requests the soft keyboard for the contact name field whenever the fragment resumes.
		manager.showSoftInput(etName, InputMethodManager.SHOW_IMPLICIT);

		MainActivity.setCurrentFragment(this);
		super.onResume();
	}

	@Override
	public void onPause() {

		manager.hideSoftInputFromWindow(view.getWindowToken(), 0);

		super.onPause();
	}

	private void initView(View view) {
		linearLayout = (LinearLayout) view.findViewById(R.id.llParent);

		tvProductName = (TextView) view.findViewById(R.id.tvProductName);

		tvInfo = (TextView) view.findViewById(R.id.tvInfo);

		etBeizhu = (EditText) view.findViewById(R.id.etBeizhu);

		etMail = (EditText) view.findViewById(R.id.etMail);

		etDianhua = (EditText) view.findViewById(R.id.etDianhua);

		etPhone = (EditText) view.findViewById(R.id.etPhone);

		etName = (EditText) view.findViewById(R.id.etName);

		view.findViewById(R.id.btOrder).setOnClickListener(this);
		view.findViewById(R.id.btBack).setOnClickListener(this);

		tvProductName.setText(talteviaOrderInfo.getTitle());

		// Both counts are parsed as integers, so a non-numeric value throws here; for example "2"
		// and "1" give 3.
		peopleCount = Integer.parseInt(talteviaOrderInfo.getAdult())
				+ Integer.parseInt(talteviaOrderInfo.getChild());

		// The traveller section and its info text are shown only for route orders; otherwise
		// traveller fields are neither validated nor sent.
		if (talteviaOrderInfo.isXianlu()) {
			view.findViewById(R.id.lllDSA).setVisibility(View.VISIBLE);
			view.findViewById(R.id.tvInfo).setVisibility(View.VISIBLE);
			view.findViewById(R.id.llParent).setVisibility(View.VISIBLE);
			initCollectViewByData();
		} else {
			view.findViewById(R.id.lllDSA).setVisibility(View.GONE);
			view.findViewById(R.id.tvInfo).setVisibility(View.GONE);
			view.findViewById(R.id.llParent).setVisibility(View.GONE);
		}
	}

	protected void initCollectViewByData() {
		layoutInflater = LayoutInflater.from(context);

		// Exactly one traveller gets a single block with its title hidden and the shared info text
		// shown. Otherwise each block is titled "游客1", "游客2" and so on; a count of 0 adds no
		// blocks.
		if (peopleCount == 1) {
			tvInfo.setVisibility(View.VISIBLE);

			View view = layoutInflater.inflate(R.layout.ordernamecollect, null);

			TextView tv = (TextView) view.findViewById(R.id.tvInfoTitle);
			tv.setVisibility(View.GONE);

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			view.setLayoutParams(layoutParams);

			linearLayout.addView(view);
		} else {
			tvInfo.setVisibility(View.GONE);
			for (int i = 0; i < peopleCount; i++) {
				View view = layoutInflater.inflate(R.layout.ordernamecollect,
						null);

				TextView tv = (TextView) view.findViewById(R.id.tvInfoTitle);
				tv.setText("游客" + (i + 1));
				tv.setVisibility(View.VISIBLE);

				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				view.setLayoutParams(layoutParams);

				linearLayout.addView(view);
			}
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Back leaves the form by popping the fragment back stack.
		case R.id.btBack:
			getFragmentManager().popBackStack();
			break;
		case R.id.btOrder:
			if (checkField()) {
				try {
					if (progressDialog != null) {
						progressDialog = null;
					}
					progressDialog = CustomProgressDialog.createDialog(context);
					// Keeps the progress dialog from being dismissed by a touch outside while the
					// order request runs.
					progressDialog.setCanceledOnTouchOutside(false);

					RequestParams params = new RequestParams();

					// The order date is parsed with "yyyy-M-d" in UTC, so begin_date below is
					// midnight UTC of that day in seconds (milliseconds / 1000).
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
							"yyyy-M-d");
					simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

					if (talteviaOrderInfo.isXianlu()) {
						// Every child of the traveller container is one block; k is 1-based, so
						// the first traveller's fields go out as person_sur1, person_name1,
						// person_card1 and person_contact1.
						int count = linearLayout.getChildCount();
						for (int k = 1; k <= count; k++) {
							View view = linearLayout.getChildAt(k - 1);
							EditText etXing = (EditText) view
									.findViewById(R.id.etXing);
							EditText etMing = (EditText) view
									.findViewById(R.id.etMing);
							EditText etPassPort = (EditText) view
									.findViewById(R.id.etPassPort);
							EditText etContactPhone = (EditText) view
									.findViewById(R.id.etContactPhone);
							params.put("person_sur" + k, etXing
									.getEditableText().toString());
							params.put("person_name" + k, etMing
									.getEditableText().toString());
							params.put("person_card" + k, etPassPort
									.getEditableText().toString());
							params.put("person_contact" + k, etContactPhone
									.getEditableText().toString());
						}
					}

					params.put("is_local", talteviaOrderInfo.getLocal());
					params.put("begin_date", ""
							+ (simpleDateFormat.parse(talteviaOrderInfo.getDate())
									.getTime() / 1000));
					params.put("adult_num", talteviaOrderInfo.getAdult());
					params.put("child_num", talteviaOrderInfo.getChild());
					params.put("pid", talteviaOrderInfo.getPid());
					params.put("contact_name", etName.getEditableText()
							.toString());
					params.put("contact_phone", etPhone.getEditableText()
							.toString());
					params.put("contact_tel", etDianhua.getEditableText()
							.toString());
					params.put("contact_mail", etMail.getEditableText()
							.toString());
					params.put("remarks", etBeizhu.getEditableText().toString());
					// The stored login session id is sent with the order, along with the saved
					// order city and country indices.
					params.put("session_id", loginSession.getLoginSession());
					params.put("loc_city",
							loginSession.getOrderLocationCityIndex());
					params.put("loc_country",
							loginSession.getOrderLocationCountryIndex());

					Logcat.i("TAG", "-----PARAMS---------");

					TalteviaHttpClient.post("/order/ajax_add_order", params,
							new TalteviaHttpResponseHandler() {

								@Override
								public void onSuccess(String content) {
									super.onSuccess(content);

									try {
										Logcat.i("TAG",
												"======HardaBookFragment========"
														+ content);

										// The dialog is dismissed before parsing, so it also
										// closes when the reply is malformed.
										progressDialog.dismiss();
										JSONObject jsonObject = new JSONObject(
												content);
										if (jsonObject.getInt("code") == 1) {
											JSONObject jsonObject2 = jsonObject
													.getJSONObject("data");

											// The result dialog is shown only when hosted in
											// MainActivity; it receives the new order id as the
											// action name, with index 200.
											if (context instanceof MainActivity) {
												TalteviaBookAction action = new TalteviaBookAction();
												action.setIndex(200);
												action.setName(jsonObject2
														.getString("order_id"));
												if (bookDialog != null) {
													bookDialog = null;
												}
												bookDialog = new TalteviaBookDialog(
														context, action);
												bookDialog.show();
											}
										} else if (jsonObject.getInt("code") == -10005
												|| jsonObject.getInt("code") == -10001) {
											// These two codes open the login screen and also show
											// the server message.
											TalteviaLoginFragment loginFragment = new TalteviaLoginFragment();
											if (context instanceof MainActivity) {
												((MainActivity) context)
														.switchContent(
																loginFragment,
																true);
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
										// A malformed reply is only logged; no dialog or toast
										// follows.
										e.printStackTrace();
									}
								}

								@Override
								public void onFailure(Throwable error,
										String content) {
									progressDialog.dismiss();
									super.onFailure(error, content);
								}

							});
				} catch (ParseException e) {
					// A date that fails to parse stops the submit before any request is posted;
					// the error is only logged.
					e.printStackTrace();
				}
			}

			break;
		}
	}

	/**
	 * Returns false at the first failed check, after a toast naming it. Each traveller block is
	 * checked in order for surname, given name, passport, contact and phone format, and then the
	 * contact fields follow.
	 */
	private boolean checkField() {
		if (talteviaOrderInfo.isXianlu()) {
			int count = linearLayout.getChildCount();
			for (int k = 0; k < count; k++) {
				View view = linearLayout.getChildAt(k);
				EditText etXing = (EditText) view.findViewById(R.id.etXing);
				EditText etMing = (EditText) view.findViewById(R.id.etMing);
				EditText etPassPort = (EditText) view
						.findViewById(R.id.etPassPort);
				EditText etContactPhone = (EditText) view
						.findViewById(R.id.etContactPhone);

				String xing = etXing.getEditableText().toString();
				String ming = etMing.getEditableText().toString();
				String passport = etPassPort.getEditableText().toString();
				String contact = etContactPhone.getEditableText().toString();

				if (Utils.isEmpty(xing)) {
					Toast.makeText(context, getString(R.string.xingnull),
							Toast.LENGTH_SHORT).show();
					return false;
				}

				if (Utils.isEmpty(ming)) {
					Toast.makeText(context, getString(R.string.mingnull),
							Toast.LENGTH_SHORT).show();
					return false;
				}

				if (Utils.isEmpty(passport)) {
					Toast.makeText(context, getString(R.string.passportnull),
							Toast.LENGTH_SHORT).show();
					return false;
				}

				if (Utils.isEmpty(contact)) {
					Toast.makeText(context, getString(R.string.contactnull),
							Toast.LENGTH_SHORT).show();
					return false;
				}

				// Contact phones must be non-empty and also pass Utils.isPhone.
				if (!Utils.isPhone(etContactPhone.getEditableText().toString())) {
					Toast.makeText(context, getString(R.string.phoneformat),
							Toast.LENGTH_SHORT).show();
					return false;
				}
			}
		}

		// Checks run in a fixed order: name, phone present, phone format, email present, email
		// format. The telephone and remarks fields are never validated.
		String sName = etName.getEditableText().toString();
		if (Utils.isEmpty(sName)) {
			Toast.makeText(context, getString(R.string.namehint),
					Toast.LENGTH_SHORT).show();
			return false;
		} else {
			String sPhone = etPhone.getEditableText().toString();
			if (Utils.isEmpty(sPhone)) {
				Toast.makeText(context, getString(R.string.phonehint),
						Toast.LENGTH_SHORT).show();
				return false;
			} else {
				if (!Utils.isPhone(sPhone)) {
					Toast.makeText(context, getString(R.string.phoneformat),
							Toast.LENGTH_SHORT).show();
					return false;
				} else {
					String sMail = etMail.getEditableText().toString();
					if (Utils.isEmpty(sMail)) {
						Toast.makeText(context, getString(R.string.emailhint),
								Toast.LENGTH_SHORT).show();
						return false;
					} else {
						if (!Utils.isEmail(sMail)) {
							Toast.makeText(context,
									getString(R.string.emialformat),
									Toast.LENGTH_SHORT).show();
							return false;
						}
					}
				}
			}
		}

		return true;
	}
}
