package io.dcloud.common.adapter.util;

public class DeviceInfo {
	/** the data folder of the stream apps, ending in "/" */
	public static String sBaseFsRootPath = null;
	public static String sPackageName = null;
}
