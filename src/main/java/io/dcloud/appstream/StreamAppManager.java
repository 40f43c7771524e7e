/*
 * Keeps a catalogue of stream apps and the records of installed apps in one StreamApp_SortMap, and
 * stores both as JSON in boutiqueAppList.info under the app root. It also launches apps by
 * building Intents for io.dcloud.WebAppActivity. The constructor publishes the instance for
 * getInstance and, when asked, loads the file on a ThreadPool task. Installs through saveAppInfo,
 * deletions and saveCurrentAppData change the map, then queue a rewrite of the whole file on the
 * pool. Each launch goes through createWebAppIntent and then realStartApp, which notifies
 * registered StreamAppManagerCallBack listeners and then strips launch extras from the host
 * activity's Intent.
 */
package io.dcloud.appstream;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.InvokeExecutorHelper;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.NetTool;
import io.dcloud.common.util.ThreadPool;
import io.dcloud.multiprocess.AppActivityMgr;
import io.dcloud.streamdownload.utils.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreamAppManager
{	
	/**
	 * Assigned in the constructor, so getInstance returns null until a manager is built and
	 * afterwards returns the most recently built one.
	 */
	private static StreamAppManager mManagerHandle = null;
	private String mLocalAppBoutique = "";
	private String mAppRootPath = null;	
	public static String mCurrentStartAppid = null;
	/**
	 * Keys of mSpecialStreamApp; getRecordSpecialAppId checks them in the order scheme, qrCode,
	 * streamAppCommand.
	 */
	public static String OPEN_FROM_SCHEME = "scheme";
	public static String OPEN_FROM_QR_CODE = "qrCode";
	public static String  OPEN_FROM_STREAM_APP_COMMAND = "streamAppCommand";
	/**
	 * Maps an opening-source key to one recorded appid; being static, it is shared by every
	 * manager instance.
	 */
	public static HashMap<String, String> mSpecialStreamApp = new HashMap<String, String>();
	private StreamAppMainActivity mCurrentContext ;
	/**
	 * Stays null until a file load or a manifest scan creates it; most readers check for null and
	 * then return null or do nothing.
	 */
	private StreamApp_SortMap mSortAppList = null;
	/**
	 * Top-level keys of the stored JSON: Installeds holds an object keyed by appid, and list holds
	 * the catalogue as an array.
	 */
	private String mInstalledKey = "Installeds";
	private String mListKey = "list";
	/**
	 * Created lazily on first registration; every method that notifies listeners checks it for
	 * null first.
	 */
	private ArrayList<StreamAppManagerCallBack> mStreamAppManagerCallBacks;
	/**
	 * The load is only queued on a pool thread, so mSortAppList may still be null when the
	 * constructor returns; with isLocal false nothing is loaded.
	 */
	StreamAppManager(StreamAppMainActivity AppContext, String sAppRootPath,boolean isLocal )
	{
		mAppRootPath = sAppRootPath;
		mCurrentContext = AppContext;
		// The root path is joined with no separator, so it must already end with one.
		mLocalAppBoutique = mAppRootPath + "boutiqueAppList.info";		
		if(isLocal){
			initLocalAppsInfo();
		}				
		mManagerHandle = this;		
	}
	
	public static StreamAppManager getInstance(){
		return mManagerHandle;		
	}
	
	/**
	 * Every later launch, file read and list refresh uses the activity set here.
	 */
	public void setCurrentContext(StreamAppMainActivity AppContext){
		mCurrentContext = AppContext;		
	}
	
	public Activity getCurrentContext(){
		return mCurrentContext;
	}
	
	/**
	 * Looks only at the catalogue side of the map; returns null before anything is loaded.
	 */
	public AppInfoNode getAppInfoByAppid(String sAppid){
		AppInfoNode tmpNode = null;		
		if(mSortAppList != null){
			tmpNode = mSortAppList.getObjectByAppid(sAppid);
		}

		return tmpNode;		
	}


	public AppInfoNode getAppInstalledByAppid(String sAppid){
		AppInfoNode tmpNode = null;
		if(mSortAppList != null){
			tmpNode = mSortAppList.getInstalledByAppid(sAppid);
		}

		return tmpNode;
	}
	
	/**
	 * Returns null, not an empty list, while the map does not exist.
	 */
	public ArrayList<AppInfoNode> getInstalledAppList(){
		ArrayList<AppInfoNode> appInfoNodes = null;                                                       
		if(mSortAppList != null){
			appInfoNodes =  mSortAppList.getInstalledAppList();
		}
		return appInfoNodes;                                              
	}	
	
	/**
	 * When an appid is both installed and in the catalogue, the installed node is returned.
	 */
	public AppInfoNode getAppAllByAppid(String appid){		
        AppInfoNode info =getAppInstalledByAppid(appid);
        if ( null == info) {
        	info =getAppInfoByAppid(appid);        
        }
        return info;
	}

	 /**
	  * The in-memory removal happens at once; the file is rewritten later on a pool thread from
	  * whatever the map holds when that task runs.
	  */
	 public void deleteInstalledAppID( String appid){
		 if ( mSortAppList != null){
			 mSortAppList.deleteInstalldeData(appid);			 
		 }
		 ThreadPool.self().addThreadTask(new Runnable() {			
 			@Override
 			public void run() {
 				saveLocalAppInfoStorage(mLocalAppBoutique);
 			}
 		});	 
	 }	

	/**
	 * Returns null when the appid is in neither the installed records nor the catalogue.
	 */
	public String  getAppNameByAppid(String sAppid){
		String sAppName = null;
		AppInfoNode tmpNode = getAppAllByAppid(sAppid);
		if(tmpNode != null){
			sAppName =  tmpNode.sAppName;
		}
		return sAppName;		
	}
	

	/**
	 * Deletes the cached splash image, then renames apps/<appid> to the same path with a timestamp
	 * appended. For example, appid A1 renamed at 14:05:09 becomes apps/A1 followed by the date and
	 * then -14.05.09. Returns the new path, or null when the rename fails, such as when the
	 * directory does not exist.
	 */
	public String renameInstalledApplication(String sAppid){
		String sNewName = null;		
		String sSplashPath = mAppRootPath+"splash/"+sAppid+".png";
		DHFile.delete(sSplashPath);
		Date curDate = new Date(System.currentTimeMillis());
		SimpleDateFormat formatter  = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss");
		String sDate = formatter.format(curDate);
		
		String sAppPath = mAppRootPath+"apps/"+sAppid;
		String sNewPath = mAppRootPath+"apps/"+sAppid+sDate;
		
		File hFileHandle = new File(sAppPath );
		if(hFileHandle != null){
			File hNewFileName = new File(sNewPath);
			if(hFileHandle.renameTo(hNewFileName)){
				sNewName = sNewPath;
			}
		}		
		return sNewName;
	}		
	
	public void dispose(){
		
	}

	/**
	 * Marks an app installed (state 3) and stamps its start time and local version. If the
	 * catalogue already holds the node, listeners hear of it at once and push registration starts.
	 * Otherwise the details are fetched, parsed and stored on a pool thread, and listeners are
	 * notified from that thread. Saving rewrites the whole map when it exists; without a map it
	 * merges only this entry into the file.
	 */
	public void saveAppInfo(final String appid) {
		final AppInfoNode appinfo = getAppInfoByAppid(appid);
		if(appinfo!=null&&mStreamAppManagerCallBacks!=null){
			for (StreamAppManagerCallBack mStreamAppManagerCallBack : mStreamAppManagerCallBacks) {
				mStreamAppManagerCallBack.onAppInstalled(appinfo);
			}
			
		}
		if (null == appinfo) {
			ThreadPool.self().addThreadTask(new Runnable() {
				
				@Override
 				public void run() {
 					String url = "";						
 					try {
 						url = DataInterface.getDatailUrl(appid);
 						byte[] bs = NetTool.httpGetThrows(url);
 						// The response bytes are decoded with the platform default charset, then
 						// passed through stringToUnicode before parsing; any failure in the task
 						// is logged and the app is not recorded.
 						String data = new String(bs);
 						data = StreamAppUtil.stringToUnicode(data);
 						AppInfoNode appInfo = AppInfoNode.parserFromJsonStr(appid, data);
 						// A fetched node that is already in state 3 keeps its stored start time
 						// and local version.
 						if(appInfo.nInstallState != 3){
 							appInfo.nInstallState = 3;
 							appInfo.startTime = System.currentTimeMillis();
 							appInfo.sLocalVersion = appInfo.sVersion;
 						}
 						if(mStreamAppManagerCallBacks!=null){
 							for (StreamAppManagerCallBack mStreamAppManagerCallBack : mStreamAppManagerCallBacks) {
 								mStreamAppManagerCallBack.onAppInstalled(appInfo);
 							}    							
 						}
 						// With a loaded map, the node joins the installed records and the full map
 						// is saved. Without one, the single-entry writer keeps whatever else the
 						// file holds.
 						if ( mSortAppList != null){                 							
 							mSortAppList.sortInstalldeData(appid, appInfo, "install");
 							saveLocalAppInfoStorage(mLocalAppBoutique);
 						}
 						else{
 							saveLocalAppInfoStorage(appInfo);
 						}
 					} catch (Exception e) {
 						e.printStackTrace();
 					}
 					
 				}
 			});
		} else {
			// Push registration runs only on this branch, where the catalogue already knew the
			// appid.
			registerPush(appid);			
			// A node that is already installed causes no save, so repeated calls do not rewrite
			// the file.
			if(appinfo.nInstallState != 3){
				appinfo.nInstallState = 3;
				appinfo.startTime = System.currentTimeMillis();
				appinfo.sLocalVersion = appinfo.sVersion;
				if ( mSortAppList == null){
					ThreadPool.self().addThreadTask(new Runnable() {
	 					@Override
	 					public void run() {
	 						saveLocalAppInfoStorage(appinfo);
	 					}
	 				});
				}
				else
				{
					mSortAppList.sortInstalldeData(appid, appinfo, "install");
					ThreadPool.self().addThreadTask(new Runnable() {
	 					@Override
	 					public void run() {	 					
	 						saveLocalAppInfoStorage(mLocalAppBoutique);
	 					}
	 				});
				}
			}	
		}		
	}
	
	 
	 /**
	  * Builds the JSON that is written to disk. list holds catalogue nodes in map order, and
	  * Installeds maps each installed appid to its node JSON. Null nodes and nodes whose JSON is
	  * null are skipped. With no map the result is an empty object, and a JSONException may leave
	  * the result holding only list.
	  */
	 private JSONObject  matchAppListAndLocalInfo(){	 	
		 JSONObject jObjectTmp = new JSONObject();
		 if(mSortAppList != null){	 
			 try {				 
				 int nLength = 0;
				 // When a boutique length was recorded, only that many leading entries are
				 // written: a recorded length of 20 writes indexes 0 to 19 whatever else the map
				 // holds. With no recorded length, the map's full length is used.
				 if(mSortAppList.getBoutiqueLength() > 0)
				 {
					 nLength = mSortAppList.getBoutiqueLength();
				 }
				 else
				 {
					 nLength = mSortAppList.length();
				 }
				 JSONArray  list = new JSONArray();
				 for(int index=0;index < nLength;index++){					 
					AppInfoNode  appInfoNode = mSortAppList.getObjectAtIndex(index);
					if( appInfoNode != null )
					{
						JSONObject jsonObject= appInfoNode.toJSONObject();						
						if( jsonObject  != null  )
						{
							list.put(jsonObject);
						}
					}									
				}
				
				jObjectTmp.put(mListKey, list);
				 int installedSize = mSortAppList.installedLenght();				 
				 JSONObject InstallJs = new JSONObject();
				 for(int index=0;index < installedSize;index++){					 
					AppInfoNode  appInfoNode = mSortAppList.getInstalledNode(index);
					if( appInfoNode != null )
					{
						JSONObject jsonObject= appInfoNode.toJSONObject();						
						if( jsonObject  != null  )
						{
							InstallJs.put(appInfoNode.sAppid, jsonObject);
						}
					}									
				}				 
				
				jObjectTmp.put(mInstalledKey, InstallJs);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		 }	

         return jObjectTmp;//返回数据
	 }
	 
	 
	 
	/**
	 * Fills the map from parsed JSON, but only when the activity reports bHasAppList. Type 0 is a
	 * full reload, which clears existing entries and records the stored list size as the boutique
	 * length; other types add to what is already there. Installeds goes to sortInstalledList, list
	 * items are inserted one by one, current_page and last_page are skipped, and any other key is
	 * read as an appid. The apps directory under the device root is then scanned.
	 */
	private void  sortAppInfoList(JSONObject jsonLocalAppinfo,final int type){
		if(mCurrentContext.bHasAppList){
			if(  mSortAppList == null ){			
				 mSortAppList = new StreamApp_SortMap();				
			}
			
			if( mSortAppList.length() > 0 && type == 0)
			{
				mSortAppList.clear();
			}
			
			Iterator<String> AllKeys = jsonLocalAppinfo.keys();
			while(AllKeys.hasNext()){
				
				String pAppid = AllKeys.next();
				// The empty catch skips one bad key and moves on. Inside list, though, a failure
				// at item i abandons every later item of that array.
				try {
					if(pAppid.equals(mInstalledKey)){
						JSONObject installJS = jsonLocalAppinfo.getJSONObject(mInstalledKey);
						sortInstalledList(installJS);
						continue;
					}else if(pAppid.equals(mListKey)){
						JSONArray list = jsonLocalAppinfo.optJSONArray(mListKey);
						// An empty or missing list never calls setBoutiqueLength, even on a full
						// reload.
						if(list!=null&&list.length()>0){
							if(type == 0){
								mSortAppList.setBoutiqueLength(list.length());
							}
							for(int i=0;i<list.length();i++){
								JSONObject appItem = list.getJSONObject(i);
								AppInfoNode tmpInfoNode = new AppInfoNode();
								tmpInfoNode.sAppid = appItem.optString("appid");																
								tmpInfoNode.sAppName = appItem.optString("name");
								tmpInfoNode.sAppSummary = appItem.optString("summary");
								tmpInfoNode.sVersion = appItem.optString("version");
								tmpInfoNode.sAppUrl = appItem.optString("url");									
								// InstallState and size use getInt and getLong, so an item missing
								// either throws; every other field falls back to its opt default
								// (empty string, false or 0).
								tmpInfoNode.nInstallState = appItem.getInt("InstallState");
								tmpInfoNode.bIsStoreUp  = appItem.optBoolean("StoreUp");
								tmpInfoNode.startTime = appItem.optLong("installdata");
								tmpInfoNode.lAppRunTimes = appItem.optLong("runtimes");
								tmpInfoNode.slastRunDate  = appItem.optString("LastRunDate");
								tmpInfoNode.sSortIndexes = appItem.optString("sortindex");
								tmpInfoNode.sLocalVersion = appItem.optString("localVersion");
								tmpInfoNode.lApplicationSize = appItem.getLong("size");
								tmpInfoNode.iconV = appItem.optInt("iconv", 0);
								mSortAppList.sortInsert(tmpInfoNode.sAppid, tmpInfoNode);								
							}							
						}
						continue;
					}else if(pAppid.equals("current_page")||pAppid.equals("last_page")){
						continue;
					}
					// A key that is not recognised is taken as an appid; if its value is not an
					// object, the exception is swallowed.
					JSONObject appItem = jsonLocalAppinfo.getJSONObject(pAppid);
					if(appItem != null){
						AppInfoNode tmpInfoNode = new AppInfoNode();
						tmpInfoNode.sAppid = pAppid;
						tmpInfoNode.sAppName = appItem.optString("name");
						tmpInfoNode.sAppSummary = appItem.optString("summary");
						tmpInfoNode.sVersion = appItem.optString("version");
						tmpInfoNode.sAppUrl = appItem.optString("url");									
						tmpInfoNode.nInstallState = appItem.getInt("InstallState");
						tmpInfoNode.bIsStoreUp  = appItem.optBoolean("StoreUp");
						tmpInfoNode.startTime = appItem.optLong("installdata");
						tmpInfoNode.lAppRunTimes = appItem.optLong("runtimes");
						tmpInfoNode.slastRunDate  = appItem.optString("LastRunDate");
						tmpInfoNode.sSortIndexes = appItem.optString("sortindex");	
						tmpInfoNode.sLocalVersion = appItem.optString("localVersion");
						tmpInfoNode.lApplicationSize = appItem.getLong("size");
						tmpInfoNode.iconV = appItem.optInt("iconv", 0);
						mSortAppList.sortInsert(pAppid, tmpInfoNode);
					}
				} catch (Exception e) {
				}
			}
			
			// The scan runs after each load that passes the bHasAppList check, so app directories
			// with no stored record can still be added as installed.
			String path = DeviceInfo.sBaseFsRootPath + "apps/";
			checkSDStreamapps(path);
		}	
	}
	
	
	/**
	 * Relies on mSortAppList already existing, which sortAppInfoList ensures. An entry missing
	 * InstallState or size is logged and skipped, and the remaining entries still load.
	 */
	private void sortInstalledList(JSONObject installJS){
		Iterator<String> AllKeys = installJS.keys();
		while(AllKeys.hasNext()){
			String pAppid = AllKeys.next();
			try {
				JSONObject installItem = installJS.getJSONObject(pAppid);
				if(installItem != null){
					AppInfoNode tmpInfoNode = new AppInfoNode();
					tmpInfoNode.sAppid = pAppid;
					tmpInfoNode.sAppName = installItem.optString("name");
					tmpInfoNode.sAppSummary = installItem.optString("summary");
					tmpInfoNode.sVersion = installItem.optString("version");
					tmpInfoNode.sAppUrl = installItem.optString("url");						
					tmpInfoNode.nInstallState = installItem.getInt("InstallState");
					tmpInfoNode.bIsStoreUp  = installItem.optBoolean("StoreUp");
					tmpInfoNode.startTime = installItem.optLong("installdata");
					tmpInfoNode.lAppRunTimes = installItem.optLong("runtimes");
					tmpInfoNode.slastRunDate  = installItem.optString("LastRunDate");
					tmpInfoNode.sSortIndexes = installItem.optString("sortindex");
					tmpInfoNode.sLocalVersion = installItem.optString("localVersion");
					tmpInfoNode.lApplicationSize = installItem.getLong("size");
					tmpInfoNode.iconV = installItem.optInt("iconv", 0);
					mSortAppList.sortInstalldeData(pAppid,tmpInfoNode,"read");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	 /**
	  * Reads and parses the stored file on a pool thread and loads it as a full reload; JSON that
	  * fails to parse is logged and nothing is loaded.
	  */
	 private void initLocalAppsInfo(){
			ThreadPool.self().addThreadTask(new Runnable() {	
				@Override
				public void run() {
					String AppInfo = ReadLocalAppInfoStorage(mLocalAppBoutique);	
					AppInfo = StreamAppUtil.stringToUnicode(AppInfo);						
					if( AppInfo != null ){
						try {							
							JSONObject localAppinfo = new JSONObject(AppInfo);				
							sortAppInfoList(localAppinfo,0);//分类排序整理数据,0为重新排序
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			});			  	  
	}
	
	 /**
	  * Queues a rewrite of the whole file from the current map; nothing is written while the map
	  * is null.
	  */
	 public void saveCurrentAppData(){
		 ThreadPool.self().addThreadTask(new Runnable() {
				
				@Override
				public void run() {
					saveLocalAppInfoStorage(mLocalAppBoutique);
					
				}
			});		 
	 }
	 
	 private boolean  saveLocalAppInfoStorage(String path){
		 return saveLocalAppInfoStorage(path,null);
	 }
	 
	/**
	 * Writes jsObj, or the map's JSON when jsObj is null, creating the root directory and the file
	 * when absent. It returns true only after a write. With no map it returns false without
	 * touching the file, so an unloaded manager does not overwrite stored data.
	 */
	private boolean  saveLocalAppInfoStorage(String path,JSONObject jsObj){
		boolean bRet = false;
		if(mSortAppList != null){					 
			if(null == jsObj){
				jsObj = matchAppListAndLocalInfo();
			}
			if(jsObj != null){
				String pStorageJsonString = jsObj.toString();
				
				try {
					File hFileHandle = new File(path);									
					if(!hFileHandle.exists()){
						File destDir = new File(mAppRootPath);									
						if (!destDir.exists()) {
							destDir.mkdirs();
						}
						hFileHandle.createNewFile();
					}
							
					// Opening a FileOutputStream truncates the file, so this replaces the content
					// entirely; the string is encoded with the platform default charset.
					FileOutputStream fsave  = new FileOutputStream(hFileHandle); 
					if(fsave !=  null){
						byte[] buffer = pStorageJsonString.getBytes();
						fsave.write(buffer);
						fsave.close();
					}				
					bRet = true;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bRet;
	}//end saveLocalAppInfoStorage

	/**
	 * Merges a single installed node into the stored file without using the map. The appid entry
	 * under Installeds is added or replaced, that object is created if absent, and every other
	 * top-level key is kept. An empty or missing file produces an object holding only this entry.
	 */
	private boolean saveLocalAppInfoStorage(AppInfoNode appInfo){
		try {
			File hFileHandle = new File(mLocalAppBoutique);
			if(!hFileHandle.exists()){
				File destDir = new File(mAppRootPath);
				if (!destDir.exists()) {
					destDir.mkdirs();
				}
				hFileHandle.createNewFile();
			}
			// read the existing data before the output stream truncates the file
			String info = ReadLocalAppInfoStorage(mLocalAppBoutique);
			JSONObject jObjectTmp = new JSONObject();
			if(TextUtils.isEmpty(info)){
				JSONObject InstallJs = new JSONObject();
				InstallJs.put(appInfo.sAppid, appInfo.toJSONObject());
				jObjectTmp.put(mInstalledKey, InstallJs);
			}else{
				// Existing content that cannot be parsed throws before the output stream is
				// opened, so the method returns false and the file is left as it was.
				jObjectTmp = new JSONObject(info);
				JSONObject InstallJs = jObjectTmp.optJSONObject(mInstalledKey);
				if(InstallJs==null){
					InstallJs = new JSONObject();
					jObjectTmp.put(mInstalledKey, InstallJs);
				}
				InstallJs.put(appInfo.sAppid, appInfo.toJSONObject());
			}
			FileOutputStream fsave = new FileOutputStream(hFileHandle);
			if(fsave !=  null){
				byte[] buffer = jObjectTmp.toString().getBytes();
				fsave.write(buffer);
				fsave.close();
			}
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}  catch (Exception e) {
			e.printStackTrace();
		}	
		return false;
	}
	

	/**
	 * Returns the file's content, or null when the file is missing or reading fails.
	 * BaseInfo.handleEncryption is tried first; when it returns null, the bytes are decoded as
	 * UTF-8. Both the stored list file and app manifests are read through here.
	 */
	private String ReadLocalAppInfoStorage(String path){
        try {
        	File f = new File(path);
        	if(f.exists())
        	{        
        		FileInputStream fin = new FileInputStream(path);
        		//定义byte数组用于缓冲读取到的byte数据。
        		byte[] buffer = new byte[fin.available()];
        		//读取byte数据并构造成字符串。								
        		fin.read(buffer); 
        		String s = BaseInfo.handleEncryption(mCurrentContext, buffer);
        		if(s == null) {
        			s = new String (buffer, "UTF-8");
        		}
        		fin.close();
        		return s;
        	} 
        }
        catch (Exception  e) {
 		e.printStackTrace();
 		}
        return null;
	}
	
	/**
	 * On a pool thread, checks each subdirectory except wap2app__template for an app that has no
	 * installed record. Any such apps are added as installed and their ids collected. The ids are
	 * then posted as the form field appids, holding a JSON array, to the v2/apps/detail service,
	 * and the reply's list is passed to the activity's installedFresh. Network and parse errors
	 * are dropped.
	 */
	public void checkSDStreamapps(final String path){
		ThreadPool.self().addThreadTask(new Runnable() {
			
			@Override
			public void run() {
				File file = new File(path);
				File[] subFiles = file.listFiles();
				JSONArray list = new JSONArray();
				if(subFiles!=null){
					for (int i = 0; i < subFiles.length; i++) {
						File subFile = subFiles[i];
						if(subFile.isDirectory()&&!subFile.getName().equals("wap2app__template")){
							checkStreamappD(subFile, list);
						}
					}
				}
				if(list.length()>0){
					try {
						HashMap<String, String> mHttpHeaders = new HashMap<String, String>();
						mHttpHeaders.put("Content-Type","application/x-www-form-urlencoded;charset=utf-8");
						byte[] data = NetTool.httpPost(StringConst.STREAMAPP_KEY_BASESERVICEURL()+"v2/apps/detail", "appids="+list.toString(), mHttpHeaders);
						JSONObject ret =  new JSONObject(new String(data,"utf-8"));
						if(ret.has(mListKey)){
							// A reply without a list key is ignored.
							JSONArray sList = ret.getJSONArray(mListKey);
							mCurrentContext.installedFresh(sList);
						}
					} catch (Exception e) {
					}
				}
			}
		});
		
	}
	
	/**
	 * Registers one directory's app as installed when its www/manifest.json has a non-empty id
	 * that is not yet installed. Only id, name, description, state 3 and the current time are set.
	 * The map is created if needed, so a scan can produce a map before any file has loaded.
	 */
	private void checkStreamappD(File file,JSONArray list){
		String manifestPath = file.getPath()+"/www/manifest.json";
		File manifestFile = new File(manifestPath);
		if(manifestFile.exists()){
			String json = ReadLocalAppInfoStorage(manifestPath);
			try {
				JSONObject object = new JSONObject(json);
				String appid = object.optString("id");
				// An empty id is ignored, and an appid that is already installed is neither
				// re-added nor sent to the server.
				if(!TextUtils.isEmpty(appid)){
					AppInfoNode appInfo = getAppInstalledByAppid(appid);
					if(appInfo==null){
						String name = object.optString("name");
						String description = object.optString("description");
						AppInfoNode tmpInfoNode = new AppInfoNode();
						tmpInfoNode.sAppid = appid;
						tmpInfoNode.sAppName = name;
						tmpInfoNode.sAppSummary = description;
						tmpInfoNode.nInstallState = 3;
						tmpInfoNode.startTime = System.currentTimeMillis();
						tmpInfoNode.iconV = 0;
						if ( mSortAppList == null){                 			
							mSortAppList = new StreamApp_SortMap();            
						}              		
						mSortAppList.sortInstalldeData(appid,tmpInfoNode,"read");
						list.put(appid);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	 /**
	  * Adds or replaces an installed record in memory only, in read mode; nothing is saved, and
	  * the call is ignored while the map does not exist.
	  */
	 public void shortInstalldeData(String appid,AppInfoNode node){
		 if ( mSortAppList != null){                 											
			 mSortAppList.sortInstalldeData(appid,node,"read");                    			
		 }
	 }
	 
	 
	 /**
	  * Records the appid only when it is not installed yet; a second record for the same key
	  * replaces the first.
	  */
	 public static void recordSpecialApp(String key,String appId){
		 if(mSpecialStreamApp==null){
			 mSpecialStreamApp = new HashMap<String, String>();
		 }
		 if(!StreamAppUtil.checkAppisInstalledByID(appId) ){
			 mSpecialStreamApp.put(key, appId);			 
		 }		 
	 }
	 
	 /**
	  * Removes and returns one recorded appid, checking scheme, then qrCode, then
	  * streamAppCommand; only the chosen entry is removed. For example, with qrCode mapped to A
	  * and streamAppCommand mapped to B, the first call returns A and the next returns B. An empty
	  * recorded value is still removed, but null is returned.
	  */
	 public static String getRecordSpecialAppId(){
		 String specialAppId = null;		 
		 if(mSpecialStreamApp!=null&&!mSpecialStreamApp.isEmpty()){
			 if(mSpecialStreamApp.containsKey(OPEN_FROM_SCHEME)){
				 specialAppId = mSpecialStreamApp.remove(OPEN_FROM_SCHEME);
			 }else if(mSpecialStreamApp.containsKey(OPEN_FROM_QR_CODE)){
				 specialAppId = mSpecialStreamApp.remove(OPEN_FROM_QR_CODE);
			 }else if(mSpecialStreamApp.containsKey(OPEN_FROM_STREAM_APP_COMMAND)){
				 specialAppId = mSpecialStreamApp.remove(OPEN_FROM_STREAM_APP_COMMAND);
			 }
			 if(!TextUtils.isEmpty(specialAppId)){
				 return specialAppId;			 
			 }
		 }
		 return null;
	 }
	 
	 public static void removeAllRecordSpecialApp(){
		 if(mSpecialStreamApp!=null){
			 mSpecialStreamApp.clear();
		 }		 
	 }
	 /**
	  * Always returns true; the launch outcome is not reported.
	  */
	 public boolean startStreamappSplash(String sAppid,String sAppName,String sExtern,boolean isFromShortCut) {
		 startWebappSplash(sAppid, sAppName, sExtern,isFromShortCut);
		 return true;
	}
	 
	 /**
	  * On a first run, push registration is queued before the launch.
	  */
	 public boolean startStreamAppByID(String sAppid,boolean isfirstRun,boolean justDownload) {
		 if(isfirstRun){
			 registerPush(sAppid);
		 }
		 startWebAppActivity(sAppid,justDownload);
		 return true;
	 }

			
	 /**
	  * Clears the static mCurrentStartAppid once the launch call returns.
	  */
	 public boolean startStreamApp(String appid,boolean justDownload) {
		 startWebAppActivity(appid,justDownload);
	     mCurrentStartAppid = null;          	
		 return true;
	}
	 
	/**
	 * Launch with has_stream_splash set to true. The given name goes under both app_name and
	 * __name__, and any extern string goes under app_extern. After starting, the activity
	 * transition is set to no animation.
	 */
	private void startWebappSplash(String sAppID,String sAppName,String sAppExtern,boolean isFromShortCut){
		Intent action = createWebAppIntent(getWebAppActivity(sAppID), sAppID, StorageUtils.getAppSplashByAppid(sAppID));
		if (!TextUtils.isEmpty(sAppName)) {
			action.putExtra("app_name", sAppName);
			action.putExtra("__name__", sAppName);
		}
		if (sAppExtern != null) {
			action.putExtra("app_extern", sAppExtern);
		}
		// Defaults to the host activity's class name; the first BaseInfo check takes precedence
		// over isPluginForStreamSdk when picking a fixed replacement name.
		String short_cut_class_name = mCurrentContext.that.getClass().getName();
		if (BaseInfo.isForQihooHelper(mCurrentContext.that)) {					
			short_cut_class_name = "io.dcloud.appstream.StreamAppListFakeActivity";
		}else if(BaseInfo.isPluginForStreamSdk()){
			short_cut_class_name = "io.dcloud.StreamAppLauncherActivity";
		}
		action.putExtra("short_cut_class_name", short_cut_class_name);
		action.putExtra("has_stream_splash", true);		
		action.putExtra("is_stream_app", true);
		realStartApp(mCurrentContext, action);
		mCurrentContext.that.overridePendingTransition(0, 0);
	 }
	 
	/**
	 * Sets __start_first_web__ and, when it is non-empty, passes the url as __first_web_url__;
	 * unlike the splash variant, it sets no has_stream_splash or name extras of its own.
	 */
	public void startFirstWebappNoSplash(String sAppID,String url){
		Intent action = createWebAppIntent(getWebAppActivity(sAppID), sAppID, StorageUtils.getAppSplashByAppid(sAppID));
		String short_cut_class_name = mCurrentContext.that.getClass().getName();
		if (BaseInfo.isForQihooHelper(mCurrentContext.that)) {					
			short_cut_class_name = "io.dcloud.appstream.StreamAppListFakeActivity";
		}else if(BaseInfo.isPluginForStreamSdk()){
			short_cut_class_name = "io.dcloud.StreamAppLauncherActivity";
		}
		action.putExtra("short_cut_class_name", short_cut_class_name);		
		action.putExtra("__start_first_web__",true);
		if(!TextUtils.isEmpty(url)){
			action.putExtra("__first_web_url__",url);
		}
		action.putExtra("is_stream_app", true);
		realStartApp(mCurrentContext, action);
		mCurrentContext.that.overridePendingTransition(0, 0);
	 }
			 
	/**
	 * Direct launch with has_stream_splash false, just_download as given, and the name from the
	 * stored records. When isMyListRuning is set, __start_from__ 5 is added and the flag is reset,
	 * so only this one launch carries that value.
	 */
	private void startWebAppActivity(String sAppid, boolean justDownload) {
		String className = getWebAppActivity(sAppid);
		Intent action = createWebAppIntent(className, sAppid, StorageUtils.getAppSplashByAppid(sAppid));
		String appName = getAppNameByAppid(sAppid);
		if (!TextUtils.isEmpty(appName)) {
			action.putExtra("__name__", appName);			
		}
		String short_cut_class_name = mCurrentContext.that.getClass().getName();
		if (BaseInfo.isForQihooHelper(mCurrentContext.that)) {					
			short_cut_class_name = "io.dcloud.appstream.StreamAppListFakeActivity";
		}else if(BaseInfo.isPluginForStreamSdk()){
			short_cut_class_name = "io.dcloud.StreamAppLauncherActivity";
		}		 
		action.putExtra("short_cut_class_name", short_cut_class_name);
		action.putExtra("just_download", justDownload);
		action.putExtra("has_stream_splash", false);
		action.putExtra("is_stream_app", true);
		if(StreamAppMainActivity.isMyListRuning){
			action.putExtra("__start_from__", 5);// 我的应用启动，
			StreamAppMainActivity.isMyListRuning = false;
		}
		realStartApp(mCurrentContext, action);
		mCurrentContext.that.overridePendingTransition(0, 0);		
	}

	/**
	 * For the plugin SDK or the browser host, the intent is started with startActivity. Otherwise,
	 * in a stream-app process, each listener is told whether the appid is installed before
	 * AppActivityMgr starts the app. The finally block runs even if starting throws: it clears the
	 * host intent's data and launch extras, and keeps __start_from__ only when its value is 6.
	 */
	private void realStartApp(final Activity activity, final Intent intent){
		try{
			if(BaseInfo.isPluginForStreamSdk()||BaseInfo.isForQihooBrowser(activity)){
				activity.startActivity(intent);
			}else{
				if(BaseInfo.isStreamApp(activity.getApplicationContext())){
					if(intent!=null&&intent.hasExtra("appid")){
						String appId = intent.getStringExtra("appid");
						AppInfoNode appInfoNode = getAppInstalledByAppid(appId); 
						if(mStreamAppManagerCallBacks!=null){
							for (StreamAppManagerCallBack mStreamAppManagerCallBack : mStreamAppManagerCallBacks) {
								if(appInfoNode!=null){
									mStreamAppManagerCallBack.onInstalledAppStart(appInfoNode);
								}else{
									mStreamAppManagerCallBack.onNotInstalledAppStart(appId);
								}
							}    							
						}
					}
				}
				AppActivityMgr.getInstance(mCurrentContext.that).startApp(activity, intent);
			}
		}finally{
			if (mCurrentContext != null) {
				Intent currentIntent = mCurrentContext.getIntent();
				currentIntent.setData(null);
				currentIntent.removeExtra("qihoo_browser_from");
				currentIntent.removeExtra("__app_is_first_start__");
				currentIntent.removeExtra("__am");
				currentIntent.removeExtra("__sc");
				currentIntent.removeExtra("__first_web_url__");
				currentIntent.removeExtra("__start_first_web__");
				currentIntent.removeExtra("direct_page");
				currentIntent.removeExtra("__launch_path__");
				currentIntent.removeExtra("__name__");
				currentIntent.removeExtra("__launcher__");
				currentIntent.removeExtra("__extras__");
				currentIntent.removeExtra("from_barcode");
				currentIntent.removeExtra("plus.runtime.launcher");
				if(6!=currentIntent.getIntExtra("__start_from__", -1)){
					currentIntent.removeExtra("__start_from__");
				}
			}
		}
	}

	/**
	 * Asks checkStreamApp whether the app may start, and copies __sc and __launch_path__ onto the
	 * host intent. It then either starts the app or only records a start statistic. intent must be
	 * non-null, and nothing happens without a current activity.
	 */
	public void startApplicationUnStoreup(String appid,Intent intent,boolean isTest){
		if(mCurrentContext != null )
		{					 
			boolean isStart = mCurrentContext.checkStreamApp(isTest, appid, null, false);
			if(intent.hasExtra("__sc")){
				mCurrentContext.getIntent().putExtra("__sc", intent.getStringExtra("__sc"));
			}
			if(intent.hasExtra("__launch_path__")){
				mCurrentContext.getIntent().putExtra("__launch_path__", intent.getStringExtra("__launch_path__"));
			}
			if(isStart){
				mCurrentContext.startApplicationUnStoreup(appid);
			}else{
				mCurrentContext.Stream_start_statistic(mCurrentContext.that, appid);
			}
		}	
	}	

	public void startApplicationMultiParames(String appId, String name, String url, String arguments,Intent intent, int startFrom, String streamLauncher) {
		startApplicationMultiParames(appId, name, url, arguments, intent, startFrom, streamLauncher, null);
	}
	/**
	 * Writes launch context onto the host intent, then takes the first route whose input is
	 * present: url, then arguments, then a non-null intent, else a plain start. For example, an
	 * empty url with arguments "x" calls startApplicationByArguments. startFrom 4 sets
	 * from_barcode and removes __start_from__; any other value is stored as __start_from__.
	 * Exceptions are swallowed.
	 */
	public void startApplicationMultiParames(String appId, String name, String url, String arguments,Intent intent, int startFrom, String streamLauncher, String sfd) {
		
		if( mCurrentContext != null )
		{
			if( !TextUtils.isEmpty(appId) )
			{
				try {
					if(4==startFrom){
						mCurrentContext.getIntent().putExtra("from_barcode", true);
						mCurrentContext.getIntent().removeExtra("__start_from__");
					}else{
						mCurrentContext.getIntent().putExtra("__start_from__", startFrom);
					}
					if(streamLauncher!=null){
						mCurrentContext.getIntent().putExtra("__launcher__", streamLauncher);
					}
					if( !TextUtils.isEmpty(name) ){
						mCurrentContext.getIntent().putExtra("__name__", name);
					}
					if( !TextUtils.isEmpty(sfd) )
					{
						mCurrentContext.getIntent().putExtra("plus.runtime.launcher", sfd);
					}
					if (!TextUtils.isEmpty(url)) {
						mCurrentContext.startApplicationByRichUrl(appId, url);
					}
					else if(!TextUtils.isEmpty(arguments))
					{
						mCurrentContext.startApplicationByArguments(appId, arguments);
					}
					else if(intent != null)
					{
						mCurrentContext.startApplicationScheme(appId,intent );
					}
					else
					{
						mCurrentContext.startApplicationUnStoreup(appId);
					}
				} catch (Exception e) {

				}
			}
		}	
	}
	
	/**
	 * Logs timeline marks and calls registerApp through InvokeExecutorHelper on a pool thread, so
	 * the caller never waits for registration.
	 */
	public void registerPush(final String  sAppid){
		StreamAppUtil.printTimeLine("Reg QH Push Th Start:"+sAppid);
		ThreadPool.self().addThreadTask(new Runnable() {			
			@Override
			public void run() {
				StreamAppUtil.printTimeLine("Reg QH Push:"+sAppid);
				boolean isRegisterSucceed = (Boolean)InvokeExecutorHelper.QHPushHelper.invoke("registerApp", sAppid, false);
				StreamAppUtil.printTimeLine("Reg QH Push Statue:"+isRegisterSucceed);
			}
		});
	}
	 /**
	  * Copies the host activity's current intent, so its data and extras carry over, and targets
	  * activityName. When there is no data URI, one is built from a fixed base plus the appid. It
	  * adds appid, the stored name, the splash path and an icon path unless one is already set.
	  * setFlags makes NEW_TASK the only flag, replacing any copied flags. __app_is_first_start__
	  * is true only when the launch is not from a shortcut and the appid is not installed.
	  */
	 private Intent createWebAppIntent(String activityName, String appid, String splashPath) {

			Intent action = new Intent(mCurrentContext.that.getIntent());
			action.setClassName(mCurrentContext.that, activityName);
			if(action.getData() == null){
				 Uri content_url = Uri.parse("http://update.dcloud.net.cn/apps/" + appid);
				 action.setData(content_url);
			}
			action.putExtra("appid", appid);
			String appName = getAppNameByAppid(appid);
			if (!TextUtils.isEmpty(appName)) {
				action.putExtra("__name__", appName);
			}
			action.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			action.putExtra("app_splash_path", splashPath);
			if (!action.hasExtra("app_icon")) {
				String iconpath = StorageUtils.getAppIconPath(mCurrentContext.that, appid);
				action.putExtra("app_icon", iconpath);
			}
			boolean isAppFirstStart = false;
			if(!action.getBooleanExtra("from_short_cut_start", false)&&!StreamAppUtil.checkAppisInstalledByID(appid)){
				isAppFirstStart = true;
			}		
			action.putExtra("__app_is_first_start__", isAppFirstStart);
			return action;
		}

	
	/**
	 * Ignores appid and returns the same class name for every app.
	 */
	String getWebAppActivity(String appid) {		
		return "io.dcloud.WebAppActivity";
	}
	
	/**
	 * A callback already in the list, by equals, is not added again, so it is notified once per
	 * event.
	 */
	public void registerStreamAppManagerCallBack(StreamAppManagerCallBack mStreamAppManagerCallBack){
		if(mStreamAppManagerCallBacks==null){
			mStreamAppManagerCallBacks = new ArrayList<StreamAppManagerCallBack>();
		}
		if(!mStreamAppManagerCallBacks.contains(mStreamAppManagerCallBack)){
			mStreamAppManagerCallBacks.add(mStreamAppManagerCallBack);
		}
	}
	
	public void unRegisterStreamAppManagerCallBack(StreamAppManagerCallBack mStreamAppManagerCallBack){
		if(mStreamAppManagerCallBacks!=null){
			mStreamAppManagerCallBacks.remove(mStreamAppManagerCallBack);
		}
	}
	
	/**
	 * onAppInstalled may be called on a ThreadPool thread when saveAppInfo had to fetch details;
	 * the two start callbacks fire only in the stream-app branch of realStartApp.
	 */
	public interface StreamAppManagerCallBack{
		
		public void onNotInstalledAppStart(String appid);
		public void onInstalledAppStart(AppInfoNode appInfoNode);
		public void onAppInstalled(AppInfoNode appInfoNode);
	}
	
}
