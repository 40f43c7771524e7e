/*
 * Thin wrappers over android.util.Log; the one-argument forms log under the tag StreamApp.
 */
package io.dcloud.common.adapter.util;

import android.util.Log;

public class Logger {
	private static final String TAG = "StreamApp";

	public static void d(String msg) {
		d(TAG, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void e(String msg) {
		e(TAG, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
