/*
 * Part of the backend stand-in (see BackendServer): log-in (password, QQ, Weibo, WeChat),
 * register, SMS codes, password reset, profile and its edits, uploads, districts, version check
 * and the channel report.
 */
package server;

import static server.BackendServer.answer;
import static server.BackendServer.empty;
import static server.BackendServer.fail;
import static server.BackendServer.ok;

import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

class AccountApi {

	static void install(BackendServer s) throws Exception {
		s.route("/common/ajax_add_channel_num", AccountApi::channel);
		s.route("/login/ajax_login", AccountApi::login);
		s.route("/common/send_sms_code/", AccountApi::smsCode);
		s.route("/user/ajax_register", AccountApi::register);
		s.route("/user/returnpasswd", AccountApi::resetMail);
		s.route("/profile/ajax_sms_reset_password", AccountApi::resetPassword);
		s.route("/profile/edit_user_info", AccountApi::edit);
		s.route("/profile/current_info", AccountApi::info);
		s.route("/profile/ajax_upload_avatar", AccountApi::avatar);
		s.route("/order/ajax_upload_trade_pic", AccountApi::tradePic);
		s.route("/user/fast_login_qq_callback", r -> fastLogin(r, "qq", "openid", "QQ用户"));
		s.route("/user/fast_login_wb_callback", r -> fastLogin(r, "wb", "uid", "微博用户"));
		s.route("/user/fast_login_wx_callback", r -> fastLogin(r, "wx", "openid", "微信用户"));
		s.route("/common/get_conf/state_list_real", AccountApi::states);
		s.route("/common/ajax_get_country_by_state/", r -> places(r, "countries", "state_id", "country_id"));
		s.route("/common/ajax_get_city_by_country/", r -> places(r, "cities", "country_id", "city_id"));
		s.route("/common/check_version", AccountApi::version);
		JSONObject v = s.version;
		s.store(("Taltevia " + v.getString("name") + " update package\n").getBytes("UTF-8"), v.getString("file"));
	}

	static String channel(Request r) throws Exception {
		r.server.channelReports++;
		return ok(null, "ok");
	}

	/** The account a user logs in with: phone, else e-mail, else the nickname. */
	static String account(JSONObject u) {
		String a = u.optString("phone");
		return empty(a) ? (empty(u.optString("email")) ? u.optString("username") : u.optString("email")) : a;
	}

	/** The answer of every log-in: a new session and who is logged in. */
	static String loggedIn(Request r, JSONObject u, String msg) throws Exception {
		return ok(new JSONObject().put("sid", r.server.login(u)).put("uname", account(u))
				.put("rname", u.optString("realname")).put("avatar", r.server.abs(u.optString("avatar")))
				.put("im_user", u.optString("im_user")).put("uid", u.optString("uid"))
				.put("gender", u.optString("gender")), msg);
	}

	static String login(Request r) throws Exception {
		JSONObject u = r.server.userByAccount(r.p("email"));
		if (u == null) {
			return fail(0, "账号不存在");
		}
		if (empty(r.p("password")) || !r.p("password").equalsIgnoreCase(u.optString("password_md5"))) {
			return fail(0, "密码错误");
		}
		return loggedIn(r, u, "登录成功");
	}

	static String smsCode(Request r) throws Exception {
		String phone = r.rest;
		if (phone == null || !phone.matches("1\\d{10}")) {
			return fail(0, "手机号格式不正确");
		}
		boolean known = r.server.userByAccount(phone) != null;
		if ("reset_password".equals(r.p("key")) && !known) {
			return fail(0, "该手机号尚未注册");
		}
		if (!"reset_password".equals(r.p("key")) && known) {
			return fail(0, "该手机号已注册");
		}
		r.server.sendCode(phone, "SMS");
		return ok(null, "验证码已发送");
	}

	/** A new user record (uid one above the highest), not yet kept. */
	static JSONObject newUser(Request r) throws Exception {
		int max = 0;
		for (String uid : r.server.users.keySet()) {
			max = Math.max(max, Integer.parseInt(uid));
		}
		String uid = String.valueOf(max + 1);
		return new JSONObject().put("uid", uid).put("phone", "").put("email", "").put("password_md5", "")
				.put("realname", "").put("username", "").put("avatar", "").put("gender", "1")
				.put("im_user", "tv" + uid).put("user_desc", "").put("state", "").put("country", "")
				.put("city", "").put("verify", 0).put("balance", "0.00").put("account", "")
				.put("account_realname", "").put("is_allow_push", "1").put("coupons", new JSONArray())
				.put("withdrawals", new JSONArray());
	}

