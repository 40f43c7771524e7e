/*
 * Serves an IDownloadService stub whose calls queue work on a cached thread pool and return at
 * once. App tasks (file list and pages, .wgt, retry of failed pages) are kept per appid so
 * removeAppTask can cancel the latest one, and files land under DeviceInfo.sBaseFsRootPath +
 * "apps/<appid>/www/". Each task reports through a broadcast whose action is the package name plus
 * CONTRACT_BROADCAST_ACTION. The broadcast carries flag, type, appid and a status of 1 for
 * success, 2 for failure or 0 for canceled. Pages that fail go into PageFailedHolder, and
 * downloadPages fetches them again.
 */
package io.dcloud.streamdownload;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import io.dcloud.appstream.util.PageFailedHolder;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.NetTool;
import io.dcloud.streamdownload.utils.AppStreamUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The download service: fetches the stream apps and other files from the stream server into the data folder,
 * each task on a background thread, and tells StreamApp_ServiceOperator the result in one broadcast.
 */
public class DownloadService extends Service {
	private static final String TAG = "DownloadService";
	/**
	 * A cached pool gives each queued task a thread, so tasks run in parallel with no bound on
	 * their count.
	 */
	private final ExecutorService mExecutor = Executors.newCachedThreadPool();
	/** the last task of each app */
	private final Map<String, Future<?>> mAppTasks = new ConcurrentHashMap<String, Future<?>>();

