/*
 * Part of the backend stand-in (see BackendServer): home recommendations, place suggestions,
 * search, trip details, reviews and the provider pages, all from the seed's trips, reviews,
 * photos and banners.
 */
package server;

import static server.BackendServer.answer;
import static server.BackendServer.empty;
import static server.BackendServer.fail;
import static server.BackendServer.ok;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import net.sourceforge.pinyin4j.PinyinHelper;

public final class TripApi {
	static final int PAGE = 10, HOME_PAGE = 4;
	/** The reviews of the seed and those written since (newest first). */
	public static final List<JSONObject> reviews = new ArrayList<JSONObject>();

	static void install(BackendServer s) {
		reviews.clear();
		reviews.addAll(list(s.seed.optJSONArray("reviews")));
		s.route("/user_class/recomment", TripApi::recommend);
		s.route("/sugges/country_or_city", TripApi::suggest);
		s.route("/search", TripApi::search);
		s.route("/trip/ajax_get_detail", TripApi::detail);
		s.route("/appraise/ajax_get_appraise_list", TripApi::appraises);
		s.route("/show_new", TripApi::show);
		s.route("/show_new/ajax_get_show", TripApi::photos);
	}

	static List<JSONObject> list(JSONArray a) {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (int i = 0; a != null && i < a.length(); i++) {
			l.add(a.optJSONObject(i));
		}
		return l;
	}

	static List<JSONObject> trips(BackendServer s) {
		return list(s.seed.optJSONArray("trips"));
	}

	static JSONObject trip(BackendServer s, String pid) {
		return s.find("trips", "pid", pid);
	}

	static int page(Request r) {
		try {
			return Math.max(1, Integer.parseInt(r.p("pageNum")));
		} catch (NumberFormatException e) {
			return 1;
		}
	}

	/** Page page (from 1) of l, size entries long. */
	static <T> List<T> page(List<T> l, int page, int size) {
		int from = Math.min(l.size(), (page - 1) * size);
		return l.subList(from, Math.min(l.size(), from + size));
	}

	static String countryOf(BackendServer s, JSONObject trip) {
		JSONObject c = s.find("cities", "city_id", trip.optString("city"));
		return c == null ? "" : c.optString("country_id");
	}

	static String cityName(BackendServer s, JSONObject trip) {
		return s.name("cities", "city_id", trip.optString("city"));
	}

	static String countryName(BackendServer s, JSONObject trip) {
		return s.name("countries", "country_id", countryOf(s, trip));
	}

	static JSONArray pics(BackendServer s, JSONObject trip) {
		JSONArray a = new JSONArray(), names = trip.optJSONArray("pics");
		for (int i = 0; i < names.length(); i++) {
			a.put(s.abs("/pic/" + names.optString(i) + ".png"));
		}
		return a;
	}

	static int gender(JSONObject u) {
		return "2".equals(u.optString("gender")) ? 2 : 1;
	}

