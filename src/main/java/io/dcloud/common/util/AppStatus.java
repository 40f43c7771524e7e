/*
 * Keeps a process-wide map from appid to a status code, written under the class lock, where a
 * later call for the same appid replaces its status.
 */
package io.dcloud.common.util;

import java.util.HashMap;

public class AppStatus {
	private static final HashMap<String, Integer> sAppStatus = new HashMap<String, Integer>();

	public static synchronized void setAppStatus(String appid, int status) {
		sAppStatus.put(appid, status);
	}
}
