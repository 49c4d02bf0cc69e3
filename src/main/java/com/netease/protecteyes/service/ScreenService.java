/*
 * Runs a foreground service that switches a screen filter on or off according to the extras of
 * each start intent, and keeps its ongoing notification in step with that state. The static
 * helpers build those intents, and onStartCommand routes on them. The filter and the running flag
 * are static, so other components can read the live state and change the level through static
 * methods. onCreate registers screen and connectivity receivers; onDestroy unregisters them,
 * closes the filter, stops the timer and the alarm, and broadcasts the close action.
 */
package com.netease.protecteyes.service;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.abcehse.protefgsdeh.R;
import com.netease.protecteyes.DAActivity;
import com.netease.protecteyes.MainActivity;
import com.netease.protecteyes.app.AppConstants;
import com.netease.protecteyes.app.ProtectEyesApp;
import com.netease.protecteyes.receive.ConnectivityReceiver;
import com.netease.protecteyes.receive.ScreenOnAndOffReceiver;
import com.netease.protecteyes.settings.BootStartSettings;
import com.netease.stat.HeartBeatAlarm;

import java.util.List;
import java.util.Timer;

public class ScreenService extends Service {

	private ScreenOnAndOffReceiver screenReceiver;
	private ConnectivityReceiver connectivityReceiver;
	private Timer timer;
	private RefreshTask timerTask;
	private Notification notification;
	/**
	 * Set only by update intents that lack "fromCheck". Check intents read it to decide whether to
	 * touch the filter at all.
	 */
	private static boolean running;
	/**
	 * Created on the first enable and shared by every caller of the static methods. onDestroy
	 * closes it and resets it to null, so the next service instance builds a fresh one.
	 */
	static ScreenFilter filter;

	/**
	 * The interval to perform the timer task
	 */
	private static final long TIMER_PERIOD = 1000 * 2;

	/**
	 * 心跳间隔，半个小时
	 */
	private static final long HEART_BEAT_PERIOD = 1000 * 60 * 30;
	/**
	 * Null means no heartbeat alarm is scheduled from this instance; startHeartBeat uses this as
	 * its guard.
	 */
	PendingIntent heartBeatIntent;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service cannot be bound, only started.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The first notification is built with enabled false. It shows the "click to disable"
		// text, and tapping it sends update=false.
		startForeground(AppConstants.NOTIFICATION_ID,
				buildNotification(false));