	static String register(Request r) throws Exception {
		String phone = r.p("mobile");
		if (phone == null || !phone.matches("1\\d{10}")) {
			return fail(0, "手机号格式不正确");
		}
		if (r.server.userByAccount(phone) != null) {
			return fail(0, "该手机号已注册");
		}
		if (empty(r.p("password")) || !r.p("password").equals(r.p("confirm_password"))) {
			return fail(0, "两次输入的密码不一致");
		}
		if (!"1".equals(r.p("agree"))) {
			return fail(0, "请同意用户协议");
		}
		if (!r.server.useCode(phone, r.p("code"))) {
			return fail(0, "验证码错误");
		}
		JSONObject u = newUser(r).put("phone", phone).put("password_md5", r.p("password").toLowerCase())
				.put("username", "用户" + phone.substring(7));
		r.server.users.put(u.getString("uid"), u);
		return loggedIn(r, u, "注册成功");
	}

	static String resetMail(Request r) throws Exception {
		String email = r.p("email");
		JSONObject u = r.server.userByAccount(email);
		if (u == null || !email.equalsIgnoreCase(u.optString("email"))) {
			return fail(0, "该邮箱尚未注册");
		}
		r.server.note("Mail to " + email + ": 重置密码");
		return ok(null, "重置密码的邮件已发送");
	}

	/**
	 * Sets new_pwd (repeated in confirm_pwd) as the password once proven by old_pwd or, byCode, by
	 * the SMS code sent to mobile; ends the user's sessions.
	 */
	static String setPassword(Request r, JSONObject u, boolean byCode) throws Exception {
		if (!byCode && !String.valueOf(r.p("old_pwd")).equalsIgnoreCase(u.optString("password_md5"))) {
			return fail(0, "原密码错误");
		}
		if (empty(r.p("new_pwd")) || !r.p("new_pwd").equals(r.p("confirm_pwd"))) {
			return fail(0, "两次输入的密码不一致");
		}
		if (byCode && !r.server.useCode(r.p("mobile"), r.p("code"))) {
			return fail(0, "验证码错误");
		}
		u.put("password_md5", r.p("new_pwd").toLowerCase());
		r.server.logoutAll(u);
		return ok(null, byCode ? "密码已重置，请重新登录" : "密码已修改，请重新登录");
	}

	static String resetPassword(Request r) throws Exception {
		JSONObject u = r.server.userByAccount(r.p("mobile"));
		return u == null ? fail(0, "该手机号尚未注册") : setPassword(r, u, true);
	}

	static String edit(Request r) throws Exception {
		JSONObject u = r.needUser();
		String action = String.valueOf(r.p("action"));
		if (action.equals("pwd")) {
			return setPassword(r, u, false);
		} else if (action.equals("address")) {
			JSONObject country = r.server.find("countries", "country_id", r.p("country"));
			JSONObject city = r.server.find("cities", "city_id", r.p("city"));
			if (r.server.find("states", "state_id", r.p("state")) == null || country == null || city == null
					|| !r.p("state").equals(country.optString("state_id"))
					|| !r.p("country").equals(city.optString("country_id"))) {
				return fail(0, "地区不存在");
			}
			u.put("state", r.p("state")).put("country", r.p("country")).put("city", r.p("city"));
			return ok(null, "地区已保存");
		} else if (action.equals("gender")) {
			if (!"1".equals(r.p("gender")) && !"2".equals(r.p("gender"))) {
				return fail(0, "性别不正确");
			}
			u.put("gender", r.p("gender"));
			return ok(null, "性别已保存");
		} else if (action.equals("realname") || action.equals("user_desc")) {
			String text = r.p(action);
			if (action.equals("realname") && (empty(text) || text.trim().length() == 0)) {
				return fail(0, "姓名不能为空");
			}
			u.put(action, text == null ? "" : text);
			return ok(new JSONObject().put(action, u.getString(action)), "保存成功");
		} else if (action.equals("is_allow_push")) {
			u.put("is_allow_push", "0".equals(r.p("is_allow_push")) ? "0" : "1");
			return ok(null, "设置成功");
		}
		return fail(0, "未知操作");
	}

