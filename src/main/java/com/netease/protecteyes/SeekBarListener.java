/*
 * Saves each new seek bar level and passes it to ScreenService at once, so the tint follows the
 * thumb and the next launch restores the level.
 */
package com.netease.protecteyes;

import android.widget.SeekBar;

import com.netease.protecteyes.service.ScreenService;
import com.netease.protecteyes.settings.BootStartSettings;

/**
 * Saves the level of the seek bar and applies it to the filter at once.
 */
class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
	final MainActivity activity;

	SeekBarListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Runs on every change, including setProgress calls from code, because fromUser is
		// ignored; each call commits synchronously.
		BootStartSettings.setProgress(activity, progress);
		ScreenService.setFilterLevel(progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
