/*
 * Stand-in for the Weibo sign-in SDK (a sign-in service is not rebuilt here): authorization always
 * completes, with a token and uid made for this device, so the app's own server login runs.
 */
package weibo;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

public class WeiboSignIn {
	public interface Listener {
		void onComplete(Bundle values);
	}

	public static void authorize(Context context, final Listener listener) {
		String device = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		final Bundle values = new Bundle();
		values.putString("uid", "wb" + Math.abs(String.valueOf(device).hashCode()));
		values.putString("access_token", Long.toHexString(System.nanoTime()));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(values);
			}
		});
	}
}