	private final IDownloadService.Stub mBinder = new IDownloadService.Stub() {
		@Override
		public void addSimpleFileTask(final String url, int priority, final String path, final String flag) {
			mExecutor.execute(new Runnable() {
				public void run() {
					// Type -1 with a null appid; the result carries url and filepath, with status
					// 1 when the file was written and 2 otherwise.
					Intent result = result(flag, null, -1).putExtra("url", url).putExtra("filepath", path);
					send(result.putExtra("status", fetch(url, new File(path)) ? 1 : 2));
				}
			});
		}

		@Override
		public void scheduleAppTask(final String appid, final String launchType, final String from) {
			runAppTask(appid, new Runnable() {
				public void run() {
					List<String> pages = new ArrayList<String>();
					try {
						// The file list is stream.json under the app's URL, and its "files" array
						// names pages relative to www/.
						String listUrl = appUrl(appid) + "stream.json?launch=" + launchType + "&from=" + from;
						// Any failure in this block, whether network, non-200 or bad JSON, reaches
						// the catch below.
						JSONArray files = new JSONObject(new String(NetTool.httpGetThrows(listUrl), "UTF-8")).getJSONArray("files");
						for (int i = 0; i < files.length(); i++) {
							pages.add(files.getString(i));
						}
					} catch (Exception e) {
						Logger.e(TAG, "file list of " + appid + ": " + e);
						// -1: the server gave no answer code
						send(result("appstreamjson", appid, 2).putExtra("status", 2).putExtra("code", -1));
						return;
					}
					// The list's success is broadcast before the pages are fetched, so listeners
					// see two results: appstreamjson with type 2, then the pages' result with type
					// 4.
					send(result("appstreamjson", appid, 2).putExtra("status", 1));
					fetchPages(appid, pages);
				}
			});
		}

		@Override
		public void addWgtFileTask(final String appid, final String url, int priority, final String flag) {
			runAppTask(appid, new Runnable() {
				public void run() {
					int status = 1;
					try {
						// The whole .wgt is held in memory, then each file entry is written under
						// www/.
						unzip(NetTool.httpGetThrows(url), wwwPath(appid));
					} catch (IOException e) {
						Logger.e(TAG, "wgt of " + appid + ": " + e);
						status = 2;
					}
					// An interrupted task sends nothing here; removeAppTask's cancel sends its own
					// status-0 result instead.
					if (!Thread.currentThread().isInterrupted()) {
						send(result(flag, appid, 4).putExtra("status", status).putExtra("url", url));
					}
				}
			});
		}

		@Override
		public void removeAppTask(String appid) {
			// Removing the entry first leaves no Future for the appid, so a later task for it is
			// tracked afresh; cancel(true) interrupts a running task.
			Future<?> task = mAppTasks.remove(appid);
			// The canceled result goes out only when cancel succeeded, that is when the task had
			// not already finished.
			if (task != null && task.cancel(true)) {
				send(result("appstream", appid, -1).putExtra("status", 0));
			}
		}

		@Override
		public void downloadPages(final String appid) {
			runAppTask(appid, new Runnable() {
				public void run() {
					// takeFailedPages empties this app's entry first, so pages that fail again are
					// re-added by fetchPages.
					fetchPages(appid, PageFailedHolder.getInstance().takeFailedPages(appid));
				}
			});
		}

		@Override
		public void commitPointData0(final String appid, final int type, final int value, final String extraQuery) {
			mExecutor.execute(new Runnable() {
				public void run() {
					try {
						// extraQuery is appended as given, so it must start with "&", as "&pn=..."
						// from Stream_start_statistic does.
						NetTool.httpGetThrows(StringConst.STREAMAPP_KEY_BASESERVICEURL() + "stat?appid=" + appid
								+ "&type=" + type + "&value=" + value + extraQuery);
					} catch (IOException e) {
						Logger.e(TAG, "statistics of " + appid + ": " + e);
					}
				}
			});
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private void runAppTask(String appid, Runnable task) {
		// A new task for the same appid replaces the stored Future, so removeAppTask can reach
		// only the latest one.
		mAppTasks.put(appid, mExecutor.submit(task));
	}

	/** fetches the app's pages; those that fail go into PageFailedHolder, and the task fails */
	private void fetchPages(String appid, List<String> pages) {
		String failedUrl = null;
		// Every page is tried even after a failure, and failedUrl keeps the first failed URL. If
		// a.html succeeds and b.html and c.html fail, status 2 is reported with b.html's URL.
		for (String page : pages) {
			String url = appUrl(appid) + "www/" + page;
			if (!fetch(url, new File(wwwPath(appid), page))) {
				PageFailedHolder.getInstance().addFailedPage(appid, page);
				failedUrl = failedUrl == null ? url : failedUrl;
			}
		}
		if (!Thread.currentThread().isInterrupted()) {
			// wap2app appids report under the flag wap2app_index, all others under appstream.
			String flag = BaseInfo.isWap2AppAppid(appid) ? "wap2app_index" : "appstream";
			send(result(flag, appid, 4).putExtra("status", failedUrl == null ? 1 : 2).putExtra("url", failedUrl));
		}
	}

	private Intent result(String flag, String appid, int type) {
		// The action is the package name followed by CONTRACT_BROADCAST_ACTION.
		Intent intent = new Intent(getPackageName() + AppStreamUtils.CONTRACT_BROADCAST_ACTION);
		intent.putExtra("flag", flag);
		intent.putExtra("type", type);
		intent.putExtra("appid", appid);
		return intent;
	}

	private void send(Intent intent) {
		Logger.d(TAG, "result " + intent.getExtras());
		sendBroadcast(intent);
	}

	private static String appUrl(String appid) {
		return StringConst.STREAMAPP_KEY_BASESERVICEURL() + "apps/" + appid + "/";
	}

	private static String wwwPath(String appid) {
		// The same folder layout whose www/manifest.json StreamAppUtil.checkAppisInstalledByID
		// checks.
		return DeviceInfo.sBaseFsRootPath + "apps/" + appid + "/www/";
	}

	private static boolean fetch(String url, File file) {
		try {
			// Any IOException, whether connect, non-200 or write, is logged and turned into false.
			write(file, NetTool.httpGetThrows(url));
			return true;
		} catch (IOException e) {
			Logger.e(TAG, "fetch " + url + ": " + e);
			return false;
		}
	}

	private static void write(File file, byte[] data) throws IOException {
		// Parent folders are created first, which is why directory entries of a .wgt can be
		// skipped; an existing file is overwritten.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
	}

	/** unpacks a .wgt, a zip of the app's folder */
	private static void unzip(byte[] wgt, String folder) throws IOException {
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(wgt));
		for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
			if (!entry.isDirectory()) {
				// readAll stops at the end of the current entry and leaves the zip stream open for
				// the next one.
				write(new File(folder, entry.getName()), NetTool.readAll(zip));
			}
		}
		zip.close();
	}
}
