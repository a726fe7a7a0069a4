/*
 * Tests the nearby list and the chat screens against the server and the EMChatManager singleton.
 * Both keep state across tests in one JVM, so most chat tests first make a new account with an
 * unused chat id so that messages from earlier tests do not show. The tests cover the GPS prompt
 * and the fix arriving through a broadcast, the distance-sorted nearby list with its empty next
 * page, and provider pages and their chat button. On the chat side they cover the login demanded
 * by the chat tab, the sections of the chat list with unread counts, sending from ChatActivity,
 * and service messages being marked read. Screens are refreshed by switching tabs or by pausing
 * and resuming MainActivity.
 */
package com.taltevia.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.taltevia.gui.UI.Chat.TalteviaChatListFragment;
import com.taltevia.gui.UI.Chat.TalteviaServiceMsgListFragment;
import com.taltevia.gui.UI.Login.TalteviaLoginFragment;
import com.taltevia.gui.UI.Near.TalteviaNearbyFragment;
import com.taltevia.gui.UI.User.TalteviaUserNewFragment;
import com.taltevia.gui.chat.ChatActivity;
import com.taltevia.gui.sharepreferences.LoginSession;
import com.taltevia.gui.view.TalteviaLocationDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;

import applib.model.UserDao;

public class NearChatTest extends AppTestBase {

	/** A new account (its phone, password 123456) with a chat id no earlier test has used. */
	private static JSONObject newUser() throws Exception {
		// Synchronizes on server so no other code locking it can add a user between choosing the
		// id and storing the record.
		synchronized (server) {
			// The new uid is one above the largest numeric key: with keys 1 to 14 it is 15, giving
			// phone 13610000015 and chat name tv15.
			int uid = 0;
			for (String id : server.users.keySet())
				uid = Math.max(uid, Integer.parseInt(id) + 1);
			// Copies user 1 through its JSON text, so the new record shares no objects with user 1
			// yet keeps its password; it gets no email and empty coupon and withdrawal lists.
			JSONObject u = new JSONObject(server.user("1").toString()).put("uid", "" + uid).put("email", "")
					.put("phone", "136" + (10000000 + uid)).put("im_user", "tv" + uid)
					.put("coupons", new JSONArray()).put("withdrawals", new JSONArray());
			server.users.put("" + uid, u);
			return u;
		}
	}

	/** The chat tab of a new account that has logged in; returns that account. */
	private JSONObject chatTab(JSONObject u) throws Exception {
		startApp();
		main.findViewById(R.id.tabChat).performClick();
		// The chat tab shows this toast (with its exclamation mark) and the login screen before it
		// shows any list.
		waitToast("请先登录!");
		login(u.getString("phone"), "123456");
		waitScreen(TalteviaChatListFragment.class);
		return u;
	}

	private static ListView rows(int id) {
		ListView list = (ListView) view(id);
		// The shadow fills the list's child views from its adapter, so getChildAt works without a
		// layout pass.
		shadowOf(list).populateItems();
		return list;
	}

	private static String rowText(ListView list, int row, int id) {
		return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
	}

	/** Leaves MainActivity and comes back to it (another screen was on top). */
	private void returnToMain() {
		android.app.Instrumentation host = new android.app.Instrumentation();
		// Pausing and resuming runs the activity's resume work, as when coming back from settings
		// or from ChatActivity.
		host.callActivityOnPause(main);
		host.callActivityOnResume(main);
		idle();
	}

	private String unreadLabel() {
		TextView label = (TextView) main.findViewById(R.id.tvUnread);
		// Gives "hidden" when the label is not visible, so one assertion covers both the count and
		// the visibility.
		return label.getVisibility() == View.VISIBLE ? label.getText().toString() : "hidden";
	}

	private static LocationManager locations() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/** GPS on, with the last known fix at lat, lng. */
	private static void fix(double lat, double lng) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		// Both the enabled provider and the last known fix are set on the shadow LocationManager
		// that the app reads.
		shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	private static void waitRows(int count) {
		// Counts the adapter's items, not the laid-out rows.
		waitFor(() -> ((ListView) view(R.id.lvContent)).getCount() == count);
	}

