/*
 * When the settings popup is dismissed, clears MainActivity.settingPopup, so the next tap on the
 * more button builds a fresh popup.
 */
package com.netease.protecteyes;

import android.widget.PopupWindow;

/**
 * Lets the dismissed settings popup go; the more button builds a new one.
 */
class DismissListener implements PopupWindow.OnDismissListener {
	final MainActivity activity;

	DismissListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDismiss() {
		activity.settingPopup = null;
	}
}
