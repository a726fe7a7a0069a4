/*
 * Signs a user in by password, QQ, WeChat or Weibo, and saves the account data the server returns
 * into a LoginSession. A password login posts the user name and an MD5 of the password. QQ and
 * WeChat first get an access_token and openid, then send them to the server's fast-login
 * callbacks. When onResume finds a WeChat code in the session, it exchanges that code for a token
 * before calling the server. After any successful login, the server's "data" object is written to
 * the session. The screen then either returns to the fragment that asked for the login or opens a
 * new profile screen.
 */
package com.taltevia.gui.UI.Login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.taltevia.gui.TalteviaApplication;
import com.taltevia.gui.MainActivity;
import com.taltevia.gui.R;
import com.taltevia.gui.UI.Chat.TalteviaChatListFragment;
import com.taltevia.gui.UI.TalteviaBaseFragment;
import com.taltevia.gui.UI.Order.TalteviaOrderInfoFragment;
import com.taltevia.gui.UI.Profile.TalteviaProfileFragment;
import com.taltevia.gui.UI.Register.TalteviaRegisterFragment;
import com.taltevia.gui.UI.Register.TalteviaRestPasFragment;
import com.taltevia.gui.UI.User.TalteviaUserNewFragment;
import com.taltevia.gui.http.TalteviaHttpClient;
import com.taltevia.gui.http.TalteviaHttpResponseHandler;
import com.taltevia.gui.sharepreferences.LoginSession;
import com.taltevia.gui.update.MD5Transfer;
import com.taltevia.gui.utils.Logcat;
import com.taltevia.gui.utils.Utils;
import com.taltevia.gui.view.CustomProgressDialog;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick switch handles every button in the inflated layout, because the fragment registers
 * itself as the listener for each of them.
 */
