/*
 * Robolectric tests that start StreamAppMainActivity in single-app mode, where the intent carries
 * an appid, or in list mode, where it carries none, and that then drive StreamAppManager. They
 * check the extras of the activity intent that gets started, the files written under root, the
 * record in boutiqueAppList.info and the flags that the download service broadcasts.
 * StreamAppTestBase has StreamServer serve stubs/data and binds DownloadService before each test,
 * so every download goes to localhost. Its helpers wait on the main looper and on ThreadPool, so
 * background work settles before a check runs.
 */
package io.dcloud.appstream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import io.dcloud.appstream.util.PageFailedHolder;
import io.dcloud.common.constant.StringConst;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.stubs.StreamServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** stream apps downloaded through the download service and started, in single-app and in list mode */
public class StreamAppDownloadTest extends StreamAppTestBase {

	/**
	 * The flag extra of each broadcast with the contract action, in arrival order; duplicates are
	 * kept so that repeated attempts can be counted, and JUnit gives every test a fresh list.
	 */
	private final List<String> mResults = new ArrayList<String>();

	@Before
	public void listenToTheDownloadService() {
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A broadcast without the extra adds null, which counts under no named flag.
				mResults.add(intent.getStringExtra("flag"));
			}
		}, new IntentFilter(app.getPackageName() + AppStreamUtils.CONTRACT_BROADCAST_ACTION));
	}

	/** the download service's results of that flag so far */
	private int broadcasts(String flag) {
		// Counts equal entries, so for [appstreamjson, appstreamjson, StreamAppUpdata]
		// broadcasts("appstreamjson") gives 2 and broadcasts("StreamAppUpdata") gives 1.
		return Collections.frequency(mResults, flag);
	}

	@Test
	public void singleAppModeDownloadsRecordsAndStartsTheApp() throws Exception {
		// The __name__ extra is expected to pass unchanged to the started WebAppActivity.
		start(intent("notepad").putExtra("__name__", "记事本"));
		Intent started = nextStartedActivity();
		assertEquals("io.dcloud.WebAppActivity", started.getComponent().getClassName());
		assertEquals("notepad", started.getStringExtra("appid"));
		assertEquals("记事本", started.getStringExtra("__name__"));
		// The icon and splash paths have the StorageUtils form, base folder + icons/ or splash/ +
		// appid.png, with root as the base folder.
		assertEquals(root + "/icons/notepad.png", started.getStringExtra("app_icon"));
		assertEquals(root + "/splash/notepad.png", started.getStringExtra("app_splash_path"));
		assertTrue(new File(root, "apps/notepad/www/css/app.css").exists());
		// The install record is written on ThreadPool, so the pool must drain first, or the read
		// could see the file before that write.
		drainPool();
		JSONObject record = new JSONObject(read("boutiqueAppList.info")).getJSONObject("Installeds").getJSONObject("notepad");
		assertEquals(3, record.getInt("InstallState"));
	}

	@Test
	public void singleAppModeFinishesWithTheWebApp() throws Exception {
		// In single-app mode the launcher stays open while the web app runs, and closes only on
		// the finish broadcast.
		StreamAppMainActivity activity = start(intent("notepad"));
		nextStartedActivity();
		assertFalse(activity.isFinishing());
		PackageInfo otherApp = new PackageInfo();
		otherApp.packageName = "com.example.other";
		// The package must be known to the shadow package manager, or createPackageContext fails
		// with NameNotFoundException.
		shadowOf(app.getPackageManager()).installPackage(otherApp);
		// This broadcast has the same action but comes from another package's context, and it must
		// not close the activity.
		app.createPackageContext("com.example.other", 0).sendBroadcast(new Intent(app.getPackageName() + ".WebAppActivityFinish"));
		// Delivers the broadcast that is queued on the main looper before the assertion reads the
		// state.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse("another app closes it", activity.isFinishing());
		// The same action sent from the app's own package does close it.
		app.sendBroadcast(new Intent(app.getPackageName() + ".WebAppActivityFinish"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void startDeleteRemovesTheOldAppBeforeTheDownload() throws Exception {
		// An old page is placed first so that the test can show that isStartDelete removes the
		// whole app folder, not just the files the download replaces.
		write("apps/notepad/www/old.html", "old");
		start(intent("notepad").putExtra("isStartDelete", true));
		nextStartedActivity();
		// The apps folder holds only notepad afterwards, and that folder has only the newly
		// downloaded files.
		assertArrayEquals(new String[]{"notepad"}, new File(root, "apps").list());
		assertFalse(new File(root, "apps/notepad/www/old.html").exists());
		assertTrue(new File(root, "apps/notepad/www/index.html").exists());
	}

	@Test
	public void listModeOpensAppsWithUrlArgumentsSchemeOrNone() throws Exception {
		// A manifest on storage is enough for notepad to count as installed, so starting it must
		// not download anything, and the missing index.html below proves that.
		write("apps/notepad/www/manifest.json", "{\"id\":\"notepad\"}");
		start(intent(null));
		StreamAppManager manager = StreamAppManager.getInstance();
		// The arguments are appid, name, url, arguments, intent, then 1 and null; a url is passed
		// on as direct_page.
		manager.startApplicationMultiParames("notepad", "记事本", "http://localhost/page.html", null, null, 1, null);
		Intent started = nextStartedActivity();
		assertEquals("http://localhost/page.html", started.getStringExtra("direct_page"));
		assertEquals("记事本", started.getStringExtra("__name__"));
		assertFalse("an installed app starts at once", new File(root, "apps/notepad/www/index.html").exists());

		// An arguments string becomes __extras__, and with url null no direct_page extra is set.
		manager.startApplicationMultiParames("notepad", null, null, "{\"a\":1}", null, 1, null);
		started = nextStartedActivity();
		assertEquals("{\"a\":1}", started.getStringExtra("__extras__"));
		assertNull(started.getStringExtra("direct_page"));

		// The data URI of the given intent is carried over to the intent that gets started.
		manager.startApplicationMultiParames("notepad", null, null, null, new Intent(Intent.ACTION_VIEW, Uri.parse("notes://open")), 1, null);
		assertEquals(Uri.parse("notes://open"), nextStartedActivity().getData());

		// clock has no manifest on storage, so it is downloaded before it starts; the index.html
		// that appears shows this.
		manager.startApplicationMultiParames("clock", null, null, null, null, 1, null);
		assertEquals("clock", nextStartedActivity().getStringExtra("appid"));
		assertTrue(new File(root, "apps/clock/www/index.html").exists());
	}

	@Test
	public void listModeStartsWithSplashFirstPageOrAfterACheck() throws Exception {
		write("apps/notepad/www/manifest.json", "{\"id\":\"notepad\"}");
		start(intent(null));
		StreamAppManager manager = StreamAppManager.getInstance();
		// The splash start marks the intent with has_stream_splash and passes the name and the
		// extern string as app_name and app_extern.
		manager.startStreamappSplash("notepad", "记事本", "extern", false);
		Intent started = nextStartedActivity();
		assertTrue(started.getBooleanExtra("has_stream_splash", false));
		assertEquals("记事本", started.getStringExtra("app_name"));
		assertEquals("extern", started.getStringExtra("app_extern"));

		// Starts with the first-web flag and the given URL rather than a splash screen.
		manager.startFirstWebappNoSplash("notepad", "http://localhost/first.html");
		started = nextStartedActivity();
		assertTrue(started.getBooleanExtra("__start_first_web__", false));
		assertEquals("http://localhost/first.html", started.getStringExtra("__first_web_url__"));

		// The extras of the given intent, here __sc, reach the started activity when the last
		// argument is false.
		manager.startApplicationUnStoreup("notepad", new Intent().putExtra("__sc", "home"), false);
		assertEquals("home", nextStartedActivity().getStringExtra("__sc"));
		// With the last argument true nothing is started. The looper is idled first so that a
		// start that is only posted would still show up before the null check.
		manager.startApplicationUnStoreup("notepad", new Intent(), true);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull("a test start starts nothing", shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void anAppInTheListComesAsOnePackage() throws Exception {
		// clock is listed but not installed, so its name below can only come from this record,
		// since no __name__ is passed.
		write("boutiqueAppList.info", "{\"list\":[{\"appid\":\"clock\",\"name\":\"时钟\",\"InstallState\":0,\"size\":420}]}");
		start(intent(null));
		StreamAppManager.getInstance().startApplicationMultiParames("clock", null, null, null, null, 1, null);
		assertEquals("时钟", nextStartedActivity().getStringExtra("__name__"));
		assertTrue(new File(root, "apps/clock/www/index.html").exists());
		// Exactly one StreamAppUpdata flag and no appstreamjson flag tell this one-package path
		// apart from the per-file path that single-app mode takes.
		assertEquals(1, broadcasts("StreamAppUpdata"));
		assertEquals(0, broadcasts("appstreamjson"));
	}

	@Test
	public void aFailedDownloadRetriesThenAsksToRetryOrCancel() throws Exception {
		// stubs/data is expected to hold no folder named nothing, so StreamServer answers 404 to
		// each request for this app.
		StreamAppMainActivity activity = start(intent("nothing"));
		// The failure dialog is titled with the appid; dialog() waits until it is showing.
		AlertDialog failed = dialog("nothing");
		// More than one appstreamjson flag before the dialog appears means the service retried
		// once on its own before asking.
		assertTrue("the quick retry", broadcasts("appstreamjson") > 1);
		// Kept in a separate final local so that the lambda below can compare against the count at
		// the moment of the click.
		int before = broadcasts("appstreamjson");
		click(failed, DialogInterface.BUTTON_POSITIVE);
		// The positive button starts another attempt, so the count grows, and the activity stays
		// open.
		waitFor(() -> broadcasts("appstreamjson") > before);
		assertFalse(activity.isFinishing());

		// That attempt fails as well, so a new dialog shows; its negative button finishes the
		// activity.
		failed = dialog("nothing");
		click(failed, DialogInterface.BUTTON_NEGATIVE);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void failedPagesOfAnInstalledAppAreFetchedAgainBeforeItStarts() throws Exception {
		// A temporary data folder holds notepad's manifest from stubs/data plus late.html, a
		// symbolic link to a file that does not exist yet.
		Path data = Files.createTempDirectory("stream-data");
		Files.createDirectories(data.resolve("notepad"));
		Files.copy(new File("stubs/data/notepad/manifest.json").toPath(), data.resolve("notepad/manifest.json"));
		// The dangling link is still listed by File.listFiles, so StreamServer names late.html in
		// the app's file list, yet reading it fails and gives a 404 until the target is written.
		Files.createSymbolicLink(data.resolve("notepad/late.html"), data.resolve("late.html"));
		StreamServer late = new StreamServer(data.toFile());
		// Points the app at the second server instead of the one from startHost; the base server
		// keeps running and stopHost still stops it.
		System.setProperty(StringConst.BASESERVICEURL_SETTING, late.url());
		try {
			start(intent(null));
			StreamAppManager.getInstance().startApplicationMultiParames("notepad", null, null, null, null, 1, null);
			AlertDialog failed = dialog("notepad");
			// PageFailedHolder records that pages of notepad failed, and that record is what the
			// retry acts on.
			assertTrue(PageFailedHolder.getInstance().downloadPagesFailed("notepad"));
			// Creating the link's target makes late.html fetchable before the retry.
			Files.write(data.resolve("late.html"), "late".getBytes());
			// The retry fetches the page that failed, starts the app and clears the record of
			// failed pages.
			click(failed, DialogInterface.BUTTON_POSITIVE);
			assertEquals("notepad", nextStartedActivity().getStringExtra("appid"));
			assertEquals("late", read("apps/notepad/www/late.html"));
			assertFalse(PageFailedHolder.getInstance().downloadPagesFailed("notepad"));
		} finally {
			// Stops the second server even when an assertion fails, because stopHost only knows
			// about the base server.
			late.stop();
		}
	}
}
