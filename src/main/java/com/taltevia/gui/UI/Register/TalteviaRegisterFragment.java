/*
 * Collects a phone number, checks it, and asks the server to send an SMS code to it. On success it
 * moves on to TalteviaRegisterPassFragment, passing the number in the "phone" argument. The soft
 * keyboard is shown for the phone field on resume and hidden on pause, through the
 * InputMethodManager fetched in onCreate.
 */
package com.taltevia.gui.UI.Register;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.taltevia.gui.MainActivity;
import com.taltevia.gui.R;
import com.taltevia.gui.UI.TalteviaBaseFragment;
import com.taltevia.gui.http.TalteviaHttpClient;
import com.taltevia.gui.http.TalteviaHttpResponseHandler;
import com.taltevia.gui.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class TalteviaRegisterFragment extends TalteviaBaseFragment implements
		OnClickListener {
	private EditText etUserPhone;
	private InputMethodManager manager;
	private View view;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this.getActivity();
		manager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated anew on every call, unlike the profile screen, so initView rewires the
		// listeners each time.
		view = inflater.inflate(R.layout.hardaregister, null);
		if (context instanceof MainActivity)
			((MainActivity) context).setTabViewHidden(false);
		initView(view);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		manager.showSoftInput(etUserPhone, InputMethodManager.SHOW_IMPLICIT);
		MainActivity.setCurrentFragment(this);
	}

	@Override
	public void onPause() {
		// view is set in onCreateView, which the fragment lifecycle runs before any pause, so its
		// window token can be read here.
		manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		super.onPause();
	}

	private void initView(View view) {
		etUserPhone = (EditText) view.findViewById(R.id.etUserPhone);
		etUserPhone.requestFocus();
		view.findViewById(R.id.btGetCode).setOnClickListener(this);
		view.findViewById(R.id.btBack).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btBack:
			getFragmentManager().popBackStack();
			break;
		case R.id.btGetCode:
			// Final because the response callback reads it later to hand it to the next screen.
			final String phone = etUserPhone.getEditableText().toString();
			if (checkPhone(phone)) {
				// The number goes into the URL path, so no request params are sent.
				TalteviaHttpClient.get("/common/send_sms_code/" + phone, null,
						new TalteviaHttpResponseHandler() {
							@Override
							public void onFailure(Throwable error, String content) {
								super.onFailure(error, content);
							}

							@Override
							public void onSuccess(String content) {
								super.onSuccess(content);
								try {
									JSONObject json = new JSONObject(content);
									// Only code 1 moves on. Any other code shows the server's msg
									// and keeps the user here.
									if (json.getInt("code") == 1) {
										TalteviaRegisterPassFragment fragment =
												new TalteviaRegisterPassFragment();
										if (context instanceof MainActivity) {
											Bundle args = new Bundle();
											// The next fragment reads this key in its onCreate.
											args.putString("phone", phone);
											fragment.setArguments(args);
											((MainActivity) context).switchContent(fragment, true);
										}
									} else {
										Toast.makeText(context, json.getString("msg"),
												Toast.LENGTH_SHORT).show();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
			}
			break;
		}
	}

	/**
	 * Returns false and shows the toast for the first failed check: emptiness first, then the
	 * Utils.isPhone format. Returns true only when both pass.
	 */
	private boolean checkPhone(String phone) {
		if (Utils.isEmpty(phone)) {
			Toast.makeText(context, getString(R.string.phonenull),
					Toast.LENGTH_SHORT).show();
			return false;
		} else if (!Utils.isPhone(phone)) {
			Toast.makeText(context, getString(R.string.phoneformat),
					Toast.LENGTH_SHORT).show();
			return false;
		} else
			return true;
	}

}