public class TalteviaLoginFragment extends TalteviaBaseFragment implements
		View.OnClickListener {
	private EditText etUserName, etUserPass;
	private LoginSession loginSession;
	private View view;
	private Dialog progressDialog = null;
	private InputMethodManager manager;
	/**
	 * The screen that asked for the login. If it is non-null, a successful login pops the back
	 * stack and calls a refresh method that depends on its type. If it is null, a new profile
	 * screen is opened.
	 */
	private Fragment fragment = null;

	public TalteviaLoginFragment() {
	}

	public TalteviaLoginFragment(Fragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = getActivity();
		loginSession = new LoginSession(context);
		// The stored session info is cleared every time the fragment is created, before any login
		// writes new values.
		loginSession.cleanInfo();
		manager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Logs out of the Easemob chat account each time the view is built, so a new login starts
		// without the previous chat user.
		EMChatManager.getInstance().logout();
		view = inflater.inflate(R.layout.hardalogin, null);
		initView(view);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Asks for the keyboard on the user name field every time the screen comes back to the
		// foreground.
		manager.showSoftInput(etUserName,
				InputMethodManager.SHOW_IMPLICIT);
		if (context instanceof MainActivity) {
			((MainActivity) context).setTabViewHidden(false);
		}
		MainActivity.setCurrentFragment(this);
		//请求登录=================================================
		if (!Utils.isEmpty(loginSession.getWeixinCode())) {
			// Any dialog left from an earlier resume is dismissed before a new one is created, so
			// two spinners never stack.
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			progressDialog = CustomProgressDialog.createDialog(context);
			RequestParams params = new RequestParams();
			params.put("code", loginSession.getWeixinCode());
			params.put("appid", "YOUR_WEIXIN_APP_ID");
			params.put("secret", "YOUR_WEIXIN_APP_SECRET");
			params.put("grant_type", "authorization_code");
			// Step one of the WeChat login: the stored authorization code is exchanged at the
			// WeChat OAuth endpoint for an access_token and openid.
			TalteviaHttpClient.get(
					"https://api.weixin.qq.com/sns/oauth2/access_token",
					params, new TalteviaHttpResponseHandler() {

						@Override
						public void onFailure(Throwable error, String content) {
							super.onFailure(error, content);

							progressDialog.dismiss();
						}

						@Override
						public void onSuccess(String content) {
							super.onSuccess(content);
							try {
								// A body without "access_token" only closes the dialog. Nothing is
								// parsed and no request to the app's server is made.
								if (content.contains("access_token")) {
									JSONObject jsonObject = new JSONObject(
											content);
									String access_token = jsonObject
											.getString("access_token");
									String openid = jsonObject
											.getString("openid");
									RequestParams params = new RequestParams();
									params.put("access_token", access_token);
									params.put("openid", openid);
									// Step two sends the WeChat token and openid to the app's own
									// server, which answers with the same code/msg/data shape as
									// the password login.
									TalteviaHttpClient
											.get("/user/fast_login_wx_callback",
													params,
													new TalteviaHttpResponseHandler() {

														@Override
														public void onFailure(
																Throwable error,
																String content) {
															super.onFailure(
																	error,
																	content);
															progressDialog
																	.dismiss();
														}

														@Override
														public void onSuccess(
																String content) {
															super.onSuccess(content);
															progressDialog
																	.dismiss();
															try {
																Logcat.i(
																		"TAG",
																		"-=---------------WEIXIN-------"
																				+ content);
																JSONObject jsonObject = new JSONObject(
																		content);
																int code = jsonObject
																		.getInt("code");

																// Only code 1 counts as success. The app-wide logout
																// runs before doOtherLogin so that the new session
																// data is written last.
																if (code == 1) {
																	TalteviaApplication.getInstance()
																			.logout(null);
																	doOtherLogin(content);
																}
																// The server's msg is shown whatever the code is, so
																// failures also reach the user.
																Toast.makeText(
																		context,
																		jsonObject
																				.getString("msg"),
																		Toast.LENGTH_SHORT)
																		.show();
															} catch (JSONException e) {
																e.printStackTrace();
															}
														}
													});
								} else {
									progressDialog.dismiss();
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Logcat.i("TAG",
										"====JSONException===" + e.getLocalizedMessage());
							}
						}
					}, false);
		}
	}

	@Override
	public void onPause() {
		// view is assigned in onCreateView, so its window token is available here to close the
		// keyboard.
		manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		super.onPause();
	}

	private void initView(View view) {
		etUserName = (EditText) view.findViewById(R.id.etUserName);
		etUserPass = (EditText) view.findViewById(R.id.etUserPass);
		view.findViewById(R.id.btLogin).setOnClickListener(this);
		view.findViewById(R.id.btGotoRegister).setOnClickListener(this);
		view.findViewById(R.id.btReset).setOnClickListener(this);
		view.findViewById(R.id.btQQ).setOnClickListener(this);
		view.findViewById(R.id.btWeibo).setOnClickListener(this);
		view.findViewById(R.id.btWeiXin).setOnClickListener(this);
		// Fills in the user name with the stored phone and puts the cursor after the last
		// character.
		if (!Utils.isEmpty(loginSession.getUserPhone())) {
			etUserName.setText(loginSession.getUserPhone());
			etUserName.setSelection(loginSession.getUserPhone().length());
		}
	}

	@Override
	public void onClick(View v) {
		// Only the btLogin case fills these params. The other buttons navigate or start
		// third-party logins.
		RequestParams params = null;
		switch (v.getId()) {
		case R.id.btLogin:
			final String userName = etUserName.getEditableText().toString();
			String userPass = etUserPass.getEditableText().toString();
			// checkUserPass shows a toast for the first rule that fails and returns false, so no
			// request is sent.
			if (checkUserPass(userName, userPass)) {
				if (progressDialog != null) {
					progressDialog = null;
				}
				progressDialog = CustomProgressDialog.createDialog(context);
				params = new RequestParams();
				params.put("email", userName);
				// The typed user name goes under the "email" key. The password is sent as
				// MD5Transfer.MD5 of the typed text, not as the text itself.
				params.put("password", MD5Transfer.MD5(userPass));
				TalteviaHttpClient.post("/login/ajax_login", params, new TalteviaHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						super.onSuccess(content);
						try {
							Logcat.i("TAG", "=-------LOGIN-----" + content);
							progressDialog.dismiss();
							JSONObject jsonObject = new JSONObject(content);
							int code = jsonObject.getInt("code");

							// On code 1, each field of "data" is copied into the session. "uname"
							// is stored both as the user name and as the phone, and "gender" is
							// optional. If any other key is missing, getString throws. The catch
							// below then skips the navigation and the msg toast.
							if (code == 1) {
								JSONObject object = jsonObject.getJSONObject("data");
								loginSession.setLoginSession(object.getString("sid"));
								loginSession.setUserName(object.getString("uname"));
								loginSession.setUserMaji(object.getString("rname"));
								loginSession.setUserPhone(object.getString("uname"));
								loginSession.setUserAvartar(object.getString("avatar"));
								loginSession.setChatName(object.getString("im_user"));
								if (object.has("gender")) {
									loginSession.setGender(object.getString("gender"));
								}
								loginSession.setUserLocationId(object.getString("uid"));
								if (context instanceof MainActivity) {
									// Popping closes this login screen and reveals the caller,
									// whose type chooses the refresh call. A caller of any other
									// type is only revealed.
									if (fragment != null) {
										// a screen already left with back has nothing to pop
										if (isAdded())
											getFragmentManager().popBackStack();
										if (fragment instanceof TalteviaUserNewFragment) {
											((TalteviaUserNewFragment) fragment).doChatLogin();
										} else if (fragment instanceof TalteviaChatListFragment) {
											((TalteviaChatListFragment) fragment).doLoadChatList();
										} else if (fragment instanceof TalteviaOrderInfoFragment) {
											((TalteviaOrderInfoFragment) fragment).loginback();
										} else if (fragment instanceof TalteviaProfileFragment) {
											((TalteviaProfileFragment) fragment).getData();
										}
									} else {
										// With no caller to return to, a fresh profile fragment
										// replaces the content, and switchContent gets false as
										// its second argument.
										TalteviaProfileFragment fragment = new TalteviaProfileFragment();
										((MainActivity) context).switchContent(fragment, false);
									}
								}
							}
							// Runs for every code that parsed, so a rejected login also shows the
							// server's message.
							Toast.makeText(context, jsonObject.getString("msg"),
									Toast.LENGTH_SHORT).show();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						progressDialog.dismiss();
					}
				});
			}
			break;
		case R.id.btReset:
			TalteviaRestPasFragment restPasFragment = new TalteviaRestPasFragment();
			if (context instanceof MainActivity)
				((MainActivity) context).switchContent(restPasFragment, true);
			break;
		case R.id.btGotoRegister:
			TalteviaRegisterFragment registerFragment = new TalteviaRegisterFragment();
			if (context instanceof MainActivity)
				((MainActivity) context).switchContent(registerFragment, true);
			break;
		case R.id.btQQ:
			doQQLogin();
			break;
		case R.id.btWeiXin:
			// WeChat login needs the WeChat app. The SendAuth request asks for the snsapi_userinfo
			// scope. The reply is not handled here: onResume continues once the session holds a
			// WeChat code.
			if (TalteviaApplication.getInstance().api.isWXAppInstalled()) {
				SendAuth.Req req = new SendAuth.Req();
				req.scope = "snsapi_userinfo";
				req.state = "hardalogin";
				TalteviaApplication.getInstance().api.sendReq(req);
			} else {
				// The toast tells the user that the WeChat client is not installed.
				Toast.makeText(context, "您还没有安装微信客户端",
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.btWeibo:
			// Weibo login is handed to MainActivity together with this fragment.
			if (context instanceof MainActivity) {
				((MainActivity) context).doWeiBoLogin(this);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The QQ app id that doQQLogin passes to Tencent.createInstance.
	 */
	public static String mAppid ="YOUR_QQ_APP_ID";
	private Tencent mQQAuth;

	private void doQQLogin() {
		// A new Tencent instance is created on each QQ button press and kept in mQQAuth.
		mQQAuth = Tencent.createInstance(mAppid, TalteviaApplication.getInstance());
		// When QQ authorization completes, its access_token and openid go to the server's QQ
		// callback. The reply is handled the same way as the WeChat callback: on code 1, logout
		// and then doOtherLogin, and the msg is always shown.
		IUiListener listener = new BaseUiListener() {
			@Override
			protected void doComplete(JSONObject values) {
				try {
					// The reference to any earlier dialog is dropped and a new dialog is created.
					if (progressDialog != null) {
						progressDialog = null;
					}
					progressDialog = CustomProgressDialog.createDialog(context);
					RequestParams params = new RequestParams();
					params.put("access_token", values.getString("access_token"));
					params.put("openid", values.getString("openid"));
					TalteviaHttpClient.get("/user/fast_login_qq_callback",
							params, new TalteviaHttpResponseHandler() {

								@Override
								public void onFailure(Throwable error,
										String content) {
									progressDialog.dismiss();
									super.onFailure(error, content);
								}

								@Override
								public void onSuccess(String content) {
									super.onSuccess(content);
									progressDialog.dismiss();
									try {
										Logcat.i("TAG",
												"-=---------------QQQ-------"
														+ content);
										JSONObject jsonObject = new JSONObject(
												content);
										int code = jsonObject.getInt("code");

										if (code == 1) {
											TalteviaApplication.getInstance().logout(null);
											doOtherLogin(content);
										}
										Toast.makeText(
												context,
												jsonObject.getString("msg"),
												Toast.LENGTH_SHORT).show();
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		/**
		 * 如果session无效，开始授权 否则，注销后才能重新授权
		 * */
		if (!mQQAuth.isSessionValid()) {
			mQQAuth.login((Activity) context, "all", listener);
		} else {
			// Both branches end in the same login call. They differ only in the logout that comes
			// first when the session is still valid.
			mQQAuth.logout(context);
			mQQAuth.login((Activity) context, "all", listener);
		}
	}
	
	/**
	 * Adapts IUiListener so a subclass can override only doComplete. onComplete casts the SDK
	 * response to JSONObject. Errors and cancels are only logged, and no dialog is created for
	 * them.
	 */
	private class BaseUiListener implements IUiListener {

		@Override
		public void onComplete(Object response) {
			doComplete((JSONObject) response);
		}

		protected void doComplete(JSONObject values) {
		}

		@Override
		public void onError(UiError e) {
			Logcat.i("TAG", "=====onError: " + e.errorDetail);
		}

		@Override
		public void onCancel() {
			Logcat.i("TAG", "=====onCancel: ");
		}
	}

	/**
	 * The checks run in a fixed order: empty name, then empty password, then a password under 6
	 * characters. For example, name "a" with password "abc12" (5 characters) shows the passshort
	 * toast and returns false, while "abc123" passes.
	 */
	private boolean checkUserPass(String userName, String userPass) {
		boolean flag = false;
		if (Utils.isEmpty(userName)) {
			Toast.makeText(context, context.getResources().getString(R.string.usernamenull), Toast.LENGTH_SHORT).show();
		} else if (Utils.isEmpty(userPass)) {
			Toast.makeText(context, context.getResources().getString(R.string.userpassnull), Toast.LENGTH_SHORT).show();
		} else if (userPass.length() < 6) {
			Toast.makeText(context, context.getResources().getString(R.string.passshort), Toast.LENGTH_SHORT).show();
		} else {
			flag = true;
		}
		return flag;
	}

	/**
	 * Handles a successful third-party login. It parses the full server response, stores its
	 * "data" fields with the same mapping as the password login, then returns to the caller or
	 * opens the profile. If a required key is missing, parsing stops at the JSONException before
	 * any navigation.
	 */
	public void doOtherLogin(String content) {
		try {
			JSONObject jsonObject_other = new JSONObject(content);
			JSONObject object = jsonObject_other.getJSONObject("data");
			loginSession.setLoginSession(object.getString("sid"));
			loginSession.setUserName(object.getString("uname"));
			loginSession.setUserMaji(object.getString("rname"));
			loginSession.setUserPhone(object.getString("uname"));
			loginSession.setUserAvartar(object.getString("avatar"));
			loginSession.setChatName(object.getString("im_user"));
			if(object.has("gender")){
				loginSession.setGender(object.getString("gender"));
			}
			loginSession.setUserLocationId(object.getString("uid"));
			if (context instanceof MainActivity) {
				if (fragment != null) {
					// If this fragment is no longer added, there is nothing to pop, but the caller
					// is still notified.
					if (isAdded())
						getFragmentManager().popBackStack();
					if (fragment instanceof TalteviaUserNewFragment) {
						((TalteviaUserNewFragment) fragment).doChatLogin();
					} else if (fragment instanceof TalteviaChatListFragment) {
						((TalteviaChatListFragment) fragment).doLoadChatList();
					} else if (fragment instanceof TalteviaOrderInfoFragment) {
						((TalteviaOrderInfoFragment) fragment).loginback();
					} else if (fragment instanceof TalteviaProfileFragment) {
						((TalteviaProfileFragment) fragment).getData();
					}
				} else {
					TalteviaProfileFragment fragment = new TalteviaProfileFragment();
					((MainActivity) context).switchContent(fragment, false);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
