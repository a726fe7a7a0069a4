/*
 * Drives the account screens of MainActivity under Robolectric against the BackendServer that
 * AppTestBase starts, and checks both the toast each bad input raises and what ends up in the
 * server's user records and in LoginSession. The helpers chain the shared steps. openLogin lands
 * on the login screen, register walks a fresh phone through the code and password screens and ends
 * logged in on home, and logout and relogin go back through the "me" tab so later checks read what
 * the server holds. Every test starts its own app, and the static phones counter with the clock
 * keeps registered phones apart within one JVM.
 */
package com.taltevia.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltevia.gui.UI.Login.TalteviaLoginFragment;
import com.taltevia.gui.UI.Profile.TalteviaEditPasFragment;
import com.taltevia.gui.UI.Profile.TalteviaEditProfileFragment;
import com.taltevia.gui.UI.Profile.TalteviaProfileFragment;
import com.taltevia.gui.UI.Register.TalteviaRegisterFragment;
import com.taltevia.gui.UI.Register.TalteviaRegisterPassFragment;
import com.taltevia.gui.UI.Register.TalteviaRestPasFragment;
import com.taltevia.gui.UI.Register.TalteviaRestPhoneFragment;
import com.taltevia.gui.UI.Tuijian.TalteviaRecommendFragment;
import com.taltevia.gui.UI.common.TalteviaCommonFragment;
import com.taltevia.gui.UI.search.TalteviaSearchCityFragment;
import com.taltevia.gui.UI.search.TalteviaSearchListFragment;
import com.taltevia.gui.UI.search.TalteviaStateListFragment;
import com.taltevia.gui.sharepreferences.LoginSession;
import com.taltevia.gui.utils.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** The account jobs: log in, sign-ins, register, reset and change password, profile, edits, avatar, log out. */
public class AccountTest extends AppTestBase {
	/**
	 * Added to the time-based number in freshPhone so calls in the same second still differ; it is
	 * static because JUnit makes a new instance for each test.
	 */
	private static int phones;

	/**
	 * Built on the current main at each call, so after recreate it works on the new activity.
	 */
	private LoginSession session() {
		return new LoginSession(main);
	}

	private void tab(int id) {
		// Idles the looper after the click so the tab switch's posted work runs before the caller
		// starts waiting.
		main.findViewById(id).performClick();
		idle();
	}

	/** Starts the app and opens the "me" tab, which asks a logged-out user to log in. */
	private void openLogin() {
		startApp();
		tab(R.id.tabMe);
		waitScreen(TalteviaLoginFragment.class);
	}

	/** A phone no one has registered yet. */
	private static String freshPhone() {
		// Seconds times 100 plus the counter, kept to its last 8 digits and zero-padded after 135:
		// at 1,700,000,123 s with phones at 3 this gives 170000012303, then 12303, then
		// 13500012303.
		return String.format("135%08d", (System.currentTimeMillis() / 1000 * 100 + phones++) % 100000000);
	}

	/**
	 * Fills the password screen with the code and the same password in both fields and submits;
	 * the caller waits for whichever toast or screen follows.
	 */
	private void registerSteps(String phone, String code, String pass) {
		type(R.id.etCode, code);
		type(R.id.etPass, pass);
		type(R.id.etPassConfirm, pass);
		click(R.id.btRegister);
	}

	/** Registers a new phone through the screens (password 123456); ends logged in on home. */
	private String register() {
		String phone = freshPhone();
		openLogin();
		click(R.id.btGotoRegister);
		waitScreen(TalteviaRegisterFragment.class);
		type(R.id.etUserPhone, phone);
		click(R.id.btGetCode);
		waitScreen(TalteviaRegisterPassFragment.class);
		// Takes the code the server recorded for this phone, so the test never reads the SMS
		// itself.
		registerSteps(phone, server.lastCode(phone), "123456");
		// A successful registration lands on the recommend (home) screen, not on the profile.
		waitScreen(TalteviaRecommendFragment.class);
		return phone;
	}

	private void logout() {
		tab(R.id.tabMe);
		waitScreen(TalteviaProfileFragment.class);
		// Checks that the logout button fits whole above the tab bar before tapping it.
		assertShown(R.id.btLogout);
		click(R.id.btLogout);
		waitScreen(TalteviaRecommendFragment.class);
	}

	/** Logs out and in again, so the profile shows only what the server holds. */
	private void relogin(String phone) {
		logout();
		tab(R.id.tabMe);
		waitScreen(TalteviaLoginFragment.class);
		login(phone, "123456");
		waitScreen(TalteviaProfileFragment.class);
		// The profile screen appears before the server's answer fills it, so the test waits for
		// the phone text as well.
		waitFor(() -> text(R.id.tvPhone).length() > 0);
	}

