/*
 * Robolectric tests of ScreenService's filter overlay and its services. Starting the filter adds a
 * tinted overlay window that touches pass through, together with a notification, screen and
 * connectivity receivers and a heartbeat alarm. Clicks on the notification toggle the filter and
 * broadcast the new state, and screen off and on stop and restart the refresh ticks. RefreshTask
 * must keep a filter that was switched off, and an external start must reach MainActivity through
 * DAActivity. Services are started through Launch.runServices and stopped in tearDown, so no state
 * carries over between tests.
 */
package com.netease.protecteyes.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.netease.protecteyes.DAActivity;
import com.netease.protecteyes.Launch;
import com.netease.protecteyes.MainActivity;
import com.netease.protecteyes.app.AppConstants;
import com.netease.protecteyes.settings.BootStartSettings;
import com.netease.stat.HeartBeatAlarm;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class ScreenServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);

	@After
	public void tearDown() {
		Launch.stopServices();
	}

	private void startFilter() {
		ScreenService.startWithUpdate(app, true);
		Launch.runServices();
	}

	private String lastBroadcast() {
		// Only the action of the most recent broadcast counts; earlier ones stay in the list.
		return shadowApp.getBroadcastIntents().get(shadowApp.getBroadcastIntents().size() - 1).getAction();
	}

	private void clickNotification() throws Exception {
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		shadowOf(nm).getNotification(AppConstants.NOTIFICATION_ID).contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		// The content intent restarts the service, so the queued services must run again before
		// the overlay state is checked.
		Launch.runServices();
	}

	/**
	 * Takes the started services off the queue; true when a refresh tick was among them.
	 */
	private boolean refreshTicked() {
		boolean ticked = false;
		// Drains the whole queue so later calls see only services started after this one; the
		// fromCheck extra marks a refresh tick.
		for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; ) {
			ticked |= intent.getBooleanExtra("fromCheck", false);
		}
		return ticked;
	}

	@Test
	public void filterOnOpensTheTintedOverlayWithItsNotificationReceiversAndAlarm() {
		BootStartSettings.setProgress(app, 50);
		startFilter();
		View overlay = Launch.overlay();
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
		assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params.width);
		assertTrue((params.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
		assertTrue((params.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);
		// Progress 50 gives alpha 50 * 0xc0 / 100 = 96, read as the tint's top byte; the unsigned
		// shift keeps it positive.
		assertEquals(50 * 0xc0 / 100, Launch.tint(overlay) >>> 24);
		assertTrue(Launch.notificationText().endsWith("click to disable"));
		assertTrue(shadowApp.hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
		assertTrue(shadowApp.hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
		AlarmManager alarms = app.getSystemService(AlarmManager.class);
		// The next scheduled alarm's PendingIntent must target HeartBeatAlarm.
		assertEquals(HeartBeatAlarm.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation)
				.getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void notificationClickTurnsTheFilterOffAndOn() throws Exception {
		startFilter();
		clickNotification();
		assertEquals(View.GONE, Launch.overlay().getVisibility());
		assertFalse(ScreenService.isRunning());
		assertTrue(Launch.notificationText().endsWith("click to enable"));
		assertEquals("android.com.netease.protecteyes.action.send.close", lastBroadcast());
		clickNotification();
		assertEquals(View.VISIBLE, Launch.overlay().getVisibility());
		assertTrue(Launch.notificationText().endsWith("click to disable"));
		assertEquals("android.com.netease.protecteyes.action.send.start", lastBroadcast());
	}

	@Test
	public void screenOffStopsTheRefreshTimerAndScreenOnStartsIt() throws Exception {
		startFilter();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		Launch.runServices();
		// Discards the services started so far, so the check after the sleep counts only ticks
		// that fired while the screen was off.
		refreshTicked();
		// The refresh timer runs in real time, so the test must really wait; no tick may arrive in
		// 2.5 seconds.
		Thread.sleep(2500);
		assertFalse(refreshTicked());
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		Launch.runServices();
		// Waits in real time for the first tick after screen on, since it comes from the timer and
		// not from the looper.
		Launch.await(() -> shadowApp.peekNextStartedService() != null);
		assertTrue(refreshTicked());
	}

	@Test
	public void refreshTickReappliesTheRunningStateButNeverReopensAStoppedFilter() {
		startFilter();
		ScreenService.filter.disable();
		// The service is still running, so a refresh tick must switch the disabled filter back on.
		new RefreshTask(null, app).run();
		Launch.runServices();
		assertTrue(ScreenService.isFilterEnabled());

		// Once the service is stopped, neither a refresh tick nor a start from the check may
		// reopen the filter.
		ScreenService.startWithUpdate(app, false);
		Launch.runServices();
		new RefreshTask(null, app).run();
		Launch.runServices();
		assertFalse(ScreenService.isFilterEnabled());
		ScreenService.startFromCheck(app, true);
		Launch.runServices();
		assertFalse(ScreenService.isFilterEnabled());
	}

	@Test
	public void externalStartOpensTheMainScreenThroughDAActivity() {
		ScreenService.startWithUpdate(app, true);
		Intent intent = shadowApp.getNextStartedService();
		// startWithUpdate queues exactly one service intent; it is taken off the queue and sent
		// again with the external flag.
		assertNull(shadowApp.getNextStartedService());
		app.startService(intent.putExtra("external", true));
		Launch.runServices();
		Intent da = shadowApp.getNextStartedActivity();
		assertEquals(DAActivity.class.getName(), da.getComponent().getClassName());
		// A service has no task of its own, so Android needs FLAG_ACTIVITY_NEW_TASK to start an
		// activity from it.
		assertTrue((da.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		DAActivity activity = Robolectric.buildActivity(DAActivity.class, da).setup().get();
		// DAActivity finishes at once and only passes the user on to MainActivity.
		assertTrue(activity.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertNotNull(Launch.overlay());
	}
}
