/*
 * Runs StreamAppMainActivity once as a single JUnit test under Robolectric, steered by system
 * properties, and prints what happened. After each step, settle() idles the main looper and
 * collects started activities until the counts of broadcasts, started activities, shown dialogs
 * and toasts have stayed the same for 1.5 seconds, or 60 seconds pass. A click is matched against
 * the button texts of the last dialog shown. print() then lists the activity's state, each dialog
 * with its buttons, the latest toast, DownloadManager requests, each started intent with its
 * extras, and every file under streamapps, showing the text of .info files.
 */
package io.dcloud.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import io.dcloud.appstream.StreamAppMainActivity;
import io.dcloud.appstream.StreamAppManager;
import io.dcloud.common.constant.StringConst;
import io.dcloud.streamdownload.DownloadService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: does the host's part under Robolectric, as a phone would. Starts the stream server stand-in, builds
 * StreamAppMainActivity, hands it the download service, runs the main looper until the downloads settle and prints
 * what the app did. Its settings (-D on the mvn command line):
 * appid, name, isStartDelete: single-app mode; open, url, arguments: in list mode, opens an app as the list page
 * would; seed: a folder copied into the data folder first; click: the text of a dialog button to click afterwards;
 * finish: sends the runtime's WebAppActivityFinish broadcast afterwards; streamapp.data: the server's data folder.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamAppStart {
	private final Application mApp = RuntimeEnvironment.getApplication();
	private final List<Intent> mStarted = new ArrayList<>();
	private static final int[] BUTTONS = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE};

	@Test
	public void start() throws Exception {
		StreamServer server = new StreamServer(new File(System.getProperty(StreamServer.DATA_SETTING, "stubs/data")));
		System.setProperty(StringConst.BASESERVICEURL_SETTING, server.url());
		DownloadService service = Robolectric.setupService(DownloadService.class);
		shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, DownloadService.class), service.onBind(null));
		File root = new File(mApp.getFilesDir(), "streamapps");
		if (System.getProperty("seed") != null) {
			copy(new File(System.getProperty("seed")).toPath(), root.toPath());
		}
		Intent intent = new Intent(mApp, StreamAppMainActivity.class);
		if (System.getProperty("appid") != null) {
			intent.putExtra("appid", System.getProperty("appid"));
			if (System.getProperty("name") != null) {
				intent.putExtra("__name__", System.getProperty("name"));
			}
			intent.putExtra("isStartDelete", Boolean.getBoolean("isStartDelete"));
		}
		ActivityController<StreamAppMainActivity> controller = Robolectric.buildActivity(StreamAppMainActivity.class, intent).setup();
		settle();
		if (System.getProperty("open") != null) {
			StreamAppManager.getInstance().startApplicationMultiParames(System.getProperty("open"), null,
					System.getProperty("url"), System.getProperty("arguments"), null, 1, null);
			settle();
		}
		if (System.getProperty("click") != null) {
			System.out.println("click: " + System.getProperty("click"));
			List<Dialog> dialogs = ShadowDialog.getShownDialogs();
			AlertDialog dialog = (AlertDialog) dialogs.get(dialogs.size() - 1);
			for (int button : BUTTONS) {
				if (dialog.getButton(button).getText().toString().equals(System.getProperty("click"))) {
					dialog.getButton(button).performClick();
				}
			}
			settle();
		}
		if (Boolean.getBoolean("finish")) {
			System.out.println("the runtime sends " + mApp.getPackageName() + ".WebAppActivityFinish");
			mApp.sendBroadcast(new Intent(mApp.getPackageName() + ".WebAppActivityFinish"));
			settle();
		}
		print(controller.get(), root);
		server.stop();
	}

	/** runs the main looper until nothing has changed for a while */
	private void settle() throws Exception {
		String last = "";
		long quietSince = System.currentTimeMillis();
		for (long end = quietSince + 60000; System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 1500; ) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent started; (started = shadowOf(mApp).getNextStartedActivity()) != null; ) {
				mStarted.add(started);
			}
			String now = shadowOf(mApp).getBroadcastIntents().size() + " " + mStarted.size() + " "
					+ ShadowDialog.getShownDialogs().size() + " " + ShadowToast.shownToastCount();
			if (!now.equals(last)) {
				last = now;
				quietSince = System.currentTimeMillis();
			}
			Thread.sleep(50);
		}
	}

	private void print(StreamAppMainActivity activity, File root) throws Exception {
		System.out.println("== StreamAppMainActivity " + (activity.isFinishing() ? "finished" : "running"));
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			AlertDialog alert = (AlertDialog) dialog;
			System.out.println("== dialog" + (alert.isShowing() ? "" : " (closed)") + ": " + shadowOf(alert).getTitle()
					+ " / " + shadowOf(alert).getMessage());
			for (int button : BUTTONS) {
				if (alert.getButton(button).getText().length() > 0) {
					System.out.println("   button: " + alert.getButton(button).getText());
				}
			}
		}
		if (ShadowToast.shownToastCount() > 0) {
			System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
		}
		DownloadManager downloads = (DownloadManager) mApp.getSystemService(Context.DOWNLOAD_SERVICE);
		for (long id = 0; id <= shadowOf(downloads).getRequestCount(); id++) {
			DownloadManager.Request request = shadowOf(downloads).getRequest(id);
			if (request != null) {
				System.out.println("== DownloadManager request " + id + ": " + shadowOf(request).getUri() + " "
						+ shadowOf(request).getTitle() + " -> " + shadowOf(request).getDestination());
			}
		}
		for (Intent started : mStarted) {
			System.out.println("== started " + started.getComponent().getClassName() + " " + started.getData());
			Bundle extras = started.getExtras();
			for (String key : extras.keySet()) {
				System.out.println("   " + key + " = " + extras.get(key));
			}
		}
		System.out.println("== files under " + root);
		if (!root.exists()) {
			return;
		}
		try (Stream<Path> files = Files.walk(root.toPath())) {
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
				System.out.println("   " + root.toPath().relativize(file) + " (" + Files.size(file) + " bytes)");
				if (file.toString().endsWith(".info")) {
					System.out.println("      " + new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
				}
			}
		}
	}

	private static void copy(Path from, Path to) throws Exception {
		try (Stream<Path> files = Files.walk(from)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Path target = to.resolve(from.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(target);
				} else {
					Files.copy(file, target);
				}
			}
		}
	}
}
