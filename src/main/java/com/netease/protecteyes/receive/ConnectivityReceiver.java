/*
 * Runs a silent version check when a network is connected. The sticky broadcast that arrives on
 * registering is skipped, so registering alone never starts a check, and a lost connection does
 * nothing.
 */
package com.netease.protecteyes.receive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.netease.protecteyes.update.CheckVersionService;
import com.netease.protecteyes.update.HttpDownloader;

/**
 * Checks silently for a new version when the network comes back; the state that registering
 * it hands on is no change.
 */
public class ConnectivityReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (!isInitialStickyBroadcast() && HttpDownloader.isNetworkAvailable(context)) {
			CheckVersionService.start(context, false);
		}
	}
}
