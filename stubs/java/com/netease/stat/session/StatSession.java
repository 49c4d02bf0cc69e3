/*
 * Plain stand-in for the statistics SDK's session: has nothing to end.
 */
package com.netease.stat.session;

public class StatSession {
	public static void end() {
	}
}
