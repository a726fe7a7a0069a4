package com.taltevia.gui.UI.Bind;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.taltevia.gui.MainActivity;
import com.taltevia.gui.R;
import com.taltevia.gui.UI.TalteviaBaseFragment;
import com.taltevia.gui.UI.Login.TalteviaLoginFragment;
import com.taltevia.gui.bean.BindInfo;
import com.taltevia.gui.http.TalteviaHttpClient;
import com.taltevia.gui.http.TalteviaHttpResponseHandler;
import com.taltevia.gui.sharepreferences.LoginSession;
import com.taltevia.gui.utils.Logcat;
import com.taltevia.gui.utils.Utils;
import com.taltevia.gui.view.CustomProgressDialog;
import com.taltevia.gui.view.TalteviaBindTipDialog;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for binding or unbinding a payout account, driven by the BindInfo passed as the
 * "acountInfo" argument. intView builds one of two modes. Bound mode shows the balance and the
 * bound account read-only. Unbound mode shows editable name fields and, for account type 1 or 2, a
 * phone or email row with a code input. The code button starts a 60-second countdown on a
 * background thread that posts each remaining second to handler, which updates the button on the
 * UI thread; the same click requests a code by SMS or email. The bind button either deletes the
 * account or validates the input and posts it. A response code of 1 shows a tip dialog that pops
 * the screen on dismiss, while -10005 and -10001 switch to the login screen.
 */
public class TalteviaBindFragment extends TalteviaBaseFragment implements View.OnClickListener {
	private TextView tvTitle, tvAcountType, tvAcountTypeContent, tvAcountName, tvAcountRealName;
	private EditText etAcountName, etAcountRealName, etYanzhengMa;
	private Button btCountDown, btBind;

	private Dialog dialog = null;
	private LoginSession loginSession;
	private View view = null;
	/**
	 * Seconds left, reset to 60 for each countdown and decremented only on the counting thread.
	 */
	private int countDown = 60;
	
	/**
	 * True while a countdown runs. It blocks a second start and keeps the counting loop alive, and
	 * it is cleared by handler at zero or by the bind button.
	 */
	private volatile boolean isStop = false;
	/** The thread counting now; one left from an earlier countdown stops when it sees another here. */
	private volatile Thread countThread;
	private BindInfo bindInfo;
	private TalteviaBindTipDialog bindTipDialog = null;
	
