/*
 * Static helpers: open a URL in a viewer activity, read a system property, compare an offered
 * version with the installed one, and format byte counts.
 */
package com.netease.protecteyes.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.netease.protecteyes.app.ProtectEyesApp;

import java.util.Locale;

public class BrowserLauncher {

	public static void openUrl(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * @return the value of an Android system property, "" when it is unset
	 */
	public static String getSystemProperty(String key) {
		try {
			// SystemProperties is not in the public SDK, so it is reached by reflection; any
			// failure gives "".
			Class<?> properties = Class.forName("android.os.SystemProperties");
			return (String) properties.getMethod("get", String.class).invoke(null, key);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Whether the offered version, shown as version.expv, is newer than the installed
	 * versionName, compared number by number.
	 */
	public static boolean isNewVersion(String version, int expv) {
		String installed;
		ProtectEyesApp app = ProtectEyesApp.getInstance();
		try {
			installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		// Only the first word of version counts, and expv is added as the last part: "2.0 beta"
		// with expv 1 gives 2, 0, 1. Against an installed "2.0", the missing third part reads as
		// 0, so 1 - 0 > 0 and the offer is newer.
		String[] offered = (version.trim().split(" ")[0] + "." + expv).split("\\.");
		String[] current = installed.split("\\.");
		for (int i = 0; i < Math.max(offered.length, current.length); i++) {
			int diff = number(offered, i) - number(current, i);
			if (diff != 0) {
				return diff > 0;
			}
		}
		return false;
	}

	private static int number(String[] parts, int index) {
		try {
			return index < parts.length ? Integer.parseInt(parts[index].trim()) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static String formatSize(long size) {
		if (size >= 1024 * 1024) {
			// Locale.US keeps the dot as the decimal mark: 1536 gives "1.50 KB" and 500 gives "500
			// B".
			return String.format(Locale.US, "%.2f MB", size / (1024f * 1024f));
		} else if (size >= 1024) {
			return String.format(Locale.US, "%.2f KB", size / 1024f);
		}
		return size + " B";
	}
}
