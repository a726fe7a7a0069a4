package com.taltevia.gui.http;

import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

/**
 * Hands the answer body to onSuccess(String) or onFailure(Throwable, String), which callers
 * override; both run on the looper of the thread that created the handler.
 */
public class TalteviaHttpResponseHandler extends TextHttpResponseHandler {

	/**
	 * final: subclasses override only the short forms below; status code and headers are not
	 * passed on.
	 */
	@Override
	public final void onSuccess(int statusCode, Header[] headers, String responseString) {
		onSuccess(responseString);
	}

	@Override
	public final void onFailure(int statusCode, Header[] headers, String responseString,
			Throwable throwable) {
		// The order is swapped: throwable first, then the body.
		onFailure(throwable, responseString);
	}

	/** Answer body of a 2xx response. */
	public void onSuccess(String content) {
	}

	/** Network error or non-2xx status; content is the body if any, else null. */
	public void onFailure(Throwable error, String content) {
	}
}
