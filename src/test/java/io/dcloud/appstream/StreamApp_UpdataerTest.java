/*
 * Robolectric tests of StreamApp_Updataer and of the detail lookups that StreamAppManager makes
 * against StreamServer. In list mode the start asks /update/check; the server answers with status
 * 1 and a download only while the vc sent is below version_code in
 * stubs/data/launcher/launcher.json, which these tests expect, so an update dialog titled 更新
 * appears. saveAppInfo and the scan of apps found on storage fill in records from the server's
 * details, and they write to boutiqueAppList.info on ThreadPool.
 */
package io.dcloud.appstream;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** the launcher's update check, app details from the stream server, and apps found on storage */
public class StreamApp_UpdataerTest extends StreamAppTestBase {

	@Test
	public void listModeOffersTheNewLauncherAndDownloadsIt() throws Exception {
		StreamAppMainActivity activity = start(intent(null));
		// The positive button accepts the update; mNewVersion holds the version the server
		// reported.
		click(dialog("更新"), DialogInterface.BUTTON_POSITIVE);
		assertEquals("1.1", activity.mNewVersion);
		DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request request = shadowOf(downloads).getRequest(0);
		// The download URL is the server's base URL, then launcher/, then the file named in
		// launcher.json.
		assertEquals(server.url() + "launcher/streamapps-1.1.apk", shadowOf(request).getUri().toString());
		File inTheAppsOwnFolder = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "streamapps-1.1.apk");
		// The APK goes to the app's own external Downloads folder.
		assertEquals(Uri.fromFile(inTheAppsOwnFolder), shadowOf(request).getDestination());
		// The accepted version is saved as CurUPDVer in StreamappUpdata.info.
		assertEquals("1.1", new JSONObject(read("StreamappUpdata.info")).getString("CurUPDVer"));
	}

	@Test
	public void aCancelledUpdateIsSavedAndAManualCheckSaysUpToDate() throws Exception {
		StreamAppMainActivity activity = start(intent(null));
		// The neutral button turns the update down, and that version is saved as lastCancleVer.
		click(dialog("更新"), DialogInterface.BUTTON_NEUTRAL);
		assertEquals("1.1", new JSONObject(read("StreamappUpdata.info")).getString("lastCancleVer"));
		// An answer with status 0, passed in with UPDATE_TYPE_1, yields the up-to-date toast;
		// idling the looper lets that toast show before it is read.
		StreamApp_Updataer.updataHandle.CheckStreamPlatformUpdata("{\"status\":0}", activity, StreamApp_Updataer.UPDATE_TYPE_1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("已经是最新版本", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anUnrecordedAppIsRecordedWithItsDetail() throws Exception {
		// Empty records ensure that clock is unknown before saveAppInfo runs.
		write("boutiqueAppList.info", "{\"list\":[],\"Installeds\":{}}");
		StreamAppManager manager = start(intent(null)).mStreamAppManager;
		final List<String> installed = new ArrayList<String>();
		manager.registerStreamAppManagerCallBack(new StreamAppManager.StreamAppManagerCallBack() {
			public void onNotInstalledAppStart(String appid) {
			}

			public void onInstalledAppStart(AppInfoNode appInfoNode) {
			}

			public void onAppInstalled(AppInfoNode appInfoNode) {
				installed.add(appInfoNode.sAppName);
			}
		});
		// saveAppInfo gets clock's details from the server, whose reply is built from
		// stubs/data/clock/manifest.json, then records the app and calls onAppInstalled with its
		// name.
		manager.saveAppInfo("clock");
		drainPool();
		assertEquals("[时钟]", installed.toString());
		JSONObject record = new JSONObject(read("boutiqueAppList.info")).getJSONObject("Installeds").getJSONObject("clock");
		// The server's version becomes localVersion in the record under Installeds.
		assertEquals("2.1", record.getString("localVersion"));
		assertEquals(3, record.getInt("InstallState"));
	}

	@Test
	public void appsFoundOnStorageAreRecordedWithTheirDetails() throws Exception {
		write("boutiqueAppList.info", "{\"list\":[],\"Installeds\":{}}");
		// This manifest has neither a version nor a description, so the version checked below and
		// the awaited text must come from somewhere other than the local file.
		write("apps/notepad/www/manifest.json", "{\"id\":\"notepad\",\"name\":\"记事本\"}");
		StreamAppMainActivity activity = start(intent(null));
		// The record is written in the background after the start, so the test waits for the
		// file's text rather than draining the pool once.
		waitFor(() -> read("boutiqueAppList.info").contains("kept on the phone"));
		AppInfoNode notepad = activity.mStreamAppManager.getAppInstalledByAppid("notepad");
		assertEquals("1.0", notepad.sVersion);
		assertEquals(3, notepad.nInstallState);
	}
}
