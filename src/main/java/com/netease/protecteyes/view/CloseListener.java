/*
 * Callback from HelpForClickCloseView, called once for each finished tap.
 */
package com.netease.protecteyes.view;

/**
 * Told when the user taps outside the main panel.
 */
public interface CloseListener {
	void onClose();
}
