/*
 * Binds to a download service through its IDownloadService interface and turns the service's
 * broadcast results into actions on the main activity. regServiceOperator must run first: it
 * stores the activity and registers a receiver that only accepts senders holding the package's
 * stream permission. onServiceConnected then either starts a single pushed app or, in list mode,
 * queues the platform update-check file. Each broadcast is dispatched by its "flag" extra to a
 * handler for app data, whole-package (wgt) downloads, update json, sitemap-driven downloads or
 * icons. mStartDownloadAppTime is shared by the start, retry and failure handlers so that failures
 * within five seconds of a recorded start are retried automatically.
 */
package io.dcloud.appstream;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import io.dcloud.appstream.util.PageFailedHolder;
import io.dcloud.common.adapter.util.AndroidResources;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.InvokeExecutorHelper;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.AppStatus;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.TelephonyUtil;
import io.dcloud.common.util.TestUtil;
import io.dcloud.streamdownload.IDownloadService;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.NetworkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * 简介:Service操作类，管理STreamAPP下载中心服务。
 * 使用:StreamAppMainActivity后台绑定的下载服务管理
 * 核心实现:根据下载服务的广播结果处理应用下载、图标下载及检查更新
 *
 */

public class StreamApp_ServiceOperator implements ServiceConnection{
	private static final String TAG = StreamApp_ServiceOperator.class.getSimpleName();
	/**
	 * Sentinel start time used when no start is recorded: elapsed becomes now minus -1, far above
	 * 5000 ms, so the five-second retry check fails and the failure is reported instead.
	 */
	public static final long UNSTART = -1;
	public String msSingleAppID = null;
	/**
	 * Read and reset to false in onServiceConnected, so the old directory is removed at most once
	 * per setting.
	 */
	public boolean isStartDelete = false;//启动应用前，删除上一次的目录 ，只用于单个应用推送

	
	private String sAppListPath = null;
	private String sUpdataUrl = null;
	/**
	 * Stays null until the first list-mode connection builds the update URL and path; later
	 * reconnects reuse both.
	 */
	private String sUpdataJson = null;
	private StreamAppMainActivity mActivity = null;
	private IDownloadService mDownloadService = null;
	private int nListTimes = 0;
	private StreamApp_Updataer mUpdReceiver = null;
	private BroadcastReceiver mMyBroadcastReceiver;
	public volatile boolean isRequestingDiscoveryListData = false;
	String url = null;
	
	/**
	 * 保存每一个应用调用startDownloadAppTaskByID的时间
	 */
	public Map<String, Long> mStartDownloadAppTime = new HashMap<String, Long>();

