/* Stand-in for the Easemob chat SDK (com.easemob): contacts, i.e. the users the signed-in user has chatted with. */
package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.List;

public class EMContactManager {
	private static final EMContactManager instance = new EMContactManager();

	public static EMContactManager getInstance() {
		return instance;
	}

	public List<String> getContactUserNames() throws EaseMobException {
		EMChatManager chat = EMChatManager.getInstance();
		if (chat.getCurrentUser() == null) {
			throw new EaseMobException("not logged in");
		}
		List<String> names = new ArrayList<String>();
		for (EMConversation conversation : chat.getAllConversations().values()) {
			if (conversation.getMsgCount() > 0) {
				names.add(conversation.getUserName());
			}
		}
		return names;
	}
}
