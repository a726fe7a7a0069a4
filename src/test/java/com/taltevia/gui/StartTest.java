package com.taltevia.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.taltevia.gui.UI.Chat.TalteviaChatListFragment;
import com.taltevia.gui.UI.Login.TalteviaLoginFragment;
import com.taltevia.gui.UI.Near.TalteviaNearbyFragment;
import com.taltevia.gui.UI.Tuijian.TalteviaRecommendFragment;
import com.taltevia.gui.utils.LogHandler;

import org.junit.Test;

public class StartTest extends AppTestBase {
	@Test
	public void startsToHomeTabAndSwitchesTabs() {
		startApp();
		waitScreen(TalteviaRecommendFragment.class);
		// The tab bar shows on a tab's first screen; the trip details screen hides it.
		assertEquals(View.VISIBLE, main.findViewById(R.id.llTabs).getVisibility());
		// Starting the app installs LogHandler as the default handler for uncaught exceptions.
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof LogHandler);
		// the application reports its channel to the backend at every start
		waitFor(() -> server.channelReports >= appsCreated);

		main.findViewById(R.id.tabNear).performClick();
		waitScreen(TalteviaNearbyFragment.class);
		main.findViewById(R.id.tabChat).performClick();
		// logged out, the chat tab asks for a login first
		waitFor(() -> current() instanceof TalteviaChatListFragment || current() instanceof TalteviaLoginFragment);
		main.findViewById(R.id.tabMe).performClick();
		// Logged out, the me tab always shows the login screen, never the profile.
		waitScreen(TalteviaLoginFragment.class);
		main.findViewById(R.id.tabHome).performClick();
		waitScreen(TalteviaRecommendFragment.class);
		// back on a tab's first screen leaves the app rather than showing an earlier tab's screens
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}
}