	private void waitText(int id, String text) {
		// Re-reads the view on every poll and compares exactly, so a partly filled or stale text
		// keeps the wait going.
		waitFor(() -> text.equals(text(id)));
	}

	/** The profile of the logged-in user, reloaded from the server. */
	private TalteviaProfileFragment profile() {
		tab(R.id.tabMe);
		TalteviaProfileFragment p = waitScreen(TalteviaProfileFragment.class);
		// Same wait as in relogin: the screen is current before its fields are loaded.
		waitFor(() -> text(R.id.tvPhone).length() > 0);
		return p;
	}

	/** TalteviaCommonFragment does not report itself as the current screen: found in the content frame. */
	private View common(int id) {
		waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof TalteviaCommonFragment);
		// Looks the view up again on each call, so it always belongs to the fragment now in the
		// frame, for example after recreate.
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(id);
	}

	/** Edits one text of the profile in TalteviaCommonFragment. */
	private void editText(int row, String title, String value) {
		click(row);
		// The title assertion proves the tapped row opened the editor for the expected field.
		assertEquals(title, ((TextView) common(R.id.tvTitle)).getText().toString());
		((TextView) common(R.id.etContent)).setText(value);
		common(R.id.btSave).performClick();
		// Saving returns to the edit-profile screen; the caller then waits for the new text there.
		waitScreen(TalteviaEditProfileFragment.class);
	}

	/** Waits until the image view shows a picture that width wide. */
	private void waitPicture(int id, int width) {
		// Compares the drawable's intrinsic width, for example 96 for the server's avatar or 20
		// for the bitmap uploaded in avatarIsUploadedShownAndReloaded.
		waitFor(() -> ((ImageView) view(id)).getDrawable() != null
				&& ((ImageView) view(id)).getDrawable().getIntrinsicWidth() == width);
	}

	/** Lays the list out and taps the row that shows text. */
	private static void tapRow(String text) {
		waitFor(() -> ((ListView) view(R.id.list)).getAdapter() != null);
		ListView list = (ListView) view(R.id.list);
		// A ListView has no child rows until it is measured and laid out; 480 by 4000 exact pixels
		// leaves room for rows far down the list to be created.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Rows without a tvState view are skipped rather than failing the cast.
			TextView t = (TextView) row.findViewById(R.id.tvState);
			if (t != null && text.equals(t.getText().toString())) {
				row.performClick();
				idle();
				return;
			}
		}
		// Reached only when no laid-out row shows the text.
		throw new AssertionError("no row " + text);
	}

	@Test
	public void loginChecksFieldsThenStoresTheSessionAndReturnsToProfile() {
		openLogin();
		// Opening the "me" tab while logged out shows this toast before any input is checked.
		waitToast("请先登录");
		// Each bad input in turn (empty account, empty password, a 5-character password, then a
		// wrong one) must raise its own toast.
		login("", "123456");
		waitToast("请输入手机号或邮箱");
		login("13800000000", "");
		waitToast("请输入密码");
		login("13800000000", "12345");
		waitToast("密码不能少于6位");
		login("13800000000", "654321");
		waitToast("密码错误");
		// A wrong password keeps the user on the login screen.
		assertTrue(current() instanceof TalteviaLoginFragment);
		login("13800000000", "123456");
		waitToast("登录成功");
		waitScreen(TalteviaProfileFragment.class);
		assertFalse(Utils.isEmpty(session().getLoginSession()));
		// Account 13800000000 is user "1" on the server, whose chat name is tv1.
		assertEquals("1", session().getUserLocationId());
		assertEquals("tv1", session().getChatName());
		// The stored session token must map, on the server, to the same record as user "1".
		assertEquals(server.user("1"), server.userBySession(session().getLoginSession()));
		waitText(R.id.tvName, "张三");
	}

	/** A stale session: the profile answer -10005 sends the user to log in, then it shows name, phone, avatar. */
	@Test
	public void profileAsksForLoginOnAnExpiredSessionThenShowsNamePhoneAndAvatar() {
		startApp();
		// The token is set after the app starts but before the "me" tab opens, so the profile
		// request carries a token the server does not know.
		session().setLoginSession("expired");
		tab(R.id.tabMe);
		waitScreen(TalteviaLoginFragment.class);
		waitToast("请先登录");
		login("13800000000", "123456");
		waitScreen(TalteviaProfileFragment.class);
		waitText(R.id.tvName, "张三");
		assertShown(R.id.tvName);
		assertEquals("13800000000", text(R.id.tvPhone));
		// The stored avatar is an absolute URL built from the server's base URL.
		assertEquals(server.baseUrl() + "/pic/avatar1.png", session().getUserAvartar());
		waitPicture(R.id.ivUser, 96);
	}

	@Test
	public void registerChecksThePhoneAndTheSentCodeThenLogsInAtHome() {
		openLogin();
		click(R.id.btGotoRegister);
		waitScreen(TalteviaRegisterFragment.class);
		// Each of these taps is rejected in turn: no phone, a 7-digit phone, then an already
		// registered phone.
		click(R.id.btGetCode);
		waitToast("请输入手机号码");
		type(R.id.etUserPhone, "1380000");
		click(R.id.btGetCode);
		waitToast("手机号码格式不正确");
		type(R.id.etUserPhone, "13800000000");
		click(R.id.btGetCode);
		waitToast("该手机号已注册");
		String phone = freshPhone();
		type(R.id.etUserPhone, phone);
		click(R.id.btGetCode);
		waitScreen(TalteviaRegisterPassFragment.class);
		String code = server.lastCode(phone);
		// The server logs every SMS it sends; the log line carries the same code that lastCode
		// returns.
		assertTrue(server.log.contains("SMS to " + phone + ": 验证码 " + code));
		registerSteps(phone, "", "123456");
		waitToast("请输入验证码");
		type(R.id.etCode, code);
		type(R.id.etPass, "123456");
		type(R.id.etPassConfirm, "1234567");
		click(R.id.btRegister);
		waitToast("两次输入的密码不一致");
		// Picks a code that differs from the real one: 222222 when the real code is 111111,
		// otherwise 111111.
		registerSteps(phone, code.equals("111111") ? "222222" : "111111", "123456");
		waitToast("验证码错误");
		registerSteps(phone, code, "123456");
		waitToast("注册成功");
		waitScreen(TalteviaRecommendFragment.class);
		JSONObject u = server.userByAccount(phone);
		assertEquals(u, server.userBySession(session().getLoginSession()));
		// The session's location id holds the new user's uid.
		assertEquals(u.optString("uid"), session().getUserLocationId());
	}

	@Test
	public void resetByPhoneSetsTheNewPassword() {
		String phone = register();
		// Registering leaves the user logged in with password 123456, so logging out gives a known
		// old password.
		logout();
		tab(R.id.tabMe);
		waitScreen(TalteviaLoginFragment.class);
		click(R.id.btReset);
		waitScreen(TalteviaRestPasFragment.class);
		type(R.id.etUserContent, phone);
		click(R.id.btGetCode);
		waitScreen(TalteviaRestPhoneFragment.class);
		// Tapping without a code is rejected before any check by the server.
		click(R.id.btGetCode);
		waitToast("请输入验证码");
		type(R.id.etUserContent, server.lastCode(phone));
		click(R.id.btGetCode);
		waitScreen(TalteviaEditPasFragment.class);
		// In the reset flow the llffff row is hidden and the button reads differently; in the
		// change flow below that row is visible.
		assertEquals(View.GONE, view(R.id.llffff).getVisibility());
		assertEquals("确定", text(R.id.btChange));
		type(R.id.etNPass, "abc123");
		type(R.id.etCoPass, "abc123");
		click(R.id.btChange);
		// the emptied back stack shows the profile again, which asks for a login with its own toast
		waitFor(() -> ShadowToast.showedToast("密码已重置，请重新登录"));
		waitScreen(TalteviaLoginFragment.class);
		login(phone, "123456");
		// After the reset the old password 123456 no longer works.
		waitToast("密码错误");
		login(phone, "abc123");
		waitToast("登录成功");
		assertEquals(server.userByAccount(phone), server.userBySession(session().getLoginSession()));
	}

	@Test
	public void resetByMailShowsTheMailText() {
		openLogin();
		click(R.id.btReset);
		waitScreen(TalteviaRestPasFragment.class);
		// An empty field is rejected, then an email the server does not know, and tvEDIT stays
		// hidden until a mail is really sent.
		click(R.id.btGetCode);
		waitToast("请输入正确的手机号或邮箱");
		type(R.id.etUserContent, "nobody@example.com");
		click(R.id.btGetCode);
		waitToast("该邮箱尚未注册");
		assertEquals(View.GONE, view(R.id.tvEDIT).getVisibility());
		type(R.id.etUserContent, "lisi@example.com");
		click(R.id.btGetCode);
		waitToast("重置密码的邮件已发送");
		assertEquals(View.VISIBLE, view(R.id.tvEDIT).getVisibility());
		assertTrue(text(R.id.tvEDIT).startsWith("我们向您的邮箱lisi@example.com发送了一封邮件"));
		// The last server log entry is the reset mail to that address.
		assertTrue(server.log.get(server.log.size() - 1).startsWith("Mail to lisi@example.com"));
	}

	@Test
	public void changePasswordNeedsTheOldOneThenLogsInWithTheNew() {
		String phone = register();
		profile();
		assertShown(R.id.btModifyPass);
		click(R.id.btModifyPass);
		waitScreen(TalteviaEditPasFragment.class);
		assertEquals(View.VISIBLE, view(R.id.llffff).getVisibility());
		type(R.id.etNPass, "abc123");
		type(R.id.etCoPass, "abc123");
		click(R.id.btChange);
		// The old password is asked for first, then checked against the server.
		waitToast("请输入原密码");
		type(R.id.etCPass, "999999");
		click(R.id.btChange);
		waitToast("原密码错误");
		type(R.id.etCPass, "123456");
		click(R.id.btChange);
		waitToast("密码已修改，请重新登录");
		waitScreen(TalteviaLoginFragment.class);
		// A successful change clears the stored session as well as showing the login screen.
		assertTrue(Utils.isEmpty(session().getLoginSession()));
		login(phone, "abc123");
		waitToast("登录成功");
		waitScreen(TalteviaProfileFragment.class);
		waitText(R.id.tvPhone, phone);
	}

	@Test
	public void editNameSignatureGenderAndDistrictAreSavedAndShownAgain() {
		String phone = register();
		profile();
		// The ll1 row of the profile opens the edit-profile screen.
		click(R.id.ll1);
		waitScreen(TalteviaEditProfileFragment.class);
		editText(R.id.llName, "更改姓名", "王五");
		waitText(R.id.tvName, "王五");
		editText(R.id.llQianming, "个人签名", "爱旅行");
		waitText(R.id.tvQianming, "爱旅行");
		click(R.id.llGender);
		// The gender row opens a dialog; the test taps its llFeMale row directly.
		ShadowDialog.getLatestDialog().findViewById(R.id.llFeMale).performClick();
		idle();
		assertEquals("女", text(R.id.tvMale));
		click(R.id.llDistrict);
		waitScreen(TalteviaStateListFragment.class);
		// The district is picked in three list levels: state, then country, then city, after which
		// the app goes back to edit profile.
		tapRow("欧洲");
		waitScreen(TalteviaSearchListFragment.class);
		tapRow("法国");
		waitScreen(TalteviaSearchCityFragment.class);
		tapRow("巴黎");
		waitScreen(TalteviaEditProfileFragment.class);
		assertEquals("欧洲 法国 巴黎", text(R.id.tvDistance));
		JSONObject u = server.userByAccount(phone);
		// Saves reach the server asynchronously, so the test keeps re-reading u and relies on it
		// being the record the server updates; 2001 and 2 are the values the server is expected to
		// store.
		waitFor(() -> "2001".equals(u.optString("city")) && "2".equals(u.optString("gender")));
		assertEquals("王五", u.optString("realname"));
		assertEquals("爱旅行", u.optString("user_desc"));

		// Logging in again makes the profile show only what the server returned, not what the edit
		// screens left behind.
		relogin(phone);
		assertEquals("王五", text(R.id.tvName));
		assertEquals("欧洲 法国 巴黎", session().getUserAddress());
		click(R.id.ll1);
		waitScreen(TalteviaEditProfileFragment.class);
		assertEquals("王五", text(R.id.tvName));
		assertEquals("爱旅行", text(R.id.tvQianming));
		assertEquals("女", text(R.id.tvMale));
		assertEquals("欧洲 法国 巴黎", text(R.id.tvDistance));
	}

	@Test
	public void nameSavedAfterLeavingWithBackAndEditScreensAreMadeAgainAfterRotation() {
		String phone = register();
		profile();
		click(R.id.ll1);
		waitScreen(TalteviaEditProfileFragment.class);
		click(R.id.llName);
		((TextView) common(R.id.etContent)).setText("赵六");
		// Both buttons are fetched before clicking, because after back the editor is no longer in
		// the content frame.
		View save = common(R.id.btSave), back = common(R.id.btBack);
		// back before the server has answered
		save.performClick();
		back.performClick();
		// The save still completes after the editor is left, updating both the session and the
		// server.
		waitFor(() -> "赵六".equals(session().getUserName()));
		assertEquals("赵六", server.userByAccount(phone).optString("realname"));
		waitScreen(TalteviaEditProfileFragment.class);

		click(R.id.llName);
		// Used only as a wait: it returns once the name editor is in the content frame.
		common(R.id.etContent);
		recreate();
		// After recreate, the editor must be rebuilt in the content frame of the new activity.
		common(R.id.etContent);
		// Back from the rebuilt editor must return to edit profile.
		main.onBackPressed();
		waitScreen(TalteviaEditProfileFragment.class);
		click(R.id.llDistrict);
		waitScreen(TalteviaStateListFragment.class);
		// Each list level of the district picker must also survive recreate and still be the
		// current screen.
		recreate();
		waitScreen(TalteviaStateListFragment.class);
		main.onBackPressed();
		waitScreen(TalteviaEditProfileFragment.class);
		click(R.id.llDistrict);
		tapRow("欧洲");
		waitScreen(TalteviaSearchListFragment.class);
		recreate();
		waitScreen(TalteviaSearchListFragment.class);
		main.onBackPressed();
		waitScreen(TalteviaEditProfileFragment.class);
		click(R.id.llDistrict);
		tapRow("欧洲");
		tapRow("法国");
		waitScreen(TalteviaSearchCityFragment.class);
		recreate();
		waitScreen(TalteviaSearchCityFragment.class);
	}

	@Test
	public void avatarIsUploadedShownAndReloaded() throws Exception {
		String phone = register();
		profile();
		click(R.id.ll1);
		waitScreen(TalteviaEditProfileFragment.class);
		click(R.id.llEditAvartar);
		// Tapping the avatar row starts a content picker for a result, which Robolectric records
		// instead of launching.
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		File file = new File(main.getCacheDir(), "picked.png");
		FileOutputStream out = new FileOutputStream(file);
		// Writes a 20 by 20 PNG into the cache directory to serve as the picked image.
		Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// Hands the file URI back as the picker's result, which triggers the upload.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		JSONObject u = server.userByAccount(phone);
		// Waits until the server holds an uploaded-file URL and the session stores the same one.
		waitFor(() -> u.optString("avatar").contains("/files/") && u.optString("avatar").equals(session().getUserAvartar()));
		// The file name is the URL after its last slash; the uploaded bytes must match the picked
		// file's size.
		assertEquals(file.length(), server.file(u.optString("avatar").replaceAll(".*/", "")).length);
		assertEquals(u.optString("avatar"), session().getUserAvartar());
		waitPicture(R.id.ivUser, 20);

		relogin(phone);
		assertEquals(u.optString("avatar"), session().getUserAvartar());
		waitPicture(R.id.ivUser, 20);
	}

	@Test
	public void logoutClearsTheSessionAndShowsHome() {
		openLogin();
		// An email account also logs in; it belongs to a different user than the phone account.
		login("lisi@example.com", "123456");
		waitScreen(TalteviaProfileFragment.class);
		waitText(R.id.tvName, "李四");
		click(R.id.btLogout);
		waitScreen(TalteviaRecommendFragment.class);
		assertTrue(Utils.isEmpty(session().getLoginSession()));
		// After logout the home tab is the selected one.
		assertTrue(main.findViewById(R.id.tabHome).isSelected());
	}

	@Test
	public void qqAndWeiboLogInThroughTheFastLoginPathsAndWechatIsNotInstalled() {
		openLogin();
		// The QQ button logs in with no typed credentials and opens the profile of a user whose qq
		// field is set.
		click(R.id.btQQ);
		waitScreen(TalteviaProfileFragment.class);
		JSONObject qq = server.userBySession(session().getLoginSession());
		assertFalse(qq.optString("qq").isEmpty());
		waitText(R.id.tvName, qq.optString("username"));
		logout();
		tab(R.id.tabMe);
		waitScreen(TalteviaLoginFragment.class);
		click(R.id.btWeibo);
		waitScreen(TalteviaProfileFragment.class);
		assertFalse(server.userBySession(session().getLoginSession()).optString("wb").isEmpty());
		logout();
		tab(R.id.tabMe);
		waitScreen(TalteviaLoginFragment.class);
		click(R.id.btWeiXin);
		// With no WeChat client the button only shows a toast and stores no session.
		waitToast("您还没有安装微信客户端");
		assertTrue(Utils.isEmpty(session().getLoginSession()));
	}
}
