/*
 * Application subclass that holds process-wide flags. onCreate stores the instance that
 * getInstance returns, so getInstance gives null until the application is created. running starts
 * true, and ExitDelayTask clears it just before it kills the process.
 */
package com.netease.protecteyes.app;

import android.app.Application;

public class ProtectEyesApp extends Application {

	private static ProtectEyesApp instance;
	/**
	 * True until the user exits; a running download stops when it turns false.
	 */
	private boolean running = true;
	private boolean updating;
	private boolean downloading;

	public static ProtectEyesApp getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public void setUpdating(boolean updating) {
		this.updating = updating;
	}

	public void setDownloading(boolean downloading) {
		this.downloading = downloading;
	}
}
