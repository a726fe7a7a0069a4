/*
 * Shows another user's profile page and lets the viewer open a chat with that user. Creating the
 * view triggers a GET to "/show" with the target uid and the session id, and the JSON reply fills
 * in the name, gender icon, avatar, district, signature and a list of routes. The send-message
 * button first makes sure the local account has a chat name, then logs into the chat service if
 * needed. After that it posts to a Handler, which opens ChatActivity with the chat account read
 * from the profile reply.
 */
package com.taltevia.gui.UI.User;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import applib.controller.HXSDKHelper;
import applib.model.User;
import applib.model.UserDao;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContactManager;
import com.easemob.exceptions.EaseMobException;
import com.easemob.util.EMLog;
import com.taltevia.gui.TalteviaApplication;
import com.taltevia.gui.MainActivity;
import com.taltevia.gui.R;
import com.taltevia.gui.UI.TalteviaBaseFragment;
import com.taltevia.gui.UI.Login.TalteviaLoginFragment;
import com.taltevia.gui.adapter.TalteviaDetailsAdapter;
import com.taltevia.gui.bean.TalteviaDetails;
import com.taltevia.gui.chat.ChatActivity;
import com.taltevia.gui.http.TalteviaHttpClient;
import com.taltevia.gui.http.TalteviaHttpResponseHandler;
import com.taltevia.gui.sharepreferences.LoginSession;
import com.taltevia.gui.utils.Utils;
import com.taltevia.gui.view.CircleImageView;
import com.taltevia.gui.view.CustomProgressDialog;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TalteviaUserFragment extends TalteviaBaseFragment implements View.OnClickListener {
	private ListView lvContent;
	private TextView tvName;
	private TextView tvDistance;
	private TextView tvQianming;
	private TextView tvDistrict;
	private ScrollView scrollView;

	private ImageView ivMale;
	private CircleImageView ivAvartar;

	private LoginSession loginSession;
	private Dialog progressDialog = null;

	private String uid;
	private String avatarUrl;
	/**
	 * Set only when the profile reply has an "im_user" key. Until then it stays null and the
	 * Handler will not open a chat.
	 */
	private String chatUser;

	/**
	 * Created on the first successful load and cleared on later loads, so repeated fetches replace
	 * the routes instead of appending to them.
	 */
	private List<TalteviaDetails> talteviaDetails = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		loginSession = new LoginSession(context);
		// Needs a non-null arguments bundle. A missing "uid" key yields null, which is then sent
		// as the request parameter.
		uid = getArguments().getString("uid");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.hardauser, null);
		initView(view);
		return view;
	}

	@Override
	public void onResume() {
		MainActivity.setCurrentFragment(this);
		super.onResume();
	}

	private void initView(View view) {
		view.findViewById(R.id.btBack).setOnClickListener(this);
		view.findViewById(R.id.btSendMessage).setOnClickListener(this);
		lvContent = (ListView) view.findViewById(R.id.lvContent);
		ivMale = (ImageView) view.findViewById(R.id.ivMale);
		tvName = (TextView) view.findViewById(R.id.tvName);
		tvDistance = (TextView) view.findViewById(R.id.tvDistance);
		ivAvartar = (CircleImageView) view.findViewById(R.id.ivAvartar);
		tvQianming = (TextView) view.findViewById(R.id.tvQianming);
		tvDistrict = (TextView) view.findViewById(R.id.tvDistrict);
		scrollView = (ScrollView) view.findViewById(R.id.llsdd);
		// The fetch runs every time the view is created, so coming back to this fragment from the
		// back stack reloads the profile.
		getData();
	}

	private void getData() {
		if (progressDialog != null) {
			progressDialog = null;
		}
		progressDialog = CustomProgressDialog.createDialog(context);
		RequestParams params = new RequestParams();
		params.put("uid", uid);
		// The server checks the session id, and the error branch below reacts to rejected
		// sessions.
		params.put("session_id", loginSession.getLoginSession());
		TalteviaHttpClient.get("/show", params, new TalteviaHttpResponseHandler() {

			@Override
			public void onSuccess(String content) {
				super.onSuccess(content);
				try {
					progressDialog.dismiss();
					JSONObject jsonObject = new JSONObject(content);
					// Only code 1 is treated as success; the body is then read from data.user_info
					// and data.route_list.
					if (jsonObject.getInt("code") == 1) {
						JSONObject objectUser = jsonObject.getJSONObject("data").getJSONObject("user_info");
						// Only "im_user" is optional. Every other field uses getString or getInt,
						// which throw JSONException when the key is missing, so the UI update
						// stops partway through.
						if (objectUser.has("im_user")) {
							chatUser = objectUser.getString("im_user");
						}
						tvName.setText(objectUser.getString("username"));
						if (objectUser.getInt("gender") == 1) {
							ivMale.setBackgroundResource(R.drawable.male);
						} else {
							ivMale.setBackgroundResource(R.drawable.female);
						}
						avatarUrl = objectUser.getString("avatar");
						// With no avatar URL, the default image follows gender. A value of 1
						// selects the male drawable and any other value selects the female one.
						if (Utils.isEmpty(avatarUrl)) {
							if (objectUser.getInt("gender") == 1) {
								ivAvartar.setImageResource(R.drawable.default_male);
							} else {
								ivAvartar.setImageResource(R.drawable.default_femal);
							}
						} else {
							ImageLoader.getInstance().displayImage(avatarUrl, ivAvartar);
						}
						// Both parts must be present. For example, a country with an empty city
						// still shows the not-filled-in text.
						if (Utils.isEmpty(objectUser.getString("country_name_zh")) || Utils.isEmpty(objectUser.getString("city_name_zh"))) {
							tvDistrict.setText("暂未填写");
						} else {
							String district = objectUser.getString("country_name_zh") + " " + objectUser.getString("city_name_zh");
							tvDistrict.setText(district);
						}
						tvQianming.setText(objectUser.getString("user_desc"));
						if (talteviaDetails == null) {
							talteviaDetails = new ArrayList<>();
						} else {
							talteviaDetails.clear();
						}
						// Each route entry keeps only its title and pid for the list adapter.
						JSONArray jsonArray = jsonObject.getJSONObject("data").getJSONArray("route_list");
						for (int i = 0; i < jsonArray.length(); i++) {
							TalteviaDetails details = new TalteviaDetails();
							JSONObject object = jsonArray.getJSONObject(i);
							details.setProductTitle(object.getString("title"));
							details.setProductId(object.getString("pid"));
							talteviaDetails.add(details);
						}
						TalteviaDetailsAdapter adapter = new TalteviaDetailsAdapter(context, talteviaDetails);
						lvContent.setAdapter(adapter);
						// Resets the enclosing ScrollView to the top after the list is filled.
						scrollView.scrollTo(0, 0);
						scrollView.smoothScrollTo(0, 0);
					} else if (jsonObject.getInt("code") == -10005 || jsonObject.getInt("code") == -10001) {
						TalteviaLoginFragment fragment = new TalteviaLoginFragment();
						if (context instanceof MainActivity) {
							((MainActivity) context).switchContent(fragment, true);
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
				// Dismisses the dialog on network failure so it does not stay on screen.
				progressDialog.dismiss();
				super.onFailure(error, content);
			}

		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btBack:
				getFragmentManager().popBackStack();
				break;

			case R.id.btSendMessage:
				//没有聊天账号时先跳转登录
				if (Utils.isEmpty(loginSession.getChatName())) {
					Toast.makeText(context, getString(R.string.logintip), Toast.LENGTH_SHORT).show();
					// Passes this fragment to the login fragment's constructor.
					Fragment fragment = new TalteviaLoginFragment(this);
					if (context instanceof MainActivity) {
						((MainActivity) context).switchContent(fragment, true);
					}
				} else {
					doChatLogin();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Created with no Looper argument, so it runs on the Looper of the thread that builds the
	 * fragment. The login callback hands control back through this Handler. The message content is
	 * ignored, and the chat only opens when chatUser is non-empty, so a profile without "im_user"
	 * makes the button do nothing.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (!Utils.isEmpty(chatUser)) {
				Intent intent = new Intent(context, ChatActivity.class);
				intent.putExtra("im_user", chatUser);
				intent.putExtra("avartarUrl", avatarUrl);
				// Reads the name from the TextView, so it depends on the profile having loaded
				// first.
				intent.putExtra("username", tvName.getText().toString());
				context.startActivity(intent);
			}
		}

	};

	public void doChatLogin() {
		// A session that is already logged in skips the login and goes straight to the Handler.
		if (HXSDKHelper.getInstance().isLogined()) {
			handler.sendEmptyMessage(0);
		} else {
			EMChatManager.getInstance().login(loginSession.getChatName(), "CHAT_PASSWORD_PLACEHOLDER", new EMCallBack() {

				@Override
				public void onSuccess() {
					try {
						// The username and password are saved on the application object before
						// conversations and contacts are loaded.
						TalteviaApplication.getInstance().setUserName(loginSession.getChatName());
						TalteviaApplication.getInstance().setPassword("CHAT_PASSWORD_PLACEHOLDER");
						EMChatManager.getInstance().loadAllConversations();
						// get contacts
						List<String> usernames = EMContactManager.getInstance().getContactUserNames();
						EMLog.d("roster", "contacts size: " + usernames.size());
						// Keys are usernames, so a repeated name collapses into one User that
						// carries only its username.
						Map<String, User> userlist = new HashMap<String, User>();
						for (String username : usernames) {
							User user = new User();
							user.setUsername(username);
							userlist.put(username, user);
						}
						// 存入内存
						TalteviaApplication.getInstance().setContactList(userlist);
						// 存入db
						UserDao dao = new UserDao(context);
						List<User> users = new ArrayList<>(userlist.values());
						// Contacts are written to the database before the Handler is notified. If
						// EaseMobException is thrown earlier, no message is sent and no chat
						// opens.
						dao.saveContactList(users);
						handler.sendEmptyMessage(0);
					} catch (EaseMobException e) {
						e.printStackTrace();
					}

				}

				@Override
				public void onProgress(int progress, String status) {
				}

				@Override
				public void onError(int code, final String message) {
					((Activity) context).runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(context, "登录失败: " + message, Toast.LENGTH_SHORT).show();
						}
					});
				}
			});
		}
	}

}
