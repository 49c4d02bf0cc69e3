/*
 * Constants shared by the app's services and its tests.
 */
package com.netease.protecteyes.app;

public class AppConstants {
	/**
	 * Id of ScreenService's ongoing notification.
	 */
	public static final int NOTIFICATION_ID = 1;
}
