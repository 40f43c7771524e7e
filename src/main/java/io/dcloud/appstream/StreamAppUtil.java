/*
 * Static helpers for the launcher: a time-line log, the installed check against the shared data
 * folder, the screen width, escaping of non-ASCII text, the package's version code and the app's
 * label.
 */
package io.dcloud.appstream;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.Logger;

import java.io.File;

public class StreamAppUtil {

	public static void printTimeLine(String msg) {
		// Each message goes under the tag StreamAppTimeLine, prefixed with the current epoch
		// milliseconds.
		Logger.d("StreamAppTimeLine", System.currentTimeMillis() + " " + msg);
	}

	/** an app is installed when its www/manifest.json is there */
	public static boolean checkAppisInstalledByID(String appid) {
		// Depends on DeviceInfo.sBaseFsRootPath, which StreamAppMainActivity.onCreate sets. With
		// root ".../streamapps/" and appid "abc" it checks
		// ".../streamapps/apps/abc/www/manifest.json".
		return new File(DeviceInfo.sBaseFsRootPath + "apps/" + appid + "/www/manifest.json").exists();
	}

	public static int getDeviceScreenWidth(Activity activity) {
		return activity.getResources().getDisplayMetrics().widthPixels;
	}

	/** writes each character beyond ASCII as a \\uXXXX escape */
	public static String stringToUnicode(String s) {
		// A null input gives null back.
		if (s == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c > 0x7f) {
				out.append(String.format("\\u%04x", (int) c));
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}

	public static String getPackageVersionCode(Activity activity) {
		try {
			return String.valueOf(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			// Gives "0" when the package can't be found.
			return "0";
		}
	}

	public static String getAppName(Context context) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
