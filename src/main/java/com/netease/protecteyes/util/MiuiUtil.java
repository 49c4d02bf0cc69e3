/*
 * Checks the device maker; equalsIgnoreCase makes the match case-insensitive.
 */
package com.netease.protecteyes.util;

import android.os.Build;

public class MiuiUtil {
	/**
	 * Whether the phone runs MIUI, told by its maker.
	 */
	public static boolean isMiui() {
		return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
	}
}
