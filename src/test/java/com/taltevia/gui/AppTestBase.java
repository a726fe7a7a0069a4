package com.taltevia.gui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import server.BackendServer;

/** Starts the backend stand-in once and the app the way its launcher does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static BackendServer server;
	/** Applications created so far in this JVM: Robolectric makes one for each test. */
	protected static int appsCreated;
	protected MainActivity main;
	private ActivityController<MainActivity> controller;

	@Before
	public void countApp() {
		appsCreated++;
		// a static of the application: a fix from an earlier test is not this device's
		TalteviaApplication.locationBean = null;
	}

	/** Before the application of the first test is created, so its start reaches the server. */
	@BeforeClass
	public static void startServer() {
		// As @BeforeClass, this runs once for each test class, before any test's application is
		// created.
		server = BackendServer.start(18088);
	}

	/** SplashActivity → MainActivity, with the real TalteviaApplication. */
	protected MainActivity startApp() {
		// setup runs create, start and resume. The splash's started intent is handed on, so
		// MainActivity gets what the splash put in it.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = shadowOf(splash).getNextStartedActivity();
		controller = Robolectric.buildActivity(MainActivity.class, next).setup();
		main = controller.get();
		idle();
		return main;
	}

	/** Makes MainActivity again from its saved state, as a rotation does; main is then the new one. */
	protected void recreate() {
		// recreate keeps the saved state, so the fragments are restored rather than started fresh.
		main = controller.recreate().get();
		idle();
	}

	/** Runs the main looper until the condition holds (at most 6 s). */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 6000;
		while (System.currentTimeMillis() < end && !condition.getAsBoolean()) {
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// the deadline, not an interrupt, ends the wait
			}
		}
		// One more run and check come after the deadline, so a condition met in the last run still
		// passes. The message names the screen current at that point.
		idle();
		assertTrue("timed out on " + current(), condition.getAsBoolean());
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static Fragment current() {
		return MainActivity.getCurrentFragment();
	}

	/** Waits until a fragment of that class is the current screen. */
	@SuppressWarnings("unchecked")
	protected static <T extends Fragment> T waitScreen(final Class<T> type) {
		// The view must exist too, or view() finds nothing.
		waitFor(() -> type.isInstance(current()) && current().getView() != null);
		return (T) current();
	}

	protected static View view(int id) {
		return current().getView().findViewById(id);
	}

	protected static void click(int id) {
		view(id).performClick();
		idle();
	}

	protected static void type(int id, String text) {
		((TextView) view(id)).setText(text);
	}

	protected static String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/**
	 * Fails unless the view gets its room (a width, and at least its minimum height) and the screen can bring
	 * it whole into sight above the tab bar, scrolling where it scrolls.
	 */
	protected static void assertShown(int id) {
		View v = view(id);
		// immediate true scrolls at once, so the check below sees the new position.
		v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
		Rect seen = new Rect();
		// The visible rect is the part that is not clipped. When it has the same size as the view,
		// no part is cut off.
		boolean whole = v.getGlobalVisibleRect(seen) && seen.width() == v.getWidth() && seen.height() == v.getHeight();
		assertTrue(v.getResources().getResourceEntryName(id) + " is not shown whole",
				v.getWidth() > 0 && v.getHeight() > 0 && v.getHeight() >= v.getMinimumHeight() && whole);
	}

	/** On the login screen that shows, signs in with that account and password. */
	protected static void login(String account, String pass) {
		waitScreen(com.taltevia.gui.UI.Login.TalteviaLoginFragment.class);
		type(R.id.etUserName, account);
		type(R.id.etUserPass, pass);
		click(R.id.btLogin);
	}

	/** Waits for a toast with that text. */
	protected static void waitToast(final String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}
}
