package com.taltevia.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.database.DataSetObserver;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taltevia.gui.UI.Details.TalteviaDetailsFragment;
import com.taltevia.gui.UI.Login.TalteviaLoginFragment;
import com.taltevia.gui.UI.Order.TalteviaBookFragment;
import com.taltevia.gui.UI.Order.TalteviaBookingListFragment;
import com.taltevia.gui.UI.Order.TalteviaOrderDetailsFragment;
import com.taltevia.gui.UI.Order.TalteviaOrderInfoFragment;
import com.taltevia.gui.UI.Order.TalteviaPayDetailsFragment;
import com.taltevia.gui.UI.Profile.TalteviaProfileFragment;
import com.taltevia.gui.UI.Tuijian.TalteviaRecommendFragment;
import com.taltevia.gui.UI.common.TalteviaTousuFragment;
import com.taltevia.gui.http.TalteviaHttpClient;
import com.taltevia.gui.sharepreferences.LoginSession;
import com.loopj.android.http.AsyncHttpClient;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import billing.PaymentService;
import server.OrderApi;

public class OrderTest extends AppTestBase {
	static final String MD5 = "e10adc3949ba59abbe56e057f20f883e"; // of 123456
	static final String LINE = "东京经典三日游", CAR = "东京市区包车一日"; // pids 101 (1800/head, line) and 102 (600, charter)

