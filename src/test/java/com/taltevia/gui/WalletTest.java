/*
 * Drives the running app through the account screens: balance and binding state, binding and
 * unbinding the Alipay account with a sent code, withdrawals and their history, and coupon lists
 * with paging. Each check is made both on screen and in the test server's data. Most tests make
 * their own user with newUser, so no test sees another's balance, coupons or withdrawals. The
 * JSONObject that newUser returns is the one the server keeps, so a test can change server data
 * through it and read back what the app's requests changed. The screens open in a fixed order:
 * startApp, then the "me" tab and login, then the account entry.
 */
package com.taltevia.gui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.taltevia.gui.UI.Bind.TalteviaBindFragment;
import com.taltevia.gui.UI.Login.TalteviaLoginFragment;
import com.taltevia.gui.UI.Profile.TalteviaMyCountFragment;
import com.taltevia.gui.UI.Profile.TalteviaProfileFragment;
import com.taltevia.gui.UI.Tixian.TalteviaTixianFragment;
import com.taltevia.gui.UI.YH.TalteviaYouhuiFragment;
import com.taltevia.gui.sharepreferences.LoginSession;
import com.taltevia.gui.update.MD5Transfer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Issue 7: my account, binding and unbinding the Alipay account, withdrawals, their history and coupons. */
public class WalletTest extends AppTestBase {

	/** A new user in the server's state with password 123456: by phone, or by e-mail when mail. */
	static JSONObject newUser(boolean mail, String balance, String account) throws Exception {
		// Holding the server's lock across the scan and the put keeps both as one step for any
		// other holder of that lock, so two callers cannot pick the same id.
		synchronized (server) {
			// The new id is one above the highest key, e.g. keys "1", "2" and "5" give "6", and an
			// empty map gives "1". Every key must parse as an int, or parseInt throws.
			int uid = 0;
			for (String k : server.users.keySet()) {
				uid = Math.max(uid, Integer.parseInt(k));
			}
			String id = String.valueOf(uid + 1);
			JSONObject u = new JSONObject().put("uid", id).put("phone", mail ? "" : String.format("137%08d", uid + 1))
					.put("email", mail ? "u" + id + "@example.com" : "").put("password_md5", MD5Transfer.MD5("123456"))
					.put("realname", "王五").put("username", "u" + id).put("gender", "1").put("im_user", "tv" + id)
					.put("balance", balance).put("account", account).put("account_realname", "王五")
					.put("is_allow_push", "1").put("coupons", new JSONArray()).put("withdrawals", new JSONArray());
			server.users.put(id, u);
			return u;
		}
	}

	static String account(JSONObject u) {
		// Mail users have an empty phone, so their login name falls back to the e-mail, matching
		// how newUser fills the two fields.
		return u.optString("phone").isEmpty() ? u.optString("email") : u.optString("phone");
	}

	/** Logs in through the "me" tab and waits for the profile to show the account. */
	static void login(MainActivity main, String account) {
		main.findViewById(R.id.tabMe).performClick();
		login(account, "123456");
		// Waiting for the account text, not just the profile screen, makes sure the login itself
		// succeeded.
		waitFor(() -> current() instanceof TalteviaProfileFragment && text(R.id.tvPhone).equals(account));
	}

