/*
 * Drives the app under Robolectric as Android would. launch starts MainActivity from its launcher
 * intent. runServices turns the service starts and stops that Robolectric records into real
 * service lifecycles, and await and awaitVersionCheck run the main looper while background work
 * finishes. overlay, tint and notificationText read what the user would see; the run test prints
 * it and saves a picture. The helpers are static so MainActivityTest shares them, and stopServices
 * must end each test.
 */
package com.netease.protecteyes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.abcehse.protefgsdeh.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Starts the app in Robolectric as Android would: ProtectEyesApp from the manifest, MainActivity
 * from the launcher, and each service that the app starts. Prints what the screen shows and writes
 * target/main-screen.png. Run: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	/**
	 * Controllers of the running services by class name; being static, the map outlives a test
	 * until stopServices clears it.
	 */
	static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

	/**
	 * Launches MainActivity as the launcher does and runs the services that it starts.
	 */
	public static ActivityController<MainActivity> launch() {
		Context app = RuntimeEnvironment.getApplication();
		// The manifest's launcher intent, so the activity starts with the same action and category
		// as from the home screen.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup runs create, start, postCreate, resume and visible, so the window is laid out
		// before the test reads it.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		runServices();
		return controller;
	}

	/**
	 * Android's part, which Robolectric only records: creates each service that the app starts once,
	 * hands it each intent, and destroys each one that the app stops.
	 */
	public static void runServices() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// getNextStartedService pops the recorded starts in order, so each intent is handled only
		// once.
		for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> controller = services.get(name);
			// A service that is already running gets only another onStartCommand and keeps its
			// state, as on Android.
			if (controller == null) {
				controller = Robolectric.buildService(serviceClass(name), intent).create();
				services.put(name, controller);
			}
			controller.withIntent(intent).startCommand(0, 0);
		}
		// Stops are handled after starts, so a service started and stopped in one batch is created
		// first and then destroyed.
		for (Intent intent; (intent = app.getNextStoppedService()) != null; ) {
			ServiceController<?> controller = services.remove(intent.getComponent().getClassName());
			if (controller != null) {
				controller.destroy();
			}
		}
		// Runs main-thread work that is already due, such as posted toasts; delayed messages stay
		// queued.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Class<? extends Service> serviceClass(String name) {
		try {
			// A started intent naming a class that is not on the classpath fails the run.
			return Class.forName(name).asSubclass(Service.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Ends the running services, as the end of the process does.
	 */
	public static void stopServices() {
		runServices();
		// The runServices call above settles pending starts and stops first; the cleared map then
		// lets the next launch create fresh services.
		for (ServiceController<?> controller : services.values()) {
			controller.destroy();
		}
		services.clear();
	}

	/**
	 * Runs the main thread until done holds, for at most 10 s.
	 */
	public static void await(BooleanSupplier done) throws InterruptedException {
		// 500 passes of 20 ms make the 10 s. When time runs out it returns without failing, so the
		// caller's assertions must catch a condition that never held.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			// The condition may wait on main-thread work such as the check's posted toast, so each
			// pass also runs the main looper.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Runs the services until the version check that they were handed has ended.
	 */
	public static void awaitVersionCheck() throws InterruptedException {
		runServices();
		// Needs a started check: after runServices its class name must be in services.
		String name = com.netease.protecteyes.update.CheckVersionService.class.getName();
		final ServiceController<?> check = services.get(name);
		// The check runs on the IntentService worker thread, so its end is polled; the service
		// stops itself once its queue is empty.
		await(() -> shadowOf(check.get()).isStoppedBySelf());
		// Destroyed here; the runServices after it handles whatever the check started.
		services.remove(name).destroy();
		runServices();
	}

	/**
	 * The filter's window over all apps, or null.
	 */
	public static View overlay() {
		// Matches only TYPE_APPLICATION_OVERLAY, the type ScreenFilter.open picks from Android O
		// on, and returns the first such window.
		for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
			int type = ((WindowManager.LayoutParams) window.getLayoutParams()).type;
			if (type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
				return window;
			}
		}
		return null;
	}

	public static int tint(View overlay) {
		// setBackgroundColor installs a ColorDrawable, so the cast holds for the filter's view;
		// the alpha sits in the top byte.
		return ((ColorDrawable) overlay.getBackground()).getColor();
	}

	/**
	 * The text of the filter's ongoing notification, as the status bar shows it.
	 */
	public static String notificationText() {
		Context app = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(nm).getNotification(com.netease.protecteyes.app.AppConstants.NOTIFICATION_ID);
		// Inflates the notification's RemoteViews, as the status bar would, to read its text view.
		View view = notification.contentView.apply(app, null);
		return ((TextView) view.findViewById(R.id.textvView_click_enable)).getText().toString();
	}

	@Test
	public void run() throws Exception {
		MainActivity main = launch().get();
		// The screen is read only after the check has ended, since the check may open the update
		// screen or show a toast.
		awaitVersionCheck();
		System.out.println("Main screen: seek bar at " + main.seekBar.getProgress() + " of " + main.seekBar.getMax()
				+ ", MIUI prompt " + (main.miuiPromptLayout.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
		View decor = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// NATIVE graphics mode makes this draw real pixels.
		decor.draw(canvas);
		View overlay = overlay();
		if (overlay != null) {
			System.out.printf("Overlay window over all apps: tint #%08x, %s%n", tint(overlay),
					overlay.getVisibility() == View.VISIBLE ? "shown" : "hidden");
			// The overlay is a separate window, so its tint is painted over the picture to show
			// what the user sees.
			canvas.drawColor(tint(overlay));
		}
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Notification: " + notificationText());
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (opened != null) {
			System.out.println("Opened: " + opened.getComponent().getShortClassName());
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		}
		System.out.println("Main screen picture: target/main-screen.png");
		stopServices();
	}
}
