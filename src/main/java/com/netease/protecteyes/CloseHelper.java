/*
 * Handles a tap outside the main panel by finishing MainActivity only, so ScreenService and its
 * overlay keep running.
 */
package com.netease.protecteyes;

import com.netease.protecteyes.view.CloseListener;

/**
 * Closes the main window when the user taps outside its panel; the filter goes on running.
 */
class CloseHelper implements CloseListener {
	final MainActivity activity;

	CloseHelper(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClose() {
		activity.finish();
	}
}