	/** Starts the app, logs in as u and opens "my account". */
	void openAccount(JSONObject u) {
		startApp();
		login(main, account(u));
		click(R.id.tvAccount);
		waitScreen(TalteviaMyCountFragment.class);
		// The balance is shown with "元" appended, e.g. "88.50" becomes "88.50元". Waiting for it
		// means the account data has arrived from the server.
		waitFor(() -> text(R.id.tvYue).equals(u.optString("balance") + "元"));
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The text of the latest TalteviaBindTipDialog, which is then closed with its button. */
	static String closeTip() {
		// This takes the latest dialog as it is. Callers that expect an answer from the server
		// first wait for a dialog with btOK to exist.
		Dialog d = ShadowDialog.getLatestDialog();
		String s = ((TextView) d.findViewById(R.id.tvContent)).getText().toString();
		d.findViewById(R.id.btOK).performClick();
		idle();
		return s;
	}

	ListView list() {
		ListView lv = (ListView) main.findViewById(R.id.lvList);
		// populateItems lays the rows out, so getChildAt returns real rows in the test.
		shadowOf(lv).populateItems();
		return lv;
	}

	@Test
	public void myAccountShowsBalanceAndBinding() throws Exception {
		openAccount(newUser(false, "88.50", "wang@alipay.example.com"));
		assertEquals("已绑定到支付宝", text(R.id.tvBind));
	}

	@Test
	public void accountAsksForLoginWhenSessionEnded() throws Exception {
		startApp();
		login(main, "13800000000");
		// The stored session is overwritten while the profile stays on screen. The next account
		// tap must then end on the login screen with the toast.
		new LoginSession(main).setLoginSession("ended");
		click(R.id.tvAccount);
		waitScreen(TalteviaLoginFragment.class);
		waitToast("请先登录");
	}

	@Test
	public void bindsAccountWithSentCode() throws Exception {
		JSONObject u = newUser(false, "10.00", "");
		openAccount(u);
		assertEquals("绑定支付宝", text(R.id.tvBind));
		click(R.id.llbind);
		waitScreen(TalteviaBindFragment.class);
		// A phone user's bind screen shows the phone as the account; a mail user's withdrawal
		// screen shows the e-mail instead.
		assertEquals(u.getString("phone"), text(R.id.tvAcountTypeContent));
		assertShown(R.id.btBind);
		click(R.id.btBind);
		waitToast("请输入账户名");
		type(R.id.etAcountName, "wang@alipay.example.com");
		click(R.id.btBind);
		waitToast("请输入真实姓名");
		type(R.id.etAcountRealName, "王五");
		click(R.id.btBind);
		waitToast("请输入手机验证码");
		type(R.id.etYanzhengMa, "000000");
		click(R.id.btBind);
		// No code has been sent yet, so any typed code is refused.
		waitToast("验证码错误");
		click(R.id.btCountDown);
		// A code exists on the server only after the count-down button asked for one; the test
		// reads it back to type it.
		waitFor(() -> server.lastCode(u.optString("phone")) != null);
		type(R.id.etYanzhengMa, server.lastCode(u.getString("phone")));
		click(R.id.btBind);
		waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btOK) != null);
		assertEquals("您的支付宝账号已经绑定成功", closeTip());
		waitScreen(TalteviaMyCountFragment.class);
		waitFor(() -> text(R.id.tvBind).equals("已绑定到支付宝"));
		// The bind changed the server's own copy of u, so u shows the new account.
		assertEquals("wang@alipay.example.com", u.getString("account"));
	}

	@Test
	public void unbindsAccount() throws Exception {
		JSONObject u = newUser(false, "10.00", "wang@alipay.example.com");
		openAccount(u);
		click(R.id.llbind);
		waitScreen(TalteviaBindFragment.class);
		assertEquals("解除绑定支付宝", text(R.id.tvTitle));
		// When unbinding, the real-name field holds the bound account.
		assertEquals("wang@alipay.example.com", text(R.id.etAcountRealName));
		click(R.id.btBind);
		waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btOK) != null);
		assertEquals("您的支付宝账号已经解除绑定", closeTip());
		waitScreen(TalteviaMyCountFragment.class);
		waitFor(() -> text(R.id.tvBind).equals("绑定支付宝"));
		assertEquals("", u.getString("account"));
	}

	@Test
	public void withdrawsWithinBalanceWithCode() throws Exception {
		JSONObject u = newUser(true, "300.00", "wang@alipay.example.com");
		openAccount(u);
		click(R.id.btTixian);
		waitScreen(TalteviaTixianFragment.class);
		assertEquals("300.00元", text(R.id.tvZhanghuYue));
		assertEquals(u.getString("email"), text(R.id.tvAcountTypeContent));
		assertShown(R.id.btBind);
		click(R.id.btBind);
		waitToast("请输入提现金额");
		ShadowToast.reset();
		// A lone "." counts as no amount, the same as an empty field.
		type(R.id.etAcountName, ".");
		click(R.id.btBind);
		waitToast("请输入提现金额");
		type(R.id.etAcountName, "0.5");
		click(R.id.btBind);
		// The checks run in order: 0.5 fails the minimum, 300.01 fails against the 300.00 balance,
		// and only then is a code asked for.
		assertEquals("提现金额需大于1元,\n精确到2位小数", closeTip());
		type(R.id.etAcountName, "300.01");
		click(R.id.btBind);
		assertEquals("当前余额小于300.01元,\n无法完成提现操作", closeTip());
		type(R.id.etAcountName, "100");
		click(R.id.btBind);
		waitToast("请输入验证码");
		click(R.id.btCountDown);
		waitFor(() -> server.lastCode(u.optString("email")) != null);
		type(R.id.etYanzhengMa, server.lastCode(u.getString("email")));
		click(R.id.btBind);
		waitToast("提现申请已提交，请等待审核");
		waitScreen(TalteviaMyCountFragment.class);
		// 300.00 less the 100 withdrawn leaves 200.00.
		waitFor(() -> text(R.id.tvYue).equals("200.00元"));
		JSONObject w = u.getJSONArray("withdrawals").getJSONObject(0);
		assertEquals("100.00 wang@alipay.example.com", w.getString("amount") + " " + w.getString("withdraw_account"));
	}

	@Test
	public void historyListsWithdrawals() throws Exception {
		JSONObject u = newUser(false, "50.00", "wang@alipay.example.com");
		openAccount(u);
		click(R.id.btTixian);
		waitScreen(TalteviaTixianFragment.class);
		assertShown(R.id.btTixianH);
		click(R.id.btTixianH);
		waitFor(() -> main.findViewById(R.id.tvind) != null);
		// With no withdrawals yet, tvind shows in place of the list.
		assertEquals(View.VISIBLE, main.findViewById(R.id.tvind).getVisibility());
		// The withdrawal and the lower balance (50.00 - 20.00) are written straight into the
		// server data, as if processed elsewhere.
		u.getJSONArray("withdrawals").put(new JSONObject().put("create_time", "2025-06-01 09:30").put("amount", "20.00")
				.put("status", 1).put("status_desc", "已完成").put("withdraw_realname", "王五")
				.put("withdraw_account", "wang@alipay.example.com"));
		u.put("balance", "30.00");
		// One back leaves the history and another leaves the withdrawal screen; the account screen
		// then reloads the new balance.
		main.onBackPressed();
		main.onBackPressed();
		waitScreen(TalteviaMyCountFragment.class);
		waitFor(() -> text(R.id.tvYue).equals("30.00元"));
		click(R.id.btTixian);
		waitScreen(TalteviaTixianFragment.class);
		click(R.id.btTixianH);
		waitFor(() -> main.findViewById(R.id.tvind) != null);
		assertEquals(View.GONE, main.findViewById(R.id.tvind).getVisibility());
		View row = list().getChildAt(0);
		assertEquals("2025-06-01 09:30 wang@alipay.example.com 王五 ¥20.00 已完成",
				text(row, R.id.tvShjian) + " " + text(row, R.id.tvTixianzhanghao) + " " + text(row, R.id.tvRealName)
						+ " " + text(row, R.id.tvTixianjine) + " " + text(row, R.id.tvStatus));
	}

	@Test
	public void listsCoupons() throws Exception {
		startApp();
		login(main, "13800000000");
		click(R.id.tvYouhui);
		waitScreen(TalteviaYouhuiFragment.class);
		// The seeded account 13800000000 is expected to hold four coupons.
		waitFor(() -> list().getChildCount() == 4);
		View row = list().getChildAt(0);
		assertEquals("编号：C2025001 ¥50 未使用 使用来源：注册赠送 有效期：2027-12-31 2025-01-10",
				text(row, R.id.tvBianhao) + " " + text(row, R.id.tvMoney) + " " + text(row, R.id.tvStatus) + " "
						+ text(row, R.id.tvSource) + " " + text(row, R.id.tvYouxiaoqi) + " " + text(row, R.id.tvLingquriqi));
		// Rows 2 and 3 cover the used and expired states after row 0 showed an unused one.
		assertEquals("已使用", text(list().getChildAt(2), R.id.tvStatus));
		assertEquals("已过期", text(list().getChildAt(3), R.id.tvStatus));
	}

	@Test
	public void couponsShowNoneThenLoadByPage() throws Exception {
		JSONObject u = newUser(false, "0.00", "");
		startApp();
		login(main, account(u));
		click(R.id.tvYouhui);
		waitScreen(TalteviaYouhuiFragment.class);
		waitFor(() -> view(R.id.tvNoData).getVisibility() == View.VISIBLE);
		// Twelve coupons are more than one page of ten, so the list needs a second page.
		for (int i = 0; i < 12; i++) {
			u.getJSONArray("coupons").put(new JSONObject().put("coupon_id", "P" + i).put("price", "10").put("desc", "测试")
					.put("claim_time", "2025-01-01").put("expire_time", "2099-12-31").put("status", 0));
		}
		click(R.id.btBack);
		waitScreen(TalteviaProfileFragment.class);
		click(R.id.tvYouhui);
		waitScreen(TalteviaYouhuiFragment.class);
		// The first page shows 10 rows, and scrolling to the end adds the remaining 2.
		waitFor(() -> list().getCount() == 10);
		scrollToEnd();
		waitFor(() -> list().getCount() == 12);
	}

	@Test
	public void couponsShowAgainFromTheFirstPageAfterTheLoginScreen() throws Exception {
		startApp();
		login(main, "13800000000");
		click(R.id.tvYouhui);
		waitScreen(TalteviaYouhuiFragment.class);
		waitFor(() -> list().getCount() == 4);
		LoginSession session = new LoginSession(main);
		String sid = session.getLoginSession();
		// Ending the session before the scroll makes the page-2 request lead to the login screen.
		// After the session is restored and back is pressed, the list must be four rows starting
		// from the first coupon, not a page appended to stale rows.
		session.setLoginSession("ended");
		scrollToEnd();
		waitScreen(TalteviaLoginFragment.class);
		session.setLoginSession(sid);
		main.onBackPressed();
		waitScreen(TalteviaYouhuiFragment.class);
		waitFor(() -> list().getCount() == 4);
		assertEquals("编号：C2025001", text(list().getChildAt(0), R.id.tvBianhao));
	}

	/** The user scrolls to the last row and stops there. */
	void scrollToEnd() {
		// States 1 and 0 are AbsListView's touch-scroll and idle. Reporting them through the
		// list's own method, by reflection, lets its scroll listener see a touch scroll that
		// stops.
		for (int state : new int[] { 1, 0 }) {
			ReflectionHelpers.callInstanceMethod(list(), "reportScrollStateChange", ClassParameter.from(int.class, state));
		}
	}
}
