/*
 * Progress dialog of the download: cancel, which the back key also reaches, stops the download
 * before the dialog closes.
 */
package com.netease.protecteyes;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The download's progress dialog; cancelling it stops the download.
 */
class UpdateProgressDialog extends ProgressDialog {
	final PRISActivityUpdate updateActivity;

	UpdateProgressDialog(Context context, PRISActivityUpdate updateActivity) {
		super(context);
		this.updateActivity = updateActivity;
	}

	@Override
	public void cancel() {
		updateActivity.stopDownload();
		super.cancel();
	}
}
