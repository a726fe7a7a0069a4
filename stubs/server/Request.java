/*
 * Part of the backend stand-in (see BackendServer): one request, its params (query, url-encoded
 * form and multipart text fields) and its multipart file parts.
 */
package server;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Request {
	public final BackendServer server;
	public final String method, path;
	/** The part of the path after a prefix route ("/common/send_sms_code/" -> the phone). */
	public String rest;
	public final Map<String, String> params = new HashMap<String, String>();
	public final Map<String, byte[]> files = new HashMap<String, byte[]>();

	Request(BackendServer server, String method, String path) {
		this.server = server;
		this.method = method;
		this.path = path;
	}

	/** The param, or null when absent. */
	public String p(String name) {
		return params.get(name);
	}

	/** The user of the param session_id, or null. */
	public JSONObject user() {
		String sid = p("session_id");
		return sid == null ? null : server.userBySession(sid);
	}

	public JSONObject needUser() throws NotLoggedIn {
		JSONObject u = user();
		if (u == null) {
			throw new NotLoggedIn();
		}
		return u;
	}

	/** Answered by BackendServer with fail(-10005, "请先登录"). */
	public static class NotLoggedIn extends Exception {
	}
}
