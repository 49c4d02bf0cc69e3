/*
 * OK handler of the update screen's error dialogs: it posts MSG_RESET to the screen's handler
 * instead of acting at once, so the reset runs on that handler's thread.
 */
package com.netease.protecteyes;

import android.content.DialogInterface;

/**
 * OK on an error dialog of the update screen: back to a screen the user can go on from.
 */
class ConfirmDialogListener implements DialogInterface.OnClickListener {
	final PRISActivityUpdate updateActivity;

	ConfirmDialogListener(PRISActivityUpdate updateActivity) {
		this.updateActivity = updateActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		updateActivity.handler.sendEmptyMessage(PRISActivityUpdate.MSG_RESET);
	}
}
