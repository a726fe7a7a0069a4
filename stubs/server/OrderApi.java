/*
 * Part of the backend stand-in (see BackendServer): orders (price, booking, my orders, details),
 * the actions listed with each order, offline and online payment, complaints and reviews.
 */
package server;

import static server.BackendServer.empty;
import static server.BackendServer.fail;
import static server.BackendServer.ok;
import static server.BackendServer.time;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OrderApi {
	/** Order statuses (the order's int "status"). */
	public static final int CANCELLED = 0, PAID = 1, TO_PAY = 2, DONE = 3, COMPLAINED = 4, REFUNDING = 6,
			SERVICE = 7, REVIEWED = 8, STOPPED = 15, OFFLINE = 21;
	/** Seconds an order waits for payment before it is cancelled. */
	static final int PAY_SECONDS = 2 * 3600;
	/** The orders by order_id, oldest first. */
	public static final Map<String, JSONObject> orders = new LinkedHashMap<String, JSONObject>();
	private static int next = 1001;

	/** Answered by BackendServer with fail(0, message). */
	static class Refused extends Exception {
		Refused(String message) {
			super(message);
		}
	}

	static void install(BackendServer s) {
		orders.clear();
		s.route("/order/ajax_get_order_price", OrderApi::price);
		s.route("/order/ajax_add_order", OrderApi::add);
		s.route("/profile/home/my_order", OrderApi::mine);
		s.route("/order/detail", OrderApi::detail);
		s.route("/order/ajax_get_offline_info", OrderApi::offlineInfo);
		s.route("/order/ajax_offline_pay_finish", OrderApi::offlinePay);
		s.route("/order/ajax_get_pay_info", OrderApi::payInfo);
		s.route("/order/ajax_pay_finish", OrderApi::payFinish);
		s.route("/complain/detail", OrderApi::complaint);
		s.route("/order/cancel", r -> {
			order(r, "uid", TO_PAY, OFFLINE).put("status", CANCELLED).put("cancel_from_desc", "用户取消");
			return ok(null, "订单已取消");
		});
		s.route("/order/confirm", r -> {
			JSONObject o = order(r, "uid", PAID, COMPLAINED, SERVICE).put("status", DONE);
			credit(r.server.user(o.getString("guide_id")), o);
			return ok(null, "已确认完成，款项已付给达人");
		});
		s.route("/order/refuse", r -> {
			JSONObject o = order(r, "guide_id", PAID).put("status", CANCELLED).put("cancel_from_desc", "达人拒绝");
			credit(r.server.user(o.getString("uid")), o);
			return ok(null, "已拒绝订单，款项已退回用户");
		});
		s.route("/order/stop", r -> {
			JSONObject o = order(r, "guide_id", PAID, COMPLAINED, SERVICE).put("status", STOPPED);
			credit(r.server.user(o.getString("uid")), o);
			return ok(null, "服务已终止，款项已退回用户");
		});
		s.route("/complain/add", r -> {
			JSONObject o = order(r, "uid", PAID, COMPLAINED, SERVICE);
			o.getJSONArray("complaint").put(new JSONObject().put("addtime", time("yyyy-MM-dd HH:mm", now(), false))
					.put("order_id", o.getString("order_id")).put("content", text(r, "content")));
			o.put("complain_id", o.getString("order_id")).put("status", COMPLAINED);
			return ok(null, "投诉已提交");
		});
		s.route("/order/service", r -> {
			order(r, "uid", PAID, COMPLAINED).put("service_note", text(r, "content")).put("status", SERVICE);
			return ok(null, "已提交客服处理");
		});
		s.route("/order/refund", r -> {
			order(r, "uid", PAID, COMPLAINED, SERVICE).put("refund_reason", text(r, "reason")).put("status", REFUNDING);
			return ok(null, "退款申请已提交");
		});
		s.route("/appraise/add", r -> {
			JSONObject o = order(r, "uid", DONE);
			String grade = empty(r.p("grade")) ? "5" : r.p("grade");
			if (!grade.matches("[135]")) {
				return fail(0, "评价等级不正确");
			}
			TripApi.reviews.add(0, new JSONObject().put("item_id", o.getString("pid")).put("uid", o.getString("uid"))
					.put("grade", grade).put("content", text(r, "content")).put("addtime", time("yyyy-MM-dd", now(), false)));
			o.put("appraise_grade", grade).put("status", REVIEWED);
			return ok(null, "评价成功");
		});
	}

	static long now() {
		return System.currentTimeMillis();
	}

	static String money(BigDecimal m) {
		return m.stripTrailingZeros().toPlainString();
	}

	/** The non-blank param key. */
	static String text(Request r, String key) throws Refused {
		String t = r.p(key);
		if (t == null || t.trim().length() == 0) {
			throw new Refused("请填写内容");
		}
		return t.trim();
	}

	/** Pays what the order cost into a user's balance. */
	static void credit(JSONObject u, JSONObject o) throws JSONException {
		u.put("balance", new BigDecimal(u.getString("balance")).add(new BigDecimal(o.getString("real_pay_price")))
				.setScale(2).toPlainString());
	}

	/** Seconds left to pay; an unpaid order past them is cancelled. */
	static int left(JSONObject o) throws JSONException {
		int left = (int) ((o.getLong("addtime") + PAY_SECONDS * 1000L - now()) / 1000);
		if (o.getInt("status") == TO_PAY && left <= 0) {
			o.put("status", CANCELLED).put("cancel_from_desc", "超时未支付");
		}
		return left;
	}

	/** True when the user uid is the order's buyer or provider. */
	static boolean party(String uid, JSONObject o) {
		return uid.equals(o.optString("uid")) || uid.equals(o.optString("guide_id"));
	}

	/**
	 * The order of param order_id, when the session's user is its side ("uid" buyer, "guide_id"
	 * provider, null either) and its status is one of states (none: any).
	 */
	static JSONObject order(Request r, String side, int... states) throws Exception {
		String me = r.needUser().getString("uid");
		JSONObject o = orders.get(r.p("order_id"));
		if (o == null || !(side == null ? party(me, o) : me.equals(o.getString(side)))) {
			throw new Refused("订单不存在");
		}
		left(o);
		for (int st : states) {
			if (o.getInt("status") == st) {
				return o;
			}
		}
		if (states.length > 0) {
			throw new Refused("订单当前状态不能进行此操作");
		}
		return o;
	}

	static int num(Request r, String key) throws Refused {
		try {
			return Integer.parseInt(r.p(key));
		} catch (NumberFormatException e) {
			throw new Refused("人数不正确");
		}
	}

	/** The price of adults at the trip's price and children at half of it, checked against person_max_nums. */
	static BigDecimal total(JSONObject t, int adults, int children) throws Refused {
		if (adults < 1 || children < 0) {
			throw new Refused("至少需要一位成人");
		}
		if (adults + children > t.optInt("person_max_nums")) {
			throw new Refused("人数超过上限，最多" + t.optInt("person_max_nums") + "人");
		}
		BigDecimal one = new BigDecimal(t.optString("price"));
		return one.multiply(BigDecimal.valueOf(adults)).add(one.multiply(BigDecimal.valueOf(children)).divide(BigDecimal.valueOf(2)));
	}

	static JSONObject trip(Request r) throws Refused {
		JSONObject t = TripApi.trip(r.server, r.p("pid"));
		if (t == null) {
			throw new Refused("行程不存在");
		}
		return t;
	}

	static String price(Request r) throws Exception {
		JSONObject t = trip(r);
		BigDecimal total = total(t, num(r, "adult_num"), num(r, "child_num"));
		return ok(new JSONObject().put("total_price", money(total)).put("one_price", t.getString("price"))
				.put("is_dp", t.getInt("class") == 2 ? 1 : 0), "ok");
	}

	static String add(Request r) throws Exception {
		JSONObject u = r.needUser(), t = trip(r);
		int adults = num(r, "adult_num"), children = num(r, "child_num");
		BigDecimal total = total(t, adults, children);
		if (t.getString("uid").equals(u.getString("uid"))) {
			return fail(0, "不能预订自己的行程");
		}
		long begin;
		try {
			begin = Long.parseLong(r.p("begin_date"));
		} catch (NumberFormatException e) {
			return fail(0, "请选择出发日期");
		}
		if (begin < now() / 1000 - 2 * 86400) {
			return fail(0, "出发日期不能早于今天");
		}
		if (empty(r.p("contact_name")) || empty(r.p("contact_phone"))) {
			return fail(0, "请填写联系人姓名和手机");
		}
		JSONArray persons = new JSONArray();
		for (int k = 1; r.p("person_sur" + k) != null; k++) {
			persons.put(new JSONObject().put("person_sur", r.p("person_sur" + k)).put("person_name", r.p("person_name" + k))
					.put("person_card", r.p("person_card" + k)).put("person_contact", r.p("person_contact" + k)));
		}
		if (t.getInt("class") == 1 && persons.length() != adults + children) {
			return fail(0, "请填写每位游客的信息");
		}
		String id = String.valueOf(next++);
		JSONObject o = new JSONObject().put("order_id", id).put("uid", u.getString("uid")).put("pid", t.getString("pid"))
				.put("guide_id", t.getString("uid")).put("adult_num", String.valueOf(adults))
				.put("child_num", String.valueOf(children)).put("price", money(total)).put("real_pay_price", "0")
				.put("status", TO_PAY).put("addtime", now()).put("begin_date", begin).put("is_local", r.p("is_local"))
				.put("persons", persons).put("complaint", new JSONArray()).put("complain_id", "").put("appraise_grade", "")
				.put("loc_city", r.p("loc_city")).put("loc_country", r.p("loc_country"));
		for (String k : new String[] { "contact_name", "contact_phone", "contact_tel", "contact_mail", "remarks" }) {
			o.put(k, r.p(k) == null ? "" : r.p(k));
		}
		orders.put(id, o);
		return ok(new JSONObject().put("order_id", id), "订单已提交");
	}

	static String desc(int status) {
		switch (status) {
		case CANCELLED:
			return "已取消";
		case PAID:
			return "已支付";
		case TO_PAY:
			return "待支付";
		case DONE:
			return "待评价";
		case COMPLAINED:
			return "投诉处理中";
		case REFUNDING:
			return "退款处理中";
		case SERVICE:
			return "客服处理中";
		case REVIEWED:
			return "已评价";
		case STOPPED:
			return "服务已终止";
		default:
			return "线下支付审核中";
		}
	}

	static void action(JSONArray a, int index, String desc, String url) throws JSONException {
		a.put(new JSONObject().put("index", index).put("desc", desc).put("url", url));
	}

	/** What the buyer (or else the provider) can do with the order in its status. */
	static JSONArray actions(JSONObject o, boolean buyer) throws JSONException {
		JSONArray a = new JSONArray();
		String q = "?order_id=" + o.getString("order_id");
		int st = o.getInt("status");
		if (!empty(o.getString("complain_id"))) {
			action(a, 2, "查看投诉", "/complain/detail?complain_id=" + o.getString("complain_id"));
		}
		if (!buyer) {
			if (st == PAID) {
				action(a, 14, "拒绝订单", "/order/refuse" + q);
			}
			if (st == PAID || st == COMPLAINED || st == SERVICE) {
				action(a, 15, "终止服务", "/order/stop" + q);
			}
		} else if (st == TO_PAY) {
			action(a, 1, "取消订单", "/order/cancel" + q);
			action(a, 3, "在线支付", "/order/ajax_get_pay_info" + q);
			action(a, 10, "线下支付", "/order/ajax_offline_pay_finish" + q);
		} else if (st == OFFLINE) {
			action(a, 11, "修改回单", "/order/ajax_offline_pay_finish" + q);
			action(a, 1, "取消订单", "/order/cancel" + q);
		} else if (st == PAID || st == COMPLAINED || st == SERVICE) {
			if (st != SERVICE) {
				action(a, 4, st == PAID ? "投诉" : "补充投诉", "/complain/add" + q);
			}
			if (st != COMPLAINED) {
				action(a, 6, "申请退款", "/order/refund" + q);
			}
			if (st != SERVICE) {
				action(a, 7, "客服处理", "/order/service" + q);
			}
			action(a, 5, "确认完成", "/order/confirm" + q);
		} else if (st == DONE) {
			action(a, 9, "评价", "/appraise/add" + q);
		} else if (st == REVIEWED) {
			action(a, 8, "查看评价", "/appraise/ajax_get_appraise_list?item_id=" + o.getString("pid"));
		}
		return a;
	}

	/** The session user's orders as buyer or provider, newest first, filtered by status "1" paid, "2" to pay, "3" to review. */
	static String mine(Request r) throws Exception {
		BackendServer s = r.server;
		String me = r.needUser().getString("uid"), filter = String.valueOf(r.p("status"));
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject o : orders.values()) {
			left(o);
			int st = o.getInt("status");
			boolean in = filter.equals("1") ? st == PAID || st == COMPLAINED || st == SERVICE || st == REFUNDING
					: filter.equals("2") ? st == TO_PAY || st == OFFLINE : filter.equals("3") ? st == DONE : true;
			if (in && party(me, o)) {
				found.add(0, o);
			}
		}
		JSONArray list = new JSONArray();
		for (JSONObject o : TripApi.page(found, TripApi.page(r), TripApi.PAGE)) {
			JSONObject t = TripApi.trip(s, o.getString("pid")), g = s.user(o.getString("guide_id"));
			JSONObject e = new JSONObject().put("order_id", o.getString("order_id")).put("title", t.getString("title"))
					.put("route_id", t.getString("pid")).put("complain_id", o.getString("complain_id"))
					.put("appraise_grade", o.getString("appraise_grade")).put("pic_url", TripApi.pics(s, t).get(0))
					.put("price", o.getString("price")).put("adult_num", o.getString("adult_num"))
					.put("child_num", o.getString("child_num")).put("addtime_format", time("yyyy-MM-dd HH:mm", o.getLong("addtime"), false))
					.put("real_pay_price", o.getString("real_pay_price")).put("guide_username", g.optString("username"))
					.put("guide_id", g.getString("uid")).put("status_desc", desc(o.getInt("status"))).put("good_class", 1)
					.put("action", actions(o, me.equals(o.getString("uid"))));
			if (o.getInt("status") == TO_PAY) {
				e.put("balance_second", left(o));
			}
			if (o.has("cancel_from_desc")) {
				e.put("cancel_from_desc", o.getString("cancel_from_desc"));
			}
			list.put(e);
		}
		return ok(new JSONObject().put("list", list), "ok");
	}

	static String detail(Request r) throws Exception {
		JSONObject o = order(r, null);
		JSONObject info = new JSONObject().put("status_desc", desc(o.getInt("status")))
				.put("addtime", time("yyyy-MM-dd HH:mm", o.getLong("addtime"), false))
				.put("price", o.getString("price")).put("title", TripApi.trip(r.server, o.getString("pid")).getString("title"));
		info.put("start_time_format", time("yyyy-MM-dd", o.getLong("begin_date") * 1000, true));
		for (String k : new String[] { "contact_name", "contact_phone", "contact_mail", "remarks" }) {
			info.put(k, o.getString(k));
		}
		return ok(new JSONObject().put("order_info", info).put("order_person", o.getJSONArray("persons")), "ok");
	}

	static String offlineInfo(Request r) throws Exception {
		JSONObject o = order(r, "uid"), off = o.optJSONObject("offline");
		JSONObject pay = new JSONObject().put("realname", "").put("phone", "").put("trade_pic", "").put("trade_pic_url", "");
		if (off != null) {
			pay = new JSONObject(off.toString()).put("trade_pic_url", r.server.fileUrl(off.getString("trade_pic")));
		}
		return ok(new JSONObject().put("offline_pay", pay), "ok");
	}

	/** Records the offline payment (name, phone and an uploaded receipt) for the staff to check. */
	static String offlinePay(Request r) throws Exception {
		JSONObject o = order(r, "uid", TO_PAY, OFFLINE);
		String pic = r.p("trade_pic");
		if (empty(r.p("realname")) || empty(r.p("phone"))) {
			return fail(0, "请填写付款人姓名和电话");
		}
		if (empty(pic) || r.server.file(pic) == null) {
			return fail(0, "请上传回单照片");
		}
		o.put("offline", new JSONObject().put("realname", r.p("realname")).put("phone", r.p("phone")).put("trade_pic", pic))
				.put("status", OFFLINE);
		return ok(null, "回单已提交，请等待审核");
	}

	/** The session user's coupons that are unused and not expired. */
	static List<JSONObject> coupons(JSONObject u) {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject c : TripApi.list(u.optJSONArray("coupons"))) {
			if (WalletApi.status(c) == 0) {
				l.add(c);
			}
		}
		return l;
	}

	static String payInfo(Request r) throws Exception {
		JSONObject o = order(r, "uid", TO_PAY, OFFLINE);
		JSONArray list = new JSONArray();
		for (JSONObject c : coupons(r.needUser())) {
			list.put(new JSONObject().put("coupon_id", c.getString("coupon_id")).put("price", c.getString("price"))
					.put("desc", c.getString("desc")));
		}
		return ok(new JSONObject().put("price", o.getString("price")).put("coupons", list), "ok");
	}

	/** Marks the order paid after the billing service has; a chosen coupon lowers the amount and is used up. */
	static String payFinish(Request r) throws Exception {
		JSONObject o = order(r, "uid", TO_PAY, OFFLINE);
		if (!"1".equals(r.p("paid"))) {
			return fail(0, "支付未完成");
		}
		BigDecimal pay = new BigDecimal(o.getString("price"));
		JSONObject coupon = null;
		if (!empty(r.p("coupon_id"))) {
			for (JSONObject c : coupons(r.needUser())) {
				if (c.getString("coupon_id").equals(r.p("coupon_id"))) {
					coupon = c;
				}
			}
			if (coupon == null) {
				return fail(0, "优惠券不可用");
			}
			coupon.put("status", 1);
			pay = pay.subtract(new BigDecimal(coupon.getString("price"))).max(BigDecimal.ZERO);
			o.put("coupon_id", coupon.getString("coupon_id"));
		}
		o.put("real_pay_price", money(pay)).put("status", PAID);
		return ok(null, "支付成功");
	}

	/** One page of the complaint thread of complain_id. */
	static String complaint(Request r) throws Exception {
		String me = r.needUser().getString("uid"), id = r.p("complain_id");
		for (JSONObject o : orders.values()) {
			if (!empty(id) && id.equals(o.getString("complain_id")) && party(me, o)) {
				return ok(new JSONObject().put("new_info", new JSONArray(
						TripApi.page(TripApi.list(o.getJSONArray("complaint")), TripApi.page(r), TripApi.PAGE))), "ok");
			}
		}
		return fail(0, "投诉不存在");
	}
}
