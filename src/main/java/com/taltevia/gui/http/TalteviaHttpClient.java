package com.taltevia.gui.http;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.taltevia.gui.global.GlobalData;

/**
 * Sends every request through one shared AsyncHttpClient. Relative paths ("/login/ajax_login")
 * are prefixed with GlobalData.SERVER_URL; answers arrive on the handler's looper.
 */
public class TalteviaHttpClient {
	/**
	 * One client for every request, so the timeout and retry settings below apply to all calls.
	 */
	private static final AsyncHttpClient client = new AsyncHttpClient();

	static {
		// 15 seconds, given in milliseconds.
		client.setTimeout(15 * 1000);
		// one retry (after half a second) instead of five, so a POST is not sent again and again
		client.setMaxRetriesAndTimeout(1, 500);
	}

	public static void get(String path, RequestParams params, TalteviaHttpResponseHandler handler) {
		get(path, params, handler, true);
	}

	/**
	 * @param prefixBase false sends url as given (an absolute address)
	 */
	public static void get(String url, RequestParams params, TalteviaHttpResponseHandler handler,
			boolean prefixBase) {
		// The path must start with "/", because SERVER_URL has no trailing slash: "/a" becomes
		// SERVER_URL + "/a".
		client.get(prefixBase ? GlobalData.SERVER_URL + url : url, params, orDefault(handler));
	}

	public static void post(String path, RequestParams params, TalteviaHttpResponseHandler handler) {
		// POST always prefixes the base; unlike GET it has no absolute-address form.
		client.post(GlobalData.SERVER_URL + path, params, orDefault(handler));
	}

	/** loopj refuses a null handler, so a call without one gets a handler that ignores the answer. */
	private static TalteviaHttpResponseHandler orDefault(TalteviaHttpResponseHandler handler) {
		return handler != null ? handler : new TalteviaHttpResponseHandler();
	}
}
