/*
 * Posted with a one-second delay when the user picks Exit: it clears the app's running flag and
 * then kills this process.
 */
package com.netease.protecteyes;

import android.os.Process;

import com.netease.protecteyes.app.ProtectEyesApp;

/**
 * Run a second after the user chose Exit: ends the app's process.
 */
class ExitDelayTask implements Runnable {
	final MainActivityClickListener listener;

	ExitDelayTask(MainActivityClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		ProtectEyesApp.getInstance().setRunning(false);
		Process.killProcess(Process.myPid());
	}
}
