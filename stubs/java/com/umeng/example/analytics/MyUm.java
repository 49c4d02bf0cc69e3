/*
 * Plain stand-in for the analytics SDK: counts nothing and sends nothing.
 */
package com.umeng.example.analytics;

import android.content.Context;

public class MyUm {
	public static void ac(Context context) {
	}
}