	@Override
	public void onServiceDisconnected(ComponentName name) {
		Logger.e("IAN", "StreamApp_ServiceOperator onServiceDisconnected    "+this.toString());
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Logger.e("IAN", "StreamApp_ServiceOperator onServiceConnected   "+this.toString());
		Logger.d("downloadmanager", "ServiceOperator onServiceConnected msSingleAppID="+msSingleAppID);
		// Every later service call goes through this proxy, so methods that run before the
		// connection see null here; only some of them check for it.
		mDownloadService = IDownloadService.Stub.asInterface(service);
		try {
			// The order matters: the pending task is removed first, then the installed directory
			// is renamed and the renamed path deleted, so the new download starts without old
			// files.
			if(!mActivity.bHasAppList){//只推送单个应用时
				if(isStartDelete){
					removeDownloadAppTaskByID(msSingleAppID);
					String sNewPath = mActivity.mStreamAppManager.renameInstalledApplication(msSingleAppID);
					AppStreamUtils.removeInstalledApplication(sNewPath);	
					isStartDelete = false;
				}
				startDownloadAppTaskByID(msSingleAppID);
			}else{//推送应用列表，启动检查更新
				if(sUpdataJson==null){
					String sVersionName = null;
					int nVersionCode = 0;
					try {
						// If the package lookup fails, the version name stays null and the code
						// stays 0, and both are still sent in the update URL.
						PackageInfo packageInfo = mActivity.that.getPackageManager().getPackageInfo(mActivity.that.getPackageName(), 0);
						sVersionName = packageInfo.versionName;
						nVersionCode = packageInfo.versionCode;
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					String appid = mActivity.that.getPackageName();
					sUpdataUrl = DataInterface.getCheckUpdateUrl(appid, sVersionName, nVersionCode, TelephonyUtil.getIMEI(mActivity.that));
					sUpdataJson = StringConst.STREAMAPP_KEY_ROOTPATH + "updata.json";
					// Removing an old result file keeps ProcessUpdataStreamBaseJson from reading
					// the previous check's data.
					File hFileHandle = new File(sUpdataJson);//每次启动前删除文件
					if(hFileHandle.exists()){
						hFileHandle.delete();
					}
				}
				if(mUpdReceiver == null){
					mUpdReceiver = new StreamApp_Updataer(mActivity.that);
				}
				// The check file is queued only when the updater finds no locally downloaded APK;
				// its "BaseUpdata" flag brings the result back to ProcessBaseUpdata.
				if(!mUpdReceiver.checkLocakDownloadedAPK()){
					mDownloadService.addSimpleFileTask(sUpdataUrl, 1, sUpdataJson,"BaseUpdata");
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	public IDownloadService getIDownloadService(){
		return mDownloadService;
	}
	
	/**
	 * Needs a prior regServiceOperator and a bound service; Android throws
	 * IllegalArgumentException when unregistering a receiver that is not registered.
	 */
	public void unregServiceOperator(){
		Logger.d("download_manager", "download StreamApp_ServiceOperator unregServiceOperator");
		mActivity.that.unregisterReceiver(mMyBroadcastReceiver);
		mActivity.that.unbindService(this);
	}

	/**
	 * 与下载服务通信
	 * */
	public void regServiceOperator(StreamAppMainActivity mActy) {
		// The null check makes repeat calls no-ops, so the activity from the first call is kept.
		if(mMyBroadcastReceiver == null){
			mActivity = mActy;
			IntentFilter filter = new IntentFilter(mActy.that.getPackageName()  + AppStreamUtils.CONTRACT_BROADCAST_ACTION);
			final String webAppActivityFinishAction = mActy.getPackageName() + ".WebAppActivityFinish";
			filter.addAction(webAppActivityFinishAction);
			filter.addAction("ACTION_APP_DOWNLOAD_ERROR_DIALOG_CLICK");
			mMyBroadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if(webAppActivityFinishAction.equals(action)){
						if(mActivity != null && !mActivity.bHasAppList && !mActivity.isFinishing()){//单应用模式下关闭当前页面
							mActivity.finish();
						}
					}else if("ACTION_APP_DOWNLOAD_ERROR_DIALOG_CLICK".equals(action)){//下载失败弹框监听
						String appId = intent.getStringExtra("appid");
						if(TextUtils.isEmpty(appId)){
							return ;
						}
						int type = intent.getIntExtra("type", 0);
						// Type 1 retries and records a fresh start time; type 0 closes the dialog;
						// any other type is ignored.
						if(1 == type){//确定
							tryDownloadApp(appId, true);
						}else if(type == 0){//取消
							onDownloadErrorDialogClickClose(appId);
						}
					} else
					{
						String flag = intent.getStringExtra("flag");
						// A missing status defaults to 2, which every handler treats as failure.
						int status = intent.getIntExtra("status", 2);

						StreamAppUtil.printTimeLine("OnReceive Flag :" + flag+";status="+status);
						Logger.e("IAN", "mMyBroadcastReceiver Flag " + flag+";status="+status);
						
						if(flag.compareTo("wap2app_index") == 0||flag.compareTo("appstream") == 0 || flag.compareTo("StreamAppWgt") == 0){
						//appstream：应用数据，wap2app_index：为wap2app的index.html,StreamAppWgt：整包
							ProcessAppStreamTask(intent);
						}else if(flag.compareTo("BaseUpdata") == 0){
							ProcessBaseUpdata(intent);
						}else if(flag.compareTo("appList") == 0){// 应用列表
							ProcessAppListTask(intent);
						}else if(flag.compareTo("appstreamjson") == 0){//根据应用列表下载StreamApp.json
							ProcessAppStreamJsonTask(intent);
						}else if(flag.compareTo("icon")  == 0){//应用图标
							ProcessIconTask(intent);
						}else if(flag.compareTo("StreamDownloadWap2appIndex") == 0){//下载wap2app应用index.html
							// A completed sitemap download restarts the normal app download, which
							// needDownloadSitemapJson now lets through because the sitemap file
							// exists.
							String appid = intent.getStringExtra("appid");
							startDownloadAppTaskByID(appid);
						}else if(flag.compareTo("StreamAppUpdata") == 0){//wgt整包升级
							ProcessWgtTask(intent);
						}
					}
				}
			};
			// Passing a permission limits delivery to broadcasters holding the package-scoped
			// STREAM_BROADCAST permission.
			mActivity.that.registerReceiver(mMyBroadcastReceiver, filter, mActy.that.getPackageName() + ".permission.STREAM_BROADCAST", null);
		}
	}
	
	public void removeDownloadAppTaskByID(String sappid) {
		try {
			if(mDownloadService != null){
				mDownloadService.removeAppTask(sappid);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 是否需要先下载sitemap文件
	 * */
	private boolean needDownloadSitemapJson(String appid){
		// Returns true only on a cold start with a direct_page extra for a wap2app id whose
		// sitemap file is missing; in every other case the download proceeds.
		boolean isStartWeb = mActivity.getIntent().getBooleanExtra("__start_first_web__", false);
		boolean hasDirectPage = mActivity.getIntent().hasExtra("direct_page") && BaseInfo.isWap2AppAppid(appid);
		if(isStartWeb && hasDirectPage){//冷启动 && 点网站App
			String sm = AppStreamUtils.getSiteMapFilePath(appid);
			File file = new File(sm);
			if(!file.exists()){//不存在
				return true;
			}else{//存在
				return false;
			}
		}
		return false;
	}
	
	public void startDownloadAppTaskByID(String sappid) {
		// When a sitemap is still needed the whole method does nothing; the download is resumed
		// later by the "StreamDownloadWap2appIndex" broadcast.
		if(!needDownloadSitemapJson(sappid)){
			AppStatus.setAppStatus(sappid, 2);
			StreamAppUtil.printTimeLine("Down load App: " + sappid);
			boolean isPackageDownload = false;
			if(mActivity.bHasAppList){
				AppInfoNode pAppInfo = mActivity.mStreamAppManager.getAppInfoByAppid(sappid);
				if(pAppInfo != null){
					// Download type 1 for a non-wap2app id means a whole wgt package; the flag set
					// below then skips the incremental scheduleAppTask call.
					int nDownloadType = NetworkUtils.getDownloadType(mActivity, pAppInfo.lApplicationSize);
					if(nDownloadType == 1&& !BaseInfo.isWap2AppAppid(sappid)){//整包下载
						addAppUpdataTaskByID(sappid);
						isPackageDownload = true;
					}
				}else{//应用信息获取不到且已安装时，直接打开
					// In list mode an app without list info is opened directly if installed,
					// unless its page downloads failed earlier, in which case only the pages are
					// fetched again.
					boolean isInstalled = StreamAppUtil.checkAppisInstalledByID(sappid);
					if(isInstalled){
						if(PageFailedHolder.getInstance().downloadPagesFailed(sappid)){
							try{
								mDownloadService.downloadPages(sappid);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
							return;
						}
						mActivity.mStreamAppManager.startStreamAppByID(sappid, false, false);
						StreamAppUtil.printTimeLine("no applist StartApp By ID:" + sappid);
						return;	
					}
				}
			}
			
			try {
				if(!isPackageDownload && mDownloadService != null){//!isPackageDownload 整包不更新应用
					Logger.d("download_manager", "start stream.json "+sappid);
					if(BaseInfo.useStreamAppStatistic(mActivity)){
						TestUtil.PointTime pt = TestUtil.PointTime.getPointTime(TestUtil.STREAM_APP_POINT);
						if(pt!=null){
							pt.point(0);
						}
					}
					// Only the first start time is kept, so automatic retries are measured against
					// the first attempt; a dialog retry overwrites it in tryDownloadApp.
					if(!this.mStartDownloadAppTime.containsKey(sappid)){
						this.mStartDownloadAppTime.put(sappid, System.currentTimeMillis());
					}
					Logger.d("startDownloadAppTaskByID "+sappid);
					Intent i = mActivity.getIntent();
					String sfd = DataInterface.getStreamappFrom(i);
					if(BaseInfo.isWap2AppAppid(sappid)){
						TestUtil.PointTimeExt.del(sappid);// 若之前下载过，需要清除之前的
						TestUtil.PointTimeExt.point(sappid);//下载index.html
					}
					// The launch type and source are read from the activity's current intent, so
					// they reflect how this activity was launched.
					mDownloadService.scheduleAppTask(sappid, BaseInfo.getLaunchType(i), sfd);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * The result returns with the "StreamAppUpdata" flag and is handled by ProcessWgtTask; a
	 * RemoteException is swallowed, leaving no task queued.
	 */
	public void addAppUpdataTaskByID(String sAppid) {
		try {
			Intent i = mActivity.that.getIntent();
			String sfd = DataInterface.getStreamappFrom(i);
			String swgtUrl = DataInterface.getWGTUrl(mActivity.that,sAppid, BaseInfo.getLaunchType(i), sfd);
			mDownloadService.addWgtFileTask(sAppid, swgtUrl, 0, "StreamAppUpdata");
		} catch (RemoteException e) {
		}
	}

	/**
	 * Only logs the failure; a successful icon download needs no action here.
	 */
	private void ProcessIconTask(Intent intent) {// AppIcoin下载完成
		int status = intent.getIntExtra("status", 2);
		//status == 0是取消下载，1：下载完成，其余为下载失败
		if(status != 1){
			Logger.d("StreamApp", "ICONDownLoad Failed");
		}
	}
	private void ProcessWgtTask(Intent intent){
		int status = intent.getIntExtra("status", 2);
		int type = intent.getIntExtra("type",-1);
		String sAppid = intent.getStringExtra("appid");
		//status == 0是取消下载，1：下载完成，其余为下载失败
		if(status == 1){//整包下载完成
			StreamAppUtil.printTimeLine("Start App BY id:" + sAppid);
			mActivity.downloadApplicationSucceed(sAppid);//下载完成
		}else{
			Logger.d("StreamApp", "Failed File URL" + intent.getStringExtra("url"));
			if(StreamAppManager.mCurrentStartAppid != null){
				// Failure is shown only for the app currently being started and only for type 4;
				// failures of other apps or types are dropped silently.
				if(StreamAppManager.mCurrentStartAppid.compareTo(sAppid) == 0 && 4 == type){
					Logger.d("StreamApp", "ProcessWgtTask Failed File URL" + intent.getStringExtra("url"));
					AppInfoNode appinfo = StreamAppManager.getInstance().getAppInfoByAppid(sAppid);
					if(appinfo != null){
						mActivity.downloadApplicationFailed(appinfo.sAppName, sAppid);
					}else{
						mActivity.downloadApplicationFailed(null, sAppid);//下载失败
					}
				}
			}
		}
	}
	/**
	 * StreamApp下载过程
	 * */
	private void ProcessAppStreamTask(Intent intent){
		int status = intent.getIntExtra("status", 2);
		int type = intent.getIntExtra("type",-1);
		String sAppid = intent.getStringExtra("appid");
		//status == 0是取消下载，1：下载完成，其余为下载失败
		if(status == 1 && (type == 8||type == 4 || type == 5)){
			StreamAppUtil.printTimeLine("Start App BY id:" + sAppid);
			InvokeExecutorHelper.QihooInnerStatisticUtil.invoke("doEvent",new Class[]{String.class, String.class},sAppid, "event_add_shortcut");
			Logger.d("download_manager", "download MAIN_PAGE nAppid="+sAppid);
			mActivity.downloadApplicationSucceed(sAppid);//下载完成
		}else{
			Logger.d("StreamApp", "Failed File URL" + intent.getStringExtra("url"));
			if(StreamAppManager.mCurrentStartAppid != null
					&& StreamAppManager.mCurrentStartAppid.compareTo(sAppid) == 0 && (type == 8 || type == 4 || type == 5)){
				// Example: start recorded at T and failure at T+3000 gives 3000 < 5000, so an
				// uninstalled app is retried; at T+6000 the failure dialog is shown instead.
				long start_download_app_time = UNSTART;
				if(this.mStartDownloadAppTime.containsKey(sAppid)){
					start_download_app_time = this.mStartDownloadAppTime.get(sAppid);
				}
				if(!TestUtil.PointTime.hasStreamAppStatus(mActivity.that,
						StreamAppManager.mCurrentStartAppid,
						"installed")
					&& (System.currentTimeMillis() - start_download_app_time) < 5*1000) {
				// 尚未安装且距开始下载不足5秒时，重新下载
					Logger.d("ProcessAppStreamJsonTask ProcessAppStreamTask " + (System.currentTimeMillis() - start_download_app_time));
					tryDownloadApp(sAppid, false);
				}else{
					Logger.d("StreamApp", "ProcessAppStreamTask Failed File URL" + intent.getStringExtra("url"));
					AppInfoNode appinfo = StreamAppManager.getInstance().getAppInfoByAppid(sAppid);
					if(appinfo != null){
						mActivity.downloadApplicationFailed(appinfo.sAppName, sAppid);
					}else{
						mActivity.downloadApplicationFailed(null, sAppid);//下载失败
					}
				}
			}else{// 清除记录的开始下载时间
				// Failures for other apps or types drop the start time, so a later start begins a
				// new five-second window.
				this.mStartDownloadAppTime.remove(sAppid);
			}
		}
	}

	private void ProcessAppStreamJsonTask(Intent intent){
		int status = intent.getIntExtra("status", 2);
		int type = intent.getIntExtra("type",-1);
		// Only type 2 results are handled; other types with this flag are ignored.
		if(type == 2){
			String sAppid = intent.getStringExtra("appid");
			int code = intent.getIntExtra("code",-1);
			//status == 0是取消下载，1：下载完成，其余为下载失败
			if(status == 1){//下载成功，清除记录的开始下载时间
				this.mStartDownloadAppTime.remove(sAppid);
			}else{//下载StreamApp.json错误
				if(StreamAppManager.mCurrentStartAppid != null && sAppid != null
						&& StreamAppManager.mCurrentStartAppid.compareTo(sAppid) == 0) {
					long start_download_app_time = UNSTART;
					if (this.mStartDownloadAppTime.containsKey(sAppid)) {
						start_download_app_time = this.mStartDownloadAppTime.get(sAppid);
					}
					// Besides the five-second window, codes 0 and 5 are never retried
					// automatically and go straight to the failure path.
					if (!TestUtil.PointTime.hasStreamAppStatus(mActivity.that,
							StreamAppManager.mCurrentStartAppid,
							"installed")
							&& (System.currentTimeMillis() - start_download_app_time) < 5 * 1000
							&& code != 0 && code != 5
					) {
						// 尚未安装且距开始下载不足5秒时，重新下载
						Logger.d("ProcessAppStreamJsonTask tryDownloadApp " + (System.currentTimeMillis() - start_download_app_time));
						tryDownloadApp(sAppid, false);
					} else {
						Logger.d("StreamApp", "ProcessAppStreamJsonTask Failed File URL" + intent.getStringExtra("url"));
						AppInfoNode appinfo = StreamAppManager.getInstance().getAppInfoByAppid(sAppid);
						if (appinfo != null) {
							mActivity.downloadApplicationFailed(appinfo.sAppName, sAppid);
						} else {
							mActivity.downloadApplicationFailed(null, sAppid);//下载失败
						}
					}
				}
			}
		}
	}
	
	
	private void ProcessBaseUpdata(Intent intent){
		// Only a completed download is processed; cancelled or failed checks are ignored.
		int status = intent.getIntExtra("status", 2);
		//status == 0是取消下载，1：下载完成，其余为下载失败
		if(status == 1){
			//下载完成处理
			String filePath = intent.getStringExtra("filepath");
			ProcessUpdataStreamBaseJson(filePath);
		}
	}
	
	/**
	 * 应用列表下载结果，不做处理
	 * */
	private void ProcessAppListTask(Intent intent) {
	}

	
	public String getIconImageUrl(String sAppid){
		return DataInterface.getIconImageUrl(sAppid,StreamAppUtil.getDeviceScreenWidth(mActivity.that));
	}
	
	public String getIconLoaclPath(String sAppid){
		// Built under STREAMAPP_KEY_ROOTPATH, while getIconLoaclfolder uses sBaseFsRootPath, so
		// the two only agree when those roots are equal.
		return StringConst.STREAMAPP_KEY_ROOTPATH + "icons/"+sAppid+".png";
	}
	
	public String getIconLoaclfolder(){
		return DeviceInfo.sBaseFsRootPath + "icons/";
	}

	private void ProcessUpdataStreamBaseJson(String sFilePath) {
		byte[] readByte = null;
		File hFileHandle = new File(sFilePath);
		if(hFileHandle.exists()){
			FileInputStream fin;
			try {
				fin = new FileInputStream(hFileHandle);
				// The buffer is sized by available(), and a single read fills it; the file is
				// deleted after reading so the next check cannot reuse it.
				readByte = new byte[fin.available()]; 
				fin.read(readByte);
				fin.close();
				hFileHandle.delete();//删除版本检测文件
			} catch (FileNotFoundException e2) {
				e2.printStackTrace();
				return;
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			try {
				// The whole file is decoded as UTF-8 and passed to the updater, which decides
				// whether the platform needs an update.
				String sPlatUpdataJson = new String(readByte, "UTF-8");
				if (mUpdReceiver != null) {
					mUpdReceiver.CheckStreamPlatformUpdata(sPlatUpdataJson, mActivity.that);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * 弹框按钮点击时尝试下载或者close
	 */
	public void tryDownloadApp(String appId, boolean isClickErrorDialogRetry){
		// Statistics only: the retry point is created with 1 if missing, and the stream point is
		// updated or created with 7 before the download restarts.
		if(BaseInfo.useStreamAppStatistic(mActivity)){
			if (TestUtil.PointTime.hasPointTime(TestUtil.START_STREAM_APP_RETRY)) {// 下载失败重试
				TestUtil.PointTime.getPointTime(TestUtil.START_STREAM_APP_RETRY).point(0);//重试下载
			}else{
				TestUtil.PointTime.createPointTime(TestUtil.START_STREAM_APP_RETRY, 1);
				TestUtil.PointTime.getPointTime(TestUtil.START_STREAM_APP_RETRY).point(0);//重试下载
			}
			if(TestUtil.PointTime.hasPointTime(TestUtil.STREAM_APP_POINT)){//下载失败重试
				TestUtil.PointTime.updatePointTime(TestUtil.STREAM_APP_POINT);
			}else{
				TestUtil.PointTime.createPointTime(TestUtil.STREAM_APP_POINT, 7);
			}
		}
		// A dialog retry gives a new five-second window, while automatic retries pass false and
		// keep the first start time.
		if(isClickErrorDialogRetry){
			this.mStartDownloadAppTime.put(appId,System.currentTimeMillis());
		}
		startDownloadAppTaskByID(appId);
	}

	/**
	 * 弹框点击关闭（取消）时
	 */
	public void onDownloadErrorDialogClickClose(String appId){
		// Clearing the start time first means any late failure for this app is reported instead of
		// retried.
		this.mStartDownloadAppTime.remove(appId);
		if(BaseInfo.useStreamAppStatistic(mActivity)){
			if(TestUtil.PointTime.hasPointTime(TestUtil.STREAM_APP_POINT)){
			if(appId != null ){
				TestUtil.PointTime.getPointTime(TestUtil.STREAM_APP_POINT).point();
				// Point data is committed only when the environment check passes; the package name
				// falls back to AndroidResources.packageName when DeviceInfo has none.
				if (TestUtil.PointTime.checkCommitEnv(mActivity, appId, TestUtil.STREAM_APP_POINT)) {
					try {
						getIDownloadService().commitPointData0(appId,
								2,
								1,
								"&pn="+(DeviceInfo.sPackageName == null ?
										AndroidResources.packageName : DeviceInfo.sPackageName));
					} catch (RemoteException e) {
						e.printStackTrace();
					} catch (Exception e){

					}
				}

				// Status 0 is set only on the statistics path with a non-null appId; otherwise the
				// status is left as it was.
				AppStatus.setAppStatus(appId, 0);
			} else {
				Logger.e("downloadApplicationFailed appid 不能为null的");
				}
			}
		}
		// The splash page closes whatever the statistics outcome.
		StreamAppMainActivity.closeSplashPage(true);
	}

	public static String getListAppsUrl(int type, int page, int pageSize, Activity ctx){
		/*首页轮播应用列表*/
		if(1 == type){
			return StringConst.STREAMAPP_KEY_BASESERVICEURL() + "v2/apps/list?type=" + type
					+ "&vb=" + StreamAppUtil.getPackageVersionCode(ctx) + "&p=a"
					+ "&page=" + page + "&pageSize=" + pageSize;
		}else {
			return StringConst.STREAMAPP_KEY_BASESERVICEURL() + "v2/apps/list?type=" + type
					+ "&vb=" + StreamAppUtil.getPackageVersionCode(ctx) + "&p=a";
		}
	}

}//class End
