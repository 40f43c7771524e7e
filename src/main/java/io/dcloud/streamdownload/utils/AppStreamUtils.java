package io.dcloud.streamdownload.utils;

import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.adapter.util.DeviceInfo;

public class AppStreamUtils {
	/** the action of the download service's broadcasts, after the package name */
	public static final String CONTRACT_BROADCAST_ACTION = ".streamdownload.downloadstate";

	public static void removeInstalledApplication(String path) {
		DHFile.delete(path);
	}

	/** the site map of a wap2app app */
	public static String getSiteMapFilePath(String appid) {
		return DeviceInfo.sBaseFsRootPath + "apps/" + appid + "/www/sitemap.json";
	}
}
