/*
 * Part of the backend stand-in (see BackendServer): one request, its params (query, url-encoded
 * form and multipart text fields) and its multipart file parts.
 */
package server;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class Request {
	final BackendServer server;
	final String path;
	/** The part of the path after a prefix route ("/common/send_sms_code/" -> the phone). */
	String rest;
	final Map<String, String> params = new HashMap<String, String>();
	final Map<String, byte[]> files = new HashMap<String, byte[]>();

	Request(BackendServer server, String path) {
		this.server = server;
		this.path = path;
	}

	/** The param, or null when absent. */
	String p(String name) {
		return params.get(name);
	}

	/** The user of the param session_id; NotLoggedIn when none. */
	JSONObject needUser() throws NotLoggedIn {
		String sid = p("session_id");
		JSONObject u = sid == null ? null : server.userBySession(sid);
		if (u == null) {
			throw new NotLoggedIn();
		}
		return u;
	}

	/** Answered by BackendServer with fail(-10005, "请先登录"). */
	static class NotLoggedIn extends Exception {
	}
}
