/*
 * Robolectric tests of StreamAppManager covering three things: how app records from
 * boutiqueAppList.info are loaded at the activity's start and written back, the order in which
 * recorded special apps come out, and which callback an app start fires. The records file is
 * written under root before start(), because the manager reads it while the activity starts.
 */
package io.dcloud.appstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** the app records of boutiqueAppList.info, the special apps, and the callbacks of app starts */
public class StreamAppManagerTest extends StreamAppTestBase {
	/**
	 * clock sits only in list, with version 2.1 and size 420; notepad sits under Installeds, so
	 * the two apps test the two kinds of record.
	 */
	private static final String RECORDS = "{\"list\":[{\"appid\":\"clock\",\"name\":\"时钟\",\"version\":\"2.1\",\"InstallState\":0,\"size\":420}],"
			+ "\"Installeds\":{\"notepad\":{\"name\":\"记事本\",\"version\":\"1.0\",\"InstallState\":3,\"size\":573}}}";

	@Test
	public void recordsLoadAtStartAndWriteBack() throws Exception {
		write("boutiqueAppList.info", RECORDS);
		StreamAppMainActivity activity = start(intent(null));
		StreamAppManager manager = activity.mStreamAppManager;
		assertEquals("时钟", manager.getAppInfoByAppid("clock").sAppName);
		// An app that appears only in list has no installed record.
		assertNull(manager.getAppInstalledByAppid("clock"));
		assertEquals("记事本", manager.getAppNameByAppid("notepad"));
		assertEquals("notepad", manager.getInstalledAppList().get(0).sAppid);

		// The deletion is written to the file on ThreadPool, so the pool is drained before the
		// file is read.
		manager.deleteInstalledAppID("notepad");
		drainPool();
		assertEquals(0, new JSONObject(read("boutiqueAppList.info")).getJSONObject("Installeds").length());
		// A second manager over the same root reads the file again; the path ends in "/" to match
		// the form the manager is given, and the drain waits for its load.
		StreamAppManager reread = new StreamAppManager(activity, root.getPath() + "/", true);
		drainPool();
		// The list entry survives the deletion with its size and version intact.
		assertEquals(420, reread.getAppInfoByAppid("clock").lApplicationSize);
		assertEquals("2.1", reread.getAppInfoByAppid("clock").sVersion);
		assertNull(reread.getAppInstalledByAppid("notepad"));
	}

	@Test
	public void specialAppsComeBySchemeThenQrCodeThenCommand() throws Exception {
		start(intent(null));
		write("apps/notepad/www/manifest.json", "{\"id\":\"notepad\"}");
		// The special-app records are static, so records from earlier tests are cleared first.
		StreamAppManager.removeAllRecordSpecialApp();
		StreamAppManager.recordSpecialApp(StreamAppManager.OPEN_FROM_STREAM_APP_COMMAND, "command");
		StreamAppManager.recordSpecialApp(StreamAppManager.OPEN_FROM_QR_CODE, "qr");
		StreamAppManager.recordSpecialApp(StreamAppManager.OPEN_FROM_SCHEME, "scheme");
		// A second scheme record, for notepad, whose manifest is on storage, does not come out
		// below; the first scheme record is the one that stays.
		StreamAppManager.recordSpecialApp(StreamAppManager.OPEN_FROM_SCHEME, "notepad");
		// The order is scheme, then QR code, then command, whatever the recording order was; each
		// call removes what it returns, and null means that none are left.
		assertEquals("scheme", StreamAppManager.getRecordSpecialAppId());
		assertEquals("qr", StreamAppManager.getRecordSpecialAppId());
		assertEquals("command", StreamAppManager.getRecordSpecialAppId());
		assertNull(StreamAppManager.getRecordSpecialAppId());
	}

	@Test
	public void callbacksTellInstalledFromNotInstalledStarts() throws Exception {
		write("boutiqueAppList.info", RECORDS);
		StreamAppManager manager = start(intent(null)).mStreamAppManager;
		final List<String> calls = new ArrayList<String>();
		manager.registerStreamAppManagerCallBack(new StreamAppManager.StreamAppManagerCallBack() {
			public void onNotInstalledAppStart(String appid) {
				calls.add("not installed " + appid);
			}

			public void onInstalledAppStart(AppInfoNode appInfoNode) {
				calls.add("installed " + appInfoNode.sAppid);
			}

			public void onAppInstalled(AppInfoNode appInfoNode) {
				calls.add("installs " + appInfoNode.sAppid);
			}
		});
		// notepad is under Installeds, so it gets onInstalledAppStart; clock appears only in list,
		// so it gets onNotInstalledAppStart with its appid, and onAppInstalled fires for neither.
		manager.startStreamAppByID("notepad", false, false);
		manager.startStreamAppByID("clock", false, false);
		assertEquals("[installed notepad, not installed clock]", calls.toString());
	}
}
