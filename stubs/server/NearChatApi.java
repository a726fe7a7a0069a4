/*
 * Part of the backend stand-in (see BackendServer): the single products (charter trips) near a
 * position, and the chat list (service account, providers the user ordered from, the others).
 */
package server;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class NearChatApi {
	static void install(BackendServer s) {
		s.route("/geo/get_danpin_by_geo", NearChatApi::near);
		s.route("/user_class/chat/ajax_get_chat", NearChatApi::chat);
	}

	/** "850m", "12.3km" or "8560km". */
	static String distance(double km) {
		return km < 1 ? Math.round(km * 1000) + "m" : km < 100 ? String.format(Locale.ROOT, "%.1fkm", km) : Math.round(km) + "km";
	}

	/** One page of the charter trips, nearest first, except those of the user uid; id is the provider's uid. */
	static String near(Request r) throws Exception {
		BackendServer s = r.server;
		double[] at = TripApi.at(r);
		List<JSONObject> all = TripApi.trips(s);
		all.removeIf(t -> t.optInt("class") != 2 || t.optString("uid").equals(r.p("uid")));
		if (at != null) {
			TripApi.byDistance(all, at);
		}
		JSONArray list = new JSONArray();
		for (JSONObject t : TripApi.page(all, TripApi.page(r), TripApi.PAGE)) {
			list.put(new JSONObject().put("id", t.getString("uid")).put("business_name", t.getString("business_name"))
					.put("city_name_zh", TripApi.cityName(s, t)).put("service_time", t.getString("service_time"))
					.put("pic_url_http", TripApi.pics(s, t).get(0)).put("dis", at == null ? "" : distance(TripApi.km(at, t)))
					.put("title", t.getString("title")).put("price", t.getString("price")));
		}
		return BackendServer.ok(new JSONObject().put("list", list), "ok");
	}

	static String chat(Request r) throws Exception {
		BackendServer s = r.server;
		String me = r.needUser().getString("uid");
		JSONObject service = s.seed.getJSONObject("service");
		Set<String> bought = new HashSet<String>();
		for (JSONObject o : OrderApi.orders.values()) {
			if (o.getString("uid").equals(me)) {
				bought.add(o.getString("guide_id"));
			}
		}
		JSONArray buy = new JSONArray(), nobuy = new JSONArray();
		for (JSONObject u : s.users.values()) {
			if (u.optInt("provider") == 1 && !u.getString("uid").equals(me)) {
				(bought.contains(u.getString("uid")) ? buy : nobuy).put(new JSONObject()
						.put("avatar", s.abs(u.optString("avatar"))).put("username", u.optString("username"))
						.put("im_user", u.optString("im_user"))
						.put("country_name_zh", s.name("countries", "country_id", u.optString("country"))));
			}
		}
		JSONArray services = new JSONArray().put(new JSONObject().put("im_name", service.getString("im_name"))
				.put("im_user", service.getString("im_user")));
		return BackendServer.ok(new JSONObject().put("taltevia_service", services).put("buy_list", buy)
				.put("nobuy_list", nobuy), "ok");
	}
}
