package com.taltevia.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.taltevia.gui.UI.Details.TalteviaDetailsFragment;
import com.taltevia.gui.UI.Order.TalteviaOrderInfoFragment;
import com.taltevia.gui.UI.Tuijian.TalteviaRecommendFragment;
import com.taltevia.gui.UI.User.TalteviaUserNewFragment;
import com.taltevia.gui.UI.common.TalteviaCommonWebFragment;
import com.taltevia.gui.UI.common.TalteviaPinjiaFragment;
import com.taltevia.gui.UI.search.TalteviaSearchFragment;
import com.taltevia.gui.UI.search.TalteviaSearchResultListFragment;
import com.taltevia.gui.sharepreferences.LoginSession;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.TripApi;

/** Home, banners, search, trip details, reviews and provider pages against the backend stand-in. */
public class TripsTest extends AppTestBase {
	/** The texts shown in the view tree, each followed by "|". */
	static String texts(View v) {
		StringBuilder b = new StringBuilder();
		// Only visible views count, and an invisible or gone group hides its whole subtree.
		// Buttons and check boxes are TextViews too, so their labels appear.
		if (v.getVisibility() == View.VISIBLE && v instanceof TextView) {
			b.append(((TextView) v).getText()).append('|');
		}
		// Depth first in child order: a group holding visible texts "a" and "b" gives "a|b|".
		for (int i = 0; v.getVisibility() == View.VISIBLE && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			b.append(texts(((ViewGroup) v).getChildAt(i)));
		}
		return b.toString();
	}

	/** Scrolls to the last row and stops; then waits for the next page asked for, or checks that none was. */
	static void nextPage(ListView list, boolean asked) {
		// Taken before scrolling, so any later dialog can only come from a request that this
		// scroll set off.
		final Dialog before = ShadowDialog.getLatestDialog();
		list.setSelection(list.getCount() - 1);
		idle();
		// Setting the selection reports no scroll state, so the idle state is sent to the list's
		// listener directly, after the last row is in place.
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		idle();
		if (asked) {
			// each request shows a new progress dialog and its answer dismisses it
			waitFor(() -> ShadowDialog.getLatestDialog() != before && !ShadowDialog.getLatestDialog().isShowing());
		} else {
			// The same latest dialog means no request was made.
			assertSame(before, ShadowDialog.getLatestDialog());
		}
	}

	/** waitFor with a longer bound, for pictures loaded on other threads. */
	static void waitLong(BooleanSupplier c) {
		// Up to four tries whose timeouts are swallowed, stopping as soon as the condition holds.
		// The call below lets a fifth timeout fail the test, so the bound is five times that of
		// waitFor.
		for (int i = 0; i < 4 && !c.getAsBoolean(); i++) {
			try {
				waitFor(c);
			} catch (AssertionError e) {
				// once more
			}
		}
		waitFor(c);
	}

	static int shown(int id) {
		return view(id).getVisibility();
	}

	static String url(int id) {
		return shadowOf((WebView) view(id)).getLastLoadedUrl();
	}

	/** The home list once its first page is shown. */
	ListView home() {
		startApp();
		waitScreen(TalteviaRecommendFragment.class);
		final ListView list = (ListView) view(R.id.lvList);
		// Child 0 is the banner header. The tests read trip rows from index 2, so at least three
		// children must be laid out.
		waitFor(() -> list.getChildCount() > 2);
		return list;
	}

	/** Taps banner i of the home list. */
	static void tapBanner(ListView home, int i) {
		ViewPager pager = (ViewPager) home.getChildAt(0).findViewById(R.id.imagegallery);
		// No smooth scroll, so the page is in place before the click. The pager's child index is
		// taken to match the banner index.
		pager.setCurrentItem(i, false);
		idle();
		pager.getChildAt(i).performClick();
		idle();
	}

	/** Opens trip 101 (TV101) through the home page's second banner. */
	void openTrip101() {
		// Banner 1 links to a trip; banner 0 links to a web page.
		tapBanner(home(), 1);
		waitScreen(TalteviaDetailsFragment.class);
		waitFor(() -> text(R.id.tvContentDesc).contains("TV101"));
	}

