/*
 * Turns ScreenService's refresh timer off when the screen goes off and back on when it comes on,
 * so the timer does no work while the screen is dark; other actions are ignored.
 */
package com.netease.protecteyes.receive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.netease.protecteyes.service.ScreenService;

/**
 * Stops the refresh timer while the screen is off and starts it when the screen is on.
 */
public class ScreenOnAndOffReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			ScreenService.controlTimer(context, false);
		} else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
			ScreenService.controlTimer(context, true);
		}
	}
}