	/**
	 * msg.what carries the remaining seconds, and any value at or below zero ends the countdown
	 * and restores the label. After it posts 0 the thread sleeps, decrements and posts -1 before
	 * it sees the cleared flag, which is why the test is <= 0 rather than == 0.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			

			int messagecount = msg.what;
			if(msg.what<=0){
				isStop = false;
				btCountDown.setText("获取验证码");
			}else{
				btCountDown.setText(String.format("%ds后重新获取", messagecount));
			}

		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		loginSession = new LoginSession(context);
		// Needs arguments that hold a BindInfo under "acountInfo"; every later method reads
		// bindInfo without a null check.
		bindInfo = (BindInfo)getArguments().getSerializable("acountInfo");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept across view recreation. On reuse it is first removed from its
		// old parent, because a view can have only one parent.
		if (view == null) {
			view = inflater.inflate(R.layout.hardabind, null);
			intView();
		} else {
			ViewGroup parent = (ViewGroup) view.getParent();
			parent.removeView(view);
		}
		return view;
	}

	@Override
	public void onResume() 
	{
		super.onResume();
        MainActivity.setCurrentFragment(this);
	}
	
	private void intView() {
		view.findViewById(R.id.btBack).setOnClickListener(this);
		
		tvTitle = (TextView) view.findViewById(R.id.tvTitle);
		
		tvAcountType = (TextView) view.findViewById(R.id.tvAcountType);
		tvAcountTypeContent = (TextView) view.findViewById(R.id.tvAcountTypeContent);
		
		tvAcountName = (TextView) view.findViewById(R.id.tvAcountName);
		tvAcountRealName = (TextView) view.findViewById(R.id.tvAcountRealName);
		
		etAcountName = (EditText) view.findViewById(R.id.etAcountName);
		etAcountRealName = (EditText) view.findViewById(R.id.etAcountRealName);
		etYanzhengMa = (EditText) view.findViewById(R.id.etYanzhengMa);
		
		btCountDown = (Button) view.findViewById(R.id.btCountDown);
		btBind = (Button) view.findViewById(R.id.btBind);
		btCountDown.setOnClickListener(this);
		btBind.setOnClickListener(this);
		
		if(bindInfo.isBind()){ //已绑定	
			tvTitle.setText("解除绑定支付宝");
			btBind.setText("解除绑定支付宝");
			
			tvAcountName.setText("账户余额:");
			tvAcountRealName.setText("已绑定账户:");
			
			view.findViewById(R.id.lldasf).setVisibility(View.GONE);
			view.findViewById(R.id.lldasf1).setVisibility(View.GONE);
			view.findViewById(R.id.lldasf2).setVisibility(View.GONE);
			view.findViewById(R.id.lldasf3).setVisibility(View.GONE);
			
			// TYPE_NULL stops the keyboard from editing these fields in bound mode.
			etAcountName.setInputType(InputType.TYPE_NULL);
			etAcountRealName.setInputType(InputType.TYPE_NULL);
			
			// Shows the balance digits at 25 dp and the trailing 元 at 14 dp, all in #ff8a3b. For a
			// balance of "12.50" (length 5), the color covers 0–6, 25 dp covers 0–5 and 14 dp
			// covers 5–6.
			SpannableString spannableString = new SpannableString(bindInfo.getAcountMoney() + "元");
			spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#ff8a3b")), 0,
					bindInfo.getAcountMoney().length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannableString.setSpan(new AbsoluteSizeSpan(25, true), 0, bindInfo.getAcountMoney().length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannableString.setSpan(new AbsoluteSizeSpan(14, true), bindInfo.getAcountMoney().length(),
					bindInfo.getAcountMoney().length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			etAcountName.setText(spannableString);
			etAcountRealName.setText(bindInfo.getBindAcountInfo());
		}else { //未绑定
			tvTitle.setText("绑定支付宝");
			
			tvAcountName.setText("账户名:");
			tvAcountRealName.setText("真实姓名:");
			
			
			String hint="您的真实姓名,哈达网向您支付费用时使用";
			SpannableString spannableString = new SpannableString(hint);
			spannableString.setSpan(new AbsoluteSizeSpan(12, true), 0, hint.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			etAcountRealName.setHint(spannableString);
			etAcountName.setInputType(InputType.TYPE_CLASS_TEXT);
			etAcountRealName.setInputType(InputType.TYPE_CLASS_TEXT);
			
			btCountDown.setText("获取验证码");
			btBind.setText("绑定支付宝");
					
			
			// Type 1 labels the account info as a phone number and type 2 as an email. Any other
			// type hides the three code rows, and the bind check below then asks for no code.
			if(bindInfo.getAcountType() == 1){
				view.findViewById(R.id.lldasf).setVisibility(View.VISIBLE);
				view.findViewById(R.id.lldasf1).setVisibility(View.VISIBLE);
				view.findViewById(R.id.lldasf2).setVisibility(View.VISIBLE);
				
				tvAcountType.setText("手机号码:");
				tvAcountTypeContent.setText(bindInfo.getAcountInfo());
			}else if(bindInfo.getAcountType() == 2){
				view.findViewById(R.id.lldasf).setVisibility(View.VISIBLE);
				view.findViewById(R.id.lldasf1).setVisibility(View.VISIBLE);
				view.findViewById(R.id.lldasf2).setVisibility(View.VISIBLE);
				
				tvAcountType.setText("邮箱号：");
				tvAcountTypeContent.setText(bindInfo.getAcountInfo());
			}else{
				view.findViewById(R.id.lldasf).setVisibility(View.GONE);
				view.findViewById(R.id.lldasf1).setVisibility(View.GONE);
				view.findViewById(R.id.lldasf2).setVisibility(View.GONE);
			}
		}
	}
	
	
	/**
	 * Does nothing while a countdown runs. Otherwise it starts a fresh 60-second counting thread
	 * and asks the server to send a code to bindInfo's account info, by email for type 2 and by
	 * SMS for every other type.
	 */
	private void startCountDown(){
		if(isStop){
			return;
		}
		isStop=true;
		countDown=60;
		btCountDown.setText(String.format("%ds后重新获取", 60));
		// Each pass sleeps one second, then decrements and posts the new value; the loop ends once
		// isStop is false at its next check.
		countThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				while(isStop){
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// a newer countdown has started: this one stops without counting
					if (countThread != Thread.currentThread())
						return;
					countDown--;
					handler.sendEmptyMessage(countDown);					
				}
			}
		});
		countThread.start();
		
		RequestParams params = new RequestParams();
		params.put("session_id", loginSession.getLoginSession());
		// The "mobile" key carries the account info for email accounts as well as phone ones.
		params.put("mobile", bindInfo.getAcountInfo());
		String url = "/user/send_sms_code";
		if(bindInfo.getAcountType() ==2 ){
			url = "/user/send_email_code";
		}
		TalteviaHttpClient.post(url, params, new TalteviaHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				super.onSuccess(content);
				try {
					JSONObject jsonObject = new JSONObject(content);
					// Code 1 is only logged, and codes other than 1, -10005 and -10001 get no
					// reaction.
					if (jsonObject.getInt("code") == 1) {
						Logcat.i("TAG", "=====ADDRESS====" + content);
					} else if (jsonObject.getInt("code") == -10005 || jsonObject.getInt("code") == -10001) {
						TalteviaLoginFragment talteviaLoginFragment = new TalteviaLoginFragment();
						if (context instanceof MainActivity) {
							((MainActivity) context).switchContent(talteviaLoginFragment, true);
						}
						Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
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
			case R.id.btCountDown:
				// Blocks a second start while counting; startCountDown checks the same flag again.
				if(isStop){
					break;
				}
				startCountDown();
				break;
			case R.id.btBind:
				if(bindInfo.isBind()){
					// Unbind sends one GET with only the session id, and the progress dialog is
					// closed on both success and failure.
					dialog = CustomProgressDialog.createDialog(context);

					RequestParams params = new RequestParams();
					params.put("session_id", loginSession.getLoginSession());
					TalteviaHttpClient.get("/user/ajax_delete_account", params, new TalteviaHttpResponseHandler() {
						@Override
						public void onSuccess(String content) {
							super.onSuccess(content);
							dialog.dismiss();
							try {
								JSONObject jsonObject = new JSONObject(content);
								if (jsonObject.getInt("code") == 1) {
									if(bindTipDialog != null){
										bindTipDialog.dismiss();
										bindTipDialog = null;
									}
									// Any earlier tip dialog is dismissed first so that only one
									// is showing. Argument 1 is used here for unbinding and 0
									// after a successful bind.
									bindTipDialog = new TalteviaBindTipDialog(context, 1);
									bindTipDialog.show();
									// The listener is attached after show; closing the tip pops
									// this fragment off the back stack.
									bindTipDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
										@Override
										public void onDismiss(DialogInterface dialog) {
											getFragmentManager().popBackStack();
										}
									});
								} else if (jsonObject.getInt("code") == -10005 || jsonObject.getInt("code") == -10001) {
									TalteviaLoginFragment talteviaLoginFragment = new TalteviaLoginFragment();
									if (context instanceof MainActivity) {
										((MainActivity) context).switchContent(talteviaLoginFragment, true);
									}
									Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						
						@Override
						public void onFailure(Throwable error, String content) {
							super.onFailure(error, content);
							dialog.dismiss();
						}
					});
				}else{			
					// Clearing the flag ends a running countdown thread at its next loop check,
					// before the fields are even validated.
					isStop = false;
					// Validation stops at the first empty field with a toast, and the code is
					// required only for types 1 and 2.
					if(Utils.isEmpty(etAcountName.getEditableText().toString())){
						Toast.makeText(context, "请输入账户名", Toast.LENGTH_SHORT).show();
						break;
					}
					if(Utils.isEmpty(etAcountRealName.getEditableText().toString())){
						Toast.makeText(context, "请输入真实姓名", Toast.LENGTH_SHORT).show();
						break;
					}
					if(bindInfo.getAcountType() == 1){
						if(Utils.isEmpty(etYanzhengMa.getEditableText().toString())){
							Toast.makeText(context, "请输入手机验证码", Toast.LENGTH_SHORT).show();
							break;
						}
					}else if(bindInfo.getAcountType() == 2){
						if(Utils.isEmpty(etYanzhengMa.getEditableText().toString())){
							Toast.makeText(context, "请输入验证码", Toast.LENGTH_SHORT).show();
							break;
						}
					}
							
					// Resets the counter and the code button label before the request goes out.
					countDown=60;
					btCountDown.setText("获取验证码");
					dialog = CustomProgressDialog.createDialog(context);

					RequestParams params = new RequestParams();
					params.put("account", etAcountName.getEditableText().toString());
					params.put("realname", etAcountRealName.getEditableText().toString());
					// Type 3 adds is_third=3. Code and mobile are sent for every type, and the
					// code may be empty when its row is hidden.
					if(bindInfo.getAcountType() == 3){
						params.put("is_third", "3");
					}					
					params.put("code", etYanzhengMa.getEditableText().toString());
					params.put("mobile", bindInfo.getAcountInfo());
					params.put("session_id", loginSession.getLoginSession());
					TalteviaHttpClient.post("/user/ajax_add_account", params, new TalteviaHttpResponseHandler() {
						@Override
						public void onSuccess(String content) {
							super.onSuccess(content);
							dialog.dismiss();		
							try {
								JSONObject jsonObject = new JSONObject(content);
								if (jsonObject.getInt("code") == 1) {
									if(bindTipDialog != null){
										bindTipDialog.dismiss();
										bindTipDialog = null;
									}
									bindTipDialog = new TalteviaBindTipDialog(context, 0);
									bindTipDialog.show();
									bindTipDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
										@Override
										public void onDismiss(DialogInterface dialog) {
											getFragmentManager().popBackStack();
										}
									});
								} else if (jsonObject.getInt("code") == -10005 || jsonObject.getInt("code") == -10001) {
									TalteviaLoginFragment talteviaLoginFragment = new TalteviaLoginFragment();
									if (context instanceof MainActivity) {
										((MainActivity) context).switchContent(talteviaLoginFragment, true);
									}
									Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}		
						}
						@Override
						public void onFailure(Throwable error, String content) {
							super.onFailure(error, content);
							dialog.dismiss();
						}
					});
				}		
				break;
			default:
				break;
		}
	}

}
