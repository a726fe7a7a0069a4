/* Stand-in for the Easemob chat SDK (com.easemob): groups. The in-process chat service has none. */
package com.easemob.chat;

public class EMGroupManager {
	private static final EMGroupManager instance = new EMGroupManager();

	public static EMGroupManager getInstance() {
		return instance;
	}

	/** Chats here are between two users only, so no conversation belongs to a group. */
	public EMGroup getGroup(String groupId) {
		return null;
	}
}
