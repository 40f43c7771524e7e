/*
 * Builds the stream server's URLs by appending paths to the base URL from StringConst, and reads
 * the launcher extra from an intent.
 */
package io.dcloud.common.constant;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class DataInterface {

	public static String getCheckUpdateUrl(String appid, String versionName, int versionCode, String imei) {
		// Every caller-supplied string goes through Uri.encode, so appid "a b" becomes "a%20b".
		// The base URL ends in "/", so paths are appended directly.
		return StringConst.STREAMAPP_KEY_BASESERVICEURL() + "update/check?appid=" + Uri.encode(appid)
				+ "&version=" + Uri.encode(versionName) + "&vc=" + versionCode + "&imei=" + Uri.encode(imei);
	}

	public static String getDatailUrl(String appid) {
		return StringConst.STREAMAPP_KEY_BASESERVICEURL() + "apps/" + Uri.encode(appid) + "/detail";
	}

	public static String getWGTUrl(Context context, String appid, String launchType, String from) {
		// context is not read; only launchType and from form the query.
		return StringConst.STREAMAPP_KEY_BASESERVICEURL() + "apps/" + Uri.encode(appid) + "/app.wgt?launch="
				+ Uri.encode(launchType) + "&from=" + Uri.encode(from);
	}

	public static String getIconImageUrl(String appid, int width) {
		return StringConst.STREAMAPP_KEY_BASESERVICEURL() + "apps/" + Uri.encode(appid) + "/icon?width=" + width;
	}

	/** the launcher that opened the stream app, as startApplicationMultiParames puts it */
	public static String getStreamappFrom(Intent intent) {
		return intent.getStringExtra("plus.runtime.launcher");
	}
}
