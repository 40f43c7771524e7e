package io.dcloud.streamdownload.utils;

import android.content.Context;

public class NetworkUtils {
	/** apps of a known size up to this one come as one .wgt package */
	public static final long WGT_MAX_SIZE = 2 * 1024 * 1024;

	/** 1: the whole app as one .wgt package; 2: file by file */
	public static int getDownloadType(Context context, long size) {
		return size > 0 && size <= WGT_MAX_SIZE ? 1 : 2;
	}
}
