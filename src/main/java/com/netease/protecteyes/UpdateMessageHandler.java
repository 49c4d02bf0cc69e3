/*
 * Runs on the UI thread and turns messages posted by the download and check threads into UI
 * actions on PRISActivityUpdate. Some messages use a constant as their what, others a string
 * resource id that is also the text to show. Success messages show a toast and then queue
 * MSG_INSTALL to this same handler, so installation happens on a later message.
 */
package com.netease.protecteyes;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.abcehse.protefgsdeh.R;
import com.netease.protecteyes.update.ProgressInfo;
import com.netease.protecteyes.util.ToastUtil;

class UpdateMessageHandler extends Handler {
	final PRISActivityUpdate updateActivity;
	private Message pendingMessage = null;
	UpdateMessageHandler(PRISActivityUpdate updateActivity) {
		this.updateActivity = updateActivity;
	}
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case PRISActivityUpdate.MSG_INSTALL:
			updateActivity.installApk();
			break;
		case PRISActivityUpdate.MSG_SHOW_DIALOG:
			updateActivity.showProgressView();
			break;
		// Only the notification tied to the current progressInfo is cancelled. In dialog mode
		// nothing is done.
		case PRISActivityUpdate.MSG_ERROR:
			if(PRISActivityUpdate.sIsUpdating){
				updateActivity.notificationManager.cancel( (int)updateActivity.progressInfo.getId() );
			}
			break;
		case PRISActivityUpdate.MSG_RESET:
			updateActivity.resetDownloadState();
			break;
		// A new record id is taken from the current time, with progress 0 of 0.
		case PRISActivityUpdate.MSG_NEW_PROGRESS_INFO:
			if (updateActivity.progressInfo != null) {
				updateActivity.progressInfo = null;
			}
			updateActivity.progressInfo = new ProgressInfo(System.currentTimeMillis(),
					updateActivity.packageName, 0, 0);
			break;
		case -1:
			updateActivity.onUpdate();
			break;
		case R.string.new_package_downloading:
			updateActivity.setDialogMessage(msg.what);
			break;
		// arg1 is the bytes done and arg2 the total in notification mode. In dialog mode, arg1 is
		// already a percent.
		case PRISActivityUpdate.MSG_PROGRESS:
			// 下载进度
			if (PRISActivityUpdate.sIsUpdating) {
				if (updateActivity.progressInfo != null) {
					updateActivity.progressInfo.setCurrent(msg.arg1);
					updateActivity.progressInfo.setTotal(msg.arg2);
					updateActivity.showDownloadNotification(updateActivity.progressInfo);
				}
			} else {
				updateActivity.setProgressPercent(msg.arg1);
			}
			break;
		case R.string.sd_card_save_ok_start_install:
			ToastUtil.show(updateActivity, msg.what, Toast.LENGTH_LONG);
			// 启动安装的处理流程
			pendingMessage = this.obtainMessage(PRISActivityUpdate.MSG_INSTALL);
			this.sendMessage(pendingMessage);
			break;
		case R.string.sd_card_save_failed_install_cancel:
			// When arg1 is positive the partial package is deleted. Then it falls through to show
			// the same alert as the other failure strings.
			if (msg.arg1 > 0) {
				updateActivity.deleteDownloadedPackage();
			}
		case R.string.network_time_out:
		case R.string.download_fail_retry_later:
		case R.string.new_package_download_md5_error:
		case R.string.net_not_available_download_fail:
		case R.string.sd_card_save_failed_as_stream_exceed:
			// 显示下载失败的提示消息
			updateActivity.showAlertView(msg.what);
			break;
		case R.string.package_already_exist_install_directly:
			ToastUtil.show(updateActivity, msg.what, Toast.LENGTH_LONG);
			// 启动安装的处理流程
			pendingMessage = this.obtainMessage(PRISActivityUpdate.MSG_INSTALL);
			this.sendMessage(pendingMessage);
			break;
		default:
			break;
		}
	}
}