	/** lat and lng of the request, or null when not sent. */
	static double[] at(Request r) {
		try {
			return new double[] { Double.parseDouble(r.p("lat")), Double.parseDouble(r.p("lng")) };
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Kilometres from at to the trip's city. */
	static double km(double[] at, JSONObject t) {
		double la1 = Math.toRadians(at[0]), la2 = Math.toRadians(t.optDouble("lat"));
		double h = Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2)
				* Math.pow(Math.sin(Math.toRadians(t.optDouble("lng") - at[1]) / 2), 2);
		return 12742 * Math.asin(Math.sqrt(h));
	}

	static void byDistance(List<JSONObject> l, final double[] at) {
		l.sort(Comparator.comparingDouble(t -> km(at, t)));
	}

	static String recommend(Request r) throws Exception {
		BackendServer s = r.server;
		double[] at = at(r);
		List<JSONObject> all = trips(s);
		if (at != null) {
			byDistance(all, at);
		}
		JSONArray banners = new JSONArray();
		for (JSONObject b : list(s.seed.optJSONArray("banners"))) {
			banners.put(new JSONObject().put("ad_link", s.abs(b.getString("link")))
					.put("ad_pic", s.abs("/pic/" + b.getString("pic") + ".png")));
		}
		JSONArray items = new JSONArray();
		for (JSONObject t : page(all, page(r), HOME_PAGE)) {
			JSONObject u = s.user(t.getString("uid"));
			items.put(new JSONObject().put("ad_item_id", t.getString("pid")).put("ad_pic", pics(s, t).get(0))
					.put("user_avatar", s.abs(u.optString("avatar"))).put("city_name_zh", cityName(s, t))
					.put("ad_name", t.getString("title")).put("user_name", u.optString("username")));
		}
		// the place of the nearest trip, only when the position was sent
		JSONObject loc = new JSONObject();
		if (at != null) {
			JSONObject near = all.get(0);
			loc.put("loc_country", countryOf(s, near)).put("loc_country_name", countryName(s, near))
					.put("loc_city", near.getString("city")).put("loc_city_name", cityName(s, near));
		}
		JSONArray data = new JSONArray().put(new JSONObject().put("data", banners))
				.put(new JSONObject().put("name", at == null ? "热门推荐" : "离你最近").put("data", items))
				.put(new JSONObject().put("total_page", (all.size() + HOME_PAGE - 1) / HOME_PAGE));
		return answer(1, loc, data);
	}

	/** The pinyin of a Chinese name, in full or as initials. */
	static String pinyin(String name, boolean initials) {
		StringBuilder b = new StringBuilder();
		for (char c : name.toCharArray()) {
			String[] p = PinyinHelper.toHanyuPinyinStringArray(c);
			String x = p == null || p.length == 0 ? String.valueOf(c) : p[0].replaceAll("[^a-z]", "");
			b.append(initials && x.length() > 0 ? x.substring(0, 1) : x);
		}
		return b.toString().toLowerCase();
	}

	/** Countries (flag "1") and cities (flag "2") whose name or its pinyin starts with key. */
	static String suggest(Request r) throws Exception {
		String key = r.p("key") == null ? "" : r.p("key").trim().toLowerCase();
		JSONArray data = new JSONArray();
		String[][] kinds = { { "countries", "country_id", "1" }, { "cities", "city_id", "2" } };
		for (String[] k : kinds) {
			for (JSONObject o : list(r.server.seed.optJSONArray(k[0]))) {
				String n = o.getString("name");
				if (key.length() > 0 && data.length() < PAGE && (n.startsWith(key)
						|| pinyin(n, false).startsWith(key) || pinyin(n, true).startsWith(key))) {
					data.put(new JSONObject().put("id", o.getString(k[1])).put("name_zh", n).put("flag", k[2]));
				}
			}
		}
		return ok(data, "ok");
	}

	static int reviewCount(String pid, String grade) {
		int n = 0;
		for (JSONObject v : reviews) {
			if (v.optString("item_id").equals(pid) && (grade == null || grade.equals(v.optString("grade")))) {
				n++;
			}
		}
		return n;
	}

	/** Trips of the place id (ct "1" country, "2" city) and the class st names ("1" line, "7" charter). */
	static String search(Request r) throws Exception {
		BackendServer s = r.server;
		int cls = "7".equals(r.p("st")) ? 2 : 1;
		List<JSONObject> found = new ArrayList<JSONObject>(), other = new ArrayList<JSONObject>();
		for (JSONObject t : trips(s)) {
			String place = "1".equals(r.p("ct")) ? countryOf(s, t) : t.getString("city");
			if (t.getInt("class") == cls) {
				(place.equals(r.p("id")) ? found : other).add(t);
			}
		}
		JSONArray search = new JSONArray(), notsch = new JSONArray();
		for (JSONObject t : page(found.isEmpty() ? other : found, page(r), PAGE)) {
			(found.isEmpty() ? notsch : search).put(new JSONObject().put("pid", t.getString("pid"))
					.put("pic_url", pics(s, t)).put("class", t.getInt("class"))
					.put("service_time", t.getString("service_time")).put("trip_num", t.getString("trip_num"))
					.put("appraise_nums", String.valueOf(reviewCount(t.getString("pid"), null)))
					.put("city_name_zh", cityName(s, t)).put("country_name_zh", countryName(s, t))
					.put("title", t.getString("title")).put("price_min_val", t.getString("price"))
					.put("price_max_val", t.getString("price_max")).put("is_recom", t.getString("is_recom")));
		}
		return ok(new JSONObject().put("list_search", search).put("list_notsch", notsch), "ok");
	}

	static String detail(Request r) throws Exception {
		BackendServer s = r.server;
		JSONObject t = trip(s, r.p("pid"));
		if (t == null) {
			return fail(0, "行程不存在");
		}
		JSONObject u = s.user(t.getString("uid"));
		String pid = t.getString("pid");
		JSONObject basic = new JSONObject().put("pid", pid).put("pic_url", pics(s, t)).put("code", t.getString("code"))
				.put("price_min_val", t.getString("price")).put("price_max_val", t.getString("price_max"))
				.put("city_name", cityName(s, t)).put("country_name", countryName(s, t))
				.put("title", t.getString("title")).put("person_max_nums", t.getInt("person_max_nums"))
				.put("address", t.getString("address")).put("content", t.getString("content"))
				.put("class", t.getInt("class")).put("service_time", t.getString("service_time"))
				.put("trip_num", t.getString("trip_num"));
		JSONObject user = new JSONObject().put("avatar", s.abs(u.optString("avatar")))
				.put("username", u.optString("username")).put("gender", gender(u)).put("uid", u.getString("uid"));
		JSONArray tabs = new JSONArray();
		for (String tab : new String[] { "details", "price", "sold" }) {
			tabs.put(s.abs("/page/" + tab + "?pid=" + pid));
		}
		return ok(new JSONObject().put("basic_info", basic).put("appraise_grade", "5").put("user_info", user)
				.put("tab_url", tabs), "ok");
	}

	/** One page of a trip's reviews of one grade ("5" good, "3" middle, "1" bad; none: good). */
	static String appraises(Request r) throws Exception {
		BackendServer s = r.server;
		String pid = r.p("item_id"), grade = r.p("grade");
		if (trip(s, pid) == null) {
			return fail(0, "行程不存在");
		}
		if (empty(grade)) {
			grade = "5";
		}
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject v : reviews) {
			if (v.optString("item_id").equals(pid) && grade.equals(v.optString("grade"))) {
				found.add(v);
			}
		}
		JSONArray list = new JSONArray();
		for (JSONObject v : page(found, page(r), PAGE)) {
			JSONObject u = s.user(v.getString("uid"));
			list.put(new JSONObject().put("avatar", s.abs(u.optString("avatar"))).put("username", u.optString("username"))
					.put("content", v.getString("content")).put("gender", u.optString("gender"))
					.put("addtime", v.getString("addtime")));
		}
		JSONObject nums = new JSONObject().put("hp_nums", String.valueOf(reviewCount(pid, "5")))
				.put("zp_nums", String.valueOf(reviewCount(pid, "3"))).put("cp_nums", String.valueOf(reviewCount(pid, "1")));
		return ok(new JSONObject().put("grade", new JSONObject().put("hp", "5").put("zp", "3").put("cp", "1"))
				.put("appraise_nums", nums).put("list", list), "ok");
	}

