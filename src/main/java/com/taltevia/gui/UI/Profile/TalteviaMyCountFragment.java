/*
 * Shows the account balance and whether an Alipay account is bound. Each onResume calls getData,
 * which GETs /profile/home/my_account with the session id, builds a BindInfo including withdrawal
 * records, and renders the balance. The withdraw and bind rows pass that BindInfo as the
 * serializable argument "acountInfo" to the next fragment, so until the first successful reply
 * they pass null.
 */
package com.taltevia.gui.UI.Profile;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.taltevia.gui.MainActivity;
import com.taltevia.gui.R;
import com.taltevia.gui.UI.Bind.TalteviaBindFragment;
import com.taltevia.gui.UI.TalteviaBaseFragment;
import com.taltevia.gui.UI.Login.TalteviaLoginFragment;
import com.taltevia.gui.UI.Tixian.TalteviaTixianFragment;
import com.taltevia.gui.bean.BindInfo;
import com.taltevia.gui.bean.TalteviaTixian;
import com.taltevia.gui.http.TalteviaHttpClient;
import com.taltevia.gui.http.TalteviaHttpResponseHandler;
import com.taltevia.gui.sharepreferences.LoginSession;
import com.taltevia.gui.utils.Logcat;
import com.taltevia.gui.view.CustomProgressDialog;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的账户
 * 
 */
public class TalteviaMyCountFragment extends TalteviaBaseFragment implements
		View.OnClickListener {

	private TextView tvYue, tvBind;

	private BindInfo bindInfo;
	
	private LoginSession loginSession;
	
	/**
	 * Replaced on every request and dismissed by whichever callback, success or failure, fires.
	 */
	private Dialog progressDialog = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		loginSession = new LoginSession(context);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.hardamycount, null);
		initView(view);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		MainActivity.setCurrentFragment(this);
		getData();
		
	}

	private void initView(View view) {
		view.findViewById(R.id.llbind).setOnClickListener(this);
		view.findViewById(R.id.btBack).setOnClickListener(this);
		view.findViewById(R.id.btTixian).setOnClickListener(this);
		tvYue = (TextView) view.findViewById(R.id.tvYue);
		tvBind = (TextView) view.findViewById(R.id.tvBind);
		
	}

	private void getData() {
		// Only the reference is dropped; a fresh dialog is created for each request.
		if(progressDialog!=null){
			progressDialog = null;
		}
		progressDialog = CustomProgressDialog.createDialog(context);
		
		RequestParams params = new RequestParams();
		params.put("session_id", loginSession.getLoginSession());
		TalteviaHttpClient.get("/profile/home/my_account", params, new TalteviaHttpResponseHandler(){

			@Override
			public void onFailure(Throwable error, String content) {

				progressDialog.dismiss();
				super.onFailure(error, content);
			}

			@Override
			public void onSuccess(String content) {
				super.onSuccess(content);
				progressDialog.dismiss();
				Logcat.i("TAG","-=------+CAAF======"+content);
				try {
					JSONObject jsonObject = new JSONObject(content);
					// On code 1 the whole BindInfo is rebuilt from "data", replacing the previous
					// one.
					if(jsonObject.getInt("code")==1)
					{
						JSONObject objectWallet = jsonObject.getJSONObject("data").getJSONObject("wallet_info");
						JSONArray jsonArray = jsonObject.getJSONObject("data").getJSONArray("withdraw_list");
						bindInfo = new BindInfo();
						bindInfo.setAcountInfo(jsonObject.getJSONObject("data").getString("user_account"));
						bindInfo.setAcountMoney(objectWallet.getString("balance"));
						bindInfo.setAcountType(jsonObject.getJSONObject("data").getInt("user_type"));
						// Exactly 1 counts as bound, and then the account string is read from the
						// first element of account_info. Otherwise the bound account stays the
						// empty string.
						bindInfo.setBind(jsonObject.getJSONObject("data").getInt("account_num")==1);
						bindInfo.setBindAcountInfo("");
						if(bindInfo.isBind()){
							tvBind.setText("已绑定到支付宝");
							bindInfo.setBindAcountInfo(jsonObject.getJSONObject("data").getJSONArray("account_info").getJSONObject(0).getString("account"));
						}else{
							tvBind.setText("绑定支付宝");
						}
						// For balance "12.50" the text becomes "12.50元", and the span covers 0 to
						// 5 so the digits show at 30dp while 元 keeps the default size.
						String balanceString = objectWallet.getString("balance");
						SpannableString spanString = new SpannableString(balanceString+"元");
						AbsoluteSizeSpan span = new AbsoluteSizeSpan(30,true);
						spanString.setSpan(span,0,balanceString.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						tvYue.setText(spanString);
						
						List<TalteviaTixian>tixianRecords = new ArrayList<TalteviaTixian>();
						int length = jsonArray.length();
						// Each withdraw_list entry becomes one TalteviaTixian. A missing field
						// throws JSONException, and then setTixianRecords is never called, so
						// bindInfo is left without records.
						for(int i = 0; i< length;i++)
						{
							JSONObject tixianObject = jsonArray.getJSONObject(i);
							TalteviaTixian tixian = new TalteviaTixian();
							tixian.setTime(tixianObject.getString("create_time"));
							tixian.setJine(tixianObject.getString("amount"));
							tixian.setStattus(tixianObject.getString("status_desc"));
							tixian.setIndex(tixianObject.getInt("status"));
							tixian.setXingming(tixianObject.getString("withdraw_realname"));
							tixian.setZhanghao(tixianObject.getString("withdraw_account"));
							tixianRecords.add(tixian);
						}
						bindInfo.setTixianRecords(tixianRecords);
					}else if(jsonObject.getInt("code")==-10005||jsonObject.getInt("code")==-10001){
						TalteviaLoginFragment fragment = new TalteviaLoginFragment();
						if (context instanceof MainActivity) {
							((MainActivity) context).switchContent(fragment,
									true);
						}
						Toast.makeText(context, jsonObject.getString("msg"),
								Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(context, jsonObject.getString("msg"),
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
			
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btBack:
			getFragmentManager().popBackStack();
			break;
		case R.id.btTixian:// 提现
			TalteviaTixianFragment tixianFragment = new TalteviaTixianFragment();
			Bundle bundle = new Bundle();
			// bindInfo is whatever the last successful getData built, or null if none has finished
			// yet.
			bundle.putSerializable("acountInfo", bindInfo);
			tixianFragment.setArguments(bundle);
			if (context instanceof MainActivity) {
				((MainActivity) context).switchContent(tixianFragment, true);
			}
			break;
		case R.id.llbind:// 绑定
			// Navigation to the bind screen happens only while tvBind is visible.
			if (tvBind.getVisibility()==View.VISIBLE) {
				TalteviaBindFragment fragment = new TalteviaBindFragment();
				Bundle bundle1 = new Bundle();
				bundle1.putSerializable("acountInfo", bindInfo);
				fragment.setArguments(bundle1);
				if (context instanceof MainActivity) {
					((MainActivity) context).switchContent(fragment, true);
				}
			}
			break;
		}
	}
}