	/** Lays the view out tall, so that a list makes a row for every item. */
	static void tall(View v) {
		// Fixed 720 by 30000 pixels, both EXACTLY: a ListView only makes child views for rows that
		// fit, so this height lets every row of a test-sized list exist as a view.
		v.measure(MeasureSpec.makeMeasureSpec(720, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(30000, MeasureSpec.EXACTLY));
		v.layout(0, 0, 720, 30000);
	}

	/** The first view under root showing exactly text, or null; lists are laid out first. */
	static TextView find(View root, String text) {
		// Lists are laid out before searching, otherwise their rows may not exist yet; this
		// happens on every call, so each search also re-measures.
		if (root instanceof ListView) {
			tall(root);
		}
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return (TextView) root;
		}
		// Depth first, children in index order; the instanceof test in the condition skips the
		// loop for plain views.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			TextView t = find(((ViewGroup) root).getChildAt(i), text);
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	/** Clicks the view showing text, or its nearest ancestor that listens for clicks. */
	static void tap(View root, String text) {
		View v = find(root, text);
		assertNotNull("no " + text, v);
		// The found view or one of its ancestors must have a click listener; the walk only goes
		// upward.
		while (!v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		v.performClick();
		// Lets the main looper run what the click posted before the caller checks anything.
		idle();
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Types into the dialog's field (none: 0) and clicks its send button. */
	static void send(Dialog d, int field, String text) {
		// A field of 0 means nothing is typed and text is ignored.
		if (field != 0) {
			((TextView) d.findViewById(field)).setText(text);
		}
		d.findViewById(R.id.btSend).performClick();
		idle();
	}

	static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/** Calls the backend stand-in as another client would (test set-up only) and returns its answer. */
	static JSONObject call(String path, String... kv) throws Exception {
		StringBuilder q = new StringBuilder();
		// kv is key, value, key, value; only values are URL-encoded, e.g. {"a", "b c"} gives
		// "&a=b+c".
		for (int i = 0; i < kv.length; i += 2) {
			q.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
		c.setDoOutput(true);
		// substring(1) drops the leading '&'; with an empty kv this throws, so every call passes
		// at least one pair.
		c.getOutputStream().write(q.substring(1).getBytes("UTF-8"));
		// The whole reply is read as UTF-8 JSON; a non-2xx reply makes getInputStream throw.
		return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
	}

	/** Registers a new user on the stand-in; returns {phone, session, uid}. */
	static String[] newUser() throws Exception {
		// %08d keeps the number 11 digits, e.g. nanoTime 123456789012345 gives 123456789012 µs,
		// mod 10^8 is 56789012, so "13556789012".
		String phone = String.format("135%08d", System.nanoTime() / 1000 % 100000000);
		// The dummy "x" pair exists only because call needs at least one pair.
		call("/common/send_sms_code/" + phone, "x", "");
		JSONObject d = call("/user/ajax_register", "mobile", phone, "password", MD5, "confirm_password", MD5, "agree", "1",
				"code", server.lastCode(phone)).getJSONObject("data");
		// Order is {phone, session, uid}: tests log in with [0], book with [1] and match orders by
		// [2].
		return new String[] { phone, d.getString("sid"), d.getString("uid") };
	}

	/** Books pid for the user on the stand-in for tomorrow (set-up for the screens); later params win. */
	static String book(String[] user, String pid, String... more) throws Exception {
		String[] kv = { "session_id", user[1], "pid", pid, "adult_num", "1", "child_num", "0", "contact_name", "王五",
				"contact_phone", "13712345678", "contact_mail", "w@example.com", "remarks", "靠窗",
				"begin_date", String.valueOf(System.currentTimeMillis() / 1000 + 86400) };
		// The extra params are placed after the defaults, so a repeated key comes last.
		return call("/order/ajax_add_order", Stream.concat(Stream.of(kv), Stream.of(more)).toArray(String[]::new))
				.getJSONObject("data").getString("order_id");
	}

	/** Sets a state that needs another party (payment, provider) directly on the stand-in. */
	static void setStatus(String id, int status) throws Exception {
		// Writes the shared order map directly; an unknown id makes get return null and this
		// throws.
		OrderApi.orders.get(id).put("status", status);
	}

	static int status(String id) throws Exception {
		return OrderApi.orders.get(id).getInt("status");
	}

	/** Signs in on the login screen (opened by the app, or by the me tab for "tab:account"). */
	void login(String account) {
		// "tab:" is four characters, hence substring(4).
		if (account.startsWith("tab:")) {
			main.findViewById(R.id.tabMe).performClick();
			account = account.substring(4);
		}
		// Every account signed in by these tests uses this password.
		login(account, "123456");
		waitToast("登录成功");
	}

	/** Ends a scroll at the end of the list, as a user does for the next page; false. */
	static boolean scrollEnd() {
		// Reads the list's private scroll listener by its field name, so the page request goes
		// through the screen's own code.
		AbsListView.OnScrollListener l = ReflectionHelpers.getField(list(), "mOnScrollListener");
		l.onScrollStateChanged(list(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// Always false so it can end a waitFor condition: each poll that misses the title asks for
		// one more page.
		return false;
	}

	/** From the home tab's grid (its next pages too: they follow the location), the trip of that title, to its booking screen. */
	void openTrip(String title) {
		main.findViewById(R.id.tabHome).performClick();
		// the new home page replaces the one shown only when the looper runs
		idle();
		// Thanks to ||, scrollEnd runs only when the title is not on the rows loaded so far.
		waitFor(() -> current() instanceof TalteviaRecommendFragment && rows() > 0 && (find(list(), title) != null || scrollEnd()));
		tap(list(), title);
		waitScreen(TalteviaDetailsFragment.class);
		waitFor(() -> text(R.id.tvTitle).contains(title));
		click(R.id.btOrder);
		waitScreen(TalteviaOrderInfoFragment.class);
		// The price comes from a request; an empty text means it has not arrived yet.
		waitFor(() -> text(R.id.tvProductPrice).length() > 0);
	}

	/** Starts the app, signs in and opens my orders from the me tab. */
	void openOrders(String account) {
		startApp();
		login("tab:" + account);
		click(R.id.tvOder);
		waitScreen(TalteviaBookingListFragment.class);
	}

	static ListView list() {
		return (ListView) view(R.id.lvList);
	}

	/** The list row of the order, or null. */
	static View row(String id) {
		// Null whenever another screen is current.
		View v = current() instanceof TalteviaBookingListFragment ? find(list(), id) : null;
		// Climbs from the matched text up to the list's direct child, the whole row.
		while (v != null && v.getParent() != list()) {
			v = (View) v.getParent();
		}
		return v;
	}

	/** Waits until the order's row shows text. */
	static View waitRow(String id, String text) {
		// The row is looked up again on each poll because the list may rebuild its row views
		// between polls.
		waitFor(() -> row(id) != null && find(row(id), text) != null);
		return row(id);
	}

	/** Taps the action button of the order's row and returns the dialog it opened. */
	static Dialog action(String id, String button) {
		// The button is searched inside that order's row, so equal labels in other rows are not
		// hit.
		tap(waitRow(id, button), button);
		return dialog();
	}

	/** Requests of the app running now, counted by the pool that count() gives the app's HTTP client. */
	static final AtomicInteger running = new AtomicInteger();

	/**
	 * Core 0, no upper bound and a SynchronousQueue: each request starts a thread at once and none
	 * waits in a queue, so running only counts work actually in flight.
	 */
	static class Counted extends ThreadPoolExecutor {
		Counted() {
			super(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
		}

		public void execute(Runnable r) {
			running.incrementAndGet();
			super.execute(r);
		}

		/**
		 * afterExecute also runs when the task threw, so the count still comes down.
		 */
		protected void afterExecute(Runnable r, Throwable t) {
			running.decrementAndGet();
		}
	}

	/** Clicks a head-count button of trip 101, lets its price request finish and checks the price shown. */
	static void count(int button) {
		// The pool is swapped once, on the first call; later calls find a Counted already set.
		AsyncHttpClient client = ReflectionHelpers.getStaticField(TalteviaHttpClient.class, "client");
		if (!(client.getThreadPool() instanceof Counted)) {
			client.setThreadPool(new Counted());
		}
		click(button);
		// Zero means every request of the client has finished, not only the price request.
		waitFor(() -> running.get() == 0);
		int a = Integer.parseInt(text(R.id.tvaldutContent)), c = Integer.parseInt(text(R.id.tvChildContent));
		// children pay half
		assertEquals("预定总价：¥ " + (1800 * a + 900 * c) + "  (1800元/人 )", text(R.id.tvProductPrice));
	}

	@Test
	public void priceByHeadCountDateAndLogin() {
		startApp();
		openTrip(LINE); // at most 6 people
		assertEquals("预定总价：¥ 1800  (1800元/人 )", text(R.id.tvProductPrice));
		count(R.id.btChildPlus);
		// Starting from 1 adult, six presses try to reach 7, one more than the limit.
		for (int i = 0; i < 6; i++) {
			count(R.id.btPlus);
		}
		// adults stop at the trip's limit, and children make room for them
		assertEquals("6", text(R.id.tvaldutContent));
		assertEquals("0", text(R.id.tvChildContent));
		// Six presses from 6 adults stop at 1: a booking keeps at least one adult.
		for (int i = 0; i < 6; i++) {
			count(R.id.btMinus);
		}
		count(R.id.btChildMinus);
		assertEquals("预定总价：¥ 1800  (1800元/人 )", text(R.id.tvProductPrice));
		assertEquals("1", text(R.id.tvaldutContent));
		click(R.id.btOrder);
		waitToast("请选择出行日期");
		click(R.id.lldate);
		// Confirms the date picker with the date it opens on.
		tap(dialog().findViewById(android.R.id.content), "确定");
		assertTrue(text(R.id.tvDate).matches("\\d{4}-\\d{1,2}-\\d{1,2}"));
		// logged out, the login screen opens and comes back to the booking screen
		click(R.id.btOrder);
		waitToast("请先登录");
		// No "tab:" here: the booking screen opened the login screen itself.
		login("13800000000");
		waitScreen(TalteviaOrderInfoFragment.class);
		click(R.id.btOrder);
		waitScreen(TalteviaBookFragment.class);
	}

	/** Fills traveller row k of the booking form with "surname,name,passport,phone", then submits it. */
	static void submit(int k, String row, String toast) {
		View r = ((ViewGroup) view(R.id.llParent)).getChildAt(k);
		int[] ids = { R.id.etXing, R.id.etMing, R.id.etPassPort, R.id.etContactPhone };
		for (int i = 0; i < 4; i++) {
			((TextView) r.findViewById(ids[i])).setText((row + ",end").split(",")[i]);
		}
		click(R.id.btOrder);
		waitToast(toast);
	}

	@Test
	public void bookLineTripWithTravellers() throws Exception {
		String[] u = newUser();
		startApp();
		login("tab:" + u[0]);
		openTrip(LINE);
		// Two adults make two traveller rows and a 3600 total.
		count(R.id.btPlus);
		click(R.id.lldate);
		tap(dialog().findViewById(android.R.id.content), "确定");
		click(R.id.btOrder);
		waitScreen(TalteviaBookFragment.class);
		// a line trip asks for one row per traveller
		assertEquals(2, ((ViewGroup) view(R.id.llParent)).getChildCount());
		// Counted before submitting so the rejected forms can be shown to have created no order.
		int before = OrderApi.orders.size();
		// Row 0 is complete, so this toast comes from row 1.
		submit(0, "张,三,E1234567,13800000000", "请输入游客的姓"); // the second row is still empty
		String li = "李,四,E7654321,13800000001";
		submit(1, "李,,E7654321,13800000001", "请输入游客的名");
		submit(1, "李,四,,13800000001", "请输入护照号码");
		submit(1, "李,四,E7654321,", "请输入游客的联系电话");
		submit(1, "李,四,E7654321,138", "手机号码格式不正确");
		submit(1, li, "请输入联系人姓名");
		type(R.id.etName, "张三");
		submit(1, li, "请输入联系人手机号码");
		type(R.id.etPhone, "1380000");
		submit(1, li, "手机号码格式不正确");
		type(R.id.etPhone, "13800000000");
		submit(1, li, "请输入联系人邮箱");
		type(R.id.etMail, "zhangsan");
		submit(1, li, "邮箱格式不正确");
		assertEquals(before, OrderApi.orders.size());
		type(R.id.etMail, "zhangsan@example.com");
		type(R.id.etBeizhu, "素食");
		click(R.id.btOrder);
		waitFor(() -> dialog().findViewById(R.id.etContent) != null);
		assertEquals("您已提交订单,请耐心等待达人确认!", text(dialog(), R.id.etContent));
		// Takes the last entry in the map's iteration order as the order just made.
		JSONObject o = OrderApi.orders.values().stream().reduce((a, b) -> b).get();
		assertEquals(u[2], o.getString("uid"));
		// 2 adults × 1800.
		assertEquals("3600", o.getString("price"));
		assertEquals("素食", o.getString("remarks"));
		assertEquals("E7654321", o.getJSONArray("persons").getJSONObject(1).getString("person_card"));
		// Closing the dialog leads to my orders, where the new row must appear.
		dialog().findViewById(R.id.btSend).performClick();
		waitRow(o.getString("order_id"), "待支付");
		// the profile came without the back stack: back goes to it, then leaves, bringing no earlier screen over it
		main.onBackPressed();
		waitScreen(TalteviaProfileFragment.class);
		main.onBackPressed();
		idle();
		assertTrue(main.isFinishing());
		assertEquals(1, ((ViewGroup) main.findViewById(R.id.content_frame)).getChildCount());
	}

	static int rows() {
		// 0 until the screen has set an adapter.
		return list().getAdapter() == null ? 0 : list().getAdapter().getCount();
	}

	/** Picks a filter from the drop-down of spOrder. */
	void filter(int button) {
		click(R.id.spOrder);
		shadowOf(main.getApplication()).getLatestPopupWindow().getContentView().findViewById(button).performClick();
		idle();
	}

	@Test
	public void myOrdersRowsFiltersAndPaging() throws Exception {
		String[] u = newUser();
		openOrders(u[0]);
		waitFor(() -> view(R.id.tvNoData).getVisibility() == View.VISIBLE);
		assertEquals("您还没有新订单哦~", text(R.id.tvNoData));
		String[] ids = new String[11];
		for (int i = 0; i < ids.length; i++) {
			// Eleven orders: one more than a page.
			ids[i] = book(u, "102");
		}
		// ids[0] is the oldest, so it sits on the second page until scrolled to.
		setStatus(ids[0], OrderApi.PAID);
		setStatus(ids[1], OrderApi.DONE);
		click(R.id.tvAll);
		// newest first, ten a page
		waitFor(() -> rows() == 10);
		View r = waitRow(ids[10], CAR);
		for (String t : new String[] { "¥600", "待支付", "联系达人", "取消订单", "在线支付", "线下支付" }) {
			assertNotNull(t, find(r, t));
		}
		TextView time = (TextView) r.findViewById(R.id.tvTime);
		// The countdown starts just under two hours.
		assertTrue(time.getText().toString().matches("01:59:\\d\\d"));
		String left = time.getText().toString();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Fixed-width hh:mm:ss strings compare in time order, so a smaller string means time went
		// down.
		assertTrue(left.compareTo(((TextView) row(ids[10]).findViewById(R.id.tvTime)).getText().toString()) > 0);
		assertNull(row(ids[0]));
		scrollEnd(); // the next page
		waitFor(() -> rows() == 11);
		waitRow(ids[0], "已支付");

		filter(R.id.btPayed);
		waitFor(() -> rows() == 1 && row(ids[0]) != null);
		for (String t : new String[] { "投诉", "申请退款", "客服处理", "确认完成" }) {
			assertNotNull(t, find(row(ids[0]), t));
		}
		filter(R.id.btWait2Juge);
		waitFor(() -> rows() == 1);
		waitRow(ids[1], "评价");
		filter(R.id.btWait2Pay);
		// 11 orders minus the paid and the done one leave 9 to pay.
		waitFor(() -> rows() == 9 && row(ids[2]) != null);
		setStatus(ids[1], OrderApi.REVIEWED);
		filter(R.id.btWait2Juge);
		waitFor(() -> "您还没有待评价的订单哦~".equals(text(R.id.tvNoData)));
		// a filter chosen while another filter's page loads shows its own orders only
		click(R.id.spOrder);
		View menu = shadowOf(main.getApplication()).getLatestPopupWindow().getContentView();
		menu.findViewById(R.id.btPayed).performClick();
		menu.findViewById(R.id.btWait2Pay).performClick();
		idle();
		waitFor(() -> rows() == 9 && row(ids[2]) != null);
		assertNull(row(ids[0]));

		// the screen left, its rows' countdown stops
		final int[] redrawn = { 0 };
		((BaseAdapter) list().getAdapter()).registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				redrawn[0]++;
			}
		});
		click(R.id.btBack);
		waitScreen(TalteviaProfileFragment.class);
		// Reset after leaving, since leaving may itself refresh the adapter; only later redraws
		// count.
		redrawn[0] = 0;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(0, redrawn[0]);
	}

	@Test
	public void orderDetailsWithTravellers() throws Exception {
		String[] u = newUser();
		// Traveller params are numbered from 1 and must match adult_num.
		String id = book(u, "101", "adult_num", "2", "person_sur1", "张", "person_name1", "三", "person_card1", "E1234567",
				"person_contact1", "13800000000", "person_sur2", "李", "person_name2", "四", "person_card2", "E7654321",
				"person_contact2", "13800000001");
		openOrders(u[0]);
		tap(waitRow(id, "查看详情"), "查看详情");
		waitScreen(TalteviaOrderDetailsFragment.class);
		waitFor(() -> text(R.id.tvStatus).equals("待支付"));
		// 2 adults × 1800.
		assertEquals("¥3600", text(R.id.tvPrice));
		assertEquals("线路：" + LINE, text(R.id.tvOrderLine));
		assertTrue(text(R.id.tvOrderCity).matches("\\d{4}-\\d\\d-\\d\\d\\n\\d\\d:\\d\\d"));
		java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyyy-MM-dd");
		day.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		// begin_date is in seconds; the shown day is compared with its UTC calendar day.
		assertEquals(day.format(OrderApi.orders.get(id).getLong("begin_date") * 1000), text(R.id.tvOrderTime));
		assertEquals("王五 13712345678 w@example.com 靠窗", text(R.id.tvUserName) + " " + text(R.id.tvUserPhone) + " "
				+ text(R.id.tvUserMail) + " " + text(R.id.tvBeizhu));
		ViewGroup people = (ViewGroup) view(R.id.llYouke);
		assertEquals(2, people.getChildCount());
		for (String t : new String[] { "张/三", "E1234567", "13800000000", "李/四" }) {
			assertNotNull(t, find(people, t));
		}
	}

	@Test
	public void buyerActionsChangeTheOrder() throws Exception {
		String[] u = newUser();
		String a = book(u, "102"), b = book(u, "102"), c = book(u, "102");
		setStatus(b, OrderApi.PAID); // paid: the billing service's step
		setStatus(c, OrderApi.PAID);
		openOrders(u[0]);
		Dialog d = action(a, "取消订单");
		assertEquals("确定取消该订单？", text(d, R.id.tvContent));
		send(d, 0, null);
		waitToast("订单已取消");
		assertEquals(OrderApi.CANCELLED, status(a));
		waitRow(a, "已取消|用户取消");

		d = action(b, "申请退款");
		// Text of only spaces is refused and the dialog stays open.
		send(d, R.id.etContent, " ");
		waitToast("请填写内容");
		assertTrue(d.isShowing());
		send(d, R.id.etContent, "行程有变");
		waitToast("退款申请已提交");
		assertEquals(OrderApi.REFUNDING, status(b));
		assertEquals("行程有变", OrderApi.orders.get(b).getString("refund_reason"));
		waitRow(b, "退款处理中");

		send(action(c, "客服处理"), R.id.etContent, "联系不上达人");
		waitToast("已提交客服处理");
		assertEquals(OrderApi.SERVICE, status(c));
		waitRow(c, "客服处理中");
		// Completion follows the service request on the same order.
		send(action(c, "确认完成"), 0, null);
		waitToast("已确认完成，款项已付给达人");
		assertEquals(OrderApi.DONE, status(c));
		d = action(c, "评价");
		d.findViewById(R.id.ckZhongping).performClick();
		// Ticking the second grade clears the first; the grade saved is "5".
		d.findViewById(R.id.ckGood).performClick();
		// the grades are exclusive
		assertTrue(!((android.widget.CheckBox) d.findViewById(R.id.ckZhongping)).isChecked());
		send(d, R.id.etContent, "司机很准时");
		waitToast("评价成功");
		assertEquals(OrderApi.REVIEWED, status(c));
		assertEquals("5", OrderApi.orders.get(c).getString("appraise_grade"));
		waitRow(c, "查看评价");
	}

	@Test
	public void providerRefusesAndStops() throws Exception {
		String[] u = newUser();
		String a = book(u, "102"), b = book(u, "102");
		setStatus(a, OrderApi.PAID); // paid by the buyer: another party's step
		setStatus(b, OrderApi.PAID);
		// Only b has a paid amount, and stopping it refunds that amount into the buyer's balance.
		OrderApi.orders.get(b).put("real_pay_price", "600");
		openOrders("13900000011"); // the provider of trip 102
		Dialog d = action(a, "拒绝订单");
		assertEquals("是否需要拒绝订单?", text(d, R.id.tvContent));
		send(d, 0, null);
		waitToast("已拒绝订单，款项已退回用户");
		assertEquals(OrderApi.CANCELLED, status(a));
		waitRow(a, "已取消|达人拒绝");
		send(action(b, "终止服务"), 0, null);
		waitToast("服务已终止，款项已退回用户");
		assertEquals(OrderApi.STOPPED, status(b));
		assertEquals("600.00", server.user(u[2]).getString("balance"));
		waitRow(b, "服务已终止");
	}

	@Test
	public void payOfflineWithReceiptAndEditIt() throws Exception {
		String[] u = newUser();
		String id = book(u, "102");
		openOrders(u[0]);
		Dialog d = action(id, "线下支付");
		assertEquals(id, text(d, R.id.tvDingDan));
		// Each send fills one more field; the same dialog stays open and keeps what was typed.
		send(d, 0, null);
		waitToast("请填写真实姓名");
		send(d, R.id.etName, "王五");
		waitToast("请输入手机号码");
		send(d, R.id.etPhone, "13712345678");
		waitToast("请上传回单照片");
		d.findViewById(R.id.llTackePic).performClick();
		// Answers the app's picker with a local file, as a gallery would.
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		File f = new File(main.getCacheDir(), "receipt.png");
		Files.write(f.toPath(), "receipt".getBytes());
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		LoginSession session = new LoginSession(main);
		// The upload runs in the background; its URL appears in LoginSession when done.
		waitFor(() -> session.getHuidanUrl() != null);
		assertEquals("receipt", new String(server.file(session.getHuidanUrl())));
		send(d, 0, null);
		waitToast("回单已提交，请等待审核");
		assertEquals(OrderApi.OFFLINE, status(id));
		JSONObject off = OrderApi.orders.get(id).getJSONObject("offline");
		assertEquals(session.getHuidanUrl(), off.getString("trade_pic"));

		Dialog e = action(id, "修改回单");
		// The edit dialog fills its fields from a request, so they are empty at first.
		waitFor(() -> text(e, R.id.etPhone).equals("13712345678"));
		assertEquals("王五", text(e, R.id.etName));
		send(e, R.id.etPhone, "13798765432");
		waitFor(() -> "13798765432".equals(OrderApi.orders.get(id).optJSONObject("offline").optString("phone")));
	}

	@Test
	public void payOnlineWithCoupon() throws Exception {
		String[] u = newUser();
		// Built from the uid, so each user's coupon id differs.
		String coupon = "T" + u[2];
		// a coupon of the user's, given on the stand-in directly
		server.user(u[2]).getJSONArray("coupons").put(new JSONObject().put("coupon_id", coupon).put("price", "50")
				.put("desc", "测试").put("expire_time", "2099-12-31").put("status", 0));
		String id = book(u, "102");
		openOrders(u[0]);
		tap(waitRow(id, "在线支付"), "在线支付");
		waitScreen(TalteviaPayDetailsFragment.class);
		waitFor(() -> text(R.id.tvPrice).equals("应付金额：¥600.00"));
		// 600 − 50 = 550.
		tap(view(R.id.lvYouhui), "使用优惠劵编号： " + coupon + "  面额： 50 元");
		assertEquals("应付金额：¥550.00", text(R.id.tvPrice));
		click(R.id.btPay);
		Dialog d = dialog();
		assertEquals("确认支付¥550.00？", text(d, R.id.tvContent));
		send(d, 0, null);
		// the billing stand-in answers unpaid
		waitToast("支付未完成");
		assertEquals(OrderApi.TO_PAY, status(id));
		// The paid flag is static; finally resets it so later tests see unpaid again.
		PaymentService.setPaidForTest(true);
		try {
			// The same dialog is sent again after the failed payment.
			send(d, 0, null);
			waitToast("支付成功");
		} finally {
			PaymentService.setPaidForTest(false);
		}
		assertEquals(OrderApi.PAID, status(id));
		// The amount paid after the coupon, not the list price.
		assertEquals("550", OrderApi.orders.get(id).getString("real_pay_price"));
		waitRow(id, "已支付");
	}

	@Test
	public void endedSessionAsksToLogInAgain() throws Exception {
		String[] u = newUser();
		book(u, "102");
		openOrders(u[0]);
		waitFor(() -> rows() == 1);
		// the password is reset on another device, which ends this session
		call("/common/send_sms_code/" + u[0], "key", "reset_password");
		call("/profile/ajax_sms_reset_password", "mobile", u[0], "new_pwd", MD5, "confirm_pwd", MD5, "code", server.lastCode(u[0]));
		// Any request now carries the ended session.
		click(R.id.tvAll);
		waitToast("请先登录");
		login(u[0]);
		click(R.id.tvOder);
		waitScreen(TalteviaBookingListFragment.class);
		waitFor(() -> rows() == 1);
	}

	/** Whether complaint row i of the list (as the screen laid it out) shows its content. */
	static boolean open(ListView l, int i) {
		// i is a child index of the laid-out list, not an adapter position; the row must be laid
		// out.
		return l.getChildAt(i).findViewById(R.id.llView).getVisibility() == View.VISIBLE;
	}

	@Test
	public void complainAndReadTheThread() throws Exception {
		String[] u = newUser();
		String id = book(u, "102");
		setStatus(id, OrderApi.PAID); // paid: the billing service's step
		openOrders(u[0]);
		send(action(id, "投诉"), R.id.etContent, "导游迟到");
		waitToast("投诉已提交");
		assertEquals(OrderApi.COMPLAINED, status(id));
		Dialog d = action(id, "补充投诉");
		send(d, R.id.etContent, "还没有道歉");
		waitFor(() -> !d.isShowing());
		assertEquals(2, OrderApi.orders.get(id).getJSONArray("complaint").length());
		tap(waitRow(id, "查看投诉"), "查看投诉");
		// this screen does not make itself MainActivity's current fragment: read as the screen laid it out
		waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof TalteviaTousuFragment
				&& ((ListView) main.findViewById(R.id.lvList)).getChildCount() == 2);
		ListView l = main.findViewById(R.id.lvList);
		assertEquals("还没有道歉", ((TextView) l.getChildAt(1).findViewById(R.id.tvContent)).getText().toString());
		assertTrue(open(l, 0) && !open(l, 1));
		// rows bound again keep their state
		((BaseAdapter) l.getAdapter()).notifyDataSetChanged();
		// The rebound rows are only checked after a new layout.
		tall(l);
		assertTrue(open(l, 0) && !open(l, 1));
		l.getChildAt(1).findViewById(R.id.llButton).performClick();
		// Opening row 1 closes row 0: only one stays open.
		waitFor(() -> open(l, 1) && !open(l, 0));
		l.getChildAt(1).findViewById(R.id.llButton).performClick();
		waitFor(() -> !open(l, 1));

		// a thread longer than a page shows its next page at the end
		for (int i = 0; i < 9; i++) {
			// Nine more entries make 11, one more than the 10 on the first page.
			OrderApi.orders.get(id).getJSONArray("complaint").put(new JSONObject().put("addtime", "2025-06-01 10:00")
					.put("order_id", id).put("content", "补充" + i));
		}
		main.onBackPressed();
		tap(waitRow(id, "查看投诉"), "查看投诉");
		// A new ListView instance; the old one may still be attached while the screen changes.
		waitFor(() -> main.findViewById(R.id.lvList) != l && ((ListView) main.findViewById(R.id.lvList)).getCount() == 10);
		ListView more = main.findViewById(R.id.lvList);
		tall(more);
		shadowOf(more).getOnScrollListener().onScrollStateChanged(more, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor(() -> more.getCount() == 11);
	}
}
