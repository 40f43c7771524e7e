package io.dcloud.appstream.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** the pages of each app that failed to download */
public class PageFailedHolder {
	private static final PageFailedHolder sInstance = new PageFailedHolder();
	private final HashMap<String, List<String>> mFailedPages = new HashMap<String, List<String>>();

	public static PageFailedHolder getInstance() {
		return sInstance;
	}

	public synchronized void addFailedPage(String appid, String page) {
		if (!mFailedPages.containsKey(appid)) {
			mFailedPages.put(appid, new ArrayList<String>());
		}
		mFailedPages.get(appid).add(page);
	}

	/** the failed pages of the app, which the holder forgets */
	public synchronized List<String> takeFailedPages(String appid) {
		List<String> pages = mFailedPages.remove(appid);
		return pages == null ? new ArrayList<String>() : pages;
	}

	public synchronized boolean downloadPagesFailed(String appid) {
		return mFailedPages.containsKey(appid);
	}
}
