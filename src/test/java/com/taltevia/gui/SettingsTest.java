/*
 * Drives the settings screen, the update check, download and install path, and the crash handler
 * of the app under Robolectric. openSettings deletes any downloaded update file, starts the app,
 * signs in and opens settings; check taps the update row and waits for a matching alert, and
 * accept presses its positive button and runs the looper. runService then starts UpdateService
 * from the intent that accepting queued, and progress reads the download notification until it
 * shows 100%. Tests that change server.version restore code and min_code in a finally block, so
 * later tests see the original values.
 */
package com.taltevia.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Service;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.taltevia.gui.UI.Protocal.TalteviaXieFragment;
import com.taltevia.gui.UI.settings.TalteviaSettingFragment;
import com.taltevia.gui.bean.UpdateBean;
import com.taltevia.gui.global.GlobalData;
import com.taltevia.gui.update.UpdateManager;
import com.taltevia.gui.update.UpdateService;
import com.taltevia.gui.utils.LogHandler;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowProcess;

/** Issue 9: settings, checking for and installing an update, and the crash report. */
public class SettingsTest extends AppTestBase {
	/**
	 * Whether this file exists decides what accepting an update does: a missing file starts a
	 * download, while a present file with the right MD5 opens the installer directly.
	 */
	static final File APK = new File(GlobalData.FILE_PATH + "taltevia_1.1.apk");

	void openSettings(String account) {
		// Deleted first, so every test that opens settings begins with a download rather than a
		// direct install.
		APK.delete();
		startApp();
		WalletTest.login(main, account);
		click(R.id.tvSettings);
		waitScreen(TalteviaSettingFragment.class);
	}

	ShadowApplication app() {
		return shadowOf(main.getApplication());
	}

