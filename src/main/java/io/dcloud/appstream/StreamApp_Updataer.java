/*
 * Checks for platform updates and downloads and installs the new package. A caller passes a status
 * JSON to CheckStreamPlatformUpdata, which posts it to a shared static Handler. The handler looks
 * up the newest constructed instance through the static updataHandle and may show an update
 * dialog. Choosing download either enqueues the package with DownloadManager and registers that
 * instance as a completion receiver, or opens the URL in a viewer. On completion, or later through
 * checkLocakDownloadedAPK, the installer is launched. Cancelled, pending, task-id and installed
 * versions are kept in a small JSON file so automatic checks can skip versions already refused or
 * installed.
 */
package io.dcloud.appstream;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.DialogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StreamApp_Updataer extends BroadcastReceiver {

    /**
     * The message code the handler acts on; messages with any other what only reach
     * super.handleMessage.
     */
    private static final int TASK_BEGIN = 1;

    public static final int UPDATE_TYPE_0 = 0;  //自动
    public static final int UPDATE_TYPE_1 = 1;  //手动

    /**
     * Set by each constructor call, so the handler and the dialog callbacks always act on the most
     * recently constructed instance.
     */
    public static StreamApp_Updataer updataHandle = null;

    public static String UPDATAINFO_LASTCANCELVERSION = "lastCancleVer";
    public static String UPDATAINFO_CURRENTUPDVER     = "CurUPDVer";
    public static String UPDATAINFO_DOWNLOADTASKID    = "CurDownTaskID";
    public static String UPDATAINFO_LASTINSTALLVER    = "LastInstallVer";
    /**
     * Handles each update check after the current call returns: the JSON arrives in obj and the
     * check type (UPDATE_TYPE_0 or UPDATE_TYPE_1) in arg2.
     */
    static Handler mHandler = new Handler() {
        // 删除content中所有出现在s里的字符
        private String removeString(String content, String s) {
            // n1 is the write index for kept characters; the array is compacted in place, so the
            // first n1 slots hold the result.
            int n1 = 0; // 伪输出编号
            int n2 = 0; // 实际删除符号计数
            char[] cs = content.toCharArray();
            // Each character of s becomes a key, so lookup is by character and repeated characters
            // in s change nothing.
            Map<String, String> map = new HashMap<String, String>();
            for (int i = 0; i < s.length(); i++) {
                map.put(s.charAt(i) + "", "");
            }
            for (int n = 0; n < cs.length; n++) {
                String result = map.get(cs[n] + "");
                if (result != null) {
                    n2++;
                } else {
                    cs[n1] = cs[n];
                    n1++;
                }

            }
            // Only the first n1 slots are copied; e.g. content "ab\c" with s "\" leaves "abc" in
            // slots 0 to 2 and n1 = 3, giving "abc".
            StringBuilder b = new StringBuilder();
            for (int j = 0; j < n1; j++) {
                b.append(cs[j]);
            }
            return b.toString();

        }

        @SuppressWarnings({"rawtypes", "deprecation", "unchecked"})
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case  TASK_BEGIN: {
                String sPlatUpdataJson = (String)msg.obj;
                int type = msg.arg2;
                JSONObject obj;
                try {
                    obj = new JSONObject(sPlatUpdataJson);
                    if (obj != null) {
                        // status 1 means a newer version is offered and 0 means none; any other
                        // value, or a missing key (optInt gives 0), falls into the no-update path
                        // or does nothing.
                        int nUpdStatus = obj.optInt("status");
                        if (nUpdStatus == 1) {
                            final String sStreamPlatformUpdUrl = obj.optString("url");
                            final String sStreamPlatformUpdDesc = obj.optString("desc");
                            final String sStreamPlatformNewVersion = obj.optString("version");
                            final int nStreamPlatformNewVersionCode = obj.optInt("version_code");

                            // On automatic checks, a version equal to the last one handed to the
                            // installer is not offered again; manual checks still show it.
                            if (StreamApp_Updataer.updataHandle.mLastInstallVersion != null) {     //自动检测时,已安装过该版本则不再提示
                                if (type == UPDATE_TYPE_0) {
                                    if (StreamApp_Updataer.updataHandle.mLastInstallVersion.compareTo(sStreamPlatformNewVersion) == 0) {
                                        return;
                                    }
                                }
                            }
                            // equals returns false when no version was cancelled, so a null
                            // cancelled version never suppresses the dialog.
                            if (type == UPDATE_TYPE_0 && sStreamPlatformNewVersion.equals(StreamApp_Updataer.updataHandle.mnLastCancleVersion)) {     //自动检测时,已取消过该版本则不再提示
                                return;
                            }

                            // Tells the main activity about the new version before the dialog
                            // appears, even if the user later cancels.
                            if ((updataHandle!= null) && updataHandle.mCurrentContext instanceof StreamAppMainActivity) {
                                ((StreamAppMainActivity) updataHandle.mCurrentContext).streamBaseNeedUpdate(sStreamPlatformNewVersion, nStreamPlatformNewVersionCode);
                            }

                            AlertDialog.Builder builder = DialogUtil.initDialogTheme(StreamApp_Updataer.updataHandle.mCurrentContext);
                            final AlertDialog pUpdAlert = builder.create();
                            if (pUpdAlert != null) {
                                pUpdAlert.setTitle("更新");
                                pUpdAlert.setMessage(sStreamPlatformUpdDesc);
                                pUpdAlert.setButton(AlertDialog.BUTTON_POSITIVE, "下载安装",
                                        new DialogInterface.OnClickListener() {
                                          @SuppressLint("InlinedApi")
                                        public void onClick(DialogInterface dialog,
                                                      int which) {

                                              pUpdAlert.dismiss();
                                              // From Honeycomb on, the package is fetched by the
                                              // system DownloadManager; on older systems the URL
                                              // is handed to whatever app views it.
                                              if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD)
                                              {
                                                  DownloadManager downloadManager = (DownloadManager)updataHandle.mCurrentContext.getSystemService(Context.DOWNLOAD_SERVICE);
                                                  Uri uri = Uri.parse(sStreamPlatformUpdUrl);
                                                  DownloadManager.Request request = new DownloadManager.Request(uri);
                                                  request.setTitle(StreamAppUtil.getAppName(updataHandle.mCurrentContext)+" "+ sStreamPlatformNewVersion);
                                                  //指定在什么网络下进行下载，可以同时指定包括：NETWORK_MOBILE,NETWORK_WIFI,NETWORK_BLUETOOTH
                                                  request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                                                  //在系统下载界面中显示
                                                  request.setVisibleInDownloadsUi(true);
                                                  //漫游时不下载
                                                  request.setAllowedOverRoaming(false);
                                                  //指定下载MIME类型
                                                  request.setMimeType("application/vnd.android.package-archive");
                                                  // The file name is the text after the last slash,
                                                  // e.g. "a/b/app.apk" gives "app.apk"; with no slash
                                                  // lastIndexOf gives -1 and the whole URL is used.
                                                  int start= sStreamPlatformUpdUrl.lastIndexOf("/");
                                                  String sFileName = sStreamPlatformUpdUrl.substring(start+1);
                                                  request.setDestinationInExternalFilesDir(updataHandle.mCurrentContext, Environment.DIRECTORY_DOWNLOADS,sFileName );// 指定下载路径和下载文件名
                                                  long id =  downloadManager.enqueue(request);
                                                  //注册广播接收器，当下载完成时自动安装。
                                                  IntentFilter filter = new IntentFilter();
                                                  filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                                                  // The same instance is the receiver, so its
                                                  // onReceive sees every download-complete broadcast
                                                  // and filters by task id.
                                                  updataHandle.mCurrentContext.registerReceiver(updataHandle, filter);
                                                  // 添加下载完成控制
                                                  updataHandle.mCurrentUpdVersion = sStreamPlatformNewVersion;
                                                  // The task id is both persisted for
                                                  // checkLocakDownloadedAPK and kept in
                                                  // currentDownTaskID for onReceive; saving first
                                                  // means a restart can still find the download.
                                                  updataHandle.mDownloadTaskId = id;
                                                  updataHandle.SaveUpdataConfig();
                                                  updataHandle.setCurrentTaskId(id);
                                              }else{
                                                  // Backslashes are stripped from the URL before
                                                  // parsing, e.g. "a\/b.apk" becomes "a/b.apk".
                                                  String url = removeString(sStreamPlatformUpdUrl,"\\");
                                                  Intent intent = new Intent(Intent.ACTION_VIEW);
                                                  intent.setData(Uri.parse(url));
                                                  updataHandle.mCurrentContext.startActivity(intent);
                                              }

                                          }
                                      });
                                pUpdAlert.setButton(DialogInterface.BUTTON_NEUTRAL,
                                        "取消",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                pUpdAlert.dismiss();
                                                // Remembering the cancelled version makes later
                                                // automatic checks return early at the equals test
                                                // above.
                                                updataHandle.mnLastCancleVersion = sStreamPlatformNewVersion;
                                                updataHandle.SaveUpdataConfig();
                                            }
                                        });

                                pUpdAlert.show();//显示
                            }
                        } else if (nUpdStatus == 0) {
                            // With no update, only a manual check shows a toast; automatic checks
                            // stay silent.
                            if (type == UPDATE_TYPE_1) {
                                //不需要更新且需要告知用户进行了手动检测升级
                                Toast.makeText(StreamApp_Updataer.updataHandle.mCurrentContext.getApplicationContext(), "已经是最新版本", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
                break;
            }
            // Runs for every message, including TASK_BEGIN after its handling.
            super.handleMessage(msg);
        };
    };

    /**
     * The activity used for dialogs, system services and file paths; replaced on each
     * CheckStreamPlatformUpdata call.
     */
    public Activity mCurrentContext = null;
    /**
     * Only set by the download button in this process; onReceive ignores completions for any other
     * id.
     */
    public long currentDownTaskID = 0;
    public String mLastInstallVersion = null;
    public String mnLastCancleVersion = null;
    public String mCurrentUpdVersion = null;
    /**
     * Persisted id of the last enqueued download; 0 when none was read or saved.
     */
    public long mDownloadTaskId = 0;
    public String mUpdataConfigFile = "StreamappUpdata.info";
    public String mAppRootPath = null;
    public String mLocalAppUpdatafilePath = null;
    /**
     * Builds the config path from the root constant plus the file name and loads any saved state
     * straight away.
     */
    public StreamApp_Updataer(Activity mact)
    {
        mCurrentContext = mact;
        updataHandle = this;
        mAppRootPath = StringConst.STREAMAPP_KEY_ROOTPATH;
        mLocalAppUpdatafilePath = mAppRootPath + mUpdataConfigFile;
        //读取
        ReadUpdataConfig();
    }

    /**
     * Returns true only when it launched the installer for a previously downloaded package.
     */
    public boolean checkLocakDownloadedAPK()
    {
        boolean bExistApk = false;
        if ( mCurrentUpdVersion == null)
        {
            return bExistApk;
        }
        // The installer runs only when the pending version differs both from this string and from
        // the last installed version; e.g. pending "2.1", this "20" and last installed null lead
        // to a lookup of mDownloadTaskId.
        String sCurVersionCode =  StreamAppUtil.getPackageVersionCode(mCurrentContext);
        if ((sCurVersionCode.compareTo(mCurrentUpdVersion) != 0) && ((mLastInstallVersion == null) || ((mLastInstallVersion.compareTo(mCurrentUpdVersion) != 0))))
        {
            String sApkPath = getDownloadedFilePathByID(mDownloadTaskId);
            if ( sApkPath != null )
            {

                installAPK(sApkPath,mCurrentContext);
                // Recording the version here keeps a later call from installing the same package
                // again.
                mLastInstallVersion = new String(mCurrentUpdVersion);
                SaveUpdataConfig();
                bExistApk = true;
            }
        }
        return bExistApk;
    }
    public void setCurrentTaskId(long lTaskID)
    {
        currentDownTaskID = lTaskID;
    }

   /**
    * Handles download completion for the task started from the dialog; registered only after the
    * user chooses download.
    */
   @SuppressLint("InlinedApi")
   public void onReceive(Context context, Intent intent)
   {
       String sAction = intent.getAction();
       if (sAction != null && sAction.equalsIgnoreCase(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
       {
           // A missing extra gives 0, which matches only when no task id was set.
           long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
           if ( id == currentDownTaskID )
           {
               String sApkPath = getDownloadedFilePathByID(id);
               if ( sApkPath != null )
               {
                   installAPK(sApkPath,mCurrentContext);
                   mLastInstallVersion = new String(mCurrentUpdVersion);
                   //保存
                   SaveUpdataConfig();
                   // Unregisters only after the file path was found and the installer started;
                   // otherwise the receiver stays registered.
                   context.unregisterReceiver(this);        //注销广播

               }
           }
       }
   }

   /**
    * Loads the four saved fields; a missing file leaves them at their defaults, while keys missing
    * from the JSON give "" for strings and 0 for the task id, since optString and optLong never
    * return null.
    */
   private void ReadUpdataConfig()
   {
       byte[] buffer;
       FileInputStream  fin;
       try {
           File hFileHandle = new File(mLocalAppUpdatafilePath);
           if (hFileHandle.exists())
           {
               fin = new FileInputStream(hFileHandle);
               if (fin != null)
               {
                   // available() is taken as the whole file size, so the buffer is filled with a
                   // single read call.
                   buffer = new byte[fin.available()];
                   fin.read(buffer);
                   String sConfigString = new String(buffer, "UTF-8");
                   if(sConfigString!=null){
                       String sConfig = StreamAppUtil.stringToUnicode(sConfigString);
                       if (sConfig!=null){
                           try
                           {
                               JSONObject json = new JSONObject(sConfig);
                               if (json!=null)
                               {
                                   mnLastCancleVersion = json.optString(UPDATAINFO_LASTCANCELVERSION);
                                   mCurrentUpdVersion  = json.optString(UPDATAINFO_CURRENTUPDVER);
                                   mDownloadTaskId     = json.optLong(UPDATAINFO_DOWNLOADTASKID);
                                   mLastInstallVersion = json.optString(UPDATAINFO_LASTINSTALLVER);
                               }
                           }catch (JSONException e) {
                               e.printStackTrace();
                           }
                       }
                   }
                   fin.close();
               }
           }
       }catch (FileNotFoundException e) {
           e.printStackTrace();
       } catch (IOException e) {
           e.printStackTrace();
       }
   }

   /**
    * Puts the four state fields into a new JSON object under the UPDATAINFO_ key names;
    * JSONObject.put with a null value removes the key, so unset versions are left out.
    */
   private JSONObject getNewUpdataJsonObj()
   {
       JSONObject outJsonObj = new JSONObject();
       if (outJsonObj != null)
       {
           try {
               outJsonObj.put(UPDATAINFO_LASTCANCELVERSION,mnLastCancleVersion);
               outJsonObj.put(UPDATAINFO_CURRENTUPDVER,mCurrentUpdVersion);
               outJsonObj.put(UPDATAINFO_DOWNLOADTASKID,mDownloadTaskId);
               outJsonObj.put(UPDATAINFO_LASTINSTALLVER,mLastInstallVersion);
           } catch (JSONException e) {
               e.printStackTrace();
           }
       }

       return outJsonObj;
   }

   /**
    * Replaces the whole file with the current state, creating the root directory and file first
    * when they do not exist.
    */
   private void SaveUpdataConfig()
   {
       String pStorageJsonString;
       JSONObject jsObj = getNewUpdataJsonObj();
       if (jsObj != null)
       {
           pStorageJsonString = jsObj.toString();
           try {
               File hFileHandle = new File(mLocalAppUpdatafilePath);
               if (!hFileHandle.exists())
               {
                   File destDir = new File(mAppRootPath);
                   if (!destDir.exists())
                   {
                       destDir.mkdirs();
                   }
                   hFileHandle.createNewFile();
               }
               FileOutputStream fsave = new FileOutputStream(hFileHandle);
               if (fsave != null)
               {
                   // getBytes uses the platform default charset, while ReadUpdataConfig decodes
                   // the file as UTF-8.
                   byte[] buffer = pStorageJsonString.getBytes();
                   fsave.write(buffer);
                   fsave.close();
               }

           } catch (FileNotFoundException e1) {
               e1.printStackTrace();
           } catch (IOException e) {
               e.printStackTrace();
           }
       }
   }

   /**
    * Returns the local file path of a download, or null when the DownloadManager has no row for
    * the id.
    */
   @SuppressLint("InlinedApi")
   private String getDownloadedFilePathByID(long id)
   {
       String sFilePath = null;
       DownloadManager downloadManager = (DownloadManager) mCurrentContext.getSystemService(Context.DOWNLOAD_SERVICE);
       DownloadManager.Query query = new DownloadManager.Query();
       query.setFilterById(id);
       Cursor cursor = downloadManager.query(query);
       //字段
       int columnCount = cursor.getColumnCount();
       while (cursor.moveToNext())
       {
           // Finds the column by name on every row; if several rows match, the last one wins.
           for (int j = 0; j < columnCount; j++)
           {
               if (cursor.getColumnName(j).equals("local_filename")) {
                   sFilePath = cursor.getString(j);
               }
           }
       }
       cursor.close();
       return sFilePath;
   }

   /**
    * Opens the system package installer for the file; FLAG_ACTIVITY_NEW_TASK lets the call work
    * from a context that is not an activity.
    */
   private void installAPK(String sApkPath,Context context)
   {
       Intent intent = new Intent(Intent.ACTION_VIEW);
       intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//跳转
       intent.setAction(Intent.ACTION_VIEW);
       intent.setDataAndType(Uri.fromFile(new File(sApkPath)), "application/vnd.android.package-archive");
       context.startActivity(intent);
   }

   /**
    * Same as the three-argument form with automatic type, so skipped versions stay silent and "no
    * update" shows no toast.
    */
   public void CheckStreamPlatformUpdata(String sPlatUpdataJson,Activity activity)
   {
       this.CheckStreamPlatformUpdata(sPlatUpdataJson,activity,StreamApp_Updataer.UPDATE_TYPE_0);
   }

  public void CheckStreamPlatformUpdata(String sPlatUpdataJson, Activity activity, int type)
  {
      // The JSON is only queued; when called on the handler's thread, the assignment below runs
      // before handleMessage, so the dialog uses the new activity.
      Message msg = mHandler.obtainMessage(TASK_BEGIN);
      msg.obj = sPlatUpdataJson;
      msg.arg2 = type;
      mHandler.sendMessage(msg);

      mCurrentContext = activity;
  }


}
