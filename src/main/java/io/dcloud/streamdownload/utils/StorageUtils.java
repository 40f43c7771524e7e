/*
 * Builds the PNG path of an app's splash image or icon by joining DeviceInfo.sBaseFsRootPath, the
 * folder splash/ or icons/, and the appid.
 */
package io.dcloud.streamdownload.utils;

import android.content.Context;

import io.dcloud.common.adapter.util.DeviceInfo;

public class StorageUtils {
	public static String getAppSplashByAppid(String appid) {
		return DeviceInfo.sBaseFsRootPath + "splash/" + appid + ".png";
	}

	public static String getAppIconPath(Context context, String appid) {
		return DeviceInfo.sBaseFsRootPath + "icons/" + appid + ".png";
	}
}