	/** Taps "check for update" and waits for an alert whose message starts so. */
	static AlertDialog check(String start) {
		click(R.id.llCheck);
		// An earlier alert may still be the latest one, so the wait also needs the message prefix,
		// not only a non-null dialog.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith(start));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void accept(AlertDialog d) {
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Runs the UpdateService that updateNow started until its thread has downloaded the whole file. */
	void runService() throws InterruptedException {
		// getNextStartedService removes the intent from the queue, unlike peekNextStartedService,
		// so a test that ran the service sees null from a later call unless a new service was
		// started.
		Intent intent = app().getNextStartedService();
		assertEquals(UpdateService.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1);
		// the thread reports its progress; the main looper, where the service checks the file, is not run meanwhile
		for (int i = 0; i < 300 && !"100%".equals(progress()); i++) {
			Thread.sleep(20);
		}
		assertEquals("100%", progress());
	}

	String progress() {
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// Null when no notification is active; otherwise the content text of the first one, which
		// is a percentage during the download and the download-complete string after it.
		return nm.getActiveNotifications().length == 0 ? null
				: String.valueOf(shadowOf(shadowOf(nm).getNotification(0)).getContentText());
	}

	@Test
	public void settingsShowVersionSwitchPushCallAndAgreement() throws Exception {
		JSONObject u = WalletTest.newUser(false, "0.00", "");
		openSettings(u.getString("phone"));
		assertEquals("当前版本：" + main.getVersionName(), text(R.id.tvVersion));
		click(R.id.llTuisong);
		assertEquals(View.VISIBLE, view(R.id.ivImageUn).getVisibility());
		// The switch saves the setting over HTTP in the background, so the user record is polled
		// until is_allow_push reads 0.
		waitFor(() -> u.optString("is_allow_push").equals("0"));
		click(R.id.llTuisong);
		assertEquals(View.VISIBLE, view(R.id.ivImage).getVisibility());
		waitFor(() -> u.optString("is_allow_push").equals("1"));
		click(R.id.tvCall);
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL + " tel:4000000000", call.getAction() + " " + call.getData());
		click(R.id.tvXie);
		waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof TalteviaXieFragment);
	}

	@Test
	public void newerVersionOffersUpdateThatStartsDownload() throws Exception {
		openSettings("13800000000");
		accept(check("发现新版本 1.1"));
		Intent intent = app().peekNextStartedService();
		assertEquals(server.baseUrl() + "/files/taltevia_1.1.apk", intent.getStringExtra("url"));
		assertEquals("taltevia_1.1.apk", intent.getStringExtra("filename"));
	}

	@Test
	public void sameVersionIsLatestAndRequiredOneCannotBeRefused() throws Exception {
		openSettings("13800000000");
		// old is a separate copy made through toString, so the finally block can put back the
		// original fields after v itself has been changed.
		JSONObject v = server.version, old = new JSONObject(v.toString());
		try {
			// With code equal to the app's own version code, the check reports that the app is
			// already up to date.
			v.put("code", main.getVersionCode());
			accept(check("已是最新版本"));
			// Raising min_code to 2 makes the update required: the negative button is hidden, and
			// back does not close the dialog.
			v.put("code", 2).put("min_code", 2);
			AlertDialog d = check("必须更新到新版本 1.1");
			assertEquals(View.GONE, d.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
			d.onBackPressed();
			assertTrue(d.isShowing());
			accept(d);
			assertEquals(UpdateService.class.getName(), app().getNextStartedService().getComponent().getClassName());
		} finally {
			v.put("code", old.get("code")).put("min_code", old.get("min_code"));
		}
	}

	@Test
	public void downloadsUpdateChecksMd5AndOpensInstaller() throws Exception {
		openSettings("13800000000");
		accept(check("发现新版本"));
		runService();
		waitFor(() -> app().peekNextStartedActivity() != null);
		Intent install = app().getNextStartedActivity();
		assertEquals(Uri.fromFile(APK) + " application/vnd.android.package-archive", install.getData() + " " + install.getType());
		assertArrayEquals(server.file(APK.getName()), Files.readAllBytes(APK.toPath()));
		assertEquals(main.getString(R.string.downloadcomplete), progress());
		// the file is there with the right MD5: straight to the installer
		accept(check("发现新版本"));
		// No service starts this time, because the finished file is already present with a
		// matching MD5.
		assertNull(app().getNextStartedService());
		assertEquals(Uri.fromFile(APK), app().getNextStartedActivity().getData());
	}

	@Test
	public void downloadWithWrongMd5IsDeleted() throws Exception {
		startApp();
		UpdateBean bean = new UpdateBean();
		bean.setUrl(server.baseUrl() + "/files/taltevia_1.1.apk");
		bean.setSignMd5("00000000000000000000000000000000");
		bean.setVersion("1.1");
		// Starts the download directly with a bean whose MD5 cannot match the served file,
		// skipping the settings check.
		UpdateManager.updateNow(main, bean);
		runService();
		// The mismatched file is removed, and no installer activity is started.
		waitFor(() -> !APK.exists());
		assertNull(app().getNextStartedActivity());
	}

	@Test
	public void updateServiceRestartedWithoutItsIntentStops() {
		// the system starts a sticky service again with no intent after its process ended
		UpdateService s = Robolectric.buildService(UpdateService.class).create().get();
		// With a null intent the service has nothing to download, so it returns START_NOT_STICKY
		// and stops itself.
		assertEquals(Service.START_NOT_STICKY, s.onStartCommand(null, 0, 1));
		assertTrue(shadowOf(s).isStoppedBySelf());
	}

	@Test
	public void crashIsWrittenAndRestartScheduled() throws Exception {
		startApp();
		Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
		assertTrue(h instanceof LogHandler);
		SecurityManager old = System.getSecurityManager();
		// the handler ends with Process.killProcess (shadowed) and System.exit, which is refused here
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission p) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			// The SecurityException thrown from checkExit is the only way out, so reaching fail()
			// means System.exit was never called; the message carries the exit status, 2.
			h.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
			fail();
		} catch (SecurityException e) {
			assertEquals("exit 2", e.getMessage());
		} finally {
			System.setSecurityManager(old);
		}
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		boolean written = false;
		// Passes if any file in the error folder is a crash- report with the package name and the
		// exception text.
		for (File f : new File(GlobalData.TRACK_ERROR).listFiles()) {
			String s = new String(Files.readAllBytes(f.toPath()));
			written |= f.getName().startsWith("crash-") && s.contains("PACKAGENAME:com.taltevia.gui")
					&& s.contains("IllegalStateException: boom");
		}
		assertTrue(written);
		// The restart is an RTC_WAKEUP alarm whose PendingIntent opens SplashActivity.
		ScheduledAlarm a = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, a.type);
		assertEquals(SplashActivity.class.getName(),
				shadowOf(a.operation).getSavedIntent().getComponent().getClassName());
	}
}
