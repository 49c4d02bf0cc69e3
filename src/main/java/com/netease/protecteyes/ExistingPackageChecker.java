/*
 * Checks on a background thread whether the package already saved at packagePath matches the md5
 * given in the activity's extras. It posts an install-directly prompt to the activity's handler on
 * a match, or -1 otherwise.
 */
package com.netease.protecteyes;

import com.abcehse.protefgsdeh.R;
import com.netease.log.Logger;

class ExistingPackageChecker implements Runnable {
	final PRISActivityUpdate updateActivity;

	ExistingPackageChecker(PRISActivityUpdate updateActivity) {
		this.updateActivity = updateActivity;
	}
	@Override
	public void run() {
		if (updateActivity.checkMd5(updateActivity.packagePath, updateActivity.extras.getString("md5"))) {
			if (PRISActivityUpdate.DEBUG) {
				Logger.debug(PRISActivityUpdate.TAG, "new package already exists and has correct md5 value, no need to download again.");
			}
			// 直接提示安装文件已下载好
			updateActivity.handler.sendEmptyMessage(R.string.package_already_exist_install_directly);
		} else {
			// The handler turns -1 into a call to onUpdate, which starts the normal update path.
			updateActivity.handler.sendEmptyMessage(-1);
		}
	}
}
