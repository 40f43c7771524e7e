package io.dcloud.appstream;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.ThreadPool;
import io.dcloud.streamdownload.DownloadService;
import io.dcloud.stubs.StreamServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** the host's part, as the start does it: the stream server stand-in on stubs/data, and the download service bound */
@RunWith(RobolectricTestRunner.class)
public abstract class StreamAppTestBase {
	protected final Application app = RuntimeEnvironment.getApplication();
	protected final File root = new File(app.getFilesDir(), "streamapps");
	protected StreamServer server;

	@Before
	public void startHost() throws Exception {
		server = new StreamServer(new File("stubs/data"));
		System.setProperty(StringConst.BASESERVICEURL_SETTING, server.url());
		DownloadService service = Robolectric.setupService(DownloadService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), service.onBind(null));
		StreamAppManager.mCurrentStartAppid = null;
	}

	@After
	public void stopHost() {
		server.stop();
	}

	/** StreamAppMainActivity, once its records are loaded */
	protected StreamAppMainActivity start(Intent intent) throws Exception {
		StreamAppMainActivity activity = Robolectric.buildActivity(StreamAppMainActivity.class, intent).setup().get();
		drainPool();
		return activity;
	}

	/** the intent of single-app mode for appid, or of list mode for null */
	protected Intent intent(String appid) {
		Intent intent = new Intent(app, StreamAppMainActivity.class);
		return appid == null ? intent : intent.putExtra("appid", appid);
	}

	protected void write(String path, String text) throws Exception {
		File file = new File(root, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	protected String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(root, path).toPath()), StandardCharsets.UTF_8);
	}

	/** runs the main looper until the condition holds */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** waits for the tasks given to ThreadPool so far */
	protected void drainPool() throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		ThreadPool.self().addThreadTask(done::countDown);
		waitFor(() -> done.getCount() == 0);
	}

	protected Intent nextStartedActivity() throws Exception {
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		return shadowOf(app).getNextStartedActivity();
	}

	/** clicks a dialog's button, whose listener runs on the main looper */
	protected void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** the dialog whose title is given, once it shows */
	protected AlertDialog dialog(String title) throws Exception {
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& title.equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString()));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}
}
