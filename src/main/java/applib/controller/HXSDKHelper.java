package applib.controller;

import android.content.Context;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;

/**
 * Holds the chat sign-in of this app (the chat id and password the app signed in with). The last
 * helper made is the one getInstance returns.
 */
public class HXSDKHelper {
	private static HXSDKHelper instance;
	protected Context appContext;
	private String hxId;
	private String password;

	public HXSDKHelper() {
		// Each new helper replaces the one getInstance returns, so before the first one is made
		// getInstance gives null.
		instance = this;
	}

	public static HXSDKHelper getInstance() {
		return instance;
	}

	public void onInit(Context context) {
		appContext = context.getApplicationContext();
	}

	/** True while the chat service is signed in with the id this helper holds. */
	public boolean isLogined() {
		// With no id held this is always false, whatever user the chat manager reports.
		return hxId != null && hxId.equals(EMChatManager.getInstance().getCurrentUser());
	}

	public String getHXId() {
		return hxId;
	}

	public void setHXId(String hxId) {
		this.hxId = hxId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/** Signs out of the chat service and forgets the id; the callback, if any, hears of success. */
	public void logout(EMCallBack callback) {
		// Signing out clears the password as well as the id. The callback hears of success as soon
		// as logout returns, and it never hears of failure.
		EMChatManager.getInstance().logout();
		hxId = null;
		password = null;
		if (callback != null) {
			callback.onSuccess();
		}
	}
}
