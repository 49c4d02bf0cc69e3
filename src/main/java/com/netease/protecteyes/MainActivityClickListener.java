/*
 * Handles taps on the settings rows of MainActivity. These toggle boot start and refresh its
 * checkbox image, start a version check, open help pages in a browser, or shut the app down. All
 * state it touches lives on the MainActivity passed in; the exit row tears things down in order
 * and then schedules a delayed final task on a Handler.
 */
package com.netease.protecteyes;

import android.os.Handler;
import android.view.View;

import com.abcehse.protefgsdeh.R;
import com.netease.protecteyes.service.ScreenService;
import com.netease.protecteyes.settings.BootStartSettings;
import com.netease.protecteyes.update.CheckVersionService;
import com.netease.protecteyes.util.BrowserLauncher;
import com.netease.stat.StatAgent;
import com.netease.stat.session.StatSession;

/**
 * Be responsible for several click events of MainActivity.
 */
class MainActivityClickListener implements View.OnClickListener {
	final MainActivity activity;
	MainActivityClickListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.linearLayout_boot_completed_start:
			// The value read here is the state before the toggle, so the image is chosen for the
			// opposite. If boot start was enabled, it is now disabled and the unchecked image is
			// shown.
			boolean isBootStart = BootStartSettings.isBootStartEnabled(activity);
			BootStartSettings.setBootStartEnabled(activity, !isBootStart);
			if(isBootStart){
				activity.bootCheckImage.setImageResource(R.drawable.eyes_popupview_checkbox_normal);
			}else {
				activity.bootCheckImage.setImageResource(R.drawable.eyes_popupview_checkbox_select);
			}
			break;
		case R.id.linearLayout_check_update:
			// 检查更新
			CheckVersionService.checkVersion(activity, true);
			break;
		case R.id.linearLayout_good_way_for_protect_eyes:
			// 跳转到护眼方法
			BrowserLauncher.openUrl(activity, "http://reader.example/special/eyecare/easyeye_tips.html");
			break;
		case R.id.linearLayout_mi_ui_prompt_in_set:
			// 小米用户提示
			BrowserLauncher.openUrl(activity, "http://reader.example/special/eyecare/easyeye_miui.html");
			break;
		case R.id.linearLayout_exit:
			// The popup is dismissed before finish so it is not left attached to a finishing
			// activity. The screen service and statistics sessions are then stopped explicitly
			// because they are not tied to this activity.
			activity.settingPopup.dismiss();
			activity.finish();
			ScreenService.stop(activity);
			StatAgent.shutdown();
			StatSession.end();
			// A no-argument Handler binds to the calling thread's Looper, here the UI thread, so
			// ExitDelayTask runs there about 1000 ms after the teardown above.
			new Handler().postDelayed(new ExitDelayTask(this), 1000);
			break;
		default:
			break;
		}
	}
}
