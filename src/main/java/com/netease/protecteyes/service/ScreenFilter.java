/*
 * Owns one plain View that the WindowManager shows as a full-screen translucent overlay. open must
 * come first and close last: open adds the window, close removes it. Between them, disable and
 * enable only toggle visibility, so the window stays added while hidden, and isEnabled reads that
 * visibility. setLevel maps a level to the alpha of a fixed amber colour.
 */
package com.netease.protecteyes.service;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

/**
 * A tinted overlay over the whole screen and all apps. It takes no touch and no focus, so the
 * apps under it stay usable.
 */
public class ScreenFilter {

	/**
	 * The highest level, the seek bar's max.
	 */
	private static final int MAX_LEVEL = 100;
	/**
	 * Alpha at the top level: level 100 gives 192 of 255, so the tint never fully hides the
	 * screen.
	 */
	private static final int MAX_ALPHA = 0xc0;

	private final WindowManager windowManager;
	private final View view;

	public ScreenFilter(Context context) {
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		view = new View(context);
	}

	@SuppressWarnings("deprecation")
	public void open() {
		// From Android O on, apps may only add TYPE_APPLICATION_OVERLAY windows over other apps;
		// earlier versions take TYPE_SYSTEM_OVERLAY.
		int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
				: WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, type,
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
				PixelFormat.TRANSLUCENT);
		windowManager.addView(view, params);
	}

	/**
	 * A higher level gives a stronger amber tint.
	 */
	public void setLevel(int level) {
		// Integer maths: level 30 gives 30 * 192 / 100 = 57 alpha, and level 0 gives a fully
		// transparent overlay.
		view.setBackgroundColor(Color.argb(level * MAX_ALPHA / MAX_LEVEL, 0x60, 0x38, 0x00));
	}

	public void disable() {
		view.setVisibility(View.GONE);
	}

	public void enable() {
		view.setVisibility(View.VISIBLE);
	}

	public boolean isEnabled() {
		return view.getVisibility() == View.VISIBLE;
	}

	public void close() {
		windowManager.removeView(view);
	}
}
