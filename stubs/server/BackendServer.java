/*
 * Stands in for the app's backend (GUIDE "Stand-ins"): a small server on the JDK's
 * com.sun.net.httpserver at 127.0.0.1, run in the app's JVM, with its state in memory, seeded at
 * start from seed.json beside this file. Each path answers {code, msg, data} computed from the
 * request and the state; SMS and e-mail codes are "sent" by writing them to log. It also serves
 * uploads (/files/<name>), pictures made on the fly (/pic/<name>.png) and small pages (/page/<name>).
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class BackendServer {
	private static BackendServer running;

	/** seed.json as read (do not change it; users holds the live records). */
	final JSONObject seed;
	/** Users and providers by uid, with their coupons ("coupons") and withdrawals ("withdrawals"). */
	public final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
	/** What the server "sent" (SMS and e-mail codes, mails), oldest first. */
	public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	/** The version /common/check_version offers (seed "version": code, min_code, name, desc, file). */
	public final JSONObject version;
	/** How many times POST /common/ajax_add_channel_num was called. */
	public volatile int channelReports;
	/** A path whose next request gets a server error, as from a server down for a moment (tests set it). */
	public volatile String failOnce;
	private final Map<String, String> sessions = new HashMap<String, String>();
	private final Map<String, String> codes = new HashMap<String, String>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final Map<String, Api> routes = new HashMap<String, Api>();
	private final SecureRandom random = new SecureRandom();
	private final int port;

	/** Starts the server on 127.0.0.1:port, or returns the one already running. */
	public static synchronized BackendServer start(int port) {
		if (running == null) {
			try {
				running = new BackendServer(port);
			} catch (Exception e) {
				throw new IllegalStateException("backend stand-in did not start", e);
			}
		}
		return running;
	}

	private BackendServer(int port) throws Exception {
		this.port = port;
		seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), "UTF-8"));
		version = new JSONObject(seed.getJSONObject("version").toString());
		JSONArray list = seed.getJSONArray("users");
		for (int i = 0; i < list.length(); i++) {
			JSONObject u = new JSONObject(list.getJSONObject(i).toString());
			u.put("coupons", new JSONArray());
			if (!u.has("withdrawals")) {
				u.put("withdrawals", new JSONArray());
			}
			users.put(u.getString("uid"), u);
		}
		list = seed.getJSONArray("coupons");
		for (int i = 0; i < list.length(); i++) {
			JSONObject c = new JSONObject(list.getJSONObject(i).toString());
			user(c.getString("uid")).getJSONArray("coupons").put(c);
		}
		AccountApi.install(this);
		WalletApi.install(this);
		TripApi.install(this);
		OrderApi.install(this);
		NearChatApi.install(this);
		final HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::serve);
		// started from a daemon thread, so that the dispatcher thread it makes is one too and does
		// not keep the JVM alive
		Thread t = new Thread(http::start);
		t.setDaemon(true);
		t.start();
		t.join();
	}

	/** path is exact, or a prefix when it ends with "/" (the rest goes to Request.rest). */
	void route(String path, Api api) {
		routes.put(path, api);
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + port;
	}

	/** A path on this server ("/pic/a.png") made absolute; other values as they are. */
	String abs(String path) {
		return path != null && path.startsWith("/") ? baseUrl() + path : path;
	}

	public synchronized JSONObject user(String uid) {
		return uid == null ? null : users.get(uid);
	}

	/** The user whose phone or e-mail is account, or null. */
	public synchronized JSONObject userByAccount(String account) {
		for (JSONObject u : users.values()) {
			if (!empty(account) && (account.equals(u.optString("phone"))
					|| account.equalsIgnoreCase(u.optString("email")))) {
				return u;
			}
		}
		return null;
	}

	public synchronized JSONObject userBySession(String sid) {
		return user(sessions.get(sid));
	}

	/** Makes a new session for the user and returns its id. */
	public synchronized String login(JSONObject user) {
		String sid = new BigInteger(128, random).toString(16);
		sessions.put(sid, user.optString("uid"));
		return sid;
	}

	/** Ends every session of the user (after a password change). */
	synchronized void logoutAll(JSONObject user) {
		sessions.values().removeAll(Collections.singleton(user.optString("uid")));
	}

	/** The element of the seed array key whose idKey is id, or null. */
	JSONObject find(String key, String idKey, String id) {
		JSONArray a = seed.optJSONArray(key);
		for (int i = 0; a != null && id != null && i < a.length(); i++) {
			JSONObject o = a.optJSONObject(i);
			if (o != null && id.equals(o.optString(idKey))) {
				return o;
			}
		}
		return null;
	}

	/** The name of a seed place (state, country or city) by id, or "". */
	String name(String key, String idKey, String id) {
		JSONObject o = find(key, idKey, id);
		return o == null ? "" : o.optString("name");
	}

	/** The code last sent to this phone or e-mail and not used yet, or null. */
	public synchronized String lastCode(String phoneOrEmail) {
		return codes.get(phoneOrEmail);
	}

	/** "Sends" a new 6-digit code to a phone or e-mail: keeps it and writes it to log. */
	synchronized void sendCode(String to, String how) {
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(to, code);
		note(how + " to " + to + ": 验证码 " + code);
	}

	/** True when code is the one last sent to to; it is used up then. */
	synchronized boolean useCode(String to, String code) {
		if (to == null || code == null || !code.equals(codes.get(to))) {
			return false;
		}
		codes.remove(to);
		return true;
	}

	void note(String line) {
		log.add(line);
		System.out.println("[backend] " + line);
	}

	/** An uploaded (or generated) file by name, or null. */
	public synchronized byte[] file(String name) {
		return files.get(name);
	}

	/** Keeps the bytes as a file served at /files/<name> and returns the name. */
	synchronized String store(byte[] data, String name) {
		if (name == null) {
			boolean png = data.length > 1 && data[0] == (byte) 0x89 && data[1] == 'P';
			name = "f" + (files.size() + 1) + (png ? ".png" : ".jpg");
		}
		files.put(name, data);
		return name;
	}

	/** The URL of a kept file. */
	String fileUrl(String name) {
		return baseUrl() + "/files/" + name;
	}

	/** The envelope {code, msg, data}; no data when data is null. */
	static String answer(int code, Object msg, Object data) throws JSONException {
		return new JSONObject().put("code", code).put("msg", msg).put("data", data).toString();
	}

	static String ok(Object data, String msg) throws JSONException {
		return answer(1, msg, data == null ? new JSONObject() : data);
	}

	static String fail(int code, String msg) throws JSONException {
		return answer(code, msg, null);
	}

	/** ms in format, in the local time zone or in UTC (the zone of the app's dates). */
	static String time(String format, long ms, boolean utc) {
		SimpleDateFormat f = new SimpleDateFormat(format);
		if (utc) {
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		return f.format(new Date(ms));
	}

	static boolean empty(String s) {
		return s == null || s.length() == 0;
	}

	private void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String type = "application/json; charset=utf-8";
		int status = 200;
		byte[] body;
		try {
			if (path.equals(failOnce)) {
				failOnce = null;
				throw new IOException("down for a moment");
			}
			Request r = new Request(this, path);
			parseForm(r, ex.getRequestURI().getRawQuery());
			byte[] in = ex.getRequestBody().readAllBytes();
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			if (ct != null && ct.startsWith("multipart/form-data")) {
				parseMultipart(r, in, ct.substring(ct.indexOf("boundary=") + 9).replace("\"", ""));
			} else {
				parseForm(r, new String(in, "UTF-8"));
			}
			if (path.startsWith("/pic/")) {
				type = "image/png";
				body = png(path.substring(5));
			} else if (path.startsWith("/files/") && file(path.substring(7)) != null) {
				type = "application/octet-stream";
				body = file(path.substring(7));
			} else if (path.startsWith("/page/")) {
				type = "text/html; charset=utf-8";
				body = page(path.substring(6), r.p("pid")).getBytes("UTF-8");
			} else {
				String text;
				synchronized (this) {
					text = dispatch(r);
				}
				if (text == null) {
					status = 404;
					text = fail(404, "没有这个接口: " + path);
				}
				body = text.getBytes("UTF-8");
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			body = ("{\"code\":0,\"msg\":\"服务器错误\"}").getBytes("UTF-8");
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	/** The answer of the exact or longest prefix route, or null when none fits. */
	private String dispatch(Request r) throws Exception {
		Api api = routes.get(r.path);
		for (int i = r.path.lastIndexOf('/'); api == null && i >= 0; i = r.path.lastIndexOf('/', i - 1)) {
			api = routes.get(r.path.substring(0, i + 1));
			r.rest = r.path.substring(i + 1);
		}
		try {
			return api == null ? null : api.handle(r);
		} catch (Request.NotLoggedIn e) {
			return fail(-10005, "请先登录");
		} catch (OrderApi.Refused e) {
			return fail(0, e.getMessage());
		}
	}

	private static void parseForm(Request r, String form) throws IOException {
		if (empty(form)) {
			return;
		}
		for (String kv : form.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) {
				r.params.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"),
						URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			}
		}
	}

	private static void parseMultipart(Request r, byte[] in, String boundary) throws IOException {
		byte[] all = new byte[in.length + 2];
		all[0] = '\r';
		all[1] = '\n';
		System.arraycopy(in, 0, all, 2, in.length);
		byte[] sep = ("\r\n--" + boundary).getBytes("ISO-8859-1");
		byte[] blank = "\r\n\r\n".getBytes("ISO-8859-1");
		int at = indexOf(all, sep, 0);
		while (at >= 0) {
			int head = at + sep.length + 2;
			int next = indexOf(all, sep, head);
			int end = indexOf(all, blank, head);
			if (next < 0 || end < 0 || end > next) {
				break;
			}
			String headers = new String(all, head, end - head, "UTF-8");
			byte[] content = Arrays.copyOfRange(all, end + 4, next);
			String name = attr(headers, "name");
			if (attr(headers, "filename") != null) {
				r.files.put(name, content);
			} else {
				r.params.put(name, new String(content, "UTF-8"));
			}
			at = next;
		}
	}

	private static String attr(String headers, String key) {
		Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer: for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) {
				if (a[i + j] != b[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** A 96x96 PNG in a colour taken from the name, with a lighter lower third. */
	static byte[] png(String name) throws IOException {
		int w = 96, h = name.hashCode();
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < w; y++) {
			raw.write(0);
			for (int x = 0; x < w; x++) {
				int light = y > w * 2 / 3 ? 0x60 : 0;
				raw.write(0x50 + light + (h >> 16 & 0x3f));
				raw.write(0x50 + light + (h >> 8 & 0x3f));
				raw.write(0x50 + light + (h & 0x3f));
			}
		}
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		DeflaterOutputStream d = new DeflaterOutputStream(z);
		d.write(raw.toByteArray());
		d.close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(out, "IHDR", new byte[] { 0, 0, 0, (byte) w, 0, 0, 0, (byte) w, 8, 2, 0, 0, 0 });
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream o = new DataOutputStream(out);
		byte[] t = type.getBytes("ISO-8859-1");
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		o.writeInt(data.length);
		o.write(t);
		o.write(data);
		o.writeInt((int) crc.getValue());
	}

	/**
	 * A small page with its name and, given ?pid=, that trip's title and the tab's content: its
	 * price range (price), its number of orders (sold) or its text (details and others).
	 */
	synchronized String page(String name, String pid) {
		StringBuilder s = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body><h3>")
				.append(html(name)).append("</h3>");
		JSONObject t = find("trips", "pid", pid);
		if (t != null) {
			String text = t.optString("content");
			if (name.equals("price")) {
				text = "¥" + t.optString("price") + "-" + t.optString("price_max") + " /人";
			} else if (name.equals("sold")) {
				int n = 0;
				for (JSONObject o : OrderApi.orders.values()) {
					n += pid.equals(o.optString("pid")) ? 1 : 0;
				}
				text = "已订 " + n + " 单";
			}
			s.append("<h4>").append(html(t.optString("title"))).append("</h4><p>").append(html(text)).append("</p>");
		}
		return s.append("</body></html>").toString();
	}

	private static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