	static String info(Request r) throws Exception {
		JSONObject u = r.needUser();
		return ok(new JSONObject().put("realname", u.optString("realname")).put("phone", account(u))
				.put("username", u.optString("username")).put("avatar", r.server.abs(u.optString("avatar")))
				.put("gender", u.optString("gender")).put("user_desc", u.optString("user_desc"))
				.put("state_name_zh", r.server.name("states", "state_id", u.optString("state")))
				.put("country_name_zh", r.server.name("countries", "country_id", u.optString("country")))
				.put("city_name_zh", r.server.name("cities", "city_id", u.optString("city")))
				.put("state", u.optString("state")).put("country", u.optString("country"))
				.put("city", u.optString("city")), "ok");
	}

	/** Keeps the file part "file" and returns its name, or null when none was sent. */
	static String upload(Request r) {
		byte[] data = r.files.get("file");
		return data == null || data.length == 0 ? null : r.server.store(data, null);
	}

	static String avatar(Request r) throws Exception {
		JSONObject u = r.needUser();
		String name = upload(r);
		if (name == null) {
			return fail(0, "请选择图片");
		}
		u.put("avatar", r.server.fileUrl(name));
		return ok(new JSONObject().put("avatar", u.getString("avatar")), "头像已更新");
	}

	static String tradePic(Request r) throws Exception {
		r.needUser();
		String name = upload(r);
		if (name == null) {
			return fail(0, "请选择图片");
		}
		return ok(new JSONObject().put("trade_pic", name).put("trade_pic_url", r.server.fileUrl(name)), "上传成功");
	}

	/** QQ, Weibo or WeChat log-in: the user bound to that id, or a new one. */
	static String fastLogin(Request r, String kind, String idParam, String nick) throws Exception {
		String id = r.p(idParam);
		if (empty(id) || empty(r.p("access_token"))) {
			return fail(0, "授权失败");
		}
		JSONObject u = null;
		for (JSONObject o : r.server.users.values()) {
			if (id.equals(o.optString(kind))) {
				u = o;
			}
		}
		if (u == null) {
			u = newUser(r).put(kind, id);
			u.put("username", nick + u.getString("uid"));
			r.server.users.put(u.getString("uid"), u);
		}
		return loggedIn(r, u, "登录成功");
	}

	static String states(Request r) throws Exception {
		JSONObject list = new JSONObject();
		JSONArray a = r.server.seed.getJSONArray("states");
		for (int i = 0; i < a.length(); i++) {
			list.put(a.getJSONObject(i).getString("state_id"), a.getJSONObject(i).getString("name"));
		}
		return ok(new JSONObject().put("state_list_real", list), "ok");
	}

	/** The countries of a state or the cities of a country. */
	static String places(Request r, String key, String parentKey, String idKey) throws Exception {
		JSONArray out = new JSONArray();
		JSONArray a = r.server.seed.getJSONArray(key);
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			if (o.optString(parentKey).equals(r.rest)) {
				out.put(new JSONObject().put(idKey, o.getInt(idKey)).put("name", o.getString("name")));
			}
		}
		return ok(out, "ok");
	}

	static String version(Request r) throws Exception {
		JSONObject v = r.server.version;
		int have;
		try {
			have = Integer.parseInt(r.p("version"));
		} catch (NumberFormatException e) {
			return fail(0, "版本号不正确");
		}
		if (v.getInt("code") <= have) {
			return ok(null, "已是最新版本");
		}
		byte[] apk = r.server.file(v.getString("file"));
		StringBuilder md5 = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(apk)) {
			md5.append(String.format("%02x", b));
		}
		boolean force = have < v.optInt("min_code");
		return answer(force ? -10004 : -10003, (force ? "必须更新到新版本 " : "发现新版本 ") + v.getString("name") + "："
				+ v.getString("desc"), new JSONObject().put("md5_val", md5.toString())
				.put("down_url", r.server.fileUrl(v.getString("file"))).put("last_version", v.getString("name")));
	}
}
