/*
 * The launcher activity. onCreate first publishes the shared data folder and package name into
 * static fields. It then chooses single-app or list mode from the "appid" extra, builds the app
 * manager and the service operator, and binds DownloadService. The start methods record the appid
 * as the current start, then either start an installed app or ask the service to download it.
 * downloadApplicationSucceed saves the app and starts it, and downloadApplicationFailed asks the
 * user to retry or cancel. The static sCurrent lets closeSplashPage reach the latest instance
 * without a reference.
 */
package io.dcloud.appstream;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import io.dcloud.common.adapter.util.AndroidResources;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.DialogUtil;
import io.dcloud.streamdownload.DownloadService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher activity. Started with an "appid" extra it downloads and starts that one app (single-app mode);
 * started without one it is the app list (list mode), which also checks for a launcher update.
 */
public class StreamAppMainActivity extends Activity {
	public Activity that = this;
	public boolean bHasAppList = true;
	public StreamAppManager mStreamAppManager = null;
	public static boolean isMyListRuning = false;
	/**
	 * Set in onCreate to the most recently created instance; closeSplashPage reads it.
	 */
	private static StreamAppMainActivity sCurrent = null;
	private StreamApp_ServiceOperator mServiceOperator = null;
	private TextView mSplashView = null;
	/** the launcher's pending new version */
	String mNewVersion = null;
	int mNewVersionCode = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sCurrent = this;
		// The root ends in "/" and is published before anything else is built, because
		// StreamAppUtil.checkAppisInstalledByID and DownloadService's paths append "apps/..." to
		// DeviceInfo.sBaseFsRootPath.
		String root = getFilesDir().getPath() + "/streamapps/";
		DeviceInfo.sBaseFsRootPath = root;
		StringConst.STREAMAPP_KEY_ROOTPATH = root;
		DeviceInfo.sPackageName = getPackageName();
		AndroidResources.packageName = getPackageName();

		String appid = getIntent().getStringExtra("appid");
		// A missing or empty appid means list mode. For example, appid "abc" gives bHasAppList
		// false and a splash titled with the "__name__" extra, or "abc" when that extra is absent.
		bHasAppList = TextUtils.isEmpty(appid);
		mStreamAppManager = new StreamAppManager(this, root, true);
		mServiceOperator = new StreamApp_ServiceOperator();
		if (!bHasAppList) {
			mServiceOperator.msSingleAppID = appid;
			mServiceOperator.isStartDelete = getIntent().getBooleanExtra("isStartDelete", false);
			StreamAppManager.mCurrentStartAppid = appid;
			String name = getIntent().getStringExtra("__name__");
			mSplashView = new TextView(this);
			mSplashView.setGravity(Gravity.CENTER);
			mSplashView.setText(TextUtils.isEmpty(name) ? appid : name);
			setContentView(mSplashView);
		}
		mServiceOperator.regServiceOperator(this);
		// BIND_AUTO_CREATE creates DownloadService if it is not running; the operator was
		// registered with this activity just before.
		bindService(new Intent(this, DownloadService.class), mServiceOperator, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		// Undoes the registration made in onCreate before the activity is torn down.
		mServiceOperator.unregServiceOperator();
		super.onDestroy();
	}

	public void downloadApplicationSucceed(String appid) {
		// Records the downloaded app through StreamAppManager first, then starts it by ID.
		mStreamAppManager.saveAppInfo(appid);
		mStreamAppManager.startStreamAppByID(appid, true, false);
	}