	/** Opens the reviews, which do not make themselves the current fragment: found in the content frame. */
	View reviews() {
		click(R.id.btPingjia);
		waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof TalteviaPinjiaFragment);
		final View v = main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
		// The counts come with the server's answer, so their text shows that the tab has loaded.
		waitFor(() -> text(v, R.id.btHaoping).startsWith("好评("));
		return v;
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static void click(View v, int id) {
		v.findViewById(id).performClick();
		idle();
	}

	/** The rows of a list (laid out for the test). */
	static ListView rows(ListView list) {
		// Lays out rows from the adapter; without this, getChildAt and texts see no rows.
		shadowOf(list).populateItems();
		return list;
	}

	/** On the search screen: types the text, taps the only suggestion, chooses line or not, searches. */
	void search(String typed, String place, boolean line) {
		type(R.id.etSearchContent, typed);
		// The suggestions show in the application's latest popup window.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		final ListView list = (ListView) popup.getContentView().findViewById(R.id.lvList);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		assertTrue(popup.isShowing());
		// Exactly one suggestion, the place itself.
		assertEquals(place + "|", texts(rows(list)));
		list.getChildAt(0).performClick();
		assertEquals(place, text(R.id.etSearchContent));
		assertFalse(popup.isShowing());
		if (line) {
			click(R.id.llCheck1);
		}
		// The line and charter boxes exclude each other, and charter is chosen when nothing is
		// clicked.
		assertEquals(line, ((CheckBox) view(R.id.rbLine)).isChecked());
		assertEquals(!line, ((CheckBox) view(R.id.rbBaoche)).isChecked());
		click(R.id.btSearch);
		waitScreen(TalteviaSearchResultListFragment.class);
		// The adapter is set only once the results have come back.
		waitFor(() -> ((ListView) view(R.id.lvContent)).getAdapter() != null);
	}

	@Test
	public void homeShowsBannerNearestTripsAndNextPage() {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(48.86);
		fix.setLongitude(2.35);
		fix.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The fix lies near the Paris trip, so Paris leads the nearest section.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		try {
			// the fix comes while the first page, asked for without it, loads: the page is asked for again with it
			home();
			final ListView list = (ListView) waitScreen(TalteviaRecommendFragment.class).getView().findViewById(R.id.lvList);
			waitFor(() -> texts(list).startsWith("离你最近|巴黎|卢浮宫中文讲解|"));
			assertTrue(texts(list).contains("纽约|纽约城市包车|"));
			LoginSession session = new LoginSession(main);
			// The nearest place is kept in the login session as the order location, with ids and
			// names.
			assertEquals("201 法国 2001 巴黎", session.getOrderLocationCountryIndex() + " " + session.getOrderLocationCountry()
					+ " " + session.getOrderLocationCityIndex() + " " + session.getOrderLocationCity());
			final ImageView picture = (ImageView) list.getChildAt(2).findViewById(R.id.ivPost);
			final ImageView avatar = (ImageView) list.getChildAt(2).findViewById(R.id.ivAvartar);
			// the pictures come from the server on the image loader's threads
			waitLong(() -> picture.getDrawable() instanceof BitmapDrawable && avatar.getDrawable() instanceof BitmapDrawable);

			// two banners: two dots, the first focused, following the pager
			View header = list.getChildAt(0);
			assertEquals(View.VISIBLE, header.findViewById(R.id.ivShow2).getVisibility());
			assertEquals(View.GONE, header.findViewById(R.id.ivShow3).getVisibility());
			assertEquals(R.drawable.dot_focus, shadowOf(header.findViewById(R.id.ivShow1).getBackground()).getCreatedFromResId());
			((ViewPager) header.findViewById(R.id.imagegallery)).setCurrentItem(1);
			idle();
			assertEquals(R.drawable.dot_normal, shadowOf(header.findViewById(R.id.ivShow1).getBackground()).getCreatedFromResId());
			assertEquals(R.drawable.dot_focus, shadowOf(header.findViewById(R.id.ivShow2).getBackground()).getCreatedFromResId());

			// a failed page 2 is asked for again by the next scroll to the end
			int page1 = list.getAdapter().getCount();
			// Only the next request to this path fails, so the count must stay at page 1's.
			server.failOnce = "/user_class/recomment";
			nextPage(list, true);
			assertEquals(page1, list.getAdapter().getCount());
			// the end of the list loads page 2 (of 2) below page 1, then nothing more
			nextPage(list, true);
			assertEquals(5, list.getAdapter().getCount());
			// Brings the last row into view, because texts reads laid-out rows only.
			list.setSelection(4);
			idle();
			assertTrue(texts(list).contains("悉尼|悉尼海岸五日游|"));
			// Both pages have loaded, so the end of the list asks for nothing more.
			nextPage(list, false);
		} finally {
			// The field is static and would carry the fix into later tests.
			TalteviaApplication.locationBean = null;
		}
	}

