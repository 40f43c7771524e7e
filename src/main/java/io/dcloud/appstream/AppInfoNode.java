/*
 * Holds one stream app's record as public fields. toJSONObject writes the record out under fixed
 * keys, and parserFromJsonStr builds a record from a server detail JSON that fills only the name,
 * summary, version, url, size and iconv fields.
 */
package io.dcloud.appstream;

import org.json.JSONException;
import org.json.JSONObject;

/** one stream app, as the app list and the installed apps record it */
public class AppInfoNode {
	public String sAppid = null;
	public String sAppName = null;
	public String sAppSummary = null;
	public String sVersion = null;
	public String sAppUrl = null;
	/** 3: installed */
	public int nInstallState = 0;
	public boolean bIsStoreUp = false;
	public long startTime = 0;
	public long lAppRunTimes = 0;
	public String slastRunDate = null;
	public String sSortIndexes = null;
	public String sLocalVersion = null;
	public long lApplicationSize = 0;
	public int iconV = 0;

	/** the record that StreamAppManager reads back */
	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		try {
			json.put("appid", sAppid);
			json.put("name", sAppName);
			json.put("summary", sAppSummary);
			json.put("version", sVersion);
			json.put("url", sAppUrl);
			json.put("InstallState", nInstallState);
			json.put("StoreUp", bIsStoreUp);
			// The key "installdata" carries startTime and "runtimes" carries lAppRunTimes, so
			// readers must use these keys and not the field names.
			json.put("installdata", startTime);
			json.put("runtimes", lAppRunTimes);
			json.put("LastRunDate", slastRunDate);
			json.put("sortindex", sSortIndexes);
			json.put("localVersion", sLocalVersion);
			json.put("size", lApplicationSize);
			json.put("iconv", iconV);
		} catch (JSONException e) {
			e.printStackTrace();
			// A failed put gives the caller null, never a partial object, so callers must check
			// for null.
			return null;
		}
		return json;
	}

	/** one app's detail, as the stream server sends it */
	public static AppInfoNode parserFromJsonStr(String appid, String json) throws JSONException {
		JSONObject detail = new JSONObject(json);
		// Fields the detail does not carry, such as install state, start time and local version,
		// keep their defaults; installedFresh sets them afterwards.
		AppInfoNode node = new AppInfoNode();
		node.sAppid = appid;
		// optString gives an empty string, not null, for a missing key, and optLong gives 0, so a
		// missing size reads as 0.
		node.sAppName = detail.optString("name");
		node.sAppSummary = detail.optString("summary");
		node.sVersion = detail.optString("version");
		node.sAppUrl = detail.optString("url");
		node.lApplicationSize = detail.optLong("size");
		node.iconV = detail.optInt("iconv", 0);
		return node;
	}
}
