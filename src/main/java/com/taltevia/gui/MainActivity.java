/*
 * Hosts the app's four bottom tabs and one content frame; every screen is a fragment swapped into
 * that frame through switchContent. Tab switches replace the content without the back stack and
 * record the back-stack depth at that moment. onBackPressed pops only above that depth and
 * finishes the activity otherwise. Fragments publish themselves through the static currentFragment
 * when they resume. The activity also runs the gallery-pick-and-upload flow for avatars and
 * receipt photos, the app update dialogs and the Weibo sign-in handoff to the login fragment.
 */
package com.taltevia.gui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.taltevia.gui.UI.Chat.TalteviaChatListFragment;
import com.taltevia.gui.UI.Login.TalteviaLoginFragment;
import com.taltevia.gui.UI.Near.TalteviaNearbyFragment;
import com.taltevia.gui.UI.Profile.TalteviaProfileFragment;
import com.taltevia.gui.UI.Tuijian.TalteviaRecommendFragment;
import com.taltevia.gui.bean.UpdateBean;
import com.taltevia.gui.http.TalteviaHttpClient;
import com.taltevia.gui.http.TalteviaHttpResponseHandler;
import com.taltevia.gui.sharepreferences.LoginSession;
import com.taltevia.gui.update.UpdateManager;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

