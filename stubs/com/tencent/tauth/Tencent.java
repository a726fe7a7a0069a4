/*
 * Stand-in for the QQ open SDK (com.tencent.tauth): QQ sign-in is not rebuilt. login completes on
 * the main thread with an openid made from the app id and this device's id, and a new access token
 * each time, so the app's own QQ callback path runs against its backend.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class Tencent {
	private final String appId;
	private final Context context;
	private String accessToken;

	private Tencent(String appId, Context context) {
		this.appId = appId;
		this.context = context;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId, context.getApplicationContext());
	}

	public boolean isSessionValid() {
		// Only the presence of a token counts in this stub, while the QQ SDK also treats an
		// expired token as no session.
		return accessToken != null;
	}

	public int login(Activity activity, String scope, final IUiListener listener) {
		final String openid = md5(appId + "/" + deviceId());
		final String token = md5(openid + "/" + System.nanoTime());
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject values = new JSONObject();
					values.put("access_token", token);
					values.put("openid", openid);
					accessToken = token;
					listener.onComplete(values);
				} catch (JSONException e) {
					listener.onError(new UiError(e.toString()));
				}
			}
		});
		return 0;
	}

	public void logout(Context context) {
		accessToken = null;
	}

	/** ANDROID_ID, or an id made once for this installation when the platform has none. */
	private String deviceId() {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id == null || id.length() == 0) {
			SharedPreferences prefs = context.getSharedPreferences("qq_stand_in", Context.MODE_PRIVATE);
			id = prefs.getString("device", null);
			if (id == null) {
				id = UUID.randomUUID().toString();
				prefs.edit().putString("device", id).commit();
			}
		}
		return id;
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			return String.format("%032X", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