	/** The nearby tab at lat, lng, with its first page. */
	private void nearby(double lat, double lng) {
		fix(lat, lng);
		startApp();
		main.findViewById(R.id.tabNear).performClick();
		waitScreen(TalteviaNearbyFragment.class);
		// The first page holds 4 rows.
		waitRows(4);
	}

	@Test
	public void nearbyAsksForGpsThenListsByDistanceAndOpensProvider() throws Exception {
		// GPS is off before the app starts, so opening the nearby tab shows the location prompt.
		shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		startApp();
		main.findViewById(R.id.tabNear).performClick();
		TalteviaNearbyFragment near = waitScreen(TalteviaNearbyFragment.class);
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertTrue(prompt instanceof TalteviaLocationDialog && prompt.isShowing());
		assertEquals("打开定位服务，才能查看附近的行程", ((TextView) prompt.findViewById(R.id.adasd)).getText().toString());
		prompt.findViewById(R.id.tvOk).performClick();
		// The prompt's OK button opens the system location settings.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

		// back from the settings with GPS on and a fix at Bangkok's night market
		fix(13.7563, 100.5018);
		returnToMain();
		// Resuming with GPS on dismisses the prompt and loads the first page.
		assertTrue(!prompt.isShowing());
		waitRows(4);
		// the fix came through the application's receiver and its broadcast
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> "com.taltevia.user.getlocation".equals(i.getAction())));
		ListView list = rows(R.id.lvContent);
		assertEquals("根据 最近距离 进行排序：", text(R.id.tvCategory));
		// The rows are expected nearest first from the Bangkok fix.
		String[] titles = { "曼谷夜市美食向导", "东京市区包车一日", "卢浮宫中文讲解", "纽约城市包车" };
		for (int i = 0; i < titles.length; i++)
			assertEquals(titles[i], rowText(list, i, R.id.tvName));
		// The first row sits at the fix itself, so its distance shows as 0m.
		assertEquals("0m", rowText(list, 0, R.id.tvDistance));
		assertEquals("曼谷 · 考山路附近", rowText(list, 0, R.id.tvAddress));
		assertEquals("200", rowText(list, 0, R.id.tvQianming));
		ImageView picture = (ImageView) list.getChildAt(0).findViewById(R.id.ivAvartar);
		// Row pictures load asynchronously, so the test waits for the bitmap.
		waitFor(() -> picture.getDrawable() instanceof BitmapDrawable);

		// scrolled to the end: the next page is empty
		waitFor(() -> !near.isLoading());
		// Clearing old toasts stops an earlier identical toast from passing waitToast.
		ShadowToast.reset();
		// The list's scroll listener is taken by reflection from AbsListView's field, so the test
		// can report the idle state itself after moving to the last row.
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
		list.setSelection(3);
		idle();
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitToast("没有更多数据了");
		// The empty page adds no rows.
		assertEquals(4, list.getCount());

		// the last row: New York's car, of provider 14
		list.getChildAt(3 - list.getFirstVisiblePosition()).performClick();
		TalteviaUserNewFragment page = waitScreen(TalteviaUserNewFragment.class);
		// The provider page receives the provider's uid as an argument.
		assertEquals("14", page.getArguments().getString("uid"));
		waitFor(() -> text(R.id.tvName).contains("纽约老王"));
	}

	@Test
	public void chatTabLogsInFirstThenListsServiceBoughtAndOtherProviders() throws Exception {
		JSONObject u = chatTab(newUser());
		waitFor(() -> view(R.id.tvNoData).getVisibility() == View.VISIBLE);
		// A new account with no conversations and no orders shows the empty text.
		assertEquals("暂时还没有人跟你聊天哦~", text(R.id.tvNoData));

		// the user books provider 12's trip; then the service, 12 and 13 write
		String sid = server.login(u);
		// Places an order over HTTP with the new user's session id; begin_date is one day ahead in
		// epoch seconds.
		new URL(server.baseUrl() + "/order/ajax_add_order?pid=104&adult_num=1&child_num=0&contact_name=a"
				+ "&contact_phone=13900000000&begin_date=" + (System.currentTimeMillis() / 1000 + 86400)
				+ "&session_id=" + sid).openStream().close();
		String me = u.getString("im_user");
		EMChatManager.getInstance().deliverTextMessage("哈达助手", me, "欢迎");
		EMChatManager.getInstance().deliverTextMessage("tv12", me, "你好");
		// Keeps the send times of the two provider messages apart.
		Thread.sleep(5);
		EMChatManager.getInstance().deliverTextMessage("tv13", me, "在吗");
		// Switching to home and back makes the chat list load again with the new messages and the
		// order.
		main.findViewById(R.id.tabHome).performClick();
		idle();
		main.findViewById(R.id.tabChat).performClick();
		waitScreen(TalteviaChatListFragment.class);
		// 8 rows are expected here: the service row, section headings and provider rows.
		waitFor(() -> ((ListView) view(R.id.list)).getCount() == 8);
		ListView list = rows(R.id.list);
		assertEquals(View.GONE, view(R.id.tvNoData).getVisibility());
		assertEquals("哈达助手", rowText(list, 0, R.id.hardatitle));
		assertEquals("欢迎", rowText(list, 0, R.id.message));
		assertEquals("已订购的达人", rowText(list, 1, R.id.hardatitle));
		assertEquals("曼谷阿玲", rowText(list, 2, R.id.name));
		assertEquals("你好", rowText(list, 2, R.id.message));
		// Each provider message counts as one unread message on its row.
		assertEquals("1", rowText(list, 2, R.id.unread_msg_number));
		assertTrue(rowText(list, 2, R.id.time).length() > 0);
		assertEquals("普通达人", rowText(list, 3, R.id.hardatitle));
		assertEquals("巴黎小林", rowText(list, 4, R.id.name));
		assertEquals("在吗", rowText(list, 4, R.id.message));
		assertEquals("暂无聊天记录", rowText(list, 5, R.id.message));
		// The tab label totals the unread messages of all three senders.
		assertEquals("3", unreadLabel());
		// a row used again, as scrolling does, for a provider without messages keeps no time from its earlier use
		View reused = list.getAdapter().getView(5, list.getChildAt(2), list);
		assertEquals("", ((TextView) reused.findViewById(R.id.time)).getText().toString());
	}

	@Test
	public void chatListWithExpiredSessionAsksForLoginAgain() throws Exception {
		JSONObject u = newUser();
		// A token the server does not know is stored before the app starts, so the chat list
		// request is refused and login is asked for.
		new LoginSession(RuntimeEnvironment.getApplication()).setLoginSession("expired");
		startApp();
		main.findViewById(R.id.tabChat).performClick();
		waitToast("请先登录");
		login(u.getString("phone"), "123456");
		waitScreen(TalteviaChatListFragment.class);
		waitFor(() -> view(R.id.tvNoData).getVisibility() == View.VISIBLE);
	}

	@Test
	public void chatRowOpensConversationAndSentTextBecomesLastMessage() throws Exception {
		JSONObject u = newUser();
		String me = u.getString("im_user");
		// The message is delivered before login, so the conversation already exists when the list
		// loads.
		EMChatManager.getInstance().deliverTextMessage("tv11", me, "明天几点见？");
		chatTab(u);
		waitFor(() -> ((ListView) view(R.id.list)).getCount() > 3);
		ListView list = rows(R.id.list);
		assertEquals("东京小田", rowText(list, 3, R.id.name));
		list.getChildAt(3).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals("tv11", intent.getStringExtra("im_user"));
		// Robolectric records the started intent without launching it, so the test builds
		// ChatActivity from that intent itself.
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
		assertEquals("东京小田", ((TextView) chat.findViewById(R.id.tvTitle)).getText().toString());
		ListView messages = (ListView) chat.findViewById(R.id.lvMessages);
		assertEquals(1, messages.getCount());
		shadowOf(messages).populateItems();
		assertEquals("明天几点见？", ((TextView) messages.getChildAt(0)).getText().toString());
		// a blank text is not sent
		((TextView) chat.findViewById(R.id.etMessage)).setText("  ");
		chat.findViewById(R.id.btSend).performClick();
		// A text of only spaces adds no message.
		assertEquals(1, messages.getCount());
		((TextView) chat.findViewById(R.id.etMessage)).setText("九点，酒店大堂");
		chat.findViewById(R.id.btSend).performClick();
		assertEquals(2, messages.getCount());
		shadowOf(messages).populateItems();
		assertEquals("九点，酒店大堂", ((TextView) messages.getChildAt(1)).getText().toString());
		// The sent text becomes the conversation's last message.
		assertEquals("九点，酒店大堂", ChatActivity.textOf(EMChatManager.getInstance().getConversation("tv11").getLastMessage()));
		chat.findViewById(R.id.btBack).performClick();
		// Closing the chat and resuming MainActivity must refresh row 3 with the sent text.
		returnToMain();
		waitFor(() -> ((ListView) view(R.id.list)).getCount() > 3
				&& "九点，酒店大堂".equals(rowText(rows(R.id.list), 3, R.id.message)));
		// Opening the conversation leaves no unread messages.
		assertEquals("hidden", unreadLabel());
	}

	@Test
	public void providerChatButtonLogsInSavesContactsAndOpensChat() throws Exception {
		EMChatManager.getInstance().deliverTextMessage("tv14", "tv1", "Hi");
		// At the New York fix the first nearby row belongs to provider 14.
		nearby(40.7128, -74.006);
		rows(R.id.lvContent).getChildAt(0).performClick();
		waitScreen(TalteviaUserNewFragment.class);
		waitFor(() -> text(R.id.tvName).contains("纽约老王"));
		click(R.id.ivChat);
		// The chat button asks a logged-out user to log in first; after login it goes on to open
		// the chat.
		waitToast("请先登录");
		login("13800000000", "123456");
		Intent[] started = new Intent[1];
		// getNextStartedActivity hands each intent out once, so the array keeps the first one
		// found, which the lambda cannot assign to a local.
		waitFor(() -> started[0] != null || (started[0] = shadowOf(main).getNextStartedActivity()) != null);
		Intent intent = started[0];
		assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("tv14", intent.getStringExtra("im_user"));
		assertEquals("纽约老王", intent.getStringExtra("username"));
		assertTrue(intent.getStringExtra("avartarUrl").endsWith("/pic/avatar14.png"));
		// Opening the chat also saves the provider to the local contact list.
		assertTrue(new UserDao(main).getContactList().containsKey("tv14"));
	}

	@Test
	public void serviceRowShowsServiceMessagesAsReadAndUnreadLabelFollows() throws Exception {
		String me = chatTab(newUser()).getString("im_user");
		waitFor(() -> view(R.id.tvNoData).getVisibility() == View.VISIBLE);
		// The service message arrives after the empty list has shown, so only the tab switch can
		// pick it up.
		EMChatManager.getInstance().deliverTextMessage("哈达助手", me, "您的订单已确认");
		main.findViewById(R.id.tabHome).performClick();
		idle();
		main.findViewById(R.id.tabChat).performClick();
		waitScreen(TalteviaChatListFragment.class);
		assertEquals("1", unreadLabel());
		waitFor(() -> ((ListView) view(R.id.list)).getCount() > 0);
		ListView list = rows(R.id.list);
		assertEquals("1", rowText(list, 0, R.id.unread_msg_number));
		// The service row opens a message list screen, not ChatActivity.
		list.getChildAt(0).performClick();
		waitScreen(TalteviaServiceMsgListFragment.class);
		ListView messages = rows(R.id.lvList);
		assertEquals(1, messages.getCount());
		assertEquals("您的订单已确认", rowText(messages, 0, android.R.id.text1));
		// Showing the service messages marks them read in the conversation.
		assertEquals(0, EMChatManager.getInstance().getConversation("哈达助手").getUnreadMsgCount());
		click(R.id.btBack);
		waitScreen(TalteviaChatListFragment.class);
		// With nothing unread left, the tab label is hidden.
		assertEquals("hidden", unreadLabel());
	}
}
