/*
 * Robolectric tests that run the app's update flow end to end against a local UpdateServer: the
 * version check, the offer screen PRISActivityUpdate, the package download with resume and MD5
 * check, and the error dialogs. setUp writes a seeded package and an offer into a temporary folder
 * and starts the server on the port of the app's check URL. It also sets mounted storage, ample
 * free space and a connected Wi-Fi network, and each test changes one of these to reach a branch.
 * The helpers chain: checkedOffer runs the check and returns the activity intent it started, open
 * builds the screen from that intent, and yes presses Yes and waits for the installer or the alert
 * view.
 */
package com.netease.protecteyes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.abcehse.protefgsdeh.R;
import com.netease.protecteyes.service.ScreenService;
import com.netease.protecteyes.settings.BootStartSettings;
import com.netease.protecteyes.update.CheckVersionService;
import com.netease.protecteyes.util.BrowserLauncher;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import update.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);
	/**
	 * Reference bytes of the served package; assertInstalled compares every downloaded file with
	 * them, so a wrongly resumed or truncated download fails the test.
	 */
	private final byte[] apkData = new byte[100000];
	private File folder;
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		folder = temp.newFolder();
		// Seed 1 makes the 100000 bytes, and so the server's size and MD5, the same on every run.
		new Random(1).nextBytes(apkData);
		Files.write(new File(folder, "protecteyes-2.0.apk").toPath(), apkData);
		// Version 2.0 with expv 1 counts as newer per isNewVersion("2.0", 1), so the check opens
		// the update screen by default.
		offer("2.0", 1);
		// The port comes from the app's own check URL so its requests reach this server; the
		// offer's location is built from the request's Host header, so downloads go to the same
		// server.
		server = UpdateServer.start(Uri.parse(app.getString(R.string.update_check_url)).getPort(), folder);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// 1000 free and available blocks give enough room; errorsShowTheirDialogsOrTheAlertView
		// drops them to 10 to reach the no-space dialog.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
		setNetwork(true);
	}

	@After
	public void tearDown() {
		server.stop(0);
		Launch.stopServices();
	}

	private void setNetwork(boolean connected) {
		// A null active network is how the disconnected case is shown to the app.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(connected
				? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
						true, NetworkInfo.State.CONNECTED)
				: null);
	}

	private void offer(String version, int expv) throws Exception {
		// The bugfix value holds two items split on '|' by the server; the first test looks for
		// the second one, "Fix two".
		Files.write(new File(folder, "offer.properties").toPath(),
				("version=" + version + "\nexpv=" + expv + "\nfunction=A stronger filter\nbugfix=Fix one|Fix two\n").getBytes());
	}

	private Intent checkedOffer() throws Exception {
		CheckVersionService.start(app, false);
		Launch.awaitVersionCheck();
		// Null when the check started no activity, as with an offer that is not newer.
		return shadowApp.getNextStartedActivity();
	}

	private PRISActivityUpdate open(Intent offer) {
		return Robolectric.buildActivity(PRISActivityUpdate.class, offer).setup().get();
	}

	/**
	 * Presses Yes and runs the download until the installer opens or the alert view shows.
	 */
	private Intent yes(PRISActivityUpdate screen) throws Exception {
		pressYes(screen);
		// The wait ends on either outcome; peek leaves the installer intent queued for the
		// getNextStartedActivity below, which gives null when only the alert view appeared.
		Launch.await(() -> shadowApp.peekNextStartedActivity() != null || screen.findViewById(R.id.alert_msg) != null);
		return shadowApp.getNextStartedActivity();
	}

	private void pressYes(PRISActivityUpdate screen) {
		screen.findViewById(R.id.update_confirm_yes).performClick();
		// Runs the UI work the click posted, so any dialog exists before the caller looks for it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertAlertView(PRISActivityUpdate screen, int message) {
		TextView alert = screen.findViewById(R.id.alert_msg);
		assertEquals(app.getString(message), alert.getText().toString());
	}

	private void assertInstalled(Intent installer, PRISActivityUpdate screen) throws Exception {
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// The installer must point at the screen's own package path, and that file must match
		// apkData byte for byte.
		assertEquals(screen.packagePath, installer.getData().getPath());
		assertArrayEquals(apkData, Files.readAllBytes(new File(screen.packagePath).toPath()));
	}

	private String clickOkOnDialog(PRISActivityUpdate screen) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(dialog).getMessage().toString();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Dismissing a dialog must leave No clickable again; the no-space case checks that it was
		// disabled while the dialog showed.
		assertTrue(screen.findViewById(R.id.update_confirm_no).isEnabled());
		return message;
	}

	@Test
	public void networkBackChecksSilentlyAndOpensTheUpdateScreenForANewerVersion() throws Exception {
		ScreenService.startWithUpdate(app, true);
		Launch.runServices();
		// A connectivity broadcast to the running service starts a silent check, with no toast,
		// that stores the offer's version and expv.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		Launch.awaitVersionCheck();
		assertArrayEquals(new String[] { "2.0", "1" }, BootStartSettings.getNewVersionInfo(app));
		PRISActivityUpdate screen = open(shadowApp.getNextStartedActivity());
		String info = ((TextView) screen.findViewById(R.id.update_confirm_info)).getText().toString();
		// With version 2.0 and expv 1 the screen shows "2.0.1", along with the formatted size of
		// the 100000 bytes and the offer's text items.
		for (String shown : new String[] { "2.0.1", BrowserLauncher.formatSize(apkData.length), "A stronger filter", "Fix two" }) {
			assertTrue(info, info.contains(shown));
		}
		screen.findViewById(R.id.update_confirm_no).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void checkOfTheSameVersionOpensNothingAndTheManualCheckSaysSoOrThatItFailed() throws Exception {
		// expv 0 makes the offer equal to the installed version (isNewVersion("2.0", 0) is false),
		// so the check opens no screen.
		offer("2.0", 0);
		MainActivity main = Launch.launch().get();
		Launch.awaitVersionCheck();
		assertNull(shadowApp.getNextStartedActivity());
		main.findViewById(R.id.imageView_more).performClick();
		View row = main.settingPopup.getContentView().findViewById(R.id.linearLayout_check_update);
		row.performClick();
		Launch.awaitVersionCheck();
		assertEquals(app.getString(R.string.already_newest_version), ShadowToast.getTextOfLatestToast());
		// With the server down, the same manual check must end in the failure toast instead of the
		// up-to-date toast.
		server.stop(0);
		row.performClick();
		Launch.awaitVersionCheck();
		assertEquals(app.getString(R.string.check_version_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void yesDownloadsAndInstallsAndASecondYesSkipsTheDownload() throws Exception {
		Intent offer = checkedOffer();
		PRISActivityUpdate screen = open(offer);
		assertInstalled(yes(screen), screen);
		// The server is stopped, so the second install can only succeed from the complete file the
		// first Yes left on disk, which the toast confirms.
		server.stop(0);
		screen = open(offer);
		assertInstalled(yes(screen), screen);
		assertEquals(app.getString(R.string.package_already_exist_install_directly), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void partialFileResumesFromItsLengthAndAWrongMd5EndsInTheAlertView() throws Exception {
		Intent offer = checkedOffer();
		PRISActivityUpdate screen = open(offer);
		new File(screen.packagePath).getParentFile().mkdirs();
		// A 30000-byte prefix makes the download resume with "Range: bytes=30000-"; the server's
		// 206 supplies the other 70000 bytes and the result equals apkData.
		Files.write(new File(screen.packagePath).toPath(), Arrays.copyOf(apkData, 30000));
		assertInstalled(yes(screen), screen);

		screen = open(offer);
		// 30000 zero bytes resume to a file of the right length but wrong MD5, which must end in
		// the alert view with the file deleted.
		Files.write(new File(screen.packagePath).toPath(), new byte[30000]);
		assertNull(yes(screen));
		assertAlertView(screen, R.string.sd_card_save_failed_install_cancel);
		assertFalse(new File(screen.packagePath).exists());
	}

	@Test
	public void partialFileThatTheServerRefusesIsDownloadedAgainFromTheStart() throws Exception {
		// Claiming 105000 bytes makes the full 100000-byte local file look partial; its resume
		// offset is past the end, the server answers 416, and the app must fetch from byte 0.
		Intent offer = checkedOffer().putExtra("size", String.valueOf(apkData.length + 5000));
		PRISActivityUpdate screen = open(offer);
		new File(screen.packagePath).getParentFile().mkdirs();
		Files.write(new File(screen.packagePath).toPath(), new byte[apkData.length]);
		assertInstalled(yes(screen), screen);
	}

	@Test
	public void errorsShowTheirDialogsOrTheAlertView() throws Exception {
		Intent offer = checkedOffer();
		PRISActivityUpdate screen = open(offer);
		// Each of the three errors is set up alone and undone before the next, so each Yes reaches
		// exactly one dialog.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		pressYes(screen);
		assertEquals(app.getString(R.string.no_sd_card_update_failed), clickOkOnDialog(screen));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		setNetwork(false);
		pressYes(screen);
		assertEquals(app.getString(R.string.net_disconnected_retry_later), clickOkOnDialog(screen));
		setNetwork(true);
		// 10 free blocks out of 1000 is too little room for the package.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 10, 10);
		pressYes(screen);
		assertFalse(screen.findViewById(R.id.update_confirm_no).isEnabled());
		assertEquals(app.getString(R.string.sd_card_not_enough_space), clickOkOnDialog(screen));

		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
		// The changed location gives a 404 from the server, a download failure shown in the alert
		// view and not in a dialog.
		screen = open(offer.putExtra("location", offer.getStringExtra("location") + ".missing"));
		assertNull(yes(screen));
		assertAlertView(screen, R.string.download_fail_retry_later);
	}

	@Test
	public void startUpdateFetchesTheOfferAndAnIntentWithoutItToastsAndCloses() throws Exception {
		// Fetches the offer itself and opens the screen with it, without a prior checkedOffer.
		PRISActivityUpdate.startUpdate(app, "protecteyes", 21);
		Launch.awaitVersionCheck();
		PRISActivityUpdate screen = open(shadowApp.getNextStartedActivity());
		assertFalse(screen.isFinishing());
		assertInstalled(yes(screen), screen);

		// An intent holding only the name has no offer to show, so the screen toasts and finishes.
		screen = open(new Intent(app, PRISActivityUpdate.class).putExtra("name", "protecteyes"));
		assertEquals(app.getString(R.string.unable_to_fetch_new_package), ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void isNewVersionComparesTheOfferNumberByNumber() {
		assertTrue(BrowserLauncher.isNewVersion("2.0", 1));
		assertTrue(BrowserLauncher.isNewVersion("2.1 beta", 0));
		// "10.0" counting as newer shows the parts are compared as numbers; compared as text, "10"
		// sorts before "2".
		assertTrue(BrowserLauncher.isNewVersion("10.0", 0));
		assertFalse(BrowserLauncher.isNewVersion("2.0", 0));
		assertFalse(BrowserLauncher.isNewVersion("1.9", 9));
	}
}
