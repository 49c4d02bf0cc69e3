/*
 * Cancel button of the download's progress dialog: it calls PRISActivityUpdate.stopDownload,
 * whichever button index the dialog passes.
 */
package com.netease.protecteyes;

import android.content.DialogInterface;

/**
 * The cancel button of the download's progress dialog.
 */
class CancelClickListener implements DialogInterface.OnClickListener {
	final PRISActivityUpdate updateActivity;

	CancelClickListener(PRISActivityUpdate updateActivity) {
		this.updateActivity = updateActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		updateActivity.stopDownload();
	}
}