import weibo.WeiboSignIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 主界面：底部四个标签（首页、附近、聊天、我的），其余界面都以fragment切换到内容区
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener {
	/**
	 * Static, so it is shared by every MainActivity instance; the fragments shown set it from
	 * onResume.
	 */
	private static Fragment currentFragment;
	/**
	 * 211232 does not fit in 16 bits; changeAvartar masks it to 211232 & 0xffff = 14624 before
	 * starting the picker.
	 */
	private static final int REQUEST_AVARTAR = 211232;
	private View llTabs;
	/**
	 * Order is home, nearby, chat, me; it matches both the ids array in onCreate and the index
	 * mapping in switchChoose.
	 */
	private TextView[] tabs = new TextView[4];
	private TextView tvUnread;
	/**
	 * The image view from the latest changeAvartar call. A second pick before the first returns
	 * overwrites it, so the result goes to the newer view.
	 */
	private ImageView pickTarget;
	/** Back-stack entries below this belong to screens left before the last one shown without the back stack. */
	private int tabBackStack;

	public static void setCurrentFragment(Fragment fragment) {
		currentFragment = fragment;
	}

	public static Fragment getCurrentFragment() {
		return currentFragment;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		llTabs = findViewById(R.id.llTabs);
		tvUnread = (TextView) findViewById(R.id.tvUnread);
		int[] ids = { R.id.tabHome, R.id.tabNear, R.id.tabChat, R.id.tabMe };
		for (int i = 0; i < ids.length; i++) {
			tabs[i] = (TextView) findViewById(ids[i]);
			tabs[i].setOnClickListener(this);
		}
		// Only on first creation; after a recreate the fragment manager restores the screen that
		// was shown, and switching here would replace it with a fresh home tab.
		if (savedInstanceState == null)
			switchChoose(0, true);
	}

	@Override
	public void onClick(View v) {
		// Matches by view identity, so a view that is not one of the four tabs does nothing.
		for (int i = 0; i < tabs.length; i++) {
			if (tabs[i] == v)
				switchChoose(i, true);
		}
	}

	/**
	 * 选中标签index；change为true时同时切换到该标签的页面
	 */
	public void switchChoose(int index, boolean change) {
		for (int i = 0; i < tabs.length; i++) {
			tabs[i].setSelected(i == index);
			// The selected tab gets the highlight colour; all others get grey.
			tabs[i].setTextColor(i == index ? 0xffff6766 : 0xff666666);
		}
		// Index 1 is nearby, 2 is chat, 3 is profile; 0 and any other value fall through to the
		// home fragment.
		if (change) {
			// no pop: popping would re-create a logged-out profile, which opens the login again
			Fragment fragment = index == 1 ? new TalteviaNearbyFragment()
					: index == 2 ? new TalteviaChatListFragment()
							: index == 3 ? new TalteviaProfileFragment()
									: new TalteviaRecommendFragment();
			// false keeps tab screens off the back stack and makes switchContent record the new
			// tab depth.
			switchContent(fragment, false);
		}
	}

	@Override
	public void onBackPressed() {
		// Example: a tab switch made with 2 entries on the stack sets tabBackStack to 2. After a
		// details screen is pushed the count is 3, so back pops it. Back again at count 2 finishes
		// the activity instead of revealing screens from before that tab switch.
		if (getSupportFragmentManager().getBackStackEntryCount() > tabBackStack)
			super.onBackPressed();
		else
			finish();
	}

	public void switchContent(Fragment fragment, boolean addToBackStack) {
		android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction().replace(R.id.content_frame, fragment);
		if (addToBackStack)
			transaction.addToBackStack(null);
		else
			tabBackStack = getSupportFragmentManager().getBackStackEntryCount();
		// Allowing state loss lets this run after onSaveInstanceState, for example from network
		// callbacks; the switch may then be lost if the activity is later restored.
		transaction.commitAllowingStateLoss();
	}

	public void setTabViewHidden(boolean hidden) {
		llTabs.setVisibility(hidden ? View.GONE : View.VISIBLE);
	}

	/**
	 * 刷新聊天标签上的未读消息数
	 */
	public void updateUnreadLabel() {
		// Sums the unread counts of every conversation the chat manager holds; a total of 0 hides
		// the badge.
		int count = 0;
		for (EMConversation conversation : EMChatManager.getInstance()
				.getAllConversations().values())
			count += conversation.getUnreadMsgCount();
		tvUnread.setText(String.valueOf(count));
		tvUnread.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}

	public String getVersionName() {
		return getPackageInfo().versionName;
	}

	public int getVersionCode() {
		return getPackageInfo().versionCode;
	}

	/**
	 * If the package lookup throws, an empty PackageInfo comes back, so getVersionName gives null
	 * and getVersionCode gives 0.
	 */
	private PackageInfo getPackageInfo() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (Exception e) {
			return new PackageInfo();
		}
	}

	public void showUpdate(String msg, final UpdateBean bean) {
		// The negative button has no listener, so it only closes the dialog.
		new AlertDialog.Builder(this).setMessage(msg)
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						UpdateManager.updateNow(MainActivity.this, bean);
					}
				}).setNegativeButton("以后再说", null).show();
	}

	/**
	 * 强制更新：只能选择更新
	 */
	public void showUpdateForce(String msg, final UpdateBean bean) {
		// Not cancelable, so neither back nor a touch outside the dialog closes it; the update
		// button is the only way out.
		new AlertDialog.Builder(this).setMessage(msg).setCancelable(false)
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						UpdateManager.updateNow(MainActivity.this, bean);
					}
				}).show();
	}

	public void changeAvartar(ImageView imageView) {
		// The one-argument form always uses the avatar request code.
		changeAvartar(imageView, REQUEST_AVARTAR);
	}

	/**
	 * 从相册选一张图片，上传后显示在imageView；211233为回单照片，其余为头像
	 */
	public void changeAvartar(ImageView imageView, int requestCode) {
		pickTarget = imageView;
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		// FragmentActivity takes request codes of 16 bits only
		startActivityForResult(intent, requestCode & 0xffff);
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, a result without a Uri, or no remembered target ends here silently.
		if (resultCode != RESULT_OK || data == null || data.getData() == null
				|| pickTarget == null)
			return;
		// Copied into a final local so the upload callback still updates this view even if
		// pickTarget changes before the reply arrives.
		final ImageView target = pickTarget;
		final LoginSession loginSession = new LoginSession(this);
		RequestParams params = new RequestParams();
		params.put("session_id", loginSession.getLoginSession());
		try {
			// The picked content is copied to a cache file first; if reading fails, a toast shows
			// and nothing is uploaded.
			params.put("file", copyToCache(data.getData()));
		} catch (Exception e) {
			Toast.makeText(this, "无法读取图片", Toast.LENGTH_SHORT).show();
			return;
		}
		// The activity receives the masked code, so the comparison uses the masked value as well:
		// 211233 & 0xffff = 14625 is the receipt, while the avatar's 14624 or any other code
		// counts as an avatar.
		final boolean isHuidan = requestCode == (211233 & 0xffff);
		TalteviaHttpClient.post(isHuidan ? "/order/ajax_upload_trade_pic"
				: "/profile/ajax_upload_avatar", params,
				new TalteviaHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						try {
							JSONObject jsonObject = new JSONObject(content);
							// Any code other than 1 shows the server's msg and stops before
							// touching the session or the image.
							if (jsonObject.getInt("code") != 1) {
								Toast.makeText(MainActivity.this,
										jsonObject.getString("msg"),
										Toast.LENGTH_SHORT).show();
								return;
							}
							JSONObject object = jsonObject.getJSONObject("data");
							String url;
							// For a receipt the session keeps trade_pic but the view shows
							// trade_pic_url. For an avatar the same avatar URL is both stored and
							// shown.
							if (isHuidan) {
								loginSession.setHuidanUrl(object.getString("trade_pic"));
								url = object.getString("trade_pic_url");
							} else {
								url = object.getString("avatar");
								loginSession.setUserAvartar(url);
							}
							ImageLoader.getInstance().displayImage(url, target);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	private File copyToCache(Uri uri) throws Exception {
		// The file name is always the same, so each pick overwrites the previous copy in the cache
		// directory.
		File file = new File(getCacheDir(), "upload.jpg");
		InputStream in = getContentResolver().openInputStream(uri);
		FileOutputStream out = new FileOutputStream(file);
		byte[] buffer = new byte[8192];
		// Loops until read returns 0 or -1, writing only the n bytes actually read each time.
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		in.close();
		out.close();
		return file;
	}

	/**
	 * 微博登录：授权后用token登录服务器，成功后交给登录页保存
	 */
	public void doWeiBoLogin(final TalteviaLoginFragment loginFragment) {
		// When authorization completes, its access_token and uid go to the server's Weibo
		// callback.
		WeiboSignIn.authorize(this, new WeiboSignIn.Listener() {
			@Override
			public void onComplete(Bundle values) {
				RequestParams params = new RequestParams();
				params.put("access_token", values.getString("access_token"));
				params.put("uid", values.getString("uid"));
				TalteviaHttpClient.get("/user/fast_login_wb_callback", params,
						new TalteviaHttpResponseHandler() {
							@Override
							public void onSuccess(String content) {
								try {
									JSONObject jsonObject = new JSONObject(content);
									// On code 1 the current chat login is first signed out through
									// the application, then the whole response text goes to the
									// login fragment. The server's msg is toasted whether or not
									// the code was 1.
									if (jsonObject.getInt("code") == 1) {
										TalteviaApplication.getInstance().logout(null);
										loginFragment.doOtherLogin(content);
									}
									Toast.makeText(MainActivity.this,
											jsonObject.getString("msg"),
											Toast.LENGTH_SHORT).show();
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
			}
		});
	}
}
