/*
 * Static accessors over the private "settings" SharedPreferences file. Each call fetches the file
 * from the context, and each setter commits synchronously, so a read right after a set already
 * sees the new value. Defaults are boot start off, level 30, the MIUI prompt shown and no offered
 * version.
 */
package com.netease.protecteyes.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's settings and the last offered version, kept in SharedPreferences.
 */
public class BootStartSettings {

	private static final String PREFS_NAME = "settings";
	private static final String KEY_BOOT_START = "boot_start";
	private static final String KEY_LEVEL = "filter_level";
	private static final String KEY_SHOW_MIUI_PROMPT = "show_miui_prompt";
	private static final String KEY_NEW_VERSION = "new_version";
	private static final String KEY_NEW_EXPV = "new_expv";
	/**
	 * Level used until the seek bar has saved one, on ScreenFilter's 0 to 100 scale.
	 */
	private static final int DEFAULT_LEVEL = 30;

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static boolean isBootStartEnabled(Context context) {
		return prefs(context).getBoolean(KEY_BOOT_START, false);
	}

	public static void setBootStartEnabled(Context context, boolean enabled) {
		prefs(context).edit().putBoolean(KEY_BOOT_START, enabled).commit();
	}

	/**
	 * The filter level that the seek bar saved.
	 */
	public static int getProgress(Context context) {
		return prefs(context).getInt(KEY_LEVEL, DEFAULT_LEVEL);
	}

	public static void setProgress(Context context, int progress) {
		prefs(context).edit().putInt(KEY_LEVEL, progress).commit();
	}

	/**
	 * Reads the same stored value as getProgress.
	 */
	public static int getFilterLevel(Context context) {
		return getProgress(context);
	}

	public static boolean shouldShowMiuiPrompt(Context context) {
		// True until the user closes the prompt, so a fresh install shows it.
		return prefs(context).getBoolean(KEY_SHOW_MIUI_PROMPT, true);
	}

	public static void setShowMiuiPrompt(Context context, boolean show) {
		prefs(context).edit().putBoolean(KEY_SHOW_MIUI_PROMPT, show).commit();
	}

	/**
	 * @return the version and expv that the last check offered, or null before any check
	 */
	public static String[] getNewVersionInfo(Context context) {
		SharedPreferences prefs = prefs(context);
		String version = prefs.getString(KEY_NEW_VERSION, null);
		if (version == null) {
			return null;
		}
		// expv comes back as text and reads as 0 when only the version was saved; version "2.0"
		// with expv 1 gives {"2.0", "1"}.
		return new String[] { version, String.valueOf(prefs.getInt(KEY_NEW_EXPV, 0)) };
	}

	public static void setNewVersionInfo(Context context, String version, int expv) {
		// Both keys go in one commit, so neither is ever saved without the other.
		prefs(context).edit().putString(KEY_NEW_VERSION, version).putInt(KEY_NEW_EXPV, expv).commit();
	}
}
