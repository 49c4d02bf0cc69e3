/*
 * Robolectric tests of the main screen, its settings popup and the exit. Each test drives the real
 * activity through Launch and checks what Android would see: overlay windows, saved preferences,
 * started activities and services, registered receivers, alarms and broadcasts. Services run only
 * when a test calls Launch.runServices, and tearDown stops them.
 */
package com.netease.protecteyes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.abcehse.protefgsdeh.R;
import com.netease.protecteyes.app.ProtectEyesApp;
import com.netease.protecteyes.receive.ConnectivityReceiver;
import com.netease.protecteyes.receive.ScreenOnAndOffReceiver;
import com.netease.protecteyes.service.ScreenService;
import com.netease.protecteyes.settings.BootStartSettings;
import com.netease.protecteyes.update.CheckVersionService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemProperties;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);

	@After
	public void tearDown() {
		// Launch.services is static and outlives a test, so each test must end its services, or
		// the next launch would reuse a controller from an old application.
		Launch.stopServices();
	}

	private static void tap(View view) {
		// DOWN and UP both go to (1, 1): HelpForClickCloseView acts only on UP and gets UP only
		// after consuming DOWN.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	private static View openPopup(MainActivity main) {
		main.findViewById(R.id.imageView_more).performClick();
		// Valid right after the click, until DismissListener sets settingPopup back to null.
		return main.settingPopup.getContentView();
	}

	private int checkImage(MainActivity main) {
		// The resource id the drawable was created from tells which checkbox image shows.
		return shadowOf(main.bootCheckImage.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void launchShowsTheMainScreenAndStartsTheFilterAndTheCheck() {
		// Saved before launch, so the seek bar must read it back from the settings.
		BootStartSettings.setProgress(app, 70);
		MainActivity main = Launch.launch().get();
		assertEquals(70, main.seekBar.getProgress());
		assertEquals(View.VISIBLE, main.findViewById(R.id.imageView_more).getVisibility());
		assertTrue(main.findViewById(R.id.helpForCloseView_bottom) instanceof com.netease.protecteyes.view.HelpForClickCloseView);
		// Robolectric's default maker does not match MiuiUtil, so the MIUI prompt stays hidden.
		assertEquals(View.GONE, main.miuiPromptLayout.getVisibility());
		assertTrue(ScreenService.isFilterEnabled());
		assertTrue(Launch.services.containsKey(CheckVersionService.class.getName()));
	}

	@Test
	public void seekBarChangesTheOverlayAtOnceAndIsKeptForTheNextLaunch() {
		MainActivity main = Launch.launch().get();
		// setProgress from code still reaches SeekBarListener, which ignores fromUser. Alpha is 80
		// * 192 / 100 = 153 here and 20 * 192 / 100 = 38 below.
		main.seekBar.setProgress(80);
		int strong = Launch.tint(Launch.overlay());
		main.seekBar.setProgress(20);
		int weak = Launch.tint(Launch.overlay());
		assertTrue(strong >>> 24 > weak >>> 24);
		// Ending the services removes the overlay; the relaunch must restore level 20 and the same
		// tint from the settings.
		Launch.stopServices();
		assertNull(Launch.overlay());

		main = Launch.launch().get();
		assertEquals(20, main.seekBar.getProgress());
		assertEquals(weak, Launch.tint(Launch.overlay()));
	}

	@Test
	public void tapOutsideThePanelClosesTheWindowAndKeepsTheFilter() {
		MainActivity main = Launch.launch().get();
		tap(main.findViewById(R.id.helpForCloseView_left));
		assertTrue(main.isFinishing());
		// CloseHelper only finishes the activity, so the filter must still be on.
		assertTrue(ScreenService.isFilterEnabled());
	}

	@Test
	public void popupFitsTheScreenAndATapOutsideDismissesIt() {
		MainActivity main = Launch.launch().get();
		View popup = openPopup(main);
		int margins = 2 * main.getResources().getDimensionPixelSize(R.dimen.setting_left_and_right_margin);
		// The popup spans the display width minus the margin on each side.
		assertEquals(main.getWindowManager().getDefaultDisplay().getWidth() - margins, main.settingPopup.getWidth());
		assertEquals(View.GONE, popup.findViewById(R.id.linearLayout_mi_ui_prompt_in_set).getVisibility());
		// A touch outside the popup dismisses it, and DismissListener then clears the field.
		popup.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
		assertNull(main.settingPopup);
	}

	@Test
	public void bootRowFlipsTheChoiceThatBootCompletedFollows() {
		MainActivity main = Launch.launch().get();
		// Ends the launch's filter and drains its recorded starts, so only the boot broadcast can
		// turn the filter back on and the final empty-queue check sees no earlier starts.
		Launch.stopServices();
		View popup = openPopup(main);
		assertEquals(R.drawable.eyes_popupview_checkbox_normal, checkImage(main));
		popup.findViewById(R.id.linearLayout_boot_completed_start).performClick();
		assertTrue(BootStartSettings.isBootStartEnabled(app));
		assertEquals(R.drawable.eyes_popupview_checkbox_select, checkImage(main));

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Delivers the broadcast to BootCompletedReceiver; runServices then runs the ScreenService
		// it started.
		shadowOf(Looper.getMainLooper()).idle();
		Launch.runServices();
		assertTrue(ScreenService.isFilterEnabled());
		Launch.stopServices();

		popup.findViewById(R.id.linearLayout_boot_completed_start).performClick();
		assertFalse(BootStartSettings.isBootStartEnabled(app));
		assertEquals(R.drawable.eyes_popupview_checkbox_normal, checkImage(main));
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// With boot start off, the receiver must start nothing.
		assertNull(shadowApp.getNextStartedService());
	}

	@Test
	public void tipsRowOpensItsPage() {
		MainActivity main = Launch.launch().get();
		openPopup(main).findViewById(R.id.linearLayout_good_way_for_protect_eyes).performClick();
		Intent browser = shadowApp.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString().endsWith("/easyeye_tips.html"));
	}

	@Test
	public void miuiPromptOpensTheDetailsSettingsAndStaysClosed() {
		ShadowBuild.setManufacturer("Xiaomi");
		// With the version property set, the prompt asks for the floating window permission and
		// opens the app's details settings.
		ShadowSystemProperties.override("ro.miui.ui.version.name", "V12");
		MainActivity main = Launch.launch().get();
		assertEquals(View.VISIBLE, main.miuiPromptLayout.getVisibility());
		TextView text = main.findViewById(R.id.textView_mi_ui_prompt);
		assertEquals(app.getString(R.string.miui_user_need_open_float_window), text.getText().toString());
		main.miuiPromptLayout.performClick();
		Intent details = shadowApp.getNextStartedActivity();
		assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.getAction());
		assertEquals("package:" + app.getPackageName(), details.getDataString());

		openPopup(main).findViewById(R.id.linearLayout_mi_ui_prompt_in_set).performClick();
		assertTrue(shadowApp.getNextStartedActivity().getDataString().endsWith("/easyeye_miui.html"));

		// Closing the prompt is saved, so a new launch keeps it hidden.
		main.findViewById(R.id.imageView_close_prompt).performClick();
		assertEquals(View.GONE, main.miuiPromptLayout.getVisibility());
		assertEquals(View.GONE, Launch.launch().get().miuiPromptLayout.getVisibility());
	}

	@Test
	public void miuiPromptWithoutThePropertyOpensTheHelpPage() {
		ShadowBuild.setManufacturer("Xiaomi");
		// Without the property, getSystemProperty returns "" and the prompt shows the help text
		// and page instead.
		MainActivity main = Launch.launch().get();
		TextView text = main.findViewById(R.id.textView_mi_ui_prompt);
		assertEquals(app.getString(R.string.how_to_use_it_for_mi_ui_user), text.getText().toString());
		main.miuiPromptLayout.performClick();
		assertTrue(shadowApp.getNextStartedActivity().getDataString().endsWith("/easyeye_miui.html"));
	}

	@Test
	public void newVersionMarkShowsOnlyForANewerSavedVersion() {
		MainActivity main = Launch.launch().get();
		assertEquals(View.GONE, openPopup(main).findViewById(R.id.imageView_new_version).getVisibility());
		// Each dismissal lets the next openPopup build a new popup that reads the saved offer
		// again.
		main.settingPopup.dismiss();
		// "1.9" with expv 9 compares as 1.9.9 and must not count as newer than the installed
		// version; "2.0" with expv 1 compares as 2.0.1 and must.
		BootStartSettings.setNewVersionInfo(app, "1.9", 9);
		assertEquals(View.GONE, openPopup(main).findViewById(R.id.imageView_new_version).getVisibility());
		main.settingPopup.dismiss();
		BootStartSettings.setNewVersionInfo(app, "2.0", 1);
		assertEquals(View.VISIBLE, openPopup(main).findViewById(R.id.imageView_new_version).getVisibility());
	}

	@Test
	public void exitStopsEverythingAndEndsTheProcessASecondLater() {
		MainActivity main = Launch.launch().get();
		openPopup(main).findViewById(R.id.linearLayout_exit).performClick();
		assertNull(main.settingPopup);
		assertTrue(main.isFinishing());
		// Runs the stops that exit requested; the overlay must be gone afterwards.
		Launch.runServices();
		assertNull(Launch.overlay());
		for (ShadowApplication.Wrapper receiver : shadowApp.getRegisteredReceivers()) {
			assertFalse(receiver.getBroadcastReceiver() instanceof ScreenOnAndOffReceiver);
			assertFalse(receiver.getBroadcastReceiver() instanceof ConnectivityReceiver);
		}
		// No alarm may remain scheduled after exit.
		assertTrue(shadowOf(app.getSystemService(android.app.AlarmManager.class)).getScheduledAlarms().isEmpty());
		// The last broadcast sent must be the close action.
		assertEquals("android.com.netease.protecteyes.action.send.close",
				shadowApp.getBroadcastIntents().get(shadowApp.getBroadcastIntents().size() - 1).getAction());
		// The kill is delayed: nothing is killed until the main looper has run for 1 s, when
		// ExitDelayTask clears the running flag and ends the process.
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(ProtectEyesApp.getInstance().isRunning());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