		// 开屏/关屏 广播接收器
		IntentFilter filterScreenChange;
		screenReceiver = new ScreenOnAndOffReceiver();
		filterScreenChange = new IntentFilter();
		filterScreenChange.addAction(Intent.ACTION_SCREEN_ON);
		filterScreenChange.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(screenReceiver, filterScreenChange);
		// 网络变化监听器
		IntentFilter filterConnectivityChange;
		connectivityReceiver = new ConnectivityReceiver();
		filterConnectivityChange = new IntentFilter();
		filterConnectivityChange
				.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(connectivityReceiver, filterConnectivityChange);
	}

	@SuppressWarnings("deprecation")
	private Notification buildNotification(boolean enabled) {
		notification = new Notification();
		notification.icon = R.drawable.ic_notification;
		notification.flags |= Notification.FLAG_ONGOING_EVENT;

		int layoutViewId = R.layout.setting_notification_layout;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			layoutViewId = R.layout.setting_notification_layout_v9;
		}

		// Setting RemoteView on Title Notification
		RemoteViews contentViews = new RemoteViews(ProtectEyesApp.getInstance()
				.getPackageName(), layoutViewId);
		notification.contentView = contentViews;

		// This must run after contentView is assigned, because it writes text into that view.
		updateNotification(enabled);
		// for API 11+
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			PendingIntent clickEnableIntent = PendingIntent.getActivity(
					ProtectEyesApp.getInstance(), 0, MainActivity
							.createIntent(ProtectEyesApp.getInstance()),
					PendingIntent.FLAG_UPDATE_CURRENT);
			notification.contentView.setOnClickPendingIntent(
					R.id.imageView_set, clickEnableIntent);
		}
		return notification;
	}

	/**
	 * Here enabled true means the filter is now off, so a tap must turn it on. For example,
	 * sendCloseState passes true: the view shows the click_enable text, and the content intent
	 * carries update=true, which onStartCommand treats as an enable.
	 */
	private void updateNotification(boolean enabled) {
		CharSequence text ;CharSequence tickerText;
		if (enabled) { // 停止改为开启
			text = getText(R.string.setting_notification_click_enable);
			tickerText = getText(R.string.easyeye_already_closed);
		} else {// 开启改为停止
			text = getText(R.string.setting_notification_click_disable);
			tickerText = getText(R.string.easyeye_already_started);
		}
		notification.tickerText = tickerText;
		notification.contentView.setTextViewText(R.id.textvView_click_enable,
				text);
		// The extras do not take part in PendingIntent matching. With request code 0 and
		// FLAG_UPDATE_CURRENT, each call replaces the "update" extra of the same PendingIntent.
		PendingIntent clickEnableIntent = PendingIntent
				.getService(
						this,
						0,
						createIntent(this, enabled),
						PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentIntent = clickEnableIntent;

		// for API 11+
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			PendingIntent clickSettingIntent = PendingIntent.getActivity(
					ProtectEyesApp.getInstance(), 0, MainActivity
							.createIntent(ProtectEyesApp.getInstance()),
					PendingIntent.FLAG_UPDATE_CURRENT);
			notification.contentView.setOnClickPendingIntent(
					R.id.imageView_set, clickSettingIntent);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Each receiver is unregistered only if it is still set, and the field is then cleared.
		if (screenReceiver != null) {
			unregisterReceiver(screenReceiver);
			screenReceiver = null;
		}
		if (connectivityReceiver != null) {
			unregisterReceiver(connectivityReceiver);
			connectivityReceiver = null;
		}

		if (filter != null) {
			filter.close();
			filter = null;
		}
		stopTimer();
		stopHeartBeat();
		// This uses the same action as sendCloseState, so listeners see the filter as closed when
		// the service stops.
		sendBroadcast(new Intent("android.com.netease.protecteyes.action.send.close"));

	}

	public static Intent createIntent(Context context, boolean update) {
		Intent newIntent = new Intent(context, ScreenService.class);
		newIntent.putExtra("update", update);
		return newIntent;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// A sticky restart can deliver a null intent. In that case nothing changes, and the method
		// only returns START_STICKY.
		if (intent != null) {
			// Timer-control intents touch only the timer. They leave running, the filter, the
			// heartbeat and the notification alone.
			if (intent.getBooleanExtra("isControlTimer", false)) {
				if (intent.getBooleanExtra("isStart", false)) {
					startTimer();
				} else {
					stopTimer();
				}
			} else {
				startHeartBeat();
				// A missing "update" extra counts as true, which means enable.
				boolean update = intent.getBooleanExtra("update", true);// false表示停止
				boolean external = intent.getBooleanExtra("external", false);
				boolean fromCheck = intent.getBooleanExtra("fromCheck", false);
				if (update && external) {
					DAActivity.launch(this);
				}

				// Check intents leave the timer and the running flag as they are.
				if (update && !fromCheck) {
					startTimer();
					running = true;
				} else if (!update && !fromCheck) {
					stopTimer();
					running = false;
				}

				// The filter changes unless a check intent arrives while the service is not
				// running. Trace: startFromCheck(ctx, true) with running false does nothing here.
				// With running true, the filter is enabled and the start state is sent.
				if (!(fromCheck && !running)) {
					if (update == false) {
						if (filter != null && filter.isEnabled()) {
							filter.disable();
						}
						sendCloseState();
					} else {
						// The first enable creates and opens the filter and applies the stored
						// level. Later enables only re-enable it and keep the level it already
						// has.
						if (filter == null) {
							filter = new ScreenFilter(getApplicationContext());
							filter.open();
							int level = BootStartSettings.getFilterLevel(this);
							filter.setLevel(level);
						} else if (!filter.isEnabled()) {
							filter.enable();
						}

						sendStartState();
					}
				}
			}
		}
		return Service.START_STICKY;
	}

	/**
	 * Returns the class name of the top activity in the first running task. get(0) throws if the
	 * returned list is empty.
	 */
	private String getTopActivityName(Context context) {
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningTaskInfo> runningTaskInfos = activityManager
				.getRunningTasks(1);
		String strTopActivityName = runningTaskInfos.get(0).topActivity
				.getClassName();
		return strTopActivityName;
	}

	/**
	 * With no filter yet, the level is dropped. The stored level is read only when a filter is
	 * created in onStartCommand.
	 */
	public static void setFilterLevel(int level) {
		if (filter != null)
			filter.setLevel(level);
	}

	public static void stop(Context context) {
		context.stopService(new Intent(context, ScreenService.class));
	}

	/**
	 * Sends an update intent marked as a check, so it goes through the running guard in
	 * onStartCommand.
	 */
	public static void startFromCheck(Context context, boolean value) {
		Intent newIntent = new Intent(context, ScreenService.class);
		newIntent.putExtra("update", value);
		newIntent.putExtra("fromCheck", true);
		context.startService(newIntent);
	}

	public static void startWithUpdate(Context context, boolean value) {
		Intent newIntent = new Intent(context, ScreenService.class);
		newIntent.putExtra("update", value);
		context.startService(newIntent);
	}

	/**
	 * Returns false until a filter has been created.
	 */
	public static boolean isFilterEnabled() {
		return filter != null ? filter.isEnabled() : false;
	}

	public static boolean isRunning() {
		return running;
	}

	/**
	 * Reposting under the same id replaces the foreground notification. After this call it offers
	 * to enable the filter.
	 */
	private void sendCloseState() {
		sendBroadcast(new Intent("android.com.netease.protecteyes.action.send.close"));
		NotificationManager nm = (NotificationManager) ProtectEyesApp.getInstance()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		updateNotification(true);
		nm.notify(AppConstants.NOTIFICATION_ID, notification);

	}

	private void sendStartState() {
		sendBroadcast(new Intent("android.com.netease.protecteyes.action.send.start"));
		NotificationManager nm = (NotificationManager) ProtectEyesApp.getInstance()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		updateNotification(false);
		nm.notify(AppConstants.NOTIFICATION_ID, notification);
	}

	public static void controlTimer(Context context, boolean isStart) {
		Intent newIntent = new Intent(context, ScreenService.class);
		newIntent.putExtra("isControlTimer", true);
		newIntent.putExtra("isStart", isStart);
		context.startService(newIntent);
	}

	/**
	 * If a timer already exists, this does nothing. Otherwise the task runs at once and then every
	 * TIMER_PERIOD (2000 ms).
	 */
	private void startTimer() {
		if (timer == null) {
			timerTask = new RefreshTask(this, this);
			timer = new Timer();
			timer.scheduleAtFixedRate(timerTask, 0, TIMER_PERIOD);
		}
	}

	/**
	 * Both the timer and the task are cancelled and set to null, so startTimer builds new ones. A
	 * cancelled java.util.Timer cannot schedule again.
	 */
	private void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
			timerTask.cancel();
			timerTask = null;
		}
	}

	/**
	 * Called on every non-timer intent, but the alarm is scheduled only once. It fires now and
	 * then every 1000*60*30 = 1,800,000 ms, and RTC_WAKEUP wakes the device for it.
	 */
	private void startHeartBeat() {
		if (heartBeatIntent == null) {
			Intent intent = new Intent(this, HeartBeatAlarm.class);
			heartBeatIntent = PendingIntent
					.getBroadcast(this, 0, intent, 0);
			AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis(), HEART_BEAT_PERIOD,
					heartBeatIntent);
		}
	}

	/**
	 * The cancel matches the same PendingIntent. Clearing the field lets a later startHeartBeat
	 * schedule the alarm again.
	 */
	private void stopHeartBeat() {
		if (heartBeatIntent != null) {
			AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
			alarmManager.cancel(heartBeatIntent);
			heartBeatIntent=null;
		}
	}
}