	@Test
	public void bannerOpensWebPageForHttpLinkElseTrip() {
		ListView list = home();
		tapBanner(list, 0);
		waitScreen(TalteviaCommonWebFragment.class);
		// Banner 0 holds an http link, which opens in the app's web screen.
		assertEquals(server.baseUrl() + "/page/about", url(R.id.webView));
		click(R.id.btBack);
		// Looked up again after going back, rather than tapping the list found before leaving.
		list = (ListView) waitScreen(TalteviaRecommendFragment.class).getView().findViewById(R.id.lvList);
		tapBanner(list, 1);
		waitScreen(TalteviaDetailsFragment.class);
		waitFor(() -> text(R.id.tvTitle).startsWith("东京经典三日游"));
	}
	@Test
	public void searchSuggestsPlacesAndListsTripsOfTheKind() {
		home();
		click(R.id.btSearch);
		waitScreen(TalteviaSearchFragment.class);
		click(R.id.btSearch);
		// An empty field is no place. The toasts are reset so that later waits cannot be met by
		// this one.
		waitToast("请输入城市");
		ShadowToast.reset();
		int reviews = 0;
		// The expected count is taken from the server's data, so it follows any change to
		// TripApi.reviews.
		for (JSONObject r : TripApi.reviews) {
			reviews += r.optString("item_id").equals("101") ? 1 : 0;
		}
		search("东", "东京", true);
		// A match: the conditions are shown and the no-result panel is hidden.
		assertEquals(View.VISIBLE, shown(R.id.tvConditions));
		assertEquals(View.GONE, shown(R.id.llNoResult));
		ListView list = rows((ListView) view(R.id.lvContent));
		assertEquals(1, list.getChildCount());
		assertEquals("推荐|东京经典三日游|行程天数：3 天|评价：" + reviews + "条|日本 东京|￥1800-2400 /人|", texts(list.getChildAt(0)));
		// back on the search screen the place stays chosen until the field is touched and emptied
		click(R.id.btBack);
		waitScreen(TalteviaSearchFragment.class);
		assertEquals("东京", text(R.id.etSearchContent));
		view(R.id.etSearchContent).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// another place typed but not chosen is no place
		type(R.id.etSearchContent, "巴");
		click(R.id.btSearch);
		waitToast("请输入城市");
		ShadowToast.reset();
		// Once emptied, the field still has no place.
		type(R.id.etSearchContent, "");
		click(R.id.btSearch);
		waitToast("请输入城市");
	}

	@Test
	public void searchOfPlaceWithoutSuchTripsShowsOthersAndTheirReviews() {
		home();
		click(R.id.btSearch);
		waitScreen(TalteviaSearchFragment.class);
		// Suggestions match typed pinyin as well as characters.
		search("jingd", "京都", false);
		// Kyoto has no charter trip: the no-result panel and the other charter trips
		assertEquals(View.GONE, shown(R.id.tvConditions));
		assertEquals(View.VISIBLE, shown(R.id.llNoResult));
		final ListView list = rows((ListView) view(R.id.lvContent));
		assertEquals(4, list.getChildCount());
		assertTrue(texts(list.getChildAt(0)).startsWith("东京市区包车一日|服务时长：8 小时|"));
		// page 2 is asked for at the end and adds nothing
		nextPage(list, true);
		assertEquals(4, list.getAdapter().getCount());
		// the Louvre trip has good reviews only: its other grades show tvNodata
		rows(list).getChildAt(2).performClick();
		waitScreen(TalteviaDetailsFragment.class);
		waitFor(() -> text(R.id.tvContentDesc).contains("TV106"));
		final View p = reviews();
		// The good tab's list has rows, so the no-data text stays hidden until another grade is
		// chosen.
		assertEquals(View.GONE, p.findViewById(R.id.tvNodata).getVisibility());
		click(p, R.id.btZhongping);
		waitFor(() -> p.findViewById(R.id.tvNodata).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, p.findViewById(R.id.lvListA).getVisibility());
	}

