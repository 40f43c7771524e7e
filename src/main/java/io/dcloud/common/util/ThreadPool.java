package io.dcloud.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** runs the app's background tasks one after another, in the order given */
public class ThreadPool {
	private static final ThreadPool sSelf = new ThreadPool();
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

	public static ThreadPool self() {
		return sSelf;
	}

	public void addThreadTask(Runnable runnable) {
		mExecutor.execute(runnable);
	}
}
