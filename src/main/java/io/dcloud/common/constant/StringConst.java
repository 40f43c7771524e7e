package io.dcloud.common.constant;

public class StringConst {
	/** the setting that names the stream server's base URL */
	public static final String BASESERVICEURL_SETTING = "streamapp.server";

	/** the data folder of the stream apps, ending in "/" */
	public static String STREAMAPP_KEY_ROOTPATH = null;

	/** the stream server's base URL, ending in "/" */
	public static String STREAMAPP_KEY_BASESERVICEURL() {
		return System.getProperty(BASESERVICEURL_SETTING, "http://localhost:8390/");
	}
}