	@Test
	public void detailsShowTripAndTabsAndOpenOrder() {
		openTrip101();
		assertEquals("东京经典三日游\n时间:3 天", text(R.id.tvTitle));
		assertEquals("(编号：TV101)", text(R.id.tvContentDesc));
		assertEquals("¥1800-2400 /人", text(R.id.tvPrice));
		assertEquals("日本 东京", text(R.id.tvLocation));
		assertEquals("东京都新宿区", text(R.id.tvJiBen));
		assertTrue(text(R.id.tvContent).startsWith("浅草寺"));
		assertEquals(R.drawable.male, shadowOf(view(R.id.ivgender).getBackground()).getCreatedFromResId());
		// The tab bar is hidden on the details screen.
		assertEquals(View.GONE, main.findViewById(R.id.llTabs).getVisibility());
		String page = server.baseUrl() + "/page/";
		assertEquals(page + "details?pid=101", url(R.id.webProductDetails));
		// The price page stays invisible until its tab ll2 is chosen; choosing it then hides the
		// details page.
		assertEquals(View.INVISIBLE, shown(R.id.webProductPrice));
		click(R.id.ll2);
		assertEquals(page + "price?pid=101", url(R.id.webProductPrice));
		assertEquals(View.VISIBLE, shown(R.id.webProductPrice));
		assertEquals(View.INVISIBLE, shown(R.id.webProductDetails));
		click(R.id.ll3);
		assertEquals(page + "sold?pid=101", url(R.id.webProductSaled));

		click(R.id.btOrder);
		waitScreen(TalteviaOrderInfoFragment.class);
		assertEquals("产品信息：东京经典三日游", text(R.id.tvProductName));
	}

	@Test
	public void detailsThatFailedToLoadIgnoreTaps() {
		server.failOnce = "/trip/ajax_get_detail";
		tapBanner(home(), 1);
		waitScreen(TalteviaDetailsFragment.class);
		// The progress dialog closes once the failed answer has been handled.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		// Price tab, provider, order and reviews: none of them may leave this screen when the trip
		// never loaded.
		for (int id : new int[] { R.id.ll2, R.id.lllldasd, R.id.btOrder, R.id.btPingjia }) {
			click(id);
		}
		assertTrue(current() instanceof TalteviaDetailsFragment);
	}

	@Test
	public void reviewsShowThreeGradesWithCountsAndPages() throws Exception {
		// eleven more bad reviews of trip 101 make its bad list two pages long
		List<JSONObject> added = new ArrayList<JSONObject>();
		try {
			// With pages of ten rows, eleven added reviews give a second page whatever the base
			// data holds.
			for (int i = 0; i < 11; i++) {
				added.add(new JSONObject().put("item_id", "101").put("uid", "2").put("grade", "1")
						.put("content", "差评" + i).put("addtime", "2025-06-01"));
			}
			TripApi.reviews.addAll(added);
			// Indexed by grade, 1 to 5, hence six slots; only grades 1, 3 and 5 are shown.
			int[] count = new int[6];
			for (JSONObject r : TripApi.reviews) {
				count[r.getInt("grade")] += r.optString("item_id").equals("101") ? 1 : 0;
			}
			openTrip101();
			View p = reviews();
			assertEquals("好评(" + count[5] + ")", text(p, R.id.btHaoping));
			assertEquals("中评(" + count[3] + ")", text(p, R.id.btZhongping));
			assertEquals("差评(" + count[1] + ")", text(p, R.id.btChaping));
			assertTrue(texts(rows((ListView) p.findViewById(R.id.lvList))).contains("小张|2025-04-12|行程安排得很好，向导很专业。|"));
			click(p, R.id.btZhongping);
			final ListView mid = (ListView) p.findViewById(R.id.lvListA);
			waitFor(() -> mid.getAdapter() != null);
			assertTrue(texts(rows(mid)).contains("景点不错，就是第二天有点赶。"));
			assertEquals(View.GONE, p.findViewById(R.id.lvList).getVisibility());
			// a tab chosen while another tab's page loads gets its own page
			p.findViewById(R.id.btHaoping).performClick();
			click(p, R.id.btChaping);
			final ListView bad = (ListView) p.findViewById(R.id.lvListB);
			waitFor(() -> bad.getAdapter() != null);
			// First page only: ten rows.
			assertEquals(10, bad.getAdapter().getCount());
			// The bad list holds none of the good reviews.
			assertFalse(texts(rows(bad)).contains("行程安排得很好"));
			nextPage(bad, true);
			// After page 2, the list holds every bad review of trip 101.
			assertEquals(count[1], bad.getAdapter().getCount());
		} finally {
			// TripApi.reviews is static and shared by every test, so the added rows are taken out
			// again.
			TripApi.reviews.removeAll(added);
		}
	}