	public void downloadApplicationFailed(String name, final String appid) {
		String label = TextUtils.isEmpty(name) ? appid : name;
		AlertDialog.Builder builder = DialogUtil.initDialogTheme(this);
		builder.setTitle(label);
		builder.setMessage("“" + label + "”下载失败，请检查网络后重试");
		// The dialog can't be dismissed by back or an outside tap, so the user must choose retry
		// (type 1) or cancel (type 0). Each choice is only broadcast by sendDialogClick.
		builder.setCancelable(false);
		builder.setPositiveButton("重试", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				sendDialogClick(appid, 1);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				sendDialogClick(appid, 0);
			}
		});
		builder.show();
	}

	private void sendDialogClick(String appid, int type) {
		// Whatever listens for this action receives the appid and type 1 for retry or 0 for
		// cancel.
		Intent intent = new Intent("ACTION_APP_DOWNLOAD_ERROR_DIALOG_CLICK");
		intent.putExtra("appid", appid);
		intent.putExtra("type", type);
		sendBroadcast(intent);
	}

	/** closes the splash; in single-app mode nothing is left, so the activity finishes */
	public static void closeSplashPage(boolean animation) {
		// Does nothing when no activity has been created yet.
		StreamAppMainActivity activity = sCurrent;
		if (activity == null) {
			return;
		}
		if (activity.mSplashView != null) {
			activity.mSplashView.setVisibility(View.GONE);
		}
		// In list mode only the splash is hidden and the activity stays.
		if (!activity.bHasAppList) {
			activity.finish();
		}
	}

	/** true when the app is to be started now; a test start records the start alone */
	public boolean checkStreamApp(boolean isTest, String appid, String url, boolean isFromShortCut) {
		// Gives true for every non-test call; the appid, url and shortcut arguments are not read.
		return !isTest;
	}

	public void startApplicationUnStoreup(String appid) {
		// The appid is recorded as the current start before branching, so it is set in both the
		// installed case and the download case.
		StreamAppManager.mCurrentStartAppid = appid;
		// Installed means www/manifest.json exists under the app's folder; otherwise the download
		// service is asked to fetch the app.
		if (StreamAppUtil.checkAppisInstalledByID(appid)) {
			mStreamAppManager.startStreamAppByID(appid, false, false);
		} else {
			mServiceOperator.startDownloadAppTaskByID(appid);
		}
	}

	public void startApplicationByRichUrl(String appid, String url) {
		// This method and the two below only stash their input on this activity's own intent
		// (direct_page, __extras__ or the data URI) before the common start path, so the input
		// travels with getIntent().
		getIntent().putExtra("direct_page", url);
		startApplicationUnStoreup(appid);
	}

	public void startApplicationByArguments(String appid, String arguments) {
		getIntent().putExtra("__extras__", arguments);
		startApplicationUnStoreup(appid);
	}

	public void startApplicationScheme(String appid, Intent intent) {
		getIntent().setData(intent.getData());
		startApplicationUnStoreup(appid);
	}

	/** commits a start record through the download service */
	public void Stream_start_statistic(Context context, String appid) {
		try {
			// Sends type 1 and value 1, with the package name as an extra query; package "com.x"
			// appends "&pn=com.x" to the stat request. Any exception is printed and the record is
			// dropped.
			mServiceOperator.getIDownloadService().commitPointData0(appid, 1, 1, "&pn=" + context.getPackageName());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** records each app's detail from the stream server as an installed app */
	public void installedFresh(JSONArray list) {
		for (int i = 0; i < list.length(); i++) {
			JSONObject detail = list.optJSONObject(i);
			try {
				// Each entry's own "appid" field is used as the appid, and the whole entry is
				// parsed as the detail.
				AppInfoNode node = AppInfoNode.parserFromJsonStr(detail.optString("appid"), detail.toString());
				// Marks the app as installed (3) and installed now, with a local version equal to
				// the server version.
				node.nInstallState = 3;
				node.startTime = System.currentTimeMillis();
				node.sLocalVersion = node.sVersion;
				mStreamAppManager.shortInstalldeData(node.sAppid, node);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Saved once after the loop, not once per entry.
		mStreamAppManager.saveCurrentAppData();
	}

	public void streamBaseNeedUpdate(String version, int versionCode) {
		// Only remembers the launcher's new version; nothing in this class acts on it.
		mNewVersion = version;
		mNewVersionCode = versionCode;
	}
}
