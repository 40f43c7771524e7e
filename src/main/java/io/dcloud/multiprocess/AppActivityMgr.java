package io.dcloud.multiprocess;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/** starts the web runtime's activity that runs a stream app */
public class AppActivityMgr {
	private static AppActivityMgr sInstance;

	public static synchronized AppActivityMgr getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new AppActivityMgr();
		}
		return sInstance;
	}

	public void startApp(Activity activity, Intent intent) {
		activity.startActivity(intent);
	}
}
