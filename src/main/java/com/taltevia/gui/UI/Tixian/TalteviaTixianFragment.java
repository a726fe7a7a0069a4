/*
 * Runs the withdrawal screen for the account described by a BindInfo passed in the arguments under
 * "acountInfo": it shows the balance, and for a bound account it lets the user request a
 * verification code and submit an amount. Requesting a code starts a 60-second worker thread that
 * posts each remaining second to the handler, which relabels the button and clears isStop at zero.
 * isStop both blocks a second request and keeps that thread looping. Submitting checks the amount
 * and code locally and then posts to the withdraw endpoint; the same BindInfo is handed on to the
 * history screen.
 */
package com.taltevia.gui.UI.Tixian;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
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
 * 提现管理
 */

public class TalteviaTixianFragment extends TalteviaBaseFragment implements
		View.OnClickListener {
	/**
	 * Progress dialog created on each submit; the withdraw request's success and failure callbacks
	 * both dismiss it.
	 */
	private Dialog dialog = null;
	/**
	 * 根视图
	 */
	private View view = null;

	/**
	 * 绑定账号信息
	 */
	private BindInfo bindInfo;

	/**
	 * 提现金额
	 */
	private EditText etAmount;
	/**
	 * Shows bindInfo.getBindAcountInfo(); although its id reads like an input, it is a TextView.
	 */
	private TextView tvBindAcount;
	/**
	 * 账户余额
	 */
	private TextView tvZhanghuYue;
	/**
	 * 验证码
	 */
	private EditText etYanzhengMa;
	/**
	 * 账号类别
	 */
	private TextView tvAcountType;
	/**
	 * Holds the phone number or e-mail address the code goes to; its rows are hidden for account
	 * types other than 1 and 2.
	 */
	private TextView tvAcountTypeContent;
	/**
	 * 倒计时
	 */
	private Button btCountDown;
	/**
	 * 倒计时
	 */
	private int countDown = 60;
	/**
	 * 倒计时是否在进行
	 */
	private volatile boolean isStop = false;
	/** The thread counting now; one left from an earlier countdown stops when it sees another here. */
	private volatile Thread countThread;

	private TalteviaBindTipDialog bindTipDialog = null;

	/**
	 * 登陆
	 */
	private LoginSession loginSession;

	/**
	 * The handler is built without a Looper, so it binds to the thread that constructs the
	 * fragment, and the worker thread changes the button only through it. msg.what carries the
	 * seconds left: 59 shows "59s后重新获取", while 0 or less restores the label and clears isStop so
	 * that another code can be requested.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int messagecount = msg.what;
			if (msg.what <= 0) {
				isStop = false;
				btCountDown.setText("获取验证码");
			} else {
				btCountDown.setText(String.format("%ds后重新获取", messagecount));
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		loginSession = new LoginSession(context);
		// Arguments are required here: with none, getArguments() returns null and this line
		// throws.
		bindInfo = (BindInfo) getArguments().getSerializable("acountInfo");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept across calls, so widgets keep their state when the screen
		// returns from the back stack; on reuse it is first detached from its old parent, because
		// a view can't have two parents.
		if (view == null) {
			view = inflater.inflate(R.layout.hardatixian, null);
			intView();
		} else {
			ViewGroup parent = (ViewGroup) view.getParent();
			parent.removeView(view);
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		MainActivity.setCurrentFragment(this);
	}

	private void intView() {
		view.findViewById(R.id.btBack).setOnClickListener(this);
		tvZhanghuYue = (TextView) view.findViewById(R.id.tvZhanghuYue);
		// The balance and its unit are sized separately: for "12.50" the span 0..5 gets 25dip text
		// and 5..6, the "元", gets 12dip.
		SpannableString spannableString = new SpannableString(
				bindInfo.getAcountMoney() + "元");
		spannableString.setSpan(new AbsoluteSizeSpan(25, true), 0, bindInfo
				.getAcountMoney().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableString.setSpan(new AbsoluteSizeSpan(12, true), bindInfo
				.getAcountMoney().length(), bindInfo.getAcountMoney().length()+1,		
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvZhanghuYue.setText(spannableString);

		// Only a bound account gets the withdraw panel; for an unbound one, etAmount, btCountDown
		// and the other panel widgets stay null and their click listeners are never set.
		if (bindInfo.isBind()) {
			// 用户已绑定账号，显示提现界面
			view.findViewById(R.id.llNobind).setVisibility(View.GONE);
			view.findViewById(R.id.llTixian).setVisibility(View.VISIBLE);
			etAmount = (EditText) view.findViewById(R.id.etAcountName);
			tvBindAcount = (TextView) view.findViewById(R.id.etAcountRealName);
			String hint="提现金额需要大于1元，精确到2位小数";
			SpannableString hintSpannable = new SpannableString(
					hint);
			hintSpannable.setSpan(new AbsoluteSizeSpan(12, true), 0, hint
					.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			etAmount.setHint(hintSpannable);
			btCountDown = (Button) view.findViewById(R.id.btCountDown);
			btCountDown.setOnClickListener(this);
			etYanzhengMa = (EditText) view.findViewById(R.id.etYanzhengMa);
			tvAcountType = (TextView) view.findViewById(R.id.tvAcountType);
			tvAcountTypeContent = (TextView) view
					.findViewById(R.id.tvAcountTypeContent);
			view.findViewById(R.id.btBind).setOnClickListener(this);
			view.findViewById(R.id.btTixianH).setOnClickListener(this);
			btCountDown.setText("获取验证码");
			tvBindAcount.setText(bindInfo.getBindAcountInfo());

			// Type 1 is a phone and type 2 an e-mail address, and both need a code on submit; any
			// other type hides the code rows.
			if (bindInfo.getAcountType() == 1) {
				view.findViewById(R.id.lldasf).setVisibility(View.VISIBLE);
				view.findViewById(R.id.lldasf1).setVisibility(View.VISIBLE);
				tvAcountType.setText("手机号码:");
				tvAcountTypeContent.setText(bindInfo.getAcountInfo());
			} else if (bindInfo.getAcountType() == 2) {
				view.findViewById(R.id.lldasf).setVisibility(View.VISIBLE);
				view.findViewById(R.id.lldasf1).setVisibility(View.VISIBLE);
				tvAcountType.setText("邮箱号：");
				tvAcountTypeContent.setText(bindInfo.getAcountInfo());
			} else {
				view.findViewById(R.id.lldasf).setVisibility(View.GONE);
				view.findViewById(R.id.lldasf1).setVisibility(View.GONE);
			}
		} else {// 用户未绑定账号
			view.findViewById(R.id.llNobind).setVisibility(View.VISIBLE);
			view.findViewById(R.id.llTixian).setVisibility(View.GONE);
		}
	}

	/**
	 * Starts the countdown before asking the server to send a code, so the button locks at once;
	 * no server response stops or resets the countdown.
	 */
	private void startCountDown() {
		if (isStop) {
			return;
		}
		isStop = true;
		countDown = 60;
		btCountDown.setText(String.format("%ds后重新获取", 60));
		// The loop rereads isStop on each pass, so clearing it ends the thread after its current
		// sleep, which still posts one more count. If a submit clears isStop and a new countdown
		// then starts, the old thread wakes, finds another thread in countThread and returns
		// without touching countDown.
		countThread = new Thread(new Runnable() {

			@Override
			public void run() {
				while (isStop) {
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
		// The contact goes under "mobile" for both types; only the path changes, to the e-mail
		// endpoint for type 2.
		params.put("mobile", bindInfo.getAcountInfo());
		params.put("k", "withdrawal");
		String url = "/user/send_sms_code";// 向手机发短信
		if (bindInfo.getAcountType() == 2) {// 向邮箱里发验证码
			url = "/user/send_email_code";
		}
		TalteviaHttpClient.post(url, params, new TalteviaHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				super.onSuccess(content);
				try {
					JSONObject jsonObject = new JSONObject(content);
					// Code 1 only logs, and -10005 or -10001 route to the login screen; the
					// response ignores any other code.
					if (jsonObject.getInt("code") == 1) {
						Logcat.i("TAG", "=====ADDRESS====" + content);
					} else if (jsonObject.getInt("code") == -10005
							|| jsonObject.getInt("code") == -10001) {// 用户没有登录
						TalteviaLoginFragment fragment = new TalteviaLoginFragment();
						if (context instanceof MainActivity) {
							((MainActivity) context).switchContent(fragment,
									true);
						}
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
		case R.id.btCountDown:// 倒计时的按钮
			// isStop is true while a countdown runs, so taps during it do nothing.
			if (!isStop) {// 向后台请求发送验证码
				startCountDown();
			}
			break;

		// Submitting stops any running countdown. Checks run in order: no amount, amount below
		// 1, amount above the balance, then a missing code.
		case R.id.btBind:// 提交提现
			// This runs before validation, so even a rejected amount ends the countdown and lets a
			// new code be requested.
			isStop = false;
			// An amount with no digit, empty or only the decimal point, is no amount.
			if (!etAmount.getEditableText().toString().matches(".*\\d.*")) {
				Toast.makeText(context, "请输入提现金额", Toast.LENGTH_SHORT).show();
			} else if (Float.parseFloat(etAmount.getEditableText()
					.toString()) < 1) {
				if (bindTipDialog != null) {
					bindTipDialog = null;
				}
				// Tip dialog type 2 covers an amount below 1, such as "0.5".
				bindTipDialog = new TalteviaBindTipDialog(context, 2);
				bindTipDialog.show();
			} else if (Float.parseFloat(etAmount.getEditableText()
					.toString()) > Float.parseFloat(bindInfo.getAcountMoney())) {
				if (bindTipDialog != null) {
					bindTipDialog = null;
				}
				// Tip dialog type 3 covers an amount above the balance and receives the entered
				// text: with a balance of "50.00", "80" lands here while "50" passes.
				bindTipDialog = new TalteviaBindTipDialog(context, 3,
						etAmount.getEditableText().toString());
				bindTipDialog.show();
			} else {
				// Only types 1 and 2 require a code, and break leaves the switch without sending;
				// type 3 skips the check, is flagged with is_third, and still sends whatever the
				// code field holds.
				if (bindInfo.getAcountType() == 1) {// 手机号
					if (Utils.isEmpty(etYanzhengMa.getEditableText().toString())) {
						Toast.makeText(context, "请输入手机验证码",
								Toast.LENGTH_SHORT).show();
						break;
					}
				} else if (bindInfo.getAcountType() == 2) {// 邮箱地址
					if (Utils.isEmpty(etYanzhengMa.getEditableText().toString())) {
						Toast.makeText(context, "请输入验证码", Toast.LENGTH_SHORT)
								.show();
						break;
					}
				}

				countDown = 60;
				btCountDown.setText("获取验证码");
				dialog = CustomProgressDialog.createDialog(context);
				RequestParams params = new RequestParams();
				params.put("amount", etAmount.getEditableText()
						.toString());
				if (bindInfo.getAcountType() == 3) {
					params.put("is_third", "3");
				}
				params.put("k", "withdrawal");
				params.put("code", etYanzhengMa.getEditableText()
						.toString());
				params.put("mobile", bindInfo.getAcountInfo());
				params.put("session_id",
						loginSession.getLoginSession());

				TalteviaHttpClient
						.post("/wallet/create_withdraw", params,
								new TalteviaHttpResponseHandler() {

									@Override
									public void onSuccess(
											String content) {
										super.onSuccess(content);
										dialog.dismiss();
										try {
											JSONObject jsonObject = new JSONObject(
													content);
											// Code 1 means the withdrawal was accepted: the
											// server's message is shown and the screen closes.
											// Login codes route to the login screen, and any other
											// code only shows the message.
											if (jsonObject
													.getInt("code") == 1) {
												Toast.makeText(
														context,
														jsonObject
																.getString("msg"),
														Toast.LENGTH_SHORT)
														.show();
												// a screen already left with back has nothing to pop
												if (isAdded())
													getFragmentManager()
															.popBackStack();
											} else if (jsonObject
													.getInt("code") == -10005
													|| jsonObject
															.getInt("code") == -10001) {// 用户没有登录
												TalteviaLoginFragment fragment = new TalteviaLoginFragment();
												if (context instanceof MainActivity) {
													((MainActivity) context)
															.switchContent(
																	fragment,
																	true);
												}
												Toast.makeText(
														context,
														jsonObject
																.getString("msg"),
														Toast.LENGTH_SHORT)
														.show();
											} else {
												Toast.makeText(
														context,
														jsonObject
																.getString("msg"),
														Toast.LENGTH_SHORT)
														.show();
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}

									@Override
									public void onFailure(
											Throwable error,
											String content) {
										super.onFailure(error,
												content);
										dialog.dismiss();
									}

								});
			}
			break;
		case R.id.btTixianH:// 进入提现的历史记录页面

			// Passes the same BindInfo under the key the history screen reads in onCreate, and
			// that screen's records come from it.
			TalteviaTixianRecordFragment recordFragment = new TalteviaTixianRecordFragment();
			Bundle bundle = new Bundle();
			bundle.putSerializable("acountInfo", bindInfo);
			recordFragment.setArguments(bundle);
			// Navigation happens only when the host is MainActivity; otherwise the tap does
			// nothing.
			if (context instanceof MainActivity) {
				((MainActivity) context).switchContent(recordFragment, true);
			}

			break;
		default:
			break;
		}
	}
}
