/*
 * Boot receiver: when the system reports boot completed and the user turned on boot start, it
 * starts ScreenService. Other actions, or boot start turned off, do nothing.
 */
package com.netease.protecteyes.receive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.netease.protecteyes.service.ScreenService;
import com.netease.protecteyes.settings.BootStartSettings;

/**
 * Starts the filter at boot when the user chose so.
 */
public class BootCompletedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
				&& BootStartSettings.isBootStartEnabled(context)) {
			ScreenService.startWithUpdate(context, true);
		}
	}
}
