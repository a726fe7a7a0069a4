/*
 * Stand-in for the Easemob chat SDK (com.easemob): an in-process chat service. Every user's
 * conversations are kept in memory, keyed by the other user. Sending appends the message to the
 * sender's conversation and an unread copy to the receiver's; deliverTextMessage lets a test or the
 * host play the other side.
 */
package com.easemob.chat;

import com.easemob.EMCallBack;
import com.easemob.exceptions.EaseMobException;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class EMChatManager {
	private static final EMChatManager instance = new EMChatManager();
	private final Map<String, Hashtable<String, EMConversation>> conversations = new HashMap<String, Hashtable<String, EMConversation>>();
	private String currentUser;

	public static EMChatManager getInstance() {
		return instance;
	}

	/** Any non-empty user name signs in (the service keeps no passwords); the answer comes at once. */
	public void login(String user, String password, EMCallBack callback) {
		if (user == null || user.length() == 0) {
			callback.onError(101, "invalid user name");
			return;
		}
		synchronized (this) {
			currentUser = user;
		}
		callback.onSuccess();
	}

	public synchronized void logout() {
		currentUser = null;
	}

	/** The signed-in user, or null. */
	public synchronized String getCurrentUser() {
		return currentUser;
	}

	/** Conversations stay in memory here, so they are already loaded; this only makes the table. */
	public synchronized void loadAllConversations() {
		if (currentUser != null) {
			tableOf(currentUser);
		}
	}

	/** The signed-in user's conversations by other user (empty when signed out). */
	public synchronized Hashtable<String, EMConversation> getAllConversations() {
		return currentUser == null ? new Hashtable<String, EMConversation>() : tableOf(currentUser);
	}

	/** The signed-in user's conversation with username, made when there is none yet. */
	public synchronized EMConversation getConversation(String username) {
		return currentUser == null ? new EMConversation(username) : conversationOf(currentUser, username);
	}

	/** Sends as the signed-in user to the message's receipt; the message is then SUCCESS or FAIL. */
	public synchronized void sendMessage(EMMessage message) throws EaseMobException {
		if (currentUser == null || message.to == null || message.to.length() == 0) {
			message.status = EMMessage.Status.FAIL;
			throw new EaseMobException(currentUser == null ? "not logged in" : "no receiver");
		}
		message.from = currentUser;
		message.direct = EMMessage.Direct.SEND;
		message.status = EMMessage.Status.SUCCESS;
		conversationOf(currentUser, message.to).addMessage(message);
		if (!message.to.equals(currentUser)) {
			deliver(currentUser, message.to, message.type, message.body, message.msgTime);
		}
	}

	/**
	 * Delivers a text message from one user to another (for example from the service account
	 * to the signed-in user): it lands unread in the receiver's conversation with the sender.
	 */
	public synchronized EMMessage deliverTextMessage(String from, String to, String text) {
		return deliver(from, to, EMMessage.Type.TXT, new TextMessageBody(text), System.currentTimeMillis());
	}

	private EMMessage deliver(String from, String to, EMMessage.Type type, MessageBody body, long time) {
		EMMessage message = new EMMessage(type, EMMessage.Direct.RECEIVE);
		message.from = from;
		message.to = to;
		message.body = body;
		message.msgTime = time;
		message.status = EMMessage.Status.SUCCESS;
		conversationOf(to, from).addMessage(message);
		return message;
	}

	private Hashtable<String, EMConversation> tableOf(String owner) {
		Hashtable<String, EMConversation> table = conversations.get(owner);
		if (table == null) {
			table = new Hashtable<String, EMConversation>();
			conversations.put(owner, table);
		}
		return table;
	}

	private EMConversation conversationOf(String owner, String other) {
		Hashtable<String, EMConversation> table = tableOf(owner);
		EMConversation conversation = table.get(other);
		if (conversation == null) {
			conversation = new EMConversation(other);
			table.put(other, conversation);
		}
		return conversation;
	}
}
