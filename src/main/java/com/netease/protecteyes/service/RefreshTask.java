/*
 * Timer task: on each tick it passes the service's current running state to
 * ScreenService.startFromCheck.
 */
package com.netease.protecteyes.service;

import android.content.Context;

import java.util.TimerTask;

/**
 * Run by ScreenService's timer: re-applies the running state. Being a check, it never reopens a
 * filter that the user stopped and never touches the timer.
 */
class RefreshTask extends TimerTask {
	private final Context context;

	RefreshTask(ScreenService service, Context context) {
		this.context = context;
	}

	@Override
	public void run() {
		ScreenService.startFromCheck(context, ScreenService.isRunning());
	}
}