	/** A provider's page: who it is and its trips. */
	static String show(Request r) throws Exception {
		BackendServer s = r.server;
		JSONObject u = s.user(r.p("uid"));
		if (u == null) {
			return fail(0, "用户不存在");
		}
		JSONObject info = new JSONObject().put("im_user", u.optString("im_user"))
				.put("user_desc", u.optString("user_desc")).put("username", u.optString("username"))
				.put("avatar", s.abs(u.optString("avatar"))).put("gender", gender(u)).put("verify", u.optInt("verify"))
				.put("country_name_zh", s.name("countries", "country_id", u.optString("country")))
				.put("city_name_zh", s.name("cities", "city_id", u.optString("city")));
		JSONArray list = new JSONArray();
		for (JSONObject t : trips(s)) {
			if (t.getString("uid").equals(u.getString("uid"))) {
				list.put(new JSONObject().put("pid", t.getString("pid")).put("title", t.getString("title"))
						.put("pic_url", pics(s, t)).put("country_name_zh", countryName(s, t))
						.put("city_name_zh", cityName(s, t)));
			}
		}
		return ok(new JSONObject().put("user_info", info).put("list", list), "ok");
	}

	/** One page of a provider's own photos. */
	static String photos(Request r) throws Exception {
		JSONArray data = new JSONArray();
		List<JSONObject> mine = new ArrayList<JSONObject>();
		for (JSONObject p : list(r.server.seed.optJSONArray("photos"))) {
			if (p.getString("uid").equals(r.p("uid"))) {
				mine.add(p);
			}
		}
		for (JSONObject p : page(mine, page(r), 6)) {
			data.put(new JSONObject().put("pic_url_thumb", r.server.abs("/pic/" + p.getString("pic") + ".png"))
					.put("pic_desc", p.getString("desc")));
		}
		return ok(data, "ok");
	}
}
