/* Stand-in for the Easemob chat SDK (com.easemob): the messages between the signed-in user and one other. */
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {
	private final String username;
	private final List<EMMessage> messages = new ArrayList<EMMessage>();
	private int unreadCount;

	public EMConversation(String username) {
		this.username = username;
	}

	/** The other user. */
	public String getUserName() {
		return username;
	}

	public List<EMMessage> getAllMessages() {
		return messages;
	}

	/** An unread received message counts as unread here until resetUnreadMsgCount. */
	public void addMessage(EMMessage message) {
		messages.add(message);
		if (message.direct == EMMessage.Direct.RECEIVE && message.unread) {
			unreadCount++;
		}
	}

	public void resetUnreadMsgCount() {
		for (EMMessage message : messages) {
			message.unread = false;
		}
		unreadCount = 0;
	}

	public int getUnreadMsgCount() {
		return unreadCount;
	}

	public int getMsgCount() {
		return messages.size();
	}

	public EMMessage getLastMessage() {
		return messages.isEmpty() ? null : messages.get(messages.size() - 1);
	}
}
