/*
 * Plain stand-in for the statistics SDK's heartbeat receiver, fired by ScreenService's alarm:
 * it only logs the beat.
 */
package com.netease.stat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class HeartBeatAlarm extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("HeartBeatAlarm", "heartbeat");
	}
}
