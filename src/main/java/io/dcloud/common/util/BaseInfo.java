package io.dcloud.common.util;

import android.content.Context;
import android.content.Intent;

public class BaseInfo {
	/** the prefix of the appids of wap2app apps (web sites as stream apps) */
	public static final String WAP2APP_APPID_PREFIX = "wap2app__";

	public static boolean isWap2AppAppid(String appid) {
		return appid != null && appid.startsWith(WAP2APP_APPID_PREFIX);
	}

	public static boolean useStreamAppStatistic(Context context) {
		return true;
	}

	/** the launcher that started the app, as startApplicationMultiParames puts it */
	public static String getLaunchType(Intent intent) {
		String launcher = intent.getStringExtra("__launcher__");
		return launcher == null ? "default" : launcher;
	}

	// this build is the stream-app launcher itself: not a helper, browser or SDK plug-in
	public static boolean isForQihooHelper(Context context) {
		return false;
	}

	public static boolean isForQihooBrowser(Context context) {
		return false;
	}

	public static boolean isPluginForStreamSdk() {
		return false;
	}

	public static boolean isStreamApp(Context context) {
		return true;
	}

	/** no decoder is written: the callers read the plain bytes */
	public static String handleEncryption(Context context, byte[] bytes) {
		return null;
	}
}