	@Test
	public void providerPageShowsProfileTripsAndPhotoPages() {
		openTrip101();
		click(R.id.lllldasd);
		waitScreen(TalteviaUserNewFragment.class);
		waitFor(() -> text(R.id.tvName).equals("东京小田"));
		assertEquals("日本 东京", text(R.id.tvLocation));
		assertTrue(text(R.id.tvJianJie).startsWith("在东京生活了十年"));
		assertEquals("视频认证|邮箱认证|身份账户|", texts(view(R.id.ll)));
		assertEquals(View.GONE, shown(R.id.tvNodata));
		ListView trips = rows((ListView) view(R.id.lvXianLu));
		// Each row holds two trips, so three trips fill two rows.
		assertEquals(2, trips.getChildCount());
		assertTrue(texts(trips).contains("日本.东京|东京经典三日游|日本.东京|东京市区包车一日|日本.京都|京都古寺两日游|"));

		click(R.id.btGeren);
		final ListView photos = (ListView) view(R.id.lvGeren);
		waitFor(() -> photos.getAdapter() != null);
		assertEquals(View.GONE, shown(R.id.lvXianLu));
		assertEquals(3, photos.getAdapter().getCount());
		assertTrue(texts(rows(photos)).startsWith("浅草寺的早晨|新宿夜景|"));
		// A second page adds to the first: 3 rows become 4.
		nextPage(photos, true);
		assertEquals(4, photos.getAdapter().getCount());
		click(R.id.btXianlu);
		assertEquals(View.VISIBLE, shown(R.id.lvXianLu));
		assertEquals(View.GONE, shown(R.id.lvGeren));

		// viewSec of the first row opens trip TV102.
		trips.getChildAt(0).findViewById(R.id.viewSec).performClick();
		waitScreen(TalteviaDetailsFragment.class);
		waitFor(() -> text(R.id.tvContentDesc).contains("TV102"));
	}

	@Test
	public void providerWithoutTripsShowsNoData() {
		home();
		// no screen links to a provider without trips: opened the way Details opens one
		TalteviaUserNewFragment page = new TalteviaUserNewFragment();
		Bundle args = new Bundle();
		args.putString("uid", "1");
		page.setArguments(args);
		main.switchContent(page, true);
		waitScreen(TalteviaUserNewFragment.class);
		waitFor(() -> text(R.id.tvName).equals("小张"));
		// Uid 1 has no trips and no certificates, so the no-data text takes the place of the list
		// and the certificate row.
		assertEquals(View.VISIBLE, shown(R.id.tvNodata));
		assertEquals(View.GONE, shown(R.id.lvXianLu));
		assertEquals(View.GONE, shown(R.id.ll));
		click(R.id.btGeren);
		// The no-data text belongs to the trips tab only.
		assertEquals(View.GONE, shown(R.id.tvNodata));
		click(R.id.btXianlu);
		assertEquals(View.VISIBLE, shown(R.id.tvNodata));
	}
}
