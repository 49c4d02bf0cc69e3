/*
 * Mutable state of one download for its notification: an id, plus current and total sizes in bytes
 * that setCurrent and setTotal update as data arrives.
 */
package com.netease.protecteyes.update;

import com.netease.protecteyes.util.BrowserLauncher;

/**
 * The state of a download, for its notification.
 */
public class ProgressInfo {
	private final long id;
	private int current;
	private int total;

	public ProgressInfo(long id, String name, int current, int total) {
		this.id = id;
		this.current = current;
		this.total = total;
	}

	public long getId() {
		return id;
	}

	public int getMax() {
		return total;
	}

	public int getProgress() {
		return current;
	}

	public String getProgressText() {
		// 512000 of 1048576 bytes reads "500.00 KB / 1.00 MB".
		return BrowserLauncher.formatSize(current) + " / " + BrowserLauncher.formatSize(total);
	}

	public void setCurrent(int current) {
		this.current = current;
	}

	public void setTotal(int total) {
		this.total = total;
	}
}
