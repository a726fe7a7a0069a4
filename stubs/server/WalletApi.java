/*
 * Part of the backend stand-in (see BackendServer): wallet (balance, Alipay account binding,
 * withdrawals), the codes these send to the user's phone or e-mail, and coupons.
 */
package server;

import static server.BackendServer.empty;
import static server.BackendServer.fail;
import static server.BackendServer.ok;
import static server.BackendServer.time;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class WalletApi {
	static final String[] COUPON_STATUS = { "未使用", "已使用", "已过期" };

	static void install(BackendServer s) {
		s.route("/profile/home/my_account", WalletApi::account);
		s.route("/user/send_sms_code", r -> sendCode(r, "SMS"));
		s.route("/user/send_email_code", r -> sendCode(r, "E-mail"));
		s.route("/user/ajax_add_account", WalletApi::bind);
		s.route("/user/ajax_delete_account", WalletApi::unbind);
		s.route("/wallet/create_withdraw", WalletApi::withdraw);
		s.route("/profile/home/my_coupon", WalletApi::coupons);
	}

	/** 1 = has a phone, 2 = has only an e-mail, 3 = signed in through QQ, Weibo or WeChat only. */
	static int type(JSONObject u) {
		return !empty(u.optString("phone")) ? 1 : !empty(u.optString("email")) ? 2 : 3;
	}

	static String account(Request r) throws Exception {
		JSONObject u = r.needUser();
		JSONArray bound = new JSONArray();
		if (!empty(u.optString("account"))) {
			bound.put(new JSONObject().put("account", u.getString("account")));
		}
		return ok(new JSONObject().put("wallet_info", new JSONObject().put("balance", u.getString("balance")))
				.put("user_account", AccountApi.account(u)).put("user_type", type(u))
				.put("account_num", bound.length()).put("account_info", bound)
				.put("withdraw_list", u.getJSONArray("withdrawals")), "ok");
	}

	static String sendCode(Request r, String how) throws Exception {
		JSONObject u = r.needUser();
		if (!AccountApi.account(u).equals(r.p("mobile"))) {
			return fail(0, "账号与登录用户不符");
		}
		r.server.sendCode(r.p("mobile"), how);
		return ok(null, "验证码已发送");
	}

	/** Checks (and uses up) the code sent to the user's own account; type 3 users send is_third instead. */
	static boolean codeOk(Request r, JSONObject u) {
		if (type(u) == 3) {
			return "3".equals(r.p("is_third"));
		}
		return AccountApi.account(u).equals(r.p("mobile")) && r.server.useCode(r.p("mobile"), r.p("code"));
	}

	static String bind(Request r) throws Exception {
		JSONObject u = r.needUser();
		if (!empty(u.optString("account"))) {
			return fail(0, "已绑定支付宝账户，请先解除绑定");
		}
		if (empty(r.p("account")) || empty(r.p("realname"))) {
			return fail(0, "请填写账户名和真实姓名");
		}
		if (!codeOk(r, u)) {
			return fail(0, "验证码错误");
		}
		u.put("account", r.p("account")).put("account_realname", r.p("realname"));
		return ok(null, "绑定成功");
	}

	static String unbind(Request r) throws Exception {
		JSONObject u = r.needUser();
		if (empty(u.optString("account"))) {
			return fail(0, "尚未绑定支付宝账户");
		}
		u.put("account", "").put("account_realname", "");
		return ok(null, "已解除绑定");
	}

	static String withdraw(Request r) throws Exception {
		JSONObject u = r.needUser();
		if (empty(u.optString("account"))) {
			return fail(0, "请先绑定支付宝账户");
		}
		BigDecimal amount;
		try {
			amount = new BigDecimal(r.p("amount").trim()).setScale(2, RoundingMode.DOWN);
		} catch (RuntimeException e) {
			return fail(0, "提现金额不正确");
		}
		BigDecimal balance = new BigDecimal(u.getString("balance"));
		if (amount.compareTo(BigDecimal.ONE) < 0) {
			return fail(0, "提现金额不能少于1元");
		}
		if (amount.compareTo(balance) > 0) {
			return fail(0, "余额不足");
		}
		if (!codeOk(r, u)) {
			return fail(0, "验证码错误");
		}
		u.put("balance", balance.subtract(amount).setScale(2).toPlainString());
		List<JSONObject> list = TripApi.list(u.getJSONArray("withdrawals"));
		list.add(0, new JSONObject().put("create_time", time("yyyy-MM-dd HH:mm", OrderApi.now(), false))
				.put("amount", amount.toPlainString()).put("status", 0).put("status_desc", "审核中")
				.put("withdraw_realname", u.getString("account_realname"))
				.put("withdraw_account", u.getString("account")));
		u.put("withdrawals", new JSONArray(list));
		return ok(null, "提现申请已提交，请等待审核");
	}

	/** A coupon's status: 0 unused, 1 used, 2 expired (unused past its expire_time). */
	static int status(JSONObject c) {
		int st = c.optInt("status");
		return st == 0 && c.optString("expire_time").compareTo(time("yyyy-MM-dd", OrderApi.now(), false)) < 0 ? 2 : st;
	}

	static String coupons(Request r) throws Exception {
		JSONArray list = new JSONArray();
		for (JSONObject c : TripApi.page(TripApi.list(r.needUser().getJSONArray("coupons")), TripApi.page(r), TripApi.PAGE)) {
			int status = status(c);
			list.put(new JSONObject().put("coupon_id", c.getString("coupon_id")).put("status", status)
					.put("claim_time", c.getString("claim_time")).put("price", c.getString("price"))
					.put("desc", c.getString("desc")).put("status_desc", COUPON_STATUS[status])
					.put("expire_time", c.getString("expire_time")));
		}
		return ok(new JSONObject().put("list", list), "ok");
	}
}
