/*
 * Plain stand-in for the start-up statistics SDK: counts nothing and sends nothing.
 */
package cn.he;

import android.content.Context;

public class StartupHelper {
	public static void init(Context context) {
	}

	public static void register(Context context) {
	}

	public static void start(Context context) {
	}
}
