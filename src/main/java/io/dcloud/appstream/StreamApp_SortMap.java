package io.dcloud.appstream;

import java.util.ArrayList;

/** the boutique app list, in the order given, and the installed apps, the last installed first */
public class StreamApp_SortMap {
	private final ArrayList<AppInfoNode> mBoutique = new ArrayList<AppInfoNode>();
	private final ArrayList<AppInfoNode> mInstalled = new ArrayList<AppInfoNode>();
	private int mBoutiqueLength = 0;

	private static int indexOf(ArrayList<AppInfoNode> nodes, String appid) {
		for (int i = 0; i < nodes.size(); i++) {
			if (nodes.get(i).sAppid.equals(appid)) {
				return i;
			}
		}
		return -1;
	}

	private static AppInfoNode getAt(ArrayList<AppInfoNode> nodes, int index) {
		return index >= 0 && index < nodes.size() ? nodes.get(index) : null;
	}

	/** adds the app to the list, or replaces the entry of the same appid */
	public synchronized void sortInsert(String appid, AppInfoNode node) {
		int index = indexOf(mBoutique, appid);
		if (index >= 0) {
			mBoutique.set(index, node);
		} else {
			mBoutique.add(node);
		}
	}

	/** "install": a new install goes first; "read": a record read back keeps its place, or goes last */
	public synchronized void sortInstalldeData(String appid, AppInfoNode node, String type) {
		int index = indexOf(mInstalled, appid);
		if (index >= 0) {
			mInstalled.remove(index);
		}
		if ("install".equals(type)) {
			mInstalled.add(0, node);
		} else {
			mInstalled.add(index >= 0 ? index : mInstalled.size(), node);
		}
	}

	public synchronized void deleteInstalldeData(String appid) {
		int index = indexOf(mInstalled, appid);
		if (index >= 0) {
			mInstalled.remove(index);
		}
	}

	public synchronized AppInfoNode getObjectByAppid(String appid) {
		return getAt(mBoutique, indexOf(mBoutique, appid));
	}

	public synchronized AppInfoNode getInstalledByAppid(String appid) {
		return getAt(mInstalled, indexOf(mInstalled, appid));
	}

	public synchronized ArrayList<AppInfoNode> getInstalledAppList() {
		return new ArrayList<AppInfoNode>(mInstalled);
	}

	public synchronized AppInfoNode getObjectAtIndex(int index) {
		return getAt(mBoutique, index);
	}

	public synchronized AppInfoNode getInstalledNode(int index) {
		return getAt(mInstalled, index);
	}

	public synchronized int length() {
		return mBoutique.size();
	}

	public synchronized int installedLenght() {
		return mInstalled.size();
	}

	public synchronized int getBoutiqueLength() {
		return mBoutiqueLength;
	}

	public synchronized void setBoutiqueLength(int length) {
		mBoutiqueLength = length;
	}

	public synchronized void clear() {
		mBoutique.clear();
		mInstalled.clear();
		mBoutiqueLength = 0;
	}
}
