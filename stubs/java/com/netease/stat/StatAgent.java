/*
 * Plain stand-in for the statistics SDK's agent: has nothing to shut down.
 */
package com.netease.stat;

public class StatAgent {
	public static void shutdown() {
	}
}
