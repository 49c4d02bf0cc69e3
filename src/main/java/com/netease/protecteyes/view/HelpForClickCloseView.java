/*
 * Filler view that catches touches and reports each finished tap to its CloseListener, when one is
 * set.
 */
package com.netease.protecteyes.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * An empty area around the main panel; a tap on it tells its CloseListener.
 */
public class HelpForClickCloseView extends View {

	private CloseListener closeListener;

	public HelpForClickCloseView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCloseListener(CloseListener closeListener) {
		this.closeListener = closeListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && closeListener != null) {
			closeListener.onClose();
		}
		return true;
	}
}
