package com.taltevia.gui.chat;

import java.util.ArrayList;
import java.util.Map;

import applib.controller.HXSDKHelper;
import applib.model.User;
import applib.model.UserDao;

import com.easemob.EMCallBack;

/**
 * The app's chat helper: adds the contact list of the signed-in id, kept in memory and read back
 * from the contact table when memory has none. Logging out forgets both.
 */
public class DemoHXSDKHelper extends HXSDKHelper {
	private Map<String, User> contactList;

	public Map<String, User> getContactList() {
		// Loaded lazily and kept: only with a signed-in id and a context; otherwise null is
		// returned and the next call tries again.
		if (contactList == null && getHXId() != null && appContext != null) {
			contactList = new UserDao(appContext).getContactList();
		}
		return contactList;
	}

	public void setContactList(Map<String, User> contactList) {
		this.contactList = contactList;
	}

	@Override
	public void logout(EMCallBack callback) {
		// Memory and table are both emptied before the base logout, so no later read brings back
		// the old contacts.
		contactList = null;
		if (appContext != null) {
			new UserDao(appContext).saveContactList(new ArrayList<User>());
		}
		super.logout(callback);
	}
}
